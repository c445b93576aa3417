package com.mivorio.dev137436.app311241;

/**
 * Type of a list screen's item binding helper.
 */
public abstract class ItemBindingUtils {
}
