package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Replacement for Firebase's snapshot of one JSON node: its key, its value as Firebase gives it
 * (Map, List, String, Number, Boolean or null) and its children.
 */
public class DataSnapshot {
	private final String mKey;
	private final Object mJson;

	DataSnapshot(String key, Object json) {
		mKey = key;
		mJson = json;
	}

	public String getKey() {
		return mKey;
	}

	public Object getValue() {
		return toValue(mJson);
	}

	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> children = new ArrayList<DataSnapshot>();
		if (mJson instanceof JSONObject) {
			JSONObject object = (JSONObject) mJson;
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				children.add(new DataSnapshot(key, object.opt(key)));
			}
		} else if (mJson instanceof JSONArray) {
			JSONArray array = (JSONArray) mJson;
			for (int i = 0; i < array.length(); i++) {
				children.add(new DataSnapshot(String.valueOf(i), array.opt(i)));
			}
		}
		return children;
	}

	private static Object toValue(Object json) {
		if (json instanceof JSONObject || json instanceof JSONArray) {
			Map<String, Object> map = new HashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			for (DataSnapshot child : new DataSnapshot(null, json).getChildren()) {
				map.put(child.getKey(), child.getValue());
				list.add(child.getValue());
			}
			// As in Firebase, a node without children holds no value.
			if (list.isEmpty()) {
				return null;
			}
			return json instanceof JSONObject ? map : list;
		}
		return json == JSONObject.NULL ? null : json;
	}
}
