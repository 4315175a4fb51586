/*
 * Serves the global personalization entity through the v3 API: a GET whose search_criteria carries
 * a non-empty value is answered from a cached DataObject filtered by KEY, and every other request
 * goes to the cached-entity base handler. Add and update requests are audited before base
 * handling, and for the home_view_order key a system log is written afterwards. Authorization
 * limits users who have HelpdeskConfig but not SDAdmin to the two request-details layout keys,
 * both for changes and for history. History recording keeps only the data column, and an add also
 * gets an extra diff row holding the new DATA value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalPersonalizeHandler extends CachedEntityHandler {
    private static String[] adminAuditKeys = {"request_details_technician_layout","request_details_requester_layout","browser_title","theme_settings","organize_tab","rta_config","landing_page"};
   /**
    * Only these keys may be added, updated or have their history read by a HelpdeskConfig user
    * without SDAdmin; isAuthorized and canHelpDeskAdminConfigure both check against this list.
    */
   public static String[] requestModuleKeys = new String[]{"request_details_technician_layout", "request_details_requester_layout"};
    public GlobalPersonalizeHandler(Entity entity) {
        super(entity);
    }
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // Set so that JSONDOConverter can read the request through APIContext; the finally block
        // removes it on every exit, including exceptions.
        APIContext.setAPIrequest(request);
        boolean isHandled = false;
        try {
            if (request.operation == EntityOperation.GET) {
                // With no search_criteria, or an empty value, the GET is not handled here and goes
                // to the base handler.
                JSONObject criteria = request.inputData.getListInfoJSON().optJSONObject("search_criteria");
                if (criteria != null) {
                    String key = criteria.optString("value");
                    // optString yields an empty string when "value" is absent, so a missing value
                    // and an empty one both skip the cache lookup.
                    if (!"".equals(key)) {
                        DataObject dObj = CSSUtil.getInstance().getGlobalPersonalizeCache();
                        // Narrows the cached data to GlobalPersonalize rows whose KEY equals the
                        // requested value; when nothing matches, the table is absent and the else
                        // branch runs.
                        dObj = dObj.getDataObject("GlobalPersonalize", new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, QueryConstants.EQUAL));

                        EntityMessages messages = new EntityMessages();
                        if (dObj.containsTable("GlobalPersonalize")) {
                        	EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, this.entity, APIContext.getAPIRequest());
                            messages.setEntityID(beanObj.getId());
                            request.er.setData(beanObj);
                        } else {
                            // An unknown key gets an empty object rather than an error, and the
                            // request still counts as handled.
                            request.er.setData(new JSONObject());
                        }
                        request.er.addMessages(messages);
                        request.setResult(new APIResult(request.er));
                        isHandled =  true;
                    }
                }
            }
            else if(request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.ADD){
                // The audit entry is written before the base handler runs, so it is logged even if
                // persistence later fails; getJSONObject and getString throw when the entity
                // object or its key is missing, which ends the request here.
                DashBoardUtil.getInstance().addUserAuditLog(entity.getName(),request.inputData.getInputJSON().getJSONObject(entity.getName()).getString("key"), request.operation.toString(),null, request.entityId);
            }
            if(!isHandled)
            {
                super.handleAPICall(request);
            }
            // Reached only if base handling did not throw, so the system log reflects a completed
            // add or update.
            if(request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE){
            	String key = request.inputData.getInputJSON().getJSONObject(entity.getName()).getString("key");
            	if("home_view_order".equals(key)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Homepage", null, "Homepage Tabs Reordered", "", 2, 2);
                }
            }
        }
        finally {
            APIContext.removeAPIRequest();
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	String entity= "global_personalization";
       	if("ADD".equals(apiRequest.operation.toString()) || "UPDATE".equals(apiRequest.operation.toString()))
    	{
    		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
    		// When the input has no key, the role check is skipped and the base authorization
    		// decides.
    		if (inputJSON != null && inputJSON.has(entity) && inputJSON.getJSONObject(entity).has("key"))
            {
            	String key= inputJSON.getJSONObject(entity).getString("key");
                // SDAdmin bypasses the restriction; a user with neither role also passes this
                // block and is judged by the base check.
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                        if(!(Arrays.asList(requestModuleKeys).contains(key))){
                            return false;
                        }
                    }
                }
            }
    	}
       	// For history, the record's entityId is looked up and its key must be one of
       	// requestModuleKeys; the empty branch lets such users continue to the base check.
       	if(info.operationName!=null && info.operationName.equals("history")){
			if(!apiRequest.isUserInRole("SDAdmin")){
			    if(apiRequest.isUserInRole("HelpdeskConfig") && canHelpDeskAdminConfigure(apiRequest.entityId)){
                    // No need to do anything
                }else{
                    return false;
                }
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    /**
     * Returning true makes history diff rows be produced for add and delete as well as update.
     */
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return true;
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues,String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        super.fillHistoryDiffRow(entityObj,historyDiffValues,hisDiff,newDO,oldDO,historyRow);
        String operation = (String)historyRow.get("OPERATION");
        // Only history rows whose OPERATION text contains "add" get the extra row, which reuses
        // the HISTORYID of the first AdminAuditHistoryDiff row that the base call placed in newDO.
        if(operation.contains("add")) {
            Row historyDiffRow = new Row("AdminAuditHistoryDiff");
            historyDiffRow.set("HISTORYID",newDO.getFirstRow("AdminAuditHistoryDiff").get("HISTORYID"));
            // Stores the full DATA value under the column name "data", the same name getDiff
            // keeps.
            historyDiffRow.set("CURRENT_VALUE",newDO.getFirstRow("GlobalPersonalize").get("DATA"));
            historyDiffRow.set("COLUMNNAME","data");
            newDO.addRow(historyDiffRow);
        }
    }

    /**
     * The history name is the value of the entity's "key" field, read from that field's table and
     * column in the given DataObject.
     */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field field = EntityFields.getFieldByName(this.entity, "key");
        Row newRow = dataObject.getRow(field.getTableName());
        return (String)newRow.get(field.getColumnName());
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
    {
        // Drops every diff whose field is not "data"; for example, an update that changes both key
        // and data keeps only the data diff.
        List<FieldDiff> historyDiffValues = super.getDiff(olddo,newdo);
        Iterator<FieldDiff> i = historyDiffValues.iterator();
        while (i.hasNext()) {
            FieldDiff fieldDiff = i.next();
            if(!fieldDiff.getFieldOrColName().equals("data")){
                i.remove();
            }
        }
        return historyDiffValues;
    }

    /**
     * Returns true only when a GlobalPersonalize row with this ID exists and its KEY is in
     * requestModuleKeys; a missing row, any other key, or any exception gives false.
     */
    public static boolean canHelpDeskAdminConfigure(Long id) {
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "ID"), id, QueryConstants.EQUAL);
        try{
            DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
            Row personalizeRow = null;
            if(personalizeDataDO.containsTable("GlobalPersonalize")) {
                personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            }
            if(personalizeRow==null){
                return false;
            }
            String key = (String)personalizeRow.get("KEY");
            if(!(Arrays.asList(requestModuleKeys).contains(key))){
                return false;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The diff array is captured before the base call and put back afterwards, so whatever the
        // base transform does to "diff" is replaced by the original array.
        JSONArray diff = historyJson.getJSONArray("diff");
        super.transformHistoryJson(historyJson,historyRowData);
        historyJson.put("diff",diff);
        return historyJson;
    }
}
