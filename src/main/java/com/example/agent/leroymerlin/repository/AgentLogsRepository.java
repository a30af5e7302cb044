/*
 * Spring Data JPA repository for AgentLog entities keyed by AgentLogId.
 */
package com.example.agent.leroymerlin.repository;

import com.example.agent.agents.entitiy.AgentLog;
import com.example.agent.agents.entitiy.id.AgentLogId;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentLogsRepository extends JpaRepository<AgentLog, AgentLogId> {

	/**
	 * Derived query for the ip's processed entry with the latest assigned time, empty when there
	 * is none.
	 */
	Optional<AgentLog> findFirstByIpAndProcessedIsNotNullOrderByAssignedDesc(String ip);

}
