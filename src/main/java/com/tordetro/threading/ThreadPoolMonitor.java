/*
 * Once a minute, when the emission policy allows, gathers JVM-wide thread counts and per-executor
 * figures for the profile, workflow and action pools and for every database query executor, then
 * rolls the per-pool statuses into a health block and logs everything as one INFO line prefixed
 * THREAD_MONITOR. getExecutorStatsJson both builds each pool's figures and logs THREAD_ALERT
 * warnings for backlog or saturation as it goes, so alerts appear before the summary line of the
 * same tick. calculateHealthStatus reads back only the status strings that getExecutorStatsJson
 * wrote.
 */
package com.tordetro.threading;

import com.tordetro.logger.CustomLogger;
import com.tordetro.monitoring.MonitorEmissionPolicy;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ThreadPoolMonitor {

    private static final CustomLogger logger = CustomLogger.getLogger(ThreadPoolMonitor.class);

    /**
     * Platform thread bean, used only for the JVM-wide counts under system_threads.
     */
    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    @Autowired
    @Qualifier("profileExecutor")
    private ThreadPoolExecutor profileExecutor;

    @Autowired
    @Qualifier("workflowExecutor")
    private ThreadPoolTaskExecutor workflowExecutor;

    @Autowired
    @Qualifier("actionExecutor")
    private ThreadPoolTaskExecutor actionExecutor;

    @Autowired
    private DatabaseQueryExecutorRegistry databaseQueryExecutorRegistry;

    @Autowired
    private MonitorEmissionPolicy monitorEmissionPolicy;

    /**
     * When non-null, reported under the key "default" ahead of the registry's executors.
     */
    private ThreadPoolExecutor databaseQueryExecutor;

    /**
     * Runs every minute to emit thread pool metrics in JSON format.
     */
    @Scheduled(fixedRate = 60000)
    public void logThreadPoolStats() {
        // When the policy says no, nothing is logged, alerts included, since alerts are raised
        // only while pool figures are built.
        if (!monitorEmissionPolicy.shouldEmitMonitorLogs()) {
            return;
        }

        try {
            JSONObject monitoringData = new JSONObject();
            monitoringData.put("timestamp", Instant.now().toString());
            monitoringData.put("event_type", "thread_pool_monitoring");

            // System thread metrics
            JSONObject systemThreads = new JSONObject();
            systemThreads.put("total_threads", threadMXBean.getThreadCount());
            systemThreads.put("peak_threads", threadMXBean.getPeakThreadCount());
            systemThreads.put("daemon_threads", threadMXBean.getDaemonThreadCount());
            // Cumulative since JVM start, unlike the three counts above.
            systemThreads.put("started_threads", threadMXBean.getTotalStartedThreadCount());
            monitoringData.put("system_threads", systemThreads);

            // Executor pool metrics
            JSONObject pools = new JSONObject();
            pools.put("profile_executor",
                    getExecutorStatsJson("ProfileExecutor", profileExecutor));

            // Spring executors are unwrapped to their underlying ThreadPoolExecutor so every pool
            // goes through one stats method; an absent bean leaves its key out.
            if (workflowExecutor != null) {
                pools.put("workflow_executor",
                        getExecutorStatsJson("WorkflowExecutor", workflowExecutor.getThreadPoolExecutor()));
            }

            if (actionExecutor != null) {
                pools.put("action_executor",
                        getExecutorStatsJson("ActionExecutor", actionExecutor.getThreadPoolExecutor()));
            }

            // Source specific database query executors
            for (Map.Entry<String, ThreadPoolExecutor> entry : getDatabaseQueryExecutors().entrySet()) {
                String sourceId = entry.getKey();
                ThreadPoolExecutor executor = entry.getValue();
                // Each source gets its own key, e.g. source "orders" becomes
                // database_query_executor_orders.
                pools.put("database_query_executor_" + sourceId,
                        getExecutorStatsJson("DatabaseQueryExecutor-" + sourceId, executor));
            }

            // Health is computed only once pools is complete, because it tallies every entry's
            // status.
            monitoringData.put("thread_pools", pools);

            // Health status
            monitoringData.put("health", calculateHealthStatus(pools));

            // single INFO log with complete JSON
            logger.info("THREAD_MONITOR: " + monitoringData.toString());

        } catch (Exception e) {
            logger.error("Error generating thread pool monitoring JSON", e);
        }
    }

    /**
     * Counters are read one after another from a running pool, so figures within one entry can
     * disagree slightly with each other.
     */
    private JSONObject getExecutorStatsJson(String name, ThreadPoolExecutor executor) {
        JSONObject stats = new JSONObject();
        try {
            int activeThreads = executor.getActiveCount();
            int queueSize = executor.getQueue().size();
            long completedTasks = executor.getCompletedTaskCount();
            long totalTasks = executor.getTaskCount();
            int poolSize = executor.getPoolSize();
            int corePoolSize = executor.getCorePoolSize();
            int maxPoolSize = executor.getMaximumPoolSize();
            int largestPoolSize = executor.getLargestPoolSize();

            stats.put("name", name);
            stats.put("active_threads", activeThreads);
            stats.put("current_pool_size", poolSize);
            stats.put("core_pool_size", corePoolSize);
            stats.put("max_pool_size", maxPoolSize);
            stats.put("largest_pool_size", largestPoolSize);
            stats.put("queue_size", queueSize);
            // For an unbounded LinkedBlockingQueue this is Integer.MAX_VALUE.
            stats.put("queue_remaining_capacity", executor.getQueue().remainingCapacity());
            stats.put("completed_tasks", completedTasks);
            stats.put("total_tasks", totalTasks);
            // Counts tasks still queued or running, e.g. 100 submitted and 95 completed gives 5.
            stats.put("pending_tasks", totalTasks - completedTasks);

            // Utilization calculations
            double utilization = poolSize > 0 ? ((double) activeThreads / poolSize) : 0;
            // Utilization is active over current pool size, not over the maximum; capacity is
            // current over maximum. E.g. 3 active in a pool of 8 gives 0.375, reported as 37.5
            // percent.
            double capacityUsed = maxPoolSize > 0 ? ((double) poolSize / maxPoolSize) : 0;
            stats.put("utilization_percent", Math.round(utilization * 100 * 100.0) / 100.0);
            stats.put("capacity_used_percent", Math.round(capacityUsed * 100 * 100.0) / 100.0);

            // Health indicators
            boolean queueBacklog = queueSize > 50;
            // Saturation needs nearly every thread busy and more than 10 queued; e.g. 10 of 10
            // active with 12 queued is saturated but not backlogged, since backlog needs more than
            // 50 queued.
            boolean saturated = (utilization > 0.95) && (queueSize > 10);
            boolean idle = (activeThreads == 0 && queueSize == 0);

            stats.put("is_saturated", saturated);
            stats.put("has_queue_backlog", queueBacklog);
            stats.put("is_idle", idle);

            // Status determination
            String status = "HEALTHY";
            // Saturation outranks backlog, which outranks idle, so a pool both saturated and
            // backlogged reports SATURATED yet still raises both alerts below.
            if (saturated) {
                status = "SATURATED";
            } else if (queueBacklog) {
                status = "BACKLOG";
            } else if (idle) {
                status = "IDLE";
            }
            stats.put("status", status);

            // Generate alerts if needed
            if (queueBacklog) {
                JSONObject alert = new JSONObject();
                alert.put("event_type", "thread_alert");
                alert.put("alert_type", "queue_backlog");
                alert.put("executor_name", name);
                alert.put("queue_size", queueSize);
                alert.put("active_threads", activeThreads);
                alert.put("max_pool_size", maxPoolSize);
                alert.put("utilization_percent", Math.round(utilization * 100 * 100.0) / 100.0);
                alert.put("timestamp", Instant.now().toString());
                logger.warn("THREAD_ALERT: {}", alert);
            }

            if (saturated) {
                JSONObject alert = new JSONObject();
                alert.put("event_type", "thread_alert");
                alert.put("alert_type", "saturated");
                alert.put("executor_name", name);
                alert.put("utilization_percent", Math.round(utilization * 100 * 100.0) / 100.0);
                alert.put("queue_size", queueSize);
                alert.put("active_threads", activeThreads);
                alert.put("core_pool_size", corePoolSize);
                alert.put("timestamp", Instant.now().toString());
                logger.warn("THREAD_ALERT: {}", alert);
            }

        } catch (Exception e) {
            // On failure the entry has no status, which calculateHealthStatus reads as UNKNOWN and
            // counts in none of its tallies.
            stats.put("error", e.getMessage());
        }

        return stats;
    }

    private JSONObject calculateHealthStatus(JSONObject pools) {
        JSONObject health = new JSONObject();
        try {
            int saturatedPools = 0;
            int backlogPools = 0;
            int idlePools = 0;
            int healthyPools = 0;

            for (String key : pools.keySet()) {
                JSONObject pool = pools.getJSONObject(key);
                String status = pool.optString("status", "UNKNOWN");

                // Statuses matching no case, UNKNOWN included, are counted nowhere.
                switch (status) {
                    case "SATURATED":
                        saturatedPools++;
                        break;
                    case "BACKLOG":
                    case "INEFFICIENT":
                        backlogPools++;
                        break;
                    case "IDLE":
                        idlePools++;
                        break;
                    case "HEALTHY":
                    case "BUSY":
                        healthyPools++;
                        break;
                }
            }

            health.put("saturated_pools", saturatedPools);
            health.put("backlog_pools", backlogPools);
            health.put("idle_pools", idlePools);
            health.put("healthy_pools", healthyPools);

            // Overall health status
            String overallStatus = "HEALTHY";
            if (saturatedPools > 0) {
                overallStatus = "CRITICAL";
            } else if (backlogPools > 0) {
                overallStatus = "WARNING";
            } else if (idlePools == pools.length()) {
                overallStatus = "IDLE";
            }
            health.put("overall_status", overallStatus);

            // Flag whether any pool is saturated or backlogged
            health.put("needs_attention", saturatedPools > 0 || backlogPools > 0);

        } catch (Exception e) {
            health.put("error", e.getMessage());
        }

        return health;
    }

    private Map<String, ThreadPoolExecutor> getDatabaseQueryExecutors() {
        Map<String, ThreadPoolExecutor> executors = new LinkedHashMap<>();

        // LinkedHashMap keeps "default" first; putAll replaces it if the registry also holds a
        // "default" key.
        if (databaseQueryExecutor != null) {
            executors.put("default", databaseQueryExecutor);
        }

        if (databaseQueryExecutorRegistry != null) {
            executors.putAll(databaseQueryExecutorRegistry.getAllExecutors());
        }

        return executors;
    }

    /**
     * Gets current thread pool utilization as a ratio between 0 and 1.
     */
    public double getUtilization(ThreadPoolExecutor executor) {
        // E.g. 3 active in a pool of 4 gives 0.75; a pool with no threads gives 0 rather than
        // dividing by zero.
        int poolSize = executor.getPoolSize();
        int activeThreads = executor.getActiveCount();
        return poolSize > 0 ? ((double) activeThreads / poolSize) : 0;
    }

}
