/*
 * Wraps a service so that a client bound in the same process can reach it.
 */
package com.ixlerel.dev333579.app652890;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every service here returns from onBind. A bound client takes the service itself from
 * service.get() and calls it directly.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service reachable; get() returns null once the service
     * has been collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
