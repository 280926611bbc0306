package com.tordetro.rule;

import org.json.simple.JSONObject;

/**
 * The profile queries of one column data type, read from its entry of tmplt_queries.profile. A
 * missing query stays null. The histogram entry is a query text, or for dates an object holding
 * one query per period (HLY, DLY, WLY, MLY, QLY, YLY).
 */
public class BaseProfileQueries {
    private static final String BASE_PRF = "BASE_PRF";
    private static final String CATEGORIES = "data_profile.cat_stats.categories";
    private static final String PATTERNS = "data_profile.pattern_stats.patterns";
    private static final String HISTOGRAMS = "data_profile.num_stats.histograms";

    private String basePrf;
    private String categories;
    private String patterns;
    private String histograms;
    private JSONObject histogramJson;

    public BaseProfileQueries(JSONObject queriesJson) {
        this.basePrf = text(queriesJson.get(BASE_PRF));
        this.categories = text(queriesJson.get(CATEGORIES));
        this.patterns = text(queriesJson.get(PATTERNS));
        Object histogram = queriesJson.get(HISTOGRAMS);
        if (histogram instanceof JSONObject) {
            this.histogramJson = (JSONObject) histogram;
        } else {
            this.histograms = text(histogram);
        }
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getBasePrf() {
        return basePrf;
    }

    public String getCategories() {
        return categories;
    }

    public String getPatterns() {
        return patterns;
    }

    public String getHistograms() {
        return histograms;
    }

    public JSONObject getHistogramJson() {
        return histogramJson;
    }

    /** Gives back the entry it was read from; missing queries are left out. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        putIfPresent(json, BASE_PRF, basePrf);
        putIfPresent(json, CATEGORIES, categories);
        putIfPresent(json, PATTERNS, patterns);
        putIfPresent(json, HISTOGRAMS, histogramJson != null ? histogramJson : histograms);
        return json;
    }

    private static void putIfPresent(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
