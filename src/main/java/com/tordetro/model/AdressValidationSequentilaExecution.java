/*
 * Runs a list of query descriptions one at a time. For entries whose SAWSOperation is "WS", it
 * geocodes the rows the query returns and writes the results back. Each entry first runs through
 * QueryExecutor. For a WS entry, the rows under runJson "results" and the queryJSON metadata go to
 * AddressValidationApi. The returned UPDATE statements replace the entry's queryJSON, and a copy
 * of the entry marked "BW" is run through QueryExecutor again. A failure in one entry is logged,
 * and the loop moves on to the next.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AdressValidationSequentilaExecution implements Runnable
{
	private static final CustomLogger logger = CustomLogger.getLogger(AdressValidationSequentilaExecution.class);
	private DataSourceFactory dataSourceFactory;
	private JSONArray sequentialQueriesAndConnInfo;
	private String certType;
	private String postQueryResultURL;
	LogFormat logFormat;
	private TordeTroProperties tordeTroProperties;

	public AdressValidationSequentilaExecution(DataSourceFactory dataSourceFactory, ArrayList<String> resultList,
			boolean convertResultToList, JSONArray sequentialQueriesAndConnInfo, String certType,
			String postQueryResultURL, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
		this.dataSourceFactory = dataSourceFactory;
		this.sequentialQueriesAndConnInfo = sequentialQueriesAndConnInfo;
		this.certType = certType;
		this.postQueryResultURL = postQueryResultURL;
		this.logFormat = logFormat;
		this.tordeTroProperties = tordeTroProperties;
	}

	/**
	 * Processes the sequential queries one after another.
	 */
	@Override
	public void run() {
		logger.debug("Address Validation Execution Started ..............");
		// The entries are changed in place, so the caller's list ends up holding the write
		// settings for each WS entry.
		for (int i = 0; i < sequentialQueriesAndConnInfo.size(); i++) {
			try {
				JSONObject sample = (JSONObject) this.sequentialQueriesAndConnInfo.get(i);
				boolean convertResultToList = false;
				if ("WS".equals(String.valueOf(sample.get("SAWSOperation")))) {
					sample.put("updateRunResult", 0);
				}
				// Gets the same object as sample, including the updateRunResult value set just
				// above.
				QueryExecutor queryExecutorForAVQuery = new QueryExecutor(dataSourceFactory,
						(JSONObject) sequentialQueriesAndConnInfo.get(i), false, logFormat, tordeTroProperties);
				JSONObject result = queryExecutorForAVQuery.call();
				JSONParser parser = new JSONParser();
				if ("WS".equals(String.valueOf(sample.get("SAWSOperation")))) {
					String jsonString = String.valueOf(result.get("runJson"));
					String queryJsonString = String.valueOf(result.get("queryJSON"));
					// Both values come back as JSON text and are parsed into objects. queryJSON
					// supplies the column names and API key that AddressValidationApi reads.
					JSONObject queryJson = (JSONObject) parser.parse(queryJsonString);
					JSONObject runJson = (JSONObject) parser.parse(jsonString);
					JSONArray results = (JSONArray) runJson.get("results");
					String query = String.valueOf(sample.get("runQuery"));
					// run Address Validation Here ==========================================
					AddressValidationApi geoCodingApi = new AddressValidationApi();
					JSONObject updateQueries = geoCodingApi.validateAllAddresses(results, queryJson);
					sample.put("queryJSON", updateQueries);
					sample.put("isWriteQuery", 1);
					String sampleJSonString = sample.toJSONString();
					// Serializing and re-parsing makes a separate copy, so setting SAWSOperation
					// to "BW" below leaves sample's "WS" unchanged.
					JSONObject newJson = (JSONObject) parser.parse(sampleJSonString);
					newJson.put("SAWSOperation", "BW");
					Long start = System.currentTimeMillis();
					// Runs the copy, which carries the generated UPDATE statements under queryJSON
					// and isWriteQuery 1. Only this write step is timed.
					new QueryExecutor(dataSourceFactory, newJson, false, logFormat, tordeTroProperties).call();
					Long end = System.currentTimeMillis();
					logger.debug(" Addr Val Batch Update Execution Time  " + (end - start) / 1000 + "sec "
							+ (end - start) / 60000 + " min");
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Error: ", e);
			}
		}
		logger.debug("Address Validation Execution Completed ..............");
	}

}
