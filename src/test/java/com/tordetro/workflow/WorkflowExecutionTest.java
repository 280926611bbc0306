package com.tordetro.workflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * Workflows run through POST /webservice/workflow/execute, the workflow-exec action and the webhook
 * route, against a small API server (login, paged items, SOAP, a webhook target, a failing route),
 * PostgreSQL and the Python code service stand-in.
 */
class WorkflowExecutionTest extends StandInTestBase {

    static HttpServer api;
    /**
     * Written by the server's thread and read by the tests, hence a CopyOnWriteArrayList, which
     * tests can iterate while requests are appended.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startApi() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", WorkflowExecutionTest::answer);
        api.start();
        // Dropping and recreating wf_items gives every run exactly ids 1 to 3 named alpha, beta
        // and gamma, which the queries and the expected totals rely on.
        sql(PG, "drop table if exists wf_items",
                "create table wf_items (id int, name text)",
                "insert into wf_items values (1, 'alpha'), (2, 'beta'), (3, 'gamma')");
    }

    /** Replies to the UI go over the websocket, so each run starts once it is open. */
    @BeforeEach
    void connected() throws InterruptedException {
        awaitConnected();
        // Emptied for each test, so the exact call lists asserted later hold only this test's
        // requests.
        calls.clear();
    }

    @AfterAll
    static void stopApi() {
        api.stop(0);
    }

    /**
     * Records each request as method, URI with query, Authorization header and body, joined by
     * spaces. A missing header shows as null, and an empty body leaves a trailing space, as the
     * assertions on calls expect.
     */
    static void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        calls.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + auth + " " + body);
        int status = 200;
        String reply;
        if (path.equals("/login")) {
            // The login check is on exact substrings, so the gateway must send compact JSON with
            // user wf-user and pass wf-pass; anything else gets 401.
            boolean ok = body.contains("\"user\":\"wf-user\"") && body.contains("\"pass\":\"wf-pass\"");
            status = ok ? 200 : 401;
            reply = ok ? "{\"data\":{\"access_token\":\"tok-8\"}}" : "{\"error\":\"bad login\"}";
        } else if (!"Bearer tok-8".equals(auth)) {
            status = 401;
            reply = "{\"error\":\"no token\"}";
        } else if (path.equals("/items")) {
            // Pages hold at most two items and stop after id 4. Offset 0 gives ids 1 and 2, offset
            // 2 gives 3 and 4, and offset 4 gives an empty list, because the loop runs from 5 to
            // min(6, 4).
            int offset = Integer.parseInt(ex.getRequestURI().getQuery().replaceAll(".*offset=(\\d+).*", "$1"));
            JSONArray page = new JSONArray();
            for (int id = offset + 1; id <= Math.min(offset + 2, 4); id++) {
                page.add(JSONValue.parse("{\"id\":" + id + ",\"name\":\"item" + id + "\"}"));
            }
            reply = "{\"items\":" + page.toJSONString() + "}";
        } else if (path.equals("/soap")) {
            // Echoes the text between the name tags as code-name, so a request naming alpha gets
            // code-alpha.
            String name = body.replaceAll("(?s).*<name>(.*)</name>.*", "$1");
            reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<LookupResponse><code>code-" + name + "</code></LookupResponse></soap:Body></soap:Envelope>";
        } else if (path.equals("/hook")) {
            reply = "{\"accepted\":true}";
        } else {
            // Any other path, such as /boom, answers 500 for the failure tests.
            status = 500;
            reply = "{\"error\":\"kaput\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** A workflow with the given states (JSON array text) and the two sources, run as execution id. */
    static String workflow(String executionId, String states, String mappings) throws java.io.IOException {
        // This execution id's local folder is deleted first, so files from an earlier run cannot
        // satisfy the existence checks.
        FileSystemUtils.deleteRecursively(Path.of("data_analysis/workflow/wf-acct/wf-agent/" + executionId));
        return """
            {"name": "wf flow",
             "workflow_data_store": {"context": {"execution_id": "%1$s", "account_id": "wf-acct", "agent_id": "wf-agent",
                                                  "is_on_prem_saws": true, "browser_websocket_connection_id": "wf-browser"}},
             "s3_pre_signed_URL": %2$s,
             "source_configs": [
               {"source_id": "wf-api", "domain": "http://127.0.0.1:%3$d",
                "auth_info": {"auth_type": "LOGIN", "login_url": "http://127.0.0.1:%3$d/login", "body_type": "raw",
                              "body": {"user": "wf-user", "pass": "wf-pass"}, "token_response_path": "data.access_token",
                              "header_key": "Authorization", "header_prefix": "Bearer"}},
               {"source_id": "wf-pg", "db_type": "PSQ", "host": "127.0.0.1", "port": "5432", "db_name": "tordetro",
                "db_login": "tordetro", "db_password": "tordetro", "schema_names": "public"}],
             "custom_functions": [{"function": "echo", "type": "CODE", "code": "def echo(v):\\n    return {'echo': v}"},
                                  {"function": "total_ids", "type": "CODE",
                                   "code": "def total_ids(rows):\\n    return {'total': sum(int(r['id']) for r in rows), 'channels': [{'index': str(i),\\n        'parameters': {'id': {'value': r['id'], 'type': 'int', 'severity': 'LOW'}}} for i, r in enumerate(rows)]}"}],
             "response_json_mapping": %5$s,
             "state_machine": {"start_state": "%6$s", "states": %4$s}}
            """.formatted(executionId, standIn.presignedPost("wf/" + executionId + "/${filename}").toJSONString(),
                api.getAddress().getPort(), states, mappings,
                ((JSONObject) ((JSONArray) JSONValue.parse(states)).get(0)).get("id"));
    }

    /**
     * Five chained states, traced with the API server's data. fetch pages through offsets 0, 2 and
     * 4 until the empty page and collects ids 1 to 4. rows selects ids up to rest_items[1].id,
     * which is 2, giving alpha and beta. soap sends db_rows[0].name, alpha, and gets code-alpha.
     * py sums 1 + 2 into a total of 3 with channels indexed 0 and 1, and flat turns those channels
     * into an array.
     */
    static final String ALL_ACTIONS = """
        [{"id": "fetch", "next_state": "rows", "actions": [{"id": "page", "action_type": "REST", "source_id": "wf-api",
            "url": "/items", "method": "GET", "query_parameters": {"offset": "0"}, "output_key": "rest_items",
            "iterator_parameters": {"filter": "items", "end_iter": "$$.rest_items == []", "batch_size": 2, "consolidate": "true"}}]},
         {"id": "rows", "next_state": "soap", "actions": [{"id": "sql", "action_type": "JDBC", "source_id": "wf-pg",
            "query": "select id, name from wf_items where id <= {$$.rest_items[1].id} order by id", "output_key": "db_rows"}]},
         {"id": "soap", "next_state": "py", "actions": [{"id": "lookup", "action_type": "SOAP1_1", "source_id": "wf-api",
            "url": "/soap", "method": "POST", "output_key": "soap_out", "upload_raw_response_to_cloud": true,
            "body_template": "<Envelope><Body><Lookup><name>$$.db_rows[0].name</name></Lookup></Body></Envelope>"}]},
         {"id": "py", "next_state": "flat", "actions": [{"id": "sum", "action_type": "CUSTOM_FUNCTION", "function": "total_ids",
            "function_call": "total_ids(rows)", "function_params": {"rows": "$$.db_rows"}, "output_key": "py_total",
            "property_extractions": [{"property_path": "total", "property_alias": "id_total"}]}]},
         {"id": "flat", "actions": [{"id": "array", "action_type": "DATA_PROCESSOR",
            "function": "CONVERT_TO_ARRAY", "function_params": {"source_mapping": "$$.py_total.channels"}, "output_key": "flat_rows"}]}]
        """;

    /**
     * Each label becomes a key of response_pruned.json holding what its source_mapping selects
     * from the run's data, as assertRanAllActions checks.
     */
    static final String MAPPINGS = """
        [{"label": "items", "description": "all pages", "source_mapping": "$$.rest_items"},
         {"label": "total", "source_mapping": "$$.py_total"},
         {"label": "flat", "source_mapping": "$$.flat_rows"},
         {"label": "code", "source_mapping": "$$.soap_out.Envelope.Body.LookupResponse"}]
        """;

    /**
     * Polls every 200 ms for up to 60 s until the supplier returns something other than null or
     * Boolean.FALSE, then returns it, so suppliers signal "not yet" with null or false.
     */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        T v;
        while ((v = value.get()) == null || Boolean.FALSE.equals(v)) {
            assertThat(System.currentTimeMillis()).as("waited too long").isLessThan(deadline);
            Thread.sleep(200);
        }
        return v;
    }

    static JSONObject uploaded(String executionId, String file) throws InterruptedException {
        Path p = standIn.workdir().resolve("s3/wf/" + executionId + "/" + file);
        // A missing file, or one that fails to read, counts as not yet, so a file still being
        // written is retried instead of failing the test.
        return await(() -> {
            try {
                return Files.exists(p) ? (JSONObject) JSONValue.parse(Files.readString(p)) : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    static void assertRanAllActions(String executionId) throws Exception {
        // Waits for both uploads: pruned holds the mapped labels, and response holds the
        // per-action responses keyed state_action_response.
        JSONObject pruned = uploaded(executionId, "response_pruned.json");
        JSONObject response = uploaded(executionId, "response.json");
        // Four items across the pages, a total of 3 from ids 1 and 2, and the SOAP code for alpha,
        // per the trace above ALL_ACTIONS.
        assertThat((List<?>) pruned.get("items")).hasSize(4);
        assertThat(String.valueOf(((JSONObject) pruned.get("total")).get("total"))).isEqualTo("3");
        assertThat(((JSONObject) pruned.get("code")).get("code")).isEqualTo("code-alpha");
        // The flattened channel parameter shows up as id_severity, and index 1 shows the second
        // channel is present.
        assertThat(String.valueOf(pruned.get("flat"))).contains("\"id_severity\":\"LOW\"").contains("\"index\":\"1\"");
        assertThat(((JSONObject) response.get("responses")).keySet())
                .contains("fetch_page_response", "rows_sql_response", "soap_lookup_response", "flat_array_response", "py_sum_response");
        // The extraction of total from py_total yields exactly id_total 3.
        assertThat(String.valueOf(response.get("extracted_props"))).isEqualTo("{\"id_total\":3}");
        // upload_raw_response_to_cloud on the SOAP action adds raw_soap_lookup_response.json
        // beside the other uploads.
        assertThat(standIn.workdir().resolve("s3/wf/" + executionId + "/raw_soap_lookup_response.json")).content().contains("code-alpha");
        Path dir = Path.of("data_analysis/workflow/wf-acct/wf-agent/" + executionId);
        assertThat(dir.resolve("response.json")).exists();
        assertThat(dir.resolve("rows_sql_response.json")).exists();
        // A single login means its token is reused for all three pages and the SOAP call.
        assertThat(calls.stream().filter(c -> c.startsWith("POST /login")).count()).isEqualTo(1);
        // Exactly three GETs in order, each with the token and no body; the third, at offset 4,
        // returns the empty page that meets end_iter.
        assertThat(calls.stream().filter(c -> c.startsWith("GET /items"))).containsExactly(
                "GET /items?offset=0 Bearer tok-8 ", "GET /items?offset=2 Bearer tok-8 ", "GET /items?offset=4 Bearer tok-8 ");
        assertThat(calls).anyMatch(c -> c.startsWith("POST /soap Bearer tok-8") && c.contains("<name>alpha</name>"));
    }

    @Test
    void executeRouteRunsEveryActionAndUploadsTheResponses() throws Exception {
        // The route answers at once with the in-progress text, and the run itself is checked
        // afterwards through its uploads.
        assertThat(rest.postForObject("/webservice/workflow/execute", workflow("wf-route", ALL_ACTIONS, MAPPINGS), String.class))
                .isEqualTo("Gateway execution in progress...");
        assertRanAllActions("wf-route");
    }

    @Test
    void workflowExecActionRunsEveryActionAndUploadsTheResponses() throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("action", "workflow-exec");
        envelope.put("type", "JSON");
        envelope.put("message", JSONValue.parse(workflow("wf-ws", ALL_ACTIONS, MAPPINGS)));
        standIn.queue(envelope);
        assertRanAllActions("wf-ws");
    }

    static JSONObject savedState(String executionId) throws Exception {
        // The state the gateway keeps locally for the run, including per-state and per-action
        // execution states.
        return (JSONObject) JSONValue.parse(Files.readString(Path.of("data_analysis/workflow/wf-acct/wf-agent/" + executionId + "/workflow_state.json")));
    }

    static JSONObject action(JSONObject workflowState, int state) {
        // states is an array here; workflowWithStatesAsAnObjectIsRefusedWithTheCodesMessage covers
        // the object form.
        JSONArray states = (JSONArray) ((JSONObject) workflowState.get("state_machine")).get("states");
        return (JSONObject) ((JSONArray) ((JSONObject) states.get(state)).get("actions")).get(0);
    }

    @Test
    void webhookActionParksAndTheWebhookResumesItToTheEnd() throws Exception {
        // The hook action posts its payload to /hook and waits. The after state reads
        // answer.verdict, which the webhook call fills in later.
        String states = """
            [{"id": "ask", "next_state": "after", "actions": [{"id": "hook", "action_type": "WEBHOOK", "source_id": "wf-api",
                "url": "/hook", "method": "POST", "output_key": "answer", "include_tordetro_metadata_in_payload": true,
                "payload": {"tordetro_metadata": {"execution_id": "$$.execution_id"}, "question": "ok?"}}]},
             {"id": "after", "actions": [{"id": "echo", "action_type": "CUSTOM_FUNCTION", "function": "echo",
                "function_call": "echo(v)", "function_params": {"v": "$$.answer.verdict"}, "output_key": "after_out"}]}]
            """;
        rest.postForObject("/webservice/workflow/execute",
                workflow("wf-hook", states, "[{\"label\": \"after\", \"source_mapping\": \"$$.after_out\"}]"), String.class);
        // The hook call may arrive after the route has returned, so its recorded line is awaited.
        String hookCall = await(() -> calls.stream().filter(c -> c.startsWith("POST /hook")).findFirst().orElse(null));
        // The recorded line is method, URI, header and then body, and only the body holds a brace,
        // so parsing from the first brace yields the payload.
        JSONObject sent = (JSONObject) JSONValue.parse(hookCall.substring(hookCall.indexOf('{')));
        String contextExecutionId = (String) ((JSONObject) sent.get("tordetro_metadata")).get("execution_id");
        // The gateway sends a colon-separated execution id that starts with the run, state and
        // action ids and ends with the agent id; the webhook must send this id back.
        assertThat(contextExecutionId).startsWith("wf-hook:ask:hook:").endsWith(":wf-agent");
        await(() -> {
            try {
                // PENDING on the hook action shows the run is parked, and the missing
                // response.json upload shows it has not finished.
                return "PENDING".equals(action(savedState("wf-hook"), 0).get("current_execution_state"));
            } catch (Exception e) {
                return false;
            }
        });
        assertThat(standIn.workdir().resolve("s3/wf/wf-hook/response.json")).doesNotExist();

        // The webhook carries that id plus verdict yes, which the after state echoes, so after
        // becomes {echo: yes}.
        String webhook = "{\"tordetro_metadata\": {\"execution_id\": \"" + contextExecutionId + "\"}, \"verdict\": \"yes\"}";
        assertThat(rest.postForObject("/webservice/integrations/webhook", webhook, String.class))
                .isEqualTo("Gateway execution is in progress...");
        JSONObject pruned = uploaded("wf-hook", "response_pruned.json");
        assertThat(pruned.get("after")).isEqualTo(JSONValue.parse("{\"echo\": \"yes\"}"));
        JSONObject state = savedState("wf-hook");
        // Once resumed, both the hook action and the whole state machine end COMPLETED.
        assertThat(action(state, 0).get("current_execution_state")).isEqualTo("COMPLETED");
        assertThat(((JSONObject) state.get("state_machine")).get("current_execution_state")).isEqualTo("COMPLETED");
    }

    @Test
    void webhookForAnUnknownExecutionIsAnsweredAndLogsThatItsStateCannotBeLoaded() throws Exception {
        // An id in the webhook's shape for a run that never started. It is made of the execution,
        // state and action ids, CryptographicUtil.encrypt of the account id, and the agent id.
        String executionId = "wf-none:ask:hook:" + com.tordetro.util.core.CryptographicUtil.encrypt("wf-acct") + ":wf-agent";
        assertThat(rest.postForObject("/webservice/integrations/webhook",
                "{\"tordetro_metadata\": {\"execution_id\": \"" + executionId + "\"}}", String.class))
                .isEqualTo("Gateway execution is in progress...");
        // The webhook is still acknowledged, so the failure shows only in logs/SAWS.log, which is
        // polled until the line naming wf-none appears.
        await(() -> {
            try {
                return Files.readAllLines(Path.of("logs/SAWS.log")).stream()
                        .anyMatch(l -> l.contains("execution_id=wf-none") && l.contains("Unable to resume workflow: its saved state could not be loaded."));
            } catch (Exception e) {
                return false;
            }
        });
        // No state folder is created for the unknown run.
        assertThat(Path.of("data_analysis/workflow/wf-acct/wf-agent/wf-none")).doesNotExist();
    }

    @Test
    void actionWhoseServerAnswers500EndsErrored() throws Exception {
        // /boom matches no route of the API server, so it answers 500; proceed_on_failure false
        // stops the run at this state.
        String states = """
            [{"id": "boom", "proceed_on_failure": false, "actions": [{"id": "call", "action_type": "REST",
                "source_id": "wf-api", "url": "/boom", "method": "GET", "output_key": "boom_out"}]}]
            """;
        rest.postForObject("/webservice/workflow/execute", workflow("wf-500", states, "[]"), String.class);
        // On failure the state file is uploaded, and the run, the state and the action all end
        // ERRORED.
        JSONObject state = uploaded("wf-500", "workflow_state.json");
        assertThat(((JSONObject) state.get("state_machine")).get("current_execution_state")).isEqualTo("ERRORED");
        assertThat(action(state, 0).get("current_execution_state")).isEqualTo("ERRORED");
        assertThat(((JSONObject) ((JSONArray) ((JSONObject) state.get("state_machine")).get("states")).get(0))
                .get("current_execution_state")).isEqualTo("ERRORED");
        // logSync messages are skipped because log lines may quote the same error text. The status
        // message must carry FL and the execution id as query_id.
        JSONObject message = (JSONObject) standIn.awaitMessage(m -> !"logSync".equals(m.get("context")) && String.valueOf(m).contains("failed with status code 500"), 30000)
                .get("message");
        assertThat(message.get("qry_status")).isEqualTo("FL");
        assertThat(message.get("query_id")).isEqualTo("wf-500");
    }

    @Test
    void lambdaActionParksTheRunWithItsParamsResolved() throws Exception {
        // Fetching from offset 2 yields items 3 and 4. The run is expected to park PENDING at the
        // lam state, with that state's parameters already resolved.
        String states = """
            [{"id": "fetch", "next_state": "lam", "actions": [{"id": "page", "action_type": "REST", "source_id": "wf-api",
                "url": "/items", "method": "GET", "query_parameters": {"offset": "2"}, "output_key": "rest_items",
                "iterator_parameters": {"filter": "items", "consolidate": "true"}}]},
             {"id": "lam", "next_state": "never", "actions": [{"id": "summary", "action_type": "LAMBDA_CODE_EXECUTION",
                "function": "summarise", "function_params": {"items": "$$.rest_items", "label": "wf"}}]}]
            """;
        rest.postForObject("/webservice/workflow/execute", workflow("wf-lambda", states, "[]"), String.class);
        // Polls until the saved state machine is PENDING. It then checks that start_state and
        // current_state_id point to lam, and that function_params hold the fetched items rather
        // than the $$ path.
        JSONObject state = await(() -> {
            try {
                JSONObject saved = savedState("wf-lambda");
                return "PENDING".equals(((JSONObject) saved.get("state_machine")).get("current_execution_state")) ? saved : null;
            } catch (Exception e) {
                return null;
            }
        });
        assertThat(((JSONObject) state.get("state_machine")).get("start_state")).isEqualTo("lam");
        assertThat(action(state, 1).get("function_params"))
                .isEqualTo(JSONValue.parse("{\"items\": [{\"id\": 3, \"name\": \"item3\"}, {\"id\": 4, \"name\": \"item4\"}], \"label\": \"wf\"}"));
        assertThat(((JSONObject) ((JSONObject) state.get("workflow_data_store")).get("context")).get("current_state_id")).isEqualTo("lam");
        assertThat(standIn.workdir().resolve("s3/wf/wf-lambda/response.json")).doesNotExist();
    }

    @Test
    void csvAndFlattenMappingsKeepEveryRow() throws Exception {
        // The query joins name and id with a comma, so values such as alpha, 1 need CSV quoting.
        String states = """
            [{"id": "rows", "next_state": "py", "actions": [{"id": "sql", "action_type": "JDBC", "source_id": "wf-pg",
                "query": "select id, name || ', ' || id as name from wf_items where id <= 2 order by id", "output_key": "db_rows"}]},
             {"id": "py", "actions": [{"id": "chans", "action_type": "CUSTOM_FUNCTION", "function": "chans",
                "function_call": "chans(rows)", "function_params": {"rows": "$$.db_rows"}, "output_key": "py_chans"}]}]
            """;
        String mappings = """
            [{"label": "csv", "source_mapping": "$$.db_rows", "format": "CSV"},
             {"label": "flat", "source_mapping": "$$.py_chans.channels", "format": "flatten"}]
            """;
        // chans is spliced in at the front of custom_functions by a string replace. It returns a
        // channel with index 0 and no parameters, then one channel per row, three in all for ids 1
        // and 2.
        rest.postForObject("/webservice/workflow/execute", workflow("wf-csv", states, mappings).replace("\"custom_functions\": [",
                "\"custom_functions\": [{\"function\": \"chans\", \"type\": \"CODE\", \"code\": \"def chans(rows):\\n    return {'channels': [{'index': '0'}]"
                        + " + [{'index': str(r['id']), 'parameters': {'id': {'value': r['id'], 'type': 'int'}}} for r in rows]}\"}, "), String.class);
        JSONObject pruned = uploaded("wf-csv", "response_pruned.json");
        // The CSV has the header name,id, quotes both names because of their comma, and keeps both
        // rows; the flattened channels come to two entries.
        assertThat(((String) pruned.get("csv")).lines()).containsExactly("name,id", "\"alpha, 1\",1", "\"beta, 2\",2");
        assertThat((List<?>) pruned.get("flat")).hasSize(2);
    }

    @Test
    void failingDataProcessorAndQueryActionsEndErroredWithTheirError() throws Exception {
        // $$.nothing_here names no data and wf_missing names no table. Both states are expected to
        // run and end ERRORED, the second even though the first failed.
        String states = """
            [{"id": "flatbad", "next_state": "sqlbad", "actions": [{"id": "array", "action_type": "DATA_PROCESSOR",
                "function": "CONVERT_TO_ARRAY", "function_params": {"source_mapping": "$$.nothing_here"}, "output_key": "flat_out"}]},
             {"id": "sqlbad", "actions": [{"id": "sql", "action_type": "JDBC", "source_id": "wf-pg",
                "query": "select id from wf_missing", "output_key": "bad_rows"}]}]
            """;
        rest.postForObject("/webservice/workflow/execute", workflow("wf-fail", states, "[]"), String.class);
        JSONObject state = uploaded("wf-fail", "workflow_state.json");
        assertThat(action(state, 0).get("current_execution_state")).isEqualTo("ERRORED");
        assertThat(action(state, 1).get("current_execution_state")).isEqualTo("ERRORED");
        // does not exist is PostgreSQL's error text for the missing table, expected in a message
        // about wf-fail.
        assertThat(standIn.awaitMessage(m -> !"logSync".equals(m.get("context")) && String.valueOf(m).contains("wf-fail")
                && String.valueOf(m).contains("does not exist"), 30000)).isNotNull();
    }

    @Test
    void macAddressOfAnActivePackageIsPreferredOverABlockedOne() throws Exception {
        // Two services with one device each, one with a Blocked package and one with an Active
        // package; the Active one's address is expected. Single quotes become escaped double
        // quotes and line breaks are dropped, so the text fits inside a JSON string.
        String crm = """
            {'Sigma DPM': {'status': 'success', 'service_details': {
             '1': {'package': 'Blocked', 'device_event_view': {'0': {'role': 'CM', 'mac_address': 'aa:aa:aa:aa:aa:aa'}}},
             '2': {'package': 'Active', 'device_event_view': {'0': {'role': 'CM', 'mac_address': 'bb:bb:bb:bb:bb:bb'}}}}}}
            """.replace("'", "\\\"").replace("\n", "");
        // formatted places the crm text verbatim as the crm_data string value.
        String states = """
            [{"id": "mac", "actions": [{"id": "find", "action_type": "DATA_PROCESSOR", "function": "EXTRACT_MAC_ADDRESS",
                "function_params": {"crm_data": "%s"}, "output_key": "mac_out"}]}]
            """.formatted(crm);
        rest.postForObject("/webservice/workflow/execute", workflow("wf-mac", states, "[]"), String.class);
        JSONObject message = (JSONObject) standIn.awaitMessage(m -> !"logSync".equals(m.get("context")) && String.valueOf(m).contains("wf-mac")
                && String.valueOf(m).contains("MAC Address: "), 30000).get("message");
        assertThat(String.valueOf(message.get("message_content"))).contains("\"MAC Address: bb:bb:bb:bb:bb:bb\"");
    }

    /**
     * A single unpaged GET at offset 0, which returns ids 1 and 2.
     */
    static final String ONE_PAGE = """
        [{"id": "one", "actions": [{"id": "page", "action_type": "REST", "source_id": "wf-api", "url": "/items",
            "method": "GET", "query_parameters": {"offset": "0"}, "output_key": "one_out"}]}]
        """;

    @Test
    void loginAuthRenewsARejectedTokenOnceAndFailsTheActionWhenLoginIsRefused() throws Exception {
        // Adds a fixed Authorization header of Bearer stale to the source, which the API server
        // refuses with 401.
        rest.postForObject("/webservice/workflow/execute", workflow("wf-stale", ONE_PAGE, "[{\"label\": \"one\", \"source_mapping\": \"$$.one_out\"}]")
                .replace("\"header_prefix\": \"Bearer\"}", "\"header_prefix\": \"Bearer\", \"headers\": {\"Authorization\": \"Bearer stale\"}}"),
                String.class);
        assertThat(String.valueOf(uploaded("wf-stale", "response_pruned.json").get("one"))).contains("item2");
        // The regex reduces each call to method, URI and token, dropping Bearer and the body. The
        // expected order is the stale try, then one login with no header, then the retry with
        // tok-8 that brings item2.
        assertThat(calls).extracting(c -> c.replaceAll("^(\\S+ \\S+) (?:Bearer )?(\\S+).*", "$1 $2"))
                .containsExactly("GET /items?offset=0 stale", "POST /login null", "GET /items?offset=0 tok-8");

        // calls is not cleared here, so this second run is checked only by its state and message:
        // with the wrong password the login gets 401 and the action ends ERRORED.
        rest.postForObject("/webservice/workflow/execute", workflow("wf-refused", ONE_PAGE, "[]").replace("\"wf-pass\"", "\"wrong\""), String.class);
        assertThat(action(uploaded("wf-refused", "workflow_state.json"), 0).get("current_execution_state")).isEqualTo("ERRORED");
        assertThat(standIn.awaitMessage(m -> !"logSync".equals(m.get("context")) && String.valueOf(m).contains("wf-refused") && String.valueOf(m).contains("failed with status 401"), 30000))
                .isNotNull();
    }

    @Test
    void workflowWithStatesAsAnObjectIsRefusedWithTheCodesMessage() throws Exception {
        // states given as an object rather than an array is expected to be refused with an FL
        // message naming the execution id.
        rest.postForObject("/webservice/workflow/execute",
                "{\"workflow_data_store\": {\"context\": {\"execution_id\": \"wf-old\"}}, \"state_machine\": {\"states\": {}}}", String.class);
        JSONObject message = (JSONObject) standIn.awaitMessage(m -> !"logSync".equals(m.get("context")) && String.valueOf(m).contains("wf-old"), 30000).get("message");
        assertThat(String.valueOf(message.get("message_content"))).contains("Old workflows are not supported");
        assertThat(message.get("qry_status")).isEqualTo("FL");
    }

    @Test
    void webhookActionThatIsNeverAnsweredTimesOutAndErrorsTheRun() throws Exception {
        // Nothing answers this hook, and timeout 2 is expected to end the wait after two seconds
        // and error the run.
        String states = """
            [{"id": "ask", "actions": [{"id": "hook", "action_type": "WEBHOOK", "source_id": "wf-api", "url": "/hook",
                "method": "POST", "timeout": 2, "payload": {"q": "ok?"}}]}]
            """;
        rest.postForObject("/webservice/workflow/execute", workflow("wf-late", states, "[]"), String.class);
        JSONObject state = await(() -> {
            try {
                JSONObject saved = savedState("wf-late");
                return "ERRORED".equals(((JSONObject) saved.get("state_machine")).get("current_execution_state")) ? saved : null;
            } catch (Exception e) {
                return null;
            }
        });
        assertThat(action(state, 0).get("current_execution_state")).isEqualTo("ERRORED");
        // The timeout message is marked as the last message of wf-late.
        JSONObject message = (JSONObject) standIn.awaitMessage(m -> !"logSync".equals(m.get("context")) && String.valueOf(m).contains("timed out after 2 seconds"), 30000).get("message");
        assertThat(message.get("is_last_msg")).isEqualTo(true);
        assertThat(message.get("query_id")).isEqualTo("wf-late");
    }
}
