/*
 * Reads and updates a site's details for the admin pages through one shared instance.
 * getSiteDetails loads the SiteDefinition and SDOrganization rows keyed by the same id, since a
 * site's id is its organisation's ORG_ID. updateSiteInfo checks the form's name, writes both
 * tables, then re-reads them through getSiteDetails. A site's operational-hours setting can be
 * switched to its own, and the site a setting refers to is looked up through ServiceDeskUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Sites of the admin pages: a site's details (its SiteDefinition and SDOrganization rows, the
 * organisation row holding name, description, address and contacts), their update from the site
 * form, and the site whose settings of a kind a site uses.
 */
public class AdminOperationalUtil
{
	private static final Logger LOGGER = Logger.getLogger(AdminOperationalUtil.class.getName());
	private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();
	/** CONFIGID of the operational hours in SiteConfigSettings. */
	private static final long OPERATIONAL_HOURS = 1L;

	public static AdminOperationalUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject getSiteDetails(Long siteId) throws Exception
	{
		return ResourcesUtil.getInstance().get(Arrays.asList("SiteDefinition", "SDOrganization"),
			new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL)));
	}

	/**
	 * Stores the form's name, description, address, contacts, region and time zone on the site of
	 * the details; returns the details as stored. A name used by another site is refused.
	 */
	public DataObject updateSiteInfo(SiteDefForm form, DataObject siteDetails, HttpServletRequest request) throws Exception
	{
		// The site id comes from the details already loaded, so the caller must pass details that
		// hold a SiteDefinition row.
		Long siteId = (Long) siteDetails.getFirstValue("SiteDefinition", "SITEID");
		String name = form.getSiteName() == null ? null : form.getSiteName().trim();
		if (name == null || name.isEmpty())
		{
			throw new IllegalArgumentException("The site name is empty");
		}
		// A name found on the same site passes, so saving a site without renaming it is allowed;
		// only a match on another site id is refused.
		Long other = ServiceDeskUtil.getInstance().getSiteId(name);
		if (other != null && !other.equals(siteId))
		{
			throw new IllegalArgumentException("The site name is already used: " + name);
		}
		// Only the name is trimmed; the other fields are stored as the form gives them, blanks
		// included.
		CoreDB.update("UPDATE SDOrganization SET NAME = ?, DESCRIPTION = ?, DOORNO = ?, STREET = ?, CITY = ?, STATE = ?, COUNTRY = ?, POSTALCODE = ?, EMAILID = ?, PHONE = ?, FAX = ?, URL = ? WHERE ORG_ID = ?",
			name, form.getDescription(), form.getDoorNumber(), form.getStreet(), form.getCity(), form.getState(), form.getCountry(), form.getPostalCode(),
			form.getOrganizationEmail(), form.getOrganizationPhone(), form.getOrganizationFax(), form.getOrganizationUrl(), siteId);
		// Region and time zone go through toId, so a blank or non-numeric value clears the column
		// instead of failing.
		CoreDB.update("UPDATE SiteDefinition SET REGIONID = ?, TIMEZONEID = ? WHERE SITEID = ?", toId(form.getRegion()), toId(form.getTimeZone()), siteId);
		LOGGER.log(Level.INFO, "Site {0} updated", siteId);
		// Re-reading returns the rows as the database now holds them, not the siteDetails passed
		// in.
		return getSiteDetails(siteId);
	}

	/** The site keeps operational hours of its own instead of referring to another site's. */
	public void addOperationalHoursToCopySite(Long siteId)
	{
		// An upsert on (SITEID, CONFIGID): a missing row is inserted, and an existing one is set
		// to own and pointed at the site itself, so repeated calls leave the same row.
		CoreDB.update("INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (?, ?, 'own', ?)"
			+ " ON CONFLICT (SITEID, CONFIGID) DO UPDATE SET SETTINGDETAIL = 'own', REFER_TO_SITE_ID = EXCLUDED.REFER_TO_SITE_ID", siteId, OPERATIONAL_HOURS, siteId);
	}

	/** The site whose settings of the kind (CONFIGID) the site uses: itself unless it refers to another. */
	public Long getReferedSiteID(Long siteId, int configId)
	{
		return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
	}

	private static Long toId(String value)
	{
		// Only a plain digit string after trimming becomes an id: " 12 " gives 12, while "", "-3"
		// or "12a" give null; more digits than a long holds make Long.valueOf throw
		// NumberFormatException.
		return value != null && value.trim().matches("\\d+") ? Long.valueOf(value.trim()) : null;
	}
}
