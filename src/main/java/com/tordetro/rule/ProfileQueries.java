/*
 * Groups profiling queries by column data type under four fixed codes: BOL, DTE, NUM and STR. The
 * JSON constructor fills only the types whose code appears as a key and leaves the others null.
 * toJSON writes back only the non-null types, so its key set mirrors what was parsed or set.
 * getQueries lets callers pick a group by code string instead of calling the typed getters.
 */
package com.tordetro.rule;

import org.json.simple.JSONObject;

public class ProfileQueries {
    private BaseProfileQueries booleanQueries;
    private BaseProfileQueries dateQueries;
    private BaseProfileQueries numberQueries;
    private BaseProfileQueries stringQueries;

    public ProfileQueries(BaseProfileQueries booleanQueries, BaseProfileQueries dateQueries, BaseProfileQueries numberQueries, BaseProfileQueries stringQueries) {
        this.booleanQueries = booleanQueries;
        this.dateQueries = dateQueries;
        this.numberQueries = numberQueries;
        this.stringQueries = stringQueries;
    }

    public ProfileQueries(JSONObject profileQueriesJson) {
        // Each code is optional, and a value that is not a JSON object would fail the cast.
        if (profileQueriesJson.containsKey("BOL")) {
            this.booleanQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("BOL"));
        }
        if (profileQueriesJson.containsKey("DTE")) {
            this.dateQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("DTE"));
        }
        if (profileQueriesJson.containsKey("NUM")) {
            this.numberQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("NUM"));
        }
        if (profileQueriesJson.containsKey("STR")) {
            this.stringQueries = new BaseProfileQueries((JSONObject) profileQueriesJson.get("STR"));
        }
    }

    // Returns the queries for a data type code (BOL, DTE, NUM, STR), or null if unknown
    public BaseProfileQueries getQueries(String type){
        // Matching is exact and case-sensitive, so "num" returns null while "NUM" returns
        // numberQueries, and a null type throws NullPointerException from the string switch. A
        // null result can also mean the code is known but its group was never set.
        switch (type) {
            case "BOL":
                return this.booleanQueries;
            case "DTE":
                return this.dateQueries;
            case "NUM":
                return this.numberQueries;
            case "STR":
                return this.stringQueries;
            default:
                return null;
        }
    }

    public BaseProfileQueries getBooleanQueries() {
        return booleanQueries;
    }

    public void setBooleanQueries(BaseProfileQueries booleanQueries) {
        this.booleanQueries = booleanQueries;
    }

    public BaseProfileQueries getDateQueries() {
        return dateQueries;
    }

    public void setDateQueries(BaseProfileQueries dateQueries) {
        this.dateQueries = dateQueries;
    }

    public BaseProfileQueries getNumberQueries() {
        return numberQueries;
    }

    public void setNumberQueries(BaseProfileQueries numberQueries) {
        this.numberQueries = numberQueries;
    }

    public BaseProfileQueries getStringQueries() {
        return stringQueries;
    }

    public void setStringQueries(BaseProfileQueries stringQueries) {
        this.stringQueries = stringQueries;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Null groups are skipped rather than written as JSON null, so the output holds keys only
        // for groups that are set.
        if (this.booleanQueries != null) {
            json.put("BOL", this.booleanQueries.toJSON());
        }
        if (this.dateQueries != null) {
            json.put("DTE", this.dateQueries.toJSON());
        }
        if (this.numberQueries != null) {
            json.put("NUM", this.numberQueries.toJSON());
        }
        if (this.stringQueries != null) {
            json.put("STR", this.stringQueries.toJSON());
        }
        return json;
    }
}
