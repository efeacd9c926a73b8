/*
 * Sends service log messages to logcat under one tag and, when FILE_WRITE is set, into MLogger's
 * buffers for the file log. Every method prefixes the version string and the class name, and all
 * output is dropped while DEV_MODE is false. sysLogging starts a timer that flushes MLogger's idle
 * buffer in the background; MLogger calls it once from its own static setup.
 */
package com.sec.android.service.connectionmanager.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class DLog {

    /*-----------------------------------------------------------------------------
     *  TAG 지정
     *-----------------------------------------------------------------------------*/
    private static final String CATCH_TAG             = "* catched :: * ";
    private static final String MAIN_TAG             = "ConnectionManager";

    private static boolean DEV_MODE = true;
    public static boolean FILE_WRITE = true;

    /**
     * Prepended without a separator: after setVersion("1.0"), d_service("X", "hi") logs
     * "v1.0X.hi".
     */
    private static String mVersion = "Unknown";
    private static Timer timer = new Timer();
    

    public static void setVersion(String version) {
        mVersion = "v" + version; //$NON-NLS-1$
    }

    public static final void v_service(String className , String msg) {
        if (DEV_MODE) {
            Log.v(MAIN_TAG, mVersion + className + "." + msg);
            if(FILE_WRITE) MLogger.info(MAIN_TAG, mVersion + className + "." + msg);
        }
    }

    public static final void d_service(String className , String msg) {
        if (DEV_MODE) {
            Log.d(MAIN_TAG, mVersion + className + "." + msg);
            if(FILE_WRITE) MLogger.info(MAIN_TAG, mVersion + className + "." + msg);
        }
    }

    public static final void i_service(String className , String msg) {
        if (DEV_MODE) {
            Log.i(MAIN_TAG, mVersion + className + "." + msg);
            if(FILE_WRITE) MLogger.info(MAIN_TAG, mVersion + className + "." + msg);
        }
    }

    /**
     * Warnings add CATCH_TAG only in logcat. The file copy gets the plain text, and the overloads
     * below also leave the exception message out of the file.
     */
    public static final void w_service(String className , String msg) {
        if (DEV_MODE) {
            Log.w(MAIN_TAG, mVersion + CATCH_TAG + className + "." + msg);
            if(FILE_WRITE) MLogger.info(MAIN_TAG, mVersion + className + "." + msg);
        }
    }

    public static final void w_service(String className , String msg,Exception e) {
        if (DEV_MODE) {
            Log.w(MAIN_TAG, mVersion + CATCH_TAG + className + "." + msg+ ":" + e.getMessage());
            if(FILE_WRITE) MLogger.info(MAIN_TAG, mVersion + className + "." + msg);
        }
    }

    public static final void w_service(String className , String msg,Error e) {
        if (DEV_MODE) {
            Log.w(MAIN_TAG, mVersion + CATCH_TAG + className + "." + msg+ ":" + e.getMessage());
            if(FILE_WRITE) MLogger.info(MAIN_TAG, mVersion + className + "." + msg);
        }
    }

    /**
     * Runs first after 10 s, then every 20 s. mTimer is checked and set under the MLogger class
     * lock, the same lock that MLogger's synchronized static methods take, so the timer never
     * starts a flush while another is pending or running.
     */
    public static final void sysLogging() {
       timer.scheduleAtFixedRate(new TimerTask() {
           @Override
           public void run() {
               // Periodically flush the buffer that is not being filled
               synchronized (MLogger.class) {
                   if (!FILE_WRITE || MLogger.mTimer) {
                       return;
                   }
                   MLogger.mTimer = true;
               }
               MLogger.startFileWrite(MLogger.mSwitchBuffer);
           }
       }, 10000, 20000);
    }
}
