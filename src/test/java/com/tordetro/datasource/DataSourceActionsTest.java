/*
 * Seeds dsrc_orders in PostgreSQL, MariaDB and in-memory H2 and in a CSV folder, stores connection
 * details for source 5101, and starts a local HTTP server with a REST login and two SOAP token
 * endpoints. Each test sends one action with send(action, request, reply(request)) and inspects
 * the nested message of the reply that echoes the request's id. Every request and expected value
 * goes through json(), so its types match what is parsed back from the reply. The tests cover SQL
 * queries, query validation, database, REST and SOAP logins, and writing rule-exception rows back
 * to a table.
 */
package com.tordetro.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.tordetro.support.StandInTestBase;
import com.tordetro.util.core.CryptographicUtil;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The source actions of DataSourceConnectionService, sent over the websocket from the stand-in. */
class DataSourceActionsTest extends StandInTestBase {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
     * the rows inserted here remain for later connections in the same JVM.
     */
    private static final String H2 = "jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1";
    private static HttpServer server;
    private static Path csvDir;

    @BeforeAll
    static void setUp() throws Exception {
        // Both tables are dropped and recreated on each run, so dsrc_orders always holds the same
        // two rows and dsrc_exceptions starts empty.
        for (String url : List.of(PG, MARIA)) {
            sql(url, "DROP TABLE IF EXISTS dsrc_orders", "DROP TABLE IF EXISTS dsrc_exceptions",
                    "CREATE TABLE dsrc_orders (id INT, item VARCHAR(20))",
                    "INSERT INTO dsrc_orders VALUES (1, 'apple'), (2, 'pear')",
                    "CREATE TABLE dsrc_exceptions (id INT, item VARCHAR(20), reason VARCHAR(40))");
        }
        // H2 gets only dsrc_orders, under the same login that h2() sends.
        sqlAs(H2, "sa", "", "DROP TABLE IF EXISTS dsrc_orders", "CREATE TABLE dsrc_orders (id INT, item VARCHAR(20))",
                "INSERT INTO dsrc_orders VALUES (1, 'apple'), (2, 'pear')");
        csvDir = Files.createTempDirectory("dsrccsv");
        // The file is named after the table the query reads, with a header row and the same two
        // rows as the databases.
        Files.writeString(csvDir.resolve("dsrc_orders.csv"), "id,item\n1,apple\n2,pear\n");
        // Source 5101 has stored PostgreSQL details; no file exists for 5199, which the failure
        // test relies on.
        Files.writeString(standIn.workdir().resolve("sources/5101.json"), postgres("tordetro").toJSONString());

        // Port 0 picks a free port, which url() reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Answers 200 with an access_token only when the form body holds the expected user
            // name and password; otherwise it answers 401 with an error.
            boolean ok = body.contains("username=ann") && body.contains("password=secret");
            byte[] out = (ok ? "{\"access_token\":\"tok-1\"}" : "{\"error\":\"denied\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 401, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.createContext("/soap", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Always answers 200, but the Token is filled only when the body holds the expected
            // user element, so an empty token must count as a failed login.
            byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><LoginResponse>"
                    + "<Token>" + (body.contains("<user>ann</user>") ? "soap-tok" : "") + "</Token></LoginResponse></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.createContext("/soap-parsed", ex -> {
            String password;
            try {
                // Parses the body as XML; an ampersand inserted into the envelope unescaped makes
                // the parse fail, the password then becomes empty, and no token is returned.
                password = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody())
                        .getElementsByTagName("password").item(0).getTextContent();
            } catch (Exception e) {
                password = "";
            }
            byte[] out = ("<Envelope><Body><LoginResponse><Token>" + ("R&D-2024".equals(password) ? "soap-tok" : "")
                    + "</Token></LoginResponse></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void executeSqlQueryReturnsRowsFromEachSource() throws Exception {
        // PostgreSQL through the details the stand-in holds; MariaDB, H2 and CSV given inline.
        JSONObject byId = request("source_id", 5101, "query", "select id, item from dsrc_orders order by id");
        // Source 5101 is looked up from its stored details, and the ids come back as strings, as
        // row() expects.
        assertThat(rows(send("execute-sql-query", byId, reply(byId)))).containsExactly(row("1", "apple"), row("2", "pear"));
        // The other sources travel inline in connection_config, and for them the test only checks
        // that the reply text contains the status and both items.
        for (JSONObject source : List.of(mariadb("tordetro"), h2(), csv())) {
            JSONObject inline = request("connection_config", source, "query", "select id, item from dsrc_orders order by id");
            JSONObject answer = send("execute-sql-query", inline, reply(inline));
            assertThat(answer.toJSONString()).as(String.valueOf(source.get("source_type"))).contains("SUCCESS", "apple", "pear");
        }
    }

    @Test
    void quotesAndBackslashesInValuesComeBackUnchanged() throws Exception {
        // The SQL reads select 'say "hi"' as said, 'C:\dir' as path, so the reply must keep the
        // double quotes and the single backslash.
        JSONObject request = request("source_id", 5101, "query", "select 'say \"hi\"' as said, 'C:\\dir' as path");
        assertThat(rows(send("execute-sql-query", request, reply(request)))).containsExactly(json("said", "say \"hi\"", "path", "C:\\dir"));
    }

    @Test
    void sourceWithoutConnectionDetailsFails() throws Exception {
        JSONObject request = request("source_id", 5199, "query", "select 1");
        JSONObject message = message(send("execute-sql-query", request, reply(request)));
        assertThat(message.get("status")).isEqualTo("ERROR");
        // The message quotes the source id that has no details.
        assertThat(message.get("message")).isEqualTo("No connection details found for source_id: 5199");
    }

    @Test
    void validateQueryAcceptsAGoodQueryAndReportsABrokenOne() throws Exception {
        JSONObject good = request("connection_config", mariadb("tordetro"), "query", "select item from dsrc_orders");
        assertThat(message(send("validate-query", good, reply(good))).get("status")).isEqualTo("SUCCESS");
        // The broken query goes through stored source 5101, and its error must name the unknown
        // column.
        JSONObject broken = request("source_id", 5101, "query", "select no_such_column from dsrc_orders");
        JSONObject message = message(send("validate-query", broken, reply(broken)));
        assertThat(message.get("status")).isEqualTo("ERROR");
        assertThat((String) message.get("message")).contains("no_such_column");
    }

    @Test
    @SuppressWarnings("unchecked")
    void authenticateChecksADatabaseLogin() throws Exception {
        JSONObject good = request("source_id", 5102, "connectionInformation", postgres("tordetro"));
        JSONObject ok = message(send("authenticate", good, reply(good)));
        assertThat(ok.get("status")).isEqualTo("SUCCESS");
        // The databases list from a successful login includes the configured database name.
        assertThat((List<Object>) ok.get("databases")).contains("tordetro");
        JSONObject wrong = request("source_id", 5102, "connectionInformation", mariadb("wrong"));
        JSONObject failed = message(send("authenticate", wrong, reply(wrong)));
        assertThat(failed.get("status")).isEqualTo("ERROR");
        // A status code parsed back from JSON is a Long, hence 401L.
        assertThat(failed.get("status_code")).isEqualTo(401L);
    }

    @Test
    void authenticateLogsInToARestSource() throws Exception {
        // Sends the same request twice, once with the right password and once with a wrong one;
        // only the first should succeed.
        for (String password : List.of("secret", "wrong")) {
            JSONObject credentials = json("auth_type", "LOGIN", "login_url", url("/login"), "username", "ann",
                    "password", password);
            JSONObject request = request("source_id", 5103, "connectionInformation",
                    json("source_type", "RST", "credentials", credentials));
            JSONObject message = message(send("authenticate", request, reply(request)));
            assertThat(message.get("status")).isEqualTo("secret".equals(password) ? "SUCCESS" : "ERROR");
        }
    }

    @Test
    void authenticateGetsASoapSourcesToken() throws Exception {
        // {{user}} in the envelope is filled from the user field. The token path has no soap:
        // prefix, yet the server's reply uses one, so success shows the lookup ignores that
        // prefix.
        JSONObject info = json("source_type", "SOP", "token_url", url("/soap"), "user", "ann",
                "envelope", "<Envelope><Body><Login><user>{{user}}</user></Login></Body></Envelope>",
                "access_token_path", "$.Envelope.Body.LoginResponse.Token");
        JSONObject request = request("source_id", 5104, "connectionInformation", info);
        assertThat(message(send("authenticate", request, reply(request))).get("status")).isEqualTo("SUCCESS");
        // The same info object is changed and sent again; with another user the server returns an
        // empty token, which must give ERROR.
        info.put("user", "bob");
        JSONObject refused = request("source_id", 5104, "connectionInformation", info);
        assertThat(message(send("authenticate", refused, reply(refused))).get("status")).isEqualTo("ERROR");
    }

    @Test
    void authenticateSendsASoapPasswordWithMarkupCharactersIntact() throws Exception {
        // The password holds an ampersand, so the /soap-parsed endpoint can read it only if the
        // gateway escapes it in the envelope.
        JSONObject info = json("source_type", "SOP", "token_url", url("/soap-parsed"), "password", "R&D-2024",
                "envelope", "<Envelope><Body><Login><password>{{password}}</password></Login></Body></Envelope>",
                "access_token_path", "$.Envelope.Body.LoginResponse.Token");
        JSONObject request = request("source_id", 5105, "connectionInformation", info);
        assertThat(message(send("authenticate", request, reply(request))).get("status")).isEqualTo("SUCCESS");
    }

    @Test
    void writebackValidationChecksTheConnection() throws Exception {
        JSONObject good = request("connection_config", mariadb("tordetro"));
        assertThat(message(send("writeback-validation", good, reply(good))).get("status")).isEqualTo("SUCCESS");
        JSONObject wrong = request("connection_config", postgres("wrong"));
        // The wrong password is sent to PostgreSQL, while the good case uses MariaDB.
        assertThat(message(send("writeback-validation", wrong, reply(wrong))).get("status")).isEqualTo("ERROR");
    }

    @Test
    void writebackExceptionWritesTheRuleExceptionRows() throws Exception {
        // The all-exceptions file as BaseRule uploads it: gzipped JSON rows, fetched by presigned GET.
        String rows = "[{\"id\":7,\"item\":\"it's\",\"reason\":\"x'); DROP TABLE dsrc_orders; --\"},{\"id\":8,\"item\":null,\"reason\":\"null\"}]";
        // The rows hold a quote in an item, SQL text in a reason and a JSON null item; all of them
        // must land in the table as plain values.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(rows.getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(standIn.workdir().resolve("s3/dsrc"));
        Files.write(standIn.workdir().resolve("s3/dsrc/all_exceptions.json.gz"), gz.toByteArray());
        JSONObject request = request("source_id", 5101, "table_name", "dsrc_exceptions",
                "s3_exception_file_path", standIn.baseUrl() + "/s3/dsrc/all_exceptions.json.gz");
        JSONObject message = message(send("writeback-exception", request, reply(request)));
        assertThat(message.get("status")).as(message.toJSONString()).isEqualTo("SUCCESS");
        // Reads PostgreSQL directly: id 7 must keep the quote and the SQL text unchanged, id 8
        // must have a NULL item, and there must be no third row.
        try (Connection c = DriverManager.getConnection(PG, "tordetro", "tordetro");
             ResultSet rs = c.createStatement().executeQuery("select id, item, reason from dsrc_exceptions order by id")) {
            assertThat(rs.next()).isTrue();
            assertThat(List.of(rs.getInt(1), rs.getString(2), rs.getString(3))).containsExactly(7, "it's", "x'); DROP TABLE dsrc_orders; --");
            assertThat(rs.next()).isTrue();
            assertThat(rs.getString(2)).isNull();
            assertThat(rs.next()).isFalse();
        }
    }

    @Test
    void writebackExceptionReadsAnEncryptedLocalFileAndRefusesAnUnplainTableName() throws Exception {
        // An on-premises gateway keeps the exceptions file encrypted beside it.
        Path local = Files.createTempFile("dsrc", ".json");
        Files.writeString(local, CryptographicUtil.encrypt("[{\"id\":9,\"item\":\"fig\",\"reason\":\"late\"}]"));
        // A schema-qualified name such as tordetro.dsrc_exceptions counts as a plain SQL name, and
        // the local file path replaces the S3 URL.
        JSONObject request = request("connection_config", mariadb("tordetro"), "table_name", "tordetro.dsrc_exceptions",
                "local_exception_file_path", local.toString());
        // The single row in the encrypted file gives rows_written 1 as a Long.
        assertThat(message(send("writeback-exception", request, reply(request))).get("rows_written")).isEqualTo(1L);
        try (Connection c = DriverManager.getConnection(MARIA, "tordetro", "tordetro");
             ResultSet rs = c.createStatement().executeQuery("select id, item from dsrc_exceptions")) {
            assertThat(rs.next()).isTrue();
            assertThat(List.of(rs.getInt(1), rs.getString(2))).containsExactly(9, "fig");
        }
        // A name with a semicolon and spaces is refused with the exact message checked below,
        // before anything is written.
        JSONObject injected = request("connection_config", mariadb("tordetro"), "table_name", "dsrc_exceptions; drop table dsrc_orders",
                "local_exception_file_path", local.toString());
        assertThat(message(send("writeback-exception", injected, reply(injected))).get("message"))
                .isEqualTo("table_name is not a plain SQL name: dsrc_exceptions; drop table dsrc_orders");
    }

    // ---- helpers ----

    private static void sqlAs(String url, String user, String password, String... statements) throws Exception {
        // Runs the statements in order on one connection and statement; the first failure throws
        // and skips the rest.
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * The password is the only part the tests vary: tordetro logs in and wrong does not.
     */
    private static JSONObject postgres(String password) {
        return json("source_type", "PSQ", "host", "127.0.0.1", "port", "5432", "db_name", "tordetro",
                "db_login", "tordetro", "db_password", password);
    }

    private static JSONObject mariadb(String password) {
        // MariaDB names its database through schema_names, where PostgreSQL uses db_name.
        return json("source_type", "MSQ", "host", "127.0.0.1", "port", "3306", "schema_names", "tordetro",
                "db_login", "tordetro", "db_password", password);
    }

    private static JSONObject h2() {
        return json("source_type", "H2", "db_login", "sa", "db_password", "");
    }

    private static JSONObject csv() {
        // The CSV source points at the folder, not at the file.
        return json("source_type", "CSV", "fileSystemPath", csvDir.toString());
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A request with a fresh query_id and browser_websocket_connection_id, which the reply echoes. */
    private static JSONObject request(Object... keysAndValues) {
        JSONObject request = json(keysAndValues);
        request.put("query_id", UUID.randomUUID().toString());
        // The same id goes into browser_websocket_connection_id because the reply echoes that
        // field, and reply() matches on it.
        request.put("browser_websocket_connection_id", request.get("query_id"));
        return request;
    }

    private static java.util.function.Predicate<JSONObject> reply(JSONObject request) {
        // Only websocket messages whose message is a JSON object echoing this request's id are
        // accepted, so replies to other requests are skipped.
        return m -> m.get("message") instanceof JSONObject msg
                && request.get("query_id").equals(msg.get("browser_websocket_connection_id"));
    }

    private static JSONObject message(JSONObject websocketMessage) {
        return (JSONObject) websocketMessage.get("message");
    }

    private static JSONArray rows(JSONObject websocketMessage) {
        JSONObject message = message(websocketMessage);
        // The status is checked first, with the whole message as the failure text, before the
        // results array is taken.
        assertThat(message.get("status")).as(message.toJSONString()).isEqualTo("SUCCESS");
        return (JSONArray) message.get("results");
    }

    private static Map<String, Object> row(String id, String item) {
        // Both values are strings because query results come back as strings.
        return json("id", id, "item", item);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Round-tripping through JSON text gives the types the parser produces, e.g.
        // json("source_id", 5101) holds 5101 as a Long, while "port" stays the string "5432", so
        // expected values compare equal to parsed replies.
        return (JSONObject) JSONValue.parse(json.toJSONString());
    }
}
