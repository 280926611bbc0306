/*
 * Drives the gateway's scheduled upkeep beans directly, without waiting for their schedules. Each
 * test changes the shared TordeTroProperties or a bean's private field, calls the job, and checks
 * the files on disk. Because the Spring context is cached and shared with other tests in the JVM,
 * finally blocks switch data retention off again, delete the log files and script they created,
 * and put back the reboot time and the config path.
 */
package com.tordetro.upkeep;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.config.ConfigSyncService;
import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.schedule.DataRetentionPolicyExecutor;
import com.tordetro.schedule.LogFileRetentionExecutor;
import com.tordetro.schedule.RebootScheduler;
import com.tordetro.services.GatewayRestartService;
import com.tordetro.support.StandInTestBase;
import com.tordetro.util.datetime.DateUtil;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** The scheduled upkeep: data and log retention, the reboot time, and the configuration file sync at start. */
class ScheduledUpkeepTest extends StandInTestBase {

    @Autowired
    private TordeTroProperties properties;
    @Autowired
    private DataRetentionPolicyExecutor dataRetention;
    @Autowired
    private LogFileRetentionExecutor logRetention;
    @Autowired
    private RebootScheduler rebootScheduler;
    @Autowired
    private ConfigSyncService configSync;

    /**
     * Sets the modification time that number of days back. For example, 3 days with the 2d period
     * used below puts a folder one day past the limit.
     */
    private static Path aged(Path path, int days) throws Exception {
        Files.setLastModifiedTime(path, FileTime.from(Instant.now().minus(days, ChronoUnit.DAYS)));
        return path;
    }

    /** Runs data retention over root with a two-day period. */
    private void runDataRetention(Path root) {
        // The policy is enabled only around this one call and switched off in finally, even if
        // schedule() throws, so the shared properties are left disabled.
        properties.setDataRetentionPolicyEnabled(true);
        properties.setRetentionDirectoriesToClean(List.of(root.toString()));
        properties.setDataRetentionPeriod("2d");
        try {
            dataRetention.schedule();
        } finally {
            properties.setDataRetentionPolicyEnabled(false);
        }
    }

    @Test
    void dataRetentionRemovesAnOldFolderAndKeepsANewOne() throws Exception {
        Path root = Files.createTempDirectory("upkeep-retention");
        Path old = aged(Files.createDirectories(root.resolve("old-job")), 3);
        Files.writeString(old.resolve("result.json"), "[]");
        // Writing result.json into the folder refreshed the folder's modification time, so it is
        // aged again; otherwise the folder would look new and survive.
        aged(old, 3);
        Path fresh = Files.createDirectories(root.resolve("new-job"));
        runDataRetention(root);
        assertThat(old).doesNotExist();
        assertThat(fresh).exists();
    }

    @Test
    void dataRetentionRemovesAnOldFolderHoldingALink() throws Exception {
        Path root = Files.createTempDirectory("upkeep-retention-link");
        Path target = Files.writeString(Files.createTempDirectory("upkeep-link-target").resolve("shared.csv"), "id");
        Path old = aged(Files.createDirectories(root.resolve("old-job")), 3);
        // The link points to a file outside the cleaned tree. The folder and the link are expected
        // to go, while the file it points to stays.
        Files.createSymbolicLink(old.resolve("shared.csv"), target);
        // Creating the link also refreshed the folder's time, hence the second aging.
        aged(old, 3);
        runDataRetention(root);
        assertThat(old).doesNotExist();
        assertThat(target).exists();
    }

    @Test
    void logRetentionRemovesAnOldRolledLog() throws Exception {
        // A relative path, so this is the logs folder under the JVM's working directory, which the
        // test expects the log retention job to scan.
        Path logs = Files.createDirectories(Paths.get("logs"));
        // One day past getLogRetentionDays, so the old log is just beyond the limit whatever that
        // setting is; the new log keeps the current time.
        Path oldLog = aged(Files.writeString(logs.resolve("SAWS_01_01_2020.log"), "old"), properties.getLogRetentionDays() + 1);
        Path newLog = Files.writeString(logs.resolve("SAWS_02_01_2020.log"), "new");
        // Both files are deleted in finally, so a failed assertion leaves no dated logs behind for
        // later runs.
        try {
            logRetention.schedule();
            assertThat(oldLog).doesNotExist();
            assertThat(newLog).exists();
        } finally {
            Files.deleteIfExists(oldLog);
            Files.deleteIfExists(newLog);
        }
    }

    @Test
    void logRetentionKeepsAnIdleConnectorsCurrentLog() throws Exception {
        Path connectors = Files.createDirectories(Paths.get("logs/connectors"));
        // A connector's current log, with no date in its name, is aged past the limit as well;
        // only the dated, compressed rolled file is expected to be removed.
        Path current = aged(Files.writeString(connectors.resolve("upkeep-pod-gateway.log"), "idle"), properties.getLogRetentionDays() + 1);
        Path rolled = aged(Files.writeString(connectors.resolve("upkeep-pod-gateway-2020-01-01-1.log.gz"), "old"),
                properties.getLogRetentionDays() + 1);
        try {
            logRetention.schedule();
            assertThat(current).exists();
            assertThat(rolled).doesNotExist();
        } finally {
            Files.deleteIfExists(current);
            Files.deleteIfExists(rolled);
        }
    }

    @Test
    void theRebootTimeRestartsTheGateway() throws Exception {
        // The code-source folder of GatewayRestartService, where the test expects the restart
        // service to look for the setup script.
        Path home = Paths.get(GatewayRestartService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path script = home.resolve("tordetro_gateway_setup.sh");
        Path marker = home.resolve("restarted.txt");
        // The script only echoes its arguments into restarted.txt, which lets the test see that it
        // ran and with which argument.
        Files.writeString(script, "echo \"$@\" > restarted.txt\n");
        // Kept so the configured reboot time can be restored in finally.
        String rebootTime = properties.getRebootTime();
        try {
            // Setting the reboot time to the current time makes the directly called schedule()
            // find a match now.
            properties.setRebootTime(DateUtil.getCurrentTimeInTwentyFourHourFormate());
            rebootScheduler.schedule();
            // The script runs apart from this thread, so the marker is polled every 200 ms for up
            // to 20 s before it is read.
            long deadline = System.currentTimeMillis() + 20000;
            while (!Files.exists(marker) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            // The script must have been called with restart, and the reboot flag must be cleared
            // once the restart is triggered.
            assertThat(Files.readString(marker).trim()).isEqualTo("restart");
            assertThat(TordeTroSAWSApplication.SCHEDULE_REBOOT).isFalse();
        } finally {
            properties.setRebootTime(rebootTime);
            Files.deleteIfExists(script);
            Files.deleteIfExists(marker);
            // restart-script.log is removed too, since running the script is expected to leave it
            // in the same folder.
            Files.deleteIfExists(home.resolve("restart-script.log"));
        }
    }

    @Test
    void theConfigurationFileGainsTheKeysItLacked() throws Exception {
        Path file = Files.createTempDirectory("upkeep-config").resolve("configuration.properties");
        Files.writeString(file, "tordetro.logLevel=DEBUG\n");
        // configFilePath is a private field, so it is read and set by reflection, and put back in
        // finally so the bean returns to its own file afterwards.
        Object location = ReflectionTestUtils.getField(configSync, "configFilePath");
        try {
            // optional:file: is Spring's location syntax for a file that is allowed to be absent.
            ReflectionTestUtils.setField(configSync, "configFilePath", "optional:file:" + file);
            configSync.syncDefaults();
        } finally {
            ReflectionTestUtils.setField(configSync, "configFilePath", location);
        }
        Properties saved = new Properties();
        saved.load(new StringReader(Files.readString(file)));
        // The key already in the file keeps DEBUG. The missing keys are added: the reboot time
        // with the current property value, and the connection limit with 8.
        assertThat(saved.getProperty("tordetro.logLevel")).isEqualTo("DEBUG");
        assertThat(saved.getProperty("tordetro.rebootTime")).isEqualTo(properties.getRebootTime());
        assertThat(saved.getProperty("tordetro.maxDatabaseConnectionAllowed")).isEqualTo("8");
        assertThat(saved).containsKeys("tordetro.logFilePath", "tordetro.port", "tordetro.enableSslValidation");
    }
}
