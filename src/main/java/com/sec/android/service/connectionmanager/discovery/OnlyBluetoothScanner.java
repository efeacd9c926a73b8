/*
 * Runs classic discovery in rounds on the given looper. Each round that starts posts mRoundTask,
 * which after SCAN_ROUND_TIME either starts the next round or ends the scan. mRoundCount counts
 * only rounds whose discovery started. startScan, stopScan, the round task and isScanning share
 * that state under the object's lock.
 */
package com.sec.android.service.connectionmanager.discovery;

import android.os.Handler;
import android.os.Looper;

import com.sec.android.service.connectionmanager.util.DLog;

/**
 * Classic discovery only, run again round after round on the given looper, for up to
 * getScanMaxLoopCount() rounds.
 */
public class OnlyBluetoothScanner extends BluetoothScanner {
	/**
	 * About the length of one classic discovery; the next round starts when it is up.
	 */
	private static final int SCAN_ROUND_TIME = 12000;

	private Handler mHandler = null;
	private boolean mScanning = false;
	private int mRoundCount = 0;

	private Runnable mRoundTask = new Runnable() {
		@Override
		public void run() {
			endOfRound();
		}
	};

	public OnlyBluetoothScanner(Looper looper) {
		super(looper);
		mHandler = new Handler(getScannerLooper());
	}

	/**
	 * Starts the first round; a scan already running starts over. False when discovery can't
	 * start, for example with Bluetooth off.
	 */
	@Override
	public synchronized boolean startScan() {
		mHandler.removeCallbacks(mRoundTask);
		mRoundCount = 0;
		mScanning = startRound();
		return mScanning;
	}

	private boolean startRound() {
		// A round that fails to start is not counted and posts no task, so no further round
		// follows.
		if (!startBluetoothScan()) {
			return false;
		}
		mRoundCount++;
		DLog.d_service(TAG, "scan round " + mRoundCount + " of " + getScanMaxLoopCount());
		mHandler.postDelayed(mRoundTask, SCAN_ROUND_TIME);
		return true;
	}

	private synchronized void endOfRound() {
		// Example with a maximum of 3: rounds start at about 0, 12 and 24 seconds, and the task at
		// 36 seconds calls stopScan. A round that fails to start ends the scan early.
		if (mRoundCount < getScanMaxLoopCount() && startRound()) {
			return;
		}
		DLog.d_service(TAG, "last scan round ended");
		stopScan();
	}

	@Override
	public synchronized boolean stopScan() {
		mHandler.removeCallbacks(mRoundTask);
		mScanning = false;
		return stopBluetoothScan();
	}

	/**
	 * In the last round the scan lasts as long as the discovery does, so the end of that discovery
	 * is the one that is passed on as the scan's end.
	 */
	@Override
	public synchronized boolean isScanning() {
		// Before the last round this is true even between two discoveries.
		return mScanning
				&& (mRoundCount < getScanMaxLoopCount() || getBluetoothAdapter().isDiscovering());
	}
}
