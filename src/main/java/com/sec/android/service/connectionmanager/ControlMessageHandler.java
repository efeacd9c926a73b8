/*
 * Base class for command handlers. requestMessage wraps a CVMessage in a Bundle and hands it to
 * mWorkerHandler, whose handleMessage asks the subclass for a fresh Worker, copies the message ID,
 * command ID and reply messenger into it and calls work. Because dispatchMessage is used, handling
 * runs at once on the caller's thread rather than through a looper queue. A Worker answers through
 * response, which builds a type 3 message with the same IDs and queues it on the connection
 * manager's MessagePublisher.
 */
package com.sec.android.service.connectionmanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.service.connectionmanager.util.DLog;

public abstract class ControlMessageHandler {
	private static String TAG = "ControlMessageHandler";
	
	private ConnectionManager mConnectionManager = null;

	/**
	 * A new Worker is made for each request, and its fields are filled in by mWorkerHandler before
	 * work is called.
	 */
	protected abstract class Worker {
		protected long mMsgId;
		protected int mCommandId;
		
		protected Messenger mReplyMessenger;

		public abstract void work(CVMessage requestMsg);

		/**
		 * A null bundle becomes an empty one, so the reply always carries a bundle; the publisher
		 * must exist, which holds only after initialization.
		 */
		protected void response(Bundle bundle) {
			CVMessage message = new CVMessage();
			
			// message type 3: command response
			message.setMsgType(3);
			message.setCmdID(mCommandId);
			message.setMsgID(mMsgId);
			
			if (bundle != null)
				message.setBundle(bundle);
			else
				message.setBundle(new Bundle());
			
            message.setMessenger(mReplyMessenger);
			mConnectionManager.getMessagePublisher().putQ(message);
		}
	}
	
	public ControlMessageHandler(ConnectionManager connectionManager) {
		mConnectionManager = connectionManager;
	}

	protected ConnectionManager getConnectionManager() {
		return mConnectionManager;
	}

	/**
	 * Called once per request, so a Worker keeps no state from one request to the next.
	 */
	protected abstract Worker createWorker();

	public void requestMessage(CVMessage message) {
		DLog.d_service(TAG, "requestMessage "+message.getCmdID());
        Message m = mWorkerHandler.obtainMessage();
        if(m == null)
        {
        	DLog.d_service(TAG, "Message is null");
        	m = new Message();
        	m.setTarget(mWorkerHandler);
            m = mWorkerHandler.obtainMessage();
        }
        if(m != null)
        {
	        Bundle bundle = new Bundle();
	        bundle.putParcelable("REQUEST_MESSAGE_DATA", message);
	        m.setData(bundle);
	        // dispatchMessage calls handleMessage directly, so this returns only after the
	        // worker's work method has finished.
	        mWorkerHandler.dispatchMessage(m);
	        DLog.d_service(TAG, "dispatchMessage: "+message.getMsgID());
        }
	}

	/**
	 * The no-argument Handler needs a looper on the thread that constructs the handler.
	 */
	protected final Handler mWorkerHandler = new Handler() {

        @Override
        public void handleMessage(Message m) {
        	// Reads the request back under the same key that requestMessage stored it with.
        	CVMessage message = m.getData().getParcelable("REQUEST_MESSAGE_DATA");
        	
        	DLog.d_service(TAG, "msg id : " + message.getMsgID());
        	
        	Worker worker = createWorker();
        	worker.mMsgId = message.getMsgID();
        	worker.mCommandId = message.getCmdID();
        	worker.mReplyMessenger = message.getMessenger();
        	worker.work(message);
        }

	};
}
