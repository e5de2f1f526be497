// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: its
// identity (serial number, versions, chip serial) and the production strings it stores.
package devices.k21;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Terminal information of the K21: device information F1 01, hardware ID F1 06, production strings
 * FF 01 (write) / FF 02 (read), chip serial 2D FF, terminal serial record 2D 01 and the echo 1D 0A.
 * The serial number is production string 0x01, so writing that tag changes what F1 01 reports.
 */
public class TerminalInfo implements K21Module {

    /** Production string tags (TerminalController.PRODUCT_*, TerminalManager's hardware info). */
    public static final int TAG_SN = 0x01;
    public static final int TAG_PN = 0x02;
    public static final int TAG_HARDWARE_INFO = 0x20;

    private final Map<Integer, String> productionStrings = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // This stand-in device's own identity; a test may set any of it.
    private String appVersion = "K21APP V1.0.5";
    private String firmwareVersion = "K21 FW V2.1.0";
    private String bootVersion = "BOOT V1.0.2 Jan 15 2024";
    private String csn = "";
    private String ksn = "";
    private String produceSn = "";
    private byte[] productId = {0x00, 0x01};
    private byte[] manufacturerId = {0x00, 0x01};
    private byte[] hardwareId = {0x21, 0x00, 0x00, 0x01};
    private byte[] hardwareVersion = {0x01, 0x00, 0x00, 0x00};
    private byte[] chipSerial = {0x4B, 0x32, 0x31, 0x00, 0x00, 0x00, 0x00, 0x01};

    public TerminalInfo() {
        productionStrings.put(TAG_SN, "K21000000001");
        productionStrings.put(TAG_PN, "K21");
    }

    /** The terminal serial number (12 characters at most in F1 01). */
    public synchronized void setSerialNumber(String sn) {
        productionStrings.put(TAG_SN, sn);
    }

    public synchronized String serialNumber() {
        return productionStrings.get(TAG_SN);
    }

    /** K21 application version (16 characters at most); its last 5 characters are the number. */
    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public synchronized void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public synchronized void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public synchronized void setCsn(String csn) {
        this.csn = csn;
    }

    public synchronized void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public synchronized void setProduceSn(String produceSn) {
        this.produceSn = produceSn;
    }

    /** The chip serial number 2D FF reports. */
    public synchronized void setChipSerial(byte[] chipSerial) {
        this.chipSerial = chipSerial.clone();
    }

    /** A production string as the factory wrote it (e.g. TAG_HARDWARE_INFO, the hardware XML). */
    public synchronized void setProductionString(int tag, String value) {
        productionStrings.put(tag, value);
    }

    public synchronized String productionString(int tag) {
        return productionStrings.get(tag);
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) {
        int group = cmd[0] & 0xFF, code = cmd[1] & 0xFF;
        K21Bytes.Reader in = new K21Bytes.Reader(data);
        switch (group << 8 | code) {
            case 0xF101:
                return K21Answer.ok(deviceInfo());
            case 0xF106: // -> [hardware ID 4]
                return K21Answer.ok(hardwareId.clone());
            case 0xFF01: { // [tag][LLVAR GBK text] -> stored
                int tag = in.u8();
                productionStrings.put(tag, new String(in.llvar(), K21Bytes.GBK));
                return K21Answer.ok(null);
            }
            case 0xFF02: { // [tag] -> [LLVAR GBK text], empty when nothing is stored
                String value = productionStrings.get(in.u8());
                return K21Answer.ok(new K21Bytes.Writer()
                        .llvar(value == null ? new byte[0] : value.getBytes(K21Bytes.GBK)).toByteArray());
            }
            case 0x2DFF: // -> [00][LLVAR chip serial]
                return K21Answer.ok(new K21Bytes.Writer().u8(0x00).llvar(chipSerial).toByteArray());
            case 0x2D01: { // [key group][key id] -> [00][LLVAR SN][LLVAR model (PN)][LLVAR random 8]
                in.fixed(2);
                byte[] nonce = new byte[8];
                random.nextBytes(nonce);
                return K21Answer.ok(new K21Bytes.Writer().u8(0x00)
                        .llvar(text(productionStrings.get(TAG_SN)).getBytes(K21Bytes.GBK))
                        .llvar(text(productionStrings.get(TAG_PN)).getBytes(K21Bytes.GBK)).llvar(nonce).toByteArray());
            }
            case 0x1D0A: // [LLVAR data] -> the same
                return K21Answer.ok(new K21Bytes.Writer().llvar(in.llvar()).toByteArray());
            default:
                return null;
        }
    }

    /**
     * F1 01: SN 12 | privatize 1 | app version 16 | reserved 10 | status 1 | firmware version 64 |
     * LL CSN | LL KSN | product ID 2 | manufacturer ID 2 | LL produce SN | LL boot version |
     * LL bluetooth name | LL bluetooth address | hardware version 4 (texts zero-padded, LL = LLVAR).
     */
    private byte[] deviceInfo() {
        return new K21Bytes.Writer()
                .text(productionStrings.get(TAG_SN), K21Bytes.ASCII, 12)
                .u8(0x00)
                .text(appVersion, K21Bytes.ASCII, 16)
                .bytes(new byte[10])
                .u8(0x00)
                .text(firmwareVersion, K21Bytes.ASCII, 64)
                .llvar(text(csn).getBytes(K21Bytes.ASCII))
                .llvar(text(ksn).getBytes(K21Bytes.ASCII))
                .bytes(productId)
                .bytes(manufacturerId)
                .llvar(text(produceSn).getBytes(K21Bytes.ASCII))
                .llvar(text(bootVersion).getBytes(K21Bytes.GBK))
                .llvar(new byte[0]) // no bluetooth on the K21
                .llvar(new byte[0])
                .bytes(hardwareVersion)
                .toByteArray();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
