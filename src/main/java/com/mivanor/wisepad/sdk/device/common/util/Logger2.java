/*
 * Logging contract: an enabled check plus a log call taking a format and arguments.
 */
package com.mivanor.wisepad.sdk.device.common.util;

public interface Logger2 {

    boolean isEnabled();

    void log(String format, Object... arguments);

}
