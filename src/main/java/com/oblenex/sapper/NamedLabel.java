package com.oblenex.sapper;

import android.os.Parcel;
import android.os.Parcelable;

public final class NamedLabel implements Parcelable {
	
	//класс, содержащий имя и надпись

	//собственно, имя и надпись
	String name = null;
	String label = null;
	
	//стандартное создание класса из Parcel'а
    public static final Creator CREATOR = new NamedLabelCreator();

    //конструктор из Parcel'а
	public NamedLabel(Parcel parcel) {
		// Reads name, then label, the same order writeToParcel writes them. Changing one requires
		// changing the other.
		name = parcel.readString();
		label = parcel.readString();
	}
	
	//просто устанавливает имя и надпись
	public NamedLabel(String name, String label) {
		this.name = name;
		this.label = label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		//одинаковы ли данные классов?
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		NamedLabel nlObject = (NamedLabel)obj;
		// Equal only when both name and label match exactly, case included.
		if(!this.name.equals(nlObject.name))
			return false;
		if(!this.label.equals(nlObject.label))
			return false;
		return true;
	}
	
	//существует для удобства
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("Name: ").append(name);
		res.append(", Label: ").append(label);
		return res.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(label);
	}

}
