/*
 * Reads a JDBC cursor into JSON rows, capped at a limit, and records whether the cursor ran out.
 * read first derives normalized column names from the metadata and throws SQLException on a
 * missing, duplicate or insufficient column set. It then pulls rows until the limit is reached.
 * The rows, columns and exhausted flag it returns match the inputs ScanArtifactBuilder's scan
 * overload checks.
 */
package com.tordetro.services.smartscan;

import com.tordetro.util.core.NetworkAnalysisWorkflowUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Cursor-complete SmartScan JDBC result reader. */
public final class ScanJdbcReader {
    private ScanJdbcReader() {
    }

    /**
     * exhausted is true only when next() returned false before the limit was reached.
     */
    public record Result(JSONArray rows, List<JSONObject> columns, boolean exhausted) {
    }

    public static Result read(ResultSet rs, int resultLimit) throws SQLException {
        if (rs == null || resultLimit <= 0) {
            throw new SQLException("normal scan requires a result cursor and positive limit");
        }
        ResultSetMetaData meta = rs.getMetaData();
        if (meta == null || meta.getColumnCount() <= 0) {
            throw new SQLException("normal scan column metadata is missing");
        }
        int columnCount = meta.getColumnCount();
        List<JSONObject> columns = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // The label is preferred over the column name, then stripped and lowercased, the same
        // normalization validScanColumns applies.
        for (int index = 1; index <= columnCount; index++) {
            String label = meta.getColumnLabel(index);
            if (label == null || label.isBlank()) {
                label = meta.getColumnName(index);
            }
            if (label == null || label.isBlank()) {
                throw new SQLException("normal scan column name is missing");
            }
            String normalizedLabel = label.strip().toLowerCase(Locale.ROOT);
            if (!seen.add(normalizedLabel)) {
                throw new SQLException("normal scan column names are ambiguous");
            }
            columnNames.add(normalizedLabel);
            columns.add(ScanArtifactBuilder.buildColumnMetadata(
                    normalizedLabel, meta.getColumnTypeName(index)));
        }
        // Without both required columns no row is read at all.
        if (!seen.containsAll(Set.of("entity_key", "priority"))) {
            throw new SQLException("normal scan required columns are missing");
        }

        JSONArray rows = new JSONArray();
        // The loop stops once the limit is reached without calling next() again. With a limit of 2
        // and exactly 2 rows, both are read and exhausted is false.
        while (rows.size() < resultLimit) {
            if (!rs.next()) {
                return new Result(rows, columns, true);
            }
            JSONObject row = new JSONObject();
            for (int index = 1; index <= columnCount; index++) {
                Object value = rs.getObject(index);
                // Values are converted by normalizeToJsonSimple and keyed by the normalized column
                // name at the same index.
                row.put(columnNames.get(index - 1), NetworkAnalysisWorkflowUtils.normalizeToJsonSimple(value));
            }
            rows.add(row);
        }
        return new Result(rows, columns, false);
    }
}
