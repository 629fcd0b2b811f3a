/*
 * Declares one callback, onShutdown, which takes no arguments and returns nothing.
 */
package com.zaldenia.services.certificate.endpoints;

public interface ControlListener {
	public void onShutdown();
}
