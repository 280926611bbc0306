/*
 * Runs a source's catalog queries concurrently and gathers their non-empty results. The
 * constructor takes connection_config and the catalog and profile sections of queries_template
 * from the scan metadata. executeCatalogQueries builds one connection JSON per catalog key, with
 * placeholders filled in by getQuery, and submits each as a QueryExecutor to a fixed pool sized by
 * the allowed database connections. It then waits on the futures in submission order. The QRY_LOG
 * key is instead run synchronously through LogQueryService, written to a JSON file and uploaded.
 */
package com.tordetro.model.scan;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.core.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Catalog{
	private static final CustomLogger logger = CustomLogger.getLogger(Catalog.class);
	private DataSourceFactory dataSourceFactory;
	JSONObject scanSourceMeataData, connectionInfo;
	ExecutorService executorService;
	JSONObject catalogQueries, profileQueries, queriesTempalte;
	JSONObject columnsMetaData;
	JSONObject constraintsMetaData;
	JSONObject tablesMetaData;
	
	/**
	 * Rebuilt on each call. It is also returned from the error path, so the caller receives
	 * whatever results were added before the failure.
	 */
	JSONArray catalogResultsJsonArray;
	LogFormat logFormat;
	TordeTroProperties tordeTroProperties;

	@SuppressWarnings("unchecked")
	public Catalog(JSONObject scanSourceMeataData, DataSourceFactory dataSourceFactory,
					LogFormat logFormat, TordeTroProperties tordeTroProperties) {
		this.scanSourceMeataData = scanSourceMeataData;
		this.dataSourceFactory = dataSourceFactory;

		connectionInfo = (JSONObject)this.scanSourceMeataData.get("connection_config");
		connectionInfo = (JSONObject)this.scanSourceMeataData.get("connection_config");
		queriesTempalte = (JSONObject)this.scanSourceMeataData.get("queries_template");
		// A metadata object without queries_template makes the constructor throw
		// NullPointerException here.
		catalogQueries = (JSONObject) queriesTempalte.get("catalog");
		profileQueries = (JSONObject) queriesTempalte.get("profile");

		this.logFormat = logFormat;
		this.tordeTroProperties = tordeTroProperties;
	}

	public Object[] executeCatalogQueries() {
		long startTime = System.currentTimeMillis();
		String dvttdRecords = null;
		catalogResultsJsonArray = new JSONArray();
		try {
			
			JsonUtil jsonUtil = new JsonUtil();
			Integer poolSize = tordeTroProperties.getMaxDatabaseConnectionAllowed();

			// A new pool is created on every call and handed back as the second array element, so
			// shutting it down falls to the caller.
			executorService = Executors.newFixedThreadPool(poolSize);
			List<Future<JSONObject>> catalogResults = new ArrayList<Future<JSONObject>>();
			Set<String> keys = catalogQueries.keySet();

			for (String key : keys) {

				// The query log is written to a file and uploaded instead of being collected with the results
				if(key.equalsIgnoreCase("QRY_LOG")) {
					try {

						String querySQL = (String)catalogQueries.get("QRY_LOG");
						LogQueryService queryLog = new LogQueryService(scanSourceMeataData, dataSourceFactory,
								querySQL, logFormat, tordeTroProperties);
						JSONObject queryLogResultsJson = queryLog.executeQuery();
						String executionId = String.valueOf(scanSourceMeataData.get("execution_id"));
						JSONObject s3PreSignedURLInfo = (JSONObject) scanSourceMeataData.get("s3_pre_signed_post_url");
						// source_id is parsed through its string form. With execution id E and
						// source 42, the file becomes "./scan_output/E/42_queries.json".
						int sourceId = Integer.valueOf(String.valueOf(((JSONObject)scanSourceMeataData.get("connection_config")).get("source_id")));
						String baseFilePath = "./scan_output/" + executionId + "/";
						String jsonFilePath = baseFilePath + sourceId +"_queries.json";
						FileUtil.writeJsonToFile(jsonFilePath, queryLogResultsJson);
						MultipartFileUploader.uploadFileToS3(jsonFilePath, s3PreSignedURLInfo, logFormat);

						
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("Error = ", e);
					}

					continue;
				} else {
				// Each key gets its own copy of the connection info, so runQuery and queryType do
				// not leak between concurrently running executors.
				JSONObject newConnection = new JSONObject();
				newConnection.putAll(connectionInfo);
				newConnection.put("runQuery", getQuery(catalogQueries.get(key).toString()));
				newConnection.put("queryType", key);
				newConnection.put("source_type", String.valueOf(scanSourceMeataData.get("source_type")));
				newConnection.put("is_cdata_src", String.valueOf(scanSourceMeataData.get("is_cdata_src")));
				getQuery(catalogQueries.get(key).toString());

				// For CONS_META on a source whose is_cdata_src is "true" (any case), an extra task
				// with queryType CONS_META_FOREIGN and the same query is queued ahead of the main
				// one.
				if("CONS_META".equalsIgnoreCase(key) && "true".equalsIgnoreCase(String.valueOf(scanSourceMeataData.get("is_cdata_src")))) {
					JSONObject foreignKeyConstraint = new JSONObject();
					foreignKeyConstraint.putAll(newConnection);
					foreignKeyConstraint.put("queryType", "CONS_META_FOREIGN");

					Callable<JSONObject> foreignkeyExecutor = new QueryExecutor(dataSourceFactory,
							foreignKeyConstraint, true, logFormat, tordeTroProperties);

					Future<JSONObject> future = executorService.submit(foreignkeyExecutor);
					catalogResults.add(future);

				}
				Callable<JSONObject> queryExecutor = new QueryExecutor(dataSourceFactory,
															newConnection, true, logFormat, tordeTroProperties);

				Future<JSONObject> future = executorService.submit(queryExecutor);
				catalogResults.add(future);
			}
			}

			// get blocks until each task ends, so results keep submission order. Null or empty
			// results are dropped, and a failing task throws into the catch below.
			for (Future<JSONObject> catalogResult : catalogResults) {

				if (catalogResult.get() != null && !catalogResult.get().isEmpty()) {
					catalogResultsJsonArray.add(catalogResult.get());
				}
			}

			return new Object[] { catalogResultsJsonArray, executorService };

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Error ", e);

			long endTime = System.currentTimeMillis();
			float executionTime = (endTime - startTime) / 1000f;
			logger.debug("Execution  Time (sec) ****** " + executionTime);
			logger.debug("***************** Catalog Execution Completed ********************");
			return new Object[] { catalogResultsJsonArray, this.executorService };
		}
	}

	/**
	 * Fills placeholders in a template. $SCHEMA_NAMES$ becomes schema_names,
	 * $IS_ALL_SCHEMAS_INCLUDED$ becomes 1 when is_schemas_specified is true and 0 otherwise, and
	 * $DATABASE_NAME$ becomes db_name or "". For example, with schema_names "'a','b'" and the flag
	 * true, "IN ($SCHEMA_NAMES$) AND $IS_ALL_SCHEMAS_INCLUDED$=1" yields "IN ('a','b') AND 1=1".
	 */
	private String getQuery(String templateQuery) {
		int IS_ALL_SCHEMAS_INCLUDED = 0;
		try {
			if(connectionInfo.get("is_schemas_specified")!=null) {
				// A non-Boolean value, such as the string "true", fails this cast. The error is
				// logged and the flag stays 0.
				boolean isSchemasSpecified = (boolean) connectionInfo.get("is_schemas_specified");
				IS_ALL_SCHEMAS_INCLUDED = isSchemasSpecified ? 1 : 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error( "Error Trace : ", e);
		}
		
		// Only CRLF pairs become spaces, and lone "\n" characters are kept. A null or empty
		// template yields "".
		String query = StringUtils.isNotNullOrEmpty(templateQuery) ? templateQuery.replaceAll("\r\n", " ") : "";
		
		// For any non-empty query, schema_names must be present even if the placeholder is absent,
		// because toString is called on it unconditionally.
		query = StringUtils.isNotNullOrEmpty(query) 
				? query.replace("$SCHEMA_NAMES$", connectionInfo.get("schema_names").toString()) : "";

		query = StringUtils.isNotNullOrEmpty(query) 
				? query.replace("$IS_ALL_SCHEMAS_INCLUDED$", String.valueOf(IS_ALL_SCHEMAS_INCLUDED)) : "";
		
		// db_name is optional here, and a missing value substitutes "".
		if(StringUtils.isNotNullOrEmpty(query) && query.contains("$DATABASE_NAME$")) {
			String db_name = (connectionInfo.get("db_name")!=null) 
					? connectionInfo.get("db_name").toString() : "";
			query = query.replace("$DATABASE_NAME$", db_name);
		}
		
		return query;

	}

}
