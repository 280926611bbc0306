/*
 * Deletes rotated log files in one target directory once their last-modified time is at least the
 * given number of days old. A blank directory path, or a directory that does not exist, is logged
 * and skipped. Each entry is checked on its own, so a failing file is logged and the scan
 * continues.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class LogFileRetentionManagerService {

    private static final CustomLogger logger = CustomLogger.getLogger(LogFileRetentionManagerService.class);

    public void cleanupOldLogFiles(LogRetentionTarget target, int logRetentionDays) {

        String directoryPath = target.directoryPath();
        if (directoryPath == null || directoryPath.trim().isEmpty()) {
            logger.warn("Skipping log retention cleanup because logs directory path is empty.");
            return;
        }

        Path logsDirectory = Paths.get(directoryPath).toAbsolutePath().normalize();
        if (!Files.exists(logsDirectory) || !Files.isDirectory(logsDirectory)) {
            logger.warn("Skipping log retention cleanup, logs directory does not exist: {}", logsDirectory);
            return;
        }

        // Negative days are clamped to 0, which makes every matching file eligible; 7 days gives
        // 604,800,000 ms.
        long retentionMillis = TimeUnit.DAYS.toMillis(Math.max(logRetentionDays, 0));
        long now = System.currentTimeMillis();

        logger.info("Checking {} for rotated log files older than {} day(s).",
                logsDirectory, logRetentionDays);

        try (DirectoryStream<Path> children = Files.newDirectoryStream(logsDirectory)) {
            for (Path child : children) {
                try {

                    Path normalizedChild = child.toAbsolutePath().normalize();
                    String fileName = normalizedChild.getFileName().toString();
                    // Exempt names are compared against the bare file name, before any other
                    // check.
                    if (target.neverDelete().contains(fileName)) {
                        continue;
                    }

                    // The symlink test comes before isRegularFile, which follows links, so links
                    // are skipped even when they point to a regular file.
                    if (Files.isSymbolicLink(normalizedChild)) {
                        logger.warn("Skipping symbolic link during log retention cleanup: {}", normalizedChild);
                        continue;
                    }

                    if (!Files.isRegularFile(normalizedChild)) {
                        continue;
                    }

                    // matches() requires the pattern to cover the whole file name, not just part
                    // of it.
                    if (!target.rotatedFileNamePattern().matcher(fileName).matches()) {
                        continue;
                    }

                    FileTime lastModifiedTime = Files.getLastModifiedTime(normalizedChild);
                    long ageInMillis = now - lastModifiedTime.toMillis();

                    // Age is measured from a single now taken before the scan. With 7 days, a file
                    // modified 7 days and 1 ms earlier is deleted, and one modified 6 days earlier
                    // is kept.
                    if (ageInMillis >= retentionMillis) {

                        if (Files.deleteIfExists(normalizedChild)) {
                            logger.info("Deleted log file older than {} day(s): {}", logRetentionDays, normalizedChild);
                        } else {
                            logger.error("Unable to delete log file: {}", normalizedChild);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error processing log file: {} - {}", child.toAbsolutePath(), e.getMessage());
                }
            }
        } catch (IOException e) {
            logger.error("Error listing logs directory for retention cleanup: {} - {}", logsDirectory, e.getMessage());
        }
    }
}
