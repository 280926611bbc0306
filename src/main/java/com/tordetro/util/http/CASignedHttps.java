package com.tordetro.util.http;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class CASignedHttps {

	private static final CustomLogger logger = CustomLogger.getLogger(CASignedHttps.class);

	public static void main(String[] args) {
		// Turns on full JSSE debug output for the TLS handshake of this run.
		System.setProperty("javax.net.debug", "all");
		String url = "https://gateway-test.example";
		executeGetRequest(url, new Object[] {}, new Object[] {});
	}

	/**
	 * Executes an HTTP GET request to the specified URL with the provided query
	 * parameters.
	 * 
	 * @param url             The URL to which the request will be sent.
	 * @param parameterValues The query parameter values.
	 * @param parametersName  The query parameter names.
	 * @return The response from the server, or null if there was any error.
	 */
	public static String executeGetRequest(String url, Object[] parameterValues, Object[] parametersName) {
		String responseString = null;
		// A new client is created and closed for each call, so no connections are reused across
		// calls.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			URIBuilder uriBuilder = new URIBuilder(url);

			for (int i = 0; i < parameterValues.length; i++) {
				// Names and values are paired by index. parametersName must be at least as long as
				// parameterValues and contain no null element. Otherwise the exception is caught
				// and the method returns null.
				uriBuilder.addParameter(parametersName[i].toString(), parameterValues[i].toString());
			}

			URI uri = uriBuilder.build();
			HttpGet httpGet = new HttpGet(uri);
			// Execute GET request
			HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
			// A response with no entity makes getEntity() return null. The resulting exception is
			// caught and the method returns null.
			try (ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpGet, null)) {

				// Read response
				try (InputStream inputStream = response.getEntity().getContent();
						ByteArrayOutputStream result = new ByteArrayOutputStream()) {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						result.write(buffer, 0, length);
					}
					// The body is decoded as UTF-8 whatever charset the response declares.
					responseString = result.toString("UTF-8");
				}
				logger.info("GET Request Completed: " + uri);
			}
		} catch (Exception e) {
			logger.error("Error executing GET request", e);
		}
		return responseString;
	}

	public static String executePostRequest(String url, Object[] parameterValues, Object[] parametersName) {
		String responseString = null;
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

			URI uri = new URI(url);
			// The host goes into targetHost and the request line carries only the path, so any
			// query string in url is not sent.
			HttpHost targetHost = new HttpHost(uri.getScheme(), uri.getHost(), uri.getPort());
			// Create the POST request
			HttpPost httpPost = new HttpPost(uri.getPath());

			StringBuilder requestBody = new StringBuilder();

			// Append each parameter key-value pair to the request body
			for (int i = 0; i < parameterValues.length; i++) {
				if (i > 0) {
					requestBody.append("&");
				}
				// Pairs are joined as name=value with '&', with names and values URL-encoded as
				// UTF-8.
				requestBody.append(URLEncoder.encode(String.valueOf(parametersName[i]), "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(parameterValues[i]), "UTF-8"));
			}

			// Create StringEntity with the parameters
			httpPost.setEntity(new StringEntity(requestBody.toString(), ContentType.APPLICATION_FORM_URLENCODED));

			// Execute POST request
			try (ClassicHttpResponse response = httpClient.executeOpen(targetHost, httpPost, null)) {
				// Read response
				try (InputStream inputStream = response.getEntity().getContent();
						ByteArrayOutputStream result = new ByteArrayOutputStream()) {
					byte[] buffer = new byte[1024];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
						result.write(buffer, 0, length);
					}
					// As in the GET path, the whole body is buffered in memory and decoded as
					// UTF-8.
					responseString = result.toString("UTF-8");
				}
				logger.info("POST Request Completed: " + url);
			}
		} catch (Exception e) {
			logger.error("Error executing POST request", e);
		}
		return responseString;
	}

	/** The same form post as SelfSignedHttps's, over the CA-checked default client. */
	public static String executeLoginRequest(String url, String emailAddress, String password) {
		if (StringUtils.isNullOrEmpty(emailAddress) || StringUtils.isNullOrEmpty(password)) {
			return null;
		}
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("emailAddress", CryptographicUtil.encrypt(emailAddress)),
				new BasicNameValuePair("password", CryptographicUtil.encrypt(password)))));
		// A non-2xx reply gives null, as SelfSignedHttps's handleResponse does.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			return httpClient.execute(httpPost, response -> response.getCode() >= 200 && response.getCode() < 300
					&& response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

}
