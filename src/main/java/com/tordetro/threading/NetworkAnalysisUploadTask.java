/*
 * Uploads one file through MultipartFileUploader, then optionally deletes the local file, then
 * passes the result to a callback, in that order. An exception from the upload is logged and
 * leaves the key null, so the callback still runs and receives null. Exceptions from deletion and
 * from the callback are logged and never leave run, so the thread running the task is not ended by
 * them.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.io.FileUtil;

import java.util.function.Consumer;

import org.json.simple.JSONObject;

public class NetworkAnalysisUploadTask implements Runnable {
    private static final CustomLogger logger = CustomLogger.getLogger(NetworkAnalysisUploadTask.class);

    private final String filePath;
    private final JSONObject s3Config;
    private final LogFormat logFormat;
    private final boolean deleteFileAfterUpload;
    private final Consumer<String> onUploaded;

    public NetworkAnalysisUploadTask(
            String filePath,
            JSONObject s3Config,
            LogFormat logFormat,
            boolean deleteFileAfterUpload,
            Consumer<String> onUploaded
    ) {
        this.filePath = filePath;
        this.s3Config = s3Config;
        this.logFormat = logFormat;
        this.deleteFileAfterUpload = deleteFileAfterUpload;
        this.onUploaded = onUploaded;
    }

    @Override
    public void run() {
        String uploadedKey = null;
        try {
            // A null key returned here reaches the callback just as a caught exception would.
            uploadedKey = MultipartFileUploader.uploadFileToS3(filePath, s3Config, logFormat);
        } catch (Exception ex) {
            // A null logFormat gives an empty log prefix.
            logger.errorWithTrace(ex,
                    logFormat != null ? logFormat.getFormattedLog() : "",
                    "Unexpected exception uploading network_analysis file to S3.",
                    "file_path=", filePath);
            uploadedKey = null;
        }

        // Deletion runs whether or not the upload succeeded, so with the flag set a failed upload
        // leaves no local copy.
        if (deleteFileAfterUpload) {
            try {
                FileUtil.deleteFileIfExists(filePath);
            } catch (Exception deleteEx) {
                logger.errorWithTrace(deleteEx,
                        logFormat != null ? logFormat.getFormattedLog() : "",
                        "Failed to delete temp file after upload attempt.",
                        "file_path=", filePath);
            }
        }

        try {
            // Called after deletion, so when deleteFileAfterUpload is set the callback cannot rely
            // on the file still existing.
            onUploaded.accept(uploadedKey);
        } catch (Exception callbackEx) {
            // Keep a top-level guard to avoid killing the upload worker thread.
            logger.errorWithTrace(callbackEx,
                    logFormat != null ? logFormat.getFormattedLog() : "",
                    "Network analysis upload completion callback threw unexpectedly.",
                    "file_path=", filePath);
        }
    }
}
