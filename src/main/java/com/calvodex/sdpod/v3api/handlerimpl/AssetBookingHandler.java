/*
 * Serves the asset-booking entity in the v3 API by overriding hooks of the generic entity handler
 * for listing, links, authorization, custom operations and history. List requests pass through
 * getSelectQueryWithoutSelectColumns, which joins the status table, then getFilterCriteria and
 * applyScopingRulesForSelectQuery, which narrow rows by status name and by user or site.
 * handleOperation intercepts the "reschedule" update and the "get_asset_summary" read and hands
 * everything else to the parent. The history hooks read per-request state from APIContext's
 * current request ("COMMENTS", "booking_operation", the current bean) and from MDHThreadLocal, so
 * they only work inside a request that has set those values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetBookingHandler extends DefaultEntityHandler {

    /**
     * Filter name that selects every booking; it is matched case-sensitively in getFilterCriteria,
     * unlike PENDING.
     */
    public static final String ALL = "all";
    /**
     * Filter name for bookings that are neither canceled nor loaned; it is matched ignoring case.
     */
    public static final String PENDING = "pending";

    public AssetBookingHandler(Entity entity) {
        super(entity);

        // Maps the "description" field to the history table's DESCRIPTION column so that changes
        // to it are tracked by the parent's history logic.
        historyColumns.put("description", "DESCRIPTION");
    }

    /**
     * Builds the list criteria from list_info.filter_by.name and returns null when no named filter
     * is given, which leaves the list unfiltered by status. The columns used rely on the
     * AssetBookingStatus join added in getSelectQueryWithoutSelectColumns.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria c = null;
        JSONObject listInfoObj = input.getListInfo();
        // Both the filter_by object and its name key must be present; otherwise c stays null.
        if (!listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")) {
            JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
            if (filterBy.optString("name").equals(ALL)) {
                // "all" compares the status NAME against null with NOT_EQUAL.
                c = QueryUtil.getCriteria("AssetBookingStatus", "NAME", null, QueryConstants.NOT_EQUAL);
            } else if (filterBy.optString("name").equalsIgnoreCase(PENDING)) {
                // "pending", in any letter case, excludes both the Canceled and Loaned internal
                // statuses, e.g. an Open booking stays and a Loaned one is dropped.
                c = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[]{"Canceled","Loaned"}, QueryConstants.NOT_IN);
            }
            else {
                // Any other filter name, such as an unknown value, falls back to hiding only
                // canceled bookings.
                c = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[]{"Canceled"}, QueryConstants.NOT_IN);
            }
        }
        return c;
    }

    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery query = super.getSelectQueryWithoutSelectColumns();
        // A left join keeps bookings that have no matching status row, and the status columns used
        // by the filter and by the reschedule allowed-values check become available.
        query.addJoin(QueryUtil.getJoin("AssetBooking", "AssetBookingStatus", "STATUSID", "STATUSID", Join.LEFT_JOIN));
        return query;
    }

    /**
     * Rewrites the parent's action links for a single booking and returns the parent's links
     * unchanged for list views, where eid is null.
     */
    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray newLinks = new JSONArray();
        boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
        JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        if (eid != null) {
            // Worked out once per call from the booking bean, so every link in the loop sees the
            // same answer.
            Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(eob);
            int len = links.length();

            for (int i = 0; i < len; i++) {
                JSONObject link = links.optJSONObject(i);
                // The reschedule link is dropped when the booking cannot be rescheduled; when it
                // stays it gets the display key "booking.reschedule".
                if ("reschedule".equals(link.optString("name"))) {
                    if (!isRescheduleAllowed) {
                        continue;
                    } else {
                        link.put("key", "booking.reschedule");
                    }
                }
                newLinks.put(link);
            }

            // An extra email_user link is added only for technicians, and only when the current
            // helpdesk is not retired.
            if (!isRetiredHelpdesk && ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {
                newLinks.put(new JSONObject().put("method", "get").put("name", "email_user").put("key", "sdp.asset.loan.emailusers"));
            }
        } else {
            newLinks = links;
        }

        return newLinks;
    }

    /**
     * Uses the per-request transient "COMMENTS" value as the history description when one is set,
     * and otherwise the bean's "comments" field, which optString turns into an empty string if
     * absent.
     */
    @Override
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        String comments = entityJson.optString("comments");
        if (APIContext.getAPIRequest().getTransientValue("COMMENTS") != null) {
            comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
        }
        return comments;
    }

    /**
     * Narrows the allowed values offered for referenced entities after the parent's narrowing has
     * been applied.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria cri =  super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if (referEnt.getName().equals("asset_booking_status")) {
            EntityOperation operation = apiRequest.operation;
            // On ADD, the status choices are limited to the status whose internal name is "Open",
            // so a new booking can only start as Open; other operations keep the parent's list.
            if (operation == EntityOperation.ADD) {
                cri   = cri.and(Column.getColumn("AssetBookingStatus", "INTERNAL_NAME"), "Open", QueryConstants.EQUAL);
            }

        }
        return cri;
    }

    /**
     * Handles two custom operations itself and delegates every other request to the parent. Both
     * custom paths first reject asset builds with code 4002 and sites where booking is disabled
     * with code 4007.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();

        // Reschedule path: the new start and end are checked against the booking settings before
        // anything is written.
        if (operation == EntityOperation.UPDATE && "reschedule".equals(operationName)) {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                throw new SDPAPIException(4002);
            } else if (!settings.isBookingEnabled()) {
                throw new SDPAPIException("booking.operations.restrict", 4007, operationName);
            }

            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            JSONObject startTimeJSON = inputJSON.optJSONObject("start_time");
            JSONObject endTimeJSON = inputJSON.optJSONObject("end_time");

            // Both start_time and end_time objects must be present; a missing one fails with 4001
            // naming that field.
            if (startTimeJSON == null) {
                throw new SDPAPIException("booking.reschedule.date.failure", 4001, "start_time");
            }

            if (endTimeJSON == null) {
                throw new SDPAPIException("booking.reschedule.date.failure", 4001, "end_time");
            }

            // optLong gives 0 when "value" is absent, and the display_value fallback below then
            // replaces it.
            long startTime = startTimeJSON.optLong("value");
            long endTime = endTimeJSON.optLong("value");

            String dateFormat = ResourcesUtil.getInstance().getUserDateFormat(apiRequest.userId);

            // When only a display_value is sent, it is parsed with the user's date format and
            // written back into the input JSON, so rescheduleBooking receives a numeric value.
            if (!startTimeJSON.has("value")) {
                String display_value = startTimeJSON.optString("display_value");
                if (display_value != null) {
                    startTime = DateTime.dateInLong(display_value, dateFormat);
                    startTimeJSON.put("value", startTime);
                }
            }

            if (!endTimeJSON.has("value")) {
                String display_value = endTimeJSON.optString("display_value");
                if (display_value != null) {
                    endTime = DateTime.dateInLong(display_value, dateFormat);
                    endTimeJSON.put("value", endTime);
                }
            }

            // The current instant is taken in the user's time zone, but toEpochMilli gives the
            // same epoch milliseconds in any zone, so "now" is comparable with the parsed times.
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);

            ZonedDateTime zdt = ZonedDateTime.now(stm.toZoneId());
            long now = zdt.toInstant().toEpochMilli();

            // These settings are compared directly with millisecond differences between epoch
            // times.
            long booking_period = settings.getBookingAllowedHours();
            long min_time = settings.getPreBookingMinHours();
            long max_time = settings.getPreBookingMaxHours();

            // Checks run in order: start after end, then a duration longer than the allowed
            // booking period. Example: start 1,000 and end 500 fails the first check on end_time.
            if (startTime > endTime) {
                throw new SDPAPIException("sdp.contract.addNew.jsDateDiffErr", 4001, "end_time");
            } else if ((endTime - startTime) > booking_period) {
                throw new SDPAPIException("booking.booking_period.exceed", settings.getBookingAllowedDays(), 4001, "end_time");
            } else if (startTime > now) {
                long difftime = startTime - now;
                if (difftime < min_time) {
                    throw new SDPAPIException("booking.starttime.min.less", settings.getPreBookingMinDays(), 4001, "start_time");
                } else if (difftime > max_time) {
                    throw new SDPAPIException("booking.starttime.max.exceed", settings.getPreBookingMaxDays(), 4001, "start_time");
                }
            } else {
                // A start at or before the current time is reported with the same
                // minimum-lead-time error as one that is too soon.
                throw new SDPAPIException("booking.starttime.min.less", settings.getPreBookingMinDays(), 4001, "start_time");
            }

            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
            EntityMessages em;
            try {
                // The reschedule runs in its own transaction, and endTxn in finally always closes
                // it, whether the commit happened or an exception was raised.
                apiRequest.beginTxn();
                em = AssetBookingUtil.getInstance().rescheduleBooking(apiRequest.entityId, inputJSON);
                apiRequest.commitTxn();
                er.addMessages(em);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - reschedule: {0} ", apiRequest.entity);
                // API exceptions keep their own code and message; any other failure is logged and
                // replaced by code 4004.
                if (e instanceof SDPAPIException) {
                    throw e;
                } else {
                    throw new SDPAPIException(4004);
                }
            } finally {
                apiRequest.endTxn();
            }
            return new APIResult(er);
        } else if (operation == EntityOperation.GET && "get_asset_summary".equals(operationName)) {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                throw new SDPAPIException(4002);
            } else if (!settings.isBookingEnabled()) {
                throw new SDPAPIException("booking.operations.restrict", 4007, operationName);
            }

            // A site id of -1 means the user has no site, so it becomes null and the search
            // matches assets whose site is empty.
            Long siteId = ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId);
            if (siteId == -1 || siteId == -1l) {
                siteId = null;
            }

            JSONObject searchJSON = new JSONObject()
                    .put("field", "is_loanable")
                    .put("value", true)
                    .put("condition", "=");

            JSONArray children = new JSONArray();
            // Without a site the child condition compares the "site" field itself with a null
            // value; with a site it compares "site.id" with that id.
            if (siteId == null) {
                children.put(new JSONObject()
                        .put("field", "site")
                        .put("value", siteId)
                        .put("condition", "=")
                        .put("logical_operator","and"));
            }

            else {
                children.put(new JSONObject()
                    .put("field", "site.id")
                    .put("value", siteId)
                    .put("condition", "=")
                    .put("logical_operator","and"));
            }

            searchJSON.put("children", children);

            JSONObject list_info = new JSONObject();
            list_info.put("group_by", new JSONArray().put("module"));
            // At most 100 rows are requested in this single call.
            list_info.put("row_count", 100);
            list_info.put("search_criteria", searchJSON);

            // The list call runs as the system user, so the caller's own scoping rules do not
            // limit the summary; the site filter above does.
            APIResult result = SDPAPIUtil.invokeListAPICall("asset_asset", list_info, null, MDHUsers.getInstance().getSystemUser(), true, false).result;
            return result;
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    /**
     * Fills one history row, resolving the booking id from the most specific source available: the
     * entity id map first, then the AssetBooking table, then the BookingItem table in the data
     * object.
     */
    @Override
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject dob, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {

        Object bookingId =  null;

        if(entityIDMap != null){
            // The id from the map is stored as a String, while the data-object fallbacks keep
            // whatever type getFirstValue returns.
            bookingId = entityIDMap.get("asset_booking")!=null?String.valueOf(entityIDMap.get("asset_booking")):null;
        }

        if (bookingId == null && dob.containsTable("AssetBooking")) {
            bookingId = dob.getFirstValue("AssetBooking", "BOOKINGID");
        }
        if (bookingId == null && dob.containsTable("BookingItem")) {
            bookingId = dob.getFirstValue("BookingItem", "BOOKINGID");
        }

        r.set("OPERATION",operation);
        r.set("OPERATIONOWNERID",userId);
        r.set("OPERATIONTIME",getOperTimeForHistory());
        r.set("BOOKINGID",bookingId);
        r.set("DESCRIPTION",desc);
    }

    /**
     * Returns the referenced value unchanged instead of resolving it to a name.
     */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        return value;
    }

    /**
     * Narrows list queries to what the caller may see: the system user sees everything, requesters
     * and users without either booking role see only their own bookings, and booking staff with
     * restricted access see only bookings in their sites.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria cri = query.getCriteria();
        if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            return;
        }
        else if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (!ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
            // Merges the ownership condition with any criteria already on the query instead of
            // replacing them.
            Criteria scopeCri = new Criteria(Column.getColumn("AssetBooking", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
            cri = SDPAPIUtil.mergeCriteria(cri, scopeCri);
            query.setCriteria(cri);
        }
        else if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            ServiceDeskUtil.getInstance().addSiteCriteria(query, null, apiRequest.userId, "AssetBooking");
        }
    }

    /**
     * Adds booking-specific checks on top of the parent's authorization, unless the request policy
     * skips authorization entirely.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        EntityOperation oper = info.originalEntityOperation;

        if (isAuthorized) {

            // Asset builds are denied even when the parent check allowed access.
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                isAuthorized = false;
            }
            // Upload is allowed only to holders of BookingTechnician or BookingAdmin, and this
            // branch returns directly.
            if ("upload".equals(info.operationName)) {
                if (!apiRequest.isUserInRole("BookingTechnician") && !apiRequest.isUserInRole("BookingAdmin"))
                    return false;
                else
                    return true;
            } else if (eob != null && (oper == EntityOperation.GET || (oper == EntityOperation.UPDATE && !apiRequest.isSubRequest()))) {

                // Record-level checks apply to reads and to top-level updates of an existing
                // booking; sub-request updates skip them.
                AssetBookingBean bean = (AssetBookingBean) eob;
                Long siteId =  bean.getSiteID();
                Long bookedBy = bean.getBookingUser().optLong("id");

                // Requesters, and users holding neither booking role, may only touch bookings they
                // booked themselves; a booking user without an id gives 0 and never matches.
                if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (!ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
                    Long userId = apiRequest.userId;
                    if (!userId.equals(bookedBy)) {
                        isAuthorized = false;
                    }
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && ServiceDeskUtil.getInstance().isRestrictedAccess() && (siteId != null || !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) && (siteId == null || !TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId))) {
                    isAuthorized = false;
                }
            } else {
                // Without a record, adding a booking or reading the asset summary requires booking
                // to be enabled in the settings.
                String convOperationName = apiRequest.convenienceOperationName;
                if (oper == EntityOperation.ADD || (oper == EntityOperation.GET && "get_asset_summary".equals(convOperationName))) {
                    BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
                    if (!settings.isBookingEnabled()) {
                        isAuthorized = false;
                    }
                }
            }
        }
        return isAuthorized;
    }

    /**
     * Relabels a generic "edit" on a booking as a specific history operation, using state stored
     * on the current request.
     */
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        if (operation.equals("edit") && "asset_booking".equals(entityObj.getName())) {
            // The "booking_operation" transient value marks a reschedule, and it takes priority
            // over any status change in the same request.
            String internal_operation = (String) APIContext.getAPIRequest().getTransientValue("booking_operation");
            if ("reschedule".equals(internal_operation)) {
                operation = "Rescheduled";
            } else {
                // Only when the status key was among the tracked input keys does the new internal
                // status turn the operation into "Canceled" or "Ready For Pickup"; other statuses
                // stay "edit".
                AssetBookingBean currBean = (AssetBookingBean) APIContext.getAPIRequest().inputData.getCurrentBeanObject();
                List tracked_keys = currBean.getTrackedJSONKeys();
                if (tracked_keys.contains("status")) {
                    String status = currBean.getInternalStatusName();
                    if ("Canceled".equals(status)) {
                        operation = "Canceled";
                    }
                    if ("Ready For Pickup".equals(status)) {
                        operation = "Ready For Pickup";
                    }
                }
            }
        }
        return operation;
    }

    /**
     * Adjusts the parent's field differences: on ADD it adds the initial values that form the
     * creation record, and on UPDATE it removes comment-only noise.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);

        EntityOperation operation = APIContext.getAPIRequest().operation;
        EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();

        if (operation == EntityOperation.ADD) {
            AssetBookingBean bookingbean = (AssetBookingBean) newBean;
            historyDiffValues.add(new FieldDiff("USERID", null, bookingbean.getUserID()));
            historyDiffValues.add(new FieldDiff("DEPTID", null, bookingbean.getDeptID()));
            historyDiffValues.add(new FieldDiff("SITEID", null, bookingbean.getSiteID()));
            historyDiffValues.add(new FieldDiff("STARTTIME", null, bookingbean.getStartTime()));
            historyDiffValues.add(new FieldDiff("ENDTIME", null, bookingbean.getEndTime()));
            historyDiffValues.add(new FieldDiff("CREATEDON", null, bookingbean.getCreatedTime()));
            historyDiffValues.add(new FieldDiff("DISPLAYID", null, bookingbean.getDisplayId()));

            // The purpose id is recorded only when the purpose object carries an id.
            JSONObject purpose = bookingbean.optJSONObject("purpose");

            if (purpose != null && purpose.has("id")) {
                historyDiffValues.add(new FieldDiff("PURPOSEID", null, purpose.optLong("id")));
            }

        }

        // An update whose only difference is COMMENTS keeps it as is; otherwise COMMENTS entries
        // are removed. Example: [COMMENTS, STATUSID] becomes [STATUSID], while [COMMENTS] stays
        // [COMMENTS].
        if (operation.equals(EntityOperation.UPDATE) && !historyDiffValues.isEmpty()) {
            if (!(historyDiffValues.size() == 1 && historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS"))) {
                List<FieldDiff> historyDiffValuesChild = new ArrayList<>();
                for (FieldDiff fieldDiff : historyDiffValues) {
                    String fieldOrColName = fieldDiff.getFieldOrColName();
                    if (!fieldOrColName.equals("COMMENTS")) {
                        // A difference is dropped only when the "skip_cancel_booking_validation"
                        // flag equals "true" and the column is LASTUPDATEDBY; every other
                        // difference is kept.
                        if (MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") == null || !("true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))) || !(fieldOrColName.equals("LASTUPDATEDBY")) ) {
                            historyDiffValuesChild.add(fieldDiff);
                        }
                    }
                }
                historyDiffValues = historyDiffValuesChild;
            }
        }
        return historyDiffValues;
    }

    /**
     * For booking items, "criteria" is removed from the partial object before the parent diff
     * runs, and on ADD readable entries are appended instead: product type name, criteria, counts
     * and one ASSETID entry per booked asset.
     */
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {

        if ("booking_item".equals(entityObj.getName())) {
            partialObj.remove("criteria");
        }

        List<FieldDiff> historyDiffValues = super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);

        if ("booking_item".equals(entityObj.getName())) {
            EntityOperation operation = APIContext.getAPIRequest().operation;
            EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();

            if (operation == EntityOperation.ADD) {
                BookingItemBean bookedItem = (BookingItemBean) newBean;

                String productTypeName = "";
                Long productTypeId = bookedItem.getProductTypeId();
                if (productTypeId != null) {
                    productTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
                    historyDiffValues.add(new FieldDiff("product_type_display_value", null, productTypeName));
                }
                // Criteria are recorded only when a product type is known, and are skipped when
                // their text form is "-".
                if (productTypeId != null && bookedItem.getCriteria() != null) {
                    JSONObject criJSON = AssetBookingUtil.getInstance().getCriteriaWithName(productTypeId, bookedItem.getCriteria());
                    String criteria = AssetBookingUtil.getInstance().convertCriteriaToString(productTypeId, bookedItem.getCriteria());

                    if (!"-".equals(criteria)) {
                        historyDiffValues.add(new FieldDiff("CRITERIA", null, criJSON));
                        historyDiffValues.add(new FieldDiff("criteria_display_value", null, criteria));
                    }
                }
                historyDiffValues.add(new FieldDiff("COUNT", null, bookedItem.getCount()));
                historyDiffValues.add(new FieldDiff("LOANEDCOUNT", null, bookedItem.getLoanedCount()));

                // Each booked asset is recorded by name, or by an empty string when it has no
                // asset id.
                JSONArray booked_assets = bookedItem.getAssets();
                int len = booked_assets.length();

                for (int i = 0; i < len; i++) {
                    BookedAssetBean bookedAsset = (BookedAssetBean) booked_assets.optJSONObject(i);
                    String assetName = "";
                    Long assetId = bookedAsset.getAssetId();
                    if (assetId != null) {
                        assetName = AssetUtil.getInstance().getAssetName(assetId);
                    }
                    historyDiffValues.add(new FieldDiff("ASSETID", null, assetName));
                }
            }
        }
        return historyDiffValues;
    }

    @Override
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // History for booked-asset child operations is skipped entirely; other child updates go to
        // the parent.
        if (operationName.startsWith("booked_asset")) {
            return;
        }
        super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaObj = super.getMetaInfoFor(apiRequest);
        // Marks the product_type field as searchable in the metadata returned to clients.
        metaObj.optJSONObject("fields").optJSONObject("product_type").put("searchable", true);
        return metaObj;
    }

    /**
     * For requests from the client, attaches an operation_display_value to each history row by
     * mapping stored operation names to message keys.
     */
    @Override
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray history = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);

        if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().requestPolicy.fromClient) {
            HashMap<String, String> operationValues = new HashMap<>();
            operationValues.put("booking_item_add", "booking.item.add");
            operationValues.put("booking_item_edit", "booking.item.update");
            operationValues.put("booking_item_delete", "booking.item.update");
            operationValues.put("booked_asset_add", "booked.asset.update");
            operationValues.put("booked_asset_edit", "booked.asset.update");
            operationValues.put("add", "sdp.requests.history.created");
            operationValues.put("edit", "sdp.requests.history.updated");
            operationValues.put("Rescheduled", "booking.rescheduled");
            operationValues.put("Canceled", "sdp.purchase.status.canceled");
            operationValues.put("Ready For Pickup", "booking.readyforpickup");

            for (Object row : history) {
                JSONObject historyRow = (JSONObject) row;
                String operation = historyRow.optString("operation");

                // Operations without a mapping, such as ones not listed above, show their raw name
                // as the display value.
                if (operationValues.containsKey(operation)) {
                    operation = operationValues.get(operation);
                }
                historyRow.put("operation_display_value", operation);
            }
        }
        return history;
    }
}
