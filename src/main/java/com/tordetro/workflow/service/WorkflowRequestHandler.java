package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.RestAction;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.XML;

public class WorkflowRequestHandler {

	private static final CustomLogger logger = CustomLogger.getLogger(WorkflowRequestHandler.class);

	/**
	 * Content type sent with every SOAP POST body, on both the HTTP and TLS paths.
	 */
	private static final String SOAP_CONTENT_TYPE = "text/xml; charset=utf-8";

	public static String executeHttpRequest(Workflow workflow, State state, RestAction action, Map<String, Object> headers, Map<String, Object> payload, TordeTroProperties tordeTroProperties) {
		HttpResponseData responseData = executeHttpRequestRaw(workflow, action, headers, payload, tordeTroProperties);
		return validateResponseData(workflow, state, action, responseData);
	}

	public static HttpResponseData executeHttpRequestRaw(Workflow workflow, RestAction action, Map<String, Object> headers, Map<String, Object> payload, TordeTroProperties tordeTroProperties) {
		HttpResponseData responseData = null;
		long httpTimeoutMillis = action.findHttpTimeoutMillis(workflow);
		// The HTTP helpers take int timeouts, so the long value is clamped; for example,
		// 3,000,000,000 ms becomes 2,147,483,647. The TLS calls receive the unclamped long.
		int httpTimeoutMillisInt = (int)  Math.min(httpTimeoutMillis, Integer.MAX_VALUE);
		boolean isSoap = RefActionType.isSoap(action.getActionType());

		try {
			switch (action.getMethod()) {
				case "GET":
					// A SOAP GET over plain HTTP uses the raw variant; a SOAP GET over HTTPS takes
					// the same TLS path as a non-SOAP GET.
					if (isSoap && action.getUrl().startsWith("http://")) {
						responseData = HttpRequestUtil.sendGetRequestRaw(action.getUrl(), headers, httpTimeoutMillisInt, httpTimeoutMillisInt);
					} else if (action.getUrl().startsWith("http://")) {
						responseData = HttpRequestUtil.sendGetRequest(action.getUrl(), headers, httpTimeoutMillisInt, httpTimeoutMillisInt);
					} else {
						// Header names and values are passed as two parallel arrays taken from the
						// same map. A null header map throws here, and the catch then leaves
						// responseData null.
						responseData = TLSHttpsRequestor.executeGetWorkflow(action.getUrl(), new String[]{}, new String[]{}, headers.keySet().toArray(), headers.values().toArray(), tordeTroProperties, httpTimeoutMillis);
					}
					break;

				case "POST":
					if (isSoap) {
						// The SOAP envelope is read from the "__soap_raw_body__" payload entry. A
						// null payload sends an empty body, while a payload without that key sends
						// the text "null" through String.valueOf.
						String soapBody = payload != null ? String.valueOf(payload.get("__soap_raw_body__")) : "";
						if (action.getUrl().startsWith("http://")) {
							responseData = HttpRequestUtil.sendPostRequestRaw(action.getUrl(), soapBody, SOAP_CONTENT_TYPE, headers, httpTimeoutMillisInt, httpTimeoutMillisInt);
						} else {
							responseData = TLSHttpsRequestor.executePostWorkflowRaw(action.getUrl(), soapBody, SOAP_CONTENT_TYPE, headers.keySet().toArray(), headers.values().toArray(), tordeTroProperties, httpTimeoutMillis);
						}
					} else if (action.getUrl().startsWith("http://")) {
						// Non-SOAP payloads are serialised as a JSON object body.
						responseData = HttpRequestUtil.sendPostRequest(action.getUrl(), JsonUtil.mapToJsonString(payload), headers, httpTimeoutMillisInt, httpTimeoutMillisInt);
					} else {
						responseData = TLSHttpsRequestor.executePostWorkflow(action.getUrl(), JsonUtil.mapToJsonString(payload), headers.keySet().toArray(), headers.values().toArray(), tordeTroProperties, httpTimeoutMillis);
					}
					break;

				case "PUT":
				case "DELETE":
					logger.error("HTTP method not supported for workflow REST actions: " + action.getMethod());
					// PUT and DELETE are rejected with a synthetic 501 before any network call, so
					// validateResponseData treats them as a failed status.
					responseData = new HttpResponseData(501, "HTTP method " + action.getMethod() + " is not supported for workflow REST actions");
					break;

				default:
					logger.info("Invalid HTTP method. HTTP method :", action.getMethod());
					responseData = new HttpResponseData(501, "Invalid HTTP method: " + action.getMethod());
					break;
			}
		} catch (Exception e) {
			// When an exception is caught, responseData stays null, which validateResponseData
			// reports as "No response received".
			logger.error("Error while executing Http request. Error :" + e.getMessage(), e);
		}
		return responseData;
	}

	// Matches the namespace prefix on an opening or closing tag; group 1 keeps the slash when present.
	private static final Pattern XML_TAG_PREFIX_PATTERN = Pattern.compile("<(/?)[A-Za-z_][A-Za-z0-9_.-]*:");
	// Matches default and prefixed xmlns declarations.
	private static final Pattern XMLNS_ATTRIBUTE_PATTERN = Pattern.compile("\\s+xmlns(?::[A-Za-z0-9_.-]+)?=\"[^\"]*\"");

	/**
	 * The xmlns declarations are removed before the prefixes are stripped. For example,
	 * <soap:Envelope xmlns:soap="..."><soap:Body> becomes <Envelope><Body>. Only element-name
	 * prefixes are removed; prefixes on attribute names are kept.
	 */
	private static String stripXmlNamespaces(String xml) {
		String withoutXmlnsDeclarations = XMLNS_ATTRIBUTE_PATTERN.matcher(xml).replaceAll("");
		return XML_TAG_PREFIX_PATTERN.matcher(withoutXmlnsDeclarations).replaceAll("<$1");
	}

	/**
	 * Converts a SOAP response XML payload to a JSON string. Namespace
	 * declarations and tag prefixes are stripped before conversion.
	 * Conversion failures fall back to the raw XML.
	 */
	public static String convertSoapXmlResponseToJson(String xmlResponse) {
		try {
			return XML.toJSONObject(stripXmlNamespaces(xmlResponse)).toString();
		} catch (Exception e) {
			logger.error("Failed to convert SOAP XML response to JSON; storing raw response text. Error :", e.getMessage());
			// The raw XML is returned as is, so a caller may receive XML instead of JSON for a
			// SOAP action.
			return xmlResponse;
		}
	}

	public static String validateResponseData(Workflow workflow, State state, Action action, HttpResponseData responseData) {
		String response = null;
		if (responseData == null) {
			String errorMessage = String.format("Error: Execution of action '%s' for state '%s' failed. No response received.", action.getId(), state.getId());
			// The error is reported and null is returned, skipping the status check and the SOAP
			// conversion.
			action.handleError(workflow, state, errorMessage, false);
			return response;
		}
		// Only 200 to 299 counts as success; anything else, including the synthetic 501, goes to
		// handleError.
		if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
			logger.info("Request successful with status code ", responseData.getStatusCode());
		} else {
			logger.info("Request failed with status code ", responseData.getStatusCode());
			// The error message includes the body unless it looks like HTML, in which case it ends
			// with an empty detail after the period.
			String errorMessage = String.format("Error: Execution of action '%s' for state '%s' failed with status code %d. %s", action.getId(), state.getId(), responseData.getStatusCode(), getNonHtmlResponseBody(responseData.getResponseBody()));
			action.handleError(workflow, state, errorMessage, false);
		}
		// The body is returned even after a failed status, so the caller receives the error body
		// as well as the handleError call.
		response = responseData.getResponseBody();
		// Conversion runs for SOAP actions whenever the body is non-empty, including error
		// responses.
		if (RefActionType.isSoap(action.getActionType()) && StringUtils.isNotNullOrEmpty(response)) {
			response = convertSoapXmlResponseToJson(response);
		}
		return response;
	}

	public static String getNonHtmlResponseBody(String responseBody) {
		// HTML is detected by a case-sensitive substring search, so "<HTML>" is not matched and
		// such a body is kept.
		if (StringUtils.isNotNullOrEmpty(responseBody) && (responseBody.contains("<html") || responseBody.contains("</html>"))) {
			responseBody = "";
		}
		return responseBody;
	}
}
