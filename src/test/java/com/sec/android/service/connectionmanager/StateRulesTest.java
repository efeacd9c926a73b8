/*
 * Checks the per-device service state that WearableState keeps and the command rules StateMachine
 * builds on it. State is kept only for a device put in the requested list; until then reads give
 * UNKNOWN and writes are ignored. The StateMachine test moves one device's SPP state through
 * DISCONNECTED, CONNECTED and CONNECTING and checks which commands each state allows.
 */
package com.sec.android.service.connectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
	private static final String WATCH = "A0:B1:C2:D3:E4:F5";
	private final PhoneHost phone = new PhoneHost();
	/**
	 * Built from the address alone, so the lookups depend on the address and not on a
	 * BluetoothDevice.
	 */
	private final WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(WATCH);
	private WearableState state;

	@Before
	public void setUp() throws Exception {
		phone.boot();
		// This is the service's own WearableState, so the StateMachines below read the states
		// these tests set.
		state = phone.service.getWearableState();
	}

	@After
	public void tearDown() {
		phone.shutdown();
	}

	private void assertStates(ServiceState spp, ServiceState hfp, ServiceState pan, ServiceState gatt) {
		assertEquals(spp, state.getServiceState(device, ServiceType.SPP));
		assertEquals(hfp, state.getServiceState(device, ServiceType.HFP));
		assertEquals(pan, state.getServiceState(device, ServiceType.PAN));
		assertEquals(gatt, state.getServiceState(device, ServiceType.GATT));
	}

	@Test
	public void theStateCodeKeepsEachServiceOfARequestedDevice() {
		// The device has not been requested yet, so the write is ignored and the read gives
		// UNKNOWN.
		state.setConnectedState(device, ServiceType.SPP, ServiceState.CONNECTED);
		assertEquals(ServiceState.UNKNOWN, state.getServiceState(device, ServiceType.SPP));

		// Requesting the device starts all four services at DISCONNECTED.
		assertTrue(state.putRequestedDeviceList(WATCH));
		assertStates(ServiceState.DISCONNECTED, ServiceState.DISCONNECTED, ServiceState.DISCONNECTED, ServiceState.DISCONNECTED);

		state.setConnectedState(device, ServiceType.SPP, ServiceState.CONNECTED);
		state.setConnectedState(device, ServiceType.HFP, ServiceState.CONNECTING);
		// Writing UNKNOWN is not stored, so PAN keeps DISCONNECTED.
		state.setConnectedState(device, ServiceType.PAN, ServiceState.UNKNOWN);
		assertStates(ServiceState.CONNECTED, ServiceState.CONNECTING, ServiceState.DISCONNECTED, ServiceState.DISCONNECTED);

		// ALL writes the same state to each of the four services.
		state.setConnectedState(device, ServiceType.ALL, ServiceState.DISCONNECTING);
		assertStates(ServiceState.DISCONNECTING, ServiceState.DISCONNECTING, ServiceState.DISCONNECTING, ServiceState.DISCONNECTING);

		// Removing the device forgets every service, so reads give UNKNOWN as before the request.
		state.removeState(device);
		assertEquals(ServiceState.UNKNOWN, state.getServiceState(device, ServiceType.SPP));
	}

	@Test
	public void theStateMachineAllowsCommandsByTheServiceState() {
		StateMachine spp = new StateMachine(phone.service, ServiceType.SPP);
		// For a device with no kept state, disconnect is allowed.
		assertTrue(spp.checkIsAvailableCommand(device, CMCommand.CMD_DISCONNECT));

		state.putRequestedDeviceList(WATCH);
		// From DISCONNECTED, connect and cancel are allowed and disconnect is not.
		assertTrue(spp.checkIsAvailableCommand(device, CMCommand.CMD_CONNECT));
		assertFalse(spp.checkIsAvailableCommand(device, CMCommand.CMD_DISCONNECT));
		assertTrue(spp.checkIsAvailableCommand(device, CMCommand.CMD_CANCEL));

		state.setConnectedState(device, ServiceType.SPP, ServiceState.CONNECTED);
		// From CONNECTED, connect and feature exchange are refused, while disconnect and cancel
		// are allowed.
		assertFalse(spp.checkIsAvailableCommand(device, CMCommand.CMD_CONNECT));
		assertTrue(spp.checkIsAvailableCommand(device, CMCommand.CMD_DISCONNECT));
		assertTrue(spp.checkIsAvailableCommand(device, CMCommand.CMD_CANCEL));
		assertFalse(spp.checkIsAvailableCommand(device, CMCommand.CMD_FEATURE_EXCHANGE));

		state.setConnectedState(device, ServiceType.SPP, ServiceState.CONNECTING);
		// From CONNECTING, connect is allowed again.
		assertTrue(spp.checkIsAvailableCommand(device, CMCommand.CMD_CONNECT));

		state.setConnectedState(device, ServiceType.PAN, ServiceState.CONNECTED);
		// A PAN that is already connected still allows connect.
		assertTrue(new StateMachine(phone.service, ServiceType.PAN).checkIsAvailableCommand(device, CMCommand.CMD_CONNECT));
	}
}
