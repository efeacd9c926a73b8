/*
 * Turns Bluetooth broadcasts, accessory-framework callbacks, LE scan results and GATT callbacks
 * into CMCommand events carried in Bundles, and hands them to listeners registered under a
 * control-type string. onReceive queues each broadcast intent as a Message on EventHandler. Its
 * handleMessage picks one per-action method by the intent's action, and that method builds a
 * bundle (the device item bundle under BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE plus state strings) and
 * calls notifyEvent. The receivers are registered in the constructor and stay active until
 * terminate, so listeners should be added with registerCallback early; otherwise notifyEvent logs
 * a warning and drops the event. SPP state comes only from the accessory listener, and a fatal
 * accessory error schedules delayed reconnection requests to the ConnectionManager.
 */
package com.sec.android.service.connectionmanager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.samsung.android.sdk.accessory.SAAccessoryManager.AccessoryEventListener;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.LinkFeature;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTEventHandler extends BroadcastReceiver {

    static private String TAG = "BTEventHandler";

    private static final String PLUGIN_CHANGE = "com.samsung.android.plugin.ACTION_PLUGIN_CHANGE_NOTI";

    private static final String SAMSUNG_BLE_WAIT_FOR_LE_DISCONNECT_ACTION = "com.samsung.ble.BleAutoConnectService.intent.action.MSG_WAIT_FOR_LE_DISCONNECT";

    /**
     * Used together with LE_TYPE in bluetoothDeviceActionAclDisconnected, where exactly this
     * reason on exactly that link type is swallowed instead of forwarded.
     */
    private final int CONN_FAILED_TO_BE_EASTABLISHED = 0x0000003E ;//[CMAC] ACL disconnection reason : HCI_ERR_CONN_FAILED_TO_BE_ESTD
    private final int LE_TYPE = 2; //[CMAC] == BluetoothDevice.DEVICE_TYPE_LE

    private static final String MSG_WAIT_FOR_CM_GATTSERVICE_BINDING = "com.sec.android.service.connectionmanager.action.MSG_WAIT_FOR_CM_GATTSERVICE_BINDING";

    //reference connectionManager
    private ConnectionManager mConnectionManager = null;
    /**
     * Stays null unless the constructor got enableLeEvent true. The LE getters then return null,
     * and classic scan results report an UNKOWN link feature because getLinkFeature lives in this
     * inner class.
     */
    private LeEventHandler mLeEventHandler = null;
    /**
     * Maps a control-type string (SERVICECONTROLLER, CONNECTIONCONTROLLER, DISCOVERYCONTROLLER,
     * CONNECTIONMANAGER) to the single listener that receives its events. It is a plain HashMap
     * with no locking.
     */
    private HashMap<String, ControlCallback> ControlCallbackListeners =null;


    /**
	 * Constructor
     */
    public BTEventHandler(ConnectionManager callback, boolean enableLeEvent) {
        mConnectionManager = callback;

        // The listener map is created before registerReceiver, so any event dispatched after
        // registration finds a map rather than null.
        ControlCallbackListeners = new HashMap<String, ControlCallback>();
        mBroadcastReceiverTask = new BroadcastReceiverTask();
        mBroadcastReceiverTaskHandler = new Handler(mConnectionManager.getMainLooper());

        // Receivers go live here, before any ControlCallback can have been registered. Events that
        // reach notifyEvent before registerCallback are dropped with a warning, not kept for
        // later.
        registerReceiver();

        if(enableLeEvent == true)
        	mLeEventHandler = new LeEventHandler();

	}

    /**
     * Terminator
     * Unregister receiver
     */
    public void terminate() {
        // Unregisters both receivers registered in the constructor. The accessory listener, the LE
        // callbacks and any WaitingTask already posted are not touched by this call.
        unregisterReceiver();
    }

    /**
     * Returns the GATT callback only when LE events were enabled at construction; otherwise it
     * returns null, and callers must handle that.
     */
    public BluetoothGattCallback getGattCallback() {
        if(mLeEventHandler != null)
            return mLeEventHandler.mGattCallbacks;
        else
            return null;
    }

    /**
     * Same rule as getGattCallback: non-null only when the constructor got enableLeEvent true.
     */
    public LeScanCallback getLeScanCallback() {
        if(mLeEventHandler != null)
            return mLeEventHandler.mLeScanCallback;
        else
            return null;
    }

	/**
	 * Unlike the LE getters this is never null, because the accessory listener is created with
	 * every instance regardless of enableLeEvent.
	 */
	public AccessoryEventListener getAccessoryEventCallback() {
		return mAccessoryEventCallbackListener;
	}
	
	/**
	 * Reports SPP connect, disconnect and error from the accessory framework to SERVICECONTROLLER
	 * as EVENT_SERVICE_STATE_CHANGED. Each bundle is tagged with a RECONNECTION_STRING_STEP so the
	 * receiver can tell which accessory callback produced it.
	 */
	AccessoryEventListener mAccessoryEventCallbackListener= new AccessoryEventListener(){
		
		// Delayed reconnection tasks run on the connection manager's main looper, not on the
		// thread that delivered the accessory callback.
		private Handler mWaitingHandler=new Handler(ConnectionManager.getCMMainLooper());
		// Replaced for every device on a fatal error. Tasks that are already posted still run,
		// because each postDelayed holds its own instance.
		private WaitingTask mWaitingTask=new WaitingTask();
		
		@Override
		public void onAccessoryConnected(SAPeerAccessory connectedDevice) {
			
			DLog.d_service(TAG, "[Accessory][jdub] 0.onAccessoryConnected() : " + connectedDevice.getAddress());			
			
			DLog.d_service(TAG, "[Accessory] CONNECTED (SPP connected) through SAP");			
			DLog.d_service(TAG, "[Accessory] Address: " + connectedDevice.getAddress());
			DLog.d_service(TAG, "[Accessory] Id: " + connectedDevice.getId());
			DLog.d_service(TAG, "[Accessory] Name: " + connectedDevice.getName());
			DLog.d_service(TAG, "[Accessory] ProductID: " + connectedDevice.getProductId());
			DLog.d_service(TAG, "[Accessory] TransportType: " + connectedDevice.getTransportType());
			DLog.d_service(TAG, "[Accessory] VersionId: " + connectedDevice.getVendorId());
			
			// The outer bundle carries service type and state; the nested device bundle carries
			// address, name and bond state.
			Bundle bundle = new Bundle();
			
			Bundle deviceBundle = new Bundle();
			deviceBundle.putString("BUNDLE_STRING_ADDRESS", connectedDevice.getAddress());
			deviceBundle.putString("BUNDLE_STRING_NAME", connectedDevice.getName());
			// BONDSTATE is fixed to BONDED here rather than read from the Bluetooth adapter.
			deviceBundle.putString("BUNDLE_STRING_BONDSTATE", "BONDED");
			bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
			bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SPP.name());
			bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", ServiceState.CONNECTED.name());
			
			// [RECONNECTION]
			bundle.putString("RECONNECTION_STRING_STEP", "MSG_SAACCESSORY_CONNECT");
					
			DLog.d_service(TAG, "[MULTICONNECTION] SPP state changed : " + connectedDevice.getAddress() + ", CONNECTED");
	    	// [MULTICONNECTION]
	    	notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_SERVICE_STATE_CHANGED, bundle, null);
		}
	
		@Override
		public void onAccessoryDisconnected(SAPeerAccessory disconnectedDevice, int reasonCode) {
			
			DLog.d_service(TAG, "[Accessory][jdub] onAccessoryDisconnected()");			
			
			DLog.d_service(TAG, "[Accessory] DISCONNECTED (SPP disconnected) through SAP");			
			DLog.d_service(TAG, "[Accessory] Address: " + disconnectedDevice.getAddress());
			DLog.d_service(TAG, "[Accessory] Id: " + disconnectedDevice.getId());
			DLog.d_service(TAG, "[Accessory] Name: " + disconnectedDevice.getName());
			DLog.d_service(TAG, "[Accessory] ProductID: " + disconnectedDevice.getProductId());
			DLog.d_service(TAG, "[Accessory] TransportType: " + disconnectedDevice.getTransportType());
			DLog.d_service(TAG, "[Accessory] VersionId: " + disconnectedDevice.getVendorId());
			DLog.d_service(TAG, "[Accessory] Reason: " + reasonCode);
			
			Bundle bundle = new Bundle();
			
			Bundle deviceBundle = new Bundle();
			deviceBundle.putString("BUNDLE_STRING_ADDRESS", disconnectedDevice.getAddress());
			deviceBundle.putString("BUNDLE_STRING_NAME", disconnectedDevice.getName());
			bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
			bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SPP.name());
			bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", ServiceState.DISCONNECTED.name());
			
			// Only packet corruption adds the reconnection step and the reason code. Any other
			// reason code sends a plain DISCONNECTED event with neither key.
			if(reasonCode == SAAccessoryManager.ACCESSORY_DISCONNECTED_PACKET_CORRUPTION){
				// [RECONNECTION]
				bundle.putString("RECONNECTION_STRING_STEP", "MSG_SAACCESSORY_DISCONNECT");
				bundle.putInt("BUNDLE_CMKEY_STRING_SAACCESSORY_DISCONNECT_REASON", reasonCode);
			}

	    	
            DLog.d_service(TAG, "[MULTICONNECTION] SPP state changed : " + disconnectedDevice.getAddress() + ", DISCONNECTED");

            notifyEvent("SERVICECONTROLLER",
						CMCommand.EVENT_SERVICE_STATE_CHANGED, bundle, null);
		}

		@Override
		public void onError(SAPeerAccessory errDevice, int errorCode) {
			
			DLog.d_service(TAG, "[RECOVERY] BTEventHandler, [Accessory] onError() ");
			
			// A non-null device gives a per-device report. With a null device only ERROR_FATAL is
			// acted on below; every other code with a null device is ignored without any event.
			if(errDevice != null){
				DLog.d_service(TAG, "[RECOVERY] ERROR through SAP");	
				DLog.d_service(TAG, "[RECOVERY] Address: " + errDevice.getAddress());
				DLog.d_service(TAG, "[RECOVERY] Id: " + errDevice.getId());
				DLog.d_service(TAG, "[RECOVERY] Name: " + errDevice.getName());
				DLog.d_service(TAG, "[RECOVERY] ProductID: " + errDevice.getProductId());
				DLog.d_service(TAG, "[RECOVERY] TransportType: " + errDevice.getTransportType());
				DLog.d_service(TAG, "[RECOVERY] VersionId: " + errDevice.getVendorId());
				
				Bundle bundle = new Bundle();
				
				Bundle deviceBundle = new Bundle();
				deviceBundle.putString("BUNDLE_STRING_ADDRESS", errDevice.getAddress());
				deviceBundle.putString("BUNDLE_STRING_NAME", errDevice.getName());
				
				bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
				// [RECOVERY]
				bundle.putString("RECONNECTION_STRING_STEP", "MSG_SAACCESSORY_ERROR");
				// The raw errorCode is sent as an int and, below, also as the mapped string under
				// BUNDLE_CMKEY_STRING_ERRORCODE.
				bundle.putInt("BUNDLE_CMKEY_STRING_SAACCESSORY_ERROR_REASON", errorCode);
				bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SPP.name());
				bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", ServiceState.DISCONNECTED.name());
				
				// [RECOVERY]
				bundle.putString("BUNDLE_CMKEY_STRING_ERRORCODE", getErrorReason(errorCode));
				// getErrorReason is a pure switch, so each branch test below maps the same code to
				// the same string. For example, ERROR_SOCKET_CONNECT_FAILED gives
				// SPP_CONNECT_FAILED, falls to the last branch and is reported as DISCONNECTED
				// with that error string.
				DLog.d_service(TAG, "[RECOVERY] SPP state changed : " + errDevice.getAddress() + ", ERROR, reason: " + getErrorReason(errorCode));	

		    	// [MULTICONNECTION]

				if((getErrorReason(errorCode)).equals("SPP_UNKOWN_ERROR"))
				{
					// Nothing to do					
				}
				else if((getErrorReason(errorCode)).equals("SPP_ALREADY_CONNECTED"))
				{
					DLog.d_service(TAG, "SPP Already Connected : " + errDevice.getAddress());							
					// An already-connected error is turned into an SPP CONNECTED report, carrying
					// the same keys as onAccessoryConnected and no error code.
					sppAlreadyConnected(errDevice,  errorCode);					

				}				
				else
				{
					// Reached for every mapped code other than SPP_ALREADY_CONNECTED. Codes that
					// map to SPP_UNKOWN_ERROR were dropped above without any event.
					notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_SERVICE_STATE_CHANGED, bundle, null);
				}
				
			}else{	
				// fatal SAP error
				if(errorCode == SAAccessoryManager.ERROR_FATAL)	
				{
					DLog.d_service(TAG, "[jdub] onError() : ERROR_FATAL, try to reconnect spp");	
					
					// Iterating a CopyOnWriteArrayList visits the contents as they were when the
					// loop started, so state changes made by setConnectedState inside the loop
					// neither throw nor change which devices are visited.
					CopyOnWriteArrayList<WearableDevice> devices = mConnectionManager.getWearableState().getConnectedDevices(ServiceType.SPP);
					for(WearableDevice device : devices){
						String address = device.getAddress();
						// A fresh WearableDevice is built from the address so the SPP state can be
						// set to DISCONNECTED before the reconnect is requested.
						WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(address);
						mConnectionManager.getWearableState().setConnectedState(wDevice, ServiceType.SPP, ServiceState.DISCONNECTED);				
						
						// The SPP profile handler is looked up and re-initialized once per device,
						// so with two connected devices it is initialized twice. A missing handler
						// is skipped, but the reconnect is still scheduled.
						ProfileHandler sppHandler = mConnectionManager.getServiceController().getProfileHandler(ServiceType.SPP.name());
	            		if(sppHandler != null){
	                		sppHandler.initialize();
	                		
	                	}
						
						mWaitingTask = new WaitingTask();
						mWaitingTask.setAddress(address);
		    		    // Each device gets its own task, posted 500 ms later on the main looper.
		    		    // With two connected devices, two tasks run, each for its own address.
		    		    mWaitingHandler.postDelayed(mWaitingTask, 500);    			
					}
				}
			}
		}
		
		// Maps an accessory error code to the string sent under BUNDLE_CMKEY_STRING_ERRORCODE.
		// onError branches on the result, and any code not listed in the cases gives
		// SPP_UNKOWN_ERROR.
		private String getErrorReason(int errorCode){
			
			String errorReason = null;
			
			switch(errorCode) {
				case SAAccessoryManager.ERROR_ACCESSORY_NOT_PAIRED: 
					errorReason = "DEVICE_NOT_PAIRED";  
					break;
				case SAAccessoryManager.ERROR_ACCESSORY_FRAMEWORK_INCOMPATIBLE: 
					errorReason ="SAP_FRAMEWORK_INCOMPATIBLE";
					break;
	
				case SAAccessoryManager.ERROR_ACCESSORY_ALREADY_CONNECTED: 
					errorReason = "SPP_ALREADY_CONNECTED";  
					break;
				case SAAccessoryManager.ERROR_SOCKET_CLOSE_FAILED: 
					errorReason = "SPP_CLOSE_FAILED";  
					break;
				case SAAccessoryManager.ERROR_SOCKET_CONNECT_FAILED: 
					errorReason = "SPP_CONNECT_FAILED";  
					break;
				case SAAccessoryManager.ERROR_SOCKET_CREATION_FAILED: 
					errorReason = "SPP_CREATION_FAILED";  
					break;
				case SAAccessoryManager.ERROR_SOCKET_READ_WRITE_FAILED: 
					errorReason = "SPP_READ_WRITE_FAILED";  
					break;
				default: 
					errorReason = "SPP_UNKOWN_ERROR";
				}
			return errorReason;			
		}
		
		// Carries one address, set before the task is posted. run rechecks the SPP state when it
		// executes, so a device that reconnected during the 500 ms delay gets no second
		// CMD_CONNECT.
		class WaitingTask implements Runnable {
			private String address;
			public void setAddress(String addr){
				this.address = addr;
			}
			

			@Override
			public void run(){
				DLog.d_service(TAG, "[jdub] Request SPP Connection");
				
				Bundle reqBundle = new Bundle();		    			
    			reqBundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SPP.name());
    			// The device is described by address only; the item bundle is built from it by the
    			// converter.
    			Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(address);
    		    reqBundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
    		    
    		    WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(address);
    		    boolean isSPPConnected = mConnectionManager.getWearableState().isConnected(wDevice, ServiceType.SPP);
    		    
    		    if(!isSPPConnected){
	    		    DLog.d_service(TAG, "[jdub] Reqeust SPP Connection");	
	    		    // CMD_CONNECT goes to the ConnectionManager directly rather than through
	    		    // notifyEvent, so the reconnect does not depend on any registered
	    		    // ControlCallback.
	    		    mConnectionManager.requestCommand(CMCommand.CMD_CONNECT, reqBundle); //[CMAC]
    		    }else{
    		    	DLog.d_service(TAG, "[jdub] SPP Already Connected");	
    		    }
			}
		} 	
	};

    /**
     * A second call with the same controlType replaces the earlier listener. Passing null makes
     * later events for that type log a warning and be dropped.
     */
    public void registerCallback(ControlCallback listener, String controlType) {
        ControlCallbackListeners.put(controlType, listener);
    }

    /**
     * EventRegistration
     */
    private void registerReceiver() {
        // System Bluetooth actions are registered without a sender permission, and all of them go
        // through onReceive and EventHandler.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(SAMSUNG_BLE_WAIT_FOR_LE_DISCONNECT_ACTION);  
        // The PAN action is listed by its string value, and the same literal is matched in the
        // dispatchers; both places must change together.
        mConnectionManager.registerReceiver(this, filter);
        // other apps' broadcasts that change the service: only from senders that hold its permission
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(MSG_WAIT_FOR_CM_GATTSERVICE_BINDING);
        appFilter.addAction(PLUGIN_CHANGE);
        mConnectionManager.registerReceiver(this, appFilter, Manifest.permission.CONNECTION_MANAGER, null);
        // for auto unlock
        IntentFilter autoUnlockFilter = new IntentFilter();
        // RSSI range alerts go to a separate receiver guarded by the smart-unlock permission. That
        // receiver handles them directly in its onReceive instead of queuing them on EventHandler.
        autoUnlockFilter.addAction("android.bluetooth.device.action.RSSI_OUT_OF_RANGE_ALERT");
        autoUnlockFilter.addAction("android.bluetooth.device.action.RSSI_IN_RANGE_ALERT");
        mConnectionManager.registerReceiver(mAutoUnlockBroadcastReceiver, autoUnlockFilter,"com.sec.android.permission.SMART_UNLOCK",null);
    }

    /**
     * Forwards in-range and out-of-range RSSI alerts to SERVICECONTROLLER with the device item
     * bundle and the original intent; any other action is ignored.
     */
    private BroadcastReceiver mAutoUnlockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.device.action.RSSI_IN_RANGE_ALERT".equals(action)) {
               DLog.d_service(TAG, "[jdub] action : BluetoothDevice.RSSI_IN_RANGE_ALERT");                    
               Bundle bundle = new Bundle();
               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
               bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                            deviceBundle);
                notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_RSSI_IN_RANGE_ALERT, bundle, intent);
            }else  if ("android.bluetooth.device.action.RSSI_OUT_OF_RANGE_ALERT".equals(action)) {
               DLog.d_service(TAG, "[jdub] action : BluetoothDevice.RSSI_OUT_OF_RANGE_ALERT");    	
               Bundle bundle = new Bundle();
               BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
               bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                            deviceBundle);
               notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_RSSI_OUT_OF_RANGE_ALERT, bundle, intent);
            }
        }
    };

    /**
     * Unregister broadcast receiver
     */
    private void unregisterReceiver() {
    	// Both receivers are unregistered here. Android throws IllegalArgumentException when a
    	// receiver that is no longer registered is unregistered, so terminate is meant to run once
    	// per instance.
    	mConnectionManager.unregisterReceiver(this);
    	mConnectionManager.unregisterReceiver(mAutoUnlockBroadcastReceiver);
    }

    /**
     * Looks up the listener by controlType and calls it synchronously on the calling thread. With
     * no listener the event is dropped after a warning, never queued or retried.
     */
    private void notifyEvent(String controlType, int event, Bundle bundle, Intent intent) {
        ControlCallback listener = ControlCallbackListeners.get(controlType);
        if (listener != null) {
            listener.onReceivedEvent(event, bundle, intent);
			
        } else {
            DLog.w_service(TAG, "ControlCallback listener is null");
        }
    }

    /**
     * BroadcastReceiver.onReceive() Overriding
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
	// A null intent is still queued below; handleMessage later logs it and ignores it.
	if ( intent != null ) {
          	String intentStr = intent.getAction();
          	DLog.d_service(TAG,"intent msg : " + intentStr);	
        }
        else{
        	DLog.d_service(TAG,"intent is null");    	
        }
        
        DLog.d_service(TAG,"EventHandler : onReceive()..");
        
        // Message.obtain takes a Message from the shared pool. The intent travels in obj and is
        // handled later on EventHandler's looper, so onReceive returns without running any
        // dispatch code itself.
        Message msg = Message.obtain();
        msg.obj = intent;

        EventHandler.sendMessage(msg);
    }

    private void bluetoothPanActionConnectionStateChanged(Intent intent) {
            DLog.d_service(TAG, "[jdub] action : BluetoothPan.ACTION_CONNECTION_STATE_CHANGED");

            
            Bundle bundle = new Bundle();
            
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing EXTRA_STATE defaults to STATE_DISCONNECTED, which getConnectionState turns
            // into DISCONNECTED.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

            
            // PAN events go to SERVICECONTROLLER, like HFP and SPP, rather than to
            // CONNECTIONCONTROLLER.
            bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",BluetoothDeviceConverter.convertToItemBundle(device));
            bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.PAN.name());
            bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", getConnectionState(state));	
            DLog.d_service(TAG, "[jdub] PAN state: " + state);
            
            notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_SERVICE_STATE_CHANGED, bundle, intent);
    }

    private void bluetoothHeadsetActionConnectionStateChanged(Intent intent) {
            DLog.d_service(TAG, "action : BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED");

            Bundle bundle = new Bundle();

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Both previous and new states default to disconnected when the extra is missing. For
            // example, a drop from a live link gives PREVIOUS_SERVICESTATE CONNECTED and
            // SERVICESTATE DISCONNECTED.
            int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            
            bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",BluetoothDeviceConverter.convertToItemBundle(device));
            bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.HFP.name());
            bundle.putString("BUNDLE_CMKEY_STRING_PREVIOUS_SERVICESTATE", getConnectionState(prevState));
            bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", getConnectionState(state));
            DLog.d_service(TAG, "[MULTICONNECTION] HFP state changed : " + device.getAddress() + ", " + getConnectionState(state) + "/ device name : " + device.getAlias());	
	            
	    notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_SERVICE_STATE_CHANGED, bundle, intent);    
    }

    private void msgWaitForGattserviceBinding(Intent intent) {
    	DLog.d_service(TAG, "action : MSG_WAIT_FOR_CM_GATTSERVICE_BINDING");
    	// A null bundle is sent, so the intent is the only data carried by this event.
    	notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_MSG_WAIT_FOR_CM_GATTSERVICE_BINDING, null, intent);
    	
    }
    private void bluetoothAdapterActionStateChanged(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothAdapter.ACTION_STATE_CHANGED");

        // The adapter on/off state is left in the intent; no bundle is built.
        notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_BTADAPTER_ACTION_STATE_CHANGED, null, intent);
    }
    
    private void bluetoothAdapterActionConnectionStateChanged(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED");

        notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_BTADAPTER_ACTION_CONNECTION_STATE_CHANGED, null, intent);
    }
    
    /**
     * Scan completion goes to DISCOVERYCONTROLLER, the same target as the ACTION_FOUND and LE scan
     * results.
     */
    private void bluetoothAdapterActionDiscoveryFinished(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothAdapter.ACTION_DISCOVERY_FINISHED");

       notifyEvent("DISCOVERYCONTROLLER", CMCommand.EVENT_SCAN_FINISHED,
                null, intent);
    }

    private void bluetoothDeviceActionBondStateChanged(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothDevice.ACTION_BOND_STATE_CHANGED");

        Bundle bundle = new Bundle();
        // Integer.MIN_VALUE marks a missing extra. It matches no case, so the event still goes
        // out, but without BUNDLE_CMKEY_STRING_BONDSTATE.
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                Integer.MIN_VALUE);
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        
        Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                deviceBundle);

        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                DLog.d_service(TAG, "BOND_STATE_CHANGED: BOND_BONDED");
                bundle.putString("BUNDLE_CMKEY_STRING_BONDSTATE", "BONDED");
                break;
            case BluetoothDevice.BOND_BONDING:
                DLog.d_service(TAG, "BOND_STATE_CHANGED: BOND_BONDING");
                bundle.putString("BUNDLE_CMKEY_STRING_BONDSTATE", "BONDING");
                break;
            case BluetoothDevice.BOND_NONE:
                DLog.d_service(TAG, "BOND_STATE_CHANGED: BOND_NONE");
                bundle.putString("BUNDLE_CMKEY_STRING_BONDSTATE", "NONE");
                break;
        }

        notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_BOND_STATE_CHANGED,
                bundle, intent);
    }
    
    /**
     * Reports fetched UUIDs to CONNECTIONCONTROLLER with only the device item bundle; the UUIDs
     * themselves stay in the intent.
     */
    private void bluetoothDeviceActionUuid(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothDevice.ACTION_UUID");

        Bundle bundle = new Bundle();
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                deviceBundle);

        notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_SERVICE_UUID_FETCHED,
                bundle, intent);
    }
    
    private void bluetoothDeviceActionAclDisconnected(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothDevice.ACTION_ACL_DISCONNECTED");

        Bundle bundle = new Bundle();
        BluetoothDevice device = intent
        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
        // Link state here is the ACL link, reported under LINKSTATE, separate from the per-profile
        // SERVICESTATE.
        bundle.putString("BUNDLE_CMKEY_STRING_LINKSTATE", "DISCONNECTED");
        // Both extras default to 0 when absent, which never matches the filter below, so such
        // intents are always forwarded.
        int reason = intent.getIntExtra("android.bluetooth.device.extra.DISCONNECTION_REASON", 0);
        int linkType = intent.getIntExtra("android.bluetooth.device.extra.LINKTYPE", 0);
        DLog.d_service(TAG, "intent received : BluetoothDevice.ACTION_ACL_DISCONNECTED reason : "+reason+", linktype"+linkType);
        // Drops only the pair of reason 0x3E with link type LE. Reason 62 on link type 2 is logged
        // and swallowed, while reason 62 on link type 1, or reason 0 on type 2, goes to
        // CONNECTIONCONTROLLER as DISCONNECTED.
        if (CONN_FAILED_TO_BE_EASTABLISHED == reason && LE_TYPE==linkType){
	        	DLog.i_service(TAG, "[CMAC] running ACTION_ACL_DISCONNECTED 62,2 filter");

        }else{
                notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_LINK_STATE_CHANGED,
                        bundle, intent);
        }
    }
    
    private void bluetoothDeviceActionAclConnected(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothDevice.ACTION_ACL_CONNECTED");

        Bundle bundle = new Bundle();
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        DLog.d_service(TAG, "ACTION_ACL_CONNECTED : " + device.getAddress());
        Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
        // Every ACL connect is forwarded with no reason or link-type filtering, unlike the
        // disconnect path.
        bundle.putString("BUNDLE_CMKEY_STRING_LINKSTATE", "CONNECTED");
        notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_LINK_STATE_CHANGED,
                bundle, intent);
    }

    private void bluetoothDeviceActionFound(Intent intent) {
        DLog.d_service(TAG, "action : BluetoothDevice.ACTION_FOUND");
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String addedDevice = device.getName() + " - " + device.getAddress();
        // Classic results fall back to UNKOWN unless the LE handler exists to read the device
        // type.
        String linkfeature = LinkFeature.UNKOWN.name();
        if(mLeEventHandler != null){
        	linkfeature = mLeEventHandler.getLinkFeature(device);	
        }
        // EXTRA_RSSI is a short extra; when it is absent, the reported RSSI is Short.MIN_VALUE,
        // which is -32768.
        int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        DLog.d_service(TAG, "Added Device(BT): " + addedDevice + " (" + rssi + ")db");

        //  Class of Device
        BluetoothClass ClassOfDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

        // Wearable detection for classic devices uses the Class of Device from the intent, whereas
        // onLeScan uses the advertised appearance from the scan record.
        boolean isWearableDevice = mConnectionManager.getWearableState()
                .isWearable(ClassOfDevice);

        Bundle bundle = new Bundle();
        Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        // The scan-specific values are added to the item bundle itself, not to the outer bundle.
        itemBundle.putInt("BUNDLE_INT_RSSI", rssi);
        itemBundle.putString("BUNDLE_STRING_LINKFEATURE", linkfeature);
        itemBundle.putBoolean("BUNDLE_BOOLEAN_WEARABLECODE", isWearableDevice);
        itemBundle.putInt("BUNDLE_INT_COD", ClassOfDevice.hashCode()); 
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
        notifyEvent("DISCOVERYCONTROLLER",
                CMCommand.EVENT_DEVICE_ADDED, bundle, intent);
    }

    /**
     * Maps BluetoothProfile connection states to ServiceState names. Any unlisted value, such as
     * 99, reports DISCONNECTED.
     */
    private String getConnectionState(int bluetoothState) {
        String state = null;

        switch (bluetoothState) {
            case BluetoothProfile.STATE_CONNECTED:
                state = ServiceState.CONNECTED.name();
                break;
            case BluetoothProfile.STATE_CONNECTING:
                state = ServiceState.CONNECTING.name();
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                state = ServiceState.DISCONNECTED.name();
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                state = ServiceState.DISCONNECTING.name();
                break;
            default:
                state = ServiceState.DISCONNECTED.name();
                break;
        }

        return state;
    }

    /**
     * Holds the LE scan and GATT callbacks and is created only when LE events are enabled. Its
     * getLinkFeature also serves classic ACTION_FOUND results.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    class LeEventHandler {
        public LeScanCallback mLeScanCallback = new LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                    byte[] scanRecord) {
                String addedDevice = device.getName() + " - " + device.getAddress();
                DLog.d_service(TAG, "Added Device(LE): " + addedDevice + " (" + rssi + ")db");

                // Gathering linkfeature(BLE)
                String linkfeature = getLinkFeature(device);

                // Results whose scan record the wearable state rejects are dropped before any
                // event, so only supported devices reach DISCOVERYCONTROLLER.
                boolean isScanRecordSupported = mConnectionManager.getWearableState()
                        .filterScanRecordforSupportedDevice(scanRecord);

                if(!isScanRecordSupported){
                    DLog.d_service(TAG, "Device(LE): " + addedDevice + " is not suported");
                    return;
                } else {
                    DLog.d_service(TAG, "Device(LE): " + addedDevice + " is suported");					
                }

                // Gathering appearance type
                int appearance = mConnectionManager.getWearableState()
                        .checkAppearanceType(scanRecord);
                // Gathering classofdevice
                int cod = 0;
                boolean isWearableDevice = false;
                DLog.d_service(TAG, "Added device = appearance: " + appearance);
                // An appearance of 0 leaves cod at 0 and the device non-wearable. Otherwise cod
                // comes from getCOD, and the device counts as wearable when cod is non-zero or the
                // appearance is exactly 64.
                if (appearance != 0) {
                    cod = mConnectionManager.getWearableState().getCOD(appearance);
                    DLog.d_service(TAG, "Added device = cod: " + cod);
                    if (cod != 0 || appearance == 64) {
                        isWearableDevice = true;
                    }
                }

                Bundle bundle = new Bundle();
                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                itemBundle.putInt("BUNDLE_INT_RSSI", rssi);
                itemBundle.putString("BUNDLE_STRING_LINKFEATURE", linkfeature);
                // cod is stored both in the item bundle and, below, in the outer bundle.
                itemBundle.putInt("BUNDLE_INT_COD", cod);
                itemBundle.putBoolean("BUNDLE_BOOLEAN_WEARABLECODE", isWearableDevice);
                bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);

                // Appearance and cod are added to the outer bundle unless they equal -1. For
                // example, appearance 0 with cod 0 still adds both keys with value 0.
                if (appearance != -1) {
                bundle.putInt("BUNDLE_INT_APPEARANCE", appearance);

                }
                if (cod != -1) {
                    bundle.putInt("BUNDLE_INT_COD", cod);
                }
                notifyEvent("DISCOVERYCONTROLLER",
                        CMCommand.EVENT_DEVICE_ADDED, bundle, null);
                
            }
        };

    	// [CMAC] for cmac
        public BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
            // Forwards the raw GATT status and new state without interpreting them, tagged
            // MSG_GATT_CONNECTION_STATE_CHANGE, so CONNECTIONCONTROLLER decides what they mean.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Bundle bundle = new Bundle();
                BluetoothDevice device = gatt.getDevice();
                DLog.i_service(TAG, "[CMAC] onConnectionStateChange device is " + device + ", " + status + ", " + newState);

                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);

                bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE" , itemBundle);
                bundle.putString("AUTO_CONNECTION_STRING_STEP" , "MSG_GATT_CONNECTION_STATE_CHANGE");
                bundle.putInt("AUTO_CONNECTION_INT_GATT_STATE" , status);
                bundle.putInt("AUTO_CONNECTION_INT_GATT_NEWSTATE" , newState);
                notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_GATT_ACTION_CONNECTION_STATE_CHANGED, bundle, null);
           }

            // Forwards each RSSI reading for the GATT device, tagged MSG_MONITOR_RSSI, as
            // EVENT_RSSI_RECEIVED, with no threshold applied here.
            public void onMonitorRssi(BluetoothGatt gatt, int rssi) {
                BluetoothDevice device = gatt.getDevice();
                DLog.i_service(TAG, "[CMAC] onMonitorRssi rssi value is " + rssi + " and device is " + device);
                Bundle bundle = new Bundle();

                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);

                bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE" , itemBundle);
                bundle.putString("AUTO_CONNECTION_STRING_STEP" , "MSG_MONITOR_RSSI");
                bundle.putInt("AUTO_CONNECTION_INT_MONITOR_RSSI" , rssi);

                notifyEvent("CONNECTIONCONTROLLER", CMCommand.EVENT_RSSI_RECEIVED, bundle, null);
            }
        };

        /**
         * Maps device.getType() to a LinkFeature name; for example, DEVICE_TYPE_DUAL gives
         * LINK_DUAL. Unknown and unlisted types both give UNKOWN.
         */
        private String getLinkFeature(BluetoothDevice device) {
            String linkfeature = null;

            switch (device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                    linkfeature = LinkFeature.LINK_EDR.name();
                    break;
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    linkfeature = LinkFeature.LINK_DUAL.name();
                    break;
                case BluetoothDevice.DEVICE_TYPE_LE:
                    linkfeature = LinkFeature.LINK_LE.name();
                    break;
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    linkfeature = LinkFeature.UNKOWN.name();
                    break;
                default:
                    linkfeature = LinkFeature.UNKOWN.name();
                    break;
            }

            return linkfeature;
        }

    }

    /**
     * Event HandlingTask ,ConnectionHandling Start, Reconnect ,Connected,
     * State ,UUID Notify...
     */
           private final Handler EventHandler = new Handler() {
           // The Handler is built without a Looper, so messages run on the Looper of the thread
           // that constructed this instance. Each message holds one intent from onReceive and is
           // routed by action to exactly one method; unmatched actions are ignored.
           @Override
           public void handleMessage(Message msg) {
        	   DLog.d_service(TAG, "EventHandler : Received intent");
        	   Intent intent =(Intent) msg.obj;
        	   
        	   // A null intent, queued as-is by onReceive, ends here with a warning and no event.
        	   if(intent == null)
        	   {
        		    DLog.w_service(TAG, "Intent is null");        		   
        	   }
        	   else
        	   {
        	           String action = intent.getAction();

            		if(action == null)
            		{
        	   	        DLog.w_service(TAG, "Intent action is null");
            		}
            		else 
            		{
                		// Each action string is distinct, so the order of the tests does not
                		// change the result. Handling a new broadcast needs both a filter entry in
                		// registerReceiver and a branch here.
                		if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                			bluetoothDeviceActionFound(intent);
                		} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                			bluetoothDeviceActionAclConnected(intent);
                        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                            bluetoothDeviceActionAclDisconnected(intent);
                        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                            bluetoothDeviceActionBondStateChanged(intent);
                        } else if (action.equals(BluetoothDevice.ACTION_UUID)) {
                            bluetoothDeviceActionUuid(intent);
                        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                            bluetoothAdapterActionDiscoveryFinished(intent);
                        } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                            bluetoothAdapterActionConnectionStateChanged(intent);
                        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                            bluetoothAdapterActionStateChanged(intent);
                        } else if(action.equals(MSG_WAIT_FOR_CM_GATTSERVICE_BINDING)) {
                            msgWaitForGattserviceBinding(intent);
                        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                            bluetoothHeadsetActionConnectionStateChanged(intent);
                        } else if (action.equals("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")) {
                            bluetoothPanActionConnectionStateChanged(intent);
                        } else if (action.equals(PLUGIN_CHANGE)) {
                            // The plugin-change broadcast is forwarded to CONNECTIONMANAGER as
                            // EVENT_UNKNOWN, with a null bundle and the intent.
                            selfKillConnectionManager(intent);
                        }
            		}
        	    }
            }
        };	// EventHandler

	/**
	 * Builds the same bundle as onAccessoryConnected, with BONDED and step
	 * MSG_SAACCESSORY_CONNECT, so an already-connected error is handled like a fresh connect.
	 * errorCode is not included.
	 */
	private void sppAlreadyConnected(SAPeerAccessory device, int errorCode){             	
		
		Bundle bundle = new Bundle();
		
		Bundle deviceBundle = new Bundle();
		deviceBundle.putString("BUNDLE_STRING_ADDRESS", device.getAddress());
		deviceBundle.putString("BUNDLE_STRING_NAME", device.getName());
		deviceBundle.putString("BUNDLE_STRING_BONDSTATE", "BONDED");
		bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
		bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SPP.name());
		bundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", ServiceState.CONNECTED.name());
		bundle.putString("RECONNECTION_STRING_STEP", "MSG_SAACCESSORY_CONNECT");

				// SPP_ALREADY_CONNECTED
		notifyEvent("SERVICECONTROLLER", CMCommand.EVENT_SERVICE_STATE_CHANGED, bundle, null);   
	}

	
    /**
     * Runs the same action dispatch as EventHandler for one intent set by setBroadcastIntent,
     * preceded by deviceFilter. run needs a non-null intent set first, or getAction throws
     * NullPointerException.
     */
    class BroadcastReceiverTask implements Runnable {
    	private Intent intent = null;
    	
    	public void setBroadcastIntent(Intent i) {
    		this.intent = i;
    	}
    	
    	/**
    	 * Checks whether the intent's device is in the requested-device list and logs Accept or
    	 * Deny. Dispatch in run continues in both cases, and an intent without a device extra
    	 * skips the check.
    	 */
    	private void deviceFilter(Intent intent) {
    		DLog.w_service(TAG, "Run device filter");
    		
    		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    		if (device != null) {
        		DLog.w_service(TAG, "Check device(" + device.getAddress() + ")...");
				if (!mConnectionManager.getWearableState().isRequestedDeviceList(device.getAddress())) {
	    			DLog.d_service(TAG, "Deny!");
	    		}else{
	    			DLog.d_service(TAG, "Accept!");	
	    		}    		    			
    		}
    	}
    			
    	@Override
    	public void run() 
    	{

    		String action = intent.getAction();
    		
    		if(action == null) {
    			DLog.w_service(TAG, "Intent action is null");
    		} else {

    			// Device Scan Filtering
    			deviceFilter(intent);
    			
    			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
    		            bluetoothDeviceActionFound(intent);
    			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
    		            bluetoothDeviceActionAclConnected(intent);
    		    } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
    		            bluetoothDeviceActionAclDisconnected(intent);
    		    } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
    		            bluetoothDeviceActionBondStateChanged(intent);
    		    } else if (action.equals(BluetoothDevice.ACTION_UUID)) {
    		            bluetoothDeviceActionUuid(intent);
    		    } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
    		            bluetoothAdapterActionDiscoveryFinished(intent);
    		    } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
    		            bluetoothAdapterActionConnectionStateChanged(intent);
    		    } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
    		            bluetoothAdapterActionStateChanged(intent);
    		    } else if(action.equals(MSG_WAIT_FOR_CM_GATTSERVICE_BINDING)) {
    		            msgWaitForGattserviceBinding(intent);
    		    } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
    		            bluetoothHeadsetActionConnectionStateChanged(intent);
    		    } else if (action.equals("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")) {
    		            bluetoothPanActionConnectionStateChanged(intent);
			} else if (action.equals(PLUGIN_CHANGE)) {
				    selfKillConnectionManager(intent);
			} 
    		} // action != null
    	}
    } //BroadcastReceiverTask
    
    /**
     * Both are created in the constructor, with the handler bound to the connection manager's main
     * looper.
     */
    BroadcastReceiverTask mBroadcastReceiverTask = null;
    Handler mBroadcastReceiverTaskHandler = null;
    
	/**
	 * Only the intent is passed on, so any data the CONNECTIONMANAGER listener needs must come
	 * from it.
	 */
	private void selfKillConnectionManager(Intent intent){
            DLog.d_service(TAG, "action : com.samsung.android.plugin.ACTION_PLUGIN_CHANGE_NOTI");
			notifyEvent("CONNECTIONMANAGER", CMCommand.EVENT_UNKNOWN, null, intent);
	}  
}
