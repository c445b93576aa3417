/*
 * Tests SlideBanner through a subclass whose show decision is fixed and which counts inflations.
 * The main looper is advanced by hand to cross the 20 s hide timer.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideBannerTest {
    /**
     * shouldShow is fixed at construction, the layout is an existing small one, and onInflate
     * counts its calls and returns false.
     */
    static final class TestBanner extends SlideBanner {
        final boolean show;
        int inflated;

        TestBanner(boolean show) {
            this.show = show;
        }

        @Override
        protected boolean shouldShow() {
            return show;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.actionbar_indeterminate_progress;
        }

        @Override
        protected boolean onInflate(Activity act, View inflatedView) {
            inflated++;
            return false;
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void notShownWhenShouldShowIsFalse() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(act);
        TestBanner banner = new TestBanner(false);
        assertFalse(banner.show(act, root, Banners.AdStyle.UP));
        // Even a banner that should show returns false when the root is null.
        assertFalse(new TestBanner(true).show(act, null, Banners.AdStyle.UP));
        assertEquals(0, root.getChildCount());
        assertEquals(0, banner.inflated);
    }

    @Test
    public void upAndDownAddTheBannerAndHideItAfter20Seconds() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Every AdStyle value is checked, each with its own root and banner.
        for (Banners.AdStyle style : Banners.AdStyle.values()) {
            FrameLayout root = new FrameLayout(act);
            TestBanner banner = new TestBanner(true);
            // onInflate's false result does not stop the banner
            assertTrue(banner.show(act, root, style));
            // Exactly one inflation per show.
            assertEquals(1, banner.inflated);
            View view = root.getChildAt(0);
            assertNotNull(view);
            // At 19999 ms the view is still visible; the next millisecond reaches the 20 s mark.
            idle(19999);
            assertEquals(View.VISIBLE, view.getVisibility());
            // the slide-out starts at 20 s; Robolectric ends it at once on a detached view
            idle(1);
            // The style name is the failure message, so a failure shows which style it was.
            assertEquals(style.name(), View.GONE, view.getVisibility());
        }
    }

    @Test
    public void finishingActivityKeepsTheBannerWithoutHide() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity finishes before show: the banner is still added, but the hide never runs,
        // so the banner stays visible after 25 s.
        act.finish();
        FrameLayout root = new FrameLayout(act);
        assertTrue(new TestBanner(true).show(act, root, Banners.AdStyle.DOWN));
        idle(25000);
        assertEquals(View.VISIBLE, root.getChildAt(0).getVisibility());
    }
}
