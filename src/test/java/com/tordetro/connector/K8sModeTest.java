/*
 * Starts two gateways as child processes in k8s mode, each bound to its own loopback address on
 * the same HTTPS port, and has fabric8's KubernetesMockServer answer their pod listing with both
 * pods. The mock server must be running before either gateway starts, because its URL goes into
 * KUBERNETES_MASTER. Both gateways share one generated keystore. Setup returns only after each
 * gateway has logged its websocket connection id. The Order(1) tests query gateway a for files
 * that b holds or that no gateway holds; the Order(2) test stops the lease holder and leaves it
 * down, so it has to run last.
 */
package com.tordetro.connector;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.io.GzipUtil;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodListBuilder;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Two connector gateways in k8s mode (SAWS_EXECUTION_MODE=k8s), each on its own node and loopback
 * address with the same HTTPS port, as pods of one deployment; the Kubernetes API is fabric8's mock
 * server holding the two pods labelled app=connector.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class K8sModeTest extends ChildGatewayTestBase {

    static final int PORT = 20110;
    static KubernetesMockServer kubernetes;
    static GatewayProcess a;
    static GatewayProcess b;

    @BeforeAll
    static void startPodsAndGateways() throws Exception {
        // false runs the server without HTTPS.
        kubernetes = new KubernetesMockServer(false);
        // Port 0 lets the system pick a free port; kubernetes.url later gives the full address.
        kubernetes.init(InetAddress.getByName("127.0.0.1"), 0);
        // The path fixes the namespace and the label selector app=connector, with = encoded as
        // %3D. always() answers every listing, not just the first. Each pod IP equals the address
        // that gateway binds, so a gateway can reach its peer at the peer's pod IP.
        kubernetes.expect().get().withPath("/api/v1/namespaces/tordetro-gateway/pods?labelSelector=app%3Dconnector")
                .andReturn(200, new PodListBuilder().withItems(pod("peer-a", "127.0.0.1"), pod("peer-b", "127.0.0.2")).build())
                .always();
        Path keystore = Files.createTempDirectory("peer-keystore").resolve("keystore.p12");
        // keytool makes a self-signed RSA key in PKCS12 that both gateways load; checking its exit
        // code before any gateway starts means the file is complete when they read it.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tordetro",
                "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", "changeit", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertThat(keytool.waitFor()).isZero();
        a = startPod("peer-a", "127.0.0.1", keystore);
        b = startPod("peer-b", "127.0.0.2", keystore);
        for (GatewayProcess g : List.of(a, b)) {
            // Each gateway gets up to 120 s to connect, and the two are awaited one after the
            // other.
            awaitOutput(g, "Websocket connection id received", 120000);
        }
    }

    @AfterAll
    static void stopKubernetes() {
        kubernetes.destroy();
    }

    private static Pod pod(String name, String ip) {
        // The node name, name + "-node", matches the NODE_NAME that startPod gives the gateway,
        // and peer-b-node is the value the first test stores in the file-location key.
        return new PodBuilder().withNewMetadata().withName(name).withLabels(Map.of("app", "connector"))
                .withCreationTimestamp("2026-01-01T00:00:00Z").endMetadata()
                .withNewSpec().withNodeName(name + "-node").endSpec()
                .withNewStatus().withPhase("Running").withPodIP(ip).endStatus().build();
    }

    private static GatewayProcess startPod(String name, String ip, Path keystore) throws Exception {
        // The two KUBERNETES_AUTH_TRY switches keep the fabric8 client away from a local
        // kubeconfig and a service account, so only KUBERNETES_MASTER decides where it connects.
        Map<String, String> env = Map.of("SAWS_EXECUTION_MODE", "k8s", "NODE_NAME", name + "-node",
                "GATEWAY_PORT", String.valueOf(PORT), "KUBERNETES_MASTER", kubernetes.url("/"),
                "KUBERNETES_AUTH_TRYKUBECONFIG", "false", "KUBERNETES_AUTH_TRYSERVICEACCOUNT", "false");
        // A 3000 ms lease renewed every 1000 ms lapses within seconds of its holder stopping,
        // which is well inside the 30 s waits of the lease test.
        List<String> settings = settings(PORT, "--server.address=" + ip, "--tordetro.sslEnabled=true",
                "--tordetro.keystorePath=" + keystore, "--tordetro.keystorePass=changeit",
                "--tordetro.pollLeaseTtlMs=3000", "--tordetro.pollLeaseRenewalIntervalMs=1000",
                "--tordetro.job-execution-poll-interval-ms=1000");
        return start(name, env, settings);
    }

    private static String get(String ip, String filePath) throws Exception {
        // The client accepts any certificate because the keystore is self-signed.
        try (CloseableHttpClient client = TLSHttpsRequestor.getHttpClientForAllCerts(new TordeTroProperties())) {
            HttpGet request = new HttpGet("https://" + ip + ":" + PORT + "/webservice/queries/results?filePath=" + filePath);
            request.addHeader("x-api-key", "local-api-key");
            // Returns the status code and a space, followed by the gunzipped body only for 200, so
            // a missing file reads "404 " with the trailing space.
            return client.execute(request, response -> response.getCode() + " " + (response.getCode() == 200
                    ? GzipUtil.decompressRawGzipContent(EntityUtils.toByteArray(response.getEntity())) : ""));
        }
    }

    @Test
    @Order(1)
    void queriesResultsReturnsAFileThatOnlyThePeerHolds() throws Exception {
        // Both files exist only in b's work folder, and only one of them is named in Redis, yet
        // each request goes to a, which must still return both files' contents.
        Files.createDirectories(b.dir.resolve("data_analysis"));
        Files.writeString(b.dir.resolve("data_analysis/peer-registered.json"), "{\"rows\":[1]}");
        Files.writeString(b.dir.resolve("data_analysis/peer-unregistered.json"), "{\"rows\":[2]}");
        redis.opsForValue().set("file-location:data_analysis/peer-registered.json", "peer-b-node");

        assertThat(get("127.0.0.1", "data_analysis/peer-registered.json")).isEqualTo("200 {\"rows\":[1]}");
        assertThat(get("127.0.0.1", "data_analysis/peer-unregistered.json")).isEqualTo("200 {\"rows\":[2]}");
    }

    @Test
    @Order(1)
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void queriesResultsAnswersNotFoundForAFileThatNoPodHolds() throws Exception {
        assertThat(get("127.0.0.1", "data_analysis/peer-nowhere.json")).isEqualTo("404 ");
    }

    @Test
    @Order(2)
    void thePollLeasePassesToTheOtherGatewayWhenTheLeaderStops() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (redis.opsForValue().get("poll-leader") == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        String leader = redis.opsForValue().get("poll-leader");
        // The lease value is a pod name; any value other than a's name selects b.
        GatewayProcess leading = a.name.equals(leader) ? a : b;
        GatewayProcess other = leading == a ? b : a;
        awaitOutput(leading, "Running K8s job execution poller (poll-lease holder)", 30000);
        assertThat(other.output()).doesNotContain("Running K8s job execution poller");

        // A plain destroy sends SIGTERM, so the leader's context closes; the other gateway must
        // then take the lease and start polling.
        leading.stop(false);
        awaitOutput(other, "Acquired poll-leader lease. pod=" + other.name, 30000);
        awaitOutput(other, "Running K8s job execution poller (poll-lease holder)", 30000);
        assertThat(redis.opsForValue().get("poll-leader")).isEqualTo(other.name);
    }
}
