/*
 * Service layer for links: hands batches of links to agents, saves fetched html, adds search links
 * for vendor codes, and lists links for reports. Each write method runs in one Spring transaction,
 * which the native updates in LinksRepository need.
 */
package com.example.agent.leroymerlin.service;

import com.example.agent.leroymerlin.beans.Link;
import com.example.agent.leroymerlin.constants.LinkType;
import com.example.agent.leroymerlin.repository.LinksRepository;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class LinkService {

	private static final Logger log = LoggerFactory.getLogger(LinkService.class);

	private final LinksRepository linksRepository;


	/**
	 * Selection and assignment share one transaction. The assigned timestamp set here keeps each
	 * returned link out of later batches for 5 minutes.
	 */
	@Transactional
	public List<Link> fetchLinksToParse(String agentName, Long limit) {
		List<Link> list = linksRepository.getLinksToParse(limit);

		list.forEach(
			link -> {
				link.setAssigned(LocalDateTime.now()).setAssignedToIP(agentName);
				linksRepository.assign(link);
			}
		);

		return list;
	}

	@Transactional
	public void saveLink(Long linkId, final String host, final String path, final String html) {
		linksRepository.updateData(linkId, host, path, html);
	}

	/**
	 * Each non-empty numeric code becomes a VENDOR_CODE link such as /search/?q=123 on the domain.
	 */
	@Transactional
	public void addVendorCodes(String domain, List<String> vendorCode) {
		vendorCode.stream()
			.filter(code -> !code.isEmpty() && isNumeric(code))
			.forEach(
				code -> {
					String path = "/search/?q=" + code;
					linksRepository.insertLink(LinkType.VENDOR_CODE, domain, path);
				}
			);
	}

	/**
	 * Double.parseDouble sets the rule, so "1.5" and "1e3" pass while "12a" fails.
	 */
	private boolean isNumeric(String strNum) {
		if (strNum == null) {
			return false;
		}
		try {
			Double.parseDouble(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Caps the report at 1000 links, newest first.
	 */
	public List<Link> getReport(LinkType linkType) {
		return linksRepository.getLinksForReport(linkType, 1000L);
	}

}
