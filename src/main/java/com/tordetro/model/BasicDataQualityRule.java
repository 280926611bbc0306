/*
 * Collects data-quality test definitions through addDbTest into the inherited list, which the
 * inherited execute submits one QueryExecutor per entry; the dependents step does nothing for this
 * rule type.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.util.concurrent.ExecutorService;

import org.json.simple.JSONObject;

public class BasicDataQualityRule extends Executable {
  
  public BasicDataQualityRule(ExecutorService executorService, DataSourceFactory dbConnectionFactory, String certType
      , String postURL, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
    super(executorService, dbConnectionFactory, certType, postURL, logFormat, tordeTroProperties);
  }
  
  /**
   * The test object is stored by reference, so later changes to it by the caller show up when
   * execute runs.
   */
  public void addDbTest(JSONObject test) {
    super.getDbInfoAndQueryList().add(test);
  }

  @Override
  public void executeDependents() {
    
  }
  
}
