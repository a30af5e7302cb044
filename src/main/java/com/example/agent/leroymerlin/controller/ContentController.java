/*
 * Accepts the HTML an agent fetched for an assigned link. It splits the posted URL into host and
 * path, then saves the content through LinkService and marks the agent-log row processed. Both
 * steps run in one transaction, so either both persist or neither does. Parsing is done with
 * java.net.URI, and a malformed URL is logged and stored with host and path "NONE" rather than
 * rejecting the request.
 */
package com.example.agent.leroymerlin.controller;

import com.example.agent.agents.AgentLogService;
import com.example.agent.leroymerlin.beans.Income;
import com.example.agent.leroymerlin.service.LinkService;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/parser/api/agents/leroy/content"})
public class ContentController {
    private static final Logger log = LoggerFactory.getLogger(ContentController.class);

    private final LinkService linkService;
    private final AgentLogService agentHtmlLogService;

    @Transactional
    @PostMapping(path = "html")
    public ResponseEntity<Boolean> saveContent(
            @RequestBody Income.Link data,
            HttpServletRequest httpServletRequest
    ) {
        // The link is identified by the id in the body, not by the URL, which only supplies host
        // and path.
        Long linkId = data.id();

        String host = getDomainFromLink(data.url());
        String path = getPathFromLink(data.url());

        // The link id is both the saved content's key and the key that marks the agent log
        // processed.
        saveAndMarkAsDone(linkId, host, path, data.html());

        return ResponseEntity.ok(true);
    }

    // Called from within the same class, so the Spring proxy is bypassed; the save and mark run in
    // saveContent's transaction instead.
    @Transactional
    public void saveAndMarkAsDone(Long linkId, String host, String path, String html) {
        linkService.saveLink(linkId, host, path, html);
        agentHtmlLogService.markAsProcessed(linkId);
    }

    private String getDomainFromLink(String url) {
        try {
            URI uri = new URI(url);
            // A URL without an authority, such as a relative one, parses fine but gives a null
            // host.
            return uri.getHost();
        } catch (URISyntaxException e) {
            log.error(e.getMessage());
            return "NONE";
        }
    }

    private String getPathFromLink(String url) {
        try {
            URI uri = new URI(url);
            return uri.getPath();

        } catch (URISyntaxException e) {
            log.error(e.getMessage());
            return "NONE";
        }
    }

    public ContentController(final LinkService linkService, final AgentLogService agentHtmlLogService) {
        this.linkService = linkService;
        this.agentHtmlLogService = agentHtmlLogService;
    }
}
