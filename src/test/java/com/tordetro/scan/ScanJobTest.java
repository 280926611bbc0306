package com.tordetro.scan;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.schedule.JobExecutorService;
import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** Scan jobs against PostgreSQL and MariaDB schemas: polled, or sent as scan-job-exec, catalogued and profiled. */
class ScanJobTest extends StandInTestBase {


    /**
     * Used to start one scan poll on demand in the tests that write to scan-jobs.
     */
    @Autowired
    JobExecutorService jobExecutorService;

    @BeforeAll
    static void schemas() throws Exception {
        // Creates the data once for all tests: scan_orders has three rows, one with a null amount,
        // and scan_skip is empty; drop-then-create lets reruns start fresh.
        sql(PG, "drop schema if exists scanjob cascade", "create schema scanjob",
                "create table scanjob.scan_orders(id int, amount numeric(8,2), status varchar(10), ordered_on date)",
                "insert into scanjob.scan_orders values (1, 10.5, 'OPEN', '2024-01-01'), (2, 99, 'SHIPPED', '2024-02-15'),"
                        + " (3, null, 'OPEN', '2024-03-01')",
                "create table scanjob.scan_skip(id int)");
        // scan_items holds nut twice and bolt once, the counts the MariaDB test checks.
        sql(MARIA, "drop database if exists scanjob", "create database scanjob",
                "create table scanjob.scan_items(id int, name varchar(20))",
                "insert into scanjob.scan_items values (1, 'bolt'), (2, 'nut'), (3, 'nut')");
    }


    @Test
    void polledScanIsCataloguedProfiledAndUploaded() throws Exception {
        JSONObject scan = pgScan("scan-poll");
        Files.writeString(standIn.workdir().resolve("scan-jobs/scan-poll.json"), scan.toJSONString());
        jobExecutorService.runForScanJobs();
        JSONObject end = awaitReturn("scan-poll");
        assertThat(end.get("status")).isEqualTo("SUCCESS");
        String exec = (String) scan.get("execution_id");
        JSONObject orders = input(exec, "scanjob_scan_orders");
        // row_count comes back as the string "3", not a number.
        assertThat(orders.get("row_count")).isEqualTo("3");
        JSONObject status = profile(orders, "status");
        // OPEN appears twice and SHIPPED once; the pattern template turns each letter into A,
        // giving AAAA for OPEN and AAAAAAA for SHIPPED.
        assertThat(((JSONObject) status.get("cat_stats")).get("categories")).isEqualTo(Map.of("OPEN", 2L, "SHIPPED", 1L));
        assertThat(((JSONObject) status.get("pattern_stats")).get("patterns")).isEqualTo(Map.of("AAAA", 2L, "AAAAAAA", 1L));
        JSONObject amount = profile(orders, "amount");
        // Only row 3 has a null amount.
        assertThat(((JSONObject) amount.get("general_stats")).get("n_missing")).isEqualTo(1L);
        // amount has two non-null values, 10.5 and 99, and two histogram buckets are expected from
        // them.
        assertThat((Map<?, ?>) ((JSONObject) amount.get("num_stats")).get("histograms")).hasSize(2);
        assertThat((Map<?, ?>) ((JSONObject) profile(orders, "ordered_on").get("num_stats")).get("histograms")).isNotEmpty();
        assertThat(uploaded(exec, "scanjob_scan_orders_input.json")).isTrue();
        assertThat(uploaded(exec, "scanjob_scan_orders_sample_data.json.gz")).isTrue();
        // The empty scan_skip table still gets its input file uploaded.
        assertThat(uploaded(exec, "scanjob_scan_skip_input.json")).isTrue();
        // A plain-text copy of the sample also stays in the local scan_output folder next to the
        // uploaded gzip.
        assertThat(Files.readString(Paths.get("scan_output", exec, "scanjob_scan_orders_sample_data.json"))).contains("SHIPPED");
    }

    @Test
    void onPremMariaDbScanWhoseMetadataComesLaterAsScanJobExec() throws Exception {
        awaitConnected();
        JSONObject scan = mariaScan("scan-later");
        scan.put("standin_reply_later", true);
        // is_on_prem_saws true selects the on-premises handling that the checks below depend on.
        scan.put("connector_details", JSONValue.parse("{\"is_on_prem_saws\": true}"));
        Files.writeString(standIn.workdir().resolve("scan-jobs/scan-later.json"), scan.toJSONString());
        jobExecutorService.runForScanJobs();
        assertThat(awaitReturn("scan-later").get("status")).isEqualTo("SUCCESS");
        String exec = (String) scan.get("execution_id");
        JSONObject items = input(exec, "scanjob_scan_items");
        assertThat(((JSONObject) profile(items, "name").get("cat_stats")).get("categories")).isEqualTo(Map.of("bolt", 1L, "nut", 2L));
        // On an on-premises gateway the sample stays here, encrypted, and /scan/sample-data gives it back.
        Path sample = Paths.get("scan_output", exec, "scanjob_scan_items_sample_data.json");
        assertThat(Files.readString(sample)).doesNotContain("bolt");
        assertThat(uploaded(exec, "scanjob_scan_items_sample_data.json.gz")).isFalse();
        assertThat(uploaded(exec, "scanjob_scan_items_input.json")).isTrue();
        // The endpoint takes the x-api-key header and the local file path, and its body must show
        // bolt again as a JSON value.
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-api-key", "local-api-key");
        assertThat(rest.exchange("/scan/sample-data?filePath={p}", HttpMethod.GET, new HttpEntity<>(headers), String.class,
                sample.toString()).getBody()).contains("\"name\":\"bolt\"");
    }

    @Test
    @SuppressWarnings("unchecked")
    void smartScanSkipsExcludedTablesAndColumnsAndTheDetailsOfUnchangedTables() throws Exception {
        JSONObject scan = pgScan("scan-exclude");
        ((JSONObject) scan.get("queries_template")).put("base_table_profile",
                "select count(*) as row_count, '2024-05-01 10:00' as last_modified from $CHANGEMETABLE$");
        // The last_modified key is upper case while the excluded names are lower case, yet the
        // test expects scan_orders to match as unchanged.
        scan.put("smart_scan", JSONValue.parse("{\"enabled\": true, \"excluded_tables\": [\"scanjob.scan_skip\"],"
                + " \"excluded_columns\": {\"scanjob.scan_orders\": [\"amount\"]},"
                + " \"last_modified\": {\"SCANJOB.SCAN_ORDERS\": \"2024-05-01 10:00\"}}"));
        // This scan-job-exec carries a presigned URL to its metadata.
        Files.writeString(standIn.workdir().resolve("s3/scan-exclude.json"), scan.toJSONString());
        JSONObject action = envelope(scan);
        action.put("type", "URL");
        action.put("message", standIn.baseUrl() + "/s3/scan-exclude.json");
        standIn.queue(action);
        assertThat(awaitReturn("scan-exclude").get("status")).isEqualTo("SUCCESS");
        String exec = (String) scan.get("execution_id");
        // An excluded table gets no input file at all.
        assertThat(Paths.get("scan_output", exec, "scanjob_scan_skip_input.json")).doesNotExist();
        JSONObject orders = input(exec, "scanjob_scan_orders");
        // amount is dropped from cols while the other columns stay.
        assertThat((Map<String, ?>) orders.get("cols")).doesNotContainKey("amount").containsKey("status");
        JSONObject status = profile(orders, "status");
        // The unchanged table still gets base counts, three rows here, but its category details
        // are left empty.
        assertThat(((JSONObject) status.get("general_stats")).get("n_count")).isEqualTo(3L);
        assertThat((Map<?, ?>) ((JSONObject) status.get("cat_stats")).get("categories")).isEmpty();
    }

    @Test
    void queryLogIsCrawledAndUploaded() throws Exception {
        JSONObject scan = pgScan("scan-qrylog");
        // A template with CRLF line ends, as one written on Windows.
        catalog(scan).put("QRY_LOG", "select datname, usename\r\nfrom pg_stat_activity\r\nwhere datname = '$DATABASE_NAME$'");
        standIn.queue(envelope(scan));
        assertThat(awaitReturn("scan-qrylog").get("status")).isEqualTo("SUCCESS");
        // The query-log file is named after the connection's source_id, 7001.
        Path log = standIn.workdir().resolve("s3/scan/" + scan.get("execution_id") + "/7001_queries.json");
        // The row can only appear if $DATABASE_NAME$ was replaced and the CRLF text still ran.
        assertThat(Files.readString(log)).contains("\"datname\":\"tordetro\"");
    }

    @Test
    void scanWhoseConnectorDetailsLackTheOnPremFlagSucceeds() throws Exception {
        JSONObject scan = pgScan("scan-noflag");
        // connector_details with no is_on_prem_saws key at all; the scan must still succeed and
        // upload its input file.
        scan.put("connector_details", new JSONObject());
        standIn.queue(envelope(scan));
        assertThat(awaitReturn("scan-noflag").get("status")).isEqualTo("SUCCESS");
        assertThat(uploaded((String) scan.get("execution_id"), "scanjob_scan_orders_input.json")).isTrue();
    }

    @Test
    void tableProfilingFailureFailsTheScan() throws Exception {
        JSONObject scan = pgScan("scan-prf-fail");
        // Without category_count, profiling scan_orders fails and the error message must name that
        // table.
        scan.remove("category_count");
        standIn.queue(envelope(scan));
        JSONObject end = awaitReturn("scan-prf-fail");
        assertThat(end.get("status")).isEqualTo("FAILED");
        assertThat((String) end.get("error_message")).contains("scanjob.scan_orders");
    }

    @Test
    void unreachableSourceReportsItsError() throws Exception {
        JSONObject scan = pgScan("scan-down");
        ((JSONObject) scan.get("connection_config")).put("port", "1");
        standIn.queue(envelope(scan));
        JSONObject end = awaitReturn("scan-down");
        assertThat(end.get("status")).isEqualTo("FAILED");
        assertThat((String) end.get("error_message")).contains("TBLS_META").contains("Connection");
    }

    // ---- scan metadata with small real templates ----

    @SuppressWarnings("unchecked")
    static JSONObject pgScan(String jobId) {
        // Schema names are passed already quoted because these templates put $SCHEMA_NAMES$ inside
        // in (...).
        JSONObject scan = scan(jobId, "PSQ", "doublequotes", connection("5432", "'scanjob'"));
        JSONObject templates = (JSONObject) scan.get("queries_template");
        catalog(scan).put("TBLS_META", "select table_schema as table_schem, table_name from information_schema.tables"
                + " where table_schema in ($SCHEMA_NAMES$) order by table_name");
        catalog(scan).put("COLS_META", "select table_schema as table_schem, table_name, column_name as col_name,"
                + " upper(data_type) as type_name, ordinal_position from information_schema.columns where table_schema in ($SCHEMA_NAMES$)");
        // Digits become 9 and letters A, with the g flag replacing every match; the date histogram
        // groups values by month.
        templates.put("profile", profileTemplates("regexp_replace(regexp_replace(cast($CHANGEME$ as text), '[0-9]', '9', 'g'), '[A-Za-z]', 'A', 'g')",
                "select date_trunc('month', $CHANGEME$)::date as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1"));
        return scan;
    }

    @SuppressWarnings("unchecked")
    static JSONObject mariaScan(String jobId) {
        // Backtick escaping and an unquoted schema name, because these templates wrap
        // $SCHEMA_NAMES$ in quotes themselves.
        JSONObject scan = scan(jobId, "MSQ", "backtick", connection("3306", "scanjob"));
        JSONObject templates = (JSONObject) scan.get("queries_template");
        catalog(scan).put("TBLS_META", "select table_schema as table_schem, table_name from information_schema.tables"
                + " where table_schema = '$SCHEMA_NAMES$' order by table_name");
        catalog(scan).put("COLS_META", "select table_schema as table_schem, table_name, column_name as col_name,"
                + " upper(data_type) as type_name, ordinal_position from information_schema.columns where table_schema = '$SCHEMA_NAMES$'");
        // MariaDB's regexp_replace replaces every match without a flag, so the pattern matches the
        // PostgreSQL one.
        templates.put("profile", profileTemplates("regexp_replace(regexp_replace(cast($CHANGEME$ as char), '[0-9]', '9'), '[A-Za-z]', 'A')",
                "select date_format($CHANGEME$, '%Y-%m-01') as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1"));
        return scan;
    }

    @SuppressWarnings("unchecked")
    static JSONObject scan(String jobId, String sourceType, String escapeChar, JSONObject connection) {
        // The nanoTime suffix gives each call a fresh execution id, so output folders from earlier
        // runs are never read.
        String exec = jobId + "-" + System.nanoTime();
        JSONObject scan = new JSONObject();
        scan.put("job_id", jobId);
        scan.put("execution_id", exec);
        scan.put("task_token", "token-" + jobId);
        scan.put("source_type", sourceType);
        scan.put("is_cdata_src", false);
        scan.put("escape_char", escapeChar);
        // tableProfilingFailureFailsTheScan removes category_count to force a profiling failure.
        scan.put("category_count", 50);
        scan.put("pattern_count", 50);
        scan.put("connector_details", JSONValue.parse("{\"is_on_prem_saws\": false}"));
        // Keys must match the upper(data_type) values that COLS_META returns, such as CHARACTER
        // VARYING on PostgreSQL and VARCHAR on MariaDB.
        scan.put("datatype_map", JSONValue.parse("{\"INTEGER\":\"NUM\",\"INT\":\"NUM\",\"NUMERIC\":\"NUM\",\"DECIMAL\":\"NUM\","
                + "\"DATE\":\"DTE\",\"CHARACTER VARYING\":\"STR\",\"VARCHAR\":\"STR\"}"));
        // Uploads go under scan/<exec>/, the folder uploaded checks.
        scan.put("s3_pre_signed_post_url", standIn.presignedPost("scan/" + exec + "/${filename}"));
        scan.put("connection_config", connection);
        JSONObject templates = new JSONObject();
        templates.put("catalog", new JSONObject());
        templates.put("sample_query", "select $COLNAMES$ from $CHANGEMETABLE$ limit 10");
        // The smart-scan test replaces this with a version that also returns last_modified.
        templates.put("base_table_profile", "select count(*) as row_count from $CHANGEMETABLE$");
        scan.put("queries_template", templates);
        return scan;
    }

    @SuppressWarnings("unchecked")
    static JSONObject connection(String port, String schemaNames) {
        JSONObject c = new JSONObject();
        // source_id also names the query-log output file, 7001_queries.json.
        c.put("source_id", "7001");
        c.put("host", "127.0.0.1");
        c.put("port", port);
        c.put("db_login", "tordetro");
        c.put("db_password", "tordetro");
        c.put("db_name", "tordetro");
        c.put("database", "tordetro");
        c.put("schema_names", schemaNames);
        c.put("is_schemas_specified", true);
        return c;
    }

    /** BASE_PRF, categories, patterns and histograms per data type, as ProfileTable fills them in. */
    @SuppressWarnings("unchecked")
    static JSONObject profileTemplates(String pattern, String dateHistogram) {
        // Shared head of every BASE_PRF with total, null and distinct counts; each family appends
        // its own columns and FROM clause.
        String counts = "select count(*) as count_all, sum(case when $CHANGEME$ is null then 1 else 0 end) as count_blanks,"
                + " count(distinct $CHANGEME$) as count_distinct";
        String categories = "select $CHANGEME$ as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by $CHANGEME$";
        JSONObject num = new JSONObject();
        num.put("BASE_PRF", counts + ", min($CHANGEME$) as min_value, max($CHANGEME$) as max_value from $CHANGEMETABLE$");
        num.put("data_profile.cat_stats.categories", categories);
        num.put("data_profile.pattern_stats.patterns", "select " + pattern + " as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1");
        // Buckets each non-null value by stepping from a rounded minimum; with
        // $CHANGEMEROUNDMINVAL$ 10 and $CHANGEMEROUNDINTERVAL$ 50, value 99 gives
        // floor(89/50)*50+10 = 60.
        num.put("data_profile.num_stats.histograms", "select floor(($CHANGEME$ - $CHANGEMEROUNDMINVAL$) / $CHANGEMEROUNDINTERVAL$)"
                + " * $CHANGEMEROUNDINTERVAL$ + $CHANGEMEROUNDMINVAL$ as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$"
                + " where $CHANGEME$ is not null group by 1");
        JSONObject str = new JSONObject();
        // STR adds a count of empty strings and the shortest and longest length.
        str.put("BASE_PRF", counts + ", sum(case when $CHANGEME$ = '' then 1 else 0 end) as count_empty,"
                + " min(length($CHANGEME$)) as min_length, max(length($CHANGEME$)) as max_length from $CHANGEMETABLE$");
        str.put("data_profile.cat_stats.categories", categories);
        // STR reuses the NUM pattern query, DTE has none, and only DTE takes its histogram from
        // the caller.
        str.put("data_profile.pattern_stats.patterns", num.get("data_profile.pattern_stats.patterns"));
        JSONObject dte = new JSONObject();
        dte.put("BASE_PRF", num.get("BASE_PRF"));
        dte.put("data_profile.cat_stats.categories", categories);
        dte.put("data_profile.num_stats.histograms", dateHistogram);
        JSONObject profile = new JSONObject();
        profile.put("NUM", num);
        profile.put("STR", str);
        profile.put("DTE", dte);
        // BOL gets only base counts and categories, stored as an immutable Map rather than a
        // JSONObject.
        profile.put("BOL", Map.of("BASE_PRF", counts + " from $CHANGEMETABLE$", "data_profile.cat_stats.categories", categories));
        return profile;
    }

    static JSONObject catalog(JSONObject scan) {
        // Returns the live catalog object, so puts on it change the scan itself.
        return (JSONObject) ((JSONObject) scan.get("queries_template")).get("catalog");
    }

    @SuppressWarnings("unchecked")
    static JSONObject envelope(JSONObject scan) {
        JSONObject action = new JSONObject();
        action.put("action", "scan-job-exec");
        action.put("type", "JSON");
        action.put("message", scan);
        return action;
    }

    /** The return-control call that ends the scan of this job. */
    static JSONObject awaitReturn(String jobId) throws InterruptedException {
        // Waits up to 90 seconds, polling every 200 ms, and matches on the body's job_id; calls
        // whose body is not a JSON object are skipped.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            for (JSONObject r : standIn.received("resume")) {
                if (r.get("body") instanceof JSONObject body && jobId.equals(body.get("job_id"))) {
                    return body;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no return-control call for " + jobId);
    }

    static JSONObject input(String exec, String table) throws Exception {
        // Input files are named schema_table, for example scanjob_scan_orders_input.json.
        return (JSONObject) JSONValue.parse(Files.readString(Paths.get("scan_output", exec, table + "_input.json")));
    }

    static JSONObject profile(JSONObject input, String column) {
        // Walks cols, then the column, then data_profile; a missing column fails with an exception
        // rather than returning null.
        return (JSONObject) ((JSONObject) ((JSONObject) input.get("cols")).get(column)).get("data_profile");
    }

    static boolean uploaded(String exec, String file) {
        // Only an existing regular file counts as uploaded.
        return Files.isRegularFile(standIn.workdir().resolve("s3/scan/" + exec + "/" + file));
    }
}
