/*
 * Writes one encrypted results file and one gzipped sample file into a new folder under
 * data_analysis in the working directory, then calls the results, sample-data and raw-file routes
 * on them. The tests expect decrypted or gunzipped content with a valid key, 403 for a missing or
 * wrong key, 404 for a missing file, a folder or a path outside the result folders, and 500 for a
 * file that is not gzip. A base64 form of the key is accepted too.
 */
package com.tordetro.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;
import com.tordetro.util.core.CryptographicUtil;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The result-file routes: x-api-key, encrypted and gzipped files, missing files and raw bytes. */
class ResultFileRoutesTest extends StandInTestBase {

    static Path encrypted;
    static Path gzipped;

    @BeforeAll
    static void files() throws Exception {
        // The folder sits under data_analysis because only the result folders are served.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("data_analysis")), "routes-results");
        // CryptographicUtil encrypts the content, so the results route has to decrypt it before
        // answering.
        encrypted = Files.writeString(dir.resolve("output_10k.json"), CryptographicUtil.encrypt("[{\"id\":1}]"));
        gzipped = dir.resolve("t_sample_data.json.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gzipped))) {
            out.write("[{\"name\":\"nut\"}]".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The path goes in as a URI template variable, so the client encodes it; a null key sends no
     * x-api-key header at all.
     */
    ResponseEntity<byte[]> get(String route, Object file, String apiKey) {
        HttpHeaders headers = new HttpHeaders();
        if (apiKey != null) {
            headers.set("x-api-key", apiKey);
        }
        return rest.exchange(route + "?filePath={p}", HttpMethod.GET, new HttpEntity<>(headers), byte[].class, file.toString());
    }

    static String text(ResponseEntity<byte[]> response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void resultsAreGivenBackDecrypted() {
        assertThat(text(get("/webservice/queries/results", encrypted, "local-api-key"))).isEqualTo("[{\"id\":1}]");
        // Without a key the route answers 403 even though the file exists.
        assertThat(get("/webservice/queries/results", encrypted, null).getStatusCode().value()).isEqualTo(403);
        assertThat(get("/webservice/queries/results", encrypted.resolveSibling("none.json"), "local-api-key").getStatusCode().value())
                .isEqualTo(404);
    }

    @Test
    void sampleDataIsGivenBackFromItsGzipFile() {
        assertThat(text(get("/scan/sample-data", gzipped, "local-api-key"))).isEqualTo("[{\"name\":\"nut\"}]");
        assertThat(get("/scan/sample-data", gzipped, "wrong-key").getStatusCode().value()).isEqualTo(403);
        assertThat(get("/scan/sample-data", gzipped.resolveSibling("none.gz"), "local-api-key").getStatusCode().value()).isEqualTo(404);
    }

    @Test
    void aDamagedSampleFileGivesAServerError() throws Exception {
        Path damaged = Files.writeString(gzipped.resolveSibling("damaged_sample_data.json.gz"), "not gzip");
        assertThat(get("/scan/sample-data", damaged, "local-api-key").getStatusCode().value()).isEqualTo(500);
    }

    @Test
    void filesOutsideTheResultFoldersAreNotServed() throws Exception {
        Path outside = Files.writeString(Files.createTempFile("routes-outside", ".json"), "[{\"id\":2}]");
        for (String route : List.of("/webservice/queries/results", "/scan/sample-data", "/internal/raw-file")) {
            assertThat(get(route, outside, "local-api-key").getStatusCode().value()).as(route).isEqualTo(404);
            // From the results folder, ../../ climbs past data_analysis into the working
            // directory, where pom.xml exists but lies outside the result folders.
            assertThat(get(route, encrypted.resolveSibling("../../pom.xml"), "local-api-key").getStatusCode().value()).as(route).isEqualTo(404);
        }
    }

    @Test
    void rawFileGivesTheBytesAsTheyAre() throws Exception {
        // The raw route returns the stored gzip bytes without decompressing them.
        assertThat(get("/internal/raw-file", gzipped, "local-api-key").getBody()).isEqualTo(Files.readAllBytes(gzipped));
        assertThat(get("/internal/raw-file", gzipped, null).getStatusCode().value()).isEqualTo(403);
        // A folder path, here the results folder itself, is treated like a missing file.
        assertThat(get("/internal/raw-file", gzipped.getParent(), "local-api-key").getStatusCode().value()).isEqualTo(404);
    }

    @Test
    void aBase64EncodedApiKeyIsAccepted() {
        // The header value is the base64 text of the same key.
        String encoded = Base64.getEncoder().encodeToString("local-api-key".getBytes(StandardCharsets.UTF_8));
        assertThat(text(get("/webservice/queries/results", encrypted, encoded))).isEqualTo("[{\"id\":1}]");
    }
}
