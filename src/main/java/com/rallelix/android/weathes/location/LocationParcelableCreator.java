/*
 * Rebuilds LocationParcelable objects for Android's Parcelable machinery. The untyped interface
 * methods forward to the typed create and createArray, which use the Parcel constructor and plain
 * array allocation.
 */
package com.rallelix.android.weathes.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple creator class for LocationParcelable.
 * 
 */
class LocationParcelableCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(final Parcel source) {
	return this.create(source);
    }

    @Override
    public Object[] newArray(final int size) {
	return this.createArray(size);
    }

    public LocationParcelable create(final Parcel source) {
	return new LocationParcelable(source);
    }

    public LocationParcelable[] createArray(final int size) {
	return new LocationParcelable[size];
    }

}
