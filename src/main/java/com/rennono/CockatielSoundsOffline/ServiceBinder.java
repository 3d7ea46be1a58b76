package com.rennono.CockatielSoundsOffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it. The reference is weak, so a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
