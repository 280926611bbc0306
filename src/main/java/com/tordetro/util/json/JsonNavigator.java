/*
 * Walks a Gson tree along a dot-separated path one segment at a time, returning the element
 * reached or null as soon as any step fails to match. A plain segment reads a member of the
 * current object. A segment like list[2] picks an array element by index, and list[name="X"] picks
 * the first object whose primitive member name has the text X.
 */
package com.tordetro.util.json;

import com.google.gson.JsonElement;

class JsonNavigator {

	private final JsonElement jsonObject;

	public JsonNavigator(JsonElement jsonObject) {
		this.jsonObject = jsonObject;
	}

	public Object findAttribute(String attrPath) {
		// Because the path is split on every dot first, a filter value cannot contain a dot.
		String[] keys = attrPath.split("\\.");
		JsonElement currentObj = jsonObject;

		for (String key : keys) {
			currentObj = navigate(currentObj, key);
			if (currentObj == null || currentObj.isJsonNull()) {
				return null;
			}
		}

		return currentObj;
	}

	private JsonElement navigate(JsonElement currentObj, String key) {
		if (currentObj == null || currentObj.isJsonNull()) {
			return null;
		}

		if (key.contains("[") && key.contains("]")) {
			// For example, list[2] splits into list and 2], and the closing bracket is then
			// stripped to leave 2.
			String[] splitKey = key.split("\\[");
			String listKey = splitKey[0];
			String expr = splitKey[1].replaceAll("\\]", "");

			if (!currentObj.isJsonObject() || !currentObj.getAsJsonObject().has(listKey)) {
				return null;
			}

			JsonElement listElement = currentObj.getAsJsonObject().get(listKey);
			if (listElement == null || !listElement.isJsonArray()) {
				return null;
			}

			if (expr.contains("=")) {
				// name="X" gives the filter key name and the value X with its quotes removed. The
				// comparison uses getAsString, so id=5 matches the number 5 but not 5.0.
				String[] exprSplit = expr.split("=");
				String filterKey = exprSplit[0];
				String filterValue = exprSplit[1].replaceAll("\"", "");

				for (JsonElement item : listElement.getAsJsonArray()) {
					if (item.isJsonObject() && item.getAsJsonObject().has(filterKey) &&
							item.getAsJsonObject().get(filterKey).isJsonPrimitive() &&
							item.getAsJsonObject().get(filterKey).getAsString().equals(filterValue)) {
						return item;
					}
				}
				return null;
			} else {
				try {
					int index = Integer.parseInt(expr);
					// An index at or beyond the array size yields null instead of throwing.
					if (listElement.getAsJsonArray().size() > index) {
						return listElement.getAsJsonArray().get(index);
					} else {
						return null;
					}
				} catch (NumberFormatException e) {
					return null;
				}
			}
		} else {
			if (!currentObj.isJsonObject()) {
				return null;
			}
			// A missing key makes get return null, which findAttribute then reports as not found.
			currentObj = currentObj.getAsJsonObject().get(key);
		}

		return currentObj;
	}
}
