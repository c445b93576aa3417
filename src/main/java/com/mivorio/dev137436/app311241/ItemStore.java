/*
 * Storage of ItemSlot values addressed by integer index.
 */
package com.mivorio.dev137436.app311241;

public interface ItemStore {
    ItemSlot get(int index);
    void set(int index, ItemSlot slot);
}
