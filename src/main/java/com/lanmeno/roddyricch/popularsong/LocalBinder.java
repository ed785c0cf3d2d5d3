package com.lanmeno.roddyricch.popularsong;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Kept for the binder's whole life, so getService always returns this same instance.
     */
    private final S service;

    public LocalBinder(S service) { this.service = service; }

    public S getService() { return service; }
}
