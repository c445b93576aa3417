/*
 * Base for a banner that is inflated into a parent view and later slid out of sight. Subclasses
 * decide whether to show, supply the layout id and fill the inflated view. show inflates the
 * banner and adds it to root. For the DOWN and UP styles it then posts a HideTask that plays a
 * slide animation after a delay. The onAttach, onResume and onPause hooks do nothing by default.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class SlideBanner {
    BannerHost host;
    boolean visible = false;
    boolean animating = false;

    protected void onAttach(Activity act) {

    }
    protected abstract boolean shouldShow();
    protected abstract int getLayoutId();
    protected void onResume(Activity act) {

    }
    protected void onPause(Activity act) {

    }
    protected abstract boolean onInflate(Activity act, View inflatedView);

    public boolean show(final Activity act, ViewGroup root, Banners.AdStyle style) {
        // A null activity or root returns false before anything is inflated.
        if (act == null || root == null)
            return false;

        LayoutInflater inflater = act.getLayoutInflater();

        final int resId = getLayoutId();
        // The view is inflated with no parent, so it joins the layout only through root.addView.
        final View banner = shouldShow() && inflater != null
                ? inflater.inflate(resId, null)
                : null;

        if (banner != null)
        {
            // inflate; the result does not affect the return value
            onInflate(act, banner);
        }

        // shown whenever a banner view was inflated
        final boolean shown = banner != null;

        // Any style other than DOWN or UP leaves the banner added with no hide scheduled.
        if (banner != null) {
            root.addView(banner);
            final Handler handler;
            final HideTask task;
            switch (style) {
                case DOWN:
                    // When the activity check fails, the banner stays in root with no hide posted,
                    // and show still returns true.
                    if (!Banners.ActivityCheck.check(act)) {
                        return shown;
                    }
                    handler = new Handler();
                    // Moves from its own place down by one full height of itself over 500 ms,
                    // speeding up, which slides it off toward the bottom.
                    TranslateAnimation downAnimation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f
                    );
                    downAnimation.setDuration(500);
                    downAnimation.setInterpolator(new AccelerateInterpolator(1f));
                    downAnimation.setAnimationListener(new SlideListener(banner));
                    task = new HideTask(banner, downAnimation);
                    // The hide animation starts 20000 ms (20 s) after the banner is added.
                    handler.postDelayed(task, 20000);
                    break;
                case UP:
                    if (!Banners.ActivityCheck.check(act)) {
                        return shown;
                    }
                    handler = new Handler();
                    // Same as DOWN, but the Y target is -1.0, so the banner slides up by its own
                    // height.
                    TranslateAnimation upAnimation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f
                    );
                    upAnimation.setDuration(500);
                    upAnimation.setInterpolator(new AccelerateInterpolator(1f));
                    upAnimation.setAnimationListener(new SlideListener(banner));
                    task = new HideTask(banner, upAnimation);
                    handler.postDelayed(task, 20000);
                    break;
            }
        }

        // True whenever a view was inflated, whatever onInflate returned.
        return shown;
    }
}
