/*
 * Stand-in for the accessory SDK's SASocket, written for this project from its callers: the
 * service connection between an agent and its peer agent on the watch, carried by the accessory
 * framework stand-in (SAAccessoryFramework).
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	private final String mName;

	protected SASocket(String name) {
		mName = name;
	}

	public void send(int channelId, byte[] data) throws IOException {
		SAAccessoryFramework framework = SAAccessoryFramework.getInstance();
		if (framework == null) {
			throw new IOException(mName + ": no accessory framework");
		}
		framework.send(this, channelId, data);
	}

	public abstract void onError(int channelId, String errorMessage, int errorCode);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);
}
