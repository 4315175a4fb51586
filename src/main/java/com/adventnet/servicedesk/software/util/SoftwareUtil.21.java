package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for merging a child software record into a parent software record. They cover
 * installations, product definitions, suite membership and attachments, plus lookups for upgrade
 * and downgrade links and site access.
 */
public class SoftwareUtil extends Repository {

    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

    /**
     * The child's installations are moved onto the parent, one workstation at a time, keeping
     * whatever the parent already has on that workstation.
     */
    private void updateSoftwareInfo(Long parentSwId, Long childSwId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
        Join swInfoJoin = new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1);
        sql.addJoin(swInfoJoin);

        Join resJoin = new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(resJoin);
        
        Join meteringDataJoin = new Join("SoftwareInfo", "SWMeteringData", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, 1);
        sql.addJoin(meteringDataJoin);
        
        sql.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "*"));
        sql.addSelectColumn(Column.getColumn("Resources", "*"));
        sql.addSelectColumn(Column.getColumn("SWMeteringData","SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SWMeteringData","SWMETERID"));

        // Rows for both software ids are fetched in one query and then split in memory by id.
        Criteria criteria
                = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), new Long[]{parentSwId, childSwId}, 8);
        sql.setCriteria(criteria);
        DataObject swDetails = DataAccessUtil.getInstance().get(sql);

        Row parentSwListRow = swDetails.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, 0));
        String parentSwName = (String) parentSwListRow.get("SOFTWARENAME");

        DataObject parentSwInfoRows = swDetails.getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), parentSwId, 0));
        Iterator childSwInfoIt = swDetails.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), childSwId, 0));
        
        while (childSwInfoIt.hasNext()) {
            Row childSwInfo = (Row) childSwInfoIt.next();

            Long childSwInfoWorkstationId = (Long) childSwInfo.get("WORKSTATIONID");
            
            swDetails.getRow("Resources", childSwInfo);
            DataObject toCheckIsAlreadyInstalled = parentSwInfoRows.getDataObject("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), childSwInfoWorkstationId, 0));
            // The parent has no installation on this workstation, so the child's installation is
            // reassigned to the parent through the update API. Otherwise the parent's installation
            // is kept and only its license and metering data are filled in from the child.
            if (!toCheckIsAlreadyInstalled.containsTable("SoftwareInfo")) 
            {
            	Long softwareInfoId = childSwInfo.getLong("SOFTWAREINFOID");

                String reqPath = "asset_computers/"+childSwInfoWorkstationId+"/softwares";

                JSONObject inputData = new JSONObject().put("software",new JSONObject().put("id",parentSwId));

                SDPAPIUtil.invokeUpdateAPI("software_installation", softwareInfoId, reqPath, inputData, SDPAPIUtil.getLoggedInUser(),true,false,false,false, null,false,false);
            } 
            else
            {
            	Row parentSwInfoRow = parentSwInfoRows.getRow("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), childSwInfoWorkstationId, 0));
                // The parent's license wins. The child's license is copied only when the parent
                // installation has none.
                if(parentSwInfoRow.get("LICENSEID")==null&&childSwInfo.get("LICENSEID")!=null)
                {
                	parentSwInfoRow.set("LICENSEID", (Long)childSwInfo.get("LICENSEID"));
                }
                swDetails.updateRow(parentSwInfoRow);
                Row childMeteringRow = swDetails.getRow("SWMeteringData",childSwInfo);
                // The child's metering row is re-pointed only when the parent installation has no
                // metering row of its own. This keeps at most one metering row per installation.
                if (swDetails.getRow("SWMeteringData",parentSwInfoRow) == null && childMeteringRow != null) {
                	childMeteringRow.set("SOFTWAREINFOID",parentSwInfoRow.getLong("SOFTWAREINFOID"));
					swDetails.updateRow(childMeteringRow);
				}
            }
            // The whole data object is written on every pass, so each workstation's changes are
            // saved before the next one is handled.
            DataAccessUtil.getInstance().update(swDetails);
        }
    }

    /**
     * Returns rows where the software is on either side of an upgrade link. The data object is
     * empty when there are none.
     */
    public DataObject getUpgradedToFromSoftwares(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UpgradeLicenses"));
        Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDFROM"), softwareId, 0);
        cri = cri.or(new Criteria(Column.getColumn("UpgradeLicenses", "UPGRADEDTO"), softwareId, 0));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("UpgradeLicenses", "*"));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns rows where the software is on either side of a downgrade link. The data object is
     * empty when there are none.
     */
    public DataObject getDowngradedToFromSoftwares(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
        Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareId, 0);
        cri = cri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareId, 0));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "*"));
        return DataAccessUtil.getInstance().get(sql);
    }

    private void updateComponentDefinitionSoftware(Long parentSwId, Long childSwId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), new Long[]{parentSwId, childSwId}, 8);
        sql.setCriteria(criteria);

        DataObject swDetails = DataAccessUtil.getInstance().get(sql);
        Row parentSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), parentSwId, 0));
        Row childSwRow = swDetails.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), childSwId, 0));

        if (parentSwRow != null && childSwRow != null) {
            Long childComponentId = childSwRow.getLong("COMPONENTID");
            Long parentComponentId = parentSwRow.getLong("COMPONENTID");
            String parentComponentName = AssetUtil.getInstance().getComponentName(parentComponentId);
            String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);
            // Merging is refused when both products already sit in the same purchase request or
            // purchase order. Repointing the child's lines there would leave that document holding
            // two lines for the parent product.
            if (isBothProductUnderSamePoOrPr(parentComponentId, childComponentId, "PRRequestedItems", "COMPONENTID", "REQUESTID")
                    || isBothProductUnderSamePoOrPr(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID", "PURCHASEORDERID")) {
                throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.software.reconcile.products.error.message"));
            }
            // Names are rewritten before the ids are moved because updateResourceName and the
            // ITEMNAME updates select rows by childComponentId. Once updateSoftwareId points those
            // rows at the parent component, the child id matches nothing and the names would stay
            // unchanged.
            updateResourceName(childComponentId, childComponentName, parentComponentName);
            updateSoftwareId(parentComponentId, childComponentId, "Resources", "COMPONENTID");
            updateComponentName(parentComponentName, childComponentId, "PRRequestedItems", "COMPONENTID", "ITEMNAME");
            updateSoftwareId(parentComponentId, childComponentId, "PRRequestedItems", "COMPONENTID");

            updateComponentName(parentComponentName, childComponentId, "PurchaseOrderItem", "COMPONENTID", "ITEMNAME");
            updateSoftwareId(parentComponentId, childComponentId, "PurchaseOrderItem", "COMPONENTID");
        } else if (parentSwRow == null && childSwRow != null) {
            Long childComponentId = childSwRow.getLong("COMPONENTID");
            String childComponentName = AssetUtil.getInstance().getComponentName(childComponentId);
            String parentComponentName = updateComponentName(parentSwId, childComponentId);
            updateResourceName(childComponentId, childComponentName, parentComponentName);
            updateComponentName(parentComponentName, childComponentId, "PRRequestedItems", "COMPONENTID", "ITEMNAME");
            updateComponentName(parentComponentName, childComponentId, "PurchaseOrderItem", "COMPONENTID", "ITEMNAME");
            childSwRow.set("SOFTWAREID", parentSwId);
            swDetails.updateRow(childSwRow);
        }
        ResourcesUtil.getInstance().update(swDetails);
    }

    private void updateResourceName(Long componentID, String childComponentName, String parentComponentName) throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));

        query.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), componentID, 0));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        if (dObj.containsTable("Resources")) {
            Iterator it = dObj.getRows("Resources");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String resourceName = row.getString("RESOURCENAME");
                // Only names starting with the child component name followed by " - ", " (upgrade)
                // - " or " (downgrade) - " are renamed. The first matching form wins, and all
                // other names are left as they are.
                if (resourceName.startsWith(childComponentName + " - ")) {
                    resourceName = resourceName.replace(childComponentName + " - ", parentComponentName + " - ");
                    row.set("RESOURCENAME", resourceName);
                    dObj.updateRow(row);
                } else if (resourceName.startsWith(childComponentName + " (upgrade) - ")) {
                    resourceName = resourceName.replace(childComponentName + " (upgrade) - ", parentComponentName + " (upgrade) - ");
                    row.set("RESOURCENAME", resourceName);
                    dObj.updateRow(row);
                } else if (resourceName.startsWith(childComponentName + " (downgrade) - ")) {
                    resourceName = resourceName.replace(childComponentName + " (downgrade) - ", parentComponentName + " (downgrade) - ");
                    row.set("RESOURCENAME", resourceName);
                    dObj.updateRow(row);
                }
            }
            ResourcesUtil.getInstance().update(dObj);
        }

    }

    /**
     * The child's product definition is renamed after the parent software, and the name that was
     * used is returned.
     */
    private String updateComponentName(Long parentSwId, Long componentId) throws Exception {
        String componentName = getSoftwareName(parentSwId);
        // This finds the first free name. If "Name" is taken, it tries "Name-1", "Name-2" and so
        // on. With "Name" and "Name-1" both in use, the component becomes "Name-2". If "Name" is
        // free, it is used unchanged.
        int i = 1;
        if (CommonAssetUtil.getInstance().getComponentID(componentName) != null) {
            while (CommonAssetUtil.getInstance().getComponentID(componentName + "-" + i) != null) {
                i++;
            }
            componentName = componentName + "-" + i;
        }
        UpdateQuery query = new UpdateQueryImpl("ComponentDefinition");
        query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0));
        query.setUpdateColumn("COMPONENTNAME", componentName);
        DataAccessUtil.getInstance().update(query);
        return componentName;
    }

    private void updateComponentName(String componentName, Long componentId, String tableName, String componentIDColumn, String componentNameColumn) throws Exception {

        try {
            UpdateQuery query = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, componentIDColumn), componentId, 0);
            query.setCriteria(criteria);
            query.setUpdateColumn(componentNameColumn, componentName);
            ResourcesUtil.getInstance().update(query);
        } catch (Exception e) {
            // The failure is logged with the table name and rethrown, so the caller's merge stops.
            logger.log(Level.SEVERE, "Exception while updating component Name in {0}", new Object[]{tableName});
            throw e;
        }
    }

    private void updateSuiteInstallation(Long parentSwId, Long childSwId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        DataObject dObject = CommonAssetUtil.getInstance().getSuiteDetails(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), new Long[]{parentSwId, childSwId}, 8));

        Row parentSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), parentSwId, 0));

        Row childSwIdRow = dObject.getRow("SuiteSoftwares", new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, 0));
        // If both are suite components, they must belong to the same suite. In that case the child
        // is dropped from the suite and the parent's membership stays. A child in a suite the
        // parent is not in has its membership moved to the parent. In all other cases nothing
        // changes.
        if (parentSwIdRow != null && childSwIdRow != null) {
            if (!parentSwIdRow.get("SUITESOFTWAREID").equals(childSwIdRow.get("SUITESOFTWAREID"))) {
                throw new Exception(bnd.getString("sdp.software.reconcile.twocomponentsoftware.error.message"));
            } else {
                Long suiteId = (Long) childSwIdRow.get("SUITESOFTWAREID");
                Long swComId = (Long) childSwIdRow.get("SOFTWAREID");
                SoftwareAPIUtil.getInstance().deleteComponentFromSuite(suiteId, new Long[]{swComId});
            }
        } else if (parentSwIdRow == null && childSwIdRow != null) {
            UpdateQuery query = new UpdateQueryImpl("SuiteSoftwares");
            query.setCriteria(new Criteria(Column.getColumn("SuiteSoftwares", "SOFTWAREID"), childSwId, 0));
            query.setUpdateColumn("SOFTWAREID", parentSwId);
            ResourcesUtil.getInstance().update(query);
        }
    }

    /**
     * A null installation id returns null without querying.
     */
    public Long getWsIdForSWInstallation(Long swinstallationID) throws Exception {
        if (swinstallationID != null) {
            return (Long) DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), swinstallationID, 0)).getFirstRow("SoftwareInfo").get("WORKSTATIONID");
        } else {
            return null;
        }

    }

    /**
     * Access is granted when restriction is off, or for a null site or -1. The value -2 requires
     * the "Resources not in any site" role. Positive ids are checked against the technician's site
     * mapping. Any other value, including 0 and negatives below -2, is refused.
     */
    public boolean isUserCanAccessSite(Long siteId) throws Exception {
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            return true;
        } else if (siteId == null) {
            return true;
        } else if (siteId == -1) {
            return true;
        } else if (siteId == -2 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            return true;
        } else if (siteId > 0 && TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every row holding childSwId in columnName is switched to parentSwId in one bulk update, even
     * if the parent already has a matching row.
     */
    private void updateSoftwareId(Long parentSwId, Long childSwId, String tableName, String columnName) throws Exception {
        try {
            UpdateQuery query = new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), childSwId, 0);
            query.setCriteria(criteria);
            query.setUpdateColumn(columnName, parentSwId);
            ResourcesUtil.getInstance().update(query);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating softwareId in {0}", new Object[]{tableName});
            throw e;
        }
    }

    private void updateSoftwareId(Long parentSwId, Long childSwId, String tableName, String columnName, String commonColumnName) throws Exception {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), new Long[]{parentSwId, childSwId}, 8));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);

            Criteria parentSwCriteria = new Criteria(Column.getColumn(tableName, columnName), parentSwId, 0);
            Criteria childSwCriteria = new Criteria(Column.getColumn(tableName, columnName), childSwId, 0);
            Iterator childSwRows = dObj.getRows(tableName, childSwCriteria);
            while (childSwRows.hasNext()) {
                Row childSwRow = (Row) childSwRows.next();
                // A child row moves to the parent only if the parent has no row with the same
                // commonColumnName value. Otherwise it is left in place so the parent never holds
                // two rows for one value. For example, if the child has rows with values 7 and 9
                // and the parent already has 7, only the 9 row is moved.
                Criteria parentSwCriteria1 = parentSwCriteria.and(new Criteria(Column.getColumn(tableName, commonColumnName), childSwRow.get(commonColumnName), 0));
                if (!dObj.getRows(tableName, parentSwCriteria1).hasNext()) {
                    childSwRow.set(columnName, parentSwId);
                    dObj.updateRow(childSwRow);
                }
            }
            ResourcesUtil.getInstance().update(dObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updating {0} Table for Software Reconcile", new Object[]{tableName});
            throw e;
        }
    }

    /**
     * The child software's attachments are attached to the parent software. A software with no
     * attachments is skipped.
     */
    private void updateSoftwareAttachments(Long parentSwId, Long childSwId) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/softwares/" + childSwId + "/attachments");
        JSONObject inputData = new JSONObject();
        JSONObject list_info = new JSONObject();
        // The listing asks for 50 rows, which matches the combined limit checked below.
        list_info.put("row_count", 50);
        inputData.put("list_info", list_info);
        APIRequest request = SDPAPIUtil.invokeListAPICall("attachment", inputData, navInfo, "/softwares/" + childSwId + "/attachments", null, userID, true, false, null, null, null, false);
        JSONObject childAttachmentOb= request.er.getResultJSON(EntityOperation.GET);
        
        if (!(childAttachmentOb.optJSONArray("attachments").isEmpty())) {
            SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            Long parentAttach=0L;
            JSONArray attachmentarray = childAttachmentOb.getJSONArray("attachments");
            ArrayList<Long> attachmentIds = new ArrayList<Long>();
            for (int j = 0; j < attachmentarray.length(); j++) {
                attachmentIds.add(attachmentarray.getJSONObject(j).getLong("id"));
            }
            //GET COUNT OF ATTACHMENT IN PARENT SOFTWARE
            String reqpath="/softwares/" + parentSwId + "/attachments/_total_count";
            APIRequest req=SDPAPIUtil.invokeConvenienceOperation("attachment", null, reqpath, EntityOperation.GET, null, userID, "_total_count", null, true, false, false, false,null,false);
            if(SDPAPIUtil.isAPICallSuccessfull(req)){
                JSONObject resultJson=req.result.getResultJSON(EntityOperation.GET);
                parentAttach=resultJson.getJSONObject("_total_count").getLong("attachments");
            }
            // The parent and child together may hold at most 50 attachments. For example, 45 + 6 =
            // 51 is rejected, while 44 + 6 = 50 is allowed. If the count call fails, parentAttach
            // stays 0 and only the child's count is checked.
            if(parentAttach+attachmentIds.size()>50L){
                logger.log(Level.SEVERE,"Software Attachments Limit Exceeded Parent Software attachment count: {0}  Child software attachment count: {1}",new Object[]{parentAttach,attachmentIds.size()});
                throw new Exception(bnd.getString("sdp.software.attachment.limit"));
            }
            logger.log(Level.INFO, "The attachments of child software are: {0}", new Object[]{attachmentIds});
            Entity entity = Entity.getByName("software");
            APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(attachmentIds, (NavigationInfo) null, entity, parentSwId, userID, "attachments");
            List<EntityMessages> entityMessages = apiResult.er.getMessages();
            // Only the first message of each entity is inspected. A FAILED first message aborts
            // the whole merge with a generic error.
            for (int k = 0; k < entityMessages.size(); k++) {
                List<Message> messages = entityMessages.get(k).getMessages();
                if (!messages.isEmpty()) {
                    MessageType messageType = messages.get(0).getMessageType();
                    if (messageType.equals(MessageType.FAILED)) {
                        JSONObject msgJson = messages.get(0).getMessageJSON();
                        logger.log(Level.SEVERE, "Problem while copying software attachments {0}", new Object[]{msgJson.getString("message")});
                        throw new Exception(bnd.getString("sdp.software.attachment.error"));
                    }
                }
            }
        }
    }
}
