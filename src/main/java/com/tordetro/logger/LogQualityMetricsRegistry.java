/*
 * Keeps process-wide counts of inbound HTTP requests and of how many arrived without, or were
 * given generated, request and trace ids. snapshot reports these counts together with derived
 * percentages. The counters are static AtomicLongs, so recordIngress can be called from many
 * threads at once, and the counts only grow for the life of the process.
 */
package com.tordetro.logger;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** In-memory ingress logging quality counters. */
public final class LogQualityMetricsRegistry {
  private static final AtomicLong TOTAL_HTTP_REQUESTS = new AtomicLong(0);
  private static final AtomicLong MISSING_INBOUND_REQUEST_ID = new AtomicLong(0);
  private static final AtomicLong MISSING_INBOUND_TRACE_ID = new AtomicLong(0);
  private static final AtomicLong GENERATED_REQUEST_ID = new AtomicLong(0);
  private static final AtomicLong GENERATED_TRACE_ID = new AtomicLong(0);

  private LogQualityMetricsRegistry() {}

  public static void recordIngress(
      boolean hadRequestId,
      boolean hadTraceId,
      boolean generatedRequestId,
      boolean generatedTraceId) {
    // Every call counts one request. The missing and generated flags are independent, so a single
    // request can raise all four other counters.
    TOTAL_HTTP_REQUESTS.incrementAndGet();
    if (!hadRequestId) {
      MISSING_INBOUND_REQUEST_ID.incrementAndGet();
    }
    if (!hadTraceId) {
      MISSING_INBOUND_TRACE_ID.incrementAndGet();
    }
    if (generatedRequestId) {
      GENERATED_REQUEST_ID.incrementAndGet();
    }
    if (generatedTraceId) {
      GENERATED_TRACE_ID.incrementAndGet();
    }
  }

  /**
   * The counters are read one at a time rather than as a group. Coverage means the share of
   * requests that arrived with the id already present.
   */
  public static JSONObject snapshot() {
    long total = TOTAL_HTTP_REQUESTS.get();
    long missingRequest = MISSING_INBOUND_REQUEST_ID.get();
    long missingTrace = MISSING_INBOUND_TRACE_ID.get();
    long generatedRequest = GENERATED_REQUEST_ID.get();
    long generatedTrace = GENERATED_TRACE_ID.get();
    JSONObject snapshot = new JSONObject();
    snapshot.put("total_http_requests", total);
    snapshot.put("missing_inbound_request_id", missingRequest);
    snapshot.put("missing_inbound_trace_id", missingTrace);
    snapshot.put("generated_request_id", generatedRequest);
    snapshot.put("generated_trace_id", generatedTrace);
    snapshot.put("request_id_coverage_pct", percentage(total - missingRequest, total));
    snapshot.put("trace_id_coverage_pct", percentage(total - missingTrace, total));
    snapshot.put("request_id_generation_pct", percentage(generatedRequest, total));
    snapshot.put("trace_id_generation_pct", percentage(generatedTrace, total));
    return snapshot;
  }

  /**
   * Rounds to two decimals: 3 of 7 gives 30000/7 = 4285.71, which rounds to 4286, then becomes
   * 42.86. When no requests have been recorded yet it reports 100.0 instead of dividing by zero.
   */
  private static double percentage(long numerator, long denominator) {
    if (denominator <= 0) {
      return 100.0;
    }
    return Math.round((numerator * 10000.0) / denominator) / 100.0;
  }
}
