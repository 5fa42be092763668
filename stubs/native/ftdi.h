/*
 * Stand-in for libftdi, the USB library that talks to the camera's FTDI chip (a device that this
 * machine does not have). Only the calls that usb-jni makes, with libftdi's names and signatures,
 * so the same usb-jni source builds against the real libftdi on a phone.
 *
 * The "camera" is a raw file of frames (640 x 360 bytes each, one byte a pixel) named by the
 * environment variable CALNELIX_CAMERA_FILE. No variable or no readable file: no camera attached.
 */
#ifndef CALNELIX_STUB_FTDI_H
#define CALNELIX_STUB_FTDI_H

#include <stdio.h>

struct ftdi_context {
    FILE *camera;              /* the frame file while the device is open, else NULL */
    long long served;          /* bytes handed out since the device was opened */
    long long next_frame_ns;   /* when the next frame may start, on CLOCK_MONOTONIC */
    unsigned char latency;     /* latency timer in ms, as set by ftdi_set_latency_timer */
    const char *error_str;
};

struct ftdi_context *ftdi_new(void);
void ftdi_free(struct ftdi_context *ftdi);

int ftdi_usb_open(struct ftdi_context *ftdi, int vendor, int product);
int ftdi_usb_close(struct ftdi_context *ftdi);

int ftdi_set_latency_timer(struct ftdi_context *ftdi, unsigned char latency);
int ftdi_read_data(struct ftdi_context *ftdi, unsigned char *buf, int size);

#endif
