/*
 * Keeps a log in agent_html_logs of which agent ip was given which link to fetch, and reports on
 * it. A row is inserted on assignment with processed left null, and processed() stamps it once the
 * fetch is done. Rows still null count as open work for an ip until a release method deletes them,
 * while processed rows stay as history that agentReport groups by hour.
 */
package com.example.agent.leroymerlin.repository;

import com.example.agent.leroymerlin.beans.Outcome;
import com.example.agent.leroymerlin.constants.LinkType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@AllArgsConstructor
public class AgentLogsNativeRepository extends NativeRepository {

	@PersistenceContext
	private final EntityManager entityManager;

	/**
	 * Opens a log row stamped with the JVM's current time. The type is stored by enum name, so
	 * renaming a LinkType constant stops old rows from matching. Returns the inserted row count.
	 */
	@Transactional
	public int assignToFetchHtml(final String ip,
								 final Long linkId,
								 final String host,
								 final String path,
								 final LinkType type) {
		String queryString = """
	        INSERT INTO
	            agent_html_logs(ip, link, host, path, type, assigned) VALUES
	            (:ip, :link, :host, :path, :type, :assigned)
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("assigned", LocalDateTime.now())
			.setParameter("ip", ip)
			.setParameter("link", linkId)
			.setParameter("host", host)
			.setParameter("path", path)
			.setParameter("type", type.name());

		return query.executeUpdate();
	}

	/**
	 * REQUIRES_NEW commits this update in its own transaction, whatever happens to a surrounding
	 * one. Only rows of the link that are still open get stamped, so a repeat call returns 0 and
	 * keeps the first timestamp.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public int processed(final Long linkId) {
		String queryString = """
	        UPDATE agent_html_logs as l
	        SET l.processed=:processed
	        WHERE
	        l.link = :linkId AND
	        l.processed IS NULL
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("processed", LocalDateTime.now())
			.setParameter("linkId", linkId);

		return query.executeUpdate();
	}


	/**
	 * COUNT yields a numeric column of a driver-chosen type, which getLong handles through its
	 * string form.
	 */
	public Long getAssignedLinksCount(final String ip) {
		String queryString = """
	        SELECT
	            COUNT(ip) as cnt
	        FROM agent_html_logs
	        WHERE processed IS NULL AND ip=:ip
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("ip", ip);

		return getLong(query.getSingleResult());
	}

	@Transactional
	public void releaseAssigned(final String ip) {
		String queryString = """
	        DELETE FROM agent_html_logs WHERE ip=:ip AND processed IS NULL
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("ip", ip);

		query.executeUpdate();
	}

	/**
	 * Uses the database clock, so a row is freed one minute after assignment and drops out of its
	 * ip's open count.
	 */
	@Transactional
	public void releaseOverWaitingAssigned() {
		String queryString = """
	        DELETE FROM agent_html_logs WHERE processed IS NULL AND assigned < (NOW() - INTERVAL 1 MINUTE)
		""";

		Query query = entityManager.createNativeQuery(queryString);

		query.executeUpdate();
	}

	/**
	 * Builds one entry per hour of processed rows, newest first, capped at limit hours. persec
	 * divides the hour's count by 3600, so 7200 rows give 2. tm is a processed value from that
	 * hour, printed as day, full month name and hour followed by :00.
	 */
	public List<Outcome.AgentReport> agentReport(String ip, Long limit) {
		List<Outcome.AgentReport> out = new ArrayList<>();

		String queryString = """
	        SELECT
	            ip,
	            count(*) as cnt,
	            COUNT(*)/60/60 as persec,
	            processed as tm
	        FROM agent_html_logs
	        WHERE processed IS NOT NULL AND ip=:ip
	        GROUP BY YEAR(processed), MONTH(processed), DATE(processed), HOUR(processed), ip
	        ORDER BY processed DESC, count(*) DESC
	        LIMIT :limit
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("limit", limit)
			.setParameter("ip", ip);

		DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM k:00");

		((List<Object[]>) query.getResultList())
			.forEach(
				row -> {
					getString(row[0]);
					Long cnt = getLong(row[1]);
					Double perSec =  getDouble(row[2]);
					LocalDateTime tm =  getDateTime(row[3]);

					out.add(new Outcome.AgentReport(cnt, perSec, tm.format(dateTimeFormatter)));
				}
		);

		return out;
	}

}
