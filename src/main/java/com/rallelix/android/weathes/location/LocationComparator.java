/*
 * Orders NearbyLocation objects by ascending rank: ranks 3 and 1 give 3 - 1 = 2, so the rank-1
 * location sorts first; LocationSearchTask sorts search results with it.
 */
package com.rallelix.android.weathes.location;

import java.util.Comparator;

class LocationComparator implements Comparator
{

    final SelectLocationActivity activity;

    @Override
    public int compare(Object first, Object second)
    {
        return compareRank((NearbyLocation)first, (NearbyLocation)second);
    }

    public int compareRank(NearbyLocation first, NearbyLocation second)
    {
        return first.getRank() - second.getRank();
    }

    LocationComparator(SelectLocationActivity activity)
    {
        this.activity = activity;
    }
}
