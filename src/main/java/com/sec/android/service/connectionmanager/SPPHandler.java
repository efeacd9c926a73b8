/*
 * Manages the SPP (accessory) connection for wearable devices through SAAccessoryManager and
 * records the result in the ConnectionManager's WearableState. A connect request first registers a
 * per-address retry task. connect() then stops any running auto connection and posts a
 * ConnectionTask to mHandler after 500 ms. That task runs sapConnect, which marks SPP as
 * CONNECTING, arms a 70 s ConnectionStateCheck that reverts a state still stuck in CONNECTING or
 * DISCONNECTING, and calls SAAccessoryManager.connect on a new thread. onConnectionEventReceived
 * ends the state check and either reposts the retry task or drops it; in endOfMaxRetryTask the
 * retry task hands the device to auto-connection recovery. The three address-keyed maps are shared
 * by all of these paths, and initialize() must run first because it creates mAccessoryManager.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.recovery.AutoConnectSet;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SPPHandler extends ProfileHandler {
    /**
     * Delay in ms before StartRecoveryTask runs on StartRecoverHandler; at 1 ms it runs as its own
     * main-looper message after endOfMaxRetryTask has returned.
     */
    private static final int START_RECOVERY_DELAY_TIME = 1;
    /**
     * Delay between connect() and sapConnect; because the same ConnectionTask is removed and
     * reposted, calls to connect at t=0 and t=300 ms give a single sapConnect at t=800 ms.
     */
    private static final int CONNECT_DELAY_TIME = 500;
    /**
     * 70000 ms is 70 s, the time after which ConnectionStateCheck rolls a CONNECTING or
     * DISCONNECTING SPP state back to the state recorded before it.
     */
    private static final int SPP_STATECHECK_TIME = 70000;
    /**
     * Passed to SPPConnectionRetryTask as its retry limit.
     */
    private static final int SPP_RETRY_COUNT = 2;
    private static String TAG = "SPP" + ProfileHandler.TAG;

    /**
     * Obtained from the BTEventHandler in initialize() and passed to
     * SAAccessoryManager.getDefaultInstance, so accessory events are delivered to that handler.
     */
    private SAAccessoryManager.AccessoryEventListener mEsapEventCallback = null;
    /**
     * Stays null if getDefaultInstance throws; every use below checks for null before calling it.
     */
    private SAAccessoryManager mAccessoryManager = null;
    /**
     * Runs ConnectionTask, retry and state-check posts on the connection manager's main looper;
     * the maps hold the same Runnable objects so removeCallbacks can cancel a pending post.
     */
    private Handler mHandler = null;
    private static final int SPP_RETRY_DELAY_TIME = 1000;
    /**
     * One retry task per device address; its presence in the map also marks that retry handling is
     * active for that address in onConnectionEventReceived.
     */
    private HashMap<String, ConnectionRetryTask> mConnectionRetryTaskMap = null;
    /**
     * One state-check Runnable per address, reused across connect and disconnect attempts.
     */
    private HashMap<String, ConnectionStateCheck> mConnectionStateCheckMap = null;
    /**
     * One ConnectionTask per address, reused so a repeated connect() replaces the pending post
     * instead of adding another.
     */
    private HashMap<String, ConnectionTask> mConnectionTaskMap = null;
    /**
     * Field initializers run after the super constructor, so getConnectionManager() is already
     * usable here; this handler carries only StartRecoveryTask posts.
     */
    private Handler StartRecoverHandler = new Handler(getConnectionManager().getMainLooper());

    public SPPHandler(ConnectionManager manager) {
        super(manager, BTEvent.ServiceType.SPP);
        mConnectionRetryTaskMap = new HashMap<String, ConnectionRetryTask>();
        mConnectionTaskMap = new HashMap<String, ConnectionTask>();
        mConnectionStateCheckMap = new HashMap<String, ConnectionStateCheck>();
        // Tasks posted here run on the looper from the static getCMMainLooper(), not on the
        // caller's thread.
        mHandler = new Handler(ConnectionManager.getCMMainLooper());

    }

    /*
     * (non-Javadoc)
     * @see com.sec.android.service.connectionmanager.ProfileHandler#initialize()
     */
    public void initialize() {
        DLog.d_service(TAG, "initialize");
        // The callback must be fetched before getDefaultInstance because it is handed to it as the
        // event listener.
        mEsapEventCallback = getConnectionManager().getBTEventHandler().getAccessoryEventCallback();

        /* SSDK */
        try {
            // On either exception, mAccessoryManager keeps its previous value, which is null on
            // the first call.
            mAccessoryManager = SAAccessoryManager.getDefaultInstance(
                    getConnectionManager().getApplicationContext(), mEsapEventCallback);
        } catch (SsdkUnsupportedException e) {
            DLog.d_service(TAG, "[CMWS][jdub] SsdkUnsupportedException: SAAccessoryManager.getDefaultInstance");
        } catch (Exception e) {
            DLog.d_service(TAG, "[CMWS][jdub] Exception: SAAccessoryManager.getDefaultInstance");
        }

        // Runs even when the manager could not be created; the background task then logs and
        // returns at once.
        initWearableState(mAccessoryManager);
    }

    /*
     * (non-Javadoc)
     * @see com.sec.android.service.connectionmanager.ProfileHandler#terminate()
     */
    public void terminate() {
        DLog.d_service(TAG, "terminate");
        // Retry and connect tasks are dropped from the maps and the handlers. State-check entries
        // are kept.
        mConnectionRetryTaskMap.clear();
        mConnectionTaskMap.clear();
        mHandler.removeCallbacksAndMessages(null);
        StartRecoverHandler.removeCallbacksAndMessages(null);
    }

    
    /**
     * Runs SAPConnectedDeviceTask on a new thread so the getConnectedAccessories query does not
     * block initialize().
     */
    private void initWearableState(SAAccessoryManager accessoryManager) {
        DLog.d_service(TAG, "[CMWS] init Wearable State (SAP)");
        SAPConnectedDeviceTask task = new SAPConnectedDeviceTask(accessoryManager);
        Thread thread = new Thread(task);
        thread.start();
    }

    public void updateConnectedState(BluetoothDevice device) {
        // Marks the given device SPP CONNECTED if SAP already reports it as a connected accessory;
        // the lookup runs on a new thread, and nothing happens if mAccessoryManager was never
        // created.
        DLog.d_service(TAG, "[CMWS] update Connected State (SAP)");
        if (mAccessoryManager == null) {
            DLog.d_service(TAG, "[CMWS] AccessoryManager is null");
        } else {
            SAPConnectedDeviceListTask uTask = new SAPConnectedDeviceListTask(mAccessoryManager, device);
            Thread thread = new Thread(uTask);
            thread.start();
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.sec.android.service.connectionmanager.ProfileHandler#onConnectRequested
     * (com.sec.android.service.connectionmanager.WearableDevice, android.os.Bundle)
     */
    public boolean onConnectRequested(WearableDevice device, Bundle data) {
        boolean result = false;
        // Returns true only when connect() has scheduled a ConnectionTask; it returns false for a
        // null device, when SPP is already connected, or when connect() refuses.
        DLog.d_service(TAG, "[Accessory] onConnectRequested");

        if (device == null) {
            DLog.w_service(TAG, "[Accessory]device is null!!");
        } else if (getConnectionManager().getWearableState().isConnected(device,
                BTEvent.ServiceType.SPP) == true) {
            DLog.d_service(TAG, "[Accessory] Already Connected!!");
        } else {
            // The retry task is created once per address and then reset and put in MODE_RETRY on
            // every request, so an older attempt's state does not carry over.
            if (!mConnectionRetryTaskMap.containsKey(device.getAddress())) {
                ConnectionRetryTask temp = new SPPConnectionRetryTask(device, SPP_RETRY_COUNT);
                mConnectionRetryTaskMap.put(device.getAddress(), temp);
            }
            ConnectionRetryTask task = mConnectionRetryTaskMap.get(device.getAddress());
            task.reset();
            task.setMode(ConnectionRetryTask.MODE_RETRY);
            result = connect(device);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sec.android.service.connectionmanager.ProfileHandler#onCancelRequested
     * (com.sec.android.service.connectionmanager.WearableDevice, android.os.Bundle)
     */
    public boolean onCancelRequested(WearableDevice device, Bundle data) {
        // A cancel goes through disconnectRequested with isCancel true, which skips the "already
        // disconnected" early return.
        DLog.d_service(TAG, "[Accessory] onCancelRequested");

        return disconnectRequested(device, data, true);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sec.android.service.connectionmanager.ProfileHandler#onDisconnectRequested
     * (com.sec.android.service.connectionmanager.WearableDevice, android.os.Bundle)
     */
    public boolean onDisconnectRequested(WearableDevice device, Bundle data) {
        DLog.d_service(TAG, "[Accessory] onDisconnectRequested");

        return disconnectRequested(device, data, false);
    }

    /**
     * Cancels any pending retry or connect post for the address and forgets both tasks; the
     * state-check entry is left so a pending check can still roll back a transitional state.
     */
    private boolean disconnectRequested(WearableDevice device, Bundle data, boolean isCancel) {
        boolean result = false;
        if (device == null) {
            DLog.w_service(TAG, "[Accessory]device is null!!");
        } else {
            ConnectionRetryTask task = mConnectionRetryTaskMap.get(device.getAddress());
            if (task != null) {
                mHandler.removeCallbacks(task);
            }
            mConnectionRetryTaskMap.remove(device.getAddress());

            ConnectionTask cTask = mConnectionTaskMap.get(device.getAddress());
            if (cTask != null)
                mHandler.removeCallbacks(cTask);
            mConnectionTaskMap.remove(device.getAddress());

            // Only a plain disconnect stops here when SPP is already DISCONNECTED, returning
            // false; a cancel always reaches disconnect(), which then returns true without calling
            // SAP.
            if (isCancel == false) {
                if (getConnectionManager().getWearableState().isDisconnected(device,
                        BTEvent.ServiceType.SPP) == true) {
                    DLog.d_service(TAG, "[Accessory] Already Disconnected!!");
                    return result;
                }
            }

            result = disconnect(device);
        }
        return result;
    }

    private boolean connect(WearableDevice device) {
        // Returns false for a null or unbonded device or while the connection controller's
        // recovery flag is set; otherwise it posts the ConnectionTask and returns true before any
        // SAP call has been made.
        boolean result = false;
        DLog.d_service(TAG, "[jdub] SPPHandler.Connect called");
        if (device == null) {
            DLog.w_service(TAG, "[Accessory] devcice is null!!");
        } else if (getConnectionManager().getWearableState().isBonded(device) == false) {
            DLog.w_service(TAG, "[Accessory] devcice is unbonded");
        } else {
            boolean recoveryFlag = getConnectionManager().getConnectionController().isSetRecoveryFlag();
            if (recoveryFlag) {
                DLog.w_service(TAG, "[CMAC] RecoveryFlag is set(true). Cancel BR/EDR Connection");
            } else {
                // Auto connection for this device is asked to stop before the direct connect is
                // scheduled.
                stopAutoConnection(device);
                String address = device.getAddress();
                if (!mConnectionTaskMap.containsKey(address)) {
                    ConnectionTask temp = new ConnectionTask(address);
                    mConnectionTaskMap.put(address, temp);
                }
                ConnectionTask task = mConnectionTaskMap.get(address);
                DLog.d_service(TAG, "[Accessory]500ms delay..");
                // Removing before posting keeps at most one pending ConnectionTask per address.
                mHandler.removeCallbacks(task);
                mHandler.postDelayed(task, CONNECT_DELAY_TIME);
                result = true;
            }
        }
        return result;
    }

    private boolean sapConnect(String address) {
        // Returns false only for a null or empty address; every other path returns true, whether
        // or not a connect request was actually sent.
        boolean result = false;
        if (address == null || address.isEmpty()) {
            return result;
        }

        DLog.d_service(TAG, "[jdub] SAAccessoryManager.connect : " + address);

        /* Check SPP connecting state */
        BTEvent.ServiceState curState = getConnectionManager().getWearableState().getServiceState(
                BluetoothDeviceConverter.convertToWearableDevice(address), BTEvent.ServiceType.SPP);
        DLog.d_service(TAG, "Current Connection State(SPP): " + curState.name());
        // When SPP is already CONNECTED, no state change, check or connect thread is started.
        if (curState == BTEvent.ServiceState.CONNECTED) {
            DLog.d_service(TAG, "Aleady connected(SPP): " + address);
        } else {
            // CONNECTING is written before the connect thread starts, so a concurrent sapConnect
            // for the same address sees CONNECTING and not DISCONNECTED.
            getConnectionManager().getWearableState().setConnectedState(
                    BluetoothDeviceConverter.convertToWearableDevice(address), BTEvent.ServiceType.SPP,
                    BTEvent.ServiceState.CONNECTING);

            DLog.d_service(TAG, "Connection state changed to CONNECTING");
            if (!mConnectionStateCheckMap.containsKey(address)) {
                ConnectionStateCheck temp = new ConnectionStateCheck(address);
                mConnectionStateCheckMap.put(address, temp);
            }
            ConnectionStateCheck checkTask = mConnectionStateCheckMap.get(address);
            // The check records the state seen before CONNECTING was written; for example
            // DISCONNECTED, which is restored if no event arrives within 70 s.
            checkTask.resetInitialState(curState);
            mHandler.removeCallbacks(checkTask);
            mHandler.postDelayed(checkTask, SPP_STATECHECK_TIME);

            // Runs on its own thread rather than on mHandler, so the SAP connect call does not
            // hold up the handler's looper.
            class ConnectTask implements Runnable {
                String address = null;

                ConnectTask(String _address) {
                    address = _address;
                }

                @Override
                public void run() {
                    try {
                        DLog.d_service(TAG, "[jdub] call mAccessoryManager.connect in Handler");

                        /*
                         * Android 4.3 and below: connect SPP only while HFP is connected
                         */
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            DLog.d_service(TAG, " [CMSC] call AccessoryManager.connect for android 4.3");

                            if (this.address == null) {
                                return;
                            }

                            WearableDevice wDevice = BluetoothDeviceConverter
                                    .convertToWearableDevice(this.address);
                            BTEvent.ServiceState curState = getConnectionManager()
                                    .getWearableState()
                                    .getServiceState(wDevice, BTEvent.ServiceType.HFP);

                            if (curState == BTEvent.ServiceState.CONNECTING) {
                                DLog.d_service(TAG, " [CMSC] Cancel SPP connection : SPP State CONNECTING -> DISCONNECTED");
                                getConnectionManager().getWearableState().setConnectedState(wDevice,
                                        BTEvent.ServiceType.SPP, BTEvent.ServiceState.DISCONNECTED);
                            }

                            if (curState != BTEvent.ServiceState.CONNECTED) {
                                DLog.d_service(TAG, " [CMSC] HFP not connected -> Skip AccessoryManager.connect for android 4.3");
                                return;
                            }
                        }

                        // When the adapter is disabled nothing is sent, and the CONNECTING state
                        // set in sapConnect is left for the state check to revert.
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter.isEnabled()) {
                            DLog.d_service(TAG, "BluetoothAdapter enabled...calling SAP connect");
                            if (mAccessoryManager != null) {
                                mAccessoryManager.connect(this.address, SAAccessoryManager.TRANSPORT_BT);
                            }
                        } else {
                            DLog.d_service(TAG, "BluetoothAdapter not enabled...exiting");
                        }

                    } catch (SecurityException e) {
                        e.printStackTrace();
                        DLog.d_service(TAG, "[Accessory] SecurityException: connect request failed : "
                                + e.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        DLog.d_service(TAG, "[Accessory] Exception: connect request failed : "
                                + e.toString());
                    }
                }
            }
            Thread thread = new Thread(new ConnectTask(address));
            thread.start();
        }
        return true;
    }

    private boolean disconnect(WearableDevice device) {
        // Runs on the caller's thread, unlike connect. Returns true when SPP was already
        // DISCONNECTED or the disconnect was issued, and false for a null device or when an
        // exception is caught.
        boolean result = false;

        if (device == null) {
            DLog.w_service(TAG, "[Accessory] device is null!!");
        } else {
            DLog.d_service(TAG, "[Accessory] accessoryManager disconnect: " + device.getAddress());
            try {

                /* Check SPP connecting state */
                BTEvent.ServiceState curState = getConnectionManager().getWearableState().getServiceState(
                        device, BTEvent.ServiceType.SPP);
                DLog.d_service(TAG, "Current Connection State(SAP): " + curState.name());
                if (curState == BTEvent.ServiceState.DISCONNECTED) {
                    DLog.d_service(TAG, "Aleady disconnected(SAP): " + device.getAddress());
                } else {
                    DLog.d_service(TAG, "Connection state changed to DISCONNECTING");
                    // DISCONNECTING is recorded together with a 70 s check holding the prior
                    // state; for example, CONNECTED is restored if no DISCONNECTED event arrives
                    // in time.
                    getConnectionManager().getWearableState().setConnectedState(device,
                            BTEvent.ServiceType.SPP, BTEvent.ServiceState.DISCONNECTING);

                    String address = device.getAddress();
                    if (!mConnectionStateCheckMap.containsKey(address)) {
                        ConnectionStateCheck temp = new ConnectionStateCheck(address);
                        mConnectionStateCheckMap.put(address, temp);
                    }
                    ConnectionStateCheck checkTask = mConnectionStateCheckMap.get(address);
                    checkTask.resetInitialState(curState);
                    mHandler.removeCallbacks(checkTask);
                    mHandler.postDelayed(checkTask, SPP_STATECHECK_TIME);

                    // With no manager, the state still becomes DISCONNECTING and true is returned,
                    // and the state check later reverts it.
                    if (mAccessoryManager != null) {
                        mAccessoryManager.disconnect(device.getAddress(), SAAccessoryManager.TRANSPORT_BT);
                    }
                }

                result = true;
            } catch (SecurityException e) {
                e.printStackTrace();
                DLog.d_service(TAG, "[Accessory] SecurityException: connect request failed : "
                        + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                DLog.d_service(TAG, "[Accessory] Exception: connect request failed : "
                        + e.toString());
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sec.android.service.connectionmanager.ProfileHandler#onConnectionEventReceived
     * (com.sec.android.service.connectionmanager.WearableDevice, android.os.Bundle)
     */
    public boolean onConnectionEventReceived(WearableDevice device, Bundle data) {
        // Returns true when the address is in neither map, or when a retry task exists and auto
        // connection is not running; it returns false for a null device, while auto connection is
        // running, or when only a state check was pending.
        boolean result = false;
        DLog.d_service(TAG, "[Accessory] onConnectionEventReceived");

        if (device == null) {
            DLog.w_service(TAG, "[Accessory]device is null!!");
        } else {
            if (mConnectionRetryTaskMap.containsKey(device.getAddress())
                    || mConnectionStateCheckMap.containsKey(device.getAddress())) {
                // Any event for the address means the state was reported, so the pending rollback
                // check is cancelled and removed.
                ConnectionStateCheck stateCheck = mConnectionStateCheckMap.get(device.getAddress());
                if (stateCheck != null) {
                    DLog.d_service(TAG, "Stop connecting/disconnecting state check");
                    mConnectionStateCheckMap.remove(device.getAddress());
                    mHandler.removeCallbacks(stateCheck);
                }

                ConnectionRetryTask task = mConnectionRetryTaskMap.get(device.getAddress());
                if (task != null) {
                    // While auto connection is running, the retry task is dropped so no further
                    // retry is posted.
                    boolean isRunning = isAutoConnectionRunning(device.getAddress());
                    if (isRunning == true) {
                        DLog.d_service(TAG, "[Accessory] retry stop!! auto connection is running!!");
                        mConnectionRetryTaskMap.remove(device.getAddress());
                    } else {
                        // The event's service state is read from the bundle as the enum name
                        // string.
                        String state = data
                                .getString("BUNDLE_CMKEY_STRING_SERVICESTATE");
                        if (BTEvent.ServiceState.DISCONNECTED.name().equals(state)) {
                            int disConnReason = data
                                    .getInt("BUNDLE_CMKEY_STRING_SAACCESSORY_DISCONNECT_REASON", 0);
                            // A DISCONNECTED event schedules the next retry after
                            // SPP_RETRY_DELAY_TIME unless the reason is
                            // ACCESSORY_DISCONNECTED_PACKET_CORRUPTION. A missing reason defaults
                            // to 0 and so does retry. Because a retry goes through connect(),
                            // sapConnect runs about 1000 + 500 = 1500 ms after the event.
                            if (disConnReason != SAAccessoryManager.ACCESSORY_DISCONNECTED_PACKET_CORRUPTION) {
                                mHandler.removeCallbacks(task);
                                mHandler.postDelayed(task, SPP_RETRY_DELAY_TIME);
                            }
                        } else if (BTEvent.ServiceState.CONNECTED.name().equals(state)) {
                            DLog.d_service(TAG, "[Accessory] retry stop : " + state);
                            mConnectionRetryTaskMap.remove(device.getAddress());
                        }
                        result = true;
                    }
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    private void stopAutoConnection(WearableDevice device) {
        // Sends CMD_AUTO_CONNECT with the STOP_AUTO_CONNECTION step, and does so only when the
        // device's auto-connection flag is set.
        DLog.d_service(TAG, "[Accessory] stopAutoConnection requst");
        if (device == null) {
            DLog.d_service(TAG, "[Accessory] stopAutoConnection : device is null");
        } else {
            if (isAutoConnectionRunning(device.getAddress())) {
                Bundle request = new Bundle();
                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                request.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
                request.putString("AUTO_CONNECTION_STRING_STEP", "STOP_AUTO_CONNECTION");
                getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT,
                        request);
            }
        }
    }

    private boolean isAutoConnectionRunning(String address) {
        // Returns false for a null or empty address or when WearableState has no AutoConnectSet
        // for it; otherwise it returns that set's auto-connection flag.
        boolean flag = false;
        if (address == null || address.isEmpty()) {
            DLog.w_service(TAG, "[Accessory][RETRY] address is null!!");
        } else {
            AutoConnectSet deviceSet = getConnectionManager().getWearableState().getACDeviceSet(
                    address);
            if (deviceSet == null) {
                DLog.d_service(TAG, "[Accessory][RETRY] deviceSet is null!!");
            } else {
                flag = deviceSet.getAutoConnectionFlag();
                DLog.d_service(TAG, "[Accessory][RETRY] isAutoConnectionRunning : " + flag);
            }
        }

        return flag;
    }

    /* Class */
    class SAPConnectedDeviceTask implements Runnable {
        /**
         * Marks SPP CONNECTED for accessories that SAP already reports as connected, but only for
         * those whose address is in WearableState's last-connected set, and also adds them to the
         * requested device list.
         */
        SAAccessoryManager accessoryManager = null;

        public SAPConnectedDeviceTask(SAAccessoryManager manager) {
            accessoryManager = manager;
        }

        public void run() {
            List<SAPeerAccessory> devicelist;

            if (accessoryManager == null) {
                DLog.d_service(TAG, "[CMWS] accessoryManager is null!");
                return;
            } else {
                DLog.d_service(TAG, "[CMWS] Run SAP Connected Device Task");
                devicelist = accessoryManager.getConnectedAccessories();
                Iterator<SAPeerAccessory> iter = null;

                if (devicelist == null) {
                    DLog.d_service(TAG, "[CMWS] No SAP connected device");
                    return;
                } else {
                    DLog.d_service(TAG, "[CMWS] get AC device list for SAP");
                    Set<String> AcDevices = getConnectionManager().getWearableState()
                            .getLastConnectedDeviceAddr();
                    // With no last-connected addresses, no accessory can match, so the scan is
                    // skipped.
                    if (AcDevices == null || AcDevices.isEmpty()) {
                        DLog.d_service(TAG, "[CMWS] No AC device for SAP");
                        return;
                    }

                    iter = devicelist.iterator();
                    while (iter.hasNext()) {
                        SAPeerAccessory device = iter.next();
                        DLog.d_service(TAG, "[CMWS] SAP connected device address: "
                                + device.getAddress());
                        WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device
                                .getAddress());
                        // Accessories outside the last-connected set, or whose address cannot be
                        // converted, are ignored.
                        if (wDevice != null && AcDevices.contains(wDevice.getAddress())) {
                            getConnectionManager().getWearableState()
                                    .putRequestedDeviceList(wDevice.getAddress());

                            DLog.d_service(
                                    TAG,
                                    "[CMWS] Set already SAP connected device to Wearable State : "
                                            + wDevice.getAddress());
                            getConnectionManager().getWearableState().setConnectedState(
                                    wDevice, BTEvent.ServiceType.SPP, BTEvent.ServiceState.CONNECTED);

                        } else {
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rolls the SPP state back to mInitialState if it is still transitional when the 70 s delay
     * ends; sapConnect and disconnect set mInitialState before every post.
     */
    class ConnectionStateCheck implements Runnable {
        private String mAddress = null;
        private BTEvent.ServiceState mInitialState = BTEvent.ServiceState.UNKNOWN;

        public ConnectionStateCheck(String address) {
            mAddress = address;
        }

        void resetInitialState(BTEvent.ServiceState state) {
            mInitialState = state;
        }

        @Override
        public void run() {
            DLog.d_service(TAG, "Check for state change");
            WearableState serviceState = getConnectionManager().getWearableState();
            WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(mAddress);
            BTEvent.ServiceState curState = serviceState.getServiceState(device, BTEvent.ServiceType.SPP);

            // CONNECTED or DISCONNECTED, for example after a connection event, is left untouched;
            // only CONNECTING or DISCONNECTING is rolled back.
            if (curState == BTEvent.ServiceState.CONNECTING || curState == BTEvent.ServiceState.DISCONNECTING) {
                DLog.d_service(TAG, "State is still " + curState + ", reverting to "
                        + mInitialState);
                serviceState.setConnectedState(device, BTEvent.ServiceType.SPP, mInitialState);
            }
        }
    }

    class SAPConnectedDeviceListTask implements Runnable {
        /**
         * Marks the given BluetoothDevice as SPP CONNECTED when an accessory with an equal address
         * appears in SAP's connected list.
         */
        SAAccessoryManager accessoryManager = null;
        BluetoothDevice bluetoothDevice = null;

        public SAPConnectedDeviceListTask(SAAccessoryManager manager, BluetoothDevice device) {
            accessoryManager = manager;
            bluetoothDevice = device;
        }

        public void run() {
            List<SAPeerAccessory> devicelist;

            if (accessoryManager == null) {
                DLog.d_service(TAG, "[CMWS] accessoryManager is null!");
                return;
            } else {
                DLog.d_service(TAG, "[CMWS] Run SAP Connected Device List Task");
                devicelist = accessoryManager.getConnectedAccessories();
                Iterator<SAPeerAccessory> iter = null;

                if (devicelist != null) {
                    iter = devicelist.iterator();
                    while (iter.hasNext()) {
                        SAPeerAccessory device = iter.next();
                        String accessoryDeviceAddress = device.getAddress();
                        String bleutoothDeviceAddress = bluetoothDevice.getAddress();
                        // When both addresses are null, the scan ends early; an accessory with a
                        // null address alone is just skipped because the equals check below fails.
                        if (accessoryDeviceAddress == null && bleutoothDeviceAddress == null) {
                            return;
                        }
                        if (accessoryDeviceAddress != null && accessoryDeviceAddress.equals(bleutoothDeviceAddress)) {
                            DLog.d_service(TAG,
                                    "[CMWS] Set already connected device to Wearable State : "
                                            + bleutoothDeviceAddress);

                            // The WearableDevice is built from the BluetoothDevice itself, not
                            // from the accessory entry.
                            WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(bluetoothDevice);
                            getConnectionManager().getWearableState().setConnectedState(wDevice,
                                    BTEvent.ServiceType.SPP, BTEvent.ServiceState.CONNECTED);

                        }
                    }
                } else {
                    DLog.d_service(TAG, "[CMWS] No SAP connected device");
                    return;
                }
            }
        }
    }

    /**
     * Each retry calls connect(), so a retry goes through the same bonding, recovery-flag and 500
     * ms delay path as a first attempt.
     */
    class SPPConnectionRetryTask extends ConnectionRetryTask {
        public SPPConnectionRetryTask(WearableDevice device, int max) {
            super(device, max);
        }

        @Override
        public void task(WearableDevice device) {
            DLog.d_service(SPPHandler.TAG, "[CMAC][Accessory][RETRY] retry count : " + getRetryCount());
            SPPHandler.this.connect(device);
        }

        @Override
        public void endOfMaxRetryTask(WearableDevice device) {
            DLog.d_service(SPPHandler.TAG, "[Accessory][RETRY] end of max retry task");
            // Once retries are over, the map entry is removed so later connection events for this
            // address take the "unknown address" branch.
            mConnectionRetryTaskMap.remove(device.getAddress());
            // The BR/EDR connecting flag is cleared here regardless of the Bluetooth state;
            // startRecovery clears it again when Bluetooth is on.
            getConnectionManager().getWearableState().setBREDRConnectingFlag(
                    BluetoothDeviceConverter.convertToBluetoothDevice(device), false);

            /* for Auto Connection */
            StartRecoveryTask recoveryTask = new StartRecoveryTask(device);
            StartRecoverHandler.postDelayed(recoveryTask, START_RECOVERY_DELAY_TIME);
        }
    }

    /* for Auto Connection */
    class StartRecoveryTask implements Runnable {
        WearableDevice wDevice = null;

        public StartRecoveryTask(WearableDevice device) {
            wDevice = device;
        }

        /**
         * Starts auto-connection recovery only when a Bluetooth adapter exists and is enabled;
         * otherwise it only logs.
         */
        private void startRecovery(WearableDevice device) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                DLog.d_service(TAG, "[CMAC][RETRY] BT OFF - Recovery will not be started");
            } else {
                DLog.d_service(TAG, "[CMSC][RETRY]  startRecovery: unset BR/EDR Connecting Flag");
                getConnectionManager().getWearableState().setBREDRConnectingFlag(
                        BluetoothDeviceConverter.convertToBluetoothDevice(wDevice), false);
                DLog.d_service(TAG, "[CMAC][Accessory][RETRY] start Auto Connection!! (in SPPConnectionRetryTask)");
                Bundle bundle = new Bundle();
                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
                // CMD_AUTO_CONNECT with REQUEST_RECOVERY asks auto connection to start for this device.
                // STOP_AUTO_CONNECTION on the same command stops it.
                bundle.putString("AUTO_CONNECTION_STRING_STEP", "REQUEST_RECOVERY");
                getConnectionManager().requestCommand(CMCommand.CMD_AUTO_CONNECT,
                        bundle);
            }
        }

        @Override
        public void run() {
            startRecovery(wDevice);
        }
    }

    class ConnectionTask implements Runnable {
        /**
         * Kept in mConnectionTaskMap so that connect() and disconnectRequested can find and cancel
         * the pending post; when run on mHandler it calls sapConnect for its address.
         */
        private String mAddress = null;

        public ConnectionTask(String address) {
            mAddress = address;
        }

        @Override
        public void run() {
            // The boolean result is ignored; progress is reported through WearableState and later
            // connection events.
            sapConnect(mAddress);
        }
    }
}
