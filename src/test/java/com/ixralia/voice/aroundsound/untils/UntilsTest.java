/*
 * Checks the app's helpers under Robolectric: time formatting, turning raw PCM into a WAV file,
 * the echo and reverse effects, and how VisualizerHandler drives the visualization view. The
 * visualizer test links a handler to a view, feeds it a level, draws the view into a
 * one-pixel-wide bitmap and counts the white pixels to measure the band. Each test builds its own
 * inputs, so they don't depend on each other's order.
 */
package com.ixralia.voice.aroundsound.untils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.ixralia.voice.aroundsound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UntilsTest {

    @Test
    public void long2StringPadsEachPartAndKeepsLongHours() {
        // 3725 s is 1 h 2 min 5 s, with each part padded to two digits; 360000 s gives 100 hours,
        // so hours are neither wrapped at 24 nor cut to two digits.
        assertEquals("01:02:05", OtherUntil.long2String(3725));
        assertEquals("10:10:10", OtherUntil.long2String(36610));
        assertEquals("100:00:00", OtherUntil.long2String(360000));
    }

    @Test
    public void rawToWaveWritesAPcmHeaderThenTheBody() throws Exception {
        File raw = File.createTempFile("take", ".pcm");
        File wave = File.createTempFile("take", ".m4a");
        byte[] body = {1, 2, 3, 4, 5, 6};
        Files.write(raw.toPath(), body);
        MyUntils.rawToWave(raw, wave);
        // WAV header fields are little-endian, so the buffer's order must be set before any getInt
        // or getShort read.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wave.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + body.length, file.limit());
        assertEquals("RIFF", tag(file, 0));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the body,
        // here 42.
        assertEquals(36 + body.length, file.getInt(4));
        assertEquals("WAVEfmt ", tag(file, 8) + tag(file, 12));
        assertEquals(16, file.getInt(16));
        assertEquals(1, file.getShort(20)); // PCM
        assertEquals(1, file.getShort(22)); // mono
        assertEquals(44100, file.getInt(24));
        // Byte rate is 44100 samples × 1 channel × 2 bytes per 16-bit sample; the block align of 2
        // is checked next.
        assertEquals(44100 * 2, file.getInt(28));
        assertEquals(2, file.getShort(32));
        assertEquals(16, file.getShort(34));
        assertEquals("data", tag(file, 36));
        assertEquals(body.length, file.getInt(40));
        assertArrayEquals(body, Arrays.copyOfRange(file.array(), 44, file.limit()));
    }

    @Test
    public void echoAddsTheInputAtHalfVolumeAfterTheDelay() {
        // Expected trace: the output is 4 + 2 = 6 bytes; 10 and 20 are copied; 30 + 10/2 = 35; 40
        // + 20/2 = 50; then the tail holds 30/2 = 15 and 40/2 = 20.
        assertArrayEquals(new byte[]{10, 20, 35, 50, 15, 20}, MyUntils.echoEffect(new byte[]{10, 20, 30, 40}, 2));
    }

    @Test
    public void reverseSwapsSamplesEndForEnd() {
        byte[] even = {1, 2, 3, 4, 5, 6, 7, 8};
        MyUntils.reverse(even);
        // Bytes move as 2-byte pairs, so each 16-bit sample keeps its byte order.
        assertArrayEquals(new byte[]{7, 8, 5, 6, 3, 4, 1, 2}, even);
        byte[] odd = {1, 2, 3, 4, 5, 6};
        MyUntils.reverse(odd);
        // With three samples, the middle pair {3, 4} stays in place.
        assertArrayEquals(new byte[]{5, 6, 3, 4, 1, 2}, odd);
    }

    /**
     * Native graphics mode makes drawing really write pixels into the bitmap, which the band count
     * below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void visualizerHandlerHandsFourStepsToTheView() {
        Context context = RuntimeEnvironment.getApplication();
        GLAudioVisualizationView view = new GLAudioVisualizationView.Builder(context)
                .setWavesHeight(R.dimen.aar_wave_height)
                .setWavesFooterHeight(R.dimen.aar_footer_height)
                .setBackgroundColor(Color.BLACK)
                .setLayerColors(new int[]{Color.WHITE})
                .build();
        VisualizerHandler handler = new VisualizerHandler();
        view.linkTo(handler);
        // A 1 × 200 layout makes one column hold the whole band and gives onDraw a height of 200.
        view.layout(0, 0, 1, 200);
        int footer = context.getResources().getDimensionPixelSize(R.dimen.aar_footer_height);
        int waves = context.getResources().getDimensionPixelSize(R.dimen.aar_wave_height);
        float[] levels = {50, 55, 65, 71};
        // The fraction of the wave height expected for each level, from 0 at 50 to 1 at 71.
        float[] steps = {0, 0.2f, 0.6f, 1};
        for (int i = 0; i < levels.length; i++) {
            handler.onDataReceived(levels[i]);
            Bitmap bitmap = Bitmap.createBitmap(1, 200, Bitmap.Config.ARGB_8888);
            // Drawing straight into a fresh bitmap doesn't wait for the postInvalidate that the
            // data call triggers.
            view.draw(new Canvas(bitmap));
            int band = 0;
            for (int y = 0; y < 200; y++) {
                band += bitmap.getPixel(0, y) == Color.WHITE ? 1 : 0;
            }
            // The view fills from height − footer − step × waves down to the bottom, so the band
            // is footer + step × waves pixels tall.
            assertEquals(footer + Math.round(steps[i] * waves), band);
        }
    }

    private static String tag(ByteBuffer file, int at) {
        // Reads a four-byte chunk tag from the backing array at an absolute offset, ignoring the
        // buffer's position.
        return new String(file.array(), at, 4);
    }
}
