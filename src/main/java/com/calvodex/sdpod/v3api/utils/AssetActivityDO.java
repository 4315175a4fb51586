/*
 * Reads one asset's AssetActivityField row and builds criteria on Resources for list filters on
 * scan activity. Each filter becomes an IN or NOT IN over a sub-select of RESOURCEID from the
 * activity table. An asset with no activity row therefore still shows up under a NOT IN filter.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The scan activity of each asset (AssetActivityField, one row per asset): the status of its last
 * scan and the time of its last successful one. The criteria select Resources rows through
 * sub-selects, so a list query needs no join to the activity table.
 */
public class AssetActivityDO
{
	private static final AssetActivityDO INSTANCE = new AssetActivityDO();

	public static AssetActivityDO getInstance()
	{
		return INSTANCE;
	}

	public DataObject getDataObject(Long resourceId) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get("AssetActivityField", new Criteria(Column.getColumn("AssetActivityField", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
	}

	public Long getLastScanSuccessTime(DataObject activity) throws DataAccessException
	{
		Object time = activity.containsTable("AssetActivityField") ? activity.getFirstValue("AssetActivityField", "LAST_SCAN_SUCCESS_TIME") : null;
		// Null when the DataObject holds no activity table or the time is unset; otherwise the
		// stored number is returned as a long.
		return time != null ? ((Number) time).longValue() : null;
	}

	/** The assets whose last scan status compares with the status by the comparator. */
	public Criteria getLastScanStatusCriteria(int comparator, Long statusId)
	{
		return assetsWith(new Criteria(Column.getColumn("AssetActivityField", "SCAN_STATUS_ID"), statusId, comparator), true);
	}

	/** The assets whose last successful scan time compares with the time by the comparator. */
	public Criteria getLastScanSuccessTimeCriteria(int comparator, Long time)
	{
		return assetsWith(new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TIME"), time, comparator), true);
	}

	/** EQUAL: the assets never scanned successfully (no time, or no activity row); else those that were. */
	public Criteria getLastScanSuccessTimeNullCriteria(int comparator)
	{
		// The sub-select always picks the assets with a success time. EQUAL negates it, giving the
		// assets with a null time plus those with no row at all; any other comparator keeps it as
		// IN.
		return assetsWith(new Criteria(Column.getColumn("AssetActivityField", "LAST_SCAN_SUCCESS_TIME"), null, QueryConstants.NOT_EQUAL), comparator != QueryConstants.EQUAL);
	}

	private Criteria assetsWith(Criteria activityCriteria, boolean in)
	{
		SelectQuery activity = new SelectQueryImpl(Table.getTable("AssetActivityField"));
		activity.addSelectColumn(Column.getColumn("AssetActivityField", "RESOURCEID"));
		activity.setCriteria(activityCriteria);
		// The comparison runs inside the sub-select, and the outer criterion only tests membership
		// of Resources.RESOURCEID.
		return new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", activity), in ? QueryConstants.IN : QueryConstants.NOT_IN);
	}
}
