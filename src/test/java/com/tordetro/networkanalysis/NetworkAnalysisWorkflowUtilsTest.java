/*
 * Checks the static helpers of NetworkAnalysisWorkflowUtils, called the way the network-analysis
 * service calls them. Template variables are filled from the node id, then the row, then the
 * execution config, and JSON parameters are filled the same way on a copy. Loose values are parsed
 * to Boolean, Integer and format text, with null for anything unreadable. File names and path
 * parts are sanitized. Values are written as CSV and JSON, records are counted, and deep copies
 * are checked to share no nested object.
 */
package com.tordetro.networkanalysis;

import static com.tordetro.util.core.NetworkAnalysisWorkflowUtils.*;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

/** The helpers as the network-analysis service calls them. */
class NetworkAnalysisWorkflowUtilsTest {

    /**
     * Parses JSON text and casts it to a JSONObject, so each fixture string here must be a JSON
     * object or the cast fails.
     */
    private static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }

    @Test
    void templateVariablesComeFromTheNodeThenItsRowThenTheExecutionConfig() {
        // The row has its own fiber_node_id "row-id", yet the result uses the node argument n1,
        // and its region north wins over the config's south.
        JSONObject row = json("{\"fiber_node_id\":\"row-id\",\"region\":\"north\",\"price\":\"$1\\\\x\"}");
        JSONObject config = json("{\"region\":\"south\",\"day\":\"2026-01-01\"}");
        // Spaces inside the braces are trimmed, so ${ region } finds region. The price text $1\x
        // is inserted as it stands rather than read as a replacement pattern. ${unknown} stays
        // untouched because no source names it.
        assertThat(replaceTemplateVariables("id='${fiber_node_id}' r='${ region }' d=${day} p=${price} u=${unknown}",
                "n1", row, config, "test"))
                .isEqualTo("id='n1' r='north' d=2026-01-01 p=$1\\x u=${unknown}");
        // the identification query: no node, only execution_config
        assertThat(replaceTemplateVariables("${fiber_node_id}/${region}", null, null, config, "test"))
                .isEqualTo("${fiber_node_id}/south");
        // A null template gives null back, not empty text.
        assertThat(replaceTemplateVariables(null, "n1", row, config, "test")).isNull();
    }

    @Test
    void jsonVariablesAreReplacedInNestedTextsOfACopy() {
        // Placeholders sit at three depths: the top level, inside the tags array, and inside the
        // object within that array. The number 5 is not text and must pass through unchanged.
        JSONObject params = json("{\"node\":\"${fiber_node_id}\",\"limit\":5,\"tags\":[\"${region}\",{\"d\":\"${day}\"}]}");
        // The row is null here, so region and day can only come from the config.
        JSONObject replaced = replaceVariablesInJson(params, "n1", null, json("{\"region\":\"north\",\"day\":\"d1\"}"));
        // The expected value is parsed and written the same way as the result, so both texts come
        // from JSONObjects holding the same keys.
        assertThat(replaced.toJSONString()).isEqualTo(json("{\"node\":\"n1\",\"limit\":5,\"tags\":[\"north\",{\"d\":\"d1\"}]}").toJSONString());
        // The input still holds its placeholder, which shows the replacement worked on a copy and
        // left params as it was.
        assertThat(params.get("node")).isEqualTo("${fiber_node_id}");
        // A null parameter object gives null.
        assertThat(replaceVariablesInJson(null, "n1", null, null)).isNull();
    }

    /**
     * Each helper returns null or a default for unreadable input rather than throwing.
     */
    @Test
    void valuesAreParsedLeniently() {
        // Case is ignored in boolean text, and a Boolean object is taken as is.
        assertThat(parseBoolean("TRUE")).isTrue();
        assertThat(parseBoolean(false)).isFalse();
        // Only true or false text is read; yes gives null rather than false, so an unreadable flag
        // stays distinct from a false one.
        assertThat(parseBoolean("yes")).isNull();
        assertThat(parseBoolean(null)).isNull();
        assertThat(parseInteger("42")).isEqualTo(42);
        // A Long is narrowed to Integer; text that is no number, and null, both give null.
        assertThat(parseInteger(7L)).isEqualTo(7);
        assertThat(parseInteger("abc")).isNull();
        assertThat(parseInteger(null)).isNull();
        // Null becomes empty text.
        assertThat(safeString(null)).isEmpty();
        // The format is trimmed and lower-cased; parquet is not accepted and falls back to json.
        assertThat(normalizeOutputFormat(" CSV ")).isEqualTo("csv");
        assertThat(normalizeOutputFormat("parquet")).isEqualTo("json");
        // A Map is turned into a JSONObject and a List into a JSONArray; plain text is no map, so
        // asJsonObject gives null.
        assertThat(asJsonObject(Map.of("a", 1))).containsEntry("a", 1);
        assertThat(asJsonArray(List.of(1, 2))).hasSize(2);
        assertThat(asJsonObject("text")).isNull();
    }

    @Test
    void fileNamesAndPathPartsStayInsideTheirFolder() {
        // The space in the node name becomes an underscore, and the name, template id and format
        // join as name_id.format.
        assertThat(buildNodeOutputFileName("kpi csv", "t1", "csv")).isEqualTo("kpi_csv_t1.csv");
        // A blank name is dropped along with its separator, leaving t1.json; with a null name and
        // an empty id, the file is named template.json.
        assertThat(buildNodeOutputFileName(" ", "t1", "json")).isEqualTo("t1.json");
        assertThat(buildNodeOutputFileName(null, "", "json")).isEqualTo("template.json");
        // Slashes become underscores, so the part cannot leave its folder, while dots stay.
        assertThat(sanitizePathPart("../etc/passwd")).isEqualTo(".._etc_passwd");
        // A bare .. and null both become unknown.
        assertThat(sanitizePathPart("..")).isEqualTo("unknown");
        assertThat(sanitizePathPart(null)).isEqualTo("unknown");
    }

    @Test
    void valuesAreWrittenAsCsvAndJsonAndCounted() throws Exception {
        // A value with a comma or quote is wrapped in quotes and each inner quote doubled: a,"b"
        // becomes "a,""b""".
        assertThat(escapeCsv("a,\"b\"")).isEqualTo("\"a,\"\"b\"\"\"");
        // Line breaks also force quoting, and the CR LF is kept as it is inside the quotes.
        assertThat(escapeCsv("line\r\nnext")).isEqualTo("\"line\r\nnext\"");
        assertThat(escapeCsv(null)).isEmpty();
        // A byte array becomes a single text value.
        assertThat(normalizeToJsonSimple(new byte[] {1, 2})).isEqualTo("AQI=");
        // An Object array becomes a JSON array; the Long is kept, and the SQL date is written as
        // its ISO text.
        assertThat(normalizeToJsonSimple(new Object[] {1L, java.sql.Date.valueOf("2026-01-02")}))
                .isEqualTo(JSONValue.parse("[1,\"2026-01-02\"]"));
        // Maps and lists nest into JSONObject and JSONArray, so the result equals the parsed
        // expectation.
        assertThat(normalizeToJsonSimple(Map.of("k", List.of("v")))).isEqualTo(json("{\"k\":[\"v\"]}"));
        // The count is the array size, zero for an empty object or null, and one for a plain value
        // such as "x".
        assertThat(resolveRecordCount(JSONValue.parse("[1,2,3]"))).isEqualTo(3);
        assertThat(resolveRecordCount(new JSONObject())).isZero();
        assertThat(resolveRecordCount("x")).isEqualTo(1);
        assertThat(resolveRecordCount(null)).isZero();
    }

    @Test
    @SuppressWarnings("unchecked")
    void deepCopiesShareNoNestedObject() {
        // The test then changes the copy's nested fields object and the object inside its list.
        // The original's unchanged text shows the copy shares neither of them.
        JSONObject s3 = json("{\"url\":\"u\",\"fields\":{\"key\":\"k/${filename}\"},\"list\":[{\"a\":1}]}");
        JSONObject copy = deepCopy(s3);
        ((JSONObject) copy.get("fields")).put("key", "k/x.json");
        ((JSONObject) ((JSONArray) copy.get("list")).get(0)).put("a", 2);
        assertThat(s3.toJSONString()).isEqualTo(json("{\"url\":\"u\",\"fields\":{\"key\":\"k/${filename}\"},\"list\":[{\"a\":1}]}").toJSONString());
        // Copying null gives null.
        assertThat(deepCopy(null)).isNull();
    }
}
