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
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationServiceUtil {

    private Logger logger = Logger.getLogger(NotificationServiceUtil.class.getName());
    
    /**
     * Sums the license counts of one software, optionally for one site, under the keys "PURCHASED"
     * and "AVAILABLE". A PURCHASED value of -1 means an "Unlimited" installation type was found.
     * When isSoftware is false, componentId is first mapped to a software id through
     * getSoftwareId.
     */
    private Map<String,Long> getPurchasedAndAvailableCount(Long siteId, Long componentId, boolean isSoftware) throws Exception{
        Map data = new LinkedHashMap();
        Long softwareId = null;
        Long purchased = 0L;
        Long available = 0L;
        if(isSoftware){
            softwareId = componentId;
        }
        else {
            softwareId = getSoftwareId(componentId);
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] resId = {"RESOURCEID"};
        Join join1 = new Join("SoftwareLicenses", "Resources", resId, resId , 1);
        sql.addJoin(join1);
        String[] licenseTypeId = {"LICENSETYPEID"};
        Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId , 1);
        sql.addJoin(join2);
        String[] installationTypeId = {"INSTALLATIONTYPEID"};
        Join join3 = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId , 1);
        sql.addJoin(join3);
        String[] trackById = {"TRACKBYID"};
        Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById , 1);
        sql.addJoin(trackBy);
        String[] compId = {"COMPONENTID"};
        Join join4 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId , 1);
        sql.addJoin(join4);
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        // Site filter: a positive id keeps only that site, and -1 keeps only resources whose
        // SITEID is null. Any other value, including null, adds no site filter.
        if(siteId != null && siteId > 0){
            cri = cri.and(Column.getColumn("Resources", "SITEID"), siteId, 0);
        }
        else if(siteId != null && siteId == -1){
            cri = cri.and(Column.getColumn("Resources", "SITEID"), null, 0);
        }
        // Only licenses not tracked by "CAL", not disposed and not downgrade licenses are counted.
        cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"),"CAL", 1);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.FALSE, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "INSTALLATIONTYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInstallationTypes", "NAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        // When no license matched, the table is absent and both counts stay 0.
        if (dObj.containsTable("Resources")) {
            // A single matching license of the "Unlimited" type skips the sum, so PURCHASED
            // becomes -1 and AVAILABLE stays 0.
            Row insType = dObj.getRow("SoftwareInstallationTypes", new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", 0));
            if (insType == null) {
                for (Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) {
                    Row row = (Row) it.next();
                    Long liceInstallCount = (Long) row.get("INSTALLATIONSCOUNT");
                    Long liceAllocated = (Long) row.get("ALLOCATED");
                    // A null INSTALLATIONSCOUNT adds nothing, and a row counts toward availability
                    // only when both values are set. Example: (10 installs, 4 allocated) and (5,
                    // null) give PURCHASED 15 and AVAILABLE 6. AVAILABLE goes negative when a
                    // license has more allocated than installed.
                    if (liceInstallCount != null)
                        purchased = purchased + liceInstallCount;
                    if (liceInstallCount != null && liceAllocated != null) {
                        available = available + (liceInstallCount - liceAllocated);
                    }
                }
                data.put("PURCHASED", purchased);
                data.put("AVAILABLE", available);
            } else {
                data.put("PURCHASED", -1L);
                data.put("AVAILABLE", available);
            }
        } else {
            data.put("PURCHASED", purchased);
            data.put("AVAILABLE", available);
        }
        return data;
    }
    
    /**
     * Returns the first SWUsageInfo row at operation index 3 whose SOFTWAREINFOID matches
     * swInfoRow. Returns null when none matches or on any exception, which is logged.
     */
    public Row getSoftwareUsageInformation(Row swInfoRow, List operations){
        try {
            Long swInfoId = (Long) swInfoRow.get("SOFTWAREINFOID");

            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = (Row) actinfo.getValue();
                if (involvedRow.getOperationIndex() == 3) {
                    String involvedTable = involvedRow.getOriginalTableName();
                    if ("SWUsageInfo".equals(involvedTable)) {
                        Long usageSwInfoID = (Long) involvedRow.getLong("SOFTWAREINFOID");
                        // The longValue comparison avoids comparing Long objects by identity. A
                        // null id on either side throws and ends in the null return.
                        if (usageSwInfoID.longValue() == swInfoId.longValue()) {
                            return involvedRow;
                        }
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            logger.log(Level.SEVERE, "Error while getting software usage information : {0} {1}", new Object[]{exp.getMessage(),exp});
        }
        return null;
    }
    
    /**
     * Records the detach from a purchase order as one PRHistory row plus one PRHistoryDiff row,
     * stored by a single add. Exceptions are printed and swallowed, so callers never see a
     * failure.
     */
    public void updatePurchaseRequestHistory(Row involvedRow) throws Exception{
        try {
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
            Row prhistory = new Row("PRHistory");
            prhistory.set("REQUESTID", involvedRow.get("REQUESTID"));
            prhistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
            prhistory.set("OPERATIONTIME", System.currentTimeMillis());
            prhistory.set("COMMENTS", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.history.detached.frompo", new Long[] {(Long)involvedRow.getLong("PURCHASEORDERID")}));
            dObj.addRow(prhistory);
            Row prhistorydiff = new Row("PRHistoryDiff");
            // The diff row is linked by the HISTORYID held on the history row, and both rows go
            // into the same DataObject.
            prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
            prhistorydiff.set("COLUMNNAME", "PURCHASEORDERID");
            prhistorydiff.set("CURRENT_VALUE", involvedRow.get("PURCHASEORDERID"));
            prhistorydiff.set("OPERATION", "R");
            prhistorydiff.set("RELATIVECOLUMN", "POCUSTOMID");
            prhistorydiff.set("RELATIVECOLUMN_VALUE", getPOCustomID((Long) involvedRow.get("PURCHASEORDERID")));
            dObj.addRow(prhistorydiff);
            ResourcesUtil.getInstance().getPersistenceLite().add(dObj);
        } catch(Exception exp) {
            exp.printStackTrace();
        }
    }
    
    /**
     * Returns the POCUSTOMID of the purchase order, or null when no order has that id.
     */
    private String getPOCustomID(Long purchaseOrderId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
        query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
        query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));
        DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get(query);
        if(dObject.containsTable("PurchaseOrder")) {
            return (String)dObject.getFirstRow("PurchaseOrder").get("POCUSTOMID");
        }
        return null;
    }
    
    /**
     * Only ColumnAliases rows of PurchaseQuotes are handled. The column name is lowercased to
     * match the alias that updateFrameworkCache registers.
     */
    public void updateAdditionalFieldsInListview(Row deletedRow) throws Exception {
        if ("ColumnAliases".equals(deletedRow.getTableName())) {
            Row row = null;
            String tableName = (String) deletedRow.get("TABLENAME");
            if("PurchaseQuotes".equals(tableName)) {
                AQBManager.getInstance().removeColumn("quotes", "udf_fields", ((String) deletedRow.get("COLUMNNAME")).toLowerCase());
            }
            
        }
    }
    
    public void updateFrameworkCache(Row deletedRow) throws Exception {
    }
    
    /**
     * Keeps the udf_fields columns of the query builder module in step with ColumnAliases. One row
     * is appended. With several rows, every existing udf column is removed first and the full set
     * is added again. All exceptions are printed and swallowed.
     */
    public void updateFrameworkCache(DataObject dObj) throws Exception {
        try {
            Row row = null;
            // The module is picked from the first row's TABLENAME, and every row is treated as
            // belonging to that same table.
            String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
            if("PurchaseRequest_Fields".equals(tableName) || "PurchaseQuotes".equals(tableName)) {
                String moduleName = "PurchaseRequest_Fields".equals(tableName) ? "purchaseRequest" : "quotes";
                List addedColumns = new ArrayList();
                if(dObj.size("ColumnAliases") == 1) {
                    row = dObj.getFirstRow("ColumnAliases");
                    ColumnDetails colObj = new ColumnDetails();
                    colObj.name = (String)row.get("COLUMNNAME");
                    colObj.alias = colObj.name.toLowerCase();
                    colObj.displayname = (String)row.get("ALIASNAME");
                    colObj.inputField = colObj.alias;
		    // An ADMINLABEL containing "Date" (case-sensitive) makes the column a date column. A
		    // null ADMINLABEL throws and is swallowed below.
		    if (row.get("ADMINLABEL").toString().indexOf("Date") >= 0) {
                        colObj.type = "date";
                    }
                    addedColumns.add(colObj);
                }
                else {
                    TableDetails tableObj  = (TableDetails) ((AQBManager.getInstance().getModuleDetails(moduleName)).tableDetails).get("udf_fields");
                    if(tableObj.columns != null) {
                        ColumnDetails columnObj = null;
                        // The keys are copied first, so removals made by removeColumn cannot
                        // disturb this iteration.
                        LinkedHashMap new_hash_map = new LinkedHashMap();
                        new_hash_map.putAll(tableObj.columns);
                        Iterator itr = new_hash_map.keySet().iterator();
                        while(itr.hasNext()) {
                            AQBManager.getInstance().removeColumn(moduleName, "udf_fields", (String)itr.next());
                        }
                    }
                    for (Iterator it = dObj.getRows("ColumnAliases"); it.hasNext();) {
                        row = (Row) it.next();
                        ColumnDetails colObj = new ColumnDetails();
                        colObj.name = (String) row.get("COLUMNNAME");
                        colObj.alias = colObj.name.toLowerCase();
                        colObj.displayname = (String) row.get("ALIASNAME");
                        colObj.inputField = colObj.alias;
                        if (row.get("ADMINLABEL").toString().indexOf("Date") >= 0) {
                            colObj.type = "date";
                        }
                        addedColumns.add(colObj);
                    }
                }
                if(addedColumns.size() > 0) {
                    AQBManager.getInstance().addNewColumn(moduleName, "udf_fields", addedColumns);
                }
                
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For a single-row PurchaseRequest_Fields change, the stored aliases are loaded first so the
     * map holds the full column set. Rows in dObj then override entries by COLUMNNAME. In every
     * other case, dObj alone is taken as the full set.
     */
    public void updateAdditionalFieldsInListview(DataObject dObj) throws Exception {
        Row row = null;
        String tableName = (String) dObj.getFirstRow("ColumnAliases").get("TABLENAME");
        HashMap<String, String> latestColumns = new LinkedHashMap<String, String>(dObj.size("ColumnAliases"));
        if ("PurchaseRequest_Fields".equals(tableName) && dObj.size("ColumnAliases") == 1) {
            DataObject existingDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            for (Iterator it = existingDO.getRows("ColumnAliases"); it.hasNext();) {
                row = (Row) it.next();
                latestColumns.put((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"));
            }
        }
        for (Iterator it = dObj.getRows("ColumnAliases"); it.hasNext();) {
            row = (Row) it.next();
            latestColumns.put((String) row.get("COLUMNNAME"), (String) row.get("ALIASNAME"));
        }
        updateModifiedColumns(tableName, latestColumns);
    }

    /**
     * Reconciles the FlexiColumn rows of every FlexiTable with this name against latestColumns.
     * Listed columns get their display name refreshed, and unlisted ones are deleted. Names with
     * no existing column are added as hidden columns. Everything is written by the single update
     * at the end.
     */
    private void updateModifiedColumns(String tableName, HashMap<String, String> latestColumns) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("FlexiTable"));
        String[] flexiTableId = {"FLEXITABLEID"};
        Join column = new Join("FlexiTable", "FlexiColumn", flexiTableId, flexiTableId , 1);
        sql.addJoin(column);
        Criteria cri = new Criteria(Column.getColumn("FlexiTable", "NAME"), tableName, 0, false);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("FlexiTable", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiTable", "VIEWID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXICOLUMNID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "FLEXITABLEID"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "NAME"));
        sql.addSelectColumn(Column.getColumn("FlexiColumn", "DISPLAYNAME"));
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        if (dObj.containsTable("FlexiTable")) {
           Long tableId = null;
           Long viewId = null;
           String columnName = null;
           String displayName = null;
           Row row = null;

           ArrayList<String> updatedColumns = new ArrayList<String>();
           for (Iterator it = dObj.getRows("FlexiTable"); it.hasNext();) {
              row = (Row) it.next();
              tableId = (Long) row.get("FLEXITABLEID");
              viewId = (Long) row.get("VIEWID");
              cri = new Criteria(Column.getColumn("FlexiColumn", "FLEXITABLEID"), tableId, 0);
              for (Iterator itObj = dObj.getRows("FlexiColumn", cri); itObj.hasNext();) {
                 row = (Row) itObj.next();
                 columnName = (String) row.get("NAME");
                 displayName = (String) row.get("DISPLAYNAME");
                 if (latestColumns != null && latestColumns.containsKey(columnName) && (!latestColumns.get(columnName).toString().equals(displayName))) {
                     row.set("DISPLAYNAME", latestColumns.get(columnName));
                     dObj.updateRow(row);
                     if (!updatedColumns.contains(columnName)) {
                         updatedColumns.add(columnName);
                     }
                 } else if (latestColumns != null && latestColumns.containsKey(columnName)) {
                     if (!updatedColumns.contains(columnName)) {
                         updatedColumns.add(columnName);
                     }
                 } else {
                     dObj.deleteRow(row);
                 }
              }
           }

           // latestColumns, which is the caller's map, is reduced here to the names that no
           // matching table already has. Those names are added to every table.
           for (String name : updatedColumns) {
               latestColumns.remove(name);
           }

           if (latestColumns != null && latestColumns.size() > 0) {
              // viewId is the one from the last FlexiTable row iterated above, and it is used for
              // every table.
              ArrayList<Long> personalizedUsers = getPersonalizedUsers(viewId);
              for (Iterator it = dObj.getRows("FlexiTable"); it.hasNext();) {
                 row = (Row) it.next();
                 tableId = (Long) row.get("FLEXITABLEID");
                 for (Iterator itr = latestColumns.keySet().iterator(); itr.hasNext();) {
                      columnName = (String) itr.next();
                      displayName = latestColumns.get(columnName);
                      Row rowObj = new Row("FlexiColumn");
                     rowObj.set("FLEXITABLEID", tableId);
                      rowObj.set("NAME", columnName);
                      rowObj.set("DISPLAYNAME", displayName);
                      // A column name containing upper-case "DATE" is flagged as a date column and
                      // made non-searchable.
                      if (columnName.indexOf("DATE") >=0) {
                          rowObj.set("SEARCHABLE", Boolean.FALSE);
                          rowObj.set("ISDATECOLUMN", Boolean.TRUE);
                      }
                      rowObj.set("ISVISIBLE", Boolean.FALSE);
                      dObj.addRow(rowObj);
                      // A null list means no user has DisplayColumnDetails for the view, so no
                      // personalized entries are added.
                      if (personalizedUsers != null) {
                          for (Long personalizedUserId : personalizedUsers) {
                              addToPersonalizedColumn(dObj, rowObj, viewId, personalizedUserId, columnName, displayName);
                          }
                      }
                  }
               }
           }
           ResourcesUtil.getInstance().update(dObj);
        }
    }
    
    /**
     * Returns one USERID per user with DisplayColumnDetails rows for the view, using the group by.
     * Returns null when there are none.
     */
    private ArrayList getPersonalizedUsers(Long viewId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DisplayColumnDetails"));
        Column userColumn = Column.getColumn("DisplayColumnDetails", "USERID");
        sql.addSelectColumn(userColumn);
        Column column = Column.getColumn("DisplayColumnDetails", "PKCOLUMNID").maximum();
        column.setColumnName("PKCOLUMNID");
        column.setColumnAlias("PKCOLUMNID");
        column.setTableAlias("DisplayColumnDetails");
        sql.setCriteria(new Criteria(Column.getColumn("DisplayColumnDetails", "VIEWID"), viewId, 0));
        sql.addSelectColumn(column);
        sql.addGroupByColumn(userColumn);
        DataObject dObj =  ResourcesUtil.getInstance().getPersistenceLite().get(sql);
        ArrayList usersList = null;
        if(dObj.containsTable("DisplayColumnDetails")) {
            usersList = new ArrayList(dObj.size("DisplayColumnDetails"));
            for(Iterator it = dObj.getRows("DisplayColumnDetails"); it.hasNext();){
                usersList.add(((Row) it.next()).get("USERID"));
            }
        }
        return usersList;
    }
    
    private void addToPersonalizedColumn(DataObject dObj ,Row rowObj, Long viewId, Long userId, String columnName, String displayName) throws Exception {
        Row row = new Row("DisplayColumnDetails");
        row.set("VIEWID", viewId);
        row.set("USERID", userId);
        // COLUMNID comes from the new FlexiColumn row in the same DataObject, so both rows are
        // written together.
        row.set("COLUMNID", rowObj.get("FLEXICOLUMNID"));
        row.set("ISVISIBLE", Boolean.FALSE);
        dObj.addRow(row);
    }
    
    /**
     * True unless the workstation is in the expired computers list.
     */
    public Boolean isActiveComputer(Long workstationId) throws Exception{
        return !ComplianceCalculationUtil.getInstance().getExpiredComputersList().contains(workstationId);
    }
    /**
     * If any operation at index 2 involves WorkOrderStates, the tech timer is stopped for every
     * WorkOrderStates row in dObj that has a STATUSID. The row iterator is created once, so the
     * first matching operation drains it and later matches do nothing.
     */
    public void techTimerUpdate(DataObject dObj) throws Exception{
        List operations = dObj.getOperations();
        Iterator iter = dObj.getRows("WorkOrderStates");
        for (Object obj : operations) {
            ActionInfo actinfo = (ActionInfo) obj;
            Row involvedRow = (Row) actinfo.getValue();
            if (involvedRow.getOperationIndex() == 2) {
                String involvedTable = involvedRow.getOriginalTableName();
                if (involvedTable.equals("WorkOrderStates")) {
                     // The bridge is loaded by class name through reflection. Failure to load it
                     // throws out of this method.
                     AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                     while(iter.hasNext()) {
                                Row workorderStatesRow=(Row)iter.next();
                                Long statusId = (Long) workorderStatesRow.get("STATUSID");
                                if(statusId!=null){
                                    Long reqId = (Long)workorderStatesRow.get("WORKORDERID");
                                    sdpBridge.stopTechMarkTimer(reqId,statusId);
                                }
                    }
                }
            }
        }
    }
}
