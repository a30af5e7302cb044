/*
 * Response records for links to parse, per-agent throughput rows and an agent's last log row.
 */
package com.example.agent.leroymerlin.beans;

public class Outcome {
    public static record LinkToParse(String domain, String link) {}
    public static record AgentReport(Long totalProcessed, Double perSec, String tm) {}
    public static record LastAgentRow(String assigned, String processed, String link) {}

}
