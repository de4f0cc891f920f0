/*
 * A Binder that holds its service only weakly, so the binder does not keep the service alive and
 * get() can return null.
 */
package com.rennono.RatSounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service in the same process. */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
