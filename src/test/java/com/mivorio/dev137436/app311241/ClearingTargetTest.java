/*
 * Checks ClearingTarget without Robolectric: the request set on it is stored in the RequestHolder
 * it was built with and read back from there, and its size query reports Integer.MIN_VALUE for
 * both sides before throwing IllegalArgumentException.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.bumptech.glide.request.Request;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ClearingTargetTest {
    @Test
    public void requestIsStoredInTheHolderAndReturned() {
        // A dynamic proxy implements Request with every method returning null; only its identity
        // is compared.
        Request request = (Request) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Request.class}, (p, m, args) -> null);
        RequestHolder holder = new RequestHolder();
        ClearingTarget<Object> target = new ClearingTarget<>(holder);
        target.setRequest(request);
        assertSame(request, holder.getRequest());
        assertSame(request, target.getRequest());
    }

    @Test
    public void getSizeReportsMinValueThenThrows() {
        int[] size = new int[2];
        try {
            // The callback runs before the exception, so both sizes are recorded; fail() catches a
            // getSize that returns normally.
            new ClearingTarget<Object>(new RequestHolder()).getSize((w, h) -> {
                size[0] = w;
                size[1] = h;
            });
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(Integer.MIN_VALUE, size[0]);
            assertEquals(Integer.MIN_VALUE, size[1]);
        }
    }
}
