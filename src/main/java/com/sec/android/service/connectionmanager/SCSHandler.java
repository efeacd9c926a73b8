/*
 * Handles connect, cancel and disconnect requests for the SCS service type. It drives
 * SAAccessoryManager and records each device's SCS state in the connection manager's wearable
 * state. initialize builds the accessory manager on a background thread, and until that thread
 * stores it, connect and disconnect only change state and skip the accessory call. A connect
 * request is saved as waiting info when neither Wi-Fi nor mobile data is up, and goes ahead only
 * when SPP and HFP are both disconnected for the device. Disconnecting a device whose SCS is
 * already disconnected may instead ask the connection manager to reconnect all profiles.
 */
package com.sec.android.service.connectionmanager;

import android.os.Bundle;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.util.DLog;

import java.io.IOException;

public class SCSHandler extends ProfileHandler {
    private static String TAG = SCSHandler.class.getSimpleName();
    /**
     * Taken from the BTEventHandler on the initialize thread and passed to getDefaultInstance, so
     * accessory events are delivered to that handler's callback.
     */
    private SAAccessoryManager.AccessoryEventListener mEsapEventCallback = null;

    /**
     * Volatile because the initialize thread writes it while connect and disconnect read it on the
     * caller's thread; it stays null if getDefaultInstance throws.
     */
    private volatile SAAccessoryManager mAccessoryManager = null;

    public SCSHandler(ConnectionManager connectionManager) {
        super(connectionManager, BTEvent.ServiceType.SCS);
    }

    @Override
    public void initialize() {
        DLog.d_service(TAG, "initialize");
        // The lookup runs off the caller's thread, so initialize returns before the accessory
        // manager exists.
        new Thread(new Runnable() {
            public void run() {
                DLog.d_service(TAG, "initialize as part of new thread - start");

                mEsapEventCallback = getConnectionManager().getBTEventHandler().getAccessoryEventCallback();
                try {
                    mAccessoryManager = SAAccessoryManager.getDefaultInstance(getConnectionManager().getApplicationContext(), mEsapEventCallback);
                } catch (SsdkUnsupportedException e) {
                    DLog.d_service(TAG, "[CMWS][devx] SsdkUnsupportedException: SAAccessoryManager.getDefaultInstance");
                } catch (Exception e) {
                    DLog.d_service(TAG, "[CMWS][devx] Exception: SAAccessoryManager.getDefaultInstance");
                }

                DLog.d_service(TAG, "initialize as part new of thread - End");
            }
        }).start();


    }

    @Override
    public void terminate() {
        DLog.d_service(TAG, "terminate");
    }

    @Override
    public boolean onConnectRequested(WearableDevice device, Bundle payload) {
        DLog.d_service(TAG, "onConnectRequested");
        boolean result = false;

        // With no network, the address is stored with the SCS service name as waiting info and
        // false is returned; a later request made with the network up removes that entry.
        if (!getConnectionManager().isWifiOr3GConnected()) {
            DLog.d_service(TAG, "[CMSCS] isWifiOr3GConnected is false, Don't connect SCS, set SCS waiting Info ");
            getConnectionManager().getServiceController().setSCSWaitingConnectionInfo(device.getAddress() , BTEvent.ServiceType.SCS.name());
        } else {
            DLog.d_service(TAG, "[CMSCS] isWifiOr3GConnected is true, continue SCS Connection");
            getConnectionManager().getServiceController().removeSCSWaitingConnectionInfo(device.getAddress());
            boolean sppDisconnected = getConnectionManager().getWearableState().isDisconnected(device, BTEvent.ServiceType.SPP);
            boolean hfpDisconnected = getConnectionManager().getWearableState().isDisconnected(device, BTEvent.ServiceType.HFP);
            // Both must be disconnected: for example, SPP disconnected but HFP connected falls to
            // the else branch and returns false.
            if (sppDisconnected == true && hfpDisconnected == true) {
                DLog.d_service(TAG, "[CMSC] Connecting SCS as SPP & HFP are in disconnected state");
                result = this.connect(device, payload);
            } else {
                DLog.d_service(TAG, "[CMSC] Ignored Connecting SCS as SPP & HFP not in disconnected state");
            }
        }
        return result;
    }

    @Override
    public boolean onCancelRequested(WearableDevice device, Bundle payload) {
        DLog.d_service(TAG, "onCancelRequested");

        // Cancel shares the disconnect path, so it also clears any waiting info for the address.
        return this.disconnect(device, payload);
    }

    @Override
    public boolean onDisconnectRequested(WearableDevice device, Bundle payload) {
        DLog.d_service(TAG, "onDisconnectRequested");

        return this.disconnect(device, payload);
    }

    @Override
    public boolean onConnectionEventReceived(WearableDevice device, Bundle payload) {
        // Connection events are not handled by this type and always report false.
        return false;
    }

    /**
     * Returns false for a null device or address, an SCS link that is already connected, or an
     * IOException from the accessory call. Otherwise it returns true, even when the accessory
     * manager is still null, which leaves the state at CONNECTING.
     */
    private boolean connect(WearableDevice device, Bundle payload) {

        if (device == null) {
            DLog.d_service(TAG, "[CMSCS]Device is null");
            return false;
        }
        String address = device.getAddress();
        if (address == null) {
            DLog.d_service(TAG, "[CMSCS]Device address is null");
            return false;
        }

        DLog.d_service(TAG, "[CMSCS]SCS connect(" + device.getAddress() + ")");

        // An already-connected SCS link returns false without touching the stored state.
        if (getConnectionManager().getWearableState().isConnected(device, BTEvent.ServiceType.SCS)) {
            DLog.d_service(TAG, "[CMSCS] Already Connected!!");
            return false;
        } else {
            // State becomes CONNECTING before the accessory call, and DISCONNECTED again if that
            // call throws.
            getConnectionManager().getWearableState().setConnectedState(device, BTEvent.ServiceType.SCS, BTEvent.ServiceState.CONNECTING);
            DLog.d_service(TAG, "[CMSCS]SCS Connection state changed to CONNECTING");
        }

        if (mAccessoryManager != null) {
            DLog.d_service(TAG, "SAAccessoryManager.connect(SCS) : " + address);
            try {
                getConnectionManager().getConnectionController().showToast("SCS Connection Requested(CM)");
                mAccessoryManager.connect(address, 16);
            } catch (IOException e) {
                DLog.w_service(TAG, "[CMSCS] SAAccessoryManager.connect(SCS) exception");
                getConnectionManager().getWearableState().setConnectedState(device, BTEvent.ServiceType.SCS, BTEvent.ServiceState.DISCONNECTED);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for a null device or address, or when SCS is already disconnected. Otherwise
     * it marks DISCONNECTING and returns true whether or not the accessory call succeeds.
     */
    private boolean disconnect(WearableDevice device, Bundle payload) {

        if (device == null) {
            DLog.d_service(TAG, "[CMSCS]Device is null");
            return false;
        }
        String address = device.getAddress();
        if (address == null) {
            DLog.d_service(TAG, "[CMSCS]Device address is null");
            return false;
        }
        // Removing the waiting info first means a disconnect also drops any connect that was
        // deferred for lack of network.
        getConnectionManager().getServiceController().removeSCSWaitingConnectionInfo(device.getAddress());
        DLog.d_service(TAG, "[CMSCS]SCS disconnect(" + address + ")");

        if (getConnectionManager().getWearableState().isDisconnected(device, BTEvent.ServiceType.SCS)) {
            DLog.d_service(TAG, "[CMSCS] Already Disconnected!!");
            // The flag is cleared before the command is sent, so a second disconnect on the same
            // device does not request the reconnect again.
            if (getConnectionManager().getConnectionController().isRemoteflagEnable(device) == true) {
                getConnectionManager().getConnectionController().setRemoteflag(device, false);
                Bundle bundle = new Bundle();
                Bundle deviceBundle = BluetoothDeviceConverter.convertToItemBundle(device);
                bundle.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", deviceBundle);
                // Service type ALL asks the connection manager to bring back SPP and HFP now that
                // SCS is down.
                bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", BTEvent.ServiceType.ALL.name());
                DLog.d_service(TAG, "[CMSCS] establish connection with BT Profile(SPP & HFP) after SCS disconnected");
                getConnectionManager().requestCommand(CMCommand.CMD_CONNECT, bundle);
            }
            return false;
        } else {
            getConnectionManager().getWearableState().setConnectedState(device, BTEvent.ServiceType.SCS, BTEvent.ServiceState.DISCONNECTING);
            DLog.d_service(TAG, "[CMSCS]SCS Connection state changed to DISCONNECTING");
        }
        if (mAccessoryManager != null) {
            DLog.d_service(TAG, "SAAccessoryManager.disconnect(SCS) : " + address);
            try {
                getConnectionManager().getConnectionController().showToast("SCS Disconnection Requested(CM)");
                mAccessoryManager.disconnect(address, 16);
            } catch (IOException e) {
                DLog.w_service(TAG, "[CMSCS] SAAccessoryManager.disconnect(SCS) exception");
            }
        }
        return true;
    }

}
