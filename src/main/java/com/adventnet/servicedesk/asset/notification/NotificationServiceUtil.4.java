package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil{
	
	private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
	
	private void updateComplianceForDeleteLicense(Long siteId, Long softwareId, Long purchased, Long available, Long installationsAllowed, Boolean isCompanyWideLicense) throws Exception  {
		try{
			updateComplianceDetails(softwareId, purchased, available, 0l);
			// With no installation limit, or with no single site to adjust, the software total and
			// every site are recounted from scratch. Otherwise only the given site row is reduced
			// by installationsAllowed.
			if((isCompanyWideLicense || siteId == null) && installationsAllowed == null){
				// The row with no site is reset first, then each active site is recomputed from
				// its own purchased and available counts.
				updateSoftwareSiteCompliance(null, softwareId, 0L,0L, 0L);
				Iterator it = null;
				Map allsites= ServiceDeskUtil.getInstance().getAllActiveSites();
				Long tempSiteId= null;
				for(it=allsites.keySet().iterator();it.hasNext();){
					tempSiteId = (Long)it.next();
					Map data = getPurchasedAndAvailableCount(tempSiteId, softwareId, true);
					purchased = (Long) data.get("PURCHASED");
					updateSoftwareSiteCompliance(tempSiteId, softwareId, purchased, (Long) data.get("AVAILABLE"), 0l);
				}
			}else{
				if(siteId != null){
					Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
					criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
					DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", criteria);
					if(dObj.containsTable("SWComplianceBySite")){
						Row row = dObj.getFirstRow("SWComplianceBySite");
						Long alreadyPurchased = (Long)row.get("TOTALSITELICENSES");
						Long installed = (Long)row.get("INSTALLED");
						Long allocated = (Long)row.get("ALLOCATED");
						// A site total of -1 is skipped: that row keeps its counts and compliance
						// type.
						if(alreadyPurchased != -1) {
							
							// Both totals are floored at 0. For example, 10 site licenses minus 4
							// allowed gives 6, while 3 minus 5 gives 0.
							Long totalLicenses = alreadyPurchased - installationsAllowed;
							totalLicenses = totalLicenses < 0 ? 0 : totalLicenses;
							row.set("TOTALSITELICENSES",totalLicenses);
							
							Long availableLicenses = (Long)row.get("AVAILABLE") - installationsAllowed;
							availableLicenses = availableLicenses < 0 ? 0 : availableLicenses;
							
							Long complianceTypeId = null;
							// Installed above allocated means violated. Equal counts mean
							// compliant, unless more licenses exist than installations, which
							// means over-licensed. Allocated above installed is compliant only
							// when none remain available.
							if(installed>allocated ){
								complianceTypeId = getViolatedId();
							}else if(allocated.longValue()==installed.longValue()){
								complianceTypeId = getCompliantId();
								if(totalLicenses>installed){
									complianceTypeId = getOverLicenseId();
								}
							}else if(allocated>installed){
								if(availableLicenses==0){
									complianceTypeId = getCompliantId();
								}else{
									complianceTypeId = getOverLicenseId();
								}
							}
							if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
								row.set("SWCOMPLIANCETYPEID", complianceTypeId);
							}
							row.set("AVAILABLE", availableLicenses);
							
							dObj.updateRow(row);
							ResourcesUtil.getInstance().getPersistenceLite().update(dObj);
						}
					}else{
						// A site with no compliance row gets one built from freshly computed
						// counts.
						Map data = getPurchasedAndAvailableCount(siteId, softwareId, true);
						purchased = (Long) data.get("PURCHASED");
						available = (Long) data.get("AVAILABLE");
						addSiteCompliance(siteId, softwareId, purchased, available);
					}
				}
			}
		}catch(Exception e) {
			throw e;
		}
	}
	
	private void updateSoftwareSiteCompliance(Long siteId, Long softwareId, Long purchased , Long available, Long allocatedToOtherSW)throws Exception{
		// A null purchased count is stored as -1, which is the value the other methods skip.
		purchased = purchased == null ? -1l:purchased;
		Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite","SOFTWAREID"),softwareId,0);
		cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
		if(dObj.containsTable("SWComplianceBySite")){
			Row swcompliancerow = dObj.getFirstRow("SWComplianceBySite");
			Long installed = (Long)swcompliancerow.get("INSTALLED");
			Long allocated = (Long)swcompliancerow.get("ALLOCATED");
			// The stored downgrade allocation is reduced by the given amount and floored at 0. For
			// example, 5 minus 0 stays 5, and 2 minus 3 becomes 0.
			allocatedToOtherSW = (Long)swcompliancerow.get("ALLOCATEDTODOWNGRADESW") - allocatedToOtherSW;
			allocatedToOtherSW = allocatedToOtherSW <=0 ?0:allocatedToOtherSW;
			available = available <=0 ?0:available;
			Long complianceTypeId = null;
			if(installed>allocated ){
				complianceTypeId = getViolatedId();
			}else if(allocated.longValue()==installed.longValue()){
				complianceTypeId = getCompliantId();
				if((purchased>installed  || available>0)){
					complianceTypeId = getOverLicenseId();
				}
			}else if(allocated>installed){
				if(available==0){
					complianceTypeId = getCompliantId();
				}else {
					complianceTypeId = getOverLicenseId();
				}
			}
			UpdateQuery upObj = new UpdateQueryImpl("SWComplianceBySite");
			upObj.setCriteria(cri);
			// The row with no site, or a site id of 0 or below, always gets zero counts. Only its
			// compliance type is recalculated.
			if(siteId != null && siteId > 0) {
				upObj.setUpdateColumn("AVAILABLE", available);
				upObj.setUpdateColumn("TOTALSITELICENSES", purchased);
				upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedToOtherSW);
			}else {
				upObj.setUpdateColumn("AVAILABLE", 0L);
				upObj.setUpdateColumn("TOTALSITELICENSES",0L);
				upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", 0L);
			}
			// With compliance calculation disabled, only the counts change and the stored
			// compliance type is kept.
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
				upObj.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
			}
			ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
		}else {
			// Unlike updateComplianceDetails, a missing site row is inserted here rather than
			// ignored.
			addSiteCompliance(siteId, softwareId, purchased ,available);
		}
	}
	
	private void updateSoftwareCompliance(Long softwareId, Long purchased , Long installed, Long allocated, Long available)throws Exception{
		Long complianceTypeId = null;
		if(installed>allocated ){
			complianceTypeId = getViolatedId();
		}else if(allocated.longValue()==installed.longValue()){
			complianceTypeId = getCompliantId();
			if(purchased>installed){
				complianceTypeId = getOverLicenseId();
			}
		}else if(allocated>installed){
			// Here spare capacity is purchased minus allocated. For example, 10 purchased and 8
			// allocated is over-licensed, while 10 and 10 is compliant.
			if(purchased-allocated==0){
				complianceTypeId = getCompliantId();
			}else {
				complianceTypeId = getOverLicenseId();
			}
		}
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"),softwareId,0);
		UpdateQuery upObj = new UpdateQueryImpl("SWComplianceDetails");
		upObj.setCriteria(cri);
		if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
			upObj.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
		}
		upObj.setUpdateColumn("PURCHASED", purchased);
		available = available<=0?0:available;
		upObj.setUpdateColumn("AVAILABLE", available);
		ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
	}
	
	private void updateComplianceDetails(Long softwareId, Long purchased , Long available, Long allocatedToOtherSW) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails","SOFTWAREID"),softwareId,0);
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
		// If the software has no compliance row, nothing is written.
		if(dObj.containsTable("SWComplianceDetails")){
			Row swcompliancerow = dObj.getFirstRow("SWComplianceDetails");
			Long installed = (Long)swcompliancerow.get("INSTALLED");
			Long allocated = (Long)swcompliancerow.get("ALLOCATED");
			allocatedToOtherSW = (Long)swcompliancerow.get("ALLOCATEDTODOWNGRADESW") - allocatedToOtherSW;
			allocatedToOtherSW = allocatedToOtherSW <=0 ?0:allocatedToOtherSW;
			available = available <=0 ?0:available;
			Long complianceTypeId = null;
			if(installed>allocated ){
				complianceTypeId = getViolatedId();
			}else if(allocated.longValue()==installed.longValue()){
				complianceTypeId = getCompliantId();
				if(purchased>installed){
					complianceTypeId = getOverLicenseId();
				}
			}else if(allocated>installed){
				if(available==0){
					complianceTypeId = getCompliantId();
				}else {
					complianceTypeId = getOverLicenseId();
				}
			}
			UpdateQuery upObj = new UpdateQueryImpl("SWComplianceDetails");
			upObj.setCriteria(cri);
			if(CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
				upObj.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
			}
			upObj.setUpdateColumn("PURCHASED", purchased);
			upObj.setUpdateColumn("AVAILABLE", available);
			upObj.setUpdateColumn("ALLOCATEDTODOWNGRADESW", allocatedToOtherSW);
			ResourcesUtil.getInstance().getPersistenceLite().update(upObj);
		}
	}
	
	public void handleUpdateSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, boolean isCAL) throws Exception
	{
		Long latestCount = (Long) licenseRow.get("INSTALLATIONSCOUNT");
		Long previousCount = (Long)licenseRow.getOriginalValue("INSTALLATIONSCOUNT");
		Long licenseTypeId = (Long)licenseRow.get("LICENSETYPEID");
		Long previousLicenseTypeId = (Long)licenseRow.getOriginalValue("LICENSETYPEID");
		// On a license type change in CAL mode, a new CAL type sets the previous count to 0, so
		// the whole new count is applied as a delta. Any other type clears it, which forces a full
		// recount, and a null new count becomes 0 so the unlimited branch is not taken.
		if(isCAL && (licenseTypeId.longValue() != previousLicenseTypeId.longValue())){
			String trackBy = new SoftwareUtil().getTrackBy(licenseTypeId);
			if("CAL".equals(trackBy)){
				previousCount = 0L;
			}else{
				previousCount = null;
				if(latestCount == null){
					latestCount = 0L;
				}
			}
		}
		
		Long componentId = null;
		Long licenseId = null;
		if(resourceRow != null){
			componentId = (Long)resourceRow.get("COMPONENTID");
			licenseId = (Long)resourceRow.get("RESOURCEID");
		}else{
			// Without a resource row, the component is read from Resources using the license's
			// RESOURCEID.
			componentId = (Long)ResourcesUtil.getInstance().getPersistenceLite().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseRow.get("RESOURCEID"), 0)).getFirstValue("Resources", "COMPONENTID");
			licenseId = (Long)licenseRow.get("RESOURCEID");
		}
		
		Long softwareId = getSoftwareId(componentId);
		if(isCAL && (softwareId != null)){
			Long siteId = null;
			if(resourceRow != null && resourceRow.get("SITEID") != null){
				siteId = (Long)resourceRow.get("SITEID");
				if(siteId == null && orgLicenseRow == null){
					siteId = getSiteId(licenseId);
				}
			}else{
				siteId = getSiteId(licenseId);
			}
			
			// A null installation count is handled as an unlimited CAL license and skips the delta
			// logic.
			if(latestCount == null){
				updateComplianceForUnlimitedCAL(softwareId, siteId);
			} else if(latestCount != previousCount){
				// Without a previous count, the CAL count is recalculated for the software and for every site
				Long notInAnySite = null;
				if(previousCount == null){
					// A null site id asks for the software-wide CAL total. If that total is null,
					// nothing is updated.
					Long calCount = getPurchasedCALLicenseCount(notInAnySite, softwareId);
					if(calCount != null){
						// update total cal count in software level
						UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
						update.setUpdateColumn("CALCOUNT", calCount);
						update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0));
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
						// update total cal count in site level for null value
						updateComplianceBySiteForCALChange(notInAnySite, softwareId, 0L, true);
						// update total cal count in site level
						Iterator itr = null;
						Map allsites= ServiceDeskUtil.getInstance().getAllActiveSites();
						Long tempSiteId= null;
						for(itr=allsites.keySet().iterator();itr.hasNext();){
							tempSiteId = (Long)itr.next();
							Long purchasedCALCount = getPurchasedCALLicenseCount(tempSiteId, softwareId);
							updateComplianceBySiteForCALChange(tempSiteId, softwareId, purchasedCALCount, true);
						}
					}
				} else {
					// Only the difference is applied. For example, a change from 10 to 15 passes
					// +5.
					updateComplianceForEditCALLicense(softwareId, (latestCount - previousCount), licenseId);
				}
			}
		}else if(!isCAL && (softwareId != null))
		{
			Boolean isUpgradeLicense = (Boolean) licenseRow.get("ISUPGRADELICENSE");
			Boolean isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE");
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0));
			if(dObj.containsTable("SWComplianceDetails")){
				boolean isChangesInCAL = false;
				String trackBy = null;
				if(licenseTypeId.longValue() != previousLicenseTypeId.longValue()){
					trackBy = new SoftwareUtil().getTrackBy(licenseTypeId);
					if("CAL".equals(trackBy)){
						isChangesInCAL = true;
					}else{
						String preTrackBy = new SoftwareUtil().getTrackBy(previousLicenseTypeId);
						if("CAL".equals(preTrackBy)){
							isChangesInCAL = true;
						}
					}
				}
				Long purchased = null;
				Long available = null;
				// Downgrade licenses, and licenses with no downgrade flag, skip the count update.
				// The CAL recursion below still runs for them.
				if(isDowngradeLicense != null && !isDowngradeLicense){
					// trackBy is set only when the license type changed, so with an unchanged type
					// this test depends on latestCount alone.
					if(!"CAL".equals(trackBy) && latestCount == null){
						updateUnlimitedInstallationPurchase(softwareId);
					}else if(latestCount != previousCount || isChangesInCAL){
						// A full recount is needed when there is no old count to subtract from, or
						// when CAL tracking was switched.
						if(previousCount == null || isChangesInCAL){
							Map data = getPurchasedAndAvailableCount(null, softwareId, true);
							purchased = (Long) data.get("PURCHASED");
							available = (Long) data.get("AVAILABLE");
							// A purchased count of -1 skips the whole recount, including the
							// per-site rows.
							if(purchased != -1){
								Long installed = (Long)dObj.getFirstValue("SWComplianceDetails", "INSTALLED");
								Long allocated = (Long)dObj.getFirstValue("SWComplianceDetails", "ALLOCATED");
								// recalculate overall compliance for the software, then per-site compliance for every active site
								updateSoftwareCompliance(softwareId, purchased, installed, allocated, available);
								updateSoftwareSiteCompliance(null, softwareId, 0L,0L, 0L);
								Iterator itr = null;
								Map allsites= ServiceDeskUtil.getInstance().getAllActiveSites();
								Long tempSiteId= null;
								for(itr=allsites.keySet().iterator();itr.hasNext();){
									tempSiteId = (Long)itr.next();
									data = getPurchasedAndAvailableCount(tempSiteId, softwareId, true);
									purchased = (Long) data.get("PURCHASED");
									updateSoftwareSiteCompliance(tempSiteId, softwareId, purchased ,(Long) data.get("AVAILABLE"), 0l);
								}
							}
						} else {
							// An ordinary count edit applies only the delta. For example, 20 to 18
							// passes -2.
							updateComplianceForEditLicense(softwareId, (latestCount - previousCount), licenseId);
						}
					}
				}
				// When the license moved to or from CAL tracking, the method runs again with isCAL
				// true so the CAL counts follow. The CAL branch never recurses, so this goes only
				// one level deep.
				if(isChangesInCAL){
					handleUpdateSoftwareLicenses(licenseRow, resourceRow, orgLicenseRow, true);
				}
			}
		}else{
			logger.log(Level.INFO, "No software found for the product [ {0} ]", new Object[]{componentId});
		}
	}
	
	/*
	 * Resets the ALLOCATED count of the given license to zero.
	 */
	public void updateCALDeAllocationDetails(Long licenseId) throws Exception{
		// Failures are logged and not rethrown, so the caller continues even if the reset did not
		// happen.
		try{
			UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
			update.setUpdateColumn("ALLOCATED", 0L);
			update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
			ResourcesUtil.getInstance().getPersistenceLite().update(update);
		}catch(Exception exp){
			exp.printStackTrace();
			logger.log(Level.SEVERE, "Error while updating CAL allocation count : {0} {1}", new Object[]{exp.getMessage(),exp});
		}
	}
	
	/*
	 * Sets the ALLOCATED count of the license to the number of its CALUsageInfo entries.
	 */
	public void updateCALAllocationDetails(DataObject dObject) throws Exception{
		// Errors are logged and swallowed, as in updateCALDeAllocationDetails.
		try{
			if(dObject.containsTable("CALUsageInfo")){
				// Only the first row's license id is used. The count comes from all stored usage
				// rows for that license, not only the rows in the given object.
				Long licenseId = (Long)dObject.getFirstRow("CALUsageInfo").get("LICENSEID");
				Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
				DataObject calUsage = ResourcesUtil.getInstance().getPersistenceLite().get("CALUsageInfo", c);
				int allocated = calUsage.size("CALUsageInfo");
				UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
				update.setUpdateColumn("ALLOCATED", (long)allocated);
				update.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
				ResourcesUtil.getInstance().getPersistenceLite().update(update);
			}
		}catch(Exception exp){
			exp.printStackTrace();
			logger.log(Level.SEVERE, "Error while updating CAL allocation count : {0} {1}", new Object[]{exp.getMessage(),exp});
		}
	}
}
