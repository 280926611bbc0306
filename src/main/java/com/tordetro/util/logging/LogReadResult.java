/*
 * Pairs a chunk of log text with a signed offset and adds that offset to a running byte count, so
 * the next read can resume where this one stopped.
 */
package com.tordetro.util.logging;

import com.tordetro.logger.CustomLogger;

public class LogReadResult {

    private static final CustomLogger logger = CustomLogger.getLogger(LogReadResult.class);

    private String content;
    private int modifiedOffset;

    public LogReadResult(String content, int modifiedOffset) {
        this.content = content;
        this.modifiedOffset = modifiedOffset;
    }

    public String getContent() {
        return content;
    }

    public int getModifiedOffset() {
        return modifiedOffset;
    }

    /**
     * A negative offset resets the total and adds nothing: an old count of 500 with offset 120
     * gives 620, and with offset -3 gives 0.
     */
    public int getBytesSent(int oldBytesSent) {
        if (this.getModifiedOffset() < 0) {
            logger.info("Setting 'Bytes Sent' to 0 as current offset is greater than the actual log file length.");
            oldBytesSent = 0;
        }
        // The bytes read, not the characters, so the next read seeks past exactly these.
        return oldBytesSent + Math.max(0, this.getModifiedOffset());
    }
}
