package com.tordetro.services.smartscan;

import com.tordetro.util.core.NetworkAnalysisWorkflowUtils;
import com.tordetro.util.core.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The template subset to hydrate per fiber node.
 *
 * <p>Requested IDs are matched against the {@code template_id} values listed for
 * each node in the hydration plan.</p>
 */
public final class NodeHydrationPlan {
    /**
     * Shared sentinel with present=false, so includes() admits every template for every node; both
     * from() and none() return it.
     */
    private static final NodeHydrationPlan EMPTY = new NodeHydrationPlan(Collections.emptyMap(), false);

    /** Keys are matched exactly; a node absent from a present plan keeps every template. */
    private final Map<String, Set<String>> templateIdsByNode;
    private final boolean present;

    private NodeHydrationPlan(Map<String, Set<String>> templateIdsByNode, boolean present) {
        this.templateIdsByNode = templateIdsByNode;
        this.present = present;
    }

    /** Builds the plan from an array of {@code fiber_node_id} / {@code template_ids} entries. */
    public static NodeHydrationPlan from(Object rawPlan) {
        JSONArray array = NetworkAnalysisWorkflowUtils.asJsonArray(rawPlan);
        if (array == null || array.isEmpty()) {
            return EMPTY;
        }
        // Keeps the plan's node order; a repeated fiber_node_id replaces the earlier entry's
        // template set.
        Map<String, Set<String>> byNode = new LinkedHashMap<>();
        for (Object o : array) {
            JSONObject node = NetworkAnalysisWorkflowUtils.asJsonObject(o);
            // Entries that are not objects, or that have no fiber_node_id, are skipped rather than
            // failing the whole plan.
            if (node == null) {
                continue;
            }
            String nodeId = NetworkAnalysisWorkflowUtils.safeString(node.get("fiber_node_id"));
            if (StringUtils.isNullOrEmpty(nodeId)) {
                continue;
            }
            Set<String> templateIds = new LinkedHashSet<>();
            JSONArray ids = NetworkAnalysisWorkflowUtils.asJsonArray(node.get("template_ids"));
            if (ids != null) {
                for (Object id : ids) {
                    String templateId = NetworkAnalysisWorkflowUtils.safeString(id);
                    if (StringUtils.isNotNullOrEmpty(templateId)) {
                        templateIds.add(templateId);
                    }
                }
            }
            // A listed node with no usable template ids is still recorded, with an empty set, so
            // includes() rejects all of its templates.
            byNode.put(nodeId, Collections.unmodifiableSet(templateIds));
        }
        // If every entry was skipped, the plan counts as absent, not as one that excludes
        // everything.
        return byNode.isEmpty() ? EMPTY : new NodeHydrationPlan(byNode, true);
    }

    /** The "no plan" sentinel: every template is eligible for every node. */
    public static NodeHydrationPlan none() {
        return EMPTY;
    }

    /** Whether the plan names at least one fiber node (even if it names no templates). */
    public boolean isPresent() {
        return present;
    }

    public int size() {
        return templateIdsByNode.size();
    }

    /**
     * True when the node should fan out this template: either no plan was supplied,
     * the node is unlisted, or the template is in the node's declared set.
     */
    public boolean includes(String fiberNodeId, JSONObject template) {
        if (!present) {
            return true;
        }
        Set<String> allowed = templateIdsByNode.get(fiberNodeId);
        if (allowed == null) {
            // Nodes the plan does not mention keep every template.
            return true;
        }
        // A listed node with an empty set fans out nothing; this also avoids reading template_id.
        if (allowed.isEmpty()) {
            return false;
        }
        return allowed.contains(NetworkAnalysisWorkflowUtils.safeString(template.get("template_id")));
    }

    /** Number of templates the node would fan out against under this plan. */
    public int countFor(String fiberNodeId, JSONArray templates) {
        if (templates == null) {
            return 0;
        }
        int count = 0;
        for (Object o : templates) {
            JSONObject template = NetworkAnalysisWorkflowUtils.asJsonObject(o);
            // Empty template objects are never counted, even when no plan is present.
            if (template != null && !template.isEmpty() && includes(fiberNodeId, template)) {
                count++;
            }
        }
        return count;
    }
}
