/*
 * Recovers a bonded wearable's connection by starting a Bluetooth LE GATT auto-connection when the
 * BR/EDR link drops, and hands control back to the classic profiles once the LE link reports
 * enough signal or ends. Callers get one shared instance through getInstance and feed it events
 * through sendCommandMessage. Its step string routes ACL disconnections, GATT connection state
 * changes, RSSI readings, adapter state changes and recovery requests to private handlers.
 * Per-device state (GATT object, auto-connection, RSSI and remote flags, GATT retry count) lives
 * in AutoConnectSet objects, read with getDeviceSet and written back with updateDataSet.
 * Handler-wide fields track the RSSI check stage and whether an adapter off/on cycle is running,
 * and delayed work runs on mWorkerHandler until close cancels it.
 */
package com.sec.android.service.connectionmanager.recovery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.WearableDevice;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.Iterator;
import java.util.Set;

/**
 * Singleton recovery handler that drives LE auto-connection through the GATT API, which this
 * annotation ties to API level 18 and later; most device-facing methods are private and reached
 * only through sendCommandMessage or mWorkerHandler.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SCSLEAutoConnectHandler extends RecoveryHandler{

    private final static String TAG = "SCSLEAutoConnectHandler";
    /**
     * The shared instance, created lazily by getInstance; close sets it back to null so the next
     * getInstance call builds a new one with fresh arguments.
     */
    private static SCSLEAutoConnectHandler pInstance = null;

    /**
     * Guards creation in getInstance so that two threads racing past the first null check still
     * build only one instance.
     */
    private static Object mLocker = new Object();

    /**
     * Posted by connectLEDevice one second after connectGatt returns null; mWorkerHandler answers
     * it with doGattObjectTry for each bonded last-connected device.
     */
    static private final int MSG_GATT_SERVICE_BINDING = 1001;
    /**
     * Posted by processRecovery WAITTING_TINE_FOR_DISCONNECT_CALL ms ahead; it is cancelled if the
     * BR/EDR local disconnection arrives first, otherwise it starts auto-connection itself.
     */
    static private final int MSG_WAIT_AUTOCONNECT_SERVICE = 1002;

    /**
     * Low, mid and high values passed to monitorRssi when LE monitoring starts; zeros are passed
     * instead to stop it.
     */
    private final int LE_LOW_RSSI = -95;
    private final int LE_MID_RSSI = -85;
    private final int LE_HIGH_RSSI = 127;
    /**
     * A reading at or above this mid value ends LE in checkMonitorForRssi; for example -80 passes
     * (-80 >= -85) and -90 does not.
     */
    private final int LE_RSSI_THRESHOLD = LE_MID_RSSI;

    /**
     * Instance copies of the RSSI bounds that processConnectionStateChangeResponse passes to
     * runBLEMonitorRssi.
     */
    private int mLeLowRssi = LE_LOW_RSSI;
    private int mLeMidRssi = LE_MID_RSSI;
    private int mLeHighRssi = LE_HIGH_RSSI;

    /**
     * Suppresses repeat "LE Connected" toasts while the last LE disconnection reason stays 62.
     * With mTempReason 62 and the flag false, the first successful connection shows the toast and
     * then sets the flag, so the next one is silent. A success under any other reason clears both
     * flags.
     */
    private boolean mTempToastFlag = false;
    private boolean mTempIsTargetReason = false;
    /**
     * Last LE ACL disconnection reason, stored by checkLowLevelDisconnection and read on the next
     * successful GATT connection.
     */
    private int mTempReason = 0;
    /**
     * Callback passed to every connectGatt call; its events come back here as
     * MSG_GATT_CONNECTION_STATE_CHANGE and MSG_MONITOR_RSSI steps.
     */
    private BluetoothGattCallback mgattCallbacks = null;

    /**
     * Stages of mRSSICheckerState. FIRST_CONNECTION_RETRY means no RSSI monitor has been started
     * since a reset; FIRST and SECOND record which connection attempt started monitoring.
     * REQUEST_RECOVERY escalates according to the current stage.
     */
    private final int RECOVERY_FIRST_CONNECTION_RETRY    = 0;
    private final int RECOVERY_CHECK_RSSI_FIRST          = 1;
    private final int RECOVERY_CHECK_RSSI_SECOND         = 2;

    /**
     * Milliseconds used both as the fallback delay for MSG_WAIT_AUTOCONNECT_SERVICE and as the
     * wake-lock timeout, so the CPU stays awake until the fallback fires.
     */
    private final int WAITTING_TINE_FOR_DISCONNECT_CALL = 6000;

    /**
     * Set by runBuletoothStateOffOn so the next STATE_OFF re-enables the adapter instead of being
     * treated as an ordinary power-off.
     */
    private boolean mTryAutoBTEnable;
    /**
     * True between processRecovery and either the BR/EDR local disconnection or the fallback
     * timer; checkLowLevelDisconnection acts on the disconnection only while it is set.
     */
    private boolean mRecoveryFlag;
    /**
     * Chooses which stage a successful GATT connection records. REQUEST_RECOVERY at stage FIRST
     * clears it, so the next connection records SECOND; the off/on path and STATE_ON set it back
     * to true.
     */
    private boolean mIsFirstAttempt;
    private int mRSSICheckerState;
    private PowerManager mPowerManager;
    /**
     * Partial wake lock acquired with a timeout in processRecovery; it stays null when the device
     * has no Bluetooth adapter.
     */
    private PowerManager.WakeLock mWakeLock;


    /**
     * Private so that instances come only from getInstance. The recovery state and wake lock are
     * set up only when a default adapter exists; otherwise mPowerManager and mWakeLock stay null
     * and processRecovery skips the wake lock.
     */
    private SCSLEAutoConnectHandler(ConnectionManager connectionManager, BluetoothGattCallback gattCallbacks) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectionManager = connectionManager;
        mgattCallbacks = gattCallbacks;
        mContext = connectionManager.getApplicationContext();

        if (null == mBluetoothAdapter) {
            DLog.w_service(TAG, "[CMAC] Sorry! Bluetooth is not supported in this device");
        } else {
            mTryAutoBTEnable = false;
            mRecoveryFlag = false;
            mIsFirstAttempt = true;
            mRSSICheckerState = RECOVERY_FIRST_CONNECTION_RETRY;

            mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SCSLEAutoConnectHandler");
        }
    }

    /**
     * Returns null when either argument is null, even if an instance already exists. The arguments
     * are used only on the first creation, and later calls return the existing instance unchanged.
     */
    public static SCSLEAutoConnectHandler getInstance(ConnectionManager connectionManager, BluetoothGattCallback gattCallbacks) {

        if (connectionManager == null) {
            DLog.w_service(TAG, "[CMAC] SmLEAutoConnectHandler - Sorry! ConnectionManager instance is null");
            return null;
        }

        if (gattCallbacks == null) {
            DLog.w_service(TAG, "[CMAC] SmLEAutoConnectHandler - Sorry! BluetoothGattCallback instance is null");
            return null;
        }

        if (pInstance == null) {
            synchronized (mLocker) {
                if (pInstance == null) {
                    pInstance = new SCSLEAutoConnectHandler(connectionManager, gattCallbacks);
                }
            }
        }
        return pInstance;
    }

    /**
     * Handles RESTART_AUTO_CONNECT. It adds the device's address to the auto-connect device set
     * when absent, so getDeviceSet can find it, and then connects a bonded device through
     * connectLEDevice, which does not check whether auto-connection is already running.
     */
    private void restartAutoConnection (BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] device is NULL");
            return;
        }

        if (mConnectionManager.getWearableState() == null) {
            DLog.d_service(TAG, "[CMAC] restartAutoConnection - WearableState is null" );
            return;
        }

        DLog.d_service(TAG, "[CMAC] start AutoConnection for service restart");
        // The null check above already returns early, so this condition holds whenever execution
        // reaches here.
        if (mConnectionManager.getWearableState()!= null) {
            if (!mConnectionManager.getWearableState().isContainDeviceSet(device.getAddress())) {
                DLog.d_service(TAG, "[CMAC] restartAutoConnection : putDeviceMacForACDeviceSet.." );
                mConnectionManager.getWearableState().putDeviceMacForACDeviceSet(device.getAddress());
            } else {
                DLog.w_service(TAG, "restartAutoConnection - DeviceSet is already exist" );
            }
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectLEDevice(device);
            }
        } else {
            DLog.w_service(TAG, "restartAutoConnection - Auto Connection is cancel.." +
                    "WearableState is null" );
        }
    }

    /**
     * Synchronized on the instance together with the connect and RSSI-monitor methods, so a state
     * change cannot interleave with a GATT replacement. Only a connected state with GATT_SUCCESS
     * starts work; a disconnected state is just logged.
     */
    private synchronized void processConnectionStateChangeResponse(BluetoothDevice device, int status, int newState) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] BluetoothDevice instance is NULL");
            return;
        }

        DLog.d_service(TAG, "[CMAC] onConnectionStateChange ( " + device.getAddress()
                        + " ) state is " + newState + " status is " + status);
        if ((newState == BluetoothProfile.STATE_CONNECTED) && (status == GATT_SUCCESS)) {
            DLog.d_service(TAG, "[CMAC] onConnectionStateChange - LE connection successful : " +
                    device.getAddress());

            // A reason of 62 keeps the current toast flag; any other reason clears both flags so
            // the toast below is shown.
            if (62 == mTempReason) {
                mTempIsTargetReason = true;
            } else {
                mTempIsTargetReason = false;
                mTempToastFlag = false;
            }

            if(!mTempToastFlag) {
                mConnectionManager.getConnectionController().showToast("LE Connected");
            } else {
                DLog.w_service(TAG, "[CMAC] Reason is 62..return toast popup running");
            }

            // Both branches start RSSI monitoring only for a device WearableState lists as
            // connected. A first attempt records stage FIRST; a later one records SECOND, which
            // lets REQUEST_RECOVERY escalate to an adapter off/on.
            if (mIsFirstAttempt){
                if (mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                    DLog.d_service(TAG, "[CMAC] request runBLEMonitorRssi");
                    runBLEMonitorRssi(device, mLeLowRssi, mLeMidRssi, mLeHighRssi);
                    mRSSICheckerState = RECOVERY_CHECK_RSSI_FIRST;
                }
            } else {
                if (mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                    DLog.d_service(TAG, "[CMAC] request runBLEMonitorRssi");
                    runBLEMonitorRssi(device, mLeLowRssi, mLeMidRssi, mLeHighRssi);
                    mIsFirstAttempt = false;
                    mRSSICheckerState = RECOVERY_CHECK_RSSI_SECOND;
                }
            }

            // Set after the toast check, so the first connection under reason 62 still shows the
            // toast and only later ones are silenced.
            if(mTempIsTargetReason) {
                mTempToastFlag = true;
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            DLog.d_service(TAG, "[CMAC] onConnectionStateChange - LE disconnected : "
                    + device.getAddress());
        }
    }

    /**
     * Handles MSG_MONITOR_RSSI for a device listed as connected. When the reading reaches
     * LE_RSSI_THRESHOLD and auto-connection is active, it stops monitoring by passing zero bounds
     * and disconnects the GATT link, which leads into the LE branch of checkLowLevelDisconnection.
     */
    private void checkMonitorForRssi(BluetoothDevice device, int rssi) {

        if (device == null) {
            DLog.w_service(TAG, "[CMAC] BluetoothDevice instance is NULL");
            return;
        }
        DLog.d_service(TAG, "[CMAC] onMonitorRssi rssi value is " + rssi +
                        " and device is " + device);
        String macAddr = device.getAddress();

        if (mConnectionManager.getWearableState().isConnectedDeviceAddr(macAddr)) {
            AutoConnectSet deviceSet = getDeviceSet(macAddr);
            if (deviceSet == null) {
                DLog.w_service(TAG, "[CMAC] checkMonitorForRssi : deviceSet is null");
                return;
            }

            if (rssi >= LE_RSSI_THRESHOLD
                    && deviceSet.getAutoConnectionFlag()){
                DLog.d_service(TAG, "[CMAC] rssi value is sufficient for AG connection establishment," +
                        " disconnect BLE");
                runBLEMonitorRssi(device, 0, 0, 0);
                try {
                    mConnectionManager.getConnectionController().showToast("LE request to disconnect");
                    // The "LE request to disconnect" toast is shown before the call, so it appears
                    // even if the disconnect throws; exceptions are only printed.
                    disconnectBLEDevice(device);
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared on every reading, with or without a disconnect. checkLowLevelDisconnection
            // reads a flag that is still set as "monitoring started but no reading came" and
            // reconnects LE instead of handing over to the profiles.
            deviceSet.setRSSIVFlag(false);
            updateDataSet(macAddr, deviceSet);
        } else {
            DLog.w_service(TAG, "[CMAC] checkMonitorForRssi : device address is not available");
        }
    }

    /**
     * Returns monitorRssi's result, or false when the device, its device set or its GATT object is
     * missing. The RSSI flag is set whenever monitorRssi is called, whatever it returns, and that
     * includes the zero-bound stop call.
     */
    private synchronized boolean runBLEMonitorRssi(BluetoothDevice device, int lowRssi, int midRssi, int highRssi) {
        boolean result = false;
        if (device != null) {
            AutoConnectSet deviceSet = getDeviceSet((device.getAddress()));
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : deviceSet is null");
                return result;
            }
            BluetoothGatt btGatt = getBLEGattInstance(device.getAddress());
            if (btGatt != null) {
                DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : btGatt" +
                        ", addr : " + device.getAddress() );
                result = btGatt.monitorRssi(lowRssi, midRssi, highRssi);
                deviceSet.setRSSIVFlag(true);
                updateDataSet(device.getAddress(), deviceSet);
            } else {
                DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : btGatt is null" );
            }
        }
        return result;
    }

    /**
     * Starts an LE auto-connection unless HFP or SPP is connecting or the BR/EDR connecting flag
     * is set. Any existing GATT proxy is closed first, then connectGatt runs with autoConnect
     * true. A non-null result marks auto-connection active and resets the try count. A null result
     * schedules MSG_GATT_SERVICE_BINDING while the count is under 5, for example at count 4, then
     * doGattObjectTry raises it to 5 and stops further retries.
     */
    private synchronized void connectLEDevice(BluetoothDevice device) {

        if (device == null) {
            DLog.w_service(TAG, "[CMAC] connectLEDevice : Device is NULL");
            return;
        }

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            DLog.w_service(TAG, "[CMAC] connectLEDevice : bonded state is not BONDED");
            return;
        }

        if (isConnectingServiceState(device, ServiceType.HFP)
                || isConnectingServiceState(device, ServiceType.SPP)) {
            DLog.d_service(TAG, "[CMAC] BR/EDR is connecting..retrun LE Connection Reqeust");
            return;
        } else if (isBREDRConnectingState(device)){
            DLog.d_service(TAG, "[CMAC] BR/EDR rety is connecting..retrun LE Connection Reqeust");
            return;
        } else {
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] connectLEDevice : deviceSet is null");
                return;
            }
            BluetoothGatt btGatt = deviceSet.getBluetoothGatt();
            if (btGatt != null) {
                DLog.d_service(TAG, "[CMAC] connectLEDevice - device " + device + " BluetoothGatt is " + btGatt);
            } else {
                DLog.d_service(TAG, "[CMAC] connectLEDevice - device " + device + " (first Auto Connection)");
            }
            if (btGatt != null){
                DLog.d_service(TAG, "[CMAC] connectLEDevice update mBluetoothGatt");
                if (mBluetoothAdapter != null){
                    // Closes the previous GATT before replacing it, so the device set does not
                    // keep two live GATT objects for one device; without an adapter the old object
                    // is left in place and overwritten below.
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, btGatt);
                    DLog.d_service(TAG, "connectLEDevice : call closeProfileProxy for Gatt instance");
                    deviceSet.setBluetoothGatt(null);
                }
            }

            DLog.d_service(TAG, "[CMAC] connectLEDevice : call connect LE");
            mConnectionManager.getConnectionController().showToast("LE request to connect");
            // autoConnect true asks the stack to connect whenever the device becomes available
            // instead of failing after a direct attempt; events go to mgattCallbacks.
            btGatt = device.connectGatt(mContext, true, mgattCallbacks);

            // The GATT is stored even when null, so after a failed call the set holds no GATT
            // object.
            deviceSet.setBluetoothGatt(btGatt);
            updateDataSet(device.getAddress(), deviceSet);

            // Re-read after updateDataSet so the flag and count changes below apply to the stored
            // state.
            AutoConnectSet deviceSets = getDeviceSet(device.getAddress());
            if (deviceSets == null) {
                DLog.d_service(TAG, "[CMAC] connectLEDevice : deviceSets is null");
                return;
            }
            if (btGatt != null) {
                DLog.d_service(TAG, "[CMAC] Gatt instance is created and Le Autoconnection is set to true");
                deviceSets.setAutoConnectionFlag(true);
                deviceSets.setGattObjectTryCnt(0);
                updateDataSet(device.getAddress(), deviceSets);

            } else {
                // Reads the count that doGattObjectTry increments before each retry, so this
                // comparison bounds the number of scheduled retries.
                int cnt = getDeviceSet(device.getAddress()).getGattObjectTryCnt();
                if(cnt < 5) {
                    DLog.d_service(TAG, "Sending 1 second Delayed intent for for gatt object binding count is " + cnt);
                    // Removing a pending message first keeps at most one binding retry queued.
                    mWorkerHandler.removeMessages(MSG_GATT_SERVICE_BINDING);
                    if (mWorkerHandler.sendEmptyMessageDelayed(MSG_GATT_SERVICE_BINDING, 1000)) {
                        DLog.d_service(TAG, "Sending 1 second Delayed timer for Gatt oject binding is ok ");
                    } else {
                        DLog.d_service(TAG, "Sending 1 second Delayed timer for Gatt oject binding is Failed");

                    }
                }
            }
        }
    }

    /**
     * Variant used after link loss and similar events. It also returns if auto-connection is
     * already running. On a null connectGatt result it only logs: there is no retry timer, and the
     * try count and stored GATT are left unchanged.
     */
    private synchronized void connectLEDeviceafterLLOrRUT(BluetoothDevice device) {

        if (device == null) {
            DLog.w_service(TAG, "[CMAC] Device is NULL");
            return;
        }

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            DLog.w_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : bonded state is not BONDED");
            return;
        }

        if (isAutoConnectionRunning(device)){
            DLog.w_service(TAG,"[CMAC] connectLEDeviceafterLLOrRUT : LE connect request is already called..return this routine..");
            return;
        }

        if(isConnectingServiceState(device, ServiceType.HFP)
                || isConnectingServiceState(device, ServiceType.SPP)) {
            DLog.d_service(TAG, "[CMAC] BR/EDR is connecting..retrun LE Connection Reqeust");
            return;
        } else if (isBREDRConnectingState(device)){
            DLog.d_service(TAG, "[CMAC] BR/EDR rety is connecting..retrun LE Connection Reqeust");
            return;
        } else {
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.w_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : deviceSet is null");
                return;
            }
            BluetoothGatt btGatt = deviceSet.getBluetoothGatt();
            if (btGatt != null) {
                DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT - device " + device + " mBluetoothGatt is " + btGatt);
            } else {
                DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT - device " + device + " (first Auto Connection)");
            }
            // Same replacement rule as connectLEDevice: the old GATT is closed and cleared before
            // a new connection is requested.
            if (btGatt != null){
                DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT update mBluetoothGatt");
                if (mBluetoothAdapter != null){
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, btGatt);
                    DLog.d_service(TAG, "connectLEDeviceafterLLOrRUT : call closeProfileProxy for Gatt instance");
                    deviceSet.setBluetoothGatt(null);
                }
            }

            DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : call connect LE");
            mConnectionManager.getConnectionController().showToast("LE request to connect");
            btGatt = device.connectGatt(mContext, true, mgattCallbacks);

            if (btGatt == null) {
                DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : connectGatt fail");
            } else {
                deviceSet.setBluetoothGatt(btGatt);
                if (btGatt != null) {
                    DLog.w_service(TAG, "[CMAC] Gatt instance is created");
                    deviceSet.setAutoConnectionFlag(true);
                }
                updateDataSet(device.getAddress(), deviceSet);
            }
        }
    }

    /**
     * Runs for MSG_GATT_SERVICE_BINDING. It increments and stores the GATT try count before
     * calling connectLEDevice, so that method sees the raised count when deciding whether to retry
     * again.
     */
    private void doGattObjectTry(BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] Device is NULL");
            return;
        }

        AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
        if (deviceSet == null) {
            DLog.d_service(TAG, "[CMAC] doGattObjectTry - deviceSet is null");
            return;
        }

        int cnt = deviceSet.getGattObjectTryCnt();
        cnt++;
        deviceSet.setGattObjectTryCnt(cnt);
        updateDataSet(device.getAddress(), deviceSet);
        DLog.d_service(TAG, "[CMAC] Gatt object binding trial count is " + cnt);

        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            connectLEDevice(device);
        }
    }

    /**
     * Handles ACTION_ACL_DISCONNECTED. The recovery block runs on its own; the if-else chain that
     * follows picks one case by link type and reason. Reasons are compared with the constants
     * only, so only listed pairs act, and unmatched pairs reach the final log.
     */
    private void checkLowLevelDisconnection (BluetoothDevice device, int reason, int linkType) {

        if (device == null) {
            DLog.w_service(TAG, "[CMAC] Device is NULL");
            return;
        }

        DLog.d_service(TAG, "[CMAC] ACTION_ACL_DISCONNECTED, reason is " + reason
                + " linktype is " + linkType);

        // Only LE reasons are remembered, for the toast rule in
        // processConnectionStateChangeResponse.
        if (LE_LINK_TYPE == linkType) {
            mTempReason = reason;
        }

        // Completes the flow started by processRecovery: once its own BR/EDR disconnection
        // arrives, the fallback timer is cancelled and the flag is cleared, so mWorkerHandler does
        // not start auto-connection a second time. LE then starts at once and SCS is requested
        // unless already connected or connecting.
        if (mRecoveryFlag
                && linkType == BREDR_LINK_TYPE
                && reason == LOCAL_USER_DISCONNECTION ) {

            mWorkerHandler.removeMessages(MSG_WAIT_AUTOCONNECT_SERVICE);
            mRecoveryFlag = false;

            startAutoConnection(device);

            WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);

            if (!isEnableSCSServiceState(wDevice)) {
                connectSCS(wDevice);
            }
        }

        // A BR/EDR drop for any reason other than a local disconnection, bond removal or
        // authentication failure counts as link loss. LE auto-connection and SCS are started for a
        // device WearableState lists as connected.
        if (linkType == BREDR_LINK_TYPE &&
                reason != LOCAL_USER_DISCONNECTION &&
                reason != USER_REMOVED_BOND &&
                reason != AUTH_FAIL) {
            if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
                DLog.d_service(TAG, "[CMAC] " + mConnectionManager.getWearableState().getServiceState(wDevice, ServiceType.SPP).toString());
                DLog.d_service(TAG, "[CMAC] BR/EDR link loss, start LE Autoconnection with device = " + device);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    connectLEDeviceafterLLOrRUT(device);
                    if (!isEnableSCSServiceState(wDevice)) {
                        connectSCS(wDevice);
                    }
                }
            } else {
                DLog.w_service(TAG, "[CMAC] device address is not available " + device);
            }
        } else if (linkType == BREDR_LINK_TYPE && reason == USER_REMOVED_BOND) {
            // bond removed over BR/EDR: no recovery
        } else if (linkType == LE_LINK_TYPE
                && reason == CONNECTION_ACCEPT_TIME_OUT_EXCEEDED){
            // An LE accept timeout is answered with an adapter off/on cycle, which
            // processBluetoothStateChange finishes by re-enabling and reconnecting.
            if(mBluetoothAdapter == null){
                DLog.w_service(TAG, "[CMAC] BluetoothAdapter instance is null..BT Off/On fail" + device);
            } else {
                runBuletoothStateOffOn();
            }
        } else if (linkType == LE_LINK_TYPE
                && (reason != REASON_LINK_LOSS && reason != CONN_FAILED_TO_BE_EASTABLISHED
                            && reason != USER_REMOVED_BOND
                            && reason != REMOTE_USER_DISCONNECTION)) {
            // Any other LE reason ends the LE phase. Auto-connection is marked inactive, then
            // either LE restarts, when no RSSI reading cleared the flag, or the classic profiles
            // are brought back.
            DLog.d_service(TAG, "[CMAC] ACTION_ACL_DISCONNECT - LE Disconnected : " + device.getAddress());
            DLog.d_service(TAG, "[CMAC] LE AutoConnection is finish..request SPP & HFP Connection");
            mConnectionManager.getConnectionController().showToast("LE Disconnected");
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] checkLowLevelDisconnection : deviceSet is null");
                return;
            }

            deviceSet.setAutoConnectionFlag(false);
            updateDataSet(device.getAddress(), deviceSet);

            // The stored set was just updated, so it is read again before the RSSI flag is
            // checked.
            if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                deviceSet = getDeviceSet(device.getAddress());

                if (deviceSet == null) {
                    DLog.d_service(TAG, "[CMAC] checkLowLevelDisconnection : deviceSet is null");
                    return;
                }

                if (deviceSet.getRSSIVFlag()) {
                    DLog.d_service(TAG, "[CMAC] RSSI callback is not avilable, " + "restart auto connection : " + "connectLEDeviceafterLLOrRUT.. ");
                    deviceSet.setRSSIVFlag(false);
                    updateDataSet(device.getAddress(), deviceSet);
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                        connectLEDeviceafterLLOrRUT(device);
                } else {
                    WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
                    updateDataSet(device.getAddress(), deviceSet);
                    // With SCS connected, the remote flag is set and SCS is cancelled. Otherwise a
                    // connecting or unknown SCS is cancelled, the remote flag is cleared, and all
                    // BT profiles are requested after a delay.
                    if (isSCSServiceConnected(wDevice)) {

                        deviceSet.setRemoteFlag(true);
                        DLog.d_service(TAG, "[CMAC] checkLowLevelDisconnection : SCS state is in Connected state. Disconnect SCS ");
                        disconnectSCS(wDevice);
                    } else {
                        ServiceState SCSstate = mConnectionManager.getWearableState().getServiceState(wDevice, ServiceType.SCS);
                        if(SCSstate.equals(ServiceState.CONNECTING) || SCSstate.equals(ServiceState.UNKNOWN)) {
                            DLog.d_service(TAG, "[CMAC] checkLowLevelDisconnection : SCS state is " +
                                    " in Connecting/Uknown state. Disconnect SCS ");
                            disconnectSCS(wDevice);
                        }
                        deviceSet.setRemoteFlag(false);
                        // The delay of 3000 ms runs on the connection manager's main looper and
                        // gives the SCS cancellation time before connectAllBTProfile is called.
                        new Handler(mConnectionManager.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mConnectionManager.getConnectionController().connectAllBTProfile(device);
                                DLog.d_service(TAG, "[CMAC] " +
                                        "checkLowLevelDisconnection : SCS state is not in Connected state. " +
                                        "ConnectAllBT ");

                            }
                        }, 3000);
                    }
                }
            } else {
                DLog.w_service(TAG, "[CMAC] device address is not available");
            }

        } else if ((linkType == LE_LINK_TYPE) && (reason == REASON_LINK_LOSS)
                || (linkType == LE_LINK_TYPE) && (reason == REMOTE_USER_DISCONNECTION)) {

            // After LE link loss or a remote LE disconnection, the auto-connection flag is cleared
            // before connectLEDeviceafterLLOrRUT, which skips devices whose auto-connection is
            // running.
            if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                DLog.d_service(TAG, "[CMAC] LE link loss , start LE Autoconnection again");
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
                    if (deviceSet == null) {
                        DLog.w_service(TAG, "[CMAC] checkLowLevelDisconnection : deviceSet is null");
                        return;
                    }
                    deviceSet.setAutoConnectionFlag(false);
                    updateDataSet(device.getAddress(), deviceSet);
                    connectLEDeviceafterLLOrRUT(device);
                }

            } else {
                DLog.w_service(TAG, "[CMAC] device address is not available");
            }
        } else {
            DLog.w_service(TAG, "[CMAC] Auto Connection is not working as suitable ACL_DISCONNECT reason");
        }
    }

    /**
     * Sets mTryAutoBTEnable before turning the adapter off, so the STATE_OFF that follows
     * re-enables it. shutdown is tried first; if that method does not exist at runtime, the
     * NoSuchMethodError falls back to disable.
     */
    private void runBuletoothStateOffOn() {

        if (mBluetoothAdapter != null) {
            mTryAutoBTEnable = true;
            try {
                DLog.d_service(TAG, "[CMAC] BT shutdown - BluetoothAdapter");
                mBluetoothAdapter.shutdown();
            } catch (NoSuchMethodError e) {
                DLog.d_service(TAG, "[CMAC] BT disable - BluetoothAdapter");
                mBluetoothAdapter.disable();
            }
        }
    }

    /**
     * Connects LE for a bonded device WearableState lists as connected. It is used after recovery,
     * after an HFP failure and by the fallback timer, and it goes through
     * connectLEDeviceafterLLOrRUT, so an auto-connection already running is not restarted.
     */
    private void startAutoConnection(BluetoothDevice device) {

        if (device == null) {
            DLog.w_service(TAG, "[CMAC] device is NULL");
            return;
        }

        if (mConnectionManager.getWearableState() == null) {
            DLog.d_service(TAG, "[CMAC] startAutoConnection - WearableState is null");
            return;
        }
        if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectLEDeviceafterLLOrRUT(device);
            }
        } else {
            DLog.w_service(TAG, "[CMAC] device address is not available");
        }
    }

    /**
     * Handles adapter state changes. A STATE_OFF caused by runBuletoothStateOffOn turns the
     * adapter back on. Any other STATE_OFF requests SCS for each last-connected address. STATE_ON
     * resets the recovery stage and starts LE for every bonded last-connected device.
     */
    private void processBluetoothStateChange(int state) {

        if (state == BluetoothAdapter.STATE_OFF) {
            DLog.d_service(TAG, "[CMAC] BlueTooth State is set OFF : " + mTryAutoBTEnable);
            if (mTryAutoBTEnable) {
                DLog.d_service(TAG, "[CMAC] Let replace Buletooth STATE-OFF with STATE-ON (STATE-OFF -> STATE-ON)");
                mTryAutoBTEnable = false;
                mBluetoothAdapter.enable();
            } else {
                DLog.d_service(TAG, "[CMAC] this BT STATE_OFF is not the Routine by BT recovery logic");
                Set<String> addrSet = mConnectionManager.getWearableState().getLastConnectedDeviceAddr();
                Iterator<String> AddrIter = addrSet.iterator();
                if (AddrIter != null) {
                    while (AddrIter.hasNext()) {
                        WearableDevice wDevice;
                        // Chooses between converting a remote device and converting the bare
                        // address string, depending on whether the adapter is enabled.
                        if(mBluetoothAdapter.isEnabled()){
                            wDevice = BluetoothDeviceConverter.convertToWearableDevice(mBluetoothAdapter.getRemoteDevice(AddrIter.next()));
                        } else {
                            wDevice = BluetoothDeviceConverter.convertToWearableDevice(AddrIter.next());
                        }
                        if(wDevice != null) {
                            DLog.d_service(TAG, "[CMAC] go to the SCS connection logic");
                            if(!isEnableSCSServiceState(wDevice)) {
                                connectSCS(wDevice);
                            }
                        }
                    }
                }
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            DLog.d_service(TAG, "[CMAC] change BlueTooth State(STATE-ON)");
            Set<String> addrSet = mConnectionManager.getWearableState().getLastConnectedDeviceAddr();
            Iterator<String> AddrIter = addrSet.iterator();
            if (AddrIter != null) {
                while (AddrIter.hasNext()) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(AddrIter.next());
                    if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        initRetryCnt(device);

                        // Reset for each device, so a new adapter session starts at the
                        // first-connection stage.
                        mIsFirstAttempt = true;
                        mRSSICheckerState = RECOVERY_FIRST_CONNECTION_RETRY;


                        DLog.d_service(TAG, "[CMSC] unset BR/EDR Connecting Flag.....");
                        // Cleared before connectLEDevice, which returns without connecting while
                        // the BR/EDR connecting flag is set.
                        mConnectionManager.getWearableState().setBREDRConnectingFlag(device, false);
                        DLog.d_service(TAG, "[CMAC] BluetoothStateChange - call connectLEDevice");
                        connectLEDevice(device);
                    }
                }
            }
        }
    }

    /**
     * Disconnects the stored GATT without closing it or removing it from the set; the connect
     * methods close it before creating the next one. Callers catch the declared
     * DeadObjectException.
     */
    protected synchronized void disconnectBLEDevice(BluetoothDevice device) throws DeadObjectException {
        DLog.d_service(TAG, "[CMAC] disconnectBLEDevice to connect AG");
        BluetoothGatt btGatt = getBLEGattInstance(device.getAddress());
        if (btGatt != null) {
            DLog.d_service(TAG, "[CMAC] call disconnect LE");
            btGatt.disconnect();
        }
    }


    /**
     * Handles STOP_AUTO_CONNECTION for a device WearableState lists as connected. The GATT is
     * disconnected only while auto-connection is marked active, and the flag is cleared even if
     * the disconnect throws.
     */
    private void disconnectLE(BluetoothDevice device) {
        if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
            DLog.d_service(TAG, "[CMAC] stop Autoconnection process");
            String macAddr = device.getAddress();
            AutoConnectSet deviceSet = getDeviceSet(macAddr);

            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] disconnectLE : deviceSet is null");
                return;
            }

            if (deviceSet.getAutoConnectionFlag()) {
                try {
                    disconnectBLEDevice(device);
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deviceSet.setAutoConnectionFlag(false);
            }
            updateDataSet(macAddr, deviceSet);

        } else {
            DLog.w_service(TAG, "[CMAC] device address is not available");
        }
    }


    /**
     * Compares states by their string form; a device or service with no CONNECTING state returns
     * false.
     */
    private boolean isConnectingServiceState(BluetoothDevice device, ServiceType service){
        if(device == null) {
            DLog.d_service(TAG, "[CMAC] isConnectingServiceState - device is null");
        }
        WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);
        ServiceState currentstate = mConnectionManager.getWearableState().getServiceState(wDevice, service);
        DLog.d_service(TAG, "[CMAC] Current State(is connecting...?) - " + service.toString() + " : " + currentstate.toString());
        return currentstate.toString().equals(ServiceState.CONNECTING.toString());
    }

    private boolean isBREDRConnectingState(BluetoothDevice device){
        boolean ret = false;
        ret = mConnectionManager.getWearableState().isBREDRConnecting(device);

        return ret;
    }

    /**
     * Handles REQUEST_RECOVERY. It sets mRecoveryFlag and disconnects all profiles, and
     * checkLowLevelDisconnection then waits for the resulting BR/EDR local disconnection. It also
     * queues the fallback message after 6000 ms and holds a partial wake lock for the same time,
     * so the fallback can run while the screen is off.
     */
    @SuppressLint("Wakelock")
    private synchronized void processRecovery(BluetoothDevice device) {

        if(device == null) {
            DLog.d_service(TAG, "[CMAC] processRecovery - device is null");
        }

        mRecoveryFlag = true;
        disconnectAllProfile(device);

        mWorkerHandler.removeMessages(MSG_WAIT_AUTOCONNECT_SERVICE);
        if (mWorkerHandler.sendEmptyMessageDelayed(MSG_WAIT_AUTOCONNECT_SERVICE, WAITTING_TINE_FOR_DISCONNECT_CALL)) {
            DLog.d_service(TAG, "[CMAC] Sending 6 second Delayed timer for LE connection");
        }
        if (mWakeLock != null) {
            DLog.d_service(TAG, "[CMAC] wake start...");
            mWakeLock.acquire(WAITTING_TINE_FOR_DISCONNECT_CALL);
        }
    }

    /**
     * Asks the connection manager to connect SCS, using a bundle with the device item bundle and
     * the SCS service type name.
     */
    private void connectSCS(WearableDevice device) {
        if (device == null) {
            DLog.d_service(TAG, "connect SCS device is null");
            return;
        }

        Bundle bundle = new Bundle();
        Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
        bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SCS.name());

        DLog.d_service(TAG, "[CMAC] connection with SCS");
        mConnectionManager.requestCommand(CMCommand.CMD_CONNECT, bundle);
    }

    /**
     * Same bundle layout as connectSCS but sent with CMD_CANCEL.
     */
    private void disconnectSCS(WearableDevice device) {
        if (device == null) {
            DLog.d_service(TAG, "disconnect SCS device is null");
            return;
        }

        Bundle bundle = new Bundle();
        Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
        bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
        bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", ServiceType.SCS.name());

        DLog.d_service(TAG, "[CMAC] disconnection with SCS");
        mConnectionManager.requestCommand(CMCommand.CMD_CANCEL, bundle);
    }

    /**
     * True for CONNECTED or CONNECTING, so callers do not send a second SCS connect while one is
     * in progress.
     */
    private boolean isEnableSCSServiceState(WearableDevice device) {
        boolean result = false;
        ServiceState state = mConnectionManager.getWearableState().getServiceState(device, ServiceType.SCS);
        if(state.equals(ServiceState.CONNECTED) || state.equals(ServiceState.CONNECTING)) {
            DLog.d_service(TAG, "[CMAC] SCS Service State is " + state);
            result = true;
        }
        return result;
    }

    /**
     * Stricter than isEnableSCSServiceState: only CONNECTED counts, so a connecting SCS takes the
     * cancel-then-reconnect path in checkLowLevelDisconnection.
     */
    private boolean isSCSServiceConnected(WearableDevice device) {
        boolean result = false;
        ServiceState state = mConnectionManager.getWearableState().getServiceState(device, ServiceType.SCS);
        if(state.equals(ServiceState.CONNECTED)) {
            DLog.d_service(TAG, "[CMAC] SCS Service State is " + state);
            result = true;
        }
        return result;
    }

    /**
     * Reads the GATT straight from WearableState's device set and returns null for a null address
     * or a missing set.
     */
    private BluetoothGatt getBLEGattInstance(String macAddr) {

        BluetoothGatt gatt = null;
        if (macAddr != null) {
            AutoConnectSet deviceSet = mConnectionManager.getWearableState().getACDeviceSet(macAddr);

            if (deviceSet == null) {
                DLog.w_service(TAG, "deviceSet is null!!");
            } else {
                gatt = deviceSet.getBluetoothGatt();
            }
        }
        return gatt;
    }

    /**
     * Entry point for all auto-connection events. The bundle must carry
     * AUTO_CONNECTION_STRING_STEP, and each step reads its own extra keys; steps that match none
     * of the branches do nothing.
     */
    @Override
    public void sendCommandMessage(final BluetoothDevice device, Bundle bundle) {

        DLog.d_service(TAG, "[CMAC] enter sendCommandMessage working method");

        String step = bundle.getString("AUTO_CONNECTION_STRING_STEP");

        if (step.equals("ACTION_ACL_DISCONNECTED")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : ACTION_ACL_DISCONNECTED");
            int reason = bundle.getInt("android.bluetooth.device.extra.DISCONNECTION_REASON");
            int linktype = bundle.getInt("android.bluetooth.device.extra.LINKTYPE");
            checkLowLevelDisconnection(device, reason, linktype);
        } else if (step.equals("MSG_GATT_CONNECTION_STATE_CHANGE")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : MSG_GATT_CONNECTION_STATE_CHANGE");
            int status = bundle.getInt("AUTO_CONNECTION_INT_GATT_STATE");
            int newState = bundle.getInt("AUTO_CONNECTION_INT_GATT_NEWSTATE");
            processConnectionStateChangeResponse(device, status, newState);
        } else if (step.equals("MSG_MONITOR_RSSI")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : MSG_MONITOR_RSSI");
            int rssi = bundle.getInt("AUTO_CONNECTION_INT_MONITOR_RSSI");
            checkMonitorForRssi(device, rssi);
        } else if (step.equals("ACTION_STATE_CHANGED")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : ACTION_STATE_CHANGED");
            int state = bundle.getInt("BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE");
            processBluetoothStateChange(state);
        } else if (step.equals("REQUEST_RECOVERY")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : REQUEST_RECOVERY");

            // Escalation by stage. At SECOND, the adapter is cycled off and on and the stage
            // resets. At FIRST, mIsFirstAttempt is cleared so the next connection records SECOND,
            // and profile recovery runs. With no monitor started yet, only profile recovery runs.
            if(RECOVERY_CHECK_RSSI_SECOND == mRSSICheckerState) {
                DLog.d_service(TAG, "[CMAC] Recovery : request to recovery (BT OFF/ON)");
                mRSSICheckerState = RECOVERY_FIRST_CONNECTION_RETRY;
                runBuletoothStateOffOn();
                mIsFirstAttempt = true;
            } else if(RECOVERY_CHECK_RSSI_FIRST == mRSSICheckerState) {
                DLog.d_service(TAG, "[CMAC] Recovery : Skip Recovery(BT OFF/ON), Start Auto Connection ");
                mIsFirstAttempt = false;
                initRetryCnt(device);
                processRecovery(device);
            } else if (mRSSICheckerState == RECOVERY_FIRST_CONNECTION_RETRY) {
                DLog.d_service(TAG, "[CMAC] Recovery : recovery for first connection requestion..");
                initRetryCnt(device);
                processRecovery(device);
            }
        } else if (step.equals("HFP_CONNECTION_FAIL")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : HFP_CONNECTION_FAIL");
            // The HFP failure is handled after 100 ms on the main looper instead of inside this
            // call.
            new Handler(mConnectionManager.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : start auto connect after HFP Connection Fail");
                    startAutoConnection(device);
                }
            }, 100);
        } else if (step.equals("RESTART_AUTO_CONNECT")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : RESTART_AUTO_CONNECT");
            restartAutoConnection(device);
        } else if (step.equals("STOP_AUTO_CONNECTION")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : STOP_AUTO_CONNECTION");
            disconnectLE(device);
        } else if (step.equals("BLUETOOTH_STATE_OFF_ON")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : BLUETOOTH_STATE_OFF_ON");
            runBuletoothStateOffOn();
        }
    }

    /**
     * Asks the connection manager to reset its recovery retry count, but only when the connection
     * controller reports isRetryRecoveried.
     */
    private void initRetryCnt(BluetoothDevice device) {
        DLog.d_service(TAG, "[CMAC] initRetryCnt - INIT_RECOVERY_RETRY_CNT");
        if (device != null) {
            if (mConnectionManager.getConnectionController().isRetryRecoveried()) {
                Bundle bundles = new Bundle();
                final Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                bundles.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
                bundles.putString("RECONNECTION_STRING_STEP", "INIT_RECOVERY_RETRY_CNT");
                mConnectionManager.requestCommand(CMCommand.CMD_RECONNECT, bundles);
            }
        } else {
            DLog.d_service(TAG, "[CMAC] initRetryCnt - device is null");
        }
    }

    /**
     * Cancels both pending timer messages and drops the shared instance; the wake lock is left to
     * expire on its timeout.
     */
    @Override
    public void close(){

        if (mWorkerHandler != null) {
            mWorkerHandler.removeMessages(MSG_GATT_SERVICE_BINDING);
            mWorkerHandler.removeMessages(MSG_WAIT_AUTOCONNECT_SERVICE);
        }
        pInstance = null;
    }

    /**
     * Runs timer messages on the connection manager's main looper. Each message is applied to
     * every bonded device in the last-connected address set, not to one chosen device.
     */
    protected final Handler mWorkerHandler = new Handler(ConnectionManager.getCMMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Set<String> addrSet = mConnectionManager.getWearableState().getLastConnectedDeviceAddr();
            Iterator<String> AddrIter = addrSet.iterator();
            if (AddrIter != null) {
                while (AddrIter.hasNext()) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(AddrIter.next());
                    if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        switch (msg.what) {
                            case MSG_GATT_SERVICE_BINDING:
                                doGattObjectTry(device);
                                break;

                            case MSG_WAIT_AUTOCONNECT_SERVICE:
                                // Cleared first, so a BR/EDR local disconnection arriving after
                                // the fallback does not start recovery again.
                                mRecoveryFlag = false;
                                startAutoConnection(device);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

}
