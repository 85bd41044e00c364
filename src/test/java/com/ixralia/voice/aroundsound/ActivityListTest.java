/*
 * Checks the saved-files screen against a Voice Effects folder seeded with empty files, covering
 * its listing, MediaPlayer playback, the per-row dialog with delete, share and set-as, and the
 * release of the player on leaving. A shadow media scanner answers every scan with one fixed
 * content uri, so the results of share and set-as can be compared with it. The default time zone
 * is forced to UTC for each test and restored afterwards, because the rows show dates as text.
 */
package com.ixralia.voice.aroundsound;

import static android.os.Looper.getMainLooper;
import static com.ixralia.voice.aroundsound.MainActivityTest.art;
import static com.ixralia.voice.aroundsound.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixralia.voice.aroundsound.dialog.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityListTest.ReportingScanner.class)
public class ActivityListTest {
    /**
     * The content uri the scanner shadow reports for any file; share and set-as must pass it on.
     */
    private static final Uri MEDIA = Uri.parse("content://media/external/audio/media/7");
    /**
     * Captured before setUp changes it, so restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Voice Effects");
    private ActivityController<ActivityList> controller;

    /** Stands in for the device's media scanner, which reports a content uri for each file. */
    @Implements(MediaScannerConnection.class)
    public static class ReportingScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // The callback runs at once, on the calling thread, with the first path only, so the
            // activity's callback has finished before scanFile returns.
            callback.onScanCompleted(paths[0], MEDIA);
        }
    }

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        folder.mkdirs();
        // Three names carry a millisecond timestamp after an underscore; Normal.m4a has none and
        // notes.txt is not audio, and the list must show only the three.
        for (String name : new String[]{"Normal_1000000000000.m4a", "Cave_1700000000000.m4a",
                "Robot_1600000000000.m4a", "Normal.m4a", "notes.txt"}) {
            new File(folder, name).createNewFile();
        }
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void listsSavedFilesNewestFirst() {
        RecyclerView list = start().findViewById(R.id.list);
        assertEquals(3, list.getChildCount());
        // Rows sort newest first by that timestamp, shown in UTC; e.g. 1700000000000 ms after the
        // epoch is 2023-11-14 22:13:20.
        String[][] rows = {{"Cave", "2023-11-14 22:13:20"}, {"Robot", "2020-09-13 12:26:40"},
                {"Normal", "2001-09-09 01:46:40"}};
        int[] icons = {R.drawable.hh_cave, R.drawable.robot, R.drawable.normal};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(list.getChildAt(i), R.id.tv_name));
            assertEquals(rows[i][1], text(list.getChildAt(i), R.id.tv_date));
            assertEquals(icons[i], art(list.getChildAt(i).findViewById(R.id.im_item)));
        }
    }

    @Test
    public void showsTheEmptyMessageWithoutFiles() {
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // The folder itself is removed too, so the screen starts with no folder at all.
        folder.delete();
        ActivityList activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void playMovesThePauseArtAndStops() throws Exception {
        // Only Cave and Robot get media info; Normal stays unknown to the MediaPlayer shadow, so
        // playing it fails.
        register("Cave_1700000000000.m4a");
        register("Robot_1600000000000.m4a");
        ActivityList activity = start();
        RecyclerView list = activity.findViewById(R.id.list);
        tap(list, 0, R.id.im_play);
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, art(list.getChildAt(0).findViewById(R.id.im_play)));
        // Tapping another row must move the pause icon to it.
        tap(list, 1, R.id.im_play);
        assertEquals(R.drawable.ic_play, art(list.getChildAt(0).findViewById(R.id.im_play)));
        assertEquals(R.drawable.ic_pause_black_24dp, art(list.getChildAt(1).findViewById(R.id.im_play)));
        // Tapping the playing row again stops it and clears the mediaPlayer field.
        tap(list, 1, R.id.im_play);
        assertEquals(R.drawable.ic_play, art(list.getChildAt(1).findViewById(R.id.im_play)));
        assertNull(player(activity));

        tap(list, 0, R.id.im_play);
        // Idling the main looper past the 1000 ms duration lets playback complete, which must
        // reset the icon.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.ic_play, art(list.getChildAt(0).findViewById(R.id.im_play)));

        tap(list, 2, R.id.im_play);
        // Row 2 is Normal, which has no media info, so loading fails with a toast.
        assertEquals("Load fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreOpensTheDialogAndDeleteRemovesTheFile() {
        RecyclerView list = start().findViewById(R.id.list);
        tap(list, 0, R.id.im_more);
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        int[] ids = {R.id.tv_ring, R.id.tv_noti, R.id.tv_alarm, R.id.tv_share, R.id.tv_del};
        String[] words = {"Set as ringtone", "Set as notification", "Set as alarm", "Share", "Delete"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(words[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
        }
        // Delete must remove the file and its row; Robot, second before, moves to the top.
        dialog.findViewById(R.id.tv_del).performClick();
        idle();
        assertFalse(new File(folder, "Cave_1700000000000.m4a").exists());
        assertEquals(2, list.getChildCount());
        assertEquals("Robot", text(list.getChildAt(0), R.id.tv_name));
    }

    @Test
    public void shareSendsTheScannedUri() {
        ActivityList activity = start();
        choose(activity, R.id.tv_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(MEDIA, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Audio by Voice Effects", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void setAsAsksForTheGrantThenSetsEachSound() {
        ActivityList activity = start();
        // With the write-settings op refused, the screen opens the system page for this package
        // and sets nothing.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(activity, R.id.tv_ring);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // Once the op is allowed, each choice sets that type's default to the scanned uri and
        // shows "Done".
        writeSettings(AppOpsManager.MODE_ALLOWED);
        int[] ids = {R.id.tv_ring, R.id.tv_noti, R.id.tv_alarm};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < ids.length; i++) {
            choose(activity, ids[i]);
            assertEquals("Done", ShadowToast.getTextOfLatestToast());
            assertEquals(MEDIA, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void leavingStopsAndReleasesThePlayer() throws Exception {
        register("Cave_1700000000000.m4a");
        ActivityList activity = start();
        tap(activity.findViewById(R.id.list), 0, R.id.im_play);
        MediaPlayer player = player(activity);
        // Pausing and stopping the screen must release the player (END state) and clear the field.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(player(activity));
    }

    private ActivityList start() {
        // The controller is kept so a test can drive the lifecycle after start.
        controller = Robolectric.buildActivity(ActivityList.class).setup();
        return controller.get();
    }

    /** The user's answer on the write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the app op for this app's uid and package in the AppOpsManager shadow, which the
        // screen's permission check reads.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), mode);
    }

    private void register(String name) {
        DataSource source = DataSource.toDataSource(context, Uri.fromFile(new File(folder, name)));
        // MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay, keyed by the
        // file's uri so the player finds it when given that file.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the first row's dialog and taps one of its words. */
    private static void choose(ActivityList activity, int id) {
        tap(activity.findViewById(R.id.list), 0, R.id.im_more);
        // The row dialog is the latest one shown, since im_more was just tapped.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static void tap(RecyclerView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static MediaPlayer player(ActivityList activity) throws Exception {
        // Reads the private mediaPlayer field by reflection; renaming that field breaks these
        // checks.
        Field field = ActivityList.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }
}
