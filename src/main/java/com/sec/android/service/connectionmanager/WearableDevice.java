/*
 * Holds what the service knows about one watch. equals and hashCode use the address alone. In sets
 * and maps, a device with a different name or link feature counts as the same watch, and two
 * devices with a null address are equal.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothDevice;

import com.sec.android.service.connectionmanager.BTEvent.LinkFeature;

/**
 * A watch as the service keeps it: its address, name, link feature and BluetoothDevice. Two
 * devices are equal when their addresses are.
 */
public class WearableDevice {
	private String mAddress = null;
	private String mName = null;
	private LinkFeature mLinkFeature = LinkFeature.UNKOWN;
	private BluetoothDevice mBluetoothDevice = null;

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public LinkFeature getLinkFeature() {
		return mLinkFeature;
	}

	/**
	 * An unknown (null) link feature is kept as UNKOWN.
	 */
	public void setLinkFeature(LinkFeature linkFeature) {
		mLinkFeature = (linkFeature == null) ? LinkFeature.UNKOWN : linkFeature;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice device) {
		mBluetoothDevice = device;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WearableDevice)) {
			return false;
		}
		String address = ((WearableDevice) o).mAddress;
		// Null-aware comparison, matching hashCode's 0 for a null address.
		return (mAddress == null) ? address == null : mAddress.equals(address);
	}

	@Override
	public int hashCode() {
		return (mAddress == null) ? 0 : mAddress.hashCode();
	}
}
