package com.tordetro.util.core;

import com.tordetro.logger.CustomLogger;

import java.sql.Array;
import java.sql.Clob;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Static helpers of the network-analysis workflow. Templates name their variables as ${name}, the
 * syntax of the workflow's s3 key template: fiber_node_id, a column of the node's identification
 * row, or a key of execution_config, looked up in that order.
 */
public final class NetworkAnalysisWorkflowUtils {

	private static final CustomLogger logger = CustomLogger.getLogger(NetworkAnalysisWorkflowUtils.class);
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{\\s*([^}\\s]+)\\s*\\}");

	private NetworkAnalysisWorkflowUtils() {
	}

	public static JSONObject asJsonObject(Object value) {
		if (value instanceof JSONObject json) {
			return json;
		}
		return value instanceof Map<?, ?> map ? new JSONObject(map) : null;
	}

	@SuppressWarnings("unchecked")
	public static JSONArray asJsonArray(Object value) {
		if (value instanceof JSONArray array) {
			return array;
		}
		if (value instanceof Collection<?> collection) {
			JSONArray array = new JSONArray();
			array.addAll(collection);
			return array;
		}
		return null;
	}

	public static String safeString(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	/** Boolean values as they are, "true"/"false" text in any case; null for anything else. */
	public static Boolean parseBoolean(Object value) {
		if (value instanceof Boolean b) {
			return b;
		}
		String text = safeString(value).trim();
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text);
		}
		return null;
	}

	/** Numbers and numeric text as int; null when absent or not a number. */
	public static Integer parseInteger(Object value) {
		if (value instanceof Number n) {
			return n.intValue();
		}
		try {
			return value == null ? null : new java.math.BigDecimal(String.valueOf(value).trim()).intValue();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String normalizeOutputFormat(String outputFormat) {
		return "csv".equalsIgnoreCase(safeString(outputFormat).trim()) ? "csv" : "json";
	}

	/** "<template name>_<template id>.<extension>", each part made safe for a path. */
	public static String buildNodeOutputFileName(String templateName, String templateId, String extension) {
		String name = StringUtils.isNullOrEmptyTrimmed(templateName) ? "" : sanitizePathPart(templateName.trim());
		String id = StringUtils.isNullOrEmptyTrimmed(templateId) ? "" : sanitizePathPart(templateId.trim());
		String base = name.isEmpty() ? id : id.isEmpty() ? name : name + "_" + id;
		return (base.isEmpty() ? "template" : base) + "." + extension;
	}

	/** Keeps letters, digits, '.', '-' and '_'; a blank or dots-only part becomes "unknown". */
	public static String sanitizePathPart(String value) {
		String sanitized = safeString(value).trim().replaceAll("[^A-Za-z0-9._-]", "_");
		return sanitized.replace(".", "").isEmpty() ? "unknown" : sanitized;
	}

	/** Turns a JDBC or Java value into a json-simple value: text, number, boolean, object or array. */
	@SuppressWarnings("unchecked")
	public static Object normalizeToJsonSimple(Object value) {
		try {
			if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
				return value;
			}
			if (value instanceof Map<?, ?> map) {
				JSONObject json = new JSONObject();
				map.forEach((k, v) -> json.put(String.valueOf(k), normalizeToJsonSimple(v)));
				return json;
			}
			if (value instanceof Collection<?> collection) {
				JSONArray array = new JSONArray();
				collection.forEach(v -> array.add(normalizeToJsonSimple(v)));
				return array;
			}
			if (value instanceof Object[] items) {
				return normalizeToJsonSimple(java.util.Arrays.asList(items));
			}
			if (value instanceof Array sqlArray) {
				return normalizeToJsonSimple(sqlArray.getArray());
			}
			if (value instanceof byte[] bytes) {
				return Base64.getEncoder().encodeToString(bytes);
			}
			if (value instanceof Clob clob) {
				return clob.getSubString(1, (int) clob.length());
			}
		} catch (java.sql.SQLException e) {
			logger.warn("normalizeToJsonSimple | could not read value: " + e.getMessage());
		}
		return String.valueOf(value);
	}

	public static String escapeCsv(Object value) {
		if (value == null) {
			return "";
		}
		String text = String.valueOf(value);
		boolean needsQuotes = text.contains(",") || text.contains("\n") || text.contains("\r") || text.contains("\"");
		text = text.replace("\"", "\"\"");
		return needsQuotes ? "\"" + text + "\"" : text;
	}

	/** Replaces each ${name} in the template; an unknown name is left as it is and logged. */
	public static String replaceTemplateVariables(String template, String fiberNodeId, JSONObject fiberNodeDetails,
			JSONObject executionConfig, String context) {
		if (StringUtils.isNullOrEmpty(template)) {
			return template;
		}
		Matcher matcher = VARIABLE.matcher(template);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = null;
			if ("fiber_node_id".equals(name) && fiberNodeId != null) {
				value = fiberNodeId;
			} else if (fiberNodeDetails != null && fiberNodeDetails.containsKey(name)) {
				value = safeString(fiberNodeDetails.get(name));
			} else if (executionConfig != null && executionConfig.containsKey(name)) {
				value = safeString(executionConfig.get(name));
			}
			if (value == null) {
				logger.warn("replaceTemplateVariables | unresolved variable ${" + name + "} in " + context);
				value = matcher.group();
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/** A copy of the JSON with ${name} replaced in every text value, nested ones included. */
	public static JSONObject replaceVariablesInJson(JSONObject json, String fiberNodeId, JSONObject fiberNodeDetails,
			JSONObject executionConfig) {
		return (JSONObject) replaceIn(json, fiberNodeId, fiberNodeDetails, executionConfig, "");
	}

	@SuppressWarnings("unchecked")
	private static Object replaceIn(Object value, String fiberNodeId, JSONObject details, JSONObject executionConfig,
			String path) {
		if (value instanceof String text) {
			return replaceTemplateVariables(text, fiberNodeId, details, executionConfig, "json value " + path);
		}
		if (value instanceof Map<?, ?> map) {
			JSONObject copy = new JSONObject();
			map.forEach((k, v) -> copy.put(k, replaceIn(v, fiberNodeId, details, executionConfig, path + "/" + k)));
			return copy;
		}
		if (value instanceof Collection<?> collection) {
			JSONArray copy = new JSONArray();
			collection.forEach(v -> copy.add(replaceIn(v, fiberNodeId, details, executionConfig, path + "[]")));
			return copy;
		}
		return value;
	}

	/** Rows in an array, 0 for nothing or an empty object, 1 for any other value. */
	public static int resolveRecordCount(Object result) {
		if (result instanceof Collection<?> collection) {
			return collection.size();
		}
		if (result instanceof Map<?, ?> map) {
			return map.isEmpty() ? 0 : 1;
		}
		return result == null ? 0 : 1;
	}

	/** A copy whose nested objects and arrays are copies too. */
	public static JSONObject deepCopy(JSONObject json) {
		return json == null ? null : (JSONObject) deepCopyValue(json);
	}

	@SuppressWarnings("unchecked")
	private static Object deepCopyValue(Object value) {
		if (value instanceof Map<?, ?> map) {
			JSONObject copy = new JSONObject();
			map.forEach((k, v) -> copy.put(k, deepCopyValue(v)));
			return copy;
		}
		if (value instanceof Collection<?> collection) {
			JSONArray copy = new JSONArray();
			collection.forEach(v -> copy.add(deepCopyValue(v)));
			return copy;
		}
		return value;
	}
}
