/*
 * Backs the role-to-support-group association APIs and a few related helpers. The two API methods
 * read the request's input JSON, query QueueRoleToUserMapping through DataAccessUtil, and then
 * hand the work to SDPAPIUtil: either a bulk delete of the matched mapping IDs or a support_group
 * list call with rewritten criteria. For callers without the SDAdmin role, both methods limit
 * results to the sites that ServiceDeskUtil.getSites returns for the request user. Both API
 * methods catch every exception and return a failed response_status inside an
 * EntityOrRelationshipResponse instead of throwing. getQueueID and handleRoleAssociationInput are
 * independent helpers used by other code.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance state, so the one shared instance can be used from any caller.
 */
public class RoleAssociationUtil {

    private static Logger logger = Logger.getLogger(RoleAssociationUtil.class.getName());
    private static RoleAssociationUtil util = null;

    static {
        // The instance is created once when the class loads, so getInstance never returns null.
        util = new RoleAssociationUtil();
    }

    public static RoleAssociationUtil getInstance() throws Exception {
        return util;
    }

    /**
     * Resolves a queue ID from its name and site by filtering the DataObject returned by
     * getAllQueuesDOFromCache, not by running a query; returns null when no row matches.
     */
    public Long getQueueID(String queueName, Long siteID) throws Exception {
        Long queueID = null;
        if(siteID != null && !siteID.equals("") && !siteID.equals("0")) {
            // Replaces siteID with the value getReferedSiteID returns; that value may be -1 or 0,
            // which the next check handles.
            siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID, 4);
        }
        // A site of -1 or 0 is turned into null, so the SITEID criterion below is built with a
        // null value.
        if(siteID!=null && (siteID == -1 || siteID == 0) ){
            siteID = null;
        }
        DataObject queueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
        // The name is compared with LIKE, and the false argument turns off case sensitivity.
        Criteria c1 = new Criteria(new Column("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.LIKE, false);
        Criteria c2 = new Criteria(new Column("QueueDefinition", "SITEID"), siteID, QueryConstants.EQUAL);
        c1 = c1.and(c2);
        // getValue yields a single QUEUEID even if several queues match; it is called once as a
        // null check and again to read the value.
        if (queueDO.getValue("QueueDefinition", "QUEUEID", c1) != null) {
            queueID = (Long) queueDO.getValue("QueueDefinition", "QUEUEID", c1);
        }
        return queueID;
    }

    /**
     * Removes every mapping between one user and one role. Expects {"delete_association":
     * {"userId": n, "roleId": m}}, collects the matching mapping IDs, and deletes them through the
     * generic bulk delete for support_group_role_association, whose DELETE result becomes the
     * response data.
     */
    public APIResult deleteSupportGroupRoleToUserAssociations(APIRequest apiRequest) {

        JSONObject response = new JSONObject();
        try {

            Long roleId = null, userId = null;
            ArrayList<Long> associationMappingIds = new ArrayList<Long>();
            // A missing body is treated as an empty object, so the check below throws
            // SDPAPIException 4001 rather than failing on null.
            JSONObject inputJSON = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
            if (!inputJSON.has("delete_association")) {
                throw new SDPAPIException(4001, "remove_grouproletouser_associations");
            }
            inputJSON = inputJSON.getJSONObject("delete_association");
            // Both keys are required; getLong also throws when a value is not numeric, and that
            // exception ends up in the catch block.
            if (!inputJSON.has("userId") || !inputJSON.has("roleId")) {
                throw new SDPAPIException(4001, "delete_association");
            } else {
                userId = inputJSON.getLong("userId");
                roleId = inputJSON.getLong("roleId");
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("QueueRoleToUserMapping"));
            query.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "MAPPINGID"));
            Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), userId, QueryConstants.EQUAL));
            // Non-admins may only delete mappings whose queue is in one of their sites; the
            // LEFT_JOIN to QueueDefinition supplies the SITEID that this filter uses.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                Join join = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.LEFT_JOIN);
                query.addJoin(join);
                c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil.getInstance().getSites(apiRequest.userId, null).toArray(), QueryConstants.IN));
            }
            query.setCriteria(c1);

            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            // When nothing matches, the list stays empty and an empty ID array is still passed to
            // the bulk delete.
            if (dataObject.containsTable("QueueRoleToUserMapping")) {
                Iterator it = dataObject.getRows("QueueRoleToUserMapping");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    associationMappingIds.add((Long) row.get("MAPPINGID"));
                }
            }

            // apiRequest is replaced by the request that the bulk delete returns, and the response
            // is read from its result.
            apiRequest = SDPAPIUtil.invokeBulkDelete("support_group_role_association", associationMappingIds.toArray(new Long[associationMappingIds.size()]), null, null, false, true, false, null, Boolean.FALSE);
            response = apiRequest.result.getResultJSON(EntityOperation.DELETE);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting role associations : ", e);
            JSONObject jObj = new JSONObject();
            jObj.put("status", "failed");
            jObj.put("status_code", 4004);
            jObj.put("message", e.getMessage());
            response.put("response_status", jObj);
        }

        // Both paths return this wrapper; on success it carries the bulk-delete result JSON.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remove_grouproletouser_associations", false);
        er.setData(response);
        return new APIResult(er);
    }

    /**
     * Lists support groups not yet mapped to a role by turning list_info into a support_group list
     * request. The role comes from search_fields or from search_criteria, but not both. The method
     * adds "id not in <mapped queue IDs>", "deleted is false", a site filter for non-admins and,
     * for search_fields, user and name filters. It then returns the list API's result with the
     * caller's search input echoed back.
     */
    public APIResult getUnassociatedSupportGroups(APIRequest apiRequest) {

        JSONObject response = new JSONObject();
        ArrayList<Long> associatedSupGrpIds = new ArrayList<Long>();
        try {

            Long roleId = null, userId = null;
            JSONObject inputJSON = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON() : new JSONObject();
            JSONObject list_info = null, search_fields = new JSONObject();
            JSONArray search_criteria = new JSONArray(), modifiedSearchCrit = new JSONArray();

            if (!inputJSON.has("list_info")) {
                throw new SDPAPIException(4001, "get_unassociated_supportgroups");
            }
            list_info = inputJSON.getJSONObject("list_info");

            // Validation for search fields
            if (list_info.has("search_fields")) {
                search_fields = list_info.getJSONObject("search_fields");
                // At most three keys are accepted, and group_role.id must be one of them.
                if (!search_fields.has("group_role.id") || (search_fields.length() > 3)) { // group_role.id, user.id, name
                    throw new SDPAPIException(4001, "get_unassociated_supportgroups");
                }
            } else if (list_info.has("search_criteria")) {
                if (list_info.get("search_criteria") instanceof JSONArray) {
                    search_criteria = list_info.getJSONArray("search_criteria");
                } else if (list_info.get("search_criteria") instanceof JSONObject) {
                    // A single criterion object is wrapped in a one-element array, so both shapes
                    // go through the same validation.
                    search_criteria.put(list_info.get("search_criteria"));
                }
                // This call also fills modifiedSearchCrit with the rewritten non-role criteria; a
                // null return means no role was given or an unsupported field appeared.
                roleId = validateAndModifySearchCriteria(search_criteria, modifiedSearchCrit);
                if (roleId == null || (roleId != null && search_criteria.length() > 3)) { // group_role.id, user.id, support_group.name
                    throw new SDPAPIException(4001, "get_unassociated_supportgroups");
                }
            }

            // search_fields and search_criteria must not be given together
            if (list_info.has("search_fields") && list_info.has("search_criteria")) {
                throw new SDPAPIException(4001, "get_unassociated_supportgroups");
            }

            // Take group_role.id from search fields
            if (search_fields.has("group_role.id") && roleId == null) {
                // optLong yields 0 when the value is not numeric.
                roleId = search_fields.optLong("group_role.id");
            }

            // Collect the support groups already associated with the role
            Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, QueryConstants.EQUAL);
            // Every QUEUEID mapped to the role for any user is collected; a queue mapped for
            // several users appears more than once.
            DataObject dataObject = DataAccessUtil.getInstance().get("QueueRoleToUserMapping", c1);
            if (dataObject.containsTable("QueueRoleToUserMapping")) {
                Iterator it = dataObject.getRows("QueueRoleToUserMapping");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    associatedSupGrpIds.add((Long) row.get("QUEUEID"));
                }
            }

            /*
             Add criteria to the request which will make sure only
             unassociated support groups will be fetched
             */
            // id not in (1, 2, 3...)
            JSONObject crit = new JSONObject();
            crit.put("field", "id");
            crit.put("values", associatedSupGrpIds);
            crit.put("condition", "not in");
            // The first criterion in the chain has no logical_operator, so "and" is only added
            // when rewritten user criteria come before it.
            if (modifiedSearchCrit.length() > 0) {
                crit.put("logical_operator", "and");
            }
            modifiedSearchCrit.put(crit);

            // deleted is false 
            crit = new JSONObject();
            crit.put("field", "deleted");
            crit.put("value", false);
            crit.put("condition", "is");
            crit.put("logical_operator", "and");
            modifiedSearchCrit.put(crit);

            // list_info holds this same array, so criteria appended further down still reach the
            // list call.
            list_info.put("search_criteria", modifiedSearchCrit);

            // Check for visibility
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                // user's sites criteria
                crit = new JSONObject();
                // Non-admins only see groups in their own sites, which mirrors the site filter
                // used in the delete method.
                crit.put("field", "site.id");
                crit.put("values", ServiceDeskUtil.getInstance().getSites(apiRequest.userId, null));
                crit.put("condition", "in");
                crit.put("logical_operator", "and");
                modifiedSearchCrit.put(crit);
            }

            if (search_fields.length() > 0) {
                if (search_fields.has("user.id")) {
                    crit = new JSONObject();
                    // Restricts the list to groups whose technicians include this user.
                    userId = search_fields.optLong("user.id");
                    crit.put("field", "technicians.id");
                    crit.put("value", userId);
                    crit.put("condition", "is");
                    crit.put("logical_operator", "and");
                    modifiedSearchCrit.put(crit);
                }
                if ((search_fields.has("name")) && (search_fields.get("name") != null)) {
                    crit = new JSONObject();
                    crit.put("field", "name");
                    crit.put("value", search_fields.get("name").toString());
                    crit.put("condition", "like");
                    crit.put("logical_operator", "and");
                    modifiedSearchCrit.put(crit);
                }
                // The search_fields content has been moved into the criteria chain, so the list
                // API receives only search_criteria.
                list_info.remove("search_fields");
            }
            APIRequest apiRequest1 = SDPAPIUtil.invokeListAPICall("support_group", list_info, null, null, true, false);
            APIResult result = apiRequest1.result;

            // The response's list_info echoes the request's search input instead of the internal
            // criteria: search_fields when they were given, otherwise the search_criteria array,
            // whose entries were rewritten in place during validation. When neither was given, it
            // is an empty array.
            JSONObject resp_listinfo = result.getResultJSON(EntityOperation.GET).getJSONObject("list_info");
            if (search_fields.length() > 0) {
                resp_listinfo.put("search_fields", search_fields);
                resp_listinfo.remove("search_criteria");
            } else {
                resp_listinfo.put("search_criteria", search_criteria);
            }

            // On success the list API's own result is returned, not the wrapper built after the
            // catch.
            return result;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting support groups for updating associations: ", e);
            JSONObject jObj = new JSONObject();
            jObj.put("status", "failed");
            jObj.put("status_code", 4004);
            jObj.put("message", e.getMessage());
            response.put("response_status", jObj);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_supportgroups", false);
        er.setData(response);
        return new APIResult(er);
    }

    /**
     * Validates the search Criteria to have only group_role.id, support_group.name, user.id and the respective values
     *
     * @return the role id, or null if the criteria contain any other field
     */
    public Long validateAndModifySearchCriteria(JSONArray searchCriteria, JSONArray modifiedSearchCrit) {
        Long roleId = null;
        for (int i = 0; i < searchCriteria.length(); i++) {

            JSONObject searchJSON = searchCriteria.getJSONObject(i);
            if ("group_role.id".equals(searchJSON.getString("field"))) {
                // getLong throws if the value is missing; when several group_role.id entries
                // appear, the last one wins.
                roleId = searchJSON.getLong("value");
            } else if ("support_group.name".equals(searchJSON.getString("field"))) {
                // The same object is added to modifiedSearchCrit and then renamed in place, so the
                // caller's searchCriteria array sees the rename too.
                modifiedSearchCrit.put(searchJSON);
                searchJSON.put("field", "name");
                // Adds an OR child on site.name with the same values, so a group matches by its
                // own name or by its site's name; the values are read from "values", and
                // getJSONArray throws if that key is absent.
                JSONArray childCrit = new JSONArray().put(new JSONObject().put("field", "site.name").put("values", searchJSON.getJSONArray("values"))
                        .put("condition", "like")
                        .put("logical_operator", "or"));
                searchJSON.put("children", childCrit);
            } else if ("user.id".equals(searchJSON.getString("field"))) {
                modifiedSearchCrit.put(searchJSON);
                searchJSON.put("field", "technicians.id");
            } else {
                // An unsupported field clears any role found so far and stops the loop. For
                // example, [group_role.id=5, status=x] returns null, although entries before it
                // may already be in modifiedSearchCrit.
                roleId = null;
                break;
            }
        }
        return roleId;
    }

    public void handleRoleAssociationInput(JSONArray oldRoleAssociations, JSONArray inputRoleAssociations, boolean isBulkOperation) {
        // Uses "org_role" as the key that holds the role object in each association.
        handleRoleAssociationInput(oldRoleAssociations,inputRoleAssociations,isBulkOperation,"org_role");
    }

    /**
     * @param isBulkOperation       If it's a Bulk Put Operation, old associations which are not mentioned in
     *                              the input are appended to the input so that they remain unchanged.
     */
    public void handleRoleAssociationInput(JSONArray oldRoleAssociations, JSONArray inputRoleAssociations, boolean isBulkOperation,String orgRoleFieldName) {
        // Gives input associations that have no id the id of the existing association with the
        // same role, matched by role ID or role name; inputRoleAssociations is changed in place.
        ArrayList<Long> inputOrgRolesID = new ArrayList<>();
        ArrayList<String> inputOrgRolesName = new ArrayList<>();
        // The length is read before anything is appended, so old associations added in bulk mode
        // are never rescanned by the inner loop.
        int inputRoleAssociationsLength = inputRoleAssociations.length();
        if (isBulkOperation) {
            for (int j = 0; j < inputRoleAssociationsLength; j++) {
                JSONObject newRoleObj = inputRoleAssociations.getJSONObject(j).getJSONObject(orgRoleFieldName);
                long newOrgRoleID = newRoleObj.optLong("id");
                String newOrgRoleName = newRoleObj.optString("name");
                // An id of 0 (absent or not numeric) means the role is matched by name; optString
                // never returns null, so the else branch always adds a name.
                if (newOrgRoleID != 0) {
                    inputOrgRolesID.add(newOrgRoleID);
                } else if (newOrgRoleName != null) {
                    inputOrgRolesName.add(newOrgRoleName);
                }
            }
        }
        int len = oldRoleAssociations.length();
        for (int i = 0; i < len; i++) {
            JSONObject oldRoleAssociation = (JSONObject) oldRoleAssociations.get(i);
            JSONObject oldOrgRole = oldRoleAssociation.getJSONObject(orgRoleFieldName);
            long oldOrgRoleID = oldOrgRole.getLong("id");
            String oldOrgRoleName = oldOrgRole.getString("name");
            // In bulk mode, an existing role that the input does not name is appended unchanged.
            // For example, old roles A and B with input naming only A leaves B appended.
            if (isBulkOperation && !inputOrgRolesID.contains(oldOrgRoleID) && !inputOrgRolesName.contains(oldOrgRoleName)) {
                inputRoleAssociations.put(oldRoleAssociation);
                continue;
            }
            for (int j = 0; j < inputRoleAssociationsLength; j++) {
                JSONObject inputRoleAssociation = inputRoleAssociations.getJSONObject(j);
                long newRoleAssociationID = inputRoleAssociation.optLong("id");
                // Input entries that already carry an id are left as they are.
                if (newRoleAssociationID != 0) {
                    continue;
                }
                JSONObject newOrgRole = inputRoleAssociation.getJSONObject(orgRoleFieldName);
                long newOrgRoleID = newOrgRole.optLong("id");
                String newOrgRoleName = newOrgRole.optString("name");
                // A match on either name or ID is enough, so several input entries can receive the
                // same old id.
                if (oldOrgRoleName.equals(newOrgRoleName) || newOrgRoleID == oldOrgRoleID) {
                    inputRoleAssociations.getJSONObject(j).put("id", Long.valueOf(oldRoleAssociation.getString("id")));
                }
            }
        }
    }
}
