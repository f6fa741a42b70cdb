package com.selvolin.dev1;

import android.os.Binder;

/**
 * Binder for a service that runs in the same process; bound clients get the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Casting a bound IBinder to this class only works for binds in the same process.
     */
    public T getService() {
        return service;
    }
}
