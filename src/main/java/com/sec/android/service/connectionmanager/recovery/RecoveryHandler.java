/*
 * Common base for recovery handlers. It keeps a per-instance retry counter checked against
 * MAX_RECOVERY_TRY_COUNT and reads and writes per-device AutoConnectSet entries in the manager's
 * WearableState. It also has helpers that send CMD_CONNECT or CMD_CANCEL for all profiles of a
 * device. A subclass must set mConnectionManager before any helper runs, because the helpers call
 * it without a null check.
 */
package com.sec.android.service.connectionmanager.recovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent;
import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

public abstract class RecoveryHandler {
	private static final String TAG = "RecoveryHandler";

	/**
	 * Static and not final, so a change made through any subclass affects every handler.
	 */
	protected static int MAX_RECOVERY_TRY_COUNT = 2;
	
	protected BluetoothAdapter mBluetoothAdapter;

	// Bluetooth Disconnect Reason Code
	protected int CONNECTION_ACCEPT_TIME_OUT_EXCEEDED = 0x10;
	/**
	 * Static, unlike its neighbours, so that the static getRemoteDisconnectReasonCode can return
	 * it.
	 */
	protected static int REMOTE_USER_DISCONNECTION = 0x13;
	protected int REASON_LINK_LOSS = 0x08;
	protected int LOCAL_USER_DISCONNECTION = 0x16;
	protected int CONN_FAILED_TO_BE_EASTABLISHED = 0x3e;
	protected int USER_REMOVED_BOND = 0x44;
	protected int AUTH_FAIL = 5;
	
	// Profile Link type
	protected int LE_LINK_TYPE = 2;
	protected int BREDR_LINK_TYPE = 1;
	
	// BLE State code
	protected int GATT_SUCCESS = 0; 	
	
	/**
	 * Shared by the helpers below. 0 means no retry has happened yet.
	 */
	protected int recoveryTryCnt = 0;
	protected ConnectionManager mConnectionManager = null;
	protected Context mContext = null;
	
	/**
	 * A null address returns null without asking WearableState.
	 */
	protected AutoConnectSet getDeviceSet(String address) {
		if(address == null) {
			return null;
		}
		return mConnectionManager.getWearableState().getACDeviceSet(address);
	}

	protected void updateDataSet(String address, AutoConnectSet deviceSet) {
		DLog.d_service(TAG, "[CMAC] updateDataSet : Address is "+address);
		
		if(address != null)
			mConnectionManager.getWearableState().updateACdeviceSet(address, deviceSet);
	}
	
	public static int getRemoteDisconnectReasonCode() {
		return REMOTE_USER_DISCONNECTION;
	}

	/**
	 * device must be non-null because its address is read directly. A missing set counts as not
	 * running.
	 */
	public boolean isAutoConnectionRunning(BluetoothDevice device) {
		boolean mAutoConnectSt = false;
		
		AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
		
		if( deviceSet == null) {
			DLog.w_service(TAG, "[CMAC] isAutoConnectionRunning : deviceSet is null");
			return mAutoConnectSt;
		}
		
		mAutoConnectSt = deviceSet.getAutoConnectionFlag();
		
		return mAutoConnectSt;
	}

	protected void initRecovertTryCnt() {
		recoveryTryCnt = 0;
	}

	protected void increaseRecovertTryCnt() {
		recoveryTryCnt++;
	}
	
	protected int getRecovertTryCnt() {
		return recoveryTryCnt;
	}
		
	
	/**
	 * With the default limit of 2, counts 0 and 1 return false and 2 or more return true.
	 */
	protected boolean isMaxRecovertTryCnt() {
		if(recoveryTryCnt >= MAX_RECOVERY_TRY_COUNT)
			return true;
		else
			return false;
	}
	
	/**
	 * True as soon as one retry has been counted, and false again only after initRecovertTryCnt.
	 */
	public boolean isRetryRecoveried() {
		if(recoveryTryCnt != 0)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Subclasses choose the action from the bundle's contents.
	 */
	public abstract void sendCommandMessage(BluetoothDevice device, Bundle bundle);
	public abstract void close();
	
	/**
	 * Differs from connectAllProfile only in the command sent, CMD_CANCEL instead of CMD_CONNECT.
	 */
	protected void disconnectAllProfile(BluetoothDevice device) {
		if(device == null) {
			DLog.d_service(TAG, "disconnectAllProfile device is null");
			return;
		}
		
		Bundle bundle = new Bundle(); 
		Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
		bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",itemBundle);
		bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.ALL.name());
		
		DLog.d_service(TAG, "[CMAC] request disconnect ALL profile");
		mConnectionManager.requestCommand(CMCommand.CMD_CANCEL, bundle);
	}
	
	/**
	 * Builds the same bundle as disconnectAllProfile, with the item bundle for the device and the
	 * service type ALL. A null device is logged and nothing is sent.
	 */
	protected void connectAllProfile(BluetoothDevice device) {
		if(device == null) {
			DLog.d_service(TAG, "connectAllProfile device is null");
			return;
		}
		
    	Bundle bundle = new Bundle(); 
		Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
		bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",itemBundle);
		bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.ALL.name());
		
		DLog.d_service(TAG, "[CMAC] establish connection with BT Profile(SPP & HFP)");
		mConnectionManager.requestCommand(CMCommand.CMD_CONNECT, bundle);
	}
	
}
