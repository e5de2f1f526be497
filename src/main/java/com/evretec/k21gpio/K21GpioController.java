/*
 * Drives the K21 power line and a few GPIO pins, choosing per device model between native calls
 * from the k21power library and direct reads and writes of Linux sysfs files under
 * /sys/class/gpio. Each public method asks DeviceModel which model or security chip is present and
 * branches on the answer. The order of those checks decides the path, since specific model names
 * are tested before the chip-only MH1902 test. The HI96 path uses pin 28 through sysfs and other
 * models use pin 3 through native calls; getSafeValue, safetyUpdateSystem and the direction
 * methods all act on that one pin.
 */
package com.evretec.k21gpio;

import android.os.SystemClock;
import android.util.Log;

import com.evretec.command.device2.DeviceModel;

import java.io.FileInputStream;
import java.io.FileOutputStream;

@Deprecated
public class K21GpioController {
    private static final String TAG = "K21GpioController";
    static {
        // Runs once when the class initialises, and every native method below resolves against
        // this library; if it cannot be loaded the class fails to initialise and none of its
        // methods can be called.
        System.loadLibrary("k21power");
    }


    /**
     * 打开后台gpio
     *
     * @return :     0 成功    ，-1失败
     */
    public int K21PowerOn() {
        // Model names are tested in this order before the MH1902 chip test at the end, so an X990
        // takes the native power call whatever its chip. A model matching none of the branches
        // falls through to driving pin 95 to 1.
        if (DeviceModel.matchesModel("X990")) {
            return X990K21PowerOn(1);
        } else if (DeviceModel.matchesModel("A9")
                || DeviceModel.matchesModel("M60")
                || DeviceModel.matchesModel("i50")
                || DeviceModel.matchesModel("i80")) {
            // On these models an MH1902 chip gets success reported without touching any pin;
            // otherwise pin 95 is driven to 1.
            if (DeviceModel.matchesSecurityModel("MH1902")) {
                return 0;
            } else {
                return X990SetGpioValue(95, 1);
            }
        } else if (DeviceModel.matchesModel("HI96")) {
            // The HI96 native call reports success as 1, which is mapped to this method's 0
            // success / -1 failure convention; any other value becomes -1.
            if (HI96K21PowerOn(1) == 1) {
                return 0;
            }
            return -1;
        } else if (DeviceModel.matchesModel("P990-XD")) {
            return P990K21PowerOn(1);
        } else if (DeviceModel.matchesModel("X970")) {
            return 0;
        } else if (DeviceModel.matchesSecurityModel("MH1902")) {
            return 0;
        }
        return X990SetGpioValue(95, 1);
    }


    /**
     * 关闭后台gpio
     *
     * @return :   0 成功    ，-1失败
     */
    public int K21PowerOff() {

        // Follows K21PowerOn's model order with value 0, except that the MH1902 and X970 branches
        // pulse a line instead of only driving it low.
        if (DeviceModel.matchesModel("X990")) {
            return X990K21PowerOn(0);
        } else if (DeviceModel.matchesModel("A9")
                || DeviceModel.matchesModel("i50")
                || DeviceModel.matchesModel("i80")
                || DeviceModel.matchesModel("M60")) {
            if (DeviceModel.matchesSecurityModel("MH1902")) {
                // Drives pin 23 low, waits 100 ms, then drives it high; the first write's result
                // is ignored and the value returned comes from the final write.
                X990SetGpioValue(23, 0);
                SystemClock.sleep(100);
                return X990SetGpioValue(23, 1);
            } else {
                return X990SetGpioValue(95, 0);
            }
        } else if (DeviceModel.matchesModel("HI96")) {
            if (HI96K21PowerOn(0) == 1) {
                return 0;
            }
            return -1;
        } else if (DeviceModel.matchesModel("P990-XD")) {
            return P990K21PowerOn(0);
        } else if (DeviceModel.matchesModel("X970")) {
            // X970 turns the native power off and then on again with a 100 ms gap, leaving it at
            // 1; the second call's result is returned.
            X990K21PowerOn(0);
            SystemClock.sleep(100);
            return X990K21PowerOn(1);
        } else if (DeviceModel.matchesSecurityModel("MH1902")) {
            X990SetGpioValue(23, 0);
            SystemClock.sleep(100);
            return X990SetGpioValue(23, 1);
        }
        return X990SetGpioValue(95, 0);
    }

    /**
     * 获取安全管理侵入状态值
     *
     * @return :     获取安全值 0 , 1
     */
    public int getSafeValue() {
        // HI96 reads sysfs pin 28 as text, giving 0, 1 or -1 on any error; other models read pin 3
        // through the native call. safetyUpdateSystem writes the same pin.
        if (DeviceModel.matchesModel("HI96")) {
            return HI96GetGpioValue(28);
        }
        return X990GetGpioValue(3);
    }

    /**
     * Native entry points from k21power. The Java methods above return their results as they are,
     * except HI96K21PowerOn, whose 1 is mapped to 0.
     */
    public native int UsbOTGEn(int Valule);

    public native int P990KeyCamera(int Value);

    public native int P990KeyHome(int Value);

    public native int P990KeyVolup(int Value);

    public native int P990KeyFunc(int Value);

    public native int P990KeyBack(int Value);

    public native int P990KeyAppSwitch(int Value);

    public native int P990KeyScan(int Value);

    public native int HI96GetTPRST();

    public native int HI96GetTPINT();

    public native int HI96GetInputValue();

    public native int P990K21PowerOn(int Value);

    public native int P990K21Download(int Value);

    private native int X990GetGpioDir(int num);

    public native int X990SetGpioDir(int num, int dir, int value);

    private native int X990GetGpioValue(int num);

    public native int X990SetGpioValue(int num, int value);

    private native int X990K21PowerOn(int value);

    private native int HI96K21PowerOn(int value);

    public native int ChargeLedOnOff(int value);


    /**
     * Reads one byte only, so a value file holding "1\n" gives "1" and returns 1. A missing file
     * throws; an empty read leaves a zero byte that Integer.valueOf rejects; either way the catch
     * leaves -1.
     */
    public int HI96GetGpioValue(int gpiovalue) {
        int resid = -1;
        try {
            FileInputStream fis = new FileInputStream("/sys/class/gpio/gpio"
                    + gpiovalue + "/value");
            byte[] res = new byte[1];
            fis.read(res);
            String str1 = new String(res, "UTF-8");
            Log.d("", "res = " + str1);
            fis.close();
            resid = Integer.valueOf(str1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resid;
    }

    /**
     * Writes the decimal text of vise, so 1 becomes the bytes "1"; returns 0 once the write and
     * close succeed, and -1 if any step throws.
     */
    private int HI96SetGpioValue(int gpiovalue, int vise) {
        int resid = -1;
        try {
            FileOutputStream fos = new FileOutputStream("/sys/class/gpio/gpio"
                    + gpiovalue + "/value");
            String info = "" + vise;
            fos.write(info.getBytes());
            fos.flush();
            Log.d("", "write = " + vise);
            fos.close();
            resid = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resid;
    }

    public int setGpioDirectionIn() {
        if (DeviceModel.matchesModel("HI96")) {
            // HI96 writes the word "in" to pin 28's sysfs direction file; other models pass dir 0
            // and value 1 for pin 3. setGpioDirectionOut uses dir 1 and value 0, and on HI96
            // getGpioDirection reports 0 for "in" and 1 otherwise.
            return HI96SetGpioDirection(28, "in");
        }
        return X990SetGpioDir(3, 0, 1);
    }

    public int setGpioDirectionOut() {
        if (DeviceModel.matchesModel("HI96")) {
            return HI96SetGpioDirection(28, "out");
        }
        return X990SetGpioDir(3, 1, 0);
    }

    public int getGpioDirection() {
        if (DeviceModel.matchesModel("HI96")) {
            String direction = HI96getGpioDirection(28);
            // A failed read yields "", which is not "in", so on HI96 a read error comes back as 1
            // rather than as an error code.
            if ("in".equalsIgnoreCase(direction.trim())) {
                return 0;
            } else {
                return 1;
            }
        } else if (DeviceModel.matchesModel("X990")) {
            return X990GetGpioDir(3);

        } else {
            return X990GetGpioDir(3);
        }
    }


    /**
     * Writes vise exactly as given, with no check of its text; returns 0 on success and -1 if
     * opening, writing or closing throws.
     */
    public int HI96SetGpioDirection(int gpiovalue, String vise) {
        int resid = -1;
        try {
            FileOutputStream fos = new FileOutputStream("/sys/class/gpio/gpio"
                    + gpiovalue + "/direction");
            String info = vise;
            fos.write(info.getBytes());
            fos.flush();
            Log.d("", "write = " + vise);
            fos.close();
            resid = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resid;
    }

    /**
     * Returns the raw text of the first read, up to 1024 bytes, or "" on any failure; a trailing
     * newline is kept, so getGpioDirection trims the text before comparing it with "in".
     */
    private String HI96getGpioDirection(int gpiovalue) {
        String resid = "";
        try {
            FileInputStream fis = new FileInputStream("/sys/class/gpio/gpio"
                    + gpiovalue + "/direction");
            byte[] buf = new byte[1024];
            byte[] buf1;
            // If the file reads as empty, len is -1 and the array allocation throws, which the
            // catch turns into the "" result.
            int len = fis.read(buf);
            buf1 = new byte[len];
            System.arraycopy(buf, 0, buf1, 0, len);
            String str1 = new String(buf1, "UTF-8");
            resid = str1;
            Log.d("", "res = " + str1);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resid;
    }

    /**
     * safty管理共更新状态
     */
    public int safetyUpdateSystem(int vise) {
        // Same pin that getSafeValue reads: sysfs pin 28 on HI96, native pin 3 on every other
        // model.
        if (DeviceModel.matchesModel("HI96")) {
            return HI96SetGpioValue(28, vise);
        }
        return X990SetGpioValue(3, vise);
    }

    /**
     * Drives pin 96 through the native call with no model check; the off method below writes 0 to
     * the same pin.
     */
    public int RussiaTaxPowerOn() {
        return X990SetGpioValue(96, 1);
    }

    public int RussiaTaxPowerOff() {
        return X990SetGpioValue(96, 0);
    }

}
