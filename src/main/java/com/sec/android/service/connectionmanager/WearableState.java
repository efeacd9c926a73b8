/*
 * Tracks what the connection manager knows about each wearable, keyed by Bluetooth address. A
 * four-digit decimal code per address packs one service-state digit per service; setConnectedState
 * merges into it, and isConnected, isDisconnected, getServiceState and getConnectedDevices decode
 * it. setConnectedState only acts on addresses first added through putRequestedDeviceList, which
 * initialize feeds from the last-connected set saved in SharedPreferences. The class also walks
 * BLE advertising records for an appearance value or a manufacturer block, keeps bonded,
 * auto-connect and BR/EDR-connecting bookkeeping, and stores per-address feature items as
 * "KEY#VALUE" strings in their own preference file.
 */
package com.sec.android.service.connectionmanager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.SparseIntArray;

import com.sec.android.service.connectionmanager.BTEvent.ServiceState;
import com.sec.android.service.connectionmanager.BTEvent.ServiceType;
import com.sec.android.service.connectionmanager.helper.BluetoothDeviceConverter;
import com.sec.android.service.connectionmanager.recovery.AutoConnectSet;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

public class WearableState {

	private static String TAG = "WearableState";

	/**
	 * Guards mConnectedProfileSet and mDeviceMap, and the collections initialize clears.
	 * isConnected and isDisconnected take mSupportServiceListMutex while holding this lock, so
	 * code that needs both locks should take them in that order.
	 */
	private Object mMutex = new Object();

	/**
	 * Preference file for mConnectedDeviceSet, stored under PREF_KEY_CONNECTED_WEARABLE; the BLE
	 * ACS file named below reuses that same key for its own set.
	 */
	private final String PREF_NAME_CONNECTED_WEARABLE = "PREF_NAME_CONNECTED_WEARABLE";
	private final String PREF_KEY_CONNECTED_WEARABLE = "PREF_KEY_CONNECTED_WEARABLE";
	/**
	 * Preference file for feature exchange items: each key is a device address (the local
	 * adapter's own address included) and each value is a set of "KEY#VALUE" strings.
	 */
	private final String PREF_NAME_DEVICE_FEATURE = "PREF_NAME_DEVICE_FEATURE";
    private final String PREF_NAME_CONNECTED_WEARABLE_BLEACS = "PREF_NAME_CONNECTED_WEARABLE_BLEACS";

	/**
	 * Maps an address to its four-digit state code. The digit at array index 3 - service.ordinal()
	 * holds that service's ServiceState ordinal, and 0 means no state has been recorded.
	 */
	private HashMap<String, Integer> mConnectedProfileSet = null;
	/**
	 * Holds the WearableDevice last passed to setConnectedState for each address.
	 * setConnectedState and removeState change this map together with mConnectedProfileSet, so
	 * every address with a code also has a device here.
	 */
	private HashMap<String, WearableDevice> mDeviceMap = null;
	
	/**
	 * In-memory copy of the saved last-connected addresses; initialize swaps in the set read from
	 * preferences, and the put/remove methods write it back whole.
	 */
	private Set<String> mConnectedDeviceSet = null;
    /**
     * BLE ACS counterpart of mConnectedDeviceSet, loaded from and saved to its own preference
     * file.
     */
    private Set<String> mConnectedDeviceSet_bleAcs = null;

	/**
	 * Per-address auto-connect sets; an entry replaced by putDeviceMacForACDeviceSet or removed by
	 * removeACDeviceSet has its GATT proxy closed first.
	 */
	private HashMap<String, AutoConnectSet> mMultiACDeviceSet = null;
	/**
	 * Gate for setConnectedState: updates for addresses not in this set are dropped. Entries are
	 * added by putRequestedDeviceList and cleared only by initialize.
	 */
	private Set<String> mRequestedDeviceList = null;
	/**
	 * Addresses the adapter reports as bonded, guarded by mBondedListMutex; the contains checks
	 * keep each address in the list at most once.
	 */
	private ArrayList<String> mBondedDeviceList = null;
	private Object mBondedListMutex = null;
	/**
	 * BR/EDR connecting flag per address, guarded by mBrEdrConnectionMutex; an address never set
	 * reads as false.
	 */
	HashMap<String, Boolean> mBrEdrConnectionStateMap = new HashMap<String, Boolean>();
	private Object mBrEdrConnectionMutex = new Object();
	/**
	 * Service names per address, guarded by mSupportServiceListMutex; with ServiceType.ALL,
	 * isConnected and isDisconnected parse these names through ServiceType.valueOf.
	 */
	private HashMap<String, ArrayList<String>> mSupportableServicesMap = null;
	private SparseIntArray mCODMappingTable = new SparseIntArray(3);
	/**
	 * Find-peer completion flag per address; an address never set reads as false.
	 */
	private HashMap<String, Boolean> mFindPeerMap = new HashMap<String, Boolean>();
	private Object mSupportServiceListMutex = new Object();

	// Appearance to Class Of Device mapping values
	private static final int APPEARANCE_GEAR1 = 0x40;
	private static final int COD_GEAR1 = 0x02C0;
	private static final int APPEARANCE_GEAR2 = 0xC0;
	private static final int COD_GEAR2 = 0x02C0;
	private static final int APPEARANCE_WINGTIP = 0xC0;
	private static final int COD_WINGTIP = 0x02C0;

	/**
	 * Values filterScanRecordforSupportedDevice requires from the manufacturer block: the company
	 * identifier, the device id and the purpose byte.
	 */
	public static final int COMPANY_ID = 0x75;
	public static final int B2_DEVICE_ID = 0x01;
	public static final int ADV_PURPOSE_ID = 0x01;

	public static final byte MANUFACTURER_FLAG = (byte) 0xFF;
	/**
	 * Minimum AD length for the manufacturer structure. The length counts the type byte, so 9
	 * leaves 8 payload bytes, enough for the two-byte company identifier and the reads at payload
	 * offsets 4, 5 and 6.
	 */
	public static final int MANUFACTURE_DATA_LEN = 9;
	/**
	 * Offsets are counted from the first payload byte, which is the low byte of the company
	 * identifier.
	 */
	public static final int DEVICE_ID_OFFSET = 4;
	public static final int PURPOSE_TYPE_OFFSET = 6;

	/**
	 * Allocates each collection once, then calls initialize, which empties them and reloads the
	 * saved addresses. Later initialize calls reuse these objects, except the two last-connected
	 * sets, which it replaces.
	 */
	public WearableState(ConnectionManager mCM) {

		DLog.d_service(TAG, "Create WearableState");

		mConnectedProfileSet = new HashMap<String, Integer>();
		mDeviceMap = new HashMap<String, WearableDevice>();
		mConnectedDeviceSet = new HashSet<String>();
        mConnectedDeviceSet_bleAcs = new HashSet<String>();
		mBondedDeviceList = new ArrayList<String>();
		mMultiACDeviceSet = new HashMap<String, AutoConnectSet>();
		mSupportableServicesMap = new HashMap<String, ArrayList<String>>();
		mRequestedDeviceList = new HashSet<String>();
		mBondedListMutex = new Object();

		initialize();
	}

	public void initialize() {

		DLog.d_service(TAG, "[CMWS] Init WearableState");

		// Clearing under mMutex resets the cached state, so a re-initialization starts only from
		// what preferences hold.
		synchronized (mMutex) {
			mConnectedProfileSet.clear();
			mDeviceMap.clear();
			mConnectedDeviceSet.clear();
            mConnectedDeviceSet_bleAcs.clear();
			mMultiACDeviceSet.clear();
			mSupportableServicesMap.clear();
			mRequestedDeviceList.clear();
		}

		// Re-puts the same keys, so calling this on every initialize leaves the table unchanged.
		setCODMappingTable();

		// load device list
		mConnectedDeviceSet = getLastConnectedDeviceAddr();
		// Both last-connected sets are replaced by what getPrefStringSet returns, which is an
		// empty set rather than null when nothing was saved.
		mConnectedDeviceSet_bleAcs = getLastConnectedDeviceAddr_bleAcs();
		
		if (mConnectedDeviceSet == null) {
			DLog.w_service(TAG, "[CMWS] Nothing to be saved");
		} else {
			DLog.d_service(TAG, "[CMWS] Number of Saved address: " + mConnectedDeviceSet.size());

			String macAddr;
			for (Iterator<String> i = mConnectedDeviceSet.iterator(); i.hasNext();) {
				macAddr = i.next();
				DLog.d_service(TAG, "[CMWS] set saved address: " + macAddr);
				// Each saved address becomes requested, and putRequestedDeviceList then seeds its
				// code with DISCONNECTED in every service digit, so last-connected devices are
				// tracked from start-up.
				putRequestedDeviceList(macAddr);
			}
		}
	}

	/**
	 * Two appearance constants share the value 0xC0, so the table ends with two keys, 0x40 and
	 * 0xC0, each mapping to 0x02C0.
	 */
	private void setCODMappingTable() {
		mCODMappingTable.put(APPEARANCE_GEAR1, COD_GEAR1);
		mCODMappingTable.put(APPEARANCE_GEAR2, COD_GEAR2);
		mCODMappingTable.put(APPEARANCE_WINGTIP, COD_WINGTIP);
	}

	public int getCOD(int appearanceCode) {
		// SparseIntArray.get returns 0 for a key it lacks, so an unknown appearance yields 0.
		// Example: 0xC0 yields 0x02C0.
		Integer cod = mCODMappingTable.get(appearanceCode);
		if (cod == null) {
			DLog.w_service(TAG, "No matched COD!");
			return 0;
		} else {
			return cod;
		}
	}

	/**
	 * Check whether the device is Wearable device.
	 *
	 * @param bcls
	 *            Bluetooth class of the device
	 * @return result. true : Wearable device, false : Not Wearable device
	 */
	public boolean isWearable(BluetoothClass bcls) {
		DLog.d_service(TAG, "[WEARABLE] isWearable(COD)");

		boolean result = false;

		// A null class counts as not wearable.
		if (bcls != null) {
			int majorDeviceClass = bcls.getMajorDeviceClass();
			int deviceClass = bcls.getDeviceClass();
			int hashcode = bcls.hashCode();

			DLog.d_service(TAG, "[WEARABLE] isWearable() - majorDeviceClass: " + majorDeviceClass);
			DLog.d_service(TAG, "[WEARABLE] isWearable() - deviceClass: " + deviceClass);
			DLog.d_service(TAG, "[WEARABLE] isWearable() - cod hashcode: " + hashcode);

			// Both the major class and the full device class must match, so a wearable that is not
			// a wrist watch returns false.
			if ((majorDeviceClass == BluetoothClass.Device.Major.WEARABLE)
					&& (deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH)) {
				DLog.d_service(TAG, "[WEARABLE] " + hashcode + ": isWearable() - WEARABLE && WEARABLE_WRIST_WATCH");
				result = true;
			} else {
				DLog.d_service(TAG, "[WEARABLE] " + hashcode + ": This is NOT an wearable device");
				result = false;
			}

		} else {
			DLog.w_service(TAG, "[WEARABLE] cod is null");
		}

		return result;
	}

	public boolean isWearableDevice(BluetoothDevice device) {

		// device must be non-null. A null class from getBluetoothClass is handed on, and
		// isWearable treats it as not wearable.
		DLog.d_service(TAG, "[WEARABLE] isWearableDevice(" + device.getAddress() + ")");
		BluetoothClass bcls = device.getBluetoothClass();

		return isWearable(bcls);
	}

	/**
	 * Walks the record as a run of AD structures, each a length byte, a type byte and length - 1
	 * data bytes. Returns the first two-byte appearance value found, or -1 if there is none.
	 */
	public int checkAppearanceType(byte[] scanRecord) {

		DLog.d_service(TAG, "checkAppearance_Type -- start");

		int length;
		// The walk stops once fewer than three bytes remain, since no structure with data can
		// start there.
		for (int packetLengthIndex = 0; packetLengthIndex < scanRecord.length - 2;) {
			// Masking with 0xff turns the signed byte into a length from 0 to 255.
			length = scanRecord[packetLengthIndex++] & 0xff;
			// Check length is valid or not
			if (length == 0) {
				break;
			}
			// A structure that would run past the end of the array ends the walk instead of being
			// read.
			if (packetLengthIndex + length > scanRecord.length) {
				break;
			}
			// According to EIR/ADV packets Type is 1 byte from zero
			// index
			switch (scanRecord[packetLengthIndex++]) {
			// Length 3 means a type byte plus two data bytes, read low byte first. Example: the
			// bytes 03 19 C0 00 yield 0xC0, which getCOD maps to 0x02C0.
			case 25: // appearance AD type
				if (length == 3) {
					int data = (scanRecord[packetLengthIndex++] & 0xff);
					data |= (scanRecord[packetLengthIndex++] & 0xff) << 8;
					DLog.d_service(TAG, "appearance packet tpye is present  value : " + data);
					return data;
				}
				// The type byte has already been consumed, so skipping length - 1 lands on the
				// next length byte. Example: with length 2 at index 0, the index is 2 after the
				// type is read, and 2 + 1 gives the next length byte at index 3.
				packetLengthIndex += length - 1;
				break;
			default:
				packetLengthIndex += length - 1;
				break;
			}
		}
		DLog.d_service(TAG, "checkAppearance_Type -- end");
		return -1;

	}

	/**
	 * Runs three separate scans, each of which reads the first manufacturer structure that is at
	 * least MANUFACTURE_DATA_LEN long. A -1 from any scan ends the check with false; otherwise all
	 * three values must equal COMPANY_ID, B2_DEVICE_ID and ADV_PURPOSE_ID.
	 */
	boolean filterScanRecordforSupportedDevice(byte[] scanRecord) {

		DLog.d_service(TAG, "filterScanRecordforSupportedDevice -- start");

		int company = checkCompanyType(scanRecord);
		int purposeVal = -1;
		int deviceTypeVal = -1;
		boolean ret = false;

		if (company != -1) {

			deviceTypeVal = checkDeviceId(scanRecord);
			if (deviceTypeVal != -1) {

				purposeVal = checkPurposeType(scanRecord);
				if (purposeVal != -1) {

					DLog.d_service(TAG,
							" filterScanRecordforSupportedDevice Company: " + company + "purpose Val: " + purposeVal
									+ "deviceType Val: " + deviceTypeVal);

					if ((company == COMPANY_ID) && (deviceTypeVal == B2_DEVICE_ID)
							&& (purposeVal == ADV_PURPOSE_ID)) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Returns the company identifier from the first manufacturer structure that is long enough, or
	 * -1 if there is none.
	 */
	public int checkCompanyType(byte[] scanRecord) {

		DLog.d_service(TAG, " checkCompanyType -- start");

		int length;
		for (int packetLengthIndex = 0; packetLengthIndex < scanRecord.length - 2;) {
			length = scanRecord[packetLengthIndex++] & 0xff;
			// Check length is valid or not
			if (length == 0) {
				break;
			}
			if (packetLengthIndex + length > scanRecord.length) {
				break;
			}
			// According to EIR/ADV packets Type is 1 byte from zero
			// index
			switch (scanRecord[packetLengthIndex++]) {
			case MANUFACTURER_FLAG:
				DLog.d_service(TAG, " checkCompanyType manufacture Data Len: " + length);
				// A shorter manufacturer structure is skipped, and the search goes on to the next
				// structure.
				if (length >= MANUFACTURE_DATA_LEN) {
					int lsb = scanRecord[packetLengthIndex++] & 0xff;
					int msb = scanRecord[packetLengthIndex++] & 0xff;
					// The company identifier comes low byte first, as Bluetooth sends it. The bytes
					// 0x75 then 0x00 give 0x75, which matches COMPANY_ID.
					int data = msb << 8 | lsb;
					DLog.d_service(TAG, "Company packet tpye is present  value : " + data);
					return data;
				}
				packetLengthIndex += length - 1;
				break;
			default:
				packetLengthIndex += length - 1;
				break;
			}
		}
		DLog.d_service(TAG, "checkCompanyType -- end");

		return -1;

	}

	/**
	 * Reads payload bytes 4 and 5 of the first long-enough manufacturer structure, high byte
	 * first. Example: 00 01 gives 1, which matches B2_DEVICE_ID.
	 */
	public int checkDeviceId(byte[] scanRecord) {

		DLog.d_service(TAG, " checkDeviceId -- start");

		int length;
		for (int packetLengthIndex = 0; packetLengthIndex < scanRecord.length - 2;) {
			length = scanRecord[packetLengthIndex++] & 0xff;
			// Check length is valid or not
			if (length == 0) {
				break;
			}
			if (packetLengthIndex + length > scanRecord.length) {
				break;
			}
			// According to EIR/ADV packets Type is 1 byte from zero
			// index
			switch (scanRecord[packetLengthIndex++]) {
			case MANUFACTURER_FLAG:
				DLog.d_service(TAG, " checkDeviceId manufacture Data Len: " + length);
				if (length >= MANUFACTURE_DATA_LEN) {
					// Moves past the first four payload bytes, the company identifier included, to
					// payload offset 4.
					packetLengthIndex = packetLengthIndex + DEVICE_ID_OFFSET;
					byte msb = (byte) (scanRecord[packetLengthIndex++] & 0xff);
					byte lsb = (byte) (scanRecord[packetLengthIndex++] & 0xff);
					int data = msb << 8 | lsb;
					DLog.d_service(TAG, "checkDeviceId  value : " + data);
					return data;
				}
				packetLengthIndex += length - 1;
				break;
			default:
				packetLengthIndex += length - 1;
				break;
			}
		}
		DLog.d_service(TAG, "checkDeviceId -- end");

		return -1;
	}

	/**
	 * Returns the single payload byte at offset 6 of the first long-enough manufacturer structure;
	 * 0x01 gives 1, which matches ADV_PURPOSE_ID.
	 */
	public int checkPurposeType(byte[] scanRecord) {

		DLog.d_service(TAG, " checkPurposeType -- start");
		int length;
		for (int packetLengthIndex = 0; packetLengthIndex < scanRecord.length - 2;) {
			length = scanRecord[packetLengthIndex++] & 0xff;
			// Check length is valid or not
			if (length == 0) {
				break;
			}
			if (packetLengthIndex + length > scanRecord.length) {
				break;
			}
			// According to EIR/ADV packets Type is 1 byte from zero
			// index
			switch (scanRecord[packetLengthIndex++]) {
			case MANUFACTURER_FLAG:
				DLog.d_service(TAG, " checkPurposeType manufacture Data Len: " + length);
				if (length >= MANUFACTURE_DATA_LEN) {
					packetLengthIndex = packetLengthIndex + PURPOSE_TYPE_OFFSET;
					int data = (scanRecord[packetLengthIndex++]);
					DLog.d_service(TAG, "checkPurposeType  value : " + data);
					return data;
				}
				packetLengthIndex += length - 1;
				break;
			default:
				packetLengthIndex += length - 1;
				break;
			}
		}
		DLog.d_service(TAG, "checkPurposeType -- end");

		return -1;
	}

	/**
	 * Merges one service's new state into the address's four-digit code; only addresses in
	 * mRequestedDeviceList are touched, and UNKNOWN is ignored. For an address with no code yet,
	 * ServiceType.ALL seeds every digit with DISCONNECTED whatever state was passed, a
	 * disconnecting or disconnected state is dropped, and any other state becomes the first code.
	 * Example: a service of ordinal 1 with a state of ordinal 1 gives code 10, and merging that
	 * into 3333 gives 3313.
	 */
	public void setConnectedState(WearableDevice device, ServiceType service, ServiceState state) {

		DLog.d_service(TAG, "[CMWS] Updating Connection State...");

		if (device == null) {
			DLog.w_service(TAG, "[CMWS] unkwon device..");
		} else {
			Set<String> HmDeviceList = getRequestedDeviceList();
			if (!HmDeviceList.contains(device.getAddress())) {
				DLog.d_service(TAG, "[CMWS] Not Requested By HM - " + device.getAddress());

			} else {
				DLog.d_service(TAG, "[CMWS] Requested By HM - " + device.getAddress());

				String address = device.getAddress();

				// The code is computed before the lock is taken, and is overwritten below when an
				// address with no code arrives with ServiceType.ALL.
				int code = getCode(service, state);

				synchronized (mMutex) {

					if (state == ServiceState.UNKNOWN) {
						DLog.w_service(TAG, "[CMWS][UNKWON] device address: " + address);
						return;
					}

					if (!mConnectedProfileSet.containsKey(address)) {

						if (service == ServiceType.ALL) {
							DLog.d_service(TAG, "[CMWS] set BONDED(" + address + ")3333");
							code = getCode(ServiceType.ALL, ServiceState.DISCONNECTED);
						} else if (state == ServiceState.DISCONNECTING || state == ServiceState.DISCONNECTED) {
							DLog.w_service(TAG, "[CMWS][UNBONDED] ignore CHANGED SERVICE STATE(" + address + ")");
							return;
						} else {
                            DLog.d_service(TAG, "[CMWS][BONDED] update BONDED and CHANGED SERVICE STATE(" + address + "): " + code);
						}
						mConnectedProfileSet.put(address, code);
					}

					// conversion to array
					// update state by comparing code
					// NONE state: don't update
					int updatedState = updateState(mConnectedProfileSet.get(address), code);
					// updateState keeps every digit where code has 0, so only the digits of the
					// named service, or of all four under ALL, change.
					mConnectedProfileSet.put(address, updatedState);
					// Stores the latest device object so that getConnectedDevices can return it.
					mDeviceMap.put(address, device);

					DLog.d_service(TAG, "[CMWS][" + state.toString() + "] device address: " + address + " / code: " + code);
				}

				showState();
			}
		}
	}

	/**
	 * Remove state code for unpaired device. Remove incomming code and
	 * corresponding Wearabledevice object for quick and easy handling
	 */
	public void removeState(WearableDevice device) {

		DLog.d_service(TAG, "[CMWS] remove Connection State (unpairing)");

		if (device == null) {
			DLog.w_service(TAG, "[CMWS] Device is null");
		} else {
			String address = device.getAddress();
			if (address == null) {
				DLog.w_service(TAG, "[CMWS] Device address is null");
			} else {
				synchronized (mMutex) {
					// Drops only the code and the device. The requested list, the bonded list and
					// the saved addresses stay as they are, so a later setConnectedState for this
					// address starts again on the no-code path.
					if (mConnectedProfileSet.containsKey(address)) {
						mConnectedProfileSet.remove(address);
						mDeviceMap.remove(address);
						DLog.d_service(TAG, "[CMWS][UNPARING] removed device address: " + address);
					}
				}
			}
		}
	}

    /**
     * Adding an address already present does nothing, which keeps the list free of duplicates.
     */
    public void addAdapterBondedDevice(String address) {

        synchronized (mBondedListMutex) {
            if(!mBondedDeviceList.contains(address)) {
                DLog.d_service(TAG, "[CMWS] Add Adapter Bonded Device: " + address);
                mBondedDeviceList.add(address);
            }
        }
    }

    public void removeAdapterBondedDevice(String address) {

        synchronized (mBondedListMutex) {
            if(mBondedDeviceList.contains(address)) {
                DLog.d_service(TAG, "[CMWS] remove Adapter Bonded Device: " + address);
                mBondedDeviceList.remove(address);
            }
        }
    }

	/**
	 * device must be non-null. The check looks only at adapter-bonded addresses and does not
	 * depend on state codes.
	 */
	public boolean isBonded(WearableDevice device) {

        synchronized (mBondedListMutex) {
            boolean isContainDevice = mBondedDeviceList.contains(device.getAddress());

            return isContainDevice;
        }
	}

	/**
	 * Builds new WearableDevice objects from the stored addresses through
	 * BluetoothDeviceConverter, not from mDeviceMap, so bonded devices with no recorded state are
	 * included. Each call returns a new list.
	 */
	public CopyOnWriteArrayList<WearableDevice> getBondedDevices() {

		DLog.d_service(TAG, "[CMWS] Get Bonded Devices...");

		CopyOnWriteArrayList<WearableDevice> deviceList = new CopyOnWriteArrayList<WearableDevice>();

		synchronized (mBondedListMutex) {
			Iterator<String> iterKey = mBondedDeviceList.iterator();

			while (iterKey.hasNext()) {
				String address = iterKey.next();
				DLog.d_service(TAG, "[CMWS] Bonded device: " + address);

                WearableDevice wDevice = BluetoothDeviceConverter.convertToWearableDevice(address);
				deviceList.add(wDevice);
			}
		}

		return deviceList;
	}

	/**
	 * Keeps each address with a code for which isConnected reports the given service. isConnected
	 * enters mMutex again, which Java allows on the same thread.
	 */
	public CopyOnWriteArrayList<WearableDevice> getConnectedDevices(ServiceType service) {

		CopyOnWriteArrayList<WearableDevice> deviceList = new CopyOnWriteArrayList<WearableDevice>();

		synchronized (mMutex) {

			Set<String> addresses = mConnectedProfileSet.keySet();
			Iterator<String> Iter = addresses.iterator();

			while (Iter.hasNext()) {
				String address = Iter.next();

				if (isConnected(mDeviceMap.get(address), service)) {
					deviceList.add(mDeviceMap.get(address));
					DLog.d_service(TAG, "[CMWS] Connected device(" + service + "): " + address);
				}
			}
		}

		return deviceList;
	}

	/**
	 * Same walk with ServiceType.ALL, so each device needs every supported SPP and HFP service
	 * CONNECTED to be listed.
	 */
	public CopyOnWriteArrayList<WearableDevice> getConnectedDevices() {

		CopyOnWriteArrayList<WearableDevice> deviceList = new CopyOnWriteArrayList<WearableDevice>();

		synchronized (mMutex) {

			Set<String> addresses = mConnectedProfileSet.keySet();
			Iterator<String> Iter = addresses.iterator();

			while (Iter.hasNext()) {
				String address = Iter.next();

				if (isConnected(mDeviceMap.get(address), ServiceType.ALL)) {
					deviceList.add(mDeviceMap.get(address));
					DLog.d_service(TAG, "[CMWS] Connected device(ALL): " + address);
				}
			}
		}

		return deviceList;
	}

	/**
	 * Only an HFP connection counts here. address must be non-null, since equals is called on it.
	 */
	public boolean isConnectedDevices(String address) {
		CopyOnWriteArrayList<WearableDevice> devices = getConnectedDevices(ServiceType.HFP);
		for(WearableDevice device : devices) {
			if(address.equals(device.getAddress())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the digit for service from the code and maps digit values 1 to 4 onto CONNECTED,
	 * CONNECTING, DISCONNECTED and DISCONNECTING. A digit of 0 or above 4, a null device, a null
	 * address and an address with no code all give UNKNOWN. The index 3 - service.ordinal() needs
	 * the service's ordinal to lie within 0..3.
	 */
	public ServiceState getServiceState(WearableDevice device, ServiceType service) {

		if (device == null) {
			DLog.d_service(TAG, "[CMWS] Get Service State...: Device Null");
			return ServiceState.UNKNOWN;
		}

		String address = device.getAddress();
		if (address == null) {
			DLog.w_service(TAG, "[CMWS] getServiceState ERROR -> address is null");
			return ServiceState.UNKNOWN;
		} else {
			synchronized (mMutex) {
				if (mConnectedProfileSet != null) {
					if (mConnectedProfileSet.get(address) == null) {
						return ServiceState.UNKNOWN;
					} else {
						int[] temp = convertIntToArray(mConnectedProfileSet.get(address));
						switch (temp[3 - service.ordinal()]) {
						case (1):
							return ServiceState.CONNECTED;
						case (2):
							return ServiceState.CONNECTING;
						case (3):
							return ServiceState.DISCONNECTED;
						case (4):
							return ServiceState.DISCONNECTING;
						default:
							return ServiceState.UNKNOWN;
						}
					}
				} else {
					return ServiceState.UNKNOWN;
				}
			}
		}
	}

	/**
	 * Convert intput argument to corresponding code according to its ordinal.
	 *
	 * @param service
	 *            : ServiceType, state : ServiceState
	 */
	private int getCode(ServiceType service, ServiceState state) {

		// Places state.ordinal() in the decimal digit worth 10^service.ordinal(); ServiceType.ALL
		// writes it into the SPP, HFP, PAN and GATT digits at once. Example: a service of ordinal
		// 2 with a state of ordinal 1 gives 100.
		int res;

		if (service == ServiceType.ALL) {
			// Math.pow works in double, and the sum is cast back to int, which is exact for these
			// small powers of ten.
			res = (int) ((Math.pow(10, ServiceType.SPP.ordinal()) * state.ordinal())
					+ (Math.pow(10, ServiceType.HFP.ordinal()) * state.ordinal())
					+ (Math.pow(10, ServiceType.PAN.ordinal()) * state.ordinal())
					+ (Math.pow(10, ServiceType.GATT.ordinal()) * state.ordinal()));
		} else {
			res = (int) (Math.pow(10, service.ordinal()) * state.ordinal());
		}

		return res;
	}

	/**
	 * update the state code according to the current one and incomming one.
	 *
	 * @param curState
	 *            current code, changedState updated code (0 means do not
	 *            change)
	 */
	private int updateState(int curState, int changedState) {

		int res;

		// Works digit by digit: a nonzero digit in changedState replaces the current one, and a
		// zero keeps it. Example: current 3333 with changed 100, that is [0,1,0,0], gives 3133. As
		// a result, a state whose ordinal is 0 can never be written into a digit.
		int[] arrayCurState = convertIntToArray(curState);
		int[] arrayChangedState = convertIntToArray(changedState);

		for (int index = 0; index < 4; index++) {
			if (arrayChangedState[index] != 0) {
				arrayCurState[index] = arrayChangedState[index];
			}
		}
		res = convertArrayToInt(arrayCurState);

		return res;
	}

	/**
	 * Convert four digit number to array.
	 */
	private int[] convertIntToArray(int input) {

		// Fills the array from the last index, so index 0 is the thousands digit and index 3 the
		// units; any digits above four are dropped. Example: 3013 becomes [3,0,1,3], and 30
		// becomes [0,0,3,0].
		int[] arr = new int[4];

		for (int index = 3; index >= 0; index--) {
			arr[index] = input % 10;
			input /= 10;
		}
		return arr;
	}

	/**
	 * Convert array to four digit number.
	 */
	private int convertArrayToInt(int[] array) {

		int res = 0;

		// Inverse of convertIntToArray: index i is weighted by 10^(3 - i), so [3,1,3,3] gives
		// 3133.
		for (int index = 0; index < 4; index++) {
			res += array[index] * (int) Math.pow(10, 3 - index);
		}
		return res;
	}

	/**
	 * Check Wearable device connected or not.
	 *
	 * @return true or false
	 */
	public boolean isConnected(WearableDevice device, ServiceType service) {

		// device must be non-null. For a single service, the result is true only when that
		// service's digit equals CONNECTED's ordinal. For ServiceType.ALL, each supported service
		// name is checked: PAN and other parsed types are ignored, SPP and HFP must each be
		// CONNECTED, and an empty list gives false.
		String address = device.getAddress();
		if (address == null) {
			DLog.w_service(TAG, "[CMWS] isConnected ERROR -> address is null");
			return false;
		}

		synchronized (mMutex) {
			if (mConnectedProfileSet != null) {
				if (mConnectedProfileSet.get(address) == null) {
					DLog.w_service(TAG, "[CMWS] the device is not paired");
					return false;
				} else {
					int[] temp = convertIntToArray(mConnectedProfileSet.get(address));
					if (service == ServiceType.ALL) {
						// getSupportableServices takes mSupportServiceListMutex while mMutex is
						// held. For an unknown address it returns an empty list, never null.
						ArrayList<String> servicelist = getSupportableServices(address);
						if (servicelist == null || servicelist.size() == 0) {
							DLog.w_service(TAG, "[CMWS] isConnected : False(no service)");
							return false;
						}
						Iterator<String> ListIter = servicelist.iterator();
						String supportService;
						ServiceType servicecode;

						while (ListIter.hasNext()) {
							supportService = ListIter.next();
							servicecode = ServiceType.ALL;

							try {
								// A name that is not a ServiceType constant throws here, leaving
								// servicecode at ALL, so the ALL branch below applies to it.
								servicecode = ServiceType.valueOf(supportService);
							} catch (Exception e) {
								DLog.d_service(TAG, "Catched *" + e.getMessage());
							}
							// only SPP and HFP are checked
							switch (servicecode) {
							case PAN:
								continue;
							// An ALL entry, whether literal or unparsed, requires both the SPP and
							// HFP digits to be CONNECTED.
							case ALL:
								if (temp[3 - ServiceType.SPP.ordinal()] != ServiceState.CONNECTED.ordinal()
										|| temp[3 - ServiceType.HFP.ordinal()] != ServiceState.CONNECTED.ordinal()) {
									return false;
								}
								break;
							case SPP:
							case HFP:
								if (temp[3 - servicecode.ordinal()] != ServiceState.CONNECTED.ordinal()) {
									return false;
								}
								break;
							// GATT and any other parsed type do not affect the result.
							default:
								break;
							}
						}
						return true;
					} else {
						if (temp[3 - service.ordinal()] == ServiceState.CONNECTED.ordinal()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Check Wearable device disconnected or not.
	 *
	 * @return true or false
	 */
	public boolean isDisconnected(WearableDevice device, ServiceType service) {

		// Mirrors isConnected. For a single service, the digit must equal DISCONNECTED's ordinal.
		// For ALL, SPP and HFP each pass when DISCONNECTED or UNKNOWN, and PAN and other parsed
		// types are skipped. An unparsed or ALL entry needs both SPP and HFP strictly
		// DISCONNECTED. An empty service list, a missing code or a null address gives false.
		String address = device.getAddress();
		if (address == null) {
			DLog.w_service(TAG, "[CMWS] isDisconnected ERROR -> address is null");
			return false;
		}

		synchronized (mMutex) {
			if (mConnectedProfileSet != null) {
				if (mConnectedProfileSet.get(address) == null) {
					DLog.w_service(TAG, "[CMWS] the device is not paired");
					return false;
				} else {
					int[] temp = convertIntToArray(mConnectedProfileSet.get(address));
					if (service == ServiceType.ALL) {
						ArrayList<String> servicelist = getSupportableServices(address);
						if (servicelist == null || servicelist.size() == 0) {
							DLog.w_service(TAG, "[CMWS] isDisconnected() - service list is empty");
							return false;
						}
						Iterator<String> ListIter = servicelist.iterator();
						String supportService;
						ServiceType servicecode;

						while (ListIter.hasNext()) {
							supportService = ListIter.next();
							servicecode = ServiceType.ALL;

							try {
								servicecode = ServiceType.valueOf(supportService);
							} catch (Exception e) {
								DLog.w_service(TAG, "Catched *" + e.getMessage());
							}
							// only SPP and HFP are checked
							switch (servicecode) {
							case PAN:
								continue;
							case ALL:
								if (temp[3 - ServiceType.SPP.ordinal()] != ServiceState.DISCONNECTED.ordinal()
										|| temp[3 - ServiceType.HFP.ordinal()] != ServiceState.DISCONNECTED
												.ordinal()) {
									return false;
								}
								break;
							case SPP:
							case HFP:
								// Accepting UNKNOWN's ordinal here, unlike in the ALL branch, lets
								// a single SPP or HFP entry pass without a recorded DISCONNECTED
								// state.
								if (temp[3 - servicecode.ordinal()] != ServiceState.DISCONNECTED.ordinal()
										&& temp[3 - servicecode.ordinal()] != ServiceState.UNKNOWN.ordinal()) {
									return false;
								}
								break;
							default:
								break;
							}
						}
						return true;
					} else {
						if (temp[3 - service.ordinal()] == ServiceState.DISCONNECTED.ordinal()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public void showState() {

		// Iterates the codes for logging only.
		Set<String> set = mConnectedProfileSet.keySet();
		Iterator<String> iter = set.iterator();

		DLog.d_service(TAG, "[CMWS] =============================");
		DLog.d_service(TAG, "[CMWS] Address / code");
		DLog.d_service(TAG, "[CMWS] =============================");

		while (iter.hasNext()) {
			String key = iter.next();
			int code = mConnectedProfileSet.get(key);

			DLog.d_service(TAG, "[CMWS] " + key + " / " + code);
		}

		DLog.d_service(TAG, "[CMWS] =============================");

		return;
	}

	/**
	 * putLastConnectedDeviceaddr
	 *
	 * Adds the device's address to the saved set of last connected devices.
	 *
	 * @param: address (mac address of target device)
	 *
	 * @return: true/false
	 */
	public boolean putLastConnectedDeviceAddr(String address) {

		// A duplicate address returns true without writing preferences. A new address is added in
		// memory, the whole set is rewritten through updatePrefStringSet, and its commit result is
		// returned.
		boolean ret = true;

		DLog.d_service(TAG, "[CMWS] putLastConnectedDeviceAddr: " + address);

		// update
		if (mConnectedDeviceSet == null) {
			DLog.d_service(TAG, "[CMWS] mPrefSet is null");
			ret = false;
		} else {
			// check address is in set or not
			if (mConnectedDeviceSet.contains(address)) {
				DLog.d_service(TAG, "[CMWS] address already exist in mPrefSet");
			} else {
				// add address into array
				if (mConnectedDeviceSet.add(address) == false) {
					DLog.d_service(TAG, "[CMWS] error: mPrefSet.add");
				}

				// backing up to Preference
				ret = updatePrefStringSet(PREF_NAME_CONNECTED_WEARABLE, PREF_KEY_CONNECTED_WEARABLE,
						mConnectedDeviceSet);
			}
		}

		return ret;
	}

	/**
	 * Remove LastConnectedDeviceaddr
	 *
	 * To clear the saved last connected device's address not to try
	 * reconnection on power on.
	 *
	 * @param: address
	 * @return: true/false
	 */
	public boolean removeLastConnectedDeviceAddr(String address) {

		// An absent address returns true with no write; otherwise the address is removed and the
		// saved set rewritten. Only the saved list changes; state codes and the requested list
		// stay as they are.
		boolean ret = true;

		DLog.d_service(TAG, "[CMWS] removeLastConnectedDeviceAddr: " + address);

		// update
		if (mConnectedDeviceSet == null) {
			DLog.d_service(TAG, "[CMWS] mPrefSet is null");
			ret = false;
		} else {
			// check address is in set or not
			if (!mConnectedDeviceSet.contains(address)) {
				DLog.d_service(TAG, "[CMWS] address does not already exist in mPrefSet");
			} else {
				// remove address into array
				if (mConnectedDeviceSet.remove(address) == false) {
					DLog.d_service(TAG, "[CMWS] error: mPrefSet.remove");
				}

				// backing up to Preference
				ret = updatePrefStringSet(PREF_NAME_CONNECTED_WEARABLE, PREF_KEY_CONNECTED_WEARABLE,
						mConnectedDeviceSet);
			}
		}

		return ret;
	}

	/**
	 * Get Last Connected Device addresses
	 *
	 * @param: none
	 *
	 * @return: set of saved mac addresses (empty if none saved)
	 */
	public Set<String> getLastConnectedDeviceAddr() {

		// Reads preferences on every call; getPrefStringSet supplies an empty set when nothing is
		// stored.
		return getPrefStringSet(PREF_NAME_CONNECTED_WEARABLE, PREF_KEY_CONNECTED_WEARABLE);
	}

	/**
	 * check device address is contained in Last Connected Set address
	 *
	 * @param: address (mac address of target device)
	 *
	 * @return: true/false
	 */
	public boolean isConnectedDeviceAddr(String address) {

		boolean ret = false;

		DLog.d_service(TAG, "[CMWS] isConnectedDeviceAddr: " + address);

		if (address == null) {
			ret = false;
		} else {
			// Checks the in-memory set that initialize loads and the put and remove methods keep
			// current, not preferences. A null address gives false.
			ret = mConnectedDeviceSet.contains(address);
		}

		return ret;
	}
    /**
     * putLastConnectedDeviceaddr for BLE ACS
     *
     * Adds the device's address to the saved set of last connected devices.
     *
     * @param: address (mac address of target device)
     *
     * @return: true/false
     */
    public boolean putLastConnectedDeviceAddr_bleAcs(String address) {

        // Same duplicate handling as putLastConnectedDeviceAddr, but saved in the
        // PREF_NAME_CONNECTED_WEARABLE_BLEACS file under the shared key.
        boolean ret = true;

        DLog.d_service(TAG, "[CMWS] putLastConnectedDeviceAddr_bleAcs: " + address);

        // update
        if (mConnectedDeviceSet_bleAcs == null) {
            DLog.d_service(TAG, "[CMWS] mPrefSet is null");
            ret = false;
        } else {
            // check address is in set or not
            if (mConnectedDeviceSet_bleAcs.contains(address)) {
                DLog.d_service(TAG, "[CMWS] address already exist in mPrefSet");
            } else {
                // add address into array
                if (mConnectedDeviceSet_bleAcs.add(address) == false) {
                    DLog.d_service(TAG, "[CMWS] error: mPrefSet.add");
                }

                // backing up to Preference
                ret = updatePrefStringSet(PREF_NAME_CONNECTED_WEARABLE_BLEACS, PREF_KEY_CONNECTED_WEARABLE, mConnectedDeviceSet_bleAcs);
            }
        }

        return ret;
    }

    /**
     * Get Last Connected Device addresses for BLE ACS
     *
     * @param: none
     *
     * @return: set of saved mac addresses (empty if none saved)
     */
    public Set<String> getLastConnectedDeviceAddr_bleAcs() {

        return getPrefStringSet(PREF_NAME_CONNECTED_WEARABLE_BLEACS, PREF_KEY_CONNECTED_WEARABLE);
    }

    /**
     * check device address is contained in Last Connected Set address for BLE ACS
     *
     * @param: address (mac address of target device)
     *
     * @return: true/false
     */
    public boolean isLastConnectedDevice_bleAcs(String address) {

        // Reads the saved BLE ACS set from preferences on each call rather than using
        // mConnectedDeviceSet_bleAcs.
        Set<String> addrSet = getLastConnectedDeviceAddr_bleAcs();
        if (addrSet == null) {
            return false;
        } else {
            return addrSet.contains(address);
        }
    }


	/**
	 * Rewrites the address's feature set, keeping each item that does not start with
	 * "BLUETOOTH_VERSION" and adding btVersion. Example: {"BLUETOOTH_VERSION#A",
	 * "AUTO_LOCK_SERVICE#TRUE"} with "BLUETOOTH_VERSION#B" becomes {"AUTO_LOCK_SERVICE#TRUE",
	 * "BLUETOOTH_VERSION#B"}.
	 */
	public boolean setBluetoothVersion(String address, String btVersion) {
		// Collects into a new set instead of editing the one preferences returned.
		Set<String> array = new HashSet<String>();
		Set<String> items = getPrefStringSet(PREF_NAME_DEVICE_FEATURE, address);

		Iterator<String> iter = items.iterator();
		while (iter.hasNext()) {
			String item = iter.next();
			boolean contains = item.startsWith("BLUETOOTH_VERSION");
			if (!contains) {
				array.add(item);
			}
		}
		array.add(btVersion);

		return putPrefStringSet(PREF_NAME_DEVICE_FEATURE, address, array);
	}

	/**
	 * Applies the same replace-by-prefix rule to the "AUTO_LOCK_SERVICE" item.
	 */
	public boolean setAutoLockService(String address, String autoLockService) {
		Set<String> array = new HashSet<String>();
		Set<String> items = getPrefStringSet(PREF_NAME_DEVICE_FEATURE, address);

		Iterator<String> iter = items.iterator();
		while (iter.hasNext()) {
			String item = iter.next();
			boolean contains = item.startsWith("AUTO_LOCK_SERVICE");
			if (!contains) {
				array.add(item);
			}
		}
		array.add(autoLockService);

		return putPrefStringSet(PREF_NAME_DEVICE_FEATURE, address, array);
	}

	public Set<String> getFeatureExchangeItem(String address) {
		return getPrefStringSet(PREF_NAME_DEVICE_FEATURE, address);
	}

	/**
	 * Drops every feature item stored for the address; the result is the commit result.
	 */
	public boolean removeFeatureExchangeItem(String address) {
		boolean result = true;

		result = removePrefStringSet(PREF_NAME_DEVICE_FEATURE, address);

		return result;
	}

	/**
	 * Clears the whole feature file, items for every address included. It then seeds address with
	 * the two placeholder items that isFeatureExchangeItemValid treats as invalid. Finally it
	 * stores the local adapter's own version set under the adapter's address, where
	 * getLocalBluetoothVersion looks for it.
	 */
	public void initFeatureExchangeItem(String address) {
		Context context = ConnectionManager.getContext();
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME_DEVICE_FEATURE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// init pref
		editor.clear();
		// Committing here applies the clear on its own before the seed items are written.
		editor.commit();

		Set<String> array = new HashSet<String>();
		array.add("BLUETOOTH_VERSION#DEVICE_TYPE_UNKOWN");
		array.add("AUTO_LOCK_SERVICE#UNKOWN");
		// initialize
		editor.putStringSet(address, array);
		editor.commit();

		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		// The default adapter must be present here, since its address is read directly.
		String addr = bta.getAddress();
		Set<String> localBluetoothVersionStringSet = DataBuilder.getLocalBluetoothVersionStringSet();
		editor.putStringSet(addr, localBluetoothVersionStringSet);
		editor.commit();
	}

	/**
	 * True only when the address has a "BLUETOOTH_VERSION" item whose value is not
	 * "DEVICE_TYPE_UNKOWN" and an "AUTO_LOCK_SERVICE" item whose value is not "UNKOWN". An address
	 * with no items, or a null item, gives false. Example: the seed items from
	 * initFeatureExchangeItem give false until both have been replaced.
	 */
	public boolean isFeatureExchangeItemValid(String address) {
		boolean result = false;

		boolean isBluetoothVersionValid = false;
		boolean isAutoLockServiceValid = false;

		Set<String> items = getPrefStringSet(PREF_NAME_DEVICE_FEATURE, address);
		Iterator<String> iter = items.iterator();
		while (iter.hasNext()) {
			String item = iter.next();
			if (item == null) {
				result = false;
				return result;
			}

			String[] splitStrAry;
			String feature;

			boolean contains = item.startsWith("BLUETOOTH_VERSION");
			if (contains) {
				DLog.d_service(TAG, "[ftx] isFeatureExchangeItemValid, BLUETOOTH_VERSION: " + item);

				splitStrAry = stringSplit(item, "#");
				// Exactly two tokens are required, so "KEY#" or "KEY#A#B" leaves the flag unset.
				if (splitStrAry.length == 2) {
					feature = splitStrAry[1];
					if (feature != null) {
						if (!feature.equals("DEVICE_TYPE_UNKOWN")) {
							isBluetoothVersionValid = true;
						}
					}
				}

				continue;
			}

			contains = item.startsWith("AUTO_LOCK_SERVICE");
			if (contains) {
				DLog.d_service(TAG, "[ftx] isFeatureExchangeItemValid, AUTO_LOCK_SERVICE: " + item);

				splitStrAry = stringSplit(item, "#");
				if (splitStrAry.length == 2) {
					feature = splitStrAry[1];
					if (feature != null) {
						if (!feature.equals("UNKOWN")) {
							isAutoLockServiceValid = true;
						}
					}
				}

				continue;
			}
		}

		if (isBluetoothVersionValid && isAutoLockServiceValid) {
			result = true;
		}
		return result;
	}

	/**
	 * StringTokenizer treats each character of onToken as a delimiter and skips empty tokens, so
	 * "A##B" splits into two parts and "A#" into one.
	 */
	public static String[] stringSplit(String string, String onToken) {
		StringTokenizer tokenizer = new StringTokenizer(string, onToken);
		String[] result = new String[tokenizer.countTokens()];

		for (int i = 0; i < result.length; i++) {
			result[i] = tokenizer.nextToken();
		}

		return result;
	}

	public boolean isFindPeerComplete(String address) {
		boolean found = false;
		// An address with no entry reads as false.
		if (!mFindPeerMap.isEmpty()) {
			Boolean find = mFindPeerMap.get(address);
			if (find == null) {
				DLog.d_service(TAG, "[CMWS] mFindPeerMap.get is null ");
			} else {
				found = mFindPeerMap.get(address);
			}
		}
		return found;
	}

	public void setFindPeerComplete(String address, boolean b) {
		mFindPeerMap.put(address, b);
	}

	/**
	 * Returns the value part of the first "BLUETOOTH_VERSION" item, or the built-in default string
	 * when the address has no such item.
	 */
	public String getBluetoothVersion(String address) {
		String btVersion = "DEVICE_TYPE_DUAL_SAMSUNG";
		Set<String> items = getFeatureExchangeItem(address);
		Iterator<String> iter = items.iterator();
		while (iter.hasNext()) {
			String item = iter.next();
			boolean contains = item.startsWith("BLUETOOTH_VERSION");
			if (contains) {
				// Index 1 is the text between the first '#' and any second one.
				btVersion = item.split("#")[1];
				break;
			}
		}

		return btVersion;
	}

	public String getLocalBluetoothVersion() {
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		String addr = bta.getAddress();

		// Looks up the entry that initFeatureExchangeItem wrote under the local adapter's address.
		String btVersion = getBluetoothVersion(addr);

		return btVersion;
	}

	public boolean getAutoLockService(String address) {
		boolean useAutoLock = false;

		Set<String> items = getFeatureExchangeItem(address);
		Iterator<String> iter = items.iterator();
		while (iter.hasNext()) {
			String item = iter.next();

			DLog.d_service(TAG, "[ftx] getAutoLockService: " + item);

			boolean contains = item.startsWith("AUTO_LOCK_SERVICE");
			if (contains) {
				String[] splitStringArray = item.split("#");
				// Only the exact value "TRUE" enables auto-lock. The first matching item decides,
				// and an address with no such item gives false.
				if (splitStringArray[1].equals("TRUE")) {
					useAutoLock = true;
				}
				break;
			}
		}

		return useAutoLock;
	}

	private boolean updatePrefStringSet(String PrefName, String PrefKey, Set<String> set) {

		Context context = ConnectionManager.getContext();
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		// The key is removed and committed before the new set is written. Only the second commit's
		// result is returned.
		editor.remove(PrefKey);
		editor.commit();

		editor.putStringSet(PrefKey, set);
		return editor.commit();
	}

	private boolean putPrefStringSet(String PrefName, String PrefKey, Set<String> set) {

		Context context = ConnectionManager.getContext();
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		Editor editor = pref.edit();

		editor.putStringSet(PrefKey, set);
		return editor.commit();
	}

	private boolean removePrefStringSet(String PrefName, String PrefKey) {

		Context context = ConnectionManager.getContext();
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.remove(PrefKey);
		return editor.commit();
	}

	private Set<String> getPrefStringSet(String PrefName, String PrefKey) {

		Context context = ConnectionManager.getContext();
		SharedPreferences pref = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);

		// A new HashSet is the default, so callers can iterate the result without a null check.
		return pref.getStringSet(PrefKey, new HashSet<String>());
	}

	/**
	 * On API 18 and later, with an adapter present, closes the set's GATT profile proxy and clears
	 * its reference; otherwise the set is left as it was.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void closeAutoConnectSet(AutoConnectSet acSet) {
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBtAdapter.closeProfileProxy(BluetoothProfile.GATT, acSet.getBluetoothGatt());
			DLog.d_service(TAG, "putDeviceMacForACDeviceSet, call closeProfileProxy for Gatt instance");
			acSet.setBluetoothGatt(null);
		}

	}

    /**
     * For each saved last-connected address, resolves it through the default adapter and gives it
     * a new empty auto-connect set through putDeviceMacForACDeviceSet, which closes any set it
     * replaces. With no saved addresses it only logs.
     */
    public void resetDeviceMacForACDeviceSet(String macAddr) {
        Set<String> addrSet = getLastConnectedDeviceAddr();
        Iterator<String> AddrIter = addrSet.iterator();
        if(addrSet.isEmpty())
            DLog.d_service(TAG, "[CMAC] resetDeviceMacForACDeviceSet - addrSet is Empty");
        else if(AddrIter != null) {
            while (AddrIter.hasNext()) {

                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = mBtAdapter.getRemoteDevice(AddrIter.next());

                if (device != null) {
                    DLog.d_service(TAG, "[CMAC] resetDeviceMacForACDeviceSet - put address");
                    putDeviceMacForACDeviceSet(device.getAddress());
                }
            }
        }
    }

	/**
	 * With a non-null map and address, installs a new empty AutoConnectSet even when one already
	 * exists, closing the previous set's GATT proxy. A null address does nothing.
	 */
	public void putDeviceMacForACDeviceSet(String macAddr) {
		if (mMultiACDeviceSet != null && macAddr != null) {
			AutoConnectSet deviceSet = new AutoConnectSet();
			AutoConnectSet prevSet = mMultiACDeviceSet.put(macAddr, deviceSet);
			if (prevSet != null) {
				DLog.d_service(TAG, "putDeviceMacForACDeviceSet, AutoConnectSet is alread exist");
				closeAutoConnectSet(prevSet);
			}
		}
	}

	public AutoConnectSet getACDeviceSet(String macAddr) {
		if (mMultiACDeviceSet != null && macAddr != null) {
			return mMultiACDeviceSet.get(macAddr);
		}
		return null;
	}

	/**
	 * Replaces the entry with deviceSet without closing the replaced set's GATT proxy. The logs
	 * read both deviceSet and the replaced set, so deviceSet must be non-null and an entry for
	 * macAddr must already exist.
	 */
	public void updateACdeviceSet(String macAddr, AutoConnectSet deviceSet) {
		if (mMultiACDeviceSet != null && macAddr != null) {

			DLog.d_service(TAG, "[CMAC] UpdateACdeviceSet : mMultiACDeviceSet.put() - deviceSet's Gatt is " + deviceSet.getBluetoothGatt());

			AutoConnectSet temp = mMultiACDeviceSet.put(macAddr, deviceSet);

			DLog.d_service(TAG, "[CMAC] UpdateACdeviceSet : mMultiACDeviceSet.put() - gatt instance is " + temp.getBluetoothGatt());

		}
	}

	public boolean isContainDeviceSet(String macAddr) {
		if (mMultiACDeviceSet != null && macAddr != null) {
			return mMultiACDeviceSet.containsKey(macAddr);
		}
		// A null address reports true, as if an entry existed.
		return true;
	}

	/**
	 * Removing an entry closes the removed set's GATT proxy; an absent address does nothing.
	 */
	public void removeACDeviceSet(String macAddr) {
		if (mMultiACDeviceSet != null && macAddr != null) {
			AutoConnectSet removeSet = mMultiACDeviceSet.remove(macAddr);
			if (removeSet != null) {
				DLog.d_service(TAG, "removeACDeviceSet, removed AutoConnectSet is exist");
				closeAutoConnectSet(removeSet);
			}
		}
	}

	/**
	 * Returns true only for a newly added address, and then seeds its code through
	 * setConnectedState with ALL and DISCONNECTED. The add must come first, since
	 * setConnectedState ignores addresses not in this set. A duplicate returns false and leaves
	 * the code untouched.
	 */
	public boolean putRequestedDeviceList(String macAddr) {

		boolean ret = false;
		DLog.d_service(TAG, "[CMWS] putRequestedDeviceList : " + macAddr);

		// update
		if (mRequestedDeviceList == null) {
			DLog.d_service(TAG, "[CMWS] RequestedDeviceList is null");
			ret = false;
		} else {

			if (mRequestedDeviceList.contains(macAddr)) {
				DLog.d_service(TAG, "[CMWS] address already exist in RequestedDeviceList");
				ret = false;
			} else {

				// add address into array
				if (mRequestedDeviceList.add(macAddr) == false) {
					DLog.d_service(TAG, "[CMWS] error: RequestedDeviceList.add");
					ret = false;
				} else {

					ret = true;
				}
			}

			if (ret) {
				WearableDevice device = BluetoothDeviceConverter.convertToWearableDevice(macAddr);
				setConnectedState(device, ServiceType.ALL, ServiceState.DISCONNECTED);

			}

		}

		return ret;
	}

	/**
	 * Returns the field itself, so callers see later additions.
	 */
	public Set<String> getRequestedDeviceList() {

		return mRequestedDeviceList;
	}

	public boolean isRequestedDeviceList(String macAddr) {

		DLog.d_service(TAG, "[CMWS] isRequestedDeviceList... ");
		boolean ret = false;

		// update
		if (mRequestedDeviceList == null) {
			DLog.d_service(TAG, "[CMWS] RequestedDeviceList is null");
			ret = false;
		} else {
			ret = mRequestedDeviceList.contains(macAddr);
		}

		return ret;
	}

	/**
	 * A null or empty list is ignored and any earlier list is kept. Otherwise the given list
	 * object itself is stored, replacing any earlier one.
	 */
	public void addSupportableServices(String address, ArrayList<String> service) {
		synchronized (mSupportServiceListMutex) {
			if (service == null || service.size() == 0) {
                DLog.w_service(TAG, "[SDP] no supportable services!! (WARNING: Not Updated)");
				return;
			} else {
				for (String s : service) {
					DLog.v_service(TAG, "[SDP] add Supportable Service: " + s);
				}
            }

            mSupportableServicesMap.put(address, service);
		}
	}

	public ArrayList<String> getSupportableServices(String address) {

		synchronized (mSupportServiceListMutex) {
			ArrayList<String> res = mSupportableServicesMap.get(address);
			// A missing or empty entry yields a new empty list, so callers never get null.
			if (res == null || res.isEmpty()) {
				DLog.v_service(TAG, "[SDP] No Supportable Service");
				res = new ArrayList<String>();
			}
			for (String s : res) {
				DLog.v_service(TAG, "[SDP] Supportable Service: " + s);
			}

			return res;
		}
	}

	/**
	 * device must be non-null; an address never flagged reads as false.
	 */
	public boolean isBREDRConnecting(BluetoothDevice device){
		boolean ToBeReturned = false;
		synchronized (mBrEdrConnectionMutex) {
			if(mBrEdrConnectionStateMap != null && mBrEdrConnectionStateMap.get(device.getAddress()) != null)
				ToBeReturned = mBrEdrConnectionStateMap.get(device.getAddress());
		}
		return ToBeReturned;
	}

	public void setBREDRConnectingFlag(BluetoothDevice device, boolean flag){
		if(flag == true){
			DLog.d_service(TAG, "set BR/EDR Connecting Flag");
		}else{
			DLog.d_service(TAG, "unset BR/EDR Connecting Flag");
		}

		synchronized (mBrEdrConnectionMutex) {
			// Recreates the map if it is null, so the put below always has a map to write to.
			if(mBrEdrConnectionStateMap == null)
				mBrEdrConnectionStateMap = new HashMap<String, Boolean>();

			mBrEdrConnectionStateMap.put(device.getAddress(), flag);
		}
	}
}
