package com.mivanor.sdk.network.connection;

/**
 * Settings shared by every gateway request: the connect and read timeout, in milliseconds
 * (MSWisepadController.setRequestTimeOut sets it from seconds).
 */
public class ConnectionConfig {

    /** Connect timeout and read timeout of each HTTP request, in milliseconds. */
    public static int requestTimeout = 60000;
}
