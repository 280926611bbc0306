/*
 * Covers the rule branches that RuleJobTest does not: exception history across two runs, a left
 * CMM compare, an inner CMT compare with exact equality, a rule with no exception_config, and an
 * FK rule whose master query fails. Each test builds node JSON, runs the job through
 * RuleJobTest.run, and reads one query entry from the uploaded output metadata. The tables come
 * from RuleJobTest.tables.
 */
package com.tordetro.rule;

import static com.tordetro.rule.RuleJobTest.run;
import static com.tordetro.rule.RuleJobTest.sqlQuery;
import static com.tordetro.rule.RuleJobs.*;
import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The branches and error paths of the rules: exception history, compare types, failed queries, no exception config. */
@SuppressWarnings("unchecked")
class RuleBranchTest extends StandInTestBase {

    /**
     * Reuses the same PostgreSQL tables and source that RuleJobTest sets up.
     */
    @BeforeAll
    static void tables() throws Exception {
        RuleJobTest.tables();
    }

    /**
     * Gives the first qry_output entry, which holds the file paths for a query run without inline
     * output.
     */
    static JSONObject files(JSONObject query) {
        return (JSONObject) ((JSONArray) query.get("qry_output")).get(0);
    }

    @Test
    void historyTraceFindsNewExceptionsAndAttachesThem() throws Exception {
        // amount > 100 matches ids 2, 3 and 4; with no previous file, all 3 count as new.
        JSONObject first = node("R10", "RUL", false, query("Q1", "RES", "select id, region from rule_orders where amount > 100", false));
        first.put("exception_config", JSONValue.parse("{\"exp_hist_tracing\":{\"is_enabled\":true,\"key_cols\":[\"id\"]}}"));
        JSONObject q1 = sqlQuery(run(job(standIn, "rule-J10", "rule-E10", first)), 0);
        assertThat(q1.get("new_exp_count")).hasToString("3");

        // amount > 40 matches all four ids.
        JSONObject second = node("R11", "RUL", false, query("Q1", "RES", "select id, region from rule_orders where amount > 40", false));
        // Points prev_file_path at the first run's file, asks for NEW exceptions only, and asks
        // for them as an attachment.
        second.put("exception_config", JSONValue.parse("{\"is_exp_as_attachment\":true,\"include_exp_type\":\"NEW\",\"exp_hist_tracing\":"
                + "{\"is_enabled\":true,\"key_cols\":[\"id\"],\"prev_file_path\":\"" + files(q1).get("file_path") + "\"}}"));
        JSONObject q2 = sqlQuery(run(job(standIn, "rule-J11", "rule-E11", second)), 0);
        // Keyed on id, only id 1 is missing from the earlier file, so the new count is 1.
        assertThat(q2.get("new_exp_count")).hasToString("1");
        // The attachment is listed as a .json.gz under rule/<execution>.
        assertThat(files(q2).get("rule_exp_attachment")).isEqualTo("rule/rule-E11/R11_Q1_new_exceptions_attachment_output.json.gz");
        assertThat(Files.exists(uploaded(standIn, "rule-E11", "R11_Q1_new_exceptions_attachment_output.json.gz"))).isTrue();
        // The local copy is plain JSON holding id 1, written as text, and not the older id 2.
        assertThat(Files.readString(java.nio.file.Path.of("dq_analysis/rule-E11/R11_Q1_new_exceptions_attachment_output.json")))
                .contains("\"id\":\"1\"").doesNotContain("\"id\":\"2\"");
    }

    @Test
    void ruleWithoutExceptionConfigStillWritesItsFiles() throws Exception {
        JSONObject node = node("R12", "RUL", false, query("Q1", "RES", "select id from rule_orders", false));
        // The node is sent with no exception_config at all.
        node.remove("exception_config");
        JSONObject q = sqlQuery(run(job(standIn, "rule-J12", "rule-E12", node)), 0);
        // All 4 rows are still counted, and the all-exceptions file is still uploaded.
        assertThat(q.get("qry_result_cnt")).hasToString("4");
        assertThat(Files.exists(uploaded(standIn, "rule-E12", "R12_Q1_all_exceptions_output.json.gz"))).isTrue();
    }

    @Test
    void cmmLeftCompareKeepsOnlyMasterSideRows() throws Exception {
        // The type is given in lower case.
        JSONObject node = cmmNode("R13", "cmm", "LFT", "20",
                "select id::text as id, amount from rule_src",
                "select id::text as id, amount from rule_ref");
        JSONObject res = sqlQuery(run(job(standIn, "rule-J13", "rule-E13", node)), 2);
        // LFT counts only the 4 source rows.
        assertThat(res.get("total_count")).hasToString("4");
        // Id 4 is reported as it has no reference row. Reference-only id 5 is left out. Id 3 (300
        // against 350) is not reported with the fourth argument at 20, though it is at 5 in
        // RuleJobTest.
        assertThat(res.get("qry_output").toString()).contains("\"base_id\":\"4\"").doesNotContain("\"ref_id\":\"5\"", "\"base_id\":\"3\"");
    }

    @Test
    void cmtInnerCompareWithExactEqualityReportsEveryDifference() throws Exception {
        JSONObject mst = query("Q1", "MST", "select id, amount from rule_src", false);
        JSONObject ref = query("Q2", "REF", "select id, amount from rule_ref", false);
        mst.put("key_cols", "id");
        ref.put("key_cols", "id");
        // Ids 1 to 3 exist on both sides; 4 is only in source, 5 only in reference.
        JSONObject node = node("R14", "CMT", true, mst, ref, query("Q3", "RES", "", true));
        // INR keeps only keys found on both sides.
        node.put("cmp_type", "INR");
        // Asks for the match status alone, as an object rather than the list form RuleJobTest
        // uses.
        node.put("output_configuration", JSONValue.parse("{\"is_match_status\":true}"));
        node.put("metric_cols", JSONValue.parse("[{\"src_col_name\":\"amount\",\"ref_col_name\":\"amount\",\"comp_type\":\"EQL\",\"src_data_type\":\"decimal\"}]"));
        JSONObject res = sqlQuery(run(job(standIn, "rule-J14", "rule-E14", node)), 2);
        // The inner join has 3 rows. Exact EQL flags ids 2 (200 against 204) and 3 (300 against
        // 350), giving 2.
        assertThat(res.get("total_count")).hasToString("3");
        assertThat(res.get("qry_result_cnt")).hasToString("2");
        // Inner compare has no missing rows, and no summary or delta column was asked for.
        assertThat(res.get("qry_output").toString()).doesNotContain("Missing", "mismatch_summary", "delta_amount");
    }

    @Test
    void fkRuleWithAFailedMasterQueryReportsItAndResumes() throws Exception {
        // The master query selects the nonexistent column nope, so it fails.
        JSONObject node = node("R15", "FK", true,
                query("Q1", "MST", "select nope as mvalues from rule_orders", false),
                query("Q2", "REF", "select code as svalues from rule_regions", false),
                query("Q3", "RES", "select * from rule_orders where region in ($DELTALIST$)", true));
        JSONObject out = run(job(standIn, "rule-J15", "rule-E15", node));
        // The failure is reported as status "-1" with the database message naming nope.
        assertThat(sqlQuery(out, 0).get("qry_exec_status")).isEqualTo("-1");
        assertThat(String.valueOf(sqlQuery(out, 0).get("qry_error_msg"))).contains("nope");
        // With no master values, the result query gives an empty output, and run still reaches the
        // resume.
        assertThat(sqlQuery(out, 2).get("qry_output").toString()).isEqualTo("[]");
    }
}
