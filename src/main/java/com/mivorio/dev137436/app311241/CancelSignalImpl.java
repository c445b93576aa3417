package com.mivorio.dev137436.app311241;

/**
 * Cancel signal handed to long saves and loads: start() requests the cancel, isStarted() tells it.
 */
public final class CancelSignalImpl implements Playable {
    private volatile boolean cancelled;

    @Override
    public void start() {
        cancelled = true;
    }

    @Override
    public boolean isStarted() {
        return cancelled;
    }
}
