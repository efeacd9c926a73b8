/*
 * Wraps an SAAccessory so it can cross a parcel together with three size fields that the base
 * class does not carry itself. The parcel layout is the SDK version string, then the base
 * accessory fields, then the SSDU size, the APDU size and the encryption padding, in that order.
 * The CREATOR reads this layout back and ignores the version string.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SAAccessoryV2 implements Parcelable {

    public static final String EXTRA_DEVICE_V2 = "android.accessory.device.extra.AccessoryV2";

    private static final String TAG = "SAAccessoryV2";

    private SAAccessory mAccessory;

    public static final Parcelable.Creator<SAAccessoryV2> CREATOR = new Parcelable.Creator<SAAccessoryV2>() {

        // Reads must follow the same order as writeToParcel, since a parcel has no field names and
        // any shift misreads every later value.
        public SAAccessoryV2 createFromParcel(Parcel in) {
            // Read and ignore sdk version
            @SuppressWarnings("unused")
            String sdkVersion = in.readString();

            SAAccessory accessory = SAAccessory.CREATOR.createFromParcel(in);
            // These three ints come after the base fields because writeToParcel appends them after
            // mAccessory.writeToParcel.
            accessory.setSsduSize(in.readInt());
            accessory.setApduSize(in.readInt());
            accessory.setEncryptionPadding(in.readInt());
            return new SAAccessoryV2(accessory);
        }

        public SAAccessoryV2[] newArray(int size) {
            return new SAAccessoryV2[size];
        }
    };

    public SAAccessoryV2(SAAccessory accessory) {
        mAccessory = accessory;
    }

    public SAAccessory getAccessory() {
        return mAccessory;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SASdkConfig.VERSION_NAME);
        // With no accessory, only the version string is written.
        if (mAccessory != null) {
            mAccessory.writeToParcel(dest, flags);
            dest.writeInt(mAccessory.getSsduSize());
            dest.writeInt(mAccessory.getApduSize());
            dest.writeInt(mAccessory.getEncryptionPaddingLength());
        } else {
            Log.e(TAG, "Write to parcel failed! Accessory instance is null");
        }
    }
}
