/*
 * Runs a worker thread that delivers outgoing messages to client messengers. Type 4 events are
 * broadcast to every registered event subscriber. Type 3 responses go to the single messenger
 * stored for the message ID, and that entry is then dropped. The thread starts itself on the first
 * putQ, and setStopFlag ends it by raising the flag and queuing a wake-up message.
 */
package com.sec.android.service.connectionmanager;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sec.android.api.iface.CVMessage;
import com.sec.android.service.connectionmanager.util.DLog;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePublisher extends Thread {

	private static String TAG = "MessagePublisher";

	private ConnectionManager mConnectionManager = null;
	private SubscriberManager mSubscriberManager = null;

	private LinkedBlockingQueue<CVMessage> mQueue = null;

	private boolean mStopFlag = false;

	private final int finishCmd = 0;

	public MessagePublisher(ConnectionManager connectionManager) {

		mConnectionManager = connectionManager;

		mSubscriberManager = mConnectionManager.getSubscriberManager();

		mQueue = new LinkedBlockingQueue<CVMessage>();

		mStopFlag = false;
	}

	@Override
	public void run() {

		do {
			try {

				// take() blocks until a message arrives. After each message, or after a swallowed
				// exception, the stop flag decides whether the loop continues.
				CVMessage cvm = mQueue.take();
				if (cvm == null) {
					DLog.d_service(TAG, "Queue msg is NULL!");
				}
				handleMessage(cvm);

			} catch (InterruptedException ie) {
				DLog.w_service(TAG, "InterruptedException : Take Queue");
			} catch (NullPointerException ne) {
				DLog.w_service(TAG, "NullPointerException : Take Queue");
			}

			if (mStopFlag == true)
				break;
		} while (true);

		DLog.w_service(TAG,"Stop Queue running");
		mQueue.clear();
	}

	/**
	 * Handle message to publish
	 * 
	 * @param cvm
	 */
	private void handleMessage(CVMessage cvm) {

		int msgType = cvm.getMsgType();

		// Types other than 4 and 3 are ignored, so a wake-up message without either type passes
		// through with no effect.
		if (msgType == 4) { // event message
			DLog.d_service(TAG, "handleMessage msgType:" + msgType);
			handleEventMessage(cvm);
		} else if (msgType == 3) { // response message
			handleResponseMessage(cvm);
		}
	}

	/**
	 * Handle event message and pub message to subscriber if exist subscriber
	 * 
	 * @param cvm
	 */
	private void handleEventMessage(CVMessage cvm) {

		DLog.d_service(TAG, "[MSG] Get event subscribers");
		CopyOnWriteArrayList<Messenger> subscriberList = mSubscriberManager
				.getEventSubscribers();

		// Iterating a CopyOnWriteArrayList walks a snapshot, so removing a dead subscriber inside
		// the loop does not disturb the iteration.
		Iterator<Messenger> iter = subscriberList.iterator();

		if (iter != null) {
			while (iter.hasNext()) {
				Messenger subscriber = iter.next();

				if (subscriber != null) {
					DLog.d_service(TAG, "[MSG] notify event to subscribers");
					try {
						Message msg = Message.obtain();
						msg.getData().putParcelable("EVT_MSG_KEY", cvm);
						DLog.d_service(TAG, "[MSG] send message for subscribers");
						subscriber.send(msg);
					} catch (RemoteException e) {
						DLog.w_service(TAG, "[MSG] event subscriber is not exist, remove the subscriber!");
						// A RemoteException removes the subscriber from the list; any other
						// exception leaves it in place for later events.
						subscriberList.remove(subscriber);
					} catch (Exception e) {
						DLog.w_service(TAG, "[MSG] event subscriber exception, not remove the subscriber!");
					}
				}
			}
		}
		else{
			DLog.d_service(TAG, "[MSG] subscriberList.iterator set instance is null");
		}
	}

	/**
	 * Handle Response Message and pub message to subscriber if exist subscriber
	 * 
	 * @param cvm
	 */
	private void handleResponseMessage(CVMessage cvm) {
		DLog.d_service(TAG, "Get response messenger, msg id : " + cvm.getMsgID());
		// A null messenger, for example for a message ID that was never registered or was already
		// answered, means the response is silently dropped.
		Messenger resMessenger = mSubscriberManager.getResponseMessenger(cvm
				.getMsgID());

		if (resMessenger != null) {
			DLog.d_service(TAG, "response to messenger");
			try {
				Message msg = Message.obtain();
				msg.getData().putParcelable("RES_MSG_KEY", cvm);
				resMessenger.send(msg);
			} catch (RemoteException e) {
				DLog.w_service(TAG, "response messenger is not exist, remove the messenger!");
			} catch (Exception e) {
				DLog.w_service(TAG,	"response messenger exception!");
			}

			// remove the messenger for response
			mSubscriberManager.removeResponseMessenger(cvm.getMsgID());

		}
	}

	public void setStopFlag() {
		mStopFlag = true;
		CVMessage cvm = new CVMessage();
		cvm.setCmdID(finishCmd);
		this.putQ(cvm);

	}

	/**
	 * Synchronized so the NEW-state check and start() cannot race between two producers. Returns
	 * false for null input or an interrupted put.
	 */
	public synchronized boolean putQ(CVMessage cvm) {
		boolean result = false;

		if (cvm == null) {
			DLog.w_service(TAG, "PutQ: CVMessage is null");
			return result;
		}

		try {
			mQueue.put(cvm);
			// A thread runs once: after setStopFlag ended it, the message stays queued undelivered
			if (this.getState() == Thread.State.NEW) {
				DLog.d_service(TAG, "Thread has not started");
				this.start();
			}

			result = true;
		} catch (InterruptedException e) {
			DLog.w_service(TAG, "InterruptedException : Put Queue");
		} catch (NullPointerException e) {
			DLog.w_service(TAG, "NullPointerException : Put Queue");
		}

		return result;
	}
}
