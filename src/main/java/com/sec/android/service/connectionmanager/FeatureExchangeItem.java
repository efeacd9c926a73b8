/*
 * Holds a feature record exchanged with a remote device (an address plus a Bluetooth version code)
 * and converts it to and from a byte stream of type-length-value records. The address-only
 * constructor describes the local side: it checks whether a named service is running, then picks a
 * version code from that result and a system property. The byte[] constructor rebuilds an item
 * from a stream laid out as toBytes writes it. convertBluetoothVersionType turns a code into a
 * label used in log output.
 */
package com.sec.android.service.connectionmanager;

import android.app.ActivityManager;
import android.content.Context;

import com.sec.android.service.connectionmanager.util.DLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Feature set exchanged with a remote device: its address and Bluetooth version.
 *
 */
public class FeatureExchangeItem {

    private static String TAG = "FeatureExchangeItem";

    /**
     * Full class name compared against each running service's class name in isServiceExisting.
     */
    private static String PACKAGE_NAME = "com.samsung.ble.BleAutoConnectService";

    private String address;

    private int bluetoothVersion;

    /**
     * Version codes stored in bluetoothVersion; 0x00 is also the value left when no version record
     * is parsed.
     */
    public static final int BLUETOOTH_VER_UNKOWN = 0x00;
    public static final int BLUETOOTH_VER_30 = 0x10;
    public static final int BLUETOOTH_VER_40_LE = 0x20;
    public static final int BLUETOOTH_VER_40_DUAL = 0x30;
    public static final int BLUETOOTH_VER_40_P = 0x40;

    public static final int BLUETOOTH_VER_41 = 0x50;

    private final String STR_DEVICE_TYPE_CLASSIC = "DEVICE_TYPE_CLASSIC";
    private final String STR_DEVICE_TYPE_DUAL = "DEVICE_TYPE_DUAL";

    private final String STR_DEVICE_TYPE_DUAL_SAMSUNG = "DEVICE_TYPE_DUAL_SAMSUNG";
    private final String STR_DEVICE_TYPE_DUAL_4_1 = "DEVICE_TYPE_DUAL_4_1";

    private final String STR_DEVICE_TYPE_LE = "DEVICE_TYPE_LE";

    /**
     * Type bytes that open each record in the stream written by toBytes.
     */
    public static byte TYPE_ADDRESS = 0x00;
    public static byte TYPE_BLUETOOTH_VERSION = 0x01;

    /**
     * The running-service check must come first, because its result chooses the fallback version
     * when the system property is absent or empty.
     */
    public FeatureExchangeItem(String address) {
        this.address = address;

        boolean serviceExistance = isServiceExisting(PACKAGE_NAME);

        DLog.d_service(TAG, "[devx] [" + PACKAGE_NAME + "]" + "package is found : " + serviceExistance);

        this.bluetoothVersion = getLocalBluetoothVersion(serviceExistance);
        String _bluetoothVersion = convertBluetoothVersionType(this.bluetoothVersion);

        DLog.d_service(TAG, "[devx] local bt version is : " + _bluetoothVersion);
    }

    /**
     * Reads up to two records, each a type byte, a length byte and that many value bytes; any
     * early return leaves address null and bluetoothVersion 0.
     */
    public FeatureExchangeItem(byte[] stream) {
        int i;
        int index = 0;

        byte[] value;

        // A record needs at least its type and length bytes.
        if (stream == null || stream.length - index < 2) {
            return;
        }

        byte type = stream[index++];
        // The length byte is signed, so a negative value is rejected below, as is any length
        // running past the end of the stream.
        int length = stream[index++];

        if (length < 0 || length > stream.length - index) {
            return;
        }

        value = new byte[length];
        for (i = 0; i < length; i++) {
            value[i] = stream[index++];
        }

        // The first record's value becomes the address only when its type is TYPE_ADDRESS;
        // otherwise it is skipped.
        if (type == FeatureExchangeItem.TYPE_ADDRESS) {
            address = new String(value, 0, length);
        }

        if (stream.length - index < 2) {
            return;
        }

        type = stream[index++];
        length = stream[index++];

        if (length < 0 || length > stream.length - index) {
            return;
        }

        value = new byte[length];
        for (i = 0; i < length; i++) {
            value[i] = stream[index++];
        }

        // Only the first four value bytes are read, as a big-endian int, so a shorter version
        // record is ignored.
        if (type == FeatureExchangeItem.TYPE_BLUETOOTH_VERSION && length >= 4) {
            bluetoothVersion = bytesToInt(value);
        }
    }

    public String getAddress() {
        return address;
    }

    public int getBluetoothVersion() {
        return bluetoothVersion;
    }

    /**
     * The two records the byte[] constructor reads back: the address, then the version.
     */
    public byte[] toBytes() {
        // For address "AA:BB" the stream is 13 bytes: 0, 5, the five address characters, then 1, 4
        // and the version as four big-endian bytes.
        byte[] addressBytes = (address == null) ? new byte[0] : address.getBytes();
        // Eight extra bytes: two header bytes per record plus the four version bytes.
        byte[] stream = new byte[addressBytes.length + 8];
        stream[0] = TYPE_ADDRESS;
        stream[1] = (byte) addressBytes.length;
        System.arraycopy(addressBytes, 0, stream, 2, addressBytes.length);
        stream[addressBytes.length + 2] = TYPE_BLUETOOTH_VERSION;
        stream[addressBytes.length + 3] = 4;
        System.arraycopy(intToBytes(bluetoothVersion), 0, stream, addressBytes.length + 4, 4);
        return stream;
    }

    /**
     * Scans every running service visible to the ActivityManager and returns true at the first
     * exact class-name match.
     */
    private boolean isServiceExisting(String className) {
        boolean isExist = false;
        ActivityManager am = (ActivityManager) ConnectionManager.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = am
                .getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo i : serviceList) {
            if (className.equals(i.service.getClassName())) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * A running service gives BLUETOOTH_VER_40_P and none gives BLUETOOTH_VER_40_DUAL, but any
     * non-empty property value overrides both with BLUETOOTH_VER_41.
     */
    private int getLocalBluetoothVersion(boolean serviceExistance) {
        int result = -1;
        int result_3rd_party = FeatureExchangeItem.BLUETOOTH_VER_40_P;
        int result_google = FeatureExchangeItem.BLUETOOTH_VER_41;

        String propertyName = "persist.service.bdroid.version";

        if (serviceExistance) {
            result = result_3rd_party;
        } else {
            result = FeatureExchangeItem.BLUETOOTH_VER_40_DUAL;
        }

        // A non-empty system Bluetooth version property takes precedence
        try {
            // SystemProperties is reached by reflection, calling its get(String) method with the
            // property name.
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.os.SystemProperties");
            Object o = c.newInstance();
            Class<?>[] paramString = new Class[1];
            paramString[0] = String.class;

            @SuppressWarnings("unchecked")
            Method methodGet = c.getDeclaredMethod("get", paramString);

            String version = (String) methodGet.invoke(o, propertyName);

            DLog.d_service(TAG, "[SystemProperties] BT version(system): " + version);

            if (version == null || version.length() == 0) {
                //do nothing...
            }
            else {
                result = result_google;
            }
        }
        catch (Exception e) {
            // On any reflection failure, the choice made from the service check stands.
            DLog.d_service(TAG, "[SystemProperties] Exception");
        }

        return result;
    }

    /**
     * Codes with no case, including 0 and -1, map to the default string.
     */
    public String convertBluetoothVersionType(int blutoothVersion) {
        String ret = "UNKOWN";

        switch (blutoothVersion) {
            case BLUETOOTH_VER_41:
                ret = this.STR_DEVICE_TYPE_DUAL_4_1;
                break;
            case BLUETOOTH_VER_40_P:
                ret = this.STR_DEVICE_TYPE_DUAL_SAMSUNG;
                break;
            case BLUETOOTH_VER_40_DUAL:
                ret = this.STR_DEVICE_TYPE_DUAL;
                break;
            case BLUETOOTH_VER_40_LE:
                ret = this.STR_DEVICE_TYPE_LE;
                break;
            case BLUETOOTH_VER_30:
                ret = this.STR_DEVICE_TYPE_CLASSIC;
                break;
            default:
                break;
        }

        return ret;

    }

    /**
     * Masks strip sign extension, so byte 0xFF adds 0xFF and not -1; bytes {0, 0, 0, 0x50} give
     * 0x50.
     */
    private static int bytesToInt(byte[] src) {
        int value;
        value = ((src[0] << 24) & 0xFF000000)
            | ((src[1] << 16) & 0x00FF0000)
            | ((src[2] << 8) & 0x0000FF00) | (src[3] & 0x000000FF);
        return value;
    }

    /**
     * Big-endian, the inverse of bytesToInt: 0x50 becomes {0, 0, 0, 0x50}.
     */
    private static byte[] intToBytes(int value) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (value >>> 24);
        ret[1] = (byte) (value >>> 16);
        ret[2] = (byte) (value >>> 8);
        ret[3] = (byte) value;

        return ret;
    }
}
