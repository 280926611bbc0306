/*
 * Keeps one static, process-wide registry of running jobs keyed by job id. Each entry holds a
 * type, a dedupe key, a registration time, a cancellation flag and the futures of tasks started
 * for the job. Callers register a job, attach futures with trackTask, may cancel it with
 * cancelJob, and finally remove it with unregisterJob. Futures can only be attached while the job
 * is registered. Once cancellation is requested it stays set for that entry, so any future tracked
 * later is cancelled as soon as it arrives. Lifecycle events are logged as one-line JSON prefixed
 * with "JOB_TRACKER: ".
 */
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

@Component
public class JobTracker {

    private static final CustomLogger logger = CustomLogger.getLogger(JobTracker.class);

    /**
     * The map is static, so every instance of this component and all static callers share it. A
     * concurrent map lets threads register, cancel and unregister jobs at the same time.
     */
    private static final Map<String, TrackedJobState> activeJobs = new ConcurrentHashMap<>();

    private static class TrackedJobState {
        final String jobType;
        final String dedupeKey;
        final long registeredTime;
        final AtomicBoolean cancellationRequested = new AtomicBoolean(false);
        /**
         * Futures are never removed from this list, so finished ones stay in it. Iteration works
         * on a snapshot, so other threads can keep adding while tasks are counted or cancelled.
         */
        final List<Future<?>> activeTasks = new CopyOnWriteArrayList<>();

        TrackedJobState(String jobType) {
            this(jobType, null);
        }

        TrackedJobState(String jobType, String dedupeKey) {
            this.jobType = jobType;
            this.dedupeKey = dedupeKey;
            this.registeredTime = System.currentTimeMillis();
        }

        void addTask(Future<?> task) {
            activeTasks.add(task);
        }

        /**
         * Only futures whose cancel call returns true are counted, and already finished or
         * cancelled ones are skipped. A second cancelJob on the same job therefore usually reports
         * 0.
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

    public static void registerJob(String jobId, String jobType) {
        // put replaces any existing entry for the id, which discards its tracked futures and
        // cancellation flag; the new entry has a null dedupe key.
        activeJobs.put(jobId, new TrackedJobState(jobType));
        JSONObject event = new JSONObject();
        event.put("timestamp", Instant.now().toString());
        event.put("event_type", "job_registered");
        event.put("job_id", jobId);
        event.put("job_type", jobType);
        logger.info("JOB_TRACKER: " + event.toString());
    }

    /**
     * Registers a job unless the same job id is already tracked with the same dedupe key.
     * The check-and-insert is performed inside a single compute call so concurrent startup
     * requests cannot both pass the duplicate guard.
     */
    public static boolean registerJobIfAbsent(String jobId, String jobType, String dedupeKey) {
        // A null or blank dedupe key falls back to the job id. For example, ("job-1", "scan",
        // null) stores key "job-1", so a repeat call with the same id and a null key matches and
        // returns false.
        String key = dedupeKey == null || dedupeKey.trim().isEmpty() ? jobId : dedupeKey;
        final TrackedJobState[] activeDuplicate = new TrackedJobState[1];
        // The check and insert happen atomically per id. If the existing entry has a different
        // key, it is replaced: registered with "a" and called again with "b" returns true and
        // drops the old futures and flag. The one-element array carries the matched duplicate out
        // of the lambda.
        activeJobs.compute(jobId, (id, existing) -> {
            if (existing != null && key.equals(existing.dedupeKey)) {
                activeDuplicate[0] = existing;
                return existing;
            }
            return new TrackedJobState(jobType, key);
        });

        JSONObject event = new JSONObject();
        event.put("timestamp", Instant.now().toString());
        event.put("job_id", jobId);
        event.put("job_type", jobType);
        event.put("dedupe_key", key);
        if (activeDuplicate[0] != null) {
            event.put("event_type", "job_registration_rejected_duplicate");
            // Elapsed time is measured from when the surviving entry was registered.
            event.put("elapsed_ms", System.currentTimeMillis() - activeDuplicate[0].registeredTime);
            logger.info("JOB_TRACKER: " + event.toString());
            return false;
        }

        event.put("event_type", "job_registered");
        logger.info("JOB_TRACKER: " + event.toString());
        return true;
    }

    public static String getDedupeKey(String jobId) {
        TrackedJobState state = activeJobs.get(jobId);
        return state == null ? null : state.dedupeKey;
    }

    public static void trackTask(String jobId, Future<?> task) {
        TrackedJobState state = activeJobs.get(jobId);
        if (state != null) {
            state.addTask(task);

            // The future is added before the flag is read, and cancelJob sets the flag before
            // walking the list. A task tracked during a concurrent cancel is therefore either
            // caught by that walk or cancelled here.
            if (state.cancellationRequested.get()) {
                task.cancel(true);
                logger.info("Cancelled newly tracked task for job {} (cancellation already requested)", jobId);
            }
        } else {
            logger.warn("Attempted to track task for unregistered job: {}", jobId);
        }
    }

    public static boolean isCancellationRequested(String jobId) {
        TrackedJobState state = activeJobs.get(jobId);
        return state != null && state.cancellationRequested.get();
    }

    public static boolean cancelJob(String jobId, boolean mayInterruptIfRunning) {
        TrackedJobState state = activeJobs.get(jobId);
        if (state == null) {
            logger.warn("Attempted to cancel unknown job: {}", jobId);
            return false;
        }

        // getAndSet reports whether an earlier request already set the flag. Setting it before
        // cancelling tasks pairs with the ordering in trackTask.
        boolean wasAlreadyRequested = state.cancellationRequested.getAndSet(true);
        int cancelledCount = state.cancelAllTasks(mayInterruptIfRunning);

        JSONObject event = new JSONObject();
        event.put("timestamp", Instant.now().toString());
        event.put("event_type", "job_cancellation_requested");
        event.put("job_id", jobId);
        event.put("job_type", state.jobType);
        event.put("already_requested", wasAlreadyRequested);
        event.put("tasks_cancelled", cancelledCount);
        event.put("active_tasks_remaining", state.getActiveTaskCount());
        event.put("may_interrupt", mayInterruptIfRunning);
        logger.info("JOB_TRACKER: " + event.toString());

        // Any known job returns true, even when no task was actually cancelled.
        return true;
    }

    public static boolean cancelJob(String jobId) {
        return cancelJob(jobId, true);
    }

    public static void unregisterJob(String jobId) {
        TrackedJobState state = activeJobs.remove(jobId);
        if (state != null) {
            long duration = System.currentTimeMillis() - state.registeredTime;
            JSONObject event = new JSONObject();
            event.put("timestamp", Instant.now().toString());
            event.put("event_type", "job_unregistered");
            event.put("job_id", jobId);
            event.put("job_type", state.jobType);
            event.put("duration_ms", duration);
            event.put("was_cancelled", state.cancellationRequested.get());
            // This counts every future ever tracked for the job, including finished and cancelled
            // ones.
            event.put("total_tasks", state.activeTasks.size());
            logger.info("JOB_TRACKER: " + event.toString());
        } else {
            logger.warn("Attempted to unregister unknown job: {}", jobId);
        }
    }

    public static String getActiveJobIds() {
        if (activeJobs.isEmpty()) {
            // An empty registry yields null rather than an empty string.
            return null;
        }
        return String.join(",", activeJobs.keySet());
    }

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
            // Iteration is weakly consistent, so the array length can differ from active_count if
            // jobs are added or removed during logging.
            activeJobs.forEach((id, state) -> {
                JSONObject job = new JSONObject();
                job.put("job_id", id);
                job.put("job_type", state.jobType);
                job.put("elapsed_ms", System.currentTimeMillis() - state.registeredTime);
                job.put("total_tasks", state.activeTasks.size());
                job.put("active_tasks", state.getActiveTaskCount());
                job.put("cancellation_requested", state.cancellationRequested.get());
                jobs.put(job);
            });
            summary.put("jobs", jobs);
        }

        logger.info("JOB_TRACKER: " + summary.toString());
    }

    public static boolean isJobActive(String jobId) {
        return activeJobs.containsKey(jobId);
    }

    public static int getActiveTaskCount(String jobId) {
        TrackedJobState state = activeJobs.get(jobId);
        // An unknown job returns 0, the same as a registered job with no running tasks.
        return state != null ? state.getActiveTaskCount() : 0;
    }
}
