package com.sec.android.service.connectionmanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Singleton thread running its own message loop.
 *
 */
public class ForwardScheduler extends Thread {
    /**
     * __mHandler is set only after run() starts on this thread.
     */
    private static ForwardScheduler __instance = null;
    private static Handler __mHandler = null;

    private ForwardScheduler() {

    }

    public static ForwardScheduler getInstance() {
        if (__instance == null) {
            __instance = new ForwardScheduler();
        }
        return __instance;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            __mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                }
            };
            Looper.loop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * When the loop exists, its Looper is quit and the handler cleared. Either way the instance
     * is cleared, so getInstance makes a new thread.
     */
    public void StopScheduler() {
        if (isAlive()) {
            if (null != __mHandler) {
                __mHandler.getLooper().quit();
                __mHandler = null;
            }
            __instance = null;
        }
    }

    public void pushSyncData(int sendercts) {
        // Does nothing unless the thread is running.
        if (isAlive() == false) {
            return;
        }
    }
}
