/*
 * ObjectPool whose objects are SparseItemArray instances, each made with capacity 10.
 */
package com.mivorio.dev137436.app311241;

import android.support.v7.widget.RecyclerView;

public final class SparseItemPool extends ObjectPool {

    public RecyclerView.AdapterDataObserver observer;

    private int initialCapacity = 10;

    @Override
    protected Object createObject() {
        return new SparseItemArray(initialCapacity);
    }

    @Override
    protected void recycleObject(Object recycleObj) {
        SparseItemArray array = (SparseItemArray) recycleObj;
        if (array.items != null) {
            // release the stored items and reset the size
            while (array.size > 0)
            {
                array.items[--array.size] = null;
            }
        }
    }

    @Override
    protected Object[] createArray(int size) {
        return new SparseItemArray[size];
    }
}
