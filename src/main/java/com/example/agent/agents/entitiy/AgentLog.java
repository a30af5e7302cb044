/*
 * JPA entity for the agent_html_logs table, with one row per hand-out of a link to an agent. The
 * composite key (ip, assigned) is mapped through AgentLogId. The row also keeps the link id, host,
 * path and type, and a processed time that stays null until the link's content arrives. Setters
 * return the entity so calls can be chained.
 */
package com.example.agent.agents.entitiy;

import com.example.agent.agents.entitiy.id.AgentLogId;
import com.example.agent.leroymerlin.constants.LinkType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@IdClass(value = AgentLogId.class)
@Table(name = "agent_html_logs")
public class AgentLog {
    @Id
    @Column(name = "ip")
    private String ip;

    /**
     * Part of the key, so two assignments to the same ip need distinct timestamps.
     */
    @Id
    @Column(name = "assigned")
    private LocalDateTime assigned;

    @Column(name = "host")
    private String host = "";

    @Column(name = "link")
    private Long link;

    @Column(name = "path")
    private String path = "";

    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private LinkType type;

    @Column(name = "processed")
    private LocalDateTime processed;

    /**
     * Runs only when JPA persists the entity, overwriting any value given to setAssigned; rows
     * inserted by native SQL do not pass through it.
     */
    @PrePersist
    protected void onCreate() {
        assigned = LocalDateTime.now();
    }

    public String getIp() {
        return ip;
    }
    
    public LocalDateTime getAssigned() {
        return assigned;
    }
    
    public String getHost() {
        return host;
    }

    public Long getLink() {
        return link;
    }
    
    public String getPath() {
        return path;
    }

    public LinkType getType() {
        return type;
    }

    public LocalDateTime getProcessed() {
        return processed;
    }

    public AgentLog setIp(final String ip) {
        this.ip = ip;
        return this;
    }
    
    public AgentLog setAssigned(final LocalDateTime assigned) {
        this.assigned = assigned;
        return this;
    }
    
    public AgentLog setHost(final String host) {
        this.host = host;
        return this;
    }

    public AgentLog setLink(final Long link) {
        this.link = link;
        return this;
    }
    
    public AgentLog setPath(final String path) {
        this.path = path;
        return this;
    }

    public AgentLog setType(final LinkType type) {
        this.type = type;
        return this;
    }

    public AgentLog setProcessed(final LocalDateTime processed) {
        this.processed = processed;
        return this;
    }
}
