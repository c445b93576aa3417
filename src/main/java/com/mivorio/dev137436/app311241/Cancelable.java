package com.mivorio.dev137436.app311241;

/** simple cancelable task
 *
 */
public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
