/*
 * Holds the context for one logger: log type, execution id, source id and an optional pipeline
 * execution id. It renders that context as a JSON string stamped with the current local time. The
 * type defaults to "connector" when none is given. Callers set the fields directly, derive them
 * from a JSON payload whose id key depends on the type, or use setNetworkAnalysisFormat for
 * rule-engine jobs; getFormattedLog then reads whatever fields are current.
 */
package com.tordetro.logger;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.simple.JSONObject;

public class LogFormat {

  /**
   * The pattern has no zone or offset, so local_datetime shows the JVM default zone's wall-clock
   * time without naming the zone.
   */
  private static final DateTimeFormatter DATETIME_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
  protected String logType;
  protected String executionId;
  protected String sourceId;
  protected String pipelineExecutionId;

  public LogFormat() {
    this.logType = "connector";
    this.executionId = "";
    this.sourceId = "";
    this.pipelineExecutionId = "";
  }

  /**
   * A null type falls back to "connector", but the ids are stored as given, null included.
   */
  public LogFormat(String logType, String executionId, String sourceId) {
    this.logType = logType == null ? "connector" : logType;
    this.executionId = executionId;
    this.sourceId = sourceId;
    this.pipelineExecutionId = "";
  }

  /**
   * pipelineExecutionId is left untouched here, so a value set earlier survives a later change of
   * type.
   */
  public void setLogFormat(String logType, String executionId, String sourceId) {
    this.logType = logType == null ? "connector" : logType;
    this.executionId = executionId;
    this.sourceId = sourceId;
  }

  /**
   * Sets format for network analytics (rule engine) logs with pipeline and job identifiers. The job
   * id goes into executionId (for the job_id column); pipeline id goes into the pipelineExecutionId
   * slot so both get set in a single call.
   */
  public void setNetworkAnalysisFormat(String jobId, String workflowId, String pipelineExecutionId) {
    setLogFormat("rule", jobId, workflowId);
    this.pipelineExecutionId = pipelineExecutionId == null ? "" : pipelineExecutionId;
  }

  /** Get the pipeline execution ID (set by network analytics logging). */
  public String getPipelineExecutionId() {
    return this.pipelineExecutionId;
  }

  /**
   * Both arguments must be non-null, because a switch on a null String and containsKey on null
   * data both throw NullPointerException. The execution id comes from scan_id, analysis_id or
   * job_id for the scan, chat and rule types, and any other type gets an empty id. Only the rule
   * case also overwrites pipelineExecutionId, using execution_id or an empty string. Example: rule
   * with {"job_id":7,"source_id":"s1"} gives executionId "7", sourceId "s1" and an empty pipeline
   * id.
   */
  public void setLogFormat(String logType, JSONObject data) {
    String sourceId = getSourceId(data);
    String executionId = "";
    switch (logType) {
      case "connector":
        executionId = "";
        break;
      case "scan":
        executionId = data.containsKey("scan_id") ? String.valueOf(data.get("scan_id")) : "";
        break;
      case "chat":
        executionId =
            data.containsKey("analysis_id")
                ? String.valueOf(data.get("analysis_id"))
                : "";
        break;
      case "rule":
        executionId = data.containsKey("job_id") ? String.valueOf(data.get("job_id")) : "";
        this.pipelineExecutionId =
            data.containsKey("execution_id")
                ? String.valueOf(data.get("execution_id"))
                : "";
        break;
      default:
        executionId = "";
        break;
    }
    setLogFormat(logType, executionId, sourceId);
  }

  /**
   * source_id wins over sourceId. A key that is present but holds null yields the string "null",
   * through String.valueOf.
   */
  private String getSourceId(JSONObject data) {
    String sourceId = "";
    if (data.containsKey("source_id")) {
      sourceId = String.valueOf(data.get("source_id"));
    } else if (data.containsKey("sourceId")) {
      sourceId = String.valueOf(data.get("sourceId"));
    }
    return sourceId;
  }

  public String getFormattedLog() {
    JSONObject logJSON = getLogJSONObject(logType, sourceId, executionId);
    return logJSON.toJSONString();
  }

  /** Create a custom log format based on context. */
  protected String getFormatString() {
    // <logs_metaInfo>context:source#<source_id>:execution_id#<execution_id></logs_metaInfo>
    return "<logs_metaInfo>%s:source#%s:execution_id#%s</logs_metaInfo>";
  }

  protected JSONObject getFormatJSONObject() {
    JSONObject formatJSON = new JSONObject();
    formatJSON.put("context", "");
    formatJSON.put("source_id", "");
    formatJSON.put("execution_id", "");
    return formatJSON;
  }

  /**
   * context, source and execution ids come from the parameters, but the pipeline id is read from
   * the instance. For rule logs the execution id is written twice, as execution_id and as job_id.
   */
  protected JSONObject getLogJSONObject(String logType, String sourceId, String executionId) {
    JSONObject logJSON = new JSONObject();
    logJSON.put("context", logType);
    logJSON.put("source_id", sourceId);
    logJSON.put("execution_id", executionId);
    logJSON.put("local_datetime", ZonedDateTime.now().format(DATETIME_FORMAT));
    if ("rule".equals(logType)) {
      // job_id serves as the canonical identifier for rule engine executions
      logJSON.put("job_id", executionId);
    }
    // Add pipeline_execution_id if set (for network analytics logs)
    if (this.pipelineExecutionId != null && !this.pipelineExecutionId.isEmpty()) {
      logJSON.put("pipeline_execution_id", this.pipelineExecutionId);
    }
    return logJSON;
  }
}
