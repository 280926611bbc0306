package com.tordetro.connector;

import com.tordetro.properties.TordeTroProperties;
import com.tordetro.stubs.ControlPlaneStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * Gateways started as child processes (each with its own POD_NAME, role and ports) sharing the Redis
 * on 127.0.0.1:6379 and one control-plane stand-in run by the test. The connector keys that the
 * tests touch are removed before and after.
 */
abstract class ChildGatewayTestBase {

    static ControlPlaneStandIn standIn;
    static LettuceConnectionFactory redisFactory;
    static StringRedisTemplate redis;
    static ObjectProvider<StringRedisTemplate> redisProvider;
    /**
     * Filled by start; stopAll walks it, so every gateway started through start is stopped even
     * after a failed test.
     */
    static final List<GatewayProcess> gateways = new ArrayList<>();

    @BeforeAll
    static void startStandInAndRedis() throws Exception {
        // All three ports are passed as 0, and each test class gets a fresh temporary workdir.
        standIn = startStandIn(0, 0, 0, Files.createTempDirectory("peer-standin"));
        redisFactory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // afterPropertiesSet builds the client and start opens the factory's lifecycle; the
        // template needs both before its first command.
        redisFactory.afterPropertiesSet();
        redisFactory.start();
        redis = new StringRedisTemplate(redisFactory);
        // The template is wrapped the same way the connector classes receive it in their
        // constructors, as the only StringRedisTemplate bean.
        redisProvider = new StaticListableBeanFactory(Map.of("redis", redis)).getBeanProvider(StringRedisTemplate.class);
        // Clearing first keeps keys left by an earlier interrupted run from changing lags, leases
        // or dedupe results.
        cleanRedis();
    }

    static ControlPlaneStandIn startStandIn(int http, int websocket, int python, Path workdir) throws Exception {
        Properties p = new Properties();
        p.setProperty("standin.http.port", String.valueOf(http));
        p.setProperty("standin.websocket.port", String.valueOf(websocket));
        p.setProperty("standin.python.port", String.valueOf(python));
        p.setProperty("standin.workdir", workdir.toString());
        return new ControlPlaneStandIn(p).start();
    }

    @AfterAll
    static void stopAll() throws Exception {
        for (GatewayProcess gateway : gateways) {
            gateway.stop(true);
            // The per-gateway folder is deleted only after the process has been stopped.
            FileSystemUtils.deleteRecursively(gateway.dir);
        }
        gateways.clear();
        cleanRedis();
        // The factory is destroyed after the final cleanRedis, which still needs the connection.
        redisFactory.destroy();
        standIn.stop();
    }

    static void cleanRedis() {
        // Every id the tests create starts with "peer-", so this pattern also catches derived keys
        // such as lease:peer-mutex and checkpoint:peer-cp.
        Set<String> keys = redis.keys("*peer-*");
        if (keys != null && !keys.isEmpty()) {
            redis.delete(keys);
        }
        // The streams and the leader key hold no "peer-" in their names, so they are deleted by
        // name.
        redis.delete(List.of("stream:high", "stream:normal", "stream:low", "stream:outbound", "stream:cancel",
                "stream:dead", "poll-leader"));
    }

    /** The settings of a gateway joined to the stand-in and Redis with the connector protocol on. */
    static List<String> settings(int port, String... more) {
        // The job and scan polls are set ten minutes apart, longer than any wait in these tests,
        // and the outbound stream is drained every 300 ms.
        List<String> s = new ArrayList<>(List.of("--base.url=" + standIn.baseUrl(),
                "--tordetro.pythonServicePort=" + standIn.pythonPort(), "--tordetro.sslEnabled=false",
                "--tordetro.port=" + port, "--tordetro.redis-url=redis://127.0.0.1:6379",
                "--tordetro.connectorProtocolEnabled=true", "--tordetro.outboundDrainIntervalMs=300",
                "--tordetro.job-execution-poll-interval-ms=600000", "--tordetro.scan-job-poll-interval-ms=600000"));
        s.addAll(List.of(more));
        // A later setting of the same key replaces the earlier one.
        return new ArrayList<>(s.stream().collect(java.util.stream.Collectors.toMap(
                x -> x.substring(0, x.indexOf('=')), x -> x, (x, y) -> y, java.util.LinkedHashMap::new)).values());
    }

    static GatewayProcess start(String name, Map<String, String> env, List<String> settings) throws Exception {
        // The gateway is registered before any wait, so stopAll still cleans it up if it never
        // comes up.
        GatewayProcess gateway = GatewayProcess.start(name, env, settings.toArray(String[]::new));
        gateways.add(gateway);
        return gateway;
    }

    /** Waits for the output line, failing with the gateway's output when it does not come. */
    static void awaitOutput(GatewayProcess gateway, String text, long timeoutMs) throws InterruptedException {
        if (!gateway.awaitOutput(text, timeoutMs)) {
            String out = gateway.output();
            // Only the last 6000 characters are shown; Math.max keeps the start index at 0 for
            // shorter output.
            throw new AssertionError(gateway.name + " did not log '" + text + "':\n"
                    + out.substring(Math.max(0, out.length() - 6000)));
        }
    }

    /** The websocket messages that reached the stand-in and match. */
    static List<JSONObject> messages(Predicate<JSONObject> match) {
        return standIn.receivedMessages().stream().filter(match).toList();
    }

    /** The outbound status frames of one execution that reached the stand-in. */
    static List<JSONObject> frames(String executionId) {
        // Status frames are the messages for this execution that carry a non-null status.
        return messages(m -> executionId.equals(m.get("execution_id")) && m.get("status") != null);
    }

    static List<JSONObject> awaitFrames(String executionId, int count, long timeoutMs) throws InterruptedException {
        // Polls every 200 ms until at least count frames arrive or the time runs out. The list it
        // returns can be shorter or longer than count, and callers assert its size.
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames(executionId).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return frames(executionId);
    }

    @SuppressWarnings("unchecked")
    static void queue(GatewayProcess gateway, String action, JSONObject message, String lane) {
        JSONObject envelope = new JSONObject();
        envelope.put("connection_id", gateway.connectionId());
        envelope.put("action", action);
        envelope.put("type", "JSON");
        envelope.put("message", message);
        // The lane is sent only when given. In ConnectorDispatchTest an envelope without one is
        // logged on lane NORMAL.
        if (lane != null) {
            envelope.put("lane", lane);
        }
        standIn.queue(envelope);
    }

    static TordeTroProperties protocolOn() {
        // Default properties with only the connector protocol turned on. ConnectorRulesTest shows
        // that a dispatcher built from defaults alone answers DISABLED.
        TordeTroProperties properties = new TordeTroProperties();
        properties.setConnectorProtocolEnabled(true);
        return properties;
    }
}
