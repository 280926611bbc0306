package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Tracks per-node template completions.
 * One entry per fiber node.
 *
 * Completion model:
 *   - A node is registered up-front with the count of templates it expects to
 *     run. Each template's result is recorded into a per-index slot inside the
 *     node entry.
 *   - Whichever thread records the final (N-th) template result is the one
 *     that triggers the node's manifest upload (via the callback supplied at
 *     registration time). Each node gets exactly one manifest upload attempt,
 *     regardless of how the templates complete.
 * Thread-safety: each {@link NodeState} relies on an {@link AtomicInteger}
 * countdown and an {@link AtomicBoolean} guard to decide which thread triggers
 * the manifest upload.
 */
@Component
public class NodeTracker {
    /** Callback invoked exactly once when a node's last template result arrives. */
    public interface ManifestUploadCallback {
        void onAllTemplatesResolved(NodeState nodeState, JSONArray orderedTemplateResults);
    }

    public static final class NodeState {
        public final String executionId;
        public final String fiberNodeId;
        public final int templateCount;
        public final JSONObject nodeSummary;
        /**
         * Completed with the final node summary passed to {@link NodeTracker#completeNode}.
         */
        public final CompletableFuture<JSONObject> completionFuture = new CompletableFuture<>();
        // Slot per template index — assigned when the template's result is recorded.
        private final JSONObject[] slots;
        private final AtomicInteger remaining;
        private final AtomicBoolean manifestTriggered = new AtomicBoolean(false);
        private final ManifestUploadCallback manifestUploadCallback;

        private NodeState(String executionId, String fiberNodeId, int templateCount,
                          JSONObject nodeSummary, ManifestUploadCallback manifestUploadCallback) {
            this.executionId = executionId;
            this.fiberNodeId = fiberNodeId;
            // A negative count is clamped to zero so that the array allocation cannot fail. Such a
            // node is then triggered at registration.
            this.templateCount = Math.max(templateCount, 0);
            this.nodeSummary = nodeSummary;
            this.slots = new JSONObject[this.templateCount];
            this.remaining = new AtomicInteger(this.templateCount);
            this.manifestUploadCallback = manifestUploadCallback;
        }

        /**
         * Records a template's result into its slot. The thread that decrements
         * the counter to zero triggers the manifest upload.
         */
        void recordResult(int templateIndex, JSONObject templateResult) {
            // A result with an out-of-range index is dropped and not counted.
            if (templateIndex < 0 || templateIndex >= this.slots.length) {
                return;
            }
            boolean firstForSlot;
            synchronized (this.slots) {
                firstForSlot = this.slots[templateIndex] == null;
                this.slots[templateIndex] = templateResult;
            }
            // Only the call that brings the count to exactly zero triggers the upload. A duplicate
            // index replaces the earlier result in its slot but is not counted again.
            if (firstForSlot && this.remaining.decrementAndGet() == 0) {
                tryTriggerManifest();
            }
        }

        public int getRemainingCount() {
            return remaining.get();
        }

        @SuppressWarnings("unchecked")
        void tryTriggerManifest() {
            // Both register and recordResult can reach this method, so the flag makes sure the
            // callback runs at most once. If the callback throws, the flag stays set and the
            // upload is never retried.
            if (manifestTriggered.compareAndSet(false, true)) {
                // Slots of templates that never recorded a result stay null
                // and are left out of the ordered results.
                JSONArray ordered = new JSONArray();
                // The output follows template index order, not arrival order. For example, if
                // slots hold r0, null and r2, the result is [r0, r2].
                for (JSONObject slot : slots) {
                    if (slot != null) {
                        ordered.add(slot);
                    }
                }
                // This runs on whichever thread recorded the last result, or on the registering
                // thread when there are no templates.
                this.manifestUploadCallback.onAllTemplatesResolved(this, ordered);
            }
        }
    }

    private static final CustomLogger logger = CustomLogger.getLogger(NodeTracker.class);
    // Key: (executionId + "::" + fiberNodeId) → NodeState
    private final ConcurrentHashMap<String, NodeState> nodes = new ConcurrentHashMap<>();

    private static String key(String executionId, String fiberNodeId) {
        // For example, ("e1", "n2") gives the key "e1::n2".
        return executionId + "::" + fiberNodeId;
    }

    /**
     * Registers a node up-front so the tracker knows how many template
     * results to expect. If the node has zero templates, the
     * manifest is triggered immediately.
     */
    public NodeState register(String executionId,
                              String fiberNodeId,
                              int templateCount,
                              JSONObject nodeSummary,
                              ManifestUploadCallback manifestUploadCallback) {
        NodeState state = new NodeState(executionId, fiberNodeId, templateCount, nodeSummary, manifestUploadCallback);
        // A second registration with the same key replaces the earlier entry, which no longer
        // receives results.
        nodes.put(key(executionId, fiberNodeId), state);
        if (templateCount <= 0) {
            // This fires before register returns, so the callback can run before the caller holds
            // the state.
            state.tryTriggerManifest();
        }
        return state;
    }

    /**
     * Records a template's result into the node's entry.
     * Does NOT remove the entry — the entry stays until {@link #completeNode}
     * is called.
     */
    public void recordTemplateResult(String executionId, String fiberNodeId,
                                     int templateIndex, JSONObject templateResult) {
        NodeState state = nodes.get(key(executionId, fiberNodeId));
        if (state == null) {
            logger.warn("NodeTracker.recordTemplateResult called for unregistered/already-completed node.",
                    "execution_id=", executionId, "fiber_node_id=", fiberNodeId);
            return;
        }
        state.recordResult(templateIndex, templateResult);
    }

    /**
     * Completes a node: removes its entry and completes the
     * {@link NodeState#completionFuture}.
     */
    public void completeNode(String executionId, String fiberNodeId,
                             JSONObject finalNodeSummary) {
        // Removing the entry first means any later result or completion for this node is logged
        // and ignored.
        NodeState state = nodes.remove(key(executionId, fiberNodeId));
        if (state != null) {
            state.completionFuture.complete(finalNodeSummary);
        } else {
            logger.warn("NodeTracker.completeNode called for unregistered/already-completed node.",
                    "execution_id=", executionId, "fiber_node_id=", fiberNodeId);
        }
    }
}
