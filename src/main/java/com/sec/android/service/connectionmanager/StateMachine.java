/*
 * Decides whether a connect, disconnect or cancel command may be sent for one service type of a
 * device, using the service state held by the ConnectionManager's wearable state. PAN commands are
 * always accepted. For other services the state is read fresh on each check, and a transitional
 * state triggers one 2-second wait and a re-read before the command is let through.
 */
package com.sec.android.service.connectionmanager;

import com.sec.android.api.iface.message.CMCommand;
import com.sec.android.service.connectionmanager.util.DLog;

public class StateMachine {
    private static String TAG = "StateMachine";
    private ConnectionManager mManager = null;
    private BTEvent.ServiceType mService = null;
    private BTEvent.ServiceState mCurrentServiceState = null;
    private Object mWaitLock = new Object();
    StateMachine(ConnectionManager manager, BTEvent.ServiceType service) {
        mManager = manager;
        mService = service;
        mCurrentServiceState = BTEvent.ServiceState.UNKNOWN;
    }

    /**
     * Synchronized on the instance, so while one caller sits in the 2-second wait, every other
     * check on this StateMachine blocks. The retry budget of 1 allows a single re-read of the
     * state.
     */
    public synchronized boolean checkIsAvailableCommand(WearableDevice device, int command) {
        boolean availistatus = true;
        if (mService.name().equals(BTEvent.ServiceType.PAN.name())) {
            DLog.d_service(TAG, "[jdub] checkIsAvailableCommand, service type is PAN!!");
            availistatus = true;
        } else {
            availistatus = checkIsAvailableCommand(device, command, 1);
        }
        return availistatus;
    }

    /**
     * Recurses with retryCount lowered by one for each transitional state seen. Example with
     * retryCount 1: the state is CONNECTING, it waits 2 s, the re-read is still CONNECTING at
     * count 0, and the result is true; if the re-read shows CONNECTED instead, CMD_CONNECT gets
     * false. Commands other than the three named ones are refused in CONNECTED and DISCONNECTED
     * and accepted in UNKNOWN.
     */
    private boolean checkIsAvailableCommand(WearableDevice device, int command, int retryCount) {
        boolean isAvailable = false;
        mCurrentServiceState = mManager.getWearableState().getServiceState(device, mService);
        DLog.d_service(TAG, "checkIsAvailableCommand state : " + mCurrentServiceState.name()
                + " command : " + command);
        switch (mCurrentServiceState) {
            // While connected, CMD_CONNECT is refused and CMD_DISCONNECT and CMD_CANCEL are allowed.
            // Any other command stays false.
            case CONNECTED: {
                if (command == CMCommand.CMD_CONNECT) {
                    isAvailable = false;
                } else if (command == CMCommand.CMD_DISCONNECT) {
                    isAvailable = true;
                } else if (command == CMCommand.CMD_CANCEL) {
                    isAvailable = true;
                }
                break;
            }
            // Once retries run out, a transitional state counts as available.
            case CONNECTING:
            case DISCONNECTING: {
                if (retryCount > 0) {
                    DLog.d_service(TAG, "checkIsAvailableCommand retry after 2sec..");
                    waitForResult(2000);
                    isAvailable = checkIsAvailableCommand(device, command, retryCount - 1);
                } else {
                    isAvailable = true;
                }
                break;
            }
            case DISCONNECTED: {
                if (command == CMCommand.CMD_CONNECT) {
                    isAvailable = true;
                } else if (command == CMCommand.CMD_DISCONNECT) {
                    isAvailable = false;
                } else if (command == CMCommand.CMD_CANCEL) {
                    isAvailable = true;
                }
                break;
            }
            case UNKNOWN:
                isAvailable = true;
                break;
            default:
                break;
        }
        DLog.d_service(TAG, "command available is " + isAvailable);
        return isAvailable;
    }

    /**
     * Blocks for up to the given milliseconds on mWaitLock. It returns early if the lock is
     * notified or the thread is interrupted, and an interrupt is only logged.
     */
    private void waitForResult(int millisecond) {
        synchronized (mWaitLock) {
            try {
                mWaitLock.wait(millisecond);
            } catch (InterruptedException e) {
                DLog.d_service(TAG, "Catched * " + e.getMessage());
            }
        }
    }
}
