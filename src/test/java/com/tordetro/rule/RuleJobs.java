package com.tordetro.rule;

import com.tordetro.stubs.ControlPlaneStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Builds rule-job metadata in the shape NodeExecutionMetadata reads, on PostgreSQL source 601. */
@SuppressWarnings("unchecked")
final class RuleJobs {
    /**
     * Source id shared by every builder here; nodes and queries carry it as a string but the job's
     * sources list as a long, so both forms change together.
     */
    static final long SRC = 601;

    private RuleJobs() {
    }

    /** Writes the connection details of source 601 where the stand-in serves them. */
    static void source(ControlPlaneStandIn standIn) throws Exception {
        // Map.of takes at most ten key-value pairs and rejects null values; seven pairs are used
        // here, and port stays an Integer.
        JSONObject conn = new JSONObject(Map.of("source_type", "PSQ", "host", "127.0.0.1", "port", 5432,
                "db_login", "tordetro", "db_password", "tordetro", "db_name", "tordetro"));
        // The file is named after the source id, so sources/601.json; Files.writeString does not
        // create the sources directory, which must already exist.
        Files.writeString(standIn.workdir().resolve("sources").resolve(SRC + ".json"), conn.toJSONString());
    }

    /**
     * Map.of throws on a null id, type or sql, which is why the result query in cmmNode passes an
     * empty string; the map is copied into the JSONObject, so callers can still put further keys.
     */
    static JSONObject query(String id, String type, String sql, boolean postBack) {
        JSONObject q = new JSONObject(Map.of("qry_id", id, "src_id", String.valueOf(SRC), "qry_type", type, "sql_text", sql,
                "qry_exec_seq", 1L, "record_limit", 100L, "post_back_json", postBack));
        return q;
    }

    /**
     * Builds one RUL node with node_id 1 and an empty exception_config, keeping queries in the
     * given order; seq is stored as given, null included, and job adds job_id later.
     */
    static JSONObject node(String ruleId, String ruleType, Boolean seq, JSONObject... queries) {
        JSONObject n = new JSONObject();
        n.put("src_id", String.valueOf(SRC));
        n.put("node_id", 1L);
        n.put("rule_id", ruleId);
        n.put("node_type", "RUL");
        n.put("rule_type", ruleType);
        n.put("is_seq_required", seq);
        n.put("exception_config", new JSONObject());
        JSONArray qs = new JSONArray();
        qs.addAll(List.of(queries));
        n.put("sql_queries", qs);
        return n;
    }

    /** A CMM rule node comparing id (attribute) and amount (metric) of a master and a reference query. */
    static JSONObject cmmNode(String ruleId, String ruleType, String cmpType, String variancePct, String masterSql, String refSql) {
        // Both compared queries use id as the attribute column and amount as the metric column, so
        // the master and reference SQL must each return those two columns.
        JSONObject mst = query("Q1", "MST", masterSql, false);
        JSONObject ref = query("Q2", "REF", refSql, false);
        for (JSONObject q : List.of(mst, ref)) {
            q.put("attr_cols", "id");
            q.put("mtr_cols", "amount");
        }
        // Q3 is the result query with empty SQL and post_back_json set, and the node is always
        // marked sequential.
        JSONObject n = node(ruleId, ruleType, true, mst, ref, query("Q3", "RES", "", true));
        n.put("cmp_type", cmpType);
        n.put("variance_pct", variancePct);
        return n;
    }

    /**
     * Each node passed in is changed in place by stamping job_id on it; the upload target is a
     * presigned post for rule/<executionId>/${filename}, the folder uploaded resolves to.
     */
    static JSONObject job(ControlPlaneStandIn standIn, String jobId, String executionId, JSONObject... nodes) {
        JSONObject m = new JSONObject();
        m.put("job_id", jobId);
        m.put("execution_id", executionId);
        m.put("task_token", "token-" + executionId);
        m.put("job_category", "RULE");
        m.put("s3_pre_signed_post_url", standIn.presignedPost("rule/" + executionId + "/${filename}"));
        JSONArray sources = new JSONArray();
        // The one source entry links connector 1, the id listed in connector_details below.
        sources.add(new JSONObject(Map.of("src_id", SRC, "src_type", "PSQ", "connector_id", 1L)));
        m.put("sources", sources);
        JSONArray connectors = new JSONArray();
        connectors.add(new JSONObject(Map.of("connector_id", 1L)));
        m.put("connector_details", connectors);
        JSONArray ns = new JSONArray();
        ns.addAll(List.of(nodes));
        for (JSONObject n : nodes) {
            n.put("job_id", jobId);
        }
        m.put("nodes", ns);
        return m;
    }

    /** Waits for the resume call of an execution and gives its body. */
    static JSONObject awaitResume(ControlPlaneStandIn standIn, String executionId) throws InterruptedException {
        // Polls for up to 60 seconds, every 100 ms, rescanning all recorded resume calls each
        // time; the slash after the id keeps rule-E9 from matching a path for rule-E91.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (JSONObject r : standIn.received("resume")) {
                if (String.valueOf(r.get("path")).contains("/executions/" + executionId + "/")) {
                    return (JSONObject) r.get("body");
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no resume call for " + executionId);
    }

    /**
     * Only resolves the path, for example s3/rule/rule-E9/output.json, and does not check that the
     * file exists.
     */
    static Path uploaded(ControlPlaneStandIn standIn, String executionId, String file) {
        return standIn.workdir().resolve("s3/rule/" + executionId + "/" + file);
    }
}
