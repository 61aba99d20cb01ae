/*
 * Wraps a LocationParcelable as a search result and orders results around a reference point.
 * setReference must be called on every element before sorting; otherwise the point stays at 0,0.
 * compareTo puts a location within 100 km ahead of one beyond 100 km, then lower rank first, then
 * name.
 */
package com.rallelix.android.weathes.location;

public class NearbyLocation implements Comparable {
    private double refLatitude;
    private double refLongitude;

    private LocationParcelable location;

    public NearbyLocation(long locationId, String name, String address,
	    double latitude, double longitude, int rank) {
	location = new LocationParcelable(locationId, name, address, latitude,
		longitude, rank);
    }

    public LocationParcelable getLocation() {
	return location;
    }

    public void setReference(double refLatitude, double refLongitude) {
	this.refLatitude = refLatitude;
	this.refLongitude = refLongitude;
    }

    public String getName() {
	return location.getName();
    }

    public String getAddress() {
	return location.getAddress();
    }

    public double getLatitude() {
	return location.getLatitude();
    }

    public double getLongitude() {
	return location.getLongitude();
    }

    public int getRank() {
	return location.getRank();
    }

    @Override
    public String toString() {
	return location.toString();
    }

    @Override
    public int compareTo(final Object o) {
	NearbyLocation other = (NearbyLocation) o;
	double refToThis = haversineKm(getLongitude(), getLatitude(),
		refLongitude, refLatitude);
	double refToOther = haversineKm(other.getLongitude(),
		other.getLatitude(), refLongitude, refLatitude);

	int result;
	// Example: at 40 km versus 250 km this sorts first. At 40 versus 80 km, or exactly 100 km on
	// either side, rank decides, so rank 3 comes before rank 5; equal ranks fall back to name
	// order.
	if ((refToThis < 100.0) && (refToOther > 100.0)) {
	    result = -1;
	} else if ((refToThis > 100.0) && (refToOther < 100.0)) {
	    result = 1;
	} else {
	    int otherRank = other.getRank();
	    if (getRank() != otherRank) {
		result = getRank() - otherRank;
	    } else {
		result = getName().compareTo(other.getName());
	    }
	}
	return result;
    }

    private double toRadians(final double degrees) {
	return (degrees / 180.0) * Math.PI;
    }

    /**
     * x is longitude and y latitude, in degrees. 6371 is Earth's mean radius in km, so the result
     * is the great-circle distance in kilometres.
     */
    private double haversineKm(double x1, double y1, double x2, double y2) {
	double dy = toRadians(y2 - y1);
	double dx = toRadians(x2 - x1);
	y1 = toRadians(y1);
	y2 = toRadians(y2);
	final double a = Math.sin(dy / 2) * Math.sin(dy / 2) + Math.sin(dx / 2)
		* Math.sin(dx / 2) * Math.cos(y1) * Math.cos(y2);
	final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	final double d = 6371 * c;
	return d;
    }

}
