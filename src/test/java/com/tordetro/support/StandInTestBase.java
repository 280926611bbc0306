package com.tordetro.support;

import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.stubs.ControlPlaneStandIn;
import com.tordetro.websocket.APIGatewayWebsocketClient;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.Predicate;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The gateway's whole Spring context joined to one control-plane stand-in (started once per JVM on
 * free ports, with its own work folder), as the README starts the two.
 */
@SpringBootTest(classes = TordeTroSAWSApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class StandInTestBase {

    /**
     * JDBC URL of the local PostgreSQL test database. Its host, port and database name agree with
     * the wf-pg source that the workflow tests build.
     */
    public static final String PG = "jdbc:postgresql://127.0.0.1:5432/tordetro";

    public static final String MARIA = "jdbc:mysql://127.0.0.1:3306/tordetro";

    protected static final ControlPlaneStandIn standIn = startStandIn();

    /** SelfSignedHttps loads the gateway's keystore for every call, plain HTTP ones too. */
    private static final Path keystore = emptyKeystore();

    @Autowired
    protected TestRestTemplate rest;

    private static ControlPlaneStandIn startStandIn() {
        try {
            Properties p = new Properties();
            p.setProperty("standin.http.port", "0");
            p.setProperty("standin.websocket.port", "0");
            p.setProperty("standin.python.port", "0");
            p.setProperty("standin.workdir", Files.createTempDirectory("standin").toString());
            return new ControlPlaneStandIn(p).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * load(null, null) is what initializes an empty store, and store throws on a store that was
     * never loaded. The password used here must be the one gatewaySettings passes as
     * tordetro.keystorePass.
     */
    private static Path emptyKeystore() {
        try {
            Path path = standIn.workdir().resolve("keystore.p12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            try (OutputStream out = Files.newOutputStream(path)) {
                ks.store(out, "changeit".toCharArray());
            }
            return path;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void gatewaySettings(DynamicPropertyRegistry registry) {
        // Suppliers rather than values are registered, so they are read when the context is built,
        // after the static initializers above have run.
        registry.add("base.url", standIn::baseUrl);
        registry.add("tordetro.pythonServicePort", () -> String.valueOf(standIn.pythonPort()));
        registry.add("tordetro.sslEnabled", () -> "false");
        registry.add("tordetro.port", () -> "0");
        // The path and password must match the file and password written by emptyKeystore, or the
        // gateway cannot open the store.
        registry.add("tordetro.keystorePath", keystore::toString);
        registry.add("tordetro.keystorePass", () -> "changeit");
    }

    /** Runs statements as the tests' database user (see .ci/services). */
    public static void sql(String url, String... statements) throws Exception {
        // One connection and one statement run all statements in order. The first one that throws
        // stops the rest and reaches the caller, and try-with-resources closes both either way.
        try (Connection c = DriverManager.getConnection(url, "tordetro", "tordetro"); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** Waits until the gateway's websocket is open and has its connection id. */
    protected static void awaitConnected() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 90000;
        while (APIGatewayWebsocketClient.connectionId == null || standIn.connectionIds().isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the gateway did not connect to the stand-in");
            }
            Thread.sleep(200);
        }
    }

    /** Queues an action for the gateway and waits for the first message back that matches. */
    @SuppressWarnings("unchecked")
    protected static JSONObject send(String action, Object message, Predicate<JSONObject> reply) throws InterruptedException {
        // The connection is awaited first, so the 60 s reply window is not spent while the gateway
        // is still connecting.
        awaitConnected();
        JSONObject envelope = new JSONObject();
        envelope.put("action", action);
        envelope.put("type", "JSON");
        envelope.put("message", message);
        standIn.queue(envelope);
        // Waits up to 60 s for the first message the predicate accepts; null means nothing matched
        // in time and becomes a failure naming the action.
        JSONObject answer = standIn.awaitMessage(reply, 60000);
        if (answer == null) {
            throw new AssertionError("no reply to " + action);
        }
        return answer;
    }
}
