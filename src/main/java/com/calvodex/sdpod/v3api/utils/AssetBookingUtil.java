package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import java.util.Iterator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Collection;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.bean.UserBean;
import java.util.Map;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.handlerimpl.AssetHandler;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * Only static constants and a logger are declared, so every call works only from its arguments,
 * the database, the cache, the current API request and thread-local values; the instance from
 * getInstance carries nothing between calls.
 */
public class AssetBookingUtil {

    /**
     * Created on the first getInstance call and returned from then on; the protected constructor
     * still lets subclasses and classes in this package create their own instances.
     */
    private static AssetBookingUtil util = null;
    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    /**
     * Entity name used with Entity.getByName to look up the booking-settings record in
     * getBookingSettings.
     */
    public static final String BOOKING_SETTINGS = "asset_booking_setting";
    /**
     * Entity names of a booking, the items it requests and the individual assets booked for an
     * item; they are passed to Entity.getByName and to the list, get and update API calls
     * throughout this class.
     */
    public static final String ASSET_BOOKING = "asset_booking";
    public static final String BOOKING_ITEM = "booking_item";
    public static final String BOOKED_ASSET = "booked_asset";

    /**
     * Entity names of booking statuses, booking purposes and the per-product-type fields that may
     * be used in booking criteria; only the field name is used as a literal ("booking_field") in
     * getFields and addBookingFields.
     */
    public static final String BOOKING_STATUS = "asset_booking_status";

    public static final String BOOKING_PURPOSE = "booking_purpose";

    public static final String BOOKING_FIELD = "booking_field";

    /**
     * Internal status names; canRescheduleBooking compares against the constants, while
     * checkAndUpdateBookingItemStatus, checkAndUpdateBookingStatus, markAsReadyForPickUp and the
     * cancel paths spell the same values as literals, so a change here must also be made there.
     */
    public static final String OPEN = "Open";

    public static final String READY_FOR_PICKUP = "Ready For Pickup";
    public static final String PARTIALLY_LOANED = "Partially Loaned";
    public static final String LOANED = "Loaned";
    public static final String CANCELED = "Canceled";

    /**
     * Operation names; cancelBookingItem and rescheduleBooking pass the literals "cancel" and
     * "reschedule" as the booking_operation transient value, matching CANCEL and RESCHEDULE.
     */
    public static final String RESCHEDULE_OPER = "Rescheduled";
    public static final String CANCEL = "cancel";
    public static final String RESCHEDULE = "reschedule";

    public static final String GETASSETSUMMARY = "get_asset_summary";

    /**
     * Transient-value key telling the update API which booking operation is running; the methods
     * here use the literal "booking_operation" rather than this constant.
     */
    public static final String INTERNAL_OP_NAME = "booking_operation";

    public static final String GETFIELDVALUES = "get_values";

    /**
     * Role names; the code below checks "BookingAdmin" as a literal in getBookingFieldValues and
     * getFieldSelectQuery, and looks up roles implied by "BookingTechnician" in
     * getBookingTechMailIds.
     */
    public static final String BOOKING_TECH = "BookingTechnician";
    public static final String BOOKING_ADMIN = "BookingAdmin";

    /**
     * Keys of the JSON payload handed to the asynchronous notification task;
     * sendBookingNotification and sendBookingReminderNotification build that payload with the same
     * literal keys, so both sides must agree on them.
     */
    public static final String NOTIFICATION_TO = "to";
    public static final String NOTIFICATION_SUBJECT = "subject";
    public static final String NOTIFICATION_MESSAGE = "message";
    public static final String NOTIFICATION_CC = "cc";
    public static final String NOTIFICATION_NAME = "notification_name";
    public static final String NOTIFICATION_BOOKINGID = "booking_id";
    public static final String NOTIFICATION_CUSTOMID = "custom_id";
    public static final String NOTIFICATION_BOOKING_ITEMS = "booking_items";
    public static final String NOTIFICATION_ISDYNAMIC = "send_dynamic_notification";
    public static final String NOTIFICATION_BOOKING_TECH = "booking_technicians";
    public static final String NOTIFICATION_PORTALID = "PORTALID";

    protected AssetBookingUtil() {

    }

    /**
     * Creates the instance on the first call and hands back that same instance afterwards; there
     * is no locking around the null check.
     */
    public static AssetBookingUtil getInstance() {
        if (util == null) {
            util = new AssetBookingUtil();
        }

        return util;
    }

    /**
     * Returns a flag cached under IS_ASSET_WIDGET_DISABLED, stored together with the
     * CreatorDashboard and WidgetDimensionDetail table names; on a cache miss it is computed once,
     * and any error during computation leaves it false.
     */
    public Boolean isMyAssetWidgetDisabled() {
        List tableNames = new ArrayList();
        tableNames.add("CreatorDashboard");
        tableNames.add("WidgetDimensionDetail");

        // A null from the cache means the flag has not been computed yet; a stored false is a
        // non-null Boolean, so a cached false is not recomputed.
        Object isDisabled = CacheManager.getCacheRepository().getFromCache("IS_ASSET_WIDGET_DISABLED", tableNames, true);
        if (isDisabled == null) {
            isDisabled = false;
            try {
                // Outside this build type the flag stays false. With ZC_BUILDER_ENABLED true, the
                // creator-dashboard entity decides; otherwise the layout stored for the
                // ssp_published view decides.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    boolean is_zc_enabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"));
                    if (is_zc_enabled) {
                        Entity entity = Entity.getByName("creator_dashboard");
                        try {
                            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
                            // Search tree: is_selected = true with the child structure contains
                            // "My Assets" ANDed in; a null bean from searchAndGet means no
                            // selected dashboard has that structure, which marks the flag true.
                            JSONObject searchCri = new JSONObject().put("field", "is_selected").put("value", "true").put("condition", "=");
                            JSONArray children = new JSONArray();
                            JSONObject childCri = new JSONObject().put("field", "structure").put("value", "My Assets").put("condition", "contains").put("logical_operator", "AND");
                            children.put(childCri);
                            searchCri.put("children", children);
                            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchCri)).build();
                            EntityBeanObject creatorBean = handler.searchAndGet(rule);
                            if (creatorBean == null) {
                                isDisabled = true;
                            }
                        } catch (Exception e) {
                            // Wrapped as unchecked so it reaches the outer catch, which logs it;
                            // isDisabled was set false before this block, so the stored flag stays
                            // false.
                            throw new RuntimeException(e);
                        }

                    } else {
                        // Reads the dimension record of the ssp_published view; its DIMINFO column
                        // holds JSON whose RemovedWidgets object has one key per removed widget.
                        Criteria cri = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), "ssp_published", QueryConstants.EQUAL);
                        DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("WidgetDimensionDetail", cri);
                        if (!daob.isEmpty()) {
                            Row row = daob.getRow("WidgetDimensionDetail");
                            if (row != null) {
                                JSONObject dimensionJSON = new JSONObject((String) row.get("DIMINFO"));
                                JSONObject removedWidgets = dimensionJSON.optJSONObject("RemovedWidgets");
                                Set keys = removedWidgets.keySet();
                                // Only the presence of the key "7" among the removed widgets
                                // matters; its value is never read.
                                if (keys.contains("7")) {
                                    isDisabled = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - IS_ASSET_WIDGET_DISABLED : ", e);
            }

            // The result is stored even after a logged failure, so the computation is not retried
            // while this cache entry exists.
            CacheManager.getCacheRepository().addToCache("IS_ASSET_WIDGET_DISABLED", isDisabled, tableNames);
        }
        return (Boolean) isDisabled;
    }

    /**
     * Fetches the single settings record using the rule id != null, which matches any existing
     * row; whatever searchAndGet returns is cast to BookingSettingsBean, so a missing record comes
     * back as null.
     */
    public BookingSettingsBean getBookingSettings() throws Exception {
        Entity entity = Entity.getByName(BOOKING_SETTINGS);
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", null, QueryConstants.NOT_EQUAL))).build();
        return (BookingSettingsBean) handler.searchAndGet(rule);
    }

    /**
     * A failure to read the settings, including a null bean when no record exists, is logged and
     * reported as not enabled.
     */
    public Boolean isBookingEnabled() {
        boolean isenabled = false;
        try {
            BookingSettingsBean settings = getInstance().getBookingSettings();
            isenabled = settings.isBookingEnabled();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting booking settings details: ", e);
        }
        return isenabled;
    }

    /**
     * Collects every booked-asset row of the asset that is not yet loaned, optionally leaving out
     * one booking and, when both times are given, keeping only bookings that touch the window
     * widened by the booking interval. Rows are read 100 at a time sorted by booking id and
     * returned as they come from the list API.
     */
    private JSONArray getActiveBookings(Long assetId, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "booking.id");
        listInfo.put("sort_order", "asc");

        // Root condition is_loaned = false; the asset id, the excluded booking and the time test
        // are attached as ANDed children.
        JSONObject searchCri = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject().put("field", "asset.id").put("condition", "=").put("value", assetId).put("logical_operator", "AND"));
        if (excludeBookingId != null) {
            children.put(new JSONObject().put("field", "booking.id").put("condition", "!=").put("value", excludeBookingId).put("logical_operator", "AND"));
        }

        // The time filter is added only when both ends are known; with either one null, every
        // unloaned booking of the asset is returned regardless of time.
        if (startTime != null && endTime != null) {
            BookingSettingsBean settings = null;
            try {
                settings = getInstance().getBookingSettings();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
            }
            // Widens the window by the configured interval on both sides. Example: interval
            // 3600000 with start 10000000 and end 20000000 gives from 6400000 and to 23600000.
            long intervalTime = settings.getBookingIntervalTime();
            long from = startTime - intervalTime;
            long to = endTime + intervalTime;
            Long[] dates = new Long[]{from, to};
            // Overlap test: booking start in [from, to], OR booking end in [from, to], OR the
            // booking covering the request (start <= requested start with end >= requested end),
            // OR any start or end equal to the requested start or end. The covering and equality
            // branches compare with the unwidened times.
            JSONObject bookingTimeCri = new JSONObject().put("field", "booking.start_time").put("condition", "between").put("values", dates).put("logical_operator", "AND");
            JSONArray timeCriChildren = new JSONArray();
            timeCriChildren.put(new JSONObject().put("field", "booking.end_time").put("condition", "between").put("values", dates).put("logical_operator", "OR"));
            timeCriChildren.put(new JSONObject().put("field", "booking.start_time").put("condition", "lte").put("values", startTime).put("logical_operator", "OR").put("children", new JSONArray().put(new JSONObject().put("field", "booking.end_time").put("condition", "gte").put("values", endTime).put("logical_operator", "AND"))));
            timeCriChildren.put(new JSONObject().put("field", "booking.start_time").put("condition", "=").put("value", startTime).put("logical_operator", "OR"));
            timeCriChildren.put(new JSONObject().put("field", "booking.start_time").put("condition", "=").put("value", endTime).put("logical_operator", "OR"));
            timeCriChildren.put(new JSONObject().put("field", "booking.end_time").put("condition", "=").put("value", startTime).put("logical_operator", "OR"));
            timeCriChildren.put(new JSONObject().put("field", "booking.end_time").put("condition", "=").put("value", endTime).put("logical_operator", "OR"));
            bookingTimeCri.put("children", timeCriChildren);
            children.put(bookingTimeCri);
        }
        searchCri.put("children", children);
        int totalCount = 0;
        // totalCount starts at 0, so the first page always runs; after each page it is re-read
        // from total_count, and has_more_rows false ends the loop earlier. Example: total 230
        // fetches start indexes 0, 100 and 200.
        for (int start_index = 0; start_index <= totalCount; start_index += 100) {
            listInfo.put("start_index", start_index);
            listInfo.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookedAssets(listInfo);
            // A null result stops paging and the bookings gathered so far are returned.
            if (resultJSON == null) {
                break;
            }
            JSONArray assetArray = resultJSON.optJSONArray("booked_assets");
            int len = assetArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject assetBooking = assetArray.optJSONObject(i);
                bookings.put(assetBooking);
            }
            JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
            boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
            // The bound for the next iteration; start_index is compared against it after being
            // advanced by 100.
            totalCount = resultListJSON.optInt("total_count");
            if (!has_more_rows) {
                break;
            }
        }

        return bookings;
    }

    /**
     * Overload with no time window and no excluded booking, so every unloaned booking of the asset
     * is reassigned.
     */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset) throws Exception {
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset, null, null);
    }

    /**
     * Overload with a time window but no booking excluded.
     */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime) throws Exception {
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset, startTime, endTime, null);
    }

    /**
     * Moves each active booking of the asset onto another loanable asset, or clears its asset when
     * allowEmptyAsset is true and none is found. getAssetAvailabilityWithShuffling calls it to
     * free an asset for a rescheduled booking. When no asset is found and empties are not allowed,
     * the exception ends the loop; bookings handled before it stay updated.
     */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = getActiveBookings(assetId, startTime, endTime, excludeBookingId);
        if (bookings.length() > 0) {
            int bookingLength = bookings.length();
            for (int i = 0; i < bookingLength; i++) {
                // Elements come from the booked_asset list API call and are cast straight to
                // BookedAssetBean; any other element type fails with ClassCastException.
                BookedAssetBean assetBean = (BookedAssetBean) bookings.optJSONObject(i);
                BookingItemBean itemBean = assetBean.getBookingItem();
                AssetBookingBean bookingBean = assetBean.getAssetBooking();
                Long productTypeId = itemBean.getProductTypeId();
                Long itemId = null;
                Long criteriaAssetId = null;
                // With includeAsset true, the item id and this asset id are handed on to
                // constructBookingCriteria's item-specific step, which only excludes the asset
                // when it is booked by another item in the window; with false neither is passed.
                if (includeAsset) {
                    itemId = itemBean.getId();
                    criteriaAssetId = assetId;
                }
                boolean isAssetChanged = true;

                // Asks for one replacement that matches the item's product type and criteria over
                // the booking's own start and end times, with the site taken from the booking
                // user; the item's product type and criteria are reused as stored.
                JSONArray loanableAssets = getLoanableAssets(bookingBean.getUserID(), bookingBean.getStartTime(), bookingBean.getEndTime(), productTypeId, itemBean.getCriteria(), 1, itemId, criteriaAssetId, false, null);
                if (loanableAssets.length() == 0) {
                    if (!allowEmptyAsset) {
                        // One booking that cannot be placed raises and stops processing of the
                        // remaining bookings; those earlier in the list were already updated.
                        throw new Exception("Unable to change the asset value as there are active bookings");
                    }
                    assetBean.setAsset(null);
                } else {
                    // The first candidate is taken; when it is the same asset as before, no update
                    // is sent for this booking.
                    Long resourceId = loanableAssets.optLong(0);
                    if (resourceId.equals(assetId)) {
                        isAssetChanged = false;
                    }
                    // A new asset bean carrying only the id is attached as the booking's new
                    // asset.
                    AssetBean loanableAsset = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
                    loanableAsset.setId(resourceId);
                    assetBean.setAsset(loanableAsset);
                }
                if (isAssetChanged) {
                    HashMap transient_values = new HashMap();
                    String comments = "Asset has been changed due to reshuffling of the assets based on the availability";
                    transient_values.put("COMMENTS", comments);
                    // The update runs as the system user and carries the reshuffle text as the
                    // COMMENTS transient value; a failed call is only logged, so the loop moves on
                    // to the next booking.
                    APIRequest req = SDPAPIUtil.invokeUpdateAPI(BOOKED_ASSET, assetBean.getId(), null, assetBean, MDHUsers.getInstance().getSystemUser(), true, true, true, true, transient_values, false, false);
                    if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                        LOGGER.log(Level.INFO, "Exception while updating the asset for the booked asset : {0}", new Object[]{assetBean.getId()});
                    }
                }
            }
        }
    }

    /**
     * Returns false for a retired helpdesk, read from the thread-local helpdesk; otherwise any
     * internal status other than Canceled, Loaned and Partially Loaned allows a reschedule, a null
     * status included.
     */
    public Boolean canRescheduleBooking(EntityBeanObject eob) {
        boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
        if (isRetiredHelpdesk) {
            return false;
        } else {
            AssetBookingBean booking = (AssetBookingBean) eob;
            boolean reschedule = !CANCELED.equals(booking.getInternalStatusName()) && !LOANED.equals(booking.getInternalStatusName()) && !PARTIALLY_LOANED.equals(booking.getInternalStatusName());
            return reschedule;
        }
    }

    /**
     * Fills an item's booked assets for a new window. It first asks for up to count free assets,
     * attaching them in order to the item's existing booked-asset ids; for any still missing it
     * takes booked-but-unloaned candidates and tries to move their other bookings away with
     * checkAndUpdateBookings. excludedAssets belongs to the caller and grows with every asset
     * picked, so later items of the same booking do not pick it again.
     */
    private BookingItemBean getAssetAvailabilityWithShuffling(BookingItemBean bean, Long userId, Long startTime, Long endTime, JSONArray excludedAssets) throws Exception {
        BookingItemBean itemBean = bean;
        Long productTypeId = itemBean.getProductTypeId();
        JSONObject criteria = itemBean.getCriteria();
        JSONArray bookedAssets = new JSONArray();
        JSONArray oldAssociatedAssets = new JSONArray();
        JSONArray oldBookedAssetIds = new JSONArray();
        // Records the assets the item holds now and the ids of its booked-asset rows; the ids are
        // handed out in order so each chosen asset is attached to an existing row id.
        JSONArray associatedBookedAssets = itemBean.getAssets();
        if (associatedBookedAssets != null) {
            int associatedAssetslen = associatedBookedAssets.length();
            for (int i = 0; i < associatedAssetslen; i++) {
                // Each element is cast to BookedAssetBean; a row without an asset still
                // contributes its row id but no asset id.
                BookedAssetBean bookedasset = (BookedAssetBean) associatedBookedAssets.opt(i);
                Long oldAssetId = bookedasset.getAssetId();
                if (oldAssetId != null) {
                    oldAssociatedAssets.put(oldAssetId);
                }
                oldBookedAssetIds.put(bookedasset.getId());
            }
        }
        // Passes the item id and its current assets so constructBookingCriteria can treat this
        // item's own holdings apart from other bookings; excludedAssets keeps assets already taken
        // by earlier items out of the result.
        JSONArray newAssetsArr = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, bean.getCount(), bean.getId(), oldAssociatedAssets, false, excludedAssets);
        int newAssetsLen = newAssetsArr.length();
        for (int i = 0; i < newAssetsLen; i++) {
            Long resourceId = newAssetsArr.optLong(i);
            AssetBean assetJSON = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
            assetJSON.setId(resourceId);
            BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
            assetbean.setAssetBooking(itemBean.getBooking());
            assetbean.setAsset(assetJSON);
            // optLong yields 0 for an index past the old row ids; the length check after the while
            // loop throws unless the number of assets found equals the number of old rows.
            assetbean.setId(oldBookedAssetIds.optLong(i));
            bookedAssets.put(assetbean);
            // Marks the asset as taken so neither the shuffling below nor later items of this
            // booking can choose it again.
            excludedAssets.put(assetJSON.getId());
        }
        // Example: count 3 with one free asset found leaves 2 to be obtained by shuffling.
        int unavailableAssetsCount = bean.getCount() - newAssetsArr.length();
        int newAssetsCount = newAssetsArr.length();
        // Free up further assets by moving other bookings onto alternatives until the count is met
        while (unavailableAssetsCount > 0) {
            // checkBookedAssetAlone true limits candidates to assets that are booked and not
            // loaned in the window, up to 100 per pass, skipping every excluded asset.
            JSONArray assetArray = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, 100, null, (Long) null, true, excludedAssets);
            if (assetArray.length() == 0) {
                // When no candidate is left, the shortfall cannot be covered and the reschedule
                // fails with this error.
                throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
            } else {
                int len = assetArray.length();
                // The inner loop stops as soon as the shortfall reaches 0, even if more candidates
                // were returned.
                for (int j = 0; j < len && unavailableAssetsCount > 0; j++) {
                    Long resourceId = assetArray.optLong(j);
                    AssetBean assetJSON = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
                    assetJSON.setId(resourceId);
                    Long shuffleAssetId = assetJSON.getId();
                    // Excluded before the attempt, so a candidate that fails is not offered again
                    // on the next pass of the while loop.
                    excludedAssets.put(shuffleAssetId);
                    Long newAssetId;
                    try {
                        // Tries to move every other unloaned booking of this asset in the new
                        // window onto other assets, leaving out the booking being rescheduled; if
                        // one cannot be moved the call throws, but bookings moved before that stay
                        // moved.
                        checkAndUpdateBookings(shuffleAssetId, false, false, startTime, endTime, bean.getBookingID());
                        newAssetId = shuffleAssetId;
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Unable to allocate this asset, as this asset is not available", e);
                        // A failed candidate is simply skipped; the shortfall is unchanged, so the
                        // while loop asks for more candidates.
                        continue;
                    }
                    if (newAssetId != null) {
                        BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
                        assetbean.setAssetBooking(itemBean.getBooking());
                        assetbean.setAsset(assetJSON);
                        // Takes the next unused old row id, continuing after the ones already
                        // given to the free assets.
                        assetbean.setId(oldBookedAssetIds.optLong(newAssetsCount));
                        bookedAssets.put(assetbean);
                        newAssetsCount++;
                        unavailableAssetsCount--;
                    }
                }
            }
        }
        // Every old booked-asset row must receive exactly one asset; any other total fails the
        // reschedule.
        if (oldBookedAssetIds.length() != bookedAssets.length()) {
            throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
        }
        itemBean.setBookedAssets(bookedAssets);
        return itemBean;
    }




    /**
     * Changes a booking's start and end time. When the new window reaches beyond the old one on
     * either side, every item's assets are chosen again (with shuffling), written directly to the
     * BookedAssets rows, and then the booking is updated through the API with the reschedule
     * operation. All errors are turned into a failed message instead of being thrown.
     */
    public EntityMessages rescheduleBooking(Long entityId, JSONObject inputJSON)
    {
        String comments = inputJSON.optString("comments");
        JSONObject startTimeJSON = inputJSON.optJSONObject("start_time");
        JSONObject endTimeJSON = inputJSON.optJSONObject("end_time");
        // Takes value from the start_time and end_time objects of the input; optLong yields 0 when
        // value is absent.
        Long newStartTime = startTimeJSON.optLong("value");
        Long newEndTime = endTimeJSON.optLong("value");

        EntityMessages em = new EntityMessages();
        try
        {
            // Loads the booking as a bean; a null result raises an error that the outer catch
            // turns into a failure message.
            AssetBookingBean booking = (AssetBookingBean) SDPAPIUtil.getJSONObjectForEntity("asset_booking", 
                    entityId,EntityOperation.GET,null, null,false,null);
            
            if(booking== null)
            {
                throw new SDPAPIException(4001,"id");
            }
            // Canceled, Loaned and Partially Loaned bookings, and bookings of a retired helpdesk,
            // stop here.
            Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(booking);
            if(!isRescheduleAllowed)
            {
                throw new Exception("Unable to reschedule the booking, as it is not in open state");
            }
            // Loads the booking's current BookedAssets rows before any change; their ASSETID
            // columns are overwritten further down.
            SelectQuery query = new SelectQueryImpl(Table.getTable("BookedAssets"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "BOOKEDASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ASSETID"));
            query.addSelectColumn(Column.getColumn("BookedAssets", "ITEMID"));
            query.setCriteria(new Criteria(Column.getColumn("BookedAssets", "BOOKINGID"), entityId, QueryConstants.EQUAL));
            DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);

            Long startTime = booking.getStartTime(); 
            Long endTime = booking.getEndTime(); 
            // With both times unchanged nothing is written, and success is still reported.
            if(!newStartTime.equals(startTime) || !newEndTime.equals(endTime))
            {
                HashMap<Long,Long> newHash = new HashMap<>();
                // The current assets are kept when the new window stays inside the old one; only
                // moving the start earlier or the end later reallocates. Example: old 10:00 to
                // 12:00 and new 11:00 to 12:30 moves the end later and reallocates.
                if(newStartTime < startTime || newEndTime > endTime)
                {                    
                    JSONArray bookingItem = booking.getBookingItems();
                    JSONArray bookingItemList = new JSONArray();
                    int bookingItemCount = bookingItem.length();
                    // Shared across items so that no two items of the booking receive the same
                    // asset.
                    JSONArray excludedAssets = new JSONArray();
                    for (int i = 0; i < bookingItemCount; i++)
                    {
                        BookingItemBean itemBean = (BookingItemBean) bookingItem.optJSONObject(i);

                        // Returns the same item bean, now holding the newly chosen booked assets
                        // for the new window.
                        itemBean = getAssetAvailabilityWithShuffling(itemBean,booking.getUserID(),newStartTime,newEndTime,excludedAssets);

                        JSONArray bookedAssets = itemBean.optJSONArray("booked_assets");
                        int itemBeanCount = bookedAssets.length();
                        for(int j=0;j<itemBeanCount;j++)
                        {
                            BookedAssetBean bookedAssetBean = (BookedAssetBean) bookedAssets.optJSONObject(j);                        
                            Long bookedAssetId = bookedAssetBean.getId();
                            Long newAssetId = bookedAssetBean.getAssetId();
                            // Maps each booked-asset row id to its new asset id for the row update
                            // below.
                            newHash.put(bookedAssetId, newAssetId);
                            excludedAssets.put(newAssetId);
                        }                        
                    }
                }
                
                try 
                {                 
                    // Rows are rewritten only when reallocation produced at least one mapping.
                    if(dObject != null && dObject.containsTable("BookedAssets") && newHash.size() > 0)
                    {
                       Iterator itr = dObject.getRows("BookedAssets");
                       while(itr.hasNext()) 
                       {
                            Row bookedAssetRow = (Row) itr.next();
                            if(bookedAssetRow!=null)
                            {
                                Long bookedAssetId = bookedAssetRow.getLong("BOOKEDASSETID");
                                // A row whose id is not in the map gets a null asset id, because
                                // HashMap.get returns null for a missing key.
                                bookedAssetRow.set("ASSETID", newHash.get(bookedAssetId));
                            }
                       }
                       // Writes the new asset ids to the database before the booking update; if
                       // the update below fails, these rows keep their new values.
                       com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObject);
                    }
                } catch(Exception e)
                {
                    LOGGER.log(Level.INFO,"Exception while rescheduling : {0}",new Object[]{entityId});
                    // A failure here ends the method with a failed message before the booking's
                    // times are updated.
                    em.addLocalizedMesasge(MessageType.FAILED, "booking.reschedule.failure");
                    return em;
                }                

                //Update the new start time, new endtime and comments.
                booking.setStartTime(newStartTime);
                booking.setEndTime(newEndTime);
                booking.setComments(comments);
                // The reschedule operation name travels as the booking_operation transient value
                // of the update.
                HashMap transientObj = new HashMap<>();
                transientObj.put("booking_operation", "reschedule");
                APIRequest apiReq = APIContext.getAPIRequest();

                // Sends the caller's input JSON as the update body, under the current request's
                // entity name and user; the setters just above only change the in-memory bean.
                APIRequest req = SDPAPIUtil.invokeUpdateAPI(apiReq.getEntityOrRelationshipName(), 
                        entityId,null,inputJSON,apiReq.userId,true,false,true, true,transientObj,false,true);
                
                if(!SDPAPIUtil.isAPICallSuccessfull(req))
                {
                    LOGGER.log(Level.INFO,"Exception while rescheduling : {0}",new Object[]{entityId});
                    em.addLocalizedMesasge(MessageType.FAILED, "booking.reschedule.failure");
                    return em;
                }


            }
            em.addLocalizedSuccessMessage("booking.reschedule.success");
        }
        catch(Exception e)
        {
            // Every exception, including the not-found and not-reschedulable cases, becomes the
            // same failed message.
            em.addLocalizedMesasge(MessageType.FAILED, "booking.reschedule.failure");
            
        }
        return em;
        
    }

    /**
     * Cancels every booking item booked by the user that is not Canceled or Loaned, working as the
     * system user inside the given helpdesk with user validation skipped. The thread-local
     * helpdesk, user and skip flag are restored in finally, while skip_cancel_booking_validation
     * is always set back to "false" rather than to its earlier value.
     */
    public void cancelAllUserBookings(Long userId, Long helpDeskID) throws Exception
    {
        // Saves the caller's thread-local values first, since they are overwritten for the
        // duration of the cancellation.
        Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
        Long oldUserId = MDHThreadLocal.getUserId();
        Boolean oldSkipValidation = MDHThreadLocal.skipUserValidation();
        try
        {
            MDHThreadLocal.setHelpdeskId(helpDeskID);
            MDHThreadLocal.setUserSkipValidation(true);
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "true");
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);
            JSONObject searchCri = new JSONObject().put("field", "booking.booked_by.id").put("condition", "=").put("value", userId).put("logical_operator", "AND");
            JSONArray children = new JSONArray();
            // Status filter: internal_name not Canceled or Loaned, with the OR child status is
            // null, so items that never got a status are also cancelled.
            JSONObject childCri = new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND");   //No I18N
            JSONObject statusCri = new JSONObject().put("field", "status").put("condition", "is").put("value", (String) null).put("logical_operator", "OR"); //No I18N
            children.put(childCri);
            children.put(statusCri);
            searchCri.put("children", children);
            int totalCount = 0;
            String comments = "Booking item has been cancelled, as the user is moved to inactive state / different site.";
            // Pages 100 at a time until has_more_rows is false, a null result arrives, or the next
            // start index passes total_count.
            for(int start_index=0;start_index<=totalCount;start_index+=100)
            {
                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria", searchCri);
                JSONObject resultJSON = getBookingItems(listInfo);
                if(resultJSON==null)
                {
                    // A null result ends the run; finally still restores the thread-local values.
                    return;
                }                
                JSONArray assetArray = resultJSON.optJSONArray("booking_items");
                if(assetArray.length() > 0)
                {
                    Long[] entityIds = new Long[assetArray.length()];
                    int len = assetArray.length();
                    for(int i=0;i<len;i++)
                    {
                        BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                        entityIds[i] = itemBean.getId();
                    }
                    // Cancels the whole page in one call; an item that is already Canceled or
                    // Loaned makes cancelBookingItem throw, which ends this run after logging.
                    cancelBookingItem(entityIds,comments);
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if(has_more_rows == false)
                {
                    return;
                }
            }
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE,"Exception while cancelling the user bookings - cancelAllUserBookings ",e);
            // Rethrown after logging; finally still restores the thread-local values.
            throw e;
        }
        finally
        {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
            MDHThreadLocal.setUserId(oldUserId);
            MDHThreadLocal.setUserSkipValidation(oldSkipValidation);
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "false");
        }
    }

    
    /**
     * Cancels the open items of a product type. Every pass sends the same list info with no start
     * index, so it reads the first page each time and depends on cancelled items leaving the
     * result; it stops when a page reports no more rows or the result is null.
     */
    public void cancelBookingInProductType(Long productTypeId) throws Exception
    {
        JSONObject searchCri = new JSONObject().put("field", "product_type.id").put("condition", "=").put("value", productTypeId).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        JSONObject childCri = new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND");   //No I18N
        JSONObject statusCri = new JSONObject().put("field", "status").put("condition", "is").put("value", (String) null).put("logical_operator", "OR"); //No I18N
        children.put(childCri);
        children.put(statusCri);
        searchCri.put("children", children);
        boolean has_more_rows = true;

        String comments = "Booking item has been cancelled, as the associated product type is deleted";
        while(has_more_rows)
        {
            // A fresh list info per pass, without start_index, so each pass asks for the first
            // page again.
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);
            listInfo.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookingItems(listInfo);
            if(resultJSON==null)
            {
                return;
            }
            JSONArray assetArray = resultJSON.optJSONArray("booking_items");
            if(assetArray.length() > 0)
            {
                Long[] entityIds = new Long[assetArray.length()];
                int len = assetArray.length();
                for(int i=0;i<len;i++)
                {
                    BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                    entityIds[i] = itemBean.getId();
                }
                cancelBookingItem(entityIds,comments);
            }
            JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
            has_more_rows = resultListJSON.optBoolean("has_more_rows");
            if(has_more_rows == false)
            {
                return;
            }
        }
    } 

    /**
     * For each non-null id, loads the item, refuses Canceled or Loaned items with an exception,
     * keeps only the booked assets already on loan, sets count to that number and sends the item
     * as a cancel update with the given comments. Example: an item with 3 assets of which 1 is
     * loaned is updated to count 1 holding only that asset.
     */
    public EntityMessages cancelBookingItem(Long bookingItemIds[],String comments) throws Exception
    {
        EntityMessages em = new EntityMessages();
        for(Long entityId : bookingItemIds)
        {
            if(entityId != null)
            {
                // A missing item raises at once, discarding the messages gathered for earlier ids;
                // updates already sent for them are not undone.
                BookingItemBean bean = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", 
                        entityId,EntityOperation.GET,null, null,false,null);   
                if(bean== null)
                {
                    throw new SDPAPIException(4001,"id");
                }
                String status = bean.getStatusName();
                if(status != null)
                {
                    if("Canceled".equals(status) || "Loaned".equals(status))
                    {
                        throw new SDPAPIException(4001,"id");
                    }
                }
                JSONArray assets = bean.getAssets();
                JSONArray newAssets = new JSONArray();
                // Counts only the loaned assets, so the new count equals the size of the kept
                // list.
                int totalcount = 0;
                int assetLength = assets.length();
                for(int j=0;j<assetLength;j++)
                {
                    JSONObject bookedAsset = assets.optJSONObject(j);
                    Boolean isLoaned = bookedAsset.optBoolean("is_loaned");
                    if(isLoaned)
                    {
                        newAssets.put(bookedAsset);
                        totalcount++;
                    }
                }
                bean.setBookedAssets(newAssets);
                bean.setCount(totalcount);
                HashMap transientObj = new HashMap<>();
                transientObj.put("booking_operation", "cancel");
                transientObj.put("COMMENTS",comments);
                // Runs as the current thread-local user; an unsuccessful update adds a failure
                // message but the loop goes on with the next id.
                APIRequest req =  SDPAPIUtil.invokeUpdateAPI("booking_item",
                entityId, null, bean,MDHThreadLocal.getUserId(), false,
                    true,true,true, transientObj,false,false);
                
                if(SDPAPIUtil.isAPICallSuccessfull(req))
                {
                    em.addLocalizedSuccessMessage("booking.cancel.success");
                }
                else
                {
                    em.addLocalizedMesasge(MessageType.FAILED, "booking.cancel.failure");
                }
            }
            
        }
        return em;
        
    }


    /**
     * Builds the list-API search tree: module.id = product type, with children site.id = siteId
     * (or site is null when the site is null or -1) and the user criteria after getValidCriteria
     * has pruned unknown fields. Example: product 5 with site -1 gives module.id = 5 with the
     * child site is null.
     */
    public JSONObject constructCriteria(Long productTypeId, Long siteId, JSONObject criteria)
    {
        JSONObject productCriteria = new JSONObject().put("logical_operator", "AND").put("field", "module.id").put("condition", "=").put("value", productTypeId);
        JSONObject siteCriteria = new JSONObject();
        // A null site and -1 both lead to the site-is-null condition.
        if(siteId != null && siteId != -1L)
        {
            siteCriteria = siteCriteria.put("logical_operator", "AND").put("field", "site.id").put("condition", "=").put("value", siteId);
        }
        else
        {
            siteCriteria = siteCriteria.put("logical_operator", "AND").put("field", "site").put("condition", "is").put("value", (String) null);
        }
        JSONArray children = new JSONArray();
        children.put(siteCriteria);
        if(criteria != null)
        {
            // Changes the caller's criteria object: its own logical operator is forced to AND
            // before pruning.
            criteria.put("logical_operator", "AND");
            // Unknown fields are pruned; when nothing valid remains, the user criteria are left
            // out of the tree.
            criteria = getValidCriteria(criteria,productTypeId);
            if(criteria != null)
            {
                children.put(criteria);
            }
        }
        productCriteria.put("children", children);
        return productCriteria;
    }   

    
    /**
     * Strict check: the tree must parse against the product type's entity, each node's field must
     * be an enabled booking field of the product type, and each node's condition must be =, is,
     * between, lte or gte. Children are checked recursively and any exception counts as invalid; a
     * null tree is valid.
     */
    public Boolean isValidCriteria(JSONObject criteria,Long productTypeId)
    {
        Boolean isValidCriteria = true;
        if(criteria != null)
        {
            try
            {
                String entityName = getEntityNameForProductType(productTypeId);
                // Parses the tree against the entity only so that a parse error is thrown; the
                // returned rule is not kept.
                RuleParser.getRule(criteria, new EntityRuleValidator(Entity.getByName(entityName),null));
                
                //check whether the criteria field is valid
                String criFieldName = criteria.optString("field");
                // A dotted name splits into group and field, e.g. "group.field" gives group
                // "group" and field "field"; a name without a dot has no group. Parts after the
                // second are ignored.
                String fieldstr[] = criFieldName.split("\\.");
                String criGroup = null;
                String criField = null;
                if(fieldstr.length == 1)
                {
                    criField = fieldstr[0];
                }
                else
                {
                    criGroup = fieldstr[0];
                    criField = fieldstr[1]; 
                }
                
                //check whether the criteria condition is valid
                ArrayList allowedConditions = new ArrayList();
                allowedConditions.add("=");
                allowedConditions.add("is");
                allowedConditions.add("between");
                allowedConditions.add("lte");
                allowedConditions.add("gte");
                String criCondition = criteria.optString("condition");
                // The empty branch lets the allowed conditions continue to the field check; any
                // other condition makes the whole tree invalid.
                if(allowedConditions.contains(criCondition))
                {
                }
                else
                {
                    return false;
                }
                
                JSONArray searchCri = new JSONArray();
                JSONObject childcri1 = new JSONObject().put("field", "is_enabled").put("value", true).put("condition", "=").put("logical_operator", "AND");
                JSONObject childcri2 = new JSONObject().put("field", "group_name").put("value", criGroup).put("condition", "=").put("logical_operator", "AND");
                JSONObject childcri3 = new JSONObject().put("field", "field_name").put("value", criField).put("condition", "=").put("logical_operator", "AND");
                searchCri.put(childcri1);
                searchCri.put(childcri2);
                searchCri.put(childcri3);

                // Looks up booking fields of the product type that are enabled and match this
                // group and field name; none found makes the tree invalid.
                JSONArray fields = getFields(productTypeId,true,searchCri);
                if(fields.length() == 0)
                {
                    return false;                   
                }
                
                JSONArray children = criteria.optJSONArray("children");
                if(children != null && criteria.has("children") && children.length() > 0)
                {
                    int childCount = children.length();
                    for(int i=0;i<childCount;i++)
                    {
                        JSONObject childCriteria = children.optJSONObject(i);
                        // One invalid child makes the whole tree invalid.
                        Boolean isValidchild = isValidCriteria(childCriteria,productTypeId);
                        if(isValidchild == false)
                        {
                            return false;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                isValidCriteria =false;   
                LOGGER.log(Level.SEVERE,"Exception while checking the booking criteria: ",e);
            }
        }
        return isValidCriteria;
    }

    
    /**
     * Lenient counterpart of isValidCriteria: unknown conditions are rewritten to =, a node is
     * kept only if its field is a booking field of the product type (enabled or not), and children
     * are rebuilt from valid descendants. When the root is invalid its first valid child becomes
     * the new root. The input objects are modified in place.
     */
    public JSONObject getValidCriteria(JSONObject criteria,Long productTypeId)
    {
        JSONObject validCri = null;
        if(criteria != null)
        {
           
        //check whether the criteria field is valid
            String criFieldName = criteria.optString("field");
            String fieldstr[] = criFieldName.split("\\.");
            String criGroup = null;
            String criField = null;
            if(fieldstr.length == 1)
            {
                criField = fieldstr[0];
            }
            else
            {
                criGroup = fieldstr[0];
                criField = fieldstr[1];
            }
            
            //check whether the criteria condition is valid            
            String criCondition = criteria.optString("condition");
            ArrayList allowedConditions = new ArrayList();
            allowedConditions.add("=");
            allowedConditions.add("is");
            allowedConditions.add("between");
            allowedConditions.add("lte");
            allowedConditions.add("gte");
            if(allowedConditions.contains(criCondition))
            {
            }
            else
            {
                // An unsupported condition is replaced instead of rejected, e.g. "contains"
                // becomes "=".
                criteria.put("condition","=");
            }
            JSONArray searchCri = new JSONArray();
            JSONObject childcri1 = new JSONObject().put("field", "group_name").put("value", criGroup).put("condition", "=").put("logical_operator", "AND");
            JSONObject childcri2 = new JSONObject().put("field", "field_name").put("value", criField).put("condition", "=").put("logical_operator", "AND");
            searchCri.put(childcri1);
            searchCri.put(childcri2);

            // Unlike isValidCriteria, no is_enabled filter is applied, so disabled booking fields
            // still count as valid here.
            JSONArray allowedFields = getFields(productTypeId,true,searchCri);
            if(allowedFields.length() > 0)
            {
                validCri = criteria; 
            }
        
            JSONArray validChildren = new JSONArray();
            JSONArray children = criteria.optJSONArray("children");
            if(children != null && children.length() > 0)
            {
                int childCount = children.length();
                for(int i=0;i<childCount;i++)
                {
                    JSONObject childcriteria = children.optJSONObject(i);
                    // Each child is pruned recursively; null means neither it nor any of its
                    // descendants is valid.
                    JSONObject child = getValidCriteria(childcriteria,productTypeId);    
                    if(child != null)
                    {
                        if(validCri == null)
                        {
                            // Example: an invalid root with valid children A and B returns A,
                            // whose children are then set to [B].
                            validCri = child;
                        }
                        else
                        {
                            validChildren.put(child);
                        }
                    }
                }
            }
            // Children are replaced only when at least one extra valid child exists; otherwise the
            // kept node keeps the children array it already had.
            if(validCri != null && validChildren.length() > 0)
            {
                validCri.put("children", validChildren);
            }
        }
        return validCri;
    }

    /**
     * Recounts an item's booked assets twice through the _total_count convenience operation, once
     * in total and once filtered to is_loaned = true, and writes both numbers to the item as
     * total_count and loaled_count. Any loan_details transient value of the current request is
     * forwarded with the update.
     */
    public void updateTotalCount(Long itemId) throws Exception
    {        
        APIResult result = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null, "/booking_items/" + itemId + "/booked_assets/_total_count",EntityOperation.GET,null,
                null,"_total_count",null,true,true,false,true,null,false).result;
        int totalcount = result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optInt("booked_assets");
        JSONObject child = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value","true").put("logical_operator", "AND");
        JSONObject new_list_info = new JSONObject();
        new_list_info.put("search_criteria", child);
        JSONObject inputdataJSON = new JSONObject().put("list_info", new_list_info);
        // Same call with a list_info search criterion is_loaned = true, so this count covers only
        // assets on loan.
        APIResult loanResult = SDPAPIUtil.invokeConvenienceOperation("booked_asset",null, "/booking_items/" + itemId + "/booked_assets/_total_count", EntityOperation.GET, inputdataJSON,
                null,"_total_count",null,true,true,true,true,null,false).result;
        int loanedCount = loanResult.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optInt("booked_assets");
        JSONObject inputData = new JSONObject().put("total_count", totalcount).put("loaned_count", loanedCount);
        // Read from the current API request; without it the update carries no transient values.
        JSONObject loanDetails = (JSONObject) APIContext.getAPIRequest().getTransientValue("loan_details");
        HashMap loan_data = null;
        if(loanDetails != null)
        {
            loan_data = new HashMap();
            loan_data.put("loan_details", loanDetails);
        }
        APIRequest req = SDPAPIUtil.invokeUpdateAPI("booking_item", itemId,null,inputData,MDHThreadLocal.getUserId(),
                true,true,true,true,loan_data,false,false);
        // A failed update is only logged.
        if(!SDPAPIUtil.isAPICallSuccessfull(req))
        {
            LOGGER.log(Level.INFO,"Exception while updating the total count of the booking item : {0}",new Object[]{itemId});
        }
    }

    /**
     * Handles one or many item ids, falling back to the request's single entity id. Each item must
     * exist and not be Canceled, Ready For Pickup or Loaned; a notification goes out when the item
     * has at least one asset, and the status changes only when none of its assets is loaned. The
     * first error ends the loop and replaces the outcome with a single failure message, while
     * items handled before it stay changed.
     */
    public EntityMessages markAsReadyForPickUp(APIRequest apiRequest){
        Long[] entityIds = apiRequest.inputData.getEntityIDs();
        if(entityIds == null) {
            entityIds = new Long[1];
            entityIds[0] = apiRequest.entityId;
        }
        EntityMessages em = new EntityMessages();
        try {
            for(Long id : entityIds) {
                // Loads each item under the request's entity name; a missing one raises an error
                // that becomes the failure message.
                BookingItemBean bookingItem = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity(apiRequest.entity.getName(), id, EntityOperation.GET, null, null, false, null);
                if(bookingItem == null) {
                    throw new SDPAPIException(4001, "id");
                }
                String status = bookingItem.getStatusName();
                if(status != null && ("Canceled".equals(status) || "Ready For Pickup".equals(status) || "Loaned".equals(status))) {
                    throw new SDPAPIException(4001, "id");
                }
                boolean changestatus = true;
                boolean sendNotification = false;
                JSONArray assets = bookingItem.getAssets();
                for(int j=0,assetLength=assets.length(); j<assetLength; j++) {
                    BookedAssetBean asset = (BookedAssetBean) assets.optJSONObject(j);
                    // Set by the first asset seen, so an item without assets gets no notification
                    // but still has its status changed.
                    sendNotification = true;
                    if(asset.isLoaned()) {
                        //some of the assets are already checked out so don't change status
                        changestatus = false;
                        break;
                    }
                }
                if(sendNotification) {
                    sendBookingNotification("Notify_Ready_For_Pickup_Asset", bookingItem);
                }
                if(changestatus) {
                    // The operation name is also stored on the incoming request, from which
                    // changeStatus copies transient values of the current API request.
                    apiRequest.setTransientValue("booking_operation", "Ready For Pickup");
                    changeStatus(apiRequest.entity.getName(), id, "Ready For Pickup");
                }
            }
            em.addLocalizedSuccessMessage("booking.ready.success");
        }
        catch(Exception e) {
            em.addLocalizedMesasge(MessageType.FAILED, "booking.ready.failure");
            LOGGER.log(Level.SEVERE, "Exception while marking the booking item status as ready for pickup : ",e);
        }
        return em;
    }

    /**
     * Updates only the status, by internal name, of the given entity. When a status is given,
     * booking_operation is set to it, and COMMENTS and canceled_booking_item are copied from the
     * current API request into the update. Errors and failed calls are logged, never thrown.
     */
    private void changeStatus(String entityname, Long id, String statusname){
        try{
            // The update body holds only status.internal_name, so no other field of the entity is
            // touched.
            JSONObject statusJSON = new JSONObject().put("status",new JSONObject().put("internal_name", statusname));
            HashMap transient_values = new HashMap();
            if (statusname != null){
                transient_values.put("booking_operation",statusname);
                String comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
                transient_values.put("canceled_booking_item",APIContext.getAPIRequest().getTransientValue("canceled_booking_item"));
                transient_values.put("COMMENTS",comments);
            }
            APIRequest req = SDPAPIUtil.invokeUpdateAPI(entityname,id,null,statusJSON, null, true, true,true,true,transient_values,false,false);
            if(!SDPAPIUtil.isAPICallSuccessfull(req)){
                LOGGER.log(Level.INFO,"Exception while changing status of the booking item : {0}",new Object[]{id});
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while change the status of booking item: ", e);
        }
    }

    /**
     * Derives an item's status from the distinct is_loaned values of its assets: all loaned gives
     * Loaned, a mix gives Partially Loaned, none loaned leaves the status as it is, and no assets
     * gives Canceled. The status is written only when it differs ignoring case; the parent
     * booking's status is recomputed afterwards in every case.
     */
    public void checkAndUpdateBookingItemStatus(BookingItemBean bean) throws Exception{
        boolean updateStatus = false;
        JSONArray assets = bean.getAssets();
        bean.getBookingID();
        AssetBookingBean bookingBean = bean.getBooking();
        ArrayList<Boolean> statusList = new ArrayList<Boolean>();
        // Null entries are skipped, so statusList holds at most the two values true and false.
        for(int i=0; i<assets.length(); i++){
            JSONObject asset = assets.optJSONObject(i);
            if(asset != null){
                Boolean status = asset.optBoolean("is_loaned");
                if(!statusList.contains(status)){
                    statusList.add(status);
                }
            }
        }
        String oldStatus = bean.getInternalStatusName();
        String newStatus = oldStatus;
        // Example: assets loaned, loaned, not loaned give statusList [true, false], which falls to
        // the Partially Loaned branch.
        if(statusList.size() == 1){
            Boolean status = statusList.get(0);
            if(status){
                newStatus = "Loaned";
            }
            else{
                // null means no status is written, even when the stored status is something else.
                newStatus = null;
            }
        }
        else{
            // Also reached with an empty list, e.g. no assets, which the check just below turns
            // into Canceled.
            newStatus = "Partially Loaned";
        }
        if(assets.length() == 0){
            newStatus = "Canceled";
        }
        if(newStatus != null){
            if(!newStatus.equalsIgnoreCase(oldStatus)){
                updateStatus = true;
            }
        }
        if(updateStatus){
            changeStatus("booking_item", bean.getId(), newStatus);
        }
        // Uses the booking bean held by the item; its items are read as that bean holds them.
        AssetBookingUtil.getInstance().checkAndUpdateBookingStatus(bookingBean);
    }

    /**
     * Derives the booking status from the distinct item statuses, a null item status counting as
     * Open. One distinct status is used as is; two where one is Canceled gives the other; no items
     * gives Canceled; otherwise Canceled is ignored, any Loaned or Partially Loaned gives
     * Partially Loaned, else any Open gives Open, else the last remaining status. Example: Open,
     * Loaned and Canceled give Partially Loaned; Ready For Pickup and Open give Open.
     */
    public void checkAndUpdateBookingStatus(AssetBookingBean bean) throws Exception{
        JSONArray criteria = bean.getBookingItems();
        ArrayList<String> statusList = new ArrayList<String>();
        for(int i=0,criteriaCount=criteria.length(); i<criteriaCount; i++){
            BookingItemBean cri = (BookingItemBean) criteria.optJSONObject(i);
            if(cri != null){
                String status = cri.getInternalStatusName();
                if(status == null){
                    status = "Open";
                }
                if(status != null && !statusList.contains(status)){
                    statusList.add(status);
                }
            }
        }
        String bookingStatusName = null;
        if(statusList.size() == 1){
            bookingStatusName = statusList.get(0);
        }
        else if(statusList.size() == 2 && statusList.contains("Canceled")){
            statusList.remove("Canceled");
            bookingStatusName = statusList.get(0);
        }
        else if(statusList.size() == 0){
            bookingStatusName = "Canceled";
        }
        else{
            statusList.remove("Canceled");
            boolean isPartiallyLoaned = false;
            boolean isOpenCriteria = false;
            for(String s : statusList){
                bookingStatusName = s;
                if("Loaned".equals(bookingStatusName) || "Partially Loaned".equals(bookingStatusName)){
                    isPartiallyLoaned = true;
                }
                else if("Open".equals(bookingStatusName)){
                    isOpenCriteria = true;
                }
            }
            if(isPartiallyLoaned){
                bookingStatusName = "Partially Loaned";
            }
            else if(isOpenCriteria){
                bookingStatusName = "Open";
            }
        }
        // Writes only when the derived status differs, case-sensitively, from the booking's
        // current internal status.
        if(bookingStatusName != null && !bookingStatusName.equals(bean.getInternalStatusName())){
            changeStatus("asset_booking", bean.getId(), bookingStatusName);
        }
    }

    /**
     * Falls back to asset_asset when the lookup throws; a null returned by the lookup is passed on
     * as null.
     */
    public String getEntityNameForProductType(Long id){
        String entity = "asset_asset";
        try{
            entity = CustomModuleUtil.getEntityName(id);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while getting entity name for the producttype: ",e);
        }
        return entity;
    }

    /**
     * Public form without extra search conditions.
     */
    public JSONArray getFields(Long id, Boolean includeDefaultFields){
        return getFields(id, includeDefaultFields, null);
    }

    /**
     * Lists booking_field records of a product type, optionally only those without a udf_field,
     * plus any extra conditions in otherCri as children, paging 100 at a time. Errors are logged
     * and the fields gathered so far are returned, so an empty array may mean no fields or a
     * failure.
     */
    private JSONArray getFields(Long id, Boolean includeDefaultFields, JSONArray otherCri){
        JSONArray allFields = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count",true);
        listInfo.put("row_count",100);
        JSONObject searchCri = new JSONObject().put("field","product_type.id").put("condition","=").put("value",id);
        JSONArray children = new JSONArray();
        // includeDefaultFields false keeps only fields whose udf_field is null.
        if(!includeDefaultFields){
            JSONObject childCri = new JSONObject().put("field","udf_field").put("value",(String) null).put("condition","is").put("logical_operator","AND");
            children.put(childCri);
        }
        if(otherCri != null && otherCri.length() > 0){
            for(int i=0,otherCriCount=otherCri.length(); i<otherCriCount; i++){
                children.put(otherCri.optJSONObject(i));
            }
        }
        if(children.length() > 0){
            searchCri.put("children",children);
        }
        try{
            int totalCount = 0;
            int start_index = 0;
            // Same paging scheme as elsewhere: the first page always runs, and total_count and
            // has_more_rows decide whether more pages follow.
            while(start_index <= totalCount){
                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria",searchCri);
                APIRequest assets = SDPAPIUtil.invokeListAPICall("booking_field",listInfo,null,null,true,false);
                JSONObject resultJSON = assets.result.getResultJSON(EntityOperation.GET);
                JSONArray fields = resultJSON.optJSONArray(assets.entity.getPluralName());
                // A response without the entity's plural key ends the listing with what has been
                // gathered.
                if(fields == null){
                    return allFields;
                }
                for(int i=0,fieldLength=fields.length(); i<fieldLength; i++){
                    JSONObject fieldJSON = fields.optJSONObject(i);
                    allFields.put(fieldJSON);
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                start_index += 100;
                if(!has_more_rows){
                    break;
                }

            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting booking field for the producttype {0}", new Object[]{id});
        }
        return allFields;
    }

    public void addBookingFields(Long productTypeId) throws Exception{

    }

    /**
     * Builds pick values for booking fields. With an entity id it lists distinct values of that
     * one field, paged by the request's list info, and returns them with a total count. Without
     * one it loads the product type's fields (only enabled ones unless a BookingAdmin is on the
     * booking_settings filter) and for each field either echoes the value already chosen in the
     * user's criteria or attaches up to 10 distinct values with a hasMoreRows flag.
     */
    public ListResponse getBookingFieldValues(APIRequest apiRequest) throws Exception{
        JSONObject inputJSON = new JSONObject();
        Long startTime = null, endTime = null;
        JSONObject userCriteria = null;
        Long productTypeId = null;
        ListInfo listinfo = new ListInfo();
        if(apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null) {
            listinfo = apiRequest.inputData.getListInfo();
        }
        if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
            inputJSON = apiRequest.inputData.getInputJSON();
        }
        JSONArray fieldBeans = new JSONArray();
        if(apiRequest.entityId != null){
            // Single-field mode: the booking field itself supplies the product type used below.
            BookingFieldBean beanObj = (BookingFieldBean) SDPAPIUtil.getJSONObjectForEntity(apiRequest.getEntityOrRelationshipName(), apiRequest.entityId, EntityOperation.GET, null, null, true,null);
            fieldBeans.put(beanObj);
            productTypeId = beanObj.getProductTypeId();
        }
        else{
            JSONObject product_type = inputJSON.optJSONObject("product_type");
            // The product type comes from product_type.id of the input; optLong gives 0 when the
            // id is missing.
            productTypeId = inputJSON.optJSONObject("product_type").optLong("id");
            boolean isAdminSettingsPage = false;
            // The admin settings page is recognised by the BookingAdmin role together with the
            // filter_by name booking_settings; only there are disabled fields listed too.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")) {
                JSONObject listInfoObj = listinfo.getListInfo();
                if(listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")) {
                    JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                    if(filterBy != null && "booking_settings".equals(filterBy.optString("name"))) {
                        isAdminSettingsPage = true;
                    }
                }
            }
            JSONArray searchCri = null;
            if(!isAdminSettingsPage) {
                searchCri = new JSONArray();
                JSONObject childcri1 = new JSONObject().put("field", "is_enabled").put("value", true).put("condition", "=").put("logical_operator", "AND");
                searchCri.put(childcri1);
            }
            fieldBeans = getFields(product_type.optLong("id"),true, searchCri);
            // 11 rows are requested for a field whose value list holds 10, so an 11th row can
            // signal that more exist.
            listinfo.setRowCount(11);
        }
        if(inputJSON != null){
            // Start and end are used only when both are present; otherwise the value queries apply
            // no availability filter.
            JSONObject start_time = inputJSON.optJSONObject("start_time");
            JSONObject end_time = inputJSON.optJSONObject("end_time");
            if(start_time != null && end_time != null){
                startTime = start_time.optLong("value");
                endTime = end_time.optLong("value");
            }
            userCriteria = inputJSON.optJSONObject("criteria");
            // The user criteria are pruned to valid fields before use; the pruned tree also feeds
            // the value queries.
            userCriteria = getValidCriteria(userCriteria, productTypeId);
        }

        JSONArray criteriaArray = new JSONArray();
        ArrayList<String> criteriaNames = new ArrayList<String>();
        // Flattens the root and its direct children into field and values pairs; criteriaNames
        // holds only the root's field, so only a root match is recognised below.
        if(userCriteria != null && userCriteria.has("field")){
            JSONObject criObj = new JSONObject();
            criteriaNames.add(userCriteria.optString("field"));
            criObj.put("field",userCriteria.optString("field")).put("values",userCriteria.optJSONArray("values"));
            criteriaArray.put(criObj);
            if(userCriteria.has("children")){
                JSONArray children = userCriteria.optJSONArray("children");
                for(int i=0,childCount=children.length(); i<childCount; i++){
                    criObj = new JSONObject();
                    criObj.put("field",children.optJSONObject(i).optString("field")).put("values",children.optJSONObject(i).optJSONArray("values"));
                    criteriaArray.put(criObj);
                }
            }
        }
        JSONArray newArray = new JSONArray();
        ListResponse response;
        if(fieldBeans.length() >= 1){
            for(int i=0,fieldCount=fieldBeans.length(); i<fieldCount; i++){
                BookingFieldBean bean = (BookingFieldBean) fieldBeans.optJSONObject(i);
                // Resolves the real field behind the booking field; booking fields that do not
                // resolve are left out of the response.
                Field field = getFieldDetailsForQuery(bean.getProductTypeId(), bean.getGroupName(), bean.getFieldName());
                if(field != null){
                    String fieldName = bean.getFieldName();
                    // Static fields are matched as group.field, dynamic (UDF) fields by their
                    // field name alone.
                    if(!field.isDynamicField()){
                        fieldName = bean.getGroupName()+"."+fieldName;
                    }
                    int criteriaIndex = criteriaNames.indexOf(fieldName);
                    if(criteriaArray.length() > 0 && criteriaIndex != -1){
                        JSONArray values = new JSONArray();
                        JSONObject valueJSON = new JSONObject();
                        // For a memory field the first chosen value is read as a number and
                        // getDisplayJSON turns it into a GB value with a byte range; for other
                        // types the raw value is passed through.
                        if(field.getType().equals("memory")){
                            valueJSON = getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").optLong(0));
                        }
                        else{
                            valueJSON = getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").opt(0));
                        }
                        values.put(valueJSON);
                        bean.put("values",values);
                        newArray.put(bean);
                    }
                    else{
                        // Caps how many rows are turned into values: 10 when listing all fields,
                        // or the request's row count when listing a single field.
                        int actualRowCount = 10;
                        if(apiRequest.entityId == null){
                            if ("physical_memory".equals(field.getName())) {
                                listinfo.setRowCount(20);
                            } else {
                                listinfo.setRowCount(11);
                            }
                        }
                        else{
                            actualRowCount = listinfo.getRowCount();
                        }
                        // The query is run with the row count set just above, whatever
                        // actualRowCount is.
                        SelectQueryImpl sQuery = getFieldSelectQuery(bean, listinfo, startTime, endTime, userCriteria);
                        DataObject resDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                        JSONArray values = new JSONArray();
                        ArrayList valuesList = new ArrayList();
                        boolean hasMoreRows = false;
                        int rowCount = 0;
                        if(field != null){
                            String tableName = field.getTableName();
                            String colName = field.getColumnName();
                            // For dynamic fields the values are read from the pick-list table the
                            // query joined in.
                            if(field.isDynamicField()){
                                tableName = "UDF_PickListValues";
                                colName = "VALUE";
                            }
                            if(!resDO.isEmpty() && resDO.containsTable(tableName)){
                                Iterator itr= resDO.getRows(tableName);
                                while(itr.hasNext()){
                                    Row row = (Row) itr.next();
                                    // Rows beyond actualRowCount are not converted; reaching one
                                    // sets hasMoreRows. Example: with 10 allowed and 11 rows
                                    // returned, the 11th row sets the flag.
                                    if (++rowCount > actualRowCount) {
                                        hasMoreRows = true;
                                        break;
                                    }
                                    if(row != null & row.get(colName) != null){
                                        Object value = row.get(colName);
                                        if(field.isDynamicField()){
                                            // For UDF pick lists the value is wrapped as
                                            // display_value plus value, the latter being the
                                            // pick-list row's primary key, so a chosen value can
                                            // refer to the pick-list id.
                                            String primarykey = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
                                            JSONObject pickvalue = new JSONObject();
                                            pickvalue.put("display_value", value);
                                            Long id =  row.getLong(primarykey);
                                            pickvalue.put("value", id);
                                            value = pickvalue;
                                        }
                                        String display_value = getDisplayValue(value,field);
                                        // Blank display texts and repeats are skipped; memory
                                        // values that round to the same GB therefore appear once,
                                        // e.g. 8000000000 and 8589934592 bytes both show as 8 GB.
                                        if(!"".equals(display_value.trim()) && !valuesList.contains(display_value)){
                                            JSONObject valueJSON = getDisplayJSON(value);
                                            values.put(valueJSON);
                                            valuesList.add(display_value);
                                        }
                                    }
                                }
                            }
                            // Single-field mode returns here with that field's values, computing
                            // has-more from the query's total record count. Example: start index
                            // 1, row count 10 and 25 records give rowcount 10, and 25 > 10 sets
                            // has-more.
                            if(apiRequest.entityId != null){
                                int rowcount = listinfo.getStartIndex() + listinfo.getRowCount() - 1;

                                CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sQuery);
                                long totalCount = cvt.getTotalRecordsCount();
                                listinfo.setTotalCount(totalCount);
                                hasMoreRows = totalCount>rowcount;
                                response = new ListResponse(apiRequest.convenienceOperationName,values,listinfo,new EntityMessages(),values.length(),hasMoreRows);
                                return response;
                            }
                        }
                        // The values list, the has-more flag and the row limit are attached to the
                        // booking field bean itself, which is then added to the response.
                        bean.put("values",values);
                        bean.put("hasMoreRows",hasMoreRows);
                        bean.put("rowCount",actualRowCount);
                        newArray.put(bean);
                    }
                }
            }
        }
        // All-fields mode reports has-more as false for the list as a whole; each field carries
        // its own flag.
        response = new ListResponse(apiRequest.convenienceOperationName,newArray,listinfo,new EntityMessages(),newArray.length(),false);
        return response;
    }

    /**
     * Resolves the Field behind a booking field: start from the group (or the field when there is
     * no group), then step into the named field when it is a group holder, into the referenced
     * entity's field when it references one, and into the dynamic UDF field when it holds UDFs.
     * Each step works on the result of the previous one, unlike getFieldDetailsToDisplay where
     * only one step applies.
     */
    private Field getFieldDetailsForQuery(Long productTypeId, String group_name, String field_name) {
        String entityName = getEntityNameForProductType(productTypeId);
        Field f = null;
        if(group_name != null && !"".equals(group_name)){
            f = EntityFields.getFieldByName(Entity.getByName(entityName),group_name);
        }
        else{
            f = EntityFields.getFieldByName(Entity.getByName(entityName),field_name);
        }
        if(f != null){
            if(f.isGroupHolder()){
                f = EntityFields.getFieldByName(Entity.getByName(entityName),field_name);
            }
            if(f.getRefEntityName() != null){
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()),field_name);
            }
            if(f.isUDFFieldHolder()){
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        }
        return f;
    }

    /**
     * Splits "group.field" at the dot; a name without exactly one dot is used whole as the group
     * with no field name, which getFieldDetailsToDisplay then looks up directly.
     */
    public Field getFieldDetailsForCriteria(Long productTypeId, String field_str){
        String[] nameArr = field_str.split("[.]");
        String groupname = null;
        String fieldname = null;
        if(nameArr.length == 2){
            groupname = nameArr[0];
            fieldname = nameArr[1];
        }
        else{
            groupname = field_str;
        }
        Field f = getFieldDetailsToDisplay(productTypeId,groupname,fieldname);
        return f;
    }

    /**
     * Picks the root module: with at least two parent modules, the one at index 1; otherwise the
     * product type itself. The type counts as a computer type when that module's API singular name
     * is asset_computer.
     */
    public Boolean isComputerProductType(Long productTypeId){
        SDModuleDetail rootModuleObj = null;
        List<Long> parentModulesList = CustomModuleUtil.getParentModules(productTypeId);
        if(!parentModulesList.isEmpty() && parentModulesList.size()>=2) {
            Long rootModuleID = parentModulesList.get(1);//root module id is taken from index 1 of the parent modules
            rootModuleObj = CustomModuleUtil.getModuleDetails(rootModuleID);
        }
        else{
            rootModuleObj = CustomModuleUtil.getModuleDetails(productTypeId);
        }

        // A module that cannot be found gives false.
        if(rootModuleObj != null && "asset_computer".equals(rootModuleObj.getApiSingularName())){
            return true;
        }
        return false;
    }

	
	/**
	 * Builds a grouped query over loanable Resources of the product type that returns the distinct
	 * non-null values of one booking field plus the largest primary key per value, sorted by value
	 * and paged by the list info. Joins depend on the computer-type check and on the table holding
	 * the field; dynamic fields are read through UDF_PickListValues. Off the admin settings page,
	 * results are limited to the user's site and, with a time window, to assets free in it.
	 */
	private SelectQueryImpl getFieldSelectQuery(BookingFieldBean bean,ListInfo listinfo,Long startTime,Long endTime,JSONObject userCriteria) throws Exception{

		Long productTypeId=bean.getProductTypeId();
		String group=bean.getGroupName();
		String entityName = getEntityNameForProductType(productTypeId);
		Field f = null;
		if(bean.getGroupName()!=null && !"".equals(group)){
			f=com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(Entity.getByName(entityName), group);
		} else {
			f=com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(Entity.getByName(entityName), bean.getFieldName());
		}
		// Key of the group's entity by default; replaced by the key of the field's own entity when
		// the field lives in another entity, and by the UDF template key when the group has one.
		// It is the join column for ComponentDefinition and for dynamic-field tables.
		Field primaryfield = com.calvodex.sdpod.v3api.entity.EntityFields.getIdentifierField(f.getEntity());
		String primarykey=primaryfield.getColumnName();
		Field field=getFieldDetailsForQuery(bean.getProductTypeId(),bean.getGroupName(),bean.getFieldName());
		if(!entityName.equals(field.getEntity().getName())) {
			primaryfield = com.calvodex.sdpod.v3api.entity.EntityFields.getIdentifierField(field.getEntity());
			primarykey=primaryfield.getColumnName();
		}
		if(f.getUdfTemplateTablePK()!=null) {
			primarykey=f.getUdfTemplateTablePK();
		}
		String tableName= field.getTableName();
		String colName= field.getColumnName();
		String[] cTypeIds = {"COMPONENTTYPEID"};
        String[] compIds = {"COMPONENTID"};
        String[] resIds = {"RESOURCEID"};
		String[] resTypeIds={"ENTITY_ID"};
		String[] mappingIds = {primarykey};
		SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("Resources"));
		Criteria criteria=new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
		// Rows whose value column is null are excluded, so only real values are listed.
		criteria=criteria.and(Column.getColumn(tableName, colName),null, QueryConstants.NOT_EQUAL);
		boolean isComputerProductType = isComputerProductType(productTypeId);
		// Computer types always join SystemInfo; OsInfo, ProcessorInfo and MemoryInfo are joined
		// from it by WORKSTATIONID when the field lives there.
		if(isComputerProductType) {
			sQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
			if(tableName.equals("OsInfo")||tableName.equals("ProcessorInfo")||tableName.equals("MemoryInfo")) {
				primarykey="WORKSTATIONID";
				sQuery.addJoin(QueryUtil.getJoin("SystemInfo", tableName, "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
			}
			if(tableName.equals("ComponentDefinition")) {
				sQuery.addJoin(new Join("Resources",tableName,mappingIds,mappingIds,Join.LEFT_JOIN));
			}
		 }else {
			sQuery.addJoin(new Join(("Resources"),("ComponentDefinition"),(compIds),(compIds),(1)));
		}
		// Limits the resources to the booking field's product type.
		criteria=criteria.and(Column.getColumn("Resources", "ENTITY_ID"), productTypeId,QueryConstants.EQUAL);
		// Dynamic fields: join the field's table by the chosen key and the pick-list table by the
		// column's value, then select VALUE from UDF_PickListValues instead of the raw column.
		if(field.isDynamicField()) {
			sQuery.addJoin(new Join("Resources",tableName,mappingIds,mappingIds,Join.LEFT_JOIN));
			sQuery.addJoin(new Join(tableName,"UDF_PickListValues",new String[]{colName},new String[]{"PickListID"},Join.LEFT_JOIN));
			tableName="UDF_PickListValues";
			colName="VALUE";
			primarykey="PickListID";
		}
		// to add all search criteria
		Criteria searchCri=null;
		if(listinfo.getSearchInput()!=null){
			for(ListInfo.SearchInput searchInput : listinfo.getSearchInput()){
				String fieldValue=searchInput.getFieldValue();
				// Each search term is wrapped as *term* for a LIKE match, and several terms are
				// ORed.
				fieldValue = "*"+fieldValue+"*";
				Column scol = Column.getColumn(tableName, colName);
				if(searchCri==null){
					searchCri= new Criteria(scol,fieldValue,QueryConstants.LIKE);

				}else{
					searchCri=searchCri.or(scol,fieldValue,QueryConstants.LIKE);
				}
			}
			criteria = SDPAPIUtil.mergeCriteria(criteria,searchCri);
		}
		boolean isAdminSettingsPage =false;
		// Same admin-settings test as in getBookingFieldValues; on that page neither the site nor
		// availability is applied.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")){
			JSONObject listInfoObj = listinfo.getListInfo();
			if(listInfoObj!=null&&!listInfoObj.isNull("filter_by")&&!listInfoObj.optJSONObject("filter_by").isNull("name")){
				JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
				if(filterBy!=null){
					if("booking_settings".equals(filterBy.optString("name"))){
						isAdminSettingsPage = true;
					}
				}
			}

		}
		if(!isAdminSettingsPage){
			// A site of -1 is replaced by null before the site condition is built.
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(MDHThreadLocal.getUserId());
			if(siteId==-1){
				siteId=null;
			}
			criteria =criteria.and(QueryUtil.getCriteria("Resources", "SITEID", siteId,QueryConstants.EQUAL));
			if(startTime!=null && endTime!=null){
				if(userCriteria!=null){
					// When user criteria survive pruning, the tables they can refer to are joined
					// if not yet present: OsInfo, MemoryInfo and ProcessorInfo for computer types,
					// and AssetAdditionalFields in every case.
					JSONObject validCri = getInstance().getValidCriteria(userCriteria,productTypeId);
					// Criteria with no valid field are dropped entirely from the availability
					// check.
					if(validCri==null){
						userCriteria=null;
					}else{
						List tables=sQuery.getTableList();
						List tablenames=new ArrayList();
						for(Object tableObj : tables){
							Table table=(Table)tableObj;
							tablenames.add(table.getTableName());
						}
						//add tables needed for criteria
						if(isComputerProductType) {
							if(!tablenames.contains("OsInfo") && !tableName.equals("OsInfo")){
								sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "OsInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
							}
							if(!tablenames.contains("MemoryInfo") && !tableName.equals("MemoryInfo")){
								sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "MemoryInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
							}
							if(!tablenames.contains("ProcessorInfo") && !tableName.equals("ProcessorInfo")){
								sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "ProcessorInfo", "WORKSTATIONID", "WORKSTATIONID", Join.LEFT_JOIN));
							}
						}
						if(!tablenames.contains("AssetAdditionalFields") && !tableName.equals("AssetAdditionalFields")){
							sQuery.addJoin(QueryUtil.getJoin("Resources", "AssetAdditionalFields", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
						}
					}
				}
				// Adds the availability conditions from constructBookingCriteria with no item or
				// assets to keep and in the default mode.
				Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, userCriteria, siteId, null,null, false, null);
				criteria = criteria.and(bookingCri);
			}
		}
		sQuery.setCriteria(criteria);
		Column col = Column.getColumn(tableName, colName);
		sQuery.addSelectColumn(col);
		// The key is re-read from the final table's metadata, so for dynamic fields it is the
		// pick-list table's key; its maximum per group gives each distinct value one
		// representative id.
		primarykey=MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
		Column c = Column.getColumn(tableName, primarykey).maximum();
		c.setColumnName(primarykey);
		c.setColumnAlias(primarykey);
		c.setTableAlias(tableName);
		sQuery.addSelectColumn(c);
		boolean sortAsc = true;
		JSONObject listInfoJSON=listinfo.getListInfo();
		// Defaults are 10 rows from index 1 in ascending order; a requested row count is capped at
		// 100.
		int row_count=10;
		if(listInfoJSON.has("row_count")){
			row_count = listinfo.getRowCount();
			row_count = Math.min(row_count, 100);
		}
		int start_index=1;
		if(listInfoJSON.has("start_index")){
			start_index = listinfo.getStartIndex();
		}
		// Any sort_order other than asc, ignoring case, sorts descending.
		if(listInfoJSON.has("sort_order")){
			sortAsc = "asc".equalsIgnoreCase(listInfoJSON.optString("sort_order"));
		}
		Range range = new Range(start_index, row_count);
		sQuery.setRange(range);
		SortColumn sort = new SortColumn(Column.getColumn(tableName, colName), sortAsc);
		sQuery.addSortColumn(sort);
		List list = new ArrayList(1);
		list.add(Column.getColumn(tableName, colName));
		// Grouping by the value column makes each value appear once.
		GroupByClause groupby = new GroupByClause(list);
		sQuery.setGroupByClause(groupby);
		return sQuery;
	}

	
	/**
	 * Turns a raw value into display text. Memory values are bytes: dividing by 10^9 is used when
	 * it gives a whole number, otherwise dividing by 2^30; the result is rounded with a minimum of
	 * 1. Example: 17179869184 gives 17.18, so 2^30 is used and it shows 16 GB; 500000000 gives
	 * 0.47, rounds to 0 and is raised to 1 GB. JSON objects show their display_value and arrays
	 * are joined with commas; null gives an empty string.
	 */
	private String getDisplayValue(Object value,Field f){
		String display_value="";
		if(value!=null){
			if(f!=null&&"memory".equalsIgnoreCase(f.getFieldType().getTypeAsStr())){
				long valueInLong = (long)value;
				double to_value = (valueInLong)/(1000000000.0);
				if(Math.round(to_value)!=to_value) {
					to_value = (valueInLong)/(1024.0*1024.0*1024.0);	
				}
				long convertedValue = Math.round(to_value);
				convertedValue = convertedValue < 1 ? 1 : convertedValue;
				value=convertedValue+" GB";
			}else if(value instanceof JSONObject){
				JSONObject valueJSON = (JSONObject) value;
				value = valueJSON.optString("display_value");
			}else if(value instanceof JSONArray){
				StringBuilder convertedValue = new StringBuilder();
				JSONArray values = (JSONArray)value;
				int len = values.length();
				for(int i=0;i<len;i++){
					if(i!=0){
						convertedValue.append(", ");
					}
					convertedValue.append(values.optString(i));
				}
				value=convertedValue.toString();
			}
			display_value = value.toString();
		}
		return display_value;
	}

	
	/**
	 * Same conversion as getDisplayValue, except that for dynamic (UDF) fields the display_value
	 * of an object, or each element of an array, is treated as a pick-list id and replaced by the
	 * VALUE of that UDF_PickListValues row. A failed object lookup is logged and keeps the id
	 * text; a failed array element is logged and left out, its separator still written.
	 */
	private String getDisplayValueForCriteria(Object value,Field f)throws Exception{
		String display_value="";
		if(value!=null){
			if(f!=null&&"memory".equalsIgnoreCase(f.getFieldType().getTypeAsStr())){
				long valueInLong = (long)value;
				double to_value = (valueInLong)/(1000000000.0);
				if(Math.round(to_value)!=to_value) {
					to_value = (valueInLong)/(1024.0*1024.0*1024.0);	
				}
				long convertedValue = Math.round(to_value);
				convertedValue = convertedValue < 1 ? 1 : convertedValue;
				value=convertedValue+" GB";
			}else if(value instanceof JSONObject){
				JSONObject valueJSON = (JSONObject) value;
				value = valueJSON.optString("display_value");
				try {
					if(f!=null&&f.isDynamicField()) {
						DataObject pickObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"),value,QueryConstants.EQUAL));
						if(pickObj.containsTable("UDF_PickListValues")) {
							value = pickObj.getFirstValue("UDF_PickListValues", "VALUE");
						}
					}
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception while getting display value for the field - string value being sent instead of id");
				}
			}else if(value instanceof JSONArray){
				StringBuilder convertedValue = new StringBuilder();
				JSONArray values = (JSONArray)value;
				int len = values.length();
				for(int i=0;i<len;i++){
					if(i!=0){
						convertedValue.append(", ");
					}
					// Each array element of a dynamic field costs one database lookup.
					if(f!=null&&f.isDynamicField()) {
						try {
							DataObject pickObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"),values.optString(i),QueryConstants.EQUAL));
							if(pickObj.containsTable("UDF_PickListValues")) {
								convertedValue.append(pickObj.getFirstValue("UDF_PickListValues", "VALUE"));
							}
						}catch(Exception e) {
							LOGGER.log(Level.SEVERE,"Exception while getting display value for the field - string value being sent instead of id");
						}
					}else {
						convertedValue.append(values.optString(i));
					}
				}
				value=convertedValue.toString();
			}
			display_value = value.toString();
		}

		return display_value;
	}

	
	/**
	 * Builds the value and display_value object for a chosen criteria value. Long values are
	 * treated as bytes and turned into whole binary GB with a byte range of plus or minus 512 MiB;
	 * JSON objects are returned unchanged; anything else keeps its value and shows its text.
	 * Example: 8589934592 gives value 8, min-value 8053063680, max-value 9126805504 and display 8
	 * GB.
	 */
	private JSONObject getDisplayJSON(Object value){
		JSONObject valueJSON = new JSONObject();
		String display_value="";
		if(value!=null){
			if(value instanceof Long){
				long valueInLong = (long)value;
				double to_value = (valueInLong)/(1024.0*1024.0*1024.0);
				long convertedValue = Math.round(to_value);
				convertedValue = convertedValue < 1 ? 1 : convertedValue;
				long minValue=1;
				// For a result of 1 GB, including anything that rounds below 1, the minimum is 1
				// instead of 512 MiB under it; max is then 1610612736.
				if(convertedValue>1){
					minValue = (convertedValue * 1024 * 1024 * 1024) - (512 * 1024 * 1024);
				}
				long maxvalue = (convertedValue * 1024 * 1024 * 1024) + (512 * 1024 * 1024);
				valueJSON.put("min-value", minValue);
				valueJSON.put("max-value", maxvalue);
				valueJSON.put("value", convertedValue);
				display_value=convertedValue+" GB";
			}else if(value instanceof JSONObject){
				// A JSON object, such as a pick-list value built in getBookingFieldValues, is
				// returned as is without a display_value being added.
				return (JSONObject) value;
			}else{
				valueJSON.put("value", value);
				display_value = value.toString();
			}
		}
		valueJSON.put("display_value",display_value);
		return valueJSON;
	}

	
	/**
	 * Renders a criteria tree as lines "<label> is <values>", one per node, depth first. The label
	 * is the field's I18N display value when the field resolves, else display_name; values are the
	 * value string followed by every element of values, with nothing between them. Example: a node
	 * labelled Site with value "North" and a child labelled Model with values ["A1"] gives "Site
	 * is North" and "Model is A1" on separate lines. A null tree gives "-".
	 */
	public String convertCriteriaToString(Long productTypeId,JSONObject cri){
		String criteriaString = "-";
		if(cri!=null&&cri.optString("field")!=null){
			String fieldStr= cri.optString("field");
			Field field = getFieldDetailsForCriteria(productTypeId,fieldStr);
			// display_value is the starting label but is always replaced, by the field label or by
			// display_name, since optString never returns null.
			String fieldName=cri.optString("display_value");
			if(field!=null){
				fieldName=SDPAPIUtil.getI18NString(field.getDisplayValue());
			}else if(cri.optString("display_name")!=null){
				fieldName=cri.optString("display_name");
			}
			String condition = " is ";
			StringBuilder value = new StringBuilder(cri.optString("value"));
			JSONArray values = cri.optJSONArray("values");
			if (values != null && values.length()>0){
				int len = values.length();
				for(int i =0;i<len;i++){
					value.append(values.optString(i));
				}
			}
			criteriaString = fieldName+condition+value;
			// Children are rendered recursively, each on its own line after the parent's.
			if(cri.has("children")){
				JSONArray children = cri.optJSONArray("children");
				StringBuilder criteriaStringBuilder=new StringBuilder(criteriaString);
				int childCount = children.length();
				for(int i=0;i<childCount;i++){
					JSONObject childCri = children.optJSONObject(i);
					String childString = convertCriteriaToString(productTypeId,childCri);
					criteriaStringBuilder.append("\n").append(childString);
				}
				criteriaString = criteriaStringBuilder.toString();
			}
		}
		return criteriaString;
	}

	/**
	 * Sends one notification about a booking, an item or a booked asset. It loads the notification
	 * type with its selected template fields sorted by ORDER_BY and stops silently when the type
	 * is missing or disabled. It then builds an HTML table with one header cell per field and, for
	 * the four booking notification names, one row per item, fills the placeholders in the
	 * configured subject and content, and queues an asynchronous task addressed to the booking
	 * user's email.
	 */
	public void sendBookingNotification(String notificationname, EntityBeanObject newBean) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[] { "NOTIFICATIONCONTENTID" },
				new String[] { "NOTIFICATIONCONTENTID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] { "TEMPLATEID" },
				new String[] { "TEMPLATEID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
				notificationname, QueryConstants.EQUAL);
		// Only template fields marked ISSELECTED become table columns.
		assetNotificationCriteria = assetNotificationCriteria
				.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), QueryConstants.EQUAL));
		sql.setCriteria(assetNotificationCriteria);
		DataObject assetNotificationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<>();
		// HTML shells; the $table_header, $table and $field_name placeholders are filled with
		// replaceNotificationVariable.
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
		String table = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
		String populateData = "";
		String headerData = "";
		if (assetNotificationDO.containsTable("NotificationContent")) {
			Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
			Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
			if (isEnabled) {
				if (assetNotificationDO.containsTable("NotificationTemplateFields")) {
					Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						String field = (String) row.get("FIELDNAME");
						com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(
								ServiceDeskUtil.getInstance().getUserId());
						// Header labels are resolved through a resource bundle created for the
						// current user id.
						String displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						fields.add(field);
						headerData = new StringBuilder(headerData)
								.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"))
								.toString();
					}
					headerData = "<thead>" + new StringBuilder(headerData).append("</thead>");
				}
				String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationname,
						"CONTENT");
				String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationname,
						"SUBJECT");
				String toAddress = "";
				String ccAddress = "";
				Long userId = null;
				Long bookingId = null;
				org.json.JSONArray bookingList = new JSONArray();
				JSONArray bookedAssetList = new JSONArray();
				AssetBookingBean bookingbean = null;
				// Which items appear depends on the bean type: a booking lists all its items, an
				// item lists itself, and a booked asset lists the item it belongs to, fetched by
				// id.
				if (newBean instanceof AssetBookingBean) {
					bookingbean = (AssetBookingBean) newBean;
					bookingId = bookingbean.getId();
					JSONArray bookingItem = bookingbean.getBookingItems();
					int bookingItemCount = bookingItem.length();
					for (int i = 0; i < bookingItemCount; i++) {
						BookingItemBean bookedAsset = (BookingItemBean) bookingItem.optJSONObject(i);
						bookingList.put(bookedAsset);
					}
				} else if (newBean instanceof BookingItemBean) {
					BookingItemBean itemBean = (BookingItemBean) newBean;
					bookingId = itemBean.getBookingID();
					bookingList.put(itemBean);
					bookedAssetList = itemBean.getAssets();
				} else if (newBean instanceof BookedAssetBean) {
					BookedAssetBean assetbean = (BookedAssetBean) newBean;
					bookingId = assetbean.getAssetBookingId();
					Long itemId = assetbean.getBookingItemId();
					BookingItemBean itemBean = (BookingItemBean) SDPAPIUtil.getJSONObjectForEntity("booking_item", itemId,
							EntityOperation.GET, null, null, true, null);
					bookingList.put(itemBean);
				}

				// For an item or a booked asset, the booking is fetched by id to get the user and
				// the times.
				if (bookingbean == null && bookingId != null) {
					bookingbean = (AssetBookingBean) SDPAPIUtil.getJSONObjectForEntity("asset_booking", bookingId,
							EntityOperation.GET, null, null, true, null);
				}
				userId = bookingbean.getUserID();
				String user = bookingbean.getUserName();
				String from = bookingbean.getStartTimeDisplay();
				String to = bookingbean.getEndTimeDisplay();
				// Item rows are built only for these four notification names; for any other name
				// the table has a header but an empty body.
				if (notificationname.equals("New_Booking_Notification")
						|| notificationname.equals("Reschedule_Booking_Notification")
						|| notificationname.equals("Cancel_Booking_Notification")
						|| notificationname.equals("Notify_Ready_For_Pickup_Asset")) {

					int bookingCount = bookingList.length();
					for (int i = 0; i < bookingCount; i++) {
						BookingItemBean criBean = (BookingItemBean) bookingList.optJSONObject(i);
						populateData = populateBookingItemData(fields, populateData, criBean);
					}
				}

				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");
				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
				// The booking id, user name, times and asset table fill the content; the subject
				// gets the same values except the table.
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, bookingId, "BookingId");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData,
						"Booked Assets");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, bookingId, "BookingId");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
				JSONObject userJSON = null;
				try {
					// The recipient is the booking user's email; a failed lookup is logged and
					// leaves the address empty.
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
					toAddress = userJSON.optString("email_id");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[]{userId});
				}
				// Without an address nothing is sent; the case is only logged.
				if (toAddress != null && !"".equals(toAddress)) {
					if (userJSON != null) {
						String firstName = "-";
						String lastName = "-";
						String middleName = "-";
						// Name parts are HTML-encoded before going into the HTML content and the
						// subject.
						firstName = IAMEncoder.encodeHTML(userJSON.optString("first_name"));
						middleName = IAMEncoder.encodeHTML(userJSON.optString("middle_name"));
						lastName = IAMEncoder.encodeHTML(userJSON.optString("last_name"));
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, firstName,
								"FirstName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, middleName,
								"MiddleName");
						mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, lastName,
								"LastName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, firstName,
								"FirstName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, middleName,
								"MiddleName");
						subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, lastName,
								"LastName");
					}
					try {
						JSONObject notificationObject = new JSONObject();
						notificationObject.put("notification_name", notificationname);
						notificationObject.put("booking_id", bookingId);
						notificationObject.put("to", toAddress);
						notificationObject.put("cc", ccAddress);
						notificationObject.put("subject", subToUser);
						notificationObject.put("message", mesgToUser);
						notificationObject.put("booking_items", (Collection) null);
						notificationObject.put("booking_technicians", (Collection) null);
						notificationObject.put("send_dynamic_notification", false);
						// The payload carries the thread's helpdesk id under PORTALID;
						// booking_items and booking_technicians are put as null, and dynamic
						// sending is off for this per-user notification.
						notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

						// The mail itself is sent by an asynchronous task
						ResourcesUtil resUtil = ResourcesUtil.getInstance();
						resUtil.getTaskEngine().executeAsynchronously(
								resUtil.getTaskClassName("AssetBookingNotificationTemplate"), 10L, null, null, -1,
								notificationObject, "AssetNotification");
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,
								"Exception while trying to send notification for booking{0}", new Object[]{notificationname});
					}
				} else {
					LOGGER.log(Level.SEVERE,
							"Exception while trying to send notification for booking as toAddress is null");
				}

			}

		}
	}

	/**
	 * Appends one HTML row for the item to the given string, one cell per template field in order:
	 * criteria text, product type name and count are recognised field names, any other field shows
	 * "-". The product type name and criteria text are HTML-encoded.
	 */
	public String populateBookingItemData(ArrayList<String> fields, String template, BookingItemBean criBean)
			throws Exception {
		StringBuilder newRow = new StringBuilder("<tr>");
		String table = "<td style=\"vertical-align: center;text-align:left;width:15%\">$field_name<br></td>";
		String productType = IAMEncoder.encodeHTML((criBean.getProductType()).getName());
		String criteria = IAMEncoder
				.encodeHTML(convertCriteriaToString((criBean.getProductType()).getId(), criBean.getCriteria()));
		int count = criBean.getCount();
		for (String field : fields) {
			Object value = "-";
			if (field.equalsIgnoreCase("criteria") && criteria != null) {
				value = criteria;
			} else if (field.equalsIgnoreCase("product_type") && productType != null) {
				value = productType;
			} else if (field.equalsIgnoreCase("count")) {
				value = count;
			}
			// An empty value, such as an empty product type name, is shown as "-".
			if (value.equals(null) || value.equals("")) {
				value = "-";
			}
			newRow = newRow.append(StringUtil.getInstance().replaceNotificationVariable(table, value, "field_name"));
		}
		newRow = newRow.append("</tr>");
		template = new StringBuilder(template).append(newRow).toString();
		return template;
	}

    /**
     * Notifies booking technicians about upcoming bookings that still have booked assets without
     * an asset. It finds bookings starting within ESCALATEBEFORE hours that are not Canceled or
     * Loaned, collects their unloaned items lacking an asset and counts those items' unassigned
     * booked assets, then mails each booking's site technicians (site -1 for bookings without one)
     * a table of its items. Nothing is sent when the notification type is missing or disabled.
     */
    public void sendBookingReminderNotification(String notificationName) throws Exception{

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addJoin(new Join("NotificationContent", "NotificationTemplate",new String[] { "NOTIFICATIONCONTENTID" },new String[] {"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("NotificationTemplate","NotificationTemplateFields", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
        sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));        
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
          sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATEBEFORE"));
        sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
        Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),notificationName,QueryConstants.EQUAL);
	assetNotificationCriteria = assetNotificationCriteria.and(new Criteria(Column.getColumn("NotificationTemplateFields","ISSELECTED"), true, QueryConstants.EQUAL));
        sql.setCriteria(assetNotificationCriteria);

        DataObject assetNotificationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if(assetNotificationDO.containsTable("NotificationContent")){
            Row assetNotificationRow = assetNotificationDO.getFirstRow("NotificationContent");
            Boolean isEnabled = (Boolean) assetNotificationRow.get("ISENABLED");
              Long escalateBefore = (Long) assetNotificationRow.get("ESCALATEBEFORE");
        if (isEnabled) {
            // Current time truncated to whole seconds, plus the configured lead time in hours
            long todaysTime = System.currentTimeMillis();
            todaysTime = todaysTime - (todaysTime%1000);
            // Example: at 5500 ms with escalateBefore 2, todaysTime is 5000 and escalateTime is
            // 5000 + 7200000 = 7205000.
            long escalateTime = todaysTime + (escalateBefore*60*60*1000);

            int start_index = 0;
            int totalCount = 0;
            JSONArray bookingIds = new JSONArray();
            JSONArray bookings = new JSONArray();            
            JSONObject list_info = new JSONObject();
            list_info.put("get_total_count", true);
            list_info.put("row_count", 100);
            list_info.put("sort_field", "id");
            list_info.put("sort_order","asc");

            // A booking qualifies when it starts at or before escalateTime, ones already started
            // included, is not Canceled or Loaned, and has a booked asset with no asset set.
            JSONObject search_cri = new JSONObject().put("field","start_time").put("condition", "lte").put("value", escalateTime).put("logical_operator", "AND");
            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values",new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND"));
            child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (String) null).put("logical_operator", "AND"));
            search_cri.put("children", child_cri);

            // do-while paging: the first page always runs; an empty page or has_more_rows false
            // ends it.
            do {
                list_info.put("start_index", start_index);
                list_info.put("search_criteria", search_cri);
                JSONObject resultJSON = getBookings(list_info);

                JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");

                if (bookingsJSON == null || bookingsJSON.length() <= 0) {
                    break;
                }
                int bookingCount = bookingsJSON.length();
                for (int i = 0; i < bookingCount; i++) {
                    JSONObject assetBooking = bookingsJSON.optJSONObject(i);
                    Long bookingId = assetBooking.optLong("id");
                    bookingIds.put(bookingId);
                    bookings.put(assetBooking);
                }

                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if (!has_more_rows) {
                    break;
                }
                // Advances by the row count in the list info, 100.
                start_index += list_info.optInt("row_count");
            } while (start_index <= totalCount);
    
            JSONObject bookingItemList = new JSONObject();
            JSONArray bookingItemIds = new JSONArray();
            JSONObject bookingAssetList = new JSONObject();
            
            // Without qualifying bookings no further query runs and nothing is sent.
            if(bookingIds.length() > 0){
                JSONObject criListInfo = new JSONObject();
                criListInfo.put("get_total_count", true);
                criListInfo.put("row_count", 100);
                criListInfo.put("sort_field", "id");
                criListInfo.put("sort_order","asc");

                JSONObject res_search_cri = new JSONObject().put("field","booked_assets.is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
                JSONArray res_child_cri = new JSONArray();
                // Items are filtered by all collected booking ids at once through values.
                res_child_cri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values",bookingIds).put("logical_operator", "AND"));
                res_child_cri.put(new JSONObject().put("field", "booked_assets.asset").put("condition", "=").put("value", (String) null).put("logical_operator", "AND"));
                res_search_cri.put("children", res_child_cri);
                start_index = 0;
                totalCount = 0;

                do {
                    criListInfo.put("start_index", start_index);
                    criListInfo.put("search_criteria", res_search_cri);

                    JSONObject resultJSON = getBookingItems(criListInfo);

                    if (resultJSON == null) {
                        break;
                    }

                    JSONArray bookingItemArray = resultJSON.optJSONArray("booking_items");
                    int bookingItemCount = bookingItemArray.length();
                    for (int i = 0; i < bookingItemCount; i++) {
                        BookingItemBean bookingItem = (BookingItemBean) bookingItemArray.optJSONObject(i);
                        Long itemId = bookingItem.optLong("id");
                        String itemIdStr = bookingItem.optString("id");

                        if(itemId != null){
                            bookingItemIds.put(itemId);

                            // Items are grouped per booking id string so each booking's mail lists
                            // only its own items.
                            String bookingId = bookingItem.optJSONObject("booking").optString("id");
                            JSONArray criArray = new JSONArray();
                            if(bookingItemList.has(bookingId)){
                                criArray = bookingItemList.optJSONArray(bookingId);
                            }
                            criArray.put(bookingItem);
                            bookingItemList.put(bookingId,criArray);
                            // Each item starts with an unassigned-asset count of 0, raised by the
                            // booked-asset pass below.
                            bookingAssetList.put(itemIdStr, 0);
                        }
                    }

                    JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                    boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                    totalCount = resultListJSON.optInt("total_count");
                    if (!has_more_rows) {
                        break;
                    }
                    start_index += criListInfo.optInt("row_count");
                } while (start_index <= totalCount);

                JSONObject assetListInfo = new JSONObject();
                assetListInfo.put("get_total_count", true);
                assetListInfo.put("row_count", 100);
                assetListInfo.put("sort_field", "id");
                assetListInfo.put("sort_order","asc");

                // Booked assets that are not loaned, belong to the collected bookings and have no
                // asset.
                JSONObject assetSearchCri = new JSONObject().put("field","is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
                JSONArray assetChildCri = new JSONArray();
                assetChildCri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("values",bookingIds).put("logical_operator", "AND"));
                assetChildCri.put(new JSONObject().put("field", "asset").put("condition", "=").put("value", (String) null).put("logical_operator", "AND"));
                assetSearchCri.put("children", assetChildCri);
                start_index = 0;
                totalCount = 0;

                do{
                    assetListInfo.put("start_index", start_index);                    
                    assetListInfo.put("search_criteria", assetSearchCri);
                    JSONObject resultJSON = getBookedAssets(assetListInfo);

                    if (resultJSON == null) {
                        break;
                    }

                    JSONArray bookedAssetCri = resultJSON.optJSONArray("booked_assets");
                    int bookingAssetCount = bookedAssetCri.length();
                    for (int i = 0; i < bookingAssetCount; i++) {
                        BookedAssetBean bookingItem = (BookedAssetBean) bookedAssetCri.optJSONObject(i);
                        String itemId = bookingItem.optJSONObject("booking_item").optString("id");

                        if(itemId != null){
                            // Increments the item's count once per unassigned booked asset.
                            int count = bookingAssetList.optInt(itemId);
                            count++;
                            bookingAssetList.put(itemId,count);
                        }
                    }

                    JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                    boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                    totalCount = resultListJSON.optInt("total_count");
                    if (!has_more_rows) {
                        break;
                    }
                    start_index += assetListInfo.optInt("row_count");
                } while (start_index <= totalCount);

                // Technician addresses per site, keyed by site id, with -1 for technicians outside
                // any site.
                HashMap<Long,HashMap<String,Object>> siteUsers = getBookingTechMailIds();
                int bookingLength = bookings.length();
                for (int i = 0; i < bookingLength; i++) {
                    
                    AssetBookingBean bookingJSON = (AssetBookingBean) bookings.optJSONObject(i);
                    // The booker's name is HTML-encoded because it is placed into HTML content.
                    String user = IAMEncoder.encodeHTML(bookingJSON.optJSONObject("booked_by").optString("name"));
                    String bookingId = bookingJSON.optString("id");
                    // The display id, not the internal id, fills the BookingId placeholder of this
                    // notification.
                    Long customId = bookingJSON.getDisplayId();
                    String from = bookingJSON.getStartTimeDisplay();
                    String to = bookingJSON.getEndTimeDisplay();
                    Long siteId = bookingJSON.getSiteID();
                    if(siteId == null){
                        siteId = -1L;
                    }   
                    ArrayList<String> fields = new ArrayList<String>();
                    String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
                    String table = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
                    String headerData = "";   
                    // The header row is rebuilt for each booking from the same template fields.
                    if(assetNotificationDO.containsTable("NotificationTemplateFields")){
                        Iterator itr = assetNotificationDO.getRows("NotificationTemplateFields");
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            String field = (String) row.get("FIELDNAME");
                            com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                            String displayName = bnd.getString((String) row.get("DISPLAYNAME"));
                            fields.add(field);
                            headerData = new StringBuilder(headerData).append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name")).toString();
                        }
                        headerData = "<thead>"+ new StringBuilder(headerData).append("</thead>");
                    }

                    HashMap<String,Object> userDetails = siteUsers.get(siteId);
                    // The mail goes to all technician addresses of the booking's site as one
                    // comma-separated string.
                    String mailTo = (String) userDetails.get("userMail");
                    if(mailTo == null || "".equals(mailTo)){
                        LOGGER.log(Level.SEVERE, "Exception while trying to send notification to booking technician as toAddress is null");
                    } else{
                    ArrayList techIds = (ArrayList) userDetails.get("id");
                    JSONArray criArray = bookingItemList.optJSONArray(bookingId);
                    String itemdata = "";
                    // Bookings with no qualifying items are skipped without sending.
                    if(criArray != null && criArray.length() > 0){
                        int criLength = criArray.length();
                        for(int j=0; j<criLength; j++){
                            BookingItemBean criBean = (BookingItemBean) criArray.optJSONObject(j);
                            itemdata = populateBookingItemData(fields,itemdata,criBean);
                        }
                        assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");
                        assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, itemdata, "table");

                        String mesgToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "CONTENT");

                        String subToUser = NotificationFactory.getInstance().getNotificationConfigEntry(notificationName, "SUBJECT");

                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, customId, "BookingId");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "BookedBy");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
                        mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData, "Booked Assets");

                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, customId, "BookingId");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "BookedBy");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
                        subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");

                        try {
                            JSONObject notificationObject = new JSONObject();
                            notificationObject.put("notification_name", notificationName);
                            notificationObject.put("booking_id", bookingId);
                            notificationObject.put("to", mailTo);
                            notificationObject.put("subject", subToUser);
                            notificationObject.put("message", mesgToUser);
                            // Unlike the per-user notification, this payload carries the ids of
                            // all collected items, the technician ids and the display id, and has
                            // dynamic sending on.
                            notificationObject.put("booking_items", bookingItemIds);
                            notificationObject.put("booking_technicians", techIds);
                            notificationObject.put("send_dynamic_notification", true);
                            notificationObject.put("custom_id", customId);
                            notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

                            ResourcesUtil resUtil = ResourcesUtil.getInstance();
                            resUtil.getTaskEngine().executeAsynchronously(resUtil.getTaskClassName("AssetBookingNotificationTemplate"), 10L, null, null, -1, notificationObject, "AssetNotification");
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while trying to send notification to booking technician to allocate assets", e);
                        }
                    } 
                    }
                }
            }
        }
       }
    }

    /**
     * Runs a list call on asset_booking with the given list info and returns the GET result JSON;
     * the item and booked-asset helpers below do the same for booking_item and booked_asset.
     */
    public JSONObject getBookings(JSONObject list_info) throws Exception {
        APIRequest assets = SDPAPIUtil.invokeListAPICall("asset_booking", list_info, null, null, Boolean.TRUE, Boolean.TRUE);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    public JSONObject getBookingItems(JSONObject list_info) throws Exception {
        return getBookingItems(list_info, null);
    }

    /**
     * reqPath scopes the listing, e.g. to /asset_bookings/<id>/booking_items in getActiveBookings.
     */
    private JSONObject getBookingItems(JSONObject list_info, String reqPath) throws Exception {
        APIRequest assets = SDPAPIUtil.invokeListAPICall("booking_item", list_info, reqPath, null, Boolean.TRUE, Boolean.TRUE);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    private JSONObject getBookedAssets(JSONObject list_info) throws Exception {
        APIRequest assets = SDPAPIUtil.invokeListAPICall("booked_asset", list_info, null, null, Boolean.TRUE, Boolean.TRUE);
        return assets.result.getResultJSON(EntityOperation.GET);
    }

    /**
     * For site -1 and every site id, lists technicians with an email address using a search that
     * combines the SDAdmin role, roles implying BookingTechnician and the site (or, for -1, the
     * role "Resources not in any site"). Per site, "userMail" holds the distinct addresses joined
     * by commas and "id" the list of technician ids. Errors are logged and the map built so far is
     * returned.
     */
    private HashMap getBookingTechMailIds(){
        HashMap<Long,HashMap<String,Object>> siteUsers = new HashMap<Long,HashMap<String,Object>>();
            try{
                String[] roles = {"BookingTechnician"};
                // Role ids of every role that implies BookingTechnician, used in the
                // associated_roles.id condition.
                Long[] roleIds = RoleUtils.getInstance().getRolesForImpliedRoles(roles);
                Map sites = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAllSites();
                ArrayList siteIds = new ArrayList();
                // -1 stands for technicians that are not in any site
                siteIds.add(Long.valueOf(-1));
                for(Long site: (java.util.Set<Long>)sites.keySet()){
                    siteIds.add(site);
                }
                for(Object siteId: siteIds){
                    JSONObject list_info = new JSONObject();
                    list_info.put("get_total_count", true);
                    list_info.put("row_count", 100);
                    list_info.put("sort_field", "id");
                    list_info.put("sort_order","asc");
    
                    int start_index = 0;
                    int totalCount = 0;
                    Long site = (Long) siteId;
                    // Only technicians whose email_id is not null are listed.
                    JSONObject search_cri = new JSONObject().put("field","email_id").put("condition", "!=").put("value", (String) null);
                    HashMap<String,Object> userDetails = new HashMap<String,Object>();
                    JSONArray child_cri = new JSONArray();
                    JSONObject siteCriteria = new JSONObject();
                    // -1 is matched through a role name instead of a site id.
                    if(site == -1){
                        siteCriteria = new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("value", "Resources not in any site").put("logical_operator", "AND");
                    } else{
                        siteCriteria = new JSONObject().put("field", "associated_sites").put("condition", "=").put("value", site).put("logical_operator", "AND");
                    }
                    child_cri.put(new JSONObject().put("field", "associated_roles.name").put("condition", "=").put("values","SDAdmin").put("logical_operator", "AND"));
                    // The site condition is attached as a child of the role-id condition.
                    child_cri.put(new JSONObject().put("field", "associated_roles.id").put("condition", "=").put("values",roleIds).put("logical_operator", "OR").put("children",new JSONArray().put(siteCriteria)));
                    search_cri.put("children", child_cri);
                    String mailIds = "";
                    ArrayList userIds = new ArrayList();
                    ArrayList<String> userEmailIds = new ArrayList<String>();
        
                    do {
                        list_info.put("start_index", start_index);
                        list_info.put("search_criteria", search_cri);
                        // Only email_id is requested, besides what the list call returns by
                        // default.
                        list_info.put("fields_required", new JSONArray().put("email_id"));
                        APIRequest technicians = SDPAPIUtil.invokeListAPICall("technician", list_info, null, MDHUsers.getInstance().getSystemUser(), Boolean.TRUE, Boolean.FALSE);
                          JSONObject resultJSON = technicians.result.getResultJSON(EntityOperation.GET);
                        JSONArray techJSONArray = resultJSON.optJSONArray(technicians.entity.getPluralName());
                          if (techJSONArray == null) {
                            break;
                          }
                        int techCount = techJSONArray.length();
                        for (int j = 0; j < techCount; j++) {
                            UserBean techJSON = (UserBean) techJSONArray.optJSONObject(j);
                            userIds.add(techJSON.getId());
                            String emailId = techJSON.getEmail();
                            // Blank and repeated addresses are skipped, while every technician id
                            // is kept.
                            if(emailId != null && !"".equals(emailId) && !userEmailIds.contains(emailId)){
                                userEmailIds.add(emailId);
                            }
                        }
    
                        JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                        boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                        if (!has_more_rows) {
                            break;
                        }
                        start_index += list_info.optInt("row_count");
                    } while (start_index <= totalCount);

                    StringBuilder userMailIds = new StringBuilder();

                    // Addresses are joined with commas and no spaces, e.g. two addresses give
                    // "a,b".
                    for(Object userEmailId: userEmailIds){
                        if (userMailIds.length() > 0) {
                            userMailIds.append(",");
                        }
                        userMailIds.append(userEmailId);
                    }
                    userDetails.put("userMail", userMailIds.toString());
                    userDetails.put("id", userIds);
                    siteUsers.put(site,userDetails);
                }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting booking tech mailIds: ", e);
        }
        return siteUsers;
    }

	/* Builds the criteria for loanable resources of the given product type that are free in the given
	   time range, widened on both sides by the configured booking interval. */
	public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) {
		// Delegates with includeSelectedAssets false, so an item's own assets are never added back
		// after exclusion.
		return constructBookingCriteria(startTime,endTime,productTypeId,criteria,siteId,itemId,bookedAssetIds,checkBookedAssetAlone,excludeAssets,false);
	}

	/**
	 * Builds the resource criteria: loanable, in the site, of the product type, matching the user
	 * criteria and not in an exclusion list gathered by sub-queries over the widened window. By
	 * default it excludes resources with an unloaned booking or an unreturned loan overlapping the
	 * window; in checkBookedAssetAlone mode it instead keeps only resources with such a booking
	 * and excludes those on loan. An item id with its assets excludes those assets when other
	 * items book them, and includeSelectedAssets lets them back in.
	 */
	public Criteria constructBookingCriteria(Long startTime, Long endTime, Long productTypeId, JSONObject criteria, Long siteId, Long itemId, JSONArray bookedAssetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets,Boolean includeSelectedAssets) {

		BookingSettingsBean settings = null;
		try {
			settings = AssetBookingUtil.getInstance().getBookingSettings();
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
		}
		long intervalTime = settings.getBookingIntervalTime();
		ArrayList finalExcludedList = new ArrayList();
		ArrayList finalIncludedList = new ArrayList();

		// Caller-supplied exclusions seed the list that the sub-queries extend.
		if(excludeAssets!=null && excludeAssets.length()>0) {
			int excludeCount = excludeAssets.length();
			for (int i=0; i<excludeCount; i++) {
				finalExcludedList.add(excludeAssets.optLong(i));
			}
		}

		// Widened window, same arithmetic as in the private getActiveBookings.
		long from = startTime - intervalTime;
		long to = endTime + intervalTime;
		Long[] dates = {from, to};
		Criteria userCriteria = null;
		String entityName = getEntityNameForProductType(productTypeId);
		Boolean isComputerProductType = getInstance().isComputerProductType(productTypeId);

		try {
			Entity entity = Entity.getByName(entityName);
			DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
			// User criteria are parsed against the product type's entity and converted into a
			// query criteria; a parse failure is logged and the user criteria are ignored.
			if (criteria != null && criteria. length() > 0) {
				Rule searchRule = RuleParser.getRule(criteria, new EntityRuleValidator(entity, null));
				userCriteria = searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(entity, null,null));
			}
		}
		catch(SDPAPIException | RuleParserException e) {
			LOGGER.log(Level.SEVERE, "Exception while converting usercriteria to criteria object : {0}", e);
		}
		/* -1 denotes no site, so resources of all sites are considered */
		if(siteId != null && siteId == -1){
			siteId = null;
		}
		// Base conditions shared by every sub-query and by the final criteria: loanable, site and
		// product type.
		Criteria origCriteria = QueryUtil.getCriteria("Resources", "ISLOANABLE", true, Criteria.EQUAL);
		origCriteria = origCriteria.and(QueryUtil.getCriteria("Resources", "SITEID", siteId, Criteria.EQUAL));
		origCriteria = origCriteria.and(QueryUtil.getCriteria("Resources", "ENTITY_ID", productTypeId, Criteria.EQUAL));

		/* Only the booked assets are included; those currently on loan are excluded */
		if(checkBookedAssetAlone){

			// Overlap test on the widened window: start in range, end in range, or the booking
			// spanning the whole range, plus exact equality at either end. Example: with the
			// window 6400000 to 23600000, a booking from 5000000 to 7000000 matches by its end,
			// and one from 1000000 to 30000000 matches by spanning it.
			Criteria timeCri1 = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));


			Criteria eqCriteria = QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[0],Criteria.EQUAL)
					.or(QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[1],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[0],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[1],Criteria.EQUAL));

			Criteria bookingTimeCri = timeCri1.or(eqCriteria);

			// Resources holding an unloaned booked-asset row whose booking overlaps the window; in
			// this mode they become the include list.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", Join.LEFT_JOIN));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", Join.LEFT_JOIN));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", Join.LEFT_JOIN));
			if(isComputerProductType){
				subQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
			}
			else{
				subQuery.addJoin(QueryUtil.getJoin("BookingItem", "ComponentType", "PRODUCTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));
			}
			Criteria assetCri = QueryUtil.getCriteria("BookedAssets", "ISLOANED", false,Criteria.EQUAL);
			assetCri = assetCri.and(bookingTimeCri);
			subQuery.setCriteria(assetCri.and(origCriteria));
			try {
				DataObject daOb = DataAccessUtil.getInstance().get(subQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = row.getLong("RESOURCEID");
						// Group-by already makes ids distinct; the contains check also guards the
						// list against repeats.
						if(!finalIncludedList.contains(resourceId)){
							finalIncludedList.add(resourceId);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}

			// Same overlap test on LoanResources, applied to loans not yet returned.
			timeCri1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));

			Criteria eqCriteria1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.EQUAL)
					.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.EQUAL));

			Criteria loanTimeCri = timeCri1.or(eqCriteria1);

			SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
			loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
			loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ResourceLocation", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));
			// The workstation entity joins SystemInfo; others join ComponentDefinition and
			// ComponentType.
			if("workstation".equals(entityName)){
				loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", Join.LEFT_JOIN));
			}
			else{
				loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "ComponentDefinition", "COMPONENTID", "COMPONENTID", Join.LEFT_JOIN));
				loanSubQuery.addJoin(QueryUtil.getJoin("ComponentDefinition", "ComponentType", "COMPONENTTYPEID", "COMPONENTTYPEID", Join.LEFT_JOIN));

			}

			Criteria loanAssetCri = QueryUtil.getCriteria("LoanResources", "ISRETURNED", false,Criteria.EQUAL);
			loanAssetCri = loanAssetCri.and(loanTimeCri);

			// Already-excluded resources are skipped in the query, so the list gets no repeats.
			if(finalExcludedList.size()>0){
				loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
			}

			loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));

			try {
				DataObject daOb = DataAccessUtil.getInstance().get(loanSubQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			}catch(Exception e){
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}


		}
		else {

			Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));


			Criteria eqCriteria = QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[0],Criteria.EQUAL)
					.or(QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[1],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[0],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[1],Criteria.EQUAL));

			Criteria bookingTimeCri = timeCri.or(eqCriteria);

			// Default mode: every resource with an unloaned booking overlapping the window is
			// excluded.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", Join.LEFT_JOIN));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", Join.LEFT_JOIN));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "BookingItem", "ITEMID", "ITEMID", Join.LEFT_JOIN));

			Criteria bookAssetCri = QueryUtil.getCriteria("BookedAssets", "ISLOANED", false,Criteria.EQUAL);
			bookAssetCri = bookAssetCri.and(bookingTimeCri);
			// Caller exclusions are left out of the query because they are already in the list.
			if(finalExcludedList.size()>0){
				bookAssetCri = bookAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
			}
			subQuery.setCriteria(bookAssetCri.and(origCriteria));
			try {
				DataObject daOb = DataAccessUtil.getInstance().get(subQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}

			Criteria timeCri1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri1 = timeCri1.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));

			Criteria eqCriteria1 = QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[0], Criteria.EQUAL)
					.or(QueryUtil.getCriteria("LoanResources", "STARTTIME", dates[1], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[0], Criteria.EQUAL))
					.or(QueryUtil.getCriteria("LoanResources", "ENDTIME", dates[1], Criteria.EQUAL));

			Criteria loanTimeCri = timeCri1.or(eqCriteria1);

			// Resources with an unreturned loan overlapping the window are excluded too.
			SelectQuery loanSubQuery = new SelectQueryImpl(Table.getTable("Resources"));
			loanSubQuery.addGroupByColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			loanSubQuery.addJoin(QueryUtil.getJoin("Resources", "LoanResources", "RESOURCEID", "RESOURCEID", Join.LEFT_JOIN));

			Criteria loanAssetCri = QueryUtil.getCriteria("LoanResources", "ISRETURNED", false,Criteria.EQUAL);
			loanAssetCri = loanAssetCri.and(loanTimeCri);

			if(finalExcludedList.size()>0){
				loanAssetCri = loanAssetCri.and(QueryUtil.getCriteria("Resources", "RESOURCEID", finalExcludedList.toArray(), Criteria.NOT_IN));
			}

			loanSubQuery.setCriteria(loanAssetCri.and(origCriteria));

			try {
				DataObject daOb = DataAccessUtil.getInstance().get(loanSubQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			}catch(Exception e){
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}

		}

		/* If the asset is selected while edit it should not be excluded as it removes the asset from available in resource drawer*/
		Criteria bookedAssetCri =null;
		// Applied only with an item id and 1 to 100 booked asset ids; with more than 100 ids this
		// step is skipped entirely.
		if(itemId != null && bookedAssetIds != null && !bookedAssetIds.isEmpty() && bookedAssetIds.length()<=100) {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			List list = new ArrayList(1);
			list.add(Column.getColumn("Resources", "RESOURCEID"));
			GroupByClause groupby = new GroupByClause(list);
			subQuery.setGroupByClause(groupby);
			subQuery.addJoin(QueryUtil.getJoin("Resources", "BookedAssets", "RESOURCEID", "ASSETID", Join.LEFT_JOIN));
			subQuery.addJoin(QueryUtil.getJoin("BookedAssets", "AssetBooking", "BOOKINGID", "BOOKINGID", Join.LEFT_JOIN));
			if(bookedAssetIds != null) {
				// At most the first 100 ids are put into the IN list.
				int arrLength = Math.min(bookedAssetIds.length(), 100);
				Long[] assetIds = new Long[arrLength];
				for(int i=0;i<arrLength;i++) {
					Long includeAsset = ((Long)bookedAssetIds.optLong(i));
					if(includeAsset!=null){
						assetIds[i] = includeAsset;
					}
				}
				bookedAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", assetIds, Criteria.IN);
			}

			Criteria timeCri = QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates, Criteria.BETWEEN);
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates, Criteria.BETWEEN));
			timeCri = timeCri.or(QueryUtil.getCriteria("AssetBooking", "STARTTIME", dates[0], Criteria.LESS_EQUAL)
					.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", dates[1], Criteria.GREATER_EQUAL)));


			Criteria eqCriteria = QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[0],Criteria.EQUAL)
					.or(QueryUtil.getCriteria("AssetBooking","STARTTIME",dates[1],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[0],Criteria.EQUAL))
					.or(QueryUtil.getCriteria("AssetBooking","ENDTIME",dates[1],Criteria.EQUAL));

			Criteria bookingTimeCri = timeCri.or(eqCriteria);

			// Among the given assets, those with an overlapping booking on another item, or on a
			// row with no item, are excluded; bookings of this very item do not count.
			Criteria bookingItemCri = QueryUtil.getCriteria("BookedAssets","ITEMID",null,Criteria.EQUAL).or(QueryUtil.getCriteria("BookedAssets", "ITEMID", itemId, Criteria.NOT_EQUAL));
			bookingItemCri = bookingItemCri.and(bookingTimeCri);

			if(bookedAssetCri!=null){
				bookingItemCri = bookingItemCri.and(bookedAssetCri);
			}
			subQuery.setCriteria(bookingItemCri);
			try {
				DataObject daOb = DataAccessUtil.getInstance().get(subQuery);
				if (daOb != null && daOb.containsTable("Resources")) {
					Iterator itr = daOb.getRows("Resources");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Long resourceId = row.getLong("RESOURCEID");
						if(!finalExcludedList.contains(resourceId)){
							finalExcludedList.add(resourceId);
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Error while getting the booked assets", e);
			}
		}

		// User criteria are merged after the exclusion lists are built, so the sub-queries do not
		// apply them.
		origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, userCriteria);

		if(finalExcludedList.size()>0){
			Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID",finalExcludedList.toArray(), Criteria.NOT_IN);
			// With includeSelectedAssets, the item's own assets pass even when excluded: NOT IN
			// excluded OR IN selected.
			if(includeSelectedAssets){
				assetCri = assetCri.or(bookedAssetCri);
			}
			origCriteria = origCriteria.and(assetCri);
		}

		// Filled only in checkBookedAssetAlone mode; when that mode finds no booked resource, no
		// include restriction is added at all.
		if(finalIncludedList.size()>0){
			Criteria assetCri = QueryUtil.getCriteria("Resources", "RESOURCEID",finalIncludedList.toArray(), Criteria.IN);
			origCriteria = origCriteria.and(assetCri);
		}
		return  origCriteria;
	}

	/**
	 * Plain availability search with no item, no assets to keep, default mode and no exclusions.
	 */
	public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount) throws Exception {
		return getLoanableAssets(userId,startTime,endTime,productTypeId,criteria,requiredCount,null,(Long)null,false,null);
	}

	/**
	 * Wraps a single asset id into the array form; a null id gives an empty array.
	 */
	public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount,Long itemId,Long assetId,Boolean checkBookedAssetAlone,JSONArray excludeAssets) throws Exception {

		JSONArray assetArray = new JSONArray();
		if(assetId!=null){
			assetArray.put(assetId);
		}
		return getLoanableAssets(userId,startTime,endTime,productTypeId,criteria,requiredCount,itemId,assetArray,checkBookedAssetAlone,excludeAssets);

	}

    /**
     * Returns up to requiredCount resource ids (100 when requiredCount is 0 or less, or 100 or
     * more) of the product type that constructBookingCriteria deems free. The asset handler's list
     * query, built from constructCriteria's search tree, supplies the joins, but its criteria are
     * replaced by the booking criteria. The site is taken from the user; errors are logged and an
     * empty or partial array is returned.
     */
    public JSONArray getLoanableAssets(Long userId, Long startTime, Long endTime, Long productTypeId, JSONObject criteria, int requiredCount, Long itemId, JSONArray assetIds, Boolean checkBookedAssetAlone, JSONArray excludeAssets) throws Exception {

        JSONObject listInfoJSON = new JSONObject();
         listInfoJSON.put("fields_required", (new JSONArray()).put("id"));
         
        // The user's site drives both the list-query tree and the booking criteria.
        Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);

        JSONObject searchCri = constructCriteria(productTypeId, siteId, criteria);
        listInfoJSON.put("search_criteria", searchCri);

        String entityName = getEntityNameForProductType(productTypeId);

        JSONArray array = new JSONArray();
        Boolean isComputerProductType = isComputerProductType(productTypeId);
        try {
            Entity entity = Entity.getByName(entityName);
            ListInfo listInfo = new ListInfo(entity, listInfoJSON);
            AssetHandler handler = (AssetHandler) entity.getHandlerInstance();
            APIRequest apiRequest = APIRequest.getInstance(new InputData(entity, listInfoJSON), null, true, EntityOperation.GET, false, MDHUsers.getInstance().getSystemUser());
            // The request is marked with parentInfo = from_booking before the handler builds its
            // query.
            apiRequest.setTransientValue("parentInfo", "from_booking");
            SelectQuery query = handler.getSelectQueryForList(listInfo, apiRequest, null);
            List tables = query.getTableList();
            List tablenames = new ArrayList();
            for(Object tableObj : tables) {
                Table table = (Table) tableObj;
                tablenames.add(table.getTableName());
            }

            // Computer types need SystemInfo joined; as an inner join it also drops resources
            // without system info.
            if(isComputerProductType && !tablenames.contains("SystemInfo")){
                query.addJoin(new Join("Resources", "SystemInfo",
                            new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
            }

            Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, criteria, siteId, itemId, assetIds, checkBookedAssetAlone, excludeAssets);

            // Replaces the handler's own criteria, so only the booking criteria filter the rows.
            query.setCriteria(bookingCri);

            // Example: requiredCount 3 fetches 3 rows; 0 or 150 fetch 100.
            int range = 100;
            if(requiredCount > 0 && requiredCount < 100){
                range = requiredCount;
            }
            query.setRange(new Range(0, range));

            DataObject resultDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            if (resultDO != null && !resultDO.isEmpty()) {
                String tableName = "Resources";
                String pkColumn = "RESOURCEID";

                Iterator itr = resultDO.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        Long resourceId = row.getLong(pkColumn);
                        if(resourceId != null){
                            array.put(resourceId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting Loanable assets: {0}", ex);
        }
        return array;
    }

    /**
     * Lists the bookings of the user in the request's entity id that are not Loaned or Canceled
     * and end now or later, optionally only the booking id given as the operation parameter. It
     * then attaches each booking's open items and returns the bookings as the operation's data.
     */
    public APIResult getActiveBookings(APIRequest apiRequest) throws Exception{

        int start_index = 0, totalCount = 0;
        JSONArray bookings = new JSONArray();
        JSONObject list_info = new JSONObject();
        list_info.put("get_total_count", true);
        list_info.put("row_count", 100);
        list_info.put("sort_field", "id");
        list_info.put("sort_order", "asc");
        list_info.put("fields_required", new JSONArray().put("id").put("status").put("comments").put("start_time").put("end_time").put("display_id"));

        Long bookingIdParam = null;
        if(apiRequest.convenienceOperationParam != null){
            // A non-numeric parameter makes Long.valueOf throw NumberFormatException.
            bookingIdParam = Long.valueOf(apiRequest.convenienceOperationParam);
        }

        JSONObject searchCri = new JSONObject().put("field", "booked_by.id").put("condition", "=").put("value", apiRequest.entityId).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Loaned").put("Canceled")).put("logical_operator", "AND"));
        // Bookings that end before the current time are left out.
        children.put(new JSONObject().put("field", "end_time").put("condition", "gte").put("value", System.currentTimeMillis()).put("logical_operator", "AND"));

        if(bookingIdParam != null && bookingIdParam > 0){
            children.put(new JSONObject().put("field", "id").put("condition", "=").put("value", bookingIdParam).put("logical_operator", "AND"));
        }

        searchCri.put("children", children);

        // Same paging as elsewhere: a missing bookings array or has_more_rows false ends it.
        while(start_index <= totalCount){

            list_info.put("start_index", start_index);
            list_info.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookings(list_info);

            JSONArray bookingsJSON = resultJSON.optJSONArray("asset_bookings");
            if(bookingsJSON != null){
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                int bookingCount = bookingsJSON.length();
                for(int i=0;i<bookingCount;i++){
                    JSONObject booking = bookingsJSON.optJSONObject(i);
                    bookings.put(booking);
                }
                if(!has_more_rows){
                    break;
                }
            } else {//response is not proper
                break;
            }
            start_index += 100;
        }

        JSONObject criteriaList = new JSONObject();
        if(bookings.length() > 0){
            JSONObject res_list_info = new JSONObject();
            res_list_info.put("get_total_count", true);
            res_list_info.put("row_count", 100);
            res_list_info.put("sort_field", "id");
            res_list_info.put("sort_order", "asc");

            // Items qualify when status is null or its internal name is not Loaned or Canceled.
            JSONObject res_list_cri = new JSONObject().put("field", "status").put("condition", "=").put("value", (Object) null).put("logical_operator", "OR");
            JSONArray childCri = new JSONArray();
            childCri.put(new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Loaned").put("Canceled")).put("logical_operator", "OR"));

            String reqPath = null;
            if(bookingIdParam != null && bookingIdParam > 0){
                // With a booking id, the item listing is scoped to that booking's path and id.
                reqPath = "/"+"asset_bookings/"+bookingIdParam+"/booking_items";
                childCri.put(new JSONObject().put("field", "booking.id").put("condition", "=").put("value", bookingIdParam).put("logical_operator", "AND"));
            }
            res_list_cri.put("children", childCri);

            start_index = 0;
            totalCount = 0;
            while(start_index <= totalCount){

                res_list_info.put("start_index", start_index);
                res_list_info.put("search_criteria", res_list_cri);
                JSONObject resultJSON = getBookingItems(res_list_info, reqPath);

                if(resultJSON == null){ //response is not proper
                    break;
                }
                JSONArray criteriaArray = resultJSON.optJSONArray("booking_items");
                int criCount = criteriaArray.length();
                for(int i=0;i<criCount;i++){
                    JSONObject bookingItem = criteriaArray.optJSONObject(i);
                    Long itemId = bookingItem.optLong("id");
                     
                    if(itemId != null){
                        // Items are grouped by their booking id string, matched below by
                        // Long.toString of each booking's id.
                        String id = bookingItem.optJSONObject("booking").optString("id");
                        JSONArray criteria = new JSONArray();
                        if(criteriaList.has(id)){
                            criteria = criteriaList.optJSONArray(id);
                        }
                        criteria.put(bookingItem);
                        criteriaList.put(id, criteria);
                    }
                }
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if(!has_more_rows){
                    break;
                }
                start_index += 100;
            }
        }

        int bookingLength = bookings.length();
        for (int i = 0; i < bookingLength; i++) {
            AssetBookingBean booking = (AssetBookingBean) bookings.optJSONObject(i);
            long bookingId = booking.optLong("id");
            // A booking with no qualifying items gets null from optJSONArray as its items.
            JSONArray criteria = criteriaList.optJSONArray(Long.toString(bookingId));
            booking.setBookingItems(criteria);
        }

        int len = bookings.length();
        JSONObject[] all_bookings = new JSONObject[len];
        for (int i = 0; i < len; i++) {
            all_bookings[i] = bookings.optJSONObject(i);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
        er.setData(all_bookings);
        return new APIResult(er);
    }

    /**
     * Cancels the items of bookings that ended at or before now and are not Canceled or Loaned (or
     * have no status), with skip_cancel_booking_validation set to "true" meanwhile and back to
     * "false" in finally. It runs as whatever user is on the thread; an error ends the run and is
     * logged.
     */
    public void cancelInactiveBookings(){
        try{
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "true");

            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            listInfo.put("row_count", 100);

            // End time is compared with the current time in milliseconds since the epoch.
            JSONObject searchCri = new JSONObject().put("field", "booking.end_time").put("condition", "lte").put("value", System.currentTimeMillis()).put("logical_operator", "AND");
            JSONObject childCri = new JSONObject().put("field", "status.internal_name").put("condition", "!=").put("values", new JSONArray().put("Canceled").put("Loaned")).put("logical_operator", "AND");
            JSONObject statusCri = new JSONObject().put("field", "status").put("condition", "is").put("value", (String) null).put("logical_operator", "OR");

            JSONArray children = new JSONArray();
            children.put(childCri);
            children.put(statusCri);

            searchCri.put("children", children);

            int start_index = 0, totalCount = 0;
            String comments = "Booking item has been cancelled, as the booking is in open state, but end time is less than current date";
            while(start_index <= totalCount){

                listInfo.put("start_index", start_index);
                listInfo.put("search_criteria", searchCri);
                JSONObject resultJSON = getBookingItems(listInfo);

                if(resultJSON == null){//not a proper response, stop trying
                    break;
                }

                JSONArray assetArray = resultJSON.optJSONArray("booking_items");
                // One cancelBookingItem call per page; an item it refuses throws and ends the run.
                if(assetArray.length() > 0){
                    int len = assetArray.length();
                    Long[] entityIds = new Long[len];
                    for (int i = 0; i < len; i++) {
                        BookingItemBean itemBean = (BookingItemBean) assetArray.optJSONObject(i);
                        entityIds[i] = itemBean.getId();
                    }
                    cancelBookingItem(entityIds, comments);
                }
                
                JSONObject resultListJSON = resultJSON.optJSONObject("list_info");
                boolean has_more_rows = resultListJSON.optBoolean("has_more_rows");
                totalCount = resultListJSON.optInt("total_count");
                if(!has_more_rows){
                    break;
                }
                start_index += 100;
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while cancelling the inactive bookings : {0}", e);
        } finally{
            MDHThreadLocal.setAdditionalInfo("skip_cancel_booking_validation", "false");
        }
    }

    /**
     * Annotates a criteria tree in place for display: display_name from the resolved field's I18N
     * label, else the existing display_name, and display_value from value, or from values
     * converted by getDisplayValueForCriteria. Children are annotated recursively in place, so the
     * tree passed in is the one returned.
     */
    public JSONObject getCriteriaWithName(Long productTypeId, JSONObject criteria) throws Exception{

        if(productTypeId != null && criteria != null){
            String criFieldName = criteria.optString("field");
            Field f = getFieldDetailsForCriteria(productTypeId, criFieldName);

            String displayName = criteria.optString("display_name");
            if(f != null){
                displayName = SDPAPIUtil.getI18NString(f.getDisplayValue());
            }
            criteria.put("display_name", displayName);

            String valStr = "";
            if(criteria.has("value")){
                valStr = criteria.optString("value");
            } else{
                JSONArray values = criteria.optJSONArray("values");
                Object value = null;
                 // Memory fields use the first of values as a byte count; other fields pass the
                 // whole array. Example: [17179869184] displays as "16 GB".
                 if(f != null && "memory".equalsIgnoreCase(f.getFieldType().getTypeAsStr())){
                    value = values.optLong(0);
                 } else{
                    value = values;
                 }
                valStr = getDisplayValueForCriteria(value, f);
            }
            criteria.put("display_value", valStr);

            if(criteria.has("children")){
                JSONArray children = criteria.optJSONArray("children");
                int childCount = children.length();
                 for(int i=0;i<childCount;i++){
                    JSONObject child = children.optJSONObject(i);
                    child = getCriteriaWithName(productTypeId, child);
                }
            }
        }
        return criteria;
    }

    /**
     * Resolves a criteria field for display: group holders step into the named field, reference
     * fields (except to product) into the referenced entity, and UDF holders into the dynamic
     * field; an unknown group falls back to the field name. Only one of these steps is applied.
     */
    public Field getFieldDetailsToDisplay(Long productTypeId, String group_name, String field_name){
        String entityName = AssetBookingUtil.getInstance().getEntityNameForProductType(productTypeId);
        Field f = EntityFields.getFieldByName(Entity.getByName(entityName), group_name);
        if(f != null){
            if(f.isGroupHolder()){//scenario: criteria is sent as group name
                f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
            } else if(f.getRefEntityName() != null && !"product".equals(f.getRefEntityName())){
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()), field_name); //scenario: criteria is sent as a reference entity field
            } else if(f.isUDFFieldHolder()){ //scenario: criteria is sent as udf_field name
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        } else{//scenario: criteria sent without pre defined group name
            f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
        }
        return f;
    }

    /**
     * Returns the asset ids on the booking's unloaned booked-asset rows, a null entry for a row
     * without an asset; query errors are logged and give a partial or empty list.
     */
    public ArrayList getActiveAssetsInBooking(Long bookingId) throws Exception{
        ArrayList booked_assets = new ArrayList();

        SelectQueryImpl sQuery=  new SelectQueryImpl(Table.getTable("BookedAssets"));
        Criteria criteria = new Criteria(Column.getColumn("BookedAssets", "ISLOANED"), false, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("BookedAssets", "BOOKINGID"), bookingId, QueryConstants.EQUAL);
        sQuery.setCriteria(criteria);
        sQuery.addSelectColumn(Column.getColumn("BookedAssets","BOOKEDASSETID"));
        sQuery.addSelectColumn(Column.getColumn("BookedAssets","ASSETID"));

        try{
            DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
            if(!daOb.isEmpty()){
                Iterator itr = daOb.getRows("BookedAssets");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        booked_assets.add(row.getLong("ASSETID"));
                    }
                }
            }
        } catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while getting booked_assets for the booking{0}", new Object[]{e.getMessage()});
        }
        return booked_assets;
    }

    /**
     * Validates a loan made from a booking: collects the non-zero asset ids being loaned, rejects
     * the loan when any of them has a lease, an owner or an association (naming them in the
     * error), and rejects it when any is not among the booking's unloaned booked assets. An empty
     * loan or a null booking id is accepted without checks.
     */
    public void handleBookingValidations(Long bookingId, AssetLoanBean bean) throws Exception{
        JSONArray loaned_assets = bean.getLoanedAssets();
        int len = loaned_assets.length();
        if(len > 0 && bookingId != null){
            ArrayList assetList = new ArrayList(len);
            for (int i = 0; i < len; i++) {
                JSONObject loaned_asset = loaned_assets.optJSONObject(i);
                if(loaned_asset != null){
                    JSONObject loan_res_JSON = loaned_asset.optJSONObject("asset");
                    if(loan_res_JSON != null){
                        Long resourceId = loan_res_JSON.optLong("id");
                        // optLong gives 0 for a missing id, so assets without an id are left out.
                        if(resourceId != 0){
                            assetList.add(resourceId);
                        }
                    }
                }
            }

            ArrayList booked_assets = new ArrayList();

            SelectQueryImpl sQuery=  new SelectQueryImpl(Table.getTable("Resources"));
            String[] resIds = new String[]{"RESOURCEID"};
            String[] associatedIds = new String[]{"ASSTTORESOURCEID"};
            sQuery.addJoin(new Join("Resources", "ResourceLease", resIds, resIds, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("Resources", "ResourceOwner", resIds, resIds, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("Resources", "ResourceAssociation", resIds, associatedIds, Join.LEFT_JOIN));

            // A resource is blocked when it has a ResourceLease row, a ResourceOwner row, or an
            // association with a RESOURCEOWNERID.
            Criteria criteria = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), null, QueryConstants.NOT_EQUAL);
            criteria = criteria.or(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, QueryConstants.NOT_EQUAL);
            criteria = criteria.or(Column.getColumn("ResourceAssociation", "RESOURCEOWNERID"), null, QueryConstants.NOT_EQUAL);

            Criteria assetCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetList.toArray(), QueryConstants.IN);
            sQuery.setCriteria(assetCriteria.and(criteria));
            sQuery.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
            sQuery.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));

            try{
                DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                StringBuilder sb = new StringBuilder();
                if(!daOb.isEmpty()){
                    Iterator itr = daOb.getRows("Resources");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        if (row != null) {
                            String resourceName = row.getString("RESOURCENAME");
                            booked_assets.add(resourceName);
                            if(sb.length() > 0){// No I18N
                                sb.append(", ");// No I18N
                            }
                            // Names are HTML-encoded and joined with ", " for the error message.
                            sb.append(IAMEncoder.encodeHTML(resourceName));
                        }
                    }
                }

                if(booked_assets.size() > 0){
                    throw new SDPAPIException("booked.asset.not.returned",new String[]{sb.toString()}, 4001, "loaned_assets");
                }
            } catch(SDPAPIException e) {
                // The named error is rethrown as is; any other failure becomes a generic loan
                // failure.
                throw e;
            } catch(Exception e){
                throw new SDPAPIException("booking.loan.add.failure", 4001, "loaned_assets");
            }

            ArrayList assetFromBooking = getInstance().getActiveAssetsInBooking(bookingId);
            // containsAll compares boxed Long values, so every loaned asset must appear on an
            // unloaned row of this booking.
            if(bookingId != null && !assetFromBooking.containsAll(assetList)){//Assets has been removed from the booked list
                throw new SDPAPIException("booking.loan.add.failure", 4001, "loaned_assets");
            }
        }
    }

    /**
     * From the fields diff of a product type, finds pick-list UDF fields (name starting udf_) that
     * appear only in the new list and have no REFERENCE_ENTITY_ID alias, and builds disabled
     * booking_field records for them for each target product type. The delete list starts as the
     * product type's pick booking columns and loses every pick-list UDF field still in the new
     * list. An empty object comes back when there is no fields diff or no new value.
     */
    private JSONObject getAddDeleteList(Long productTypeId, ArrayList childs, Map<String, FieldDiff> differingValues) {
        JSONObject returnJSON = new JSONObject();
        if (differingValues.containsKey("fields")) {
            FieldDiff fieldDiff = differingValues.get("fields");
            if (fieldDiff != null) {
                DataObject dob = null;
                try {
                    // Alias data for AssetAdditionalFields, used to look up REFERENCE_ENTITY_ID
                    // per field id.
                    dob = ServiceDeskUtil.getInstance().getUDFDO("AssetAdditionalFields");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                ArrayList allFields = getBookingFields(productTypeId);
                ArrayList currFields = new ArrayList();
                Object newValues = fieldDiff.getNewValue();
                Object oldValues = fieldDiff.getOldValue();
                if(newValues!=null) {
                   JSONArray newFields = (JSONArray) newValues;
                   JSONArray oldFields = (JSONArray) oldValues;
                   ArrayList diffFields = new ArrayList();
                   for (Object field : newFields) {
                       JSONObject newField = (JSONObject) field;
                       if (newField != null && "Pick List".equals(newField.optString("field_type"))) {
                           if (newField.has("name") && newField.optString("name").startsWith("udf_")) {
                               Long fieldId = newField.optLong("id");
                               try {
                                   // A field is a candidate only when its alias row has no
                                   // REFERENCE_ENTITY_ID value; a lookup error leaves it out.
                                   if (fieldId > 0 && dob != null && dob.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL)) == null) {
                                       diffFields.add(fieldId);
                                   }
                               } catch (DataAccessException e) {
                                   // lookup failure: the field is not treated as new
                               }
                           }
                       }
                   }
                   for (Object field: oldFields) {
                       JSONObject oldField = (JSONObject)field;
                       if (oldField != null && "Pick List".equals(oldField.optString("field_type"))) {
                           if (oldField.has("name") && oldField.optString("name").startsWith("udf_")) {
                               Long fieldId = oldField.optLong("id");
                               try {
                                   if (fieldId > 0 && dob != null && dob.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL)) == null) {
                                       // Fields already in the old list are removed, so only newly
                                       // added ones remain.
                                       diffFields.remove(fieldId);
                                   }
                               } catch (DataAccessException e) {
                                   // lookup failure: the field stays in the diff
                               }
                           }
                       }
                   }
                   JSONArray addArray = new JSONArray();
                   for(int i =0;i<newFields.length();i++) {
                         JSONObject newField = newFields.optJSONObject(i);
                         if (newField != null && "Pick List".equals(newField.optString("field_type"))) {
                             if (newField.has("name") && newField.optString("name").startsWith("udf_")) {
                                 Long fieldId = newField.optLong("id");
                                 // Every pick-list UDF field present in the new list is kept off
                                 // the delete list.
                                 allFields.remove(fieldId);
                                 if (fieldId > 0 && diffFields.contains(fieldId)) {
                                     currFields.add(fieldId);
                                     String field_name = newField.optString("name");
                                     if (!allFields.contains(fieldId)) {
                                         for (int productType = 0; productType < childs.size(); productType++) {
                                             // One disabled record per target product type, in the
                                             // udf_fields group.
                                             JSONObject fieldJSON = new JSONObject();
                                             fieldJSON.put("udf_field", new JSONObject().put("id", fieldId));
                                             fieldJSON.put("field_name", field_name);
                                             fieldJSON.put("group_name", "udf_fields");
                                             fieldJSON.put("product_type", new JSONObject().put("id", childs.get(productType)));
                                             fieldJSON.put("is_enabled", false);
                                             addArray.put(fieldJSON);
                                         }
                                     }
                                 }
                             }
                         }
                   }
                   returnJSON.put("add", addArray);
                   returnJSON.put("delete",allFields);
                }
            }
        }
        return returnJSON;
    }

    /**
     * Returns the COLUMNID of booking fields of the product type that have a column and whose
     * FIELD_NAME matches *pick*; database errors are rethrown unchecked.
     */
    private ArrayList getBookingFields(Long productTypeId) {
        ArrayList fields = new ArrayList();
        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("BookingField"));
        Criteria cri = new Criteria(Column.getColumn("BookingField", "PRODUCTTYPEID"), productTypeId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("BookingField", "COLUMNID"), null, QueryConstants.NOT_EQUAL);
        cri = cri.and(Column.getColumn("BookingField", "FIELD_NAME"), "*pick*", QueryConstants.LIKE);
        ArrayList parentModules = CustomModuleUtil.getParentModules(productTypeId);
        if(!parentModules.isEmpty()){
            // exclude columns that already have booking fields in a parent module
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("BookingField"));
            Criteria parentCri = new Criteria(Column.getColumn("BookingField", "PRODUCTTYPEID"),parentModules.toArray(), QueryConstants.IN);
            subQuery.addSelectColumn(Column.getColumn("BookingField", "COLUMNID"));
            subQuery.setCriteria(parentCri);
            // The parent modules' columns are read as a sub-query and excluded with NOT IN.
            DerivedColumn dc = new DerivedColumn("COLUMNID", subQuery);
            cri = cri.and(new Criteria(Column.getColumn("BookingField", "COLUMNID"), dc, QueryConstants.NOT_IN));
        }
        sQuery.setCriteria(cri);
        sQuery.addSelectColumn(Column.getColumn("BookingField", "FIELDID"));
        sQuery.addSelectColumn(Column.getColumn("BookingField", "COLUMNID"));
        try {
            DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
            if (!daOb.isEmpty()) {
                Iterator itr = daOb.getRows("BookingField");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        Long columnId = row.getLong("COLUMNID");
                        fields.add(columnId);
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return fields;
    }

    /**
     * Applies a product type's field change to booking fields: the targets are its child modules
     * plus the type itself when it has a parent. Removed pick columns are deleted from all targets
     * first, then new records are bulk-added.
     */
    public void addOrDeleteBookingFields(Long productTypeId, Map<String, FieldDiff> differingValues) {
        if (productTypeId != null && differingValues != null) {
            ArrayList childs = CustomModuleUtil.getChildModules(productTypeId);
            if(CustomModuleUtil.getParentModule(productTypeId) != null){
                childs.add(productTypeId);
            }
            JSONObject addDeleteFields = getAddDeleteList(productTypeId,childs, differingValues);
            JSONArray addList = addDeleteFields.optJSONArray("add");
            JSONArray deleteList = addDeleteFields.optJSONArray("delete");
            if(deleteList != null && deleteList.length() > 0) {
                ArrayList deletedCols = new ArrayList();
                for (int i=0;i<deleteList.length();i++) {
                    long columnId = deleteList.optLong(i);
                    deletedCols.add(columnId);
                }
                deleteBookingFields(childs,deletedCols);
            }
            if (addList != null && addList.length() > 0)
                addBookingFields(addList);
        }
    }

    private void addBookingFields(JSONArray newFields) {
        if (!newFields.isEmpty()) {
            JSONArray addData = new JSONArray();
            // add in batches of 100
            for(int i =0;i<newFields.length();i++) {
                addData = addData.put(newFields.get(i));
                // A batch is sent when it reaches 100 records or at the last record. Example: 250
                // records go as 100, 100 and 50.
                if(addData.length() == 100 || i == newFields.length()-1) {
                        try {
                            APIRequest req = SDPAPIUtil.invokeBulkAddAPI("booking_field", null, addData, null, true, true, true, true, null, false, true);

                            if (SDPAPIUtil.isAPICallSuccessfull(req)) {
                                JSONObject response = req.result.getResultJSON(EntityOperation.ADD);
                                LOGGER.log(Level.INFO, "New Booking Fields added : {0}", response);
                            }else {
                                LOGGER.log(Level.INFO, "Exception while adding booking field"+ newFields);
                            }
                        }catch (Exception e){
                            LOGGER.log(Level.INFO, "Unable to add new fields : {0}", newFields);
                            LOGGER.log(Level.SEVERE, "Exception while adding booking fields: ", e);
                        }
                        // Each batch starts empty whether or not the previous one succeeded, so
                        // one failed batch does not stop the rest.
                        addData = new JSONArray();
                    }
            }
        }

    }

    /**
     * Deletes BookingField rows whose product type is among the targets and whose column is in the
     * list; a failure is rethrown unchecked.
     */
    private void deleteBookingFields(ArrayList childs, ArrayList deleteList) {
        Criteria cri = new Criteria(Column.getColumn("BookingField", "PRODUCTTYPEID"), childs.toArray(), QueryConstants.IN);
        cri = cri.and(Column.getColumn("BookingField", "COLUMNID"), deleteList.toArray(), QueryConstants.IN);
        try {
            ResourcesUtil.getInstance().delete(cri);
            LOGGER.log(Level.INFO, "Old Fields Deleted : {0}", deleteList);
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while deleting fields : {0}",deleteList);
            throw new RuntimeException(e);
        }

    }

    /**
     * Copies all of the parent's booking fields, default ones included, to the new product type by
     * setting each record's product_type to the new id and bulk-adding them.
     */
    public void addBookingFieldsFromParent(EntityBeanObject newBeanobj) {
        Long productTypId = newBeanobj.getId();
        SDModuleDetail parentProductType = CustomModuleUtil.getParentModule(newBeanobj.getId());
        Long parentId = parentProductType.getId();
        JSONArray fields = getFields(parentId, Boolean.valueOf(true));
        for(int i=0;i<fields.length();i++) {
            JSONObject field = fields.optJSONObject(i);
            // Changes the records fetched from the parent in place; only product_type is replaced,
            // every other key is sent as read.
            field.put("product_type", new JSONObject().put("id",productTypId));
        }
        addBookingFields(fields);
    }
}
