/*
 * Turns a JSON text whose top-level "results" member is an array into a CSV file by parsing it in
 * key order, flattening each array element into one ordered row map, then passing the rows to the
 * CSV writer; one variant keeps only the first rows.
 */
package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.OrderedJSONObject;

public class CSVWriterUtil {
	
	private static final CustomLogger logger = CustomLogger.getLogger(CSVWriterUtil.class);
	
	@SuppressWarnings("rawtypes")
	public static void writeSampleDataToCSV(String runjsonStr, String filePath) {
		com.jsontocsv.parser.JsonFlattener parser = new com.jsontocsv.parser.JsonFlattener();
		CSVWriter writer = new CSVWriter();
		try {
			// The "results" value is cast, so a non-array value throws ClassCastException, which
			// the catch below handles.
			JSONArray parsed = getOrderedJsonArray(((getOrderedJsonObject(runjsonStr).get("results"))));
			List<LinkedHashMap<String, String>> flatJson = parser.parseArray(parsed);
			writer.writeAsCSV(flatJson, filePath);
			System.out.println(" output file created " + filePath);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static void writeLimitedSampleDataToCSV(String runjsonStr, String filePath, int maxResultLimit) {
		com.jsontocsv.parser.JsonFlattener parser = new com.jsontocsv.parser.JsonFlattener();
		CSVWriter writer = new CSVWriter();
		try {
			JSONArray parsed = getOrderedJsonArray(((getOrderedJsonObject(runjsonStr).get("results"))));
			List<LinkedHashMap<String, String>> flatJson = parser.parseArray(parsed);
			// Clamps the row count: 10 rows with limit 3 keep rows 0 to 2, while limit 50 keeps
			// all 10.
			List<LinkedHashMap<String, String>> rowsToWrite = flatJson.subList(0, Math.min(flatJson.size(), maxResultLimit));
			writer.writeAsCSV(rowsToWrite, filePath);
			System.out.println("output file with result limit = " + maxResultLimit + "created " + filePath);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
	}
	
	/**
	 * Invalid JSON yields null after the stack trace is printed, rather than an exception.
	 */
	public static OrderedJSONObject getOrderedJsonObject(String jsonString) {
		try {
			return new OrderedJSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unchecked cast; null passes through as null.
	 */
	public static JSONArray getOrderedJsonArray(Object jsonArray) {
		return (JSONArray) jsonArray;
	}
}
