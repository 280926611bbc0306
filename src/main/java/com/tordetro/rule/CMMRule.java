package com.tordetro.rule;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.QueryExecutor;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.PivotService;
import com.tordetro.util.core.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Compares MST rows with REF rows matched on a key built from attribute columns. Metric
 * differences beyond the variance percent become RES exception rows.
 */
public class CMMRule extends BaseRule {

	private static final CustomLogger logger = CustomLogger.getLogger(CMMRule.class);

	/**
	 * Queries results
	 */
	protected JSONArray resQueryResults = new JSONArray();

	public CMMRule(ExecutorService executorService, Node rule, List<Source> sources, Connector connector,
			String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties,
			DataSourceFactory dataSourceFactory, PivotService pivotService) {
		this(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties,
				dataSourceFactory, pivotService, null);
	}

	public CMMRule(ExecutorService executorService, Node rule, List<Source> sources, Connector connector,
			String executionId, JSONObject s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties,
			DataSourceFactory dataSourceFactory, PivotService pivotService, String jobId) {
		super(executorService, rule, sources, connector, executionId, s3PreSignedURLInfo, logFormat, tordeTroProperties,
				dataSourceFactory, pivotService, jobId);
	}

	@Override
	public void executeQueries() {
		logger.info(logFormat.getFormattedLog(), "CMM_EXECUTE_START | rule_id={}", node.getRuleId());

		// Run MST/REF queries in parallel
		JSONArray queriesToExecuteInParallel = getQueriesToExecuteInParallel();
		// Must finish before getCompareMetricResults, which reads the collected results by
		// queryType.
		executeQueries(queriesToExecuteInParallel);

		getCompareMetricResults();

		// Write historical trace for the result query
		SqlQuery resultQuery = node.getQueryFromQryType("RES");
		JSONArray newExceptions = handleHistoricalTrace(resQueryResults, resultQuery);

		// Send post back results and calculate summary
		postBackResultsHandler(resQueryResults, newExceptions, node.getQueryFromQryType("RES"));
		// If MST or REF failed, resQueryResults keeps its prior value, which is empty on a new
		// instance.
		calculateAndSetSummary(resQueryResults);

		// Send websocket notification for end user consumption
		dumpWebsocketMessageToS3(node.toJSON(), node.getRuleId() + "_output_metadata.json");
		sendMessageToWebsocket();

		logger.info(logFormat.getFormattedLog(), "CMM_EXECUTE_END | rule_id={} | result_count={}", node.getRuleId(),
				resQueryResults.size());
	}

	/**
	 * Get Master Query and Reference Query
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getQueriesToExecuteInParallel() {
		// Get MST and Ref queries
		SqlQuery masterQuery = node.getQueryFromQryType("MST");
		SqlQuery slaveQuery = node.getQueryFromQryType("REF");

		// Add queries to array to execute in parallel
		JSONArray queriesToExecuteInParallel = new JSONArray();
		// Results are later looked up by queryType, not by this order.
		queriesToExecuteInParallel.add(masterQuery);
		queriesToExecuteInParallel.add(slaveQuery);
		return queriesToExecuteInParallel;
	}

	/**
	 * Submits the given queries for execution and collects their results
	 */
	public void executeQueries(JSONArray queries) {
		logger.debug(logFormat.getFormattedLog(), "executeQueries | rule_id={} | query_count={}", node.getRuleId(),
				queries.size());
		Future<JSONObject> queryResultFuture = null;
		for (Object query : queries) {
			queryResultFuture = submitQueryToExecute((SqlQuery) query);
			// Futures accumulate across calls until clearExecutionData resets them.
			futureResults.add(queryResultFuture);
		}
		getQueryResults();
	}

	public void clearExecutionData() {
		this.futureResults = new ArrayList<>();
		this.queryResultsJsonArray = new JSONArray();
	}

	/**
	 * Updates query metadata from query results JSON after execution.
	 * 
	 * @param queryResultsJson query results JSON object
	 * @param query            SqlQuery to update (result count, status, error
	 *                         message)
	 */
	public void updateQueryMetadata(JSONObject queryResultsJson, SqlQuery query) {
		JSONArray queryRunJson = QueryExecutor.getRunJson(queryResultsJson);
		query.setQryResultCnt(queryRunJson.size());

		String queryRunStatus = QueryExecutor.getRunStatus(queryResultsJson);
		query.setQryExecStatus(queryRunStatus);

		// "-1" is the failed-run status; only then is an error message copied.
		if (queryRunStatus.equalsIgnoreCase("-1")) {
			query.setQryErrorMsg(QueryExecutor.getRunError(queryResultsJson));
		}
	}

	/**
	 * Compare MST and REF query results and generate comparison results.
	 * 
	 * This method:
	 * 1. Gets master and reference query results
	 * 2. Updates query metadata (result count, status, errors)
	 * 3. Validates queries ran successfully
	 * 4. Extracts comparison keys from both result sets
	 * 5. Compares master vs reference data
	 * 6. Generates exception records for mismatches
	 * 7. Sets result query metadata
	 */
	public void getCompareMetricResults() {
		// Get query results for master (MST) and reference (REF) queries
		JSONObject masterQueryResultsJson = getQueryResultsFromQueryType("MST");
		JSONObject refQueryResultsJson = getQueryResultsFromQueryType("REF");

		// Get query objects
		SqlQuery masterQuery = node.getQueryFromQryType("MST");
		SqlQuery referenceQuery = node.getQueryFromQryType("REF");

		// Update query metadata (result count, status, errors)
		updateQueryMetadata(masterQueryResultsJson, masterQuery);
		updateQueryMetadata(refQueryResultsJson, referenceQuery);

		// Check if queries ran successfully
		if (!checkMasterRefQueriesRunStatus(masterQueryResultsJson, refQueryResultsJson)) {
			logger.error(logFormat.getFormattedLog(), "Master or Ref query failed.");
			// On this path the RES query's counts are left unchanged.
			return;
		}

		// Extract data arrays
		JSONArray masterResultsArray = QueryExecutor.getRunJson(masterQueryResultsJson);
		JSONArray refResultsArray = QueryExecutor.getRunJson(refQueryResultsJson);

		// Extract comparison keys from results
		List<String> masterKeysList = extractKeysFromResults(masterResultsArray, masterQuery);
		List<String> refKeyList = extractKeysFromResults(refResultsArray, referenceQuery);
		// handling CMM for only 1 query data
		if (masterKeysList.size() == 0 && StringUtils.isNullOrEmpty(masterQuery.getAttributeColumns())
				&& StringUtils.isNotNullOrEmpty(masterQuery.getMetricColumns())) {
			// With no attribute columns but metric columns set, only the first MST row is compared with
			// the first REF row.
			resQueryResults = compareAndConcatenateData(masterResultsArray, refResultsArray);
		}
		// Compare data and generate exception results
		else {
			resQueryResults = compareAndConcatenateData(masterKeysList, refKeyList, masterResultsArray, refResultsArray);
		}

		// Set metadata for result query
		SqlQuery resultQuery = node.getQueryFromQryType("RES");
		resultQuery.setQryResultCnt(node.getExceptionCount());
		resultQuery.setTotalCnt(node.getTotalCount());
	}

	/**
	 * Compares master and reference data and generates exception records for
	 * mismatches.
	 * 
	 * This method:
	 * 1. Compares master keys with reference keys to find matches
	 * 2. Generates EQL (equal) exceptions for matched records
	 * 3. Handles unmatched records based on compare type (FUL, LFT, RGT)
	 * 4. Sets exception count and total count
	 * 
	 * @param masterKeysList master result keys
	 * @param refKeyList     reference result keys
	 * @param masterArray    master result data array
	 * @param refArray       reference result data array
	 * @return JSONArray exception records for mismatches
	 */
	public JSONArray compareAndConcatenateData(List<String> masterKeysList, List<String> refKeyList,
			JSONArray masterArray, JSONArray refArray) {
		JSONArray resultArray = new JSONArray();
		int index;
		// The total count is reset below because the loops only add to it.
		List<String> matchedList = new ArrayList<String>();
		// Set total count to 0
		node.totalCount = 0;
		logger.info(logFormat.getFormattedLog(), "Going to start comparison of Master and reference attributes");

		// Loop thru the master results
		for (index = 0; index < masterKeysList.size(); index++) {
			// Check if master key is present in reference keys
			if (refKeyList.contains(masterKeysList.get(index))) {
				// Get reference key by index
				int refIndex = refKeyList.indexOf(masterKeysList.get(index));
				// indexOf takes the first REF row with the key, so later REF rows sharing that key
				// are never compared.
				JSONObject masterElement = (JSONObject) masterArray.get(index);
				JSONObject refElement = (JSONObject) refArray.get(refIndex);

				// Check metrics of records for both master and reference
				boolean isException = checkExceptionsWithVariance(masterElement, refElement);

				if (isException) {
					// Get and add query results meta data for records which are not matching
					addExceptionRecord(masterElement, refElement, resultArray, "EQL");
				}
				// Increment overall total count both in node for both matching and non matching
				node.totalCount++;

				matchedList.add(masterKeysList.get(index));
			}
		}

		// If only left or full is selected
		if (this.node.compareType.equals("FUL") || this.node.compareType.equals("LFT")) {
			// Example: master keys A,B,C and REF keys B,C,D. FUL reports A as LFT and D as RGT and
			// gives a total of 4; LFT or RGT alone gives 3.
			for (index = 0; index < masterKeysList.size(); index++) {
				if (!matchedList.contains(masterKeysList.get(index))) {
					JSONObject masterElement = (JSONObject) masterArray.get(index);

					// Get and add query results meta data for master records which are not
					// matching
					addExceptionRecord(masterElement, null, resultArray, "LFT");

					// Increment overall total count both in node for both matching and non matching
					node.totalCount++;
				}
			}
		}

		// If only right or full is selected
		if (this.node.compareType.equals("FUL") || this.node.compareType.equals("RGT")) {
			for (index = 0; index < refKeyList.size(); index++) {
				// A REF row is unmatched only when no master row has its key.
				if (!matchedList.contains(refKeyList.get(index))) {
					JSONObject refElement = (JSONObject) refArray.get(index);

					// Get and add query results meta data for reference records which are not
					// matching
					addExceptionRecord(null, refElement, resultArray, "RGT");

					// Increment overall total count both in node for both matching and non matching
					node.totalCount++;
				}
			}
		}

		// Set result array count
		this.node.setExceptionCount(resultArray.size());
		return resultArray;
	}

	/**
	 * This single-row form compares only element 0 of each array and always sets the total count
	 * to 1.
	 */
	public JSONArray compareAndConcatenateData(JSONArray masterArray, JSONArray refArray) {
		JSONArray resultArray = new JSONArray();
		JSONObject masterElement = masterArray.isEmpty() ? null : (JSONObject) masterArray.get(0);
		JSONObject refElement = refArray.isEmpty() ? null : (JSONObject) refArray.get(0);
		boolean isException = (masterElement != null && refElement != null)
				? checkExceptionsWithVariance(masterElement, refElement)
				: masterElement != refElement;

		if (isException) {
			// Get and add query results meta data for records which are not matching
			addExceptionRecord(masterElement, refElement, resultArray,
					masterElement == null ? "RGT" : refElement == null ? "LFT" : "EQL");
		}
		// Set result array count and total count
		node.setExceptionCount(resultArray.size());
		node.setTotalCount(1);
		return resultArray;
	}

	public Boolean checkExceptionsWithVariance(JSONObject masterElement, JSONObject refElement) {
		String baseMetricColumns = node.getQueryFromQryType("MST").getMetricColumns();
		String refMetricColumns = node.getQueryFromQryType("REF").getMetricColumns();

		// Unless both sides have metric columns and a variance percent is set, no row is ever an
		// exception.
		if (StringUtils.isNotNullOrEmpty(baseMetricColumns) && StringUtils.isNotNullOrEmpty(refMetricColumns)
				&& StringUtils.isNotNullOrEmpty(node.getVariancePercent())) {
			String[] baseColumns = baseMetricColumns.split(",");
			String[] refColumns = refMetricColumns.split(",");
			try {
				// Columns are paired by position, so REF must list at least as many metric columns
				// as MST.
				for (int index = 0; index < baseColumns.length; index++) {
					Double refValue = convertStringToDouble(String.valueOf(refElement.get(getModifiedKey(refColumns[index]))));
					Double baseValue = convertStringToDouble(String.valueOf(masterElement.get(getModifiedKey(baseColumns[index]))));
					Double varianceValue = Double.valueOf(node.getVariancePercent());

					// A missing or null metric on either side is an exception.
					if (refValue == null || baseValue == null) {
						return true;
					}

					// Convert from percent to actual value (kept positive so negative base values
					// still give a valid range)
					varianceValue = Math.abs(baseValue * (varianceValue / 100));
					// if base value is not within variance threshold
					if (refValue < (baseValue - varianceValue) || refValue > (baseValue + varianceValue)) {
						// Bounds are inclusive. Example: base 200 with variance "5" gives a
						// tolerance of 10, so REF 190 to 210 passes and 210.5 fails. Base -200
						// gives -210 to -190, and base 0 allows only 0.
						return true;
					}
				}
			} catch (Exception e) {
				// A parse or lookup failure is logged, and the pair is not counted as an
				// exception.
				logger.error("Failed to check exceptions with variance for CMM rule", e);
			}
		}
		return false;
	}

	public Double convertStringToDouble(String strValue) {
		// String.valueOf(null) yields "null", so that text means a missing value; non-numeric text
		// throws NumberFormatException.
		if (StringUtils.isNullOrEmpty(strValue) || strValue.equalsIgnoreCase("null")) {
			return null;
		}
		return Double.parseDouble(strValue);
	}

	/**
	 * Get query meta data and Add master and reference query results meta data for
	 * records which are not matching
	 * 
	 * @param masterElement
	 * @param refElement
	 * @param resultArray
	 * @param isOnlyLeftOrRight
	 */
	public void addExceptionRecord(JSONObject masterElement, JSONObject refElement, JSONArray resultArray,
			String isOnlyLeftOrRight) {
		// Get Queries
		SqlQuery baseQuery = node.getQueryFromQryType("MST");
		SqlQuery refQuery = node.getQueryFromQryType("REF");

		// Get metric and attribute columns from MST and REF query
		String[] baseAttributeColumns = StringUtils.isNotNullOrEmpty(baseQuery.getAttributeColumns())
				? baseQuery.getAttributeColumns().split(",") : new String[0];
		String[] baseMetricColumns = baseQuery.getMetricColumns().split(",");
		String[] refAttributeColumns = StringUtils.isNotNullOrEmpty(refQuery.getAttributeColumns())
				? refQuery.getAttributeColumns().split(",") : new String[0];
		String[] refMetricColumns = refQuery.getMetricColumns().split(",");
		// Attributes go first, then metrics alternating base_ and ref_. The absent side of an LFT
		// or RGT row gets null; a missing key on the present side becomes the text "null".
		LinkedHashMap<String, String> exceptionRecord = new LinkedHashMap<>();

		// Adding attribute Columns
		if (StringUtils.isNotNullOrEmpty(baseQuery.getAttributeColumns())) {
			// When the base attribute list is empty, both base and REF attribute columns are
			// skipped.
			for (String key : baseAttributeColumns) {
				exceptionRecord.put("base_" + key,
						isOnlyLeftOrRight.equals("RGT") ? null
								: String.valueOf(masterElement.get(getModifiedKey(key))));
			}

			for (String key : refAttributeColumns) {
				exceptionRecord.put("ref_" + key, isOnlyLeftOrRight.equals("LFT") ? null
						: String.valueOf(refElement.get(getModifiedKey(key))));
			}
		}

		// Adding metric Columns
		for (int index = 0; index < baseMetricColumns.length; index++) {
			// Metrics pair by position with refMetricColumns; a repeated column name overwrites
			// its earlier entry.
			exceptionRecord.put("base_" + baseMetricColumns[index],
					isOnlyLeftOrRight.equals("RGT") ? null
							: String.valueOf(masterElement.get(getModifiedKey(baseMetricColumns[index]))));
			exceptionRecord.put("ref_" + refMetricColumns[index],
					isOnlyLeftOrRight.equals("LFT") ? null
							: String.valueOf(refElement.get(getModifiedKey(refMetricColumns[index]))));
		}
		resultArray.add(exceptionRecord);
	}

	public Boolean checkMasterRefQueriesRunStatus(JSONObject masterQueryResultsJson, JSONObject refQueryResultsJson) {
		String masterStatus = QueryExecutor.getRunStatus(masterQueryResultsJson);
		String refStatus = QueryExecutor.getRunStatus(refQueryResultsJson);
		return !masterStatus.equalsIgnoreCase("-1") && !refStatus.equalsIgnoreCase("-1");
	}

	public JSONObject getQueryResultsFromQueryType(String queryType) {
		String resultsQueryType;
		JSONObject resultsJson;
		// Stays empty when no result has the requested queryType. The first match, ignoring case,
		// wins.
		JSONObject requiredResultsJson = new JSONObject();
		for (Object results : queryResultsJsonArray) {
			resultsJson = (JSONObject) results;
			resultsQueryType = String.valueOf(resultsJson.get("queryType"));
			if (queryType.equalsIgnoreCase(resultsQueryType)) {
				requiredResultsJson = resultsJson;
				break;
			}
		}
		return requiredResultsJson;
	}

	public List<String> extractKeysFromResults(JSONArray results, SqlQuery query) {
		List<String> keyList = new ArrayList<String>();
		// Without attribute columns the list is empty, which, with metric columns set, selects the
		// single-row comparison.
		if (StringUtils.isNotNullOrEmpty(query.getAttributeColumns())) {
			String[] columns = query.getAttributeColumns().split(",");
			try {
				for (Object obj : results) {
					JSONObject jsonObject = (JSONObject) obj;
					StringBuilder builderStr = new StringBuilder();
					for (String key : columns) {
						// Each value is prefixed with its length, so ("ab","c") and ("a","bc") give
						// different keys. A null value adds "null".
						String value = String.valueOf(jsonObject.get(getModifiedKey(key)));
						builderStr.append(value.length()).append(':').append(value);
					}
					keyList.add(builderStr.toString());
				}
			} catch (Exception e) {
				// Keys built before the failure are kept, so the list can be shorter than the
				// results.
				logger.error("Failed to extract keys from CMM rule query results", e);
			}
		}
		return keyList;
	}

	@Override
	protected JSONArray getResultsForSummary() {
		return resQueryResults;
	}

}
