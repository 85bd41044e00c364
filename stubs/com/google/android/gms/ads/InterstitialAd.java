// Plain stand-in for Google's ad library, which is not rebuilt here: no ad ever loads.
package com.google.android.gms.ads;

public class InterstitialAd {

    /**
     * Ignored in this stub; the ads library calls the listener on ad events.
     */
    public void setAdListener(AdListener listener) {
    }
}
