package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to handle Role Associations
 */
public class RoleAssociationHandler extends AdminEntityHandler {

    public RoleAssociationHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(RoleAssociationHandler.class.getName());

    /**
     * Writes one AdminAuditHistory row and one AdminAuditHistoryDiff row into newdo to record the
     * user change. It always returns an empty list, so no field diffs reach the caller.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        //1. fetch entityName
        String entityName = entity.getName().substring(0, entity.getName().indexOf("_role_association"));
        // The entity name is the handler name minus its "_role_association" suffix, so
        // "support_group_role_association" gives "support_group". A name without the suffix makes
        // substring throw. Organization history is filed under "organization_detail".
        entityName = entityName.equals("organization") ? "organization_detail" : entityName; //------> NO I18N

        //2. form History row and Differential row
        Row historyRow = new Row("AdminAuditHistory");
        Row historyDiffRow = new Row("AdminAuditHistoryDiff");


        // 3. Assign ENTITY, ENTITYID, USER_ID for both add and delete operation
        historyRow.set("ENTITY", entityName);
        // A user id of zero means absent and is written as null below. entityID stays 1 for
        // organization deletes and updates, which carry no entity object. -1 marks a bean that is
        // missing its entity object.
        long entityID = 1, orgRoleID= 0, newUserID = 0, oldUserID = 0;
        if (operation.equals("add")) {
            newUserID = newBean.getJSONObject("user").getLong("id");
            // Support group beans hold the role under "group_role", and all other beans hold it
            // under "org_role".
            orgRoleID = newBean.getJSONObject(entityName.equals("support_group") ? "group_role" : "org_role").getLong("id");
            entityID = newBean.has(entityName) ? newBean.getJSONObject(entityName).getLong("id") : -1;
        } else if (operation.equals("delete")) {
            oldUserID = oldBean.getJSONObject("user").getLong("id");
            orgRoleID = oldBean.getJSONObject(entityName.equals("support_group") ? "group_role" : "org_role").getLong("id");
            if(!entityName.equals("organization_detail")) {
                entityID = oldBean.has(entityName) ? oldBean.getJSONObject(entityName).getLong("id") : -1;
            }
        } else {
            newUserID = newBean.getJSONObject("user").getLong("id");
            oldUserID = oldBean.getJSONObject("user").getLong("id");
            // An update that keeps the same user writes no history at all.
            if(oldUserID == newUserID) { return new ArrayList<>(); }
            orgRoleID = newBean.getJSONObject(entityName.equals("support_group") ? "group_role" : "org_role").getLong("id");
            if(!entityName.equals("organization_detail")) {
                entityID = newBean.has(entityName) ? newBean.getJSONObject(entityName).getLong("id") : -1;
            }
        }


        //4.set previous and current user id
        //5. form history row
        if(entityID == -1 && !entityName.equals("site")) { throw new Exception("Invalid entityId"); }  //---> NO I18N
        // Only site may reach here with entityID -1. As an example, adding role 5 on
        // site_role_association gives the operation "site_role_association_add_5".
        String operationName = entity.getName() + "_" + operation + "_" + orgRoleID;    //------> NO I18N
        //For users
        historyDiffRow.set("COLUMNNAME", "user");
        historyDiffRow.set("PREV_VALUE", oldUserID != 0 ? oldUserID : null);
        historyDiffRow.set("CURRENT_VALUE", newUserID != 0 ? newUserID : null);
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("ENTITYID", entityID);
        historyRow.set("OPERATION", operationName);
        historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId()); //-----> NO I18N
        newdo.addRow(historyRow);
        // The diff row is tied to its history row through HISTORYID, which is read back only after
        // the history row has been added to newdo.
        historyDiffRow.set("HISTORYID", historyRow.get("AUDITID"));
        newdo.addRow(historyDiffRow);
        return new ArrayList<>();
    }

    /**
     * Modified method to handle authorization for roleAssociations
     *
     * @param info        authentication info
     * @param definedRoles
     * @param eob         entity bean object, which is the input json for POST calls
     * @param apiRequest  api request
     * @return authorized or not
     * @throws Exception if thrown
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // for asset builds no role association calls are allowed...
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            // Asset builds refuse every role association call before any role check is made.
            return false;
        }
        // For support Group role associations, meta info and allowed values call should not be accessible for Para Tech
        if ("support_group_role_association".equals(entity.getName()) && ("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName))) { // NO I18N
            // Only SDAdmin or SDSiteAdmin may read support group metainfo and allowed values.
            // Other operations still go through the inherited check.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) { // NO I18N
                return false;
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);

    }

    /**
     * Department mappings are named as "Department : <name> - User Id : <id>". Any other data
     * object uses the inherited name.
     */
    @Override
    protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        if (dataObject.containsTable("DeptRoleToUserMapping")) {
           Row row= dataObject.getRow("DeptRoleToUserMapping");
            if(row!=null) {
                Long deptId = (Long) row.get("DEPTID");
                Long userId = (Long) row.get("USERID");
                String currentValue = "Department : "+ServiceDeskUtil.getInstance().getDepartmentName(deptId)+" - User Id : " + userId.toString();   //------> NO I18N
                return currentValue;
            }
        }
            return super.getNameFieldValueForEntity(entity,dataObject,historyDiffValues);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // user references keep their raw id; other references are resolved to their name
        if (!"user".equals(field.getRefEntityName()) && !"technician".equals(field.getRefEntityName()) && !"orguser".equals(field.getRefEntityName())) {
            // value must be a Long id here. If the partial data has no name, the id is kept.
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
            if (partialData.has("name")) {
                value = partialData.get("name");
            }
        }
        return value;
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        // Callers without SDAdmin see only support group mappings whose queue is not deleted and
        // lies in a site they are allowed. Merging keeps the existing criteria.
        // applyScopingRulesForSelectQuery repeats this for lists, so change both together.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ("support_group_role_association".equals(entity.getName()))) {
            Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.LEFT_JOIN); // NO I18N
            query.addJoin(join1);

            Criteria siteCrit = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition", "SITEID"),
                    new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));// NO I18N
            query.setCriteria(SDPAPIUtil.mergeCriteria(siteCrit, query.getCriteria()));
        }
        return query;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // This is the same restriction as in getSelectQueryForEntityGet, applied after the
        // inherited scoping.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ("support_group_role_association".equals(entity.getName()))) {
            Join join1 = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.LEFT_JOIN); // NO I18N
            query.addJoin(join1);

            Criteria siteCrit = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition", "SITEID"),
                    new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));// NO I18N
            query.setCriteria(SDPAPIUtil.mergeCriteria(siteCrit, query.getCriteria()));
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        // Only the two named convenience operations on support groups are handled here. Asset
        // builds get error 4002, and any other name falls through to the inherited handler.
        if ("support_group_role_association".equals(apiRequest.entity.getName()) && apiRequest.convenienceOperationName != null) {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                throw new SDPAPIException(4002);
            }
            if ("remove_grouproletouser_associations".equals(apiRequest.convenienceOperationName)) { // NO I18N
                return RoleAssociationUtil.getInstance().deleteSupportGroupRoleToUserAssociations(apiRequest);
            } else if ("get_unassociated_supportgroups".equals(apiRequest.convenienceOperationName)) { // NO I18N
                return RoleAssociationUtil.getInstance().getUnassociatedSupportGroups(apiRequest);
            }
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Overridden to add the sort columns to the group by clause when the total count of a grouped list is requested
     *
     * @param input
     * @param query
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        // Sort columns are added to the group by so the grouped query stays valid SQL when sorted.
        // The query is then stored as a transient value so getMetrics can count the groups.
        if ("support_group_role_association".equals(entity.getName()) && input.getTotalCount() && input.getGroupByFields() != null) {
            List<Column> groupByColumns = query.getGroupByClause().getGroupByColumns();
            List<SortColumn> sortColumns = query.getSortColumns();
            for (int i = 0; i < sortColumns.size(); i++) {
                if (!groupByColumns.contains(sortColumns.get(i).getColumn())) {
                    groupByColumns.add(sortColumns.get(i).getColumn());
                }
            }
            query.setGroupByClause(new GroupByClause(groupByColumns));
            APIRequest apiRequest = APIContext.getAPIRequest();
            apiRequest.setTransientValue("for_total_count", query);
        }
    }

    /**
     * Overridden to calculate the total count based on the grouped values
     *
     * @param input
     * @param apiRequest
     * @return
     */
    @Override
    public ListResponse getMetrics(ListInfo input, APIRequest apiRequest) {
        // With grouping, the total is the number of grouped rows. The stored query is run without
        // its range, so 3 groups spread over pages count as 3, and the range is then put back.
        ListResponse response = super.getMetrics(input, apiRequest);
        if ("support_group_role_association".equals(entity.getName()) && input.getTotalCount() && input.getGroupByFields() != null) {
            Long count = null;
            SelectQuery query = (SelectQuery) apiRequest.getTransientValue("for_total_count"); // NO I18N
            try {
                Range range = query.getRange();
                query.setRange(null);
                List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(query, false); //NO OUTPUTENCODING
                count = Long.valueOf(result.size());
                query.setRange(range);
            } catch (Exception e) {
                // On any failure, including when no query was stored, the inherited total count is
                // returned unchanged.
                logger.log(Level.INFO, "Exception in getting total_count for {0} entity getlist call.", new Object[]{entity.getName()});
            }
            if (count != null) {
                response.setTotalCount(count);
            }
        }
        return response;
    }

    /**
     * Generate criteria fetching allowed values based on associated entity
     *
     * @param baseCrit           -    Already generated base criteria
     * @param referEnt           - Field's refer entity
     * @param id                 -       Entity's current id
     * @param referringField     -   Field for which allowed values being calculated
     * @param referEntData       - In case, there are allowed values defined manualy in meta
     * @param currentValueInDB   - Refer enty, current data, in case of update call
     * @param joins              - the joins, to be used for later inner queries
     * @param apiRequest         -    The API request
     * @return -  Criteria for the expected allowed values
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // For org_role or group_role, allowed roles are narrowed to those whose
        // OrgRoles.ASSOCIATEDENTITY matches the association type: region, site, department,
        // organization or support group. Other fields and entities get baseCrit unchanged.
        String associatedEntity = null;
        if ("org_role".equals(referringField.getName())) {
            String entityName = entity.getName();
            if ("region_role_association".equals(entityName)) {
                associatedEntity = "REGION";
            } else if ("site_role_association".equals(entityName)) {
                associatedEntity = "SITE";
            } else if ("department_role_association".equals(entityName)) {
                associatedEntity = "DEPARTMENT";
            } else if ("organization_role_association".equals(entityName)) {
                associatedEntity = "ORG";
            }
        } else if ("group_role".equals(referringField.getName()) && "support_group_role_association".equals(entity.getName())) {
            associatedEntity = "GROUP";
        }
        if (associatedEntity != null) {
            return new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), associatedEntity, QueryConstants.LIKE).and(baseCrit);
        }
        return baseCrit;
    }


}
