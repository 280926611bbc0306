/*
 * Makes one HTTPS GET per call to a peer pod and returns the body only on status 200. Every other
 * outcome is an empty Optional: a different status, or any failure building the client, connecting
 * or reading.
 */
package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.TLSHttpsRequestor;

import java.util.Optional;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.stereotype.Component;

/**
 * Fetches bytes from a peer Connector pod over HTTPS.
 */
@Component
public class CrossVmFileProxyClient {

    private static final CustomLogger logger = CustomLogger.getLogger(CrossVmFileProxyClient.class);

    /**
     * GET {@code baseUrl + path + query} on the peer.
     * Returns the raw HTTP body on HTTP 200, otherwise empty.
     */
    public Optional<byte[]> fetchFromPeer(TordeTroProperties tordeTroProperties, String baseUrl, String path,
                                            String query, String apiKey) {
        String url = baseUrl + path + (query != null && !query.isEmpty() ? "?" + query : "");
        // With SSL validation on, a default system-property client is built; otherwise the
        // TLSHttpsRequestor client is used. Either way the client is new per call and closed
        // afterward.
        try (CloseableHttpClient client = tordeTroProperties.isEnableSslValidation()
                ? HttpClients.custom().useSystemProperties().disableContentCompression().build()
                : TLSHttpsRequestor.getHttpClientForAllCerts(tordeTroProperties)) {
            HttpGet request = new HttpGet(url);
            if (apiKey != null) {
                request.addHeader("x-api-key", apiKey);
            }
            // The body is read inside the response handler, so it is fully consumed before the
            // client closes.
            return client.execute(request, response -> {
                if (response.getCode() != 200) {
                    logger.debug("Peer fetch non-200 status={} url={}", response.getCode(), url);
                    return Optional.empty();
                }
                byte[] body = EntityUtils.toByteArray(response.getEntity());
                return Optional.of(body);
            });
        } catch (Exception e) {
            // Callers cannot tell a transport failure from a non-200 status, because both return
            // empty.
            logger.warn("Peer fetch failed url={}", url, e);
            return Optional.empty();
        }
    }
}
