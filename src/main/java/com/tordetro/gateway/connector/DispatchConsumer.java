package com.tordetro.gateway.connector;

import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.monitoring.ExecutionTracker;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.schedule.WebsocketSAWSLogger;
import com.tordetro.services.AnalyticsQueryExecutorService;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.services.TordeTroPropertiesService;
import com.tordetro.services.ExecuteCommandService;
import com.tordetro.services.FileReplacementService;
import com.tordetro.services.NetworkAnalysisWorkflowExecutionService;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.ScanSourceService;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStreamCommands;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.PendingMessage;
import org.springframework.data.redis.connection.stream.PendingMessages;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamReadOptions;
import org.springframework.data.redis.core.StreamOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Consumer side of {@link RedisStreamDispatcher}: joins the {@code cg-dispatch}
 * consumer group on the lanes this pod's role drains ({@code HIGH} and
 * {@code NORMAL} for interactive pods, {@code LOW} for batch pods) and executes
 * the records it reads.
 *
 * <p>Each poll cycle first reclaims stale pending entries, then does a
 * non-blocking read lane by lane, and only if both found nothing does a
 * blocking read across all drained lanes.
 *
 * <p>Every record is fenced by the per-{@code execution_id} {@link ExecutionMutex}
 * and ACKed once its execution has finished. Interactive pods run executions on
 * a fixed thread pool sized by {@code getDispatchInteractiveConcurrency()};
 * batch pods run a record inline on the poll thread and then shut the process down.
 */
@Component
public class DispatchConsumer {

    private static final CustomLogger logger = CustomLogger.getLogger(DispatchConsumer.class);

    private static final String OUTBOUND_STREAM = "stream:outbound";

    /** The consumer group every pod joins on each drained lane. */
    private static final String CONSUMER_GROUP = "cg-dispatch";

    /**
     * Where a record that has exhausted its retry budget (see
     * {@code getDispatchMaxDeliveryAttempts()}) gets moved instead of being
     * redelivered again.
     */
    private static final String DEAD_LETTER_STREAM = "stream:dead";

    /**
     * How many pending entries one PEL scan looks at per lane. Deeper entries
     * are covered over repeated cycles.
     */
    private static final int PEL_SCAN_LIMIT = 100;

    /**
     * The kinds whose work ends when execute returns, tracked here; rule, scan and workflow runs
     * are tracked by their services, where their work ends.
     */
    public static final Set<String> TRACKED_KINDS = Set.of("caddi", "execute-command", "replace-file",
            "execute-network-analysis-workflow", "validate-query", "writeback-validation", "writeback-exception",
            "authenticate", "execute-sql-query", "get-config-props");

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    private final ExecutionMutex executionMutex;
    private final RedisStreamDispatcher redisStreamDispatcher;
    private final RuleExecutionService ruleExecutionService;
    private final WorkflowExecutionService workflowExecutionService;
    private final ScanSourceService scanExecutionService;
    private final ExecuteCommandService executeCommandService;
    private final FileReplacementService fileReplacementService;
    private final NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService;
    private final DataSourceConnectionService dataSourceConnectionService;
    private final AnalyticsQueryExecutorService analyticsQueryExecutorService;
    private final RedisWorkflowCheckpointStore checkpointStore;
    private final WebsocketSAWSLogger websocketSAWSLogger;
    private final ExecutionTracker executionTracker;

    /**
     * The consumer name this pod registers into every consumer group with —
     * the pod name from the environment if set, otherwise a random
     * per-process {@code pod-<uuid>} name.
     */
    private final String consumerName;

    /** Which lanes this pod drains, computed once from its role. */
    private final RedisStreamDispatcher.Lane[] lanesToDrain;

    /**
     * This is volatile because stop() reads it on the context-teardown thread.
     */
    private volatile boolean groupsJoined = false;
    private Thread pollThread;
    private volatile boolean running = false;
    /**
     * This is set at construction and reset in start(). It is volatile because the poll thread
     * reads it.
     */
    private volatile long consumerStartedAtMs = System.currentTimeMillis();

    /**
     * Dedicated executor for running job execution off the poll thread.  Allocated
     * in {@code start()} only when {@code isEnabled()==true && isInteractiveRole()==true}.
     */
    private ThreadPoolExecutor dispatchExecutor;

    public DispatchConsumer(
            TordeTroProperties tordeTroProperties,
            ObjectProvider<StringRedisTemplate> redisTemplateProvider,
            ExecutionMutex executionMutex,
            RedisStreamDispatcher redisStreamDispatcher,
            RuleExecutionService ruleExecutionService,
            WorkflowExecutionService workflowExecutionService,
            ScanSourceService scanExecutionService,
            ExecuteCommandService executeCommandService,
            FileReplacementService fileReplacementService,
            NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService,
            DataSourceConnectionService dataSourceConnectionService,
            AnalyticsQueryExecutorService analyticsQueryExecutorService,
            RedisWorkflowCheckpointStore checkpointStore,
            WebsocketSAWSLogger websocketSAWSLogger,
            ExecutionTracker executionTracker
    ) {
        this.executionTracker = executionTracker;
        this.dataSourceConnectionService = dataSourceConnectionService;
        this.analyticsQueryExecutorService = analyticsQueryExecutorService;
        this.websocketSAWSLogger = websocketSAWSLogger;
        this.tordeTroProperties = tordeTroProperties;
        // This is null when no StringRedisTemplate bean exists. isEnabled then stays false and
        // start() returns before touching Redis.
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
        this.executionMutex = executionMutex;
        this.redisStreamDispatcher = redisStreamDispatcher;
        this.ruleExecutionService = ruleExecutionService;
        this.workflowExecutionService = workflowExecutionService;
        this.scanExecutionService = scanExecutionService;
        this.fileReplacementService = fileReplacementService;
        this.networkAnalysisWorkflowExecutionService = networkAnalysisWorkflowExecutionService;
        this.executeCommandService = executeCommandService;
        this.checkpointStore = checkpointStore;
        this.consumerName = (tordeTroProperties.getPodNameFromEnv() != null)
                ? tordeTroProperties.getPodNameFromEnv()
                : "pod-" + UUID.randomUUID();

        if (tordeTroProperties.isInteractiveRole()) {
            // Interactive pods drain both HIGH and NORMAL.  HIGH is checked first on every poll.
            this.lanesToDrain = new RedisStreamDispatcher.Lane[] {
                    RedisStreamDispatcher.Lane.HIGH,
                    RedisStreamDispatcher.Lane.NORMAL
            };
        } else if (tordeTroProperties.isBatchRole()) {
            // Batch pods drain LOW only.
            this.lanesToDrain = new RedisStreamDispatcher.Lane[] {
                    RedisStreamDispatcher.Lane.LOW
            };
        } else {
            // Neither role: the bean exists but never starts (isEnabled() gates start()).
            this.lanesToDrain = new RedisStreamDispatcher.Lane[] {};
        }
    }

    /**
     * Whether this bean will actually do anything: Redis available, connector protocol
     * enabled, and a gateway role that drains at least one lane. Checked by {@link #start()},
     * on every cycle of {@link #pollLoop()}, and before writing outbound results.
     */
    public boolean isEnabled() {
        return (redisTemplate != null) && tordeTroProperties.isConnectorProtocolEnabled()
                && (tordeTroProperties.isInteractiveRole() || tordeTroProperties.isBatchRole());
    }

    /**
     * Starts the poll loop thread — but only if this pod's role is supposed to
     * drain streams at all. See {@link #isEnabled()} for the exact gate; a pod
     * that fails it logs a "not starting" line instead.
     *
     * <p>Also allocates the dispatchExecutor for interactive-role pods so that
     * job execution is offloaded from the poll thread.
     */
    @PostConstruct
    public void start() {
        if (!isEnabled()) {
            logger.info(
                    "DispatchConsumer NOT starting for consumer={} — redisTemplateAvailable={}, "
                            + "connectorProtocolEnabled={}, gatewayRole={} "
                            + "(isInteractiveRole={}, isBatchRole={}). "
                            + "This pod will connect/heartbeat/monitor normally but will never join "
                            + "cg-dispatch or process any stream backlog.",
                    consumerName,
                    (redisTemplate != null),
                    tordeTroProperties.isConnectorProtocolEnabled(),
                    tordeTroProperties.getGatewayRole(),
                    tordeTroProperties.isInteractiveRole(),
                    tordeTroProperties.isBatchRole()
            );
            return;
        }
        // Groups are joined before the poll thread starts, since XREADGROUP on a missing group
        // fails.
        joinConsumerGroups();

        // Interactive-role pods run job execution off the poll thread to keep polling
        // responsive.  Allocate a fixed execution pool sized by
        // getDispatchInteractiveConcurrency().  Batch-role pods run executions inline.

        if (tordeTroProperties.isInteractiveRole()) {
            // A concurrency of 0 or less makes the ThreadPoolExecutor constructor throw
            // IllegalArgumentException, which fails start().
            int concurrency = tordeTroProperties.getDispatchInteractiveConcurrency();
            // Core and maximum sizes are equal, so the pool is fixed. Records beyond the
            // concurrency run on the poll thread through CallerRunsPolicy, which pauses polling.
            this.dispatchExecutor = new ThreadPoolExecutor(
                    concurrency,
                    concurrency,
                    60L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    r -> {
                        Thread t = new Thread(r,
                                "Dispatch-Exec-" + consumerName + "-" + dispatchExecutorThreadCounter.incrementAndGet());
                        // Daemon threads do not keep the JVM alive after
                        // TordeTroSAWSApplication.shutdown().
                        t.setDaemon(true);
                        return t;
                    },
                    new ThreadPoolExecutor.CallerRunsPolicy()
            );
            logger.info("DispatchConsumer async execution enabled for consumer={} | concurrency={}",
                    consumerName, concurrency);
        }

        this.running = true;
        this.consumerStartedAtMs = System.currentTimeMillis();
        // The poll thread starts only after dispatchExecutor is assigned. If a record were read
        // while it is still null, handleRecord would run that record inline on the poll thread,
        // even on an interactive pod.
        this.pollThread = new Thread(this::pollLoop, "Dispatch-Consumer-" + consumerName);
        this.pollThread.setDaemon(true);
        this.pollThread.start();
        logger.info("DispatchConsumer started for consumer={}", consumerName);
    }

    /**
     * Exactly-once guard for {@link #deregisterConsumer()} — the batch idle-exit and
     * batch-done paths deregister before calling
     * {@link com.tordetro.initializer.TordeTroSAWSApplication#shutdown()}, and {@link #stop()}
     * deregisters again on context teardown; whichever gets there first does it, the
     * rest are no-ops.
     */
    private final java.util.concurrent.atomic.AtomicBoolean consumerDeregistered
            = new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Thread counter for consistent dispatch-executor pool naming. */
    private final java.util.concurrent.atomic.AtomicInteger dispatchExecutorThreadCounter
            = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * Best-effort shutdown: stops the poll loop, gives in-flight executions up
     * to 20 seconds to finish before forcing the executor down, and then
     * deregisters this consumer from its consumer groups.
     */
    @PreDestroy
    public void stop() {
        // The flag and the interrupt come first so the poll loop stops reading before the executor
        // is shut down. A task handed to a shut-down ThreadPoolExecutor is discarded by
        // CallerRunsPolicy rather than run.
        running = false;
        if (pollThread != null) {
            pollThread.interrupt();
        }

        // Let handed-off executions finish (bounded grace period), then force-terminate
        // anything still running.
        if (dispatchExecutor != null) {
            dispatchExecutor.shutdown();
            try {
                // In-flight executions get at most 20 s. After that, shutdownNow interrupts the
                // worker threads, and whatever they ACK depends on how their execute call reacts
                // to the interrupt.
                if (!dispatchExecutor.awaitTermination(20L, TimeUnit.SECONDS)) {
                    dispatchExecutor.shutdownNow();
                }
            } catch (InterruptedException ie) {
                dispatchExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // XGROUP DELCONSUMER also drops this consumer's pending entries. It therefore runs after
        // the executor has had its grace period to finish and ACK in-flight records.
        deregisterConsumer();
    }

    /**
     * Removes this pod's consumer registration from the consumer group on each
     * lane it drains ({@code XGROUP DELCONSUMER}). Runs at most once via
     * {@link #consumerDeregistered}, and is a no-op before the groups are joined.
     * Each lane is individually try/caught, so one failing lane never prevents
     * the remaining lanes from being cleaned up.
     */
    private void deregisterConsumer() {
        // groupsJoined is checked before the compare-and-set, so a call made before the join does
        // not use up the one-shot flag.
        if (!groupsJoined || redisTemplate == null) {
            return;
        }
        if (!consumerDeregistered.compareAndSet(false, true)) {
            return; // Already deregistered — this call is late/redundant.
        }
        for (RedisStreamDispatcher.Lane lane : lanesToDrain) {
            try {
                redisTemplate.opsForStream().deleteConsumer(streamKey(lane),
                        Consumer.from(CONSUMER_GROUP, consumerName));
                logger.info("Deregistered consumer={} from group={} stream={} on shutdown",
                        consumerName, CONSUMER_GROUP, streamKey(lane));
            } catch (Exception e) {
                logger.warn("Failed to deregister consumer={} from stream={} on shutdown",
                        consumerName, streamKey(lane), e);
            }
        }
    }

    private void joinConsumerGroups() {
        StreamOperations<String, Object, Object> ops = redisTemplate.opsForStream();
        for (RedisStreamDispatcher.Lane lane : lanesToDrain) {
            try {
                // Create the group reading from offset 0.
                ops.createGroup(streamKey(lane), ReadOffset.from("0"), CONSUMER_GROUP);
            } catch (Exception e) {
                // Usually the group already exists — expected on every pod start after the first.
                logger.debug("Consumer group {} on {} already exists (or stream not yet created).",
                        CONSUMER_GROUP, streamKey(lane));
            }
        }
        // This is set even when every createGroup above threw. It only records that the join was
        // attempted, and it enables deregisterConsumer.
        groupsJoined = true;
    }

    // ---- The repeating cycle: reclaim stale entries, then non-blocking sweep, then blocking sweep. ----
    private void pollLoop() {
        while (running) {
            try {
                // Re-checked every cycle because start()'s check was one-time.
                if (!isEnabled()) {
                    Thread.sleep(1_000L); // Cheap idle-poll until the gate opens again.
                    continue;
                }
                boolean processedAny = reclaimStaleEntries();
                if (!processedAny) {
                    processedAny = sweepNonBlocking();
                }
                if (!processedAny) {
                    blockingSweep();
                }
                // Idle-based retirement is checked last, and only on a cycle where
                // neither the reclaim nor the non-blocking sweep found anything.
                if (!processedAny && running) {
                    exitIfBatchIdleTooLong();
                }
            } catch (InterruptedException ie) {
                // Shutdown path — keep the interrupt status.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                // Broad on purpose: an unchecked exception here must never silently
                // kill this pod's dispatch draining. Log, back off, continue.
                logger.error("Dispatch consumer poll loop error — thread survives, continuing", t);
                sleepQuietly(1_000L);
            }
        }
    }

    /**
     * Reclaims entries stuck in this consumer group's pending entries list.
     *
     * <p>Scans the group-wide PEL of each drained lane (up to
     * {@link #PEL_SCAN_LIMIT} entries) and hands every entry idle for at least
     * that lane's stale-claim min-idle time to {@link #handleStaleEntry}.
     * Returns {@code true} as soon as one entry was handled (claimed and
     * executed, or dead-lettered), so {@link #pollLoop} loops again
     * immediately instead of blocking.
     */
    @SuppressWarnings("unchecked")
    private boolean reclaimStaleEntries() {
        logger.debug("reclaimStaleEntries | consumer={} | lanes={}", consumerName, lanesToDrain);
        for (RedisStreamDispatcher.Lane lane : lanesToDrain) {
            Duration minIdle = Duration.ofMillis(tordeTroProperties.getDispatchStaleClaimMinIdleMs(lane));
            // Example: with PEL_SCAN_LIMIT 100 and 250 pending entries, only the oldest 100 by id
            // are inspected this cycle.
            try {
                PendingMessages pending = redisTemplate.opsForStream().pending(
                        streamKey(lane),
                        CONSUMER_GROUP,
                        Range.unbounded(),
                        PEL_SCAN_LIMIT
                );
                if (pending == null || pending.isEmpty()) {
                    continue;
                }
                logger.debug("reclaimStaleEntries | lane={} | pendingCount={} | minIdleMs={}",
                        lane, pending.size(), minIdle.toMillis());
                for (PendingMessage pm : pending) {
                    // Entries below MIN-IDLE are left alone.
                    Duration idle = pm.getElapsedTimeSinceLastDelivery();
                    // An entry without a reported idle time is never reclaimed.
                    if (idle == null || idle.compareTo(minIdle) < 0) {
                        continue;
                    }
                    // Only a handled entry ends the scan. An entry that lost its claim falls
                    // through to the next one.
                    if (handleStaleEntry(lane, pm, minIdle)) {
                        // One handled entry per cycle.
                        exitIfBatchJobDone();
                        return true;
                    }
                }
            } catch (Throwable t) {
                // Broad on purpose: a failing scan on one lane must not skip the
                // other lanes or kill the daemon loop.
                logger.warn("Stale-entry scan error on lane {} — skipping this lane this cycle", lane, t);
            }
        }
        return false;
    }

    /**
     * Poison-pill check + targeted claim for one PEL entry already known to be
     * idle at or above {@code minIdle}.
     *
     * @return {@code true} if the entry was dead-lettered or claimed and executed here
     */
    @SuppressWarnings("unchecked")
    private boolean handleStaleEntry(RedisStreamDispatcher.Lane lane, PendingMessage pm, Duration minIdle) {
        RecordId recordId = RecordId.of(pm.getIdAsString());
        long deliveryCountBeforeClaim = pm.getTotalDeliveryCount();

        // The delivery count includes the first XREADGROUP and every non-JUSTID claim. Example
        // with a maximum of 3: the first read makes it 1 and two stale reclaims make it 3. The
        // next scan that finds it idle dead-letters it instead of claiming it again.
        if (deliveryCountBeforeClaim >= tordeTroProperties.getDispatchMaxDeliveryAttempts()) {
            moveStaleEntryToDeadLetter(lane, recordId, deliveryCountBeforeClaim);
            return true;
        }

        // Claim only this id, and only if it is still idle for at least minIdle
        // (checked by Redis), so a consumer that touched it meanwhile keeps it.
        List<MapRecord<String, Object, Object>> claimed = redisTemplate.opsForStream().claim(
                streamKey(lane),
                CONSUMER_GROUP,
                consumerName,
                minIdle,
                recordId
        );
        // Returning false lets reclaimStaleEntries move on to the next PEL entry in the same scan.
        if (claimed == null || claimed.isEmpty()) {
            // Gone or no longer idle by claim time — nothing to do.
            return false;
        }

        logger.info("DISPATCH_STALE_RECLAIM | lane={} | record_id={} | delivery_attempt={} | consumer={}",
                lane, recordId.getValue(), deliveryCountBeforeClaim + 1, consumerName);
        // On interactive pods this only hands the record to dispatchExecutor, so "executed" means
        // submitted.
        handleRecord(lane, claimed.get(0));
        return true;
    }

    /**
     * Poison-pill path: this entry already has the max number of delivery
     * attempts — copy it to {@link #DEAD_LETTER_STREAM} and ACK it out of this
     * consumer group's PEL instead of redelivering it again.
     */
    private void moveStaleEntryToDeadLetter(RedisStreamDispatcher.Lane lane, RecordId recordId, long deliveryCount) {
        try {
            // Claim into this consumer first (min-idle 0) to get the record's fields.
            List<MapRecord<String, Object, Object>> claimed = redisTemplate.opsForStream().claim(
                    streamKey(lane),
                    CONSUMER_GROUP,
                    consumerName,
                    Duration.ZERO,
                    recordId
            );
            if (claimed != null && !claimed.isEmpty()) {
                redisTemplate.opsForStream().add(DEAD_LETTER_STREAM, claimed.get(0).getValue());
            }
            // The ACK runs even when the claim returned nothing, so an entry whose record is gone
            // still leaves the PEL. If the add throws, nothing is ACKed and the next scan tries
            // again.
            redisTemplate.opsForStream().acknowledge(streamKey(lane), CONSUMER_GROUP, recordId);
            logger.error("DISPATCH_MAX_DELIVERY_EXCEEDED | lane={} | record_id={} | delivery_count={} | moved_to={}",
                    lane, recordId.getValue(), deliveryCount, DEAD_LETTER_STREAM);
        } catch (Exception e) {
            logger.error("Failed to move stale record id={} on lane={} to dead-letter stream",
                    recordId.getValue(), lane, e);
        }
    }

    /**
     * Non-blocking XREADGROUP, one lane at a time in priority order, stopping
     * at the first lane that returned anything. Batch-role pods request
     * {@code COUNT 1}, since one batch pod handles a single record.
     */
    private boolean sweepNonBlocking() {
        // Example: an interactive pod with batch size 10 reads up to 10 HIGH records per call,
        // while a batch pod always reads 1.
        int count = tordeTroProperties.isBatchRole() ? 1 : tordeTroProperties.getDispatchConsumerBatchSize();
        // Lanes are read in HIGH-then-NORMAL order. NORMAL is read in a cycle only when HIGH
        // returned nothing, because the method returns at the first non-empty lane.
        for (RedisStreamDispatcher.Lane lane : lanesToDrain) {
            List<MapRecord<String, Object, Object>> records = readLane(lane, StreamReadOptions.empty().count(count));
            logger.debug("sweepNonBlocking | lane={} | requestedCount={} | recordsRead={}",
                    lane, count, (records == null ? 0 : records.size()));
            // A read error arrives as null from readLane and is treated the same as an empty lane.
            if (records != null && !records.isEmpty()) {
                for (MapRecord<String, Object, Object> record : records) {
                    try {
                        handleRecord(lane, record);
                    } catch (Throwable t) {
                        // One bad record must not abort the rest of the batch —
                        // the failed entry stays pending and the next reclaim
                        // sweep retries it (or dead-letters it after repeated
                        // failures).
                        logger.error("handleRecord failed for lane={} record_id={} — skipping, will be retried via stale-entry reclaim",
                                lane, record.getId().getValue(), t);
                    }
                }
                // This is called once after the whole batch, not per record. Batch pods read at
                // most one record here anyway.
                exitIfBatchJobDone();
                return true;
            }
        }
        return false;
    }

    /**
     * XREADGROUP with BLOCK across all of this pod's draining lanes in one
     * command, {@code COUNT 1}, so an idle loop doesn't busy-spin.
     */
    private void blockingSweep() {
        // XREADGROUP COUNT applies per stream, so one call can return a record from each drained
        // lane. That is why the records are looped over.
        try {
            @SuppressWarnings("unchecked")
            org.springframework.data.redis.connection.stream.StreamOffset<String>[] offsets =
                    new org.springframework.data.redis.connection.stream.StreamOffset[lanesToDrain.length];
            for (int i = 0; i < lanesToDrain.length; i++) {
                // lastConsumed (">") returns only entries never delivered to the group. Redelivery
                // of pending entries happens only through reclaimStaleEntries.
                offsets[i] = org.springframework.data.redis.connection.stream.StreamOffset.create(
                        streamKey(lanesToDrain[i]), org.springframework.data.redis.connection.stream.ReadOffset.lastConsumed()
                );
            }
            List<MapRecord<String, Object, Object>> records = redisTemplate.opsForStream().read(
                    Consumer.from(CONSUMER_GROUP, consumerName),
                    StreamReadOptions.empty().count(1).block(Duration.ofMillis(tordeTroProperties.getDispatchConsumerBlockMs())),
                    offsets
            );
            if (records == null || records.isEmpty()) {
                return;
            }
            for (MapRecord<String, Object, Object> record : records) {
                // Map the record's stream key back to its lane.
                RedisStreamDispatcher.Lane lane = laneForStreamKey((String) record.getStream());
                if (lane == null) {
                    // Not one of the keys we asked for — leave it un-ACKed.
                    logger.warn("Blocking read returned record id={} from unexpected stream={} — leaving it for stale-entry reclaim",
                            record.getId().getValue(), record.getStream());
                    continue;
                }
                try {
                    handleRecord(lane, record);
                } catch (Throwable t) {
                    // One bad record must not abort the rest of the batch (the
                    // failed entry stays pending; stale-entry reclaim sweeps
                    // retry it).
                    logger.error("handleRecord failed for lane={} record_id={} — skipping, will be retried via stale-entry reclaim",
                            lane, record.getId().getValue(), t);
                }
            }
            exitIfBatchJobDone();
        } catch (Exception e) {
            logger.debug("Blocking sweep read error (likely transient/empty streams).", e);
        }
    }

    private RedisStreamDispatcher.Lane laneForStreamKey(String key) {
        for (RedisStreamDispatcher.Lane lane : lanesToDrain) {
            if (streamKey(lane).equals(key)) {
                return lane;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<MapRecord<String, Object, Object>> readLane(RedisStreamDispatcher.Lane lane, StreamReadOptions options) {
        try {
            return redisTemplate.opsForStream().read(
                    Consumer.from(CONSUMER_GROUP, consumerName),
                    options,
                    org.springframework.data.redis.connection.stream.StreamOffset.create(
                            streamKey(lane), org.springframework.data.redis.connection.stream.ReadOffset.lastConsumed()
                    )
            );
        } catch (Exception e) {
            logger.debug("Error reading lane {}", lane, e);
            return null;
        }
    }

    private void handleRecord(RedisStreamDispatcher.Lane lane, MapRecord<String, Object, Object> record) {
        String recordId = record.getId().getValue();
        @SuppressWarnings("unchecked")
        Map<Object, Object> fields = (Map<Object, Object>) record.getValue();
        // Missing fields stay null rather than becoming the string "null".
        String executionId = str(fields.get("execution_id"));
        String kind = str(fields.get("kind"));
        String payloadStr = str(fields.get("payload"));
        String sourceId = extractSourceId(payloadStr);

        LogFormat logFormat = new LogFormat();
        // A missing source id is logged as an empty string rather than "null".
        logFormat.setLogFormat(logTypeForKind(kind), executionId, sourceId == null ? "" : sourceId);

        logger.debug(logFormat.getFormattedLog(),
                "handleRecord | record_id={} | lane={} | kind={} | execution_id={} | source_id={} | payload_len={}",
                recordId, lane, kind, executionId, sourceId,
                (payloadStr == null ? 0 : payloadStr.length()));

        // An empty or missing execution_id cannot be fenced by the mutex. Such a record is ACKed
        // without an outbound frame, since writeOutboundResult needs an id.
        if (executionId == null || executionId.isEmpty()) {
            logger.warn("Dispatch record id={} on lane={} has no execution_id — acking and dropping.", recordId, lane);
            acknowledge(lane, recordId);
            return;
        }

        // The mutex is held from here until the finally in runExecutionAndCleanup, or until the
        // cancelled branch below releases it. The contended branch returns without ACK, so the
        // entry ages in this consumer's PEL until a stale-entry reclaim redelivers it. Each such
        // reclaim raises its delivery count, so contention that lasts long enough ends in the
        // dead-letter stream.
        Optional<Long> epoch = executionMutex.tryAcquire(executionId);
        if (epoch.isEmpty()) {
            logger.info(logFormat.getFormattedLog(),
                    "DISPATCH_MUTEX_CONTENDED | execution_id={} | lane={} — another pod holds the lease; this delivery left un-ACKed for PEL reclaim.",
                    executionId, lane);
            return;
        }

        // Skip if this job was already cancelled before this pod picked it up.
        String jobIdForCancelCheck = extractJobId(payloadStr);
        // The cancel check runs only after the mutex is won. A duplicate delivery therefore never
        // writes a second "cancelled" frame while another pod holds the lease.
        if (jobIdForCancelCheck != null && redisStreamDispatcher.isCancelled(jobIdForCancelCheck)) {
            logger.info(logFormat.getFormattedLog(),
                    "DISPATCH_SKIPPED_CANCELLED | execution_id={} | job_id={} | kind={}",
                    executionId, jobIdForCancelCheck, kind);
            writeOutboundResult(executionId, kind, "cancelled");
            // The mutex is released before the ACK, in the same order as the normal cleanup path.
            executionMutex.release(executionId);
            acknowledge(lane, recordId);
            // A skipped record still completes a batch pod's one item.
            exitIfBatchJobDone();
            return;
        }

        // An existing checkpoint means this is a redelivery of an execution that
        // was already started; it is only logged and the execution runs again.
        Optional<RedisWorkflowCheckpointStore.Checkpoint> existingCheckpoint = checkpointStore.readCheckpoint(executionId);
        if (existingCheckpoint.isPresent()) {
            logger.info(logFormat.getFormattedLog(),
                    "CONNECTOR_DISPATCH_RESUME | execution_id={} | prior_checkpoint_step={}",
                    executionId, existingCheckpoint.get().stepIdx());
        }

        final String recordIdFinal = recordId;
        final RedisStreamDispatcher.Lane laneFinal = lane;
        final String executionIdFinal = executionId;
        final String kindFinal = kind;
        final String payloadStrFinal = payloadStr;
        final String sourceIdFinal = sourceId;
        final LogFormat logFormatFinal = logFormat;
        final String jobIdForCancelCheckFinal = jobIdForCancelCheck;

        // Build the task that runs the execution and its cleanup.
        Runnable executionTask = () -> runExecutionAndCleanup(
                laneFinal, recordIdFinal, executionIdFinal, kindFinal,
                payloadStrFinal, sourceIdFinal, logFormatFinal,
                jobIdForCancelCheckFinal);

        // A task goes straight to an idle worker, or runs on this thread when every worker is
        // busy, so no task waits without a claim heartbeat while holding the execution mutex.
        // Once handed off, handleRecord returns at once, so callers count the record as processed
        // before it has run.
        if (dispatchExecutor != null) {
            // Interactive-role pod: offload execution to the dispatch executor.
            dispatchExecutor.execute(executionTask);
        } else {
            // Batch-role pod (no dispatchExecutor): run directly on this thread.
            executionTask.run();
        }
    }

    /**
     * Runs the full execution lifecycle for one (already-fenced) dispatch
     * record on whichever thread calls it (the dispatchExecutor worker thread
     * for interactive pods, or the poll thread directly for batch pods).
     *
     * <p>All cleanup (heartbeat stop, executionMutex.release, XACK, clearRunning)
     * happens in the finally block — always runs, even if execute() throws.
     */
    private void runExecutionAndCleanup(
            RedisStreamDispatcher.Lane lane,
            String recordId,
            String executionId,
            String kind,
            String payloadStr,
            String sourceId,
            LogFormat logFormat,
            String jobIdForCancelCheck
    ) {
        // Keep re-claiming this id while it executes so its PEL entry never
        // becomes idle enough for another pod's stale-entry reclaim.
        AtomicBoolean claimHeartbeatActive = new AtomicBoolean(true);
        // Each execution gets its own heartbeat thread, and it stops only when the flag is cleared
        // in the finally below.
        startClaimHeartbeatThread(lane, recordId, executionId, claimHeartbeatActive::get);

        long executionStartMs = System.currentTimeMillis();
        logger.info(logFormat.getFormattedLog(),
                "EXECUTION_START | execution_id={} | kind={} | lane={} | start_ts={}",
                executionId, kind, lane, Instant.ofEpochMilli(executionStartMs));
        String executionStatus = "success";
        boolean tracked = TRACKED_KINDS.contains(String.valueOf(kind).toLowerCase());
        try {
            if (jobIdForCancelCheck != null) {
                redisStreamDispatcher.markRunning(jobIdForCancelCheck, consumerName, lane, recordId);
            }
            if (tracked) {
                executionTracker.startExecution(executionId, kind, null);
            }
            // Checkpoint at step 0 (dispatch started).
            checkpointStore.writeCheckpoint(executionId, 0, "dispatched");
            execute(kind, executionId, payloadStr, logFormat);
            if (tracked) {
                executionTracker.completeExecution(executionId);
            }
            writeOutboundResult(executionId, kind, "dispatched");

            // Enqueue a follow-up job, if the payload carries one, only after success.
            enqueueFollowUpIfPresent(lane, payloadStr);
        } catch (Throwable t) {
            // Broad Throwable on purpose: any failure is reported as a
            // dispatch-error outbound result.
            executionStatus = "failed:" + t.getClass().getSimpleName();
            if (tracked) {
                executionTracker.failExecution(executionId, t);
            }
            logger.error(logFormat.getFormattedLog(),
                    "Dispatch consumer failed executing execution_id={} kind={}",
                    executionId, kind, t);
            writeOutboundResult(executionId, kind, "dispatch-error:" + t.getClass().getSimpleName());
        } finally {
            long executionEndMs = System.currentTimeMillis();
            logger.info(logFormat.getFormattedLog(),
                    "EXECUTION_END | execution_id={} | kind={} | lane={} | end_ts={} | duration_ms={} | status={}",
                    executionId, kind, lane,
                    Instant.ofEpochMilli(executionEndMs),
                    (executionEndMs - executionStartMs),
                    executionStatus);
            // Stop the heartbeat before release and ack.
            claimHeartbeatActive.set(false);
            executionMutex.release(executionId);
            // Failed executions are ACKed too, not retried: the failure travels only in the
            // dispatch-error outbound frame. An entry stays pending for stale-entry reclaim only
            // if handleRecord throws or the process dies before this point.
            acknowledge(lane, recordId);
            if (jobIdForCancelCheck != null) {
                redisStreamDispatcher.clearRunning(jobIdForCancelCheck);
            }
        }
    }

    /**
     * Maps a dispatch "kind" string to its log type (chat, scan, connector,
     * or rule). Unknown kinds fall back to rule.
     */
    public static String logTypeForKind(String kind) {
        // A null kind matches nothing and falls through to "rule", the same as execute's fallback.
        if ("workflow-exec".equalsIgnoreCase(kind) || "caddi".equalsIgnoreCase(kind)) {
            return "chat";
        }
        if ("scan-job-exec".equalsIgnoreCase(kind) || "authenticate".equalsIgnoreCase(kind)) {
            return "scan";
        }
        if ("validate-query".equalsIgnoreCase(kind)
                || "writeback-validation".equalsIgnoreCase(kind)
                || "writeback-exception".equalsIgnoreCase(kind)
                || "execute-sql-query".equalsIgnoreCase(kind)
                || "get-config-props".equalsIgnoreCase(kind)) {
            return "connector";
        }
        // Default: rule execution.
        return "rule";
    }

    /**
     * Background daemon thread that periodically re-claims the PEL entry for the
     * record we are currently executing — resetting its idle time so stale-entry
     * reclaim does not treat our live execution as orphaned.
     *
     * <p>Claims with {@code minIdle(ZERO)} so the claim always succeeds against our
     * own pending entry regardless of its current idle time.  The interval is half
     * the lane's stale-claim min-idle time, but at least 250 ms.
     */
    private void startClaimHeartbeatThread(
            RedisStreamDispatcher.Lane lane,
            String recordId,
            String executionId,
            BooleanSupplier active) {
        long minIdleMs = tordeTroProperties.getDispatchStaleClaimMinIdleMs(lane);
        // Example: a min-idle of 10_000 ms gives a 5_000 ms heartbeat. A min-idle of 300 ms gives
        // max(250, 150) = 250 ms, so the floor wins. Half the min-idle leaves one missed heartbeat
        // of slack before another pod may claim the entry.
        long intervalMs = Math.max(250L, minIdleMs / 2L);
        RecordId recordIdObj = RecordId.of(recordId);
        Thread t = new Thread(() -> {
            while (active.getAsBoolean()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(intervalMs);
                    // The heartbeat claim uses JUSTID, which per Redis XCLAIM semantics resets the
                    // idle time without incrementing the delivery count. A long execution
                    // therefore does not move its own entry toward the dead-letter limit.
                    if (active.getAsBoolean()) {
                        byte[] streamKeyBytes = streamKey(lane).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        // Re-claim into OUR consumer with zero idle threshold — this is a
                        // "touch" that resets the entry's idle clock without transferring
                        // ownership, because we are already the claiming consumer.
                        redisTemplate.execute((RedisConnection conn) -> conn.streamCommands().xClaimJustId(
                                streamKeyBytes,
                                CONSUMER_GROUP,
                                consumerName,
                                RedisStreamCommands.XClaimOptions.minIdle(Duration.ZERO)
                                        .ids(recordIdObj)
                        ));
                    }
                    // Else: exit loop on next check (active flips false in finally).
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // A transient Redis error during heartbeat is not fatal — the next
                    // interval will try again.
                    logger.warn("Claim heartbeat failed for execution_id={} record_id={} — will retry next interval",
                            executionId, recordId, e);
                }
            }
        }, "Claim-Heartbeat-" + executionId);
        t.setDaemon(true);
        t.start();
    }

    // ---- Execute the job: parse the payload and dispatch it to the service for
    //      its kind. Unknown kinds fall through to rule execution.
    private void execute(String kind, String executionId, String payloadStr, LogFormat logFormat) throws Exception {
        // A payload that parses to something other than a JSON object fails this cast. It is
        // reported as dispatch-error:ClassCastException.
        JSONObject payload = (JSONObject) new JSONParser().parse(payloadStr);
        boolean batch = tordeTroProperties.isBatchRole();
        logger.debug(logFormat.getFormattedLog(),
                "execute | execution_id={} | kind={} | batchRole={}",
                executionId, kind, batch);
        if ("workflow-exec".equalsIgnoreCase(kind)) {
            workflowExecutionService.startExecution(payload);
        } else if ("caddi".equalsIgnoreCase(kind)) {
            analyticsQueryExecutorService.executeQueries(payload, logFormat);
        } else if ("execute-command".equalsIgnoreCase(kind)) {
            executeCommandService.executeCommand(payload, logFormat);
        } else if ("replace-file".equalsIgnoreCase(kind)) {
            fileReplacementService.handleReplaceFile(payload, logFormat);
        } else if ("execute-network-analysis-workflow".equalsIgnoreCase(kind)) {
            // The request action travels in the payload and is removed before execution.
            String dispatchRequestAction = String.valueOf(payload.remove("dispatch_request_action"));
            // The action is the string "null" when the payload had no such key, since
            // String.valueOf on a null Object returns "null".
            networkAnalysisWorkflowExecutionService.executeWorkflow(payload, logFormat, dispatchRequestAction);
        } else if ("validate-query".equalsIgnoreCase(kind)) {
            dataSourceConnectionService.validateQuery(payload, logFormat);
        } else if ("writeback-validation".equalsIgnoreCase(kind)) {
            dataSourceConnectionService.validateWritebackConnection(JsonUtil.getJsonString(payload), logFormat);
        } else if ("writeback-exception".equalsIgnoreCase(kind)) {
            dataSourceConnectionService.executeWritebackException(JsonUtil.getJsonString(payload), logFormat);
        } else if ("authenticate".equalsIgnoreCase(kind)) {
            // Dispatches by source type: REST, then SOAP, otherwise the database listing.
            String srcId = String.valueOf(payload.get("source_id"));
            if (dataSourceConnectionService.isRestSource(payload)) {
                // A missing source_id becomes the string "null" above. parseInt then throws
                // NumberFormatException, which is reported as a dispatch error.
                dataSourceConnectionService.authenticateRestSource(payload, Integer.parseInt(srcId), logFormat);
            } else if (dataSourceConnectionService.isSoapSource(payload)) {
                dataSourceConnectionService.authenticateSoapSource(payload, Integer.parseInt(srcId), logFormat);
            } else {
                dataSourceConnectionService.getDatabases(payload, Integer.parseInt(srcId), logFormat);
            }
        } else if ("execute-sql-query".equalsIgnoreCase(kind)) {
            // source_id is optional; a missing or empty one is passed as null.
            Object sourceIdObj = payload.get("source_id");
            // Only null and "" map to null. Any other non-numeric value makes parseInt throw.
            Integer sourceId = (sourceIdObj == null || String.valueOf(sourceIdObj).isEmpty())
                    ? null : Integer.parseInt(String.valueOf(sourceIdObj));
            dataSourceConnectionService.executeSqlQuery(payload, sourceId, logFormat);
        } else if ("get-config-props".equalsIgnoreCase(kind)) {
            TordeTroPropertiesService.handleGetConfigProps(payload, tordeTroProperties, logFormat);
        } else if ("scan-job-exec".equalsIgnoreCase(kind)) {
            // Batch pods run the scan synchronously; interactive pods use the async variant.
            if (batch) {
                scanExecutionService.continueScanJobExecutionSync(payload, null);
            } else {
                scanExecutionService.continueScanJobExecution(payload, null);
            }
        } else if (batch) {
            // Every kind not matched above lands here, including "job-exec", the default kind
            // given to follow-ups.
            ruleExecutionService.startExecutionSync(payload);
        } else {
            ruleExecutionService.startExecution(payload);
        }
        logger.info(logFormat.getFormattedLog(), "CONNECTOR_DISPATCH_EXECUTED | execution_id={} | kind={}", executionId, kind);
    }

    /**
     * Batch-role completion hook: a batch pod handles one item, so once it is
     * done this stops polling, flushes logs, deregisters, and exits the process
     * via {@link TordeTroSAWSApplication#shutdown()}. No-op on interactive pods.
     */
    private void exitIfBatchJobDone() {
        if (!tordeTroProperties.isBatchRole()) {
            return;
        }
        logger.info("BATCH_JOB_COMPLETE | consumer={} | exiting process "
                + "(Kubernetes Job model: one item per pod)", consumerName);
        // running is cleared before the flush wait, so the poll loop leaves on its next check
        // instead of reading another record.
        running = false;
        flushLogsBeforeShutdown();
        deregisterConsumer();
        // This may run on the poll thread itself, or on a dispatch worker when called from the
        // cancelled branch of handleRecord.
        TordeTroSAWSApplication.shutdown();
    }

    /**
     * Exits a batch-role pod that has been running longer than
     * {@code getDispatchBatchIdleExitMs()} without claiming any work: flushes
     * logs, deregisters, and shuts the process down. No-op on interactive pods.
     */
    private void exitIfBatchIdleTooLong() {
        if (!tordeTroProperties.isBatchRole()) {
            return; // Interactive pods are long-lived by design.
        }
        // This is measured from start(), not from the last record. A batch pod that handled
        // anything has already exited through exitIfBatchJobDone. Example: started at t=0 with an
        // idle exit of 120_000 ms, the first empty cycle after t=120 s shuts it down.
        long idleMs = System.currentTimeMillis() - consumerStartedAtMs;
        if (idleMs < tordeTroProperties.getDispatchBatchIdleExitMs()) {
            return;
        }
        logger.info("BATCH_IDLE_EXIT | consumer={} | idle_ms={} | exiting process "
                + "(no LOW-lane work claimed)", consumerName, idleMs);
        // Unlike exitIfBatchJobDone, this path flushes logs once, with no wait.
        running = false;
        try {
            if (websocketSAWSLogger != null) {
                websocketSAWSLogger.sendLogsToWebsocket();
            }
        } catch (Exception e) {
            logger.warn("Failed to flush logs before idle batch pod shutdown", e);
        }
        deregisterConsumer();
        TordeTroSAWSApplication.shutdown();
    }

    /**
     * Flushes pending log lines to the websocket before a batch pod terminates:
     * once immediately, and once more after {@code getDispatchBatchLogFlushWaitMs()}.
     */
    private void flushLogsBeforeShutdown() {
        if (websocketSAWSLogger == null) {
            return;
        }
        try {
            websocketSAWSLogger.sendLogsToWebsocket();
        } catch (Exception e) {
            logger.warn("Failed to flush logs before batch pod shutdown (immediate sync)", e);
        }
        try {
            // An interrupt during the wait skips straight to the final send and keeps the
            // interrupt flag set.
            Thread.sleep(tordeTroProperties.getDispatchBatchLogFlushWaitMs());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        try {
            websocketSAWSLogger.sendLogsToWebsocket();
        } catch (Exception e) {
            logger.warn("Failed to flush logs before batch pod shutdown (final sync)", e);
        }
    }

    /**
     * Enqueues the payload's {@code follow_up_job}, if any, as a new dispatch
     * record. It goes to the lane named in the follow-up, or the parent's lane
     * if none (or an unknown one) is given.
     */
    @SuppressWarnings("unchecked")
    private void enqueueFollowUpIfPresent(RedisStreamDispatcher.Lane lane, String payloadStr) {
        try {
            JSONObject payload = (JSONObject) new JSONParser().parse(payloadStr);
            Object followUpObj = payload.get("follow_up_job");
            // A follow_up_job that is absent or not a JSON object is ignored silently.
            if (!(followUpObj instanceof JSONObject followUp)) {
                return;
            }
            Object followUpExecId = followUp.get("execution_id");
            if (followUpExecId == null) {
                logger.warn("follow_up_job present but missing execution_id — skipping.");
                return;
            }
            // If kind is absent it defaults to "job-exec", which execute routes to rule execution.
            String followUpKind = (followUp.get("kind") != null) ? String.valueOf(followUp.get("kind")) : "job-exec";
            RedisStreamDispatcher.Lane followUpLane = lane;
            if (followUp.get("lane") != null) {
                try {
                    // The lane name is upper-cased first, so "low" selects LOW. A follow-up may
                    // land on a lane this pod does not drain.
                    followUpLane = RedisStreamDispatcher.Lane.valueOf(String.valueOf(followUp.get("lane")).toUpperCase());
                } catch (IllegalArgumentException ignore) {
                    // keep parent lane
                }
            }
            Object followUpPayload = followUp.get("payload");
            // Without a payload field, the whole follow-up object, including its execution_id,
            // kind and lane, is sent as the payload.
            String followUpPayloadStr = (followUpPayload != null) ? String.valueOf(followUpPayload) : followUp.toJSONString();
            // The enqueue result is only logged. No outcome is checked or retried here.
            RedisStreamDispatcher.EnqueueResult result = redisStreamDispatcher.enqueueIfAbsent(
                    String.valueOf(followUpExecId),
                    followUpLane,
                    followUpKind,
                    followUpPayloadStr,
                    null
            );
            logger.info("CONNECTOR_FOLLOWUP_ENQUEUE | execution_id={} | kind={} | lane={} | result={}",
                    followUpExecId, followUpKind, followUpLane, result);
        } catch (Exception e) {
            logger.debug("No follow_up_job to enqueue (or parse error) — this is the normal case.", e);
        }
    }

    // ---- Outbound results: one status frame per execution on the outbound stream.
    private void writeOutboundResult(String executionId, String kind, String status) {
        // When the gate is closed, no frame is written at all, including the "cancelled" and
        // dispatch-error frames.
        if (!isEnabled()) {
            return;
        }
        try {
            JSONObject resultFrame = new JSONObject();
            resultFrame.put("execution_id", executionId);
            resultFrame.put("kind", kind);
            resultFrame.put("status", status);
            resultFrame.put("pod", consumerName);
            resultFrame.put("timestamp", System.currentTimeMillis());
            // Frames below the inline threshold carry the full payload; larger
            // ones are written as a reference-only stub without the payload.
            String serialized = resultFrame.toJSONString();
            int thresholdBytes = tordeTroProperties.getResultInlineThresholdBytes();
            // The comparison uses UTF-8 bytes and >=. Example: with a threshold of 1024, a
            // 1024-byte frame is already written as a reference-only stub without a payload field.
            boolean referenced = serialized.getBytes(java.nio.charset.StandardCharsets.UTF_8).length >= thresholdBytes;
            java.util.Map<String, String> outboundFields = new java.util.HashMap<>();
            outboundFields.put("execution_id", executionId);
            outboundFields.put("kind", kind);
            outboundFields.put("status", status);
            if (referenced) {
                outboundFields.put("referenced", "true");
                outboundFields.put("size_bytes", String.valueOf(
                        serialized.getBytes(java.nio.charset.StandardCharsets.UTF_8).length));
                logger.warn("Outbound frame for execution_id={} is >= {} bytes — result-size contract requires "
                        + "object-store referencing (design doc Sec 10.1), which is not wired into DispatchConsumer "
                        + "yet; writing a truncated reference-only stub instead of the full payload.",
                        executionId, thresholdBytes);
            } else {
                outboundFields.put("payload", serialized);
            }
            redisTemplate.opsForStream().add(OUTBOUND_STREAM, outboundFields);
        } catch (Exception e) {
            logger.warn("Failed to write outbound result frame for execution_id={}", executionId, e);
        }
    }

    private void acknowledge(RedisStreamDispatcher.Lane lane, String recordId) {
        try {
            // A failed XACK leaves the entry in the PEL, where stale-entry reclaim later picks it
            // up again.
            redisTemplate.opsForStream().acknowledge(streamKey(lane), CONSUMER_GROUP, recordId);
        } catch (Exception e) {
            logger.warn("Failed to XACK record id={} on lane={}", recordId, lane, e);
        }
    }

    /**
     * Best-effort pull of {@code source_id} (or, failing that, {@code src_id}) out of
     * a payload JSON string for tagging log entries.
     */
    private String extractSourceId(String payloadStr) {
        try {
            JSONObject payload = (JSONObject) new JSONParser().parse(payloadStr);
            // source_id wins when both keys are present. Any parse failure, including a null
            // payload, yields null.
            Object sourceId = (payload.get("source_id") != null) ? payload.get("source_id") : payload.get("src_id");
            return sourceId != null ? String.valueOf(sourceId) : null;
        } catch (Throwable t) { // NOSONAR - Best-effort; a parse failure only means no source id for logging.
            return null;
        }
    }

    /** Best-effort pull of {@code job_id} out of the payload for cancel-flag checks. */
    private String extractJobId(String payloadStr) {
        try {
            JSONObject payload = (JSONObject) new JSONParser().parse(payloadStr);
            Object jobId = payload.get("job_id");
            return jobId != null ? String.valueOf(jobId) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private String streamKey(RedisStreamDispatcher.Lane lane) {
        // The switch expression must cover every Lane, so adding a lane does not compile until it
        // has a key here. laneForStreamKey relies on these same strings.
        return switch (lane) {
            case HIGH -> "stream:high";
            case NORMAL -> "stream:normal";
            case LOW -> "stream:low";
        };
    }

    private String str(Object o) {
        return (o == null ? null : String.valueOf(o));
    }

    private void sleepQuietly(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException ie) {
            // Restore the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isGroupsJoined() {
        return groupsJoined;
    }
}
