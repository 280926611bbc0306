/*
 * Parses a JSON array string of objects and flattens each object into one CSV row. It makes two
 * passes over the array. First, collectKeys gathers every leaf path from all rows into an
 * insertion-ordered set that becomes the header. Then collectValues fills a path-to-text map for
 * each row, and each header is looked up in it, giving a blank cell when the path is absent. For
 * example, {"a":{"b":1},"c":[{"d":2}]} yields the headers a.b and c[0].d. Any exception is logged
 * and the text built so far is returned.
 */
package com.tordetro.util.json;

import com.tordetro.logger.CustomLogger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JSONToCSVUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(JSONToCSVUtil.class);

	public static String convertJsonArrayToCsv(String jsonArrayStr) {
		StringBuilder csvBuilder = new StringBuilder();
		Set<String> headers = new LinkedHashSet<>();
		JSONArray jsonArray = null;
		try {
			JSONParser parser = new JSONParser();
			// The top-level value must be an array of objects, otherwise the cast throws and the
			// catch below logs it.
			jsonArray = (JSONArray) parser.parse(jsonArrayStr);

			// Collect all headers
			for (Object obj : jsonArray) {
				JSONObject jsonObject = (JSONObject) obj;
				collectKeys("", jsonObject, headers);
			}

			// Add headers to CSV
			for (String header : headers) {
				csvBuilder.append(header).append(",");
			}
			// Headers are written raw without quoting, unlike the values below.
			csvBuilder.setLength(csvBuilder.length() - 1); // Remove the trailing comma
			csvBuilder.append("\n");

			// Add rows to CSV
			for (Object obj : jsonArray) {
				JSONObject jsonObject = (JSONObject) obj;
				Map<String, String> rowValues = new LinkedHashMap<>();
				// Row values come from the same path-building rules as the headers, so a row
				// lacking a path another row has simply leaves that cell empty.
				collectValues("", jsonObject, rowValues, headers);

				for (String header : headers) {
					String value = rowValues.getOrDefault(header, "");
					// Only values that contain a comma, quote, CR or LF are quoted, with inner
					// quotes doubled, e.g. say "hi" becomes "say ""hi""".
					if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r"))
						value = "\"" + value.replace("\"", "\"\"") + "\"";
					csvBuilder.append(value).append(",");
				}
				csvBuilder.setLength(csvBuilder.length() - 1); // Remove the trailing comma
				csvBuilder.append("\n");
			}

		} catch (Exception e) {
			logger.error("Error while converting JSON to CSV", e);
		}

		return csvBuilder.toString();
	}

	/**
	 * Array elements must be objects, since each one is cast to JSONObject. A null element is
	 * skipped by the check below.
	 */
	private static void collectKeys(String parentKey, JSONObject jsonObject, Set<String> headers) {
		if (jsonObject == null)
			return;
		for (Object keyObj : jsonObject.keySet()) {
			String key = keyObj.toString();
			Object value = jsonObject.get(key);
			// For example, parent x and key y give x.y, while at the top level the key stands
			// alone.
			String fullKey = parentKey.isEmpty() ? key : parentKey + "." + key;

			if (value instanceof JSONObject) {
				collectKeys(fullKey, (JSONObject) value, headers);
			} else if (value instanceof JSONArray array) {
				for (int i = 0; i < array.size(); i++) {
					collectKeys(fullKey + "[" + i + "]", (JSONObject) array.get(i), headers);
				}
			} else {
				// Only leaves become headers, so an empty nested object or empty array contributes
				// no column.
				headers.add(fullKey);
			}
		}
	}

	private static void collectValues(String parentKey, JSONObject jsonObject, Map<String, String> rowValues,
			Set<String> headers) {
		if (jsonObject == null)
			return;
		for (Object keyObj : jsonObject.keySet()) {
			String key = keyObj.toString();
			Object value = jsonObject.get(key);
			String fullKey = parentKey.isEmpty() ? key : parentKey + "." + key;

			if (value instanceof JSONObject) {
				collectValues(fullKey, (JSONObject) value, rowValues, headers);
			} else if (value instanceof JSONArray array) {
				for (int i = 0; i < array.size(); i++) {
					collectValues(fullKey + "[" + i + "]", (JSONObject) array.get(i), rowValues, headers);
				}
			} else {
				// A null leaf is stored as an empty string, so it looks the same as a missing
				// path.
				rowValues.put(fullKey, value != null ? value.toString() : "");
			}
		}
	}

	/**
	 * Demonstrates flattening one nested record, where numeric-keyed maps turn into dotted paths
	 * such as Cerillion.mac_address.0.
	 */
	public static void main(String[] args) {
		String jsonArrayStr = "[{\"Sigma DPM\":{\"service_details\":{\"0\":{\"package\":\"JM_TK_IYR_LG_SIP ThreeInOne\",\"mac_address\":\"AABBCCDDEEFF [CM]   0a1b2c3d4e5f[SIP]   \",\"device_event_view\":{\"0\":{\"device_name\":\"dhcp01.example\",\"role\":\"dhcp\",\"mac_address\":\"-\",\"ip_address\":\"10.159.10.140 \"},\"1\":{\"device_name\":\"cmts01.example\",\"role\":\"DocsisCMTS\",\"mac_address\":\"-\",\"ip_address\":\"203.0.113.1 \"},\"2\":{\"device_name\":\"-\",\"role\":\"CM\",\"mac_address\":\"AABBCCDDEEFF\",\"ip_address\":\"10.134.67.59 \"},\"3\":{\"device_name\":\"-\",\"role\":\"CPE\",\"mac_address\":\"0a1b2c3d4e60 \",\"ip_address\":\"203.0.113.2\"}}}},\"customer_id\":\"10000001\",\"bu_id\":\"JAM\",\"error\":\"NA\",\"status\":\"success\",\"timestamp\":\"20240405095129\"},\"tordetro_metadata\":{\"execution_id\":\"39150329_241122163726_28519055-1a79-42ce-baaa-bc1bd2225a76:STEP_1:crm_data:EXECUTION_TOKEN_PLACEHOLDER\",\"instance\":\"CLOUD_DEV\"},\"Cerillion\":{\"mac_address\":{\"0\":\"AABBCCDDEEFF\"},\"customer_id\":\"10000001\",\"bu_id\":\"JAM\",\"error\":\"NA\",\"status\":\"success\",\"timestamp\":\"20240405095129\"},\"customer_id\":\"10000001\",\"bu_id\":\"JAM\"}] ";

		System.out.println(convertJsonArrayToCsv(jsonArrayStr));
	}
}
