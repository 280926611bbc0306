/*
 * Appends optional parameters to a URL-style connection string as query parameters. They come
 * either from a JSON array string of {"key","value"} objects or from a Properties object. A null
 * paramObj, or any other type, returns the input unchanged.
 */
package com.tordetro.dataSource;

import com.tordetro.logger.CustomLogger;

import java.util.Objects;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ParameterAppender {
  private static final CustomLogger logger = CustomLogger.getLogger(ParameterAppender.class);
    
    public String processOptionalParams(String connectionString, Object paramObj) {
        if (paramObj == null) {
            return connectionString;
        }
        
        StringBuilder result = new StringBuilder(connectionString);
        
        try {
		    boolean isFirst = !connectionString.contains("?");

            if (paramObj instanceof String) {                
                JSONArray optionalParams = (JSONArray) new JSONParser().parse((String) paramObj);
                
                for (Object param : optionalParams) {
                    JSONObject paramJson = (JSONObject) param;
                    String key = Objects.toString(paramJson.get("key"), null);
                    String value = Objects.toString(paramJson.get("value"), null);
                    // Pairs with a null or empty key or value are skipped and do not use up the
                    // "?" separator.
                    if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                        result.append(isFirst ? "?" : "&");
                        result.append(key).append("=").append(value);
                        isFirst = false;
                    }
                }
            } else if (paramObj instanceof Properties) {
                Properties props = (Properties) paramObj;
                
                // stringPropertyNames returns a Set, so the order of the appended pairs is not
                // fixed.
                for (String key : props.stringPropertyNames()) {
                    String value = props.getProperty(key);
                    if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {                        
                        result.append(isFirst ? "?" : "&");
                        result.append(key).append("=").append(value);
                        isFirst = false;
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return result.toString();
    }
}
