/*
 * Runs jobs through the gateway's three entry points: an execute-sql-query action queued on
 * standIn, a job-exec action, and the REST workflow route. It watches them through the monitoring
 * routes and the EXECUTION_TRACKER lines in logs/SAWS.log. The jobs run asynchronously, so every
 * check polls through await.
 */
package com.tordetro.monitoring;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** The monitoring routes see the jobs the gateway runs, from their start to their end. */
class ExecutionTrackingTest extends StandInTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void jobsAreTrackedWhileTheyRunAndTheirEndIsLogged() throws Exception {
        // The timestamp prefix keeps ids distinct across runs. Without it, logged() could match
        // lines left in the log file by an earlier run.
        String id = "track-" + System.currentTimeMillis() + "-";
        // pg_sleep(3) keeps the query running long enough for the monitoring routes to see it as
        // active.
        JSONObject request = new JSONObject(Map.of("execution_id", id + "E1", "query", "select pg_sleep(3)",
                "browser_websocket_connection_id", "track-b1", "connection_config", new JSONObject(Map.of("source_type", "PSQ",
                        "host", "127.0.0.1", "port", "5432", "db_name", "tordetro", "db_login", "tordetro", "db_password", "tordetro"))));
        // The connection must be up before queuing, or the action would not reach the gateway.
        awaitConnected();
        standIn.queue(new JSONObject(Map.of("action", "execute-sql-query", "type", "JSON", "message", request)));

        // The execution is first awaited until it appears. It is then checked while still running,
        // and awaited again until the route reports it gone.
        await(() -> route("/webservice/monitoring/execution/" + id + "E1").contains("Type: execute-sql-query"));
        assertThat(route("/webservice/monitoring/execution/" + id + "E1")).contains("Start Time: 20");
        assertThat(route("/webservice/monitoring/stats")).doesNotContain("\"activeExecutions\":0");
        await(() -> route("/webservice/monitoring/execution/" + id + "E1").equals("Execution not found: " + id + "E1"));
        await(() -> logged("\"event_type\":\"execution_completed\"", "\"execution_id\":\"" + id + "E1\""));

        // a rule job without a task token fails at its resume call
        standIn.queue(new JSONObject(Map.of("action", "job-exec", "type", "JSON",
                "message", new JSONObject(Map.of("job_id", id + "J2", "execution_id", id + "E2", "nodes", new JSONArray(),
                        "sources", new JSONArray(), "connector_details", new JSONArray())))));
        await(() -> logged("\"event_type\":\"execution_failed\"", "\"execution_id\":\"" + id + "E2\"",
                "\"execution_type\":\"job-exec\"", "taskToken is required"));

        // A start_state of END with no states finishes at once, so the workflow is logged as
        // completed.
        rest.postForObject("/webservice/workflow/execute", "{\"workflow_data_store\": {\"context\": {\"execution_id\": \"" + id + "W3\"}},"
                + " \"state_machine\": {\"start_state\": \"END\", \"states\": []}}", String.class);
        await(() -> logged("\"event_type\":\"execution_completed\"", "\"execution_id\":\"" + id + "W3\"", "\"execution_type\":\"workflow-exec\""));
    }

    @Test
    void workflowWhoseStateMachineFailsIsLoggedAsFailed() throws Exception {
        String id = "track-" + System.currentTimeMillis() + "-W4";
        awaitConnected();
        // start_state "first" names no state in the empty list, which makes the state machine
        // fail.
        rest.postForObject("/webservice/workflow/execute", "{\"workflow_data_store\": {\"context\": {\"execution_id\": \"" + id + "\"}},"
                + " \"state_machine\": {\"start_state\": \"first\", \"states\": []}}", String.class);
        await(() -> logged("\"event_type\":\"execution_failed\"", "\"execution_id\":\"" + id + "\"", "\"execution_type\":\"workflow-exec\""));
    }

    private String route(String path) {
        return rest.getForObject(path, String.class);
    }

    /**
     * All parts must appear on the same EXECUTION_TRACKER line. A missing or unreadable log counts
     * as not logged yet, so await keeps polling.
     */
    private static boolean logged(String... parts) {
        try {
            return Files.readAllLines(Path.of("logs/SAWS.log")).stream()
                    .anyMatch(l -> l.contains("EXECUTION_TRACKER") && java.util.Arrays.stream(parts).allMatch(l::contains));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The condition is checked before each 100 ms sleep, so one that already holds returns at
     * once. The assertion fails once 30000 ms have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("timed out").isLessThan(end);
            Thread.sleep(100);
        }
    }
}
