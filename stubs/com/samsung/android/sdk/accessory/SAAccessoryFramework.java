/*
 * Plain stand-in for the accessory framework service (package com.samsung.accessory), written for
 * this project. The real framework commands the watch and is not rebuilt. This one keeps what the
 * calls leave behind: the clients of ISAGenFrameworkManager (SAGenericAdapter) and their result
 * receivers, the attached accessories, the registered agents (SAAgent) and their open sockets,
 * and what the phone sent to the watch. The watch's part (its bytes, its link going down, its
 * errors) is played by the tests through its public members.
 */
package com.samsung.android.sdk.accessory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.SAAccessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SAAccessoryFramework extends ISAGenFrameworkManager.Stub {
	private static final String ADMIN_PERMISSION = "com.samsung.accessory.permission.ACCESSORY_FRAMEWORK_ADMIN";

	// ISAGenFrameworkManager commands, as SAGenericAdapter sends them
	private static final int COMMAND_MAKE_FW_CONNECTION = 1;
	private static final int COMMAND_CONNECT = 2;
	private static final int COMMAND_DISCONNECT = 3;
	private static final int COMMAND_GET_CONNECTED_ACCESSORIES = 4;
	private static final int COMMAND_TERMINATE_FW_CONNECTION = 5;
	private static final int COMMAND_ADD_ACCESSORY_CALLBACK = 6;

	private static final int STATUS_SUCCESS = 0;
	private static final int ERROR_INVALID_PARAM = 1;
	private static final int ERROR_NO_ADMIN_PERMISSION = 2;

	// results sent to the registered receivers
	private static final int DEVICE_ATTACHED = 114;
	private static final int DEVICE_DETACHED = 115;

	/** Reason a socket is lost when its accessory goes away. */
	private static final int DEVICE_DETACHED_REASON = 521;

	private static SAAccessoryFramework sInstance = null;

	private final Context mContext;
	private long mNextClientId = 1;
	private long mNextAccessoryId = 1;
	private final HashMap<Long, String> mClientPackages = new HashMap<Long, String>();
	private final HashMap<Long, ResultReceiver> mReceivers = new HashMap<Long, ResultReceiver>();
	private final LinkedHashMap<String, SAAccessory> mAccessories = new LinkedHashMap<String, SAAccessory>();
	private final ArrayList<SAAgent> mAgents = new ArrayList<SAAgent>();
	private final HashMap<SASocket, String> mSockets = new HashMap<SASocket, String>();
	private final ArrayList<byte[]> mSentToWatch = new ArrayList<byte[]>();

	private SAAccessoryFramework(Context context) {
		mContext = context;
	}

	/**
	 * Starts a new framework, with nothing attached; it replaces the one before.
	 */
	public static synchronized SAAccessoryFramework start(Context context) {
		sInstance = new SAAccessoryFramework(context);
		return sInstance;
	}

	public static synchronized SAAccessoryFramework getInstance() {
		return sInstance;
	}

	@Override
	public Bundle sendCommand(long clientId, int command, Bundle data) {
		Bundle reply = new Bundle();
		int status = STATUS_SUCCESS;
		synchronized (this) {
			if (command == COMMAND_MAKE_FW_CONNECTION) {
				long id = mNextClientId++;
				mClientPackages.put(id, data.getString("packageName"));
				reply.putLong("clientId", id);
			} else if (!mClientPackages.containsKey(clientId)) {
				status = ERROR_INVALID_PARAM;
			} else if (command == COMMAND_ADD_ACCESSORY_CALLBACK) {
				mReceivers.put(clientId, (ResultReceiver) data.getParcelable("resultReceiver"));
			} else if (command == COMMAND_GET_CONNECTED_ACCESSORIES) {
				reply.putParcelableArrayList("connectedAccessories", new ArrayList<SAAccessory>(mAccessories.values()));
			} else if (command == COMMAND_TERMINATE_FW_CONNECTION) {
				mClientPackages.remove(clientId);
				mReceivers.remove(clientId);
			} else if ((command != COMMAND_CONNECT && command != COMMAND_DISCONNECT)
					|| data.getString("address") == null) {
				status = ERROR_INVALID_PARAM;
			} else if (mContext.getPackageManager().checkPermission(ADMIN_PERMISSION,
					mClientPackages.get(clientId)) != PackageManager.PERMISSION_GRANTED) {
				status = ERROR_NO_ADMIN_PERMISSION;
			} else if (command == COMMAND_CONNECT) {
				status = attach(data.getString("address"), data.getInt("transportType"));
			} else if (mAccessories.containsKey(data.getString("address"))) {
				detach(data.getString("address"), SAAccessoryManager.ACCESSORY_DISCONNECTED_NORMAL);
			} else {
				status = SAAccessoryManager.ERROR_ACCESSORY_NOT_CONNECTED;
			}
		}
		reply.putInt("statusCode", status);
		return reply;
	}

	/**
	 * The watch's accessory attaches, on a client's connect or on its own. Only a watch bonded
	 * with this phone attaches.
	 */
	public synchronized int attach(String address, int transportType) {
		BluetoothDevice device = null;
		for (BluetoothDevice bonded : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			if (bonded.getAddress().equals(address)) {
				device = bonded;
			}
		}
		if (device == null) {
			return SAAccessoryManager.ERROR_ACCESSORY_NOT_PAIRED;
		}
		SAAccessory accessory = new SAAccessory(mNextAccessoryId++, address, device.getName(), transportType, null, null);
		mAccessories.put(address, accessory);
		notifyReceivers(DEVICE_ATTACHED, accessory, new Bundle());
		return STATUS_SUCCESS;
	}

	private void notifyReceivers(int resultCode, SAAccessory accessory, Bundle result) {
		Parcel parcel = Parcel.obtain();
		accessory.writeToParcel(parcel, 0);
		result.putByteArray("accessory", parcel.marshall());
		parcel.recycle();
		for (ResultReceiver receiver : new ArrayList<ResultReceiver>(mReceivers.values())) {
			if (receiver != null) {
				receiver.send(resultCode, result);
			}
		}
	}

	// The agents' side

	synchronized void registerAgent(SAAgent agent) {
		mAgents.add(agent);
	}

	synchronized void unregisterAgent(SAAgent agent) {
		mAgents.remove(agent);
	}

	/**
	 * The first attached accessory, or null when none is.
	 */
	synchronized SAAccessory findPeerAccessory() {
		return mAccessories.isEmpty() ? null : mAccessories.values().iterator().next();
	}

	synchronized boolean openSocket(SASocket socket, SAAccessory peer) {
		if (peer == null || !mAccessories.containsKey(peer.getAddress())) {
			return false;
		}
		mSockets.put(socket, peer.getAddress());
		return true;
	}

	/**
	 * Keeps what the phone sends for the watch.
	 */
	synchronized void send(SASocket socket, int channelId, byte[] data) throws IOException {
		if (!mSockets.containsKey(socket)) {
			throw new IOException("socket is not connected");
		}
		mSentToWatch.add(data.clone());
	}

	// The watch's side

	/**
	 * What the phone sent to the watch since the last call, oldest first.
	 */
	public synchronized List<byte[]> takeSentToWatch() {
		List<byte[]> sent = new ArrayList<byte[]>(mSentToWatch);
		mSentToWatch.clear();
		return sent;
	}

	/**
	 * The watch's bytes, handed to every open socket.
	 */
	public void sendToPhone(int channelId, byte[] data) {
		ArrayList<SASocket> sockets;
		synchronized (this) {
			sockets = new ArrayList<SASocket>(mSockets.keySet());
		}
		for (SASocket socket : sockets) {
			socket.onReceive(channelId, data);
		}
	}

	/**
	 * The accessory goes away for the given reason: the clients hear it, and its sockets are lost.
	 */
	public void detach(String address, int reason) {
		ArrayList<SASocket> lost = new ArrayList<SASocket>();
		SAAccessory accessory;
		synchronized (this) {
			accessory = mAccessories.remove(address);
			for (SASocket socket : new ArrayList<SASocket>(mSockets.keySet())) {
				if (address.equals(mSockets.get(socket))) {
					mSockets.remove(socket);
					lost.add(socket);
				}
			}
		}
		if (accessory != null) {
			Bundle result = new Bundle();
			result.putInt("errorcode", reason);
			notifyReceivers(DEVICE_DETACHED, accessory, result);
		}
		for (SASocket socket : lost) {
			socket.onServiceConnectionLost(DEVICE_DETACHED_REASON);
		}
	}

	/**
	 * An error of an attached accessory, as the clients hear it.
	 */
	public void reportAccessoryError(String address, int errorCode) {
		SAAccessory accessory;
		synchronized (this) {
			accessory = mAccessories.get(address);
		}
		if (accessory != null) {
			notifyReceivers(errorCode, accessory, new Bundle());
		}
	}

	/**
	 * An error of the agents' connection, as the agents hear it.
	 */
	public void reportAgentError(String errorMessage, int errorCode) {
		ArrayList<SAAgent> agents;
		synchronized (this) {
			agents = new ArrayList<SAAgent>(mAgents);
		}
		for (SAAgent agent : agents) {
			agent.onError(errorMessage, errorCode);
		}
	}
}
