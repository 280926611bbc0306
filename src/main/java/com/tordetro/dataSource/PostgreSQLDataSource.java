/*
 * Builds PostgreSQL JDBC connection URLs and prepares stored-procedure calls whose result comes
 * back as a cursor out parameter. The JSON constructor turns connection info into a config and
 * hands it to the base class. getURL either uses an explicit connectionString or composes one from
 * host, port and database. prepareCallableStatment must run before executeProc, because it creates
 * the callable statement and sets the cursorIndex that executeProc reads the cursor from.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.simple.JSONObject;

public class PostgreSQLDataSource extends DataSource{
    public static final String TEST_CONNECTION_QUERY = "select 1 as PING";
    /**
     * 1-based position of the cursor out parameter in the prepared call; prepareCallableStatment
     * sets it and executeProc reads it.
     */
    private int cursorIndex;

    @Override
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
        testConnectionQuery = TEST_CONNECTION_QUERY;
    }


    public PostgreSQLDataSource(JSONObject DBInfo,boolean isCataloging,LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.isCataloging=isCataloging;
    }

    public PostgreSQLDataSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "org.postgresql.Driver";
    }

    @Override
    public String getURL() {
        StringBuilder strBuilder = new StringBuilder();
        // If connectionString is provided, use it
        if(StringUtils.isNullOrEmpty(connectionString)) {
            strBuilder.append("jdbc:postgresql://");
            strBuilder.append(host);
            strBuilder.append(":" + port + "/");
            if(StringUtils.isNullOrEmpty(database)){
                database = "postgres";
            }
            strBuilder.append(database);
            strBuilder = new StringBuilder(String.valueOf(this.addOptionalProps(optionalParams, strBuilder.toString())));
        } else {
            strBuilder.append(connectionString);
        }
        return strBuilder.toString();
    }

    @Override
    public void prepareCallableStatment(String queryString) throws SQLException {
        String procName = null;
        String params = null;
        String[] paramsArray = {};
        String query = !StringUtils.isNullOrEmpty(queryString) ? queryString.replaceAll(",", "  ,") : "";
        // The keywords are removed regardless of case, so "CALL " is stripped as well, and the
        // rest of the text keeps its case.
        query = query.replaceAll("(?i)call ", "").replaceAll("(?i)execute ", "").trim();

        // Splits "proc(a,b)" into a name and argument text; without both parentheses the whole
        // original queryString is used as the name and there are no arguments.
        if (query.contains("(") && query.contains(")")) {
            procName = query.trim().substring(0, query.indexOf("("));
            params = query.trim().substring(query.indexOf("(") + 1, query.indexOf(")"));
            paramsArray = !StringUtils.isNullOrEmptyTrimmed(params) ? params.split(",") : new String[]{};
        } else {
            procName = queryString;
        }
        this.inputPramasLength = paramsArray != null ? paramsArray.length : 0;
        // By default the cursor slot comes after all inputs, e.g. two arguments put it at 3.
        this.cursorIndex = this.inputPramasLength+1;
        StringBuilder procParam = new StringBuilder();

        if (paramsArray != null) {
            for (int i = 0; i < paramsArray.length; i++) {
                // A ':x' or ":x" argument marks where the cursor goes and gets no placeholder;
                // e.g. proc(1,':x',3) gives cursorIndex 2 and placeholders ?,?, so the call
                // becomes {call proc(?,?,?) }.
                if((paramsArray[i].trim().equalsIgnoreCase("\":x\"") || paramsArray[i].trim().equalsIgnoreCase("':x'"))) {
                    this.cursorIndex =  i + 1;
                } else {
                    String paramPlaceHolder = (i < paramsArray.length-1) ? "?," :"?";
                    procParam.append(paramPlaceHolder);
                }
            }
        }

        String parameters = procParam.toString();

        // Drops the trailing comma left when the marker was the last argument, e.g. proc(1,':x')
        // produces "?," which becomes "?".
        if(!StringUtils.isNullOrEmptyTrimmed(parameters)) {
            Character last = parameters.charAt(parameters.length()-1);
            if (last.equals(',')){
                parameters = procParam.substring(0,procParam.toString().length()-1);
            }
        }
        // One extra ? is always appended for the cursor, so a call with no arguments becomes {call
        // proc(?) }.
        String proc = StringUtils.isNullOrEmpty(parameters) ? "{call "+ procName +"(?) }"  : "{call "+ procName +"("+parameters+",?) }";
        this.callableStatement = this.connection.prepareCall(proc);
        this.setInputParams(paramsArray);
        // From here on getInputParamsLength returns the cursor position rather than the argument
        // count.
        this.inputPramasLength = cursorIndex;
        // Cursor out parameter
        this.callableStatement.registerOutParameter(cursorIndex, -10);
    }

    @Override
    public int getInputParamsLength() {
        return this.inputPramasLength;
    }

    @Override
    public ResultSet executeProc(String query) throws SQLException {
        // The query argument is not used; this runs the statement built by prepareCallableStatment
        // and casts the out parameter at cursorIndex to a ResultSet.
        this.callableStatement.execute();
        return (ResultSet) this.callableStatement.getObject(cursorIndex);
    }
}
