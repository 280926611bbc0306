package com.tordetro.util;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the source connections this gateway has made. */
public final class StatusUtil {

	private static final AtomicLong CONNECTION_COUNT = new AtomicLong();

	private StatusUtil() {
	}

	public static long incerementConnectionCount() {
		return CONNECTION_COUNT.incrementAndGet();
	}
}
