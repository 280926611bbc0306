/*
 * Runs a command-line network reachability check and writes a plain-text report to a file. The
 * constructor fills a properties object from ./configuration.properties, and every HTTP, WebSocket
 * and S3 call reuses that object. A full run first GETs the ping URL, then asks the server for
 * network details (API key validity, a WebSocket URL and an S3 presigned POST). The WebSocket and
 * S3 probes run only when the server says the key is valid. Each probe yields a JSON entry; the
 * entries are tallied, formatted as a report and written to the output file.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.websocket.ConnectionManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Single-use checker: each public check method reads the shared properties, and nothing here
 * changes them after the constructor finishes.
 */
public class NetworkHealthChecker {

    private static final CustomLogger logger = CustomLogger.getLogger(NetworkHealthChecker.class);

    /**
     * Not read anywhere in this class; the real check total is counted at run time in
     * checkNetworkStatus.
     */
    private static final int TOTAL_COUNT = 3;
    /**
     * Output path, relative to the working directory unless an absolute path is given; main
     * replaces it with args[0]. Every branch of main writes plain text here (the formatted report
     * or a single "Label: STATUS" line), not JSON.
     */
    private String jsonFileName = "network_health_check.json";

    /**
     * Shared by every outbound call in this class. It holds whatever values loaded before any
     * failure in the constructor.
     */
    private TordeTroProperties tordeTroProperties;

    public NetworkHealthChecker()  {

        tordeTroProperties = new TordeTroProperties();
        // The path is resolved against the working directory, not the classpath, so the tool must
        // be started from the folder that holds the file.
        try (InputStream input = new FileInputStream("./configuration.properties")) {

            Properties p = new Properties();
            p.load(input);

            // Mandatory Properties
            tordeTroProperties.setApiKey(p.getProperty("tordetro.apiKey"));
            tordeTroProperties.setCompanyName(p.getProperty("tordetro.companyName"));
            tordeTroProperties.setDomainName(p.getProperty("tordetro.domainName"));
            tordeTroProperties.setOrganizationalUnit(p.getProperty("tordetro.organizationalUnit"));
            tordeTroProperties.setCity(p.getProperty("tordetro.city"));
            tordeTroProperties.setState(p.getProperty("tordetro.state"));
            tordeTroProperties.setCountryCode(p.getProperty("tordetro.countryCode"));
            tordeTroProperties.setServerPublicIp(p.getProperty("tordetro.serverPublicIp"));

            // Optional Properties
            // Key Store Path
            tordeTroProperties.setKeystorePath(p.getProperty("tordetro.keystorePath"));
            // Key Store Password
            tordeTroProperties.setKeystorePass(p.getProperty("tordetro.keystorePass"));
            // Key Store Type
            tordeTroProperties.setKeyStoreType(p.getProperty("tordetro.keyStoreType"));
            // Alias
            tordeTroProperties.setAlias(p.getProperty("tordetro.alias"));
            // Server Certificate Path
            tordeTroProperties.setServerCertPath(p.getProperty("tordetro.serverCertPath"));
            // Private Key Path
            tordeTroProperties.setPrivateKeyPath(p.getProperty("tordetro.privateKeyPath"));
            // Root Certificate Path
            tordeTroProperties.setRootCertPath(p.getProperty("tordetro.rootCertPath"));
            // Intermediate Certificate Path
            tordeTroProperties.setIntermediateCertPath(p.getProperty("tordetro.intermediateCertPath"));

            // Log File Path
            tordeTroProperties.setLogFilePath(p.getProperty("tordetro.logFilePath"));
            // Log Level
            tordeTroProperties.setLogLevel(p.getProperty("tordetro.logLevel"));

            // Log Sync
            tordeTroProperties.setLogSyncMetadataFilePath(p.getProperty("tordetro.logSyncMetadataFilePath"));

            // Mysql Params
            tordeTroProperties.setMysqlOptionalConnParams(p.getProperty("tordetro.mysqlOptionalConnParams"));

            // Python Service Port
            tordeTroProperties.setPythonServicePort(p.getProperty("tordetro.pythonServicePort"));

            // Reboot Time
            tordeTroProperties.setRebootTime(p.getProperty("tordetro.rebootTime"));

            // Athena Query Timeout Seconds
            tordeTroProperties.setAthenaQueryTimeoutSeconds(p.getProperty("tordetro.athenaQueryTimeoutSeconds"));

            // Athena Data Limit on Timeout
            tordeTroProperties.setAthenaDatalimitOnTimeout(p.getProperty("tordetro.athenaDatalimitOnTimeout"));

            // Data Retention Period
            tordeTroProperties.setDataRetentionPeriod(p.getProperty("tordetro.dataRetentionPeriod"));

            // Numeric and Boolean Properties
            // Max Database Connection Allowed
            if (p.getProperty("tordetro.maxDatabaseConnectionAllowed") != null) {
                // A value that is not an integer throws NumberFormatException. The catch below
                // then skips every setter after this point, while the ones already called keep
                // their values.
                tordeTroProperties.setMaxDatabaseConnectionAllowed(Integer.parseInt(p.getProperty("tordetro.maxDatabaseConnectionAllowed")));
            }

            // Port
            if (p.getProperty("tordetro.port") != null) {
                tordeTroProperties.setPort(Integer.parseInt(p.getProperty("tordetro.port")));
            }

            // Python Service Threads
            if (p.getProperty("tordetro.pythonServiceThreads") != null) {
                tordeTroProperties.setPythonServiceThreads(Integer.parseInt(p.getProperty("tordetro.pythonServiceThreads")));
            }

            // Request Timeout GET
            if (p.getProperty("tordetro.requestTimeoutGet") != null) {
                tordeTroProperties.setRequestTimeoutGet(Integer.parseInt(p.getProperty("tordetro.requestTimeoutGet")));
            }

            // Request Timeout POST
            if (p.getProperty("tordetro.requestTimeoutPost") != null) {
                tordeTroProperties.setRequestTimeoutPost(Integer.parseInt(p.getProperty("tordetro.requestTimeoutPost")));
            }

            // Data Retention Policy Enabled
            if (p.getProperty("tordetro.dataRetentionPolicyEnabled") != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
                // gives false.
                tordeTroProperties.setDataRetentionPolicyEnabled(Boolean.parseBoolean(p.getProperty("tordetro.dataRetentionPolicyEnabled")));
            }

            // Enable Log Sync
            if (p.getProperty("tordetro.enableLogSync") != null) {
                tordeTroProperties.setEnableLogSync(Boolean.parseBoolean(p.getProperty("tordetro.enableLogSync")));
            }

            // Enable SSL Validation
            if (p.getProperty("tordetro.enableSslValidation") != null) {
                tordeTroProperties.setEnableSslValidation(Boolean.parseBoolean(p.getProperty("tordetro.enableSslValidation")));
            }

            // CloudS3 Enabled
            if (p.getProperty("tordetro.cloudSaws") != null) {
                tordeTroProperties.setCloudSaws(Boolean.parseBoolean(p.getProperty("tordetro.cloudSaws")));
            }

            // Admin List
            if (p.getProperty("tordetro.adminList") != null) {
                // Split on bare commas with no trimming, so "a, b" gives the entries "a" and " b".
                tordeTroProperties.setAdminList(Arrays.asList(p.getProperty("tordetro.adminList").split(",")));
            }

            // Retention Directories to Clean
            if(p.getProperty("tordetro.retentionDirectoriesToClean") != null){
                tordeTroProperties.setRetentionDirectoriesToClean(Arrays.asList(p.getProperty("tordetro.retentionDirectoriesToClean").split(",")));
            }

        }
        catch (Exception e) {
            // A missing or unreadable file is only printed; the object is still built, with unset
            // fields, and later checks run with them.
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the given API key is valid. Currently always accepts the key.
     *
     * @param apiKey the API key to check
     * @return always true
     */
    public boolean isApiKeyValid(String apiKey) {
        return true;
    }

    /**
     * Returns true only for a 2xx status. Any exception thrown by the request is printed and
     * reported as unreachable rather than passed up.
     */
    public boolean isDomainReachable(String domain) {

        try {
            int statusCode = TLSHttpsRequestor.executeGet(domain, tordeTroProperties);
            return isStatusCodeValid(statusCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the ConnectionManager verdict directly. Any exception is printed and reported as
     * unreachable.
     */
    public boolean isWebsocketReachable(String websocketUrl) {
        
        try {
            return ConnectionManager.checkConnection(websocketUrl, tordeTroProperties);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Probes S3 by really uploading a file through the presigned POST described by
     * s3PreSignedPostUrl. Success means a 2xx upload response; any exception means unreachable.
     */
    public boolean isS3Reachable(JSONObject s3PreSignedPostUrl) {

        try {
            // Sending any file for the purpose of network reachability check to AWS S3
            String filePath = "./READ_ME.txt";

            int statusCode = MultipartFileUploader.uploadFileToS3AndGetStatus(filePath, s3PreSignedPostUrl, new LogFormat());
            logger.info("File uploader status code:", statusCode);
            return isStatusCodeValid(statusCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts the range 200..299: 204 passes, while 199, 301 and 404 fail.
     */
    public boolean isStatusCodeValid(int statusCode) {
        return  statusCode >= 200 && statusCode < 300;
    }

    /**
     * Fetches server-side network details from the URL built by getWebSocketUrlFromProperties. An
     * empty object comes back when that URL is null or empty, the response is empty, or any step
     * throws. Callers can therefore call get() on the result safely and see null for absent keys.
     */
    public JSONObject getNetworkDetails()  {

        JSONObject responseJson = new JSONObject();

        try {
            String socketApiUrl = getWebSocketUrlFromProperties();

            if(StringUtils.isNotNullOrEmpty(socketApiUrl)) {
                // This overload returns the response body as a string, unlike the int-returning
                // overload used by isDomainReachable.
                String response = TLSHttpsRequestor.executeGet(socketApiUrl, new Object[0], new Object[0], tordeTroProperties, true);

                if(StringUtils.isNotNullOrEmpty(response)) {
                    responseJson = JsonUtil.parseToJsonObject(response);
                }
            }
        }
        catch (Exception e) {
            logger.error("Error while getting network check info. Error:", e.getMessage());
            e.printStackTrace();
        }
        return responseJson;
    }

    // Function to generate an API key result JSON
    public JSONObject getApiKeyResultJson(boolean isApiKeyPresent, boolean isApiKeyValid) {
        JSONObject apiKeyResult = new JSONObject();

        String status;

        if (!isApiKeyPresent) {
            status = "MISSING";
        } else if (isApiKeyValid) {
            status = "VALID";
        } else {
            status = "INVALID";
        }

        apiKeyResult.put("type", "api_key");
        apiKeyResult.put("message", !isApiKeyPresent ? "TordeTro API key is missing. Please provide a valid API key." :
						isApiKeyValid ? "TordeTro API key is valid." : "Please make sure your TordeTro API key is accurate and active");
        apiKeyResult.put("status", status);
        // The raw key goes into the result, which is why main logs only the formatted report.
        apiKeyResult.put("api_key", tordeTroProperties.getApiKey());
        apiKeyResult.put("exists", isApiKeyPresent);
        apiKeyResult.put("is_valid", isApiKeyValid);
        apiKeyResult.put("reachable", isApiKeyPresent && isApiKeyValid);

        return apiKeyResult;
    }

    /**
     * Builds the ping URL from the classpath resource polling-urls.properties by replacing the
     * literal text ${base.url} with getBaseUrl(). It returns null when the resource is missing,
     * when ping.check.api is absent, or when base.url is unset: String.replace throws
     * NullPointerException on a null argument, and the catch below turns that into null.
     */
    private static String getPingCheckApiFromProperties() {

        Properties props = new Properties();
        try {
            try (InputStream input = NetworkHealthChecker.class
                    .getClassLoader()
                    .getResourceAsStream("polling-urls.properties")) {

                if (input != null) {
                    // Load the polling-urls.properties file
                    props.load(input);

                    // Read base.url from the gateway's settings
                    String baseUrl = getBaseUrl();
                    // Extract the ping check API template
                    String pingCheckApi = props.getProperty("ping.check.api");
                    // Replace the ${base.url} placeholder
                    return pingCheckApi.replace("${base.url}", baseUrl);
                }
                else {
                    System.err.println("polling-urls.properties not found in classpath.");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** base.url as the gateway reads it: ./configuration.properties over application.properties. */
    private static String getBaseUrl() throws Exception {
        // Both files load into one Properties object, so a key in the second load overwrites the
        // first; configuration.properties values win.
        Properties props = new Properties();
        try (InputStream input = NetworkHealthChecker.class.getClassLoader().getResourceAsStream("application.properties")) {
            // If application.properties is not on the classpath the stream is null and load
            // throws. The exception reaches the caller, which returns null.
            props.load(input);
        }
        // An optional override: when the file is absent, application.properties alone decides
        // base.url.
        if (new java.io.File("./configuration.properties").isFile()) {
            try (InputStream input = new FileInputStream("./configuration.properties")) {
                props.load(input);
            }
        }
        return props.getProperty("base.url");
    }

    /**
     * Uses the same template scheme as getPingCheckApiFromProperties but reads get.websocket.url.
     * The result is the endpoint getNetworkDetails queries, not the WebSocket that is probed
     * later; that one comes from the server response.
     */
    private static String getWebSocketUrlFromProperties() {

        Properties props = new Properties();
        try {

            try (InputStream input = NetworkHealthChecker.class
                    .getClassLoader()
                    .getResourceAsStream("polling-urls.properties")) {

                if (input != null) {

                    // Load the polling-urls.properties file
                    props.load(input);

                    // Extract the ws API template
                    String webSocketUrl = props.getProperty("get.websocket.url");
                    // Read base.url from the gateway's settings
                    String baseUrl = getBaseUrl();
                    // Replace the ${base.url} placeholder
                    return webSocketUrl.replace("${base.url}", baseUrl);
                }
                else {
                    System.err.println("polling-urls.properties not found in classpath.");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Order matters: the ping check is independent, and the single getNetworkDetails response
     * feeds the key verdict and both later probes. Only counted checks enter totalChecks, so the
     * total is 2 when the key is missing or invalid and 4 when it is valid. Example: key missing,
     * ping reachable gives 1 of 2 and "failure". A skipped entry can never yield "success",
     * because the failing API key entry is itself counted.
     */
    public JSONObject checkNetworkStatus()  {

        JSONArray urls = new JSONArray();
        int reachableCount = 0;
        int totalChecks = 0;

        // Check Ping API
        String pingCheckApi = getPingCheckApiFromProperties();
        // pingCheckApi may be null here; isDomainReachable then reports false if the request
        // throws.
        JSONObject apiStatus = checkApiUrl(pingCheckApi);

        urls.add(apiStatus);
        reachableCount += updateReachableCount(apiStatus);
        totalChecks++;

        // Determine API key presence/validity once for use across network checks
        String apiKey = tordeTroProperties.getApiKey();
        boolean isApiKeyPresent = StringUtils.isNotNullOrEmpty(apiKey);
        boolean isApiKeyValid = false;
        JSONObject networkDetails = new JSONObject();

        if (isApiKeyPresent) {
            // Fetched only when a key exists, so no network-details request is sent without a key.
            networkDetails = getNetworkDetails();
            // Expect a boolean flag from server response indicating API key validity
            Object apiKeyValidValue = networkDetails.get("is_api_key_valid");
            if (apiKeyValidValue != null) {
                // Going through String.valueOf accepts both a JSON boolean and the string "true";
                // any other value counts as invalid.
                isApiKeyValid = Boolean.parseBoolean(String.valueOf(apiKeyValidValue));
            }
        }

        // Add API key result using helper to keep it aligned with getApiKeyResultJson
        JSONObject apiKeyResult = getApiKeyResultJson(isApiKeyPresent, isApiKeyValid);
        urls.add(apiKeyResult);
        reachableCount += updateReachableCount(apiKeyResult);
        totalChecks++;

        if (isApiKeyValid) {
            // Check WebSocket URL
            String websocketUrl = String.valueOf(networkDetails.get("websocket_connection_url"));

            JSONObject wsStatus = checkWebSocketUrl(websocketUrl);
            urls.add(wsStatus);
            reachableCount += updateReachableCount(wsStatus);
            totalChecks++;
        } else {
            // The skipped entry is added for the report but never increments reachableCount or
            // totalChecks.
            JSONObject wsStatus = new JSONObject();
            wsStatus.put("type", "websocket");
            wsStatus.put("url", "");
            wsStatus.put("reachable", false);
            wsStatus.put("skipped", true);
            wsStatus.put("status", statusForSkipped(isApiKeyPresent));
            wsStatus.put("message", "Skipped WebSocket check because API key is missing or invalid.");
            urls.add(wsStatus);
        }

        if (isApiKeyValid) {
            // Check S3 URL
            JSONObject s3UrlInfo = (JSONObject) networkDetails.get("presigned_post_url_info");
            JSONObject s3Status = checkS3Url(s3UrlInfo);
            urls.add(s3Status);
            reachableCount += updateReachableCount(s3Status);
            totalChecks++;
        } else {
            JSONObject s3Status = new JSONObject();
            s3Status.put("type", "s3");
            s3Status.put("url", "");
            s3Status.put("reachable", false);
            s3Status.put("skipped", true);
            s3Status.put("status", statusForSkipped(isApiKeyPresent));
            s3Status.put("message", "Skipped S3 check because API key is missing or invalid.");
            urls.add(s3Status);
        }

        // Prepare the response
        return buildResponse(reachableCount, totalChecks, urls);
    }

    // Helper method to update the reachable count
    private int updateReachableCount(JSONObject status) {
        // Casts and unboxes, so every entry passed here must hold a boolean "reachable". Each
        // builder in this class always puts one.
        return ((boolean) status.get("reachable")) ? 1 : 0;
    }

    // Helper method to build the response JSON
    private JSONObject buildResponse(int reachableCount, int totalChecks, JSONArray urls) {
        JSONObject response = new JSONObject();
        String overallMessage = formatOverallMessage(reachableCount, totalChecks);
        // Success requires every counted check to be reachable, e.g. 4 of 4. 3 of 4 gives
        // "failure".
        response.put("status", (reachableCount == totalChecks) ? "success" : "failure");
        // Formatted in the JVM's default time zone, with no zone shown in the text.
        response.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        response.put("urls", urls);
        response.put("overall_message", overallMessage);

        return response;
    }

    // Helper method to format the overall message
    private String formatOverallMessage(int reachableCount, int totalChecks) {
        // For example, (3, 4) gives "3 out of 4 checks are reachable. Please check the unreachable
        // URLs."; (4, 4) gives only the first sentence.
        String message = String.format("%d out of %d checks are reachable.", reachableCount, totalChecks);
        if (reachableCount < totalChecks) {
            message += " Please check the unreachable URLs.";
        }
        return message;
    }

    // Helper method to check API URL status
    private JSONObject checkApiUrl(String url) {
        JSONObject apiResult = new JSONObject();
        apiResult.put("type", "api");
        apiResult.put("url", url);
        boolean reachable = isDomainReachable(url);
        apiResult.put("reachable", reachable);
        if (reachable) {
            apiResult.put("status", "REACHABLE");
            apiResult.put("message", "API URL is reachable.");
        } else {
            apiResult.put("status", "NOT_REACHABLE");
            apiResult.put("message", "Contact your network administrator to whitelist the required endpoints");
        }
        return apiResult;
    }

    // Helper method to check S3 URL status
    private JSONObject checkS3Url(JSONObject preSignedPostUrl) {
        JSONObject s3Result = new JSONObject();

        try {
            s3Result.put("type", "s3");
            s3Result.put("url", (preSignedPostUrl != null) ? preSignedPostUrl.get("url") : "");
            // A null descriptor skips the upload entirely, with url "" and reachable false.
            boolean reachable = (preSignedPostUrl != null) ? isS3Reachable(preSignedPostUrl) : false;
            s3Result.put("reachable", reachable);
            if (reachable) {
                s3Result.put("status", "REACHABLE");
                s3Result.put("message", "S3 URL is reachable. Upload successful.");
            } else {
                s3Result.put("status", "NOT_REACHABLE");
                // This message is used for every failure, including a null descriptor or a non-2xx
                // upload, not only timeouts.
                s3Result.put("message", "S3 URL is not reachable. Connection timed out.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s3Result;
    }

    // Helper method to check WebSocket URL status
    private JSONObject checkWebSocketUrl(String url) {
        JSONObject wsResult = new JSONObject();
        wsResult.put("type", "websocket");
        wsResult.put("url", url);
        boolean reachable = isWebsocketReachable(url);
        wsResult.put("reachable", reachable);
        if (reachable) {
            wsResult.put("status", "REACHABLE");
            wsResult.put("message", "WebSocket URL is reachable. Connection established successfully.");
        } else {
            wsResult.put("status", "NOT_REACHABLE");
            wsResult.put("message", "Contact your network administrator to whitelist the required endpoints");
        }
        return wsResult;
    }

    /**
     * Gives skipped entries the same status words as the API key entry, so a report line reads
     * MISSING or INVALID for the reason the step was skipped.
     */
    private String statusForSkipped(boolean isApiKeyPresent) {
        return isApiKeyPresent ? "INVALID" : "MISSING";
    }

    // Method for running only API check
    private String runApiCheck() {
        String pingCheckApi = getPingCheckApiFromProperties();
        JSONObject apiStatus = checkApiUrl(pingCheckApi);
        return getStringValue(apiStatus, "status", "UNKNOWN");
    }

    // Method for running only API Key check
    private String runApiKeyCheck() {
        String apiKey = tordeTroProperties.getApiKey();
        boolean isApiKeyPresent = StringUtils.isNotNullOrEmpty(apiKey);
        boolean isApiKeyValid = false;
        if (isApiKeyPresent) {
            JSONObject networkDetails = getNetworkDetails();
            Object apiKeyValidValue = networkDetails.get("is_api_key_valid");
            if (apiKeyValidValue != null) {
                isApiKeyValid = Boolean.parseBoolean(String.valueOf(apiKeyValidValue));
            }
        }
        JSONObject apiKeyResult = getApiKeyResultJson(isApiKeyPresent, isApiKeyValid);
        return apiKeyResult.get("status").toString();
    }

    // Method for running only WebSocket check
    private String runWebSocketCheck() {
        // Stops early with MISSING or INVALID, matching the statuses checkNetworkStatus gives
        // skipped entries, and never opens the WebSocket in those cases.
        String apiKey = tordeTroProperties.getApiKey();
        boolean isApiKeyPresent = StringUtils.isNotNullOrEmpty(apiKey);
        if (!isApiKeyPresent) {
            return "MISSING";
        }
        JSONObject networkDetails = getNetworkDetails();
        Object apiKeyValidValue = networkDetails.get("is_api_key_valid");
        boolean isApiKeyValid = apiKeyValidValue != null && Boolean.parseBoolean(String.valueOf(apiKeyValidValue));

        if (!isApiKeyValid) {
            return "INVALID";
        }

        String websocketUrl = String.valueOf(networkDetails.get("websocket_connection_url"));
        JSONObject wsStatus = checkWebSocketUrl(websocketUrl);
        return getStringValue(wsStatus, "status", "UNKNOWN");
    }

    // Method for running only S3 check
    private String runS3Check() {

        String apiKey = tordeTroProperties.getApiKey();
        boolean isApiKeyPresent = StringUtils.isNotNullOrEmpty(apiKey);
        if (!isApiKeyPresent) {
            return "MISSING";
        }
        JSONObject networkDetails = getNetworkDetails();
        Object apiKeyValidValue = networkDetails.get("is_api_key_valid");
        boolean isApiKeyValid = apiKeyValidValue != null && Boolean.parseBoolean(String.valueOf(apiKeyValidValue));

        if (!isApiKeyValid) {
            return "INVALID";
        }

        // Same cast as in checkNetworkStatus; a non-object value throws out of this method, and
        // main gives this path no try/catch.
        JSONObject s3UrlInfo = (JSONObject) networkDetails.get("presigned_post_url_info");
        JSONObject s3Status = checkS3Url(s3UrlInfo);
        return getStringValue(s3Status, "status", "UNKNOWN");
    }

    /**
     * Turns a checkNetworkStatus result into the text report. A null input gives an error line
     * rather than an exception. Missing fields show as "N/A".
     */
    public String formatOutput(JSONObject json) {

        if (json == null) {
            return "Error: Input JSON is null";
        }
        
        StringBuilder output = new StringBuilder();
        
        output.append("Network Reachability Report\n");
        output.append("====================================\n\n");
        
        String status = getStringValue(json, "status", "N/A");
        String timestamp = getStringValue(json, "timestamp", "N/A");

        output.append("Status: ").append(status).append("\n");
        output.append("Timestamp: ").append(timestamp).append("\n\n");
        
        // Throws ClassCastException if "urls" is present but not an array; a missing array makes
        // every line below print N/A.
        JSONArray urls = (JSONArray) json.get("urls");
        output.append("API: ").append(findStatus(urls, "api")).append("\n");
        output.append("API Key: ").append(findStatus(urls, "api_key")).append("\n");
        output.append("WebSocket: ").append(findStatus(urls, "websocket")).append("\n");
        output.append("S3: ").append(findStatus(urls, "s3")).append("\n\n");
        
        if ("success".equalsIgnoreCase(status)) {
            output.append("Network check successful\n");
            output.append("All TordeTro endpoints are reachable\n");
        } else {
            output.append("WARNING: Some URLs are not reachable\n");
            output.append("Action Required:\n");
            // The advice depends only on the API key entry: a missing key gets the provide-a-key
            // message. Any other failure, including INVALID, gets the whitelist advice.
            if ("MISSING".equalsIgnoreCase(findStatus(urls, "api_key"))) {
                output.append("Please provide an API key otherwise APIs will not work\n");
            }
            else {
                output.append("Contact your network administrator to whitelist the required endpoints\n");
            }
        }
        
        return output.toString();
    }

    /**
     * Returns the status of the first entry whose type matches, ignoring case. Entries that are
     * not JSON objects are passed over; no match gives "N/A".
     */
    private String findStatus(JSONArray urls, String type) {
        
        if (urls == null) {
            return "N/A";
        }
        
        for (Object urlObj : urls) {
            if (urlObj instanceof JSONObject) {
                JSONObject url = (JSONObject) urlObj;
                String urlType = getStringValue(url, "type", "");
                if (type.equalsIgnoreCase(urlType)) {
                    return getStringValue(url, "status", "N/A");
                }
            }
        }
        
        return "N/A";
    }

    // Helper method to safely extract string values from JSON
    private String getStringValue(JSONObject json, String key, String defaultValue) {
        // json must be non-null. A Boolean value comes back as "true" or "false" through toString.
        Object value = json.get(key);
        return (value != null) ? value.toString() : defaultValue;
    }

    /**
     * Usage: an optional args[0] output path, then an optional args[1] step name (api, api_key,
     * websocket or s3, any case) that runs one check. An unknown step falls through to the full
     * check. The constructor runs first, so configuration loads the same way in every mode.
     */
    public static void main(String[] args)  {
        
        System.out.println("Checking Network Health...");
        NetworkHealthChecker networkService = new NetworkHealthChecker();

        // Process file name if provided
        if (args.length > 0) {
            networkService.jsonFileName = args[0];
        }

        if (args.length > 1) {
            String step = args[1].toLowerCase();
            if ("api".equals(step)) {
                String status = networkService.runApiCheck();
                // Writes one line such as "API: REACHABLE" rather than the full report.
                FileUtil.writeToFile(networkService.jsonFileName, "API: " + status);
                return;
            } else if ("api_key".equals(step)) {
                String status = networkService.runApiKeyCheck();
                FileUtil.writeToFile(networkService.jsonFileName, "API Key: " + status);
                return;
            } else if ("websocket".equals(step)) {
                String status = networkService.runWebSocketCheck();
                FileUtil.writeToFile(networkService.jsonFileName, "WebSocket: " + status);
                return;
            } else if ("s3".equals(step)) {
                String status = networkService.runS3Check();
                FileUtil.writeToFile(networkService.jsonFileName, "S3: " + status);
                return;
            }
        }

        // Only the full-check path is wrapped; an exception here is printed and no file is
        // written.
        try {
            JSONObject networkStatus = networkService.checkNetworkStatus();
            // The raw status JSON carries the API key, so only the formatted report is logged
            String report = networkService.formatOutput(networkStatus);
            logger.info("Network health status:", report);
            FileUtil.writeToFile(networkService.jsonFileName, report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
