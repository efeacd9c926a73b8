/*
 * Base class for the per-profile handlers. Each instance owns a StateMachine for its ServiceType
 * and exposes requestMessage. requestMessage decodes the target device from the request bundle,
 * asks the state machine whether the command is allowed for that device, and forwards CMD_CONNECT,
 * CMD_DISCONNECT or CMD_CANCEL to the subclass hooks. Subclasses supply those hooks plus
 * initialize and terminate, and can use ConnectionRetryTask to repeat an action up to a limit.
 */
package com.sec.android.service.connectionmanager;

import android.content.Context;
import android.os.Bundle;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;

public abstract class ProfileHandler {
	protected static String TAG = "ProfileHandler";

	private ConnectionManager mConnectionManager = null;

	private ServiceType mType = null;

	private StateMachine mStateMachine = null;
	
	
	public final boolean requestMessage(CVMessage cvm){
		boolean result = false;
		Bundle bundle = cvm.getBundle();
		Bundle deviceBundle = bundle.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
		WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(deviceBundle);
		
		
		// A missing or unconvertible device bundle fails the request before the state machine is
		// consulted.
		if(device == null){
			return result;
		}
		
		int cmdID = cvm.getCmdID();
		// Commands the state machine rejects for this device count as success, not failure.
		// Available commands other than CMD_CONNECT, CMD_DISCONNECT and CMD_CANCEL return false.
		if(mStateMachine.checkIsAvailableCommand(device, cmdID) == true){
			switch(cmdID){
				case CMCommand.CMD_CONNECT:

						result = onConnectRequested(device, bundle);
					break;
				case CMCommand.CMD_DISCONNECT:

					result = onDisconnectRequested(device, bundle);
					break;
				case CMCommand.CMD_CANCEL:
					result = onCancelRequested(device, bundle);
					break;
			}
		} else {
			// Even Thought the request is not for this profile, do not cause failure for result
			// so set result to true
			result = true;
		}

		return result;
	}


	/**
	 * Create a handler for the given profile type. (e.g HFP, SPP...)
	 * 
	 * @param connectionManager
	 * @param type
	 */
	public ProfileHandler(ConnectionManager connectionManager, ServiceType type) {
		mConnectionManager = connectionManager;
		mType = type;
		// The state machine is created after mType is set, since it is built for that type.
		mStateMachine = new StateMachine(mConnectionManager, mType);
	}

	public Context getContext() {
		return mConnectionManager == null ? null : mConnectionManager.getApplicationContext();
	}

	/**
	 * Get ConnectionManager
	 * 
	 * @return ConnectionManager
	 */
	public ConnectionManager getConnectionManager() {
		return mConnectionManager;
	}
	
	/**
	 * Runs task for one device while retrying. Nothing happens until setMode(MODE_RETRY) is
	 * called, because the initial mode is MODE_UNKNOWN; every run still increments the counter.
	 */
	public abstract class ConnectionRetryTask implements Runnable {
		public static final int MODE_UNKNOWN = 0;
		public static final int MODE_RETRY = 1;
		public static final int MODE_NONE = 2;

		private static final int DEFAULT_RETRY_COUNT = 5;

		private int mRetryCount = 0;
		private int mMode = MODE_UNKNOWN;
		private int mMax = DEFAULT_RETRY_COUNT;

		private WearableDevice mDevice = null;

		public ConnectionRetryTask(WearableDevice device, int max) {
			mDevice = device;
			mMax = max;
			mRetryCount = 0;
		}
		
		public void reset(){
			mRetryCount = 0;
		}

		public int getRetryCount() {
			return mRetryCount;
		}

		public void setMode(int mode) {
			mMode = mode;
		}

		private void increase() {
			++mRetryCount;
		}

		/**
		 * With max 3, the runs that see counts 0, 1 and 2 call task, and the run that sees count 3
		 * calls endOfMaxRetryTask instead.
		 */
		private boolean shouldRetry() {
			return mMode == MODE_RETRY && mRetryCount < mMax ? true : false;
		}

		private boolean isMaxRetry() {
			return mMode == MODE_RETRY && mRetryCount >= mMax ? true
					: false;
		}
		
		public abstract void task(WearableDevice device);
		
		public abstract void endOfMaxRetryTask(WearableDevice device);

		/**
		 * Order matters: task and the max check both use the count from before this run's
		 * increment. After endOfMaxRetryTask the count is reset to 0 and then incremented, so it
		 * reads 1, and the mode stays MODE_NONE until setMode is called again.
		 */
		@Override
		public void run() {
			if ( shouldRetry() ) {
				task(mDevice);
			}
			if ( isMaxRetry() ) {
				endOfMaxRetryTask(mDevice);
				mMode = MODE_NONE;
				mRetryCount = 0;
			}
			increase();
		}
	}

	public abstract void initialize();
	public abstract void terminate();
	public abstract boolean onConnectRequested(WearableDevice device, Bundle bundle);
	public abstract boolean onCancelRequested(WearableDevice device, Bundle bundle);
	public abstract boolean onDisconnectRequested(WearableDevice device, Bundle bundle);
	public abstract boolean onConnectionEventReceived(WearableDevice device, Bundle bundle);
}
