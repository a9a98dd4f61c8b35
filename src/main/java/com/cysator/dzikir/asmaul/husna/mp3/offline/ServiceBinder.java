package com.cysator.dzikir.asmaul.husna.mp3.offline;

import android.os.Binder;

/**
 * The binder a service returns from onBind. It hands the service itself to the client that binds.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
