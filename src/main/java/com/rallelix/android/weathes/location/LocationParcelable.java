/*
 * Holds a location's id, name, address, coordinates and rank. It travels between components as a
 * Parcel and to storage as a '#'-separated line. writeToParcel and readFromParcel must keep the
 * same field order, and LocationParcelableCreator rebuilds instances through the Parcel
 * constructor. toString and parse are the text pair: toString writes six fields that parse reads
 * back by position.
 */
package com.rallelix.android.weathes.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.TagLogger;

import java.util.Arrays;

public class LocationParcelable implements Parcelable {
    private static TagLogger log = FileLogger.getLogger(LocationParcelable.class.getSimpleName());

    /**
     * -1 marks a location without an id; the two short constructors leave it at that value.
     */
    private long locationId = -1;
    private String name;
    private String address;
    /**
     * -1000 is outside every valid latitude and longitude; each constructor overwrites both
     * fields.
     */
    private double latitude = -1000;
    private double longitude = -1000;
    private int rank;

    /**
     * Android looks up this static CREATOR field by name when it unmarshals an instance from a
     * Parcel.
     */
    public static final Parcelable.Creator CREATOR = new LocationParcelableCreator();

    public LocationParcelable(String name, double latitude, double longitude) {
	this.name = name;
	this.latitude = latitude;
	this.longitude = longitude;
    }

    public LocationParcelable(double latitude, double longitude) {
	this.latitude = latitude;
	this.longitude = longitude;
    }

    public LocationParcelable(long locationId, String name, String address,
	    double latitude, double longitude, int rank) {
	this.locationId = locationId;
	this.name = name;
	this.address = address;
	this.latitude = latitude;
	this.longitude = longitude;
	this.rank = rank;
    }

    public LocationParcelable(Parcel in) {
	readFromParcel(in);
    }

    public long getLocationId() {
	return locationId;
    }

    public String getName() {
	return name;
    }

    public String getAddress() {
	return address;
    }

    public double getLatitude() {
	return latitude;
    }

    public double getLongitude() {
	return longitude;
    }

    public int getRank() {
	return rank;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
	dest.writeLong(locationId);
	dest.writeString(name);
	dest.writeString(address);
	dest.writeDouble(latitude);
	dest.writeDouble(longitude);
	dest.writeInt(rank);
    }

    /**
     * Reads in exactly the order writeToParcel writes: a long, two strings, two doubles, an int.
     * Reordering one side alone corrupts every field after it.
     */
    private void readFromParcel(final Parcel in) {
	locationId = in.readLong();
	name = in.readString();
	address = in.readString();
	latitude = in.readDouble();
	longitude = in.readDouble();
	rank = in.readInt();
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	// No field may contain '#', since parse splits on it and reads fields by index.
	sb.append(locationId).append("#").append(name).append("#")
		.append(address);
	sb.append("#");
	sb.append(Double.toString(latitude)).append("#")
		.append(Double.toString(longitude));
	sb.append('#').append(Integer.toString(rank));
	return sb.toString();
    }

    public static LocationParcelable parse(final String text) {
	// Example: "7#Oslo#null#59.9#10.7#2" gives id 7, name Oslo, a null address, latitude 59.9,
	// longitude 10.7 and rank 2.
	String[] split = text.split("#");
	log.debug("after split: " + Arrays.deepToString(split));
	LocationParcelable result = null;

	// Only NumberFormatException is caught and turned into a null result; a line with fewer than
	// six fields throws ArrayIndexOutOfBoundsException to the caller.
	try {
	    long locationId = Long.parseLong(split[0]);
	    // toString writes a missing name or address as "null", which reads back as null.
	    String name = "null".equals(split[1]) ? null : split[1];
	    String address = "null".equals(split[2]) ? null : split[2];
	    double latitude = Double.parseDouble(split[3]);
	    double longitude = Double.parseDouble(split[4]);
	    int rank = Integer.parseInt(split[5]);
	    result = new LocationParcelable(locationId, name, address,
		    latitude, longitude, rank);
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * Equality uses the name only; two null names are equal. hashCode is not overridden to match.
     */
    @Override
    public boolean equals(final Object o) {
	boolean result = false;
	if (!(o instanceof LocationParcelable)) {
	    result = false;
	} else {
	    LocationParcelable rhs = (LocationParcelable) o;
	    result = name == null ? rhs.name == null : name.equals(rhs.name);
	}
	return result;
    }

}
