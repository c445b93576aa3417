package com.mivorio.dev137436.app311241;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Image target that applies an optional ColorMatrix filter to loaded drawables and keeps the last
 * result for start, stop and later matrix changes.
 */
public class ColorFilterTarget extends com.bumptech.glide.f.b.c {
    private ColorMatrix colorMatrix;
    private com.bumptech.glide.load.resource.a.b drawable;
    private int alpha = -1;

    public ColorFilterTarget(ImageView view, ColorMatrix colorMatrix) {
        super(view);
        this.colorMatrix = colorMatrix;
    }

    private void setDrawable(com.bumptech.glide.load.resource.a.b resource) {
        ((ImageView) h).setImageDrawable(resource);
    }

    public final void setColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        // The matrix is kept even when no drawable has loaded yet, and it applies to the next
        // loaded resource.
        if (drawable != null && colorMatrix != null) {
            // redraw drawable with new matrix
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(colorMatrix);
            // mutate() keeps the filter from reaching other drawables that share the same state.
            drawable.mutate();
            drawable.setColorFilter(cmcf);
            drawable.a(alpha);
            setDrawable(drawable);
        }
    }

    @Override
    public void a(Drawable errorDrawable) {
        super.a(errorDrawable);
    }

    @Override
    public void a(com.bumptech.glide.load.resource.a.b resource, com.bumptech.glide.f.a.c<? super com.bumptech.glide.load.resource.a.b> animation) {
        com.bumptech.glide.load.resource.a.b result;
        if (!resource.a()) {
            // A zero view height gives an infinite or NaN ratio, which fails the near-square test
            // and keeps the resource unchanged.
            float viewRatio = ((ImageView) this.h).getWidth() / (float) ((ImageView) this.h).getHeight();
            float drawableRatio = resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight();
            // nearly square view and drawable: wrap the drawable to fill the view width
            if (Math.abs(viewRatio - 1.0F) <= 0.05F && Math.abs(drawableRatio - 1.0F) <= 0.05F) {
                result = new com.bumptech.glide.f.b.h(resource, ((ImageView) this.h).getWidth());
            } else {
                result = resource;
            }
        } else {
            result = resource;
        }

        // set color filter, if any
        if (result != null && colorMatrix != null) {
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(colorMatrix);
            // The filter is set before super.a, so the first frame shown is already filtered.
            result.mutate();
            result.setColorFilter(cmcf);
        }
        super.a(result, animation);
        // Kept after display so setColorMatrix, b() and c() act on the shown resource.
        drawable = result;
        result.a(alpha);
        result.start();
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
    }

    @Override
    public final void a(com.bumptech.glide.load.resource.a.b resource) {
        this.setDrawable(resource);
    }

    @Override
    public final void b() {
       // b() and c() do nothing until a resource has loaded.
       if (drawable != null) {
           drawable.start();
       }
   }

    @Override
    public final void b(Drawable placeholder) {
        super.b(placeholder);
    }

    @Override
    public final void c() {
       if (drawable != null) {
           drawable.stop();
       }
    }

    @Override
    public final void c(Drawable drawable) {
        // Drawables passed here get the same filter as loaded resources.
        if (drawable != null && colorMatrix != null) {
            final ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(colorMatrix);
            drawable.mutate();
            drawable.setColorFilter(cmcf);
        }
        ((ImageView)h).setImageDrawable(drawable);
    }
}
