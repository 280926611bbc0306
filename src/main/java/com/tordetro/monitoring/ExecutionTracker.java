/*
 * Tracks running jobs in a concurrent map keyed by execution id, so that caller threads and a
 * background watchdog work on the same ExecutionState objects. Callers call startExecution, then
 * updateProgress at checkpoints, then completeExecution or failExecution, which removes the entry.
 * A single daemon thread runs checkForStuckExecutions every 30 seconds and flags any entry whose
 * last checkpoint (or start) is more than 10 minutes old, logging its details and a full thread
 * dump. Lifecycle events are logged as JSON objects after an "EXECUTION_TRACKER: " prefix, with an
 * ISO instant under "timestamp".
 */
package com.tordetro.monitoring;

import com.tordetro.logger.CustomLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Centralized execution tracking and watchdog system for TordeTro Connector.
 * <p>
 * This component:
 * - Tracks active executions across all job types
 * - Detects and logs stuck executions (watchdog)
 * - Provides detailed execution state on failures
 * - Generates thread dumps when executions hang
 * - Maintains execution lifecycle metrics
 * <p>
 * Usage:
 * - Call startExecution() before starting any job/thread
 * - Call updateProgress() at key checkpoints
 * - Call completeExecution() or failExecution() when done
 * - The watchdog automatically detects stuck executions
 */
@Component
public class ExecutionTracker {

    private static final CustomLogger logger = CustomLogger.getLogger(ExecutionTracker.class);
    /**
     * Gives human-readable start and end times in the JVM's local zone with no zone marker, unlike
     * the UTC instants written under each event's "timestamp" key.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Track active executions
    private final Map<String, ExecutionState> activeExecutions = new ConcurrentHashMap<>();

    // Management beans for thread analysis
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    // Watchdog scheduler
    private final ScheduledExecutorService watchdog;

    // Metrics
    private final AtomicInteger stuckExecutionCount = new AtomicInteger(0);

    // Configuration
    private static final long STUCK_THRESHOLD_MS = 600_000; // 10 minutes
    /**
     * The first check runs one interval after construction, so an execution that goes idle just
     * after a check is first flagged between just over 10 and 10.5 minutes later, once a check
     * finds it idle for more than 600000 ms.
     */
    private static final long WATCHDOG_INTERVAL_MS = 30_000; // Check every 30 seconds

    /**
     * The schedule starts in the constructor, so each instance owns a checker thread from creation
     * until shutdown, and separate instances watch separate maps.
     */
    public ExecutionTracker() {
        // Initialize watchdog with daemon thread
        this.watchdog = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "ExecutionWatchdog");
            // As a daemon, the watchdog thread does not keep the JVM running even if shutdown is
            // never called.
            t.setDaemon(true);
            return t;
        });

        // Start watchdog to check for stuck executions
        watchdog.scheduleAtFixedRate(
                this::checkForStuckExecutions,
                WATCHDOG_INTERVAL_MS,
                WATCHDOG_INTERVAL_MS,
                TimeUnit.MILLISECONDS
        );

        // Log initialization
        JSONObject initEvent = new JSONObject();
        initEvent.put("timestamp", Instant.now().toString());
        initEvent.put("event_type", "execution_tracker_initialized");
        initEvent.put("watchdog_interval_ms", WATCHDOG_INTERVAL_MS);
        initEvent.put("stuck_threshold_ms", STUCK_THRESHOLD_MS);
        logger.info("EXECUTION_TRACKER: " + initEvent.toString());
    }

    /**
     * Start tracking a new execution
     *
     * @param executionId   Unique identifier for this execution
     * @param executionType Type of execution (job name, thread name, etc.)
     * @param metadata      Additional context about the execution (can be null)
     */
    public void startExecution(String executionId, String executionType, Map<String, Object> metadata) {
        // The new state records the current time as both start and last activity, so an execution
        // that never reaches a checkpoint counts as stuck 10 minutes after it starts.
        ExecutionState state = new ExecutionState(executionId, executionType, metadata);
        // An id that is already present is replaced, which discards its earlier checkpoints and
        // restarts its clocks, so ids must be unique among running executions.
        activeExecutions.put(executionId, state);

        // Log execution start
        JSONObject event = new JSONObject();
        event.put("timestamp", Instant.now().toString());
        event.put("event_type", "execution_started");
        event.put("execution_id", executionId);
        event.put("execution_type", executionType);
        event.put("start_time", state.startTimeStr);
        event.put("start_time_ms", state.startTime);
        // Empty or null metadata is left out of the event rather than written as an empty object.
        if (metadata != null && !metadata.isEmpty()) {
            event.put("metadata", new JSONObject(metadata));
        }

        logger.info("EXECUTION_TRACKER: " + event.toString());

        // Log current active executions
        logActiveExecutions();
    }

    /**
     * Update progress checkpoint for an execution
     *
     * @param executionId    Execution identifier
     * @param checkpoint     Human-readable checkpoint name
     * @param checkpointData Optional data associated with this checkpoint
     */
    public void updateProgress(String executionId, String checkpoint, Map<String, Object> checkpointData) {
        // Unknown ids, including ones already completed or failed, only produce a warning, and no
        // state is created for them.
        ExecutionState state = activeExecutions.get(executionId);
        if (state != null) {
            // This is the only call that moves lastActivityTime forward, so a long job must call
            // updateProgress at least once every 10 minutes or the watchdog flags it.
            state.addCheckpoint(checkpoint, checkpointData);

            JSONObject event = new JSONObject();
            event.put("timestamp", Instant.now().toString());
            event.put("event_type", "execution_checkpoint");
            event.put("execution_id", executionId);
            event.put("checkpoint", checkpoint);
            // Elapsed time is measured from the start of the execution, not from the previous
            // checkpoint.
            event.put("elapsed_ms", state.getElapsedTime());
            if (checkpointData != null && !checkpointData.isEmpty()) {
                event.put("checkpoint_data", new JSONObject(checkpointData));
            }

            logger.info("EXECUTION_TRACKER: " + event.toString());
        } else {
            logger.warn("Attempted to update progress for unknown execution: {}", executionId);
        }
    }

    /**
     * Mark an execution as successfully completed
     *
     * @param executionId Execution identifier
     */
    public void completeExecution(String executionId) {
        // Because the entry is removed first, a second completeExecution or failExecution for the
        // same id finds no entry, so each execution is closed and logged at most once.
        ExecutionState state = activeExecutions.remove(executionId);
        if (state != null) {
            state.complete();

            JSONObject event = new JSONObject();
            event.put("timestamp", Instant.now().toString());
            event.put("event_type", "execution_completed");
            event.put("execution_id", executionId);
            event.put("execution_type", state.executionType);
            event.put("start_time", state.startTimeStr);
            event.put("end_time", LocalDateTime.now().format(TIME_FORMATTER));
            // getDuration is not null here, because complete has just set endTime.
            event.put("duration_ms", state.getDuration());
            // Counts distinct checkpoint names, since a repeated name overwrites its earlier
            // entry.
            event.put("total_checkpoints", state.checkpoints.size());
            event.put("status", "SUCCESS");

            logger.info("EXECUTION_TRACKER: " + event.toString());

            // Log current active executions
            logActiveExecutions();
        } else {
            logger.warn("Attempted to complete unknown execution: {}", executionId);
        }
    }

    /**
     * Mark an execution as failed
     *
     * @param executionId Execution identifier
     * @param error       The error that caused the failure
     */
    public void failExecution(String executionId, Throwable error) {
        // An unknown id is ignored here without the warning the other calls log.
        ExecutionState state = activeExecutions.remove(executionId);
        if (state != null) {
            // error must not be null, because its message and class name are read below.
            state.fail(error);

            JSONObject event = new JSONObject();
            event.put("timestamp", Instant.now().toString());
            event.put("event_type", "execution_failed");
            event.put("execution_id", executionId);
            event.put("execution_type", state.executionType);
            event.put("start_time", state.startTimeStr);
            event.put("end_time", LocalDateTime.now().format(TIME_FORMATTER));
            event.put("duration_ms", state.getDuration());
            event.put("total_checkpoints", state.checkpoints.size());
            // Shows how far the run got before failing; it is "started" if updateProgress was
            // never called.
            event.put("last_checkpoint", state.getLastCheckpoint());
            event.put("status", "FAILED");
            event.put("error_message", error.getMessage());
            event.put("error_type", error.getClass().getSimpleName());

            logger.error("EXECUTION_TRACKER: " + event.toString());

            // Log current active executions
            logActiveExecutions();
        }
    }

    /**
     * Get detailed information about a specific execution
     *
     * @param executionId Execution identifier
     * @return Detailed execution information
     */
    public String getExecutionDetails(String executionId) {
        // Only running executions are found; once an execution is completed or failed its entry is
        // gone and the not-found text is returned.
        ExecutionState state = activeExecutions.get(executionId);
        if (state == null) {
            return "Execution not found: " + executionId;
        }
        return state.getDetailedInfo();
    }

    /**
     * Log a summary of all currently active executions
     */
    public void logActiveExecutions() {
        // The count is read before the iteration, so while other threads start or finish
        // executions, the array built below can differ in length from active_count.
        int count = activeExecutions.size();

        JSONObject summary = new JSONObject();
        summary.put("timestamp", Instant.now().toString());
        summary.put("event_type", "active_executions_summary");
        summary.put("active_count", count);

        // The empty case still writes an empty "executions" array, so the summary has the same
        // keys either way.
        if (count == 0) {
            summary.put("executions", new JSONArray());
            logger.info("EXECUTION_TRACKER: " + summary.toString());
        } else {
            JSONArray executions = new JSONArray();
            activeExecutions.forEach((id, state) -> {
                JSONObject exec = new JSONObject();
                exec.put("execution_id", id);
                exec.put("execution_type", state.executionType);
                exec.put("elapsed_ms", state.getElapsedTime());
                exec.put("last_checkpoint", state.getLastCheckpoint());
                // Time since the last checkpoint or the start, the same measure the watchdog
                // compares with the 10-minute threshold.
                exec.put("time_since_last_activity_ms", System.currentTimeMillis() - state.lastActivityTime);
                executions.put(exec);
            });
            summary.put("executions", executions);
            logger.info("EXECUTION_TRACKER: " + summary.toString());
        }
    }

    /**
     * Watchdog method - checks for stuck executions
     */
    private void checkForStuckExecutions() {
        // The catch keeps the watchdog alive, because a task given to scheduleAtFixedRate that
        // throws is never run again.
        try {
            // One reading of "now" is used for the whole pass, so every entry is judged against
            // the same moment.
            long now = System.currentTimeMillis();

            activeExecutions.forEach((id, state) -> {
                long timeSinceLastActivity = now - state.lastActivityTime;

                // The test is strictly greater, so an entry idle exactly 600000 ms is not yet
                // stuck. Stuck entries stay in the map, so the same execution is reported, counted
                // and dumped again on every 30-second pass until it checkpoints, completes or
                // fails; an execution idle for 12 minutes gets about four reports.
                if (timeSinceLastActivity > STUCK_THRESHOLD_MS) {
                    // Counts detections, not distinct executions, because repeated passes count
                    // the same entry again.
                    stuckExecutionCount.incrementAndGet();

                    JSONObject alert = new JSONObject();
                    alert.put("timestamp", Instant.now().toString());
                    alert.put("event_type", "stuck_execution_detected");
                    alert.put("execution_id", id);
                    alert.put("execution_type", state.executionType);
                    alert.put("inactive_duration_ms", timeSinceLastActivity);
                    alert.put("stuck_threshold_ms", STUCK_THRESHOLD_MS);
                    alert.put("last_checkpoint", state.getLastCheckpoint());
                    alert.put("total_elapsed_ms", state.getElapsedTime());

                    logger.error("EXECUTION_TRACKER: " + alert.toString());
                    // The multi-line detail text is logged separately from the JSON alert.
                    logger.error("Stuck execution details:\n{}", state.getDetailedInfo());

                    // Generate thread dump for stuck execution
                    generateThreadDump("Stuck execution: " + id);
                }
            });
        } catch (Exception e) {
            logger.error("Error in execution watchdog", e);
        }
    }

    /**
     * Generate detailed thread dump
     *
     * @param reason Reason for generating the dump
     */
    public void generateThreadDump(String reason) {
        // Public, so callers can also request a dump outside the watchdog; reason is written as
        // given.
        JSONObject dump = new JSONObject();
        dump.put("timestamp", Instant.now().toString());
        dump.put("event_type", "thread_dump");
        dump.put("reason", reason);
        // These counts come from the whole JVM, not only from tracked executions.
        dump.put("total_threads", threadMXBean.getThreadCount());
        dump.put("peak_threads", threadMXBean.getPeakThreadCount());
        dump.put("daemon_threads", threadMXBean.getDaemonThreadCount());
        dump.put("started_threads", threadMXBean.getTotalStartedThreadCount());

        // Check for deadlocks
        long[] deadlockedThreads = threadMXBean.findDeadlockedThreads();
        // findDeadlockedThreads returns null when no thread is deadlocked, so has_deadlocks is
        // false and deadlocked_thread_count is written only when deadlocks exist.
        dump.put("has_deadlocks", deadlockedThreads != null && deadlockedThreads.length > 0);
        if (deadlockedThreads != null) {
            dump.put("deadlocked_thread_count", deadlockedThreads.length);
        }

        // Collect thread information
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true, true);
        JSONArray threads = new JSONArray();

        int blockedCount = 0;
        int waitingCount = 0;
        int runnableCount = 0;
        int timedWaitingCount = 0;

        // dumpAllThreads(true, true) also reports locked monitors and synchronizers; null entries
        // are skipped.
        for (ThreadInfo info : threadInfos) {
            if (info != null) {
                JSONObject threadData = new JSONObject();
                threadData.put("thread_id", info.getThreadId());
                threadData.put("thread_name", info.getThreadName());
                threadData.put("thread_state", info.getThreadState().toString());
                threadData.put("blocked_time", info.getBlockedTime());
                threadData.put("blocked_count", info.getBlockedCount());
                threadData.put("waited_time", info.getWaitedTime());
                threadData.put("waited_count", info.getWaitedCount());
                threadData.put("is_in_native", info.isInNative());
                threadData.put("is_suspended", info.isSuspended());

                if (info.getLockName() != null) {
                    threadData.put("lock_name", info.getLockName());
                }
                // The owner id is written only with an owner name, since getLockOwnerId returns -1
                // when there is no owner.
                if (info.getLockOwnerName() != null) {
                    threadData.put("lock_owner", info.getLockOwnerName());
                    threadData.put("lock_owner_id", info.getLockOwnerId());
                }

                // Get stack trace
                StackTraceElement[] stackTrace = info.getStackTrace();
                if (stackTrace != null && stackTrace.length > 0) {
                    JSONArray stack = new JSONArray();
                    // Limit stack depth for readability
                    int maxFrames = Math.min(10, stackTrace.length);
                    // Only the top 10 frames are kept, while stack_depth keeps the real depth: a
                    // 25-frame stack gives 10 entries and stack_depth 25.
                    for (int i = 0; i < maxFrames; i++) {
                        stack.put(stackTrace[i].toString());
                    }
                    threadData.put("stack_trace", stack);
                    threadData.put("stack_depth", stackTrace.length);
                }

                threads.put(threadData);

                // Count states
                switch (info.getThreadState()) {
                    // NEW and TERMINATED threads match no case, so the four counts can sum to less
                    // than the number of threads listed.
                    case BLOCKED:
                        blockedCount++;
                        break;
                    case WAITING:
                        waitingCount++;
                        break;
                    case RUNNABLE:
                        runnableCount++;
                        break;
                    case TIMED_WAITING:
                        timedWaitingCount++;
                        break;
                }
            }
        }

        dump.put("threads", threads);

        // Add thread state summary
        JSONObject stateSummary = new JSONObject();
        stateSummary.put("runnable", runnableCount);
        stateSummary.put("blocked", blockedCount);
        stateSummary.put("waiting", waitingCount);
        stateSummary.put("timed_waiting", timedWaitingCount);
        dump.put("thread_state_summary", stateSummary);

        // Add analysis if issues detected
        boolean criticalState = (deadlockedThreads != null && deadlockedThreads.length > 0)
                || blockedCount > 10
                || waitingCount > 50;
        // True on any deadlock, more than 10 blocked threads, or more than 50 waiting threads;
        // timed-waiting threads do not count, so 11 blocked sets it but 10 blocked with 50 waiting
        // does not.
        dump.put("critical_state", criticalState);

        // The whole dump goes out as one warn line, which can be large because every live thread
        // is included.
        logger.warn("THREAD_DUMP: " + dump.toString());
    }

    /**
     * Get execution metrics
     *
     * @return Metrics summary
     */
    public Map<String, Object> getStatistics() {
        // A new map is built on each call, so the result is a snapshot the caller can keep or
        // change without affecting the tracker.
        Map<String, Object> stats = new ConcurrentHashMap<>();
        stats.put("activeExecutions", activeExecutions.size());
        stats.put("stuckExecutionsDetected", stuckExecutionCount.get());
        stats.put("totalThreads", threadMXBean.getThreadCount());
        stats.put("peakThreads", threadMXBean.getPeakThreadCount());
        stats.put("daemonThreads", threadMXBean.getDaemonThreadCount());
        return stats;
    }

    /**
     * Shutdown the execution tracker
     */
    public void shutdown() {
        // Stops future checks without interrupting a pass already running; tracked entries remain
        // in the map.
        watchdog.shutdown();
        logger.info("ExecutionTracker watchdog shut down");
    }

    /**
     * Internal class to track execution state
     */
    private static class ExecutionState {
        /**
         * The final fields are fixed at creation; the volatile fields below are written by caller
         * threads and read by the watchdog thread, so each read sees the latest write.
         */
        final String executionId;
        final String executionType;
        final long startTime;
        final String startTimeStr;
        final Map<String, Object> metadata;
        final Map<String, CheckpointInfo> checkpoints;
        volatile long lastActivityTime;
        volatile String lastCheckpoint;
        /**
         * Null means the execution is still running; getDuration returns null until complete or
         * fail sets it.
         */
        volatile Long endTime;
        volatile Throwable error;

        ExecutionState(String id, String type, Map<String, Object> metadata) {
            this.executionId = id;
            this.executionType = type;
            this.startTime = System.currentTimeMillis();
            lastActivityTime = this.startTime;
            this.startTimeStr = LocalDateTime.now().format(TIME_FORMATTER);
            // The caller's metadata is copied, so later changes to the caller's map are not seen;
            // ConcurrentHashMap rejects null keys and values, so metadata containing a null makes
            // startExecution throw NullPointerException.
            this.metadata = metadata != null ? new ConcurrentHashMap<>(metadata) : new ConcurrentHashMap<>();
            this.checkpoints = new ConcurrentHashMap<>();
            this.lastCheckpoint = "started";
            this.endTime = null;
            this.error = null;
        }

        void addCheckpoint(String name, Map<String, Object> data) {
            long now = System.currentTimeMillis();
            // Keyed by name, so repeating a checkpoint name replaces the earlier entry and its
            // time; the data map is stored by reference and not copied.
            checkpoints.put(name, new CheckpointInfo(name, now, data));
            this.lastCheckpoint = name;
            this.lastActivityTime = now;
        }

        void complete() {
            this.endTime = System.currentTimeMillis();
        }

        void fail(Throwable error) {
            this.error = error;
            this.endTime = System.currentTimeMillis();
        }

        /**
         * Counts from the start even after complete or fail, unlike getDuration.
         */
        long getElapsedTime() {
            return System.currentTimeMillis() - startTime;
        }

        Long getDuration() {
            return endTime != null ? endTime - startTime : null;
        }

        String getLastCheckpoint() {
            return lastCheckpoint;
        }

        String getDetailedInfo() {
            StringBuilder sb = new StringBuilder();
            sb.append("Execution ID: ").append(executionId).append("\n");
            sb.append("Type: ").append(executionType).append("\n");
            sb.append("Start Time: ").append(startTimeStr).append("\n");
            sb.append("Elapsed: ").append(getElapsedTime()).append("ms\n");
            sb.append("Last Activity: ").append(System.currentTimeMillis() - lastActivityTime).append("ms ago\n");
            sb.append("Last Checkpoint: ").append(lastCheckpoint).append("\n");

            if (!metadata.isEmpty()) {
                sb.append("Metadata:\n");
                metadata.forEach((k, v) -> sb.append("  ").append(k).append(": ").append(v).append("\n"));
            }

            if (!checkpoints.isEmpty()) {
                sb.append("Checkpoints:\n");
                // The map has no order, so checkpoints are sorted by time and each one is printed
                // as its offset from start: a checkpoint 1500 ms after start prints as "[+1500ms]
                // name".
                checkpoints.values().stream()
                        .sorted((a, b) -> Long.compare(a.timestamp, b.timestamp))
                        .forEach(cp -> {
                            long timeSinceStart = cp.timestamp - startTime;
                            sb.append("  [+").append(timeSinceStart).append("ms] ").append(cp.name);
                            if (cp.data != null && !cp.data.isEmpty()) {
                                sb.append(" - ").append(cp.data);
                            }
                            sb.append("\n");
                        });
            }

            if (error != null) {
                sb.append("Error: ").append(error.getMessage()).append("\n");
            }

            return sb.toString();
        }
    }

    /**
     * Internal class to track checkpoint information
     */
    private static class CheckpointInfo {
        final String name;
        /**
         * Epoch milliseconds from System.currentTimeMillis, used for ordering and start offsets in
         * getDetailedInfo.
         */
        final long timestamp;
        final Map<String, Object> data;

        CheckpointInfo(String name, long timestamp, Map<String, Object> data) {
            this.name = name;
            this.timestamp = timestamp;
            this.data = data;
        }
    }
}
