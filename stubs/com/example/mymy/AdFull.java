// Plain stand-in for the maker's own full-screen ad, which is not rebuilt here: it never loads.
package com.example.mymy;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;

public class AdFull {
    private final InterstitialAd mInterstitialAd = new InterstitialAd();

    public AdFull(Activity activity, boolean load) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void showAd() {
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }
}
