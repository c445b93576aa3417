/*
 * Glide image-view target that shows loaded drawables through an optional ColorMatrix filter and
 * lets the matrix be changed after loading. onResourceReady chooses the resource to show, filters
 * it and hands it to the base class. It then keeps the resource in the drawable field and starts
 * it with the stored loop count. setColorMatrix, onStart and onStop act on that kept drawable.
 * Drawables passed to the public setDrawable, such as placeholders, are filtered as they are set.
 */
package com.mivorio.dev137436.app311241;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorFilterTarget extends com.bumptech.glide.request.target.GlideDrawableImageViewTarget {
    private ColorMatrix colorMatrix;
    private com.bumptech.glide.load.resource.drawable.GlideDrawable drawable;
    private int loopCount = com.bumptech.glide.load.resource.drawable.GlideDrawable.LOOP_FOREVER;

    public ColorFilterTarget(ImageView view, ColorMatrix colorMatrix) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    /**
     * Overload Java picks for GlideDrawable arguments (setColorMatrix, setResource). It shows the
     * drawable unchanged, because its filter is already applied before these calls.
     */
    private void setDrawable(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
        view.setImageDrawable(resource);
    }

    public final void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        if (drawable != null && colorMatrix != null) {
            // redraw drawable with new matrix
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(colorMatrix);
            // Mutating first keeps the filter on this drawable instead of on constant state shared
            // with other drawables of the same image.
            drawable.mutate();
            drawable.setColorFilter(cmcf);
            drawable.setLoopCount(loopCount);
            setDrawable(drawable);
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> animation) {
        com.bumptech.glide.load.resource.drawable.GlideDrawable result;
        if (!resource.isAnimated()) {
            // Both ratios are width divided by height. A value near 1 means the shape is nearly
            // square.
            float viewRatio = this.view.getWidth() / (float) this.view.getHeight();
            float drawableRatio = resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight();
            // nearly square view and drawable: wrap the drawable to fill the view width
            if (Math.abs(viewRatio - 1.0F) <= 0.05F && Math.abs(drawableRatio - 1.0F) <= 0.05F) {
                result = new com.bumptech.glide.request.target.SquaringDrawable(resource, this.view.getWidth());
            } else {
                result = resource;
            }
        } else {
            result = resource;
        }

        // set color filter, if any
        if (result != null && colorMatrix != null) {
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(colorMatrix);
            // The filter is set before super.onResourceReady, so the first frame shown is already filtered.
            result.mutate();
            result.setColorFilter(cmcf);
        }
        // The base class displays the result through setResource, which goes to the private
        // overload, so the image is not filtered twice.
        super.onResourceReady(result, animation);
        // Kept after display so setColorMatrix, onStart and onStop act on the shown resource.
        drawable = result;
        // The loop count is applied before start so an animated image loops as configured.
        result.setLoopCount(loopCount);
        result.start();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public final void setResource(com.bumptech.glide.load.resource.drawable.GlideDrawable resource) {
        this.setDrawable(resource);
    }

    @Override
    public final void onStart() {
       // onStart and onStop do nothing until a resource has loaded.
       if (drawable != null) {
           drawable.start();
       }
   }

    @Override
    public final void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    @Override
    public final void onStop() {
       if (drawable != null) {
           drawable.stop();
       }
    }

    @Override
    public final void setDrawable(Drawable drawable) {
        // Filtered here so placeholders and error drawables set through the base class match the
        // loaded image.
        if (drawable != null && colorMatrix != null) {
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(colorMatrix);
            drawable.mutate();
            drawable.setColorFilter(cmcf);
        }
        view.setImageDrawable(drawable);
    }
}
