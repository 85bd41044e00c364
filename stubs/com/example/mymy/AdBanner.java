// Plain stand-in for the maker's own ad banner, which is not rebuilt here: it stays empty.
package com.example.mymy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public class AdBanner extends FrameLayout {

    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAds(AdSize size) {
    }

    public void addMyApp(AdSize size) {
    }
}
