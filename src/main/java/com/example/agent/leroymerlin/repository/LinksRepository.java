/*
 * Reads and writes the links table of pages to fetch with native SQL. getLinksToParse picks
 * eligible links, assign marks them as handed to an agent, and updateData stores the fetched html
 * and clears that mark. A link becomes eligible again after 5 minutes assigned without an update,
 * or 6 hours after its last update. assign and updateData declare no transaction of their own,
 * since JPA runs executeUpdate only inside an active transaction, which the transactional
 * LinkService methods supply.
 */
package com.example.agent.leroymerlin.repository;

import com.example.agent.leroymerlin.beans.Link;
import com.example.agent.leroymerlin.constants.LinkType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@AllArgsConstructor
public class LinksRepository extends NativeRepository {

	private static final Logger log = LoggerFactory.getLogger(LinksRepository.class);

	@PersistenceContext
	private final EntityManager entityManager;

	/**
	 * Copies the assigned time and ip already set on the Link into its row, matched by id.
	 */
	public int assign(Link link) {
		String queryString = """
	        UPDATE links SET
	            assigned = :assigned,
	            assigned_to = :assignedTo
	        WHERE id=:id
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("assigned", link.getAssigned())
			.setParameter("assignedTo", link.getAssignedToIP())
			.setParameter("id", link.getId());

		return query.executeUpdate();
	}

	/**
	 * Clearing assigned and assigned_to while setting updated to now keeps the link out of
	 * getLinksToParse for the next 6 hours. The path argument is written to the redirect column.
	 */
	public int updateData(Long linkId, String domain, String path, String html) {
		String queryString = """
	        UPDATE links SET
	            html = :html,
	            assigned = null,
	            assigned_to = null,
	            domain = :domain,
	            redirect = :path,
	            updated = :updated
	        WHERE id = :id
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("updated", LocalDateTime.now())
			.setParameter("id", linkId)
			.setParameter("html", html)
			.setParameter("domain", domain)
			.setParameter("path", path);

		return query.executeUpdate();
	}

	@Transactional
	public int insertLink(LinkType type, String domain, String path) {
		String queryString = """
	        INSERT INTO links(domain,path,type) VALUES(:domain,:path,:type)
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("domain", domain)
			.setParameter("type", type.name())
			.setParameter("path", path);

		return query.executeUpdate();
	}

	/**
	 * A link qualifies only when both conditions hold. For example, one assigned 3 minutes ago is
	 * skipped, while one assigned 10 minutes ago and last updated 7 hours ago is returned. Oldest
	 * updates come first, capped at limit.
	 */
	public List<Link> getLinksToParse(final Long limit) {
		List<Link> out = new ArrayList<>();

		String queryString = """
	        SELECT
	            id, domain, type, path
	        FROM links
	        WHERE
	            (assigned IS NULL OR assigned < (NOW() - INTERVAL 5 MINUTE)) AND
	            (updated IS NULL OR updated < (NOW() - INTERVAL 6 HOUR))
	        ORDER BY updated
	        LIMIT :limit
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("limit", limit);

		((List<Object[]>) query.getResultList())
			.forEach(
				row -> out.add(
					new Link()
						.setId(getLong(row[0]))
						.setDomain(getString(row[1]))
						.setLinkType(LinkType.valueOf(getString(row[2])))
						.setPath(getString(row[3]))
				)
			);

		return out;
	}

	/**
	 * Only links that already have data, newest update first, for CSV export.
	 */
	public List<Link> getLinksForReport(LinkType type, Long limit) {
		List<Link> out = new ArrayList<>();

		String queryString = """
	        SELECT
	            id,
	            domain,
	            path,
	            data,
	            updated
	        FROM links
	        WHERE
	            data IS NOT NULL AND
	            type=:type
	        ORDER BY updated DESC
	        LIMIT :limit
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("type", type.name())
			.setParameter("limit", limit);

		((List<Object[]>) query.getResultList())
			.forEach(
				row -> out.add(
					new Link()
						.setId(getLong(row[0]))
						.setDomain(getString(row[1]))
						.setPath(getString(row[2]))
						.setData(getString(row[3]))
						.setUpdated(getDateTime(row[4]))
				)
			);

		return out;
	}

	public boolean hasLinkById(Long id) {
		String queryString = """
	        SELECT id FROM links
	        WHERE id=:id
		""";

		Query query = entityManager.createNativeQuery(queryString)
			.setParameter("id", id);

		// getSingleResult throws NoResultException when no row matches, which is turned into
		// false.
		try {
			return query.getSingleResult() != null;
		} catch (NoResultException ignore) {
			return false;
		}
	}

}
