/*
 * Closes each given stream in turn, skipping nulls; a failed close is printed and does not stop
 * the rest.
 */
package com.evretec.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams without throwing.
 */
public class CloseUtils {

    public static void closeIO(Closeable... closeables) {
        // An explicit null array closes nothing.
        if (closeables == null) {
            return;
        }
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
