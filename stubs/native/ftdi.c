/*
 * Stand-in for libftdi over a raw frame file: see ftdi.h. The file's bytes are served in order,
 * starting over at its end, paced like the live camera at about one frame every 40 ms.
 */
#include "ftdi.h"

#include <stdlib.h>
#include <time.h>

#define CAMERA_VENDOR 0x0403
#define CAMERA_PRODUCT 0x6010
#define FRAME_BYTES (640 * 360)
#define FRAME_PERIOD_NS 40000000LL

static long long now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

struct ftdi_context *ftdi_new(void)
{
    return calloc(1, sizeof(struct ftdi_context));
}

void ftdi_free(struct ftdi_context *ftdi)
{
    if (ftdi != NULL) {
        ftdi_usb_close(ftdi);
        free(ftdi);
    }
}

int ftdi_usb_open(struct ftdi_context *ftdi, int vendor, int product)
{
    const char *path = getenv("CALNELIX_CAMERA_FILE");

    if (ftdi == NULL)
        return -11;
    if (vendor != CAMERA_VENDOR || product != CAMERA_PRODUCT || path == NULL || *path == '\0') {
        ftdi->error_str = "usb device not found";
        return -3;
    }
    ftdi->camera = fopen(path, "rb");
    if (ftdi->camera != NULL && fgetc(ftdi->camera) == EOF) {
        /* an empty file serves no frame */
        fclose(ftdi->camera);
        ftdi->camera = NULL;
    }
    if (ftdi->camera == NULL) {
        ftdi->error_str = "usb device not found";
        return -3;
    }
    rewind(ftdi->camera);
    ftdi->served = 0;
    ftdi->next_frame_ns = now_ns();
    return 0;
}

int ftdi_usb_close(struct ftdi_context *ftdi)
{
    if (ftdi == NULL)
        return -3;
    if (ftdi->camera != NULL) {
        fclose(ftdi->camera);
        ftdi->camera = NULL;
    }
    return 0;
}

int ftdi_set_latency_timer(struct ftdi_context *ftdi, unsigned char latency)
{
    if (ftdi == NULL || ftdi->camera == NULL) {
        return -3;
    }
    if (latency < 1) {
        ftdi->error_str = "latency out of range. Only valid for 1-255";
        return -1;
    }
    ftdi->latency = latency;
    return 0;
}

/* Reads up to size bytes, never past the end of the current frame; waits for a frame's turn. */
int ftdi_read_data(struct ftdi_context *ftdi, unsigned char *buf, int size)
{
    int in_frame, count, got;

    if (ftdi == NULL || ftdi->camera == NULL) {
        return -666;
    }
    in_frame = (int) (ftdi->served % FRAME_BYTES);
    if (in_frame == 0) {
        long long wait = ftdi->next_frame_ns - now_ns();
        if (wait > 0) {
            struct timespec ts = { wait / 1000000000LL, wait % 1000000000LL };
            nanosleep(&ts, NULL);
        }
        ftdi->next_frame_ns = (wait > 0 ? ftdi->next_frame_ns : now_ns()) + FRAME_PERIOD_NS;
    }
    count = FRAME_BYTES - in_frame < size ? FRAME_BYTES - in_frame : size;
    got = 0;
    while (got < count) {
        size_t n = fread(buf + got, 1, count - got, ftdi->camera);
        if (n == 0) {
            if (ferror(ftdi->camera))
                return -1;
            rewind(ftdi->camera);
        }
        got += (int) n;
    }
    ftdi->served += got;
    return got;
}
