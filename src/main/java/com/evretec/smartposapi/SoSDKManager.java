/*
 * Wraps two device-service managers behind one set of calls for the status bar, the recent, home
 * and power keys, the power-key LEDs, device identifiers, USB power and secure-chip resets. The
 * constructor picks the backend once: it asks the Context for the first system service and, only
 * when that yields nothing, for the second. Each method then forwards to mVfSDKManager when it is
 * set. Otherwise it calls mSoSDKManager inside a try, so a failed call, including one on a null
 * manager, returns false, null or -1 instead of throwing. Calls on mVfSDKManager are not wrapped,
 * so its exceptions reach the caller.
 */
package com.evretec.smartposapi;

import android.content.Context;
import android.util.Log;

import com.evretec.VfSDKManager;

public class SoSDKManager {

    /**
     * Second backend. It is assigned only when the first lookup gave null, and it stays null if
     * its own lookup returns nothing.
     */
    private com.evretec.SoSDKManager mSoSDKManager = null;
    /**
     * First backend. When it is non-null, every method uses it and never touches mSoSDKManager.
     */
    private VfSDKManager mVfSDKManager = null;

    public SoSDKManager(Context paramContext) {
        Log.d("SoSDKManager", "User : " + paramContext.getPackageName());
        try {
            // This lookup sits in a try that catches both Exception and Error, so a missing class
            // or a failed cast leaves the field null and falls through to the second lookup.
            mVfSDKManager = (VfSDKManager) paramContext.getSystemService("VfSDKService");
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        if (mVfSDKManager != null) {
            Log.d("SoSDKManager", "VfSDKManager Supported");
        } else {
            // This lookup and cast are outside any try, so a failure here propagates out of the
            // constructor.
            mSoSDKManager = (com.evretec.SoSDKManager) paramContext.getSystemService("SoSDKService");
        }
    }


    /**
     * Function: 获取SO SDK版本号
     *
     * @return String SO SDK的版本号
     */
    public String getSoSDKApiVersion() {
        // The same dispatch is used in every method: the first backend's result is returned
        // unchanged and the second backend is skipped.
        if (mVfSDKManager != null) {
            return mVfSDKManager.getSoSDKApiVersion();
        }
        // If mSoSDKManager is null, this call throws NullPointerException, which the catch
        // absorbs, so the method returns null.
        try {
            return mSoSDKManager.getSoSDKApiVersion();
        } catch (Exception e) {
            // Only this method, setK21PowerUp and the constructor print the stack trace; the other
            // methods swallow failures silently.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Function: 获取状态栏（虚拟实体键）使能状态
     *
     * @return boolean 是否使能
     */
    public boolean getStatusbarState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getStatusbarState();
        }
        try {
            return mSoSDKManager.getStatusbarState();
        } catch (Exception e) {
        }
        // false stands both for "disabled" and for "call failed", so a caller cannot tell the two
        // apart.
        return false;
    }


    /**
     * Function: 设置状态栏（虚拟实体键）使能状态
     *
     * @param enable 是否使能
     */
    public void setStatusbarState(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setStatusbarState(enable);
            // The early return keeps the second backend from also being called.
            return;
        }
        try {
            // A failure here is dropped, and the caller gets no sign that the state was not
            // changed.
            mSoSDKManager.setStatusbarState(enable);
        } catch (Exception e) {
        }
    }


    /**
     * Function: 设置保密状态是否指向触屏
     *
     * @param enable 是否设置为触屏
     * @return 操作结果，异常时返回-1
     * @hidden
     */
    private int setK21UsingTP(boolean enable) {
        if (mVfSDKManager != null) {
            return mVfSDKManager.setK21UsingTP(enable);
        }
        try {
            return mSoSDKManager.setK21UsingTP(enable);
        } catch (Exception e) {
        }
        // -1 marks a failed or unavailable call; any value from a backend, including a negative
        // one, is passed through unchanged.
        return -1;
    }


    /**
     * Function: 获取（判断）保密状态是否指向触屏
     *
     * @return boolean 是否指向触屏
     * @hidden
     */
    private boolean getK21UsingTPState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getK21UsingTPState();
        }
        try {
            return mSoSDKManager.getK21UsingTPState();
        } catch (Exception e) {
        }
        // As with every boolean getter here, the fallback is false.
        return false;
    }


    /**
     * Function: 获取最近使用键使能状态
     *
     * @return boolean 是否使能
     */
    public boolean getKeyRecentState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getKeyRecentState();
        }
        try {
            return mSoSDKManager.getKeyRecentState();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Function: 设置最近使用键使能状态
     *
     * @param enable true or false
     */
    public void setKeyRecentState(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setKeyRecentState(enable);
            return;
        }
        try {
            mSoSDKManager.setKeyRecentState(enable);
        } catch (Exception e) {
        }
    }


    /**
     * Function: 获取HOME键使能状态
     *
     * @return boolean 是否使能
     */
    public boolean getKeyHomeState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getKeyHomeState();
        }
        try {
            return mSoSDKManager.getKeyHomeState();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Function: 设置HOME键使能状态
     *
     * @param enable true or false
     */
    public void setKeyHomeState(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setKeyHomeState(enable);
            return;
        }
        try {
            mSoSDKManager.setKeyHomeState(enable);
        } catch (Exception e) {
        }
    }


    /**
     * Function: 获取POWER键状态
     *
     * @return boolean 是否使能
     */
    public boolean getKeyPowerState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getKeyPowerState();
        }
        try {
            return mSoSDKManager.getKeyPowerState();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Function: 设置POWER键使能状态
     *
     * @param enable 是否使能
     */
    public void setKeyPowerState(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setKeyPowerState(enable);
            return;
        }
        try {
            mSoSDKManager.setKeyPowerState(enable);
        } catch (Exception e) {
        }
    }


    /**
     * Function: 获取Power红灯状态
     *
     * @return boolean 是否使能
     */
    public boolean getPowerLedRedState() {
        if (mVfSDKManager != null) {
            // The LED state is read from whichever backend the constructor selected; neither LED
            // getter keeps a local copy.
            return mVfSDKManager.getPowerLedRedState();
        }
        try {
            return mSoSDKManager.getPowerLedRedState();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Function: 控制Power键上的红灯
     *
     * @param enable 是否使能
     */
    public void setPowerLedRedState(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setPowerLedRedState(enable);
            return;
        }
        try {
            mSoSDKManager.setPowerLedRedState(enable);
        } catch (Exception e) {
        }
    }


    /**
     * Function: 获取Power绿灯状态
     *
     * @return boolean 是否使能
     */
    public boolean getPowerLedGreenState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getPowerLedGreenState();
        }
        try {
            return mSoSDKManager.getPowerLedGreenState();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Function: 控制Power键上的绿灯
     *
     * @param enable 是否使能
     */
    public void setPowerLedGreenState(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setPowerLedGreenState(enable);
            return;
        }
        try {
            mSoSDKManager.setPowerLedGreenState(enable);
        } catch (Exception e) {
        }
    }


    /**
     * Function: 获取IMEI号
     *
     * @return 返回IMEI号
     */
    public String getIMEI() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getIMEI();
        }
        try {
            return mSoSDKManager.getIMEI();
        } catch (Exception e) {
        }
        // null is returned both when the backend reports no IMEI and when the call throws.
        return null;
    }


    /**
     * Function: 获取MEID号
     *
     * @return 返回MEID号
     */
    public String getMEID() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getMEID();
        }
        try {
            return mSoSDKManager.getMEID();
        } catch (Exception e) {
        }
        // Same null fallback as getIMEI.
        return null;
    }


    /**
     * Function: Usb供电控制
     *
     * @param enable 控制USB供电
     */
    public void setK21PowerUp(boolean enable) {
        if (mVfSDKManager != null) {
            mVfSDKManager.setK21PowerUp(enable);
            return;
        }
        try {
            mSoSDKManager.setK21PowerUp(enable);
        } catch (Exception e) {
            // The trace is printed, but the power state is left as it was and the caller is not
            // told.
            e.printStackTrace();
        }
    }


    /**
     * Function: 获取Usb供电状态
     *
     * @return boolean 返回是否供电
     */
    public boolean getK21PowerUpState() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getK21PowerUpState();
        }
        try {
            return mSoSDKManager.getK21PowerUpState();
        } catch (Exception e) {
        }
        // false here can also mean the backend was unavailable.
        return false;
    }


    /**
     * Function: 获取保密状态
     *
     * @return boolean 返回状态
     * @hidden
     */
    private boolean getK21SecurityStatus() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.getK21SecurityStatus();
        }
        try {
            return mSoSDKManager.getK21SecurityStatus();
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Function: 重新唤醒脱屏
     *
     * @return 是否成功
     * @hidden
     */
    private boolean wakeUpK21() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.wakeUpK21();
        }
        try {
            return mSoSDKManager.wakeUpK21();
        } catch (Exception e) {
        }
        // false covers both a failed wake-up and an exception from the second backend.
        return false;
    }


    /**
     * Function: 复位二代身份证存储区并且器件掉电
     *
     * @return boolean 返回复位情况
     */
    public boolean resetSecIC() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.resetSecIC();
        }
        try {
            return mSoSDKManager.resetSecIC();
        } catch (Exception e) {
        }
        // false covers both a failed reset and a missing or throwing backend.
        return false;
    }


    /**
     * Function: 复位SecIC
     *
     * @return 操作结果，成功返回true，失败返回false。
     */
    public boolean resetSecICWithoutVoltage() {
        if (mVfSDKManager != null) {
            return mVfSDKManager.resetSecICWithoutVoltage();
        }
        try {
            return mSoSDKManager.resetSecICWithoutVoltage();
        } catch (Exception e) {
        }
        // This reports the same way as resetSecIC: true only when the backend returns true.
        return false;
    }

}
