package com.sec.android.service.connectionmanager;

/**
 * This class provides Constants for events.
 */
public class BTEvent {

    /**
     * This enum represent BondState.
     */
    public enum BondState {
        BONDED,
        BONDING,
        NONE
    };

    public enum CMState {
        CM_AVAILABLE,
        CM_RECOVERY
    };

    /**
     * This enum represent ServiceType.
     */
    public enum ServiceType {
        GATT,
        PAN,
        HFP,
        SPP,
        ALL
    };

    /**
     * This enum represent ServiceState.
     */
    public enum ServiceState {
        /**
         * UNKNOWN is declared first, so it has ordinal 0. Reordering any of these enums changes
         * ordinal() and the values() order.
         */
        UNKNOWN,
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        DISCONNECTING
    };

    /**
     * This enum represent LinkFeature.
     */
    public enum LinkFeature {
        UNKOWN,
        LINK_EDR,
        LINK_LE,
        LINK_DUAL
    };
}
