/*
 * Spring builds this as a single bean, adds polling-urls.properties to its property sources,
 * stores the injected TordeTroProperties and fills each endpoint template field through @Value.
 * Lombok generates a getter per field, so callers read raw templates directly, while two helper
 * methods substitute an id into a template first. The toJson method serializes every
 * getter-exposed value, including the nested properties object, into one JSON string.
 */
package com.tordetro.properties;

import com.tordetro.logger.CustomLogger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:polling-urls.properties")
public class PollingUrls {
    private static final CustomLogger logger = CustomLogger.getLogger(PollingUrls.class);

    @Getter
    private final TordeTroProperties tordeTroProperties;

    @Value("${saws.env}")
    @Getter
    private String sawsEnv;

    @Value("${base.url}")
    @Getter
    private String baseUrl;

    /**
     * The empty default after the colon lets startup succeed when websocket.URL is absent, leaving
     * an empty string; every other placeholder here has no default and must resolve for the bean
     * to be created.
     */
    @Value("${websocket.URL:}")
    @Getter
    private String websocketURL;

    @Value("${get.websocket.url}")
    @Getter
    private String getWebsocketUrl;

    @Value("${post.login.api}")
    @Getter
    private String postLoginApi;

    @Value("${get.job.ids.api}")
    @Getter
    private String getJobIdsApi;

    @Value("${return.control.to.sfn.api}")
    @Getter
    private String returnControlToSfnApi;

    @Value("${start.scan.job.api}")
    @Getter
    private String startScanJobApi;

    @Value("${get.latest.saws}")
    @Getter
    private String getLatestSaws;

    @Value("${get.user.account.id}")
    @Getter
    private String getUserAccountId;

    @Value("${update.current.version}")
    @Getter
    private String updateCurrentVersion;

    @Value("${schedule.saws.update}")
    @Getter
    private String scheduleSawsUpdate;

    @Value("${download.cdata.libs}")
    @Getter
    private String downloadCdataLibs;

    @Value("${update.cdata.lib_status}")
    @Getter
    private String updateCdataLibStatus;

    @Value("${update.cdata.schedule_status}")
    @Getter
    private String updateCdataScheduleStatus;

    @Value("${delete.cdata.request}")
    @Getter
    private String deleteCdataRequest;

    @Value("${url.verifier_code}")
    @Getter
    private String urlVerifierCode;

    @Value("${apis.tordetro.execute_crawler}")
    @Getter
    private String apisTordetroExecuteCrawler;

    @Value("${apis.tordetro.crawler_status}")
    @Getter
    private String apisTordetroCrawlerStatus;

    @Value("${apis.tordetro.update_serialization_lib_for_s3}")
    @Getter
    private String apisTordetroUpdateSerializationLibForS3;

    @Value("${get.inmemory.props}")
    @Getter
    private String getInmemoryProps;

    @Value("${post.crawler_status.api}")
    @Getter
    private String postCrawlerStatusApi;

    @Value("${post.update_serialization_lib_for_s3.api}")
    @Getter
    private String postUpdateSerializationLibForS3Api;

    @Value("${post.metadata_query.api}")
    @Getter
    private String postMetadataQueryApi;

    @Value("${get.ready.jobs.api}")
    @Getter
    private String getReadyJobsApi;

    @Value("${execute.job.from.executions.api}")
    @Getter
    private String executeJobFromExecutionsApi;

    @Value("${resume.sfn.task.api}")
    @Getter
    private String resumeSfnTaskApi;

    @Value("${get.workflow_state.url.api}")
    @Getter
    private String getWorkflowStateUrlApi;

    @Value("${python.code.execution.api}")
    @Getter
    private String pythonCodeExecutionApi;

    @Value("${python.command.execution.api}")
    @Getter
    private String pythonCommandExecutionApi;

    @Value("${ping.check.api}")
    @Getter
    private String pingCheckApi;

    /**
     * Lombok's no-arg getter for this field returns the raw template still holding its $SOURCE_ID$
     * marker, alongside the one-argument overload below.
     */
    @Value("${get.source.connectiondetails}")
    @Getter
    private String getSourceConnectionDetails;

    // Constructor injection
    public PollingUrls(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
    }

    /**
     * Replaces every occurrence of the literal $SOURCE_ID$ marker, so template
     * "sources/$SOURCE_ID$/details" with "7" yields "sources/7/details"; sourceId must not be null
     * because String.replace rejects null.
     */
    public String getGetSourceConnectionDetails(String sourceId) {
        return getSourceConnectionDetails.replace("$SOURCE_ID$", sourceId);
    }

    public String getPythonCommandExecutionUrl(String commandId) {
        // An unset or empty template short-circuits to an empty string before the id is even
        // checked.
        if (pythonCommandExecutionApi == null || pythonCommandExecutionApi.isEmpty()) {
            return "";
        }
        // A missing or empty id returns the template unchanged, still carrying its {command_id}
        // placeholder.
        if (commandId == null || commandId.isEmpty()) {
            return pythonCommandExecutionApi;
        }
        // For template "commands/{command_id}" and id "42" the result is "commands/42"; the braces
        // are matched literally, not as a regex.
        return pythonCommandExecutionApi.replace("{command_id}", commandId);
    }

    /**
     * Jackson serializes through the Lombok getters, so tordeTroProperties is included as well. A
     * serialization failure is logged and "{}" is returned instead of throwing.
     */
    public String toJson() {
        // A fresh mapper with default settings is built on each call, so no custom modules or
        // naming rules shape the output.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize PollingUrls to JSON", e);
            return "{}";
        }
    }
}
