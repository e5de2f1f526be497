// Part of the stand-in for the terminal's K21 secure processor, which can't be had here: its
// identity (serial number, versions, chip serial), the production strings it stores, its beeper,
// indicator light, voltage readings and self-test.
package devices.k21;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

/**
 * Terminal information of the K21: device information F1 01, hardware ID F1 06, production strings
 * FF 01 (write) / FF 02 (read), chip serial 2D FF, terminal serial record 2D 01, encrypted serial
 * number 2D 04 (under the PED's work keys) and the echo 1D 0A; beeper 1D 01, indicator light 1D 02,
 * reset 1D 08, update count 1D 0E, voltage 1D 0F and self-test FF 03.
 * The serial number is production string 0x01, so writing that tag changes what F1 01 reports.
 */
public class TerminalInfo implements K21Module {

    /** Production string tags (TerminalController.PRODUCT_*, TerminalManager's hardware info). */
    public static final int TAG_SN = 0x01;
    public static final int TAG_PN = 0x02;
    public static final int TAG_HARDWARE_INFO = 0x20;

    /** PED work key types 2D 04 uses (Ped.WORK_KEY_TYPE_PIN_KEY, WORK_KEY_TYPE_MAC_KEY). */
    private static final int PIN_KEY = 0x02, MAC_KEY = 0x03;
    /** Indicator light modes of 1D 02 (TerminalController.MODEOPEN, MODECLOSE). */
    private static final int LIGHT_ON = 0x01, LIGHT_OFF = 0x02;
    /** Self-test result bit: the tamper detection has seen an attack. */
    private static final int SELF_TEST_TAMPERED = 0x01;

    private final Map<Integer, String> productionStrings = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final PedKeys ped;
    private final BooleanSupplier securityOk;

    // The K21's state since its last reset: beeper pattern, indicator light.
    private int[] beep;
    private boolean lightFlashing;
    private int lightInterval;
    private int resets;
    // What the K21 has counted and measured; a test sets it as the device's history and readings.
    private int updateCount;
    private final Map<Integer, Integer> adcReadings = new HashMap<>();

    // This stand-in device's own identity; a test may set its versions and chip serial.
    private String appVersion = "K21APP V1.0.5";
    private String firmwareVersion = "K21 FW V2.1.0";
    private String bootVersion = "BOOT V1.0.2 Jan 15 2024";
    private final String csn = "";
    private final String ksn = "";
    private final String produceSn = "";
    private byte[] productId = {0x00, 0x01};
    private byte[] manufacturerId = {0x00, 0x01};
    private byte[] hardwareId = {0x21, 0x00, 0x00, 0x01};
    private byte[] hardwareVersion = {0x01, 0x00, 0x00, 0x00};
    private byte[] chipSerial = {0x4B, 0x32, 0x31, 0x00, 0x00, 0x00, 0x00, 0x01};

    /** Terminal info of a K21 whose PED key store is ped and whose tamper state securityOk gives. */
    public TerminalInfo(PedKeys ped, BooleanSupplier securityOk) {
        this.ped = ped;
        this.securityOk = securityOk;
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

    /** The chip serial number 2D FF reports. */
    public synchronized void setChipSerial(byte[] chipSerial) {
        this.chipSerial = chipSerial.clone();
    }

    /** A production string as the factory wrote it (e.g. TAG_HARDWARE_INFO, the hardware XML). */
    public synchronized void setProductionString(int tag, String value) {
        productionStrings.put(tag, value);
    }

    /** The beeper pattern 1D 01 set: {count, on ms, off ms, frequency}, or null since a reset. */
    public synchronized int[] beep() {
        return beep == null ? null : beep.clone();
    }

    /** Whether the indicator light flashes (1D 02 mode 01) and at which interval it was given. */
    public synchronized boolean lightFlashing() {
        return lightFlashing;
    }

    public synchronized int lightInterval() {
        return lightInterval;
    }

    /** How often the K21 was reset (1D 08). */
    public synchronized int resets() {
        return resets;
    }

    /** The number of updates the K21 has counted (1D 0E). */
    public synchronized void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    /** The ADC reading (0..1023 of 3.3 V) the K21 measures on a voltage channel (1D 0F). */
    public synchronized void setAdcReading(int channel, int reading) {
        adcReadings.put(channel, reading);
    }

    @Override
    public synchronized K21Answer answer(byte[] cmd, byte[] data) throws GeneralSecurityException {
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
            case 0x2D04:
                return encryptedSerialNumber(in);
            case 0x1D0A: // [LLVAR data] -> the same
                return K21Answer.ok(new K21Bytes.Writer().llvar(in.llvar()).toByteArray());
            case 0x1D01: // [count][on ms][off ms][frequency], each 2 BCD bytes -> nothing
                beep = new int[]{bcd(in), bcd(in), bcd(in), bcd(in)};
                return K21Answer.ok(null);
            case 0x1D02: { // [mode 01 flash | 02 off][interval] -> nothing
                int mode = in.u8();
                int interval = in.u8();
                if (mode != LIGHT_ON && mode != LIGHT_OFF) {
                    return K21Answer.error("01");
                }
                lightFlashing = mode == LIGHT_ON;
                lightInterval = lightFlashing ? interval : 0;
                return K21Answer.ok(null);
            }
            case 0x1D08: // reset: beeper and light go off -> nothing
                resets++;
                beep = null;
                lightFlashing = false;
                lightInterval = 0;
                return K21Answer.ok(null);
            case 0x1D0E: // -> [update count, ASCII decimal]
                return K21Answer.ok(String.valueOf(updateCount).getBytes(K21Bytes.ASCII));
            case 0x1D0F: { // [channel] -> [ADC reading, ASCII decimal]; no reading there: 01
                Integer reading = adcReadings.get(in.u8());
                return reading == null ? K21Answer.error("01")
                        : K21Answer.ok(String.valueOf(reading).getBytes(K21Bytes.ASCII));
            }
            case 0xFF03: // -> [00 passed | bits of the failed checks]
                return K21Answer.ok(new byte[]{(byte) (securityOk.getAsBoolean() ? 0x00 : SELF_TEST_TAMPERED)});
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

    /**
     * 2D 04: [PIN key index][MAC key index][LLVAR random E, 8 bytes] -> [status][LLVAR C | MAC], with
     * C = E | SN (GBK, zero-padded to 8n) encrypted CBC from a zero IV under the PIN work key, and
     * MAC = the last block of C encrypted CBC from a zero IV under the MAC work key. The status is
     * PedKeys' (01 random not 8 bytes, 04 no key at that index).
     */
    private K21Answer encryptedSerialNumber(K21Bytes.Reader in) throws GeneralSecurityException {
        int pinIndex = in.u8();
        int macIndex = in.u8();
        byte[] randomE = in.llvar();
        if (randomE.length != 8) {
            return K21Answer.ok(new byte[]{PedKeys.PARAM});
        }
        byte[] pinKey = ped.workKey(PIN_KEY, pinIndex);
        byte[] macKey = ped.workKey(MAC_KEY, macIndex);
        if (pinKey == null || macKey == null) {
            return K21Answer.ok(new byte[]{PedKeys.NO_KEY});
        }
        byte[] sn = text(productionStrings.get(TAG_SN)).getBytes(K21Bytes.GBK);
        byte[] plain = Arrays.copyOf(randomE, 8 + (sn.length + 7) / 8 * 8);
        System.arraycopy(sn, 0, plain, 8, sn.length);
        byte[] encrypted = PedKeys.des(pinKey, Cipher.ENCRYPT_MODE, new byte[8], plain);
        byte[] chain = PedKeys.des(macKey, Cipher.ENCRYPT_MODE, new byte[8], encrypted);
        byte[] mac = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        return K21Answer.ok(new K21Bytes.Writer().u8(PedKeys.OK)
                .llvar(new K21Bytes.Writer().bytes(encrypted).bytes(mac).toByteArray()).toByteArray());
    }

    /** A number sent as two BCD bytes. */
    private static int bcd(K21Bytes.Reader in) {
        return K21Bytes.bcdLength(in.fixed(2), 0);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
