/*
 * Periodically sends newly appended gateway log text to a websocket. The scheduled entry point
 * first resolves the log and metadata paths, which are per pod under Kubernetes and taken from
 * properties otherwise. It then reads the byte offset stored in the metadata JSON, reads the log
 * from that offset and writes the new offset back. Finally it splits the content into batches and
 * sends each one through ConnectionManager. The metadata file is the only state carried between
 * runs, and the path fields are set again on every run before anything reads them.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.PodRuntimeContext;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.datetime.DateUtil;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.logging.LogReadResult;
import com.tordetro.websocket.ConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.List;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class WebsocketSAWSLogger {

    private static final CustomLogger logger = CustomLogger.getLogger(WebsocketSAWSLogger.class);

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private final String basePath = "./logs/";
    /**
     * Set by initializePaths on each run; getBytesSentFromMetadataFile and
     * updateLogSyncMetadataFile read metadataFilePath, so initializePaths must run before them.
     */
    private String logFilePath = null;
    private String metadataFilePath = null;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    /**
     * Upper bound handed to StringUtils.splitStringIntoBatches for each batch of log text.
     */
    private static final int WEBSOCKET_BYTES_MAX_LIMIT = 25000;

    /**
     * Reads new log data from file and pushes it to the websocket, starting from
     * the byte offset recorded in the metadata file.
     */
    @Scheduled(fixedDelay = 15000L, initialDelay = 15000L)
    public synchronized void sendLogsToWebsocket() {
        // Lets an interrupted scheduler thread skip the run instead of touching files or the
        // socket.
        if (Thread.currentThread().isInterrupted()) {
            logger.info("sendLogsToWebsocket interrupted, exiting.");
            return;
        }

        if (!isSocketLogSyncAllowed()) return;

        initializePaths();

        // A missing log file is created empty and the run ends, so the next run 15 seconds later
        // finds it and reads from the stored offset.
        if (!FileUtil.fileExists(logFilePath)) {
            ensureFileExists(logFilePath);
            logger.info("Gateway log file not yet present at {} — nothing to sync yet.", logFilePath);
            return;
        }

        // Yields 0 when the metadata file is absent or unreadable, which makes the read start at
        // the beginning of the log.
        int bytesSent = getBytesSentFromMetadataFile(metadataFilePath);
        LogReadResult logReadResult = FileUtil.readBytesFromFile(logFilePath, bytesSent);
        // The read result supplies the next offset, given the offset it started from.
        bytesSent = logReadResult.getBytesSent(bytesSent);
        // The offset is stored before sending, so the next run starts after these bytes even if
        // the push below fails or throws.
        updateLogSyncMetadataFile(bytesSent);
        pushLogsToWebsocket(logReadResult.getContent());
    }

    private boolean isSocketLogSyncAllowed() {
        // Log sync is currently always allowed
        return true;
    }

    private void initializePaths() {
        // Outside Kubernetes both paths come from properties; only the Kubernetes branch creates
        // parent directories here.
        if (!tordeTroProperties.isK8sSaws()) {
            logFilePath = basePath + tordeTroProperties.getLogFilePath();
            metadataFilePath = basePath + tordeTroProperties.getLogSyncMetadataFilePath();
            return;
        }

        String podName = PodRuntimeContext.getPodName();
        // For a pod named abc this yields ./logs/connectors/abc-gateway.log and
        // ./logs/connectors/abc-log-sync-metadata.json.
        logFilePath = basePath + "connectors/" + podName + "-gateway.log";
        metadataFilePath = basePath + "connectors/" + podName + "-log-sync-metadata.json";

        ensureParentDirectory(logFilePath);
        ensureParentDirectory(metadataFilePath);
    }

    private void ensureParentDirectory(String filePath) {
        try {
            File parent = new File(filePath).getParentFile();
            // The second exists check covers mkdirs returning false because another process
            // created the directory meanwhile, so no warning is logged in that case.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                logger.warn("Unable to create parent directory {} for {} — check hostPath volume permissions.", parent, filePath);
            }
        } catch (Exception e) {
            logger.warn("Unable to create parent directory for {} : {}", filePath, e.getMessage());
        }
    }

    private void ensureFileExists(String filePath) {
        try {
            File file = new File(filePath);
            ensureParentDirectory(filePath);
            // As in ensureParentDirectory, a false result from createNewFile warns only if the
            // file still does not exist.
            if (!file.exists() && !file.createNewFile() && !file.exists()) {
                logger.warn("Unable to create log file {} — check hostPath volume permissions.", filePath);
            }
        } catch (Exception e) {
            logger.warn("Unable to create log file {} : {}", filePath, e.getMessage());
        }
    }


    public void pushLogsToWebsocket(String logs) {
        // Null or empty content, for example when nothing was appended since the last run, sends
        // nothing.
        if (StringUtils.isNullOrEmpty(logs)) {
            logger.info("No logs available to send to websocket.");
            return;
        }

        List<String> logBatches = StringUtils.splitStringIntoBatches(logs, WEBSOCKET_BYTES_MAX_LIMIT);
        int totalBatches = logBatches.size();


        if (totalBatches > 1) {
            logger.info("Websocket maximum byte limit reached. Sending logs in ", totalBatches, " batches.");
        }


        // Each batch gets its own envelope with the pod metadata and is sent in order, one after
        // another.
        for (String batch : logBatches) {

            JSONObject websocketMessage = buildWebsocketPayload(batch);
            logger.info("Scheduler: Sending Logs To Websocket.");
            logger.info("Scheduler: Message Size: ", batch.length(), " bytes.");
            logger.info("Scheduler: JSON websocketMessage Size: ", getJSONObjectSizeInBytes(websocketMessage), " bytes.");

            ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
        }
    }

    /**
     * Measures the size of the Java-serialized map, which includes serialization overhead, so the
     * figure is only logged; the fallback counts the JSON text encoded in the platform default
     * charset.
     */
    private int getJSONObjectSizeInBytes(JSONObject jsonObject) {
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                 oos.writeObject(jsonObject);
                return baos.size();
            }
        } catch (Exception e) {
            logger.error("Error calculating JSON object size", e.getMessage());
            // Fallback approximation using JSON string length
            return jsonObject.toJSONString().getBytes().length;
        }
    }

    private JSONObject buildWebsocketPayload(String logs) {
        // Prepare the message object containing metadata
        JSONObject messageObject = new JSONObject();
        messageObject.put("logs", logs);

        messageObject.put("pod_name", PodRuntimeContext.getPodName());
        messageObject.put("pod_role", PodRuntimeContext.getPodRole());
        // job_id is included only when the pod context has a non-empty value.
        if (StringUtils.isNotNullOrEmpty(PodRuntimeContext.getJobId())) {
            messageObject.put("job_id", PodRuntimeContext.getJobId());
        }

        // Build the WebSocket message wrapping the metadata object
        JSONObject websocketMessage = new JSONObject();
        // Outer envelope: fixed routing fields, with the pod metadata and log text nested under
        // message.
        websocketMessage.put("action", "sendMessage");
        websocketMessage.put("source", "tordetroConnector");
        websocketMessage.put("context", "logSync");
        websocketMessage.put("message", messageObject);


        return websocketMessage;
    }

    private JSONObject getLogSyncMetadataJSONObject(int bytesSent) {
        JSONObject logSyncMetadataJSON = new JSONObject();
        logSyncMetadataJSON.put("bytes_sent", bytesSent);
        // The timestamp is a fourteen-digit stamp running from year to second.
        logSyncMetadataJSON.put("datetime_sent", DateUtil.getFormattedCurrentDateTime("yyyyMMddHHmmss"));
        return logSyncMetadataJSON;
    }

    private void updateLogSyncMetadataFile(int bytesSent) {
        JSONObject logSyncMetadataJSONObject = getLogSyncMetadataJSONObject(bytesSent);
        FileUtil.writeJsonToFile(metadataFilePath, logSyncMetadataJSONObject);
    }

    /**
     * Reads the 'bytes_sent' value from the log metadata file.
     *
     * @param filePath Full path of the log metadata file
     * @return 'bytes_sent' integer value or 0 if file doesn't exist or error occurs
     */
    private int getBytesSentFromMetadataFile(String filePath) {
        int bytesSent = 0;
        try {
            if (FileUtil.fileExists(metadataFilePath)) {
                JSONObject logSyncMetadata = FileUtil.readFileAsJsonObject(metadataFilePath);
                if (!logSyncMetadata.isEmpty()) {
                    // Going through String.valueOf accepts the number whatever numeric type the
                    // JSON parser produced; a missing key becomes the text null, fails to parse,
                    // and the catch leaves the result at 0.
                    bytesSent = Integer.valueOf(String.valueOf(logSyncMetadata.get("bytes_sent")));
                }
            } else {
                logger.info("log_sync_metadata.json file doesn't exist. Creating...");
            }
        } catch (Exception e) {
            logger.error("Error while getting 'bytes_sent' from log metadata file. Error: " + e.getMessage(), e);
        }
        return bytesSent;
    }
}
