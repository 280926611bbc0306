/*
 * Wraps one unit of work for a fiber node and fixes its ordering keys at construction: the job's
 * queue slot, a per-job sequence and a JVM-wide sequence. Comparison goes through
 * NetworkAnalysisTaskComparator, so a priority queue of these tasks yields lower slots first, then
 * earlier tasks of a job.
 */
package com.tordetro.threading;

import java.util.concurrent.atomic.AtomicLong;

public class NetworkAnalysisQueryTask implements Runnable, Comparable<NetworkAnalysisQueryTask> {

    private static final AtomicLong GLOBAL_SEQUENCE_GENERATOR = new AtomicLong(0);

    private final NetworkAnalysisJobDispatchContext jobDispatchContext;
    private final String fiberNodeId;
    private final Runnable work;
    private final NetworkAnalysisTaskPriority tier;
    private final int queueSlot;
    private final long jobSequence;
    private final long globalSequence;

    public NetworkAnalysisQueryTask(
            NetworkAnalysisJobDispatchContext jobDispatchContext,
            String fiberNodeId,
            Runnable work) {
        this.jobDispatchContext = jobDispatchContext;
        this.fiberNodeId = fiberNodeId;
        this.work = work;
        this.tier = jobDispatchContext.getTier();
        this.queueSlot = jobDispatchContext.getQueueSlot();
        // Each construction consumes one job sequence, so creation order sets dispatch order
        // within a job.
        this.jobSequence = jobDispatchContext.nextJobSequence();
        // Distinct for every task in the JVM, so two different tasks never compare as equal.
        this.globalSequence = GLOBAL_SEQUENCE_GENERATOR.getAndIncrement();
    }

    @Override
    public void run() {
        work.run();
    }

    public NetworkAnalysisTaskPriority getTier() {
        return tier;
    }

    public int getQueueSlot() {
        return queueSlot;
    }

    public long getJobSequence() {
        return jobSequence;
    }

    public long getGlobalSequence() {
        return globalSequence;
    }

    public String getFiberNodeId() {
        return fiberNodeId;
    }

    public String getJobId() {
        return jobDispatchContext.getJobId();
    }

    @Override
    public int compareTo(NetworkAnalysisQueryTask other) {
        return NetworkAnalysisTaskComparator.compareTasks(this, other);
    }
}
