package com.rallelix.android.weathes.util;

import java.util.Map;
import java.util.Set;

public class Sets {
	/**
	 * Wraps an empty map as a modifiable set of its keys.
	 * 
	 * @param m
	 *            an empty map.
	 */
	public static Set wrapEmpty(Map m) {
		// Only an empty map may be wrapped, so that every key in the set was added through add and
		// maps to Boolean.TRUE.
		if (!m.isEmpty())
			throw new IllegalArgumentException();
		return new MapKeySet(m);
	}
}
