/*
 * Starts the ConnectionManager service in response to two broadcasts. At boot it starts only when
 * the saved global Bluetooth setting reads as on; whenever the adapter reports STATE_ON it starts
 * it with a STATE_ON extra on the intent. The boot path stores the receiver's context in
 * mBootCompContext. If no ContentResolver is available yet, it posts a one-second delayed message
 * to selfHandler, which runs the boot start again, so the settings read is retried until a
 * resolver appears or the counter check stops it.
 */
package com.sec.android.service.connectionmanager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.sec.android.service.connectionmanager.util.DLog;

public class ServiceLauncher extends BroadcastReceiver {
	private static String TAG = "[CM]ServiceLauncher";
	private ContentResolver mContentResolver = null;
	private final int BLUETOOTH_ON = 1;
	private static final int MSG_CONTENT_RESOLVER_RETRY = 1;
	int mContentResolverRetryCount = 0;
	private Context mBootCompContext = null;

	/**
	 * Built with the no-argument Handler constructor, so its messages run on the Looper of the
	 * thread that created the receiver.
	 */
	private Handler selfHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONTENT_RESOLVER_RETRY:
				// Once the counter is 30 or more, the retry chain ends and only logs.
				if (mContentResolverRetryCount < 30) {
					StartConnectionManagerService();
				} else {
					DLog.d_service(TAG,
							" failed to initialize CM as Content Resolver is not available");
				}
				break;

			default:
				break;
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void StartConnectionManagerService() {
		DLog.d_service(TAG, "BOOT_COMPLETED event received");
		// Defaults to starting the service, so on releases before JELLY_BEAN_MR1, where
		// Settings.Global is not read, the service always starts at boot.
		boolean bColdBoot = true;
		// init the value.
		int BluetoothBootState = 0;

		if (mContentResolver == null)
			mContentResolver = mBootCompContext.getContentResolver();

		if (mContentResolver == null) {
			DLog.d_service(TAG,
					" Unable to retrieve ContentResolver, Trying after 1 sec delay, trial count = "
							+ mContentResolverRetryCount);
			Message msg = selfHandler.obtainMessage(MSG_CONTENT_RESOLVER_RETRY);
			selfHandler.sendMessageDelayed(msg, 1000); // 1 sec delay
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				BluetoothBootState = Settings.Global.getInt(mContentResolver,
						Settings.Global.BLUETOOTH_ON, 0);

				// The setting is read with a default of 0, so a missing value counts as off. For
				// example, a stored 1 starts the service, while 0 or any other value leaves it
				// stopped.
				if (BluetoothBootState == BLUETOOTH_ON) {
					bColdBoot = true;
				} else {
					bColdBoot = false;
				}
			}
			if (bColdBoot) {
				ComponentName cName = new ComponentName(
						mBootCompContext.getPackageName(),
						ConnectionManager.class.getName());

				// startService returns null when no matching service component is found, which is
				// logged as a warning.
				if (mBootCompContext.startService(new Intent().setComponent(
						cName)) == null) {
					DLog.w_service(TAG, "Could not start service "
							+ cName.toString());
				} else {
					DLog.d_service(TAG, "Connection Manager Started");
				}
			} else {
				DLog.d_service(TAG,
						"Connection Manager is Not Started as saved BT state is OFF");
			}

		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			mBootCompContext = context;
			StartConnectionManagerService();
		} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
				&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {

			DLog.d_service(TAG,
					" BluetoothAdapter ACTION_STATE_CHANGED (STATE_ON) event received..");
			ComponentName cName = new ComponentName(context.getPackageName(),
					ConnectionManager.class.getName());

			Intent startIntent = new Intent().setComponent(cName);
			startIntent.putExtra("STATE_ON", true);
			if (context.startService(startIntent) == null) {
				DLog.w_service(TAG,
						"Could not start service " + cName.toString());
			} else {
				DLog.d_service(TAG, "Connection Manager Started");
			}
		}
	}
}
