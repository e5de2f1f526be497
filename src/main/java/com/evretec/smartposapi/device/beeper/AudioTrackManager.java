package com.evretec.smartposapi.device.beeper;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays a sine tone of one frequency on the notification stream: start builds the tone once,
 * play sounds it from the beginning, stop ends it and frees the track.
 */
public class AudioTrackManager {

    private static final String TAG = "AudioTrackManager";
    /**
     * 16-bit mono, so one sample is 2 bytes, which gives the buffer size of samples * 2.
     */
    private static final int SAMPLE_RATE = 44100;
    /** Tone length for multiple 1; Beeper asks for duration / 800 ms. */
    private static final int UNIT_MS = 800;

    private AudioTrack audioTrack;

    /**
     * Builds the tone.
     *
     * @param freq     frequency in Hz
     * @param multiple tone length as a multiple of 800 ms
     */
    public void start(int freq, float multiple) {
        // Any previous track is freed first, so calling start again does not leave tracks behind.
        stop();
        // 44100 * 800 / 1000 gives 35280 samples for multiple 1, and 0.5 gives 17640. The minimum
        // of 1 still builds a track for a zero or negative multiple.
        int samples = Math.max(1, Math.round(SAMPLE_RATE * UNIT_MS / 1000f * multiple));
        short[] wave = new short[samples];
        for (int i = 0; i < samples; i++) {
            // The sine stays within ±1, so the product stays within ±32767 and the cast to short
            // cannot overflow.
            wave[i] = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * Short.MAX_VALUE);
        }
        try {
            // MODE_STATIC: the whole tone is written once here, and play replays it without
            // writing it again.
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(samples * 2)
                    .build();
            audioTrack.write(wave, 0, samples);
        } catch (RuntimeException e) {
            // audioTrack is left null, so play does nothing until start succeeds.
            Log.e(TAG, "no audio track: " + e);
            audioTrack = null;
        }
    }

    /**
     * Sounds the tone from its beginning; a tone still playing is restarted.
     */
    public void play() {
        if (audioTrack == null) {
            return;
        }
        try {
            // A static track must be stopped before reloadStaticData rewinds it; that is what lets
            // a second play restart the tone.
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.stop();
            }
            audioTrack.reloadStaticData();
            audioTrack.play();
        } catch (IllegalStateException e) {
            Log.e(TAG, "play failed: " + e);
        }
    }

    /**
     * Stops the tone and frees the track.
     */
    public void stop() {
        if (audioTrack == null) {
            return;
        }
        try {
            audioTrack.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop failed: " + e);
        }
        // The track is released even when stop threw, so its resources are always freed.
        audioTrack.release();
        audioTrack = null;
    }
}
