package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds software installation, ownership and license summaries as ordered maps for one software,
 * and allocates licenses to workstations.
 */
public class SoftwareUtil extends Repository {
	
	public HashMap getSoftwareInstallationDetails(Long softwareID, Long siteId) throws Exception {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
		Long disposedId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long expiredId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		
		// Installations on assets in the Expired or Disposed state are left out of all three
		// counts.
		cri = cri.and(Column.getColumn("Resources", "RESOURCESTATEID"), new Long[] {expiredId,disposedId} ,QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		
		String[] wsId = {"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo", "Resources", wsId, resId, Join.LEFT_JOIN);
		sql.addJoin(res);
		
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		
		// Called after setCriteria, since setCriteria would replace a filter added earlier.
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount = 0L, licensed = 0L, unlicensed = 0L;
		Iterator it;
		
		if(dObj.containsTable("SoftwareInfo")) {
			// Every fetched row has LICENSEID either null or not null, so licensed plus unlicensed
			// always equals totalCount.
			totalCount = (long)dObj.size("SoftwareInfo");
			it = dObj.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL));
			while(it.hasNext()) {
				it.next();
				unlicensed++;
			}
			
			it = dObj.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL));
			while(it.hasNext()) {
				it.next();
				licensed++;
			}
		}
		
		// LinkedHashMap keeps the keys in the order they are put.
		HashMap data = new LinkedHashMap();
		data.put("totalInstallations", totalCount);
		data.put("licensed", licensed);
		data.put("unlicensed", unlicensed);
		
		return data;
	}
	
	public HashMap getSoftwareUserDetails(Long softwareID, Long siteId) throws Exception {
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
		
		sql.setCriteria(cri);
		
		String[] wsId = {"WORKSTATIONID"};
		Join sysinfo = new Join("SoftwareInfo", "SystemInfo", wsId, wsId, Join.LEFT_JOIN);
		sql.addJoin(sysinfo);
		
		String[] resId = {"RESOURCEID"};
		Join res = new Join("SystemInfo", "Resources", wsId, resId, Join.LEFT_JOIN);
		sql.addJoin(res);
		
		Join resOwner = new Join("Resources", "ResourceOwner", resId, resId, Join.LEFT_JOIN);
		sql.addJoin(resOwner);
		
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "USERID"));
		sql.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID"));
		
		CommonAssetUtil.getInstance().updateSiteCriteria(sql, siteId);
		
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long totalCount = 0L, userCount = 0L, departmentCount = 0L;
		Iterator it;
		
		if(dObj.containsTable("ResourceOwner")) {
			// Only ResourceOwner rows are counted. An owner row with no USERID is counted as a
			// department assignment, and any other row as a user assignment, so user plus
			// department equals totalUsers.
			totalCount = (long)dObj.size("ResourceOwner");
			it = dObj.getRows("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, QueryConstants.EQUAL));
			while(it.hasNext()) {
				it.next();
				departmentCount++;
			}
			
			it = dObj.getRows("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, QueryConstants.NOT_EQUAL));
			while(it.hasNext()) {
				it.next();
				userCount++;
			}
		}
		
		HashMap data = new LinkedHashMap();
		data.put("totalUsers", totalCount);
		data.put("user", userCount);
		data.put("department", departmentCount);
		
		return data;
	}
	
	//To allocate workstations to software license
		public void allocateLicense(Long softwareID, Long licenseId, Long[] wsIds) throws Exception{
			
			Row swInfoRow;
			
			Long licenseSiteId = new SoftwareLicenseRepository().getLicenseSite(licenseId); 
			Map<Long, Long> wsSites = null;
			boolean isCompanyWideLicense = false;
			// A site id of -1 marks a company wide license
			if( licenseSiteId.longValue() == -1L ){
				isCompanyWideLicense = true;
			}
			else{
				wsSites = CommonAssetUtil.getInstance().getAssetsSite(wsIds);
			}
			
			int count=0;
			for (Long workstationId : wsIds) {
				// A company wide license is given to every listed workstation. Otherwise a
				// workstation gets it only when its site equals the license's site. Workstations
				// with no SoftwareInfo row for this software are skipped.
				if( isCompanyWideLicense || wsSites.get(workstationId).equals(licenseSiteId) ){
					Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareID, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
					DataObject swInfoDO = DataAccessUtil.getInstance().get("SoftwareInfo", criteria);
					if(swInfoDO.containsTable("SoftwareInfo")) {
						swInfoRow = swInfoDO.getFirstRow("SoftwareInfo");
						swInfoRow.set("LICENSEID", licenseId);
						swInfoDO.updateRow(swInfoRow);
						ResourcesUtil.getInstance().update(swInfoDO);
						count++;
					}
				}
			}
		}
		
		/**
		 * Result keys appear only when base, upgrade or downgrade license rows exist. Otherwise
		 * the map is returned empty.
		 */
		public HashMap getSoftwareLicensesDetails(Long softwareId, Long siteId) throws Exception {
			HashMap licenseDetails = new LinkedHashMap();
			HashMap upgradedFromSoftwares = new LinkedHashMap();
			SelectQuery sql = getSelectQueryForLicenseSummary(softwareId, siteId);
			String[] trackById = {"TRACKBYID"};
			Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
			sql.addJoin(trackBy);
			
			Criteria criteria = sql.getCriteria();
			// Only licenses tracked by workstation or by user are summarised.
			criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), new String[]{"Workstation", "User"}, QueryConstants.IN);
			sql.setCriteria(criteria);
			
			String[] swId = {"SOFTWAREID"};
			Join swList = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
			sql.addJoin(swList);
			
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
			sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
			sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
			
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if(dObj.containsTable("SoftwareLicenses")) {
				//A license without an installation count stands for unlimited installations
				
				criteria = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
				
				boolean isUnlimitedInstallations = false;
				Row row = null;
				Long purchasedCount = 0L;
				Long baseLicenseId = null;
				
				// Only plain base licenses are summed here. The loop stops at the first one with
				// no installation count, so any unlimited base license makes the total
				// "Unlimited". For example, counts 5 and 10 give 15, while 5, null, 10 gives
				// "Unlimited". baseLicenseId is left holding the last row visited and is used only
				// to find the display name.
				Iterator it = dObj.getRows("SoftwareLicenses", criteria);
				while(it.hasNext()) {
					row = (Row)it.next();
					baseLicenseId = (Long)row.get("RESOURCEID");
					Long purchased = (Long)row.get("INSTALLATIONSCOUNT");
					if(purchased == null) {
						isUnlimitedInstallations = true;
						break;
					}else
						purchasedCount += purchased;
				}
				
				// Falls back to looking the name up by softwareId when there is no base license
				// row or the chain from license to software breaks.
				String swName = getSoftwareName(dObj, baseLicenseId);
				if(swName == null) {
					swName = getSoftwareName(softwareId);
				}
				// Every dot in the name becomes "•" before the name is used as a map key, so the
				// returned keys never contain ".".
				swName = swName.replaceAll("\\.", "•");
				
				HashMap data = new LinkedHashMap();
				if(isUnlimitedInstallations)
					data.put(swName, "Unlimited");
				else
					data.put(swName, purchasedCount);

				licenseDetails.put("directLicenseDetails", data);
				
				criteria = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
				
				isUnlimitedInstallations = false;
				HashMap upgradedSWs = new LinkedHashMap();
				Long upgradedFromSoftwareId = null;
				
				Iterator it1 = dObj.getRows("SoftwareLicenses", criteria);
				while(it1.hasNext()) {
					row = (Row)it1.next();
					baseLicenseId = (Long)row.get("RESOURCEID");
					Long purchased = (Long)row.get("INSTALLATIONSCOUNT");
					Row upgradedFromRow = getUpgradedFromSoftwareRow(baseLicenseId);
					upgradedFromSoftwareId = (Long) upgradedFromRow.get("SOFTWAREID");
					swName = (String) upgradedFromRow.get("SOFTWARENAME");
					swName = swName.replaceAll("\\.", "•");
					
					// Upgrade licenses are merged per source software name. Counts add up until
					// one is unlimited, and after that the entry stays "Unlimited". For example, 3
					// then 4 gives 7, 3 then null gives "Unlimited", and a later 4 after that
					// leaves it unchanged.
					if(upgradedSWs.get(swName) != null && !(upgradedSWs.get(swName).toString().equals("Unlimited")))
					{
						if(purchased == null)
							upgradedSWs.put(swName, "Unlimited");
						else
						{
							purchased += (Long)upgradedSWs.get(swName);
							upgradedSWs.put(swName, purchased);
						}
					}
					else
					{
						if(purchased == null)
							upgradedSWs.put(swName, "Unlimited");
						else
							upgradedSWs.put(swName, purchased);
					}
					// Maps each upgraded-from software name to its id. A later row with the same
					// name overwrites the earlier id.
					upgradedFromSoftwares.put(swName, upgradedFromSoftwareId);
				}
				licenseDetails.put("upgradeLicenseDetails", upgradedSWs);
				licenseDetails.put("upgradedFromSoftwares", upgradedFromSoftwares);
			}
			
			return licenseDetails;
		}
		
		/**
		 * Returns DOWNGRADEDLICENSEID from the first row matching both the base license and the
		 * target software, or null when no row matches.
		 */
		public Long getUpgradedFromLicenseId(Long baseLicenseId, Long upgradedFromSoftwareId) throws Exception {
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
			
			sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
			sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
			
			Criteria criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), upgradedFromSoftwareId, QueryConstants.EQUAL);
			
			sql.setCriteria(criteria);
			
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("DowngradeLicenses")) {
				return (Long)dObject.getFirstRow("DowngradeLicenses").get("DOWNGRADEDLICENSEID");
			}
			
			return null;
		}

		/**
		 * Returns the SoftwareList row of the software that the given license upgrades from, or
		 * null when the license has no upgrade entry.
		 */
		public Row getUpgradedFromSoftwareRow(Long baseLicenseId) throws Exception {
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
			
			String[] swId = {"SOFTWAREID"};
			String[] upgradedSWs = {"UPGRADEDFROM"};
			Join swList = new Join("UpgradeLicenses", "SoftwareList", upgradedSWs, swId, Join.LEFT_JOIN);
			sql.addJoin(swList);
			
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
			
			Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"), baseLicenseId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SoftwareList")) {
				return dObject.getFirstRow("SoftwareList");
			}
			
			return null;
		}
		
		
		/**
		 * Walks Resources, then ComponentDefinitionSoftware, then SoftwareList inside the data
		 * object already fetched, without a new query. Returns null as soon as a link in that
		 * chain has no row.
		 */
		private String getSoftwareName(DataObject dObj, Long baseLicenseId) throws Exception {
			
			Row resRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), baseLicenseId, QueryConstants.EQUAL));
			
			if(resRow != null) {
				Long componentId = (Long)resRow.get("COMPONENTID");
				Row compRow = dObj.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, QueryConstants.EQUAL));
				
				if(compRow != null) {
					Long softwareId = (Long)compRow.get("SOFTWAREID");
					Row swRow = dObj.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
					
					if(swRow != null) {
						return (String)swRow.get("SOFTWARENAME");
					}
				}
			}
			
			return null;
		}
	
	public HashMap getSoftwareDetailsForEdit(Long softwareId) throws Exception {
		
		HashMap hash = new LinkedHashMap();
		
		SelectQuery query  = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] swId = {"SOFTWAREID"};
		Join compliance = new Join("SoftwareList", "SWComplianceDetails", swId, swId, Join.LEFT_JOIN);
		query.addJoin(compliance);

		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		query.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
		query.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
		query.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATED"));
		
		Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
		query.setCriteria(cri);
		
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		
		if(dObj.containsTable("SoftwareList")) {
			
			Row swRow = dObj.getFirstRow("SoftwareList");
			String softwareName = (String) swRow.get("SOFTWARENAME");
			
			// A name of 80 or more characters is cut to its first 80 and given " ...". For
			// example, 100 characters become 84, and exactly 80 also gets the suffix.
			if(softwareName.length() >= 80)
				softwareName = softwareName.substring(0, 80) + " ...";
			
			hash.put("SOFTWAREID", (Long)swRow.get("SOFTWAREID"));
			hash.put("SOFTWARENAME", softwareName);
			// A missing description is shown as "-".
			hash.put("DESCRIPTION", (swRow.get("DESCRIPTION") == null) ? "-" : (String)swRow.get("DESCRIPTION"));
			hash.put("SWMANUFACTURERID", (Long)swRow.get("SWMANUFACTURERID"));
			hash.put("SOFTWARECATEGORYID", (Long)swRow.get("SOFTWARECATEGORYID"));
			hash.put("SOFTWARETYPEID", (Long)swRow.get("SOFTWARETYPEID"));
			// COST is present in the map only while the ServiceCatalog module is enabled.
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				hash.put("COST", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double) swRow.get("COST")));
			}
				
			Row complicenRow = dObj.getRow("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), (Long)swRow.get("SOFTWAREID"), QueryConstants.EQUAL));
			Boolean isEdiable = true;
			if(complicenRow != null) {
				
				Long purchased = (Long) complicenRow.get("PURCHASED");
				Long allocated = (Long) complicenRow.get("ALLOCATED");
				
				// The software stays editable only when nothing is purchased (null or 0) and
				// nothing is allocated (null or not above 0).
				if(purchased != null && purchased != 0) {
					isEdiable = false;
				}else if(allocated != null && allocated >0) {
					isEdiable = false;
				}
				 
			}
			
			hash.put("ISEDITABLE", isEdiable);
		}
			
		return hash;
	}
	
	public DataObject getSoftwareCategories() throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
		sq.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
		sq.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
		// Sorted by category name in ascending order.
		sq.addSortColumn(new SortColumn("SoftwareCategory", "SOFTWARECATEGORY", true));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		
		return dObj;
	}
}
