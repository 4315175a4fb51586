/*
 * Serves the asset home page and the asset summary graph. A request whose "requiredGraph" is
 * "AssetSummary" is checked for the ViewInventoryWS role and handed to the asset summary utility.
 * Any other request gets the dashboard widget list and its saved layout, packed into request
 * attributes for the "success" view. Two private helpers build asset counts per component type and
 * the latest scan time. Both pass their results to the view through request attributes.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetSummaryUtil;
import com.calvodex.sdpod.v3api.utils.ComputerMetricAPIUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHomePageAction {
    Logger logger = Logger.getLogger(AssetHomePageAction.class.getName());
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Only asset builds label the tab as Home; in other builds tabName is left unset.
    	if(ServiceDeskUtil.getInstance().isAssetBuild())
    	{
    		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
    	}
    	String graphName = request.getParameter("requiredGraph");
        // Summary graph requests return from this branch and never reach the dashboard setup
        // below.
        if(graphName!=null && "AssetSummary".equals(graphName)){
           if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))
           {
        	   // A user without ViewInventoryWS gets a 401 with a localized access-denied message,
        	   // and the mapping's forward for null is returned, so no graph data is computed.
        	   response.sendError(HttpServletResponse.SC_UNAUTHORIZED,new SDResourceBundle(request).getString("sdp.robo.messages.accessdenied"));
                    return mapping.findForward(null);
           }
           boolean loadGraphInDialog = false;
           String forward = "requiredGraph";
           // Any "frame" value, even an empty one, selects the dialog forward, and the same flag
           // tells the summary utility to fill the data for the dialog.
           if(request.getParameter("frame") !=null){
              loadGraphInDialog = true;
              forward = "graphInDialog"; 
           }
           AssetSummaryUtil.getInstance().populateAssetSummaryData(request,loadGraphInDialog);
           return  mapping.findForward(forward);
        }
    	String viewType = request.getParameter("viewType");
		// A missing viewType defaults to "Global" and is then stored, so the view always finds a
		// value.
		if(viewType == null){
			viewType = "Global";
		}
		request.setAttribute("viewType",viewType);

		// For remote asset scanning, the workstation home action adds its scan summary to the
		// request before the widgets are built.
		if (AssetUtil.isRemote) {
			WSHomeAction WSHomeActionobject = new WSHomeAction();
			WSHomeActionobject.fetchScanSummary(request);
		}

		JSONObject completeDetailsJson = new JSONObject();

		Long accountId = AuthenticationUtil.getAccountID();

		// Default widgets for the current account and the asset report widgets are wrapped as JSON
		// arrays in a single object, which the page reads as "widgetdetails".
		List<JSONObject> allWidgets = DashBoardUtil.getInstance().getDefaultWidgetDetailsForAsset(request,accountId,null);
		ArrayList reportWidgets = WidgetUtil.getInstance().getWidgetsForAssets(true);

		completeDetailsJson.put("default_widgets", new JSONArray(allWidgets));
		completeDetailsJson.put("custom_report", new JSONArray(reportWidgets));
		completeDetailsJson.put("viewname", "assetHome");
		request.setAttribute("PublishBaseUrl", "/DashBoard.do?action=saveConfig");
		request.setAttribute("widgetdetails", completeDetailsJson);

		// Request and change report flags are fixed to false on this page.
		request.setAttribute("hasRequestModuleReports", false);
		request.setAttribute("hasChangeModuleReports", false);

		// The saved widget sizes are looked up under "assetHome", the same key stored as
		// "viewname" above.
		String widgetDimensionJSONString = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON("assetHome");
		request.setAttribute("widgetconfig", widgetDimensionJSONString);
	   
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
        return mapping.findForward("success");
    }
	
	/**
	 * Counts distinct non-disposed assets for each active component type, joining ComponentType to
	 * its resource type, category, definitions, resources and resource states. Rows come back
	 * largest count first and are split into IT and non-IT tables, shortened unless shown in the
	 * dialog.
	 */
	private void addAssetSummary(HttpServletRequest request, boolean loadGraphInDialog) throws Exception {
		try {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType") );	
			String[] resourceTypeId = {"RESOURCETYPEID"};
			Join join_resourceType = new Join("ComponentType","ResourceType",resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_resourceType);

			String[] resourceCategoryId = {"RESOURCECATEGORYID"};
			Join join_resourceCategory = new Join("ComponentType","ResourceCategory",resourceCategoryId, resourceCategoryId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_resourceCategory);

			String[] compTypeId = {"COMPONENTTYPEID"};
			Join join_compType = new Join("ComponentType","ComponentDefinition",compTypeId, compTypeId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_compType);	

			String[] componentId = {"COMPONENTID"};
			Join join_CompDef = new Join("ComponentDefinition","Resources",componentId, componentId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_CompDef);	
			
			Join join_resourceState = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN);
			sqImpl.addJoin(join_resourceState);
		
			// Category, name and id are selected through MAX so they can appear next to a GROUP BY
			// on the type name alone. Each one is aliased back to its plain column name.
			Column resCol = Column.getColumn("ResourceCategory", "CATEGORY").maximum();
			resCol.setColumnName("CATEGORY");
			resCol.setColumnAlias("CATEGORY");
			resCol.setTableAlias("ResourceCategory");
			sqImpl.addSelectColumn(resCol);
			
			Column compCol = Column.getColumn("ComponentType", "COMPONENTTYPENAME").maximum();
			compCol.setColumnName("COMPONENTTYPENAME");
			compCol.setColumnAlias("COMPONENTTYPENAME");
			compCol.setTableAlias("ComponentType");
			sqImpl.addSelectColumn(compCol);

			Column compIdCol = Column.getColumn("ComponentType", "COMPONENTTYPEID").maximum();
			compIdCol.setColumnName("COMPONENTTYPEID");
			compIdCol.setColumnAlias("COMPONENTTYPEID");
			compIdCol.setTableAlias("ComponentType");
			sqImpl.addSelectColumn(compIdCol);
			
			// Applying distinct and then count gives COUNT(DISTINCT RESOURCEID) per type. The
			// descending sort on it puts the biggest types first, and the "Others" folding below
			// relies on that order.
			Column c = Column.getColumn("Resources", "RESOURCEID");
			c = c.distinct();
			c = c.count();		
			c.setColumnName("Count");
			c.setColumnAlias("Count");
			c.setTableAlias("Resources");
			sqImpl.addSelectColumn(c);
	  		sqImpl.addSortColumn(new SortColumn(c, false));
			
			Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "INACTIVE"),false, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"),"Disposed",QueryConstants.NOT_LIKE));
			sqImpl.setCriteria(criteria);

              // For restricted users, site tables joined on Resources.RESOURCEID and criteria for
              // the current user limit the counts to that user's sites.
              if(ServiceDeskUtil.getInstance().isRestrictedAccess())
              {
                 ServiceDeskUtil.getInstance().addSiteTables(sqImpl,"RESOURCEID","Resources");
                 ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
              }
		
			List list = new ArrayList(2);
			list.add(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
			GroupByClause gbc = new GroupByClause(list); 
			sqImpl.setGroupByClause(gbc);
		
	    		Range range = new Range(1, 0);
			sqImpl.setRange(range);

			// The table model's rows are HashMaps keyed by the Column objects, so the same resCol,
			// compCol, compIdCol and c instances are used as keys in the loop.
			CVTableModel cvModel = AssetSelectQueryUtil.getInstance().getCVModel(sqImpl);
		
			int rowCount = cvModel.getRowCount();
			Hashtable itAssets = new Hashtable();
			Hashtable nonItAssets = new Hashtable();
			int overallAssetCount = 0;
			int itOthers = 0;
			int nonItOthers = 0;
			for(int i=0; i<rowCount; i++) {
				
				HashMap row = cvModel.getRow(i);
				String category = new String();
				String componentType = new String();
				Long componentTypeId = 0L;
				category = (String)row.get(resCol);
				componentType = (String)row.get(compCol);
				componentTypeId = (Long)row.get(compIdCol);
				int installedCount = ((Integer)row.get(c)).intValue();
				Hashtable countHash = new Hashtable();
				// Outside the dialog, an IT helpdesk gives printers, routers, computers and
				// servers (matched by their edited names) their own itAssets entries. Other IT
				// types add into one Integer under "Others", and non-IT types go to nonItAssets.
				if(!loadGraphInDialog) {
					if(MDHSettings.getInstance().isITHelpdesk())
					{
						if(componentType.equals(AssetUtil.getInstance().getEditedProductType("Printer")) || 
							componentType.equals(AssetUtil.getInstance().getEditedProductType("Router")) ||
							componentType.equals(AssetUtil.getInstance().getEditedProductType("Computer")) || 
							componentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
							countHash.put("InstallationCount", new Integer(installedCount));
							countHash.put("ComponentTypeId",componentTypeId);
							itAssets.put(componentType, countHash);
						}
						else {
							if(category.equals("IT") ) {
								itOthers +=installedCount;
								itAssets.put("Others", new Integer(itOthers));
							}
							else {
								// Once nonItAssets holds more than three keys, later types fold
								// into "Others". With sorted counts 50, 40, 30, 20, 10 and 5, the
								// first four get their own entries. Others then holds 10, and then
								// 15 with InstallationCount 5. Here "Others" is a Hashtable, while
								// in itAssets it is a plain Integer.
								if(nonItAssets.size() > 3) {
									nonItOthers +=installedCount;
									countHash.put("InstallationCount", new Integer(installedCount));
									countHash.put("Others", new Integer(nonItOthers));
									nonItAssets.put("Others", countHash);
								}
								else {
									countHash.put("InstallationCount", new Integer(installedCount));
									countHash.put("ComponentTypeId",componentTypeId);
									nonItAssets.put(componentType, countHash);
								}
							}
						}
					}
					else
					{
						if(nonItAssets.size() > 3)
						{
							nonItOthers +=installedCount;
							countHash.put("InstallationCount", new Integer(installedCount));
							countHash.put("Others", new Integer(nonItOthers));
							nonItAssets.put("Others",countHash);
						}
						else
						{
							countHash.put("InstallationCount", new Integer(installedCount));
							countHash.put("ComponentTypeId",componentTypeId);
							nonItAssets.put(componentType, countHash);
						}
					}
				}
				else{
					// In the dialog nothing is folded, so every type gets its own entry. The split
					// on category "IT" happens only in an IT helpdesk.
					if(MDHSettings.getInstance().isITHelpdesk())
					{
						//But displaying everything in the view all page
						if(category.equals("IT") ) {
							countHash.put("InstallationCount", new Integer(installedCount));
							countHash.put("ComponentTypeId",componentTypeId);
							itAssets.put(componentType, countHash);
						}
						else {
							countHash.put("InstallationCount", new Integer(installedCount));
							countHash.put("ComponentTypeId",componentTypeId);
							nonItAssets.put(componentType, countHash);
						}
					}
					else
					{
						countHash.put("InstallationCount", new Integer(installedCount));
						countHash.put("ComponentTypeId",componentTypeId);
						nonItAssets.put(componentType, countHash);
					}
				}
				// The total includes every row, including those folded into "Others".
				overallAssetCount += installedCount;
			}
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("ITAssets", itAssets);
			request.setAttribute("Non-ITAssets", nonItAssets);
			request.setAttribute("AssetsCount", overallAssetCount);
			request.setAttribute("FailedWSCount",ComputerMetricAPIUtil.getInstance().getTotalCount(new JSONObject().put("name","computer_failed_scan")));
			 request.setAttribute("LastScannedTime", getLastScannedTime());
		     // The UEM time is set only when it is not null, so the view must treat this attribute
		     // as optional.
		     String uemNextScanTime = UEMScheduleScanUtil.getLastScannedTimeUEM();
			 if(uemNextScanTime != null) {
			     request.setAttribute("LastScannedTimeUEM", uemNextScanTime);
			 }

			request.setAttribute("AssetSummary", "true");
			request.setAttribute("firstChartTitle", bnd.getString("sdp.inventory.lhsViews.asset"));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the latest of three times in epoch milliseconds: the newest domain discovery, the
	 * newest network discovery and the latest workstation schedule start. The result is formatted
	 * for the current user, or null when all three are zero or missing.
	 */
	private String getLastScannedTime() throws Exception {
		String lastScanTime = null;
		long domainScanTimeValue = 0l;
		long networkScanTimeValue = 0l;

		SelectQueryImpl sqImpl;
		Column c;
		DataObject scanDO;
		sqImpl = new SelectQueryImpl(Table.getTable("DomainInfo"));
		c = Column.getColumn("DomainInfo", "LASTDISCOVEREDTIME");
		sqImpl.addSortColumn(new SortColumn(c, false));
		sqImpl.setRange(new Range(0,1));
		sqImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));

		// The DomainInfo result is cached under "DOMAININFO_DO" with the DomainInfo table name, so
		// the query above runs only when the cache misses. Its descending sort with a one-row
		// range keeps the newest row.
		scanDO = (DataObject) CacheUtil.getFromCache("DOMAININFO_DO");
		if (scanDO == null) {
			scanDO = DataAccessUtil.getInstance().get(sqImpl);
			ArrayList tableNames = new ArrayList();
			tableNames.add("DomainInfo");
			CacheUtil.addToCache("DOMAININFO_DO", scanDO, tableNames);
		}
		if (scanDO.containsTable("DomainInfo")) {
			Row domainInfoRow = scanDO.getFirstRow("DomainInfo");
			Long domainScanTime = (Long) domainInfoRow.get("LASTDISCOVEREDTIME");
			if (domainScanTime != null) {
				domainScanTimeValue = domainScanTime.longValue();
			}		
		}

		sqImpl = new SelectQueryImpl(Table.getTable("DiscoveryConfiguration"));
		c = Column.getColumn("DiscoveryConfiguration", "LASTDISCOVEREDTIME");
		sqImpl.addSortColumn(new SortColumn(c, false));
		sqImpl.setRange(new Range(0,1));
		sqImpl.addSelectColumn(Column.getColumn("DiscoveryConfiguration", "*"));

		// DiscoveryConfiguration is queried on every call, with no cache.
		scanDO = DataAccessUtil.getInstance().get(sqImpl);
		if (scanDO.containsTable("DiscoveryConfiguration")) {
			Row networkInfoRow = scanDO.getFirstRow("DiscoveryConfiguration");
			Long networkScanTime = (Long) networkInfoRow.get("LASTDISCOVEREDTIME");
			if (networkScanTime != null) {
				networkScanTimeValue = networkScanTime.longValue();
			}
		}
		sqImpl = new SelectQueryImpl(Table.getTable("Schedule"));

		String[] schedule_Id =  {"SCHEDULE_ID"};
		Join join_schedule = new Join("Schedule","Task_Input",schedule_Id, schedule_Id , Join.LEFT_JOIN);
		sqImpl.addJoin(join_schedule);
		sqImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));

		// Task_Input rows for either workstation schedule name are scanned for the greatest
		// EXECUTION_START_TIME. Rows with a null time are skipped.
		Criteria scheduleCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkstationSchedule", QueryConstants.EQUAL);
		scheduleCriteria = scheduleCriteria.or(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkStationCalendarSchedule", QueryConstants.EQUAL));
		sqImpl.setCriteria(scheduleCriteria);
		DataObject scheduledDO = DataAccessUtil.getInstance().get(sqImpl);
		long scheduledTime = 0l;
		if(scheduledDO.containsTable("Task_Input")) {
			Iterator task_inputRows = scheduledDO.getRows("Task_Input");
			while(task_inputRows.hasNext()) {
				Row task_inputRow = (Row)task_inputRows.next();
				Timestamp execution_Start_time = (Timestamp)task_inputRow.get("EXECUTION_START_TIME");
				if(execution_Start_time != null) {
					long startTime = execution_Start_time.getTime();
					if(startTime > scheduledTime) {
						scheduledTime = startTime;
					}
				}
			}

		}
		
		// With domain 1000, network 2000 and scheduled 1500, the result is 2000. If all three are
		// 0, lastScanTime stays null.
		long lastTimeValue = networkScanTimeValue;
		if (domainScanTimeValue > networkScanTimeValue) {
			lastTimeValue = domainScanTimeValue;
		}
		if (scheduledTime > lastTimeValue) {
			lastTimeValue = scheduledTime;
		}
		if (lastTimeValue != 0) {
			lastScanTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),Long.valueOf(lastTimeValue),"N/A");       
		}
		return lastScanTime;
	}
}
