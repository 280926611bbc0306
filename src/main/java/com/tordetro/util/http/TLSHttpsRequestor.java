/*
 * Static helpers that send HTTP(S) requests and hand back bodies, status codes or small result
 * maps. Pre-signed downloads use HttpURLConnection through downloadWithRetry, which retries
 * according to MultipartFileUploader's status and exception rules. Every other request builds its
 * own Apache HttpClient 5 client through getHttpClient and closes it when the call ends.
 * getHttpClient picks either default certificate checking or an accept-all TLS 1.2 setup from
 * isEnableSslValidation(). Timeouts come from the GET or POST property via getRequestConfig, or
 * from a caller value via getWorkflowActionRequestConfig. Request methods catch exceptions inside
 * their bodies, log them, and report failure as null, a map, or status 500.
 */
package com.tordetro.util.http;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.util.cloud.aws.AWSSimpleEmailServiceUtil;
import com.tordetro.util.core.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.json.simple.JSONObject;

/**
 * Uses Apache HttpClient 5.
 */
public class TLSHttpsRequestor {

    /**
     * The only static state the class holds besides constants; every method is static and shares
     * this logger.
     */
    private static final CustomLogger logger = CustomLogger.getLogger(TLSHttpsRequestor.class);
    /**
     * Caps how many links of a cause chain describeException prints. With a chain of 8 nested
     * exceptions, only the outermost 5 appear.
     */
    private static final int MAX_CAUSE_DEPTH = 5;
    /**
     * Used as both connect and read timeout by the string download overloads. It is
     * package-private, so same-package code can call the timeout-taking overload with this value
     * or its own.
     */
    static final int PRESIGNED_DOWNLOAD_TIMEOUT_MILLIS = 120_000;
    /**
     * A timeout of zero tells downloadWithRetry to skip setConnectTimeout and setReadTimeout,
     * leaving HttpURLConnection's own defaults in place.
     */
    private static final int NO_TIMEOUT = 0;

    /**
     * Downloads a file from a pre-signed URL and returns the contents as a string.
     *
     * @param preSignedUrl          the pre-signed URL
     * @param tordeTroProperties       TordeTro configuration properties
     * @return The file contents as a string, or null if the download fails
     */
    public static String downloadWithPresignedUrl(String preSignedUrl, TordeTroProperties tordeTroProperties) {
        // preserveFormatting is false here, so line terminators are dropped and the lines of the
        // file are joined with nothing between them.
        return downloadWithPresignedUrl(preSignedUrl, false, tordeTroProperties.isEnableSslValidation());
    }


    /**
     * Downloads a file from a pre-signed URL and returns the contents as a string.
     *
     * @param preSignedUrl          the pre-signed URL
     * @param preserveFormatting    if true, preserves line breaks in the response
     * @param enableSslValidation   if true, validates SSL certificates
     * @return The file contents as a string, or null if the download fails
     */
    public static String downloadWithPresignedUrl(String preSignedUrl, boolean preserveFormatting, Boolean enableSslValidation) {
        // Defaults to 3 attempts with 5000 ms between them. The timeout is added by the next
        // overload.
        return downloadWithPresignedUrl(preSignedUrl, preserveFormatting, enableSslValidation, 3, 5000L);
    }

    /**
     * Downloads a file from a pre-signed URL and returns the contents as a string.
     *
     * @param preSignedUrl          the pre-signed URL
     * @param preserveFormatting    if true, preserves line breaks in the response
     * @param enableSslValidation   if true, validates SSL certificates
     * @param maxAttempts           maximum number of download attempts
     * @param retryDelayMillis      delay between retry attempts in milliseconds
     * @return The file contents as a string, or null if the download fails
     */
    public static String downloadWithPresignedUrl(String preSignedUrl, boolean preserveFormatting,
                                                  Boolean enableSslValidation, int maxAttempts, long retryDelayMillis) {
        // Adds the 120-second connect and read timeout. The binary path uses no timeout instead.
        return downloadWithPresignedUrl(preSignedUrl, preserveFormatting, enableSslValidation, maxAttempts,
                retryDelayMillis, PRESIGNED_DOWNLOAD_TIMEOUT_MILLIS);
    }

    static String downloadWithPresignedUrl(String preSignedUrl, boolean preserveFormatting,
                                           Boolean enableSslValidation, int maxAttempts, long retryDelayMillis,
                                           int timeoutMillis) {
        // The lambda runs only after a 200 response. readLine strips "\n", "\r" and "\r\n", so a
        // body "a\r\nb" becomes "ab", or "a\nb\n" when preserveFormatting is true. In that case
        // "\n" follows every line, including the last. InputStreamReader has no charset argument,
        // so the platform default charset decodes the bytes.
        return downloadWithRetry(preSignedUrl, enableSslValidation, "file", maxAttempts, retryDelayMillis, timeoutMillis,
                connection -> {
                    // Closing the reader closes the connection's input stream. downloadWithRetry
                    // disconnects the connection afterwards in its finally block.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                            if (preserveFormatting) {
                                response.append("\n");
                            }
                        }
                        return response.toString();
                    }
                });
    }

    /**
     * Downloads a binary file from a pre-signed URL and returns the contents as a byte array.
     *
     * @param preSignedUrl          the pre-signed URL
     * @param enableSslValidation   if true, validates SSL certificates
     * @return The file contents as a byte array, or null if the download fails
     */
    public static byte[] downloadBinaryWithPresignedUrl(String preSignedUrl, Boolean enableSslValidation) {
        // Uses the same retry defaults as the string variant: 3 attempts, 5000 ms apart.
        return downloadBinaryWithPresignedUrl(preSignedUrl, enableSslValidation, 3, 5000L);
    }

    /**
     * Downloads a binary file from a pre-signed URL and returns the contents as a byte array.
     *
     * @param preSignedUrl          the pre-signed URL
     * @param enableSslValidation   if true, validates SSL certificates
     * @param maxAttempts           maximum number of download attempts
     * @param retryDelayMillis      delay between retry attempts in milliseconds
     * @return The file contents as a byte array, or null if the download fails
     */
    public static byte[] downloadBinaryWithPresignedUrl(String preSignedUrl, Boolean enableSslValidation,
                                                        int maxAttempts, long retryDelayMillis) {
        // NO_TIMEOUT means this path sets no connect or read timeout, unlike the string download,
        // which passes 120 seconds.
        return downloadWithRetry(preSignedUrl, enableSslValidation, "binary file", maxAttempts, retryDelayMillis,
                NO_TIMEOUT,
                connection -> {
                    // Copies the stream in 1 KB chunks until read returns -1, then returns a copy
                    // of everything collected. The whole body is held in memory.
                    try (InputStream inputStream = connection.getInputStream();
                         ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }
                        return baos.toByteArray();
                    }
                });
    }

    /**
     * Shared retry loop for both download kinds. Each attempt opens a fresh connection, returns
     * the reader's result on a 200 response, and otherwise decides from the status or exception
     * whether to sleep and try again. fileType appears only in log messages.
     */
    private static <T> T downloadWithRetry(String preSignedUrl, Boolean enableSslValidation, String fileType,
                                           int maxAttempts, long retryDelayMillis, int timeoutMillis,
                                           PresignedResponseReader<T> responseReader) {
        // A maxAttempts of 0 or a negative number still gives exactly one attempt.
        int attempts = Math.max(1, maxAttempts);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // Reset on every attempt. It stays false unless the status check or the exception
            // check below sets it.
            boolean retryable = false;
            HttpURLConnection connection = null;
            try {
                // enableSslValidation is a Boolean, so unboxing a null throws NullPointerException
                // here. That happens inside the try, and the catch below handles it like any other
                // exception.
                boolean skipSslValidation = !enableSslValidation;
                URL url = new URL(preSignedUrl);
                connection = (HttpURLConnection) url.openConnection();
                if (skipSslValidation) {
                    // Must run before getResponseCode opens the connection, so that the
                    // replacement socket factory and hostname verifier are used for the handshake.
                    disableSSLValidation(connection);
                }
                connection.setRequestMethod("GET");
                // Timeouts are applied only when positive. With NO_TIMEOUT, the connection keeps
                // its defaults.
                if (timeoutMillis > 0) {
                    connection.setConnectTimeout(timeoutMillis);
                    connection.setReadTimeout(timeoutMillis);
                }
                // getResponseCode sends the request and reads the status line. Connection or
                // timeout failures surface here as IOExceptions and go to the catch.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Only exactly 200 counts as success; a 204 or 206 goes to the retryability
                    // check instead. The return runs after the reader finishes, and then the
                    // finally block disconnects.
                    return responseReader.read(connection);
                }
                // Whether a non-200 status is worth retrying is decided by
                // MultipartFileUploader.isRetryableStatus, which is shared with the upload code.
                retryable = MultipartFileUploader.isRetryableStatus(responseCode);
                logger.error("Failed to download " + fileType + " (attempt " + attempt + "/" + attempts + "). Response code: " + responseCode);
            } catch (Exception e) {
                // The exception classification is delegated to MultipartFileUploader, except that
                // a malformed URL is never retried, because repeating the request cannot change
                // the result.
                retryable = MultipartFileUploader.isRetryableException(e) && !(e instanceof MalformedURLException);
                logger.error("Error while downloading " + fileType + " with Presigned Url (attempt " + attempt + "/" + attempts + ")."
                        + " Error : " + describeException(e), e);
            } finally {
                // Runs on every attempt, including the successful return and the failure paths, so
                // no connection from an earlier attempt stays open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Example with maxAttempts 3: a retryable failure on attempt 1 sleeps and retries, and
            // so does one on attempt 2. A failure on attempt 3 returns null, so there are at most
            // two sleeps. A non-retryable failure returns null at once, whatever attempt it is.
            if (attempt >= attempts || !retryable) {
                return null;
            }
            logger.warn("Retrying presigned URL download in " + retryDelayMillis + "ms (attempt " + (attempt + 1) + "/" + attempts + ")");
            try {
                // An interrupt during the delay restores the thread's interrupt flag, so callers
                // further up still see it, and gives up with null instead of retrying.
                MultipartFileUploader.sleepBeforeRetry(retryDelayMillis);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // Java requires a return after the loop, but every path through the final attempt already
        // returns inside the loop body.
        return null;
    }

    /**
     * Walks the cause chain (up to MAX_CAUSE_DEPTH levels) so the description names each
     * exception class and message. The query string of any "http(s)://host/path?query"
     * appearing inline in a message is redacted.
     */
    static String describeException(Throwable throwable) {
        // Produces a single line, for example "java.io.IOException: read failed | caused by:
        // java.net.SocketException: reset".
        StringBuilder description = new StringBuilder();
        int depth = 0;
        // The loop ends at the first null cause or after MAX_CAUSE_DEPTH entries, whichever comes
        // first.
        for (Throwable current = throwable; current != null && depth < MAX_CAUSE_DEPTH; current = current.getCause(), depth++) {
            if (depth > 0) {
                description.append(" | caused by: ");
            }
            // Uses the fully qualified class name, so exceptions from different packages that
            // share a simple name stay distinguishable.
            description.append(current.getClass().getName());
            String message = current.getMessage();
            // A null or blank message adds nothing, and the entry is then just the class name.
            if (message != null && !message.isBlank()) {
                description.append(": ").append(message.replaceAll("(https?://[^\\s?]+)\\?\\S*", "$1?<redacted>"));
            }
            // Without this check, an exception whose getCause returns itself would print the same
            // entry again until the depth cap.
            if (current.getCause() == current) {
                break; // stop at a self-referencing cause
            }
        }
        return description.toString();
    }

    /**
     * Sends a GET with query parameters built from the two arrays and streams a 2xx body into the
     * file named by SawsUpgradeService.TEMP_SAWS_FILE, replacing its previous contents. Returns
     * "SUCCESS" once the copy finishes. A non-2xx status, a missing entity or any exception
     * returns null.
     */
    public static String downloadFile(String url, Object[] parameterValues, Object[] parametersName, TordeTroProperties tordeTroProperties) {
        logger.info("Calling GET Request:: " + url);
        String responseString = null;
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        try {
            // Pairs parametersName[k] with parameterValues[k] for k from 0 to
            // parameterValues.length - 1. The names array must be at least that long, and a null
            // in either array throws NullPointerException, which the catch below logs before null
            // is returned.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
            }
            URI uri = new URIBuilder(url)
                    .addParameters(parameters)
                    .build();
            HttpGet httpGet = new HttpGet(uri);
            // When the GET timeout property is null, no per-request config is set. The client's
            // socket timeout, taken from the POST property in getHttpClient, still applies.
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }
            // uri.getPort() is -1 when the URL names no port. Host and port come from the built
            // URI, so the target matches the request line.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            // Each call builds its own client and connection pool and closes them when the block
            // ends. No connections are reused across calls.
            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties)) {
                try (ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {
                    int status = response.getCode();
                    if (status >= 200 && status < 300) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try (InputStream is = entity.getContent();
                                 FileOutputStream fos = new FileOutputStream(new File(SawsUpgradeService.TEMP_SAWS_FILE))
                            ) {
                                // Copies in 32 KB chunks. read returns -1 at end of stream, which
                                // ends the loop.
                                byte[] buffer = new byte[32 * 1024];
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, bytesRead);
                                }
                                // Set only after the last chunk is written and before the streams
                                // close. An exception during the copy skips it and leaves the
                                // result null.
                                responseString = "SUCCESS";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from URI building, the request or the file write all end here, and the
            // method returns whatever responseString holds, which is null on these paths.
            logger.error("Exception:", e);
        }
        return responseString;
    }

    /**
     * Example: total 200, value 50 gives 25.0. A zero total gives Infinity, or NaN when value is
     * also zero, and a null argument throws on unboxing.
     */
    private static Double getPercentage(Long total, Long value) {
        return ((double) value / (double) total) * 100;
    }

    private static void printAbsolutePercentage(Double value) {
        String valStr = String.valueOf(value);
        // Takes the text after the first '.', so 25.0 yields "0" and 25.5 yields "5".
        String valDecimal = valStr.substring(valStr.indexOf(".") + 1, valStr.length());
        // Parsing the fraction digits as a number makes "0" and "00" both equal zero, so only
        // whole percentages pass the check below.
        Double valDouble = Double.parseDouble(valDecimal);
        // Example: 25.0 logs "25%", while 25.5 logs nothing.
        if (valDouble == 0)
            logger.debug((value.intValue() + "%"));
    }

    /**
     * Returns the response body as a UTF-8 string for any 2xx status. Other statuses, a missing
     * entity, or any exception return null. Query parameters come from the two arrays paired by
     * index, and headers from the two header arrays paired by index.
     */
    public static String executeGet(String url, Object[] parameterValues, Object[] parametersName, Object[] headerNames, Object[] headerValues, TordeTroProperties tordeTroProperties) {
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        String responseString = null;
        logger.info("Calling GET Request:: " + url);
        try {
            // parameterValues must be non-null, because its length drives the loop. A null throws
            // here, and the catch turns it into a null result.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
            }
            URI uri = new URIBuilder(url)
                    .addParameters(parameters)
                    .build();

            HttpGet httpGet = new HttpGet(uri);

            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            // Only headerValues is null-checked. When it is non-null, headerNames must have at
            // least as many entries, and setHeader replaces any earlier header with the same name.
            if (headerValues != null) {
                for (int i = 0; i < headerValues.length; i++) {
                    // String.valueOf turns a null entry into the text "null" instead of throwing.
                    httpGet.setHeader(String.valueOf(headerNames[i]), String.valueOf(headerValues[i]));
                }
            }
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Resources close in reverse order: first the response, which releases its connection,
            // then the client with its pool.
            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties);
                 ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {
                int status = response.getCode();

                if (status >= 200 && status < 300) {

                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        // "UTF-8" is the fallback charset used when the response's Content-Type
                        // declares none.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // The logged URI includes the query parameters added above.
                    logger.error("Request failed with status code: " + status + " for URL: " + uri);
                }
            }

        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
        return responseString;
    }

    /**
     * Returns the HTTP status code instead of the body. Any exception returns 500, so callers
     * cannot tell a local failure from a real 500 response. A 2xx body is only logged.
     */
    public static int executeGet(String url, TordeTroProperties tordeTroProperties) {
        logger.info("Calling GET Request:: " + url);
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        // Replaced by the real status whenever a response arrives. The initial 200 is returned
        // only when no response arrives and no exception is thrown.
        int statusCode = 200;
        try {
            HttpGet httpGet = new HttpGet(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            URI uri = new URIBuilder(httpGet.getUri())
                    .addParameters(parameters)
                    .build();

            httpGet.setUri(uri);

            // The x-api-key header is added only when StringUtils.isNotNullOrEmpty accepts the
            // configured key. Otherwise the request goes out without it.
            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
                httpGet.setHeader("x-api-key", tordeTroProperties.getApiKey());
            }
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties);
                 ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {
                // Any status, including 4xx and 5xx, is returned as received. Only exceptions are
                // mapped to 500.
                statusCode = response.getCode();
                logger.info("Status code: " + statusCode);

                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        String responseString = EntityUtils.toString(entity, "UTF-8");
                        logger.info("Response: " + responseString);
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }

        } catch (Exception e) {
            // Local failures such as bad URLs, TLS setup errors or timeouts are all reported as
            // 500.
            statusCode = 500;
            logger.error("Exception: ", e);
        }
        return statusCode;
    }

    /**
     * Same result contract as the header-array executeGet: the body for 2xx, otherwise null. It
     * also adds x-api-key from properties, and logAPIRequest controls only the opening info log,
     * not the error logs.
     */
    public static String executeGet(String url, Object[] parameterValues, Object[] parametersName, TordeTroProperties tordeTroProperties, boolean logAPIRequest) {
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        String responseString = null;
        if (logAPIRequest)
            logger.info("Calling GET Request:: " + url);
        try {
            HttpGet httpGet = new HttpGet(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }
            // Runs inside the try, so a null or too-short array is logged and null is returned
            // instead of throwing.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
            }
            URI uri = new URIBuilder(httpGet.getUri())
                    .addParameters(parameters)
                    .build();

            httpGet.setUri(uri);

            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
                httpGet.setHeader("x-api-key", tordeTroProperties.getApiKey());
            }
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties);
                 ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {
                int status = response.getCode();

                if (status >= 200 && status < 300) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + status + " for URL: " + uri);
                }
            }

        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
        return responseString;
    }

    /**
     * Applies one value to three phases: leasing a pooled connection, the TCP connect, and waiting
     * for response data. Each phase has its own limit, so a request can take longer in total than
     * the value; 30000 allows up to 30 s per phase.
     */
    public static RequestConfig getRequestConfig(int reqTimeout) {
        Integer requestTimeout = reqTimeout;
        return RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeout))
                .setConnectTimeout(Timeout.ofMilliseconds(requestTimeout))
                .setResponseTimeout(Timeout.ofMilliseconds(requestTimeout))
                .build();
    }

    /**
     * Shared timeout profile for workflow action calls: bounds the wait for a
     * connection-pool lease, the TCP connect, and the wait for the response to start.
     */
    public static RequestConfig getWorkflowActionRequestConfig(long timeoutMillis) {
        // Applies the same three-phase bounds as getRequestConfig, but takes a caller-supplied
        // long instead of a property value.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(timeoutMillis))
                .setConnectTimeout(Timeout.ofMilliseconds(timeoutMillis))
                .setResponseTimeout(Timeout.ofMilliseconds(timeoutMillis))
                .build();
    }

    /**
     * Exceptions from the email helper are logged and swallowed, so reporting a communication
     * failure never makes the caller fail as well.
     */
    public static void sendErrorEmail(String exp, String url, String apiKey) {
        try {
            AWSSimpleEmailServiceUtil.sendCommunicationFailureEmail(exp, url, apiKey);
        } catch (Exception e) {
            logger.error("Exception:", e);
        }
    }

    /**
     * Sends the lists as a UTF-8 form body and returns the 2xx body, otherwise null. Argument
     * order is values before names, the reverse of the header-taking form overload.
     */
    public static String executePost(String url, List<String> parameterValues, List<String> parametersName, TordeTroProperties tordeTroProperties) {
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        String responseString = null;
        logger.info("Calling POST Request:: " + url);
        // The client is built inside the try-with-resources, so SSL context errors from
        // getHttpClient are caught and logged like request errors.
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            // parameterValues must be non-null, and parametersName must be at least as long. A
            // mismatch throws inside the try and returns null.
            for (int i = 1; i <= parameterValues.size(); i++) {
                postParameters.add(new BasicNameValuePair(parametersName.get(i - 1), parameterValues.get(i - 1)));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));
            // Sets the form content type with its charset explicitly on the request, alongside the
            // type the form entity carries.
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Parsed separately from the HttpPost so that the target host comes from the same
            // string. A URISyntaxException is caught below and returns null.
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    public static String executePost(String url, List<String> headersName, List<String> headerValues,
                                     List<String> parametersName, List<String> parameterValues, TordeTroProperties tordeTroProperties) {
        // Unlike the other form overload, this one takes names before values, null-checks the
        // value lists, and sets no Content-type header itself. The ordering matters because both
        // lists have the same String element type.
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        String responseString = null;
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            // Only headerValues is null-checked; headersName must be at least as long when it is
            // non-null.
            if (headerValues != null) {
                for (int i = 0; i < headerValues.size(); i++) {
                    httpPost.setHeader(headersName.get(i), headerValues.get(i));
                }
            }
            // A null parameterValues sends an empty form body instead of failing.
            if (parameterValues != null) {
                for (int i = 0; i < parameterValues.size(); i++) {
                    postParameters.add(new BasicNameValuePair(parametersName.get(i), parameterValues.get(i)));
                }
            }
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    public static HttpResponseData executePostWithResponse(String url, List<String> parameterValues,
                                                           List<String> parametersName, TordeTroProperties tordeTroProperties) {
        // Unlike executePost, the body is read and returned for every status, not only 2xx, and
        // the result always carries a status. An exception yields 500 with the exception message,
        // which may be null.
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            for (int i = 1; i <= parameterValues.size(); i++) {
                postParameters.add(new BasicNameValuePair(parametersName.get(i - 1), parameterValues.get(i - 1)));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));

            // The API key header is sent only when the configured key passes isNotNullOrEmpty.
            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
                httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            }
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                String responseString = null;
                logger.info("Status code ---- " + statusCode);
                // The entity is read before the status check, so error bodies reach the caller
                // too.
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    responseString = EntityUtils.toString(entity, "UTF-8");
                    // Logs the full response body at info level for every status.
                    logger.info("Response: " + responseString);
                }
                if (statusCode < 200 || statusCode >= 300) {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
                return new HttpResponseData(statusCode, responseString);
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
            // Local failures are reported with the same 500 code a server could return. The
            // message field holds the exception text instead of a body.
            return new HttpResponseData(500, exp.getMessage());
        }
    }

    public static int executePostAndGetStatusCode(String url, List<String> parameterValues,
                                                  List<String> parametersName, TordeTroProperties tordeTroProperties) {
        // Keeps only the status code from the full response. A null result maps to 500, the same
        // code executePostWithResponse uses for exceptions.
        HttpResponseData response = executePostWithResponse(url, parameterValues, parametersName, tordeTroProperties);
        return response != null ? response.getStatusCode() : 500;
    }

    public static String executePost(String url, String jsonString, TordeTroProperties tordeTroProperties,
                                     String accessKey, String secretKey, LogFormat logFormat) {
        // Posts the JSON string with x-api-key, access-key and secret-key headers and returns the
        // 2xx body, otherwise null. logFormat must be non-null: the first log call, outside the
        // try, dereferences it, so a null throws to the caller.
        String responseString = null;
        logger.info(logFormat.getFormattedLog(), "Post request to........." + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            // Set without a null check, unlike the form-based overloads, which skip an empty key.
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            httpPost.setHeader("access-key", accessKey);
            httpPost.setHeader("secret-key", secretKey);
            httpPost.setHeader("Content-type", "application/json");

            // The body is encoded as UTF-8, while the header sent is plain "application/json" with
            // no charset parameter.
            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            httpPost.setEntity(params);

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info(logFormat.getFormattedLog(), "Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error(logFormat.getFormattedLog(), "Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            // The log prefix is joined onto the message text here, while the other log calls pass
            // the prefix as a separate argument.
            logger.error(logFormat.getFormattedLog() + " Exception: ", exp);
        }
        return responseString;
    }

    public static String executePost(String url, String jsonString, TordeTroProperties tordeTroProperties,
                                     LogFormat logFormat) {
        // Same flow as the access-key overload, but logFormat may be null: every log call falls
        // back to an empty prefix. Instead of access and secret keys, it sends a literal "default"
        // Authorization header.
        String responseString = null;
        logger.info((logFormat == null ? "" : logFormat.getFormattedLog()), "Post request to........." + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            httpPost.setHeader("Authorization", "default");
            httpPost.setHeader("Content-type", "application/json");

            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            httpPost.setEntity(params);

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info((logFormat == null ? "" : logFormat.getFormattedLog()), "Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error((logFormat == null ? "" : logFormat.getFormattedLog()), "Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error((logFormat == null ? "" : logFormat.getFormattedLog()) + " Exception: ", exp);
        }
        return responseString;
    }

    public static String postJsonData(String url, String jsonString, TordeTroProperties tordeTroProperties) {
        // Posts JSON with x-api-key, using the POST timeout from properties, and returns the 2xx
        // body, otherwise null.
        String responseString = null;
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            httpPost.setHeader("Content-type", "application/json");

            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            httpPost.setEntity(params);

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    public static String postJsonData(String url, String jsonString, TordeTroProperties tordeTroProperties, long httpTimeoutMillis) {
        // Differs from the plain postJsonData only in the timeout: the caller's httpTimeoutMillis
        // replaces the POST property for the pool lease, the connect and the response wait.
        String responseString = null;
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(getWorkflowActionRequestConfig(httpTimeoutMillis));
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            httpPost.setHeader("Content-type", "application/json");

            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            httpPost.setEntity(params);

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    public static String postJsonData(String url, String jsonString, TordeTroProperties tordeTroProperties, String accessKey, String secretKey) {
        // Same as postJsonData, plus access-key and secret-key headers. Unlike the LogFormat
        // overload, it logs without a prefix.
        String responseString = null;
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            httpPost.setHeader("access-key", accessKey);
            httpPost.setHeader("secret-key", secretKey);
            httpPost.setHeader("Content-type", "application/json");

            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            httpPost.setEntity(params);

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    public static String executePostScanSource(String url, String jobId, TordeTroProperties tordeTroProperties) {
        // A null connection id means the payload carries only job_id.
        return executePostScanSource(url, jobId, null, tordeTroProperties);
    }

    public static String executePostScanSource(String url, String jobId,
                                               String sawsWebsocketConnectionId,
                                               TordeTroProperties tordeTroProperties) {
        // Starts a scan job by posting {"job_id": ...}, adding "saws_websocket_connection_id" only
        // when that id is non-empty. Returns the 2xx body. A gateway 504 and a client-side socket
        // timeout are logged at info level instead of as errors, but the return value is null on
        // both paths, the same as for any failure.
        String responseString = null;
        logger.info("Calling POST Request:: " + url);
        // Logs at debug level, so the job id appears here only when debug logging is on; the info
        // line above shows just the URL.
        logger.debug("JobId: " + jobId + "\n URL: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            JSONObject postPayload = new JSONObject();
            postPayload.put("job_id", jobId);
            if (StringUtils.isNotNullOrEmpty(sawsWebsocketConnectionId)) {
                postPayload.put("saws_websocket_connection_id", sawsWebsocketConnectionId);
            }
            // JSONObject.toString produces the JSON text, and it is encoded as UTF-8 for the body.
            StringEntity params = new StringEntity(postPayload.toString(), StandardCharsets.UTF_8);
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setEntity(params);

            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else if (statusCode == 504) {
                    // A gateway timeout is not treated as a failure; the outcome arrives via websocket message.
                    logger.info("Scan job start request for JobId: " + jobId +
                            " timed out at the API Gateway (expected for large scans); will wait for scan-job-exec websocket message.");
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (SocketTimeoutException timeoutExp) {
            // A client-side timeout is likewise not treated as a failure.
            logger.info("Scan job start request for JobId: " + jobId +
                    " timed out waiting for a response (expected for large scans); will wait for scan-job-exec websocket message.");
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    /**
     * Posts a JSON payload with the given headers.
     *
     * @param url          url for the api
     * @param payload      payload for the api
     * @param headerName   headerName for the api
     * @param headerValues headerValues
     * @return response of api
     */
    public static String executePost(String url, String payload, Object[] headerName, Object[] headerValues, TordeTroProperties tordeTroProperties) {
        // Headers come from two arrays paired by index, and the payload is sent as UTF-8 JSON.
        // Returns the 2xx body, otherwise null.
        String responseString = null;
        logger.info("Post request to........." + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            // Only headerValues is null-checked; headerName must be at least as long when it is
            // non-null.
            if (headerValues != null) {
                for (int i = 0; i < headerValues.length; i++) {
                    httpPost.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValues[i]));
                }
            }
            // ContentType.APPLICATION_JSON carries a UTF-8 charset, so the entity's own content
            // type names the encoding, unlike the overloads that set a bare "application/json"
            // header.
            httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                logger.info("Status code ---- " + statusCode);
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseString;
    }

    public static Map<String, String> executePost(String url, String payload, JSONObject headers, TordeTroProperties tordeTroProperties) {
        // Uses the POST timeout from properties, because a null override falls through to the
        // property.
        return executePost(url, payload, headers, tordeTroProperties, null);
    }

    public static Map<String, String> executePost(String url, String payload, JSONObject headers,
                                                  TordeTroProperties tordeTroProperties, Integer timeoutOverrideMs) {
        logger.info("Post request to........." + url);
        Map<String, String> responseMap = new HashMap<>();
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            // A non-null override takes precedence over the property. When both are null, no
            // request config is set.
            Integer requestTimeout = timeoutOverrideMs != null ? timeoutOverrideMs : tordeTroProperties.getRequestTimeoutPost();
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            if (headers != null) {
                // Each key and value of the JSON object is stringified, so a null value is sent as
                // the text "null".
                headers.keySet().forEach(key -> httpPost.setHeader(String.valueOf(key), String.valueOf(headers.get(key))));
            }
            // A null payload sends the POST without a body instead of failing.
            if (payload != null) {
                httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            }
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = response.getCode();
                responseMap.put("status_code", String.valueOf(statusCode));
                logger.info("Status code ---- " + statusCode);
                // Headers are collected into a JSON object by name. When a name repeats, as with
                // several Set-Cookie headers, the later value overwrites the earlier one.
                Header[] responseHeaders = response.getHeaders();
                if (responseHeaders != null && responseHeaders.length > 0) {
                    JSONObject headersJson = new JSONObject();
                    for (Header header : responseHeaders) {
                        headersJson.put(header.getName(), header.getValue());
                    }
                    responseMap.put("response_headers", headersJson.toJSONString());
                }
                // A non-2xx response still records its status code and headers, but no body.
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        String res = EntityUtils.toString(entity, "UTF-8");
                        responseMap.put("response", res);
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseMap;
    }

    public static Map<String, String> executeGet(String url, String payload, JSONObject headers, TordeTroProperties tordeTroProperties) {
        // Delegates with no timeout override, so the GET timeout property applies.
        return executeGet(url, payload, headers, tordeTroProperties, null);
    }

    public static Map<String, String> executeGet(String url, String payload, JSONObject headers,
                                                 TordeTroProperties tordeTroProperties, Integer timeoutOverrideMs) {
        logger.info("Get request to........." + url);
        Map<String, String> responseMap = new HashMap<>();
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpGet httpGet = new HttpGet(url);
            Integer requestTimeout = timeoutOverrideMs != null ? timeoutOverrideMs : tordeTroProperties.getRequestTimeoutGet();
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }
            if (headers != null) {
                headers.keySet().forEach(key -> httpGet.setHeader(String.valueOf(key), String.valueOf(headers.get(key))));
            }
            // A non-null payload is attached to the GET as a JSON body, which HttpClient 5 allows
            // on HttpGet.
            if (payload != null) {
                httpGet.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            }
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpGet, null)) {
                int statusCode = response.getCode();
                responseMap.put("status_code", String.valueOf(statusCode));
                logger.info("Status code ---- " + statusCode);
                // Duplicate header names keep only the last value here too.
                Header[] responseHeaders = response.getHeaders();
                if (responseHeaders != null && responseHeaders.length > 0) {
                    JSONObject headersJson = new JSONObject();
                    for (Header header : responseHeaders) {
                        headersJson.put(header.getName(), header.getValue());
                    }
                    responseMap.put("response_headers", headersJson.toJSONString());
                }
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        String res = EntityUtils.toString(entity, "UTF-8");
                        responseMap.put("response", res);
                    }
                } else {
                    logger.error("Request failed with status code: " + statusCode + " for URL: " + uri);
                }
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
        }
        return responseMap;
    }

    public static HttpResponseData executeGetWorkflow(String url, Object[] parameterValues, Object[] parametersName, Object[] headerNames, Object[] headerValues, TordeTroProperties tordeTroProperties, long httpTimeoutMillis) {
        // Always returns an HttpResponseData: the status and body for any status code, or 500 with
        // the exception message on failure. The timeout comes from httpTimeoutMillis, not from
        // properties.
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        HttpResponseData response = null;
        logger.info("Calling GET Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setConfig(getWorkflowActionRequestConfig(httpTimeoutMillis));
            // Logged before the query parameters are added, so the printed URI shows only the
            // original URL.
            logger.info("Polling ........." + httpGet.getUri());
            // parameterValues must be non-null, and parametersName at least as long. Violations
            // throw inside the try and become a 500 result.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(), parameterValues[i - 1].toString()));
            }
            URI uri = new URIBuilder(httpGet.getUri())
                    .addParameters(parameters)
                    .build();

            httpGet.setUri(uri);
            if (headerValues != null) {
                for (int i = 0; i < headerValues.length; i++) {
                    httpGet.setHeader(String.valueOf(headerNames[i]), String.valueOf(headerValues[i]));
                }
            }
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            try (ClassicHttpResponse httpResponse = client.executeOpen(targetHost, httpGet, null)) {
                int statusCode = httpResponse.getCode();
                HttpEntity entity = httpResponse.getEntity();
                // The body is read whatever the status, so workflow callers can inspect error
                // payloads.
                String responseString = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
                logger.info("Status code ---- " + statusCode);
                logger.info("Request Complete .........");
                response = new HttpResponseData(statusCode, responseString);
            }

        } catch (Exception exp) {
            logger.error("Exception: ", exp);
            response = new HttpResponseData(500, exp.getMessage());
        }
        return response;
    }

    public static HttpResponseData executePostWorkflow(String url, String payload, Object[] headerName, Object[] headerValues, TordeTroProperties tordeTroProperties, long httpTimeoutMillis) {
        // Same contract as executeGetWorkflow: a result for every status and 500 on exception. The
        // payload is sent as UTF-8 JSON with the caller's headers and timeout.
        HttpResponseData response = null;
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(getWorkflowActionRequestConfig(httpTimeoutMillis));
            if (headerValues != null) {
                for (int i = 0; i < headerValues.length; i++) {
                    httpPost.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValues[i]));
                }
            }
            // A null payload makes the StringEntity constructor throw, and the catch below reports
            // it as a 500 result.
            httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse httpResponse = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = httpResponse.getCode();
                HttpEntity entity = httpResponse.getEntity();
                String responseString = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
                logger.info("Status code ---- " + statusCode);
                response = new HttpResponseData(statusCode, responseString);
            }
        } catch (Exception exp) {
            logger.error("Exception: ", exp);
            response = new HttpResponseData(500, exp.getMessage());
        }
        return response;
    }

    public static HttpResponseData executePostWorkflowRaw(String url, String body, String contentType, Object[] headerName, Object[] headerValues, TordeTroProperties tordeTroProperties, long httpTimeoutMillis) {
        // Like executePostWorkflow, but the caller picks the content type. ContentType.parse
        // accepts values such as "text/plain; charset=UTF-8", and that charset also encodes the
        // body.
        HttpResponseData response = null;
        logger.info("Calling POST Request:: " + url);
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setConfig(getWorkflowActionRequestConfig(httpTimeoutMillis));
            if (headerValues != null) {
                for (int i = 0; i < headerValues.length; i++) {
                    httpPost.setHeader(String.valueOf(headerName[i]), String.valueOf(headerValues[i]));
                }
            }
            // A contentType that ContentType.parse rejects throws here, inside the try, and
            // becomes a 500 result.
            httpPost.setEntity(new StringEntity(body, ContentType.parse(contentType)));
            URI uri = new URI(url);
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
            try (ClassicHttpResponse httpResponse = client.executeOpen(targetHost, httpPost, null)) {
                int statusCode = httpResponse.getCode();
                HttpEntity entity = httpResponse.getEntity();
                String responseString = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
                logger.info("Status code ---- " + statusCode);
                response = new HttpResponseData(statusCode, responseString);
            }
        } catch (Exception exp) {
            // Writes the stack trace to standard error as well as through the logger.
            exp.printStackTrace();
            logger.error("Exception: ", exp);
            response = new HttpResponseData(500, exp.getMessage());
        }
        return response;
    }

    public static CloseableHttpClient getHttpClient(TordeTroProperties tordeTroProperties) throws NoSuchAlgorithmException, KeyManagementException {
        // When validation is off, the accept-all client replaces this one entirely, so nothing
        // below applies.
        if (!tordeTroProperties.isEnableSslValidation()) {
            return getHttpClientForAllCerts(tordeTroProperties);
        }

        // Passing null key and trust managers makes init use the JVM's default ones, so server
        // certificates are checked against the default trust store.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, null, new SecureRandom());
        // The socket factory limits handshakes to TLS 1.2, matching the context protocol.
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                        .setSslContext(sslContext)
                        .setTlsVersions("TLSv1.2")
                        .build())
                .build();
        // Up to 200 connections in total and 200 per route. Because each request method builds and
        // closes its own client, a single call normally uses only one.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(200);
        // A pooled connection idle for more than 10 seconds is checked for staleness before it is
        // reused.
        connectionManager.setValidateAfterInactivity(Timeout.ofMilliseconds(10_000));
        // The POST timeout property also becomes the socket timeout for GET requests made with
        // this client. When it is null, the pool keeps its default socket config.
        Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();

        if (requestTimeout != null) {
            connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                    .setSoTimeout(Timeout.ofMilliseconds(requestTimeout))
                    .build());
        }
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .build();
    }

    public static CloseableHttpClient getHttpClientForAllCerts(TordeTroProperties tordeTroProperties) throws NoSuchAlgorithmException, KeyManagementException {
        // Builds the client used when SSL validation is disabled in properties: the same pool
        // sizes, idle check and socket timeout as getHttpClient, but with trust and hostname
        // checks that accept everything.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        // Returns null instead of an empty array as the list of acceptable
                        // issuers.
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    // An empty body returns normally, and a trust manager that does not throw
                    // accepts the chain, so every server certificate chain passes.
                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
        }, new SecureRandom());
        // The hostname verifier returns true for every host, so the certificate name is not
        // compared with the requested host.
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                        .setSslContext(sslContext)
                        .setTlsVersions("TLSv1.2")
                        .setHostnameVerifier((hostname, session) -> true) // Disables hostname verification
                        .build())
                .build();
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(200);
        connectionManager.setValidateAfterInactivity(Timeout.ofMilliseconds(10_000));
        Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();

        if (requestTimeout != null) {
            connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                    .setSoTimeout(Timeout.ofMilliseconds(requestTimeout))
                    .build());
        }
        // Only this variant disables automatic content decompression, so compressed response
        // bodies reach EntityUtils.toString as the server sent them.
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .disableContentCompression()
                .build();
    }

    /**
     * Changes only the given connection, through instance setters, not the JVM-wide
     * HttpsURLConnection defaults. Other connections keep normal certificate and hostname checks.
     */
    private static void disableSSLValidation(HttpURLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            // Returns an empty issuer array, where the HttpClient variant returns
                            // null.
                            return new java.security.cert.X509Certificate[0];
                        }
                    }
            };
            // The context is requested by the "SSL" protocol name, unlike the fixed "TLSv1.2" used
            // for the HttpClient clients.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            httpsConnection.setHostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            // If building the context fails, the error is logged and the download continues with
            // the connection's normal certificate validation.
            logger.error("Failed to disable SSL validation", e);
        }
    }

    /**
     * Turns a connection that answered 200 into a result. An IOException thrown while reading is
     * classified by downloadWithRetry's catch like any failure of the attempt, so a failed read
     * can be retried.
     */
    @FunctionalInterface
    private interface PresignedResponseReader<T> {
        T read(HttpURLConnection connection) throws IOException;
    }
}
