/*
 * Sends and receives the CONNECTION_INFO_NOTIFY broadcast, which carries a device address and
 * name. notifyConnectionDeviceInfo tags outgoing intents with SENDER_TAG "CM". onReceive drops
 * intents carrying that tag, so only notifications from other senders are handled. Handling means
 * logging the device and whether ConnectionManager.getInstance returns an instance, and nothing
 * more.
 */
package com.sec.android.service.connectionmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.android.service.connectionmanager.ConnectionManager;
import com.sec.android.service.connectionmanager.util.DLog;

public class ConnectionManagerNotifier extends BroadcastReceiver {

	private static final String TAG = "ConnectionManagerNotifier";
	private static final String ACTION_CONNECTION_INFO_NOTIFY = "com.sec.android.service.connectionmanager.action.CONNECTION_INFO_NOTIFY";
	
	private static final String EXTRA_SENDER_TAG = "com.sec.android.service.connectionmanager.extra.SENDER_TAG";
	private static final String SENDER_TAG = "CM";
	private static final String EXTRA_ADDRESS = "com.sec.android.service.connectionmanager.extra.ADDRESS";
	private static final String EXTRA_NAME = "com.sec.android.service.connectionmanager.extra.NAME";
	
	public ConnectionManagerNotifier() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action != null && action.equals(ACTION_CONNECTION_INFO_NOTIFY)) {
			String sender = intent.getStringExtra(EXTRA_SENDER_TAG);

			// An intent with no sender tag gives null here and is still processed, because the
			// check calls equals on the constant.
			if(SENDER_TAG.equals(sender)) return;

			String address = intent.getStringExtra(EXTRA_ADDRESS);
			String name = intent.getStringExtra(EXTRA_NAME);

			DLog.d_service(TAG, "Receive the ACTION_CM_NOTIFY from "+sender+" : "+address+"("+name+")");

			// The result is only logged. No work is handed to the manager from here.
			ConnectionManager cm = ConnectionManager.getInstance();
			if(cm == null) {
				DLog.d_service(TAG, "[dev_a] Connection Manager is not running..");
			} else {
				DLog.d_service(TAG, "[dev_a] Connection Manager is running..");
			}
		}

	}

	/**
	 * Returns false only for a null context. Otherwise it returns true once sendBroadcast is
	 * called, whatever happens to delivery.
	 */
	public static boolean notifyConnectionDeviceInfo(Context context, String address, String name) {
		boolean result = false;
		if(context == null)  return result;
	
		Intent intent = new Intent(ACTION_CONNECTION_INFO_NOTIFY);
		intent.putExtra(EXTRA_SENDER_TAG, SENDER_TAG);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_NAME, name);

		DLog.d_service(TAG, "notify the device info : "+address+"("+name+")");
		context.sendBroadcast(intent);
		return true;
	}
};
