/*
 * Adds an LE scan, reporting to the given callback, to the repeating classic scan. The LE scan
 * starts only after the first classic round has started, and it runs across all rounds.
 */
package com.sec.android.service.connectionmanager.discovery;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.sec.android.service.connectionmanager.util.DLog;

/**
 * Classic discovery rounds, with an LE scan that reports to the given callback while they run.
 */
public class LeNBluetoothScanner extends OnlyBluetoothScanner {
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

	public LeNBluetoothScanner(Looper looper, BluetoothAdapter.LeScanCallback leScanCallback) {
		super(looper);
		mLeScanCallback = leScanCallback;
	}

	@Override
	public synchronized boolean startScan() {
		boolean ret = super.startScan();
		// A null callback makes this a plain classic scan.
		if (ret && mLeScanCallback != null) {
			DLog.d_service(TAG, "LE Scan is started");
			getBluetoothAdapter().startLeScan(mLeScanCallback);
		}
		return ret;
	}

	@Override
	public synchronized boolean stopScan() {
		// endOfRound's call to stopScan also lands here, so the LE scan ends when the last round
		// does.
		if (getBluetoothAdapter() != null && mLeScanCallback != null) {
			getBluetoothAdapter().stopLeScan(mLeScanCallback);
		}
		return super.stopScan();
	}
}
