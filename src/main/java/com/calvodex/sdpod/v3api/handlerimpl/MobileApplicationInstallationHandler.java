/*
 * Handles the mobile application installation entity. Reads are restricted to resources outside
 * disposed or expired states, plus site scope for restricted users. Access also requires the
 * Assets module and, for restricted users, one of two view roles. History is written to the
 * AssetSubHistory tables, and the generated history id is placed on the bean as sub_history_id. On
 * save, the workstation's AssetActivityField row is stamped with source, user and time. A SKIP_GET
 * transient flag lets get return an empty bean without loading.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetOperationSourceEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetSubHistoryDO;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileApplicationInstallationHandler extends DefaultEntityHandler
{
	public MobileApplicationInstallationHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		if (ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			// Restricted users are limited to the sites assigned to the current user id.
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}

		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"),
				ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates().toArray(new Long[0]), QueryConstants.NOT_IN);
		// ANDs with any existing criteria, including the site filter above, instead of replacing
		// them.
		cri = query.getCriteria() != null ? query.getCriteria().and(cri) : cri;
		query.setCriteria(cri);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Checks run in order: parent authorization, then the Assets module. Only restricted users
		// must also hold ViewInventoryWS or ViewSoftware, while unrestricted users pass once the
		// module is on.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized)
			return isAuthorized;
		if (!(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")))
			return false;
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()
				&& !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")
						|| ServiceDeskUtil.getInstance().isUserContainsRole("ViewSoftware")))
		{
			return false;
		}
		return isAuthorized;
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		Long userId = APIContext.getLoggedInUserId();

		String historyTable = "AssetSubHistory";
		String hisdiff = "AssetSubHistoryDiff";

		List<FieldDiff> historyDiffValues = null;

		// Diffs are computed only for non-delete operations, and only when history is enabled on
		// this entity or on its parent navigation entity.
		if (!operation.equals("delete") && (this.entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())))
		{
			historyDiffValues = getDiff(olddo, newdo);
			getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
		}
		if (newdo != null)
		{
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// An edit that produced no field changes writes no history row. Add and delete always
			// write one.
			if (!operation.equals("edit")
					|| !historyDiffValues.isEmpty())
			{
				row = new Row(historyTable);
				fillHistoryRow(row, getOperationNameForHistory(this.entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
                // Links the history row to the installation id passed in.
                row.set("SUBRESOURCEID", id);
                newdo.addRow(row);
                if (hisdiff != null)
                {
                    fillHistoryDiffRow(this.entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }
			}
		}
        // Fills generated values so the new row's history id can be read and returned to the
        // caller on the bean.
        newdo = DataAccessUtil.getInstance().fillGeneratedValues(newdo);
        Long subHistoryID = (Long) AssetSubHistoryDO.getInstance().getHistoryID(newdo);
        // A delete has no new bean, so the id goes on the old one.
        EntityBeanObject beanObject = operation.equals("delete") ? oldBean : newBean;
        beanObject.put("sub_history_id", subHistoryID);
        return historyDiffValues;
    }

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject entityDO = super.convertToDO(apiRequest);
		// Only when the request carries MobileAppInfo: its RESOURCEID names the workstation whose
		// activity record is refreshed.
		if (entityDO.containsTable("MobileAppInfo"))
		{
			Row row = entityDO.getFirstRow("MobileAppInfo");
			Long workstationId = row.getLong("RESOURCEID");
			DataObject workstationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
			if (workstationDO.containsTable("AssetActivityField")) {
				Row assetActivityFieldRow = workstationDO.getFirstRow("AssetActivityField");
				assetActivityFieldRow.set("LAST_MODIFIED_SOURCE", (new AssetOperationSourceEntityUtil()).getId(apiRequest));
				assetActivityFieldRow.set("MODIFIEDBY", apiRequest.userId);
				assetActivityFieldRow.set("MODIFIEDTIME", System.currentTimeMillis());
				// The updated activity row is added to the returned DataObject, so it travels with
				// the entity's own changes.
				entityDO.updateBlindly(assetActivityFieldRow);
			}
		}
		return entityDO;
	}
    public void constructHistoryDiffJSON(String parentFieldDisplayName , String secPKValue, String fieldName, Object previousValue, Object currentValue , String operationName, JSONArray diff, Row diffrow) throws Exception
    {
        boolean isEncrypted = false;
        // The transform may return one JSONObject or a JSONArray, when one diff row expands into
        // several entries. Any other result adds nothing to diff.
        Object transformedObj = transformHistoryDiffRow(diffrow, operationName , fieldName, previousValue, currentValue, isEncrypted);
        if(transformedObj instanceof JSONObject)
        {
            JSONObject dr = getJSONForDiffRow(((JSONObject)transformedObj).getString("COLUMNNAME"), ((JSONObject)transformedObj).opt("CURRENT_VALUE"), ((JSONObject)transformedObj).opt("PREV_VALUE"), diffrow);
            // Only entries that pass the validity check are labelled with the parent field name
            // and key value, then appended.
            if(CommonUtil.isValidJSONObject(dr))
            {
                dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue);
                diff.put(dr);
            }
        }
        else if(transformedObj instanceof JSONArray)
        {
            JSONArray tempArr = (JSONArray)transformedObj;
            for(int i=0;i<tempArr.length();i++)
            {
                JSONObject tempObj = tempArr.getJSONObject(i);
                JSONObject dr = getJSONForDiffRow(tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE"), tempObj.opt("PREV_VALUE"), diffrow);
                if(CommonUtil.isValidJSONObject(dr))
                {
                    dr = AssetHistoryDiffUtil.getInstance().appendParentDisplayName(diffrow, dr, parentFieldDisplayName, secPKValue);
                    diff.put(dr);
                }
            }
        }
    }

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A missing SKIP_GET value counts as false, which avoids unboxing null. When the flag is
		// true, an empty bean is returned and nothing is read.
		Boolean skipGet = (apiRequest.getTransientValue("SKIP_GET")) != null ? (Boolean) apiRequest.getTransientValue("SKIP_GET"): false;
		if (skipGet) {
			return EntityBeanObject.getNewBeanObject(Entity.getByName("mobile_application_installation"));
		}
		return super.get(id);
	}
}
