/*
 * Passes shutdown to every ControlListener that has registered, in registration order.
 */
package com.zaldenia.services.certificate.service;

import com.zaldenia.services.certificate.endpoints.ControlListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reparte las órdenes recibidas en /control entre los ControlListener registrados.
 */
public class ControlServer {

	/**
	 * CopyOnWriteArrayList lets a listener register while shutdown is looping; the loop goes over
	 * a snapshot, so a listener added during it is not called.
	 */
	private static final List<ControlListener> listeners = new CopyOnWriteArrayList<>();

	public static void addControlListener(ControlListener listener) {
		listeners.add(listener);
	}

	public static void shutdown() {
		// If one listener's onShutdown throws, the exception leaves this loop and the later
		// listeners are not called.
		for (ControlListener listener : listeners) {
			listener.onShutdown();
		}
	}
}
