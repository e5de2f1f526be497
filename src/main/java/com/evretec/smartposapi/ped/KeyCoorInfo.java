package com.evretec.smartposapi.ped;

/**
 * One key of the app's touch-screen PIN keyboard for SafetyPed.initPed: its id, its kind and the
 * screen rectangle (x1, y1) - (x2, y2) it covers, in pixels.
 */
public class KeyCoorInfo {

    /**
     * Final fields: a key cannot change after construction.
     */
    private final String keyId;
    private final int type;
    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;

    /**
     * @param keyId id the app knows the key by (unique, not empty)
     * @param type  0 number, 1 confirm, 2 cancel, 3 delete, 4 clear all
     */
    public KeyCoorInfo(String keyId, int type, int x1, int y1, int x2, int y2) {
        // Values are stored as given. Type range, id uniqueness and corner order are not checked
        // here.
        this.keyId = keyId;
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getType() {
        return type;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }
}
