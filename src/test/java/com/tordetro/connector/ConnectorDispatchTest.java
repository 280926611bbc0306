package com.tordetro.connector;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.gateway.connector.RedisStreamDispatcher.Lane;
import com.tordetro.gateway.connector.RedisWorkflowCheckpointStore;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two interactive gateways (and a batch one) sharing work through the Redis streams: the websocket
 * client enqueues, the dispatch consumers run each record once and report it on the outbound stream,
 * which the drainers forward to the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectorDispatchTest extends ChildGatewayTestBase {

    /**
     * Shared across the ordered tests; later tests depend on the processes that earlier tests left
     * running.
     */
    static GatewayProcess a;
    static GatewayProcess b;
    static GatewayProcess batch;
    static GatewayProcess noRedis;
    static int noRedisPort;
    static RedisStreamDispatcher dispatcher;

    @BeforeAll
    static void startInteractiveGateways() throws Exception {
        // Fixed ports, so that the stand-in can be restarted where the gateways look for it.
        standIn.stop();
        standIn = startStandIn(30110, 30111, 30112, standIn.workdir());
        Map<String, String> interactive = Map.of("GATEWAY_ROLE", "interactive");
        // Mutex TTL 3 s with 0.5 s heartbeats and 2 s before a normal-lane claim counts as stale:
        // short enough for test 6 to see a takeover within its waits.
        String[] fast = {"--tordetro.executionMutexTtlMs=3000", "--tordetro.executionMutexHeartbeatIntervalMs=500",
                "--tordetro.dispatchStaleClaimMinIdleMsNormal=2000", "--tordetro.dispatchMaxDeliveryAttempts=6",
                "--tordetro.dispatchConsumerBlockMs=500", "--tordetro.cancelBroadcastPollIntervalMs=500"};
        a = start("peer-a", interactive, settings(20110, fast));
        b = start("peer-b", interactive, settings(20111, fast));
        // Port 0 is passed for the batch gateway.
        batch = start("peer-batch", Map.of("GATEWAY_ROLE", "batch"), settings(0, "--tordetro.dispatchBatchLogFlushWaitMs=200"));
        noRedisPort = freePort();
        // freePort is called twice: once for this gateway's HTTP port, and once for a Redis port
        // whose socket is already closed, so Redis cannot be reached.
        noRedis = start("peer-noredis", Map.of(), settings(noRedisPort, "--tordetro.redis-url=redis://127.0.0.1:" + freePort()));
        // The gateway without Redis is left out here because only gateways with Redis log a
        // started DispatchConsumer.
        for (GatewayProcess g : List.of(a, b, batch)) {
            awaitOutput(g, "DispatchConsumer started for consumer=" + g.name, 120000);
        }
        for (GatewayProcess g : List.of(a, b, batch, noRedis)) {
            awaitOutput(g, "Websocket connection id received", 60000);
        }
        // A dispatcher in the test process on the same Redis lets tests enqueue, cancel and
        // inspect without going through a gateway.
        dispatcher = new RedisStreamDispatcher(protocolOn(), redisProvider);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port; the socket is closed on return, so the port is
        // only likely, not certain, to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String id() {
        return "peer-" + UUID.randomUUID();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject message(String executionId) {
        JSONObject message = new JSONObject();
        message.put("execution_id", executionId);
        return message;
    }

    private static JSONObject payload(JSONObject frame) throws Exception {
        // The frame's payload is JSON text, so it is parsed a second time to reach its fields.
        return (JSONObject) new JSONParser().parse(String.valueOf(frame.get("payload")));
    }

    @Test
    @Order(1)
    void websocketWorkIsConsumedOnceAndADuplicateRefused() throws Exception {
        String executionId = id();
        queue(a, "get-config-props", message(executionId), null);
        // The same execution id is queued twice; the second one must be refused as a duplicate
        // rather than run again.
        queue(a, "get-config-props", message(executionId), null);
        assertThat(awaitFrames(executionId, 1, 30000)).hasSize(1);
        // The 2 s wait gives a second frame time to arrive before the size is checked again.
        Thread.sleep(2000);
        List<JSONObject> frames = frames(executionId);
        assertThat(frames).hasSize(1);
        assertThat(frames.get(0).get("status")).isEqualTo("dispatched");
        // Both gateways' output is searched because either one may have read the duplicate.
        assertThat(a.output() + b.output()).contains("execution_id=" + executionId + " | kind=get-config-props | lane=NORMAL | result=DUPLICATE");
    }

    @Test
    @Order(2)
    void rolesReadTheirLanesAndABatchGatewayExitsAfterItsRecord() throws Exception {
        String high = id();
        String low = id();
        queue(a, "get-config-props", message(high), "HIGH");
        // The lane is given in lower case; the later assertions show that the batch gateway still
        // picks up this record.
        queue(a, "get-config-props", message(low), "low");
        assertThat(awaitFrames(high, 1, 30000)).hasSize(1);
        // The HIGH record is handled by an interactive gateway, so the batch gateway's name must
        // not appear in its payload.
        assertThat(String.valueOf(frames(high).get(0).get("payload"))).doesNotContain("peer-batch");
        // The batch gateway exits after its one record, within 60 s.
        assertThat(batch.awaitExit(60000)).isTrue();
        assertThat(batch.output()).contains("BATCH_JOB_COMPLETE | consumer=peer-batch");
        List<JSONObject> frames = awaitFrames(low, 1, 15000);
        assertThat(frames).hasSize(1);
        assertThat(String.valueOf(frames.get(0).get("payload"))).contains("\"pod\":\"peer-batch\"");
    }

    @Test
    @Order(3)
    void aCancelledJobIsSkipped() throws Exception {
        String executionId = id();
        String jobId = id();
        // The job is both broadcast and marked cancelled before its record is enqueued, so the
        // consumer must skip it.
        dispatcher.broadcastCancel(jobId);
        dispatcher.markCancelled(jobId);
        JSONObject message = message(executionId);
        message.put("job_id", jobId);
        assertThat(dispatcher.enqueueIfAbsent(executionId, Lane.NORMAL, "get-config-props", message.toJSONString(), null))
                .isEqualTo(RedisStreamDispatcher.EnqueueResult.ENQUEUED);
        List<JSONObject> frames = awaitFrames(executionId, 1, 30000);
        assertThat(frames).hasSize(1);
        assertThat(frames.get(0).get("status")).isEqualTo("cancelled");
        // The broadcast listener polls every 3 s, so its log line may come after the skip.
        for (int i = 0; i < 50 && !(a.output() + b.output()).contains("CANCEL_BROADCAST_RECEIVED | job_id=" + jobId); i++) {
            Thread.sleep(200);
        }
        // The record was reported as cancelled and never logged as executed by either gateway.
        assertThat(a.output() + b.output()).contains("CANCEL_BROADCAST_RECEIVED | job_id=" + jobId)
                .doesNotContain("CONNECTOR_DISPATCH_EXECUTED | execution_id=" + executionId);
    }

    @Test
    @Order(4)
    void aFollowUpJobIsEnqueuedAfterItsParent() throws Exception {
        String parent = id();
        String followUp = id();
        JSONObject message = message(parent);
        // The follow-up job is nested as a map; it is copied into a new JSONObject so json-simple
        // serialises it with the rest.
        message.put("follow_up_job", Map.of("execution_id", followUp, "kind", "get-config-props", "payload", "{}"));
        queue(a, "get-config-props", new JSONObject(message), null);
        assertThat(awaitFrames(followUp, 1, 30000)).hasSize(1);
        // The follow-up's timestamp is not earlier than its parent's, consistent with it being
        // enqueued only after the parent ran.
        assertThat((Long) payload(frames(followUp).get(0)).get("timestamp"))
                .isGreaterThanOrEqualTo((Long) payload(frames(parent).get(0)).get("timestamp"));
        assertThat(a.output() + b.output()).contains("CONNECTOR_FOLLOWUP_ENQUEUE | execution_id=" + followUp
                + " | kind=get-config-props | lane=NORMAL | result=ENQUEUED");
    }

    @Test
    @Order(5)
    void aWorkflowCheckpointIsWrittenAndReadBack() throws Exception {
        String executionId = id();
        queue(a, "get-config-props", message(executionId), null);
        assertThat(awaitFrames(executionId, 1, 30000)).hasSize(1);
        RedisWorkflowCheckpointStore store = new RedisWorkflowCheckpointStore(protocolOn(), redisProvider);
        // Once the record is dispatched, the stored checkpoint is step 0 with the name
        // "dispatched".
        assertThat(store.readCheckpoint(executionId)).contains(new RedisWorkflowCheckpointStore.Checkpoint(0, "dispatched"));
    }

    @Test
    @Order(6)
    void theExecutionMutexKeepsARecordFromRunningTwiceAndPassesWhenTheHolderStops() throws Exception {
        String executionId = id();
        String jobId = id();
        JSONObject message = message(executionId);
        message.put("job_id", jobId);
        message.put("query", "select pg_sleep(6) as slept");
        message.put("connection_config", Map.of("source_type", "PSQ", "host", "127.0.0.1", "port", "5432",
                "db_login", "tordetro", "db_password", "tordetro", "db_name", "tordetro", "database", "tordetro"));
        queue(a, "execute-sql-query", new JSONObject(message), null);
        long end = System.currentTimeMillis() + 30000;
        // Polls until some gateway reports holding the job; orElseThrow below fails the test if
        // none did within 30 s.
        while (dispatcher.getRunningInfo(jobId).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        String holder = dispatcher.getRunningInfo(jobId).orElseThrow().podName;
        GatewayProcess holding = holder.equals(a.name) ? a : b;
        GatewayProcess other = holding == a ? b : a;
        // Stopping the holder mid-query leaves its claim pending, so the other gateway must take
        // the record over.
        holding.stop(true);

        List<JSONObject> frames = awaitFrames(executionId, 1, 60000);
        assertThat(frames).hasSize(1);
        // The single frame comes from the gateway that took over.
        assertThat(frames.get(0).get("payload").toString()).contains("\"pod\":\"" + other.name + "\"");
        // The resume log shows the takeover started from the checkpoint at step 0.
        assertThat(other.output()).contains("CONNECTOR_DISPATCH_RESUME | execution_id=" + executionId + " | prior_checkpoint_step=0");
        assertThat(messages(m -> "execute-sql-query".equals(m.get("context")))).hasSize(1);
    }

    @Test
    @Order(7)
    void readinessReportsRedisDown() throws Exception {
        HttpResponse<String> ready = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + noRedisPort + "/health/ready")).build(), HttpResponse.BodyHandlers.ofString());
        // Readiness is 503 because Redis is disconnected, even though the websocket is connected.
        assertThat(ready.statusCode()).isEqualTo(503);
        assertThat(ready.body()).contains("\"redis\":\"disconnected\"").contains("\"wss\":\"connected\"");
    }

    @Test
    @Order(8)
    @SuppressWarnings("unchecked")
    void outboundFramesReachTheStandInAlsoAfterAFailedSend() throws Exception {
        // Gateway a may have been stopped in test 6, so whichever interactive gateway is still
        // alive is used.
        GatewayProcess gateway = a.isAlive() ? a : b;
        standIn.stop();
        awaitOutput(gateway, "Websocket connection closed", 15000);
        String executionId = id();
        JSONObject frame = new JSONObject();
        frame.put("context", "peer-outbound");
        frame.put("execution_id", executionId);
        dispatcher.writeRawOutboundMessage(frame);
        long end = System.currentTimeMillis() + 15000;
        // Polls up to 15 s until the failed send leaves the record pending in group cg-outbound.
        while (redis.opsForStream().pending("stream:outbound", "cg-outbound").getTotalPendingMessages() == 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertThat(redis.opsForStream().pending("stream:outbound", "cg-outbound").getTotalPendingMessages()).isEqualTo(1);

        // Restarted on the same fixed ports, so the gateway can reconnect where it looked before.
        standIn = startStandIn(30110, 30111, 30112, standIn.workdir());
        end = System.currentTimeMillis() + 90000;
        // Polls up to 90 s for reconnection and redelivery; exactly one copy must arrive.
        while (messages(m -> executionId.equals(m.get("execution_id"))).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertThat(messages(m -> executionId.equals(m.get("execution_id")))).hasSize(1);
        Thread.sleep(1000);
        // After a 1 s pause nothing is pending, so the delivered frame was acknowledged.
        assertThat(redis.opsForStream().pending("stream:outbound", "cg-outbound").getTotalPendingMessages()).isZero();
    }
}
