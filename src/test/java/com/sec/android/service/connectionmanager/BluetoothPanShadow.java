/*
 * Makes setBluetoothTethering store the requested value in the shadow, so the shadow's tethering
 * flag follows each call the service makes.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothPan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothPan;

/**
 * Part of the host (see PhoneHost): the Bluetooth stack turns tethering on and off as asked.
 */
@Implements(BluetoothPan.class)
public class BluetoothPanShadow extends ShadowBluetoothPan {
	@Implementation
	protected void setBluetoothTethering(boolean value) {
		setBluetoothTetheringOn(value);
	}
}
