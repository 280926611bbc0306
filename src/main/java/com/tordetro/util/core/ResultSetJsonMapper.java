/*
 * Turns each row of a JDBC ResultSet into a JSONObject keyed by column name and collects the rows
 * in a JSONArray in cursor order. The SQL type of each column picks the getter: integer kinds
 * become Integer or Long, DATE and TIMESTAMP become strings through DateUtil, and unlisted types
 * keep the driver's object. The cursor is read forward to its end.
 */
package com.tordetro.util.core;

import com.tordetro.util.datetime.DateUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class ResultSetJsonMapper {

	private ResultSetJsonMapper() {
		// prevent instantiation
	}

	/**
	 * converts resultset to JSONArray
	 * 
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	public static JSONArray map(ResultSet rs) throws Exception {
		JSONArray json = new JSONArray();
		ResultSetMetaData rsmd = rs.getMetaData();

		while (rs.next()) {
			int numColumns = rsmd.getColumnCount();
			JSONObject obj = new JSONObject();

			// JDBC columns are numbered from 1 to numColumns inclusive, so with 3 columns i takes
			// 1, 2 and 3.
			for (int i = 1; i < (numColumns + 1); i++) {
				// Two columns with the same name share one key, so the later value replaces the
				// earlier one.
				String columnName = rsmd.getColumnName(i);
				Object columnValue = rs.getObject(i);

				// SQL NULL is handled first, because getInt would return 0 and getBoolean false
				// for it.
				if (columnValue == null) {
					obj.put(columnName, null);
					continue; // Skip further processing and move to the next column
				}

				switch (rsmd.getColumnType(i)) {
				case java.sql.Types.INTEGER:
					obj.put(columnName, rs.getInt(i));
					break;

				case java.sql.Types.TINYINT:
					obj.put(columnName, rs.getInt(i));
					break;

				case java.sql.Types.SMALLINT:
					obj.put(columnName, rs.getInt(i));
					break;

				case java.sql.Types.BIGINT:
					obj.put(columnName, rs.getLong(i));
					break;

				case java.sql.Types.FLOAT:
					obj.put(columnName, rs.getFloat(i));
					break;

				case java.sql.Types.DOUBLE:
					obj.put(columnName, rs.getDouble(i));
					break;

				case java.sql.Types.DATE:
					obj.put(columnName, DateUtil.getFormattedStr(rs.getDate(i), "MM/dd/yyyy"));
					break;

				case java.sql.Types.TIMESTAMP:
					// Timestamps use the same date-only pattern as DATE columns.
					obj.put(columnName, DateUtil.getFormattedStr(rs.getTimestamp(i), "MM/dd/yyyy"));
					break;

				case java.sql.Types.VARCHAR:
					obj.put(columnName, rs.getString(i));
					break;

				case java.sql.Types.BOOLEAN:
					obj.put(columnName, rs.getBoolean(i));
					break;

				case java.sql.Types.NVARCHAR:
					obj.put(columnName, rs.getNString(i));
					break;

				case java.sql.Types.BLOB:
					obj.put(columnName, rs.getBlob(i));
					break;

				case java.sql.Types.ARRAY:
					obj.put(columnName, rs.getArray(i));
					break;

				default:					
					obj.put(columnName, rs.getObject(i));
				}
			}
			json.add(obj);
		}
		return json;
	}
}
