package com.tordetro.workflow.model.Ref;

/**
 * Reference class for action types used in the workflow engine.
 * This class centralizes the definition of action types and provides utility methods.
 * By using this class, developers can reference constants like RefActionType.REST
 * instead of hardcoding strings like "REST".
 */
public class RefActionType {

    public static final String REST = "REST";
    /**
     * Only SOAP 1.1 is recognised; isSoap compares against this exact name.
     */
    public static final String SOAP1_1 = "SOAP1_1";
    public static final String WEBHOOK = "WEBHOOK";
    public static final String JDBC = "JDBC";
    public static final String DATA_PROCESSOR = "DATA_PROCESSOR";
    public static final String LAMBDA_CODE_EXECUTION = "LAMBDA_CODE_EXECUTION";
    public static final String CUSTOM_FUNCTION = "CUSTOM_FUNCTION";

    /**
     * Every check ignores case and gives false for null, so "rest" matches while a missing type
     * matches nothing.
     */
    public static boolean isRest(String actionType) {
        return REST.equalsIgnoreCase(actionType);
    }

    public static boolean isSoap(String actionType) {
        return SOAP1_1.equalsIgnoreCase(actionType);
    }

    public static boolean isJdbc(String actionType) {
        return JDBC.equalsIgnoreCase(actionType);
    }

    public static boolean isWebhook(String actionType) {
        return WEBHOOK.equalsIgnoreCase(actionType);
    }

    public static boolean isDataProcessor(String actionType) {
        return DATA_PROCESSOR.equalsIgnoreCase(actionType);
    }

    public static boolean isLambdaCodeExecution(String actionType) {
        return LAMBDA_CODE_EXECUTION.equalsIgnoreCase(actionType);
    }

    public static boolean isCustomFunction(String actionType) {
        return CUSTOM_FUNCTION.equalsIgnoreCase(actionType);
    }

    /**
     * A type counts as valid only if one of the checks above matches; a new constant stays invalid
     * until its check is added here.
     */
    public static boolean isValidType(String actionType) {
        return isRest(actionType) || isSoap(actionType) || isJdbc(actionType) || isWebhook(actionType)
                || isDataProcessor(actionType) || isLambdaCodeExecution(actionType) || isCustomFunction(actionType);
    }

    public static void main(String[] args) {
        System.out.println(isValidType("DATA_PROCESSOR1"));
    }
}
