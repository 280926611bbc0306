/*
 * Handles a replace-file request. It reads a presigned download URL, a local path and a callback
 * payload from JSON, downloads the bytes and writes them to the local path. A ".gz" target keeps
 * the raw bytes; any other target gets text, decompressed first if gzip was detected. After a
 * successful write the path is registered when the registry bean exists. Failures are caught and
 * turned into a "failure" status with remarks, and a reply is sent in every case: over the
 * WebSocket when a client is open, otherwise through the Redis stream dispatcher.
 */
package com.tordetro.services;

import com.tordetro.gateway.connector.FileLocationRegistry;
import com.tordetro.gateway.connector.RedisStreamDispatcher;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.GzipUtil;
import com.tordetro.websocket.ConnectionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileReplacementService {
    private static final CustomLogger logger = CustomLogger.getLogger(FileReplacementService.class);

    @Autowired
    private TordeTroProperties tordeTroProperties;

    @Autowired(required = false)
    private FileLocationRegistry fileLocationRegistry;

    @Autowired(required = false)
    private RedisStreamDispatcher redisStreamDispatcher;

    /**
     * Handles the replace file request
     * 1. Downloads content from S3 using s3_exception_file_path
     * 2. Writes it to the local file specified by local_exception_file_path
     * 3. Sends back a response with success/failure status and callback_payload
     */
    public void handleReplaceFile(JSONObject replaceFileDetails, LogFormat logFormat) {
        // These defaults mean any path that never reaches the success assignment reports
        // "failure".
        String status = "failure";
        String remarks = "";
        JSONObject callbackPayload = null;

        // A null request logs "null" here; the get below then throws, the outer catch reports
        // failure, and the reply carries no callback payload.
        logger.debug(logFormat.getFormattedLog(), "handleReplaceFile | raw_payload={}",
            replaceFileDetails == null ? "null" : replaceFileDetails.toJSONString());
        try {
            // Extract required fields from the replace file details
            String s3ExceptionFilePath = (String) replaceFileDetails.get("s3_exception_file_path");
            String localExceptionFilePath = (String) replaceFileDetails.get("local_exception_file_path");
            // Assigned before validation, so a callback payload that is present is echoed even
            // when the other fields are missing.
            callbackPayload = (JSONObject) replaceFileDetails.get("callback_payload");

            if (s3ExceptionFilePath == null || localExceptionFilePath == null || callbackPayload == null) {
                remarks = "Missing required fields: s3_exception_file_path, local_exception_file_path, or callback_payload";
                logger.error(logFormat.getFormattedLog(), remarks);
            } else {
                logger.info(logFormat.getFormattedLog(), "Processing replace-file request for S3 path: " + s3ExceptionFilePath);

                DownloadedContent downloaded = downloadS3FileContent(s3ExceptionFilePath, logFormat);
                if (downloaded == null || !downloaded.hasData()) {
                    remarks = "Failed to download content from S3 or content is empty";
                    logger.error(logFormat.getFormattedLog(), remarks);
                } else {
                    try {
                        // Registration happens only after the write has returned without throwing.
                        writeContentToLocalFile(localExceptionFilePath, downloaded);
                        status = "success";
                        remarks = "File successfully replaced with S3 content";
                        logger.info(logFormat.getFormattedLog(), "Successfully replaced local file with S3 content");

                        // Register (or re-register) the replaced file in the registry
                        if (fileLocationRegistry != null) {
                            fileLocationRegistry.register(localExceptionFilePath);
                        }
                    } catch (Exception e) {
                        remarks = "Failed to write content to local file: " + e.getMessage();
                        logger.error(logFormat.getFormattedLog(), remarks, e);
                    }
                }
            }

        } catch (Exception e) {
            remarks = "Error processing replace-file request: " + e.getMessage();
            logger.error(logFormat.getFormattedLog(), remarks, e);
        }

        // Send the response back through WebSocket, or the Redis stream as fallback
        sendReplaceFileResponse(status, remarks, callbackPayload, logFormat);
    }

    /**
     * Downloads file content from S3 using the provided presigned URL
     */
    private DownloadedContent downloadS3FileContent(String s3FilePath, LogFormat logFormat) {
        try {
            logger.info(logFormat.getFormattedLog(), "Downloading content from S3 path: " + s3FilePath);

            // The whole body is read into memory; certificate validation follows the configured
            // property.
            byte[] content = TLSHttpsRequestor.downloadBinaryWithPresignedUrl(s3FilePath, tordeTroProperties.isEnableSslValidation());

            if (content != null && content.length > 0) {
                // Either signal sets the flag: gzip content as detected by GzipUtil, or a URL
                // ending in ".gz" in any letter case.
                boolean gzip = GzipUtil.isGzipContent(content) || s3FilePath.toLowerCase().endsWith(".gz");
                logger.info(logFormat.getFormattedLog(), "Successfully downloaded S3 content, size: " + content.length + " bytes");
                return new DownloadedContent(content, gzip);
            }

            logger.warn(logFormat.getFormattedLog(), "Downloaded content is empty");
            return null;

        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Failed to download content from S3: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * For a target ending in ".gz", the downloaded bytes are written untouched. For any other
     * target, gzip content is decompressed to text; plain content is decoded as UTF-8, which
     * replaces malformed byte sequences. The text is then re-encoded as UTF-8. Example: a ".gz"
     * URL written to "report.csv" stores the decompressed text.
     */
    private void writeContentToLocalFile(String localPath, DownloadedContent downloaded) throws Exception {
        if (shouldWriteBinary(localPath)) {
            writeBinary(localPath, downloaded.getRawBytes());
            return;
        }

        String payload = downloaded.isGzip()
            ? GzipUtil.decompressRawGzipContent(downloaded.getRawBytes())
            : new String(downloaded.getRawBytes(), StandardCharsets.UTF_8);

        writeBinary(localPath, payload.getBytes(StandardCharsets.UTF_8));
    }

    private boolean shouldWriteBinary(String localPath) {
        return localPath != null && localPath.toLowerCase().endsWith(".gz");
    }

    /**
     * Missing parent directories are created; Files.write with default options creates the file or
     * truncates an existing one.
     */
    private void writeBinary(String localPath, byte[] content) throws Exception {
        Path filePath = Paths.get(localPath);
        Path parent = filePath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(filePath, content);
    }

    /**
     * Pairs the downloaded bytes with the gzip flag; the array is held as given, not copied.
     */
    private static final class DownloadedContent {
        private final byte[] rawBytes;
        private final boolean gzip;

        DownloadedContent(byte[] rawBytes, boolean gzip) {
            this.rawBytes = rawBytes;
            this.gzip = gzip;
        }

        byte[] getRawBytes() {
            return rawBytes;
        }

        boolean isGzip() {
            return gzip;
        }

        boolean hasData() {
            return rawBytes != null && rawBytes.length > 0;
        }
    }

    /**
     * Sends the replace file response back through WebSocket, or through the Redis stream
     * when no WebSocket client is open
     */
    private void sendReplaceFileResponse(String status, String remarks, JSONObject callbackPayload, LogFormat logFormat) {
        // Builds an envelope with context, source and an inner message holding action, status,
        // remarks and, when present, callback_payload. Delivery prefers an open WebSocket client,
        // then the Redis dispatcher, and otherwise only logs a warning. The final "Sent" log runs
        // in all three branches, and errors are logged rather than thrown.
        try {
            JSONObject message = new JSONObject();
            message.put("action", "replace-file-response");
            message.put("status", status);
            message.put("remarks", remarks);
            if (callbackPayload != null) {
                message.put("callback_payload", callbackPayload);
            }

            JSONObject websocketMessage = new JSONObject();
            websocketMessage.put("context", "replaceFile");
            websocketMessage.put("source", "tordetroConnector");
            websocketMessage.put("message", message);

            logger.info(logFormat.getFormattedLog(), "Sending replace-file response: " + websocketMessage.toJSONString());

            if (ConnectionManager.isClientOpen()) {
                ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
            } else if (redisStreamDispatcher != null) {
                redisStreamDispatcher.writeRawOutboundMessage(websocketMessage);
            } else {
                logger.warn(logFormat.getFormattedLog(),
                    "No WSS connection and no RedisStreamDispatcher available — unable to deliver replace-file response.");
            }
            logger.info(logFormat.getFormattedLog(), "Sent replace-file response with status: " + status);

        } catch (Exception e) {
            logger.error(logFormat.getFormattedLog(), "Failed to send replace-file response: " + e.getMessage(), e);
        }
    }


}
