/*
 * Backs custom widgets: it caches a listing of custom apps with their display locations and
 * connections, decides whether the current user may see an app at a location, cleans up after a
 * custom module is deleted, and proxies widget HTTP calls. getCustomAppDetails builds that listing
 * from the custom_app list API plus the CW_LOCATION and CWConnectionMapping tables. It caches the
 * listing, and getCustomApp, getCustomAppByName, getConnectionDetails and isUserAllowed all read
 * from it. doAjax checks the URL, then runs isUserAllowed, then the domain whitelist, then the
 * connection mapping, and only then invokes the URL. The static modules map, filled when the
 * singleton is built, links location prefixes to the modules whose enablement isUserAllowed
 * checks.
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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.connection.action.InvokeAction;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomWidgetUtil {

    private static final Logger logger = Logger.getLogger(CustomWidgetUtil.class.getName());

    /**
     * Keys are the first two dot-separated parts of a location, such as "change.detail"; values
     * are module names passed to isModuleEnabled.
     */
    private static final HashMap<String, String> modules = new HashMap();

    /**
     * Built eagerly, so addModules runs once when the class loads.
     */
    private static final CustomWidgetUtil util = new CustomWidgetUtil();

    public static CustomWidgetUtil getInstance() throws Exception {
        return util;
    }

    CustomWidgetUtil(){
        addModules();
    }

    private void addModules(){
        modules.put("change.detail", "ChangeModule");
        modules.put("release.detail", "ReleaseModule");
        // Under an MSP license this overwrites the earlier entry, so release locations depend on
        // the change module being enabled.
        if(MDHLicense.isMSPLicense()){
            modules.put("release.detail", "ChangeModule");
        }
        modules.put("asset.detail", "Assets");
        modules.put("space_campus.detail", "Space");
    }

    public JSONObject getCustomAppDetails(){
        return getCustomAppDetails(null);
    }

    /**
     * Runs only after a successful DELETE that carries a "module" transient value. It removes the
     * module's ".detail.rightpanel" and ".detail.tab" locations, plus any custom app shown only
     * there. Example: app 7 sits only at "cm_x.detail.tab" and app 8 also sits elsewhere, so only
     * app 7 is removed. If app 7's widget has no other app, the whole widget is deleted.
     */
    public void handleCustomModuleDeletion (EntityEvent event) throws Exception {
        APIRequest request = event.request;
        HashSet<String> module_locs = new HashSet();
        if(request.operation.equals(EntityOperation.DELETE) && request.er.getFinalStatus().equals(MessageType.SUCCESS)){
            String name = (String) request.getTransientValue("module");
            if(name == null){
                return;
            }
            String[] custom_loc = {"rightpanel","tab"};
            Criteria crt = null;
            // crt is used only by the final delete; this query reads every location row joined to
            // its custom app.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CW_LOCATION"));
            sql.addSelectColumn(new Column("CW_LOCATION", "*"));
            for (String loc_type : custom_loc) {
                String loc = name +".detail."+loc_type;
                module_locs.add(loc);
                Criteria subcrt = new Criteria(Column.getColumn("CW_LOCATION", "LOCATION"), loc , QueryConstants.EQUAL);
                if(crt == null){
                    crt = subcrt;
                }
                else{
                    crt = crt.or(subcrt);
                }

            }
            String[] locCols = {"ENTITYID"};
            Join baseTableToRefTableJoin = new Join(Table.getTable("CW_LOCATION"), Table.getTable("CWCustomApp"), locCols, new String[]{"ID"}, Join.INNER_JOIN);
            sql.addJoin(baseTableToRefTableJoin);
            sql.addSelectColumn(Column.getColumn("CWCustomApp", "*"));
            DataObject locMenu = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
            Iterator rowItr =  locMenu.getRows("CW_LOCATION");
            JSONObject loc_map = new JSONObject();
            HashSet <String> customwdg_ids = new HashSet();
            while (rowItr.hasNext()) {
                Row row = (Row) rowItr.next();
                String loc = row.getString("LOCATION");
                // Given the join on ENTITYID to CWCustomApp.ID, this value is a custom app id
                // despite the variable name.
                String widget_id = row.getLong("ENTITYID").toString();
                // A location outside the deleted module keeps the app alive; loc_map records those
                // outside locations per app.
                if(!module_locs.contains(loc)){
                    if(loc_map.has(widget_id)){
                        loc_map.getJSONArray(widget_id).put(row.getString("LOCATION"));
                    }
                    else{
                        loc_map.put(widget_id,new JSONArray().put(loc));
                    }
                }
                else{
                    customwdg_ids.add(widget_id);
                }
            }

            JSONArray appIds = new JSONArray();
            Iterator it = customwdg_ids.iterator();
            while (it.hasNext()){
                String widget_id = (String) it.next();
                // Only apps with no location outside the deleted module are removed.
                if(loc_map.optJSONArray(widget_id) == null){
                    appIds.put(widget_id);
                }
            }

            JSONObject cwdgcount = new JSONObject();
            JSONObject cwdgtocustomapp = new JSONObject();
            JSONArray customwidgetids = new JSONArray();
            if (appIds.length() != 0) {
                Iterator customapp_it = locMenu.getRows("CWCustomApp");

                while (customapp_it.hasNext()) {
                    Row row = (Row) customapp_it.next();
                    String custom_widgetid = row.getLong("ENTITYID").toString();
                    // cwdgcount counts custom apps per custom widget, and cwdgtocustomapp maps
                    // each app id to its widget id.
                    if (cwdgcount.has(custom_widgetid)) {
                        cwdgcount.put(custom_widgetid, cwdgcount.getInt(custom_widgetid) + 1);
                    } else {
                        cwdgcount.put(custom_widgetid, 1);
                    }
                    cwdgtocustomapp.put(row.getLong("ID").toString(), custom_widgetid);
                }
                int n = appIds.length();
                for (int i = 0; i < n; i++) {
                    String widget_id = cwdgtocustomapp.getString(appIds.getString(i));
                    // When this is the widget's last remaining app, the whole custom widget is
                    // deleted through the delete API instead of just the app row.
                    if (cwdgcount.getInt(widget_id) == 1) {
                        customwidgetids.put(widget_id);
                        SDPAPIUtil.invokeDeleteAPI("custom_widget", Long.parseLong(widget_id), null, null, false, false, false, null);
                    } else {
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CWCustomApp", "ID"), appIds.getString(i), QueryConstants.EQUAL));
                        // Decrementing makes a later app of the same widget in appIds see the
                        // reduced count. With two apps, the first deletes its row and the second
                        // triggers the widget delete.
                        cwdgcount.put(widget_id, cwdgcount.getInt(widget_id) - 1);
                    }
                }
            }
            // The module's location rows are deleted even when no app had to be removed.
            ResourcesUtil.getInstance().delete(crt);
        }
    }

    /**
     * Allows only web-client, sub- or internal requests, and only while custom modules are
     * enabled. On a demo build, any non-GET request without a convenience operation is rejected
     * with error 4001 rather than returning false.
     */
    public boolean isCustomWidgetsAuthorized(APIRequest apiRequest)throws Exception{
        boolean authorized = (apiRequest.isFromWebClient() || apiRequest.isSubRequest() || apiRequest.isInternalCall()) && CustomModuleUtil.isCustomModuleEnabled();
        if(authorized == false){
            return authorized;
        }
        boolean isNotGet = apiRequest.operation != EntityOperation.GET;
        boolean isDemoBuild = SDDataManager.getInstance().isDemoBuild();
        boolean hasCovienceOperation = apiRequest.convenienceOperationName != null;
        if(isNotGet && isDemoBuild && !hasCovienceOperation){
            throw new SDPAPIException("sdp.demo.errormsg", 4001);
        }
        return authorized;
    }

    public boolean isCustomWidgetEnabled(){
        return CustomModuleUtil.isCustomModuleEnabled();
    }

    /**
     * The cached value is tied to the CWCustomApp, CW_LOCATION and CustomWidgetDefinition tables.
     * On a miss it is rebuilt as {locationMapping, custom_app, connectionMapping} from up to 100
     * apps of the list API, then cached. Location filtering happens after the cache, so each call
     * is filtered for the current user. Exceptions during the rebuild are printed and the current
     * responseObj is returned.
     */
    public JSONObject getCustomAppDetails(String location) {
        ArrayList<String> tableNames = new ArrayList();
        tableNames.add("CWCustomApp");
        tableNames.add("CW_LOCATION");
        tableNames.add("CustomWidgetDefinition");
        JSONObject responseObj = (JSONObject) CacheManager.getCacheRepository().getFromCache("CUSTOM_WIDGET",tableNames,false);
        if (responseObj == null) {
            try {
                APIRequest subRequest = SDPAPIUtil.invokeListAPICall("custom_app", new JSONObject().put("list_info", new JSONObject().put("row_count",100).put("fields_required",new JSONArray()
                        .put("custom_widget.is_active").put("custom_widget.id").put("custom_widget.name").put("custom_widget.unique_key").put("name").put("id").put("property_json").put("url").put("is_enabled")))
                        , null, null, null, null, true, false, null, null, null, true);
                if (subRequest != null && subRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                    responseObj = subRequest.er.getResultJSON(EntityOperation.GET);
                }
                SelectQuery sql = new SelectQueryImpl(Table.getTable("CW_LOCATION"));
                sql.addSelectColumn(new Column("CW_LOCATION", "*"));
                DataObject appMenuDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
                Iterator rowItr =  appMenuDO.getRows("CW_LOCATION");
                JSONObject locationMapping = new JSONObject();
                while (rowItr.hasNext()){
                    Row row = (Row) rowItr.next();
                    Boolean isEnabled = row.getBoolean("IS_ENABLED");
                    // Disabled location rows are left out of the mapping, so isUserAllowed treats
                    // the app as absent from that location.
                    if(!isEnabled) { continue;}
                    String app_id = row.getLong("ENTITYID").toString();
                    if ( !locationMapping.has(app_id)){ locationMapping.put(app_id, new JSONArray());  }
                    // Builds app id to its list of enabled locations, for example
                    // {"7":["change.detail.tab"]}.
                    locationMapping.getJSONArray(app_id).put(row.getString("LOCATION"));
                }
                sql = new SelectQueryImpl(Table.getTable("CWConnectionMapping"));
                sql.addSelectColumn(new Column("CWConnectionMapping", "*"));
                appMenuDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
                rowItr =  appMenuDO.getRows("CWConnectionMapping");
                JSONObject connectioMapping = new JSONObject();
                while (rowItr.hasNext()){
                    Row row = (Row) rowItr.next();
                    String widget_id = row.getLong("CWID").toString();
                    if ( !connectioMapping.has(widget_id)){ connectioMapping.put(widget_id, new JSONArray());  }
                    // Builds widget id to the connection ids it may use, which doAjax checks a
                    // requested connection against.
                    connectioMapping.getJSONArray(widget_id).put(row.getLong("ConnectionID"));
                }

                // Only the custom_app array of the list response is kept alongside the two
                // mappings.
                responseObj = new JSONObject().put("locationMapping",locationMapping)
                        .put("custom_app",responseObj.getJSONArray("custom_app"))
                        .put("connectionMapping",connectioMapping);   //No I18N
                CacheManager.getCacheRepository().addToCache("CUSTOM_WIDGET",responseObj,tableNames);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(location != null){
            responseObj = getFilterBasedOnProperyJSON(location, responseObj);
        }
        return responseObj;
    }

    /**
     * Returns the first app whose own name and custom widget name both match, or an empty object
     * when none does.
     */
    public JSONObject getCustomAppByName(String widget_name,String custom_widget_name){
        JSONObject result = new JSONObject();
        JSONArray apps = getCustomAppDetails().getJSONArray("custom_app");
        int n = apps.length();
        for(int i = 0;i < n; i++){
            JSONObject curr_app = apps.getJSONObject(i);
            if(curr_app.getString("name").equals(widget_name) && curr_app.getJSONObject("custom_widget").getString("name").equals(custom_widget_name)){
                return curr_app;
            }
        }
        return result;
    }

    /**
     * A null id or no match returns an empty object, which isUserAllowed later fails on because it
     * has no "id".
     */
    public JSONObject getCustomApp(Long entity_id){
        JSONObject result = new JSONObject();
        if(entity_id == null){ return result;}
        JSONArray apps = getCustomAppDetails().getJSONArray("custom_app");
        int n = apps.length();
        for(int i = 0;i < n; i++){
            if(apps.getJSONObject(i).getLong("id") == entity_id){
                return apps.getJSONObject(i);
            }
        }
        return result;
    }

    /**
     * Returns null when the widget has no mapped connections, because optJSONArray gives null for
     * a missing key.
     */
    private JSONArray getConnectionDetails(String widgtid){
        JSONArray res = new JSONArray();
        JSONObject customApp = getCustomAppDetails();
        if(customApp.has("connectionMapping")){
            res = customApp.getJSONObject("connectionMapping").optJSONArray(widgtid);
        }
        return res;
    }

    /**
     * Keeps only apps the current user may see at the location. An app with no locationMapping
     * entry makes getJSONArray throw, which is printed and the app is left out.
     */
    protected JSONObject getFilterBasedOnProperyJSON(String location,JSONObject meta){
        JSONArray result = new JSONArray();
        JSONArray parent_result = meta.getJSONArray("custom_app");
        JSONObject locationMapping = meta.getJSONObject("locationMapping");
        int n = parent_result.length();
        for(int i =0;i < n ;i++){
            JSONObject custom_app = parent_result.getJSONObject(i);
            String id = custom_app.get("id").toString();
            try {
                JSONArray locationList = locationMapping.getJSONArray(id);
                Boolean isUserAllowed = isUserAllowed(custom_app,location,locationList);
                if(isUserAllowed){
                    result.put(custom_app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JSONObject().put("custom_app",result);
    }

    public Boolean isUserAllowed(JSONObject custom_app,String location)throws Exception{
        return isUserAllowed(custom_app,location,null);
    }

    /**
     * Checks run in order. For a location with two or more parts, a "cm_" module needs
     * custom-module GET permission on the first part, and a module in the modules map must be
     * enabled. The app and its widget must be active, and the location must be in locationList.
     * Last, property_json may restrict by role or exclude requesters. Example:
     * "change.detail.rightpanel" gives module "change.detail", which requires ChangeModule.
     */
    public Boolean isUserAllowed(JSONObject custom_app,String location,JSONArray locationList)throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String id = custom_app.get("id").toString();
        JSONObject property_json = custom_app.optJSONObject("property_json");
        Boolean is_user_allowed = true;
        Boolean is_technician = ServiceDeskUtil.getInstance().isTechnician();
        List userRoleList = ServiceDeskUtil.getInstance().getRolesForUser(ServiceDeskUtil.getInstance().getUserId());
        // A location with no dot skips the module checks entirely.
        String[] loc = location.split("\\.");
        if(loc.length != 1){
            String module = loc[0] + "." + loc[1];
            if(module.startsWith("cm_")){
                if(!CustomPermissionUtil.isUserAllowed(loc[0], EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId())){
                    return false;
                }
            }
            else if(modules.containsKey(module)){
                if (!sdUtil.isModuleEnabled(modules.get(module))) {
                    return false;
                }
            }
        }
        // When no list is passed in, the locations come from the cached listing; an id missing
        // from it throws.
        if(locationList == null){
            JSONObject app_detail = getCustomAppDetails();
            JSONObject locationMapping = app_detail.getJSONObject("locationMapping");
            locationList = locationMapping.getJSONArray(id);
        }
        if(!custom_app.getJSONObject("custom_widget").optBoolean("is_active") || !custom_app.getBoolean("is_enabled")){
            is_user_allowed = false;
        }
        if (!locationList.toList().contains(location)){
            is_user_allowed = false;
        }
        if(property_json != null && is_user_allowed){
            // For a technician, a visible_to list decides alone: access is granted only if one of
            // the user's roles appears in it.
            if((is_technician && property_json.has("visible_to"))){
                is_user_allowed = false;
                JSONArray roleList = property_json.getJSONArray("visible_to");
                int o = roleList.length();
                for(int k = 0;k < o;k++){
                    if(userRoleList.contains(roleList.getString(k))){
                        is_user_allowed = true;
                        return is_user_allowed;
                    }
                }
                return is_user_allowed;
            }
            // Technicians are otherwise allowed; requesters are allowed unless
            // is_allowed_for_requester is explicitly false.
            is_user_allowed =  is_technician || property_json.optBoolean("is_allowed_for_requester",true);
        }
        return is_user_allowed;
    }

    /**
     * Proxies a widget's HTTP call described by input_data: url, "for" (the location), and
     * optional connection, method, headers, params and data. The result is
     * {"result":{response_header,response,code}}. An invocation failure yields code 214 with the
     * error message instead of throwing.
     */
    public JSONObject doAjax(JSONObject metadata,Long entityid) throws Exception{
        JSONObject data = metadata.getJSONObject("input_data");
        JSONObject resultJson = new JSONObject();
        String url = data.getString("url");
        try {
            // Any exception from the IP-based URL check is reported as an invalid URL with error
            // 4001.
            com.calvodex.servicedesk.utils.CommonUtil.getInstance();
            com.calvodex.servicedesk.utils.CommonUtil.checkIPBasedURL(url);
        }catch (Exception e){
            throw new SDPAPIException("api.common.invalid_url",4001);
        }
        JSONObject customApp = getCustomApp(entityid);
        if(!isUserAllowed(customApp,data.getString("for"))){
            throw new SDPAPIException("sdp.api.unauthorized", 4002);
        }
        // The location key is used only for the permission check and is not forwarded with the
        // request.
        data.remove("for");
        String widgetid = "";
        JSONObject propertyjson = customApp.optJSONObject("property_json");
        if (customApp.has("custom_widget")) {
            widgetid = customApp.getJSONObject("custom_widget").getString("id");
        }
        JSONArray connections = null;
        URI uri = new URI(url);
        String domain = uri.getHost();
        domain = domain.startsWith("www.") ? domain.substring(4) : domain;
        if (propertyjson != null && propertyjson.optJSONArray("white_list") != null) {
            JSONArray whitelist = propertyjson.optJSONArray("white_list");
            if (!whitelist.toList().contains(domain)){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("customwidget.invalid.access"), 4002);
            }
        }
        // A named connection must be one mapped to this widget. Any failure here, including a
        // widget with no mapped connections, becomes the same invalid-access error 4002.
        if (data.has("connection")) {
            try {
                connections = getConnectionDetails(widgetid);
                JSONObject con_info = ConnectionOnpremiseUtil.getConnectionInfo(data.getString("connection"));
                Long con_id = con_info.getJSONObject("connection").getLong("id");
                if (!(connections.toList().contains(con_id))) {
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("customwidget.invalid.access"), 4002);
                }
            }catch (Exception e){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("customwidget.invalid.access"), 4002);
            }
        }
        // The method defaults to GET and is uppercased; a missing payload becomes an empty string
        // through optString.
        String method = data.optString("method","GET").toUpperCase();
        HashMap<String,String> header = jsonToMap(data.optJSONObject("headers"));
        HashMap<String,String> urlParam = jsonToMap(data.optJSONObject("params"));
        String payload = data.optString("data");
        try {
            Map<String,Object> response = InvokeAction.executeInvokeURL(data.optString("connection"), url, method, header, urlParam, payload, false, null, null);
            resultJson.put("response_header", response.get("responseHeader"));
            resultJson.put("response", response.get("responseText"));
            resultJson.put("code", response.get("responseCode"));
        }catch (Exception e){
            e.printStackTrace();
            resultJson.put("error", e.getMessage());
            resultJson.put("code", 214);
        }
        return new JSONObject().put("result", resultJson);
    }

    /**
     * A null object yields an empty map. Each value is read with getString, and a JSONException is
     * printed and makes the method return null instead of a map.
     */
    public static HashMap<String,String> jsonToMap(JSONObject json) throws JSONException {
        if(json == null){
            return new HashMap<>();
        }
        HashMap<String,String> map = new HashMap<>();
        try {
            Iterator<String> iterator =json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = json.getString(key);
                map.put(key,value);
            }
            return map;
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

}
