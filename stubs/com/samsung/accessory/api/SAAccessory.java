/*
 * Stand-in for the accessory framework's SAAccessory parcel, written for this project from its
 * callers (SAAccessoryV2, SAPeerAccessory, SAAccessoryManager): an attached accessory. The sizes
 * travel only in SAAccessoryV2's parcel.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAAccessory implements Parcelable {
	private final long mId;
	private final String mAddress;
	private final String mName;
	private final int mTransportType;
	private final String mProductId;
	private final String mVendorId;
	private int mSsduSize;
	private int mApduSize;
	private int mEncryptionPadding;

	public static final Parcelable.Creator<SAAccessory> CREATOR = new Parcelable.Creator<SAAccessory>() {
		public SAAccessory createFromParcel(Parcel in) {
			return new SAAccessory(in.readLong(), in.readString(), in.readString(), in.readInt(),
					in.readString(), in.readString());
		}

		public SAAccessory[] newArray(int size) {
			return new SAAccessory[size];
		}
	};

	public SAAccessory(long id, String address, String name, int transportType, String productId,
			String vendorId) {
		mId = id;
		mAddress = address;
		mName = name;
		mTransportType = transportType;
		mProductId = productId;
		mVendorId = vendorId;
	}

	public long getId() {
		return mId;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}

	public int getTransportType() {
		return mTransportType;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getVendorId() {
		return mVendorId;
	}

	public int getSsduSize() {
		return mSsduSize;
	}

	public void setSsduSize(int size) {
		mSsduSize = size;
	}

	public int getApduSize() {
		return mApduSize;
	}

	public void setApduSize(int size) {
		mApduSize = size;
	}

	public int getEncryptionPaddingLength() {
		return mEncryptionPadding;
	}

	public void setEncryptionPadding(int length) {
		mEncryptionPadding = length;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mAddress);
		dest.writeString(mName);
		dest.writeInt(mTransportType);
		dest.writeString(mProductId);
		dest.writeString(mVendorId);
	}
}
