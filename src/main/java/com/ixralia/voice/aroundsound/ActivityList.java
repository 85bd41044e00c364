/*
 * Lists the recorded .m4a files in the app-named folder on external storage, newest first, and
 * lets the user play, share or delete one, or set it as ringtone, notification or alarm sound.
 * initView builds the item list once; the adapter shows it, and its rows call back into onPlay and
 * onMore with a position in that same list. One MediaPlayer field is shared by all rows: play
 * always releases the previous player first. The isPlay flags on the items mirror which row is
 * playing, and they are cleared when the track ends, when a row's menu opens and when the screen
 * stops.
 */
package com.ixralia.voice.aroundsound;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mymy.AdBanner;
import com.google.android.gms.ads.AdSize;
import com.ixralia.voice.aroundsound.adapter.ListAdapter;
import com.ixralia.voice.aroundsound.dialog.ShareDialog;
import com.ixralia.voice.aroundsound.item.ItemChange;
import com.ixralia.voice.aroundsound.item.ItemRecorded;
import com.ixralia.voice.aroundsound.untils.MyUntils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityList extends AppCompatActivity implements ListAdapter.AudioResult, MediaPlayer.OnCompletionListener {

    /**
     * Null whenever nothing is playing; stop() resets it, which lets onPlay read from it whether
     * the last load succeeded.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The same list the adapter shows, so positions from onPlay and onMore index it directly, and
     * any removal here must be followed by notifyDataSetChanged.
     */
    private ArrayList<ItemRecorded> arr;
    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activit_list);
        initView();
        ((AdBanner) findViewById(R.id.ad_banner)).addAds(AdSize.LARGE_BANNER);
    }

    private void initView() {
        arr = new ArrayList<>();
        ArrayList<ItemChange> effects = MyUntils.getArr();
        // MainActivity saves its converted recordings into this same folder.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File mfile : files) {
                    String s = mfile.getName();
                    if (s.contains(".m4a")) {
                        // Every effect whose name occurs in the file name adds its own item,
                        // scanning effects from last to first, so a name that contains two effect
                        // names yields two rows.
                        for (int i = effects.size() - 1; i >= 0; i--) {
                            if (s.contains(effects.get(i).getName())) {
                                try {
                                    // The date is the text between the first underscore and the
                                    // first dot: "Normal_12345.m4a" gives 12345. A name without
                                    // both marks, or with non-digits between them, throws, and
                                    // that file is skipped.
                                    arr.add(new ItemRecorded(mfile.getPath(), effects.get(i).getName(), Long.parseLong(s.substring(s.indexOf("_") + 1, s.indexOf("."))), effects.get(i).getImage()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
        RecyclerView rcv = findViewById(R.id.list);
        // A missing folder, an empty one or one with no matching files all end here; listAdapter
        // is then never created.
        if (arr.size() == 0) {
            rcv.setVisibility(View.GONE);
            findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        } else {
            Collections.sort(arr, new Comparator<ItemRecorded>() {
                @Override
                public int compare(ItemRecorded o1, ItemRecorded o2) {
                    // The arguments are swapped to sort in descending order, so the larger
                    // timestamp, the newer file, comes first.
                    return Long.compare(o2.getDate(), o1.getDate());
                }
            });
            rcv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            listAdapter = new ListAdapter(arr, this);
            rcv.setAdapter(listAdapter);
        }
    }

    @Override
    public void onPlay(int pos) {
        // Playback starts before the old item's flag is cleared; only one item is marked as
        // playing at a time, so the loop stops at the first flagged one. A file that fails to load
        // is not marked.
        if (!arr.get(pos).isPlay()) {
            play(pos);
            for (ItemRecorded in : arr) {
                if (in.isPlay()) {
                    in.setPlay(false);
                    break;
                }
            }
            arr.get(pos).setPlay(mediaPlayer != null);
            listAdapter.notifyDataSetChanged();
        } else {
            // Tapping the row that is already playing stops it and clears its flag before the
            // player is released.
            arr.get(pos).setPlay(false);
            listAdapter.notifyDataSetChanged();
            stop();
        }
    }

    /**
     * Does nothing when no player exists; nulling the field after release means the released
     * instance is never touched again.
     */
    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void play(int pos) {
        stop();
        // MediaPlayer.create prepares the file synchronously and returns null when it cannot be
        // loaded, which the check below turns into a toast.
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(arr.get(pos).getPath())));
        if (mediaPlayer == null) {
            Toast.makeText(this, "Load fail", Toast.LENGTH_SHORT).show();
            return;
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);
        // The end of the track reaches onCompletion, which clears the playing row; the player
        // itself stays until the next play or stop.
        mediaPlayer.setOnCompletionListener(this);
        if (mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (ItemRecorded in : arr) {
            if (in.isPlay()) {
                in.setPlay(false);
                listAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onMore(int pos) {
        // Any playback is stopped before the menu opens, so sharing, setting or deleting never
        // acts on a file that is playing.
        for (ItemRecorded in : arr) {
            if (in.isPlay()) {
                in.setPlay(false);
                listAdapter.notifyDataSetChanged();
                stop();
                break;
            }
        }
        new ShareDialog(this, new ShareDialog.ShareResult() {
            @Override
            public void onShareClick(int res) {
                switch (res) {
                    case R.id.tv_ring:
                    case R.id.tv_noti:
                    case R.id.tv_alarm:
                        // All three set-as choices share one path; setAs tells them apart again by
                        // the same id.
                        setAs(res, arr.get(pos).getPath());
                        break;
                    case R.id.tv_share:
                        // Scanning the file yields a media content URI, and the share intent
                        // carries that URI; the chooser opens only from the scan callback.
                        MediaScannerConnection.scanFile(ActivityList.this, new String[]{arr.get(pos).getPath()}, null, (s, uri) -> {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("audio/*");
                            share.putExtra(Intent.EXTRA_SUBJECT, "Audio by " + getResources().getString(R.string.app_name));
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(share, "Share to..."));
                        });

                        break;
                    case R.id.tv_del:
                        File file = new File(arr.get(pos).getPath());
                        // The row is removed only once the file is gone.
                        if (!file.delete() && file.exists()) {
                            Toast.makeText(ActivityList.this, "Delete fail", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // pos is the position captured when the menu opened; after removal later
                        // rows shift up by one.
                        arr.remove(pos);
                        listAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }).show();
    }

    private void setAs(int id, String path) {
        boolean isSet = true;
        // From API 23, changing system sounds needs the user-granted write-settings permission. If
        // it is missing, the settings screen for this package opens and nothing is set on this
        // tap, so the user must choose again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isSet = Settings.System.canWrite(this);
            if (!isSet) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                this.startActivity(intent);
            }
        }
        if (isSet) {
            Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
            // RingtoneManager stores the URI that the scan returns; any id other than tv_ring and
            // tv_noti, that is tv_alarm, sets the alarm sound.
            MediaScannerConnection.scanFile(this, new String[]{path}, null, (scannedPath, uri) -> {
                if (id == R.id.tv_ring) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
                } else if (id == R.id.tv_noti) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
                } else {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player whenever the screen leaves view, and resets its row as when the
        // track ends.
        onCompletion(mediaPlayer);
        stop();
    }
}
