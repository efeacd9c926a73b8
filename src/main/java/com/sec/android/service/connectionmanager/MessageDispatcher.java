/*
 * Runs a worker thread that takes queued request messages in arrival order and routes each one to
 * the discovery, connection or service controller by command ID. Before routing, it records the
 * caller's messenger in the subscriber manager under the message ID, so a later response can be
 * matched to it. Messages enter through putQ. setStopFlag ends the loop by raising the flag and
 * queuing a wake-up message. requestSync answers read-only queries directly on the calling thread,
 * without the queue, by filling the passed message's bundle with bonded devices, connected devices
 * or a service state.
 */
package com.sec.android.service.connectionmanager;

import android.os.Bundle;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageDispatcher extends Thread {

	private static String TAG = "MessageDispatcher";

	/**
	 * The controller references are read once in the constructor, so the ConnectionManager must
	 * already have created them when this dispatcher is built.
	 */
	private ConnectionManager mConnectionManager = null;
	private SubscriberManager mSubscriberManager = null;
	private DiscoveryController mDiscoveryController = null;
	private ConnectionController mConnectionController = null;
	private ServiceController mServiceController = null;
	private LinkedBlockingQueue<CVMessage> mQueue = null;
	private boolean mStopFlag = false;
	/**
	 * Command ID given to the wake-up message queued by setStopFlag, whose only job is to make a
	 * blocked take() return.
	 */
	private final int finishCmd = 0;

	public MessageDispatcher(ConnectionManager connectionManager) {
		mConnectionManager = connectionManager;

		mSubscriberManager = mConnectionManager.getSubscriberManager();
		mDiscoveryController = mConnectionManager.getDiscoveryController();
		mConnectionController = mConnectionManager.getConnectionController();
		mServiceController = mConnectionManager.getServiceController();

		mQueue = new LinkedBlockingQueue<CVMessage>();
		mStopFlag = false;
	}

	@Override
	public void run() {

		do {
			try {
				// Blocks until a message arrives. An interrupt is swallowed, and it ends the loop
				// only if the stop flag was already set.
				CVMessage cvm = mQueue.take();
				
				handleMessage(cvm);
			} catch (InterruptedException ie) {
			}

			// The flag is checked after handling, so the message that woke the thread is still
			// passed to handleMessage before the loop exits.
			if (mStopFlag == true)
				break;
		} while (true);

		// Messages still queued when the loop stops are discarded, not handled.
		mQueue.clear();
	}

	/**
	 * Handle message from request
	 * 
	 * @param cvm
	 */
	private void handleMessage(CVMessage cvm) {
		int msgType = cvm.getMsgType();

		// Only type 2 (request) is handled here; any other type, including a wake-up message that
		// does not carry type 2, is dropped.
		switch (msgType) {
		case 2: // request message
			handleRequestMessage(cvm);
			break;
		default:
			break;
		}
	}

	/**
	 * Handle request message
	 * 
	 * @param cvm
	 */
	private void handleRequestMessage(CVMessage cvm) {
		int cmdID;
		
		if(cvm == null){
			DLog.w_service(TAG, "cvm is null");
			return;
		}
		else{
			DLog.d_service(TAG, "Get subscribers : " + cvm.getMsgID());
			// Registered before dispatch so the messenger can already be found when a controller's
			// response reaches the publisher. This happens for every request, including command
			// IDs the switch below does not route.
			mSubscriberManager.addResponseMessenger(cvm.getMsgID(), cvm.getMessenger());
		}
		
		cmdID = cvm.getCmdID();

		// Commands outside the three groups below are not dispatched, and nothing is sent back to
		// the caller for them.
		switch (cmdID) {
			case CMCommand.CMD_START_SCAN:
			case CMCommand.CMD_STOP_SCAN:
				DLog.d_service(TAG, "Dispatch to Discovery Controller ( " + cvm.getCmdID() + ")");
				mDiscoveryController.requestMessage(cvm);
				break;
	
			case CMCommand.CMD_PAIRING:
			case CMCommand.CMD_UNPAIRING:
			case CMCommand.CMD_AUTO_CONNECT:
			case CMCommand.CMD_RECONNECT:
			case CMCommand.CMD_FIND_PEER:
			case CMCommand.CMD_FEATURE_EXCHANGE:
				DLog.d_service(TAG, "Dispatch to Connect Controller ( " + cvm.getCmdID() + ")");
				mConnectionController.requestMessage(cvm);
				break;
	
			case CMCommand.CMD_CONNECT:
			case CMCommand.CMD_DISCONNECT:
			case CMCommand.CMD_MANUAL_DISCONNECT:
			case CMCommand.CMD_CANCEL:
				DLog.d_service(TAG, "Dispatch to Service Controller ( " + cvm.getCmdID() + ")");
				mServiceController.requestMessage(cvm);
				break;
	
			default:
				break;
		}
		return;

		
	}

	public void setStopFlag() {
		mStopFlag = true;
		CVMessage cvm = new CVMessage();
		cvm.setCmdID(finishCmd);
		this.putQ(cvm);

	}

	/**
	 * Synchronized so concurrent producers enqueue one at a time. Returns false for a null message
	 * or if the put is interrupted, and true once the message is queued.
	 */
	public synchronized boolean putQ(CVMessage cvm) {
		boolean result = false;

		if (cvm == null) {
			return result;
		}

		try {
			mQueue.put(cvm);
			result = true;
		} catch (InterruptedException e) {
		}

		return result;
	}
	
	/**
	 * The passed message itself is changed and returned: its type becomes 3 and its bundle gains
	 * the answer. Commands not listed below come back with only the type changed, and a null input
	 * returns null.
	 */
	public CVMessage requestSync(CVMessage cvm){
		
		CVMessage ret = null;
		if(cvm == null){
			DLog.w_service(TAG, "cvm is null");
			return null;
		}
		else{
			ret = cvm;
			// synchronous response message
			ret.setMsgType(3);
		}
		
		// The request's own bundle is filled in place, so the input keys stay alongside the added
		// result keys.
		Bundle bundle = ret.getBundle(); 
		
		switch(cvm.getCmdID()){
			case CMCommand.CMD_GET_BONDED_DEVICES:{
				// Make Wearable devices to Bundle format for response
				// Make WearableDeviceList to List<Bundle> format for bundle
				CopyOnWriteArrayList<WearableDevice> deviceList = mConnectionManager.getWearableState().getBondedDevices();
				ArrayList<Bundle> itemBundleList = new ArrayList<Bundle>();
				
				for(WearableDevice item : deviceList){
					itemBundleList.add(BluetoothDeviceConverter.convertToItemBundle(item));
				}
				bundle.putParcelableArrayList("BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST", itemBundleList);
				
				ret.setBundle(bundle);
				break;
			}
	
			case CMCommand.CMD_GET_CONNECTED_DEVICES:{
				String serviceTypeString = cvm.getBundle().getString("BUNDLE_CMKEY_STRING_SERVICETYPE");
				// A missing service type string becomes ALL, so in that case connected devices of
				// every type are returned.
				BTEvent.ServiceType serviceType = convertStringToServiceType(serviceTypeString);
	
				// Make Wearable devices to Bundle format for response
				// Make WearableDeviceList to List<Bundle> format for bundle
				CopyOnWriteArrayList<WearableDevice> deviceList = mConnectionManager.getWearableState().getConnectedDevices(serviceType);
				ArrayList<Bundle> itemBundleList = new ArrayList<Bundle>();
				for(WearableDevice item : deviceList){
					itemBundleList.add(BluetoothDeviceConverter.convertToItemBundle(item));
				}
				bundle.putParcelableArrayList("BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST", itemBundleList);
				ret.setBundle(bundle);
				break;
			}
	
			case CMCommand.CMD_GET_SERVICE_STATE:{
	
				// If the device bundle cannot be converted to a device, no state key is added and
				// the message is returned without it.
				Bundle deviceBundle = bundle.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
				WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(deviceBundle);
				if(device != null){
					String serviceTypeString = bundle.getString("BUNDLE_CMKEY_STRING_SERVICETYPE");
					// Any string other than SPP, HFP, PAN or GATT, including null or ALL, leaves
					// the state as UNKNOWN.
					ServiceState serviceState = ServiceState.UNKNOWN;
	
					if("SPP".equals(serviceTypeString)){
						serviceState = mConnectionManager.getWearableState().getServiceState(device, ServiceType.SPP);
					} else if("HFP".equals(serviceTypeString)){
						serviceState = mConnectionManager.getWearableState().getServiceState(device, ServiceType.HFP);
					} else if("PAN".equals(serviceTypeString)){
						serviceState = mConnectionManager.getWearableState().getServiceState(device, ServiceType.PAN);
					} else if("GATT".equals(serviceTypeString)){
						serviceState = mConnectionManager.getWearableState().getServiceState(device, ServiceType.GATT);
					}
					
					bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", serviceState.toString());
					ret.setBundle(bundle);
				}
				break;
			}
			
		}

		return ret;
	}
	
	/**
	 * Maps a type name to a ServiceType by comparing it with each constant's toString. Null gives
	 * ALL, while an unrecognised name such as "BLE" falls back to SPP, the initial value.
	 */
	private ServiceType convertStringToServiceType(String serviceTypeString){

		ServiceType serviceType = ServiceType.SPP;

		if(serviceTypeString == null){
			serviceType = ServiceType.ALL;
		} else {
			if(serviceTypeString.equals(ServiceType.SPP.toString())){
				serviceType = ServiceType.SPP;
			} else if(serviceTypeString.equals(ServiceType.HFP.toString())){
				serviceType = ServiceType.HFP;
			} else if(serviceTypeString.equals(ServiceType.PAN.toString())){
				serviceType = ServiceType.PAN;
			} else if(serviceTypeString.equals(ServiceType.GATT.toString())){
				serviceType = ServiceType.GATT;
			} else if(serviceTypeString.equals(ServiceType.ALL.toString())){
				serviceType = ServiceType.ALL;
			}			
		}

		return serviceType;
		
	}
}
