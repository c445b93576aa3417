/*
 * Fixed-capacity ItemSlot store in which each slot stays at the index it was set to. size is one
 * past the highest index that has ever held a non-null slot.
 */
package com.mivorio.dev137436.app311241;

import java.util.Arrays;

/** Items are stored at the index they are set to
 *
 */
public final class SparseItemArray implements ItemStore {
    /**
     * Allocated at full capacity on the first in-range set; null until then.
     */
    ItemSlot[] items;

    // maximum index value (i.e. max number of items)
    private int capacity;

    // number of items in the array
    int size;

    public SparseItemArray() {
        this(10);
    }

    public SparseItemArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public ItemSlot get(int index) {
        // Indexes at or beyond size return null, even when they are within capacity.
        if (index >= 0 && index < size) {
            return items != null ? items[index] : null;
        }
        return null;
    }

    @Override
    public void set(int index, ItemSlot slot) {
        if (index < 0 || index >= capacity)
            return;

        if (items == null)
            items = new ItemSlot[capacity];

        items[index] = slot;

        // Example with capacity 10: set(3, x) on an empty array makes size 4, and slots 0 to 2
        // read as null. set(3, null) afterwards leaves size at 4. set(10, x) is ignored.
        if (slot != null && index >= size)
            size = index + 1;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } // self check
        if (null == other) {
            return false;
        } // null check
        if (!getClass().equals(other.getClass())) {
            return false;
        } // type check and
        // cast
        final SparseItemArray data = (SparseItemArray) other;
        return Equality.intEquals(size, data.size)
                && Arrays.equals(items, data.items);
    }

    @Override
    public int hashCode() {
        return Hashing.hash(size + 851, items);
    }

    @Override
    public String toString() {
        String outputString = getClass().getName() + "{";
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                outputString += ", ";
            }
            // Lists every index below size, for example "{0:null, 1:...}".
            outputString += items[i] == null ? i + ":null" : i + ":" + items[i].toString();
        }
        outputString += "}";
        return outputString;
    }
}
