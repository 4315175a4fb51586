/*
 * Handles the admin API for Office 365 account records. On create and edit, it links the account
 * row to its credential row and turns the row's start date and frequency into a scan schedule,
 * saving the returned schedule id on the row. Two named convenience operations go to O365Util, and
 * everything else goes to the base handler. URL validation limits access by deployment type and
 * helpdesk portal. History output is reshaped so the account has a "name" key and client secret
 * changes are masked.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.O365AccountBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365AccountEntityHandler extends AdminEntityHandler {
    public O365AccountEntityHandler(Entity entity) {
        super(entity);
    }
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The base handler builds the DataObject from the request; the steps below only adjust its
        // O365Account row.
        DataObject dobj = super.convertToDO(apiRequest);
            if (dobj != null) {
                Row o365Row = dobj.getFirstRow("O365Account");
                Row o365CredentialRow = dobj.getFirstRow("O365AccountCredentials");
                // The credential id is copied only when the account row has none, so an id already
                // on the row is kept.
                if(o365CredentialRow!=null && o365Row!=null && o365Row.get("O365CREDENTIALID")==null){
                    o365Row.set("O365CREDENTIALID",o365CredentialRow.get("CREDENTIALID"));
                    dobj.updateRow(o365Row);
                }
                // A schedule is registered only when both STARTDATE and FREQUENCY are non-null and
                // non-empty; if either is missing, no schedule is added and SCHEDULE_ID is left as
                // it is.
                if(o365Row.get("STARTDATE") != null && !"".equals(o365Row.get("STARTDATE")) && o365Row.get("FREQUENCY") != null && !"".equals(o365Row.get("FREQUENCY"))){
                    String startDate = o365Row.get("STARTDATE").toString();
                    String frequency = o365Row.get("FREQUENCY").toString();
                    String tenantId = (String) o365Row.get("TENANTID");
                    DataObject scheduleDO = O365Util.getInstance().addO365ScanSchedule(tenantId, startDate, frequency);
                    // SCHEDULE_ID is taken from the first Task_Input row of the returned schedule;
                    // without that table the row keeps its previous value.
                    if(scheduleDO!=null && scheduleDO.containsTable("Task_Input")){
                        o365Row.set("SCHEDULE_ID",scheduleDO.getFirstValue("Task_Input","SCHEDULE_ID"));
                        dobj.updateRow(o365Row);
                    }
                }
            }
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception {
        // Edit mirrors create for the credential link, but schedule work runs only when the
        // request bean reports a schedule change.
        super.updateDOForEdit(apiRequest, dobj);
            if (dobj != null) {
                Row o365Row = dobj.getFirstRow("O365Account");
                Row o365CredentialRow = dobj.getFirstRow("O365AccountCredentials");
                if(o365CredentialRow!=null && o365Row!=null && o365Row.get("O365CREDENTIALID")==null){
                    o365Row.set("O365CREDENTIALID",o365CredentialRow.get("CREDENTIALID"));
                    dobj.updateRow(o365Row);
                }
                O365AccountBean o365AccountBean = (O365AccountBean) apiRequest.inputData.getCurrentBeanObject();
                Boolean isScheduleDataChange = o365AccountBean.getIsScheduleDataChange();
               // When no schedule change is reported, the stored SCHEDULE_ID and NEXTSYNCTIME are
               // left untouched.
               if(isScheduleDataChange)
                {
                    if(o365Row.get("STARTDATE") != null && !"".equals(o365Row.get("STARTDATE")) && o365Row.get("FREQUENCY") != null && !"".equals(o365Row.get("FREQUENCY"))){
                        String startDate = o365Row.get("STARTDATE").toString();
                        String frequency = o365Row.get("FREQUENCY").toString();
                        String tenantId = (String) o365Row.get("TENANTID");
                        // With both values present, a schedule is added again from the edited
                        // start date and frequency, and the row takes the new schedule id.
                        DataObject scheduleDO = O365Util.getInstance().addO365ScanSchedule(tenantId, startDate, frequency);
                        if(scheduleDO!=null && scheduleDO.containsTable("Task_Input")) {
                            o365Row.set("SCHEDULE_ID", scheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID"));
                            dobj.updateRow(o365Row);
                        }
                    }
                    else {
                        // Clearing either value turns off scanning: the schedule id and next sync
                        // time are nulled, and the schedule named by prefix plus tenant id is
                        // deleted, e.g. tenant id "abc" gives "O365_Tenant_abc".
                        o365Row.set("SCHEDULE_ID",null);
                        o365Row.set("NEXTSYNCTIME",null);
                        dobj.updateRow(o365Row);
                        O365Util.getInstance().deleteO365ScanSchedule("O365_Tenant_"+(String) o365Row.get("TENANTID"));
                    }
                }
             }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // The two convenience names are matched together with their HTTP operation; any failure
        // inside is printed and rethrown as SDPAPIException 4004, while unmatched requests fall
        // through to the base handler.
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try {
            if (operation == EntityOperation.GET && "fetch_graphdata".equals(operationName)) {
                return O365Util.getInstance().fetchGraphData(apiRequest.entityId,operationName);
            }
            else if (operation == EntityOperation.UPDATE && "sync_now".equals(operationName)) {
                return O365Util.getInstance().syncNow(apiRequest.entityId,operationName);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
        return super.handleOperation(apiRequest);
    }
    @Override
    public Field getNameField(Entity entityObj) {
        // The name field is "tenant_name" when the entity defines it, otherwise "title".
        Field field = EntityFields.getFieldByName(entityObj, "tenant_name");
        if (field == null) {
            field = EntityFields.getFieldByName(entityObj, "title");
        }
        return field;
    }
    @Override
    public String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field field = EntityFields.getFieldByName(entityObj, "tenant_name");
        if (field == null) {
            field = EntityFields.getFieldByName(entityObj, "title");
        }
        // The name is read from the first row of the name field's table in the given DataObject,
        // using the same field choice as getNameField.
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }

    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        String toReturn = super.getReferringColumnName(refField);
        // A "domains" reference falls back to ACCOUNTID only when the base handler finds no column
        // for it.
        if(toReturn == null && "domains".equals(refField.getName())){
            toReturn = "ACCOUNTID";
        }
        return toReturn;
    }
    @Override
    protected void validateURL(APIRequest request) throws Exception {
        // MSP/SCP deployments are rejected with 4002 unless the Office 365 feature is enabled,
        // before any base validation runs.
        if((ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_OFFICE_365_ENABLED)) {
            //exception for Msp scp feature config else continue
            throw new SDPAPIException(4002);
        }
        super.validateURL(request);
        // In MDH setups, only the helpdesk portal whose short name is "it" (case-insensitive) may
        // use this entity.
        if(MDHSettings.getInstance().isMDHSetup()){
            String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk(); //No I18N
            if(!("it".equalsIgnoreCase(portalShortname))){
                throw new SDPAPIException("sdp.api.exception.unauthorized.for.entity",4002);
            }
        }
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        // The base method fills historyJson in place; its return value is not used.
        super.transformHistoryJson(historyJson, historyRowData);
        if(historyJson.has("o365_account")) {//No I18N
            // The tenant name is copied into a generic "name" key; optString yields an empty
            // string if tenant_name is absent.
            String tenantName = historyJson.getJSONObject("o365_account").optString("tenant_name");//No I18N
            historyJson.getJSONObject("o365_account").put("name",tenantName);//No I18N
        }
        if(historyJson.has("diff")){//No I18N
            JSONArray newArray = new JSONArray();
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");//No I18N
            // The diff array is rebuilt in the same order; client_secret entries get both values
            // replaced by a fixed mask, and other entries are copied unchanged.
            for(int i = 0,diffJSONArrayLength = diffJSONArray.length() ; i < diffJSONArrayLength;i++){
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                String field = unitJSONObject.getJSONObject("field").optString("name");//No I18N
                if("client_secret".equals(field)){//No I18N
                    unitJSONObject.put("previous_value","xxxxxxx");
                    unitJSONObject.put("current_value","xxxxxxx");
                }
                newArray.put(unitJSONObject);
            }
            historyJson.put("diff",newArray);//No I18N
        }
        return historyJson;
    }
}
