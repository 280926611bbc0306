/*
 * Runs a built-in data-processing step chosen by function name: it either extracts a MAC address
 * from CRM data or turns a value referenced in the workflow into key/value pairs. execute checks
 * the name and resolves function_params against the workflow, then dispatches to extractMacAddress
 * or convertToArray. extractMacAddress reads crm_data through getCrmDataFromFunctionParams. When
 * extraction fails, it marks the workflow ERRORED, fails every state and saves the workflow
 * instead of throwing. convertToArray fetches the value named by source_mapping, parses it and
 * flattens JSON arrays given in either Gson or json-simple form.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.GsonToJsonSimpleConverter;
import com.tordetro.util.json.JsonFlattener;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.MacAddressExtractor;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonArray;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataProcessorAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(DataProcessorAction.class);

    @JsonProperty("function")
    protected String function;
    @JsonProperty("function_params")
    protected Map<String, Object> functionParams;

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public Map<String, Object> getFunctionParams() {
        return functionParams;
    }

    public void setFunctionParams(Map<String, Object> functionParams) {
        this.functionParams = functionParams;
    }


    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, org.json.simple.JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception {
        String response = null;
        logger.debug("DataProcessorAction.execute | action_id={} | function={} | function_params={}",
                getId(), getFunction(), getFunctionParams());
        try {
            if (!StringUtils.isNotNullOrEmpty(getFunction())) {
                throw new Exception("For " + state.getId() + "." + id + ", function is empty or null.");
            }

            // A name that matches no case falls through without error, so the method returns null.
            // A null name cannot reach the switch, because the check above throws first.
            switch (getFunction()) {
                case "EXTRACT_MAC_ADDRESS":
                    logger.info("Extracting mac address.");
                    response = extractMacAddress(workflow, resolveFunctionParams(workflow), tordeTroProperties);
                    break;
                case "CONVERT_TO_ARRAY":
                    response = convertToArray(workflow, resolveFunctionParams(workflow));
                    break;
            }
        }
        catch (Exception e){
            logger.error("Error while executing data processor action", e);
            throw e;
        }
        return response;
    }

    public Map<String, Object> resolveFunctionParams(Workflow workflow){
        return DynamicParamExtractor.resolveMap(functionParams, workflow);
    }

    /**
     * crm_data may arrive as a JSON string, which is parsed, or as an object, which is cast. A
     * missing key gives null through the cast. A parse or cast failure is only logged and leaves
     * the empty object created above, as does a null parameter map.
     */
    public org.json.simple.JSONObject getCrmDataFromFunctionParams(Map<String, Object> resolvedFunctionParams){
        org.json.simple.JSONObject crmData = new org.json.simple.JSONObject();

        try {
            Object crmDataObj = resolvedFunctionParams.get("crm_data");
            if(crmDataObj instanceof String){
                crmData = JsonUtil.parseToJsonObject(String.valueOf(crmDataObj));
            }
            else
                crmData = (org.json.simple.JSONObject) crmDataObj;
        }
        catch (Exception e){
            logger.error("Error while getting CRM Data from Function Params", e);
        }

        return crmData;
    }



    public String extractMacAddress(Workflow workflow, Map<String, Object> resolvedFunctionParams,
                                    TordeTroProperties tordeTroProperties) throws Exception {
        org.json.simple.JSONObject crmData = getCrmDataFromFunctionParams(resolvedFunctionParams);
        String macAddress = null;
        // A null crm_data skips extraction and returns null. An empty object left by a failed
        // parse still goes to the extractor.
        if(crmData!=null) {
             try {
                 macAddress = MacAddressExtractor.extractMacAddress(workflow, crmData);
                 // An empty result is turned into an exception so that it takes the same failure
                 // path as an error thrown by the extractor.
                 if (!StringUtils.isNotNullOrEmpty(macAddress)) {
                     logger.info("No Mac Address found. Exiting...");
                     throw new Exception("No Mac Address found.");
                 }
                 LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "MAC Address: " + macAddress);
                 logger.info("Mac Address extracted: ", macAddress);
             } catch (Exception e){
                 logger.error("Error while getting mac address during workflow execution.", e);
                 LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true, 500);
                 workflow.getStateMachine().setCurrentExecutionState("ERRORED");
                 workflow.failAllStates();  // Update the statuses of all nodes as Failed
                 workflow.saveWorkflowState(tordeTroProperties);
             }
        }
        else{
            logger.info("Unable to get MAC Address because webhook payload is null or empty.");
        }
        return macAddress;
    }

    public String convertToArray(Workflow workflow, Map<String, Object> resolvedFunctionParams) throws Exception {
        String response = null;

        try {
            // String.valueOf turns a missing source_mapping into the text "null", and that text is
            // then passed to the extractor.
            String sourceMapping = String.valueOf(resolvedFunctionParams.get("source_mapping"));
            String extractedVal = DynamicParamExtractor.fetchDynamicParam(workflow, sourceMapping);
            // An empty extraction stops here with an exception, so the parsing below always
            // receives non-empty text.
            if(StringUtils.isNullOrEmpty(extractedVal)){
                throw new Exception("Could not extract object defined in source mapping: "+sourceMapping);
            }
            Object parsedValue = JsonUtil.parseToJson(extractedVal);
            Object value = JsonUtil.parseToJson(extractedVal);
            logger.info("Value instanceof:", value != null ? value.getClass() : null);
            // Gson arrays are first converted to json-simple arrays because the flattener takes a
            // json-simple JSONArray, while json-simple arrays go to it directly. Any other parsed
            // value, such as an object, is returned as its string form without changes.
            if (value != null && value instanceof JsonArray) {
                value = GsonToJsonSimpleConverter.convertGsonArrayToSimpleArray((JsonArray) value);
                logger.info("Converting GSON Array to KEY VAL Pairs.");
                value = JsonFlattener.convertJsonArrayToKeyValPairs((JSONArray) value);
            } else if (value != null && value instanceof JSONArray) {
                logger.info("Converting JSON Array to Key Val Pairs.");
                value = JsonFlattener.convertJsonArrayToKeyValPairs((JSONArray) value);
            }
            if (value != null) {
                response = String.valueOf(value);
            } else {
                // parsedValue comes from an identical parse of the same text and serves as the
                // fallback when value is null.
                if (parsedValue != null) {
                    response = String.valueOf(parsedValue);
                }
                logger.error("Could not extract object defined in source mapping: ", sourceMapping);
            }
        } catch (Exception e) {
            logger.error("Error while converting to array", e);
            throw e;
        }

        return response;
    }

}
