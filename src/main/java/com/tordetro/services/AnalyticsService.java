/*
 * Serves one file from under ./data_analysis/ as a download containing a single-entry zip.
 * getZippedFileContent first confirms the path lies inside that folder, then checks existence,
 * reads the whole file into memory and zips it in memory with compressAndZip. It answers 400 for
 * paths outside the folder, 404 for missing files and 500 for other failures.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class AnalyticsService {

    private static final CustomLogger logger = CustomLogger.getLogger(AnalyticsService.class);

    /**
     * This is the same relative folder that AnalyticsQueryExecutorService writes its output files
     * into.
     */
    private static final String DATA_ANALYSIS_BASE_DIR = "./data_analysis/";

    public ResponseEntity getZippedFileContent(String filePath) {

        logger.debug("GetFileContent called");
        logger.debug("File path = " + filePath);

        filePath = filePath.trim();
        ResponseEntity response;
        try {
            File file = new File(filePath);

            // Checking containment before existence means a path outside the folder gets 400
            // whether or not the file exists.
            if (!FileUtil.isInsideFolder(file, DATA_ANALYSIS_BASE_DIR)) {
                logger.error("File path is outside the data analysis folder. File Path = " + filePath);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }

            if (!file.exists()) {
                logger.error("File doesn't exist for File Path = " + filePath);
                return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
            }
            byte[] dataInBytes = FileUtils.readFileToByteArray(file);
            // For example, "./data_analysis/7/output_10k.json" gives
            // "./data_analysis/7/output_10k.zip". The dot test on the bare file name keeps a name
            // without an extension from reaching replaceExtensionWithZip.
            String zipFilePath = file.getName().contains(".") ? replaceExtensionWithZip(filePath) : filePath + ".zip";
            // The zip entry is named with the full requested path, not just the file name.
            byte[] zippedData = compressAndZip(dataInBytes, filePath);

            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Type", "application/zip");
            headers.add("Content-Disposition", "attachment; filename=" + zipFilePath);
            response = ResponseEntity.ok()
                    .headers(headers)
                    .body(zippedData);

        } catch (Exception e) {
            logger.error("Error while getting JSON file content.", e);
            response = ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
        return response;
    }

    public boolean isValidJsonPath(String filePath) {
        // The match is case-sensitive, so ".JSON" fails.
        return filePath.trim().endsWith(".json");
    }

    public String replaceExtensionWithZip(String filePath) {
        // Expects a dot in the path; with none, lastIndexOf returns -1 and substring throws.
        return filePath.substring(0, filePath.lastIndexOf(".")).concat(".zip");
    }

    private byte[] compressAndZip(byte[] data, String filePath) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Closing the stream at the end of the try writes the zip's central directory, which must
        // happen before the bytes are read.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
            // Add the file to the zip output stream
            ZipEntry zipEntry = new ZipEntry(filePath);
            zipOutputStream.putNextEntry(zipEntry);

            // Write the file data into the zip entry
            zipOutputStream.write(data);
            zipOutputStream.closeEntry();
        }

        // Return the zipped data as a byte array
        return byteArrayOutputStream.toByteArray();
    }

}
