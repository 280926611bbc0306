/*
 * Wraps a Callable with a priority and id so that it can be ordered. Tasks sort by priority first,
 * then by creation time. call() only delegates to the wrapped task.
 */
package com.tordetro.threading;

import java.util.concurrent.Callable;

/**
 * A callable that incorporates task priority information
 */
public class PrioritizedCallable<V> implements Callable<V>, Comparable<PrioritizedCallable<V>> {
    private final Callable<V> delegate;
    private final TaskPriority priority;
    private final String taskId;
    private final long submissionTime;

    public PrioritizedCallable(Callable<V> delegate, TaskPriority priority, String taskId) {
        this.delegate = delegate;
        this.priority = priority;
        this.taskId = taskId;
        this.submissionTime = System.nanoTime();
    }

    @Override
    public V call() throws Exception {
        return delegate.call();
    }

    @Override
    public int compareTo(PrioritizedCallable<V> other) {
        // The order follows the declaration order of the TaskPriority constants, so a constant
        // declared earlier sorts first.
        int priorityComparison = Integer.compare(
                this.priority.ordinal(),
                other.priority.ordinal()
        );

        if (priorityComparison != 0) {
            return priorityComparison;
        }

        // Equal priorities put the earlier-created task first. Equal nanoTime readings compare as
        // 0.
        return Long.compare(this.submissionTime, other.submissionTime);
    }

    public TaskPriority getPriority() { return priority; }
    public String getTaskId() { return taskId; }
}
