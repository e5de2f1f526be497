package com.mivanor.sdk.network.status;

import android.content.Context;

/**
 * Texts of the gateway connection states that NetworkConnectionHelper reports to its listener and
 * in the "com.mswipeWisepad.connection.status" broadcast.
 */
public class NetworkStatusMessages {

    /** The network is coming up: waiting for a connection to the gateway. */
    private static final int CONNECTING = 10007;
    /** A network is available, so the gateway can be reached. */
    private static final int CONNECTED = 10008;
    /** No network: the gateway cannot be reached. */
    private static final int NOT_CONNECTED = 10009;

    /**
     * Returns the text for a connection state code, or "" for an unknown code. The context is
     * where localised texts would come from; the texts are English for now.
     */
    public static String getStatusMessage(Context context, int code) {
        // These codes must match NetworkConnectionHelper's states. Any other code yields "", which
        // then goes unchanged into the broadcast extra and the listener call.
        switch (code) {
            case CONNECTING:
                return "Connecting to the gateway, please wait";
            case CONNECTED:
                return "Connected to the gateway";
            case NOT_CONNECTED:
                return "Not connected to the gateway";
            default:
                return "";
        }
    }
}
