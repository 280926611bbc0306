package com.tordetro.model.connection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Factory class for creating connection configuration objects based on source type.
 * Uses ObjectMapper to deserialize JSON into the appropriate strongly-typed connection config.
 */
public class ConnectionConfigFactory {

    /**
     * One mapper is shared by all calls, since a configured Jackson mapper is safe for concurrent
     * reads. Unknown keys are ignored here as well as by the class annotations.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // getConfigClass matches the type in any case; the type id read from source_type must too.
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES, true);

    /**
     * Creates the appropriate connection config object from a JSONObject.
     * This method determines the source type and deserializes to the correct class.
     *
     * @param connectionJson the JSON object containing connection details
     * @return the appropriate BaseConnectionConfig subclass instance
     * @throws IllegalArgumentException if the JSON is null or source_type is missing
     */
    public static BaseConnectionConfig createFromJson(JSONObject connectionJson) {
        if (connectionJson == null) {
            throw new IllegalArgumentException("Connection JSON cannot be null");
        }

        // A non-string source_type throws ClassCastException here, outside the try, so it is not
        // wrapped.
        String sourceType = (String) connectionJson.get("source_type");
        // An empty string is rejected the same way as a missing key.
        if (sourceType == null || sourceType.isEmpty()) {
            throw new IllegalArgumentException("source_type is required in connection configuration");
        }

        // Anything thrown below reaches the caller as a RuntimeException with the cause attached,
        // including an unsupported source type.
        try {
            String jsonString = connectionJson.toJSONString();
            return createFromJsonString(jsonString, sourceType);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse connection configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the appropriate connection config object from a base64-encoded JSON string.
     *
     * @param base64EncodedConfig the base64-encoded JSON connection config
     * @return the appropriate BaseConnectionConfig subclass instance
     * @throws IllegalArgumentException if the encoded config is null or empty
     */
    public static BaseConnectionConfig createFromBase64(String base64EncodedConfig) {
        if (base64EncodedConfig == null || base64EncodedConfig.isEmpty()) {
            throw new IllegalArgumentException("Base64 encoded config cannot be null or empty");
        }

        try {
            // Bytes are decoded as UTF-8. Invalid base64 also ends in the
            // wrapping RuntimeException.
            String decodedJson = new String(Base64.getDecoder().decode(base64EncodedConfig), StandardCharsets.UTF_8);
            // Parse into JSONObject first, then use createFromJson to get sourceType
            Object parsedJson = JSONValue.parse(decodedJson);
            // Arrays, scalars and unparseable text become an empty object. That object then fails
            // the source_type check and produces a nested message.
            JSONObject jsonObject = parsedJson instanceof JSONObject ? (JSONObject) parsedJson : new JSONObject();
            return createFromJson(jsonObject);
        } catch (Exception e) {
            throw new RuntimeException("Failed to decode and parse base64 connection configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Internal method to create config from JSON string with known source type.
     */
    private static BaseConnectionConfig createFromJsonString(String jsonString, String sourceType) throws Exception {
        // The class comes from the switch below, not from the JsonSubTypes table, so only codes
        // listed in the switch work.
        Class<? extends BaseConnectionConfig> configClass = getConfigClass(sourceType);
        return objectMapper.readValue(jsonString, configClass);
    }

    /**
     * Returns the appropriate connection config class based on source type.
     *
     * @param sourceType the source type code (e.g., "ORC", "MSS", "ASQ")
     * @return the corresponding connection config class
     * @throws IllegalArgumentException if source type is unsupported
     */
    private static Class<? extends BaseConnectionConfig> getConfigClass(String sourceType) {
        // Matching ignores case, so "orc" and "ORC" both map to Oracle. A null type throws
        // NullPointerException.
        switch (sourceType.toUpperCase()) {
            // Oracle
            case "ORC":
                return OracleConnectionConfig.class;

            // Microsoft SQL Server
            case "MSS":
                return MsSqlConnectionConfig.class;

            // Azure SQL Database
            case "ASQ":
                return AzureSqlConnectionConfig.class;

            // MySQL
            case "MSQ":
                return MySqlConnectionConfig.class;

            // PostgreSQL
            case "PSQ":
                return PostgreSqlConnectionConfig.class;

            // IBM Db2
            case "DB2":
                return Db2ConnectionConfig.class;

            // IBM Netezza
            case "NTZ":
                return NetezzaConnectionConfig.class;

            // Azure Synapse
            case "SNP":
                return AzureSynapseConnectionConfig.class;

            // Azure Fabric (Warehouse & Lakehouse)
            case "FWH":
            // Both Fabric codes share one config class.
            case "FLH":
                return AzureFabricConnectionConfig.class;

            // Databricks
            case "DBS":
                return DatabricksConnectionConfig.class;

            // Snowflake, and its native variant
            case "SNF":
            case "SFN":
                return SnowflakeConnectionConfig.class;

            // Amazon S3
            case "AS3":
                return AmazonS3ConnectionConfig.class;

            // MongoDB
            case "MDB":
                return MongoDbConnectionConfig.class;

            // Salesforce
            case "SLF":
                return SalesforceConnectionConfig.class;

            // Google BigQuery
            case "GBQ":
                return BigQueryConnectionConfig.class;

            // DynamoDB
            case "DYN":
                return DynamoDBConnectionConfig.class;

            // H2 Database
            case "H2":
                return H2ConnectionConfig.class;

            // REST APIs
            case "REST":
                return RestConnectionConfig.class;

            // CSV and Excel files, and workflow sources without a typed config
            case "CSV":
            case "EXC":
            case "WORKFLOW_GENERIC":
                return GenericWorkflowSourceConfig.class;

            default:
                throw new IllegalArgumentException("Unsupported source type: " + sourceType +
                    ". Please add a configuration class for this source type.");
        }
    }

    /**
     * Checks if a source type is supported.
     *
     * @param sourceType the source type code
     * @return true if supported, false otherwise
     */
    public static boolean isSourceTypeSupported(String sourceType) {
        // Only IllegalArgumentException becomes false. A null type still throws
        // NullPointerException.
        try {
            getConfigClass(sourceType);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Converts a BaseConnectionConfig back to JSONObject.
     *
     * @param config the connection config object
     * @return JSONObject representation
     */
    public static JSONObject toJsonObject(BaseConnectionConfig config) {
        // Round-trips through a string, so null fields are dropped and the result holds only
        // JSON-simple types. A non-object result becomes an empty object.
        try {
            String jsonString = objectMapper.writeValueAsString(config);
            Object parsed = JSONValue.parse(jsonString);
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert config to JSONObject: " + e.getMessage(), e);
        }
    }
}
