/*
 * Runs the network analysis action over the websocket, on PostgreSQL tables created in setUp and a
 * local HttpServer reached through the REST template. Each test builds a payload with payload()
 * and adjusts execution_config through config(). It queues the payload with run(), then waits for
 * a resume call or an upload recorded by standIn. Uploaded files are read from standIn's workdir
 * under s3, keyed by "na/<execution id>/...". Each test uses its own execution id, so keys and
 * resume paths do not overlap between tests.
 */
package com.tordetro.networkanalysis;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.tordetro.support.StandInTestBase;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * execute-network-analysis-workflow through the websocket, on PostgreSQL tables of its own and a
 * small local HTTP server behind the REST template; results are read from the stand-in's uploads
 * and resume calls.
 */
class NetworkAnalysisWorkflowTest extends StandInTestBase {

    private static HttpServer api;

    @BeforeAll
    static void setUp() throws Exception {
        // The row for node 'x' has the kpi text a,"b" in region north. Template t2 pulls it in
        // through "node_id in (..., 'x')", which exercises escaping in the JSON output.
        sql(PG, "drop table if exists na_nodes, na_kpis",
                "create table na_nodes (node_id text, region text, priority int)",
                "insert into na_nodes values ('n1','north',1), ('n2','north',2), ('n3','south',1)",
                "create table na_kpis (node_id text, kpi text, val numeric, region text)",
                "insert into na_kpis values ('n1','snr',31.5,'north'), ('n1','ber',0.002,'north'),"
                    + " ('n2','snr',28,'north'), ('n3','snr',40,'south'), ('x','a,\"b\"',1,'north')");
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the node and the raw query. substring(8) drops "/alarms/", so
        // "/alarms/n2" gives "n2" and the query reads "region=north". This shows that both
        // placeholders were substituted.
        api.createContext("/alarms/", ex -> {
            byte[] body = ("[{\"node\":\"" + ex.getRequestURI().getPath().substring(8) + "\",\"query\":\""
                    + ex.getRequestURI().getQuery() + "\"}]").getBytes(StandardCharsets.UTF_8);
            // The length is taken from the encoded bytes, so it matches exactly what is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
    }

    @AfterAll
    static void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        api.stop(0);
    }

    @Test
    void fullRunCollectsEveryTemplatePerNodeAndResumes() throws Exception {
        // ${region} resolves to "north" from execution_config, so the identification step finds n1
        // and n2 but not n3.
        JSONObject payload = payload("na-full-job-901", "select node_id, region from na_nodes where region = '${region}' order by node_id");
        run(payload);
        JSONObject resume = awaitResume("na-full-job-901");
        // 901 appears in the payload only inside the execution id, so the job segment of the
        // resume path comes from that id.
        assertThat(resume.get("path")).isEqualTo("/api/jobs/901/executions/na-full-job-901/resume");
        assertThat(resumeOutput(resume).get("status")).isEqualTo("SAWS_DATA_UPLOADED");

        String prefix = "na/na-full-job-901/";
        assertThat(s3(prefix + "master_nodes_list.json")).contains("\"n1\"", "\"n2\"").doesNotContain("n3");
        assertThat(s3(prefix + "scan_query_output.json")).contains("\"region\":\"north\"");
        // The CSV header comes from the column names, and rows follow "order by kpi": ber before
        // snr for n1.
        assertThat(s3(prefix + "n1/raw/kpi_csv_t1.csv")).isEqualTo("kpi,val\nber,0.002\nsnr,31.5\n");
        // For n2 the JSON file also holds the 'x' row, with its inner quotes escaped.
        assertThat(s3(prefix + "n2/raw/kpi_json_t2.json")).contains("\"kpi\":\"snr\"", "\"kpi\":\"a,\\\"b\\\"\"");
        assertThat(s3(prefix + "n2/raw/alarms_t3.json")).contains("\"node\":\"n2\"", "region=north");
        JSONObject manifest = (JSONObject) JSONValue.parse(s3(prefix + "n1/raw/manifest.json"));
        assertThat(manifest.get("status")).isEqualTo("success");
        // The manifest lists all three templates, t1 to t3.
        assertThat(((JSONArray) manifest.get("templates"))).hasSize(3);
    }

    @Test
    @SuppressWarnings("unchecked")
    void scanOnlyRunUploadsTheScanOutput() throws Exception {
        JSONObject payload = payload("na-scan-job-902",
                "select node_id as entity_key, priority from na_nodes where region = '${region}' order by node_id");
        // With scan_only, the run stops after identification and reports SCAN_DATA_UPLOADED
        // instead of collecting per node.
        config(payload).put("scan_only", true);
        run(payload);
        assertThat(resumeOutput(awaitResume("na-scan-job-902")).get("status")).isEqualTo("SCAN_DATA_UPLOADED");
        JSONObject scan = (JSONObject) JSONValue.parse(s3("na/na-scan-job-902/scan_query_output.json"));
        assertThat(scan.get("status")).isEqualTo("COMPLETE");
        // Two north nodes, n1 and n2, give total_rows 2.
        assertThat(scan.get("total_rows")).isEqualTo(2L);
        assertThat(uploaded("na/na-scan-job-902/n1/")).isFalse();
    }

    @Test
    @SuppressWarnings("unchecked")
    void dryRunUploadsItsResultWithoutResuming() throws Exception {
        // There is no ${region} filter here, so all three nodes match, but sample_limit 2 keeps
        // only n1 and n2. Their priorities give distinct_priorities [1, 2].
        JSONObject payload = payload("na-dry-job-903", "select node_id, priority from na_nodes order by node_id");
        JSONObject dryRun = new JSONObject();
        dryRun.put("sample_limit", 2);
        config(payload).put("scan_only", true);
        config(payload).put("dry_run", dryRun);
        run(payload);
        // A dry run sends no resume, so completion is detected through its upload.
        JSONObject result = (JSONObject) JSONValue.parse(awaitS3("na/na-dry-job-903/dry_run_result.json"));
        assertThat(result.get("sample_rows_scanned")).isEqualTo(2L);
        assertThat((List<Object>) result.get("distinct_priorities")).containsExactly(1L, 2L);
        // The pause gives a late resume time to arrive before the check that none did.
        Thread.sleep(1500);
        assertThat(standIn.received("resume")).noneMatch(r -> String.valueOf(r.get("path")).contains("na-dry-job-903"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void givenFiberNodesSkipTheIdentificationQuery() throws Exception {
        // The identification query would fail if it ran, so a successful run shows it was skipped.
        JSONObject payload = payload("na-given-job-904", "select broken from nowhere");
        config(payload).put("is_fiber_nodes_defined", "true");
        // The node list is a comma-separated string with a space. It is split into n3 and n9.
        config(payload).put("fiber_nodes", "n3, n9");
        run(payload);
        assertThat(resumeOutput(awaitResume("na-given-job-904")).get("status")).isEqualTo("SAWS_DATA_UPLOADED");
        String prefix = "na/na-given-job-904/";
        assertThat(s3(prefix + "master_nodes_list.json")).contains("\"n3\"", "\"n9\"");
        assertThat(s3(prefix + "n3/raw/kpi_csv_t1.csv")).isEqualTo("kpi,val\nsnr,40\n");
        // n9 has no KPI rows, so its CSV holds only the header.
        assertThat(s3(prefix + "n9/raw/kpi_csv_t1.csv")).isEqualTo("kpi,val\n");
        assertThat(uploaded(prefix + "scan_query_output.json")).isFalse();
    }

    @Test
    @SuppressWarnings("unchecked")
    void failingIdentificationQueryReportsScanUploadFailed() throws Exception {
        JSONObject payload = payload("na-fail-job-905", "select entity_key, priority from na_missing_table");
        config(payload).put("scan_only", true);
        run(payload);
        // Even a failed scan uploads its output file, which carries error_code
        // SCAN_EXECUTION_FAILED.
        assertThat(resumeOutput(awaitResume("na-fail-job-905")).get("status")).isEqualTo("SCAN_UPLOAD_FAILED");
        JSONObject scan = (JSONObject) JSONValue.parse(s3("na/na-fail-job-905/scan_query_output.json"));
        assertThat(scan.get("error_code")).isEqualTo("SCAN_EXECUTION_FAILED");
    }

    // ---- branches the jobs rest on ----

    @Test
    void fullRunThatFailsResumesWithTheFailedStatus() throws Exception {
        JSONObject payload = payload("na-broken-job-909", "select node_id, region from na_nodes");
        // Without collection_step the full run fails, yet it still resumes, with
        // SAWS_UPLOAD_FAILED.
        payload.remove("collection_step");
        run(payload);
        assertThat(resumeOutput(awaitResume("na-broken-job-909")).get("status")).isEqualTo("SAWS_UPLOAD_FAILED");
    }

    @Test
    @SuppressWarnings("unchecked")
    void manifestsListEachNodesPlannedTemplatesWithTheirFailures() throws Exception {
        JSONObject payload = payload("na-plan-job-906", "select broken from nowhere");
        config(payload).put("bypass_master_query", true);
        // Here fiber_nodes is a list rather than the comma string used above.
        config(payload).put("fiber_nodes", List.of("n1", "n2"));
        JSONArray templates = (JSONArray) ((JSONObject) payload.get("collection_step")).get("KPI_query_templates");
        // Inserting an empty template at index 1 shifts the others, giving [t1, {}, t2, t3]. Index
        // 3 is then t3, which is replaced by t4 with a failing query.
        templates.add(1, new JSONObject());
        templates.set(3, object("template_id", "t4", "connector_type", "JDBC", "connection_id", "pg", "db_query", "select nope from na_kpis"));
        JSONArray plan = new JSONArray();
        // The plan limits n2 to t2. n1 is not in the plan, so it gets every template.
        plan.add(object("fiber_node_id", "n2", "template_ids", List.of("t2")));
        payload.put("node_hydration_plan", plan);
        run(payload);
        assertThat(resumeOutput(awaitResume("na-plan-job-906")).get("status")).isEqualTo("SAWS_DATA_UPLOADED");

        JSONObject n1 = (JSONObject) JSONValue.parse(s3("na/na-plan-job-906/n1/raw/manifest.json"));
        assertThat(n1.get("status")).isEqualTo("partial_success");
        // The empty template is left out of the manifest. t4's failure makes n1 partial_success
        // rather than failed.
        assertThat(((List<JSONObject>) n1.get("templates"))).extracting(t -> t.get("template_id") + ":" + t.get("status"))
                .containsExactly("t1:success", "t2:success", "t4:failed");
        assertThat(((List<JSONObject>) n1.get("templates")).get(2).get("error").toString()).contains("nope");
        JSONObject n2 = (JSONObject) JSONValue.parse(s3("na/na-plan-job-906/n2/raw/manifest.json"));
        assertThat(((List<JSONObject>) n2.get("templates"))).extracting(t -> t.get("template_id") + ":" + t.get("status"))
                .containsExactly("t2:success");
        assertThat(uploaded("na/na-plan-job-906/n2/raw/kpi_csv_t1.csv")).isFalse();
    }

    @Test
    @SuppressWarnings("unchecked")
    void scanThatReachesItsResultLimitIsNotComplete() throws Exception {
        // na_nodes has three rows but result_limit is 2. The scan is cut short, marked truncated,
        // and reported as SCAN_UPLOAD_FAILED.
        JSONObject payload = payload("na-limit-job-907", "select node_id as entity_key, priority from na_nodes order by node_id");
        config(payload).put("scan_only", true);
        config(payload).put("result_limit", 2);
        run(payload);
        assertThat(resumeOutput(awaitResume("na-limit-job-907")).get("status")).isEqualTo("SCAN_UPLOAD_FAILED");
        JSONObject scan = (JSONObject) JSONValue.parse(s3("na/na-limit-job-907/scan_query_output.json"));
        assertThat(scan.get("error_code")).isEqualTo("RESULT_LIMIT_REACHED");
        assertThat(scan.get("truncated")).isEqualTo(true);
    }

    @Test
    @SuppressWarnings("unchecked")
    void failedDryRunPublishesItsErrorWithoutResuming() throws Exception {
        JSONObject payload = payload("na-dryfail-job-908", "select broken from nowhere");
        config(payload).put("scan_only", true);
        // Even an empty dry_run object selects a dry run. Its error result carries
        // callback_metadata back unchanged.
        config(payload).put("dry_run", new JSONObject());
        payload.put("callback_metadata", object("request", "r-908"));
        run(payload);
        JSONObject result = (JSONObject) JSONValue.parse(awaitS3("na/na-dryfail-job-908/dry_run_result.json"));
        assertThat(result.get("error_message").toString()).contains("nowhere");
        assertThat(result.get("callback_metadata")).isEqualTo(object("request", "r-908"));
        Thread.sleep(1500);
        assertThat(standIn.received("resume")).noneMatch(r -> String.valueOf(r.get("path")).contains("na-dryfail-job-908"));
    }

    // ---- payload and stand-in helpers ----

    @SuppressWarnings("unchecked")
    private JSONObject payload(String executionId, String identificationQuery) {
        // The "pg" connection is a PSQ source, and templates refer to it by connection_id.
        JSONObject pgProps = new JSONObject();
        pgProps.put("host", "127.0.0.1");
        pgProps.put("port", "5432");
        pgProps.put("db_login", "tordetro");
        pgProps.put("db_password", "tordetro");
        pgProps.put("db_name", "tordetro");
        pgProps.put("source_id", "na-pg");
        JSONObject pg = object("connection_id", "pg", "db_src_type", "PSQ");
        pg.put("db_connection_props", pgProps);
        JSONObject rest = object("connection_id", "alarms-api", "connector_type", "REST");
        // The REST connection's base_url points at the port HttpServer was bound to.
        rest.put("db_connection_props", object("base_url", "http://127.0.0.1:" + api.getAddress().getPort()));
        JSONArray connections = new JSONArray();
        connections.add(pg);
        connections.add(rest);

        JSONObject csv = object("template_id", "t1", "template_name", "kpi csv");
        csv.putAll(object("connector_type", "JDBC", "connection_id", "pg"));
        // t1 runs once per node, with ${fiber_node_id} replaced by each node id.
        csv.putAll(object("output_format", "CSV", "db_query", "select kpi, val from na_kpis where node_id = '${fiber_node_id}' order by kpi"));
        JSONObject json = object("template_id", "t2", "template_name", "kpi json");
        json.putAll(object("connector_type", "JDBC", "connection_id", "pg"));
        // t2 uses both the node and the region placeholder, and also adds the fixed 'x' row.
        json.putAll(object("output_format", "json", "db_query", "select kpi, val from na_kpis where region = '${region}' and node_id in ('${fiber_node_id}', 'x') order by kpi"));
        JSONObject alarms = object("template_id", "t3", "template_name", "alarms");
        alarms.putAll(object("connector_type", "REST", "connection_id", "alarms-api"));
        // t3 is a REST call with placeholders in both the path and the query parameters.
        alarms.putAll(object("api_http_method", "GET", "api_path", "/alarms/${fiber_node_id}"));
        alarms.put("api_query_params", object("region", "${region}"));
        JSONArray templates = new JSONArray();
        templates.add(csv);
        templates.add(json);
        templates.add(alarms);

        // All execution_config values are strings. region "north" is the value substituted for
        // ${region} in queries and the REST template.
        JSONObject executionConfig = object("execution_id", executionId, "account_id", "77");
        executionConfig.putAll(object("workflow_id", "5", "task_token", "token-" + executionId));
        executionConfig.putAll(object("region", "north", "timeout_sec", "30"));
        JSONObject payload = new JSONObject();
        payload.put("execution_config", executionConfig);
        payload.put("connections", connections);
        payload.put("identification_step", object("connection_id", "pg", "db_query", identificationQuery));
        payload.put("collection_step", object("KPI_query_templates", templates));
        // ${filename} in the key pattern lets every upload land under "na/<execution id>/".
        payload.put("s3_config", standIn.presignedPost("na/" + executionId + "/${filename}"));
        return payload;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject object(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static JSONObject config(JSONObject payload) {
        return (JSONObject) payload.get("execution_config");
    }

    @SuppressWarnings("unchecked")
    private static void run(JSONObject payload) throws InterruptedException {
        // Waiting for the connection first keeps the queued action from going undelivered.
        awaitConnected();
        standIn.queue(object("action", "execute-network-analysis-workflow", "type", "JSON", "message", payload));
    }

    private static JSONObject awaitResume(String executionId) throws InterruptedException {
        // The slashes stop one id from matching a longer one; for example, "/na-full-job-901/"
        // does not match a path containing "na-full-job-9010".
        return await("resume", r -> String.valueOf(r.get("path")).contains("/" + executionId + "/"));
    }

    private static JSONObject resumeOutput(JSONObject resume) {
        // output is a JSON string inside the body and is parsed a second time. If it is missing,
        // String.valueOf gives "null", which parses to null.
        return (JSONObject) JSONValue.parse(String.valueOf(((JSONObject) resume.get("body")).get("output")));
    }

    /**
     * The upload record is awaited before reading, so the file exists when s3() opens it.
     */
    private static String awaitS3(String key) throws Exception {
        await("upload", r -> key.equals(r.get("key")));
        return s3(key);
    }

    private static String s3(String key) throws Exception {
        return Files.readString(standIn.workdir().resolve("s3").resolve(key));
    }

    /**
     * A prefix match, so "na/<id>/n1/" catches any file uploaded for node n1.
     */
    private static boolean uploaded(String keyPrefix) {
        return standIn.received("upload").stream().anyMatch(r -> String.valueOf(r.get("key")).startsWith(keyPrefix));
    }

    /**
     * Every record of the given kind is rescanned on each pass, every 100 ms for up to 60000 ms.
     * After that, an AssertionError names the kind that never matched.
     */
    private static JSONObject await(String kind, Predicate<JSONObject> match) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject r : standIn.received(kind)) {
                if (match.test(r)) {
                    return r;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing of kind " + kind + " matched");
    }
}
