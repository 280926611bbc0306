/*
 * Holds one workflow definition, mapped from JSON by the Jackson property names, together with the
 * response objects built after it runs. It finds source configs and custom functions by id, and
 * builds per-execution file paths under ./data_analysis/workflow/ from the data store's account,
 * agent and execution ids. It saves and reloads its own state as workflow_state.json, with
 * source_configs stored as an encrypted string and decrypted on load. After the state machine has
 * run, generateResponses fills the response and prunedResponse fields. uploadResponseFiles and
 * generateFormattedPrunedResponseJson read those fields, so generateResponses must be called
 * before them.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JSONToCSVUtil;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.util.json.JsonFlattener;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Action.Action;
import com.tordetro.workflow.model.Action.JdbcAction;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.WorkflowFileUploader;
import com.tordetro.workflow.util.WorkflowSourceConfigSanitizer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * NON_NULL leaves out null-valued properties whenever Jackson writes this class, for example a
 * workflow with no state_machine.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Workflow
{
    private static final CustomLogger logger = CustomLogger.getLogger(Workflow.class);
    /**
     * These three names replace an id that is missing, the text "null", or empty after sanitizing,
     * so the path always has three directory levels.
     */
    private static final String DEFAULT_AGENT_DIRECTORY = "unknown_agent";
    private static final String DEFAULT_ACCOUNT_DIRECTORY = "unknown_account";
    private static final String DEFAULT_EXECUTION_DIRECTORY = "unknown_execution";

    @JsonProperty("name")
    private String workflowName;
    @JsonProperty("source_configs")
    private List<WorkflowSourceConfig> sourceConfigs;
    @JsonProperty("custom_functions")
    private List<CustomFunction> customFunctions;
    @JsonProperty("s3_pre_signed_URL")
    private S3PreSignedURLInfo s3PreSignedURLInfo;
    @JsonProperty("workflow_data_store")
    private WorkflowDataStore workflowDataStore;
    @JsonProperty("response_json_mapping")
    private List<ResponseJsonMapping> responseJsonMappings;
    @JsonProperty("state_machine")
    private StateMachine stateMachine;
    @JsonProperty("workflow_state_s3_pre_signed_get_url")
    private String workflowStateS3PreSignedGetUrl;

    /**
     * Both response fields are ignored by Jackson, so they never reach workflow_state.json, and a
     * reloaded workflow has them null until generateResponses runs again.
     */
    @JsonIgnore
    private JSONObject response;
    @JsonIgnore
    private JSONObject prunedResponse;

    public JSONObject getResponse()
    {
        return response;
    }

    public void setResponse(JSONObject response)
    {
        this.response = response;
    }

    public JSONObject getPrunedResponse()
    {
        return prunedResponse;
    }

    public void setPrunedResponse(JSONObject prunedResponse)
    {
        this.prunedResponse = prunedResponse;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    /**
     * Lazily creates the list and stores it, so callers can iterate or add to it without a null
     * check; the live list is returned, so changes to it change this workflow.
     */
    public List<WorkflowSourceConfig> getSourceConfigs()
    {
        if (sourceConfigs == null)
        {
            sourceConfigs = new ArrayList<>();
        }
        return sourceConfigs;
    }

    public void setSourceConfigs(List<WorkflowSourceConfig> sourceConfigs)
    {
        this.sourceConfigs = sourceConfigs;
    }

    public List<CustomFunction> getCustomFunctions()
    {
        if (customFunctions == null)
        {
            customFunctions = new ArrayList<>();
        }
        return customFunctions;
    }

    public void setCustomFunctions(List<CustomFunction> customFunctions)
    {
        this.customFunctions = customFunctions;
    }

    public S3PreSignedURLInfo getS3PreSignedURLInfo()
    {
        return s3PreSignedURLInfo;
    }

    public void setS3PreSignedURLInfo(S3PreSignedURLInfo s3PreSignedURLInfo)
    {
        this.s3PreSignedURLInfo = s3PreSignedURLInfo;
    }

    /**
     * Lazily creates an empty data store, so the path builders and response mappings always get a
     * non-null store through this getter.
     */
    public WorkflowDataStore getWorkflowDataStore()
    {
        if (workflowDataStore == null)
        {
            workflowDataStore = new WorkflowDataStore();
        }
        return workflowDataStore;
    }

    public void setWorkflowDataStore(WorkflowDataStore workflowDataStore)
    {
        this.workflowDataStore = workflowDataStore;
    }

    public List<ResponseJsonMapping> getResponseJsonMappings()
    {
        if (responseJsonMappings == null)
        {
            responseJsonMappings = new ArrayList<>();
        }
        return responseJsonMappings;
    }

    public void setResponseJsonMappings(List<ResponseJsonMapping> responseJsonMappings)
    {
        this.responseJsonMappings = responseJsonMappings;
    }

    public StateMachine getStateMachine()
    {
        return stateMachine;
    }

    public void setStateMachine(StateMachine stateMachine)
    {
        this.stateMachine = stateMachine;
    }

    /**
     * Matches on getFunction ignoring case and returns the first match in list order, or null when
     * none matches; a null functionId never matches.
     */
    public CustomFunction findCustomFunction(String functionId)
    {
        for (CustomFunction customFunction : getCustomFunctions())
        {
            if (customFunction.getFunction().equalsIgnoreCase(functionId))
            {
                return customFunction;
            }
        }
        return null;
    }

    /**
     * A null action returns null before its source id is read, so callers can pass an optional
     * action directly.
     */
    public WorkflowSourceConfig findSourceConfig(Action action)
    {
        if (action == null)
        {
            return null;
        }
        return findSourceConfig(action.getSourceId());
    }

    /**
     * Compares each config's effective source id to sourceId ignoring case, so "CRM" finds a
     * config whose id is "crm"; configs with an empty effective id are skipped, the first match
     * wins, and a miss is logged and returns null.
     */
    public WorkflowSourceConfig findSourceConfig(String sourceId)
    {
        if (StringUtils.isNullOrEmpty(sourceId) || getSourceConfigs().isEmpty())
        {
            return null;
        }
        for (WorkflowSourceConfig sourceConfig : getSourceConfigs())
        {
            String configSourceId = sourceConfig.findEffectiveSourceId();
            if (StringUtils.isNotNullOrEmpty(configSourceId) && configSourceId.equalsIgnoreCase(sourceId))
            {
                return sourceConfig;
            }
        }
        logger.warn("No source config found for source id", sourceId);
        return null;
    }

    /**
     * The base path ends in "/", so generateFilePath and generateWorkflowStateFilePath append file
     * names to it directly.
     */
    public String generateBaseFilePath()
    {
        return buildBaseFilePath(getWorkflowDataStore());
    }

    public String generateWorkflowStateFilePath()
    {
        return generateBaseFilePath() + "workflow_state.json";
    }

    public String generateFilePath(String fileName)
    {
        return generateBaseFilePath() + fileName;
    }

    /**
     * Serializes this workflow, replaces the source_configs array with its encrypted string form,
     * and writes the result to the state file path, which is the form loadWorkflowStateInternal
     * decrypts. The cast expects the serialized source_configs to be a JSON array.
     */
    public void saveWorkflowState(TordeTroProperties tordeTroProperties)
    {
        JSONObject workflowJson = JsonObjectMapperUtil.getJsonObjectFromObject(this);
        String sourceConfigsStr = ((JSONArray) workflowJson.get("source_configs")).toJSONString();
        String encryptedSourceConfigs = CryptographicUtil.encrypt(sourceConfigsStr);
        workflowJson.put("source_configs", encryptedSourceConfigs);
        WorkflowFileUploader.generateFile(generateWorkflowStateFilePath(), workflowJson, getS3PreSignedURLInfo(), new LogFormat(), tordeTroProperties);
        logger.info("Workflow context saved.");
    }

    /**
     * Loads state using ids already held by an existing data store; the second overload builds the
     * store from metadata first.
     */
    public static Workflow loadWorkflowState(WorkflowDataStore workflowDataStore, String workflowStateGetUrlApi, TordeTroProperties tordeTroProperties) throws ParseException
    {
        return loadWorkflowStateInternal(workflowDataStore, workflowStateGetUrlApi, tordeTroProperties);
    }

    public static Workflow loadWorkflowState(JSONObject tordetroMetadata, String workflowStateGetUrlApi, TordeTroProperties tordeTroProperties) throws ParseException
    {
            // String.valueOf turns a missing execution_id into the text "null", which
            // sanitizePathSegment clears, so an on-prem read then falls back to the
            // unknown_execution directory.
            String executionId = String.valueOf(tordetroMetadata.get("execution_id"));
            WorkflowDataStore workflowDataStore = new WorkflowDataStore(executionId, tordeTroProperties);
            return loadWorkflowStateInternal(workflowDataStore, workflowStateGetUrlApi, tordeTroProperties);
    }

    /**
     * Reads the state JSON from a presigned download in the cloud case, or from the local file in
     * the on-prem case, then decrypts source_configs, parses it back into an array, normalizes it
     * and maps the whole object onto a Workflow. Any exception along the way is logged and null is
     * returned, so callers must check for null.
     */
    private static Workflow loadWorkflowStateInternal(WorkflowDataStore workflowDataStore, String workflowStateGetUrlApi, TordeTroProperties tordeTroProperties)
    {
        Workflow workflow = null;
        try
        {
            JSONObject workflowStateJson;
            // The on-prem branch reads the same path that generateWorkflowStateFilePath produces
            // for these ids, so files written by saveWorkflowState can be found again.
            if (!workflowDataStore.findIsOnPremSaws())
            {
                // gets s3 object presigned url for workflow_state.json
                String workflowStatePresignedUrl = getWorkflowStatePresignedUrl(
                        workflowStateGetUrlApi,
                        workflowDataStore.findAccountId(),
                        workflowDataStore.findAgentId(),
                        workflowDataStore.findExecutionId(),
                        tordeTroProperties);
                logger.info("Cloud Gateway. Reading workflow state from S3 url: ", workflowStatePresignedUrl);
                String workflowStringified = TLSHttpsRequestor.downloadWithPresignedUrl(workflowStatePresignedUrl, tordeTroProperties);
                workflowStateJson = JsonUtil.parseToJsonObject(workflowStringified);
            }
            else
            {
                String workflowStateFilePath = determineLocalWorkflowStateFilePath(workflowDataStore);
                logger.info("On-Prem Gateway. Reading workflow state from local file path: ", workflowStateFilePath);
                workflowStateJson = FileUtil.readFileAsJsonObject(workflowStateFilePath);
            }
            // String.valueOf turns a missing source_configs into the text "null", which is then
            // passed to decrypt.
            String encryptedSourceConfigs = String.valueOf(workflowStateJson.get("source_configs"));
            String decryptedSourceConfigs = CryptographicUtil.decrypt(encryptedSourceConfigs);
            // decrypt gives null for what is not its ciphertext (a missing or foreign state file).
            if (decryptedSourceConfigs == null)
            {
                throw new IllegalStateException("Saved source_configs could not be decrypted");
            }
            workflowStateJson.put("source_configs", JsonUtil.parseToJsonArray(decryptedSourceConfigs));
            // When normalize returns null, the decrypted array stays in place unchanged instead of
            // being cleared.
            Object normalizedSourceConfigs = WorkflowSourceConfigSanitizer.normalize(workflowStateJson.get("source_configs"));
            if (normalizedSourceConfigs != null)
            {
                workflowStateJson.put("source_configs", normalizedSourceConfigs);
            }
            // The mapping runs only after source_configs is a plain array again, because the
            // encrypted string would not fit the list field.
            workflow = JsonObjectMapperUtil.getObjectFromJsonObject(workflowStateJson, Workflow.class);
        }
        catch (Exception e)
        {
            logger.error("Error while loading workflow state", e);
        }
        return workflow;
    }

    /**
     * Asks the API for a download URL for the state file and returns it, or null if the request or
     * the parsing throws. The agent id from the caller is sent under the analysis_id name. A
     * response without "url" gives the text "null", not Java null.
     */
    private static String getWorkflowStatePresignedUrl(String apiUrl, String accountId, String analysisId, String executionId, TordeTroProperties tordeTroProperties)
    {
        String preSignedUrl = null;
        try
        {
            // The value array and the name array are paired by position: account id goes with
            // account_id, the agent id with analysis_id, and the execution id with execution_id.
            String response = TLSHttpsRequestor.executeGet(apiUrl, new String[]{accountId, analysisId, executionId},
                                                           new String[]{"account_id", "analysis_id", "execution_id"}, tordeTroProperties, true);
            JSONObject responseJson = JsonUtil.parseToJsonObject(response);
            preSignedUrl = String.valueOf(responseJson.get("url"));
        }
        catch (Exception e)
        {
            logger.error("Error while getting workflow state presigned url", e);
        }
        return preSignedUrl;
    }

    private static String determineLocalWorkflowStateFilePath(WorkflowDataStore dataStore)
    {
        return buildBaseFilePath(dataStore) + "workflow_state.json";
    }

    /**
     * Static so that the instance path methods and the static loader share one directory layout. A
     * null store gives all three default directories. Example: account "acme/1", agent null and
     * execution "e 7" give "./data_analysis/workflow/acme_1/unknown_agent/e_7/".
     */
    private static String buildBaseFilePath(WorkflowDataStore dataStore)
    {
        if (dataStore == null)
        {
            return "./data_analysis/workflow/" + DEFAULT_ACCOUNT_DIRECTORY + "/" + DEFAULT_AGENT_DIRECTORY + "/" + DEFAULT_EXECUTION_DIRECTORY + "/";
        }

        String accountDirectory = sanitizePathSegment(dataStore.findAccountId());
        if (StringUtils.isNullOrEmpty(accountDirectory))
        {
            accountDirectory = DEFAULT_ACCOUNT_DIRECTORY;
        }

        String agentDirectory = sanitizePathSegment(dataStore.findAgentId());
        if (StringUtils.isNullOrEmpty(agentDirectory))
        {
            agentDirectory = DEFAULT_AGENT_DIRECTORY;
        }

        String executionDirectory = sanitizePathSegment(dataStore.findExecutionId());
        if (StringUtils.isNullOrEmpty(executionDirectory))
        {
            executionDirectory = DEFAULT_EXECUTION_DIRECTORY;
        }

        return "./data_analysis/workflow/" + accountDirectory + "/" + agentDirectory + "/" + executionDirectory + "/";
    }

    /**
     * Null, empty or any-case "null" returns "" so the caller substitutes a default. Otherwise
     * every character outside letters, digits, dot, underscore and hyphen becomes "_", so "acme/1"
     * becomes "acme_1".
     */
    private static String sanitizePathSegment(String rawValue)
    {
        if (StringUtils.isNullOrEmpty(rawValue) || "null".equalsIgnoreCase(rawValue))
        {
            return "";
        }
        return rawValue.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Extracts the value at the mapping's source path from one action's output and wraps it with
     * the action name and that path. If the extraction throws, the error is logged and the object
     * is returned with whatever keys were already put, possibly none.
     */
    public JSONObject generateResMappingObject(String actionName, String outputData, ResponseJsonMapping currentResMapping)
    {
        JSONObject mappedFormattedJson = new JSONObject();
        try
        {
            Object value = JsonExtractor.findAttr(outputData, currentResMapping.getSourceMapping());
            logger.info("Response Json Mapping Value :", value);
            mappedFormattedJson.put("state", actionName);
            mappedFormattedJson.put("source", currentResMapping.getSourceMapping());
            mappedFormattedJson.put("value", value);
        }
        catch (Exception e)
        {
            logger.error("Error while mapping results to response mapping", e);
        }
        return mappedFormattedJson;
    }

    /**
     * Converts the data to the mapping's format. Null, empty or "JSON" returns the parsed data
     * unchanged. "CSV" converts a JSON array, or a single object wrapped in an array. "flatten"
     * treats objects and arrays differently, and any other format falls back to the parsed data.
     * Returns null when parsing yields null or any step throws.
     */
    public Object getFormattedOutputData(ResponseJsonMapping resJsonMapping, Object sourceMappingData)
    {
        Object formattedResponse = null;
        try
        {
            // Re-stringifying and then parsing accepts either raw text or an already parsed
            // object; a null argument becomes the text "null".
            sourceMappingData = JsonUtil.parseToJson(String.valueOf(sourceMappingData));
            //format can be json, csv, flatten
            String format = resJsonMapping.getFormat();
            if (sourceMappingData != null)
            {
                if (!StringUtils.isNullOrEmpty(format) && !"JSON".equalsIgnoreCase(format))
                {
                    if ("CSV".equalsIgnoreCase(format))
                    {
                        JSONArray extractedArray = new JSONArray();

                        // A single object or map becomes a one-row array, so the CSV converter
                        // always receives an array.
                        if (sourceMappingData instanceof JSONObject || sourceMappingData instanceof Map)
                            extractedArray.add(sourceMappingData);
                        // When nothing was wrapped the data is cast to an array; a scalar such as
                        // a number throws here, and the catch then makes the method return null.
                        if (extractedArray.isEmpty())
                            extractedArray = (JSONArray) sourceMappingData;

                        if (extractedArray != null && !extractedArray.isEmpty())
                        {
                            formattedResponse = JSONToCSVUtil.convertJsonArrayToCsv(String.valueOf(extractedArray));
                        }
                    }
                    else if ("flatten".equalsIgnoreCase(format) && sourceMappingData instanceof JSONObject)
                    {
                        // The empty prefix makes the flattened keys start from the object's own
                        // top-level names.
                        formattedResponse = JsonFlattener.flattenJsonObject((JSONObject) sourceMappingData, "");
                    }
                    else if ("flatten".equalsIgnoreCase(format) && sourceMappingData instanceof JSONArray)
                    {
                        formattedResponse = JsonFlattener.convertJsonArrayToKeyValPairs((JSONArray) sourceMappingData);
                    }
                    else
                    {
                        formattedResponse = sourceMappingData;
                        logger.info("Provided format is not valid. Using default format as JSON.");
                    }
                }
                else
                {
                    formattedResponse = sourceMappingData;
                }
            }
            else
            {
                logger.error("Unable to retrieve results from provided response json mapping source: ", resJsonMapping.getSourceMapping());
            }
        }
        catch (Exception e)
        {
            logger.error("Error while formatting output data", e);
        }
        return formattedResponse;
    }

    /**
     * For each response mapping that is valid against the data store, fetches the value named by
     * its source mapping, formats it and stores {data, description} under the mapping's label. A
     * later mapping with the same label overwrites an earlier one. An exception stops the loop,
     * and the labels built so far are returned.
     */
    public JSONObject generatePrunedResponseJson()
    {
        //use response json mappings to prune the response json
        JSONObject prunedResponseJson = new JSONObject();
        logger.info("Generating pruned response json.");
        try
        {
            for (ResponseJsonMapping resMapping : getResponseJsonMappings())
            {
                if (resMapping.isValidResponseJsonMapping(getWorkflowDataStore()))
                {
                    String sourceMappingData = DynamicParamExtractor.fetchDynamicParam(this, resMapping.getSourceMapping());
                    // The fetched text is parsed here, and getFormattedOutputData then turns it
                    // back into a string and parses it again before formatting.
                    Object parsedObject = JsonUtil.parseToJson(sourceMappingData);
                    Object formattedOutput = getFormattedOutputData(resMapping, parsedObject);
                    JSONObject prunedResponseNested = new JSONObject();
                    prunedResponseNested.put("data", formattedOutput);
                    prunedResponseNested.put("description", resMapping.getDescription());
                    prunedResponseJson.put(resMapping.getLabel(), prunedResponseNested);
                }
                else
                {
                    logger.info("Output key", resMapping.extractOutputKey(), "doesn't exist in workflow data store. Skipping response json mapping with ID:", resMapping.getSourceMapping());
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Error while generating pruned response", e);
        }
        return prunedResponseJson;
    }

    /**
     * Turns the pruned response into label-to-data pairs and drops the descriptions. Entries that
     * are not JSON objects are logged and skipped, and a missing pruned response gives an empty
     * object.
     */
    public JSONObject generateFormattedPrunedResponseJson()
    {
        JSONObject prunedResponseJson = new JSONObject();
        logger.info("Generating formatted pruned response json.");
        try
        {
            JSONObject prunedResponseSnapshot = getPrunedResponse();
            if (prunedResponseSnapshot == null)
            {
                logger.info("No pruned response available to format.");
                return prunedResponseJson;
            }
            for (Object key : prunedResponseSnapshot.keySet())
            {
                String label = String.valueOf(key);
                Object prunedEntry = prunedResponseSnapshot.get(label);
                if (!(prunedEntry instanceof JSONObject))
                {
                    logger.warn("Unexpected pruned response structure for label", label);
                    continue;
                }
                Object data = ((JSONObject) prunedEntry).get("data");
                prunedResponseJson.put(label, data);
            }
        }
        catch (Exception e)
        {
            logger.error("Error while generating formatted pruned response", e);
        }
        return prunedResponseJson;
    }

    /**
     * Builds the full response: only the data store context (no outputs), extracted_props when
     * non-empty, and one entry per action that has an output file path. If an exception occurs
     * partway, for example a null state machine, the keys added before it are still returned.
     */
    public JSONObject generateResponseJson()
    {
        JSONObject responseJson = new JSONObject();
        try
        {
            // Only context is copied into this map, so data store outputs stay out of
            // response.json.
            Map<String, Object> workflowDataStoreWithoutOutputs = new HashMap<>();
            workflowDataStoreWithoutOutputs.put("context", workflowDataStore.getContext());
            responseJson.put("workflow_data_store", workflowDataStoreWithoutOutputs);

            if (workflowDataStore.getExtractedProps() != null && !workflowDataStore.getExtractedProps().isEmpty())
            {
                JSONObject extractedPropsJson = new JSONObject();
                extractedPropsJson.putAll(workflowDataStore.getExtractedProps());
                responseJson.put("extracted_props", extractedPropsJson);
            }

            JSONObject responsesObject = new JSONObject();
            List<State> states = getStateMachine().getStates();
            for (State state : states)
            {
                for (Action action : state.getActions())
                {
                    if (StringUtils.isNotNullOrEmpty(action.getOutputFilePath()))
                    {
                        // Keys combine state and action ids, for example state "s1" with action
                        // "a2" gives "s1_a2_response", so actions with the same id in different
                        // states do not collide.
                        String actionResultsKey = generateActionResultsKey(state, action);
                        responsesObject.put(actionResultsKey, generateResponseObject(action));
                    }
                    else
                    {
                        logger.info("No results found for Action :", action.getId());
                    }
                }
            }
            responseJson.put("responses", responsesObject);
        }
        catch (Exception e)
        {
            logger.error("Error while generating response json", e);
        }
        return responseJson;
    }

    /**
     * Collects the action's display fields. chart_config is added only for a JdbcAction whose
     * chart config is non-null, so other action types never carry that key.
     */
    private JSONObject generateResponseObject(Action action)
    {
        JSONObject responseObj = new JSONObject();
        try
        {
            responseObj.put("seq_id", action.getSeqId());
            responseObj.put("label", action.getLabel());
            responseObj.put("file_path", action.getOutputFilePath());
            responseObj.put("display_on_ui", action.getDisplayOnUi());
            responseObj.put("type", action.getActionType());
            if (action instanceof JdbcAction && ((JdbcAction) action).getChartConfig() != null)
            {
                responseObj.put("chart_config", ((JdbcAction) action).getChartConfig());
            }
        }
        catch (Exception e)
        {
            logger.error("Error while generating response object", e);
        }
        return responseObj;
    }

    /**
     * Renders each pruned entry as its label line, an optional description line, and its data,
     * followed by a blank line. Objects and arrays are pretty-printed with Gson, and null data
     * becomes "No data found". An entry that is not a JSON object, or a null argument, throws; the
     * catch then returns the text built up to that point.
     */
    public String generatePrunedResponseFlattened(JSONObject prunedResponse)
    {
        StringBuilder strBuilder = new StringBuilder();
        try
        {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            for (Object labelObj : prunedResponse.keySet())
            {
                String label = String.valueOf(labelObj);
                JSONObject valueObj = (JSONObject) prunedResponse.get(label);
                String description = valueObj.get("description") != null ? String.valueOf(valueObj.get("description")) : "";
                strBuilder.append(label).append("\n");
                if (StringUtils.isNotNullOrEmpty(description))
                {
                    strBuilder.append(description).append("\n");
                }
                // Convert value to JSON string
                Object value = valueObj.get("data");
                if (value == null)
                {
                    value = "No data found";
                }
                if (value instanceof JSONObject)
                {
                    JSONObject valueJson = (JSONObject) value;
                    value = gson.toJson(valueJson);
                }
                else if (value instanceof JSONArray)
                {
                    JSONArray valueJson = (JSONArray) value;
                    value = gson.toJson(valueJson);
                }
                strBuilder.append(value).append("\n\n");
            }
        }
        catch (Exception e)
        {
            logger.error("Error while generating response txt file. Error: " + e.getMessage());
        }
        return strBuilder.toString();
    }

    /**
     * Context ids are removed before the response is built, so response.json does not contain
     * them. Both response fields are set here, and uploadResponseFiles depends on them.
     */
    public void generateResponses()
    {
        try
        {
            getWorkflowDataStore().removeIdsFromContext();
            setResponse(generateResponseJson());
            setPrunedResponse(generatePrunedResponseJson());
        }
        catch (Exception e)
        {
            logger.error("Error while generating responses", e);
        }
    }

    /**
     * Uploads response.json, response_pruned.txt and response_pruned.json to paths under the
     * execution directory. If generateResponses has not run, response is null, the call below
     * throws, and the catch logs the error so nothing is uploaded.
     */
    public void uploadResponseFiles()
    {
        try
        {
            String prunedRespnoseJsonFlattened = generatePrunedResponseFlattened(getPrunedResponse());
            JSONObject formattedPrunedResponseJson = generateFormattedPrunedResponseJson();
            String responseJsonFilePath = generateFilePath("response.json");
            String prunedResponseFilePath = generateFilePath("response_pruned.txt");
            String prunedResponseJsonFilePath = generateFilePath("response_pruned.json");
            WorkflowFileUploader.uploadResponseFilesToS3(responseJsonFilePath, response.toJSONString(), prunedResponseFilePath, prunedRespnoseJsonFlattened, prunedResponseJsonFilePath, formattedPrunedResponseJson, getS3PreSignedURLInfo(), new LogFormat());
        }
        catch (Exception e)
        {
            logger.error("Error while uploading response files", e);
        }
    }

    /**
     * Uses the same source_configs encryption as saveWorkflowState but uploads through
     * uploadFileToS3. Context ids are removed first, so the uploaded state does not contain them.
     */
    public void uploadWorkflowStateJson()
    {
        try
        {
            getWorkflowDataStore().removeIdsFromContext();
            JSONObject workflowJson = JsonObjectMapperUtil.getJsonObjectFromObject(this);
            String sourceConfigsStr = ((JSONArray) workflowJson.get("source_configs")).toJSONString();
            String encryptedSourceConfigs = CryptographicUtil.encrypt(sourceConfigsStr);
            workflowJson.put("source_configs", encryptedSourceConfigs);
            String workflowStateFilePath = generateWorkflowStateFilePath();
            WorkflowFileUploader.uploadFileToS3(workflowStateFilePath, workflowJson.toJSONString(), getS3PreSignedURLInfo(), new LogFormat());
        }
        catch (Exception e)
        {
            logger.error("Error while handling workflow_state.json", e);
        }
    }

    public String generateActionResultsKey(State state, Action action)
    {
        return state.getId() + "_" + action.getId() + "_response";
    }

    /**
     * Calls errorAllActions on every state; it reads the stateMachine field directly, so a
     * workflow loaded without a state machine throws here.
     */
    public void failAllStates()
    {
        for (State state : stateMachine.getStates())
        {
            state.errorAllActions();
        }
    }

}
