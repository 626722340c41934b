/*
 * Rebuilds TtsSettings objects and typed arrays from a Parcel, using the TtsSettings(Parcel)
 * constructor, which reapplies the setters' limits.
 */
package com.oblenex.sapper;

import android.os.Parcel;
import android.os.Parcelable;

final class TtsSettingsCreator implements Parcelable.Creator {
	
	//позволяет создать объект
	@Override
	public Object createFromParcel(Parcel source) {
		return new TtsSettings(source);
	}

	//позволяет создать массив объектов
	@Override
	public Object[] newArray(int size) {
		return new TtsSettings[size];
	}
	
}
