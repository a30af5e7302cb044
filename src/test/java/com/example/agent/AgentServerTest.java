package com.example.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the jobs of ../shared/JOBS.md through the controllers against the MariaDB that .ci/run starts.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AgentServerTest {
    private static final String BASE = "/parser/api/agents/leroy/";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void emptyTables() {
        jdbc.update("DELETE FROM links");
        jdbc.update("DELETE FROM agent_html_logs");
    }

    private void insertLinks(int count) {
        for (int i = 0; i < count; i++) {
            jdbc.update("INSERT INTO links(domain, path, type) VALUES ('shop.test', ?, 'PRODUCT')", "/p/" + i);
        }
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    void handsOutAtMostFourLinksAndRecordsThem() throws Exception {
        insertLinks(5);

        mvc.perform(get(BASE + "links/list/agent1/10"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.length()").value(4))
            .andExpect(jsonPath("$[0].domain").value("shop.test"))
            .andExpect(jsonPath("$[0].assignedToIP").value("agent1"));

        assertThat(count("SELECT COUNT(*) FROM agent_html_logs WHERE ip='agent1' AND processed IS NULL")).isEqualTo(4);
        assertThat(count("SELECT COUNT(*) FROM links WHERE assigned_to='agent1' AND assigned IS NOT NULL")).isEqualTo(4);
    }
}
