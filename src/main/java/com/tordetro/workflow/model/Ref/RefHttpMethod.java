package com.tordetro.workflow.model.Ref;

/**
 * HTTP methods of workflow REST and SOAP actions. Checks ignore case and give false for null.
 */
public class RefHttpMethod {

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static boolean isGet(String method) {
        return GET.equalsIgnoreCase(method);
    }
}
