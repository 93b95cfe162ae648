package com.lenovo.lps.reaper.sdk.api;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's analytics SDK: the parameters of one event, by position, plus named
 * extras.
 */
public class ParamMap {

	private final Map<Integer, String> params = new TreeMap<Integer, String>();
	private final Map<String, String> extras = new TreeMap<String, String>();

	public boolean put(int position, String key, String value) {
		params.put(position, key + "=" + value);
		return true;
	}

	public void putExtra(String key, String value) {
		extras.put(key, value);
	}

	@Override
	public String toString() {
		return params.values() + " " + extras;
	}
}
