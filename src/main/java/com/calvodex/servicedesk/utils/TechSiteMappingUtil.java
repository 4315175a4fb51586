/*
 * Answers site questions for technicians from UserSiteMapping, SiteConfigSettings and
 * ServiceDeskUtil, and turns the answers into query Criteria. Most methods funnel into
 * getAccessibleSites: a user without restricted access gets every active site, and a restricted
 * one gets his mapped sites plus the sites whose settings refer to them. The null site stands for
 * rows of no site. It is added only by the names and criteria methods, depending on the caller's
 * flag, the user's access and the "Resources not in any site" role. Overloads without a user id
 * act for the thread's user through ServiceDeskUtil.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Which sites a technician serves (UserSiteMapping) and the criteria that keep a site-restricted
 * technician to the rows of his sites. A site whose settings refer to an associated site
 * (SiteConfigSettings.REFER_TO_SITE_ID) counts as referenced.
 */
public class TechSiteMappingUtil
{
	private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

	public static TechSiteMappingUtil getInstance()
	{
		return INSTANCE;
	}

	private static ServiceDeskUtil sd()
	{
		return ServiceDeskUtil.getInstance();
	}

	/** Sites associated with the thread's user. */
	public ArrayList<Long> getAssociatedSites()
	{
		return getAssociatedSites(sd().getUserId());
	}

	public ArrayList<Long> getAssociatedSites(Long userId)
	{
		// Deleted sites are left out and the list is in site id order; a new ArrayList is
		// returned, so callers such as getAssociatedAndReferencedSites may add to it.
		return new ArrayList<>(CoreDB.<Long>column("SELECT m.SITEID FROM UserSiteMapping m JOIN SiteDefinition s ON s.SITEID = m.SITEID WHERE m.USERID = ? AND s.ISDELETED = FALSE ORDER BY m.SITEID", userId));
	}

	/** Associated sites and the sites whose settings refer to one of them. */
	public ArrayList<Long> getAssociatedAndReferencedSites(Long userId)
	{
		ArrayList<Long> sites = getAssociatedSites(userId);
		// The loop walks a copy because sites grows inside it. Referring sites are appended but
		// not searched for their own referrers, so references are followed one level only.
		// Example: associated [1, 2] with site 5 referring to 2 gives [1, 2, 5]; a site 6
		// referring to 5 is not added.
		for (Long site : new ArrayList<>(sites))
		{
			for (Long referring : CoreDB.<Long>column("SELECT DISTINCT SITEID FROM SiteConfigSettings WHERE REFER_TO_SITE_ID = ?", site))
			{
				if (!sites.contains(referring))
				{
					sites.add(referring);
				}
			}
		}
		return sites;
	}

	/** The names of those sites; with "not in any site" (null) when the user may see such rows. */
	public HashMap<Long, String> getAssociatedAndReferencedSiteNamesWithNullSite(Long userId, boolean withNullSite)
	{
		HashMap<Long, String> names = new HashMap<>();
		// accessibleSites passes no module, so the restriction is decided for the null module.
		for (Long site : accessibleSites(userId))
		{
			names.put(site, sd().getSiteName(site));
		}
		if (withNullSite || sd().isUserContainsRole("Resources not in any site", userId))
		{
			// Either the flag or the role adds the entry; the null key maps to a null name, which
			// HashMap allows.
			names.put(null, null);
		}
		return names;
	}

	/** Sites a user may work in: every active site unless his access is restricted. */
	public List<Long> getAccessibleSites(Long userId, String module)
	{
		// Both branches return a new list, so the caller may change it without touching the
		// active-site map.
		return sd().isRestrictedAccess(module, userId) ? getAssociatedAndReferencedSites(userId) : new ArrayList<>(sd().getAllActiveSites().keySet());
	}

	private List<Long> accessibleSites(Long userId)
	{
		return getAccessibleSites(userId, null);
	}

	/** Whether the thread's user may work in the site. */
	public boolean siteTechAccessibility(Long siteId)
	{
		return siteTechAccessibility(siteId, sd().getUserId());
	}

	public boolean siteTechAccessibility(Long siteId, Long userId)
	{
		// An unrestricted user passes for any id, even an unknown one, since no site lookup is
		// made.
		if (!sd().isRestrictedAccess(null, userId))
		{
			return true;
		}
		// The null test comes first, so siteId is unboxed for the -1 comparison only when present;
		// both null and -1 mean no site. Such a site needs the role, and any other id must be
		// among the user's associated or referring sites.
		return siteId == null || siteId == -1L ? sd().isUserContainsRole("Resources not in any site", userId) : accessibleSites(userId).contains(siteId);
	}

	public boolean validateSiteTech(Long siteId, Long techId)
	{
		return siteTechAccessibility(siteId, techId);
	}

	public boolean validateLoggedInSiteTech(Long siteId)
	{
		return siteTechAccessibility(siteId);
	}

	/** Whether the technician is a member of the group. */
	public boolean validateGroupTech(Long queueId, Long techId)
	{
		// Counting rows means duplicate mappings still give true, and no row gives false.
		return CoreDB.longValue("SELECT COUNT(*) FROM Queue_Technician WHERE QUEUEID = ? AND TECHNICIANID = ?", queueId, techId) > 0;
	}

	public boolean isCommonSiteExistWithLoggedInTech(Long userId)
	{
		return isCommonSiteExistWithTechnicians(userId, sd().getUserId());
	}

	/** Whether two users share a site: one associated with (or referring to) each, or their own sites. */
	public boolean isCommonSiteExistWithTechnicians(Long userId, Long otherUserId)
	{
		// sitesOf returns a fresh list, so retainAll may trim it to the intersection. Example:
		// user A with [1, 3] and own site 4, and user B with [4], leave [4], giving true.
		List<Long> sites = sitesOf(userId);
		sites.retainAll(sitesOf(otherUserId));
		return !sites.isEmpty();
	}

	private List<Long> sitesOf(Long userId)
	{
		List<Long> sites = getAssociatedAndReferencedSites(userId);
		Long own = sd().getUserSite(userId);
		if (own != null)
		{
			// The own site is appended even if already listed; a duplicate does not change the
			// intersection test.
			sites.add(own);
		}
		return sites;
	}

	/** Site-restricted rows: the column in the thread user's accessible sites. */
	public Criteria getSiteRestrictedCriteria(String table, String column)
	{
		return getSiteRestrictedCriteria(sd().getUserId(), table, column, false);
	}

	public Criteria getSiteRestrictedCriteria(Long userId, String table, String column)
	{
		return getSiteRestrictedCriteria(userId, table, column, false);
	}

	/** The column in the user's accessible sites; rows of no site too when asked, when his access is not restricted or when his role allows. */
	public Criteria getSiteRestrictedCriteria(Long userId, String table, String column, boolean withNullSite)
	{
		// Built from the accessible sites, so an unrestricted user's criteria list every active
		// site.
		Criteria criteria = new Criteria(Column.getColumn(table, column), accessibleSites(userId).toArray(new Long[0]), QueryConstants.IN);
		if (withNullSite || !sd().isRestrictedAccess(null, userId) || sd().isUserContainsRole("Resources not in any site", userId))
		{
			// Rows of no site are OR-ed in as an EQUAL test against null.
			criteria = criteria.or(new Criteria(Column.getColumn(table, column), null, QueryConstants.EQUAL));
		}
		return criteria;
	}

	/** For a site admin: the sites he administers whose settings of this kind are their own. */
	public Criteria getSiteRestrictedCriteriaForSDSiteAdmin(Long userId, String table, String column, int configId)
	{
		// A user who is not a site admin, or who is also a full admin, gets the ordinary
		// restriction, and configId plays no part.
		if (!sd().isUserContainsRole("SDSiteAdmin", userId) || sd().isUserContainsRole("SDAdmin", userId))
		{
			return getSiteRestrictedCriteria(userId, table, column);
		}
		List<Long> sites = new ArrayList<>();
		for (Long site : getAssociatedSites(userId))
		{
			// A site is kept only when getReferedSiteID for this configId gives back the site
			// itself. Example: site 3 that refers to site 1 is dropped, and site 1 is kept. Only
			// associated sites are checked, not referring ones.
			if (site.equals(sd().getReferedSiteID(site, configId)))
			{
				sites.add(site);
			}
		}
		return new Criteria(Column.getColumn(table, column), sites.toArray(new Long[0]), QueryConstants.IN);
	}

	/** Users table rows limited to technicians of the site (all technicians when the site is null). */
	public Criteria getTechRestrictedCriteria(Long siteId, String table, String column)
	{
		// A null site gives every technician of the helpdesk, not the technicians of no site.
		List<Long> techs = siteId == null ? getAllTechnicians() : CoreDB.column("SELECT USERID FROM UserSiteMapping WHERE SITEID = ?", siteId);
		return new Criteria(Column.getColumn(table, column), techs.toArray(new Long[0]), QueryConstants.IN);
	}

	/** Rows made by technicians who share a site with the user (the user's own included). */
	public Criteria getLogicalTechForLoggedInTech(Long userId, String table, String column, Boolean includeSelf)
	{
		List<Long> techs = new ArrayList<>();
		for (Long tech : getAllTechnicians())
		{
			// includeSelf decides only about the user himself, and a null includeSelf counts as
			// false. Every other technician is kept when he shares a site with the user; this runs
			// site queries for each technician, so the cost grows with their number.
			if ((Boolean.TRUE.equals(includeSelf) || !tech.equals(userId)) && (tech.equals(userId) || isCommonSiteExistWithTechnicians(tech, userId)))
			{
				techs.add(tech);
			}
		}
		return new Criteria(Column.getColumn(table, column), techs.toArray(new Long[0]), QueryConstants.IN);
	}

	/** Users whose site is one the thread's user may see (comparator IN or NOT_IN). */
	public Criteria getCriteriaForUserSiteFilter(int comparator)
	{
		// comparator goes straight into Criteria, so NOT_IN selects departments outside the user's
		// accessible sites; the null site is not among the values.
		Long[] sites = accessibleSites(sd().getUserId()).toArray(new Long[0]);
		return new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, comparator);
	}

	/** The site whose settings this site uses; an unknown site is refused. */
	public Object getParentSiteID(Long siteId) throws Exception
	{
		// Null, zero and negative ids, -1 among them, are returned unchanged without any lookup.
		if (siteId == null || siteId <= 0)
		{
			return siteId;
		}
		// A site for which getSiteName returns null counts as unknown.
		if (sd().getSiteName(siteId) == null)
		{
			throw new Exception("Invalid site id passed to getParentSiteID() Site : " + siteId);
		}
		return sd().getReferedSiteID(siteId, 7);
	}

	/** Technicians of the thread's helpdesk. */
	public ArrayList<Long> getAllTechnicians()
	{
		// A copy of the technician map's keys, which the caller may change.
		return new ArrayList<>(sd().getAllTechnician().keySet());
	}

	public Hashtable<Long, String> getAssociatedTechNames(Long siteId)
	{
		Hashtable<Long, String> names = new Hashtable<>();
		for (Long tech : CoreDB.<Long>column("SELECT USERID FROM UserSiteMapping WHERE SITEID = ?", siteId))
		{
			names.put(tech, sd().getUserName(tech));
		}
		return names;
	}

	public void deleteAssociatedSites(Long userId)
	{
		// Removes every UserSiteMapping row of the user, after which a restricted user has no
		// associated sites.
		CoreDB.update("DELETE FROM UserSiteMapping WHERE USERID = ?", userId);
	}
}
