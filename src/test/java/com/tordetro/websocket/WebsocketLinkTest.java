package com.tordetro.websocket;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.support.StandInTestBase;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** The websocket link to the control plane: connection id, readiness, an action and its reply. */
class WebsocketLinkTest extends StandInTestBase {

    @Test
    void connectsAndIsReady() throws Exception {
        awaitConnected();
        assertThat(standIn.connectionIds()).contains(APIGatewayWebsocketClient.connectionId);
        assertThat(rest.getForEntity("/health/ready", String.class).getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void getConfigPropsIsAnsweredWithTheSettings() throws Exception {
        JSONObject reply = send("get-config-props", new JSONObject(), m -> "get-config-props".equals(m.get("context")));
        assertThat(reply.toJSONString()).contains("maxDatabaseConnectionAllowed");
    }
}
