/*
 * Routes wearable connection commands and Bluetooth events for the connection manager. Each
 * command message reaches the worker, which runs it as a task on ConnectionManager.excutor.
 * Pairing and unpairing call createBond or removeBond by reflection and reply through response.
 * CMD_AUTO_CONNECT goes to an auto-connecter chosen lazily by Android version, maker and policy,
 * and CMD_RECONNECT goes to the ReConnectHandler. Bluetooth events arrive in onReceivedEvent,
 * which republishes each one, updates WearableState, and turns most of them into further
 * CMD_AUTO_CONNECT or CMD_RECONNECT requests through the ConnectionManager. Shared state is the
 * auto-connecter, its enable flag, the recovery flag, the force-pairing map, and handlers that
 * post delayed work on the CM main looper.
 */
package com.sec.android.service.connectionmanager;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothUuid;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.policy.PolicyDecision;
import com.sec.android.service.connectionmanager.recovery.ReConnectHandler;
import com.sec.android.service.connectionmanager.recovery.RecoveryHandler;
import com.sec.android.service.connectionmanager.recovery.SmLEAutoConnectHandler;
import com.sec.android.service.connectionmanager.recovery.StandardAutoConnectHandler;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handles connection commands on a worker and Bluetooth events through ControlCallback. Most
 * events end up as CMD_AUTO_CONNECT requests to the auto-connecter.
 */
public class ConnectionController extends ControlMessageHandler implements ControlCallback{
	
	/**
	 * Log tag for every DLog call in this class.
	 */
	private static String TAG = ConnectionController.class.getSimpleName();
	/**
	 * Compared with the class name of each running service in isServiceExisting. In
	 * checkAutoConnecter the result only changes which log line is written.
	 */
	private static String PACKAGE_NAME = "com.samsung.ble.BleAutoConnectService";
	/**
	 * UUID looked for among a device's reported UUIDs in setServiceDiscovery. When it is present,
	 * SPP is stored as a supportable service for that address.
	 */
	private static String SAP_UUID = "a49eb41e-cb06-495c-9f4f-bb80a90cdf00";

	private BTEventHandler mBtEventHandler = null;
	/**
	 * Set true when the adapter reports STATE_OFF and false on STATE_ON. Other components read it
	 * through isSetRecoveryFlag.
	 */
	private boolean RecoveryFlag = false;
	/**
	 * Receives all CMD_AUTO_CONNECT traffic. It stays null until an enabled CMD_AUTO_CONNECT
	 * creates it, and every method here treats null as "no auto connection to stop or query".
	 */
	private RecoveryHandler mAutoConnecter = null;
	/**
	 * Set once in the constructor from ReConnectHandler and used for CMD_RECONNECT and
	 * isRetryRecoveried.
	 */
	private RecoveryHandler mRecoveryHandler = null;
	private PolicyDecision mPolicyDecision = null;
	private ConnectionManager mConntionManager = null;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that builds the controller. That thread must have a Looper. It only carries
	 * mAutoConnectionRunner.
	 */
	private Handler mAutoConnectionHandler = new Handler();
	/**
	 * Decides whether CMD_AUTO_CONNECT may create and use an auto-connecter. Only
	 * checkAutoConnecter writes it.
	 */
	private boolean mIsAutoConnectionEnable = false;
	/**
	 * Runs ConnectionReqeustTask on the CM main looper, up to 500 ms after a waiting connection is
	 * requested.
	 */
	private Handler mConnectionRequestHandler = null;
	/**
	 * Posts ServiceController notify tasks on the CM main looper, so DISCONNECTED notifications
	 * run after the current event handling returns.
	 */
	private Handler mDelayedNotifyHandler = null;
	/**
	 * A single reusable task. Rescheduling it replaces its bundle, so at most one
	 * waiting-connection request is pending at a time.
	 */
	private ConnectionReqeustTask mConnectionRequestTask = null;
	
	/**
	 * Posted by restartAutoConnection with a 1000 ms delay. Every call to stopAutoConnection
	 * removes it.
	 */
	Runnable mAutoConnectionRunner = new Runnable() {
		@Override
		public void run() {
			postedAutoConnection();
		}
	};
	
	/**
	 * Registered with the DataExchanger in initialize. Events other than EVENT_ERROR are only
	 * logged by type.
	 */
	private DataExchanger.IDataExchangeEventListener mDataExchangeEventListener = new DataExchanger.IDataExchangeEventListener(){
		@Override
		public void onEvent(int eventType, Bundle bundle) {
			DLog.d_service(TAG, "[dx] ConnectionController, onEvent() eventType: "+eventType);
			// Only EVENT_ERROR is handled, and only logged.
			if (eventType==DataExchanger.EVENT_ERROR){
				int errorCode = bundle.getInt("BUNDLE_CMKEY_INT_ERRORCODE");
				DLog.d_service(TAG, "onEvent(), errorCode = "+errorCode);
			}
		}
	};

	/**
	 * Worker for this handler. work returns at once, and the command itself runs later as a task
	 * on ConnectionManager.excutor.
	 */
	private class ConnectionControlWorker extends Worker {
		
		public ConnectionControlWorker() {
			super();
		}
		
		@Override
		public void work(final CVMessage message) {
			ConnectionManager.excutor.execute(new Runnable() {
				@Override
				public void run() {
					DLog.d_service(TAG, "[CMAC] BluetoothDevice work : " + message.getCmdID());
					BluetoothDevice device = null;
					BTEvent.ServiceState currentstate = null;
					Bundle bundle = message.getBundle();
					// The device bundle is optional. Without it, device and currentstate stay
					// null, pairing and unpairing reply FAIL, and auto connect and reconnect
					// receive a null device.
					Bundle itemBundle = bundle.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
					if (itemBundle != null) {
						device = BluetoothDeviceConverter.convertToBluetoothDevice(itemBundle);
						WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(itemBundle);
						// currentstate is the SPP service state from WearableState. The pairing
						// and unpairing helpers receive it but do not read it.
						currentstate = getConnectionManager().getWearableState().getServiceState(wDevice, BTEvent.ServiceType.SPP);
						DLog.d_service(TAG, "Current State: "+currentstate.toString());
					}

					switch (message.getCmdID()) {
					case CMCommand.CMD_PAIRING:
						DLog.d_service(TAG, "[WS] CMD_PAIRING");
						// The bond is requested and answered first. If WearableState already
						// counts the device as bonded, the waiting connection is scheduled here,
						// just as onReceivedEvent does on a BONDED state change.
						requestPairing(device, currentstate, itemBundle);
						WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
						if (wDevice != null && getConnectionManager().getWearableState().isBonded(wDevice)){
							DLog.d_service(TAG, "[WS] CMD_PAIRING: the device already bonded!");
							reqeustWaitingConnectionTask(bundle);
						}
						break;
					case CMCommand.CMD_UNPAIRING:
						DLog.d_service(TAG, "[WS] CMD_UNPAIRING");
						requestUnpairing(device, currentstate, itemBundle);
						break;
					case CMCommand.CMD_AUTO_CONNECT:
						DLog.d_service(TAG, "[CMAC] we should is AutoConnection instance created??");
						// Once enabled, the flag stays true, since only checkAutoConnecter writes
						// it and it is not called again. While false, every CMD_AUTO_CONNECT re-runs the
						// check.
						if (!mIsAutoConnectionEnable){
							checkAutoConnecter(device);
						}
						
						if (mIsAutoConnectionEnable){
							DLog.d_service(TAG, "[CMAC] AutoConnection instance will be created.. mIsAC is "+ mIsAutoConnectionEnable);
							// Created lazily and kept. createConnectionManagerAutoConnecter may
							// leave it null by policy, and removeAutoConnecter clears it, so a
							// later CMD_AUTO_CONNECT tries again.
							if (mAutoConnecter == null) {
								// API 18 or lower always uses the standard handler. Above 18, the
								// standard handler is used unless Build.MANUFACTURER equals the
								// connection manager's company name; in that case the
								// policy-driven LE handler may be created.
								if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
									DLog.d_service(TAG, "[CMAC] AutoConnection instance will be created.. 4.3 below version "+ mIsAutoConnectionEnable);
									mAutoConnecter = StandardAutoConnectHandler.getInstance(mConntionManager);
								} else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
									boolean isOurCompany = getConnectionManager().getCompanyName().equals(Build.MANUFACTURER);
									if (isOurCompany){
										// This may leave mAutoConnecter null, for example when no
										// last-connected address exists or the policies do not
										// match. The null check below then only logs.
										createConnectionManagerAutoConnecter();
									} else {
										mAutoConnecter = StandardAutoConnectHandler.getInstance(mConntionManager);
									}
								} 
							}
							DLog.d_service(TAG, "[CMAC] request to create AutoConnection instance.. ");
							if (mAutoConnecter != null){
								// The original command bundle is passed through unchanged, so the
								// step string set by the sender, such as STOP_AUTO_CONNECTION or
								// RESTART_AUTO_CONNECT, reaches the handler.
								mAutoConnecter.sendCommandMessage(device, bundle);
							} else {
								DLog.d_service(TAG, "[CMAC] AutoConnection instance is null");
							}
						}else {
							DLog.d_service(TAG, "[CMAC] AutoConnection instance will be NOT created.. mIsAC is "+ mIsAutoConnectionEnable);
						}
						break;
					case CMCommand.CMD_RECONNECT:
						DLog.d_service(TAG, "CMD_RECONNECT");
						if (mRecoveryHandler != null){
							// The bundle carries RECONNECTION_STRING_STEP, for example
							// INIT_RECOVERY_RETRY_CNT sent when the adapter turns off.
							mRecoveryHandler.sendCommandMessage(device, bundle);
						} else {
							DLog.d_service(TAG, "[RECOVERY] mRecoveryHandler is null");
						}
						break;
					case CMCommand.CMD_FIND_PEER:
						DLog.d_service(TAG, "[dx] CMD_FIND_PEER");
						// Peer discovery and feature exchange are delegated to the DataExchanger.
						// Errors from them come back through mDataExchangeEventListener.
						doFindPeer();
						break;
					case CMCommand.CMD_FEATURE_EXCHANGE:
						DLog.d_service(TAG, "[dx] CMD_FEATURE_EXCHANGE");
						doFeatureExchange();
						break;
					default:
						break;
					}
				}

				// Sends exactly one response on every path, echoing the item bundle with ERRORTYPE
				// SUCCESS or FAIL. It returns true only when createBond returned true; a null
				// device gives FAIL and false.
				private boolean requestPairing(BluetoothDevice device, BTEvent.ServiceState currentstate, Bundle itemBundle) {
					final boolean RES_VALUE = false;
					Bundle resBundle = new Bundle();
					resBundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
					if (device == null) {
						DLog.w_service(TAG, "Bluetooth Device is null");
						resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
						response(resBundle);
					} else {
						if (createBond(device)){
							resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "SUCCESS");
							response(resBundle);
							return true;
						} else {
							// After a failed bond request, the adapter's bonded list is copied
							// into WearableState again, so its bonded records match the adapter
							// before the FAIL reply goes out.
							DLog.w_service(TAG, "[CMSC] create bond fail!! -> update bonded devices");
							updateBondedDevices();
							resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
							response(resBundle);
							return false;
						}
					}
					return RES_VALUE;
				}

				// Mirrors requestPairing without a return value. SUCCESS means only that
				// removeBond returned true; the actual unbond is reported later as a bond state
				// event.
				private void requestUnpairing(BluetoothDevice device, BTEvent.ServiceState currentstate, Bundle itemBundle) {
					Bundle resBundle = new Bundle();
					resBundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
					if (device == null) {
						DLog.w_service(TAG, "Bluetooth Device is null");
						resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
						response(resBundle);
					} else {
						if (removeBond(device)) {
							resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "SUCCESS");
						} else {
							resBundle.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
						}
						response(resBundle);
					}
				}
			});
		}
	}
	
	/**
	 * Per-address force-pairing flags. Unsetting stores false instead of removing the key, and
	 * isForcePairing treats an unknown address as false.
	 */
	private HashMap<String, Boolean> mForcePairingFlagMap = new HashMap<String, Boolean>();
	
	/**
	 * The constructor registers this controller as a BTEventHandler callback and creates the
	 * recovery handler and both main-looper handlers before initialize runs. initialize then reads
	 * WearableState and the DataExchanger through the ConnectionManager.
	 */
	public ConnectionController(ConnectionManager cm) {
		super(cm);
		
		mConntionManager = cm;
		mBtEventHandler = getConnectionManager().getBTEventHandler();
		mBtEventHandler.registerCallback(this, "CONNECTIONCONTROLLER");
		mPolicyDecision = PolicyDecision.getInstance();
		mRecoveryHandler = ReConnectHandler.getInstance(mConntionManager);
		mConnectionRequestHandler = new Handler(ConnectionManager.getCMMainLooper());
		mConnectionRequestTask = new ConnectionReqeustTask();
		mDelayedNotifyHandler = new Handler(ConnectionManager.getCMMainLooper());
		initialize();
	}

	/**
	 * Seeds the wearable state, then subscribes to DataExchanger events.
	 */
	private void initialize() {
		initWearableState();
		DataExchanger de = getConnectionManager().getDataExchanger();
		de.addEventListener(mDataExchangeEventListener);
	}

	public void terminate() {
		
	}
	
	/**
	 * Bonded devices are recorded first. The service scan then walks WearableState's bonded device
	 * list.
	 */
	private void initWearableState() {
		DLog.d_service(TAG, "init ConnectionController... ");
		updateBondedDevices();
		updateSupportableServices();
	}

	private void updateSupportableServices() {
		DLog.d_service(TAG, "Update Supportable Services...");
		WearableState wearableState = this.mConntionManager.getWearableState();
		// Iterating a CopyOnWriteArrayList walks a snapshot, so devices added or removed during
		// the scan neither appear nor throw.
		CopyOnWriteArrayList<WearableDevice>  devicelist = wearableState.getBondedDevices();
		// check the supported services of every bonded device.
		for (WearableDevice wDevice : devicelist){
			BluetoothDevice bDevice = BluetoothDeviceConverter.convertToBluetoothDevice(wDevice);
			// Only cached UUIDs are read, so a device whose services were never discovered gets no
			// entries here.
			setServiceDiscovery(bDevice);
		}
	}

	/**
	 * Only adds addresses to WearableState. Records for devices the adapter no longer bonds are
	 * removed separately, in the BOND_NONE and NONE paths of onReceivedEvent.
	 */
	private void updateBondedDevices() {
		DLog.d_service(TAG, "update Bonded Devices...");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bondedDeviceList = adapter.getBondedDevices();
		for (BluetoothDevice device : bondedDeviceList) {
			DLog.d_service(TAG, "adapter bonded device: " + device.getAddress());
			// update bonded device list.
			getConnectionManager().getWearableState().addAdapterBondedDevice(device.getAddress());
		}
	}

	@Override
	protected Worker createWorker() {
		return new ConnectionControlWorker();
	}
	
	private void doFeatureExchange() {
		DataExchanger de = getConnectionManager().getDataExchanger();		
		de.doFeatureExchange();
	}
	
	private void doFindPeer() {
		DataExchanger de = getConnectionManager().getDataExchanger();		
		de.doFindPeer();		
	}
	
	/**
	 * Calls the public createBond method found by name on the device's runtime class. Any
	 * exception, such as a missing method or an invocation failure, is logged and yields false,
	 * and a null result also counts as false.
	 */
	private boolean createBond(BluetoothDevice device) {
		boolean bRet = false;
		try {
			DLog.d_service(TAG, "Create Bond...");
			Boolean returnValue = (Boolean) device.getClass().getMethod("createBond").invoke(device);
			if (returnValue == null) {
				DLog.w_service(TAG, "[CMSC] createBond() returns null!!");
				bRet = false;
			} else {
				bRet = returnValue.booleanValue();
			}
		} catch (Exception e) {
			DLog.w_service(TAG, e.getMessage());
		}
		return bRet;
	}

	/**
	 * Same reflective pattern as createBond, for removeBond.
	 */
	private boolean removeBond(BluetoothDevice device) {
		boolean bRet = false;
		try {
			DLog.d_service(TAG, "Remove Bond...");
			Boolean returnValue = (Boolean) device.getClass().getMethod("removeBond").invoke(device);
			if (returnValue == null) {
				DLog.w_service(TAG, "[CMSC] removeBond() returns null!!");
				bRet = false;
			} else {
				bRet = returnValue.booleanValue();
			}
		} catch (Exception e) {
			DLog.w_service(TAG, e.getMessage());
		}
		return bRet;
	}

	/**
	 * Every received event passes through here first, so subscribers see it before this controller
	 * reacts.
	 */
	private void notify2Subscriber(int event, Bundle bundle) {
		getConnectionManager().publishEvent(event, bundle);
	}
	
	/**
	 * Builds the supportable service list from the UUIDs the device reports. HFP is added when the
	 * HFP UUID is present, and SPP when SAP_UUID is present. For example, both present stores
	 * [HFP, SPP], and only SAP_UUID stores [SPP]. Nothing is written when neither is present, the
	 * UUID array is empty or null, or the device is null.
	 */
	public void setServiceDiscovery(BluetoothDevice device) {
		if (device != null){
			ArrayList<String> services = new ArrayList<String>();
			ParcelUuid[] uuids = device.getUuids();
			if (uuids != null){
				DLog.d_service(TAG, "[SDP] Device address: " + device.getAddress());
				DLog.d_service(TAG, "[SDP] Number of Uuids: "+uuids.length);
				if (uuids.length > 0){
					if (BluetoothUuid.containsAnyUuid(uuids,
							new ParcelUuid[] {BluetoothUuid.HFP})){
						DLog.d_service(TAG, "[SDP] HFP supported");
						services.add(BTEvent.ServiceType.HFP.name());
					} else {
						DLog.w_service(TAG, "[SDP] HFP not supported");
					}

					if (BluetoothUuid.containsAnyUuid(uuids,
							new ParcelUuid[] {ParcelUuid.fromString(SAP_UUID)})) {
						DLog.d_service(TAG, "[SDP] SAP supported");
						services.add(BTEvent.ServiceType.SPP.name());
					} else {
						DLog.w_service(TAG, "[SDP] SAP not supported");
					}
					// Supportable service.
					if (services.size() > 0){
						String address = device.getAddress();
						WearableState wearableState = getConnectionManager().getWearableState();
						// Only the services found are written for the address. Services recorded
						// earlier are not cleared here.
						wearableState.addSupportableServices(address, services);
					} else {
						DLog.w_service(TAG, "[SDP] HFP & SAP not supported");
					}	
				} else {
					DLog.w_service(TAG, "[SDP] No supportable services");
				}
			} 
		}
	}
	
	/**
	 * Acts only for addresses in WearableState's requested list. Repeated calls within 500 ms
	 * cancel the pending run, so only the last bundle reaches
	 * ServiceController.requestWaitingConnection.
	 */
	private void reqeustWaitingConnectionTask(Bundle bundle){
		DLog.d_service(TAG, "reqeustWaitingConnectionTask()");
		Bundle deviceBundle = bundle.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
		WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(deviceBundle);
		if(!getConnectionManager().getWearableState().isRequestedDeviceList(wDevice.getAddress())){
			DLog.w_service(TAG, "No requested device by HM");
			return;
		}
		// drop a pending request and post the new one after 500ms
		mConnectionRequestHandler.removeCallbacks(mConnectionRequestTask);
		// The task object is shared, so its bundle is replaced only after the old post is removed.
		// A run still pending cannot pick up the new bundle early.
		mConnectionRequestTask.setBundle(bundle);
		mConnectionRequestHandler.postDelayed(mConnectionRequestTask, 500);	
	}

	/**
	 * Each block below tests the event on its own, in order, so one event can run several blocks.
	 * For example, adapter STATE_OFF resets device states and clears waiting info, then stops auto
	 * connection and schedules the OFF step. The bundle may be null, but the bond, adapter, GATT
	 * binding and link blocks read the intent directly.
	 */
	@Override
	public void onReceivedEvent(int event, Bundle bundle, Intent intent) {
		DLog.d_service(TAG, "onReceivedEvent()");
		notify2Subscriber(event, bundle);
		BluetoothDevice bDevice = null;
		Bundle deviceBundle = null;
		if(bundle != null) {
			deviceBundle = bundle.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
		}
		if(deviceBundle != null) {
			bDevice = BluetoothDeviceConverter.convertToBluetoothDevice(deviceBundle);
		}
		if (event == CMCommand.EVENT_BOND_STATE_CHANGED){
			if (bundle != null){
				String state = bundle.getString("BUNDLE_CMKEY_STRING_BONDSTATE");
				// The raw bond states come from the intent extras, while the textual state BONDED
				// or NONE comes from the bundle. The two are checked separately.
				int stat = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				if (stat == BluetoothDevice.BOND_NONE){
					int preStat =intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
					// BONDED to NONE also drops the adapter-bonded record. Other transitions to
					// NONE, such as BONDING to NONE when pairing is cancelled, only stop auto
					// connection.
					if(preStat == BluetoothDevice.BOND_BONDED){
						DLog.d_service(TAG, "[CMAC] ACTION_BOND_STATE_CHANGED : BOND_BONDED -> BOND_NONE");
						stopAutoConnection(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
						getConnectionManager().getWearableState().removeAdapterBondedDevice(((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress());
					}else{
						stopAutoConnection(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
					}
				}
				if (state != null && state.equals("BONDED")){
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					getConnectionManager().getWearableState().addAdapterBondedDevice(device.getAddress());
					DLog.d_service(TAG, "[SDP] setServiceDiscovery after BONDING");
					DLog.d_service(TAG, "[SDP] intent action: "+intent.getAction());
				}
				// The feature exchange item is removed on both BONDED and NONE, so features are
				// exchanged again after any bond change.
				if (state != null && state.equals("BONDED") && bDevice!=null){
					DLog.d_service(TAG, "[dx] BONDED, removeFeatureExchangeItem()");
					if (getConnectionManager().getWearableState().removeFeatureExchangeItem(bDevice.getAddress())){
						DLog.d_service(TAG, "[dx] FeatureExchangeItem removed!");
					}
				}
				// After bonding, all services are marked DISCONNECTED and a notification is posted
				// on the main looper. Profile handlers then refresh their state, and a waiting
				// connection is scheduled 500 ms later if the device was requested.
				if (state != null && state.equals("BONDED")){
					DLog.d_service(TAG, "[CMSC] Request Connection after Bonding");
					DLog.d_service(TAG, "[WS] Connection all event: BONDED_DISCONNECTED -> Device state initialized to DISCONNECTED ");
					WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(deviceBundle);
					getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.ALL, BTEvent.ServiceState.DISCONNECTED);
					/* notify bonded -> disconnected*/
					ServiceController.NotifyEvent notifyEventTask = getConnectionManager().getServiceController().getNotifyEventTask();
					notifyEventTask.setEventData(deviceBundle, BTEvent.ServiceState.DISCONNECTED.name());
					mDelayedNotifyHandler.post(notifyEventTask);
					
					// function that update state reversed profile for SPP,HFP
					if (bDevice != null){
						udpateReversedState(bDevice);		
					}
					reqeustWaitingConnectionTask(bundle);
				}
				// When a device with the force-pairing flag set is unbonded, a waiting connection
				// is scheduled and the flag is cleared. For example, after
				// setForcePairingFlag(addr), an unbond to NONE schedules the connection and leaves
				// addr mapped to false. Without the flag, the bonded record and any waiting
				// connection info are dropped.
				if(state != null && state.equals("NONE") && bDevice != null){
					if(isForcePairing(bDevice.getAddress())){
						DLog.d_service(TAG, "[CMSC] Request Connection after Unbonding");
						reqeustWaitingConnectionTask(bundle);
						getConnectionManager().getConnectionController().unsetForcePairingFlag(bDevice.getAddress());
					}else{
						DLog.d_service(TAG, "[CMSC] Do nothing for Unpaired or pairing canceled");
						getConnectionManager().getWearableState().removeAdapterBondedDevice(bDevice.getAddress());
						getConnectionManager().getServiceController().removeWaitingConnectionInfo(bDevice.getAddress());
					}
				}
				
				if (state != null && state.equals("NONE") && bDevice!=null){
					DLog.d_service(TAG, "[dx] UNBONDED, removeFeatureExchangeItem()");
					if (getConnectionManager().getWearableState().removeFeatureExchangeItem(bDevice.getAddress())){
						DLog.d_service(TAG, "[dx] FeatureExchangeItem removed!");
					}else{
						DLog.d_service(TAG, "[dx] removeFeatureExchangeItem() - FAIL");
					}
				}
			}
		}
		
		// The GATT service binding wait is passed on as CMD_AUTO_CONNECT, with the device from the
		// intent and the step MSG_WAIT_FOR_CM_GATTSERVICE_BINDING.
		if (event == CMCommand.EVENT_MSG_WAIT_FOR_CM_GATTSERVICE_BINDING){
			Bundle data = new Bundle();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
			data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
			data.putString("AUTO_CONNECTION_STRING_STEP", "MSG_WAIT_FOR_CM_GATTSERVICE_BINDING");
			getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, data);
		}
		// On adapter off, every bonded device is marked DISCONNECTED for all services before the
		// auto connection handling in the next block.
		if (event == CMCommand.EVENT_BTADAPTER_ACTION_STATE_CHANGED) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_OFF) {
				DLog.v_service(TAG, "[WS] resetWearableState()...");	
				CopyOnWriteArrayList<WearableDevice> devices = getConnectionManager().getWearableState().getBondedDevices();
				Iterator<WearableDevice> it = devices.iterator();
				while(it.hasNext()){
					WearableDevice device = it.next();
					DLog.v_service(TAG, "[WS] Reset Wearable State(DISCONNECTED) - "+device.getAddress());
					getConnectionManager().getWearableState().setConnectedState(device, BTEvent.ServiceType.ALL, BTEvent.ServiceState.DISCONNECTED);
				}
				// clear the waiting connection info kept for previous connections
				getConnectionManager().getServiceController().clearWaitingConnectionInfo();
			}
		}

		if (event == CMCommand.EVENT_BTADAPTER_ACTION_STATE_CHANGED){
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_OFF){
				DLog.d_service(TAG, "[CMAC] recevie BluetoothAdapter.STATE_OFF");
				DLog.d_service(TAG, "[CMAC] wait for 500ms");
				// Stops are issued for every last-connected address before the recovery flag is
				// set and before the delayed OFF step is posted.
				stopAutoConnectionAll();
				setRecoveryFlag(true);
				boolean isOurCompany = getConnectionManager().getCompanyName().equals(Build.MANUFACTURER);
				// On other makers, each requested address is copied into the last-connected set.
				// stopAutoConnectionAll, postedAutoConnection and
				// createConnectionManagerAutoConnecter all read that set.
				if (!isOurCompany){
					// In case of other company's device
					DLog.d_service(TAG, "[CMAC OTHER] this device is made by other company");
					DLog.d_service(TAG, "[CMAC OTHER] put LastConnectedDeviceAddr for other company");
					Set<String> devices = getConnectionManager().getWearableState().getRequestedDeviceList();
					for(Iterator<String> iter = devices.iterator(); iter.hasNext();){
						String addr = iter.next();
						if (addr != null){
							if (!getConnectionManager().getWearableState().putLastConnectedDeviceAddr(addr)){
								DLog.d_service(TAG, "[CMAC OTHER] it is not put Last Connected Device");
							}
						}
					}
				}else {
					// In case of our device, reset the recovery retry count of every requested device
					DLog.d_service(TAG, "[CMAC] this device is made by our company");
					Set<String> devices = getConnectionManager().getWearableState().getRequestedDeviceList();
					for(Iterator<String> iter = devices.iterator(); iter.hasNext();){
						String addr = iter.next();
						if (addr != null){
							DLog.d_service(TAG, "[CMAC] it is not put Last Connected Device - INIT_RECOVERY_RETRY_CNT");
							// On the company's own devices, each requested address gets CMD_RECONNECT
							// to reset its recovery retry count, but only while
							// isRetryRecoveried() holds.
							if (getConnectionManager().getConnectionController().isRetryRecoveried() == true){
								Bundle bundles = new Bundle();
								Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(addr);
								bundles.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
								bundles.putString("RECONNECTION_STRING_STEP", "INIT_RECOVERY_RETRY_CNT");
								getConnectionManager().requestCommand(CMCommand.CMD_RECONNECT, bundles);
							}
						}
					}
				}
					// The OFF step for CMD_AUTO_CONNECT is requested 500 ms later, after the
					// STOP_AUTO_CONNECTION commands issued by stopAutoConnectionAll above. This
					// Handler binds to the looper of the thread delivering the event.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable(){
								@Override
								public void run(){
								Bundle bundle = new Bundle();
								bundle.putString("AUTO_CONNECTION_STRING_STEP", "ACTION_STATE_CHANGED");
								bundle.putInt("BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE", BluetoothAdapter.STATE_OFF);
								getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, bundle);
							}
					},500);
			}else if (state == BluetoothAdapter.STATE_ON){
				DLog.d_service(TAG, "[CMAC] recevie BluetoothAdapter.STATE_ON");
				// The STATE_ON step for CMD_AUTO_CONNECT goes out at once on every maker. Only other
				// makers also schedule the 1000 ms restart.
				setRecoveryFlag(false);
				boolean isOurCompany = getConnectionManager().getCompanyName().equals(Build.MANUFACTURER);
				if (!isOurCompany){
					DLog.d_service(TAG, "[CMAC OTHER] this device is made by other company");
					DLog.d_service(TAG, "[CMAC OTHER] start Auto Connection");
					// Schedules postedAutoConnection 1000 ms later on mAutoConnectionHandler.
					restartAutoConnection();
				}
				Bundle bundles = new Bundle();
				bundles.putString("AUTO_CONNECTION_STRING_STEP", "ACTION_STATE_CHANGED");
				bundles.putInt("BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE", BluetoothAdapter.STATE_ON);
				getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, bundles);
			}
		}
		
		if (event == CMCommand.EVENT_BTADAPTER_ACTION_CONNECTION_STATE_CHANGED){
			// The profile connection state is only logged, and defaults to 0 when the extra is
			// absent.
			int connectionState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
			DLog.d_service(TAG, "profile state change, state is "+connectionState);
		}

		// On adapter on, every requested address is marked DISCONNECTED for all services, and one
		// notify task is posted per device.
		if (event == CMCommand.EVENT_BTADAPTER_ACTION_STATE_CHANGED){
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON){
				Set<String> devAddrList = getConnectionManager().getWearableState().getRequestedDeviceList();
				DLog.d_service(TAG, "[WS] Connection all event: BT-ON -> Device state initialized to DISCONNECTED ");
				for(String s : devAddrList){
					WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(s);
					Bundle dBundle = BluetoothDeviceConverter.convertToItemBundle(wDevice);
					getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.ALL, BTEvent.ServiceState.DISCONNECTED);
					ServiceController.NotifyEvent notifyEventTask = getConnectionManager().getServiceController().getNotifyEventTask();
					notifyEventTask.setEventData(dBundle, BTEvent.ServiceState.DISCONNECTED.name());
					mDelayedNotifyHandler.post(notifyEventTask);
				}
			}
		}
		
		// An ACL disconnect becomes CMD_AUTO_CONNECT with the step ACTION_ACL_DISCONNECTED. The
		// disconnection reason and link type are copied in, each defaulting to 0.
		if (event == CMCommand.EVENT_LINK_STATE_CHANGED){
			String connectState = bundle != null ? bundle.getString("BUNDLE_CMKEY_STRING_LINKSTATE") : null;		
			if (bundle != null && deviceBundle != null && connectState.equals("DISCONNECTED")){
				Bundle data = new Bundle();
				data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
				data.putString("AUTO_CONNECTION_STRING_STEP", "ACTION_ACL_DISCONNECTED");

				int reason = intent.getIntExtra("android.bluetooth.device.extra.DISCONNECTION_REASON", 0);
				int linktype = intent.getIntExtra("android.bluetooth.device.extra.LINKTYPE", 0);
				data.putInt("android.bluetooth.device.extra.DISCONNECTION_REASON", reason);
				data.putInt("android.bluetooth.device.extra.LINKTYPE", linktype);
				DLog.d_service(TAG, "[CMAC] received link state changed event, reason is "+reason+" linktype is "+linktype);
				// wait for 500ms in case of remote disconnection
				long delayTime = 0;
				// Only the reason code RecoveryHandler reports for a remote disconnect delays the
				// request, by 500 ms. Any other reason posts it with 0 delay, which still runs
				// after this method returns.
				if(reason == RecoveryHandler.getRemoteDisconnectReasonCode()){
					DLog.d_service(TAG, "[CMAC] delayTime is 500ms");
					delayTime = 500;
				}
				// This Handler binds to the looper of the thread delivering the event, so the
				// request runs on that thread.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, data);
					}
				}, delayTime);
			}
		}

		// The state is set to DISCONNECTED synchronously, before the request posted above runs, so
		// the auto-connecter sees the updated state.
		if (event == CMCommand.EVENT_LINK_STATE_CHANGED){
			String connectState = bundle != null ? bundle.getString("BUNDLE_CMKEY_STRING_LINKSTATE") : null;		
			if (bundle != null && deviceBundle != null && connectState.equals("DISCONNECTED")){
				DLog.d_service(TAG, "[WS] Connection all event: ACL_DISCONNECTED -> Device state initialized to DISCONNECTED ");
				WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(deviceBundle);
				getConnectionManager().getWearableState().setConnectedState(wDevice, BTEvent.ServiceType.ALL, BTEvent.ServiceState.DISCONNECTED);
				ServiceController.NotifyEvent notifyEventTask = getConnectionManager().getServiceController().getNotifyEventTask();
				notifyEventTask.setEventData(deviceBundle, BTEvent.ServiceState.DISCONNECTED.name());
				mDelayedNotifyHandler.post(notifyEventTask);
			}
		}
		
		// These bundles go to CMD_AUTO_CONNECT unchanged.
		if(event == CMCommand.EVENT_GATT_ACTION_CONNECTION_STATE_CHANGED && bundle != null){
			getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, bundle);
		}
		if(event == CMCommand.EVENT_RSSI_RECEIVED && bundle != null){
			getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, bundle);
		}
	}
	
	/**
	 * Any pending restart runner is always removed first, even when the device is null or no
	 * auto-connecter exists. A STOP_AUTO_CONNECTION step is sent only while the auto-connecter
	 * reports auto connection running for the device.
	 */
	public void stopAutoConnection(BluetoothDevice device){
		mAutoConnectionHandler.removeCallbacks(mAutoConnectionRunner);
		if (device == null){
			DLog.d_service(TAG, "[CMAC] stopAutoConnection : device is null");
			return;
		} else {
			if (mAutoConnecter == null){
				DLog.d_service(TAG, "[CMAC] stopAutoConnection - mAutoConnecter is null");
				return;
			} else {
				if(isAutoConnectionRunning(device)){
					Bundle request = new Bundle();
					Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
					request.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
					request.putString("AUTO_CONNECTION_STRING_STEP", "STOP_AUTO_CONNECTION");
					getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, request);
				}
			}
		}
	}
	
	/**
	 * Sends a stop for each last-connected address. It does nothing if there is no auto-connecter
	 * or the set is empty, and then the pending restart runner is not removed either.
	 */
	public void stopAutoConnectionAll(){
		if (mAutoConnecter == null){
			DLog.d_service(TAG, "[CMAC] stopAutoConnectionAll - mAutoConnecter is null");
			return;
		}
		Set<String> addrSet = getConnectionManager().getWearableState().getLastConnectedDeviceAddr();
		Iterator<String> AddrIter = addrSet.iterator();
		if (addrSet.isEmpty()) {
			DLog.d_service(TAG, "[CMAC] stopAutoConnectionAll - addrSet is Empty");
			return;
		}
		if(AddrIter != null){
			while(AddrIter.hasNext()){
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// getRemoteDevice creates a BluetoothDevice object for the address string and does
				// not need a live connection.
				BluetoothDevice device = adapter.getRemoteDevice(AddrIter.next());
				if (device != null) {
					DLog.d_service(TAG, "[CMAC] stopAutoConnectionAll - send message for stop auto connect (bt off)");
					stopAutoConnection(device);
				}
			}
		}
		
	}
	
	/**
	 * Stops auto connection for every last-connected device except the one given. Addresses are
	 * compared as exact strings, so a difference in letter case counts as a different device.
	 */
	public void stopAutoConnectionForOtherDevice(BluetoothDevice ourDevice){
		if (ourDevice == null){
			DLog.d_service(TAG, "[CMAC] stopAutoConnectionForOtherDevice - ourDevice is null");
			return;
		} else {
			Set<String> addrSet = getConnectionManager().getWearableState().getLastConnectedDeviceAddr();
			Iterator<String> AddrIter = addrSet.iterator();
			if (addrSet.isEmpty()) {
				DLog.d_service(TAG, "[CMAC] stopAutoConnectionForOtherDevice - AutoConneciton White list is Empty");
				return;
			}
			if(AddrIter != null){
				while(AddrIter.hasNext()){
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = adapter.getRemoteDevice(AddrIter.next());
				
					if ((device != null) && !(device.getAddress().equals(ourDevice.getAddress()))){					
						stopAutoConnection(device);
					}
				}
			}
		}
	}
	
	/**
	 * Reports false whenever no auto-connecter exists. Otherwise the auto-connecter's answer for
	 * the device is returned.
	 */
	public boolean isAutoConnectionRunning(BluetoothDevice device){
		boolean flag = false;
		if (mAutoConnecter == null){
			DLog.d_service(TAG, "[CMAC] isAutoConnectionRunning : mAutoConnecter is null");
			flag = false;
		} else {
			flag = mAutoConnecter.isAutoConnectionRunning(device);
		}
		return flag;
	}
	
	public boolean isSetRecoveryFlag() {
		DLog.d_service(TAG, "[CMAC] getChangedBTStateFlag : "+ RecoveryFlag);
		return RecoveryFlag;
	}

	private void setRecoveryFlag(boolean flag) {
		DLog.d_service(TAG, "[CMAC] setChangedBTStateFlag : "+ flag);
		RecoveryFlag = flag;
	}
	
	/**
	 * Delegates to the reconnect handler and is false when none exists. The STATE_OFF path reads
	 * it before each INIT_RECOVERY_RETRY_CNT request.
	 */
	public boolean isRetryRecoveried(){
		boolean flag = false;
		if (mRecoveryHandler == null){
			DLog.d_service(TAG, "[CMAC] isAutoConnectionRunning : mRecoveryHandler is null");
			flag = false;
			return flag;
		} else {
			flag = mRecoveryHandler.isRetryRecoveried();
		}
		return flag;
	}
	
	/**
	 * For each last-connected address, first clears the BR/EDR connecting flag. With HFP up and
	 * SPP down, it requests only SPP via CMD_CONNECT. With HFP down, it restarts auto connection
	 * via CMD_AUTO_CONNECT. With both up, it does nothing.
	 */
	private void postedAutoConnection(){
		Set<String> addrSet = getConnectionManager().getWearableState().getLastConnectedDeviceAddr();
		Iterator<String> AddrIter = addrSet.iterator();
		if (addrSet.isEmpty()) {
			DLog.d_service(TAG, "[CMAC] restartAutoConnection - addrSet is Empty");
			return;
		}
		if(AddrIter != null){
			while (AddrIter.hasNext()){
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = adapter.getRemoteDevice(AddrIter.next());
				if (device != null) {
					DLog.d_service(TAG, "[CMAC] --check whether device is already connected hfp or not "+device.getAddress());
					WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
					boolean isSPPConnected = getConnectionManager().getWearableState().isConnected(wDevice, BTEvent.ServiceType.SPP); 
					boolean isHFPConnected = getConnectionManager().getWearableState().isConnected(wDevice, BTEvent.ServiceType.HFP); 
					DLog.d_service(TAG, "[CMSC] unset BR/EDR Connecting Flag..");
					// The connecting flag is cleared for each device before the service checks,
					// even when both services are already connected.
					getConnectionManager().getWearableState().setBREDRConnectingFlag(BluetoothDeviceConverter.convertToBluetoothDevice(wDevice), false);

					if (isHFPConnected){ // HFP is already connected, so only SPP is requested
						if (!isSPPConnected){
							Bundle bundleOldAC = new Bundle();
							Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
							bundleOldAC.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
							bundleOldAC.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.SPP.name());
							DLog.v_service(TAG, "[CMAC] Request SPP Connectoin for HFP is already connected state");
							getConnectionManager().requestCommand(CMCommand.CMD_CONNECT, bundleOldAC);	
						}else{
							DLog.v_service(TAG, "[CMAC] SPP already connected for old AC"); 
						}
					} else {
						Bundle bundle = new Bundle();
						Bundle devBundle = BluetoothDeviceConverter.convertToItemBundle(device);
						bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", devBundle);
						bundle.putString("AUTO_CONNECTION_STRING_STEP", "RESTART_AUTO_CONNECT");
						DLog.d_service(TAG, "[CMAC] requestCommand re start" + device.getAddress());
						getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT, bundle);
					}
				}
			}
		}
	}
	
	/**
	 * Profile handlers are looked up by service name and cast, HFP first and then SPP. A missing
	 * handler is skipped.
	 */
	private void udpateReversedState(BluetoothDevice device){
		DLog.d_service(TAG, "[CMSC] update reversed state after bonding");
		if (device != null){
			SPPHandler sppHandler = (SPPHandler)getConnectionManager().getServiceController().getProfileHandler(BTEvent.ServiceType.SPP.name());
			HFPHandler hfpHandler = (HFPHandler)getConnectionManager().getServiceController().getProfileHandler(BTEvent.ServiceType.HFP.name());
			if (hfpHandler != null){
				hfpHandler.updateConnectedState(device);
			}
			if (sppHandler != null){
				sppHandler.updateConnectedState(device);
			}
		}
	}
	
	/**
	 * postDelayed does not replace an earlier post, so two calls within a second queue two runs.
	 * stopAutoConnection removes all pending runs.
	 */
	public void restartAutoConnection(){
		// run the auto connection after 1000ms
		mAutoConnectionHandler.postDelayed(mAutoConnectionRunner, 1000);
	}
	
	/**
	 * Closed and cleared so the next CMD_AUTO_CONNECT creates a fresh one.
	 */
	public void removeAutoConnecter(){
		if(mAutoConnecter != null){
			// The handler is closed before the reference is dropped, so the next creation does not
			// leave the old instance open.
			mAutoConnecter.close();
			mAutoConnecter = null;
			DLog.d_service(TAG, "[CMAC] mAutoConnecter is successfully finished!");	
		}
	}
	
	/**
	 * Sets the enable flag from the SDK level and maker. Above API 18 it is always true. At API 18
	 * or lower it is true only when Build.MANUFACTURER differs from the company name. On the
	 * company's own devices both inner branches leave it false, and only the log text depends on
	 * isServiceExisting.
	 */
	private void checkAutoConnecter(BluetoothDevice device) {
		DLog.d_service(TAG, "[CMAC] checkAutoConnecter start...android API level is "+Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) { // above SDK 18
			DLog.d_service(TAG, "[CMAC] checkAutoConnecter: CM auto-connecter will be created..flag is true");
			mIsAutoConnectionEnable = true;	
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			boolean isOurCompany = getConnectionManager().getCompanyName().equals(Build.MANUFACTURER);
			if (!isOurCompany){
				DLog.d_service(TAG, "[CMAC] checkAutoConnecter: Android 4.3 or 4.2 / MANUFACTURER is other company..Standard AC will be created..");
				mIsAutoConnectionEnable = true;
			} else {
				if(isServiceExisting(PACKAGE_NAME)){
					DLog.d_service(TAG, "[CMAC] checkAutoConnecter: Android 4.2 / LE module is supported..please check F/W..standard AC will be not working..");
					mIsAutoConnectionEnable = false;
				} else {
					DLog.d_service(TAG, "[CMAC] checkAutoConnecter: Android 4.3 or 4.2 / LE module is not supported..please check F/W..AC will be not working..");
					mIsAutoConnectionEnable = false;
				}
			}
		}
	}
	
    /**
     * Asks for all running services (limit Integer.MAX_VALUE) and returns true on the first one
     * whose class name equals the argument. A null list gives false.
     */
    private static boolean isServiceExisting(String packageName) {
        ActivityManager activityManager = (ActivityManager)ConnectionManager.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runSvc = activityManager.getRunningServices(Integer.MAX_VALUE);
        boolean result = false;
        
        if( runSvc != null ) {     
            Iterator<ActivityManager.RunningServiceInfo> iterator = runSvc.iterator();
            while( iterator.hasNext() ){
                ActivityManager.RunningServiceInfo service = iterator.next();

                if( packageName.equals( service.service.getClassName() ) ){
                	result = true;
                	break;
                }
            }
        }     
        return result;
    }
    
    /**
     * Walks the last-connected addresses. The first address with a null host or wearable Bluetooth
     * version ends the whole method, as does a null policy object. An address creates
     * SmLEAutoConnectHandler only when the module policy for the SDK level is ENABLE and the auto
     * connection policy for the two versions is LE_NON_STANDARD. A later matching address assigns
     * mAutoConnecter again. With an empty set, nothing is created.
     */
    private void createConnectionManagerAutoConnecter(){ 
        if (getConnectionManager().getWearableState() != null) {
        	Set<String> addresslist = getConnectionManager().getWearableState().getLastConnectedDeviceAddr();
        	DLog.d_service(TAG, "[CMAC] createConnectionManagerAutoConnecter : whether create AC module or not");
        	for(String address : addresslist) {
        		String hDeviceBTType = getConnectionManager().getWearableState().getLocalBluetoothVersion();
        		String wDeviceBTType = getConnectionManager().getWearableState().getBluetoothVersion(address);
        		DLog.d_service(TAG, "[CMAC] createAutoConnecter : wearable deviceBTType is "+wDeviceBTType);
        		DLog.d_service(TAG, "[CMAC] createAutoConnecter : host deviceBTType is "+hDeviceBTType);
        		if (wDeviceBTType == null || hDeviceBTType == null){
        			DLog.d_service(TAG, "[CMAC] createAutoConnecter : BT version is null ("+hDeviceBTType+", "+wDeviceBTType+")");
        			return;
        		}
        		if (mPolicyDecision == null){
        			DLog.d_service(TAG, "[CMAC] createAutoConnecter : mPolicyDecision is null");
        			return;
        		}
        		String modPolicyResult = mPolicyDecision.getPolicy(Build.VERSION.SDK_INT, "BLE", "MODULE_POLICY");
        		String acPolicyResult = mPolicyDecision.getPolicy(hDeviceBTType, wDeviceBTType, "AUTO_CONNECTION_POLICY");
				DLog.d_service(TAG, "[CMAC] createAutoConnecter : mPolicyDecision - "+modPolicyResult);
        		if (modPolicyResult != null && modPolicyResult.equals("ENABLE")){
        			DLog.d_service(TAG, "[CMAC] createAutoConnecter : mPolicyDecision - "+acPolicyResult);
        			// only the LE non-standard policy creates the LE auto-connecter
					if (acPolicyResult != null && acPolicyResult.equals("LE_NON_STANDARD")) {
						if (mBtEventHandler != null && mConntionManager != null) {
							DLog.d_service(TAG, "CM BLE Auto-Connecter is created");
							mAutoConnecter = SmLEAutoConnectHandler.getInstance(mConntionManager, mBtEventHandler.getGattCallback());
						}
					} else { DLog.d_service(TAG, "[CMAC] createAutoConnecter : AC PolicyResult is not suitable"); }
        		} else{
					DLog.d_service(TAG, "[CMAC] createAutoConnecter : SmLEAutoConnectHandler is not created as Policy Result");
				}
        	}
        }
    }
    
    /**
     * Removes the address from both the last-connected set and the auto-connect device set. Each
     * failure is only logged, so the two removals are independent.
     */
    public void removeACAddress(String Addr){
    	if (Addr == null){
    		DLog.d_service(TAG, "[CMAC] removeACAddress - Addr is null");
    		return;
    	}
    	DLog.d_service(TAG, "[CMAC] removeACAddress : removeACDeviceSet and removeLastConnectedDeviceAddr");
		if (!mConntionManager.getWearableState().removeLastConnectedDeviceAddr(Addr)){
			DLog.d_service(TAG, "[CMAC] FAIL: removeLastConnectedDeviceAddr: "+Addr);
		}
		if (mConntionManager.getWearableState().isContainDeviceSet(Addr)) {
			mConntionManager.getWearableState().removeACDeviceSet(Addr);
		} else {
			DLog.d_service(TAG, "[CMAC] FAIL: removeACDeviceSet: "+Addr);
		}
    }

	/**
	 * Runs on mConnectionRequestHandler and hands the most recently set bundle to
	 * ServiceController.requestWaitingConnection.
	 */
	class ConnectionReqeustTask implements Runnable{
		private Bundle bundle = null;

		public void setBundle(Bundle bundle){
			this.bundle = bundle;
		}

		@Override
		public void run(){
			getConnectionManager().getServiceController().requestWaitingConnection(this.bundle);
		}
	}
	
	/**
	 * Marks an address so that its next unbond to NONE in onReceivedEvent schedules a waiting
	 * connection instead of dropping its records.
	 */
	public void setForcePairingFlag(String address){
		DLog.d_service(TAG, "[CMCC] set Force paring flag : "+address);
		mForcePairingFlagMap.put(address, true);
	}
	
	/**
	 * Stores false rather than removing the key, which has the same effect for isForcePairing.
	 */
	public void unsetForcePairingFlag(String address){
		DLog.d_service(TAG, "[CMCC] unset Force paring flag : "+address);
		mForcePairingFlagMap.put(address, false);
	}
	
	/**
	 * A missing key gives false, so the map's Boolean is unboxed only when it is present.
	 */
	public boolean isForcePairing(String address){
		if(mForcePairingFlagMap != null && mForcePairingFlagMap.get(address) != null){
			return mForcePairingFlagMap.get(address);
		}
		return false;
	}
}
