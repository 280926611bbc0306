package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * Resolves the base URL of the Connector pod running on a given node using the Kubernetes API.
 * Results are kept in a short-lived in-process cache; on a miss, pods labelled {@code app=connector}
 * are listed and matched on {@code spec.nodeName}.
 * <p>
 * The bean only exists in k8s execution mode, so other modes never build a Kubernetes client.
 */
@Component
@ConditionalOnExpression("'${SAWS_EXECUTION_MODE:}'.equalsIgnoreCase('k8s')")
public class ConnectorPeerResolver {

    private static final CustomLogger logger = CustomLogger.getLogger(ConnectorPeerResolver.class);
    /**
     * Five seconds: an entry stored at time t is served until t + 5000 ms.
     */
    private static final long CACHE_TTL_MS = TimeUnit.SECONDS.toMillis(5);

    private final TordeTroProperties tordeTroProperties;
    /**
     * Keyed by node name. Only successful lookups are stored, and entries are overwritten on
     * refresh but never removed.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public ConnectorPeerResolver(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
    }

    public Optional<String> resolveBaseUrl(String nodeName) {
        // The mode is checked again at call time, apart from the bean condition, and an empty node
        // name short-circuits before any cache or API access.
        if (!tordeTroProperties.isK8sMode() || StringUtils.isNullOrEmpty(nodeName)) {
            return Optional.empty();
        }
        CacheEntry cached = cache.get(nodeName);
        // The comparison is strict, so an entry whose expiry equals the current time counts as a
        // miss.
        if (cached != null && cached.expiresAtMs > System.currentTimeMillis()) {
            return Optional.of(cached.baseUrl);
        }

        Optional<String> resolved = resolveLive(nodeName);
        // Misses are not cached, so every call for a node with no matching pod queries the API
        // again.
        resolved.ifPresent(baseUrl -> cache.put(nodeName,
                new CacheEntry(baseUrl, System.currentTimeMillis() + CACHE_TTL_MS)));
        return resolved;
    }

    private Optional<String> resolveLive(String nodeName) {
        // The namespace comes from the NAMESPACE environment variable and falls back to
        // "tordetro-gateway".
        String namespace = System.getenv().getOrDefault("NAMESPACE", "tordetro-gateway");
        // The try-with-resources block closes the client after each lookup, including when the
        // listing fails.
        try (KubernetesClient client = new KubernetesClientBuilder().build()) {
            PodList pods = client.pods().inNamespace(namespace)
                    .withLabel("app", "connector")
                    .list();
            // Newest Running pod with an IP on the requested node.
            return pods.getItems().stream()
                    .filter(p -> nodeName.equals(p.getSpec() != null ? p.getSpec().getNodeName() : null))
                    .filter(this::isRunning)
                    .filter(p -> p.getStatus() != null && StringUtils.isNotNullOrEmpty(p.getStatus().getPodIP()))
                    .max(Comparator.comparing(p -> p.getMetadata().getCreationTimestamp()))
                    .map(p -> "https://" + p.getStatus().getPodIP() + ":"
                            + tordeTroProperties.getGatewayPortFromEnv());
        } catch (Exception e) {
            // A failure is not cached, so the next call retries the live lookup.
            logger.warn("Failed to resolve Connector pod for node_name={}", nodeName, e);
            return Optional.empty();
        }
    }

    /**
     * Lists the base URLs of Running Connector pods, excluding pods on {@code excludeNodeName} when it is given.
     */
    public List<String> resolveAllOtherBaseUrls(String excludeNodeName) {
        if (!tordeTroProperties.isK8sMode()) {
            return List.of();
        }
        // This method uses the same namespace resolution and per-call client as resolveLive, but
        // its results are never cached.
        String namespace = System.getenv().getOrDefault("NAMESPACE", "tordetro-gateway");
        try (KubernetesClient client = new KubernetesClientBuilder().build()) {
            PodList pods = client.pods().inNamespace(namespace)
                    .withLabel("app", "connector")
                    .list();
            return pods.getItems().stream()
                    .filter(this::isRunning)
                    .filter(p -> p.getStatus() != null && StringUtils.isNotNullOrEmpty(p.getStatus().getPodIP()))
                    .filter(p -> {
                        String nodeName = p.getSpec() != null ? p.getSpec().getNodeName() : null;
                        // With an empty exclude name every pod is kept. With one given, pods whose
                        // spec or node name is missing are kept, because they cannot equal it.
                        return StringUtils.isNullOrEmpty(excludeNodeName) ? true : !excludeNodeName.equals(nodeName);
                    })
                    .map(p -> "https://" + p.getStatus().getPodIP() + ":"
                            + tordeTroProperties.getGatewayPortFromEnv())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Callers get an empty list on failure, the same as when no peers exist.
            logger.warn("Failed to list Connector peers for broadcast fallback", e);
            return List.of();
        }
    }

    /**
     * A pod with no status, or any phase other than exactly "Running", counts as not running.
     */
    private boolean isRunning(Pod pod) {
        return pod.getStatus() != null && "Running".equals(pod.getStatus().getPhase());
    }

    /**
     * Immutable pair of a resolved URL and its absolute expiry time in epoch milliseconds.
     */
    private static final class CacheEntry {
        final String baseUrl;
        final long expiresAtMs;

        CacheEntry(String baseUrl, long expiresAtMs) {
            this.baseUrl = baseUrl;
            this.expiresAtMs = expiresAtMs;
        }
    }
}
