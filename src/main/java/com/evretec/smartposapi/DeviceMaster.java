/*
 * Singleton that starts the SDK's services and builds DeviceState health reports for a fixed set
 * of peripherals. init must run first: it keeps the application context, binds the Transfer
 * service and initialises the API factory and system settings. The SD card check returns null
 * until that context is set. getDeviceState maps a device number to one of the private checks and
 * stamps the number into the result as its type, and getAllDeviceStates calls it for ten devices
 * in a fixed order. Only the printer, camera and SD card checks query the hardware; the others
 * return fixed states.
 */
package com.evretec.smartposapi;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.aidl.ApiServiceFactory;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.system.SystemSettings;
import com.evretec.utils.SdcardUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceMaster {
    /**
     * Device numbers accepted by getDeviceState; each one is also stored as the result's
     * stateType, and any other number gives null.
     */
    public static final int PRINTER = 0x11;
    public static final int RFCARDREADER = 0x31;//rf_card_reader
    public static final int SDCARD = 0x71;//sdcard
    public static final int PINPAD = 0x51;//pinpad
    public static final int CAMERA_FRONT = 0x61;//front
    public static final int CAMERA_REAR = 0x62;//rear
    public static final int ICCARDREADER_SLOT1 = 0x21;//ic_card_reader_slot1
    public static final int ICCARDREADER_SLOT2 = 0x22;//ic_card_reader_slot2
    public static final int SAMCARDREADER_SLOT1 = 0x41;//sam_card_reader_slot1
    public static final int SAMCARDREADER_SLOT2 = 0x42;//sam_card_reader_slot2

    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static DeviceMaster self;
    private final String TAG = "DeviceState";
    /**
     * Application context stored by init; it stays null before init, and getSdcardState then
     * returns null.
     */
    private Context mContext = null;

    private DeviceMaster() {

    }

    /**
     * Checks self before and after taking the class lock, so racing first calls still create a
     * single instance and later calls skip the lock.
     */
    public static DeviceMaster getInstance() {
        if (self == null) {
            synchronized (DeviceMaster.class) {
                if (self == null) {
                    self = new DeviceMaster();
                }
            }
        }
        return self;
    }

    public boolean init(Context context) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held for the life of the singleton. The method returns true whatever the calls below do.
        mContext = context.getApplicationContext();
        Transfer.getInstance().bindService(mContext);
        ApiServiceFactory.getInstance().init(mContext);
        SystemSettings.getInstance().init(mContext);
        return true;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns ten entries, one per device constant; the SD card entry is null when init has not
     * run.
     */
    public List<DeviceState> getAllDeviceStates() {
        List<DeviceState> deviceStateList = new ArrayList<>();
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.SDCARD));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.PINPAD));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.CAMERA_FRONT));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.CAMERA_REAR));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.PRINTER));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.ICCARDREADER_SLOT1));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.ICCARDREADER_SLOT2));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.RFCARDREADER));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.SAMCARDREADER_SLOT1));
        deviceStateList.add(getInstance().getDeviceState(DeviceMaster.SAMCARDREADER_SLOT2));
        return deviceStateList;
    }

    public DeviceState getDeviceState(int deviceNo) {
        DeviceState deviceState = null;
        // A number that matches no case leaves deviceState null, so the stateType stamp below is
        // skipped and null is returned.
        switch (deviceNo) {
            case PRINTER:// 打印机
                deviceState = getPrinterState();
                break;

            case ICCARDREADER_SLOT1://ic cardreader slot1
                deviceState = getIcCardReaderState(1);
                break;
            case ICCARDREADER_SLOT2://ic cardreader slot2
                deviceState = getIcCardReaderState(2);
                break;
            case PINPAD: //pin pad

                deviceState = getPinpadState();
                break;
            case SAMCARDREADER_SLOT1://sam cardreader slot1

                deviceState = getSamCard1ReaderState();
                break;
            case SAMCARDREADER_SLOT2:
                //samcardreader slot2
                deviceState = getSamCard2ReaderState();
                break;
            case RFCARDREADER: //rf cardreader

                deviceState = getRfCardReaderState();
                break;
            case CAMERA_FRONT:// camera front
                deviceState = getCameraFrontState();
                break;

            case CAMERA_REAR://camera rear
                deviceState = getCameraRearState();
                break;

            case SDCARD: //sd card reader
                deviceState = getSdcardState();
                break;

        }

        if (deviceState != null) {
            deviceState.setStateType(deviceNo);
        }

        return deviceState;
    }

   private DeviceState getSamCard2ReaderState() {
       DeviceState deviceState = new DeviceState();
       deviceState.setStateCode(DeviceState.CODE_NORMAL);
       deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
       return deviceState;
    }

    private DeviceState getSamCard1ReaderState() {
        DeviceState deviceState = new DeviceState();
        deviceState.setStateCode(DeviceState.CODE_NORMAL);
        deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
        return deviceState;
    }

    private DeviceState getPinpadState() {
        DeviceState deviceState = new DeviceState();
        deviceState.setStateCode(DeviceState.CODE_NORMAL);
        deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
        return deviceState;
    }

    private DeviceState getRfCardReaderState() {
        DeviceState deviceState = new DeviceState();
        deviceState.setStateCode(DeviceState.CODE_NORMAL);
        deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
        return deviceState;
    }

    /**
     * Slot 1 always reports normal and any other slot number reports abnormal; no reader is
     * queried.
     */
    private DeviceState getIcCardReaderState(int which) {
        DeviceState deviceState = null;
        if (which == 1) {
            deviceState = new DeviceState();
            deviceState.setStateCode(DeviceState.CODE_NORMAL);
            deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
        } else {
            deviceState = new DeviceState();
            deviceState.setStateCode(DeviceState.CODE_ABNORMAL);
            deviceState.setStateMsg(DeviceState.MESSAGE_ABNORMAL);
        }

        return deviceState;
    }

    private DeviceState getCameraFrontState() {
        DeviceState deviceState = new DeviceState();
        // The front camera needs at least two cameras: with 0 or 1 it is reported abnormal, while
        // the rear check below needs only one.
        if (Camera.getNumberOfCameras() <= 1) {
            deviceState.setStateCode(DeviceState.CODE_ABNORMAL);
            deviceState.setStateMsg(DeviceState.MESSAGE_ABNORMAL);
        } else {
            deviceState.setStateCode(DeviceState.CODE_NORMAL);
            deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
        }
        return deviceState;
    }

    private DeviceState getCameraRearState() {
        DeviceState deviceState = new DeviceState();
        if (Camera.getNumberOfCameras() == 0) {
            deviceState.setStateCode(DeviceState.CODE_ABNORMAL);
            deviceState.setStateMsg(DeviceState.MESSAGE_ABNORMAL);
        } else {
            deviceState.setStateCode(DeviceState.CODE_NORMAL);
            deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
        }
        return deviceState;
    }

    private DeviceState getSdcardState() {
        DeviceState deviceState = null;
        if (mContext != null) {
            deviceState = new DeviceState();
            long size = SdcardUtil.getSDAvailableSizeNumber(mContext);
            // Bytes are floored to whole MiB: 314572800 bytes gives 300 and normal, 314572799
            // gives 299 and falls to no-space, and anything under 100 MiB, e.g. 99, reports full.
            int m = (int) (size / (1024 * 1024));
            Log.d(TAG, "getSDAvailableSizeNumber = " + size);
            Log.d(TAG, "m = " + m);
            if (m >= 300) {
                deviceState.setStateCode(DeviceState.CODE_NORMAL);
                deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
            } else if (m >= 100) {
                deviceState.setStateCode(DeviceState.CODE_SDCARD_NO_SPACE);
                deviceState.setStateMsg(DeviceState.MESSAGE_SDCARD_NO_SPACE);
            } else {
                deviceState.setStateCode(DeviceState.CODE_SDCARD_FULL);
                deviceState.setStateMsg(DeviceState.MESSAGE_SDCARD_FULL);
            }
        }
        return deviceState;
    }

    private DeviceState getPrinterState() {
        DeviceState deviceState = new DeviceState();
        // Starts as abnormal, so an SDKException or a status not listed in the switch leaves the
        // report abnormal.
        deviceState.setStateCode(DeviceState.CODE_ABNORMAL);
        deviceState.setStateMsg(DeviceState.MESSAGE_ABNORMAL);
        try {
            PrintRespCode printerState = PrinterCommand.getInstance().getPrintStatus();
            switch (printerState) {
                case Print_Success:
                    deviceState.setStateCode(DeviceState.CODE_NORMAL);
                    deviceState.setStateMsg(DeviceState.MESSAGE_NORMAL);
                    break;
                case Printre_TooHot:
                    deviceState.setStateCode(DeviceState.CODE_PRINTER_HOT);
                    deviceState.setStateMsg(DeviceState.MESSAGE_PRINTER_HOT);
                    break;
                case Printer_PaperLack:
                    deviceState.setStateCode(DeviceState.CODE_PRINTER_PAPER_OUT);
                    deviceState.setStateMsg(DeviceState.MESSAGE_PRINTER_PAPER_OUT);
                    break;
                case Printer_Vol_TooLow:
                    deviceState.setStateCode(DeviceState.CODE_PRINTER_VOL_LOW);
                    deviceState.setStateMsg(DeviceState.MESSAGE_PRINTER_VOL_LOW);
                    break;
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return deviceState;
    }

    /**
     * 获取 RAM 状态
     */
    public String get_RAM_status() {

        return com.evretec.command.terminal.TerminalCommand2.getInstance().getRamSize();
    }

    /**
     * 获取存储空间状态
     */
    public String get_storage_space() {

        return com.evretec.command.terminal.TerminalCommand2.getInstance().getStorageSize();
    }

    /**
     * Fixed version values written into this class rather than read from the build.
     */
    public int getApiVersionCode() {
        return 2;
    }

    public String getApiVersionName() {
        return "V2.2.1";
    }
}
