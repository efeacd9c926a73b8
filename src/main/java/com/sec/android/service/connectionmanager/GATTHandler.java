/*
 * Handles the GATT service type for a ConnectionManager by passing GATT to the ProfileHandler
 * base. Its lifecycle methods only log. Each connect, cancel and disconnect request returns true
 * for any non-null device and false for null.
 */
package com.sec.android.service.connectionmanager;

import android.os.Bundle;

import com.sec.android.service.connectionmanager.util.DLog;

public class GATTHandler extends ProfileHandler {
    private static String TAG = "GATTHandler";

    public GATTHandler(ConnectionManager connectionManager) {
        super(connectionManager, BTEvent.ServiceType.GATT);
    }

    @Override
    public void initialize() {
        DLog.d_service(TAG, "initialize");
    }

    @Override
    public void terminate() {
        DLog.d_service(TAG, "terminate");
    }

    @Override
    public boolean onConnectRequested(WearableDevice wearableDevice, Bundle data) {
        DLog.d_service(TAG, "onConnectRequested");
        if (wearableDevice == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onCancelRequested(WearableDevice wearableDevice, Bundle data) {
        DLog.d_service(TAG, "onCancelRequested");
        if(wearableDevice == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onDisconnectRequested(WearableDevice wearableDevice, Bundle data) {
        DLog.d_service(TAG, "onDisconnectRequested");
        if(wearableDevice == null) {
            return false;
        }
        return true;
    }

	@Override
	public boolean onConnectionEventReceived(WearableDevice wearableDevice, Bundle data) {
		// Connection events are never consumed here: the method returns false whatever the device
		// or data.
		return false;
	}

}
