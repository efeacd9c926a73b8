/*
 * Checks the service's device scan from outside. Each test boots a fresh PhoneHost, sends
 * CMD_START_SCAN or CMD_STOP_SCAN through it, and feeds classic or LE finds into the shadowed
 * adapter. It then reads the EVENT_DEVICE_ADDED and EVENT_SCAN_FINISHED messages that the host
 * collected. Events arrive on another thread, so the reads wait with await or settle before
 * counting. The last two tests call WearableState's class and scan-record checks directly.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	/** Manufacturer data: company 0x0075, device id 0x0001, purpose 0x01; then appearance 0x00C0. */
	private static final byte[] WATCH_RECORD = {0x09, (byte) 0xFF, 0x75, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00,
			0x03, 0x19, (byte) 0xC0, 0x00};
	/**
	 * A new host per test, so no events or adapter state carry over between tests.
	 */
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
	}

	private String startScan() throws Exception {
		// Returns the answer's error type, "SUCCESS" or "FAIL", rather than the whole message.
		return phone.request(CMCommand.CMD_START_SCAN, null).getBundle().getString("BUNDLE_CMKEY_STRING_ERRORTYPE");
	}

	private Bundle foundDevice(int index) {
		// Waits until at least index + 1 device events exist, because publishing is asynchronous;
		// index 1 needs two events.
		phone.await(() -> phone.events(CMCommand.EVENT_DEVICE_ADDED).size() > index);
		return phone.events(CMCommand.EVENT_DEVICE_ADDED).get(index).getBundle().getParcelable("BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE");
	}

	@Test
	public void aFoundWatchReachesTheSubscriberOncePerScan() throws Exception {
		BluetoothDevice watch = phone.watch(WATCH);
		BluetoothDevice headphones = phone.watch("10:20:30:40:50:60");
		// Gives the headphones a non-wearable class, so their find must never become an event.
		shadowOf(headphones).setBluetoothClass(PhoneHost.bluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
		phone.boot();
		assertEquals("SUCCESS", startScan());

		phone.found(headphones, (short) -40);
		phone.found(watch, (short) -52);
		// A second find of the same watch in the same scan must not make a second event, so the
		// reported RSSI stays at the first find's -52.
		phone.found(watch, (short) -50);
		Bundle device = foundDevice(0);
		assertEquals(WATCH, device.getString("BUNDLE_STRING_ADDRESS"));
		assertEquals(-52, device.getInt("BUNDLE_INT_RSSI"));
		assertEquals("LINK_DUAL", device.getString("BUNDLE_STRING_LINKFEATURE"));
		assertEquals(BluetoothClass.Device.WEARABLE_WRIST_WATCH, device.getInt("BUNDLE_INT_COD"));
		assertTrue(device.getBoolean("BUNDLE_BOOLEAN_WEARABLECODE"));

		// A new scan starts a fresh round, so the same watch is reported again with its newer
		// RSSI, which makes exactly two events.
		assertEquals("SUCCESS", startScan());
		phone.found(watch, (short) -49);
		assertEquals(-49, foundDevice(1).getInt("BUNDLE_INT_RSSI"));
		assertEquals(2, phone.events(CMCommand.EVENT_DEVICE_ADDED).size());
	}

	@Test
	public void anLeScanRecordOfTheMakersWatchReachesTheSubscriber() throws Exception {
		BluetoothDevice watch = phone.watch(WATCH);
		phone.boot();
		startScan();
		byte[] otherCompany = WATCH_RECORD.clone();
		// Replaces the low byte of the company id in a copy, so the maker filter must drop this
		// record while the original still passes.
		otherCompany[2] = 0x4C;

		shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(phone.watch("10:20:30:40:50:60"), -60, otherCompany);
		shadowOf(phone.adapter).getSingleLeScanCallback().onLeScan(watch, -70, WATCH_RECORD);

		Bundle device = foundDevice(0);
		assertEquals(WATCH, device.getString("BUNDLE_STRING_ADDRESS"));
		assertEquals(0x02C0, device.getInt("BUNDLE_INT_COD"));
		assertTrue(device.getBoolean("BUNDLE_BOOLEAN_WEARABLECODE"));
		// Lets any late duplicate event arrive before the count, so a single event proves the
		// other-company record was dropped.
		phone.settle();
		assertEquals(1, phone.events(CMCommand.EVENT_DEVICE_ADDED).size());
	}

	@Test
	public void theScanFinishedEventComesOnceWhenTheLastRoundEnds() throws Exception {
		phone.boot();
		startScan();

		// Rounds 1 and 2 each end and, 12000 ms later, discovery has been restarted; no
		// scan-finished event may come yet.
		for (int round = 1; round < 3; round++) {
			phone.discoveryFinished();
			phone.advance(12000);
			assertTrue(phone.adapter.isDiscovering());
		}
		// The third finish ends the last round, and it alone produces EVENT_SCAN_FINISHED.
		phone.discoveryFinished();
		phone.await(() -> phone.events(CMCommand.EVENT_SCAN_FINISHED).size() == 1);
		// Advancing past the restart delay once more shows that no round is pending after the last
		// one.
		phone.advance(12000);
		phone.settle();

		assertEquals(1, phone.events(CMCommand.EVENT_SCAN_FINISHED).size());
		assertFalse(phone.adapter.isDiscovering());
	}

	@Test
	public void stopScanEndsDiscoveryAndTheLeScan() throws Exception {
		phone.boot();
		startScan();

		// Stopping must end classic discovery and unregister the LE callback, both within the same
		// request.
		CVMessage stop = phone.request(CMCommand.CMD_STOP_SCAN, null);

		assertEquals("SUCCESS", stop.getBundle().getString("BUNDLE_CMKEY_STRING_ERRORTYPE"));
		assertFalse(phone.adapter.isDiscovering());
		assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
		// No restart timer may survive the stop; after 12000 ms discovery is still off.
		phone.advance(12000);
		assertFalse(phone.adapter.isDiscovering());
	}

	@Test
	public void scanFailsWithBluetoothOff() throws Exception {
		phone.boot();
		// Bluetooth is turned off after boot, so only the start-scan check can refuse the request.
		shadowOf(phone.adapter).setEnabled(false);

		assertEquals("FAIL", startScan());
	}

	@Test
	public void onApi18ThePolicyGivesClassicDiscoveryOnly() throws Exception {
		BluetoothDevice watch = phone.watch(WATCH);
		// SDK_INT is read during boot, so 18 is set only around boot() and then put back. The scan
		// that follows still runs without an LE callback.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		phone.boot();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);

		assertEquals("SUCCESS", startScan());
		assertTrue(phone.adapter.isDiscovering());
		assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
		phone.found(watch, (short) -52);
		// Without the LE module the link feature is reported as "UNKOWN", spelled as the service
		// spells it.
		assertEquals("UNKOWN", foundDevice(0).getString("BUNDLE_STRING_LINKFEATURE"));
	}

	@Test
	public void onlyAWristWatchClassIsWearable() throws Exception {
		phone.boot();
		WearableState state = phone.service.getWearableState();

		assertTrue(state.isWearable(PhoneHost.bluetoothClass(BluetoothClass.Device.WEARABLE_WRIST_WATCH)));
		assertFalse(state.isWearable(PhoneHost.bluetoothClass(BluetoothClass.Device.WEARABLE_GLASSES)));
		// A null class answers false rather than throwing.
		assertFalse(state.isWearable(null));
	}

	@Test
	public void malformedScanRecordsAreNotRead() throws Exception {
		phone.boot();
		WearableState state = phone.service.getWearableState();
		// The first byte of each field counts the bytes that follow it, including the type. A
		// length of 4 leaves too few bytes for the manufacturer data the filter reads.
		byte[] shortManufacturerData = {0x04, (byte) 0xFF, 0x00, 0x75, 0x00, 0x03, 0x19, (byte) 0xC0, 0x00};
		// Claims 9 bytes but only 4 follow, so reading it would run past the array.
		byte[] runsPastTheEnd = {0x09, (byte) 0xFF, 0x00, 0x75, 0x00};
		// A zero length cannot advance the parse. The appearance reader must give -1 here, as it
		// does for the overrunning record, instead of looping or reading on.
		byte[] zeroLength = {0x00, 0x03, 0x19, (byte) 0xC0, 0x00};

		assertTrue(state.filterScanRecordforSupportedDevice(WATCH_RECORD));
		assertEquals(0xC0, state.checkAppearanceType(WATCH_RECORD));
		assertFalse(state.filterScanRecordforSupportedDevice(shortManufacturerData));
		assertFalse(state.filterScanRecordforSupportedDevice(runsPastTheEnd));
		assertEquals(-1, state.checkAppearanceType(runsPastTheEnd));
		assertEquals(-1, state.checkAppearanceType(zeroLength));
	}
}
