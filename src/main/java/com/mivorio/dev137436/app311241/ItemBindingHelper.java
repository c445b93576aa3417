/*
 * A concrete subclass of the abstract ItemBindingUtils that adds no members.
 */
package com.mivorio.dev137436.app311241;

/**
 * The item binding helper of the RSS list.
 */
public class ItemBindingHelper extends ItemBindingUtils {
    public ItemBindingHelper() {
    }
}
