/*
 * Converts between Java objects, JSON text and json-simple JSONObject values through one shared
 * Jackson mapper. Reads turn text into UTF-8 bytes for the mapper, and JSONObject input is first
 * rendered to text. Writes use a pretty-printing writer, and the JSONObject path writes text and
 * then reparses it with JsonUtil. Failures are printed to stderr and replaced by fallback values
 * instead of being thrown.
 */
package com.tordetro.util;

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

    private static ObjectMapper objectMapper = new ObjectMapper();
    private static ObjectWriter objectWriter = objectMapper.writer().withDefaultPrettyPrinter();

    static {
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown properties are skipped, so input may carry fields the target class lacks.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Return T object from Json string
     * @param json
     * @param valueType
     */
    public static <T> T getObjectFromJsonString(String json, Class<T> valueType) {
        try {
            // A null json throws NullPointerException here, which neither catch block handles.
            InputStream inputStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
            return objectMapper.readValue(inputStream, valueType);
        } catch (JsonProcessingException e) {
            System.err.println("Error occurred while processing JSON: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("IO error occurred: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only after a caught failure, so callers must check for null.
        return null;
    }

    /**
     * Return T object from JSONObject
     * @param json
     * @param valueType
     */
    public static <T> T getObjectFromJsonObject(JSONObject json, Class<T> valueType) {
        // A null JSONObject throws NullPointerException before any parsing.
        return getObjectFromJsonString(json.toJSONString(), valueType);
    }

    /**
     * Return the json string from object.
     * @param object
     */
    public static String getJsonStringFromObject(Object object) {
        // Stays empty when writing fails, so callers get "" instead of null.
        String json = "";
        try {
            json = objectWriter.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            System.err.println("Json processing error occurred: "+e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Return the json object from object.
     * @param object
     */
    public static JSONObject getJsonObjectFromObject(Object object) {
        // Starts as an empty object, so any failure below returns {} rather than null.
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty string from a failed write makes the parse below throw, which the catch
            // handles.
            String jsonString = getJsonStringFromObject(object);
            jsonObject = JsonUtil.parseToJsonObject(jsonString);
        } catch (Exception e) {
            System.err.println("Json processing error occurred: "+e.getMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }
}
