/*
 * HTTP endpoints that agents poll. list first frees assignments the native query treats as stale,
 * then hands the agent new links up to a fixed cap of 4. release frees every assignment held under
 * an agent name. vendor_code passes posted vendor codes to LinkService. Handing out links is
 * synchronized on this controller, so concurrent agents get disjoint links only while a single
 * instance serves them.
 */
package com.example.agent.leroymerlin.controller;

import com.example.agent.agents.AgentLogService;
import com.example.agent.leroymerlin.beans.Income;
import com.example.agent.leroymerlin.beans.Link;
import com.example.agent.leroymerlin.service.LinkService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = {"/parser/api/agents/leroy/links"})
public class LinkToParseController {
    private final LinkService linkService;
    private final AgentLogService agentLogService;

    // Synchronized here, outside assignLink's transaction, so one agent's hand-out has committed
    // before the next agent's call reads the links; this only holds within one JVM.
    @CrossOrigin
    @GetMapping(path = "list/{agentName}/{limit}")
    public synchronized ResponseEntity<List<Link>> linksToParse(
        @PathVariable String agentName,
        @PathVariable Long limit,
        HttpServletRequest request
    ) {
        // Stale assignments are freed first, so their links can be handed out again in this same
        // call.
        agentLogService.releaseOverWaitingAssigned();

        // The cap is always 4 held links: with 3 already held one new link is returned, and with 4
        // or more the list is empty.
        List<Link> out = agentLogService.assignLink(agentName, 4L);

        return ResponseEntity.ok(out);
    }

    @CrossOrigin
    @GetMapping(path = "release/{agentName}")
    public ResponseEntity<Boolean> releaseAssignedLinks(
            @PathVariable String agentName,
            HttpServletRequest request
    ) {
        // Frees all of the agent's assignments at once, for example before the agent restarts.
        agentLogService.releaseAssigned(agentName);
        return ResponseEntity.ok(true);
    }

    @CrossOrigin
    @PostMapping(path = "vendor_code")
    public ResponseEntity<Boolean> addVendorCodes(
            @RequestBody Income.VendorCodes data
    ) {
        linkService.addVendorCodes(data.domain(), data.codes());
        return ResponseEntity.ok(true);
    }
    
    public LinkToParseController(final LinkService linkService, final AgentLogService agentLogService) {
        this.linkService = linkService;
        this.agentLogService = agentLogService;
    }
}
