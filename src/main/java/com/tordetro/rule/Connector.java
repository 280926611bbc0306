package com.tordetro.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One entry of a job's connector_details, kept as it arrived and sent back as it is in the
 * websocket messages about the job.
 */
public class Connector {
	private final JSONObject connectorJson;

	public Connector(JSONObject connectorJson) {
		this.connectorJson = connectorJson;
	}

	/**
	 * One Connector per array entry, in order. A null array gives an empty list.
	 */
	public static List<Connector> getConnectorsFromJson(JSONArray connectorsJson) {
		List<Connector> connectors = new ArrayList<Connector>();
		if (connectorsJson != null) {
			for (Object connectorObj : connectorsJson) {
				connectors.add(new Connector((JSONObject) connectorObj));
			}
		}
		return connectors;
	}

	public JSONObject toJSON() {
		return connectorJson;
	}
}
