/*
 * Stand-in for the accessory SDK's SAPeerAgent, written for this project from its callers: the
 * agent on an attached accessory that a find-peer call found.
 */
package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAAccessory;

public class SAPeerAgent {
	private final SAAccessory mAccessory;

	SAPeerAgent(SAAccessory accessory) {
		mAccessory = accessory;
	}

	SAAccessory getAccessory() {
		return mAccessory;
	}
}
