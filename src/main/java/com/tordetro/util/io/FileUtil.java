/*
 * Static helpers for file and configuration I/O: reading whole files as text or JSON, reading a
 * log from a byte offset, writing text and JSON with missing parent directories created, regex
 * edits of files line by line, and copying a URL's content to disk. Nearly every configuration
 * method reopens the properties file at TordeTroSAWSApplication.CONFIGURATION_PATH on each call,
 * so a value written by one method is seen by the next read without any cache. Each writer loads
 * the file, changes the Properties in memory, and opens the output stream only as its last step.
 * Most failures are logged and turned into null, empty, default or "ERROR" results, while a few
 * methods declare IOException and pass it on.
 */
package com.tordetro.util.io;

import com.tordetro.initializer.TordeTroSAWSApplication;
import com.tordetro.logger.CustomLogger;
import com.tordetro.model.Configuration;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.logging.LogReadResult;
import com.tordetro.util.logging.LoggingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Component;

@Component
public class FileUtil {
    private static final CustomLogger logger = CustomLogger.getLogger(FileUtil.class);
    @Autowired
    private TordeTroProperties tordeTroProperties;

    /**
     * Returns the whole file decoded with the platform default charset, or null when it cannot be
     * read, so callers must check for null.
     */
    public static String readDataFromFile(String filepath) {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(filepath));
            return new String(encoded);
        } catch (IOException e) {
            logger.error("Error reading data from file: " + filepath, e);
            return null;
        }
    }

    /**
     * Returns the bytes from offset to the end of the file together with their count. For example,
     * a 1000-byte file read at offset 400 gives 600 bytes and a count of 600. The count is the
     * remaining length, not a new absolute position, so a caller that tracks position must add it
     * to the offset it passed. On an I/O error the content is empty and the count is whatever was
     * computed before the failure.
     */
    public static LogReadResult readBytesFromFile(String filePath, int offset) {
        String content = "";
        int modifiedOffset = 0;
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            file.seek(offset);
            // The file length is cast to int, so this arithmetic assumes files under 2 GiB.
            modifiedOffset = (int) file.length() - offset;
            // An offset beyond the file length stays negative (LogReadResult then starts over) and
            // reads an empty buffer.
            byte[] buffer = new byte[Math.max(0, modifiedOffset)];
            file.read(buffer);
            content = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Error reading the file : ", e);
        }
        return new LogReadResult(content, modifiedOffset);
    }

    /**
     * Parses the whole file as a single JSON object. A missing file, invalid JSON, or a top-level
     * array (which fails the cast) all log an error and return an empty JSONObject, never null.
     */
    public static JSONObject readFileAsJsonObject(String filepath) {
        JSONObject json = new JSONObject();
        JSONParser parser = new JSONParser();
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(filepath));
            String content = new String(encoded);
            json = (JSONObject) parser.parse(content);
        } catch (Exception e) {
            logger.error("Error reading file as JSON object: " + filepath, e);
        }
        return json;
    }

    public static boolean fileExists(String filepath) {
        Path path = Paths.get(filepath);
        return Files.exists(path);
    }

    /**
     * Whether file lies inside folder once both are resolved (".." and links): "./data_analysis/q1/out.json" is
     * inside "./data_analysis", "./data_analysis/../conf/a.json" is not. A path that cannot be resolved is outside.
     */
    public static boolean isInsideFolder(File file, String folder) {
        try {
            // Path.startsWith compares whole name elements, not characters, so
            // "./data_analysis2/x.json" is not inside "./data_analysis" even though the string
            // shares the prefix.
            return file.getCanonicalFile().toPath().startsWith(new File(folder).getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames an existing regular file to newName followed by the current date as MM-dd-yyyy and
     * ".log". For example, a base name of "SWAS_" yields "SWAS_" plus the month-day-year date plus
     * ".log". Because the target name depends only on the day, a second call on the same day with
     * the same base name throws "file exists". A missing source or a directory does nothing.
     */
    public static void renameFile(String fileName, String newName) throws IOException {
        File file = new File(fileName);
        if (file.exists() && !file.isDirectory()) {
            newName += new SimpleDateFormat("MM-dd-yyyy").format(new Date());
            newName += ".log";
            File newFile = new File(newName);
            if (newFile.exists()) {
                throw new IOException("file exists");
            }
            // renameTo reports failure through its boolean rather than an exception, so a failed
            // rename is only logged at debug level and the method returns normally.
            boolean success = file.renameTo(newFile);
            if (success) {
                logger.info("SWAS.log rename to " + newName);
            } else {
                logger.debug("SWAS.log renaming failed");
            }
        }
    }

    /**
     * Reads only the first line of ./ApiKey.txt, relative to the working directory, and returns it
     * passed through CryptographicUtil.encrypt. An empty file or a read error returns null.
     */
    public static String getApiToken1() {
        FileSystemResource resource = new FileSystemResource("./ApiKey.txt");
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(resource.getInputStream()));
            String token = bufferedReader.readLine();
            if (token == null) {
                return null;
            }
            bufferedReader.close();
            return CryptographicUtil.encrypt(token);
        } catch (IOException e) {
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.error("Error closing reader", e);
                }
            }
        }

    }



    /**
     * A key counts as existing even when its value is empty. An unreadable configuration file
     * returns false, the same as an absent key.
     */
    public static boolean checkIfPropertyExists(String propertyName) {
        Properties prop = new Properties();
        InputStream input = null;
        String property = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            return prop.containsKey(propertyName);
        } catch (IOException io) {
            logger.error("Error checking if property exists: " + propertyName, io);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return false;
    }

    /**
     * Returns the value trimmed of surrounding whitespace, or null when the key is absent or the
     * file cannot be read.
     */
    public static String getProperty(String propertyName) {
        Properties prop = new Properties();
        InputStream input = null;
        String property = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            property = prop.getProperty(propertyName) != null ? prop.getProperty(propertyName).trim() : null;
        } catch (IOException io) {
            logger.error("Error reading property: " + propertyName, io);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return property;
    }

    /**
     * Writes the submitted settings into the main properties file while keeping every other key
     * already in it.
     */
    public static void updateConfiguration(Configuration configuration) {

        Properties prop = new Properties();
        InputStream input = null;
        FileOutputStream out = null;

        try {
              // The runtime log level is changed before the file is touched, so it takes effect
              // even if reading or writing the file fails afterwards.
              LoggingUtil.setLogLevel(configuration.getLogLevel());
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            // A null max-database count or a null API key throws here (Properties rejects null
            // values). The exception is caught before the output stream is opened, so the file on
            // disk stays unchanged.
            prop.setProperty("max.database.connection.allowed", configuration.getMaxDatabases().toString());
            prop.setProperty("api.key", configuration.getSawsKey());
            // Backslashes become forward slashes, so "C:\logs\app" is stored as "C:/logs/app". A
            // null path leaves any existing logFilePath entry as it was.
            String logFilePath = configuration.getLogFilePath() != null ? configuration.getLogFilePath().replaceAll("\\\\","/") : null;

            if (logFilePath != null) {
                prop.setProperty("logFilePath", logFilePath);
            }
            prop.setProperty("logLevel", configuration.getLogLevel());
            // Opening the FileOutputStream truncates the file at once. That is why it is the last
            // step in the try: every earlier failure leaves out null, and the finally block then
            // writes nothing.
            out = new FileOutputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
        } catch (Exception e) {
            logger.error("Error updating configuration", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
            if (out != null) {
                try {
                    // The in-memory Properties, including all keys loaded from the file, are
                    // written back in full, so keys this method did not set survive the rewrite.
                    prop.store(out, null);
                    out.close();
                } catch (IOException e) {
                    logger.error("Error closing output stream", e);
                }
            }
        }
    }

    /**
     * Copies the "port" key into the static TordeTroSAWSApplication.HTTPS_PORT, and leaves the
     * current value when the key is missing or empty. Only IOException is caught, so a non-numeric
     * port throws NumberFormatException to the caller.
     */
    public static void setHttpPortsFromConfigFile() {
        logger.info("Setting up saws port");
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            String port = prop.getProperty("port");
            if (StringUtils.isNotNullOrEmpty(port)) {
                TordeTroSAWSApplication.HTTPS_PORT = Integer.parseInt(port);
            }
        } catch (IOException io) {
            logger.error("Error setting up HTTP(S) ports from config file", io);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
    }

    /**
     * Returns the raw "admin.list" value. When the key is absent, calling toString on null throws,
     * and that is caught, logged, and turned into a null return.
     */
    public static String getAdminList() {
        Properties prop = new Properties();
        InputStream input = null;
        String adminList = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            adminList = prop.getProperty("admin.list").toString();

        } catch (Exception io) {
            logger.error("Error reading admin list from config file", io);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return adminList;
    }

    /**
     * Prefers the "port" key from the file and otherwise falls back to the in-memory HTTPS_PORT,
     * which setHttpPortsFromConfigFile may already have set from the same key.
     */
    public static String getHttpsPortFromConfigFile() {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            String port = prop.getProperty("port");
            if (StringUtils.isNotNullOrEmpty(port)) {
                return port;
            }
        } catch (IOException io) {
            logger.error("Error reading HTTPS port from config file", io);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return String.valueOf(TordeTroSAWSApplication.HTTPS_PORT);
    }

    /**
     * Same pattern as the HTTPS lookup, but it reads the "httpPort" key and falls back to
     * HTTP_PORT.
     */
    public static String getHttpPortFromConfigFile() {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            String port = prop.getProperty("httpPort");
            if (StringUtils.isNotNullOrEmpty(port)) {
                return port;
            }
        } catch (IOException io) {
            logger.error("Error reading HTTP port from config file", io);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return String.valueOf(TordeTroSAWSApplication.HTTP_PORT);
    }

    /**
     * Reads any properties file and returns only the requested keys whose values are non-empty.
     * For example, asking for ["a","b"] when only "a" is set gives {"a":...}. A missing file gives
     * an empty object.
     */
    public static JSONObject getProperties(String filePath, String[] properties) {
        Properties prop = new Properties();
        InputStream input = null;
        JSONObject slectedProps = new JSONObject();
        try {
            input = new FileInputStream(filePath);
            prop.load(input);
            for (String selectedProp : properties) {
                String propVal = prop.getProperty(selectedProp);
                if (StringUtils.isNotNullOrEmpty(propVal)) {
                    slectedProps.put(selectedProp, propVal);
                }
            }
        } catch (Exception ex) {
            logger.error("File not found. File path: ", filePath);
            logger.error(ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return slectedProps;
    }

    /**
     * Returns the "scriptPath" value, or an empty string when the key is absent, empty, or
     * unreadable, so callers never receive null.
     */
    public static String getScriptPath() {

        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            String scriptPath = prop.getProperty("scriptPath");
            if (StringUtils.isNotNullOrEmpty(scriptPath)) {
                return scriptPath;
            }
        } catch (Exception ex) {
            logger.error("Error reading script path from config file", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return "";
    }

    /**
     * Like getProperty, but the value is not trimmed and a missing key or a read failure gives ""
     * instead of null.
     */
    private static String getConfigProperty(String property) {
        Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultPoolSize = 10;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            props.load(input);
            prop = props.getProperty(property);
        } catch (Exception e) {
            logger.error("Error reading config property: " + property, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return prop != null ? prop : "";
    }


    /**
     * The stored value and the default are both trimmed. When the key is absent, defaultVal must
     * be non-null, because it is trimmed without a check.
     */
    public static String getPropertyWithDefault(String property, String defaultVal) {
        Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultPoolSize = 10;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            props.load(input);
            prop = props.getProperty(property);
        } catch (Exception e) {
            logger.error("Error reading property with default: " + property, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return prop != null ? prop.trim() : defaultVal.trim();
    }


    /**
     * Reads from an explicit file path instead of the main configuration, and, unlike the
     * two-argument form, returns the value and the default untrimmed.
     */
    public static String getPropertyWithDefault(String configFilePath, String property, String defaultVal) {
        Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultPoolSize = 10;
        try {
            input = new FileInputStream(configFilePath);
            props.load(input);
            prop = props.getProperty(property);
        } catch (Exception e) {
            logger.error("Error reading property with default from file: " + configFilePath, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return prop != null ? prop : defaultVal;
    }

    /**
     * Looks the file up on the classpath through the class loader. A missing resource gives a null
     * stream, which makes Properties.load throw. That is caught, so the default is returned.
     */
    public static String getPropertyFromResourceWithDefault(String configFilePath, String property, String defaultVal) {
        Properties props = new Properties();
        String prop = null;
        InputStream input = null;
        Integer defaultPoolSize = 10;
        try {
            input = FileUtil.class.getClassLoader().getResourceAsStream(configFilePath);
            props.load(input);
            prop = props.getProperty(property);
        } catch (Exception e) {
            logger.error("Error reading property with default from resource: " + configFilePath, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return prop != null ? prop : defaultVal;
    }

    /**
     * Returns null for an absent key. The catch also absorbs the exception a null key would raise,
     * so that case returns null as well.
     */
    public static String getPropValue(Properties props, String key) {
        String propValue = null;
        try {
            propValue = props.getProperty(key);

        } catch (Exception e) {
        }
        return propValue;
    }

    /**
     * Creates the ActiveMQ properties file if needed, then writes values into it. The six path
     * keys are overwritten on every call, so they always follow the current working directory. The
     * service name and port keys keep any non-empty value already present and otherwise get the
     * defaults shown.
     */
    public static void setDefaultActiveMQConfigurations() {

        Properties prop = new Properties();
        FileInputStream input = null;
        FileOutputStream out = null;
        try {
            File file = new File(TordeTroSAWSApplication.ACTIVEMQ_CONFIGURATION_PATH);
            if(!file.exists()){
                file.createNewFile();
            }
            input = new FileInputStream(TordeTroSAWSApplication.ACTIVEMQ_CONFIGURATION_PATH);
            prop.load(input);
            // Built from the working directory with backslashes turned into forward slashes. A
            // working directory of "C:\app" gives "C:/app/activemq/", so the main XML path becomes
            // "C:/app/activemq/conf/activemq.xml".
            String activeMQBasePath = System.getProperty("user.dir").replace("\\", "/") + "/activemq/";
            prop.setProperty("activemq.main.xml.path", activeMQBasePath + "conf/activemq.xml");
            prop.setProperty("activemq.jetty.xml.path", activeMQBasePath + "conf/jetty.xml");
            prop.setProperty("activemq.wrapper32Bit.config.path", activeMQBasePath + "bin/win32/wrapper.conf");
            prop.setProperty("activemq.wrapper64Bit.config.path", activeMQBasePath + "bin/win64/wrapper.conf");
            prop.setProperty("activemq.32bit.installation.script.path", activeMQBasePath + "bin/win32/InstallService.bat");
            prop.setProperty("activemq.64bit.installation.script.path", activeMQBasePath + "bin/win64/InstallService.bat");
            setDefaultProp(prop, "activemq.service.name", "TordeTro ActiveMQ");
            setDefaultProp(prop, "activemq.port.webconsole", "8161");
            setDefaultProp(prop, "activemq.port.openwire", "61616");
            setDefaultProp(prop, "activemq.port.amqp", "5677");
            setDefaultProp(prop, "activemq.port.stomp", "61613");
            setDefaultProp(prop, "activemq.port.mqtt", "1883");
            setDefaultProp(prop, "activemq.port.ws", "61614");

            // Opened last so that an earlier failure leaves the existing file untouched, the same
            // ordering that updateConfiguration uses.
            out = new FileOutputStream(TordeTroSAWSApplication.ACTIVEMQ_CONFIGURATION_PATH);

        } catch (Exception e) {
            logger.error("Error setting default ActiveMQ configurations", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
            if (out!=null) {
                try {
                    // This header text is written as a comment at the top of the file on every
                    // store, whatever keys the file contains.
                    prop.store(out, " Note: rebootTime property below Will only be effective when saws is running as windows service, \n" +
                            " And rebootTime should be in 24 hours format i.e 15:30 or 02:00 etc");
                    out.close();
                } catch (IOException e) {
                    logger.error("Error closing output stream", e);
                }
            }
        }
    }

    /**
     * An existing value that is empty is treated like a missing one and replaced by the default.
     * For example, "activemq.port.mqtt=" becomes 1883.
     */
    private static void setDefaultProp(Properties prop, String key, String defaultValue) {
        String currentValue = getPropValue(prop, key);
        prop.setProperty(key, StringUtils.isNotNullOrEmpty(currentValue) ? currentValue : defaultValue);
    }

    /**
     * Sets a single key in the main configuration and keeps all other entries. A null value throws
     * before the output stream is opened, so the file stays as it was.
     */
    public static void setConfigurationProperty(String key, String value) {

        Properties prop = new Properties();
        FileInputStream input = null;
        FileOutputStream out = null;
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            prop.setProperty(key, value);
            out = new FileOutputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
        } catch (Exception e) {
            logger.error("Error setting configuration property: " + key, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
            if (out!=null) {
                try {
                    prop.store(out, null);
                    out.close();
                } catch (IOException e) {
                    logger.error("Error closing output stream", e);
                }
            }
        }
    }

    /**
     * Starts from defaultConfiguration, so "poolSize" is always 10 and is never read from the
     * file. If the file cannot be read, the result keeps the defaults and has no logLevel or
     * enable.log.sync keys.
     */
    public static JSONObject getSawsConfigurationInfo() {

        Properties prop = new Properties();
        InputStream input = null;
        JSONObject jsonObject = defaultConfiguration();
        try {
            input = new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH);
            prop.load(input);
            // The value is the stored string when present and the Integer 10 otherwise, so callers
            // may receive either type.
            jsonObject.put("maxDatabaseConnAllowed", prop.getProperty("max.database.connection.allowed") != null ? prop.getProperty("max.database.connection.allowed") : 10);
            // A missing api.key yields the literal string "api.key", not null.
            jsonObject.put("apiKey", prop.getProperty("api.key") != null ? prop.getProperty("api.key") : "api.key");
            // These entries are stored even when null, so the keys exist with null values when the
            // file lacks them.
            jsonObject.put("logFilePath", prop.getProperty("logFilePath"));
            jsonObject.put("logLevel", prop.getProperty("logLevel"));
            jsonObject.put("logLevel", prop.getProperty("logLevel"));
            jsonObject.put("enable.log.sync", prop.getProperty("enable.log.sync"));
        } catch (Exception e) {
            logger.error("Error reading SAWS configuration info", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("Error closing input stream", e);
                }
            }
        }
        return jsonObject;
    }

    /**
     * Writes content, replacing anything already in the file, and creates missing parent
     * directories and the file first. FileWriter uses the platform default charset. The method
     * reports the outcome as the strings "SUCCESS" or "ERROR" instead of throwing.
     */
    public static String writeToFile(String filePath, String content) {
        try {
            Path path = Paths.get(filePath);
            if (!Files.exists(path)) {
                Files.createDirectories(path.toAbsolutePath().getParent());
                Files.createFile(Paths.get(filePath));
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
                writer.write(content);
            }
        } catch (Exception e) {
            logger.error("Error writing to file: " + filePath, e);
            return "ERROR";
        }
        return "SUCCESS";

    }

    /**
     * Runs the same steps as writeToFile: an existing file is still truncated and rewritten. Only
     * the creation of missing directories and the file depends on existence.
     */
    public static String writeToFileIfNotExists(String filepath, String content) {
        try {
            Path filePath = Paths.get(filepath);
            if (!Files.exists(filePath)) {
                Files.createDirectories(Paths.get(filepath).toAbsolutePath().getParent());
                Files.createFile(Paths.get(filepath));
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filepath))) {
                writer.write(content);
            }
        } catch (Exception e) {
            logger.error("Error writing to file: " + filepath, e);
            return "ERROR";
        }
        return "SUCCESS";
    }

    /**
     * String.valueOf turns a missing or null logLevel into the four-character string "null", not a
     * Java null.
     */
    public static String getLogLevel() {
        JSONObject config = FileUtil.getSawsConfigurationInfo();
        return String.valueOf(config.get("logLevel"));
    }

    /**
     * A new object is built on each call, so callers of getSawsConfigurationInfo can modify their
     * copy without affecting later calls.
     */
    private static JSONObject defaultConfiguration() {

        JSONObject properties = new JSONObject();
        properties.put("poolSize", 10);
        properties.put("maxDatabaseConnAllowed", 10);
        properties.put("logFilePath", null);
        properties.put("apiKey", null);
        return properties;
    }

    /**
     * Matches ".csv" anywhere in the name, ignoring case, so "data.CSV" and "data.csv.bak" both
     * return true.
     */
    public static boolean isCsv(String fileName) {
        return fileName != null && fileName.toLowerCase().contains(".csv");
    }

    /**
     * The substring test accepts both ".xls" and ".xlsx", and any name that contains ".xls"
     * elsewhere.
     */
    public static boolean isExcel(String fileName) {
        return fileName != null && fileName.toLowerCase().contains(".xls");
    }


    /**
     * For example, "  My Report (v2).pdf " loses its punctuation to become "My Report v2pdf", and
     * then runs of spaces become single hyphens, giving "my-report-v2pdf". The second trim removes
     * spaces left at the ends once characters are dropped. A null input throws.
     */
    public static String cleanFileName(String inputString) {
        return inputString.trim().replaceAll("[^A-Za-z0-9 ]", "").trim().replaceAll(" +", "-").toLowerCase();
    }

    public static String cleanFileNameForScan(String inputString) {

        // Dots become underscores before other characters are stripped, so the extension survives.
        // For example, "Sales Q1.xlsx" becomes "sales-q1_xlsx".
        return inputString.trim().replace('.', '_').replaceAll("[^A-Za-z0-9_ ]", "").trim().replaceAll(" +", "-").toLowerCase();
    }

    /**
     * The boolean result of delete is ignored, so a file that cannot be removed (for example, a
     * non-empty directory) fails silently.
     */
    public static void deleteFileIfExists(String fileName) {
        java.io.File file = new File(fileName);
        if (file.exists())
            file.delete();
    }


    /**
     * findstr is a regular expression and replaceStr follows replaceAll rules, so "$" and "\" in
     * it need escaping. Every line is collected into memory before Files.write truncates the file,
     * and each line is written back followed by the system line separator.
     */
    public static void replaceInFile(Path mainXmlPath, String findstr, String replaceStr) throws IOException {
        try (Stream<String> lines = Files.lines(mainXmlPath)) {
            List<String> replaced = lines.map(line -> line.replaceAll(findstr, replaceStr)).collect(Collectors.toList());
            Files.write(mainXmlPath, replaced);
        }
    }


    /**
     * The pairs are applied in list order, each one to the output of the previous, so find
     * ["a","b"] with replace ["b","c"] turns "a" into "c". replaceList must have at least as many
     * entries as findList, or the lookup throws IndexOutOfBoundsException.
     */
    public static void replaceInFile(Path mainXmlPath, List<String> findList, List<String> replaceList) throws IOException {
        try (Stream<String> lines = Files.lines(mainXmlPath)) {
            List<String> replaced = lines.map(line -> {
                String tLine = line;
                for (int i = 0; i < findList.size(); i++) {
                    tLine = tLine.replaceAll(findList.get(i), replaceList.get(i));
                }
                return tLine;
            }).collect(Collectors.toList());
            Files.write(mainXmlPath, replaced);
        }
    }

    /**
     * Creates the file or truncates an existing one (the default options of newBufferedWriter) and
     * writes compact JSON in UTF-8 followed by a newline. The parent directory must already exist,
     * and any failure is only logged.
     */
    public static void writeJsonToFile(String filepath, JSONObject jsonObj) {
        Path path = Paths.get(filepath);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.append(jsonObj.toJSONString());
            writer.newLine();
        } catch (Exception e) {
            logger.error("Error writing JSON object to file: " + filepath, e);
        }
    }


    /**
     * Array counterpart of the JSONObject overload, with the same truncate, UTF-8 and newline
     * behavior.
     */
    public static void writeJsonToFile(String filepath, JSONArray jsonArray) {
        Path path = Paths.get(filepath);
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            writer.append(jsonArray.toJSONString());
            writer.newLine();
        } catch (Exception e) {
            logger.error("Error writing JSON array to file: " + filepath, e);
        }
    }

    /**
     * Unlike writeJsonToFile, this creates missing parent directories. A failure while creating
     * them throws IOException to the caller, while a failure during the write itself is only
     * logged.
     */
    public static void writeJsonToFileUpdated(String filepath, JSONObject jsonObj) throws IOException {
        logger.debug("Writing file to ->" + jsonObj.toJSONString() + "<- JSON OBJECT " + filepath);
        logger.debug("PATH = " + filepath);

        Path filePath = Paths.get(filepath);

        if (!Files.exists(filePath)) {
            // Create the directory if it doesn't exist
            Files.createDirectories(Paths.get(filepath).toAbsolutePath().getParent());
            Files.createFile(Paths.get(filepath));
        }

        try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
            writer.append(jsonObj.toJSONString());
            writer.newLine();
        } catch (Exception e) {
            logger.error("Error writing updated JSON object to file: " + filepath, e);
        }


    }


    /**
     * Ends with an empty file at path in both branches. createNewFile throws IOException when the
     * parent directory does not exist.
     */
    public static void recreateFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            file.createNewFile();
        } else {
            file.createNewFile();
        }
    }

    /**
     * Copies whatever java.net.URL can open (http, https, file and similar schemes) to
     * localFilePath, creating parent directories and replacing any existing file. All failures are
     * logged, not thrown, so callers cannot tell success from failure by the return.
     */
    public static void saveFile(String localFilePath,String remoteFilePath) {

        try {
            URL url = new URL(remoteFilePath);
            Path localPath = Paths.get(localFilePath);
             Files.createDirectories(localPath.toAbsolutePath().getParent());

            try (InputStream inputStream = url.openStream();
                 FileOutputStream outputStream = new FileOutputStream(localFilePath)) {

                byte[] buffer = new byte[8192];
                int bytesRead;

                // The loop copies in 8192-byte chunks until read returns -1 at the end of the
                // stream. If it fails partway, the bytes already written stay in the local file.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                logger.info("File successfully downloaded from " + remoteFilePath + " to " + localFilePath);
            }
        } catch (IOException e) {
            logger.error("Error downloading file from " + remoteFilePath + " to " + localFilePath, e);
        } catch (Exception e) {
            logger.error("Unexpected error while downloading file", e);
        }
    }




}
