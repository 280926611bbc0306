/*
 * Shared groundwork for data sources read through CData drivers. connect does not assign
 * connection itself. It makes the cdata folder under the working directory, prepares per-source
 * auth and creds files, and fills props with the OEM key, log file, auth file location, verbosity
 * and ConnectOnOpen setting. The catalog methods and cleanCDataCache therefore need connection set
 * before they run. executeCatalog maps four catalog type names onto the JDBC metadata calls.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.LogFormat;
import com.tordetro.model.InMemoryProps;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.io.FileUtil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class CDataDataSource extends DataSource {

    private static final String PARENT_DIR = System.getProperty("user.dir");
    private static final String CDATA_DIR = PARENT_DIR + File.separator + "cdata" + File.separator;

    /**
     * Field initializers run after the superclass constructor, so sourceId here is whatever it
     * held then. Without it the name gets a random double from 1e9 up to just under 1e10, which
     * prints in scientific form, e.g. "auth-temp-1.234567891E9.txt".
     */
    protected String authFilePath = CDATA_DIR + "auth-" + (StringUtils.isNotNullOrEmpty(sourceId) ? sourceId
            : "temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
    protected String credsFilePath = CDATA_DIR + "creds-" + (StringUtils.isNotNullOrEmpty(sourceId) ? sourceId
            : "temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
    protected Properties props = new Properties();

    public CDataDataSource(LogFormat logFormat) {
        super(logFormat);
    }

    public CDataDataSource() {
        super(new LogFormat());
    }

    @Override
    public void connect() throws Exception {
        // Recomputed on every connect so a sourceId set after construction is used. Without one,
        // each call picks a new random name and so a new pair of files.
        authFilePath = CDATA_DIR + "auth-" + (StringUtils.isNotNullOrEmpty(sourceId) ? sourceId
                : "temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
        credsFilePath = CDATA_DIR + "creds-" + (StringUtils.isNotNullOrEmpty(sourceId) ? sourceId
                : "temp-" + (Math.floor(Math.random() * 9000000000L) + 1000000000L)) + ".txt";
        File cdataDir = new File(CDATA_DIR);

        if (!cdataDir.exists()) {
            cdataDir.mkdirs();
        }

        // A test connection empties both files through recreateFile. Other connections only create
        // missing files and keep existing content.
        if (isTestConnection) {
            FileUtil.recreateFile(authFilePath);
            FileUtil.recreateFile(credsFilePath);
        } else {
            File cdataCredFile = new File(credsFilePath);
            if (!cdataCredFile.exists()) {
                cdataCredFile.createNewFile();
            }

            File authFile = new File(authFilePath);
            if (!authFile.exists()) {
                authFile.createNewFile();
            }
        }

        props.setProperty("OEMKey", InMemoryProps.CDATA_OEM_KEY);
        props.setProperty("Logfile", PARENT_DIR + "/logs/cdata-logs.txt");
        // The driver is pointed at the auth file as its location.
        props.setProperty("Location", authFilePath);
        props.setProperty("Verbosity", "1");
        props.setProperty("Other", "ConnectOnOpen=True;");
    }

    /**
     * Null catalog and schema with the "%" pattern list tables across every catalog and schema the
     * driver exposes.
     */
    @Override
    public ResultSet getTableCatalog() throws SQLException {
        return connection.getMetaData().getTables(null, null, "%", null);
    }

    @Override
    public ResultSet getColumnCatalog() throws SQLException {
        return connection.getMetaData().getColumns(null, null, "%", null);
    }

    @Override
    public ResultSet getPrimaryKeyCatalog() throws SQLException {
        return connection.getMetaData().getPrimaryKeys(null, null, "%");
    }

    @Override
    public ResultSet getForeignKeyCatalog() throws SQLException {
        return connection.getMetaData().getImportedKeys(null, null, "%");
    }

    @Override
    public void cleanCDataCache() throws SQLException {
        // The statement is closed by try-with-resources even when the reset fails.
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("RESET SCHEMA CACHE");
        }
    }

    @Override
    public ResultSet executeCatalog(String catalogType) throws SQLException {
        // Matching ignores case, and any other catalogType, or null, returns null.
        if ("COLS_META".equalsIgnoreCase(catalogType)) {
            return getColumnCatalog();
        } else if ("TBLS_META".equalsIgnoreCase(catalogType)) {
            return getTableCatalog();
        } else if ("CONS_META".equalsIgnoreCase(catalogType)) {
            return getPrimaryKeyCatalog();
        } else if ("CONS_META_FOREIGN".equalsIgnoreCase(catalogType)) {
            return getForeignKeyCatalog();
        }
        return null;
    }

    @Override
    public String getDriver() {
        // Null because connections here are not made by driver class name or URL.
        return null;
    }

    @Override
    public String getURL() {
        return null;
    }
}
