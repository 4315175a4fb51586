/*
 * Reads, checks and reshapes purchase request, purchase order and quote data, mostly through the
 * QueryGenerator and DOManager field-name layer and in places through raw SelectQuery tables.
 * Detail and list reads first check that the purchase feature is enabled and that the user has the
 * needed role or site access, then fetch through APIUtil and post-process the JSON in place. That
 * post-processing adds custom field values and approval details, and turns the ':::'-delimited
 * comment codes into localized text or into structured canceled and rejected details. History
 * reads swap stored ids and epoch values for display names and dates. A second group of methods
 * counts open or approved requests without an order that share a vendor or an item, and decides
 * whether requests may be approved, associated or turned into an order.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.SortDetails;
import com.calvodex.framework.sqlbuilder.UnauthorizedAccessException;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method builds its own query and returns a DataObject, JSON or a plain value. The
 * empty case differs from method to method: some return null, some an empty collection, some
 * false. Check a method's not-found result before relying on it.
 */
public class PurchaseRequestRepository extends Repository {
    
    /**
     * Used for INFO messages when a history date fails to convert, and for the approval validation
     * outcomes.
     */
    private static Logger logger = Logger.getLogger(PurchaseRequestRepository.class.getName());
    
    /**
     * The annotation declares PurchaseType as the only table read and none as modified. The query
     * returns every column of every row, with no filter or sort.
     */
    @Tables(read = {"PurchaseType"}, modify = {})
    public DataObject getPRTypes() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseType"));
        sql.addSelectColumn(Column.getColumn("PurchaseType", "*"));
        DataObject dObj = getDataObject(sql);
        return dObj;
    }
    
    /**
     * Same shape as getPRTypes: every column and row of PRPriority, unfiltered.
     */
    @Tables(read = {"PRPriority"}, modify = {})
    public DataObject getPRPriority() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PRPriority"));
        sql.addSelectColumn(Column.getColumn("PRPriority", "*"));
        DataObject dObj = getDataObject(sql);
        return dObj;
    }
    
    /**
     * Fetches every history entry of one request through the purchaseHistory field set, sorted on
     * changed_date, with personalized dates. The raw JSON still holds stored ids and epoch values.
     * updateColumnData rewrites these in place, and updateAdditionalFieldDetails then adds the
     * custom field alias map; the same object is returned.
     */
    public JSONObject getPurchaseHistoryDetails(Long purchaseRequestId) throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseHistory");
        queryObj.addFields(new String[] {"request_id","changed_date", "changed_time","updated_by","integration_key","column_name","latest_value","previous_value","operation","comments","relative_column","relative_column_value"});
        List<SortDetails> sortDetails = new ArrayList<>(1);
        sortDetails.add(new SortDetails("changed_date",false));    
        queryObj.addSortFields(sortDetails);
        queryObj.addCriteria( new Compare("request_id", purchaseRequestId, QueryConstants.EQUAL));
        DOManager dom = new DOManager();
        dom.usePersonalizedDateFormat(true);

        JSONObject historyJson = dom.getJSONObject(queryObj);
        // Both steps mutate historyJson in place. updateColumnData reads the 'purchaseHistory' key
        // with get, which throws a JSONException when the request has no history result under that
        // key.
        updateColumnData(historyJson);
        updateAdditionalFieldDetails(historyJson);
        return historyJson;
    }
    
    /**
     * Adds 'additionalFieldAliases', mapping each custom column name of PurchaseRequest_Fields to
     * its alias, so history rows whose column_name is a custom column can be shown by alias. When
     * the UDF DataObject has no ColumnAliases table, the key is not added at all.
     */
    private void updateAdditionalFieldDetails(JSONObject jsonObj) throws Exception {
        DataObject dObject = ServiceDeskUtil.getInstance().getUDFDO("PurchaseRequest_Fields");
        if (dObject.containsTable("ColumnAliases")) {
            Row rowObj = null;
            JSONObject aliases = new JSONObject();
            Iterator it = dObject.getRows("ColumnAliases");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                aliases.put((String) rowObj.get("COLUMNNAME"), (String) rowObj.get("ALIASNAME"));
            }
            jsonObj.put("additionalFieldAliases", aliases);
        }
    }

    /**
     * Rewrites previous_value and latest_value of every history detail from stored form to display
     * form. Each history entry must hold a 'history_details' array, and each detail a string
     * 'column_name'. Date columns of the purchaseRequest module are formatted from epoch
     * milliseconds. Known id columns are replaced with site, vendor, user, type, cost center,
     * priority, status or approval level status names; other columns are left as they are.
     */
    private void updateColumnData(JSONObject jsonObj) throws Exception {
        JSONArray histories = null;
        Object historyObj = jsonObj.get("purchaseHistory");
        if (historyObj instanceof JSONArray) {
            histories = (JSONArray) historyObj;
        } else {
            // A lone history object is wrapped so the loops treat both shapes alike. The wrapper
            // is not written back to jsonObj, but it holds the same object, so edits still reach
            // the returned JSON.
            histories = new JSONArray();
            histories.put((JSONObject) historyObj);
        }
        if (histories != null) {
            String emptyString = "";
            String previousValue = "previous_value";
            String latestValue = "latest_value";
            List<ColumnDetails> dateColumns = new ArrayList<>();
            // Loaded once per call; the same date column list is checked against every detail row.
            dateColumns = AQBManager.getInstance().getDateColumns("purchaseRequest");
            for (int i = 0; i < histories.length(); i++) {
                JSONObject history = (JSONObject) histories.get(i);
                JSONArray allHistories = (JSONArray) history.get("history_details");
                for (int j = 0; j < allHistories.length(); j++) {
                    JSONObject historyDetails = (JSONObject) allHistories.get(j);
                    // A column counts as a date when column_name equals either the column's name
                    // or its alias in the query builder metadata.
                    for (ColumnDetails columnObj : dateColumns) {
                        if (historyDetails.getString("column_name").equals(columnObj.name) || historyDetails.getString("column_name").equals(columnObj.alias)) {
                            // JSONObject.NULL marks a stored null and is left alone. Otherwise the
                            // value's text is parsed as a Long of epoch milliseconds and replaced
                            // by the current user's formatted date. A parse or format failure is
                            // logged at INFO and leaves the original value in place.
                            if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                                try {
                                    historyDetails.put(previousValue, ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(historyDetails.get(previousValue).toString()), "-"));
                                } catch (Exception e) {
                                    logger.log(Level.INFO, e.getMessage());
                                }
                            }
                            if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                                try {
                                    historyDetails.put(latestValue, ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(historyDetails.get(latestValue).toString()), "-"));
                                } catch (Exception e) {
                                    logger.log(Level.INFO, e.getMessage());
                                }
                            }
                        }
                    }
                    // From here on, values must be Strings holding a numeric id. The (String) cast
                    // and Long.valueOf are not wrapped in a catch, so a non-string or non-numeric
                    // value ends the whole history read with an exception. Example: SITEID '3'
                    // becomes the name getSiteName returns for site 3.
                    if (historyDetails.getString("column_name").equals("SITEID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, ServiceDeskUtil.getInstance().getSiteName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, ServiceDeskUtil.getInstance().getSiteName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    // Vendor ids resolve through VendorUtil rather than ServiceDeskUtil.
                    if (historyDetails.getString("column_name").equals("VENDORID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, VendorUtil.getInstance().getVendorName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, VendorUtil.getInstance().getVendorName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    // Requester, technician and approver ids all resolve through the same user
                    // name lookup.
                    if (historyDetails.getString("column_name").equals("REQUESTEDBY") || historyDetails.getString("column_name").equals("TECHNICIANID") || historyDetails.getString("column_name").equals("APPROVERID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, ServiceDeskUtil.getInstance().getUserName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, ServiceDeskUtil.getInstance().getUserName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    // Type, cost center, priority and status lookups each create a new
                    // PurchaseRepository for every value they resolve.
                    if (historyDetails.getString("column_name").equals("TYPEID")) {
                        if (historyDetails.has(previousValue) && historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, new PurchaseRepository().getPurchaseTypeName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, new PurchaseRepository().getPurchaseTypeName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    if (historyDetails.getString("column_name").equals("APPROVAL_STATUS")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, ServiceDeskUtil.getInstance().getUserName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                    }
                    if (historyDetails.getString("column_name").equals("COSTCENTERID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, new PurchaseRepository().getCostCenterName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, new PurchaseRepository().getCostCenterName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    if (historyDetails.getString("column_name").equals("PRIORITYID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, new PurchaseRepository().getPriorityName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, new PurchaseRepository().getPriorityName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    if (historyDetails.getString("column_name").equals("STATUSID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, new PurchaseRepository().getPOStatusName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, new PurchaseRepository().getPOStatusName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                    // Approval level status ids resolve through POUtil's approval status name
                    // lookup instead of PurchaseRepository.
                    if (historyDetails.getString("column_name").equals("LEVELSTATUSID")) {
                        if (historyDetails.has(previousValue) && historyDetails.get(previousValue) != JSONObject.NULL) {
                            historyDetails.put(previousValue, new POUtil().getNewPOApprovalStatusName(Long.valueOf((String) historyDetails.get(previousValue))));
                        }
                        if (historyDetails.has(latestValue) && historyDetails.get(latestValue) != JSONObject.NULL) {
                            historyDetails.put(latestValue, new POUtil().getNewPOApprovalStatusName(Long.valueOf((String) historyDetails.get(latestValue))));
                        }
                    }
                }
            }
        }
    }
    /**
     * Wraps the id in a one-element array and returns the first name found. Returns null when the
     * request has no status row.
     */
    public String getPurchaseRequestStatus(Long purchaseRequestId) throws Exception {
        String[] prStatus = getPurchaseRequestStatus(new Long[] {purchaseRequestId});
        if(prStatus != null) {
            return prStatus[0];
        }
        else {
            return null;
        }
    }
    /**
     * Reads status names for all given ids in one IN query. Names are taken one per request_status
     * row of the result, in that row order. So position in the returned array does not pair a name
     * with an input id. Returns null rather than an empty array when nothing matches.
     */
    public String[] getPurchaseRequestStatus(Long[] purchaseRequestId) throws Exception {
        ArrayList<String> purchaseRequestStatusNames = new ArrayList<>();
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"status_name"});
        queryObj.addCriteria(new Compare("request_id", purchaseRequestId, QueryConstants.IN));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("request_status")) {
            Row rowObj = null;
            Iterator it = dObj.getRows("request_status");
            while(it.hasNext()) {
                rowObj = (Row) it.next();
                purchaseRequestStatusNames.add((String) rowObj.get("STATUSNAME"));
            }
            return getStringArray(purchaseRequestStatusNames);
        }
        return null;
    }
    /**
     * Selects every display column that the query builder lists for the priority sub-entity of
     * purchaseRequest, for one priority id, with personalized dates. Returns null without querying
     * when no display column is configured.
     */
    public JSONObject getPurchasePriorityDetails(Long priorityId) throws Exception{
        List<String> allColumns = AQBManager.getInstance().getAllDisplayColumns("purchaseRequest", "priority");
        if (allColumns.size() > 0) {
            // addFields takes a String array, so the column list is copied over in list order.
            String[] columnList = new String[allColumns.size()];
            int i = 0;
            for (String columnName : allColumns) {
                columnList[i++] = columnName;
            }
            QueryGenerator queryObj = new QueryGenerator("purchaseRequest","priority");
            queryObj.addFields(columnList);
            queryObj.addCriteria( new Compare("priority_id", priorityId, QueryConstants.EQUAL));
            JSONObject jsonObj =null;
            DOManager doManager = new DOManager();
            doManager.usePersonalizedDateFormat(Boolean.TRUE);
            jsonObj = doManager.getJSONObject(queryObj);
            return jsonObj;
        }
        else {
            return null;
        }
    }
    /**
     * Same pattern as getPurchasePriorityDetails, for the purchase_type sub-entity and one
     * purchase type id. Returns null when no display column is configured.
     */
    public JSONObject getPurchaseTypeDetails(Long purchaseTypeId) throws Exception{
        List<String> allColumns = AQBManager.getInstance().getAllDisplayColumns("purchaseRequest", "purchase_type");
        if (allColumns.size() > 0) {
            String[] columnList = new String[allColumns.size()];
            int i = 0;
            for (String columnName : allColumns) {
                columnList[i++] = columnName;
            }
            QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_type");
            queryObj.addFields(columnList);
            queryObj.addCriteria( new Compare("purchase_type_id", purchaseTypeId, QueryConstants.EQUAL));
            JSONObject jsonObj = null;
            DOManager doManager = new DOManager();
            doManager.usePersonalizedDateFormat(Boolean.TRUE);
            jsonObj = doManager.getJSONObject(queryObj);
            return jsonObj;
        }
        else {
            return null;
        }
    }
    /**
     * Shortest overload: no permissions, display labels, personalized dates or one-to-one
     * relations, for a logged-in user.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId) throws Exception {
        return getPurchaseRequestDetails(requestId, false, false, false);
    }
    public JSONObject getPurchaseRequestDetails(Long requestId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat) throws Exception {
        return getPurchaseRequestDetails(requestId, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, false, "purchaserequests", null);
    }
    /**
     * moduleName is not forwarded: 'purchaserequests' is always passed on, and nonLoggedUser is
     * false.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, String moduleName, String onetomanyRelationship) throws Exception {
        return getPurchaseRequestDetails(requestId, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, fetchOneToOneRelationship, "purchaserequests", onetomanyRelationship, false);
    }

    /**
     * For a logged-in caller, the purchase feature must be enabled and the technician must have
     * access to the request's site. Otherwise a ValidationException with CANNOT_VIEW_REQUEST is
     * thrown. nonLoggedUser skips both checks and is also handed to APIUtil. The fetched record
     * then gains custom field values and, when 'purchaserequests' is non-empty, translated
     * comments and the request's approval details.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, String moduleName, String onetomanyRelationship, boolean nonLoggedUser) throws Exception {
        SDResourceBundle bnd;

        if (!nonLoggedUser) {
            if (!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_REQUEST);
            }
            // The site check costs one extra query, through getPurchaseRequestSiteId, before the
            // main fetch. A request without a site passes null to siteTechAccessibility.
            if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(getPurchaseRequestSiteId(requestId))) {
                bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                throw new ValidationException(bnd.getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_REQUEST);
            }
        }
        JSONObject jsonObj = new APIUtil(nonLoggedUser).getJSONObject(requestId, moduleName, onetomanyRelationship, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, fetchOneToOneRelationship, false);
        // Adds the custom field values, plus their aliases under display_labels when labels were
        // requested, directly into the fetched JSON.
        addPRUDFInformationInJSON(jsonObj);
        if (jsonObj != null) {
            if (jsonObj.has("purchaserequests") && jsonObj.getJSONObject("purchaserequests").length() > 0) {
                // Translates the request's stored comment code and any nested purchase order
                // comments in place, before approval details are attached.
                translatePRCommentsForDetailsPage(jsonObj);
                JSONArray approval_details =  new PurchaseRepository().getPRApprovalDetails(requestId);
                JSONObject purchase_obj = (JSONObject) jsonObj.get("purchaserequests");
                // The record is taken out and put back under the same key. It is the same
                // JSONObject instance, so the net effect is that approval_details is added to it.
                jsonObj.remove("purchaserequests");
                purchase_obj.put("approval_details", approval_details);
                jsonObj.put("purchaserequests", purchase_obj);
            }
            return jsonObj;
        }
        else {
            return null;
        }
    }

    /**
     * Returns the ColumnAliases rows that define the custom fields of PurchaseRequest_Fields, from
     * cache key PURCHASE_REQUEST_FIELDS_DO. On a cache miss the rows are queried and stored under
     * that key, with ColumnAliases given as the table list.
     */
    public DataObject getPRFieldsMetaDataDO() throws Exception {
        List<String> tableNames = new ArrayList<>();
        tableNames.add("ColumnAliases");
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("PURCHASE_REQUEST_FIELDS_DO", tableNames, true);
        if(dObject == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            query.setCriteria( new Criteria( Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseRequest_Fields", QueryConstants.EQUAL));
            dObject = getDataObject(query);
            // The result is cached even when it holds no rows. Later calls then get that
            // DataObject back from the cache instead of querying.
            CacheManager.getCacheRepository().addToCache("PURCHASE_REQUEST_FIELDS_DO", dObject, tableNames);
        }
        return dObject;
    }

    /**
     * Adds 'udf_fields' to 'purchaserequests', keyed by lower-cased custom column name. When
     * 'display_labels' exists, each alias is also put there under the lower-cased column name, and
     * date fields use the personalized format. When no alias is configured, the JSON is returned
     * unchanged.
     */
    public JSONObject addPRUDFInformationInJSON(JSONObject jsonObject) throws Exception {
        boolean isDisplayLabelsExist=jsonObject.has("display_labels");
        DOManager doManager = new DOManager();
        DataObject dObject = getPRFieldsMetaDataDO();
        if(isDisplayLabelsExist) {
            doManager.usePersonalizedDateFormat(Boolean.TRUE);
        }
        else {
            doManager.usePersonalizedDateFormat(Boolean.FALSE);
        }
        // The collected column names decide both which labels are added and which
        // PurchaseRequest_Fields columns are copied.
        ArrayList<String> columnNamesList = new ArrayList<>(); 
        if (dObject != null && dObject.containsTable("ColumnAliases")) {
            for(Iterator iterator = dObject.getRows("ColumnAliases"); iterator.hasNext();) {
                Row row = (Row)iterator.next();
                String columnName = (String)row.get("COLUMNNAME");
                String displayName = (String)row.get("ALIASNAME");
                columnNamesList.add(columnName);
                if(isDisplayLabelsExist) {
                    JSONObject displayLabelJsonObject = jsonObject.getJSONObject("display_labels");
                    displayLabelJsonObject.put(columnName.toLowerCase(), displayName);
                }
            }
        }
        // 'purchaserequests' is only required from here. getJSONObject and getLong throw when it,
        // or its request_id, is missing.
        if(columnNamesList.size() > 0) {
            JSONObject purchaseRequestJsonObject = jsonObject.getJSONObject("purchaserequests");
            JSONObject udfFieldJsonObject = new JSONObject();
            Long request_id = purchaseRequestJsonObject.getLong("request_id");
            SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest_Fields"));
            query.addSelectColumn(Column.getColumn("PurchaseRequest_Fields", "*"));
            query.setCriteria( new Criteria( Column.getColumn("PurchaseRequest_Fields", "REQUESTID"), request_id, QueryConstants.EQUAL));
            dObject = getDataObject(query);
            // When the request has no PurchaseRequest_Fields row, udf_fields is still added, as an
            // empty object.
            if(!dObject.isEmpty())
            {
                Row prfieldRow = dObject.getFirstRow("PurchaseRequest_Fields");
                for(int i = 0; i < columnNamesList.size(); i++)
                {
                    String valueString = null;
                    String columnNameString = columnNamesList.get(i).toString();
                    // Columns whose name starts with UDF_DATE go through DOManager.formatData as a
                    // date column. Every other column becomes its toString() text, or null when
                    // unset.
                    if(columnNameString.startsWith("UDF_DATE")) {
                        ColumnDetails columnObj = new ColumnDetails();
                        columnObj.type = "date";
                        udfFieldJsonObject.put(columnNamesList.get(i).toLowerCase(), doManager.formatData(null, columnObj, prfieldRow.get(columnNamesList.get(i))));
                    }
                    else {
                        if(prfieldRow.get(columnNamesList.get(i)) != null)
                        {
                            valueString = prfieldRow.get(columnNamesList.get(i)).toString();
                        }
                        // Putting a null value with org.json's put removes the key, so an unset
                        // non-date custom field does not appear in udf_fields at all.
                        udfFieldJsonObject.put(columnNamesList.get(i).toLowerCase(),valueString);
                    }
                }
            }
            purchaseRequestJsonObject.put("udf_fields", udfFieldJsonObject);
        }
        return jsonObject;
    }
    
    /**
     * Returns SITEID of the work order, which may itself be null. Also returns null when no such
     * work order exists.
     */
    public Long getServiceRequestSiteId(Long serviceRequestId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestId, QueryConstants.EQUAL));
        DataObject dObject = getDataObject(query);
        if (dObject.containsTable("WorkOrder")) {
            return (Long) dObject.getFirstRow("WorkOrder").get("SITEID");
        }
        return null;
    }
    
    /**
     * Site of a quote, read from the 'purchase_request' table of the quotes field set. Returns
     * null when that table is absent from the result.
     */
    public Long getPurchaseQuoteSiteId(Long quoteId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("quotes");
        queryObj.addFields(new String[] {"site"});
        queryObj.addCriteria( new Compare("quote_id", quoteId, QueryConstants.EQUAL));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("purchase_request")) {
            return (Long) dObj.getFirstRow("purchase_request").get("SITEID");
        }
        return null;
    }
    
    /**
     * Site of a purchase request, used by the detail access check. Returns null when the request
     * is not found or has no site.
     */
    public Long getPurchaseRequestSiteId(Long requestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"site"});
        queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("PurchaseRequest")) {
            return (Long) dObj.getFirstRow("PurchaseRequest").get("SITEID");
        }
        return null;
    }
    
    /**
     * Vendor id of a purchase request. Returns null when the request is not found or has no
     * vendor.
     */
    public Long getPurchaseRequestVendorId(Long requestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"vendor"});
        queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("PurchaseRequest")) {
            return (Long) dObj.getFirstRow("PurchaseRequest").get("VENDORID");
        }
        return null;
    }
    
    /**
     * E-mail of the request's creator, read from the ownerContactDetails table of the result.
     * Returns null when the request or the contact row is missing.
     */
    public String getPROwnerMailID(Long requestId) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"creater_mail"});
        queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("ownerContactDetails")) {
            return (String) dObj.getFirstRow("ownerContactDetails").get("EMAILID");
        }
        return null;
    }
    
    /**
     * Custom PO number of one purchase order, read with a direct table query. Returns null when
     * the order does not exist.
     */
    public String getPOCustomID(Long purchaseOrderId) throws Exception {
        SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
        queryObj.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
        DataObject dObj = getDataObject(queryObj);
        if (dObj.containsTable("PurchaseOrder")) {
            return (String) dObj.getFirstRow("PurchaseOrder").get("POCUSTOMID");
        }
        return null;
    }
    
    /**
     * Fills in server-side values before a save; each block acts only when its table is present.
     * Quotes get a creator and creation time on add, and on both add and edit a status of Active
     * or Expired. Quote totals are recomputed from the product rows. New purchase requests get a
     * creator, creation time, the initial comment code and the Open status. The same DataObject
     * comes back with its rows updated.
     */
    public DataObject updateDefaultInputs(DataObject dObj, boolean isAddOperation) throws Exception{
        if(dObj.containsTable("PurchaseQuotes")) {
            Row rowObj = dObj.getFirstRow("PurchaseQuotes");
            if(isAddOperation) {
                rowObj.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
                rowObj.set("CREATEDDATE", System.currentTimeMillis());
            }
            String statusName = "Active";
            Long quoteValidity = (Long) rowObj.get("QUOTEVALIDITY");
            // Expired only when a positive validity timestamp is already in the past. A null or
            // zero validity keeps the quote Active. Example: validity 1000 with current time 2000
            // gives Expired; validity 3000 at time 2000 stays Active.
            if(quoteValidity != null && quoteValidity > 0 && quoteValidity < System.currentTimeMillis()) {
                statusName = "Expired";
            }
            rowObj.set("STATUSID", new PurchaseRepository().getQuoteStatusID(statusName));
            dObj.updateRow(rowObj);
        }
        // Product rows may sit under QuoteProductDetails or under products; QuoteProductDetails
        // wins when both are present.
        if(dObj.containsTable("PurchaseQuotes") && (dObj.containsTable("QuoteProductDetails") || dObj.containsTable("products"))) {
            Row quoteRow = dObj.getFirstRow("PurchaseQuotes");
            String productTable = dObj.containsTable("QuoteProductDetails") ? "QuoteProductDetails":"products";
            Row rowObj = null;
            Double totalDiscount = 0D;
            // The running total starts from the quote's tax amount. TAXAMOUNT, and DISCOUNT and
            // PRICE in every product row, must be non-null or unboxing throws a
            // NullPointerException. QUANTITY must be a non-null Integer for the (int) cast.
            Double totalCost = (Double) quoteRow.get("TAXAMOUNT");
            Iterator it = dObj.getRows(productTable);
            while(it.hasNext()){
                rowObj = (Row) it.next();
                totalDiscount += (Double) rowObj.get("DISCOUNT");
                totalCost += (Double) rowObj.get("PRICE") * (int) rowObj.get("QUANTITY");
            }
            // Example: tax 10, with rows (price 5, qty 2, discount 1) and (price 20, qty 1,
            // discount 0), gives DISCOUNT 1 and TOTALCOST 10 + 10 + 20 - 1 = 39.
            totalCost -= totalDiscount;
            quoteRow.set("DISCOUNT", totalDiscount);
            quoteRow.set("TOTALCOST", totalCost);
            dObj.updateRow(quoteRow);
        }
        if(dObj.containsTable("PurchaseRequest") && isAddOperation) {
            Row rowObj = dObj.getFirstRow("PurchaseRequest");
            
            rowObj.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
            rowObj.set("CREATEDDATE", System.currentTimeMillis());
            // The comment is a code of the form 'userId:::key'. getTranslatedPRComment later
            // matches the open.case1 suffix and replaces the id with the user's encoded name.
            rowObj.set("COMMENTS",ServiceDeskUtil.getInstance().getUserId()+":::ae.purchase.listview.tooltip.open.case1");
            
            // Status is forced to Open only on add; edits keep the STATUSID that was supplied.
            rowObj.set("STATUSID", new PurchaseRepository().getStatusID("Open"));
            dObj.updateRow(rowObj);
        }
        return dObj;
    }

    /**
     * Returns those of the given requests whose vendor is null, selecting only request_id.
     */
    public DataObject getProductsWithoutVendor(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id"});
        Compare criteria = new Compare("request_id", requestIds, QueryConstants.IN);
        criteria = criteria.and("vendor", null, QueryConstants.EQUAL);
        queryObj.addCriteria(criteria);
        return new DOManager().getDataObject(queryObj);
    }
    
    /**
     * Returns the requested items of the given requests whose category is null, with item id and
     * name.
     */
    public DataObject getUnknownProducts(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"item_request_id", "item_name"});
        Compare criteria = new Compare("request_id", requestIds, QueryConstants.IN);
        criteria = criteria.and("category", null, QueryConstants.EQUAL);
        queryObj.addCriteria(criteria);
        return new DOManager().getDataObject(queryObj);
    }
    
    /**
     * Keeps those of the given component type ids whose resource type is 'Software', using a left
     * join from ComponentType to ResourceType. Returns null, not an empty list, when nothing
     * matches. Callers must check for null, as isSoftwareType does.
     */
    public List<Long> getSoftwareTypeIds(List<Long> productTypeIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentType"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeIds.toArray(), QueryConstants.IN);
        // The join is LEFT, but this equality on ResourceType.TYPE still drops component types
        // that have no resource type row.
        criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Software", QueryConstants.EQUAL);
        query.setCriteria(criteria);
        String[] typeId = {"RESOURCETYPEID"};
        Join resourceType = new Join("ComponentType", "ResourceType", typeId, typeId, Join.LEFT_JOIN);
        query.addJoin(resourceType);
        query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        DataObject dObject = getDataObject(query);
        List<Long> softwareTypeIds = null;
        if (dObject.containsTable("ComponentType")) {
            Row rowObj = null;
            softwareTypeIds = new ArrayList<>(dObject.size("ComponentType"));
            Iterator it = dObject.getRows("ComponentType");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                softwareTypeIds.add((Long) rowObj.get("COMPONENTTYPEID"));
            }
        }
        return softwareTypeIds;
    }
    
    /**
     * Copies the list into a String array of the same length and order. An empty list gives an
     * empty array.
     */
    private String[] getStringArray(List<String> arrayList) throws Exception {
        String[] array = new String[arrayList.size()];
        int index = 0;
        for (String arrayValue : arrayList) {
            array[index++] = arrayValue;
        }
        return array;
    }
    
    /**
     * Returns the given names minus every one that matches, ignoring case, a software entry of the
     * Managed type. The result starts as a copy, so the caller's list is not changed and input
     * order is kept. Example: input [Editor, Tool], with a managed entry 'EDITOR', returns [Tool].
     */
    public List<String> getSoftwareNotInRepository(List<String> softwareNames) throws Exception {
        List<String> softwareNotInRepository = new ArrayList<>();
        softwareNotInRepository.addAll(softwareNames);
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), getStringArray(softwareNames), QueryConstants.IN, false);
        // The Managed type id is taken from the software type map, keyed by type name.
        criteria = criteria.and(Column.getColumn("SoftwareList","SOFTWARETYPEID"),CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"),QueryConstants.EQUAL);
        DataObject dObject = CommonAssetUtil.getInstance().getAllSoftware(criteria);
        if (dObject.containsTable("SoftwareList")) {
            Iterator it = dObject.getRows("SoftwareList");
            while (it.hasNext()) {
                String itemName = (String) ((Row) it.next()).get("SOFTWARENAME");
                for (String softwareName : softwareNames) {
                    if (softwareName.equalsIgnoreCase(itemName)) {
                        softwareNotInRepository.remove(softwareName);
                    }
                }
            }
        }
        return softwareNotInRepository;
    }
    
    /**
     * Maps component names to ids for the given names; names not found are absent from the map.
     * The map is empty, never null, when nothing matches. When two components share a name, the id
     * of the later row wins.
     */
    public Map<String, Long> getProductIds(List<String> productNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
        query.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), productNames.toArray(), QueryConstants.IN, false));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        DataObject dObject = getDataObject(query);
        Map<String, Long> products = new LinkedHashMap<>();
        if (dObject.containsTable("ComponentDefinition")) {
            Row rowObj = null;
            Iterator it = dObject.getRows("ComponentDefinition");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                products.put((String) rowObj.get("COMPONENTNAME"), (Long) rowObj.get("COMPONENTID"));
            }
        }
        return products;
    }
    
    /**
     * Same as getProductIds but over SoftwareList. Returns null rather than an empty map when no
     * software matches.
     */
    public Map<String, Long> getSoftwareIds(List<String> softwareNames) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareNames.toArray(), QueryConstants.IN, false));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        DataObject dObject = getDataObject(query);
        Map<String, Long> products = null;
        if (dObject.containsTable("SoftwareList")) {
            products = new LinkedHashMap<>(dObject.size("SoftwareList"));
            Row rowObj = null;
            Iterator it = dObject.getRows("SoftwareList");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                products.put((String) rowObj.get("SOFTWARENAME"), (Long) rowObj.get("SOFTWAREID"));
            }
        }
        return products;
    }
    
    /**
     * True when this one type id is a software type. A null from getSoftwareTypeIds counts as
     * false.
     */
    public Boolean isSoftwareType(Long productTypeId) throws Exception {
        List typeIds = new ArrayList<>(1);
        typeIds.add(productTypeId);
        List softwareTypeIds = getSoftwareTypeIds(typeIds);
        if (softwareTypeIds != null && softwareTypeIds.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * True when the quote's PURCHASEORDERID is set. A missing quote gives false. Any exception is
     * printed and also gives false.
     */
    public boolean isPOAlreadyCreatedForQuote(Long quoteId) {
        try {
            QueryGenerator queryObj = new QueryGenerator("quotes");
            queryObj.addFields(new String[] {"purchase_order_id"});
            Compare compareObj = new Compare("quote_id", quoteId, QueryConstants.EQUAL);
            queryObj.addCriteria(compareObj);
            DataObject dObj = new DOManager().getDataObject(queryObj);
            if (!dObj.containsTable("PurchaseQuotes")) {
                return false;
            } 
            else {
                return ((dObj.getFirstRow("PurchaseQuotes").get("PURCHASEORDERID") != null) ? true:false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * True whenever the result for the request contains a PurchaseOrder table, that is, a linked
     * order exists. A missing request gives false, and so does any exception, which is printed.
     */
    public boolean isPOAlreadyCreated(Long requestId) {
        try {
            QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
            queryObj.addFields(new String[] {"purchase_order_id"});
            Compare compareObj = new Compare("request_id", requestId, QueryConstants.EQUAL);
            queryObj.addCriteria(compareObj);
            DataObject dObj = new DOManager().getDataObject(queryObj);
            if (!dObj.containsTable("PurchaseOrder")) {
                return false;
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Only a request still without a purchase order is checked. It counts as similar when its
     * vendor has more than one open or approved request without an order. Failing that, it counts
     * as similar when any of its requested items has more than one such request. When the vendor
     * test already succeeds, the item query is skipped.
     */
    public boolean hasSimilarRequests(Long requestId) throws Exception {
        Boolean hasSimilarRequests = Boolean.FALSE;
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"vendor", "item_name"});
        Compare compareObj = new Compare("request_id", requestId, QueryConstants.EQUAL);
        compareObj =  compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        queryObj.addCriteria(compareObj);
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if (dObj.containsTable("PurchaseRequest")) {
            Long vendorId = (Long) dObj.getFirstRow("PurchaseRequest").get("VENDORID");
            // The vendor count includes this request itself when it is open or approved. So a
            // single other qualifying request with the same vendor is enough to make the count 1.
            if (vendorId != null && getRequestsRaisedForSameVendor(vendorId) > 0) {
                hasSimilarRequests = Boolean.TRUE;
            }
            String requestedItems = "requested_items";
            if (!hasSimilarRequests && dObj.containsTable(requestedItems)) {
                // The array is sized to the number of requested_items rows and filled in row
                // order.
                String[] itemNames = new String[dObj.size(requestedItems)];
                int index = 0;
                Iterator it = dObj.getRows(requestedItems);
                while (it.hasNext()) {
                    itemNames[index++] = (String) ((Row) it.next()).get("ITEMNAME");
                }
                if (getRequestsRaisedForSameItem(itemNames) > 0) {
                    hasSimilarRequests = Boolean.TRUE;
                }
            }
        }
        return hasSimilarRequests;
    }
    
    /**
     * Sum of two group counts: vendors with repeated requests plus item names with repeated
     * requests. Example: two such vendors and one such item give 3. This is not a number of
     * requests.
     */
    public Integer getSimilarRequests() throws Exception {
        int raisedForSameVendor = getRequestsRaisedForSameVendor();
        int raisedForSameItem = getRequestsRaisedForSameItem();
        return raisedForSameVendor + raisedForSameItem;
    }
    
    /**
     * Grouped listing, across all vendors, of vendors that have more than one open or approved
     * request without an order.
     */
    public JSONObject getRequestsRaisedForVendor() throws Exception {
        return getRequestsRaisedForVendor(null, true);
    }
    
    /**
     * Lists open or approved requests with no purchase order. A vendor id limits the list to that
     * vendor; a null id takes every request whose vendor name is set. Restricted technicians see
     * only the sites accessible to them for Assets, and MSP setups add the thread's account
     * criteria. With isGroupBy the rows are grouped by vendor name; otherwise single requests come
     * back with item and vendor.
     */
    public JSONObject getRequestsRaisedForVendor(Long vendorId, boolean isGroupBy) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, QueryConstants.IN);
        compareObj = compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        if (vendorId != null) {
            compareObj = compareObj.and("vendor", vendorId, QueryConstants.EQUAL);
        }
        else {
            compareObj = compareObj.and("vendor_name", null, QueryConstants.NOT_EQUAL);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").toArray(), QueryConstants.IN);
        }
        queryObj.addCriteria(compareObj);
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getMSPPurchaseRequestRepository().addThreadLocalAccountCriteria(queryObj);
        }
        if (isGroupBy) {
            queryObj.addFields(new String[] {"vendor_id", "vendor_name"});
            // HAVING count(REQUESTID) > 1. Example: vendor A with 3 pending requests stays, and
            // vendor B with 1 is left out.
            queryObj.addGroupFields(new String[] { "vendor_name" }, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1), QueryConstants.GREATER_THAN));
        }
        else {
            queryObj.addFields(new String[] {"request_id", "vendor_id", "item_name", "vendor_name"});
        }
        return new DOManager().getJSONObject(queryObj);
    }
    
    /**
     * Runs the vendor grouping query and returns the rows as JSON.
     */
    public JSONObject getSimilarRequestVendors() throws Exception {
        QueryGenerator queryObj = getSimilarRequestVendorsQuery();
        return new DOManager().getJSONObject(queryObj);
    }
    
    /**
     * Vendor name groups with more than one open or approved request without an order, limited to
     * accessible sites for restricted users. No MSP account criteria are added here. The query is
     * returned unexecuted.
     */
    protected QueryGenerator getSimilarRequestVendorsQuery() throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"vendor_id", "vendor_name", "item_name"});
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, QueryConstants.IN);
        compareObj = compareObj.and("vendor_name", null, QueryConstants.NOT_EQUAL);
        compareObj = compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").toArray(), QueryConstants.IN);
        }
        queryObj.addCriteria(compareObj);
        queryObj.addGroupFields(new String[] { "vendor_name" }, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1), QueryConstants.GREATER_THAN));
        return queryObj;
    }
    
    /**
     * Group count taken across all vendors.
     */
    private int getRequestsRaisedForSameVendor() throws Exception {
        return getRequestsRaisedForSameVendor(null);
    }
    
    /**
     * Counts groups, not requests. Each vendor with more than one open or approved request without
     * an order adds 1; under MSP, each vendor and account pair does. Example: vendor A with 3 such
     * requests and vendor B with 1 give 1. With a vendor id given, the result is 0 or 1, or one
     * per account under MSP.
     */
    private int getRequestsRaisedForSameVendor(Long vendorId) throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id"});
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, QueryConstants.IN);
        compareObj = compareObj.and("vendor", null, QueryConstants.NOT_EQUAL);
        compareObj = compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        if (vendorId != null) {
            compareObj = compareObj.and("vendor", vendorId, QueryConstants.EQUAL);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").toArray(), QueryConstants.IN);
        }
        String[] groupBy = {"vendor"};
        queryObj.addCriteria(compareObj);
        if (ServiceDeskUtil.isMSPLicense()) {
            // Under MSP, account_id is selected and added to the grouping. Requests of different
            // accounts for the same vendor are therefore counted apart.
            queryObj.addFields(new String[] {"request_id", "account_id"});
            groupBy = new String[] {"vendor", "account_id"};
            MSPFactory.getMSPPurchaseRequestRepository().addThreadLocalAccountCriteria(queryObj);
        }
        queryObj.addGroupFields(groupBy, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1), QueryConstants.GREATER_THAN));
        int count = new DOManager().getDataObject(queryObj).size("PurchaseRequest");
        // A negative size from the DataObject is reported as 0.
        return (count < 0) ? 0:count;
    }

    /**
     * Runs the item grouping query and returns the rows as JSON.
     */
    public JSONObject getSimilarRequestItems() throws Exception{
        QueryGenerator queryObj = getSimilarRequestItemsQuery();
        JSONObject jsonObj = new DOManager().getJSONObject(queryObj);
        return jsonObj;
    }
    
    /**
     * Like the vendor grouping query, but grouped by item name and with no vendor condition. The
     * query is returned unexecuted.
     */
    protected QueryGenerator getSimilarRequestItemsQuery() throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id", "item_name"});
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, QueryConstants.IN);
        compareObj = compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").toArray(), QueryConstants.IN);
        }
        queryObj.addCriteria(compareObj);
        queryObj.addGroupFields(new String[] { "item_name" }, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1), QueryConstants.GREATER_THAN));
        return queryObj;
    }
    
    /**
     * Grouped listing across all item names.
     */
    public JSONObject getRequestsRaisedForItems() throws Exception {
        return getRequestsRaisedForItems(null, true);
    }

    /**
     * Runs in two passes. The first collects the ids of open or approved requests without an
     * order, optionally limited to the given item names and to accessible sites and the MSP
     * account. The second reselects those ids, either grouped by item name with more than one
     * request, or as single rows with item and vendor. Returns an empty JSONObject when the first
     * pass finds nothing.
     */
    public JSONObject getRequestsRaisedForItems(String[] itemNames, boolean isGroupBy) throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id"});
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, QueryConstants.IN);
        compareObj =  compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").toArray(), QueryConstants.IN);
        }
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getMSPPurchaseRequestRepository().addThreadLocalAccountCriteria(queryObj);
        }
        if (itemNames != null) {
            // The item filter is added to compareObj, which is attached to the query only on the
            // next line. So it applies even though the MSP criteria were added before it.
            compareObj =  compareObj.and("item_name", itemNames, QueryConstants.IN, Boolean.FALSE);
        }
        queryObj.addCriteria(compareObj);
        DataObject dObject = new DOManager().getDataObject(queryObj);
        if(dObject.containsTable("PurchaseRequest")) {
            List requestIds = new ArrayList<>(dObject.size("PurchaseRequest"));
            Iterator it = dObject.getRows("PurchaseRequest");
            while (it.hasNext()) {
                requestIds.add((Long) ((Row) it.next()).get("REQUESTID"));
            }
            // A fresh query is built, so the second pass is filtered by the collected ids and the
            // account only, not by status again.
            queryObj = new QueryGenerator("purchaseRequest");
            if (isGroupBy) {
                queryObj.addFields(new String[] {"request_id", "item_name"});
                queryObj.addGroupFields(new String[] {"item_name"}, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1), QueryConstants.GREATER_THAN));
            }
            else {
                queryObj.addFields(new String[] {"request_id", "item_name", "vendor_name"});
            }
            queryObj.addCriteria(new Compare("request_id", requestIds.toArray(), QueryConstants.IN));
            if (ServiceDeskUtil.isMSPLicense()) {
                MSPFactory.getMSPPurchaseRequestRepository().addThreadLocalAccountCriteria(queryObj);
            }
            return new DOManager().getJSONObject(queryObj);
        }
        else {
            return new JSONObject();
        }
    }
    
    public int getRequestsRaisedForSameItem() throws Exception {
        return getRequestsRaisedForSameItem((String[]) null);
    }
    
    /**
     * Counts item names that have more than one open or approved request without an order; under
     * MSP, each item and account pair counts. Optionally limited to the given names. Example:
     * [Laptop] appearing in two such requests gives 1. A negative size maps to 0.
     */
    public int getRequestsRaisedForSameItem(String[] itemNames) throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id", "product"});
        Compare compareObj = new Compare("status_name", new String[] {"Open", "Approved"}, QueryConstants.IN);
        compareObj = compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        if (itemNames != null) {
            compareObj =  compareObj.and("item_name", itemNames, QueryConstants.IN);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            compareObj = compareObj.and("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(), "Assets").toArray(), QueryConstants.IN);
        }
        String[] groupBy = {"item_name"};
        queryObj.addCriteria(compareObj);
        if (ServiceDeskUtil.isMSPLicense()) {
            queryObj.addFields(new String[] {"request_id", "product", "account_id"});
            groupBy = new String[] {"item_name", "account_id"};
            MSPFactory.getMSPPurchaseRequestRepository().addThreadLocalAccountCriteria(queryObj);
        }
        queryObj.addGroupFields(groupBy, new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID").count(), Long.valueOf(1), QueryConstants.GREATER_THAN));
        int count = new DOManager().getDataObject(queryObj).size("PurchaseRequest");
        return (count < 0) ? 0:count;
    }
    /**
     * Vendor ids of the given requests, one per returned row, which can include nulls. Returns an
     * empty list when nothing matches.
     */
    public List getVendorList(Long[] requestIds) throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"vendor"});
        Compare compareObj = new Compare("request_id", requestIds, QueryConstants.IN);
        queryObj.addCriteria(compareObj);
        DataObject dObject = new DOManager().getDataObject(queryObj);
        List vendors = new ArrayList<>();
        
        if (dObject.containsTable("PurchaseRequest")) {
            Iterator it = dObject.getRows("PurchaseRequest");
            while (it.hasNext()) {
                vendors.add(((Row) it.next()).get("VENDORID"));
            }
        }
        return vendors;
    }
    
    /**
     * True only when every given id is an existing request that is not Closed, Canceled or
     * Rejected, because the matched row count must equal the array length. Example: ids [1, 2]
     * with request 2 Closed give one row, so false. A repeated id such as [1, 1] also gives one
     * row against length 2, so false.
     */
    public boolean canAssociatePRToSR(Long[] requestIds) throws Exception {
        PurchaseRepository repository = new PurchaseRepository();
        QueryGenerator query = new QueryGenerator("purchaseRequest");
        query.addFields(new String[] {"request_id"});
        Compare compareObj = new Compare("request_id", requestIds, QueryConstants.IN);
        compareObj = compareObj.and("status_id", new Long[] {repository.getStatusID("Closed"), repository.getStatusID("Canceled"), repository.getStatusID("Rejected")}, QueryConstants.NOT_IN);
        query.addCriteria(compareObj);
        DataObject dObject = getDataObject(query.getSelectQuery());
        if (dObject.containsTable("PurchaseRequest")) {
            return (dObject.size("PurchaseRequest") == requestIds.length) ? true:false;
        }
        return false;
    }
    
    /**
     * True only when every given work order is a service request (IS_CATALOG_TEMPLATE true) with a
     * pending status. It must also have no delete history row, and an approval status that is
     * either Approved or absent. The left joins keep work orders that lack state, approval or
     * delete rows, so these criteria can be tested on them. The row count must equal the array
     * length.
     */
    public boolean canAssociateSRToPR(Long[] serviceRequestIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        String[] workOrderId = { "WORKORDERID" };
        Join workorderStates = new Join("WorkOrder", "WorkOrderStates", workOrderId, workOrderId, Join.LEFT_JOIN);
        query.addJoin(workorderStates);
        String[] statusId = { "STATUSID" };
        Join statusDefinition = new Join("WorkOrderStates", "StatusDefinition", statusId, statusId, Join.LEFT_JOIN);
        query.addJoin(statusDefinition);
        String[] appStatusId = { "APPR_STATUSID" };
        // Approval rows are matched by WorkOrderStates.APPR_STATUSID against
        // ApprovalStatusDefinition.STATUSID.
        Join appStatusDefinition = new Join("WorkOrderStates", "ApprovalStatusDefinition", appStatusId, statusId, Join.LEFT_JOIN);
        query.addJoin(appStatusDefinition);
        Join trash = new Join("WorkOrder", "WORKORDERDELETEHISTORY", workOrderId, workOrderId, Join.LEFT_JOIN);
        query.addJoin(trash);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), serviceRequestIds, QueryConstants.IN);
        criteria = criteria.and(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria additionalCri = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        // After the left join, a null WORKORDERDELETEHISTORY.WORKORDERID means the work order has
        // no delete history row.
        additionalCri = additionalCri.and(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), null, QueryConstants.EQUAL);
        Criteria approvalCri = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), "Approved", QueryConstants.EQUAL);
        approvalCri = approvalCri.or(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), null, QueryConstants.EQUAL);
        additionalCri = additionalCri.and(approvalCri);
        criteria = criteria.and(additionalCri);
        query.setCriteria(criteria);
        DataObject dObject = getDataObject(query);
        if (dObject.containsTable("WorkOrder")) {
            return (dObject.size("WorkOrder") == serviceRequestIds.length) ? true:false;
        }
        return false;
    }
    
    /**
     * Looks for any given request that is neither Open nor Approved and still has no order;
     * finding one returns false. So true means each given request is Open, Approved, or already
     * linked to an order. Ids that do not exist never cause a false.
     */
    public boolean canCreatePO(Long[] requestIds) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
        queryObj.addFields(new String[] {"request_id"});
        Compare compareObj = new Compare("request_id", requestIds, QueryConstants.IN);
        compareObj = compareObj.and("status_name", new String[] {"Open","Approved"}, QueryConstants.NOT_IN);
        compareObj = compareObj.and("purchase_order_id", null, QueryConstants.EQUAL);
        queryObj.addCriteria(compareObj);
        DataObject dObject = getDataObject(queryObj.getSelectQuery());
        if (dObject.containsTable("PurchaseRequest")) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * All PR-to-PO association rows for the given request ids.
     */
    public DataObject getAssociatedPO(Long[] requestIds) throws Exception {
        return getDataObject("PRPOAssociation", new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), requestIds, QueryConstants.IN));
    }
    
    /**
     * User ids configured to be notified by PROpenNotification, read from EscalateToN for that
     * notification's ESCALATETOID. Any exception is printed, and the ids collected up to that
     * point are returned, possibly none.
     */
    public List getNewPRNotificationTechnicianIds() throws Exception {
        List techniciansList = new ArrayList<>();
        try {
            DataObject dObject = NotificationFactory.getInstance().getNotificationDetails("PROpenNotification");
            if (dObject.containsTable("NotificationContent")) {
                Long escalateId = (Long) dObject.getFirstRow("NotificationContent").get("ESCALATETOID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("EscalateToN"));
                query.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
                query.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
                query.setCriteria(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateId, QueryConstants.EQUAL));
                DataObject notifyDO = getDataObject(query);
                if (notifyDO.containsTable("EscalateToN")) {
                    Iterator it = notifyDO.getRows("EscalateToN");
                    while (it.hasNext()) {
                        techniciansList.add(((Row) it.next()).get("USERID"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return techniciansList;
    }

	/**
	 * Requires the ViewPurchaseOrder role. The role check sits inside the try, so a missing role,
	 * like any other failure, is printed and yields null instead of an exception. The comment
	 * codes of the listed orders are translated in place.
	 */
	public JSONObject getPurchaseOrderList(JSONObject listViewInput) throws Exception {
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
				throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.NO_OPERATION_ALLOWED);
			}
	        JSONObject jsonObj = new APIUtil().getListViewData(listViewInput, "purchaseorders", null, null);
	        if (jsonObj.has("purchaseorders")) {
        		translatePOComments(jsonObj);
	        }
	        return jsonObj;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Handles list results ('purchaseorders', comment key 'comments') and nested results
	 * ('purchase_orders', comment key 'po_comments'). The records, whether one object or an array,
	 * are also stored under 'purchaseOrder'. For each record with a non-empty code, canceled and
	 * rejected codes become structured details and the comment is set to JSONObject.NULL. Any
	 * other code becomes localized text.
	 */
	public void translatePOComments(JSONObject jsonObj) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONArray purchaseOrders = null;
        int size = 0;
        Object tempObj = null;
        String commentText = null;
        if (jsonObj.has("purchaseorders")) {
        	tempObj = jsonObj.get("purchaseorders");
        	commentText = "comments";
        }
        else if (jsonObj.has("purchase_orders")) {
        	tempObj = jsonObj.get("purchase_orders");
        	commentText = "po_comments";
        }
        if (tempObj != null) {
        	if (tempObj instanceof JSONObject) {
                purchaseOrders = new JSONArray();
                purchaseOrders.put(tempObj);
                jsonObj.put("purchaseOrder", purchaseOrders);
                size = purchaseOrders.length();
            }
            else if (tempObj instanceof JSONArray) {
                purchaseOrders = (JSONArray) tempObj;
                jsonObj.put("purchaseOrder", purchaseOrders);
                size = purchaseOrders.length();
            }
            if (size > 0) {
                String canceledDetails = "canceledDetails";
                String rejectedDetails = "rejectedDetails";
                String colon = ":::";
                for (int i = 0; i < size; i++) {
                    JSONObject purchaseOrder = (JSONObject) purchaseOrders.get(i);
                    // A code splits on ':::' into arguments followed by a message key. Example:
                    // '42:::1500:::late:::po.canceled.state' gives user id 42, time 1500 and
                    // reason 'late'.
                    if (purchaseOrder.has(commentText) && purchaseOrder.get(commentText) != JSONObject.NULL && !"".equals(purchaseOrder.get(commentText))) {
                        String[] comments = ((String) purchaseOrder.get(commentText)).split(colon);
                        if (comments[comments.length - 1].endsWith("canceled.state")) {
                            purchaseOrder.put(canceledDetails, getCanceledDetails(comments));
                            purchaseOrder.put(commentText, JSONObject.NULL);
                        } 
                        else if (comments[comments.length - 1].endsWith("rejected.state")) {
                            purchaseOrder.put(rejectedDetails, getRejectedDetails(comments));
                            purchaseOrder.put(commentText, JSONObject.NULL);
                        }
                        else {
                            purchaseOrder.put(commentText, getTranslatedComment(comments, bnd));
                        }
                    }
                    else if (!purchaseOrder.has(commentText)) {
                    	// The first record that lacks the comment key ends the method, leaving any
                    	// later records as they are.
                    	return;
                    }        
                }
            }
        }
	}
	
	/**
	 * Builds localized text from a PO comment code. A single part is a plain bundle key. Otherwise
	 * the key's suffix decides which arguments are rewritten before formatting: user ids become
	 * HTML-encoded names, epoch values become dates in the current user's format, and free text is
	 * HTML-encoded. An unknown suffix returns the raw key, and any exception is printed and yields
	 * null.
	 */
	public String getTranslatedComment(String[] comments, SDResourceBundle bnd) throws Exception {
        try {
            int totalParameter = comments.length;
            String message = comments[totalParameter - 1];
            if (totalParameter == 1) {
                return bnd.getString(comments[0]);
            }
            // Example: ['42', 'x.open.state'] gives the bundle text for that key, with argument 0
            // replaced by the encoded name of user 42. The key itself is still passed as the last
            // argument.
            if (message.endsWith("open.state") || message.endsWith("open.state.moredays.case1") || message.endsWith("open.state.moredays.case2")) {
                comments[0] = IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
                message = bnd.getString(message, comments);
            }
            else if (message.endsWith("approved.state") || message.endsWith("ordered.state") || message.endsWith("received.state") || message.endsWith("partiallyreceived.state") || message.endsWith("payment.state") || message.endsWith("invoice.state") || message.endsWith("pendingapproval.case4")) {
                comments[0] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[0]), "-");
                message = bnd.getString(message, comments);
            }
            else if (message.endsWith("rejected.state")) {
                // Rejected layout is user id, level, time, reason, key. Canceled layout is user
                // id, time, reason, key. The indexes in these two branches follow those layouts.
                comments[0] = IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
                comments[2] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-");
                comments[3] = IAMEncoder.encodeHTML(comments[3]);
                message = bnd.getString(message, comments);
            }
            else if (message.endsWith("canceled.state")) {
                comments[0] = IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
                comments[1] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[1]), "-");
                comments[2] = IAMEncoder.encodeHTML(comments[2]);
                message = bnd.getString(message, comments);
            }
            else if (message.endsWith("pendingapproval.case2")) {
                comments[1] = IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[1])));
                comments[2] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-");
                message = bnd.getString(message, comments);
            }
            else if (message.endsWith("tooltip.overdue")) {
                comments[0] = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[0]), "-");
                message = bnd.getString(message, comments);
            }
            return message;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Priority list for admin pages. Requires the SDAdmin role, otherwise a ValidationException
	 * with NO_OPERATION_ALLOWED is thrown.
	 */
	public JSONObject getPurchaseRequestPriorityList(JSONObject listViewInput) throws Exception 
    {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.NO_OPERATION_ALLOWED);
        }
        return new APIUtil().getListViewData(listViewInput, "purchaserequests", "priority", null);
    }
    
    /**
     * Purchase type list for admin pages. Requires the SDAdmin role, otherwise a
     * ValidationException with NO_OPERATION_ALLOWED is thrown.
     */
    public JSONObject getPurchaseRequestTypeList(JSONObject listViewInput) throws Exception {
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.NO_OPERATION_ALLOWED);
        }
        return new APIUtil().getListViewData(listViewInput, "purchaserequests", "purchase_type", null);
    }
    
    /**
     * Top-level request list, with no parent request and no sub-entity.
     */
    public JSONObject getPurchaseRequestList(JSONObject listViewInput) throws Exception {
        return getPurchaseRequestList(null, listViewInput);
    }
    
    public JSONObject getPurchaseRequestList(Long requestId, JSONObject listViewInput) throws Exception {
        return getPurchaseRequestList(requestId, listViewInput, null);
    }
    
    /**
     * Requires the purchase feature to be enabled. Including archieved_requests or
     * service_requests also needs the ViewRequests role, otherwise an UnauthorizedAccessException
     * is thrown. Paging is overridden, the result is normalized to an array under
     * 'purchaserequests', and comment codes are translated. A null listing raises a
     * ValidationException with GENERAL_FAILURE.
     */
    public JSONObject getPurchaseRequestList(Long requestId, JSONObject listViewInput, String subEntityName) throws Exception {
        JSONObject listViewData;
        if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_REQUEST);
        }
        if (listViewInput.has("include")) {
            JSONArray listViewIncludes = listViewInput.getJSONArray("include");
            for (int i = 0; i < listViewIncludes.length(); i++) {
                if (("archieved_requests".equals(listViewIncludes.get(i)) || "service_requests".equals(listViewIncludes.get(i))) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    throw new UnauthorizedAccessException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
                }
            }
        }
        // The caller's list_info is replaced entirely. start_index is forced to 1, and row_count
        // to 10000 unless the caller asked for 1 to 9999 rows. Example: 50 stays 50, while 0 or
        // 20000 become 10000. Any other list_info keys are dropped, and a missing list_info makes
        // getJSONObject throw.
        JSONObject list_info = new JSONObject().put("row_count", 10000);
        list_info.put("start_index",1);
        if (listViewInput.getJSONObject("list_info").has("row_count")) {
            Integer value = Integer.parseInt(listViewInput.getJSONObject("list_info").get("row_count").toString());
            if (value > 0 && value < 10000) {
                list_info.put("row_count", value);
            }
        }
        listViewInput.put("list_info", list_info);
        if ((listViewData = new APIUtil().getListViewData(listViewInput, "purchaserequests", subEntityName, requestId)) == null) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.api.errormessage.no.data.dound"), PRConstants.GENERAL_FAILURE);
        }
        if (listViewData.has("purchaserequests")) {
            Object tempObject = listViewData.get("purchaserequests");
            JSONArray totalRecords = null;
            // A single record arrives as an object. Wrapping it keeps 'purchaserequests' an array
            // for every caller.
            if (tempObject instanceof JSONObject) {
                totalRecords = new JSONArray();
                totalRecords.put(tempObject);
                listViewData.put("purchaserequests", (Object) totalRecords);
            }
            else if (tempObject instanceof JSONArray) {
                totalRecords = (JSONArray) tempObject;
                listViewData.put("purchaserequests", (Object) totalRecords);
            }
            translatePRComments(totalRecords);
        }
        return listViewData;
    }
    
    /**
     * Returns an empty map when the approver may act. Otherwise it holds errormessage and
     * errorcode, plus associatedentity and status for final states. Checks run in order and stop
     * at the first failure: approver or backup approver, owner approving their own request,
     * existing order, then status. Codes: 60002 not an approver, 60008 owner, 60009 order exists,
     * 60000 stale link, 60005 already final. Statuses not listed pass without error.
     */
    public HashMap<String, Object> validatePRApproval(Long requestId, Long approvalLevel, Long approverId, String statusName, SDResourceBundle bnd) throws Exception {
        // The status is read from the database only when the caller did not supply it.
        if (statusName == null) {
            statusName = getPurchaseRequestStatus(requestId);
        }
        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        String errorMessage = "errormessage";
        String errorcode = "errorcode";
        String status = "status";
        String associatedEntity = "associatedentity";
        PurchaseRepository repo_purch = new PurchaseRepository();
        if (!repo_purch.isPOApprover(approverId) && !POUtil.getInstance().isConfiguredAsBackupApprover(requestId, approvalLevel, approverId, false)) {
            logger.log(Level.INFO, "The approver should act as Purchase Approver");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.errmsg"));
            validationResult.put(errorcode, 60002);
        }
        else if (!repo_purch.canPROwnerApprove(requestId, approverId)) {
            logger.log(Level.INFO, "PR owner can not act as Approver");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.errmsg"));
            validationResult.put(errorcode, 60008);
        }
        else if (isPOAlreadyCreated(requestId)) {
            logger.log(Level.INFO, "Purchase request is already PO Created.You cannot approved this PR.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadypocreated"));
            validationResult.put(errorcode, 60009);
        }
        else if ("Open".equals(statusName)) {
            logger.log(Level.INFO, "Might be approver is approving PR by old Link");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approval.oldLinkMessage"));
            validationResult.put(errorcode, 60000);
        }
        else if ("Approved".equals(statusName)) {
            logger.log(Level.INFO, "Purchase request is already approved.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadyapproved"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        }
        else if ("Rejected".equals(statusName)) {
            logger.log(Level.INFO, "Purchase request is already rejected.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.reject.alreadyrejected"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        }
        else if ("Canceled".equals(statusName)) {
            logger.log(Level.INFO, "Purchase request is already canceled.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadycanceled"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        }
        else if ("Closed".equals(statusName)) {
            logger.log(Level.INFO, "Purchase request is already closed.");
            validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approve.alreadyclosed"));
            validationResult.put(associatedEntity, "Purchase Request");
            validationResult.put(errorcode, 60005);
            validationResult.put(status, statusName);
        }
        else if ("Pending Approval".equals(statusName)) {
            // Acting on a level other than the one in process counts as a stale link. Example:
            // level 1 acted on while level 2 is in process gives 60000. A null in-process level
            // skips this test and goes straight to the approver list.
            Long inProcessLevel = repo_purch.getInProcessLevel(requestId);
            if (inProcessLevel != null && inProcessLevel.longValue() != approvalLevel.longValue()) {
                logger.log(Level.INFO, "Might be approver is approving PR by old link");
                validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approval.oldLinkMessage"));
                validationResult.put(errorcode, 60000);
            }
            else {
                DataObject dObject = repo_purch.getPRLevelApprovers(requestId, approvalLevel);
                boolean approverFound = false;
                if (dObject.containsTable("ApprovalDetails")) {
                    Iterator it = dObject.getRows("ApprovalDetails");
                    while (it.hasNext()) {
                        // APPROVERID must be non-null in every ApprovalDetails row, or unboxing
                        // for the comparison throws.
                        if (((Long) ((Row) it.next()).get("APPROVERID")).equals(approverId)) {
                            approverFound = true;
                            break;
                        }
                    }
                }
                if (!approverFound) {
                    logger.log(Level.INFO, "Might be approver is approving PR by old link");
                    validationResult.put(errorMessage, bnd.getString("sdp.purchase.request.approval.oldLinkMessage"));
                    validationResult.put(errorcode, 60002);
                }
            }
        }
        if (validationResult.size() > 0) {
            logger.log(Level.SEVERE, "PurchaseRequestRepository :: validatePRApproval ==> validationResult : {0}", validationResult);
        }
        return validationResult;
    }
    
    /**
     * A reject operation requires comments; every other operation needs no extra attribute.
     */
    public List<String> getMandatoryAttrsForPRApproval(SDPAPIForm apiForm) {
        List<String> attributes = new ArrayList<>();
        String operation = apiForm.getSophisticatedOperation();
        if ("reject".equals(operation)) {
            attributes.add("comments");
        }
        return attributes;
    }
    
    /**
     * Item names of the request's requested items. Returns null for a null id, and an empty array
     * when there are no items.
     */
    public String[] getProductsForPR(Long requestId) throws Exception {
        if (requestId != null) {
            ArrayList<String> productNames = new ArrayList<>();
            DataObject dObj = new PurchaseRepository().getPurchaseRequestDetails(requestId, new String[] {"item_name"});
            if (dObj.containsTable("requested_items")) {
                Row rowObj = null;
                String productName = null;
                Iterator it = dObj.getRows("requested_items");
                while (it.hasNext()) {
                    rowObj = (Row) it.next();
                    productName = (String) rowObj.get("ITEMNAME");
                    productNames.add(productName);
                }
            }
            return getStringArray(productNames);
        }
        return null;
    }
    
    /**
     * List-page counterpart of translatePOComments, for request records. canceled.case1 and
     * rejected.case1 codes become canceledDetails or rejectedDetails, with the comment set to
     * JSONObject.NULL; any other code becomes localized text. The first record without 'comments'
     * ends the method.
     */
    private void translatePRComments(JSONArray purchaseRequests) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        int size = purchaseRequests.length();
        if (size > 0) {
            String commentText = "comments";
            String canceledDetails = "canceledDetails";
            String rejectedDetails = "rejectedDetails";
            String colon = ":::";
            for (int i = 0; i < size; i++) {
                JSONObject purchaseRequest = (JSONObject) purchaseRequests.get(i);
                if (purchaseRequest.has(commentText) && purchaseRequest.get(commentText) != JSONObject.NULL) {
                    String[] comments = ((String) purchaseRequest.get(commentText)).split(colon);
                    if (comments[comments.length - 1].endsWith("canceled.case1")) {
                        purchaseRequest.put(canceledDetails, getCanceledDetails(comments));
                        purchaseRequest.put(commentText, JSONObject.NULL);
                    }
                    else if (comments[comments.length - 1].endsWith("rejected.case1")) {
                        purchaseRequest.put(rejectedDetails, getRejectedDetails(comments));
                        purchaseRequest.put(commentText, JSONObject.NULL);
                    }
                    else {
                        purchaseRequest.put(commentText, getTranslatedPRComment(comments, bnd));
                    }
                }
                else if (!purchaseRequest.has(commentText)) {
                    return;
                }
            }
        }
    }

    
    /**
     * Detail-page version. Falls back to the default locale bundle when the user's bundle cannot
     * be built. The request's own comment is translated only when request_status is present. Each
     * nested order's po_comments goes through getTranslatedComment, without extracting canceled or
     * rejected details.
     */
    private void translatePRCommentsForDetailsPage(JSONObject jsonObj) throws Exception {
        SDResourceBundle bnd = null;
        try {
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        } catch (Exception ex) {
            ex.printStackTrace();
            bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
        }
        String commentText = "comments";
        String colon = ":::";
        JSONObject purchaseRequest = (JSONObject) jsonObj.get("purchaserequests");
        if (purchaseRequest.has("request_status")) {
            String statusName = (String) ((JSONObject) purchaseRequest.get("request_status")).get("name");
            if (purchaseRequest.has(commentText) && purchaseRequest.get(commentText) != JSONObject.NULL) {
                String[] comments = ((String) purchaseRequest.get(commentText)).split(colon);
                if (comments[comments.length - 1].endsWith("canceled.case1")) {
                    purchaseRequest.put("canceledDetails", getCanceledDetails(comments));
                    purchaseRequest.put(commentText, JSONObject.NULL);
                }
                else if (comments[comments.length - 1].endsWith("rejected.case1")) {
                    purchaseRequest.put("rejectedDetails", getRejectedDetails(comments));
                    purchaseRequest.put(commentText, JSONObject.NULL);
                }
                else {
                    purchaseRequest.put(commentText, getTranslatedPRComment(comments, bnd));
                }
            }
        }
        if (purchaseRequest.has("purchase_orders")) {
            JSONArray purchaseOrders = (JSONArray) purchaseRequest.get("purchase_orders");
            String poComment = "po_comments";
            for (int i = 0; i < purchaseOrders.length(); i++) {
                JSONObject purchaseOrder = purchaseOrders.getJSONObject(i);
                if (purchaseOrder.has(poComment) && purchaseOrder.get(poComment) != JSONObject.NULL) {
                    purchaseOrder.put(poComment, getTranslatedComment(((String) purchaseOrder.get(poComment)).split(colon), bnd));
                }
            }
        }
    }
    
    /**
     * Canceled code layout is user id, epoch time, reason, key. Example: '42:::1500:::late:::k'
     * gives canceledBy id '42' with that user's name, canceledOn value '1500' with its formatted
     * display_value, and reasonComments 'late'.
     */
    private Map getCanceledDetails(String[] comments) throws Exception {
        Map canceledBy = new HashMap();
        canceledBy.put("id", comments[0]);
        canceledBy.put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
        Map canceledOn = new HashMap();
        canceledOn.put("value", comments[1]);
        canceledOn.put("display_value", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[1]), "-"));
        Map canceledDetails = new HashMap();
        canceledDetails.put("canceledBy", canceledBy);
        canceledDetails.put("canceledOn", canceledOn);
        canceledDetails.put("reasonComments", comments[2]);
        return canceledDetails;
    }
    
    /**
     * Rejected code layout is user id, level, epoch time, reason, key. The level is passed through
     * as text under rejectedLevel.
     */
    private Map getRejectedDetails(String[] comments) throws Exception {
        Map rejectedBy = new HashMap();
        rejectedBy.put("id", comments[0]);
        rejectedBy.put("name", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
        Map rejectedOn = new HashMap();
        rejectedOn.put("value", comments[2]);
        rejectedOn.put("display_value", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-"));
        Map rejectedDetails = new HashMap();
        rejectedDetails.put("rejectedBy", rejectedBy);
        rejectedDetails.put("rejectedLevel", comments[1]);
        rejectedDetails.put("rejectedOn", rejectedOn);
        rejectedDetails.put("reasonComments", comments[3]);
        return rejectedDetails;
    }

    /**
     * Request counterpart of getTranslatedComment, using the case keys of request comments, such
     * as the open.case1 code stored on creation. Exceptions propagate instead of yielding null.
     * The arguments array is modified in place.
     */
    public String getTranslatedPRComment(String[] comments, SDResourceBundle bnd) throws Exception{
        int totalParameter = comments.length;
        String message=comments[totalParameter-1];
        if(totalParameter == 1) {
            return bnd.getString(comments[0]);
        }
        if(message.endsWith("open.case1") || message.endsWith("open.case2") || message.endsWith("open.case3")) {
            comments[0]=IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
            message=bnd.getString(message,comments);
        }
        else if(message.endsWith("open.case4") || message.endsWith("pendingapproval.case4") || message.endsWith("approved.case1")) {
            // In these cases the first argument is a time, formatted in the current user's date
            // format.
            comments[0]=ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[0]), "-");
            message=bnd.getString(message,comments);
        }
        else if(message.endsWith("rejected.case1")) {
            comments[0]=ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0]));
            comments[2]=ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-");
            message=bnd.getString(message,comments);
        }
        else if(message.endsWith("canceled.case1")) {
            comments[0]=IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[0])));
            comments[1]=ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[1]), "-");
            message=bnd.getString(message,comments);
        }
        else if(message.endsWith("pendingapproval.case2")) {
            comments[1]=IAMEncoder.encodeHTML(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(comments[1])));
            comments[2]=ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(comments[2]), "-");
            message=bnd.getString(message,comments);
        }
        return message;
    }
    
    /**
     * Work order ids linked to the purchase request. Returns an empty array, not null, when there
     * are none.
     */
    public Long[] getAssociatedServiceRequests(Long purchaserequestid) throws Exception{
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "service_requests");
        queryObj.addFields(new String[] {"service_request_id"});
        queryObj.addCriteria( new Compare("purchase_request_id", purchaserequestid, QueryConstants.EQUAL));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("service_requests")) {
            Row rowObj = null;
            Long[] servicerequestids = new Long[dObj.size("service_requests")];
            int i = 0;
            Iterator it = dObj.getRows("service_requests");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                servicerequestids[i++] = (Long) rowObj.get("WORKORDERID");
            }
            return servicerequestids;
        }
        return new Long[0];
    }
    
    /**
     * Purchase request ids linked to the work order. Returns an empty array, not null, when there
     * are none.
     */
    public Long[] getAssociatedPurchaseRequests(Long servicerequestid) throws Exception {
        QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "service_requests");
        queryObj.addFields(new String[] {"purchase_request_id"});
        queryObj.addCriteria( new Compare("service_request_id", servicerequestid, QueryConstants.EQUAL));
        DataObject dObj = new DOManager().getDataObject(queryObj);
        if(dObj.containsTable("service_requests")) {
            Row rowObj = null;
            Long[] purchaserequestids = new Long[dObj.size("service_requests")];
            int i = 0;
            Iterator it = dObj.getRows("service_requests");
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                purchaserequestids[i++] = (Long) rowObj.get("REQUESTID");
            }
            return purchaserequestids;
        }
        return new Long[0];
    }

	/**
	 * True only when the user has an SDUser row whose STATUS is 'ACTIVE'.
	 */
	public boolean isActiveUser(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
		query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		if (getDataObject(query).containsTable("SDUser")) {
			return true;
		}
		return false;
	}
    
    public JSONObject getPurchaseQuoteList(JSONObject listViewInput) throws Exception{
        return getPurchaseQuoteList(null, listViewInput);
    }
    
    /**
     * The id given here is passed on as the parent id of the quote listing, with no sub-entity.
     */
    public JSONObject getPurchaseQuoteList(Long quoteId, JSONObject listViewInput) throws Exception{
        return getPurchaseQuoteList(quoteId, listViewInput, null);
    }
    
    /**
     * Requires the purchase feature to be enabled. The 'quotes' value is normalized to a
     * java.util.ArrayList. A single LinkedHashMap record is wrapped, an ArrayList is kept as is,
     * and a JSONArray is reduced to its first element only. Any other shape is left unchanged.
     */
    public JSONObject getPurchaseQuoteList(Long requestId, JSONObject listViewInput, String subEntityName) throws Exception {
        JSONObject listViewData;
        if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_QUOTE);
        }
        // has() is called directly on what getListViewData returns, so that call must not return
        // null here.
        if ((listViewData = new APIUtil().getListViewData(listViewInput, "quotes", subEntityName, requestId)).has("quotes")) {
            Object tempObject = listViewData.get("quotes");
            ArrayList totalRecords = null;
            if (tempObject instanceof LinkedHashMap) {
                totalRecords = new ArrayList(1);
                totalRecords.add(tempObject);
                listViewData.put("quotes", (Object) totalRecords);
            }
            else if (tempObject instanceof ArrayList) {
                totalRecords = (ArrayList) tempObject;
            }
            else if (tempObject instanceof JSONArray) {
                totalRecords = new ArrayList(1);
                if (((JSONArray) tempObject).length() > 0) {
                    totalRecords.add(((JSONArray) tempObject).get(0));
                }
                listViewData.put("quotes", (Object) totalRecords);
            }
        }
        return listViewData;
    }
    
    public JSONObject getPurchaseQuoteDetails(Long quoteId) throws Exception {
        return getPurchaseQuoteDetails(quoteId, false, false, false);
    }
    
    public JSONObject getPurchaseQuoteDetails(Long quoteId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat) throws Exception {
        return getPurchaseQuoteDetails(quoteId, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, false, "quotes", null);
    }
    
    /**
     * Requires the purchase feature to be enabled. A restricted technician must either be the
     * quote's technician or have access to its site. Otherwise a ValidationException with
     * CANNOT_VIEW_QUOTE is thrown.
     */
    public JSONObject getPurchaseQuoteDetails(Long quoteId, boolean fetchPermissions, boolean fetchDisplayLabels, boolean usePersonalizedDateFormat, boolean fetchOneToOneRelationship, String moduleName, String onetomanyRelationship) throws Exception {
        JSONObject jsonObj;
        PurchaseRepository repo = new PurchaseRepository();
        if(!ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
            throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_QUOTE);
        }
        // Because of short-circuiting, the technician and site lookups run only for restricted
        // users. The site lookup runs only when the user is not the quote's technician.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().getUserId().equals(repo.getPurchaseQuoteTechnician(quoteId)) && !TechSiteMappingUtil.getInstance().siteTechAccessibility(getPurchaseQuoteSiteId(quoteId))) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            throw new ValidationException(bnd.getString("sdp.common.noprivilege"), PRConstants.CANNOT_VIEW_QUOTE);
        }
        if ((jsonObj = new APIUtil().getJSONObject(quoteId, moduleName, onetomanyRelationship, fetchPermissions, fetchDisplayLabels, usePersonalizedDateFormat, fetchOneToOneRelationship, false)) != null) {
            return jsonObj;
        }
        return null;
    }
    
    /**
     * Returns REQUESTID and UID of WOToPurchaseRequests rows whose WORKORDERID matches a work
     * order that WorkOrderToPurchaseOrder links to the given purchase order. Reads through
     * DataAccessUtil rather than the repository's getDataObject.
     */
    public DataObject getPRIdsNotAssociatedToSR(Long purchaseOrderId) throws Exception {
    	String[] workOrderId = { "WORKORDERID" };
    	String associationTable = "WOToPurchaseRequests";
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
		query.addSelectColumn(Column.getColumn(associationTable, "REQUESTID"));
		query.addSelectColumn(Column.getColumn(associationTable, "UID"));
		Join joinPOtoPR = new Join("WorkOrderToPurchaseOrder", associationTable, workOrderId, workOrderId, Join.LEFT_JOIN);
		query.addJoin(joinPOtoPR);
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }
    
    /**
     * Given names whose software entry is not of the Managed type, in result row order. A name
     * with several such entries appears once per entry.
     */
    public ArrayList<String> getUnManagedSoftware(String[] softwareNames) throws Exception{
        ArrayList<String> unManagedSoftwareNames= new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),softwareNames, QueryConstants.IN );
        criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),CommonAssetUtil.getInstance().getSoftwareTypes().get("Managed"), QueryConstants.NOT_EQUAL);
        DataObject dObject =CommonAssetUtil.getInstance().getAllSoftware(criteria);
        if(dObject.containsTable("SoftwareList")) {
            Iterator it = dObject.getRows("SoftwareList");
            while (it.hasNext()) {
                unManagedSoftwareNames.add((String)((Row)it.next()).get("SOFTWARENAME"));
            }
        }
        return unManagedSoftwareNames;
    }
}
