package com.tordetro.util.json;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This class is responsible for Finding an attribute value in a JsonElement
 * 
 */
public class JsonExtractor {

	private static final CustomLogger logger = CustomLogger.getLogger(JsonExtractor.class);

	/**
	 * This method is used to find an attribute value from JsonElement
	 * 
	 * @param obj
	 *            : JsonElement to search
	 * @param attrPath
	 *            : dot separated path, eg. 'groupNodeList[name="X"].file' or
	 *            'groupNodeList[0].file'
	 * @return the found element, or null
	 */
	public static Object findAttr(JsonElement obj, String attrPath) {
		// Returns a Gson JsonElement such as a JsonPrimitive, not a json-simple value. attrPath
		// must be non-null because it is split directly.
		JsonNavigator navigator = new JsonNavigator(obj);
		return navigator.findAttribute(attrPath);
	}

	/**
	 * This method is used to find an attribute value from JSONObject
	 * 
	 * @param obj
	 *            : JSONObject to search
	 * @param attrPath
	 *            : dot separated path, eg. 'groupNodeList[name="X"].file' or
	 *            'groupNodeList[0].file'
	 * @return the found element, null if missing, or obj itself for an empty path
	 */
	public static Object findAttr(JSONObject obj, String attrPath) {
		Object attr = null;

		// An empty path returns the input object unchanged.
		if (StringUtils.isNullOrEmpty(attrPath)) {
			return obj;
		}
		try {
			// The object is round-tripped through JSON text so Gson can navigate it. Any failure
			// is logged and gives null.
			JsonElement jsonElement = JsonParser.parseString(obj.toJSONString());
			attr = findAttr(jsonElement, attrPath);
		} catch (Exception e) {
			logger.warn("Error while finding attribute.", e);
		}
		return attr;
	}

	/**
	 * This method is used to find an attribute value from JSONArray
	 * 
	 * @param obj
	 *            : JSONArray to search
	 * @param attrPath
	 *            : dot separated path, eg. 'groupNodeList[name="X"].file' or
	 *            'groupNodeList[0].file'
	 * @return the found element, null if missing, or obj itself for an empty path
	 */
	public static Object findAttr(JSONArray obj, String attrPath) {
		Object attr = null;

		if (StringUtils.isNullOrEmpty(attrPath)) {
			return obj;
		}

		try {
			JsonElement jsonElement = JsonParser.parseString(obj.toJSONString());
			attr = findAttr(jsonElement, attrPath);
		} catch (Exception e) {
			logger.warn("Error while finding attribute.", e);
		}
		return attr;

	}

	/**
	 * This method is used to find an attribute value from an object. Object can be of
	 * JSONArray/JSONObject Type or a JSON string
	 * 
	 * @param obj
	 *            : JSONArray/JSONObject/String
	 * @param attrPath
	 *            : dot separated path, eg. 'groupNodeList[name="X"].file' or
	 *            'groupNodeList[0].file'
	 * @return the found element, null if missing, or obj itself for an empty path or null obj
	 */
	public static Object findAttr(Object obj, String attrPath) {
		// This overload is picked when the static type is Object, so it dispatches on the runtime
		// type. An empty path or a null obj returns obj itself.
		Object attr = null;
		JsonElement jsonElement = null;

		if (StringUtils.isNullOrEmpty(attrPath) || obj == null) {
			return obj;
		}

		try {
			if (obj instanceof JSONObject) {
				jsonElement = JsonParser.parseString(((JSONObject) obj).toJSONString());
			} else if (obj instanceof JSONArray) {
				jsonElement = JsonParser.parseString(((JSONArray) obj).toJSONString());
			} else {
				// Any other type fails the String cast. The catch logs the error and returns null.
				jsonElement = JsonParser.parseString((String) obj);
			}
			attr = findAttr(jsonElement, attrPath);
		} catch (Exception e) {
			logger.warn("Error while finding attribute.", e);
		}
		return attr;
	}

}
