/*
 * Carries one command, response or event between a client and the service as a Parcelable.
 * writeToParcel and CREATOR must keep the same order: message type, command id, message id,
 * Bundle, Messenger. A field added to one side only would shift every read after it. The Messenger
 * travels with the message so the receiver can send its response back to it.
 */
package com.sec.android.api.iface;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The message a client and the service exchange: a command (type 2), its response (type 3) or an
 * event (type 4), with its command or event id, the message id that pairs a response with its
 * request, the data Bundle and the Messenger that gets the response.
 */
public class CVMessage implements Parcelable {

	private int mMsgType = 0;
	private int mCmdID = 0;
	private long mMsgID = 0;
	private Bundle mBundle = new Bundle();
	private Messenger mMessenger = null;

	public static final Parcelable.Creator<CVMessage> CREATOR = new Parcelable.Creator<CVMessage>() {
		public CVMessage createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the first int read is the type and
			// the second the command id. The null bundle is replaced two lines below by the Bundle
			// read from the parcel.
			CVMessage message = new CVMessage(in.readInt(), in.readInt(), null);
			message.mMsgID = in.readLong();
			message.mBundle = in.readBundle(CVMessage.class.getClassLoader());
			message.mMessenger = Messenger.readMessengerOrNullFromParcel(in);
			return message;
		}

		public CVMessage[] newArray(int size) {
			return new CVMessage[size];
		}
	};

	/**
	 * Leaves type, command id and message id at 0, with an empty Bundle and no Messenger.
	 */
	public CVMessage() {
	}

	/**
	 * A null bundle becomes an empty one, so receivers can read keys from any message.
	 */
	public CVMessage(int msgType, int cmdID, Bundle bundle) {
		mMsgType = msgType;
		mCmdID = cmdID;
		if (bundle != null) {
			mBundle = bundle;
		}
	}

	public int getMsgType() {
		return mMsgType;
	}

	public void setMsgType(int msgType) {
		mMsgType = msgType;
	}

	public int getCmdID() {
		return mCmdID;
	}

	public void setCmdID(int cmdID) {
		mCmdID = cmdID;
	}

	public long getMsgID() {
		return mMsgID;
	}

	public void setMsgID(long msgID) {
		mMsgID = msgID;
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	public Messenger getMessenger() {
		return mMessenger;
	}

	public void setMessenger(Messenger messenger) {
		mMessenger = messenger;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMsgType);
		dest.writeInt(mCmdID);
		dest.writeLong(mMsgID);
		dest.writeBundle(mBundle);
		Messenger.writeMessengerOrNullToParcel(mMessenger, dest);
	}
}
