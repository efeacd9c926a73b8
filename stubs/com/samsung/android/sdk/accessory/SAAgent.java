/*
 * Stand-in for the accessory SDK's SAAgent, written for this project from its callers: an Android
 * service that finds its peer agent on an attached watch and opens a socket to it, through the
 * accessory framework stand-in (SAAccessoryFramework). Answers come on the main thread.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.accessory.api.SAAccessory;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
	public static final int PEER_AGENT_FOUND = 0;
	public static final int FINDPEER_SERVICE_NOT_FOUND = 1794;
	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE = 1030;

	private final String mName;
	private final Class<? extends SASocket> mSocketClass;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		mName = name;
		mSocketClass = socketClass;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SAAccessoryFramework framework = SAAccessoryFramework.getInstance();
		if (framework != null) {
			framework.registerAgent(this);
		}
	}

	@Override
	public void onDestroy() {
		SAAccessoryFramework framework = SAAccessoryFramework.getInstance();
		if (framework != null) {
			framework.unregisterAgent(this);
		}
		super.onDestroy();
	}

	/**
	 * Only the first attached accessory is checked, and a peer agent is taken to be on it without
	 * asking the watch. The SDK instead looks for a matching service on the accessory.
	 */
	public void findPeerAgents() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				SAAccessoryFramework framework = SAAccessoryFramework.getInstance();
				SAAccessory peer = (framework == null) ? null : framework.findPeerAccessory();
				if (peer == null) {
					onFindPeerAgentResponse(null, FINDPEER_SERVICE_NOT_FOUND);
				} else {
					onFindPeerAgentResponse(new SAPeerAgent(peer), PEER_AGENT_FOUND);
				}
			}
		});
	}

	/**
	 * The socket opens at once, without the peer agent having to accept, unlike the SDK. Any
	 * failure, even a socket class that can't be built, reports
	 * CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE.
	 */
	public void requestServiceConnection(final SAPeerAgent peerAgent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				SAAccessoryFramework framework = SAAccessoryFramework.getInstance();
				SASocket socket = newSocket();
				if (framework != null && socket != null && peerAgent != null
						&& framework.openSocket(socket, peerAgent.getAccessory())) {
					onServiceConnectionResponse(socket, CONNECTION_SUCCESS);
				} else {
					onServiceConnectionResponse(null, CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE);
				}
			}
		});
	}

	/**
	 * The socket class may be an inner class of the agent, whose constructor takes the agent.
	 */
	private SASocket newSocket() {
		try {
			for (Constructor<?> constructor : mSocketClass.getDeclaredConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				constructor.setAccessible(true);
				if (types.length == 0) {
					return (SASocket) constructor.newInstance();
				} else if (types.length == 1 && types[0].isInstance(this)) {
					return (SASocket) constructor.newInstance(this);
				}
			}
		} catch (Exception e) {
			Log.w(mName, "can't create the socket: " + e);
		}
		return null;
	}

	protected void onError(String errorMessage, int errorCode) {
	}

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	protected abstract void onServiceConnectionResponse(SASocket socket, int result);
}
