package com.evretec.smartposapi.card;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.icc.Icc;
import com.evretec.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the session of a card found by a search open for a limited time: when the timer runs
 * out, the card in the given slot (0 contact IC, 4 contactless) is closed. A new start() replaces
 * the pending timer.
 */
public class CardTimerTask {
    private static final String TAG = CardTimerTask.class.getSimpleName();

    /**
     * Default card session time in milliseconds.
     */
    public static int TIME = 30 * 1000;

    private static Timer timer;

    /**
     * Starts (or restarts) the timer.
     *
     * @param timeoutMillis time in milliseconds before the card is closed
     * @param slot          card slot passed to Icc.close (0 contact IC, 4 contactless)
     */
    public static synchronized void start(int timeoutMillis, final int slot) {
        Log.d(TAG, "start timeout=" + timeoutMillis + " slot=" + slot);
        // The old timer is cancelled first, so only the newest start() can close the card.
        stop();
        // Daemon thread, so a pending timer does not keep the process alive.
        final Timer current = new Timer(TAG, true);
        timer = current;
        // A negative timeout is run as 0, so the card is closed at once.
        current.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (CardTimerTask.class) {
                    // A stop() or a newer start() after this task fired leaves the card alone.
                    if (timer != current) {
                        return;
                    }
                    timer = null;
                }
                // Ends this timer's thread; each start() makes a new Timer.
                current.cancel();
                Log.d(TAG, "timeout, close slot " + slot);
                try {
                    // Called outside the lock, so start() and stop() are not held up by the close.
                    Icc.getInstance().close((byte) slot);
                } catch (SDKException e) {
                    e.printStackTrace();
                }
            }
        }, Math.max(0, timeoutMillis));
    }

    /**
     * Cancels a pending timer; the card stays as it is.
     */
    public static synchronized void stop() {
        if (timer != null) {
            // cancel does not halt a task already in run(). That task finds timer changed and
            // leaves the card alone.
            timer.cancel();
            timer = null;
        }
    }

    public static synchronized boolean isStart() {
        // True from start() until stop() or until the timeout fires.
        return timer != null;
    }
}
