/*
 * Counts or lists computer assets by a scan filter. criteria turns the filter JSON into a Criteria
 * from AssetActivityDOUtil and narrows it to scan-enabled states. assets wraps that in a query on
 * Resources limited to the module and the modules below it, and count or getResourceIds run the
 * query. An unknown module produces no query, which count reports as 0 and getResourceIds as an
 * empty list; an unknown filter name throws.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Counts of computers for the asset home and inventory summaries, by the same scan filters the
 * asset list offers (AssetHandler): "computer_failed_scan" (the last scan failed) and
 * "computer_unscanned" with "days" (no successful scan within that many days). Both count only
 * assets in states that allow scanning.
 */
public class ComputerMetricAPIUtil
{
	private static final ComputerMetricAPIUtil INSTANCE = new ComputerMetricAPIUtil();

	public static ComputerMetricAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/** Computers of every kind that match the filter. */
	public Integer getTotalCount(JSONObject filterBy) throws Exception
	{
		// Fixes the module to asset_computer, so computers of every module below it are counted
		// too.
		return getTotalCount("asset_computer", filterBy);
	}

	/** Assets of the module and the modules below it that match the filter; 0 for an unknown module. */
	public Integer getTotalCount(String module, JSONObject filterBy) throws Exception
	{
		return count(module, criteria(filterBy));
	}

	/** The ids of the assets of the module and the modules below it that match the filter. */
	public List<Long> getResourceIds(String module, JSONObject filterBy) throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		SelectQueryImpl query = assets(module, criteria(filterBy));
		if (query != null)
		{
			// Only the id column is selected, so each row read back carries just RESOURCEID.
			query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			Iterator<?> rows = DataAccess.get(query).getRows("Resources");
			while (rows.hasNext())
			{
				ids.add(((Row) rows.next()).getLong("RESOURCEID"));
			}
		}
		return ids;
	}

	/** The scan filter of the name (and "days"), for assets in states that allow scanning. */
	private Criteria criteria(JSONObject filterBy) throws Exception
	{
		AssetActivityDOUtil activity = AssetActivityDOUtil.getInstance();
		String name = filterBy.optString("name");
		Criteria filter;
		if (AssetConstant.COMPUTER_FAILED_SCAN.equals(name))
		{
			filter = activity.getComputerFailedScanCriteria();
		}
		else if (AssetConstant.COMPUTER_UNSCANNED.equals(name))
		{
			// days may be a number or text in the JSON, and String.valueOf gives its text either
			// way; a missing days key makes get throw.
			filter = activity.getComputerUnscannedCriteria(String.valueOf(filterBy.get("days")));
		}
		else
		{
			// Any other name, or none at all, fails rather than counting every computer without a
			// filter.
			throw new IllegalArgumentException("Unknown computer filter: " + name);
		}
		// The state condition is added to both filters, so assets in states that do not allow
		// scanning never count.
		return filter.and(AssetDOUtil.getInstance().getStateCriteria(AssetStateDOUtil.getInstance().getScanEnabledStates()));
	}

	/** Computers that have been scanned successfully at least once. */
	public Integer getComputerInventoriedTotalCount() throws Exception
	{
		// Unlike the scan filters, this applies no state condition: any computer whose last
		// successful scan time is not null counts.
		return count("asset_computer", AssetActivityDO.getInstance().getLastScanSuccessTimeNullCriteria(QueryConstants.NOT_EQUAL));
	}

	private Integer count(String module, Criteria criteria) throws Exception
	{
		SelectQueryImpl query = assets(module, criteria);
		if (query == null)
		{
			return 0;
		}
		// The count goes in the first select column, which is read back below as column 1.
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID").count());
		// The long from DButilities is cast to int; it is 0 when no row comes back.
		return (int) DButilities.getInstance().executeAndGetCountFromDB(query, 1);
	}

	/** The query of the assets of the module and the modules below it that match the criteria; null for an unknown module. */
	private SelectQueryImpl assets(String module, Criteria criteria) throws Exception
	{
		Collection<Long> modules = AssetModuleEntityUtil.getInstance().getHierarchyIds(module);
		if (modules.isEmpty())
		{
			return null;
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		// For example, hierarchy ids {5, 8} give ENTITY_ID IN (5, 8) AND the scan criteria.
		query.setCriteria(new Criteria(Column.getColumn("Resources", "ENTITY_ID"), modules.toArray(), QueryConstants.IN).and(criteria));
		return query;
	}
}
