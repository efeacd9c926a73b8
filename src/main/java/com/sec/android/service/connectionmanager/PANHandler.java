/*
 * Handles the PAN profile for wearable devices by turning Bluetooth tethering on or off.
 * initialize requests the PAN proxy asynchronously. Once the listener receives it, devices already
 * connected over PAN are marked CONNECTED in the wearable state; until then, connect and
 * disconnect requests fail. Connect requests from the wearable side also report their outcome
 * through the data exchanger.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;

import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.List;

public class PANHandler extends ProfileHandler {

	private static String TAG = "PANHandler";
	private BluetoothPan mbluetoothPan = null;
	/**
	 * True only when the last successful connect request switched tethering on itself; false when
	 * tethering was already on.
	 */
	private boolean isWearableRequest = false;

	public PANHandler(ConnectionManager connectionManager) {
		super(connectionManager, ServiceType.PAN);
	}

	private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (BluetoothProfile.PAN == profile) {
				mbluetoothPan = (BluetoothPan) proxy;
				// Seeds the wearable state with links that existed before this handler got the
				// proxy, since no connect request was seen for them.
				initWearableState(mbluetoothPan);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (BluetoothProfile.PAN == profile) {
				// With the proxy cleared, later connect requests fail and disconnect requests
				// return false.
				mbluetoothPan = null;
			}
			
		}
	};

	@Override
	public void initialize() {
		DLog.d_service(TAG, "initialize");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			// The proxy arrives later through mServiceListener, not as a return value. Without an
			// adapter the proxy stays null.
			btAdapter.getProfileProxy(getContext(), mServiceListener,BluetoothProfile.PAN);
		}
	}
	private void initWearableState(BluetoothPan bluetoothPan) {
		List<BluetoothDevice> devicelist = bluetoothPan.getConnectedDevices();
		if (devicelist != null) {
			
			for (BluetoothDevice device : devicelist) {
				// Devices the converter cannot map yield null and are skipped.
				WearableDevice wDevice = BluetoothDeviceConverter
						.convertToWearableDevice(device);
				
				if (wDevice != null) {
					DLog.d_service(TAG,
							"[WS] Set already PAN connected device to Wearable State : "
									+ wDevice.getAddress());
					getConnectionManager()
							.getWearableState()
							.setConnectedState(wDevice,
									ServiceType.PAN,
									ServiceState.CONNECTED);
				}
			}
		}
	}

	@Override
	public void terminate() {
		DLog.d_service(TAG, "terminate");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			btAdapter.closeProfileProxy(BluetoothProfile.PAN, mbluetoothPan);
		}
	}

	@Override
	public boolean onConnectRequested(WearableDevice device, Bundle bundle) {
		DLog.d_service(TAG, "[dbg] PANHandler, onConnectRequested");
		boolean result = false;
		String errorMessage = "";

		if (mbluetoothPan == null) {
			//sorry. There is no bluetoothPan object.
			errorMessage = "BluetoothPan istance is null.";
			result = false;
		} else {
			BluetoothDevice bDevice = device.getBluetoothDevice();
			int btState = mbluetoothPan.getConnectionState(bDevice);
			// Only a device in STATE_DISCONNECTED can succeed. Any other state, such as connecting
			// or connected, leaves result false without touching tethering.
			if (btState == BluetoothPan.STATE_DISCONNECTED) {
				if (!mbluetoothPan.isTetheringOn()) {
					// setBluetoothTethering takes no device argument, so it changes tethering as a
					// whole rather than only for bDevice.
					mbluetoothPan.setBluetoothTethering(true);
					isWearableRequest = true;
					result = true;
				} else {
					//it has already the PAN connection..
					//return success
					isWearableRequest = false;
					result = true;
				}
			}
		}

		// The bundle must be non-null here. A reply goes back only when the caller key is
		// WEARABLE, and its error message is empty unless the proxy was missing.
		String caller = bundle.getString("BUNDLE_CMKEY_STRING_CALLER");
		if (caller != null && caller.equals("WEARABLE")) {
			getConnectionManager().getDataExchanger().configurePanResponse(result, errorMessage);
		}
		return result;
	}

	@Override
	public boolean onCancelRequested(WearableDevice device, Bundle data) {
		// Cancelling a PAN request is handled as a disconnect, which turns tethering off if it is
		// on.
		return onDisconnectRequested(device, data);
	}

	@Override
	public boolean onDisconnectRequested(WearableDevice device, Bundle bundle) {
		boolean result = false;
		DLog.d_service(TAG, "[dbg] onDisconnectRequested");
		// Returns false without changing state when the proxy is missing or tethering is already
		// off. Otherwise the device is marked DISCONNECTING before tethering is turned off.
		if (mbluetoothPan != null && mbluetoothPan.isTetheringOn() ) {
			//Bluetooth tethering is enabled, so disable it
			getConnectionManager().getWearableState().setConnectedState(device, ServiceType.PAN, ServiceState.DISCONNECTING);
			mbluetoothPan.setBluetoothTethering(false);
			result =  true;
		}
		return result;
	}

	@Override
	public boolean onConnectionEventReceived(WearableDevice device, Bundle b) {
		// PAN connection events are not processed here, and the method always reports false.
		return false;
	}

	public boolean isWearableRequest() {
		return isWearableRequest;
	}
}
