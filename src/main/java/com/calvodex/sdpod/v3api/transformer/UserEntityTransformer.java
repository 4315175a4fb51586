/*
 * Extends the default transformer for user entities. The password is never written out. On GET
 * requests or marked update calls, except scheduled runs, the JSON gains full site data in support
 * groups and the department, a technician flag, the citype, partial reporting_to data and a
 * resigned-list anonymized flag. Every call ends by setting type to Technician or User. Negative
 * datetime values get their own display form, and report queries for associated_roles go through
 * the role tables.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserEntityTransformer extends DefaultEntityTransformer {

    public UserEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
    {
        // Password field is never returned
        if("password".equals(field.getName())) {
            return;
        }
        super.putInJSONObject(entityJSON, field, value, listInfo);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        // Read from thread-local additional info. Only the exact String "true" suppresses the GET
        // enrichment below.
        Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest req = APIContext.getAPIRequest();

        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            // On asset builds, fields are stripped through the shared user utility before any
            // enrichment.
            UserAPIUtil.getInstance().removeUnwantedFieldForAEBuild(entityJSON, entity.getName(), req);
        }

        // Enrichment needs both conditions: not a scheduled run, and either a GET or a request
        // carrying the isUpdateCall transient value.
        if((isSchedule == null || !"true".equals(isSchedule)) && (req.operation == EntityOperation.GET || req.getTransientValue("isUpdateCall") != null)) {
            UserAPIUtil.getInstance().transformEntityJSONForGet(req, entityJSON, entity, listInfo);

            appendSiteNameInSupportGroup(entityJSON);

           appendSiteNameInDepartment(entityJSON);

            addUserTypeInResponse(req, entityJSON, listInfo, additionalInfo);

            // Only org users with a non-null reporting_to are expanded.
            if("orguser".equals(entity.getName()) && !entityJSON.isNull("reporting_to")) {
                appendPartialDataForReportingTo(entityJSON);
            }

            // In the resigned-status list view, is_user_anonymized becomes a boolean: true when
            // the key is present and non-null, false otherwise. In all other views the key is
            // removed.
            if(UserAPIUtil.getInstance().isResignedStatusListView(listInfo))
            {
                if(entityJSON.has("is_user_anonymized") && !entityJSON.isNull("is_user_anonymized")) {
                    entityJSON.put("is_user_anonymized",true);
                }
                else{
                    entityJSON.put("is_user_anonymized",false);
                }
            }
            else {
                entityJSON.remove("is_user_anonymized");
            }
        }
        // Runs for every operation, outside the enrichment condition.
        appendUserType(entityJSON);
    }

    /**
     * Skipped entirely in the resigned-status list view. Outside it, user entities get
     * is_technician and any entity gets citype when additionalInfo is supplied.
     */
    private void addUserTypeInResponse(APIRequest req, EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo) throws Exception
    {
        String convenienceOperationName = req.convenienceOperationName;
        // If not resigned status filter
        if(!UserAPIUtil.getInstance().isResignedStatusListView(listInfo))
        {
            if("user".equals(entity.getName()))
            {
                // Loads all technicians keyed by user id, and the id is checked for membership.
                Hashtable<Long, String> techTable = ServiceDeskUtil.getInstance().getAllTechnician(Long.valueOf(-1));
                Long userId = entityJSON.getId();
                // A null id sets neither value, so is_technician is left out.
                if(userId != null && techTable.containsKey(entityJSON.getId()))
                {
                    entityJSON.put("is_technician", true);
                }
                else if (userId != null)
                {
                    entityJSON.put("is_technician", false);
                }
            }

            if(additionalInfo != null)
            {
                JSONObject jObj = new JSONObject();
                // The citype id and name come from the TYPEID and TYPENAME entries of
                // additionalInfo.
                jObj.put("id", additionalInfo.get("TYPEID"));
                jObj.put("name", additionalInfo.get("TYPENAME"));
                entityJSON.put("citype", jObj);
            }
        }
    }

    /**
     * Replaces each support group's site that has an id with the site's partial reference data.
     * Entries with no site object are left as they are.
     */
    private void appendSiteNameInSupportGroup(EntityBeanObject entityJSON) throws Exception {
        if(entityJSON.has("support_group"))
        {
            JSONArray jArray = entityJSON.getJSONArray("support_group");

            for(int i = 0; i < jArray.length(); i++)
            {
                JSONObject jObj = jArray.getJSONObject(i);
                JSONObject site = jObj.optJSONObject("site");
                if(site != null && site.has("id"))
                {
                    JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                    jObj.put("site", json);
                }
            }
        }
    }

    /**
     * Does the same for the department's site, and only when the department object and its site
     * both carry an id.
     */
    private void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {
        if(entityJSON.has("department"))
        {
            JSONObject department = entityJSON.optJSONObject("department");
            if(department!=null && department.has("site"))
            {
                JSONObject site = department.optJSONObject("site");
                if(site!=null && site.has("id"))
                {
                    JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
                    department.put("site", json);
                }
            }
        }
    }

    private void appendPartialDataForReportingTo(EntityBeanObject entityJSON) throws Exception
    {
        // Replaces reporting_to with the partial user data for its id, looked up under this
        // entity's name.
        EntityBeanObject userBean = UserAPIUtil.getInstance().getUserPartialData(entityJSON.getJSONObject("reporting_to").getLong("id"), entity.getName());
        entityJSON.put("reporting_to", userBean);

    }

    @Override
    public Object getTransformedValue(Field field, Object value , ListInfo listInfo) throws Exception{
        // Only negative DATETIME values take this path. Null, zero, positive values and other
        // field types use the default conversion.
        if(field.getFieldType().equals(FieldType.DATETIME) && value != null && (Long)value < 0)
        {
            String displayValue = UserAPIUtil.getInstance().getTimeAsString(APIContext.getLoggedInUserId(), (Long) value, "-", null);
            if(displayValue == null)
            {
                // When the utility gives no display text for the value, the field is output as
                // JSON null.
                return JSONObject.NULL;
            }
            return UserAPIUtil.getInstance().getResultObject(value, displayValue);
        }
        return super.getTransformedValue(field, value, listInfo);
    }

     /**
      * Marks portal technicians as Technician and drops requester_allowed_to_view for them.
      * Everyone else, including a null id that the check rejects, becomes User.
      */
     public void appendUserType(EntityBeanObject entityJson)
    {
        Long entityId = entityJson.getId();
        if(MDHUsers.getInstance().isPortalTechnician(entityId)){
            entityJson.put("type", "Technician");
            entityJson.remove("requester_allowed_to_view");
        }else{
            entityJson.put("type", "User");
        }
    }

    @Override
    protected SelectQuery getSelectQueryForCollectionFieldsForReports(String tableName, String columnName, List<Field> fields, List<Long> ids)
    {
        // Only the first field's name is checked. When it is associated_roles, the query selects
        // role ids per user through the account, login and user tables.
        if(fields != null && !fields.isEmpty() && "associated_roles".equals(fields.get(0).getName()))
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
            sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            // The ROLE_ID column is aliased as associated_roles so results map back to that field.
            sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID", "associated_roles"));
            sql.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            // Limits the result to the requested user ids.
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), ids.toArray(), QueryConstants.IN);
            // Leaves out roles whose names are in this fixed list of five.
            criteria = criteria.and(Column.getColumn("AaaRole", "NAME"), new String[] {"Resources not in any site", "ViewRequestsNotInAnySite", "ViewRequester", "DCAdmin", "MDMPAdmin"}, QueryConstants.NOT_IN);
            sql.setCriteria(criteria);
            return sql;
        }
        return super.getSelectQueryForCollectionFieldsForReports(tableName, columnName, fields, ids);
    }
}
