package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.tordetro.workflow.model.StateMachine;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLGenerator {

    private static final CustomLogger logger = CustomLogger.getLogger(URLGenerator.class);

    public static String generateAndResolveUrl(Workflow workflow, String domain, String path) {
        // Step 1: Generate the complete URL
        String completeUrl = generateCompleteUrl(domain, path);

        // Step 2: Resolve dynamic path parameters in the URL
        return resolveDynamicPathParameters(workflow, completeUrl);
    }

    // Method to resolve dynamic path parameters of the form {$$.context.x}
    public static String resolveDynamicPathParameters(Workflow workflow, String path) throws IllegalArgumentException {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null.");
        }

        // Null check for Workflow
        if (workflow == null) {
            throw new IllegalArgumentException("Workflow cannot be null when resolving dynamic parameters.");
        }

        String regex = "\\{\\$\\$+\\.[^\\}]+\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(path);

        StringBuffer sb = new StringBuffer();

        // Process each match found in the path
        while (matcher.find()) {
            String matched = matcher.group();
            try {
                String replacement = DynamicParamExtractor.fetchDynamicParam(
                        workflow,
                        matched.substring(1, matched.length() - 1) // Remove enclosing braces
                );

                if (replacement == null) {
                    throw new IllegalArgumentException("Dynamic parameter value not found for: " + matched);
                }

                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            } catch (Exception e) {
                throw new IllegalArgumentException("Error fetching dynamic parameter: " + matched, e);
            }
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    // Method to generate a complete URL
    public static String generateCompleteUrl(String domain, String path) {
        if (domain == null) {
            throw new IllegalArgumentException("Domain cannot be null");
        }

        // Ensure the domain has a protocol
        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://" + domain;
        }

        // Remove trailing slash from domain if present
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }

        // If path is null or empty, return the domain as is
        if (path == null || path.isEmpty()) {
            return domain;
        }

        // Ensure the path starts with a slash
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // Concatenate domain and path
        return domain + path;
    }

    // Matches: %XX where XX is [0-9A-Fa-f]{2}
    private static final Pattern PERCENT_ENCODED_PATTERN = Pattern.compile("%[0-9A-Fa-f]{2}");

    // Does the value look like it was already encoded?
    private static boolean looksAlreadyPercentEncoded(String value) {
        return PERCENT_ENCODED_PATTERN.matcher(value).find();
    }

    // URL-encodes a value, using %20 instead of '+' for spaces
    private static String encodeForUri(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8")
                .replace("+", "%20");
    }

    public static String concatQueryParam(String paramKey, String paramVal, String url) throws Exception {
        String urlWithQueryParam = url.trim();

        // Step 1: Check if the URL already has a query string (i.e., it contains '?')
        boolean hasQueryParams = urlWithQueryParam.contains("?");

        // Step 2: If there are no query parameters, start with '?'
        if (!hasQueryParams) {
            urlWithQueryParam += "?";
        } else {
            // If there are already query parameters, check the last character
            char lastChar = urlWithQueryParam.charAt(urlWithQueryParam.length() - 1);
            // Step 3: Only add '&' if the last character is not '&' or '?'
            if (lastChar != '&' && lastChar != '?') {
                urlWithQueryParam += "&";
            }
        }

        // Step 4: Add query parameter if key and value are provided
        if (StringUtils.isNotNullOrEmpty(paramKey) && StringUtils.isNotNullOrEmpty(paramVal)) {

            // Step 5: Remove backslashes if needed
            if (paramVal.contains("\\")) {
                paramVal = paramVal.replace("\\", "");
            }

            // Warn if caller has already encoded the value (e.g. "%27", "%22", "%20")
            if (looksAlreadyPercentEncoded(paramVal)) {
                logger.warn(
                        "Query parameter '", paramKey, "' looks like it is already percent-encoded (matches %XX). ",
                        "concatQueryParam always encodes its input, so this value will likely be double-encoded. ",
                        "Pass the raw literal value instead and let this method handle encoding."
                );
            }

            // Step 6: Encode key and value to handle spaces and other special characters
            String encodedParamKey = encodeForUri(paramKey.trim());
            String encodedParamVal = encodeForUri(paramVal.trim());

            // Step 7: Append the encoded query parameter
            urlWithQueryParam += encodedParamKey + "=" + encodedParamVal;
        } else {
            logger.info("Key or value is null or empty in query param. ", paramKey, ":", paramVal);
        }

        return urlWithQueryParam;
    }

    public static String replaceParam(String paramKey, String paramVal, String text) {
        String textWithPathParam = text;

        try {
            // Step 1: Check if the parameter key and value are valid
            if (StringUtils.isNotNullOrEmpty(paramKey) && paramVal != null) {

                // Step 2: Create the placeholder `<paramKey>` to look for in the text
                String subStrToReplace = String.format("<%s>", paramKey);

                // Step 3: Check if the placeholder exists in the text
                if (textWithPathParam.contains(subStrToReplace)) {

                    // Step 4: Encode paramVal to handle spaces and special characters
                    String encodedVal = encodeForUri(paramVal.trim());

                    // Step 5: Replace the placeholder with the encoded value
                    textWithPathParam = textWithPathParam.replace(subStrToReplace, encodedVal);
                }
            } else {
                throw new Exception(
                        "Parameter key or value is null or empty. Param Key: " + paramKey +
                                "Param Value:" + paramVal);
            }
        } catch (Exception e) {
            logger.error("Error while replacing param. Error: " + e.getMessage(), e);
            throw new IllegalArgumentException("Error while replacing param: " + paramKey, e);
        }

        return textWithPathParam;
    }

    // Test Cases
    public static void main(String[] args) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowDataStore(new WorkflowDataStore());
        workflow.getWorkflowDataStore().appendContext("version", "1.0");
        workflow.setStateMachine(new StateMachine());
        workflow.getStateMachine().setDefaultTimeout(120L);

        try {
            // Test Case 1: Valid path with valid context
            String url1 = "/v1/{$$.context.version}/trigger-Tordetro-bot/";
            System.out.println("Test Case 1: " + URLGenerator.resolveDynamicPathParameters(workflow, url1));

            // Test Case 2: Leading slash concatenation
            String url2 = "/{$$.context.version}/trigger-Tordetro-bot/";
            System.out.println("Test Case 2: " + URLGenerator.resolveDynamicPathParameters(workflow, url2));

            // Test Case 3: No dynamic parameters
            String url3 = "/V1/trigger-Tordetro-bot/";
            System.out.println("Test Case 3: " + URLGenerator.resolveDynamicPathParameters(workflow, url3));

            // Test Case 4: Null workflow (Should throw exception)
            try {
                System.out.println("Test Case 4: " + URLGenerator.resolveDynamicPathParameters(null, url1));
            } catch (IllegalArgumentException e) {
                System.out.println("Test Case 4 Expected Error: " + e.getMessage());
            }

            // Test Case 5: Null path (Should throw exception)
            try {
                System.out.println("Test Case 5: " + URLGenerator.resolveDynamicPathParameters(workflow, null));
            } catch (IllegalArgumentException e) {
                System.out.println("Test Case 5 Expected Error: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
