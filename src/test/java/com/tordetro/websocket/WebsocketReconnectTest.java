package com.tordetro.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import org.junit.jupiter.api.Test;

/** The gateway connects again after the control plane restarts (by its scheduled connect). */
class WebsocketReconnectTest extends StandInTestBase {

    @Test
    void connectsAgainAfterTheStandInRestarts() throws Exception {
        awaitConnected();
        String before = APIGatewayWebsocketClient.connectionId;
        standIn.stop();
        standIn.start();
        // 75000 ms leaves 15 s beyond the 60 s of the scheduled connect named in the assertion
        // below.
        long deadline = System.currentTimeMillis() + 75000;
        while (before.equals(APIGatewayWebsocketClient.connectionId) || !standIn.connectionIds().contains(APIGatewayWebsocketClient.connectionId)) {
            assertThat(System.currentTimeMillis()).as("reconnected within the scheduled connect's 60 s").isLessThan(deadline);
            Thread.sleep(200);
        }
        assertThat(rest.getForEntity("/health/ready", String.class).getStatusCode().value()).isEqualTo(200);
    }
}
