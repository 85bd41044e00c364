// Working replacement for the recorder of the rxandroidaudio library, which no registry here
// serves: records the microphone with AudioRecord and hands each buffer to a callback.
package com.github.piasy.rxandroidaudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class StreamAudioRecorder {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Bytes handed on per callback; the effect code works in whole chunks of this size.
     */
    private static final int BUFFER_SIZE = 2048;
    private static final StreamAudioRecorder INSTANCE = new StreamAudioRecorder();

    private volatile boolean mRecording;
    private Thread mThread;

    public static StreamAudioRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Starts recording on a thread of its own, stopping any recording still running.
     */
    public synchronized void start(AudioDataCallback callback) {
        stop();
        mRecording = true;
        mThread = new Thread(() -> record(callback));
        mThread.start();
    }

    /**
     * Ends the recording and waits for its thread, so no callback follows; harmless when idle.
     */
    public synchronized void stop() {
        mRecording = false;
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
    }

    private void record(AudioDataCallback callback) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, BUFFER_SIZE));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            callback.onError();
            return;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        audioRecord.startRecording();
        while (mRecording) {
            int read = audioRecord.read(buffer, 0, BUFFER_SIZE);
            if (read > 0) {
                callback.onAudioData(buffer, read);
            } else if (read < 0) {
                callback.onError();
                break;
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }

    public interface AudioDataCallback {
        void onAudioData(byte[] data, int size);

        void onError();
    }
}
