package com.tordetro.util.json;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.io.GzipUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Utility class for JSON processing and conversion operations.
 * Provides methods for JSON parsing, serialization, deserialization, and various JSON manipulations.
 * Includes specialized functionality for SQL result conversion and JSON path extraction.
 */
public class JsonUtil {
    private static final CustomLogger logger = CustomLogger.getLogger(JsonUtil.class);
    private static final Gson GSON = new Gson();

    /**
     * This counts every row seen in the last conversion, including rows past the limit.
     * ResultSet2JSONObject resets it, and updateJsonWithResult and limitRunJsonObject read it
     * later. The conversion state lives in instance fields that each call changes without
     * synchronization.
     */
    private Long resultSetCounter = 0l;

    /**
     * preserveKeysOrder appends to this list without clearing it first. getOrderedObject uses the
     * list to set the key order of limited rows.
     */
    private List<String> orderedKeysList = new ArrayList<String>();

    JSONArray orderedKeysListWithTypes = new JSONArray();

    /**
     * This caps the rows copied into results, but not the rows counted.
     * updateRunResultOrRunJson can replace it, and the new value then stays on this
     * instance.
     */
    private Long maxResultToJsonLimit = 200000l;

    /**
     * This applies only to row keys in non-analytics mode. keysOrder always keeps the labels in
     * their original case.
     */
    private Boolean keyToLowercase = true;

    /**
     * Converts a ResultSet to JSON object
     * @param rs ResultSet to convert
     * @return JSON object representation
     * @throws JSONException If conversion fails
     */
    public final JSONObject ResultSet2JSONObject(ResultSet rs, boolean isAnalyticsQuery) throws JSONException {
        long help_createJSON_startTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonObjectArray = new JSONArray();
        JSONObject map = new JSONObject();
        JSONArray errors = new JSONArray();

        // The counter and the key order lists are reset here, so each call reports only its own
        // columns.
        resultSetCounter = 0l;
        orderedKeysList = new ArrayList<String>();
        orderedKeysListWithTypes = new JSONArray();
        int recordLimit = 200000;
        ResultSetMetaData rsmd = null;
        String columnName = null;
        String columnValue = null;

        try {
            try {
                rsmd = rs.getMetaData();

                if (isAnalyticsQuery)
                    preserveKeysOrderWithTypes(rsmd);
                else
                    preserveKeysOrder(rsmd);

                convertLimitedResultSetToJson(rsmd, rs, jsonObjectArray, map, isAnalyticsQuery);
            }
            catch(Exception e)
            {
                logger.error("Error converting limited result set to JSON", e);
                setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString(), errors);
                // rsmd may still be null at this point. The callee fetches the metadata again for
                // each row before using it. It also starts with next(), so the row that failed is
                // skipped and the rows already added are kept.
                convertnextRowsToJsonObject(rsmd, rs, jsonObjectArray, map, isAnalyticsQuery);
            }

            jsonObject.put("results", jsonObjectArray);
            jsonObject.put("resultCount", resultSetCounter);
            jsonObject.put("errors", errors);
            // In analytics mode this holds {colId, colName, colType} objects; otherwise it holds
            // plain column labels.
            jsonObject.put("keysOrder", isAnalyticsQuery ? orderedKeysListWithTypes : orderedKeysList);
        }
        catch (Exception e)
        {
            // When the outer block fails, the result uses the keys "result" and "error" instead of
            // results, resultCount and keysOrder.
            jsonObject.put("result", "failure");
            jsonObject.put("error", e.getMessage());
            logger.error("Exception while converting ResultSet to JSON object", e);
        }

        long help_createJSON_endTime = System.currentTimeMillis();
        return jsonObject;
    }

    /**
     * Preserves the order of columns from ResultSet metadata
     * @param rsmd ResultSet metadata
     * @return List of column names in order
     * @throws Exception If operation fails
     */
    public List<String> preserveKeysOrder(ResultSetMetaData rsmd) throws Exception {
        // JDBC column indexes start at 1, hence i+1.
        for (int i = 0; i < rsmd.getColumnCount(); i++)
            orderedKeysList.add(rsmd.getColumnLabel(i+1));

        return orderedKeysList;
    }

    /**
     * Preserves column order with type information from ResultSet metadata
     * @param rsmd ResultSet metadata
     * @return JSONArray with column order and type information
     * @throws Exception If operation fails
     */
    public JSONArray preserveKeysOrderWithTypes(ResultSetMetaData rsmd) throws Exception {
        for (int i = 1; i <= rsmd.getColumnCount(); i++)
        {
            // Put the columns in order with colId, colName and colType
            JSONObject colObject = new JSONObject();
            // colId is the 1-based JDBC column index.
            colObject.put("colId", i);
            colObject.put("colName", rsmd.getColumnLabel(i));
            colObject.put("colType", rsmd.getColumnTypeName(i));

            orderedKeysListWithTypes.add(colObject);
        }

        return orderedKeysListWithTypes;
    }

    /**
     * Adds an error message to the JSON array
     * @param errorString Error message to add
     * @param errors JSONArray to store errors
     */
    public void setErrorMessage(String errorString,JSONArray errors){
        try {
            JSONObject error=new JSONObject();
            int firstColonIndex=errorString.indexOf(":");
            int secondColonIndex=errorString.indexOf(":",firstColonIndex+1);
            error.put("error",errorString);
            errors.add(errorString);
        } catch (Exception e) {
            logger.error("Exception: ", e);
        }
    }

    /**
     * Converts all rows from ResultSet to JSON array
     * @param rsmd ResultSet metadata
     * @param resultRow ResultSet to convert
     * @param jsonObjectArray Array to store JSON objects
     * @param isAnalyticsQuery Whether this is an analytics query
     * @throws Exception If conversion fails
     */
    public void convertResultSetToJson(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray, boolean isAnalyticsQuery) throws Exception {
        // The do-while converts the current row before calling next(), so the cursor must already
        // be on a row. Unlike the limited variants, this one puts no cap on the rows added.
        do {
            rsmd = resultRow.getMetaData();

            jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));
            resultSetCounter++;
        } while(resultRow.next());
    }

    /**
     * Converts JSON string to Python-friendly format
     * @param jsonString JSON string to convert
     * @return Python-friendly JSON string
     */
    public static String convertToPythonFriendlyJson(String jsonString) {
        StringBuilder out = new StringBuilder(jsonString.length());
        boolean inString = false;
        for (int i = 0; i < jsonString.length(); i++) {
            char c = jsonString.charAt(i);
            if (inString) {
                out.append(c);
                if (c == '\\' && i + 1 < jsonString.length())
                    out.append(jsonString.charAt(++i));
                else if (c == '"')
                    inString = false;
            } else if (c == '"') {
                inString = true;
                out.append(c);
            } else if (jsonString.startsWith("null", i)) {
                out.append("None");
                i += 3;
            } else if (jsonString.startsWith("true", i)) {
                out.append("True");
                i += 3;
            } else if (jsonString.startsWith("false", i)) {
                out.append("False");
                i += 4;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Converts limited number of rows from ResultSet to JSON
     * @param rsmd ResultSet metadata
     * @param resultRow ResultSet to convert
     * @param jsonObjectArray Array to store JSON objects
     * @param map Additional data map
     * @param isAnalyticsQuery Whether this is an analytics query
     * @throws Exception If conversion fails
     */
    public void convertLimitedResultSetToJson(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray, JSONObject map, boolean isAnalyticsQuery) throws Exception {
        do {
            // Rows past the limit are still read and counted, so resultCount reports the full
            // total while results holds at most the limit. For example, 250000 rows with a limit
            // of 200000 give 200000 entries and a resultCount of 250000.
            if(resultSetCounter < maxResultToJsonLimit)
            {
                rsmd = resultRow.getMetaData();
                jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));
            }
            resultSetCounter++;
        } while(resultRow.next());
    }

    /**
     * Converts limited number of rows from ResultSet to JSON with custom limit
     * @param rsmd ResultSet metadata
     * @param resultRow ResultSet to convert
     * @param jsonObjectArray Array to store JSON objects
     * @param maxResultToJsonLimit Maximum number of rows to convert
     * @param isAnalyticsQuery Whether this is an analytics query
     * @throws Exception If conversion fails
     */
    public void convertLimitedResultSetToJson(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray, int maxResultToJsonLimit,boolean isAnalyticsQuery) throws Exception {
        // The int parameter shadows the field, so this overload caps rows by the caller's value.
        do {
            if(resultSetCounter < maxResultToJsonLimit)
            {
                rsmd = resultRow.getMetaData();
                jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));

            }
            resultSetCounter++;

        } while(resultRow.next());
    }

    /**
     * Converts remaining rows from ResultSet to JSON
     * @param rsmd ResultSet metadata
     * @param resultRow ResultSet to convert
     * @param jsonObjectArray Array to store JSON objects
     * @param map Additional data map
     * @param isAnalyticsQuery Whether this is an analytics query
     * @throws Exception If conversion fails
     */
    public void convertnextRowsToJsonObject(ResultSetMetaData rsmd, ResultSet resultRow, JSONArray jsonObjectArray, JSONObject map,boolean isAnalyticsQuery)throws Exception{
        try{
            // The loop starts with next(), so it resumes after the current row. Any failure ends
            // the loop quietly, and the rows converted so far stay in the array.
            while(resultRow.next())
            {
                if(resultSetCounter < maxResultToJsonLimit)
                {
                    rsmd = resultRow.getMetaData();
                    jsonObjectArray.add(convertRowToJsonObject(rsmd, resultRow, isAnalyticsQuery));

                }
                resultSetCounter++;


            }

        }catch (Exception e){
            logger.error("Error converting next rows to JSON object", e);
        }
    }

    /**
     * Converts a ResultSet row to JSON object
     * @param rsmd ResultSet metadata
     * @param resultRow ResultSet row to convert
     * @param isAnalyticsQuery Whether this is an analytics query
     * @return JSONObject for the row
     * @throws Exception If conversion fails
     */
    public JSONObject convertRowToJsonObject(ResultSetMetaData rsmd, ResultSet resultRow, boolean isAnalyticsQuery) throws Exception {
        JSONObject jsonOrderedMap = new JSONObject();
        String columnName = null;
        String columnValue= null;

        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            columnName = rsmd.getColumnLabel(i+1);
            // The value is looked up by label before the label is lowercased. With duplicate
            // labels, JDBC returns the first matching column, and the later map key overwrites the
            // earlier one.
            columnValue = getColValueUsingColName(resultRow, columnName);
            columnName=keyToLowercase && !isAnalyticsQuery ? columnName.toLowerCase():columnName;
            // A null value, an empty string and the text "null" in any case all become JSON null.
            // A column that getString could not read arrives here as "" and also becomes null.
            // Other values are stored as read; toJSONString escapes them once.
            if (columnValue == null || columnValue.equalsIgnoreCase("null") || columnValue.equals(""))
                columnValue = null;

            jsonOrderedMap.put(columnName, columnValue);
        }

        return jsonOrderedMap;
    }

    /**
     * Gets a column value from ResultSet by column name
     * @param rs ResultSet to read from
     * @param colName Column name
     * @return Column value as string
     */
    private String getColValueUsingColName(ResultSet rs, String colName) {
        String columnValue = "";

        try {
            columnValue =  rs.getString(colName);
        } catch (Exception e) {
            logger.warn("Unable to get column value from result set.", e);
        }

        return columnValue;
    }

    /**
     * Gets the count of result set rows processed
     * @return Number of result set rows processed
     */
    public Long getResultSetCount() {
        return resultSetCounter;
    }

    /**
     * Converts ResultSet to JSON object - alias for ResultSet2JSONObject
     * @param resultSet ResultSet to convert
     * @param isAnalyticsQuery Whether this is an analytics query
     * @return JSONObject representation
     * @throws JSONException If conversion fails
     * @throws SQLException If SQL processing fails
     */
    public final JSONObject ResultSet2JSONString(ResultSet resultSet, boolean isAnalyticsQuery) throws JSONException, SQLException {
        return ResultSet2JSONObject(resultSet, isAnalyticsQuery);
    }

    /**
     * Converts object to JSON string (not implemented)
     * @param o Object to convert
     * @return JSON string (currently returns null)
     */
    public final String Object2JSONString(Object o) {
        return null;
    }

    /**
     * Wraps string data in JSON success format
     * @param str String to wrap
     * @return JSON formatted string with success status
     */
    public final String String2JSONString(String str) {
        return "{result:'success',data:"+str+"}";
    }

    /**
     * Returns an empty errors JSONArray
     * @return Empty JSONArray
     */
    public JSONArray getErrors(){
        return new JSONArray();
    }

    /**
     * Parses a JSON string into a JSONArray
     * @param jsonString JSON string to parse
     * @return Parsed JSONArray
     * @throws Exception If parsing fails
     */
    public final JSONArray parseStringToJsonArray( String jsonString) throws Exception {
        if (jsonString == null) return null;
        JSONParser parser = new JSONParser();
        Object obj = parser.parse(jsonString);
        return (JSONArray) obj;
    }

    /**
     * Parses a JSON string into a JSONObject
     * @param jsonString JSON string to parse
     * @return Parsed JSONObject
     * @throws Exception If parsing fails
     */
    public final JSONObject parseStringToJsonObject(String jsonString) throws Exception {
        if (jsonString == null) return null;
        JSONParser parser = new JSONParser();
        Object obj = parser.parse(jsonString);
        return (JSONObject) obj;
    }

    /**
     * Updates JSON object with query results
     * @param dataSourceInfoAndQueryObject Data source info and query configuration
     * @param resultSet Query result set
     * @param createResultList Whether to create result list
     * @param resultList List to store results
     * @param isAnalyticsQuery Whether this is an analytics query
     * @return Updated JSON object
     * @throws Exception If update fails
     */
    public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, ResultSet resultSet, boolean createResultList, ArrayList<String> resultList, boolean isAnalyticsQuery) throws Exception {
        // This always asks for the full JSON form, never the count form.
        updateRunResultOrRunJson(dataSourceInfoAndQueryObject, resultSet, false, isAnalyticsQuery);
        return dataSourceInfoAndQueryObject;
    }

    /**
     * Updates JSON object with array of results
     * @param dataSourceInfoAndQueryObject JSON object to update
     * @param resultsArray Results array
     * @param createResultList Whether to create result list
     * @param resultList List to store results
     * @return Updated JSON object
     * @throws Exception If update fails
     */
    public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, JSONArray resultsArray, boolean createResultList, ArrayList<String> resultList) throws Exception {
        // When updateRunResult is "1", runResult takes the first value of the first row, unless
        // the export option is JSN. In that case the full JSON is stored instead.
        boolean isUpdateRunResult = "1".equals(String.valueOf(dataSourceInfoAndQueryObject.get("updateRunResult"))) && !isExportJsonRule(dataSourceInfoAndQueryObject);
        int resultLimit = dataSourceInfoAndQueryObject.get("resultLimit") != null ? Integer.parseInt(String.valueOf(dataSourceInfoAndQueryObject.get("resultLimit"))): 200000;

        if(createResultList) {
            int count = 0;
            long startTime = System.currentTimeMillis();
            for (Object r : resultsArray) {
                JSONObject jsonObj = (JSONObject) r;
                // Each row is expected to hold a single column. json-simple's JSONObject is a
                // HashMap, so with several keys, which one comes first depends on hashing. An
                // empty row throws here.
                String keyStr=(String)jsonObj.keySet().toArray()[0];
                // With the INT data type the values stay bare; otherwise they are single-quoted.
                // For example, 42 becomes 42 or '42', and a null value becomes 'null'.
                if(dataSourceInfoAndQueryObject.get("SAWSDataType")!=null && "INT".equalsIgnoreCase(dataSourceInfoAndQueryObject.get("SAWSDataType").toString())){
                    resultList.add(String.valueOf(jsonObj.get(keyStr)));
                } else{
                    resultList.add("'" + String.valueOf(jsonObj.get(keyStr)) + "'");
                }
                count++;
            }
            long endTime = System.currentTimeMillis();
            float executionTime = ((endTime - startTime) / 1000); //seconds

            dataSourceInfoAndQueryObject.put("runResult", count);
        }
        else {
            if(resultsArray != null && resultsArray.size() > 0) {

                if(isUpdateRunResult) {
                    JSONObject json = (JSONObject) resultsArray.get(0);
                    String keyStr=(String)json.keySet().toArray()[0];
                    dataSourceInfoAndQueryObject.put("runResult", String.valueOf(json.get(keyStr)));
                }
                else {
                    JSONObject newRunJson = new JSONObject();
                    newRunJson.put("results", resultsArray);
                    // The larger of the instance counter and the array size is used. For example,
                    // a counter of 250000 with 200000 results reports 250000. A count left over
                    // from an earlier conversion on this instance also carries into this value.
                    Long resultSize = (resultSetCounter != 0 && resultSetCounter > resultsArray.size()) ? resultSetCounter : Long.valueOf(resultsArray.size());
                    newRunJson.put("resultCount", resultSize);
                    newRunJson.put("errors", new JSONArray());
                    // runJson is stored as a JSON string, not as a nested object.
                    dataSourceInfoAndQueryObject.put("runJson", newRunJson.toString());
                    dataSourceInfoAndQueryObject.put("runResult", resultsArray.size());
                }
            }
        }

        // runStatus is set to "0" in every branch, including when the array is empty.
        dataSourceInfoAndQueryObject.put("runStatus", "0");

        return dataSourceInfoAndQueryObject;
    }

    /**
     * Limits JSON result array to specified size
     * @param limit Maximum number of results
     * @param resultsArray Original results array
     * @return Limited JSON string
     */
    public String getLimitedJSONResult(int limit, JSONArray resultsArray) {
        JSONArray limitedJSON = new JSONArray();
        // A null or empty array, or a limit of 0 or less, yields "[]".
        int resultLength = resultsArray == null || resultsArray.isEmpty() ? 0 : resultsArray.size();
        for(int i = 0; i < resultLength && i < limit; i++) {
            limitedJSON.add(resultsArray.get(i));
        }

        return limitedJSON.toJSONString();
    }

    /**
     * Checks if export option is set to JSON
     * @param dataSourceInfoAndQueryObject Data source info and query configuration
     * @return true if export option is JSON, false otherwise
     */
    private boolean isExportJsonRule(JSONObject dataSourceInfoAndQueryObject) {
        return dataSourceInfoAndQueryObject.get("sawsExportOption") != null && "JSN".equalsIgnoreCase(String.valueOf(dataSourceInfoAndQueryObject.get("sawsExportOption")));
    }

    /**
     * Updates JSON object with update counts from batch operations
     * @param dataSourceInfoAndQueryObject Data source info and query configuration
     * @param updatedRowCount Array of update counts
     * @return Updated JSON object
     * @throws Exception If update fails
     */
    public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, int[] updatedRowCount) throws Exception {
        // runResult is set to null whatever the counts are.
        dataSourceInfoAndQueryObject.put("runResult", null);
        dataSourceInfoAndQueryObject.put("runStatus", "0");
        return dataSourceInfoAndQueryObject;
    }

    /**
     * Updates JSON object with single update count
     * @param dataSourceInfoAndQueryObject Data source info and query configuration
     * @param updatedRowCount Number of updated rows
     * @return Updated JSON object
     * @throws Exception If update fails
     */
    public JSONObject updateJsonWithResult(JSONObject dataSourceInfoAndQueryObject, int updatedRowCount) throws Exception {
        dataSourceInfoAndQueryObject.put("runResult", updatedRowCount);
        dataSourceInfoAndQueryObject.put("runStatus", "0");
        return dataSourceInfoAndQueryObject;
    }

    /**
     * Updates JSON object with database query result based on result type
     * @param dataSourceInfoAndQueryObject JSON object to update with results
     * @param resultSet Database result set to process
     * @param updateRunResult Whether to get count or full JSON result
     * @param isAnalyticsQuery Whether this is an analytics query
     * @throws Exception If update fails
     */
    public void updateRunResultOrRunJson(JSONObject dataSourceInfoAndQueryObject, ResultSet resultSet, boolean updateRunResult,boolean isAnalyticsQuery) throws Exception {
        maxResultToJsonLimit=dataSourceInfoAndQueryObject.get("maxResultToJsonLimit")!=null ? Long.valueOf(dataSourceInfoAndQueryObject.get("maxResultToJsonLimit").toString()):maxResultToJsonLimit;
        // Calling next() here moves the cursor onto the first row. The JSON conversion relies on
        // this, because its do-while loop converts the current row before it advances.
        boolean isResultSetEmpty = resultSet == null || !resultSet.next();
        // The && operators bind tighter than ||, so this reads as: resultSet is non-null, and it
        // is either non-empty or an analytics query. An empty analytics result still enters the
        // branch.
        if((resultSet!=null) && (!isResultSetEmpty) || (resultSet!=null) && (isAnalyticsQuery)){
            if(updateRunResult){
                // The count comes from the first column of the first row. An empty analytics
                // result gives 0.
                Long count = isResultSetEmpty ? 0l:resultSet.getLong(1);
                dataSourceInfoAndQueryObject.put("runResult", count);

            }else{
                JSONObject runJson = ResultSet2JSONString(resultSet,isAnalyticsQuery);
                if(isResultSetEmpty){
                    // An empty result has no current row, so the row read past the end is dropped.
                    resultSetCounter = 0l;
                    runJson.put("results", new JSONArray());
                    runJson.put("resultCount", resultSetCounter);
                }
                dataSourceInfoAndQueryObject.put("runJson", runJson);
                // This is the total number of rows counted, not capped by maxResultToJsonLimit.
                dataSourceInfoAndQueryObject.put("runResult", getResultSetCount());
            }
        } else {
            logger.info("No Data Found: " + dataSourceInfoAndQueryObject.toJSONString());
        }

        dataSourceInfoAndQueryObject.put("runStatus", "0");
    }

    /**
     * Updates JSON object or result list for master-slave database configurations
     * @param dataSourceInfoAndQueryObject JSON object to update
     * @param resultSet Database result set
     * @param updateRunResult Whether to get count or full JSON result
     * @param resultList List to store results
     * @throws Exception If update fails
     */
    public void updateRunResultOrRunJsonForMasterSalve(JSONObject dataSourceInfoAndQueryObject, ResultSet resultSet, boolean updateRunResult, ArrayList<String> resultList) throws Exception {
        convetResultSetToList(dataSourceInfoAndQueryObject, resultSet, updateRunResult, resultList);
        dataSourceInfoAndQueryObject.put("runStatus", "0");
    }

    /**
     * Converts ResultSet to list format for processing
     * @param dataSourceInfoAndQueryObject JSON object to update
     * @param resultSet ResultSet to convert
     * @param updateRunResult Whether to get count or full results
     * @param resultList List to store converted results
     * @throws Exception If conversion fails
     */
    public void convetResultSetToList(JSONObject dataSourceInfoAndQueryObject, ResultSet resultSet, boolean updateRunResult, ArrayList<String> resultList) throws Exception {
        int count = 0;
        long startTime = System.currentTimeMillis();
        // The loop begins with next(), so the caller must not have advanced the cursor already, or
        // the first row is lost. A null resultSet gives a runResult of 0.
        while(resultSet != null && resultSet.next()){
            if(dataSourceInfoAndQueryObject.get("SAWSDataType")!=null && "INT".equalsIgnoreCase(dataSourceInfoAndQueryObject.get("SAWSDataType").toString())){
                // Only the first column of each row is collected.
                resultList.add(resultSet.getString(1));
            } else{
                resultList.add("'"+resultSet.getString(1)+"'");
            }
            count++;
        }

        long endTime = System.currentTimeMillis();
        float executionTime = ((endTime - startTime) / 1000); //seconds

        dataSourceInfoAndQueryObject.put("runResult", count);
    }

    /**
     * Creates JSON object for master-slave configurations
     * @param dataSourceInfoAndQueryObject JSON object to update
     * @param resultSet ResultSet to process
     * @param updateRunResult Whether to get count or full JSON result
     * @param resultList List for storing results
     * @throws Exception If creation fails
     */
    public void creatJsonForMasterSlave(JSONObject dataSourceInfoAndQueryObject, ResultSet resultSet, boolean updateRunResult, ArrayList<String> resultList) throws Exception {
        if(!updateRunResult){
            // first() rewinds to row 1 so the do-while conversion starts from the top, even if the
            // set was already read. JDBC throws SQLException here on a forward-only cursor. When
            // updateRunResult is true, nothing is written.
            resultSet.first();
            dataSourceInfoAndQueryObject.put("runJson", ResultSet2JSONString(resultSet,false));
            dataSourceInfoAndQueryObject.put("runStatus", "0");
        }
    }

    /**
     * Converts JSON string to JSONArray with specified attribute name
     * @param jsonString JSON string to convert
     * @param arrayAttr Name of the array attribute
     * @return Parsed JSONArray
     */
    public JSONArray getAsJsonArry(String jsonString, String arrayAttr) {
        JSONArray sampleJsonArray=new JSONArray();
        try {
            JSONParser parser = new JSONParser();
            JSONObject parsedJson = (JSONObject)parser.parse(jsonString);
            // If parsing fails or the value is not an array, an empty array is returned. If the
            // attribute is missing, null is returned.
            sampleJsonArray = (JSONArray) parsedJson.get(arrayAttr);
        }
        catch(Exception e)
        {
            logger.error("Error parsing JSON array from string", e);
        }
        return sampleJsonArray;
    }

    /**
     * Limits the results in a run JSON object to specified size
     * @param queryResultObj JSON object containing run results
     * @param resultLimit Maximum number of results to keep
     * @return Updated JSON object with limited results
     */
    public JSONObject limitRunJsonObject(JSONObject queryResultObj, int resultLimit){
        try {
            JSONObject limitJson = new JSONObject();
            // A missing runJson turns into the text "null", which passes the empty check. Parsing
            // that text yields no object, and the null check below returns the input unchanged.
            String runJsonStr = String.valueOf(queryResultObj.get("runJson"));

            if(StringUtils.isNullOrEmpty(runJsonStr))
                return queryResultObj;
            JSONObject runJson = parseStringToJsonObject(runJsonStr);
            if(runJson == null || runJson.isEmpty())
                return queryResultObj;

            JSONObject newRunJson = new JSONObject();
            // A missing or mistyped "results" throws. The catch then returns the original object
            // unchanged.
            JSONArray results = (JSONArray) runJson.get("results");
            JSONArray limitedResult =  new JSONArray();
            int resultsLength = results.size();

            Set<String> keys = queryResultObj.keySet();

            // Every key except runJson is copied into a new object, so the caller's object is not
            // modified.
            for(String key: keys) {
                if(!"runJson".equalsIgnoreCase(key))
                    limitJson.put(key, queryResultObj.get(key));
            }

            for(int i = 0; i < resultsLength && i < resultLimit; i++) {
                // Rows are rebuilt as LinkedHashMaps because JSONObject does not keep key order.
                limitedResult.add(getOrderedObject(results.get(i)));
            }

            newRunJson.put("results", limitedResult);
            Long resultSize = (resultSetCounter != 0 && resultSetCounter > resultsLength) ? resultSetCounter : Long.valueOf(resultsLength);
            newRunJson.put("resultCount", resultSize);
            newRunJson.put("errors", runJson.get("errors"));
            limitJson.put("runJson", newRunJson.toString());
            return limitJson;
        }catch (Exception e) {
            logger.error("Error limiting run JSON object", e);
            return queryResultObj;
        }
    }

    /**
     * Compresses a JSON file to GZIP format
     * @param jsonFilePath Path to JSON file to compress
     * @return Path to compressed .gz file
     */
    public static String compressJsonFile(String jsonFilePath) {
        // Only the output path is trimmed. The input path is passed on as given.
        String gzFilePath = jsonFilePath.trim() + ".gz";
        GzipUtil.convertJsonToGz(jsonFilePath, gzFilePath);
        return gzFilePath;
    }

    /**
     * Gets list of keys from JSON object
     * @param jsonObj JSON object to extract keys from
     * @return List of key names
     */
    private List<String> getJsonObjectKeysList(JSONObject jsonObj) {
        List<String> keys = new ArrayList<String>();

        if(jsonObj == null || jsonObj.isEmpty())
            return keys;

        keys.addAll(jsonObj.keySet());
        return keys;
    }

    /**
     * Converts unordered JSON object to ordered LinkedHashMap
     * @param unOrderedJson JSON object to convert
     * @return Ordered LinkedHashMap with preserved key order
     */
    private LinkedHashMap getOrderedObject(Object unOrderedJson) {
        LinkedHashMap orderedMap = new LinkedHashMap();
        JSONObject jsonObj = (JSONObject)unOrderedJson;
        // orderedKeysList wins when it is populated. Each row then gets those keys, in lowercase
        // when the row holds only the lowercased form, with null for any the row lacks.
        List<String> orderdKeys = (orderedKeysList != null && !orderedKeysList.isEmpty())? orderedKeysList  : getJsonObjectKeysList((JSONObject)unOrderedJson);

        for(String key : orderdKeys) {
            String rowKey = jsonObj.containsKey(key) ? key : key.toLowerCase();
            orderedMap.put(rowKey, jsonObj.get(rowKey));
        }

        return orderedMap;
    }

    /**
     * Limits results in all run JSON objects in an array
     * @param resultsArray Array of JSON objects containing run results
     * @return JSONArray with limited results
     */
    public JSONArray limitRunJson(JSONArray resultsArray) {
        JSONArray limitedRunJsonArray = new JSONArray();

        for (Object result : resultsArray) {
            JSONObject resultJson = (JSONObject) result;
            // resultLimit falls back to 200000 when it is absent. A non-numeric value throws
            // NumberFormatException.
            int resultLimit = resultJson.get("resultLimit") != null ?  Integer.parseInt(String.valueOf(resultJson.get("resultLimit"))): 200000;
            // Only entries with updateRunResult present and not "1" hold full JSON, so only those
            // are trimmed. Entries without the key pass through as they are.
            boolean isRunJsonUpdated = resultJson.get("updateRunResult") != null && !"1".equalsIgnoreCase(String.valueOf(resultJson.get("updateRunResult")));

            if(isRunJsonUpdated)
                limitedRunJsonArray.add(limitRunJsonObject(resultJson, resultLimit));
            else
                limitedRunJsonArray.add(resultJson);
        }

        return limitedRunJsonArray;
    }

    /**
     * Gets the list of ordered keys from ResultSet metadata
     * @return List of ordered column names
     */
    public List<String> getOrderedKeysList() {
        return orderedKeysList;
    }

    /**
     * Sets the ordered keys list
     * @param orderedKeysList List of ordered column names
     */
    public void setOrderedKeysList(List<String> orderedKeysList) {
        this.orderedKeysList = orderedKeysList;
    }

    /**
     * Extracts query JSON from DVTTD format
     * @param queryString DVTTD format query string
     * @return Extracted query JSON object
     * @throws Exception If parsing fails
     */
    public JSONObject getDVTTDQueryJson(String queryString) throws Exception{
        JSONParser parser = new JSONParser();
        JSONObject obj=(JSONObject)parser.parse(queryString);

        JSONArray rowset=(JSONArray)obj.get("rowset");

        // The input must be an object with a non-empty "rowset" array. Only the first element is
        // returned.
        return (JSONObject)rowset.get(0);
    }

    /**
     * Parses JSON string to JSONObject
     * @param jsonString JSON string to parse
     * @return Parsed JSONObject or null if parsing fails
     * @throws ParseException If invalid JSON format
     */
    public static JSONObject parseToJsonObject(String jsonString) throws ParseException {
        JSONObject parsedJSONObject = null;
        if (StringUtils.isNotNullOrEmpty(jsonString)){
            JSONParser parser = new JSONParser();
            try {
                Object parsedJson = parser.parse(jsonString);
                // This handles JSON that was encoded twice. A top-level string literal is parsed
                // again as an object. Other top-level types, such as arrays or numbers, give null.
                if (parsedJson instanceof String) {
                    parsedJSONObject = (JSONObject) parser.parse((String) parsedJson);
                } else if (parsedJson instanceof JSONObject) {
                    parsedJSONObject = (JSONObject) parsedJson;
                }
                return parsedJSONObject;
            }
            catch (Exception e) {
                logger.error("Error parsing JSON string to JSON object", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Parses JSON string to generic Object
     * @param jsonString JSON string to parse
     * @return Parsed Object (JSONObject or JSONArray)
     * @throws ParseException If invalid JSON format
     */
    public static Object parseToJson(String jsonString) throws ParseException {
        Object parsedObject = null;
        try {
            // The object parse is tried first, then the array parse. Text that is neither gives
            // null, and each failed attempt is logged.
            parsedObject= parseToJsonObject(jsonString);
            if (parsedObject==null){
                // Check if it is a JSONArray
                parsedObject = parseToJsonArray(jsonString);
            }
        }catch (Exception e) {
            logger.error("Error while parsing jsonString to Json. Error :", e);
        }
        return parsedObject;
    }

    /**
     * Parses JSON string or returns original string if parsing fails
     * @param jsonString JSON string to parse
     * @return Parsed Object or original string if parsing fails
     * @throws ParseException If parsing fails
     */
    public static Object parseToJsonOrReturn(String jsonString) throws ParseException {
        Object parsedObject = null;
        try {
            parsedObject = parseToJsonObject(jsonString);
            if (parsedObject == null) {
                // Check if it is a JSONArray
                parsedObject = parseToJsonArray(jsonString);
            }
        } catch (Exception e) {
            logger.error("Error while parsing jsonString to Json. Error :", e);
        }
        // Text that is not JSON comes back unchanged, so plain values pass through.
        return parsedObject == null ? jsonString : parsedObject;
    }

    /**
     * Extracts value at specified JSON path
     * @param jsonSource Source JSON object or string
     * @param attributePath JSON path expression
     * @return Extracted value at the specified path
     */
    public static Object extractValueAtJsonPath(Object jsonSource, String attributePath) {

        // A null source or an empty path gives null without any parsing.
        if (jsonSource == null || StringUtils.isNullOrEmpty(attributePath)) {
            return null;
        }

        try {
            JsonElement jsonElement = convertObjectToJsonElement(jsonSource);
            if (jsonElement == null) {
                return null;
            }

            Object attr = JsonExtractor.findAttr(jsonElement, attributePath);
            if (attr instanceof JsonElement) {
                return convertJsonElementToJavaType((JsonElement) attr);
            }
            return attr;
        } catch (Exception e) {
            logger.error("Error while extracting attribute from json. Error :", e);
            return null;
        }
    }

    /**
     * Converts various object types to JsonElement
     * @param jsonSource Source object (JsonElement, JSONObject, JSONArray, String, etc.)
     * @return JsonElement representation
     */
    private static JsonElement convertObjectToJsonElement(Object jsonSource) {
        try {
            if (jsonSource instanceof JsonElement) {
                return (JsonElement) jsonSource;
            } else if (jsonSource instanceof JSONObject) {
                // json-simple values are serialized and then parsed again into a Gson tree.
                return JsonParser.parseString(((JSONObject) jsonSource).toJSONString());
            } else if (jsonSource instanceof JSONArray) {
                return JsonParser.parseString(((JSONArray) jsonSource).toJSONString());
            } else if (jsonSource instanceof String) {
                // A String is parsed as JSON text, not wrapped as a JSON string value.
                return JsonParser.parseString(String.valueOf(jsonSource));
            } else {
                // Any other object goes through Gson's reflective serialization first.
                return JsonParser.parseString(GSON.toJson(jsonSource));
            }
        } catch (Exception e) {
            logger.error("Error while converting object to JsonElement. Error :", e);
            return null;
        }
    }

    /**
     * Converts JsonElement to appropriate Java type
     * @param element JsonElement to convert
     * @return Java object (String, Number, Boolean, List, Map, or String)
     */
    private static Object convertJsonElementToJavaType(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }

        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                // This returns a Number whose class is chosen by Gson, not necessarily Integer or
                // Double.
                return primitive.getAsNumber();
            } else {
                return primitive.getAsString();
            }
        }

        if (element.isJsonArray()) {
            // Gson maps untyped numbers to Double, so [1,2] becomes [1.0, 2.0]. The same applies
            // to the Map branch below.
            return GSON.fromJson(element, List.class);
        }

        if (element.isJsonObject()) {
            return GSON.fromJson(element, Map.class);
        }

        return element.toString();
    }

    /**
     * Converts object to JSON string representation
     * @param jsonContent Object to convert (JSONObject, JSONArray, or any object)
     * @return JSON string representation
     */
    public static String getJsonString(Object jsonContent) {
        String jsonString = null;
        try{
            if (jsonContent instanceof JSONObject) {
                jsonString = ((JSONObject) jsonContent).toJSONString();
            } else if (jsonContent instanceof JSONArray) {
                jsonString = ((JSONArray) jsonContent).toJSONString();
            } else {
                // A null input gives the text "null".
                jsonString = String.valueOf(jsonContent);
            }
        }catch (Exception e) {
            logger.error("Error while parsing object to string. Error :", e);
        }
        return jsonString;
    }

    /**
     * Parses JSON string to JSONArray
     * @param jsonString JSON string to parse
     * @return Parsed JSONArray or null if parsing fails
     * @throws ParseException If invalid JSON format
     */
    public static JSONArray parseToJsonArray(String jsonString) throws ParseException {
        if (StringUtils.isNotNullOrEmpty(jsonString)){
            JSONParser parser = new JSONParser();
            try {
                // Valid JSON that is not an array fails the cast and returns null.
                return (JSONArray) parser.parse(jsonString);
            }
            catch (Exception e) {
                logger.error("Error parsing JSON string to JSON array", e);
                return null;
            }
        }
        return null;
    }

    public Boolean setkeyToLowercase(Boolean val)
    {
        keyToLowercase = val;
        return val;
    }

    /**
     * Converts a Map to JSON string using Gson
     * @param map Map to convert to JSON
     * @return JSON string representation of the map
     * @throws IllegalArgumentException if map is null
     */
    public static String mapToJsonString(Map<String, Object> map) {
        // A null map throws instead of producing the text "null".
        if (map == null) {
            throw new IllegalArgumentException("Map cannot be null");
        }

        Gson gson = new Gson();
        return gson.toJson(map);
    }

    /**
     * Safely gets value from JSONObject with default
     * @param json JSONObject to extract value from
     * @param key Key to look up
     * @param defaultValue Default value if key not found
     * @return Value from JSONObject or default value
     */
    public static Object getSafe(JSONObject json, String key, Object defaultValue) {
        // containsKey tells a key that is present with a null value apart from a missing key. A
        // present null is returned as null, not as the default.
        return json != null && json.containsKey(key) ? json.get(key) : defaultValue;
    }

    /**
     * Safely gets JSONObject from parent JSONObject
     * @param json Parent JSONObject
     * @param key Key to look up
     * @return JSONObject value or null
     */
    public static JSONObject getSafeJsonObject(JSONObject json, String key) {
        // A value that is not a JSONObject throws ClassCastException.
        return (JSONObject) getSafe(json, key, null);
    }

    /**
     * Safely gets JSONArray from parent JSONObject
     * @param json Parent JSONObject
     * @param key Key to look up
     * @return JSONArray value or empty array
     */
    public static JSONArray getSafeJsonArray(JSONObject json, String key) {
        // Only a missing key gives an empty array. A key that is present with a null value returns
        // null.
        return (JSONArray) getSafe(json, key, new JSONArray());
    }

    /**
     * Converts JSONObject to Map
     * @param jsonObject JSONObject to convert
     * @return Map representation of JSONObject
     */
    public static Map<String, Object> convertJsonObjectToMap(JSONObject jsonObject) {
        // The result is a HashMap, so the key order is not kept. A null argument throws.
        Map<String, Object> map = new HashMap<>();
        for (Object key : jsonObject.keySet()) {
            map.put(key.toString(), jsonObject.get(key));
        }
        return map;
    }

    /**
     * Formats JSON string to single line format
     * @param jsonString JSON string to format
     * @return Formatted single-line JSON string
     */
    public static String formatJsonToSingleLine(String jsonString) {
        try {
            // Parse and serialize to remove extra whitespace
            ObjectMapper mapper = new ObjectMapper();
            // The text is parsed and written back out in compact form. The fallback collapses runs
            // of whitespace, even inside string values, so "a  b" becomes "a b".
            Object json = mapper.readValue(jsonString, Object.class);
            return mapper.writeValueAsString(json);
        } catch (Exception e) {
            logger.error("Failed to format JSON to single line: " + e.getMessage());
            // Fallback: simple whitespace removal
            return jsonString.replaceAll("\\s+", " ").trim();
        }
    }

    /**
     * Generate profile metadata from column JSON array with optional custom data type mapping
     *
     * @param columnsMetadata Column metadata as JSONArray with colId, colName and colType fields
     * @param datatypeMap Optional custom data type mapping (can be null; unmapped types default to STR)
     * @return JSONArray with generated metadata for profile testcases
     */
    public static JSONArray generateProfileMetadata(JSONArray columnsMetadata, JSONObject datatypeMap) {
        JSONArray profileMetadata = new JSONArray();

        try {
            // Validate inputs
            if (columnsMetadata == null || columnsMetadata.isEmpty()) {
                // A null or empty input returns an empty array. If a later step throws, the items
                // already added are returned.
                return profileMetadata;
            }

            // Step 1: Map all data type to custom SAWS data type
            JSONArray metadataWithCustomTypeIds = mapColumnTypeIds(columnsMetadata, datatypeMap);

            // Step 2: Generate profile test case metadata with mapped data types

            for (Object colObject : metadataWithCustomTypeIds) {
                JSONObject colJson = (JSONObject) colObject;
                JSONObject profileItem = createProfileMetadataItem(colJson);
                profileMetadata.add(profileItem);
            }

        } catch (Exception e) {
            logger.error("Error while generating profile metadata", e);
        }

        return profileMetadata;
    }

    /**
     * Map column type to their custom SAWS Data type ID based on input column type
     *
     * @param columnTypeJsonArray Column metadata JSONArray with colId, colName and colType fields
     * @param datatypeMap Custom data type mapping (can be null)
     * @return JSONArray with column types mapped to their custom SAWS data type IDs
     */
    private static JSONArray mapColumnTypeIds(JSONArray columnTypeJsonArray, JSONObject datatypeMap) {

        JSONArray customColumnTypeJsonArray = new JSONArray();

        for (Object colObject : columnTypeJsonArray) {
            JSONObject colJson = (JSONObject) colObject;
            // A missing colType turns into the text "null", which is then looked up as "NULL".
            String colType = String.valueOf(colJson.get("colType"));
            String customColType = mapToCustomColumnTypeId(colType, datatypeMap);

            JSONObject mappedCol = new JSONObject();
            mappedCol.put("colId", colJson.get("colId"));
            mappedCol.put("colName", colJson.get("colName"));
            mappedCol.put("colType", customColType);
            customColumnTypeJsonArray.add(mappedCol);
        }


        return customColumnTypeJsonArray;
    }

    /**
     * Maps ResultSet column type to custom SAWS data type ID
     *
     * @param resultSetColumnType Original column type from ResultSet metadata
     * @param datatypeMap Custom data type mapping (can be null)
     * @return Custom SAWS datatype ID
     */
    private static String mapToCustomColumnTypeId(String resultSetColumnType, JSONObject datatypeMap) {
        // Normalize the column type to upper case
        String colTypeId = "STR";

        // Keys in datatypeMap must be uppercase, because the lookup value is uppercased. For
        // example, varchar is looked up as VARCHAR. Map values must be Strings, or the cast fails.
        resultSetColumnType = resultSetColumnType.toUpperCase();

        // Map resultset column type to SAWS datatype
        if (datatypeMap != null && datatypeMap.containsKey(resultSetColumnType)) {
            colTypeId = (String) datatypeMap.get(resultSetColumnType);
        } else {
            logger.info("Column type '" + resultSetColumnType + "' not found in datatype map, defaulting to STR");
        }

        return colTypeId;
    }

    /**
     * Create a profile metadata item for a column
     * @param colJson Column JSON with id, name and type ID
     * @return JSONObject with profile test case metadata fields
     */
    private static JSONObject createProfileMetadataItem(JSONObject colJson) {
        JSONObject profileItem = new JSONObject();

        try {
            // Parsing columns metadata to generate test case metadata
            int colId = Integer.valueOf(String.valueOf(colJson.get("colId")));
            String columnName = String.valueOf(colJson.get("colName"));
            String columnDataTypeId = String.valueOf(colJson.get("colType"));

            profileItem.put("COL_ID", colId);
            profileItem.put("COL_NAME", columnName);
            profileItem.put("COL_DATA_TYPE_ID", columnDataTypeId);
            profileItem.put("COL_DATA_TYPE", getColumnTypeByColumnTypeId(columnDataTypeId));

        } catch (Exception e) {
            logger.error("Error while creating profile metadata item", e);
        }

        return profileItem;
    }

    /**
     * Get column type name by type ID
     */
    private static String getColumnTypeByColumnTypeId(String colTypeId) {
        // Any ID not listed falls back to "String". Note that NUM maps to "Integer".
        switch(colTypeId) {
            case "DTE": return "Date";
            case "DTM": return "Datetime";
            case "NUM": return "Integer";
            case "DEC": return "Decimal";
            case "BOL": return "Boolean";
            case "TIM": return "Time";
            case "BLB": return "Blob";
            case "STR": return "String";
            default: return "String";
        }
    }
}
