/*
 * Integer codes that record which layout an activity currently shows. The codes run from not set
 * (0) through no configuration, no data, data and fetching (4).
 */
package com.rallelix.android.weathes;

public final class Constants {
	
		public static final int LAYOUT_NOCONF = 1;
		public static final int LAYOUT_NODATA = 2;
		public static final int LAYOUT_DATA = 3;
		public static final int LAYOUT_FETCHING = 4;
		public static final int LAYOUT_NOT_SET = 0;
 
}
