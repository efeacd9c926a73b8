/*
 * Client for the accessory framework's generic service, built around one shared instance.
 * getDefaultInstance binds to the service and blocks until the static connection callback has
 * asked the service for a client id. Every later request goes through the binder proxy's
 * sendCommand as the client id, a command code and a Bundle, and the reply Bundle carries a status
 * code. Proxy, client id and event receiver are shared between the callers and the connection
 * callbacks, and release ends the framework connection and resets them so that the next
 * getDefaultInstance binds again.
 */
package com.samsung.accessory.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.List;

public class SAGenericAdapter {

    private static final String TAG = SAGenericAdapter.class.getSimpleName();

    /**
     * Compared against the reply's status; callers that read the status with a default of -1 count
     * a missing status as failure.
     */
    private static final int STATUS_SUCCESS = 0;

    /**
     * Command codes, passed as the second argument of sendCommand.
     */
    private static final int COMMAND_MAKE_FW_CONNECTION = 1;

    private static final int COMMAND_CONNECT = 2;

    private static final int COMMAND_DISCONNECT = 3;

    private static final int COMMAND_GET_CONNECTED_ACCESSORIES = 4;

    private static final int COMMAND_TERMINATE_FW_CONNECTION = 5;

    private static final int COMMAND_ADD_ACCESSRY_CALLBACK = 6;

    /**
     * Bundle keys used in requests and replies.
     */
    private static final String EXTRA_STATUS_CODE = "statusCode";

    private static final String EXTRA_CLIENT_ID = "clientId";

    private static final String EXTRA_PACKAGE_NAME = "packageName";

    private static final String EXTRA_CONNECTED_ACCESSORIES = "connectedAccessories";

    private static final String EXTRA_TRANSPORT_ADDRESS = "address";

    private static final String EXTRA_TRANSPORT_TYPE = "transportType";

    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";

    private static final String EXTRA_ERROR_CODE = "errorCode";

    private static final int ERROR_INVALID_PARAM = 1;

    private static final int ERROR_NO_ADMIN_PERMISSION = 2;

    /**
     * Created lazily by getDefaultInstance and read directly by the static connection callbacks,
     * so it must exist before any bind starts.
     */
    private static SAGenericAdapter mOnlyInstance;

    /**
     * Null while not bound or after a failed, lost or released connection; the command methods
     * then skip the remote call and return their failure value.
     */
    private ISAGenFrameworkManager mProxy;

    /**
     * -1 means there is no framework connection. getDefaultInstance keeps waiting while the id
     * holds this value and onServiceConnected has not answered yet.
     */
    private long mClientId = -1;

    /**
     * Set once onServiceConnected has asked for a client id, whether one came or not, so that
     * getDefaultInstance stops waiting.
     */
    private boolean mConnectionAnswered;

    private Context mContext;

    /**
     * Kept so that a new connection can register it again and so that it can be told when the
     * service disconnects.
     */
    private ResultReceiver mAccessoryEventReceiver;

    private SAGenericAdapter() {
    };

    /**
     * Static and shared, so each bind and unbind uses this same object and its callbacks always
     * act on mOnlyInstance.
     */
    static ServiceConnection mGenericConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Disconnected from Generic service");
            // Clearing the proxy makes the next getDefaultInstance bind again.
            mOnlyInstance.mProxy = null;
            mOnlyInstance.mClientId = -1;
            if (mOnlyInstance.mAccessoryEventReceiver != null) {
                // Result code 2048 tells the receiver that the framework service went away
                mOnlyInstance.mAccessoryEventReceiver.send(2048,
                        new Bundle());
            }
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mOnlyInstance.mProxy = ISAGenFrameworkManager.Stub.asInterface(service);

            Bundle data = new Bundle();
            data.putString(EXTRA_PACKAGE_NAME, mOnlyInstance.mContext.getPackageName());

            try {
                if (mOnlyInstance.mProxy != null) {
                    // The client id is -1 here because none has been given yet; the service
                    // answers with the new id under EXTRA_CLIENT_ID.
                    Bundle reply = mOnlyInstance.mProxy.sendCommand(-1, COMMAND_MAKE_FW_CONNECTION, data);
                    if (reply.containsKey(EXTRA_CLIENT_ID)) {
                        mOnlyInstance.mClientId = reply.getLong(EXTRA_CLIENT_ID);
                        if (mOnlyInstance.mAccessoryEventReceiver != null) {
                            // Re-registers a receiver stored earlier, for example one set before a
                            // reconnect.
                            mOnlyInstance.registerAccessoryCallback(mOnlyInstance.mAccessoryEventReceiver);
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            if (mOnlyInstance.mClientId == -1) {
                // Without a client id the bind counts as failed; the next getDefaultInstance binds
                // again.
                mOnlyInstance.mProxy = null;
            }

            Log.d(TAG, "Client ID:" + mOnlyInstance.mClientId);
            // Wake up the thread waiting in getDefaultInstance()
            synchronized (mOnlyInstance) {
                mOnlyInstance.mConnectionAnswered = true;
                mOnlyInstance.notifyAll();
                Log.i(TAG, "onServiceConnected: Just notified");
            }
        }
    };

    public synchronized static SAGenericAdapter getDefaultInstance(Context context) {
        if (mOnlyInstance == null) {
            mOnlyInstance = new SAGenericAdapter();
        }

        // An existing proxy is reused as is, and the context is only replaced when a new bind is
        // needed.
        if (mOnlyInstance.mProxy == null) {
            mOnlyInstance.mContext = context;
            synchronized (mOnlyInstance) {
                // Reset before binding so that an answer from an earlier bind cannot end this
                // wait.
                mOnlyInstance.mConnectionAnswered = false;
                // A true result only means the bind was started; the proxy arrives later in
                // onServiceConnected.
                boolean isConnected = mOnlyInstance.mContext.bindService(new Intent(
                        ISAGenFrameworkManager.class.getName()).setPackage(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE),
                        mGenericConnection, Context.BIND_AUTO_CREATE);
                if (isConnected) {
                    try {
                        Log.i(TAG, "getDefaultAdapter: About start waiting");
                        // Block until onServiceConnected has asked for a client id
                        while (mOnlyInstance.mClientId == -1 && !mOnlyInstance.mConnectionAnswered) {
                            // wait() releases this instance's monitor so that onServiceConnected
                            // can enter its synchronized block; the loop checks the condition
                            // again after every wake-up.
                            mOnlyInstance.wait();
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                    Log.i(TAG, "getDefaultAdapter: Woken up , Service Connected");
                }
            }
        }
        // Returns null when binding failed, no client id came or the service disconnected.
        return mOnlyInstance.mProxy != null ? mOnlyInstance : null;
    }

    public synchronized boolean registerAccessoryCallback(ResultReceiver accessoryEventReceiver) {
        Log.d(TAG, "Register callback");
        boolean result = false;
        Bundle data = new Bundle();

        // Stored even when there is no proxy yet, so that onServiceConnected registers it once a
        // client id arrives.
        mOnlyInstance.mAccessoryEventReceiver = accessoryEventReceiver;

        // The service gets a copy made by prepareResultReceiver, not the caller's object.
        data.putParcelable(EXTRA_RESULT_RECEIVER, prepareResultReceiver(accessoryEventReceiver));
        if (mProxy != null) {
            try {
                Bundle reply = mProxy.sendCommand(mClientId, COMMAND_ADD_ACCESSRY_CALLBACK, data);
                int status = reply.getInt(EXTRA_STATUS_CODE, -1);
                if (status == STATUS_SUCCESS) {
                    result = true;
                }
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        return result;
    }

    public synchronized int connect(String address, int transportType) {
        // Stays -1 when there is no proxy or the remote call throws; otherwise it is the service's
        // status.
        int status = -1;
        Bundle data = new Bundle();

        data.putString(EXTRA_TRANSPORT_ADDRESS, address);
        data.putInt(EXTRA_TRANSPORT_TYPE, transportType);
        if (mProxy != null) {
            try {
                Bundle reply = mProxy.sendCommand(mClientId, COMMAND_CONNECT, data);
                // With no default given, a missing status reads as 0, which equals STATUS_SUCCESS.
                status = reply.getInt(EXTRA_STATUS_CODE);
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        return status;
    }

    public synchronized int disconnect(String address, int transportType) {
        int status = -1;
        Bundle data = new Bundle();

        data.putString(EXTRA_TRANSPORT_ADDRESS, address);
        data.putInt(EXTRA_TRANSPORT_TYPE, transportType);
        if (mProxy != null) {
            try {
                Bundle reply = mProxy.sendCommand(mClientId, COMMAND_DISCONNECT, data);
                status = reply.getInt(EXTRA_STATUS_CODE);
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        return status;
    }

    public synchronized List<SAAccessory> getConnectedAccessories() {
        // Stays null when there is no proxy, the call throws or the status is not STATUS_SUCCESS.
        List<SAAccessory> list = null;
        Bundle data = new Bundle();

        if (mProxy != null) {
            try {
                Bundle reply = mProxy.sendCommand(mClientId, COMMAND_GET_CONNECTED_ACCESSORIES, data);
                // Without this class loader the reply Bundle could not rebuild the SAAccessory
                // objects in the list.
                reply.setClassLoader(SAAccessory.class.getClassLoader());
                int status = reply.getInt(EXTRA_STATUS_CODE, -1);
                if (status == STATUS_SUCCESS) {
                    list = reply.getParcelableArrayList(EXTRA_CONNECTED_ACCESSORIES);
                }
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        return list;
    }

    /**
     * Static and a no-op when no instance or proxy exists. The instance itself is kept, so a later
     * getDefaultInstance reuses it and binds again.
     */
    public synchronized static void release() {
        Bundle data = new Bundle();

        if (mOnlyInstance != null && mOnlyInstance.mProxy != null) {
            try {
                Bundle reply = mOnlyInstance.mProxy.sendCommand(mOnlyInstance.mClientId,
                        COMMAND_TERMINATE_FW_CONNECTION, data);
                int status = reply.getInt(EXTRA_STATUS_CODE, -1);
                if (status == STATUS_SUCCESS) {
                    Log.d(TAG, "Framework connection terminated successfully.");
                }
            } catch (RemoteException e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
            // Unbinds with the stored context, which is the one given to the last
            // getDefaultInstance call that bound.
            if (mGenericConnection != null && mOnlyInstance.mContext != null) {
                mOnlyInstance.mContext.unbindService(mGenericConnection);
            }
            mOnlyInstance.mProxy = null;
            mOnlyInstance.mClientId = -1;
            // Cleared so that a later connection does not register the old receiver again.
            mOnlyInstance.mAccessoryEventReceiver = null;
        }
    }

    // Round-trips the receiver through a parcel so that only its binder is sent to the service
    private ResultReceiver prepareResultReceiver(ResultReceiver actualReceiver) {
        ResultReceiver receiverForSending = null;
        Parcel parcel = null;
        parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the data just written.
        parcel.setDataPosition(0);
        receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        // The new receiver already holds the binder that was read, so the parcel can go back to
        // the pool.
        parcel.recycle();
        return receiverForSending;
    }
}
