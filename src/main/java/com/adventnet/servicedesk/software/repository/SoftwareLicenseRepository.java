/*
 * Builds and runs select queries over the software licence tables and returns the rows as
 * DataObjects or plain values. A shared base query joins each licence to its resource row and,
 * through left joins, to its component and software rows, filtered by a list of licence ids. The
 * full-detail read adds a left join for every optional table, so a licence lacking any of them
 * still comes back. The other methods answer narrower questions: the site of a licence, one
 * licence type with its tracking and installation rows, and the licence ids of a software.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads software licences: a licence with every row that describes it (resource, cost, status,
 * software, type, vendor, agreement, upgrade and downgrade links, allocation rows), licence types,
 * and the licences of a software.
 */
public class SoftwareLicenseRepository extends Repository
{
	/**
	 * Single-column arrays reused by many joins below; every join naming them reads the same
	 * array, so their contents must stay unchanged.
	 */
	private static final String[] RESOURCEID = { "RESOURCEID" };
	private static final String[] LICENSEID = { "LICENSEID" };

	@Tables(read = { "SoftwareLicenses", "Resources", "ResourceCost", "ResourceCostFactor", "LicenseStatus", "ComponentDefinitionSoftware",
			"SoftwareList", "SoftwareManufacturer", "SoftwareLicenseTypes", "SoftwareComplianceTracking", "SoftwareInstallationTypes",
			"VendorDefinition", "UpgradeLicenses", "DowngradeLicenses", "LAAssociation", "LicenseAgreement", "NodeLockedLicenses", "SystemInfo",
			"UserLicenses", "OrganizationLicenses", "ClientAccessLicense", "ServerCALInfo", "SoftwareLicense_Fields" }, modify = {})
	public DataObject getLicenseDetails(Long licenseId) throws Exception
	{
		// Wraps the id in a one-element array and reuses the multi-id query, so both overloads
		// return the same tables.
		return getLicenseDetails(new Long[] { licenseId });
	}

	/**
	 * The licences with all their rows. Downgrade licences made from a licence come as table
	 * "isDowngraded", the workstation of a node-locked licence as "AllocatedTo".
	 */
	@Tables(read = { "SoftwareLicenses", "Resources", "ResourceCost", "ResourceCostFactor", "LicenseStatus", "ComponentDefinitionSoftware",
			"SoftwareList", "SoftwareManufacturer", "SoftwareLicenseTypes", "SoftwareComplianceTracking", "SoftwareInstallationTypes",
			"VendorDefinition", "UpgradeLicenses", "DowngradeLicenses", "LAAssociation", "LicenseAgreement", "NodeLockedLicenses", "SystemInfo",
			"UserLicenses", "OrganizationLicenses", "ClientAccessLicense", "ServerCALInfo", "SoftwareLicense_Fields" }, modify = {})
	public DataObject getLicenseDetails(Long[] licenseIds) throws Exception
	{
		// Starts from the base query, so SoftwareLicenses, Resources, ComponentDefinitionSoftware
		// and SoftwareList are already joined and selected; joins below hang off those tables,
		// e.g. SoftwareManufacturer joins from SoftwareList, so this must come first.
		SelectQuery sql = getBasicQuery(licenseIds);
		// Every join here is a left join: a licence with no cost, status, agreement or allocation
		// row still appears, with those tables empty for it.
		sql.addJoin(new Join("Resources", "ResourceCost", RESOURCEID, RESOURCEID, Join.LEFT_JOIN));
		// Joins from ResourceCost, so it has to follow the ResourceCost join; likewise
		// LicenseAgreement must follow LAAssociation and the AllocatedTo alias must follow
		// NodeLockedLicenses.
		sql.addJoin(new Join("ResourceCost", "ResourceCostFactor", new String[] { "RESOURCECOSTFACTORID" }, new String[] { "RESOURCECOSTFACTORID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "LicenseStatus", new String[] { "STATUSID" }, new String[] { "STATUSID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareList", "SoftwareManufacturer", new String[] { "SWMANUFACTURERID" }, new String[] { "SWMANUFACTURERID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "SoftwareLicenseTypes", new String[] { "LICENSETYPEID" }, new String[] { "LICENSETYPEID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", new String[] { "TRACKBYID" }, new String[] { "TRACKBYID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", new String[] { "INSTALLATIONTYPEID" }, new String[] { "INSTALLATIONTYPEID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("Resources", "VendorDefinition", new String[] { "VENDORID" }, new String[] { "VENDORID" }, Join.LEFT_JOIN));
		// Matches UpgradeLicenses rows whose UPGRADEDLICENSEID is this licence, whereas the next
		// join matches DowngradeLicenses rows whose BASELICENSEID is this licence.
		sql.addJoin(new Join("SoftwareLicenses", "UpgradeLicenses", RESOURCEID, new String[] { "UPGRADEDLICENSEID" }, Join.LEFT_JOIN));
		// DowngradeLicenses is joined under the alias isDowngraded, so the select list below names
		// it by that alias.
		sql.addJoin(new Join(Table.getTable("SoftwareLicenses"), Table.getTable("DowngradeLicenses", "isDowngraded"), RESOURCEID, new String[] { "BASELICENSEID" }, Join.LEFT_JOIN));
		// Where a licence has several matching rows in any of these joined tables, the SQL result
		// repeats the licence once per combination of matches.
		sql.addJoin(new Join("SoftwareLicenses", "LAAssociation", RESOURCEID, LICENSEID, Join.LEFT_JOIN));
		sql.addJoin(new Join("LAAssociation", "LicenseAgreement", new String[] { "AGREEMENTID" }, new String[] { "AGREEMENTID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "NodeLockedLicenses", RESOURCEID, LICENSEID, Join.LEFT_JOIN));
		sql.addJoin(new Join(Table.getTable("NodeLockedLicenses"), Table.getTable("SystemInfo", "AllocatedTo"), new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "UserLicenses", RESOURCEID, LICENSEID, Join.LEFT_JOIN));
		// Joined on RESOURCEID, unlike the LICENSEID column used by the other allocation tables.
		sql.addJoin(new Join("SoftwareLicenses", "OrganizationLicenses", RESOURCEID, RESOURCEID, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "ClientAccessLicense", RESOURCEID, LICENSEID, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "ServerCALInfo", RESOURCEID, LICENSEID, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenses", "SoftwareLicense_Fields", RESOURCEID, LICENSEID, Join.LEFT_JOIN));
		// Every joined table or alias must be listed here, otherwise its rows are joined but none
		// of its columns are selected; isDowngraded and AllocatedTo appear by alias name.
		String[] tables = { "ResourceCost", "ResourceCostFactor", "LicenseStatus", "SoftwareManufacturer", "SoftwareLicenseTypes", "SoftwareComplianceTracking",
				"SoftwareInstallationTypes", "VendorDefinition", "UpgradeLicenses", "isDowngraded", "LAAssociation", "LicenseAgreement", "NodeLockedLicenses",
				"AllocatedTo", "UserLicenses", "OrganizationLicenses", "ClientAccessLicense", "ServerCALInfo", "SoftwareLicense_Fields" };
		for (String table : tables)
		{
			sql.addSelectColumn(Column.getColumn(table, "*"));
		}
		return getDataObject(sql);
	}

	/** The licence with its resource and software rows only. */
	@Tables(read = { "SoftwareLicenses", "Resources", "ComponentDefinitionSoftware", "SoftwareList" }, modify = {})
	public DataObject getBasicSoftwareLicenseDetails(Long licenseId) throws Exception
	{
		return getDataObject(getBasicQuery(new Long[] { licenseId }));
	}

	/** The site of the licence; -1 for a licence of the whole organization or one with no site. */
	@Tables(read = { "Resources", "OrganizationLicenses" }, modify = {})
	public Long getLicenseSite(Long licenseId) throws Exception
	{
		// An organization-wide licence returns -1 at once without reading Resources, even if its
		// resource row has a site.
		if (getDataObject("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL)).containsTable("OrganizationLicenses"))
		{
			return -1L;
		}
		DataObject resource = getDataObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
		// An id with no Resources row gives null here and then -1 below, not an exception.
		// Example: a licence with SITEID 4 and no OrganizationLicenses row returns 4.
		Long siteId = resource.containsTable("Resources") ? (Long) resource.getFirstRow("Resources").get("SITEID") : null;
		return siteId == null ? -1L : siteId;
	}

	/** The licence type with its compliance tracking and installation type rows. */
	@Tables(read = { "SoftwareLicenseTypes", "SoftwareComplianceTracking", "SoftwareInstallationTypes" }, modify = {})
	public DataObject getSoftwareLicenseTypeDetails(Long licenseTypeId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenseTypes"));
		// Left joins keep the licence type row even when its tracking or installation type row is
		// missing.
		sql.addJoin(new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", new String[] { "TRACKBYID" }, new String[] { "TRACKBYID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", new String[] { "INSTALLATIONTYPEID" }, new String[] { "INSTALLATIONTYPEID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareComplianceTracking", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL));
		return getDataObject(sql);
	}

	/** Ids of the licences bought for the software (through its component). */
	@Tables(read = { "SoftwareLicenses", "Resources", "ComponentDefinitionSoftware" }, modify = {})
	public List<Long> getSoftwareLicenses(Long softwareId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		// Inner joins: a licence whose resource has no component, or whose component maps to no
		// software, is left out; several licences on one component each add their id.
		sql.addJoin(new Join("SoftwareLicenses", "Resources", RESOURCEID, RESOURCEID, Join.INNER_JOIN));
		sql.addJoin(new Join("Resources", "ComponentDefinitionSoftware", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.setCriteria(new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
		DataObject licenses = getDataObject(sql);
		List<Long> ids = new ArrayList<>();
		// If the result holds no SoftwareLicenses table the iterator stays null and the loop is
		// skipped, so the method returns an empty list, never null.
		for (Iterator<?> it = licenses.containsTable("SoftwareLicenses") ? licenses.getRows("SoftwareLicenses") : null; it != null && it.hasNext();)
		{
			ids.add((Long) ((Row) it.next()).get("RESOURCEID"));
		}
		return ids;
	}

	/**
	 * Shared base of both detail reads, selecting all columns of the four tables it joins.
	 */
	private SelectQuery getBasicQuery(Long[] licenseIds)
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		// Inner join: a licence without a Resources row is not returned by any query built on this
		// one.
		sql.addJoin(new Join("SoftwareLicenses", "Resources", RESOURCEID, RESOURCEID, Join.INNER_JOIN));
		sql.addJoin(new Join("Resources", "ComponentDefinitionSoftware", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinitionSoftware", "SoftwareList", new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
		sql.addSelectColumn(Column.getColumn("Resources", "*"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		// The whole id array goes into one IN criteria, so a single query serves any number of
		// ids, and a duplicated id matches the same rows once.
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseIds, QueryConstants.IN));
		return sql;
	}
}
