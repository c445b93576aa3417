/*
 * Lets one side request a stop that a running task polls.
 */
package com.mivorio.dev137436.app311241;

public interface CancelSignal {
    void cancel();
    boolean isCancelled();
}
