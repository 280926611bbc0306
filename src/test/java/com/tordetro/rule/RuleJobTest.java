/*
 * Runs whole rule jobs against PostgreSQL tables. A job-exec action is sent over the websocket, or
 * a ready job is picked up by JobExecutorService. The test waits for the jobQuery message and the
 * resume call, then reads the uploaded output metadata. The metadata holds one entry per query
 * under sql_queries. Tests cover base rules with filter, summary and pivot, CMM, CMT and FK
 * compares, a broken query, a profile rule, metadata fetched by URL, and the newer presigned-post
 * fields. RuleBranchTest reuses run, sqlQuery and tables.
 */
package com.tordetro.rule;

import static com.tordetro.rule.RuleJobs.*;
import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.schedule.JobExecutorService;
import com.tordetro.support.StandInTestBase;
import com.tordetro.util.core.CryptographicUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The rule jobs of the control plane, each from its start to the resume call, on PostgreSQL tables. */
@SuppressWarnings("unchecked")
class RuleJobTest extends StandInTestBase {

    /**
     * Injected so a test can run the ready-job poll directly instead of waiting for its schedule.
     */
    @Autowired
    JobExecutorService jobExecutorService;

    /**
     * Shared by RuleBranchTest, so every table is dropped and rebuilt before it is filled.
     */
    @BeforeAll
    static void tables() throws Exception {
        source(standIn);
        // rule_src and rule_ref share ids 1 to 3. They differ on 2 (200 against 204) and 3 (300
        // against 350), and ids 4 and 5 are each on one side only.
        sql(PG, "drop table if exists rule_orders", "create table rule_orders(id int, region text, amount numeric)",
                "insert into rule_orders values (1,'EU',50),(2,'EU',150),(3,'US',250),(4,'APAC',300)",
                "drop table if exists rule_regions", "create table rule_regions(code text)", "insert into rule_regions values ('EU'),('US')",
                "drop table if exists rule_src", "create table rule_src(id int, amount numeric)",
                "insert into rule_src values (1,100),(2,200),(3,300),(4,400)",
                "drop table if exists rule_ref", "create table rule_ref(id int, amount numeric)",
                "insert into rule_ref values (1,100),(2,204),(3,350),(5,500)",
                "drop table if exists rule_people", "create table rule_people(age int, name text, born date)",
                "insert into rule_people values (30,'ann','2024-01-05'),(40,'bob','2024-02-10'),(70,'ann','2024-03-15'),(55,'cy','2024-05-20')");
    }

    /** Runs job-exec over the websocket and gives the uploaded output metadata of its first node. */
    static JSONObject run(JSONObject metadata) throws Exception {
        // The jobQuery message is matched by a file_path holding this execution id, so runs of
        // other tests are not mistaken for this one.
        String exec = String.valueOf(metadata.get("execution_id"));
        send("job-exec", metadata, m -> "jobQuery".equals(m.get("context"))
                && String.valueOf(((JSONObject) m.get("message")).get("file_path")).contains(exec));
        // Waits for the resume as well, so the uploaded files are in place before they are read.
        awaitResume(standIn, exec);
        // The metadata file is named after the first node's rule_id.
        String rule = String.valueOf(((JSONObject) ((JSONArray) metadata.get("nodes")).get(0)).get("rule_id"));
        return (JSONObject) JSONValue.parse(Files.readString(uploaded(standIn, exec, rule + "_output_metadata.json")));
    }

    /**
     * Gives the entry for the query at that position in the node.
     */
    static JSONObject sqlQuery(JSONObject output, int index) {
        return (JSONObject) ((JSONArray) output.get("sql_queries")).get(index);
    }

    @Test
    void readyJobIsPolledExecutedAndResumed() throws Exception {
        JSONObject metadata = job(standIn, "rule-J0", "rule-E0", node("R0", "RUL", false,
                query("Q1", "RES", "select id, amount from rule_orders where amount < 100", false)));
        // The job metadata goes under jobs/ and the ready marker under ready-jobs/, both named by
        // job id.
        Files.writeString(standIn.workdir().resolve("jobs/rule-J0.json"), metadata.toJSONString());
        Files.writeString(standIn.workdir().resolve("ready-jobs/rule-J0.json"), "{\"job_id\":\"rule-J0\",\"job_category\":\"RULE\"}");
        // a tick already in flight skips this one, so poll until the job is fetched
        for (int i = 0; i < 20 && standIn.received("execute-job").stream().noneMatch(r -> "rule-J0".equals(r.get("job_id"))); i++) {
            // Polls at most 20 times, 500 ms apart, stopping once execute-job for rule-J0 has been
            // received.
            jobExecutorService.runForJobExecutions();
            Thread.sleep(500);
        }

        // The resume carries the token built from the execution id and an output naming the job.
        JSONObject resume = awaitResume(standIn, "rule-E0");
        assertThat(resume.get("taskToken")).isEqualTo("token-rule-E0");
        assertThat(resume.get("output").toString()).contains("\"job_id\":\"rule-J0\"");
        // The metadata names the all-exceptions file, and its .gz copy is uploaded.
        assertThat(Files.readString(uploaded(standIn, "rule-E0", "R0_output_metadata.json"))).contains("R0_Q1_all_exceptions_output.json");
        assertThat(Files.exists(uploaded(standIn, "rule-E0", "R0_Q1_all_exceptions_output.json.gz"))).isTrue();
    }

    @Test
    void presignedPostOfTheNewerSigningSchemeSendsItsSigningFields() throws Exception {
        List<String> forms = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is then read back for the post URL.
        HttpServer s3 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request body as text and answers 204 with no body.
        s3.createContext("/", ex -> {
            forms.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The -1 length tells the server that no response body follows.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        s3.start();
        try {
            JSONObject metadata = job(standIn, "rule-J19", "rule-E19", node("R9", "RUL", false,
                    query("Q1", "RES", "select id from rule_orders where region = 'EU'", false)));
            // The key holds a ${filename} placeholder, and the fields use the newer signing
            // scheme.
            metadata.put("s3_pre_signed_post_url", JSONValue.parse("{\"url\":\"http://127.0.0.1:" + s3.getAddress().getPort()
                    + "/\",\"fields\":{\"key\":\"rule/rule-E19/${filename}\",\"x-amz-algorithm\":\"AWS4-HMAC-SHA256\","
                    + "\"x-amz-credential\":\"AKID/20241226/us-east-2/s3/aws4_request\",\"x-amz-date\":\"20241226T211345Z\","
                    + "\"policy\":\"cG9saWN5\",\"x-amz-signature\":\"626cb4fc\"}}"));
            JSONObject action = new JSONObject();
            action.put("action", "job-exec");
            action.put("type", "JSON");
            action.put("message", metadata);
            // Waits for the connection so the queued action is not sent before anyone is
            // listening.
            awaitConnected();
            standIn.queue(action);
            awaitResume(standIn, "rule-E19");
            // Every recorded form must carry the four signing fields and none may carry
            // AWSAccessKeyId.
            assertThat(forms).isNotEmpty().allSatisfy(form -> assertThat(form)
                    .contains("name=\"x-amz-algorithm\"", "name=\"x-amz-credential\"", "name=\"x-amz-date\"", "name=\"x-amz-signature\"")
                    .doesNotContain("name=\"AWSAccessKeyId\""));
        } finally {
            // Stops the server even when an assertion fails.
            s3.stop(0);
        }
    }

    @Test
    void metadataSentAsPresignedUrlIsDownloadedAndRun() throws Exception {
        JSONObject metadata = job(standIn, "rule-J8", "rule-E8", node("R8", "RUL", false,
                query("Q1", "RES", "select id from rule_orders where region = 'US'", true)));
        // The payload is saved under the workdir's s3 folder and served at the matching path of
        // baseUrl.
        Files.createDirectories(standIn.workdir().resolve("s3/rule/payloads"));
        Files.writeString(standIn.workdir().resolve("s3/rule/payloads/rule-E8.json"), metadata.toJSONString());
        JSONObject action = new JSONObject();
        action.put("action", "job-exec");
        // Type URL sends a link in place of the metadata, and the link is fetched before the job
        // runs.
        action.put("type", "URL");
        action.put("message", standIn.baseUrl() + "/s3/rule/payloads/rule-E8.json");
        awaitConnected();
        standIn.queue(action);
        awaitResume(standIn, "rule-E8");
        // Only id 3 is in region US, and with the last query argument true its row appears in the
        // metadata itself.
        assertThat(Files.readString(uploaded(standIn, "rule-E8", "R8_output_metadata.json"))).contains("[{\"id\":\"3\"}]");
    }

    @Test
    void baseRuleWithFilterAndSummaryWritesFilesAndPostsBack() throws Exception {
        // Q1 matches ids 2 (EU), 3 (US) and 4 (APAC).
        JSONObject node = node("R1", "RUL", false,
                query("Q1", "RES", "select id, region, amount from rule_orders where amount > 100 order by id", false),
                query("Q2", "MST", "select region, count(*) as cnt from rule_orders group by region order by region", true));
        node.put("apply_post_exec_filter", true);
        // NEQ APAC then drops id 4, leaving a count of 2.
        node.put("post_exec_filter", JSONValue.parse("[{\"criteria_id\":1,\"condition\":[{\"field_name\":\"region\","
                + "\"field_type\":\"STR\",\"filter_oper\":\"NEQ\",\"limit1_value\":\"APAC\"}]}]"));
        node.put("summary_config", JSONValue.parse("{\"cols_config\":[{\"col_name\":\"amount\",\"agg_func\":\"SUM\"}]}"));
        JSONObject out = run(job(standIn, "rule-J1", "rule-E1", node));

        JSONObject files = (JSONObject) ((JSONArray) sqlQuery(out, 0).get("qry_output")).get(0);
        // The count is taken after the post-execution filter.
        assertThat(sqlQuery(out, 0).get("qry_result_cnt")).hasToString("2");
        assertThat(String.valueOf(files.get("file_path"))).endsWith("R1_Q1_all_exceptions_output.json");
        String local = Files.readString(java.nio.file.Path.of(String.valueOf(files.get("file_path"))));
        // The local file is encrypted, so the column name amount is not in its text; decrypted, it
        // holds US and no APAC.
        assertThat(local).doesNotContain("amount");
        assertThat(CryptographicUtil.decrypt(local)).contains("\"region\":\"US\"").doesNotContain("APAC");
        assertThat(Files.exists(uploaded(standIn, "rule-E1", "R1_Q1_all_exceptions_output.json.gz"))).isTrue();
        // The second query's output carries a sum_amount entry for the SUM summary.
        assertThat(sqlQuery(out, 1).get("qry_output").toString()).contains("sum_amount");
    }

    @Test
    void cmmRuleReportsRowsThatDiffer() throws Exception {
        // FUL compares every key from either side.
        JSONObject node = cmmNode("R2", "CMM", "FUL", "5",
                "select id::text as id, amount from rule_src order by id",
                "select id::text as id, amount from rule_ref order by id");
        JSONObject res = sqlQuery(run(job(standIn, "rule-J2", "rule-E2", node)), 2);

        // Of keys 1 to 5, three rows are reported: 3 (300 against 350), 4 (source only) and 5
        // (reference only). Id 2 (200 against 204) passes with the fourth argument at 5.
        assertThat(res.get("qry_result_cnt")).hasToString("3");
        assertThat(res.get("total_count")).hasToString("5");
        assertThat(res.get("qry_output").toString()).contains("\"base_id\":\"3\"", "\"ref_id\":\"5\"", "\"base_id\":\"4\"")
                .doesNotContain("\"base_id\":\"2\"");
    }

    @Test
    void cmmRuleWithAnEmptyMasterReportsEveryReferenceRow() throws Exception {
        // id > 10 leaves the source query empty.
        JSONObject node = cmmNode("R16", "CMM", "FUL", "5",
                "select id::text as id, amount from rule_src where id > 10",
                "select id::text as id, amount from rule_ref order by id");
        JSONObject res = sqlQuery(run(job(standIn, "rule-J16", "rule-E16", node)), 2);

        // Each of the 4 reference rows is reported, and they make the whole total.
        assertThat(res.get("qry_result_cnt")).hasToString("4");
        assertThat(res.get("total_count")).hasToString("4");
        assertThat(res.get("qry_output").toString()).contains("\"ref_id\":\"5\"");
    }

    @Test
    void fkRuleComparesValuesWithoutTheirPadding() throws Exception {
        // char(6) pads EU and US with spaces; they still match the reference codes, so only APAC
        // is missing.
        JSONObject node = node("R18", "FK", true,
                query("Q1", "MST", "select cast(region as char(6)) as mvalues from rule_orders", false),
                query("Q2", "REF", "select code as svalues from rule_regions", false),
                query("Q3", "RES", "select id, region from rule_orders where region in ($DELTALIST$)", true));
        JSONObject res = sqlQuery(run(job(standIn, "rule-J18", "rule-E18", node)), 2);

        // $DELTALIST$ becomes the missing values, so the result query returns only the APAC row,
        // id 4.
        assertThat(res.get("qry_output").toString()).contains("APAC").doesNotContain("EU");
        assertThat(res.get("qry_result_cnt")).hasToString("1");
    }

    @Test
    void cmtRuleReportsMismatchesAndMissingRows() throws Exception {
        JSONObject mst = query("Q1", "MST", "select id, amount from rule_src", false);
        JSONObject ref = query("Q2", "REF", "select id, amount from rule_ref", false);
        mst.put("key_cols", "id");
        ref.put("key_cols", "id");
        // Both queries are keyed on id; the empty third query is the result slot.
        JSONObject node = node("R3", "CMT", true, mst, ref, query("Q3", "RES", "", true));
        node.put("cmp_type", "FUL");
        // The output configuration is given here as a list of names.
        node.put("output_configuration", JSONValue.parse("[\"match_status\",\"mismatch_summary\"]"));
        node.put("metric_cols", JSONValue.parse("[{\"src_col_name\":\"amount\",\"ref_col_name\":\"amount\",\"comp_type\":\"ABS\","
                + "\"variance_type\":\"PCT\",\"variance_threshold\":5,\"src_col_data_type\":\"NUM\"}]"));
        String out = sqlQuery(run(job(standIn, "rule-J3", "rule-E3", node)), 2).get("qry_output").toString();

        // Id 3 is a Mismatch, id 4 is Missing in Reference and id 5 is Missing in Source; no row
        // is labelled Match within Variance.
        assertThat(out).contains("\"dv_match_status\":\"Mismatch\"", "Missing in Reference", "Missing in Source")
                .doesNotContain("Match within Variance");
    }

    @Test
    void fkRuleFindsValuesMissingFromTheReference() throws Exception {
        // rule_orders has EU, EU, US and APAC against reference codes EU and US.
        JSONObject node = node("R4", "FK", true,
                query("Q1", "MST", "select region as mvalues from rule_orders", false),
                query("Q2", "REF", "select code as svalues from rule_regions", false),
                query("Q3", "RES", "select id, region from rule_orders where region in ($DELTALIST$)", true));
        JSONObject res = sqlQuery(run(job(standIn, "rule-J4", "rule-E4", node)), 2);

        // Only APAC is absent from the reference, so one row, id 4, is returned.
        assertThat(res.get("qry_output").toString()).contains("APAC").doesNotContain("EU");
        assertThat(res.get("qry_result_cnt")).hasToString("1");
    }

    @Test
    void brokenSqlIsReportedAndTheJobStillResumes() throws Exception {
        // The table does not exist, so the query fails.
        JSONObject out = run(job(standIn, "rule-J5", "rule-E5", node("R5", "RUL", false,
                query("Q1", "RES", "select * from rule_no_such_table", false))));

        // The failure is reported as status "-1" with a message naming the table, and run still
        // reaches the resume.
        assertThat(sqlQuery(out, 0).get("qry_exec_status")).isEqualTo("-1");
        assertThat(String.valueOf(sqlQuery(out, 0).get("qry_error_msg"))).contains("rule_no_such_table");
    }

    @Test
    void pivotOfTheRuleRowsIsWritten() throws Exception {
        JSONObject node = node("R6", "RUL", false, query("Q1", "RES", "select region, id, amount from rule_orders", false));
        // Groups by region and sums amount: EU is 50 + 150 = 200.
        node.put("pivot_config", JSONValue.parse("{\"group_by_cols\":[\"region\"],\"metric_cols\":[{\"col_name\":\"amount\",\"col_metric_type\":\"SUM\"}]}"));
        JSONObject out = run(job(standIn, "rule-J6", "rule-E6", node));

        String pivotPath = String.valueOf(((JSONObject) ((JSONArray) sqlQuery(out, 0).get("qry_output")).get(0)).get("pivot_file_path"));
        // The metadata lists the uploaded .json.gz, while the local copy under dq_analysis is
        // plain JSON.
        assertThat(pivotPath).endsWith("R6_Q1_pivot.json.gz");
        String pivot = Files.readString(java.nio.file.Path.of("dq_analysis/rule-E6/R6_Q1_pivot.json"));
        assertThat(pivot).contains("\"region\":\"EU\"", "200");
    }

    @Test
    void profileRuleProfilesNumberTextAndDateColumns() throws Exception {
        // The profile node is a table node, so its output file is named after the table, not the
        // rule.
        JSONObject node = (JSONObject) JSONValue.parse(PROFILE_NODE);
        JSONObject metadata = job(standIn, "rule-J7", "rule-E7", node);
        // Sent directly because run reads a file named after the rule.
        send("job-exec", metadata, m -> "jobQuery".equals(m.get("context"))
                && String.valueOf(((JSONObject) m.get("message")).get("file_path")).contains("rule-E7"));
        awaitResume(standIn, "rule-E7");
        JSONObject out = (JSONObject) JSONValue.parse(Files.readString(uploaded(standIn, "rule-E7", "rule_people_output.json")));

        // tbl_record_cnt is the 4 rows of rule_people.
        assertThat(((JSONObject) out.get("tbl_prf_output")).get("tbl_record_cnt")).hasToString("4");
        String cols = out.get("col_details").toString();
        // Each column profiled with status "0", and none failed with "-1".
        assertThat(cols).contains("\"prf_status\":\"0\"").doesNotContain("\"prf_status\":\"-1\"");
        JSONArray details = (JSONArray) out.get("col_details");
        // col_details keep the col_seq order: age, name, born.
        JSONObject age = (JSONObject) ((JSONObject) details.get(0)).get("prf_output");
        JSONObject name = (JSONObject) ((JSONObject) details.get(1)).get("prf_output");
        JSONObject born = (JSONObject) ((JSONObject) details.get(2)).get("prf_output");
        assertThat(age.get("max_value")).hasToString("70");
        assertThat(age.get("hist")).isNotNull();
        // ann appears twice. The pattern query turns each lower-case letter into a, so ann, bob
        // and ann all become aaa, 3 times, while cy becomes aa.
        assertThat(name.get("dist").toString()).contains("\"ann\":2");
        assertThat(name.get("patr").toString()).contains("\"aaa\":3");
        assertThat(born.get("hist").toString()).contains("2024-01");
    }

    /**
     * $CHANGEME$ stands where a column goes in the SQL and $CHANGEMETABLE$ where the table goes.
     * Each of NUM, STR and DTE has a BASE_PRF query plus the extra profile queries for that type.
     * The DTE histogram has three variants, keyed DLY, MLY and YLY, which group by the date's
     * text, by year and month, and by year.
     */
    static final String PROFILE_NODE = """
            {"src_id":"601","node_id":7,"rule_id":"P7","node_type":"TBL","tbl_id":"T7","tbl_name":"rule_people",
             "col_details":[
               {"col_id":"C1","src_id":"601","col_seq":1,"col_name":"age","col_data_type":"NUM"},
               {"col_id":"C2","src_id":"601","col_seq":2,"col_name":"name","col_data_type":"STR"},
               {"col_id":"C3","src_id":"601","col_seq":3,"col_name":"born","col_data_type":"DTE"}],
             "tmplt_queries":{
               "sample_query":"select $COLNAMES$ from $CHANGEMETABLE$ limit 10",
               "base_table_profile":"select count(*) as num_rows from $CHANGEMETABLE$",
               "profile":{
                 "NUM":{"BASE_PRF":"select count(*) as count_all, min($CHANGEME$) as min_value, max($CHANGEME$) as max_value from $CHANGEMETABLE$",
                        "data_profile.num_stats.histograms":"select $CHANGEMEROUNDMINVAL$ + floor(($CHANGEME$ - $CHANGEMEROUNDMINVAL$) / $CHANGEMEROUNDINTERVAL$) * $CHANGEMEROUNDINTERVAL$ as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1"},
                 "STR":{"BASE_PRF":"select count(*) as count_all, min(length($CHANGEME$)) as min_length, max(length($CHANGEME$)) as max_length from $CHANGEMETABLE$",
                        "data_profile.cat_stats.categories":"select $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1",
                        "data_profile.pattern_stats.patterns":"select regexp_replace($CHANGEME$, '[a-z]', 'a', 'g') as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1"},
                 "DTE":{"BASE_PRF":"select count(*) as count_all, min($CHANGEME$)::text as min_value, max($CHANGEME$)::text as max_value from $CHANGEMETABLE$",
                        "data_profile.num_stats.histograms":{
                          "DLY":"select $CHANGEME$::text as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1",
                          "MLY":"select to_char($CHANGEME$, 'YYYY-MM') as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1",
                          "YLY":"select to_char($CHANGEME$, 'YYYY') as $CHANGEME$, count(*) as cnt from $CHANGEMETABLE$ group by 1"}}}}}
            """;
}
