/*
 * Drives the recording screen under Robolectric with a scripted AudioRecord source: each chunk the
 * test releases fills one read with a block of known byte values, which the screen writes to its
 * scratch file. Tests release chunks through the chunks counter, wait on the scratch file's length
 * with await, then check panels, labels and the file's bytes against chunksFrom. Permissions are
 * granted on the shadow application or answered by calling onRequestPermissionsResult directly.
 * The static helpers await, idle and art are shared with the other screen tests.
 */
package com.ixralia.voice.aroundsound;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.example.mymy.dialog.LoadingDialog;
import com.github.piasy.rxandroidaudio.StreamAudioRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Chunks the microphone may still hand on; byte p of what it hands on is p / 2048 + 1. */
    private final AtomicInteger chunks = new AtomicInteger();
    /**
     * The total bytes handed on so far, across every read and every take in one test, so byte
     * values keep rising; it is never reset.
     */
    private final AtomicInteger fed = new AtomicInteger();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File scratch;

    @Before
    public void setUp() {
        // While no chunk is released, a read sleeps 1 ms and returns 0 bytes, so the recording
        // loop keeps polling without data. Otherwise each read takes one chunk and fills all size
        // bytes, so the values match chunksFrom only when reads are 2048 bytes long.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (chunks.get() == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                chunks.decrementAndGet();
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (fed.getAndIncrement() / 2048 + 1);
                }
                return size;
            }
        });
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        scratch = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + activity.getPackageName() + "/data/data.pcm");
    }

    @After
    public void stopRecorder() {
        // The recorder is a shared singleton; stopping it keeps a reading thread from one test
        // from running into the next.
        StreamAudioRecorder.getInstance().stop();
    }

    @Test
    public void startsOnTheRecordPanel() {
        assertEquals(View.VISIBLE, view(R.id.ll_rec).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ll_save).getVisibility());
        assertEquals("00:00:00", text(R.id.tv_time));
        assertEquals(R.drawable.im_rec, art(R.id.im_center));
        // The visualizer must be the first child of rl.
        assertTrue(((RelativeLayout) view(R.id.rl)).getChildAt(0) instanceof GLAudioVisualizationView);
    }

    @Test
    public void recordWritesTheSamplesAndRunsTheTimer() throws Exception {
        record(2);
        assertEquals("Recording", text(R.id.tv_status));
        assertEquals(R.drawable.ic_pause, art(R.id.im_center));
        assertEquals(View.GONE, view(R.id.im_list).getVisibility());
        // More than a second passes before the third chunk, so the shown time reaches one second.
        Thread.sleep(1100);
        chunks.set(1);
        await(() -> scratch.length() == 3 * 2048);
        assertEquals("00:00:01", text(R.id.tv_time));
        // The file holds three blocks with values 1, 2 and 3, in order.
        assertArrayEquals(chunksFrom(1, 3), Files.readAllBytes(scratch.toPath()));
    }

    @Test
    public void pauseStopsTheRecorderAndResumeGoesOn() throws Exception {
        record(1);
        Thread.sleep(1100);
        click(R.id.im_center);
        assertEquals("Paused", text(R.id.tv_status));
        assertEquals(View.VISIBLE, view(R.id.im_left).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.im_right).getVisibility());
        // A chunk released while paused must not reach the file, which stays at one block.
        chunks.set(1);
        Thread.sleep(100);
        assertEquals(2048, scratch.length());
        click(R.id.im_center);
        // After resuming, the held chunk lands as the second block, so pausing neither lost nor
        // cleared the first.
        await(() -> scratch.length() == 4096);
        idle();
        assertEquals("Recording", text(R.id.tv_status));
        assertEquals("00:00:01", text(R.id.tv_time));
        assertArrayEquals(chunksFrom(1, 2), Files.readAllBytes(scratch.toPath()));
    }

    @Test
    public void restartBeginsAnEmptyTake() throws Exception {
        record(1);
        click(R.id.im_center);
        // im_left after pausing begins a fresh take: the file is emptied and the left button is
        // hidden.
        click(R.id.im_left);
        assertEquals("Recording", text(R.id.tv_status));
        assertEquals(View.INVISIBLE, view(R.id.im_left).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, scratch.length());
        chunks.set(1);
        await(() -> scratch.length() == 2048);
        // fed was not reset, so the new take's first block has value 2, not 1.
        assertArrayEquals(chunksFrom(2, 1), Files.readAllBytes(scratch.toPath()));
    }

    @Test
    public void leavingEndsTheTake() throws Exception {
        record(1);
        // Destroying the screen ends the take; a chunk released afterwards must not be written.
        controller.pause().stop().destroy();
        chunks.set(1);
        Thread.sleep(100);
        assertEquals(2048, scratch.length());
    }

    @Test
    public void aRecorderErrorIsShown() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fails with AudioRecord.ERROR, which must surface as the "Record fail"
                // toast.
                return AudioRecord.ERROR;
            }
        });
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        click(R.id.im_center);
        await(() -> "Record fail".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void stopShowsTheSavePanel() throws Exception {
        stopAfter(2);
        // Stopping resets the shown time and swaps the record panel for the save panel, keeping
        // the take's two blocks.
        assertEquals("00:00:00", text(R.id.tv_time));
        assertEquals(View.VISIBLE, view(R.id.im_list).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_save).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ll_rec).getVisibility());
        assertArrayEquals(chunksFrom(1, 2), Files.readAllBytes(scratch.toPath()));
    }

    @Test
    public void discardShowsTheRecordPanel() throws Exception {
        stopAfter(1);
        click(R.id.im_del);
        // Idling one second lets the panel animations finish before visibility is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.ll_rec).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.ll_save).getVisibility());
    }

    @Test
    public void saveWritesAWaveFile() throws Exception {
        stopAfter(2);
        view(R.id.im_save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loading dialog shows at once and closes when the file is written.
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        await(() -> !dialog.isShowing());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Voice Effects").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Normal_\\d+\\.m4a"));
        byte[] wave = Files.readAllBytes(saved[0].toPath());
        // The file starts with a RIFF header, and the bytes from 44 on are the take exactly.
        assertEquals("RIFF", new String(wave, 0, 4));
        assertArrayEquals(chunksFrom(1, 2), Arrays.copyOfRange(wave, 44, wave.length));
        assertEquals("Save Complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void effectsOpenWithTheTake() throws Exception {
        stopAfter(1);
        click(R.id.im_change);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityChange.class.getName(), started.getComponent().getClassName());
        // The effect screen gets the scratch path in the "data" extra.
        assertEquals(scratch.getPath(), started.getStringExtra("data"));
    }

    @Test
    public void listNeedsTheStoragePermission() {
        click(R.id.im_list);
        // Robolectric's requestPermissions starts an ACTION_REQUEST_PERMISSIONS intent; the list
        // must not open before an answer.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A denial shows a toast and still starts nothing.
        answer(false);
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With the permission held, the list opens without asking.
        click(R.id.im_list);
        assertEquals(ActivityList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordAsksForMissingPermissionsFirst() throws Exception {
        click(R.id.im_center);
        // Both permissions are asked for in one request, storage first, and recording does not
        // start meanwhile.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.INVISIBLE, view(R.id.tv_status).getVisibility());
        answer(true);
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        click(R.id.im_center);
        assertEquals("Recording", text(R.id.tv_status));
    }

    @Test
    public void backAsksForARatingUntilTheUserRated() {
        activity.onBackPressed();
        // The first back press shows a rating dialog instead of finishing.
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertFalse(activity.isFinishing());
        // Rating opens an ACTION_VIEW intent and finishes the screen.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // A new instance finishes on back at once and shows no new dialog, so the rating is
        // remembered beyond one instance.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    /** Grants both permissions, taps record and waits for the given chunks to land. */
    private void record(int count) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // Chunks are released before the tap so recording starts with data waiting; the wait ends
        // once all of them have landed.
        chunks.set(count);
        click(R.id.im_center);
        await(() -> scratch.length() == count * 2048L);
    }

    /** Records, pauses and stops, then lets the panels' animations end. */
    private void stopAfter(int count) throws Exception {
        record(count);
        // im_center pauses, then im_right stops.
        click(R.id.im_center);
        click(R.id.im_right);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void answer(boolean yes) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all with the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (yes) {
            // The grant is also made on the shadow application so later checks find the
            // permission; calling the callback alone grants nothing.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Robolectric does not answer the request itself, so the result is delivered by calling
        // the callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** What the microphone hands on as chunks first to first + count - 1 (counted from 1). */
    private static byte[] chunksFrom(int first, int count) {
        byte[] bytes = new byte[count * 2048];
        for (int i = 0; i < bytes.length; i++) {
            // Block k (from 0) holds first + k in every byte, matching the source's fed / 2048 + 1
            // for blocks counted from first.
            bytes[i] = (byte) (first + i / 2048);
        }
        return bytes;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s of wall time, idling the main looper every 5 ms so UI work posted
        // by background threads runs; otherwise it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
        // A last idle runs work posted just as the condition turned true.
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static int art(View image) {
        // Returns the resource id the drawable's shadow recorded, so icon checks compare resource
        // ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private int art(int id) {
        return art(view(id));
    }
}
