/*
 * Keeps a fixed lookup from upper-case SQL column type names, drawn from several database
 * dialects, to short category codes such as "NUM", "STR", "BOL", "BLB", "DTE" and "DTM". Each call
 * to getDatatypeMap builds and returns a new JSONObject, so a caller can change its map without
 * affecting other callers. Keys are compared as exact strings, so case and any precision suffix
 * must match.
 */
package com.tordetro.util.core;

import org.json.simple.JSONObject;

public class DefaultDatatypeMap {
	
	/**
	 * JSONObject extends a raw HashMap, so each put is an unchecked call.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject  getDatatypeMap() {
		JSONObject datatypeMap = new JSONObject();
		
		datatypeMap.put("BIT", "BOL");
		datatypeMap.put("INT", "NUM");
		datatypeMap.put("XML", "BLB");
		datatypeMap.put("BLOB", "BLB");
		datatypeMap.put("BOOL", "BOL");
		datatypeMap.put("CHAR", "STR");
		datatypeMap.put("CLOB", "BLB");
		datatypeMap.put("DATE", "DTE");
		datatypeMap.put("TEXT", "STR");
		datatypeMap.put("TIME", "DTE");
		datatypeMap.put("FLOAT", "NUM");
		datatypeMap.put("MONEY", "NUM");
		datatypeMap.put("NCHAR", "STR");
		datatypeMap.put("BIGINT", "NUM");
		datatypeMap.put("DOUBLE", "NUM");
		datatypeMap.put("NUMBER", "NUM");
		datatypeMap.put("BOOLEAN", "BOL");
		datatypeMap.put("DECIMAL", "NUM");
		datatypeMap.put("FLOAT64", "NUM");
		datatypeMap.put("INTEGER", "NUM");
		datatypeMap.put("NUMERIC", "NUM");
		datatypeMap.put("TINYINT", "NUM");
		datatypeMap.put("VARCHAR", "STR");
		datatypeMap.put("DATETIME", "DTE");
		datatypeMap.put("LONGBLOB", "BLB");
		datatypeMap.put("NVARCHAR", "STR");
		datatypeMap.put("SMALLINT", "NUM");
		datatypeMap.put("VARCHAR2", "STR");
		datatypeMap.put("DATETIME2", "DTE");
		datatypeMap.put("GEOGRAPHY", "STR");
		datatypeMap.put("TIMESTAMP", "DTE");
		datatypeMap.put("VARBINARY", "BLB");
		datatypeMap.put("SMALLMONEY", "NUM");
		datatypeMap.put("HIERARCHYID", "STR");
		// Names with a precision are separate exact keys; "TIMESTAMP(3)", for instance, has no
		// entry.
		datatypeMap.put("TIMESTAMP(6)", "DTE");
		datatypeMap.put("TIMESTAMP(9)", "DTE");
		datatypeMap.put("SMALLDATETIME", "DTE");
		datatypeMap.put("DOUBLE PRECISION", "NUM");
		datatypeMap.put("UNIQUEIDENTIFIER", "STR");
		datatypeMap.put("CHARACTER VARYING","STR");
		// The six timezone-qualified timestamp names below map to "DTM", while TIMESTAMP and the
		// other date and time names above map to "DTE".
		datatypeMap.put("TIMESTAMPLTZ","DTM");
		datatypeMap.put("TIMESTAMPNTZ","DTM");
		datatypeMap.put("TIMESTAMPTZ","DTM");
		datatypeMap.put("TIMESTAMP_LTZ","DTM");
		datatypeMap.put("TIMESTAMP_NTZ","DTM");
		datatypeMap.put("TIMESTAMP_TZ","DTM");

		return datatypeMap;
	}

}
