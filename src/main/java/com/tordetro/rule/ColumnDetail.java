/*
 * Holds one column's identity, position, data type, masking flag and profiling outcome, and
 * converts it to and from json-simple objects. Two readers build instances from JSON. The object
 * constructor casts each value to its expected type. getColumnDetailsFromJsonArray converts values
 * to text with String.valueOf and accepts col_seq only when it is a Long. toJSON writes the same
 * key names the readers accept, and findColumnById searches a list built either way. Profiling
 * statistics are delegated to ColumnProfileOutput, read from and written under the prf_output key.
 */
package com.tordetro.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ColumnDetail {

    private String colId;
    private String srcId;
    private Integer colSeq;
    private String colName;
    private ColumnProfileOutput prfOutput;
    private String prfStatus;
    private String prfErrorMsg;
    private String colDataType;
    private Boolean isColumnMasked;

    /**
     * Stores every argument as given, with no checks; getColumnDetailsFromJsonArray builds each
     * element through this constructor.
     */
    public ColumnDetail(String colId, String srcId, Integer colSeq, String colName, ColumnProfileOutput prfOutput, String prfStatus, String prfErrorMsg, String colDataType, Boolean isColumnMasked) {
        this.colId = colId;
        this.srcId = srcId;
        this.colSeq = colSeq;
        this.colName = colName;
        this.prfOutput = prfOutput;
        this.prfStatus = prfStatus;
        this.prfErrorMsg = prfErrorMsg;
        this.colDataType = colDataType;
        this.isColumnMasked = isColumnMasked;
    }

    /**
     * Absent keys leave fields null, except is_col_masked, which falls back to false. A non-null
     * col_seq must be a Long, as json-simple parses integers, and intValue keeps only its low 32
     * bits.
     */
    public ColumnDetail(JSONObject columnJson) {
        this.colId = columnJson.containsKey("col_id") ? (String) columnJson.get("col_id") : null;
        this.srcId = columnJson.containsKey("src_id") ? (String) columnJson.get("src_id") : null;
        this.colSeq = columnJson.get("col_seq") != null ? ((Long) columnJson.get("col_seq")).intValue() : null;
        this.colName = columnJson.containsKey("col_name") ? (String) columnJson.get("col_name") : null;
        // An explicit JSON null under is_col_masked is kept as null, because the key is present;
        // only a missing key yields false.
        this.isColumnMasked = columnJson.containsKey("is_col_masked") ? (Boolean) columnJson.get("is_col_masked") : false;
        // Unlike the string fields, this tests the value rather than the key. A present null
        // therefore skips the ColumnProfileOutput parse, which would fail calling get on a null
        // object.
        this.prfOutput = columnJson.get("prf_output") != null ? new ColumnProfileOutput((JSONObject) columnJson.get("prf_output")) : null;
        this.prfStatus = columnJson.containsKey("prf_status") ? (String) columnJson.get("prf_status") : null;
        this.prfErrorMsg = columnJson.containsKey("prf_error_msg") ? (String) columnJson.get("prf_error_msg") : null;
        this.colDataType = columnJson.containsKey("col_data_type") ? (String) columnJson.get("col_data_type") : null;
    }

    /**
     * A null array yields an empty list. Every element must be a JSONObject, or the cast throws
     * ClassCastException and no list is returned.
     */
    public static List<ColumnDetail> getColumnDetailsFromJsonArray(JSONArray colDetailsJsonArray) {
        List<ColumnDetail> columnDetails = new ArrayList<>();

        if (colDetailsJsonArray != null) {
            for (Object obj : colDetailsJsonArray) {
                JSONObject colDetailJson = (JSONObject) obj;
                String colId = String.valueOf(colDetailJson.getOrDefault("col_id", null));
                String srcId = String.valueOf(colDetailJson.getOrDefault("src_id", null));
                // The instanceof test tolerates a missing col_seq or one of another type, such as
                // a Double parsed from 3.0, and leaves colSeq null. The object constructor's cast
                // would throw in that case.
                Integer colSeq = (colDetailJson.get("col_seq") instanceof Long) ? ((Long) colDetailJson.get("col_seq")).intValue() : null;
                String colName = String.valueOf(colDetailJson.getOrDefault("col_name", null));
                // Boolean.valueOf on the text gives true only for true in any letter case. A JSON
                // string "TRUE" yields true, while "yes", false or a missing key all yield false.
                boolean isColumnMasked = Boolean.valueOf(String.valueOf(colDetailJson.getOrDefault("is_col_masked", null)));
                ColumnProfileOutput prfOutput = colDetailJson.get("prf_output") != null ? new ColumnProfileOutput((JSONObject) colDetailJson.get("prf_output")) : null;
                String prfStatus = String.valueOf(colDetailJson.getOrDefault("prf_status", null));
                String prfErrorMsg = String.valueOf(colDetailJson.getOrDefault("prf_error_msg", null));
                String colDataType = String.valueOf(colDetailJson.getOrDefault("col_data_type", null));

                ColumnDetail columnDetail = new ColumnDetail(colId, srcId, colSeq, colName, prfOutput, prfStatus, prfErrorMsg, colDataType, isColumnMasked);
                columnDetails.add(columnDetail);
            }
        }

        return columnDetails;
    }

    /**
     * Scans the whole list without stopping, so when several columns share the id the last one
     * wins, and null comes back when none match. colId must not be null, because equals is called
     * on it.
     */
    public static ColumnDetail findColumnById(String colId, List<ColumnDetail> columnDetails) {
        ColumnDetail requiredColumnDetails = null;
        for (ColumnDetail columnDetail : columnDetails) {
            if (colId.equals(columnDetail.getColId())) {
                requiredColumnDetails = columnDetail;
            }
        }
        return requiredColumnDetails;
    }

    /**
     * colSeq is put as an Integer, which json-simple parses back as a Long; both readers then
     * narrow it with intValue. A null prfOutput is written as an explicit null rather than being
     * omitted.
     */
    public JSONObject toJSON() {
        JSONObject columnJson = new JSONObject();
        columnJson.put("col_id", this.colId);
        columnJson.put("src_id", this.srcId);
        columnJson.put("col_seq", this.colSeq);
        columnJson.put("col_name", this.colName);
        columnJson.put("is_col_masked", this.isColumnMasked);
        columnJson.put("prf_output", this.prfOutput != null ? this.prfOutput.toJSON() : null);
        columnJson.put("prf_status", this.prfStatus);
        columnJson.put("prf_error_msg", this.prfErrorMsg);
        columnJson.put("col_data_type",this.colDataType);
        return columnJson;
    }

    public String getColId() {
        return colId;
    }

    public void setColId(String colId) {
        this.colId = colId;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public Integer getColSeq() {
        return colSeq;
    }

    public void setColSeq(Integer colSeq) {
        this.colSeq = colSeq;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public Boolean getIsColumnMasked() {
        return isColumnMasked;
    }

    public void setIsColumnMasked(Boolean masked) {
        isColumnMasked = masked;
    }

    public ColumnProfileOutput getPrfOutput() {
        return prfOutput;
    }

    public void setPrfOutput(ColumnProfileOutput prfOutput) {
        this.prfOutput = prfOutput;
    }

    public String getPrfStatus() {
        return prfStatus;
    }

    public void setPrfStatus(String prfStatus) {
        this.prfStatus = prfStatus;
    }

    public String getPrfErrorMsg() {
        return prfErrorMsg;
    }

    public void setPrfErrorMsg(String prfErrorMsg) {
        this.prfErrorMsg = prfErrorMsg;
    }

    public String getColDataType() {
        return colDataType;
    }

    public void setColDataType(String colDataType) {
        this.colDataType = colDataType;
    }
}
