package com.tordetro.connector;

import com.tordetro.initializer.TordeTroSAWSApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One gateway started as the README starts it, as a child process of the test with its own work
 * folder, environment (POD_NAME, GATEWAY_ROLE, SAWS_EXECUTION_MODE, ...) and --settings.
 */
final class GatewayProcess {

    final String name;
    final Path dir;
    private final Process process;

    private GatewayProcess(String name, Path dir, Process process) {
        this.name = name;
        this.dir = dir;
        this.process = process;
    }

    static GatewayProcess start(String name, Map<String, String> env, String... settings) throws IOException {
        Path dir = Files.createTempDirectory("peer-" + name);
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Xmx512m",
                "-cp", System.getProperty("java.class.path"), TordeTroSAWSApplication.class.getName()));
        command.addAll(List.of(settings));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("console.out").toFile());
        builder.environment().put("POD_NAME", name);
        builder.environment().putAll(env);
        return new GatewayProcess(name, dir, builder.start());
    }

    /** Its console output and its log (logs/SAWS.log, where the com.tordetro loggers write). */
    String output() {
        return read(dir.resolve("console.out")) + read(dir.resolve("logs").resolve("SAWS.log"));
    }

    private static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits until the console output holds the text; false after the timeout. */
    boolean awaitOutput(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (output().contains(text)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    /** The id the stand-in gave its latest websocket connection, from its log. */
    String connectionId() {
        String marker = "Websocket connection id received: ";
        String out = output();
        int at = out.lastIndexOf(marker) + marker.length();
        return out.substring(at, out.indexOf('\n', at)).trim();
    }

    boolean isAlive() {
        return process.isAlive();
    }

    boolean awaitExit(long timeoutMs) throws InterruptedException {
        return process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Ends the process as a pod stop does (SIGTERM: the context closes), or kills it outright. */
    void stop(boolean kill) throws InterruptedException {
        if (kill) {
            process.destroyForcibly();
        } else {
            process.destroy();
        }
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
