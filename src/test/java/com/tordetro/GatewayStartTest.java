/*
 * Starts the whole Spring Boot application on a random port with SSL off and its control-plane
 * base URL set to an address that refuses connections, then calls its HTTP routes through
 * TestRestTemplate. All four tests share that one application context, and no websocket connection
 * ever opens. So the liveness, status, view and monitoring routes answer normally, while readiness
 * reports 503. One test waits for the background pollers to log their failed connection to the
 * control plane.
 */
package com.tordetro;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.initializer.TordeTroSAWSApplication;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/**
 * The program starts with nothing else running and its own routes answer. It runs first: the
 * websocket client is static, so a stand-in test's open connection would answer /health/ready.
 */
@Order(0)
@SpringBootTest(classes = TordeTroSAWSApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"tordetro.sslEnabled=false", "tordetro.port=0", "base.url=http://127.0.0.1:9"})
class GatewayStartTest {

    // Bound to the random port, so the relative paths below go to this running instance.
    @Autowired
    private TestRestTemplate rest;

    @Test
    void healthRoutesAnswer() {
        assertThat(rest.getForObject("/health", String.class)).contains("UP");
        assertThat(rest.getForObject("/health/startup", String.class)).contains("UP");
        assertThat(rest.getForObject("/health-check", String.class)).isEqualTo("Healthy");
        assertThat(rest.getForObject("/webservice/isSawsup", String.class)).isEqualTo("SUCCESS");
        assertThat(rest.getForObject("/webservice/pingCheck", String.class)).isEqualTo("Welcome to TordeTro Service");
        // getForEntity is used here, and not getForObject, because the test needs the 503 status
        // as well as the body.
        ResponseEntity<String> ready = rest.getForEntity("/health/ready", String.class);
        assertThat(ready.getStatusCode().value()).isEqualTo(503);
        assertThat(ready.getBody()).contains("disconnected");
    }

    @Test
    void pollersLogThatTheControlPlaneIsUnreachable() throws Exception {
        Path log = Path.of("logs/SAWS.log");
        // Waits at most 30 seconds, checking every 500 ms. Each pass rereads the whole file. Once
        // the deadline passes, the assertion fails the test instead of letting it loop forever.
        long deadline = System.currentTimeMillis() + 30000;
        // Files.exists is checked first because readString throws while the log file has not been
        // created yet.
        while (!(Files.exists(log) && Files.readString(log).contains("Connect to http://127.0.0.1:9 failed"))) {
            assertThat(System.currentTimeMillis()).isLessThan(deadline);
            Thread.sleep(500);
        }
    }

    @Test
    void loginAndDashboardViews() {
        // The login view copies the emailAddress query parameter into the form's value attribute.
        assertThat(rest.getForObject("/login?emailAddress=ann@example.com", String.class))
                .contains("action=\"login.do\"").contains("value=\"ann@example.com\"");
        assertThat(rest.getForObject("/home", String.class)).contains("Dashboard").contains("TordeTro Gateway");
    }

    @Test
    void monitoringRoutes() {
        assertThat(rest.getForObject("/webservice/monitoring/stats", String.class)).startsWith("{");
        assertThat(rest.getForObject("/webservice/monitoring/active", String.class)).isEqualTo("Active executions logged");
        assertThat(rest.getForEntity("/webservice/monitoring/execution/none", String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(rest.postForObject("/webservice/monitoring/threaddump?reason=slow", null, String.class))
                .isEqualTo("Thread dump generated for reason: slow");
        // With no reason parameter, the reply falls back to "Manual request".
        assertThat(rest.postForObject("/webservice/monitoring/threaddump", null, String.class))
                .isEqualTo("Thread dump generated for reason: Manual request");
    }
}
