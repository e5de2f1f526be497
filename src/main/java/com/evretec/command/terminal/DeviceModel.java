package com.evretec.command.terminal;

/**
 * Terminal model as TerminalCommand2.getDeviceModel reads it from the K21 application version:
 * the model type (1 X990, 2 P990, 3 H6, 4 i80, 5 X970, 6 X950, 7 i50, 8 M60, 0 unknown) and
 * the K21 application version number (e.g. "1.0.5" gives 105).
 */
public class DeviceModel {

    private int modelType;
    private int version;

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public int getModelType() {
        return modelType;
    }

    /** Same value as {@link #getModelType()}. */
    public int getType() {
        // getType and getCode have no setters of their own. They read the field that setModelType
        // writes.
        return modelType;
    }

    /** Same value as {@link #getModelType()}. */
    public int getCode() {
        return modelType;
    }

    public void setVersion(int version) {
        // This holds the version as one integer, so "1.0.5" is stored as 105.
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
