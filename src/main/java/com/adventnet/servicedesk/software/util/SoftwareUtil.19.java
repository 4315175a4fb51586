package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries software license allocation, downgrade and upgrade relations, and suite scan settings,
 * each narrowed to the site selection where one is given.
 */
public class SoftwareUtil extends Repository {

	/**
	 * Returns a map holding the downgraded targets' ids and allocated counts per name, the total
	 * allocation, the base software name and the base allocation count. The name stays null when
	 * no SoftwareList row matches.
	 */
	public HashMap getAllocatdDetails(Long softwareId, Long siteId) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));

		String[] downgradeLicId = { "DOWNGRADEDLICENSEID" };
		String[] resId = { "RESOURCEID" };
		Join swLicense = new Join("DowngradeLicenses", "SoftwareLicenses", downgradeLicId, resId, 1);
		sql.addJoin(swLicense);

		Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
		sql.addJoin(resJoin);

		String[] swId = { "SOFTWAREID" };
		String[] downgradeToSw = { "DOWNGRADEDTO" };

		Join downgradeFrom = new Join("DowngradeLicenses", "SoftwareList", downgradeToSw, swId, 1);
		sql.addJoin(downgradeFrom);

		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));

		Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareId,
				0);
		criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ALLOCATED"), Long.valueOf(0),
				5);

		sql.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			updateSiteCriteriaForSoftware(sql, siteId, true);
		}
		else {
			updateSiteCriteriaForSoftware(sql, siteId);
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		HashMap otherSWLicenseAllocated = new LinkedHashMap<>();
		HashMap allocatedToOtherSoftwares = new LinkedHashMap<>();

		Long allocatedToOtherSoftwareCount = 0L;
		if (dObj.containsTable("DowngradeLicenses")) {
			Row row = null;
			Iterator it = dObj.getRows("DowngradeLicenses");

			while (it.hasNext()) {
				row = (Row) it.next();

				Long allocated = (Long) dObj.getRow("SoftwareLicenses",
						new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),
								(Long) row.get("DOWNGRADEDLICENSEID"), 0)).get("ALLOCATED");

				String swName = (String) dObj
						.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"),
								(Long) row.get("DOWNGRADEDTO"), 0))
						.get("SOFTWARENAME");
				// Dots in the name become U+2022 bullets before the name is used as a map key. The
				// base name at 143 gets the same substitution, so the two stay comparable.
				swName = swName.replaceAll("\\.", "\u2022");
				// The grand total is added before the per-name merge below, so each row counts
				// once. For example, rows A:3, A:2 and B:4 give a total of 9 and a map of {A:5,
				// B:4}.
				allocatedToOtherSoftwareCount += allocated;

				// Rows for different software ids that share a name are merged under that name;
				// allocatedToOtherSoftwares keeps only the first id seen for it.
				if (otherSWLicenseAllocated.containsKey(swName)) {
					allocated += (Long) otherSWLicenseAllocated.get(swName);
				} else {
					allocatedToOtherSoftwares.put(swName, (Long) row.get("DOWNGRADEDTO"));
				}
				otherSWLicenseAllocated.put(swName, allocated);

			}
		}

		sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

		Join softwareDetails = new Join("SoftwareList", "SoftwareInfo", swId, swId, 1);
		sql.addJoin(softwareDetails);

		String[] wsId = { "WORKSTATIONID" };

		criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 1);
		sql.setCriteria(criteria);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
			updateSiteCriteriaForSoftware(sql, siteId, true);
		}
		else {
			updateSiteCriteriaForSoftware(sql, siteId);
		}
		Column countColumn = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
		countColumn.setColumnAlias("SOFTWAREINFOID");
		countColumn.setColumnName("SOFTWAREINFOID");
		countColumn.setTableAlias("SoftwareInfo");

		sql.addSelectColumn(countColumn);
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));

		// The name goes through an aggregate because the query groups by SOFTWAREID; since each
		// group holds one id, the result is still that software's name.
		Column nameColumn = Column.getColumn("SoftwareList", "SOFTWARENAME").maximum();
		nameColumn.setColumnName("SOFTWARENAME");
		nameColumn.setColumnAlias("SOFTWARENAME");
		nameColumn.setTableAlias("SoftwareList");

		sql.addSelectColumn(nameColumn);
		ArrayList list = new ArrayList(1);
		list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));

		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		dObj = DataAccessUtil.getInstance().get(sql);

		String baseSoftwareName = null;
		Long allocateBaseSoftwareCount = Long.valueOf(0);
		Long totalAllocated = Long.valueOf(0);

		if (dObj.containsTable("SoftwareList")) {
			baseSoftwareName = (String) dObj.getFirstRow("SoftwareList").get("SOFTWARENAME");
			baseSoftwareName = baseSoftwareName.replaceAll("\\.", "\u2022");
		}

		allocateBaseSoftwareCount = Long.valueOf(0);
		if (dObj.containsTable("SoftwareInfo")) {
			Row row = dObj.getFirstRow("SoftwareInfo");
			allocateBaseSoftwareCount += Long.valueOf(((Integer) row.get("SOFTWAREINFOID")).intValue());
			totalAllocated += Long.valueOf(((Integer) row.get("SOFTWAREINFOID")).intValue());
		}

		// The total is the installations without a license of this software plus the licenses
		// downgraded to other software. For example, 5 + 9 = 14.
		totalAllocated += allocatedToOtherSoftwareCount;

		HashMap hash = new LinkedHashMap<>();
		hash.put("allocatedToOtherSoftwares", allocatedToOtherSoftwares);
		hash.put("otherSWLicenseAllocated", otherSWLicenseAllocated);
		hash.put("totalAllocated", totalAllocated);
		hash.put("baseSoftwareName", baseSoftwareName);
		hash.put("allocateBaseSoftwareCount", allocateBaseSoftwareCount);
		return hash;
	}

	/**
	 * Same filter, with the -2 selection compared against -1 rather than null.
	 */
	private void updateSiteCriteriaForSoftware(SelectQuery sql, Long siteId) throws Exception {
		updateSiteCriteriaForSoftware(sql, siteId, false);
	}
	
	// siteId > 0 selects one site, -2 resources not in any site, -1 all sites the technician may see
	private void updateSiteCriteriaForSoftware(SelectQuery sql, Long siteId,boolean fetchNotInAnySite) throws Exception {
		Criteria criteria = sql.getCriteria();
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
			// Read the criteria again after addSiteCriteria, because that call changes the query's
			// criteria; building on the copy from the start would drop the technician's site
			// filter when the query's criteria are set again at the end.
			criteria = sql.getCriteria();
			if (siteId != null && siteId > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, 0);
			} else if (siteId != null && siteId == -2) {
				// With the flag, "not in any site" matches resources whose SITEID is null; without
				// it, the filter compares SITEID with -1. Callers choose the flag from the user's
				// role.
				if(fetchNotInAnySite) {
					 criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null,
							 0);
				}else {
				 criteria = criteria.and(Column.getColumn("Resources", "SITEID"), ((long) -1), 0);
				}
			} else if (siteId != null && siteId == -1) {
				criteria = SDPAPIUtil.mergeCriteria(criteria,
						TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
			}
		}
		else {
			if (siteId != null && siteId > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, 0);
			} else if (siteId != null && siteId == -2) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), ((long) -1), 0);
			}
		}
		sql.setCriteria(criteria);
	}

	/**
	 * Maps each active downgraded license id to the name of the software it was downgraded from.
	 * Returns null, not an empty map, when no row matches.
	 */
	public Map getAvailableDowngradeLicenseDetails(Long softwareId,Long selectedSiteId) throws Exception {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		
		String[] swId = {"SOFTWAREID"};
		String[] downgradeSWIds = {"DOWNGRADEDFROM"};
		Join join = new Join("DowngradeLicenses","SoftwareList", downgradeSWIds, swId,1);
		sql.addJoin(join);

		String[] resId = {"RESOURCEID"};
		String[] downgradedId = {"DOWNGRADEDLICENSEID"};
		Join swLicense = new Join("DowngradeLicenses", "SoftwareLicenses", downgradedId, resId, 1);
		sql.addJoin(swLicense);

		String[] statusId = {"STATUSID"};
		Join status = new Join("SoftwareLicenses", "LicenseStatus", statusId, statusId, 1);
		sql.addJoin(status);

		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));

		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId,
				0);
		cri = cri.and(Column.getColumn("LicenseStatus", "STATUSNAME"), "Active", 0,false);

		sql.setCriteria(cri);

		// Resources is joined only when a site filter refers to it. Under restricted access, a
		// positive site also keeps resources with no site, -2 keeps only those, and any other
		// value applies the technician's site criteria.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, 1));
			if( selectedSiteId != null && selectedSiteId > 0 ) {
			    Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("Resources","SITEID"), selectedSiteId ,  0);
                tempCriteria = tempCriteria.or(Column.getColumn("Resources","SITEID"),  null ,  0);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
                }
			else if(selectedSiteId != null && selectedSiteId==-2) {
	                Criteria criteria = sql.getCriteria();
	                criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, 0 );
	                sql.setCriteria(criteria);
			}
			else {
				ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		else {
		    if( selectedSiteId != null && selectedSiteId > 0 ) {
                sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, 1));
                Criteria criteria = sql.getCriteria();
                Criteria tempCriteria = new Criteria(Column.getColumn("Resources","SITEID"), selectedSiteId ,  0);
                tempCriteria = tempCriteria.or(Column.getColumn("Resources","SITEID"),  null ,  0);
                criteria = criteria.and(tempCriteria);
                sql.setCriteria(criteria);
                }
            else if(selectedSiteId != null && selectedSiteId==-2) {
                     sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, 1));
                     Criteria criteria = sql.getCriteria();
                     criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, 0 );
                     sql.setCriteria(criteria);
            }
		}

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		Map licenseDetails = null;

		if (dObj.containsTable("DowngradeLicenses")) {
			licenseDetails = new LinkedHashMap(dObj.size("DowngradeLicenses"));

			Long downgradedLicenseId = null;
			Long downgradedFromSoftwareId = null;
			Row row = null;
			Iterator it = dObj.getRows("DowngradeLicenses");

			while (it.hasNext()) {
				row = (Row) it.next();
				downgradedLicenseId = (Long) row.get("DOWNGRADEDLICENSEID");
				downgradedFromSoftwareId = (Long) row.get("DOWNGRADEDFROM");

				cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), downgradedFromSoftwareId,
						0);

				Row softwareRow = dObj.getRow("SoftwareList", cri);

				// A license whose source software row is missing is left out of the map.
				if (softwareRow != null) {
					licenseDetails.put(downgradedLicenseId, softwareRow.get("SOFTWARENAME"));
				}
			}
		}

		return licenseDetails;
	}

	/**
	 * Sums installations minus allocations over the active base licenses of downgrades to this
	 * software.
	 */
	public Long getDowngradeLicenseCount(Long softwareId,Long selectedSiteId) throws Exception {
               SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		
		String [] resId={"RESOURCEID"};
		String [] downgradedId={"BASELICENSEID"};
		// This method joins on BASELICENSEID, while the other downgrade queries join on
		// DOWNGRADEDLICENSEID.
		Join swLicense = new Join("DowngradeLicenses","SoftwareLicenses", downgradedId, resId,1);
		sql.addJoin(swLicense);
		
		String [] statusId={"STATUSID"};
		Join status = new Join("SoftwareLicenses","LicenseStatus", statusId, statusId,1);
		sql.addJoin(status);
		
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
	        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ALLOCATED"));

		Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId,0);
		cri = cri.and(Column.getColumn("LicenseStatus", "STATUSNAME"), "Active", 0,false);

		sql.setCriteria(cri);

		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, 1));
			if( selectedSiteId != null && selectedSiteId > 0 ) {
				   Criteria existingCriteria = sql.getCriteria();
					// The selected site is passed together with null, so licenses on resources
					// with no site are counted too.
					existingCriteria = existingCriteria.and(Column.getColumn("Resources","SITEID"), new Long[]{selectedSiteId,null}, 8);
				    sql.setCriteria(existingCriteria);
				}
			else if( selectedSiteId != null && selectedSiteId == -2 ) {
				   Criteria criteria = sql.getCriteria();
				   criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, 0 );
				    sql.setCriteria(criteria);
			}
			else {
				    // Here a null or -1 selection merges the technician-site mapping criteria
				    // instead of calling addSiteCriteria.
				    sql.setCriteria(SDPAPIUtil.mergeCriteria(sql.getCriteria(), TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID")));
			}
		}
		else {
		    if( selectedSiteId != null && selectedSiteId > 0 ) {
	                sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, 1));
	                Criteria existingCriteria = sql.getCriteria();
					existingCriteria = existingCriteria.and(Column.getColumn("Resources","SITEID"), new Long[]{selectedSiteId,null}, 8);
				    sql.setCriteria(existingCriteria);
                    		}
	            else if( selectedSiteId != null && selectedSiteId == -2 ) {
	                   sql.addJoin(new Join("SoftwareLicenses","Resources",new String[] { "RESOURCEID" }, new String[] {"RESOURCEID"}, 1));
	                   Criteria criteria = sql.getCriteria();
	                   criteria = criteria.and(Column.getColumn("Resources","SITEID"), null, 0 );
	                    sql.setCriteria(criteria);
	                }
		}

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		Long totalInstallationCount = 0L;
		if (dObj.containsTable("SoftwareLicenses")) {
			Row row = null;
			Iterator it = dObj.getRows("SoftwareLicenses");

			while (it.hasNext()) {
				row = (Row) it.next();
				
				// A license with no installation count ends the loop and returns -1, discarding
				// any partial sum, so callers must handle -1 apart from a real remaining count.
				Long installationCount = (Long) row.get("INSTALLATIONSCOUNT");
				if(installationCount == null){
					totalInstallationCount = -1L;
					return totalInstallationCount;
				}
				// The remaining count can go negative. For example, a license with 10
				// installations and 4 allocated plus one with 5 and 5 gives 6 + 0 = 6; a license
				// with 3 installations and 5 allocated would subtract 2.
				totalInstallationCount += (installationCount - (Long) row.get("ALLOCATED"));
			}
		}
		return totalInstallationCount;
	}
	
	/**
	 * Keeps exactly one SuiteScanRule row per suite software, updating it if present and adding it
	 * otherwise. suiteRuleId must not be null because it is unboxed for the comparison.
	 */
	public void updateSuiteScanSettings(Long siteId,Long suiteSoftwareId,Long suiteRuleId,Long[] workstationIds) throws Exception{
		DataObject dObject = DataAccessUtil.getInstance().get("SuiteScanRule", new Criteria(Column.getColumn("SuiteScanRule", "SOFTWAREID"), suiteSoftwareId,0));
		if(dObject.containsTable("SuiteScanRule")){
			Row row = dObject.getFirstRow("SuiteScanRule");
			row.set("RULEVALUE", suiteRuleId);
			dObject.updateRow(row);
			ResourcesUtil.getInstance().update(dObject);
		}else{
			Row row = new Row("SuiteScanRule");
			row.set("SOFTWAREID", suiteSoftwareId);
			row.set("RULEVALUE", suiteRuleId);
			dObject.addRow(row);
			ResourcesUtil.getInstance().add(dObject);
		}
		// A positive rule replaces the caller's workstation ids with the ids computed from the
		// suite's components.
		if (suiteRuleId > 0 ) {
			workstationIds = getSuiteInstallationIds(suiteSoftwareId, null,suiteRuleId);
		}
		if(workstationIds != null && workstationIds.length > 0){
			updateAsSuiteInstallation(suiteSoftwareId, workstationIds);
		}
	}
	
	/**
	 * An empty suite yields an empty array, while a single component is padded with -1, so the
	 * array passed on has length zero or at least two.
	 */
	public Long[] getSuiteInstallationIds(Long suiteSoftwareId,Long siteId,Long suiteRuleId) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),suiteSoftwareId, 0);
		DataObject dObj =CommonAssetUtil.getInstance().getSuiteDetails(cri);
		List<Long> tempSuiteComponentIds = new ArrayList<Long>();
		Iterator it = dObj.getRows("SuiteSoftwares");
		while(it.hasNext()){
			Row row = (Row)it.next();
			tempSuiteComponentIds.add((Long)row.get("SOFTWAREID"));
		}
		if (tempSuiteComponentIds.size() == 1) {
			tempSuiteComponentIds.add(-1L); //pads a single component suite with a placeholder id
		}
		Long[] suiteComponentIds = new Long[tempSuiteComponentIds.size()];
		int index = 0;
		for (Long componentId : tempSuiteComponentIds) {
			suiteComponentIds[index++] = componentId;
		}
		return getSuiteInstallationIds(suiteComponentIds, siteId,suiteRuleId);
	}
	/**
	 * Returns the SoftwareList rows that upgrade licenses name as upgraded from the given
	 * software.
	 */
	public DataObject getUpgradedFromSoftwares(Long softwareId) throws Exception {
		SelectQuery sql=new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
		Join software=new Join("UpgradeLicenses","SoftwareList",new String[]{"UPGRADEDFROM"},new String[]{"SOFTWAREID"},1);
		sql.addJoin(software);
		sql.setCriteria(new Criteria(Column.getColumn("UpgradeLicenses","UPGRADEDTO"),softwareId,0));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		return DataAccessUtil.getInstance().get(sql);
	}
}
