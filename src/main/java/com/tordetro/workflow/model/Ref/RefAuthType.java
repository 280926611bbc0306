/*
 * Holds the accepted authentication type names and case-insensitive checks against them; a null
 * argument matches nothing because the constant is the receiver of equalsIgnoreCase.
 */
package com.tordetro.workflow.model.Ref;

/**
 * Centralised reference class for authentication types.
 */
public class RefAuthType {

    public static final String API_KEY = "API_KEY";
    public static final String BASIC = "BASIC";
    public static final String BEARER = "BEARER";
    public static final String LOGIN = "LOGIN";
    public static final String CUSTOM_AUTH = "CUSTOM_AUTH";

    public static boolean isApiKey(String authType) {
        return API_KEY.equalsIgnoreCase(authType);
    }

    public static boolean isBasic(String authType) {
        return BASIC.equalsIgnoreCase(authType);
    }

    public static boolean isBearer(String authType) {
        return BEARER.equalsIgnoreCase(authType);
    }

    /**
     * LOGIN and CUSTOM_AUTH count as the same kind, so "custom_auth" also returns true.
     */
    public static boolean isLogin(String authType) {
        return LOGIN.equalsIgnoreCase(authType) || CUSTOM_AUTH.equalsIgnoreCase(authType);
    }
}
