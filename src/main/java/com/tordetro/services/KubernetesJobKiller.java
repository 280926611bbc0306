package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import io.fabric8.kubernetes.api.model.OwnerReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

/**
 * Deletes the Kubernetes resources backing a running job in K8s mode so an
 * in-flight job can be stopped on demand.
 *
 * The pod named in the request is looked up, its owning {@code Job} is resolved
 * via the owner reference, and that Job is deleted. A pod without an owning Job
 * is deleted directly. Outside K8s mode, or in the batch role, the request is
 * ignored.
 */
public class KubernetesJobKiller {

    private static final CustomLogger logger = CustomLogger.getLogger(KubernetesJobKiller.class);

    private KubernetesJobKiller() { }

    /**
     * Resolves the pod's owning Job and deletes it. A best-effort operation:
     * failures are logged, never thrown.
     *
     * @param tordeTroProperties injected runtime config; the kill path is a no-op
     *        unless the gateway is in K8s mode and not in the batch role
     */
    public static void deleteJobPodByTaskId(TordeTroProperties tordeTroProperties, String taskId) {
        if (tordeTroProperties == null || !tordeTroProperties.isK8sMode() || tordeTroProperties.isBatchRole()) {
            return;
        }

        if (taskId == null || taskId.isEmpty()) {
            logger.warn("kill-pod request received without a task_id — ignoring.");
            return;
        }

        // The namespace comes from the NAMESPACE environment variable and defaults to
        // "tordetro-gateway".
        String namespace = System.getenv().getOrDefault("NAMESPACE", "tordetro-gateway");
        // A fresh client is built for each call and closed by try-with-resources.
        try (KubernetesClient client = new KubernetesClientBuilder().build()) {
            // The task id is used as the pod name.
            Pod pod = client.pods().inNamespace(namespace).withName(taskId).get();

            if (pod == null) {
                logger.warn("No pod named {} found in namespace {} — already finished, or never scheduled.", taskId, namespace);
                return;
            }

            // Only the first owner reference of kind Job is used, and owners of any other kind are
            // ignored.
            String jobName = pod.getMetadata().getOwnerReferences().stream()
                    .filter(ref -> "Job".equals(ref.getKind()))
                    .map(OwnerReference::getName)
                    .findFirst()
                    .orElse(null);

            // A pod with no Job owner, including one owned only by another kind, is deleted
            // directly.
            if (jobName == null) {
                logger.warn("Pod {} in namespace {} has no owning Job — deleting pod directly.", taskId, namespace);
                client.pods().inNamespace(namespace).withName(taskId).delete();
                return;
            }

            // The Job is deleted rather than the pod because the Job controller replaces deleted
            // pods it owns. delete() returns details of what was removed, so an empty list means
            // no Job by that name existed.
            boolean deleted = !client.batch().v1().jobs()
                    .inNamespace(namespace)
                    .withName(jobName)
                    .delete()
                    .isEmpty();

            if (deleted) {
                logger.info("Deleted Batch Job {} (pod {}) in namespace {} following kill-pod request.", jobName, taskId, namespace);
            } else {
                logger.warn("No Batch Job named {} found in namespace {} — already finished.", jobName, namespace);
            }
        } catch (Exception e) {
            // Any failure ends here, including API errors. Only the message is logged, without a
            // stack trace, and the caller gets no signal.
            logger.error("Failed to kill pod {} in namespace {}: {}", taskId, namespace, e.getMessage());
        }
    }
}
