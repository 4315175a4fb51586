/*
 * Answers department questions for the v3 API from a department JSON record, read from an LRU
 * cache under the department entity's cache key plus "_MAP" and otherwise fetched through the
 * department entity's handler. Most lookups go through getDepartmentJSON and then read the name,
 * the deleted flag or the nested site object. isUserAllowedForDepartment combines the deleted flag
 * with the user's Assets access restriction, site memberships and role. isDeptHead instead builds
 * a head-to-department map from a DepartmentDefinition query and keeps it in the shared cache.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DepartmentAPIUtil {

	protected static final Logger LOGGER = Logger.getLogger(DepartmentAPIUtil.class.getName());

	private static DepartmentAPIUtil util = null;

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static DepartmentAPIUtil getInstance(){
		if(util == null){
			util = new DepartmentAPIUtil();
		}
		return util;
	}

	public JSONObject getDepartmentJSON(Long deptId) throws Exception {

		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache(Entity.getByName("department").getCacheKey() + "_MAP", deptId);
		// On a cache miss the handler must be a PreDefaultEntityHandler or the cast fails, and the
		// fetched record is returned without being cached here.
		if (deptJSON == null) {
			APIHandler deptHandler = Entity.getByName("department").getHandlerInstance();
			deptJSON = ((PreDefaultEntityHandler) deptHandler).getPartialData(deptId);
		}
		return deptJSON;
	}

	public String getDepartmentSiteName(Long deptId) throws Exception {
		String toReturn= "";
		JSONObject deptJSON = getDepartmentJSON(deptId);
		toReturn= deptJSON.optString("name");
		JSONObject siteJSON = deptJSON.optJSONObject("site");
		// With no site object the result is just the name; otherwise the site name is appended,
		// looked up by id when only the id is present, so "Finance" at site "Chennai" gives
		// "Finance, Chennai".
		if(siteJSON!= null){
			if(siteJSON.has("name")){
				toReturn= toReturn + ", " + siteJSON.optString("name");
			}
			else if(siteJSON.has("id")){
				toReturn= toReturn + ", " + ServiceDeskUtil.getInstance().getSiteName(siteJSON.optLong("id"));
			}
			
		}
		return toReturn;
	}

	public boolean isUserAllowedForDepartment(Long userId, Long deptId) throws Exception {
		// A null result for an unknown department and a deleted department both count as not
		// allowed.
		if(Boolean.TRUE.equals(isActiveDepartment(deptId))){
			// A user id of 0 stands for the current user.
			userId = userId != 0 ? userId : ServiceDeskUtil.getInstance().getUserId();

		// Users without the Assets restriction always pass; for restricted users the department's
		// site decides.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			JSONObject deptJSON = getDepartmentJSON(deptId);
			if (deptJSON != null) {
				JSONObject siteJSON = deptJSON.optJSONObject("site");
				if(siteJSON == null){
					// Departments outside any site are allowed only to users holding this role.
					return ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", userId);
				}
				Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
				Long siteId= siteJSON.optLong("id");
				if (siteId != null) {
					// Allowed only when the site id is a key of the user's site map; every other
					// path, including a missing department record, returns false.
					if (siteDetails.containsKey(siteId)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return true;
		}
		}
		else{
			return false;
		}
	}

	public Boolean isActiveDepartment(Long deptId) throws Exception {

		Boolean isActive = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if (deptJSON != null) {
			// With no record isActive stays null, so callers can tell an unknown department from a
			// deleted one.
			isActive = !(deptJSON.optBoolean("deleted"));
		}
		return isActive == null ? null : isActive;
	}

	public String getDepartmentNameFromLRUCache(Long deptId) throws Exception {
		String deptName = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if (deptJSON != null) {
			deptName = deptJSON.optString("name");
		}
		return deptName;
	}

	/**
	 * Returns false only when the key holds a JSON object with an id entry; a missing key, JSON
	 * null, a scalar or an object without id all count as null.
	 */
	public boolean isNull(EntityBeanObject eob, String key) {
		if(eob.has(key)) {
			if(eob.get(key) == null || JSONObject.NULL.equals(eob.get(key))) {
				return true;
			}
			else
			{
				if(eob.optJSONObject(key) != null){
					JSONObject keyObj = eob.getJSONObject(key);

					if(keyObj.has("id") && keyObj.get("id") != null) return false;
					return true;
				}
				return true;
			}
		}
		return true;
	}

	public Long getSiteDepartment(Long deptid) throws Exception{
		Long siteId = null;

		if(deptid == null){
			return siteId;
		}
		JSONObject deptJSON = getDepartmentJSON(deptid);
		if(deptJSON != null){
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON != null){
				// optLong gives 0 when the site has no id, whereas getSite returns null in that
				// case.
				siteId = siteJSON.optLong("id");
			}
		}

		return siteId;
	}

	public JSONObject getInputDataForPendingAssociations(Long deptId, Long stateId, Boolean changeAssetSite) throws Exception{
		// The fresh bean carries only the fields to apply: the department, plus its site when
		// changeAssetSite is true, or the state when no department is given.
		AssetBean assetBean = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
		if(deptId != null){
			assetBean.setDepartmentID(deptId);
			if(changeAssetSite)
			{
				assetBean.setSiteID(getSiteDepartment(deptId));
			}
		}
		else{
			assetBean.setState(stateId);
		}
		return assetBean;
	}

	public Long getSite(Long deptId) throws Exception{
		Long siteId = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if (deptJSON != null) {
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON!=null && siteJSON.has("id")) {
				siteId =  siteJSON.getLong("id");
			}
		}
		return siteId;
	}

		public Boolean isInActiveDepartment(Long deptId) throws Exception {
			JSONObject deptJSON = getDepartmentJSON(deptId);
			if (deptJSON != null) {
				// An unknown department counts as not deleted here, unlike isActiveDepartment's
				// null.
				return deptJSON.optBoolean("deleted");
			}
			return false;
		}

		public Boolean isDeptHead(Long userId) throws Exception {
		// Maps head user id to department id; built once from DepartmentDefinition and then reused
		// from the cache.
		HashMap deptHM = (HashMap) CacheUtil.getFromCache("DEPARTMENT_HEAD_TO_DEPTID");
		if(deptHM == null)
		{
			deptHM = new HashMap();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
			// departments that have a head assigned
			sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), null, QueryConstants.NOT_EQUAL));
			DataObject deptDO = DataAccessUtil.getInstance().get(sql);
			if(deptDO != null && !deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition"))
			{
				Iterator itr = deptDO.getRows("DepartmentDefinition");
				while(itr.hasNext())
				{
					Row r = (Row) itr.next();
					Long deptId = r.getLong("DEPTID");
					Long user_Id = r.getLong("DEPTHEADID");
					// A user heading several departments keeps the last department read; only the
					// key's presence matters below.
					deptHM.put(user_Id,deptId);
				}
			}
			ArrayList dependentTables = new ArrayList();
			dependentTables.add("DepartmentDefinition");
			// Registered with DepartmentDefinition as its dependent table.
			CacheUtil.addToCache("DEPARTMENT_HEAD_TO_DEPTID",deptHM,dependentTables);
		}
		if(deptHM.get(userId) != null) {
			return true;
		}
		return false;
	}
}
