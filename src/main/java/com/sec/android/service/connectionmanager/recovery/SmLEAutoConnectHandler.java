/*
 * Drives LE GATT auto-connection for bonded wearables so their classic BR/EDR profiles can be
 * brought back after a link drops. Each event arrives through sendCommandMessage as a step string
 * in a Bundle and goes to one handler method. A classic link loss opens a GATT link with
 * autoConnect. Once that link is up it is dropped again, either after a 2 s timer on the first
 * attempt or when a monitored RSSI is strong enough. That LE disconnection then leads to
 * connectAllProfile. Per-device state lives in AutoConnectSet records that are read with
 * getDeviceSet and written back with updateDataSet, while the instance flags mIsFirstAttempt,
 * mRSSICheckerState, mRecoveryFlag and mTryAutoBTEnable choose which recovery path runs. A single
 * shared instance comes from getInstance and stays until close clears it.
 */
package com.sec.android.service.connectionmanager.recovery;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent;
import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.WearableDevice;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.Iterator;
import java.util.Set;

/**
 * BluetoothGatt and BluetoothGattCallback, used throughout, were added to the platform at API
 * level 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SmLEAutoConnectHandler extends RecoveryHandler {

    /**
     * Log tag given to every DLog call in this class.
     */
    private static final String TAG = "SmLEAutoConnecter";

    /**
     * Shared instance handed out by getInstance; close sets it back to null so the next
     * getInstance builds a fresh one.
     */
    private static SmLEAutoConnectHandler pInstance = null;
    private static Object mLocker = new Object();

    /**
     * Default low, mid and high bounds passed to the reflected monitorRssi once a device has
     * reconnected.
     */
    private final int LE_LOW_RSSI = -95;
    private final int LE_MID_RSSI = -85;
    private final int LE_HIGH_RSSI = 127;
    /**
     * Strength at or above which a monitored device is judged close enough for the classic link:
     * an RSSI of -80 passes (-80 >= -85), while -90 does not.
     */
    private final int LE_RSSI_THRESHOLD = -85;

    /**
     * Working copies of the defaults; in this class they are only read, as the arguments to
     * runBLEMonitorRssi after a later reconnection.
     */
    private int mLeLowRssi = LE_LOW_RSSI;
    private int mLeMidRssi = LE_MID_RSSI;
    private int mLeHighRssi = LE_HIGH_RSSI;

    /**
     * Caller-supplied callback passed to every connectGatt call, so GATT events for these
     * connections go to that caller.
     */
    private BluetoothGattCallback mgattCallbacks = null;

    /**
     * What codes for mWorkerHandler: a delayed LE disconnect after a first successful connection,
     * and a delayed retry when connectGatt returned null.
     */
    final private static int MSG_LE_DISCONNECT = 1000;
    final private static int MSG_GATT_SERVICE_BINDING = 1001;

    /**
     * Recovery stages kept in mRSSICheckerState. A first-attempt connection moves it to
     * RECOVERY_NO_CHECK_RSSI, a later connection of a connected device moves it to
     * RECOVERY_CHECK_RSSI, and a REQUEST_RECOVERY in RECOVERY_CHECK_RSSI toggles the adapter and
     * drops it back to RECOVERY_FIRST_CONNECTION_RETRY.
     */
    final private int RECOVERY_FIRST_CONNECTION_RETRY = 0;
    final private int RECOVERY_NO_CHECK_RSSI = 1;
    final private int RECOVERY_CHECK_RSSI = 2;

    private int mRSSICheckerState = RECOVERY_FIRST_CONNECTION_RETRY;

    /**
     * Set just before the adapter is shut down here, so that processBluetoothStateChange turns it
     * back on when STATE_OFF arrives. The STATE_OFF handler clears it so only one enable follows
     * each toggle.
     */
    private boolean mTryAutoBTEnable = false;
    /**
     * While true, a successful LE connection only schedules a disconnect 2 s later; once false, a
     * successful connection of a connected device starts RSSI monitoring instead.
     */
    private boolean mIsFirstAttempt = true;
    /**
     * True while processRecovery waits for the classic link to go down; checkLowLevelDisconnection
     * clears it and wakes the waiter.
     */
    private boolean mRecoveryFlag = false;

    /**
     * Monitor that processRecovery waits on and that checkLowLevelDisconnection notifies after a
     * local BR/EDR disconnection.
     */
    private Object mWaitLock = new Object();

    /**
     * Reachable only through getInstance. When no adapter exists the instance is still built, with
     * a null mBluetoothAdapter, and the flags keep their field initializers.
     */
    private SmLEAutoConnectHandler(ConnectionManager cm, BluetoothGattCallback gattCallbacks) {
        super();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectionManager = cm;
        mgattCallbacks = gattCallbacks;
        mContext = cm.getApplicationContext();
        if (mBluetoothAdapter == null) {
            DLog.w_service(TAG, "[CMAC] Sorry! Bluetooth is not supported in this device");
        } else {
            mTryAutoBTEnable = false;
            mIsFirstAttempt = true;
            mRecoveryFlag = false;
            mRSSICheckerState = RECOVERY_FIRST_CONNECTION_RETRY;
        }
    }

    /**
     * Returns null when either argument is null. Once an instance exists, later calls return it
     * and ignore the arguments they pass, so the first ConnectionManager and callback stay in use.
     */
    public static SmLEAutoConnectHandler getInstance(ConnectionManager cm, BluetoothGattCallback gattCallbacks) {

        if (cm == null) {
            DLog.w_service(TAG, "[CMAC] SmLEAutoConnectHandler - Sorry! ConnectionManager instance is null");
            return null;
        }
        if (gattCallbacks == null) {
            DLog.w_service(TAG, "[CMAC] SmLEAutoConnectHandler - Sorry! BluetoothGattCallback instance is null");
            return null;
        }
        // Double-checked creation: the unlocked test skips locking on the common path, and the
        // second test inside mLocker stops two threads both constructing.
        if (pInstance == null) {
            synchronized (mLocker) {
                if (pInstance == null) {
                    pInstance = new SmLEAutoConnectHandler(cm, gattCallbacks);
                }
            }
        }
        return pInstance;
    }

    /**
     * Adds the device address to the wearable state's auto-connect set if it is missing, so
     * getDeviceSet can find a record for it, then starts an LE connection for bonded devices only.
     */
    private void restartAutoConnection(BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] device is NULL");
        } else if (mConnectionManager.getWearableState() == null) {
            DLog.d_service(TAG, "[CMAC] restartAutoConnection - WearableState is null");
        } else {
            DLog.d_service(TAG, "[CMAC] start AutoConnection for service restart");
            if (mConnectionManager.getWearableState() != null) {
                if (!mConnectionManager.getWearableState().isContainDeviceSet(device.getAddress())) {
                    DLog.d_service(TAG, "[CMAC] restartAutoConnection : putDeviceMacForACDeviceSet..");
                    mConnectionManager.getWearableState().putDeviceMacForACDeviceSet(device.getAddress());
                } else {
                    DLog.w_service(TAG, "restartAutoConnection - DeviceSet is already exist");
                }

                // An unbonded device is registered but not connected; connectLEDevice would reject
                // it anyway.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    connectLEDevice(device);
                }
            } else {
                DLog.w_service(TAG, "restartAutoConnection - Auto Connection is cancel..WearableState is null");
            }
        }
    }

    /**
     * Handles a GATT connection-state report. On a successful connect during the first attempt it
     * arms the 2 s LE disconnect and moves to RECOVERY_NO_CHECK_RSSI. On a later successful
     * connect of a device that is in the connected set, it starts RSSI monitoring and moves to
     * RECOVERY_CHECK_RSSI. A disconnected report cancels any pending disconnect timer, and every
     * other state is ignored.
     */
    private synchronized void processConnectionStateChangeResponse(BluetoothDevice device, int status, int newState) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] BluetoothDevice instance is NULL");
        } else {
            DLog.d_service(TAG,
                "[CMAC] onConnectionStateChange ( " + device.getAddress() + " ) state is " + newState
                    + " status is " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == GATT_SUCCESS) {
                DLog.d_service(TAG,
                    "[CMAC] onConnectionStateChange - LE connection successful : " + device.getAddress());
                if (mIsFirstAttempt) {
                    // Clearing first means repeated connect reports restart the 2 s window rather
                    // than queueing several disconnects.
                    mWorkerHandler.removeMessages(MSG_LE_DISCONNECT);
                    if (mWorkerHandler.sendEmptyMessageDelayed(MSG_LE_DISCONNECT, 2000L)) {
                        DLog.d_service(TAG, "[CMAC] Sending 2 second Delayed timer for Le disconnection");
                    } else {
                        DLog.d_service(TAG, "[CMAC] Sending 2 second Delayed timer for Le disconnection Failed");
                    }
                    mRSSICheckerState = RECOVERY_NO_CHECK_RSSI;
                } else {
                    // A successful connect of a device outside the connected set changes neither
                    // state nor monitoring.
                    if (mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                        DLog.d_service(TAG, "[CMAC] request runBLEMonitorRssi");
                        runBLEMonitorRssi(device, mLeLowRssi, mLeMidRssi, mLeHighRssi);
                        mIsFirstAttempt = false;
                        // When reconnected, it need to enable second cascade recovery.
                        mRSSICheckerState = RECOVERY_CHECK_RSSI;
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DLog.d_service(TAG, "[CMAC] onConnectionStateChange - LE disconnected : " + device.getAddress());
                // The link is already down, so a pending timed disconnect would have nothing to
                // do.
                mWorkerHandler.removeMessages(MSG_LE_DISCONNECT);
                DLog.d_service(TAG, "[CMAC] Cancel LE disconnection alarm timer");
            }
        }
    }

    /**
     * Acts on an RSSI report for a connected device. When the signal meets LE_RSSI_THRESHOLD and
     * auto-connection is flagged, it stops monitoring and drops the GATT link, which leads to the
     * profile reconnection in checkLowLevelDisconnection. For example, -80 with the flag set
     * disconnects, while -90 leaves the link up.
     */
    private void checkMonitorForRssi(BluetoothDevice device, int rssi) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] BluetoothDevice instance is NULL");
        } else {
            DLog.d_service(TAG, "[CMAC] onMonitorRssi rssi value is " + rssi + " and device is " + device);
            String macAddr = device.getAddress();
            if (mConnectionManager.getWearableState().isConnectedDeviceAddr(macAddr)) {
                AutoConnectSet deviceSet = getDeviceSet(macAddr);
                if (deviceSet == null) {
                    DLog.w_service(TAG, "[CMAC] checkMonitorForRssi : deviceSet is null");
                } else {
                    if (rssi >= LE_RSSI_THRESHOLD && deviceSet.getAutoConnectionFlag() == true) {
                        DLog.d_service(TAG,
                            "[CMAC] rssi value is sufficient for AG connection establishment, disconnect BLE");
                        // runBLEMonitorRssi also sets the RSSIV flag to true, so the flag is
                        // cleared again after this block.
                        runBLEMonitorRssi(device, 0, 0, 0);
                        try {
                            disconnectBLEDevice(device);
                        } catch (DeadObjectException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing the flag records that an RSSI callback was received;
                    // checkLowLevelDisconnection reads a flag still set as "no callback came" and
                    // restarts LE instead of connecting profiles.
                    deviceSet.setRSSIVFlag(false);
                    updateDataSet(macAddr, deviceSet);
                }
            } else {
                DLog.w_service(TAG, "[CMAC] checkMonitorForRssi : device address is not available");
            }
        }
    }

    /**
     * Returns the reflected call's result, or false when the device, its record or its GATT object
     * is missing, or when the call throws. The RSSIV flag is set whenever a GATT object exists,
     * even if the invoke failed.
     */
    private synchronized boolean runBLEMonitorRssi(BluetoothDevice device, int lowRssi, int midRssi, int highRssi) {
        boolean result = false;
        if (device != null) {
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : deviceSet is null");
            } else {
                BluetoothGatt btGatt = getBLEGattInstance(device.getAddress());
                if (btGatt != null) {
                    DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : btGatt, addr : " + device.getAddress());
                    try {
                        // monitorRssi is not part of the public BluetoothGatt API, so it is looked
                        // up and invoked by reflection; any failure, including a missing method,
                        // is only logged.
                        result = (Boolean) btGatt.getClass().getMethod("monitorRssi", int.class, int.class, int.class)
                                .invoke(btGatt, lowRssi, midRssi, highRssi);
                    } catch (Exception e) {
                        DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : " + e.toString());
                    }
                    deviceSet.setRSSIVFlag(true);
                    updateDataSet(device.getAddress(), deviceSet);
                } else {
                    DLog.d_service(TAG, "[CMAC] runBLEMonitorRssi : btGatt is null");
                }
            }
        }
        return result;
    }

    /**
     * Starts a background LE connection for a bonded device unless one is already running or
     * BR/EDR is busy. If connectGatt returns null, it schedules MSG_GATT_SERVICE_BINDING, and
     * doGattObjectTry raises the try count and calls back here. Counts 0 to 4 each schedule a
     * retry and count 5 stops, so at most five retries follow the first attempt. A non-null result
     * sets the auto-connection flag and resets the count to 0.
     */
    private synchronized void connectLEDevice(final BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] connectLEDevice : Device is NULL");
        } else if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            DLog.w_service(TAG, "[CMAC] connectLEDevice : bonded state is not BONDED");
        } else if (isAutoConnectionRunning(device)) {
            DLog.w_service(TAG,
                "[CMAC] connectLEDevice : LE connect request is already called..return this routine..");
        } else if (isConnectingServiceState(device, BTEvent.ServiceType.HFP)
            || isConnectingServiceState(device, BTEvent.ServiceType.SPP)) {

            DLog.d_service(TAG, "[CMAC] BR/EDR is connecting..retrun LE Connection Reqeust");

        } else if (isBREDRConnectingState(device)) {
            DLog.d_service(TAG, "[CMAC] BR/EDR rety is connecting..retrun LE Connection Reqeust");
        } else {
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] connectLEDevice : deviceSet is null");
            } else {
                BluetoothGatt btGatt = deviceSet.getBluetoothGatt();
                DLog.d_service(TAG, "[CMAC] connectLEDevice - device " + device + " BluetoothGatt is " + btGatt);
                // Any earlier GATT object for this device is released through closeProfileProxy
                // before a new one is created, so only one is held per device.
                if (btGatt != null) {
                    DLog.d_service(TAG, "[CMAC] connectLEDevice update mBluetoothGatt");
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, btGatt);
                        DLog.d_service(TAG, "connectLEDevice : call closeProfileProxy for Gatt instance");
                        deviceSet.setBluetoothGatt(null);
                    }
                }
                DLog.d_service(TAG, "[CMAC] connectLEDevice : call connect LE");

                // autoConnect true lets the stack keep trying in the background until the device
                // is in range, rather than failing after one direct attempt.
                btGatt = device.connectGatt(mContext, true, mgattCallbacks);
                deviceSet.setBluetoothGatt(btGatt);
                updateDataSet(device.getAddress(), deviceSet);
                // The record is read back after writing it; if it has gone, neither the flag nor
                // the retry logic runs.
                AutoConnectSet deviceSets = getDeviceSet(device.getAddress());
                if (deviceSets == null) {
                    DLog.d_service(TAG, "[CMAC] connectLEDevice : deviceSets is null");
                    return;
                }
                if (btGatt != null) {
                    DLog.d_service(TAG,
                        "[CMAC] Gatt instance is created and Le Autoconnection is set to true");
                    deviceSets.setAutoConnectionFlag(true);
                    deviceSets.setGattObjectTryCnt(0);

                    updateDataSet(device.getAddress(), deviceSets);
                } else {

                    // The count comes from the stored record, which doGattObjectTry raises before
                    // each call back here.
                    int cnt = getDeviceSet(device.getAddress()).getGattObjectTryCnt();

                    if (cnt < 5) {
                        DLog.d_service(TAG,
                            "Sending 1 second Delayed intent for for gatt object binding count is " + cnt);

                        // Clearing first keeps at most one binding retry pending.
                        mWorkerHandler.removeMessages(MSG_GATT_SERVICE_BINDING);

                        if (mWorkerHandler.sendEmptyMessageDelayed(MSG_GATT_SERVICE_BINDING, 1000L)) {
                            DLog.d_service(TAG,
                                "Sending 1 second Delayed timer for Gatt oject binding is ok ");
                        } else {
                            DLog.d_service(TAG,
                                "Sending 1 second Delayed timer for Gatt oject binding is Failed");
                        }
                    }
                }
            }
        }
    }

    /**
     * Same guards and GATT replacement as connectLEDevice, used after a link loss or on an
     * explicit start. It does not reset the try count, and it schedules no retry when connectGatt
     * returns null.
     */
    private synchronized void connectLEDeviceafterLLOrRUT(final BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] Device is NULL");
        } else if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            DLog.w_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : bonded state is not BONDED");
        } else if (isAutoConnectionRunning(device)) {
            DLog.w_service(TAG,
                "[CMAC] connectLEDeviceafterLLOrRUT : LE connect request is already called..return this routine..");
        } else if (isConnectingServiceState(device, BTEvent.ServiceType.HFP)
            || isConnectingServiceState(device, BTEvent.ServiceType.SPP)) {

            DLog.d_service(TAG, "[CMAC] BR/EDR is connecting..retrun LE Connection Reqeust");

        } else if (isBREDRConnectingState(device)) {
            DLog.d_service(TAG, "[CMAC] BR/EDR rety is connecting..retrun LE Connection Reqeust");
        } else {
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.w_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : deviceSet is null");
            } else {
                BluetoothGatt btGatt = deviceSet.getBluetoothGatt();
                DLog.d_service(TAG,
                    "[CMAC] connectLEDeviceafterLLOrRUT - device " + device + " mBluetoothGatt is " + btGatt);
                if (btGatt != null) {
                    DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT update mBluetoothGatt");
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.GATT, btGatt);
                        DLog.d_service(TAG,
                            "connectLEDeviceafterLLOrRUT : call closeProfileProxy for Gatt instance");
                        deviceSet.setBluetoothGatt(null);
                    }
                }
                DLog.d_service(TAG, "[CMAC] connectLEDeviceafterLLOrRUT : call connect LE");
                // autoConnect true, as in connectLEDevice, keeps the attempt alive in the
                // background.
                btGatt = device.connectGatt(mContext, true, mgattCallbacks);

                if (btGatt == null) {
                    DLog.d_service(TAG, "[CMAC] connectLEDevice : btGatt is null..connect fail");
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
    }

    /**
     * Runs from the MSG_GATT_SERVICE_BINDING timer. The count is raised and stored before the bond
     * check, so a device that lost its bond still uses up a try.
     */
    private void doGattObjectTry(BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] Device is NULL");
        } else {
            AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] doGattObjectTry - deviceSet is null");
            } else {
                int cnt = deviceSet.getGattObjectTryCnt();
                cnt++;
                deviceSet.setGattObjectTryCnt(cnt);
                updateDataSet(device.getAddress(), deviceSet);
                DLog.d_service(TAG, "[CMAC] Gatt object binding trial count is " + cnt);

                // Do nothing, if bond state is not BOND_BONDED
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    return;
                }
                connectLEDevice(device);
            }
        }
    }

    /**
     * Sorts ACL disconnections by link type and reason. A classic loss (not local, not bond
     * removal, not auth failure) starts LE auto-connection. An LE accept-timeout toggles the
     * adapter. An LE link loss or remote disconnection reconnects LE. Any other LE reason, apart
     * from failed establishment or bond removal, ends LE auto-connection and then connects the
     * profiles, or restarts LE if no RSSI callback cleared the flag.
     */
    private void checkLowLevelDisconnection(BluetoothDevice device, int reason, int linkType) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] Device is NULL");
        } else {
            DLog.d_service(TAG,
                "[CMAC] ACTION_ACL_DISCONNECTED, reason is " + reason + " linktype is " + linkType);

            // Kept outside the else chain, so a local BR/EDR disconnection wakes processRecovery
            // and then falls through to the final log branch.
            if (mRecoveryFlag && linkType == BREDR_LINK_TYPE && reason == LOCAL_USER_DISCONNECTION) {
                mRecoveryFlag = false;
                synchronized (mWaitLock) {
                    mWaitLock.notifyAll();
                }
            }

            if (linkType == BREDR_LINK_TYPE && reason != LOCAL_USER_DISCONNECTION
                && reason != USER_REMOVED_BOND && reason != AUTH_FAIL) {
                // Link loss or RUT
                if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                    // Convert BluetoothDevice to WearableDevice
                    WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);

                    // Logs the SPP state before starting LE, to show where the classic profiles
                    // stood at the loss.
                    DLog.d_service(TAG, "[CMAC] " +
                            mConnectionManager.getWearableState().getServiceState(wDevice,
                                            BTEvent.ServiceType.SPP).toString());

                    DLog.d_service(TAG, "[CMAC] BR/EDR link loss, start LE Autoconnection with device = "
                        + device);

                    // Do nothing, is the state of bond is not BOND_BONDED.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        return;
                    }
                    connectLEDeviceafterLLOrRUT(device);
                } else {
                    DLog.w_service(TAG, "[CMAC] device address is not available " + device);
                }
            } else if (linkType == LE_LINK_TYPE && reason == CONNECTION_ACCEPT_TIME_OUT_EXCEEDED) {
                // Recovery here is a full adapter off/on cycle, and it needs an adapter.
                if (mBluetoothAdapter == null) {
                    DLog.w_service(TAG, "[CMAC] BluetoothAdapter instance is null..BT Off/On fail" + device);
                } else {
                    runBuletoothStateOffOn();
                }
            } else if (linkType == LE_LINK_TYPE && reason != REASON_LINK_LOSS
                       && reason != CONN_FAILED_TO_BE_EASTABLISHED && reason != USER_REMOVED_BOND
                       && reason != REMOTE_USER_DISCONNECTION) {
                DLog.d_service(TAG,
                    "[CMAC] ACTION_ACL_DISCONNECT - LE Disconnected : " + device.getAddress());
                DLog.d_service(TAG, "[CMAC] LE AutoConnection is finish..request SPP & HFP Connection");

                AutoConnectSet deviceSet = getDeviceSet(device.getAddress());
                if (deviceSet == null) {
                    DLog.d_service(TAG, "[CMAC] checkLowLevelDisconnection : deviceSet is null");
                } else {

                    // The flag is cleared before the connected-set check, so later STOP or
                    // CONNECTED steps skip the GATT disconnect in disconnectLE.
                    deviceSet.setAutoConnectionFlag(false);
                    updateDataSet(device.getAddress(), deviceSet);

                    if (device != null
                        && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                        deviceSet = getDeviceSet(device.getAddress());
                        if (deviceSet == null) {
                            DLog.d_service(TAG, "[CMAC] checkLowLevelDisconnection : deviceSet is null");
                        } else {
                            // A flag still set means monitoring began but no RSSI callback cleared
                            // it, so the LE connection is retried instead of moving to profile
                            // connection.
                            if (deviceSet.getRSSIVFlag()) {
                                DLog.d_service(TAG,
                                    "[CMAC] RSSI callback is not avilable, restart auto connection : connectLEDeviceafterLLOrRUT.. ");
                                deviceSet.setRSSIVFlag(false);
                                updateDataSet(device.getAddress(), deviceSet);
                                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    connectLEDeviceafterLLOrRUT(device);
                                }
                            } else {
                                connectAllProfile(device);
                            }
                        }
                    } else {
                        DLog.w_service(TAG, "[CMAC] device address is not available");
                    }
                }
            } else if (linkType == LE_LINK_TYPE && reason == REASON_LINK_LOSS
                       || linkType == LE_LINK_TYPE && reason == REMOTE_USER_DISCONNECTION) {

                if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {

                    DLog.d_service(TAG, "[CMAC] LE link loss , start LE Autoconnection again");
                    // Do nothing, is the state of bond is not BOND_BONDED.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        return;
                    }
                    connectLEDeviceafterLLOrRUT(device);
                } else {
                    DLog.w_service(TAG, "[CMAC] device address is not available");
                }
            } else {
                DLog.w_service(TAG, "[CMAC] Auto Connection is not working as suitable ACL_DISCONNECT reason");
            }
        }
    }

    /**
     * The flag is set before shutdown so the coming STATE_OFF is turned back on. The hidden
     * shutdown method is tried by reflection first; any ReflectiveOperationException, such as a
     * missing method or one that threw, falls back to the public disable().
     */
    private void runBuletoothStateOffOn() {
        if (mBluetoothAdapter != null) {
            mTryAutoBTEnable = true;
            try {
                DLog.d_service(TAG, "[CMAC] BT shutdown - BluetoothAdapter");
                mBluetoothAdapter.getClass().getMethod("shutdown").invoke(mBluetoothAdapter);
            } catch (ReflectiveOperationException e) {
                DLog.d_service(TAG, "[CMAC] BT disable - BluetoothAdapter");
                mBluetoothAdapter.disable();
            }
        }
    }

    /**
     * Starts LE auto-connection only for a bonded device that the wearable state lists as
     * connected; otherwise it just logs.
     */
    private void startAutoConnection(BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC] device is NULL");
        } else if (mConnectionManager.getWearableState() == null) {
            DLog.d_service(TAG, "[CMAC] startAutoConnection - WearableState is null");
        } else {

            if (device != null
                && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                // Do nothing, is the state of bond is not BOND_BONDED.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    return;
                }
                connectLEDeviceafterLLOrRUT(device);
            } else {
                DLog.w_service(TAG, "[CMAC] device address is not available");
            }
        }
    }

    /**
     * On STATE_OFF it re-enables the adapter only when the off came from runBuletoothStateOffOn.
     * On STATE_ON it reconnects LE to every bonded last-connected address. Other adapter states
     * are ignored.
     */
    private void processBluetoothStateChange(int state) {
        if (state == BluetoothAdapter.STATE_OFF) {
            DLog.d_service(TAG, "[CMAC] BlueTooth State is set OFF : " + mTryAutoBTEnable);
            if (mTryAutoBTEnable) {
                DLog.d_service(TAG,
                    "[CMAC] Let replace Buletooth STATE-OFF with STATE-ON (STATE-OFF -> STATE-ON)");
                mTryAutoBTEnable = false;
                mBluetoothAdapter.enable();
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            DLog.d_service(TAG, "[CMAC] change BlueTooth State(STATE-ON)");
            final Set<String> addrSet = mConnectionManager.getWearableState().getLastConnectedDeviceAddr();
            final Iterator<String> AddrIter = addrSet.iterator();
            if (AddrIter != null) {
                while (AddrIter.hasNext()) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(AddrIter.next());
                    // Do nothing, is the state of bond is not BOND_BONDED.
                    if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        DLog.d_service(TAG, "[CMSC] unset BR/EDR Connecting Flag.....");
                        // The BR/EDR connecting flag is cleared first, because connectLEDevice
                        // refuses to start while isBREDRConnectingState reports true.
                        mConnectionManager.getWearableState().setBREDRConnectingFlag(device, false);
                        DLog.d_service(TAG, "[CMAC] BluetoothStateChange - call connectLEDevice");
                        connectLEDevice(device);
                    }
                }
            }
        }
    }

    /**
     * Only disconnects; the GATT object stays in the record, and the next connectLEDevice or
     * connectLEDeviceafterLLOrRUT releases it with closeProfileProxy.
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
     * Stops LE auto-connection for a connected device: the GATT link is dropped only while the
     * auto-connection flag is set, the flag is then cleared, and the record is written back in
     * either case.
     */
    private void disconnectLE(BluetoothDevice device) {
        if (device != null && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
            DLog.d_service(TAG, "[CMAC] stop Autoconnection process");
            String macAddr = device.getAddress();
            AutoConnectSet deviceSet = getDeviceSet(macAddr);
            if (deviceSet == null) {
                DLog.d_service(TAG, "[CMAC] disconnectLE : deviceSet is null");
            } else {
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
            }
        } else {
            DLog.w_service(TAG, "[CMAC] device address is not available");
        }
    }

    /**
     * True only when the wearable state reports the given service as CONNECTING for the device;
     * any other state gives false.
     */
    private boolean isConnectingServiceState(final BluetoothDevice device, BTEvent.ServiceType service) {
        if (device == null) {
            DLog.d_service(TAG, "[CMAC] isConnectingServiceState - device is null");
        }
        // Convert BluetoothDevice to WearableDevice
        WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(device);

        BTEvent.ServiceState currentstate = mConnectionManager.getWearableState().getServiceState(wDevice, service);
        DLog.d_service(TAG, "[CMAC] Current State(is connecting...?) - " + service.toString() + " : " +
            currentstate.toString());
        // States are compared by their string names, so a state whose name matches CONNECTING
        // counts.
        if (currentstate.toString().equals(BTEvent.ServiceState.CONNECTING.toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the BR/EDR connecting flag that processBluetoothStateChange clears on STATE_ON.
     */
    private boolean isBREDRConnectingState(BluetoothDevice device) {

        boolean ret = mConnectionManager.getWearableState().isBREDRConnecting(device);
        return ret;
    }

    /**
     * Drops all profiles, then waits up to 6000 ms for checkLowLevelDisconnection to report the
     * local BR/EDR disconnection, and finally starts LE auto-connection. A timeout or an interrupt
     * leads to the same start.
     */
    private synchronized void processRecovery(BluetoothDevice device) {
        if (device == null) {
            DLog.d_service(TAG, "[CMAC] processRecovery - device is null");
        }
        mRecoveryFlag = true;
        disconnectAllProfile(device);

        // checkLowLevelDisconnection is not synchronized on this object, so it can reach notifyAll
        // while this method holds the instance lock; wait releases only mWaitLock.
        synchronized (mWaitLock) {
            try {
                mWaitLock.wait(6000L);
            } catch (InterruptedException e) {
                DLog.w_service(TAG, e.getMessage());
            }
            // Cleared here too, since after a timeout no disconnection event has cleared it.
            mRecoveryFlag = false;
            startAutoConnection(device);
        }

    }

    /**
     * Reads the GATT object straight from the wearable state's auto-connect record, and returns
     * null for a null address or a missing record.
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
     * Dispatches on the step string stored under the step key; a step matching no branch does
     * nothing. In REQUEST_RECOVERY the stage picks the cascade. From
     * RECOVERY_FIRST_CONNECTION_RETRY, processRecovery reconnects and the 2 s disconnect moves the
     * stage to RECOVERY_NO_CHECK_RSSI. The next request clears mIsFirstAttempt, so the
     * reconnection starts RSSI monitoring and moves to RECOVERY_CHECK_RSSI. A third request
     * toggles the adapter and restarts at RECOVERY_FIRST_CONNECTION_RETRY.
     */
    @Override
    public void sendCommandMessage(BluetoothDevice device, Bundle bundle) {
        DLog.d_service(TAG, "[CMAC] enter sendCommandMessage working method");
        String step = bundle.getString(RECOVERY_STRING_STEP);

        if (step.equals(ACTION_ACL_DISCONNECTED)) {

            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : ACTION_ACL_DISCONNECTED");
            int reason = bundle.getInt(RECOVERY_INT_ACL_DISCONNECTED_REASON);
            int linktype = bundle.getInt(RECOVERY_INT_ACL_DISCONNECTED_LINKTYPE);
            checkLowLevelDisconnection(device, reason, linktype);

        } else if (step.equals(ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED)) {

            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED");
            DLog.d_service(TAG, "[CMAC] disconnect le is for stop auto connection...");
            disconnectLE(device);

        } else if (step.equals(ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED)) {

            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED");
            DLog.d_service(TAG, "[CMAC] AG connetion trail failed, start LE Connection");
            startAutoConnection(device);

        } else if (step.equals(MSG_GATT_CONNECTION_STATE_CHANGE)) {

            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : MSG_GATT_CONNECTION_STATE_CHANGE");
            int status = bundle.getInt(RECOVERY_INT_GATT_STATE);
            int newState = bundle.getInt(RECOVERY_INT_GATT_NEWSTATE);

            processConnectionStateChangeResponse(device, status, newState);

        } else if (step.equals(MSG_MONITOR_RSSI)) {

            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : MSG_MONITOR_RSSI");
            int rssi = bundle.getInt(RECOVERY_INT_MONITOR_RSSI);
            checkMonitorForRssi(device, rssi);

        } else if (step.equals(ACTION_STATE_CHANGED)) {

            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : ACTION_STATE_CHANGED");
            int state = bundle.getInt(RECOVERY_INT_BLUETOOTHADAPTER_STATE);
            processBluetoothStateChange(state);

        } else if (step.equals(REQUEST_RECOVERY)) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : REQUEST_RECOVERY");
            // 1. BT Off/ON for cascade recovery that is LE connection,
            // BT off/On, LE connection (second step).
            if (RECOVERY_CHECK_RSSI == mRSSICheckerState) {
                DLog.d_service(TAG, "[CMAC] Recovery : request to recovery (BT OFF/ON)");
                mRSSICheckerState = RECOVERY_FIRST_CONNECTION_RETRY;
                runBuletoothStateOffOn();
                // Restoring first-attempt mode means the adapter restart begins the cascade again
                // with a timed LE disconnect.
                mIsFirstAttempt = true;
            } else if (RECOVERY_NO_CHECK_RSSI == mRSSICheckerState) {
                // 2. Directly, LE connection (first step)
                DLog.d_service(TAG, "[CMAC] Recovery : Skip Recovery(BT OFF/ON), Start Auto Connection ");
                // Cleared before processRecovery so the connection it starts takes the
                // RSSI-monitoring path.
                mIsFirstAttempt = false;
                // init COUNT
                initRetryCnt(device);
                processRecovery(device);
            } else if (mRSSICheckerState == RECOVERY_FIRST_CONNECTION_RETRY) {
                DLog.d_service(TAG, "[CMAC] Recovery : recovery for first connection requestion..");
                // init COUNT
                initRetryCnt(device);
                processRecovery(device);
            }
        } else if (step.equals(HFP_CONNECTION_FAIL)) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : HFP_CONNECTION_FAIL");
            // Waits 100 ms on the ConnectionManager main looper before starting auto-connection
            // for the device.
            new Handler(mConnectionManager.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : start auto connect after HFP Connection Fail");
                    startAutoConnection(device);
                }
            }, 100L);
        } else if (step.equals(START_AUTO_CONNECTION_AFTER_RETRY)) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : START_AUTO_CONNECTION_AFTER_RETRY");
            startAutoConnection(device);
        } else if (step.equals(STOP_AUTO_CONNECTION)) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : STOP_AUTO_CONNECTION");
            disconnectLE(device);
        } else if (step.equals(RESTART_AUTO_CONNECTION)) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : RESTART_AUTO_CONNECT");
            restartAutoConnection(device);
        } else if (step.equals(BLUETOOTH_HEADSET_CONNECTION_STATE_CHANGED)) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : BLUETOOTH_HEADSET_CONNECTION_STATE_CHANGED");
            startAutoConnection(device);
        }
    }

    /**
     * Asks the ConnectionManager to reset its reconnection retry count, but only when the
     * connection controller reports isRetryRecoveried. The request is a CMD_RECONNECT carrying the
     * device's item bundle and the INIT_RECOVERY_RETRY_CNT step.
     */
    private void initRetryCnt(BluetoothDevice device) {
        DLog.d_service(TAG, "[CMAC] initRetryCnt - INIT_RECOVERY_RETRY_CNT");
        if (device != null) {
            if (mConnectionManager.getConnectionController().isRetryRecoveried()) {
                Bundle bundles = new Bundle();
                Bundle itemBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                bundles.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", itemBundle);
                bundles.putString(RECOVERY_STRING_RECONNECTION_STEP, INIT_RECOVERY_RETRY_CNT);
                mConnectionManager.requestCommand(CMCommand.CMD_RECONNECT, bundles);
            }
        } else {
            DLog.d_service(TAG, "[CMAC] initRetryCnt - device is null");
        }
    }

    /**
     * Cancels both pending timer messages and drops the shared instance; GATT objects kept in the
     * device records are left as they are.
     */
    @Override
    public void close() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeMessages(MSG_LE_DISCONNECT);
            mWorkerHandler.removeMessages(MSG_GATT_SERVICE_BINDING);
        }
        pInstance = null;
    }

    /**
     * Step strings matched in sendCommandMessage. The string value, not the constant name, must
     * arrive in the bundle: RESTART_AUTO_CONNECTION, for one, matches "RESTART_AUTO_CONNECT".
     */
    private final static String REQUEST_RECOVERY = "REQUEST_RECOVERY";
    final private static String MSG_GATT_CONNECTION_STATE_CHANGE = "MSG_GATT_CONNECTION_STATE_CHANGE";
    final private static String MSG_MONITOR_RSSI = "MSG_MONITOR_RSSI";
    final private static String ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED =
        "ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED";
    final private static String ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED =
        "ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED";

    final private static String ACTION_ACL_DISCONNECTED = "ACTION_ACL_DISCONNECTED";
    final private static String ACTION_STATE_CHANGED = "ACTION_STATE_CHANGED";
    final private static String HFP_CONNECTION_FAIL = "HFP_CONNECTION_FAIL";
    private final static String START_AUTO_CONNECTION_AFTER_RETRY = "START_AUTO_CONNECTION_AFTER_RETRY";
    final private static String STOP_AUTO_CONNECTION = "STOP_AUTO_CONNECTION";
    private final static String RESTART_AUTO_CONNECTION = "RESTART_AUTO_CONNECT";
    private final static String BLUETOOTH_HEADSET_CONNECTION_STATE_CHANGED =
        "BLUETOOTH_HEADSET_CONNECTION_STATE_CHANGED";

    /**
     * Bundle keys read by sendCommandMessage: the step key picks the branch, and the others carry
     * that branch's integer arguments.
     */
    final private static String RECOVERY_STRING_STEP = "AUTO_CONNECTION_STRING_STEP";
    final private static String RECOVERY_INT_GATT_STATE = "AUTO_CONNECTION_INT_GATT_STATE";
    final private static String RECOVERY_INT_GATT_NEWSTATE = "AUTO_CONNECTION_INT_GATT_NEWSTATE";
    final private static String RECOVERY_INT_MONITOR_RSSI = "AUTO_CONNECTION_INT_MONITOR_RSSI";
    final private static String RECOVERY_INT_ACL_DISCONNECTED_REASON = "android.bluetooth.device.extra.DISCONNECTION_REASON";
    final private static String RECOVERY_INT_ACL_DISCONNECTED_LINKTYPE = "android.bluetooth.device.extra.LINKTYPE";
    final private static String RECOVERY_INT_BLUETOOTHADAPTER_STATE = "BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE";

    /**
     * Key and step value that initRetryCnt puts in its CMD_RECONNECT request.
     */
    final private static String RECOVERY_STRING_RECONNECTION_STEP = "RECONNECTION_STRING_STEP";
    final private static String INIT_RECOVERY_RETRY_CNT = "INIT_RECOVERY_RETRY_CNT";
    /**
     * Timer handler on the ConnectionManager's main looper. Each message is applied to every
     * bonded last-connected device, not just the one that scheduled it.
     */
    protected final Handler mWorkerHandler = new Handler(ConnectionManager.getCMMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            Set<String> addrSet = mConnectionManager.getWearableState().getLastConnectedDeviceAddr();
            final Iterator<String> AddrIter = addrSet.iterator();

            if (AddrIter != null) {
                while (AddrIter.hasNext()) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(AddrIter.next());
                    // Do nothing, is the state of bond is not BOND_BONDED.
                    if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // MSG_LE_DISCONNECT checks mIsFirstAttempt again on delivery, so a
                        // recovery step that clears it within the 2 s keeps the LE link up.
                        switch (msg.what) {
                            case MSG_LE_DISCONNECT:
                                // Disconnect LE only mIsFirstAttempt is true
                                if (mIsFirstAttempt) {
                                    DLog.d_service(TAG, "disconnect BLE device");
                                    try {
                                        disconnectBLEDevice(device);
                                    } catch (DeadObjectException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;

                            case MSG_GATT_SERVICE_BINDING:
                                doGattObjectTry(device);
                                break;
                        }
                    }
                }
            }
        }
    };
}
