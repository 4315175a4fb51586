/*
 * Import agent for configuration items, built on the generic flow of DefaultImportAgent. It builds
 * the list of importable entities by paging through the CI type list API and removes
 * system-managed fields from the field map. It lets a user open the wizard only when the CMDB
 * module is enabled and the user has the CreateCI role. Incoming rows are matched to existing
 * records by name among active items. Convenience operations other than metainfo and import
 * resolve to one CMDB upload path.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIImportAgent extends DefaultImportAgent {
    private static final Logger LOGGER = Logger.getLogger(CIImportAgent.class.getName());

    public CIImportAgent(String module) {
        super(module);
    }

    /**
     * The incoming array is replaced by a new one, so the result depends only on the CI types the
     * current user can list.
     */
    public JSONArray finaliseEntitiesListForUser(JSONArray userAllowedEntities) {
        Long start_index = 1L;
        JSONObject resultObject = null;
        userAllowedEntities = new JSONArray();
        try {
            // Fetches pages of 100 types sorted by name, with start_index going 1, 101, 201 while
            // list_info reports has_more_rows. An exception on any page ends the loop and returns
            // the entries gathered so far.
            do {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "name");
                listInfo.put("row_count",100).put("start_index", start_index);
                resultObject = SDPAPIUtil.invokeListAPICall("ci_type", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), true, false).er.getResultJSON(EntityOperation.GET);
                JSONArray ci_types = resultObject.getJSONArray("ci_types");
                for (int ind = 0; ind < ci_types.length(); ind++) {
                    JSONObject ci_type = ci_types.getJSONObject(ind);
                    JSONObject entityImport = new JSONObject();
                    // Skips types whose api_name is JSON null and the root type named cmdb. Each
                    // kept type lists name as its only mandatory field and has no non-importable
                    // fields.
                    if(ci_type.opt("api_name")!=JSONObject.NULL && !ci_type.getString("name").equals("cmdb")) {
                        entityImport.put("mandatory_fields", new JSONArray().put("name"));
                        entityImport.put("non_importable_fields", new JSONArray());
                        entityImport.put("entity", ci_type.getString("name"));
                        entityImport.put("display_name", ci_type.getString("display_name"));
                        userAllowedEntities.put(entityImport);
                    }
                }
                if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
                    start_index += 100;
                }
            } while ((resultObject.getJSONObject("list_info").getBoolean("has_more_rows")));
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Exception while fetching product types", e);
        }
        return userAllowedEntities;
    }

    public String getReqPathForConvenienceOperation(String entity,String parentEntity, Long parentEntityId, String convenienceOperationName) {
        // metainfo and import get an empty path; every other operation goes to the CMDB upload
        // endpoint.
        if("metainfo".equals(convenienceOperationName) || "import".equals(convenienceOperationName)) {
            return "";
        }
        return "cmdb/_upload?for=import";
    }


    @Override
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        // Removes id, module and the four created/updated audit fields from the inherited map, so
        // they are not offered for column mapping.
        JSONObject fields = super.getFields(entityName, parentEntity, parentEntityId);
        if(fields.has("id")){
            fields.remove("id");
        }
        if(fields.has("module")){
            fields.remove("module");
        }
        if(fields.has("last_updated_by")){
            fields.remove("last_updated_by");
        }
        if(fields.has("created_by")){
            fields.remove("created_by");
        }
        if(fields.has("created_time")){
            fields.remove("created_time");
        }
        if(fields.has("last_updated_time")){
            fields.remove("last_updated_time");
        }
        return fields;
    }

    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        // Returns false when the CMDB module is disabled or the role check throws, so an error
        // never opens the wizard.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
            try {
                return isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public Boolean isAuthorizedToViewImportWizard(String parentEntity,Long parentEntityId) throws Exception {
        // The parent arguments are not consulted; the answer rests only on the CreateCI role.
        return ServiceDeskUtil.getInstance().isUserContainsRole("CreateCI");
    }

    public String getModuleDisplayName(SDResourceBundle bnd) {
        SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(module);
        return sdModuleDetail.getDisplayPluralName();
    }

    public JSONObject getRuleToSearchEntity(Entity entity,JSONObject inputJSON) {
        // A missing or empty name yields null, meaning no rule to look up an existing record.
        // Otherwise, criteria for the given name and for inactive false, both using operator code
        // 0, are joined with and.
        String value= inputJSON.optString("name");
        if(value.isEmpty()){
            return null;
        }
        JSONObject nameCriteria=RuleParser.getCriteriaObject("name",value,0);
        JSONObject inactiveCriteria=RuleParser.getCriteriaObject("inactive",false,0);
        return RuleParser.combine(nameCriteria,inactiveCriteria,"and");
    }

    public String getUrlToUploadFile(String module,String entity) {
        // The entity name itself is returned as the upload URL.
        return entity;
    }

    public Boolean isRetrospectiveImport() {
        return true;
    }
}
