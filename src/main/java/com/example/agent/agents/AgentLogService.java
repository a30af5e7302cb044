/*
 * Tracks which agent holds which link. assignLink counts the links an agent already holds, asks
 * LinkService for just enough new ones to reach the limit, and records each one through assign.
 * markAsProcessed later closes a link by its id, and the release methods free assignments in bulk.
 * Every read and write goes through the native agent-logs repository.
 */
package com.example.agent.agents;

import com.example.agent.leroymerlin.beans.Link;
import com.example.agent.leroymerlin.constants.LinkType;
import com.example.agent.leroymerlin.repository.AgentLogsNativeRepository;
import com.example.agent.leroymerlin.repository.AgentLogsRepository;
import com.example.agent.leroymerlin.service.LinkService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgentLogService {
    private static final Logger log = LoggerFactory.getLogger(AgentLogService.class);

    private final AgentLogsRepository agentHtmlLogsRepository;
    private final AgentLogsNativeRepository agentLogsNativeRepository;
    private final LinkService linkService;


    /**
     * Records one assignment under the agent's name, copying host, path and type from the link so
     * the log row stands on its own.
     */
    public void assign(String agentName, Long linkId, String host, String path, LinkType type) {
        agentLogsNativeRepository.assignToFetchHtml(agentName, linkId, host, path, type);
    }

    public void markAsProcessed(Long linkId) {
        agentLogsNativeRepository.processed(linkId);
    }

    public Long getAssignedLinksCount(String ip) {
        return agentLogsNativeRepository.getAssignedLinksCount(ip);
    }

    /**
     * Its own lock is released before its transaction commits, so two agents polling at once are kept
     * from being handed the same links by the caller's lock in LinkToParseController.
     */
    @Transactional
    public synchronized List<Link> assignLink(String agentName, Long limit) {
        List<Link> out = new ArrayList<>();
        // The agent name is passed in the ip parameter, so assignments are counted and released
        // per agent name.
        Long assignedAlready = getAssignedLinksCount(agentName);

        // With limit 4 and 1 link already held, 3 new links are fetched; with 4 or more held, the
        // empty list is returned and nothing is assigned.
        if (assignedAlready < limit) {
            out = linkService.fetchLinksToParse(agentName, limit - assignedAlready);
            // Each fetched link gets its own assignment row inside the same transaction, so a
            // failure rolls back all of this call's assignments.
            out.forEach(link -> assign(agentName, link.getId(), link.getDomain(), link.getPath(), link.getLinkType()));
        }

        return out;
    }

    public void releaseAssigned(String ip) {
        agentLogsNativeRepository.releaseAssigned(ip);
    }

    public void releaseOverWaitingAssigned() {
        agentLogsNativeRepository.releaseOverWaitingAssigned();
    }

    public AgentLogService(
        final AgentLogsRepository agentHtmlLogsRepository,
        final AgentLogsNativeRepository agentLogsNativeRepository,
        final LinkService linkService
    ) {
        this.agentHtmlLogsRepository = agentHtmlLogsRepository;
        this.agentLogsNativeRepository = agentLogsNativeRepository;
        this.linkService = linkService;
    }
}
