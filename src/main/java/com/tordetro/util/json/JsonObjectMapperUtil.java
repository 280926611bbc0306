/*
 * Wraps one shared Jackson ObjectMapper to convert between JSON text, json-simple JSONObject and
 * typed Java objects. Reads go through the mapper, which the static block sets to ignore unknown
 * properties, and writes go through a pretty-printing writer. Errors are logged and replaced by
 * fallback values: null for failed reads and an empty string for failed writes.
 * getJsonObjectFromObject chains the string writer with JsonUtil.parseToJsonObject and keeps an
 * empty JSONObject if that chain throws.
 */
package com.tordetro.util.json;

import com.tordetro.logger.CustomLogger;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.simple.JSONObject;

public class JsonObjectMapperUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(JsonObjectMapperUtil.class);

	private static ObjectMapper objectMapper = new ObjectMapper();
	private static ObjectWriter objectWriter = objectMapper.writer().withDefaultPrettyPrinter();

	static {
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static <T> T getObjectFromJsonString(String json, Class<T> valueType) {
		try {
			// Encoding as UTF-8 bytes keeps non-ASCII text intact whatever the platform default
			// charset is.
			InputStream inputStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
			return objectMapper.readValue(inputStream, valueType);
		} catch (JsonProcessingException e) {
			logger.error("Error occurred while processing JSON", e);
		} catch (IOException e) {
			logger.error("IO error occurred while reading JSON", e);
		}
		return null;
	}

	public static <T> T getObjectFromJsonObject(JSONObject json, Class<T> valueType) {
		return getObjectFromJsonString(json.toJSONString(), valueType);
	}

	public static String getJsonStringFromObject(Object object) {
		String json = "";
		try {
			json = objectWriter.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			logger.error("Json processing error occurred while writing object as JSON string", e);
		}
		return json;
	}

	public static JSONObject getJsonObjectFromObject(Object object) {
		JSONObject jsonObject = new JSONObject();
		try {
			String jsonString = getJsonStringFromObject(object);
			// The result replaces the empty JSONObject only when the parse call returns normally.
			jsonObject = com.tordetro.util.json.JsonUtil.parseToJsonObject(jsonString);
		} catch (Exception e) {
			logger.error("Json processing error occurred while converting object to JSON object", e);
		}
		return jsonObject;
	}

}
