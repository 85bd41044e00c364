/*
 * Records microphone audio as raw PCM into a file under the app's data folder, with pause, resume,
 * restart and finish controls. After a take it offers to save the audio converted to .m4a in the
 * app-named folder, to open it in ActivityChange, or to discard it. The status field drives a
 * three-state cycle: DEFAULT, then RECORDING and PAUSE alternating, switched in onClick. start and
 * pause open and close recorder sessions, while timeRec and timeStart track the elapsed time.
 * Recorder callbacks and the save thread reach the UI only through the Handler, whose messages
 * refresh the timer or report the save result.
 */
package com.ixralia.voice.aroundsound;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.example.mymy.AdBanner;
import com.example.mymy.AdFull;
import com.example.mymy.dialog.LoadingDialog;
import com.example.mymy.dialog.RateDialog;
import com.github.piasy.rxandroidaudio.StreamAudioRecorder;
import com.google.android.gms.ads.AdSize;
import com.ixralia.voice.aroundsound.untils.MyUntils;
import com.ixralia.voice.aroundsound.untils.OtherUntil;
import com.ixralia.voice.aroundsound.untils.VisualizerHandler;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The three values of status; the center button's behaviour and icon follow from which one is
     * current.
     */
    private static final int DEFAULT = 0;
    private static final int RECORDING = 1;
    private static final int PAUSE = 2;
    private int status = DEFAULT;
    private ImageView imCenter, imLeft, imRight, imList;
    private LinearLayout llRec, llSave;
    private LoadingDialog loadingDialog;
    private TextView tvTime, tvStatus;
    private Handler handler;
    /**
     * timeRec is the sum of the finished recording spans in milliseconds; timeStart is when the
     * current span began.
     */
    private long timeRec, timeStart;
    private RxPermissions mPermissions;
    private StreamAudioRecorder mStreamAudioRecorder;
    /**
     * Open only from startRecord until stopRecord; while it is non-null, every audio chunk is
     * appended to mOutputFile.
     */
    private FileOutputStream mFileOutputStream;
    /**
     * The raw PCM file of the latest take. It is reused and overwritten by each new take, and
     * saving and ActivityChange both read it.
     */
    private File mOutputFile;
    private VisualizerHandler visualizerHandler;
    private GLAudioVisualizationView visualizerView;
    private AdFull adFull;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initRec();
        initView();
        loadingDialog = new LoadingDialog(this);
        ((AdBanner) findViewById(R.id.ad_banner)).addAds(AdSize.SMART_BANNER);
        adFull = new AdFull(this, true);
        ((AdBanner) findViewById(R.id.my_banner)).addMyApp(AdSize.SMART_BANNER);
    }

    private void initRec() {
        mPermissions = new RxPermissions(this);
        mStreamAudioRecorder = StreamAudioRecorder.getInstance();
        // message 1 refreshes the timer, any other message means saving has finished (3: failed)
        handler = new Handler(msg -> {
            if (msg.what == 1) {
                if (status == DEFAULT) {
                    tvTime.setText("00:00:00");
                } else {
                    // The shown time adds the current span to the stored total: timeRec 5000 ms
                    // plus 2500 ms since timeStart gives 7500 ms, passed on as 7 seconds.
                    long time = timeRec + System.currentTimeMillis() - timeStart;
                    tvTime.setText(OtherUntil.long2String(time / 1000));
                }
            } else {
                // Any message other than 1 comes from the save thread, so the dialog shown by
                // im_save is closed here.
                if (loadingDialog.isShowing()) loadingDialog.cancel();
                Toast.makeText(this, msg.what == 3 ? "Save fail" : "Save Complete", Toast.LENGTH_SHORT).show();
                if (adFull.isLoaded()) {
                    adFull.showAd();
                }
            }
            return true;
        });
    }


    private void initView() {
        llRec = findViewById(R.id.ll_rec);
        llSave = findViewById(R.id.ll_save);
        tvTime = findViewById(R.id.tv_time);
        tvStatus = findViewById(R.id.tv_status);
        imCenter = findViewById(R.id.im_center);
        imLeft = findViewById(R.id.im_left);
        imRight = findViewById(R.id.im_right);
        imList = findViewById(R.id.im_list);
        imCenter.setOnClickListener(this);
        imLeft.setOnClickListener(this);
        imRight.setOnClickListener(this);
        imList.setOnClickListener(this);
        findViewById(R.id.im_del).setOnClickListener(this);
        findViewById(R.id.im_change).setOnClickListener(this);
        findViewById(R.id.im_save).setOnClickListener(this);
        visualizerView = new GLAudioVisualizationView.Builder(this)
                .setLayersCount(1)
                .setWavesCount(6)
                .setWavesHeight(R.dimen.aar_wave_height)
                .setWavesFooterHeight(R.dimen.aar_footer_height)
                .setBubblesPerLayer(20)
                .setBubblesSize(R.dimen.aar_bubble_size)
                .setBubblesRandomizeSize(true)
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary))
                .setLayerColors(new int[]{getResources().getColor(R.color.blue_light)})
                .build();
        ((RelativeLayout) findViewById(R.id.rl)).addView(visualizerView, 0);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_del:
                // Discarding only swaps the panels back; data.pcm stays on disk until the next
                // take overwrites it.
                OtherUntil.startAnim(llRec, R.anim.show_ll_rec, false);
                OtherUntil.startAnim(llSave, R.anim.hide_ll_save, true);
                break;
            case R.id.im_change:
                OtherUntil.startAnim(llRec, R.anim.show_ll_rec, false);
                OtherUntil.startAnim(llSave, R.anim.hide_ll_save, true);
                // ActivityChange receives the path of the raw PCM take, not a converted file.
                Intent i = new Intent(this, ActivityChange.class);
                i.putExtra("data", mOutputFile.getPath());
                startActivity(i);
                break;
            case R.id.im_save:
                OtherUntil.startAnim(llRec, R.anim.show_ll_rec, false);
                OtherUntil.startAnim(llSave, R.anim.hide_ll_save, true);
                loadingDialog.show();
                // Conversion runs off the main thread; message 2, or 3 after a failure, always
                // follows, so the loading dialog is dismissed.
                new Thread(() -> {
                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // ActivityList later reads the number after the underscore as this entry's
                    // date and sorts by it.
                    File outputFile = new File(file, "Normal" + "_" + System.currentTimeMillis() + ".m4a");
                    try {
                        outputFile.createNewFile();
                        // The raw take is converted into the new file; an IOException sends
                        // message 3 instead of 2.
                        MyUntils.rawToWave(mOutputFile, outputFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    handler.sendEmptyMessage(2);
                }).start();
                break;
            case R.id.im_list:
                // When the permission is missing, this tap only asks for it; the list opens on a
                // later tap once it is granted.
                if (mPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startActivity(new Intent(this, ActivityList.class));
                } else {
                    mPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(granted -> {
                                if (granted) {
                                    Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
                                }
                            }, Throwable::printStackTrace);
                }
                break;
            case R.id.im_left:
                // Restart ends the current take, then starts a fresh one 100 ms later. startRecord
                // zeroes timeRec and truncates data.pcm, so the earlier audio is lost.
                status = RECORDING;
                tvStatus.setText("Recording");
                stopRecord();
                imLeft.setVisibility(View.INVISIBLE);
                imRight.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(this::startRecord, 100);
                imCenter.setImageResource(R.drawable.ic_pause);
                break;
            case R.id.im_right:
                // Finish ends the take, returns to the idle state and slides in the save, change
                // and discard panel.
                status = DEFAULT;
                imList.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.INVISIBLE);
                imLeft.setVisibility(View.INVISIBLE);
                imRight.setVisibility(View.INVISIBLE);
                imCenter.setImageResource(R.drawable.im_rec);
                stopRecord();
                OtherUntil.startAnim(llRec, R.anim.hide_ll_rec, true);
                OtherUntil.startAnim(llSave, R.anim.show_ll_save, false);
                break;
            case R.id.im_center:
                // Both permissions are checked on every tap; a tap that has to request them
                // records nothing, and the user must tap again after granting.
                boolean permissionsGranted = mPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        mPermissions.isGranted(Manifest.permission.RECORD_AUDIO);
                if (!permissionsGranted) {
                    mPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                            .subscribe(granted -> {
                                if (granted) {
                                    Toast.makeText(getApplicationContext(), "Permission granted", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
                                }
                            }, Throwable::printStackTrace);
                } else {
                    // From idle a new take begins, from pause a new recorder session continues the
                    // same file, and while recording the tap pauses.
                    if (status == DEFAULT) {
                        imList.setVisibility(View.GONE);
                        status = RECORDING;
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText("Recording");
                        imCenter.setImageResource(R.drawable.ic_pause);
                        startRecord();
                    } else if (status == PAUSE) {
                        status = RECORDING;
                        tvStatus.setText("Recording");
                        imCenter.setImageResource(R.drawable.ic_pause);
                        imLeft.setVisibility(View.INVISIBLE);
                        imRight.setVisibility(View.INVISIBLE);
                        start();
                    } else {
                        status = PAUSE;
                        tvStatus.setText("Paused");
                        imCenter.setImageResource(R.drawable.im_rec);
                        imLeft.setVisibility(View.VISIBLE);
                        imRight.setVisibility(View.VISIBLE);
                        pause();
                    }
                }
                break;
        }
    }

    private void startRecord() {
        timeRec = 0;
        // The visualizer handler is created and linked once, then reused by every later take.
        if (visualizerHandler == null) {
            visualizerHandler = new VisualizerHandler();
            visualizerView.linkTo(visualizerHandler);
        }
        try {
            // The raw take lives under the app's own data folder, apart from the saved .m4a files
            // that ActivityList scans.
            File parentDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/data");
            if (!parentDir.exists()) parentDir.mkdirs();
            mOutputFile = new File(parentDir, "data.pcm");
            if (!mOutputFile.exists()) mOutputFile.createNewFile();
            // A FileOutputStream opened without the append flag truncates the file, so each take
            // replaces the previous data.
            mFileOutputStream = new FileOutputStream(mOutputFile);
            start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void pause() {
        // With timeStart at 10000 and a pause at 13500, timeRec grows by 3500 ms.
        timeRec += System.currentTimeMillis() - timeStart;
        // A zero level lets the visualizer settle while nothing is being recorded.
        visualizerHandler.onDataReceived(0f);
        mStreamAudioRecorder.stop();
    }

    private void start() {
        // Each session restarts the span clock, so time spent paused is never counted.
        timeStart = System.currentTimeMillis();
        mStreamAudioRecorder.start(new StreamAudioRecorder.AudioDataCallback() {
            @Override
            public void onAudioData(byte[] data, int size) {
                // Only the visualizer and the timer depend on status; writing depends only on the
                // stream being open.
                if (status == RECORDING) {
                    // rough loudness from the first 100 bytes drives the visualizer
                    float level = 0;
                    for (int i = 0; i < 100; i++) {
                        level += Math.abs(data[i]);
                    }
                    // 100 bytes of magnitude 25 sum to 2500, which is passed on as 50.
                    visualizerHandler.onDataReceived(level / 50f);
                    // One message 1 per chunk; the Handler runs the timer refresh on the main
                    // thread.
                    handler.sendEmptyMessage(1);
                }
                if (mFileOutputStream != null) {
                    try {
                        mFileOutputStream.write(data, 0, size);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError() {
                // Called on the recorder's thread, which has no looper for a toast.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Record fail", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void stopRecord() {
        // pause runs first, so the recorder stops and the elapsed span is counted before the
        // stream closes. Nulling the stream stops any further writes.
        pause();
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
                mFileOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A final refresh shows the total, or 00:00:00 when status is already DEFAULT.
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A take still recording or paused is ended, so the recorder stops and the file is closed.
        if (status != DEFAULT) stopRecord();
    }

    @Override
    public void onBackPressed() {
        // RateDialog is given super::finish as its callback. When isRate() returns true, back
        // closes the screen normally; otherwise the dialog is shown instead.
        RateDialog dialog = new RateDialog(this, MainActivity.super::finish);
        if (dialog.isRate()) {
            super.onBackPressed();
        } else {
            dialog.show();
        }
    }
}
