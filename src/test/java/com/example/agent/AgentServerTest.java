/*
 * Spring Boot integration tests that drive the agent endpoints through MockMvc and check the
 * results directly in the links and agent_html_logs tables through JdbcTemplate. Each test seeds
 * rows with the insert helpers, calls one or more endpoints under BASE, then asserts on the
 * returned JSON, the headers or the table contents. Both tables are emptied before every test, and
 * the concurrency test also empties them at the start of each round, so no assertion sees rows
 * left by another test. The tests cover hand-out limits and time windows, release, vendor-code
 * links, HTML storage, and the CSV, JSON and throughput reports.
 */
package com.example.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.closeTo;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the jobs of ../shared/JOBS.md through the controllers against the MariaDB that .ci/run starts.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AgentServerTest {
    private static final String BASE = "/parser/api/agents/leroy/";
    /**
     * A fixed midnight base makes report times exact; for example, plusHours(14) prints as
     * T14:00:00.
     */
    private static final LocalDateTime MARCH_5 = LocalDateTime.of(2026, 3, 5, 0, 0);

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Runs before each test, so the counts and ids asserted below see only rows that the test
     * itself inserts.
     */
    @BeforeEach
    void emptyTables() {
        jdbc.update("DELETE FROM links");
        jdbc.update("DELETE FROM agent_html_logs");
    }

    /**
     * Every link gets domain shop.test; a null assigned leaves the link free for hand-out in the
     * tests below.
     */
    private void insertLink(String path, String type, String data, LocalDateTime updated, LocalDateTime assigned) {
        jdbc.update("INSERT INTO links(domain, path, type, data, updated, assigned) VALUES ('shop.test', ?, ?, ?, ?, ?)",
            path, type, data, updated, assigned);
    }

    private void insertLinks(int count) {
        for (int i = 0; i < count; i++) {
            // These are fresh PRODUCT links at paths /p/0, /p/1 and so on, with no data, no
            // updated time and no assignment.
            insertLink("/p/" + i, "PRODUCT", null, null, null);
        }
    }

    /**
     * Each row uses link 0 with a fixed host and type; a null processed marks the row as still
     * open, which is what openRows counts.
     */
    private void insertAgentRow(String ip, LocalDateTime assigned, LocalDateTime processed, String path) {
        jdbc.update("INSERT INTO agent_html_logs(ip, assigned, host, link, path, type, processed) "
            + "VALUES (?, ?, 'shop.test', 0, ?, 'PRODUCT', ?)", ip, assigned, path, processed);
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * Open means processed IS NULL; both the hand-out cap and release act on these rows.
     */
    private int openRows(String ip) {
        return count("SELECT COUNT(*) FROM agent_html_logs WHERE ip=? AND processed IS NULL", ip);
    }

    @Test
    void handsOutAtMostFourLinksAndRecordsThem() throws Exception {
        // Five free links and a request for ten yield only four, so a hand-out is capped at four
        // per agent; each link handed out gets an open log row and is marked as assigned to the
        // agent in links.
        insertLinks(5);

        mvc.perform(get(BASE + "links/list/agent1/10"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.length()").value(4))
            .andExpect(jsonPath("$[0].domain").value("shop.test"))
            .andExpect(jsonPath("$[0].assignedToIP").value("agent1"));

        assertThat(openRows("agent1")).isEqualTo(4);
        assertThat(count("SELECT COUNT(*) FROM links WHERE assigned_to='agent1' AND assigned IS NOT NULL")).isEqualTo(4);
    }

    @Test
    void handOutGivesOnlyTheShortfallAndNothingToAFullAgent() throws Exception {
        // One open row already held leaves room for 4 - 1 = 3; the second call finds four open
        // rows and returns none, even though two links are still free.
        insertAgentRow("agent1", LocalDateTime.now(), null, "/held");
        insertLinks(5);

        mvc.perform(get(BASE + "links/list/agent1/10")).andExpect(jsonPath("$.length()").value(3));
        mvc.perform(get(BASE + "links/list/agent1/10")).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void handOutFirstDropsOpenRowsOlderThanAMinute() throws Exception {
        // Four open rows aged two minutes plus i seconds would fill the cap; getting one link back
        // shows they were dropped first, and openRows of 1 shows that only the new row remains.
        for (int i = 0; i < 4; i++) {
            insertAgentRow("agent1", LocalDateTime.now().minusMinutes(2).minusSeconds(i), null, "/stale");
        }
        insertLinks(1);

        mvc.perform(get(BASE + "links/list/agent1/10")).andExpect(jsonPath("$.length()").value(1));
        assertThat(openRows("agent1")).isEqualTo(1);
    }

    @Test
    void handOutSkipsLinksAssignedUnderFiveMinutesAgo() throws Exception {
        // /recent was assigned two minutes ago, inside the five-minute window, so only /old,
        // assigned ten minutes ago, is handed out.
        insertLink("/recent", "PRODUCT", null, null, LocalDateTime.now().minusMinutes(2));
        insertLink("/old", "PRODUCT", null, null, LocalDateTime.now().minusMinutes(10));

        mvc.perform(get(BASE + "links/list/agent1/10"))
            .andExpect(jsonPath("$.length()").value(1))
            .andExpect(jsonPath("$[0].path").value("/old"));
    }

    @Test
    void twoAgentsPollingAtOnceGetDifferentLinks() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The window between two hand-outs is narrow, so it is tried over many rounds.
        for (int round = 0; round < 30; round++) {
            emptyTables();
            insertLinks(8);
            // The barrier releases both threads together; await returns the arrival index, 1 for
            // the first thread and 0 for the last, so the two requests come from agent1 and
            // agent0.
            CyclicBarrier start = new CyclicBarrier(2);
            // Each agent asks for four links, and the ids are pulled from the JSON reply.
            Callable<List<Integer>> poll = () -> JsonPath.read(mvc.perform(get(BASE + "links/list/agent" + start.await() + "/4"))
                .andReturn().getResponse().getContentAsString(), "$[*].id");
            List<Integer> ids = new ArrayList<>();
            for (Future<List<Integer>> answer : pool.invokeAll(List.of(poll, poll))) {
                ids.addAll(answer.get());
            }
            // Eight ids with no duplicates from eight links means each agent got four and no link
            // went to both.
            assertThat(ids).hasSize(8).doesNotHaveDuplicates();
        }
        pool.shutdown();
    }

    @Test
    void releasesOnlyTheAgentsOpenRows() throws Exception {
        // agent1 has one open row and one processed row, and agent2 has one open row; release must
        // remove only agent1's open row.
        insertAgentRow("agent1", LocalDateTime.now(), null, "/open");
        insertAgentRow("agent1", MARCH_5, MARCH_5.plusMinutes(1), "/done");
        insertAgentRow("agent2", LocalDateTime.now(), null, "/other");

        mvc.perform(get(BASE + "links/release/agent1")).andExpect(content().string("true"));

        assertThat(openRows("agent1")).isZero();
        assertThat(count("SELECT COUNT(*) FROM agent_html_logs WHERE ip='agent1'")).isEqualTo(1);
        assertThat(openRows("agent2")).isEqualTo(1);
    }

    @Test
    void addsSearchLinksForNumericVendorCodesOnly() throws Exception {
        // The empty code and abc are dropped; 123 and 456 become /search/?q= paths, and ordering
        // by id shows they keep the posted order.
        mvc.perform(post(BASE + "links/vendor_code").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domain\":\"shop.test\",\"codes\":[\"123\",\"\",\"abc\",\"456\"]}"))
            .andExpect(content().string("true"));

        assertThat(jdbc.queryForList("SELECT path FROM links WHERE domain='shop.test' AND type='VENDOR_CODE' ORDER BY id",
            String.class)).containsExactly("/search/?q=123", "/search/?q=456");
    }

    /**
     * The JSON body is built by concatenation, so url must not contain quotes or backslashes.
     */
    private void postHtml(long id, String url) throws Exception {
        mvc.perform(post(BASE + "content/html").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + id + ",\"url\":\"" + url + "\",\"html\":\"<html></html>\"}"))
            .andExpect(content().string("true"));
    }

    @Test
    void storesFetchedHtmlAndStampsTheAgentRowOnce() throws Exception {
        insertLinks(1);
        // Handing out the link first creates the agent row that the HTML post then stamps.
        mvc.perform(get(BASE + "links/list/agent1/4"));
        long id = jdbc.queryForObject("SELECT id FROM links", Long.class);

        postHtml(id, "https://shop.test/p/0?x=1");
        // processed is read after the first post and compared after the second, so a repeated post
        // must leave the stamp unchanged.
        String processed = jdbc.queryForObject("SELECT processed FROM agent_html_logs WHERE link=?", String.class, id);
        postHtml(id, "https://shop.test/p/0?x=1");

        assertThat(jdbc.queryForMap("SELECT html, domain, redirect, assigned, assigned_to FROM links"))
            .containsEntry("html", "<html></html>").containsEntry("domain", "shop.test")
            .containsEntry("redirect", "/p/0").containsEntry("assigned", null).containsEntry("assigned_to", null);
        assertThat(processed).isNotNull()
            .isEqualTo(jdbc.queryForObject("SELECT processed FROM agent_html_logs WHERE link=?", String.class, id));
    }

    @Test
    void malformedUrlStillAnswersTrueAndStoresNone() throws Exception {
        insertLinks(1);
        long id = jdbc.queryForObject("SELECT id FROM links", Long.class);

        // The link was never handed out, so there is no agent row; the URL cannot be parsed, yet
        // the call still answers true and writes NONE into domain and redirect.
        postHtml(id, "ht tp://bad url");

        assertThat(jdbc.queryForMap("SELECT domain, redirect FROM links"))
            .containsEntry("domain", "NONE").containsEntry("redirect", "NONE");
    }

    /**
     * Adds two PRODUCT links with data (Saw at 13:00 and Drill at 14:00), one PRODUCT link without
     * data, and one CATALOG link, so PRODUCT reports should contain only Drill and Saw.
     */
    private void insertParsedLinks() {
        insertLink("/older", "PRODUCT", "{\"name\":\"Saw\"}", MARCH_5.plusHours(13), null);
        insertLink("/newer", "PRODUCT", "{\"name\":\"Drill\",\"tags\":[\"tool\",\"power\"]}", MARCH_5.plusHours(14), null);
        insertLink("/unparsed", "PRODUCT", null, MARCH_5.plusHours(15), null);
        insertLink("/catalog", "CATALOG", "{\"name\":\"Tools\"}", MARCH_5.plusHours(16), null);
    }

    @Test
    void csvOfParsedDataIsAnAttachmentNewestFirst() throws Exception {
        insertParsedLinks();

        // Each row is the URL built from domain and path, then the data JSON quoted CSV-style with
        // its inner quotes doubled, then the updated time; rows end in CRLF, newest updated first.
        mvc.perform(get(BASE + "report/csv/data/file/PRODUCT"))
            .andExpect(header().string("Content-Disposition", "attachment; filename=\"PRODUCT.csv\""))
            .andExpect(content().string(
                "https://shop.test/newer,\"{\"\"name\"\":\"\"Drill\"\",\"\"tags\"\":[\"\"tool\"\",\"\"power\"\"]}\",2026-03-05T14:00:00\r\n"
                + "https://shop.test/older,\"{\"\"name\"\":\"\"Saw\"\"}\",2026-03-05T13:00:00\r\n"));
    }

    @Test
    void csvOfChosenFieldsReadsJsonPaths() throws Exception {
        insertParsedLinks();
        // A col of tags<1> reads array index 1 under the header Tags[1]; a whole array is joined
        // with commas and then quoted; a missing field, such as price or Saw's tags, prints as -;
        // headers capitalise the first letter.
        String expected = "Name,Tags[1],Tags,Price\r\nDrill,power,\"tool,power\",-\r\nSaw,-,-,-\r\n";

        mvc.perform(get(BASE + "report/csv/builder/string/PRODUCT").param("col", "name", "tags<1>", "tags", "price"))
            .andExpect(header().doesNotExist("Content-Disposition"))
            .andExpect(content().string(expected));
        // The file variant returns the same body, but as a PRODUCT.csv attachment.
        mvc.perform(get(BASE + "report/csv/builder/file/PRODUCT").param("col", "name", "tags<1>", "tags", "price"))
            .andExpect(header().string("Content-Disposition", "attachment; filename=\"PRODUCT.csv\""))
            .andExpect(content().string(expected));
    }

    @Test
    void jsonOfParsedDataHoldsObjects() throws Exception {
        insertParsedLinks();

        // Data comes back as JSON objects rather than strings, so paths into them resolve; the
        // order is newest first, Drill then Saw.
        mvc.perform(get(BASE + "report/json/builder/data/PRODUCT"))
            .andExpect(jsonPath("$.length()").value(2))
            .andExpect(jsonPath("$[0].tags[1]").value("power"))
            .andExpect(jsonPath("$[1].name").value("Saw"));
    }

    @Test
    void agentThroughputCountsProcessedRowsPerHour() throws Exception {
        // Two rows fall in the 14:00 hour and one in the 13:00 hour; the open row has no processed
        // time and is not counted. The 14:00 bucket comes first with 2, and perSec = 2 / 3600 ≈
        // 0.000556.
        insertAgentRow("agent1", MARCH_5.plusHours(14), MARCH_5.plusHours(14).plusMinutes(10), "/a");
        insertAgentRow("agent1", MARCH_5.plusHours(14).plusMinutes(1), MARCH_5.plusHours(14).plusMinutes(50), "/b");
        insertAgentRow("agent1", MARCH_5.plusHours(13), MARCH_5.plusHours(13).plusMinutes(20), "/c");
        insertAgentRow("agent1", LocalDateTime.now(), null, "/open");

        mvc.perform(get(BASE + "report/agent/agent1"))
            .andExpect(jsonPath("$.length()").value(2))
            .andExpect(jsonPath("$[0].totalProcessed").value(2))
            .andExpect(jsonPath("$[0].perSec").value(closeTo(2 / 3600.0, 1e-6)))
            .andExpect(jsonPath("$[0].tm").value("5 March 14:00"))
            .andExpect(jsonPath("$[1].totalProcessed").value(1));
    }

    @Test
    void lastProcessedLinkAndEmptyDatesForAnAgentWithNone() throws Exception {
        // /p/new has the latest processed time, so it is the last link; the open row at 11:00 is
        // ignored even though it was assigned later. Times print without zero padding, so 10:05:07
        // appears as 10:5:7.
        insertAgentRow("agent1", MARCH_5.plusHours(9), MARCH_5.plusHours(9).plusMinutes(1), "/p/old");
        insertAgentRow("agent1", MARCH_5.plusHours(10).plusMinutes(5).plusSeconds(7),
            MARCH_5.plusHours(10).plusMinutes(6).plusSeconds(8), "/p/new");
        insertAgentRow("agent1", MARCH_5.plusHours(11), null, "/p/open");

        mvc.perform(get(BASE + "report/last/agent1"))
            .andExpect(jsonPath("$.assigned").value("5 March 10:5:7"))
            .andExpect(jsonPath("$.processed").value("5 March 10:6:8"))
            .andExpect(jsonPath("$.link").value("https://shop.test/p/new"));
        // An agent with no rows gets empty strings for both dates.
        mvc.perform(get(BASE + "report/last/nobody"))
            .andExpect(jsonPath("$.assigned").value(""))
            .andExpect(jsonPath("$.processed").value(""));
    }
}
