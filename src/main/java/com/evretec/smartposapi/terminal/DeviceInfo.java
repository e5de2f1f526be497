package com.evretec.smartposapi.terminal;

/**
 * Terminal information the K21 reports for command F1 01, as TerminalCommand2.getDeviceInfo
 * parses it: serial numbers, versions, ids and the Bluetooth identity.
 */
public class DeviceInfo {

    /** Terminal serial number (12 bytes of text). */
    private String termSN;

    /** Privatization flag, as hex. */
    private String privatize;

    /** K21 application version; it ends in the version number, e.g. "...1.0.5". */
    private String appVersion;

    /** Reserved bytes, as hex. */
    private String retain;

    /** Terminal status byte. */
    private byte deviceStatus;

    /** K21 firmware (system) version. */
    private String firmwareVersion;

    /** Board serial number. */
    private String CSN;

    /** Kernel serial number. */
    private String KSN;

    /** Product id, as hex. */
    private String productID;

    /** Manufacturer id, as hex. */
    private String manufacturerID;

    /** Production serial number. */
    private String produceSN;

    /** K21 boot version text. */
    private String bootVersion;

    /** Combined version "VA.<app>.S.<firmware>.<boot date>" (X990/X970 only). */
    private String spliceVersion;

    /** Bluetooth name. */
    private String deviceBlueName;

    /** Bluetooth address. */
    private String deviceBlueAddress;

    /** Hardware version, as hex. */
    private String hardwareVersion;

    public void setTermSN(String termSN) {
        this.termSN = termSN;
    }

    public void setPrivatize(String privatize) {
        this.privatize = privatize;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setRetain(String retain) {
        this.retain = retain;
    }

    /**
     * Kept as the raw byte, and Java bytes are signed: 0x80 and above read negative, e.g. 0xFF
     * reads -1.
     */
    public void setDeviceStatus(byte deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setCSN(String CSN) {
        this.CSN = CSN;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setManufacturerID(String manufacturerID) {
        this.manufacturerID = manufacturerID;
    }

    public void setProduceSN(String produceSN) {
        this.produceSN = produceSN;
    }

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getSpliceVersion() {
        return spliceVersion;
    }

    public void setSpliceVersion(String spliceVersion) {
        this.spliceVersion = spliceVersion;
    }

    public void setDeviceBlueName(String deviceBlueName) {
        this.deviceBlueName = deviceBlueName;
    }

    public void setDeviceBlueAddress(String deviceBlueAddress) {
        this.deviceBlueAddress = deviceBlueAddress;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
