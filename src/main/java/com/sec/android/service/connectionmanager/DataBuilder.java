/*
 * Encodes the phone's messages to the watch and hands the watch's messages to the DataExchanger,
 * which owns the socket and the state those messages change. Every outgoing message goes through
 * send, which puts the type byte in front of the payload. parse picks a handler from the first
 * byte only. A feature exchange answer stores the Bluetooth version and auto-lock values before
 * the success event is sent.
 */
package com.sec.android.service.connectionmanager;

import android.bluetooth.BluetoothAdapter;

import com.sec.android.service.connectionmanager.util.DLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The phone's side of the messages exchanged with the watch over the agent socket. A message is a
 * type byte, then its data:
 * FEATURE_EXCHANGE_REQUEST (phone): this phone's FeatureExchangeItem records;
 * FEATURE_EXCHANGE_RESPONSE (watch): an auto-lock byte (0 is off), then the watch's records;
 * PAN_RESPONSE (phone): a result byte (1 is success), then the error message in UTF-8;
 * PAN_REQUEST, PAN_DISCONNECT_REQUEST, DISCONNECT_NOTIFICATION and its response: no data.
 */
public class DataBuilder {
	private static String TAG = "DataBuilder";

	public static final byte FEATURE_EXCHANGE_REQUEST = 0x01;
	public static final byte FEATURE_EXCHANGE_RESPONSE = 0x02;
	public static final byte PAN_REQUEST = 0x03;
	public static final byte PAN_RESPONSE = 0x04;
	public static final byte PAN_DISCONNECT_REQUEST = 0x05;
	public static final byte DISCONNECT_NOTIFICATION = 0x06;
	public static final byte DISCONNECT_NOTIFICATION_RESPONSE = 0x07;

	/**
	 * Set once by the constructor; both send and the handlers that parse calls go through it.
	 */
	private DataExchanger mDataExchanger = null;

	public DataBuilder(DataExchanger dataExchanger) {
		mDataExchanger = dataExchanger;
	}

	/**
	 * The feature exchange request: this phone's address and Bluetooth version.
	 */
	public boolean sendRequestData() {
		FeatureExchangeItem item = new FeatureExchangeItem(BluetoothAdapter.getDefaultAdapter().getAddress());
		return send(FEATURE_EXCHANGE_REQUEST, item.toBytes());
	}

	public boolean sendPanResponseData(boolean result, String message) {
		// Example: result true and message "ok" give the payload {1, 'o', 'k'}, sent as {0x04, 1,
		// 'o', 'k'}. A null message gives just {0x04, 1}.
		byte[] text = (message == null) ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[text.length + 1];
		data[0] = (byte) (result ? 1 : 0);
		System.arraycopy(text, 0, data, 1, text.length);
		return send(PAN_RESPONSE, data);
	}

	public boolean sendDisconnectedNotification() {
		return send(DISCONNECT_NOTIFICATION, new byte[0]);
	}

	/**
	 * Copies the payload behind the type byte, so an empty payload yields a one-byte message. The
	 * return value is whatever sendBytes reports.
	 */
	private boolean send(byte type, byte[] data) {
		byte[] message = new byte[data.length + 1];
		message[0] = type;
		System.arraycopy(data, 0, message, 1, data.length);
		DLog.d_service(TAG, "send message type " + type);
		return mDataExchanger.sendBytes(message);
	}

	/**
	 * Handles one message from the watch. False for what it can't read.
	 */
	public boolean parse(byte[] data) {
		if (data == null || data.length == 0) {
			DLog.w_service(TAG, "empty message");
			return false;
		}
		DLog.d_service(TAG, "received message type " + data[0]);
		// Types the phone itself sends, such as FEATURE_EXCHANGE_REQUEST or PAN_RESPONSE, fall to
		// default and are refused like any unknown byte.
		switch (data[0]) {
			case FEATURE_EXCHANGE_RESPONSE:
				return parseFeatureExchangeResponse(data);
			case PAN_REQUEST:
				mDataExchanger.configurePan();
				return true;
			case PAN_DISCONNECT_REQUEST:
				mDataExchanger.disconnectPan();
				return true;
			case DISCONNECT_NOTIFICATION_RESPONSE:
				mDataExchanger.manualDisconnect();
				return true;
			default:
				DLog.w_service(TAG, "unknown message type " + data[0]);
				return false;
		}
	}

	/**
	 * An answer without a known Bluetooth version is not read.
	 */
	private boolean parseFeatureExchangeResponse(byte[] data) {
		// A message of exactly two bytes passes this check but has no records, so the version
		// check below refuses it.
		if (data.length < 2) {
			return false;
		}
		// Byte 0 is the type and byte 1 the auto-lock flag, so the records start at index 2.
		FeatureExchangeItem item = new FeatureExchangeItem(Arrays.copyOfRange(data, 2, data.length));
		if (item.getBluetoothVersion() == FeatureExchangeItem.BLUETOOTH_VER_UNKOWN) {
			DLog.w_service(TAG, "feature exchange answer without Bluetooth version");
			return false;
		}
		mDataExchanger.setBluetoothVersion(bluetoothVersionString(item));
		// Any nonzero auto-lock byte counts as on: 1 and 0xFF both give AUTO_LOCK_SERVICE#TRUE.
		mDataExchanger.setAutoLockService("AUTO_LOCK_SERVICE#" + (data[1] != 0 ? "TRUE" : "FALSE"));
		// Sent last, so the version and auto-lock values are already stored when the event goes
		// out.
		mDataExchanger.sendFeatureExchangeSuccessEvent();
		return true;
	}

	/**
	 * This phone's Bluetooth version, as WearableState stores it under the adapter's address.
	 */
	public static Set<String> getLocalBluetoothVersionStringSet() {
		FeatureExchangeItem item = new FeatureExchangeItem(BluetoothAdapter.getDefaultAdapter().getAddress());
		Set<String> set = new HashSet<String>();
		set.add(bluetoothVersionString(item));
		return set;
	}

	/**
	 * The version item as WearableState stores it, for example BLUETOOTH_VERSION#DEVICE_TYPE_DUAL.
	 */
	private static String bluetoothVersionString(FeatureExchangeItem item) {
		return "BLUETOOTH_VERSION#" + item.convertBluetoothVersionType(item.getBluetoothVersion());
	}
}
