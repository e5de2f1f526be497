package com.evretec.smartposapi.idcard;

import android.content.Context;

public class CardReader3 {
    public static boolean initialize(Context context) {
        // Initialisation goes through init2 on the shared reader.
        return IdCardReader.getInstance().init(context);
    }

    public static void startSearch(int timeout, IdCardCallback callback) {
        // Forwards mode and callback unchanged; results arrive through the callback.
        IdCardReader.getInstance().readCard(timeout, callback);
    }

    public static void stopSearch() {
        IdCardReader.getInstance().stopReading();
    }

    public static void release() {
        IdCardReader.getInstance().release();
    }
}
