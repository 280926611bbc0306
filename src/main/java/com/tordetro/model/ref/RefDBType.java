/*
 * Collects short string codes for each source type, plus static predicates that test a given code
 * against one of them, case-insensitively. The BigQuery, Salesforce, Snowflake, Excel and
 * Excel-in-memory predicates trim first, so " snf " matches but null throws NullPointerException.
 * The rest compare the input as given, so null yields false and surrounding spaces make the match
 * fail. MONGODB, H2 and the two Fabric codes have no predicate.
 */
package com.tordetro.model.ref;

public class RefDBType {
    public final static String EXCEL = "EXC";
    public final static String EXCEL_IN_MEMORY = "EXP";
    public final static String ORACLE = "ORC";
    public final static String CSV = "CSV";
    public final static String MSSQL = "MSS";
    public final static String ASQ = "ASQ";
    public final static String SYNAPSE = "SNP";
    public final static String SAP = "SAP";
    public final static String MYSQL = "MSQ";
    public final static String DB2 = "DB2";
    public final static String SALESFORCE = "SLF";
    public final static String DYNAMO_DB = "DYN";
    public final static String SNOWFLAKE = "SNF";
    public final static String GCP_BQ = "GBQ";
    public final static String DATABRICKS = "DBS";
    public final static String AMAZON_S3 = "AS3";
    /**
     * Differs from SNOWFLAKE ("SNF") only in letter order, and isSnowflake accepts only "SNF".
     */
    public final static String SNOWFLAKE_NATIVE = "SFN";
    public final static String POSTGRESQL = "PSQ";
    public final static String MONGODB = "MDB";
    public final static String NETEZZA = "NTZ";
    /**
     * This is the only two-character code; every other constant here has three characters.
     */
    public final static String H2 = "H2";
    public final static String AZURE_FABRIC_WAREHOUSE = "FWH";
    public final static String AZURE_FABRIC_LAKEHOUSE = "FLH";

    public final static String REST = "RST";
    public final static String SOAP = "SOP";

    /**
     * Trims before comparing, so "gbq " and "GBQ" both match, while a null argument throws from
     * trim instead of returning false.
     */
    public static boolean isGoogleBigQuery(String dbType) {
        return GCP_BQ.equalsIgnoreCase(dbType.trim());
    }

    public static boolean isSalesforce(String dbType) {
        return SALESFORCE.equalsIgnoreCase(dbType.trim());
    }

    public static boolean isSnowflake(String dbType) {
        return SNOWFLAKE.equalsIgnoreCase(dbType.trim());
    }

    public static boolean isExcel(String dbType) {
        return EXCEL.equalsIgnoreCase(dbType.trim());
    }

    public static boolean isExcelInMemorySource(String dbType) {
        return EXCEL_IN_MEMORY.equalsIgnoreCase(dbType.trim());
    }

    /**
     * From here on there is no trim: equalsIgnoreCase returns false for null, and " CSV" does not
     * match because the leading space stays.
     */
    public static boolean isCSV(String dbType) {
        return CSV.equalsIgnoreCase(dbType);
    }

    public static boolean isSynapse(String dbType) {
        return SYNAPSE.equalsIgnoreCase(dbType);
    }

    public static boolean isOracle(String dbType) {
        return ORACLE.equalsIgnoreCase(dbType);
    }

    public static boolean isMSSql(String dbType) {
        return MSSQL.equalsIgnoreCase(dbType);
    }

    public static boolean isASQ(String dbType) {
        return ASQ.equalsIgnoreCase(dbType);
    }

    public static boolean isMySql(String dbType) {
        return MYSQL.equalsIgnoreCase(dbType);
    }

    public static boolean isSap(String dbType) {
        return SAP.equalsIgnoreCase(dbType);
    }

    public static boolean isDB2(String dbType) {
        return DB2.equalsIgnoreCase(dbType);
    }

    public static boolean isDynamoDB(String dbType) {
        return DYNAMO_DB.equalsIgnoreCase(dbType);
    }

    public static boolean isAmazonS3(String dbType) {
        return AMAZON_S3.equalsIgnoreCase(dbType);
    }

    public static boolean isSnowflakeNative(String dbType) {
        return SNOWFLAKE_NATIVE.equalsIgnoreCase(dbType);
    }

    public static boolean isDatabricks(String dbType) {
        return DATABRICKS.equalsIgnoreCase(dbType);
    }

    public static boolean isPostgreSQL(String dbType) {
        return POSTGRESQL.equalsIgnoreCase(dbType);
    }

    public static boolean isNetezza(String dbType) {
        return NETEZZA.equalsIgnoreCase(dbType);
    }

    public static boolean isRest(String dbType) {
        return REST.equalsIgnoreCase(dbType);
    }

    public static boolean isSoap(String dbType) {
        return SOAP.equalsIgnoreCase(dbType);
    }
}
