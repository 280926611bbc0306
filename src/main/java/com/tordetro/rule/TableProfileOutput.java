/*
 * Holds a table's record count and sample URL as strings, read from and written to JSON under
 * tbl_record_cnt and tbl_sample_url. The JSON constructor converts any value type with
 * String.valueOf.
 */
package com.tordetro.rule;

import org.json.simple.JSONObject;

public class TableProfileOutput {

	private String recordCount;
	private String sampleUrl;

	public TableProfileOutput(String recordCount, String sampleUrl) {
		super();
		this.recordCount = recordCount;
		this.sampleUrl = sampleUrl;
	}

	public TableProfileOutput(JSONObject jsonObject) {
		// A null object or an absent key leaves the field null. toJSON then still writes that key,
		// with a null value.
		if(jsonObject != null) {
			this.recordCount = getStringValue(jsonObject, "tbl_record_cnt");
			this.sampleUrl = getStringValue(jsonObject, "tbl_sample_url");
		}
	}

	private String getStringValue(JSONObject jsonObject, String key) {
		Object value = jsonObject.get(key);
		return value != null ? String.valueOf(value) : null;
	}

	public String getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(String recordCount) {
		this.recordCount = recordCount;
	}

	public String getSampleUrl() {
		return sampleUrl;
	}

	public void setSampleUrl(String sampleUrl) {
		this.sampleUrl = sampleUrl;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("tbl_record_cnt", recordCount);
		json.put("tbl_sample_url", sampleUrl);
		return json;
	}

}
