/*
 * Stand-in for the accessory SDK's entry point, written for this project from its callers. The
 * SDK checks here that it can run on this device; the stand-in runs on every device.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

public class SA {
	public void initialize(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Invalid Context");
		}
	}
}
