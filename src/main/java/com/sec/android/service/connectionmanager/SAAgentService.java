/*
 * Runs an Android service that finds a peer agent through the accessory SDK, connects to it, and
 * forwards connection, data and error events to one registered listener. A bound client gets the
 * service from LocalBinder, sets the listener, then calls findPeer; the SDK answers in
 * onFindPeerAgentResponse, which requests a connection answered in onServiceConnectionResponse.
 * The stored socket is what sendBytes writes to, and HostConnection, the socket class passed to
 * the SDK, relays incoming bytes and lost connections. A Handler reruns the peer search after some
 * failures, and one counter shared with connection failures bounds the retries.
 */
package com.sec.android.service.connectionmanager;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.sec.android.service.connectionmanager.util.DLog;

import java.io.IOException;

public class SAAgentService extends SAAgent {
    public static final String TAG = "SAAgentService";
    /**
     * Evaluates to 222; every outgoing message is sent on this channel.
     */
    public static final int CHANNEL_ID = 105 + 117;
    /**
     * Returned by onBind, so a client in the same process can reach this very instance through
     * getService.
     */
    private final IBinder mBinder = new LocalBinder();

    private Handler sleepHandler = null;
    private SleepTask sleepTask = null;
    /**
     * Holds 0, 1 or 2 and picks the retry delay in retryFindPeer.
     */
    private int retryFindPeerCount = 0;

    public SAAgentService() {
        // Hands HostConnection to the SDK as the socket type it builds for each connection.
        super(TAG, HostConnection.class);

        // The no-argument Handler uses the looper of the thread that constructs the service, so
        // retries run on that thread.
        sleepHandler = new Handler();
        sleepTask = new SleepTask();
    }

    public interface ISAPEventListener {
        void onConnected(AgentErrorType error);

        void onReceivedData(byte[] data, AgentErrorType error);

        void onError(String data, int error);

        void onServiceConnectionLost(ConnectionLostReason error);

        void onDestroy();
    }

    /**
     * While this is null, events are dropped, and some connection results are only logged.
     */
    private ISAPEventListener mEventListener = null;

    public void setEventListener(ISAPEventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * A single instance is reused for every retry, which lets removeCallbacks in onDestroy cancel
     * whichever one is pending.
     */
    class SleepTask implements Runnable {
        @Override
        public void run() {
            DLog.d_service(TAG, "[jdub] retry to call findPeer()");
            findPeer();
        }
    }

    private SAPeerAgent mPeerAgent = null;
    private SASocket mSocket = null;

    /**
     * Returns true only when a socket is stored and send did not throw; before any connection, or
     * on an IOException, it returns false.
     */
    public boolean sendBytes(byte[] data) {
        boolean result = false;
        try {
            if (mSocket != null) {
                mSocket.send(CHANNEL_ID, data);
                result = true;
            }
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Starts an asynchronous search, and the outcome arrives later in onFindPeerAgentResponse.
     */
    public void findPeer() {
        findPeerAgents();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending retry first, so findPeer cannot run after the service is gone.
        sleepHandler.removeCallbacks(sleepTask);
        if (mEventListener != null) {
            mEventListener.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onError(String errorMessage, int errorCode) {
        super.onError(errorMessage, errorCode);
        DLog.d_service(TAG, "[jdub] onError, errorMessage: " + errorMessage + ", errorCode: " + errorCode);
        if (mEventListener != null) {
            mEventListener.onError(errorMessage, errorCode);
        }
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        // PEER_AGENT_FOUND means a peer was found; FINDPEER_SERVICE_NOT_FOUND schedules a retry;
        // any other code is only logged, and the listener is not told.
        if (result == PEER_AGENT_FOUND) {
            DLog.d_service(TAG, "[jdub] onFindPeerAgentResponse : PEER_AGENT_FOUND");
            mPeerAgent = peerAgent;
            requestServiceConnection(mPeerAgent);
        } else if (result == FINDPEER_SERVICE_NOT_FOUND) {
            DLog.d_service(TAG, "[jdub] onFindPeerAgentResponse : FINDPEER_SERVICE_NOT_FOUND");
            retryFindPeer();
        } else {
            DLog.d_service(TAG, "[jdub] onFindPeerAgentResponse errorCode: " + result);
        }
    }

    // Retries the peer search twice, after 1 s and then after 2 s.
    private void retryFindPeer() {
        if (retryFindPeerCount == 0) {
            // The attempt counter is shared by peer-search failures and connection no-response
            // failures, and it drops back to 0 when a connection is made.
            sleepHandler.postDelayed(sleepTask, 1000);
            retryFindPeerCount++;
        } else if (retryFindPeerCount == 1) {
            sleepHandler.postDelayed(sleepTask, 2000);
            retryFindPeerCount++;
        } else {
            // Trace: the first failure posts after 1000 ms and sets the count to 1, the second
            // posts after 2000 ms and sets it to 2, and the third lands here and resets to 0, so
            // the next failure starts a new 1 s then 2 s sequence.
            DLog.d_service(TAG, "[jdub] fail to call findPeer() with 3 retry");
            retryFindPeerCount = 0;
        }
    }

    @Override
    protected void onServiceConnectionResponse(SASocket socket, int result) {
        if (result == CONNECTION_SUCCESS) {
            DLog.d_service(TAG, "[jdub] onServiceConnectionResponse : CONNECTION_SUCCESS");

            // The socket sendBytes writes to, kept until a later success replaces it.
            mSocket = socket;

            if (mEventListener != null) {
                DLog.d_service(TAG, "[jdub] 2.onConnected");
                mEventListener.onConnected(AgentErrorType.SUCCESS);
            } else {
                DLog.d_service(TAG, "[jdub] mEventListener is null");
            }

            retryFindPeerCount = 0;
        } else if (result == CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE) {
            DLog.d_service(TAG, "[jdub] onServiceConnectionResponse : CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE");
            retryFindPeer();
        } else if (result == 1029) {
            DLog.d_service(TAG, "[jdub] onServiceConnectionResponse : CONNECTION_ALREADY_EXIST");

            if (mEventListener != null) {
                DLog.d_service(TAG, "[jdub] 2.onConnected");
                mEventListener.onConnected(AgentErrorType.SUCCESS);
            } else {
                DLog.d_service(TAG, "[jdub] mEventListener is null");
            }
        } else {
            // Any other result reports FAIL without scheduling a retry.
            DLog.d_service(TAG, "[jdub] onServiceConnectionResponse erorCode: " + result);
            if (mEventListener != null) {
                mEventListener.onConnected(AgentErrorType.FAIL);
            } else {
                DLog.d_service(TAG, "[jdub] mEventListener is null");
            }
        }
    }

    /**
     * An inner class, so each socket reads the listener of the service that created it.
     */
    public class HostConnection extends SASocket {
        public static final String TAG = "HostConnection";

        public HostConnection() {
            super(HostConnection.class.getName());
            DLog.v_service(TAG, "HostConnection constructor!!");
        }

        @Override
        public void onError(int channelId, String msg, int error) {
            // Socket errors are only logged and never reach the listener.
            DLog.v_service(TAG, "HostConnection onError!!");
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            DLog.v_service(TAG, "HostConnection onReceive!!");
            if (mEventListener != null) {
                // Passes the bytes on unchanged with SUCCESS, whatever the channelId.
                mEventListener.onReceivedData(data, SAAgentService.AgentErrorType.SUCCESS);
            }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            DLog.v_service(TAG, "HostConnection onServiceConnectionLost : " + reason);
            if (mEventListener != null) {
                mEventListener.onServiceConnectionLost(getReason(reason));
            }
        }

        /**
         * For example, 513 maps to PEER_DISCONNECTED; any code not listed keeps the UNKNOWN_REASON
         * default, the same result as 512.
         */
        private ConnectionLostReason getReason(int reason) {
            ConnectionLostReason lostReason = ConnectionLostReason.UNKNOWN_REASON;

            switch (reason) {
                case 521:
                    lostReason = ConnectionLostReason.DEVICE_DETACHED;
                    break;

                case 513:
                    lostReason = ConnectionLostReason.PEER_DISCONNECTED;
                    break;

                case 512:
                    lostReason = ConnectionLostReason.UNKNOWN_REASON;
                    break;
            }

            return lostReason;
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself, so setEventListener and sendBytes can be called on
         * it directly.
         */
        public SAAgentService getService() {
            return SAAgentService.this;
        }
    }

    public enum AgentErrorType {
        FAIL, SUCCESS
    }

    public enum ConnectionLostReason {
        DEVICE_DETACHED, PEER_DISCONNECTED, UNKNOWN_REASON
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
