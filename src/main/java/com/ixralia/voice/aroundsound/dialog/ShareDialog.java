/*
 * Shows a title-less, cancellable dialog with five text options and reports which one was tapped.
 * Every tap forwards the clicked view's id to ShareResult, then closes the dialog. The caller
 * tells the options apart by comparing that id with the layout ids.
 */
package com.ixralia.voice.aroundsound.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixralia.voice.aroundsound.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
    private ShareResult shareResult;

    public ShareDialog(Context context, ShareResult shareResult) {
        super(context);
        this.shareResult = shareResult;
        setCancelable(true);
        // Must run before the content view is set in onCreate, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        findViewById(R.id.tv_del).setOnClickListener(this);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.tv_alarm).setOnClickListener(this);
        findViewById(R.id.tv_noti).setOnClickListener(this);
        findViewById(R.id.tv_ring).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passes the raw view id rather than an index, so callers switch on the R.id values of the
        // five options.
        shareResult.onShareClick(v.getId());
        // Cancels after reporting, so each opening of the dialog delivers at most one choice.
        cancel();
    }

    public interface ShareResult {
        void onShareClick(int shareId);
    }
}
