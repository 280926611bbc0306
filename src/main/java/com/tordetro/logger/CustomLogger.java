package com.tordetro.logger;

import com.tordetro.util.core.StringUtils;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.json.simple.JSONObject;

/**
 * Wraps a Log4j logger to join varargs messages, substitute "{}" placeholders, detect a trailing
 * Throwable and add gateway JSON prefixes. The format defaults to the "connector" type.
 */
public class CustomLogger {
  public Logger logger;
  private LogFormat logFormat;

  protected CustomLogger(Logger logger) {
    this.logger = logger;
    this.logFormat = getLogFormatFromLogType(null);
  }

  protected CustomLogger(Logger logger, String logType) {
    this.logger = logger;
    this.logFormat = getLogFormatFromLogType(logType);
  }

  protected void setLogFormat(
      String logType, String executionId, String sourceId, String sourceName) {
    this.logFormat = getLogFormatFromLogType(logType);
  }

  /**
   * Set custom format of logs based on parameters passed.
   *
   * @param logType Log type can be connector, scan, chat, rule types of log
   * @param data Data values according to log-typed passed.
   */
  public void setLogFormat(String logType, JSONObject data) {
    // Changes the existing format in place. See LogFormat.setLogFormat(String, JSONObject) for
    // which keys each type reads; logType and data must be non-null there.
    this.logFormat.setLogFormat(logType, data);
  }

  public LogFormat getLogFormat() {
    return this.logFormat;
  }

  /**
   * Function to get format of logs based on the type of log.
   *
   * @param logType Log type can be scan, chat, rule; anything else yields the default format.
   * @return Log format for the given type.
   */
  protected LogFormat getLogFormatFromLogType(String logType) {
    LogFormat logFormat = new LogFormat();
    // A null or empty type yields the "connector" default. So does any type not listed below, such
    // as "connector" itself or "foo".
    if (StringUtils.isNullOrEmpty(logType)) {
      return logFormat;
    }

    switch (logType) {
      case "scan":
        logFormat = new LogFormat("scan", "", "");
        break;
      case "chat":
        logFormat = new LogFormat("chat", "", "");
        break;
      case "rule":
        logFormat = new LogFormat("rule", "", "");
        break;
      default:
        break;
    }
    return logFormat;
  }

  public static CustomLogger getLogger(Class<?> clazz) {
    return new CustomLogger(LogManager.getLogger(clazz), null);
  }

  public static CustomLogger getLogger(Class<?> clazz, String logType) {
    return new CustomLogger(LogManager.getLogger(clazz), logType);
  }

  public static CustomLogger getLogger(String name) {
    // The name-based factory uses the one-argument constructor, which gives the same default
    // format as passing a null type.
    return new CustomLogger(LogManager.getLogger(name));
  }

  /** Sets the log level for this logger at runtime. */
  @SuppressWarnings("deprecation")
  public void setLevel(Level level) {
    // Changes the level in the Log4j configuration for this logger name, so every CustomLogger
    // wrapping the same name is affected.
    Configurator.setLevel(this.logger.getName(), level);
  }

  /**
   * Logs an info message. If the last argument is a Throwable, it is treated as the exception and
   * logged with full stacktrace. Usage: logger.info("prefix", "{}", 123, new Exception("Error"));
   */
  public void info(Object... messages) {
    logWithOptionalThrowable(Level.INFO, messages);
  }

  public void debug(Object... messages) {
    logWithOptionalThrowable(Level.DEBUG, messages);
  }

  /**
   * Logs an error message. If the last argument is a Throwable, it is treated as the exception and
   * logged with full stacktrace. Usage: logger.error("{}", 123, new Exception("Error"));
   */
  public void error(Object... messages) {
    logWithOptionalThrowable(Level.ERROR, messages);
  }

  public void error(String message, Throwable throwable) {
    logger.error(WorkflowLogContext.decorate(message), throwable);
  }

  public void errorWithTrace(Throwable throwable, Object... messages) {
    logger.error(formatLogMessage(messages), throwable);
  }

  public void warnWithTrace(Throwable throwable, Object... messages) {
    logger.warn(formatLogMessage(messages), throwable);
  }

  /**
   * Logs a warning message. If the last argument is a Throwable, it is treated as the exception
   * and logged with full stacktrace. Usage: logger.warn("{}", 123, new Exception("Error"));
   */
  public void warn(Object... messages) {
    logWithOptionalThrowable(Level.WARN, messages);
  }

  private void logWithOptionalThrowable(Level level, Object... messages) {
    // Only the last element is treated as an exception; a Throwable anywhere else is rendered with
    // String.valueOf. The length check comes first so an empty array is never indexed.
    if (messages == null || messages.length <= 0 || !(messages[messages.length - 1] instanceof Throwable)) {
      String formatted = formatLogMessage(messages);
      logger.log(level, WorkflowLogContext.decorate(formatted));
      return;
    }
    final Throwable throwable = (Throwable) messages[messages.length - 1];
    // Drops the trailing Throwable so it is not also rendered as text.
    final Object[] logArgs = Arrays.copyOf(messages, messages.length - 1);
    final String msg = formatLogMessage(logArgs);

    // Log with context decoration
    logger.log(level, WorkflowLogContext.decorate(msg), throwable);
  }

  public void warn(String message, Throwable throwable) {
    logger.warn(WorkflowLogContext.decorate(message), throwable);
  }

  /** Logs an error message with structured gateway metadata prefix. */
  public void errorWithGatewayMetadata(
      String eventType, String sourceId, String sawsId, Object... messages) {
    errorWithGatewayMetadata(eventType, sourceId, sawsId, null, messages);
  }

  /** Logs an error message with gateway metadata plus optional extra context fields. */
  public void errorWithGatewayMetadata(
      String eventType,
      String sourceId,
      String sawsId,
      JSONObject extraMetadata,
      Object... messages) {
    logger.error(composeGatewayLine(eventType, sourceId, sawsId, extraMetadata, messages));
  }

  /** Logs an info message with gateway metadata plus optional extra context fields. */
  public void infoWithGatewayMetadata(
      String eventType,
      String sourceId,
      String sawsId,
      JSONObject extraMetadata,
      Object... messages) {
    logger.info(composeGatewayLine(eventType, sourceId, sawsId, extraMetadata, messages));
  }

  private String composeGatewayLine(
      String eventType,
      String sourceId,
      String sawsId,
      JSONObject extraMetadata,
      Object... messages) {
    // Line order is fixed: JSON metadata, then the workflow prefix when a non-empty context
    // exists, then the trimmed body. An empty body adds nothing, not even a trailing space.
    StringBuilder line = new StringBuilder(buildGatewayMetadata(eventType, sourceId, sawsId, extraMetadata));
    WorkflowLogContext context = WorkflowLogContext.current();
    if (context != null && !context.isEmpty()) {
      line.append(' ').append(context.getPrefix());
    }
    String body = formatLogMessage(messages).trim();
    if (StringUtils.isNotNullOrEmpty(body)) {
      line.append(' ').append(body);
    }
    return line.toString();
  }

  /** Formats log messages by replacing {} placeholders with actual values and concatenates them. */
  private String formatLogMessage(Object... messages) {
    // Example: ("id {} of {}", 5, "x", "tail") gives "id 5 of x tail". The first element uses two
    // of the three remaining elements, so i jumps by 3. With too few values, ("a {} {}", 1) gives
    // "a 1 {}" and the unfilled placeholder stays.
    if (messages == null || messages.length == 0) return "";

    final StringBuilder finalMessage = new StringBuilder();
    int i = 0;

    while (i < messages.length) {
      Object currentObject = messages[i];
      // Null elements print as "null". Empty strings are dropped by appendSegment and add no extra
      // space.
      String segment = currentObject == null ? "null" : String.valueOf(currentObject);

      // Check if the current segment contains placeholders
      if (segment.contains("{}") && i < messages.length - 1) {

        // Determine how many argument objects are needed from the remaining list
        int requiredArgs = countPlaceholders(segment);
        int argsAvailable = messages.length - (i + 1);
        // Elements consumed as values are not scanned for their own placeholders. A lone last
        // element is never substituted, so a single JSON string containing "{}" passes through
        // unchanged.
        int actualArgsToUse = Math.min(requiredArgs, argsAvailable);

        // Perform substitution
        segment = replacePlaceholders(segment, messages, i + 1, actualArgsToUse);

        // Advance the index 'i' by the number of original elements processed (placeholder +
        // arguments)
        i += 1 + actualArgsToUse;
      } else {
        // No placeholders or no arguments for them remaining; move to the next element
        i++;
      }

      // Append the processed segment
      appendSegment(finalMessage, segment);
    }

    // Trims only the joined result; inner whitespace of each segment is kept.
    return finalMessage.toString().trim();
  }

  /** Appends segment to the StringBuilder, ensuring a single space separator. */
  private void appendSegment(StringBuilder sb, String segment) {
    if (segment == null || segment.isEmpty()) return;
    if (sb.length() > 0) {
      sb.append(' ');
    }
    sb.append(segment);
  }

  /** Counts the number of '{}' placeholders in the given String. */
  private int countPlaceholders(String s) {
    int count = 0;
    int index = 0;
    while ((index = s.indexOf("{}", index)) != -1) {
      count++;
      // Skips past the matched pair, so "{}{}" counts 2 and "{{}}" counts 1.
      index += 2;
    }
    return count;
  }

  /** Replaces placeholders in a string with corresponding values from the argument array. */
  private String replacePlaceholders(
      String format, Object[] allArgs, int argsStartIndex, int numArgsToUse) {
    StringBuilder sb = new StringBuilder();
    int argIndex = 0;
    int lastIndex = 0;

    while (argIndex < numArgsToUse) {
      // Find the index of the next placeholder {}
      int nextPlaceholder = format.indexOf("{}", lastIndex);

      // Stops early only if numArgsToUse exceeds the placeholders present; the caller caps it with
      // countPlaceholders.
      if (nextPlaceholder == -1) {
        // No more placeholders found in the format string
        break;
      }

      // 1. Append the static part of the string and the current argument
      sb.append(format, lastIndex, nextPlaceholder);

      // Append the object at its position in the overall messages array
      sb.append(String.valueOf(allArgs[argsStartIndex + argIndex]));

      lastIndex = nextPlaceholder + 2;
      argIndex++;
    }

    // 2. Append any remaining part of the format string after the last placeholder
    sb.append(format.substring(lastIndex));

    return sb.toString();
  }

  private String buildGatewayMetadata(
      String eventType, String sourceId, String sawsId, JSONObject extraMetadata) {
    // The order of puts decides overrides. event_type and context go first, then workflow context
    // fields, then source_id and saws_id, and extraMetadata last, so an extra key with the same
    // name replaces any earlier value.
    JSONObject metadata = new JSONObject();
    metadata.put("event_type", eventType);
    metadata.put("context", "GATEWAY_MONITORING");

    WorkflowLogContext.applyTo(metadata);
    if (StringUtils.isNotNullOrEmpty(sourceId)) {
      metadata.put("source_id", sourceId);
    }
    if (StringUtils.isNotNullOrEmpty(sawsId)) {
      metadata.put("saws_id", sawsId);
    }
    if (extraMetadata != null && !extraMetadata.isEmpty()) {
      metadata.putAll(extraMetadata);
    }
    return metadata.toJSONString();
  }

  /*
   * Fetches the full path of the currently active log file.
   */
  public String getActiveLogFilePath() {
    // 1. Get LoggerContext and Configuration
    final LoggerContext context = (LoggerContext) LogManager.getContext(false);
    final Configuration config = context.getConfiguration();

    // The cast throws ClassCastException if an appender with this name exists but is not a
    // RollingFileAppender.
    RollingFileAppender appender =
        (RollingFileAppender) config.getAppender("LegacySAWSFile");
    if (appender != null) {
      return appender.getFileName();
    } else {
      // Callers get an exception rather than null when the appender is absent from the
      // configuration.
      throw new IllegalStateException("LegacySAWSFile appender not found");
    }
  }
}
