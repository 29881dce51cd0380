/*
 * Gives bound clients a handle to their service without the binder keeping that service alive.
 */
package com.cymelin.moksaib;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service hands to its clients; it holds the service weakly. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
