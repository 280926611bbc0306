/*
 * Models one query against a source along with its run results: status, error message, counts,
 * output rows and comma-separated column lists. It is built from positional arguments or from a
 * JSON object, and toJSON writes the fields back under the same snake_case keys. The four
 * column-list fields are never null after construction. From JSON, an empty attr_cols falls back
 * to the order-preserving, de-duplicated merge of key_cols and additional_cols.
 * getSqlQueryByQueryId looks a query up by id, ignoring case.
 */
package com.tordetro.rule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SqlQuery {
	private String qryId;
	private String srcId;
	private String qryType;
	private String sqlText;
	private JSONArray qryOutput;
	private int qryExecSeq;
	private int recordLimit;
	private String qryErrorMsg;
	private boolean postBackJson;
	private String qryExecStatus;
	private int qryResultCnt;
	private int totalCnt;
	private String attributeColumns;
	private String metricColumns;
	private String columnseq;
	private Integer newExceptionCount;
	private String exceptionHistoryRemark;
	private String keyColumns;
	private String additionalColumns;

	public SqlQuery(String qryId, String srcId, String qryType, String sqlText, JSONArray qryOutput, int qryExecSeq,
	                int recordLimit, String qryErrorMsg, boolean postBackJson, String qryExecStatus, int qryResultCnt,
	                int totalCnt, String attributeColumns, String metricColumns) {
		// Key and additional columns are passed as null, which the full constructor turns into "".
		this(qryId,srcId,qryType,sqlText,qryOutput,qryExecSeq,recordLimit,qryErrorMsg,postBackJson,qryExecStatus,qryResultCnt,totalCnt,attributeColumns,metricColumns,null,null);
	}
	public SqlQuery(String qryId, String srcId, String qryType, String sqlText, JSONArray qryOutput, int qryExecSeq,
			int recordLimit, String qryErrorMsg, boolean postBackJson, String qryExecStatus, int qryResultCnt,
			int totalCnt, String attributeColumns, String metricColumns,String keyColumns,String additionalColumns) {
		super();
		this.qryId = qryId;
		this.srcId = srcId;
		this.qryType = qryType;
		this.sqlText = sqlText;
		this.qryOutput = qryOutput;
		this.qryExecSeq = qryExecSeq;
		this.recordLimit = recordLimit;
		this.qryErrorMsg = qryErrorMsg;
		this.postBackJson = postBackJson;
		this.qryExecStatus = qryExecStatus;
		this.qryResultCnt = qryResultCnt;
		this.totalCnt = totalCnt;
		// Null column lists become "", so callers can use string methods on them without null
		// checks.
		this.attributeColumns = (attributeColumns != null) ? attributeColumns : "";
		this.metricColumns = (metricColumns != null) ? metricColumns : "";
		this.keyColumns = keyColumns != null ? keyColumns : "";
		this.additionalColumns = additionalColumns != null ? additionalColumns : "";
		// The exception count starts null and the remark empty. Only the setters change them.
		this.newExceptionCount=null;
		this.exceptionHistoryRemark ="";
	}
	@Override
	public SqlQuery clone() {
		// The copy goes through the full constructor, so it shares the same qryOutput array.
		// columnseq is not carried over, and the exception count and remark are reset to null and
		// "".
		return new SqlQuery(this.qryId, this.srcId, this.qryType, this.sqlText, this.qryOutput, this.qryExecSeq,
				this.recordLimit, this.qryErrorMsg, this.postBackJson, this.qryExecStatus, this.qryResultCnt,
				this.totalCnt, this.attributeColumns, this.metricColumns,this.keyColumns,this.additionalColumns);
	}

	public SqlQuery(JSONObject sqlQuery) {
		// String.valueOf turns a missing qry_id or src_id into the text "null", not a null
		// reference.
		this.qryId = String.valueOf(sqlQuery.get("qry_id"));
		this.srcId = String.valueOf(sqlQuery.get("src_id"));
		this.qryType = sqlQuery.get("qry_type") != null ? (String) sqlQuery.get("qry_type") : "";
		this.sqlText = sqlQuery.get("sql_text") != null ? (String) sqlQuery.get("sql_text") : "";
		// containsKey only tests presence, so a key mapped to null yields a null output array, not
		// an empty one.
		this.qryOutput = sqlQuery.containsKey("qry_output") ? (JSONArray) sqlQuery.get("qry_output")
				: new JSONArray();
		// qry_exec_seq and record_limit must be present as Longs, or unboxing throws.
		// post_back_json below must be a present Boolean for the same reason.
		this.qryExecSeq = (int) (long) sqlQuery.get("qry_exec_seq");
		this.recordLimit = (int) (long) sqlQuery.get("record_limit");
		this.qryErrorMsg = (String) sqlQuery.get("qry_error_msg");
		this.postBackJson = (Boolean) sqlQuery.get("post_back_json");
		this.qryExecStatus = String.valueOf(sqlQuery.get("qry_exec_status"));
		// Counts go through their string form, so both Long values and numeric strings parse. A
		// missing key gives 0, and non-integer text throws NumberFormatException.
		this.qryResultCnt = sqlQuery.containsKey("qry_result_cnt") ? Integer.parseInt(String.valueOf(sqlQuery.get("qry_result_cnt"))) : 0;
		this.totalCnt = sqlQuery.containsKey("total_count") ? Integer.parseInt(String.valueOf(sqlQuery.get("total_count"))) : 0;
		this.keyColumns = extractCsv(sqlQuery, "key_cols");
		this.additionalColumns = extractCsv(sqlQuery, "additional_cols");
		String attrCsv = extractCsv(sqlQuery, "attr_cols");
		this.metricColumns = extractCsv(sqlQuery, "mtr_cols");
		// Example: with attr_cols absent, key_cols "id, region" and additional_cols
		// "region,amount", the attribute columns become "id,region,amount".
		this.attributeColumns = attrCsv.isEmpty() ? mergeCsv(this.keyColumns, this.additionalColumns) : attrCsv;
	}

	public static List<SqlQuery> getSqlQueriesFromJsonArray(JSONArray sqlQueriesJson) {
		List<SqlQuery> sqlQueries = new ArrayList<SqlQuery>();
		// Every element must be a JSONObject. One bad element throws ClassCastException and no
		// list is returned.
		sqlQueriesJson.forEach(sqlQueryObj -> sqlQueries.add(new SqlQuery((JSONObject) sqlQueryObj)));
		return sqlQueries;
	}

	public String getQryId() {
		return qryId;
	}

	public void setQryId(String qryId) {
		this.qryId = qryId;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public String getQryType() {
		return qryType;
	}

	public void setQryType(String qryType) {
		this.qryType = qryType;
	}

	public String getSqlText() {
		return sqlText;
	}

	public void setSqlText(String sqlText) {
		this.sqlText = sqlText;
	}

	public JSONArray getQryOutput() {
		return qryOutput;
	}

	public void setQryOutput(JSONArray qryOutput) {
		this.qryOutput = qryOutput;
	}

	public int getQryExecSeq() {
		return qryExecSeq;
	}

	public void setQryExecSeq(int qryExecSeq) {
		this.qryExecSeq = qryExecSeq;
	}

	public int getQryResultCnt() {
		return qryResultCnt;
	}

	public void setQryResultCnt(int qryResultCnt) {
		this.qryResultCnt = qryResultCnt;
	}

	public int getTotalCnt() {
		return totalCnt;
	}

	public void setTotalCnt(int totalCnt) {
		this.totalCnt = totalCnt;
	}

	public int getRecordLimit() {
		return recordLimit;
	}

	public void setRecordLimit(int recordLimit) {
		this.recordLimit = recordLimit;
	}

	public String getQryErrorMsg() {
		return qryErrorMsg;
	}

	public void setQryErrorMsg(String qryErrorMsg) {
		this.qryErrorMsg = qryErrorMsg;
	}

	public boolean isPostBackJson() {
		return postBackJson;
	}

	public void setPostBackJson(boolean postBackJson) {
		this.postBackJson = postBackJson;
	}

	public String getQryExecStatus() {
		return qryExecStatus;
	}

	public void setQryExecStatus(String qryExecStatus) {
		this.qryExecStatus = qryExecStatus;
	}

	public String getAttributeColumns() {
		return attributeColumns;
	}

	public void setAttributeColumns(String attributeColumns) {
		this.attributeColumns = attributeColumns;
	}

	public String getKeyColumns() {
		return keyColumns;
	}

	public void setKeyColumns(String keyColumns) {
		this.keyColumns = keyColumns;
	}

	public String getAdditionalColumns() {
		return additionalColumns;
	}

	public void setAdditionalColumns(String additionalColumns) {
		this.additionalColumns = additionalColumns;
	}

	public String getMetricColumns() {
		return metricColumns;
	}

	public void setMetricColumns(String metricColumns) {
		this.metricColumns = metricColumns;
	}

	public String getColumnseq() {
		return columnseq;
	}

	public void setColumnseq(String columnseq) {
		this.columnseq = columnseq;
	}

	public Integer getNewExceptionCount() {
		return newExceptionCount;
	}

	public void setNewExceptionCount(Integer newExceptionCount) {
		this.newExceptionCount = newExceptionCount;
	}

	public String getExceptionHistoryRemark() {
		return exceptionHistoryRemark;
	}

	public void setExceptionHistoryRemark(String exceptionHistoryRemark) {
		this.exceptionHistoryRemark = exceptionHistoryRemark;
	}

	public static SqlQuery getSqlQueryByQueryId(String queryId, List<SqlQuery> sqlQueries) {
		SqlQuery requiredSqlQuery = null;
		for (SqlQuery sqlQuery : sqlQueries) {
			// Ids are compared ignoring case and the first match wins. With no match, or a null
			// queryId (equalsIgnoreCase(null) is false), the result is null.
			if (sqlQuery.getQryId().equalsIgnoreCase(queryId)) {
				requiredSqlQuery = sqlQuery;
				break;
			}
		}

		return requiredSqlQuery;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("qry_id", this.qryId);
		json.put("src_id", this.srcId);
		json.put("qry_type", this.qryType);
		json.put("sql_text", this.sqlText);
		json.put("qry_output", this.qryOutput);
		json.put("qry_exec_seq", this.qryExecSeq);
		json.put("record_limit", this.recordLimit);
		json.put("qry_error_msg", this.qryErrorMsg);
		json.put("post_back_json", this.postBackJson);
		json.put("qry_exec_status", this.qryExecStatus);
		json.put("qry_result_cnt", this.qryResultCnt);
		json.put("total_count", this.totalCnt);
		json.put("attr_cols", this.attributeColumns);
		json.put("mtr_cols", this.metricColumns);
		json.put("key_cols", this.keyColumns);
		json.put("additional_cols", this.additionalColumns);
		// col_seq stays null unless setColumnseq was called, since no constructor sets it.
		json.put("col_seq", this.columnseq);
		json.put("new_exp_count", this.newExceptionCount);
		json.put("exp_hist_rmk", this.exceptionHistoryRemark);
		return json;
	}

	/**
	 * Non-string values are converted with String.valueOf and trimmed. A missing or null value
	 * gives "".
	 */
	private static String extractCsv(JSONObject sqlQuery, String key) {
		Object value = sqlQuery.get(key);
		return value != null ? String.valueOf(value).trim() : "";
	}

	/**
	 * Returns the union of both lists' entries in first-seen order, or "" when both are empty.
	 */
	private static String mergeCsv(String first, String second) {
		if ((first == null || first.isEmpty()) && (second == null || second.isEmpty())) {
			return "";
		}

		// LinkedHashSet keeps insertion order and drops repeats. The comparison is case-sensitive,
		// so "ID" and "id" are both kept.
		LinkedHashSet<String> values = new LinkedHashSet<String>();
		addCsvSegments(values, first);
		addCsvSegments(values, second);
		return String.join(",", values);
	}

	private static void addCsvSegments(Set<String> target, String csv) {
		if (csv == null || csv.isEmpty()) {
			return;
		}

		// Segments are trimmed and blank ones dropped. For example, " a,,b ,a" adds a and b.
		String[] parts = csv.split(",");
		for (String part : parts) {
			String trimmed = part != null ? part.trim() : null;
			if (trimmed != null && !trimmed.isEmpty()) {
				target.add(trimmed);
			}
		}
	}

}
