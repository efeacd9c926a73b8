/*
 * Stand-in for the accessory SDK's SsdkUnsupportedException, written for this project from its
 * callers: the SDK can't be used on this device, for the reason its type tells.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mType;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
