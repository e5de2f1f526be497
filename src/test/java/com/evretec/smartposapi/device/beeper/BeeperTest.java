/*
 * Checks that Beeper changes the notification volume while it beeps and gives back the earlier
 * volume of 6 once the beep ends, both for a beep that is stopped and for one that runs to its
 * end. A stopped beep must not keep a second beep from sounding at its own volume.
 */
package com.evretec.smartposapi.device.beeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeeperTest {

    @Test
    public void aBeepAfterAStopStillSounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        Beeper beeper = Beeper.getInstance();

        beeper.startBeep(context, 2000, 100, 100, 100); // 20 s of beeps
        // The volume is already 3 when startBeep returns, so it is set before any beep sounds.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        Thread.sleep(500); // the first beeps sound
        beeper.stopBeep();
        // The volume comes back after stopBeep returns, not during the call, so it is awaited.
        awaitVolume(audio, 6); // the stopped beep ends and gives the volume back

        beeper.startBeep(context, 2000, 2, 100, 0, 5);
        // The last argument, 5, becomes the volume for this beep.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        awaitVolume(audio, 6); // the second beep ran to its end
    }

    /**
     * Polls every 20 ms for up to 5 seconds, failing with the volume it last saw.
     */
    private static void awaitVolume(AudioManager audio, int volume) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != volume) {
            assertTrue("volume still " + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
