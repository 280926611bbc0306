package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.LogFileRetentionManagerService;
import com.tordetro.services.LogRetentionTarget;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LogFileRetentionExecutor {
	private static final CustomLogger logger = CustomLogger.getLogger(LogFileRetentionExecutor.class);

	// The directories this job enforces retention on. Each entry carries its own
	// filename pattern, so the directories are not forced to share one format.
	// Cloud SAWS deployments skip the whole job (see schedule()).
	static final List<LogRetentionTarget> TARGETS = List.of(
			// SAWS/monitor logs under ./logs; the active files and sync metadata are kept
			new LogRetentionTarget("./logs",
					// Matches dated SAWS/monitor archive files
					Pattern.compile("^(SAWS|monitor)_\\d{2}_\\d{2}_\\d{4}\\.log$"),
					Set.of("SAWS.log", "monitor.log", "log_sync_metadata.json")),
			// SAWS_Monitor writes its own dated archives under a separate directory
			new LogRetentionTarget("./SAWS_Monitor_logs",
					Pattern.compile("^SAWS_Monitor-\\d{4}-\\d{2}-\\d{2}\\.log$"), Set.of("SAWS_Monitor.log")),
			new LogRetentionTarget("./python_service/logs",
				// flask_app.log.<date> archives
				Pattern.compile("^flask_app\\.log\\.\\d{4}-\\d{2}-\\d{2}$"), Set.of("flask_app.log")),
			// Connector gateway logs share one folder, namespaced by connector id;
			// the directory scope is what excludes the files under ./logs itself.
			new LogRetentionTarget("./logs/connectors",
					// Matches only "<any-connector-id>-gateway-<date>-<n>.log.gz" (rollovers);
					// the current "<any-connector-id>-gateway.log" is never matched
					Pattern.compile("^.+-gateway-\\d{4}-\\d{2}-\\d{2}-\\d+\\.log\\.gz$"),
					Set.of()));

	@Autowired
	LogFileRetentionManagerService logFileRetentionManagerService;

	@Autowired
	private TordeTroProperties tordeTroProperties;

	@Value("${tordetro.logRetentionCleanupCron:0 0 0 * * *}")
	private String configuredCron;

	// Log the enforced retention once at startup so it is visible in the logs.
	@PostConstruct
	public void logConfiguredRetention() {
		// The cloudSaws check happens both here and in schedule(), so a cloud deployment neither
		// logs a policy nor prunes.
		if (tordeTroProperties.isCloudSaws()) {
			logger.info(
					"Log retention enforcement: disabled (tordetro.cloudSaws=true) - "
							+ "local log retention only applies to on-prem gateways.");
			return;
		}
		String directories = TARGETS.stream().map(LogRetentionTarget::directoryPath)
				.collect(Collectors.joining(", "));
		logger.info("Log retention enforcement: {} day(s), covering: {} (cron: {}).",
				tordeTroProperties.getLogRetentionDays(), directories, configuredCron);
	}

	// Runs daily at midnight by default (configurable via tordetro.logRetentionCleanupCron).
	@Scheduled(cron = "${tordetro.logRetentionCleanupCron:0 0 0 * * *}")
	public void schedule() {

		if (Thread.currentThread().isInterrupted()) {
			logger.info("Interrupted, exiting scheduled job.");
			return;
		}

		// Only the on-prem gateway deployment writes local logs that need pruning.
		// Skip enforcement for any tordetro.cloudSaws=true deployment.
		if (tordeTroProperties.isCloudSaws()) {
			return;
		}

		// The value is read on each run and passed unchanged to every target.
		int logRetentionDays = tordeTroProperties.getLogRetentionDays();
		// One retention policy (logRetentionDays), applied per directory with that
		// directory's own filename pattern.
		for (LogRetentionTarget target : TARGETS) {
			// Targets run in list order with no catch. An exception from one target skips the rest
			// for this run.
			logFileRetentionManagerService.cleanupOldLogFiles(target, logRetentionDays);
		}
	}

}
