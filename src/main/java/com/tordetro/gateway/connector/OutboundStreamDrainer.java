package com.tordetro.gateway.connector;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.websocket.ConnectionManager;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.PendingMessage;
import org.springframework.data.redis.connection.stream.PendingMessages;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.connection.stream.StreamReadOptions;
import org.springframework.data.redis.core.StreamOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

// Drains the outbound stream by forwarding each record to the backend over the existing
// websocket, using a Redis Stream consumer group for at-least-once delivery semantics.
//
// Per-record outcome:
//   - Successfully forwarded -> XACK (removed from PEL).
//   - Delivery attempt fails (backend disconnected / send error) -> record stays in the
//     consumer-group PEL and we check its total Redis delivery count:
//       - If deliveryCount < outboundMaxDeliveryAttempts -> leave it in the PEL; a later cycle with
//         the websocket open reads this consumer's pending records again (from id 0) and resends.
//       - If deliveryCount >= outboundMaxDeliveryAttempts -> move the record to the dead-letter
//         stream (stream:dead), then XACK it out of the PEL so it is not retried forever.
@Component
public class OutboundStreamDrainer {

    private static final CustomLogger logger = CustomLogger.getLogger(OutboundStreamDrainer.class);
    private static final String OUTBOUND_STREAM = "stream:outbound";
    private static final String DEAD_STREAM = "stream:dead";
    private static final String CONSUMER_GROUP = "cg-outbound";

    private final TordeTroProperties tordeTroProperties;
    private final StringRedisTemplate redisTemplate;
    private final ConnectorReadinessProbe readinessProbe;
    private final String consumerName;

    public OutboundStreamDrainer(TordeTroProperties tordeTroProperties,
                                 ObjectProvider<StringRedisTemplate> redisTemplateProvider,
                                 ConnectorReadinessProbe readinessProbe) {
        this.tordeTroProperties = tordeTroProperties;
        this.redisTemplate = redisTemplateProvider.getIfAvailable();
        this.readinessProbe = readinessProbe;
        // The pod name keeps the consumer identity the same across restarts; without it each start
        // gets a fresh random name.
        this.consumerName = tordeTroProperties.getPodNameFromEnv() != null
                ? tordeTroProperties.getPodNameFromEnv() : "pod-" + UUID.randomUUID();
    }

    public boolean isEnabled() {
        return redisTemplate != null && tordeTroProperties.isConnectorProtocolEnabled();
    }

    // Joins the outbound consumer group on startup. A failure to create the group (e.g. it
    // already exists) is ignored; the readiness probe is told whether joining succeeded.
    @PostConstruct
    public void joinConsumerGroup() {
        if (!isEnabled()) {
            return;
        }
        try {
            StreamOperations<String, Object, Object> ops = redisTemplate.opsForStream();
            try {
                // Offset "0" makes a newly created group start at the beginning of the stream, so
                // records written before the group existed are still delivered.
                // createGroup sends MKSTREAM, so a missing stream is created too.
                ops.createGroup(OUTBOUND_STREAM, ReadOffset.from("0"), CONSUMER_GROUP);
            } catch (Exception alreadyExists) {
                // BUSYGROUP — treated as harmless.
                logger.debug("Consumer group {} on {} already exists (or stream not yet created).", CONSUMER_GROUP, OUTBOUND_STREAM);
            }
            // Reached even when group creation threw above. The flag turns false only if an error
            // escapes that inner catch.
            readinessProbe.markConsumerGroupJoined(true);
            logger.info("Joined outbound consumer group {} as consumer={}", CONSUMER_GROUP, consumerName);
        } catch (Exception exception) {
            readinessProbe.markConsumerGroupJoined(false);
            logger.warn("Failed to join outbound consumer group — readiness will report not-joined.", exception);
        }
    }

    /**
     * Fixed delay: the next run starts the interval (default 1000 ms) after the previous one ends,
     * so runs never overlap. The first run is delayed 5000 ms.
     */
    @Scheduled(fixedDelayString = "${tordetro.outboundDrainIntervalMs:1000}", initialDelay = 5000)
    public void drain() {
        // Skipped until joinConsumerGroup has reported success, so no read runs against a group
        // that may not exist.
        if (!isEnabled() || !readinessProbe.isConsumerGroupJoined()) {
            return;
        }
        try {
            Consumer consumer = Consumer.from(CONSUMER_GROUP, consumerName);
            // Records this consumer failed to send are read again from id 0, which counts one more
            // delivery each; only while the websocket is open, so an outage does not use up their
            // attempts.
            if (ConnectionManager.isClientOpen()) {
                List<MapRecord<String, Object, Object>> pending = redisTemplate.opsForStream().read(consumer,
                        StreamReadOptions.empty().count(50), StreamOffset.create(OUTBOUND_STREAM, ReadOffset.from("0")));
                if (pending != null) {
                    pending.forEach(this::handleRecord);
                }
            }
            // Then at most 50 new records. lastConsumed() asks the group for entries not yet
            // delivered to any of its consumers.
            List<MapRecord<String, Object, Object>> records =
                    redisTemplate.opsForStream().read(
                            consumer,
                            StreamReadOptions.empty().count(50),
                            StreamOffset.create(OUTBOUND_STREAM, ReadOffset.lastConsumed()));
            if (records == null) {
                return;
            }
            // Records are handled one at a time in stream order. handleRecord catches its own
            // errors, so one bad record does not stop the rest of the batch.
            for (MapRecord<String, Object, Object> record : records) {
                handleRecord(record);
            }
        } catch (Exception exception) {
            logger.warn("Error draining {}", OUTBOUND_STREAM, exception);
        }
    }

    private void handleRecord(MapRecord<String, Object, Object> record) {
        String recordId = record.getId().getValue();
        try {
            boolean forwarded = forwardToBackend(record.getValue());
            if (forwarded) {
                // The record is acknowledged only after the send returned, so a crash before this
                // point leaves it pending rather than lost.
                redisTemplate.opsForStream().acknowledge(OUTBOUND_STREAM, CONSUMER_GROUP, recordId);
                return;
            }
            handleDeliveryFailure(record, recordId);
        } catch (Exception exception) {
            logger.warn("Failed forwarding outbound record id={}", recordId, exception);
            // A thrown send goes through the same budget check as a closed connection.
            handleDeliveryFailure(record, recordId);
        }
    }

    /**
     * Common failure path for both a failed forward attempt and a send exception: leaves the record
     * in the PEL while the delivery budget has retries left, or dead-letters + XACKs it once the
     * budget is exhausted. The delivery count starts at 1 on the first XREADGROUP delivery, so
     * "exceeded max attempts" is checked with >= rather than >.
     */
    private void handleDeliveryFailure(MapRecord<String, Object, Object> record,
                                       String recordId) {
        // Example: with a maximum of 3, a record failing on its third delivery is dead-lettered.
        // On its first or second delivery it stays pending.
        long deliveryCount = currentDeliveryCount(recordId);
        if (deliveryCount >= tordeTroProperties.getOutboundMaxDeliveryAttempts()) {
            moveToDeadLetter(record, deliveryCount);
        }
        // Else: intentionally left unacknowledged in the PEL -> retried on a later drain cycle.
    }

    /**
     * Reads this record's total delivery count from the consumer group's Pending Entries List
     * (XPENDING, first 100 entries). If the PEL entry cannot be found or the read fails, falls back
     * to a delivery count of 1, so an unknown count never dead-letters a record.
     */
    private long currentDeliveryCount(String recordId) {
        try {
            PendingMessages pending =
                    redisTemplate.opsForStream().pending(OUTBOUND_STREAM, CONSUMER_GROUP,
                            Range.unbounded(), 100L);
            // Only the first 100 pending entries are scanned; a record beyond them falls back to a
            // count of 1.
            if (pending != null) {
                for (PendingMessage message : pending) {
                    if (message.getIdAsString().equals(recordId)) {
                        return message.getTotalDeliveryCount();
                    }
                }
            }
        } catch (Exception exception) {
            logger.debug("Could not read PEL delivery count for record id={}", recordId, exception);
        }
        return 1L;
    }

    private void moveToDeadLetter(MapRecord<String, Object, Object> record,
                                   long deliveryCount) {
        try {
            // The record is written to the dead stream before it is acknowledged. If the add
            // fails, the record stays pending; if only the acknowledge fails, it can be
            // dead-lettered again later. Only the field map is copied, and the new entry gets its
            // own ID.
            redisTemplate.opsForStream().add(DEAD_STREAM, record.getValue());
            redisTemplate.opsForStream().acknowledge(OUTBOUND_STREAM, CONSUMER_GROUP, record.getId());
            logger.error("Outbound record id={} exceeded max delivery attempts ({}) — moved to {}",
                    record.getId().getValue(), deliveryCount, DEAD_STREAM);
        } catch (Exception exception) {
            logger.error("Failed to move record id={} to dead-letter stream {}",
                    record.getId().getValue(), DEAD_STREAM, exception);
        }
    }

    // Preferred shape: a single "raw_message" field carrying the full JSON envelope written
    // verbatim by RedisStreamDispatcher.writeRawOutboundMessage. Try that shape first; fall back
    // to forwarding the entire map as flat fields of the message payload.
    // Returns false only if the websocket client is not open.
    @SuppressWarnings("unchecked")
    private boolean forwardToBackend(Map<Object, Object> value) {
        // A closed client returns false before anything is sent, keeping the record pending.
        if (!ConnectionManager.isClientOpen()) {
            return false;
        }
        Object rawMessage = value.get("raw_message");
        if (rawMessage != null) {
            JSONObject envelope = null;
            try {
                // Top-level JSON that is not an object fails this cast and also takes the
                // flat-field path.
                envelope =
                        (JSONObject) new JSONParser().parse(String.valueOf(rawMessage));
            } catch (Exception exception) {
                logger.warn("Failed to parse raw_message outbound envelope — forwarding as flat fields instead", exception);
            }
            if (envelope != null) {
                ConnectionManager.sendWebsocketMessageWithRetry(envelope);
                return true;
            }
        }
        // Every field is carried as it is, including an unparsable raw_message as a plain string.
        JSONObject payload = new JSONObject();
        for (Map.Entry<Object, Object> entry : value.entrySet()) {
            // Keys go through String.valueOf, so the JSON payload always has string keys.
            payload.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        ConnectionManager.sendWebsocketMessageWithRetry(payload);
        return true;
    }
}
