package com.tordetro.util;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;

import java.io.File;
import java.io.FileOutputStream;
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
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Uploads local files through an S3 presigned POST. The JSON holds "url" and a "fields" map whose
 * values are sent as multipart text parts before the file.
 */
public class MultipartFileUploader {

    // Custom logger instance for logging events and errors
    private static final CustomLogger logger = CustomLogger.getLogger(MultipartFileUploader.class);
    // Each is sent only when the presigned form holds it: AWSAccessKeyId in the older signing
    // scheme, the x-amz fields in the newer one.
    private static final String[] SIGNING_FIELDS = {"AWSAccessKeyId", "x-amz-algorithm", "x-amz-credential",
            "x-amz-date", "x-amz-signature"};

    /**
     * Manual entry point that zips and uploads a sample file. The JSON shows the shape the upload
     * methods read.
     */
    public static void main(String[] args) {
        try {
            String filePath = "/Users/exampleuser/Downloads/scan_source_metadata1.json";
            String s3URL = "{\n" +
                    "        \"url\": \"https://s3-bucket.example/s3-files/upload/\",\n" +
                    "        \"fields\": {\n" +
                    "            \"key\": \"input-catalog/83f7d0e5-c913-4d6d-badf-eddee0286e9f/${filename}\",\n" +
                    "            \"x-amz-algorithm\": \"AWS4-HMAC-SHA256\",\n" +
                    "            \"x-amz-credential\": \"<ACCESS_KEY_ID>/20241226/us-east-2/s3/aws4_request\",\n" +
                    "            \"x-amz-date\": \"20241226T211345Z\",\n" +
                    "            \"x-amz-security-token\": \"<SECURITY_TOKEN>\",\n" +
                    "            \"policy\": \"<POLICY>\",\n" +
                    "            \"x-amz-signature\": \"<SIGNATURE>\",\n" +
                    "            \"signature\": \"<SIGNATURE>\"\n" +
                    "        }\n" +
                    "    }";
            JSONObject s3PreSignedURL = JsonUtil.parseToJsonObject(s3URL);
            uploadGzipFileToS3(filePath, s3PreSignedURL);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a file to Amazon S3 using a pre-signed URL and returns the HTTP status code of the response.
     *
     * @param filePath The path to the file to be uploaded.
     * @param s3PreSignedURL A JSONObject containing the pre-signed S3 upload details.
     * @param logFormat
     * @return HttpStatus of the response.
     */
    public static int uploadFileToS3AndGetStatus(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat) {
        // Any exception also yields 500, including a missing "fields" map or an unreadable file. A
        // local failure therefore looks the same as a server 500.
        int statusCode = 500;
        // Each call builds its own client and connection pool, and try-with-resources closes them.
        try (CloseableHttpClient httpClient = createHttpClient()) {

            // Extract fields from the pre-signed URL object
            JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");
            HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedURL.get("url")));
            httpPost.addHeader("Accept", "application/json");

            // Build multipart request
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("signature", String.valueOf(fields.get("signature")), ContentType.TEXT_PLAIN);

            // Security token might not be needed in some scenarios, check for existence
            if (fields.containsKey("x-amz-security-token")) {
                entityBuilder.addTextBody("x-amz-security-token", String.valueOf(fields.get("x-amz-security-token")), ContentType.TEXT_PLAIN);
            }
            // Signing fields are sent only when present. Any other missing field is sent as the
            // text "null", because String.valueOf of a null Object returns that.
            addSigningFields(entityBuilder, fields);
            entityBuilder.addTextBody("policy", String.valueOf(fields.get("policy")), ContentType.TEXT_PLAIN);
            entityBuilder.addTextBody("key", String.valueOf(fields.get("key")), ContentType.TEXT_PLAIN);

            // Add the file to be uploaded
            File fileToUse = new File(filePath);
            // The file part must stay last, since S3 ignores form fields after the file. New
            // fields go above.
            entityBuilder.addBinaryBody("file", fileToUse, ContentType.APPLICATION_OCTET_STREAM, fileToUse.getName());

            // Attach the entity to the request
            httpPost.setEntity(entityBuilder.build());

            // Execute the request and retrieve the status code
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                // The status is returned as-is, with no success check. 4xx and 3xx reach the
                // caller unchanged.
                statusCode = response.getCode();
                logger.info("File upload response status: " + statusCode);
            }
        } catch (Exception e) {
            // logFormat must be non-null, or this handler itself throws.
            logger.error(logFormat.getFormattedLog(), e.toString());
            e.printStackTrace();
            statusCode = 500;
        }
        return statusCode;
    }

    // Utility method to build an HTTP client with default certificate and hostname verification
    private static CloseableHttpClient createHttpClient() throws Exception {
        // Uses the JVM default trust store and hostname verification.
        SSLContext sslContext = SSLContexts.createDefault();
        DefaultClientTlsStrategy tlsStrategy = new DefaultClientTlsStrategy(sslContext);
        PoolingHttpClientConnectionManager connManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setTlsSocketStrategy(tlsStrategy)
                .build();

        return HttpClients.custom()
                .setConnectionManager(connManager)
                .build();
    }

    /**
     * Uploads a file to Amazon S3 using a pre-signed URL.
     *
     * @param filePath       The path to the file to be uploaded.
     * @param s3PreSignedURL A JSONObject containing the pre-signed S3 upload details.
     */
    public static String uploadFileToS3(String filePath, JSONObject s3PreSignedURL, LogFormat logFormat) {
        // Stays null on a non-2xx status or any exception. Callers get the object key only on
        // success.
        String uploadedFileKey = null;
        try (CloseableHttpClient httpClient = createHttpClient()) {

            // Extract fields from the pre-signed URL object
            JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");
            HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedURL.get("url")));
            httpPost.addHeader("Accept", "application/json");

            // Build multipart request
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("signature", String.valueOf(fields.get("signature")), ContentType.TEXT_PLAIN);

            // Security token might not be needed in some scenarios, check for existence
            if (fields.containsKey("x-amz-security-token")) {
                entityBuilder.addTextBody("x-amz-security-token", String.valueOf(fields.get("x-amz-security-token")), ContentType.TEXT_PLAIN);
            }
            addSigningFields(entityBuilder, fields);
            entityBuilder.addTextBody("policy", String.valueOf(fields.get("policy")), ContentType.TEXT_PLAIN);
            entityBuilder.addTextBody("key", String.valueOf(fields.get("key")), ContentType.TEXT_PLAIN);

            // Add the file to be uploaded
            File fileToUse = new File(filePath);
            entityBuilder.addBinaryBody("file", fileToUse, ContentType.APPLICATION_OCTET_STREAM, fileToUse.getName());

            // Attach the entity to the request
            httpPost.setEntity(entityBuilder.build());

            // Execute the request and handle the response
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getCode();
                if (statusCode >= 200 && statusCode < 300) {
                    // The multipart filename equals this extracted name, so the key matches the
                    // one S3 builds from "${filename}". For example, "in/abc/${filename}" with
                    // "/tmp/a.json" gives "in/abc/a.json".
                    uploadedFileKey = String.valueOf(fields.get("key")).replace("${filename}", getFileNameFromFilePath(filePath));
                    logger.info("File uploaded successfully. Key: " + uploadedFileKey);
                } else {
                    logger.error("Failed to upload file. HTTP Status: " + response.getCode());
                }
            }
        } catch (Exception e) {
            logger.error("Error uploading file to S3: ", e);
            e.printStackTrace();
        }
        return uploadedFileKey;
    }

    // Utility method to extract the filename from the given file path
    private static String getFileNameFromFilePath(String filePath) {
        return Paths.get(filePath).getFileName().toString();
    }

    private static void addSigningFields(MultipartEntityBuilder entityBuilder, JSONObject fields) {
        for (String name : SIGNING_FIELDS) {
            if (fields.containsKey(name)) {
                entityBuilder.addTextBody(name, String.valueOf(fields.get(name)), ContentType.TEXT_PLAIN);
            }
        }
    }

    /**
     * Despite the name, this builds a zip archive beside the original, uploads it and leaves it on
     * disk. Failures are only logged, and nothing is returned.
     */
    public static void uploadGzipFileToS3(String filePath, JSONObject s3PreSignedURL) {
        try (CloseableHttpClient httpClient = createHttpClient()) {

            // Extract fields from the pre-signed URL object
            JSONObject fields = (JSONObject) s3PreSignedURL.get("fields");
            HttpPost httpPost = new HttpPost(String.valueOf(s3PreSignedURL.get("url")));
            httpPost.addHeader("Accept", "application/zip");

            File file = new File(filePath);
            String filename = file.getName();
            // Get the index of the last dot in the file name, which is the start of the extension
            int extensionIndex = filename.lastIndexOf('.');
            // Extract the file name without the extension; keep the whole name if there is none
            String filenameWithoutExtension = extensionIndex >= 0 ? filename.substring(0, extensionIndex) : filename;
            // For example, "/data/report.json" gives "/data/report.zip", and "archive" gives
            // "archive.zip". An existing file with that name is overwritten.
            File compressedFile = new File(file.getParentFile(), filenameWithoutExtension + ".zip");

            // The stream must be closed before upload so the archive's central directory is
            // written. Otherwise an incomplete zip would be sent.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(compressedFile))) {
                // The entry keeps the original name, extension included.
                ZipEntry zipEntry = new ZipEntry(filename);
                zipOutputStream.putNextEntry(zipEntry);
                Files.copy(file.toPath(), zipOutputStream);
                zipOutputStream.closeEntry();
            }

            // Build multipart request
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.addTextBody("signature", String.valueOf(fields.get("signature")), ContentType.TEXT_PLAIN);

            // Security token might not be needed in some scenarios, check for existence
            if (fields.containsKey("x-amz-security-token")) {
                entityBuilder.addTextBody("x-amz-security-token", String.valueOf(fields.get("x-amz-security-token")), ContentType.TEXT_PLAIN);
            }
            addSigningFields(entityBuilder, fields);
            entityBuilder.addTextBody("policy", String.valueOf(fields.get("policy")), ContentType.TEXT_PLAIN);
            entityBuilder.addTextBody("key", String.valueOf(fields.get("key")), ContentType.TEXT_PLAIN);

            // Add the file to be uploaded
            entityBuilder.addBinaryBody("file", compressedFile, ContentType.APPLICATION_OCTET_STREAM, compressedFile.getName());

            // Attach the entity to the request
            httpPost.setEntity(entityBuilder.build());

            // Execute the request and handle the response
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getCode();
                if (statusCode >= 200 && statusCode < 300) {
                    logger.info("File uploaded successfully: " + compressedFile.getName());
                } else {
                    logger.error("Failed to upload file. HTTP Status: " + response.getCode());
                }
            }
        } catch (Exception e) {
            logger.error("Error uploading gzip file to S3: ", e);
        }
    }
}
