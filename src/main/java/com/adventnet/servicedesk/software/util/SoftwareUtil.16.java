package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.software.util.SoftwareMeteringUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoftwareUtil extends Repository{
	
	/**
	 * Each id is fully removed before the next is checked, so an exception part way through leaves
	 * earlier ids deleted. Metering configurations are removed only after the whole list has gone
	 * through.
	 */
	public void deleteSoftwares(ArrayList<Long> softwareList) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// A null or empty list does nothing.
		if (softwareList != null && softwareList.size() > 0) {
			Criteria cri = null;
			HashMap<Long,String> configIdToSwNameMap = new HashMap<Long,String>();
			for(Long softwareId : softwareList) {
				// A suite component cannot be deleted on its own, and this aborts the call at that
				// id.
				if(CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId)) {
					throw new Exception(bnd.getString("sdp.software.suite.component.deleteExceptionMsg"));
				}
				try {
					SoftwareAPIUtil.getInstance().removeSoftwareProduct(softwareId);
				}
				catch (Exception e) {
					e.printStackTrace();
					throw new Exception(bnd.getString("sdp.software.product.deleteExceptionMsg"));
				}
				// The configuration is looked up before the SoftwareList row is deleted. A count
				// of exactly 1 means this software was its only entry, so the configuration is
				// queued for deletion; putIfAbsent keeps the first software's name for the log.
				Long configId = SoftwareMeteringUtil.getInstance().getConfigIdForSoftware(softwareId);
				if(configId != null) {
					Long countOfSoftwaresInConfig = SoftwareMeteringUtil.getInstance().getCountOfSoftwaresInConfig(configId);
					if(countOfSoftwaresInConfig != null && countOfSoftwaresInConfig == 1) {
						configIdToSwNameMap.putIfAbsent(configId, getSoftwareName(softwareId));
					}
				}
				
				cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
				List<Long> suiteComponentSoftwares = null;
				// Component ids are read while the suite still exists and are used after the
				// delete to remove their suite installations.
				if(CommonAssetUtil.getInstance().isSuiteSoftware(softwareId)) {
					suiteComponentSoftwares = new ArrayList();
					DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails(new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL));
					if(dObject.containsTable("SuiteSoftwares")) {
						Row row = null;
						for(Iterator it=dObject.getRows("SuiteSoftwares"); it.hasNext();) {
							row = (Row) it.next();
							suiteComponentSoftwares.add((Long) row.get("SOFTWAREID"));
						}
					}
				}
				ResourcesUtil.getInstance().delete(cri);
				if(suiteComponentSoftwares != null && suiteComponentSoftwares.size() > 0) {
					removeSuiteInstallation(suiteComponentSoftwares);
				}
			}
			if(!configIdToSwNameMap.isEmpty()) {
				for(Map.Entry entry : configIdToSwNameMap.entrySet()) {
					// The log reads the configuration name, so it must run before the delete
					// below.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin" ,"Software Metering" ,"The software metering configuration '"+SoftwareMeteringUtil.getInstance().getConfigNameFromConfigId((Long)entry.getKey())+"' is deleted, since the software (or) software suite '"+(String)entry.getValue()+"' alone was configured in this configuration, which is deleted." ," " , 2, 3);			
				}
				// A single IN delete removes all queued configurations.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SWMeteringConfiguration", "CONFIGID"), configIdToSwNameMap.keySet().toArray(), QueryConstants.IN));
			}
		}
	}

	/**
	 * Removes only installations flagged as suite installations; standalone installations of the
	 * same component are left. An empty list does nothing.
	 */
	public void removeSuiteInstallation(List<Long> suiteComponentSoftwares) throws Exception {
		if(suiteComponentSoftwares.size() > 0) {
			Criteria criteria = null;
			Iterator it;
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
			sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
			criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentSoftwares.toArray(), QueryConstants.IN);
			criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
			sql.setCriteria(criteria);
			// One query fetches rows for all ids, and each id is then filtered in memory.
			DataObject softwareInfoDO = DataAccessUtil.getInstance().get(sql);
			for(Long softwareId: suiteComponentSoftwares) {
				it = softwareInfoDO.getRows("SoftwareInfo",new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId , QueryConstants.EQUAL));
				// The two lists stay index-aligned: position i in both comes from the same row.
				List<Long> workstationIds = new ArrayList();
				List<Long> softwareInstallationIds = new ArrayList();
				while(it.hasNext()) {
					Row row = (Row)it.next();
					workstationIds.add(row.getLong("WORKSTATIONID"));
					softwareInstallationIds.add(row.getLong("SOFTWAREINFOID"));
				}
				// Called for every id, with empty arrays when that id has no suite installations.
				SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(softwareId,workstationIds.toArray(new Long[0]),softwareInstallationIds.toArray(new Long[0]));
			}
		}
}
	
	/**
	 * Lists the components of one suite; a null id drops the filter and returns components of
	 * every suite. The left join keeps suite rows without a matching SoftwareList row, though only
	 * SoftwareList columns are selected.
	 */
	public DataObject getSuiteSoftwares(Long softwareId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		
		String[] swId = {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares", "SoftwareList", swId, swId, Join.LEFT_JOIN);
		sql.addJoin(join);
		if(softwareId != null){
			Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"),softwareId,QueryConstants.EQUAL);
			sql.setCriteria(cri);
		}
		
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "FILEVERSION"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "PRODUCTVERSION"));
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns 0 when no row matches.
	 */
	private Long getPurchasedCALCount(Long softwareId, Long siteId) throws Exception {
		Long calPurchaseCount = 0L;
		SelectQuery  sql=null;
		DataObject dObject=null;
		Row row = null;
		// -1 under unrestricted access reads the single organization-wide row. Every other case,
		// including -1 under restricted access, sums the per-site rows.
		if(siteId != null && siteId == -1 && !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "CALCOUNT"));
			sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL));
			dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SWComplianceDetails")) {
				calPurchaseCount  = (Long)dObject.getFirstRow("SWComplianceDetails").get("CALCOUNT");
			}
		}
		else
		{
			// -2 becomes a null SITEID, matching rows that have no site.
			if(siteId != null && siteId == -2) {
				siteId = null;
			}
			sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
			sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "CALCOUNT"));
			
			Criteria criteria= new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
			if(!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),siteId,QueryConstants.EQUAL);
	     	}else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
	     		// Under restricted access, -1 applies the site restriction criteria from
	     		// TechSiteMappingUtil. A null or positive id matches that site only, and any other
	     		// negative id adds no site filter.
	     		if(siteId!=null && siteId==-1) {
                    criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
	     		}else if(siteId==null || siteId>0){
	     			criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"),siteId,QueryConstants.EQUAL);
	     		}
	     	}
			sql.setCriteria(criteria);
			dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("SWComplianceBySite")) {
				row = null;
				Long purchasedCount = 0l;
				Boolean isUnlimitedPurchased =Boolean.FALSE;
				for(Iterator it=dObject.getRows("SWComplianceBySite");it.hasNext();) {
					row = (Row) it.next();
					purchasedCount = (Long) row.get("CALCOUNT");
					// -1 marks unlimited, and a single such row makes the whole result -1. For
					// example, rows 5 and 3 give 8, while rows 5 and -1 give -1.
					if(purchasedCount==-1) { // unlimited
						isUnlimitedPurchased = Boolean.TRUE;
						break;
					}
					calPurchaseCount = calPurchaseCount+purchasedCount;
				}
				if(isUnlimitedPurchased) {
					calPurchaseCount = -1L;
				}
					return calPurchaseCount;
			}
		
		}
			
		return calPurchaseCount;
	}
	
	public Map getLicensesByType(Long softwareId, Long siteId) throws Exception{
		// Keys are "-1" total purchased, "-3" available, "-2" other types, "-4" organization
		// count, "-5" downgrade count, "-6" CAL, and otherwise the license type id. A
		// LinkedHashMap keeps insertion order, so put on an existing key keeps its position, while
		// remove followed by put moves the entry to the end.
		Map hash = new LinkedHashMap();
		Long purchasedCount = 0l;
		LicenseDetails ld = null;
		int calPurchaseCount = 0;
		
		  ld = new LicenseDetails();
		  SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		  ld.licenseTypeName = bnd.getString("ae.software.total.license.purchased");
		  ld.licenseCount = "0";
		  ld.licenseTypeId = "-1";
		  hash.put(ld.licenseTypeId, ld);
		  ld = new LicenseDetails();
		  ld.licenseTypeName = bnd.getString("sdp.inventory.software.listView.available");
		  ld.licenseCount = "0";
		  ld.licenseTypeId = "-3";
		  hash.put(ld.licenseTypeId, ld);
		  
		DataObject dObj = null;
		// For a null site or -2 no query runs, so the result falls through to the organization and
		// downgrade fallback below.
		if (siteId != null && siteId != -2) {
			SelectQuery sql = getLicensesByTypeSQL(softwareId, siteId);
			dObj = DataAccessUtil.getInstance().get(sql);
		}
		if(dObj != null && dObj.containsTable("SoftwareLicenses")){
		  Row row = null;
		  Criteria cri = null;
		  Long licenseTypeId = null;
		  Long installationCount = null;
		  Long otherLicenseTypesCount = 0l;
		  Boolean isUnlimitedLicensePurchased = Boolean.FALSE;
		  int totalLicenseTypes = 0;
		  int licenseTypeSummaryCount = 3;
		  Boolean isHavingCAL = Boolean.FALSE;
		  // TRACKBYID 4 marks a CAL license type. Its presence cuts the individually listed types
		  // by one and loads the purchased CAL count, which is shown as its own entry at the end.
		  if(dObj.getRow("SoftwareLicenseTypes", new Criteria(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID"), 4L, QueryConstants.EQUAL)) != null){
			  isHavingCAL = Boolean.TRUE;
			  licenseTypeSummaryCount = 2;
			  calPurchaseCount = getPurchasedCALCount(softwareId, siteId).intValue();
		  }
		  Long trackById = null;
		  String unlimitedLicenseType = null;
		  List<Long> otherLicenseTypeList = new ArrayList<Long>();
		  for(Iterator it=dObj.getRows("SoftwareLicenses");it.hasNext();){
			  ld = new LicenseDetails();
			  row = (Row) it.next();
			  licenseTypeId = (Long) row.get("LICENSETYPEID");
			  cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, QueryConstants.EQUAL);
			  installationCount = (Long) row.get("INSTALLATIONSCOUNT");
			  // A null installation count is treated as -1, which means unlimited.
			  installationCount = installationCount == null ? -1 : installationCount;
			  trackById = (Long)dObj.getRow("SoftwareLicenseTypes", cri).get("TRACKBYID");
			  if(trackById!=null && trackById!=4) {// Exclude CAL Purchased
			  if(installationCount == -1){


				  isUnlimitedLicensePurchased = Boolean.TRUE;
				  licenseTypeSummaryCount = 3;
				  // The decrement cancels the increment at the end of the loop, so an unlimited
				  // type takes no slot among the individually listed types.
				  totalLicenseTypes--;
				  unlimitedLicenseType = (String)dObj.getRow("SoftwareLicenseTypes", cri).get("LICENSETYPE"); 
			  }
			  else if(totalLicenseTypes > licenseTypeSummaryCount){
				  otherLicenseTypesCount += installationCount;
				  otherLicenseTypeList.add(licenseTypeId);
			  }
			  else{
				  ld.licenseTypeName = (String) dObj.getRow("SoftwareLicenseTypes", cri).get("LICENSETYPE");
				  ld.licenseCount = installationCount.toString();
				  ld.licenseTypeId = licenseTypeId.toString();
				  hash.put(ld.licenseTypeId, ld);
			  }
			  if(trackById!=null && trackById!=4) { // Exclude CAL from the total purchased count
				  purchasedCount += installationCount;
			  }
			  }
			  totalLicenseTypes++;
		  }
		  // When an unlimited type exists, the total shows that type's name instead of a number.
		  ld = (LicenseDetails)hash.get("-1");
		  if(isUnlimitedLicensePurchased){
			  ld.licenseCount = unlimitedLicenseType;
			  ld.isUnlimitedPurchased = Boolean.TRUE;
		  }
		  else{
			  ld.licenseCount = purchasedCount.toString();
		  }
		  hash.put(ld.licenseTypeId, ld);
 		  if(otherLicenseTypesCount > 0){
			  ld = new LicenseDetails();
			  ld.licenseTypeName = bnd.getString("ae.software.other.license.count");
			  ld.licenseCount = otherLicenseTypesCount.toString();
			  ld.setOtherLicenseTypes(otherLicenseTypeList);
			  ld.licenseTypeId = "-2";
			  hash.put(ld.licenseTypeId, ld);
		   }
		  if(!isUnlimitedLicensePurchased){ //Available shouldn't be computed when the purchased for that site is unlimited
			  // Per-site availability is used for a positive site, for -2, or for any restricted
			  // user. Otherwise, as with -1 under unrestricted access, the organization-wide
			  // figure is read.
			  if(siteId != null && (siteId > 0 || siteId == -2)  || ServiceDeskUtil.getInstance().isRestrictedAccess()){
				  Long availableLicenses =  0l;
				  if(!ServiceDeskUtil.getInstance().isRestrictedAccess()){
					  cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
					  // -2 matches rows with a null SITEID.
					  cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId == -2 ? null : siteId, QueryConstants.EQUAL);
					  dObj = DataAccessUtil.getInstance().get("SWComplianceBySite", cri);
					  if(dObj.containsTable("SWComplianceBySite")){
					 		 availableLicenses = (Long)dObj.getFirstRow("SWComplianceBySite").get("AVAILABLE");
					  }
				 }else{
					 availableLicenses = (Long)getSoftwareBasicCount(softwareId,siteId).get("AVAILABLE");
				 }
				  ld = (LicenseDetails)hash.get("-3");
				  // An available count of -1 means unlimited.
				  if(availableLicenses == -1){
					  ld.licenseCount = "Unlimited";
					  ld.isUnlimitedPurchased = Boolean.TRUE;
				  }
				  else {
					ld.licenseCount = availableLicenses.toString();
				  }
				  // if no SAM license then check for organization wise licenses count  
				  if("0".equals(ld.licenseCount)){
					  Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
					  if(organizationLicenseCount != 0){
						  hash.remove(ld.licenseTypeId);
						  ld.licenseTypeId = "-4";
						  if(organizationLicenseCount == -1){
							  ld.licenseCount = "Unlimited";
							  ld.isUnlimitedPurchased = Boolean.TRUE;
						  }
						  else{
							  ld.licenseCount = organizationLicenseCount.toString();
						  }	 
					  }
					  else{
						  Long availableDowngrades = getDowngradeLicenseCount(softwareId,siteId);
						  if(availableDowngrades == 0) { // if there is no downgrades at site level then check for organization level
						  	availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
						  }
						  if(availableDowngrades != 0 || availableDowngrades == -1) {
							  hash.remove(ld.licenseTypeId);
							  ld.licenseTypeId = "-5";
							  if(availableDowngrades == -1){
								  ld.isUnlimitedPurchased = Boolean.TRUE;
								  ld.licenseCount = "Unlimited*";
							  }
							  else{
								  ld.licenseCount = availableDowngrades +"*";
							  }						  
						  }
					  }  
					  hash.put(ld.licenseTypeId, ld);
				  }
			  }
			  else{ // to get available for all sites
				  cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
				  dObj = DataAccessUtil.getInstance().get("SWComplianceDetails", cri);
				  ld = (LicenseDetails)hash.get("-3");
				  if(dObj.containsTable("SWComplianceDetails")){
					 Long availableLicenses = (Long)dObj.getFirstRow("SWComplianceDetails").get("AVAILABLE");
					 if(availableLicenses == -1){
						 ld.isUnlimitedPurchased = Boolean.TRUE;
						 ld.licenseCount = "Unlimited";
					 }
					 else{
						 ld.licenseCount = availableLicenses.toString();
					 }
			      }
				  // if no SAM license then check for downgrade licenses count  
				  if("0".equals(ld.licenseCount)){
					  Long availableDowngrades = getDowngradeLicenseCount(softwareId,siteId);
					  if(availableDowngrades == 0) { // if there is no downgrades at site level then check for organization level
						  	availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
						 }
					  if(availableDowngrades != 0 || availableDowngrades == -1) {
						  hash.remove(ld.licenseTypeId);
						  ld.licenseTypeId = "-5";
						  if(availableDowngrades == -1){
							  ld.isUnlimitedPurchased = Boolean.TRUE;
							  ld.licenseCount = "Unlimited*";
						  }
						  else{
							  ld.licenseCount = availableDowngrades +"*";
						  }						  
					  }
				  }  
				  hash.put(ld.licenseTypeId, ld);
			  }
		  }
		  else{
			  ld = (LicenseDetails)hash.get("-3");
			  ld.isUnlimitedPurchased = Boolean.TRUE;
			  ld.licenseCount = "Unlimited";
			  hash.put(ld.licenseTypeId, ld);
		  }
		}
		else{
			// No license rows, so total purchased is 0 and availability comes from organization
			// licenses or downgrades. An unlimited organization count also turns a 0 total into
			// "Unlimited".
			ld = (LicenseDetails)hash.get("-1");
			ld.licenseCount = "0";
			hash.put(ld.licenseTypeId, ld);
			Long organizationLicenseCount = getOrganizationLicenseCount(softwareId);
			if(organizationLicenseCount != 0){
				ld = (LicenseDetails)hash.get("-3");
				hash.remove(ld.licenseTypeId);
				ld.licenseTypeId = "-4";
				if(organizationLicenseCount == -1){
					ld.isUnlimitedPurchased = Boolean.TRUE;
					ld.licenseCount = "Unlimited*";
					LicenseDetails obj = (LicenseDetails)hash.get("-1");
					if(obj.licenseCount.equals("0")){
						obj.licenseCount = "Unlimited";
					}
				}
				else {
					ld.licenseCount = organizationLicenseCount +"*";
				}
				hash.put(ld.licenseTypeId, ld);
			}  
			else{
				  Long availableDowngrades = getDowngradeLicenseCount(softwareId,siteId);
				  if(availableDowngrades == 0) { // if there is no downgrades at site level then check for organization level
				  	availableDowngrades = getDowngradeLicenseCount(softwareId,-2L);
				  }
				  if(availableDowngrades != 0 || availableDowngrades == -1) {
					  ld = (LicenseDetails)hash.get("-3");
					  hash.remove(ld.licenseTypeId);
					  ld.licenseTypeId = "-5";
					  if(availableDowngrades == -1){
						  ld.isUnlimitedPurchased = Boolean.TRUE;
						  ld.licenseCount = "Unlimited*";
					  }
					  else{
						  ld.licenseCount = availableDowngrades +"*";
					  }      
					  hash.put(ld.licenseTypeId, ld);						  
				  }
			  }  
		  }
		  // The CAL entry appears only when a CAL type was found and its count is non-zero; -1
		  // shows as "Unlimited".
		  if(calPurchaseCount!=0) {
			  ld = new LicenseDetails();
			  ld.licenseTypeId = "-6";
			  ld.licenseTypeName=bnd.getString( "ae.software.license.filter.option.cal");
			  if(calPurchaseCount==-1) {
				  ld.licenseCount="Unlimited";
			  }else {
			   ld.licenseCount=""+calPurchaseCount;
			  }
			  hash.put(ld.licenseTypeId, ld);
		  }
		  return hash;
	}
}
