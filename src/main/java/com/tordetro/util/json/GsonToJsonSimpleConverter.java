/*
 * Recursively copies a Gson tree into json-simple types. Objects become JSONObject, arrays become
 * JSONArray, primitives become the matching Boolean, Number or String, and a JSON null becomes a
 * Java null. convertGsonElementToSimpleObject dispatches on the element kind and calls back into
 * the array and object converters, so nesting of any depth is followed. main parses a sample array
 * of indexed parameter objects, converts it and prints the result.
 */
package com.tordetro.util.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GsonToJsonSimpleConverter {

	public static JSONArray convertGsonArrayToSimpleArray(JsonArray gsonArray) {
		JSONArray simpleArray = new JSONArray();
		for (JsonElement element : gsonArray) {
			// A JSON null element is added as a null entry, which keeps the array's positions and
			// size unchanged.
			simpleArray.add(convertGsonElementToSimpleObject(element));
		}
		return simpleArray;
	}

	private static Object convertGsonElementToSimpleObject(JsonElement element) {
		if (element.isJsonObject()) {
			return convertGsonObjectToSimpleObject(element.getAsJsonObject());
		} else if (element.isJsonArray()) {
			return convertGsonArrayToSimpleArray(element.getAsJsonArray());
		} else if (element.isJsonPrimitive()) {
			return convertGsonPrimitiveToSimpleObject(element.getAsJsonPrimitive());
		} else if (element.isJsonNull()) {
			return null;
		}
		return null;
	}

	public static JSONObject convertGsonObjectToSimpleObject(JsonObject gsonObject) {
		JSONObject simpleObject = new JSONObject();
		for (Map.Entry<String, JsonElement> entry : gsonObject.entrySet()) {
			// Keys are copied unchanged, and a JSON null value is stored as a key mapped to null
			// rather than dropped.
			simpleObject.put(entry.getKey(), convertGsonElementToSimpleObject(entry.getValue()));
		}
		return simpleObject;
	}

	private static Object convertGsonPrimitiveToSimpleObject(JsonPrimitive primitive) {
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		} else if (primitive.isNumber()) {
			// The Number is passed on as Gson holds it, without converting it to Long or Double.
			return primitive.getAsNumber();
		} else if (primitive.isString()) {
			return primitive.getAsString();
		}
		return null;
	}

	public static void main(String[] args) {
		String jsonArrayStr = "[{\"index\":\"1\",\"parameters\":{\"frequency\":{\"value\":\"171.0\",\"type\":\"FLOAT\"},\"ifDescr\":{\"value\":\"cable-downstream 9/0/0\",\"type\":\"STRING\"},\"ifSpeed\":{\"value\":\"42.884296\",\"type\":\"FLOAT\"},\"ifType\":{\"value\":\"128\",\"type\":\"STRING\"}}},{\"index\":\"2\",\"parameters\":{\"frequency\":{\"value\":\"177.0\",\"type\":\"FLOAT\"},\"ifDescr\":{\"value\":\"cable-downstream 9/0/1\",\"type\":\"STRING\"},\"ifSpeed\":{\"value\":\"42.884296\",\"type\":\"FLOAT\"},\"ifType\":{\"value\":\"128\",\"type\":\"STRING\"}}}]";
		JsonElement jsonElement = JsonParser.parseString(jsonArrayStr);
		JsonArray gsonArray = jsonElement.getAsJsonArray();
		JSONArray simpleArray = convertGsonArrayToSimpleArray(gsonArray);
		System.out.println(simpleArray.toJSONString());
	}
}
