package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Ref.RefActionType;
import com.tordetro.workflow.model.Ref.RefExecutionState;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowDataStore;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.WorkflowFileUploader;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import lombok.Getter;
import lombok.Setter;

/**
 * One step of a state. The concrete class is chosen by action_type, and the run state
 * (current_execution_state, output_file_path, times) is saved with the workflow.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "action_type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = RestAction.class, name = RefActionType.REST),
    @JsonSubTypes.Type(value = SoapAction.class, name = RefActionType.SOAP1_1),
    @JsonSubTypes.Type(value = WebhookAction.class, name = RefActionType.WEBHOOK),
    @JsonSubTypes.Type(value = JdbcAction.class, name = RefActionType.JDBC),
    @JsonSubTypes.Type(value = DataProcessorAction.class, name = RefActionType.DATA_PROCESSOR),
    @JsonSubTypes.Type(value = LambdaCodeExecutionAction.class, name = RefActionType.LAMBDA_CODE_EXECUTION),
    @JsonSubTypes.Type(value = CustomFunctionAction.class, name = RefActionType.CUSTOM_FUNCTION)
})
public abstract class Action {

    private static final CustomLogger logger = CustomLogger.getLogger(Action.class);

    @JsonProperty("id")
    @JsonAlias("action_id")
    protected String id;

    @JsonProperty("seq_id")
    protected Integer seqId;

    @JsonProperty("action_type")
    protected String actionType;

    @JsonProperty("label")
    protected String label;

    @JsonProperty("source_id")
    protected String sourceId;

    /**
     * Seconds; unset means the state machine's default timeout.
     */
    @JsonProperty("timeout")
    protected Long timeout;

    @JsonProperty("display_on_ui")
    protected Boolean displayOnUi;

    @JsonProperty("save_to_file")
    protected Boolean saveToFile;

    @JsonProperty("upload_raw_response_to_cloud")
    protected Boolean uploadRawResponseToCloud;

    /**
     * Key under which the output is kept in the data store, read back as "$$.<output_key>...".
     */
    @JsonProperty("output_key")
    protected String outputKey;

    @JsonProperty("output_file_path")
    protected String outputFilePath;

    @JsonProperty("iterator_parameters")
    protected Map<String, Object> iteratorParameters;

    @JsonProperty("output_mapping")
    protected Map<String, Object> outputMapping;

    @JsonProperty("property_extractions")
    protected List<ActionPropertyExtraction> propertyExtractions;

    @JsonProperty("current_execution_state")
    protected String currentExecutionState;

    @JsonProperty("current_execution_status")
    protected String currentExecutionStatus;

    @JsonProperty("start_time")
    protected long startTime;

    @JsonProperty("end_time")
    protected long endTime;

    public abstract String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig,
            JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception;

    /**
     * Unset reads as NOT_STARTED, so a fresh action runs.
     */
    public String getCurrentExecutionState() {
        if (currentExecutionState == null) {
            currentExecutionState = RefExecutionState.NOT_STARTED;
        }
        return currentExecutionState;
    }

    /**
     * Results are written to a file unless save_to_file is false.
     */
    public boolean getSaveToFile() {
        return saveToFile == null || saveToFile;
    }

    public boolean getUploadRawResponseToCloud() {
        return Boolean.TRUE.equals(uploadRawResponseToCloud);
    }

    /**
     * In seconds: the action's timeout, else the state machine's default.
     */
    public long findTimeout(Workflow workflow) {
        return timeout != null ? timeout : workflow.getStateMachine().getDefaultTimeout();
    }

    public long findHttpTimeoutMillis(Workflow workflow) {
        return TimeUnit.SECONDS.toMillis(findTimeout(workflow));
    }

    /**
     * Marks the action (and, once all its actions are done, the state) errored and reports the
     * message to the UI. isLastMsg ends the run: the state machine is marked errored too.
     */
    public void handleError(Workflow workflow, State state, String errorMessage, boolean isLastMsg) {
        logger.error(errorMessage);
        setCurrentExecutionState(RefExecutionState.ERRORED);
        setCurrentExecutionStatus("FAILURE");
        updateStateStatus(state);
        if (isLastMsg) {
            workflow.getStateMachine().setCurrentExecutionState(RefExecutionState.ERRORED);
        }
        LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), errorMessage, isLastMsg, 500);
    }

    /**
     * Narrows a response to the part at iterator_parameters.filter, a path inside the response
     * such as "data.items"; without a filter, or when the path is missing, it is left as is.
     */
    public String filterReponseData(String response) {
        Object filter = iteratorParameters.get("filter");
        if (filter == null || StringUtils.isNullOrEmpty(response)) {
            return response;
        }
        Object filtered = JsonExtractor.findAttr((Object) response, String.valueOf(filter));
        return filtered != null ? filtered.toString() : response;
    }

    /**
     * Stores the output under output_key (a null output removes it) and sets the run state, except
     * that an ERRORED action stays errored.
     */
    public void updateActionMetadata(WorkflowDataStore workflowDataStore, String outputFilePath, Object output,
            String executionState, String executionStatus) {
        this.outputFilePath = outputFilePath;
        workflowDataStore.setOutput(outputKey, output);
        if (!RefExecutionState.isErrored(getCurrentExecutionState())) {
            setCurrentExecutionState(executionState);
            setCurrentExecutionStatus(executionStatus);
        }
    }

    /**
     * Builds the output_mapping from the stored output and returns it as JSON text.
     */
    public String applyOutputMappings(Workflow workflow, Integer iteration) throws ParseException {
        return DynamicParamExtractor.generateResponseByOutputMapping(outputMapping, workflow, 0, iteration);
    }

    /**
     * File name, relative to the workflow's base path, of this action's results.
     */
    public String generateActionResultsFilePath(State state) {
        return state.getId() + "_" + id + "_response.json";
    }

    /**
     * Writes the unparsed response beside the results file, with a "raw_" prefix, and uploads it.
     */
    public void uploadRawResults(Workflow workflow, State state, String response, String resultsFilePath,
            TordeTroProperties tordeTroProperties) {
        int nameStart = resultsFilePath.lastIndexOf('/') + 1;
        String rawFilePath = resultsFilePath.substring(0, nameStart) + "raw_" + resultsFilePath.substring(nameStart);
        WorkflowFileUploader.generateFile(rawFilePath, response, true, workflow.getS3PreSignedURLInfo(),
                new LogFormat(), tordeTroProperties);
    }

    /**
     * Writes the results (uploaded on cloud gateways) and keeps the file's path or uploaded key as
     * output_file_path.
     */
    public void saveResultsToFile(Workflow workflow, State state, Object outputData, String resultsFilePath,
            TordeTroProperties tordeTroProperties) {
        setOutputFilePath(WorkflowFileUploader.generateFile(resultsFilePath, outputData,
                workflow.getS3PreSignedURLInfo(), new LogFormat(), tordeTroProperties));
    }

    /**
     * Webhook and lambda actions park or resume through their own handlers; every other action
     * completes here. True stops the state machine.
     */
    public boolean saveActionResults(Workflow workflow, State state, String actionResults,
            String workflowStateGetUrlApi, TordeTroProperties tordeTroProperties) {
        if (this instanceof WebhookAction webhookAction) {
            webhookAction.saveActionResultsHandler(workflow, state, actionResults, workflowStateGetUrlApi,
                    tordeTroProperties);
            return RefExecutionState.isPending(getCurrentExecutionState());
        }
        if (this instanceof LambdaCodeExecutionAction lambdaAction) {
            lambdaAction.saveActionResultsHandler(workflow, state);
            return true;
        }
        executeActionCompletionFlow(workflow, state, actionResults, tordeTroProperties);
        return false;
    }

    /**
     * Stores the output, writes the results file, fills the extracted properties, marks the action
     * COMPLETED (an errored one stays ERRORED) and reports the completion to the UI.
     */
    public void executeActionCompletionFlow(Workflow workflow, State state, String actionResults,
            TordeTroProperties tordeTroProperties) {
        try {
            Object output = JsonUtil.parseToJsonOrReturn(actionResults);
            if (getSaveToFile()) {
                String resultsFilePath = workflow.generateFilePath(generateActionResultsFilePath(state));
                if (getUploadRawResponseToCloud()) {
                    uploadRawResults(workflow, state, actionResults, resultsFilePath, tordeTroProperties);
                }
                saveResultsToFile(workflow, state, output, resultsFilePath, tordeTroProperties);
            }
            if (propertyExtractions != null) {
                for (ActionPropertyExtraction extraction : propertyExtractions) {
                    workflow.getWorkflowDataStore().putExtractedProp(extraction.getPropertyAlias(),
                            JsonUtil.extractValueAtJsonPath(output, extraction.getPropertyPath()));
                }
            }
            updateActionMetadata(workflow.getWorkflowDataStore(), outputFilePath, output,
                    RefExecutionState.COMPLETED, "SUCCESS");
            updateStateStatus(state);
        } catch (Exception e) {
            handleError(workflow, state, "Error: Action " + state.getId() + "." + id
                    + " failed while saving its results. Error: " + e.getMessage(), false);
        }
        LogHandler.sendActionCompletionLogToUI(workflow, state, this);
    }

    /**
     * Once no action of the state is left to run, the state is ERRORED when all of them errored,
     * else COMPLETED.
     */
    private static void updateStateStatus(State state) {
        synchronized (state) {
            for (Action action : state.getActions()) {
                if (!RefExecutionState.isCompletedOrErroredorResumed(action.getCurrentExecutionState())) {
                    return;
                }
            }
            boolean errored = state.isStateErrored();
            state.updateStateMetadata(errored ? RefExecutionState.ERRORED : RefExecutionState.COMPLETED,
                    errored ? "FAILURE" : "SUCCESS");
        }
    }
}
