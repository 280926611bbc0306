/*
 * Holds per-job dispatch state: identity, priority tier, the queue slot that orders the job's
 * tasks, and atomic counters that worker threads update as nodes and actions start, finish or are
 * skipped. A JVM-wide static map records the tier of every execution id whose context was built
 * and not yet finished. When a FIBER_NODES_DEFINED job is created, it snapshots the ids of the
 * BATCH jobs currently in that map. markJobFinished removes the entry; until it is called, later
 * contexts keep seeing the job.
 */
package com.tordetro.threading;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class NetworkAnalysisJobDispatchContext {

    /**
     * Shared by every context in the JVM and keyed by execution id; a second context with the same
     * id overwrites the tier, and finishing either one removes the entry.
     */
    private static final ConcurrentHashMap<String, NetworkAnalysisTaskPriority> ACTIVE_JOBS =
            new ConcurrentHashMap<>();

    private final String executionId;
    private final String jobId;
    private final NetworkAnalysisTaskPriority tier;
    /** Queue slot used by the task comparator for ordering. */
    private final int queueSlot;
    private final List<String> preemptedBatchExecutionIds;

    /**
     * Starts at 0 in each context, so sequences from different jobs overlap and order tasks only
     * within one job.
     */
    private final AtomicLong jobSequenceGenerator = new AtomicLong(0);
    private final AtomicInteger activeNodeCount = new AtomicInteger(0);
    private final AtomicInteger activeActionCount = new AtomicInteger(0);
    private final AtomicInteger completedNodeCount = new AtomicInteger(0);
    private final AtomicInteger processedActionCount = new AtomicInteger(0);
    private final AtomicBoolean cancellationLogged = new AtomicBoolean(false);
    private final AtomicInteger skippedActionCount = new AtomicInteger(0);

    public NetworkAnalysisJobDispatchContext(String executionId, String jobId, NetworkAnalysisTaskPriority tier) {
        // The default slot is the tier's own value, so jobs of one tier share a slot unless a
        // caller supplies another.
        this(executionId, jobId, tier, tier.getValue());
    }

    public NetworkAnalysisJobDispatchContext(String executionId, String jobId, NetworkAnalysisTaskPriority tier, int queueSlot) {
        this.executionId = executionId;
        this.jobId = jobId;
        this.tier = tier;
        // Negative slots clamp to 0, the front of the ordering.
        this.queueSlot = Math.max(0, queueSlot);
        // Taken before this job registers itself, so the list never holds its own id; it is fixed
        // at construction and ignores BATCH jobs that start or finish later. Other tiers get an
        // empty list.
        this.preemptedBatchExecutionIds =
                tier == NetworkAnalysisTaskPriority.FIBER_NODES_DEFINED
                        ? ACTIVE_JOBS.entrySet().stream()
                        .filter(entry -> entry.getValue() == NetworkAnalysisTaskPriority.BATCH)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toUnmodifiableList())
                        : List.of();
        ACTIVE_JOBS.put(executionId, tier);
    }

    public List<String> getPreemptedBatchExecutionIds() {
        return preemptedBatchExecutionIds;
    }

    public void markJobFinished() {
        ACTIVE_JOBS.remove(executionId);
    }

    public long nextJobSequence() {
        return jobSequenceGenerator.getAndIncrement();
    }

    public NetworkAnalysisTaskPriority getTier() {
        return tier;
    }

    public int getQueueSlot() {
        return queueSlot;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getJobId() {
        return jobId;
    }

    public int incrementActiveNodeCount() {
        return activeNodeCount.incrementAndGet();
    }

    /**
     * Returns the new value so the caller can see the count reach 0.
     */
    public int decrementActiveNodeCount() {
        return activeNodeCount.decrementAndGet();
    }

    public int incrementActiveActionCount() {
        return activeActionCount.incrementAndGet();
    }

    public int decrementActiveActionCount() {
        return activeActionCount.decrementAndGet();
    }

    public int incrementCompletedNodeCount() {
        return completedNodeCount.incrementAndGet();
    }

    public int incrementProcessedActionCount() {
        return processedActionCount.incrementAndGet();
    }

    public int getActiveActionCount() {
        return activeActionCount.get();
    }

    public int getProcessedActionCount() {
        return processedActionCount.get();
    }

    /**
     * Only the first caller across all threads gets true, so a cancellation is logged once per
     * job.
     */
    public boolean markCancellationLoggedOnce() {
        return cancellationLogged.compareAndSet(false, true);
    }

    public int incrementSkippedActionCount() {
        return skippedActionCount.incrementAndGet();
    }

    public int getSkippedActionCount() {
        return skippedActionCount.get();
    }
}
