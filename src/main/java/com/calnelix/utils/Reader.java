/*
 * Loads a raw resource as text, such as shader source, by reading it line by line with the
 * platform's default charset. It returns null if reading fails.
 */
package com.calnelix.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Reader {
    private static final String TAG = "Reader";

    /**
     * Returns the raw resource's text, lines joined by newlines, or null when it can't be read.
     */
    public static String readTextFileFromRawResource(Context ctx, int resourceId) {
        StringBuilder text = new StringBuilder();
        InputStream inputStream = ctx.getResources().openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing '\n'. A resource holding
                // "a\r\nb" with no final newline therefore reads back as "a\nb\n".
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read raw resource " + resourceId, e);
            return null;
        } finally {
            try {
                // Closing the reader also closes the resource stream beneath it. A failure to
                // close is ignored, because the text is already complete or null is already being
                // returned.
                reader.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }
}
