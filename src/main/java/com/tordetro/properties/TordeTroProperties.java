package com.tordetro.properties;

import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.logger.CustomLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under the tordetro prefix. Many getters replace the Lombok ones to apply
 * defaults or environment overrides, so code should read values through the getters rather than
 * the fields.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "tordetro")
public class TordeTroProperties {

    private static final CustomLogger logger = CustomLogger.getLogger(TordeTroProperties.class);

    private List<String> adminList;

    // Excluded from default serialization; see toJson(boolean).
    @JsonIgnore
    private String apiKey;

    private String dataRetentionPeriod;

    private List<String> retentionDirectoriesToClean;

    private boolean dataRetentionPolicyEnabled;

    /**
     * Returns a new list with nulls removed, entries trimmed and blanks dropped: [" /tmp/a ",
     * null, "  "] gives ["/tmp/a"]. The toList() result is unmodifiable, and an unset property
     * gives an empty list, never null.
     */
    public List<String> getRetentionDirectoriesToClean() {
        if (retentionDirectoriesToClean == null) {
            return Collections.emptyList();
        }
        return retentionDirectoriesToClean.stream().filter(Objects::nonNull).map(String::trim).filter(value -> !value.isEmpty()).toList();
    }

    private boolean enableLogSync;

    private boolean enableSslValidation;

    private boolean isCloudSaws;

    private String logFilePath;

    private String logLevel;

    private int logRetentionDays;

    private String logSyncMetadataFilePath;

    private int maxDatabaseConnectionAllowed;

    /**
     * The initialiser supplies the default and no getter guards it, so an explicit 0 or negative
     * value is kept.
     */
    private int dbPermitHeldDurationAlarmMinutes = 30;

    // Page size for network-analysis uploads. Read through
    // getNetworkAnalysisFetchSize() so an unset, zero or negative value
    // falls back to the default.
    private int networkAnalysisFetchSize;

    private int networkAnalysisUploadThreadsCorePoolSize;

    private int networkAnalysisUploadThreadsMaxPoolSize;

    private int networkAnalysisUploadThreadsQueueCapacity;

    private int networkAnalysisUploadThreadsKeepAliveSeconds;

    /**
     * An unset primitive stays 0, which like any non-positive value gives 10000.
     */
    public int getNetworkAnalysisFetchSize() {
        return networkAnalysisFetchSize > 0 ? networkAnalysisFetchSize : 10_000;
    }

    public int getNetworkAnalysisUploadThreadsCorePoolSize() {
        return networkAnalysisUploadThreadsCorePoolSize > 0
                ? networkAnalysisUploadThreadsCorePoolSize
                : Math.max(1, this.getMaxDatabaseConnectionAllowed());
    }

    /**
     * These defaults follow the raw maxDatabaseConnectionAllowed property, not
     * getClusterMaxDatabaseConnectionAllowed, so the environment override does not move them. With
     * 8 configured, core is 8 and max is 16. With 0 configured, the floor of 1 gives core 1 and
     * max 2.
     */
    public int getNetworkAnalysisUploadThreadsMaxPoolSize() {
        return networkAnalysisUploadThreadsMaxPoolSize > 0
                ? networkAnalysisUploadThreadsMaxPoolSize
                : Math.max(1, this.getMaxDatabaseConnectionAllowed()) * 2;
    }

    public int getNetworkAnalysisUploadThreadsQueueCapacity() {
        return networkAnalysisUploadThreadsQueueCapacity > 0
                ? networkAnalysisUploadThreadsQueueCapacity
                : 500;
    }

    public int getNetworkAnalysisUploadThreadsKeepAliveSeconds() {
        return networkAnalysisUploadThreadsKeepAliveSeconds > 0
                ? networkAnalysisUploadThreadsKeepAliveSeconds
                : 60;
    }

    private boolean persistScanArtifacts = false;

    private int port;

    private String pythonServicePort;

    private int pythonServiceThreads;

    private String rebootTime;

    private Integer requestTimeoutGet;

    private Integer requestTimeoutPost;


    private Long sawsId;

    private String sawsName;

    private String sawsHostname;

    private Integer sawsPort;

    private String sawsStatus;

    private String sawsTimezoneId;

    private String sawsTimezoneOffset;

    private String domainName;

    // Certificate subject and public address, set by services/NetworkHealthChecker from the
    // configuration file.
    private String companyName;

    private String organizationalUnit;

    private String city;

    private String state;

    private String countryCode;

    private String serverPublicIp;

    private String mysqlOptionalConnParams;

    private String keystorePath;

    @JsonIgnore
    private String keystorePass;

    private String keyStoreType;

    private String alias;

    // Certificate file paths
    private String serverCertPath;

    private String privateKeyPath;

    private String rootCertPath;

    private String intermediateCertPath;

    private int workflowThreadsCorePoolSize;

    private int workflowThreadsMaxPoolSize;

    private int workflowThreadsQueueCapacity;

    private int workflowThreadsKeepAliveSeconds;

    // Action thread pool configuration
    private int actionThreadsCorePoolSize;

    private int actionThreadsMaxPoolSize;

    private int actionThreadsQueueCapacity;

    private int actionThreadsKeepAliveSeconds;

    private int generalThreadsCorePoolSize;

    private int generalThreadsMaxPoolSize;

    private int generalThreadsQueueCapacity;

    private int generalThreadsKeepAliveSeconds;

    // WebSocket thread pool configuration
    private int websocketThreadsCorePoolSize = 20;

    /**
     * As with the core size above, these initialisers are the only websocket pool defaults.
     * Nothing guards the getters, so a configured 0 is used as 0.
     */
    private int websocketThreadsMaxPoolSize = 100;

    private int websocketThreadsQueueCapacity = 200;

    private int websocketThreadsKeepAliveSeconds = 60;

    // Job thread pool configuration
    private int jobThreadsCorePoolSize;

    private int jobThreadsMaxPoolSize;

    private int jobThreadsQueueCapacity;

    private int jobThreadsKeepAliveSeconds;

    // Scheduler thread pool configuration
    private int schedulerThreads;

    private int priorityThreadsCorePoolSize;

    private int priorityThreadsMaxPoolSize;

    private int priorityThreadsQueueCapacity;

    private boolean enableExecutionSequenceLogging;

    private String athenaQueryTimeoutSeconds;

    private String athenaDatalimitOnTimeout;

    // Optional HA diagnostics; disabled unless explicitly set to true.
    private Boolean haDiagnosticsEnabled;

    // Polling switches for scan jobs and rule jobs.
    // Both default to true when unset.
    private Boolean enableScanJobPolling;
    private Boolean enableRuleJobPolling;

    // ========================================================================
    // Redis Configuration
    // ========================================================================
    // redisPassword is excluded from serialization.

    private String redisUrl;

    private String redisUsername;

    @JsonIgnore
    private String redisPassword;

    private Boolean redisTlsEnabled;

    private Integer redisConnectTimeoutMs;

    private Integer redisCommandTimeoutMs;

    // Permit lease TTL in milliseconds.
    private Integer redisPermitLeaseTtlMs;

    private Integer redisHeartbeatIntervalMs;

    // Blank = single Redis node; non-blank = Sentinel topology.
    private String redisSentinelNodes;

    private String redisSentinelMasterName;

    /**
     * Number of DB permits held back for HIGH-priority acquires. Negative or
     * unset values fall back to 0.
     */
    private Integer dbPermitHighLaneHeadroom;

    private Boolean connectorProtocolEnabled;

    // ========================================================================
    // Connector Protocol: Redis Streams
    // ========================================================================
    // redisStreamHighWatermark: stream size high watermark. Default: 80000.
    private Integer redisStreamHighWatermark;

    // ========================================================================
    // Connector Gateway: Poll Lease & Execution Mutex
    // ========================================================================
    private Integer pollLeaseTtlMs;

    private Integer pollLeaseRenewalIntervalMs;

    private Integer executionMutexTtlMs;

    private Integer executionMutexHeartbeatIntervalMs;

    // ========================================================================
    // Outbound
    // ========================================================================
    private Integer outboundMaxDeliveryAttempts;

    // ========================================================================
    // Connector Gateway: Dispatch Consumer
    // ========================================================================
    // batchSize: max messages to consume per read.
    // blockMs: how long to block (ms) waiting for new messages.
    private Integer dispatchConsumerBatchSize;

    // Number of interactive dispatch consumer threads. Default 20.
    private Integer dispatchInteractiveConcurrency;

    private Integer dispatchConsumerBlockMs;

    // ========================================================================
    // Outbound: Result Inline Threshold
    // ========================================================================
    // resultInlineThresholdBytes: payload size above which a result is not inlined.
    private Integer resultInlineThresholdBytes;

    // ========================================================================
    // Connector Gateway: Batch Mode
    // ========================================================================
    // dispatchBatchLogFlushWaitMs: maximum wait for pending log writes.
    private Integer dispatchBatchLogFlushWaitMs;

    // dispatchBatchIdleExitMs: idle shutdown window. Default 10 minutes.
    private Integer dispatchBatchIdleExitMs;

    /**
     * The Integer-backed getters from here on share one rule: null, zero or negative gives the
     * default. A bound 0 therefore cannot switch a limit off.
     */
    public int getRedisStreamHighWatermark() {
        return redisStreamHighWatermark != null && redisStreamHighWatermark > 0
                ? redisStreamHighWatermark : 80_000;
    }

    public int getPollLeaseTtlMs() {
        return pollLeaseTtlMs != null && pollLeaseTtlMs > 0
                ? pollLeaseTtlMs : 30_000;
    }

    public int getPollLeaseRenewalIntervalMs() {
        return pollLeaseRenewalIntervalMs != null && pollLeaseRenewalIntervalMs > 0
                ? pollLeaseRenewalIntervalMs : 10_000;
    }

    public int getExecutionMutexTtlMs() {
        return executionMutexTtlMs != null && executionMutexTtlMs > 0
                ? executionMutexTtlMs : 90_000;
    }

    public int getExecutionMutexHeartbeatIntervalMs() {
        return executionMutexHeartbeatIntervalMs != null && executionMutexHeartbeatIntervalMs > 0
                ? executionMutexHeartbeatIntervalMs : 15_000;
    }

    public int getOutboundMaxDeliveryAttempts() {
        return outboundMaxDeliveryAttempts != null && outboundMaxDeliveryAttempts > 0
                ? outboundMaxDeliveryAttempts : 3;
    }

    public int getDispatchConsumerBatchSize() {
        return dispatchConsumerBatchSize != null && dispatchConsumerBatchSize > 0
                ? dispatchConsumerBatchSize : 10;
    }

    // Null or non-positive values fall back to 20.
    public int getDispatchInteractiveConcurrency() {
        return dispatchInteractiveConcurrency != null && dispatchInteractiveConcurrency > 0
                ? dispatchInteractiveConcurrency : 20;
    }

    public int getDispatchConsumerBlockMs() {
        return dispatchConsumerBlockMs != null && dispatchConsumerBlockMs > 0
                ? dispatchConsumerBlockMs : 2000;
    }

    // ========================================================================
    // Stale claim idle thresholds
    // ========================================================================
    // dispatchStaleClaimMinIdleMs: minimum idle time (ms) for an entry to be
    // considered orphaned.
    // Default: 300000 (5 minutes).
    private Integer dispatchStaleClaimMinIdleMs;

    // Per-lane idle thresholds (ms):
    //   HIGH   = 1000 ms
    //   NORMAL = 15000 ms
    private Integer dispatchStaleClaimMinIdleMsHigh;

    private Integer dispatchStaleClaimMinIdleMsNormal;

    /**
     * The fields are Integer but these return long. The 600000 ms idle default is 10 minutes, and
     * the 300000 ms stale-claim default below is 5 minutes.
     */
    public long getDispatchBatchLogFlushWaitMs() {
        return dispatchBatchLogFlushWaitMs != null && dispatchBatchLogFlushWaitMs > 0
                ? dispatchBatchLogFlushWaitMs : 30_000L;
    }

    public long getDispatchBatchIdleExitMs() {
        return dispatchBatchIdleExitMs != null && dispatchBatchIdleExitMs > 0
                ? dispatchBatchIdleExitMs : 600_000L;
    }

    public long getDispatchStaleClaimMinIdleMs() {
        return dispatchStaleClaimMinIdleMs != null && dispatchStaleClaimMinIdleMs > 0
                ? dispatchStaleClaimMinIdleMs : 300_000L;
    }

    public long getDispatchStaleClaimMinIdleMsHigh() {
        return dispatchStaleClaimMinIdleMsHigh != null && dispatchStaleClaimMinIdleMsHigh > 0
                ? dispatchStaleClaimMinIdleMsHigh : 1_000L;
    }

    public long getDispatchStaleClaimMinIdleMsNormal() {
        return dispatchStaleClaimMinIdleMsNormal != null && dispatchStaleClaimMinIdleMsNormal > 0
                ? dispatchStaleClaimMinIdleMsNormal : 15_000L;
    }

    /**
     * Lane-aware idle threshold. HIGH and NORMAL have their own thresholds;
     * other lanes fall back to the general dispatch-stale threshold.
     */
    public long getDispatchStaleClaimMinIdleMs(RedisStreamDispatcher.Lane lane) {
        // A null lane throws NullPointerException from the switch. Any lane other than HIGH and
        // NORMAL uses the general threshold, 300000 ms by default.
        return switch (lane) {
            case HIGH -> getDispatchStaleClaimMinIdleMsHigh();
            case NORMAL -> getDispatchStaleClaimMinIdleMsNormal();
            default -> getDispatchStaleClaimMinIdleMs();
        };
    }

    // dispatchMaxDeliveryAttempts: maximum number of times a message can be
    // delivered before it is considered a poison pill.
    // Default: 3.
    private Integer dispatchMaxDeliveryAttempts;

    public int getDispatchMaxDeliveryAttempts() {
        return dispatchMaxDeliveryAttempts != null && dispatchMaxDeliveryAttempts > 0
                ? dispatchMaxDeliveryAttempts : 3;
    }

    /**
     * The default is 100 * 1024 = 102400 bytes.
     */
    public int getResultInlineThresholdBytes() {
        return resultInlineThresholdBytes != null && resultInlineThresholdBytes > 0
                ? resultInlineThresholdBytes : 100 * 1024; // 100KB default
    }

    public int getActionThreadsCorePoolSize() {
        return actionThreadsCorePoolSize > 0 ? actionThreadsCorePoolSize : 60;
    }

    public int getActionThreadsMaxPoolSize() {
        return actionThreadsMaxPoolSize > 0 ? actionThreadsMaxPoolSize : 100;
    }

    public int getActionThreadsKeepAliveSeconds() {
        return actionThreadsKeepAliveSeconds > 0 ? actionThreadsKeepAliveSeconds : 15;
    }

    public int getLogRetentionDays() {
        return logRetentionDays > 0 ? logRetentionDays : 7;
    }

    /**
     * Only null or empty counts as unset, so a whitespace-only property is returned unchanged. The
     * fallback order is the property, then the caller's default, then "600".
     */
    public String getAthenaQueryTimeoutSeconds(String defaultValue) {
        if (athenaQueryTimeoutSeconds != null && !athenaQueryTimeoutSeconds.isEmpty()) {
            return athenaQueryTimeoutSeconds;
        }
        return defaultValue != null ? defaultValue : "600";
    }

    /**
     * Same fallback order as the query timeout, ending in "10000000".
     */
    public String getAthenaDatalimitOnTimeout(String defaultValue) {
        if (athenaDatalimitOnTimeout != null && !athenaDatalimitOnTimeout.isEmpty()) {
            return athenaDatalimitOnTimeout;
        }
        return defaultValue != null ? defaultValue : "10000000";
    }

    /**
     * Null counts as false here, while the two polling switches below treat null as true.
     */
    public boolean isHaDiagnosticsEnabled() {
        return haDiagnosticsEnabled != null && haDiagnosticsEnabled;
    }

    public boolean isEnableScanJobPolling() {
        // Default true if null (YAML omitted).
        return enableScanJobPolling == null || enableScanJobPolling;
    }

    public boolean isEnableRuleJobPolling() {
        // Default true if null (YAML omitted).
        return enableRuleJobPolling == null || enableRuleJobPolling;
    }

    /**
     * An explicit SAWS_EXECUTION_MODE always wins and is trimmed and lower-cased, so " K8S " gives
     * "k8s". The isCloudSaws field is used only when the variable is unset or blank. An
     * unrecognised value is returned as is, and then isCloudSaws, isLocalSaws and isK8sMode all
     * report false.
     */
    public String getSawsExecutionMode() {
        String envMode = getEnv("SAWS_EXECUTION_MODE");
        if (envMode != null && !envMode.trim().isEmpty()) {
            return envMode.trim().toLowerCase(Locale.ROOT);
        }
        return isCloudSaws ? "cloud" : "local";
    }

    /**
     * Replaces the getter Lombok would generate for the isCloudSaws field, so this reports the
     * effective mode, not the raw setting. With SAWS_EXECUTION_MODE=local it is false even when
     * the field is true.
     */
    public boolean isCloudSaws() {
        return "cloud".equals(getSawsExecutionMode());
    }

    public boolean isLocalSaws() {
        return "local".equals(getSawsExecutionMode());
    }

    public boolean isK8sSaws() {
        return isK8sMode();
    }

    public boolean isK8sMode() {
        return "k8s".equals(getSawsExecutionMode());
    }

    /**
     * These environment accessors trim and turn unset or blank values into null, so callers need
     * to check only for null.
     */
    public String getJobIdFromEnv() {
        return trimToNull(getEnv("JOB_ID"));
    }

    public String getScanJobIdFromEnv() {
        return trimToNull(getEnv("SCAN_JOB_ID"));
    }

    public String getJobCategoryFromEnv() {
        return trimToNull(getEnv("JOB_CATEGORY"));
    }

    public String getJobSubCategoryFromEnv() {
        return trimToNull(getEnv("JOB_SUB_CATEGORY"));
    }

    public String getWorkflowIdFromEnv() {
        return trimToNull(getEnv("WORKFLOW_ID"));
    }

    public String getAccountIdFromEnv() {
        return trimToNull(getEnv("ACCOUNT_ID"));
    }

    /**
     * POD_NAME takes precedence. HOSTNAME is used only when POD_NAME is unset or blank.
     */
    public String getPodNameFromEnv() {
        String podName = trimToNull(getEnv("POD_NAME"));
        if (podName != null) return podName;
        return trimToNull(getEnv("HOSTNAME"));
    }

    public String getNodeNameFromEnv() {
        return trimToNull(getEnv("NODE_NAME"));
    }

    /**
     * Only a blank or unparseable GATEWAY_PORT falls back to 8443, with a warning. Any parseable
     * integer, including zero or a negative number, is returned unchanged.
     */
    public int getGatewayPortFromEnv() {
        String port = trimToNull(getEnv("GATEWAY_PORT"));
        if (port != null) {
            try {
                return Integer.parseInt(port);
            } catch (NumberFormatException e) {
                logger.warn("Invalid GATEWAY_PORT env value '" + port + "' — falling back to 8443.");
            }
        }
        return 8443;
    }

    private String getEnv(String name) {
        return System.getenv(name);
    }

    private String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public boolean isRedisTlsEnabled() {
        return redisTlsEnabled != null && redisTlsEnabled;
    }

    public int getRedisConnectTimeoutMs() {
        return redisConnectTimeoutMs != null && redisConnectTimeoutMs > 0
                ? redisConnectTimeoutMs : 5_000;
    }

    public int getRedisCommandTimeoutMs() {
        return redisCommandTimeoutMs != null && redisCommandTimeoutMs > 0
                ? redisCommandTimeoutMs : 5_000;
    }

    public int getRedisPermitLeaseTtlMs() {
        return redisPermitLeaseTtlMs != null && redisPermitLeaseTtlMs > 0
                ? redisPermitLeaseTtlMs : 45_000;
    }

    public int getRedisHeartbeatIntervalMs() {
        return redisHeartbeatIntervalMs != null && redisHeartbeatIntervalMs > 0
                ? redisHeartbeatIntervalMs : 10_000;
    }

    /**
     * A whitespace-only node list counts as unset, which selects single-node Redis.
     */
    public boolean isRedisSentinelConfigured() {
        return redisSentinelNodes != null && !redisSentinelNodes.trim().isEmpty();
    }

    /**
     * The configured name is trimmed, and blank or unset gives "gateway".
     */
    public String getRedisSentinelMasterName() {
        return redisSentinelMasterName != null && !redisSentinelMasterName.trim().isEmpty()
                ? redisSentinelMasterName.trim() : "gateway";
    }

    /**
     * Unlike the other guarded getters, zero is accepted as an explicit value here, and it is also
     * the default.
     */
    public int getDbPermitHighLaneHeadroom() {
        // Default 0 when unset or negative.
        return dbPermitHighLaneHeadroom != null && dbPermitHighLaneHeadroom >= 0
                ? dbPermitHighLaneHeadroom : 0;
    }

    public int getClusterMaxDatabaseConnectionAllowed() {
        // A positive TORDETRO_MAX_DATABASE_CONNECTION_ALLOWED env var takes precedence;
        // otherwise fall back to the configured value.
        String envValue = trimToNull(getEnv("TORDETRO_MAX_DATABASE_CONNECTION_ALLOWED"));
        if (envValue != null) {
            try {
                // Zero, negative and unparseable values are all ignored without logging, so "0" in
                // the environment still yields the configured value or 20.
                int parsed = Integer.parseInt(envValue);
                if (parsed > 0) return parsed;
            } catch (NumberFormatException ignored) {
                // invalid env → fall through
            }
        }

        return maxDatabaseConnectionAllowed > 0 ? maxDatabaseConnectionAllowed : 20;
    }

    /**
     * When GATEWAY_CONNECTOR_PROTOCOL_ENABLED is non-blank it fully overrides the property. Any
     * value other than "true" in any letter case, such as "1" or "yes", turns the protocol off.
     */
    public boolean isConnectorProtocolEnabled() {
        String envValue = trimToNull(getEnv("GATEWAY_CONNECTOR_PROTOCOL_ENABLED"));
        if (envValue != null) {
            return "true".equalsIgnoreCase(envValue);
        }
        return connectorProtocolEnabled != null && connectorProtocolEnabled;
    }

    /**
     * Returns the gateway's role from the GATEWAY_ROLE environment variable,
     * lower-cased.
     *
     * <p>Values starting with {@code interactive} or {@code batch} select those
     * roles; absent or any other value means {@code connector}.
     */
    public String getGatewayRole() {
        String role = trimToNull(getEnv("GATEWAY_ROLE"));
        return role != null ? role.toLowerCase(Locale.ROOT) : "connector";
    }

    public boolean isInteractiveRole() {
        return getGatewayRole().startsWith("interactive");
    }

    public boolean isBatchRole() {
        return getGatewayRole().startsWith("batch");
    }

    /**
     * Connector is whatever is neither interactive nor batch. Because the checks match prefixes,
     * "interactive-2" counts as interactive, while an unknown value such as "worker" is still
     * returned by getGatewayRole but counts as connector.
     */
    public boolean isConnectorRole() {
        return !isInteractiveRole() && !isBatchRole();
    }

    /**
     * Spring binding goes through this setter, so GatewayMetadataHolder receives the id together
     * with the field. Assigning the field by any other path would leave the holder out of step.
     */
    public void setSawsId(Long sawsId) {
        this.sawsId = sawsId;
        GatewayMetadataHolder.setSawsId(sawsId);
    }

    /**
     * Trims on bind, so " 8000 " is stored as "8000". Null stays null, and a blank string becomes
     * empty, not null.
     */
    public void setPythonServicePort(String pythonServicePort) {
        this.pythonServicePort = pythonServicePort == null ? null : pythonServicePort.trim();
    }

    /**
     * Serializes this instance to a JSON string. By default, excludes sensitive
     * fields such as the API key. Use {@link #toJson(boolean)} if you
     * intentionally need to include sensitive fields.
     *
     * @return JSON string representation, or "{}" if serialization fails
     */
    public String toJson() {
        // Jackson serialises every public no-argument getter. The output therefore carries
        // resolved defaults and environment-derived values such as getGatewayRole and
        // getJobIdFromEnv, not only the bound fields.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize TordeTroProperties to JSON", e);
            return "{}";
        }
    }

    /**
     * Serializes this instance to a JSON string.
     *
     * NOTE: when {@code includeSensitive} is true the apiKey is serialized.
     * Use this only when the destination is trusted.
     *
     * @param includeSensitive whether to include the apiKey in the output
     * @return JSON string representation, or "{}" if serialization fails
     */
    public String toJson(boolean includeSensitive) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (!includeSensitive) {
                return objectMapper.writeValueAsString(this);
            }
            // copy the mapper and re-expose apiKey through a mixin
            ObjectMapper mapperWithApiKey = objectMapper.copy();
            // The explicit @JsonProperty on the mixin getter outweighs the field's @JsonIgnore for
            // apiKey only. redisPassword stays excluded even on this path.
            mapperWithApiKey.addMixIn(TordeTroProperties.class, ApiKeyMixin.class);
            return mapperWithApiKey.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize TordeTroProperties (with sensitive fields) to JSON", e);
            return "{}";
        }
    }

    /**
     * Mixin used to re-expose the apiKey property during serialization when
     * {@code toJson(true)} is explicitly requested.
     */
    abstract static class ApiKeyMixin {
        @JsonProperty("apiKey")
        abstract String getApiKey();
    }
}
