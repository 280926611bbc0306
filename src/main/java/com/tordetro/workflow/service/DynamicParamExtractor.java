/*
 * Resolves "$$." and "$$$." path expressions against a running workflow. A prefix picks the
 * target: the data store, its outputs, or the workflow itself. The target is serialized to JSON
 * and the rest of the path is looked up with JsonExtractor.findAttr. fetchDynamicParam is the
 * single entry point behind the Python-literal variant, the template resolver, the recursive map
 * resolver and the output-mapping generator. The output-mapping generator expands "[]" paths into
 * JSON arrays, using getArrayJsonLength to size them. Serialization holds the target's monitor and
 * is retried on transient exceptions.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.json.JsonExtractor;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Workflow;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.parser.ParseException;

public class DynamicParamExtractor {
    private static final CustomLogger logger = CustomLogger.getLogger(DynamicParamExtractor.class);
    /**
     * Counts every attempt, the first included. With the 10 ms backoff below, a fully failing
     * lookup sleeps at most twice, about 20 ms in all.
     */
    private static final int DYNAMIC_PARAM_MAX_ATTEMPTS = 3;
    /**
     * Fixed pause between attempts. It does not grow from one attempt to the next.
     */
    private static final long DYNAMIC_PARAM_RETRY_BACKOFF_MILLIS = 10L;

    /**
     * Rewrites the JSON literals null, true and false to their Python spellings. A null result
     * from fetchDynamicParam is returned as null.
     */
    public static String fetchPythonFriendlyDynamicParam(Workflow workflow, String mappingVal) {
        String dynamicParam =  DynamicParamExtractor.fetchDynamicParam(workflow, mappingVal);
        if (dynamicParam == null) {
            return null;
        }
        String pythonFriendlyJson = toPythonLiterals(dynamicParam);
        return pythonFriendlyJson;
    }

    /**
     * For a bare scalar, only an exact null, true or false is rewritten, and the trimmed word is
     * returned, so " true " becomes "True". Any other scalar comes back untouched with its
     * whitespace, so " 42 " stays " 42 ". Objects and arrays are handed whole to JsonUtil.
     */
    private static String toPythonLiterals(String json) {
        String trimmed = json.trim();
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            String literal = pythonLiteral(trimmed);
            return literal.equals(trimmed) ? json : literal;
        }
        return JsonUtil.convertToPythonFriendlyJson(json);
    }

    /**
     * Case-sensitive, so "TRUE" or "Null" are returned unchanged.
     */
    private static String pythonLiteral(String word) {
        switch (word) {
            case "null": return "None";
            case "true": return "True";
            case "false": return "False";
            default: return word;
        }
    }

    /**
     * Returns null for null input, for a missing attribute and for any lookup failure. A value
     * without a recognised prefix is returned exactly as given, untrimmed, so literal mapping
     * values pass straight through.
     */
    public static String fetchDynamicParam(Workflow workflow, String mappingVal) {

        if (workflow == null || mappingVal == null) {
            logger.error("Invalid null input provided.");
            return null;
        }

        String trimmedVal = mappingVal.trim();

        // A null target here means the value is not a dynamic reference, so the original string is
        // returned instead of being resolved.
        Object objToParse = determineTargetObject(workflow, trimmedVal);
        if (objToParse == null) {
            return mappingVal;
        }

        // Only the "$$." or "$$$." marker is removed. "$$.context.execution_id" becomes
        // "context.execution_id", which is then looked up inside the serialized data store.
        trimmedVal = trimPrefix(trimmedVal);
        return extractJsonAttribute(objToParse, trimmedVal);
    }

    /**
     * "$$.context." has to be tested before "$$.", because every "$$.context." value also starts
     * with "$$.". "$$$." never matches "$$.", since its third character is '$', not '.'.
     */
    private static Object determineTargetObject(Workflow workflow, String mappingVal) {
        if (mappingVal.startsWith("$$.context.")) {
            return workflow.getWorkflowDataStore();
        } else if (mappingVal.startsWith("$$.")) {
            return workflow.getWorkflowDataStore().getOutputs();
        } else if (mappingVal.startsWith("$$$.")) {
            return workflow;
        } else {
            return null;
        }
    }

    /**
     * Strips 3 characters for "$$." and 4 for "$$$.". Any other input is returned unchanged.
     */
    private static String trimPrefix(String mappingVal) {
        if (mappingVal.startsWith("$$.")) {
            return mappingVal.substring(3);
        } else if (mappingVal.startsWith("$$$.")) {
            return mappingVal.substring(4);
        }
        return mappingVal;
    }

    /**
     * Each attempt re-serializes the whole target object. A missing attribute returns null at
     * once, without a retry. Only the three exception types in the first catch lead to another
     * attempt; any other exception returns null immediately.
     */
    private static String extractJsonAttribute(Object objToParse, String attributePath) {
        Exception lastException = null;

        for (int attempt = 1; attempt <= DYNAMIC_PARAM_MAX_ATTEMPTS; attempt++) {
            try {
                String jsonString;
                // Serializing under the object's monitor keeps it from running at the same time as
                // other code that locks the same instance.
                synchronized (objToParse) {
                    jsonString = JsonObjectMapperUtil.getJsonStringFromObject(objToParse);
                }
                JsonElement jsonElement = JsonParser.parseString(jsonString);
                Object fetchedAttr = JsonExtractor.findAttr(jsonElement, attributePath);

                if (fetchedAttr == null) {
                    logger.info("Attribute", attributePath,  "not found.");
                    return null;
                }
                // The found value is turned into text with String.valueOf and then passed through
                // QuoteRemover.removeQuotes before it is returned.
                return QuoteRemover.removeQuotes(String.valueOf(fetchedAttr));
            } catch (ConcurrentModificationException | IllegalStateException | JsonSyntaxException transientEx) {
                lastException = transientEx;
                logger.warn("Transient failure while resolving dynamic parameter (attempt ", attempt,  "/", DYNAMIC_PARAM_MAX_ATTEMPTS,  "). Param: ", attributePath,  " ExceptionType: ", transientEx.getClass().getSimpleName(),  " Error: ", transientEx.getMessage());

                // The pause happens only between attempts, never after the last one.
                if (attempt < DYNAMIC_PARAM_MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(DYNAMIC_PARAM_RETRY_BACKOFF_MILLIS);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying. Control falls through to
                        // the failure log and a null result.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("Error while fetching dynamic parameter from state machine. Param: "  + attributePath + " ExceptionType: " + e.getClass().getSimpleName(), e);
                return null;
            }
        }

        // Non-null only when a transient exception ended the last attempt made, whether all
        // attempts were used or an interrupt cut the loop short.
        if (lastException != null) {
            logger.error("Failed to resolve dynamic parameter after retries. Param: ", attributePath,  " ExceptionType: ", lastException.getClass().getSimpleName(),  " Error: ", lastException.getMessage());
        }

        return null;
    }

    /**
     * Matches dynamic tokens like $$.state.status or $$.context.execution_id.
     */
    private static final Pattern TEMPLATE_TOKEN_PATTERN =
            Pattern.compile("\\$\\$\\$?\\.[A-Za-z0-9_.\\[\\]]+");

    /**
     * Replaces dynamic-parameter tokens in a text template (XML, plain text, etc.)
     * using workflow context. Values are XML-escaped so they can be safely
     * embedded into XML/HTML templates. Unresolved tokens are left as-is.
     */
    public static String resolveTemplate(String template, Workflow workflow) {
        if (template == null || workflow == null) {
            return template;
        }
        // Copies the text between matches unchanged and swaps each token for its value. A token
        // stops at the first character outside letters, digits, '_', '.' and brackets, so in
        // "<id>$$.context.execution_id</id>" the match ends before '<'.
        Matcher matcher = TEMPLATE_TOKEN_PATTERN.matcher(template);
        StringBuilder result = new StringBuilder();
        int lastEnd = 0;
        while (matcher.find()) {
            result.append(template, lastEnd, matcher.start());
            String token = matcher.group();
            String resolvedValue = fetchDynamicParam(workflow, token);
            // A null result means the value was not found or the lookup failed. In both cases the
            // raw token stays in the output.
            result.append(resolvedValue != null ? xmlEscape(resolvedValue) : token);
            lastEnd = matcher.end();
        }
        // Adds the text after the last match. With no match, lastEnd is 0 and the whole template
        // is copied.
        result.append(template.substring(lastEnd));
        return result.toString();
    }

    private static String xmlEscape(String value) {
        // '&' must be replaced first. Otherwise the '&' inside "&lt;" and the other entities would
        // be escaped again. Example: "a<b" becomes "a&lt;b".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Always builds a new map, and returns an empty map, never null, for null input. String values
     * are resolved and nested maps are handled recursively. Lists, numbers and other values are
     * copied without looking inside them.
     */
    public static Map<String, Object> resolveMap(Map<String, Object> map, Workflow workflow) {
        Map<String, Object> updatedPayload = new HashMap<>();

        if (map == null || workflow == null) {
            return updatedPayload;
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String stringValue) {
                updatedPayload.put(key, processStringValue(stringValue, workflow));
            } else if (value instanceof Map nestedMap) {
                updatedPayload.put(key, resolveMap(nestedMap, workflow));
            } else {
                updatedPayload.put(key, value);
            }
        }

        return updatedPayload;
    }

    /**
     * Strings without a dynamic prefix are kept as they are. "$$.execution_id" must match exactly
     * to take the branch that creates a new execution ID; any other path is looked up. An
     * unresolved value or any exception keeps the original string.
     */
    private static Object processStringValue(String value, Workflow workflow) {
        try {
            if (!isDynamicParameter(value)) {
                return value;
            }

            String replacedValue = null;

            if ("$$.execution_id".equals(value)) {
                replacedValue = workflow.getWorkflowDataStore().generateContextExecutionId();
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Execution ID: " + replacedValue);
            } else {
                replacedValue = fetchDynamicParam(workflow, value);
            }

            // JsonUtil.parseToJsonOrReturn turns resolved JSON text into a structure where it can,
            // so nested objects are not stored as quoted strings.
            return replacedValue != null ? JsonUtil.parseToJsonOrReturn(replacedValue) : value;
        } catch (Exception e) {
            logger.error("Error while processing string value when resolving map. Error: "+ e.getMessage(), e);
            return value;
        }
    }

    private static boolean isDynamicParameter(String value) {
        return value.startsWith("$$.") || value.startsWith("$$$.");
    }

    /**
     * Works in three modes. If any string value contains "[]", it builds a JSON array of maps. If
     * any value is a map, it uses resolveMap. Otherwise it resolves each value into one JSON
     * object. Gson's default settings leave out keys whose value resolved to null.
     */
    public static String generateResponseByOutputMapping(Map<String, Object> responseMapping, Workflow workflow, Integer previousArrayIndex, Integer iteration) throws ParseException {
        Map<String, Object> updatedPayload = new HashMap<>();
        boolean containsBrackets = responseMapping.values().stream().filter(obj -> obj instanceof String).anyMatch(s -> String.valueOf(s).contains("[]"));
        boolean containsMap = responseMapping.values().stream().anyMatch(obj -> obj instanceof Map);
        boolean allContainsBrackets = responseMapping.values().stream().filter(obj -> obj instanceof String).allMatch(s -> String.valueOf(s).contains("[]"));
        if (containsBrackets) {
            // The array length is read from the data only when every string value contains "[]".
            // In a mixed mapping, a single element is built and the "[]" is filled with iteration
            // - 1, so iteration must be non-null in that case.
            Integer arrayLength = 1;
            if (allContainsBrackets) {
                arrayLength = getArrayJsonLength(responseMapping, workflow, previousArrayIndex);
            }
            // A null length means the array lookup failed. The method then skips to the end and
            // returns the empty object "{}".
            if (arrayLength != null) {
                List<Map<String, Object>> listOfMap = new ArrayList<>();
                for (int index = 0; index < arrayLength; index++) {
                    updatedPayload = new HashMap<>();
                    for (String key : responseMapping.keySet()) {
                        if (responseMapping.get(key) instanceof String) {
                            String attributePath = String.valueOf(responseMapping.get(key));
                            if (attributePath.contains("[]")) {
                                // Splitting on "[" gives three pieces for two "[]" markers. For
                                // example, "$$.a[].b[].c" with previousArrayIndex 2 and index 0
                                // becomes "$$.a[2].b[0].c". With one marker, "$$.items[].name"
                                // becomes "$$.items[0].name".
                                String[] splittedValue = attributePath.split("\\[");
                                if (splittedValue.length > 2) {
                                    attributePath = splittedValue[0] + "[" + previousArrayIndex + splittedValue[1] + "[" + index + splittedValue[2];
                                } else if (allContainsBrackets) {
                                    attributePath = splittedValue[0] + "[" + index + splittedValue[1];
                                } else {
                                    attributePath = splittedValue[0] + "[" + (iteration - 1) + splittedValue[1];
                                }
                            }
                            String resolvedValue = fetchDynamicParam(workflow, attributePath);
                            updatedPayload.put(key, resolvedValue);
                        } else if (responseMapping.get(key) instanceof Map) {
                            Map<String, Object> nestedMap = (Map) responseMapping.get(key);
                            // A nested map gets the current index as its previousArrayIndex. Its
                            // two-level paths are therefore tied to this outer element. Its JSON
                            // text is parsed back so it nests as an object.
                            String nestedresponse = generateResponseByOutputMapping(nestedMap, workflow, index, iteration);
                            updatedPayload.put(key, JsonUtil.parseToJsonOrReturn(nestedresponse));
                        }
                    }
                    listOfMap.add(updatedPayload);
                }
                return new Gson().toJson(listOfMap);
            }
        } else if (containsMap) {
            updatedPayload = resolveMap(responseMapping, workflow);
        } else {
            for (String key : responseMapping.keySet()) {
                // String.valueOf turns non-string values into text before the lookup. A plain 5 is
                // stored as the string "5", because fetchDynamicParam returns unprefixed values
                // unchanged.
                String resolvedValue = fetchDynamicParam(workflow, String.valueOf(responseMapping.get(key)));
                updatedPayload.put(key, resolvedValue);
            }
        }
        return new Gson().toJson(updatedPayload);
    }

    /**
     * Walks the path of one "[]" mapping value. findAny on a map's values does not fix which one
     * is picked. If a second array level is reached, its size is returned; otherwise the size of
     * the single array is returned. For example, "$$.a[].b[].c" where a[1].b has 4 items and
     * previousArrayIndex is 1 gives 4. Names missing from the JSON are skipped, not treated as
     * errors.
     */
    private static Integer getArrayJsonLength(Map<String, Object> responseMapping, Workflow workflow, Integer previousArrayIndex) {
        Optional<String> stringWithBrackets = responseMapping.values().stream().filter(obj -> obj instanceof String).map(String::valueOf).filter(s -> String.valueOf(s).contains("[]")).findAny();
        int lastArraySize = 0;
        boolean doubleArray = false;
        if (stringWithBrackets.isPresent()) {
            String dynamicString = stringWithBrackets.get().trim();
            try {
                Object objToParse = DynamicParamExtractor.determineTargetObject(workflow, dynamicString);
                dynamicString = trimPrefix(dynamicString);
                String[] keys = dynamicString.split("\\.");
                if (objToParse != null) {
                    // Unlike extractJsonAttribute, there is no lock and no retry here; any failure
                    // ends in the catch below and yields null.
                    JsonElement jsonElement = JsonParser.parseString(JsonObjectMapperUtil.getJsonStringFromObject(objToParse));
                    for (String key : keys) {
                        if (key.contains("[]")) {
                            String[] listKey = key.split("\\[");
                            // Reset on every "[]" key, so when a later array member is missing the
                            // result is 0, not the size of an earlier array. A 0 makes the caller
                            // build an empty array.
                            lastArraySize = 0;
                            if (jsonElement.getAsJsonObject().has(listKey[0])) {
                                jsonElement = jsonElement.getAsJsonObject().get(listKey[0]);
                                if (jsonElement.isJsonArray()) {
                                    lastArraySize = jsonElement.getAsJsonArray().size();
                                    // A second array level, or an empty first array, ends the walk
                                    // and returns its size.
                                    if (doubleArray || lastArraySize == 0)
                                        return lastArraySize;
                                    doubleArray = true;
                                    // If the index is out of range, the walk stays on the array
                                    // itself. A later "[]" key then fails in getAsJsonObject, and
                                    // the catch returns null. A null previousArrayIndex fails here
                                    // the same way.
                                    if (previousArrayIndex < lastArraySize) {
                                        jsonElement = jsonElement.getAsJsonArray().get(previousArrayIndex);
                                    }
                                }
                            }
                        } else if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has(key)) {
                            jsonElement = jsonElement.getAsJsonObject().get(key);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error while fetching json array size from given by dynamic reponse param. Param: " + dynamicString + " Error: " + e.getMessage(), e);
                return null;
            }
        }
        return lastArraySize;
    }
}
