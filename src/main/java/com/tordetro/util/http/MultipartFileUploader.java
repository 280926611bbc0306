/*
 * Uploads local files to an S3 bucket through a presigned POST form. The caller passes a JSON
 * object whose "url" is the form target and whose "fields" are copied into a multipart request
 * ahead of the file part. Three upload paths build the form the same way: one sends once and
 * returns the HTTP status, one retries and returns the stored key or an error message in
 * UploadResult, and one zips the file first, retries, and reports only through the log. Each
 * attempt opens and closes its own client from createHttpClient, and only IOExceptions and 429 or
 * 5xx responses lead to a retry after a fixed delay.
 */
package com.tordetro.util.http;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.util.json.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Holds no instance state; every member is static, so concurrent uploads share only the logger and
 * constants.
 */
public class MultipartFileUploader {

    private static final CustomLogger logger = CustomLogger.getLogger(MultipartFileUploader.class);
    /**
     * Used by both retrying paths; only uploadFileToS3WithDetails lets a caller pass a different
     * count.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    /**
     * With the default 3 attempts the longest total wait between attempts is two delays, 10
     * seconds.
     */
    private static final long DEFAULT_RETRY_DELAY_MILLIS = 5_000L;
    // Each is sent only when the presigned form holds it: AWSAccessKeyId in the older signing
    // scheme, the x-amz fields in the newer one.
    private static final String[] SIGNING_FIELDS = {"AWSAccessKeyId", "x-amz-algorithm", "x-amz-credential",
            "x-amz-date", "x-amz-signature"};
    /**
     * Caps how much of a response body or exception message goes into UploadResult's error
     * message.
     */
    private static final int MAX_ERROR_DETAIL_LENGTH = 500;

    /**
     * A null LogFormat gives an empty prefix, so the overloads that pass null still log without
     * failing.
     */
    private static String resolveLogPrefix(LogFormat logFormat) {
        return logFormat != null ? logFormat.getFormattedLog() : "";
    }

    /**
     * Collapses every run of whitespace into one space so a multi-line XML error body fits on one
     * line; a 600-character body becomes its first 500 characters plus "...(truncated)".
     */
    private static String sanitizeErrorDetail(String detail) {
        if (detail == null || detail.isBlank()) {
            return "no additional details available";
        }
        String singleLine = detail.replaceAll("\\s+", " ").trim();
        if (singleLine.length() > MAX_ERROR_DETAIL_LENGTH) {
            return singleLine.substring(0, MAX_ERROR_DETAIL_LENGTH) + "...(truncated)";
        }
        return singleLine;
    }

    /**
     * Only IOException and its subclasses count, so a ClassCastException or NullPointerException
     * from a malformed presigned object ends the loop on the first attempt.
     */
    static boolean isRetryableException(Exception e) {
        return e instanceof IOException;
    }

    /**
     * 429 and every 5xx code are treated as temporary; other failures such as 403 from an expired
     * policy are not retried.
     */
    static boolean isRetryableStatus(int statusCode) {
        return statusCode == 429 || statusCode >= 500;
    }

    /**
     * A zero or negative delay skips the sleep, so retries then follow each other at once.
     */
    static void sleepBeforeRetry(long retryDelayMillis) throws InterruptedException {
        if (retryDelayMillis > 0) {
            Thread.sleep(retryDelayMillis);
        }
    }

    /**
     * Parses a sample presigned object and runs the zip upload path against it; a parse failure
     * only prints a stack trace.
     */
    public static void main(String[] args) {
        try {


            String filePath = "/Users/example-user/Downloads/scan_source_metadata1.json"; // Replace with the path to your file

            String s3URL = "{\n" +
                    "        \"url\": \"https://s3-bucket-stage.example/s3-files/upload/\",\n" +
                    "        \"fields\": {\n" +
                    "            \"key\": \"input-catalog/83f7d0e5-c913-4d6d-badf-eddee0286e9f/${filename}\",\n" +
                    "            \"x-amz-algorithm\": \"AWS4-HMAC-SHA256\",\n" +
                    "            \"x-amz-credential\": \"<ACCESS_KEY_ID>/20241226/us-east-2/s3/aws4_request\",\n" +
                    "            \"x-amz-date\": \"20241226T211345Z\",\n" +
                    "            \"x-amz-security-token\": \"<SECURITY_TOKEN>\",\n" +
                    "            \"policy\": \"eyJleHBpcmF0aW9uIjogIjIwMjUtMDEtMDFUMjE6MTM6NDVaIiwgImNvbmRpdGlvbnMiOiBbWyJzdGFydHMtd2l0aCIsICIka2V5IiwgImlucHV0LWNhdGFsb2cvIl0sIHsiYnVja2V0IjogImR2c3VtLWFwcC1kYXRhLXN0YWdlLW9oaW8ifSwgWyJzdGFydHMtd2l0aCIsICIka2V5IiwgImlucHV0LWNhdGFsb2cvODNmN2QwZTUtYzkxMy00ZDZkLWJhZGYtZWRkZWUwMjg2ZTlmLyJdLCB7IngtYW16LWFsZ29yaXRobSI6ICJBV1M0LUhNQUMtU0hBMjU2In0sIHsieC1hbXotY3JlZGVudGlhbCI6ICJBU0lBUlZaQlRJWURGQzU0U0NaSC8yMDI0MTIyNi91cy1lYXN0LTIvczMvYXdzNF9yZXF1ZXN0In0sIHsieC1hbXotZGF0ZSI6ICIyMDI0MTIyNlQyMTEzNDVaIn0sIHsieC1hbXotc2VjdXJpdHktdG9rZW4iOiAiSVFvSmIzSnBaMmx1WDJWakVGMGFDWFZ6TFdWaGMzUXRNaUpHTUVRQ0lDcktqaTUxS3FONzJqc1ovUEVsUGhlYVVSOVYvN29aSVovZFBDRVFZVzB2QWlBbVlhcDRDS2NxdlV1V3I5Ulkxd2hRbEtRc01JMlZveUU5TUlUVFFEVTVqeXI2QWdnMkVBSWFEREV4TlRRNU56Y3hOVEl3TmlJTUtwRUFwVEtib1pGSmhtOEVLdGNDay8xL05qeEJwVXN2ckRNU2ZPY2k0UU0vTjRtaTJLdmZsTzczOW5CSk1vR2lxdWtJSE96R1lRbFNGdFlKVTZ0ZFhjdGxFa0pPdTZNUFlCTTQ3Y0JhaXpMSWljZVp1andJbkxIMjc5bVM5dUtZeDFKcENCV0JrenMwWVBTcXFqY045alBxVXlybTdVa1FNdG51djBKZk8xaUhGeENtcCtJbVVqbTcwMXVnamVzS0xNemQ5UEt4R0RwbzhiSE00U3FSckJaMjRIS2E0V1NhVFFDamZCSWJCREl4Z1FGaXY4V3ZPU1hrSDBNM0dhRFgxZkZLTThtN1pKc0R3TGx4eHNHYzl4OXBTRUhOSjdicFkvU2lMdVBkT0VqWmJrUTdXeUp6MnVJbVJ6YkpQQk9BbDJuVldsRUJFa2JjRUFPNkJTOU5lbHBQbjloWnNkSFJ3bm5pVXd5UjYxV0pGbVEvSVVEVnZaMjZUTXpKYjlvVWR1UUpyVSswOUd5bkdtTVFwOVp3TTBnNFRGVU5CMWRVMldSVUpSaHVCV2JjRVVhbVZ3cUV4U1AweGdYdGZ3MmhDTTB3dVhzWU9GMXZJckl1VVRBdWtKeTF4bzhId2pDRmpyZTdCanFmQVpMd1VRK2U2Y3VhdHBwTE5JczdxZXFjK1lqWmlQc2s4TFlYcTArUzdxcGJXWUpyYmxVV0xjWlNmZW8yeWM3V3pmYUVEU1llZW1BZHNlcDVEZkd2ZU5CWmNMQ1BPNVRiTmRrcFdzVWFySFhqc1dCUkUzT251YnB1YWxaeW0vWnV6bG1MVC9acHN6bmRSUU5ndWFnYlhFYnRvbjY2cU15NkJqVy9VZG5Rd0pFZXRUeFM5K0JXVlU4NHgwMlErVnhoSnpCNkk5KzJxanZ4U1pZUWNiZ0R5UT09In1dfQ==\",\n" +
                    "            \"x-amz-signature\": \"626cb4fc68bd4b614425d42aaa18fd4a3a23084b4664d4ef146213d91be7ba72\",\n" +
                    "            \"signature\": \"P9dNxj7uEh9qlQ3agVtVCHhYCb4DG6HhSY1Ul4hc_nI=\"\n" +
                    "        }\n" +
                    "    }";

            JSONObject s3PreSignedURL = JsonUtil.parseToJsonObject(s3URL); // Replace with your S3 pre-signed URL JSON object
            uploadGzipFileToS3(filePath,s3PreSignedURL);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
    /**
     * Makes a single attempt and hands back the raw status; any exception, including a missing or
     * malformed "fields" entry, ends in the catch and yields 500.
     */
    public static int uploadFileToS3AndGetStatus(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat) {
        int statusCode = 500; // Default if nothing else is returned
        try (CloseableHttpClient httpClient = createHttpClient()) {
            JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");
            HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedURL.get("url")));
            httpPost.addHeader("Accept", "application/json");
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("signature", String.valueOf(fields.get("signature")), ContentType.TEXT_PLAIN);
            if (fields.containsKey("x-amz-security-token")) {
                entityBuilder.addTextBody("x-amz-security-token", String.valueOf(fields.get("x-amz-security-token")), ContentType.TEXT_PLAIN);
            }

            addSigningFields(entityBuilder, fields);
            entityBuilder.addTextBody("policy", String.valueOf(fields.get("policy")), ContentType.TEXT_PLAIN);
            entityBuilder.addTextBody("key", String.valueOf(fields.get("key")), ContentType.TEXT_PLAIN);
            File fileToUse = new File(filePath);
            // S3 POST uploads ignore form fields that come after the file part, so the file must
            // be added last.
            entityBuilder.addBinaryBody("file", fileToUse, ContentType.APPLICATION_OCTET_STREAM, fileToUse.getName());
            httpPost.setEntity(entityBuilder.build());

            // Execute the request
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                statusCode = response.getCode();
                logger.info(resolveLogPrefix(logFormat), "File upload response status: " + statusCode);
                // A non-2xx status is logged with the body but still returned as is; the caller
                // decides what it means.
                if (statusCode < 200 || statusCode >= 300) {
                    logger.error(resolveLogPrefix(logFormat), "File upload failed. HTTP Status: " + statusCode
                            + ", Response: " + safeReadResponseBody(response));
                }
            }
        } catch (Exception e) {
            logger.error(resolveLogPrefix(logFormat) + " Error uploading file to S3", e);
            statusCode = 500;
        }
        return statusCode;
    }

    /**
     * Never throws: a missing entity or a read failure becomes placeholder text, so the error log
     * line can always be built.
     */
    private static String safeReadResponseBody(CloseableHttpResponse response) {
        try {
            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity, "UTF-8") : "<empty response body>";
        } catch (Exception e) {
            return "<unable to read response body: " + e.getMessage() + ">";
        }
    }
    /**
     * Uses the JVM's default SSL context, so server certificates are checked against the default
     * trust store; the caller owns the returned client and closes it.
     */
    private static CloseableHttpClient createHttpClient() throws Exception {
        SSLContext sslContext = SSLContexts.createDefault();

        DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);
        PoolingHttpClientConnectionManager  connManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy)
                .build();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connManager)
                .build();

        return httpClient;
    }
    /**
     * Drops the error message, so callers see only a key on success and null on any failure.
     */
    public static String uploadFileToS3(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat) {
        return uploadFileToS3WithDetails(filePath, s3PreSignedURL, logFormat).getKey();
    }

    public static UploadResult uploadFileToS3WithDetails(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat) {
        return uploadFileToS3WithDetails(filePath, s3PreSignedURL, logFormat, DEFAULT_MAX_ATTEMPTS, DEFAULT_RETRY_DELAY_MILLIS);
    }

    /**
     * Returns an UploadResult whose key is set on success and whose error message describes the
     * last failure otherwise; null inputs are rejected before any request.
     */
    public static UploadResult uploadFileToS3WithDetails(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat,
                                                         int maxAttempts, long retryDelayMillis) {
        if (filePath == null || s3PreSignedURL == null) {
            logger.error(resolveLogPrefix(logFormat), "Failed to upload file. Missing file path or pre-signed URL.");
            return new UploadResult(null, "Missing file path or pre-signed URL");
        }

        // A count of zero or less still makes one attempt: maxAttempts 0 gives attempts 1.
        int attempts = Math.max(1, maxAttempts);
        String uploadedFileKey = null;
        String errorMessage = null;

        for (int attempt = 1; attempt <= attempts; attempt++) {
            // Starts false each time, so any outcome not marked retryable ends the loop.
            boolean retryable = false;
            try (CloseableHttpClient httpClient = createHttpClient()) {
                // The form is rebuilt on every attempt, with a fresh client, so no entity or
                // connection carries over from a failed try.
                JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");

                HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedURL.get("url")));
                httpPost.addHeader("Accept", "application/json");

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.addTextBody("signature", String.valueOf(fields.get("signature")), ContentType.TEXT_PLAIN);
                if (fields.containsKey("x-amz-security-token")) {
                    entityBuilder.addTextBody("x-amz-security-token", String.valueOf(fields.get("x-amz-security-token")), ContentType.TEXT_PLAIN);
                }
                // Signing fields are sent only when present. For the other fields String.valueOf
                // turns an absent field into the text "null", and that text is sent as-is.
                addSigningFields(entityBuilder, fields);
                entityBuilder.addTextBody("policy", String.valueOf(fields.get("policy")), ContentType.TEXT_PLAIN);
                entityBuilder.addTextBody("key", String.valueOf(fields.get("key")), ContentType.TEXT_PLAIN);

                File fileToUse = new File(filePath);
                entityBuilder.addBinaryBody("file", fileToUse, ContentType.APPLICATION_OCTET_STREAM, fileToUse.getName());

                httpPost.setEntity(entityBuilder.build());

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    int statusCode = response.getCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        // The stored key is the form's key with its placeholder filled in: key
                        // "input/abc/${filename}" and path "/tmp/data.json" give
                        // "input/abc/data.json".
                        uploadedFileKey = String.valueOf(fields.get("key")).replace("${filename}", getFileNameFromFilePath(filePath));
                        logger.info(resolveLogPrefix(logFormat), "File uploaded successfully. Key: " + uploadedFileKey);
                        // Clears any message left by an earlier failed attempt so a late success
                        // reports no error.
                        errorMessage = null;
                        break;
                    } else {
                        String responseBody = safeReadResponseBody(response);
                        // The returned message holds the shortened body, while the log line below
                        // keeps the full response.
                        errorMessage = "S3 upload failed with HTTP status " + statusCode + ": " + sanitizeErrorDetail(responseBody);
                        retryable = isRetryableStatus(statusCode);
                        logger.error(resolveLogPrefix(logFormat), "Failed to upload file (attempt " + attempt + "/" + attempts + "). HTTP Status: " + statusCode
                                + ", Response: " + responseBody);
                    }
                }
            } catch (Exception e) {
                errorMessage = "S3 upload failed: " + sanitizeErrorDetail(e.getMessage());
                // The message is set before the retry check, so the final failure's text is the
                // one returned.
                retryable = isRetryableException(e);
                logger.error(resolveLogPrefix(logFormat) + " Error uploading file to S3 (attempt " + attempt + "/" + attempts + "): ", e);
            }

            // Ends the loop for a non-retryable failure or after the last attempt, without
            // sleeping needlessly.
            if (!retryable || attempt >= attempts) {
                break;
            }

            logger.warn(resolveLogPrefix(logFormat),
                    "Retrying S3 upload in " + retryDelayMillis + "ms (attempt " + (attempt + 1) + "/" + attempts + ")");
            try {
                sleepBeforeRetry(retryDelayMillis);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so code above this call can still see the
                // interruption.
                Thread.currentThread().interrupt();
                errorMessage = "S3 upload interrupted while waiting to retry";
                break;
            }
        }

        // After an interrupted wait the key is still null, because a key is only set on success,
        // which breaks out before any wait.
        return new UploadResult(uploadedFileKey, errorMessage);
    }

    /**
     * Plain holder for one upload outcome; both values can be read but not changed after
     * construction.
     */
    public static class UploadResult {
        private final String key;
        private final String errorMessage;

        public UploadResult(String key, String errorMessage) {
            this.key = key;
            this.errorMessage = errorMessage;
        }

        public String getKey() {
            return key;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }


    private static String getFileNameFromFilePath(String filePath) {
        // Keeps only the last path element, so "/tmp/in/data.json" yields "data.json".
        return Paths.get(filePath).getFileName().toString();
    }

    /**
     * Walks SIGNING_FIELDS in array order and copies only the names present in fields, so absent
     * ones are left out rather than sent as "null".
     */
    private static void addSigningFields(MultipartEntityBuilder entityBuilder, JSONObject fields) {
        for (String name : SIGNING_FIELDS) {
            if (fields.containsKey(name)) {
                entityBuilder.addTextBody(name, String.valueOf(fields.get(name)), ContentType.TEXT_PLAIN);
            }
        }
    }

    /**
     * Same as the three-argument form with a null LogFormat, which logs without a prefix.
     */
    public static void uploadGzipFileToS3(String filePath, JSONObject s3PreSignedURL) {
        uploadGzipFileToS3(filePath, s3PreSignedURL, null);
    }

    /**
     * Reports nothing to the caller; success and failure show only in the log.
     */
    public static void uploadGzipFileToS3(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat) {
        if (filePath == null || s3PreSignedURL == null) {
            logger.error(resolveLogPrefix(logFormat), "Failed to upload gzip file. Missing file path or pre-signed URL.");
            return;
        }

        File compressedFile;
        try {
            // If zipping fails nothing is sent, and no retry covers compression.
            compressedFile = compressToZip(filePath);
        } catch (Exception e) {
            logger.error(resolveLogPrefix(logFormat), "Error compressing file for S3 upload: ", e);
            return;
        }

        final int maxAttempts = DEFAULT_MAX_ATTEMPTS;
        final long retryDelayMillis = DEFAULT_RETRY_DELAY_MILLIS;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            boolean retryable = false;
            try (CloseableHttpClient httpClient = createHttpClient()) {
                JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");

                HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedURL.get("url")));
                httpPost.addHeader("Accept", "application/zip");

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.addTextBody("signature", String.valueOf(fields.get("signature")), ContentType.TEXT_PLAIN);
                if (fields.containsKey("x-amz-security-token")) {
                    entityBuilder.addTextBody("x-amz-security-token", String.valueOf(fields.get("x-amz-security-token")), ContentType.TEXT_PLAIN);
                }

                addSigningFields(entityBuilder, fields);
                entityBuilder.addTextBody("policy", String.valueOf(fields.get("policy")), ContentType.TEXT_PLAIN);
                entityBuilder.addTextBody("key", String.valueOf(fields.get("key")), ContentType.TEXT_PLAIN);

                // The uploaded part is the zip archive under its .zip name, not the original file.
                entityBuilder.addBinaryBody("file", compressedFile, ContentType.APPLICATION_OCTET_STREAM, compressedFile.getName());

                httpPost.setEntity(entityBuilder.build());

                try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                    int statusCode = response.getCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        logger.info(resolveLogPrefix(logFormat), "File uploaded successfully: " + compressedFile.getName());
                        // Returns at once on a 2xx, so no later attempt runs and no wait happens.
                        return;
                    }

                    String responseBody = safeReadResponseBody(response);
                    retryable = isRetryableStatus(statusCode);
                    logger.error(resolveLogPrefix(logFormat), "Failed to upload file (attempt " + attempt + "/" + maxAttempts + "). HTTP Status: " + statusCode
                            + ", Response: " + responseBody);
                }
            } catch (Exception e) {
                retryable = isRetryableException(e);
                logger.error(resolveLogPrefix(logFormat), "Error uploading gzip file to S3 (attempt " + attempt + "/" + maxAttempts + "): ", e);
            }

            // Ends silently after a non-retryable failure or the last attempt; the last error is
            // only in the log.
            if (!retryable || attempt >= maxAttempts) {
                return;
            }

            logger.warn(resolveLogPrefix(logFormat),
                    "Retrying gzip S3 upload in " + retryDelayMillis + "ms (attempt " + (attempt + 1) + "/" + maxAttempts + ")");
            try {
                sleepBeforeRetry(retryDelayMillis);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // Stops without another attempt and keeps the thread's interrupt flag set.
                return;
            }
        }
    }

    /**
     * Writes a single-entry zip archive beside the source file and returns it; "report.v2.json" in
     * /data becomes /data/report.v2.zip with one entry named report.v2.json.
     */
    private static File compressToZip(String filePath) throws Exception {
        File file = new File(filePath);
        // A bare file name has no parent, and File with a null parent resolves the archive against
        // the current directory.
        String fileParentDirectory = file.getParent();

        String filename = file.getName();
        int extensionIndex = filename.lastIndexOf('.');
        // Files without an extension keep their full name
        String filenameWithoutExtension = extensionIndex >= 0 ? filename.substring(0, extensionIndex) : filename;

        // Opening the stream replaces any existing file of that name, and the archive stays on
        // disk after the upload.
        File compressedFile = new File(fileParentDirectory, filenameWithoutExtension + ".zip");

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(compressedFile))) {
            // The entry keeps the full original name, extension included, so unzipping restores
            // the source file name.
            ZipEntry zipEntry = new ZipEntry(filename);
            zipOutputStream.putNextEntry(zipEntry);
            // Streams the file into the open entry instead of loading it whole into memory.
            Files.copy(file.toPath(), zipOutputStream);
            zipOutputStream.closeEntry();
        }
        return compressedFile;
    }

}
