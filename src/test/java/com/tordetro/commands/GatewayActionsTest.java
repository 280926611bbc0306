package com.tordetro.commands;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.services.GatewayRestartService;
import com.tordetro.support.StandInTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** replace-file, get-config-props and restart-gateway over the websocket. */
class GatewayActionsTest extends StandInTestBase {

    private static JSONObject replaceFile(String remoteKey, Path local, String id) throws Exception {
        // The id is pasted into JSON text, so it must not contain a double quote or backslash.
        JSONObject payload = (JSONObject) JSONValue.parse("{\"callback_payload\":{\"id\":\"" + id + "\"}}");
        payload.put("s3_exception_file_path", standIn.baseUrl() + "/s3/" + remoteKey);
        payload.put("local_exception_file_path", local.toString());
        JSONObject reply = send("replace-file", payload, m -> "replaceFile".equals(m.get("context"))
                && m.toJSONString().contains("\"id\":\"" + id + "\""));
        return (JSONObject) reply.get("message");
    }

    @Test
    void replaceFileWritesTheRemoteContentOverTheLocalFile() throws Exception {
        // The key "cmds/exceptions.json" becomes baseUrl + "/s3/cmds/exceptions.json", and the
        // remote content is written at workdir/s3/cmds/exceptions.json for that request.
        Files.createDirectories(standIn.workdir().resolve("s3/cmds"));
        Files.writeString(standIn.workdir().resolve("s3/cmds/exceptions.json"), "[{\"id\":2}]");
        Path local = Files.createTempDirectory("cmds").resolve("exceptions.json");
        Files.writeString(local, "[{\"id\":1},{\"id\":3}]");
        JSONObject message = replaceFile("cmds/exceptions.json", local, "cmds-ok");
        assertThat(message.get("action")).isEqualTo("replace-file-response");
        assertThat(message.get("status")).isEqualTo("success");
        // The local text is replaced outright, not merged: the entries with ids 1 and 3 are gone.
        assertThat(Files.readString(local)).isEqualTo("[{\"id\":2}]");
    }

    @Test
    void replaceFileReportsAMissingRemoteFile() throws Exception {
        Path local = Files.createTempDirectory("cmds").resolve("kept.json");
        Files.writeString(local, "[]");
        // Nothing was written under the workdir for this key, so the download finds no content.
        JSONObject message = replaceFile("cmds/missing.json", local, "cmds-missing");
        assertThat(message.get("status")).isEqualTo("failure");
        assertThat(message.get("remarks")).isEqualTo("Failed to download content from S3 or content is empty");
        // On failure the local file keeps its earlier content.
        assertThat(Files.readString(local)).isEqualTo("[]");
    }

    @Test
    void getConfigPropsAnswersTheSettingsAndTheCallbackMetadata() throws Exception {
        JSONObject request = (JSONObject) JSONValue.parse("{\"callback_metadata\":{\"request\":\"cmds\"}}");
        // The reply is matched on its context and on the callback metadata echoed back in it.
        JSONObject message = (JSONObject) send("get-config-props", request, m -> "get-config-props".equals(m.get("context"))
                && m.toJSONString().contains("\"request\":\"cmds\"")).get("message");
        JSONObject props = (JSONObject) message.get("config_props");
        // json-simple parses JSON integers as Long, so the expected value is 8L, not 8.
        assertThat(props.get("maxDatabaseConnectionAllowed")).isEqualTo(8L);
        assertThat(props.get("apiKey")).isEqualTo("local-api-key");
    }

    /** The program home outside a JUnit thread: the folder of GatewayRestartService's classes (the jar's folder when packed). */
    static Path programHome() throws Exception {
        // The location is taken from where the class was loaded rather than from the working
        // directory, and turned into a Path through its URI.
        return Paths.get(GatewayRestartService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    void restartGatewayRunsTheRestartScriptFromTheProgramHome() throws Exception {
        Path home = programHome();
        Path script = home.resolve("tordetro_gateway_setup.sh");
        Path marker = home.resolve("restarted.txt");
        // The script writes its arguments to restarted.txt in its working directory. Because the
        // marker is looked for in the home, the final assertion also shows the script runs there,
        // with the argument "restart".
        Files.writeString(script, "echo \"$@\" > restarted.txt\n");
        try {
            JSONObject message = (JSONObject) send("restart-gateway", JSONValue.parse("{\"request\":\"cmds-restart\"}"),
                    m -> "restart-gateway".equals(m.get("action")) && m.toJSONString().contains("cmds-restart")).get("message");
            assertThat(message.get("status")).isEqualTo("success");
            // The success reply can arrive before the script has run, so the marker is polled
            // every 100 ms for up to 10 s. If it never appears, readString throws and the test
            // fails.
            long deadline = System.currentTimeMillis() + 10000;
            while (!Files.exists(marker) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertThat(Files.readString(marker).trim()).isEqualTo("restart");
        } finally {
            Files.deleteIfExists(script);
            Files.deleteIfExists(marker);
            Files.deleteIfExists(home.resolve("restart-script.log"));
        }
    }
}
