/*
 * Wraps a service in a binder for clients in the same process, who reach the service through
 * serviceReference.
 */
package com.evretec.morsecode.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds its service weakly so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
