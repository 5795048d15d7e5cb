package com.Pelbero.sansinternet;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The reference is weak, so get() returns null once
 * the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final Reference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly so the service can be collected while clients still hold the binder.
        serviceRef = new WeakReference<>(service);
    }
}
