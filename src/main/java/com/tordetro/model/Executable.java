/*
 * Base for rule groups that gather JSON rule definitions and run them on a shared ExecutorService.
 * Subclasses add entries to the list returned by getDbInfoAndQueryList, then call execute, which
 * wraps each entry in a QueryExecutor and submits it. Subclasses may override execute and must
 * supply executeDependents, which callers invoke as a separate step.
 */
package com.tordetro.model;

import com.tordetro.factory.DataSourceFactory;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;

import java.util.concurrent.ExecutorService;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class Executable {

  private static final CustomLogger logger = CustomLogger.getLogger(Executable.class);

  private DataSourceFactory dataSourceFactory;

  protected ExecutorService executorService;

  /**
   * Created empty in the constructor and never replaced, so it is never null;
   * getDbInfoAndQueryList and getList both hand out this same live array.
   */
  private JSONArray dbInfoAndQueryList;

  protected String certType;

  protected String postURL;

  protected LogFormat logFormat;

  protected TordeTroProperties tordeTroProperties;


  public Executable(ExecutorService executorService,
      DataSourceFactory dataSourceFactory, String certType, String postURL, LogFormat logFormat,
      TordeTroProperties tordeTroProperties) {
    this.executorService = executorService;
    this.dbInfoAndQueryList = new JSONArray();
    this.dataSourceFactory = dataSourceFactory;
    this.certType = certType;
    this.postURL = postURL;
    this.logFormat = logFormat;
    this.tordeTroProperties = tordeTroProperties;
  }

  /**
   * Checks only the calling thread's interrupt flag, without clearing it; tasks already submitted
   * are not affected.
   */
  public void execute() {
    if (Thread.currentThread().isInterrupted()) {
      logger.info("Interrupted, exiting scheduled job.");
      return;
    }


    QueryExecutor queryExecutor = null;
    // Each entry is cast to JSONObject, so a non-object entry throws ClassCastException partway,
    // leaving earlier entries already submitted. With a null executor the loop runs but submits
    // nothing and reports nothing.
    for (int i = 0; i < dbInfoAndQueryList.size(); i++) {
      if (executorService != null) {
        queryExecutor = new QueryExecutor(dataSourceFactory, (JSONObject) (dbInfoAndQueryList.get(i)), false,
            logFormat, tordeTroProperties);
        // The Future returned by submit is discarded, so an exception inside a QueryExecutor is
        // not seen here.
        executorService.submit(queryExecutor);
      }
    }

  }

  /**
   * Runs one given rule object outside the list, with the same interrupt and null-executor
   * behaviour as execute.
   */
  public void executeCatalog(JSONObject dvttd) {
    if (Thread.currentThread().isInterrupted()) {
      logger.info("Interrupted, exiting scheduled job.");
      return;
    }

    QueryExecutor queryExecutor = null;
    if (executorService != null) {
      queryExecutor = new QueryExecutor(dataSourceFactory, dvttd, false, logFormat, tordeTroProperties);
      executorService.submit(queryExecutor);
    }
  }

  public DataSourceFactory getDataSourceFactory() {
    return dataSourceFactory;
  }

  /**
   * Returns the argument it was given, not the previous factory.
   */
  public DataSourceFactory setDataSourceFactory(DataSourceFactory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
    return dataSourceFactory;
  }

  public ExecutorService getExecutor() {
    return executorService;
  }

  public void setExecutor(ExecutorService executor) {
    this.executorService = executor;
  }

  public JSONArray getDbInfoAndQueryList() {
    return dbInfoAndQueryList;
  }

  public JSONArray getList() {
    return dbInfoAndQueryList;
  }

  public String getCertType() {
    return certType;
  }

  public void setCertType(String certType) {
    this.certType = certType;
  }

  public String getPostURL() {
    return postURL;
  }

  public void setPostURL(String postURL) {
    this.postURL = postURL;
  }

  public void postResults() {

  }

  public abstract void executeDependents();
}
