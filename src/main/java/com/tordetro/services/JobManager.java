package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Service for tracking and managing active job cancellations.
 * Maintains a registry of active jobs and their associated tasks/futures.
 */
@Component
public class JobManager {
    
    private static final CustomLogger logger = CustomLogger.getLogger(JobManager.class);
    
    // Thread-safe map to track cancellation state for active jobs
    private static final Map<String, JobCancellationState> activeJobs = new ConcurrentHashMap<>();
    
    /**
     * Internal class to track cancellation state for a specific job.
     */
    private static class JobCancellationState {
        /**
         * State for one job. The task list is never pruned, so it keeps finished and cancelled
         * futures until the job is unregistered. The counts below skip those by checking isDone
         * and isCancelled.
         */
        final String jobId;
        final String jobType;
        final AtomicBoolean cancellationRequested = new AtomicBoolean(false);
        final List<Future<?>> activeTasks = new CopyOnWriteArrayList<>();
        final long registeredTime;
        volatile long lastActivityTime;
        
        JobCancellationState(String jobId, String jobType) {
            this.jobId = jobId;
            this.jobType = jobType;
            this.registeredTime = System.currentTimeMillis();
            this.lastActivityTime = this.registeredTime;
        }
        
        void addTask(Future<?> task) {
            activeTasks.add(task);
            lastActivityTime = System.currentTimeMillis();
        }
        
        /**
         * Counts only futures this call actually cancelled. Example: three tracked tasks with one
         * already done give at most 2.
         */
        int cancelAllTasks(boolean mayInterruptIfRunning) {
            int cancelledCount = 0;
            for (Future<?> task : activeTasks) {
                if (!task.isDone() && !task.isCancelled()) {
                    if (task.cancel(mayInterruptIfRunning)) {
                        cancelledCount++;
                    }
                }
            }
            return cancelledCount;
        }
        
        int getActiveTaskCount() {
            int count = 0;
            for (Future<?> task : activeTasks) {
                if (!task.isDone() && !task.isCancelled()) {
                    count++;
                }
            }
            return count;
        }
    }
    
    /**
     * Registers a new job as active for cancellation tracking.
     * Should be called when a job starts execution.
     * 
     * @param jobId The unique identifier for the job
     * @param jobType The type of job (for logging purposes)
     */
    public static void registerJob(String jobId, String jobType) {
        // Registering the same jobId again replaces the old state, dropping its tracked tasks and
        // any cancellation flag. A null jobId throws NullPointerException from ConcurrentHashMap.
        JobCancellationState state = new JobCancellationState(jobId, jobType);
        activeJobs.put(jobId, state);
        
        JSONObject event = new JSONObject();
        event.put("timestamp", Instant.now().toString());
        event.put("event_type", "job_registered");
        event.put("job_id", jobId);
        event.put("job_type", jobType);
        logger.info("JOB_CANCELLATION: " + event.toString());
    }
    
    /**
     * Associates a task/future with a job for cancellation tracking.
     * Should be called for each async task spawned during job execution.
     * 
     * @param jobId The unique identifier for the job
     * @param task The task/future to track
     */
    public static void trackTask(String jobId, Future<?> task) {
        // A task for a jobId that is not registered is not tracked, so cancelJob will never cancel
        // it.
        JobCancellationState state = activeJobs.get(jobId);
        if (state != null) {
            // The task is added before the flag is read. cancelJob sets the flag before sweeping
            // the list, so a concurrently added task is either swept there or cancelled here. This
            // path always interrupts, whatever mayInterruptIfRunning cancelJob was given.
            state.addTask(task);
            
            // If cancellation already requested, immediately cancel the new task
            if (state.cancellationRequested.get()) {
                task.cancel(true);
                logger.info("Cancelled newly tracked task for job {} (cancellation already requested)", jobId);
            }
        } else {
            logger.warn("Attempted to track task for unregistered job: {}", jobId);
        }
    }
    
    /**
     * Checks if cancellation has been requested for a specific job.
     * Should be called periodically during job execution to check for cancellation.
     * 
     * @param jobId The job identifier to check
     * @return true if cancellation has been requested, false otherwise
     */
    public static boolean isCancellationRequested(String jobId) {
        // Unknown and already unregistered jobs both read as not cancelled.
        JobCancellationState state = activeJobs.get(jobId);
        boolean cancelled = state != null && state.cancellationRequested.get();
        
        return cancelled;
    }
    
    /**
     * Requests cancellation for a specific job by ID.
     * Cancels all associated tasks and marks the job as cancellation-requested.
     * 
     * @param jobId The job identifier to cancel
     * @param mayInterruptIfRunning Whether to interrupt running tasks
     * @return true if the job was found and cancellation initiated, false otherwise
     */
    public static boolean cancelJob(String jobId, boolean mayInterruptIfRunning) {
        // Returns true even when cancellation was already requested; the tasks are swept again and
        // already_requested records the earlier request.
        JobCancellationState state = activeJobs.get(jobId);
        
        if (state == null) {
            logger.warn("Attempted to cancel unknown job: {}", jobId);
            return false;
        }
        
        // Mark cancellation requested
        boolean wasAlreadyRequested = state.cancellationRequested.getAndSet(true);
        
        // Cancel all tracked tasks
        int cancelledCount = state.cancelAllTasks(mayInterruptIfRunning);
        
        JSONObject event = new JSONObject();
        event.put("timestamp", Instant.now().toString());
        event.put("event_type", "job_cancellation_requested");
        event.put("job_id", jobId);
        event.put("job_type", state.jobType);
        event.put("already_requested", wasAlreadyRequested);
        event.put("tasks_cancelled", cancelledCount);
        // Tasks still neither done nor cancelled after the sweep, such as those whose cancel
        // returned false.
        event.put("active_tasks_remaining", state.getActiveTaskCount());
        event.put("may_interrupt", mayInterruptIfRunning);
        logger.info("JOB_MANAGER: " + event.toString());
        
        return true;
    }
    
    /**
     * Requests cancellation for a specific job by ID with default interruption behavior.
     * 
     * @param jobId The job identifier to cancel
     * @return true if the job was found and cancellation initiated, false otherwise
     */
    public static boolean cancelJob(String jobId) {
        return cancelJob(jobId, true);
    }
    
    /**
     * Unregisters a job from cancellation tracking.
     * Should be called when a job completes (success or failure).
     * 
     * @param jobId The job identifier to unregister
     */
    public static void unregisterJob(String jobId) {
        // Removing the entry discards the cancellation flag, so later isCancellationRequested
        // calls return false. total_tasks counts every future ever tracked, finished ones
        // included.
        JobCancellationState state = activeJobs.remove(jobId);
        if (state != null) {
            long executionTime = System.currentTimeMillis() - state.registeredTime;
            
            JSONObject event = new JSONObject();
            event.put("timestamp", Instant.now().toString());
            event.put("event_type", "job_unregistered");
            event.put("job_id", jobId);
            event.put("job_type", state.jobType);
            event.put("duration_ms", executionTime);
            event.put("was_cancelled", state.cancellationRequested.get());
            event.put("total_tasks", state.activeTasks.size());
            logger.info("JOB_CANCELLATION: " + event.toString());
        } else {
            logger.warn("Attempted to unregister unknown job: {}", jobId);
        }
    }
    
    /**
     * Returns a comma-separated string of all active job IDs.
     * 
     * @return Comma-separated job IDs or null if no jobs are active
     */
    public static String getActiveJobIds() {
        // Returns null, not an empty string, when nothing is registered.
        if (activeJobs.isEmpty()) {
            return null;
        }
        return String.join(",", activeJobs.keySet());
    }
    
    /**
     * Logs details about all currently active jobs.
     * Useful for debugging and monitoring.
     */
    public static void logActiveJobs() {
        int count = activeJobs.size();
        
        JSONObject summary = new JSONObject();
        summary.put("timestamp", Instant.now().toString());
        summary.put("event_type", "active_jobs_summary");
        summary.put("active_count", count);
        
        if (count == 0) {
            summary.put("jobs", new JSONArray());
        } else {
            JSONArray jobs = new JSONArray();
            // Jobs may be added or removed during iteration, so this list can differ from
            // active_count read above.
            activeJobs.forEach((jobId, state) -> {
                JSONObject job = new JSONObject();
                job.put("job_id", jobId);
                job.put("job_type", state.jobType);
                job.put("elapsed_ms", System.currentTimeMillis() - state.registeredTime);
                job.put("total_tasks", state.activeTasks.size());
                job.put("active_tasks", state.getActiveTaskCount());
                job.put("cancellation_requested", state.cancellationRequested.get());
                jobs.put(job);
            });
            summary.put("jobs", jobs);
        }
        logger.info("JOB_CANCELLATION: " + summary.toString());
    }
    
    /**
     * Checks if a job is currently registered as active.
     * 
     * @param jobId The job identifier to check
     * @return true if the job is active, false otherwise
     */
    public static boolean isJobActive(String jobId) {
        return activeJobs.containsKey(jobId);
    }
    
    /**
     * Gets the number of active tasks for a specific job.
     * 
     * @param jobId The job identifier
     * @return Number of active (incomplete) tasks, or 0 if job not found
     */
    public static int getActiveTaskCount(String jobId) {
        JobCancellationState state = activeJobs.get(jobId);
        return state != null ? state.getActiveTaskCount() : 0;
    }
}
