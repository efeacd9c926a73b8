/*
 * Robolectric tests that drive the service's connect, disconnect and cancel commands through a
 * PhoneHost, which boots the service, plays the Bluetooth stack and the watch, and records what
 * reaches the client. Each test first sets up devices and saved state, then boots, so the service
 * starts with them in place. After that it sends commands through the bound client. It checks the
 * service state events, the attached accessories, the headset proxy state and the broadcasts sent
 * from the app context. tearDown resets the static state a test leaves behind, so the next test in
 * the same JVM starts clean.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	private static final String OTHER = "10:20:30:40:50:60";
	/**
	 * JUnit makes a new instance per test method, so each test gets its own PhoneHost and its own
	 * client message lists.
	 */
	private final PhoneHost phone = new PhoneHost();

	@After
	public void tearDown() {
		// Without this, the accessory manager singleton, the reconnect handler singletons and a
		// changed Build.MANUFACTURER would carry over into the next test.
		phone.shutdown();
	}

	/**
	 * Scans every intent the app context has broadcast so far and returns the first with this
	 * action, or null when there is none; the tests use null to prove a broadcast never happened.
	 */
	private Intent broadcast(String action) {
		for (Intent intent : shadowOf(phone.context).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void connectAllConnectsEachServiceStepByStep() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();

		// connectAll plays each step of the stack and the watch and returns only once the ALL
		// CONNECTED event has arrived.
		CVMessage request = phone.connectAll(watch);

		// The order matters: SPP is reported before HFP, and the ALL event comes last, once both
		// services are up.
		assertEquals(List.of("SPP CONNECTED", "HFP CONNECTED", "ALL CONNECTED"), phone.serviceEvents());
		WearableState state = phone.service.getWearableState();
		assertEquals("DEVICE_TYPE_DUAL_SAMSUNG", state.getBluetoothVersion(WATCH));
		assertTrue(state.getAutoLockService(WATCH));
		// The asynchronous ALL request has no response in the client's list at this point; its
		// progress reached the client only as events.
		assertNull(phone.response(request.getMsgID()));
		Intent notified = broadcast("com.sec.android.service.connectionmanager.action.CONNECTION_INFO_NOTIFY");
		assertEquals(WATCH, notified.getStringExtra("com.sec.android.service.connectionmanager.extra.ADDRESS"));
		// This is not the maker's phone, so no auto-lock broadcast goes out; the next test shows
		// the opposite case.
		assertNull(broadcast("android.bluetooth.device.action.AUTO_LOCK_SERVICE"));
		// Asking again for an already connected watch still answers SUCCESS.
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "ALL"))));
	}

	@Test
	public void aWatchNotYetBondedIsPairedFirst() throws Exception {
		// Seen but not bonded; createBond on this device succeeds because watch() sets the
		// shadow's created-bond flag.
		BluetoothDevice watch = phone.watch(WATCH);
		phone.boot();

		phone.cm.requestAsync("test", phone.message(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "ALL")));
		// The service's bond request must reach the adapter first; no accessory is attached yet,
		// because pairing comes before SPP.
		phone.await(() -> watch.getBondState() == BluetoothDevice.BOND_BONDED);
		assertTrue(phone.attachedAccessories().isEmpty());
		// The service goes on only after the bond-state broadcast, which the test plays here
		// without the auto-lock setting.
		phone.bondState(watch, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		phone.playConnectAll(watch, false);

		phone.await(() -> phone.serviceEvents().contains("ALL CONNECTED"));
		assertEquals(List.of(WATCH), phone.attachedAccessories());
	}

	@Test
	public void onTheMakersPhonesAllConnectedSendsTheStoredAutoLockSetting() throws Exception {
		// Must come before boot so the service sees the changed manufacturer and the running BLE
		// service from the start.
		phone.makersPhone();
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();

		phone.connectAll(watch);

		Intent autoLock = broadcast("android.bluetooth.device.action.AUTO_LOCK_SERVICE");
		assertEquals(watch, autoLock.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		assertTrue(autoLock.getBooleanExtra("com.sec.android.service.connectionmanager.extra.AUTO_LOCK_SERVICE", false));
		// After ALL CONNECTED, the watch is also kept in the last-connected set.
		assertTrue(phone.service.getWearableState().getLastConnectedDeviceAddr().contains(WATCH));
	}

	@Test
	public void theFeatureExchangeFailsAfterTwoSecondsWithoutAnAnswer() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();
		phone.cm.requestAsync("test", phone.message(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "ALL")));
		// awaitAdvancing is needed because the service sends the feature exchange request only
		// after a delayed step.
		phone.awaitAdvancing(() -> phone.sentToWatch().contains(DataBuilder.FEATURE_EXCHANGE_REQUEST));

		// The watch never answers, so 2000 ms of looper time lets the exchange time out.
		phone.advance(2000);

		// Exactly one FAIL result is logged, and the headset is never asked to connect.
		phone.await(() -> PhoneHost.logs("ServiceController.[wren] ServiceController, onEvent() result: FAIL") == 1);
		assertFalse(phone.service.getWearableState().isFeatureExchangeItemValid(WATCH));
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.headset.getConnectionState(watch));
	}

	@Test
	public void otherLastConnectedWatchesAreAskedToDisconnectFirst() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.bondedWatch(OTHER);
		// The other watch is saved as last connected before boot; connecting this watch must
		// remove it from that set.
		phone.lastConnected(OTHER);
		phone.boot();

		phone.cm.requestAsync("test", phone.message(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "ALL")));

		phone.await(() -> !phone.service.getWearableState().getLastConnectedDeviceAddr().contains(OTHER));
	}

	@Test
	public void singleServicesReachTheirProfileHandlers() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();

		// Each single service is answered on its own: SPP attaches the accessory, HFP connects the
		// headset proxy and PAN turns tethering on.
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "SPP"))));
		phone.awaitAdvancing(() -> phone.attachedAccessories().contains(WATCH));
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "HFP"))));
		phone.awaitAdvancing(() -> phone.headset.getConnectionState(watch) == BluetoothProfile.STATE_CONNECTED);
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "PAN"))));
		assertTrue(phone.pan.isTetheringOn());
		// GATT gets a response, but its bundle carries no error type, so errorType returns null.
		assertNull(PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "GATT"))));
	}

	@Test
	public void aServiceTheWatchDoesNotOfferIsNotAsked() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		// Replacing the UUID list with the SAP one alone means the watch no longer offers HFP.
		shadowOf(watch).setUuids(new ParcelUuid[] {ParcelUuid.fromString(PhoneHost.SAP_UUID)});
		phone.boot();

		// The HFP request gets a response without an error type, and even after 1000 ms the
		// headset stays disconnected.
		assertNull(PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "HFP"))));
		phone.advance(1000);
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.headset.getConnectionState(watch));
	}

	@Test
	public void sppIsRefusedWhileBluetoothIsTurningOff() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();
		// The adapter itself stays enabled, so the refusal follows from the state-off broadcast
		// alone.
		phone.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "SPP"))));
	}

	@Test
	public void aRequestWithoutADeviceOrWithBluetoothOffFails() throws Exception {
		BluetoothDevice watch = phone.bondedWatch(WATCH);
		phone.boot();

		// An empty bundle names no device, so both connect and disconnect fail.
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, new Bundle())));
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_DISCONNECT, new Bundle())));
		// With the adapter disabled, even a well-formed ALL request for a bonded watch fails.
		shadowOf(phone.adapter).setEnabled(false);
		assertEquals("FAIL", PhoneHost.errorType(phone.request(CMCommand.CMD_CONNECT, PhoneHost.deviceRequest(watch, "ALL"))));
	}

	@Test
	public void theWatchAsksForTetheringAndEndsIt() throws Exception {
		// connectedWatch bonds the watch, boots the service and connects all services before the
		// watch speaks.
		phone.connectedWatch(WATCH);

		// The watch's tethering request is a single type byte; the phone answers once tethering is
		// on.
		phone.watchSends(DataBuilder.PAN_REQUEST);
		phone.await(() -> phone.sentToWatch().contains(DataBuilder.PAN_RESPONSE));
		assertTrue(phone.pan.isTetheringOn());
		// The answer is two bytes, the response type followed by 1.
		assertArrayEquals(new byte[] {DataBuilder.PAN_RESPONSE, 1}, phone.sent.get(phone.sent.size() - 1));

		phone.watchSends(DataBuilder.PAN_DISCONNECT_REQUEST);
		phone.await(() -> !phone.pan.isTetheringOn());
	}

	/** A connected watch that the client asks to disconnect; the watch gets the notice. */
	private BluetoothDevice disconnectRequested() throws Exception {
		// Starts from a fully connected watch, so the disconnect has every service to take down.
		BluetoothDevice watch = phone.connectedWatch(WATCH);

		phone.cm.requestAsync("test", phone.message(CMCommand.CMD_DISCONNECT, PhoneHost.deviceRequest(watch, "ALL")));
		phone.await(() -> phone.sentToWatch().contains(DataBuilder.DISCONNECT_NOTIFICATION));
		// The accessory stays attached while the service waits for the watch to answer the notice.
		assertEquals(List.of(WATCH), phone.attachedAccessories());
		return watch;
	}

	@Test
	public void disconnectNotifiesTheWatchAndDisconnectsOnItsAnswer() throws Exception {
		BluetoothDevice watch = disconnectRequested();

		// The watch's answer is what lets the disconnect go on.
		phone.watchSends(DataBuilder.DISCONNECT_NOTIFICATION_RESPONSE);

		phone.await(() -> phone.headset.getConnectionState(watch) == BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(phone.attachedAccessories().isEmpty());
		// The service disconnects the headset proxy itself, but ALL DISCONNECTED follows only once
		// the stack's broadcast is played.
		phone.headsetState(watch, BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED);
		phone.await(() -> phone.serviceEvents().contains("ALL DISCONNECTED"));
		assertFalse(phone.service.getWearableState().getLastConnectedDeviceAddr().contains(WATCH));
	}

	@Test
	public void disconnectGoesOnWhenTheWatchDoesNotAnswer() throws Exception {
		BluetoothDevice watch = disconnectRequested();

		// No answer comes; after 2000 ms of looper time the service disconnects anyway.
		phone.advance(2000);

		phone.await(() -> phone.headset.getConnectionState(watch) == BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(phone.attachedAccessories().isEmpty());
	}

	@Test
	public void cancelDisconnectsAtOnce() throws Exception {
		BluetoothDevice watch = phone.connectedWatch(WATCH);

		// Cancel needs no round trip with the watch: by the time its response arrives, the
		// accessory is detached and the headset is disconnected.
		assertEquals("SUCCESS", PhoneHost.errorType(phone.request(CMCommand.CMD_CANCEL, PhoneHost.deviceRequest(watch, "ALL"))));

		assertTrue(phone.attachedAccessories().isEmpty());
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, phone.headset.getConnectionState(watch));
	}

	@Test
	public void agentErrorsLookForThePeerAgainThreeTimesThenReportTheError() throws Exception {
		phone.boot();

		// One error with the first code, then four with the second; the codes are passed as the
		// service sees them.
		phone.framework.reportAgentError("no peer yet", 3085);
		for (int i = 0; i < 4; i++) {
			phone.framework.reportAgentError("no peer", 1280);
		}

		phone.await(() -> phone.events(CMCommand.EVENT_SAP_AGENT_ERROR).size() == 1);
		// settle gives the service's threads time to send a second event if they would, so the
		// count below proves there is none.
		phone.settle();
		assertEquals(1, phone.events(CMCommand.EVENT_SAP_AGENT_ERROR).size());
		assertEquals("SPP_FATAL", phone.events(CMCommand.EVENT_SAP_AGENT_ERROR).get(0).getBundle().getString("BUNDLE_CMKEY_STRING_ERRORCODE"));
		// The peer search is retried three times, while the second code's log line appears only
		// once.
		assertEquals(3, PhoneHost.logs("SAP, call findPeerAgents()"));
		assertEquals(1, PhoneHost.logs("ConnectionController.onEvent(), errorCode = 1280"));
	}
}
