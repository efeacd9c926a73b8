/*
 * Reacts to accessory-framework errors and disconnects reported through sendCommandMessage by
 * reconnecting the bonded device over CMD_CONNECT. Each retry goes through mRetryHandler and
 * raises the inherited retry count. Once the count reaches MAX_RECOVERY_TRY_COUNT, the next error
 * clears the BR/EDR connecting flag and asks the connection controller for an auto-connect
 * recovery instead. Sending INIT_RECOVERY_RETRY_CNT resets the count so retries are allowed again.
 */
package com.sec.android.service.connectionmanager.recovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent;
import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.WearableDevice;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReConnectHandler extends RecoveryHandler {

	private static final String TAG = "ReConnectHandler";
	private static ReConnectHandler pInstance = null;

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that first creates the
	 * singleton. Retries are therefore handled after the current call returns.
	 */
	private final Handler mRetryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d_service(TAG, "mRetryHandler : receviced message");
			BluetoothDevice device = (BluetoothDevice) msg.obj;
			if(device == null) {
				DLog.w_service(TAG, "bluetooth device is null");
				return;
			}
			
			String address = device.getAddress();
			if(address == null) {
				DLog.w_service(TAG, "device address is null");
				return;
			}
			
			// The count goes up only after the request is made, so the log shows the count from
			// before this retry.
			DLog.d_service(TAG, "[CMAC][Accessory][RETRY] retry count : "+getRecovertTryCnt());
			requestSppConnection(device);
			increaseRecovertTryCnt();
		}
	};


	private ReConnectHandler(ConnectionManager manager) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mConnectionManager = manager;
		initRecovertTryCnt();
	}

	/**
	 * Only the first non-null manager is kept. Later calls return the same instance and ignore
	 * their argument, and a null manager yields null.
	 */
	public static ReConnectHandler getInstance(ConnectionManager manager) {
		if (manager == null) {
			DLog.w_service(TAG, "[RECOVERY] ReConnectHandler - Sorry! ConnectionManager instance is null");
			return null;
		}

		if (pInstance == null)
			pInstance = new ReConnectHandler(manager);

		return pInstance;
	}

	private void processSAPError(BluetoothDevice device, int errorcode) {
		if (device == null) {
			DLog.w_service(TAG, "[RECOVERY] processSAPError : device is null");
			return;
		} 
		
		DLog.d_service(TAG, "[CMAC] CMD_AUprocessSAPError : " + errorcode);

		// The four socket failures share one path, so each of them uses up the same retry budget.
		if (errorcode == SAAccessoryManager.ERROR_SOCKET_CONNECT_FAILED) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_SOCKET_CONNECT_FAILED");
			requestRecovery(device);
		} else if (errorcode == SAAccessoryManager.ERROR_SOCKET_CREATION_FAILED) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_SOCKET_CREATION_FAILED");
			requestRecovery(device);
		} else if (errorcode == SAAccessoryManager.ERROR_SOCKET_READ_WRITE_FAILED) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_SOCKET_READ_WRITE_FAILED");
			requestRecovery(device);
		} else if (errorcode == SAAccessoryManager.ERROR_SOCKET_CLOSE_FAILED) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_SOCKET_CLOSE_FAILED");
			requestRecovery(device);
		} else if (errorcode == SAAccessoryManager.ERROR_ACCESSORY_NOT_PAIRED) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_ACCESSORY_NOT_PAIRED");
			
			// Drops the device from the local bonded list and waits for a new bond event. No
			// reconnect is attempted.
			DLog.d_service(TAG, "[RECOVERY] processSAPError : Waiting bonded event...");
			// Clear local reference data 
			mConnectionManager.getWearableState().removeAdapterBondedDevice(device.getAddress());
		} else if (errorcode == SAAccessoryManager.ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE, notify to app!");
			notifyAccessoryFrameworkIncompatibleEvent();
		} else if (errorcode == SAAccessoryManager.ERROR_ACCESSORY_ALREADY_CONNECTED) {
			// These three codes are only logged, and so are codes not listed here.
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_ACCESSORY_ALREADY_CONNECTED, ignore!");
		} else if (errorcode == SAAccessoryManager.ERROR_ACCESSORY_NOT_CONNECTED) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_ACCESSORY_NOT_CONNECTED, ignore!");
		} else if (errorcode == SAAccessoryManager.ERROR_OPERATION_IN_PROGRESS) {
			DLog.d_service(TAG, "[RECOVERY] processSAPError : ERROR_OPERATION_IN_PROGRESS, ignore!");
		}
	}

	/**
	 * With a limit of 2, the first two errors post retries that raise the count to 1 and then 2.
	 * The third error finds 2 >= 2 and starts recovery, leaving the count at 2 until
	 * INIT_RECOVERY_RETRY_CNT arrives.
	 */
	private void requestRecovery(BluetoothDevice device) {
		if(isMaxRecovertTryCnt()) {
			DLog.d_service(TAG, "[RECOVERY] retry fail..start recovery! : "+getRecovertTryCnt());
			mConnectionManager.getWearableState().setBREDRConnectingFlag(device, false);
			requestBluetoothStateChange(device);
		} else {
			DLog.d_service(TAG, "[RECOVERY] Retry to spp connection! : "+getRecovertTryCnt());

			// A Message from the shared pool carries only the device. mRetryHandler reads it back
			// from msg.obj.
			Message msg = Message.obtain();
			msg.obj = device;
			mRetryHandler.sendMessage(msg);
		}
	}

	private void notifyAccessoryFrameworkIncompatibleEvent() {
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_CMKEY_STRING_ERRORCODE", "ACCESSORY_FRAMEWORK_INCOMPATIBLE");
		if(mConnectionManager != null)
    		mConnectionManager.publishEvent(CMCommand.EVENT_SAP_AGENT_ERROR, bundle);
	}
	
	/**
	 * Only packet corruption leads to an immediate reconnect. It neither checks nor raises the
	 * retry count.
	 */
	private void processSAPDisconnect(BluetoothDevice device, int reason) {
		if (device == null) {
			DLog.w_service(TAG, "[RECOVERY] processSAPError : device is null");
			return;
		} 
		
		DLog.d_service(TAG, "[CMAC] CMD_AUprocessSAPDisconnect : " + reason);

		if (reason == SAAccessoryManager.ACCESSORY_DISCONNECTED_PACKET_CORRUPTION) {
			DLog.d_service(TAG, "[RECOVERY] processSAPDisconnect : SAAccessoryManager.ACCESSORY_DISCONNECTED_PACKET_CORRUPTION");
			requestSppConnection(device);
		}
	}

	/**
	 * Checks the default adapter again at call time, because Bluetooth may have been switched off
	 * since the constructor ran.
	 */
	private void requestBluetoothStateChange(BluetoothDevice device) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			DLog.d_service(TAG, "[CMAC][RETRY] BT OFF - Recovery will not be started");
			return;
		}

		CVMessage mMessage = new CVMessage();
		mMessage.setCmdID(CMCommand.CMD_AUTO_CONNECT);
		// The message type value 2 and the "REQUEST_RECOVERY" step are what the controller
		// receives with CMD_AUTO_CONNECT.
		mMessage.setMsgType(2);

		Bundle mBundle = new Bundle();
		Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
		mBundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",itemBundle);
		mBundle.putString("AUTO_CONNECTION_STRING_STEP", "REQUEST_RECOVERY");
		mMessage.setBundle(mBundle);

		DLog.w_service(TAG, "[RECOVERY] request to recovery");
		mConnectionManager.getConnectionController().requestMessage(mMessage);
	}

    private void requestSppConnection(BluetoothDevice device) {
    	DLog.d_service(TAG, "[RECOVERY][RETRY] request Spp Connection");

    	if(device == null) {
    		DLog.d_service(TAG, "[RECOVERY][RETRY] device list is null");
    		return;
    	}
    	
    	// Membership is tested with CopyOnWriteArrayList.contains, which relies on
    	// WearableDevice.equals matching the converted device with the bonded entry.
    	WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
    	CopyOnWriteArrayList<WearableDevice> devicelist = mConnectionManager.getWearableState().getBondedDevices();
    	if(devicelist == null) {
    		DLog.d_service(TAG, "[RECOVERY][RETRY] Bonded device list is null");
    		return;
    	}
    	
    	if(!devicelist.contains(wDevice)) {
    		DLog.d_service(TAG, "[RECOVERY][RETRY] No Error Retry for unbonded device");
			return;
    	}
    	
    	Bundle bundle = new Bundle(); 
		Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
		bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
				itemBundle);
		bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.ALL.name());
		mConnectionManager.requestCommand(CMCommand.CMD_CONNECT, bundle);
	}
   
	
	@Override
	public void sendCommandMessage(BluetoothDevice device, Bundle bundle) {
		DLog.d_service(TAG, "[RECOVERY] CMD_RECONNECT : sendCommandMessage : ReConnectHandler.java");
		// Every bundle must carry RECONNECTION_STRING_STEP. A successful connect and any unknown
		// step change nothing.
		String step = bundle.getString("RECONNECTION_STRING_STEP");

		if (step.equals("MSG_SAACCESSORY_DISCONNECT")) {
			// Disconnect
			int discnnectReason = bundle.getInt("BUNDLE_CMKEY_STRING_SAACCESSORY_DISCONNECT_REASON");
			processSAPDisconnect(device, discnnectReason);
		} else if (step.equals("MSG_SAACCESSORY_CONNECT")) {
			// Success
		} else if (step.equals("MSG_SAACCESSORY_ERROR")) {
			DLog.d_service(TAG, "[RECOVERY] CMD_RECONNECT : MSG_SAACCESSORY_ERROR");
			int errorReason = bundle.getInt("BUNDLE_CMKEY_STRING_SAACCESSORY_ERROR_REASON");
			processSAPError(device, errorReason);
		} else if (step.equals("INIT_RECOVERY_RETRY_CNT")) {
			DLog.d_service(TAG, "[RECOVERY] init Recovert Retry Count");
			initRecovertTryCnt();
		}
	}

	/**
	 * Has no resources to release, and the singleton stays in place.
	 */
	@Override
	public void close() {
	}

}
