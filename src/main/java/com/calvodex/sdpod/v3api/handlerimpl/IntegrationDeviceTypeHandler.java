/*
 * Restricts the integration device type entity. Authorization first runs the parent check. It then
 * rejects portals other than IT helpdesk for any user except the system user, lets metainfo and
 * link requests through, and resolves a service id that the current user must be authorized for.
 * The license check additionally requires a service desk build with the Assets or CMDB module
 * enabled before deferring to the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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

public class IntegrationDeviceTypeHandler extends CachedEntityHandler {

    public IntegrationDeviceTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);

        Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
        // A null user id or the system user skips the portal check.
        if(loggerInUser != null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser())) { //It can also be called with system user id
            if(!MDHSettings.getInstance().isITHelpdesk()) {
                throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
            }
        }

        Set<String> operationsWithoutLicenseAuth = new HashSet<>(Arrays.asList("metainfo","_links"));
        // These requests return true even when the parent check failed.
        if (operationsWithoutLicenseAuth.contains(info.operationName) || info.isFromLinks()) {
            return true;
        }

        if("integration_device_type".equals(apiRequest.entity.getName())) {
            Long serviceID = null;
            // && binds tighter than ||, so this matches any add, or a get that is not a list; both
            // read service.id from the incoming bean.
            if(EntityOperation.ADD.equals(info.originalEntityOperation) || EntityOperation.GET.equals(info.originalEntityOperation) && !info.isGetList) {
                serviceID = eob.optJSONObject("service").getLong("id");
            }
            else if((info.isGetList) || (info.referringField != null)) {
                // List requests, and requests made through a referring field, take the service id
                // from the request itself.
                serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
            }
            else if(EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation)) {
                EntityBeanObject bean = info.oldBean;
                serviceID = bean.optJSONObject("service").getLong("id");
            }
            // Operations matched by no branch, or a branch that finds no id, fail with code 4012
            // naming service.
            if(serviceID == null) {
                throw new SDPAPIException(4012, "service");
            }
            // A service-level denial overrides a passing parent check, but a parent denial is
            // never turned into success here.
            if(!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID)) {
                isAuth = false;
            }
        }

        return isAuth;
    }


    @Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        try {
            if (!ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                return false;
            }
            else if (!(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")
                    || ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule"))) {
                return false;
            }
        } catch (Exception e) {
            // Errors in these checks are printed and ignored, so the parent decision then applies.
            e.printStackTrace();
        }
        return super.isApiAllowedForCurrentLicense(apiRequest);
    }
}
