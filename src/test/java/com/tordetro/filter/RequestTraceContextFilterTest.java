/*
 * Sends requests through rest and checks the X-Request-ID reply header. A caller-supplied id is
 * echoed back unchanged. Without one, each request gets a fresh id starting with "req-".
 */
package com.tordetro.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Every reply carries X-Request-ID: the caller's own, or a new one. */
class RequestTraceContextFilterTest extends StandInTestBase {

    @Test
    void replyCarriesTheCallersRequestIdOrANewOne() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Request-ID", "caller-42");
        assertThat(rest.exchange("/health", HttpMethod.GET, new HttpEntity<>(headers), String.class).getHeaders()
                .getFirst("X-Request-ID")).isEqualTo("caller-42");
        // An unmatched path still gets an id, so the header is set even when no route handles the
        // request. Two generated ids must differ.
        String first = rest.getForEntity("/webservice/nowhere", String.class).getHeaders().getFirst("X-Request-ID");
        String second = rest.getForEntity("/health", String.class).getHeaders().getFirst("X-Request-ID");
        assertThat(first).startsWith("req-").isNotEqualTo(second);
    }
}
