/*
 * Sends outbound HTTP GET and POST requests with the Apache HttpClient 5 classic API, and reads
 * raw servlet request bodies. Each request method builds a target HttpHost and a path-plus-query
 * request from the URL, applies an optional timeout from the properties object, and then runs it
 * on a fresh client from getCloseableHttpClient. That client's TLS context comes from
 * getSSLContext and getTrustManager, which accept a server if either the JVM's default trust store
 * or the keystore at TordeTroSAWSApplication.KEYSTORE_PATH trusts it. Failures are logged and
 * turned into a null return rather than thrown.
 */
package com.tordetro.util.http;

import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

public class SelfSignedHttps {

	private static final CustomLogger logger = CustomLogger.getLogger(SelfSignedHttps.class);

	/**
	 * Streams a GET response body into SawsUpgradeService.TEMP_SAWS_FILE, replacing whatever is
	 * there, and returns "SUCCESS". It returns null on a non-2xx status, a missing entity or any
	 * exception. An exception includes a null tordeTroProperties, or a parametersName array
	 * shorter than parameterValues.
	 */
	public static String downloadFile(String url, Object[] parameterValues, Object[] parametersName,TordeTroProperties tordeTroProperties) {
		try {
			StringBuilder urlWithPara = new StringBuilder(url);
			// Query parameters are appended only when values exist; otherwise the URL is used
			// exactly as given.
			if (parameterValues != null && parameterValues.length > 0) {
				URIBuilder uriBuilder = new URIBuilder(url);
				for (int i = 0; i < parameterValues.length; i++) {
					uriBuilder.addParameter(parametersName[i].toString(), parameterValues[i].toString());
				}
				urlWithPara = new StringBuilder(uriBuilder.build().toString());
			}

			URI uri = new URI(urlWithPara.toString());
			// The URI is split into a host and a path-plus-query string because executeOpen takes
			// the target separately. getPort() is -1 when the URL names no port.
			HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
			HttpGet httpGet = new HttpGet(uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));

			Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();

            if(requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

            try (CloseableHttpClient httpClient = getCloseableHttpClient();
                ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {

                int status = response.getCode();

                // Only 200 to 299 is accepted, as in handleResponse.
                if (status >= 200 && status < 300) {

                    HttpEntity entity = response.getEntity();

                    // A 2xx response with no entity falls through to the final null, so no file is
                    // written in that case.
                    if (entity != null) {

                        try (InputStream is = entity.getContent();
                            FileOutputStream fos = new FileOutputStream(new File(SawsUpgradeService.TEMP_SAWS_FILE))) {

                            // 8 KB buffer
                            byte[] buffer = new byte[8192];
                            int bytesRead;

                            // Read from the stream and write to the file
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }

                            return "SUCCESS";
                        }
                    }
                }
            }
        } catch (Exception e) {
			logger.error("Exception:", e);
		}
		return null;
	}

	/**
	 * Downloads a file from the given URL.
	 *
	 * @param url Base URL
	 * @param parameterValues Array of parameter values
	 * @param parametersName Array of parameter names
	 * @param tordeTroProperties Custom properties such as request timeouts
	 * @return "SUCCESS" if the file was downloaded successfully, otherwise null
	 */
	public static String downloadFileNew(String url, Object[] parameterValues, Object[] parametersName, TordeTroProperties tordeTroProperties) {
		// The only differences from downloadFile are that every URL passes through URIBuilder,
		// non-2xx statuses are logged, and the buffer is 32 KB.
		logger.info("Downloading file from URL: " + url);

		// responseString is never reassigned, so the final return always yields null after a
		// failure.
		String responseString = null;

		try {

			// Build URL with parameters
			URIBuilder uriBuilder = new URIBuilder(url);

			if (parameterValues != null && parameterValues.length > 0) {
				for (int i = 0; i < parameterValues.length; i++) {
					uriBuilder.addParameter(parametersName[i].toString(), parameterValues[i].toString());
				}
			}

			URI requestUri = uriBuilder.build();

			HttpHost targetHost = new HttpHost(requestUri.getScheme(), requestUri.getHost(), requestUri.getPort());

			HttpGet httpGet = new HttpGet(requestUri.getRawPath() + (requestUri.getRawQuery() != null ? "?" + requestUri.getRawQuery() : ""));

			Integer requestTimeout = tordeTroProperties.getRequestTimeoutGet();

			if (requestTimeout != null) {
				httpGet.setConfig(getRequestConfig(requestTimeout));
			}

			// Execute request
			try (CloseableHttpClient httpClient = getCloseableHttpClient();
				 ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {

				int status = response.getCode();

				// Only 200 to 299 is treated as success.
				if (status < 200 || status >= 300) {
					logger.error("Failed to download file. HTTP Status: " + status);
					return null;
				}

				HttpEntity entity = response.getEntity();

				if (entity == null) {
					return null;
				}

				try (InputStream is = entity.getContent(); FileOutputStream fos = new FileOutputStream(new File(SawsUpgradeService.TEMP_SAWS_FILE))) {

					byte[] buffer = new byte[32768];
					int bytesRead;

					// Copy the response body to the file
					while ((bytesRead = is.read(buffer)) > 0) {
						fos.write(buffer, 0, bytesRead);
					}

					logger.info("Download complete: " + SawsUpgradeService.TEMP_SAWS_FILE);

					return "SUCCESS";
				}
			}

		} catch (Exception e) {
			logger.error("Exception while downloading file: ", e);
		}

		return responseString;
	}

	/**
	 * With no properties, the request gets neither an x-api-key header nor a timeout, so the
	 * client defaults apply.
	 */
	public static String executeGetRequest(String url, Object[] parameterValues, Object[] parametersName) {
		return executeGetRequest(url, parameterValues, parametersName,null);
	}

	public static String executeGetRequest(String url, Object[] parameterValues, Object[] parametersName, TordeTroProperties tordeTroProperties) {

		return executeGetRequest(url,parameterValues,parametersName,null,null,tordeTroProperties);
	}

	public static String executeGetRequest(String url, Object[] parameterValues, Object[] parametersName, Object[] headerNames, Object[] headerValues, TordeTroProperties tordeTroProperties) {

		// This replaces the JVM-wide default socket factory for HttpsURLConnection only. The
		// Apache client below builds its own SSL context through getCloseableHttpClient.
		disableCertificateValidation();

		logger.info("GET Request to ........." + url);

		String responseString = null;

		try {
			URIBuilder uriBuilder = new URIBuilder(url);

			if (parameterValues != null && parameterValues.length > 0) {
				for (int i = 0; i < parameterValues.length; i++) {
					// Each name is paired with the value at the same index. A parametersName array
					// shorter than parameterValues throws, and the caught exception makes the
					// method return null.
					uriBuilder.addParameter(parametersName[i].toString(), parameterValues[i].toString());
				}
			}

			URI requestUri = uriBuilder.build();

			HttpHost targetHost = new HttpHost(requestUri.getScheme(), requestUri.getHost(), requestUri.getPort());

			// Construct path and query from the requestUri
			HttpGet httpGet = new HttpGet(requestUri.getRawPath() + (requestUri.getRawQuery() != null ? "?" + requestUri.getRawQuery() : ""));

			// Set custom headers
			if (headerNames != null && headerValues != null) {
				// Only as many headers as the shorter array holds are set. For example, 3 names
				// and 2 values set 2 headers, and a null element becomes the text "null".
				for (int i = 0; i < Math.min(headerNames.length, headerValues.length); i++) {
					httpGet.setHeader(String.valueOf(headerNames[i]), String.valueOf(headerValues[i]));
				}
			}

			// The API key is sent only when the caller supplied no header names, so any custom
			// header list suppresses it.
			if(tordeTroProperties != null && tordeTroProperties.getApiKey() != null && (headerNames == null || headerNames.length == 0)){
				httpGet.setHeader("x-api-key",tordeTroProperties.getApiKey());
			}

			Integer requestTimeout = tordeTroProperties != null ? tordeTroProperties.getRequestTimeoutGet() : null;

            if(requestTimeout != null) {
                httpGet.setConfig(getRequestConfig(requestTimeout));
            }

			try (CloseableHttpClient httpClient = getCloseableHttpClient();
				 ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {

				// A non-2xx status makes handleResponse throw, and the catch below turns that into
				// a null return.
				responseString = handleResponse(response);
				logger.info("Request Complete .........");
			}
		} catch (Exception e) {
			logger.error("Exception while executing GET request: ", e);
		}

		return responseString;
	}

	/**
	 * One millisecond value serves as both the wait for a pooled connection and the wait for the
	 * response. For example, 5000 gives 5 seconds to each, while the TCP connect timeout is left
	 * unchanged.
	 */
	public static RequestConfig getRequestConfig(int requestTimeout){
		return RequestConfig.custom()
				.setConnectionRequestTimeout(Timeout.ofMilliseconds(requestTimeout))
				.setResponseTimeout(Timeout.ofMilliseconds(requestTimeout)).build();
	}


	/**
	 * Sends the lists as a URL-encoded form and returns the 2xx body, or null on any failure.
	 */
	public static String executePostRequest(String url, List<String> parameterValues, List<String> parametersName
			, TordeTroProperties tordeTroProperties) {

		disableCertificateValidation();

		logger.info("Posting to ........." + url);

		String responseString = null;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		try {
			HttpPost httppost = new HttpPost(url);
			// When there are no values, no entity is set and the POST goes out with an empty body.
			if (parameterValues != null && parameterValues.size() > 0) {

				// The loop counts from 1 and reads index i - 1, which covers indices 0 to size -
				// 1. parametersName must be at least as long as parameterValues.
				for (int i = 1; i <= parameterValues.size(); i++) {
					postParameters.add(new BasicNameValuePair(parametersName.get(i - 1), parameterValues.get(i - 1)));
				}

				httppost.setEntity(new UrlEncodedFormEntity(postParameters));
			}

            // tordeTroProperties must be non-null here. Otherwise the NullPointerException is logged
            // and null is returned.
            Integer requestTimeout = tordeTroProperties.getRequestTimeoutPost();

            if(requestTimeout != null){
                httppost.setConfig(getRequestConfig(requestTimeout));
            }

			// The full URL stays on the HttpPost; this host only tells executeOpen where to
			// connect.
			URI uri = new URI(url);
			HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
			try (CloseableHttpClient httpClient = getCloseableHttpClient();
				ClassicHttpResponse response = httpClient.executeOpen(targetHost, httppost, null)) {
				responseString = handleResponse(response);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return responseString;
	}

	/**
	 * Posts encrypted credentials as the form fields emailAddress and password and returns the 2xx
	 * body. No timeout is configured here, so the client defaults apply.
	 */
	public static String executeLoginRequest(String url, String emailAddress, String password) {

		disableCertificateValidation();

		logger.debug("SAWS login........." + url);

		// A null or empty email or password returns null before any network call is made.
		if (StringUtils.isNullOrEmpty(emailAddress) || StringUtils.isNullOrEmpty(password)) {
			return null;
		}

		String responseString = null;

		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		try {

			HttpPost httppost = new HttpPost(url);

			// Each credential is encrypted separately by CryptographicUtil.encrypt before being
			// URL-encoded into the form.
			postParameters.add(new BasicNameValuePair("emailAddress", CryptographicUtil.encrypt(emailAddress)));
			postParameters.add(new BasicNameValuePair("password", CryptographicUtil.encrypt(password)));

			httppost.setEntity(new UrlEncodedFormEntity(postParameters));

			URI uri = new URI(url);
			HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
			try (CloseableHttpClient httpClient = getCloseableHttpClient();
				 ClassicHttpResponse response = httpClient.executeOpen(targetHost, httppost, null)) {
				responseString = handleResponse(response);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return responseString;
	}

	/**
	 * Returns the 2xx body decoded by EntityUtils.toString, or null when there is no entity. Any
	 * other status throws ClientProtocolException, so callers see the same null for an empty
	 * success and for a caught failure.
	 */
	private static String handleResponse(ClassicHttpResponse response) throws IOException, ParseException {

		int status = response.getCode();

		HttpEntity entity = response.getEntity();

		if (status >= 200 && status < 300) {
			return entity != null ? EntityUtils.toString(entity) : null;
		} else {
			logger.info("Request Failed");
			throw new ClientProtocolException("Unexpected response status: " + status);
		}
	}

	/**
	 * Each call builds a new SSL context, a new pooling connection manager and a new client, and
	 * re-reads the keystore each time. Callers close the client in try-with-resources, so
	 * connections are not reused across requests.
	 */
	private static CloseableHttpClient getCloseableHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		SSLContext sslContext = getSSLContext();
		DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);
		PoolingHttpClientConnectionManager connManager = PoolingHttpClientConnectionManagerBuilder.create()
				.setTlsSocketStrategy(tlsStrategy)
				.build();
		return HttpClients.custom().setConnectionManager(connManager).build();
	}

	private static SSLContext getSSLContext() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null key manager array means no client certificate is offered, and a null SecureRandom
		// leaves the provider's default in use.
		sslContext.init(null, new TrustManager[]{getTrustManager()}, null);
		return sslContext;
	}

	private static X509TrustManager getTrustManager() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
		// Passing a null keystore gives the trust manager built on the JVM's default trusted
		// certificates.
		final X509TrustManager defaultTrustManager = getX509TrustManager(null);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A missing keystore file or a wrong password throws here, and every request method turns
		// that into a null return.
		try (InputStream in = new FileInputStream(TordeTroSAWSApplication.KEYSTORE_PATH)) {
			keyStore.load(in, TordeTroSAWSApplication.KEYSTORE_PASS.toCharArray());
		}
		final X509TrustManager keyStoreTrustManager = getX509TrustManager(keyStore);
		return new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				java.security.cert.X509Certificate[] first = defaultTrustManager.getAcceptedIssuers();
				java.security.cert.X509Certificate[] second = keyStoreTrustManager.getAcceptedIssuers();
				// The issuers are concatenated with the defaults first. For example, 140 default
				// certificates plus 2 keystore certificates give an array of 142.
				java.security.cert.X509Certificate[] all = Arrays.copyOf(first, first.length + second.length);
				System.arraycopy(second, 0, all, first.length, second.length);
				return all;
			}

			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
				try {
					// The keystore manager is consulted only when the default manager rejects the
					// chain. Its exception, if any, propagates, so a chain fails only when both
					// reject it.
					defaultTrustManager.checkClientTrusted(certs, authType);
				} catch (CertificateException e) {
					keyStoreTrustManager.checkClientTrusted(certs, authType);
				}
			}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
				try {
					// The same fallback order applies to server chains. A server presenting a
					// certificate found only in the application keystore passes on the second
					// check.
					defaultTrustManager.checkServerTrusted(certs, authType);
				} catch (CertificateException e) {
					keyStoreTrustManager.checkServerTrusted(certs, authType);
				}
			}
		};
	}

	/**
	 * Returns the first X509TrustManager the default-algorithm factory produces for the given
	 * keystore. It throws KeyStoreException if the factory produces none.
	 */
	private static X509TrustManager getX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}



	/**
	 * Any exception from building the context is discarded, leaving the previous default socket
	 * factory in place.
	 */
	public static void disableCertificateValidation() {
		// Install a trust manager that accepts the platform's authorities and the application keystore
		try {
			SSLContext sc = getSSLContext();
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the request body as text, joining its lines with newlines.
	 */
	public static String getRequestData(HttpServletRequest request) {
		InputStream inputStream = null;
		String encryptedMessage = null;
		try {
			inputStream = request.getInputStream();
			// InputStreamReader without a charset decodes with the platform default charset.
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			// A newline is added only between lines, so a trailing line break is dropped and
			// "\r\n" becomes "\n". For example, "a\r\nb\n" yields "a\nb", an empty body yields an
			// empty string, and an IOException yields null.
			String read = bufferedReader.readLine();
			while (read != null) {
				stringBuilder.append(read);
				read = bufferedReader.readLine();
				if (read != null)
					stringBuilder.append("\n");
			}
			encryptedMessage = stringBuilder.toString();
		} catch (IOException e) {
			logger.error("Exception: ", e);
		}
		// Closing the servlet input stream also covers the reader chain, which is never closed
		// itself.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				logger.error("Error closing input stream", e);
			}
		}
		return encryptedMessage;
	}

}
