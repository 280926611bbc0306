/*
 * Runs a workflow action by sending a custom function's code to a Python code-execution service
 * and returning the service's raw response text. execute checks that a function name is set, looks
 * the function up on the workflow and hands it to executePythonScript. executePythonScript builds
 * the request body through generatePayloadForPythonService and resolveFunctionParams, turns it
 * into JSON and posts it. The request goes to the configured remote endpoint over TLS when the
 * cloud flag in the properties is set, and otherwise to a loopback service on the configured
 * Python service port, using a timeout taken from the workflow.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.HttpRequestUtil;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.CustomFunction;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class CustomFunctionAction extends Action {

    private static final CustomLogger logger = CustomLogger.getLogger(CustomFunctionAction.class);

    @JsonProperty("function")
    protected String function;

    @JsonProperty("function_call")
    protected String functionCall;

    @JsonProperty("function_params")
    protected Map<String, Object> functionParams;

    /**
     * Remote code-execution endpoint, read only on the cloud branch of executePythonScript; the
     * local branch builds its own URL from the configured port.
     */
    private String pythonCodeExecutionApiUrl;
    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFunctionCall() {
        return functionCall;
    }

    public void setFunctionCall(String functionCall) {
        this.functionCall = functionCall;
    }

    public Map<String, Object> getFunctionParams() {
        return functionParams;
    }

    public void setFunctionParams(Map<String, Object> functionParams) {
        this.functionParams = functionParams;
    }

    public String getPythonCodeExecutionApiUrl() {
        return pythonCodeExecutionApiUrl;
    }

    public void setPythonCodeExecutionApiUrl(String pythonCodeExecutionApiUrl, String pythonServicePort) {
        this.pythonCodeExecutionApiUrl = pythonCodeExecutionApiUrl;
    }

    @Override
    public String execute(Workflow workflow, State state, WorkflowSourceConfig sourceConfig, org.json.simple.JSONObject webhookPayload, TordeTroProperties tordeTroProperties) throws Exception {
        String response = null;
        try {
            // A null or empty function name fails before any lookup, and the message names the
            // state and the action; for state S1 and action A2 it reads "For S1.A2, function is
            // empty or null."
            if (!StringUtils.isNotNullOrEmpty(getFunction())) {
                throw new Exception("For " + state.getId() + "." + id + ", function is empty or null.");
            }
            CustomFunction customFunction = workflow.findCustomFunction(getFunction());
            //call python service and return its response
            response = executePythonScript(workflow, customFunction, tordeTroProperties);

        } catch (Exception e) {
            // Logged and rethrown unchanged, so the caller still receives the RuntimeException
            // that executePythonScript wraps around its own failures.
            logger.error(e);
            throw e;
        }
        return response;
    }

    /**
     * Any failure while building the payload, serialising it or posting it is logged and rethrown
     * as a RuntimeException wrapping the cause, so this method declares no checked exceptions.
     */
    public String executePythonScript(Workflow workflow,CustomFunction customFunction, TordeTroProperties tordeTroProperties){
        String response = null;
        logger.info("Executing python script for function: "+customFunction.getFunction());
        try {
            Map<String, Object> payload = generatePayloadForPythonService(workflow, customFunction, tordeTroProperties);
            String stringifiedPayload = JsonObjectMapperUtil.getJsonStringFromObject(payload);
            logger.debug("executePythonScript | function={} | function_call={} | payload={}",
                    customFunction.getFunction(), getFunctionCall(), stringifiedPayload);

            // One workflow-level timeout serves both branches: it is passed as a long to the TLS
            // requestor and narrowed to an int for the local request.
            long httpTimeoutMillis = findHttpTimeoutMillis(workflow);
            long callStart = System.currentTimeMillis();

            if(tordeTroProperties.isCloudSaws()){
                response = TLSHttpsRequestor.postJsonData(
                        getPythonCodeExecutionApiUrl(), stringifiedPayload, tordeTroProperties, httpTimeoutMillis);
            }
            else {
                String host = "127.0.0.1";
                String pythonServicePort = tordeTroProperties.getPythonServicePort();
                String url = String.format("http://%s:%s/code-execution/python", host, pythonServicePort);
                // Clamping before the cast stops a very large timeout from wrapping to a negative
                // int; for example, 3,000,000,000 ms becomes 2,147,483,647. The same clamped value
                // is then passed twice to sendPostRequest.
                int httpTimeoutMillisInt = (int) Math.min(httpTimeoutMillis, Integer.MAX_VALUE);
                logger.debug("executePythonScript | url={} | timeout_ms={}", url, httpTimeoutMillisInt);
                response = HttpRequestUtil.sendPostRequest(url, stringifiedPayload, httpTimeoutMillisInt, httpTimeoutMillisInt);
            }
            logger.debug("executePythonScript | function={} | duration_ms={} | response={}",
                    customFunction.getFunction(), System.currentTimeMillis() - callStart, response);

        }
        catch (Exception e){
            logger.error("Error while executing python script", e);
            throw new RuntimeException("Error while executing python script", e);
        }
        return response;
    }

    /**
     * The body has four keys: the resolved function_params, the function name, the code fetched
     * from the custom function, and this action's function_call, which is null if it was never
     * set.
     */
    public Map<String, Object> generatePayloadForPythonService(Workflow workflow, CustomFunction customFunction, TordeTroProperties tordeTroProperties){
        Map<String, Object> payload = new HashMap<>();
        payload.put("function_params", resolveFunctionParams(workflow));
        payload.put("function", customFunction.getFunction());
        // The code is downloaded each time a payload is built, because this class keeps no copy of
        // it between calls.
        payload.put("code", customFunction.downloadCode(tordeTroProperties));
        payload.put("function_call", getFunctionCall());
        return payload;
    }

    public Map<String, Object> resolveFunctionParams(Workflow workflow){
        // Resolves the configured parameter map against the workflow through DynamicParamExtractor
        // on every call, so values follow the workflow's data at the time of execution.
        return DynamicParamExtractor.resolveMap(functionParams, workflow);
    }


    public static void main(String args[]){
    }

}
