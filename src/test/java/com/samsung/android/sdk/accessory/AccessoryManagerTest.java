/*
 * Tests the accessory manager on the host that PhoneHost provides. The tests cover creation
 * checks, connect and disconnect, argument and permission checks, the list of attached
 * accessories, the framework's service going away, a framework that gives no client id, and
 * parceling of the V2 wrappers. The listener turns each callback into a string in heard, so each
 * test compares one list with the callbacks it expects, in order. manager() waits until the
 * listener is registered before returning.
 */
package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcel;

import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAAccessoryV2;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.api.SAServiceDescriptionV2;
import com.samsung.accessory.api.SASdkConfig;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.sec.android.service.connectionmanager.PhoneHost;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccessoryManagerTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	private final PhoneHost phone = new PhoneHost();
	/**
	 * CopyOnWriteArrayList lets callbacks append from any thread while the test thread reads.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private final SAAccessoryManager.AccessoryEventListener listener = new SAAccessoryManager.AccessoryEventListener() {
		@Override
		public void onAccessoryConnected(SAPeerAccessory peer) {
			heard.add("connected " + peer.getAddress());
		}

		@Override
		public void onAccessoryDisconnected(SAPeerAccessory peer, int reason) {
			heard.add("disconnected " + peer.getAddress() + " " + reason);
		}

		@Override
		public void onError(SAPeerAccessory peer, int error) {
			heard.add("error " + (peer == null ? null : peer.getAddress()) + " " + error);
		}
	};

	@After
	public void tearDown() {
		phone.shutdown();
	}

	private SAAccessoryManager manager() throws Exception {
		SAAccessoryManager manager = SAAccessoryManager.getDefaultInstance(phone.context, listener);
		// Without this wait, an event caused right after creation could arrive before the listener
		// is registered and go unheard.
		phone.awaitAccessoryListener();
		return manager;
	}

	private void installFramework(int versionCode) {
		PackageInfo framework = new PackageInfo();
		framework.packageName = "com.samsung.accessory";
		framework.versionCode = versionCode;
		shadowOf(phone.context.getPackageManager()).installPackage(framework);
	}

	@Test
	public void anInstanceNeedsTheFrameworkAtVersionTwo() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> SAAccessoryManager.getDefaultInstance(null, listener));
		assertThrows(IllegalArgumentException.class, () -> SAAccessoryManager.getDefaultInstance(phone.context, null));
		// A package name that is not installed makes creation fail with type 2. The finally block
		// restores the static name so later tests find the framework.
		SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE = "com.samsung.accessory.missing";
		try {
			assertEquals(2, assertThrows(SsdkUnsupportedException.class, () -> SAAccessoryManager.getDefaultInstance(phone.context, listener)).getType());
		} finally {
			SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE = "com.samsung.accessory";
		}
		installFramework(1);
		// Installed at versionCode 1, the framework is found but refused with type 3.
		assertEquals(3, assertThrows(SsdkUnsupportedException.class, () -> SAAccessoryManager.getDefaultInstance(phone.context, listener)).getType());

		installFramework(2);
		// At version 2 creation works, and an attach then reaches the listener as one connected
		// callback.
		manager();
		phone.bondedWatch(WATCH);
		phone.framework.attach(WATCH, SAAccessoryManager.TRANSPORT_BT);
		assertEquals(List.of("connected " + WATCH), heard);
	}

	@Test
	public void connectAndDisconnectAreHeardByTheListener() throws Exception {
		phone.bondedWatch(WATCH);
		SAAccessoryManager manager = manager();

		manager.connect(WATCH, SAAccessoryManager.TRANSPORT_BT);
		manager.disconnect(WATCH, SAAccessoryManager.TRANSPORT_BT);

		// disconnect reports the reason ACCESSORY_DISCONNECTED_NORMAL, and both calls are heard in
		// call order.
		assertEquals(List.of("connected " + WATCH, "disconnected " + WATCH + " " + SAAccessoryManager.ACCESSORY_DISCONNECTED_NORMAL), heard);
	}

	@Test
	public void refusedAndMalformedRequestsThrow() throws Exception {
		phone.bondedWatch(WATCH);
		SAAccessoryManager manager = manager();

		// An address that was never bonded, and disconnecting a watch that is not connected, both
		// fail with IOException. Lower-case or dotted addresses and an unknown transport fail with
		// IllegalArgumentException.
		assertThrows(IOException.class, () -> manager.connect("10:20:30:40:50:60", SAAccessoryManager.TRANSPORT_BT));
		assertThrows(IOException.class, () -> manager.disconnect(WATCH, SAAccessoryManager.TRANSPORT_BT));
		assertThrows(IllegalArgumentException.class, () -> manager.connect("a0:b1:c2:d3:e4:f5", SAAccessoryManager.TRANSPORT_BT));
		assertThrows(IllegalArgumentException.class, () -> manager.connect("A0.B1.C2.D3.E4.F5", SAAccessoryManager.TRANSPORT_BT));
		assertThrows(IllegalArgumentException.class, () -> manager.connect(WATCH, 9));

		// Emptying the app's requested permissions makes the same valid connect fail with
		// SecurityException.
		shadowOf(phone.context.getPackageManager()).getInternalMutablePackageInfo(phone.context.getPackageName())
				.requestedPermissions = new String[0];
		assertThrows(SecurityException.class, () -> manager.connect(WATCH, SAAccessoryManager.TRANSPORT_BT));
		// None of the refused calls reaches the listener.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void theAttachedAccessoriesAreListedUntilRelease() throws Exception {
		phone.bondedWatch(WATCH);
		SAAccessoryManager manager = manager();
		manager.connect(WATCH, SAAccessoryManager.TRANSPORT_BT);

		List<SAPeerAccessory> accessories = manager.getConnectedAccessories();
		assertEquals(1, accessories.size());
		assertEquals(WATCH, accessories.get(0).getAddress());
		assertEquals(SAAccessoryManager.TRANSPORT_BT, accessories.get(0).getTransportType());

		manager.release();
		// release unbinds the service connection the manager had bound.
		assertEquals(1, shadowOf(phone.context).getUnboundServiceConnections().size());
		heard.clear();
		// Creating the manager again after release still hears events, and the detach reason 0x101
		// reaches it unchanged.
		manager();
		phone.framework.detach(WATCH, 0x101);
		assertEquals(List.of("disconnected " + WATCH + " " + 0x101), heard);
	}

	@Test
	public void theFrameworkGoingAwayIsAFatalError() throws Exception {
		manager();
		// The manager's binding is the first bound connection. Calling onServiceDisconnected on it
		// plays the framework's service dropping the binding.
		ServiceConnection connection = shadowOf(phone.context).getBoundServiceConnections().get(0);

		connection.onServiceDisconnected(new ComponentName("com.samsung.accessory", "com.samsung.accessory.FrameworkService"));

		// The error carries no peer, so the listener records null.
		assertEquals(List.of("error null " + SAAccessoryManager.ERROR_FATAL), heard);
	}

	@Test
	public void aFrameworkThatGivesNoClientIdIsNotAvailable() throws Exception {
		// Binds a framework whose every command returns an empty Bundle, so no client id is ever
		// given.
		shadowOf(phone.context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ISAGenFrameworkManager.class.getName()).setPackage("com.samsung.accessory"),
				new ComponentName("com.samsung.accessory", "com.samsung.accessory.FrameworkService"),
				new ISAGenFrameworkManager.Stub() {
					@Override
					public Bundle sendCommand(long clientId, int command, Bundle data) {
						return new Bundle();
					}
				});
		SAAccessoryManager manager = SAAccessoryManager.getDefaultInstance(phone.context, listener);

		// Runs on another thread so that a call that never returns fails the test through the
		// five-second timeout instead of hanging it. The expected result is null.
		FutureTask<List<SAPeerAccessory>> accessories = new FutureTask<List<SAPeerAccessory>>(manager::getConnectedAccessories);
		new Thread(accessories).start();
		assertNull(accessories.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void theV2ParcelsComeBackWhole() {
		SAAccessory accessory = new SAAccessory(7, WATCH, "Watch", SAAccessoryManager.TRANSPORT_BT, "P1", "V1");
		accessory.setSsduSize(1024);
		accessory.setApduSize(4096);
		accessory.setEncryptionPadding(16);
		SAServiceDescription description = new SAServiceDescription();
		description.setServiceLimit(3);
		description.setServiceTimeout(30);
		// Both wrappers go into one parcel back to back and are read in the same order after
		// rewinding, so each must read exactly what it wrote.
		Parcel parcel = Parcel.obtain();
		new SAAccessoryV2(accessory).writeToParcel(parcel, 0);
		new SAServiceDescriptionV2(description).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		SAAccessory readAccessory = SAAccessoryV2.CREATOR.createFromParcel(parcel).getAccessory();
		SAServiceDescriptionV2 readDescription = SAServiceDescriptionV2.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(WATCH, readAccessory.getAddress());
		assertEquals(7, readAccessory.getId());
		assertEquals(1024, readAccessory.getSsduSize());
		assertEquals(4096, readAccessory.getApduSize());
		assertEquals(16, readAccessory.getEncryptionPaddingLength());
		// The description inside SAServiceDescriptionV2 is reached through its mServiceDescription
		// field by reflection.
		SAServiceDescription read = ReflectionHelpers.getField(readDescription, "mServiceDescription");
		assertEquals(3, read.getServiceLimit());
		assertEquals(30, read.getServiceTimeout());
	}
}
