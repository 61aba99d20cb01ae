package com.rallelix.android.weathes.location;

import java.util.Comparator;

/**
 * Orders locations by ascending rank only. The activity is kept but not used in the comparison.
 */
class LocationComparator implements Comparator
{

    final SelectLocationActivity activity;

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareDistance((NearbyLocation)obj, (NearbyLocation)obj1);
    }

    public int compareDistance(NearbyLocation nearbylocation, NearbyLocation nearbylocation1)
    {
        // Plain subtraction can overflow when ranks are far apart in sign, for example
        // Integer.MAX_VALUE minus -1.
        return nearbylocation.getRank() - nearbylocation1.getRank();
    }

    LocationComparator(SelectLocationActivity selectlocationactivity)
    {
        activity = selectlocationactivity;
    }
}
