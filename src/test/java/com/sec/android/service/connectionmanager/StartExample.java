/*
 * Drives the service once, as a phone and a client app would, and prints what it returns. It boots
 * a PhoneHost with one bonded watch and asks for bonded devices through the returned
 * IConnectionManager. Then it starts a scan, feeds a find of the watch, and lists every event the
 * host collected. Nothing is asserted; the output is meant to be read.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.IConnectionManager;
import com.sec.android.api.iface.message.CMCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the service as a phone does, with one bonded watch, binds it as a client app does, and
 * prints what it answers. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		PhoneHost phone = new PhoneHost();
		BluetoothDevice watch = phone.bondedWatch("A0:B1:C2:D3:E4:F5");
		// boot() gives the bound IConnectionManager, or null when the service did not start.
		IConnectionManager cm = phone.boot();
		System.out.println("service started and bound: " + (cm != null));

		CVMessage bonded = cm.requestSync("example", phone.message(CMCommand.CMD_GET_BONDED_DEVICES, null));
		System.out.println("bonded devices (275):");
		for (Bundle item : bonded.getBundle().<Bundle>getParcelableArrayList("BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST")) {
			System.out.println("  " + item.getString("BUNDLE_STRING_ADDRESS") + " " + item.getString("BUNDLE_STRING_NAME"));
		}

		CVMessage scan = phone.request(CMCommand.CMD_START_SCAN, null);
		System.out.println("start scan (17): " + scan.getBundle().getString("BUNDLE_CMKEY_STRING_ERRORTYPE"));

		phone.found(watch, (short) -48);
		// Waits for the publisher so the find's event, and any state events, are in phone.events
		// before the list is printed.
		phone.settle();
		System.out.println("events:");
		for (CVMessage event : phone.events) {
			Bundle data = event.getBundle();
			// Only device events carry this bundle; other events print just their command id.
			Bundle device = data.getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
			System.out.println("  " + event.getCmdID() + (device == null ? "" : " " + device.getString("BUNDLE_STRING_ADDRESS")
					+ " rssi " + device.getInt("BUNDLE_INT_RSSI") + " watch " + device.getBoolean("BUNDLE_BOOLEAN_WEARABLECODE")));
		}
		phone.shutdown();
	}
}
