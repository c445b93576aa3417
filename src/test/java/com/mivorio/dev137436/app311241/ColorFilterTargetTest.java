/*
 * Checks ColorFilterTarget, which puts a loaded Glide drawable into an ImageView, gives it a color
 * filter built from its matrix, and starts and stops it with the target's lifecycle. StillDrawable
 * reports a fixed intrinsic size and records the filter and running state it receives; view()
 * gives an ImageView laid out to a given size so the target can compare shapes. assertMatrix reads
 * the filter's matrix back and compares arrays exactly.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.SquaringDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorFilterTargetTest {
    /** A still image of a given size that records the filter it gets. */
    static final class StillDrawable extends GlideDrawable {
        /**
         * Intrinsic size the target reads when deciding whether to square the drawable.
         */
        final int w, h;
        ColorFilter filter;
        /**
         * Set by start and stop, so tests see the target's lifecycle calls reach the drawable.
         */
        boolean running;

        StillDrawable(int w, int h) {
            this.w = w;
            this.h = h;
        }

        @Override public boolean isAnimated() { return false; }
        @Override public void setLoopCount(int loopCount) { }
        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter cf) { filter = cf; }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public int getIntrinsicWidth() { return w; }
        @Override public int getIntrinsicHeight() { return h; }
    }

    private static ImageView view(int w, int h) {
        ImageView v = new ImageView(RuntimeEnvironment.getApplication());
        // Layout gives the view its width and height without a window, which the near-square check
        // needs.
        v.layout(0, 0, w, h);
        return v;
    }

    private static void assertMatrix(ColorMatrix expected, ColorFilter filter) {
        ColorMatrix actual = new ColorMatrix();
        ((ColorMatrixColorFilter) filter).getColorMatrix(actual);
        assertArrayEquals(expected.getArray(), actual.getArray(), 0f);
    }

    @Test
    public void filterIsAppliedToTheLoadedDrawableAndKeptForLaterMatrixChanges() {
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0f);
        ImageView v = view(200, 100);
        ColorFilterTarget target = new ColorFilterTarget(v, grey);
        StillDrawable d = new StillDrawable(40, 30);
        // Once ready the drawable is shown unwrapped (200x100 view), filtered grey and started.
        target.onResourceReady(d, null);
        assertSame(d, v.getDrawable());
        assertMatrix(grey, d.filter);
        assertTrue(d.running);

        ColorMatrix red = new ColorMatrix();
        red.setScale(1f, 0f, 0f, 1f);
        // A later matrix change refilters the drawable already shown, without replacing it in the
        // view.
        target.setColorMatrix(red);
        assertMatrix(red, d.filter);
        assertSame(d, v.getDrawable());
        // onStop and onStart are passed on to the drawable.
        target.onStop();
        assertFalse(d.running);
        target.onStart();
        assertTrue(d.running);
    }

    @Test
    public void nearSquareViewAndDrawableGetSquared() {
        // View 100x103 and drawable 50x52 are both near square, so the target wraps the drawable
        // in a SquaringDrawable sized to the view's width, 100x100.
        ImageView v = view(100, 103);
        StillDrawable d = new StillDrawable(50, 52);
        new ColorFilterTarget(v, null).onResourceReady(d, null);
        assertTrue(v.getDrawable() instanceof SquaringDrawable);
        assertTrue(v.getDrawable().getIntrinsicWidth() == 100 && v.getDrawable().getIntrinsicHeight() == 100);

        ImageView wide = view(100, 103);
        // Same view but a 50x60 drawable, which is not near square, so it is shown as it is.
        StillDrawable notSquare = new StillDrawable(50, 60);
        new ColorFilterTarget(wide, null).onResourceReady(notSquare, null);
        assertSame(notSquare, wide.getDrawable());
    }
}
