package com.tordetro.workflow.service;

/**
 * Reads parts of dynamic-parameter strings.
 */
public class StringExtractor {

    /**
     * The first path segment after "$$.", e.g. "crm_data" for "$$.crm_data.items[0].id"; null when
     * there is no "$$.".
     */
    public static String extractStringAfterDollarSigns(String value) {
        int start = value == null ? -1 : value.indexOf("$$.");
        if (start < 0) {
            return null;
        }
        return value.substring(start + 3).split("[.\\[]", 2)[0];
    }
}
