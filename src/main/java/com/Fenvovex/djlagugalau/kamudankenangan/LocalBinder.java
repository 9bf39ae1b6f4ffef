package com.Fenvovex.djlagugalau.kamudankenangan;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a client in the same process gets the service
 * itself from it.
 */
public class LocalBinder<T>
    extends Binder
{
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
