/*
 * Checks that workflow source configs given as JSON come out as the right typed connection config.
 * `read` passes the input through `WorkflowSourceConfigSanitizer.normalize`, maps each entry to a
 * `WorkflowSourceConfig` and converts it with `toBaseConnectionConfig`. The first test checks the
 * type and fields of each result. The second builds `WorkflowSourceConfig` objects directly to
 * check the fallback when no source type is set.
 */
package com.tordetro.workflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.tordetro.model.connection.BaseConnectionConfig;
import com.tordetro.model.connection.GenericWorkflowSourceConfig;
import com.tordetro.model.connection.PostgreSqlConnectionConfig;
import com.tordetro.model.connection.RestConnectionConfig;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.WorkflowSourceConfig;
import com.tordetro.workflow.util.WorkflowSourceConfigSanitizer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** Workflow source configs, as the sanitizer normalises them, read into their typed connection configs. */
class WorkflowSourceConfigTest {

    /**
     * Each entry that `normalize` yields is cast to `JSONObject`, so `normalize` must give
     * `JSONObject` entries. The list keeps their order, so the tests can index the results by
     * position.
     */
    static List<BaseConnectionConfig> read(Object sourceConfigs) throws Exception {
        List<BaseConnectionConfig> configs = new ArrayList<>();
        for (Object entry : WorkflowSourceConfigSanitizer.normalize(sourceConfigs)) {
            configs.add(JsonObjectMapperUtil.getObjectFromJsonObject((JSONObject) entry, WorkflowSourceConfig.class)
                    .toBaseConnectionConfig());
        }
        return configs;
    }

    @Test
    void restGenericAndDatabaseSourcesAreRead() throws Exception {
        // The four entries cover a REST source with login auth, a source keyed by `src_id` with
        // only a url, a database source with `db_type` PSQ, and a source with an empty
        // `source_type` and only `auth_info`. The casts and asserts below show that `src_id`
        // becomes the source id and that the empty type still yields a `RestConnectionConfig`.
        List<BaseConnectionConfig> configs = read("""
            [{"source_id": "r1", "domain": "http://api.example", "auth_info": {"auth_type": "LOGIN", "login_url": "http://api.example/login"}},
             {"src_id": "g1", "url": "http://files.example"},
             {"source_id": "p1", "db_type": "PSQ", "host": "db.example", "db_name": "sales"},
             {"source_id": "r2", "source_type": "", "auth_info": {"auth_type": "BEARER"}}]
            """);
        assertThat(configs.get(0)).isInstanceOf(RestConnectionConfig.class);
        assertThat(((RestConnectionConfig) configs.get(0)).getDomain()).isEqualTo("http://api.example");
        assertThat(((RestConnectionConfig) configs.get(0)).getAuthInfo().getLoginUrl()).isEqualTo("http://api.example/login");
        assertThat(configs.get(1)).isInstanceOf(GenericWorkflowSourceConfig.class);
        assertThat(configs.get(1).getSourceId()).isEqualTo("g1");
        assertThat(((GenericWorkflowSourceConfig) configs.get(1)).getString("url")).isEqualTo("http://files.example");
        assertThat(configs.get(2)).isInstanceOf(PostgreSqlConnectionConfig.class);
        assertThat(((PostgreSqlConnectionConfig) configs.get(2)).getHost()).isEqualTo("db.example");
        assertThat(((RestConnectionConfig) configs.get(3)).getAuthInfo().getAuthType()).isEqualTo("BEARER");
    }

    @Test
    void sourcesWithoutTypeAreReadByTheirShape() throws Exception {
        // With no source type set, a domain alone is enough to give a `RestConnectionConfig`,
        // while an object with only a source id falls back to `GenericWorkflowSourceConfig`.
        WorkflowSourceConfig rest = new WorkflowSourceConfig();
        rest.setDomain("http://api.example");
        assertThat(rest.toBaseConnectionConfig()).isInstanceOf(RestConnectionConfig.class);
        WorkflowSourceConfig other = new WorkflowSourceConfig();
        other.setSourceId("x1");
        assertThat(other.toBaseConnectionConfig()).isInstanceOf(GenericWorkflowSourceConfig.class);
    }
}
