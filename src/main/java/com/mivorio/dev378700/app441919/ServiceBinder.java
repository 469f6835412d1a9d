/*
 * Wraps a Service in a Binder so a bound client can reach the service object; the weak reference
 * lets the service be collected while clients still hold the binder.
 */
package com.mivorio.dev378700.app441919;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client its service. The reference is weak, so it can yield null. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
