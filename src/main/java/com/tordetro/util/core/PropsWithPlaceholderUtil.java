package com.tordetro.util.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties whose values may name other keys as ${key} or ${key:default}. A placeholder is filled
 * from the same properties, then from a system property, then from the environment, then from its
 * default; one that none of these fills stays as written.
 */
public class PropsWithPlaceholderUtil {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");
	private static final int MAX_DEPTH = 10;

	private final Properties properties = new Properties();

	public void load(InputStream inputStream) throws IOException {
		try (InputStream in = inputStream) {
			properties.load(in);
		}
	}

	public String getString(String key) {
		return resolve(properties.getProperty(key), 0);
	}

	private String resolve(String value, int depth) {
		if (value == null || depth > MAX_DEPTH) {
			return value;
		}
		Matcher matcher = PLACEHOLDER.matcher(value);
		StringBuilder resolved = new StringBuilder();
		while (matcher.find()) {
			String name = matcher.group(1).trim();
			String replacement = properties.getProperty(name);
			if (replacement == null) {
				replacement = System.getProperty(name);
			}
			if (replacement == null) {
				replacement = System.getenv(name);
			}
			if (replacement == null) {
				replacement = matcher.group(2) != null ? matcher.group(2) : matcher.group();
			} else {
				replacement = resolve(replacement, depth + 1);
			}
			matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(resolved);
		return resolved.toString();
	}
}
