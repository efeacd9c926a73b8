/*
 * Manages the Bluetooth headset (HFP) profile for wearable devices on behalf of the connection
 * manager. initialize asks for the headset proxy asynchronously. Once the listener receives it,
 * devices the proxy already reports connected, and that are in the last-connected set, are marked
 * CONNECTED in the wearable state. A connect request creates or resets a per-address retry task,
 * stops any running auto-connection, and posts a per-address ConnectionTask 500 ms later; that
 * task marks the device CONNECTING and calls the proxy. Connection events then re-post the retry
 * task or drop it, and when it reports its limit reached a recovery auto-connect command is
 * posted; disconnect, cancel and terminate clear the pending tasks.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.recovery.AutoConnectSet;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * HFP profile handler
 */
public class HFPHandler extends ProfileHandler {
	private static String TAG = "HFP" + ProfileHandler.TAG;

	/**
	 * Delay before a ConnectionTask runs; because connect removes the pending post first, several
	 * requests within this window produce only one proxy call.
	 */
	private static final int CONNECT_DELAY_TIME = 500;
	/**
	 * Wait after a failed attempt (previous state CONNECTING, new state DISCONNECTED) before the
	 * retry task is posted again.
	 */
	private static final int HFP_RETRY_DELAY_TIME = 1000;  //1s
	/**
	 * Maximum handed to each HFPConnectionRetryTask; how attempts are counted against it is
	 * decided by ConnectionRetryTask.
	 */
	private static final int HFP_RETRY_COUNT = 2;

	/**
	 * Recovery is only deferred to a later pass of the main looper, not timed.
	 */
	private static final int START_RECOVERY_DELAY_TIME = 1;  // 1 ms

	/**
	 * Headset proxy: null until onServiceConnected, and null again after onServiceDisconnected or
	 * terminate; connect, Disconnect, updateConnectedState and isHfpConnected all check it before
	 * use.
	 */
	private BluetoothHeadset mBluetoothHeadset = null;
	/*
	 * Handler for delayed task
	 */
	private Handler mHandler = null;
	/**
	 * Retry tasks keyed by device address. An entry for an address means retries are active for
	 * it, which is what onConnectionEventReceived tests first.
	 */
	private HashMap<String, ProfileHandler.ConnectionRetryTask> mConnectionRetryTaskMap;
	/**
	 * One ConnectionTask per address, reused so that removeCallbacks can find and cancel the same
	 * Runnable that was posted.
	 */
	private HashMap<String, ConnectionTask> mConnectionTaskMap;

	/**
	 * Posts StartRecoveryTask; terminate clears its queue together with mHandler's.
	 */
	private Handler mStartRecoverHandler;

	/**
	 * Constructor
	 * @param connManager connection manager
	 */
	public HFPHandler(ConnectionManager connManager) {
		super(connManager, BTEvent.ServiceType.HFP);
		mConnectionRetryTaskMap = new HashMap<String, ConnectionRetryTask>();
		mConnectionTaskMap = new HashMap<String, ConnectionTask>();

		mHandler = new Handler(ConnectionManager.getCMMainLooper());

		mStartRecoverHandler = new Handler(getConnectionManager().getMainLooper());

	}

	/**
	 * Receives the proxy requested in initialize; callbacks for profiles other than HEADSET are
	 * ignored.
	 */
	private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (BluetoothProfile.HEADSET == profile) {
				mBluetoothHeadset = (BluetoothHeadset) proxy;

				/* add for if already connected [CMWS] */
				initWearableState(mBluetoothHeadset);
			}
		}
		@Override
		public void onServiceDisconnected(int profile) {
			if (BluetoothProfile.HEADSET == profile) {
				mBluetoothHeadset = null;
			}
		}
	};

	@Override
	public void initialize() {
		DLog.d_service(TAG, "initialize");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (null != btAdapter) {
			btAdapter.getProfileProxy(getContext(), mServiceListener, BluetoothProfile.HEADSET);
		}
	}

	/**
	 * The parameter hides the field of the same name. A device is marked CONNECTED only when the
	 * proxy lists it and its address is in the last-connected set; it is added to the requested
	 * list before its state is set. If either list is empty, only a log line is written.
	 */
	private void initWearableState(
			BluetoothHeadset mBluetoothHeadset) {
		DLog.d_service(TAG, "[CMWS] init Wearable State (HFP)");
		List<BluetoothDevice> devicelist = mBluetoothHeadset.getConnectedDevices();

		if(devicelist!=null && !devicelist.isEmpty()){
			DLog.d_service(TAG, "[CMWS] get AC device list for HFP");
			Set<String> AcDevices = getConnectionManager().getWearableState().getLastConnectedDeviceAddr();

			if(AcDevices!=null && !AcDevices.isEmpty()) {
				for (BluetoothDevice device : devicelist) {
					DLog.d_service(TAG, "[CMWS] Adapter connected device address: " + device.getAddress());
					WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
					if(wDevice!=null && AcDevices.contains(wDevice.getAddress())) {
						getConnectionManager().getWearableState().putRequestedDeviceList(wDevice.getAddress());
						DLog.d_service(TAG, "[CMWS] Set already HFP connected device to Wearable State : " + wDevice.getAddress());
						getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.HFP, BTEvent.ServiceState.CONNECTED);
					}
				}
			} else {
				DLog.d_service(TAG, "[CMWS] No AC device for HFP");
			}
		} else {
			DLog.d_service(TAG, "[CMWS] No HFP connected device");
		}
	}

	@Override
	public void terminate() {
		DLog.d_service(TAG, "terminate");
		mConnectionRetryTaskMap.clear();
		mConnectionTaskMap.clear();
		mHandler.removeCallbacksAndMessages(null);
		mStartRecoverHandler.removeCallbacksAndMessages(null);

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(null != btAdapter) {
			btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
		}
		mBluetoothHeadset = null;
	}

	/* add for if already connected [CMWS] */
	public void updateConnectedState(BluetoothDevice device) {
		DLog.d_service(TAG, "[CMWS] update Connected State (HFP)");
		if(device == null){
			return;
		}

		if(mBluetoothHeadset == null) {
			DLog.d_service(TAG, "[CMWS] BluetoothHeadset is null");
			return;
		}

		List<BluetoothDevice> devicelist = mBluetoothHeadset.getConnectedDevices();

		if(devicelist==null || devicelist.isEmpty()){
			DLog.d_service(TAG, "[CMWS] No HFP connected device");
			return;
		}

		for (BluetoothDevice bDevice : devicelist) {
			String address = bDevice.getAddress();
			String targetAddr = device.getAddress();

			// A null address on any listed device ends the whole scan, not just that entry.
			if(address == null || targetAddr ==null) {
				return;
			}

			if(address.equals(targetAddr)) {
				DLog.d_service(TAG, "[CMWS] Set HFP connected device to Wearable State : " + targetAddr);
				WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
				getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.HFP, BTEvent.ServiceState.CONNECTED);
			}
		}
	}

	@Override
	public boolean onConnectRequested(WearableDevice device, Bundle data) {
		DLog.d_service(TAG, "onConnectRequested");

		boolean result = false;
		if (null == device) {
			DLog.w_service(TAG, "device is null!!");
		} else {
			// The retry task is created once per address; reset and MODE_RETRY make every new request
			// start a fresh retry cycle.
			if(false == mConnectionRetryTaskMap.containsKey(device.getAddress())) {
				ConnectionRetryTask temp = new HFPConnectionRetryTask(device, HFP_RETRY_COUNT);
				mConnectionRetryTaskMap.put(device.getAddress(), temp);
			}

			ConnectionRetryTask task = mConnectionRetryTaskMap.get(device.getAddress());
			task.reset();

			task.setMode(ConnectionRetryTask.MODE_RETRY);

			// True here only means a connection attempt was scheduled, not that the link is up.
			result = connect(device);
		}
		return result;
	}

	/**
	 * Returns whether HFP is connected with the given device.
	 * @param device wearable device
	 * @return true if the headset proxy reports the device as connected
	 */
	public boolean isHfpConnected(WearableDevice device) {

		if(mBluetoothHeadset != null && mBluetoothHeadset.getConnectionState(BluetoothDeviceConverter.convertToBluetoothDevice(device)) == BluetoothProfile.STATE_CONNECTED) {
			return true;
		}
		return false;

	}

	private boolean connect(WearableDevice device) {
		DLog.d_service(TAG, "Connect");
		boolean result = false;

		if (device == null) {
			DLog.w_service(TAG, "[HFPCONNECTION] Devcice is null");
			return result;
		}

		boolean isBonded = getConnectionManager().getWearableState().isBonded(device);
		// Unbonded devices are refused before anything is posted or any auto-connection is
		// stopped.
		if (false == isBonded) {
			DLog.w_service(TAG, "[HFPCONNECTION] Devcice is unbonded");
			return result;
		}
		if (mBluetoothHeadset == null) {
			DLog.w_service(TAG, "[HFPCONNECTION] BluetoothHeadset is null");
			return result;
		}
		// A running auto-connection for this device is told to stop before our own attempt is
		// scheduled.
		stopAutoConnection(device);
		String address = device.getAddress();

		if(false == mConnectionTaskMap.containsKey(address)) {
			ConnectionTask temp = new ConnectionTask(device.getBluetoothDevice());
			mConnectionTaskMap.put(address, temp);
		}

		ConnectionTask task = mConnectionTaskMap.get(address);
		DLog.d_service(TAG, "[HFPCONNECTION]" + CONNECT_DELAY_TIME + "ms delay..");
		// Removing first makes a repeated request restart the 500 ms delay instead of queuing a
		// second attempt.
		mHandler.removeCallbacks(task);
		mHandler.postDelayed(task, CONNECT_DELAY_TIME);

		result = true;

		return result;
	}

	/**
	 * Runs on mHandler via ConnectionTask and returns the proxy's connect result. It returns false
	 * when the adapter is disabled, when the wearable state is already CONNECTED, or when anything
	 * is thrown (a null adapter included). CONNECTING is recorded before the proxy call, and
	 * onConnectionEventReceived retries only when the previous state it is given is CONNECTING.
	 */
	private boolean hfpConnect(BluetoothDevice device) {
		boolean result = false;
		if (null == device) {
			return result;
		}

		try {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter.isEnabled()) {
				// check current connection state of HFP
				WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
				BTEvent.ServiceState curState = getConnectionManager().getWearableState().getServiceState(wDevice,
						BTEvent.ServiceType.HFP);
				DLog.d_service(TAG, "Current Connection State(HFP): " + curState.name());

				if(curState == BTEvent.ServiceState.CONNECTED) {
					DLog.d_service(TAG, "Aleady connected(HFP): " + device.getAddress() );
				} else {
					// set state
					DLog.d_service(TAG, "Connection HFP state changed to CONNECTING");
					getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.HFP, BTEvent.ServiceState.CONNECTING);
					result = mBluetoothHeadset.connect(device);
				}
			}
		} catch (Exception e) {
			DLog.w_service(TAG, "Exception: HFP connect "+ e);
		} catch (Error err) {
			DLog.w_service(TAG, "Error: HFP connect "+ err);
		}

		return result;
	}


	@Override
	public boolean onCancelRequested(WearableDevice device, Bundle data) {
		DLog.d_service(TAG, "onCancelRequested");
		return disconnectRequested(device, data);
	}

	@Override
	public boolean onDisconnectRequested(WearableDevice device, Bundle data) {
		DLog.d_service(TAG, "onDisconnectRequested");
		return disconnectRequested(device, data);
	}

	/**
	 * Shared by cancel and disconnect. Removing the retry entry means later events for this
	 * address return true without retrying, and removing the ConnectionTask stops a connect still
	 * inside its 500 ms delay.
	 */
	private boolean disconnectRequested(WearableDevice device, Bundle data) {
		boolean result = false;
		if (null == device) {
			DLog.w_service(TAG, "device is null!!");
			return result;
		}
		ConnectionRetryTask task = mConnectionRetryTaskMap.get(device.getAddress());
		if(null != task) {
			mHandler.removeCallbacks(task);
		}
		mConnectionRetryTaskMap.remove(device.getAddress());

		ConnectionTask cTask = mConnectionTaskMap.get(device.getAddress());
		if(null != cTask) {
			mHandler.removeCallbacks(cTask);
		}
		mConnectionTaskMap.remove(device.getAddress());

		result = Disconnect(device);

		return result;
	}

	/**
	 * Returns false when the proxy is null or the wearable state already reads DISCONNECTED.
	 * Otherwise it marks DISCONNECTING and returns the proxy's disconnect result; anything thrown
	 * is logged and yields false.
	 */
	private boolean Disconnect(WearableDevice device) {
		DLog.d_service(TAG, "Disconnect");
		boolean result = false;

		if(device == null || mBluetoothHeadset == null) {
			return result;
		}

		BluetoothDevice bDevice = device.getBluetoothDevice();

		try {
			BTEvent.ServiceState curState = getConnectionManager().getWearableState().getServiceState(device,
					BTEvent.ServiceType.HFP);
			DLog.d_service(TAG, "Current Connection State(HFP): " + curState.name());

			if(curState == BTEvent.ServiceState.DISCONNECTED) {
				DLog.d_service(TAG, "Aleady disconnected(HFP): " + device.getAddress() );
			} else {
				WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(bDevice);
				getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.HFP, BTEvent.ServiceState.DISCONNECTING);
				DLog.d_service(TAG, "Connection HFP state changed to DISCONNECTING");
				result = mBluetoothHeadset.disconnect(bDevice);
			}
		} catch (Exception e) {
			DLog.d_service(TAG, "Exception");
		} catch (Error err) {
			DLog.d_service(TAG, "Error");
		}

		return result;
	}



	@Override
	public boolean onConnectionEventReceived(WearableDevice device, Bundle data) {
		DLog.d_service(TAG, "onConnectionEventReceived");
		boolean result = false;
		if (null == device) {
			DLog.w_service(TAG, "device is null!!");
			return result;
		}

		if (false == mConnectionRetryTaskMap.containsKey(device.getAddress())) {
			// do not doing retry....
			return true;
		}
		ConnectionRetryTask task = mConnectionRetryTaskMap.get(device.getAddress());
		if(null != task) {
			// check auto connection is running!.. if running ( retry stop )
			boolean isRunning = isAutoConnectionRunning(device.getAddress());

			// if auto recovery running...then skip retry
			if(isRunning) {
				DLog.d_service(TAG, "retry stop!! auto connection is running!!");
				mConnectionRetryTaskMap.remove(device.getAddress());
			} else {
				// data must not be null on this path, because it is read without a check.
				String prevState = data.getString("BUNDLE_CMKEY_STRING_PREVIOUS_SERVICESTATE");
				String state = data.getString("BUNDLE_CMKEY_STRING_SERVICESTATE");

				if (BTEvent.ServiceState.CONNECTING.name().equals(prevState) && BTEvent.ServiceState.DISCONNECTED.name().equals(state)) {
					mHandler.removeCallbacks(task);
					mHandler.postDelayed(task, HFP_RETRY_DELAY_TIME);
				} else if (BTEvent.ServiceState.CONNECTED.name().equals(state)) {
					DLog.d_service(TAG, "retry stop : " + state);
					mConnectionRetryTaskMap.remove(device.getAddress());
				}
				result = true;
			}
		}
		return result;
	}

	/*
	 * if started auto connection... before connect
	 */
	private void stopAutoConnection(WearableDevice device) {
		DLog.d_service(TAG, "[Accessory] stopAutoConnection requst");
		if(device == null) {
			DLog.d_service(TAG, "[Accessory] stopAutoConnection : device is null");
			return;
		}

		boolean isRunning = isAutoConnectionRunning(device.getAddress());
		if(isRunning) {
			Bundle request = new Bundle();
			Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
			request.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
			request.putString("AUTO_CONNECTION_STRING_STEP", "STOP_AUTO_CONNECTION");
			// post stop command
			getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, request);
		}
	}

	/**
	 * Reads the auto-connection flag from the device's AutoConnectSet; a null or empty address, or
	 * no set for the address, counts as not running.
	 */
	private boolean isAutoConnectionRunning(String address) {
		if(address == null || address.isEmpty()) {
			DLog.w_service(TAG, "[CMAC][HFP][RETRY] address is null!!");
			return false;
		}

		AutoConnectSet deviceSet = getConnectionManager().getWearableState().getACDeviceSet(address);
		if(deviceSet == null) {
			DLog.d_service(TAG, "[CMAC][HFP][RETRY] deviceSet is null!!");
			return false;
		}

		boolean AC_Flag = deviceSet.getAutoConnectionFlag();
		DLog.d_service(TAG, "[CMAC][HFP][RETRY] isAutoConnectionRunning : " + AC_Flag);

		return AC_Flag;
	}

	/**
	 * Each retry goes back through connect, so it repeats the bonded and proxy checks, stops
	 * auto-connection and waits another 500 ms.
	 */
	class HFPConnectionRetryTask extends ConnectionRetryTask {

		public HFPConnectionRetryTask(WearableDevice device, int max) {
			super(device, max);
		}

		@Override
		public void task(WearableDevice device) {
			DLog.d_service(TAG, "[CMAC][HFP][RETRY] retry count : " + getRetryCount());
			connect(device);
		}

		@Override
		public void endOfMaxRetryTask(WearableDevice device) {
			DLog.d_service(TAG, "end of max retry task");
			mConnectionRetryTaskMap.remove(device.getAddress());

			getConnectionManager().getWearableState().setBREDRConnectingFlag(BluetoothDeviceConverter.convertToBluetoothDevice(device), false);

			StartRecoveryTask recoveryTask = new StartRecoveryTask(device);
			mStartRecoverHandler.postDelayed(recoveryTask, START_RECOVERY_DELAY_TIME);

		}
	}

	/**
	 * Carries only the BluetoothDevice, so the wearable-state lookup happens in hfpConnect when
	 * the task runs.
	 */
	class ConnectionTask implements Runnable {
		private BluetoothDevice mDevice = null;

		/**
		 * Constructor
		 * @param device Bluetooth device to connect
		 */
		public ConnectionTask(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			hfpConnect(mDevice);
		}
	}

	/**
	 * Requests REQUEST_RECOVERY auto-connect for the device, but only if Bluetooth is on when the
	 * task runs; if it is off, only a log line is written.
	 */
	class StartRecoveryTask implements Runnable {
		WearableDevice wDevice = null;

		public StartRecoveryTask(WearableDevice device) {
			wDevice = device;
		}

		private void startRecovery(WearableDevice device) {

			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

			if(btAdapter != null && btAdapter.isEnabled()) {
				DLog.d_service(TAG, "[CMSC][RETRY]  startRecovery: unset BR/EDR Connecting Flag");
				// The flag is cleared from the stored wDevice while the bundle is built from the
				// parameter; run passes wDevice, so both refer to the same device.
				getConnectionManager().getWearableState().setBREDRConnectingFlag(BluetoothDeviceConverter.convertToBluetoothDevice(wDevice), false);

				DLog.d_service(TAG, "[CMAC][HFP][RETRY] start Auto Connection!! (in HFPConnectionRetryTask)");
				Bundle bundle = new Bundle();
				Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
				bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
				bundle.putString("AUTO_CONNECTION_STRING_STEP", "REQUEST_RECOVERY");
				getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, bundle);
			} else {
				DLog.d_service(TAG, "[CMAC][RETRY] BT OFF - Recovery will not be started");
			}
		}

		@Override
		public void run() {
			startRecovery(wDevice);

		}
	}
}
