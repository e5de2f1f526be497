/*
 * Mutable result describing one device's health: a two-digit code, a bilingual message and the
 * device number as its type. Each code constant is paired with the message constant beside it,
 * with 00 normal, 40 warning and 80 abnormal as the general codes and device-specific codes for
 * printer and SD card. Setters return this so calls can be chained.
 */
package com.evretec.smartposapi;

public class DeviceState {
    public static final String CODE_NORMAL = "00";
    public static final String MESSAGE_NORMAL = "设备正常 The equipment is normal";

    public static final String CODE_WARNING = "40";
    public static final String MESSAGE_WARNING = "设备警告 Device warning";

    public static final String CODE_ABNORMAL = "80";
    public static final String MESSAGE_ABNORMAL = "设备异常 Abnormal equipment";

    //print
    public static final String CODE_PRINTER_PAPER_OUT = "41";
    public static final String MESSAGE_PRINTER_PAPER_OUT = "打印机缺纸 printer out of paper";
    public static final String CODE_PRINTER_BATTERY_OUT = "42";
    public static final String MESSAGE_PRINTER_BATTERY_OUT = "打印机电池缺失 Printer battery missing";
    public static final String CODE_PRINTER_HOT = "43";
    public static final String MESSAGE_PRINTER_HOT = "打印机过热 Printer overheating";
    public static final String CODE_PRINTER_COLD = "44";
    public static final String MESSAGE_PRINTER_COLD = "打印机低温 Printer low temperature";

    public static final String CODE_PRINTER_VOL_LOW = "44";
    public static final String MESSAGE_PRINTER_VOL_LOW = "打印机低电压 Printer low voltage";


    //SDcard
    public static final String CODE_SDCARD_NO_SPACE = "51";
    public static final String MESSAGE_SDCARD_NO_SPACE = "SD卡剩余空间不足 Insufficient space left on SD card";
    public static final String CODE_SDCARD_FULL = "81";
    public static final String MESSAGE_SDCARD_FULL = "SD卡剩余空间已满 SD card is full";

    private String stateCode;// 00=正常；40=警告；80=异常  (参考上述常量)
    private String stateMsg;
    /**
     * Holds one of DeviceMaster's device numbers, such as 0x11 for the printer; it stays 0 unless
     * getDeviceState sets it.
     */
    private int stateType;//   设备类型

    public String getStateCode() {
        return stateCode;
    }

    public DeviceState setStateCode(String stateCode) {
        this.stateCode = stateCode;
        return this;
    }

    public String getStateMsg() {
        return stateMsg;
    }

   public  DeviceState setStateMsg(String stateMsg) {
        this.stateMsg = stateMsg;
        return this;
    }

    public int getStateType() {
        return stateType;
    }

    public DeviceState setStateType(int stateType) {
        this.stateType = stateType;
        return this;
    }


    /**
     * Prints the fields in type, code, message order, for example DeviceState{stateType=17,
     * stateCode='00', stateMsg='...'} for a normal printer.
     */
    @Override
    public String toString() {
        return "DeviceState{" +
                "stateType=" + stateType +
                ", stateCode='" + stateCode + '\'' +
                ", stateMsg='" + stateMsg + '\'' +
                '}';
    }
}
