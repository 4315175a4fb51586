package com.calvodex.sdpod.v3api.utils;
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

public class AssetBookingUtil {

    private static AssetBookingUtil util = null;
    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    public static final String BOOKING_SETTINGS = "asset_booking_setting";
    public static final String ASSET_BOOKING = "asset_booking";
    public static final String BOOKING_ITEM = "booking_item";
    public static final String BOOKED_ASSET = "booked_asset";

    public static final String BOOKING_STATUS = "asset_booking_status";

    public static final String BOOKING_PURPOSE = "booking_purpose";

    public static final String BOOKING_FIELD = "booking_field";

    public static final String OPEN = "Open";

    public static final String READY_FOR_PICKUP = "Ready For Pickup";
    public static final String PARTIALLY_LOANED = "Partially Loaned";
    public static final String LOANED = "Loaned";
    public static final String CANCELED = "Canceled";

    public static final String RESCHEDULE_OPER = "Rescheduled";
    public static final String CANCEL = "cancel";
    public static final String RESCHEDULE = "reschedule";

    public static final String GETASSETSUMMARY = "get_asset_summary";

    public static final String INTERNAL_OP_NAME = "booking_operation";

    public static final String GETFIELDVALUES = "get_values";

    public static final String BOOKING_TECH = "BookingTechnician";
    public static final String BOOKING_ADMIN = "BookingAdmin";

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

    public static AssetBookingUtil getInstance() {
        if (util == null) {
            util = new AssetBookingUtil();
        }

        return util;
    }

    /**
     * The result is cached against the two tables listed, so the lookup runs only when no entry
     * exists. A failure is logged and leaves false, which is still cached.
     */
    public Boolean isMyAssetWidgetDisabled() {
        List tableNames = new ArrayList();
        tableNames.add("CreatorDashboard");
        tableNames.add("WidgetDimensionDetail");

        Object isDisabled = CacheManager.getCacheRepository().getFromCache("IS_ASSET_WIDGET_DISABLED", tableNames, true);
        if (isDisabled == null) {
            isDisabled = false;
            try {
                // Builds other than the service desk build always report false.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    boolean is_zc_enabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"));
                    if (is_zc_enabled) {
                        Entity entity = Entity.getByName("creator_dashboard");
                        try {
                            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
                            JSONObject searchCri = new JSONObject().put("field", "is_selected").put("value", "true").put("condition", "=");
                            JSONArray children = new JSONArray();
                            JSONObject childCri = new JSONObject().put("field", "structure").put("value", "My Assets").put("condition", "contains").put("logical_operator", "AND");
                            children.put(childCri);
                            searchCri.put("children", children);
                            Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchCri)).build();
                            // With that builder enabled, the widget counts as disabled when no
                            // selected dashboard has a structure containing "My Assets".
                            EntityBeanObject creatorBean = handler.searchAndGet(rule);
                            if (creatorBean == null) {
                                isDisabled = true;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    } else {
                        // Otherwise the published self-service layout decides: the widget counts
                        // as disabled when its RemovedWidgets holds the key "7".
                        Criteria cri = new Criteria(Column.getColumn("WidgetDimensionDetail", "VIEWNAME"), "ssp_published", 0);
                        DataObject daob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("WidgetDimensionDetail", cri);
                        if (!daob.isEmpty()) {
                            Row row = daob.getRow("WidgetDimensionDetail");
                            if (row != null) {
                                JSONObject dimensionJSON = new JSONObject((String) row.get("DIMINFO"));
                                JSONObject removedWidgets = dimensionJSON.optJSONObject("RemovedWidgets");
                                Set keys = removedWidgets.keySet();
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

            CacheManager.getCacheRepository().addToCache("IS_ASSET_WIDGET_DISABLED", isDisabled, tableNames);
        }
        return (Boolean) isDisabled;
    }

    public BookingSettingsBean getBookingSettings() throws Exception {
        Entity entity = Entity.getByName(BOOKING_SETTINGS);
        DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
        Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(RuleParser.getCriteriaObject("id", null, 1))).build();
        return (BookingSettingsBean) handler.searchAndGet(rule);
    }

    /**
     * Any failure while reading the settings gives false.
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
     * Collects the not-yet-loaned bookings of one asset, optionally skipping one booking and
     * optionally limited to those near the given period.
     */
    private JSONArray getActiveBookings(Long assetId, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = new JSONArray();
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        listInfo.put("row_count", 100);
        listInfo.put("sort_field", "booking.id");
        listInfo.put("sort_order", "asc");

        JSONObject searchCri = new JSONObject().put("field", "is_loaned").put("condition", "=").put("value", false).put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(new JSONObject().put("field", "asset.id").put("condition", "=").put("value", assetId).put("logical_operator", "AND"));
        if (excludeBookingId != null) {
            children.put(new JSONObject().put("field", "booking.id").put("condition", "!=").put("value", excludeBookingId).put("logical_operator", "AND"));
        }

        // The time filter applies only when both bounds are given; with either null, every
        // unloaned booking of the asset is returned.
        if (startTime != null && endTime != null) {
            BookingSettingsBean settings = null;
            try {
                settings = getInstance().getBookingSettings();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while constructing booking criteria: ", e);
            }
            // The window is widened by the booking interval on both sides so bookings too close to
            // the period also count as clashes. For a 10:00–12:00 request and a 30 minute
            // interval, the window is 9:30–12:30.
            long intervalTime = settings.getBookingIntervalTime();
            long from = startTime - intervalTime;
            long to = endTime + intervalTime;
            Long[] dates = new Long[]{from, to};
            JSONObject bookingTimeCri = new JSONObject().put("field", "booking.start_time").put("condition", "between").put("values", dates).put("logical_operator", "AND");
            JSONArray timeCriChildren = new JSONArray();
            // Besides starting inside the window, a booking clashes if it ends inside it, spans
            // the whole requested period, or starts or ends exactly on one of its bounds.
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
        // Starting at zero makes the first page always run; the real total is read from each
        // response.
        int totalCount = 0;
        // Results are paged 100 at a time, sorted by booking id so the pages stay in a stable
        // order, until the response reports no more rows.
        for (int start_index = 0; start_index <= totalCount; start_index += 100) {
            listInfo.put("start_index", start_index);
            listInfo.put("search_criteria", searchCri);
            JSONObject resultJSON = getBookedAssets(listInfo);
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
            totalCount = resultListJSON.optInt("total_count");
            if (!has_more_rows) {
                break;
            }
        }

        return bookings;
    }

    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset) throws Exception {
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset, null, null);
    }

    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime) throws Exception {
        checkAndUpdateBookings(assetId, allowEmptyAsset, includeAsset, startTime, endTime, null);
    }

    /**
     * Moves each active booking of the asset onto an available asset. With allowEmptyAsset false,
     * the first booking that cannot be moved throws, and bookings already updated stay updated.
     */
    public void checkAndUpdateBookings(Long assetId, Boolean allowEmptyAsset, Boolean includeAsset, Long startTime, Long endTime, Long excludeBookingId) throws Exception {
        JSONArray bookings = getActiveBookings(assetId, startTime, endTime, excludeBookingId);
        if (bookings.length() > 0) {
            int bookingLength = bookings.length();
            for (int i = 0; i < bookingLength; i++) {
                BookedAssetBean assetBean = (BookedAssetBean) bookings.optJSONObject(i);
                BookingItemBean itemBean = assetBean.getBookingItem();
                AssetBookingBean bookingBean = assetBean.getAssetBooking();
                Long productTypeId = itemBean.getProductTypeId();
                Long itemId = null;
                Long criteriaAssetId = null;
                // With includeAsset, the booking's own item and the current asset are passed on,
                // so the current asset may come back as the pick; otherwise only other assets are
                // considered.
                if (includeAsset) {
                    itemId = itemBean.getId();
                    criteriaAssetId = assetId;
                }
                boolean isAssetChanged = true;

                // Asks for exactly one loanable asset for the booking's own user, period, product
                // type and criteria.
                JSONArray loanableAssets = getLoanableAssets(bookingBean.getUserID(), bookingBean.getStartTime(), bookingBean.getEndTime(), productTypeId, itemBean.getCriteria(), 1, itemId, criteriaAssetId, false, null);
                if (loanableAssets.length() == 0) {
                    if (!allowEmptyAsset) {
                        throw new Exception("Unable to change the asset value as there are active bookings");
                    }
                    // The booking is kept but left with no asset.
                    assetBean.setAsset(null);
                } else {
                    Long resourceId = loanableAssets.optLong(0);
                    // When the pick is the asset the booking already had, nothing is written.
                    if (resourceId.equals(assetId)) {
                        isAssetChanged = false;
                    }
                    AssetBean loanableAsset = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
                    loanableAsset.setId(resourceId);
                    assetBean.setAsset(loanableAsset);
                }
                if (isAssetChanged) {
                    HashMap transient_values = new HashMap();
                    String comments = "Asset has been changed due to reshuffling of the assets based on the availability";
                    transient_values.put("COMMENTS", comments);
                    // Written as the system user with a comment explaining the reassignment. A
                    // failed update is only logged, so the loop goes on with the remaining
                    // bookings.
                    APIRequest req = SDPAPIUtil.invokeUpdateAPI(BOOKED_ASSET, assetBean.getId(), null, assetBean, MDHUsers.getInstance().getSystemUser(), true, true, true, true, transient_values, false, false);
                    if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
                        LOGGER.log(Level.INFO, "Exception while updating the asset for the booked asset : {0}", new Object[]{assetBean.getId()});
                    }
                }
            }
        }
    }

    /**
     * A retired helpdesk never allows rescheduling. Otherwise only Canceled, Loaned and Partially
     * Loaned bookings are refused, so Open and Ready For Pickup bookings can be moved.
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
     * Finds assets for a booking item over a new period. Assets already free are taken first. Any
     * shortfall is covered by moving other bookings off assets that are busy in that period.
     * excludedAssets is the caller's array and gains every asset chosen or tried, so later items
     * do not pick them again.
     */
    private BookingItemBean getAssetAvailabilityWithShuffling(BookingItemBean bean, Long userId, Long startTime, Long endTime, JSONArray excludedAssets) throws Exception {
        BookingItemBean itemBean = bean;
        Long productTypeId = itemBean.getProductTypeId();
        JSONObject criteria = itemBean.getCriteria();
        JSONArray bookedAssets = new JSONArray();
        JSONArray oldAssociatedAssets = new JSONArray();
        JSONArray oldBookedAssetIds = new JSONArray();
        JSONArray associatedBookedAssets = itemBean.getAssets();
        if (associatedBookedAssets != null) {
            int associatedAssetslen = associatedBookedAssets.length();
            for (int i = 0; i < associatedAssetslen; i++) {
                BookedAssetBean bookedasset = (BookedAssetBean) associatedBookedAssets.opt(i);
                Long oldAssetId = bookedasset.getAssetId();
                if (oldAssetId != null) {
                    oldAssociatedAssets.put(oldAssetId);
                }
                oldBookedAssetIds.put(bookedasset.getId());
            }
        }
        // The item's current assets are passed in so they can be kept when still free in the new
        // period.
        JSONArray newAssetsArr = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, bean.getCount(), bean.getId(), oldAssociatedAssets, false, excludedAssets);
        int newAssetsLen = newAssetsArr.length();
        for (int i = 0; i < newAssetsLen; i++) {
            Long resourceId = newAssetsArr.optLong(i);
            AssetBean assetJSON = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
            assetJSON.setId(resourceId);
            BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
            assetbean.setAssetBooking(itemBean.getBooking());
            assetbean.setAsset(assetJSON);
            // Each new asset reuses an existing booked-asset id in order, so the existing rows are
            // updated rather than new ones added; optLong gives 0 once the old ids run out.
            assetbean.setId(oldBookedAssetIds.optLong(i));
            bookedAssets.put(assetbean);
            excludedAssets.put(assetJSON.getId());
        }
        // For example, a count of 3 with 1 free asset leaves 2 to obtain by shuffling.
        int unavailableAssetsCount = bean.getCount() - newAssetsArr.length();
        int newAssetsCount = newAssetsArr.length();
        // Free up further assets by moving other bookings onto alternatives until the count is met
        while (unavailableAssetsCount > 0) {
            // The (Long) null cast selects the overload taking a single asset id.
            JSONArray assetArray = getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, 100, null, (Long) null, true, excludedAssets);
            if (assetArray.length() == 0) {
                throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
            } else {
                int len = assetArray.length();
                // A candidate is added to excludedAssets before trying it, so one that fails is
                // never offered again. If every candidate fails, a later query comes back empty
                // and the method throws rather than looping forever.
                for (int j = 0; j < len && unavailableAssetsCount > 0; j++) {
                    Long resourceId = assetArray.optLong(j);
                    AssetBean assetJSON = (AssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
                    assetJSON.setId(resourceId);
                    Long shuffleAssetId = assetJSON.getId();
                    excludedAssets.put(shuffleAssetId);
                    Long newAssetId;
                    try {
                        // Succeeds only if every other active booking of this asset overlapping
                        // the period, apart from this item's own booking, can be moved elsewhere.
                        checkAndUpdateBookings(shuffleAssetId, false, false, startTime, endTime, bean.getBookingID());
                        newAssetId = shuffleAssetId;
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Unable to allocate this asset, as this asset is not available", e);
                        continue;
                    }
                    if (newAssetId != null) {
                        BookedAssetBean assetbean = (BookedAssetBean) EntityBeanObject.getNewBeanObject(Entity.getByName(BOOKED_ASSET));
                        assetbean.setAssetBooking(itemBean.getBooking());
                        AssetBean newAssetJSON = assetJSON;
                        assetbean.setAsset(newAssetJSON);
                        assetbean.setId(oldBookedAssetIds.optLong(newAssetsCount));
                        bookedAssets.put(assetbean);
                        newAssetsCount++;
                        unavailableAssetsCount--;
                    }
                }
            }
        }
        // The result must match the number of booked-asset rows the item already had; a different
        // count fails the reschedule.
        if (oldBookedAssetIds.length() != bookedAssets.length()) {
            throw new SDPAPIException("booking.reschedule.failure", 4001, "total_count");
        }
        itemBean.setBookedAssets(bookedAssets);
        return itemBean;
    }
}
