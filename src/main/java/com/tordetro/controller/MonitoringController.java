package com.tordetro.controller;

import com.tordetro.monitoring.ExecutionTracker;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller to expose monitoring and statistics for TordeTro processes.
 */
@RestController
@RequestMapping("/webservice/monitoring")
@CrossOrigin
public class MonitoringController {

    private final ExecutionTracker executionTracker;

    public MonitoringController(ExecutionTracker executionTracker) {
        this.executionTracker = executionTracker;
    }

    /**
     * Returns general statistics of all monitored processes.
     *
     * @return map of statistics or empty if none found.
     */
    @GetMapping("/stats")
    public ResponseEntity<Map<String, Object>> getStats() {
        Map<String, Object> stats = executionTracker.getStatistics();
        // A null statistics map becomes an empty JSON object, so clients always get status 200
        // with a body.
        return ResponseEntity.ok(stats != null ? stats : Collections.emptyMap());
    }

    /**
     * Returns details for a specific execution.
     *
     * @param executionId unique execution identifier.
     * @return execution details as provided by the tracker.
     */
    @GetMapping("/execution/{executionId}")
    public ResponseEntity<String> getExecutionDetails(@PathVariable String executionId) {
        // Whatever string the tracker returns is sent as-is with status 200.
        return ResponseEntity.ok(executionTracker.getExecutionDetails(executionId));
    }

    /**
     * Triggers logging of all active executions.
     *
     * @return confirmation message.
     */
    @GetMapping("/active")
    public ResponseEntity<String> getActiveExecutions() {
        // The details go only to the log; the response merely confirms the call.
        executionTracker.logActiveExecutions();
        return ResponseEntity.ok("Active executions logged");
    }

    /**
     * Manually generates a thread dump.
     *
     * @param reason optional reason for dump; defaults to "Manual request".
     * @return confirmation message.
     */
    @PostMapping("/threaddump")
    public ResponseEntity<String> generateThreadDump(
            @RequestParam(value = "reason", required = false) String reason) {
        // A null or blank reason becomes "Manual request". Any other reason is used untrimmed and
        // echoed back in the response.
        String dumpReason = (reason != null && !reason.trim().isEmpty()) ? reason : "Manual request";
        executionTracker.generateThreadDump(dumpReason);
        return ResponseEntity.ok("Thread dump generated for reason: " + dumpReason);
    }
}
