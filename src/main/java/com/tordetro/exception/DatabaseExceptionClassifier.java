/*
 * Maps database-related throwables to a fixed set of error categories and builds a JSON record
 * describing each failure. classifyException lowercases the exception message and runs an ordered
 * chain of checks (timeouts, permissions, authentication, connectivity, URL, then missing table,
 * column or database), with SQLState inspection for SQLException as the last step; the first match
 * wins. createErrorLog calls the append helpers in turn, each adding keys to one shared
 * JSONObject. logError builds that record and passes its serialized text to the logger. The only
 * shared state is static token tables that are never modified.
 */
package com.tordetro.exception;

import com.tordetro.logger.CustomLogger;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.time.Instant;

import org.json.simple.JSONObject;

public final class DatabaseExceptionClassifier {
    private static final CustomLogger logger = CustomLogger.getLogger(DatabaseExceptionClassifier.class);
    /**
     * Character limit applied by appendQuery before a query is stored in the log record.
     */
    private static final int MAX_QUERY_LENGTH = 1000;
    
    /**
     * These message tokens are lowercase because they are matched with contains against a message
     * that classifyException has already lowercased.
     */
    private static final String[] PERMISSION_DENIED_TOKENS = {"permission denied","insufficient privileges","access denied","not authorized","ora-01031"};
    private static final String[] AUTHENTICATION_TOKENS = {"authentication failed","login failed","invalid username","invalid password","user name or password","credentials","ora-01017","28000"};
    private static final String[] CONNECTION_FAILURE_TOKENS = {"connection refused","could not connect","unable to connect","connection failed","no suitable driver","communications link failure","connection reset"};
    private static final String[] INVALID_URL_TOKENS = {"invalid url","malformed url","invalid connection string","jdbc url"};
    private static final String[] NOT_FOUND_TOKENS = {"not found","doesn't exist","does not exist"};
    private static final String[] COLUMN_EXTRA_TOKENS = {"unknown column"};
    private static final String[] DATABASE_EXTRA_TOKENS = {"unknown database"};
    /**
     * These are SQLState-like codes matched as text inside the lowercased message, which is why
     * they are lowercase and differ in case from the SQLState arrays below.
     */
    private static final String[] TABLE_ERROR_CODES = {"ora-00942","42s02","42p01"};
    private static final String[] COLUMN_ERROR_CODES = {"ora-00904","42s22","42703"};
    private static final String[] DATABASE_ERROR_CODES = {"ora-01017","42000"};
    private static final String[] SQL_SYNTAX_TOKENS = {"syntax error","syntax","you have an error in your sql syntax","ora-00936","ora-00933"};
    /**
     * Compared against getSQLState with equalsIgnoreCase, so "42p01" from a driver still matches.
     */
    private static final String[] TABLE_NOT_FOUND_SQL_STATES = {"42P01", "42S02"};
    private static final String[] COLUMN_NOT_FOUND_SQL_STATES = {"42703", "42S22"};
    /**
     * Prefix match is case-sensitive (startsWith), so a state such as "2a000" would not match
     * "2A".
     */
    private static final String[] SQL_SYNTAX_STATE_PREFIXES = {"42", "37", "2A"};
    
    // Standardized database error categories written to the error log.
    public enum ErrorType {

        /**
         * Each constant's value string is identical to its name, and getValue returns it for the
         * "error_type" field.
         */
        CONNECTION_TIMEOUT("CONNECTION_TIMEOUT"), CONNECTION_FAILED("CONNECTION_FAILED"), AUTHENTICATION_FAILED("AUTHENTICATION_FAILED"), INVALID_URL("INVALID_URL"), QUERY_SYNTAX_ERROR("QUERY_SYNTAX_ERROR"), QUERY_EXECUTION_ERROR("QUERY_EXECUTION_ERROR"),
        QUERY_TIMEOUT("QUERY_TIMEOUT"), TABLE_NOT_FOUND("TABLE_NOT_FOUND"), COLUMN_NOT_FOUND("COLUMN_NOT_FOUND"), PERMISSION_DENIED("PERMISSION_DENIED"), DATABASE_NOT_FOUND("DATABASE_NOT_FOUND"), UNKNOWN_ERROR("UNKNOWN_ERROR");
        private final String value;
        ErrorType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    
    private DatabaseExceptionClassifier() {
    }

    //Classify an exception into a standardized error type.
    public static ErrorType classifyException(Throwable exception) {
        // A null exception short-circuits here, but createErrorLog still dereferences the
        // exception in later helpers.
        if (exception == null) {
            return ErrorType.UNKNOWN_ERROR;
        }
        
        // A null message becomes an empty string, so every later contains check works on a
        // non-null value.
        final String message = toLowerCase(exception.getMessage());
        
        // Order matters: the first matching check wins. For "Connection timed out" the result is
        // CONNECTION_TIMEOUT. For "statement timeout" isConnectionTimeout returns false, and the
        // next check returns QUERY_TIMEOUT.
        if (isConnectionTimeout(exception, message)) {
            return ErrorType.CONNECTION_TIMEOUT;
        }
        
        if (isQueryTimeout(exception, message)) {
            return ErrorType.QUERY_TIMEOUT;
        }
        
        if (messageContains(message, PERMISSION_DENIED_TOKENS)) {
            return ErrorType.PERMISSION_DENIED;
        }
        
        // "ora-01017" appears in both the authentication tokens and the database codes, so this
        // earlier check makes it AUTHENTICATION_FAILED.
        if (messageContains(message, AUTHENTICATION_TOKENS)) {
            return ErrorType.AUTHENTICATION_FAILED;
        }
        
        if (isConnectionFailure(exception, message)) {
            return ErrorType.CONNECTION_FAILED;
        }
        
        if (messageContains(message, INVALID_URL_TOKENS)) {
            return ErrorType.INVALID_URL;
        }
        
        // The table check runs before the column check, so "table t: column c not found" is
        // classified as TABLE_NOT_FOUND.
        if (isTableNotFound(message)) {
            return ErrorType.TABLE_NOT_FOUND;
        }
        
        if (isColumnNotFound(message)) {
            return ErrorType.COLUMN_NOT_FOUND;
        }
        
        if (isDatabaseNotFound(message)) {
            return ErrorType.DATABASE_NOT_FOUND;
        }
        
        // If SQL exception, try to classify query errors
        if (exception instanceof SQLException) {
            // Reached only when no message rule matched, so SQLState is consulted last.
            return classifySqlException((SQLException) exception, message);
        }
        
        return ErrorType.UNKNOWN_ERROR;
    }
    
    //Create a JSON error log with comprehensive exception information.
    public static JSONObject createErrorLog(Throwable exception,String sourceId,String sawsId, String sourceType,String operation,String query,String connectionUrl) {
        JSONObject errorLog = new JSONObject();
        
        // Each helper writes its own keys into the same object; helpers that find nothing to
        // record add no key at all.
        appendTimestamps(errorLog);
        
        appendIdentifiers(errorLog, sourceId, sawsId, sourceType, operation);
        
        appendClassification(errorLog, exception);
        
        appendExceptionDetails(errorLog, exception);
        
        appendQuery(errorLog, query);
        
        appendConnectionInfo(errorLog, connectionUrl);
        
        appendStack(errorLog, exception);
        
        appendRootCause(errorLog, exception);
        
        return errorLog;
    }
    
    private static String sanitizeConnectionUrl(String url) {
        if (url == null) {
            return "null";
        }
        
        // Mask password parameters in the connection string
        // Matches (case-insensitive): password=xxx, pwd=xxx
        String sanitized = url.replaceAll("(?i)(password|pwd)=[^;&]*", "$1=***");
        
        // Also mask credentials embedded as user:password@ in the URL
        sanitized = sanitized.replaceAll("://([^:]+):([^@]+)@", "://$1:***@");
        
        return sanitized;
    }
    
    /**
     * Follows the cause chain to its last element. It returns the exception itself when it has no
     * cause, which appendRootCause treats as "nothing to add".
     */
    private static Throwable getRootCause(Throwable exception) {
        Throwable cause = exception;
        // The self-reference check stops a throwable whose cause is itself from being followed
        // again.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    //Convenience method to log an error with JSON format.
    public static void logError(Throwable exception,String sourceId,String sawsId, String sourceType,String operation,String query,String connectionUrl) {
        JSONObject errorLog = createErrorLog(
            exception,
            sourceId,
            sawsId,
            sourceType,
            operation,
            query,
            connectionUrl
        );
        
        // "DATABASE_ERROR" is passed to the logger as a fixed first argument, with the JSON text
        // as the second.
        logger.error("DATABASE_ERROR", errorLog.toJSONString());
    }

    /**
     * A query-timeout match excludes this case, because a message such as "query timeout" also
     * contains the plain "timeout" token.
     */
    private static boolean isConnectionTimeout(Throwable exception, String message) {
        return !isQueryTimeout(exception, message) &&
               (exception instanceof SocketTimeoutException ||
               message.contains("timeout") ||
               message.contains("timed out"));
    }

    private static boolean isQueryTimeout(Throwable exception, String message) {
        return exception instanceof SQLTimeoutException ||
               message.contains("query timeout") ||
               message.contains("statement timeout") ||
               message.contains("execution timeout");
    }

    private static boolean isConnectionFailure(Throwable exception, String message) {
        return exception instanceof ConnectException ||
               exception instanceof UnknownHostException ||
               messageContains(message, CONNECTION_FAILURE_TOKENS);
    }

    private static boolean isTableNotFound(String message) {
        return containsKeywordWithPhrases(message, "table", NOT_FOUND_TOKENS) ||
               messageContains(message, TABLE_ERROR_CODES);
    }

    /**
     * A new combined token array is built on every call; "unknown column" therefore counts when
     * "column" is also present, which it always is.
     */
    private static boolean isColumnNotFound(String message) {
        return containsKeywordWithPhrases(message, "column", concatArrays(NOT_FOUND_TOKENS, COLUMN_EXTRA_TOKENS)) ||
               messageContains(message, COLUMN_ERROR_CODES);
    }

    private static boolean isDatabaseNotFound(String message) {
        return containsKeywordWithPhrases(message, "database", concatArrays(NOT_FOUND_TOKENS, DATABASE_EXTRA_TOKENS)) ||
               messageContains(message, DATABASE_ERROR_CODES);
    }

    /**
     * Example: state "42P01" gives TABLE_NOT_FOUND, "42000" gives QUERY_SYNTAX_ERROR through the
     * "42" prefix, and a null state with no syntax token gives QUERY_EXECUTION_ERROR.
     */
    private static ErrorType classifySqlException(SQLException sqlEx, String message) {
        final String sqlState = sqlEx.getSQLState();

        // Exact table and column states are tested before the broad "42" prefix, since they also
        // start with "42".
        if (matchesSqlState(sqlState, TABLE_NOT_FOUND_SQL_STATES)) {
            return ErrorType.TABLE_NOT_FOUND;
        }
        if (matchesSqlState(sqlState, COLUMN_NOT_FOUND_SQL_STATES)) {
            return ErrorType.COLUMN_NOT_FOUND;
        }
        if (startsWithSqlState(sqlState, SQL_SYNTAX_STATE_PREFIXES) ||
            messageContains(message, SQL_SYNTAX_TOKENS)) {
            return ErrorType.QUERY_SYNTAX_ERROR;
        }

        return ErrorType.QUERY_EXECUTION_ERROR;
    }

    private static boolean matchesSqlState(String sqlState, String[] candidates) {
        if (sqlState == null) {
            return false;
        }
        for (String c : candidates) {
            if (sqlState.equalsIgnoreCase(c)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithSqlState(String sqlState, String[] prefixes) {
        if (sqlState == null) {
            return false;
        }
        for (String p : prefixes) {
            if (sqlState.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on the first token found as a substring anywhere, so short tokens like "syntax"
     * or "credentials" match inside longer text.
     */
    private static boolean messageContains(String message, String... tokens) {
        if (message == null) {
            return false;
        }
        for (String t : tokens) {
            if (message.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The keyword and phrase are tested independently, so they need not be adjacent: "database"
     * plus "does not exist" anywhere in the message is enough.
     */
    private static boolean containsKeywordWithPhrases(String message, String keyword, String[] phrases) {
        if (message != null && message.contains(keyword) && phrases != null && messageContains(message, phrases)) {
            return true;
        }
        
        return false;
    }

    private static String[] concatArrays(String[] first, String[] second) {
        String[] combined = new String[first.length + second.length];
        System.arraycopy(first, 0, combined, 0, first.length);
        System.arraycopy(second, 0, combined, first.length, second.length);
        
        return combined;
    }

    private static String toLowerCase(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    /**
     * The two values come from separate clock reads and may differ by a millisecond.
     */
    private static void appendTimestamps(JSONObject errorLog) {
        errorLog.put("timestamp", System.currentTimeMillis());
        errorLog.put("timestamp_iso", Instant.now().toString());
    }

    private static void appendIdentifiers(JSONObject errorLog, String sourceId, String sawsId, String sourceType, String operation) {
        // Nulls become empty strings so these four keys are always present in the record.
        errorLog.put("source_id", sourceId != null ? sourceId : "");
        errorLog.put("saws_id", sawsId != null ? sawsId : "");
        errorLog.put("source_type", sourceType != null ? sourceType : "");
        errorLog.put("operation", operation != null ? operation : "");
    }

    private static void appendClassification(JSONObject errorLog, Throwable exception) {
        final ErrorType errorType = classifyException(exception);
        errorLog.put("error_type", errorType.getValue());
    }

    private static void appendExceptionDetails(JSONObject errorLog, Throwable exception) {
        errorLog.put("exception_class", exception.getClass().getName());
        // Reads getMessage directly rather than the lowercased copy, so the original casing is
        // kept in the log.
        errorLog.put("error_message", exception.getMessage() != null ? exception.getMessage() : "No message available");

        // Only SQLException adds the nested sql_details object; sql_state and next_exception may
        // be null there.
        if (exception instanceof SQLException sqlEx) {
            JSONObject sqlDetails = new JSONObject();
            sqlDetails.put("sql_state", sqlEx.getSQLState());
            sqlDetails.put("error_code", sqlEx.getErrorCode());
            sqlDetails.put(
                "next_exception",
                sqlEx.getNextException() != null ? sqlEx.getNextException().getMessage() : null
            );
            errorLog.put("sql_details", sqlDetails);
        }
    }

    private static void appendQuery(JSONObject errorLog, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }

        // Example: a 1500-character query is stored as its first 1000 characters followed by "...
        // [truncated]", 1015 characters in all. A query of exactly 1000 characters is kept whole.
        final String truncatedQuery = query.length() > MAX_QUERY_LENGTH
            ? query.substring(0, MAX_QUERY_LENGTH) + "... [truncated]"
            : query;
        errorLog.put("query", truncatedQuery);
    }

    private static void appendConnectionInfo(JSONObject errorLog, String connectionUrl) {
        // A null or empty URL adds no key, so sanitizeConnectionUrl's "null" result is not reached
        // from here.
        if (connectionUrl == null || connectionUrl.isEmpty()) {
            return;
        }

        errorLog.put("connection_url", sanitizeConnectionUrl(connectionUrl));
    }

    /**
     * Records at most the top two frames as strings; an empty trace adds no "stack_trace" key.
     */
    private static void appendStack(JSONObject errorLog, Throwable exception) {
        final StackTraceElement[] stackTrace = exception.getStackTrace();
        if (stackTrace == null || stackTrace.length == 0) {
            return;
        }

        JSONObject stackInfo = new JSONObject();
        stackInfo.put("first_frame", stackTrace[0].toString());
        if (stackTrace.length > 1) {
            stackInfo.put("second_frame", stackTrace[1].toString());
        }
        errorLog.put("stack_trace", stackInfo);
    }

    private static void appendRootCause(JSONObject errorLog, Throwable exception) {
        final Throwable rootCause = getRootCause(exception);
        // When the exception has no cause, getRootCause returns it unchanged and no "root_cause"
        // key is written.
        if (rootCause == null || rootCause == exception) {
            return;
        }

        JSONObject rootCauseInfo = new JSONObject();
        rootCauseInfo.put("class", rootCause.getClass().getName());
        rootCauseInfo.put("message", rootCause.getMessage());
        errorLog.put("root_cause", rootCauseInfo);
    }
}
