package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil {
	 private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
     /**
      * Runs over every pending operation in the DataObject and adjusts site compliance only for
      * Resources rows whose SITEID changed. Any exception is logged and swallowed, so one failing
      * row also skips every operation after it.
      */
     public void updateSiteChanges(DataObject dObj) {
    	// On site add / change / removal of a computer or a license, the site compliance is updated.
	    try{	    	
	    	List operations = dObj.getOperations();
			for(Object obj : operations)
			{
				ActionInfo actinfo = (ActionInfo)obj;
				Row	involvedRow = actinfo.getValue();
				
				// The resource must be an active computer before anything else is checked.
				// Workstations take priority; the license check runs only for non-workstations.
				if("Resources".equals(involvedRow.getOriginalTableName()) && isActiveComputer((Long)involvedRow.get("RESOURCEID")) && involvedRow.get("SITEID")!=involvedRow.getOriginalValue("SITEID")){
					
					Long assetId = (Long)involvedRow.get("RESOURCEID");
					Long newSiteId = involvedRow.get("SITEID")==null ? null : (Long)involvedRow.get("SITEID");
					Long oldSiteId = involvedRow.getOriginalValue("SITEID")==null ? null : (Long)involvedRow.getOriginalValue("SITEID");
					
					
					boolean isWorkstation = AssetUtil.getInstance().isWorkstation(assetId);
					boolean isStandardSoftwareLicense = false;
					if(!isWorkstation){
						isStandardSoftwareLicense = isStandardLicense(assetId);
					}
					
					if(isWorkstation){
						// Only operation index values 1, 2 and 3 are handled; any other index
						// changes nothing.
						if(involvedRow.getOperationIndex() == 1){
							//Just Assigned with Site
							if(newSiteId == null){
								logger.log(Level.FINE, "No need to do any action");
								continue;
							}else{
								updateComplianceForWorkstationSiteChanges(assetId,newSiteId,null);
							}
						}else if(involvedRow.getOperationIndex()== 2){
							//Site is updated from one site to another site
							updateComplianceForWorkstationSiteChanges(assetId,newSiteId,oldSiteId);
						}else if(involvedRow.getOperationIndex() == 3){
							//Site unassigned for computer
							updateComplianceForWorkstationSiteChanges(assetId,null,oldSiteId);
						}	
					}else if(isStandardSoftwareLicense){
						if(involvedRow.getOperationIndex() == 1){
							//Just Assigned with Site
							if(newSiteId == null){
								logger.log(Level.FINE, "No need to do any action");
								continue;
							}else{
								updateComplianceForLicenseSiteChanges(assetId,newSiteId,null);
							}
						}else if(involvedRow.getOperationIndex()== 2){
							//Site is updated from one site to another site
							updateComplianceForLicenseSiteChanges(assetId,newSiteId,oldSiteId);
						}else if(involvedRow.getOperationIndex() == 3){
							//Site unassigned for license
							updateComplianceForLicenseSiteChanges(assetId,null,oldSiteId);
						}
						
					}
					
				}
							
			}
	    	
	    }catch(Exception exp){
		  logger.log(Level.SEVERE, "Error while updating compliance type - updateSiteChanges() : {0} {1}", new Object[]{exp.getMessage(),exp});
	    }
    }
    
    /**
     * True only when a SoftwareLicenses row exists for this id with ISDOWNGRADELICENSE set to
     * false.
     */
    private boolean isStandardLicense(Long licenseId) throws Exception{
    	SelectQuery query =  new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
    	query.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
    	Criteria criteria = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"),licenseId,0);
    	criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),Boolean.FALSE,0);
    	query.setCriteria(criteria);
    	DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
    	if(dObject.containsTable("SoftwareLicenses")){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the license row together with its component's software definition, from which
     * SOFTWAREID is read.
     */
    private DataObject getSoftwareLicenseDetails(Long licenseId) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
		String[] resId = { "RESOURCEID" };
		Join res = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
		sql.addJoin(res);
		String [] compId = {"COMPONENTID"};
		Join comp = new Join("Resources","ComponentDefinitionSoftware",compId,compId,1);
		sql.addJoin(comp);
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
		return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }
    
    private boolean isCALLicense(Long licenseId) throws Exception{
    	DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("ClientAccessLicense", new Criteria(Column.getColumn("ClientAccessLicense", "LICENSEID"), licenseId, 0));
    	  if(dObj.containsTable("ClientAccessLicense")){
    		  return true;
    	  }else{
    		  return false;
    	  }
    }
    
    /**
     * Moves a license's installation count between sites. A null site id means no site on that
     * side.
     */
    private void updateComplianceForLicenseSiteChanges(Long licenseId,Long newSiteId,Long oldSiteId) throws Exception{
    	// Null becomes -1 here and is turned back into null after the lookup, so the calls below
    	// still see null for "no site".
    	newSiteId = newSiteId==null ? -1L : newSiteId ;
    	oldSiteId = oldSiteId==null ? -1L : oldSiteId ;
    	DataObject dObj = getSoftwareLicenseDetails(licenseId);
    	if(dObj.containsTable("SoftwareLicenses")){
    		Long installationsAllowed = (Long)dObj.getFirstValue("SoftwareLicenses","INSTALLATIONSCOUNT");
    		Long swId = (Long)dObj.getFirstValue("ComponentDefinitionSoftware","SOFTWAREID");
    		
    		oldSiteId = oldSiteId == -1L ? null : oldSiteId;
	    	newSiteId = newSiteId == -1L ? null : newSiteId;
	    	
	    	// A null INSTALLATIONSCOUNT only logs; no site totals change for such a license.
	    	if(installationsAllowed!=null){
	    		boolean isCAL = isCALLicense(licenseId);
	    		if(isCAL){
	    			updateComplianceBySiteForCALChange(newSiteId,swId, installationsAllowed);
	    			if(oldSiteId != null){
	    		    	// The old site gets the same count negated. For example, a 5-installation
	    		    	// license moving from site 7 to site 9 adds 5 to site 9 and -5 to site 7.
	    		    	updateComplianceBySiteForCALChange(oldSiteId,swId, (installationsAllowed*-1));
	    	    	}
	    		}else{
	    			// For non-CAL licenses each side is updated only when it has a site.
	    			if(newSiteId != null){
			    		updateComplianceBySiteForLicenseChange(newSiteId,swId, installationsAllowed);
			    	}
			    	if(oldSiteId != null){
			    		updateComplianceBySiteForLicenseChange(oldSiteId,swId, (installationsAllowed*-1));
			    	}
	    		}
	    	}else{
	    		logger.log(Level.FINE,"Need to handle");
	    	}		
    	}
    	
    }
    
    /**
     * Recomputes site compliance for every software installation on the workstation when its site
     * is added, removed or changed.
     */
    private void updateComplianceForWorkstationSiteChanges(Long workstationId,Long newSiteId,Long oldSiteId) throws Exception{
    	SelectQuery sql= new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		String[] swInfoID = { "SOFTWAREINFOID" };
		Join join = new Join("SoftwareInfo", "SWUsageInfo", swInfoID, swInfoID, 1);
		sql.addJoin(join);
		
		String[] resId = { "RESOURCEID" };
		String[] licId = {"LICENSEID"};
		Join licenseJoin = new Join("SoftwareInfo","SoftwareLicenses",licId,resId,1);
		sql.addJoin(licenseJoin);
		Join orgLicenseJoin = new Join("SoftwareLicenses","OrganizationLicenses",resId,resId,1);
		sql.addJoin(orgLicenseJoin);
		

		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
		sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
		sql.addSelectColumn(Column.getColumn("OrganizationLicenses","*"));
		sql.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0));
		
		DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
		if(dObj.containsTable("SoftwareInfo"))
		{
			Row swInfo = null;
			Row swUsageRow = null;
			Long swId = null;
			Long swInfoId = null;
			Long usedCompanyWideLicense = null;
			Long allocatedLicenseId = null;
			
			// From here on, -1 stands for "no site". The branches below compare against -1 and
			// against > 0, so a site id of 0, or -1 on both sides, changes nothing.
			newSiteId = newSiteId==null ? -1L : newSiteId ;
			oldSiteId = oldSiteId==null ? -1L : oldSiteId ;
			
			boolean isScheduledUpdate = ComplianceCalculationUtil.getInstance().isScheduleComplianceCalculationEnabled();
			
			// With scheduled compliance calculation on, each software id, suite installations
			// included, is only passed to addSoftwareToModifiedList; nothing is recomputed here.
			if(isScheduledUpdate){
				Row row = null;
				Iterator it =dObj.getRows("SoftwareInfo");
				while(it.hasNext()){
					row = (Row)it.next();
					addSoftwareToModifiedList((Long)row.get("SOFTWAREID"));
				}
			}else{
				
				Iterator it =dObj.getRows("SoftwareInfo");
				while(it.hasNext()){
					swInfo = (Row)it.next();
	
	    			 swId = (Long)swInfo.get("SOFTWAREID");
	    			allocatedLicenseId = (Long)swInfo.get("LICENSEID");
	    			
	    			//Suite installations are skipped
	    			if((Boolean)swInfo.get("ISSUITEINSTALLATION")){
	    				continue;
	    			}
	    			
	    			swUsageRow = dObj.getRow("SWUsageInfo", swInfo);
	    			
	    			Boolean isUnlimitedInstallationAllowed = Boolean.FALSE;
	    			Boolean isOrganizationLicenseAllocated = Boolean.FALSE;
	    			
	    			// A license row with null INSTALLATIONSCOUNT counts as unlimited and as an
	    			// organization license. Otherwise a matching OrganizationLicenses row marks it
	    			// as organization-wide.
	    			if(dObj.containsTable("SoftwareLicenses")){
	    				Row tmpRow = dObj.getRow("SoftwareLicenses", new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), allocatedLicenseId, 0));
	    				if(tmpRow != null && tmpRow.get("INSTALLATIONSCOUNT")==null){
	    					isUnlimitedInstallationAllowed = Boolean.TRUE;
	    					isOrganizationLicenseAllocated = Boolean.TRUE;
	    				}else{
	    					tmpRow = dObj.getRow("OrganizationLicenses", new Criteria(Column.getColumn("OrganizationLicenses", "RESOURCEID"), allocatedLicenseId, 0));
	    					if(tmpRow !=null){
	    						isOrganizationLicenseAllocated = Boolean.TRUE;
	    					}
	    				}
	    			}
	    			
	    			
	    			// The site is being added. The install is first taken off the "no site" side
	    			// (-1), then the license allocation is handled, and only then is the install
	    			// counted at the new site.
	    			if(oldSiteId.longValue() == -1L && newSiteId>0){
	    				//Handle New Site Addition for the Workstation
	    				
	    				updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				
	    				if(allocatedLicenseId !=null){
	    					// A site-bound license is removed from the workstation because it does
	    					// not follow it to another site. An organization license stays
	    					// allocated and its compliance moves from the old site to the new one.
	    					if(!isOrganizationLicenseAllocated){
		    					//If allocatedLicenseId belongs to SoftwareLicenses table, deallocate those licenses...
			    				new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
			    				updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
			    				updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    					}else{	    						
		    					updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
		    					updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
		    					updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
	    					}
	    				}else{
	    					updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    				}
	    				
	    			}else if(oldSiteId > 0 && newSiteId.longValue() == -1L){
	    				//Site is removed from the workstation.
	    				
	    				updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    				// The site is being removed. The install is counted under "no site" first;
	    				// the old site's install count is reduced only after the license has been
	    				// dealt with.
	    				if(allocatedLicenseId !=null){
	    					if(!isOrganizationLicenseAllocated){
		    					//If allocatedLicenseId belongs to SoftwareLicenses table, deallocate those licenses...
			    				new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
			    				updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    					}else{
		    					updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    						updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
	    					}
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}else{
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}
	    				
	    			}else if(oldSiteId > 0 && newSiteId > 0){
	    				//Site is changed from old site to new site.
	    				
	    				updateSiteComplianceForInstallChanges(newSiteId,swId,workstationId,null,swUsageRow,true);
	    				
	    				// The site is changing. The new site gains the install before the license
	    				// is moved, and the old site loses the install last, in the same order as
	    				// when a site is removed.
	    				if(allocatedLicenseId !=null){
	    					if(!isOrganizationLicenseAllocated){
		    					//If allocatedLicenseId belongs to SoftwareLicenses table, deallocate those licenses...
			    				new SoftwareLicenseFactory().deAllocateLicenses(workstationId, swId, allocatedLicenseId);
			    				updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    					}else{
		    					updateComplianceForLicenseDeAllocation(oldSiteId, allocatedLicenseId, workstationId,swId,isUnlimitedInstallationAllowed);
	    						updateComplianceForLicenseAllocation(newSiteId, allocatedLicenseId, workstationId, swId, isUnlimitedInstallationAllowed);
	    					}
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}else{
	    					updateSiteComplianceForInstallChanges(oldSiteId,swId,workstationId,null,swUsageRow,false);
	    				}
	    				
	    			}
	    			
				} //While Loop End
				
			}
    		
		}
    }
    
}
