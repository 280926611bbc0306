/*
 * Replays stored job-exec payloads one after another at startup, but only when the enabled flag is
 * set. For each payload, run turns the file into execution metadata and clears old output files.
 * It then runs the execution synchronously through RuleExecutionService and works out where each
 * output landed. Next it validates those outputs and copies them into a numbered case folder. The
 * root output files and the ./dq_analysis/<execution_id> folder are shared between cases, so cases
 * must run strictly in order: clear, then execute, then snapshot. After the last case, run writes
 * summary.json with one entry per payload.
 */
package com.tordetro.dev;

import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.logger.CustomLogger;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.json.JsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Replays local job-exec payloads one by one during application startup.
 *
 * Root-folder artifacts (output.json, *.json, message.json) are treated as a
 * per-test-case scratch area: they are cleared before each case execution and
 * then snapshotted into a per-test-case output directory after completion.
 */
@Component
public class JobExecReplayRunner implements ApplicationRunner {

    private static final CustomLogger logger = CustomLogger.getLogger(JobExecReplayRunner.class);

    /**
     * These names serve three roles: root paths relative to the working directory, keys of the map
     * built by resolveOutputSources, and the file names used inside each case folder. Their order
     * is the order in which artifacts are copied and listed.
     */
    private static final List<String> OUTPUT_FILES = List.of(
            "output.json",
            "output_cross_source_diagnostics.json",
            "output_master_query_results.json",
            "output_reference_query_results.json",
            "message.json"
    );

    private final RuleExecutionService ruleExecutionService;
    private final JsonUtil jsonUtil = new JsonUtil();

    /**
     * When false, run returns at once, and no directories or summary are created.
     */
    @Value("${tordetro.dev.job-exec-replay.enabled:false}")
    private boolean enabled;

    /**
     * This may point to a single payload file or to a directory of .json payloads.
     */
    @Value("${tordetro.dev.job-exec-replay.path:./dev/job-exec-payloads}")
    private String replayPath;

    @Value("${tordetro.dev.job-exec-replay.results-dir:./dev/job-exec-replay-results}")
    private String resultsDir;

    /**
     * This is the sleep after each case, in milliseconds; zero or a negative value skips the
     * sleep.
     */
    @Value("${tordetro.dev.job-exec-replay.pause-ms:0}")
    private long pauseMs;

    /**
     * Shutdown happens only after summary.json is written, so the early returns for a disabled
     * runner or no payloads never trigger it.
     */
    @Value("${tordetro.dev.job-exec-replay.exit-on-complete:false}")
    private boolean exitOnComplete;

    public JobExecReplayRunner(RuleExecutionService ruleExecutionService) {
        this.ruleExecutionService = ruleExecutionService;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        if (!enabled) {
            return;
        }

        Path inputPath = Paths.get(replayPath).normalize();
        Path replayResultsDir = Paths.get(resultsDir).normalize();
        Files.createDirectories(replayResultsDir);

        // The list order fixes the case numbers used in the case folder names.
        List<Path> payloadFiles = resolvePayloadFiles(inputPath);
        if (payloadFiles.isEmpty()) {
            logger.warn("job-exec replay enabled, but no payload files were found at {}", inputPath.toAbsolutePath());
            return;
        }

        JSONArray summary = new JSONArray();
        logger.info("Starting sequential job-exec replay for {} payload(s) from {}", payloadFiles.size(), inputPath.toAbsolutePath());

        for (int index = 0; index < payloadFiles.size(); index++) {
            Path payloadFile = payloadFiles.get(index);
            JSONObject executionMetadata;
            // A payload that cannot be read or parsed gets only a summary entry: no case folder is
            // made and nothing is executed.
            try {
                executionMetadata = resolveExecutionMetadata(payloadFile);
            } catch (Exception ex) {
                logger.error("Replay payload could not be read for {}", payloadFile.toAbsolutePath(), ex);
                JSONObject parseFailure = new JSONObject();
                parseFailure.put("input_file", payloadFile.toAbsolutePath().toString().replace('\\', '/'));
                parseFailure.put("status", "failed");
                parseFailure.put("error", ex.getMessage());
                summary.add(parseFailure);
                continue;
            }
            // asString uses String.valueOf, so numeric ids also become text; a missing id falls
            // back to a placeholder.
            String jobId = asString(executionMetadata.get("job_id"), "unknown-job");
            String executionId = asString(executionMetadata.get("execution_id"), "unknown-execution");

            // For example, index 0, file "a b.json", job "J1" and execution "e:2" give
            // "01_a_b.json_J1_e_2". The index keeps names unique even when ids repeat, and from
            // case 100 on it simply grows to three digits.
            String caseName = String.format("%02d_%s_%s_%s",
                    index + 1,
                    sanitizeFilePart(payloadFile.getFileName().toString()),
                    sanitizeFilePart(jobId),
                    sanitizeFilePart(executionId));
            Path caseDir = replayResultsDir.resolve(caseName);
            Files.createDirectories(caseDir);

            logger.info("Replaying payload {} of {} from {}", index + 1, payloadFiles.size(), payloadFile.toAbsolutePath());

            JSONObject result = new JSONObject();
            result.put("case_name", caseName);
            result.put("input_file", payloadFile.toAbsolutePath().toString().replace('\\', '/'));
            result.put("job_id", jobId);
            result.put("execution_id", executionId);

            // Clearing must come before execution, otherwise files left by an earlier case would
            // be snapshotted and validated as this case's output.
            clearWorkingOutputFiles(executionMetadata);

            try {
                // The synchronous call must return before resolveOutputSources runs, because that
                // method only picks per-execution files that already exist on disk.
                ruleExecutionService.startExecutionSync(executionMetadata);

                Map<String, Path> outputSources = resolveOutputSources(executionMetadata);
                result.put("status", "success");
                result.put("validation", validateOutputs(outputSources));
                snapshotWorkingOutputFiles(caseDir, payloadFile, executionMetadata, outputSources, result);
            } catch (Exception ex) {
                logger.error("Replay execution failed for {}", payloadFile.toAbsolutePath(), ex);
                result.put("status", "failed");
                result.put("error", ex.getMessage());
                // Outputs are recomputed here so that partial artifacts from a failed run are
                // still kept, but no validation entry is added.
                snapshotWorkingOutputFiles(caseDir, payloadFile, executionMetadata, resolveOutputSources(executionMetadata), result);
            }

            summary.add(result);

            if (pauseMs > 0) {
                Thread.sleep(pauseMs);
            }
        }

        // summary.json is written once, after the loop, so an exception that escapes the loop
        // leaves no summary.
        Files.writeString(replayResultsDir.resolve("summary.json"), summary.toJSONString(), StandardCharsets.UTF_8);
        logger.info("Sequential job-exec replay completed. Summary written to {}",
                replayResultsDir.resolve("summary.json").toAbsolutePath());

        if (exitOnComplete) {
            TordeTroSAWSApplication.shutdown();
        }
    }

    /**
     * A missing path yields an empty list, and a regular file is used as is, whatever its
     * extension. A directory is listed one level deep, keeping .json files matched
     * case-insensitively and sorted by lower-cased name.
     */
    private List<Path> resolvePayloadFiles(Path inputPath) throws IOException {
        if (!Files.exists(inputPath)) {
            return List.of();
        }

        if (Files.isRegularFile(inputPath)) {
            return List.of(inputPath);
        }

        try (Stream<Path> files = Files.list(inputPath)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());
        }
    }

    /**
     * A payload whose "action" equals "job-exec", ignoring case, is handed to the service to
     * extract the execution metadata; any other payload is assumed to be that metadata already.
     */
    private JSONObject resolveExecutionMetadata(Path payloadFile) throws Exception {
        String content = Files.readString(payloadFile, StandardCharsets.UTF_8);
        JSONObject payloadJson = jsonUtil.parseStringToJsonObject(content);

        Object action = payloadJson.get("action");
        if (action != null && "job-exec".equalsIgnoreCase(String.valueOf(action))) {
            return ruleExecutionService.getExecutionMetadataFromPayload(payloadJson);
        }

        return payloadJson;
    }

    /**
     * Starts as valid and turns invalid once any issue is recorded. output.json must parse as an
     * array. Rows that are not objects, or that have no dv_match_status, are skipped. A row with
     * "Match" or "Match within Variance" in any case is reported; for example,
     * [{"dv_match_status":"match"}] gives output_row_count 1, one issue and valid false.
     * Diagnostics are only checked to parse as a JSON object.
     */
    private JSONObject validateOutputs(Map<String, Path> outputSources) {
        JSONObject validation = new JSONObject();
        JSONArray issues = new JSONArray();
        validation.put("valid", true);

        // The key is always present, because resolveOutputSources seeds every name in
        // OUTPUT_FILES.
        Path outputPath = outputSources.get("output.json");
        if (Files.exists(outputPath)) {
            try {
                String outputContent = readPlaintextArtifact(outputPath);
                JSONArray outputRows = jsonUtil.parseStringToJsonArray(outputContent);
                validation.put("output_row_count", outputRows.size());

                for (Object rowObj : outputRows) {
                    if (!(rowObj instanceof JSONObject row)) {
                        continue;
                    }

                    Object status = row.get("dv_match_status");
                    if (status == null) {
                        continue;
                    }

                    String statusValue = String.valueOf(status);
                    if ("Match".equalsIgnoreCase(statusValue)
                            || "Match within Variance".equalsIgnoreCase(statusValue)) {
                        issues.add("output.json contains non-exception status: " + statusValue);
                    }
                }
            } catch (Exception ex) {
                issues.add("output.json is not valid JSON (likely encrypted or unavailable for inline validation)");
            }
        } else {
            issues.add("output.json was not generated");
        }

        Path diagnosticsPath = outputSources.get("output_cross_source_diagnostics.json");
        if (Files.exists(diagnosticsPath)) {
            try {
                String diagnosticsContent = readPlaintextArtifact(diagnosticsPath);
                jsonUtil.parseStringToJsonObject(diagnosticsContent);
            } catch (Exception ex) {
                issues.add("output_cross_source_diagnostics.json is not valid JSON");
            }
        } else {
            issues.add("output_cross_source_diagnostics.json was not generated");
        }

        if (!issues.isEmpty()) {
            validation.put("valid", false);
        }
        validation.put("issues", issues);
        return validation;
    }

    /**
     * Deletes the root copies first, then any per-execution artifacts in
     * ./dq_analysis/<execution_id> left by an earlier run with the same id. The startsWith check
     * skips the root paths that the resolved map still holds for outputs with no per-execution
     * file.
     */
    private void clearWorkingOutputFiles(JSONObject executionMetadata) throws IOException {
        for (String fileName : OUTPUT_FILES) {
            Files.deleteIfExists(Paths.get(fileName).normalize());
        }

        String executionId = asString(executionMetadata.get("execution_id"), null);
        if (executionId == null || executionId.isBlank()) {
            return;
        }

        // Both this folder and the resolved paths are normalized, so startsWith compares them in
        // the same relative form.
        Path executionOutputDir = Paths.get("./dq_analysis", executionId).normalize();
        if (!Files.isDirectory(executionOutputDir)) {
            return;
        }

        for (Path path : resolveOutputSources(executionMetadata).values()) {
            if (path == null || !path.startsWith(executionOutputDir)) {
                continue;
            }
            Files.deleteIfExists(path);
        }
    }

    /**
     * Keeps the original payload, the resolved metadata and every existing artifact under its root
     * file name. The artifact paths are recorded with forward slashes in result.artifacts.
     */
    private void snapshotWorkingOutputFiles(Path caseDir,
                                            Path payloadFile,
                                            JSONObject executionMetadata,
                                            Map<String, Path> outputSources,
                                            JSONObject result) throws IOException {
        Files.copy(payloadFile, caseDir.resolve(payloadFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(caseDir.resolve("resolved_execution_metadata.json"),
                executionMetadata.toJSONString(),
                StandardCharsets.UTF_8);

        JSONArray copiedFiles = new JSONArray();
        for (String fileName : OUTPUT_FILES) {
            Path source = outputSources.get(fileName);
            if (Files.exists(source)) {
                writeArtifactToCaseDir(source, caseDir.resolve(fileName));
                copiedFiles.add(caseDir.resolve(fileName).toAbsolutePath().toString().replace('\\', '/'));
            }
        }
        result.put("artifacts", copiedFiles);
    }

    /**
     * Stores readable plaintext when the artifact is plain or decryptable JSON; otherwise it falls
     * back to a byte-for-byte copy, so the artifact is still kept.
     */
    private void writeArtifactToCaseDir(Path source, Path destination) throws IOException {
        try {
            String content = readPlaintextArtifact(source);
            Files.writeString(destination, content, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Blank content is returned unchanged, so callers that parse it still fail. Plain JSON is
     * returned as read. Otherwise the whole text is decrypted, and the result is accepted only if
     * it is JSON; anything else throws.
     */
    private String readPlaintextArtifact(Path source) throws Exception {
        String content = Files.readString(source, StandardCharsets.UTF_8);
        if (content == null || content.isBlank()) {
            return content;
        }

        if (isValidJson(content)) {
            return content;
        }

        String decryptedContent = CryptographicUtil.decrypt(content);
        if (decryptedContent != null && isValidJson(decryptedContent)) {
            return decryptedContent;
        }

        throw new IllegalArgumentException("Artifact content is neither plain JSON nor decryptable JSON");
    }

    /**
     * The first non-blank character picks array or object parsing, and any other start counts as
     * not JSON. The untrimmed text is what gets parsed.
     */
    private boolean isValidJson(String content) {
        try {
            String trimmed = content.trim();
            if (trimmed.startsWith("[")) {
                jsonUtil.parseStringToJsonArray(content);
                return true;
            }
            if (trimmed.startsWith("{")) {
                jsonUtil.parseStringToJsonObject(content);
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Every name starts at its root path. A per-execution file replaces it only when the execution
     * folder exists, the first node has a rule_id, and the named file exists. For example,
     * execution "E1", rule "R7" and a RES query "Q3" map output.json to
     * dq_analysis/E1/R7_Q3_all_exceptions_output.json. message.json always keeps its root path.
     */
    private Map<String, Path> resolveOutputSources(JSONObject executionMetadata) {
        Map<String, Path> outputSources = new LinkedHashMap<>();

        for (String fileName : OUTPUT_FILES) {
            outputSources.put(fileName, Paths.get(fileName).normalize());
        }

        String executionId = asString(executionMetadata.get("execution_id"), null);
        if (executionId == null || executionId.isBlank()) {
            return outputSources;
        }

        Path executionOutputDir = Paths.get("./dq_analysis", executionId).normalize();
        if (!Files.isDirectory(executionOutputDir)) {
            return outputSources;
        }

        // Only the first node is examined, so rules in later nodes never redirect any output.
        JSONObject node = firstNode(executionMetadata);
        if (node == null) {
            return outputSources;
        }

        String ruleId = asString(node.get("rule_id"), null);
        if (ruleId == null || ruleId.isBlank()) {
            return outputSources;
        }

        String resultQryId = findQueryIdByType(node, "RES");
        if (resultQryId != null) {
            Path resultOutputPath = executionOutputDir.resolve(ruleId + "_" + resultQryId + "_all_exceptions_output.json").normalize();
            if (Files.exists(resultOutputPath)) {
                outputSources.put("output.json", resultOutputPath);
            }
        }

        String masterQryId = findQueryIdByType(node, "MST");
        if (masterQryId != null) {
            Path masterOutputPath = executionOutputDir.resolve(ruleId + "_" + masterQryId + "_master_query_results.json").normalize();
            if (Files.exists(masterOutputPath)) {
                outputSources.put("output_master_query_results.json", masterOutputPath);
            }
        }

        String referenceQryId = findQueryIdByType(node, "REF");
        if (referenceQryId != null) {
            Path referenceOutputPath = executionOutputDir.resolve(ruleId + "_" + referenceQryId + "_reference_query_results.json").normalize();
            if (Files.exists(referenceOutputPath)) {
                outputSources.put("output_reference_query_results.json", referenceOutputPath);
            }
        }

        // The diagnostics file name depends only on the rule id, not on any query id.
        Path diagnosticsPath = executionOutputDir.resolve(ruleId + "_cross_source_diagnostics.json").normalize();
        if (Files.exists(diagnosticsPath)) {
            outputSources.put("output_cross_source_diagnostics.json", diagnosticsPath);
        }

        return outputSources;
    }

    private JSONObject firstNode(JSONObject executionMetadata) {
        Object nodesObj = executionMetadata.get("nodes");
        if (!(nodesObj instanceof JSONArray nodes) || nodes.isEmpty()) {
            return null;
        }

        Object first = nodes.get(0);
        if (!(first instanceof JSONObject)) {
            return null;
        }
        return (JSONObject) first;
    }

    /**
     * Returns the qry_id of the first query whose qry_type matches, ignoring case, even if that
     * qry_id is null; later matches are not looked at.
     */
    private String findQueryIdByType(JSONObject node, String queryType) {
        Object sqlQueriesObj = node.get("sql_queries");
        if (!(sqlQueriesObj instanceof JSONArray sqlQueries)) {
            return null;
        }

        for (Object sqlQueryObj : sqlQueries) {
            if (!(sqlQueryObj instanceof JSONObject sqlQuery)) {
                continue;
            }
            String qryType = asString(sqlQuery.get("qry_type"), null);
            if (qryType != null && qryType.equalsIgnoreCase(queryType)) {
                return asString(sqlQuery.get("qry_id"), null);
            }
        }

        return null;
    }

    /**
     * Each disallowed character becomes one underscore, so "job/1 a" becomes "job_1_a"; a null or
     * blank value becomes "unknown".
     */
    private String sanitizeFilePart(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private String asString(Object value, String fallback) {
        return value == null ? fallback : String.valueOf(value);
    }
}
