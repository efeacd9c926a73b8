/*
 * Stand-in for the accessory SDK's SAException, written for this project from its callers: an
 * accessory SDK call failed, with the error code in its message's place.
 */
package com.samsung.android.sdk.accessory;

public class SAException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAException(int errorCode, String message) {
		super(message + " (" + errorCode + ")");
	}
}
