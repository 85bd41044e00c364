/*
 * Maps each incoming level to one of four steps and writes it into the first slot of the
 * visualizer's dbm and volume arrays. stop ends rendering through the base class and ignores any
 * exception.
 */
package com.ixralia.voice.aroundsound.untils;

import com.cleveroad.audiovisualization.DbmHandler;

public class VisualizerHandler extends DbmHandler<Float> {

    @Override
    protected void onDataReceivedImpl(Float aFloat, int amount, float[] dbmValues, float[] volumeLevels) {
        // Buckets the value after dividing by 100: up to 0.5 becomes 0, up to 0.6 becomes 0.2, up
        // to 0.7 becomes 0.6, and anything higher becomes 1. For 65 the result is 0.65, which
        // gives 0.6.
        Float a = aFloat / 100;
        if (a <= 0.5) {
            a = 0F;
        } else if (a <= 0.6) {
            a = 0.2F;
        } else if (a <= 0.7) {
            a = 0.6F;
        } else {
            a = 1F;
        }
        // Only index 0 is written. An empty array throws, and the empty catch discards that.
        try {
            dbmValues[0] = a;
            volumeLevels[0] = a;
        } catch (Exception e) {

        }
    }

    public void stop() {
        try {
            calmDownAndStopRendering();
        } catch (Exception e) {

        }
    }
}
