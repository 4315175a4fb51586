/*
 * Writes software licences to the database and allocates them to installations. Every add path
 * (standard, upgrade, renewal, downgrade) goes through addLicenseRows, which writes all rows of
 * one licence in a single add. The caller then writes its own link row (UpgradeLicenses,
 * LicenseRenewalHistory or DowngradeLicenses), puts the new id on the form and hands the rest of
 * the form to SoftwareUtil.updateLicenseDetails. Allocation sets SoftwareInfo.LICENSEID on
 * installations and release clears it; after either, updateAllocatedCount must run so the
 * licence's stored ALLOCATED follows the change. Every change ends by queuing the touched software
 * for the next compliance calculation.
 */
package com.adventnet.servicedesk.software.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.dto.SoftwareDataTransferObject;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Business rules of software licences: adding standard, upgrade and renewed licences, the downgrade
 * licences made from a licence, and allocating licences to installations and taking them back.
 */
public class SoftwareLicenseFactory implements BusinessObject
{
	private static final Logger logger = Logger.getLogger(SoftwareLicenseFactory.class.getName());
	/**
	 * Prefix of the downgrade map key that holds the software a downgrade is made from, followed
	 * by the downgrade software's id, as in "upgradedFromSoftware_42".
	 */
	private static final String UPGRADED_FROM = "upgradedFromSoftware_";
	/**
	 * Prefix of the downgrade map key that holds the id of an existing downgrade licence, followed
	 * by the software id, as in "upgradedFromSoftware_license42"; the text after the prefix is not
	 * a number, so this key never collides with the one above.
	 */
	private static final String UPGRADED_FROM_LICENSE = "upgradedFromSoftware_license";

	/**
	 * Adds a standard licence of the form's software (componentID holds the software id), applies
	 * the rest of the form through SoftwareUtil.updateLicenseDetails (dates, cost, vendor,
	 * allocation, downgrades) and answers the new licence's id. A licence that cannot be added (no
	 * software or licence type) is refused with an exception, which the callers report.
	 */
	public DataTransferObject addSoftwareLicense(SoftwareLicenseForm f) throws Exception
	{
		SoftwareDataTransferObject result = new SoftwareDataTransferObject();
		// Neither the upgrade nor the downgrade flag is set, and the form's own licence key goes
		// on the base licence.
		Long licenseId = addLicenseRows(f.getComponentID(), f, f.getLicenseKey(), false, false);
		// The id is put on the form before updateLicenseDetails, which is also given the licence's
		// freshly read rows to apply the remaining form fields to.
		f.setLicenseID(licenseId);
		new SoftwareUtil().updateLicenseDetails(f, new SoftwareLicenseRepository().getLicenseDetails(licenseId), false);
		markForCompliance(f.getComponentID());
		// Only Long keys of the downgrade map are software ids; the prefixed String keys are
		// skipped, so every software that has a downgrade entry is queued as well.
		if (f.getDowngradeSoftwares() != null)
		{
			for (Object key : f.getDowngradeSoftwares().keySet())
			{
				if (key instanceof Long)
				{
					markForCompliance((Long) key);
				}
			}
		}
		return success(result, licenseId);
	}

	/**
	 * Adds an upgrade licence: a licence of the form's software bought as an upgrade of
	 * licensedSoftware. The licence it upgrades (alreadyPurchasedLicense), if given, stays as it is:
	 * its upgrades are listed and counted by it.
	 */
	public DataTransferObject addOtherSoftwareLicense(SoftwareLicenseForm f) throws Exception
	{
		SoftwareDataTransferObject result = new SoftwareDataTransferObject();
		// Checked before any row is written, so a refused upgrade leaves nothing behind.
		if (f.getLicensedSoftware() == null)
		{
			throw new IllegalArgumentException("An upgrade licence needs the software it upgrades");
		}
		// true sets ISUPGRADELICENSE on the new licence.
		Long licenseId = addLicenseRows(f.getComponentID(), f, f.getLicenseKey(), true, false);
		// May be null, in which case the UpgradeLicenses row has no base licence.
		Long baseLicenseId = f.getAlreadyPurchasedLicense();
		DataObject upgrade = DataAccessUtil.getInstance().constructDataObject();
		// UPGRADEDFROM is the older software and UPGRADEDTO is the form's software, which the new
		// licence belongs to.
		Row row = new Row("UpgradeLicenses");
		row.set("BASELICENSEID", baseLicenseId);
		row.set("UPGRADEDLICENSEID", licenseId);
		row.set("UPGRADEDFROM", f.getLicensedSoftware());
		row.set("UPGRADEDTO", f.getComponentID());
		upgrade.addRow(row);
		DataAccessUtil.getInstance().add(upgrade);
		f.setLicenseID(licenseId);
		new SoftwareUtil().updateLicenseDetails(f, new SoftwareLicenseRepository().getLicenseDetails(licenseId), false);
		markForCompliance(f.getComponentID());
		markForCompliance(f.getLicensedSoftware());
		return success(result, licenseId);
	}

	/**
	 * Renews the form's licence (licenseID): adds the renewal as a new licence, records it in
	 * LicenseRenewalHistory and moves the installations of the old licence to it.
	 */
	public DataTransferObject renewLicense(SoftwareLicenseForm f)
	{
		SoftwareDataTransferObject result = new SoftwareDataTransferObject();
		try
		{
			Long oldLicenseId = f.getLicenseID();
			// A null id, or an id with no SoftwareLicenses row, answers LICENSE_NOT_EXIST before
			// anything is written.
			if (oldLicenseId == null || !new SoftwareLicenseRepository().getBasicSoftwareLicenseDetails(oldLicenseId).containsTable("SoftwareLicenses"))
			{
				result.statusCode = SoftwareConstants.LICENSE_NOT_EXIST;
				return result;
			}
			// The renewal is a fresh licence of the form's software; this method does not change
			// the old licence's own row.
			Long licenseId = addLicenseRows(f.getComponentID(), f, f.getLicenseKey(), false, false);
			DataObject history = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("LicenseRenewalHistory");
			row.set("BASELICENSEID", oldLicenseId);
			row.set("RENEWEDLICENSEID", licenseId);
			row.set("RENEWEDTIME", System.currentTimeMillis());
			history.addRow(row);
			DataAccessUtil.getInstance().add(history);
			// One update points every installation of the old licence at the new one; the old
			// licence's stored count is then recomputed, so it follows the move.
			UpdateQuery move = new UpdateQueryImpl("SoftwareInfo");
			move.setUpdateColumn("LICENSEID", licenseId);
			move.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), oldLicenseId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(move);
			updateAllocatedCount(oldLicenseId);
			f.setLicenseID(licenseId);
			// The installations were moved above, so the form's workstation list is cleared before
			// updateLicenseDetails, which applies allocation from the form.
			f.setAllocateToWSList(null);
			new SoftwareUtil().updateLicenseDetails(f, new SoftwareLicenseRepository().getLicenseDetails(licenseId), false);
			// Recomputed after updateLicenseDetails, so the new licence's stored count includes
			// the moved installations.
			updateAllocatedCount(licenseId);
			markForCompliance(f.getComponentID());
			return success(result, licenseId);
		}
		catch (Exception e)
		{
			return failure(result, SoftwareConstants.UNABLE_TO_RENEW_LICENSE, e);
		}
	}

	/**
	 * Makes or changes the downgrade licences of a licence from the downgrade map of the licence
	 * form: software id to licence key, with "upgradedFromSoftware_license" + software id naming an
	 * existing downgrade licence. A new downgrade licence is a licence of the older software with the
	 * base licence's type, option, count and site. The update page sends only its new downgrade
	 * licences, so the ones the map leaves out are kept whatever removeOthers says; a downgrade
	 * licence is deleted as any licence is.
	 */
	public void handleStandardDowngradeLicenses(SoftwareLicenseForm f, DataObject licenseDO, Map downgradeSoftwares, boolean removeOthers) throws Exception
	{
		Row baseLicense = licenseDO.getFirstRow("SoftwareLicenses");
		Long baseLicenseId = (Long) baseLicense.get("RESOURCEID");
		// The software the downgrades come from is the base licence's software, read from its
		// product rows, or else the form's componentID.
		Long baseSoftwareId = licenseDO.containsTable("ComponentDefinitionSoftware") ? (Long) licenseDO.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID") : f.getComponentID();
		for (Object key : downgradeSoftwares.keySet())
		{
			// The prefixed String keys are read below through the software id, so they are skipped
			// as loop keys.
			if (!(key instanceof Long))
			{
				continue;
			}
			Long softwareId = (Long) key;
			String licenseKey = (String) downgradeSoftwares.get(key);
			// Example: for software 42 the map may hold 42 mapped to a key,
			// "upgradedFromSoftware_license42" mapped to 7 (existing licence 7) and
			// "upgradedFromSoftware_42" mapped to 30 (made from software 30).
			Long downgradeLicenseId = (Long) downgradeSoftwares.get(UPGRADED_FROM_LICENSE + softwareId);
			// No id, or a negative one, means a new downgrade licence; otherwise only the existing
			// licence's key is changed.
			if (downgradeLicenseId == null || downgradeLicenseId < 0)
			{
				Long from = (Long) downgradeSoftwares.get(UPGRADED_FROM + softwareId);
				// The downgrade flag is set, and the type, option, count and site come from the
				// same form as the base licence.
				downgradeLicenseId = addLicenseRows(softwareId, f, licenseKey, false, true);
				DataObject link = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("DowngradeLicenses");
				row.set("BASELICENSEID", baseLicenseId);
				row.set("DOWNGRADEDLICENSEID", downgradeLicenseId);
				// Without an explicit source, the downgrade is recorded as made from the base
				// licence's software.
				row.set("DOWNGRADEDFROM", from != null ? from : baseSoftwareId);
				row.set("DOWNGRADEDTO", softwareId);
				link.addRow(row);
				DataAccessUtil.getInstance().add(link);
			}
			else
			{
				UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
				update.setUpdateColumn("LICENSEKEY", licenseKey);
				update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), downgradeLicenseId, QueryConstants.EQUAL));
				DataAccessUtil.getInstance().update(update);
			}
		}
	}

	/**
	 * Allocates licences of the form's software to its unlicensed installations: the given
	 * workstations, or all of them in the form's site (siteId -1 or null: every site). The given
	 * licence, or else every usable licence in turn: active, of the workstation's site or of no site,
	 * and with installations left (no count: unlimited). Downgrade licences of the software count.
	 */
	public DataTransferObject handleAutoAssignLicense(AllocateSWLicenseForm f)
	{
		DataTransferObject result = new DataTransferObject();
		try
		{
			// Installations come sorted by SOFTWAREINFOID, so when licences run short the lowest
			// ids are served first.
			List<Long[]> installations = getUnlicensedInstallations(f.getSoftwareId(), f.getWsId(), f.getSiteId());
			// Nothing left to allocate is answered as success.
			if (installations.isEmpty())
			{
				result.statusCode = SoftwareConstants.ALLOCATION_SUCCESS;
				result.message = SoftwareConstants.SUCCESS_MESSAGE;
				return result;
			}
			// Licences come oldest first (lowest id), so each installation takes the first fitting
			// licence in that order.
			List<Long[]> licenses = getUsableLicenses(f.getSoftwareId(), f.getLicenseId());
			// A downgrade licence shares the count of its base licence: usage is kept per base.
			Map<Long, Long> used = new HashMap<>();
			for (Long[] license : licenses)
			{
				if (!used.containsKey(license[3]))
				{
					long count = CommonAssetUtil.getInstance().getAllocatedCount(license[3]);
					for (Long downgrade : CommonAssetUtil.getInstance().getDowngradeLicenseIds(license[3]))
					{
						count += CommonAssetUtil.getInstance().getAllocatedCount(downgrade);
					}
					used.put(license[3], count);
				}
			}
			int allocated = 0;
			for (Long[] installation : installations)
			{
				// A licence fits when it has no site or the workstation's site, and its base still
				// has room. With count 5 and used 5 it is skipped; a null count always fits. An
				// installation with a null site only matches licences that have no site.
				for (Long[] license : licenses)
				{
					// license: id, site, installations count (null: unlimited), base licence
					if ((license[1] == null || license[1].equals(installation[1])) && (license[2] == null || used.get(license[3]) < license[2]))
					{
						UpdateQuery update = new UpdateQueryImpl("SoftwareInfo");
						update.setUpdateColumn("LICENSEID", license[0]);
						update.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installation[0], QueryConstants.EQUAL));
						DataAccessUtil.getInstance().update(update);
						// Counted at once, so the next installation sees the reduced room shared
						// by the base and its downgrades.
						used.merge(license[3], 1L, Long::sum);
						updateAllocatedCount(license[0]);
						allocated++;
						// Each installation takes one licence at most; one that no licence fits
						// stays unlicensed.
						break;
					}
				}
			}
			if (allocated > 0)
			{
				markForCompliance(f.getSoftwareId());
			}
			// Success only when every installation got a licence; otherwise INSUFFICIENT_LICENSE
			// if some did and NO_LICENSE_AVAILABLE if none did. The allocations already made stay
			// in either case.
			if (allocated == installations.size())
			{
				result.statusCode = SoftwareConstants.ALLOCATION_SUCCESS;
				result.message = SoftwareConstants.SUCCESS_MESSAGE;
			}
			else
			{
				result.statusCode = allocated == 0 ? SoftwareConstants.NO_LICENSE_AVAILABLE : SoftwareConstants.INSUFFICIENT_LICENSE;
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Allocating licences failed", e);
			// Any exception ends the loop; updates made before it are not undone here.
			result.statusCode = SoftwareConstants.ALLOCATION_ERROR;
			result.message = e.getMessage();
		}
		return result;
	}

	/** Takes the licence back from every installation it is allocated to. */
	public void deAllocateLicenses(Long licenseId) throws Exception
	{
		// Clears the licence from its installations first, so the recomputed count reflects the
		// release.
		release(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL));
		updateAllocatedCount(licenseId);
	}

	/** Takes the licence back from the software's installation on the workstation. */
	public void deAllocateLicenses(Long workstationId, Long softwareId, Long licenseId) throws Exception
	{
		// All three conditions must match, so only that workstation's installation of that
		// software loses this licence.
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
		release(criteria);
		updateAllocatedCount(licenseId);
	}

	/**
	 * Sets LICENSEID to null on every SoftwareInfo row the criteria match; callers refresh the
	 * licence's stored count afterwards.
	 */
	private void release(Criteria criteria) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("SoftwareInfo");
		update.setUpdateColumn("LICENSEID", null);
		update.setCriteria(criteria);
		DataAccessUtil.getInstance().update(update);
	}

	/** Puts the software on the list that the next scheduled compliance calculation takes. */
	private void markForCompliance(Long softwareId) throws Exception
	{
		// A null id is ignored, so callers can pass form values without checking them.
		if (softwareId != null)
		{
			ComplianceCalculationUtil.getInstance().addSoftwareToModifiedList(softwareId, new DiscoverDetails(System.currentTimeMillis()), true);
		}
	}

	/**
	 * Writes the count that CommonAssetUtil reports for the licence, so it must run after the
	 * SoftwareInfo change it should reflect.
	 */
	private void updateAllocatedCount(Long licenseId) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
		update.setUpdateColumn("ALLOCATED", CommonAssetUtil.getInstance().getAllocatedCount(licenseId));
		update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(update);
	}

	/**
	 * Adds the Resources and SoftwareLicenses rows of a licence of the software from the form's
	 * type, option, counts and site, with its ClientAccessLicense row when the type is tracked by
	 * CAL, in one write, as the compliance listener reads a new licence; answers the licence
	 * (resource) id. The count follows the type's installations: one for Single and OEM, none for
	 * Unlimited, the form's CAL count for CAL, else the form's count.
	 */
	private Long addLicenseRows(Long softwareId, SoftwareLicenseForm f, String licenseKey, boolean upgrade, boolean downgrade) throws Exception
	{
		// Both are checked before any read or write.
		if (softwareId == null || f.getLicenseType() == null)
		{
			throw new IllegalArgumentException("A licence needs a software and a licence type");
		}
		// A software id with no SoftwareList row is refused before its product is fetched or made.
		if (!DataAccessUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)).containsTable("SoftwareList"))
		{
			throw new IllegalArgumentException("No software with id " + softwareId);
		}
		// The software's product; one is made for a software that has none yet.
		DataObject component = new SoftwareUtil().getComponentDetails(softwareId);
		DataObject type = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(f.getLicenseType());
		// Null when the type has no tracking row, in which case the CAL branch below is never
		// taken.
		String trackBy = type.containsTable("SoftwareComplianceTracking") ? (String) type.getFirstValue("SoftwareComplianceTracking", "TRACKBY") : null;
		String installations = type.containsTable("SoftwareInstallationTypes") ? (String) type.getFirstValue("SoftwareInstallationTypes", "NAME") : null;
		DataObject data = DataAccessUtil.getInstance().constructDataObject();
		Row resource = new Row("Resources");
		String name = f.getLicenseName();
		// A missing or empty licence name falls back to the software's name.
		resource.set("RESOURCENAME", name == null || name.isEmpty() ? new SoftwareUtil().getSoftwareName(softwareId) : name);
		resource.set("COMPONENTID", component.getFirstRow("ComponentDefinition").get("COMPONENTID"));
		// -1 stands for no site, as the licence's update reads it: an organisation-wide licence
		boolean noSite = f.getSite() != null && f.getSite() == -1;
		resource.set("SITEID", noSite ? null : f.getSite());
		data.addRow(resource);
		// Only site -1 gets an OrganizationLicenses row; a null site gives a licence with no site
		// and no such row.
		if (noSite)
		{
			Row organization = new Row("OrganizationLicenses");
			// Every row of this write takes the resource row's id; the stored id is read back from
			// what add returns.
			organization.set("RESOURCEID", resource.get("RESOURCEID"));
			data.addRow(organization);
		}
		Row license = new Row("SoftwareLicenses");
		license.set("RESOURCEID", resource.get("RESOURCEID"));
		license.set("LICENSETYPEID", f.getLicenseType());
		license.set("LICENSEOPTIONID", f.getLicenseOption());
		license.set("LICENSEKEY", licenseKey);
		// Example with form count 10: a "Single" or "OEM" type gives 1, "Unlimited" gives null,
		// CAL gives null for option "Per Processor" and otherwise the form's CAL count, and any
		// other type keeps 10.
		Long count = f.getInstallationCount();
		if ("CAL".equals(trackBy))
		{
			count = "Per Processor".equals(new SoftwareUtil().getLicenseOptionName(f.getLicenseOption())) ? null : f.getCalLicenseCount();
		}
		else if ("Single".equals(installations) || "OEM".equals(installations))
		{
			count = 1L;
		}
		else if ("Unlimited".equals(installations))
		{
			count = null;
		}
		license.set("INSTALLATIONSCOUNT", count);
		// A new licence always starts active, with nothing allocated and not renewed.
		license.set("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
		license.set("ALLOCATED", 0L);
		license.set("ISUPGRADELICENSE", upgrade);
		license.set("ISDOWNGRADELICENSE", downgrade);
		license.set("ISRENEWED", false);
		data.addRow(license);
		if ("CAL".equals(trackBy))
		{
			Row cal = new Row("ClientAccessLicense");
			cal.set("LICENSEID", resource.get("RESOURCEID"));
			cal.set("NOOFCAL", count);
			// The processor count is stored only when there is no CAL count, as with "Per
			// Processor".
			cal.set("PROCESSORCOUNT", count == null ? f.getProcessorCount() : null);
			data.addRow(cal);
		}
		data = DataAccessUtil.getInstance().add(data);
		return (Long) data.getFirstRow("Resources").get("RESOURCEID");
	}

	/** Installations (id, site of the workstation) without a licence, leaving out disposed and expired workstations. */
	private List<Long[]> getUnlicensedInstallations(Long softwareId, Long[] workstationIds, Long siteId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		// A left join, so installations whose workstation has no Resources row still come back,
		// with a null site.
		sql.addJoin(new Join("SoftwareInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "SITEID"));
		Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
		// A null list means every unlicensed installation of the software.
		if (workstationIds != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN));
		}
		// A null, zero or negative site (such as -1) means every site.
		if (siteId != null && siteId > 0)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		sql.setCriteria(criteria);
		sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), true));
		DataObject data = DataAccessUtil.getInstance().get(sql);
		List<Long[]> installations = new ArrayList<>();
		for (Iterator<?> it = data.containsTable("SoftwareInfo") ? data.getRows("SoftwareInfo") : null; it != null && it.hasNext();)
		{
			Row info = (Row) it.next();
			Long workstationId = (Long) info.get("WORKSTATIONID");
			// Disposed or expired workstations are left out after the query, with one check per
			// row.
			if (ScanUtil.getInstance().isDisposedORExpired(workstationId))
			{
				continue;
			}
			Row resource = data.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
			installations.add(new Long[] { (Long) info.get("SOFTWAREINFOID"), resource == null ? null : (Long) resource.get("SITEID") });
		}
		return installations;
	}

	/**
	 * Active licences of the software tracked by workstation, oldest first, each as id, site,
	 * installations count and the base licence whose count it uses (itself unless a downgrade).
	 */
	private List<Long[]> getUsableLicenses(Long softwareId, Long licenseId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		sql.addJoin(new Join("SoftwareLicenses", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		// Inner joins keep only licences whose product belongs to the software. A downgrade
		// licence is written on the older software's product, so it is found when allocating that
		// older software.
		sql.addJoin(new Join("Resources", "ComponentDefinitionSoftware", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
		sql.addSelectColumn(Column.getColumn("Resources", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Active"), QueryConstants.EQUAL));
		// A given licence narrows the list to that licence, which must still be active and tracked
		// by workstation.
		if (licenseId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL));
		}
		sql.setCriteria(criteria);
		sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"), true));
		DataObject data = DataAccessUtil.getInstance().get(sql);
		List<Long[]> licenses = new ArrayList<>();
		SoftwareUtil util = new SoftwareUtil();
		for (Iterator<?> it = data.containsTable("SoftwareLicenses") ? data.getRows("SoftwareLicenses") : null; it != null && it.hasNext();)
		{
			Row license = (Row) it.next();
			Long id = (Long) license.get("RESOURCEID");
			// Licences tracked any other way, such as by CAL, are skipped.
			if (!"Workstation".equals(util.getTrackBy((Long) license.get("LICENSETYPEID"))))
			{
				continue;
			}
			Row resource = data.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
			// A downgrade licence maps to its base, so both share one count in
			// handleAutoAssignLicense; a downgrade whose base is not found counts on its own.
			Long base = Boolean.TRUE.equals(license.get("ISDOWNGRADELICENSE")) ? CommonAssetUtil.getInstance().getDowngradeBaseLicenseId(id) : null;
			licenses.add(new Long[] { id, (Long) resource.get("SITEID"), (Long) license.get("INSTALLATIONSCOUNT"), base != null ? base : id });
		}
		return licenses;
	}

	/**
	 * The licence's rows are read again here, after every write, so the answer holds its current
	 * state.
	 */
	private SoftwareDataTransferObject success(SoftwareDataTransferObject result, Long licenseId) throws Exception
	{
		result.statusCode = SoftwareConstants.SUCCESS;
		result.message = SoftwareConstants.SUCCESS_MESSAGE;
		result.setLicenseId(licenseId);
		result.setDataObject(new SoftwareLicenseRepository().getLicenseDetails(licenseId));
		return result;
	}

	/**
	 * Logs the exception and answers the given status with the exception's message and its
	 * toString.
	 */
	private SoftwareDataTransferObject failure(SoftwareDataTransferObject result, Integer statusCode, Exception e)
	{
		logger.log(Level.SEVERE, "Software licence operation failed", e);
		result.statusCode = statusCode;
		result.message = e.getMessage();
		result.nativeErrorMessage = e.toString();
		return result;
	}
}
