package com.mivorio.dev137436.app311241;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

// stub target that only keeps its request in a RequestHolder;
// all other callbacks do nothing
public final class ClearingTarget<Z> implements com.bumptech.glide.f.b.i<Z> {
    private RequestHolder delegate;
    public ClearingTarget(RequestHolder delegate) {
        this.delegate = delegate;
    }

    @Override
    public b_2 a() {
        // Returns whatever request was last stored through a(b_2).
        return delegate.getRequest();
    }

    @Override
    public void a(Drawable placeholder) {
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void a(Z resource, com.bumptech.glide.f.a.c<? super Z> animation) {
    }

    @Override
    public void b(Drawable placeholder) {
    }

    @Override
    public void a(com.bumptech.glide.f.b.g cb) {
        // Reports Integer.MIN_VALUE for width and height, then always throws
        // IllegalArgumentException.
        cb.a(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    @Override
    public void a(b_2 request) {
        // Stored in the delegate so a() can return it later.
        delegate.setRequest(request);
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    @Override
    public void e_() {
    }
}
