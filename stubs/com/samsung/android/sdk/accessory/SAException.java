/*
 * Stand-in for the accessory SDK's SAException, written for this project from its callers.
 */
package com.samsung.android.sdk.accessory;

public class SAException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public SAException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
