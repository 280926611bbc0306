/*
 * Sends HTTP and HTTPS requests and reports each outcome as a body string, a status code, a map,
 * an HttpResponseData or a downloaded file. Nearly every request method asks getHttpClient for a
 * new pooled Apache client, closes it once the call ends, and sets a per-request timeout through
 * getRequestConfig from getRequestTimeoutGet or getRequestTimeoutPost. The isEnableSslValidation
 * property chooses between a client that checks certificates and one that accepts any certificate
 * and hostname. The presigned-URL downloads use HttpURLConnection instead and call
 * disableSSLValidation before connecting. Most methods catch Exception, log it, and return null,
 * an empty map, a fallback code or a 500 result; some GET paths also call sendErrorEmail.
 */
package com.tordetro.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.SawsUpgradeService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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

public class TLSHttpsRequestor {
    /**
     * Static logger shared by every method; the status, request and error lines below all go
     * through it.
     */
    private static final CustomLogger logger = CustomLogger.getLogger(TLSHttpsRequestor.class);

    /**
     * Delegates with preserveFormatting set to false, so the downloaded lines are joined with no
     * separator, and takes the SSL flag from the properties.
     */
    public static String downloadWithPresignedUrl(String preSignedUrl,
            TordeTroProperties tordeTroProperties) {

        return downloadWithPresignedUrl(preSignedUrl, false,
                tordeTroProperties.isEnableSslValidation());
    }

    /**
     * Reads a 200 response as text one line at a time and returns it; any other status, or any
     * exception, returns null. A null enableSslValidation fails to unbox at the flag check, and
     * that exception is caught like the others. InputStreamReader is built without a charset, so
     * bytes are decoded with the platform default. Example: a body "a\nb" returns "ab" when
     * preserveFormatting is false and "a\nb\n" when it is true.
     */
    public static String downloadWithPresignedUrl(String preSignedUrl, boolean preserveFormatting,
            Boolean enableSslValidation) {
        // Stays null unless a 200 body is read to the end, so null covers every failure.
        String fileContent = null;
        try {

            // A malformed string throws MalformedURLException here, which the catch below turns
            // into a null result.
            URL url = new URL(preSignedUrl);

            // Open a connection using the URL
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // This has to run before getResponseCode opens the connection, or the trust-all socket
            // factory and hostname verifier would come too late to apply.
            if (!enableSslValidation) {
                disableSSLValidation(connection);
            }

            // Set request method to GET
            connection.setRequestMethod("GET");

            // Get the response code
            int responseCode = connection.getResponseCode();

            // Check if the request was successful (response code 200)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Read the content from the InputStream
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()))) {
                    // Collects the whole body in memory before it is returned.
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so line structure survives only when
                    // preserveFormatting adds "\n" back, and that includes after the last line.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        if (preserveFormatting) {
                            response.append("\n"); // Append newline if preserving formatting
                        }
                    }
                    // Set only after the reader reaches end of stream, so a read error part-way
                    // through leaves the result null.
                    fileContent = response.toString();
                }
            } else {
                // Every status other than exactly 200 counts as failure here, including other 2xx
                // codes such as 204. The code goes to standard error, not the logger.
                System.err.println("Failed to download file. Response code: " + responseCode);
            }
        } catch (Exception e) {
            // Only the exception message is given to the logger; the full stack trace is printed
            // on the next line.
            logger.error("Error while downloading file with Presigned Url. Error :",
                    e.getMessage());
            e.printStackTrace();

        }
        // Null means a bad URL, a non-200 status or an I/O error; callers cannot tell which.
        return fileContent;
    }


    /**
     * Binary counterpart of the text download. It sets up the connection the same way but copies
     * the raw stream into memory, so the whole body must fit on the heap. It returns null on any
     * non-200 status or exception, and an empty array for a 200 response with no body.
     */
    public static byte[] downloadBinaryWithPresignedUrl(String preSignedUrl,
            Boolean enableSslValidation) {
        // Left null on every failure path, so callers must null-check before use.
        byte[] binaryContent = null;
        try {
            // A malformed URL throws here and ends in the catch block with a null result.
            URL url = new URL(preSignedUrl);

            // Open a connection using the URL
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Like the text download, this must happen before the connection opens; for plain http
            // URLs disableSSLValidation returns without changes.
            if (!enableSslValidation) {
                disableSSLValidation(connection);
            }

            // Set request method to GET
            connection.setRequestMethod("GET");

            // Get the response code
            int responseCode = connection.getResponseCode();

            // Check if the request was successful (response code 200)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Try-with-resources closes both streams even if a read fails part-way through.
                try (InputStream inputStream = connection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // 1 KB copy buffer; its size only sets how many read calls a large body needs.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // read returns -1 at end of stream. Only bytesRead bytes are written each
                    // pass, so a 2500-byte body is copied as 1024, 1024 and then 452 bytes, with
                    // no padding from the last fill.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    // Snapshot taken after the loop ends, so a body cut off by an exception is
                    // never returned.
                    binaryContent = baos.toByteArray();
                }
            } else {
                // Non-200 codes, other 2xx included, are written to standard error and the result
                // stays null.
                System.err.println("Failed to download file. Response code: " + responseCode);
            }
        } catch (Exception e) {
            // Only the message is logged; the stack trace is printed to the console on the next
            // line.
            logger.error("Error while downloading binary file with Presigned Url. Error :",
                    e.getMessage());
            e.printStackTrace();

        }
        // Null means failure of some kind, and an empty array means a 200 response with no bytes.
        return binaryContent;
    }

    /**
     * GETs url with query parameters built from the paired arrays and writes a 2xx body to the
     * file path in SawsUpgradeService.TEMP_SAWS_FILE. It returns "SUCCESS" only once the body has
     * been copied, and null for a non-2xx status, a missing entity or any exception. No x-api-key
     * header is added and no error email is sent here.
     */
    public static String downloadFile(String url, Object[] parameterValues, Object[] parametersName,
            TordeTroProperties tordeTroProperties) {
        // Logged before the try block, so it appears even when building the request fails.
        logger.info("Get request to........." + url);
        // Only set to "SUCCESS" once the copy loop finishes.
        String responseString = null;
        // Filled in pair order, and that order becomes the order of the query parameters.
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        try {

            // parameterValues sets the count, and parametersName needs at least that many entries.
            // A shorter name array, a null array or a null element throws, and the catch below
            // turns that into a null result. Example: names {"a","b"} and values {1,"x"} append
            // a=1&b=x to the query.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(),
                        parameterValues[i - 1].toString()));
            }

            // Build the URI with parameters
            URI uri = new URIBuilder(url).addParameters(parameters).build();
            // The GET is built from the finished URI, so the parameters are already encoded into
            // it.
            HttpGet httpGet = new HttpGet(uri);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            // When the timeout is null the request keeps the client's defaults, with only the
            // socket timeout that getHttpClient may set.
            if (requestTimeout != null) {
                // The same millisecond value bounds both the wait for a pooled connection and the
                // wait for the response.
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }
            // Extract host information from the URI
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(),
                    uri.getPort());

            // A new client with its own connection pool is built for each call and closed at the
            // end of the block, so connections are not reused across calls.
            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties)) {

                // executeOpen takes the target host separately. For a URL with no explicit port,
                // getPort gives -1, which HttpHost treats as the scheme's default port.
                try (ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet,
                        null)) {
                    // Only the numeric code is checked; the reason phrase is ignored.
                    int status = response.getCode();

                    // Any 2xx counts as success; other statuses fall through silently with a null
                    // result and no log line.
                    if (status >= 200 && status < 300) {

                        // The entity is streamed straight to disk rather than buffered as a
                        // string.
                        HttpEntity entity = response.getEntity();
                        // A 2xx reply with no entity leaves the result null and writes no file.
                        if (entity != null) {
                            // FileOutputStream truncates any file already at that path, so each
                            // download replaces the previous one.
                            try (InputStream is = entity.getContent();
                                    FileOutputStream fos = new FileOutputStream(
                                            new File(SawsUpgradeService.TEMP_SAWS_FILE))) {

                                // 32 KB buffer (8 × 4096 bytes) for the disk copy.
                                byte[] buffer = new byte[8 * 4096];
                                int bytesRead;
                                // Stops when read returns -1 at end of stream; each pass writes
                                // only the bytes actually read.
                                while ((bytesRead = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, bytesRead);
                                }
                                // Set only after the last write succeeds, so an I/O error during
                                // the copy leaves null.
                                responseString = "SUCCESS";
                            }
                        }
                    }
				}
			}
		} catch (Exception e) {
			// Caught exceptions are printed and logged but not rethrown; the null return is the
			// caller's only signal.
			e.printStackTrace();
            logger.error("Exception:", e);
		}
		// Returns "SUCCESS" or null; the file path itself is not returned.
		return responseString;
	}

	/**
	 * Computes value as a percentage of total in double arithmetic, for example 50 of 200 gives
	 * 25.0. A zero total yields Infinity or NaN rather than an exception, and a null argument
	 * fails on unboxing.
	 */
	private static Double getPercentage(Long total, Long value) {
		Double result = ((double) value / (double) total) * 100;
		return result;
    }

    /**
     * Prints the value with a % sign only when it has no fractional part. For 25.0, String.valueOf
     * gives "25.0", the text after the dot is "0", which parses to 0, so "25%" is printed. For
     * 25.5 the fraction "5" is nonzero and nothing is printed.
     */
    private static void printAbsolutePercentage(Double value) {
        // Works on the decimal string form, so the check depends on how Double.toString formats
        // the value.
        String valStr = String.valueOf(value);
        String valDecimal = valStr.substring(valStr.indexOf(".") + 1, valStr.length());
        Double valDouble = Double.parseDouble(valDecimal);
        // The cast through intValue drops the ".0" from the printed text.
        if (valDouble == 0)
            System.out.println((value.intValue()) + "%");
    }

    /**
     * GETs url with query parameters and caller-supplied headers and returns the decoded body for
     * a 2xx response, or null otherwise. Unlike the property-driven overloads, it adds no
     * x-api-key header of its own. Exceptions trigger sendErrorEmail; non-2xx responses are only
     * logged.
     */
    public static String executeGet(String url, Object[] parameterValues, Object[] parametersName,
            Object[] headerNames, Object[] headerValues, TordeTroProperties tordeTroProperties) {
        // Built in array order, and that order becomes the order of the query string.
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        String responseString = null;
        // Logged before validation, so a malformed call still leaves a trace of the target URL.
        logger.info("Get request to........." + url);
        try {

            // Same pairing rule as downloadFile: the value array sets the count, and a short name
            // array throws into the catch block.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(),
                        parameterValues[i - 1].toString()));
            }

            // Build the URI with parameters
            URI uri = new URIBuilder(url).addParameters(parameters).build();
            // The request is built after the URI, so it already carries the encoded parameters.
            HttpGet httpGet = new HttpGet(uri);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            // Without a configured timeout the request falls back to the client's defaults.
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            // Add headers if provided
            if (headerValues != null) {
                // headerValues sets the count and headerNames must be at least as long. setHeader
                // replaces an earlier header of the same name, so a repeated name keeps its last
                // value.
                for (int i = 0; i < headerValues.length; i++) {
                    // String.valueOf turns a null element into the text "null" rather than
                    // throwing.
                    httpGet.setHeader(String.valueOf(headerNames[i]),
                            String.valueOf(headerValues[i]));
                }
            }

            // Extract host information from the URI
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties);
                    ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet,
                            null)) {
                // Resources in the try header close in reverse order, so the response is released
                // before the client.
                int status = response.getCode();

                // Check if the response code is within the expected range
                if (status >= 200 && status < 300) {
                    // The entity is read only for 2xx responses; error bodies are left unread.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decodes the body as UTF-8 whatever charset the response declares.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // A non-2xx status is logged but not emailed, and the result stays null.
                    logger.error("Request failed with status code: " + status);
                }
            }
        } catch (Exception e) {
            // The stack trace goes to the console first; the email and the log entry follow.
            e.printStackTrace();
            // Passes the exception message, the base URL without the query, and the API key to the
            // email helper.
            sendErrorEmail(e.getMessage(), url, tordeTroProperties.getApiKey());
            // The exception is logged after the email attempt, whether or not that attempt
            // succeeded.
            logger.error("Exception: ", e);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * GETs url as given, adding x-api-key when configured, and returns the status code. A 2xx body
     * is read only so it can be logged. An exception returns 500 and triggers sendErrorEmail, so
     * callers cannot tell a local failure from a real server 500.
     */
    public static int executeGet(String url, TordeTroProperties tordeTroProperties) {
        // Logged before the try block, so the attempt shows even if building the request fails.
        logger.info("Get request to........." + url);

        // Nothing is added to this list, so the URI rebuild below keeps whatever query url already
        // has.
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        // Replaced by the real code once a response arrives, or by 500 in the catch block.
        int statusCode = 200;

        try {

            // Create the GET request
            HttpGet httpGet = new HttpGet(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            // The GET timeout applies only when configured; otherwise the client defaults hold.
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            // The request's URI goes through URIBuilder with an empty parameter list, so no new
            // parameters are added.
            URI uri = new URIBuilder(httpGet.getUri()).addParameters(parameters).build();
            // The request target is set to the rebuilt URI before the host is taken from it.
            httpGet.setUri(uri);

            // Add the API key to headers if available
            if (Util.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
                // Added only when Util.isNotNullOrEmpty returns true for the configured key;
                // otherwise the request has no key header.
                httpGet.setHeader("x-api-key", tordeTroProperties.getApiKey());
            }

            // Extract host information from the URI
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties);
                    ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet,
                    		null)) {

                // The real code overwrites the initial 200 before any logging or branching.
                statusCode = response.getCode();
                // Every status is logged at info level, successes included.
                logger.info("Status code: " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                    	// The body is read fully and logged, which also consumes the entity before
                    	// the response closes.
                    	String responseString = EntityUtils.toString(entity, "UTF-8");
                        // Logged at info level only; the body is not returned to the caller.
                        logger.info("Response: " + responseString);
                    }
                } else {
                    // Log the error message for non-2xx response codes
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 500 stands for any local exception, such as a bad URL, an I/O error or a timeout,
            // since no server code exists then.
            statusCode = 500;
            // The base URL and API key go to the email helper along with the message.
            sendErrorEmail(e.getMessage(), url, tordeTroProperties.getApiKey());
            // Logged after the email attempt, whether that attempt succeeded or not.
            logger.error("Exception: ", e);
        }
        // A real server code, or 500 for any caught exception.
        return statusCode;
    }


    /**
     * GETs url with query parameters appended to any query already in it, adds x-api-key when
     * configured, and returns a 2xx body or null. logAPIRequest suppresses only the opening log
     * line; status errors are still logged. Exceptions trigger sendErrorEmail.
     */
    public static String executeGet(String url, Object[] parameterValues, Object[] parametersName,
            TordeTroProperties tordeTroProperties, boolean logAPIRequest) {
        // Filled from the paired arrays, in order, before the URI is rebuilt.
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Only the request log line depends on this flag; every other log call always runs.
        if (logAPIRequest) {
            logger.info("Get request to........." + url);
        }
        // Everything after the optional log line runs inside this try, so failures become a null
        // result.
        try {
            // Built from the raw url first, so its own query string is kept and the new parameters
            // go after it.
            HttpGet httpGet = new HttpGet(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            // Without a GET timeout the client defaults apply.
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            // Same pairing rule as the other overloads: parametersName must be at least as long as
            // parameterValues, or the call throws into the catch below.
            for (int i = 1; i <= parameterValues.length; i++) {
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(),
                        parameterValues[i - 1].toString()));
            }
            // Build the URI with parameters
            URI uri = new URIBuilder(httpGet.getUri()).addParameters(parameters).build();
            // The request is re-targeted at the URI that now carries the appended parameters.
            httpGet.setUri(uri);

			// Add the API key to headers if available
			if (Util.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
				// The key header is added only when Util.isNotNullOrEmpty returns true for it.
				httpGet.setHeader("x-api-key", tordeTroProperties.getApiKey());
			}

            // Extract host information from the URI
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (CloseableHttpClient httpClient = getHttpClient(tordeTroProperties);
                    ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet,
                            null)) {
                // Any 2xx counts as success; other codes are logged and yield null.
                int status = response.getCode();

                // Check if the response code is within the expected range
                if (status >= 200 && status < 300) {
                    // The entity is read only on success, so error bodies are never decoded here.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decodes the body as UTF-8 whatever charset the response declares.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // A non-2xx status is logged but sends no email.
                    logger.error("Request failed with status code: " + status);
                }
			}
		} catch (Exception e) {
			// Only exceptions reach sendErrorEmail; failure statuses do not.
			e.printStackTrace();
			// The base URL, without the appended parameters, is what goes into the email.
			sendErrorEmail(e.getMessage(), url, tordeTroProperties.getApiKey());
            // Logged after the email attempt, whatever its outcome.
            logger.error("Exception: ", e);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

	/**
	 * Uses the one millisecond value for both the wait to lease a pooled connection and the wait
	 * for response data; for 30000, each limit is 30 seconds. The connect timeout is not set here,
	 * and the socket timeout is set separately in getHttpClient.
	 */
	public static RequestConfig getRequestConfig(int reqTimeout) {
		Integer requestTimeout = reqTimeout;
		return RequestConfig.custom()
				.setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeout))
				.setResponseTimeout(Timeout.ofMilliseconds(requestTimeout))
				.build();
	}

	/**
	 * Passes the failure details to AWSSimpleEmailServiceUtil.sendCommunicationFailureEmail and
	 * swallows anything it throws, so a failed email cannot break the caller's own error handling.
	 */
	public static void sendErrorEmail(String exp, String url, String apiKey) {
		// The email call is wrapped so the caller's catch block can go on to log the original
		// exception.
		try {
			// Receives the exception message, the request URL and the API key, in that order.
			AWSSimpleEmailServiceUtil.sendCommunicationFailureEmail(exp, url, apiKey);
		} catch (Exception e) {
			// Only logged and printed; the calling request method carries on to its own return
			// value.
			logger.error("Exception:", e);
			e.printStackTrace();
		}
	}

    /**
     * POSTs the paired lists as a UTF-8 form body and returns a 2xx body, or null for any other
     * status or an exception. No x-api-key header is sent. The client is the outer try resource
     * and the response the inner one, so both are closed on every path.
     */
    public static String executePost(String url, List<String> parameterValues,
            List<String> parametersName, TordeTroProperties tordeTroProperties) {
        // Filled in list order; that order becomes the field order in the encoded form body.
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Post request to........." + url);
        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {

            // Create an HttpPost request
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // Uses the POST timeout setting; when it is null, the request keeps the client
            // defaults.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // parameterValues sets the count and parametersName must be at least as long. A null
            // list or a short name list throws into the catch below.
            for (int i = 1; i <= parameterValues.size(); i++) {
                // The 1-based counter with i - 1 indexing walks the lists from index 0, the same
                // as a plain zero-based loop.
                postParameters.add(new BasicNameValuePair(parametersName.get(i - 1),
                        parameterValues.get(i - 1)));
            }

            // Set the request entity with URL-encoded form parameters
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));

            // Set Content-Type header
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Extract host information from the URL
            URI uri = new URI(url);
            // A URL with no explicit port gives -1, and HttpHost treats that as the scheme's
            // default port.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());


            // The response is closed before the client, since it is the inner resource.
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Every status is logged at info level before it is checked.
                logger.info("Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // Read only for 2xx; error bodies are not decoded.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 whatever the response declares.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // A non-2xx status is logged and null is returned.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // Exceptions are printed and logged but not rethrown, and no email is sent.
            exp.printStackTrace();
            logger.error("Exception: ", exp);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * POSTs a UTF-8 form body built from optional parameter lists, with optional custom headers. A
     * null headerValues or parameterValues skips that step, and a null parameter list still sends
     * an empty form body. No Content-type header is set here, so the form entity supplies it
     * unless the caller's headers give one.
     */
    public static String executePost(String url, List<String> headersName,
            List<String> headerValues, List<String> parametersName, List<String> parameterValues,
            TordeTroProperties tordeTroProperties) {
        // Stays empty when parameterValues is null, which encodes to an empty body.
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Post request to........." + url);
        // A fresh client per call; it closes when this block ends.
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The timeout and headers are attached to this request before it is sent.
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Add headers if provided
            if (headerValues != null) {
                // headerValues sets the count and headersName must be at least as long. A repeated
                // name keeps its last value, because setHeader replaces.
                for (int i = 0; i < headerValues.size(); i++) {
                    // Caller headers are set before the entity, so they are on the request when it
                    // is sent.
                    httpPost.setHeader(headersName.get(i), headerValues.get(i));
                }
            }

            // Add parameters if provided
            if (parameterValues != null) {
                // Zero-based pairing; a name list shorter than the value list throws into the
                // catch block.
                for (int i = 0; i < parameterValues.size(); i++) {
                    // The pairs keep list order, which becomes the field order in the body.
                    postParameters.add(new BasicNameValuePair(parametersName.get(i),
                            parameterValues.get(i)));
                }
            }

            // Set the request entity with URL-encoded form parameters
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));

            // Extract host information from the URL
            URI uri = new URI(url);
            // Target host derived from the raw URL; a missing port becomes -1, meaning the
            // scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());


            // The response is the inner resource and closes before the client.
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Each status is logged before the success check.
                logger.info("Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only for 2xx.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // A non-2xx status is logged and null is returned.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // Exceptions are printed and logged, and no email is sent.
            exp.printStackTrace();
            logger.error("Exception: ", exp);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * POSTs the paired lists as a form body with x-api-key when configured and returns only the
     * status code. The body is logged at info level on success and at error level otherwise. A
     * caught exception returns 500.
     */
    public static int executePostAndGetStatusCode(String url, List<String> parameterValues,
            List<String> parametersName, TordeTroProperties tordeTroProperties) {
        // Filled from the paired lists in order before the entity is built.
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // Only a starting value; it is replaced by the server's code or by 500 before the method
        // returns.
        int statusCode = 400;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Post request to........." + url);
        // Client creation failures are caught by this same try and reported as 500.
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // Create an HttpPost request
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Add parameters to the request entity
            for (int i = 1; i <= parameterValues.size(); i++) {
                // parametersName must be at least as long as parameterValues, or the call throws
                // into the catch block and yields 500.
                postParameters.add(new BasicNameValuePair(parametersName.get(i - 1),
                        parameterValues.get(i - 1)));
            }

            // Set the request entity with URL-encoded form parameters
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));

            // The key header is added only when Util.isNotNullOrEmpty returns true for it.
            if (Util.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
            	// Set before the Content-type header; the two are independent, so the order has no
            	// effect.
            	httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            }
            // Set Content-Type header
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");


            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which HttpHost reads as the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {
                // Get the status code from the response
                statusCode = response.getCode();
                // Logs the response object's string form; the same text is also printed to
                // standard output on the next line.
                logger.info("Response: " + response);
                // Printed to standard output as well as logged.
                System.out.println(response.toString());
                // Each status is logged before the branch that decides how the body is logged.
                logger.info("Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // On success the body is read and logged only; it is not returned.
                    HttpEntity entity = response.getEntity();
                    // A 2xx reply with no entity is skipped here.
                    if (entity != null) {
                        String responseString = EntityUtils.toString(entity, "UTF-8");
                        // Logged at info level and then discarded.
                        logger.info("Response: " + responseString);
                    }
                } else {
                    // On failure the error body is read as well, so the server's explanation
                    // appears in the log.
                    HttpEntity entity = response.getEntity();
					// Unlike the success branch, there is no entity null check before decoding
					// here.
					String responseString = EntityUtils.toString(entity, "UTF-8");
					// The error body is logged before the status line.
					logger.error(responseString); // Log response on error
                    // The status line follows the error body in the log.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // The stack trace goes to the console before the 500 is set.
            exp.printStackTrace();
            // Logged, but not emailed.
            logger.error("Exception: ", exp);
            // 500 also stands for local failures such as a bad URL or a timeout, so it does not
            // always mean the server answered.
            statusCode = 500; // Set to internal server error in case of exception
        }
        // Either the server's code or 500.
        return statusCode;
    }

    /**
     * POSTs a JSON string with x-api-key, access-key and secret-key headers, prefixing every log
     * line with the LogFormat output, and returns a 2xx body or null. logFormat must be non-null:
     * it is dereferenced before the try block, so a null throws straight to the caller.
     */
    public static String executePost(String url, String jsonString,
            TordeTroProperties tordeTroProperties, String accessKey, String secretKey,
            LogFormat logFormat) {
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Runs outside the try, so a null logFormat fails here and is not caught.
        logger.info(logFormat.getFormattedLog(), "Post request to........." + url);
        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Set headers
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            // Credentials travel as plain request headers, set here one by one.
            httpPost.setHeader("access-key", accessKey);
            // Set alongside access-key on every call; null handling is left to the request
            // library.
            httpPost.setHeader("secret-key", secretKey);
            // Declares JSON explicitly; the StringEntity below carries no content type of its own.
            httpPost.setHeader("Content-type", "application/json");

            // Set the request entity
            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            // The JSON text is sent as given; it is not parsed or checked.
            httpPost.setEntity(params);

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Uses the same prefix as the opening line.
                logger.info(logFormat.getFormattedLog(), "Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only for 2xx responses.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // Non-2xx statuses are logged with the prefix and return null.
                    logger.error(logFormat.getFormattedLog(),
                            "Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // The stack trace goes to the console, then to the log with the prefix.
            exp.printStackTrace();
            // Logged with the prefix, and no email is sent.
            logger.error(logFormat.getFormattedLog(), "Exception: ", exp);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * Same JSON POST as the overload above, but without access and secret keys and with a fixed
     * Authorization value of "default". Here logFormat may be null; every log call then uses an
     * empty prefix.
     */
    public static String executePost(String url, String jsonString,
            TordeTroProperties tordeTroProperties, LogFormat logFormat) {
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // The null check lets callers omit logFormat.
        logger.info(logFormat == null ? "" : logFormat.getFormattedLog(),
                "Post request to........." + url);
        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Set headers
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            // A fixed literal, the same on every call.
            httpPost.setHeader("Authorization", "default");
            // Declares JSON explicitly, because the string entity has no content type.
            httpPost.setHeader("Content-type", "application/json");

            // Set the request entity
            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            // The payload is sent exactly as passed.
            httpPost.setEntity(params);

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Uses the same null-tolerant prefix as the opening line.
                logger.info(logFormat == null ? "" : logFormat.getFormattedLog(),
                        "Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only for 2xx.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // Non-2xx statuses are logged and yield null.
                    logger.error(logFormat == null ? "" : logFormat.getFormattedLog(),
                            "Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // The stack trace goes to the console before the prefixed log entry.
            exp.printStackTrace();
            // Logged with the optional prefix, and no email is sent.
            logger.error(logFormat == null ? "" : logFormat.getFormattedLog(), "Exception: ", exp);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }


    /**
     * POSTs a JSON string with x-api-key and Content-type headers and returns a 2xx body, or null
     * for other statuses and exceptions.
     */
    public static String postJsonData(String url, String jsonString,
            TordeTroProperties tordeTroProperties) {
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Post request to........." + url);
        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Set headers
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            // Set explicitly because the entity below is created without a content type.
            httpPost.setHeader("Content-type", "application/json");

            // Set the request entity
            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            // The JSON text is sent as given.
            httpPost.setEntity(params);


            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Each status is logged before the success check.
                logger.info("Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only for 2xx.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // Non-2xx statuses are logged and yield null.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // Printed and logged; nothing is rethrown or emailed.
            exp.printStackTrace();
            logger.error("Exception: ", exp);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * Same as the two-header JSON POST above, with the caller's access-key and secret-key added as
     * headers.
     */
    public static String postJsonData(String url, String jsonString, TordeTroProperties tordeTroProperties,
            String accessKey, String secretKey) {
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Post request to........." + url);
        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Set headers
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            // Both key values are sent as plain headers on every call.
            httpPost.setHeader("access-key", accessKey);
            // Set right after access-key, in the same plain-header form.
            httpPost.setHeader("secret-key", secretKey);
            // JSON content type is set explicitly, since the entity carries none.
            httpPost.setHeader("Content-type", "application/json");

            // Set the request entity
            StringEntity params = new StringEntity(jsonString, StandardCharsets.UTF_8);
            // The payload is sent exactly as passed.
            httpPost.setEntity(params);


            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Each status is logged before the success check.
                logger.info("Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only for 2xx.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // Non-2xx statuses are logged and yield null.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // Printed and logged, with no rethrow or email.
            exp.printStackTrace();
            logger.error("Exception: ", exp);
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * Wraps jobId in a one-field JSON object, {"job_id": jobId}, POSTs it with x-api-key, and
     * returns a 2xx body or null. The job id and URL are also echoed to standard output.
     */
    public static String executePostScanSource(String url, String jobId,
            TordeTroProperties tordeTroProperties) {
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // The URL goes to the log here and to standard output on the next line.
        logger.info("Post request to........." + url);
        // Console echo of the job id and URL.
        System.out.println("JobId: " + jobId + "\n  URL: " + url);

        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // Create an HttpPost request
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Create a JSON object to hold the request payload
            JSONObject postPayload = new JSONObject();
            // JSONObject serialises the id as a JSON string value, escaping quotes inside it.
            postPayload.put("job_id", jobId);

            // Set the request entity with the JSON payload
            StringEntity params = new StringEntity(postPayload.toString(), StandardCharsets.UTF_8);

            // Set headers
            httpPost.setHeader("x-api-key", tordeTroProperties.getApiKey());
            // JSON content type is set explicitly, since the entity has none.
            httpPost.setHeader("Content-type", "application/json");

            // Set the entity to the request
            httpPost.setEntity(params);

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());

            // Use CloseableHttpClient and ClassicHttpResponse
            try (ClassicHttpResponse response = client.executeOpen(targetHost, httpPost, null)) {

                // Get the status code from the response
                int statusCode = response.getCode();
                // Each status is logged before the success check.
                logger.info("Status code ---- " + statusCode);

                // Check if the response code is within the expected range
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only for 2xx.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // Non-2xx statuses are logged and yield null.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // The message is also printed to standard output below.
            exp.printStackTrace();
            logger.error("Exception: ", exp);
            // Console copy of the exception message.
            System.out.println("exception:" + exp.getMessage());
        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }


    /**
     * POSTs payload as application/json with caller headers and returns a 2xx body or null. The
     * opening line goes to standard output, not the logger. A null payload makes the StringEntity
     * constructor throw, and that ends in the catch block with a null result.
     */
    public static String executePost(String url, String payload, Object[] headerName,
            Object[] headerValues, TordeTroProperties tordeTroProperties) {
        // Null until a 2xx response with an entity is decoded.
        String responseString = null;
        // Printed to the console rather than logged.
        System.out.println("Post request to........." + url);
        // A fresh client per call; it closes when this block ends.
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Uses the POST timeout setting for this request.
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // When unset, the request keeps the client defaults.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            // headerValues sets the count, and headerName must be at least as long.
            if (headerValues != null) {
                // Zero-based walk over the paired arrays.
                for (int i = 0; i < headerValues.length; i++) {
                    // A repeated name keeps its last value, and a null element becomes the text
                    // "null".
                    httpPost.setHeader(String.valueOf(headerName[i]),
                            String.valueOf(headerValues[i]));
                }
            }
            // ContentType.APPLICATION_JSON sets the entity's type as JSON with UTF-8, so no
            // separate Content-type header is needed.
            httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());


            // The response is the inner resource and closes before the client.
            try (ClassicHttpResponse closeableHttpResponse = client.executeOpen(targetHost, httpPost,
                    null)) {
                // Get the status code from the response
                int statusCode = closeableHttpResponse.getCode();
                // Each status is logged before the success check.
                logger.info("Status code ---- " + statusCode);

                // Any 2xx counts as success.
                if (statusCode >= 200 && statusCode < 300) {
                    // The entity is read only on success.
                    HttpEntity entity = closeableHttpResponse.getEntity();
                    // A 2xx reply with no entity leaves null.
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }
                } else {
                    // Non-2xx statuses are logged and yield null.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // Printed and logged, with no rethrow or email.
            exp.printStackTrace();
            // Logged only; the caller receives null.
            logger.error("Exception: ", exp);

        }
        // Null for a non-2xx status, a missing entity or an exception.
        return responseString;
    }

    /**
     * POSTs an optional JSON payload with headers taken from a JSONObject and returns a map. It
     * always contains "status_code" once a response arrives, and "response" only for a 2xx reply
     * with an entity. An exception before any response leaves the map empty, so callers must check
     * for the key rather than for null.
     */
    public static Map<String, String> executePost(String url, String payload, JSONObject headers,
            TordeTroProperties tordeTroProperties) {
        // Printed to the console rather than logged.
        System.out.println("Post request to........." + url);
        // Never null; an empty map stands for failure.
        Map<String, String> responseMap = new HashMap<>();
        // A fresh client per call; it closes when this block ends.
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Uses the POST timeout setting for this request.
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // When unset, the request keeps the client defaults.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }
            // Every key and value is turned into a string; key order follows the JSONObject's
            // iteration order.
            if (headers != null) {
            	// A null value becomes the header text "null", through String.valueOf.
            	headers.keySet().forEach(key -> httpPost.setHeader(String.valueOf(key),
						String.valueOf(headers.get(key))));
            }
            // A null payload sends a POST with no body, instead of throwing.
            if(payload != null) {
            	// The entity type is JSON with UTF-8, so no separate content-type header is set.
            	httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            }
            

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());


            // The response is the inner resource and closes before the client.
            try (ClassicHttpResponse closeableHttpResponse = client.executeOpen(targetHost, httpPost,
                    null)) {
                // Get the status code from the response
                int statusCode = closeableHttpResponse.getCode();
                // Recorded for every status before the success check, as a decimal string such as
                // "404".
                responseMap.put("status_code", String.valueOf(statusCode));
                // Logged after it is stored in the map.
                logger.info("Status code ---- " + statusCode);

                // Only 2xx responses add a "response" entry.
                if (statusCode >= 200 && statusCode < 300) {
                    // Error bodies are not read into the map.
                    HttpEntity entity = closeableHttpResponse.getEntity();
                    // A 2xx reply with no entity adds no "response" key.
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        String res = EntityUtils.toString(entity, "UTF-8");
                        // Stored under "response" next to the status code.
                        responseMap.put("response", res);
                    }
                } else {
                    // The map keeps the status code; only the body is missing.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // Whatever was put in the map before the exception is still returned.
            exp.printStackTrace();
            // Logged only, with no rethrow or email.
            logger.error("Exception: ", exp);

        }
        // The map may hold both keys, only "status_code", or nothing.
        return responseMap;
    }

    /**
     * GET counterpart of the map-returning POST above. It sends the headers and, if given, a JSON
     * body on the GET request, and returns the same "status_code" and "response" entries. It uses
     * the GET timeout setting.
     */
    public static Map<String, String> executeGet(String url, String payload, JSONObject headers,
            TordeTroProperties tordeTroProperties) {
        // Printed to the console rather than logged.
        System.out.println("Get request to........." + url);
        // Never null; an empty map stands for failure.
        Map<String, String> responseMap = new HashMap<>();
        // A fresh client per call; it closes when this block ends.
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and optional body before being sent.
            HttpGet httpGet = new HttpGet(url);

            // GET timeout, not the POST one.
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            // When unset, the request keeps the client defaults.
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }
            // The same string conversion of JSONObject keys and values as the POST version.
            if (headers != null) {
            	// A null value becomes the header text "null".
            	headers.keySet().forEach(key -> httpGet.setHeader(String.valueOf(key),
						String.valueOf(headers.get(key))));
            }
            // A body is attached to the GET only when a payload is given.
            if(payload != null) {
            	// The entity type is JSON with UTF-8.
            	httpGet.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
            }
            

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());


            // The response is the inner resource and closes before the client.
            try (ClassicHttpResponse closeableHttpResponse = client.executeOpen(targetHost, httpGet,
                    null)) {
                // Get the status code from the response
                int statusCode = closeableHttpResponse.getCode();
                // Stored for any status, before the body is considered.
                responseMap.put("status_code", String.valueOf(statusCode));
                // Logged after it is stored in the map.
                logger.info("Status code ---- " + statusCode);

                // Only 2xx responses add a "response" entry.
                if (statusCode >= 200 && statusCode < 300) {
                    // Error bodies are not read into the map.
                    HttpEntity entity = closeableHttpResponse.getEntity();
                    // A 2xx reply with no entity adds no "response" key.
                    if (entity != null) {
                        // Decoded as UTF-8 regardless of the declared charset.
                        String res = EntityUtils.toString(entity, "UTF-8");
                        // Stored under "response" next to the status code.
                        responseMap.put("response", res);
                    }
                } else {
                    // The map keeps the status code without a body.
                    logger.error("Request failed with status code: " + statusCode);
                }
            }
        } catch (Exception exp) {
            // An exception before the response leaves the map empty.
            exp.printStackTrace();
            // Logged only, with no rethrow or email.
            logger.error("Exception: ", exp);

        }
        // Callers should test for keys, since an empty map means no response was received.
        return responseMap;
    }


    /**
     * GETs url with query parameters and headers and wraps the status and body in HttpResponseData
     * for every status, error responses included. An exception produces HttpResponseData(500,
     * message) and triggers sendErrorEmail.
     */
    public static HttpResponseData executeGetWorkflow(String url, Object[] parameterValues,
            Object[] parametersName, Object[] headerNames, Object[] headerValues,
            TordeTroProperties tordeTroProperties) {
        // Filled from the paired arrays before the URI is rebuilt.
        ArrayList<NameValuePair> parameters = new ArrayList<>();
        // Always replaced before return, by the real response or by the 500 result.
        HttpResponseData response = null;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Get request to........." + url);

        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // Built from the raw url; its own query is kept and the parameters go after it.
            HttpGet httpGet = new HttpGet(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();
            // The GET timeout applies only when configured.
            if (requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            // Logs the URI before the parameters are appended, so the logged text lacks the new
            // query.
            logger.info("Polling ........." + httpGet.getUri());

            // Add parameters to the URI
            for (int i = 1; i <= parameterValues.length; i++) {
                // parametersName must be at least as long as parameterValues, or the call throws
                // into the catch and yields a 500 result.
                parameters.add(new BasicNameValuePair(parametersName[i - 1].toString(),
                        parameterValues[i - 1].toString()));
            }
            // Appends the pairs to any query already in url.
            URI uri = new URIBuilder(httpGet.getUri()).addParameters(parameters).build();
            // The request is re-targeted at the URI that carries the parameters.
            httpGet.setUri(uri);

            // Add headers if provided
            if (headerValues != null) {
                // headerNames must be at least as long as headerValues, and a repeated name keeps
                // its last value.
                for (int i = 0; i < headerValues.length; i++) {
                    // A null element becomes the header text "null".
                    httpGet.setHeader(String.valueOf(headerNames[i]),
                            String.valueOf(headerValues[i]));
                }
            }

            // Extract host information from the URI
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(),
                    uri.getPort());


            // The response is the inner resource and closes before the client.
            try (ClassicHttpResponse httpResponse = client.executeOpen(targetHost, httpGet, null)) {
                // Read first and kept whatever its value.
                int statusCode = httpResponse.getCode();
                // Taken for every status, so error bodies reach the caller too.
                HttpEntity entity = httpResponse.getEntity();
                // Decodes the body for every status, unlike the 2xx-only methods; a null entity
                // gives a null body.
                String responseString =
                        (entity != null) ? EntityUtils.toString(entity, "UTF-8") : null;

                // Logged for every status.
                logger.info("Status code ---- " + statusCode);

                // Marks the end of the exchange in the log.
                logger.info("Request Complete .........");

                // Built for every status the server returns, 2xx or not.
                response = new HttpResponseData(statusCode, responseString);
            }

        } catch (Exception exp) {
            // Printed to the console before the email and log steps.
            exp.printStackTrace();
            // Emails the failure with the base URL, without the appended parameters.
            sendErrorEmail(exp.getMessage(), url, tordeTroProperties.getApiKey());
            // Logged after the email attempt.
            logger.error("Exception: ", exp);
            // The body field carries the exception message, so a local failure looks like a 500
            // reply.
            response = new HttpResponseData(500, exp.getMessage());
        }
        return response;
    }

    /**
     * POSTs payload as JSON with caller headers and returns HttpResponseData with the status and
     * body for any status. An exception yields HttpResponseData(500, message); no error email is
     * sent on this path.
     */
    public static HttpResponseData executePostWorkflow(String url, String payload,
            Object[] headerName, Object[] headerValues,
            TordeTroProperties tordeTroProperties) {
        // Always replaced before return, by the real response or by the 500 result.
        HttpResponseData response = null;
        // Logged before the client is built, so every attempt is recorded.
        logger.info("Post request to........." + url);

        // Use CloseableHttpClient
        try (CloseableHttpClient client = getHttpClient(tordeTroProperties)) {
            // The request gets its timeout, headers and body before being sent.
            HttpPost httpPost = new HttpPost(url);

            // Set the request timeout if available
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
            // The POST timeout applies only when configured.
            if (requestTimeout != null) {
                httpPost.setConfig(getRequestConfig(requestTimeout));
            }

            // Add headers if provided
            if (headerValues != null) {
                // headerName must be at least as long as headerValues, and a repeated name keeps
                // its last value.
                for (int i = 0; i < headerValues.length; i++) {
                    // A null element becomes the header text "null".
                    httpPost.setHeader(String.valueOf(headerName[i]),
                            String.valueOf(headerValues[i]));
                }
            }

            // Set the request entity
            httpPost.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

            // Extract host information from the URL
            URI uri = new URI(url);
            // A missing port becomes -1, which means the scheme's default.
            HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());


            // The response is the inner resource and closes before the client.
            try (ClassicHttpResponse httpResponse = client.executeOpen(targetHost, httpPost, null)) {
                // Kept whatever its value, non-2xx included.
                int statusCode = httpResponse.getCode();
                // Taken for every status, so error bodies reach the caller.
                HttpEntity entity = httpResponse.getEntity();
                // A missing entity gives a null body rather than an exception.
                String responseString =
                        (entity != null) ? EntityUtils.toString(entity, "UTF-8") : null;

                // Logged for every status.
                logger.info("Status code ---- " + statusCode);

                // Built for every status the server returns.
                response = new HttpResponseData(statusCode, responseString);
            }

        } catch (Exception exp) {
            // Printed to the console before it is logged.
            exp.printStackTrace();
            // Logged only; unlike the GET workflow, no email is sent.
            logger.error("Exception: ", exp);
            // The body field carries the exception message in place of a server reply.
            response = new HttpResponseData(500, exp.getMessage());
        }
        return response;
    }

    /**
     * Builds the pooled Apache client that every request method uses. When isEnableSslValidation
     * is false it hands off to getHttpClientForAllCerts. Otherwise it limits connections to TLS
     * 1.2 with the JVM's default key and trust managers. Each call builds a separate pool, so the
     * limit of 200 connections applies only within one client's lifetime.
     */
    public static CloseableHttpClient getHttpClient(TordeTroProperties tordeTroProperties)
            throws NoSuchAlgorithmException, KeyManagementException {
        // This early return is the only place the validation property is read for Apache-client
        // requests.
        if (!tordeTroProperties.isEnableSslValidation()) {
            // That client accepts any certificate and any hostname.
            return getHttpClientForAllCerts(tordeTroProperties);
        }

        // Create SSLContext with TLSv1.2 protocol
        SSLContext sslContext;
        // Requests a TLSv1.2 context; a JVM that does not offer it throws NoSuchAlgorithmException
        // to the caller.
        sslContext = SSLContext.getInstance("TLSv1.2");

        // Initialize SSLContext with default values
        sslContext.init(null, null, new SecureRandom());

        // Create a connection manager with the custom SSLConnectionSocketFactory
        PoolingHttpClientConnectionManager connectionManager =
                PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                                .setSslContext(sslContext)
                                .setTlsVersions("TLSv1.2").build())
                        .build();

        // Configure the connection manager
        connectionManager.setMaxTotal(200);
        // The per-route limit equals the total, so a single host may use the whole pool.
        connectionManager.setDefaultMaxPerRoute(200);
        // A pooled connection idle for more than 10 seconds is checked before it is leased again.
        connectionManager.setValidateAfterInactivity(Timeout.ofMilliseconds(10000));

        // Set default socket timeout for the connection manager
        Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
        // The socket read timeout comes from the POST setting even when the client serves a GET;
        // when it is null, no default socket config is set.
        if (requestTimeout != null) {
            // The millisecond value becomes the socket read timeout for connections from this
            // pool.
            connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                    .setSoTimeout(Timeout.ofMilliseconds(requestTimeout)).build());
        }

        // Only the connection manager is customised; other client settings keep the library
        // defaults.
        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }


    /**
     * Builds the same pooled TLS 1.2 client as getHttpClient, but with a trust manager whose
     * checks do nothing and a hostname verifier that returns true. As a result, any server
     * certificate and any hostname are accepted.
     */
    public static CloseableHttpClient getHttpClientForAllCerts(TordeTroProperties tordeTroProperties)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Create SSLContext with TLSv1.2 protocol
        SSLContext sslContext = null;

        // Requests a TLSv1.2 context; a JVM without it throws NoSuchAlgorithmException to the
        // caller.
        sslContext = SSLContext.getInstance("TLSv1.2");

        // Define a TrustManager that accepts all certificates
        sslContext.init(null, new javax.net.ssl.TrustManager[] {new X509TrustManager() {
            // Returns null, so no accepted issuers are advertised.
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                // No issuer list is given.
                return null;
            }

            // Empty body: client certificate chains are never rejected.
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            // Empty body: no server chain is ever rejected, so the handshake goes ahead whatever
            // certificate is presented.
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }}, new SecureRandom());

        // Create a connection manager with the custom SSLConnectionSocketFactory
        PoolingHttpClientConnectionManager connectionManager =
                PoolingHttpClientConnectionManagerBuilder.create()
                        .setSSLSocketFactory(SSLConnectionSocketFactoryBuilder.create()
                                .setSslContext(sslContext)
                                .setTlsVersions("TLSv1.2")
                                .setHostnameVerifier((hostname, session) -> true) // Accept all
                                                                                  // hostnames
                                .build())
                        .build();

        // Configure the connection manager
        connectionManager.setMaxTotal(200);
        // The per-route limit equals the total, as in getHttpClient.
        connectionManager.setDefaultMaxPerRoute(200);
        // A pooled connection idle for more than 10 seconds is checked before it is leased again.
        connectionManager.setValidateAfterInactivity(Timeout.ofMilliseconds(10000));

        // Set default socket timeout for the connection manager
        Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();
        // The POST timeout is used as the socket read timeout for all requests on this client.
        if (requestTimeout != null) {
            // The millisecond value becomes the socket read timeout for connections from this
            // pool.
            connectionManager.setDefaultSocketConfig(SocketConfig.custom()
                    .setSoTimeout(Timeout.ofMilliseconds(requestTimeout)).build());
        }

        // Only the connection manager is customised; other settings keep the library defaults.
        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }


    /**
     * Replaces certificate and hostname checks on this one HttpURLConnection with checks that
     * accept everything. JVM-wide defaults are left alone. It must be called before the connection
     * opens, and any failure is printed and swallowed, so the connection then keeps its normal
     * checks.
     */
    private static void disableSSLValidation(HttpURLConnection connection) {
        // Plain http connections have no TLS layer, so there is nothing to change.
        if (!(connection instanceof HttpsURLConnection)) {
            // Returns without touching the connection.
            return;
        }
        // A failure here is printed and ignored, and the caller goes on with the default socket
        // factory.
        try {
            // Each check method has an empty body, so no chain is rejected.
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                // Client chains are never rejected.
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                // Server chains are never rejected.
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                // Returns an empty array, not null, as the accepted issuers.
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty issuer list.
                    return new X509Certificate[] {};
                }
            }};

            // Requested by the generic "SSL" name rather than the fixed TLSv1.2 used by the Apache
            // clients.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // No key managers are supplied; only the trust-all manager and a fresh SecureRandom
            // are installed.
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // The cast is guaranteed by the instanceof check above.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            // Set only on this connection instance, so other connections keep their own factories.
            httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Every hostname is accepted, for this connection only.
            httpsConnection.setHostnameVerifier((hostname, session) -> true); // Accept all hostnames
        } catch (Exception e) {
            // Printed and swallowed; the connection keeps its normal certificate checking.
            e.printStackTrace();
        }
    }
}
