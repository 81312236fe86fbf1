/*
 * A generic holder: the client casts the binder once and gets back a service object of the given
 * type.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.os.Binder;

/**
 * Returned from onBind so that a caller in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
