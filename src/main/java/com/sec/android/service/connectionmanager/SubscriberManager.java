/*
 * Keeps the Messengers that receive broadcast events and, per request id, the Messenger stored for
 * that request's response. terminate clears and nulls both collections, so it must be the last
 * call on an instance.
 */
package com.sec.android.service.connectionmanager;

import android.os.Messenger;

import com.sec.android.service.connectionmanager.util.DLog;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberManager {
	private static String TAG = "SubscriberManager";
	private CopyOnWriteArrayList<Messenger> mEventSubscriberList = null;
	private HashMap<Long, Messenger> mResponseMessengerMap = null;

	public SubscriberManager(ConnectionManager manager) {
		initialize();
	}

	private void initialize() {
		mEventSubscriberList = new CopyOnWriteArrayList<Messenger>();
		mResponseMessengerMap = new HashMap<Long, Messenger>();
	}

	public void terminate() {
		mEventSubscriberList.clear();
		mEventSubscriberList = null;

		mResponseMessengerMap.clear();
		mResponseMessengerMap = null;
	}

	/**
	 * The list allows duplicates, so registering the same Messenger twice adds two entries, and
	 * unregistering removes one at a time.
	 */
	public boolean registerEventSubscriber(Messenger messenger) {
		DLog.d_service(TAG, "[MSG] registerEventSubscriber : " + messenger);
		return mEventSubscriberList.add(messenger);
	}

	public boolean unregisterEventSubscriber(Messenger messenger) {
		DLog.d_service(TAG, "[MSG] unregisterEventSubscriber...");
		return mEventSubscriberList.remove(messenger);
	}

	/**
	 * Returns the live list. Because it is copy-on-write, iterating it sees a snapshot, so
	 * subscribers may register or leave during a broadcast loop.
	 */
	public CopyOnWriteArrayList<Messenger> getEventSubscribers() {
		DLog.d_service(TAG, "[MSG] getEventSubscribers...");
		return mEventSubscriberList;
	}

	/**
	 * A null messenger is ignored, and a repeated reqId replaces the earlier Messenger.
	 */
	public void addResponseMessenger(long reqId, Messenger messenger) {
		if (messenger != null) {
			mResponseMessengerMap.put(reqId, messenger);
		}
	}

	public void removeResponseMessenger(long reqId) {
		mResponseMessengerMap.remove(reqId);
	}

	public Messenger getResponseMessenger(long reqId) {
		return mResponseMessengerMap.get(reqId);
	}

}
