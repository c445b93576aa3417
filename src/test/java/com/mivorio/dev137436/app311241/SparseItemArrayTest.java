/*
 * Covers SparseItemArray's bounds-checked set and get, its size field, the objects the pool
 * creates, and value equality.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SparseItemArrayTest {
    @Test
    public void setGetAndSizeFollowTheHighestNonNullIndex() {
        SparseItemArray a = new SparseItemArray(4);
        ItemSlot x = new ItemSlot();
        a.set(2, x);
        // size becomes one past the highest index set, and setting that index back to null does
        // not shrink it.
        assertEquals(3, a.size);
        assertSame(x, a.get(2));
        assertNull(a.get(0));
        a.set(2, null);
        assertEquals(3, a.size);
        assertNull(a.get(2));
        // out of range: ignored on set, null on get
        a.set(-1, x);
        a.set(4, x);
        assertEquals(3, a.size);
        assertNull(a.get(-1));
        // Index 3 is in range but was never set, so get returns null.
        assertNull(a.get(3));
        assertNull(new SparseItemArray(4).get(0));
    }

    @Test
    public void pooledArraysStoreTheirItems() {
        SparseItemArray pooled = (SparseItemArray) new SparseItemPool().createObject();
        ItemSlot x = new ItemSlot();
        pooled.set(0, x);
        assertSame(x, pooled.get(0));
    }

    @Test
    public void equalsAndHashCodeCompareSizeAndItems() {
        ItemSlot x = new ItemSlot();
        SparseItemArray a = new SparseItemArray(4);
        SparseItemArray b = new SparseItemArray(4);
        a.set(1, x);
        b.set(1, x);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.set(0, new ItemSlot());
        assertNotEquals(a, b);
        // An array of capacity 5 holding the same item at the same index is still unequal.
        SparseItemArray wider = new SparseItemArray(5);
        wider.set(1, x);
        assertNotEquals(a, wider);
        // Neither null nor an object of another type is ever equal.
        assertNotEquals(a, null);
        assertNotEquals(a, "x");
    }
}
