/*
 * Checks that payloads saved as files are replayed once at application start: a valid rule
 * job-exec envelope and a file holding a JSON array instead of an object. DIR is built during
 * class loading, so the table and input files exist before the dynamic properties point the replay
 * at them, and both tests only read the summary and outputs the replay leaves behind.
 */
package com.tordetro.rule;

import static com.tordetro.rule.RuleJobs.*;
import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A saved job-exec payload replayed by dev/JobExecReplayRunner at start, in a context of its own. It is
 * left open: the websocket client is static and no context closes it, so closing this context would
 * leave the other one a link whose executor has ended.
 */
class RuleReplayTest extends StandInTestBase {

    static final Path DIR = payload();

    static Path payload() {
        try {
            Path dir = Files.createTempDirectory("rule-replay");
            source(standIn);
            // Row 2 is the only one with ok false, so the RES query returns exactly one row, id 2,
            // which the first test expects.
            sql(PG, "drop table if exists rule_replay", "create table rule_replay(id int, ok boolean)", "insert into rule_replay values (1,true),(2,false)");
            JSONObject envelope = new JSONObject();
            envelope.put("action", "job-exec");
            envelope.put("type", "JSON");
            envelope.put("message", job(standIn, "rule-J9", "rule-E9", node("R9", "RUL", false,
                    query("Q1", "RES", "select id from rule_replay where not ok", false))));
            Files.createDirectories(dir.resolve("in"));
            Files.writeString(dir.resolve("in/case.json"), envelope.toJSONString());
            // An array instead of an object, so the replay must report this input as failed while
            // still running case.json.
            Files.writeString(dir.resolve("in/list.json"), "[]");
            return dir;
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so they are wrapped.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void replay(DynamicPropertyRegistry registry) {
        registry.add("tordetro.dev.job-exec-replay.enabled", () -> "true");
        // Inputs come from in and results go to out, both under the same temporary directory.
        registry.add("tordetro.dev.job-exec-replay.path", () -> DIR.resolve("in").toString());
        registry.add("tordetro.dev.job-exec-replay.results-dir", () -> DIR.resolve("out").toString());
    }

    @Test
    void savedPayloadIsReplayedAtStart() throws Exception {
        // The tests expect case.json as summary entry 0 and list.json as entry 1, matching their
        // alphabetical order.
        JSONObject result = (JSONObject) ((JSONArray) JSONValue.parse(Files.readString(DIR.resolve("out/summary.json")))).get(0);
        assertThat(result.get("status")).isEqualTo("success");
        assertThat(result.get("validation").toString()).contains("\"output_row_count\":1");
        // The result folder joins a two-digit index, the file name, the job id and the execution
        // id; id comes back as the string "2" though the column is an int.
        assertThat(Files.readString(DIR.resolve("out/01_case.json_rule-J9_rule-E9/output.json"))).isEqualTo("[{\"id\":\"2\"}]");
        awaitResume(standIn, "rule-E9");
    }

    @Test
    void aPayloadThatIsNoObjectIsReportedAndTheOthersStillRun() throws Exception {
        JSONArray summary = (JSONArray) JSONValue.parse(Files.readString(DIR.resolve("out/summary.json")));
        assertThat(summary).hasSize(2);
        assertThat(((JSONObject) summary.get(1)).get("input_file").toString()).endsWith("/in/list.json");
        assertThat(((JSONObject) summary.get(1)).get("status")).isEqualTo("failed");
    }
}
