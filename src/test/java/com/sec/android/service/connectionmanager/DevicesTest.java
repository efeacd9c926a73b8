/*
 * Robolectric tests for the service's device queries and housekeeping. They cover event
 * subscription, the pairing and unpairing commands, the bonded and connected device lists,
 * per-service states, the connection-info notifier, the plugin-change stop and dump. The two
 * helpers send synchronous requests through the bound client and unpack the answer bundle, while
 * PhoneHost plays the stack broadcasts that change what the service reports. As in ConnectTest,
 * tearDown resets static state between tests.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
	}

	/**
	 * Sends a synchronous list request and returns the address of each device item in the answer.
	 * A null serviceType is stored as a null value under the type key, which the service treats
	 * differently from every named type.
	 */
	private List<String> addresses(int cmdId, String serviceType) throws Exception {
		Bundle request = new Bundle();
		request.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", serviceType);
		// requestSync returns the answer directly, without going through the client's Messenger.
		CVMessage answer = phone.cm.requestSync("test", phone.message(cmdId, request));
		List<String> addresses = new ArrayList<String>();
		for (Bundle item : answer.getBundle().<Bundle>getParcelableArrayList("BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST")) {
			addresses.add(item.getString("BUNDLE_STRING_ADDRESS"));
		}
		return addresses;
	}

	private String serviceState(String address, String serviceType) throws Exception {
		Bundle request = new Bundle();
		// The device is given by its address string alone, so the queried device need not be known
		// to the adapter.
		request.putParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE", BluetoothDeviceConverter.convertToItemBundle(address));
		request.putString("BUNDLE_CMKEY_STRING_SERVICETYPE", serviceType);
		// The state comes back as a string under the service-state key.
		return phone.cm.requestSync("test", phone.message(CMCommand.CMD_GET_SERVICE_STATE, request)).getBundle().getString("BUNDLE_CMKEY_STRING_SERVICESTATE");
	}

	@Test
	public void eventsReachASubscriberUntilItUnsubscribes() throws Exception {
		BluetoothDevice watch = phone.watch(WATCH);
		phone.boot();

		phone.bondState(watch, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		phone.await(() -> phone.events(CMCommand.EVENT_BOND_STATE_CHANGED).size() == 1);
		// Events arrive as message type 4, as the PhoneHost client records them.
		assertEquals(4, phone.events.get(0).getMsgType());

		// After unsubscribing, the next bond change must not reach the client; settle gives the
		// threads time so the count below really proves that.
		phone.cm.unsubscribeEvent("test", phone.message(CMCommand.CMD_UNKNOWN, null));
		phone.bondState(watch, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
		phone.settle();
		assertEquals(1, phone.events(CMCommand.EVENT_BOND_STATE_CHANGED).size());
	}

	@Test
	public void pairingAnswersWhetherTheBondRequestWasAccepted() throws Exception {
		BluetoothDevice watch = phone.watch(WATCH);
		phone.boot();

		// A seen watch whose bond request the adapter accepts answers SUCCESS.
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_PAIRING, PhoneHost.deviceRequest(watch, null))));
		// Without a device in the bundle the request fails.
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_PAIRING, new Bundle())));
		BluetoothDevice refusing = phone.watch("10:20:30:40:50:60");
		// This shadow flag makes createBond return false, so the service answers FAIL.
		shadowOf(refusing).setCreatedBond(false);
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_PAIRING, PhoneHost.deviceRequest(refusing, null))));
	}

	@Test
	public void unpairingAnswersWhetherTheBondWasRemoved() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();

		// The first unpair removes the bond; the second finds none and fails, as does a request
		// with no device.
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_UNPAIRING, PhoneHost.deviceRequest(watch, null))));
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_UNPAIRING, PhoneHost.deviceRequest(watch, null))));
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_UNPAIRING, new Bundle())));
	}

	@Test
	public void bondStateChangesReachSubscribersAndTheBondedList() throws Exception {
		BluetoothDevice watch = phone.watch(WATCH);
		phone.boot();
		// watch() does not bond, so the bonded list starts empty.
		assertTrue(addresses(CMCommand.CMD_GET_BONDED_DEVICES, null).isEmpty());

		// bondState updates the adapter's bonded set before broadcasting, so the list below
		// already holds the watch.
		phone.bondState(watch, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		phone.await(() -> phone.events(CMCommand.EVENT_BOND_STATE_CHANGED).size() == 1);
		assertEquals("BONDED", phone.events(CMCommand.EVENT_BOND_STATE_CHANGED).get(0).getBundle().getString("BUNDLE_CMKEY_STRING_BONDSTATE"));
		assertEquals(List.of(WATCH), addresses(CMCommand.CMD_GET_BONDED_DEVICES, null));

		phone.bondState(watch, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
		phone.await(() -> phone.events(CMCommand.EVENT_BOND_STATE_CHANGED).size() == 2);
		assertEquals("NONE", phone.events(CMCommand.EVENT_BOND_STATE_CHANGED).get(1).getBundle().getString("BUNDLE_CMKEY_STRING_BONDSTATE"));
		assertTrue(addresses(CMCommand.CMD_GET_BONDED_DEVICES, null).isEmpty());
	}

	@Test
	public void connectedDevicesAndServiceStatesArePerServiceType() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		// Saved as last connected before boot, so that the service takes notice of the framework
		// attaching the watch.
		phone.lastConnected(WATCH);
		phone.boot();
		assertTrue(addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, null).isEmpty());

		// The framework reports 0 for the attach call.
		assertEquals(0, phone.framework.attach(WATCH, 2));
		// With only the accessory attached, SPP and even an unknown type list the watch, while no
		// type and HFP list nothing.
		assertEquals(List.of(WATCH), addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, "SPP"));
		assertEquals(List.of(WATCH), addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, "BOGUS"));
		assertTrue(addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, null).isEmpty());
		assertTrue(addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, "HFP").isEmpty());

		// Once the headset is connected as well, no type and ALL list the watch too, while PAN
		// still does not.
		phone.headsetState(watch, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
		assertEquals(List.of(WATCH), addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, null));
		assertEquals(List.of(WATCH), addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, "ALL"));
		assertEquals(List.of(WATCH), addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, "HFP"));
		assertTrue(addresses(CMCommand.CMD_GET_CONNECTED_DEVICES, "PAN").isEmpty());
		assertEquals("CONNECTED", serviceState(WATCH, "SPP"));
		assertEquals("CONNECTED", serviceState(WATCH, "HFP"));
		assertEquals("DISCONNECTED", serviceState(WATCH, "PAN"));
		assertEquals("DISCONNECTED", serviceState(WATCH, "GATT"));
		// Only a single service has a state: ALL, no type or an unknown device all give UNKNOWN.
		assertEquals("UNKNOWN", serviceState(WATCH, "ALL"));
		assertEquals("UNKNOWN", serviceState(WATCH, null));
		assertEquals("UNKNOWN", serviceState("10:20:30:40:50:60", "SPP"));
	}

	@Test
	public void theNotifierLogsConnectionInfoFromOthersOnly() {
		// A notice tagged by another sender is logged once with its address; the copy tagged CM,
		// the service's own tag, is ignored.
		Intent fromOther = new Intent("com.sec.android.service.connectionmanager.action.CONNECTION_INFO_NOTIFY")
				.putExtra("com.sec.android.service.connectionmanager.extra.SENDER_TAG", "OTHER")
				.putExtra("com.sec.android.service.connectionmanager.extra.ADDRESS", WATCH);
		phone.broadcast(fromOther);
		phone.broadcast(new Intent(fromOther).putExtra("com.sec.android.service.connectionmanager.extra.SENDER_TAG", "CM"));

		assertEquals(1, PhoneHost.logs("Receive the ACTION_CM_NOTIFY"));
		assertEquals(1, PhoneHost.logs("from OTHER : " + WATCH));
	}

	@Test
	public void theGear1PluginChangeFromAnAppWithTheServicesPermissionStopsTheService() throws Exception {
		phone.boot();
		// Without the permission the stop plugin value is ignored; after the grant, another plugin
		// value still stops nothing.
		phone.broadcast(new Intent("com.samsung.android.plugin.ACTION_PLUGIN_CHANGE_NOTI").putExtra("plugin", "Gear1"));
		assertNull(shadowOf(phone.context).getNextStoppedService());
		shadowOf(phone.context).grantPermissions(Manifest.permission.CONNECTION_MANAGER);

		phone.broadcast(new Intent("com.samsung.android.plugin.ACTION_PLUGIN_CHANGE_NOTI").putExtra("plugin", "Gear2"));
		assertNull(shadowOf(phone.context).getNextStoppedService());

		phone.broadcast(new Intent("com.samsung.android.plugin.ACTION_PLUGIN_CHANGE_NOTI").putExtra("plugin", "Gear1"));
		// Only the grant together with that value stops the service and kills the process, which
		// ShadowProcess records.
		assertEquals(ConnectionManager.class.getName(), shadowOf(phone.context).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void dumpCopiesTheFileLog() throws Exception {
		phone.boot();
		// Writes a log under the external storage directory for dump to copy to a second path
		// there.
		File log = new File(Environment.getExternalStorageDirectory(), "Android/CMLog/dumpState-CM.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "ConnectionManager-log line\n".getBytes(StandardCharsets.UTF_8));

		phone.service.dump(new FileDescriptor(), new PrintWriter(new StringWriter()), new String[0]);

		File dump = new File(Environment.getExternalStorageDirectory(), "log/dumpState-CM.log");
		// The copy can complete after dump returns, so the test waits until the copy is at least
		// as long as the source.
		phone.await(() -> dump.length() >= log.length());
		assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("ConnectionManager-log line"));
	}
}
