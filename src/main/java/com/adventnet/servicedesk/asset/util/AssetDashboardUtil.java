/*
 * Builds the pie-chart data behind the asset dashboard widgets. getChartDataForWidget picks a
 * WidgetDataFetcher constant by the widget name, and that constant calls one private builder on
 * the shared singleton. Most builders run a query from one of the public getQueryFor methods
 * through SelectQueryUtil into a CVTableModel and turn each row into a PieDataProperties slice
 * with value, label, link and sometimes a tooltip or color. The unaudited and compliance builders
 * take their counts from ComputerMetricAPIUtil or SoftwareUtil instead. Every builder returns a
 * LinkedHashMap holding its slice list under the key "pieDataProperties".
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ComputerMetricAPIUtil;
import com.calvodex.servicedesk.dashboard.util.PieDataProperties;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AssetDashboardUtil
{
	/**
	 * Static but assigned in the private constructor, so it stays null until the holder class
	 * first builds the instance; the instance methods that log always run after that.
	 */
	private static Logger logger = null;
	/**
	 * Holder idiom: the JVM creates INSTANCE when getInstance first touches this nested class, and
	 * class initialization runs only once even under concurrent calls, so construction is lazy and
	 * single.
	 */
	private static class AssetDashboardUtilObjectHolder
	{
		public static final AssetDashboardUtil INSTANCE = new AssetDashboardUtil();	
	}
	/**
	 * Maps a compliance or status label to a hex color; filled once by initColorMap in the
	 * constructor and only read afterwards through getColor.
	 */
	private Map<String,String> categoryVsColorMap = null;
	private AssetDashboardUtil()
	{
		logger = Logger.getLogger(AssetDashboardUtil.class.getName());
		categoryVsColorMap = new HashMap<String, String>();
		initColorMap();
	}
	
	/**
	 * Returns the one shared instance; the enum constants and the chart builders call this rather
	 * than holding their own reference.
	 */
	public static AssetDashboardUtil getInstance() throws Exception
	{
		return AssetDashboardUtilObjectHolder.INSTANCE;
	}
	
	/**
	 * Groups labels by color, reassigning color between groups. Each label is put only once, so no
	 * later group overwrites an earlier one. Labels missing here fall back to the default in
	 * getColor.
	 */
	private void initColorMap()
	{
		String color = "#33CC33"; // Green
		categoryVsColorMap.put("Compliant", color);
		categoryVsColorMap.put("In Use", color);
		categoryVsColorMap.put("IT Asset", color);
		categoryVsColorMap.put("Completed", color);
		
                color = "#7d9cca"; // Blue
                categoryVsColorMap.put("Over Licensed", color);
                categoryVsColorMap.put("In Store", color);
                categoryVsColorMap.put("Non-IT Asset", color);
                categoryVsColorMap.put("Inbound", color);
                categoryVsColorMap.put("Created", color);
                
		color = "#FF6633"; // Orange
		categoryVsColorMap.put("Under Licensed", color);
		categoryVsColorMap.put("In Repair", color);
		categoryVsColorMap.put("Components", color);
		
		color = "#E80000"; // Red
		categoryVsColorMap.put("Expired", color);
		categoryVsColorMap.put("OverDue", color);
		categoryVsColorMap.put("Backlog", color);
                
                color = "#FFFF99"; // Yellow
                categoryVsColorMap.put("Disposed", color);
	}
	
	/**
         * Returns the chart data for the given dashboard widget.
         * @param request pass current request object
         * @param widgetName possible values :
         *      MicrosoftCompliance, AllSWCompliance, SWVendorNC, 
                SWByCategory, WSByProcessorType, WSUnaudited, SWRarelyUsed, SWVendorsByVolume;
         * @return Map of Chart Data
         * @throws Exception 
         */
	public Map getChartDataForWidget(HttpServletRequest request, String widgetName) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		try
		{
                        // True for the SDAdmin role or the ViewInventoryWS permission; it is
                        // passed on to the chosen constant as linkingReq.
                        boolean provideLinking = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewInventoryWS");
			boolean isViewAllData = false;
			String isViewAllDataStr = request.getParameter("viewall");
			// Only the exact, case-sensitive string "true" turns view-all on. A missing parameter
			// gives null, and "true".equals(null) is false, so the default is the limited top-five
			// view.
			isViewAllData = "true".equals(isViewAllDataStr);
                        // Enum.valueOf needs the exact constant name; an unknown name throws
                        // IllegalArgumentException, caught below, while a null name throws
                        // NullPointerException, which this catch does not handle and which reaches
                        // the caller.
                        return WidgetDataFetcher.valueOf(widgetName).getChartDataInMap(bnd, provideLinking, isViewAllData);
                } catch(IllegalArgumentException argExe) {
                    // Logs the requested name and every constant. An IllegalArgumentException
                    // raised inside the chosen builder lands here too and is logged with the same
                    // message.
                    logger.log(Level.SEVERE, "Given widgetName : {0} is not implemented in Enum where the possible implemented list are {1}", new Object[]{widgetName, Arrays.asList(WidgetDataFetcher.values())});
                } 
                        return new LinkedHashMap();
	}
	
	/**
	 * Counts workstations per CPU name, leaving out disposed ones. Result columns are 0 = the
	 * "Count" value and 1 = CPUNAME, the order constructPiePropertiesListForWS reads them in. The
	 * caller passes the view-all flag as loadGraphInDialog, so view-all lifts the five-row limit
	 * and no range is set at all.
	 */
	public SelectQueryImpl getQueryForWSByProcessorType(boolean loadGraphInDialog) throws Exception
	{
	        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
                String[] workstationId={"WORKSTATIONID"};
                // Left joins keep workstations without processor or resource rows; they come back
                // with a null CPUNAME and end up in the "Unknown" slice.
                Join wsJoin = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
                sq.addJoin(wsJoin);
                sq.addJoin(new Join("SystemInfo", "Resources", workstationId, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN));

		Column c = Column.getColumn("SystemInfo", "WORKSTATIONID");
		// Distinct before count, so a workstation joined to several ProcessorInfo rows with the
		// same CPU name is counted once for that name.
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
                sq.addSelectColumn(c);
		// Sorted on the count with ascending false, so the five-row range below keeps the largest
		// groups.
		sq.addSortColumn(new SortColumn(c,false));
                sq.addSelectColumn(Column.getColumn("ProcessorInfo", "CPUNAME"));
		List list = new ArrayList(2);
                list.add(Column.getColumn("ProcessorInfo", "CPUNAME"));
		GroupByClause gbc = new GroupByClause(list);
		sq.setGroupByClause(gbc);

                // Leaves out workstations whose ResourceState display text matches "Disposed".
                Criteria criteria  = new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_LIKE);
		sq.setCriteria(criteria);
				
		// Under restricted access the site tables are joined on SystemInfo.WORKSTATIONID and the
		// criteria are narrowed to the current user's sites.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteTables(sq, "WORKSTATIONID", "SystemInfo");
			ServiceDeskUtil.getInstance().addSiteCriteria(sq,null,ServiceDeskUtil.getInstance().getUserId());
		}
		//If the graph is loading normally
		if(!loadGraphInDialog)
		{
			//Add only the TOP 5 data to the range
			sq.setRange(new Range(1,5));
		}
		return sq;
	}
	/**
	 * Groups managed software by manufacturer and sums installations. Columns: 0 = count of
	 * SOFTWAREID, 1 = summed INSTALLED, 2 = manufacturer NAME, 3 = maximum SWMANUFACTURERID;
	 * getChartDataForSWVendorsByVolume reads them by these positions. Rows are ordered by
	 * installations, largest first.
	 */
	public SelectQueryImpl getQueryForSWVendorsByVolume(boolean loadGraphInDialog) throws Exception
	{
		String tableName = "SWComplianceDetails";
		// Both branches choose the same table, so SWComplianceBySite is used whenever access is
		// restricted or the license is MSP; otherwise it is SWComplianceDetails.
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isMSPLicense())
		{
			tableName = "SWComplianceBySite";
		}
		else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			tableName = "SWComplianceBySite";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));

		String[] softwareId = {"SOFTWAREID"};
		Join softwareJoin = new Join(tableName,"SoftwareList",softwareId,softwareId,Join.LEFT_JOIN);
		sql.addJoin(softwareJoin);
		String[] mfgId = {"SWMANUFACTURERID"};
                Join swMfg = new Join("SoftwareList","SoftwareManufacturer",mfgId,mfgId,Join.LEFT_JOIN);
		sql.addJoin(swMfg);
                String[] swTypeId = {"SOFTWARETYPEID"};
                Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
                sql.addJoin(softwareTypeJoin);
		sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID").count());
		sql.addSelectColumn(Column.getColumn(tableName,"INSTALLED").summation());
                sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","NAME"));
                // The grouping is by NAME alone, so the maximum aggregate yields one id per name
                // for the drill-down link.
                sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID").maximum());
		sql.addSortColumn(new SortColumn(Column.getColumn(tableName,"INSTALLED").summation(),false));
		List list = new ArrayList(2);
                list.add(Column.getColumn("SoftwareManufacturer","NAME"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		
		//If the graph is loading normally
		if(!loadGraphInDialog) 
		{
			//Add only the TOP 5 data to the range
                        sql.setRange(new Range(1,5));
		} 
		else
		{
			// The dialog view shows up to 15 vendors; the normal view shows 5.
			sql.setRange(new Range(1,15));
		}
		
		Criteria cri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			// Site restriction applies to SWComplianceBySite.SITEID, which is the queried table in
			// this branch.
			cri = cri.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
		}
		Criteria customCri = null;
		// This test is the exact inverse of the table choice above, so the PURCHASED columns are
		// used only with SWComplianceDetails, and TOTALSITELICENSES only with SWComplianceBySite.
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isMSPLicense())
		{

			customCri = new Criteria(Column.getColumn(tableName,"PURCHASED"),new Long(0),QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn(tableName,"PURCHASED"),new Long(-1),QueryConstants.EQUAL);
			customCri = customCri.or(Column.getColumn(tableName,"INSTALLED"),new Long(0),QueryConstants.GREATER_THAN);
			// The three alternatives are ORed together first and then ANDed as one group. A row
			// passes when it has purchased licenses greater than 0, exactly -1, or any
			// installation, and is also managed and inside the user's sites.
			cri = cri.and(customCri);
			sql.setCriteria(cri);
		}
		else
		{
			customCri = new Criteria(Column.getColumn(tableName,"TOTALSITELICENSES"),new Long(0),QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn(tableName,"TOTALSITELICENSES"),new Long(-1),QueryConstants.EQUAL);
			customCri = customCri.or(Column.getColumn(tableName,"INSTALLED"),new Long(0),QueryConstants.GREATER_THAN);
			cri = cri.and(customCri);
			sql.setCriteria(cri);
		}
			return sql;
	}
	/**
	 * Counts, per managed software, the usage rows typed "Rarely" for non-suite installations.
	 * Columns: 0 = RarelyUsedCount, 1 = SOFTWARENAME and 2 = SOFTWAREID, each wrapped in maximum.
	 * Grouping is by SOFTWAREID, so those maximums just return the single value of the group. Rows
	 * are ordered by count, largest first.
	 */
	public SelectQueryImpl getQueryForSWRarelyUsed(boolean loadGraphInDialog) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] softwareId = {"SOFTWAREID"};
		Join softwareJoin = new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, Join.LEFT_JOIN);
		sql.addJoin(softwareJoin);
		String[] softwareInfoId = {"SOFTWAREINFOID"};
		Join swUsageJoin = new Join("SoftwareInfo", "SWUsageInfo", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
                sql.addJoin(swUsageJoin);
                // The usage type joins on differently named keys: SOFTWAREUSAGETYPEID on
                // SWUsageInfo matches TYPEID on SWUsageTypes.
                Join swUsageType = new Join("SWUsageInfo", "SWUsageTypes", new String[]{"SOFTWAREUSAGETYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
                sql.addJoin(swUsageType);
		String[] swTypeId = {"SOFTWARETYPEID"};
                Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
                sql.addJoin(softwareTypeJoin);
		Column c = Column.getColumn("SWUsageInfo", "SOFTWAREINFOID");
		c = c.count();
		c.setColumnName("RarelyUsedCount");
                sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c,false));
		Column col1 = Column.getColumn("SoftwareList", "SOFTWARENAME", "SoftwareName").maximum();
		col1.setColumnName("SOFTWARENAME");
		col1.setColumnAlias("SoftwareName");
		Column col2 = Column.getColumn("SoftwareList","SOFTWAREID","SoftwareId").maximum();
		col2.setColumnName("SOFTWAREID");
		col2.setColumnAlias("SoftwareId");
		sql.addSelectColumn(col1);
		sql.addSelectColumn(col2);
		List list = new ArrayList(2);
                list.add(Column.getColumn("SoftwareList","SOFTWAREID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		//If the graph is loading normally
		if(!loadGraphInDialog) 
		{
			//Add only the TOP 5 data to the range
			sql.setRange(new Range(1,5));
		} 
		else
		{
			sql.setRange(new Range(1,15));
		}
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SWUsageTypes", "TYPENAME"), "Rarely", QueryConstants.EQUAL));
		// Suite installations are excluded so they do not add to the count of a rarely used
		// product.
		criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE, QueryConstants.EQUAL));
		sql.setCriteria(criteria);
                
		// The site criterion names Resources.SITEID, and this method adds no Resources join
		// itself; it depends on the tables addSiteTables joins via SoftwareInfo.WORKSTATIONID.
		// setCriteria is called again because Criteria.and returned a new value, which replaces
		// the criteria set above.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
			criteria = criteria.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
			sql.setCriteria(criteria);
		}
		return sql;
	}
	/**
	 * Counts distinct managed software per category. Columns: 0 = "Count" and 1 = maximum
	 * SOFTWARECATEGORY name; grouping is by category id, so each category gives one row. Rows are
	 * ordered by count, largest first. The compliance table is joined only so its license and
	 * installation columns can filter the software.
	 */
	public SelectQueryImpl getQueryForSWByCategory(boolean loadGraphInDialog) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
                String[] swId = {"SOFTWAREID"};
		String[] swTypeId = {"SOFTWARETYPEID"};
                Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
                sql.addJoin(softwareTypeJoin);
                String[] swCategoryId = {"SOFTWARECATEGORYID"};
                Join softwareCategoryJoin = new Join("SoftwareList", "SoftwareCategory", swCategoryId, swCategoryId, Join.LEFT_JOIN);
                String tableName = "SWComplianceDetails";
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isMSPLicense())
		{
			tableName = "SWComplianceBySite";
		}
		else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			tableName = "SWComplianceBySite";
		}
                // The category join was built earlier but is added after this compliance join.
                Join swComplianceJoin = new Join("SoftwareList", tableName, swId, swId, Join.LEFT_JOIN);
                sql.addJoin(swComplianceJoin);
		sql.addJoin(softwareCategoryJoin);

		Column c = Column.getColumn("SoftwareList", "SOFTWAREID");
		c = c.distinct();
		c = c.count();
		c.setColumnName("Count");
                sql.addSelectColumn(c);
		sql.addSortColumn(new SortColumn(c,false));
                sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY").maximum());
		List list = new ArrayList(2);
                list.add(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		//If the graph is loading normally
		if(!loadGraphInDialog) 
		{
			//Add only the TOP 5 data to the range
			sql.setRange(new Range(1,5));
		} 
		else
		{
                    // The dialog view allows up to 16 categories here, against 15 in the
                    // vendor-volume and rarely-used queries.
                    sql.setRange(new Range(1,16));
		}

		Criteria criteria  = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL);
                // A provisional criteria; both branches below replace it with the full
                // combination, including any site criterion added in between.
                sql.setCriteria(criteria);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			Join swinfo = new Join("SoftwareList", "SoftwareInfo", swId, swId, Join.LEFT_JOIN);
			sql.addJoin(swinfo);
                        ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SoftwareInfo");
			// Only the local criteria is extended here; it reaches the query through the
			// setCriteria call in the else branch, which is the branch restricted access always
			// takes.
			criteria = criteria.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Resources", "SITEID"));
		}
		Criteria customCri = null;
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isMSPLicense())
		{
			// Same license filter as in getQueryForSWVendorsByVolume: purchased greater than 0,
			// exactly -1, or installed greater than 0, ORed together and ANDed onto the rest.
			customCri = new Criteria(Column.getColumn(tableName,"PURCHASED"),new Long(0),QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn(tableName,"PURCHASED"),new Long(-1),QueryConstants.EQUAL);
			customCri = customCri.or(Column.getColumn(tableName,"INSTALLED"),new Long(0),QueryConstants.GREATER_THAN);
			criteria = criteria.and(customCri);
			sql.setCriteria(criteria);
			
		}
		else
		{
			customCri = new Criteria(Column.getColumn(tableName,"TOTALSITELICENSES"),new Long(0),QueryConstants.GREATER_THAN);
			customCri = customCri.or(Column.getColumn(tableName,"TOTALSITELICENSES"),new Long(-1),QueryConstants.EQUAL);
			customCri = customCri.or(Column.getColumn(tableName,"INSTALLED"),new Long(0),QueryConstants.GREATER_THAN);
			criteria = criteria.and(customCri);
			sql.setCriteria(criteria);
			
		}
		return sql;
	}
	/**
	 * Counts, per manufacturer, the distinct managed software whose compliance type is "Under
	 * Licensed". Columns: 0 = "Count", 1 = maximum manufacturer NAME, 2 = SWMANUFACTURERID, which
	 * is also the grouping column. Rows are ordered by count, largest first.
	 */
	public SelectQueryImpl getQueryForSWVendorsByNonCompliance(boolean loadGraphInDialog) throws Exception
	{
		
		String tableName = "SWComplianceDetails";
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isMSPLicense())
		{
			tableName = "SWComplianceBySite";
		}
		else if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			tableName = "SWComplianceBySite";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
                String[] swId = {"SOFTWAREID"};
		Join softwareJoin = new Join(tableName,"SoftwareList",swId,swId,Join.LEFT_JOIN);
		sql.addJoin(softwareJoin);
		String[] swComplianceTypeId = {"SWCOMPLIANCETYPEID"};
		Join softwareJoin1 = new Join(tableName,"SWComplianceType",swComplianceTypeId,swComplianceTypeId,Join.LEFT_JOIN);
		sql.addJoin(softwareJoin1);
		String[] mfgId = {"SWMANUFACTURERID"};
                Join swMfg = new Join("SoftwareList","SoftwareManufacturer",mfgId,mfgId,Join.LEFT_JOIN);
		sql.addJoin(swMfg);
                String[] swTypeId = {"SOFTWARETYPEID"};
                Join softwareTypeJoin = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
                sql.addJoin(softwareTypeJoin);
                Column columnObj = null;
		// The column table always matches tableName, because these conditions are the complement
		// of the ones that chose SWComplianceBySite.
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isMSPLicense()) 
		{
			columnObj = Column.getColumn("SWComplianceDetails","SOFTWAREID");
			columnObj = columnObj.distinct();
			columnObj = columnObj.count();
			columnObj.setColumnName("Count");
			sql.addSelectColumn(columnObj);
		}
		else
		{
			columnObj = Column.getColumn("SWComplianceBySite","SOFTWAREID");
                      	columnObj = columnObj.distinct();
                      	columnObj = columnObj.count();
                      	columnObj.setColumnName("Count");
		      	sql.addSelectColumn(columnObj);
		}
		sql.addSortColumn(new SortColumn(columnObj,false));
                sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","NAME").maximum());
                sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"));
		Criteria cri = new Criteria(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"), "Under Licensed", QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", QueryConstants.EQUAL));
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			cri = cri.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
		}
		sql.setCriteria(cri);
		List list = new ArrayList(2);
                list.add(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"));
		GroupByClause gbc = new GroupByClause(list);
		sql.setGroupByClause(gbc);
		// Five vendors on the widget, up to 16 in the dialog.
		if(!loadGraphInDialog) 
		{
			sql.setRange(new Range(1,5));
		} else {
			sql.setRange(new Range(1,16));
		}
		return sql;
	}
        /**
         * Resource-bundle key for the localized label of the slice that gathers blank names.
         */
        private final String unknownLabelName = "sdp.dashboard.asset.graph.unknown";

	/**
	 * The view-all flag goes in as loadGraphInDialog, so "viewall=true" returns every CPU group
	 * instead of the top five. Blank names are merged into one slice (isSite false), and each link
	 * searches by the label itself (isNameField true).
	 */
	private Map getChartDataMapForWSByProcessorType(SDResourceBundle bnd,boolean isViewAllData) throws Exception
	{
		String baseUrl = "/WSDrillDownListView.do?filterColumn=ProcessorInfo.CPUNAME&filterValue=";
		// The filter JSON is URL-encoded before being put in the query string, so its quotes and
		// braces survive as one input_data value.
		String unknownValLink = "/ui/load_list?module=asset_assets&entity=asset_computers&input_data="+IAMEncoder.encodeURL("{\"list_info\":{\"filter_by\":{\"name\":\"ws_for_unknown_processors\"}}}");
		String fieldName = "processors.name";
		SelectQueryImpl sql = getQueryForWSByProcessorType(isViewAllData);
        CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
        
        Map chartProperties = constructPiePropertiesListForWS(cvt, bnd, baseUrl, unknownLabelName, unknownValLink,false,fieldName,true);
		return chartProperties;
	}

	/**
	 * Turns the rows into pie slices, one per row index below getEndIndex(). Column 0 must be an
	 * Integer (null is read as 0) and column 1 a String label; column 2 supplies the search value
	 * only when isNameField is false. Rows with a null, empty or "-" label either fold into a
	 * trailing Unknown slice or, for site charts, stay as separate slices.
	 */
	private Map constructPiePropertiesListForWS(CVTableModel cvt,SDResourceBundle bnd,String baseUrl,String unknownDataLabel,String unknownValLink,boolean isSite,String fieldName,boolean  isNameField) throws Exception
	{
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
		long count = cvt.getEndIndex();
		PieDataProperties pdp = null;
		int unknownValCount = 0;
        for(int i=0;i< count;i++)
        {
            // The cast assumes the count comes back as Integer; a different numeric type would
            // throw ClassCastException.
            Integer countVal = (Integer)cvt.getValueAt(i, 0);
			if(countVal == null) {
                            countVal = 0;
                        }
                        String label = (String)cvt.getValueAt(i, 1);
			String columnValue = null;
			if(!isNameField)
			{
				columnValue = String.valueOf(cvt.getValueAt(i, 2));
			}
			else
			{
				columnValue = label;
			}
			String linkingUrl = null;
			if(label == null || "".equals(label) || "-".equals(label))
			{
				// Empty labels are summed up into a single "Unknown" slice unless grouped by site
				if(!isSite) {
                                    // Example: rows (12, "CPU-A"), (4, null), (3, "-") give slices
                                    // CPU-A = 12 and then Unknown = 7, appended after the loop.
                                    // The merged slice is always placed last, whatever its size.
                                    unknownValCount += countVal;
                                    continue;
                                }
				// If the label is empty, reassigning it with "Unknown"
                                else {
                                    label = bnd.getString(unknownDataLabel);
                                    linkingUrl = unknownValLink;
                                }
			}
                        else
			{
			// JSONObject.quote escapes the value as a JSON string, so quotes or backslashes in a
			// CPU name cannot break the JSON, and the whole JSON is then URL-encoded.
			linkingUrl = "/ui/load_list?module=asset_assets&entity=asset_computers&input_data="+IAMEncoder.encodeURL("{\"list_info\":{\"search_criteria\":{\"field\":\""+fieldName+"\",\"condition\":\"is\",\"values\":["+JSONObject.quote(columnValue)+"]}}}");
			}
			pdp = new PieDataProperties();
			pdp.value = countVal.toString();
			pdp.label = label;
			if(isSite && ServiceDeskUtil.isMSPLicense())
			{
				// For site charts under an MSP license the label is used as an account name to
				// look up the account id, and this link replaces the computed one, the unknown
				// link included.
				pdp.link = "/WSDrillDownListView.do?persistentAccountId="+MSPFactory.getAccountUtil().getMSPAccountId(label);
			}
			else
			{
				pdp.link = linkingUrl;
			}
            piePropsList.add(pdp);
		}
		// Added only when at least one blank-labelled row had a count above zero; a total of 0
		// adds no slice.
		if(unknownValCount > 0)
		{
			pdp = new PieDataProperties();
			pdp.value = ""+unknownValCount;
			pdp.label = bnd.getString(unknownDataLabel);
			pdp.link = unknownValLink;
			piePropsList.add(pdp);
		}
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}
	
	/**
	 * Always uses the five-row query, whatever the view-all flag says. Slice value is the summed
	 * installations (column 1, a Long); the product count from column 0 appears only in the
	 * tooltip.
	 */
	private Map getChartDataForSWVendorsByVolume(SDResourceBundle bnd) throws Exception 
	{
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
		PieDataProperties pdp = null;
		SelectQueryImpl sql = AssetDashboardUtil.getInstance().getQueryForSWVendorsByVolume(false);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		long count = cvt.getEndIndex();
		// The site value is "-1" normally and "0" under an MSP license; it is only written into
		// the drill-down link.
		String site = "-1" ;
                if(ServiceDeskUtil.isMSPLicense()){
                    site = "0";
                }
		String baseUrl = "/SoftwareListView.do?site="+site+"&swType=2&swComplianceType=0&fromSoftwareHome=true&showZeroCount=false&softwareManufacturer=";
        for(int i=0;i< count;i++)
        {
			Long installationsCount = (Long) cvt.getValueAt(i, 1);
			String vendor = (String) cvt.getValueAt(i, 2);
			// Vendors that are null or "-", or have no installations, are skipped. The vendor test
			// comes first, so the installation count is read only for rows with a name.
			if(vendor == null || "-".equals(vendor) || installationsCount.intValue() <=0) {
                            continue;
                        }
			Integer productCount = (Integer) cvt.getValueAt(i, 0);
			if( productCount == null ) {
                            productCount = 0;
                        }
			Long vendorId = (Long) cvt.getValueAt(i, 3);
			pdp = new PieDataProperties();
			pdp.value = installationsCount.toString();
			pdp.label = vendor;
			if("".equals(vendor)) {
                            pdp.link = "/SoftwareListView.do";
                        }
			else {
                            pdp.link = baseUrl+vendorId;
                        }
			if(!"".equals(vendor)) {
                            // Example: a vendor with 40 installations across 3 products gets the
                            // tooltip "VendorA : 40 Installations of 3 software". An empty vendor
                            // name keeps the plain list link and gets no tooltip.
                            pdp.toolTipText = vendor+" : "+installationsCount+" Installations of "+productCount+" software";
                        }
            piePropsList.add(pdp);
		}
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}
	/**
	 * Builds up to four slices, desktops and laptops each unscanned for 7 and for 30 days, in that
	 * order. Each count comes from ComputerMetricAPIUtil with the filter "computer_unscanned". A
	 * slice is added only when its count is above zero, so the list may be empty.
	 */
	private Map getChartDataForWSUnaudited(SDResourceBundle bnd) throws Exception{

        String week = "7";
        String month = "30";
		String fieldName = "module";
		String columnValue = null;
		columnValue = String.valueOf(AssetModuleEntityUtil.getInstance().getID("asset_desktop"));
		// The link searches the failed list view by module id; the day count is appended as
		// viewName, so each slice opens the matching period.
		String baseUrl = "/ui/load_list?module=asset_assets&entity=failed_list_view&input_data="+IAMEncoder.encodeURL("{\"list_info\":{\"search_criteria\":{\"field\":\""+fieldName+"\",\"condition\":\"is\",\"value\":\""+columnValue+"\"}}}")+"&viewName=";
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
		PieDataProperties pieProp = new PieDataProperties();
		JSONObject assetFilterBy = new JSONObject();
		assetFilterBy.put("name","computer_unscanned");
		assetFilterBy.put("days",week);
		// assetFilterBy is one shared object: "days" is overwritten before each call, so each
		// count uses the period set just before it.
		Integer wsCount = ComputerMetricAPIUtil.getInstance().getTotalCount("asset_desktop",assetFilterBy);
		if(wsCount > 0){
                // The bundle key is built from the asset kind and the day count, for example
                // "sdp.inventory.assethome.wsunaudit.desktop7".
                pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.desktop"+week);
				pieProp.value = ""+wsCount;
				pieProp.link = baseUrl + week;
				piePropsList.add(pieProp);
		}
		// A fresh slice object is made before each block, so a slice already added to the list is
		// never changed by the next one.
		pieProp = new PieDataProperties();
		assetFilterBy.put("days",month);
		wsCount = ComputerMetricAPIUtil.getInstance().getTotalCount("asset_desktop",assetFilterBy);
		if( wsCount > 0){
			pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.desktop"+month);
                    pieProp.value = ""+wsCount;
                    pieProp.link = baseUrl + month;
                    piePropsList.add(pieProp);
                }

		// The link is rebuilt with the laptop module id; the desktop link above is no longer used.
		columnValue = String.valueOf(AssetModuleEntityUtil.getInstance().getID("asset_laptop"));
		baseUrl = "/ui/load_list?module=asset_assets&entity=failed_list_view&input_data="+IAMEncoder.encodeURL("{\"list_info\":{\"search_criteria\":{\"field\":\""+fieldName+"\",\"condition\":\"is\",\"value\":\""+columnValue+"\"}}}")+"&viewName=";
		pieProp = new PieDataProperties();
		assetFilterBy.put("days",week);
		wsCount = ComputerMetricAPIUtil.getInstance().getTotalCount("asset_laptop",assetFilterBy);
		if(wsCount > 0)
        {
		  pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.laptop"+week);
          pieProp.value = ""+wsCount;
          pieProp.link = baseUrl + week;
          piePropsList.add(pieProp);
        }

		pieProp = new PieDataProperties();
		assetFilterBy.put("days",month);
		wsCount = ComputerMetricAPIUtil.getInstance().getTotalCount("asset_laptop",assetFilterBy);
		if(wsCount > 0)
		{
                    pieProp.label = bnd.getString("sdp.inventory.assethome.wsunaudit.laptop"+month);
				pieProp.value = ""+wsCount;
				pieProp.link = baseUrl + month;
				piePropsList.add(pieProp);
        }
		Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", piePropsList);
        return chartProperties;
	}

	private Map getChartDataForMicrosoftCompliance(SDResourceBundle bnd) throws Exception
	{
		// The manufacturer id is looked up by name and used both for the dataset and in the
		// drill-down link.
		Long swManufacturerId = SoftwareUtil.getInstance().getSoftwareManufacturerId("Microsoft Corporation");
		String baseUrl = "/SoftwareListView.do?softwareManufacturer="+swManufacturerId+"&site=-1&swType=2&fromSoftwareHome=true&showZeroCount=false&swComplianceType=";
		return getSoftwareComplianceChartData(swManufacturerId, baseUrl);
	}

	private Map getChartDataForAllSWCompliance(SDResourceBundle bnd) throws Exception 
	{
		// Uses -1 as the manufacturer id in the link and passes null to the shared builder.
		String baseUrl = "/SoftwareListView.do?softwareManufacturer=-1&site=-1&swType=2&fromSoftwareHome=true&showZeroCount=false&swComplianceType=";
		return getSoftwareComplianceChartData(null,baseUrl);
	}

	/**
	 * Makes one slice per compliance type in the SoftwareUtil dataset. Each slice takes its value
	 * from the dataset entry, its color from getColor and its link from the type id that
	 * CommonAssetUtil gives. Slice order follows the HashMap's key iteration, which is not sorted.
	 */
	private Map getSoftwareComplianceChartData(Long swManufacturerId,String baseUrl) throws Exception
	{
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
		PieDataProperties pieProp = null;
        HashMap dataset = SoftwareUtil.getInstance().getPieDataset(null,swManufacturerId);
		Set<String> complianceNameList = dataset.keySet();
		for (String complianceType : complianceNameList ) 
		{
			pieProp = new PieDataProperties();
                        // Adding the slice before filling it is harmless, because the list holds a
                        // reference to the same object.
                        piePropsList.add(pieProp);
			pieProp.value = dataset.get(complianceType).toString();
			pieProp.color = getColor(complianceType);
			pieProp.label = complianceType;
			pieProp.link = baseUrl+CommonAssetUtil.getInstance().getSWComplianceTypeId(complianceType);
		}
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", piePropsList);
        return chartProperties;
	}

	/**
	 * Reads columns 0 = under-licensed count (Integer, null read as 0), 1 = manufacturer name and
	 * 2 = manufacturer id, from the five-row query. Every row becomes a slice; blank names are not
	 * filtered out here.
	 */
	private Map getChartDataForSWVendorsByNonCompliance(SDResourceBundle bnd) throws Exception 
	{
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
                PieDataProperties pdp = null;
                SelectQueryImpl sql = AssetDashboardUtil.getInstance().getQueryForSWVendorsByNonCompliance(false);
                CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
                long count = cvt.getEndIndex();
				String site = "-1";
                if(ServiceDeskUtil.isMSPLicense()){
                    site = "0";
                }
                String baseUrl = "/SoftwareListView.do?site="+site+"&swType=2&swComplianceType=2&fromSoftwareHome=true&showZeroCount=false&softwareManufacturer=";
                for(int i=0;i< count;i++)
                {
                    Integer underLicensedCount = (Integer)cvt.getValueAt(i, 0);
                    if(underLicensedCount == null) {
                        underLicensedCount = 0;
                    }
                    String manufacturerName = (String)cvt.getValueAt(i, 1);
                    Long manufacturerId = (Long) cvt.getValueAt(i, 2);
                    pdp = new PieDataProperties();
                    pdp.value = underLicensedCount.toString();
                    pdp.label = manufacturerName;
                    // Fixed orange, the same color initColorMap gives "Under Licensed".
                    pdp.color = "#FF6633";
                    if("".equals(manufacturerName)) {
                        pdp.link = "/SoftwareListView.do";
                    }
                    else {
                        pdp.link = baseUrl+manufacturerId;
                    }
                    // Only named manufacturers get a tooltip; an empty name also gets the plain
                    // list link instead of a filtered one.
                    if(!"".equals(manufacturerName)){
                        // Any &#39; entity in the bundle text is turned back into an apostrophe
                        // before the count is appended.
                        pdp.toolTipText = bnd.getString("sdp.asset.software.underlicensed").replaceAll("&#39;", "'")+" = "+underLicensedCount;
                    }
                    piePropsList.add(pdp);
                }
                Map chartProperties = new LinkedHashMap();
                chartProperties.put("pieDataProperties", piePropsList);
                return chartProperties;
	}
        /**
         * One slice per category row from the five-row query. Column 0 is the distinct software
         * count (null read as 0) and column 1 the category name.
         */
        private Map getChartDataForSWByCategory(SDResourceBundle bnd) throws Exception 
	{
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
		PieDataProperties pdp = null;
                SelectQueryImpl sql = AssetDashboardUtil.getInstance().getQueryForSWByCategory(false);
                CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
                long count = cvt.getEndIndex();
                String baseUrl = "/SoftwareListView.do?softwareManufacturer=-1&site=-1&swType=2&swComplianceType=0&fromSoftwareHome=true&showZeroCount=false&SC-SoftwareCategory-SOFTWARECATEGORY=";
                
                for(int i=0; i < count; i++){
                    Integer productCount = (Integer)cvt.getValueAt(i, 0);
                    if(productCount == null) {
                        productCount = 0;
                    }
                    String swCategory = (String)cvt.getValueAt(i, 1);
                    // Null, "-" and empty category names are relabelled with the localized "none"
                    // text rather than skipped.
                    if(swCategory == null || swCategory.equals("-") || swCategory.equals("")){
                        swCategory = bnd.getString("sdp.requests.dc.copy.none");
                    }
                    pdp = new PieDataProperties();
                    pdp.value = productCount.toString();
                    pdp.label = swCategory;
                    // The link appends the label text as it stands, so a relabelled blank category
                    // links with the localized "none" text as its filter value.
                    pdp.link = baseUrl + swCategory;
                    piePropsList.add(pdp);
                }
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}
	/**
	 * Reads columns 0 = rarely-used count, 1 = software name and 2 = software id from the five-row
	 * query. Rows with no name, a "-" name, or a count of zero or less are skipped.
	 */
	private Map getChartDataForSWRarelyUsed(SDResourceBundle bnd) throws Exception 
	{
		ArrayList<PieDataProperties> piePropsList = new ArrayList<PieDataProperties>();
		PieDataProperties pdp = null;
		SelectQueryImpl sql = AssetDashboardUtil.getInstance().getQueryForSWRarelyUsed(false);
		CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sql);
		long count = cvt.getEndIndex();
		String baseUrl = "/SWWorkstationListView.do?criteria=";
        for(int i=0;i< count;i++)
        {
            Integer rarelyUsedCount = (Integer) cvt.getValueAt(i, 0);
            if(rarelyUsedCount == null) {
                  rarelyUsedCount = 0;
            }
            String softwareName = (String) cvt.getValueAt(i, 1);
            if(softwareName == null || "-".equals(softwareName) || rarelyUsedCount <=0 ) {
                continue;
            }
            Long swId = (Long) cvt.getValueAt(i, 2);
            pdp = new PieDataProperties();
            pdp.value = rarelyUsedCount.toString();
            pdp.label = softwareName;
            pdp.link = baseUrl+swId;
            // Example: a product rarely used in 4 installations gets "Editor rarely used in 4
            // installation(s)" as its tooltip.
            pdp.toolTipText = softwareName+" rarely used in "+rarelyUsedCount+" installation(s)";
            piePropsList.add(pdp);
		}
		Map chartProperties = new LinkedHashMap();
		chartProperties.put("pieDataProperties", piePropsList);
		return chartProperties;
	}
	/**
	 * Labels missing from the map get "#33FF33", which is not the green stored in the map
	 * ("#33CC33").
	 */
	private String getColor(String key)
	{
		String colorCode = categoryVsColorMap.get(key);
		if(colorCode == null)
		{
			colorCode = "#33FF33"; // Green
		}
		return colorCode;
	}
	
	/**
	 * The constant names are the accepted widgetName values of getChartDataForWidget. Each
	 * constant forwards to one private builder on the singleton. Only WSByProcessorType passes
	 * isViewAllData on; the others ignore it.
	 */
	private enum WidgetDataFetcher {
		
		WSByProcessorType {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq,boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataMapForWSByProcessorType(bnd,isViewAllData);
			}
		},
		WSUnaudited {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq,boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForWSUnaudited(bnd);
			}
		},
		SWVendorsByVolume {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd,boolean linkingReq,boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWVendorsByVolume(bnd);
			}
		},
		MicrosoftCompliance {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForMicrosoftCompliance(bnd);
			}
		},
		AllSWCompliance {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForAllSWCompliance(bnd);
			}
		},
		SWVendorNC {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWVendorsByNonCompliance(bnd);
			}
		},
		SWByCategory {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWByCategory(bnd);
			}
		},
		SWRarelyUsed {
			@Override
			Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq, boolean isViewAllData) throws Exception {
				return AssetDashboardUtil.getInstance().getChartDataForSWRarelyUsed(bnd);
			}
		};
		
		/**
		 * Each constant must return the slice map for its widget. Exceptions pass up to
		 * getChartDataForWidget, which catches only IllegalArgumentException.
		 */
		abstract Map getChartDataInMap(SDResourceBundle bnd, boolean linkingReq,boolean isViewAllData) throws Exception;
	}
}
