package com.mivanor.sdk.network;

/**
 * Receives the gateway connection state from NetworkConnectionHelper; each call carries the
 * state's text from NetworkStatusMessages.
 */
public interface MSGatewayConnectionListener {

    /**
     * The names keep their mixed casing, and implementations must match it exactly.
     */
    void Connected(String responseString);

    void Connecting(String responseString);

    void disConnect(String responseString);
}
