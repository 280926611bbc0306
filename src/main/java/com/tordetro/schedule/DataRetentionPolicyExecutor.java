/*
 * Deletes expired data from the configured retention directories on a timer, but only on
 * connector-role instances with the retention policy enabled. schedule() reads the directory list,
 * turns the configured period into milliseconds with parseRetentionPeriodToMillis, and passes each
 * root, the period and the full list to the cleanup service. An empty list or an unparseable
 * period ends the cycle before any directory is touched.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.DataRetentionManagerService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DataRetentionPolicyExecutor {
	private static final CustomLogger logger = CustomLogger.getLogger(DataRetentionPolicyExecutor.class);
	/**
	 * Anchored pattern: one or more digits, then exactly one of d or h, with no sign, space or
	 * fraction; for example "30d" gives group 1 "30" and group 2 "d".
	 */
	private static final Pattern RETENTION_PERIOD_PATTERN = Pattern.compile("^(\\d+)([dh])$");

	@Autowired
	DataRetentionManagerService dataRetentionManagerService;

	@Autowired
	private TordeTroProperties tordeTroProperties;

	/**
	 * The default cron fires at second 0, minute 0 of every third hour.
	 */
	@Scheduled(cron = "${tordetro.dataRetentionCleanupCron:0 0 */3 * * *}")
	public void schedule() {

		if (Thread.currentThread().isInterrupted()) {
			logger.info("Interrupted, exiting scheduled job.");
			return;
		}

		// A non-connector role returns silently, with no log line.
		if(!tordeTroProperties.isConnectorRole()) {
			return;
		}
		
		if (tordeTroProperties.isDataRetentionPolicyEnabled()) {
			logger.info("data retention policy is enabled");
			List<String> directoriesToClean = tordeTroProperties.getRetentionDirectoriesToClean();
			if (directoriesToClean.isEmpty()) {
				logger.warn("No retention directories configured. Skipping cleanup cycle.");
				return;
			}
			Long retentionPeriodInMillis = parseRetentionPeriodToMillis(tordeTroProperties.getDataRetentionPeriod());
			if (retentionPeriodInMillis == null) {
				return;
			}
			for (String rootDirectoryPath : directoriesToClean) {
				dataRetentionManagerService.cleanupRetentionPath(rootDirectoryPath, retentionPeriodInMillis,
						directoriesToClean);
			}
		}
	}

	/**
	 * Parses a value of the form {@code <whole number><d|h>} (e.g. {@code 30d} or
	 * {@code 2h}) into milliseconds - {@code d} maps to days, anything else
	 * matched by the regex ({@code h}) to hours. A missing or non-matching value
	 * (e.g. a fractional {@code 2.5h}) is logged and the cycle is skipped
	 * (returns {@code null}).
	 */
	private Long parseRetentionPeriodToMillis(String configuredDataRetentionPeriod) {
		if (configuredDataRetentionPeriod == null || configuredDataRetentionPeriod.trim().isEmpty()) {
			logger.error(
					"Invalid tordetro.dataRetentionPeriod value: missing. Expected an integer followed by 'd' (days) "
							+ "or 'h' (hours), e.g. 30d or 2h. Skipping cleanup cycle.");
			return null;
		}
		// Trimming before matching lets " 2h " pass as "2h".
		String trimmedPeriod = configuredDataRetentionPeriod.trim();
		Matcher matcher = RETENTION_PERIOD_PATTERN.matcher(trimmedPeriod);
		if (!matcher.matches()) {
			logger.error(
					"Invalid tordetro.dataRetentionPeriod value: '{}'. Expected an integer followed by 'd' (days) "
							+ "or 'h' (hours), e.g. 30d or 2h. Skipping cleanup cycle.",
					trimmedPeriod);
			return null;
		}
		// A digit string too large for a long makes Long.parseLong throw NumberFormatException,
		// which is not caught here.
		long value = Long.parseLong(matcher.group(1));
		String unit = matcher.group(2);
		// For example, "2h" gives HOURS.toMillis(2) = 7200000 and "30d" gives DAYS.toMillis(30) =
		// 2592000000; TimeUnit caps overflowing results at Long.MAX_VALUE.
		return "d".equals(unit) ? TimeUnit.DAYS.toMillis(value) : TimeUnit.HOURS.toMillis(value);
	}
}
