/*
 * Report endpoints over collected links and agent activity. The three CSV endpoints fetch the
 * report rows for a LinkType from LinkService and stream them through CsvFileGenerator into the
 * servlet writer. csv/data writes the whole dataset, while the builder variants write only the
 * requested columns, either inline or as a download. The json endpoint returns each row's data
 * string parsed back into JSON values. The agent endpoints return throughput rows from
 * AgentReportService and a formatted view of an agent's latest log row.
 */
package com.example.agent.leroymerlin.controller;

import com.example.agent.agents.entitiy.AgentLog;
import com.example.agent.leroymerlin.beans.Outcome;
import com.example.agent.leroymerlin.constants.LinkType;
import com.example.agent.leroymerlin.service.AgentReportService;
import com.example.agent.leroymerlin.service.CsvFileGenerator;
import com.example.agent.leroymerlin.service.LinkService;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/parser/api/agents/leroy/report"})
public class ReportController {
    private static final Logger log = LoggerFactory.getLogger(ReportController.class);

    private final LinkService linkService;
    private final AgentReportService agentReportService;
    private final CsvFileGenerator csvFileGenerator;
    private final Gson gson;

    @CrossOrigin
    @GetMapping(path = "csv/data/file/{type}", produces = "text/html; charset=UTF-8")
    public void csvDataFile(
        @PathVariable("type") LinkType type,
        HttpServletResponse response
    ) throws IOException {
        // The produces value says HTML, but this header replaces it; Content-Disposition makes
        // browsers save the body as, for example, PRODUCT.csv.
        response.setHeader("Content-Type", "text/csv; charset=UTF-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + type.name() + ".csv\"");
        
        csvFileGenerator.createCsvFile(linkService.getReport(type), response.getWriter());
    }

    @CrossOrigin
    @GetMapping(path = "csv/builder/string/{type}", produces = "text/html; charset=UTF-8")
    public void csvBuilder(
        @PathVariable("type") LinkType type,
        @RequestParam List<String> col,
        HttpServletResponse response
    ) throws IOException {
        response.setHeader("Content-Type", "text/plain; charset=UTF-8");
        csvFileGenerator.buildCsvFile( col, linkService.getReport(type), response.getWriter());
    }

    @CrossOrigin
    @GetMapping(path = "csv/builder/file/{type}", produces = "text/html; charset=UTF-8")
    public void csvBuilderToFile(
            @PathVariable("type") LinkType type,
            @RequestParam List<String> col,
            HttpServletResponse response
    ) throws IOException {
        // Same output as csvBuilder, but sent as a downloadable file.
        response.setHeader("Content-Type", "text/plain; charset=UTF-8");
        response.addHeader("Content-Disposition", "attachment; filename=\"" + type.name() + ".csv\"");
        csvFileGenerator.buildCsvFile(col, linkService.getReport(type), response.getWriter());
    }

    @CrossOrigin
    @GetMapping(path = "json/builder/data/{type}", produces = "application/json; charset=UTF-8")
    public List<Object> jsonBuilder(
            @PathVariable("type") LinkType type,
            HttpServletResponse response
    ) throws IOException {
        List<Object> out = new ArrayList<>();
        // Gson turns each JSON object into a map, each array into a list and each number into a
        // Double, so numbers come back with a decimal point; a row whose data is null adds a null
        // entry.
        linkService.getReport(type).forEach( row -> out.add(gson.fromJson(row.getData(), Object.class)) );

        return out;
    }

    @CrossOrigin
    @GetMapping("agent/{agentName}")
    public ResponseEntity<List<Outcome.AgentReport>> agentsReport(@PathVariable("agentName") String name) {
        return ResponseEntity.ok( agentReportService.getAgentReport(name, 20L) );
    }

    @CrossOrigin
    @GetMapping("last/{agentName}")
    public ResponseEntity<Outcome.LastAgentRow> lastAgentsProcessedRecord(@PathVariable("agentName") String name) {

        // An agent with no log rows gets an empty AgentLog, so the fields read below are null or
        // empty instead of needing an Optional check.
        AgentLog agentRecord = agentReportService.getLastAgentRecord(name).orElse(new AgentLog());

        // Unpadded day, full month name and k-hour; 5 March 09:07:03 prints as "5 March 9:7:3",
        // and hour 0 prints as 24.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM k:m:s");
        // An agent without records, or with an unprocessed last record, has no dates yet
        String assigned = agentRecord.getAssigned() == null ? "" : agentRecord.getAssigned().format(dateTimeFormatter);
        String processed = agentRecord.getProcessed() == null ? "" : agentRecord.getProcessed().format(dateTimeFormatter);
        String link = "https://" + agentRecord.getHost() + agentRecord.getPath();

        return ResponseEntity.ok( new Outcome.LastAgentRow(assigned, processed, link) );
    }

    public ReportController(
        final LinkService linkService,
        final AgentReportService agentReportService,
        final CsvFileGenerator csvFileGenerator,
            final Gson gson
    ) {
        this.linkService = linkService;
        this.agentReportService = agentReportService;
        this.csvFileGenerator = csvFileGenerator;
        this.gson = gson;
    }
}
