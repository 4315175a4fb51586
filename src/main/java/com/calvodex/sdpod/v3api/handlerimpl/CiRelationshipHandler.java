/*
 * Serves CI relationships for one CI in an older JSON shape by delegating to the newer association
 * API. handleOperation sends GET, ADD and DELETE to read, addHandler and handleDelete. Each of
 * these maps the CI id to its module, builds a request path under that module, calls SDPAPIUtil
 * and returns the result JSON. convertOldformatToNewformat rewrites incoming relationships for the
 * bulk add. convertNewformatToOld flattens results into parent_ci/child_ci/type records, which
 * handleOperation wraps in an EntityOrRelationshipResponse with per-row messages. A global config
 * value set to "false" disables the whole endpoint.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.api.cmdb.ci.CIExecutor;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CiRelationshipHandler extends DefaultEntityHandler {
    public CiRelationshipHandler(Entity entity) {
        super(entity);
    }

    /**
     * util holds a single lazily built instance bound to the "ci_relationships" entity.
     */
    private static Logger logger = Logger.getLogger(CiRelationshipHandler.class.getName());
    private static CiRelationshipHandler util = null;

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized CiRelationshipHandler getInstance() throws Exception {
        if (util == null) {
            util = new CiRelationshipHandler(Entity.getByName("ci_relationships"));
        }
        return util;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only the exact value "false" rejects the request with code 4007; a missing value or any
        // other value lets it through.
        String allowOldAPI = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_CI_ATTRIBUTES_IN_USER_API","ALLOW_CI_FIELDS_IN_ENTITY");
        if (allowOldAPI != null && "false".equals(allowOldAPI)) {
            throw new SDPAPIException(SDPAPIUtil.getI18NString("api.common.invalid_url"), 4007);
        }
        JSONObject response = new JSONObject();
        // Operations are matched by enum name; anything other than GET, ADD or DELETE falls
        // through and returns null.
        String operation = apiRequest.operation.name();
        if (operation.equals(EntityOperation.GET.name())) {
            response = read(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_relationships");
            // A read without a "response" key is reported as a single failed message built from
            // its response_status value.
            if (!response.has("response")) {
                EntityMessages entityMessages = new EntityMessages();
                entityMessages.addMessageObj(new Message(MessageType.FAILED, String.valueOf(response.opt("response_status"))));
                er.addMessages(entityMessages);
                return new APIResult(er);
            }
            // The JSONObject[] stored by convertNewformatToOld is read back with a cast, and its
            // list_info becomes the meta info.
            JSONObject[] tempResponse = (JSONObject[]) response.get("response");
            er.setData(tempResponse);
            er.setMetaInfo(response.getJSONObject("list_info"));
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        } else if (operation.equals(EntityOperation.ADD.name())) {
            response = addHandler(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_relationships");
            // Data is set only when conversion produced a "response" array; the status entries are
            // processed either way.
            if (response.has("response")) {
                JSONObject[] tempResponse = (JSONObject[]) response.get("response");
                er.setData(tempResponse);
            }
            // Each status entry becomes one message: code 2000 gives a success message with the
            // new id, code 4000 a failed message with its text. Entries with any other code, or
            // with no code, add nothing, so the message list can be shorter than the input.
            JSONArray responseStatusArray = response.getJSONArray("response_status");
            ArrayList<EntityMessages> entityMessagesArrayList = new ArrayList<>();
            for (Object itr : responseStatusArray) {
                JSONObject obj = (JSONObject) itr;
                if (obj.has("status_code") && obj.getLong("status_code") == 2000) {
                    entityMessagesArrayList.add(new EntityMessages(obj.getLong("id")));
                } else if (obj.has("status_code") && obj.getLong("status_code") == 4000) {
                    EntityMessages entityMessages = new EntityMessages();
                    entityMessages.addMessageObj(new Message(MessageType.FAILED, String.valueOf(obj.get("messages"))));
                    entityMessagesArrayList.add(entityMessages);
                }
            }
            er.addMessages(entityMessagesArrayList);
            return new APIResult(er);
        } else if (operation.equals(EntityOperation.DELETE.name())) {
            response = handleDelete(apiRequest);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_relationships");
            // Unlike add, delete returns a single status object rather than an array.
            JSONObject responseStatus = response.getJSONObject("response_status");
            // A status code other than 2000 or 4000 leaves the response without any message.
            if (responseStatus.has("status_code") && responseStatus.getLong("status_code") == 2000) {
                er.addMessages(new EntityMessages());
            } else if (responseStatus.has("status_code") && responseStatus.getLong("status_code") == 4000) {
                EntityMessages entityMessages = new EntityMessages();
                entityMessages.addMessageObj(new Message(MessageType.FAILED, String.valueOf(responseStatus.get("messages"))));
                er.addMessages(entityMessages);
            }
            return new APIResult(er);
        }
        return null;
    }


    private JSONObject read(APIRequest apiRequest) throws Exception {
        Long ciId = apiRequest.entityId;
        // The CI id is mapped to its module id and module entity name; for module name N and CI 42
        // the path is "N/42/_get_all_relationships".
        Long entityId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
        String entityName = CustomModuleUtil.getEntityName(entityId);
        String reqPath = entityName + "/" + ciId + "/_get_all_relationships";

        APIRequest getApi = SDPAPIUtil.invokeConvenienceOperation(entityName,
                ciId, reqPath, EntityOperation.GET, null, MDHThreadLocal.getUserId(), "_get_all_relationships",null, true, true, false, false,null,false);
        if (SDPAPIUtil.isAPICallSuccessfull(getApi)) {
            // The parent CI summary is built only on success and is shared as parent_ci by every
            // flattened record.
            JSONObject parentCi = new JSONObject();
            parentCi.put("id", ciId);
            parentCi.put("name", CMDBUtil.getInstance().getCINameToDisplay(ciId));
            parentCi.put("ci_type", new JSONObject().put("id", entityId).put("name", CustomModuleUtil.getModuleDetails(entityId).getDisplaySingularName()));
            return convertNewformatToOld(getApi.result.er.getResultJSON(EntityOperation.GET).getJSONObject("get_all_relationships"), parentCi, "get");
        } else {
            // On failure the raw GET result is returned unconverted, and handleOperation then
            // takes its response_status as the error text.
            logger.log(Level.INFO, "error occured while fetching ci relationships" + getApi.result.er.getResultJSON(EntityOperation.GET));
            return getApi.result.er.getResultJSON(EntityOperation.GET);
        }
    }

    private JSONObject handleDelete(APIRequest apiRequest) throws Exception {
        Long ciId = apiRequest.entityId;
        Long entityId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
        String entityName = CustomModuleUtil.getEntityName(entityId);
        // convenienceOperationParam holds the relationship instance id; a non-numeric value throws
        // NumberFormatException.
        Long relationshipId = Long.parseLong(apiRequest.convenienceOperationParam);
        // The last path segment is the relationship's source API plural name, so for module name
        // N, CI 42 and plural name P the path is "N/42/P".
        String reqPath = entityName + "/" + ciId + "/" + getSourceApiPluralName(relationshipId);
        HashMap transientObj = new HashMap();
        transientObj.put("data_from", "API");
        APIRequest deleteApi = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship",relationshipId,reqPath,MDHThreadLocal.getUserId(),false, false, false, transientObj);
        if (!SDPAPIUtil.isAPICallSuccessfull(deleteApi))
            logger.log(Level.INFO, "error occured while deleting relationship" + deleteApi.result.er.getResultJSON(EntityOperation.DELETE));
        // The delete result JSON is returned whether or not the call succeeded; failure is only
        // logged.
        return deleteApi.result.er.getResultJSON(EntityOperation.DELETE);
    }

    /**
     * Finds the InstanceRelationship row for the instance id, left-joins its ModuleRelationship
     * through MODULE_RELATIONSHIPID = ENTITY_ID, and returns that module relationship's
     * SOURCE_API_PLURAL_NAME.
     */
    private String getSourceApiPluralName(Long relationshipId) throws Exception {
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(Column.getColumn("InstanceRelationship", "INSTANCE_ID"));
        columns.add(Column.getColumn("ModuleRelationship", "ENTITY_ID"));
        columns.add(Column.getColumn("ModuleRelationship", "SOURCE_API_PLURAL_NAME"));
        ArrayList<Join> joins = new ArrayList<>();
        joins.add(new Join("InstanceRelationship", "ModuleRelationship", new String[]{"MODULE_RELATIONSHIPID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), relationshipId, QueryConstants.EQUAL);
        DataObject dataObject = CIExecutor.getInstance().getDataObject(Table.getTable("InstanceRelationship"), columns, criteria, joins);
        // Without a matching ModuleRelationship row the method returns an empty string, leaving
        // the delete path ending in a slash.
        if (dataObject.containsTable("ModuleRelationship")) {
            return (String) dataObject.getFirstValue("ModuleRelationship", "SOURCE_API_PLURAL_NAME");
        }
        return "";
    }

    private JSONObject addHandler(APIRequest apiRequest) throws Exception {
        JSONObject result = null;
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        Long ciId = apiRequest.entityId;
        Long entityId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
        String entityName = CustomModuleUtil.getEntityName(entityId);
        String reqPath = entityName + "/" + ciId + "/assoc_ci_relationships";
        HashMap transientObj = new HashMap();
        transientObj.put("data_from", "API");
        // The old-format input is converted to an array of new-format relationship objects and
        // sent as one bulk add under "assoc_ci_relationships".
        APIRequest addAPI = SDPAPIUtil.invokeBulkAddAPI("association_ci_relationship", reqPath, convertOldformatToNewformat(inputData), MDHThreadLocal.getUserId(), false, false, false, false, transientObj, false, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(addAPI))
            logger.log(Level.INFO, "error occured while adding ci relationships" + addAPI.result.er.getResultJSON(EntityOperation.ADD));
        // The result is converted even when the call failed, so any returned statuses still reach
        // handleOperation.
        result = addAPI.result.er.getResultJSON(EntityOperation.ADD);
        JSONObject parentCi = new JSONObject();
        parentCi.put("id", ciId);
        parentCi.put("name", CMDBUtil.getInstance().getCINameToDisplay(ciId));
        parentCi.put("ci_type", new JSONObject().put("id", entityId).put("name", CustomModuleUtil.getModuleDetails(entityId).getDisplaySingularName()));
        // The added relationships come back either as one JSONObject or as a JSONObject[]. Both
        // are normalized into a "response" JSONObject[] and the original key is removed. A value
        // of any other type, such as a JSONArray, matches neither branch and is left as is.
        if (result.has("assoc_ci_relationships") && result.get("assoc_ci_relationships") instanceof JSONObject) {
            result.put("response", new JSONObject[]{convertNewformatToOld(result.getJSONObject("assoc_ci_relationships"), parentCi, "add")});
            result.remove("assoc_ci_relationships");
        } else if (result.has("assoc_ci_relationships") && result.get("assoc_ci_relationships") instanceof JSONObject[]) {
            ArrayList<JSONObject> ciRelationships = new ArrayList<>();
            JSONObject[] assocCiRel = (JSONObject[]) result.get("assoc_ci_relationships");
            for (JSONObject obj : assocCiRel) {
                ciRelationships.add(convertNewformatToOld(obj, parentCi, "add"));
            }
            JSONObject[] response = new JSONObject[ciRelationships.size()];
            response = ciRelationships.toArray(response);
            result.put("response", response);
            result.remove("assoc_ci_relationships");
        }
        return result;
    }

    /**
     * "add" turns one new-format relationship into one old-format record. "get" flattens a grouped
     * map into a response array with list_info. Any other operation returns an empty object.
     */
    private JSONObject convertNewformatToOld(JSONObject response, JSONObject parent, String operation) {
        JSONObject result = new JSONObject();
        if ("add".equals(operation)) {
            JSONObject childCi = new JSONObject();
            JSONObject destination = response.getJSONObject("destination");
            // child_ci takes its ci_type display name from the destination module's details,
            // looked up by module id.
            Long moduleId = destination.getJSONObject("module").getLong("id");
            childCi.put("name", destination.getString("name"));
            childCi.put("id", destination.getString("id"));
            childCi.put("ci_type", new JSONObject().put("name", CustomModuleUtil.getModuleDetails(moduleId).getDisplaySingularName()).put("id", moduleId));
            result.put("child_ci", childCi);
            JSONObject type = new JSONObject();
            JSONObject relType = response.getJSONObject("association_type");
            type.put("name", relType.getString("name"));
            type.put("id", relType.getLong("id"));
            result.put("type", type);
            result.put("parent_ci", parent);
            result.put("id", response.getLong("id"));

        } else if ("get".equals(operation)) {
            int rowCount = 0;
            ArrayList<JSONObject> ciRelationships = new ArrayList<>();
            // Each top-level key is a relationship type key whose value holds a "name", a "count"
            // and one entry per related CI type.
            for (String key : response.keySet()) {
                JSONObject relationship = response.getJSONObject(key);
                JSONObject type = new JSONObject();
                type.put("name", relationship.getString("name"));
                // Only the part before the first underscore is kept as the type id, so key "12_x"
                // gives "12" and key "12" stays "12"; the id is stored as a string.
                type.put("id", key.contains("_") ? key.split("_")[0] : key);
                for (String itr : relationship.keySet()) {
                    // Every key other than "name" and "count" is taken as a CI type id whose entry
                    // lists the related CIs under "ci_name".
                    if (!"name".equals(itr) && !"count".equals(itr)) {
                        JSONObject curRel = relationship.getJSONObject(itr);
                        JSONObject citype = new JSONObject();
                        citype.put("name", curRel.getString("display_name"));
                        citype.put("id", itr);
                        for (Object obj : curRel.getJSONArray("ci_name")) {
                            JSONObject ci = (JSONObject) obj;
                            JSONObject ciRelationship = new JSONObject();
                            ciRelationship.put("child_ci", new JSONObject().put("ci_type", citype).put("name", ci.getString("name")).put("id", ci.getLong("id")));
                            ciRelationship.put("type", type);
                            ciRelationship.put("parent_ci", parent);
                            // The record id is the relationship instance id, not the child CI id,
                            // which is what handleDelete later expects.
                            ciRelationship.put("id", ci.getLong("instance_relationship_id"));
                            ciRelationships.add(ciRelationship);
                            rowCount++;
                        }
                    }
                }
            }
            JSONObject[] toReturn = new JSONObject[ciRelationships.size()];
            toReturn = ciRelationships.toArray(toReturn);
            result.put("response", toReturn);
            // All records are returned in one page, so has_more_rows is false, start_index is 1
            // and row_count equals the number of records built.
            result.put("list_info", new JSONObject().put("has_more_rows", false).put("start_index", 1).put("row_count", rowCount));
        }
        return result;
    }

    /**
     * Reads the "ci_relationships" array and builds one new-format object per entry, with the
     * destination and relationship type ids sent as strings.
     */
    private JSONArray convertOldformatToNewformat(JSONObject inputData) {
        JSONArray toReturn = new JSONArray();
        JSONArray relationships = inputData.getJSONArray("ci_relationships");
        for (Object obj : relationships) {
            JSONObject curObj = (JSONObject) obj;
            JSONObject relObject = new JSONObject();
            Long relationshipTypeId = getIdfromObject(curObj, "type");
            // A negative type id marks the inverse direction: type id -5 gives is_inverse true and
            // relationship_type id "5", while 5 gives false and "5". Each entry therefore needs a
            // type with an id for this comparison.
            relObject.put("is_inverse", relationshipTypeId < 0 ? true : false);
            relObject.put("destination", new JSONObject().put("id", String.valueOf(getIdfromObject(curObj, "child_ci"))));
            relObject.put("relationship_type", new JSONObject().put("id", String.valueOf(relationshipTypeId < 0 ? -relationshipTypeId : relationshipTypeId)));
            toReturn.put(relObject);
        }
        return toReturn;
    }

    /**
     * Returns the "id" of the nested object under key, or null when the outer object, the key or
     * the id is absent or JSON null; a non-object value under key makes getJSONObject throw.
     */
    private Long getIdfromObject(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)) {
            JSONObject object = jsonObject.getJSONObject(key);
            if (object.has("id") && !object.isNull("id")) {
                return object.getLong("id");
            }
        }
        return null;
    }

}
