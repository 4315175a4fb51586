package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository{
    
    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
    
    /**
     * Copies form values onto the rows of licenseDO, saves them, and then pushes shared fields to
     * the related downgrade licenses. When updateNullValue is false, blank form fields keep the
     * stored values; when true, they clear them. licenseDO is expected to hold a Resources row and
     * a SoftwareLicenseTypes row, because later steps read both.
     */
    public Long updateLicenseDetails(SoftwareLicenseForm f, DataObject licenseDO, boolean updateNullValue) throws Exception{
        
        Long licenseId = f.getLicenseID();
        Long licenseOption = f.getLicenseOption();
        String calLicenseOption = null;
        try {
	        // A failed lookup leaves calLicenseOption null. None of the option-specific CAL
	        // branches then match: Per Server, Per Processor and Per Seat - User.
	        calLicenseOption = (String) DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOption, QueryConstants.EQUAL)).getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        Long swId = null;
        if( licenseDO.containsTable("SoftwareList") ){
            Row swListRow = licenseDO.getFirstRow("SoftwareList");
            swId = (Long) swListRow.get("SOFTWAREID");
        }
        
        Row resourceRow = null;
        if( licenseDO.containsTable("Resources")) {
            resourceRow = licenseDO.getFirstRow("Resources");
            String resourceName = f.getLicenseName();
            // An empty name always keeps the stored name, even with updateNullValue.
            if( resourceName != null && ! resourceName.equals("")) {
                resourceRow.set("RESOURCENAME", resourceName);
            }
            Long vendorId = f.getVendorID();
            if( vendorId != null && vendorId > 0){
        	// The stored license is reloaded to compare vendors. A deleted vendor is rejected only
        	// when it differs from the stored one; a missing stored vendor counts as a change.
        	DataObject beforeLicenseDO = new SoftwareLicenseRepository().getLicenseDetails(f.getLicenseID());
	    	Long oldVendor=null;
                if(beforeLicenseDO.containsTable("VendorDefinition"))
                {
                Row beforeUpdateLicense = beforeLicenseDO.getFirstRow("VendorDefinition");
                oldVendor = (Long) beforeUpdateLicense.getLong("VENDORID");
                }
	    	if(oldVendor == null || !vendorId.equals(oldVendor)){
	    	if(VendorUtil.getInstance().isDeletedVendor(vendorId)){
		    String resourceMsg = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.admin.vendor.inactive");
        	    throw new Exception(resourceMsg);
	          } 
	    	}
	    	 
                resourceRow.set("VENDORID", vendorId);
            }
            else if(updateNullValue){
                resourceRow.set("VENDORID", null);
            }
            String acqDate = f.getPurchaseDate();
            if( acqDate != null && ! acqDate.equals("") ){
                try{
                    // A value that does not parse as yyyy-MM-dd, or parses to zero or less, is
                    // taken as epoch milliseconds. A value that is neither a date nor a number
                    // throws NumberFormatException out of this method.
                    long tmpAcqDate = com.adventnet.servicedesk.common.DateTime.dateInLong(acqDate, "yyyy-MM-dd");
                    if(tmpAcqDate > 0){
                        resourceRow.set("ACQUISITIONDATE",tmpAcqDate);
                    }
                    else{
                        resourceRow.set("ACQUISITIONDATE", Long.parseLong(acqDate));
                    }
                }
                catch(Exception ex){
                    resourceRow.set("ACQUISITIONDATE", Long.parseLong(acqDate));
                }
            }
            else if(updateNullValue){
                resourceRow.set("ACQUISITIONDATE",null);
            }
            String expDate = f.getExpiryDate();
            if( expDate != null && ! expDate.equals("") ){
                try{
                    // The time 23:59 is appended so the license stays Active through the whole
                    // expiry day.
                    long tmpExpDate = com.adventnet.servicedesk.common.DateTime.dateInLong(expDate+" 23:59", "yyyy-MM-dd HH:mm");
                    if(tmpExpDate > 0){
                        resourceRow.set("EXPIRYDATE",tmpExpDate);
                    }
                    else{
                        resourceRow.set("EXPIRYDATE", Long.parseLong(expDate));
                    }
                }
                catch(Exception ex){
                    resourceRow.set("EXPIRYDATE", Long.parseLong(expDate));
                }
            }
            else if(updateNullValue){
                resourceRow.set("EXPIRYDATE",null);
            }
            
            // A positive site pins the license to that site and drops its organization-wide row.
            // With updateNullValue, -1 clears SITEID and makes sure an OrganizationLicenses row
            // exists. Any other non-positive value only adds that row when it is absent, and a
            // null site changes nothing.
            Long siteId = f.getSite();
            if(siteId != null){
                if(siteId > 0){
                    resourceRow.set("SITEID", siteId);
                    if(licenseDO.containsTable("OrganizationLicenses")){
                        licenseDO.deleteRow(licenseDO.getFirstRow("OrganizationLicenses"));
                    }
                }
                else if(siteId == -1 && updateNullValue){
                    resourceRow.set("SITEID", null);
                    Row orgLicenseRow = (licenseDO.containsTable("OrganizationLicenses")) ? licenseDO.getFirstRow("OrganizationLicenses") : new Row("OrganizationLicenses");
                    orgLicenseRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    if(licenseDO.containsTable("OrganizationLicenses")){
                        licenseDO.updateRow(orgLicenseRow);
                    }
                    else{
                        licenseDO.addRow(orgLicenseRow);
                    }
                }
                else if(updateNullValue && (!licenseDO.containsTable("OrganizationLicenses"))){
                    Row rowObj = new Row("OrganizationLicenses");
                    rowObj.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                    licenseDO.addRow(rowObj);
                }
            }
            licenseDO.updateRow(resourceRow);
        }
        String swInstallationType = null;
        if( licenseDO.containsTable("SoftwareInstallationTypes") ){
            swInstallationType = (String) licenseDO.getFirstRow("SoftwareInstallationTypes").get("NAME");
        }
        String trackBy = null;
        if( licenseDO.containsTable("SoftwareComplianceTracking") ){
            trackBy = (String) licenseDO.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
        }
        Row swlicensetyperow = licenseDO.getFirstRow("SoftwareLicenseTypes");
        String licenseTypeName = (String) swlicensetyperow.get("LICENSETYPE");
        Row swLicenseRow = null;
       
        if( licenseDO.containsTable("SoftwareLicenses")) {
            swLicenseRow = licenseDO.getFirstRow("SoftwareLicenses");
            String licenseKey = f.getLicenseKey();
            if( licenseKey != null && ! licenseKey.equals("")){
                // A "-" key clears the stored key whatever updateNullValue is.
                if("-".equals(licenseKey)){
                    swLicenseRow.set("LICENSEKEY", null);
                }
                else{
                    swLicenseRow.set("LICENSEKEY", licenseKey);
                }
            }
            else if(updateNullValue){
                swLicenseRow.set("LICENSEKEY", null);
            }
           
            Long licenseType = f.getLicenseType();
            if( licenseType != null && licenseType > 0){
                // On a type change, the installation type, tracking mode and type row are taken
                // from the new type, so every later branch follows the new type rather than the
                // stored one.
                if(licenseType.longValue() != ((Long)swLicenseRow.get("LICENSETYPEID")).longValue()){
                    DataObject swlType = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(licenseType);
                    if( swlType.containsTable("SoftwareInstallationTypes") ){
                        swInstallationType = (String) swlType.getFirstRow("SoftwareInstallationTypes").get("NAME");
                    }
                    if( swlType.containsTable("SoftwareComplianceTracking") ){
                        trackBy = (String) swlType.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
                    }
                    swlicensetyperow = swlType.getFirstRow("SoftwareLicenseTypes");
                    licenseTypeName = (String) swlicensetyperow.get("LICENSETYPE");
                }
                swLicenseRow.set("LICENSETYPEID", licenseType);
            }
            if(licenseOption != null && licenseOption > 0){
                swLicenseRow.set("LICENSEOPTIONID", licenseOption);
            }
            else if(updateNullValue){
                swLicenseRow.set("LICENSEOPTIONID",null);
            }
            // A null description is stored as a single space, never as null.
            if(f.getDescription() != null){
                swLicenseRow.set("DESCRIPTION",f.getDescription());
            }
            else{
                swLicenseRow.set("DESCRIPTION"," ");
            }
            if(f.getDepartmentName() != null && f.getDepartmentName() > 0){
                swLicenseRow.set("DEPTID",f.getDepartmentName());
            }
            else if(updateNullValue){
                swLicenseRow.set("DEPTID",null);
            }
           
            // Status is derived from the expiry date at save time. When there is no expiry date,
            // STATUSID is left unchanged.
            Long expiryDateInLong = (Long) resourceRow.get("EXPIRYDATE");
            if( expiryDateInLong != null && expiryDateInLong > 0){
                if( System.currentTimeMillis() > expiryDateInLong ){
                    swLicenseRow.set("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
                }
                else{
                    swLicenseRow.set("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
                }
            }
            
            // Single and OEM licenses always allow 1 installation and Unlimited stores none.
            // Multiple takes the form count only when one is given.
            if ("Single".equals(swInstallationType) || "OEM".equals(swInstallationType)) {
                swLicenseRow.set("INSTALLATIONSCOUNT", new Long(1));
            }else if ("Multiple".equals(swInstallationType)) {
                if( f.getInstallationCount() != null ){
                    swLicenseRow.set("INSTALLATIONSCOUNT", f.getInstallationCount());
                }
            }else if ("Unlimited".equals(swInstallationType)){     
                swLicenseRow.set("INSTALLATIONSCOUNT",null); 
            }
                
            // This runs after the installation-type block, so CAL tracking overrides
            // INSTALLATIONSCOUNT. Per Processor clears it, and nothing changes when the form has
            // no CAL count.
            if("CAL".equals(trackBy)){ 
                	if( f.getCalLicenseCount() != null ){ 
                	if(!"Per Processor".equals(calLicenseOption)){
                    swLicenseRow.set("INSTALLATIONSCOUNT", f.getCalLicenseCount());
                	} else{
                		swLicenseRow.set("INSTALLATIONSCOUNT", null);
                	}                
            }
            }
            else if("User".equals(trackBy) ){ 
            	Long userAccessTypeId = (Long)swlicensetyperow.get("USERACCESSTYPEID");
            	if(userAccessTypeId != null && userAccessTypeId == 1 ){
            		// This sets the value on the form itself, so the forced user count reaches the
            		// UserLicenses row and the downgrade licenses further down.
            		f.setNoOfUsersAllowed( new Long(1) );
            	}else if(userAccessTypeId != null && userAccessTypeId == 3){
            		f.setNoOfUsersAllowed( new Long(-1) );
            	}
            }
            licenseDO.updateRow(swLicenseRow);
        }  
        
       
        Double cost = f.getPurchaseCost();
        
        // An existing Purchase Cost entry is updated, or deleted when cost is blank and
        // updateNullValue is set. A new entry is added only when a cost is given and the Purchase
        // Cost factor exists.
        if( licenseDO.containsTable("ResourceCostFactor")){
            Criteria criteria = new Criteria(new Column("ResourceCostFactor","COSTFACTORDESC"),"Purchase Cost",QueryConstants.EQUAL);
            Row resourceCostFactorRow = licenseDO.getRow("ResourceCostFactor",criteria);
            if(resourceCostFactorRow != null){
                Long rCostFactorId = (Long) resourceCostFactorRow.get("RESOURCECOSTFACTORID");
                criteria = new Criteria(new Column("ResourceCost","RESOURCECOSTFACTORID"),rCostFactorId,QueryConstants.EQUAL);
                Row resourceCostRow = licenseDO.getRow("ResourceCost",criteria);
                if(cost != null ){
                    resourceCostRow.set("COST",cost);
                    licenseDO.updateRow(resourceCostRow);
                }else if(updateNullValue){
                    licenseDO.deleteRow(resourceCostRow);
                }
            }
        }
                    
        else if( cost != null ) {
        	Criteria criteria = new Criteria(new Column("ResourceCostFactor","COSTFACTORDESC"),"Purchase Cost",QueryConstants.EQUAL);
            DataObject pcfDO = DataAccessUtil.getInstance().get("ResourceCostFactor",criteria);
            if( pcfDO.containsTable("ResourceCostFactor")){
                Row pcfRow = pcfDO.getFirstRow("ResourceCostFactor");
                Long rcfId = (Long) pcfRow.get("RESOURCECOSTFACTORID");
                Row rCostRow = new Row("ResourceCost");
                rCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
                rCostRow.set("RESOURCECOSTFACTORID",rcfId);
                rCostRow.set("COST",cost);
                rCostRow.set("RESOURCEID", licenseId);
                licenseDO.addRow(rCostRow);
            }
        }
       
            
        // Additional fields are mapped using the form's superclass.
        CommonAssetUtil.getInstance().addAdditionalFields("SoftwareLicense_Fields", "LICENSEID",f,resourceRow.get("RESOURCEID"), licenseDO,false,f.getClass().getSuperclass());
        Row compsw = licenseDO.getFirstRow("ComponentDefinitionSoftware");
       
        /** Check CALTracking **/
        if("CAL".equals(trackBy)) {
            /** Workstation or UserLicence **/
               Criteria cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
               ResourcesUtil.getInstance().delete(cri);
               cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),QueryConstants.EQUAL);         
               ResourcesUtil.getInstance().delete(cri);
            	/** Fetch software information for the selected workstation and update new row into ServerCALInfo */
               
                Long associatedServer = f.getAssociatedServer();
                // The server link applies only to Per Server and Per Processor licenses. Nothing
                // is linked when the software has no SoftwareInfo row on that workstation.
                if(associatedServer != null && associatedServer >0 && ("Per Server".equals(calLicenseOption) || "Per Processor".equals(calLicenseOption)) ) {
                    if(compsw!=null) {
                        Long softwareId = (Long) compsw.get("SOFTWAREID");
                        Criteria c = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),associatedServer,QueryConstants.EQUAL);
                        c = c.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);//NO I18N
                        DataObject dObj =  DataAccessUtil.getInstance().get("SoftwareInfo",c);//No I18N
                        if( dObj.containsTable("SoftwareInfo")){
                            Row swInfo = dObj.getFirstRow("SoftwareInfo");
                            if(swInfo !=null) {
                                if(licenseDO.containsTable("ServerCALInfo")){
                                    Row serverCAL = licenseDO.getFirstRow("ServerCALInfo");
                                    serverCAL.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                                    serverCAL.set("LICENSEID",resourceRow.get("RESOURCEID"));
                                    licenseDO.updateRow(serverCAL);
                                }
                                else{
                                    Row serverCAL = new Row("ServerCALInfo");//No I18n
                                    serverCAL.set("SOFTWAREINFOID",swInfo.get("SOFTWAREINFOID"));
                                    serverCAL.set("LICENSEID",resourceRow.get("RESOURCEID"));
                                    licenseDO.addRow(serverCAL);
                                }
                            }
                        }
                    }
                }
                else if(updateNullValue){
                    // With no valid server, the server link is dropped only when blanks clear
                    // stored values.
                    cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                }
            /** Check For AllocateToWS**/
            String [] wsList = f.getAllocateToWSList();	
            int newIns = 0;
            // Without a site on the form, the license's stored site is used to check each
            // workstation.
            Long siteCheck = f.getSite();
            if(siteCheck == null) {
                siteCheck = AssetUtil.getInstance().getResourceSite(licenseId);
            } 
            if( wsList != null && wsList.length > 0){
                cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                HashSet <String> installedList= new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                // Under restricted access, CALs on workstations the current user cannot see are
                // kept. They are counted in otherIns so ALLOCATED still includes them. Only the
                // Per Seat - Device, Per Server and Per Mailbox options get this partial clear;
                // any other option removes every CALUsageInfo row for the license.
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                  //get the license option name
                  try{
                     String licOptId=null;
                     SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                     licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
                     licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
                     // The option name is read from the stored license row, not from the form. Any
                     // failure here, including a null LICENSEOPTIONID, is only logged and leaves
                     // licOptName null, which takes the delete-all path.
                     Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,QueryConstants.EQUAL);
                     licSql.setCriteria(licCri);
                     DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                     if(licDob.containsTable("SoftwareLicenses")){
                        Row licRow=licDob.getFirstRow("SoftwareLicenses");
                        licOptId=licRow.get("LICENSEOPTIONID").toString();
                        if(licOptId!=null){
        			licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
        		}	
                     }
                  }catch(Exception e){
                        logger.log(Level.INFO, "Error while fetching license option name: {0}",new Object[]{e});
        	  }
                 if(licOptName!= null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName)|| "Per Mailbox".equals(licOptName))){//No i18n
                    SelectQuery calSql= new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","USAGEINFOID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","WORKSTATIONID"));
                    calSql.setCriteria(cri);
                    DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                    if(calDob.containsTable("CALUsageInfo")){
                    	Iterator calIt=calDob.getRows("CALUsageInfo");
                    	while(calIt.hasNext()){
                            Row row=(Row) calIt.next();
                            String installedWs=row.get("WORKSTATIONID").toString();
                            if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(installedWs))){
                                installedList.add(installedWs);
                            }
                            else{
                                otherIns++;
                            }
                    	}
                       if(installedList != null && installedList.size() > 0){
                        String[] installedStr = new String[installedList.size()];
                        int j=0;
                        for(String ele : installedList){
                           installedStr[j++] = ele;
                        }
                         //deallocate the CALs of the workstations the user may access
                        Criteria calCri = (cri).and(new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),installedStr, QueryConstants.IN));//No I18N 
                        ResourcesUtil.getInstance().delete(calCri);  
                       }
                    }
                  }
                  else{
                     ResourcesUtil.getInstance().delete(cri);
                  } 
                }
                else{
                   ResourcesUtil.getInstance().delete(cri);
                }
                // Per Processor licenses have no workstation allocation, so ALLOCATED is not
                // recomputed for them.
                if(!"Per Processor".equals(calLicenseOption)){
                	List workstationList = new ArrayList();
                	Map wsswmap = new LinkedHashMap();
                    for(int i=0;i<wsList.length;i++){
                			String wsId = wsList[i];
                			// Each entry is either a workstation id or
                			// "workstation,clientSoftware". For example, "12,34" allocates
                			// workstation 12 with CLIENTSOFTWAREID 34, while a plain "12" leaves
                			// CLIENTSOFTWAREID null.
                			if(wsId.indexOf(",") >= 0){
                				String[]tempIds = wsId.split(",");
                				wsswmap.put(Long.valueOf(tempIds[0]),Long.valueOf(tempIds[1]));
                			}
                			workstationList.add(Long.valueOf(wsList[i].split(",")[0]));
                    }
                    // The count covers every entry, so a workstation listed twice is added and
                    // counted twice.
                    newIns = workstationList.size();
                    for(int i=0; i< workstationList.size(); i++) {
                        Long wsId = (Long)workstationList.get(i);
                        Row calusage = new Row("CALUsageInfo"); //No I18N
                        calusage.set("SOFTWAREID", swId);
                        calusage.set("LICENSEID", resourceRow.get("RESOURCEID"));
                        calusage.set("CLIENTSOFTWAREID", (Long)wsswmap.get(wsId));
                        // For Per Seat - User the id is stored as a user and the site and access
                        // checks are skipped.
                        if("Per Seat - User".equals(calLicenseOption)){
                            calusage.set("USERID",wsId);//target WS id as user id
                        }
                        else{
                            // Every workstation must share the license's site and, under
                            // restricted access, be visible to the current user. One mismatch
                            // aborts the whole update with an exception.
                            if(siteCheck != null && siteCheck > 0 ){
                                Long resSite = AssetUtil.getInstance().getResourceSite(wsId);
                                if(!(siteCheck.equals(resSite))){
                                    throw new Exception("Unauthorized asset access");
                                }
                            }
                            if( ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId) ){
                                throw new Exception("Unauthorized asset access");
                            }
                            calusage.set("WORKSTATIONID", wsId);    
                        }
                        
                        licenseDO.addRow(calusage);
                   }
                   if(ServiceDeskUtil.getInstance().isRestrictedAccess() ){       
                       if( licOptName != null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                           // Hidden allocations are added back to the new ones, e.g. 3
                           // workstations outside the user's access plus 2 selected gives
                           // ALLOCATED 5.
                           swLicenseRow.set("ALLOCATED",  otherIns + newIns);
                       }
                       else{
                           swLicenseRow.set("ALLOCATED", newIns);
                       }
                   }     
                    else{
                        swLicenseRow.set("ALLOCATED", newIns);
                    }
                  licenseDO.updateRow(swLicenseRow);
                }
            }
            else if(updateNullValue){
                // With no workstations submitted, clearing works like the branch above. ALLOCATED
                // falls to the hidden count, or to 0.
                cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                HashSet <String> installedList= new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                  //get the license option name
                  try{
                        String licOptId=null;
                        SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
                        Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),licenseId,QueryConstants.EQUAL);
                        licSql.setCriteria(licCri);
                        DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                        if(licDob.containsTable("SoftwareLicenses")){
                    	Row licRow=licDob.getFirstRow("SoftwareLicenses");
                    	licOptId=licRow.get("LICENSEOPTIONID").toString();
                    	if(licOptId!=null){
                    		licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
                    	}	
                   	}	
                   }catch(Exception e){
               		logger.log(Level.INFO, "Error while fetching license option name: {0}",new Object[]{e});
        	   }
                   if(licOptName!= null && ( "Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){//No i18n
                    SelectQuery calSql= new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","USAGEINFOID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","LICENSEID"));
                    calSql.addSelectColumn(Column.getColumn("CALUsageInfo","WORKSTATIONID"));
                    calSql.setCriteria(cri);
                    DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                    if(calDob.containsTable("CALUsageInfo")){
                    	Iterator calIt=calDob.getRows("CALUsageInfo");
                    	while(calIt.hasNext()){
                            Row row=(Row) calIt.next();
                            String installedWs=row.get("WORKSTATIONID").toString();
                            if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(installedWs))){
                                installedList.add(installedWs);
                            }
                            else{
                                otherIns++;
                            }
                    	}
                       if(installedList != null && installedList.size() > 0){
                        String[] installedStr = new String[installedList.size()];
                        int j=0;
                        for(String ele : installedList){
                           installedStr[j++] = ele;
                        }
                         //deallocate the CALs of the workstations the user may access
                        Criteria calCri = (cri).and(new Criteria(Column.getColumn("CALUsageInfo","WORKSTATIONID"),installedStr, QueryConstants.IN));//No I18N 
                        ResourcesUtil.getInstance().delete(calCri);
                        
                       }
                    }
                      swLicenseRow.set("ALLOCATED",  otherIns);
                  }
                  else{
                     ResourcesUtil.getInstance().delete(cri);
                     swLicenseRow.set("ALLOCATED", 0);
                  } 
                }
                else{
                   ResourcesUtil.getInstance().delete(cri);
                   swLicenseRow.set("ALLOCATED", 0);
                }
                licenseDO.updateRow(swLicenseRow);
            }
            if(licenseDO.containsTable("ClientAccessLicense")){
                Row calrow = licenseDO.getFirstRow("ClientAccessLicense");  //No I18N
                // Per Processor licenses keep no CAL count. The processor count is changed only
                // when the form supplies one.
                if(f.getCalLicenseCount() != null){
                    if("Per Processor".equals(calLicenseOption)){
                        calrow.set("NOOFCAL", null);
                    }else{
                        calrow.set("NOOFCAL", f.getCalLicenseCount());  //No I18N
                    }
                }
                if(f.getProcessorCount() != null){
                    calrow.set("PROCESSORCOUNT", f.getProcessorCount());  //No I18N
                }
                licenseDO.updateRow(calrow);
            }else if( f.getLicenseOption() != null && f.getLicenseOption() > 0 ){
                Row calrow = new Row("ClientAccessLicense");  //No I18N
                calrow.set("LICENSEID",resourceRow.get("RESOURCEID"));
               
                if("Per Processor".equals(calLicenseOption) && f.getProcessorCount() != null && f.getProcessorCount() > 0){
                    calrow.set("PROCESSORCOUNT", f.getProcessorCount());  //No I18N
                    calrow.set("NOOFCAL", null);
                }else{
                    calrow.set("NOOFCAL", f.getCalLicenseCount());  //No I18N
                }
                licenseDO.addRow(calrow);
          }
        }else if("User".equals(trackBy)){
        	/** Delete usage references related to other licence type **/
                    Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                   ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"),resourceRow.get("RESOURCEID"),QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                
                /** Update NoOfUsers for UserLicence **/
            Row userLicenses = null;
            // The UserLicenses row is created if missing. NOOFUSERS is left unchanged when the
            // form has no user count.
            if( licenseDO.containsTable("UserLicenses")) {
                userLicenses = licenseDO.getFirstRow("UserLicenses"); //No I18N
            }
            else {
                userLicenses = new Row("UserLicenses"); //No I18N
            }
            userLicenses.set("LICENSEID", resourceRow.get("RESOURCEID"));
            if(f.getNoOfUsersAllowed() != null){
                userLicenses.set("NOOFUSERS", f.getNoOfUsersAllowed() );
            }
            if(licenseDO.containsTable("UserLicenses")) {
                licenseDO.updateRow(userLicenses);
            }
            else {
                licenseDO.addRow(userLicenses);
            } 
            // Delete associated users then reallocate
            if(updateNullValue){
                List<Long> associatedLicenses = getAllRelatedLicenses((Long) resourceRow.get("RESOURCEID"));
                cri = new Criteria(Column.getColumn("UserLicenseUsageInfo","LICENSEID"), associatedLicenses.toArray(), QueryConstants.IN);
                ResourcesUtil.getInstance().delete(cri);
                if( f.getAllocateToUser() != null ){
                    for(Long tmpLicenseId : associatedLicenses){
                        for(Long unlicensedUser : f.getAllocateToUser()){
                            Row uluserRow = new Row("UserLicenseUsageInfo");
                            uluserRow.set("LICENSEID", tmpLicenseId);
                            uluserRow.set("USERID", unlicensedUser);
                            licenseDO.addRow(uluserRow);
                        }
                    }
                }
            }
        }else if ( (swlicensetyperow.get("ISNODELOCKED") != null) && (Boolean) swlicensetyperow.get("ISNODELOCKED")){
            // The node-locked path requires a ComponentDefinitionSoftware row in licenseDO.
            Long softwareId = (Long) compsw.get("SOFTWAREID");
            
            /** Delete usage references related to other licence type **/
            Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
            cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
             cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cri);
            
            // The site and access checks run before any node-locked row is written.
            if(f.getAllocateToWorkstation() != null && f.getAllocateToWorkstation() > 0)
            {
                Long siteTest = f.getSite();
                if(siteTest != null && siteTest > 0){
                    Long resSite = AssetUtil.getInstance().getResourceSite(f.getAllocateToWorkstation());
                    if(!(siteTest.equals(resSite))){
                        throw new Exception("Unauthorized asset access");
                    }
                }
                if( ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), f.getAllocateToWorkstation()) ){
                    throw new Exception("Unauthorized asset access");
                }
                if(licenseDO.containsTable("NodeLockedLicenses")) {
                    Row node = licenseDO.getFirstRow("NodeLockedLicenses"); //No I18N
                    Long wsId = (Long) node.get("WORKSTATIONID");
                
                        node.set("LICENSEID", resourceRow.get("RESOURCEID"));
                        node.set("WORKSTATIONID", f.getAllocateToWorkstation());
                        // A "-" OS name or host id means the value is read from the workstation
                        // itself.
                        node.set("OSNAME", ("-".equals(f.getOSName()) ? CommonAssetUtil.getInstance().getOSName( f.getAllocateToWorkstation()) : f.getOSName()));
                        node.set("HOSTID", ("-".equals(f.getHostID()) ? CommonAssetUtil.getInstance().getMACAddress(f.getAllocateToWorkstation()) : f.getHostID()) );
                        licenseDO.updateRow(node);
                    // When the node-locked workstation changes, existing allocations are released
                    // before allocating to the new one. For the same workstation it is only
                    // allocated again.
                    if( wsId != null && (wsId.longValue()) != (f.getAllocateToWorkstation().longValue()) ){
                        new SoftwareLicenseFactory().deAllocateLicenses((Long)resourceRow.get("RESOURCEID"));
                        allocateSoftwareLicense(f.getAllocateToWorkstation(),softwareId,(Long) resourceRow.get("RESOURCEID"));
                    }
                    else{
                        allocateSoftwareLicense(f.getAllocateToWorkstation(),softwareId,(Long) resourceRow.get("RESOURCEID"));
                    }
                }
                else if( f.getAllocateToWorkstation() > 0 ){
                    Row node = new Row("NodeLockedLicenses"); //No I18N
                    node.set("LICENSEID", resourceRow.get("RESOURCEID"));
                    node.set("WORKSTATIONID", f.getAllocateToWorkstation());
                    node.set("OSNAME", ("-".equals(f.getOSName()) ? CommonAssetUtil.getInstance().getOSName( f.getAllocateToWorkstation()) : f.getOSName()));
                    node.set("HOSTID", ("-".equals(f.getHostID()) ? CommonAssetUtil.getInstance().getMACAddress(f.getAllocateToWorkstation()) : f.getHostID()) );
                    licenseDO.addRow(node);
                    allocateSoftwareLicense(f.getAllocateToWorkstation(),softwareId,(Long) resourceRow.get("RESOURCEID"));
                }
            }else if(updateNullValue){
                // The node-locked row is kept with no workstation, and its allocations are
                // released.
                if(licenseDO.containsTable("NodeLockedLicenses")) {
                    Row node = licenseDO.getFirstRow("NodeLockedLicenses"); //No I18N
                    Long licId = (Long) node.get("LICENSEID");
                    node.set("WORKSTATIONID",null);
                    licenseDO.updateRow(node);
                    new SoftwareLicenseFactory().deAllocateLicenses(licId);
                }
            }
        }else{
            	
                   // Other license types keep none of the type-specific usage rows.
                   Criteria cri = new Criteria(Column.getColumn("ClientAccessLicense","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("ServerCALInfo","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                   ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("NodeLockedLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
                    cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(cri);
        }
        Map downgradeSoftwares = f.getDowngradeSoftwares();
        // Downgrade mappings are applied only to licenses that are not themselves downgrades.
        if(!"downgrade".equals(f.getLicenseCategory())){
            if( downgradeSoftwares != null && downgradeSoftwares.size() > 0 ){
                new SoftwareLicenseFactory().handleStandardDowngradeLicenses(f, licenseDO, downgradeSoftwares, true);
            }
        }
        // licenseDO is replaced with the result of this save, and the final save below stores that
        // object.
        licenseDO = ResourcesUtil.getInstance().update(licenseDO);
        
        // The downgrade ids are read after the first save. The bulk updates below copy dates,
        // vendor, status, option, installation count and user count straight to the database,
        // outside licenseDO.
        List<Long> downgradeLicenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds((Long) resourceRow.get("RESOURCEID"));
        if(downgradeLicenses != null){
            UpdateQuery query = new UpdateQueryImpl("Resources");
            Criteria cri = new Criteria(Column.getColumn("Resources","RESOURCEID"), downgradeLicenses.toArray(), QueryConstants.IN);
            query.setCriteria(cri);
            query.setUpdateColumn("ACQUISITIONDATE", (Long) resourceRow.get("ACQUISITIONDATE"));
            query.setUpdateColumn("EXPIRYDATE", (Long) resourceRow.get("EXPIRYDATE"));
            query.setUpdateColumn("VENDORID", (Long) resourceRow.get("VENDORID"));
            DataAccessUtil.getInstance().update(query);
            query = new UpdateQueryImpl("SoftwareLicenses");
            cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"), downgradeLicenses.toArray(), QueryConstants.IN);
            query.setCriteria(cri);
            Long expiryDateInLong = (Long) resourceRow.get("EXPIRYDATE");
            // This applies the same status rule as the parent license. Without an expiry date
            // STATUSID is left unchanged.
            if( expiryDateInLong != null && expiryDateInLong > 0){
                if( System.currentTimeMillis() > expiryDateInLong ){
                    query.setUpdateColumn("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
                }
                else{
                    query.setUpdateColumn("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Active"));
                }
            }
            if( swLicenseRow != null ){
                query.setUpdateColumn("LICENSEOPTIONID", (Long)swLicenseRow.get("LICENSEOPTIONID"));
            }
            if("Multiple".equals(swInstallationType) && f.getInstallationCount() != null){
              query.setUpdateColumn("INSTALLATIONSCOUNT", f.getInstallationCount());
            }
            DataAccessUtil.getInstance().update(query);
            if("User".equals(trackBy) && f.getNoOfUsersAllowed() != null){
                query = new UpdateQueryImpl("UserLicenses");
                cri = new Criteria(Column.getColumn("UserLicenses","LICENSEID"), downgradeLicenses.toArray(), QueryConstants.IN);
                query.setCriteria(cri);
                query.setUpdateColumn("NOOFUSERS", f.getNoOfUsersAllowed());
                DataAccessUtil.getInstance().update(query);
            }
        }
        
        ResourcesUtil.getInstance().update(licenseDO);
        
        // Returns the SOFTWAREID of the SoftwareList row, or null when licenseDO has no
        // SoftwareList table.
        return swId;
    }

	
}
