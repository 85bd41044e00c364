// Working replacement for the audioprocessor library, which no registry here serves: shifts the
// pitch of one chunk of 16-bit little-endian mono PCM by resampling it and looping it to length.
package com.github.piasy.audioprocessor;

public class AudioProcessor {
    private final short[] mSamples;

    public AudioProcessor(int bufferSize) {
        mSamples = new short[bufferSize / 2];
    }

    /**
     * Reads the chunk ratio times as fast as it was recorded (above 1 higher, below 1 lower),
     * from its start again when it runs out, and returns a chunk of the same length.
     */
    public byte[] process(float ratio, byte[] input, int sampleRate) {
        int count = Math.min(mSamples.length, input.length / 2);
        for (int i = 0; i < count; i++) {
            mSamples[i] = (short) ((input[2 * i] & 0xff) | (input[2 * i + 1] << 8));
        }
        byte[] output = new byte[input.length];
        for (int i = 0; i < count; i++) {
            double position = (i * (double) ratio) % count;
            int index = (int) position;
            double fraction = position - index;
            int value = (int) Math.round(mSamples[index] * (1 - fraction)
                    + mSamples[(index + 1) % count] * fraction);
            output[2 * i] = (byte) value;
            output[2 * i + 1] = (byte) (value >> 8);
        }
        return output;
    }
}
