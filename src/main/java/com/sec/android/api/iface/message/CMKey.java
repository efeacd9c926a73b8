/*
 * Defines string constants that are read and written by name. Each constant's value is the same as
 * its name, except CONNECTION, DISCOVERY and SERVICE, whose values add CONTROLLER to the name.
 */
package com.sec.android.api.iface.message;

public class CMKey
{
    /**
     * These compile-time constant strings are built into every class that uses them when it is
     * compiled. If a value changes, every user must be recompiled, or a writer and a reader built
     * at different times will stop using the same string.
     */
    public static final String AUTO_CONNECTION_INT_GATT_NEWSTATE = "AUTO_CONNECTION_INT_GATT_NEWSTATE";
    public static final String AUTO_CONNECTION_INT_GATT_STATE = "AUTO_CONNECTION_INT_GATT_STATE";
    public static final String AUTO_CONNECTION_INT_MONITOR_RSSI = "AUTO_CONNECTION_INT_MONITOR_RSSI";
    public static final String AUTO_CONNECTION_STRING_STEP = "AUTO_CONNECTION_STRING_STEP";
    public static final String BUNDLE_BOOLEAN_FEATURE_EXCHANGE = "BUNDLE_BOOLEAN_FEATURE_EXCHANGE";
    public static final String BUNDLE_BOOLEAN_WEARABLECODE = "BUNDLE_BOOLEAN_WEARABLECODE";
    public static final String BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST = "BUNDLE_CMKEY_BUNDLELIST_WEARABLEDEVICELIST";
    public static final String BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE = "BUNDLE_CMKEY_BUNDLE_WEARABLEDEVICE";
    public static final String BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE = "BUNDLE_CMKEY_INT_BLUETOOTHADAPTER_STATE";
    /**
     * This is a different string from BUNDLE_CMKEY_STRING_ERRORCODE below. An entry stored under
     * one of them is never found by looking up the other.
     */
    public static final String BUNDLE_CMKEY_INT_ERRORCODE = "BUNDLE_CMKEY_INT_ERRORCODE";
    public static final String BUNDLE_CMKEY_STRINGLIST_SERVICETYPELIST = "BUNDLE_CMKEY_STRINGLIST_SERVICETYPELIST";
    /**
     * This does not match BUNDLE_STRING_BONDSTATE. In the same way,
     * BUNDLE_CMKEY_STRING_LINKFEATURE and BUNDLE_STRING_LINKFEATURE are two separate strings, so
     * code must read with the exact constant that was used to write.
     */
    public static final String BUNDLE_CMKEY_STRING_BONDSTATE = "BUNDLE_CMKEY_STRING_BONDSTATE";
    public static final String BUNDLE_CMKEY_STRING_CALLER = "BUNDLE_CMKEY_STRING_CALLER";
    public static final String BUNDLE_CMKEY_STRING_CM_STATE = "BUNDLE_CMKEY_STRING_CM_STATE";
    public static final String BUNDLE_CMKEY_STRING_CONNECTIONSTATE = "BUNDLE_CMKEY_STRING_CONNECTIONSTATE";
    public static final String BUNDLE_CMKEY_STRING_ERRORCODE = "BUNDLE_CMKEY_STRING_ERRORCODE";
    public static final String BUNDLE_CMKEY_STRING_ERRORTYPE = "BUNDLE_CMKEY_STRING_ERRORTYPE";
    public static final String BUNDLE_CMKEY_STRING_LINKFEATURE = "BUNDLE_CMKEY_STRING_LINKFEATURE";
    public static final String BUNDLE_CMKEY_STRING_LINKSTATE = "BUNDLE_CMKEY_STRING_LINKSTATE";
    public static final String BUNDLE_CMKEY_STRING_PREVIOUS_SERVICESTATE = "BUNDLE_CMKEY_STRING_PREVIOUS_SERVICESTATE";
    public static final String BUNDLE_CMKEY_STRING_SAACCESSORY_DISCONNECT_REASON = "BUNDLE_CMKEY_STRING_SAACCESSORY_DISCONNECT_REASON";
    public static final String BUNDLE_CMKEY_STRING_SAACCESSORY_ERROR_REASON = "BUNDLE_CMKEY_STRING_SAACCESSORY_ERROR_REASON";
    public static final String BUNDLE_CMKEY_STRING_SERVICESTATE = "BUNDLE_CMKEY_STRING_SERVICESTATE";
    public static final String BUNDLE_CMKEY_STRING_SERVICETYPE = "BUNDLE_CMKEY_STRING_SERVICETYPE";
    public static final String BUNDLE_INT_APPEARANCE = "BUNDLE_INT_APPEARANCE";
    public static final String BUNDLE_INT_COD = "BUNDLE_INT_COD";
    public static final String BUNDLE_INT_RSSI = "BUNDLE_INT_RSSI";
    public static final String BUNDLE_PARCELABLE_BLUETOOTHDEVICE = "BUNDLE_PARCELABLE_BLUETOOTHDEVICE";
    public static final String BUNDLE_STRING_ADDRESS = "BUNDLE_STRING_ADDRESS";
    public static final String BUNDLE_STRING_BONDSTATE = "BUNDLE_STRING_BONDSTATE";
    public static final String BUNDLE_STRING_LINKFEATURE = "BUNDLE_STRING_LINKFEATURE";
    public static final String BUNDLE_STRING_NAME = "BUNDLE_STRING_NAME";
    /**
     * The value is CONNECTIONCONTROLLER, not CONNECTION. CONNECTIONMANAGER keeps its own name as
     * its value, so these two never compare equal.
     */
    public static final String CONNECTION = "CONNECTIONCONTROLLER";
    public static final String CONNECTIONMANAGER = "CONNECTIONMANAGER";
    public static final String DISCOVERY = "DISCOVERYCONTROLLER";
    public static final String RECONNECTION_STRING_STEP = "RECONNECTION_STRING_STEP";
    public static final String RECOVERY_CASE = "RECOVERY_CASE";
    public static final String SERVICE = "SERVICECONTROLLER";

    public CMKey()
    {
    }
}
