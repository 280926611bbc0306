package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.HttpResponseData;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.json.JsonUtil;

import org.json.simple.JSONObject;

/**
 * What a cloud-mode gateway knows of the container task it runs in: its task id, read from the
 * task metadata endpoint the container runtime names in ECS_CONTAINER_METADATA_URI_V4.
 */
public class TaskMetadataService {

    private static final CustomLogger logger = CustomLogger.getLogger(TaskMetadataService.class);

    /** The last part of the task ARN; null when the endpoint is not there or does not answer. */
    public String taskId;

    public TaskMetadataService() {
        String metadataUri = System.getenv("ECS_CONTAINER_METADATA_URI_V4");
        if (StringUtils.isNullOrEmpty(metadataUri)) {
            logger.warn("ECS_CONTAINER_METADATA_URI_V4 is not set; no task id.");
            return;
        }
        try {
            HttpResponseData response = HttpRequestUtil.sendGetRequest(metadataUri + "/task", null, 5000, 5000);
            JSONObject task = JsonUtil.parseToJsonObject(response.getResponseBody());
            String taskArn = task == null ? null : (String) task.get("TaskARN");
            if (response.getStatusCode() == 200 && StringUtils.isNotNullOrEmpty(taskArn)) {
                taskId = taskArn.substring(taskArn.lastIndexOf('/') + 1);
            }
        } catch (Exception e) {
            logger.error("Failed to read the task metadata", e);
        }
    }

    /**
     * The long-running service task is the one started without a job: the tasks that run a single
     * rule or scan job get its id in JOB_ID or SCAN_JOB_ID (see JobExecutorService).
     */
    public static boolean isPrimaryServiceTask() {
        return StringUtils.isNullOrEmpty(System.getenv("JOB_ID")) && StringUtils.isNullOrEmpty(System.getenv("SCAN_JOB_ID"));
    }
}
