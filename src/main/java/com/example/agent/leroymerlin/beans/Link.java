/*
 * Mutable bean describing one link to parse, handed to agents as JSON by LinkToParseController and
 * read back by the report endpoints. The domain, path and link type are copied into the agent log
 * when the link is assigned. The data string is parsed as JSON by ReportController. The assignment
 * fields record when and to whom the link was given. Setters return the bean so calls can be
 * chained.
 */
package com.example.agent.leroymerlin.beans;

import com.example.agent.leroymerlin.constants.LinkType;

import java.time.LocalDateTime;

public class Link {
    private Long id;

    /**
     * Used as the host when the assignment is logged.
     */
    private String domain;

    private LinkType linkType;

    private String title;

    /**
     * ReportController parses this string with Gson, so it is expected to hold JSON.
     */
    private String data;

    private LocalDateTime updated;

    private LocalDateTime assigned;

    /**
     * Holds whatever AgentLogService passes as the agent identifier, which is the agent name.
     */
    private String assignedToIP;

    private Long page;

    private String path;

    public Long getId() {
        return id;
    }
    
    public String getDomain() {
        return domain;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }
    
    public LocalDateTime getUpdated() {
        return updated;
    }

    public LocalDateTime getAssigned() {
        return assigned;
    }

    public String getAssignedToIP() {
        return assignedToIP;
    }

    public Long getPage() {
        return page;
    }
    
    public String getPath() {
        return path;
    }

    /**
     * Each setter returns this, so a Link can be built in one chained expression.
     */
    public Link setId(final Long id) {
        this.id = id;
        return this;
    }
    
    public Link setDomain(final String domain) {
        this.domain = domain;
        return this;
    }

    public Link setLinkType(final LinkType linkType) {
        this.linkType = linkType;
        return this;
    }
    
    public Link setTitle(final String title) {
        this.title = title;
        return this;
    }

    public Link setData(final String data) {
        this.data = data;
        return this;
    }

    public Link setUpdated(final LocalDateTime updated) {
        this.updated = updated;
        return this;
    }

    public Link setAssigned(final LocalDateTime assigned) {
        this.assigned = assigned;
        return this;
    }

    public Link setAssignedToIP(final String assignedToIP) {
        this.assignedToIP = assignedToIP;
        return this;
    }
    
    public Link setPage(final Long page) {
        this.page = page;
        return this;
    }

    public Link setPath(final String path) {
        this.path = path;
        return this;
    }
}
