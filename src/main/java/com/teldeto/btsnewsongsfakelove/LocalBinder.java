/*
 * Holds its service only weakly, so a client that keeps the binder does not keep the service;
 * serviceRef.get() can return null.
 */
package com.teldeto.btsnewsongsfakelove;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: its clients reach the service through serviceRef.
 */
public class LocalBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	LocalBinder(final T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
