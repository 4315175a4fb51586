/*
 * Carries out software-inventory changes and reports for the service desk through one shared
 * instance. Write methods build JSON payloads and pass them to SDPAPIUtil's add, update, bulk
 * update, bulk delete and convenience calls. An unsuccessful call becomes an Exception carrying
 * either the first message from the API response or a fixed text. Read methods build SelectQuery
 * joins over SoftwareList, SoftwareInfo, suite and resource tables to test for licenses, to turn
 * one component's suite installations into standalone ones, and to count installations by usage
 * type for graphs. convertSuiteInstallation removes leftover suite rows through
 * deleteSoftwareInstallations, so those deletes take the same API path as any other.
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
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.software.util.SoftwareUsageTypesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareAPIUtil
{
	protected static final Logger LOGGER = Logger.getLogger(SoftwareAPIUtil.class.getName());

	/**
	 * Shared instance, created on the first getInstance call and reused after that.
	 */
	private static SoftwareAPIUtil softwareAPIUtil = null;

	/**
	 * Lazily creates the shared instance on first use and returns the same object on every later
	 * call.
	 */
	public static SoftwareAPIUtil getInstance()
	{
		if(softwareAPIUtil == null)
		{
			softwareAPIUtil = new SoftwareAPIUtil();
		}
		return softwareAPIUtil;
	}

	/**
	 * Gives every current component of a suite the suite's manufacturer in one bulk update. Each
	 * array element carries its own id plus a nested manufacturer id, so no separate id array is
	 * passed. The fromSuite transient flag travels with the request. A suite with no components
	 * still sends an empty array. Any failure throws a fixed message, not the API's own text.
	 */
	public void updateSuiteComponentManufacturer(Long suiteId,Long manufacturerId) throws Exception
	{
		List<Long> suiteComponentSoftwareIds = new SoftwareRepository().getSuiteComponentSoftwareIds(suiteId);

		JSONArray suiteComponents = new JSONArray();
		HashMap transientObj = new HashMap();
		transientObj.put("fromSuite",true);
		for(Long id : suiteComponentSoftwareIds)
		{
			suiteComponents.put(new JSONObject().put("id",id).put("manufacturer",new JSONObject().put("id",manufacturerId)));
		}
		APIRequest manufacturerRequest = SDPAPIUtil.invokeBulkUpdateAPI("software", null, suiteComponents, SDPAPIUtil.getLoggedInUser(), true, false, false, false, transientObj, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(manufacturerRequest))
		{
			throw new Exception("Error in API call while updating software manufacturer");
		}
	}

	/**
	 * Returns true when at least one of the given software ids reaches a license. The path runs
	 * software, component mapping, component definition, resource, license. The first three joins
	 * are LEFT, so a missing link just yields nulls. The final INNER join to SoftwareLicenses
	 * drops every row without a license, so the result holds rows only for licensed software.
	 */
	public Boolean isSoftwareHasLicense(Long[] softwareIds) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));

		sql.addJoin(new Join("SoftwareList", "ComponentDefinitionSoftware", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinitionSoftware", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinition", "Resources", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("Resources", "SoftwareLicenses", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));

		Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN);
		sql.setCriteria(cri);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		// An empty DataObject means none of the ids matched a license row.
		return !dataObject.isEmpty();
	}

	/**
	 * Wraps a single id in a one-element array so both overloads share one query.
	 */
	public Boolean isSoftwareHasLicense(Long softwareId) throws Exception
	{
		Long[] softwareIds = new Long[]{softwareId};
		return this.isSoftwareHasLicense(softwareIds);
	}

	/**
	 * Installs one software on each listed workstation, one add call per workstation. Calls run in
	 * array order and stop at the first failure, which throws that call's API message. Adds
	 * already made before the failure stay in place.
	 */
	public void addSoftwareInstallations(Long softwareId,Long[] workstationIds) throws Exception
	{
		// A null software id, a null workstation array or an empty one is a silent no-op rather
		// than an error.
		if(softwareId == null || workstationIds == null || workstationIds.length == 0)
		{
			return;
		}

		// One JSONObject is built once and nested into every installation payload in the loop.
		JSONObject softwareObject = new JSONObject().put("id",softwareId);
		for(Long workstationId:workstationIds)
		{
			// Each add is addressed under the workstation's own softwares collection, for example
			// asset_computers/42/softwares for workstation 42.
			String path = "asset_computers/"+workstationId+"/softwares";
			JSONObject softwareInstallationObject = new JSONObject().put("software",softwareObject);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("software_installation", path, softwareInstallationObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				JSONObject response=apiRequest.er.getResultJSON(EntityOperation.ADD);
				// A single add answers one response_status object (an array comes only from the bulk
				// forms); an empty messages array raises a JSONException instead of the API message.
				JSONObject responseObject = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
				throw new Exception(responseObject.getString("message"));
			}
		}
	}

	/**
	 * Deletes installations one at a time under each workstation's softwares path. workstationIds
	 * and softwareInstallationIds are parallel arrays: index i deletes installation
	 * softwareInstallationIds[i] on workstation workstationIds[i]. The second array must be at
	 * least as long as the first. The method stops at the first failed delete and throws its API
	 * message.
	 */
	public void deleteSoftwareInstallations(Long softwareId,Long[] workstationIds,Long[] softwareInstallationIds) throws Exception
	{
		// Null or empty input on any of the three arguments returns without calling the API.
		if(softwareId == null || workstationIds == null ||workstationIds.length == 0 || softwareInstallationIds == null || softwareInstallationIds.length == 0)
		{
			return;
		}

		for(int index = 0; index<workstationIds.length; index++)
		{
			String path = "asset_computers/"+workstationIds[index]+"/softwares";
			APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("software_installation", softwareInstallationIds[index], path, SDPAPIUtil.getLoggedInUser(), true, false, false, null);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.DELETE);
				JSONObject responseObject = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
				throw new Exception(responseObject.getString("message"));
			}
		}
	}

	/**
	 * Adds components to a suite by resending its complete component list. The update sets
	 * suite_components as a whole, so the existing ids are fetched and the new ones appended
	 * before sending. If a given id is already in the suite it appears twice in the payload,
	 * because nothing removes duplicates. isNewSuite must not be null, because the if unboxes it.
	 */
	public void addComponentToSuite(Long suiteId,Long[] componentIds,Boolean isNewSuite) throws Exception
	{
		if(suiteId == null || componentIds == null || componentIds.length <= 0)
		{
			return;
		}

		// The cast requires the repository to return an ArrayList; any other List type throws
		// ClassCastException here.
		ArrayList<Long> suiteSoftwareIds = (ArrayList<Long>) new SoftwareRepository().getSuiteComponentSoftwareIds(suiteId);
		suiteSoftwareIds.addAll(Arrays.asList(componentIds));

		JSONArray suiteComponentsArray = new JSONArray();
		for(Long suiteSoftwareId : suiteSoftwareIds)
		{
			suiteComponentsArray.put(new JSONObject().put("id",suiteSoftwareId));
		}

		JSONObject suiteObject = new JSONObject().put("suite_components",suiteComponentsArray);

		APIRequest apiRequest = null;

		if(isNewSuite)
		{
			// A new suite also gets rule_value 1 and the isSuite transient flag. An existing
			// suite's update carries neither.
			suiteObject.put("rule_value", 1L);
			HashMap transientObj = new HashMap();
			transientObj.put("isSuite",true);
			apiRequest = SDPAPIUtil.invokeUpdateAPI("software_suite", suiteId, null, suiteObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, transientObj, false, false);
		}
		else
		{
			apiRequest = SDPAPIUtil.invokeUpdateAPI("software_suite", suiteId, null, suiteObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
		}

		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
		{
			// A single-entity update reports response_status as one object, so its first message
			// is read directly.
			JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			JSONObject responseObject = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			throw new Exception(responseObject.getString("message"));
		}
	}
	
	/**
	 * Turns the suite installations of one component into standalone installations. Then it
	 * deletes the suite's own installation record on every workstation where that component was
	 * the only suite-flagged part. The query loads every SoftwareInfo row still marked as a suite
	 * installation for any component of the suite. All later filtering and counting runs in memory
	 * on that DataObject.
	 */
	public void convertSuiteInstallation(Long suiteId,Long suiteComponentId) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteId, QueryConstants.EQUAL);
		// The criterion is on the joined SoftwareInfo table. Only suite components that have a
		// suite-flagged installation therefore produce SoftwareInfo rows.
		cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		String[] swId= {"SOFTWAREID"};
		Join join = new Join("SuiteSoftwares", "SoftwareInfo", swId,swId, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		sql.addSelectColumn(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// With no suite-flagged installations there is nothing to convert, and the method ends
		// without any write.
		if(dObj.containsTable("SoftwareInfo"))
		{
			Row row =null;
			ArrayList<Long> installedWSList = new ArrayList<Long>();
			cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentId, QueryConstants.EQUAL);
			Long workstationId = null;
                        // Collects each workstation that has the converted component installed
                        // once, even if several rows exist for it.
                        Iterator it = dObj.getRows("SoftwareInfo",cri);
			while(it.hasNext())
			{
				row = (Row)it.next();
				workstationId = (Long) row.get("WORKSTATIONID");
				if(!installedWSList.contains(workstationId))
				{
					installedWSList.add(workstationId);
				}
			}
            List<Long> workstationsToBeDeleted=new ArrayList();
			for(Long wsId :installedWSList)
			{
				cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteComponentId, QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
				row = dObj.getRow("SoftwareInfo",cri);
				// The row stays in the DataObject after the flag change, so it still counts in
				// getInstalledCount below.
				row.set("ISSUITEINSTALLATION", Boolean.FALSE);
				dObj.updateRow(row);
				// Only the suite installation itself is left on this workstation
				if(getInstalledCount(dObj,wsId) == 1)
				{
					workstationsToBeDeleted.add(wsId);
				}
			}
			// All flag changes are written in one update before any suite installation is deleted.
			ResourcesUtil.getInstance().update(dObj);
			if(workstationsToBeDeleted.size() > 0)
			{
				// Finds the suite's own installation rows (SOFTWAREID equal to the suite id) on
				// the queued workstations only.
				cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteId, QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationsToBeDeleted.toArray(), QueryConstants.IN);
				DataObject DO = ResourcesUtil.getInstance().get("SoftwareInfo", cri);
				if(DO.getFirstRow("SoftwareInfo") != null)
				{
                                    Iterator it1 = DO.getRows("SoftwareInfo");
                				List<Long> workstationIds = new ArrayList<Long>();
                				List<Long> softwareInstallationIds = new ArrayList<Long>();
                                    // Both lists are filled from the same row in each pass, so
                                    // they stay index-aligned for the parallel-array contract of
                                    // deleteSoftwareInstallations.
                                    while(it1.hasNext()){
                                        Row row1 = (Row) it1.next();

                                    	workstationIds.add(row1.getLong("WORKSTATIONID"));
                                    	softwareInstallationIds.add(row1.getLong("SOFTWAREINFOID"));

                                    }
                                    SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(suiteId, workstationIds.toArray(new Long[0]), softwareInstallationIds.toArray(new Long[0]));

				}
			}
		}	
		
	}
	/**
	 * Counts rows of the in-memory DataObject for one workstation, not rows in the database. Only
	 * the suite-flagged rows loaded by convertSuiteInstallation are counted.
	 */
	private int getInstalledCount(DataObject dObj,Long workstationId) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
		int count = 0;
                
            Iterator it = dObj.getRows("SoftwareInfo",cri);
            while(it.hasNext())
            {
                it.next();
                count ++;
            }
		return count;
	}

	/**
	 * Removes components from a suite by resending the remaining list as the full suite_components
	 * value. removeAll drops every occurrence of each given id. Ids that are not in the suite are
	 * ignored. Removing all components sends an empty array.
	 */
	public void deleteComponentFromSuite(Long suiteId,Long[] componentIds) throws Exception
	{
		if(suiteId == null || componentIds == null || componentIds.length <= 0)
		{
			return;
		}

		ArrayList<Long> suiteSoftwareIds = (ArrayList<Long>) new SoftwareRepository().getSuiteComponentSoftwareIds(suiteId);
		suiteSoftwareIds.removeAll(Arrays.asList(componentIds));

		JSONArray suiteComponentsArray = new JSONArray();

		for(Long suiteSoftwareId : suiteSoftwareIds)
		{
			suiteComponentsArray.put(new JSONObject().put("id",suiteSoftwareId));
		}

		JSONObject suiteObject = new JSONObject().put("suite_components",suiteComponentsArray);

		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("software_suite", suiteId, null, suiteObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
		{
			JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			JSONObject responseObject = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			throw new Exception(responseObject.getString("message"));
		}
	}

	/**
	 * Sets one manufacturer on all given software in a single bulk update. Here the ids go in the
	 * id array and one shared payload applies to each. A null manufacturer or empty id array does
	 * nothing.
	 */
	public void updateSoftwareManufacturer(Long manufacturerId,Long[] softwareIds) throws Exception
	{
		if(manufacturerId == null || softwareIds == null || softwareIds.length <= 0)
		{
			return;
		}

		JSONObject manufacturer = new JSONObject().put("manufacturer",new JSONObject().put("id",manufacturerId));
		APIRequest manufacturerRequest = SDPAPIUtil.invokeBulkUpdateAPI("software", softwareIds, null, manufacturer, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(manufacturerRequest))
		{
			throw new Exception("Error in API call while updating software manufacturer");
		}
	}

	/**
	 * Same bulk pattern as the manufacturer update, setting a category. A failure throws a fixed
	 * message rather than the API text.
	 */
	public void updateSoftwareCategory(Long categoryId,Long[] softwareIds) throws Exception
	{
		if(categoryId == null || softwareIds == null || softwareIds.length <= 0)
		{
			return;
		}

		JSONObject category = new JSONObject().put("category",new JSONObject().put("id",categoryId));
		APIRequest categoryRequest = SDPAPIUtil.invokeBulkUpdateAPI("software", softwareIds, null, category, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(categoryRequest))
		{
			throw new Exception("Error in API call while updating software category");
		}
	}

	/**
	 * Same bulk pattern again, setting a software type on every listed id.
	 */
	public void updateSoftwareType(Long typeId,Long[] softwareIds) throws Exception
	{
		if(typeId == null || softwareIds == null || softwareIds.length <= 0)
		{
			return;
		}

		JSONObject type = new JSONObject().put("type",new JSONObject().put("id",typeId));
		APIRequest typeRequest = SDPAPIUtil.invokeBulkUpdateAPI("software", softwareIds, null, type, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(typeRequest))
		{
			throw new Exception("Error in API call while updating software type");
		}
	}

	/**
	 * A null id returns early; otherwise a one-element array goes through the batched delete.
	 */
	public void deleteSoftware(Long softwareId,Boolean isReconcile) throws Exception
	{
		if(softwareId == null)
		{
			return;
		}

		Long[] softwareIds = new Long[]{softwareId};
		this.deleteSoftwares(softwareIds,isReconcile);
	}

	/**
	 * Bulk-deletes software in batches. When isReconcile is true, each batch carries the
	 * isMergeOperation transient flag; otherwise no transient map is passed. isReconcile must not
	 * be null, because the if unboxes it.
	 */
	public void deleteSoftwares(Long[] softwareIds,Boolean isReconcile) throws Exception
	{
		if(softwareIds == null || softwareIds.length == 0)
		{
			return;
		}

		int size = softwareIds.length;
		int limit = 100;
		HashMap transientObj = null;
		if(isReconcile)
		{
			transientObj = new HashMap();
			transientObj.put("isMergeOperation",true);
		}
		
		// Delete in batches of at most 100 ids
		for(int count = 0; count < size; count += limit)
		{
			// Example: 250 ids give the ranges 0–100, 100–200 and 200–250. A failure in a later
			// batch leaves the earlier batches deleted and throws.
			int end = Math.min(count + limit, size);
			Long[] softwareIdSubList = Arrays.copyOfRange(softwareIds, count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("software", softwareIdSubList, null, SDPAPIUtil.getLoggedInUser(), true, true, false, transientObj, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				throw new Exception("Error in API call while deleting the software");
			}
		}
	}

	/**
	 * Triggers the _calculate_compliance convenience operation in batches of 100 ids, using the
	 * same range arithmetic as deleteSoftwares. The call runs as the user from
	 * ServiceDeskUtil.getUserId rather than SDPAPIUtil.getLoggedInUser.
	 */
	public void calculateSoftwareCompliance(Long[] softwareIds) throws Exception
	{
		if(softwareIds == null || softwareIds.length <= 0)
		{
			return;
		}
		int size = softwareIds.length;
		int limit = 100;
		for(int count = 0; count < size; count += limit)
		{
			int end = Math.min(count + limit, size);
			Long[] softwareIdSubList =Arrays.copyOfRange(softwareIds, count, end);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("software", softwareIdSubList, "softwares/_calculate_compliance", EntityOperation.UPDATE, null, ServiceDeskUtil.getInstance().getUserId(), true, true, "_calculate_compliance", null, false, false, null,Boolean.FALSE);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
				// This multi-id operation reports response_status as an array, so the message
				// comes from its first element.
				JSONObject responseObject = response.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0);
				throw new Exception(responseObject.getString("message"));
			}
		}
	}

	/**
	 * Partially updates one software record. Only non-null arguments are added to the payload, so
	 * a null leaves that field unchanged. If every optional argument is null, an empty object is
	 * sent. cost passes through ServiceDeskUtil.getDouble2Dec before it is stored.
	 */
	public void updateSoftware(Long softwareId,Long categoryId,Long manufacturerId,Long typeId,String description,Double cost) throws Exception
	{
		if(softwareId == null)
		{
			return;
		}

		JSONObject softwareObject = new JSONObject();

		if(categoryId != null)
		{
			softwareObject.put("category",new JSONObject().put("id",categoryId));
		}

		if(manufacturerId != null)
		{
			softwareObject.put("manufacturer",new JSONObject().put("id",manufacturerId));
		}

		if(typeId != null)
		{
			softwareObject.put("type",new JSONObject().put("id",typeId));
		}

		if(description != null)
		{
			softwareObject.put("description",description);
		}

		if(cost != null)
		{
			softwareObject.put("cost",ServiceDeskUtil.getDouble2Dec(cost));
		}

		APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("software", softwareId, null, softwareObject, SDPAPIUtil.getLoggedInUser(), true, false, false, false, null, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
		{
			JSONObject response = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			JSONArray responseMessages = response.getJSONObject("response_status").getJSONArray("messages");
			throw new Exception(responseMessages.getJSONObject(0).getString("message"));
		}
	}

	/**
	 * Deletes the product that the software maps to through ComponentDefinitionSoftware. Only the
	 * first mapping row's COMPONENTID is used. Software with no mapping returns without any API
	 * call.
	 */
	public void removeSoftwareProduct(Long softwareId) throws Exception
	{
		DataObject dObj = DataAccessUtil.getInstance().get("ComponentDefinitionSoftware",new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,QueryConstants.EQUAL));
		if(dObj.containsTable("ComponentDefinitionSoftware"))
		{
			Long compId = (Long) dObj.getFirstRow("ComponentDefinitionSoftware").get("COMPONENTID");
			APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("product", compId, null, SDPAPIUtil.getLoggedInUser(), false, true, false, null);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest))
			{
				JSONObject response = apiRequest.er.getResultJSON(EntityOperation.DELETE);
				JSONObject responseObject = response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
				throw new Exception(responseObject.getString("message"));
			}
		}
	}

	/**
	 * Counts installations not on Disposed or Expired resources and splits them by usage type for
	 * a graph. First it counts all matching installations. Then it runs three clones of that
	 * query, each with one extra usage-type filter. neverUsed is what is left: for example, a
	 * total of 40 with 10 frequent, 5 rare and 3 occasional gives 22. It includes rows with no
	 * usage type and rows with any type other than those three.
	 */
	public JSONObject getSoftwareUsageGraphData(Long siteId, Long manufacturerId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));

		// The query selects only a count of installation ids, so each execution returns one
		// number.
		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());

		Join swUsageInfoJoin = new Join("SoftwareInfo", "SWUsageInfo",new String[]{"SOFTWAREINFOID"},new String[]{"SOFTWAREINFOID"},Join.LEFT_JOIN);
		sql.addJoin(swUsageInfoJoin);

		Join resourcesJoin = new Join("SoftwareInfo", "Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
		sql.addJoin(resourcesJoin);

		Join resourceStateJoin = new Join("Resources", "ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},Join.LEFT_JOIN);
		sql.addJoin(resourceStateJoin);

		sql.setCriteria(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), new String[]{"Disposed","Expired"}, QueryConstants.NOT_IN));

		// Restricted users get the site limits added by ServiceDeskUtil before the optional site
		// and manufacturer filters are combined with them.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
		}

		// -1 skips the site filter, -2 matches resources without a site
		if(siteId != null && siteId != -1) {
			Criteria cri = new Criteria(Column.getColumn("Resources", "SITEID"),siteId == -2 ? null : siteId, QueryConstants.EQUAL);
			sql.setCriteria(sql.getCriteria().and(cri));
		}

		// The manufacturer joins are added only for a positive id. An id of zero or less counts
		// installations of every manufacturer.
		if(manufacturerId != null && manufacturerId > 0) {
			Join softwareJoin = new Join("SoftwareInfo", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, Join.LEFT_JOIN);
			Join manufacturerJoin = new Join("SoftwareList", "SoftwareManufacturer", new String[] {"SWMANUFACTURERID"}, new String[] {"SWMANUFACTURERID"}, Join.LEFT_JOIN);
			sql.addJoin(softwareJoin);
			sql.addJoin(manufacturerJoin);

			Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL);
			sql.setCriteria(sql.getCriteria().and(cri));
		}

		Long totalSoftwareCount = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);

		Criteria frequentlyCriteria = new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"),SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId("Frequently"), QueryConstants.EQUAL);
		Criteria rarelyCriteria = new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"),SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId("Rarely"), QueryConstants.EQUAL);
		Criteria occasionallyCriteria = new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"),SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId("Occasionally"), QueryConstants.EQUAL);

		// Each clone is taken after every join and filter above is in place, so it inherits them.
		// Only its own usage-type criterion is added, and the base query is left unchanged for the
		// next clone.
		SelectQueryImpl frequentlyQuery = sql.clone();
		frequentlyQuery.setCriteria(sql.getCriteria().and(frequentlyCriteria));
		Long frequentlyUsedCount = DButilities.getInstance().executeAndGetCountFromDB(frequentlyQuery, 1);

		SelectQueryImpl rarelyQuery = sql.clone();
		rarelyQuery.setCriteria(sql.getCriteria().and(rarelyCriteria));
		Long rarelyUsedCount = DButilities.getInstance().executeAndGetCountFromDB(rarelyQuery, 1);

		SelectQueryImpl occasionallyQuery = sql.clone();
		occasionallyQuery.setCriteria(sql.getCriteria().and(occasionallyCriteria));
		Long occasionallyUsedCount = DButilities.getInstance().executeAndGetCountFromDB(occasionallyQuery, 1);

		Long neverUsedCount = totalSoftwareCount - (frequentlyUsedCount+rarelyUsedCount+occasionallyUsedCount);

		JSONObject graphData = new JSONObject();
		graphData.put("frequentlyUsed", frequentlyUsedCount);
		graphData.put("rarelyUsed", rarelyUsedCount);
		graphData.put("occasionallyUsed", occasionallyUsedCount);
		graphData.put("neverUsed", neverUsedCount);

		return graphData;
	}
	
	/**
	 * Splits the same filtered installation count into in-use and not-in-use for a license graph.
	 * The base query repeats the one in getSoftwareUsageGraphData. Any installation whose usage
	 * row has a usage type counts as in use. For example, a total of 30 with 12 in use gives 18
	 * not in use.
	 */
	public JSONObject getLicenseUsageGraphData(Long siteId, Long manufacturerId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));

		sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());

		Join swUsageInfoJoin = new Join("SoftwareInfo", "SWUsageInfo",new String[]{"SOFTWAREINFOID"},new String[]{"SOFTWAREINFOID"},Join.LEFT_JOIN);
		sql.addJoin(swUsageInfoJoin);

		Join resourcesJoin = new Join("SoftwareInfo", "Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
		sql.addJoin(resourcesJoin);

		Join resourceStateJoin = new Join("Resources", "ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},Join.LEFT_JOIN);
		sql.addJoin(resourceStateJoin);

		sql.setCriteria(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), new String[]{"Disposed","Expired"}, QueryConstants.NOT_IN));

		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
		}

		// -1 skips the site filter, -2 matches resources without a site
		if(siteId != null && siteId != -1) {
			Criteria cri = new Criteria(Column.getColumn("Resources", "SITEID"),siteId == -2 ? null : siteId, QueryConstants.EQUAL);
			sql.setCriteria(sql.getCriteria().and(cri));
		}

		if(manufacturerId != null && manufacturerId > 0) {
			Join softwareJoin = new Join("SoftwareInfo", "SoftwareList", new String[] {"SOFTWAREID"}, new String[] {"SOFTWAREID"}, Join.LEFT_JOIN);
			Join manufacturerJoin = new Join("SoftwareList", "SoftwareManufacturer", new String[] {"SWMANUFACTURERID"}, new String[] {"SWMANUFACTURERID"}, Join.LEFT_JOIN);
			sql.addJoin(softwareJoin);
			sql.addJoin(manufacturerJoin);

			Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL);
			sql.setCriteria(sql.getCriteria().and(cri));
		}

		Long totalSoftwareCount = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);

		// In use means a usage type is set
		SelectQueryImpl inUseQuery = sql.clone();
		// Installations without an SWUsageInfo row get a null usage type from the LEFT join, so
		// they are counted only as not in use.
		Criteria inUseCriteria = new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"), null, QueryConstants.NOT_EQUAL);
		inUseQuery.setCriteria(sql.getCriteria().and(inUseCriteria));
		Long inUseCount = DButilities.getInstance().executeAndGetCountFromDB(inUseQuery, 1);

		Long notInUseCount = totalSoftwareCount - inUseCount;

		JSONObject graphData = new JSONObject();
		graphData.put("inUse", inUseCount);
		graphData.put("notInUse", notInUseCount);

		return graphData;
	}
}
