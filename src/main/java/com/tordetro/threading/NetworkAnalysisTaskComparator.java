/*
 * Orders runnables for a priority queue: query tasks come before any other runnable, and two other
 * runnables compare equal.
 */
package com.tordetro.threading;

import java.util.Comparator;

public class NetworkAnalysisTaskComparator implements Comparator<Runnable> {

    @Override
    public int compare(Runnable r1, Runnable r2) {
        if (r1 instanceof NetworkAnalysisQueryTask t1
                && r2 instanceof NetworkAnalysisQueryTask t2) {
            return compareTasks(t1, t2);
        }
        if (r1 instanceof NetworkAnalysisQueryTask) {
            return -1;
        }
        if (r2 instanceof NetworkAnalysisQueryTask) {
            return 1;
        }
        return 0;
    }

    public static int compareTasks(NetworkAnalysisQueryTask t1, NetworkAnalysisQueryTask t2) {
        int slotCompare = Integer.compare(t1.getQueueSlot(), t2.getQueueSlot());
        if (slotCompare != 0) {
            return slotCompare;
        }
        // Jobs sharing a slot interleave: task 0 of job A and task 0 of job B both precede task 1
        // of either job.
        int jobSequenceCompare = Long.compare(t1.getJobSequence(), t2.getJobSequence());
        if (jobSequenceCompare != 0) {
            return jobSequenceCompare;
        }
        return Long.compare(t1.getGlobalSequence(), t2.getGlobalSequence());
    }
}
