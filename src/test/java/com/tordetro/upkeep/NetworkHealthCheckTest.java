package com.tordetro.upkeep;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.services.NetworkHealthChecker;
import com.tordetro.support.StandInTestBase;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** services/NetworkHealthChecker run as its own program in a folder holding configuration.properties and READ_ME.txt. */
class NetworkHealthCheckTest extends StandInTestBase {

    /**
     * Each call gets its own temp folder as working directory, so report.txt and out.txt from
     * different runs never mix. The child's combined output goes to out.txt rather than this JVM's
     * console.
     */
    private static String run(String baseUrl, String... step) throws Exception {
        Path home = Files.createTempDirectory("upkeep-health");
        Files.writeString(home.resolve("configuration.properties"), "tordetro.apiKey=upkeep-key\nbase.url=" + baseUrl + "\n");
        Files.writeString(home.resolve("READ_ME.txt"), "network check upload\n");
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NetworkHealthChecker.class.getName(), "report.txt"));
        command.addAll(List.of(step));
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true)
                .redirectOutput(home.resolve("out.txt").toFile()).start();
        // A child still running after 120 s fails the test here, before the report is read.
        assertThat(process.waitFor(120, TimeUnit.SECONDS)).isTrue();
        return Files.readString(home.resolve("report.txt"));
    }

    @Test
    void allChecksAreReachableWithTheStandInUp() throws Exception {
        String report = run(standIn.baseUrl());
        assertThat(report).contains("Status: success", "API: REACHABLE", "API Key: VALID", "WebSocket: REACHABLE", "S3: REACHABLE");
        assertThat(standIn.workdir().resolve("s3/network-check/READ_ME.txt")).exists();
    }

    @Test
    void theWebsocketIsNotReachableWithTheStandInDown() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port that nothing listens on, so the
        // report's checks find no server there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String report = run("http://127.0.0.1:" + closedPort);
        assertThat(report).contains("Status: failure", "API: NOT_REACHABLE", "WARNING: Some URLs are not reachable")
                .doesNotContain("WebSocket: REACHABLE");
    }

    @Test
    void eachStepRunsOnItsOwn() throws Exception {
        // With a step argument the report is exactly one line, with no status or warning lines, as
        // the isEqualTo checks show.
        assertThat(run(standIn.baseUrl(), "api")).isEqualTo("API: REACHABLE");
        assertThat(run(standIn.baseUrl(), "api_key")).isEqualTo("API Key: VALID");
        assertThat(run(standIn.baseUrl(), "websocket")).isEqualTo("WebSocket: REACHABLE");
        assertThat(run(standIn.baseUrl(), "s3")).isEqualTo("S3: REACHABLE");
    }
}
