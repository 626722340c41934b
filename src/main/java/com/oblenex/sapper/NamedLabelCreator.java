package com.oblenex.sapper;

import android.os.Parcel;
import android.os.Parcelable;

final class NamedLabelCreator implements Parcelable.Creator {
	
	//позволяет создать объект
	//возвращает класс
	@Override
	public Object createFromParcel(Parcel source) {
		return new NamedLabel(source);
	}

	//позволяет создать массив объектов
	//возвращает массив объектов
	@Override
	public Object[] newArray(int size) {
		// The array is created as NamedLabel[], so callers can cast it to NamedLabel[].
		return new NamedLabel[size];
	}
	
}
