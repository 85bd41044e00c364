// Working replacement for the player of the rxandroidaudio library, which no registry here
// serves: plays 44100 Hz mono 16-bit PCM through an AudioTrack in stream mode.
package com.github.piasy.rxandroidaudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class StreamAudioPlayer {
    private static final int SAMPLE_RATE = 44100;
    private static final StreamAudioPlayer INSTANCE = new StreamAudioPlayer();

    private AudioTrack mAudioTrack;

    public static StreamAudioPlayer getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, 2048), AudioTrack.MODE_STREAM);
        mAudioTrack.play();
    }

    /**
     * Writes size bytes of data to the track; nothing when the player is not initialised.
     */
    public synchronized void play(byte[] data, int size) {
        if (mAudioTrack != null) {
            mAudioTrack.write(data, 0, size);
        }
    }

    public synchronized void release() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }
}
