/*
 * A one-shot cancel flag: once set, it is never cleared.
 */
package com.mivorio.dev137436.app311241;

/**
 * Cancel signal handed to long saves and loads: cancel() requests the cancel, isCancelled() tells it.
 */
public final class CancelSignalImpl implements CancelSignal {
    /**
     * Volatile, so a cancel made on one thread is seen by the worker thread that polls it.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
