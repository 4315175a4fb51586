/*
 * Creates sites and manages which of their settings are their own. addSiteDetails inserts the
 * organisation first and uses its generated ORG_ID as the SITEID. It then stores one "own" row per
 * entry of SETTINGSMAP through getSiteRelatedSettingsDOForAddOperation. Other methods list sites
 * by setting mode, load sites not marked deleted, add departments and support groups as CI rows,
 * and offer the sites keeping their own operational hours as refer targets. Form values are read
 * by reflection, so any object with matching getters works.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Sites and their settings. Each setting of a site (SiteConfigSettings, by CONFIGID) is either
 * the site's own (SETTINGDETAIL "own") or taken from another site (SETTINGDETAIL "refer",
 * REFER_TO_SITE_ID).
 */
public class SiteUtil
{
	/** The site settings: config id to its name in the site API. */
	public static final Map<Integer, String> SETTINGSMAP;

	/**
	 * A LinkedHashMap keeps insertion order, so every loop over the settings visits config ids 1,
	 * 2, 3, 4, 6, 7 in that order; the wrapper makes the map read-only.
	 */
	static
	{
		Map<Integer, String> settings = new LinkedHashMap<>();
		settings.put(1, "operational_hours");
		settings.put(2, "holidays");
		settings.put(3, "departments");
		settings.put(4, "groups");
		settings.put(6, "sla");
		settings.put(7, "technicians");
		SETTINGSMAP = Collections.unmodifiableMap(settings);
	}

	private static final SiteUtil INSTANCE = new SiteUtil();

	public static SiteUtil getInstance()
	{
		return INSTANCE;
	}

	public int getConfigIdForName(String name)
	{
		// A linear search by value; an unknown name throws rather than returning a default id.
		for (Map.Entry<Integer, String> setting : SETTINGSMAP.entrySet())
		{
			if (setting.getValue().equals(name))
			{
				return setting.getKey();
			}
		}
		throw new IllegalArgumentException("Unknown site setting " + name);
	}

	/** Sites whose setting is in the mode and (for refer) taken from the site. */
	public ArrayList<Long> getSitesForConfig(int configId, String mode, Long siteId)
	{
		// mode is bound twice. For "own" the middle test is true, so every other site owning the
		// setting is returned; for "refer" only sites taking it from siteId remain. siteId itself
		// is always left out. Example: config 2, "refer", site 5 gives the sites whose holidays
		// come from site 5.
		return new ArrayList<>(CoreDB.<Long>column("SELECT SITEID FROM SiteConfigSettings WHERE CONFIGID = ? AND SETTINGDETAIL = ? AND (? <> 'refer' OR REFER_TO_SITE_ID = ?) AND SITEID <> ?", (long) configId, mode, mode, siteId, siteId));
	}

	/** A new site's settings: each its own. */
	public DataObject getSiteRelatedSettingsDOForAddOperation(Object form, Long siteId) throws Exception
	{
		DataObject data = new WritableDataObject();
		for (Integer configId : SETTINGSMAP.keySet())
		{
			// Each row points REFER_TO_SITE_ID at the site itself, the same shape
			// addOperationalHoursToCopySite writes for an own setting.
			Row row = new Row("SiteConfigSettings");
			row.set("SITEID", siteId);
			row.set("CONFIGID", configId.longValue());
			row.set("SETTINGDETAIL", "own");
			row.set("REFER_TO_SITE_ID", siteId);
			data.addRow(row);
		}
		return data;
	}

	public DataObject getNotDeletedSites(String[] siteIds) throws Exception
	{
		// Each id is trimmed and parsed; a non-numeric entry throws NumberFormatException before
		// any query runs.
		Long[] ids = Arrays.stream(siteIds).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		// The inner join on SITEID = ORG_ID drops a site that has no organisation row.
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ids, QueryConstants.IN).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL)));
		return ResourcesUtil.getInstance().get(query);
	}

	/** A text property of the site form (getX), or null. */
	private static String property(Object form, String name)
	{
		try
		{
			// Calls the public no-argument getter, so "City" calls getCity(); a missing getter
			// yields null.
			Object value = form.getClass().getMethod("get" + name).invoke(form);
			// Blank values become null and others are trimmed, so optional fields are stored as
			// NULL rather than empty text.
			return value == null || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value).trim();
		}
		catch (ReflectiveOperationException ex)
		{
			return null;
		}
	}

	/**
	 * Adds the site of the form (name, description, address, contacts, region and time zone),
	 * with its settings each its own; returns the new SiteDefinition and SDOrganization rows.
	 */
	public DataObject addSiteDetails(Object form, Long userId) throws Exception
	{
		String name = property(form, "SiteName");
		if (name == null)
		{
			// Both refusals are thrown as DataAccessException with an SQLException cause that
			// carries an SQL state, so callers can handle them like database errors.
			throw new DataAccessException("The site name is empty", new SQLException("SDOrganization.NAME is empty", "23502"));
		}
		if (ServiceDeskUtil.getInstance().getSiteId(name) != null)
		{
			throw new DataAccessException("The site name is already used: " + name, new SQLException("SDOrganization.NAME " + name + " exists", "23505"));
		}
		// The organisation row comes first because its generated ORG_ID becomes the site id used
		// by every later insert.
		Long siteId = CoreDB.insert("INSERT INTO SDOrganization (NAME, DESCRIPTION, DOORNO, STREET, CITY, STATE, COUNTRY, POSTALCODE, EMAILID, PHONE, FAX, URL) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING ORG_ID",
			name, property(form, "Description"), property(form, "DoorNumber"), property(form, "Street"), property(form, "City"), property(form, "State"), property(form, "Country"), property(form, "PostalCode"),
			property(form, "OrganizationEmail"), property(form, "OrganizationPhone"), property(form, "OrganizationFax"), property(form, "OrganizationUrl"));
		String region = property(form, "Region");
		String zone = property(form, "TimeZone");
		// Region and time zone are already trimmed by property; only digit strings become ids, and
		// other values are stored as NULL.
		CoreDB.update("INSERT INTO SiteDefinition (SITEID, ISDELETED, REGIONID, TIMEZONEID) VALUES (?, FALSE, ?, ?)", siteId, region != null && region.matches("\\d+") ? Long.valueOf(region) : null, zone != null && zone.matches("\\d+") ? Long.valueOf(zone) : null);
		DataObject settings = getSiteRelatedSettingsDOForAddOperation(form, siteId);
		ResourcesUtil.getInstance().add(settings);
		// Reads back with the same criteria as AdminOperationalUtil.getSiteDetails.
		return ResourcesUtil.getInstance().get(java.util.Arrays.asList("SiteDefinition", "SDOrganization"), new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL)));
	}

	/** Each department of the site is a configuration item of the department type, in the site. */
	public void addCITypeForDept(Object form, Long siteId, String mode)
	{
		addCIs("department", "SELECT DEPTNAME FROM DepartmentDefinition WHERE SITEID = ? AND ISDELETED IS NOT TRUE", siteId);
	}

	/** Each support group of the site is a configuration item of the group type, in the site. */
	public void addCITypeForGrp(Object form, Long siteId, String mode)
	{
		addCIs("support_group", "SELECT QUEUENAME FROM QueueDefinition WHERE SITEID = ? AND ISDELETED IS NOT TRUE", siteId);
	}

	private void addCIs(String module, String namesSql, Long siteId)
	{
		Long typeId = com.calvodex.servicedesk.utils.CustomModuleUtil.getEntityID(module);
		for (String name : CoreDB.<String>column(namesSql, siteId))
		{
			// Inserts only when no CI with that name, type and site exists, so repeated calls add
			// nothing twice; IS NOT DISTINCT FROM lets a null type id match a stored null.
			CoreDB.update("INSERT INTO CI (CINAME, ENTITY_ID, SITEID) SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM CI WHERE CINAME = ? AND ENTITY_ID IS NOT DISTINCT FROM ? AND SITEID = ?)", name, typeId, siteId, name, typeId, siteId);
		}
	}

	/** Removes the support groups kept for the site only. */
	public void deleteCustomSiteSupportGroups(Object siteId)
	{
		// Marks every support group of the site deleted rather than removing rows; the id is
		// parsed from its text, so a null or non-numeric value throws NumberFormatException.
		CoreDB.update("UPDATE QueueDefinition SET ISDELETED = TRUE WHERE SITEID = ?", Long.valueOf(String.valueOf(siteId)));
	}

	/** Sites whose settings another site may take: those with their own settings (id to name). */
	public void setFormReferSiteList(HttpServletRequest request)
	{
		Map<Long, String> sites = new LinkedHashMap<>();
		for (Map.Entry<Long, String> site : ServiceDeskUtil.getInstance().getAllActiveSites().entrySet())
		{
			// Only config 1, operational hours, is checked: a site is offered when that setting
			// refers to the site itself.
			Long refer = ServiceDeskUtil.getInstance().getReferedSiteID(site.getKey(), 1);
			if (site.getKey().equals(refer))
			{
				sites.put(site.getKey(), site.getValue());
			}
		}
		request.setAttribute("referSiteList", sites);
	}
}
