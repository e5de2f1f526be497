/*
 * Exposes ID card reading as static calls that each forward to the shared IdCardReader instance,
 * so callers initialise, start and stop searching, and release through one class.
 */
package com.evretec.smartposapi.idcard;

import android.content.Context;

public class CardReader3 {
    public static boolean initialize(Context context) {
        // Initialisation goes through init on the shared reader.
        return IdCardReader.getInstance().init(context);
    }

    public static void startSearch(int mode, IdCardCallback callback) {
        IdCardReader.getInstance().readCard(mode, callback);
    }

    public static void stopSearch() {
        IdCardReader.getInstance().stopReading();
    }

    public static void release() {
        IdCardReader.getInstance().release();
    }
}
