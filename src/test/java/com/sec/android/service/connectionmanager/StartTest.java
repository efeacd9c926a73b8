/*
 * Covers the service's start-up and binding paths and the CVMessage parcel format. The tests boot
 * a PhoneHost under different Bluetooth states and then probe the bound interface. A request to a
 * service that has not initialized fails with RemoteException. A bluetooth-on broadcast has to be
 * followed by phone.startService() before requests succeed. Other tests check that events
 * published after onDestroy are dropped and that a message survives a Parcel round trip whole.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.IConnectionManager;
import com.sec.android.api.iface.message.CMCommand;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void bootWithBluetoothOnStartsTheServiceThatListsTheBondedWatch() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);

		IConnectionManager cm = phone.boot();

		CVMessage answer = cm.requestSync("test", phone.message(CMCommand.CMD_GET_BONDED_DEVICES, null));
		assertEquals(3, answer.getMsgType());
		List<Bundle> devices = answer.getBundle().getParcelableArrayList("BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST");
		assertEquals(1, devices.size());
		assertEquals(WATCH, devices.get(0).getString("BUNDLE_STRING_ADDRESS"));
		// The device bundle holds the very BluetoothDevice the host bonded, not just its address.
		assertEquals(watch, devices.get(0).getParcelable("BUNDLE_PARCELABLE_BLUETOOTHDEVICE"));
	}

	@Test
	public void bootWithTheSavedBluetoothSettingOffStartsNothing() throws Exception {
		// The saved global Bluetooth setting, not the adapter, decides at boot; with 0 there is no
		// binder and no service.
		Settings.Global.putInt(phone.context.getContentResolver(), Settings.Global.BLUETOOTH_ON, 0);

		assertNull(phone.boot());
		assertNull(phone.service);
	}

	@Test
	public void bluetoothTurningOnStartsTheServiceThatThenInitializes() throws Exception {
		phone.bondedWatch(WATCH);
		// With the adapter off the service is bound but not initialized, so its requests throw.
		shadowOf(phone.adapter).setEnabled(false);
		IConnectionManager cm = phone.boot();
		assertThrows(RemoteException.class, () -> cm.requestSync("test", phone.message(CMCommand.CMD_GET_BONDED_DEVICES, null)));

		phone.adapterState(BluetoothAdapter.STATE_ON);
		// The STATE_ON broadcast only queues a start intent carrying STATE_ON true;
		// phone.startService() must deliver it before the service initializes.
		Intent started = shadowOf(phone.context).peekNextStartedService();
		assertEquals(true, started.getBooleanExtra("STATE_ON", false));
		phone.startService();

		assertNotNull(cm.requestSync("test", phone.message(CMCommand.CMD_GET_BONDED_DEVICES, null)));
	}

	@Test
	public void aServiceThatBluetoothNeverLetInitializeEndsWithoutInitializing() throws Exception {
		shadowOf(phone.adapter).setEnabled(false);
		IConnectionManager cm = phone.boot();

		// The service ends before Bluetooth comes on. The 1000 ms advance lets any pending start
		// work run, and the test checks that this work does not initialize the ended service.
		phone.service.onDestroy();
		phone.service = null;
		shadowOf(phone.adapter).setEnabled(true);
		phone.advance(1000);

		assertThrows(RemoteException.class, () -> cm.requestSync("test", phone.message(CMCommand.CMD_GET_BONDED_DEVICES, null)));
	}

	@Test
	public void anEventPublishedAfterTheServiceEndedIsDropped() throws Exception {
		phone.boot();
		MessagePublisher publisher = phone.service.getMessagePublisher();
		int published = phone.events.size();
		phone.service.onDestroy();
		phone.service = null;
		// The publisher is a thread that ends after onDestroy; joining first makes sure the putQ
		// below reaches a publisher that has stopped.
		publisher.join(5000);

		publisher.putQ(new CVMessage(4, CMCommand.EVENT_CM_SERVICE_STATE, new Bundle()));
		phone.settle();

		// The event count is unchanged, so the late message reached no subscriber.
		assertEquals(published, phone.events.size());
	}

	@Test
	public void bindingWithoutAnActionGivesNoBinder() throws Exception {
		phone.boot();

		// Only an intent with PhoneHost.ACTION gets a binder; an empty intent gets null.
		assertNull(phone.bind(new Intent()));
		assertNotNull(phone.bind(new Intent(PhoneHost.ACTION)));
	}

	@Test
	public void aMessageTravelsWholeThroughAParcel() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", "HFP");
		CVMessage message = new CVMessage(2, CMCommand.CMD_GET_SERVICE_STATE, bundle);
		message.setMsgID(42);
		message.setMessenger(phone.messenger);

		Parcel parcel = Parcel.obtain();
		message.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before reading, or CREATOR would read from the
		// end of the written data.
		parcel.setDataPosition(0);
		CVMessage read = CVMessage.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(2, read.getMsgType());
		assertEquals(CMCommand.CMD_GET_SERVICE_STATE, read.getCmdID());
		assertEquals(42, read.getMsgID());
		assertEquals("HFP", read.getBundle().getString("BUNDLE_CMKEY_STRING_SERVICETYPE"));
		// The messenger travels with the message, so replies can go back to the sender after the
		// parcel.
		assertEquals(phone.messenger, read.getMessenger());
	}
}
