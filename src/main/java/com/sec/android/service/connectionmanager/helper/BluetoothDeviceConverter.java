package com.sec.android.service.connectionmanager.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.sec.android.service.connectionmanager.WearableDevice;

/**
 * A helper class for the device convertions
 */
public class BluetoothDeviceConverter {

	/**
	 * Get {@link BluetoothDevice} class
	 * 
	 * @param address
	 *            Bluetooth MAC address
	 * @return {@link BluetoothDevice} class
	 */
	private static BluetoothDevice getBluetoothDevice(String address) {
		// Returns null if there is no adapter, or if the address is null or fails
		// checkBluetoothAddress (upper-case "XX:XX:XX:XX:XX:XX" form).
		BluetoothDevice btDevice = null;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if ((btAdapter != null) && (address != null)
				&& (BluetoothAdapter.checkBluetoothAddress(address))) {
			btDevice = btAdapter.getRemoteDevice(address);
		}
		return btDevice;
	}

	/**
	 * Convert WearableDevice class to Bundle
	 * 
	 * @param device
	 *            {@link WearableDevice}
	 * @return Bundle
	 */
	public static Bundle convertToItemBundle(WearableDevice device) {
		// device and its link feature must be non-null, because name() is called on the feature.
		Bundle bundle = new Bundle();
		String address = device.getAddress();
		bundle.putString("BUNDLE_STRING_ADDRESS", address);
		bundle.putString("BUNDLE_STRING_NAME", device.getName());
		bundle.putString("BUNDLE_STRING_LINKFEATURE", device
				.getLinkFeature().name());
		// Always "NONE" here, whatever the real pairing state is.
		bundle.putString("BUNDLE_STRING_BONDSTATE", "NONE");
		// May store a null device when the address is invalid or there is no adapter.
		bundle.putParcelable(
				"BUNDLE_PARCELABLE_BLUETOOTHDEVICE",
				getBluetoothDevice(address));
		return bundle;
	}

	/**
	 * Convert {@link BluetoothDevice} class to Bundle
	 * 
	 * @param device
	 *            {@link BluetoothDevice}
	 * @return Bundle
	 */
	public static Bundle convertToItemBundle(BluetoothDevice device) {
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_STRING_ADDRESS",
				device.getAddress());
		bundle.putString("BUNDLE_STRING_NAME", device.getName());
		bundle.putString("BUNDLE_STRING_LINKFEATURE", null);
		bundle.putParcelable(
				"BUNDLE_PARCELABLE_BLUETOOTHDEVICE", device);
		int bondState = device.getBondState();
		// An unrecognised bond state leaves the bond-state key absent from the bundle.
		switch (bondState) {
		case BluetoothDevice.BOND_BONDED:
			bundle.putString("BUNDLE_STRING_BONDSTATE", "BONDED");
			break;
		case BluetoothDevice.BOND_BONDING:
			bundle.putString("BUNDLE_STRING_BONDSTATE", "BONDING");
			break;
		case BluetoothDevice.BOND_NONE:
			bundle.putString("BUNDLE_STRING_BONDSTATE", "NONE");
			break;
		default:
			break;
		}
		return bundle;
	}

	/**
	 * Convert MAC address to Bundle
	 * 
	 * @param address
	 *            Bluetooth MAC address
	 * @return Bundle
	 */
	public static Bundle convertToItemBundle(String address) {
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_STRING_ADDRESS", address);
		// No name lookup is done; the name is left empty.
		bundle.putString("BUNDLE_STRING_NAME", "");
		bundle.putString("BUNDLE_STRING_LINKFEATURE", null);
		bundle.putString("BUNDLE_STRING_BONDSTATE", "NONE");
		bundle.putParcelable(
				"BUNDLE_PARCELABLE_BLUETOOTHDEVICE",
				getBluetoothDevice(address));
		return bundle;
	}

	/**
	 * Convert Bundle to {@link BluetoothDevice} class
	 * 
	 * @param itemBundle
	 *            Bundle
	 * @return {@link BluetoothDevice}
	 */
	public static BluetoothDevice convertToBluetoothDevice(Bundle itemBundle) {
		BluetoothDevice btDevice = null;
		if (itemBundle == null) {
			return btDevice;
		}
		// The stored device wins. The address is only a fallback, so the result is null if neither
		// yields a device.
		btDevice = itemBundle
				.getParcelable("BUNDLE_PARCELABLE_BLUETOOTHDEVICE");
		if (btDevice == null) {
			String address = itemBundle
					.getString("BUNDLE_STRING_ADDRESS");
			btDevice = getBluetoothDevice(address);
		}
		return btDevice;
	}

	/**
	 * Convert Bundle to {@link WearableDevice} class
	 * 
	 * @param itemBundle
	 *            Bundle
	 * @return {@link WearableDevice}
	 */
	public static WearableDevice convertToWearableDevice(Bundle itemBundle) {
		BluetoothDevice btDevice = null;
		WearableDevice wearable = null;
		if (itemBundle == null) {
			return wearable;
		}
		wearable = new WearableDevice();
		String address = itemBundle
				.getString("BUNDLE_STRING_ADDRESS");
		wearable.setAddress(address);
		wearable.setName(itemBundle
				.getString("BUNDLE_STRING_NAME"));
		// The link feature is not read back from the bundle, so it is always null.
		wearable.setLinkFeature(null);
		btDevice = itemBundle
				.getParcelable("BUNDLE_PARCELABLE_BLUETOOTHDEVICE");
		if (btDevice == null) {
			btDevice = getBluetoothDevice(address);
		}
		wearable.setBluetoothDevice(btDevice);
		return wearable;
	}

	/**
	 * Convert {@link WearableDevice} class to {@link BluetoothDevice}
	 * 
	 * @param wearableDevice
	 *            {@link WearableDevice}
	 * @return {@link BluetoothDevice}
	 */
	public static BluetoothDevice convertToBluetoothDevice(
			WearableDevice wearableDevice) {
		BluetoothDevice btDevice = null;
		if (wearableDevice == null) {
			return btDevice;
		}
		// Same fallback: the stored device first, then a lookup by address, which may still give
		// null.
		btDevice = wearableDevice.getBluetoothDevice();
		if (btDevice == null) {
			String address = wearableDevice.getAddress();
			btDevice = getBluetoothDevice(address);
		}
		return btDevice;
	}

	/**
	 * Convert {@link BluetoothDevice} class to WearableDevice
	 * 
	 * @param device
	 *            {@link BluetoothDevice}
	 * @return {@link WearableDevice}
	 */
	public static WearableDevice convertToWearableDevice(BluetoothDevice device) {
		WearableDevice wearable = null;
		if (device == null) {
			return wearable;
		}
		wearable = new WearableDevice();
		wearable.setName(device.getName());
		wearable.setAddress(device.getAddress());
		wearable.setLinkFeature(null);
		wearable.setBluetoothDevice(device);
		return wearable;
	}

	/**
	 * Convert MAC address to {@link WearableDevice}
	 * 
	 * @param address
	 *            Bluetooth MAC address
	 * @return {@link WearableDevice}
	 */
	public static WearableDevice convertToWearableDevice(String address) {
		WearableDevice wearable = null;
		if (address == null) {
			return wearable;
		}
		wearable = new WearableDevice();
		// The name is empty, and the device is null when the address fails validation.
		wearable.setName("");
		wearable.setAddress(address);
		wearable.setLinkFeature(null);
		wearable.setBluetoothDevice(getBluetoothDevice(address));
		return wearable;
	}
}
