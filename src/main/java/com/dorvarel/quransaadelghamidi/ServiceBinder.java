package com.dorvarel.quransaadelghamidi;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder each service returns from onBind: it hands the service itself to the connection,
 * through a weak reference so a connection kept too long does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceWeakReference;

	public ServiceBinder(T service) {
		serviceWeakReference = new WeakReference<T>(service);
	}
}
