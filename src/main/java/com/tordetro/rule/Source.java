/*
 * Holds one data source's id, type, connection config, connector id and a flag that may be null.
 * getSourcesFromJson builds these from a JSON array, fetching each connection config by id from
 * DataSourceConnectionService. The constructor can rewrite a Databricks type to "DBS" based on the
 * config's auth keys. getConnConfigForQueryExecutor returns a copy of the config with source and
 * query keys added, and toJSON writes the fields back under snake_case keys.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.services.DataSourceConnectionService;
import com.tordetro.util.core.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class Source {
	private static final CustomLogger logger = CustomLogger.getLogger(Source.class);
	private String srcId;
	private String srcType;
	private JSONObject connConfig;
	private String connectorId;
	private Boolean isCdataSrc;

	public Source(String srcId, String srcType, JSONObject connConfig, String connectorId, Boolean isCdataSrc) {
		this.srcId = srcId;
		this.srcType = srcType;
		this.connConfig = connConfig;
		this.connectorId = connectorId;
		this.isCdataSrc = isCdataSrc;
		// Databricks sources that don't use Azure service principal auth, or that carry
		// an OAuth secret, are treated as type "DBS".
		if (RefDBType.isDatabricks(srcType)
				&& (!"AzureServicePrincipal".equalsIgnoreCase(String.valueOf(connConfig.get("AuthScheme")))
						|| (connConfig.containsKey("OAuthSecret")
								&& StringUtils.isNotNullOrEmpty(String.valueOf(connConfig.get("OAuthSecret")))))) {
			// Reached when AuthScheme is anything but AzureServicePrincipal, including absent,
			// since String.valueOf(null) gives "null". It is also reached when a non-empty
			// OAuthSecret is present. Because the check only runs for Databricks types, connConfig
			// must be non-null for them or get() throws NullPointerException.
			this.srcType = "DBS";
		}
	}

	public JSONObject getConnConfig() {
		return this.connConfig;
	}

	public void setConnConfig(JSONObject connConfig) {
		this.connConfig = connConfig;
	}

	public String getSrcId() {
		return srcId;
	}

	public void setSrcId(String srcId) {
		this.srcId = srcId;
	}

	public String getSrcType() {
		return srcType;
	}

	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public Boolean getIsCdataSrc() {
		return isCdataSrc;
	}

	public void setIsCdataSrc(Boolean isCdataSrc) {
		this.isCdataSrc = isCdataSrc;
	}

	public static List<Source> getSourcesFromJson(JSONArray sourcesJson, DataSourceConnectionService connectionService)
			throws ParseException {

		List<Source> sources = new ArrayList<Source>();
		for (Object sourceObj : sourcesJson) {
			JSONObject sourceDetails = (JSONObject) sourceObj;
			// The cast and unboxing need src_id to be a Long, which is how json-simple parses
			// integers. A missing key throws NullPointerException.
			long sourceId = (long) sourceDetails.get("src_id");
			String sourceType = (String) sourceDetails.get("src_type");
			// Read as Long and then narrowed to int, so a value outside the int range wraps.
			int connectorId = (int) (long) sourceDetails.get("connector_id");

			// Boolean.valueOf(String) is true only for "true" in any case, so "yes" or 1 gives
			// false. An absent key leaves the flag null.
			Boolean isCdataSrc = (sourceDetails.get("is_cdata_src") != null
					? Boolean.valueOf(String.valueOf(sourceDetails.get("is_cdata_src")))
					: null);

			// One service call per source, keyed by the id's decimal string.
			JSONObject thisSourceConnectionConfig = connectionService.getSourceConnectionConfig(sourceId + "");

			Source source = new Source(String.valueOf(sourceId), sourceType, thisSourceConnectionConfig,
					String.valueOf(connectorId), isCdataSrc);
			sources.add(source);
		}
		return sources;
	}

	public static Source findSourceById(String srcId, List<Source> sources) {
		for (Source source : sources) {
			// Matching is exact and case-sensitive, and the first source with that id wins.
			if (source.getSrcId().equals(srcId)) {
				return source;
			}
		}
		logger.info("Source Id doesn't exist in list of sources.");
		// Callers must handle null when no id matches.
		return null;
	}

	public JSONObject getConnConfigForQueryExecutor(String queryId, String queryType, String query, String executionId) {
		// JSONObject.clone is a shallow HashMap copy, so the puts below leave this source's config
		// untouched while nested values stay shared.
		JSONObject modifiedConnConfig = (JSONObject) this.connConfig.clone();
		modifiedConnConfig.put("source_id", srcId);
		modifiedConnConfig.put("src_id", srcId);
		modifiedConnConfig.put("source_type", srcType);
		modifiedConnConfig.put("runQuery", query);
		modifiedConnConfig.put("queryType", queryType);
		modifiedConnConfig.put("is_cdata_src", isCdataSrc);
		modifiedConnConfig.put("queryId", queryId);
		// Execution id keys are added only when the id is non-empty, and then under both
		// spellings.
		if (StringUtils.isNotNullOrEmpty(executionId)) {
			modifiedConnConfig.put("execution_id", executionId);
			modifiedConnConfig.put("executionId", executionId);
		}
		return modifiedConnConfig;
	}

	public JSONObject getConnConfigForQueryExecutor(String name, String queryId, String queryType, String query,
                                                    String executionId) {
		// Same as the overload above, but it also sets "name".
		JSONObject modifiedConnConfig = (JSONObject) this.connConfig.clone();
		modifiedConnConfig.put("source_id", srcId);
		modifiedConnConfig.put("src_id", srcId);
		modifiedConnConfig.put("source_type", srcType);
		modifiedConnConfig.put("runQuery", query);
		modifiedConnConfig.put("queryType", queryType);
		modifiedConnConfig.put("is_cdata_src", isCdataSrc);
		modifiedConnConfig.put("queryId", queryId);
		modifiedConnConfig.put("name", name);
		if (StringUtils.isNotNullOrEmpty(executionId)) {
			modifiedConnConfig.put("execution_id", executionId);
			modifiedConnConfig.put("executionId", executionId);
		}
		return modifiedConnConfig;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("src_id", this.srcId);
		json.put("src_type", this.srcType);
		// The config object is put by reference, not copied.
		json.put("conn_config", this.connConfig);
		json.put("connector_id", this.connectorId);
		json.put("is_cdata_src", this.isCdataSrc);
		return json;
	}
}
