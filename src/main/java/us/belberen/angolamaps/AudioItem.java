package us.belberen.angolamaps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio item handed on with an audio service broadcast.
 */
public class AudioItem implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pParcel, int pFlags) {
	}
}
