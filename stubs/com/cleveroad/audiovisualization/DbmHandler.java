// Plain stand-in for the audio-visualization library's data handler (the GL renderer is not
// rebuilt here): turns each piece of data into levels and hands them to the linked view.
package com.cleveroad.audiovisualization;

import java.util.Arrays;

public abstract class DbmHandler<TData> {
    private GLAudioVisualizationView mView;
    private float[] mDbmValues = new float[0];
    private float[] mAmpValues = new float[0];

    void setUp(GLAudioVisualizationView view, int layersCount) {
        mView = view;
        mDbmValues = new float[layersCount];
        mAmpValues = new float[layersCount];
    }

    public final void onDataReceived(TData data) {
        onDataReceivedImpl(data, mDbmValues.length, mDbmValues, mAmpValues);
        if (mView != null) {
            mView.onDataReceived(mAmpValues);
        }
    }

    /**
     * Fills one level a layer, in dBm and in amplitude, from 0 to 1, out of the data.
     */
    protected abstract void onDataReceivedImpl(TData data, int layersCount, float[] dBmValues, float[] ampsValues);

    public void calmDownAndStopRendering() {
        Arrays.fill(mDbmValues, 0);
        Arrays.fill(mAmpValues, 0);
        if (mView != null) {
            mView.onDataReceived(mAmpValues);
        }
    }
}
