/*
 * Walks a JSONObject or JSONArray in place, depth first, turning each string value "null" into a
 * real null; any other input is left unchanged.
 */
package com.tordetro.util.core;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class JsonSanitizer {

	private JsonSanitizer() {
		// Private constructor to prevent instantiation
	}

	public static void replaceStringNullWithNull(Object json) {
		if (json instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) json;
			for (Object key : jsonObject.keySet()) {
				Object value = jsonObject.get(key);
				// Only the exact lower-case string matches; "NULL" or " null" stay as they are.
				if ("null".equals(value)) {
					// Replacing the value of an existing key is not a structural change, so the
					// keySet iteration continues.
					jsonObject.put(key, null);
				} else if (value instanceof JSONObject || value instanceof JSONArray) {
					replaceStringNullWithNull(value); // Recursively check nested objects and arrays
				}
			}
		} else if (json instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) json;
			for (int i = 0; i < jsonArray.size(); i++) {
				Object value = jsonArray.get(i);
				if ("null".equals(value)) {
					jsonArray.set(i, null);
				} else if (value instanceof JSONObject || value instanceof JSONArray) {
					replaceStringNullWithNull(value);
				}
			}
		}
	}
}
