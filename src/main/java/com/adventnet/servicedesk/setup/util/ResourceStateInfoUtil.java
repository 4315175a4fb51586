/*
 * Answers questions about asset states straight from the ResourceState table, with one query per
 * call and nothing cached. The end-state checks build on getDisposedAndExpiredStates, so
 * isDisposedORExpiredStateId and isAssetAttachmentAllowed each run that query again.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What the asset states allow (ResourceState): ownership, scanning, loans and attachments.
 * Disposed and Expired are the end states.
 */
public class ResourceStateInfoUtil
{
	private static final ResourceStateInfoUtil INSTANCE = new ResourceStateInfoUtil();

	public static ResourceStateInfoUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject getAllResourceStateDO() throws Exception
	{
		return ResourcesUtil.getInstance().get("ResourceState", (Criteria) null);
	}

	public ArrayList<Long> getDisposedAndExpiredStates()
	{
		// States are matched by their STATEDESC text, so a state renamed away from "Disposed" or
		// "Expired" drops out of the list.
		return new ArrayList<>(CoreDB.<Long>column("SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC IN ('Disposed', 'Expired') ORDER BY RESOURCESTATEID"));
	}

	public boolean isDisposedORExpiredStateId(Long stateId)
	{
		return getDisposedAndExpiredStates().contains(stateId);
	}

	public Long[] getScanEnabledStates()
	{
		return CoreDB.<Long>column("SELECT RESOURCESTATEID FROM ResourceState WHERE ISSCANENABLED = TRUE").toArray(new Long[0]);
	}

	/** Assets in the state keep an owner (user or department). */
	public boolean isOwnershipEnabled(Long stateId)
	{
		// Boolean.TRUE.equals turns both a null column and an unknown state id into false.
		return Boolean.TRUE.equals(CoreDB.value("SELECT MAINTAINOWNERSHIP FROM ResourceState WHERE RESOURCESTATEID = ?", stateId));
	}

	public Boolean isOwnershipMandatory(Long stateId)
	{
		// Never returns null despite the Boolean type: an unknown id or a null column gives false.
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISOWNERSHIPMANDATORY FROM ResourceState WHERE RESOURCESTATEID = ?", stateId));
	}

	/** Only assets in store may be loaned out. */
	public boolean isLoanableState(Long stateId)
	{
		return "In Store".equals(CoreDB.value("SELECT STATEDESC FROM ResourceState WHERE RESOURCESTATEID = ?", stateId));
	}

	/** An asset in an end state cannot be attached to another. */
	public boolean isAssetAttachmentAllowed(Long stateId)
	{
		// A null state means the asset has no state yet, which allows attachment.
		return stateId == null || !isDisposedORExpiredStateId(stateId);
	}

	public JSONObject getResourceStateDetails(Long stateId)
	{
		JSONObject state = new JSONObject();
		// An unknown id leaves the object empty; the flags become plain booleans, so a null column
		// reads false.
		for (Object[] row : CoreDB.rows("SELECT RESOURCESTATEID, STATEDESC, DISPLAYSTATE, ISSCANENABLED, MAINTAINOWNERSHIP, ISOWNERSHIPMANDATORY FROM ResourceState WHERE RESOURCESTATEID = ?", stateId))
		{
			state.put("id", row[0]).put("internal_name", row[1]).put("name", row[2]).put("is_scan_enabled", Boolean.TRUE.equals(row[3])).put("maintain_ownership", Boolean.TRUE.equals(row[4])).put("is_ownership_mandatory", Boolean.TRUE.equals(row[5]));
		}
		return state;
	}
}
