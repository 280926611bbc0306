/*
 * Runs one REST call, or a paginated series of calls, for a workflow state, and returns the
 * validated and possibly mapped or consolidated response text. execute picks the auth headers
 * first. Login auth reuses or fetches a token cached in the shared AuthInfo header map, bearer
 * auth reuses or regenerates the Authorization value, and other types regenerate their headers. It
 * then repeats this sequence: rebuild query parameters, build the payload, layer on this action's
 * headers, send, and validate. A rejected login token is refreshed and the request retried once.
 * The url, queryParameters and payload fields are overwritten during a run, consolidatedResponse
 * accumulates across iterations, and every read or write of the cached AuthInfo headers happens
 * while holding the AuthInfo lock.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.AuthorizationHeaderGenerator;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.AuthInfo;
import com.tordetro.workflow.model.Ref.RefAuthType;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.URLGenerator;
import com.tordetro.workflow.service.WorkflowRequestHandler;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Bound from JSON action config; the instance is mutable during execute, so one instance carries
 * state from one iteration to the next.
 */
public class RestAction extends Action {
    private static final CustomLogger logger = CustomLogger.getLogger(RestAction.class);

    /**
     * Starts as the configured path; execute replaces it with the domain-resolved URL and
     * applyQueryParams then rewrites it with the current query string.
     */
    @JsonProperty("url")
    private String url;

    @JsonProperty("method")
    private String method;

    @JsonProperty("payload")
    private Map<String, Object> payload;

    @JsonProperty("payload_mapping")
    private String payloadMapping;
    /**
     * Parameter name to dynamic-path template; getLoopCondition may advance the "offset" entry in
     * place, and the next applyQueryParams reads the new value.
     */
    @JsonProperty("query_parameters")
    private Map<String, String> queryParameters;

    /**
     * Action-level headers that mergeWithActionHeaders puts over the auth headers, so on a key
     * clash these values win.
     */
    @JsonProperty("headers")
    private Map<String, Object> headers;    

    /**
     * Accumulates the iterated output; saveOrConsolidateResponse appends to it directly, so it
     * must be set through setConsolidatedResponse before an iterating run.
     */
    private StringBuilder consolidatedResponse;

   
   
    // Getters and Setters
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPayloadMapping() {
        return payloadMapping;
    }

    public void setPayloadMapping(String payloadMapping) {
        this.payloadMapping = payloadMapping;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
    
    public Map<String, String> getQueryParameters() {
      return queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }
    
    public Map<String, Object> getHeaders() {
        return headers;
    }
    
    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }
    
    public StringBuilder getConsolidatedResponse() {
        return consolidatedResponse;
    }

    public void setConsolidatedResponse(StringBuilder consolidatedResponse) {
        this.consolidatedResponse = consolidatedResponse;
    }

    /**** End of Getters and setters ****/

    /**** Users Declared Methods ****/

	public void applyQueryParams(Workflow workflow, State state, Integer iteration) throws Exception {
    	
    	// Builds from the current url field, which already holds the previous iteration's query
    	// string; that string is cut off below so parameters do not pile up across iterations.
    	String urlWithQueryParams = getUrl();
    	if( getQueryParameters() != null) {
          	// Everything after the first "?" is dropped, including any query string that was
          	// configured in the URL itself.
          	if(urlWithQueryParams.contains("?")) {
          		 urlWithQueryParams = urlWithQueryParams.split("\\?")[0];
          	}     	
	      	for(String paramKey : getQueryParameters().keySet()) {               	
	              String paramVal = getQueryParameters().get(paramKey);

	              // Turns a first-element path into the current element, e.g. "$.items[0].id" at
	              // iteration 3 splits into "$.items" and "0].id", and the result is
	              // "$.items[2].id".
	              if(paramVal.contains("[0]")) {
		                String[] splittedValues = paramVal.split("\\[");
		                paramVal = splittedValues[0] + "[" + (iteration - 1) + splittedValues[1].substring(1);
	                }
	              // The resolved value, not the template, is what gets appended to the URL.
	              String attr = DynamicParamExtractor.fetchDynamicParam(workflow, paramVal);
	
	              if (attr != null && StringUtils.isNotNullOrEmpty(attr)) {
	                  paramVal = attr.trim();
	                  urlWithQueryParams = URLGenerator.concatQueryParam(paramKey, paramVal, urlWithQueryParams);
	              } else {
	                  logger.info("Parameter " + paramKey + " is null or empty.");
	                  // An unresolved value is fatal for fnId and for any other key except
	                  // page_token; the exception stops this iteration and execute's catch reports
	                  // it.
	                  if(paramKey.equalsIgnoreCase("fnId")) {
	                      throw new Exception("Error: Action " + state.getId() + "." + this.id + " failed. No device id or fiber id found. Skipping this.");
	                  } else if(paramKey.equalsIgnoreCase("page_token")) {
	                	  // A missing page token is ignored.
	                  } else {
	                       throw new Exception("Error: Action " + state.getId() + "." + this.id + " failed. Invalid value provided for query parameter " + paramKey + ". Skipping this.");
	                  }
	              }
	      	}
	
	        // Saved back so WorkflowRequestHandler sends the URL with this iteration's parameters.
	        setUrl(urlWithQueryParams);
        } else { 
          logger.info("No query parameters are provided for action " + this.id);
       }
    }

    @Override
public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception {
    logger.info("Executing Rest Api call action. Action id:", getId() );
    String response = "";
    try {
        // A missing source config, auth info or domain is raised here and turned into handleError
        // by the catch at the end of execute.
        if (sourceConfig == null) {
            throw new IllegalStateException("No source configuration found for REST action " + getId());
        }

        AuthInfo authInfo = sourceConfig.getAuthInfo();
        if (authInfo == null) {
            throw new IllegalStateException("Auth info missing for source " + sourceConfig.findEffectiveSourceId());
        }

        // This map is the shared token cache; creating and storing it when null makes later login
        // writes land in the same object that other actions see.
        Map<String, Object> headers = authInfo.getHeaders();
        if (headers == null) {
            headers = new HashMap<>();
            authInfo.setHeaders(headers);
        }

        // Login flow: log in only when the cached token is missing; a cached token is reused.
        if (RefAuthType.isLogin(authInfo.getAuthType())) {
            // A non-empty cached value under the configured header key skips the login call
            // entirely; only a missing or empty value triggers one.
            String tokenHeaderKey = resolveHeaderKey(authInfo);
            if (!headers.containsKey(tokenHeaderKey) || StringUtils.isNullOrEmpty(String.valueOf(headers.get(tokenHeaderKey)))) {
                headers = performLoginAndGenerateHeaders(authInfo, tordeTroProperties);
            }
        } else if (RefAuthType.isBearer(authInfo.getAuthType())) {
            // Bearer auth: regenerate only when a cached Authorization header is not a Bearer token.
            if (headers.containsKey("Authorization") && !String.valueOf(headers.get("Authorization")).contains("Bearer")) {
                // A cached Authorization header that already contains "Bearer" is used unchanged,
                // as is a bearer config with no Authorization header at all.
                headers = generateRestApiHeaders(authInfo, workflow);
            }
        } else {
            // Other auth types get a fresh copy each run, with the Authorization header added only
            // for base64 basic auth.
            headers = generateRestApiHeaders(authInfo, workflow);
        }

        String domain = sourceConfig.getDomain();
        if (StringUtils.isNullOrEmpty(domain)) {
            throw new IllegalStateException("Domain missing for source " + sourceConfig.findEffectiveSourceId());
        }

        // Resolved once before the loop; later iterations only change the query string through
        // applyQueryParams.
        String resolvedUrl = URLGenerator.generateAndResolveUrl(workflow, domain, this.getUrl());
        this.setUrl(resolvedUrl);
        boolean loopCondition = false;
        int iteration = 1;
        // Overall deadline for the pagination loop, measured with System.nanoTime().
     	long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(findTimeout(workflow));

        // The do-while guarantees at least one request; the loop repeats only when
        // getLoopCondition returns true.
        do {
            // An interrupt ends the run quietly with the last response, or "" if no iteration has
            // finished.
            if (Thread.currentThread().isInterrupted()) {
                logger.info("Action " + getId() + " interrupted; stopping pagination loop at iteration " + iteration);
                return response;
            }
            // The message counts iteration - 1 because the current iteration has not started yet.
            // The deadline is only checked between requests, so a slow request can finish past it.
            if (System.nanoTime() >= deadlineNanos) {
                // Overall timeout exceeded across iterations: report it as an action failure.
                String errorMessage = String.format(
                        "Error: Action %s for state '%s' exceeded its overall timeout across %d pagination iteration(s); stopping.",
                        getId(), state.getId(), iteration - 1);
                logger.error( errorMessage);
                handleError(workflow, state, errorMessage, false);
                return response;
            }
            // Parameters are re-resolved every iteration because the indexed paths, the page token
            // and the offset all change between pages.
            applyQueryParams(workflow, state, iteration);
            logger.info("Resolved URL : ", getUrl());
            // Update state Id and action id
            workflow.getWorkflowDataStore().updateStateIdAndActionIdInContext(state, this);

            // The payload is generated on every iteration, regardless of the HTTP method.
            Map<String, Object> payload = generatePayload(workflow, state);
            // generatePayload may have replaced the payload field from payload_mapping, so later
            // iterations re-resolve the mapped object.
            logger.info("Payload generated successfully for action:", getId(), "and for iteration:", iteration);
            Map<String, Object> requestHeaders;
            // Copying under the AuthInfo lock keeps a concurrent login or token invalidation from
            // changing the shared map while it is being read.
            synchronized (authInfo) {
                requestHeaders = mergeWithActionHeaders(headers);
            }
            HttpResponseData httpResponseData = WorkflowRequestHandler.executeHttpRequestRaw(workflow, this, requestHeaders, payload, tordeTroProperties);

            // For login auth, a 401 means the cached token was rejected:
            // drop it, log in again and retry the request once.
            if (httpResponseData != null
                    && httpResponseData.getStatusCode() == 401
                    && RefAuthType.isLogin(authInfo.getAuthType())) {
                // Only one refresh-and-retry is attempted; a second 401 goes on to
                // validateResponseData like any other response.
                logger.info("Received 401 for action ", getId(), "- token expired, re-authenticating.");
                try {
                    // Invalidation has to come first, because performLoginAndGenerateHeaders
                    // returns the cached headers unchanged whenever a token is present.
                    invalidateCachedToken(authInfo);
                    headers = performLoginAndGenerateHeaders(authInfo, tordeTroProperties);
                    synchronized (authInfo) {
                        requestHeaders = mergeWithActionHeaders(headers);
                    }
                    httpResponseData = WorkflowRequestHandler.executeHttpRequestRaw(
                            workflow, this, requestHeaders, payload, tordeTroProperties);
                } catch (Exception loginException) {
                    // The retry path reuses the same payload, so no re-generation happens on
                    // refresh.
                    logger.error("Failed to refresh expired token for action ", getId(), ". Error:", loginException.getMessage());
                    // Fall through with the original 401 response; the
                    // surrounding validateResponseData path will handle it.
                }
            }

            // This validated text is the base result; the block below is skipped when neither
            // iterator_parameters nor output mapping is configured, which leaves loopCondition
            // false and the run at one request.
            response = WorkflowRequestHandler.validateResponseData(workflow, state, this, httpResponseData);

            if (iteratorParameters != null || outputMapping != null) {

                    if (iteratorParameters != null) {
                        // filter response data
                        response = filterReponseData(response);
                    }

                    // The metadata receives the filtered response, before output mapping replaces
                    // it.
                    updateActionMetadata(workflow.getWorkflowDataStore(), outputFilePath, JsonUtil.parseToJson(response), "PENDING", "SUCCESS");

                    if (iteratorParameters != null) {
                        // Decided before output mapping, so end_iter paths read the data from this
                        // iteration's response.
                        loopCondition = getLoopCondition(workflow, iteration);
                    }

                    if (outputMapping != null) {
                        // Applying output mapping and get mapped response in string format
                        response = applyOutputMappings(workflow, iteration);
                    }

                    if (iteratorParameters != null) {
                        // With iterator parameters, the value returned is the accumulated text,
                        // not just this page.
                        response = saveOrConsolidateResponse(response, workflow, state, iteration, tordeTroProperties);

                    }
                }
                // Also feeds the "[0]" rewrite and the loop-condition checks of the next pass.
                iteration++;

            } while (loopCondition);
        }
        catch (Exception e) {
            // Any failure in the loop, including query-parameter errors, lands here; the method
            // still returns the last response held, possibly "".
            logger.error( "Error while executing Rest Api action", e);
            handleError(workflow, state, e.getMessage(),false);
        }

        return response;
    }

    /**
     * Merges one page into consolidatedResponse and returns the whole accumulated text; without a
     * "consolidate" key the page is not added and the accumulated text is returned unchanged.
     */
    private String saveOrConsolidateResponse(String response, Workflow workflow, State state, Integer iteration, TordeTroProperties tordeTroProperties) throws ParseException {

        if (iteratorParameters.containsKey("consolidate")) {
            // Boolean.valueOf is true only for "true" ignoring case, so any other value, including
            // a missing one stored as null, counts as false.
            boolean consolidate = Boolean.valueOf(String.valueOf(iteratorParameters.get("consolidate")));
            Object outputData = JsonUtil.parseToJsonOrReturn(response);

            // When not consolidating and saving is on, each page gets its own file, e.g. a name
            // beginning with "iteration_2_" for the second page.
            if (consolidate == false && getSaveToFile()) {
                 String resultsFilePath = workflow.generateBaseFilePath() + "iteration_" + iteration + "_" + this.generateActionResultsFilePath(state);

                if (getUploadRawResponseToCloud()) {
                    // Upload raw response
                    this.uploadRawResults(workflow, state, response, resultsFilePath, tordeTroProperties);
                }

                 // Save results to file
                this.saveResultsToFile(workflow, state, outputData, resultsFilePath, tordeTroProperties);

            }

            // The page is still added to the accumulated text even when consolidate is false; the
            // first page starts the buffer and later pages are merged by appendOutput.
            if (iteration != 1) {
                this.appendOutput(response, outputData);

            } else {
                consolidatedResponse.append(response);
            }
        }

        return consolidatedResponse.toString();
    }

    private void appendOutput(String response, Object outputData) throws ParseException {

    		// For array pages, the buffer is re-parsed and the items are concatenated, e.g.
    		// "[1,2]" plus "[3]" becomes "[1,2,3]". The cast assumes the buffer also holds an
    		// array.
    		if(outputData instanceof JSONArray) {
    			JSONArray existingOutput = (JSONArray)JsonUtil.parseToJsonOrReturn(consolidatedResponse.toString());
    			JSONArray parsedJsonOutput = (JSONArray)outputData;
    			existingOutput.addAll(parsedJsonOutput);
            response = existingOutput.toJSONString();
    			consolidatedResponse = new StringBuilder(response);
    		} else {
    			// Non-array pages are comma-joined, e.g. "{a}" then "{b}" gives "{a},{b}", which
    			// is not wrapped in brackets.
    			consolidatedResponse.append(",").append(response);
    		}
    }

    /**
     * Returns true when another page should be fetched; without an "end_iter" entry it is always
     * false.
     */
    private Boolean getLoopCondition(Workflow workflow, Integer iteration) throws Exception {

        boolean loopCondition = false;

        if (iteratorParameters.containsKey("end_iter")) {
            String dynamicEndIter = String.valueOf(iteratorParameters.get("end_iter"));

            // For "$.next == null", the left path is resolved and looping continues while its
            // value differs, ignoring case, from the literal on the right; an unresolved path
            // stops the loop.
            if (dynamicEndIter.contains("==")) {
                String listString[] = dynamicEndIter.split("\\=\\=");
                String value = DynamicParamExtractor.fetchDynamicParam(workflow, listString[0].trim());

                if (value != null) {
                        loopCondition = !listString[1].trim().equalsIgnoreCase(value);
                }

            } else if (dynamicEndIter.contains("length")) {
                // For the "length" form, the loop continues while iteration is below the array
                // size; a 3-item array gives iterations 1 and 2 true and 3 false, so 3 requests in
                // all.
                String iteratorArray = DynamicParamExtractor.fetchDynamicParam(workflow, String.valueOf(iteratorParameters.get("iterator")));

                if (iteratorArray != null) {
                    JSONArray iteratorJsonArray = JsonUtil.parseToJsonArray(iteratorArray);

                    loopCondition = iteration < iteratorJsonArray.size();
                }
            }

            if (loopCondition == true) {
                // iter_limit must be stored as an Integer; with a limit of 5, iteration 5 returns
                // false, so at most 5 requests run.
                loopCondition = !(iteratorParameters.containsKey("iter_limit")) || (Integer)iteratorParameters.get("iter_limit") > iteration;
            }

            // The offset is advanced only when another page will actually be fetched, e.g. offset
            // "0" with batch_size 100 becomes "100" for the next applyQueryParams.
            if (loopCondition == true && queryParameters != null && queryParameters.containsKey("offset")) {
                if (iteratorParameters.containsKey("batch_size")) {
                    int batchSize = (Integer)iteratorParameters.get("batch_size");
                    int offset = Integer.valueOf(queryParameters.get("offset"));
                    queryParameters.put("offset", String.valueOf(offset + batchSize));
                }
            }
        }

        return loopCondition;
    }

    public Map<String, Object> generatePayload(Workflow workflow, State state) throws Exception{
        // A payload_mapping resolves to JSON text that must parse to an object; it replaces the
        // payload field, so the mapped object persists on the action.
        if(StringUtils.isNotNullOrEmpty(getPayloadMapping())) {
            Object payloadFromMapping = JsonUtil.parseToJson(
                    DynamicParamExtractor.fetchDynamicParam(workflow, getPayloadMapping()));
            setPayload( (JSONObject) payloadFromMapping);
        }
        Map<String, Object> payload = DynamicParamExtractor.resolveMap(getPayload(), workflow);
        // A null resolved map stops the iteration with an exception, which execute's catch
        // reports.
        if(payload != null) {
        	return payload;
        } else {
           throw new Exception("Error: Action " + state.getId() + "." + getId() + " failed. Invalid payload. Skipping this.");
        }
    }
       
    /**
     * Returns a copy of the cached auth headers with Authorization set; the cached map itself is
     * only created here, never given the generated value.
     */
    public Map<String, Object> generateRestApiHeaders(AuthInfo authInfo, Workflow workflow) {
        Map<String, Object> headers = authInfo.getHeaders();
        if (headers == null) {
            headers = new HashMap<>();
            authInfo.setHeaders(headers);
        }
        Map<String, Object> resolvedHeaders = new HashMap<>(headers);
        String authorizationHeader = "";

        try {
            // Basic auth adds a header only when base64 encoding is enabled; otherwise the
            // configured headers pass through as they are.
            if(RefAuthType.isBasic(authInfo.getAuthType()) && authInfo.isBase64Encoding()) {
                authorizationHeader = AuthorizationHeaderGenerator.generateBasicAuthorizationHeader(authInfo.getUserName(), authInfo.getPassword());
                resolvedHeaders.put("Authorization", authorizationHeader);
            }

            else if(RefAuthType.isBearer(authInfo.getAuthType())) {
                // The bearer header is generated from the configured Authorization value;
                // String.valueOf turns a missing value into "null" before it is passed on.
                authorizationHeader = AuthorizationHeaderGenerator.generateBearerAuthorizationHeader(workflow, String.valueOf(headers.get("Authorization")));
                resolvedHeaders.put("Authorization", authorizationHeader);
            }
        } catch (Exception e) {
            // On failure the error is only logged, and the copy is returned without the new
            // Authorization value.
            logger.error("Error while processing REST API headers", e);
        }
        return resolvedHeaders;
    }

    /**
     * Builds the login body parameters. When auth_info.body is present it is
     * sent as-is (order preserved); otherwise a standard username/password
     * body is synthesized.
     */
    private Map<String, String> buildLoginParams(AuthInfo authInfo) {
        Map<String, Object> body = authInfo.getBody();
        Map<String, String> loginParams = new LinkedHashMap<>();
        if (body != null && !body.isEmpty()) {
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                // Null body values are sent as empty strings so every configured key still appears
                // in the login request.
                loginParams.put(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : "");
            }
        } else {
            loginParams.put("username", authInfo.getUserName());
            loginParams.put("password", authInfo.getPassword());
        }
        return loginParams;
    }

    private long resolveLoginTimeoutMillis(TordeTroProperties tordeTroProperties) {
        Integer requestTimeoutPost = tordeTroProperties.getRequestTimeoutPost();
        // Falls back to 30000 ms when no POST timeout is configured.
        return requestTimeoutPost != null ? requestTimeoutPost.intValue() : 30000L;
    }

    private String resolveHeaderKey(AuthInfo authInfo) {
        // A configured key is trimmed, e.g. " X-Auth-Token " becomes "X-Auth-Token"; null or empty
        // falls back to "Authorization".
        return StringUtils.isNotNullOrEmpty(authInfo.getHeaderKey()) ? authInfo.getHeaderKey().trim() : "Authorization";
    }

    private String resolveHeaderPrefix(AuthInfo authInfo) {
        if (authInfo.getHeaderPrefix() == null) {
            return "";
        }
        String trimmed = authInfo.getHeaderPrefix().trim();
        // Adds the separating space, e.g. "Bearer" gives "Bearer ", while a blank prefix gives ""
        // so the token is used bare.
        return trimmed.isEmpty() ? "" : trimmed + " ";
    }

    /**
     * Request headers: the given auth headers as the baseline, with this
     * action's own `headers` param layered on top so each action can override
     * or add headers.
     */
    private Map<String, Object> mergeWithActionHeaders(Map<String, Object> authHeaders) {
        // A new map each time, so changes to the request headers never reach the cached auth map;
        // action headers are applied last and override, e.g. an action "Accept" replaces an auth
        // "Accept".
        Map<String, Object> merged = new HashMap<>();
        if (authHeaders != null) {
            merged.putAll(authHeaders);
        }
        if (headers != null) {
            merged.putAll(headers);
        }
        return merged;
    }

    /**
     * POSTs the login request. The request format is controlled by
     * auth_info.body_type — "url-encoded" (default, form body), "raw" (JSON
     * body) or "form-data" (multipart/form-data body). Any configured
     * auth_info.auth_query_parameters are added to the login URL.
     *
     * @param extraHeaders headers sent with the login POST (auth_info.auth_headers)
     */
    private HttpResponseData sendLoginRequest(AuthInfo authInfo, Map<String, String> loginParams,
            Map<String, Object> extraHeaders, TordeTroProperties tordeTroProperties) throws Exception {
        // Matching ignores case and surrounding spaces; any unrecognised body type takes the
        // default branch and is sent url-encoded.
        String bodyType = StringUtils.isNotNullOrEmpty(authInfo.getBodyType())
                ? authInfo.getBodyType().trim().toLowerCase()
                : "url-encoded";
        String contentType;
        String requestBody;

        switch (bodyType) {
            case "raw":
                contentType = "application/json";
                // Copy into a fresh LinkedHashMap to preserve body-template key order.
                requestBody = JsonUtil.mapToJsonString(new LinkedHashMap<>(loginParams));
                break;
            case "form-data":
                // A random boundary per request, with the UUID dashes removed, makes a clash with
                // a field value unlikely.
                String boundary = "----TordeTroBoundary" + UUID.randomUUID().toString().replace("-", "");
                contentType = "multipart/form-data; boundary=" + boundary;
                requestBody = buildMultipartBody(loginParams, boundary);
                break;
            case "url-encoded":
            default:
                contentType = "application/x-www-form-urlencoded";
                requestBody = buildUrlEncodedBody(loginParams);
                break;
        }

        boolean hasExtraHeaders = extraHeaders != null && !extraHeaders.isEmpty();
        // Both arrays are read from the same unmodified map one after the other, so position i in
        // one matches position i in the other.
        Object[] headerNames = hasExtraHeaders ? extraHeaders.keySet().toArray() : null;
        Object[] headerValues = hasExtraHeaders ? extraHeaders.values().toArray() : null;

        return TLSHttpsRequestor.executePostWorkflowRaw(resolveLoginUrl(authInfo), requestBody, contentType,
                headerNames, headerValues, tordeTroProperties, resolveLoginTimeoutMillis(tordeTroProperties));
    }

    /**
     * Resolves the login URL, appending any configured auth_info.auth_query_parameters.
     */
    private String resolveLoginUrl(AuthInfo authInfo) throws Exception {
        String loginUrl = authInfo.getLoginUrl();
        Map<String, Object> authQueryParameters = authInfo.getAuthQueryParameters();
        if (authQueryParameters != null && !authQueryParameters.isEmpty()) {
            String urlWithQueryParams = loginUrl;
            for (Map.Entry<String, Object> entry : authQueryParameters.entrySet()) {
                // Null values become empty strings and are appended in the map's iteration order.
                String value = entry.getValue() != null ? String.valueOf(entry.getValue()) : "";
                urlWithQueryParams = URLGenerator.concatQueryParam(entry.getKey(), value, urlWithQueryParams);
            }
            return urlWithQueryParams;
        }
        return loginUrl;
    }

    /** url-encoded (application/x-www-form-urlencoded) body. */
    private String buildUrlEncodedBody(Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append("&");
            }
            // Keys and values are UTF-8 percent-encoded, e.g. {username: "a b", password: "x&y"}
            // gives "username=a+b&password=x%26y".
            body.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Builds a minimal multipart/form-data body. Parameter names and values are
     * inserted verbatim.
     */
    private String buildMultipartBody(Map<String, String> params, String boundary) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each part is a boundary line, a Content-Disposition line, a blank line and the
            // value; the closing boundary adds a trailing "--".
            body.append("--").append(boundary).append("\r\n");
            body.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n\r\n");
            body.append(String.valueOf(param.getValue())).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        return body.toString();
    }

    /**
     * Performs the provider login and caches a generic headers map. The header
     * key and prefix come from the auth_info config:
     *   { header_key: "Authorization", header_prefix: "Bearer" } → Authorization: Bearer <token>
     *   { header_key: "X-Auth-Token" }                            → X-Auth-Token: <token>
     * Other headers configured in auth_info.headers are preserved alongside the
     * generated header.
     *
     * <p>Synchronized on the {@link AuthInfo} so concurrent actions sharing it
     * don't both log in and overwrite each other's cached token.</p>
     */
    public Map<String, Object> performLoginAndGenerateHeaders(AuthInfo authInfo) throws Exception {
        // The login request uses a new TordeTroProperties, not the caller's settings.
        return performLoginAndGenerateHeaders(authInfo, new TordeTroProperties());
    }

    public Map<String, Object> performLoginAndGenerateHeaders(AuthInfo authInfo, TordeTroProperties tordeTroProperties) throws Exception {
        // Everything from the cache check to storing the new token runs under one lock on the
        // AuthInfo shared by the actions.
        synchronized (authInfo) {
            Map<String, Object> headers = authInfo.getHeaders();
            if (headers == null) {
                headers = new HashMap<>();
                authInfo.setHeaders(headers);
            }
            String tokenHeaderKey = resolveHeaderKey(authInfo);
            // Checked again under the lock: a thread that waited while another one logged in
            // returns that token instead of logging in a second time.
            if (headers.containsKey(tokenHeaderKey) && StringUtils.isNotNullOrEmpty(String.valueOf(headers.get(tokenHeaderKey)))) {
                return headers;
            }

            if (StringUtils.isNullOrEmpty(authInfo.getLoginUrl())) {
                throw new IllegalStateException("auth_info.login_url is required for auth_type LOGIN.");
            }

            Map<String, String> loginParams = buildLoginParams(authInfo);
            HttpResponseData loginResponse = sendLoginRequest(authInfo, loginParams, authInfo.getAuthHeaders(), tordeTroProperties);
            // Only 2xx statuses (200 to 299) with a non-empty body count as success; a null
            // response reports status "unknown".
            if (loginResponse == null
                    || loginResponse.getStatusCode() < HttpURLConnection.HTTP_OK
                    || loginResponse.getStatusCode() >= HttpURLConnection.HTTP_MULT_CHOICE
                    || StringUtils.isNullOrEmpty(loginResponse.getResponseBody())) {
                throw new Exception("Login request to " + authInfo.getLoginUrl() + " failed with status "
                        + (loginResponse != null ? loginResponse.getStatusCode() : "unknown"));
            }

            String token = extractLoginToken(loginResponse.getResponseBody(), authInfo.getTokenResponsePath());
            if (StringUtils.isNullOrEmpty(token)) {
                throw new Exception("Unable to extract token from login response for " + authInfo.getLoginUrl());
            }

            // Stored in the shared map, e.g. key "X-Auth-Token" with no prefix gives the bare
            // token. The same map object is returned, so callers copy it under the lock.
            headers.put(tokenHeaderKey, resolveHeaderPrefix(authInfo) + token);
            return headers;
        }
    }

    /**
     * Drops the cached token so the next {@link #performLoginAndGenerateHeaders}
     * call hits the login endpoint. Called from the 401 handling path in
     * {@link #execute} when the server rejects a cached token.
     *
     * <p>Synchronized on the {@link AuthInfo} so it does not interleave with a
     * concurrent login.</p>
     */
    private void invalidateCachedToken(AuthInfo authInfo) {
        synchronized (authInfo) {
            Map<String, Object> headers = authInfo.getHeaders();
            if (headers != null) {
                // Only the token header is removed; other configured headers stay cached.
                headers.remove(resolveHeaderKey(authInfo));
            }
        }
    }

    /**
     * Extracts the API token from the login response. Uses the configured JSON
     * path (auth_info.token_response_path) when present; otherwise searches the
     * JSON body in the usual token-key order and falls back to the raw body.
     */
    private String extractLoginToken(String responseBody, String tokenResponsePath) {
        String token;
        if (StringUtils.isNotNullOrEmpty(tokenResponsePath)) {
            // With an explicit path, a missing attribute returns null, which
            // performLoginAndGenerateHeaders reports as an extraction failure.
            Object attr = JsonExtractor.findAttr(responseBody, tokenResponsePath);
            if (attr == null) {
                return null;
            }
            token = String.valueOf(attr);
        } else {
            String foundToken = findTokenInResponseBody(responseBody);
            // A plain-text body such as abc123 becomes the token as it stands.
            token = foundToken != null ? foundToken : responseBody;
        }
        token = token.trim();
        // Strips one pair of surrounding quotes, e.g. "\"abc\"" becomes abc; this also covers a
        // body that is a bare JSON string.
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
            token = token.substring(1, token.length() - 1);
        }
        return token;
    }

    // Well-known token keys, matched exactly in the first tier of
    // findTokenInResponseBody.
    private static final Set<String> TOKEN_KEY_PRIORITY = Set.of(
            "access_token", "accesstoken", "id_token", "auth_token", "authtoken", "token");

    /**
     * Scans a JSON login response body for a string token without requiring a
     * token_response_path.
     *
     * <p>Tiers are tried in order, each with a breadth-first search so a
     * shallower match outranks a deeper one:
     *   1. Exact match on a well-known token key.
     *   2. Keys containing "token" but not "refresh".
     *   3. Any key containing "token".</p>
     *
     * <p>Returns null when the body is not parseable JSON or no matching token
     * key is found.</p>
     */
    private String findTokenInResponseBody(String responseBody) {
        JsonElement root;
        try {
            root = JsonParser.parseString(responseBody);
        } catch (JsonSyntaxException e) {
            return null;
        }
        // A bare JSON string or number is rejected here, so extractLoginToken falls back to the
        // raw body and strips its quotes.
        if (root == null || (!root.isJsonObject() && !root.isJsonArray())) {
            return null;
        }

        // Each tier scans the whole tree before the next is tried. For
        // {"refresh_token":"r","data":{"access_token":"a"}}, tier one finds "a" at depth two even
        // though the refresh token is shallower.
        List<Predicate<String>> tiers = List.of(
                TOKEN_KEY_PRIORITY::contains,
                key -> key.contains("token") && !key.contains("refresh"),
                key -> key.contains("token")
        );
        for (Predicate<String> keyMatches : tiers) {
            String token = bfsFindScalar(root, keyMatches);
            if (StringUtils.isNotNullOrEmpty(token)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Returns the first non-empty scalar under a matching key, breadth-first; keys are lower-cased
     * before the test, so "Access_Token" matches the first tier.
     */
    private String bfsFindScalar(JsonElement root, Predicate<String> keyMatches) {
        Deque<JsonElement> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            JsonElement current = queue.poll();
            // All keys at one level are checked before any child is queued, so a match at depth
            // one always wins over one at depth two.
            if (current.isJsonObject()) {
                JsonObject obj = current.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (keyMatches.test(entry.getKey().toLowerCase()) && value.isJsonPrimitive()) {
                        // Numbers and booleans are returned in their string form; JSON null is not
                        // a primitive and is skipped.
                        String token = value.getAsString();
                        if (StringUtils.isNotNullOrEmpty(token)) {
                            return token;
                        }
                    }
                }
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonObject() || value.isJsonArray()) {
                        queue.add(value);
                    }
                }
            } else if (current.isJsonArray()) {
                // Array items are only searched as containers; a scalar directly inside an array
                // has no key and is never returned.
                for (JsonElement item : current.getAsJsonArray()) {
                    if (item.isJsonObject() || item.isJsonArray()) {
                        queue.add(item);
                    }
                }
            }
        }
        return null;
    }

}
