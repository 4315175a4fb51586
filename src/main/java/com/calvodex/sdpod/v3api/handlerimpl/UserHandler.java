package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves the one Entity passed to its constructor. The name of the inherited entity
 * field (user, technician or orguser) selects the branches below, and UserAPIUtil.isEsmDirectory
 * decides the ESM directory paths.
 */
public class UserHandler extends DefaultEntityHandler {
    public UserHandler(Entity entity) throws Exception {
        super(entity);
    }

    /**
     * Short-circuits the allowed-value check for one case and otherwise defers to the base
     * handler. In an MDH setup, a caller without SDOrgAdmin but with CreateRequester who sets a
     * user's reporting_to gets the supplied id back as is, so the base lookup never runs for that
     * value. Any other entity, field or role mix, or a JSON without an id, takes the normal path.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester") && "user".equals(referringEntity.getName()) && "reporting_to".equals(referringField.getName()) && thisEntityJSON.has("id")) {
            return thisEntityJSON.getLong("id");
        }
        return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    }

    /**
     * Builds the base criteria for allowed values entirely in UserAPIUtil, passing along the joins
     * list and this handler's entity. The base class version is not called.
     */
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return UserAPIUtil.getInstance().getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, joins, thisEntityData, apiRequest, entity);
    }

    /**
     * Partial data is fetched by UserAPIUtil with the entity name passed along, so the lookup is
     * tied to whichever user entity this handler serves.
     */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        return UserAPIUtil.getInstance().getUserPartialData(id, entity.getName());
    }

    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        return false;
    }

    /**
     * Looks up each id one at a time through the same path as the single-id version and keeps the
     * input order. An empty array yields an empty JSONArray.
     */
    public JSONArray getPartialData(Long[] ids) throws Exception {
        JSONArray toReturn = new JSONArray();
        for (Long id : ids) {
            toReturn.put(UserAPIUtil.getInstance().getUserPartialData(id, entity.getName()));
        }
        return toReturn;
    }

    /**
     * Checks run in a fixed order and the first one that decides wins: the skipAuthorization
     * policy, orguser gating, rules for the images sub-resource, the base role check, then
     * user-specific checks chosen by referring field and finally by original operation. The early
     * checks refuse by throwing SDPAPIException; only the base check and the UserAPIUtil helpers
     * can answer false.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        // Outside an MDH setup, orguser is refused for plain entity calls, meaning those where
        // info.operationName is null. Named operations such as allowed_values or metainfo pass
        // this test.
        if (!MDHSettings.getInstance().isMDHSetup() && "orguser".equals(entity.getName()) && info.operationName == null) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // Inside MDH, a plain orguser call other than GET needs the organization admin flag or the
        // SDOrgAdmin role, unless the caller's user type is Requester. GETs are let through at
        // this step.
        if ("orguser".equals(entity.getName()) && info.operationName == null && !MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && info.originalEntityOperation != EntityOperation.GET && !"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
            throw new SDPAPIException("sdp.common.noprivilege", 4002);
        }
        // For the images field, every non-GET is settled here and never reaches the base check.
        // Updating another user's image throws, a demo build rejects any update, and otherwise the
        // request is accepted.
        if (info.referringField != null && "images".equals(info.referringField.getName())) {
            if (!EntityOperation.GET.equals(info.originalEntityOperation)) {
                if (beanObj != null && !apiRequest.userId.equals(beanObj.getId()) && EntityOperation.UPDATE.equals(info.originalEntityOperation)) {
                    throw new SDPAPIException("sdp.common.noprivilege", 4002);
                }
                if (EntityOperation.UPDATE.equals(info.originalEntityOperation) && SDDataManager.getInstance().isDemoBuild()) {
                    throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
                }
                // Marks this thread as doing a profile picture add. mediaPostDBOperation removes
                // this flag, so the two must stay paired or the flag stays set on the thread.
                MDHThreadLocal.setAdditionalInfo("user_profile_pic_add", "true");
                return true;
            } else if (!UserAPIUtil.getInstance().isFieldAllowedBasedOnRestriction("profile_pic")) {
                if(beanObj != null && !apiRequest.userId.equals(beanObj.getId())) {
                    throw new SDPAPIException("sdp.common.noprivilege", 4002);
                }
            }
        }
        // A false from the base role check ends here; the later checks can only narrow a request
        // the base already granted.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
        if (!isAuthorized) {
            return false;
        }
        // When reached as a sub-entity of a parent other than user, technician or orguser, the
        // base answer stands and none of the per-operation checks below apply.
        if (info.parentInfo != null && !"orguser".equals(info.parentInfo.getParentEntity().getName()) && !"user".equals(info.parentInfo.getParentEntity().getName()) && !"technician".equals(info.parentInfo.getParentEntity().getName())) {
            return isAuthorized;
        }
        // A reference through a field other than attachments or images, where the field's owning
        // entity is user, technician or orguser, is treated as an allowed-values call and decided
        // entirely by validateAllowedValueCall.
        if ((info.referringField != null && !"attachments".equals(info.referringField.getName()) && !"images".equals(info.referringField.getName()))) {
            String entityName = info.referringField.getEntity().getName();
            if ("user".equals(entityName) || "technician".equals(entityName) || "orguser".equals(entityName)) {
                return UserAPIUtil.getInstance().validateAllowedValueCall(beanObj, apiRequest.userId, info, entityName);
            }
        }
        // Attachment updates, through the attachments field or the upload operation, get an extra
        // role check. Its result is not read, so it can only refuse by throwing; on success the
        // operation checks below still run.
        if (((info.referringField != null && "attachments".equals(info.referringField.getName())) || "upload".equals(apiRequest.convenienceOperationName)) && info.originalEntityOperation == EntityOperation.UPDATE) {
            UserAPIUtil.getInstance().validateRoleForAttachment(beanObj, apiRequest, apiRequest.userId, info, entity.getName());
        }
        // allowed_values, metainfo and image updates need nothing beyond the base check. Every
        // other call is routed by its original operation, and any operation other than GET,
        // DELETE, UPDATE or ADD keeps the base answer.
        if ("allowed_values".equals(info.operationName) || "metainfo".equals(info.operationName) || (info.originalEntityOperation == EntityOperation.UPDATE && "images".equals(info.operationName))) {
            return isAuthorized;
        } else if (info.originalEntityOperation == EntityOperation.GET) {
            return UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, entity, info.operationName);
        } else if (info.originalEntityOperation == EntityOperation.DELETE) {
            // Delete authorization reads the id from the loaded bean, so a bean must be present on
            // this path.
            return UserAPIUtil.getInstance().isAuthorizedForDelete(info, beanObj.getId(), entity);
        } else if (info.originalEntityOperation == EntityOperation.UPDATE) {
            return UserAPIUtil.getInstance().isAuthorizedForUpdate(beanObj, apiRequest.userId, info, apiRequest);
        } else if (info.originalEntityOperation == EntityOperation.ADD) {
            return UserAPIUtil.getInstance().isAuthorizedForAdd(info);
        }
        return isAuthorized;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        UserAPIUtil.getInstance().applyScopingRulesForSelectQuery(query, entity, apiRequest);
    }

    /**
     * Special-cases several user fields before falling back to the base criteria builder.
     * operation_type values that match neither keyword also fall through to the base.
     */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // Fields in this list take the boolean branch below, which also brings in rows where the
        // column is unset.
        List<String> booleanFields = Arrays.asList("enable_telephony", "is_org_admin", "service_request_approver", "is_technician", "purchase_approver");
        if ("type".equals(field.getName()) && "user".equals(entity.getName())) {
            Criteria cri = null;
            // Matching is by substring of the keyword, not by equality. "User", "us" and even ""
            // hit the first branch because they occur inside "user"; "Tech" hits the second; any
            // other text, such as "admin", yields the PortalUsers.ID criteria.
            if ("user".contains(val.toString().toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
            } else if ("technician".contains(val.toString().toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, QueryConstants.EQUAL);
            }
            return cri;
        } else if ("operation_type".equals(field.getName())) {
            // As with type, the value only has to occur inside the keyword, so "user_list" selects
            // the acknowledge criteria. A value such as "user_" occurs in both keywords and takes
            // the first.
            if ("user_list_for_acknowledge".contains(val.toString().toLowerCase())) {
                return UserAPIUtil.getInstance().getCriteriaForAssociatedUsers();
            } else if ("user_suggestions".contains(val.toString().toLowerCase())) {
                return UserAPIUtil.getInstance().getCriteriaForUserSuggestion();
            }
        } else if ("associated_sites".equals(field.getName()) && "technician".equals(entity.getName()) && val != null) {
            if (val instanceof Object[]) {
                // The set drops duplicates, so two child sites under the same parent, such as ids
                // 5 and 6 under parent 2, produce the single value "2"; null may also be among the
                // values.
                HashSet<String> uniqueValues = new HashSet<>();
                Object[] valArray = (Object[]) val;
                for (Object valObj : valArray) {
                    String currentVal = valObj.toString();
                    if (!"-1".equals(currentVal) && !"0".equals(currentVal)) {
                        try {
                            Object siteID = TechSiteMappingUtil.getInstance().getParentSiteID(Long.valueOf(currentVal));
                            uniqueValues.add(siteID == null ? null : siteID.toString());
                        } catch (Exception e) {
                            // An id that TechSiteMappingUtil rejects as invalid is kept as given
                            // instead of failing the whole filter; any other exception propagates.
                            if (e.getMessage().contains("Invalid site id passed to getParentSiteID() Site")) {
                                uniqueValues.add(currentVal);
                            } else {
                                throw e;
                            }
                        }
                    } else {
                        uniqueValues.add(null);
                    }
                }

                // The value passed on to the base builder is now a String array with one entry per
                // distinct parent site.
                val = uniqueValues.toArray(new String[]{});
            } else {
                try {
                    // A single id is converted the same way; if the lookup rejects it as invalid,
                    // val keeps the value it had.
                    val = TechSiteMappingUtil.getInstance().getParentSiteID(Long.valueOf(val.toString()));
                } catch (Exception e) {
                    if (!e.getMessage().contains("Invalid site id passed to getParentSiteID() Site")) {
                        throw e;
                    }
                }
                // A null parent, or a value still equal to "-1" or "0", returns
                // TechSiteMappingUtil's site filter for this comparator instead of an id criteria.
                // Other ids go on to the base builder.
                if (val == null || "-1".equals(val.toString()) || "0".equals(val.toString())) {
                    return TechSiteMappingUtil.getInstance().getCriteriaForUserSiteFilter(comparator);
                }
            }
        } else if ("secondary_emailids".equals(field.getName())) {
            // Secondary email ids and associated roles each have their own criteria builders in
            // UserAPIUtil, which receive the raw value and the comparator.
            return UserAPIUtil.getInstance().getCriteriaForSecondaryEmailIDs(val, comparator, entity);
        } else if ("associated_roles".equals(field.getName())) {
            return UserAPIUtil.getInstance().getCriteriaForAssociatedRoles(val, comparator, field);
        } else if (booleanFields.contains(field.getName())) {
            Column criCol = getCriteriaColumnForField(field);
            Criteria cri = new Criteria(criCol, val, comparator, false);
            // Only a Boolean false counts as false; the string "false" does not. Rows with a null
            // column are merged in for EQUAL with false, or NOT_EQUAL with any other
            // value.
            Boolean isFalseValue = (val instanceof Boolean && !(Boolean) val);
            // Unset boolean columns are treated as false
            if ((comparator == QueryConstants.EQUAL && isFalseValue) || (comparator == QueryConstants.NOT_EQUAL && !isFalseValue)) {
                // Example: is_technician EQUAL Boolean.FALSE and purchase_approver NOT_EQUAL
                // Boolean.TRUE both merge in a null check, while is_technician EQUAL Boolean.TRUE
                // does not. The null check names the field's table and column directly, whereas
                // the comparison uses getCriteriaColumnForField.
                cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), null, QueryConstants.EQUAL), false);
            }
            return cri;
        }
        return super.getCriteriaForField(field, val, comparator);
    }

    /**
     * Validates field restrictions, removes the type search field, builds the base search
     * criteria, then ANDs a type criteria back in. The restriction checks throw SDPAPIException
     * 4001 naming the offending input key: fields_required, search_fields or search_criteria.
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        ListInfo temp = null;
        String searchText = null;
        JSONObject jObj = input.getListInfo();
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Set by getFieldsForAllowedValues when the entity has no inactive field. While it is
        // true, the fields_required check below is skipped, so the fixed allowed-values field list
        // is not tested against restrictions.
        Boolean isDefaultFieldsRequired = (Boolean)apiRequest.getTransientValue("default_field_required");
        Boolean needToRestrictSearchAndFieldRequired = UserAPIUtil.getInstance().applyRestrictionFieldProcess(apiRequest,false);
        Set<String> allowedAPIKeys = null;
        if(needToRestrictSearchAndFieldRequired){
            allowedAPIKeys= UserAPIUtil.getInstance().getAllowedAPIKeys();
            // Allowed-values lookups made for a release, request or change also accept
            // associated_sites and support_group. These keys are added directly to the set that
            // getAllowedAPIKeys returned.
            if (input.getAllowedValuesInfo()!=null && input.getAllowedValuesInfo().getReferringEntity() !=null
                    && (input.getAllowedValuesInfo().getReferringEntity().getName().equals("release") ||
                    input.getAllowedValuesInfo().getReferringEntity().getName().equals("request") ||
                    input.getAllowedValuesInfo().getReferringEntity().getName().equals("change"))) {
                allowedAPIKeys.add("associated_sites");
                allowedAPIKeys.add("support_group");
            }
            List<String> fieldsRequired = input.getRequiredFields();
            if(!(isDefaultFieldsRequired != null && isDefaultFieldsRequired) && fieldsRequired != null){
                for(String fieldName : fieldsRequired){
                    if(!allowedAPIKeys.contains(fieldName)){
                        throw new SDPAPIException(4001, "fields_required");
                    }
                }

            }
        }
        // Handles the 'type' param in list operation.
        if (jObj.has("search_fields") && !jObj.isNull("search_fields")) {
            JSONObject searchJSON = jObj.getJSONObject("search_fields");
            // The type key is taken out of search_fields before the base search runs, and a new
            // ListInfo is built from the changed JSON so the base builder never sees it. The
            // removal edits the search_fields object read from the input.
            if (searchJSON.has("type")) {
                searchText = searchJSON.getString("type");
                searchJSON.remove("type");
                temp = new ListInfo(null, jObj);
            }
            // Every remaining search_fields key must pass isFieldNameExistInAllowedAPIKeys. type
            // has already been removed, so it is exempt.
            if(needToRestrictSearchAndFieldRequired) {
                for (Object searchFieldKey : searchJSON.keySet()) {
                    Boolean isValidSearchField = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys,(String) searchFieldKey);
                    if(!isValidSearchField) {
                        throw new SDPAPIException(4001, "search_fields");
                    }
                }
            }
        }
        if(needToRestrictSearchAndFieldRequired){
            Object searchCriteriaObj = jObj.opt("search_criteria");
            if(jObj.has("search_criteria") && !jObj.isNull("search_criteria")){
                Boolean isValidSearchCriteria = true;
                // An object criteria is checked on its own field and on the field of each direct
                // child; checking stops at the first disallowed name.
                if (searchCriteriaObj instanceof JSONObject) {
                    JSONObject searchCriteriaJsonObj = (JSONObject) searchCriteriaObj;
                    String fieldName = searchCriteriaJsonObj.optString("field");
                    if(fieldName != null){
                        isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys,fieldName);
                    }
                    JSONArray childrenArray = searchCriteriaJsonObj.optJSONArray("children");
                    if(childrenArray != null && childrenArray.length()>0 && isValidSearchCriteria){
                        for(int i=0;i<childrenArray.length();i++){
                            JSONObject childJson = childrenArray.optJSONObject(i);
                            if(childJson !=null && childJson.optString("field")!=null){
                                fieldName = childJson.getString("field");
                                isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys,fieldName);
                                if(!isValidSearchCriteria){
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // Any search_criteria that is not an object is handled as an array, and the
                    // field of each element is checked the same way.
                    JSONArray searchCriteriaJsonArray = (JSONArray) searchCriteriaObj;
                    if(searchCriteriaJsonArray != null && searchCriteriaJsonArray.length()>0){
                        for(int i=0;i<searchCriteriaJsonArray.length();i++){
                            JSONObject subCriteriaJson = searchCriteriaJsonArray.optJSONObject(i);
                            if(subCriteriaJson !=null && subCriteriaJson.optString("field")!=null){
                                String fieldName = subCriteriaJson.getString("field");
                                isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys,fieldName);
                                if(!isValidSearchCriteria){
                                    break;
                                }
                            }
                        }
                    }
                }
                if(!isValidSearchCriteria) {
                    throw new SDPAPIException(4001, "search_criteria");
                }
            }
        }

        // Without a type search, the input goes to the base builder unchanged.
        if (temp == null) {
            temp = input;
        }
        Criteria toReturn = super.getSearchCriteria(temp, sq);
        // Uses the same substring rules as the type branch of getCriteriaForField, and the two
        // must be kept in step. For example, "tech" selects the NOT_EQUAL PortalTechnicians.ID
        // criteria, which is ANDed onto the base criteria, or used alone when the base returned
        // null.
        if (searchText != null) {
            Criteria cri = null;
            if ("user".contains(searchText.toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
            } else if ("technician".contains(searchText.toLowerCase())) {
                cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, QueryConstants.EQUAL);
            }
            if (toReturn != null && cri != null) {
                toReturn = toReturn.and(cri);
            } else {
                if (cri != null) {
                    toReturn = cri;
                }
            }
        }
        return toReturn;
    }

    /**
     * Builds the list query from the entity's list-view tables minus EntityInstanceAssociation,
     * which applyEntityScope joins separately when linked-entity input asks for it. Asset builds
     * also drop the tables that UserAPIUtil removes.
     */
    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        List listViewTables = new ArrayList();
        listViewTables.addAll(entity.getAllTablesForListView());
        listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));

        if (ServiceDeskUtil.getInstance().isAssetBuild() && listViewTables.size() > 0) {
            UserAPIUtil.getInstance().removeTablesForAEbuild(listViewTables);
        }

        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
        return query;
    }

    /**
     * The required fields are first filtered through removeCIAttFromFieldsRequired and written
     * back into input, so the base builder and later steps see the reduced list. A missing or
     * empty list is left alone.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> neededFields = input.getRequiredFields();
        if (neededFields != null && neededFields.size() > 0) {
            neededFields = UserAPIUtil.getInstance().removeCIAttFromFieldsRequired(neededFields);
            input.setFieldsRequired(neededFields);
        }
        super.addSelectColumnsToSelectQuery(query, input);
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            UserAPIUtil.getInstance().removeColumnsForAEBuild(query);
        }
        try
        {
            // getTableNameForTableAlias throws when the alias is absent, and that exception is the
            // only signal used here. It ensures the left join from UserDepartment to
            // DepartmentDefinition is added exactly once under that alias.
            query.getTableNameForTableAlias("department_DepartmentDefinition");
        }
        catch (Exception e)
        {
            // Department join is missing; add it
            query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, "UserDepartment", "department_DepartmentDefinition", Join.LEFT_JOIN));

        }
    }

    /**
     * Builds the single-record query. All get-operation tables are left-joined under an id
     * criteria on the identifier field, UDF holder tables are appended, and the criteria is
     * adjusted by modifyGetQuery. Outside ESM directories, the instance association join and its
     * three columns are added back.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field field = EntityFields.getIdentifierField(entity);
        String tableName = field.getTableName();
        String colName = field.getColumnName();
        Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
        SelectQuery query = null;
        List<String> allTables = new ArrayList<>();
        allTables.addAll(entity.getAllTablesForGetOperation());
        allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));

        if (ServiceDeskUtil.getInstance().isAssetBuild() && allTables.size() > 0) {
            UserAPIUtil.getInstance().removeTablesForAEbuild(allTables);
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        // Every table is joined as a left join, so a user with no rows in some of these tables is
        // still returned.
        boolean[] isLeftJoins = new boolean[allTables.size()];
        Arrays.fill(isLeftJoins, true);
        query = QueryConstructor.get(allTables, isLeftJoins, crit);
        List<Field> fields = EntityFields.getUDFHolderFields(entity);
        for (Field udfField : fields) {
            UDFValueHandler.appendTableToQuery(query, udfField, true);
        }
        Criteria cr = query.getCriteria();
        cr = UserAPIUtil.getInstance().modifyGetQuery(cr, query, allTables, entity, apiRequest.operation);
        query.setCriteria(cr);
        if (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "user", "SDUser", "USERID");
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
            query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
        }
        return query;
    }

    /**
     * Deletion is done wholly by UserAPIUtil.deleteUser; neither the base delete logic nor the
     * entityJSON argument is used.
     */
    @Override
    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        UserAPIUtil.getInstance().deleteUser(entityDO, apiRequest, entity);
    }

    /**
     * userAddHandler extends the base DataObject, which is then parked as the transient value
     * "userDO" for later steps of the same request. updateDOForEdit stores the same key.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dObj = super.convertToDO(apiRequest);
        UserAPIUtil.getInstance().userAddHandler(dObj, apiRequest, entity);
        apiRequest.setTransientValue("userDO", dObj);
        return dObj;
    }

    /**
     * convertTOJSON edits the bean built by the base conversion in place, so the returned bean is
     * the same object.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
        EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
        UserAPIUtil.getInstance().convertTOJSON(toReturn, apiRequest, dObj, entity);
        return toReturn;
    }

    /**
     * Besides storing "userDO", an edit marks the request with isUpdateCall set to true.
     * convertToDO never sets that value, so readers can tell an edit from an add.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        super.updateDOForEdit(apiRequest, dObj);
        UserAPIUtil.getInstance().userUpdateHandler(apiRequest, dObj, entity);
        apiRequest.setTransientValue("userDO", dObj);
         apiRequest.setTransientValue("isUpdateCall",true);
    }

    /**
     * Writes CI history for edit and add, and returns null, so no field diffs are handed back.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        // Import requests set the form's CSV flag before any history is written.
        Boolean isImport = false;
        if(apiRequest != null && apiRequest.requestPolicy != null && apiRequest.requestPolicy.isImport){
            isImport = true;
        }

        if ("edit".equals(operation)) {
            AddCIForm form = new AddCIForm();
            if(isImport){
                form.setDataFromCSVFile(true);
            }
            // A dataFrom value on the new bean sets the form's operation mode through UserAPIUtil.
            if(!newBean.isNull("dataFrom")){
                UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
            }
            Boolean isInfoUpdatedInThreadLocal = false;
            // Requesters editing an orguser in MDH without org admin mode get the
            // isUserAddHistoryInfo flag only around insertCIHistoryInfo. It is removed right
            // after, and only if this branch set it.
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && "orguser".equals(entity.getName()) && !MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup()){
                isInfoUpdatedInThreadLocal = true;
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
            }
            // insertCIHistoryInfo receives a clone of olddo rather than olddo itself.
            CMDBUtil.getInstance().insertCIHistoryInfo(newdo, form, (DataObject) olddo.clone(), true);
            if(isInfoUpdatedInThreadLocal){
                MDHThreadLocal.removeAdditionalInfo("isUserAddHistoryInfo");
            }
        } else if ("add".equals(operation)) {
            AddCIForm form = new AddCIForm();
            if(isImport){
                form.setDataFromCSVFile(true);
            }
            if(!newBean.isNull("dataFrom")){
                UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
            }

            // Add history is built as a separate DataObject from the id and the new bean's name,
            // then merged into newdo, so name must be present in the bean.
            DataObject dObj = UserAPIUtil.getInstance().handleHistoryForAddOperation(form, id, newBean.get("name").toString());
            newdo.merge(dObj);
            // Unlike the edit branch, this flag is set for user adds in MDH and left in place.
            if("user".equals(entity.getName()) && MDHSettings.getInstance().isMDHSetup()){
                MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
            }
        }
        return null;
    }

    /**
     * Dispatches named operations. associated_assets, software_licenses and
     * dissociate_from_instance produce their own APIResult, history answers directly, and
     * acknowledge and profile_images return at once without the audit log. The rest fill response
     * and apiName, which are wrapped into an APIResult below, and unknown names go to the base
     * handler.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String apiName =null;
        JSONObject response = null;
        APIResult apiResult = null;
        if("associated_assets".equals(apiRequest.convenienceOperationName)){
            apiResult = UserAPIUtil.getInstance().fetchUserAssociationDetails("associated_assets", apiRequest);
        }
        else if("software_licenses".equals(apiRequest.convenienceOperationName)){
            apiResult = UserAPIUtil.getInstance().fetchUserAssociationDetails("software_licenses", apiRequest);
        }
        else {
            // History for one user requires GET authorization on that user. Listing history
            // without an entity id is limited to the SDAdmin role. Both paths return before the
            // audit-log step.
            if (apiRequest.convenienceOperationName.equals("history")) {
                Long entityId = apiRequest.inputData.getEntityId();
                if(entityId != null)
                {
                    EntityBeanObject beanObj = get(entityId);
                    if (!UserAPIUtil.getInstance().isAuthorizedForGet(beanObj,entity,"history")) {
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    }

                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", false);
                    er.setData(UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest, entity));
                    return new APIResult(er);
                }
                else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
                {
                    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", false);
                    er.setData(UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest, entity));
                    return new APIResult(er);
                }
                else
                {
                    throw new SDPAPIException("sdp.common.noprivilege", 4002);
                }
            }

            if (apiRequest.convenienceOperationName.equals("change_as_technician")) {
                apiName = "change_as_technician";

                apiResult = UserAPIUtil.getInstance().changeAsTechnicianHandler(apiRequest);
            } else if (apiRequest.convenienceOperationName.equals("change_as_user")) {
                // The response is wrapped under the name changes_as_user, while the audit list
                // matches the operation name change_as_user.
                apiName = "changes_as_user";
                response = UserAPIUtil.getInstance().changeAsUserHandler(apiRequest);
            } else if ("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
                apiName = "modify_ci_type";
                response = UserAPIUtil.getInstance().modifyCIType(apiRequest);
            } else if ("associate_owners".equals(apiRequest.convenienceOperationName))
            {
                apiName = "associate_owners";
                response = UserAPIUtil.getInstance().associateHelpdeskOwners(apiRequest);
            } else if ("associate_to_instance".equals(apiRequest.convenienceOperationName))
            {
                apiName = "associate_to_instance";
                response = UserAPIUtil.getInstance().associatePortalUsers(apiRequest);
            } else if ("dissociate_from_instance".equals(apiRequest.convenienceOperationName))
            {
                // dissociate_from_instance returns its own APIResult, so apiName stays null and is
                // never used.
                apiResult = UserAPIUtil.getInstance().dissociatePortalusers(apiRequest);
            }  else if ("acknowledge".equals(apiRequest.convenienceOperationName)) {
                return UserAPIUtil.getInstance().acknowledgeUser(apiRequest);
            } else if ("profile_images".equals(apiRequest.convenienceOperationName)) {
                return UserAPIUtil.getInstance().removeProfilePicture(apiRequest);
            }
            else if ("reset_password".equals(apiRequest.convenienceOperationName)) {
                // reset_password writes a manual CI history entry against the target entity id.
                // The text depends on whether the response carries a link.
                response = UserAPIUtil.getInstance().resetPassword(apiRequest);
                ArrayList arrayList = new ArrayList();
                arrayList.add(response.has("link") ? "Password reset link generated" : "Password reset link sent successfully");
                arrayList.add("sdp.history.manual");
                CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, apiRequest.entityId, "AaaPassword", 2, System.currentTimeMillis(), arrayList, null);
                apiName = "reset_password";
            } else if ("generate_authtoken".equals(apiRequest.convenienceOperationName)) {
                response = UserAPIUtil.getInstance().generateAuthtoken(apiRequest);
                apiName = "generate_authtoken";
                // Token generation writes history only when the response status is success. The
                // entry is written against the caller's own user id, with the isUserAddHistoryInfo
                // flag set first.
                if("success".equals(response.getJSONObject("response_status").getString("status"))){
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    // The expiry recorded in history is expiry_time.value from the input, read as
                    // a long, or "-1" when the input, key or value is absent.
                    String apiExpiryTime = inputJSON != null && inputJSON.has("expiry_time") && inputJSON.getJSONObject("expiry_time").has("value") && !"".equals(inputJSON.getJSONObject("expiry_time").getLong("value")) ? String.valueOf(inputJSON.getJSONObject("expiry_time").getLong("value")) : "-1";
                    ArrayList arrayList = new ArrayList(Arrays.asList("sdp.history.manual", apiExpiryTime));
                    MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
                    CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, apiRequest.userId, "TechnicianKeyDefinition", 1, System.currentTimeMillis(), arrayList, null);
                }
            }
            // Change password api
            else if ("change_password".equals(apiRequest.convenienceOperationName)) {
                response = UserAPIUtil.getInstance().changePassword(apiRequest);
                apiName = "change_password";
                // As with tokens, a password change is logged against the caller's user id only on
                // a success status, with the history flag set before the call.
                if("success".equals(response.getJSONObject("response_status").getString("status"))){
                    ArrayList arrayList = new ArrayList();
                    arrayList.add("Password Changed");
                    arrayList.add("sdp.history.manual");
                    MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
                    CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, apiRequest.userId, "AaaPassword", 2, System.currentTimeMillis(), arrayList, null);
                }
            }
            else {
                // Unrecognised names go to the base handler and bypass the audit log.
                return super.handleOperation(apiRequest);
            }
        }
        // Operations that produced a JSONObject rather than an APIResult are wrapped here under
        // apiName.
        if (apiResult == null) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
            er.setData(response);
            apiResult = new APIResult(er);
        }
        // Operations that are audit logged
       String[] userAuditLogOperations = {"change_as_user", "change_as_technician", "reset_password", "change_password",
       "generate_authtoken", "associate_to_instance", "dissociate_from_instance","associated_assets","software_licenses"};
        // Constructing AuditLogs
       if (Arrays.stream(userAuditLogOperations).anyMatch(apiRequest.convenienceOperationName::equalsIgnoreCase)) {
           // The audit match ignores case and uses the request's operation name, so change_as_user
           // is logged even though its response name differs.
           UserAPIUtil.getInstance().addUserAuditLogs(apiRequest,apiRequest.convenienceOperationName,apiResult);
       }
        return apiResult;
    }

    /**
     * Builds the list rows through the base handler, then adds CI attributes and strips restricted
     * fields from each row.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray toReturn = null;
        // ESM directory lists run with the thread's helpdesk and user ids cleared. The finally
        // block restores the saved values even when the query fails, so later work on this thread
        // sees them again.
        if (UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            Long userID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.removeHelpdesk();
                MDHThreadLocal.removeUser();
                toReturn = super.converToJSONArray(apiRequest, query, listInfo);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
        } else {
            toReturn = super.converToJSONArray(apiRequest, query, listInfo);
        }
        String convenienceOperationName = apiRequest.convenienceOperationName;
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        // CI attributes are added to each row only when every one of these holds: the list is not
        // a resigned-status view, and the entity is not an ESM directory. UserAPIUtil must also
        // allow CI attributes for this request, and the caller must not be a Requester unless the
        // run is scheduled. Finally, the call must not be allowed_values.
        if (!UserAPIUtil.getInstance().isResignedStatusListView(listInfo)) {
            if (!UserAPIUtil.getInstance().isEsmDirectory(entity.getName()) && UserAPIUtil.getInstance().isCIAttributeTobeShownInUserAPI(apiRequest) && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (isSchedule != null && isSchedule.equals(true))) && (convenienceOperationName == null || !"allowed_values".equals(convenienceOperationName))) {
                for (int itr = 0; itr < toReturn.length(); itr++) {
                    UserAPIUtil.getInstance().getCIAttributesData((EntityBeanObject) toReturn.getJSONObject(itr));
                }
            }
        }
        // The allowed key set is read once. For each row, when restriction applies to this
        // request, removeRestrictedFieldsFromResponse prunes that row in place.
        Set<String> restrictedFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
        for(int i=0;i<toReturn.length();i++) {
            if(UserAPIUtil.getInstance().applyRestrictionFieldProcess(apiRequest, false)) {
                UserAPIUtil.getInstance().removeRestrictedFieldsFromResponse(toReturn.getJSONObject(i), false, restrictedFields,apiRequest);
            }
        }
        return toReturn;
    }

    /**
     * UserAPIUtil.getMetaData extends the base meta info in place.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        UserAPIUtil.getInstance().getMetaData(apiRequest, toReturn, entity);
        return toReturn;
    }

    /**
     * ESM directory records are read with the helpdesk and user ids cleared, using this handler's
     * own get query. The saved ids are restored in finally even if the read fails, and other
     * entities use the base lookup.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        if (UserAPIUtil.getInstance().isEsmDirectory(entity.getName())) {
            DataObject dobj = null;
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            Long userID = MDHThreadLocal.getUserId();
            try {
                MDHThreadLocal.removeHelpdesk();
                MDHThreadLocal.removeUser();
                SelectQuery query = getSelectQueryForEntityGet(id);
                dobj = DataAccessUtil.getInstance().get(query);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
            return dobj;
        } else {
            return super.getEntityDO(id);
        }

    }

    /**
     * associated_roles is read from SDAuthorizedRole joined through AaaAccount and AaaLogin to
     * AaaUser, filtered by AaaUser.USER_ID equal to the given id. Other collection fields use the
     * base query.
     */
    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery sql = null;
        if ("associated_roles".equals(field.getName())) {
            List<String> tables = Arrays.asList("SDAuthorizedRole", "AaaAccount", "AaaLogin", "AaaUser");
            Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, QueryConstants.EQUAL);
            sql = QueryConstructor.get(tables, condition);
        }
        else
        {
            sql = super.getSelectQueryForCollectionField(field, id);

        }
        return sql;
    }

    /**
     * With an inactive field, allowed values return id, name and that field. Otherwise a fixed
     * six-field list is returned, and default_field_required is set so that getSearchCriteria
     * skips its fields_required restriction check.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if (deletedField != null) {
            return new String[]{"id", "name", deletedField.getName()};
        } else
        {
            APIContext.getAPIRequest().setTransientValue("default_field_required", true);
            return new String[]{"id", "name", "email_id", "department", "employee_id", "profile_pic"};
        }
    }

    /**
     * Adds site config filters when the referring field is associated_sites or site_sys_attribute;
     * for any other field, baseCrit is returned unchanged.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // For the site fields the site config settings are verified
        if("associated_sites".equals(referringField.getName()) || "site_sys_attribute".equals(referringField.getName())) {
            Boolean isSDPBuild = ServiceDeskUtil.getInstance().isServiceDeskBuild();
            Criteria commonCri = null;
            if (isSDPBuild) {
                    // In a service desk build the filter starts with SiteConfigSettings.CONFIGID
                    // equal to 7, and associated_sites further excludes a SETTINGDETAIL of
                    // "refer".
                    commonCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, QueryConstants.EQUAL);
            }
            if ("associated_sites".equals(referringField.getName())) {
                if (isSDPBuild) {
                    Criteria cri1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
                    commonCri = commonCri.and(cri1);
                }
                // Site admins and users with restricted access are further limited to the sites
                // that TechSiteMappingUtil allows for the logged-in user.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    commonCri = SDPAPIUtil.mergeCriteria(commonCri, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(APIContext.getLoggedInUserId(), "SiteDefinition", "SITEID"));
                }
            }
            // The site filter is ANDed onto any existing base criteria, or replaces it when there
            // is none.
            if (baseCrit != null) {
                baseCrit = baseCrit.and(commonCri);
            } else {
                baseCrit = commonCri;
            }
        }
        return baseCrit;
    }

    /**
     * For the attachments field, the referring table gets exactly one mapping row: USERID is set
     * to the parent id and the field's column to the attachment id. A row is added when entityDO
     * lacks the table; otherwise its first row is overwritten. Other fields use the base mapping.
     */
    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        Field referringField = navigationInfo.getRefField();
        if(referringField!=null && "attachments".equals(referringField.getName())) { // for attachments

            Entity parentEntity = navigationInfo.getParentEntity();
            Long parentEntityId = navigationInfo.getParentId();
            String tableName = EntityFields.getIdentifierField(parentEntity).getTableName();
            tableName = referringField.getTableName();
            Row row = null;
            if (!entityDO.containsTable(tableName)) {
                row = new Row(tableName);
                row.set("USERID", parentEntityId);
                row.set(referringField.getColumnName(), idValue);
                entityDO.addRow(row);
            } else {
                row = entityDO.getFirstRow(tableName);
                row.set("USERID", parentEntityId);
                row.set(referringField.getColumnName(), idValue);
                entityDO.updateRow(row);
            }
        }else{
            super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
        }
    }

    /**
     * When the base handler finds no referring column for attachments, USERID is used; other null
     * results pass through unchanged.
     */
    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        String toReturn = super.getReferringColumnName(refField);
        if (toReturn == null && "attachments".equals(refField.getName())) {
            toReturn = "USERID";
        }
        return toReturn;
    }

    /**
     * UserAttachments and SDUserProfile link to their parent by USERID; other child tables follow
     * the base rule.
     */
    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        if ("UserAttachments".equals(childTable)) {
            return "USERID";
        }
        if ("SDUserProfile".equals(childTable)) {
            return "USERID";
        }
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    protected boolean isNewUDFFlow() {
        return true;
    }

    /**
     * Rebuilds a criteria from the old filter format. String values lose tag-opening '<'
     * characters, '*' wildcards at either end become comparator codes, and department or
     * organization names become subquery criteria on the department field.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        Object value = c.getValue();
        int comp = c.getComparator();
        Column col = c.getColumn();
        String columnName = col.getColumnName();
        String tableName = col.getTableAlias();
        if (value != null) {
            // Array values must be String[] unless they are Boolean[], which is left as is. Each
            // string element is cleaned, and arrays skip the wildcard handling below.
            Boolean isArray = value.getClass().isArray();
            if (!isArray) {
                if (!(value instanceof Boolean)) {
                    // Non-Boolean values are turned into cleaned strings, so a number 5 becomes
                    // "5".
                    value = convertToODSDPSafeString(value.toString());
                }
            } else {
                if (!(value instanceof Boolean[])) {
                    String[] strArray = ((String[]) value);
                    for (int p = 0; p < strArray.length; p++) {
                        strArray[p] = convertToODSDPSafeString(strArray[p]);
                    }
                    value = strArray;
                }
            }
            String val = value.toString();
            // Leading/trailing '*' wildcards are mapped to comparators
            if (!isArray && val.endsWith("*") && val.startsWith("*")) {
                // Example: "*abc*" with comparator 2 becomes comparator 12 and value "abc". Other
                // comparators keep their code but still lose both stars.
                if (comp == 2) {
                    comp = 12;
                } else if (comp == 3) {
                    comp = 13;
                }
                // A lone "*" matches both ends. Cutting at its last index leaves "", and the
                // isEmpty guard keeps "" instead of calling substring(1) on an empty string.
                val = val.substring(0, val.lastIndexOf("*"));
                value = val.isEmpty() ? val : val.substring(1, val.length());
            } else if (!isArray && val.startsWith("*") && !val.endsWith("*")) {
                // Example: "*abc" becomes comparator 11 with value "abc", whatever the incoming
                // comparator.
                comp = 11;
                value = val.substring(1, val.length());
            } else if (!isArray && !val.startsWith("*") && val.endsWith("*")) {
                // Example: "abc*" becomes comparator 10 with value "abc". Only the last star is
                // cut, so "a*b*" keeps "a*b".
                comp = 10;
                value = val.substring(0, val.lastIndexOf("*"));
            }
        }
        // Department names are matched through the department field, passing a new criteria as the
        // value with comparator IN.
        if ("DEPTNAME".equals(columnName)) {
            // The department field is not special-cased in getCriteriaForField, so the base
            // builder receives the DEPTNAME criteria as a value with comparator IN.
            return getCriteriaForField(EntityFields.getFieldByName(entity, "department"), new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), value, comp), QueryConstants.IN);
        } else if ("SDOrganization".equals(tableName)) {
            // An organization name is resolved through a subquery selecting SDOrganization.ORG_ID
            // by NAME. DepartmentDefinition.SITEID is then tested IN that subquery through the
            // department field.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
            sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), value, comp));
            DerivedColumn dc = new DerivedColumn("ORG_ID", sql);
            return getCriteriaForField(EntityFields.getFieldByName(entity, "department"), new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), dc, QueryConstants.IN), QueryConstants.IN);
        }
        // Any other column keeps its table alias and column name and receives the cleaned value
        // and adjusted comparator.
        return new Criteria(Column.getColumn(tableName, columnName), value, comp);

    }

    /**
     * Removes the '<' from each "<!", "<-", "</" or '<'-plus-letter sequence. A '<' followed by a
     * digit or a space stays, so "a < 5" is unchanged.
     */
    public String convertToODSDPSafeString(String str) {
        ArrayList<String> patternList = new ArrayList<String>();
        patternList.add("<!");
        patternList.add("<-");
        patternList.add("</");
        patternList.add("<[a-zA-Z]");
        // Drops the '<' of every tag-like sequence
        for (String p : patternList) {
            Pattern pattern = Pattern.compile(p);
            Matcher matcher = pattern.matcher(str);
            // After each deletion the string is rescanned from the start, so chains collapse.
            // "<<a" loses its second '<' first, leaving "<a", and then the first, leaving "a";
            // "</b><i>" becomes "/b>i>".
            while (matcher.find()) {
                int index = matcher.start();
                str = str.substring(0, index) + str.substring(index + 1);
                pattern = Pattern.compile(p);
                matcher = pattern.matcher(str);
            }
        }
        return str;
    }

    /**
     * Clears the user_profile_pic_add flag that isAuthorized sets for image writes.
     */
    @Override
    public void mediaPostDBOperation(EntityEvent event,Long entityId) throws Exception
    {
        MDHThreadLocal.removeAdditionalInfo("user_profile_pic_add");
    }

    /**
     * Ignores the caller's appendUserId and always asks the base to append the user id.
     */
    @Override
    public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId) {
        return super.generateImageToken(entityName, entityId, apiRequest, true);
    }

    /**
     * For a user list reached under a parent entity, rebuilds the query on AaaUser, keeping only
     * the joins whose referenced table is needed by criteria, select, group-by or sort columns. In
     * every other case the base query is returned.
     */
    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        SelectQuery sql = super.modifyListQuery(input, query, apiRequest);
        Entity entity = apiRequest.entity;
        if ( apiRequest.navigationInfo == null || apiRequest.navigationInfo.getParentEntity() == null ||  entity == null || !entity.getName().equals("user"))
        {
            return sql;
        }
        ArrayList<Join> joins = sql.getJoins();
        // Maps the base and referenced aliases of each join to table names, so that columns, which
        // carry aliases, can be traced back to tables.
        HashMap<String, String> tableAliasToTable = new HashMap<>();
        for (Join join: joins) {
            tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
            tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
        }
        HashSet<String> requiredTables = new HashSet<>();
        Criteria criteria = sql.getCriteria();
        ArrayList<Column> criteriaColumns = new ArrayList<>();
        UserAPIUtil.getInstance().getCriteriaList(criteria, criteriaColumns);
        // A column whose alias appears in no join adds null to the set, which matches no join.
        for(Column critCol : criteriaColumns) {
            requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
        }
        List<Column> selectColumns = sql.getSelectColumns();
        for(Column selectCol : selectColumns) {
            requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
        }
        List<Column> groupByColumns = sql.getGroupByColumns();
        for(Column gbCol : groupByColumns) {
            requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
        }
        List<SortColumn> orderByColumns = sql.getSortColumns();
        for(SortColumn sortCol : orderByColumns) {
            requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
        }
        Range range = sql.getRange();
        // SDUser, PortalUsers and AaaUser are added to the set unconditionally. The pairs below
        // keep both ends of a link, so sorting on DepartmentDefinition also keeps UserDepartment.
        requiredTables.add("SDUser");
        requiredTables.add("PortalUsers");
        requiredTables.add("AaaUser");
        if (requiredTables.contains("UserDepartment")) {
            requiredTables.add("DepartmentDefinition");
        } else if (requiredTables.contains("DepartmentDefinition")) {
            requiredTables.add("UserDepartment");
        }
        if (requiredTables.contains("AaaContactInfo")) {
            requiredTables.add("AaaUserContactInfo");
        } else if (requiredTables.contains("AaaUserContactInfo")) {
            requiredTables.add("AaaContactInfo");
        }
        if (requiredTables.contains("SDOrganization")) {
            requiredTables.add("SiteDefinition");
        } else if (requiredTables.contains("SiteDefinition")) {
            requiredTables.add("SDOrganization");
        }
        if ( requiredTables.contains("MediaDetails")) {
            requiredTables.add("SDUserProfile");
        } else if (  requiredTables.contains("SDUserProfile")) {
            requiredTables.add("MediaDetails");
        }

        //Build the modified query
        SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("AaaUser"));
        // Joins keep their order, and a join is kept only when its referenced table is in the set.
        // Criteria, columns, grouping, sorting and range are then copied as they are.
        for (Join join: joins) {
            String refTable = join.getReferencedTableName();
            if(requiredTables.contains(refTable)) {
                modifiedSql.addJoin(join);
            }
        }
        modifiedSql.setCriteria(criteria);
        modifiedSql.addSelectColumns(selectColumns);
        modifiedSql.addGroupByColumns(groupByColumns);
        modifiedSql.addSortColumns(orderByColumns);
        modifiedSql.setRange(range);
        return modifiedSql;
    }
    /**
     * After base scoping, when the list-view tables include EntityInstanceAssociation and the list
     * input links an entity, non-ESM directories get the instance association join and its three
     * columns. Any exception in this step is ignored, leaving the base scoping in place.
     */
    @Override
    public void applyEntityScope(SelectQuery query)
    {
        super.applyEntityScope(query);
        if(entity.getAllTablesForListView().contains("EntityInstanceAssociation"))
        {
            Field idField=entity.getIdentifierField();
            try
            {
                APIRequest apiRequest = APIContext.getAPIRequest();
                ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
                if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input) && !UserAPIUtil.getInstance().isEsmDirectory(entity.getName()))
                {
                    CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query,"user", idField.getTableName(), idField.getColumnName());
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
                    query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
                }
            }
            catch (Exception ex)
            {}
        }
    }

}
