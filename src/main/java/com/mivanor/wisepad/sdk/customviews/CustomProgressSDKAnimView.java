/*
 * Shows a row of three dots and animates them by highlighting one dot at a time. start2 launches a
 * background thread that posts an empty message every 500 ms. The handler, running on the thread
 * that built the view, repaints the dots and advances the step counter. stop clears the shared
 * running flag so the worker loop ends.
 */
package com.mivanor.wisepad.sdk.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivanor.wisepad.sdk.R;

public class CustomProgressSDKAnimView extends LinearLayout {
    /**
     * Dot views taken from the inflated layout; the handler repaints all three on every tick.
     */
    View step1, step2, step3;
    /**
     * Written by start2 and stop on the caller's thread and read by the worker loop on each pass.
     */
    boolean running = false;
    /**
     * Index of the dot to highlight on the next tick, from 0 to 2; only the handler reads and
     * changes it.
     */
    int step = 0;

    public CustomProgressSDKAnimView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With a null root the layout's own root layout parameters are not applied, so addView
        // gives it this LinearLayout's default parameters.
        View view = layoutInflater.inflate(R.layout.ms_creditsale_progress_animatin, null, false);
        bindViews(view);
        addView(view);
    }

    private void bindViews(View view) {
        step1 = view.findViewById(R.id.prog_step1);
        step2 = view.findViewById(R.id.prog_step2);
        step3 = view.findViewById(R.id.prog_step3);
    }

    // Highlights one of the three dots per tick, cycling 0 -> 1 -> 2 -> 0.
    private Handler handler = new Handler() {
        // The handler was created without a Looper, so it is bound to the thread constructing the
        // view, and this method changes the dots there rather than on the worker thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (step) {
                case 0:
                    step1.setBackgroundResource(R.drawable.ms_roundcircleblue);
                    step2.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    step3.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    break;
                case 1:
                    step1.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    step2.setBackgroundResource(R.drawable.ms_roundcircleblue);
                    step3.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    break;
                case 2:
                    step1.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    step2.setBackgroundResource(R.drawable.ms_roundcirclelightgrey);
                    step3.setBackgroundResource(R.drawable.ms_roundcircleblue);
                    break;
            }

            // Wraps after the third dot: at step 2 step3 turns blue and step resets to 0, so the
            // fourth tick highlights step1 again.
            if (step != 2)
                step++;
            else
                step = 0;

        }
    };

    public void start2() {
        running = true;
        // Each call starts a new worker; the first tick arrives about 500 ms later, so the dots
        // keep their current backgrounds until then.
        new AnimationThread().start();
    }


    public void stop() {
        // The worker only sees this after its current sleep ends, so one more tick may still be
        // posted.
        running = false;
    }

    private class AnimationThread extends Thread {

        @Override
        public void run() {
            try {
                while (running) {
                    // Sleeping before sending delays the first repaint; an interrupt during the
                    // sleep ends the loop through the catch below.
                    Thread.sleep(500);
                    handler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
