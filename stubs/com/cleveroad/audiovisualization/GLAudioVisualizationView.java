// Plain stand-in for the audio-visualization library's GL view (the renderer is not rebuilt
// here): draws each layer as a band over the background, rising with the level it was handed.
package com.cleveroad.audiovisualization;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class GLAudioVisualizationView extends View {
    private final int mBackgroundColor;
    private final int[] mLayerColors;
    private final int mWavesHeight;
    private final int mFooterHeight;
    private final float[] mLevels;
    private final Paint mPaint = new Paint();

    private GLAudioVisualizationView(Builder builder) {
        super(builder.mContext);
        mBackgroundColor = builder.mBackgroundColor;
        mLayerColors = builder.mLayerColors;
        mWavesHeight = builder.mWavesHeight;
        mFooterHeight = builder.mFooterHeight;
        mLevels = new float[builder.mLayersCount];
    }

    public void linkTo(DbmHandler<?> handler) {
        handler.setUp(this, mLevels.length);
    }

    /**
     * Keeps the levels and redraws; called from whatever thread feeds the handler.
     */
    void onDataReceived(float[] levels) {
        synchronized (mLevels) {
            System.arraycopy(levels, 0, mLevels, 0, mLevels.length);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackgroundColor);
        synchronized (mLevels) {
            for (int i = 0; i < mLevels.length; i++) {
                mPaint.setColor(mLayerColors[i % mLayerColors.length]);
                float top = getHeight() - mFooterHeight - mLevels[i] * mWavesHeight;
                canvas.drawRect(0, top, getWidth(), getHeight(), mPaint);
            }
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mLayersCount = 1;
        private int mWavesHeight;
        private int mFooterHeight;
        private int mBackgroundColor;
        private int[] mLayerColors = {0xFFFFFFFF};

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setLayersCount(int layersCount) {
            mLayersCount = layersCount;
            return this;
        }

        /**
         * The wave count is ignored in this stub, unlike the library, where it sets how many waves
         * each layer draws.
         */
        public Builder setWavesCount(int wavesCount) {
            return this;
        }

        public Builder setWavesHeight(int dimen) {
            mWavesHeight = mContext.getResources().getDimensionPixelSize(dimen);
            return this;
        }

        public Builder setWavesFooterHeight(int dimen) {
            mFooterHeight = mContext.getResources().getDimensionPixelSize(dimen);
            return this;
        }

        /**
         * This and the next two bubble settings are ignored in this stub, unlike the library,
         * which draws bubbles over its layers.
         */
        public Builder setBubblesPerLayer(int bubbles) {
            return this;
        }

        public Builder setBubblesSize(int dimen) {
            return this;
        }

        public Builder setBubblesRandomizeSize(boolean randomize) {
            return this;
        }

        public Builder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public Builder setLayerColors(int[] colors) {
            mLayerColors = colors;
            return this;
        }

        public GLAudioVisualizationView build() {
            return new GLAudioVisualizationView(this);
        }
    }
}
