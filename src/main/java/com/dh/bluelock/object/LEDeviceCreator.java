/*
 * Rebuilds LEDevice objects from a Parcel and allocates typed LEDevice arrays, as
 * Parcelable.Creator requires for unparceling.
 */
package com.dh.bluelock.object;

import android.os.Parcel;
import android.os.Parcelable;

final class LEDeviceCreator implements Parcelable.Creator<LEDevice> {

	@Override
	public LEDevice createFromParcel(Parcel parcel) {
		return new LEDevice(parcel);
	}

	@Override
	public LEDevice[] newArray(int size) {
		return new LEDevice[size];
	}
}
