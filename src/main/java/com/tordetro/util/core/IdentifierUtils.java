package com.tordetro.util.core;

import java.util.UUID;

public final class IdentifierUtils {

	private IdentifierUtils() {
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

	/** Keeps letters, digits, '.', '_' and '-', turning every other character into '_'; blank gives the fallback. */
	public static String sanitizeForFileNamePart(String value, String fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}
		return value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
