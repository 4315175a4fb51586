/*
 * Rewrites the list-view query for the software and workstation lists according to request
 * parameters, then renders and exports the resulting rows. getModifiedSQL first decides whether
 * the software list must switch from the per-software SWComplianceDetails table to the per-site
 * SWComplianceBySite table, rebuilding joins, select columns and sort columns. It then ANDs
 * filters onto the query through the private update helpers, each of which reads the current
 * criteria, extends it and writes it back. For the site view, rows are grouped by SOFTWAREID with
 * summed or maximum columns. renderCellValue turns counts and names into links using the map
 * loaded in the constructor, and getExportSQLString builds the export SQL, patching license counts
 * of -1 into the select list.
 */
package com.adventnet.servicedesk.common.listview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hooks into the flexible list view: the framework passes the query, cells and export columns
 * here, and the view name and servlet request come from the inherited getters.
 */
public class CommonListPreProcessor extends FlexiPreprocess {

		/**
		 * Map from software id to an entry, filled once per instance; renderCellValue checks only
		 * key membership. If loading fails in the constructor, the exception is printed and the
		 * field stays null.
		 */
		private Map modifiedSoftwareList = null;
		
		public CommonListPreProcessor() {
			try {
				// Loaded eagerly so every rendered cell can check the map without another lookup.
				modifiedSoftwareList = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Returns the query to run for the current view, which may be a new SelectQueryImpl rather
		 * than the one passed in. The order matters: the table switch happens first, so every
		 * later helper can target SWComplianceBySite by checking that viewName is now
		 * "softwaresBySite".
		 */
		public SelectQuery getModifiedSQL(SelectQuery query) throws Exception{
			String viewName = getViewName();
			Long siteId = null;
			// Parameter values come through CommonAssetUtil here, while softwareId and several
			// flags further down are read straight from the servlet request.
			Map<String, String> params = CommonAssetUtil.getInstance().getParameterValues(getServletRequest());
			if (params.get("siteId") != null) {
				siteId = Long.valueOf(params.get("siteId"));
			}
			// Any view other than workstationList switches to the per-site table when any of these
			// holds: siteId is above zero or equal to -2, access is restricted, or isMSPLicense
			// holds and the user has the SDAdmin role. For example, siteId=3 switches the view,
			// while a missing siteId with an unrestricted non-admin user keeps the original query.
			if (!"workstationList".equals(viewName) && (((params.get("siteId") != null && Long.valueOf(params.get("siteId")) > 0L) || (params.get("siteId") != null && Long.valueOf(params.get("siteId")) == -2L)) || (ServiceDeskUtil.getInstance().isRestrictedAccess()) || (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
				viewName = "softwaresBySite";
				// The replacement query starts from SoftwareList and copies each part of the old
				// query, redirecting SWComplianceDetails to SWComplianceBySite wherever it
				// appears.
				SelectQuery siteQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
				List<Join> joins = query.getJoins();
				String baseTable = null, referenceTable = null;
				for(Join join : joins) {
					baseTable = join.getBaseTableName();
					if("SWComplianceDetails".equals(baseTable)) {
						baseTable = "SWComplianceBySite";
					}
					referenceTable = join.getReferencedTableName();
					if("SWComplianceDetails".equals(referenceTable)) {
						referenceTable = "SWComplianceBySite";
					}
					// Each rebuilt join carries only the first column pair of the original join
					// and is always a LEFT_JOIN, whatever type the original join had.
					siteQuery.addJoin(new Join(baseTable, referenceTable, new String[]{join.getBaseTableColumn(0)}, new String[]{join.getReferencedTableColumn(0)}, Join.LEFT_JOIN));
				}
				List<Column> selectColumns = query.getSelectColumns();
				for(Column selectColumn : selectColumns) {
					if("PURCHASED".equals(selectColumn.getColumnName())) {
						// PURCHASED becomes TOTALSITELICENSES under the alias PURCHASED, so
						// dataset lookups by that name keep working, such as the
						// ds.getLong("PURCHASED") call in renderCellValue for AVAILABLE.
						Column columnObj = new Column("SWComplianceBySite", "TOTALSITELICENSES", "PURCHASED");
						siteQuery.addSelectColumn(columnObj);
					} else if(selectColumn.getTableAlias().equals("SWComplianceDetails")) {
						siteQuery.addSelectColumn(Column.getColumn("SWComplianceBySite", selectColumn.getColumnName()));
					} else {
						siteQuery.addSelectColumn(selectColumn);
					}
				}
				List<SortColumn> sortColumns = query.getSortColumns();
				for(SortColumn sortColumn : sortColumns) {
					Column columnObj = sortColumn.getColumn();
					// Sort columns get the same remapping as the select columns, so ORDER BY never
					// refers to the table that was replaced.
					if("PURCHASED".equals(columnObj.getColumnName())) {
						columnObj = new Column("SWComplianceBySite", "TOTALSITELICENSES", "PURCHASED");
					} else if("SWComplianceDetails".equals(columnObj.getTableAlias())){
						columnObj = Column.getColumn("SWComplianceBySite", columnObj.getColumnName());
					}
					siteQuery.addSortColumn(new SortColumn(columnObj, sortColumn.isAscending()));
				}
				// The criteria and range are carried over unchanged, so paging and any filters
				// already present still apply to the new query.
				siteQuery.setCriteria(query.getCriteria());
				siteQuery.setRange(query.getRange());
				query = siteQuery;
			}
			Long softwareId = null;
			if (getServletRequest().getParameter("softwareId") != null) {
				softwareId = Long.valueOf(getServletRequest().getParameter("softwareId"));
			}
			// With showSuiteComponentInstallation, the workstation list shows machines where the
			// software is part of a suite installation; otherwise it shows machines that lack it.
			// The site filter is applied in both branches, inside the three-argument
			// updateCriteria for the first one.
			if ("workstationList".equals(viewName)) {
				if (getServletRequest().getParameter("showSuiteComponentInstallation") != null) {
					updateCriteria(query, siteId, softwareId);
				}
				else {
					updateCriteria(query, softwareId);
					updateSiteCriteria(query, siteId, "Resources", "SITEID");
				}
			} else if("softwareList".equals(viewName) || "softwaresBySite".equals(viewName)) {
				// Rows are hidden when all their counts are zero, unless swType is -2, which
				// updateSoftwareTypeCriteria uses to ask for INSTALLED = 0. The zero-count filter
				// is added only when showZeroCount is "false", access is restricted, or siteId is
				// above zero or equal to -2. For example, swType=-2 skips it, while swType=4 with
				// siteId=7 applies it.
				if((params.get("swType") == null || (params.get("swType") != null && Long.valueOf(params.get("swType")) != -2L)) && ("false".equals(getServletRequest().getParameter("showZeroCount")) || ServiceDeskUtil.getInstance().isRestrictedAccess() || (siteId != null && (siteId > 0L || siteId == -2L)))) {
					updateAdditionalCriteria(query, viewName);
				}
				// This targets SWComplianceBySite.SITEID even for softwareList, so when no site
				// value applies only the restricted-access part of updateSiteCriteria can add
				// anything.
				updateSiteCriteria(query, siteId, "SWComplianceBySite", "SITEID");
				if (params.get("softwareManufacturer") != null) {
					updateManufacturerCriteria(query, Long.valueOf(params.get("softwareManufacturer")));
				}
				if (params.get("swType") != null) {
					updateSoftwareTypeCriteria(query, viewName, Long.valueOf(params.get("swType")));
				}
				if (params.get("swComplianceType") != null) {
					updateComplianceTypeCriteria(query, siteId, Long.valueOf(params.get("swComplianceType")), viewName);
				}
				if (getServletRequest().getParameter("unusedlicenses") != null) {
					updateUnusedLicenseCriteria(query, viewName);
				}
				if (getServletRequest().getParameter("fromRarelyUsedLink") != null) {
					updateRarelyUsedLicenseCriteria(query, siteId);
				}

				// Grouping must come after every filter above, because addAggregateToSelect wraps
				// each select column that is present at this point.
				if("softwaresBySite".equals(viewName)) {
					updateAggregateFunction(query);
				}

				// Added after grouping so it is not wrapped a second time. MIN(TOTALSITELICENSES)
				// is -1 when any site row holds -1, and renderCellValue reads it under the alias
				// isHavingEnterpriseLicense to show the unlimited label.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					Column column = new Column("SWComplianceBySite", "TOTALSITELICENSES").minimum();
					column.setColumnName("TOTALSITELICENSES");
					column.setColumnAlias("isHavingEnterpriseLicense");
					column.setTableAlias("SWComplianceBySite");
					query.addSelectColumn(column);
				}
			}
			String consoleFilter = getServletRequest().getParameter("consoleFilter");
			// A missing consoleFilter also passes this check, but only the value
			// "newlyDiscoveredSoftware" adds a filter.
			if(!"NA".equals(consoleFilter)) {
				String dateFilter = getServletRequest().getParameter("dateFilter");
				String fromDate = getServletRequest().getParameter("fromDate");
				String toDate = getServletRequest().getParameter("toDate");
				if("newlyDiscoveredSoftware".equals(consoleFilter)) {
					updateNewlyDiscoveredCriteria(query, dateFilter, fromDate, toDate, viewName);
				}
			}
			RelationalAPI.getInstance().getSelectSQL(query);
			return query;
		}

		/**
		 * Limits the list to software ids returned by getNewlyAddedSoftwareList for a date window.
		 * A named dateFilter is resolved through DateTime. "custom" uses the given dates unless
		 * either one is "NA", in which case the window falls back to "this_week".
		 */
		private void updateNewlyDiscoveredCriteria(SelectQuery query, String dateFilter, String fromDate, String toDate, String viewName) throws Exception {
			List<Long> matchedSoftwareIds = null;
			if(!"custom".equals(dateFilter)) {
				Hashtable dateObj= DateTime.determine_From_To_Times(dateFilter);
				matchedSoftwareIds = getNewlyAddedSoftwareList((Long)dateObj.get("date1"), (Long)dateObj.get("date2"));
			} else {
				if(!"NA".equals(fromDate) && !"NA".equals(toDate)) {
					long fromDateInMilli = DateTime.dateInLong(fromDate, "yyyy-MM-dd");
					// The end date is pushed to 23:59:59 so the whole last day is inside the
					// window; a toDate equal to fromDate covers one full day.
					long toDateInMilli = DateTime.dateInLong(toDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
					matchedSoftwareIds = getNewlyAddedSoftwareList(fromDateInMilli, toDateInMilli);
				} else {
					Hashtable dateObj= DateTime.determine_From_To_Times("this_week");
					matchedSoftwareIds = getNewlyAddedSoftwareList((Long)dateObj.get("date1"), (Long)dateObj.get("date2"));
				}
			}
			// An IN list needs at least one value, so an empty result becomes the single id -1,
			// which keeps the list non-empty instead of dropping the filter.
			if(matchedSoftwareIds.size() == 0) {
				matchedSoftwareIds.add(-1L);
			}
			String tableName = "SWComplianceDetails";
			if("softwaresBySite".equals(viewName)) {
				tableName = "SWComplianceBySite";
			}
			Criteria cri = query.getCriteria();
			if(cri == null) {
				cri = new Criteria(Column.getColumn(tableName, "SOFTWAREID"), matchedSoftwareIds.toArray(), QueryConstants.IN);
			} else {
				cri = cri.and(Column.getColumn(tableName, "SOFTWAREID"), matchedSoftwareIds.toArray(), QueryConstants.IN);	
			}
			query.setCriteria(cri);
		}

		/**
		 * Collects each distinct SOFTWAREID that has a SwInfoHistory row with OPERATION 1 inside
		 * [fromDate, toDate], excluding ids that getSubQuery finds with such a row before
		 * fromDate. The result is software whose first row of that kind falls in the window. On
		 * any failure the stack trace is printed and the list built so far, possibly empty, is
		 * returned.
		 */
		private List<Long> getNewlyAddedSoftwareList(Long fromDate, Long toDate) throws Exception {
			List newlyAddedSoftwares = new ArrayList();
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("SwInfoHistory"));
				query.addSelectColumn(Column.getColumn("SwInfoHistory", "SWINFOHISTORYID"));
				query.addSelectColumn(Column.getColumn("SwInfoHistory", "SOFTWAREID"));
				Criteria criteria = new Criteria(Column.getColumn("SwInfoHistory", "OPERATION"), 1L, QueryConstants.EQUAL);
				criteria = criteria.and(Column.getColumn("SwInfoHistory", "AUDITTIME"), fromDate, QueryConstants.GREATER_EQUAL);
				criteria = criteria.and(Column.getColumn("SwInfoHistory", "AUDITTIME"), toDate, QueryConstants.LESS_EQUAL);
				criteria = criteria.and(Column.getColumn("SwInfoHistory", "SOFTWAREID"), getSubQuery(fromDate, toDate), QueryConstants.NOT_IN);
				query.setCriteria(criteria);
				DataObject dObject = DataAccessUtil.getInstance().get(query);
				if(dObject.containsTable("SwInfoHistory")) {
					Long softwareId = null;
					for(Iterator it = dObject.getRows("SwInfoHistory"); it.hasNext(); ) {
						softwareId = (Long) ((Row) it.next()).get("SOFTWAREID");
						// One software can have several history rows in the window, so duplicates
						// are skipped to keep the IN list short.
						if(!newlyAddedSoftwares.contains(softwareId)) {
							newlyAddedSoftwares.add(softwareId);
						}
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return newlyAddedSoftwares;
		}

		/**
		 * Builds the NOT IN subquery: ids with an OPERATION 1 row earlier than fromDate. The extra
		 * AUDITTIME <= toDate bound is implied by the first one whenever fromDate <= toDate.
		 */
		private DerivedColumn getSubQuery(Long fromDate, Long toDate) throws Exception {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SwInfoHistory"));
			query.addSelectColumn(Column.getColumn("SwInfoHistory", "SOFTWAREID"));
			Criteria criteria = new Criteria(Column.getColumn("SwInfoHistory", "OPERATION"), 1L, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("SwInfoHistory", "AUDITTIME"), fromDate, QueryConstants.LESS_THAN);
			criteria = criteria.and(Column.getColumn("SwInfoHistory", "AUDITTIME"), toDate, QueryConstants.LESS_EQUAL);
			query.setCriteria(criteria);
			return new DerivedColumn("SOFTWAREID", query);
		}

		/**
		 * Replaces each select column with an aggregate so the query can be grouped by SOFTWAREID.
		 * BIGINT columns other than SOFTWAREID are summed and every other column takes MAX. For
		 * example, INSTALLED of 3 and 4 at two sites becomes 7. Name, alias and table alias are
		 * copied onto the aggregate so lookups by the old names still find it.
		 */
		private void addAggregateToSelect(SelectQuery query) throws Exception{ 
			List<Column> selectColumns = query.getSelectColumns();
			// All columns are removed first and then re-added in their original order, so the
			// output column order is kept.
			for(Column columnObj : selectColumns) {
				query.removeSelectColumn(columnObj);
			}
			Column tmpColumn;
			for(Column columnObj : selectColumns) {
				// SOFTWAREID is excluded from summing because it is the grouping key; MAX of one
				// id is the id itself.
				if("BIGINT".equals(getDataType(columnObj)) && !columnObj.getColumnName().equals("SOFTWAREID")) {
					tmpColumn = columnObj.summation();
					tmpColumn.setColumnName(columnObj.getColumnName());
					tmpColumn.setColumnAlias(columnObj.getColumnAlias());
					tmpColumn.setTableAlias(columnObj.getTableAlias());
					query.addSelectColumn(tmpColumn);
				} else {
					tmpColumn = columnObj.maximum();
					tmpColumn.setColumnName(columnObj.getColumnName());
					tmpColumn.setColumnAlias(columnObj.getColumnAlias());
					tmpColumn.setTableAlias(columnObj.getTableAlias());
					query.addSelectColumn(tmpColumn);
				}
			}
		}

		/**
		 * Turns the site query into one row per software across all its sites. Sort columns are
		 * wrapped in MAX because a grouped query can only order by aggregates or grouping columns.
		 */
		private void updateAggregateFunction(SelectQuery query) throws Exception{ 
			addAggregateToSelect(query); 
			List<SortColumn> sortColumns = query.getSortColumns();
			if(sortColumns != null) {
				for(SortColumn sortColumn : sortColumns) {
					query.removeSortColumn(sortColumn);
				}
				Column tmpColumn;
				for(SortColumn sortColumn : sortColumns) {
					Column columnObj = sortColumn.getColumn();
					tmpColumn = columnObj.maximum();
					tmpColumn.setColumnName(columnObj.getColumnName());
					tmpColumn.setColumnAlias(columnObj.getColumnAlias());
					tmpColumn.setTableAlias(columnObj.getTableAlias());
					query.addSortColumn(new SortColumn(tmpColumn, sortColumn.isAscending()));
				}	
			}			
			ArrayList group = new ArrayList(2);
			group.add(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
			GroupByClause gbc = new GroupByClause(group);
			query.setGroupByClause(gbc); 
		}

		/**
		 * Reads the declared type from table metadata, keyed by the table alias, which therefore
		 * has to be the real table name for this lookup to work.
		 */
		private String getDataType(Column columnObj) throws Exception {
			return MetaDataUtil.getTableDefinitionByName(columnObj.getTableAlias()).getColumnDefinitionByName(columnObj.getColumnName()).getDataType();
		}

		/**
		 * Keeps software that has at least one license row matching this subquery: a license type
		 * that is not free, INSTALLATIONTYPEID other than 3, tracking other than "CAL", and a
		 * usage type named "Rarely". The chain starts from ComponentDefinitionSoftware and reaches
		 * SWUsageTypes through Resources, SoftwareLicenses and SoftwareInfo.
		 */
		private void updateRarelyUsedLicenseCriteria(SelectQuery query, Long siteId) throws Exception {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
			sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));				

			String[] compId = {"COMPONENTID"};
			Join j1 = new Join("ComponentDefinitionSoftware", "Resources", compId, compId, Join.LEFT_JOIN);
			sql.addJoin(j1);

			String[] resId = {"RESOURCEID"};
			Join join1 = new Join("Resources", "SoftwareLicenses", resId, resId, Join.LEFT_JOIN);
			sql.addJoin(join1);
			
			String[] typeId = {"LICENSETYPEID"};
			Join join2 = new Join("SoftwareLicenses", "SoftwareLicenseTypes", typeId, typeId, Join.LEFT_JOIN);
			sql.addJoin(join2);

			String[] trackId = {"TRACKBYID"};
			Join trackj = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, Join.LEFT_JOIN);
			sql.addJoin(trackj);

			String[] licId = {"LICENSEID"};
			Join join3 = new Join("SoftwareLicenses", "SoftwareInfo", resId, licId, Join.LEFT_JOIN);
			sql.addJoin(join3);

			String[] swInfo = {"SOFTWAREINFOID"};
			Join j2 = new Join("SoftwareInfo", "SWUsageInfo", swInfo, swInfo, Join.LEFT_JOIN);
			sql.addJoin(j2);

			Join j3 = new Join("SWUsageInfo", "SWUsageTypes", new String[]{"SOFTWAREUSAGETYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
			sql.addJoin(j3);

			Criteria subcri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "ISFREELICENSE"), Boolean.FALSE, QueryConstants.EQUAL);
			subcri = subcri.and(Column.getColumn("SoftwareLicenseTypes", "INSTALLATIONTYPEID"), 3L, QueryConstants.NOT_EQUAL);
			subcri = subcri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL);
			subcri = subcri.and(Column.getColumn("SWUsageTypes", "TYPENAME"), "Rarely", QueryConstants.EQUAL, false);
			sql.setCriteria(subcri);
			// The site filter goes on the subquery's Resources.SITEID, so only licenses on
			// resources in the chosen site count.
			updateSiteCriteria(sql, siteId, "Resources", "SITEID");
			Column dc = new DerivedColumn("SOFTWAREID", sql);
			Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);
			Criteria cri = query.getCriteria();
			if(cri != null) {
				cri = cri.and(criteria);
			} else {
				cri = criteria;
			}
			query.setCriteria(cri);
		}

		/**
		 * Keeps software with more licenses than installations and a positive AVAILABLE count. In
		 * the site view the license count is TOTALSITELICENSES. For example, purchased 10,
		 * installed 6 and available 4 passes; available 0 fails.
		 */
		private void updateUnusedLicenseCriteria(SelectQuery query, String viewName) throws Exception {
			String tableName = "SWComplianceDetails";
			String columnName = "PURCHASED";
			if ("softwaresBySite".equals(viewName)) {
				tableName = "SWComplianceBySite";
				columnName = "TOTALSITELICENSES";
			}
			Criteria tmpCri = new Criteria(Column.getColumn(tableName, columnName), Column.getColumn(tableName, "INSTALLED"), QueryConstants.GREATER_THAN);
			tmpCri = tmpCri.and(Column.getColumn(tableName, "AVAILABLE"), 0L, QueryConstants.GREATER_THAN);
			Criteria cri = query.getCriteria();
			if (cri != null) {
				cri = cri.and(tmpCri);
			} else {
				cri = tmpCri;
			}
			query.setCriteria(cri);
		}

		/**
		 * Filters on the compliance type only when the id is above zero; any other id leaves the
		 * query unchanged.
		 */
		private void updateComplianceTypeCriteria(SelectQuery query, Long siteId, Long complianceTypeId, String viewName) throws Exception {
			String tableName = "SWComplianceDetails";
			String columnName = "SWCOMPLIANCETYPEID";
			if ("softwaresBySite".equals(viewName)) {
				tableName = "SWComplianceBySite";
				columnName = "SWCOMPLIANCETYPEID";
			}
			if (complianceTypeId > 0L) {
				Criteria tmpCri = null;
				Criteria cri = query.getCriteria();
				if (cri == null) {
					cri = new Criteria(Column.getColumn(tableName, columnName), complianceTypeId, QueryConstants.EQUAL);
				} else {
					cri = cri.and(Column.getColumn(tableName, columnName), complianceTypeId, QueryConstants.EQUAL);
				}
				// For a restricted user with no site selected (siteId null or -1), the row being
				// checked is an aggregate over sites. An "Over Licensed" filter then also excludes
				// software that is "Under Licensed" at some site, and a "Compliant" filter
				// excludes software that is under or over licensed at any site.
				if(((siteId == null) || (siteId == -1L)) && ServiceDeskUtil.getInstance().isRestrictedAccess() && (CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed").longValue() == complianceTypeId.longValue() || CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant").longValue() == complianceTypeId.longValue())) {
					SelectQuery subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
					subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
					if(CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed").longValue() == complianceTypeId.longValue()) {
						tmpCri = new Criteria(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"), QueryConstants.EQUAL);
					} else if(CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant").longValue() == complianceTypeId.longValue()) {
						tmpCri = new Criteria(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), new Long[] {CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed")}, QueryConstants.IN);    
					}
					subquery.setCriteria(tmpCri);
					Column dc = new DerivedColumn("SOFTWAREID", subquery);
					cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, QueryConstants.NOT_IN);
				}
				query.setCriteria(cri);
			}
		}

		/**
		 * swTypeId above zero matches SoftwareList.SOFTWARETYPEID. The value -2 keeps rows with
		 * INSTALLED equal to 0, and -1 keeps ids listed as SUITESOFTWAREID in SuiteSoftwares.
		 * Other values add no type filter.
		 */
		private void updateSoftwareTypeCriteria(SelectQuery query, String viewName, Long swTypeId) throws Exception {
			if (swTypeId > 0L) {
				Criteria cri = query.getCriteria();
				if (cri == null) {
					cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, QueryConstants.EQUAL);
				} else {
					cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, QueryConstants.EQUAL);
				}
				query.setCriteria(cri);
			} else if (swTypeId == -2L) {
				String tableName = "SWComplianceDetails";
				if ("softwaresBySite".equals(viewName)) {
					tableName = "SWComplianceBySite";
				}
				Criteria cri = query.getCriteria();
				if (cri == null) {
					cri = new Criteria(Column.getColumn(tableName, "INSTALLED"), 0L, QueryConstants.EQUAL);
				} else {
					cri = cri.and(Column.getColumn(tableName, "INSTALLED"), 0L, QueryConstants.EQUAL);
				}
				query.setCriteria(cri);
			} else if (swTypeId == -1L) {
				Criteria cri = query.getCriteria();
				SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
				subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
				Column dc = new DerivedColumn("SUITESOFTWAREID", subquery);
				if (cri == null) {
					cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);
				} else {
					cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.IN);	
				}
				query.setCriteria(cri);
			}
			// For softwareList, every type value except -2 also requires one of INSTALLED,
			// PURCHASED or CALCOUNT to be non-zero. This does not conflict with -2, whose own
			// filter wants INSTALLED equal to 0.
			if ("softwareList".equals(viewName) && swTypeId != -2L) {
				Criteria cri = query.getCriteria();
				Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, QueryConstants.NOT_EQUAL);
				criteria = criteria.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L, QueryConstants.NOT_EQUAL);
				criteria = criteria.or(Column.getColumn("SWComplianceDetails", "CALCOUNT"), 0L, QueryConstants.NOT_EQUAL);
				if (cri == null) {
					cri = criteria;
				} else {
					cri = cri.and(criteria);
				}
				query.setCriteria(cri);
			}
		}

		/**
		 * A manufacturer id of zero or less adds no filter.
		 */
		private void updateManufacturerCriteria(SelectQuery query, Long manufacturerId) throws Exception {
			if (manufacturerId > 0L) {
				Criteria cri = query.getCriteria();
				if (cri == null) {
					cri = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL);
				} else {
					cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL);
				}
				query.setCriteria(cri);
			}
		}

		/**
		 * Restricts workstations to those whose SoftwareInfo records the software as a suite
		 * installation, drops resources whose RESOURCESTATEID is 4 or 5, then applies the site
		 * filter. Without a softwareId nothing is added, not even the site filter.
		 */
		private void updateCriteria(SelectQuery query, Long siteId, Long softwareId) throws Exception {
			if (softwareId != null) {
				SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
				subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
				Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
				tmpCri = tmpCri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.TRUE, QueryConstants.EQUAL);
				subquery.setCriteria(tmpCri);
				Column dc = new DerivedColumn("WORKSTATIONID", subquery);
				Criteria cri = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), dc, QueryConstants.IN);
				Criteria criteria = query.getCriteria();
				if (criteria == null) {
					criteria = cri;
				} else {
					criteria = criteria.and(cri);
				}
				criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), new Long[]{4L, 5L}, QueryConstants.NOT_IN);
				query.setCriteria(criteria);
				updateSiteCriteria(query, siteId, "Resources", "SITEID");
			}
		}

		/**
		 * The inverse of the suite variant: keeps workstations with no SoftwareInfo row for the
		 * software, with the same RESOURCESTATEID exclusion. The caller adds the site filter
		 * separately.
		 */
		private void updateCriteria(SelectQuery query, Long softwareId) throws Exception {
			if (softwareId != null) {
				List ignoreSoftwareList = new ArrayList();
				ignoreSoftwareList.add(softwareId);
				SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
				subquery.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
				Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), ignoreSoftwareList.toArray(), QueryConstants.IN);
				subquery.setCriteria(tmpCri);
				Column dc = new DerivedColumn("WORKSTATIONID", subquery);
				Criteria cri = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), dc, QueryConstants.NOT_IN);
				Criteria criteria = query.getCriteria();
				if (criteria == null) {
					criteria = cri;
				} else {
					criteria = criteria.and(cri);
				}
				criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), new Long[]{4L, 5L}, QueryConstants.NOT_IN);
				query.setCriteria(criteria);
			}
		}

		/**
		 * Hides software whose counts are all zero. A row is kept when any count is positive or
		 * when the license column is -1, which the renderer shows as unlimited.
		 */
		private void updateAdditionalCriteria(SelectQuery query, String viewName) throws Exception {
			Criteria existingCriteria = query.getCriteria();
			Criteria criteria = null;
			if ("softwareList".equals(viewName)) {
				criteria = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
				criteria = criteria.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L, QueryConstants.GREATER_THAN);
				criteria = criteria.or(Column.getColumn("SWComplianceDetails", "CALCOUNT"), 0L, QueryConstants.GREATER_THAN);
				criteria = criteria.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL);
			} else {
				criteria = new Criteria(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), 0L, QueryConstants.GREATER_THAN);
				criteria = criteria.or(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, QueryConstants.GREATER_THAN);
				criteria = criteria.or(Column.getColumn("SWComplianceBySite", "CALCOUNT"), 0L, QueryConstants.GREATER_THAN);
				criteria = criteria.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), -1L, QueryConstants.EQUAL);
			}
			if (existingCriteria != null) {
				existingCriteria = existingCriteria.and(criteria);
			} else {
				existingCriteria = criteria;
			}
			query.setCriteria(existingCriteria);
		}

		/**
		 * siteId above zero matches that site; -2 matches rows whose site column is null; other
		 * values add no site match. For restricted access, the technician's site restriction is
		 * merged ahead of the existing criteria. Public, and also used on the rarely-used subquery
		 * with a different table.
		 */
		public void updateSiteCriteria(SelectQuery query, Long siteId, String tableName, String columnName) throws Exception {
			Criteria cri = query.getCriteria();	
			if (siteId != null && siteId > 0L) {
				cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn(tableName, columnName), siteId, QueryConstants.EQUAL));
			} else if (siteId != null && siteId == -2L) {
				cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL));
			}
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				cri = SDPAPIUtil.mergeCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(tableName, columnName), cri);
			}
			query.setCriteria(cri);
		}

		@Override
		public String renderCellValue(FlexColumn columnObj, String viewName, Long userId, Object value, DataSet ds) throws Exception {
			// Usage and downgrade counts come back empty when no rows match, so they are shown as
			// 0.
			if((value == null || "".equals(value)) && (columnObj.name.equals("ALLOCATEDTODOWNGRADESW") || columnObj.name.equals("FREQUENTLYUSED") || columnObj.name.equals("RARELYUSED") || columnObj.name.equals("OCCASIONALLYUSED"))) {
				value = 0;
			}
			if(columnObj.name.equals("COMPLIANCETYPE")) {
				// A software counts as pending when the map holds its id and no scheduled
				// compliance run is currently active. The same test repeats in each branch below.
				boolean isCompliancePendingSW = modifiedSoftwareList.containsKey(ds.getLong("SOFTWAREID")) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning();
				if(value == null || "".equals(value)) {
					value = "NA";
				}
				// The flag image depends on the text: Under Licensed gets red, Compliant gets
				// green, and anything else, including the "NA" set above, gets blue.
				if("Under Licensed".equals(value.toString())) {
					value = "<a href='/' data-id=showSoftwareDetailsPage data-swid="+ds.getLong("SOFTWAREID")+" data-iscomplaincependingsw="+isCompliancePendingSW+"><img src='images/spacer.gif' class='redflag' border='0'/>&nbsp;&nbsp;"+value+"</a>";
				} else if("Compliant".equals(value.toString())) {
					value = "<a href='/' data-id=showSoftwareDetailsPage data-swid="+ds.getLong("SOFTWAREID")+" data-iscomplaincependingsw="+isCompliancePendingSW+"><img src='images/spacer.gif' style='width:10px;' class='greenflag' border='0'/>&nbsp;&nbsp;"+value+"</a>";
				} else {
					value = "<a href='/' data-id=showSoftwareDetailsPage data-swid="+ds.getLong("SOFTWAREID")+" data-iscomplaincependingsw="+isCompliancePendingSW+"><img border='0' style='width:10px' src='images/spacer.gif' class='blueflag'>&nbsp;&nbsp;"+value+"</a>";
				}
			} else if(columnObj.name.equals("PURCHASED") || columnObj.name.equals("TOTALSITELICENSES") || columnObj.name.equals("CALCOUNT")) {
				boolean isCompliancePendingSW = modifiedSoftwareList.containsKey(ds.getLong("SOFTWAREID")) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning();
				if(value == null || "".equals(value)) {
					value = 0;
				}
				// For restricted access the unlimited label depends on the aggregated
				// isHavingEnterpriseLicense column; CALCOUNT skips this and uses its own sign
				// instead. For example, a site value of -1 shows the label even when the summed
				// PURCHASED is positive.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !columnObj.name.equals("CALCOUNT")) {
					value = (ds.getLong("isHavingEnterpriseLicense")  == -1) ? ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited") : value;
				}
				else {
					if(ServiceDeskUtil.isMSPLicense() && value.equals("")){
						value = 0L;
					}
					// Any negative count is shown as the unlimited label. A value that is not
					// numeric would make Long.valueOf throw.
					value = (Long.valueOf(value.toString()) < 0) ? ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited") : value;
				}
				// Zero stays plain text, so only non-zero and unlimited counts become links.
				// CALCOUNT links ask for the "calpurchased" detail type.
				if(!value.toString().equals("0")) {
					if(columnObj.name.equals("CALCOUNT")) {
						value = "<a href='/' data-id='showSoftwareCountDetails' data-swid="+ds.getValue("SOFTWAREID")+" data-type=\"calpurchased\" data-iscomplaincependingsw="+isCompliancePendingSW+">"+value+"</a>";
					} else {
						value = "<a href='/' data-id='showSoftwareCountDetails' data-swid="+ds.getValue("SOFTWAREID")+" data-type=\"purchased\" data-iscomplaincependingsw="+isCompliancePendingSW+">"+value+"</a>";
					}
				}
			} else if(columnObj.name.equals("SOFTWARENAME")) {
				boolean isCompliancePendingSW = modifiedSoftwareList.containsKey(ds.getLong("SOFTWAREID")) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning();
				// The name is escaped before it goes into the markup; the id attributes hold
				// numbers only.
				value = "<a href='/' data-id=showSoftwareDetailsPage data-swid="+ds.getLong("SOFTWAREID")+" data-iscomplaincependingsw="+isCompliancePendingSW+">"+escapeHtml(value)+"</a>";
				// Suite software gets an icon link placed before the name link.
				if(CommonAssetUtil.getInstance().isSuiteSoftware(ds.getLong("SOFTWAREID"))) {
					value = "<a title='"+ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("ae.software.listview.suite.info") + "' href='/' data-id=showInstalledSoftwares data-swid="+ds.getLong("SOFTWAREID")+" ><img src='/images/suite_software.gif' style='width:16px; height:16px;'></a>&nbsp;"+value;
				}
			} else if(columnObj.name.equals("AVAILABLE")) {
				boolean isCompliancePendingSW = modifiedSoftwareList.containsKey(ds.getLong("SOFTWAREID")) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning();
				if(value == null || "".equals(value)) {
					value = 0;
				}
				Long purchased = null;
				if(ServiceDeskUtil.isMSPLicense() && value.equals("")){
					value = 0L;
				}
				// PURCHASED may not be a column of this dataset, so a failed lookup is ignored and
				// leaves purchased null.
				try {
					purchased = ds.getLong("PURCHASED");
				} catch (Exception e) {
				}
				// A purchased count of -1 means AVAILABLE is shown as unlimited. In restricted
				// access the site aggregate below can override this.
				if(purchased != null && purchased == -1) {
					value = ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited");
				}
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					value = (ds.getLong("isHavingEnterpriseLicense")  == -1) ? ResourcesUtil.getInstance().getResourceBundle(getServletRequest()).getString("sdp.asset.software.listview.unlimited") : value;
				}
				if(!value.toString().equals("0")) {
					value = "<a href='/' data-id='showSoftwareCountDetails' data-swid=" + ds.getValue("SOFTWAREID") +" data-type=\"available\" data-iscomplaincependingsw="+isCompliancePendingSW+">"+value+"</a>";
				}
			} else if(columnObj.name.equals("ALLOCATED")) {
				// Unlike the other counts, ALLOCATED and INSTALLED are always wrapped in a link,
				// even when the value is 0.
				if(value == null || "".equals(value)) {
					value = 0;
				}
				boolean isCompliancePendingSW = modifiedSoftwareList.containsKey(ds.getLong("SOFTWAREID")) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning();
				if(ServiceDeskUtil.isMSPLicense() && value.equals("")){
					value = 0L;
				}
				value = "<a href='/' data-id='showSoftwareCountDetails' data-swid=" + ds.getValue("SOFTWAREID") +" data-type=\"allocated\" data-iscomplaincependingsw="+isCompliancePendingSW+">"+value+"</a>";
			} else if(columnObj.name.equals("INSTALLED")) {
				if(value == null || "".equals(value)) {
					value = 0;
				}
				boolean isCompliancePendingSW = modifiedSoftwareList.containsKey(ds.getLong("SOFTWAREID")) && !ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning();
				value = "<a href='/' data-id='showSoftwareCountDetails' data-swid=" + ds.getValue("SOFTWAREID") +" data-type=\"installed\" data-iscomplaincependingsw="+isCompliancePendingSW+">"+value+"</a>";
			} else {
				value = super.renderCellValue(columnObj, viewName, userId, value, ds);
			}
			return value.toString();
		}

		/**
		 * This replaces the five HTML-special characters; for example, a<b & 'c' becomes a&lt;b
		 * &amp; &#39;c&#39;. A null value becomes the text "null".
		 */
		private static String escapeHtml(Object value) {
			String text = String.valueOf(value);
			StringBuilder sb = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '&': sb.append("&amp;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}

		@Override
		public String getExportSQLString(SelectQuery query, ArrayList<FlexColumn> columns) throws Exception {
			// A resource bundle is created for the request; the new object is not stored.
			new SDResourceBundle(getServletRequest());
			String viewName = getViewName();
			// Every select column is removed. Seeing any column aliased SWComplianceBySite marks
			// the query as the grouped site view.
			List<Column> selectedColumns = query.getSelectColumns();
			boolean isSiteBasedTable = false;
			String siteBasedTable = "SWComplianceBySite";
			if(selectedColumns != null && selectedColumns.size() > 0) {
				for(Column selectColumn : selectedColumns) {
					query.removeSelectColumn(selectColumn);
					if(siteBasedTable.equals(selectColumn.getTableAlias())) {
						isSiteBasedTable = true;
					}
				}
			}
			for(FlexColumn obj: columns) {
				// Primary-key and custom columns are left out of the export. In the site view,
				// columns from SWComplianceDetails are redirected as getModifiedSQL does, with
				// PURCHASED taken from TOTALSITELICENSES.
				if (!obj.ispkcolumn && !"custom".equals(obj.type)) {
					if(!isSiteBasedTable) {
						query.addSelectColumn(Column.getColumn(obj.tablename, obj.name, obj.display));	
					} else {
						if(obj.name.equals("PURCHASED")) {
							query.addSelectColumn(Column.getColumn(siteBasedTable, "TOTALSITELICENSES", obj.display));
						} else if(obj.tablename.equals("SWComplianceDetails")) {
							query.addSelectColumn(Column.getColumn(siteBasedTable, obj.name, obj.display));
						} else {
							query.addSelectColumn(Column.getColumn(obj.tablename, obj.name, obj.display));
						}
					}	
				}
			}
			// The site view must be aggregated again because the columns were just rebuilt without
			// aggregates.
			if(isSiteBasedTable) {
				addAggregateToSelect(query);	
			}
			String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
			// Only the text before the first WHERE is rewritten, so the replacements cannot touch
			// conditions. An uppercase keyword is tried first, then a lowercase one.
			String[] queryPart = sqlQuery.split(" WHERE ");
			if(queryPart.length == 1) {
				queryPart = sqlQuery.split(" where ");//No I18N
			}
			if("softwareList".equals(viewName) && !isSiteBasedTable) {
				// The pattern ends in a space and a quote, which matches the column followed by
				// its quoted alias. A software with PURCHASED -1 then exports AVAILABLE as -1.
				queryPart[0] = queryPart[0].replaceAll("SWComplianceDetails.AVAILABLE \"", "(SELECT CASE WHEN SWComplianceDetails.PURCHASED = -1 THEN -1 ELSE SWComplianceDetails.AVAILABLE END) \"");//No I18N
			} else if("softwareList".equals(viewName) && isSiteBasedTable) {
				// MySQL casts to SIGNED and other servers cast to BIGINT, so summed counts export
				// as whole numbers.
				String dbServer = ConnectionUtil.getActiveDBServer();
				String castType = "BIGINT";
				if ("mysql".equals(dbServer)) {
					castType = "SIGNED";
				}

				// A site sum becomes -1 when any site holds -1, because MIN then returns -1. For
				// example, sites with 5 and -1 licenses export -1 rather than 4.
				queryPart[0] = queryPart[0].replaceAll("SUM\\(SWComplianceBySite.TOTALSITELICENSES\\) \"", "(SELECT CASE WHEN MIN(SWComplianceBySite.TOTALSITELICENSES) = -1 THEN -1 ELSE CAST(SUM(SWComplianceBySite.TOTALSITELICENSES) AS "+castType+") END) \"");//No I18N
				queryPart[0] = queryPart[0].replaceAll("SUM\\(SWComplianceBySite.AVAILABLE\\) \"", "(SELECT CASE WHEN MIN(SWComplianceBySite.TOTALSITELICENSES) = -1 THEN -1 ELSE CAST(SUM(SWComplianceBySite.AVAILABLE) AS "+castType+") END) \"");//No I18N
				queryPart[0] = queryPart[0].replaceAll("SUM\\(SWComplianceBySite.CALCOUNT\\) \"", "(SELECT CASE WHEN MIN(SWComplianceBySite.CALCOUNT) = -1 THEN -1 ELSE CAST(SUM(SWComplianceBySite.CALCOUNT) AS "+castType+") END) \"");//No I18N

				// These counts have no unlimited case and only get the integer cast around their
				// sums.
				queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "ALLOCATEDTODOWNGRADESW", dbServer);
				queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "INSTALLED", dbServer);
				queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "ALLOCATED", dbServer);
				queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "FREQUENTLYUSED", dbServer);
				queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "RARELYUSED", dbServer);
				queryPart[0] = updateSQLQuery(queryPart[0], "SWComplianceBySite", "OCCASIONALLYUSED", dbServer);
			}
			// Pieces after the first are joined back with uppercase " WHERE ", which restores a
			// query that was split on the lowercase form in the same way.
			if(queryPart.length > 1) {
				sqlQuery = "";
				for(int i = 1;i < queryPart.length; i++) {
					sqlQuery += " WHERE " + queryPart[i];
				}
				sqlQuery = queryPart[0] + sqlQuery;
			} else {
				sqlQuery = queryPart[0];
			}
			return sqlQuery;
		}

		/**
		 * Wraps every SUM of the given column in a cast to an integer type; the pattern escapes
		 * the parentheses, and the dot is left unescaped, so it matches any character.
		 */
		private String updateSQLQuery(String query, String tableName, String columnName, String dbServer) throws Exception {
			String dot = ".";//No I18N
			if("mysql".equals(dbServer)) {
				query = query.replaceAll("SUM\\("+tableName+dot+columnName+"\\)", "CAST(SUM("+tableName+dot+columnName+") AS SIGNED)");//No I18N
			} else {
				query = query.replaceAll("SUM\\("+tableName+dot+columnName+"\\)", "CAST(SUM("+tableName+dot+columnName+") AS BIGINT)");//No I18N
			}
			return query;
		}
}
