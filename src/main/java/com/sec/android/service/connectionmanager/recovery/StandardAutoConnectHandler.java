/*
 * Turns auto-connect command bundles into Bluetooth reconnect attempts for a wearable. One
 * instance is built through getInstance and released by close. sendCommandMessage reads a step
 * name from the bundle and routes it: adapter state changes go to processBluetoothStateChange,
 * while retry, restart and headset steps go to startAutoConnection. Both paths end in
 * connectAllProfile, but only for devices the ConnectionManager's wearable state vouches for. The
 * other steps are only logged.
 */
package com.sec.android.service.connectionmanager.recovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.Iterator;
import java.util.Set;

public class StandardAutoConnectHandler extends RecoveryHandler {

    private static final String TAG = "StandardAutoConnectHandler";
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance
     * published by another thread.
     */
    private static volatile StandardAutoConnectHandler pInstance = null;
    private static Object mLocker = new Object();

    /**
     * When true, the next STATE_OFF turns the adapter back on once; the flag is cleared before
     * enable(), so a later OFF is left alone.
     */
    private boolean mTryAutoBTEnable;

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner one stops two threads that both saw null from building two. A null connection returns
     * null and creates nothing. Later calls get the same instance whatever connection they pass,
     * until close.
     */
    public static StandardAutoConnectHandler getInstance(ConnectionManager connection) {
        if (connection == null) {
            DLog.w_service(TAG, "[CMAC OTHER] StandardAutoConnectHandler - Sorry! ConnectionManager instance is null");
            return null;
        }
        if (pInstance == null) {
            synchronized (mLocker) {
                if (pInstance == null) {
                    pInstance = new StandardAutoConnectHandler(connection);
                }
            }
        }
        return pInstance;
    }

    /**
     * A missing adapter is only logged, and construction still completes.
     */
    private StandardAutoConnectHandler(ConnectionManager connection) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectionManager = connection;
        mContext = connection.getApplicationContext();
        /** No default adapter means the device has no Bluetooth support */
        if (mBluetoothAdapter == null) {
            DLog.w_service(TAG, "[CMAC OTHER] Sorry! Bluetooth is not supported in this device");
        }
    }

    /**
     * Only STATE_OFF and STATE_ON are acted on; any other state has no effect.
     */
    private void processBluetoothStateChange(int state) {
        if (state == BluetoothAdapter.STATE_OFF) {
            DLog.d_service(TAG, "[CMAC OTHER] BlueTooth State is set OFF : " + mTryAutoBTEnable);
            if (mTryAutoBTEnable) {
                DLog.d_service(TAG,
                        "[CMAC-OTHER] Let replace Buletooth STATE-OFF with STATE-ON (STATE-OFF -> STATE-ON)");
                mTryAutoBTEnable = false;
                mBluetoothAdapter.enable();
            }

        } else if (state == BluetoothAdapter.STATE_ON) {
            DLog.d_service(TAG, "[CMAC OTHER] change BlueTooth State(STATE-ON)");
            // Each stored address is resolved to a device and connected only if it is still
            // bonded. For example, two stored addresses, one bonded and one not, give a single
            // connectAllProfile call.
            Set<String> addrSet = mConnectionManager.getWearableState().getLastConnectedDeviceAddr();
            Iterator<String> AddrIter = addrSet.iterator();
            if (AddrIter != null) {
                while (AddrIter.hasNext()) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(AddrIter.next());
                    if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        DLog.d_service(TAG, "[CMAC OTHER] BluetoothStateChange - call connect fot Profile");
                        connectAllProfile(device);
                    }
                }
            }

        }
    }

    /**
     * Connects only a device whose address the wearable state reports as connected. A null device,
     * a null wearable state or an unknown address is logged and nothing else happens.
     */
    private void startAutoConnection(BluetoothDevice device) {
        if (device == null) {
            DLog.w_service(TAG, "[CMAC OTHER] device is NULL");
        } else {
            if (mConnectionManager.getWearableState() == null) {
                // Unexpected case;
                DLog.d_service(TAG, "[CMAC OTHER] startAutoConnection - WearableState is null");
            } else {
                if (device != null
                        && mConnectionManager.getWearableState().isConnectedDeviceAddr(device.getAddress())) {
                    connectAllProfile(device);
                } else {
                    DLog.w_service(TAG, "[CMAC OTHER] device address is not available");
                }
            }
        }
    }

    /**
     * The bundle must carry the step under AUTO_CONNECTION_STRING_STEP, or the first equals call
     * throws NullPointerException. Steps are matched exactly, and an unmatched name is only
     * logged.
     */
    @Override
    public void sendCommandMessage(BluetoothDevice device, Bundle bundle) {
        DLog.d_service(TAG, "[CMAC OTHER] enter sendCommandMessage working method");
        String step = bundle.getString("AUTO_CONNECTION_STRING_STEP");
        /*
         * when bluetooth status is changed by ACTION STATE_CHANGED
         */
        if (step.equals("ACTION_STATE_CHANGED")) {
            DLog.d_service(TAG, "[CMAC OTHER] CMD_AUTO_CONNECT : ACTION_STATE_CHANGED");
            // A missing key makes getInt return 0, which matches neither handled state.
            int state = bundle.getInt("BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE");
            processBluetoothStateChange(state);

        } else if (step.equals("REQUEST_RECOVERY")) { /* Request Recovering */
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : REQUEST_RECOVERY");
            DLog.d_service(TAG, "[CMAC] recovery is finish..connection fail");

        } else if (step.equals("HFP_CONNECTION_FAIL")) {
            DLog.d_service(TAG, "[CMAC] CMD_AUTO_CONNECT : HFP connection fail (connecting -> disconnected");
            DLog.d_service(TAG, "[CMAC] recovery is finish..connection fail");

        } else if (step.equals("START_AUTO_CONNECTION_AFTER_RETRY")) {
            DLog.d_service(TAG, "[CMAC OTHER] CMD_AUTO_CONNECT : START_AUTO_CONNECTION_AFTER_RETRY");
            startAutoConnection(device);

        } else if (step.equals("STOP_AUTO_CONNECTION")) {
            DLog.d_service(TAG, "[CMAC OTHER] CMD_AUTO_CONNECT : STOP_AUTO_CONNECTION");

        } else if (step.equals("RESTART_AUTO_CONNECT")) {
            DLog.d_service(TAG, "[CMAC OTHER] CMD_AUTO_CONNECT : RESTART_AUTO_CONNECT");
            startAutoConnection(device);

        } else if (step.equals("BLUETOOTH_HEADSET_CONNECTION_STATE_CHANGED")) {
            DLog.d_service(TAG, "[CMAC OTHER] CMD_AUTO_CONNECT : BLUETOOTH_HEADSET_CONNECTION_STATE_CHANGED");
            startAutoConnection(device);
        }
        DLog.d_service(TAG, "[CMAC OTHER] AutoConnection is not working..this state is not Support");
    }

    /**
     * Only drops the static reference, so the next getInstance builds a fresh handler with
     * mTryAutoBTEnable back at false.
     */
    @Override
    public void close() {
        pInstance = null;
    }
}
