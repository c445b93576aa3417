/*
 * Leaves creation, recycling and array allocation to subclasses and holds no state itself.
 */
package com.mivorio.dev137436.app311241;

/**
 * Base of a pool that creates, recycles and stores its objects in arrays of its own type.
 */
public abstract class ObjectPool {
    protected abstract Object createObject();

    protected abstract void recycleObject(Object recycleObj);

    protected abstract Object[] createArray(int size);
}
