package com.tordetro.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public final class JsonPretifierUtil {

	private JsonPretifierUtil() {
	}

	/** Re-indents JSON text; throws com.google.gson.JsonSyntaxException for text that is not JSON. */
	public static String toPrettyFormat(String jsonString) {
		return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()
				.toJson(JsonParser.parseString(jsonString));
	}
}
