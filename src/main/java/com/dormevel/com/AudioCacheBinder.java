/*
 * Wraps a service object so a client bound in the same process can take it back from the Binder.
 */
package com.dormevel.com;

import android.os.Binder;

/**
 * The Binder a service returns from onBind; a client in the same process takes the service from it.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
