/*
 * Customizes the generic entity handler for purchase requests. When the base class builds no list
 * filter, it applies a purchase-request view. Under restricted access it limits reads and
 * authorization to the sites the technician can reach. It also shapes the audit history written
 * for the request and its approval levels. History rows are filled by fillHistoryRow and then
 * enriched or pruned by fillHistoryDiffRow, while approval-level updates write their own history
 * and diff rows, reusing the parent request's HISTORYID when running as a sub-request.
 * Child-operation history and the generic diff path are written only when the request policy marks
 * the call as from a client.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.purchase.util.POQueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequestHandler extends DefaultEntityHandler {
    public PurchaseRequestHandler(Entity entity) {
        super(entity);
        // Maps the API field description onto the COMMENTS history column, so a description change
        // is recorded against COMMENTS; fillHistoryDiffRow checks that same column name when
        // deciding to drop a history row.
        historyColumns.put("description", "COMMENTS");
    }

    @Override
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        // A caller-supplied history_comments value takes priority over the base description; has()
        // is checked first so an absent key falls through to the base class.
        if(entityJson != null && entityJson.has("history_comments")) {
            return entityJson.optString("history_comments");
        }
        return super.getHistoryDescription(operation, entityJson);
    } //history comments code end here

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria c = super.getFilterCriteria(sq, input, navigationInfo);
        // Only when the base class built no criteria is a purchase-request view applied: the
        // filter name from the list input if a filter was given, otherwise the All PRs view. An
        // exception while building it is logged, and the method then returns null.
        if(c == null){
            try{
                String filterBy = null;
                if(input.getFilterBy() != null){
                    filterBy = input.getFilterName();
                }
                else{
                    filterBy = "All PRs";
                }
                c = POQueryUtil.getPRListViewCriteria(sq, filterBy);
            } catch(Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            }
        }
        return c;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // Site checks can only narrow a permission the base class already granted; a false from
        // the base class is returned unchanged.
        if(isAuthorized) {
            EntityOperation oper = info.originalEntityOperation;
            // Under restricted access the record's site decides. A record with no site object
            // needs the role for resources not in any site, and a record with a site needs that
            // site to be accessible to the technician. This branch returns its own verdict, so the
            // attachments check below is not reached.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && eob != null) {
                Long siteId = null;
                if (eob.optJSONObject("site") != null) {
                    siteId = eob.optJSONObject("site").optLong("id");
                }
                if ((siteId == null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (siteId != null && TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))) {
                    return true;
                } else {
                    return false;
                }
            }
            else if (apiRequest.navigationInfo != null && "attachments".equals(apiRequest.navigationInfo.getRefField().getName())) {
                return apiRequest.isUserInRole("ViewPR");
            }       }
        return isAuthorized;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
        // The site restriction on the SITEID column of PurchaseRequest is merged with the query's
        // existing criteria rather than replacing them, so filters set earlier still apply.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("PurchaseRequest", "SITEID")));
        }
    }

    @Override
    protected void fillHistoryRow(Row r,String operation,Long userId,String desc,DataObject currentOrChildEntityDO,EntityBeanObject partialChildObj,Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception{
        r.set("OPERATION", operation);
        r.set("OPERATIONOWNERID",userId);
        // The request id comes from the purchase_request key of entityIDMap; if that key is
        // absent, REQUESTID is set to null.
        r.set("REQUESTID", (entityIDMap.get("purchase_request")));
        r.set("COMMENTS", desc);
        r.set("OPERATIONTIME", getOperTimeForHistory());
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        String operation = (String) historyRow.get("OPERATION");
        // For the request itself, a history row whose only change is the COMMENTS column is
        // deleted. A status change gets its own diff row, with old and new values passed through
        // POUtil.getPOStatusID. No other field gets a diff row here.
        if(historyDiffValues != null && entityObj.getName().equals("purchase_request")){
            for(FieldDiff fieldDiff : historyDiffValues) {
                if(historyDiffValues.size()==1 && "COMMENTS".equals(fieldDiff.getFieldOrColName())){
                    newDO.deleteRow(historyRow);
                }
                if("STATUSID".equals(fieldDiff.getFieldOrColName())){
                    Row historyDiffRow = new Row(hisDiff);
                    historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    historyDiffRow.set("COLUMNNAME", "STATUSID");
                    historyDiffRow.set("PREV_VALUE", POUtil.getPOStatusID(fieldDiff.getOldValue().toString()));
                    historyDiffRow.set("CURRENT_VALUE", POUtil.getPOStatusID(fieldDiff.getNewValue().toString()));
                    newDO.addRow(historyDiffRow);
                }
            }
        }else if (historyDiffValues != null && (entityObj.getName().equals("approval_level") || entityObj.getName().equals("pr_approval_level")) && "approval_level_delete".contains(operation)){
            for(FieldDiff fieldDiff : historyDiffValues) {
                if("level".equals(fieldDiff.getFieldOrColName())){
                    Row historyDiffRow = new Row(hisDiff);
                    historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    historyDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
                    historyDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
                    historyDiffRow.set("OPERATION", "R");
                    newDO.addRow(historyDiffRow);
                }
            }
        }else{
            // Any other entity falls back to the generic diff rows, but only for client-originated
            // requests.
            APIRequest apiRequest = APIContext.getAPIRequest();
            if(apiRequest.requestPolicy.fromClient){
                super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
            }
        }
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Requests not marked as from a client write no history for child updates.
        if(!apiRequest.requestPolicy.fromClient){
            return;
        }
        if(childEntity.getName().equals("approval_level") || childEntity.getName().equals("pr_approval_level")){
            DataObject dobj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
            Long userId = APIContext.getLoggedInUserId();
            if(entity.getHistoryTable() == null){
                return;
            }
            if (dobj != null) {
                APIRequest parentRequest = null;
                Object historyID = null;
                if(apiRequest.isSubRequest()) {
                    //If it is a child call, get the history id from parent have context, so that modifications can be done in the same history
                    parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
                    historyID = parentRequest.getTransientValue("HISTORYID");
                }
                // With no parent history to join, a new history row for the request is created and
                // its HISTORYID is read before filling, so the diff rows below refer to it.
                if(historyID ==null) {
                    Row prHistoryRow = new Row(entity.getHistoryTable());
                    historyID = prHistoryRow.get("HISTORYID");
                    fillHistoryRow(prHistoryRow, operationName, userId, desc, newdo, null, entityIDMap, additionalInfo);
                    prHistoryRow.set(entity.getHistoryFKCol(), parentId);
                    dobj.addRow(prHistoryRow);
                }
                boolean isHistory = false;
                // Only STATUSID and rule changes of an approval level are logged, each tagged with
                // the level number read from the ApprovalLevel row of newdo. For example, a status
                // change on level 2 adds one row with RELATIVECOLUMN level and
                // RELATIVECOLUMN_VALUE 2.
                if(entity.getHistoryDiffTable() != null && differingValues != null){
                    for (FieldDiff fieldDiff : differingValues) {
                        if("STATUSID".equals(fieldDiff.getFieldOrColName()) || "rule".equals(fieldDiff.getFieldOrColName())) {
                            Row poHistoryDiffRow = new Row(entity.getHistoryDiffTable());
                            poHistoryDiffRow.set("HISTORYID", historyID);
                            poHistoryDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
                            poHistoryDiffRow.set("OPERATION", "U");
                            poHistoryDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
                            poHistoryDiffRow.set("PREV_VALUE", fieldDiff.getOldValue());
                            poHistoryDiffRow.set("RELATIVECOLUMN", "level");
                            poHistoryDiffRow.set("RELATIVECOLUMN_VALUE", newdo.getFirstValue("ApprovalLevel", "level"));
                            dobj.addRow(poHistoryDiffRow);
                            isHistory = true;
                        }
                    }
                }
                // Nothing is saved unless a diff row was produced, so an update touching neither
                // field leaves no history, not even the new history row added above.
                if(isHistory){
                    DataAccessUtil.getInstance().add(dobj);
                }
            }
        }else{
            super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
        }
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // History for child additions and deletions is left to the base class for client requests
        // and skipped otherwise.
        if(apiRequest.requestPolicy.fromClient){
            super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }
    }

    @Override
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
        return true;
    }

}
