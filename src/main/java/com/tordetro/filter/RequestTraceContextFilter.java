/*
 * Gives each HTTP request a request id and a trace id and makes them visible to the rest of the
 * request. Each id is taken from the first non-empty header in a fixed list, or generated when
 * none is found. The filter records which ids came in from the caller, stores both as request
 * attributes and in the thread's RequestTraceContext, and echoes the request id back. The context
 * is cleared once the downstream chain returns or throws.
 */
package com.tordetro.filter;

import com.tordetro.logger.LogQualityMetricsRegistry;
import com.tordetro.logger.RequestTraceContext;
import com.tordetro.util.core.StringUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Its order value places it near the front of the filter chain, so filters ordered after it and
 * controllers already see both ids.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 20)
public class RequestTraceContextFilter extends OncePerRequestFilter {

    public static final String REQUEST_ID_ATTR = "tordetro.requestId";
    public static final String TRACE_ID_ATTR = "tordetro.traceId";

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {
        // The header order sets precedence: an X-Request-ID value wins over any correlation-id or
        // Request-Id header.
        String requestId = firstNonEmpty(
                request.getHeader("X-Request-ID"),
                request.getHeader("x-request-id"),
                request.getHeader("X-Correlation-ID"),
                request.getHeader("x-correlation-id"),
                request.getHeader("Request-Id"),
                request.getHeader("request-id")
        );
        // This flag is taken before any fallback id is generated, so the metrics count only
        // caller-supplied ids.
        boolean hadInboundRequestId = StringUtils.isNotNullOrEmpty(requestId);
        if (StringUtils.isNullOrEmpty(requestId)) {
            requestId = "req-" + UUID.randomUUID();
        }

        // A W3C traceparent is preferred. For example, "00-4bf9-00f0-01" splits into four parts
        // and yields "4bf9". Other trace headers are used whole.
        String traceId = firstNonEmpty(
                traceIdFromTraceparent(request.getHeader("traceparent")),
                request.getHeader("X-B3-TraceId"),
                request.getHeader("x-b3-traceid"),
                request.getHeader("X-Amzn-Trace-Id"),
                request.getHeader("x-amzn-trace-id"),
                request.getHeader("Trace-Id"),
                request.getHeader("trace-id")
        );
        boolean hadInboundTraceId = StringUtils.isNotNullOrEmpty(traceId);
        if (StringUtils.isNullOrEmpty(traceId)) {
            traceId = "trace-" + UUID.randomUUID();
        }

        // The last two arguments are the negated inbound flags, marking which ids this filter
        // generated.
        LogQualityMetricsRegistry.recordIngress(
                hadInboundRequestId,
                hadInboundTraceId,
                !hadInboundRequestId,
                !hadInboundTraceId
        );

        request.setAttribute(REQUEST_ID_ATTR, requestId);
        request.setAttribute(TRACE_ID_ATTR, traceId);
        // Only the request id is echoed to the client; the trace id stays server-side.
        response.setHeader("X-Request-ID", requestId);

        RequestTraceContext.set(requestId, traceId);
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Clearing in finally stops a reused worker thread from carrying this request's ids
            // into a later request, even when the chain throws.
            RequestTraceContext.clear();
        }
    }

    /**
     * Returns the first argument that is neither null nor empty, or null when every argument is
     * empty.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.isNotNullOrEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Input that is null or empty is returned unchanged. Input with fewer than four dash-separated
     * parts, after trimming, is also returned whole, so any non-empty header yields a non-empty
     * value.
     */
    private String traceIdFromTraceparent(String traceparent) {
        if (StringUtils.isNullOrEmpty(traceparent)) {
            return traceparent;
        }
        String[] parts = traceparent.trim().split("-");
        if (parts.length >= 4 && StringUtils.isNotNullOrEmpty(parts[1])) {
            return parts[1];
        }
        return traceparent;
    }
}
