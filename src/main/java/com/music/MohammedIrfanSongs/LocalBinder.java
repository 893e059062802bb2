/*
 * Wraps a service object in a Binder so that a client in the same process can get the object back
 * through getService.
 */
package com.music.MohammedIrfanSongs;

import android.os.Binder;

/**
 * Hands a service to a client bound from the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
