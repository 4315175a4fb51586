/*
 * Guards the REST handler for integration sync failure records. The API is hidden unless the build
 * is a service desk build with the Assets or CMDB module enabled, and callers are limited to the
 * IT helpdesk portal. Each request is tied to a service whose authorization is checked after the
 * base handler's own check passes. Select queries are scoped to that same service by joining
 * failure rows to their device type.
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

public class IntegrationSyncFailureHandler extends DefaultEntityHandler
{
	public IntegrationSyncFailureHandler(Entity entity) 
	{
		super(entity);
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) 
	{
		try 
		{
			// Returns false for non-service-desk builds or when both Assets and CMDBModule are
			// disabled; an exception from these checks is only printed, and the decision then
			// falls to the base handler.
			if(!ServiceDeskUtil.getInstance().isServiceDeskBuild() || (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")))
			{
				return false;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return super.isApiAllowedForCurrentLicense(apiRequest);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);

		if(!isAuth) 
		{
			return false;
		}
		
		Long loggerInUser = ServiceDeskUtil.getInstance().getUserId();
		// A null user or the system user skips the portal check; any other user outside the IT
		// helpdesk portal gets error 4002 instead of a false result.
		if(loggerInUser != null && !loggerInUser.equals(ServiceDeskUtil.getInstance().getSystemUser()) && !MDHSettings.getInstance().isITHelpdesk()) 
		{
			throw new SDPAPIException("This entity is not applicable for portals other than IT helpdesk.", 4002);
		}
		
		Set<String> operationsWithoutLicenseAuth = new HashSet<String>(Arrays.asList("metainfo", "_links"));
		// Metadata and link requests return true once the base and portal checks pass, skipping
		// the service check below.
		if(operationsWithoutLicenseAuth.contains(info.operationName) || info.isFromLinks()) 
		{
			return true;
		}
		if("integration_sync_failure".equals(apiRequest.entity.getName())) 
		{
			Long serviceID = null;
			// By Java precedence this reads ADD or (GET and not a list), and the service comes
			// from the device type in the incoming bean.
			if(EntityOperation.ADD.equals(info.originalEntityOperation) || EntityOperation.GET.equals(info.originalEntityOperation) && !info.isGetList) 
			{
				Long deviceTypeID = eob.optJSONObject("device_type").getLong("id");
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
			}
			else if(!info.isGetList && info.referringField == null)
			{
				// Updates and deletes read the device type from the bean as it was before the
				// change; any other single operation without a referring field leaves serviceID
				// null and ends in error 4012.
				if(EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation)) 
				{
					EntityBeanObject bean = info.oldBean;
					Long deviceTypeID = bean.optJSONObject("device_type").getLong("id");
					serviceID = IntegrationDataSyncUtil.getInstance().getServiceID(deviceTypeID);
				}
			}
			else
			{
				// Lists and requests reached through a referring field take the service from the
				// request itself.
				serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
			}
			if(serviceID == null) {
				throw new SDPAPIException(4012, "service");
			}

			if(!IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID)) 
			{
				isAuth = false;
			}
		}
		// For list requests the result computed here replaces whatever the block above decided,
		// and this block also runs when the entity name differs.
		if(info.isGetList) 
		{
			Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);

			if(serviceID == null) {
				throw new SDPAPIException(4012, "service");
			}

			isAuth = IntegrationDataSyncUtil.getInstance().isAuthorizedForService(serviceID);
		}
		return isAuth;
	}


	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		Long serviceID = IntegrationDataSyncUtil.getInstance().getServiceIDFromAPIRequest(apiRequest);
		Criteria criteria = new Criteria(Column.getColumn("IntegrationDeviceType", "SERVICE_ID"), serviceID, QueryConstants.EQUAL);
		// The LEFT join on TYPE_ID is added only when IntegrationDeviceType is not already in the
		// query, so the SERVICE_ID criteria always has its table.
		if(!query.getTableList().contains(Table.getTable("IntegrationDeviceType"))) 
		{
			Join deviceTypeJoin = new Join("IntegrationSyncFailureInfo", "IntegrationDeviceType", new String[] {"TYPE_ID"}, new String[] {"TYPE_ID"}, Join.LEFT_JOIN);
			query.addJoin(deviceTypeJoin);
		}
		query.setCriteria(criteria);
	}
}
