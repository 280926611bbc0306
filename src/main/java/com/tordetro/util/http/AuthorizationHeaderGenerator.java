package com.tordetro.util.http;

import com.tordetro.logger.CustomLogger;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;

import java.util.Base64;

/**
 * Utility class for generating HTTP authorization headers based on different
 * authentication blocks.
 */
public class AuthorizationHeaderGenerator {

    private static final CustomLogger logger = CustomLogger.getLogger(AuthorizationHeaderGenerator.class);

    /**
     * Generates a Basic Authorization header using the provided username and
     * password.
     * 
     * @param username The username for Basic authentication.
     * @param password The password for Basic authentication.
     * @return The Basic Authorization header string.
     */
    public static String generateBasicAuthorizationHeader(String username, String password) {
        String authorizationHeader = null;
        // A null username or password is joined as the text "null". getBytes() uses the platform
        // default charset, so non-ASCII credentials encode differently depending on the host.
        try {
            // Combine the username and password
            final String usernamePassword = username + ":" + password;

            // Encode the credentials to Base64
            final String base64Credentials = Base64.getEncoder().encodeToString(usernamePassword.getBytes());

            // Create the Basic Authorization header string
            authorizationHeader = "Basic " + base64Credentials;
        } catch (Exception e) {
            logger.error("Error generating basic authorization header", e);
        }
        // Returns null only if an exception was caught above. Callers must check for null before
        // setting the header.
        return authorizationHeader;
    }

    /**
     * Generates a Bearer Authorization header using a dynamic parameter token.
     * 
     * @param workflow  The workflow containing the context and session.
     * @param authValue The authentication value to fetch the dynamic parameter.
     * @return The Bearer Authorization header string.
     */
    public static String generateBearerAuthorizationHeader(Workflow workflow, String authValue) {
        String authorizationHeader = null;
        // If the fetched token is null, the concatenation produces "Bearer null" instead of
        // failing.
        try {
            // Fetch the dynamic auth token from the workflow context
            final String authToken = DynamicParamExtractor.fetchDynamicParam(workflow, authValue);

            // Create the Bearer Authorization header string
            authorizationHeader = "Bearer " + authToken;
        } catch (Exception e) {
            logger.error("Error generating bearer authorization header", e);
        }
        // Returns null when the token lookup throws.
        return authorizationHeader;
    }
}
