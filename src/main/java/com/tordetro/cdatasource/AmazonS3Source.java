/*
 * Opens a JDBC connection to Amazon Athena through the CData driver, with query results staged in
 * an S3 bucket. connect either uses a caller-given connection string as is, or builds driver
 * properties from the fields set by initializeConnectionParameters, translating the AWS region
 * code through the regions map. The full constructor must be used before connect on the
 * property-building path, because the no-argument one leaves tordeTroProperties null and connect
 * reads it there.
 */
package com.tordetro.cdatasource;

import com.tordetro.dataSource.CDataDataSource;
import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.StatusUtil;
import com.tordetro.util.Util;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONObject;

public class AmazonS3Source extends CDataDataSource {

	private static final CustomLogger logger = CustomLogger.getLogger(AmazonS3Source.class);
	/**
	 * Maps AWS region codes such as us-east-1 to the region names the driver's AWSRegion property
	 * takes; it stays empty until populateRegionsMap runs, which connect does on each
	 * property-built connection.
	 */
	private Map<String, String> regions = new HashMap<>();
	private TordeTroProperties tordeTroProperties;

	public AmazonS3Source(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
		super(logFormat);
		initializeConnectionParameters(DBInfo);
		this.isCataloging = isCataloging;
		this.tordeTroProperties = tordeTroProperties;
	}

	public AmazonS3Source() {
		super(new LogFormat());
	}

	public String getDriver() {
		return "cdata.jdbc.amazonathena.AmazonAthenaDriver";
	}

	public String getURL() {
		return "jdbc:amazonathena:";
	}

	public void connect() throws Exception {
		super.connect();
		StatusUtil.incerementConnectionCount();
		// Loads the driver class so that DriverManager can find a driver for the URLs used below.
		Class.forName(getDriver());
		if (Util.isNullOrEmpty(connectionString)) {
			// The string 600 is passed to the property lookup, and the returned string goes
			// straight into QueryTimeout.
			String queryTimeout = tordeTroProperties.getAthenaQueryTimeoutSeconds("600");
			populateRegionsMap();
			props.setProperty("AWSAccessKey", accessKey);
			props.setProperty("AWSSecretKey", secretKey);
			props.setProperty("Database", database);
			// The region must be one of the map's keys: region us-west-2 sets OREGON, while an
			// unknown code gives null, which Properties rejects with a NullPointerException.
			props.setProperty("AWSRegion", regions.get(region));
			props.setProperty("S3StagingDirectory", "s3://" + stagingBucket + "/" + s3StagingBucketfolderPath);
			props.setProperty("MetadataDiscoveryMethod", "Glue");
			props.setProperty("QueryCachingLevel", "None");
			props.setProperty("QueryPassthrough", "true");
			props.setProperty("QueryTimeout", queryTimeout);
			props.setProperty("Verbosity", "1");
			props.setProperty("other", "schema=;MaskSensitiveConnectionProperties=false;");
			// Optional parameters are applied after all the fixed settings above.
			props = (Properties) addOptionalProps(optionalParams, props);
			connection = DriverManager.getConnection(getURL(), props);
		}
		else {
			// A supplied connection string takes precedence: none of the settings above are made,
			// and only what props already holds is passed.
			connection = DriverManager.getConnection(connectionString, props);
		}
	}

	/**
	 * Fills the region table; running it again rewrites the same entries, so repeated connects
	 * leave the map unchanged.
	 */
	public void populateRegionsMap() {
		regions.put("us-east-2", "OHIO");
		regions.put("us-east-1", "NORTHERNVIRGINIA");
		regions.put("us-west-1", "NORTHERNCALIFORNIA");
		regions.put("us-west-2", "OREGON");
		regions.put("af-south-1", "CAPETOWN");
		regions.put("ap-east-1", "HONGKONG");
		regions.put("ap-southeast-3", "JAKARTA");
		regions.put("ap-south-1", "MUMBAI");
		regions.put("ap-northeast-3", "OSAKA");
		regions.put("ap-northeast-2", "SEOUL");
		regions.put("ap-southeast-1", "SINGAPORE");
		regions.put("ap-southeast-2", "SYDNEY");
		regions.put("ap-northeast-1", "TOKYO");
		regions.put("ca-central-1", "CENTRAL");
		regions.put("eu-central-1", "FRANKFURT");
		regions.put("eu-west-1", "IRELAND");
		regions.put("eu-west-2", "LONDON");
		regions.put("eu-south-1", "MILAN");
		regions.put("eu-west-3", "PARIS");
		regions.put("eu-north-1", "STOCKHOLM");
		regions.put("me-south-1", "BAHRAIN");
		regions.put("sa-east-1", "SAOPAULO");
		regions.put("us-gov-east-1", "GOVCLOUDEAST");
		regions.put("us-gov-west-1", "GOVCLOUDWEST");
	}
}
