/*
 * Manages data exchange with a wearable's peer agent through a bound SAAgentService. initialize
 * binds the service, and the connection callback attaches mSAPEventListener; after that, findPeer,
 * doFeatureExchange and sendBytes reach the peer. Agent callbacks come back into this class.
 * Errors trigger retries or recovery, received bytes are parsed by DataBuilder, and results go to
 * registered IDataExchangeEventListeners as EVENT_FIND_PEER, EVENT_FEATURE_EXCHANGE or EVENT_ERROR
 * bundles. One Handler on the connection manager's main looper carries the delayed peer search and
 * two 2-second timeouts, for feature exchange and for disconnect acknowledgment. initialize must
 * run before addEventListener or terminate, because it creates the listener list.
 */
package com.sec.android.service.connectionmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataExchanger {
	
	/**
	 * Event types passed to listeners by notifyEvent; ERROR_PARSE_ERROR is not an event type but
	 * an error code carried inside an EVENT_ERROR bundle under BUNDLE_CMKEY_INT_ERRORCODE.
	 */
	public final static int EVENT_FIND_PEER = 1;
	public final static int EVENT_FEATURE_EXCHANGE = 2;
	public final static int EVENT_ERROR = 256;
	public final static int ERROR_PARSE_ERROR = 0x0101;
	
	private static String TAG = "DataExchanger";
	/**
	 * Created in initialize and set to null in terminate; being copy-on-write, notifyEvent
	 * iterates over a snapshot, so a listener added during delivery does not disturb the loop.
	 */
	private CopyOnWriteArrayList<IDataExchangeEventListener> mListenerList = null;
	
	
	private ConnectionManager mConnectionManager = null;

	//SAP
	private SAAgentService mSAPService = null;
	/**
	 * Set only from the result of the agent's onConnected and cleared on connection loss; findPeer
	 * skips searching and sendBytes refuses to send based on it.
	 */
	private boolean mIsPeerAgentConnected = false;
	private boolean mIsBound = false;
	
	/**
	 * Device address stamped into every outgoing event bundle and compared against connected
	 * accessories during recovery; null until setAddress or sendDisconnectedNotification supplies
	 * it.
	 */
	private String address = null;
	
	/**
	 * Consecutive retried peer searches after retryable errors; reset to 0 on a successful
	 * connection or once the limit of 3 has been used up.
	 */
	private int retryCount = 0;
	
	/**
	 * Timeout flags: each is cleared when its 2-second timer is armed and set when the expected
	 * reply arrives, and the matching runnable acts only if the flag is still false.
	 */
	private boolean manuallyDisconnected = false;

	private boolean featureExchangeFinished = false;
	
	/**
	 * The service reference and event listener exist only after onServiceConnected, so findPeer
	 * and sendBytes do nothing between the asynchronous bind and this callback.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			DLog.d_service(TAG,"[jdub] SAP, onServiceConnected!!");
			SAAgentService.LocalBinder bind = (SAAgentService.LocalBinder)service;
			mSAPService = bind.getService();
			mSAPService.setEventListener(mSAPEventListener);
		}
		public void onServiceDisconnected(ComponentName name) {
			DLog.d_service(TAG,"[jdub] SAP, onServiceDisconnected!!");
			mSAPService = null;
		}
	};
	
	
	private SAAgentService.ISAPEventListener mSAPEventListener = new SAAgentService.ISAPEventListener(){
		@Override
		public void onConnected(SAAgentService.AgentErrorType error) {
			DLog.d_service(TAG,"[jdub] ISAPEventListener.onConnected, error : " + error.toString());

			// Both outcomes send EVENT_FIND_PEER with the same address and device bundle and
			// differ only in the SUCCESS/FAIL error type; only success resets the retry counter.
			if (error == SAAgentService.AgentErrorType.SUCCESS) {
				mIsPeerAgentConnected = true;
				retryCount = 0;
				
				Bundle extras = new Bundle();
				
				extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
						"SUCCESS" );
				extras.putString("BUNDLE_STRING_ADDRESS", address);
				
				Bundle b =BluetoothDeviceConverter.convertToItemBundle(address);
				extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", b);
				notifyEvent(EVENT_FIND_PEER, extras);
			} else {
				mIsPeerAgentConnected = false;
				
				Bundle extras = new Bundle();
				extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
						"FAIL" );
				extras.putString("BUNDLE_STRING_ADDRESS", address);
				
				Bundle b =BluetoothDeviceConverter.convertToItemBundle(address);
				extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", b);
				notifyEvent(EVENT_FIND_PEER, extras);
			}
		}

		@Override
		public void onServiceConnectionLost(SAAgentService.ConnectionLostReason reason) {
			DLog.d_service(TAG,"[jdub] onServiceConnectionLost, reason: " + reason.toString());
			
			mIsPeerAgentConnected = false;
		}

		@Override
		public void onReceivedData(byte[] data, SAAgentService.AgentErrorType error) {
			DLog.d_service(TAG,"[jdub] << onReceivedData, error: " + error.toString());
			
			for(int i = 0;i<data.length;i++){
				DLog.d_service(TAG,"[jdub] << received data[" + i + "]: " + data[i]);
			}
			
			notifyReceivedData(data);
			return;
		}

		@Override
		public void onError(String errorMessage, int errorCode) {
			DLog.d_service(TAG,"[jdub] onError, errorMessage: " + errorMessage);
			DLog.d_service(TAG,"[jdub] onError, errorCode: " + errorCode);
			
			// Four outcomes: a delayed re-search after 10 seconds, immediate retries for the
			// retryable codes, an accessory check through checkSAPConnection, or an immediate
			// EVENT_ERROR. Only the first two return before the SAP agent error is published.
			if(errorCode == 3085){
				// no peer yet, look again later
				mHandler.postDelayed(mFindPeerTask, 10000);
				return;
			}else if(errorCode == 1280
					|| errorCode == SAAgentService.CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE
					|| errorCode == 1031){
				
				// Trace: three retryable errors in a row raise retryCount to 1, 2 and 3, and each
				// calls findPeer again; a fourth finds 3, resets it to 0 and reports EVENT_ERROR
				// carrying the code.
				if(retryCount < 3){
					retryCount++;
					findPeer();
					return;
				}else{
					retryCount = 0;
					Bundle extras = new Bundle();
					extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
							"FAIL" );
					extras.putInt("BUNDLE_CMKEY_INT_ERRORCODE", errorCode);
					extras.putString("BUNDLE_STRING_ADDRESS", address);
					notifyEvent(EVENT_ERROR, extras);
				}
			}else if(errorCode == 1028){
				checkSAPConnection();
			}else{
				Bundle extras = new Bundle();
				extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
						"FAIL" );
				extras.putInt("BUNDLE_CMKEY_INT_ERRORCODE", errorCode);
				extras.putString("BUNDLE_STRING_ADDRESS", address);
				notifyEvent(EVENT_ERROR, extras);
			}
			
			// This event is published after every branch above but the retry and the
			// delayed-search paths, so listeners see SPP_FATAL only when no retry is under way.
			Bundle extras = new Bundle();
			extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", null);
			extras.putString("BUNDLE_CMKEY_STRING_ERRORCODE", "SPP_FATAL");
			mConnectionManager.publishEvent( CMCommand.EVENT_SAP_AGENT_ERROR , extras);
		}

		// Releases the accessory manager when the agent is destroyed; failure to obtain the
		// instance is only logged, and release is called only when an instance was obtained.
		@Override
		public void onDestroy() {
			DLog.d_service(TAG,"[jdub] SAAgent.onDestroy()");
			
			SAAccessoryManager mAccessoryManager = null;
			
			try{
				mAccessoryManager = SAAccessoryManager.getDefaultInstance(mConnectionManager.getApplicationContext(), 
						mConnectionManager.getBTEventHandler().getAccessoryEventCallback());
			}
			catch(SsdkUnsupportedException e){
				DLog.d_service(TAG, "[jdub] SsdkUnsupportedException: SAAccessoryManager.getDefaultInstance");
			}
			 catch(Exception e) {
				 DLog.d_service(TAG, "[jdub] Exception: SAAccessoryManager.getDefaultInstance");
			 }
			
			if(mAccessoryManager != null){
				mAccessoryManager.release();
			}
		}
	};

	
	private Handler mHandler = null;
	
	/**
	 * Posted with a 10-second delay for the no-peer error code; terminate removes it together with
	 * all other pending callbacks.
	 */
	private Runnable mFindPeerTask = new Runnable(){
		@Override
		public void run() {
			DLog.d_service(TAG,"[jdub] retry findPeer");
			findPeer();
		}
	};

	
	public DataExchanger(ConnectionManager connectionManager){
		mConnectionManager = connectionManager;
		// All delayed tasks (peer re-search, feature exchange and disconnect timeouts) are posted
		// to the connection manager's main looper.
		mHandler = new Handler(ConnectionManager.getCMMainLooper());
	}
	
	/**
	 * The bind is asynchronous, so mSAPService stays null until onServiceConnected runs.
	 */
	public void initialize(){
		mListenerList = new CopyOnWriteArrayList<IDataExchangeEventListener>();

		doBindSAAgentService();
	}
	
	public void terminate(){
		doUnbindSAAgentService();
		// the delayed find, finish and disconnect tasks end with the service
		mHandler.removeCallbacksAndMessages(null);
		
		// After this, notifyEvent returns early on the null list, and addEventListener needs
		// initialize to run again first.
		mListenerList.clear();
		mListenerList = null;
	}
	
	public void doFeatureExchange(){
		DLog.d_service(TAG,"[jdub] 5. send Request data");
		
		// The flag is cleared before the 2-second timer is armed; if
		// sendFeatureExchangeSuccessEvent has not run by then, mFinishTask sends a FAIL
		// EVENT_FEATURE_EXCHANGE.
		featureExchangeFinished = false;
		mHandler.postDelayed(mFinishTask, 2000);
		
		DataBuilder dbuilder = new DataBuilder(this);
		dbuilder.sendRequestData();
		
	}
	
	public void doFindPeer(){
		findPeer();
	}
	
	public void setAddress(String address){
		this.address = address;
	}
	
	public String getAddress(){
		return address;
	}

	
	/**
	 * Returns true only when a search was actually started; it returns false both when the service
	 * is not yet bound and when a peer is already connected.
	 */
	public boolean findPeer(){
		boolean res = false;
		if(mSAPService != null){
			if(mIsPeerAgentConnected){
				DLog.d_service(TAG,"[jdub] SAP, already connected");
			}else{
				DLog.d_service(TAG,"[jdub] SAP, call findPeerAgents()");
				res = true;
				mSAPService.findPeer();
			}
		}
			
		return res;
	}
	

	/**
	 * Returns true as soon as a background thread is started, not when the bytes are delivered;
	 * send exceptions are only logged. Returns false when the service is unbound or no peer is
	 * connected.
	 */
	public boolean sendBytes(byte[] bytes){
		boolean res = false;
		
		if(mSAPService != null && mIsPeerAgentConnected){
			class SendTask implements Runnable{
				byte[] bytes;
				SendTask(byte[] _bytes){
					bytes = _bytes;
				}
				public void run(){
					try{
						mSAPService.sendBytes(bytes);
					}
					catch(Exception e){
						DLog.d_service(TAG,"[jdub] sendBytes exception : " +e.toString());
					}
					bytes = null;
				}
			}
			
			Thread sendThread = new Thread(new SendTask(bytes));
			sendThread.start();

			res = true;
		}
				

		return res;
	}
	
	private boolean doBindSAAgentService(){
		boolean res = false;
		
		if(mConnectionManager == null){
			return res;
		}
		
		try{
			// BIND_AUTO_CREATE starts the service if needed; mIsBound records whether the system
			// accepted the bind, so doUnbindSAAgentService unbinds only a binding that exists.
			res = mConnectionManager.bindService(new Intent(mConnectionManager, SAAgentService.class), mConnection, Context.BIND_AUTO_CREATE);
			mIsBound = res;
			DLog.d_service(TAG,"[jdub] SAP, doBindSAAgentService : " +res);
		}catch(Exception e){
			res = false;
			DLog.d_service(TAG,"[jdub] SAP, doBindSAAgentService error!!");
		}
		
		return res;
	}
	
	
	private void doUnbindSAAgentService(){
		// Unbinding is skipped when the bind was refused.
		if(mIsBound) {
			mConnectionManager.unbindService(mConnection);
			mIsBound = false;
		}
		// Dropped even when no binding existed, so findPeer and sendBytes become no-ops
		// immediately after terminate.
		mSAPService = null;
	}
	
	/**
	 * Parsing is delegated to a fresh DataBuilder bound to this exchanger; only a false result is
	 * reported here, as EVENT_ERROR with ERROR_PARSE_ERROR (0x0101).
	 */
	private void notifyReceivedData(byte[] data){
		DataBuilder dbuilder = new DataBuilder(this);
		boolean parseResult = dbuilder.parse(data);
		
		if(parseResult == false){
			Bundle extras = new Bundle();
			extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,
					"FAIL" );
			extras.putInt("BUNDLE_CMKEY_INT_ERRORCODE", ERROR_PARSE_ERROR);
			extras.putString("BUNDLE_STRING_ADDRESS", address);
			notifyEvent(EVENT_ERROR, extras);
		}
	}

	/**
	 * Stores the value in the wearable state under the current address, which may be null if no
	 * address was set.
	 */
	public void setBluetoothVersion(String bluetoothVersionString){
		String address = getAddress();
		mConnectionManager.getWearableState().setBluetoothVersion(address, bluetoothVersionString);
	}

	public void setAutoLockService(String autoLockServiceString){
		String address = getAddress();
		mConnectionManager.getWearableState().setAutoLockService(address, autoLockServiceString);
	}
	
	public void sendFeatureExchangeSuccessEvent(){
		DLog.d_service(TAG,"[jdub] 6.send feature exchange success event");
		
		// Setting the flag and removing the timer together keeps mFinishTask from also reporting
		// FAIL for the same exchange.
		featureExchangeFinished = true;
		mHandler.removeCallbacks(mFinishTask);

		Bundle extras = new Bundle();

		extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,"SUCCESS" );
		
		Bundle b = BluetoothDeviceConverter.convertToItemBundle(address);
		extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", b);
		extras.putString("BUNDLE_STRING_ADDRESS", address);
		
		notifyEvent(EVENT_FEATURE_EXCHANGE, extras);
	}
	
	private Runnable mFinishTask = new Runnable(){
		@Override
		public void run() {
			if(!featureExchangeFinished){
				DLog.d_service(TAG,"[jdub] Wearable is NOT sending response of FEATURE EXCHANGE");
				sendFeatureExchangeFAILEvent();
			}
		}
	};
	
	private void sendFeatureExchangeFAILEvent(){
		Bundle extras = new Bundle();
		extras.putString("BUNDLE_CMKEY_STRING_ERRORTYPE" ,"FAIL" );
		
		Bundle b = BluetoothDeviceConverter.convertToItemBundle(address);
		extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", b);
		extras.putString("BUNDLE_STRING_ADDRESS", address);
		
		notifyEvent(EVENT_FEATURE_EXCHANGE, extras);
	}
	
	/**
	 * Requests a PAN connect with caller WEARABLE; the device bundle here carries only the address
	 * rather than a converter-built item bundle. With no address, it only logs.
	 */
	public void configurePan() {
		DLog.d_service(TAG, "[jdub] request PAN configuration");
		
		if (address == null) {
			DLog.d_service(TAG, "[jdub] DataExchanger.adddress = null");
		} 
		else {
			Bundle extras = new Bundle();
			extras.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.PAN.name());

			Bundle b = new Bundle();
			b.putString("BUNDLE_STRING_ADDRESS", address);
			extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", b);
			
			extras.putString("BUNDLE_CMKEY_STRING_CALLER", "WEARABLE");
			
			mConnectionManager.requestCommand(CMCommand.CMD_CONNECT, extras);
		}
	}
	
	public void configurePanResponse(boolean res, String message) {
		DataBuilder dbuilder = new DataBuilder(this);
		dbuilder.sendPanResponseData(res, message);
	}
	
	/**
	 * Cancels PAN only when a PAN handler exists and reports that the wearable made the request;
	 * otherwise nothing happens.
	 */
	public void disconnectPan() {
		PANHandler profileHandler = (PANHandler) mConnectionManager.getServiceController().getProfileHandler(BTEvent.ServiceType.PAN.name());
		
		if ( profileHandler != null) {
			if ( profileHandler.isWearableRequest() ) {
				Bundle extras = new Bundle();
				extras.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.PAN.name());

				Bundle b = new Bundle();
				b.putString("BUNDLE_STRING_ADDRESS", address);
				extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", b);
				
				mConnectionManager.requestCommand(CMCommand.CMD_CANCEL, extras);
			}
		}
	}
	
	public void addEventListener(IDataExchangeEventListener listener){
		DLog.d_service(TAG,"[jdub] DataExchanger, addEventListener: current size = " + mListenerList.size()) ;
		mListenerList.add(listener);
	}

	/**
	 * Delivers synchronously on the caller's thread, skipping null entries; it does nothing before
	 * initialize or after terminate.
	 */
	private void notifyEvent(int eventType, Bundle extras){
		if(mListenerList == null || mListenerList.isEmpty()){
			return;
		}
		
		for(IDataExchangeEventListener l : mListenerList){
			if(l != null){
				l.onEvent(eventType, extras);
			}
		}
	}
	
    public interface IDataExchangeEventListener{
    	public void onEvent(int eventType, Bundle extras);
    }
	
	
	/**
	 * Looks up connected accessories on a new thread; for each one whose address matches, it marks
	 * SPP as connected in the wearable state and starts findPeer again. The return value is false
	 * in every case, since the outcome arrives asynchronously.
	 */
	private boolean checkSAPConnection(){		
		// check if there is also SPP device
		
		SAAccessoryManager mAccessoryManager = null;
		
		try{
			mAccessoryManager = SAAccessoryManager.getDefaultInstance(mConnectionManager.getApplicationContext(), 
					mConnectionManager.getBTEventHandler().getAccessoryEventCallback());
		}
		catch(SsdkUnsupportedException e){
			DLog.d_service(TAG, "[jdub] SsdkUnsupportedException: SAAccessoryManager.getDefaultInstance");
		}
		 catch(Exception e) {
			 DLog.d_service(TAG, "[jdub] Exception: SAAccessoryManager.getDefaultInstance");
		 }
		
		
		if(mAccessoryManager != null){
			
			class RecoverTask implements Runnable{
				SAAccessoryManager accessoryManager;
				
		        RecoverTask(SAAccessoryManager _accessoryManager){
		        	accessoryManager  = _accessoryManager;
		        }
				
				public void run(){
					try{
						DLog.d_service(TAG,"[jdub] call mAccessoryManager.getConnectedAccessories in Handler");
						List<SAPeerAccessory> devicelist = accessoryManager.getConnectedAccessories();
	
						if(devicelist != null){
							for(SAPeerAccessory device : devicelist){
								if(address.equals(device.getAddress())){
									WearableDevice wDevice = com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter.convertToWearableDevice(device.getAddress());
									DLog.d_service(TAG,"[WS] Set already SPP connected device to Wearable State : " + wDevice.getAddress());
									mConnectionManager.getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.SPP, BTEvent.ServiceState.CONNECTED);
									
									findPeer();
								}
							}
						}
					}
					catch(Exception e){
						DLog.d_service(TAG,"[jdub] findPeerAgents exception : " +e.toString());
					}
				}
			}
			
			Thread recoverThread = new Thread(new RecoverTask(mAccessoryManager));
			recoverThread.start();
		}
		
		return false;
	}

	/**
	 * Fires 2 seconds after sendDisconnectedNotification; if the wearable has not answered, it
	 * performs the manual disconnect itself.
	 */
	private Runnable mDisconnectTask  = new Runnable(){
		@Override
		public void run() {
			if(!manuallyDisconnected){
				DLog.d_service(TAG,"[jdub] Wearable is NOT sending response of MANUAL DISCONNECT");
				manualDisconnect();
			}
		}
	};
	
	/**
	 * Adopts the device's address only if none is set yet, then arms the acknowledgment timeout
	 * before sending the notification.
	 */
	public void sendDisconnectedNotification(WearableDevice device){
		if(address == null){
			address = device.getAddress();
		}

		manuallyDisconnected = false;
		mHandler.postDelayed(mDisconnectTask, 2000);
		
		DataBuilder dbuilder = new DataBuilder(this);
		dbuilder.sendDisconnectedNotification();
	}
	
	/**
	 * Reached either from the wearable's reply or from mDisconnectTask; with no address it returns
	 * without touching the flag or the pending timer.
	 */
	public void manualDisconnect(){
		if(address == null){
			return;
		}
		
		manuallyDisconnected = true;
		mHandler.removeCallbacks(mDisconnectTask);
		
		Bundle extras = new Bundle();
        // The converter's item bundle gets the address added explicitly, and ServiceType ALL asks
        // the connection manager to drop every service for this device.
        Bundle wearabledeviceBundle = BluetoothDeviceConverter.convertToItemBundle(address);
        wearabledeviceBundle.putString("BUNDLE_STRING_ADDRESS", address);
        extras.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", wearabledeviceBundle);
        extras.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.ALL.name());
        
        mConnectionManager.requestCommand(CMCommand.CMD_MANUAL_DISCONNECT, extras);
	}
}
