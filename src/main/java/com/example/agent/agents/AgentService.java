/*
 * Spring service that only receives the links repository through its constructor; it declares no
 * operations of its own.
 */
package com.example.agent.agents;

import com.example.agent.leroymerlin.repository.LinksRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AgentService {
    private static final Logger log = LoggerFactory.getLogger(AgentService.class);

    private final LinksRepository linksRepository;

    public AgentService(final LinksRepository linksRepository) {
        this.linksRepository = linksRepository;
    }
}
