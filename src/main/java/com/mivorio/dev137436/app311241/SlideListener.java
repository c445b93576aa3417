/*
 * Acts only on the end event; it holds the view strongly for as long as the animation keeps this
 * listener.
 */
package com.mivorio.dev137436.app311241;

import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in of the banner library: hides the banner when its slide-out animation ends.
 */
public class SlideListener implements Animation.AnimationListener {
    private final View banner;

    public SlideListener(View banner) {
        this.banner = banner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the banner also stops taking space in the layout.
        banner.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
