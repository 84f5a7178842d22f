/*
 * The weak reference does not keep the service alive, so serviceReference.get() returns null once
 * the service has been collected.
 */
package com.garlevel.alossi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; serviceReference gives the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
