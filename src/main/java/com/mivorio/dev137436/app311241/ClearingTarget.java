package com.mivorio.dev137436.app311241;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

// stub target that only keeps its request in a RequestHolder;
// all other callbacks do nothing
public final class ClearingTarget<Z> implements com.bumptech.glide.request.target.Target<Z> {
    private RequestHolder delegate;
    public ClearingTarget(RequestHolder delegate) {
        this.delegate = delegate;
    }

    @Override
    public Request getRequest() {
        // Returns whatever request was last stored through setRequest.
        return delegate.getRequest();
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onResourceReady(Z resource, com.bumptech.glide.request.animation.GlideAnimation<? super Z> animation) {
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        // Reports Integer.MIN_VALUE for width and height, then always throws
        // IllegalArgumentException.
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void setRequest(Request request) {
        // Stored in the delegate so getRequest can return it later.
        delegate.setRequest(request);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
