/*
 * Describes an Excel workbook reached through the JDBC-ODBC bridge driver. The JSON constructor
 * first reads an optional dynamicFilename from a nested connectionJson string, then passes the
 * whole JSON through ConnectionConfigFactory to initializeConnectionParameters. getURL() builds an
 * ODBC Excel driver URL that is always read-only and points at the dynamic file when one is set,
 * or at fileSystemPath otherwise.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Component;

@Component
public class ExcelDataSource extends DataSource {

    private static final CustomLogger logger =
            CustomLogger.getLogger(ExcelDataSource.class);

    private static final String EXCEL_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";

    // Excel-specific fields
    private String filePath;
    private String dynamicFile;

    /**
     * Empty override: no Excel setting is taken from the config; dynamicFile comes from the
     * constructor.
     */
    @Override
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
    }

    public ExcelDataSource(JSONObject DBInfo, LogFormat logFormat) {
        super(logFormat);
        try {
            // connectionJson holds JSON as a string, so it is parsed separately; on a parse error
            // the error is logged, dynamicFile stays null and construction continues.
            if (DBInfo.get("connectionJson") != null) {
                JSONObject connectionJson = JsonUtil.parseToJsonObject(
                        String.valueOf(DBInfo.get("connectionJson"))
                );
                this.dynamicFile = connectionJson.get("dynamicFilename") != null
                        ? String.valueOf(connectionJson.get("dynamicFilename")) : null;
            }
        } catch (ParseException e) {
            logger.error("Error parsing connectionJson for Excel data source", e);
        }
    	// Runs whether or not the nested JSON parsed.
    	BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
	    initializeConnectionParameters(config);
    }

    public ExcelDataSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return EXCEL_DRIVER;
    }

    @Override
    public String getURL() {

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("jdbc:odbc:Driver={Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)};DBQ=");
        String filePath = "";

        // Backslashes only become forward slashes for the dynamic file, e.g. "C:\data\a.xlsx"
        // becomes "C:/data/a.xlsx"; fileSystemPath is used unchanged.
        if (StringUtils.isNullOrEmpty(this.dynamicFile)) {
            filePath = this.fileSystemPath;
        } else {
            filePath = this.dynamicFile.replace("\\", "/");
            logger.debug("Executing Test against dynamic File " + this.dynamicFile);
        }

        // The result ends like "...DBQ=C:/data/a.xlsx;READONLY=true".
        strBuilder.append(filePath + ";READONLY=true");
        return strBuilder.toString();
    }
}
