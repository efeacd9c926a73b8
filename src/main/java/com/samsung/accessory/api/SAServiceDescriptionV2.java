/*
 * Wraps an SAServiceDescription so it can cross a parcel together with its service limit and
 * timeout. The layout is the SDK version string, the base description fields, then the limit and
 * the timeout, in that order. The CREATOR reads the layout back in the same order and drops the
 * version string.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAServiceDescriptionV2 implements Parcelable {

    private SAServiceDescription mServiceDescription;

    public static final Parcelable.Creator<SAServiceDescriptionV2> CREATOR = new Parcelable.Creator<SAServiceDescriptionV2>() {

        public SAServiceDescriptionV2 createFromParcel(Parcel in) {
            // Read and ignore sdk version
            @SuppressWarnings("unused")
            String sdkVersion = in.readString();

            // The base fields must be read before the two ints, matching the order writeToParcel
            // uses.
            SAServiceDescription sdt = SAServiceDescription.CREATOR.createFromParcel(in);
            sdt.setServiceLimit(in.readInt());
            sdt.setServiceTimeout(in.readInt());
            return new SAServiceDescriptionV2(sdt);
        }

        public SAServiceDescriptionV2[] newArray(int size) {
            return new SAServiceDescriptionV2[size];
        }
    };

    public SAServiceDescriptionV2(SAServiceDescription serviceDescription) {
        mServiceDescription = serviceDescription;
    }

    SAServiceDescriptionV2() {

    }

    public int describeContents() {
        return 0;
    }

    /**
     * Unlike SAAccessoryV2, there is no null check here, so this relies on a description having
     * been set through the public constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SASdkConfig.VERSION_NAME);
        mServiceDescription.writeToParcel(dest, flags);
        dest.writeInt(mServiceDescription.getServiceLimit());
        dest.writeInt(mServiceDescription.getServiceTimeout());
    }

}
