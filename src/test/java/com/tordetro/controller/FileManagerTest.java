/*
 * Drives the file-manager routes through the test REST client, each test on a fresh temporary
 * folder under target in the working directory. The tests read pre-process JSON and write it back
 * pretty-printed, upload single files and zips, list, delete and download. A last test checks that
 * each of these routes refuses a folder outside the working directory, whether given directly or
 * reached through a relative path that climbs out of it.
 */
package com.tordetro.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** The file-manager routes of FileUploadController and FileUploadService on files made here. */
class FileManagerTest extends StandInTestBase {

    /**
     * An absolute path, new for every test, so no test sees files left by another.
     */
    Path dir;

    @BeforeEach
    void makeDir() throws Exception {
        // The file manager works inside the gateway's folder, which is the tests' working directory.
        dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "file-manager").toAbsolutePath();
    }

    /**
     * Arguments alternate key and value, e.g. form("a", 1, "b", 2) adds a=1 and b=2; an odd count
     * throws when i + 1 runs past the end.
     */
    private static MultiValueMap<String, Object> form(Object... pairs) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) form.add((String) pairs[i], pairs[i + 1]);
        return form;
    }

    /**
     * Gives the multipart part a file name, which a bare ByteArrayResource lacks, so the upload
     * routes receive it as a file.
     */
    private static ByteArrayResource file(String name, byte[] content) {
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() { return name; }
        };
    }

    @Test
    void preProcessJsonReadsTheFile() throws Exception {
        Files.writeString(dir.resolve("a.json"), "{\"sheet\":1}");
        assertThat(rest.postForObject("/webservice/pre-process-json", form("folderPath", dir.toString(), "fileName", "a.json"),
                String.class)).isEqualTo("{\"sheet\":1}");
    }

    @Test
    void savePreProcessJsonWritesItPrettyPrinted() throws Exception {
        // The sub folder does not exist beforehand, so the save has to create it.
        assertThat(rest.postForObject("/webservice/save-pre-process-json", form("folderPath", dir.resolve("sub").toString(),
                "fileName", "b.json", "preProcessJson", "{\"a\":[1]}"), String.class)).isEqualTo("SUCCESS");
        // Pretty-printed means two-space indents and line feeds, with the array element on its own
        // line.
        assertThat(Files.readString(dir.resolve("sub/b.json"))).isEqualTo("{\n  \"a\": [\n    1\n  ]\n}");
    }

    @Test
    void uploadFileStoresASingleFile() throws Exception {
        String reply = rest.postForObject("/webservice/uploadFile",
                form("folder", dir.toString(), "file", file("rows.csv", "id\n1\n".getBytes())), String.class);
        // The reply is JSON describing the stored file, including its name.
        assertThat(reply).contains("\"name\":\"rows.csv\"");
        assertThat(Files.readString(dir.resolve("rows.csv"))).isEqualTo("id\n1\n");
    }

    @Test
    void uploadFileUnpacksAZip() throws Exception {
        // Builds the zip in memory; each entry's content is its own name, so y.txt holds the text
        // y.txt.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : List.of("x.csv", "y.txt")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        // Each zip entry is unpacked directly into the folder, and the reply is a JSON array with
        // one item per entry.
        String reply = rest.postForObject("/webservice/uploadFile", form("folder", dir.toString(), "updateProps", "false",
                "file", file("two.zip", bytes.toByteArray())), String.class);
        assertThat(reply).startsWith("[").contains("\"name\":\"x.csv\"").contains("\"name\":\"y.txt\"");
        assertThat(Files.readString(dir.resolve("y.txt"))).isEqualTo("y.txt");
    }

    @Test
    void uploadToAFolderThatDoesNotExistIsRejectedWithTheServicesMessage() {
        // The folder path names a child that was never created.
        ResponseEntity<String> reply = rest.postForEntity("/webservice/uploadFile",
                form("folder", dir.resolve("missing").toString(), "file", file("rows.csv", "id".getBytes())), String.class);
        assertThat(reply.getStatusCode().value()).isEqualTo(500);
        // The service's message names only the last part of the path, missing, not the full path.
        assertThat(reply.getBody()).startsWith("Destination folder missing does not exist.");
    }

    @Test
    @SuppressWarnings("unchecked")
    void getAllFilesListsTheValidFilesSortedWithTheirProps() throws Exception {
        // Each file's content is its own name; notes.json is written to show that it is left out
        // of the listing.
        for (String name : List.of("b.csv", "A.xlsx", "notes.json", "c.TXT")) Files.writeString(dir.resolve(name), name);
        Files.createDirectories(dir.resolve("ExcelPreProcessProps"));
        // The properties file is named after A.xlsx without its extension, which is what makes
        // propsExists true for that file only.
        Files.writeString(dir.resolve("ExcelPreProcessProps/A_preProcess.properties"), "k=v");
        List<Map<String, Object>> files = rest.getForObject("/webservice/getAllFiles?directory=" + dir, List.class);
        // Sorting ignores case, so A.xlsx comes before b.csv, and the upper-case TXT extension is
        // still listed.
        assertThat(files).extracting(f -> f.get("name")).containsExactly("A.xlsx", "b.csv", "c.TXT");
        assertThat(files.get(0)).containsEntry("propsExists", true).containsEntry("size", 3);
        assertThat(files.get(1)).containsEntry("propsExists", false);
    }

    @Test
    void deleteFileRemovesIt() throws Exception {
        Path gone = Files.writeString(dir.resolve("gone.csv"), "x");
        rest.postForObject("/webservice/deleteFile", form("file", gone.toString()), String.class);
        assertThat(gone).doesNotExist();
    }

    @Test
    void downloadFileGivesItsBytesAsAnAttachment() throws Exception {
        Path csv = Files.writeString(dir.resolve("d.csv"), "id\n7\n");
        // The listing and download routes take the absolute path as a query parameter.
        ResponseEntity<String> reply = rest.getForEntity("/webservice/downloadFile?filePath=" + csv, String.class);
        assertThat(reply.getBody()).isEqualTo("id\n7\n");
        // The header carries only the file name, not its folder.
        assertThat(reply.getHeaders().getFirst("Content-Disposition")).isEqualTo("attachment; filename=d.csv");
    }

    @Test
    void pathsOutsideTheGatewayFolderAreRefused() throws Exception {
        // A folder in the system temporary directory, which is outside the working directory.
        Path outside = Files.createTempDirectory("file-manager-outside");
        Path csv = Files.writeString(outside.resolve("o.csv"), "id\n1\n");
        // A refused read gives an empty body, which the client returns as null.
        assertThat(rest.postForObject("/webservice/pre-process-json", form("folderPath", outside.toString(), "fileName", "o.csv"),
                String.class)).isNull();
        // relativize gives a path that climbs out of dir with .. steps, so joining it back onto
        // dir still lands in the outside folder.
        assertThat(rest.postForObject("/webservice/pre-process-json", form("folderPath", dir.toString(),
                "fileName", dir.relativize(csv).toString()), String.class)).isNull();
        // The save is allowed to reply anything; only the missing file proves the refusal.
        rest.postForObject("/webservice/save-pre-process-json", form("folderPath", outside.toString(), "fileName", "w.json",
                "preProcessJson", "{}"), String.class);
        assertThat(outside.resolve("w.json")).doesNotExist();
        assertThat(rest.postForEntity("/webservice/uploadFile", form("folder", outside.toString(),
                "file", file("rows.csv", "id".getBytes())), String.class).getStatusCode().value()).isEqualTo(500);
        assertThat(outside.resolve("rows.csv")).doesNotExist();
        // Listing an outside folder gives an empty list rather than an error.
        assertThat(rest.getForObject("/webservice/getAllFiles?directory=" + outside, List.class)).isEmpty();
        rest.postForObject("/webservice/deleteFile", form("file", csv.toString()), String.class);
        // The delete route is called but must leave the outside file in place.
        assertThat(csv).exists();
        assertThat(rest.getForEntity("/webservice/downloadFile?filePath=" + csv, String.class).getStatusCode().value()).isEqualTo(500);
    }
}
