/*
 * Holds the two key values, ip and assigned, and defines equality and hashing over both, so two
 * keys with the same pair compare equal and hash alike.
 */
package com.example.agent.agents.entitiy.id;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Composite key of AgentLog: the agent ip plus the assignment time.
 */
public class AgentLogId implements Serializable {
    private String ip;

    private LocalDateTime assigned;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentLogId)) {
            return false;
        }
        AgentLogId other = (AgentLogId) o;
        // Objects.equals treats two nulls as equal, so two keys with both fields unset are equal.
        return Objects.equals(ip, other.ip) && Objects.equals(assigned, other.assigned);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, assigned);
    }
}
