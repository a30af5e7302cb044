/*
 * Request bodies posted by agents: a fetched page's id, URL and HTML, and vendor codes grouped by
 * domain.
 */
package com.example.agent.leroymerlin.beans;

import java.util.List;

public class Income {
    public static record Link(Long id, String url, String html) {}
    public static record VendorCodes(String domain, List<String> codes) {}

}
