package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {
	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

	/**
	 * Emails the booking's user a notification whose body carries an HTML table of booked items.
	 * Nothing is sent unless a NotificationContent row of this type exists and is enabled, or when
	 * the user's email cannot be found.
	 */
	public void sendBookingNotification(String notificationname, EntityBeanObject newBean) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
		sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[] { "NOTIFICATIONCONTENTID" },
				new String[] { "NOTIFICATIONCONTENTID" }, 1));
		sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[] { "TEMPLATEID" },
				new String[] { "TEMPLATEID" }, 1));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
		sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
		sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED"));
		// Columns are ordered by ORDER_BY, and the same order is kept in fields, so header cells
		// and row cells line up.
		sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
		Criteria assetNotificationCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),
				notificationname, 0);
		// Only template fields marked as selected become table columns.
		assetNotificationCriteria = assetNotificationCriteria
				.and(new Criteria(Column.getColumn("NotificationTemplateFields", "ISSELECTED"), Boolean.valueOf(true), 0));
		sql.setCriteria(assetNotificationCriteria);
		DataObject assetNotificationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		ArrayList<String> fields = new ArrayList<>();
		String assetData = "<table style=\" border-collapse:collapse; \" width=\"70%\" border=\"1\" cellpadding=\"10\" cellspacing=\"0\" >$table_header<tbody>$table</tbody></table>";
		String table = "<th style=\"text-align: Left; background:#f7f7f7;\"><span style=\"font-weight: bold;\">$field_name</span><br></th>";
		String populateData = "";
		String headerData = "";
		if (assetNotificationDO.containsTable("NotificationContent")) {
			// Only the first content row is read for the enabled flag.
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
						String displayName = bnd.getString((String) row.get("DISPLAYNAME"));
						// fields keeps header order; populateBookingItemData emits one cell per
						// entry in this order.
						fields.add(field);
						headerData = new StringBuilder(headerData)
								.append(StringUtil.getInstance().replaceNotificationVariable(table, displayName, "field_name"))
								.toString();
					}
					// With no selected fields, headerData stays empty and the table has no header.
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
				// A whole booking lists all its items, a single item lists only itself, and a
				// booked asset lists its parent item, fetched by id.
				if (newBean instanceof AssetBookingBean) {
					bookingbean = (AssetBookingBean) newBean;
					bookingId = bookingbean.getId();
					JSONArray bookingItem = bookingbean.getBookingItems();
					int bookingItemCount = bookingItem.length();
					for (int i = 0; i < bookingItemCount; i++) {
						// The booking's item array must hold BookingItemBean instances, or this
						// cast fails.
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

				// For item and asset beans, the booking is loaded by id to get the user and the
				// time range.
				if (bookingbean == null && bookingId != null) {
					bookingbean = (AssetBookingBean) SDPAPIUtil.getJSONObjectForEntity("asset_booking", bookingId,
							EntityOperation.GET, null, null, true, null);
				}
				userId = bookingbean.getUserID();
				String user = bookingbean.getUserName();
				String from = bookingbean.getStartTimeDisplay();
				String to = bookingbean.getEndTimeDisplay();
				// Rows are built only for these notification types; any other type gets a table
				// with an empty body.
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

				// $table is a prefix of $table_header, so the header placeholder is replaced
				// first.
				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, headerData, "table_header");
				assetData = StringUtil.getInstance().replaceNotificationVariable(assetData, populateData, "table");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, bookingId, "BookingId");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, user, "User");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, from, "From");
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, to, "To");
				// assetData is markup and goes in unencoded; the cell values inside it were
				// HTML-encoded when the rows were built.
				mesgToUser = StringUtil.getInstance().replaceNotificationVariable(mesgToUser, assetData,
						"Booked Assets");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, bookingId, "BookingId");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, user, "User");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, from, "From");
				subToUser = StringUtil.getInstance().replaceNotificationVariable(subToUser, to, "To");
				JSONObject userJSON = null;
				try {
					userJSON = SDPAPIUtil.getJSONObjectForEntity("user", userId, EntityOperation.GET, null, null, true, null);
					toAddress = userJSON.optString("email_id");
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while trying to get user details for :{0}", new Object[]{userId});
				}
				if (toAddress != null && !"".equals(toAddress)) {
					if (userJSON != null) {
						String firstName = "-";
						String lastName = "-";
						String middleName = "-";
						// Names are HTML-encoded because they are inserted into an HTML message
						// and subject.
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
						// The cast picks the Collection overload of put; a bare null would match
						// several overloads.
						notificationObject.put("booking_items", (Collection) null);
						notificationObject.put("booking_technicians", (Collection) null);
						notificationObject.put("send_dynamic_notification", false);
						// The portal id is passed explicitly because the async task runs on
						// another thread and cannot read this thread-local.
						notificationObject.put("PORTALID", MDHThreadLocal.getHelpdesk());

						// The mail itself is sent by an asynchronous task
						ResourcesUtil resUtil = ResourcesUtil.getInstance();
						// Scheduling failures are logged and not rethrown, so the caller's
						// operation still succeeds.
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
	 * Appends one table row for criBean to template and returns the result. The row has one cell
	 * per entry in fields, and unknown field names give "-". For example, fields [product_type,
	 * count] with product type Laptop and count 2 add
	 * <tr><td…>Laptop<br></td><td…>2<br></td></tr>.
	 */
	public String populateBookingItemData(ArrayList<String> fields, String template, BookingItemBean criBean)
			throws Exception {
		StringBuilder newRow = new StringBuilder("<tr>");
		String table = "<td style=\"vertical-align: center;text-align:left;width:15%\">$field_name<br></td>";
		// Product type and criteria are HTML-encoded because they go into the mail's HTML body.
		String productType = IAMEncoder.encodeHTML((criBean.getProductType()).getName());
		String criteria = IAMEncoder
				.encodeHTML(convertCriteriaToString((criBean.getProductType()).getId(), criBean.getCriteria()));
		// count is a primitive int, so the count column always shows a number, 0 included.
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
			// Empty text is shown as "-" so no cell is left blank.
			if (value.equals(null) || value.equals("")) {
				value = "-";
			}
			newRow = newRow.append(StringUtil.getInstance().replaceNotificationVariable(table, value, "field_name"));
		}
		newRow = newRow.append("</tr>");
		template = new StringBuilder(template).append(newRow).toString();
		return template;
	}
}
