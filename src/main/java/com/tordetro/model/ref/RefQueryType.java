package com.tordetro.model.ref;

/**
 * Query type codes: the column base profile query, the date column data type whose histogram is
 * built per period, and the "other" rule queries. A null queryType returns false.
 */
public class RefQueryType {
    public final static String BASE_PROFILE = "BASE_PRF";
    public final static String DATE = "DTE";
    public final static String OTHER = "OTH";

    public static boolean isBaseProfileQuery(String queryType) {
        return BASE_PROFILE.equalsIgnoreCase(queryType);
    }

    public static boolean isDateProfileQuery(String queryType) {
        return DATE.equalsIgnoreCase(queryType);
    }

    public static boolean isOtherQuery(String queryType) {
        return OTHER.equalsIgnoreCase(queryType);
    }
}
