/*
 * Reads CSV or text files as tables through the CsvJdbc driver. The JSON constructor reads the
 * table name, separator, column types and date format straight from DBInfo with defaults, then
 * hands the rest to the shared config. An error in that read is logged and the remaining fields
 * keep whatever was set. getURL points the driver at a folder derived from fileSystemPath, and
 * connect passes the format options as driver properties.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;

import java.sql.DriverManager;
import java.util.Properties;

import org.json.JSONException;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class CsvOrTextFileDataSource extends DataSource {

    private static final CustomLogger logger = CustomLogger.getLogger(CsvOrTextFileDataSource.class);

    private static final String CSV_DRIVER = "org.relique.jdbc.csv.CsvDriver";
    String tableName;
    String delimeterType;
    String columnTypes;
    String dateFormate;

    @Override
    protected void initializeTypeSpecificParameters(BaseConnectionConfig config) {
        // No CSV-specific fields for now
    }

    /**
     * Creates a CSV/text file data source from the JSONObject connection info.
     */
    public CsvOrTextFileDataSource(JSONObject DBInfo, LogFormat logFormat) {
        super(logFormat);

        try {
            this.tableName = DBInfo.get("tableName") != null ? DBInfo.get("tableName").toString() : null;
            // The key is the literal string "delimeterType.id", not a nested lookup; a missing
            // value falls back to a comma.
            this.delimeterType = DBInfo.get("delimeterType.id") != null ? DBInfo.get("delimeterType.id").toString()
                    : ",";
            this.columnTypes = DBInfo.get("columnTypes") != null ? DBInfo.get("columnTypes").toString() : null;
            // Defaults to "M/D/YYYY" when absent.
            this.dateFormate = DBInfo.get("dateFormate") != null ? DBInfo.get("dateFormate").toString() : "M/D/YYYY";

        } catch (Exception e) {
            logger.error("Error initializing CSV/text file data source parameters", e);
        }
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
    }

    public CsvOrTextFileDataSource() {
        super(new LogFormat());
    }

    @Override
    public String getURL() {
        StringBuilder strBuilder = new StringBuilder();
        // fileSystemPath "/in/sales.csv" gives "jdbc:relique:csv:/in".
        strBuilder.append("jdbc:relique:csv:");
        strBuilder.append(getCSVFolderPath());

        return strBuilder.toString();
    }

    @Override
    public String getDriver() {
        return CSV_DRIVER;
    }

    @Override
    public void connect() throws Exception {
        Class.forName(getDriver());
        Properties prop = new Properties();
        // Properties refuses null values; without columnTypes the driver reads every column as text.
        if (this.columnTypes != null) {
            prop.put("columnTypes", this.columnTypes);
        }
        // Also asks the driver to skip lines it cannot parse and to trim values.
        prop.put("separator", this.delimeterType);
        prop.put("dateFormat", this.dateFormate);
        prop.put("ignoreNonParseableLines", "True");
        prop.put("trimValues", "True");

        connection = DriverManager.getConnection(getURL(), prop);
    }

    /**
     * Always joins with a backslash, e.g. folder "C:\in" and table "sales" give "C:\in\sales.csv".
     * An empty folder path makes substring throw StringIndexOutOfBoundsException.
     */
    public String getCSVFilePath() throws JSONException {
        StringBuilder csvFilePath = new StringBuilder();
        String csvFolderPath = getCSVFolderPath();
        if (!csvFolderPath.substring(csvFolderPath.length() - 1).equals("\\")) {
            csvFolderPath += "\\";
        }

        csvFilePath.append(csvFolderPath);
        csvFilePath.append(tableName);
        csvFilePath.append(".csv");
        return csvFilePath.toString();
    }

    public String getCSVFolderPath() {
        // The ".csv" test matches anywhere in the path. Such a path with no '/' or '\' makes the
        // end index -1, and substring throws.
        String filePath = this.fileSystemPath;
        // A path naming a single .csv file is cut back to its folder at the last '/' or '\', e.g.
        // "/in/sales.csv" gives "/in".
        if (filePath.contains(".csv")) {
            filePath = filePath.substring(0, Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')));
        }
        return filePath;
    }
}
