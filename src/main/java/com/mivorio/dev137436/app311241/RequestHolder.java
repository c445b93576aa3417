package com.mivorio.dev137436.app311241;

import com.bumptech.glide.request.Request;

/**
 * Keeps the Glide request of a ClearingTarget.
 */
public class RequestHolder {
    private Request request;

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
