package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {

    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

    /*
     * @param licenseOption: if the license option is "Per Seat - device", then
     * wsList should consist of workstation IDs else if the license option is
     * "Per Seat - User", then wsList should consist of User IDs
     */
    public void allocateCAL(Long licenseId, Long softwareId, Long avaiableCAL, String[] wsList, Long licenseOption) throws Exception {
        // Replaces the license's CAL usage rows in one transaction. A non-empty wsList reallocates
        // the license, and a null or empty wsList only clears it. Every delete, add and ALLOCATED
        // update commits together, and any exception undoes all of them.
        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DataObject swProductDO = ResourcesUtil.getInstance().constructDataObject();
            // When the license belongs to a site (a value above zero), every device being
            // allocated must belong to the same site.
            Long siteCheck = AssetUtil.getInstance().getResourceSite(licenseId);
            UpdateQuery query;
            int newIns = 0;
            // Existing usages are deleted before new rows are built, so the new list replaces the
            // old allocation rather than adding to it.
            if (wsList != null && wsList.length > 0) {
                Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
                HashSet<String> installedList=new HashSet<String>();
                int otherIns = 0;
                String licOptName = null;
                // With restricted access, only usages on workstations the current user may access
                // are replaced. The rest are kept and counted in otherIns.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    try{
                        String licOptId = null;
                        SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
                        licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
                        Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
                        licSql.setCriteria(licCri);
                        DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                        if(licDob.containsTable("SoftwareLicenses")){
                            Row licRow = licDob.getFirstRow("SoftwareLicenses");
                            licOptId = licRow.get("LICENSEOPTIONID").toString();
                            if(licOptId!= null){
                                licOptName=new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
                            }
                        }
                    }catch(Exception e){
                        logger.log(Level.INFO, "Error while fetching license option name: {0}", new Object[]{e});
                    }
                    // Only these option names store a WORKSTATIONID, so only they are filtered per
                    // workstation.
                    if(licOptName!=null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                        SelectQuery calSql=new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
                        calSql.setCriteria(cri);
                        DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                        if(calDob.containsTable("CALUsageInfo")){
                            Iterator calIt = calDob.getRows("CALUsageInfo");
                            while(calIt.hasNext()){
                                Row row = (Row)calIt.next();
                                String installedWs=row.get("WORKSTATIONID").toString();
                                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(installedWs))){
                                    installedList.add(installedWs);
                                }else{
                                    otherIns++;
                                }
                            }
                            // Nothing is deleted when none of the stored workstations are
                            // accessible to the user.
                            if(installedList!=null && installedList.size()>0){
                                String[] installedStr= new String[installedList.size()];
                                int j=0;
                                for(String ele:installedList){
                                    installedStr[j++]=ele;
                                }
                                // Only the usages of workstations the user may access are removed
                                Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), installedStr, 8));
                                ResourcesUtil.getInstance().delete(calCri);
                            }
                        }
                    }else{
                        ResourcesUtil.getInstance().delete(cri);
                    }
                } else {
                    ResourcesUtil.getInstance().delete(cri);
                }
                boolean licenseAssigned = false;
                List workstationList = new ArrayList();
                // Entries may be "workstationId,clientSoftwareId". For "1201,55", 1201 maps to 55.
                // An entry without a comma leaves CLIENTSOFTWAREID null.
                Map wsswmap = new LinkedHashMap();       // Mapping between the workstation id and the software id
                for (int i = 0; i < wsList.length; i++) {
                    String wsId = wsList[i];
                    if (wsId.indexOf(",") >= 0) {
                        String[] tempIds = wsId.split(",");
                        wsswmap.put(Long.valueOf(tempIds[0]), Long.valueOf(tempIds[1]));
                    }
                    // A non-numeric ID throws here, which rolls back the deletions above.
                    workstationList.add(Long.valueOf(wsList[i].split(",")[0]));
                }
                newIns=workstationList.size();
                // The option name decides whether the IDs are user IDs or workstation IDs.
                String calLicenseOption = (String) DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID"), licenseOption, 0)).getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");

                // At most avaiableCAL rows are added, taken in the order given. A zero or negative
                // count adds none.
                for (int i = 0; i < avaiableCAL && workstationList.size() > 0; i++) {
                    Long wsId = (Long) workstationList.get(0);
                    Row calusage = new Row("CALUsageInfo");
                    calusage.set("SOFTWAREID", softwareId);
                    calusage.set("LICENSEID", licenseId);
                    calusage.set("CLIENTSOFTWAREID", (Long) wsswmap.get(wsId));
                    // For "Per Seat - User", the ID is stored as USERID, and the site and access
                    // checks are not applied.
                    if ("Per Seat - User".equals(calLicenseOption)) {
                        calusage.set("USERID", wsId);
                    } else {
                        // A device from another site aborts the whole call, including the rows
                        // already built.
                        if (siteCheck != null && siteCheck > 0) {
                            Long resSite = AssetUtil.getInstance().getResourceSite(wsId);
                            if (!(siteCheck.equals(resSite))) {
                                throw new Exception("Unauthorized asset access");
                            }
                        }
                        // Every device being allocated must be accessible to the current user,
                        // otherwise the call aborts.
                        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                            if (!(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), wsId))) {
                                throw new Exception("Unauthorized asset access");
                            }
                        }
                        calusage.set("WORKSTATIONID", wsId);
                    }
                    swProductDO.addRow(calusage);
                    licenseAssigned = true;
                    // Removing the head moves the next ID to index 0 for the following pass.
                    workstationList.remove(0);
                    if (workstationList.size() == 0) {
                        break;
                    }
                }
                // ALLOCATED is only rewritten when at least one row was added.
                if (licenseAssigned) {
                    swProductDO = ResourcesUtil.getInstance().add(swProductDO);
                    query = new UpdateQueryImpl("SoftwareLicenses");
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                        if(licOptName!=null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                            // Usages the user could not see were kept, so they are included in the
                            // count. For example, 2 kept plus 3 new gives 5.
                            query.setUpdateColumn("ALLOCATED", otherIns+newIns);
                        }else{
                            query.setUpdateColumn("ALLOCATED", newIns);
                        }
                    } else {
                        query.setUpdateColumn("ALLOCATED", newIns);
                    }
                    query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
                    ResourcesUtil.getInstance().update(query);
                }
            } else {
                Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
                HashSet<String> installedList=new HashSet<String>();
                int otherIns = 0;
                int totalIns = 0;
                String licOptName = null;
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    try{
                    String licOptId = null;
                    SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
                    licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
                    licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
                    Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
                    licSql.setCriteria(licCri);
                    DataObject licDob = DataAccessUtil.getInstance().get(licSql);
                    if(licDob.containsTable("SoftwareLicenses")){
                        Row licRow = licDob.getFirstRow("SoftwareLicenses");
                        licOptId = licRow.get("LICENSEOPTIONID").toString();
                        if(licOptId!= null){
                            licOptName=new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));}
                        }
                    }catch(Exception e){
                        logger.log(Level.INFO, "Error while fetching license option name: {0}", new Object[]{e});
                    }
                    if(licOptName!=null && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))){
                        SelectQuery calSql=new SelectQueryImpl(Table.getTable("CALUsageInfo"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
                        calSql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
                        calSql.setCriteria(cri);
                        DataObject calDob=DataAccessUtil.getInstance().get(calSql);
                        if(calDob.containsTable("CALUsageInfo")){
                            Iterator calIt = calDob.getRows("CALUsageInfo");
                            while(calIt.hasNext()){
                                Row row = (Row)calIt.next();
                                String installedWs=row.get("WORKSTATIONID").toString();
                                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),Long.parseLong(installedWs))){
                                    installedList.add(installedWs);
                                }else{
                                    otherIns++;
                                }
                            }
                            if(installedList!=null && installedList.size()>0){
                                String[] installedStr= new String[installedList.size()];
                                int j=0;
                                for(String ele:installedList){
                                    installedStr[j++]=ele;
                                }
                                // Only the usages of workstations the user may access are removed
                                Criteria calCri = cri.and(new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), installedStr, 8));
                                ResourcesUtil.getInstance().delete(calCri);
                            }
                        }
                        // After clearing, only the usages hidden from this user remain, so
                        // ALLOCATED equals their count. Otherwise it becomes 0.
                        totalIns=otherIns;
                    }
                    else{
                        ResourcesUtil.getInstance().delete(cri);
                    }
                }
                else{
                    ResourcesUtil.getInstance().delete(cri);
                }
                query = new UpdateQueryImpl("SoftwareLicenses");
                query.setUpdateColumn("ALLOCATED",totalIns);
                query.setCriteria(new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0));
                ResourcesUtil.getInstance().update(query);
            }
            // The commit covers the deletions, the added rows and the ALLOCATED update together.
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception e) {
            // The exception is rethrown after rolling back, so callers still see the failure.
            AssetUtil.getInstance().rollback();
            throw e;
        }
    }
    
    /**
     * Loads the stored details of the form's license and passes them to the three-argument
     * overload with the flag set to true.
     */
    public Long updateLicenseDetails(SoftwareLicenseForm f) throws Exception {
        Long licenseId = f.getLicenseID();
        DataObject licenseDO = new SoftwareLicenseRepository().getLicenseDetails(licenseId);
        return updateLicenseDetails(f, licenseDO, true);
    }
}
