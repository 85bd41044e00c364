/*
 * Lets the user preview or save a chosen voice effect on a raw audio file whose path arrives in
 * the "data" intent extra. A row tap in the effect list reaches onPlay or onSave, which record the
 * row index in pos and call action; action starts a background worker that picks an effect method
 * by pos. In preview mode the effect methods feed BUFFER_SIZE chunks to the shared
 * StreamAudioPlayer and check the volatile play flag between chunks. In save mode they write the
 * processed bytes to fBuffer, and saveFile converts fBuffer into a new file through
 * MyUntils.rawToWave. Workers report back through a main-thread Handler with message 1, 2 or 3.
 * After a save or a back press, an interstitial ad may be shown before start() runs, and the out
 * flag decides whether start() opens ActivityList or finishes.
 */
package com.ixralia.voice.aroundsound;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mymy.AdFull;
import com.example.mymy.dialog.LoadingDialog;
import com.github.piasy.audioprocessor.AudioProcessor;
import com.github.piasy.rxandroidaudio.StreamAudioPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixralia.voice.aroundsound.adapter.ActionAdapter;
import com.ixralia.voice.aroundsound.item.ItemChange;
import com.ixralia.voice.aroundsound.untils.MyUntils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter built in initView is given this activity as its ActionResult, and onPlay and onSave
 * receive the tapped row index.
 */
public class ActivityChange extends AppCompatActivity implements ActionAdapter.ActionResult {
    /**
     * Each worker releases and re-initializes this shared player before it plays.
     */
    private StreamAudioPlayer mStreamAudioPlayer;
    private AudioProcessor mAudioProcessor;
    /**
     * Bytes per chunk, and also the size given to AudioProcessor, so one chunk is 2048 bytes, or
     * 1024 16-bit samples.
     */
    static final int BUFFER_SIZE = 2048;
    /**
     * Scratch chunk shared by all effects; the join in action keeps two workers from filling it at
     * once.
     */
    private byte[] mBuffer;
    private Handler handler;

    private File file;
    /**
     * Raw output of a save; FileOutputStream truncates it, so each save replaces the previous
     * contents.
     */
    private File fBuffer;
    /**
     * Written on the main thread by onPlay and onStop and read by the worker between chunks;
     * volatile makes the worker see the change.
     */
    private volatile boolean play;
    /**
     * Set by onBackPressed and cleared after a save; start() reads it to choose between finishing
     * and opening ActivityList.
     */
    private boolean out;
    /**
     * Row of the last play or save request; the worker's switch and saveFile both read it when
     * they run.
     */
    private int pos;
    private ActionAdapter voiceAdapter;
    private ArrayList<ItemChange> arr;
    private AdFull adFull;
    /**
     * Most recent worker; action interrupts it and hands it to the next worker to join.
     */
    private Thread thread;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);
        // The launching intent goes through the same parsing as later intents; if it has no valid
        // path, finish() is only scheduled, so the rest of onCreate still builds views, ads and
        // the handler.
        onNewIntent(getIntent());
        initView();
        initAds();
        initAudio();
        // 1: playback finished, 2: file saved, 3: save failed
        handler = new Handler(msg -> {
            if (msg.what == 1) {
                // Clears the row at pos as pos stands when the message arrives.
                arr.get(pos).setPlay(false);
                voiceAdapter.notifyDataSetChanged();
            } else if (msg.what == 2) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.cancel();
                // Marks that this exit comes from a save, so start() opens ActivityList instead of
                // finishing.
                out = false;
                if (adFull.isLoaded()) {
                    // When the ad is shown, start() runs later from the interstitial's onAdClosed.
                    adFull.showAd();
                } else {
                    start();
                }
            } else if (msg.what == 3) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.cancel();
                Toast.makeText(this, "Save fail", Toast.LENGTH_SHORT).show();
            }
            // Returning true tells the Handler that the message is handled.
            return true;
        });

        // Closing the interstitial calls start(), so the save path and the back path both end
        // there, and out decides which way start() goes.
        adFull = new AdFull(this, true);
        adFull.getmInterstitialAd().setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                start();
            }
        });
    }

    private void start() {
        if (!out) {
            startActivity(new Intent(this, ActivityList.class));
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String url = intent.getStringExtra("data");
            if (url != null && !url.isEmpty()) {
                file = new File(url);
                if (file.isFile()) {
                    // fBuffer lives under the app's folder in external storage; a createNewFile
                    // failure is only logged, and the later FileOutputStream creates or truncates
                    // the file anyway.
                    File path = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/data");
                    fBuffer = new File(path, "audio.pcm");
                    try {
                        fBuffer.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Skips the finish() below once a valid file is set.
                    return;
                }
            }
        }
        finish();
    }

    private void initAds() {
        // The header image fills the ad slot until a banner loads, and returns when loading fails
        // or the ad closes.
        ImageView imHeader = findViewById(R.id.im_header);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
                imHeader.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mAdView.setVisibility(View.GONE);
                imHeader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                mAdView.setVisibility(View.GONE);
                imHeader.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initAudio() {
        // The processor and mBuffer use the same BUFFER_SIZE, so each chunk handed to process
        // matches the size it was built for.
        mStreamAudioPlayer = StreamAudioPlayer.getInstance();
        mAudioProcessor = new AudioProcessor(BUFFER_SIZE);
        mBuffer = new byte[BUFFER_SIZE];
    }

    private void initView() {
        // Row indices of this list are the indices the worker's switch maps to effects.
        arr = MyUntils.getArr();
        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        voiceAdapter = new ActionAdapter(arr, this);
        listView.setAdapter(voiceAdapter);
    }

    @Override
    public void onPlay(int position) {
        pos = position;
        // Tapping a row that isn't playing starts it; for example, with row 3 playing, a tap on
        // row 5 clears row 3, marks row 5 and starts a worker that interrupts the old one.
        if (!arr.get(position).isPlay()) {
            play = true;
            // Only the first marked row is cleared; since every start clears the previous one, at
            // most one row is marked.
            for (ItemChange item : arr) {
                if (item.isPlay()) {
                    item.setPlay(false);
                    break;
                }
            }
            arr.get(position).setPlay(true);
            action(false);
        } else {
            // The worker notices !play at its next chunk and returns without sending message 1, so
            // the row is cleared here instead.
            play = false;
            arr.get(position).setPlay(false);
        }
        voiceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSave(int position) {
        if (loadingDialog != null) {
            loadingDialog = null;
        }
        // Each save builds a fresh dialog, and handler messages 2 and 3 cancel it when the worker
        // ends.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        pos = position;
        action(true);
        // Clears the marked row, because the preview it belonged to is being interrupted by the
        // save worker.
        for (ItemChange item : arr) {
            if (item.isPlay()) {
                item.setPlay(false);
                voiceAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback when the screen is hidden.
        if (arr.get(pos).isPlay())
            play = false;
    }

    @Override
    public void onBackPressed() {
        // With out set, closing the interstitial reaches start(), which then finishes the
        // activity.
        out = true;
        if (adFull.isLoaded()) {
            adFull.showAd();
        } else
            super.onBackPressed();
    }

    /**
     * Starts one worker per request. Any running worker is interrupted first, and the new one waits
     * for it to end, so that only one thread drives the shared player and mBuffer. Interruption is
     * only noticed at the next chunk boundary.
     */
    private void action(boolean createFile) {
        Thread previous = thread;
        if (thread != null && thread.isAlive())
            thread.interrupt();

        // The file is opened before the join, so a missing or unreadable file fails at once with
        // an IOException while the previous worker may still be ending.
        thread = new Thread(() -> {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // A save worker never checks interruption, so a new request waits here until that
                // save has finished writing.
                if (previous != null)
                    previous.join();
                // Releasing and re-initializing gives each effect a player in a fresh state after
                // the previous worker's playback.
                mStreamAudioPlayer.release();
                mStreamAudioPlayer.init();
                // Uses pos as it stands when the worker runs. Several rows share one helper and
                // differ only in the argument, for example rows 5, 6, 7, 13, 18 and 20 all use
                // heliumAndHexafluoride. The numbers are passed unchanged to the helpers. An index
                // above 22 matches no case, and the worker ends without sending any message.
                switch (pos) {
                    case 0:
                        notEffect(createFile, fileInputStream);
                        break;
                    case 1:
                        monsterAndDrunk(createFile, 2, fileInputStream);
                        break;
                    case 2:
                        echoEffect(createFile, 45056, fileInputStream);
                        break;
                    case 3:
                        monsterAndDrunk(createFile, 3, fileInputStream);
                        break;
                    case 4:
                        squirrel(createFile, fileInputStream);
                        break;
                    case 5:
                        heliumAndHexafluoride(createFile, 1.55f, fileInputStream);
                        break;
                    case 6:
                        heliumAndHexafluoride(createFile, 0.6f, fileInputStream);
                        break;
                    case 7:
                        heliumAndHexafluoride(createFile, 1.2f, fileInputStream);
                        break;
                    case 8:
                        robot(createFile, 0.8f, fileInputStream);
                        break;
                    case 9:
                        echoEffect(createFile, 6144, fileInputStream);
                        break;
                    case 10:
                        death(createFile, 0.6f, fileInputStream);
                        break;
                    case 11:
                        fast(createFile, 0.5f, fileInputStream);
                        break;
                    case 12:
                        backWards(createFile, fileInputStream);
                        break;
                    case 13:
                        heliumAndHexafluoride(createFile, 1.75f, fileInputStream);
                        break;
                    case 14:
                        robot(createFile, 1.75f, fileInputStream);
                        break;
                    case 15:
                        echoEffect(createFile, 8192, fileInputStream);
                        break;
                    case 16:
                        fast(createFile, 1.3f, fileInputStream);
                        break;
                    case 17:
                        radio(createFile, fileInputStream);
                        break;
                    case 18:
                        heliumAndHexafluoride(createFile, 0.8f, fileInputStream);
                        break;
                    case 19:
                        fan(createFile, fileInputStream);
                        break;
                    case 20:
                        heliumAndHexafluoride(createFile, 0.9f, fileInputStream);
                        break;
                    case 21:
                        lowBattery(createFile, fileInputStream);
                        break;
                    case 22:
                        death(createFile, 0.4f, fileInputStream);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed preview resets its row, and a failed save closes the loading dialog.
                handler.sendEmptyMessage(createFile ? 3 : 1);
            } catch (InterruptedException ignored) {
                // A newer request took over before this one began.
            }
        });
        thread.start();
    }

    /**
     * Previews or saves with a pitch ratio that steps down as the file is consumed, chosen from
     * how many bytes remain to be read.
     */
    private void lowBattery(boolean createFile, FileInputStream fileInputStream) throws IOException {
        // pitch ratio drops from 1.2 towards 0.3 as the remaining data shrinks
        float[] ratios = new float[10];
        // Fills ratios[0] = 0.3 up to ratios[9] = 1.2 in steps of 0.1.
        for (int jk = 9; jk >= 0; jk--) {
            ratios[jk] = (3 + jk) / 10f;
        }
        // A tenth of the file size, measured before reading; a 20480-byte file gives 2048.
        int availablePacket = fileInputStream.available() / 10;
        if (!createFile) {
            int len;
            while (true) {
                len = fileInputStream.read(mBuffer);
                if (len > 0) {
                    // The check comes after the read, so the chunk just read is dropped when
                    // playback stops.
                    if (Thread.interrupted() || !play) {
                        fileInputStream.close();
                        return;
                    }
                    // Remaining bytes divided by the tenth picks the ratio; for 20480 bytes, the
                    // first read leaves 18432, 18432 / 2048 = 9 gives 1.2, and the final read
                    // leaves 0, which gives ratios[0] = 0.3.
                    float ratio = ratios[fileInputStream.available() / availablePacket];
                    mStreamAudioPlayer.play(mAudioProcessor.process(ratio, mBuffer, 44100), len);
                } else {
                    break;
                }
            }
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            int len;
            while (true) {
                len = fileInputStream.read(mBuffer);
                if (len > 0) {
                    float ratio = ratios[fileInputStream.available() / availablePacket];
                    // Only len bytes of the processed chunk are written, so output length tracks
                    // input length.
                    fileOutputStream.write(mAudioProcessor.process(ratio, mBuffer, 44100), 0, len);
                } else {
                    break;
                }
            }
            fileOutputStream.close();
            // Converts fBuffer to the saved file and posts message 2.
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Adds one echo pass with delay 6144, then alternates fixed stretches of silence and sound
     * across the whole file, which is read in one call.
     */
    private void fan(boolean createFile, FileInputStream fileInputStream) throws IOException {
        byte[] bytes = new byte[fileInputStream.available()];
        fileInputStream.read(bytes);
        byte[] bt = MyUntils.echoEffect(bytes, 6144);
        ArrayList<Byte> arrayList = new ArrayList<>();
        byte b = 0;
        // alternate between silence and sound in fixed-length segments
        boolean loop = true;
        // Steps over 16-bit samples as byte pairs, reading bt[i + 1], so it expects an even byte
        // count.
        for (int i = 0; i < bt.length; i += 2) {
            // loop starts true and flips at i = 0, so bytes 0 to 17999 (9000 samples) become
            // zeros, bytes 18000 to 35999 keep the echoed audio, and the pattern repeats; the
            // output keeps bt's length.
            if (i % 18000 == 0) {
                loop = !loop;
            }
            if (loop) {
                arrayList.add(bt[i]);
                arrayList.add(bt[i + 1]);
            } else {
                arrayList.add(b);
                arrayList.add(b);
            }
        }
        // Unboxes the list into a byte array for playback and writing.
        byte[] finalByte = new byte[arrayList.size()];
        for (int jk = 0; jk < arrayList.size(); jk++) {
            finalByte[jk] = arrayList.get(jk);
        }
        if (!createFile) {
            // Plays BUFFER_SIZE chunks; the last one may be shorter.
            for (int j = 0; j < finalByte.length; j += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, finalByte.length - j);
                System.arraycopy(finalByte, j, mBuffer, 0, len);
                mStreamAudioPlayer.play(mBuffer, len);
            }
            // Releases the player once the whole preview has played, then resets the row through
            // message 1.
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            fileOutputStream.write(finalByte);
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Applies two echo passes with delay 6144, then pitch-processes each chunk at 0.8 and mixes in
     * a reversed copy of that chunk.
     */
    private void radio(boolean createFile, FileInputStream fileInputStream) throws IOException {
        byte[] bytes = new byte[fileInputStream.available()];
        fileInputStream.read(bytes);
        byte[] bt = MyUntils.echoEffect(MyUntils.echoEffect(bytes, 6144), 6144);
        if (!createFile) {
            for (int i = 0; i < bt.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, bt.length - i);
                System.arraycopy(bt, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(0.8f, mBuffer, 44100);
                // Adds 15% of mBuffer read back to front byte by byte, so bf[0] gains
                // (int)(mBuffer[bf.length - 1] * .15); indexing from the end needs bf to be no
                // longer than mBuffer. The byte cast wraps sums, so 120 + 15 = 135 becomes -121.
                for (int ik = 0; ik < bf.length; ik++) {
                    bf[ik] = (byte) (bf[ik] + (int) (mBuffer[bf.length - 1 - ik] * .15));
                }
                mStreamAudioPlayer.play(bf, len);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            for (int i = 0; i < bt.length; i += BUFFER_SIZE) {
                int len = Math.min(BUFFER_SIZE, bt.length - i);
                System.arraycopy(bt, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(0.8f, mBuffer, 44100);
                // Same mix as the preview, so the saved file matches what was heard.
                for (int ik = 0; ik < bf.length; ik++) {
                    bf[ik] = (byte) (bf[ik] + (int) (mBuffer[bf.length - 1 - ik] * .15));
                }
                // Writes only len bytes of the mixed chunk.
                fileOutputStream.write(bf, 0, len);
            }
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Reads the whole file, passes the array to MyUntils.reverse, and plays or saves that array
     * without pitch processing.
     */
    private void backWards(boolean createFile, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        MyUntils.reverse(inpFinal);
        if (!createFile) {
            for (int i = 0; i < inpFinal.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, inpFinal.length - i);
                System.arraycopy(inpFinal, i, mBuffer, 0, len);
                mStreamAudioPlayer.play(mBuffer, len);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            // The whole array is written in one call, and saveFile converts it.
            fileOutputStream.write(inpFinal);
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Halves the sample count by keeping every other 16-bit sample, then pitch-processes each
     * chunk with the given ratio.
     */
    private void fast(boolean createFile, float ratio, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        ArrayList<Byte> arrayList = new ArrayList<>();
        for (int i = 0; i < inpFinal.length; i += 2) {
            // Keeps the pair at each byte index divisible by 4; bytes a0 a1 b0 b1 c0 c1 d0 d1
            // become a0 a1 c0 c1.
            if (i % 4 == 0) {
                arrayList.add(inpFinal[i]);
                arrayList.add(inpFinal[i + 1]);
            }
        }
        byte[] finalByte = new byte[arrayList.size()];
        for (int jk = 0; jk < arrayList.size(); jk++) {
            finalByte[jk] = arrayList.get(jk);
        }
        if (!createFile) {
            for (int i = 0; i < finalByte.length; ) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                // The last chunk may be partial. Only the remaining bytes are copied, played and
                // written; the end of mBuffer still holds data from the previous chunk.
                int len = Math.min(BUFFER_SIZE, finalByte.length - i);
                System.arraycopy(finalByte, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(ratio, mBuffer, 44100);
                mStreamAudioPlayer.play(bf, len);
                // The index moves on at the end of the body, after the chunk is processed.
                i += BUFFER_SIZE;
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            for (int i = 0; i < finalByte.length; ) {
                int len = Math.min(BUFFER_SIZE, finalByte.length - i);
                System.arraycopy(finalByte, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(ratio, mBuffer, 44100);
                // Writes len bytes of the processed chunk, matching the preview.
                fileOutputStream.write(bf, 0, len);
                i += BUFFER_SIZE;
            }
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Stretches the audio by doubling every third 16-bit sample, then pitch-processes each chunk
     * with the given ratio.
     */
    private void death(boolean createFile, float ratio, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        ArrayList<Byte> arrayList = new ArrayList<>();
        for (int i = 0; i < inpFinal.length; i += 2) {
            // Byte indices 0, 6, 12, and so on are divisible by 3, so samples s0 s1 s2 s3 become
            // s0 s0 s1 s2 s3 s3, about 4/3 of the length.
            if (i % 3 != 0) {
                arrayList.add(inpFinal[i]);
                arrayList.add(inpFinal[i + 1]);
            } else {
                arrayList.add(inpFinal[i]);
                arrayList.add(inpFinal[i + 1]);
                arrayList.add(inpFinal[i]);
                arrayList.add(inpFinal[i + 1]);
            }
        }
        byte[] finalByte = new byte[arrayList.size()];
        for (int jk = 0; jk < arrayList.size(); jk++) {
            finalByte[jk] = arrayList.get(jk);
        }
        if (!createFile) {
            for (int i = 0; i < finalByte.length; ) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, finalByte.length - i);
                System.arraycopy(finalByte, i, mBuffer, 0, len);
                // The processed chunk is played for len bytes, as in fast.
                byte[] bf = mAudioProcessor.process(ratio, mBuffer, 44100);
                mStreamAudioPlayer.play(bf, len);
                i += BUFFER_SIZE;
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            for (int i = 0; i < finalByte.length; ) {
                int len = Math.min(BUFFER_SIZE, finalByte.length - i);
                System.arraycopy(finalByte, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(ratio, mBuffer, 44100);
                fileOutputStream.write(bf, 0, len);
                i += BUFFER_SIZE;
            }
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Applies three echo passes with delay 4096, then pitch-processes each chunk with the given
     * ratio.
     */
    private void robot(boolean createFile, float ratio, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        byte[] bt = MyUntils.echoEffect(MyUntils.echoEffect(MyUntils.echoEffect(inpFinal, 4096), 4096), 4096);
        if (!createFile) {
            for (int i = 0; i < bt.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, bt.length - i);
                System.arraycopy(bt, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(ratio, mBuffer, 44100);
                mStreamAudioPlayer.play(bf, len);
            }
            // Posts message 1 after the last chunk so the row is cleared.
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            for (int i = 0; i < bt.length; i += BUFFER_SIZE) {
                int len = Math.min(BUFFER_SIZE, bt.length - i);
                System.arraycopy(bt, i, mBuffer, 0, len);
                byte[] bf = mAudioProcessor.process(ratio, mBuffer, 44100);
                fileOutputStream.write(bf, 0, len);
            }
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }


    /**
     * Streams chunks straight from the file and pitch-processes each one with the given ratio at
     * 44100, so only one chunk is held in memory.
     */
    private void heliumAndHexafluoride(boolean createFile, float ratio, FileInputStream fileInputStream) throws IOException {
        if (!createFile) {
            int len;
            while (true) {
                len = fileInputStream.read(mBuffer);
                if (len > 0) {
                    // Checked after each read, so stopping drops the chunk just read.
                    if (Thread.interrupted() || !play) {
                        fileInputStream.close();
                        return;
                    }
                    mStreamAudioPlayer.play(mAudioProcessor.process(ratio, mBuffer, 44100), len);
                } else {
                    break;
                }
            }
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            int len;
            while (true) {
                len = fileInputStream.read(mBuffer);
                if (len > 0) {
                    // Writes len bytes of each processed chunk until read returns -1.
                    fileOutputStream.write(mAudioProcessor.process(ratio, mBuffer, 44100), 0, len);
                } else {
                    break;
                }
            }
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Shortens the audio by dropping every third 16-bit sample, then plays or saves it without
     * pitch processing.
     */
    private void squirrel(boolean createFile, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        ArrayList<Byte> arrayList = new ArrayList<>();
        for (int i = 0; i < inpFinal.length; i += 2) {
            // The pairs at byte indices 0, 6, 12, and so on are dropped; 6 samples (12 bytes)
            // become samples 1, 2, 4 and 5, about 2/3 of the length.
            if (i % 3 != 0) {
                arrayList.add(inpFinal[i]);
                arrayList.add(inpFinal[i + 1]);
            }
        }
        // Unboxes the kept bytes for playback or writing.
        byte[] finalByte = new byte[arrayList.size()];
        for (int jk = 0; jk < arrayList.size(); jk++) {
            finalByte[jk] = arrayList.get(jk);
        }
        if (!createFile) {
            for (int i = 0; i < finalByte.length; ) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, finalByte.length - i);
                System.arraycopy(finalByte, i, mBuffer, 0, len);
                // The last chunk plays only its remaining bytes.
                mStreamAudioPlayer.play(mBuffer, len);
                i += BUFFER_SIZE;
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            // The whole shortened array is written in one call.
            fileOutputStream.write(finalByte);
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Reads the whole file and applies two echo passes with the same delay before playing or
     * saving.
     */
    private void echoEffect(boolean createFile, final int delay, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        // The second pass works on the output of the first, so the echo is applied twice over.
        inpFinal = MyUntils.echoEffect(MyUntils.echoEffect(inpFinal, delay), delay);
        if (!createFile) {
            for (int i = 0; i < inpFinal.length; i += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, inpFinal.length - i);
                System.arraycopy(inpFinal, i, mBuffer, 0, len);
                mStreamAudioPlayer.play(mBuffer, len);
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            fileOutputStream.write(inpFinal);
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Slows the audio by repeating each 16-bit sample position times, with no pitch processing.
     */
    private void monsterAndDrunk(boolean createFile, int position, FileInputStream fileInputStream) throws IOException {
        byte[] inpFinal = new byte[fileInputStream.available()];
        fileInputStream.read(inpFinal);
        // repeat every 16-bit sample "position" times
        byte[] finalByte = new byte[inpFinal.length * position];
        // jk advances 2 bytes per copy; with position 2, samples s0 s1 become s0 s0 s1 s1, and jk
        // ends at inpFinal.length * position.
        for (int ip = 0, jk = 0; ip < inpFinal.length; ip += 2) {
            byte[] b = {inpFinal[ip], inpFinal[ip + 1]};
            for (int kk = 0; kk < position; kk++) {
                System.arraycopy(b, 0, finalByte, jk, b.length);
                jk += 2;
            }
        }
        if (!createFile) {
            for (int ki = 0; ki < finalByte.length; ki += BUFFER_SIZE) {
                if (Thread.interrupted() || !play) {
                    fileInputStream.close();
                    return;
                }
                int len = Math.min(BUFFER_SIZE, finalByte.length - ki);
                System.arraycopy(finalByte, ki, mBuffer, 0, len);
                mStreamAudioPlayer.play(mBuffer, len);
            }
            // Releases the player after the full preview and posts message 1.
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            fileOutputStream.write(finalByte);
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Plays or saves the file unchanged, streaming one chunk at a time in both modes.
     */
    private void notEffect(boolean createFile, FileInputStream fileInputStream) throws IOException {
        int len;
        if (!createFile) {
            while (true) {
                len = fileInputStream.read(mBuffer);
                if (len > 0) {
                    if (Thread.interrupted() || !play) {
                        fileInputStream.close();
                        return;
                    }
                    mStreamAudioPlayer.play(mBuffer, len);
                } else {
                    break;
                }
            }
            mStreamAudioPlayer.release();
            handler.sendEmptyMessage(1);
        } else {
            FileOutputStream fileOutputStream = new FileOutputStream(fBuffer);
            // Copies raw bytes to fBuffer until read returns -1, so fBuffer matches the source.
            while ((len = fileInputStream.read(mBuffer)) > 0) {
                fileOutputStream.write(mBuffer, 0, len);
            }
            fileOutputStream.close();
            saveFile();
        }
        fileInputStream.close();
    }

    /**
     * Runs on the worker thread. An IOException here propagates to action's catch, which posts
     * message 3 so the dialog closes with a failure toast.
     */
    private void saveFile() throws IOException {
        // The folder takes the app_name string as its name under external storage, and it is
        // created on first save.
        File directory = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (!directory.exists())
            directory.mkdirs();
        // The name is the row name, an underscore, the current time in milliseconds and ".m4a", so
        // repeated saves of one effect get separate files.
        File f = new File(directory, arr.get(pos).getName() + "_" + System.currentTimeMillis() + ".m4a");
        // createNewFile returns false rather than throwing when the file already exists.
        f.createNewFile();
        MyUntils.rawToWave(fBuffer, f);
        // Message 2 is sent only after rawToWave returns, so the dialog stays open during
        // conversion.
        handler.sendEmptyMessage(2);
    }
}
