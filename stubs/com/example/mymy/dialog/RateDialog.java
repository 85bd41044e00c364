// Working replacement for the maker's own dialog library, which no registry serves: asks the
// user to rate the app, remembers that they did, then runs the caller's callback.
package com.example.mymy.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateDialog extends AlertDialog {
    private static final String PREFS = "rate";
    private static final String RATED = "rated";
    private final SharedPreferences mPreferences;

    public RateDialog(Activity activity, Runnable onDone) {
        super(activity);
        mPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        setMessage("Do you like the app? Please rate it.");
        setButton(BUTTON_POSITIVE, "Rate", (dialog, which) -> {
            mPreferences.edit().putBoolean(RATED, true).apply();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            onDone.run();
        });
        setButton(BUTTON_NEGATIVE, "Leave", (dialog, which) -> onDone.run());
    }

    /**
     * Whether the user has already rated the app.
     */
    public boolean isRate() {
        return mPreferences.getBoolean(RATED, false);
    }
}
