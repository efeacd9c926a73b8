/*
 * Tests rules the service applies to single inputs: which watch messages parse refuses, how
 * feature exchange records are read, and where a connect-all request resumes. It also checks which
 * accessory errors count, and that all-connected and all-disconnected are reported once per
 * change. setUp gives every test a bonded watch, a booted service and its WearableState.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	private final PhoneHost phone = new PhoneHost();
	private BluetoothDevice watch;
	private WearableState state;

	@Before
	public void setUp() throws Exception {
		watch = phone.bondedWatch(WATCH);
		phone.boot();
		state = phone.service.getWearableState();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	@Test
	public void theWatchsMessagesThatCannotBeReadAreRefused() {
		DataBuilder builder = new DataBuilder(phone.service.getDataExchanger());
		// Records are type, length, value. This response carries an auto-lock byte and an address
		// record but no version record.
		byte[] withoutVersion = {DataBuilder.FEATURE_EXCHANGE_RESPONSE, 1, FeatureExchangeItem.TYPE_ADDRESS, 1, 'A'};
		// Here the version record has two value bytes where the full one in the next test has
		// four, so the version stays unknown.
		byte[] shortVersion = {DataBuilder.FEATURE_EXCHANGE_RESPONSE, 1, FeatureExchangeItem.TYPE_ADDRESS, 1, 'A',
				FeatureExchangeItem.TYPE_BLUETOOTH_VERSION, 2, 0, 0x30};

		assertFalse(builder.parse(null));
		assertFalse(builder.parse(new byte[0]));
		assertFalse(builder.parse(new byte[] {0x7F}));
		// The type byte alone is under the two-byte minimum.
		assertFalse(builder.parse(new byte[] {DataBuilder.FEATURE_EXCHANGE_RESPONSE}));
		assertFalse(builder.parse(withoutVersion));
		assertFalse(builder.parse(shortVersion));
		// None of the refused messages stored anything for the watch.
		assertTrue(state.getFeatureExchangeItem(WATCH).isEmpty());
	}

	@Test
	public void featureExchangeRecordsAreReadUpToWhereTheyEnd() {
		// An address record with 2 value bytes, then a version record with 4.
		FeatureExchangeItem item = new FeatureExchangeItem(new byte[] {0x00, 0x02, 'A', 'B', 0x01, 0x04, 0, 0, 0, 0x30});
		assertEquals("AB", item.getAddress());
		assertEquals("DEVICE_TYPE_DUAL", item.convertBluetoothVersionType(item.getBluetoothVersion()));

		// The version record claims 5 bytes where only 3 remain. The address before it is still
		// read, and the version is unknown.
		item = new FeatureExchangeItem(new byte[] {0x00, 0x01, 'A', 0x01, 0x05, 0, 0, 0x30});
		assertEquals("A", item.getAddress());
		assertEquals(FeatureExchangeItem.BLUETOOTH_VER_UNKOWN, item.getBluetoothVersion());
		// A length byte of 0x80 with only one byte after it gives no address.
		assertNull(new FeatureExchangeItem(new byte[] {0x00, (byte) 0x80, 'A'}).getAddress());

		FeatureExchangeItem local = new FeatureExchangeItem(PhoneHost.PHONE_ADDRESS);
		// toBytes and the byte-array constructor round-trip the local item.
		item = new FeatureExchangeItem(local.toBytes());
		assertEquals(PhoneHost.PHONE_ADDRESS, item.getAddress());
		assertEquals(local.getBluetoothVersion(), item.getBluetoothVersion());
	}

	@Test
	public void connectAllGoesOnFromTheFirstStepNotDone() throws Exception {
		WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(WATCH);
		// SPP, peer finding, version and auto-lock are all marked done, so connect ALL has only
		// the headset left to do.
		state.putRequestedDeviceList(WATCH);
		state.setConnectedState(device, ServiceType.SPP, ServiceState.CONNECTED);
		state.setFindPeerComplete(WATCH, true);
		state.setBluetoothVersion(WATCH, "BLUETOOTH_VERSION#DEVICE_TYPE_DUAL");
		state.setAutoLockService(WATCH, "AUTO_LOCK_SERVICE#FALSE");

		phone.cm.requestAsync("test", phone.message(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "ALL")));

		phone.awaitAdvancing(() -> phone.headset.getConnectionState(watch) == BluetoothProfile.STATE_CONNECTED);
		// No feature exchange message goes to the watch and no accessory is attached, because
		// those steps are skipped.
		assertTrue(phone.sentToWatch().isEmpty());
		assertTrue(phone.attachedAccessories().isEmpty());
	}

	@Test
	public void onlyTheListedAccessoryErrorsCount() {
		ServiceController controller = phone.service.getServiceController();

		for (String error : List.of("SPP_CLOSE_FAILED", "SPP_CONNECT_FAILED", "SPP_CREATION_FAILED", "SPP_READ_WRITE_FAILED",
				"SPP_ALREADY_CONNECTED", "DEVICE_NOT_PAIRED", "SAP_FRAMEWORK_INCOMPATIBLE", "ERROR_FATAL")) {
			// isError is private and is reached by reflection; the assertion message names the
			// string that failed.
			assertTrue(error, isError(controller, error));
		}
		// An unlisted string and null do not count.
		assertFalse(isError(controller, "SPP_UNKOWN_ERROR"));
		assertFalse(isError(controller, null));
	}

	private static boolean isError(ServiceController controller, String error) {
		return ReflectionHelpers.callInstanceMethod(controller, "isError", ClassParameter.from(String.class, error));
	}

	@Test
	public void allConnectedAndAllDisconnectedAreReportedOncePerState() {
		WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(WATCH);
		state.putRequestedDeviceList(WATCH);
		state.setConnectedState(device, ServiceType.ALL, ServiceState.CONNECTED);
		ServiceController.NotifyEvent task = phone.service.getServiceController().getNotifyEventTask();

		// Each state is run twice, and the second run must not report again.
		task.setEventData(BluetoothDeviceConverter.convertToItemBundle(WATCH), "CONNECTED");
		task.run();
		task.run();
		state.setConnectedState(device, ServiceType.ALL, ServiceState.DISCONNECTED);
		task.setEventData(BluetoothDeviceConverter.convertToItemBundle(WATCH), "DISCONNECTED");
		task.run();
		task.run();
		state.setConnectedState(device, ServiceType.ALL, ServiceState.CONNECTED);
		task.setEventData(BluetoothDeviceConverter.convertToItemBundle(WATCH), "CONNECTED");
		task.run();

		phone.await(() -> phone.serviceEvents().size() >= 3);
		// settle runs after the three events arrive, so a late duplicate would still show up in
		// the list.
		phone.settle();
		assertEquals(List.of("ALL CONNECTED", "ALL DISCONNECTED", "ALL CONNECTED"), phone.serviceEvents());
	}
}
