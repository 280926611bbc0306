/*
 * Holds three SQL query templates: a ProfileQueries group, a sample query and a base-table profile
 * query. They round-trip through a JSON object. Static helpers fill the placeholder tokens in such
 * templates, such as $CHANGEME$ for the column and $CHANGEMETABLE$ for the table. getUpdatedQuery
 * substitutes names, and getUpdatedHistogramQuery builds bucketed histogram queries. Date columns
 * go to getHistogramDateColumnQuery, while numeric ranges get a rounded bucket width. Both
 * histogram paths return an empty string when the bounds cannot form a histogram.
 */
package com.tordetro.rule;

import com.tordetro.model.ref.RefQueryType;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.datetime.DateUtil;

import java.util.List;
import java.util.Objects;

import net.snowflake.client.jdbc.internal.amazonaws.util.CollectionUtils;

import org.json.simple.JSONObject;

public class TemplateQueries {

    private ProfileQueries profileQueries;
    private String sampleQuery;
    private String baseTableProfile;

    public TemplateQueries(ProfileQueries profileQueries, String sampleQuery, String baseTableProfile) {
        this.profileQueries = profileQueries;
        this.sampleQuery = sampleQuery;
        this.baseTableProfile = baseTableProfile;
    }



    /**
     * Reads the keys "profile", "sample_query" and "base_table_profile". A missing string key
     * leaves its field null, and the profile object is handed to ProfileQueries as found.
     */
    public TemplateQueries(JSONObject templateQueries) {
        JSONObject profileJson = (JSONObject) templateQueries.get("profile");
        this.profileQueries = new ProfileQueries(profileJson);
        this.sampleQuery =  Objects.toString(templateQueries.get("sample_query"), null);
        this.baseTableProfile = Objects.toString(templateQueries.get("base_table_profile"), null);
    }

    /**
     * Writes the same three keys the JSON constructor reads, so the result can rebuild an equal
     * instance; profileQueries must be non-null here.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("profile", this.profileQueries.toJSON());
        json.put("sample_query", this.sampleQuery);
        json.put("base_table_profile", this.baseTableProfile);
        return json;
    }

    /**
     * A null colName leaves the column tokens untouched, and a null tableName leaves
     * $CHANGEMETABLE$ in place.
     */
    public static String getUpdatedQuery(String query, String tableName, String colName,List<ColumnDetail> columns) {
        if (null != colName) {
            // "*" with known columns becomes an explicit list for $COLNAMES$, where masked columns
            // are replaced by a literal. For example, a masked a and a plain b give "'XXX' as
            // a,b", while $CHANGEME$ still receives "*".
            if (colName.equals("*") && !CollectionUtils.isNullOrEmpty(columns)) {
                StringBuilder columnNames = new StringBuilder();
                for(ColumnDetail column : columns) {
                    if(column.getIsColumnMasked()) {
                        columnNames.append("'XXX' as " + column.getColName() + ",");
                    } else {
                        columnNames.append(column.getColName() + ",");
                    }
                }
                // Drops the trailing comma; the non-empty check above guarantees at least one was
                // appended.
                columnNames.deleteCharAt(columnNames.length() - 1);
                query = query.replace("$COLNAMES$", columnNames.toString());
                query = query.replace("$CHANGEME$", colName);
            } else {
                query = query.replace("$CHANGEME$", colName);
                query = query.replace("$COLNAMES$", colName);
            }
        }
        if (null != tableName) {
            query = query.replace("$CHANGEMETABLE$", tableName);
        }
        return query;
    }

    public static String getUpdatedHistogramQuery(Object query, String queryType, String tableName, String colName, String minValue, String maxValue)
    {
    	// The query may be a plain template or a JSONObject of templates; null becomes "" and
    	// returns early.
    	String updatedQuery = Objects.toString(query, "");
    	if(StringUtils.isNullOrEmpty(updatedQuery)) return "";
    	if(RefQueryType.isDateProfileQuery(queryType) && StringUtils.isNotNullOrEmpty(maxValue) && StringUtils.isNotNullOrEmpty(minValue)) {
    		// Passes the raw object rather than its string form, so a JSONObject of per-span
    		// templates can be selected.
    		updatedQuery = getHistogramDateColumnQuery(query, minValue, maxValue, colName, tableName);
    	}else if(StringUtils.isNotNullOrEmpty(maxValue) && StringUtils.isNotNullOrEmpty(minValue) && !minValue.equalsIgnoreCase(maxValue)) {
    		Double vInterval = 1.0;
	
	    		//  Get the Range of Values and round to a sensible range
	    		vInterval = Double.valueOf(maxValue)-Double.valueOf(minValue);
	    		// Example with min 3 and max 250: the range is 247 and floor(log10) is 2, so the
	    		// factor is 10. The bucket width is ceil(12.35/10)*10 = 20, and the rounded
	    		// minimum is floor(3/20)*20 = 0.
	    		double vRoundFactor = Math.pow(10, Math.floor(Math.log10(vInterval))-1);
	    		double vRoundInterval = Math.ceil((vInterval/20)/vRoundFactor)*vRoundFactor;
	    		double vRoundMinValue = Math.floor((Double.valueOf(minValue)/vRoundInterval))*vRoundInterval;
	    		
	    		//Initialize the query with intervals
	    		updatedQuery = updatedQuery.replace("$CHANGEME$", colName).replace("$CHANGEMETABLE$", tableName);
	    		updatedQuery = updatedQuery.replace("$CHANGEMEMINVAL$", minValue).replace("$CHANGEMEMAXVAL$", maxValue);
	    		// The interval token gets the raw range, not the rounded width, and the bucket
	    		// count is fixed at 10.
	    		updatedQuery = updatedQuery.replaceAll("\\$CHANGEMEINTERVAL\\$", String.valueOf(vInterval));
	    		updatedQuery = updatedQuery.replaceAll("\\$CHANGEMEBUCKETS\\$", "10");
	    		updatedQuery = updatedQuery.replaceAll("\\$CHANGEMEROUNDMINVAL\\$", String.valueOf(vRoundMinValue));
	    		updatedQuery = updatedQuery.replaceAll("\\$CHANGEMEROUNDINTERVAL\\$", String.valueOf(vRoundInterval));
    	} else {
    		// Missing bounds, or equal numeric bounds, yield no query.
    		updatedQuery = "";
    	}
    	return updatedQuery;
    
    	
    }
    
    public static String getHistogramDateColumnQuery(Object histoGramQuery, String min_value, String max_value,String colName, String tableName) {
    	// The day span between the bounds selects the granularity or the interval below.
    	long diffInDays = DateUtil.getDifferenceDays(min_value, max_value);
    	long CHANGEMEINTERVAL =1;
    	String updatedHistogramQuery =String.valueOf(histoGramQuery) ;
    	 if (histoGramQuery instanceof JSONObject) {
    		JSONObject histogramQueryJson = (JSONObject) histoGramQuery;
            // Spans up to 1 day use HLY, up to 30 use DLY, up to 60 use WLY, up to 730 use MLY and
            // up to 1460 use QLY. Anything else, including a negative span, uses YLY. An absent
            // key yields the text "null".
            if (0 <= diffInDays && diffInDays <= 1) {
	    		updatedHistogramQuery =String.valueOf(histogramQueryJson.get("HLY")) ;
	    		 
	        } else if (1 < diffInDays && diffInDays <= 30) {
	        	updatedHistogramQuery =String.valueOf(histogramQueryJson.get("DLY")) ;
	        } else if (30 < diffInDays && diffInDays <= 60) {
	        	updatedHistogramQuery =String.valueOf(histogramQueryJson.get("WLY")) ;
	        } else if (60 < diffInDays && diffInDays <= 730) {
	        	updatedHistogramQuery =String.valueOf(histogramQueryJson.get("MLY")) ;
	        } else if (730 < diffInDays && diffInDays <= 1460) {
	        	updatedHistogramQuery =String.valueOf(histogramQueryJson.get("QLY")) ;
	        } else {
	        	updatedHistogramQuery =String.valueOf(histogramQueryJson.get("YLY")) ;
	        }
            updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEME$", colName).replace("$CHANGEMETABLE$", tableName);
	 	
    	 }else {
    		    // Equal bounds give an empty query. Otherwise the interval is the span divided by
    		    // 10, but at least 1: 95 days gives 9, and 5 days gives 1.
    		    if(!min_value.equalsIgnoreCase(max_value)) {
    		      CHANGEMEINTERVAL =  Math.max(CHANGEMEINTERVAL, (diffInDays)/10);
    		    updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEME$", colName).replace("$CHANGEMETABLE$", tableName);
   	    		updatedHistogramQuery = updatedHistogramQuery.replaceAll("\\$CHANGEMEMINVAL\\$", min_value).replaceAll("\\$CHANGEMEMAXVAL\\$", max_value);
   	    		updatedHistogramQuery = updatedHistogramQuery.replaceAll("\\$CHANGEMEINTERVAL\\$", String.valueOf(CHANGEMEINTERVAL));
   	    		updatedHistogramQuery = updatedHistogramQuery.replaceAll("\\$CHANGEMEBUCKETS\\$", "10"); 
    		    } else {
    		    	updatedHistogramQuery = "";
    		    }
    	    }
		return updatedHistogramQuery;
    }

    public ProfileQueries getProfileQueries() {
        return this.profileQueries;
    }

    public void setProfileQueries(ProfileQueries profileQueries) {
        this.profileQueries = profileQueries;
    }

    public String getSampleQuery() {
        return this.sampleQuery;
    }

    public void setSampleQuery(String sampleQuery) {
        this.sampleQuery = sampleQuery;
    }

    public String getBaseTableProfile() {
        return this.baseTableProfile;
    }

    public void setBaseTableProfile(String baseTableProfile) {
        this.baseTableProfile = baseTableProfile;
    }
}
