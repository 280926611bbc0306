/*
 * Seeds PostgreSQL once with three sales rows in schema anl. Each test then sends a caddi
 * websocket action holding an analytics query (seq_id 1) and a fixed count query (seq_id 2), and
 * checks the reply message and the files it names. On-premises, the result files stay on local
 * disk, encrypted. Two tests set the shared TordeTroProperties cloudSaws flag so that the gateway
 * uploads gzipped files to a presigned POST target instead. Each query id ends in System.nanoTime,
 * so a reply matches only its own request and the file paths of separate tests never collide.
 */
package com.tordetro.analytics;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.properties.TordeTroProperties;
import com.tordetro.support.StandInTestBase;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.io.GzipUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The caddi action: an analytics and a count query on PostgreSQL, its files and its websocket reply. */
class AnalyticsQueryTest extends StandInTestBase {

    @BeforeAll
    static void table() throws Exception {
        // The schema is dropped with cascade first, so every run starts from the same rows: north
        // 10, south 20, north 5. That makes two regions and three rows.
        sql(PG, "drop schema if exists anl cascade",
                "create schema anl",
                "create table anl.anl_sales(region varchar(10), total numeric(8,2), sold_on date)",
                "insert into anl.anl_sales values ('north', 10, '2024-01-01'), ('south', 20, '2024-01-02'), ('north', 5, '2024-01-03')");
    }

    @Autowired
    TordeTroProperties properties;

    /**
     * Uses the default upload target. Its key template is anl/<queryId>/${filename}, and the cloud
     * test's reply keys show the file name taking the place of ${filename}.
     */
    static JSONObject caddi(String queryId, String analyticsSql) throws Exception {
        return caddi(queryId, analyticsSql, standIn.presignedPost("anl/" + queryId + "/${filename}"));
    }

    /** Sends a caddi action with the two queries and gives the reply's message. */
    @SuppressWarnings("unchecked")
    static JSONObject caddi(String queryId, String analyticsSql, JSONObject presignedPost) throws Exception {
        // The fixed part of the action: a PSQ source, a connection_config for the local PostgreSQL
        // database limited to schema anl, and only the count query. The analytics query is added
        // below.
        JSONObject message = (JSONObject) JSONValue.parse("{\"source_type\":\"PSQ\",\"is_cdata_src\":false,\"source_id\":\"7002\","
                + "\"execution_id\":\"anl-anl\",\"saws_id\":\"1\",\"browser_connection_id\":\"browser-1\",\"result_limit\":10000,"
                + "\"query_text\":\"sales by region\",\"question_text\":\"what sold?\",\"analysis_id\":\"a1\",\"verbose\":false,"
                + "\"connection_config\":{\"host\":\"127.0.0.1\",\"port\":\"5432\",\"db_login\":\"tordetro\",\"db_password\":\"tordetro\","
                + "\"db_name\":\"tordetro\",\"database\":\"tordetro\",\"schema_names\":\"anl\"},\"queries\":["
                + "{\"seq_id\":2,\"query_type\":\"count_query\",\"query_sql\":\"select count(*) as count from anl.anl_sales\"}]}");
        JSONObject analytics = new JSONObject();
        analytics.put("seq_id", 1);
        analytics.put("query_type", "analytics_query");
        analytics.put("output_formate", "json");
        analytics.put("query_sql", analyticsSql);
        ((JSONArray) message.get("queries")).add(0, analytics);
        message.put("query_id", queryId);
        message.put("s3_pre_signed_post_url", presignedPost);
        // Waits for the websocket message whose message object carries this query_id. The pattern
        // match also skips messages whose message field is not an object.
        return (JSONObject) send("caddi", message,
                m -> m.get("message") instanceof JSONObject r && queryId.equals(r.get("query_id"))).get("message");
    }

    @Test
    void analyticsAndCountQueryWriteTheirFilesAndReply() throws Exception {
        String queryId = "anl-q-" + System.nanoTime();
        JSONObject reply = caddi(queryId, "select region as \"Region\", sum(total) as total, max(sold_on) as last_sale"
                + " from anl.anl_sales group by region order by region");
        // total_records counts the analytics rows (north and south make 2). tbl_record_count is
        // the count query's 3. Both arrive as strings, while status_code is parsed as a Long.
        assertThat(reply).containsEntry("status_code", 200L).containsEntry("total_records", "2").containsEntry("tbl_record_count", "3")
                .containsEntry("browser_connection_id", "browser-1");
        assertThat(reply.get("sample_records_json")).isEqualTo("./data_analysis/" + queryId + "/output_10k.json");
        // On an on-premises gateway the rows are kept encrypted, and the results route gives them back in plain text.
        assertThat(Files.readString(Paths.get((String) reply.get("sample_records_json")))).doesNotContain("north");
        // The results route is called with the x-api-key header. filePath is passed as a URI
        // variable, so the relative path is encoded into the query string.
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-api-key", "local-api-key");
        ResponseEntity<String> rows = rest.exchange("/webservice/queries/results?filePath={p}", HttpMethod.GET,
                new HttpEntity<>(headers), String.class, reply.get("sample_records_json"));
        JSONArray results = (JSONArray) JSONValue.parse(rows.getBody());
        assertThat(results).hasSize(2);
        // The first row is north because the query orders by region. Its key keeps the quoted
        // alias "Region" with its capital R.
        assertThat((JSONObject) results.get(0)).containsEntry("Region", "north");
        JSONObject profile = (JSONObject) JSONValue.parse(Files.readString(Paths.get((String) reply.get("profile_json"))));
        // The profile holds one entry per column. last_sale is the only date column, so it is the
        // source of the Date type. NUM is the data type id expected for a numeric column.
        assertThat(profile.toJSONString()).contains("\"COL_NAME\":\"Region\"").contains("\"COL_DATA_TYPE\":\"Date\"")
                .contains("\"COL_DATA_TYPE_ID\":\"NUM\"");
    }

    @Test
    void aCloudGatewayUploadsTheFilesGzippedAndRepliesTheirKeys() throws Exception {
        String queryId = "anl-cloud-" + System.nanoTime();
        // This changes the property bean that every test shares. The finally block restores false
        // even if caddi throws, so later tests run on-premises again.
        properties.setCloudSaws(true);
        JSONObject reply;
        try {
            reply = caddi(queryId, "select region from anl.anl_sales order by region");
        } finally {
            properties.setCloudSaws(false);
        }
        // In cloud mode, the file fields hold upload keys with a .json.gz ending, not local paths.
        assertThat(reply).containsEntry("status_code", 200L).containsEntry("is_cloud_saws", "true")
                .containsEntry("sample_records_json", "anl/" + queryId + "/output_10k.json.gz")
                .containsEntry("profile_json", "anl/" + queryId + "/profile.json.gz");
        // The upload lands under the workdir's s3 directory at its key. Once decompressed, it is
        // the plain, unencrypted JSON of all three rows in region order.
        byte[] uploaded = Files.readAllBytes(standIn.workdir().resolve("s3/anl/" + queryId + "/output_10k.json.gz"));
        assertThat(GzipUtil.decompressRawGzipContent(uploaded)).isEqualTo("[{\"region\":\"north\"},{\"region\":\"north\"},{\"region\":\"south\"}]");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCloudGatewayWhoseUploadIsRefusedRepliesAnError() throws Exception {
        String queryId = "anl-refused-" + System.nanoTime();
        JSONObject refused = standIn.presignedPost("anl/" + queryId + "/${filename}");
        // Only the url is redirected, to a path that refuses the upload; the form fields stay
        // valid. The reply then carries status_code 500.
        refused.put("url", standIn.baseUrl() + "/s3-expired");
        properties.setCloudSaws(true);
        JSONObject reply;
        try {
            reply = caddi(queryId, "select region from anl.anl_sales", refused);
        } finally {
            properties.setCloudSaws(false);
        }
        assertThat(reply).containsEntry("status_code", 500L);
    }

    @Test
    void anAnalyticsQueryWithoutRowsGivesNoRows() throws Exception {
        String queryId = "anl-none-" + System.nanoTime();
        // No row has region west, so the analytics query gives 0 rows while the count query still
        // gives 3. The decrypted file then holds an empty JSON array.
        JSONObject reply = caddi(queryId, "select region from anl.anl_sales where region = 'west'");
        assertThat(reply).containsEntry("total_records", "0").containsEntry("tbl_record_count", "3");
        assertThat(CryptographicUtil.decrypt(Files.readString(Paths.get((String) reply.get("sample_records_json"))))).isEqualTo("[]");
    }

    @Test
    void aFailingAnalyticsQueryGivesItsErrorAsTheResultRows() throws Exception {
        String queryId = "anl-bad-" + System.nanoTime();
        // The analytics query fails, but the count query still reports 3. The error, including the
        // column name, is written into the rows file as an object with an "error" key.
        JSONObject reply = caddi(queryId, "select nosuchcolumn from anl.anl_sales");
        assertThat(reply).containsEntry("tbl_record_count", "3");
        String rows = CryptographicUtil.decrypt(Files.readString(Paths.get((String) reply.get("sample_records_json"))));
        assertThat(rows).contains("\"error\"").contains("nosuchcolumn");
    }
}
