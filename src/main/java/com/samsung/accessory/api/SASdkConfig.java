/*
 * Looks up the installed accessory framework package and keeps its version code, and holds the
 * SDK's own version constants. The constructor throws if the framework is missing, so an instance
 * always carries a version that was read from the package manager.
 */
package com.samsung.accessory.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.accessory.SAException;

public class SASdkConfig {

    public static final int ERROR_FRAMEWORK_NOT_INSTALLED = -1;

    public static final int ACCESSORY_FRAMEWORK_VERSION_1 = 1;

    public static final int ACCESSORY_FRAMEWORK_VERSION_2 = 2;

    public static final int VERSION_CODE = 2;

    /**
     * Written first into every V2 parcel; readers skip it.
     */
    public static final String VERSION_NAME = "2.0.10";

    /**
     * Not final. Used both for this lookup and as the target package of the generic service bind.
     */
    public static String ACCESSORY_FRAMEWORK_PACKAGE = "com.samsung.accessory";

    private int mFrameworkVersion;

    public SASdkConfig(Context context) throws SAException {
        // A null context fails with IllegalArgumentException, before any package lookup.
        if (context == null) {
            throw new IllegalArgumentException("Invalid Context");
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(ACCESSORY_FRAMEWORK_PACKAGE, 0);
            if (info == null) {
                throw new SAException(ERROR_FRAMEWORK_NOT_INSTALLED, "Accessory Framework Not installed");
            } else {
                mFrameworkVersion = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package and a null PackageInfo both end in the same SAException with
            // ERROR_FRAMEWORK_NOT_INSTALLED.
            throw new SAException(ERROR_FRAMEWORK_NOT_INSTALLED, "Accessory Framework Not installed");
        }
    }

    public int getFrameworkVersion() {
        return mFrameworkVersion;
    }
}
