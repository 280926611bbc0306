package com.tordetro.connector;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.config.RedisConfig;
import com.tordetro.gateway.connector.ExecutionMutex;
import com.tordetro.gateway.connector.PollLeaseManager;
import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.gateway.connector.RedisStreamDispatcher.EnqueueResult;
import com.tordetro.gateway.connector.RedisStreamDispatcher.Lane;
import com.tordetro.gateway.connector.RedisWorkflowCheckpointStore;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.threading.DatabaseConnectionSemaphoreManager;
import com.tordetro.threading.DatabaseConnectionSemaphoreManager.DatabasePermit;
import com.tordetro.threading.RedisDistributedPermitCoordinator;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/** The rules the connector jobs rest on, on the Redis at 127.0.0.1:6379 (no gateway needed). */
class ConnectorRulesTest extends ChildGatewayTestBase {

    @Test
    void enqueueRefusesAnEmptyIdAndAFullLaneWithoutKeepingTheDedupeMark() {
        TordeTroProperties properties = protocolOn();
        // A watermark of 1 lets the HIGH lane hold one record before refusing more.
        properties.setRedisStreamHighWatermark(1);
        RedisStreamDispatcher dispatcher = new RedisStreamDispatcher(properties, redisProvider);
        // An empty execution id is rejected before anything is written.
        assertThat(dispatcher.enqueueIfAbsent("", Lane.HIGH, "{}")).isEqualTo(EnqueueResult.REJECTED_INVALID);
        assertThat(dispatcher.enqueueIfAbsent("peer-first", Lane.HIGH, "{}")).isEqualTo(EnqueueResult.ENQUEUED);
        assertThat(dispatcher.enqueueIfAbsent("peer-second", Lane.HIGH, "{}")).isEqualTo(EnqueueResult.WATERMARK_REFUSED);
        // A lag of 1 shows the refused record was not added to the stream.
        assertThat(dispatcher.lag(Lane.HIGH)).isEqualTo(1);
        // Deleting the stream frees the lane. peer-second is then accepted rather than reported as
        // a duplicate, so the refusal left no dedupe mark.
        redis.delete("stream:high");
        assertThat(dispatcher.enqueueIfAbsent("peer-second", Lane.HIGH, "{}")).isEqualTo(EnqueueResult.ENQUEUED);
        // With default properties the connector protocol is off, so enqueue answers DISABLED.
        assertThat(new RedisStreamDispatcher(new TordeTroProperties(), redisProvider).enqueueIfAbsent("peer-third", Lane.HIGH, "{}"))
                .isEqualTo(EnqueueResult.DISABLED);
    }

    @Test
    void aRedisUrlWithoutASchemeIsReadAsHostAndPort() {
        TordeTroProperties properties = protocolOn();
        properties.setRedisUrl("127.0.0.1:6379");
        LettuceConnectionFactory factory = new RedisConfig().lettuceConnectionFactory(properties);
        assertThat(factory.getHostName() + ":" + factory.getPort()).isEqualTo("127.0.0.1:6379");
    }

    @Test
    void theMutexFencesAStaleHolderByItsEpoch() {
        TordeTroProperties properties = protocolOn();
        properties.setExecutionMutexTtlMs(1000);
        ExecutionMutex first = new ExecutionMutex(properties, redisProvider);
        ExecutionMutex second = new ExecutionMutex(properties, redisProvider);
        try {
            Optional<Long> epoch = first.tryAcquire("peer-mutex");
            assertThat(epoch).isPresent();
            // While first holds the lease, second cannot take it.
            assertThat(second.tryAcquire("peer-mutex")).isEmpty();
            second.release("peer-mutex");
            // A release by a non-holder leaves the holder's lease key in place.
            assertThat(redis.hasKey("lease:peer-mutex")).isTrue();
            // Deleting the key stands for the lease expiring.
            redis.delete("lease:peer-mutex");
            Optional<Long> next = second.tryAcquire("peer-mutex");
            // The new holder's epoch is the old one plus one, for example 5 then 6.
            assertThat(next).contains(epoch.get() + 1);
            // The earlier holder's epoch is no longer current, so its work can be fenced off.
            assertThat(first.isEpochCurrent("peer-mutex", epoch.get())).isFalse();
            assertThat(second.isEpochCurrent("peer-mutex", next.get())).isTrue();
        } finally {
            first.shutdown();
            second.shutdown();
        }
    }

    @Test
    void aSourcesPermitsAreCappedAcrossGatewaysThroughTheCoordinator() throws Exception {
        TordeTroProperties properties = protocolOn();
        properties.setRedisUrl("redis://127.0.0.1:6379");
        RedisDistributedPermitCoordinator one = new RedisDistributedPermitCoordinator(properties, redisProvider);
        RedisDistributedPermitCoordinator two = new RedisDistributedPermitCoordinator(properties, redisProvider);
        // Each manager allows 2 permits locally, yet b blocks while a holds one; the cross-gateway
        // cap comes from the coordinators sharing Redis.
        DatabaseConnectionSemaphoreManager a = new DatabaseConnectionSemaphoreManager(2).useCoordinator(one, 1, 5000);
        DatabaseConnectionSemaphoreManager b = new DatabaseConnectionSemaphoreManager(2).useCoordinator(two, 1, 5000);
        try {
            DatabasePermit held = a.acquire("peer-src");
            CompletableFuture<DatabasePermit> waiting = CompletableFuture.supplyAsync(() -> {
                try {
                    return b.acquire("peer-src");
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // After 800 ms the second acquire must still be waiting.
            Thread.sleep(800);
            assertThat(waiting).isNotDone();
            assertThat(a.getDistributedPermitMetrics()).isNotEmpty();
            // Closing a's permit lets b's acquire finish within 5 s; that permit is then closed
            // too.
            held.close();
            waiting.get(5, TimeUnit.SECONDS).close();
        } finally {
            one.shutdown();
            two.shutdown();
        }
    }

    @Test
    void aPollLeaderThatLostItsLeaseStepsDown() {
        TordeTroProperties properties = protocolOn();
        PollLeaseManager leader = new PollLeaseManager(properties, redisProvider);
        PollLeaseManager follower = new PollLeaseManager(properties, redisProvider);
        // The leader acquires first, so the follower's attempt finds the lease taken.
        leader.tryAcquireOrRenew();
        follower.tryAcquireOrRenew();
        assertThat(leader.isPollLeader()).isTrue();
        assertThat(follower.isPollLeader()).isFalse();
        // Overwriting the key stands for another pod taking the lease.
        redis.opsForValue().set("poll-leader", "peer-someone-else");
        // Renewing finds a value that is not its own, so the leader steps down.
        leader.tryAcquireOrRenew();
        assertThat(leader.isPollLeader()).isFalse();
        follower.release();
        // The follower's release leaves another pod's lease untouched.
        assertThat(redis.opsForValue().get("poll-leader")).isEqualTo("peer-someone-else");
    }

    @Test
    void aCheckpointReadNeverThrows() throws Exception {
        RedisWorkflowCheckpointStore store = new RedisWorkflowCheckpointStore(protocolOn(), redisProvider);
        // A step name containing '|' round-trips unchanged.
        store.writeCheckpoint("peer-cp", 3, "step|three");
        assertThat(store.readCheckpoint("peer-cp")).contains(new RedisWorkflowCheckpointStore.Checkpoint(3, "step|three"));
        // A malformed stored value makes the read return empty instead of throwing.
        redis.opsForValue().set("checkpoint:peer-cp", "not-a-step");
        assertThat(store.readCheckpoint("peer-cp")).isEmpty();

        // Nothing listens on port 1, so every command through this factory fails.
        LettuceConnectionFactory down = new LettuceConnectionFactory("127.0.0.1", 1);
        down.afterPropertiesSet();
        down.start();
        try {
            RedisWorkflowCheckpointStore unreachable = new RedisWorkflowCheckpointStore(protocolOn(),
                    new StaticListableBeanFactory(Map.of("redis", new StringRedisTemplate(down))).getBeanProvider(StringRedisTemplate.class));
            // Neither the write nor the read throws when Redis is unreachable; the read returns
            // empty.
            unreachable.writeCheckpoint("peer-cp", 1, "x");
            assertThat(unreachable.readCheckpoint("peer-cp")).isEmpty();
        } finally {
            down.destroy();
        }
    }
}
