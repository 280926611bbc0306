/*
 * Two priorities, FIBER_NODES_DEFINED and BATCH, paired with fixed values 0 and 1 through
 * getValue.
 */
package com.tordetro.threading;

public enum NetworkAnalysisTaskPriority {
    FIBER_NODES_DEFINED(0),
    BATCH(1);

    private final int value;

    NetworkAnalysisTaskPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
