/*
 * Drives the effect screen under Robolectric with a generated tone saved at the path the screen is
 * started with, then checks the list, preview playback and saved files. Every byte the players
 * write to an AudioTrack passes through one shared listener that waits on a latch. A test can
 * therefore see the playing state before any audio flows, and can then count exactly what was
 * written once it opens the latch. Saved files are read back from the Voice Effects folder, and
 * their bytes after a 44-byte header are compared with the take or with lengths derived from it.
 */
package com.ixralia.voice.aroundsound;

import static com.ixralia.voice.aroundsound.MainActivityTest.art;
import static com.ixralia.voice.aroundsound.MainActivityTest.await;
import static com.ixralia.voice.aroundsound.MainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.mymy.dialog.LoadingDialog;
import com.ixralia.voice.aroundsound.item.ItemChange;
import com.ixralia.voice.aroundsound.untils.MyUntils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ActivityChangeTest {
    /** 28 chunks of a 440 Hz tone: 16-bit little-endian mono at 44100 Hz, 0.65 s. */
    private final byte[] take = new byte[28 * ActivityChange.BUFFER_SIZE];
    /**
     * Collects every byte any player writes, across all AudioTrack instances; tests reset it
     * between plays they want to count apart.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /** Holds the player's first write until the test opens it. */
    private CountDownLatch gate = new CountDownLatch(1);
    /**
     * The listener reads the gate field on each write, so a test that swaps in a new latch holds
     * later writes as well; a write's bytes are recorded only after its latch opens.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        try {
            gate.await();
        } catch (InterruptedException e) {
            // A real write is not cut short, and the worker still sees the interrupt after it.
            Thread.currentThread().interrupt();
        }
        played.write(data, 0, data.length);
    };
    /**
     * The take's path, under external storage's Android/data/<package>/data, is the same place the
     * recording screen keeps its scratch file.
     */
    private File file;

    @Before
    public void setUp() throws Exception {
        // Each sample is 8000 × sin(2π·440·i/44100), stored low byte first; e.g. a sample of 8000
        // is 0x1F40, stored as 0x40 then 0x1F.
        for (int i = 0; i < take.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            take[2 * i] = (byte) sample;
            take[2 * i + 1] = (byte) (sample >> 8);
        }
        file = new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/data/data.pcm");
        // Files.write creates no folders, so the parent must exist first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), take);
        // The listener is registered statically in ShadowAudioTrack, so openThePlayer removes it;
        // otherwise listeners from earlier tests would keep blocking on their own latches.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void openThePlayer() {
        // Opening the gate first releases any player thread still blocked in the listener, so it
        // can finish instead of hanging after the test.
        gate.countDown();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void listsTheEffectsInOrder() {
        // The h2000dp qualifier makes the screen tall enough for the list to lay out every row, so
        // child i is row i.
        RecyclerView list = start(file.getPath()).findViewById(R.id.list);
        ArrayList<ItemChange> effects = MyUntils.getArr();
        assertEquals(23, list.getChildCount());
        for (int i = 0; i < effects.size(); i++) {
            View row = list.getChildAt(i);
            assertEquals(effects.get(i).getImage(), art(row.findViewById(R.id.im_item)));
            assertEquals(effects.get(i).getName(), ((TextView) row.findViewById(R.id.tv_item)).getText().toString());
            assertEquals(R.drawable.ic_play, art(row.findViewById(R.id.im_play)));
            assertEquals(View.VISIBLE, row.findViewById(R.id.im_save).getVisibility());
        }
    }

    @Test
    public void previewPlaysTheEffectThenShowsPlayAgain() throws Exception {
        RecyclerView list = start(file.getPath()).findViewById(R.id.list);
        list.getChildAt(0).findViewById(R.id.im_play).performClick();
        // Idling runs the click's UI work while the player is held at the gate, so the pause icon
        // can be checked mid-play.
        idle();
        assertEquals(R.drawable.ic_pause_black_24dp, art(list.getChildAt(0).findViewById(R.id.im_play)));
        gate.countDown();
        // Once the gate opens, the row must go back to the play icon by itself, and the bytes
        // written must equal the take: row 0 plays it unchanged.
        await(() -> art(list.getChildAt(0).findViewById(R.id.im_play)) == R.drawable.ic_play);
        assertArrayEquals(take, played.toByteArray());
    }

    @Test
    public void tappingAnotherRowSwitchesAndThePlayingRowStops() throws Exception {
        RecyclerView list = start(file.getPath()).findViewById(R.id.list);
        View normal = list.getChildAt(0).findViewById(R.id.im_play);
        normal.performClick();
        View drunk = list.getChildAt(1).findViewById(R.id.im_play);
        // Tapping row 1 while row 0 plays must move the pause icon; tapping row 1 again stops it.
        drunk.performClick();
        idle();
        assertEquals(R.drawable.ic_play, art(list.getChildAt(0).findViewById(R.id.im_play)));
        assertEquals(R.drawable.ic_pause_black_24dp, art(list.getChildAt(1).findViewById(R.id.im_play)));
        list.getChildAt(1).findViewById(R.id.im_play).performClick();
        idle();
        assertEquals(R.drawable.ic_play, art(list.getChildAt(1).findViewById(R.id.im_play)));
        gate.countDown();
        Thread.sleep(200);
        // Only writes already waiting at the gate when the rows stopped may land; more than this
        // bound would mean a stopped player kept writing.
        assertTrue(played.size() <= 2 * ActivityChange.BUFFER_SIZE);
    }

    @Test
    public void stopHaltsThePitchEffects() throws Exception {
        RecyclerView list = start(file.getPath()).findViewById(R.id.list);
        for (int row : new int[]{5, 8, 21}) {
            // A fresh latch and an empty buffer per row keep each row's count apart; the listener
            // picks up the new latch because it reads the field on every write.
            gate = new CountDownLatch(1);
            played.reset();
            list.getChildAt(row).findViewById(R.id.im_play).performClick();
            idle();
            list.getChildAt(row).findViewById(R.id.im_play).performClick();
            gate.countDown();
            Thread.sleep(200);
            // At most one chunk, the write already waiting at the gate, may arrive after the
            // second tap stops the row.
            assertTrue(played.size() <= ActivityChange.BUFFER_SIZE);
        }
    }

    @Test
    public void aPartialLastChunkPlaysAndSavesToTheEnd() throws Exception {
        // Arrays.copyOf pads the take with 1000 zero bytes, so the file is m bytes long.
        int m = take.length + 1000;
        Files.write(file.toPath(), Arrays.copyOf(take, m));
        ActivityChange activity = start(file.getPath());
        RecyclerView list = activity.findViewById(R.id.list);
        // The gate is opened up front, so every play runs to its end without blocking.
        gate.countDown();
        // Drunk, Cave, Robot, Backwards, Old radio and Fan, one for each way of chunking
        int[] rows = {1, 2, 8, 12, 17, 19};
        // Expected output sizes follow the input length m: Drunk writes each sample twice, giving
        // 2 × m; Backwards writes exactly m; each of the others adds a fixed number of bytes to m,
        // e.g. Robot gives m + 3 × 4096 = m + 12288.
        int[] lengths = {2 * m, m + 2 * 45056, m + 3 * 4096, m, m + 2 * 6144, m + 6144};
        for (int i = 0; i < rows.length; i++) {
            played.reset();
            int row = rows[i];
            list.getChildAt(row).findViewById(R.id.im_play).performClick();
            idle();
            // The return of the play icon marks the end of playback, so played then holds the
            // whole output.
            await(() -> art(list.getChildAt(row).findViewById(R.id.im_play)) == R.drawable.ic_play);
            assertEquals(lengths[i], played.size());
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "Voice Effects");
        // Indexes 2 and 4 in rows pick Robot and Old radio; each saved file must be its playback
        // length plus a 44-byte header.
        for (int i : new int[]{2, 4}) {
            list.getChildAt(rows[i]).findViewById(R.id.im_save).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            await(() -> !dialog.isShowing());
            String name = MyUntils.getArr().get(rows[i]).getName();
            File[] saved = folder.listFiles((dir, s) -> s.startsWith(name + "_"));
            assertEquals(44 + lengths[i], saved[0].length());
        }
    }

    @Test
    public void aFailedSaveClosesTheDialog() throws Exception {
        // Here the take lives outside the scratch folder, so deleting that folder leaves the
        // screen a readable input but nowhere to write the effect.
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "take.pcm");
        Files.write(elsewhere.toPath(), take);
        // no scratch folder to write the effect into
        file.delete();
        file.getParentFile().delete();
        ActivityChange activity = start(elsewhere.getPath());
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.im_save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must still close on failure, with the failure toast and no list screen
        // started.
        await(() -> !dialog.isShowing());
        assertEquals("Save fail", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWritesEveryEffectAndOpensTheList() throws Exception {
        ActivityChange activity = start(file.getPath());
        RecyclerView list = activity.findViewById(R.id.list);
        File folder = new File(Environment.getExternalStorageDirectory(), "Voice Effects");
        int n = take.length;
        int samples = n / 2;
        // Expected body length for each row in list order, where n is the take's byte count and
        // samples its 16-bit sample count. Dropping one sample in three keeps samples − (samples +
        // 2) / 3; with samples = 5, indexes 0 and 3 go and 5 − 2 = 3 remain. The (samples + 1) / 2
        // forms keep half the samples rounded up, and samples + (samples + 2) / 3 adds one sample
        // per three.
        int[] lengths = {n, 2 * n, n + 2 * 45056, 3 * n, 2 * (samples - (samples + 2) / 3), n, n, n,
                n + 3 * 4096, n + 2 * 6144, 2 * (samples + (samples + 2) / 3), 2 * ((samples + 1) / 2),
                n, n, n + 3 * 4096, n + 2 * 8192, 2 * ((samples + 1) / 2), n + 2 * 6144, n, n + 6144, n, n,
                2 * (samples + (samples + 2) / 3)};
        ArrayList<ItemChange> effects = MyUntils.getArr();
        for (int i = 0; i < effects.size(); i++) {
            list.getChildAt(i).findViewById(R.id.im_save).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Save must show the loading dialog at once, before the work finishes.
            assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
            await(() -> !dialog.isShowing());
            // Each save ends by starting the list screen; getNextStartedActivity consumes that
            // intent, so the next row's check sees only its own.
            assertEquals(ActivityList.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            String name = effects.get(i).getName();
            // Exactly one file is expected per effect: the name, an underscore, digits and .m4a.
            File[] saved = folder.listFiles((dir, s) -> s.matches(name + "_\\d+\\.m4a"));
            assertEquals(name, 1, saved.length);
            byte[] wave = Files.readAllBytes(saved[0].toPath());
            byte[] body = Arrays.copyOfRange(wave, 44, wave.length);
            assertEquals(name, lengths[i], body.length);
            if (i != 0) {
                int shared = Math.min(n, body.length);
                // For every row but the first, the start of the body must differ from the take,
                // showing that the effect changed the audio.
                assertFalse(name, Arrays.equals(Arrays.copyOf(take, shared), Arrays.copyOf(body, shared)));
            }
            byte[] expected = null;
            switch (name) {
                case "Normal":
                    expected = take;
                    break;
                case "Drunk":
                    expected = repeat(take, 2);
                    break;
                case "Monster":
                    expected = repeat(take, 3);
                    break;
                case "Backwards":
                    expected = new byte[n];
                    for (int s = 0; s < samples; s++) {
                        // Samples come out in reverse order, but each sample keeps its two bytes
                        // in low-then-high order.
                        expected[2 * s] = take[n - 2 - 2 * s];
                        expected[2 * s + 1] = take[n - 1 - 2 * s];
                    }
                    break;
                case "Cave":
                    // For Cave, only the first 45056 bytes are compared, and they must equal the
                    // take.
                    assertArrayEquals(Arrays.copyOf(take, 45056), Arrays.copyOf(body, 45056));
                    break;
                case "Squirrel":
                    ByteArrayOutputStream kept = new ByteArrayOutputStream();
                    for (int s = 0; s < samples; s++) {
                        // Samples at indexes 0, 3, 6 and so on are dropped.
                        if (s % 3 != 0) {
                            kept.write(take, 2 * s, 2);
                        }
                    }
                    expected = kept.toByteArray();
                    break;
            }
            if (expected != null) {
                assertArrayEquals(name, expected, body);
            }
        }
    }

    @Test
    public void finishesWithoutAFile() {
        // With no "data" extra, an empty path or a folder path, the screen finishes at once.
        Intent none = new Intent(RuntimeEnvironment.getApplication(), ActivityChange.class);
        assertTrue(Robolectric.buildActivity(ActivityChange.class, none).setup().get().isFinishing());
        assertTrue(start("").isFinishing());
        assertTrue(start(file.getParent()).isFinishing());
    }

    @Test
    public void backFinishesWhenNoAdLoaded() {
        ActivityChange activity = start(file.getPath());
        // Under test, a back press finishes the screen straight away.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static ActivityChange start(String data) {
        // The take's path travels in the "data" extra, as the recording screen sends it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityChange.class).putExtra("data", data);
        return Robolectric.buildActivity(ActivityChange.class, intent).setup().get();
    }

    /** Each 16-bit sample of the input, times over. */
    private static byte[] repeat(byte[] input, int times) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop steps two bytes at a time so each sample's bytes are copied as a unit; e.g.
        // times = 2 turns samples A B into A A B B.
        for (int s = 0; s < input.length; s += 2) {
            for (int k = 0; k < times; k++) {
                out.write(input, s, 2);
            }
        }
        return out.toByteArray();
    }
}
