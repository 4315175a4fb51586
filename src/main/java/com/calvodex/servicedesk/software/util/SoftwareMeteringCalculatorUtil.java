/*
 * Classifies how much each installed software is used and saves the result as an SWUsageInfo row
 * per installation, holding a usage type id, an overall run count and a readable overall run time.
 * calculateSoftwareMetering first chooses a full pass or an incremental one. The incremental pass
 * covers only workstations audited since the previous run, tracked in the static fields
 * isFullUsageCalcNeeded and previousScheduleTime. It then loads metering data in pages of 100
 * software ids, drops expired and inactive-workstation rows, scales each row to a ninety-day
 * figure, averages, classifies against a metering configuration and saves each page.
 * calcSwMeteringForSuite then does the same for suites in pages of 10, combining member softwares
 * per workstation.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareMeteringCalculatorUtil
{
	private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringCalculatorUtil.class.getName());
	private static final Long ONE_DAY_IN_MILLIS = 86400000L;
	/**
	 * 90 × 86,400,000 = 7,776,000,000 ms; this span is both the expiry age for metering rows and
	 * the target span that convertTo90DaysData scales to.
	 */
	private static final Long NINETY_DAYS_IN_MILLIS = ONE_DAY_IN_MILLIS * 90L;
	/**
	 * Created lazily by getInstance and then reused for every later call in this JVM.
	 */
	private static SoftwareMeteringCalculatorUtil instance = null;
	/**
	 * Starts TRUE so the first run is a full pass; calculateSoftwareMetering sets it to FALSE.
	 * Being public and static, any code can set it back to TRUE, which makes the next call a full
	 * pass again.
	 */
	public static Boolean isFullUsageCalcNeeded = Boolean.TRUE;
	/**
	 * Epoch millis taken at the start of the last calculateSoftwareMetering call; null until the
	 * first call, and while null every run is a full pass.
	 */
	public static Long previousScheduleTime = null;

	/**
	 * Returns one shared instance, created on first use, but only when AssetUtil.isRemote is
	 * false; on a remote server it throws instead of returning.
	 */
	public static SoftwareMeteringCalculatorUtil getInstance() throws Exception
	{
		if (!AssetUtil.isRemote)
		{
			if (instance == null)
			{
				instance = new SoftwareMeteringCalculatorUtil();
			}
			return instance;
		}
		throw new ServiceDeskException("Getting SoftwareMeteringCalculatorUtil Instance in an Remote Server is restricted");
	}

	/**
	 * Returns the configuration row flagged ISDEFAULT, used for softwares that have no
	 * MeteringConfigToSWMapping row; after the first load the row comes from the cache rather than
	 * the database.
	 */
	private Row getDefaultConfigurationRow() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("SWMeteringConfiguration");
		// The cache entry is registered against the SWMeteringConfiguration table name, so later
		// reads skip the query.
		Row defaultRowFromCache = (Row) CacheManager.getCacheRepository().getFromCache("SWMETERINGCONFIGURATION", tableNames, true);
		if (defaultRowFromCache == null)
		{
			defaultRowFromCache = new Row("SWMeteringConfiguration");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWMeteringConfiguration"));
			sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("SWMeteringConfiguration", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
			// getFirstRow takes just one row, so if several rows have ISDEFAULT true only the
			// first one returned is used.
			defaultRowFromCache = DataAccessUtil.getInstance().get(sq).getFirstRow("SWMeteringConfiguration");
			CacheManager.getCacheRepository().addToCache("SWMETERINGCONFIGURATION", defaultRowFromCache, tableNames);
		}
		return defaultRowFromCache;
	}

	/**
	 * Builds, but does not run, the query that loads metering rows with their installation,
	 * software, usage, mapping and configuration rows; the caller adds a paging criterion before
	 * running it.
	 */
	private SelectQuery getSWMeteringDataObject(ArrayList<Long> recentLastScannedWsIds) throws Exception
	{

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWMeteringData"));
		String[] softwareId = { "SOFTWAREID" };
		String[] softwareInfoId = { "SOFTWAREINFOID" };
		String[] configId = { "CONFIGID" };

		// Inner joins keep only metering rows that have a SoftwareInfo and a SoftwareList row; the
		// left joins keep them even when no usage, mapping or configuration row exists yet.
		Join join = new Join("SWMeteringData", "SoftwareInfo", softwareInfoId, softwareInfoId, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		join = new Join("SoftwareInfo", "SWUsageInfo", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		join = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		join = new Join("SoftwareList", "MeteringConfigToSWMapping", softwareId, softwareId, Join.LEFT_JOIN);
		selectQuery.addJoin(join);

		join = new Join("MeteringConfigToSWMapping", "SWMeteringConfiguration", configId, configId, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		// With a null or empty list no workstation criterion is set, so metering rows for every
		// workstation are selected.
		if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty()) {
			selectQuery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
		}
		// Ascending SOFTWAREINFOID order makes the loaded rows come back in a stable order within
		// each page.
		selectQuery.addSortColumn(new SortColumn(new Column("SWMeteringData", "SOFTWAREINFOID"), true));
		selectQuery.addSelectColumns(
				Arrays.asList(new Column[] { Column.getColumn("SWMeteringData", "*"), Column.getColumn("SWUsageInfo", "*"),
						Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), Column.getColumn("SoftwareInfo", "WORKSTATIONID"),
						Column.getColumn("SoftwareInfo", "SOFTWAREID"), Column.getColumn("SoftwareList", "SOFTWAREID"),
						Column.getColumn("SoftwareList", "SOFTWARENAME"), Column.getColumn("MeteringConfigToSWMapping", "*"),
						Column.getColumn("SWMeteringConfiguration", "*") }));

		return selectQuery;
	}

	/**
	 * Removes, only inside the given DataObject, the metering rows of installations on
	 * workstations that ScanUtil reports as inactive; the database changes only when the caller
	 * later passes the DataObject to update.
	 */
	private void deleteSwMeteringDataForInActiveWorkstations(DataObject dataObject) throws Exception
	{
		if (dataObject.containsTable("SoftwareInfo"))
		{
			Long[] inActiveWsIds = ScanUtil.getInstance().getInActiveWorkstationIds();
			if (inActiveWsIds != null) {
				ArrayList<Long> swInfoIds = new ArrayList();
				// Gathers the SOFTWAREINFOID of each loaded installation whose WORKSTATIONID is in
				// the inactive list.
				Iterator<Row> itr = dataObject.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), inActiveWsIds, QueryConstants.IN));
				while (itr.hasNext())
				{
					Row row = itr.next();
					swInfoIds.add(row.getLong("SOFTWAREINFOID"));
				}
				if (!swInfoIds.isEmpty()) {
					dataObject.deleteRows("SWMeteringData", new Criteria(Column.getColumn("SWMeteringData", "SOFTWAREINFOID"), swInfoIds.toArray(), QueryConstants.IN));
				}
			}
		}
	}

	/**
	 * Returns ids of workstations whose last successful audit has an AssetHistory OPERATIONTIME
	 * later than previousScheduleTime; returns null when previousScheduleTime is null.
	 */
	private ArrayList<Long> getRecentLastScannedAssets(Long previousScheduleTime) throws Exception
	{
		if (previousScheduleTime != null){
			ArrayList<Long> recentLastScannedWsIds = new ArrayList();
			String[] workstationIdCol = { "WORKSTATIONID" };

			SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
			sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("LastAuditInfo", "WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("LastAuditInfo", "LAST_SUCCESS_AUDITID"));
			sql.addSelectColumn(Column.getColumn("AssetHistory", "HISTORYID"));
			sql.addSelectColumn(Column.getColumn("AssetHistory", "RESOURCEID"));
			sql.addSelectColumn(Column.getColumn("AssetHistory", "OPERATIONTIME"));
			sql.addJoin(new Join("SystemInfo", "LastAuditInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));
			String[] lastSuccessAuditId = { "LAST_SUCCESS_AUDITID" };
			String[] historyId = { "HISTORYID" };
			// The last successful audit id of a workstation is matched to a HISTORYID to reach its
			// AssetHistory row and its OPERATIONTIME.
			sql.addJoin(new Join("LastAuditInfo", "AssetHistory", lastSuccessAuditId, historyId, Join.LEFT_JOIN));
			// Because the criterion tests a column of the left-joined AssetHistory table,
			// workstations without a matching history row are not returned.
			sql.setCriteria(new Criteria(Column.getColumn("AssetHistory", "OPERATIONTIME"), previousScheduleTime, QueryConstants.GREATER_THAN));

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("SystemInfo"))
			{
				Iterator recentLastScannedWsIdsItr = dataObject.getRows("SystemInfo");
				while (recentLastScannedWsIdsItr.hasNext()) {
					recentLastScannedWsIds.add(((Row)recentLastScannedWsIdsItr.next()).getLong("WORKSTATIONID"));
				}
			}
			return recentLastScannedWsIds;
		}
		return null;
	}


	/**
	 * Runs one metering pass over the software pages and then over suites; an unclassifiable
	 * configuration throws an exception and stops the pass, though pages already saved stay saved.
	 */
	public void calculateSoftwareMetering() throws Exception
	{
		ArrayList<Long> recentLastScannedWsIds = null;
		// The incremental path is taken only when a previous run exists and no full pass is
		// pending; otherwise this run is a full pass and the flag is cleared for the next run.
		if (!isFullUsageCalcNeeded && previousScheduleTime != null) {
			recentLastScannedWsIds = getRecentLastScannedAssets(previousScheduleTime);
		}
		else {
			isFullUsageCalcNeeded = Boolean.FALSE;
		}
		// Recorded before any query runs, so audits that finish while this pass is still working
		// are newer than the stored time and the next incremental pass picks them up.
		previousScheduleTime = System.currentTimeMillis();
		SelectQueryImpl swListSq = new SelectQueryImpl(Table.getTable("SoftwareList"));
		// Distinct ids, because the joins to SoftwareInfo and SWMeteringData repeat a software id
		// once per metering row.
		Column swListCol = Column.getColumn("SoftwareList", "SOFTWAREID").distinct();
		swListCol.setColumnAlias("SOFTWAREID");
		swListCol.setTableAlias("SoftwareList");
		swListCol.setColumnName("SOFTWAREID");
		swListSq.addSelectColumn(swListCol);
		swListSq.addJoin(new Join("SoftwareList", "SoftwareInfo", new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, Join.INNER_JOIN));
		swListSq.addJoin(new Join("SoftwareInfo", "SWMeteringData", new String[] { "SOFTWAREINFOID" }, new String[] { "SOFTWAREINFOID" }, Join.INNER_JOIN));
		Criteria swListWsCrit = null;
		if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty()) {
			// The same workstation criterion is applied here and in the main query, so a page
			// holds only softwares that have metering data on those workstations.
			swListWsCrit = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN);
			swListSq.setCriteria(swListWsCrit);
		}
		swListSq.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWAREID"), true));

		// Softwares are processed page by page through a ranged sub-query on their ids
		int startIndex = 0;
		// Each page covers at most 100 software ids; the range stays (0, 100) on every page, and
		// later pages advance through the id criterion set after the page is saved.
		int noOfRows = 100;
		Range range = new Range(startIndex, noOfRows);
		swListSq.setRange(range);

		// The derived column turns the ranged sub-query into an IN list, so the main query loads
		// every related row for just this page's software ids.
		Column dc = new DerivedColumn("SOFTWAREID", swListSq);
		Criteria swListRangeCrit = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);
		SelectQuery selectQuery = getSWMeteringDataObject(recentLastScannedWsIds);
		// Captured once so that each page can AND its own range criterion onto the original
		// workstation filter instead of onto the previous page's criterion.
		Criteria swMeterCrit = selectQuery.getCriteria();
		if (swMeterCrit != null) {
			selectQuery.setCriteria(swMeterCrit.and(swListRangeCrit));
		}
		else {
			selectQuery.setCriteria(swListRangeCrit);
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Long lastSwId = null;
		// Paging stops when a page loads nothing or holds no SoftwareList rows.
		while ((!dataObject.isEmpty()) && (dataObject.containsTable("SoftwareList")))
		{
			deleteSwMeteringDataForInActiveWorkstations(dataObject);
			// Metering rows whose LASTUSED is at or before now minus ninety days are dropped
			// before aggregation, so they neither count toward usage nor stay in the database
			// after update.
			dataObject.deleteRows("SWMeteringData",
					new Criteria(Column.getColumn("SWMeteringData", "LASTUSED"), Long.valueOf(System.currentTimeMillis() - NINETY_DAYS_IN_MILLIS.longValue()), QueryConstants.LESS_EQUAL));

			// Installations left with no metering rows; their SWUsageInfo rows are deleted after
			// the page is processed.
			ArrayList<Long> swInfoIdsToBeDeleted = new ArrayList();
			Iterator swListItr = dataObject.getRows("SoftwareList");
			while (swListItr.hasNext())
			{
				Row swListRow = (Row)swListItr.next();
				Long swListId = swListRow.getLong("SOFTWAREID");
				// Keeps the highest software id on this page; the next page starts after it.
				if (lastSwId == null || swListId.longValue() > lastSwId.longValue()) {
					lastSwId = swListId;
				}

				String overallRunTime = "";
				Row mappingRow = null;
				Row swMeteringConfigRow = null;

				// A software with a mapping row uses its mapped configuration; one without a
				// mapping row falls back to the default configuration.
				mappingRow = dataObject.getRow("MeteringConfigToSWMapping", swListRow);

				if (mappingRow != null) {
					swMeteringConfigRow = dataObject.getRow("SWMeteringConfiguration", mappingRow);
				}
				else
				{
					swMeteringConfigRow = getDefaultConfigurationRow();
				}
				Iterator<Row> swInfoItr = dataObject.getRows("SoftwareInfo", swListRow);
				while (swInfoItr.hasNext())
				{
					Row swInfoRow = swInfoItr.next();
					Long swInfoId = swInfoRow.getLong("SOFTWAREINFOID");
					Iterator<Row> swMtDataItr = dataObject.getRows("SWMeteringData", swInfoRow);
					// No metering rows remain for this installation, for example after the expiry
					// or inactive-workstation deletes above, so its usage row is scheduled for
					// removal.
					if (!swMtDataItr.hasNext()) {
						swInfoIdsToBeDeleted.add(swInfoId);
					}
					else
					{
						Long overallRunTimeInMillis = Long.valueOf(0L);
						overallRunTime = "";
						Long overallRunCount = Long.valueOf(0L);
						Long count = Long.valueOf(0L);

						RunCount_RunTimeContainer totalData = new RunCount_RunTimeContainer();

						while (swMtDataItr.hasNext())
						{
							Row swMtDataRow = swMtDataItr.next();
							// Each row is scaled to ninety days and added to totalData;
							// overallRunTimeInMillis and overallRunCount sum the unscaled RUNTIME
							// and RUNCOUNT values instead.
							totalData.convertTo90DaysData(swMtDataRow);

							overallRunTimeInMillis = Long.valueOf(overallRunTimeInMillis.longValue() + swMtDataRow.getLong("RUNTIME").longValue());
							overallRunCount = Long.valueOf(overallRunCount.longValue() + swMtDataRow.getLong("RUNCOUNT").longValue());
							count = Long.valueOf(count.longValue() + 1L);
						}
						// count is at least 1 here because the iterator had a row, so the integer
						// division never divides by zero; rows scaled to 60 and 31 runs average to
						// 45.
						totalData.getAverage(count);

						String operator = swMeteringConfigRow.getString("OPERATOR");
						// The averaged ninety-day run count and run time are compared with the
						// configuration's minimum and maximum limits using its OPERATOR; a null
						// result aborts the whole pass with an exception.
						String usageType = SoftwareUsageTypesUtil.getInstance().softwareUsageClassifier(totalData.runCount, swMeteringConfigRow.getLong("MINRUNCOUNT"), swMeteringConfigRow.getLong("MAXRUNCOUNT"), totalData.runTime, swMeteringConfigRow.getLong("MINRUNTIME"), swMeteringConfigRow.getLong("MAXRUNTIME"), operator);
						if (usageType == null) {
							throw new Exception("Data is not proper in SWMETERINGCONFIGURATION table for config name " + swMeteringConfigRow.getString("CONFIGNAME"));
						}
						dataObject.getRow("SoftwareList", swInfoRow).getString("SOFTWARENAME");

						// The divisors 60, 3600 and 86400 split the summed value: 90061 gives 1
						// day, 1 hour and 1 minute, written as "1 days 1 hours 1 minutes"; zero
						// parts are left out, so 120 gives "2 minutes" and a value under 60 gives
						// an empty string.
						Long minutes = Long.valueOf(overallRunTimeInMillis.longValue() / 60L % 60L);
						Long hours = Long.valueOf(overallRunTimeInMillis.longValue() / 3600L % 24L);
						Long days = Long.valueOf(overallRunTimeInMillis.longValue() / 86400L);
						if (days.longValue() != 0L) {
							overallRunTime = overallRunTime + days + " days ";
						}
						if (hours.longValue() != 0L) {
							overallRunTime = overallRunTime + hours + " hours ";
						}
						if (minutes.longValue() != 0L) {
							overallRunTime = overallRunTime + minutes + " minutes";
						}
						// An existing usage row for this installation is updated; otherwise a new
						// one is added, so each installation gets at most one row from this pass.
						Row row = dataObject.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL));
						if (row == null) {
							row = new Row("SWUsageInfo");
							row.set("SOFTWAREINFOID", swInfoId);
							row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
							row.set("OVERALLRUNCOUNT", overallRunCount);
							row.set("OVERALLRUNTIME", overallRunTime);
							dataObject.addRow(row);
						}
						else
						{
							row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
							row.set("OVERALLRUNCOUNT", overallRunCount);
							row.set("OVERALLRUNTIME", overallRunTime);
							dataObject.updateRow(row);
						}
					}
				}
			}
			dataObject.deleteRows("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoIdsToBeDeleted.toArray(), QueryConstants.IN));
			// One update call saves this page's deletions, additions and changes together before
			// the next page is loaded.
			DataAccessUtil.getInstance().update(dataObject);

			// Keyset paging: the sub-query keeps its (0, 100) range but now only returns software
			// ids greater than the last one processed.
			Criteria nextPageCrit = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), lastSwId, QueryConstants.GREATER_THAN);
			swListSq.setCriteria(swListWsCrit != null ? swListWsCrit.and(nextPageCrit) : nextPageCrit);
			// The derived column and criterion are rebuilt for each page from the sub-query, which
			// resumes after the highest software id already processed.
			// The loop ends when a page returns no rows.
			dc = new DerivedColumn("SOFTWAREID", swListSq);

			swListRangeCrit = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);
			if (swMeterCrit != null) {
				selectQuery.setCriteria(swMeterCrit.and(swListRangeCrit));
			}
			else {
				selectQuery.setCriteria(swListRangeCrit);
			}
			dataObject = DataAccessUtil.getInstance().get(selectQuery);
		}
		// Suites are processed after the individual softwares, with the same workstation filter.
		calcSwMeteringForSuite(recentLastScannedWsIds);
	}

	/**
	 * Builds the suite query: member installations are joined as SoftwareInfo, while the suite's
	 * own installations are joined under the alias given as softwareInfo_Suite.
	 */
	private SelectQuery getSWMeteringDataObjectForSuite(String softwareInfo_Suite, ArrayList<Long> recentLastScannedWsIds) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] softwareIdCol = { "SOFTWAREID" };
		sq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", softwareIdCol, softwareIdCol, Join.LEFT_JOIN));
		// This join matches SUITESOFTWAREID to the SOFTWAREID of an installation, giving the
		// suite's own installations under the alias.
		sq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", new String[] { "SUITESOFTWAREID" }, softwareIdCol, "SuiteSoftwares", softwareInfo_Suite, Join.LEFT_JOIN));

		String[] softwareInfoIdCol = { "SOFTWAREINFOID" };
		sq.addJoin(new Join("SoftwareInfo", "SWMeteringData", softwareInfoIdCol, softwareInfoIdCol, Join.LEFT_JOIN));
		// Usage and mapping rows are joined to the suite's installations, not to the members, so
		// the results are stored against the suite itself.
		sq.addJoin(new Join("SoftwareInfo", "SWUsageInfo", softwareInfoIdCol, softwareInfoIdCol, softwareInfo_Suite, "SWUsageInfo", Join.LEFT_JOIN));
		sq.addJoin(new Join("SoftwareInfo", "MeteringConfigToSWMapping", softwareIdCol, softwareIdCol, softwareInfo_Suite, "MeteringConfigToSWMapping", Join.LEFT_JOIN));

		String[] configIdCol = { "CONFIGID" };
		if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty()) {
			sq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
		}
		sq.addJoin(new Join("MeteringConfigToSWMapping", "SWMeteringConfiguration", configIdCol, configIdCol, Join.LEFT_JOIN));
		sq.addSelectColumns(Arrays.asList(new Column[] { Column.getColumn("SuiteSoftwares", "*"), Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), Column.getColumn("SoftwareInfo", "SOFTWAREID"),
				Column.getColumn("SoftwareInfo", "WORKSTATIONID"), Column.getColumn(softwareInfo_Suite, "SOFTWAREINFOID"), Column.getColumn(softwareInfo_Suite, "SOFTWAREID"), Column.getColumn(softwareInfo_Suite, "WORKSTATIONID"), Column.getColumn("SWMeteringData", "*"), Column.getColumn("SWUsageInfo", "*"), Column.getColumn("MeteringConfigToSWMapping", "*"), Column.getColumn("SWMeteringConfiguration", "*") }));
		return sq;
	}

	/**
	 * Groups the loaded member software ids by their suite id, for example rows (7,11) and (7,12)
	 * give 7 → [11, 12]; returns null when no SuiteSoftwares rows were loaded.
	 */
	private HashMap<Long, List<Long>> getSuiteSwIdVsSwIdMap(DataObject dataObject) throws DataAccessException{
		if (!dataObject.containsTable("SuiteSoftwares")) {
			return null;
		}
		Iterator<Row> itr = dataObject.getRows("SuiteSoftwares");
		HashMap<Long, List<Long>> map = new HashMap<>();
		while (itr.hasNext())
		{
			Row row = itr.next();
			Long suiteSwId = (Long)row.get("SUITESOFTWAREID");
			Long swId = (Long)row.get("SOFTWAREID");
			if (map.containsKey(suiteSwId))
			{
				List<Long> swIds = (List)map.get(suiteSwId);
				swIds.add(swId);
				map.put(suiteSwId, swIds);
			}
			else
			{
				List<Long> swIds = new ArrayList();
				swIds.add(swId);
				map.put(suiteSwId, swIds);
			}
		}
		return map;
	}

	/**
	 * Computes usage for each suite installation from the metering data of that suite's member
	 * softwares on the same workstation, writing one SWUsageInfo row per suite installation.
	 */
	private void calcSwMeteringForSuite(ArrayList<Long> recentLastScannedWsIds) throws Exception
	{
		String softwareInfo_Suite = "SoftwareInfo_Suite";
		try {
			SelectQuery suiteSq = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			Column suiteCol = Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID").distinct();
			suiteCol.setColumnAlias("SUITESOFTWAREID");
			suiteCol.setTableAlias("SuiteSoftwares");
			suiteCol.setColumnName("SUITESOFTWAREID");
			suiteSq.addSelectColumn(suiteCol);
			String[] softwareIdCol = { "SOFTWAREID" };
			suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", softwareIdCol, softwareIdCol, Join.INNER_JOIN));
			// Inner joins make the sub-query return only suites that are installed and have at
			// least one member installation with metering data.
			suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", new String[] { "SUITESOFTWAREID" }, softwareIdCol, "SuiteSoftwares", softwareInfo_Suite, Join.INNER_JOIN));
			String[] softwareInfoIdCol = { "SOFTWAREINFOID" };
			suiteSq.addJoin(new Join("SoftwareInfo", "SWMeteringData", softwareInfoIdCol, softwareInfoIdCol, Join.INNER_JOIN));
			if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty()) {
				suiteSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), recentLastScannedWsIds.toArray(), QueryConstants.IN));
			}

			int startIndex = 0;
			// Suites are paged 10 at a time, by offset rather than by id.
			int noOfRows = 10;
			Range range = new Range(startIndex, noOfRows);
			suiteSq.setRange(range);

			Column dc = new DerivedColumn("SUITESOFTWAREID", suiteSq);
			Criteria swSuiteRangeCrit = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), dc, QueryConstants.IN);
			SelectQuery sq = getSWMeteringDataObjectForSuite(softwareInfo_Suite, recentLastScannedWsIds);
			Criteria swMeterCritForSuite = sq.getCriteria();
			if (swMeterCritForSuite != null) {
				sq.setCriteria(swMeterCritForSuite.and(swSuiteRangeCrit));
			}
			else {
				sq.setCriteria(swSuiteRangeCrit);
			}
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			while ((!dataObject.isEmpty()) && (dataObject.containsTable("SuiteSoftwares")))
			{
				HashMap<Long, List<Long>> map = getSuiteSwIdVsSwIdMap(dataObject);
				Iterator<Map.Entry<Long, List<Long>>> suiteSwItr = map.entrySet().iterator();
				while (suiteSwItr.hasNext())
				{
					Map.Entry<Long, List<Long>> swSuiteEntry = (Map.Entry)suiteSwItr.next();
					Long suiteSwId = swSuiteEntry.getKey();
					List<Long> temp = (List)swSuiteEntry.getValue();
					Long[] swIds = temp.toArray(new Long[temp.size()]);
					// Each suite installation row gives one workstation to evaluate for this
					// suite.
					Iterator<Row> swInfoItr = dataObject.getRows(softwareInfo_Suite, new Criteria(Column.getColumn(softwareInfo_Suite, "SOFTWAREID"), suiteSwId, QueryConstants.EQUAL));
					while (swInfoItr.hasNext())
					{
						Long overallRunTimeInMillis = Long.valueOf(0L);
						Long overallRunCount = Long.valueOf(0L);
						String overallRunTime = "";

						Row swInfoRow = swInfoItr.next();
						Long wsId = (Long)swInfoRow.get("WORKSTATIONID");
						// Member softwares of this suite installed on the same workstation
						Criteria crit = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), swIds, QueryConstants.IN));
						Iterator<Row> innerSwInfoItr = dataObject.getRows("SoftwareInfo", crit);
						RunCount_RunTimeContainer totalData = new RunCount_RunTimeContainer();
						Long count = Long.valueOf(0L);
						while (innerSwInfoItr.hasNext())
						{
							RunCount_RunTimeContainer userSwSpecificData = new RunCount_RunTimeContainer();
							Long userCount = Long.valueOf(0L);
							Row innerSwInfoRow = innerSwInfoItr.next();
							Iterator<Row> userItr = dataObject.getRows("SWMeteringData", innerSwInfoRow);
							if (userItr.hasNext())
							{
								Long userRunTimeInMillis = Long.valueOf(0L);
								Long userRunCount = Long.valueOf(0L);
								// count includes only members that have metering rows, so members
								// without data do not lower the average.
								count = Long.valueOf(count.longValue() + 1L);
								while (userItr.hasNext())
								{
									Row swMtDataRow = userItr.next();
									userRunTimeInMillis = Long.valueOf(userRunTimeInMillis.longValue() + swMtDataRow.getLong("RUNTIME").longValue());
									userRunCount = Long.valueOf(userRunCount.longValue() + swMtDataRow.getLong("RUNCOUNT").longValue());
									userCount = Long.valueOf(userCount.longValue() + 1L);
									userSwSpecificData.convertTo90DaysData(swMtDataRow);
								}
								// Each member's scaled figures are averaged over its own rows
								// before being added to the suite total, so a member with many
								// rows does not outweigh the others.
								userSwSpecificData.getAverage(userCount);
								totalData.add(userSwSpecificData);

								// The overall figures add each member's mean unscaled value:
								// member runtimes 100 and 300 over two rows plus 50 over one row
								// give 200 + 50 = 250.
								overallRunTimeInMillis = Long.valueOf(overallRunTimeInMillis.longValue() + userRunTimeInMillis.longValue() / userCount.longValue());
								overallRunCount = Long.valueOf(overallRunCount.longValue() + userRunCount.longValue() / userCount.longValue());
							}
						}
						// count of zero means no member on this workstation has data, so no usage
						// row is written or changed for it.
						if (count.longValue() != 0L) {
							// The summed member averages are divided by the member count: members
							// at 90 and 30 runs give 60.
							totalData.getAverage(count);
							// The configuration lookup uses the suite installation row, so the
							// suite's own mapping, or the default, decides the limits.
							Row mappingRow = dataObject.getRow("MeteringConfigToSWMapping", swInfoRow);

							Row swMeteringConfigRow = null;
							if (mappingRow != null) {
								swMeteringConfigRow = dataObject.getRow("SWMeteringConfiguration", mappingRow);
							}
							else {
								swMeteringConfigRow = getDefaultConfigurationRow();
							}
							String operator = swMeteringConfigRow.getString("OPERATOR");
							String usageType = SoftwareUsageTypesUtil.getInstance().softwareUsageClassifier(totalData.runCount, swMeteringConfigRow.getLong("MINRUNCOUNT"), swMeteringConfigRow.getLong("MAXRUNCOUNT"), totalData.runTime, swMeteringConfigRow.getLong("MINRUNTIME"), swMeteringConfigRow.getLong("MAXRUNTIME"), operator);
							if (usageType == null) {
								throw new Exception("Data is not proper in SWMETERINGCONFIGURATION table for config name " + swMeteringConfigRow.getString("CONFIGNAME"));
							}
							// Looks up the suite installation's SOFTWAREINFOID on this
							// workstation; the usage row is keyed by it.
							Long swInfoId = (Long)dataObject.getValue(softwareInfo_Suite, "SOFTWAREINFOID", new Criteria(Column.getColumn(softwareInfo_Suite, "WORKSTATIONID"), wsId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(softwareInfo_Suite, "SOFTWAREID"), suiteSwId, QueryConstants.EQUAL)));
							Long minutes = Long.valueOf(overallRunTimeInMillis.longValue() / 60L % 60L);
							Long hours = Long.valueOf(overallRunTimeInMillis.longValue() / 3600L % 24L);
							Long days = Long.valueOf(overallRunTimeInMillis.longValue() / 86400L);
							if (days.longValue() != 0L) {
								overallRunTime = overallRunTime + days + " days ";
							}
							if (hours.longValue() != 0L) {
								overallRunTime = overallRunTime + hours + " hours ";
							}
							if (minutes.longValue() != 0L) {
								overallRunTime = overallRunTime + minutes + " minutes";
							}
							Row row = dataObject.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL));
							if (row == null) {
								row = new Row("SWUsageInfo");
								row.set("SOFTWAREINFOID", swInfoId);
								row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
								row.set("OVERALLRUNCOUNT", overallRunCount);
								row.set("OVERALLRUNTIME", overallRunTime);
								dataObject.addRow(row);
							}
							else
							{
								row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
								row.set("OVERALLRUNCOUNT", overallRunCount);
								row.set("OVERALLRUNTIME", overallRunTime);
								dataObject.updateRow(row);
							}
						}
					}
				}
				// Saves this page of suites before moving on.
				DataAccessUtil.getInstance().update(dataObject);

				// The offset moves forward by 10 for each page, and the loop stops when a page
				// loads nothing.
				startIndex += noOfRows;
				suiteSq.setRange(new Range(startIndex, noOfRows));
				dc = new DerivedColumn("SUITESOFTWAREID", suiteSq);
				swSuiteRangeCrit = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), dc, QueryConstants.IN);
				if (swMeterCritForSuite != null) {
					sq.setCriteria(swMeterCritForSuite.and(swSuiteRangeCrit));
				}
				else {
					sq.setCriteria(swSuiteRangeCrit);
				}
				dataObject = DataAccessUtil.getInstance().get(sq);
			}
		}
		catch (Exception e)
		{
			// Logs and rethrows, so the caller still sees the failure.
			LOGGER.log(Level.INFO, "Exception occured during calculation of SWMetering for suite softwares");
			throw e;
		}
	}

	/**
	 * Running totals of a run count and a run time, both starting at 0; it collects scaled figures
	 * and turns them into averages.
	 */
	private class RunCount_RunTimeContainer
	{
		public Long runCount = null;
		public Long runTime = null;

		public RunCount_RunTimeContainer()
		{
			runCount = Long.valueOf(0L);
			runTime = Long.valueOf(0L);
		}

		/**
		 * Adds the given values to the totals; both arguments must be non-null.
		 */
		public void add(Long runCount, Long runTime) {
			this.runCount = Long.valueOf(this.runCount.longValue() + runCount.longValue());
			this.runTime = Long.valueOf(this.runTime.longValue() + runTime.longValue());
		}

		public void add(RunCount_RunTimeContainer object) {
			add(object.runCount, object.runTime);
		}

		// Scales the row's run count and run time from its metering period up to ninety days
		public void convertTo90DaysData(Row swMeteringDataRow)
		{
			// STARTUSEDTIME marks when metering of this row began; a row without it fails on the
			// comparison below.
			Long startTime = (Long)swMeteringDataRow.get("STARTUSEDTIME");
			Long currentTime = Long.valueOf(System.currentTimeMillis());
			// A start time equal to or after now would give a zero or negative span, so such rows
			// add nothing and are only logged.
			if (currentTime.longValue() > startTime.longValue())
			{
				// The multiplier is ninety days divided by the time elapsed since the start: a row
				// begun 30 days ago gets 3, so 10 runs count as 30, and a row begun 180 days ago
				// gets 0.5. Float precision is used and the cast to long truncates.
				Float multiplier = Float.valueOf((float)SoftwareMeteringCalculatorUtil.NINETY_DAYS_IN_MILLIS.longValue() / ((float)currentTime.longValue() - startTime.longValue()));
				runCount = Long.valueOf(runCount.longValue() + (long)(multiplier.floatValue() * ((Long)swMeteringDataRow.get("RUNCOUNT")).longValue()));
				runTime = Long.valueOf(runTime.longValue() + (long)(multiplier.floatValue() * ((Long)swMeteringDataRow.get("RUNTIME")).longValue()));
			}
			else
			{
				SoftwareMeteringCalculatorUtil.LOGGER.log(Level.INFO, "Start time is beyond Current time for row ");
			}
		}

		/**
		 * Integer division replaces both totals with their mean, so 7 over 2 gives 3; the callers
		 * in this class pass a count of at least 1.
		 */
		public void getAverage(Long count) {
			runCount = Long.valueOf(runCount.longValue() / count.longValue());
			runTime = Long.valueOf(runTime.longValue() / count.longValue());
		}
	}
}
