package com.mivanor.wisepad.sdk.device;

/**
 * Connection states of the card reader reported through
 * MSWisepadDeviceControllerResponseListener.onReturnWisepadConnection; the host sends name() on.
 */
public enum WisePadConnection {
    /**
     * Renaming a constant changes the string the host receives, since name() is what gets sent on.
     */
    WisePadConnection_NOT_CONNECTED,
    WisePadConnection_CONNECTING,
    WisePadConnection_CONNECTED,
    WisePadConnection_DEVICE_DETECTED,
    WisePadConnection_DEVICE_NOTFOUND,
    WisePadConnection_DIS_CONNECTED,
    WisePadConnection_FAIL_TO_START_BT,
    WisePadConnection_BLUETOOTH_DISABLED,
    WisePadConnection_BLUETOOTH_SWITCHEDOFF,
    WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND,
    WisePadConnection_NO_PAIRED_DEVICES_FOUND
}
