/*
 * A Runnable that starts the given animation on the given view each time it runs; both are fixed
 * at construction.
 */
package com.mivorio.dev137436.app311241;

import android.view.View;
import android.view.animation.Animation;

/**
 * Stand-in of the banner library: starts the slide-out animation of a banner.
 */
public class HideTask implements Runnable {
    private final View banner;
    private final Animation anim;

    public HideTask(View banner, Animation anim) {
        this.banner = banner;
        this.anim = anim;
    }

    @Override
    public void run() {
        banner.startAnimation(anim);
    }
}
