/*
 * Turns a json-simple array of row objects into either CSV text or a JSON array string whose keys
 * follow a fixed order, and writes the CSV form to a file. Both converters take their column order
 * from orderedKeysList. When that list is null or empty, they use the keys of the first row
 * instead, and every later row is read by those same keys. A key missing from a row comes out as
 * the text "null" through String.valueOf. writeToFile builds the whole CSV string first and then
 * writes it in one call.
 */
package com.tordetro.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class FileWritingUtil {

	/**
	 * 1024 squared is 1,048,576, so the 4 * MEG buffer in writeToFile holds 4,194,304 characters.
	 */
	private static final double MEG = Math.pow(1024, 2);

	public static String convertJSONArrayToString(JSONArray results,
			List<String> orderedKeysList) {
		StringBuffer csvContentBuffer = new StringBuffer();
		if (results != null && results.size() > 0) {
			String header = "";
			int counter = 0;
			// Without a given column order, use the keys of the first row
			if (orderedKeysList == null || orderedKeysList.isEmpty()) {
				orderedKeysList = new ArrayList<String>();
				JSONObject row = (JSONObject) results.get(0);
				orderedKeysList = getKeysFromJson(row);
			}
			int numberOfColumns = orderedKeysList.size();

			// preparing the header row.
			for (String key : orderedKeysList) {

				// With three keys, indexes 0 and 1 are followed by a comma and index 2 by a
				// newline, so the header has no trailing comma.
				if (counter != numberOfColumns - 1) {
					csvContentBuffer.append(key + ",");
				} else {
					csvContentBuffer.append(key + "\n");
				}
				counter++;
			}

			for (Object result : results) {
				JSONObject row = (JSONObject) result;
				counter = 0;
				for (String key : orderedKeysList) {
					// JSONObject.escape backslash-escapes quotes and control characters, then
					// every backslash is removed and the remaining quotes are doubled for CSV,
					// e.g. a"b becomes a\"b, then a"b, then a""b.
					String data = JSONObject
							.escape(String.valueOf(row.get(key)))
							.replaceAll("\\\\", "").replaceAll("\\\\", "")
							.replaceAll("\"", "\"\"");

					if (counter != numberOfColumns - 1) {
						// Every cell is wrapped in quotes, not only cells that contain commas.
						csvContentBuffer.append("\"" + data + "\",");
					} else {
						csvContentBuffer.append("\"" + data + "\"\n");
					}
					counter++;
				}

			}

		}

		return csvContentBuffer.toString();
	}

	/**
	 * The key order follows the JSONObject key set's iteration order, and an empty object gives an
	 * empty list.
	 */
	private static List<String> getKeysFromJson(JSONObject obj) {
		List<String> OrderedKeysList = new ArrayList<String>();
		if (!obj.isEmpty()) {
			Set<String> keys = obj.keySet();
			OrderedKeysList.addAll(keys);
		}

		return OrderedKeysList;

	}

	/**
	 * Each row is rebuilt as a LinkedHashMap, so the serialised keys follow orderedKeysList. The
	 * values are strings with backslashes removed but without CSV quote doubling.
	 */
	public static String jsonArrayWithOrderedJsonStr(JSONArray results,
			List<String> orderedKeysList) {
		JSONArray sequnceArray = new JSONArray();
		if (results != null && results.size() > 0) {
			String header = "";

			// Without a given key order, use the keys of the first row
			if (orderedKeysList == null || orderedKeysList.isEmpty()) {
				orderedKeysList = new ArrayList<String>();
				JSONObject row = (JSONObject) results.get(0);
				orderedKeysList = getKeysFromJson(row);
			}
			for (Object result : results) {
				LinkedHashMap<String, String> orderedMap = new LinkedHashMap<String, String>();
				JSONObject row = (JSONObject) result;
				for (String key : orderedKeysList) {
					String data = JSONObject
							.escape(String.valueOf(row.get(key)))
							.replaceAll("\\\\", "").replaceAll("\\\\", "");

					orderedMap.put(key, data);
				}
				sequnceArray.add(orderedMap);
			}

		}

		return sequnceArray.toString();
	}

	public static void writeToFile(JSONArray content, File file,
			List<String> orderedKeysList) throws Exception {

		// Try-with-resources closes the writer, and FileWriter replaces any existing content of
		// the file.
		try (final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file),
				4 * (int) MEG)) {
			bufferedWriter.write(convertJSONArrayToString(content, orderedKeysList));

			bufferedWriter.flush();
		}
	}

}
