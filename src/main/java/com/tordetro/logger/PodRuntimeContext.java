/*
 * Resolves pod name, job id and pod role, looking at system properties first and environment
 * variables second. initializeDefaults writes the resolved values back as system properties so
 * that later reads see fixed values. Initialization never replaces a property that is already set,
 * and the role property is written only when the execution mode is k8s.
 */
package com.tordetro.logger;

import com.tordetro.util.core.StringUtils;

/**
 * Captures pod/job identity in system properties so all logs can include runtime metadata.
 */
public final class PodRuntimeContext {
    private static final String ROLE_PROP = "tordetro.podRole";
    private static final String POD_PROP = "tordetro.podName";
    private static final String JOB_PROP = "tordetro.jobId";

    private PodRuntimeContext() {}

    public static void initializeDefaults() {
        // getPodName never returns an empty value, so the name property is always set, to
        // "unknown-pod" at worst. getJobId returns "" when nothing is found, and then no job
        // property is written.
        setPodNameIfMissing(getPodName());
        setJobIdIfMissing(getJobId());
        // The role is written only in k8s mode. TORDETRO_POD_ROLE, when set, is copied into the
        // property here; otherwise "k8s" is used.
        if (StringUtils.isNullOrEmpty(System.getProperty(ROLE_PROP)) && isK8sRuntime()) {
            setPodRole(getPodRole());
        }
    }

    private static boolean isK8sRuntime() {
        String mode = System.getenv("SAWS_EXECUTION_MODE");
        // The check trims and ignores case, so " K8S " counts as k8s; an unset variable means not
        // k8s.
        return mode != null && "k8s".equalsIgnoreCase(mode.trim());
    }

    public static String getPodName() {
        String podName = firstNonEmpty(System.getProperty(POD_PROP), System.getenv("POD_NAME"), System.getenv("HOSTNAME"));
        return StringUtils.isNotNullOrEmpty(podName) ? podName : "unknown-pod";
    }

    public static String getJobId() {
        String jobId = firstNonEmpty(System.getProperty(JOB_PROP), System.getenv("JOB_ID"), System.getenv("SCAN_JOB_ID"));
        return StringUtils.isNotNullOrEmpty(jobId) ? jobId : "";
    }

    public static String getPodRole() {
        String role = firstNonEmpty(System.getProperty(ROLE_PROP), System.getenv("TORDETRO_POD_ROLE"));
        return StringUtils.isNotNullOrEmpty(role) ? role : "k8s";
    }

    /**
     * Null or empty roles are ignored and keep any existing property, while a non-empty role
     * replaces it.
     */
    public static void setPodRole(String role) {
        if (StringUtils.isNotNullOrEmpty(role)) {
            System.setProperty(ROLE_PROP, role);
        }
    }

    private static void setPodNameIfMissing(String podName) {
        if (StringUtils.isNullOrEmpty(System.getProperty(POD_PROP)) && StringUtils.isNotNullOrEmpty(podName)) {
            System.setProperty(POD_PROP, podName);
        }
    }

    private static void setJobIdIfMissing(String jobId) {
        if (StringUtils.isNullOrEmpty(System.getProperty(JOB_PROP)) && StringUtils.isNotNullOrEmpty(jobId)) {
            System.setProperty(JOB_PROP, jobId);
        }
    }

    /**
     * Returns the first value that is neither null nor empty, or null if none qualifies.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.isNotNullOrEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
