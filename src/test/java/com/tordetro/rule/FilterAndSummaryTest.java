/*
 * Runs the post-execution filter and the summary aggregates over four fixed order rows. One row
 * has a recent date, one an older date, one a null date, and one a non-numeric amount. Each filter
 * test builds a Node around its criteria JSON, applies it, and compares the Order_ID values of the
 * rows kept, in row order.
 */
package com.tordetro.rule;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.rule.filter.PostExecutionFilterApplier;

import java.time.LocalDate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** The post-execution filters and the summary aggregates that the rules apply to their rows. */
class FilterAndSummaryTest {

    /**
     * Dates are set relative to today, so the 7-day relative filter always keeps A-1 (2 days ago)
     * and drops B-2 (20 days ago).
     */
    static final JSONArray ROWS = (JSONArray) JSONValue.parse("[{\"Order_ID\":\"A-1\",\"amount\":\"50\",\"day\":\"" + LocalDate.now().minusDays(2) + "\"},"
            + "{\"Order_ID\":\"B-2\",\"amount\":\"150\",\"day\":\"" + LocalDate.now().minusDays(20) + "\"},"
            + "{\"Order_ID\":\"A-3\",\"amount\":\"250\",\"day\":null},{\"Order_ID\":\"C-4\",\"amount\":\"x\",\"day\":\"2020-01-01\"}]");

    /**
     * Wraps the criteria in a node with apply_post_exec_filter set as the text "true" and returns
     * the rows that pass.
     */
    static JSONArray filter(String criteria) {
        Node node = new Node((JSONObject) JSONValue.parse("{\"rule_id\":\"F\",\"apply_post_exec_filter\":\"true\",\"post_exec_filter\":" + criteria + "}"));
        return PostExecutionFilterApplier.apply(node, ROWS, null);
    }

    /**
     * Joins the Order_ID values with spaces, which gives a readable expected text.
     */
    static String ids(JSONArray rows) {
        StringBuilder ids = new StringBuilder();
        rows.forEach(r -> ids.append(((JSONObject) r).get("Order_ID")).append(' '));
        return ids.toString().trim();
    }

    /**
     * First case: the criteria are listed as 2 then 1 but joined by criteria_id. a-* on "[Src
     * Order Id]" matches A-1 and A-3 with case ignored. BTW with reversed limits 200 and 100 keeps
     * B-2 (150). Second case: only A-1 falls within 7 days. Third case: GTH 100 keeps B-2 and A-3,
     * drops C-4's "x", and OR with INC "c-" adds C-4.
     */
    @Test
    void criteriaJoinInOrderAndConditionsMatchByTypeAndLooseName() {
        // (wildcard A-* on "[Src Order Id]") OR (amount between 200 and 100, limits in either order)
        assertThat(ids(filter("[{\"criteria_id\":2,\"condition\":[{\"field_name\":\"amount\",\"field_type\":\"NUM\",\"filter_oper\":\"BTW\","
                + "\"limit1_value\":\"200\",\"limit2_value\":\"100\"}]},{\"criteria_id\":1,\"next_operator\":\"OR\",\"condition\":"
                + "[{\"field_name\":\"[Src Order Id]\",\"filter_oper\":\"WCM\",\"limit1_value\":\"a-*\"}]}]"))).isEqualTo("A-1 B-2 A-3");
        // within the last 7 days, as a relative date
        assertThat(ids(filter("{\"condition\":[{\"field_name\":\"day\",\"field_type\":\"DATE\",\"filter_oper\":\"GTE\","
                + "\"datestype\":\"REL\",\"limit1_value\":\"7\"}]}"))).isEqualTo("A-1");
        // a text value is no number: excluded by GTH, and the two conditions joined by OR
        assertThat(ids(filter("[{\"condition\":[{\"field_name\":\"amount\",\"field_type\":\"NUM\",\"filter_oper\":\"GTH\",\"limit1_value\":\"100\","
                + "\"next_operation\":\"OR\",\"condition_order\":1},{\"field_name\":\"order_id\",\"filter_oper\":\"INC\",\"values_list\":[\"c-\"],"
                + "\"condition_order\":2}]}]"))).isEqualTo("B-2 A-3 C-4");
    }

    @Test
    void summarySkipsTextAndUnknownFunctions() {
        // Amounts 50, 150, 250 and "x" give an avg of 450/3 = 150.0 and a max of 250.0, with "x"
        // skipped. There are 4 distinct order ids. day has 3 non-null values.
        JSONArray summary = SummaryCalculator.calculateSummary((JSONObject) JSONValue.parse("{\"cols_config\":["
                + "{\"col_name\":\"AMOUNT\",\"agg_func\":\"avg\"},{\"col_name\":\"amount\",\"agg_func\":\"MAX\"},"
                + "{\"col_name\":\"order_id\",\"agg_func\":\"COUNTD\"},{\"col_name\":\"day\",\"agg_func\":\"COUNT\"},"
                + "{\"col_name\":\"amount\",\"agg_func\":\"MEDIAN\"}]}"), ROWS);
        // MEDIAN gives no entry at all, and the col_name keeps the case it was given in, AMOUNT.
        assertThat(summary.toJSONString()).isEqualTo("[{\"col_name\":\"AMOUNT\",\"value\":150.0},{\"col_name\":\"amount\",\"value\":250.0},"
                + "{\"col_name\":\"order_id\",\"value\":4},{\"col_name\":\"day\",\"value\":3}]");
    }
}
