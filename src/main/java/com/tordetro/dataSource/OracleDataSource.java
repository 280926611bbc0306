/*
 * Connects to Oracle through thin-driver URLs built from either a SID or a service name. It runs
 * stored procedures whose results come back through a cursor out parameter.
 * initializeTypeSpecificParameters decides between SID and service name and throws when neither
 * resolves. prepareCallableStatment turns call text into a JDBC escape call, binds the inputs
 * through setInputParams, registers the cursor parameter and records cursorIndex. executeProc must
 * follow on the same instance, because it uses that statement and that index.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.model.connection.OracleConnectionConfig;
import com.tordetro.util.core.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.simple.JSONObject;

public class OracleDataSource extends DataSource {
	public static final String TEST_CONNECTION_QUERY = "select 1 as PING from dual";
	/**
	 * 1-based position of the cursor out parameter; prepareCallableStatment writes it and
	 * executeProc reads it.
	 */
	private int cursorIndex;
	/**
	 * Boxed; getURL() unboxes it when no connectionString is set.
	 */
	Boolean isSIDEnabled;

	@Override
	protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
		this.testConnectionQuery = TEST_CONNECTION_QUERY;

		if (config instanceof OracleConnectionConfig) {
			OracleConnectionConfig oracleConfig = (OracleConnectionConfig) config;
			// Oracle can use either SID or service name
			// Check if SID is enabled based on available parameters
			boolean useSid = shouldUseSid(oracleConfig);
			this.isSIDEnabled = useSid;
			this.serviceId = resolveServiceId(oracleConfig, useSid);
		} else {
			this.isSIDEnabled = false;
			// A config that is not an OracleConnectionConfig falls back to the service-name form
			// using database.
			this.serviceId = this.database;
		}
		// Checked for every config, even when a connectionString will later replace the generated
		// URL.
		if (StringUtils.isNullOrEmpty(this.serviceId)) {
			throw new IllegalArgumentException("Oracle connection requires a service name or SID");
		}
	}

	public OracleDataSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
		super(logFormat);
		BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
		initializeConnectionParameters(config);
		this.isCataloging = isCataloging;
	}
	
	public OracleDataSource() {
		super(new LogFormat()); // Default constructor for optional use
	}

	@Override
	public String getDriver() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	public String getURL() {
		StringBuilder strBuilder = new StringBuilder();
		if (StringUtils.isNullOrEmpty(connectionString)) {
			// SID form looks like jdbc:oracle:thin:@h:1521:ORCL, while the service form looks like
			// jdbc:oracle:thin:@//h:1521/ORCLPDB.
			if (isSIDEnabled) {
				strBuilder.append("jdbc:oracle:thin:@");
				strBuilder.append(host + ":");
				strBuilder.append(port + ":");
				strBuilder.append(serviceId);
			} else {
				strBuilder.append("jdbc:oracle:thin:@//");
				strBuilder.append(host + ":");
				strBuilder.append(port + "/");
				strBuilder.append(serviceId);
			}
			strBuilder = new StringBuilder(String.valueOf(addOptionalProps(optionalParams, strBuilder.toString())));
		} else {
			strBuilder.append(connectionString);
		}
		return strBuilder.toString();
	}

	@Override
	public void prepareCallableStatment(String queryString) throws SQLException {
		String procName = null;
		String params = null;
		String[] paramsArray = new String[0];
		// add space before comma
		String query = (!StringUtils.isNullOrEmpty(queryString)) ? queryString.replaceAll(",", "  ,") : "";
		// "call " and "execute " are removed in any case wherever they occur, not only at the
		// start; the rest of the text keeps its case.
		query = query.replaceAll("(?i)call ", "").replaceAll("(?i)execute ", "").trim();
		// procName is the text before the first "(", and params is the text between that and the
		// first ")". Example: "call PKG.GET_EMP(10, ':x')" becomes "PKG.GET_EMP(10  , ':x')",
		// giving procName "PKG.GET_EMP" and inputs ["10  ", " ':x'"].
		if (query.contains("(") && query.contains(")")) {
			procName = query.trim().substring(0, query.indexOf("("));// extract procName
			// fetch params as string inside paranthesis
			params = query.trim().substring(query.indexOf("(") + 1, query.indexOf(")"));
			paramsArray = (!StringUtils.isNullOrEmptyTrimmed(params)) ? params.split(",") : new String[0];// each words
																											// splitted
																											// as array;
		} else {
			procName = queryString;
		}
		this.inputPramasLength = (paramsArray != null) ? paramsArray.length : 0;
		// By default the cursor follows all inputs, e.g. two inputs put it at 3.
		this.cursorIndex = this.inputPramasLength + 1;
		StringBuilder procParam = new StringBuilder();
		String paramPlaceHolder;
		if (paramsArray != null) {
			for (int i = 0; i < paramsArray.length; i++) {
				// check param contain :x then handle if found
				// disable inputs having word :x
				if (paramsArray[i].trim().equalsIgnoreCase("\":x\"") || paramsArray[i].trim().equalsIgnoreCase("':x'")) {
					this.cursorIndex = i + 1;
				} else {
					if (i < paramsArray.length - 1) {
						paramPlaceHolder = "?,";
					} else {
						paramPlaceHolder = "?";
					}
					procParam.append(paramPlaceHolder);
				}
			}
		}
		String parameters = procParam.toString();
		// A marker in last place leaves a trailing "?,", which is cut here.
		if (!StringUtils.isNullOrEmptyTrimmed(parameters)) {
			Character last = parameters.charAt(parameters.length() - 1);
			if (last.equals(',')) {
				parameters = procParam.substring(0, procParam.toString().length() - 1);
			}
		}
		// No placeholders gives "{call P(?) }"; the example above gives "{call PKG.GET_EMP(?,?) }"
		// with cursorIndex 2.
		String proc = (StringUtils.isNullOrEmpty(parameters)) ? "{call " + procName + "(?) }"
				: "{call " + procName + "(" + parameters + ",?) }";
		this.callableStatement = this.connection.prepareCall(proc);/* CALL SP_NAME (?,?,?) */
		// setting input values to parameters
		setInputParams(paramsArray);
		// After preparation, getInputParamsLength() returns the cursor position rather than the
		// number of split arguments, e.g. 2 in the example.
		this.inputPramasLength = this.cursorIndex;
		// -10 is Oracle's cursor type
		callableStatement.registerOutParameter(this.cursorIndex, -10);
	}

	@Override
	public int getInputParamsLength() {
		return this.inputPramasLength;
	}

	@Override
	public ResultSet executeProc(String query) throws SQLException {
		// The query argument is not used; the statement prepared by prepareCallableStatment is
		// run.
		callableStatement.execute();
		// return cursor data
		return (ResultSet) callableStatement.getObject(cursorIndex);
	}

	/**
	 * A non-empty serviceType decides alone: "SID" in any case means true, and any other value
	 * means false. Without it, SID is used only when databaseSid is set and dbName is empty.
	 */
	private boolean shouldUseSid(OracleConnectionConfig oracleConfig) {
		String serviceType = oracleConfig.getServiceType();
		if (StringUtils.isNotNullOrEmpty(serviceType)) {
			return "SID".equalsIgnoreCase(serviceType);
		}

		return StringUtils.isNotNullOrEmpty(oracleConfig.getDatabaseSid())
				&& StringUtils.isNullOrEmpty(oracleConfig.getDbName());
	}

	private String resolveServiceId(OracleConnectionConfig oracleConfig, boolean useSid) {
		// Falls back from the chosen field to database, then to databaseSid; the result can still
		// be empty, which the caller rejects.
		String resolvedServiceId = useSid ? oracleConfig.getDatabaseSid() : oracleConfig.getDbName();

		if (StringUtils.isNullOrEmpty(resolvedServiceId)) {
			resolvedServiceId = oracleConfig.getDatabase();
		}

		if (StringUtils.isNullOrEmpty(resolvedServiceId)) {
			resolvedServiceId = oracleConfig.getDatabaseSid();
		}

		return resolvedServiceId;
	}

}
