package com.tordetro.util.http;

import com.tordetro.model.HttpResponseData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP(S) calls with connect and read timeouts in milliseconds. Every status gives its code
 * and body; only a failure to connect or read throws.
 */
public final class HttpRequestUtil {

    private HttpRequestUtil() {
    }

    /** GET that asks for JSON unless the headers name an Accept of their own. */
    public static HttpResponseData sendGetRequest(String url, Map<String, ?> headers, int connectTimeout, int readTimeout) throws IOException {
        return send("GET", url, null, null, "application/json", headers, connectTimeout, readTimeout);
    }

    /** GET that sends only the headers given, for replies that are not JSON (SOAP). */
    public static HttpResponseData sendGetRequestRaw(String url, Map<String, ?> headers, int connectTimeout, int readTimeout) throws IOException {
        return send("GET", url, null, null, null, headers, connectTimeout, readTimeout);
    }

    public static HttpResponseData sendPostRequest(String url, String json, Map<String, ?> headers, int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, json, "application/json", null, headers, connectTimeout, readTimeout);
    }

    public static HttpResponseData sendPostRequestRaw(String url, String body, String contentType, Map<String, ?> headers, int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, body, contentType, null, headers, connectTimeout, readTimeout);
    }

    /** POSTs JSON and gives the reply body, whatever the status. */
    public static String sendPostRequest(String url, String json, int connectTimeout, int readTimeout) throws IOException {
        return sendPostRequest(url, json, null, connectTimeout, readTimeout).getResponseBody();
    }

    private static HttpResponseData send(String method, String url, String body, String contentType, String accept,
            Map<String, ?> headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Headers given by the caller come last, so they override the defaults above.
            if (headers != null) {
                for (Map.Entry<String, ?> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                    }
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    responseBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new HttpResponseData(status, responseBody);
        } finally {
            connection.disconnect();
        }
    }
}
