/*
 * Spring component that writes execution-trace events as JSON lines prefixed "EXECUTION_SEQUENCE:
 * ". Logging stays off until initialize(true); each logging method returns at once while disabled,
 * so calls before that or after initialize(false) write nothing. Every event holds event_type
 * "execution_sequence", a sequence_event name and an ISO-8601 Instant timestamp; the per-event
 * methods add the current thread's name and event details, and writeSummary adds totals and
 * averages.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;

import java.time.Instant;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class ExecutionSequenceLogger {
    private static final CustomLogger logger = CustomLogger.getLogger(ExecutionSequenceLogger.class);
    
    /**
     * Volatile so a toggle on one thread is seen by threads already logging.
     */
    private volatile boolean enabled = false;
    
    /**
     * The constant's name is written as sequence_event.
     */
    public enum EventType {
        TABLE_START,
        TABLE_COMPLETE,
        COLUMN_START,
        COLUMN_COMPLETE,
        UPLOAD_START,
        UPLOAD_COMPLETE,
        WORK_STEALING,
        THREAD_IDLE,
        THREAD_ACTIVE
    }
    
    /**
     * Only enabling writes a marker event; disabling is silent.
     */
    public void initialize(boolean enabled) {
        this.enabled = enabled;
        
        if (enabled) {
            JSONObject initEvent = new JSONObject();
            initEvent.put("event_type", "execution_sequence");
            initEvent.put("sequence_event", "LOGGER_INITIALIZED");
            initEvent.put("timestamp", Instant.now().toString());
            initEvent.put("message", "Execution sequence logging enabled");
            logger.info("EXECUTION_SEQUENCE: " + initEvent.toString());
        }
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * A null priority is written as "NONE"; org.json drops any key put with a null value, so a
     * null table name or message is simply absent.
     */
    public void logTableEvent(EventType eventType, String tableName, TaskPriority priority, String message) {
        if (!enabled) return;
        
        JSONObject event = new JSONObject();
        event.put("event_type", "execution_sequence");
        event.put("sequence_event", eventType.toString());
        event.put("timestamp", Instant.now().toString());
        // Records the thread's name, not its numeric id.
        event.put("thread_id", Thread.currentThread().getName());
        event.put("table_name", tableName);
        event.put("priority", priority != null ? priority.toString() : "NONE");
        event.put("message", message);
        
        logger.info("EXECUTION_SEQUENCE: " + event.toString());
    }
    
    /**
     * Same fields as a table event plus column_name.
     */
    public void logColumnEvent(EventType eventType, String tableName, String columnName, 
                              TaskPriority priority, String message) {
        if (!enabled) return;
        
        JSONObject event = new JSONObject();
        event.put("event_type", "execution_sequence");
        event.put("sequence_event", eventType.toString());
        event.put("timestamp", Instant.now().toString());
        event.put("thread_id", Thread.currentThread().getName());
        event.put("table_name", tableName);
        event.put("column_name", columnName);
        event.put("priority", priority != null ? priority.toString() : "NONE");
        event.put("message", message);
        
        logger.info("EXECUTION_SEQUENCE: " + event.toString());
    }
    
    /**
     * Carries no table, column or priority fields.
     */
    public void logThreadPoolEvent(EventType eventType, String message) {
        if (!enabled) return;
        
        JSONObject event = new JSONObject();
        event.put("event_type", "execution_sequence");
        event.put("sequence_event", eventType.toString());
        event.put("timestamp", Instant.now().toString());
        event.put("thread_id", Thread.currentThread().getName());
        event.put("message", message);
        
        logger.info("EXECUTION_SEQUENCE: " + event.toString());
    }
    
    /**
     * The summary has no thread_id, since it describes the whole run.
     */
    public void writeSummary(int totalTables, int totalColumns, long totalDurationMs) {
        if (!enabled) return;
        
        JSONObject summary = new JSONObject();
        summary.put("event_type", "execution_sequence");
        summary.put("sequence_event", "EXECUTION_SUMMARY");
        summary.put("timestamp", Instant.now().toString());
        summary.put("total_tables", totalTables);
        summary.put("total_columns", totalColumns);
        summary.put("total_duration_ms", totalDurationMs);
        // 1500 ms becomes 1.5 seconds.
        summary.put("total_duration_seconds", totalDurationMs / 1000.0);
        // Long division truncates: 1000 ms over 3 tables gives 333; zero tables gives 0 rather
        // than dividing by zero.
        summary.put("avg_time_per_table_ms", totalTables > 0 ? totalDurationMs / totalTables : 0L);
        summary.put("avg_time_per_column_ms", totalColumns > 0 ? totalDurationMs / totalColumns : 0L);
        
        logger.info("EXECUTION_SEQUENCE: " + summary.toString());
    }
}
