/*
 * Coordinates Bluetooth profile connections to a wearable device by turning connect, disconnect
 * and cancel commands into requests to four profile handlers (HFP, PAN, SPP, GATT) and reacting to
 * service-state events from the BT event handler and the data exchanger. Commands reach
 * ServiceControlWorker.work, which hands each one to ConnectionManager.excutor. An ALL connect
 * runs as a chain of passes: connectAll starts one missing step, and that step's completion event
 * calls requestWaitingConnection, which re-sends CMD_CONNECT with the type saved in the
 * waiting-connection map until a final pass replies SUCCESS. onReceivedEvent writes WearableState
 * first, then publishes, forwards events to the profile handlers and posts the shared NotifyEvent
 * task, which emits a combined ALL event only when every service agrees and skips repeats per
 * address. Delayed tasks on main-looper handlers retry SPP while HFP stays up, and drop SPP after
 * a normal HFP teardown.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.DataExchanger.IDataExchangeEventListener;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.receiver.ConnectionManagerNotifier;
import com.sec.android.service.connectionmanager.recovery.AutoConnectSet;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Serves two paths that share WearableState through getConnectionManager(). Commands arrive
 * through the worker from createWorker. Bluetooth events arrive through onReceivedEvent, because
 * the constructor registers this object as a BT event callback.
 */
public class ServiceController extends ControlMessageHandler implements
        ControlCallback {

    private static String TAG = "ServiceController";

    /**
     * Keyed by profile, filled by initProfileHandler and emptied by terminateProfileHandler.
     * getProfileHandler is the only reader, and it returns null for any name other than SPP, GATT,
     * PAN or HFP.
     */
    private HashMap<ServiceType, ProfileHandler> mProfileHandlers = null;

    private BTEventHandler mBtEventHandler = null;

    /**
     * This handler and the two SPP handlers below are all bound to the ConnectionManager main
     * looper, so the notify, reconnect and disconnect tasks posted to them run one at a time on
     * that thread. They do not run on the executor that handles worker commands.
     */
    private Handler mDelayedNotifyHandler = null;

    /**
     * A single NotifyEvent instance is reused for every post. Each post first calls setEventData,
     * and run reads whatever device, state and bundle were set most recently.
     */
    private NotifyEvent mNotifyEventTask = null;

    /**
     * Holds one retry task per device address. The task is created the first time it is needed and
     * then reused, so removeCallbacks can find and cancel a pending retry before the task is
     * posted again.
     */
    private HashMap<String, SPPConnectionRetryTask> mSPPConnRetryTask = null;

    /**
     * Only SPPConnectionRetryTask instances are posted here, so removeCallbacks on this handler
     * affects retries alone.
     */
    private Handler mSPPReconnectHandler = null;

    /**
     * Holds SppDisconnectTask posts, each delayed 2000 ms after an HFP disconnect that went from
     * DISCONNECTING to DISCONNECTED.
     */
    private Handler mSPPDisconnectHandler = null;

    /**
     * Registers for BT events and data exchange events before the profile handlers are built.
     * mDataExchangeEventListener is already set at this point, because field initializers run
     * before the constructor body.
     */
    public ServiceController(ConnectionManager CManager) {
        super(CManager);

        mBtEventHandler = getConnectionManager().getBTEventHandler();
        mBtEventHandler.registerCallback(this, "SERVICECONTROLLER");

        DataExchanger de = getConnectionManager().getDataExchanger();
        de.addEventListener(mDataExchangeEventListener);

        mProfileHandlers = new HashMap<ServiceType, ProfileHandler>();

        mDelayedNotifyHandler = new Handler(ConnectionManager.getCMMainLooper());
        mNotifyEventTask = new NotifyEvent();
        mSPPConnRetryTask = new HashMap<String, SPPConnectionRetryTask>();
        mSPPReconnectHandler = new Handler(ConnectionManager.getCMMainLooper());
        mSPPDisconnectHandler = new Handler(ConnectionManager.getCMMainLooper());
        initProfileHandler();

    }

    /**
     * After this call the handler map is empty, so getProfileHandler returns null for every name
     * and no connect or disconnect request reaches a profile.
     */
    public void terminate() {
        terminateProfileHandler();
    }

    /**
     * Each handler is initialized before it is stored. These four entries are the only handlers
     * that getProfileHandler can return.
     */
    public void initProfileHandler() {
        HFPHandler hfpHandler = new HFPHandler(getConnectionManager());
        PANHandler panHandler = new PANHandler(getConnectionManager());
        SPPHandler sppHandler = new SPPHandler(getConnectionManager());
        GATTHandler GattHandler = new GATTHandler(getConnectionManager());

        hfpHandler.initialize();
        panHandler.initialize();
        sppHandler.initialize();
        GattHandler.initialize();

        mProfileHandlers.put(ServiceType.HFP, hfpHandler);
        mProfileHandlers.put(ServiceType.PAN, panHandler);
        mProfileHandlers.put(ServiceType.SPP, sppHandler);
        mProfileHandlers.put(ServiceType.GATT, GattHandler);

    }

    public void terminateProfileHandler() {
        Collection<ProfileHandler> handlers = mProfileHandlers.values();
        for (ProfileHandler handler : handlers)
            handler.terminate();
        // Clearing the values view removes the entries from mProfileHandlers itself, so the map is
        // empty once every handler has been terminated.
        handlers.clear();
    }

    /**
     * Maps a device address to the service type of its pending CMD_CONNECT. While an entry exists,
     * requestWaitingConnection re-sends CMD_CONNECT for that address after each completed step.
     * connect, disconnectAll and the final connectAll pass remove the entry.
     */
    private HashMap<String, String> mWaitingConnectionInfoMap = new HashMap<String, String>();

    /**
     * Keeps the first type recorded for an address. Example: if ALL is waiting and a CMD_CONNECT
     * for HFP arrives for the same address, the entry stays ALL, and later passes keep running
     * connectAll.
     */
    private void setWaitingConnectionInfo(String address, String type) {
        synchronized (mWaitingConnectionInfoMutex) {
            if (mWaitingConnectionInfoMap.containsKey(address) == false) {
                DLog.v_service(TAG, "[WS] set Waiting Connection Info (" + address + " / " + type + ")");
                mWaitingConnectionInfoMap.put(address, type);
            }
        }
    }

    /**
     * A null address is only logged. Removing an address that is not in the map changes nothing,
     * because of the containsKey check.
     */
    public void removeWaitingConnectionInfo(String address) {
        if (address == null) {
            DLog.v_service(TAG, "[WS] removeWaitingConnectionInfo - invalid request (address is null)");
        } else if (mWaitingConnectionInfoMap == null) {
            DLog.v_service(TAG, "[WS] mWaitingConnectionInfoMap is null");
        } else {
            synchronized (mWaitingConnectionInfoMutex) {
                DLog.v_service(TAG, "[WS] remove Waiting Connection Info (" + address + ")");
                if (mWaitingConnectionInfoMap.containsKey(address) == true) {
                    mWaitingConnectionInfoMap.remove(address);
                }
            }
        }
    }

    /**
     * Drops every pending entry, so later completion events send no further CMD_CONNECT passes.
     */
    public void clearWaitingConnectionInfo() {
        synchronized (mWaitingConnectionInfoMutex) {
            mWaitingConnectionInfoMap.clear();
        }
    }

    /**
     * Guards mWaitingConnectionInfoMap in the set, remove, clear and get methods. It is declared
     * after the methods that use it, but field initializers run before the constructor body, so it
     * is set by then.
     */
    private Object mWaitingConnectionInfoMutex = new Object();

    /**
     * Returns a copy taken under the lock, so that it can be read while others change the map.
     */
    public HashMap<String, String> getWaitingConnectionInfo() {
        synchronized (mWaitingConnectionInfoMutex) {
            DLog.v_service(TAG, "[WS] get Waiting Connection Info");
            return new HashMap<String, String>(mWaitingConnectionInfoMap);
        }
    }

    /**
     * Maps device address to a parked disconnect command message, which CMD_MANUAL_DISCONNECT later uses.
     */
    private HashMap<String, CVMessage> mWaitingDisconnectionInfoMap = new HashMap<String, CVMessage>();

    /**
     * Adds the address to the requested device list in WearableState, but only once per address.
     * Membership in that list gates subscriber publishing in onReceivedEvent and the ALL event and
     * auto-lock paths in NotifyEvent. Only a CMD_CONNECT with type ALL calls this method.
     */
    private void setConnectionReqeustedDevice(WearableDevice wDevice) {
        DLog.d_service(TAG, "[CMSC] set Connection Request Device from HM ");
        if (getConnectionManager().getWearableState().isRequestedDeviceList(wDevice.getAddress()) == false) {
            if (getConnectionManager().getWearableState().putRequestedDeviceList(wDevice.getAddress()) == false) {
                DLog.d_service(TAG, "[CMSC] FAIL: put Requested Device List: " + wDevice.getAddress());
            } else {
                DLog.d_service(TAG, "[CMSC] SUCCESS: putRequestedDeviceList: " + wDevice.getAddress());
            }
        } else {
            DLog.d_service(TAG, "[CMSC] Already set !! ");
        }
    }

    /**
     * Moves the step-by-step ALL connect forward. A successful find peer marks the address
     * complete and calls requestWaitingConnection, and a successful feature exchange calls it
     * directly; each call sends the next CMD_CONNECT pass. A FAIL result requests nothing, so the
     * chain stops there.
     */
    private IDataExchangeEventListener mDataExchangeEventListener = new IDataExchangeEventListener() {

        @Override
        public void onEvent(int eventType, Bundle data) {
            DLog.d_service(TAG, "[wren] ServiceController, onEvent() eventType: " + eventType);
            WearableDevice wDevice;
            // find peer completed
            if (eventType == DataExchanger.EVENT_FIND_PEER) {
                // getString returns null when the key is absent, and equals is then called on that
                // result. These events therefore have to carry the error type string.
                String result = data.getString("BUNDLE_CMKEY_STRING_ERRORTYPE");

                if (result.equals("SUCCESS")) {
                    DLog.d_service(TAG, "[wren] 3.Request Connection after Find Peer completed");
                    Bundle deviceBundle = data
                            .getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
                    wDevice = BluetoothDeviceConverter.convertToWearableDevice(deviceBundle);
                    // Marking find peer complete is what makes the next connectAll pass skip
                    // CMD_FIND_PEER and go on to the feature exchange check.
                    getConnectionManager().getWearableState().setFindPeerComplete(
                            wDevice.getAddress(),
                            true);
                    requestWaitingConnection(data);
                } else if (result.equals("FAIL")) {
                    // no actions needed here.
                }
            }

            // feature exchange completed
            if (eventType == DataExchanger.EVENT_FEATURE_EXCHANGE) {
                String result = data.getString("BUNDLE_CMKEY_STRING_ERRORTYPE");
                DLog.d_service(TAG, "[wren] ServiceController, onEvent() result: " + result);

                if (result.equals("SUCCESS")) {
                    DLog.d_service(TAG,
                            "[wren] 7.Request Connection after Feature Exchange completed");
                    // The next connectAll pass checks isFeatureExchangeItemValid. Once that check
                    // holds, the pass moves on to the HFP step.
                    requestWaitingConnection(data);
                } else if (result.equals("FAIL")) {
                    // no actions needed here.
                }
            }

            // EVENT_ERROR only logs the error code on FAIL.
            if (eventType == DataExchanger.EVENT_ERROR) {
                String result = data.getString("BUNDLE_CMKEY_STRING_ERRORTYPE");

                if (result.equals("FAIL")) {
                    int errorCode = data.getInt("BUNDLE_CMKEY_INT_ERRORCODE");
                    DLog.d_service(TAG, "[wren] onEvent(), errorCode = " + errorCode);
                }
            }
        }
    };

    /**
     * Supplies ServiceControlWorker as the worker for this handler.
     */
    @Override
    protected Worker createWorker() {
        return new ServiceControlWorker();
    }

    /**
     * ServiceType.valueOf throws for a null or unknown name, and the catch leaves sType as ALL,
     * which falls to the default case. Example: "ALL" and "FOO" both return null, while "SPP"
     * returns the SPP handler.
     */
    public ProfileHandler getProfileHandler(String serviceName) {
        ProfileHandler ret = null;
        ServiceType sType = ServiceType.ALL;

        try {
            sType = ServiceType.valueOf(serviceName);
        } catch (Exception e) {
            DLog.d_service(TAG, "Catched *" + e.getMessage());
        }

        switch (sType) {
            case SPP:
            case GATT:
            case PAN:
            case HFP:
                ret = mProfileHandlers.get(sType);
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Events whose service type has no handler, including ALL and unknown names, are dropped
     * without a log.
     */
    private void notifyEvent2ProfileHandlers(String serviceType, WearableDevice wDevice,
            Bundle data) {
        ProfileHandler handler = getProfileHandler(serviceType);

        if (handler != null) {
            handler.onConnectionEventReceived(wDevice, data);
        }
    }

    /**
     * Works in a fixed order. The state is written to WearableState first, so every later check in
     * this method and in NotifyEvent sees the new state. Subscribers hear only about devices in
     * the requested list, and events without a device bundle are not published at all.
     */
    @Override
    public void onReceivedEvent(int event, Bundle data, Intent intent) {
        DLog.d_service(TAG, "onReceivedEvent()");
        updateWearableState(event, data);

        BluetoothDevice bDevice = null;
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
        }
        if (bundle != null) {
            bDevice = BluetoothDeviceConverter.convertToBluetoothDevice(bundle);
        }

        /*
         * Only events of devices in the requested device list are notified
         * to subscribers.
         */

        if (bDevice != null) {
            if (getConnectionManager().getWearableState().isRequestedDeviceList(bDevice.getAddress())) {
                notify2Subscriber(event, data);
            } else {
                DLog.d_service(TAG, "(Unknown device) Not notified to subscriber");
            }
        }

        // service state changed
        if (event == CMCommand.EVENT_SERVICE_STATE_CHANGED) {
            // Everything below needs both a device and the event bundle. An event missing either
            // one only updates WearableState.
            if ((bDevice != null) && (data != null)) {
                String state = data.getString("BUNDLE_CMKEY_STRING_SERVICESTATE");
                String service = data.getString("BUNDLE_CMKEY_STRING_SERVICETYPE");

                WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(bundle);

                if (ServiceState.CONNECTED.name().equals(state)) {
                    DLog.d_service(TAG, service + state);
                    // A CONNECTED state for any single service clears the BR/EDR connecting flag
                    // that connect and connectAll set before their requests.
                    getConnectionManager().getWearableState().setBREDRConnectingFlag(bDevice, false);
                }

                notifyEvent2ProfileHandlers(service, wDevice, data);

                // Posted after the profile handlers have seen the event and after WearableState
                // was updated, so NotifyEvent.run can work out whether all services are now
                // connected or disconnected.
                mNotifyEventTask.setEventData(bundle, state);
                mDelayedNotifyHandler.post(mNotifyEventTask);

                if (ServiceState.CONNECTED.name().equals(state)
                        && ServiceType.SPP.name().equals(service)) {
                    // set address to DataExchanger
                    DLog.d_service(TAG,"[CMSC][wren] SPP connected. set address to DataExchanger");
                    // The DataExchanger gets the peer address before requestWaitingConnection runs
                    // further down in this method. That call can start the connectAll pass that
                    // issues CMD_FIND_PEER. The same address is also written to a system setting
                    // under a fixed key.
                    getConnectionManager().getDataExchanger().setAddress(bDevice.getAddress());
                    // write address in "settings"
                    DLog.d_service(TAG,"[CMSC][wren] write address in Settings");
                    Settings.System.putString(ConnectionManager.getContext().getContentResolver(),
                            "samsung_gear", bDevice.getAddress());
                }
                if (ServiceState.DISCONNECTED.name().equals(state)
                        && ServiceType.SPP.name().equals(service)) {
                    
                	// FindPeer needed again
                	DLog.d_service(TAG,"[wren] EVENT_SERVICE_STATE_CHANGED, setFindPeerComplete: false");
                    getConnectionManager().getWearableState().setFindPeerComplete(bDevice.getAddress(), false);
                }

                // Every CONNECTED event of any service calls requestWaitingConnection, so SPP and
                // HFP completions push the ALL connect to its next pass. When no waiting entry
                // exists for the device, the call does nothing.
                if (ServiceState.CONNECTED.name().equals(state)) {
                    // If both SPP and HFP are connected, make ALL-CONNECTED
                    // Event
                    ProfileHandler hfpHandler = getProfileHandler(ServiceType.HFP.name());
                    // When SPP connects while HFP is already up, WearableState is written once
                    // more with an HFP CONNECTED bundle for the same device. The notify task is
                    // then posted a second time, so NotifyEvent re-evaluates the ALL state.
                    if (ServiceType.SPP.name().equals(service)
                            && ((HFPHandler) hfpHandler).isHfpConnected(wDevice)) {
                        DLog.d_service(TAG, "Both SPP and HFP are connected");
                        Bundle allBundle = new Bundle();
                        allBundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                bundle);
                        allBundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE",
                                ServiceType.HFP.name());
                        allBundle.putString("BUNDLE_CMKEY_STRING_SERVICESTATE",
                                ServiceState.CONNECTED.name());
                        updateWearableState(event, allBundle);

                        mNotifyEventTask.setEventData(bundle, state);
                        mDelayedNotifyHandler.post(mNotifyEventTask);

                        DLog.d_service(TAG, "[CMSC] Request Connection after SERVICE CONNECTED");
                        requestWaitingConnection(data);

                    } else {
                        DLog.d_service(TAG, "[CMSC] Request Connection after SERVICE CONNECTED");
                        requestWaitingConnection(data);
                    }
                }

                // A device that passes isLastConnectedDevice_bleAcs gets SPP requested as soon as
                // its HFP connects. The request is a CMD_CONNECT with type ALL and a RECOVERY_CASE
                // marker, and it goes back through connectAll.
                if ((getConnectionManager().getWearableState()
                        .isLastConnectedDevice_bleAcs(bDevice.getAddress()))
                        && (service != null)
                        && (service.equals(ServiceType.HFP.name()))) {
                    if (ServiceState.CONNECTED.name().equals(state)) {
                        // old AC - request SPP after HFP connected
                        if (getConnectionManager().getWearableState().isConnected(wDevice,
                                ServiceType.SPP) == false) {
                            Bundle bundleOldAC = new Bundle();
                            Bundle itemBundle = BluetoothDeviceConverter
                                    .convertToItemBundle(bDevice);
                            bundleOldAC.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                    itemBundle);
                            bundleOldAC.putString("BUNDLE_CMKEY_STRING_SERVICETYPE",
                                    ServiceType.ALL.name());
                            bundleOldAC.putString("RECOVERY_CASE", "RECOVERY_CASE");

                            DLog.v_service(TAG, "[CMAC] Request SPP Connectoin for Old Auto Connection(HFP)...");
                            getConnectionManager().requestCommand(
                                    CMCommand.CMD_CONNECT,
                                    bundleOldAC);
                        } else {
                            DLog.v_service(TAG, "[CMAC] SPP already connected for Old Auto Connection(HFP)...");
                        }
                    }
                }

                if ((service != null) && (service.equals(ServiceType.HFP.name()))
                        && (state.equals(ServiceState.DISCONNECTED.name()))) {
                    DLog.v_service(TAG, "[CMSC] HFP Disconnected");
                    // Missing extras default to Integer.MIN_VALUE and never match. Other ways of
                    // reaching DISCONNECTED do not schedule the SPP disconnect.
                    if (intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", Integer.MIN_VALUE) == BluetoothProfile.STATE_DISCONNECTING
                            && intent.getIntExtra("android.bluetooth.profile.extra.STATE",
                                    Integer.MIN_VALUE) == BluetoothProfile.STATE_DISCONNECTED) {
                        SppDisconnectTask disconnTask = new SppDisconnectTask(bDevice);
                        // A new disconnect task is created for each such event, and earlier
                        // pending ones are not removed. Two HFP teardowns within 2000 ms therefore
                        // post two separate checks.
                        mSPPDisconnectHandler.postDelayed(disconnTask, 2000);
                    } else {
                        DLog.v_service(TAG, "[CMSC] Disconnected as AC condition");
                    }
                }

                if ((service != null) && (service.equals(ServiceType.SPP.name()))) {
                    DLog.d_service(TAG, "SPP Event");
                    // SPP disconnected while HFP still connected -> Reconnect
                    // SPP
                    if (state.equals(ServiceState.DISCONNECTED.name()) &&
                            (getConnectionManager().getWearableState().getServiceState(wDevice,
                                    ServiceType.HFP) == ServiceState.CONNECTED)) {
                        DLog.d_service(TAG, "HFP connected - Schedule SPP connection");
                        SPPConnectionRetryTask connRetryTask;
                        // There is one task per address. removeCallbacks followed by postDelayed
                        // restarts the 3000 ms wait. Example: if SPP drops at t=0 and again at
                        // t=1000 ms, the first pending run is cancelled and a single retry runs at
                        // t=4000 ms.
                        if (mSPPConnRetryTask.get(bDevice.getAddress()) == null) {
                            SPPConnectionRetryTask temp = new SPPConnectionRetryTask(wDevice);
                            mSPPConnRetryTask.put(bDevice.getAddress(), temp);
                        }
                        connRetryTask = mSPPConnRetryTask.get(bDevice.getAddress());
                        mSPPReconnectHandler.removeCallbacks(connRetryTask);
                        mSPPReconnectHandler.postDelayed(connRetryTask, 3000);
                    }
                }

                // The defaults 0 and 2 cannot satisfy the test, so an absent extra never matches.
                if ((service != null) && (service.equals(ServiceType.HFP.name()))
                        && (intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0) == BluetoothProfile.STATE_CONNECTING)
                        && (intent.getIntExtra("android.bluetooth.profile.extra.STATE", 2) == BluetoothProfile.STATE_DISCONNECTED)) {
                    if (null != bDevice) {
                        // The auto-connect set for the address carries the flag tested below. With
                        // no set stored, the failed HFP attempt is only logged.
                        AutoConnectSet deviceSet = getConnectionManager().getWearableState()
                                .getACDeviceSet(bDevice.getAddress());
                        if (deviceSet != null) {
                            DLog.d_service(TAG, "[CMAC] Received HFP State (connecting->disconnected), AC Flag is "
                                    + deviceSet.getAutoConnectionFlag());
                            // The flag is cleared and stored before CMD_AUTO_CONNECT, so another failed
                            // HFP attempt does not trigger CMD_AUTO_CONNECT again unless the flag is set
                            // once more.
                            if (deviceSet.getAutoConnectionFlag()) {
                                deviceSet.setAutoConnectionFlag(false);
                                getConnectionManager().getWearableState().updateACdeviceSet(bDevice.getAddress(), deviceSet);
                                // The step is written into the incoming event bundle, which is
                                // then passed to CMD_AUTO_CONNECT.
                                data.putString("AUTO_CONNECTION_STRING_STEP", "HFP_CONNECTION_FAIL");
                                getConnectionManager().requestCommand(
                                        CMCommand.CMD_AUTO_CONNECT,
                                        data);
                            }
                        } else {
                            DLog.d_service(TAG, "[CMAC] STATE_CONNECTING -> STATE_DISCONNECTED : deviceSet is null..");
                        }
                    }
                }

                // Recovery steps come in the same event bundle. Only the two accessory messages
                // are acted on, and any other step value is ignored.
                String recovery = data.getString("RECONNECTION_STRING_STEP");
                if (recovery != null) {
                    if (recovery.equals("MSG_SAACCESSORY_DISCONNECT")) {
                        DLog.v_service(TAG, "[RECOVERY] Request Reconnect(MSG_SAACCESSORY_DISCONNECT)...");
                        getConnectionManager().requestCommand(
                                CMCommand.CMD_RECONNECT, data);
                    } else if (recovery.equals("MSG_SAACCESSORY_ERROR")) {
                        DLog.v_service(TAG, "[RECOVERY] Request Reconnect(MSG_SAACCESSORY_ERROR)...");
                        String error = data.getString("BUNDLE_CMKEY_STRING_ERRORCODE");
                        // Only errors listed in isError post the notify task. CMD_RECONNECT is sent
                        // for every MSG_SAACCESSORY_ERROR regardless.
                        if (isError(error)) {
                            // state is this event's own state string, so the notify task runs
                            // again with the same device and state it got earlier in this call.
                            mNotifyEventTask.setEventData(bundle, state);
                            mDelayedNotifyHandler.post(mNotifyEventTask);
                        } else {
                            DLog.v_service(TAG, "[CMSC] Ignore this SAP error(" + error + ")");
                        }
                        getConnectionManager().requestCommand(
                                CMCommand.CMD_RECONNECT, data);
                    }
                }

            }
        }

        // out of range
        if (event == CMCommand.EVENT_RSSI_OUT_OF_RANGE_ALERT) {
            // The out-of-range broadcast and the RSSI setup happen only when the phone's
            // manufacturer equals the company name from ConnectionManager and the device is in the
            // requested list.
            boolean isOurProduct = getConnectionManager().getCompanyName().equals(Build.MANUFACTURER);
            DLog.d_service(TAG, "[wren] isOurProduct: " + isOurProduct);
            if (isOurProduct && getConnectionManager().getWearableState().isRequestedDeviceList(bDevice.getAddress())) {
                DLog.d_service(TAG, "[wren] send ACTION_OUT_OF_RANGE_ALERT");
                Intent out = new Intent("android.bluetooth.device.action.ACTION_OUT_OF_RANGE_ALERT");
                out.putExtra(BluetoothDevice.EXTRA_DEVICE, bDevice);
                // Only receivers that hold the named permission get this broadcast.
                ConnectionManager.getContext().sendBroadcast(out, "com.sec.android.permission.SMART_UNLOCK");
                
                {	// set monitor_rawrssi
                    // The three thresholds come from static methods looked up by reflection, so
                    // invoke gets null as its target. If a lookup or call fails, that value and
                    // all later ones keep the -1 marker, which sends the code to the default
                    // branch.
                    int lowRssi = -1, midRssi = -1, highRssi = -1;
                    
                    try {
                    	lowRssi = (Integer) BluetoothDevice.class.getMethod("getModelLowRssi").invoke(null);
                    	midRssi = (Integer) BluetoothDevice.class.getMethod("getModelMidRssi").invoke(null);
                    	highRssi = (Integer) BluetoothDevice.class.getMethod("getModelHighRssi").invoke(null);
                    	DLog.d_service(TAG,"[wren] read rssi value: "+lowRssi+", "+midRssi+", "+highRssi);
                    } catch (NoSuchMethodError e) {
                    	DLog.d_service(TAG,"[wren] NoSuchMethodError: "+e.toString());
                    } catch (Exception e) {
                    	DLog.d_service(TAG,"[wren] Exception: "+e.toString());
                    }
                    Random rn = new Random();
                    rn.setSeed(System.currentTimeMillis());
                    // rv is -1, 0 or 1, so only the low value shifts, by at most one. Example: a
                    // low value of -80 read from the platform becomes -81, -80 or -79.
                    int rv = rn.nextInt(3)-1;
                    if (lowRssi != -1 && lowRssi <=127 && midRssi != -1 && midRssi <=127 && highRssi != -1 && highRssi <=127) {
                    	lowRssi = lowRssi + rv;
                        monitorRawRssi(bDevice, lowRssi, midRssi, highRssi);
                        DLog.d_service(TAG,"[wren] monitorRawRssi("+lowRssi+", "+midRssi+", "+highRssi+")");
                    } else {
                    	// This fallback is used when any value is still -1 or is above 127. rv -
                    	// 70 gives -71, -70 or -69 as the low value, and -60 and 127 are passed
                    	// for the other two.
                    	lowRssi = rv- 70;
                        monitorRawRssi(bDevice, lowRssi, -60, 127);
                        DLog.d_service(TAG,"[wren] monitorRawRssi("+lowRssi+", -60, 127) - default");
                    }
                }                
            }
        }

        // in range
        if (event == CMCommand.EVENT_RSSI_IN_RANGE_ALERT) {
            DLog.d_service(TAG, "[wren] send ACTION_IN_RANGE_ALERT");
            Intent out = new Intent("android.bluetooth.device.action.ACTION_IN_RANGE_ALERT");
            out.putExtra(BluetoothDevice.EXTRA_DEVICE, bDevice);
            ConnectionManager.getContext().sendBroadcast(out, "com.sec.android.permission.SMART_UNLOCK");
        }
    }

    /**
     * monitorRawRssi exists only on the maker's phones, so it is called by reflection; elsewhere
     * the call is only logged.
     */
    private void monitorRawRssi(BluetoothDevice device, int lowRssi, int midRssi, int highRssi) {
        // The method is looked up on the runtime class of device. Any failure, including a null
        // device, lands in the catch and is only logged.
        try {
            device.getClass().getMethod("monitorRawRssi", int.class, int.class, int.class)
                    .invoke(device, lowRssi, midRssi, highRssi);
        } catch (Exception e) {
            DLog.d_service(TAG, "[wren] monitorRawRssi: " + e.toString());
        }
    }

    /**
     * Returns true only for the listed SPP and SAP error strings. A null or any other string
     * returns false, because each test calls equals on the constant.
     */
    private boolean isError(String error) {
        DLog.d_service(TAG, "[CMSC] SAP Error reason: " + error);
        return "SPP_CLOSE_FAILED".equals(error)
                || "SPP_CONNECT_FAILED".equals(error)
                || "SPP_CREATION_FAILED".equals(error)
                || "SPP_READ_WRITE_FAILED".equals(error)

                || "SPP_ALREADY_CONNECTED".equals(error)
                || "DEVICE_NOT_PAIRED".equals(error)
                || "SAP_FRAMEWORK_INCOMPATIBLE".equals(error)
                || "ERROR_FATAL".equals(error);
    }

    /**
     * Sends CMD_CONNECT again for the device in data, using the service type recorded by
     * setWaitingConnectionInfo. Nothing happens when no entry exists for the address. If the
     * device is already ALL connected, the entry is dropped instead, which ends the step-by-step
     * connect.
     */
    public void requestWaitingConnection(Bundle data) {

        DLog.d_service(TAG, "[CMSC] Request Waiting Connection");
        if (data == null) {
            DLog.w_service(TAG, "[CMSC] RequestWaitingConnection - bundle is null");
        } else {
            Bundle bundle = data.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
            if (bundle == null) {
                DLog.w_service(TAG, "[CMSC] RequestWaitingConnection - deviceBundle is null");
            } else {
                BluetoothDevice device = BluetoothDeviceConverter.convertToBluetoothDevice(bundle);
                if (device == null) {
                    DLog.w_service(TAG, "[CMSC] RequestWaitingConnection - device is null");
                } else {
                    String address = device.getAddress();
                    String serviceType = ServiceType.ALL.name();
                    // Reads from a copy of the map that is taken under the lock, so this method
                    // itself needs no lock.
                    HashMap<String, String> WaitingConnectionMap = getWaitingConnectionInfo();
                    if (WaitingConnectionMap.containsKey(address)) {
                        serviceType = WaitingConnectionMap.get(address);
                        DLog.d_service(TAG, "[CMSC] Waiting Connection Info (" + address + " / " + serviceType + ")");
                        // containsKey already passed, so a null type here can only come from a
                        // null value stored for the address.
                        if (serviceType == null) {
                            DLog.w_service(
                                    TAG,
                                    "[CMSC] RequestWaitingConnection - no waiting connection request");
                        } else {
                            WearableDevice wDevice = BluetoothDeviceConverter
                                    .convertToWearableDevice(device);
                            boolean isALLConnected = getConnectionManager().getWearableState()
                                    .isConnected(wDevice, ServiceType.ALL);
                            // Example: the waiting type is ALL and SPP has just connected. The
                            // device is not yet ALL connected, so CMD_CONNECT with type ALL is
                            // sent and connectAll takes its next branch.
                            if (isALLConnected == false) {
                                // newData copies the incoming event bundle, so the device and the
                                // other event keys go along with the request. Only the service
                                // type is replaced with the waiting type.
                                Bundle newData = new Bundle((Bundle) data);
                                data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", bundle);
                                newData.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", serviceType);
                                DLog.d_service(TAG, "[CMSC] Request Waiting Connection");
                                getConnectionManager().requestCommand(
                                        CMCommand.CMD_CONNECT, newData);
                            } else {
                                DLog.d_service(TAG, "[CMSC] Request Waiting Connection: Already ALL connected!!");
                                removeWaitingConnectionInfo(address);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each command is handed to ConnectionManager.excutor, so the handling does not block the
     * thread that delivered the message.
     */
    private class ServiceControlWorker extends Worker {
        public ServiceControlWorker() {
            super();
        }

        @Override
        public void work(final CVMessage message) {
            ConnectionManager.excutor.execute(new Runnable() {
                @Override
                public void run() {

                    // Checks run in order: a device bundle that converts to no WearableDevice, one
                    // that converts to no BluetoothDevice, then a disabled adapter. Each ends the
                    // command with a FAIL response, and only the adapter case echoes the device
                    // bundle back.
                    Bundle bundle = message.getBundle();
                    Bundle itemBundle = bundle.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
                    WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(itemBundle);
                    if (wDevice == null) {
                        DLog.w_service(TAG, "Wearable device is null!!");
                        Bundle resData = new Bundle();
                        resData.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
                        response(resData);
                    } else {
                        BluetoothDevice device = BluetoothDeviceConverter.convertToBluetoothDevice(itemBundle);
                        if (device == null) {
                            DLog.w_service(TAG, "device is null!!");
                            Bundle resData = new Bundle();
                            resData.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
                            response(resData);
                        } else {

                            // Check Bluetooth Adapter
                            BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (!BTAdapter.isEnabled()) {
                                DLog.w_service(TAG, "[CMSC][BT_OFF] invaild state!!");
                                Bundle resData = new Bundle();
                                resData.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                        itemBundle);
                                resData.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
                                response(resData);
                            } else {
                                // A missing service type is treated as ALL.
                                String sType = bundle.getString("BUNDLE_CMKEY_STRING_SERVICETYPE",
                                        ServiceType.ALL.name());

                                // connect
                                if (message.getCmdID() == CMCommand.CMD_CONNECT) {
                                    if (sType.equals(ServiceType.ALL.name())) {
                                        // Only ALL connects mark the device as requested. A
                                        // single-profile connect alone does not make the device
                                        // eligible for subscriber events or ALL events.
                                        setConnectionReqeustedDevice(wDevice);
                                    }
                                    // The entry is recorded before the bond check, so it exists
                                    // even on the pass that only requests pairing.
                                    setWaitingConnectionInfo(wDevice.getAddress(), sType);
                                    boolean isBounded = getConnectionManager().getWearableState()
                                            .isBonded(wDevice);
                                    // On an unbonded device this pass sends CMD_PAIRING and
                                    // returns. No response goes out and no connect is attempted in
                                    // this pass.
                                    if (isBounded == false) {
                                        Bundle data = new Bundle();
                                        data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                                itemBundle);
                                        getConnectionManager().requestCommand(
                                                CMCommand.CMD_PAIRING, data);
                                        return;
                                    } else {
                                        ArrayList<String> ServiceList = getConnectionManager()
                                                .getWearableState().getSupportableServices(
                                                        device.getAddress());
                                        if ((ServiceList == null) || ServiceList.isEmpty()) {
                                            DLog.d_service(TAG, "get UUIDs");
                                            // The return value of getUuids is not used.
                                            // setServiceDiscovery runs next, and the supportable
                                            // list is read again after it.
                                            device.getUuids();
                                            getConnectionManager().getConnectionController()
                                                    .setServiceDiscovery(device);
                                            ArrayList<String> UuidList = getConnectionManager()
                                                    .getWearableState().getSupportableServices(
                                                            device.getAddress());
                                            // If services are still empty, the force-pairing flag
                                            // is set and CMD_UNPAIRING is sent. There is no return
                                            // here, so the connect below still runs in this pass.
                                            if ((UuidList == null) || UuidList.isEmpty()) {
                                                getConnectionManager().getConnectionController()
                                                        .setForcePairingFlag(device.getAddress());
                                                Bundle data = new Bundle();
                                                data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                                        itemBundle);
                                                getConnectionManager().requestCommand(
                                                        CMCommand.CMD_UNPAIRING, data);
                                            }
                                        }
                                    }
                                }
                                // For ALL, the command id selects the action. For any other type,
                                // every command id, disconnects included, goes through connect to
                                // a single profile handler, which receives the original message.
                                if (sType.equals(ServiceType.ALL.name())) {
                                    if (message.getCmdID() == CMCommand.CMD_CONNECT) {
                                        // Other bonded last-connected devices are asked to
                                        // disconnect before this device's next step starts. This
                                        // happens on every ALL pass, not only the first.
                                        DisconnectALLforOtherDevices(wDevice);
                                        connectAll(wDevice, message);
                                    } else if (message.getCmdID() == CMCommand.CMD_DISCONNECT) {
                                        // Dropping the waiting entry first means no completion
                                        // event for this device can send another CMD_CONNECT pass.
                                        removeWaitingConnectionInfo(wDevice.getAddress());

                                        DLog.v_service(TAG, "[WS] if Auto Connection is working...request to disconnect LE");
                                        getConnectionManager().getConnectionController()
                                                .stopAutoConnection(device);
                                        DLog.v_service(TAG, "[WS] Remove Auto Conneciton List for Local Disconnect");
                                        getConnectionManager().getConnectionController()
                                                .removeACAddress(device.getAddress());

                                        DLog.d_service(TAG,"[wren] CMCommand.CMD_DISCONNECT");
                                        // Profiles are not disconnected here. The command message
                                        // is parked under the device address and the remote device
                                        // is notified. disconnectAll runs only when CMD_MANUAL_DISCONNECT
                                        // arrives, and it uses this parked message, so the profile
                                        // handlers see the original disconnect command.
                                        mWaitingDisconnectionInfoMap.put(device.getAddress(), message);
                                        DLog.d_service(TAG,"[wren] User manually disconnected device. send notification msg to remote device.");
                                        getConnectionManager().getDataExchanger().sendDisconnectedNotification(wDevice);

                                    } else if (message.getCmdID() == CMCommand.CMD_MANUAL_DISCONNECT) {
                                        DLog.d_service(TAG,"[wren] CMCommand.CMD_MANUAL_DISCONNECT");
                                        WearableDevice wd = BluetoothDeviceConverter.convertToWearableDevice(device.getAddress());
                                        // If no disconnect message is parked for the address,
                                        // CMD_MANUAL_DISCONNECT does nothing.
                                        CVMessage msg = mWaitingDisconnectionInfoMap.get(device.getAddress());
                                        if(msg != null) {
                                            // The parked message stays in the map after use, so a
                                            // later CMD_MANUAL_DISCONNECT for the same address
                                            // uses it again.
                                            disconnectAll(wd, msg); 
                                        }
                                    } else if (message.getCmdID() == CMCommand.CMD_CANCEL) {
                                        DLog.d_service(TAG,"CMCommand.CMD_CANCEL");
                                        WearableDevice wd = BluetoothDeviceConverter.convertToWearableDevice(device.getAddress());
                                        if(wd != null) {
                                            // CMD_CANCEL hands its own message to disconnectAll,
                                            // whereas CMD_MANUAL_DISCONNECT uses the parked
                                            // CMD_DISCONNECT.
                                            disconnectAll(wd, message); 
                                        }
                                    }
                                } else {
                                    if ((sType.equals(ServiceType.SPP.name()))
                                            || (sType.equals(ServiceType.HFP.name()))) {
                                        // SPP and HFP singles set the flag here, and connect sets
                                        // it again. PAN and GATT get the flag from connect only.
                                        DLog.d_service(TAG, "[CMSC] set BR/EDR Connecting Flag to true ");
                                        getConnectionManager().getWearableState()
                                                .setBREDRConnectingFlag(device, true);
                                    }
                                    connect(wDevice, sType, message);
                                }
                            }
                        }
                    }
                }

                // Sends msg to the handler for serviceType and replies with a one-element service
                // type list. ERRORTYPE is set only when a request was made, so a missing handler
                // or a service that is not supportable (other than PAN) gives a response without
                // ERRORTYPE. The waiting entry is removed after the reply, which ends any
                // step-by-step cycle for the address.
                private void connect(WearableDevice device, String serviceType, CVMessage msg) {
                    DLog.d_service(TAG, "[CMSC] Single Connect : " + msg.getCmdID() + ", " + device.getAddress());
                    DLog.d_service(TAG, "[CMSC] set BR/EDR Connecting Flag to true - Reqeust single connection");
                    BluetoothDevice bDevice = BluetoothDeviceConverter.convertToBluetoothDevice(device);
                    getConnectionManager().getWearableState().setBREDRConnectingFlag(bDevice, true);
                    Bundle data = new Bundle();
                    Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                    data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
                    ArrayList<String> typeStrList = new ArrayList<String>();
                    typeStrList.add(serviceType);
                    data.putStringArrayList(
                            "BUNDLE_CMKEY_STRINGLIST_SERVICETYPELIST", typeStrList);

                    ArrayList<String> supportableServiceList = getConnectionManager()
                            .getWearableState().getSupportableServices(device.getAddress());

                    // request SPP,HFP,GATT Connection
                    ProfileHandler profileHandler = getProfileHandler(serviceType);
                    if (profileHandler != null) {
                        // A failed request clears the BR/EDR flag set above. A successful one
                        // leaves the flag set until a CONNECTED event clears it in
                        // onReceivedEvent.
                        if (supportableServiceList.contains(serviceType) == true) {
                            if (profileHandler.requestMessage(msg)) {
                                data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "SUCCESS");
                            } else {
                                data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
                                DLog.d_service(TAG, "[CMSC] unset BR/EDR Connecting Flag");
                                getConnectionManager().getWearableState().setBREDRConnectingFlag(
                                        bDevice, false);
                            }
                        }
                        // request PAN Connection
                        if (serviceType.equals(ServiceType.PAN.name())) {
                            if (profileHandler.requestMessage(msg)) {
                                data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "SUCCESS");
                            } else {
                                data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
                            }
                        }
                    }

                    response(data);
                    if (mWaitingConnectionInfoMap.containsKey(device.getAddress()) == true) {
                        removeWaitingConnectionInfo(device.getAddress());
                    }
                }

                // Sends msg to the SPP handler and then to the HFP handler, each only if that
                // service is supportable. Both results start as true, so a skipped or missing
                // handler counts as success. Example: SPP not supportable and a failed HFP request
                // give FAIL; a successful SPP request with HFP not supportable gives SUCCESS.
                private void disconnectAll(WearableDevice device, CVMessage msg) {
                    if (device == null) {
                        DLog.d_service(TAG, "[CMSC] disconnectAll : Device Null");
                    } else {
                        DLog.d_service(TAG, "[CMSC] disconnectAll : " + msg.getCmdID() + ", " + device.getAddress());
                        boolean SppResult = true;
                        boolean HfpResult = true;

                        ArrayList<String> supportableServiceList = getConnectionManager()
                                .getWearableState().getSupportableServices(device.getAddress());

                        // request SPP Disconnection
                        ProfileHandler sppHandler = getProfileHandler(ServiceType.SPP.name());
                        if (sppHandler != null) {
                            if (supportableServiceList.contains(ServiceType.SPP.name()) == true) {
                                if (sppHandler.requestMessage(msg)) {
                                    DLog.v_service(TAG, "[CMSC] request SPP disconnection command : SUCCESS");
                                    SppResult = true;
                                } else {
                                    DLog.v_service(TAG, "[CMSC] request SPP disconnection command : FAIL");
                                    SppResult = false;
                                }
                            } else {
                                DLog.v_service(TAG, "[CMSC] Skip SPP disconnection (SPP not Supported)");
                            }
                        }
                        // request HFP Disconnection
                        ProfileHandler hfpHandler = getProfileHandler(ServiceType.HFP.name());
                        if (hfpHandler != null) {
                            if (supportableServiceList.contains(ServiceType.HFP.name()) == true) {
                                if (hfpHandler.requestMessage(msg)) {
                                    DLog.v_service(TAG, "[CMSC] request HFP disconnection command : SUCCESS");
                                    HfpResult = true;
                                } else {
                                    DLog.v_service(TAG, "[CMSC] request HFP disconnection command : FAIL");
                                    HfpResult = false;
                                }
                            } else {
                                DLog.v_service(TAG, "[CMSC] Skip HFP disconnection (HFP not Supported)");
                            }
                        }

                        Bundle data = new Bundle();
                        Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                        data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
                        ArrayList<String> typeStrList = new ArrayList<String>();
                        typeStrList.add(ServiceType.ALL.name());
                        data.putStringArrayList(
                                "BUNDLE_CMKEY_STRINGLIST_SERVICETYPELIST", typeStrList);

                        if ((SppResult == true) && (HfpResult == true)) {
                            data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "SUCCESS");
                            DLog.v_service(TAG, "[CMSC] multi connection response : SUCCESS");
                        } else {
                            data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "FAIL");
                            DLog.v_service(TAG, "[CMSC] multi connection response : FAIL");
                        }
                        response(data);
                        if (mWaitingConnectionInfoMap.containsKey(device.getAddress()) == true) {
                            removeWaitingConnectionInfo(device.getAddress());
                        }
                    }
                }

                /*
                 * Connects step by step: HFP first on Android 4.3 and lower,
                 * otherwise SPP, then find peer, feature exchange and HFP.
                 * When everything is done, a SUCCESS response is sent.
                 */
                private void connectAll(WearableDevice device, CVMessage msg) {
                    // Exactly one branch runs per call, and only the last branch sends a response.
                    // The earlier branches start one step and return; the step's completion event
                    // calls requestWaitingConnection, which sends CMD_CONNECT again, and the next
                    // call takes the next branch.
                    DLog.d_service(TAG, "[CMSC] connectAll : " + msg.getCmdID() + ", " + device.getAddress());
                    ArrayList<String> supportableServiceList = getConnectionManager()
                            .getWearableState().getSupportableServices(device.getAddress());
                    BluetoothDevice bDevice = BluetoothDeviceConverter
                            .convertToBluetoothDevice(device);

                    // A full trace on API levels above JELLY_BEAN_MR2: pass 1 requests SPP, and
                    // its CONNECTED event sends CMD_CONNECT again. Pass 2 sends CMD_FIND_PEER, and
                    // the SUCCESS result leads to pass 3. Pass 3 starts the feature exchange if
                    // the item is not yet valid, and the SUCCESS result leads to pass 4. Pass 4
                    // requests HFP, and the HFP CONNECTED event leads to pass 5, which sends the
                    // SUCCESS response.
                    if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            && getConnectionManager().getWearableState().isDisconnected(device, 
                                    ServiceType.HFP)) {

                        // Recording the address here lets the isLastConnectedDevice_bleAcs check
                        // in onReceivedEvent request SPP once this HFP connection is up.
                        getConnectionManager().getWearableState().putLastConnectedDeviceAddr_bleAcs(
                                device.getAddress());

                        DLog.d_service(TAG, "[CMSC] stop LE connection under android 4.3 device");
                        DLog.d_service(TAG, "[CMSC] HFP connect (under 4.3): " + device.getAddress());

                        // connect sends a response and removes the waiting entry. On this path the
                        // next pass comes from the RECOVERY_CASE request in onReceivedEvent, not
                        // from requestWaitingConnection.
                        connect(device, ServiceType.HFP.name(), msg);

                    } else if (getConnectionManager().getWearableState().isDisconnected(device, 
                            ServiceType.SPP)) {

                        DLog.d_service(TAG, "[CMSC] set BR/EDR Connecting Flag to true - Reqeust SPP connection");
                        getConnectionManager().getWearableState().setBREDRConnectingFlag(bDevice, true);

                        // request SPP Connection
                        ProfileHandler sppHandler = getProfileHandler(ServiceType.SPP.name());
                        // No response is sent on this pass whatever the outcome. The reply comes
                        // from a later pass.
                        if (sppHandler != null) {
                            if (supportableServiceList.contains(ServiceType.SPP.name()) == true) {
                                if (sppHandler.requestMessage(msg)) {
                                	DLog.d_service(TAG,"[wren] request SPP connection");	
                                    DLog.v_service(TAG, "[CMSC] SPP Connection Request: SUCCESS");
                                } else {
                                    DLog.v_service(TAG, "[CMSC] SPP Connection Request: FAIL");
                                    DLog.d_service(TAG, "[CMSC] unset BR/EDR Connecting Flag - SPP Fail");
                                    getConnectionManager().getWearableState().setBREDRConnectingFlag(bDevice, false);
                                }
                            } else {
                                DLog.v_service(TAG, "[CMSC] Skip SPP Connection (SPP not Supported)");
                            }
                        }
                    } else if (getConnectionManager().getWearableState().isFindPeerComplete(device.getAddress()) == false) {
                        DLog.d_service(TAG, "[wren] 1.findPeer needed");
                        // Sent with a null bundle. Completion comes back as EVENT_FIND_PEER in
                        // mDataExchangeEventListener.
                        getConnectionManager().requestCommand(CMCommand.CMD_FIND_PEER, null);
                    } else if (getConnectionManager().getWearableState().isFeatureExchangeItemValid(device.getAddress()) == false) {
                        DLog.d_service(TAG, "[wren] 4.feature exchange needed");
                        // The item is reset before CMD_FEATURE_EXCHANGE. Completion comes back as
                        // EVENT_FEATURE_EXCHANGE in mDataExchangeEventListener.
                        getConnectionManager().getWearableState().initFeatureExchangeItem(device.getAddress());
                        Bundle data = new Bundle();
                        data.putBoolean("BUNDLE_BOOLEAN_FEATURE_EXCHANGE", true);
                        getConnectionManager().requestCommand(CMCommand.CMD_FEATURE_EXCHANGE, data);
                    } else if (getConnectionManager().getWearableState().isDisconnected(device, 
                            ServiceType.HFP)) {

                        DLog.d_service(TAG, "[wren] 8.request HFP connection");
                        DLog.d_service(TAG, "[CMSC] set BR/EDR Connecting Flag to true - Request HFP connection");
                        getConnectionManager().getWearableState().setBREDRConnectingFlag(bDevice, true);
                        // request HFP Connection
                        ProfileHandler hfpHandler = getProfileHandler(ServiceType.HFP.name());
                        if (hfpHandler != null) {
                            if (supportableServiceList.contains(ServiceType.HFP.name()) == true) {
                                if (hfpHandler.requestMessage(msg)) {
                                    DLog.v_service(TAG, "[CMSC] HFP Connection Request: SUCCESS");
                                } else {
                                    DLog.v_service(TAG, "[CMSC] HFP Connection Request: FAIL");
                                    DLog.d_service(TAG, "[CMSC] unset BR/EDR Connecting Flag - HFP Fail");
                                    getConnectionManager().getWearableState().setBREDRConnectingFlag(bDevice, false);
                                }
                            } else {
                                DLog.v_service(TAG, "[CMSC] Skip HFP Connection (HFP not Supported)");
                            }
                        }
                    } else {
                        // This branch is reached only when neither SPP nor HFP reports
                        // disconnected, find peer is complete and the feature exchange item is
                        // valid.
                        Bundle data = new Bundle();
                        Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                        data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
                        ArrayList<String> typeStrList = new ArrayList<String>();
                        typeStrList.add(ServiceType.ALL.name());
                        data.putStringArrayList(
                                "BUNDLE_CMKEY_STRINGLIST_SERVICETYPELIST", typeStrList);
                        data.putString("BUNDLE_CMKEY_STRING_ERRORTYPE", "SUCCESS");
                        DLog.v_service(TAG, "[CMSC] multi connection response : SUCCESS");
                        response(data);

                        if (mWaitingConnectionInfoMap.containsKey(device.getAddress()) == true) {
                            removeWaitingConnectionInfo(device.getAddress());
                        }
                        // Clearing find peer after a success means the next ALL connect for this
                        // device runs find peer again.
                        getConnectionManager().getWearableState().setFindPeerComplete(device.getAddress(), false);
                    }
                }
            });
        }
    }

    /**
     * Returns the same shared task that onReceivedEvent posts. The constructor already creates it,
     * so the lazy branch matters only if the field is null.
     */
    public NotifyEvent getNotifyEventTask() {
        if (mNotifyEventTask == null) {
            mNotifyEventTask = new NotifyEvent();
        }
        return mNotifyEventTask;
    }

    /**
     * Turns per-service state events into one ALL event. On CONNECTED it checks that every service
     * is connected, and on DISCONNECTED that every service is disconnected. It publishes only when
     * the state differs from the last ALL state sent for that address.
     */
    class NotifyEvent implements Runnable {
        private WearableDevice device = null;

        private String state = null;

        /**
         * Holds the last ALL state published for each address. It is written only after a publish
         * for a requested device, and isStateChanged compares against it.
         */
        private HashMap<String, String> StateMap = null;

        private Object lastStateMutex = new Object();

        private Bundle deviceBundle;

        public NotifyEvent() {
            super();
            StateMap = new HashMap<String, String>();
            state = ServiceState.UNKNOWN.name();
        }

        public void setEventData(Bundle data, String state) {
            deviceBundle = data;
            this.device = BluetoothDeviceConverter.convertToWearableDevice(data);
            this.state = state;
        }

        private void setState2Map(String address, String lastState) {
            synchronized (lastStateMutex) {
                StateMap.put(address, lastState);
            }
        }

        /**
         * Returns true when no state is stored for the address yet. Example: after CONNECTED was
         * published for an address, another CONNECTED returns false and run stops, while
         * DISCONNECTED returns true.
         */
        private boolean isStateChanged(String address, String state) {
            boolean result = true;
            synchronized (lastStateMutex) {
                String laststate = StateMap.get(address);
                if (laststate != null && (laststate.equals(state))) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void run() {
            // device is null when the posted bundle did not convert to a WearableDevice.
            if (device == null) {
                return;
            } else if (state.equals(ServiceState.CONNECTING.name())
                    || state.equals(ServiceState.DISCONNECTING.name())) {
                // CONNECTING and DISCONNECTING are only logged and are never published as ALL
                // events.
                DLog.d_service(TAG, "[CMSC] NotifyEvent state: " + state);
            } else {
                boolean isConnected = false;
                boolean isDisconnected = false;

                if (ServiceState.CONNECTED.name().equals(state)) {
                    isConnected = getConnectionManager().getWearableState().isConnected(device,
                            ServiceType.ALL);
                } else if (ServiceState.DISCONNECTED.name().equals(state)) {
                    isDisconnected = getConnectionManager().getWearableState().isDisconnected(
                            device, 
                                ServiceType.ALL);
                }

                // The duplicate check runs before either flag is acted on. A repeated CONNECTED
                // therefore also skips the auto-lock broadcast and the RSSI setup.
                boolean eventChanged = isStateChanged(device.getAddress(), state);
                if (!eventChanged) {
                    DLog.d_service(TAG, "[CMSC] Connection all event duplicated(" + state + ") : "
                            + device.getAddress());
                    return;
                }

                // The auto-lock broadcast needs all services connected, a requested device and a
                // matching manufacturer. It carries the per-address auto-lock flag read from
                // WearableState.
                if(isConnected == true) {
                    boolean isRequestedDevice = getConnectionManager().getWearableState().isRequestedDeviceList(device.getAddress());
                    if(isRequestedDevice) {
                    	DLog.d_service(TAG, "[wren] ServiceController, isConnected : "+device.getAddress());
                        boolean isOurProduct = getConnectionManager().getCompanyName().equals(Build.MANUFACTURER);
                        DLog.d_service(TAG, "[wren] isOurCompany: "+isOurProduct);
                        if(isOurProduct) {
                            String address = device.getAddress();
                            boolean autoLockService = getConnectionManager().getWearableState().getAutoLockService(address);
                            DLog.d_service(TAG, "[wren] 9.all connected, send ACTION_AUTO_LOCK_SERVICE ( "+autoLockService+" )");
                            Intent intent = new Intent("android.bluetooth.device.action.AUTO_LOCK_SERVICE");
                            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getBluetoothDevice());
                            intent.putExtra("com.sec.android.service.connectionmanager.extra.AUTO_LOCK_SERVICE", autoLockService);
                            ConnectionManager.getContext().sendBroadcast(intent, "com.sec.android.permission.SMART_UNLOCK");
                            
                            {	// set monitor_rawrssi
                                int lowRssi = -1, midRssi = -1, highRssi = -1;
                                
                                try {
	                                lowRssi = (Integer) BluetoothDevice.class.getMethod("getModelLowRssi").invoke(null);
	                                midRssi = (Integer) BluetoothDevice.class.getMethod("getModelMidRssi").invoke(null);
	                                highRssi = (Integer) BluetoothDevice.class.getMethod("getModelHighRssi").invoke(null);
	                                DLog.d_service(TAG,"[wren] read rssi value: "+lowRssi+", "+midRssi+", "+highRssi);
                                } catch (NoSuchMethodError e) {
                                	DLog.d_service(TAG,"[wren] NoSuchMethodError: "+e.toString());
                                } catch (Exception e) {
                                	DLog.d_service(TAG,"[wren] Exception: "+e.toString());
                                }
                                // The BluetoothDevice comes from the bundle stored by
                                // setEventData, the same bundle that is published with the ALL
                                // event.
                                BluetoothDevice bDevice = BluetoothDeviceConverter.convertToBluetoothDevice(deviceBundle);
                                Random rn = new Random();
                                rn.setSeed(System.currentTimeMillis());
                                int rv = rn.nextInt(3)-1;
                                if (lowRssi != -1 && lowRssi <=127 && midRssi != -1 && midRssi <=127 && highRssi != -1 && highRssi <=127) {
	                                lowRssi = lowRssi + rv;
	                                monitorRawRssi(bDevice, lowRssi+rv, midRssi, highRssi);
	                                DLog.d_service(TAG,"[wren] monitorRawRssi("+lowRssi+", "+midRssi+", "+highRssi+")");
                                } else {
                                	// This fallback works as in onReceivedEvent: any value that
                                	// was not read or is above 127 gives a low value of -71, -70
                                	// or -69, with -60 and 127 for the other two.
                                	lowRssi = rv - 70;
	                                monitorRawRssi(bDevice, lowRssi, -60, 127);
	                                DLog.d_service(TAG,"[wren] monitorRawRssi("+lowRssi+", -60, 127) - default");	
                                }
                            }
                        }
                    }
                }
                
                // On all disconnected, the auto-lock broadcast with false goes out only if the
                // stored flag was true. No manufacturer check applies here.
                if(isDisconnected == true) {
                    boolean isRequestedDevice = getConnectionManager().getWearableState().isRequestedDeviceList(device.getAddress());
                    if(isRequestedDevice) {
                    	DLog.d_service(TAG, "[wren] ServiceController, isDisconnected : "+device.getAddress());
                        String address = device.getAddress();
                        boolean autoLockService = getConnectionManager().getWearableState().getAutoLockService(address);
                        if(autoLockService == true) {
                            DLog.d_service(TAG, "[wren] 10.disconnected, send ACTION_AUTO_LOCK_SERVICE (false)");
                            Intent intent = new Intent("android.bluetooth.device.action.AUTO_LOCK_SERVICE");            		
                            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getBluetoothDevice());
                            intent.putExtra("com.sec.android.service.connectionmanager.extra.AUTO_LOCK_SERVICE", false);
                            ConnectionManager.getContext().sendBroadcast(intent, "com.sec.android.permission.SMART_UNLOCK");
                        }
                    }
                }

                // notify ALL connection event.
                if (isConnected || isDisconnected) {
                    Bundle data = new Bundle();

                    data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
                    data.putString("CM_DEVICE_ADDRESS", device.getAddress());
                    data.putString("CM_DEVICE_NAME", device.getName());
                    data.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.ALL.name());
                    data.putString("BUNDLE_CMKEY_STRING_SERVICESTATE", state);

                    boolean isRequestedDevice = getConnectionManager()
                            .getWearableState()
                            .isRequestedDeviceList(device.getAddress());

                    if (!isRequestedDevice) {
                        DLog.v_service(TAG,
                                "[wren][WS] this device is not requested through HM..skip CM Service : "
                                        + device.getAddress());
                        return;
                    } else {
                        DLog.v_service(TAG, "[wren][CMSC] Connection all event notify : " + state + " : "
                                + device.getAddress());
                        // EVENT_SERVICE_STATE_CHANGED is reused for the combined event, with service type ALL.
                        notify2Subscriber(CMCommand.EVENT_SERVICE_STATE_CHANGED, data);

                        DLog.v_service(TAG, "[wren] [WS] this device is requested throgh HM : "
                                + device.getAddress() + ", " + isRequestedDevice);
                        // Both of these steps follow the publish, and the auto-connection lists
                        // are updated before the state is stored.
                        setAutoConnectionDeviceList(device.getAddress(), state);
                        setState2Map(device.getAddress(), state);
                    }

                    if (isConnected) {
                        // Only connections, not disconnections, are passed to
                        // ConnectionManagerNotifier, with the device's address and name.
                        ConnectionManagerNotifier.notifyConnectionDeviceInfo(
                                ConnectionManager.getContext(),
                                device.getAddress(), device.getName());
                    }
                }
            }
        }

    }

    /**
     * Requests an ALL disconnect (CMD_DISCONNECT) only if SPP is still connected when the task runs.
     */
    class SppDisconnectTask implements Runnable {
        private BluetoothDevice mDevice = null;

        public SppDisconnectTask(BluetoothDevice device) {
            mDevice = device;
            DLog.d_service(TAG, "SppDisconnectTask for device " + device.getAddress());
        }

        @Override
        public void run() {
            Bundle data = new Bundle();

            // The request bundle is built when the task runs, from the device that was captured
            // when the task was created.
            Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(mDevice);
            data.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
            data.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.ALL.name());
            WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(mDevice);
            if (getConnectionManager().getWearableState().isConnected(wDevice, 
                    ServiceType.SPP)) {
                DLog.v_service(TAG, "[CMSC]Request SPP Disconnection as HFP Disconnected");
                // In ServiceControlWorker, CMD_DISCONNECT with type ALL parks the message and
                // notifies the remote device. The profiles drop only once CMD_MANUAL_DISCONNECT
                // arrives.
                getConnectionManager().requestCommand(CMCommand.CMD_DISCONNECT, data);
            }
        }
    }

    /**
     * Connects again only if HFP is still connected and SPP is not, both checked at run time.
     * CMD_CONNECT with type ALL routes the request through connectAll.
     */
    class SPPConnectionRetryTask implements Runnable {
        private WearableDevice mDevice = null;

        public SPPConnectionRetryTask(WearableDevice device) {
            mDevice = device;
            DLog.d_service(TAG, "SPPConnectionRetryTask for device " + device.getAddress());
        }

        @Override
        public void run() {
            DLog.d_service(TAG, "Retry SPP Connection for " + mDevice.getAddress());

            Bundle reqData = new Bundle();
            reqData.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.ALL.name());
            // The item bundle is rebuilt from the address alone, not from the stored
            // WearableDevice bundle.
            Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(mDevice.getAddress());
            reqData.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);

            if (getConnectionManager().getWearableState().getServiceState(mDevice,
                    ServiceType.HFP).equals(ServiceState.CONNECTED)) {
                DLog.d_service(TAG, "SPP Reconnection after remote fail");
                boolean isSPPConnected = getConnectionManager().getWearableState().isConnected(
                        mDevice, ServiceType.SPP);
                if (!isSPPConnected) {
                    DLog.d_service(TAG, "Request SPP connection!");
                    // The request carries no RECOVERY_CASE marker. The worker records the waiting
                    // entry when it handles this CMD_CONNECT.
                    getConnectionManager().requestCommand(CMCommand.CMD_CONNECT, reqData);
                } else {
                    DLog.d_service(TAG, "SPP already connected");
                }
            }
        }
    }

    /**
     * NotifyEvent calls this after publishing an ALL event, and only CONNECTED does anything. With
     * a matching manufacturer, the address is stored as last connected and given an auto-connect
     * set if it has none. On every phone, the bleAcs address is recorded and the auto connecter is
     * removed.
     */
    private void setAutoConnectionDeviceList(String address, String state) {
        if (address == null) {
            DLog.d_service(TAG, "[CMAC] setAutoConnectionDeviceList - address is null..");
        } else if (state.equals(ServiceState.CONNECTED.name())) {
            if (getConnectionManager().getCompanyName().equals(Build.MANUFACTURER)) {
                DLog.d_service(TAG, "[CMAC] putLastConnectedDeviceAddr & putDeviceMacForACDeviceSet");
                if (getConnectionManager().getWearableState().putLastConnectedDeviceAddr(address) == false) {
                    DLog.d_service(TAG, "[WS-SP] FAIL: putLastConnectedDeviceAddr: " + address);
                }
                if (getConnectionManager().getWearableState().isContainDeviceSet(address) == false) {
                    DLog.d_service(TAG, "[CMAC] putDeviceMacForACDeviceSet..");
                    getConnectionManager().getWearableState().putDeviceMacForACDeviceSet(address);
                }
            }
            // bleAcs ( SPP & HFP )
            DLog.d_service(TAG, "[CMAC] putLastConnectedDeviceAddr bleAcs when both Connected ..");
            if (getConnectionManager().getWearableState().putLastConnectedDeviceAddr_bleAcs(address) == false) {
                DLog.d_service(TAG, "[WS-SP] FAIL: putLastConnectedDeviceAddr_bleAcs: " + address);
            }
            DLog.d_service(TAG, "[CMAC] SPP & HFP is connected..");
            getConnectionManager().getConnectionController().removeAutoConnecter();
            // The recovery retry count is reset through CMD_RECONNECT once a recovery retry has
            // succeeded.
            if (getConnectionManager().getConnectionController().isRetryRecoveried() == true) {
                Bundle bundle = new Bundle();
                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(address);
                bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                        itemBundle);
                bundle.putString("RECONNECTION_STRING_STEP", "INIT_RECOVERY_RETRY_CNT");
                getConnectionManager().requestCommand(CMCommand.CMD_RECONNECT, bundle);
            }
        }
    }

    /**
     * Every subscriber event, per-service or ALL, goes out through publishEvent with the bundle
     * unchanged.
     */
    private void notify2Subscriber(int event, Bundle data) {
        DLog.d_service(TAG, "Notify2Subscriber for service connection event...");
        getConnectionManager().publishEvent(event, data);

    }

    /**
     * Converts the bundle's state and type strings and writes them for the device. Missing or
     * unknown strings are not rejected: the state becomes UNKNOWN and the type becomes SPP, so an
     * event without a type is stored as an SPP state.
     */
    private void updateWearableState(int event, Bundle data) {
        DLog.d_service(TAG, "update WearableState...");
        if (data != null) {
            WearableState wearableState = getConnectionManager().getWearableState();

            String strState = data.getString("BUNDLE_CMKEY_STRING_SERVICESTATE");
            ServiceState state = convertStringToServiceState(strState);
            String strService = data.getString("BUNDLE_CMKEY_STRING_SERVICETYPE");
            ServiceType service = convertStringToServiceType(strService);
            Bundle deviceBundle = data.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
            BluetoothDevice bluetoothDevice = BluetoothDeviceConverter
                    .convertToBluetoothDevice(deviceBundle);
            WearableDevice wearableDevice = BluetoothDeviceConverter
                    .convertToWearableDevice(bluetoothDevice);
            wearableState.setConnectedState(wearableDevice, service, state);
            wearableState.showState();
        }
    }

    /**
     * Matches exact enum names. A null or unmatched string gives UNKNOWN.
     */
    private ServiceState convertStringToServiceState(String state) {
        ServiceState res = ServiceState.UNKNOWN;
        if (state == null) {
            DLog.w_service(TAG, "Error - convertStringToServiceState: state is null");
        } else if (state.equals(ServiceState.CONNECTED.name())) {
            res = ServiceState.CONNECTED;
        } else if (state.equals(ServiceState.CONNECTING.name())) {
            res = ServiceState.CONNECTING;
        } else if (state.equals(ServiceState.DISCONNECTED.name())) {
            res = ServiceState.DISCONNECTED;
        } else if (state.equals(ServiceState.DISCONNECTING.name())) {
            res = ServiceState.DISCONNECTING;
        }
        return res;
    }

    /**
     * SPP is the default. Example: "PAN" maps to PAN, while "ALL", null and any unmatched name all
     * map to SPP.
     */
    private ServiceType convertStringToServiceType(String service) {
        ServiceType res = ServiceType.SPP;
        if (service == null) {
            DLog.w_service(TAG, "Error - convertStringToServiceType: type is null");
        } else if (service.equals(ServiceType.SPP.name())) {
            res = ServiceType.SPP;
        } else if (service.equals(ServiceType.HFP.name())) {
            res = ServiceType.HFP;
        } else if (service.equals(ServiceType.PAN.name())) {
            res = ServiceType.PAN;
        } else if (service.equals(ServiceType.GATT.name())) {
            res = ServiceType.GATT;
        }
        return res;
    }

    /**
     * Only bonded devices from the last-connected set other than CurDevice are handled. Each gets
     * CMD_DISCONNECT with type ALL, which in ServiceControlWorker parks the message and notifies the
     * remote device rather than dropping profiles at once.
     */
    private void DisconnectALLforOtherDevices(WearableDevice CurDevice) {
        Set<String> addrSet = getConnectionManager().getWearableState().getLastConnectedDeviceAddr();
        Iterator<String> AddrIter = addrSet.iterator();
        if (AddrIter != null) {
            while (AddrIter.hasNext()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice gives a device object for each stored address, and the bond
                // state check then limits the requests to bonded devices.
                BluetoothDevice device = adapter.getRemoteDevice(AddrIter.next());
                if (device != null) {
                    if ((device.getBondState() == BluetoothDevice.BOND_BONDED)
                            && !(CurDevice.getAddress().equals(device.getAddress()))) {
                        DLog.d_service(TAG, "[WS] disconnect ALL for other devices.....");
                        Bundle discBundle = new Bundle();
                        Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                        discBundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE",
                                itemBundle);
                        discBundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE",
                                ServiceType.ALL.name());
                        // Each request goes back through requestCommand, so every disconnect is
                        // handled as its own worker command rather than inline in this pass.
                        getConnectionManager().requestCommand(CMCommand.CMD_DISCONNECT,
                                discBundle);
                    }
                }
            }
        }
    }

}
