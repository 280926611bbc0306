package com.tordetro.schedule;

import com.tordetro.gateway.connector.PollLeaseManager;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.JobPodLifecycleLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.services.RuleExecutionService;
import com.tordetro.services.SawsUpgradeService;
import com.tordetro.services.ScanSourceService;
import com.tordetro.util.core.StringUtils;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class JobExecutorService {

	private static final CustomLogger logger = CustomLogger.getLogger(JobExecutorService.class);
	static {
		logger.info("JobExecutorService loaded: scanJobSingleExecutionGuard=v1;k8sPollLeaseGating=v1");
	}
	private static final JobPodLifecycleLogger jobPodLifecycleLogger = JobPodLifecycleLogger
			.getLogger(JobExecutorService.class);
	/** Tracks jobIds currently being executed - used by excuteJobs / executeInjectedRuleJob to guard against duplicates. */
	private static final Set<String> activeJobExecutions = ConcurrentHashMap.newKeySet();
	/**
	 * This count is static and only grows, so each alert reports the total since the class was
	 * loaded.
	 */
	private static final AtomicLong duplicateExecutionAlerts = new AtomicLong(0);

	@Autowired
	private SawsUpgradeService sawsUpgradeService;

	@Autowired
	private com.tordetro.services.ScanSourceService scanExecutionService;

	@Autowired
	private RuleExecutionService ruleExecutionService;

	@Autowired
	private PollingUrls pollingUrls;

	@Autowired
	private TordeTroProperties tordeTroProperties;

	@Autowired
	private PollLeaseManager pollLeaseManager;

	@Value("${https.cert.type}")
	private String certType;

	@Autowired
	@Qualifier("jobExecutor")
	public Executor jobExecutor;

	// Guards against overlapping runs of the fixedRate pollers below: if a poll
	// tick fires while the previous one is still running, that tick is skipped
	// rather than stacking concurrent poll cycles.
	private final AtomicBoolean scanPollInFlight = new AtomicBoolean(false);
	private final AtomicBoolean jobPollInFlight = new AtomicBoolean(false);

	private void runExclusively(AtomicBoolean inFlight, String poller, Runnable poll) {
		// Only the thread that flips the flag from false to true runs the poll. Every other caller
		// returns at once.
		if (!inFlight.compareAndSet(false, true)) {
			logger.debug("Skipping " + poller + " poll tick - previous poll still running.");
			return;
		}
		try {
			poll.run();
		} finally {
			// The flag is reset in finally. Without this, one exception would leave the flag set
			// and every later tick would be skipped.
			inFlight.set(false);
		}
	}

	@Async("jobExecutor") // runs the poller off the scheduler thread
	@Scheduled(fixedRateString = "${tordetro.scan-job-poll-interval-ms:60000}")
	public void runForScanJobs() {
		// Because of @Async, the scheduler does not wait for the previous tick. This flag is the
		// only thing that stops two scan polls from running together.
		runExclusively(scanPollInFlight, "scan", this::pollScanJobs);
	}

	private void pollScanJobs() {
		if (!tordeTroProperties.isEnableScanJobPolling()) {
			return;
		}

		// Kubernetes: only the poll-lease holder discovers and dispatches scan jobs.
		if (tordeTroProperties.isK8sMode()) {
			// A non-leader returns without logging or emitting any lifecycle event.
			if (!pollLeaseManager.isPollLeader()) {
				return;
			}
			logger.info("Running K8s scan job poller (poll-lease holder) ...");
			logLifecycleEvent("scan_poller_tick", "started", null, null, null, null, null, "runtime=k8s;role=poll-leader");
			try {
				String API_KEY = tordeTroProperties.getApiKey();
				String jobIds = scanExecutionService.getScanJobs(API_KEY);
				logger.info("Scan JobIds: " + jobIds);
				logLifecycleEvent("scan_jobs_fetched", "success", null, null, null, null, null, jobIds);
				// This path calls dispatchScanJobStarts rather than excuteJobs, so ids are not
				// registered in activeJobExecutions.
				dispatchScanJobStarts(jobIds, API_KEY);
			} catch (Exception e) {
				logLifecycleEvent("scan_poller_tick", "failed", null, null, null, null, null,
						e.getClass().getSimpleName() + ":" + e.getMessage());
				logger.error("Exception in K8s scan job poller", e);
			}
			return;
		}

		logger.info("Running scan job poller ...");
		logLifecycleEvent("scan_poller_tick", "started", null, null, null, null, null, null);
		try {
			if (Thread.currentThread().isInterrupted()) {
				logger.info("Interrupted, exiting scheduled job.");
				return;
			}

			String API_KEY = tordeTroProperties.getApiKey();

			if (!tordeTroProperties.isCloudSaws()) {
				// --- Regular Scan Jobs ---
				String jobIds = scanExecutionService.getScanJobs(API_KEY);
				logger.info("Scan JobIds: " + jobIds);
				logLifecycleEvent("scan_jobs_fetched", "success", null, null, null, null, null, jobIds);
				excuteJobs(jobIds);
			} else {
				// Single scan job injected via env, run once per container
				if(StringUtils.isNullOrEmpty(tordeTroProperties.getJobIdFromEnv())) {
					String jobId = tordeTroProperties.getScanJobIdFromEnv();
					logger.info("Scan Job Id is passed : " + jobId);
					// Check If any job is active in the container
					String isJobRunning = System.getProperty("IsScanJobRunning");
					logger.info("Is job running :" + isJobRunning);
					if (StringUtils.isNullOrEmpty(isJobRunning) && StringUtils.isNotNullOrEmpty(jobId)) {
						logLifecycleEvent("scan_job_pod_start", "starting", jobId, null, null, null, null, null);
						int maxWaitTime = 30;
						// The check runs once per second, at most 30 times. While it sleeps, this
						// poller's in-flight flag stays set, so the ticks in between are skipped.
						for (int i = 0; StringUtils.isNullOrEmpty(APIGatewayWebsocketClient.connectionId)
								&& i < maxWaitTime; i++) {
							Thread.sleep(1000); // waiting up to 30 seconds to get connection ID
						}
						if (StringUtils.isNotNullOrEmpty(APIGatewayWebsocketClient.connectionId)) {
							logLifecycleEvent("scan_job_execute", "starting", jobId, null, null, null, null, null);
							scanExecutionService.executeScanJob(jobId, API_KEY, null);
							// If executeScanJob throws, the flag stays unset and the poller's
							// catch logs the failure, so the next cycle retries.
							System.setProperty("IsScanJobRunning", "true");
							logLifecycleEvent("scan_job_pod_start", "started", jobId, null, null, null, null, null);
						} else {
							// No websocket connection id within the wait window: skip this poll
							// cycle. The flag is left unset so the next cycle retries.
							logger.warn("Timed out waiting for SAWS websocket connection id; skipping scan job "
									+ jobId + " this poll cycle, will retry next cycle.");
						}
					}
				}
			}
		} catch (Exception e) {
			logLifecycleEvent("scan_poller_tick", "failed", null, null, null, null, null,
					e.getClass().getSimpleName() + ":" + e.getMessage());
			logger.error("Exception in getScheduledJobs", e);
		}
	}

	@Async("jobExecutor") // runs the poller off the scheduler thread
	@Scheduled(fixedRateString = "${tordetro.job-execution-poll-interval-ms:60000}")
	public void runForJobExecutions() {
		runExclusively(jobPollInFlight, "job execution", this::pollJobExecutions);
	}

	private void pollJobExecutions() {
		if (!tordeTroProperties.isEnableRuleJobPolling()) {
			return;
		}

		// Kubernetes: only the poll-lease holder fetches and executes ready jobs.
		if (tordeTroProperties.isK8sMode()) {
			if (!pollLeaseManager.isPollLeader()) {
				return;
			}
			logger.info("Running K8s job execution poller (poll-lease holder) ...");
			logLifecycleEvent("rule_poller_tick", "started", null, null, null, null, null, "runtime=k8s;role=poll-leader");
			try {
				String readyJobsResponse = ruleExecutionService.getReadyJobs();
				JSONArray readyJobs = ruleExecutionService.parseReadyJobs(readyJobsResponse);
				logger.info("Ready Jobs: " + sanitizeReadyJobsForLog(readyJobs).toJSONString());
				logLifecycleEvent("rule_jobs_fetched", "success", null, null, null, null, null,
						String.valueOf(readyJobs.size()));
				ruleExecutionService.executeAllJobs(readyJobs);
			} catch (Exception e) {
				logLifecycleEvent("rule_poller_tick", "failed", null, null, null, null, null,
						e.getClass().getSimpleName() + ":" + e.getMessage());
				logger.error("Exception in K8s job execution poller", e);
			}
			return;
		}

		logger.info("Running job execution poller...");
		logLifecycleEvent("rule_poller_tick", "started", null, null, null, null, null, null);
		try {
			if (Thread.currentThread().isInterrupted()) {
				logger.info("Interrupted, exiting scheduled job.");
				return;
			}

			tordeTroProperties.getApiKey();

			if (!tordeTroProperties.isCloudSaws()) {
				// --- Regular Jobs ---
				String readyJobsResponse = ruleExecutionService.getReadyJobs();
				JSONArray readyJobs = ruleExecutionService.parseReadyJobs(readyJobsResponse);
				logger.info("Ready Jobs: " + sanitizeReadyJobsForLog(readyJobs).toJSONString());
				logLifecycleEvent("rule_jobs_fetched", "success", null, null, null, null, null,
						String.valueOf(readyJobs.size()));
				ruleExecutionService.executeAllJobs(readyJobs);
			}else {
				// Single rule job injected via env
				String jobId = tordeTroProperties.getJobIdFromEnv();
				// This returns inside the try without a log line or a lifecycle event.
				if (StringUtils.isNullOrEmpty(jobId)) {
					// No job id injected via env: nothing to execute this cycle.
					return;
				}
				executeInjectedRuleJob(jobId);
			}
		} catch (Exception e) {
			logLifecycleEvent("rule_poller_tick", "failed", null, null, null, null, null,
					e.getClass().getSimpleName() + ":" + e.getMessage());
			logger.error("Exception in getScheduledJobsNew", e);
		}
	}

	// Single-shot rule job executor for jobs injected via env vars
	// (job id/workflow context). Waits for the SAWS websocket connection id
	// before executing, then marks the job as running.
	private void executeInjectedRuleJob(String jobId) {
		// There are two guards. The system property blocks a job already started in this JVM, and
		// the active set blocks an attempt that is still in flight.
		String isJobExecutionRunning = System.getProperty("IsJobExecutionRunning");
		logger.info("Is job execution running :" + isJobExecutionRunning);
		String jobCategory = tordeTroProperties.getJobCategoryFromEnv();
		String jobSubCategory = tordeTroProperties.getJobSubCategoryFromEnv();
		String workflowId = tordeTroProperties.getWorkflowIdFromEnv();
		String accountId = tordeTroProperties.getAccountIdFromEnv();

		if (StringUtils.isNotNullOrEmpty(isJobExecutionRunning) || StringUtils.isNullOrEmpty(jobId)) {
			return;
		}
		// Atomic check-and-add: if jobId is already present (e.g. two concurrent poll ticks racing here),
		// `add` returns false and we skip — no double-execution.
		if (!activeJobExecutions.add(jobId)) {
			emitDuplicateExecutionAlert(jobId, "rule_job_execute");
			return;
		}
		try {
			int maxWaitTime = 30;
			int waited = 0;
			// waited counts whole seconds and is reported in the lifecycle event. It stays 0 when
			// the connection id is already present.
			for (; StringUtils.isNullOrEmpty(APIGatewayWebsocketClient.connectionId)
					&& waited < maxWaitTime; waited++) {
				Thread.sleep(1000); // waiting up to maxWaitTime seconds for the websocket connection ID
			}
			if (StringUtils.isNotNullOrEmpty(APIGatewayWebsocketClient.connectionId)) {
				logger.info("Job Id is passed : " + jobId);
				logLifecycleEvent("rule_job_pod_start", "starting", jobId, null, jobCategory, jobSubCategory,
						workflowId, "connection_wait_seconds=" + waited, APIGatewayWebsocketClient.connectionId);
				JSONObject executePayload = new JSONObject();
				// An empty category is sent as an explicit JSON null. account_id and workflow_id
				// are left out when empty.
				executePayload.put("job_category", StringUtils.isNullOrEmpty(jobCategory) ? null : jobCategory);
				executePayload.put("job_sub_category", StringUtils.isNullOrEmpty(jobSubCategory) ? null : jobSubCategory);
				// Always attach websocket connection id for this poller path.
				executePayload.put("saws_websocket_connection_id", APIGatewayWebsocketClient.connectionId);
				if (StringUtils.isNotNullOrEmpty(accountId)) {
					executePayload.put("account_id", accountId);
				}
				if (StringUtils.isNotNullOrEmpty(workflowId)) {
					executePayload.put("workflow_id", workflowId);
				}
				// If executeJob throws, the flag stays unset and the id is released in finally.
				// The exception reaches the poller's catch, and the next tick tries again.
				ruleExecutionService.executeJob(jobId, executePayload);
				// Mark the job as running so poller doesn't re-trigger it.
				System.setProperty("IsJobExecutionRunning", "true");
				logLifecycleEvent("rule_job_pod_start", "started", jobId, null, jobCategory, jobSubCategory,
						workflowId, "connection_id_present=true", APIGatewayWebsocketClient.connectionId);
			}
			// else: timed out waiting for the websocket connection id - skip this cycle
			// and retry next poll (flag stays unset).
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			logger.warn("Interrupted while waiting for websocket connection for job {}", jobId);
		} finally {
			// The id is released after every attempt, so the set blocks only concurrent attempts.
			// Repeats across ticks are blocked by the system property.
			activeJobExecutions.remove(jobId);
		}
	}

	/**
	 * Dispatches scan-job-start signals for comma-separated job ids.
	 */
	private void dispatchScanJobStarts(String jobIds, String apiKey) {
		// A response made of just two quote characters means no jobs. For example, "j1","j2"
		// yields j1 and j2.
		if (StringUtils.isNullOrEmpty(jobIds) || "\"\"".equals(jobIds)) {
			return;
		}
		for (String jobId : jobIds.split(",")) {
			if (StringUtils.isNullOrEmpty(jobId)) {
				continue;
			}
			// Quotes are stripped after the first empty check, so an entry of only quotes or
			// spaces is caught by the second check.
			jobId = jobId.replace("\"", "").trim();
			if (StringUtils.isNullOrEmpty(jobId)) {
				continue;
			}
			// Structured log signal for scan starts
			logger.info("CONNECTOR_SCAN_START | job_id={}", jobId);
			logLifecycleEvent("scan_job_execute", "starting", jobId, null, null, null, null, null);
			scanExecutionService.executeScanJob(jobId, apiKey, null);
		}
	}

	// Executes scan jobs from a comma-separated list of job IDs
	public void excuteJobs(String jobIds) {

		try {
			logger.info("Executing Jobs: " + jobIds);

			if (StringUtils.isNotNullOrEmpty(jobIds) && !"\"\"".equals(jobIds)) {
				// Ids here are unquoted but not trimmed, so "a", "b" yields "a" and " b".
				String[] jobIds_array = jobIds.split(",");

				for (String jobId : jobIds_array) {

					if (StringUtils.isNotNullOrEmpty(jobId)) {
						jobId = jobId.replace("\"", "");
						// Atomic check-and-add: `add` returns false when jobId is already present,
						// preventing a slow in-flight scan from being re-executed on the next poll tick.
						if (!activeJobExecutions.add(jobId)) {
							logger.warn("excuteJobs: jobId={} already in activeJobExecutions — skipping as duplicate.", jobId);
							emitDuplicateExecutionAlert(jobId, "scan_job_execute");
							continue;
						}
						logger.info("excuteJobs: jobId={} added to activeJobExecutions [thread={}], calling executeScanJob.", jobId, Thread.currentThread().getName());
						logLifecycleEvent("scan_job_execute", "starting", jobId, null, null, null, null, null);
						try {
							scanExecutionService.executeScanJob(jobId, tordeTroProperties.getApiKey(), null);
							logLifecycleEvent("scan_job_execute", "started", jobId, null, null, null, null, null);
						} finally {
							// The id is released as soon as executeScanJob returns. The guard
							// covers only the length of that call.
							activeJobExecutions.remove(jobId);
							logger.info("excuteJobs: jobId={} removed from activeJobExecutions [thread={}].", jobId, Thread.currentThread().getName());
						}
					}
				}
			}
		} catch (Exception e) {
			// This catch is outside the loop, so one failing id skips the rest of the list.
			logLifecycleEvent("scan_job_execute", "failed", null, null, null, null, null,
					e.getClass().getSimpleName() + ":" + e.getMessage());
			logger.error("Error while executing jobs. Job IDs: " + jobIds, e);
		}
	}

	@SuppressWarnings("unchecked")
	private void emitDuplicateExecutionAlert(String jobId, String operation) {
		duplicateExecutionAlerts.incrementAndGet();
		JSONObject payload = new JSONObject();
		payload.put("event_type", "DUPLICATE_EXECUTION_ALERT");
		payload.put("context", "GATEWAY_MONITORING");
		payload.put("job_id", jobId);
		payload.put("operation", operation);
		payload.put("duplicate_alert_count", duplicateExecutionAlerts.get());
		payload.put("saws_id", String.valueOf(tordeTroProperties.getSawsId()));
		logger.warn(payload.toJSONString());
	}

	private void logLifecycleEvent(String eventType, String status, String jobId, String sourceId, String jobCategory,
			String jobSubCategory, String workflowId, String extraInfo) {
		logLifecycleEvent(eventType, status, jobId, sourceId, jobCategory, jobSubCategory, workflowId, extraInfo, null);
	}

	@SuppressWarnings("unchecked")
	private void logLifecycleEvent(String eventType, String status, String jobId, String sourceId, String jobCategory,
			String jobSubCategory, String workflowId, String extraInfo, String websocketConnectionId) {
		// Optional fields are added only when non-empty. The four deployment fields below are
		// always present.
		JSONObject details = new JSONObject();
		if (StringUtils.isNotNullOrEmpty(jobCategory)) {
			details.put("job_category", jobCategory);
		}
		if (StringUtils.isNotNullOrEmpty(jobSubCategory)) {
			details.put("job_sub_category", jobSubCategory);
		}
		if (StringUtils.isNotNullOrEmpty(workflowId)) {
			details.put("workflow_id", workflowId);
		}
		if (StringUtils.isNotNullOrEmpty(extraInfo)) {
			details.put("extra", extraInfo);
		}
		if (StringUtils.isNotNullOrEmpty(websocketConnectionId)) {
			details.put("websocket_connection_id", websocketConnectionId);
		}
		details.put("is_cloud_saws", tordeTroProperties.isCloudSaws());
		details.put("is_k8s_mode", tordeTroProperties.isK8sMode());
		details.put("gateway_role", tordeTroProperties.getGatewayRole());
		details.put("pod_name", tordeTroProperties.getPodNameFromEnv());
		jobPodLifecycleLogger.logEvent(eventType, status, jobId, sourceId, details);
	}

	// Executes a JSON array of jobs asynchronously
	@SuppressWarnings("unchecked")
	private void executeJobs(JSONArray jobIds) {
		jobIds.forEach(jobId -> {
			logger.info("Executing job: " + jobId);
			((ThreadPoolTaskExecutor) jobExecutor)
					.execute(() -> scanExecutionService.executeScanJob(jobId.toString(), tordeTroProperties.getApiKey(), null));
		});
	}

	// Checks if the configured certificate type uses CA-signed certificates
	private boolean isCASignedCertConfigured(String CertType) {
		return "caSigned".equalsIgnoreCase(CertType);
	}

	@SuppressWarnings("unchecked")
	private JSONArray sanitizeReadyJobsForLog(JSONArray readyJobs) {
		// A null input gives an empty array, so callers can log without a null check.
		JSONArray sanitizedReadyJobs = new JSONArray();
		if (readyJobs == null) {
			return sanitizedReadyJobs;
		}
		for (Object jobObj : readyJobs) {
			if (jobObj instanceof JSONObject) {
				// Each job is copied before account_id is removed. The array passed to
				// executeAllJobs keeps the field, and non-object entries pass through unchanged.
				JSONObject jobJson = new JSONObject();
				jobJson.putAll((JSONObject) jobObj);
				jobJson.remove("account_id");
				sanitizedReadyJobs.add(jobJson);
			} else {
				sanitizedReadyJobs.add(jobObj);
			}
		}
		return sanitizedReadyJobs;
	}

}
