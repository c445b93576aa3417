/*
 * Lets a client bound in the same process reach the service object itself through the binder; the
 * reference is weak, so get() can return null.
 */
package com.mivorio.dev137436.app311241;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
