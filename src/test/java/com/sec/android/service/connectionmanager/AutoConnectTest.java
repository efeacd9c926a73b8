/*
 * Tests how the connection service reacts when a connected watch drops. The cases are link loss,
 * Bluetooth going off and on, accessory detaches and errors, a lost framework, one profile
 * dropping while the other stays up, range alerts, and the retry task. Each test drives PhoneHost
 * and waits on what the service logs, reports or sends. count tallies service events, so a second
 * ALL CONNECTED or SPP CONNECTED marks a reconnection after the first connect. makersPhone()
 * switches the host onto the other path for link loss and range alerts.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.samsung.accessory.api.SAGenericAdapter;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	/**
	 * Reasons handed to aclDisconnected; BREDR and LE below are its transport argument.
	 */
	private static final int LINK_LOSS = 0x08;
	private static final int LOCAL_USER_DISCONNECTION = 0x16;
	private static final int BREDR = 1;
	private static final int LE = 2;
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		phone.shutdown();
	}

	private int count(String event) {
		int count = 0;
		for (String found : phone.serviceEvents()) {
			if (found.equals(event)) {
				count++;
			}
		}
		return count;
	}

	/** The watch goes out of reach: the stack drops its accessory, its headset and its link. */
	private void linkLoss(BluetoothDevice watch) {
		phone.framework.detach(WATCH, 0x101);
		phone.headsetState(watch, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
		phone.aclDisconnected(watch, LINK_LOSS, BREDR);
	}

	@Test
	public void onOtherMakersPhonesLinkLossGoesToTheStandardAutoConnecter() throws Exception {
		BluetoothDevice watch = phone.connectedWatch(WATCH);

		linkLoss(watch);

		// On other phones the loss is passed on as one DISCONNECTED link-state event and is logged
		// once as [CMAC OTHER] entering sendCommandMessage.
		phone.await(() -> phone.events(CMCommand.EVENT_LINK_STATE_CHANGED).size() == 1 && PhoneHost.logs("[CMAC OTHER] enter sendCommandMessage") == 1);
		assertEquals("DISCONNECTED", phone.events(CMCommand.EVENT_LINK_STATE_CHANGED).get(0).getBundle().getString("BUNDLE_CMKEY_STRING_LINKSTATE"));
		assertTrue(phone.serviceEvents().contains("ALL DISCONNECTED"));
	}

	@Test
	public void onTheMakersPhonesLinkLossConnectsGattThenAllProfiles() throws Exception {
		phone.makersPhone();
		BluetoothDevice watch = phone.connectedWatch(WATCH);

		linkLoss(watch);
		// On the makersPhone path the service first opens GATT to the watch, and the test then
		// completes that connection.
		phone.await(() -> !shadowOf(watch).getBluetoothGatts().isEmpty());
		shadowOf(watch).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		phone.settle();
		// After 2000 ms the LE link drops with LOCAL_USER_DISCONNECTION, and the service goes on
		// to connect all profiles, which playConnectAll plays.
		phone.advance(2000);
		phone.aclDisconnected(watch, LOCAL_USER_DISCONNECTION, LE);

		phone.playConnectAll(watch, true);
		// Two: one from connectedWatch's first connect and one after the loss.
		phone.await(() -> count("ALL CONNECTED") == 2);
	}

	@Test
	public void bluetoothOffDisconnectsAllAndOnConnectsTheLastWatchAgain() throws Exception {
		BluetoothDevice watch = phone.connectedWatch(WATCH);

		phone.adapterState(BluetoothAdapter.STATE_OFF);
		WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(WATCH);
		WearableState state = phone.service.getWearableState();
		// Checked right after STATE_OFF, before the stack's own detach and headset events arrive,
		// so the service has marked SPP and HFP disconnected by itself.
		assertEquals(ServiceState.DISCONNECTED, state.getServiceState(device, ServiceType.SPP));
		assertEquals(ServiceState.DISCONNECTED, state.getServiceState(device, ServiceType.HFP));
		phone.framework.detach(WATCH, 0x101);
		phone.headsetState(watch, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);

		// With the adapter back on, the last watch is connected again and ALL CONNECTED reaches 2.
		phone.adapterState(BluetoothAdapter.STATE_ON);
		phone.await(() -> phone.serviceEvents().contains("ALL DISCONNECTED"));
		phone.playConnectAll(watch, true);
		phone.await(() -> count("ALL CONNECTED") == 2);
	}

	@Test
	public void anAccessoryDisconnectForPacketCorruptionReconnectsSpp() throws Exception {
		phone.connectedWatch(WATCH);

		// The accessory list is empty right after the detach, so the reconnect is not immediate.
		// awaitAdvancing moves the clock until SPP is back and SPP CONNECTED reaches 2.
		phone.framework.detach(WATCH, 256);
		assertTrue(phone.attachedAccessories().isEmpty());

		phone.awaitAdvancing(() -> phone.attachedAccessories().contains(WATCH));
		phone.await(() -> count("SPP CONNECTED") == 2);
	}

	/** A requested watch whose accessory is attached, its headset not connected. */
	private BluetoothDevice attachedWatch() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();
		phone.service.getWearableState().putRequestedDeviceList(WATCH);
		phone.framework.attach(WATCH, 2);
		return watch;
	}

	@Test
	public void accessoryErrorsReconnectSppAtMostTwice() throws Exception {
		attachedWatch();

		for (int error = 1; error <= 2; error++) {
			// Each error reconnects SPP: 2 SPP CONNECTED after the first error (the attach plus
			// one retry), 3 after the second.
			phone.framework.reportAccessoryError(WATCH, 0xA0000007);
			// A final copy of the target so the lambda can capture it.
			final int connected = error + 1;
			phone.awaitAdvancing(() -> count("SPP CONNECTED") == connected);
		}
		// A third error starts recovery instead of a third retry: one recovery log, two retry logs
		// and the recovered flag set.
		phone.framework.reportAccessoryError(WATCH, 0xA0000007);

		phone.await(() -> PhoneHost.logs("ReConnectHandler.[RECOVERY] retry fail..start recovery!") == 1);
		assertEquals(2, PhoneHost.logs("ReConnectHandler.[RECOVERY] Retry to spp connection!"));
		assertTrue(phone.service.getConnectionController().isRetryRecoveried());
	}

	@Test
	public void aFatalFrameworkErrorConnectsSppOfEachWatchAgain() throws Exception {
		String other = "10:20:30:40:50:60";
		phone.bondedWatch(other);
		attachedWatch();
		WearableState state = phone.service.getWearableState();
		state.putRequestedDeviceList(other);
		phone.framework.attach(other, 2);
		phone.await(() -> state.getConnectedDevices(ServiceType.SPP).size() == 2);

		// The static mGenericConnection of SAGenericAdapter is the framework binding. Dropping it
		// empties the SPP list at once.
		ServiceConnection framework = ReflectionHelpers.getStaticField(SAGenericAdapter.class, "mGenericConnection");
		framework.onServiceDisconnected(new ComponentName("com.samsung.accessory", "com.samsung.accessory.FrameworkService"));
		assertTrue(state.getConnectedDevices(ServiceType.SPP).isEmpty());

		// Both watches get SPP back, not only the last one.
		phone.awaitAdvancing(() -> state.getConnectedDevices(ServiceType.SPP).size() == 2);
	}

	@Test
	public void theRecoveryCountIsResetOnceAllIsConnected() throws Exception {
		BluetoothDevice watch = attachedWatch();
		phone.framework.reportAccessoryError(WATCH, 0xA0000007);
		// Here one error already sets the recovered flag, and SPP comes back as a second SPP
		// CONNECTED.
		phone.await(() -> phone.service.getConnectionController().isRetryRecoveried());
		phone.awaitAdvancing(() -> count("SPP CONNECTED") == 2);

		// The headset connecting completes all profiles, and that clears the flag.
		phone.headsetState(watch, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);

		phone.await(() -> !phone.service.getConnectionController().isRetryRecoveried());
	}

	@Test
	public void anHfpDisconnectWhileSppIsUpDisconnectsAll() throws Exception {
		BluetoothDevice watch = phone.connectedWatch(WATCH);

		phone.headsetState(watch, BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED);
		// With HFP dropped while SPP stays up, the watch is sent DISCONNECT_NOTIFICATION once the
		// clock has moved 2000 ms.
		phone.advance(2000);

		phone.await(() -> phone.sentToWatch().contains(DataBuilder.DISCONNECT_NOTIFICATION));
	}

	@Test
	public void anSppDisconnectWhileHfpIsUpConnectsSppAgain() throws Exception {
		phone.connectedWatch(WATCH);

		phone.framework.detach(WATCH, 0x101);
		// At 2900 ms SPP is still not back, so its reconnect waits longer than that.
		// awaitAdvancing then moves the clock until it returns.
		phone.advance(2900);
		assertTrue(phone.attachedAccessories().isEmpty());

		phone.awaitAdvancing(() -> phone.attachedAccessories().contains(WATCH));
	}

	/** The stack's range alerts for a connected watch, and the broadcasts the service sends on. */
	private List<String> rangeAlertsSentOn() throws Exception {
		BluetoothDevice watch = phone.connectedWatch(WATCH);
		// Cleared so that only broadcasts sent after the alerts are collected.
		shadowOf(phone.context).clearBroadcastIntents();

		phone.broadcast(new Intent("android.bluetooth.device.action.RSSI_OUT_OF_RANGE_ALERT").putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
		phone.broadcast(new Intent("android.bluetooth.device.action.RSSI_IN_RANGE_ALERT").putExtra(BluetoothDevice.EXTRA_DEVICE, watch));

		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(phone.context).getBroadcastIntents()) {
			// The test's own intents are RSSI_ actions, so the filter on ACTION_ keeps only what
			// the service sends on.
			if (intent.getAction().contains("ACTION_")) {
				sent.add(intent.getAction());
			}
		}
		return sent;
	}

	@Test
	public void onTheMakersPhonesBothRangeAlertsOfARequestedWatchAreSentOn() throws Exception {
		phone.makersPhone();

		// On the makersPhone both alerts are sent on, in the order received.
		assertEquals(List.of("android.bluetooth.device.action.ACTION_OUT_OF_RANGE_ALERT",
				"android.bluetooth.device.action.ACTION_IN_RANGE_ALERT"), rangeAlertsSentOn());
	}

	@Test
	public void onOtherMakersPhonesOnlyTheInRangeAlertIsSentOn() throws Exception {
		// On other phones the out-of-range alert is dropped.
		assertEquals(List.of("android.bluetooth.device.action.ACTION_IN_RANGE_ALERT"), rangeAlertsSentOn());
	}

	@Test
	public void aRetryTaskRetriesOnlyInRetryModeAndEndsOnceAtItsMaximum() throws Exception {
		phone.boot();
		final List<String> calls = new ArrayList<String>();
		ProfileHandler handler = phone.service.getServiceController().getProfileHandler("GATT");
		// Overrides task and endOfMaxRetryTask to record each call with the retry count at that
		// moment; 2 is the maximum.
		ProfileHandler.ConnectionRetryTask task = handler.new ConnectionRetryTask(
				BluetoothDeviceConverter.convertToWearableDevice(WATCH), 2) {
			@Override
			public void task(WearableDevice device) {
				calls.add("task " + getRetryCount());
			}

			@Override
			public void endOfMaxRetryTask(WearableDevice device) {
				calls.add("end " + getRetryCount());
			}
		};

		// Before retry mode is set, run does nothing.
		task.run();
		assertTrue(calls.isEmpty());
		task.reset();
		task.setMode(ProfileHandler.ConnectionRetryTask.MODE_RETRY);
		// Four runs record task at counts 0 and 1 and endOfMaxRetryTask at 2. The fourth run adds
		// nothing, so the end comes only once.
		for (int run = 0; run < 4; run++) {
			task.run();
		}

		assertEquals(List.of("task 0", "task 1", "end 2"), calls);
		assertEquals(2, task.getRetryCount());
	}
}
