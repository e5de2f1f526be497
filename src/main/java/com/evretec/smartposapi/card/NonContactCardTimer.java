/*
 * Schedules a one-shot wake-up alarm that, when it fires, closes the contactless channel (Icc
 * close with CardReader2.CardType.RF_CARD_AB). CardReader2 arms it after each detected card. start
 * and startBroast register the receiver once and arm the alarm. onReceive closes the channel,
 * cancels the alarm and unregisters itself, and stop performs the same cleanup without closing.
 * All state is static and separate from InsertCardTimer, so one contactless timer exists per
 * process, and each start resets its deadline.
 */
package com.evretec.smartposapi.card;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.utils.Log;

public class NonContactCardTimer {
    private static final String TAG = NonContactCardTimer.class.getSimpleName();
    /**
     * Must match between the Intent and the IntentFilter for the receiver to be called.
     */
    private static final String taskAction = "com.verifone.action.NonContactCardTimerTask";
    /**
     * Durations in seconds, used by CardReader2 as 30 seconds and 3 minutes.
     */
    public static int TIME_30_SECOND = 30;
    public static int TIME_3_MINUTES = 180;
    private static AlarmManager alarmManager;
    private static PendingIntent pendingIntent;


    public static void start(int timeout) {
        startBroast(DeviceMaster.getInstance().getContext(), timeout);
    }

    public static void startBroast(Context mContext, int timeout) {
        Log.d(TAG, "startBroast timeout=" + timeout);
        registerReveiver(mContext);
        alarm(mContext, timeout);
    }

    public static void alarm(Context mContext, int timeInSecond) {
        Log.d(TAG, "alarm timeout=" + timeInSecond);
        // Built once and reused until cancelAlarmBroadcast. Because the PendingIntent stays the
        // same, setExact overwrites the pending time, so the last start wins.
        if (alarmManager == null && pendingIntent == null) {
            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent1 = new Intent();
            intent1.setAction(taskAction);
            pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent1,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The alarm is measured from boot time including sleep and wakes the device; 180
            // becomes now plus 180000 ms. Below API 22 nothing is scheduled.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeInSecond * 1000, pendingIntent);
        }
    }

    /**
     * 释放广播资源
     */
    private static void cancelAlarmBroadcast() {
        // Resetting both to null lets the next alarm call rebuild them.
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
            pendingIntent = null;
        }
    }

    /**
     * True from the first alarm call until cancelAlarmBroadcast; it says nothing about whether the
     * receiver is registered.
     */
    public static boolean isStart() {
        return alarmManager != null ? true : false;
    }

    static class NonContactCardTimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (taskAction.equals(action)) {
                Log.d(TAG, "onReceive , " + taskAction);
                try {
                    // Closes the RF channel with code 0x04 from CardReader2.
                    Icc.getInstance().close(CardReader2.CardType.RF_CARD_AB);
                } catch (SDKException e) {
                    e.printStackTrace();
                } finally {
                    // The cleanup runs even if closing fails, so a single firing always disarms
                    // the timer.
                    cancelAlarmBroadcast();
                    unRegisterReveiver(context);
                }
            }
        }
    }

    public static void stop() {
        Log.d(TAG, "stop");
        cancelAlarmBroadcast();
        unRegisterReveiver(DeviceMaster.getInstance().getContext());
    }


    /**
     * Non-null while registered, so repeated starts register only once.
     */
    private static NonContactCardTimeoutReceiver mReceiver;

    private static void registerReveiver(Context mContext) {
        try {
            if (mReceiver == null) {
                Log.d(TAG, "registerReveiver ");
                mReceiver = new NonContactCardTimeoutReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(taskAction);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 and later need an export flag here; NOT_EXPORTED keeps other apps
                    // from triggering the close.
                    mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    mContext.registerReceiver(mReceiver, intentFilter);
                }
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    private static void unRegisterReveiver(Context context) {
        try {
            if (mReceiver != null) {
                Log.d(TAG, "unRegisterReveiver ");
                // A failure here is only printed, and mReceiver keeps its value.
                context.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }
}
