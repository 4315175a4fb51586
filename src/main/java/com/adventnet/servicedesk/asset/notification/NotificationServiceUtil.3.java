package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.software.util.SoftwareUsageTypesUtil;
import java.util.Iterator;
import java.util.Map;

// Updates software compliance records by site when licenses are installed, removed or deleted.
public class NotificationServiceUtil {

    public void updateSiteComplianceForInstallChanges(Long siteId, Long softwareId, Long resourceId, Long licenseId, Row usageTypeRow, Boolean updateInstalled) throws Exception {
    	// -1 is folded into null so the lookup and any row written use the same key for records
    	// without a site.
    	if(siteId!=null && siteId==-1){
			siteId = null;
		}
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
        cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = dObj.getRow("SWComplianceBySite");
            Long installed = (Long) dObj.getFirstValue("SWComplianceBySite", "INSTALLED");
            Long purchased = (Long) dObj.getFirstValue("SWComplianceBySite", "TOTALSITELICENSES");
            Long allocated = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATED");
            Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW");
			Long existingAvailable = (Long) dObj.getFirstValue("SWComplianceBySite", "AVAILABLE");
            Long frequentlyUsedCount = (Long) row.get("FREQUENTLYUSED");
            Long rarelyUsedCount = (Long) row.get("RARELYUSED");
            Long occasionallyUsedCount = (Long) row.get("OCCASIONALLYUSED");
            if (usageTypeRow != null) {
                String swUsage = SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeName(usageTypeRow.getLong("SOFTWAREUSAGETYPEID"));
                if ("Frequently".equalsIgnoreCase(swUsage)) {
                    if(updateInstalled){
                        frequentlyUsedCount ++;
                    }
                    else if(frequentlyUsedCount>0){
                        frequentlyUsedCount--;
                    }
                } else if ("Occasionally".equals(swUsage)) {
                    if(updateInstalled){
                        occasionallyUsedCount ++;
                    }
                    else if(occasionallyUsedCount>0){
                        occasionallyUsedCount--;
                    }
                } else if ("Rarely".equals(swUsage)) {
                    if(updateInstalled){
                        rarelyUsedCount ++;
                    }
                    else if(rarelyUsedCount>0){
                        rarelyUsedCount--;
                    }
                }
            }
            // Installed and allocated change only when updateInstalled is non-null, and allocated
            // only when a license comes with the install. Decrements stop at zero.
            if (updateInstalled != null) {
                if (updateInstalled) {
                    installed ++;
                } else if(installed > 0){
                    installed --;
                }
                if(licenseId != null){
                    if(updateInstalled) {
                        allocated ++;
                    }
                    else if(allocated > 0){
                        allocated --;
                    }
                }
            }
			if(siteId!=null && siteId == -1){
				siteId =  null;
			}
			// Stays null except on uninstall with a license, so that updateSoftwareComplianceType
			// then derives AVAILABLE from purchased minus allocations.
			Long availableLicenseForSite = null;
			if(updateInstalled != null && !updateInstalled && licenseId != null) {
				Long licenseSiteID = getSiteId(licenseId);
				if(licenseSiteID != null) {
					DataObject tmpObj = getLicenseDetails(licenseId);
					if(tmpObj.containsTable("SoftwareLicenses")) {
						Boolean downgrade = (Boolean) tmpObj.getRow("SoftwareLicenses").get("ISDOWNGRADELICENSE");
						// A downgrade license does not return a slot to this software's count. Any
						// other license frees one, so an existing 3 becomes 4.
						if(downgrade) {
							availableLicenseForSite = existingAvailable;
						}
						else {
							availableLicenseForSite = existingAvailable + 1;
						}
					}
				}
				else {
					// When the license resolves to no site, the site's available count is kept as
					// it is.
					availableLicenseForSite = existingAvailable;
				}
			}
            updateSoftwareComplianceType(siteId, softwareId, purchased, installed, allocated, allocatedToOtherSW, frequentlyUsedCount, occasionallyUsedCount, rarelyUsedCount,availableLicenseForSite);
        } else {
            // No row exists yet. The type starts as violated and becomes compliant only when the
            // install comes with a license.
            Long complianceType = getViolatedId();
            Long installed = 0L;
            Long allocated = 0L;
            if (updateInstalled) {
                installed ++;
            }
            if(licenseId != null){
                if(updateInstalled) {
                    allocated ++;
                    complianceType = getCompliantId();
                }
                else if(allocated > 0){
                    allocated --;
                }
            }
			Long availableLicenseForSite = 0L;
			Long frequentlyUsedCount = 0L;
			Long rarelyUsedCount = 0L;
			Long occasionallyUsedCount = 0L;
			if (usageTypeRow != null && updateInstalled) {
				String swUsage = SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeName(usageTypeRow.getLong("SOFTWAREUSAGETYPEID"));
				if ("Frequently".equalsIgnoreCase(swUsage)) {
					frequentlyUsedCount ++;
				} else if ("Occasionally".equalsIgnoreCase(swUsage)) {
					occasionallyUsedCount ++;
				} else if ("Rarely".equalsIgnoreCase(swUsage)) {
					rarelyUsedCount ++;
				}
			}
			// A row is created only for an install; an uninstall with no existing row writes
			// nothing.
			if(installed > 0) {
				DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
				Row siteRow = new Row("SWComplianceBySite");
				siteRow.set("SOFTWAREID", softwareId);
				siteRow.set("SITEID", siteId);
				siteRow.set("INSTALLED", installed);
				siteRow.set("ALLOCATED", allocated);
				siteRow.set("FREQUENTLYUSED", frequentlyUsedCount);
				siteRow.set("RARELYUSED", rarelyUsedCount);
				siteRow.set("OCCASIONALLYUSED", occasionallyUsedCount);
				// An unlimited purchase is stored as -1 total site licenses and is always
				// compliant. Otherwise the type is set only when compliance calculation is enabled
				// for the software.
				if (new SoftwareRepository().isUnlimitedInstallationPurchased(softwareId)) {
					siteRow.set("TOTALSITELICENSES", -1L);
					siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
				} else if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)){
					siteRow.set("SWCOMPLIANCETYPEID", complianceType);
				}
				// CALCOUNT is stored as -1 when per-processor CALs are purchased.
				if (isPerProcessorCALPurchased(softwareId)) {
					siteRow.set("CALCOUNT", -1L);
				}
				siteObj.addRow(siteRow);
				ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
			}
        }
    }
    
    /**
     * Returns null both when the resource is not found and when its SITEID is unset.
     */
    public Long getSiteId(Long resourceID) throws Exception{
    	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, 0));
    	if(dObj.containsTable("Resources")){
    		return dObj.getFirstValue("Resources", "SITEID") != null ? (Long)dObj.getFirstValue("Resources", "SITEID") : null;
    	}
    	return null;
    }
    
    
    public void updateSoftwareComplianceType(Long siteId, Long softwareId, Long purchased, Long installed, Long allocated, Long allocatedToOtherSW, Long frequentlyUsedCount, Long occasionallyUsedCount, Long rarelyUsedCount,Long availableLicenseCount) throws Exception {
        Long complianceTypeId = null;
        String tableName = "SWComplianceDetails";
        // A null or positive site updates the per-site table; zero or a negative site updates the
        // company-wide SWComplianceDetails table.
        if (siteId == null || siteId > 0) {
            tableName = "SWComplianceBySite";
        }
        // An explicit available count always wins. Otherwise it is purchased minus both
        // allocations, kept only when positive: purchased 10, allocated 6 and allocatedToOtherSW 2
        // gives 2. For the row with no site, it stays 0 unless passed in.
        Long available = 0L;
        if(availableLicenseCount != null) {
        	available = availableLicenseCount;
        }else if (purchased != null && purchased > (allocated + allocatedToOtherSW) && ("SWComplianceDetails".equals(tableName) || (siteId != null && siteId > 0))) {
            available = purchased - (allocated + allocatedToOtherSW);
        }
        // A limited purchase whose allocation differs from the install count is classed here.
        // Fewer allocations than installs is violated. More allocations is compliant only when
        // every purchased license is allocated, otherwise over-licensed. For example, purchased 5,
        // allocated 4 and installed 3 gives over-licensed.
        if (purchased != null && purchased != -1 && (allocated == null || allocated.longValue() != installed.longValue())) {//Compliance//Violated//OverLicensed
            if (tableName.equals("SWComplianceBySite")) {
                if (allocated != null && allocated < installed) {
                    complianceTypeId = getViolatedId();
                } else if(allocated != null && allocated.longValue() == installed.longValue() && purchased > allocated ){
                	 complianceTypeId = getOverLicenseId();
                }else if( allocated != null && allocated.longValue() == installed.longValue()){
                	 complianceTypeId = getCompliantId();
                }else if (allocated > installed) {
                    if ((purchased - allocated) == 0) {
                        complianceTypeId = getCompliantId();
                    } else {
                        complianceTypeId = getOverLicenseId();
                    }
                }
            } else {

                  if (allocated != null && allocated < installed) {
                        complianceTypeId = getViolatedId();
                   } else if(allocated != null && allocated.longValue() == installed.longValue() && purchased > allocated ){
                   	  complianceTypeId = getOverLicenseId();
                   }else if( allocated != null && allocated.longValue() == installed.longValue()){
                   	  complianceTypeId = getCompliantId();
                   }else if (allocated > installed) {
                       if ((purchased - allocated) == 0) {
                           complianceTypeId = getCompliantId();
                       } else {
                           complianceTypeId =getOverLicenseId();
                       }
                   }

            }
        } else if ((purchased == null || purchased == -1) && installed == 0) {//unlimited or no compliance
            complianceTypeId = getCompliantId();
        } else {
            if ((purchased != null && purchased > 0 && installed == 0)) {
                complianceTypeId =  getOverLicenseId(); 
            } else if ((purchased != null && purchased > 0) && available > 0) {
                complianceTypeId =  getOverLicenseId(); 
            }
            else {
                complianceTypeId = getCompliantId();
            }
        }
        UpdateQuery update = new UpdateQueryImpl(tableName);
        Criteria cri = new Criteria(Column.getColumn(tableName, "SOFTWAREID"), softwareId, 0);
        // Company-wide rows are matched by software alone; per-site rows also need SITEID.
        if(siteId == null || siteId > 0){
        	cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId, 0);
		}
        update.setCriteria(cri);
        // The compliance column is written only when a type was decided and calculation is
        // enabled.
        if (complianceTypeId != null && CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
            update.setUpdateColumn("SWCOMPLIANCETYPEID", complianceTypeId);
        }
        update.setUpdateColumn("INSTALLED", installed);
        // A null purchase is stored as -1. The row without a site gets neither TOTALSITELICENSES
        // nor AVAILABLE.
        if (siteId != null && siteId > 0) {
            update.setUpdateColumn("TOTALSITELICENSES", (purchased == null ? -1L : purchased.longValue()));
        } else if (tableName.equals("SWComplianceDetails")) {
            update.setUpdateColumn("PURCHASED", (purchased == null ? -1L : purchased.longValue()));
        }
        // Negative or null usage counts are skipped, leaving the stored value untouched.
        if (frequentlyUsedCount != null && frequentlyUsedCount >= 0) {
            update.setUpdateColumn("FREQUENTLYUSED", frequentlyUsedCount);
        }
        if (occasionallyUsedCount != null && occasionallyUsedCount >= 0) {
            update.setUpdateColumn("OCCASIONALLYUSED", occasionallyUsedCount);
        }
        if (rarelyUsedCount != null && rarelyUsedCount >= 0) {
            update.setUpdateColumn("RARELYUSED", rarelyUsedCount);
        }
        if (siteId != null && siteId > 0) {
            update.setUpdateColumn("AVAILABLE", available);
        } else if (tableName.equals("SWComplianceDetails")) {
            update.setUpdateColumn("AVAILABLE", available);
        }
        update.setUpdateColumn("ALLOCATED", allocated);
        ResourcesUtil.getInstance().getPersistenceLite().update(update);
    }
    
    /**
     * Returns null when the component has no software definition, which skips both deletion paths.
     */
    private Long getSoftwareId(Long componentId) throws Exception{
    	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), componentId, 0));
    	Long softwareId = null;
    	if(dObj.containsTable("ComponentDefinitionSoftware")){
    		softwareId = (Long)dObj.getFirstValue("ComponentDefinitionSoftware", "SOFTWAREID");
    	}
    	return softwareId;
    }
   
    /**
     * Downgrade licenses change no compliance counts. CAL licenses refresh CALCOUNT; other
     * licenses go through updateComplianceForDeleteLicense.
     */
    public void handleDeleteSoftwareLicenses(Row licenseRow, Row resourceRow, Row orgLicenseRow, boolean isCAL) throws Exception {
    	Boolean isDowngradeLicense = (Boolean) licenseRow.get("ISDOWNGRADELICENSE");
		if(isDowngradeLicense){
			return ;
		}
    	Long softwareId = getSoftwareId((Long)resourceRow.get("COMPONENTID"));
        if (isCAL && softwareId != null) {
        	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0));
        	if(dObj.containsTable("SWComplianceDetails")) {
	            Long calCount = getPurchasedCALLicenseCount(null, softwareId);
	            calCount = calCount == null ? -1L : calCount;
	            // A missing purchased CAL count becomes -1, and then nothing is updated.
	            if (calCount != -1) {
	            	UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
	            	update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0));
	            	update.setUpdateColumn("CALCOUNT", calCount);
	    			ResourcesUtil.getInstance().getPersistenceLite().update(update);
	    			Long siteId = null;
					if (resourceRow.get("SITEID") != null) {
						siteId = (Long) resourceRow.get("SITEID");
					}
					// When the resource has a site and the license has an installations count,
					// only that site's row is recomputed.
					if (siteId != null && licenseRow.get("INSTALLATIONSCOUNT") != null) {
						calCount = getPurchasedCALLicenseCount(siteId, softwareId);
						update = new UpdateQueryImpl("SWComplianceBySite");
						Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
						update.setCriteria(cri);
						update.setUpdateColumn("CALCOUNT", calCount);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
					} else if (licenseRow.get("INSTALLATIONSCOUNT") == null) {
						update = new UpdateQueryImpl("SWComplianceBySite");
						Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
						cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
						update.setCriteria(cri);
						update.setUpdateColumn("CALCOUNT", 0L);
						ResourcesUtil.getInstance().getPersistenceLite().update(update);
						// For all Sites
						Map allsites = ServiceDeskUtil.getInstance().getAllActiveSites();
						Long tempSiteId = null;
						for (Iterator it=allsites.keySet().iterator(); it.hasNext();) {
							tempSiteId = (Long) it.next();
							calCount = getPurchasedCALLicenseCount(tempSiteId, softwareId);
							update = new UpdateQueryImpl("SWComplianceBySite");
							cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
							cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), tempSiteId, 0);
							update.setCriteria(cri);
							update.setUpdateColumn("CALCOUNT", calCount);
							ResourcesUtil.getInstance().getPersistenceLite().update(update);
						}
					}
	            
	            }
        	}
        }
        else if(!isCAL && softwareId != null){
        	// Nothing is updated when no purchased count is found for the component.
        	Map data = getPurchasedAndAvailableCount((Long)resourceRow.get("COMPONENTID"));
            Long purchased = (Long)data.get("PURCHASED");
            if(purchased != null){
            	Long siteId = null;
				if (resourceRow.get("SITEID") != null) {
					siteId = (Long) resourceRow.get("SITEID");
				}
				Boolean isCompanyWideLicense = Boolean.FALSE;
				// The license counts as company-wide when an organisation license row is given or
				// the resource has no site.
				if(orgLicenseRow != null || siteId == null) {
					isCompanyWideLicense = Boolean.TRUE;
				}
				updateComplianceForDeleteLicense(siteId,softwareId, purchased, (Long)data.get("AVAILABLE"), (Long)licenseRow.get("INSTALLATIONSCOUNT"), isCompanyWideLicense);
            }
        }

    }
}
