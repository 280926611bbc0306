package com.tordetro.workflow.model.Ref;

/**
 * Custom function types: CODE holds the script itself, URL a presigned link to it. Checks ignore
 * case and give false for null.
 */
public class RefCustomFunctionType {

    public static final String CODE = "CODE";
    public static final String URL = "URL";

    public static boolean isUrl(String type) {
        return URL.equalsIgnoreCase(type);
    }
}
