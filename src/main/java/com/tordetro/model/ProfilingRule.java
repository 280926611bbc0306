/*
 * Splits profiling rules into one master rule and a list of dependents. addRule routes each rule
 * by its SAWSSequence value; execute submits only the master, and the dependents run only when
 * executeDependents is called, each as its own QueryExecutor task on the shared executor.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.simple.JSONObject;

public class ProfilingRule extends Executable {

  private static final CustomLogger logger = CustomLogger.getLogger(ProfilingRule.class);
  private JSONObject masterRule;
  private ArrayList<String> masterResultList;

  public ProfilingRule(ExecutorService executorService, DataSourceFactory dbConnectionFactory
      , String certType, String postURL, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
    super(executorService, dbConnectionFactory, certType, postURL, logFormat, tordeTroProperties);
    this.masterResultList = new ArrayList<String>();
  }
  

  public void addNormalRule(JSONObject rule) {
    super.getDbInfoAndQueryList().add(rule);
  }
  
  public void addMasterRule(JSONObject Rule) {
    this.masterRule = Rule;
  }
  
  /**
   * Mutates the caller's object by adding a resultLimit of "1000000" when the key is absent. The
   * type comes from String.valueOf, so a Long 100 gives "100" and becomes the master, a Double
   * 100.0 gives "100.0" and a missing key gives "null", both going to the dependent list.
   */
  public void addRule(JSONObject rule) {
    String type = String.valueOf(rule.get("SAWSSequence"));
    if ( rule.get("resultLimit") == null ) {
      rule.put("resultLimit", "1000000");
    }
    
    switch (type) {
    case "100":
      // Only one master is kept; a later "100" rule replaces the earlier one.
      addMasterRule(rule);
      break;
    default:
      addNormalRule(rule);
    }
  }

  /**
   * Does not run the dependents; callers must call executeDependents separately.
   */
  @Override
  public void execute() {
    excuteMasterRule();
  }
  
  public void excuteMasterRule() {
    // With no master or no executor, nothing is submitted and nothing is logged.
    if (masterRule != null && this.getExecutor() != null) {
      logger.debug("Executing Master");
      QueryExecutor queryExecutor = new QueryExecutor(getDataSourceFactory()
          , masterRule, false, logFormat, tordeTroProperties);
        this.getExecutor().submit(queryExecutor);
    }
  }

  @Override
  public void executeDependents() {
    // Submits every dependent at once, so they run in whatever order the executor schedules them.
    for ( int i = 0; i < this.getDbInfoAndQueryList().size(); i++ ) {
      logger.debug("Executing Dependents");
      QueryExecutor queryExecutor = new QueryExecutor(getDataSourceFactory()
          , (JSONObject) this.getDbInfoAndQueryList().get(i), false, logFormat, tordeTroProperties);
        this.getExecutor().submit(queryExecutor);
    }
  }

}
