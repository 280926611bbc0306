/*
 * Restarts the gateway by running a setup script found in the application directory with the
 * argument restart, then reports the outcome over the websocket connection. The operating system
 * detected from os.name picks both the script name and how it is launched. On Linux-like systems,
 * the script is started detached under setsid, and its output goes to restart-script.log. On
 * Windows, a command wrapper is written and run through a one-off schtasks task, and its output is
 * appended to the same log. Any IOException on either path produces a failure response instead of
 * a success response.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.websocket.ConnectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.json.simple.JSONObject;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.stereotype.Service;

@Service
public class GatewayRestartService {

    private static final CustomLogger logger = CustomLogger.getLogger(GatewayRestartService.class);

    /**
     * Both script names are resolved against the application directory, and the script must
     * already exist there or the restart fails.
     */
    private static final String WINDOWS_GATEWAY_SCRIPT = "tordetro_gateway_setup.bat";

    private static final String LINUX_GATEWAY_SCRIPT = "tordetro_gateway_setup.sh";

    public void restartGateway() {
        restartGateway(null);
    }

    /**
     * Success means the script was launched (Linux) or the scheduled task was created and run with
     * exit code 0 (Windows); it does not confirm that the gateway came back. Only IOException
     * becomes a failure response, and the metadata, if given, is echoed in either response.
     */
    public void restartGateway(JSONObject metadata) {
        OperatingSystem operatingSystem = detectOperatingSystem();
        logger.info("Gateway restart requested for operating system: " + operatingSystem);

        try {
            // For UNKNOWN, getScriptName throws here. For example, an os.name of Mac OS X ends as
            // a failure response with the unsupported-OS message before anything is launched.
            Path scriptPath = resolveRestartScriptPath(operatingSystem);

            // Windows goes through the scheduled-task path and never reaches buildRestartProcess
            // from here.
            if (operatingSystem == OperatingSystem.WINDOWS) {
                createAndRunWindowsRestartTask(scriptPath);
            } else {
                launchDetachedProcess(buildRestartProcess(operatingSystem, scriptPath));
            }

            String successMessage = "Gateway restart command invoked.";
            logger.info(successMessage);
            sendGatewayRestartResponse("success", successMessage, metadata);
        } catch (IOException ex) {
            String error = "Gateway restart failed: " + ex.getMessage();
            logger.error(error, ex);
            sendGatewayRestartResponse("failure", error, metadata);
        }
    }

    private ProcessBuilder buildRestartProcess(OperatingSystem operatingSystem, Path scriptPath) throws IOException {
        // The script's own folder becomes the working directory, and launchDetachedProcess also
        // places restart-script.log there.
        File workingDirectory = scriptPath.getParent().toFile();

        if (operatingSystem == OperatingSystem.WINDOWS) {
            return buildWindowsRestartProcess(scriptPath, workingDirectory);
        }

        if (operatingSystem == OperatingSystem.LINUX) {
            // Normalize any Windows CRLF line endings in the script, then launch it
            // in its own session (setsid) so it is detached from the JVM.
            normalizeLinuxScriptLineEndings(scriptPath);
            return new ProcessBuilder("setsid", "bash", scriptPath.toString(), "restart")
                    .directory(workingDirectory);
        }

        throw new IOException("Unsupported operating system: " + System.getProperty("os.name"));
    }

    private ProcessBuilder buildWindowsRestartProcess(Path scriptPath, File workingDirectory) throws IOException {
        throw new IOException("Windows restart should be launched via createAndRunWindowsRestartTask().");
    }

    private void createAndRunWindowsRestartTask(Path scriptPath) throws IOException {
        File workingDirectory = scriptPath.getParent().toFile();
        // The millisecond suffix gives each request its own task name, and /f in the create call
        // overwrites any task that shares it.
        String taskName = "TordeTroGatewayRestart_" + System.currentTimeMillis();
        Path wrapperScriptPath = createWindowsRestartWrapper(scriptPath, workingDirectory.toPath());
        String schtasksPath = getWindowsSystemExecutable("schtasks.exe");

        logger.info("[gateway-restart] Created wrapper script for scheduled task: " + wrapperScriptPath);
        logger.info("[gateway-restart] Creating and running scheduled task: " + taskName);

        // Register a one-off scheduled task running as SYSTEM, then trigger it immediately
        runWindowsCommand(new ProcessBuilder(
                schtasksPath,
                "/create",
                "/tn", taskName,
                "/tr", wrapperScriptPath.toAbsolutePath().toString(),
                "/sc", "once",
                "/st", "23:59",
                "/ru", "SYSTEM",
                "/f"
        ).directory(workingDirectory), "[gateway-restart][create-task] ");
        // This step runs only after the create call has exited with 0, because runWindowsCommand
        // throws on any other exit code.
        runWindowsCommand(new ProcessBuilder(
                schtasksPath,
                "/run",
                "/tn", taskName
        ).directory(workingDirectory), "[gateway-restart][run-task] ");
    }

    private Path createWindowsRestartWrapper(Path scriptPath, Path workingDirectory) throws IOException {
        // The wrapper is rewritten on every call and changes into the working directory before
        // calling the script with absolute, quoted paths. The script's output, with stderr merged,
        // is appended to restart-script.log.
        Path wrapperScriptPath = workingDirectory.resolve("tordetro_gateway_restart_runner.cmd");
        Path logFilePath = workingDirectory.resolve("restart-script.log");
        String wrapperContent = "@echo off"
                + System.lineSeparator()
                + "cd /d \"" + workingDirectory.toAbsolutePath() + "\""
                + System.lineSeparator()
                + "call \"" + scriptPath.toAbsolutePath() + "\" restart >> \"" + logFilePath.toAbsolutePath() + "\" 2>&1"
                + System.lineSeparator();

        Files.writeString(wrapperScriptPath, wrapperContent,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);

        return wrapperScriptPath;
    }

    private void runWindowsCommand(ProcessBuilder processBuilder, String logPrefix) throws IOException {
        // Output is read until end of stream before waitFor, so the child cannot stall on a full
        // pipe. Each line is appended to restart-script.log in the builder's directory, which both
        // callers set, and is logged with the prefix.
        File logFile = new File(processBuilder.directory(), "restart-script.log");
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Files.writeString(logFile.toPath(), line + System.lineSeparator(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND,
                        StandardOpenOption.WRITE);
                logger.info(logPrefix + line);
            }
        }

        try {
            int exitCode = process.waitFor();
            // A non-zero exit, such as schtasks rejecting its arguments, becomes an IOException
            // and therefore a failure response.
            if (exitCode != 0) {
                throw new IOException("Command exited with code " + exitCode + " for " + processBuilder.command());
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before wrapping, so code higher up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while executing command: " + processBuilder.command(), ex);
        }
    }

    private String getWindowsSystemExecutable(String executableName) throws IOException {
        // Builds an absolute System32 path instead of using PATH lookup. With SystemRoot unset or
        // blank, this gives C:\Windows\System32\schtasks.exe.
        String systemRoot = System.getenv("SystemRoot");

        if (systemRoot == null || systemRoot.isBlank()) {
            systemRoot = "C:\\Windows";
        }

        Path executablePath = Path.of(systemRoot, "System32", executableName).toAbsolutePath().normalize();
        if (!Files.exists(executablePath)) {
            throw new IOException("Required Windows executable not found: " + executablePath);
        }

        return executablePath.toString();
    }

    private void normalizeLinuxScriptLineEndings(Path scriptPath) {
        try {
            String content = Files.readString(scriptPath);
            // Replacing \r\n before lone \r matters: in the other order, a\r\nb would become
            // a\n\nb instead of a\nb. The file is rewritten only when it contains a carriage
            // return.
            if (content.contains("\r\n") || content.contains("\r")) {
                String normalized = content.replace("\r\n", "\n").replace("\r", "\n");
                Files.writeString(scriptPath, normalized,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);
                logger.info("[gateway-restart] Normalized CRLF line endings in " + scriptPath.getFileName());
            }
        } catch (IOException ex) {
            // Non-fatal: log and continue.
            logger.warn("[gateway-restart] Could not normalize line endings in "
                    + scriptPath.getFileName() + ": " + ex.getMessage());
        }
    }

    private void launchDetachedProcess(ProcessBuilder processBuilder) throws IOException {
        File logFile = new File(processBuilder.directory(), "restart-script.log");
        // Redirecting output to a File truncates it, so each Linux launch starts
        // restart-script.log afresh, unlike the appending Windows path.
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(logFile);

        // Detached: the process is not waited on; its output goes to the log file.
        processBuilder.start();
        logger.info("[gateway-restart] Detached restart process launched; output redirected to: "
                + logFile.getAbsolutePath());
    }

    private Path resolveRestartScriptPath(OperatingSystem operatingSystem) throws IOException {
        Path applicationDirectory = resolveApplicationDirectory();
        String scriptName = getScriptName(operatingSystem);
        Path scriptPath = applicationDirectory.resolve(scriptName).normalize();

        if (!Files.exists(scriptPath)) {
            throw new IOException("Restart script not found at " + scriptPath);
        }

        return scriptPath;
    }

    /**
     * Uses the directory Spring Boot's ApplicationHome reports for this class, which is the folder
     * holding the jar when the class is loaded from one.
     */
    private Path resolveApplicationDirectory() {
        return new ApplicationHome(GatewayRestartService.class).getDir()
                .toPath()
                .toAbsolutePath()
                .normalize();
    }

    private String getScriptName(OperatingSystem operatingSystem) throws IOException {
        if (operatingSystem == OperatingSystem.WINDOWS) {
            return WINDOWS_GATEWAY_SCRIPT;
        }

        if (operatingSystem == OperatingSystem.LINUX) {
            return LINUX_GATEWAY_SCRIPT;
        }

        throw new IOException("Unsupported operating system: " + System.getProperty("os.name"));
    }

    private OperatingSystem detectOperatingSystem() {
        // Matching is on lowercase substrings, with win tested first. Windows 11 gives WINDOWS,
        // Linux matches nux, AIX matches aix, and a missing os.name defaults to generic and gives
        // UNKNOWN.
        String osName = System.getProperty("os.name", "generic").toLowerCase();
        if (osName.contains("win")) {
            return OperatingSystem.WINDOWS;
        }

        if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
            return OperatingSystem.LINUX;
        }

        return OperatingSystem.UNKNOWN;
    }

    private enum OperatingSystem {
        WINDOWS,
        LINUX,
        UNKNOWN
    }

    private void sendGatewayRestartResponse(String status, String detail, JSONObject metadata) {
        // Builds {action: restart-gateway, message: {status, detail, metadata}}, leaving metadata
        // out when it is null, as with the no-argument restartGateway.
        JSONObject message = new JSONObject();
        message.put("status", status);
        message.put("detail", detail);
        if (metadata != null) {
            message.put("metadata", metadata);
        }

        JSONObject websocketMessage = new JSONObject();
        websocketMessage.put("action", "restart-gateway");
        websocketMessage.put("message", message);
        logger.info("Sending gateway restart response " + websocketMessage.toJSONString());
        ConnectionManager.sendWebsocketMessageWithRetry(websocketMessage);
    }
}
