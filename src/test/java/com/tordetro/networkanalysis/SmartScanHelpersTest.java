/*
 * Checks the smart-scan helpers and the per-source database permits. SmartScanExecutionMode is
 * read from the execution config, and NodeHydrationPlan limits which templates a node gets.
 * ScanRequest and ScanArtifactBuilder decide whether a scan output is COMPLETE or carries an error
 * code. ResumeCallbackRetrier retries with a doubling delay. DatabaseConnectionSemaphoreManager
 * hands out permits that a thread holds only once per source.
 */
package com.tordetro.networkanalysis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.tordetro.services.smartscan.NodeHydrationPlan;
import com.tordetro.services.smartscan.ResumeCallbackRetrier;
import com.tordetro.services.smartscan.ScanArtifactBuilder;
import com.tordetro.services.smartscan.ScanRequest;
import com.tordetro.services.smartscan.SmartScanExecutionMode;
import com.tordetro.threading.DatabaseConnectionSemaphoreManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** The smart-scan rules and the per-source permits the network-analysis workflow rests on. */
class SmartScanHelpersTest {

    /**
     * Parses JSON text and casts it to a JSONObject.
     */
    private static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    @Test
    void modeIsReadFromTheExecutionConfig() {
        // scan_only is given as text and dry_run as an object; both are accepted.
        SmartScanExecutionMode dry = SmartScanExecutionMode.from(json("{\"scan_only\":\"true\",\"dry_run\":{\"sample_limit\":\"0\"}}"));
        assertThat(dry.isScanOnly()).isTrue();
        assertThat(dry.isDryRun()).isTrue();
        // A dry run does not fire the resume callback.
        assertThat(dry.firesResumeCallback()).isFalse();
        // A sample limit of zero is read as 500.
        assertThat(dry.getSampleLimit()).isEqualTo(500);
        // With no flags set, empty templates are not allowed.
        SmartScanExecutionMode normal = SmartScanExecutionMode.from(json("{\"queue_slot\":-1,\"attempt\":\"\"}"));
        assertThat(normal.allowsEmptyTemplates()).isFalse();
        // A negative queue slot resolves to 0 when the argument is true and 1 when it is false.
        assertThat(normal.resolveQueueSlot(true)).isZero();
        assertThat(normal.resolveQueueSlot(false)).isEqualTo(1);
        // An empty attempt becomes "1".
        assertThat(normal.getAttempt()).isEqualTo("1");
    }

    @Test
    void dryRunFalseIsANormalScan() {
        // Only a false dry_run is tested here: it gives a normal scan that fires the callback.
        SmartScanExecutionMode mode = SmartScanExecutionMode.from(json("{\"dry_run\":false}"));
        assertThat(mode.isDryRun()).isFalse();
        assertThat(mode.firesResumeCallback()).isTrue();
    }

    @Test
    void hydrationPlanLimitsOnlyTheNodesItNames() {
        // The middle template has no template_id, so only t1 and t2 can be counted.
        JSONArray templates = (JSONArray) JSONValue.parse("[{\"template_id\":\"t1\"},{},{\"template_id\":\"t2\"}]");
        // n1 is limited to t2, and n2 to an empty list. The entry without fiber_node_id names no
        // node.
        NodeHydrationPlan plan = NodeHydrationPlan.from(JSONValue.parse(
                "[{\"fiber_node_id\":\"n1\",\"template_ids\":[\"t2\"]},{\"fiber_node_id\":\"n2\",\"template_ids\":[]},{\"x\":1}]"));
        // n1 gets 1 template (t2). n2's empty list means none rather than all. n3 is not named, so
        // it gets both templates that have an id.
        assertThat(plan.countFor("n1", templates)).isEqualTo(1);
        assertThat(plan.countFor("n2", templates)).isZero();
        assertThat(plan.countFor("n3", templates)).isEqualTo(2);
        // A plan whose entries all lack fiber_node_id is not present.
        assertThat(NodeHydrationPlan.from(JSONValue.parse("[{\"x\":1}]")).isPresent()).isFalse();
    }

    @Test
    void scanOutputIsCompleteOnlyForAnExhaustedCursorOfValidRows() {
        // account_id given as text and workflow_id as a one-element array are both accepted.
        ScanRequest request = ScanRequest.from(json("{\"account_id\":\"7\",\"workflow_id\":[5],\"execution_id\":\"e1\",\"result_limit\":10}"));
        // The column is named ENTITY_KEY while the row key is entity_key, and the output still
        // comes out COMPLETE.
        List<JSONObject> columns = List.of(ScanArtifactBuilder.buildColumnMetadata("ENTITY_KEY", "text"),
                ScanArtifactBuilder.buildColumnMetadata("priority", "int4"));
        JSONArray rows = (JSONArray) JSONValue.parse("[{\"entity_key\":\"a\",\"priority\":1}]");
        // The same valid rows are COMPLETE only when the final flag is true; false gives
        // INCOMPLETE_CURSOR.
        assertThat(ScanArtifactBuilder.buildScanQueryOutput(rows, columns, request, true).get("status")).isEqualTo("COMPLETE");
        assertThat(ScanArtifactBuilder.buildScanQueryOutput(rows, columns, request, false).get("error_code")).isEqualTo("INCOMPLETE_CURSOR");
        // A priority of 0 makes the row invalid.
        JSONArray badRows = (JSONArray) JSONValue.parse("[{\"entity_key\":\"a\",\"priority\":0}]");
        assertThat(ScanArtifactBuilder.buildScanQueryOutput(badRows, columns, request, true).get("error_code")).isEqualTo("INVALID_SCAN_ROW");
        // Dropping the priority column gives INVALID_SCAN_COLUMNS.
        assertThat(ScanArtifactBuilder.buildScanQueryOutput(rows, columns.subList(0, 1), request, true).get("error_code"))
                .isEqualTo("INVALID_SCAN_COLUMNS");
        // An account id with leading zeros, 007, is rejected.
        assertThatThrownBy(() -> ScanRequest.from(json("{\"account_id\":\"007\",\"workflow_id\":5,\"execution_id\":\"e1\"}")))
                .isInstanceOf(IllegalArgumentException.class);
        // An account_id of 7 with a tenant_id of 8 fails with a mismatch message.
        assertThatThrownBy(() -> ScanRequest.from(json("{\"account_id\":7,\"tenant_id\":8,\"workflow_id\":5,\"execution_id\":\"e1\"}")))
                .hasMessageContaining("mismatch");
    }

    @Test
    void resumeCallbackIsRetriedWithBackoffThenItsLastFailureRethrown() throws Exception {
        List<Long> sleeps = new ArrayList<>();
        // Allows 3 attempts with a first delay of 100. The sleeps are recorded in a list instead
        // of being waited out.
        ResumeCallbackRetrier retrier = new ResumeCallbackRetrier(3, 100, sleeps::add);
        AtomicInteger calls = new AtomicInteger();
        // The task fails twice and succeeds on the third call, so execute returns 3, having slept
        // 100 and then 200.
        assertThat(retrier.execute(() -> {
            if (calls.incrementAndGet() < 3) {
                throw new IllegalStateException("no body");
            }
        }, null)).isEqualTo(3);
        assertThat(sleeps).containsExactly(100L, 200L);
        // Every call fails here, on calls 4, 5 and 6. Only the last exception is rethrown, with
        // its own type and message.
        assertThatThrownBy(() -> retrier.execute(() -> {
            throw new java.io.IOException("attempt " + calls.incrementAndGet());
        }, null)).isInstanceOf(java.io.IOException.class).hasMessage("attempt 6");
    }

    @Test
    void permitsAreHeldOncePerThreadAndSourceAndReleasedOnce() throws Exception {
        // Each source gets 2 permits.
        DatabaseConnectionSemaphoreManager manager = new DatabaseConnectionSemaphoreManager(2);
        // The source_id text "null" is passed over, and sourceId " s1 " is trimmed to s1.
        assertThat(manager.resolveSourceKey(json("{\"source_id\":\"null\",\"sourceId\":\" s1 \"}"))).isEqualTo("s1");
        // A second acquire on the same thread and source takes no extra permit, so 1 of 2 stays
        // free.
        DatabaseConnectionSemaphoreManager.DatabasePermit outer = manager.acquire("s1");
        DatabaseConnectionSemaphoreManager.DatabasePermit inner = manager.acquire("s1");
        assertThat(manager.getSemaphore("s1").availablePermits()).isEqualTo(1);
        // Closing the inner permit releases nothing while the outer one is still held.
        inner.close();
        assertThat(manager.getSemaphore("s1").availablePermits()).isEqualTo(1);
        // The outer close releases the one permit; a second close is a no-op, so the count goes
        // back to 2 and never reaches 3.
        outer.close();
        outer.close();
        assertThat(manager.getSemaphore("s1").availablePermits()).isEqualTo(2);
    }
}
