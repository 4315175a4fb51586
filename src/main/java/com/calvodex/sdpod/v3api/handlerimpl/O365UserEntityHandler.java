/*
 * Serves the API for Office 365 user records tied to an account. A named GET operation returns a
 * user's license and service details through O365Util. List queries are joined to the service desk
 * user, portal user and department tables so rows carry name, status, department and site. For
 * technicians with restricted asset access, the query is also limited by department site. Child
 * records link to their parent account through ACCOUNTID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.setup.util.O365Util;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class O365UserEntityHandler extends DefaultEntityHandler {
    public O365UserEntityHandler(Entity entity) {
        super(entity);
    }
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try {
            // Only this GET operation is intercepted; failures are printed and rethrown as
            // SDPAPIException 4004, and other requests go to the base handler.
            if (operation == EntityOperation.GET && "fetch_user_licenses_services_data".equals(operationName)) {
                return O365Util.getInstance().fetchUserLicensesServicesDetails(apiRequest.entityId,operationName);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
        return super.handleOperation(apiRequest);
    }
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Left joins keep O365 users that have no matching service desk user or department, so
        // those rows still appear with empty joined columns.
        Join sdUserJoin = new Join("O365Users", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        query.addJoin(sdUserJoin);
        Join portalUserJoin = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        query.addJoin(portalUserJoin);
        Join userDeptJoin = new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        query.addJoin(userDeptJoin);
        Join deptDefJoin = new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
        query.addJoin(deptDefJoin);
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        query.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
        Criteria restrictionCriteria = null;
        // List criteria come from the request's list info and navigation, so a null request adds
        // no list criteria.
        if (apiRequest != null) {
            restrictionCriteria = UserAPIUtil.getInstance().getCriteriaForGetList(query, apiRequest.inputData.listInfoObj, apiRequest.navigationInfo, null,entity);
        }
        // Without a request, the restriction check uses the current session user id.
        long userId = (apiRequest != null) ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
        // For users restricted on the Assets module, a site criteria on
        // DepartmentDefinition.SITEID is merged in ahead of the list criteria.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
            restrictionCriteria = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "DepartmentDefinition", "SITEID"), restrictionCriteria);
        }
        // Criteria already on the query are kept and combined with the list and site restrictions.
        query.setCriteria(SDPAPIUtil.mergeCriteria(restrictionCriteria, query.getCriteria()));
    }
    @Override
    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        // O365Users rows reference their parent account through ACCOUNTID; other child tables use
        // the base mapping.
        if("O365Users".equals(childTable)) {
            return "ACCOUNTID";
        }
        return super.getParentColumnName(identifierField,parentTable,childTable);
    }
}
