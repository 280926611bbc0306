/*
 * Every 30 seconds after a two-minute start delay, compares the current hour and minute with the
 * configured reboot time and, on a match, sets a static flag on the application class; parse
 * errors are logged, not thrown.
 */
package com.tordetro.schedule;

import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.datetime.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RebootScheduler {

	private static final CustomLogger logger = CustomLogger.getLogger(RebootScheduler.class);

	@Autowired
	private TordeTroProperties tordeTroProperties;

	@Scheduled(fixedDelay = 30000, initialDelay = 120000)
	public void schedule() {
		scheduleReboot();
	}

	private void scheduleReboot() {
		if (Thread.currentThread().isInterrupted()) {
			logger.info("Interrupted, exiting scheduled job.");
			return;
		}

		try {
			// The flag is set here; the start clears it when it runs the restart.
			if (isRebootTime()) { 
				TordeTroSAWSApplication.SCHEDULE_REBOOT = true;
			} 
		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}

	private  boolean isRebootTime() throws Exception{
		String rebootTimeStr = tordeTroProperties.getRebootTime();
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat parser = new SimpleDateFormat("HH:mm");

		Date rebootTime = parser.parse(rebootTimeStr);
		Date currentTim = parser.parse(DateUtil.getCurrentTimeInTwentyFourHourFormate());
		// Both values are parsed with the same pattern onto the same base date, so equality means
		// the hour and minute match; for example, "03:05" matches any check from 03:05:00 to
		// 03:05:59.
		return currentTim.equals(rebootTime);
	}
}
