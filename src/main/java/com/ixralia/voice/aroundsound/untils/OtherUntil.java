/*
 * Two small UI helpers: one turns a count of seconds into "HH:MM:SS" text, and one plays a view
 * animation that leaves the view hidden or shown when it ends.
 */
package com.ixralia.voice.aroundsound.untils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class OtherUntil {
    /**
     * Splits seconds into hours, minutes and seconds and pads each below 10 with a leading zero.
     * For 3725: 3725/3600=1, 3725/60%60=2, 3725%60=5, giving "01:02:05". Hours are not wrapped, so
     * 100 hours or more print three or more digits.
     */
    public static String long2String(long time) {
        long m = time / 3600;
        String formatTime = "";
        if (m > 9) {
            formatTime += m + ":";
        } else {
            formatTime += "0" + m + ":";
        }
        m = time / 60 % 60;
        if (m > 9) {
            formatTime += m + ":";
        } else {
            formatTime += "0" + m + ":";
        }
        m = time % 60;
        if (m > 9) {
            formatTime += m;
        } else {
            formatTime += "0" + m;
        }
        return formatTime;
    }

    /**
     * anim is an animation resource id loaded against the view's context.
     */
    public static void startAnim(final View view, int anim, final boolean gone) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (gone) {
                    // gone gives INVISIBLE, not GONE, so the view keeps its space in the layout
                    // after hiding.
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }
}
