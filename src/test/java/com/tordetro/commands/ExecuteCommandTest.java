/*
 * Sends execute-command payloads over the websocket and reads the reply that has the same
 * execution_id, checking its status and output.result. The last test calls ExecuteCommandService
 * directly instead. The cases cover a JDBC command against PostgreSQL whose connection comes from
 * a source file in the workdir, and a REST call to the standIn server. They also cover inline
 * Python custom functions, and a result of over 30000 characters, which is either uploaded through
 * a presigned POST or refused when no upload target is given.
 */
package com.tordetro.commands;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.tordetro.logger.LogFormat;
import com.tordetro.services.ExecuteCommandService;
import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** execute-command over the websocket: JDBC on PostgreSQL, API through the command service, CUSTOM_FUNCTION, large results. */
class ExecuteCommandTest extends StandInTestBase {

    @Autowired
    private ExecuteCommandService executeCommandService;

    /**
     * Adds the ids every command needs. command_id is derived from executionId, so the API test
     * can find it among the requests the server received.
     */
    private static JSONObject command(String executionId, String json) {
        JSONObject payload = (JSONObject) JSONValue.parse(json);
        payload.put("execution_id", executionId);
        payload.put("command_id", "cmd-" + executionId);
        return payload;
    }

    private static JSONObject reply(String executionId, JSONObject payload) throws Exception {
        // Other messages share the socket, so a reply is matched on both its context and its
        // execution_id.
        JSONObject envelope = send("execute-command", payload, m -> "execute-command".equals(m.get("context"))
                && executionId.equals(((JSONObject) m.get("message")).get("execution_id")));
        return (JSONObject) envelope.get("message");
    }

    private static Object result(JSONObject message) {
        // result is null when the output was uploaded; the upload key then sits under s3_upload.
        return ((JSONObject) message.get("output")).get("result");
    }

    @Test
    void jdbcCommandReturnsTheRowsOfPostgres() throws Exception {
        // The table is recreated on each run, so it holds exactly two rows, ordered by id.
        sql(PG, "DROP TABLE IF EXISTS cmds_orders", "CREATE TABLE cmds_orders (id int, item text)",
                "INSERT INTO cmds_orders VALUES (1, 'pen'), (2, 'ink')");
        // The command names only source_id 1001, and the gateway reads that source's connection
        // settings from sources/1001.json.
        Files.writeString(standIn.workdir().resolve("sources/1001.json"), "{\"source_type\":\"PSQ\",\"host\":\"127.0.0.1\","
                + "\"port\":\"5432\",\"db_login\":\"tordetro\",\"db_password\":\"tordetro\",\"db_name\":\"tordetro\"}");
        JSONObject message = reply("cmds-jdbc", command("cmds-jdbc", "{\"type\":\"JDBC\",\"connection\":{\"db_connection_props\":"
                + "{\"source_id\":\"1001\"}},\"command\":{\"db_query\":\"select id, item from cmds_orders order by id\"}}"));
        assertThat(message.get("status")).isEqualTo("success");
        assertThat(((JSONArray) result(message)).toJSONString()).contains("\"pen\"", "\"ink\"");
    }

    @Test
    void apiCommandMakesItsHttpCallThroughTheCommandService() throws Exception {
        // This payload has no type key. connector_type REST and base_url in the connection send
        // the request to the standIn server's /api/ping, and its JSON body becomes the result.
        JSONObject message = reply("cmds-api", command("cmds-api", "{\"connection\":{\"connector_type\":\"REST\",\"base_url\":\""
                + standIn.baseUrl() + "\"},\"command\":{\"api_http_method\":\"GET\",\"api_path\":\"/api/ping\"}}"));
        assertThat(message.get("status")).isEqualTo("success");
        assertThat(((JSONObject) result(message)).get("status")).isEqualTo("ok");
        // received returns what the gateway posted to the command-execution route, and the command
        // id must appear in it.
        assertThat(standIn.received("command-execution").toString()).contains("cmd-cmds-api");
    }

    @Test
    void customFunctionCommandRunsItsPythonCode() throws Exception {
        // The code defines add. Evaluating the function_call add(2, 3) returns {'sum': 5}, which
        // arrives as the Long 5.
        JSONObject message = reply("cmds-fn", command("cmds-fn", "{\"type\":\"CUSTOM_FUNCTION\",\"command\":{\"function\":\"add\","
                + "\"function_call\":\"add(2, 3)\",\"custom_function\":{\"function\":\"add\",\"type\":\"CODE\","
                + "\"code\":\"def add(a, b):\\n    return {'sum': a + b}\\n\"}}}"));
        assertThat(message.get("status")).isEqualTo("success");
        assertThat(((JSONObject) result(message)).get("sum")).isEqualTo(5L);
    }

    @Test
    void largeResultIsUploadedAndOnlyItsKeyIsSent() throws Exception {
        // 'x' * 30000 gives a JSON result longer than 30000 characters, large enough that the
        // gateway uploads it instead of sending it inline.
        JSONObject payload = command("cmds-big", "{\"type\":\"CUSTOM_FUNCTION\",\"command\":{\"function\":\"big\","
                + "\"function_call\":\"big()\",\"custom_function\":{\"function\":\"big\",\"type\":\"CODE\","
                + "\"code\":\"def big():\\n    return {'text': 'x' * 30000}\\n\"}}}");
        payload.put("s3_pre_signed_post_url", standIn.presignedPost("commands/${filename}"));
        JSONObject message = reply("cmds-big", payload);
        JSONObject output = (JSONObject) message.get("output");
        assertThat(message.get("status")).isEqualTo("success");
        assertThat(output.get("result")).isNull();
        String key = (String) ((JSONObject) output.get("s3_upload")).get("key");
        String uploaded = Files.readString(standIn.workdir().resolve("s3").resolve(key));
        assertThat(uploaded.startsWith("{\"text\":\"xxx") && uploaded.length() > 30000).isTrue();
    }

    @Test
    void largeResultWithoutUploadTargetFails() throws Exception {
        // Here function_call itself evaluates to 30000 'y' characters, while the code only defines
        // a variable. With no s3_pre_signed_post_url, the reply is a 500 error.
        JSONObject message = reply("cmds-big-noS3", command("cmds-big-noS3", "{\"type\":\"CUSTOM_FUNCTION\",\"command\":{\"function\":\"big\","
                + "\"function_call\":\"'y' * 30000\",\"custom_function\":{\"function\":\"big\",\"type\":\"CODE\",\"code\":\"big = 1\"}}}"));
        assertThat(message.get("status_code")).isEqualTo(500L);
        assertThat(((JSONObject) message.get("error")).get("message")).isEqualTo("s3_pre_signed_post_url is missing");
    }

    @Test
    void commandWithoutCommandIdIsRefused() {
        // The payload has no command_id at its root, so executeCommand throws the
        // IllegalArgumentException checked below.
        JSONObject payload = (JSONObject) JSONValue.parse("{\"type\":\"JDBC\",\"command\":{\"db_query\":\"select 1\"}}");
        assertThatThrownBy(() -> executeCommandService.executeCommand(payload, new LogFormat()))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("command_id is required at the root level");
    }
}
