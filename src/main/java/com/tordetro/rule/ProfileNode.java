/*
 * Extends Node for profiling one table, adding the table it targets, optional WITH clause text,
 * per-column details, template queries and an optional table-level profile result. The constructor
 * lets Node parse the shared fields, then reads its own keys from the same JSONObject. toJSON
 * likewise starts from Node's output and adds the table fields, column details and profile result.
 */
package com.tordetro.rule;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProfileNode extends Node {

    protected String tableId;
    protected String tableName;
    protected String withSql;
    protected List<ColumnDetail> colDetails;
    protected TemplateQueries templateQueries;
    protected TableProfileOutput tblPrfOutput;

    public ProfileNode(JSONObject nodeJson) {
        super(nodeJson);
        JSONArray colDetailsJsonArray = (JSONArray) nodeJson.get("col_details");
        this.colDetails = ColumnDetail.getColumnDetailsFromJsonArray(colDetailsJsonArray);
        JSONObject templateQueriesJson = (JSONObject) nodeJson.get("tmplt_queries");
        this.templateQueries = new TemplateQueries(templateQueriesJson);

        // A missing tbl_id becomes the string "null", and a numeric id becomes its decimal text.
        this.tableId = String.valueOf(nodeJson.get("tbl_id"));
        // Both a missing key and a key mapped to null give null, while a non-string value would
        // fail the cast.
        this.tableName = nodeJson.containsKey("tbl_name") ? (String) nodeJson.get("tbl_name") : null;
        Object withSqlObj = nodeJson.get("with_sql");
        // toString accepts any JSON type, so a non-string value is kept as its text instead of
        // failing a cast.
        this.withSql = withSqlObj != null ? withSqlObj.toString() : null;
        JSONObject tblPrfOutputJson = (JSONObject) nodeJson.get("tbl_prf_output");
        // Without tbl_prf_output the field stays null; inside it, a missing count or URL becomes
        // the text "null".
        if (tblPrfOutputJson != null) {
            this.tblPrfOutput = new TableProfileOutput(
                    String.valueOf(tblPrfOutputJson.get("tbl_record_cnt")),
                    String.valueOf(tblPrfOutputJson.get("tbl_sample_url"))
            );
        }
    }

    @Override
    public JSONObject toJSON() {
        // Subclass keys are added onto the object Node builds, so a key with the same name here
        // overwrites Node's entry.
        JSONObject json = super.toJSON();
        json.put("tbl_id", this.tableId);
        json.put("tbl_name", this.tableName);
        json.put("with_sql", this.withSql);

        JSONArray colDetailsArray = new JSONArray();
        // Requires colDetails to be non-null, since iterating a null list throws
        // NullPointerException.
        for (ColumnDetail columnDetail : this.colDetails) {
            colDetailsArray.add(columnDetail.toJSON());
        }
        json.put("col_details", colDetailsArray);

        // The key is always written, holding a JSON null when there is no profile output.
        json.put("tbl_prf_output", this.tblPrfOutput != null ? this.tblPrfOutput.toJSON() : null);

        return json;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getWithSql() {
        return withSql;
    }

    public void setWithSql(String withSql) {
        this.withSql = withSql;
    }

    public List<ColumnDetail> getColDetails() {
        return colDetails;
    }

    public void setColDetails(List<ColumnDetail> colDetails) {
        this.colDetails = colDetails;
    }

    public TemplateQueries getTemplateQueries() {
        return templateQueries;
    }

    public void setTemplateQueries(TemplateQueries templateQueries) {
        this.templateQueries = templateQueries;
    }

    public TableProfileOutput getTblPrfOutput() {
        return tblPrfOutput;
    }

    public void setTblPrfOutput(TableProfileOutput tblPrfOutput) {
        this.tblPrfOutput = tblPrfOutput;
    }
}
