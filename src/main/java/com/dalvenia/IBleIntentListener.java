package com.dalvenia;

/**
 * Receives the result code of the request to turn on Bluetooth.
 */
public interface IBleIntentListener {
	public void btEnableResult(int resultCode);
}
