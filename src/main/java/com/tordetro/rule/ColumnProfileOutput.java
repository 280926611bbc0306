/*
 * Carries one column's profile: eight base statistics kept as text and three JSON objects for
 * category, histogram and pattern statistics. The JSON constructor takes the statistics from a
 * nested BASE_PRF object and takes the three objects from top-level keys. It sets to null any
 * statistic that StringUtils.isNumberNullOrEmpty accepts. toJSON writes one flat object, which
 * ColumnDetail embeds under prf_output.
 */
package com.tordetro.rule;

import com.tordetro.util.core.StringUtils;

import org.json.simple.JSONObject;

public class ColumnProfileOutput {

    private String countAll;
    private String blankCount;
    private String emptyCount;
    private String distinctCount;
    private String minValue;
    private String maxValue;
    private String minLength;
    private String maxLength;
    private JSONObject dist;
    private JSONObject hist;
    private JSONObject patr;

    /**
     * Stores each argument as given, without the isNumberNullOrEmpty check that the JSON
     * constructor applies.
     */
    public ColumnProfileOutput(String countAll, String blankCount, String emptyCount, String distinctCount, String minValue, String maxValue, String minLength, String maxLength, JSONObject dist, JSONObject hist, JSONObject patr) {
        this.countAll = countAll;
        this.blankCount = blankCount;
        this.emptyCount = emptyCount;
        this.distinctCount = distinctCount;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.dist = dist;
        this.hist = hist;
        this.patr = patr;
    }

    /**
     * jsonObject must be non-null and must hold BASE_PRF as a JSONObject. A missing BASE_PRF
     * leaves baseProfileQueryInfo null, and the first get on it throws NullPointerException.
     */
    public ColumnProfileOutput(JSONObject jsonObject) {
        JSONObject baseProfileQueryInfo = (JSONObject) jsonObject.get("BASE_PRF");
        // Each statistic is read twice and turned into text with String.valueOf before the check.
        // A missing key or a JSON null therefore reaches isNumberNullOrEmpty as the four-letter
        // text null, and a Long 42 arrives as "42". When the check returns true the field becomes
        // null; otherwise it holds that text.
        this.countAll = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("count_all")))) ? null : String.valueOf(baseProfileQueryInfo.get("count_all"));
        this.blankCount = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("count_blanks")))) ? null : String.valueOf(baseProfileQueryInfo.get("count_blanks"));
        this.emptyCount = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("count_empty")))) ? null : String.valueOf(baseProfileQueryInfo.get("count_empty"));
        this.distinctCount = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("count_distinct")))) ? null : String.valueOf(baseProfileQueryInfo.get("count_distinct"));
        this.minValue = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("min_value")))) ? null : String.valueOf(baseProfileQueryInfo.get("min_value"));
        this.maxValue = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("max_value")))) ? null : String.valueOf(baseProfileQueryInfo.get("max_value"));
        this.minLength = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("min_length")))) ? null : String.valueOf(baseProfileQueryInfo.get("min_length"));
        this.maxLength = (StringUtils.isNumberNullOrEmpty(String.valueOf(baseProfileQueryInfo.get("max_length")))) ? null : String.valueOf(baseProfileQueryInfo.get("max_length"));
        // json-simple's get is a plain map lookup, so these dotted names are single keys at the
        // top level of jsonObject, not paths into nested objects. A missing key leaves the field
        // null, and a value that is not a JSONObject throws ClassCastException.
        this.dist = (JSONObject) jsonObject.get("data_profile.cat_stats.categories");
        this.hist = (JSONObject) jsonObject.get("data_profile.num_stats.histograms");
        this.patr = (JSONObject) jsonObject.get("data_profile.pattern_stats.patterns");
    }

    /**
     * Statistics read as count_blanks, count_empty and count_distinct are written as blank_cnt,
     * empty_cnt and dist_cnt. The three objects go out as dist, hist and patr. Null fields appear
     * as explicit nulls.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("count_all", this.countAll);
        jsonObject.put("blank_cnt", this.blankCount);
        jsonObject.put("empty_cnt", this.emptyCount);
        jsonObject.put("dist_cnt", this.distinctCount);
        jsonObject.put("min_value", this.minValue);
        jsonObject.put("max_value", this.maxValue);
        jsonObject.put("min_length", this.minLength);
        jsonObject.put("max_length", this.maxLength);
        jsonObject.put("dist", this.dist);
        jsonObject.put("hist", this.hist);
        jsonObject.put("patr", this.patr);
        return jsonObject;
    }

    public String getCountAll() {
        return countAll;
    }

    public void setCountAll(String countAll) {
        this.countAll = countAll;
    }

    public String getBlankCount() {
        return blankCount;
    }

    public void setBlankCount(String blankCount) {
        this.blankCount = blankCount;
    }

    public String getEmptyCount() {
        return emptyCount;
    }

    public void setEmptyCount(String emptyCount) {
        this.emptyCount = emptyCount;
    }

    public String getDistinctCount() {
        return distinctCount;
    }

    public void setDistinctCount(String distinctCount) {
        this.distinctCount = distinctCount;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getMinLength() {
        return minLength;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public JSONObject getDist() {
        return dist;
    }

    public void setDist(JSONObject dist) {
        this.dist = dist;
    }

    public JSONObject getHist() {
        return hist;
    }

    public void setHist(JSONObject hist) {
        this.hist = hist;
    }

    public JSONObject getPatr() {
        return patr;
    }

    public void setPatr(JSONObject patr) {
        this.patr = patr;
    }
}
