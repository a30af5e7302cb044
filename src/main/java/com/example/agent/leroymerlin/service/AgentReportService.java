/*
 * Thin service over the agent log repositories that gives report data for one agent. The agentName
 * it receives is used as the log's ip column, so callers must pass the agent's ip.
 */
package com.example.agent.leroymerlin.service;

import com.example.agent.agents.entitiy.AgentLog;
import com.example.agent.leroymerlin.beans.Outcome;
import com.example.agent.leroymerlin.repository.AgentLogsNativeRepository;
import com.example.agent.leroymerlin.repository.AgentLogsRepository;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AgentReportService {

	private static final Logger log = LoggerFactory.getLogger(AgentReportService.class);

	private final AgentLogsNativeRepository agentLogsNativeRepository;
	private final AgentLogsRepository agentLogsRepository;

	/**
	 * Latest processed log entry for the agent, ordered by assigned time.
	 */
	public Optional<AgentLog> getLastAgentRecord(String agentName) {
		return agentLogsRepository.findFirstByIpAndProcessedIsNotNullOrderByAssignedDesc(agentName);
	}

	/**
	 * Hourly processing counts, at most limit hours, newest first.
	 */
	public List<Outcome.AgentReport> getAgentReport(String agentName, Long limit) {
		return agentLogsNativeRepository.agentReport(agentName, limit);
	}

}
