/*
 * Guards and scopes the integration unknown-device-type API by its integration service.
 * isApiAllowedForCurrentLicense shuts the API off unless this is a service desk build with the
 * Assets or CMDB module enabled. isAuthorized first defers to the parent check and the IT helpdesk
 * portal rule, then resolves a service ID from the request and requires access to that service.
 * applyScopingRulesForSelectQuery limits list queries to rows whose device type belongs to the
 * request's service.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class IntegrationUnknownDeviceTypeHandler extends CachedEntityHandler {

    public IntegrationUnknownDeviceTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        try {
            // Returns false when this is not a service desk build, or when both Assets and
            // CMDBModule are disabled; either module alone is enough to continue.
            if (!ServiceDeskUtil.getInstance().isServiceDeskBuild() || (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))) {
                return false;
            }
        }
        catch (Exception e) {
            // A failure while reading the build or module state is only printed, so the decision
            // falls through to the parent license check.
            e.printStackTrace();
        }
        return super.isApiAllowedForCurrentLicense(apiRequest);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(!isAuth) {
            return false;
        }

        Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
        // A missing user ID or the system user skips the portal check, so internal calls are not
        // limited to the IT helpdesk portal.
        if(loggerInUser!=null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !MDHSettings.getInstance().isITHelpdesk()) {
            throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
        }

        // These operations and link-driven calls return true here without the per-service check
        // below.
        Set<String> operationsWithoutLicenseAuth = new HashSet<>(Arrays.asList("metainfo", "_links", "reorder", "get_previous_conf"));
        if(operationsWithoutLicenseAuth.contains(info.operationName) || info.isFromLinks()){
            return true;
        }

        String entityName = apiRequest.entity.getName();
        if("integration_unknown_device_type".equals(entityName)) { //No I18N
            Long serviceID = null;
            // ADD, or a GET for one record, takes the device type from the incoming bean; a list
            // GET or any other operation goes through the first branch.
            if(!EntityOperation.ADD.equals(info.originalEntityOperation) && (!EntityOperation.GET.equals(info.originalEntityOperation) || info.isGetList)) {
                // For a single record with no referring field, only UPDATE and DELETE resolve a
                // service, from the stored (old) bean's device type; other operations leave
                // serviceID null and fail below.
                if (!info.isGetList && info.referringField == null) {
                    if (EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation)) {
                        EntityBeanObject bean = info.oldBean;
                        Long deviceTypeID = bean.optJSONObject("device_type").getLong("id");
                        serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
                    }
                }
                else {
                    // List requests and requests made through a referring field take the service
                    // from the API request itself.
                    serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
                }
            }
            else {
                Long deviceTypeID = eob.optJSONObject("device_type").getLong("id");
                serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
            }

            // No service means the request cannot be checked, so it is rejected outright instead
            // of returning false.
            if(serviceID == null) {
                throw new SDPAPIException(4012, "service");
            }

            if (!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID)) {
                isAuth = false;
            }
        }
        return isAuth;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);

        Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);

        // The criteria below uses an IntegrationDeviceType column, so that table is joined on
        // TYPE_ID when the query lacks it; a LEFT join keeps unknown types whose TYPE_ID has no
        // match, though the filter then excludes them.
        if(!query.getTableList().contains(Table.getTable("IntegrationDeviceType"))) {
            Join deviceTypeJoin = new Join("IntegrationUnknownDeviceType","IntegrationDeviceType", new String[]{"TYPE_ID"}, new String[]{"TYPE_ID"}, Join.LEFT_JOIN);
            query.addJoin(deviceTypeJoin);
        }

        // setCriteria replaces any criteria already on the query with the service filter.
        query.setCriteria(criteria);
    }
}
