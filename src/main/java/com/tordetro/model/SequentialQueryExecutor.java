/*
 * Runs a batch of queries one after another when this Runnable is run. It walks the JSON array in
 * index order and hands each element to a new QueryExecutor, calling it synchronously, so an entry
 * starts only after the previous call() has returned. The operation and sequence values of each
 * entry are logged before it runs.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SequentialQueryExecutor implements Runnable {
    private static final CustomLogger logger = CustomLogger.getLogger(SequentialQueryExecutor.class);

    private DataSourceFactory dataSourceFactory;
    /**
     * Each element is cast to JSONObject and passed whole to QueryExecutor, so it must carry both
     * the query and its connection details.
     */
    private JSONArray sequentialQueriesAndConnInfo;
    private String certType;
    private String postQueryResultURL;
    private LogFormat logFormat;
    private TordeTroProperties tordeTroProperties;


    public SequentialQueryExecutor(DataSourceFactory dataSourceFactory, ArrayList<String>
            resultList, boolean sequentialExecution, JSONArray sequentialQueriesAndConnInfo, String certificateType,
            String postQueryResultURL, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
        this.dataSourceFactory = dataSourceFactory;
        this.sequentialQueriesAndConnInfo = sequentialQueriesAndConnInfo;
        this.certType = certificateType;
        this.postQueryResultURL = postQueryResultURL;
        this.logFormat = logFormat;
        this.tordeTroProperties = tordeTroProperties;

    }

    @Override
    public void run()//for sequential execution we need to call the single query executor for each query we want to execute sequentially.
    {
        logger.info("Sequential Execution Started ..............");
        // An empty array logs only the start and completion lines. An element that is not a
        // JSONObject throws ClassCastException here, and the loop ends with no later entries run.
        for (int i = 0; i < sequentialQueriesAndConnInfo.size(); i++) {
            JSONObject sample = (JSONObject) sequentialQueriesAndConnInfo.get(i);
            logger.info(sample.get("SAWSOperation") + " .............." + sample.get("SAWSSequence"));
            boolean convertResultToList = false;
            QueryExecutor queryExecutor = new QueryExecutor(dataSourceFactory, (JSONObject) sequentialQueriesAndConnInfo.get(i),
                    false, logFormat, tordeTroProperties);
            // The result of call() is discarded. An unchecked exception from it leaves run(),
            // which skips the remaining entries and the completion log.
            queryExecutor.call();
        }
        logger.info("Sequential Execution Completed ..............");
    }
}
