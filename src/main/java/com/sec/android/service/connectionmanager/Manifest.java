/*
 * Defines the connection manager permission name as a string constant.
 */
package com.sec.android.service.connectionmanager;

public final class Manifest {
    public static final class permission {
        public static final String CONNECTION_MANAGER = "com.sec.android.service.connectionmanager.permission.CONNECTION_MANAGER";
    }
}
