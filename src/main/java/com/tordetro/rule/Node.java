/*
 * Turns one rule-node entry of a json-simple payload into typed fields, nested settings objects
 * and lists. The constructor reads each key and hands the looser ones to private helpers that
 * accept an object, an array or JSON text and fall back to null or an empty list. toJSON writes a
 * subset of the fields back, and getNodesFromJsonArray builds the node list, creating ProfileNode
 * for table-type entries. Lookup helpers then find a node by id, or a SQL query by type and by
 * whether its text holds the $DELTALIST$ placeholder. Nested classes hold the exception-attachment
 * and history-trace settings, the metric comparison columns, and the post-execution filter
 * criteria with their conditions in order.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.ref.RefNodeType;
import com.tordetro.model.ref.RefQueryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Node {
    
    /**
     * Used by the id lookup and the parse helpers to log a warning on bad input, where they return
     * null or an empty list instead of throwing.
     */
    private static final CustomLogger logger = CustomLogger.getLogger(Node.class);
    
    /**
     * srcId, ruleId and jobId are filled with String.valueOf of the raw value, so a numeric id
     * becomes text and an absent key becomes the four-letter text "null" rather than a null
     * reference.
     */
    protected String srcId;
    protected Long nodeId;
    protected String nodeName;
    protected String ruleId ;
    protected String nodeType ;
    protected String operation;
    protected String ruleType;
    protected List<SqlQuery> sqlQueries;
    protected Boolean isSeqRequired;
    protected String jobId;
    protected Boolean isJobOnline;
    protected String uiWebsocketId;
    protected String compareType;
    protected String variancePercent;
    /**
     * Both counters start at zero, not null. The constructor never reads them and toJSON never
     * writes them, so only the setters change them.
     */
    protected Integer totalCount = 0;
    protected Integer exceptionCount = 0;

    /**
     * Stays null when the payload has no exception_config key. Callers must check for null before
     * using the nested flags.
     */
    protected ExceptionConfig exceptionConfig;
    protected JSONObject pivotConfig;
    /**
     * After construction this list is never null: an absent or non-array metric_cols gives an
     * empty list.
     */
    protected List<MetricColumn> metricColumns;
    protected List<String> outputConfiguration;
    /**
     * Holds the result of parseBooleanFlag, which returns a non-null value on every path.
     * shouldApplyPostExecFilter still treats null as false.
     */
    protected Boolean applyPostExecFilter;
    protected List<PostExecFilterCriteria> postExecFilterConfig;

    protected JSONObject summaryConfig;
    /**
     * Defaults to an empty array rather than null when summary_res is absent.
     */
    protected JSONArray summaryRes;

    /**
     * The direct casts throw ClassCastException when a value has a different JSON type. node_id
     * must be a Long, which is how json-simple parses integral numbers, so a payload with node_id
     * as the string "7" fails here.
     */
    public Node(JSONObject nodeJson){
        this.srcId= String.valueOf(nodeJson.get("src_id"));
        this.nodeId = (Long) nodeJson.get("node_id");
        // A node_name key that is present with a null value also leaves the name null.
        this.nodeName = nodeJson.containsKey("node_name") ? (String) nodeJson.get("node_name") : null;
        this.ruleId = String.valueOf(nodeJson.get("rule_id"));
        this.nodeType = (String) nodeJson.get("node_type");
        Object operationValue = nodeJson.get("operation");
        // toString lets a numeric or boolean operation value be stored as text, for example 3
        // becomes "3".
        this.operation = operationValue != null ? operationValue.toString() : null;
        this.ruleType = (String) nodeJson.get("rule_type");
        Object isSeqRequiredValue = nodeJson.get("is_seq_required");
        this.isSeqRequired = isSeqRequiredValue != null ? (Boolean) isSeqRequiredValue : null;
        // An absent sql_queries key becomes an empty array, so sqlQueries is a list after
        // construction. toJSON and the query lookups iterate over it without a null check.
        JSONArray sqlQueriesJsonArray = nodeJson.get("sql_queries") != null ? (JSONArray) nodeJson.get("sql_queries") : new JSONArray();
        this.sqlQueries = SqlQuery.getSqlQueriesFromJsonArray(sqlQueriesJsonArray);
        this.jobId = String.valueOf(nodeJson.get("job_id"));
        // Must be assigned before exceptionConfig is built below, because the inner
        // ExceptionConfig constructor reads isJobOnline from this node.
        this.isJobOnline = (Boolean) nodeJson.get("is_job_online");
        this.uiWebsocketId = (String)nodeJson.get("ui_websocket_id");
        this.compareType = (String) nodeJson.get("cmp_type");
        this.variancePercent = (String) nodeJson.get("variance_pct");
        this.exceptionConfig = nodeJson.containsKey("exception_config") ?
                new ExceptionConfig((JSONObject) nodeJson.get("exception_config")) : null;
        this.pivotConfig = parsePivotConfig(nodeJson.get("pivot_config"));
        this.metricColumns = parseMetricColumns(nodeJson.get("metric_cols"));
        this.outputConfiguration = parseOutputConfiguration(nodeJson.get("output_configuration"));
        // The keys are checked in the order given. apply_post_exec_filter decides whenever it is
        // present, and run_post_exec_filter is only read when it is absent.
        this.applyPostExecFilter = parseBooleanFlag(nodeJson, "apply_post_exec_filter", "run_post_exec_filter");
        // post_exec_filter wins whenever the key exists, even with a null value. In that case the
        // parser gets null, returns an empty list, and exception_res_filter_config is not read.
        Object filterPayload = nodeJson.containsKey("post_exec_filter")
                ? nodeJson.get("post_exec_filter")
                : nodeJson.get("exception_res_filter_config");
        this.postExecFilterConfig = parsePostExecFilterConfig(filterPayload);
        this.summaryConfig = nodeJson.containsKey("summary_config") ? (JSONObject) nodeJson.get("summary_config") : null;
        this.summaryRes = nodeJson.containsKey("summary_res") ? (JSONArray) nodeJson.get("summary_res") : new JSONArray();
    }

    /**
     * Scalar fields and sql_queries are always written, including null values. The optional
     * sections are written only when non-null or non-empty, so an empty metric list produces no
     * metric_cols key. exceptionConfig, the post-exec filter settings, summaryRes and the counters
     * are not emitted, so rebuilding a Node from this output leaves them at their defaults.
     */
    public JSONObject toJSON (){
        JSONObject nodeJson = new JSONObject();
        nodeJson.put("src_id", this.srcId);
        nodeJson.put("node_id", this.nodeId);
        nodeJson.put("node_name", this.nodeName);
        nodeJson.put("rule_id", this.ruleId);
        nodeJson.put("node_type", this.nodeType);
        nodeJson.put("operation", this.operation);
        nodeJson.put("rule_type", this.ruleType);
        nodeJson.put("is_seq_required", this.isSeqRequired);
        nodeJson.put("job_id", this.jobId);
        nodeJson.put("is_job_online", this.isJobOnline);
        nodeJson.put("ui_websocket_id", this.uiWebsocketId);
        nodeJson.put("cmp_type", this.compareType);
        nodeJson.put("variance_pct", this.variancePercent);
        JSONArray sqlQueriesJsonArray = new JSONArray();
        // sqlQueries must not be null here. Constructed nodes always have a list, but
        // setSqlQueries(null) would make this loop throw.
        for (SqlQuery sqlQuery : sqlQueries) {
            sqlQueriesJsonArray.add(sqlQuery.toJSON());
        }
        nodeJson.put("sql_queries", sqlQueriesJsonArray);

        if (this.pivotConfig != null) {
            nodeJson.put("pivot_config", this.pivotConfig);
        }

        // The keys match those MetricColumn reads. src_col_data_type carries the normalized value
        // (for example "NUM" where the input said "integer"), and the src_data_type alias is never
        // written.
        if (this.metricColumns != null && !this.metricColumns.isEmpty()) {
            JSONArray metricArray = new JSONArray();
            for (MetricColumn metricColumn : this.metricColumns) {
                JSONObject metricJson = new JSONObject();
                metricJson.put("src_col_name", metricColumn.getSourceColumn());
                metricJson.put("ref_col_name", metricColumn.getReferenceColumn());
                metricJson.put("is_abs_delta", metricColumn.isAbsoluteDelta());
                metricJson.put("comp_type", metricColumn.getCompType());
                metricJson.put("variance_type", metricColumn.getVarianceType());
                metricJson.put("variance_threshold", metricColumn.getVarianceThreshold());
                metricJson.put("src_col_data_type", metricColumn.getSourceColumnDataType());
                metricArray.add(metricJson);
            }
            nodeJson.put("metric_cols", metricArray);
        }

        if (this.outputConfiguration != null && !this.outputConfiguration.isEmpty()) {
            JSONArray outputConfigJson = new JSONArray();
            // Written as an array of option names. An input object such as {"is_csv": true} comes
            // out as ["csv"], and reading that back takes the array branch of
            // parseOutputConfiguration, which yields the same list.
            outputConfigJson.addAll(this.outputConfiguration);
            nodeJson.put("output_configuration", outputConfigJson);
        }

        if (this.summaryConfig != null) {
            nodeJson.put("summary_config", this.summaryConfig);
        }

        return nodeJson;
    }

    /**
     * Keeps the payload order. Each element must be a JSONObject or the cast throws. node_type
     * goes through String.valueOf, so an absent type reaches RefNodeType.isTable as the text
     * "null". Entries it classes as tables become ProfileNode, which is stored as a Node, and
     * every other entry becomes a plain Node.
     */
    public static List<Node> getNodesFromJsonArray(JSONArray nodesJsonArray){
        List<Node> nodes = new ArrayList<>();
        nodesJsonArray.forEach((Object nodeObj) -> {
            JSONObject nodeJson = (JSONObject) nodeObj;
            Node node = null;
            if(RefNodeType.isTable(String.valueOf(nodeJson.get("node_type")))){
                node = new ProfileNode(nodeJson);
            }
            else {
                node = new Node((JSONObject) nodeObj);
            }
            nodes.add(node);
        });
        return nodes;
    }

    /**
     * Parses the text id to Long and compares with Objects.equals, so "42" matches a node whose
     * nodeId is 42L. Text such as " 42" or "4a" fails to parse, logs a warning and returns null.
     * Null list entries are skipped, and the first match wins when ids repeat.
     */
    public static Node getNodeByNodeId(String nodeId, List<Node> nodes){
        if (nodeId == null || nodes == null) {
            return null;
        }

        Long targetId;

        try {
            targetId = Long.valueOf(nodeId);
        } catch (NumberFormatException ex) {
            logger.warn("Invalid node id provided, expected numeric", nodeId);
            return null;
        }

        for (Node node : nodes) {
            if (node != null && Objects.equals(node.getNodeId(), targetId)) {
                return node;
            }
        }

        return null;
    }
    /**
     * Returns the first query whose type equals queryType ignoring case, or null when none
     * matches. A null queryType never matches, because equalsIgnoreCase(null) is false.
     */
    public SqlQuery getQueryFromQryType(String queryType){
        SqlQuery requiredQuery = null;
        for (SqlQuery query : this.getSqlQueries()){
            if(query.getQryType().equalsIgnoreCase(queryType)){
                requiredQuery = query;
                break;
            }
        }
        return requiredQuery;
    }

    /**
     * Among the queries whose type matches, the choice depends on the $DELTALIST$ placeholder. A
     * count request returns the first one without the placeholder. A non-count request returns the
     * first one with the placeholder, but only when RefQueryType.isOtherQuery accepts queryType.
     * Otherwise the method returns null.
     */
    public SqlQuery getOtherQuery(String queryType, boolean isCountQuery){
        for (SqlQuery query : this.getSqlQueries()){
            // Depends only on queryType, so it gives the same answer on every pass through the
            // loop.
            boolean isOtherQuery = RefQueryType.isOtherQuery(queryType);
            boolean hasDeltaList = query.getSqlText().contains("$DELTALIST$");
            if(query.getQryType().equalsIgnoreCase(queryType)){
                if(isOtherQuery && !isCountQuery && hasDeltaList){
                    return query;
                }
                if(isCountQuery && !hasDeltaList){
                    return query;
                }
            }
        }
        return null;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public List<SqlQuery> getSqlQueries() {
        return sqlQueries;
    }

    public void setSqlQueries(List<SqlQuery> sqlQueries) {
        this.sqlQueries = sqlQueries;
    }

    public Boolean getIsSeqRequired() {
        return isSeqRequired;
    }

    public void setIsSeqRequired(Boolean isSeqRequired) {
        this.isSeqRequired = isSeqRequired;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Boolean getIsJobOnline() {
        return isJobOnline;
    }

    public void setIsJobOnline(Boolean isJobOnline) {
        this.isJobOnline = isJobOnline;
    }

    public String getUiWebsocketId() {
        return uiWebsocketId;
    }

    public void setUiWebsocketId(String uiWebsocketId) {
        this.uiWebsocketId = uiWebsocketId;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getVariancePercent() {
        return variancePercent;
    }

    public void setVariancePercent(String variancePercent) {
        this.variancePercent = variancePercent;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(Integer exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public ExceptionConfig getExceptionConfig() {
        return exceptionConfig;
    }

    public JSONObject getPivotConfig() {
        return pivotConfig;
    }

    public List<MetricColumn> getMetricColumns() {
        return metricColumns;
    }

    public List<String> getOutputConfiguration() {
        return outputConfiguration;
    }

    /**
     * Unboxes with null read as false, so callers can test the result directly in a condition.
     */
    public Boolean shouldApplyPostExecFilter() {
        return applyPostExecFilter != null ? applyPostExecFilter : Boolean.FALSE;
    }

    public List<PostExecFilterCriteria> getPostExecFilterConfig() {
        return postExecFilterConfig;
    }

    public JSONObject getSummaryConfig() {
        return summaryConfig;
    }

    public void setSummaryConfig(JSONObject summaryConfig) {
        this.summaryConfig = summaryConfig;
    }

    public JSONArray getSummaryRes() {
        return summaryRes;
    }

    public void setSummaryRes(JSONArray summaryRes) {
        this.summaryRes = summaryRes;
    }

    /**
     * Input that is not an array gives an empty list. Array elements that are not JSON objects are
     * skipped without a warning.
     */
    private List<MetricColumn> parseMetricColumns(Object rawMetricCols) {
        List<MetricColumn> metrics = new ArrayList<>();
        if (rawMetricCols instanceof JSONArray) {
            JSONArray metricArray = (JSONArray) rawMetricCols;
            for (Object metricObj : metricArray) {
                if (metricObj instanceof JSONObject) {
                    metrics.add(new MetricColumn((JSONObject) metricObj));
                }
            }
        }
        return metrics;
    }

    /**
     * Accepts two shapes. For an object, a key is kept only when its value is exactly
     * Boolean.TRUE, and an "is_" prefix is stripped: {"is_summary": true, "is_detail": false,
     * "raw": true} gives summary and raw, in the HashMap iteration order of the JSONObject. For an
     * array, each item is stringified and trimmed, and nulls and blanks are dropped.
     */
    private List<String> parseOutputConfiguration(Object rawOutputConfig) {
        if (rawOutputConfig instanceof JSONObject) {
            JSONObject outputConfigObject = (JSONObject) rawOutputConfig;
            List<String> outputConfig = new ArrayList<>();
            for (Object rawKey : outputConfigObject.keySet()) {
                String key = String.valueOf(rawKey);
                Object val = outputConfigObject.get(rawKey);
                if (Boolean.TRUE.equals(val)) {
                    String option = key.startsWith("is_") ? key.substring(3) : key;
                    outputConfig.add(option);
                }
            }
            return outputConfig;
        } else if (rawOutputConfig instanceof JSONArray) {
            JSONArray outputConfigArray = (JSONArray) rawOutputConfig;
            List<String> outputConfig = new ArrayList<>();
            for (Object item : outputConfigArray) {
                if (item != null) {
                    String value = String.valueOf(item).trim();
                    if (!value.isEmpty()) {
                        outputConfig.add(value);
                    }
                }
            }
            return outputConfig;
        }
        // Any other shape, including null, gives the shared immutable empty list. Adding to it
        // through getOutputConfiguration throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * A JSONObject is returned as is, and a non-blank string is parsed as JSON. Text that parses
     * to something other than an object, or fails to parse, logs a warning and returns null. Other
     * types, such as a JSONArray or a number, give null without a warning.
     */
    private JSONObject parsePivotConfig(Object rawPivotConfig) {
        if (rawPivotConfig == null) {
            return null;
        }
        if (rawPivotConfig instanceof JSONObject) {
            return (JSONObject) rawPivotConfig;
        }
        if (rawPivotConfig instanceof String) {
            String text = ((String) rawPivotConfig).trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                JSONParser parser = new JSONParser();
                Object parsed = parser.parse(text);
                if (parsed instanceof JSONObject) {
                    return (JSONObject) parsed;
                }
                logger.warn("Ignoring pivot_config: expected JSONObject but parsed type", parsed == null ? "null" : parsed.getClass().getName());
            } catch (ParseException ex) {
                logger.warn("Failed to parse pivot_config string", ex.getMessage());
            }
        }
        return null;
    }

    /**
     * The first key present decides, even when that value is false and a later key holds true.
     * Non-Boolean values go through Boolean.parseBoolean: "TRUE" gives true, while "yes", 1 or a
     * present null (read as the text "null") give false.
     */
    private Boolean parseBooleanFlag(JSONObject nodeJson, String... keys) {
        if (nodeJson == null || keys == null) {
            return Boolean.FALSE;
        }
        for (String key : keys) {
            if (key != null && nodeJson.containsKey(key)) {
                Object value = nodeJson.get(key);
                if (value instanceof Boolean) {
                    return (Boolean) value;
                }
                return Boolean.parseBoolean(String.valueOf(value));
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Brings a JSONArray, a JSON text or a single JSONObject into one array of criteria. Text that
     * fails to parse logs a warning and gives an empty list. Text that parses to neither an array
     * nor an object, such as 5, leaves configArray null and so also gives an empty list. Any other
     * raw type is handled the same way.
     */
    private List<PostExecFilterCriteria> parsePostExecFilterConfig(Object rawFilterConfig) {
        if (rawFilterConfig == null) {
            return Collections.emptyList();
        }
        JSONArray configArray = null;
        if (rawFilterConfig instanceof JSONArray) {
            configArray = (JSONArray) rawFilterConfig;
        } else if (rawFilterConfig instanceof String) {
            String text = ((String) rawFilterConfig).trim();
            if (text.isEmpty()) {
                return Collections.emptyList();
            }
            try {
                JSONParser parser = new JSONParser();
                Object parsed = parser.parse(text);
                if (parsed instanceof JSONArray) {
                    configArray = (JSONArray) parsed;
                } else if (parsed instanceof JSONObject) {
                    configArray = new JSONArray();
                    configArray.add(parsed);
                }
            } catch (ParseException ex) {
                logger.warn("Failed to parse post execution filter payload", ex.getMessage());
                return Collections.emptyList();
            }
        } else if (rawFilterConfig instanceof JSONObject) {
            configArray = new JSONArray();
            configArray.add(rawFilterConfig);
        }

        if (configArray == null || configArray.isEmpty()) {
            return Collections.emptyList();
        }

        List<PostExecFilterCriteria> criteriaList = new ArrayList<>();
        for (Object criteriaObj : configArray) {
            if (criteriaObj instanceof JSONObject) {
                criteriaList.add(new PostExecFilterCriteria((JSONObject) criteriaObj));
            }
        }
        // Sorts by criteria_id ascending with null ids last. List.sort is stable, so entries with
        // equal ids keep payload order: ids 3, null, 1 come out as 1, 3, null.
        criteriaList.sort(Comparator.comparing(PostExecFilterCriteria::getCriteriaId, Comparator.nullsLast(Integer::compareTo)));
        return criteriaList;
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 becomes 2 and a Long outside the int range wraps.
     * Strings are parsed strictly: "7" gives 7, while " 7" and "7.0" give null.
     */
    private static Integer toInteger(Object rawValue) {
        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue();
        }
        if (rawValue == null) {
            return null;
        }
        try {
            return Integer.parseInt(String.valueOf(rawValue));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Only a JSONArray is read, and its null elements are dropped. Any other value gives the
     * immutable empty list.
     */
    private static List<String> toStringList(Object rawValue) {
        if (rawValue instanceof JSONArray) {
            List<String> values = new ArrayList<>();
            for (Object valueObj : (JSONArray) rawValue) {
                if (valueObj != null) {
                    values.add(String.valueOf(valueObj));
                }
            }
            return values;
        }
        return Collections.emptyList();
    }

    /**
     * A non-static inner class, so each instance reads the enclosing node's isJobOnline when it is
     * built.
     */
    protected class ExceptionConfig {

        @Getter
        private String includeExceptionType;

        @Getter
        private Boolean createAttachmentFile;

        @Getter
        private HistoricalTrace historicalTrace;

        @Getter
        private Boolean writebackFileUpload;

        @Getter
        private Boolean ticketingFileUpload;

        @Getter
        private Boolean isTicketingEnabled;

        public ExceptionConfig(JSONObject exceptionConfigJson){
            // "ALL" is the default when the key is absent or null. The attach-new and attach-all
            // checks compare this value ignoring case.
            this.includeExceptionType = exceptionConfigJson.get("include_exp_type") != null ? (String)exceptionConfigJson.get("include_exp_type") : "ALL";
            // These three flags are true only for a Boolean true value. The string "true" or a
            // present null gives false.
            this.writebackFileUpload = exceptionConfigJson.containsKey("wrb_file_upload") ? Boolean.TRUE.equals(exceptionConfigJson.get("wrb_file_upload")) : false;
            this.ticketingFileUpload = exceptionConfigJson.containsKey("ticketing_file_upload") ? Boolean.TRUE.equals(exceptionConfigJson.get("ticketing_file_upload")) : false;
            this.isTicketingEnabled = exceptionConfigJson.containsKey("is_ticketing_enabled") ? Boolean.TRUE.equals(exceptionConfigJson.get("is_ticketing_enabled")) : false;
            // For an online job the attachment flag is forced to false, whatever
            // is_exp_as_attachment says.
            if(isJobOnline != null && isJobOnline){
                this.createAttachmentFile = false;
            } else {
                this.createAttachmentFile = exceptionConfigJson.containsKey("is_exp_as_attachment") ? Boolean.TRUE.equals(exceptionConfigJson.get("is_exp_as_attachment")) : false;
            }
            // When exp_hist_tracing is present it must be a JSON object. key_cols is cast without
            // checking its element types, and json-simple arrays are ArrayLists, so the cast
            // succeeds.
            JSONObject historyTrace = (JSONObject) exceptionConfigJson.get("exp_hist_tracing");
            if(historyTrace != null){
                Boolean enabled = Boolean.TRUE.equals(historyTrace.get("is_enabled"));
                List<String> keyColumns = (ArrayList<String>)historyTrace.get("key_cols");
                String previousFileLocation = (String) historyTrace.get("prev_file_path");
                this.historicalTrace = new HistoricalTrace(enabled, keyColumns, previousFileLocation);
            }
            else {
                this.historicalTrace = null;
            }
        }

        public Boolean isWritebackFileUpload(){
            return writebackFileUpload != null && writebackFileUpload;
        }

        public Boolean isTicketingFileUpload(){
            return ticketingFileUpload != null && ticketingFileUpload;
        }
        
        /**
         * Null-safe unboxing. Because the constructor always assigns a value, the null check only
         * guards against later changes.
         */
        public Boolean attachException(){
            return createAttachmentFile != null && createAttachmentFile;
        }
        
        public Boolean attachNewExceptions(){
            // Both the NEW and ALL checks need the attachment flag to be on. With an include type
            // such as "DIFF", attachException is true while both attachNewExceptions and
            // attachAllExceptions are false.
            return (createAttachmentFile != null && createAttachmentFile && includeExceptionType.equalsIgnoreCase("NEW"));
        }
        
        public Boolean attachAllExceptions(){
            return (createAttachmentFile != null && createAttachmentFile && includeExceptionType.equalsIgnoreCase("ALL"));
        }

        /**
         * Unboxing getEnabled cannot fail, because the HistoricalTrace constructor turns a null
         * flag into false.
         */
        public boolean isHistoricalTraceEnabled(){
            return (getHistoricalTrace() != null && getHistoricalTrace().getEnabled());
        }

        protected class HistoricalTrace{
            @Getter
            private Boolean enabled;

            @Getter
            private List<String> keyColumns;

            @Getter
            private String previousFileLocation;

            public HistoricalTrace(Boolean enabled, List<String> keyColumns, String previousFileLocation){
                this.enabled = enabled == null ? false : enabled;
                // keyColumns and previousFileLocation stay null when the payload omits key_cols or
                // prev_file_path.
                this.keyColumns = keyColumns;
                this.previousFileLocation = previousFileLocation;
            }
        }
    }

    /**
     * Lombok generates getters for these final fields, and for the primitive boolean absoluteDelta
     * it names the getter isAbsoluteDelta. A null metricJson is accepted and leaves every field
     * null, or false for absoluteDelta.
     */
    @Getter
    protected static class MetricColumn {
        private final String sourceColumn;
        private final String referenceColumn;
        private final boolean absoluteDelta;
        private final String compType;
        private final String varianceType;
        private final Double varianceThreshold;
        private final String sourceColumnDataType;

        public MetricColumn(JSONObject metricJson) {
            this.sourceColumn = metricJson != null && metricJson.get("src_col_name") != null
                    ? String.valueOf(metricJson.get("src_col_name"))
                    : null;
            this.referenceColumn = metricJson != null && metricJson.get("ref_col_name") != null
                    ? String.valueOf(metricJson.get("ref_col_name"))
                    : null;
            Object absDelta = metricJson != null ? metricJson.get("is_abs_delta") : null;
            // A Boolean value is used directly. Anything else goes through Boolean.parseBoolean,
            // so "True" gives true while 1 or "yes" give false.
            this.absoluteDelta = absDelta instanceof Boolean ? (Boolean) absDelta : (absDelta != null && Boolean.parseBoolean(String.valueOf(absDelta)));
            this.compType = metricJson != null && metricJson.get("comp_type") != null
                    ? String.valueOf(metricJson.get("comp_type"))
                    : null;
            this.varianceType = metricJson != null && metricJson.get("variance_type") != null
                    ? String.valueOf(metricJson.get("variance_type"))
                    : null;
            // Accepts a number or numeric text: 5 gives 5.0 and "2.5" gives 2.5, while "5%" gives
            // null.
            this.varianceThreshold = parseDouble(metricJson != null ? metricJson.get("variance_threshold") : null);
            String rawDataType = null;
            if (metricJson != null) {
                // src_col_data_type takes precedence, and the alias src_data_type is only read
                // when it is absent or null.
                Object explicitType = metricJson.get("src_col_data_type");
                Object aliasType = metricJson.get("src_data_type");
                if (explicitType != null) {
                    rawDataType = String.valueOf(explicitType);
                } else if (aliasType != null) {
                    rawDataType = String.valueOf(aliasType);
                }
            }
            this.sourceColumnDataType = normalizeSourceDataType(rawDataType);
        }

        private Double parseDouble(Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value == null) {
                return null;
            }
            try {
                return Double.valueOf(String.valueOf(value));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        /**
         * Trims and upper-cases the text, then folds known synonyms into the codes NUM, STR and
         * DAT, so " varchar " gives "STR" and "timestamp" gives "DAT". An unknown type is returned
         * in its trimmed upper-case form, for example " bool " becomes "BOOL".
         */
        private String normalizeSourceDataType(String rawDataType) {
            if (rawDataType == null) {
                return null;
            }
            String normalized = rawDataType.trim().toUpperCase();
            switch (normalized) {
                case "NUM":
                case "INT":
                case "INTEGER":
                case "DEC":
                case "DECIMAL":
                case "NUMBER":
                case "FLOAT":
                case "DOUBLE":
                    return "NUM";
                case "STR":
                case "STRING":
                case "VARCHAR":
                case "CHAR":
                case "TEXT":
                    return "STR";
                case "DTE":
                case "DTM":
                case "TIM":
                case "DAT":
                case "DATE":
                case "DATETIME":
                case "TIMESTAMP":
                    return "DAT";
                default:
                    return normalized;
            }
        }
    }

    /**
     * One group of filter conditions plus nextOperator. Lombok supplies the getters that the sort
     * in parsePostExecFilterConfig uses.
     */
    @Getter
    public static class PostExecFilterCriteria {
        private final Integer criteriaId;
        private final String nextOperator;
        private final List<PostExecFilterCondition> conditions;

        public PostExecFilterCriteria(JSONObject criteriaJson) {
            this.criteriaId = toInteger(criteriaJson != null ? criteriaJson.get("criteria_id") : null);
            this.nextOperator = criteriaJson != null && criteriaJson.get("next_operator") != null
                    ? String.valueOf(criteriaJson.get("next_operator"))
                    : null;
            // The condition value must be a JSONArray when present or the cast throws. Elements
            // that are not JSON objects are skipped.
            JSONArray conditionsArray = criteriaJson != null ? (JSONArray) criteriaJson.get("condition") : null;
            List<PostExecFilterCondition> parsedConditions = new ArrayList<>();
            if (conditionsArray != null) {
                for (Object conditionObj : conditionsArray) {
                    if (conditionObj instanceof JSONObject) {
                        parsedConditions.add(new PostExecFilterCondition((JSONObject) conditionObj));
                    }
                }
            }
            // Conditions are ordered by condition_order with nulls last, and the stable sort keeps
            // payload order for ties, so orders 2, 1, null, 1 come out as 1, 1, 2, null.
            parsedConditions.sort(Comparator.comparing(PostExecFilterCondition::getConditionOrder, Comparator.nullsLast(Integer::compareTo)));
            this.conditions = parsedConditions;
        }
    }

    @Getter
    public static class PostExecFilterCondition {
        private final Integer fieldId;
        private final String fieldName;
        private final String fieldType;
        private final String operator;
        private final String filterType;
        private final String sqlExpression;
        private final String nextOperation;
        private final String dateType;
        private final String limit1Value;
        private final String limit2Value;
        private final List<String> valuesList;
        private final List<String> valuesListNames;
        private final Integer conditionOrder;

        public PostExecFilterCondition(JSONObject conditionJson) {
            this.fieldId = toInteger(conditionJson != null ? conditionJson.get("field_id") : null);
            this.fieldName = conditionJson != null && conditionJson.get("field_name") != null
                    ? String.valueOf(conditionJson.get("field_name"))
                    : null;
            this.fieldType = conditionJson != null && conditionJson.get("field_type") != null
                    ? String.valueOf(conditionJson.get("field_type"))
                    : null;
            this.operator = conditionJson != null && conditionJson.get("filter_oper") != null
                    ? String.valueOf(conditionJson.get("filter_oper"))
                    : null;
            this.filterType = conditionJson != null && conditionJson.get("filter_type") != null
                    ? String.valueOf(conditionJson.get("filter_type"))
                    : null;
            this.sqlExpression = conditionJson != null && conditionJson.get("sql_expression") != null
                    ? String.valueOf(conditionJson.get("sql_expression"))
                    : null;
            this.nextOperation = conditionJson != null && conditionJson.get("next_operation") != null
                    ? String.valueOf(conditionJson.get("next_operation"))
                    : null;
            // The payload key is read exactly as spelled, "datestype".
            this.dateType = conditionJson != null && conditionJson.get("datestype") != null
                    ? String.valueOf(conditionJson.get("datestype"))
                    : null;
            this.limit1Value = conditionJson != null && conditionJson.get("limit1_value") != null
                    ? String.valueOf(conditionJson.get("limit1_value"))
                    : null;
            this.limit2Value = conditionJson != null && conditionJson.get("limit2_value") != null
                    ? String.valueOf(conditionJson.get("limit2_value"))
                    : null;
            this.valuesList = toStringList(conditionJson != null ? conditionJson.get("values_list") : null);
            this.valuesListNames = toStringList(conditionJson != null ? conditionJson.get("values_list_names") : null);
            this.conditionOrder = toInteger(conditionJson != null ? conditionJson.get("condition_order") : null);
        }
    }

}
