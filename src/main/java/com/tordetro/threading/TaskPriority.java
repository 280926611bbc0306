package com.tordetro.threading;

/**
 * Lower value runs first. PrioritizedCallable orders by ordinal and PrioritizedTask by value, so
 * the declaration order must match the values.
 */
public enum TaskPriority {
    CRITICAL(0),
    HIGH(1);

    private final int value;

    TaskPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
