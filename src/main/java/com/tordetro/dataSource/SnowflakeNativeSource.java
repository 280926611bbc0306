/*
 * Opens Snowflake JDBC connections, composing the URL from account URL, warehouse, database and
 * role unless an explicit connectionString is set. connect loads the driver, then chooses between
 * user/password login and key-pair login; for key-pair, the private key and its passphrase are
 * passed as connection Properties alongside the result of getURL. Key material may arrive as PEM
 * text or as bare base64, and it is normalised to a single base64 string before it is set.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.ConnectionConfigFactory;
import com.tordetro.util.core.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Properties;

import org.json.simple.JSONObject;

/**
 * Snowflake datasource with native JDBC-URL composition and key-pair auth routed via
 * connection Properties.
 */
public class SnowflakeNativeSource extends DataSource {
    private static final CustomLogger logger = CustomLogger.getLogger(SnowflakeNativeSource.class);
    public static final String TEST_CONNECTION_QUERY = "select 1 as PING";

    public SnowflakeNativeSource(JSONObject DBInfo, boolean isCataloging, LogFormat logFormat) {
        super(logFormat);
        BaseConnectionConfig config = ConnectionConfigFactory.createFromJson(DBInfo);
        initializeConnectionParameters(config);
        this.testConnectionQuery = TEST_CONNECTION_QUERY;
        this.isCataloging = isCataloging;
    }

    public SnowflakeNativeSource() {
        super(new LogFormat());
    }

    @Override
    public String getDriver() {
        return "com.snowflake.client.jdbc.SnowflakeDriver";
    }

    @Override
    public String getURL() {
        StringBuilder strBuilder = new StringBuilder();
        // Honor an explicit connectionString if present
        if (StringUtils.isNullOrEmpty(this.connectionString)) {
            strBuilder.append("jdbc:snowflake://");
            strBuilder.append(url + (url.trim().endsWith("/") ? "?" : "/?"));
            strBuilder.append("warehouse=" + this.warehouse);
            // The database name is wrapped in double quotes before encoding, so the default
            // appears as %22SNOWFLAKE%22 in the URL; if encoding fails, the raw unquoted name is
            // used.
            String databaseValue = StringUtils.isNotNullOrEmpty(this.database) ? this.database : "SNOWFLAKE";
            try {
                databaseValue = URLEncoder.encode("\"" + databaseValue + "\"", StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                logger.error("Error encoding database value for Snowflake connection URL", e);
            }
            strBuilder.append("&database=" + databaseValue);
            // Role defaults to PUBLIC; the fixed timeouts come before any optional props appended
            // next.
            strBuilder.append("&role=" + (StringUtils.isNotNullOrEmpty(this.roleName) ? this.roleName : "PUBLIC"));
            strBuilder.append("&loginTimeout=" + 60);
            strBuilder.append("&queryTimeout=" + 600);
            strBuilder.append("&networkTimeout=" + 600);
            strBuilder = new StringBuilder(String.valueOf(this.addOptionalProps(optionalParams, strBuilder.toString())));
        } else {
            strBuilder.append(this.connectionString);
        }
        return strBuilder.toString();
    }

    @Override
    public void connect() throws Exception {
        Class.forName(this.getDriver());
        // This sets DriverManager's login timeout for the whole process, not only for this
        // connection.
        DriverManager.setLoginTimeout(10);
        // Both the key-pair and key_pair spellings, in any case, select key-pair auth; any other
        // authType uses user and password.
        if ("key-pair".equalsIgnoreCase(this.authType) || "key_pair".equalsIgnoreCase(this.authType)) {
            // Key-pair auth passes private_key_base64 as a connection Property, not a URL parameter.
            if (StringUtils.isNullOrEmpty(this.userName)) {
                throw new IllegalArgumentException("db_login is required for key-pair auth");
            }
            Properties props = new Properties();
            props.setProperty("user", this.userName);
            // The passphrase is optional and password is ignored in this branch; missing key
            // content falls through to the exception below.
            if (StringUtils.isNotNullOrEmpty(this.certificateContent)) {
                String privateKeyBase64 = normalizeToPrivateKeyBase64(this.certificateContent);
                props.setProperty("private_key_base64", privateKeyBase64);
                if (StringUtils.isNotNullOrEmpty(this.certificatePwd)) {
                    props.setProperty("private_key_pwd", this.certificatePwd);
                }
                this.connection = DriverManager.getConnection(getURL(), props);
                return;
            }
            throw new IllegalArgumentException(
                "certificate.certificate_content is required for key-pair auth");
        }
        this.connection = DriverManager.getConnection(getURL(), this.userName, this.password);
    }

    // Accepts EITHER a PEM body (has -----BEGIN ... headers) OR bare base64.
    // PEM input is base64-encoded as a whole; bare base64 just has its whitespace stripped.
    private String normalizeToPrivateKeyBase64(String keyContentOrBase64) {
        // Turn literal "\n" sequences into real newlines and normalize line endings
        String normalized = keyContentOrBase64
            .replace("\\n", "\n")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim();
        // Trimming above lets a header preceded by blank lines still be found; \r\n is replaced
        // before a lone \r so each Windows line ending becomes one newline, not two.
        if (normalized.startsWith("-----BEGIN")) {
            return Base64.getEncoder().encodeToString(normalized.getBytes(StandardCharsets.UTF_8));
        }
        // Bare base64 such as "AAAA\nBBBB CCCC" becomes "AAAABBBBCCCC"; it is not otherwise
        // validated here.
        return normalized.replaceAll("\\s+", "");
    }
}
