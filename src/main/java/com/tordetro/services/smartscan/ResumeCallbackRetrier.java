package com.tordetro.services.smartscan;

import java.util.function.Consumer;

/**
 * Bounded, exponentially-backed-off retry wrapper around the resume callback.
 *
 * <p>Every thrown {@link Exception} is retried; if the final attempt also fails,
 * its exception is rethrown to the caller.</p>
 */
public final class ResumeCallbackRetrier {
    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    public static final long DEFAULT_INITIAL_BACKOFF_MILLIS = 500L;

    @FunctionalInterface
    public interface Callback {
        void send() throws Exception;
    }

    public record AttemptFailure(int attempt, int maxAttempts, Exception cause) {
    }

    @FunctionalInterface
    public interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    private final int maxAttempts;
    private final long initialBackoffMillis;
    private final Sleeper sleeper;

    public ResumeCallbackRetrier() {
        this(DEFAULT_MAX_ATTEMPTS, DEFAULT_INITIAL_BACKOFF_MILLIS, Thread::sleep);
    }

    public ResumeCallbackRetrier(int maxAttempts, long initialBackoffMillis, Sleeper sleeper) {
        // At least one attempt always runs, so lastFailure is non-null when it is rethrown; a
        // negative backoff becomes zero.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.initialBackoffMillis = Math.max(0L, initialBackoffMillis);
        this.sleeper = sleeper;
    }

    /**
     * Sends the callback up to {@code maxAttempts} times, backing off between
     * attempts. Returns the 1-based attempt that succeeded. If every attempt throws,
     * the last exception is rethrown so the caller preserves the original failure type.
     */
    public int execute(Callback callback, Consumer<AttemptFailure> onAttemptFailure) throws Exception {
        Exception lastFailure = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                callback.send();
                return attempt;
            } catch (Exception e) {
                lastFailure = e;
                // Reported on every failed attempt, including the last, before any backoff.
                if (onAttemptFailure != null) {
                    onAttemptFailure.accept(new AttemptFailure(attempt, maxAttempts, e));
                }
                // There is no sleep after the final attempt.
                if (attempt < maxAttempts) {
                    backoff(attempt);
                }
            }
        }
        throw lastFailure;
    }

    private void backoff(int attempt) {
        // The delay doubles per attempt. With the defaults it waits 500 ms before attempt 2 and
        // 1000 ms before attempt 3.
        long delay = initialBackoffMillis * (1L << (attempt - 1));
        if (delay <= 0L) {
            return;
        }
        try {
            sleeper.sleep(delay);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the remaining attempts still run.
            Thread.currentThread().interrupt();
        }
    }
}
