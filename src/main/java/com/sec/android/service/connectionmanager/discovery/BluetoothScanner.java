/*
 * Base for scanners that share the default Bluetooth adapter, a Looper handed in by the subclass,
 * and a fixed maximum loop count of 3. Subclasses implement start, stop and isScanning on top of
 * the two discovery helpers.
 */
package com.sec.android.service.connectionmanager.discovery;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.sec.android.service.connectionmanager.util.DLog;

public abstract class BluetoothScanner {
	protected static String TAG = "BluetoothScanner";
	private static int DEFAULT_SCAN_LOOP_COUNT = 3;
	private Looper mLooper = null;
	private int mLoopCount = DEFAULT_SCAN_LOOP_COUNT;
	private BluetoothAdapter mBluetoothAdapter = null;

	protected BluetoothScanner(Looper looper) {
		mLooper = looper;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	protected Looper getScannerLooper() {
		return mLooper;
	}

	protected int getScanMaxLoopCount() {
		return mLoopCount;
	}

	protected BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * Returns false when there is no adapter or Bluetooth is off. A discovery already running is
	 * cancelled first so the new one starts over, and the result is that of startDiscovery.
	 */
	protected boolean startBluetoothScan() {
		boolean ret = false;
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				DLog.d_service(TAG,
						"Make the user enable BT if it isn't already");
				return ret;
			}
			if (mBluetoothAdapter.isDiscovering()) {
				DLog.d_service(TAG, "Bluetooth is discovering");
				mBluetoothAdapter.cancelDiscovery();
			}
			DLog.d_service(TAG, "Bluetooth Scan is started");
			ret = mBluetoothAdapter.startDiscovery();
		}
		return ret;
	}

	/**
	 * Returns false only when no adapter exists. With no discovery running there is nothing to
	 * cancel, so it reports true.
	 */
	protected boolean stopBluetoothScan() {
		boolean ret = false;
		if (mBluetoothAdapter == null)
			return ret;

		if (mBluetoothAdapter.isDiscovering()) {
			DLog.d_service(TAG, "Bluetooth is discovering");
			DLog.d_service(TAG, "Bluetooth Scan is stopped");
			ret = mBluetoothAdapter.cancelDiscovery();
		} else {
			ret = true;
		}
		return ret;
	}

	public abstract boolean startScan();

	public abstract boolean stopScan();

	public abstract boolean isScanning();
}
