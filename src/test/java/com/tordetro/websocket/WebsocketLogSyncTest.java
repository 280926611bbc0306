package com.tordetro.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.logger.CustomLogger;
import com.tordetro.support.StandInTestBase;
import com.tordetro.util.core.StringUtils;

import com.tordetro.util.io.FileUtil;
import com.tordetro.util.logging.LogReadResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** WebsocketSAWSLogger syncs the gateway's log (./logs/ + tordetro.logFilePath) to the control plane. */
class WebsocketLogSyncTest extends StandInTestBase {

    @Test
    void logLinesReachTheStandIn() throws Exception {
        awaitConnected();
        String marker = "log-sync-marker-" + UUID.randomUUID();
        CustomLogger.getLogger(WebsocketLogSyncTest.class).info(marker);
        // The random marker stops log lines from other tests or earlier runs from matching, and
        // the predicate also requires the logSync context.
        JSONObject sync = standIn.awaitMessage(m -> "logSync".equals(m.get("context"))
                && String.valueOf(((JSONObject) m.get("message")).get("logs")).contains(marker), 40000);
        assertThat(sync).as("a logSync message holding the marker").isNotNull();
        assertThat(sync.get("source")).isEqualTo("tordetroConnector");
    }

    @Test
    void syncOffsetCountsBytesAndStartsOverOnlyWhenTheLogShrank() throws Exception {
        Path log = Files.createTempFile("sync", ".log");
        // Files.writeString writes UTF-8, where é takes 2 bytes and the dash 3. The line is 11
        // characters but 14 bytes, so the returned offset must be 14, the file size.
        Files.writeString(log, "caf\u00e9 \u2014 one\n");
        LogReadResult first = FileUtil.readBytesFromFile(log.toString(), 0);
        int offset = first.getBytesSent(0);
        assertThat(offset).isEqualTo(Files.size(log));
        assertThat(FileUtil.readBytesFromFile(log.toString(), offset).getBytesSent(offset)).isEqualTo(offset);
        // Rewriting the file with 2 bytes leaves it shorter than the offset of 14, and reading
        // from that offset then reports 0, a fresh start.
        Files.writeString(log, "x\n");
        assertThat(FileUtil.readBytesFromFile(log.toString(), offset).getBytesSent(offset)).isZero();
    }

    @Test
    void aLongLogWithoutCrLfIsSplitWithinTheLimit() {
        // 30,001 characters with no CRLF to split at give one full batch of 25,000 and a remainder
        // of 5,001.
        String logs = "x".repeat(30000) + "\n";
        assertThat(StringUtils.splitStringIntoBatches(logs, 25000)).allMatch(batch -> batch.length() <= 25000)
                .extracting(String::length).containsExactly(25000, 5001);
    }
}
