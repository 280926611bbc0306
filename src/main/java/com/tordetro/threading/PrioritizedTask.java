package com.tordetro.threading;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A wrapper class that adds priority information to any Runnable task
 */
public class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
    private final Runnable task;
    private final TaskPriority priority;
    private final long submissionTime;
    private final long sequence;
    private final String taskId;
    /**
     * Shared by all instances. It gives each task a unique, increasing number, so ties on priority
     * and time still get a fixed order.
     */
    private static final AtomicLong sequenceGenerator = new AtomicLong(0);

    /**
     * Creates a new prioritized task
     *
     * @param task The actual task to be executed
     * @param priority The priority level for this task
     * @param identifier A way to identify this task in logs and metrics
     */
    public PrioritizedTask(Runnable task, TaskPriority priority, String identifier) {
        this.task = task;
        this.priority = priority;
        this.submissionTime = System.nanoTime();
        this.sequence = sequenceGenerator.getAndIncrement();
        this.taskId = identifier;
    }

    /**
     * Executes the wrapped task
     */
    @Override
    public void run() {
        task.run();
    }

    /**
     * Compares this task with another based on priority value, submission time, and sequence number
     *
     * @param other The other task to compare with
     * @return negative if this task orders before the other, positive if it orders after
     */
    @Override
    public int compareTo(PrioritizedTask other) {
        // Orders by TaskPriority.getValue(), smaller value first, not by the enum ordinal.
        int priorityCompare = Integer.compare(
                this.priority.getValue(),
                other.priority.getValue()
        );

        if (priorityCompare != 0) {
            return priorityCompare;
        }

        // Within one priority, the earlier nanoTime runs first. nanoTime values are only
        // comparable within the same JVM.
        int timeCompare = Long.compare(this.submissionTime, other.submissionTime);
        if (timeCompare != 0) {
            return timeCompare;
        }

        // Last tie-break. Sequence numbers are unique, so two different tasks never compare as 0.
        return Long.compare(this.sequence, other.sequence);
    }

    public TaskPriority getPriority() {
        return priority;
    }

    public long getSubmissionTime() {
        return submissionTime;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public String toString() {
        return "PrioritizedTask{priority=" + priority + ", taskId='" + taskId + "', sequence=" + sequence + "}";
    }
}
