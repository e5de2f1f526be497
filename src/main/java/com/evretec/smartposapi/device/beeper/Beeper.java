/*
 * Plays a tone a given number of times on a background thread through AudioTrackManager. It raises
 * the notification stream volume first and restores the old level when the task ends. A single
 * Beeper holds one single-thread executor, so tasks never overlap and a new one waits for the
 * running one to finish.
 */
package com.evretec.smartposapi.device.beeper;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Beeper {

    private ExecutorService mExecutor;
    /**
     * Future of the latest submitted task, kept so a later start or stopBeep can cancel it.
     */
    private Future future;
    private static Beeper instance;

    private Beeper() {
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static Beeper getInstance() {
        if (instance == null) {
            instance = new Beeper();
        }
        return instance;
    }

    /* 多线程 */
    public void startBeep(Context context, int freq, int count, long duration, long duration1) {
        // Each tone lasts at least 100 ms and the gap after it is never negative.
        if (duration < 100) {
            duration = 100;
        }

        if (duration1 < 0) {
            duration1 = 0;
        }

        // Scale passed to AudioTrackManager.start, relative to 800 ms: a 400 ms duration gives
        // 0.5.
        float multiple = (float) duration / 800;
        Log.i("", "multiple:" + multiple);

        // The level is read before raising it so the task can restore it after its last beep.
        int curent_volume = getVolume(context);
        setVolume(context, 3);

        if (future != null) {
            // cancel(false) drops a task still waiting in the queue, but one already running keeps
            // beeping to its end.
            future.cancel(false);
            future = null;
        }
        future = mExecutor.submit(new BeepTask(context, count, curent_volume, duration, duration1, freq, multiple));
    }

    /**
     * Same as the other startBeep, except the caller picks the volume used while beeping instead
     * of 3.
     */
    public void startBeep(Context context, int freq, int count, long duration, long duration1, int type_volume) {
        if (duration < 100) {
            duration = 100;
        }

        if (duration1 < 0) {
            duration1 = 0;
        }

        float multiple = (float) duration / 800;
        Log.i("", "multiple:" + multiple);

        int curent_volume = getVolume(context);
        setVolume(context, type_volume);

        if (future != null) {
            future.cancel(false);
            future = null;
        }
        future = mExecutor.submit(new BeepTask(context, count, curent_volume, duration, duration1, freq, multiple));
    }

    /**
     * Interrupts the running beep only; the executor stays for later startBeep calls.
     */
    public void stopBeep() {
        if (future != null) {
            // The interrupt ends the task's sleep, which breaks its loop, but the task still stops
            // the track and restores the volume.
            future.cancel(true);
            future = null;
        }
    }

    private void setVolume(Context context, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 changes the level without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
    }

    private int getVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * Carries one request's parameters, including the volume to restore, onto the executor thread.
     */
    class BeepTask implements Runnable {

        int repeat = 0;
        Context context = null;
        int c_volume = 0;
        long duration = 0;
        long duration1 = 0;
        int freq;
        float multiple;

        public BeepTask(Context context, int count, int curent_volume, long duration, long duration1, int freq, float multiple) {
            this.repeat = count;
            this.context = context;
            this.c_volume = curent_volume;
            this.duration1 = duration1;
            this.duration = duration;
            this.freq = freq;
            this.multiple = multiple;
        }

        @Override
        public void run() {
            AudioTrackManager beep = new AudioTrackManager();
            beep.start(freq, multiple);
            // Each repeat plays once and then waits duration plus gap: three beeps of 200 ms with
            // a 100 ms gap take about 900 ms.
            for (int i = 0; i < repeat; i++) {
                beep.play();
                try {
                    Thread.sleep(duration + duration1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Runs after a normal finish or an interrupt, releasing the track and putting back the
            // saved volume.
            beep.stop();
            setVolume(context, c_volume);
        }
    }
}
