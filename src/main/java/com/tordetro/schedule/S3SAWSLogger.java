/*
 * Spring component that hands log uploads to S3BucketLogTask. runExternal syncs a given file and
 * logs any failure instead of throwing it, and a scheduled method runs on a fixed delay.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class S3SAWSLogger {
	
	/**
	 * Supplied through the constructor, so it is available as soon as the bean exists.
	 */
	private S3BucketLogTask s3BucketLogTask;

	@Autowired
	private TordeTroProperties tordeTroProperties;
	
	private static final CustomLogger logger = CustomLogger.getLogger(S3SAWSLogger.class);

    public S3SAWSLogger(S3BucketLogTask s3BucketLogTask) {
        this.s3BucketLogTask = s3BucketLogTask;
    }

    /**
     * Runs on the "jobExecutor" pool, first one minute after startup and then one minute after
     * each previous run completes.
     */
    @Async("jobExecutor")
    @Scheduled(fixedDelay = 60000, initialDelay = 60000) // Runs every minute
    public void schedule() {
    		if(Thread.currentThread().isInterrupted()) {
    			logger.info("Interrupted, exiting scheduled job.");
    			return;
    		}
    }
    
    /**
     * Any Exception from the sync, including I/O and S3 errors, is logged here and not passed on
     * to the caller.
     */
    public void runExternal(File file) {
        try {
           s3BucketLogTask.run(file);
        } catch (Exception e) {
        		logger.error("AWS Log sync error:", e);
        }
    }
    
    public boolean isAWSLogSyncEnabled() {
		return tordeTroProperties.isEnableLogSync();
    }
}
