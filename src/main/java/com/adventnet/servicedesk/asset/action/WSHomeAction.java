/*
 * Prepares the inventory home page: it records the user's tab, fills request attributes with
 * workstation scan counts and the last scan time, then either redirects to an asset list or
 * forwards to a view. The counts come from private query builders that share one pattern: a count
 * over SystemInfo left-joined to Resources and ResourceState, narrowed by state or ownership and,
 * under restricted access, by the user's sites. Outside IT-helpdesk mode a saved personalization
 * or the first product type picks the asset type to redirect to. A failure along the way is logged
 * and reported, and the request falls back to a forward.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.WSListViewForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityDefinitionDO;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ComputerMetricAPIUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WSHomeAction {

    Logger logger = Logger.getLogger(WSHomeAction.class.getName());

    /**
     * Returns a redirect to the asset list when an asset type can be chosen; otherwise forwards to
     * remoteAssetView when AssetUtil.isRemote is set, or to success. Because fetchScanSummary runs
     * inside the try, a failed count query also skips the redirect and lands on a forward with a
     * failure message.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.inventory"));

        WSListViewForm f = (WSListViewForm) form;
        // Remembers Asset as the current tab for this logged-in user in the shared userTabMap.
        ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Asset");
        try {
            fetchScanSummary(request);
            if (!MDHSettings.getInstance().isITHelpdesk()) {
                String personalizedKey = "assets_current_url";
                String path = "";
                ActionForward af = mapping.findForward("AssetListView");
                // A stored personalization takes precedence: its type value is used as the type id
                // without consulting product types.
                JSONObject jObj = PersonalizationUtil.getInstance().getPersonalization(personalizedKey);
                String typeID = null;
                if (jObj != null) {
                    typeID = jObj.getString("type");
                } else {
                    // With no personalization, the first Non-IT asset type in key order is tried,
                    // then the first component type.
                    TreeMap ht_NonItasset = AssetUtil.getInstance().getProductTypes("Non-IT", "Asset");
                    if (!ht_NonItasset.isEmpty()) {
                        Map.Entry ent = ht_NonItasset.firstEntry();
                        path += ent.getValue();
                        // The entry value is a query string. For a value such as
                        // x?TypeID=7&Type=Printer&isFirst=true, the splits give typeID 7 and s
                        // Printer. A value without TypeID= makes index 1 out of range, which the
                        // outer catch turns into a failure message.
                        typeID = path.split("TypeID=")[1].split("&Type")[0];
                        String s = path.split("Type=")[1].split("&isFirst")[0];
                    } else {
                        TreeMap ht_AssetComp = AssetUtil.getInstance().getProductTypes(null, "Component");
                        if (!ht_AssetComp.isEmpty()) {
                            Map.Entry ent = ht_AssetComp.firstEntry();
                            path += ent.getValue();
                            typeID = path.split("TypeID=")[1].split("&Type")[0];
                            String s = path.split("Type=")[1].split("&isFirst")[0];
                        }
                    }
                }
                // path is rebuilt from scratch here, so the product-type URL read above only
                // supplies the id.
                path = "/Assets.do?module=asset_assets&mode=get&TypeID=";
                // A non-numeric id makes Long.valueOf throw NumberFormatException and ends in the
                // catch. An id that is null, or that is not a visible product, is replaced by the
                // first component id.
                if(typeID != null && AssetApiUtil.getInstance().isVisibleProduct(Long.valueOf(typeID))){
                    path += typeID ;
                }else{
                    typeID = AssetApiUtil.getInstance().getFirstComponentID();
                    if(typeID == null) {
                        // No component exists either, so the page is shown without redirecting.
                        return mapping.findForward("success");
                    }else{
                        path += typeID ;
                    }
                }
                if(!"".equals(path)) {
                    af = new ActionForward(path);
                    af.setRedirect(true);
                    return af;
                }
            }
        } catch (Exception e) {
            String message = "Problem while fetching software graphs";
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        }
        if (AssetUtil.isRemote) {
            return mapping.findForward("remoteAssetView");
        }
        return mapping.findForward("success");
    }

    /**
     * Publishes the scan summary as request attributes for the home page; the UEM time is set only
     * when UEMScheduleScanUtil returns one. Any query failure propagates to the caller.
     */
    public void fetchScanSummary(HttpServletRequest request) throws Exception {
        Integer failedWSCount=ComputerMetricAPIUtil.getInstance().getTotalCount(new JSONObject().put("name","computer_failed_scan"));
        request.setAttribute("FailedWSCount", failedWSCount);

        long wsInStore = workstationsInStore();
        request.setAttribute("WSInStore", new Long(wsInStore));
        
        long unassignedWS = getUnAssignedWorkStations();
        request.setAttribute("unassignedWS", new Long(unassignedWS));

		Integer wsScannedSuccessfully = ComputerMetricAPIUtil.getInstance().getComputerInventoriedTotalCount();

        request.setAttribute("WSScannedSuccessfully", wsScannedSuccessfully);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID").count());
        // Site tables and criteria are added before the Disposed filter, so the filter below has
        // to combine with whatever criteria they set.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "SystemInfo");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }

        sql.addJoin(new Join("SystemInfo", "Resources", new String[]{"WORKSTATIONID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN));
        // Reading the current criteria back and ANDing keeps a site restriction in place; calling
        // setCriteria with only the Disposed filter would replace it.
        Criteria existingCriteria = sql.getCriteria();
        Criteria notDisposedCriteria = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "Disposed", QueryConstants.NOT_EQUAL);
        existingCriteria = existingCriteria == null ? notDisposedCriteria : existingCriteria.and(notDisposedCriteria);
        sql.setCriteria(existingCriteria);

        long allWSCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sql, 1);
        // Zero workstations becomes -1 so the percentage below never divides by zero; AllWSCount
        // then carries -1 to the page.
        if(allWSCount == 0)
        {
            allWSCount = -1;
        }
        request.setAttribute("AllWSCount", new Long(allWSCount));
        
        // Integer division truncates: 37 scanned of 120 gives 3700 / 120 = 30. With AllWSCount at
        // -1 the result is the negated product, which is 0 when nothing was scanned.
        long percentageScanned = ((wsScannedSuccessfully)*100)/(allWSCount);
        request.setAttribute("PercentageScanned", new Long(percentageScanned));

        String time = getLastScanTime();
        request.setAttribute("LastScannedTime", time);
        String uemNextScanTime = UEMScheduleScanUtil.getLastScannedTimeUEM();
        if(uemNextScanTime != null){
            request.setAttribute("LastScannedTimeUEM", uemNextScanTime);
        }
    }

    /**
     * Returns the first matching Task_Input row's SCHEDULE_TIME, formatted for the current user by
     * ServiceDeskUtil.getTimeAsString. Returns null when no row matches or when the time is null.
     */
    private String getLastScanTime() throws Exception {
        String time = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Schedule"));

        String[] scheduleId = new String[]{"SCHEDULE_ID"};
        Join scheduleJoin = new Join("Schedule", "Task_Input", scheduleId, scheduleId, Join.INNER_JOIN);
        sql.addJoin(scheduleJoin);

        Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkstationSchedule", QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkStationCalendarSchedule", QueryConstants.EQUAL));
        // The chained calls yield (either schedule name) AND ADMIN_STATUS 3. The inner join drops
        // schedules that have no Task_Input row.
        criteria = criteria.and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), new Integer(3), QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));

        DataObject scheduleDO = DataAccessUtil.getInstance().get(sql);
        if (scheduleDO.containsTable("Task_Input")) {
            // Only the first row is used, even when both schedules match.
            Row taskInputRow = scheduleDO.getFirstRow("Task_Input");
            Date date = (Date) taskInputRow.get("SCHEDULE_TIME");
            SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, yyyy 'at' hh:mm aaa", Locale.US);
            if (date != null) {
                time = format.format(date);
                long timeInLong = 0;
                timeInLong = (date).getTime();
                // This result replaces the SimpleDateFormat string; N/A is the fallback passed to
                // getTimeAsString.
                time = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(timeInLong), "N/A");
            }
        }
        return time;
    }

    /**
     * Counts SystemInfo workstations whose Resources row is in the state described as In Store.
     * Unlike fetchScanSummary, the state filter is set before the site restriction is added.
     */
    private long workstationsInStore() throws Exception {
        long wsCount = 0;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));

        String[] resourceId = new String[]{"RESOURCEID"};
        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join systemInfoJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
        sql.addJoin(systemInfoJoin);

        String[] resourceStateId = new String[]{"RESOURCESTATEID"};
        Join resourceJoin = new Join("Resources", "ResourceState", resourceStateId, resourceStateId, Join.LEFT_JOIN);
        sql.addJoin(resourceJoin);
        sql.setCriteria(new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "In Store", QueryConstants.EQUAL));

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID").count());
        wsCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sql, 1);
        return wsCount;
    }

    /**
     * Counts workstations that have no ResourceOwner row, are not in a disposed or expired state,
     * and belong to the asset_workstation entity hierarchy. Under restricted access the count is
     * also limited to the user's sites.
     */
    private long getUnAssignedWorkStations() throws Exception {
        long wsCount = 0;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));

        String[] resourceId = new String[]{"RESOURCEID"};
        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join systemInfoJoin = new Join("SystemInfo", "Resources", workstationId, resourceId, Join.LEFT_JOIN);
        sql.addJoin(systemInfoJoin);
        
        String[] resourceId1 = new String[]{"RESOURCEID"};
        Join join = new Join("SystemInfo", "ResourceOwner", workstationId, resourceId1, Join.LEFT_JOIN);
        sql.addJoin(join);
        
        String[] baseTableColumns1 = {"ENTITY_ID"};
        String[] referencedTableColumns1 = {"ENTITY_ID"};
        Join join_as_asEntity = new Join("Resources", "EntityDefinition", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
        sql.addJoin(join_as_asEntity);
        
        String[] baseTableColumns = {"RESOURCESTATEID"};
        String[] referencedTableColumns = {"RESOURCESTATEID"};
        Join join_as_asState = new Join("Resources", "ResourceState", baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
        sql.addJoin(join_as_asState);

		// With ResourceOwner left-joined, a null RESOURCEID marks a workstation that has no owner
		// row.
		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), null, QueryConstants.EQUAL);
		ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"),
				expiredAndDisposedStates.toArray(), QueryConstants.NOT_IN));
		// Limits the count to the entity ids that AssetModuleEntityUtil returns for the
		// asset_workstation hierarchy.
		criteria = criteria.and(AssetEntityDefinitionDO.getInstance()
				.getCriteria(AssetModuleEntityUtil.getInstance().getHierarchyIds("asset_workstation")));
        sql.setCriteria(criteria);

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteTables(sql, "RESOURCEID", "Resources");
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID").count());
        wsCount = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sql, 1);
        return wsCount;
    }


    /**
     * Deletes each file directly in dirPath whose name contains fileName anywhere, not only as a
     * prefix. A dirPath that is not a readable directory makes listFiles return null. The
     * resulting exception is caught and printed, so callers see no error.
     */
    public void deleteFiles(String dirPath,String fileName){
        try{
            File file = new File(dirPath);
            File[] files = file.listFiles();
            for(int i=0;i<files.length;i++){
                File completefile = files[i];
                String newFileName = completefile.getName();
                if(newFileName.indexOf(fileName)>=0){
                    completefile.delete();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
