/*
 * Adjusts how integration history is searched and shown. handleOperation widens a history search
 * filtered on the "edit" operation so it also matches the status enable/disable edit operations,
 * then delegates to the parent. getHistoryJSON post-processes the parent's history entries: diff
 * values that match a known integration service are replaced with localized names, delete entries
 * move the removed name onto the integration object and drop the diff, and status-toggle edits
 * relabel the status field. transformHistoryJson keeps each entry's diff array across the parent's
 * transformation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPIntegrationHandler extends CachedEntityHandler {

    public SDPIntegrationHandler(Entity entity) {
        super(entity);
    }

    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO,Long entityId, List<Field> partialFields) throws Exception {

        // Each entry must carry "operation" and "diff"; getString and getJSONArray throw
        // JSONException when either key is absent.
        JSONArray historyJson = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);

        int historyJsonlen = historyJson.length();
        String integName= SDPAPIUtil.getI18NString("admin.integration");
        for(int i=0; i<historyJsonlen; i++){
            JSONObject history = historyJson.getJSONObject(i);
            String operation = history.getString("operation");
            JSONArray diff = history.getJSONArray("diff");

            // getUpdatedDiff changes the diff objects in place and returns the same array, so the
            // entry's own diff already holds the localized values.
            diff = getUpdatedDiff(diff);    //for modifying integration display name

            if("delete".equals(operation)){
                // Only the first diff entry is read, and its previous_value is taken as the
                // deleted integration's (already localized) name. This assumes at least one diff
                // entry, because getJSONObject(0) throws on an empty array.
                String integration = diff.getJSONObject(0).optString("previous_value");
                history.remove("diff");
                if (history.has("entity")) {
                    JSONObject entityObj = history.getJSONObject("entity");
                    entityObj.put("display_name",integName);
                }
                // Unlike "entity", "integration" is not checked with has, so a delete entry
                // without it throws JSONException.
                JSONObject integrationObj = history.getJSONObject("integration");
                integrationObj.put("name",integration);
            } else if(!operation.contains("edit")){
                diff.getJSONObject(0).getJSONObject("field").put("name",integName);
                historyJson.getJSONObject(i).put("diff",diff);
            }

            // Only these four prefixed operations are relabelled. The plain status_disabled_edit
            // and status_enabled_edit that handleOperation also searches for are left as they are.
            if("tech_status_disabled_edit".equals(operation) || "tech_status_enabled_edit".equals(operation) || "req_status_disabled_edit".equals(operation) || "req_status_enabled_edit".equals(operation)){   //changing the status field's display name in case of integ enable or disable status

                JSONArray diffArray = history.getJSONArray("diff");
                int diff_len = diffArray.length();

                for(int j=0; j<diff_len; j++){

                    JSONObject diffObj = diffArray.getJSONObject(j);
                    JSONObject fieldObj = diffObj.getJSONObject("field");

                    String name = fieldObj.optString("name");
                    // The technician label is the default, and a req_status_ prefix switches it to
                    // the requester label. For example, req_status_enabled_edit gives the
                    // requester label.
                    String display_name = SDPAPIUtil.getI18NString("adssp.technician.menu");

                    if(operation.startsWith("req_status_")){
                        display_name = SDPAPIUtil.getI18NString("adssp.requester.menu");
                    }
                    // Only diff fields named exactly "status" get the display name; other fields
                    // in the same entry are untouched.
                    if("status".equals(name)){
                        fieldObj.put("display_name",display_name);
                    }
                }
            }
        }

        return historyJson;
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {

        // Only the reference is kept. If the parent replaces or removes "diff", the original array
        // is restored, but changes the parent makes inside that same array remain.
        JSONArray diff = historyJson.getJSONArray("diff");                      //keeping the diff before the parent transformation

        super.transformHistoryJson(historyJson, historyRowData);

        historyJson.put("diff",diff);                                           //putting the kept diff back

        return historyJson;
    }

    /**
     * In org.json, optString returns an empty string for an absent key. So every diff object ends
     * up with both current_value and previous_value set, and absent ones are stored as empty
     * strings.
     */
    private JSONArray getUpdatedDiff(JSONArray diff){

        int size = diff.length();

        for(int i=0; i<size; i++){

            JSONObject diffObj = diff.getJSONObject(i);
            String currentVal = diffObj.optString("current_value");
            String previousVal = diffObj.optString("previous_value");

            if(currentVal != null){
                diffObj.put("current_value", getIntegrationName(currentVal));
            }

            if(previousVal != null){
                diffObj.put("previous_value", getIntegrationName(previousVal));
            }
        }

        return diff;
    }

    /**
     * Built again on every call, so each lookup resolves every i18n key anew. Keys are raw service
     * names and matching is case-sensitive.
     */
    private HashMap getIntegrationServiceMapping(){
        HashMap serviceMap = new HashMap();

        serviceMap.put("ADManager Plus",SDPAPIUtil.getI18NString("common.admp"));

        serviceMap.put("ADSelfService Plus",SDPAPIUtil.getI18NString("meintegration.adselfservice.title"));

        serviceMap.put("Mobile Device Manager Plus",SDPAPIUtil.getI18NString("meintegration.mdmp.title"));

        serviceMap.put("OpManager",SDPAPIUtil.getI18NString("meintegration.opmanager.title"));

        serviceMap.put("Applications Manager",SDPAPIUtil.getI18NString("meintegration.apm.title"));

        serviceMap.put("Password Manager Pro",SDPAPIUtil.getI18NString("pmp.title"));

        serviceMap.put("Site24x7 Integration",SDPAPIUtil.getI18NString("common.site24x7"));

        serviceMap.put("Key Manager Plus",SDPAPIUtil.getI18NString("kmp.title"));

        serviceMap.put("UEM Products",SDPAPIUtil.getI18NString("sdp.uem.products"));

        serviceMap.put("Endpoint Central",SDPAPIUtil.getI18NString("me.endpoint.central"));

        serviceMap.put("Remote Access Plus",SDPAPIUtil.getI18NString("me.remote.access.plus"));

        serviceMap.put("Patch Manager Plus",SDPAPIUtil.getI18NString("me.patch.manager.plus"));

        serviceMap.put("Application Control Plus",SDPAPIUtil.getI18NString("me.application.control.plus"));

        serviceMap.put("Vulnerability Manager Plus",SDPAPIUtil.getI18NString("me.vulnerability.manager.plus"));

        serviceMap.put("Device Control Plus",SDPAPIUtil.getI18NString("me.device.control.plus"));

        serviceMap.put("solarwinds",SDPAPIUtil.getI18NString("sdp.discovery.swintegration.swadminoption"));

        serviceMap.put("msTeams",SDPAPIUtil.getI18NString("msteams.title"));

        serviceMap.put("outlookOffice",  SDPAPIUtil.getI18NString("outlookoffice.title"));

        serviceMap.put("msCalendar", SDPAPIUtil.getI18NString("mscalendar.title"));

        serviceMap.put("JIRA", SDPAPIUtil.getI18NString("jira.title"));

        serviceMap.put("Telephony", SDPAPIUtil.getI18NString("com.me.admin.telephony.title"));

        serviceMap.put("whatsapp", SDPAPIUtil.getI18NString("whatsapp.title"));

        return serviceMap;
    }

    /**
     * Unknown names pass through unchanged. For example, "JIRA" maps to the jira.title string,
     * while "Jira" is returned as "Jira".
     */
    private String getIntegrationName(String serviceName){

        HashMap serviceMap = getIntegrationServiceMapping();

        if(serviceMap.containsKey(serviceName)){
            return (String) serviceMap.get(serviceName);
        } else {
            return serviceName;
        }

    }

    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;

        // Only history requests that carry a search rule are rewritten; all other requests go
        // straight to the parent.
        if("history".equals(operationName) && apiRequest.inputData.getListInfo().getSearchRule() != null) {

            JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
            Object searchCrit = listInfo.get("search_criteria");

            // search_criteria may be a single object or an array; only the array form is
            // inspected.
            if (searchCrit instanceof JSONArray){

                int searchLen = ((JSONArray) searchCrit).length();

                for(int i=0; i<searchLen; i++){

                    JSONObject searchObj =  ((JSONArray) searchCrit).optJSONObject(i);
                    String condition = searchObj.optString("condition");
                    String fieldName = searchObj.optString("field");

                    if("operation".equals(fieldName) && "in".equals(condition)){

                        JSONArray valuesList = searchObj.optJSONArray("values");

                        // The request's list info is changed in place before super.handleOperation
                        // reads it. For example, values ["edit"] becomes
                        // ["edit","status_disabled_edit","status_enabled_edit", and the four
                        // tech/req variants]. The extras are appended even if some are already
                        // present.
                        if(isValueInJsonArray(valuesList, "edit")){
                            valuesList.put("status_disabled_edit");
                            valuesList.put("status_enabled_edit");
                            valuesList.put("tech_status_disabled_edit");
                            valuesList.put("req_status_disabled_edit");
                            valuesList.put("tech_status_enabled_edit");
                            valuesList.put("req_status_enabled_edit");
                        }

                    }

                }

            }

        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Exact string match. getString throws if an element is not a string.
     */
    private boolean isValueInJsonArray(JSONArray jsonArray,String value) {
        int jsonArrayLen = jsonArray.length();
        for (int i = 0; i < jsonArrayLen; i++) {
            if (jsonArray.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
