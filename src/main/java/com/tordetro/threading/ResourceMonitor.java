/*
 * Once a minute, when the emission policy allows and a gateway id is configured, evicts idle
 * per-database semaphores and query executors, then gathers CPU, memory, thread,
 * database-connection and storage figures into one JSON object logged as a single INFO line. Each
 * section builder catches its own failures and records an "error" field instead, so one broken
 * source does not drop the others. Distributed permit metrics and log quality metrics follow as
 * separate INFO lines carrying the same context and gateway id. The public getters reuse the same
 * MXBeans and rounding for callers that need one figure on demand.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogQualityMetricsRegistry;
import com.tordetro.monitoring.MonitorEmissionPolicy;
import com.tordetro.properties.TordeTroProperties;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ResourceMonitor {

    private static final CustomLogger logger = CustomLogger.getLogger(ResourceMonitor.class);
    private static final String EVENT_TYPE = "RESOURCE_METRICS";
    private static final String CONTEXT = "GATEWAY_MONITORING";
    /**
     * Idle age in milliseconds handed to both eviction calls; it equals the fixedRate of
     * logResourceMetrics.
     */
    private static final long SOURCE_IDLE_EVICTION_THRESHOLD_MS = 60000L;

    /**
     * Typed as the com.sun extension of the platform bean because getCpuLoad, getProcessCpuLoad,
     * getTotalMemorySize and getFreeMemorySize are not on the java.lang.management interface.
     */
    private final OperatingSystemMXBean osBean;
    private final MemoryMXBean memoryBean;
    private final ThreadMXBean threadBean;
    private final TordeTroProperties tordeTroProperties;

    /**
     * Optional: when no such bean exists, the database section keeps its zeroed defaults, no
     * permit line is logged and semaphore eviction counts as zero removed.
     */
    @Autowired(required = false)
    private DatabaseConnectionSemaphoreManager dbConnectionSemaphoreManager;

    /**
     * Optional: when absent, executor eviction counts as zero removed.
     */
    @Autowired(required = false)
    private DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry;

    @Autowired
    private MonitorEmissionPolicy monitorEmissionPolicy;

    public ResourceMonitor(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
        this.osBean = (com.sun.management.OperatingSystemMXBean)
                ManagementFactory.getOperatingSystemMXBean();
        this.memoryBean = ManagementFactory.getMemoryMXBean();
        this.threadBean = ManagementFactory.getThreadMXBean();
    }

    /**
     * Runs every minute to emit system metrics in JSON format.
     */
    @Scheduled(fixedRate = 60000)
    public void logResourceMetrics() {
        // The policy is checked on every tick; when it says no, the idle-source eviction is
        // skipped as well, not just the logging.
        if (!monitorEmissionPolicy.shouldEmitMonitorLogs()) {
            return;
        }

        // Without a gateway id nothing runs: no eviction and none of the three log lines.
        Long gatewayId = tordeTroProperties.getSawsId();
        if (gatewayId == null) {
            return;
        }

        try {
            // Eviction runs before any figure is gathered; its own failures are logged as a
            // warning and never stop the snapshot.
            evictIdleDatabaseSources();

            JSONObject snapshot = new JSONObject();
            snapshot.put("event_type", EVENT_TYPE);
            snapshot.put("context", CONTEXT);
            // The id is written as a string, e.g. 42 becomes "42", the same form used by the
            // permit and log quality lines.
            snapshot.put("saws_id", String.valueOf(gatewayId));

            // CPU metrics
            JSONObject cpu = buildCpuMetrics();
            snapshot.put("cpu", cpu);

            // Memory metrics
            JSONObject memory = buildMemoryMetrics();
            snapshot.put("memory", memory);

            // Threads
            JSONObject threads = buildThreadMetrics();
            snapshot.put("threads", threads);

            // Database connections
            JSONObject dbConnections = getDatabaseConnectionStats();
            snapshot.put("database_connections", dbConnections);

            // Storage
            JSONObject storage = buildStorageMetrics();
            snapshot.put("storage", storage);

            // single INFO log with everything
            logger.info(snapshot.toString());
            // These two lines are logged only after the main snapshot line succeeds, because an
            // exception earlier jumps to the catch and skips both. Each has its own try, so a
            // failure in one does not block the other.
            emitDistributedPermitMetrics(gatewayId);
            emitLogQualityMetrics(gatewayId);

        } catch (Exception e) {
            logger.error("Error generating resource monitoring JSON", e);
        }
    }

    private void emitLogQualityMetrics(Long gatewayId) {
        try {
            JSONObject qualitySnapshot = new JSONObject();
            qualitySnapshot.put("event_type", "LOG_QUALITY_METRICS");
            qualitySnapshot.put("context", CONTEXT);
            qualitySnapshot.put("saws_id", String.valueOf(gatewayId));
            qualitySnapshot.put("log_quality", LogQualityMetricsRegistry.snapshot());
            logger.info(qualitySnapshot.toString());
        } catch (Exception e) {
            logger.warn("Failed to emit log quality metrics", e);
        }
    }

    private void emitDistributedPermitMetrics(Long gatewayId) {
        try {
            if (dbConnectionSemaphoreManager == null) {
                return;
            }

            Map<String, Object> distributedMetrics = dbConnectionSemaphoreManager.getDistributedPermitMetrics();
            // A null or empty map means no permit line at all rather than a line with an empty
            // object.
            if (distributedMetrics == null || distributedMetrics.isEmpty()) {
                return;
            }

            JSONObject permitSnapshot = new JSONObject();
            permitSnapshot.put("event_type", "DISTRIBUTED_PERMIT_METRICS");
            permitSnapshot.put("context", CONTEXT);
            permitSnapshot.put("saws_id", String.valueOf(gatewayId));
            permitSnapshot.put("distributed_permits", new JSONObject(distributedMetrics));

            logger.info(permitSnapshot.toString());
        } catch (Exception e) {
            logger.warn("Failed to emit distributed permit metrics", e);
        }
    }

    private void evictIdleDatabaseSources() {
        try {
            // Each missing optional bean counts as zero removed, and the cleanup line is written
            // only when at least one semaphore or executor was removed, so quiet ticks add no log
            // line.
            int removedSemaphores = dbConnectionSemaphoreManager != null
                    ? dbConnectionSemaphoreManager.evictIdleSemaphores(SOURCE_IDLE_EVICTION_THRESHOLD_MS)
                    : 0;
            int removedExecutors = databaseQueryExecutorRegistry != null
                    ? databaseQueryExecutorRegistry.evictIdleExecutors(SOURCE_IDLE_EVICTION_THRESHOLD_MS)
                    : 0;
            if (removedSemaphores > 0 || removedExecutors > 0) {
                logger.info(
                        "DATABASE_SOURCE_CLEANUP | idleThresholdMs={} | removedSemaphores={} | removedExecutors={}",
                        SOURCE_IDLE_EVICTION_THRESHOLD_MS,
                        removedSemaphores,
                        removedExecutors
                );
            }
        } catch (Exception e) {
            logger.warn("Failed to evict idle database sources", e);
        }
    }

    private JSONObject buildCpuMetrics() {
        JSONObject cpu = new JSONObject();
        try {
            // Both loads arrive as fractions, so 0.4567 becomes 45.67 after scaling and rounding;
            // a negative value, which the bean reports when a load is unavailable, passes through
            // as a negative percentage.
            cpu.put("total_util_pct", round(osBean.getCpuLoad() * 100.0));
            cpu.put("jvm_util_pct", round(osBean.getProcessCpuLoad() * 100.0));
        } catch (Exception e) {
            cpu.put("error", e.getMessage());
        }
        return cpu;
    }

    private JSONObject buildMemoryMetrics() {
        JSONObject memory = new JSONObject();
        try {
            // Used memory is total minus available, clamped at zero: for 16 GiB total and 4 GiB
            // available that is 12 GiB, reported as 75.0 percent and 12288 MB.
            long totalPhysicalMemory = osBean.getTotalMemorySize();
            long availablePhysicalMemory = getAvailablePhysicalMemorySize();
            long usedPhysicalMemory = Math.max(0, totalPhysicalMemory - availablePhysicalMemory);
            double systemPercent = totalPhysicalMemory > 0
                    ? ((double) usedPhysicalMemory / totalPhysicalMemory) * 100.0
                    : 0.0;

            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            // getMax returns -1 when the heap has no defined maximum, so the percentage falls back
            // to 0.0 instead of dividing by a negative.
            double heapPercent = heapUsage.getMax() > 0
                    ? ((double) heapUsage.getUsed() / heapUsage.getMax()) * 100.0
                    : 0.0;

            memory.put("total_util_pct", round(systemPercent));
            memory.put("total_used_mb", toMB(usedPhysicalMemory));
            memory.put("heap_util_pct", round(heapPercent));
            memory.put("heap_used_mb", toMB(heapUsage.getUsed()));
        } catch (Exception e) {
            memory.put("error", e.getMessage());
        }
        return memory;
    }

    private JSONObject buildThreadMetrics() {
        JSONObject threads = new JSONObject();
        try {
            int currentThreadCount = threadBean.getThreadCount();
            int daemonCount = threadBean.getDaemonThreadCount();
            // findDeadlockedThreads returns null when no threads are deadlocked, which is reported
            // as zero.
            long[] deadlockedThreads = threadBean.findDeadlockedThreads();

            threads.put("current_count", currentThreadCount);
            threads.put("peak_count", threadBean.getPeakThreadCount());
            threads.put("daemon_count", daemonCount);
            // This is the non-daemon count, e.g. 120 threads with 90 daemons gives 30.
            threads.put("active_count", currentThreadCount - daemonCount);
            threads.put("deadlocked_total", deadlockedThreads != null ? deadlockedThreads.length : 0);
        } catch (Exception e) {
            threads.put("error", e.getMessage());
        }
        return threads;
    }

    private JSONObject buildStorageMetrics() {
        JSONObject storage = new JSONObject();
        try {
            // Measures the file system holding the process working directory, not necessarily the
            // system root.
            File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
            long totalSpace = root.getTotalSpace();
            long freeSpace = root.getFreeSpace();
            long usedSpace = totalSpace - freeSpace;
            // getTotalSpace yields 0 when the path does not name a partition, so the percentage
            // falls back to 0.0.
            double usagePercent = totalSpace > 0
                    ? ((double) usedSpace / totalSpace) * 100.0
                    : 0.0;

            storage.put("total_gb", toGB(totalSpace));
            storage.put("used_gb", toGB(usedSpace));
            storage.put("free_gb", toGB(freeSpace));
            storage.put("util_pct", round(usagePercent));
        } catch (Exception e) {
            storage.put("error", e.getMessage());
        }
        return storage;
    }

    /**
     * Builds a per-source array plus a summary of totals and of min, max and average used and
     * available connections from the semaphore manager's metrics map.
     */
    private JSONObject getDatabaseConnectionStats() {
        JSONObject dbStats = new JSONObject();
        JSONArray databasesJson = new JSONArray();
        JSONObject summary = new JSONObject();
        JSONObject total = new JSONObject();
        JSONObject used = new JSONObject();
        JSONObject available = new JSONObject();
        // Floored at 1, so a zero or negative setting is reported as 1; this value is only
        // reported and enters no calculation below.
        int configuredPerDatabaseLimit = Math.max(1, tordeTroProperties.getMaxDatabaseConnectionAllowed());

        // The whole structure is filled with zero defaults before any lookup, so a missing manager
        // or a failure still returns the same shape; a failure mid-loop can leave databases partly
        // filled while the summary stays zero, since totals are written only after the loop.
        total.put("database_count", 0);
        total.put("allowed", 0);
        total.put("used", 0);
        total.put("available", 0);
        total.put("configured_max_per_database", configuredPerDatabaseLimit);

        used.put("min", 0);
        used.put("max", 0);
        used.put("avg", 0.0);

        available.put("min", 0);
        available.put("max", 0);
        available.put("avg", 0.0);

        summary.put("used", used);
        summary.put("available", available);
        summary.put("total", total);

        dbStats.put("databases", databasesJson);
        dbStats.put("summary", summary);

        try {
            if (dbConnectionSemaphoreManager == null) {
                return dbStats;
            }

            Map<String, Map<String, Object>> metrics =
                    dbConnectionSemaphoreManager.getConnectionMetrics();
            // Null means "no value yet", so the first source sets min and max whatever its count.
            Integer minUsedConnections = null;
            Integer maxUsedConnections = null;
            int sumUsedConnections = 0;
            Integer minAvailableConnections = null;
            Integer maxAvailableConnections = null;
            int sumAvailableConnections = 0;
            int totalMaxConnections = 0;
            int totalUsedConnections = 0;
            int totalAvailableConnections = 0;
            int databaseCount = 0;

            for (Map.Entry<String, Map<String, Object>> entry : metrics.entrySet()) {
                String sourceKey = entry.getKey();
                Map<String, Object> sourceMetrics = entry.getValue();
                JSONObject sourceJson = new JSONObject();

                // org.json drops a key whose value is null, so a source without an id, or with a
                // missing count, has that field omitted from its entry.
                String sourceId = sourceMetrics.get("source_id") != null
                        ? String.valueOf(sourceMetrics.get("source_id"))
                        : null;
                Integer maxConn = (Integer) sourceMetrics.get("max_connections");
                Integer usedConn = (Integer) sourceMetrics.get("used_connections");
                Integer availConn = (Integer) sourceMetrics.get("available_connections");
                Double utilizationPercent = (Double) sourceMetrics.get("utilization_percent");

                sourceJson.put("source_id", sourceId);
                sourceJson.put("max_connections", maxConn);
                sourceJson.put("used_connections", usedConn);
                sourceJson.put("available_connections", availConn);
                sourceJson.put("utilization_percent", utilizationPercent);

                databasesJson.put(sourceJson);

                databaseCount++;
                // Totals and the sums behind the averages add the same figures; totals are
                // published as they are, sums are divided by databaseCount.
                totalMaxConnections += maxConn;
                totalUsedConnections += usedConn;
                totalAvailableConnections += availConn;

                sumUsedConnections += usedConn;
                sumAvailableConnections += availConn;

                if (minUsedConnections == null || usedConn < minUsedConnections) {
                    minUsedConnections = usedConn;
                }

                if (maxUsedConnections == null || usedConn > maxUsedConnections) {
                    maxUsedConnections = usedConn;
                }

                if (minAvailableConnections == null || availConn < minAvailableConnections) {
                    minAvailableConnections = availConn;
                }

                if (maxAvailableConnections == null || availConn > maxAvailableConnections) {
                    maxAvailableConnections = availConn;
                }
            }

            total.put("database_count", databaseCount);
            total.put("allowed", totalMaxConnections);
            total.put("used", totalUsedConnections);
            total.put("available", totalAvailableConnections);

            // With no sources the zero placeholders are kept. Averages round to two decimals: used
            // counts 3, 5 and 6 give 14 / 3 = 4.666..., reported as 4.67.
            if (databaseCount > 0) {
                used.put("min", minUsedConnections);
                used.put("max", maxUsedConnections);
                used.put("avg", Math.round((sumUsedConnections / (double) databaseCount) * 100.0) / 100.0);

                available.put("min", minAvailableConnections);
                available.put("max", maxAvailableConnections);
                available.put("avg", Math.round((sumAvailableConnections / (double) databaseCount) * 100.0) / 100.0);
            }

        } catch (Exception e) {
            logger.error("Error generating database connection statistics", e);
        }

        return dbStats;
    }

    // Unit conversions and formatting
    private long toMB(long bytes) {
        // Integer division truncates, so 1.5 MiB (1572864 bytes) reports as 1.
        return bytes / (1024 * 1024);
    }

    private double toGB(long bytes) {
        // Unlike toMB this keeps two decimals, e.g. 536870912 bytes gives 0.5.
        return round(bytes / (1024.0 * 1024.0 * 1024.0));
    }

    private double round(double value) {
        // Rounds to two decimals: 12.3456 scales to 1234.56, rounds to 1235 and returns 12.35.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Gets the current system CPU utilization percentage.
     */
    public double getSystemCpuUtilization() {
        return round(osBean.getCpuLoad() * 100.0);
    }

    /**
     * Gets the current JVM CPU utilization percentage.
     */
    public double getJvmCpuUtilization() {
        return round(osBean.getProcessCpuLoad() * 100.0);
    }

    /**
     * Gets the current system memory utilization percentage.
     */
    public double getSystemMemoryUtilization() {
        // Same calculation as the memory section of the snapshot, so both report the same
        // percentage for the same readings.
        long total = osBean.getTotalMemorySize();
        long available = getAvailablePhysicalMemorySize();
        return total > 0 ? round(((double) Math.max(0, total - available) / total) * 100.0) : 0.0;
    }

    /**
     * Gets the current JVM heap utilization percentage.
     */
    public double getJvmHeapUtilization() {
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        return heapUsage.getMax() > 0
                ? round(((double) heapUsage.getUsed() / heapUsage.getMax()) * 100)
                : 0;
    }

    /**
     * Gets the available physical memory in bytes, preferring "MemAvailable"
     * from /proc/meminfo on Linux and falling back to the OS free memory size.
     */
    private long getAvailablePhysicalMemorySize() {
        // The OS free size is read first so it is ready as the result for non-Linux hosts and for
        // any failure to read /proc/meminfo.
        long fallback = osBean.getFreeMemorySize();
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (!osName.contains("linux")) {
            return fallback;
        }

        // MemAvailable counts reclaimable page cache as available, so on Linux the used figure is
        // usually lower than total minus free.
        Long linuxAvailable = readLinuxMemAvailableBytes();
        return linuxAvailable != null ? linuxAvailable : fallback;
    }

    /**
     * Reads "MemAvailable" from /proc/meminfo in bytes.
     * Returns null if it cannot be determined.
     */
    private Long readLinuxMemAvailableBytes() {
        File memInfo = new File("/proc/meminfo");
        if (!memInfo.exists() || !memInfo.canRead()) {
            return null;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(memInfo))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first MemAvailable line counts: a line such as "MemAvailable:  2048 kB"
                // splits into three tokens and yields 2048 * 1024 = 2097152 bytes, while a line
                // with no value returns null.
                if (line.startsWith("MemAvailable:")) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 2) {
                        long kb = Long.parseLong(parts[1]);
                        return kb * 1024L;
                    }
                    return null;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        // A missing or unreadable file, an I/O error, an unparsable number or no MemAvailable line
        // all end here with null, which the caller replaces with the fallback.
        return null;
    }

}
