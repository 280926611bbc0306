/*
 * Runs one query-log SQL statement against the source and returns its JSON result. The constructor
 * keeps connection_config and the raw SQL. executeQuery fills placeholders with getQuery, submits
 * a single QueryExecutor to a fresh pool, shuts the pool down and waits for the result. An empty
 * JSONObject comes back when the SQL is empty, the result is null or empty, or any step fails.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.util.core.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONObject;

public class LogQueryService{
	private static final CustomLogger logger = CustomLogger.getLogger(LogQueryService.class);
	private DataSourceFactory dataSourceFactory;
	JSONObject scanSourceMeataData, connectionInfo;
	ExecutorService executorService;
	JSONObject catalogQueries;
	/**
	 * getQuery overwrites this with the substituted text, so after executeQuery it holds the
	 * resolved query, not the template.
	 */
	String querySQL;
	JSONObject queriesTempalte;
	JSONObject queryLogResultsJson;
	LogFormat logFormat;
	TordeTroProperties tordeTroProperties;

	@SuppressWarnings("unchecked")
	public LogQueryService(JSONObject scanSourceMeataData, DataSourceFactory dataSourceFactory,
							String querySQL, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
		this.scanSourceMeataData = scanSourceMeataData;
		this.dataSourceFactory = dataSourceFactory;

		connectionInfo = (JSONObject)this.scanSourceMeataData.get("connection_config");
		queriesTempalte = (JSONObject)this.scanSourceMeataData.get("queries_template");
		this.querySQL = querySQL;

		this.logFormat = logFormat;
		this.tordeTroProperties = tordeTroProperties;
	}

	public JSONObject executeQuery() {
		long startTime = System.currentTimeMillis();
		queryLogResultsJson = new JSONObject();
		new ArrayList<>();
		try {
			// Null or empty SQL returns the empty object before any pool is created.
			if(StringUtils.isNullOrEmpty(querySQL)) {
				logger.debug(logFormat.getFormattedLog(), "Log query is Null or Empty");
				return queryLogResultsJson;
			}
			JsonUtil jsonUtil = new JsonUtil();
			Integer poolSize = tordeTroProperties.getMaxDatabaseConnectionAllowed();
			ExecutorService executorService = Executors.newFixedThreadPool(poolSize);

			String query = getQuery(querySQL);
			String key = "QRY_LOG";
			String isCdataSrc = String.valueOf(scanSourceMeataData.get("is_cdata_src"));
			String sourceType = String.valueOf(scanSourceMeataData.get("source_type"));

				JSONObject newConnection = new JSONObject();
				newConnection.putAll(connectionInfo);
				newConnection.put("runQuery", query);
				newConnection.put("queryType", key);
				newConnection.put("source_type", sourceType);
				newConnection.put("is_cdata_src", isCdataSrc);

				Callable<JSONObject> queryExecutor = new QueryExecutor(dataSourceFactory,
						newConnection, false, logFormat, tordeTroProperties);

				Future<JSONObject> queryLogResultFuture = executorService.submit(queryExecutor);
				// Shutting down right after submitting lets the queued task finish but accepts no
				// new ones, so the pool's threads end once the query returns.
				executorService.shutdown();

				// get blocks until the query ends. A null or empty result leaves the empty object
				// in place.
				if (queryLogResultFuture.get() != null && !queryLogResultFuture.get().isEmpty()) {
					queryLogResultsJson = queryLogResultFuture.get();
				}

			return queryLogResultsJson;

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error ", e);

			long endTime = System.currentTimeMillis();
			float executionTime = (endTime - startTime) / 1000;

			return queryLogResultsJson;
		}
	}


	@SuppressWarnings("unused")
	public String getQuery(String tempalteQuery) {
		int IS_ALL_SCHEMAS_INCLUDED = 0;
		try {
			if(connectionInfo.get("is_schemas_specified")!=null) {
				// A non-Boolean value fails the cast. The error is logged and the flag stays 0.
				boolean isSchemasSpecified = (boolean) connectionInfo.get("is_schemas_specified");
				IS_ALL_SCHEMAS_INCLUDED = isSchemasSpecified ? 1 : 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logFormat.getFormattedLog(), "Error Trace : ", e);
		}

		String query = (StringUtils.isNotNullOrEmpty(tempalteQuery)) ?
				tempalteQuery.replaceAll("\r\n", " ") : "";


		querySQL = StringUtils.isNotNullOrEmpty(query) && query.contains("$SCHEMA_NAMES$") ?
				query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString()) : query;

		// The emptiness test is on the template after the CRLF step, so an empty template yields
		// "".
		querySQL = StringUtils.isNotNullOrEmpty(query)
				? querySQL.replace("$IS_ALL_SCHEMAS_INCLUDED$", String.valueOf(IS_ALL_SCHEMAS_INCLUDED)) : "";
		
		if(StringUtils.isNotNullOrEmpty(query) && querySQL.contains("$DATABASE_NAME$")) {

			querySQL = querySQL.replace("$DATABASE_NAME$", connectionInfo.get("db_name").toString());
		}
		return querySQL;
	}


}
