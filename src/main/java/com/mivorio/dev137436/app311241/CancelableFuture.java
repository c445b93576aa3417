package com.mivorio.dev137436.app311241;

/** simple cancelable future
 */
public interface CancelableFuture extends Cancelable {
}
