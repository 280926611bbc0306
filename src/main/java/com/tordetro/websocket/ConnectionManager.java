/*
 * Keeps one shared websocket client to the API gateway alive and gives the rest of the program
 * ways to send through it. A scheduled job calls connect every minute. Under a shared lock it
 * keeps an open or still-connecting client, and otherwise builds a fresh one with the API key and
 * a connection-id header. Client callbacks can ask for a reconnect, which only the current client
 * may trigger. A separate static probe opens a throwaway client to test a URL, and the send
 * helpers read the shared client without taking the lock.
 */
package com.tordetro.websocket;

import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.logger.CustomLogger;
import com.tordetro.monitoring.ExecutionTracker;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.services.AnalyticsQueryExecutorService;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.services.ExecuteCommandService;
import com.tordetro.services.FileReplacementService;
import com.tordetro.services.GatewayRestartService;
import com.tordetro.services.NetworkAnalysisWorkflowExecutionService;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.ScanSourceService;
import com.tordetro.services.TaskMetadataService;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ConnectionManager {
    /**
     * Replaced only while CONNECTION_LOCK is held, but read without the lock by the send helpers
     * and isClientOpen. Callers therefore copy it into a local once so that the null check and the
     * use see the same instance.
     */
    public static volatile APIGatewayWebsocketClient client;
    private static final Object CONNECTION_LOCK = new Object();
    /**
     * Set when a client is built and read by isConnectInProgress to judge whether a pending
     * handshake has gone stale.
     */
    private static volatile long clientCreatedAtMs;
    private static final long CONNECT_ATTEMPT_TIMEOUT_MS = 60_000;

    @Autowired private AnalyticsQueryExecutorService analyticsQueryExecutorService;
    @Autowired private RuleExecutionService ruleExecutionService;
    @Autowired private ScanSourceService scanSourceService;
    @Autowired private WorkflowExecutionService workflowExecutionService;
    @Autowired private DataSourceConnectionService cdataTestConnectionService;
    @Autowired private ExecuteCommandService executeCommandService;
    @Autowired private NetworkAnalysisWorkflowExecutionService networkAnalysisWorkflowExecutionService;
    @Autowired private FileReplacementService fileReplacementService;
    @Autowired private GatewayRestartService gatewayRestartService;
    @Autowired private PollingUrls pollingUrls;
    @Autowired private TordeTroProperties tordeTroProperties;
    @Autowired(required = false) private RedisStreamDispatcher redisStreamDispatcher;
    @Autowired private ExecutionTracker executionTracker;

    @Autowired
    @Qualifier("websocketExecutor")
    private ThreadPoolTaskExecutor websocketExecutor;

    private static final CustomLogger logger = CustomLogger.getLogger(ConnectionManager.class);

    /**
     * Reads the volatile field once, so a concurrent close cannot null it between the check and
     * the isOpen call.
     */
    public static boolean isClientOpen() {
        APIGatewayWebsocketClient current = client;
        return current != null && current.isOpen();
    }

    /**
     * fixedDelay counts from the end of the previous run, so a slow URL lookup delays the next
     * attempt rather than stacking runs.
     */
    @Scheduled(fixedDelay = 60_000)
    public void connect() {
        if (Thread.currentThread().isInterrupted()) {
            logger.info("Interrupted, exiting scheduled job.");
            return;
        }
        // The same lock guards reconnect and close, so a scheduled run and a callback-driven
        // reconnect cannot both build a client.
        synchronized (CONNECTION_LOCK) {
            connectLocked();
        }
    }

    private void connectLocked() {
        String API_KEY = tordeTroProperties.getApiKey();
        APIGatewayWebsocketClient current = client;
        // A client still in NOT_YET_CONNECTED for under a minute is left alone. Closing it here
        // would cut off a handshake that may yet succeed.
        if (current != null && isConnectInProgress(current)) {
            logger.info("Websocket connection attempt still in progress .... ");
            return;
        }
        // This reads as (open client) or (no API key). With a blank key no client is ever built,
        // and the same log line is written either way.
        if (current != null && current.isOpen() || !StringUtils.isNotNullOrEmpty(API_KEY)) {
            logger.info("Socket is connected .... ");
        } else {
            if (current != null) {
                // The old client is closed but the field is simply overwritten, so from now on it
                // is no longer current for reconnect.
                current.close();
            }
            client = new APIGatewayWebsocketClient(
                    getServerURI(),
                    this,
                    analyticsQueryExecutorService,
                    ruleExecutionService,
                    scanSourceService,
                    workflowExecutionService,
                    cdataTestConnectionService,
                    executeCommandService,
                    networkAnalysisWorkflowExecutionService,
                    fileReplacementService,
                    gatewayRestartService,
                    tordeTroProperties,
                    websocketExecutor.getThreadPoolExecutor(),
                    redisStreamDispatcher
            );
            // Recorded before connecting so that isConnectInProgress measures the minute from this
            // moment. For example, a client built at t=0 and still unconnected at t=61s is
            // replaced on the next run.
            clientCreatedAtMs = System.currentTimeMillis();
            client.addHeader("x-api-key", API_KEY);
            // The header value comes from the deployment mode at connect time, so a role change
            // takes effect on the next new client.
            client.addHeader("save_conn_id_in_db", String.valueOf(shouldSaveConnectionIdInDb()));
            client.connectToApiGatewayWebsocket();
        }
    }

    /**
     * Returns true only if onOpen fires within the wait. Timeout, an onError callback or any
     * exception while building the client all give false.
     */
    public static boolean checkConnection(String websocketUrl, TordeTroProperties tordeTroProperties) {
        // Atomic flags let the anonymous callbacks record the outcome for the waiting
        // thread.
        final AtomicBoolean isConnected = new AtomicBoolean(false);
        final AtomicBoolean connectionAttemptComplete = new AtomicBoolean(false);
        ExecutorService tempExecutor = null;

        try {
            URI serverURI = new URI(websocketUrl);
            tempExecutor = Executors.newCachedThreadPool();

            // The service arguments are null because this client only proves that a handshake
            // succeeds. Only the properties and the temporary executor are supplied.
            APIGatewayWebsocketClient client = new APIGatewayWebsocketClient(serverURI, null, null, null, null, null,
                    null, null, null, null, null, tordeTroProperties, tempExecutor) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    super.onOpen(handshake);
                    isConnected.set(true);
                    connectionAttemptComplete.set(true);
                }

                @Override
                public void onError(Exception ex) {
                    super.onError(ex);
                    isConnected.set(false);
                    connectionAttemptComplete.set(true);
                    logger.error("WebSocket connection error: " + ex.getMessage());
                }
            };

            if (StringUtils.isNotNullOrEmpty(tordeTroProperties.getApiKey())) {
                client.addHeader("x-api-key", tordeTroProperties.getApiKey());
            }
            // Always false, so a probe connection is not recorded as the gateway's connection id.
            client.addHeader("save_conn_id_in_db", "false");
            client.connectToApiGatewayWebsocket();

            // Wait for connection attempt to complete with a timeout.
            long startTime = System.currentTimeMillis();
            long timeout = 30000; // 30 seconds timeout
            // Polls once a second for up to 30 seconds, so a failed or slow endpoint blocks the
            // caller for up to about 31 seconds.
            while (!connectionAttemptComplete.get() && (System.currentTimeMillis() - startTime) < timeout) {
                Thread.sleep(1000);
            }

            if (!connectionAttemptComplete.get()) {
                logger.error("WebSocket connection attempt timed out");
                isConnected.set(false);
            }

            logger.info("Closing WebSocket connection.");
            // Closed whatever the outcome. The finally block then stops the temporary executor's
            // threads even when building the URI or client threw.
            client.close();
        } catch (Exception e) {
            isConnected.set(false);
            logger.error("Error while building connection to WebSocket. Error: " + e.getMessage(), e);
        } finally {
            if (tempExecutor != null) {
                tempExecutor.shutdownNow();
            }
        }
        return isConnected.get();
    }

    private boolean shouldSaveConnectionIdInDb() {
        return shouldSaveConnectionIdInDb(tordeTroProperties);
    }

    /**
     * The checks run in order: Kubernetes mode wins over cloud SAWS. In Kubernetes mode only a
     * task that is neither interactive nor batch saves its id, for example a role that is neither
     * gives true. With no mode flags, or null properties, the id is always saved.
     */
    private static boolean shouldSaveConnectionIdInDb(TordeTroProperties tordeTroProperties) {
        if (tordeTroProperties != null && tordeTroProperties.isK8sMode()) {
            return !tordeTroProperties.isInteractiveRole() && !tordeTroProperties.isBatchRole();
        }

        if (tordeTroProperties != null && tordeTroProperties.isCloudSaws()) {
            boolean isPrimaryServiceTask = TaskMetadataService.isPrimaryServiceTask();
            logger.info("Cloud SAWS task classification. isPrimaryServiceTask: " + isPrimaryServiceTask);
            return isPrimaryServiceTask;
        }

        return true;
    }

    private static boolean isConnectInProgress(APIGatewayWebsocketClient candidate) {
        return candidate.getReadyState() == ReadyState.NOT_YET_CONNECTED
                && System.currentTimeMillis() - clientCreatedAtMs < CONNECT_ATTEMPT_TIMEOUT_MS;
    }

    /**
     * Makes up to five attempts with a 30-second pause between failures, so the worst case blocks
     * the calling thread for about two minutes before it logs and gives up. A failed send does not
     * throw to the caller.
     */
    public static void sendWebsocketMessageWithRetry(JSONObject websocketMessage) {
        int maxRetries = 5;
        int retryDelayMillis = 30000;
        int retry = 1;

        while (retry <= maxRetries) {
            try {
                // Re-read on each attempt, so a client rebuilt by the scheduled job during a pause
                // is picked up by the next try.
                APIGatewayWebsocketClient current = client;
                if (current == null) {
                    throw new IllegalStateException("Websocket client is not initialized.");
                }
                current.sendMessage(websocketMessage.toJSONString());
                break;
            } catch (Exception e) {
                if (retry < maxRetries) {
                    logger.error("Error while sending the websocket message. Retrying (Attempt " + retry + " of " + maxRetries + ")", e);
                    try {
                        Thread.sleep(retryDelayMillis);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.error("Failed to send websocket message after " + maxRetries + " retries. Error: " + e.getMessage());
                }
                retry++;
            }
        }
    }

    /**
     * A configured websocket URL is used directly. When it is blank, the URL is fetched from the
     * lookup endpoint's websocket_connection_url field. Any failure is logged and yields null,
     * which is then handed to the new client.
     */
    private URI getServerURI() {
        try {
            String socketURL = pollingUrls.getWebsocketURL();
            String websocketApiUrl = pollingUrls.getGetWebsocketUrl();

            if (StringUtils.isNullOrEmpty(socketURL)) {
                String response = TLSHttpsRequestor.executeGet(websocketApiUrl, new Object[0], new Object[0], tordeTroProperties, true);
                if (StringUtils.isNotNullOrEmpty(response)) {
                    JSONObject responseJson = JsonUtil.parseToJsonObject(response);
                    socketURL = String.valueOf(responseJson.get("websocket_connection_url"));
                }
            }
            logger.info("websocket URL: " + socketURL);
            return new URI(socketURL);
        } catch (Exception e) {
            logger.error("Error while resolving websocket server URI", e);
            return null;
        }
    }

    /** The tracker the managed client runs its actions under. */
    public ExecutionTracker getExecutionTracker() {
        return executionTracker;
    }

    /**
     * The identity check drops requests from a client that has already been replaced or closed.
     * Without it, a stale client's callback could tear down a healthy newer connection.
     */
    public void reconnect(APIGatewayWebsocketClient closingClient) {
        synchronized (CONNECTION_LOCK) {
            if (closingClient != client) {
                logger.info("Ignoring reconnect request from a websocket client that is no longer current.");
                return;
            }
            closeLocked();
            connectLocked();
        }
    }

    /**
     * Unlike sendWebsocketMessageWithRetry, this throws to the caller at once when there is no
     * client or the send fails.
     */
    public void sendMessage(String websocketMessage) throws Exception {
        APIGatewayWebsocketClient current = client;
        if (current == null) {
            throw new IllegalStateException("Websocket client is not initialized.");
        }
        current.sendMessage(websocketMessage);
    }

    public void close() {
        synchronized (CONNECTION_LOCK) {
            closeLocked();
        }
    }

    private void closeLocked() {
        APIGatewayWebsocketClient current = client;
        if (current != null) {
            // The field is cleared before closing, so any reconnect request this client makes
            // while shutting down fails the identity check in reconnect and does not start a new
            // connection.
            client = null;
            current.close();
        }
    }
}
