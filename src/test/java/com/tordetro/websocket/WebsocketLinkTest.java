package com.tordetro.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import org.junit.jupiter.api.Test;

/** The websocket link to the control plane: connection id and readiness (commands/GatewayActionsTest sends an action). */
class WebsocketLinkTest extends StandInTestBase {

    @Test
    void connectsAndIsReady() throws Exception {
        awaitConnected();
        assertThat(standIn.connectionIds()).contains(APIGatewayWebsocketClient.connectionId);
        assertThat(rest.getForEntity("/health/ready", String.class).getStatusCode().value()).isEqualTo(200);
    }
}
