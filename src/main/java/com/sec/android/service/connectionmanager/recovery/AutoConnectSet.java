/*
 * Per-device holder for a GATT object, an auto-connection flag, a GATT try count and an RSSI flag.
 * RecoveryHandler reads it through WearableState.getACDeviceSet and writes it back with
 * updateACdeviceSet.
 */
package com.sec.android.service.connectionmanager.recovery;

import android.bluetooth.BluetoothGatt;

public class AutoConnectSet {
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * isAutoConnectionRunning in RecoveryHandler reports this flag, and a missing set counts as
	 * false.
	 */
	private boolean mIsAutoConnection = false;
	private int mGattObjectTry = 0;
	private boolean mIsReceivedRSSIValue = false;
	
	public void setBluetoothGatt(BluetoothGatt gatt) {
		mBluetoothGatt = gatt;
	}
	
	public void setAutoConnectionFlag(boolean value) {
		mIsAutoConnection = value;
	}

	public void setGattObjectTryCnt(int count) {
		mGattObjectTry = count;
	}

	public void setRSSIVFlag(boolean value) {
		mIsReceivedRSSIValue = value;
	}
	
	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	public boolean getAutoConnectionFlag() {
		return mIsAutoConnection;
	}
	
	public int getGattObjectTryCnt() {
		return mGattObjectTry;
	}
	
	public boolean getRSSIVFlag() {
		return mIsReceivedRSSIValue;
	}
}
