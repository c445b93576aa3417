package com.mivorio.dev137436.app311241;

/**
 * A value stored in an ItemStore.
 */
public class ItemSlot {
}
