package com.dranelix.LaguThomasAryaOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it carries only a weak
 * reference to the service.
 *
 * @param <T> The service class.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null, because the binder can outlive the service it refers to.
     */
    public final WeakReference<T> serviceRef;

    /**
     * @param service The service the binder refers to.
     */
    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
