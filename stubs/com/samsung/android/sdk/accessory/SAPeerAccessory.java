/*
 * Stand-in for the accessory SDK's SAPeerAccessory, written for this project from its callers: an
 * accessory attached through the accessory framework.
 */
package com.samsung.android.sdk.accessory;

import com.samsung.accessory.api.SAAccessory;

public class SAPeerAccessory {
	private final SAAccessory mAccessory;

	public SAPeerAccessory(SAAccessory accessory) {
		mAccessory = accessory;
	}

	public String getAddress() {
		return mAccessory.getAddress();
	}

	public long getId() {
		return mAccessory.getId();
	}

	public String getName() {
		return mAccessory.getName();
	}

	public String getProductId() {
		return mAccessory.getProductId();
	}

	public int getTransportType() {
		return mAccessory.getTransportType();
	}

	public String getVendorId() {
		return mAccessory.getVendorId();
	}
}
