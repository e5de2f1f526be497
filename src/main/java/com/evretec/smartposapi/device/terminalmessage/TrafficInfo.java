package com.evretec.smartposapi.device.terminalmessage;

import android.net.TrafficStats;

/**
 * Bytes received and sent over the mobile network since boot (TrafficStats), 0 when the device
 * does not count them.
 */
public class TrafficInfo {

    public static long getNetworkRxBytes() {
        // TrafficStats returns UNSUPPORTED (-1) where mobile traffic is not counted; the max turns
        // that into 0.
        return Math.max(0, TrafficStats.getMobileRxBytes());
    }

    public static long getNetworkTxBytes() {
        return Math.max(0, TrafficStats.getMobileTxBytes());
    }
}
