package com.Car.Horn.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/** The Binder that a service returns from onBind; a client in the same process gets the service. */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}
	/**
	 * Reachable only when the client shares the service's process.
	 */
	public T getService() {
		return service;
	}
}
