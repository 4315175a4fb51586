/*
 * Gathers department facts for the department API handler and listener: the id and name from an
 * EntityEvent, the filter name of the running request, and the department and site names by SQL.
 * updateResourceOwnerHistoryDeptName reads the name from the department row, so it must run before
 * that row is deleted.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * Department helpers of the API handler and listener.
 */
public class DepartmentApiUtil
{
	private static final DepartmentApiUtil INSTANCE = new DepartmentApiUtil();

	public static DepartmentApiUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The department the event is about (the record after the change, else before it).
	 */
	public Long getInstanceId(EntityEvent event)
	{
		// A delete has no new bean, so the old one is used; an add has only the new one.
		EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		Long id = bean != null ? bean.getId() : null;
		// Falls back to the id carried by the request when neither bean gives one.
		return id != null ? id : event.request.entityId;
	}

	public String getDepartmentName(EntityEvent event)
	{
		EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
		// A missing name gives null.
		return bean != null ? bean.optString("name", null) : null;
	}

	/**
	 * The list_info filter_by name of the current API request, or null.
	 */
	public String getFilterNameFromAPIRequest()
	{
		APIRequest request = APIContext.getAPIRequest();
		// Any of these may be absent outside a list request, and a missing one yields null.
		return request != null && request.inputData != null && request.inputData.getListInfo() != null ? request.inputData.getListInfo().getFilterName() : null;
	}

	/**
	 * Before a department is deleted its name is written into the owner history rows that name it,
	 * so the history still shows it afterwards.
	 */
	public void updateResourceOwnerHistoryDeptName(Long deptId) throws Exception
	{
		DataObject dept = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
		// An unknown department leaves the history unchanged.
		if (!dept.containsTable("DepartmentDefinition"))
		{
			return;
		}
		UpdateQuery uq = new UpdateQueryImpl("ResourceOwnerHistory");
		uq.setUpdateColumn("DEPTNAME", dept.getFirstValue("DepartmentDefinition", "DEPTNAME"));
		uq.setCriteria(new Criteria(Column.getColumn("ResourceOwnerHistory", "DEPTID"), deptId, QueryConstants.EQUAL));
		// One bulk update sets DEPTNAME on every history row with this DEPTID.
		DataAccess.update(uq);
	}

	/** The department's name, or null (read each time, so a renamed department shows its new name). */
	public String getDepartmentNameFromLRUCache(Long deptId)
	{
		return CoreDB.value("SELECT DEPTNAME FROM DepartmentDefinition WHERE DEPTID = ?", deptId);
	}

	/** The name of the site the department belongs to, or null. */
	public String getDepartmentSiteName(Long deptId)
	{
		// The inner join gives null when the department has no site or the site row is missing.
		return CoreDB.value("SELECT o.NAME FROM DepartmentDefinition d JOIN SDOrganization o ON o.ORG_ID = d.SITEID WHERE d.DEPTID = ?", deptId);
	}
}
