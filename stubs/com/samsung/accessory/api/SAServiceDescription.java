/*
 * Stand-in for the accessory framework's SAServiceDescription parcel, written for this project
 * from its caller SAServiceDescriptionV2, which carries the service limit and timeout after it.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAServiceDescription implements Parcelable {
	private int mServiceLimit;
	private int mServiceTimeout;

	public static final Parcelable.Creator<SAServiceDescription> CREATOR = new Parcelable.Creator<SAServiceDescription>() {
		public SAServiceDescription createFromParcel(Parcel in) {
			return new SAServiceDescription();
		}

		public SAServiceDescription[] newArray(int size) {
			return new SAServiceDescription[size];
		}
	};

	public int getServiceLimit() {
		return mServiceLimit;
	}

	public void setServiceLimit(int limit) {
		mServiceLimit = limit;
	}

	public int getServiceTimeout() {
		return mServiceTimeout;
	}

	public void setServiceTimeout(int timeout) {
		mServiceTimeout = timeout;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Nothing is written here or read back in createFromParcel, so the limit and timeout come back
	 * as zero after a parcel round trip.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	}
}
