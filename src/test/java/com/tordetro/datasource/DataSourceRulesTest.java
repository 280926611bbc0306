package com.tordetro.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.tordetro.dataSource.CsvOrTextFileDataSource;
import com.tordetro.dataSource.DataSource;
import com.tordetro.dataSource.DatabricksSource;
import com.tordetro.dataSource.MySqlDataSource;
import com.tordetro.dataSource.PostgreSQLDataSource;
import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.connection.GenericWorkflowSourceConfig;
import com.tordetro.model.connection.RestConnectionConfig;
import com.tordetro.model.connection.SnowflakeConnectionConfig;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** The rules the source actions rest on: config type mapping, the factory, URLs and QueryExecutor's results. */
class DataSourceRulesTest {

    /**
     * JUnit makes a new test instance for each method by default, so each test gets its own
     * factory.
     */
    private final DataSourceFactory factory = new DataSourceFactory();

    /**
     * json-simple returns whole numbers as Long, which is why the CSV check expects 1L rather than
     * 1. A text that is not a JSON object fails on the cast.
     */
    private static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    /**
     * extra is spliced in just before the closing brace, so it must start with a comma; for
     * example ",\"runQuery\":\"select 1\"" adds one key.
     */
    private static JSONObject postgres(String extra) {
        return json("{\"source_type\":\"PSQ\",\"host\":\"127.0.0.1\",\"port\":\"5432\",\"db_name\":\"tordetro\","
                + "\"db_login\":\"tordetro\",\"db_password\":\"tordetro\"" + extra + "}");
    }

    @Test
    void configTypesMapToTheirClassesAndGenericKeysSurvive() {
        // The lower-case codes "sfn" and "rest" are accepted here, alongside the upper-case "CSV"
        // below.
        assertThat(ConnectionConfigFactory.createFromJson(json("{\"source_type\":\"sfn\"}"))).isInstanceOf(SnowflakeConnectionConfig.class);
        assertThat(ConnectionConfigFactory.createFromJson(json("{\"source_type\":\"rest\"}"))).isInstanceOf(RestConnectionConfig.class);
        // CSV has no dedicated config class, so it falls to GenericWorkflowSourceConfig. That
        // class keeps keys it does not know, such as fileSystemPath and n, and toJsonObject gives
        // them back.
        BaseConnectionConfig csv = ConnectionConfigFactory.createFromJson(json("{\"source_type\":\"CSV\",\"fileSystemPath\":\"/in\",\"n\":1}"));
        assertThat(csv).isInstanceOf(GenericWorkflowSourceConfig.class);
        assertThat(ConnectionConfigFactory.toJsonObject(csv)).containsEntry("fileSystemPath", "/in").containsEntry("n", 1L)
                .containsEntry("source_type", "CSV");
        // An unknown code throws, and the message names the code. A missing source_type throws a
        // different message.
        assertThatThrownBy(() -> ConnectionConfigFactory.createFromJson(json("{\"source_type\":\"XYZ\"}")))
                .hasMessageContaining("Unsupported source type: XYZ");
        assertThatThrownBy(() -> ConnectionConfigFactory.createFromJson(json("{}"))).hasMessageContaining("source_type is required");
    }

    @Test
    void factoryPicksTheClassForACodeAndNullForAnUnknownOne() {
        LogFormat log = new LogFormat();
        // The factory also accepts a lower-case code.
        assertThat(factory.getDataSource("psq", postgres(""), false, log)).isInstanceOf(PostgreSQLDataSource.class);
        assertThat(factory.getDataSource("DBS", json("{\"source_type\":\"DBS\",\"host\":\"h\"}"), false, log)).isInstanceOf(DatabricksSource.class);
        // The CSV URL keeps only the directory of fileSystemPath: "/in/a.csv" becomes
        // "jdbc:relique:csv:/in".
        assertThat(factory.getDataSource("CSV", json("{\"source_type\":\"CSV\",\"fileSystemPath\":\"/in/a.csv\"}"), false, log))
                .isInstanceOfSatisfying(CsvOrTextFileDataSource.class, csv -> assertThat(csv.getURL()).isEqualTo("jdbc:relique:csv:/in"));
        // Unlike ConnectionConfigFactory, the factory returns null for an unknown or null code
        // instead of throwing, so callers must check for null.
        assertThat(factory.getDataSource("XYZ", json("{\"source_type\":\"XYZ\"}"), false, log)).isNull();
        assertThat(factory.getDataSource((String) null, new JSONObject(), false, log)).isNull();
    }

    @Test
    void typedConfigGivesAWorkingSourceWithItsOptionalParams() throws Exception {
        // RuleExecutionService's path: a typed config, turned back into JSON; optional_params reach the URL.
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(
                postgres(",\"optional_params\":[{\"key\":\"ApplicationName\",\"value\":\"dsrcapp\"}]"));
        // This overload takes the typed config rather than a code and raw JSON.
        DataSource source = factory.getDataSource(config, false, new LogFormat());
        try {
            source.connect();
            // The server reports application_name as dsrcapp only if the ApplicationName optional
            // param made it into the connection URL.
            assertThat(source.performTestConnection("select current_setting('application_name') as app").get(0))
                    .containsEntry("app", "dsrcapp");
        } finally {
            // Disconnecting in finally releases the connection even when the assertion fails.
            source.disconnect();
        }
    }

    @Test
    void mySqlUrlTakesSslSettingsAndTimeoutDefaults() {
        MySqlDataSource ssl = new MySqlDataSource(json("{\"source_type\":\"MSQ\",\"host\":\"db\",\"port\":\"3306\","
                + "\"schema_names\":\"s\",\"use_ssl\":true,\"require_ssl\":true}"), false, new LogFormat());
        // With both SSL flags set, the URL is host:port/schema_names plus SSL parameters with
        // empty trust store values. The timeouts fall back to connectTimeout=10000 and
        // socketTimeout=600000.
        assertThat(ssl.getURL()).isEqualTo("jdbc:mysql://db:3306/s?useSSL=true&requireSSL=true&verifyServerCertificate=false"
                + "&trustCertificateKeyStoreUrl=&trustCertificateKeyStorePassword=&connectTimeout=10000&socketTimeout=600000");
        MySqlDataSource given = new MySqlDataSource(json("{\"source_type\":\"MSQ\","
                + "\"connection_string\":\"jdbc:mysql://db/s?connectTimeout=5\"}"), false, new LogFormat());
        // A given connection_string is kept as written. Its own connectTimeout=5 wins, and only
        // the missing socketTimeout is appended, with & because the string already has a query.
        assertThat(given.getURL()).isEqualTo("jdbc:mysql://db/s?connectTimeout=5&socketTimeout=600000");
    }

    @Test
    void optionalParamsSkipOnlyAKeyAlreadySetAndEntriesWithoutAValue() {
        LogFormat log = new LogFormat();
        // The first parameter follows ? and the rest follow &. The ApplicationName entry has no
        // value and is left out of the URL.
        assertThat(factory.getDataSource("PSQ", postgres(",\"optional_params\":[{\"key\":\"sslmode\",\"value\":\"disable\"},"
                + "{\"key\":\"ssl\",\"value\":\"false\"},{\"key\":\"ApplicationName\"}]"), false, log).getURL())
                .isEqualTo("jdbc:postgresql://127.0.0.1:5432/tordetro?sslmode=disable&ssl=false");
        // These four codes share the semicolon-separated URL style. In each, loginTimeout with a
        // null value is dropped, and the other two keep their given order.
        for (String type : List.of("MSS", "ASQ", "SNP", "FWH")) {
            JSONObject config = json("{\"source_type\":\"" + type + "\",\"host\":\"db\",\"port\":\"1433\",\"db_name\":\"sales\","
                    + "\"optional_params\":[{\"key\":\"trustStorePassword\",\"value\":\"pw\"},{\"key\":\"trustStore\",\"value\":\"/ts.jks\"},"
                    + "{\"key\":\"loginTimeout\",\"value\":null}]}");
            // as(type) labels a failure with the code that produced it.
            assertThat(factory.getDataSource(type, config, false, log).getURL()).as(type)
                    .endsWith(";trustStorePassword=pw;trustStore=/ts.jks");
        }
    }

    @Test
    void procedureCallsBindTheArgumentsAsWritten() throws Exception {
        // The procedure is created over a plain JDBC connection before the DataSource is used. The
        // server must accept CREATE OR REPLACE PROCEDURE.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/tordetro", "tordetro", "tordetro")) {
            c.createStatement().execute("CREATE OR REPLACE PROCEDURE dsrc_echo(IN t VARCHAR(20), IN n BIGINT, IN d DECIMAL(5,2)) SELECT t, n, d");
        }
        DataSource maria = factory.getDataSource("MSQ", json("{\"source_type\":\"MSQ\",\"host\":\"127.0.0.1\",\"port\":\"3306\","
                + "\"schema_names\":\"tordetro\",\"db_login\":\"tordetro\",\"db_password\":\"tordetro\"}"), false, new LogFormat());
        try {
            maria.connect();
            // The literals cover three cases: case is preserved, 3000000000 exceeds the int range,
            // and the string '-1.5' must be coerced to DECIMAL(5,2).
            maria.prepareCallableStatment(" CALL dsrc_echo('MixedCase', 3000000000, '-1.5')");
            // With null, the prepared call runs with no further bound values.
            ResultSet rs = maria.executeProc(null);
            assertThat(rs.next()).isTrue();
            // BigDecimal equality includes scale, so DECIMAL(5,2) must come back as -1.50, not
            // -1.5.
            assertThat(List.of(rs.getString(1), rs.getLong(2), rs.getBigDecimal(3)))
                    .containsExactly("MixedCase", 3000000000L, new BigDecimal("-1.50"));
        } finally {
            maria.disconnect();
        }
    }

    @Test
    void queryExecutorReportsFailuresUpdatesAndRows() {
        // For an unknown type, the status is "-1", the error is the ConnectionConfigFactory
        // message, and the run JSON is empty rather than null.
        JSONObject unknown = new QueryExecutor(factory, json("{\"source_type\":\"XYZ\",\"runQuery\":\"select 1\"}"), false, null, null).call();
        assertThat(QueryExecutor.getRunStatus(unknown)).isEqualTo("-1");
        assertThat(QueryExecutor.getRunError(unknown)).isEqualTo("Unsupported source type: XYZ");
        assertThat(QueryExecutor.getRunJson(unknown)).isEmpty();

        JSONObject broken = postgres(",\"runQuery\":\"select * from dsrc_no_such_table\"");
        assertThat(QueryExecutor.checkRunStatus(new QueryExecutor(factory, broken, false, null, null).call())).isFalse();
        // The error is read from the input object itself, so call() records the failure in the
        // JSON it was given.
        assertThat(QueryExecutor.getRunError(broken)).contains("dsrc_no_such_table");

        // DDL succeeds and reports zero rows affected.
        JSONObject update = new QueryExecutor(factory, postgres(",\"runQuery\":\"create temp table dsrc_t (a int)\""), false, null, null).call();
        assertThat(QueryExecutor.checkRunStatus(update)).isTrue();
        assertThat(QueryExecutor.getRowsAffected(update)).isZero();

        // The quoted label "One" keeps its case in the key order. The row keys come back
        // lower-cased, with values as strings ("1", not 1).
        JSONObject rows = new QueryExecutor(factory, postgres(",\"runQuery\":\"select 1 as \\\"One\\\", 'b' as two\""), false, null, null).call();
        assertThat(QueryExecutor.getRunJson(rows)).containsExactly(json("{\"one\":\"1\",\"two\":\"b\"}"));
        assertThat(QueryExecutor.getKeyOrders(rows)).isEqualTo("[\"One\",\"two\"]");
    }
}
