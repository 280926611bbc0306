package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceHandler {
    private static final CustomLogger logger = CustomLogger.getLogger(ExecutorServiceHandler.class);

    private static Map<String, ExecutorService> jobExecutorServiceMap = new ConcurrentHashMap<>();

    /**
     * Adds an executor service to the map for the given job ID.
     *
     * @param jobId The job ID.
     * @param executorService The executor service to be added.
     */
    public static void addExecutorService(String jobId, ExecutorService executorService) {
        jobExecutorServiceMap.put(jobId, executorService);
        logger.info("Added executor service for Job" , jobId);
    }

    /**
     * Deletes the executor service associated with the given job ID from the map.
     *
     * @param jobId The job ID.
     */
    public static void removeExecutorService(String jobId) {
        jobExecutorServiceMap.remove(jobId);
        logger.info("Deleted executor service for Job", jobId);
    }

    /**
     * Creates a new executor service, adds it to the map, and returns it.
     *
     * @param jobId The job ID.
     * @return The created executor service.
     */
    public static ExecutorService createExecutorService(String jobId, TordeTroProperties tordeTroProperties) {

        Integer poolSize=tordeTroProperties.getMaxDatabaseConnectionAllowed();
        ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
        addExecutorService(jobId, executorService);
        return executorService;
    }


    /**
     * Shuts down the executor service associated with the given job ID.
     *
     * @param jobId The job ID for the executor service to be shut down.
     */
    public static void shutDownExecutorService(String jobId) {

        logger.info("Request received to Shutdown job :" , jobId);
        ExecutorService executorService = jobExecutorServiceMap.get(jobId);

        if (executorService != null) {
            logger.info("Shutdown init ", jobId);
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                    logger.info("Shutdown Done ", jobId);} }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();}
            removeExecutorService(jobId);
        } else {
            logger.error("ExecutorService not found for job ID: ", jobId);
        }
    }

    /**
     * Retrieves a comma-separated string of currently executing job IDs.
     *
     * @return A comma-separated string of job IDs, or null if no jobs are currently executing.
     */
    public static String getExistingJobIds() {
        String jobIds = null;

        if (!jobExecutorServiceMap.isEmpty()) {
            jobIds = String.join(",", jobExecutorServiceMap.keySet());
                }
        return jobIds;
    }

    /**
     * Shutdowns all the ExecutorServices currently  executing.
     */
    public static void shutdownAllExecutors() {
        logger.info("Shutting down all ExecutorServices...");
        for (String jobId : jobExecutorServiceMap.keySet()) {
            shutDownExecutorService(jobId);
        }
    }
}
