/*
 * Groups match-and-merge rules and, unlike the base class, runs the whole list as one task.
 * addRule appends to the inherited list; execute hands that list, with the cert type and post URL,
 * to a single SequentialQueryExecutor on the executor.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.util.concurrent.ExecutorService;

import org.json.simple.JSONObject;

public class MatchAndMergeTypeRule extends Executable {
  
  public MatchAndMergeTypeRule(ExecutorService executorService, DataSourceFactory dbConnectionFactory, String certType
      , String postURL, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
    super(executorService, dbConnectionFactory, certType, postURL, logFormat, tordeTroProperties);
  }

  public void addRule(JSONObject test) {
    super.getDbInfoAndQueryList().add(test);
  }

  /**
   * An empty list returns before any task is created.
   */
  @Override
  public void execute() {
    if (getDbInfoAndQueryList() == null || getDbInfoAndQueryList().size() <= 0) {
      return; 
    }
    
    // The single-rule argument is null because the whole list is passed instead.
    SequentialQueryExecutor sequentialQueryExecutor = 
        new SequentialQueryExecutor(getDataSourceFactory(), null, false
        , getDbInfoAndQueryList(), getCertType(), getPostURL(), logFormat, tordeTroProperties);
    // execute rather than submit, so no Future is kept.
    getExecutor().execute(sequentialQueryExecutor);
  }


  @Override
  public void executeDependents() {
    
  }
  
}
