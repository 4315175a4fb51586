/*
 * Reads and changes purchase orders through CoreDB SQL and the persistence query API: statuses,
 * details for pages and mail templates, approvals, items, invoices, payments, history and the
 * lists the order pages need. Approval works on the ApprovalDetails rows of each ApprovalLevel
 * tied to the order by Purchase_ApprovalLevel: sendTOApprove marks an approver pending,
 * validatePOApproval decides whether he may act, and updatePOStatus records his answer and derives
 * the order status. Invoices and payments also move the status; paymentDone uses POHistory to
 * remember the status held before Payment Done. Most changes append a POHistory row through
 * addHistory.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchase orders (PurchaseOrder, PurchaseOrderItem, POStatus) and their approvals: each approval
 * level of an order (ApprovalLevel through Purchase_ApprovalLevel) holds the approvals of its
 * approvers (ApprovalDetails, statuses in ApprovalStatus). An order is approved when every approval
 * of its last level is approved, and rejected by any rejection.
 */
public class POUtil
{
	private static final Logger logger = Logger.getLogger(POUtil.class.getName());

	private static final POUtil INSTANCE = new POUtil();

	public static POUtil getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- statuses

	public static Long getPOStatusID(String statusName)
	{
		return CoreDB.longValue("SELECT STATUSID FROM POStatus WHERE STATUSNAME = ?", statusName);
	}

	/**
	 * Instance form of getPOStatusID.
	 */
	public Long getPOStatusId(String statusName)
	{
		return getPOStatusID(statusName);
	}

	public String getStatusName(Long statusID)
	{
		return CoreDB.value("SELECT STATUSNAME FROM POStatus WHERE STATUSID = ?", statusID);
	}

	/** The status name of the order, or null when there is no such order. */
	public String getPurchaseOrderStatus(Long poID)
	{
		// The status join doubles as an existence check elsewhere: no order, or an order whose
		// status row is missing, gives null.
		return CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", poID);
	}

	/** Approval statuses (ApprovalStatus): id of a name. */
	public Long getNewPOApprovalStatusID(String statusName)
	{
		// Approval statuses live apart from order statuses; names such as Pending Approval,
		// Approved and Denied are looked up here.
		return CoreDB.longValue("SELECT STATUSID FROM ApprovalStatus WHERE STATUSNAME = ?", statusName);
	}

	public String getNewPOApprovalStatusName(Long statusID)
	{
		return CoreDB.value("SELECT STATUSNAME FROM ApprovalStatus WHERE STATUSID = ?", statusID);
	}

	/** Orders still to be received: neither closed, canceled, rejected nor received. */
	public Criteria getCriteria()
	{
		// -1 is added so the NOT IN list is never empty, even when none of the four names exists
		// in POStatus.
		List<Long> done = CoreDB.column("SELECT STATUSID FROM POStatus WHERE STATUSNAME IN ('Closed', 'Canceled', 'Rejected', 'Items Received')");
		done.add(-1L);
		return new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), done.toArray(new Long[0]), QueryConstants.NOT_IN);
	}

	// ---------------------------------------------------------------- order details

	/** The order with its items. */
	public DataObject getPODataObject(Long poID) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		// A left join keeps an order without items; the check below then tells a missing order
		// from an empty one.
		sq.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL));
		DataObject order = DataAccessUtil.getInstance().get(sq);
		if (!order.containsTable("PurchaseOrder"))
		{
			throw new Exception("There is no purchase order " + poID);
		}
		return order;
	}

	/** The order's approvals and their levels, its items and the lots received of them. */
	public DataObject getPOApprovalInfo(Long poID) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		// All joins are left joins, so the order comes back even before it has approval levels,
		// items or received lots.
		sq.addJoin(new Join("PurchaseOrder", "Purchase_ApprovalLevel", new String[] {"PURCHASEORDERID"}, new String[] {"EntityID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("Purchase_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[] {"id"}, new String[] {"approval_level_id"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", new String[] {"PURCHASEORDERITEMID"}, new String[] {"PURCHASEORDERITEMID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"PurchaseOrder", "Purchase_ApprovalLevel", "ApprovalLevel", "ApprovalDetails", "PurchaseOrderItem", "PurchaseLot"})
		{
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(sq);
	}

	/** Values of the order for mail templates ($POID, $PONAME, $STATUS, $VENDOR, $TOTALPRICE). */
	public Map<String, Object> getPurchaseOrderDetails(Long poID)
	{
		Map<String, Object> details = new HashMap<>();
		for (Object[] row : CoreDB.rows("SELECT p.POCUSTOMID, p.PONAME, s.STATUSNAME, v.NAME, p.TOTALPRICE FROM PurchaseOrder p LEFT JOIN POStatus s ON s.STATUSID = p.STATUSID LEFT JOIN VendorDefinition v ON v.VENDORID = p.VENDORID WHERE p.PURCHASEORDERID = ?", poID))
		{
			// The custom id is preferred and the internal id is the fallback, so $POID is never
			// blank for an existing order.
			details.put("POID", row[0] != null ? row[0] : poID);
			details.put("PONAME", row[1]);
			details.put("STATUS", row[2]);
			details.put("VENDOR", row[3]);
			// The total is shown with grouping and two decimals, e.g. 1234.5 as 1,234.50; a
			// missing total becomes empty text.
			details.put("TOTALPRICE", row[4] == null ? "" : format(((Number) row[4]).doubleValue(), 2, 2));
		}
		// An unknown order gives an empty map, which getPrintPreviewHTML treats as a missing
		// order.
		return details;
	}

	/** Puts the order, its items and its approvers on the request (approverId: the approver viewing it). */
	public void setPODetails(HttpServletRequest request, String poID, Object unused, String mode, Long approverId) throws Exception
	{
		// poID must be numeric text; anything else throws NumberFormatException before any
		// attribute is set.
		Long id = Long.valueOf(poID);
		request.setAttribute("poDetails", getPurchaseOrderDetails(id));
		request.setAttribute("poItems", CoreDB.rows("SELECT ITEMNAME, QUANTITYORDERED, PRICE FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? ORDER BY PURCHASEORDERITEMID", id));
		// Approvers of every level are listed, except deleted approvals.
		request.setAttribute("poApprovers", CoreDB.column("SELECT d.APPROVERID FROM Purchase_ApprovalLevel p JOIN ApprovalDetails d ON d.approval_level_id = p.LevelID WHERE p.EntityID = ? AND d.ISDELETED IS NOT TRUE", id));
		request.setAttribute("mode", mode);
		request.setAttribute("viewingApprover", approverId);
	}

	/** The order's additional fields (their labels) on the request. */
	public void setAdditionalFields(HttpServletRequest request, String mode)
	{
		request.setAttribute("POUDFProp", ServiceDeskUtil.getInstance().getUserDefinedFields("PurchaseOrder_Fields"));
	}

	// ---------------------------------------------------------------- approval

	/**
	 * Whether the approver may act on the order at the level: errorcode 60000 when the approver
	 * has no approval at that level (an old link), 60002 when the approval has already been acted
	 * on (its status given), 60007 when the approver owns the order and owners may not approve.
	 */
	public HashMap<String, Object> validatePOApproval(Long level, Long poID, Long approverID, Long oboApproverID)
	{
		HashMap<String, Object> result = new HashMap<>();
		// With a null oboApproverID any approval of the approver matches; with a null level the
		// lowest level's approval is taken.
		Object[] approval = approval(poID, level, approverID, oboApproverID);
		// The checks run in order and stop at the first hit; an empty map means the approver may
		// act.
		if (approval == null)
		{
			result.put("errorcode", 60000);
		}
		else if (!"Pending Approval".equals(getNewPOApprovalStatusName((Long) approval[1])))
		{
			result.put("errorcode", 60002);
			result.put("status", getNewPOApprovalStatusName((Long) approval[1]));
		}
		else if (approverID.equals(CoreDB.longValue("SELECT OWNERID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", poID)) && !canApprovePO(poID.toString(), approverID))
		{
			// Reached only when the approver owns the order and the POOwnerAsApprover setting is
			// not true.
			result.put("errorcode", 60007);
		}
		return result;
	}

	/** The approval (APPROVALID, STATUSID) of the approver at the order's level, or null. */
	private Object[] approval(Long poID, Long level, Long approverID, Long oboApproverID)
	{
		// Each optional filter binds its value twice: a null makes CAST(? ...) IS NULL true and
		// skips the filter. Ordering by level puts the approver's lowest-level approval first, and
		// only that row is used.
		List<Object[]> rows = CoreDB.rows("SELECT d.APPROVALID, d.STATUSID FROM Purchase_ApprovalLevel p JOIN ApprovalLevel l ON l.id = p.LevelID JOIN ApprovalDetails d ON d.approval_level_id = l.id"
			+ " WHERE p.EntityID = ? AND (CAST(? AS INTEGER) IS NULL OR l.level = ?) AND d.APPROVERID = ? AND (CAST(? AS BIGINT) IS NULL OR d.OBO_APPROVERID = ?) AND d.ISDELETED IS NOT TRUE ORDER BY l.level",
			poID, level == null ? null : level.intValue(), level == null ? null : level.intValue(), approverID, oboApproverID, oboApproverID);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Long getApprovalId(Long poID, Long approverID, Long oboApproverID)
	{
		Object[] approval = approval(poID, null, approverID, oboApproverID);
		// APPROVALID may come back as any Number type, so it is converted through Number.
		return approval == null ? null : ((Number) approval[0]).longValue();
	}

	/** The owner of an order approves it only when the purchase settings allow it (POOwnerAsApprover). */
	public boolean canApprovePO(String poID, Long approverID)
	{
		Long owner = CoreDB.longValue("SELECT OWNERID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(poID));
		// Any non-owner may approve; the owner only when the Purchase setting POOwnerAsApprover is
		// true, false when unset.
		return !approverID.equals(owner) || "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("POOwnerAsApprover", "Purchase", "false"));
	}

	public Boolean isPurchaseApprovalCommentMandatory()
	{
		// Reads the Purchase setting ApprovalCommentMandatory; unset counts as false.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ApprovalCommentMandatory", "Purchase", "false"));
	}

	/**
	 * Sets the order's status. For an approval (isApproval) the approver's approval at the level
	 * takes the status: a rejection rejects the order; an approval approves it once every
	 * approval of its last level is approved, and otherwise leaves it pending.
	 */
	public void updatePOStatus(Long poID, String status, HttpServletRequest request, Long userID, boolean isApproval, Long level, Long approvalID) throws Exception
	{
		if (getPurchaseOrderStatus(poID) == null)
		{
			throw new Exception("There is no purchase order " + poID);
		}
		String newStatus = status;
		if (isApproval)
		{
			// A given approvalID is used as it is; otherwise the user's own approval at the level
			// is looked up, and none found is an error.
			Object[] approval = approvalID != null ? new Object[] {approvalID} : approval(poID, level, userID, null);
			if (approval == null)
			{
				throw new Exception("The user " + userID + " is no approver of the purchase order " + poID);
			}
			// The approver's comment comes from the description parameter; without a request it is
			// stored as null.
			String comments = request == null ? null : request.getParameter("description");
			// Rejected becomes Denied on the approval; every other status is recorded as Approved,
			// with the current time as action_on. This update runs before the count below, so this
			// approval is no longer counted.
			CoreDB.update("UPDATE ApprovalDetails SET STATUSID = ?, COMMENTS = ?, action_on = ? WHERE APPROVALID = ?", getNewPOApprovalStatusID("Rejected".equals(status) ? "Denied" : "Approved"), comments, System.currentTimeMillis(), ((Number) approval[0]).longValue());
			// Counts the non-deleted approvals of all the order's levels whose status is not
			// Approved. Example: two levels with two approvers each; after the third approval one
			// is left and the order stays Pending Approval, after the fourth the count is 0 and
			// the order becomes Approved.
			Long pending = CoreDB.longValue("SELECT COUNT(*) FROM Purchase_ApprovalLevel p JOIN ApprovalLevel l ON l.id = p.LevelID JOIN ApprovalDetails d ON d.approval_level_id = l.id"
				+ " WHERE p.EntityID = ? AND d.ISDELETED IS NOT TRUE AND d.STATUSID <> ?", poID, getNewPOApprovalStatusID("Approved"));
			if ("Approved".equals(status) && pending > 0)
			{
				newStatus = "Pending Approval";
			}
		}
		// For a rejection, or a call that is no approval, the given status is set as it is.
		CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", getPOStatusID(newStatus), poID);
		logger.log(Level.INFO, "Purchase order {0} is now {1}", new Object[] {poID, newStatus});
	}

	// ---------------------------------------------------------------- users and texts

	public String getUserMailID(String userID)
	{
		// The user id must be numeric text.
		return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userID));
	}

	public String getRequesterName(Long userID)
	{
		return ServiceDeskUtil.getInstance().getUserName(userID);
	}

	/** Mail addresses of the approvers of the order's level. */
	public ArrayList<String> getPOApproverMailIDs(Long poID, Long level)
	{
		ArrayList<String> mails = new ArrayList<>();
		// Approvers without a non-blank mail address are left out, so the list can be shorter than
		// the level's approvers.
		for (Object approver : CoreDB.column("SELECT d.APPROVERID FROM Purchase_ApprovalLevel p JOIN ApprovalLevel l ON l.id = p.LevelID JOIN ApprovalDetails d ON d.approval_level_id = l.id WHERE p.EntityID = ? AND l.level = ? AND d.ISDELETED IS NOT TRUE", poID, level.intValue()))
		{
			String mail = ServiceDeskUtil.getInstance().getUserEMailID(approver);
			if (mail != null && !mail.trim().isEmpty())
			{
				mails.add(mail);
			}
		}
		return mails;
	}

	/** The text of a value; "" for null. */
	public String checkEmptyValue(Object value)
	{
		// Surrounding spaces are trimmed, so texts and addresses built from it never show null.
		return value == null ? "" : String.valueOf(value).trim();
	}

	/** The organization's address lines (DOORNO, STREET, LANDMARK, CITY, POSTALCODE, STATE, COUNTRY) joined by the separator. */
	public String getOrgAddress(Hashtable org, String separator)
	{
		StringBuilder address = new StringBuilder();
		if (org != null)
		{
			for (String key : new String[] {"DOORNO", "STREET", "LANDMARK", "CITY", "POSTALCODE", "STATE", "COUNTRY"})
			{
				String part = checkEmptyValue(org.get(key));
				// Empty parts are skipped so no separator doubles: only STREET Main St and CITY
				// Springfield with ", " give "Main St, Springfield".
				if (!part.isEmpty())
				{
					address.append(address.length() > 0 ? separator : "").append(part);
				}
			}
		}
		return address.toString();
	}

	/** The number with grouping and between min and max fraction digits (English format). */
	public String format(Double value, int minFractionDigits, int maxFractionDigits)
	{
		// The English locale fixes the dot as decimal mark and the comma for grouping, whatever
		// the server locale: format(1234.5, 2, 2) is 1,234.50 and format(3.0, 0, 2) is 3. Null
		// formats as 0.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
		format.setMinimumFractionDigits(minFractionDigits);
		format.setMaximumFractionDigits(maxFractionDigits);
		return format.format(value == null ? 0D : value);
	}

	// ---------------------------------------------------------------- purchase requests

	/** Purchase item categories (PurchaseCategory: Assets, Services, Others): id of a name. */
	public Long getPurchaseCategoryId(String categoryName)
	{
		return CoreDB.longValue("SELECT CATEGORYID FROM PurchaseCategory WHERE CATEGORYNAME = ?", categoryName);
	}

	public String getPurchaseCategory(Long categoryID)
	{
		return CoreDB.value("SELECT CATEGORYNAME FROM PurchaseCategory WHERE CATEGORYID = ?", categoryID);
	}

	/** Category id to name, in id order. */
	public Iterator getAllPurchaseCategoryItr()
	{
		// A LinkedHashMap keeps the categories in id order for the iterator.
		Map<Long, String> categories = new java.util.LinkedHashMap<>();
		for (Object[] row : CoreDB.rows("SELECT CATEGORYID, CATEGORYNAME FROM PurchaseCategory ORDER BY CATEGORYID"))
		{
			categories.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return categories.entrySet().iterator();
	}

	/** Items of the order received: 0 none, 1 some, 2 all of the ordered quantities. */
	public int getPOReceivedState(Long poID)
	{
		// One row per item with its ordered quantity and the sum received over its lots, 0 when it
		// has none.
		List<Object[]> items = CoreDB.rows("SELECT i.QUANTITYORDERED, COALESCE(SUM(l.QUANTITYRECEIVED), 0) FROM PurchaseOrderItem i LEFT JOIN PurchaseLot l ON l.PURCHASEORDERITEMID = i.PURCHASEORDERITEMID WHERE i.PURCHASEORDERID = ? GROUP BY i.PURCHASEORDERITEMID, i.QUANTITYORDERED", poID);
		int full = 0;
		double received = 0;
		for (Object[] item : items)
		{
			received += ((Number) item[1]).doubleValue();
			full += ((Number) item[1]).doubleValue() >= ((Number) item[0]).doubleValue() ? 1 : 0;
		}
		// No items or nothing received gives 0, every item received in full gives 2, anything else
		// 1. Example: ordered 5 and 3, received 5 and 0: received is 5, one of two items is full,
		// so 1.
		return items.isEmpty() || received == 0 ? 0 : full == items.size() ? 2 : 1;
	}

	/** The price each named product was last ordered at from the vendor: {name: price}. */
	public JSONObject getProductEstimatedCost(String vendorID, JSONArray productNames)
	{
		JSONObject costs = new JSONObject();
		for (int i = 0; i < productNames.length(); i++)
		{
			// The newest item of that name ordered from the vendor, by highest item id, gives the
			// price; vendorID must be numeric text.
			Object price = CoreDB.value("SELECT i.PRICE FROM PurchaseOrderItem i JOIN PurchaseOrder p ON p.PURCHASEORDERID = i.PURCHASEORDERID WHERE i.ITEMNAME = ? AND p.VENDORID = ? ORDER BY i.PURCHASEORDERITEMID DESC LIMIT 1", productNames.getString(i), Long.valueOf(vendorID));
			// Products never ordered from the vendor get JSON null, so every name appears as a
			// key.
			costs.put(productNames.getString(i), price == null ? JSONObject.NULL : price);
		}
		return costs;
	}

	/** The purchase approvers (POApproverDetails) on the request, id to name. */
	public void setApprovers(HttpServletRequest request)
	{
		Map<Long, String> approvers = new java.util.LinkedHashMap<>();
		for (Object approver : CoreDB.column("SELECT APPROVERID FROM POApproverDetails ORDER BY APPROVERID"))
		{
			// Keyed by approver id in id order; the name comes from ServiceDeskUtil.
			approvers.put(((Number) approver).longValue(), ServiceDeskUtil.getInstance().getUserName(approver));
		}
		request.setAttribute("approvers", approvers);
	}

	/** The multi-site edition's account check of a request form; the single-site edition has no accounts, so it always passes. */
	public boolean validatePurchaseRequestFormObjForMSP(HttpServletRequest request, PurchaseRequestForm form)
	{
		// True exactly when ServiceDeskUtil.isMSPLicense is false.
		return !ServiceDeskUtil.isMSPLicense();
	}

	/** Whether the user approves in place of an approver of the request's level (a backup approver, BackupApprover). */
	public boolean isConfiguredAsBackupApprover(Long entityID, Long approvalLevel, Long userID, boolean isPurchaseOrder)
	{
		// The level table depends on whether the entity is a purchase order or a purchase request;
		// a null level matches any level. Any non-deleted approval naming the user as
		// OBO_APPROVERID counts.
		return CoreDB.value("SELECT d.APPROVALID FROM " + (isPurchaseOrder ? "Purchase_ApprovalLevel" : "PR_ApprovalLevel") + " p JOIN ApprovalLevel l ON l.id = p.LevelID JOIN ApprovalDetails d ON d.approval_level_id = l.id"
			+ " WHERE p.EntityID = ? AND (CAST(? AS INTEGER) IS NULL OR l.level = ?) AND d.OBO_APPROVERID = ? AND d.ISDELETED IS NOT TRUE", entityID, approvalLevel == null ? null : approvalLevel.intValue(), approvalLevel == null ? null : approvalLevel.intValue(), userID) != null;
	}

	/**
	 * Cost centers (PurchaseCostCenter) usable at the site (those of no site too), id to name;
	 * a page of them when a limit is given, filtered by the search text.
	 */
	public HashMap<String, String> getSiteBasedCostCenter(Long siteID, Integer limit, String searchText, int pagesToSkip)
	{
		HashMap<String, String> costCenters = new java.util.LinkedHashMap<>();
		// A null search text skips the name filter, otherwise it matches anywhere in the name,
		// ignoring case. A null siteID lists only cost centres with no site. A null limit returns
		// all rows; otherwise the offset is pagesToSkip times limit, so limit 10 with pagesToSkip
		// 2 returns rows 21 to 30 by name.
		for (Object[] row : CoreDB.rows("SELECT CCID, NAME FROM PurchaseCostCenter WHERE (SITEID IS NULL OR SITEID = ?) AND (CAST(? AS VARCHAR) IS NULL OR LOWER(NAME) LIKE LOWER(?)) ORDER BY NAME LIMIT ? OFFSET ?",
			siteID, searchText, "%" + searchText + "%", limit == null ? Integer.MAX_VALUE : limit, limit == null ? 0 : pagesToSkip * limit))
		{
			// Keys are the ids as text, in name order.
			costCenters.put(String.valueOf(row[0]), (String) row[1]);
		}
		return costCenters;
	}

	// ---------------------------------------------------------------- mail

	/** The mail text as sent: the editor's line breaks as HTML breaks. */
	public String getModifiedContent(String content)
	{
		// CRLF is replaced before LF so a Windows line break gives one <br>, not two: "a", CRLF,
		// "b" becomes a<br>b.
		return content == null ? "" : content.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	/**
	 * Mails the order to the addresses with the content above its print preview (the template
	 * file, when present, filled as getPrintPreviewHTML fills it) and the attachments; the message
	 * id, or null when no mail server is configured.
	 */
	public String sendMail(String to, String subject, String content, String templatePath, String poID, Long userID, ArrayList<Long> attachmentIds, HttpServletRequest request, String cc) throws ServiceDeskException
	{
		try
		{
			String body = content;
			// The print preview is appended only when the template path is an existing file;
			// otherwise the content goes alone.
			java.io.File template = new java.io.File(templatePath);
			if (template.isFile())
			{
				body = body + "<br>" + getPrintPreviewHTML(null, Long.valueOf(poID), templatePath, new HashMap(), request);
			}
			List<String> names = new ArrayList<>();
			List<java.io.ByteArrayOutputStream> files = new ArrayList<>();
			for (Long attachment : attachmentIds)
			{
				// An attachment id without an Attachments row adds nothing; each found file is
				// read whole into memory from its stored path.
				for (Object[] row : CoreDB.rows("SELECT ATTACHMENTNAME, ATTACHMENTPATH FROM Attachments WHERE ATTACHMENTID = ?", attachment))
				{
					java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
					file.write(java.nio.file.Files.readAllBytes(new java.io.File(String.valueOf(row[1])).toPath()));
					names.add(String.valueOf(row[0]));
					files.add(file);
				}
			}
			// Names and contents are added in step, so each name pairs with its file by index; the
			// result is null when there is no recipient or outgoing mail configuration.
			return NotificationFactory.getInstance().sendMailNotification(null, to, subject, body, cc, null, "text/html", names, files, null, null, null, null, null, false);
		}
		catch (Exception ex)
		{
			ServiceDeskException error = new ServiceDeskException("The purchase order " + poID + " could not be mailed: " + ex.getMessage(), ex);
			// A badly formed address maps to the wrong-address error code; every other failure, a
			// missing order or attachment file included, maps to the outgoing mail server code.
			error.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(ex instanceof javax.mail.internet.AddressException ? "ER_WRONGLY_FORMATTED_ADDRESS" : "ER_OUTGOING_MAILSERVER_NAME"));
			throw error;
		}
	}

	// ---------------------------------------------------------------- add and edit (PurchaseOrderAction)

	/** A date of the order pages: epoch milliseconds or yyyy-MM-dd; null when empty. */
	private static Long toTime(String value) throws Exception
	{
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}
		// Digits only are taken as epoch milliseconds; anything else must parse as yyyy-MM-dd at
		// midnight of the server's default time zone, or ParseException is thrown.
		return value.trim().matches("\\d+") ? Long.valueOf(value.trim()) : new SimpleDateFormat("yyyy-MM-dd").parse(value.trim()).getTime();
	}

	/** The id of the active user of that name, or null. */
	public Long getRequesterID(String name)
	{
		// First names match ignoring case after trimming; among several active users the lowest id
		// wins, and a null name gives null.
		return name == null ? null : CoreDB.longValue("SELECT u.USERID FROM SDUser u WHERE LOWER(u.FIRSTNAME) = LOWER(?) AND u.STATUS = 'ACTIVE' ORDER BY u.USERID LIMIT 1", name.trim());
	}

	/**
	 * Adds (module add_new_po) or updates (update_po) an order with its items; a new order is Open.
	 * An item of the name of a requested item of the purchase requests (requestIds) that the order is
	 * raised for is of that item's product (Assets) or service (Services), or else of Others, as an
	 * item added with the requests to an order is. Returns the order with its items.
	 */
	public DataObject updatePurchaseOrder(String module, HttpServletRequest request, String poID, Long userID, PurchaseOrderForm form) throws Exception
	{
		// Checked before any write, so a rejected form changes nothing.
		if (form.getPoName() == null || form.getPoName().trim().isEmpty() || form.getVendorID() == null || form.getItemName() == null || form.getItemName().length == 0)
		{
			throw new Exception("The order name, the vendor and at least one item are mandatory");
		}
		Long requester = getRequesterID(form.getReqName());
		double total = 0;
		// The total uses the defaults of quantity and price: quantities [2, missing] and prices
		// [10, 5] give 2 × 10 + 1 × 5 = 25.
		for (int i = 0; i < form.getItemName().length; i++)
		{
			total += quantity(form, i) * price(form, i);
		}
		Long id;
		String operation;
		if ("add_new_po".equals(module))
		{
			// A new order starts Open, with the calling user as owner and the current time as
			// order date.
			id = CoreDB.insert("INSERT INTO PurchaseOrder (POCUSTOMID, PONAME, VENDORID, STATUSID, OWNERID, REQUESTERID, DATEREQUIRED, ORDERDATE, SHIPTO, BILLTO, TOTALPRICE, SITEID, COSTCENTERID)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING PURCHASEORDERID", form.getPoCustomID(), form.getPoName().trim(), form.getVendorID(), getPOStatusID("Open"), userID, requester,
				toTime(form.getDateRequired()), System.currentTimeMillis(), form.getShipTo(), form.getBillTo(), total, form.getSiteID(), form.getCostCenter());
			// Without a custom id the order's own id, as text, becomes its custom id.
			if (form.getPoCustomID() == null)
			{
				CoreDB.update("UPDATE PurchaseOrder SET POCUSTOMID = CAST(PURCHASEORDERID AS VARCHAR) WHERE PURCHASEORDERID = ?", id);
			}
			operation = "po_add";
		}
		else
		{
			id = Long.valueOf(poID);
			// An edit keeps owner, status and custom id; zero updated rows means the order does
			// not exist.
			if (CoreDB.update("UPDATE PurchaseOrder SET PONAME = ?, VENDORID = ?, REQUESTERID = ?, DATEREQUIRED = ?, SHIPTO = ?, BILLTO = ?, TOTALPRICE = ?, SITEID = ?, COSTCENTERID = ? WHERE PURCHASEORDERID = ?",
				form.getPoName().trim(), form.getVendorID(), requester, toTime(form.getDateRequired()), form.getShipTo(), form.getBillTo(), total, form.getSiteID(), form.getCostCenter(), id) == 0)
			{
				throw new Exception("There is no purchase order " + id);
			}
			// An existing currency row takes the new total; the insert below runs for adds and
			// edits, and ON CONFLICT DO NOTHING lets a conflicting existing row stand.
			CoreDB.update("UPDATE POVendorCurrency SET TOTALPRICE = ? WHERE PURCHASEORDERID = ?", total, id);
			operation = "po_edit";
		}
		CoreDB.update("INSERT INTO POVendorCurrency (PURCHASEORDERID, TOTALPRICE) VALUES (?, ?) ON CONFLICT DO NOTHING", id, total);
		// An item raised from a requested item of the order's requests (same name) keeps its product or service, and its category.
		Map<String, Object[]> requested = new HashMap<String, Object[]>();
		if (form.getRequestIds() != null && form.getRequestIds().length > 0)
		{
			// One bind mark per request id, with the ids bound as the varargs array.
			for (Object[] row : CoreDB.rows("SELECT ITEMNAME, COMPONENTID, SERVICEINFOID FROM PRRequestedItems WHERE REQUESTID IN (" + CoreDB.marks(form.getRequestIds().length) + ") ORDER BY ITEMID", (Object[]) form.getRequestIds()))
			{
				// The first requested item of a name, by item id, wins; its category is Assets
				// when it names a product, Services when it names a service, else Others.
				requested.putIfAbsent((String) row[0], new Object[] {row[1], row[2], getPurchaseCategoryId(row[1] != null ? "Assets" : row[2] != null ? "Services" : "Others")});
			}
		}
		// An item that stays (same name) keeps its row and with it what was received of it; the others are replaced.
		List<Object[]> items = new ArrayList<Object[]>(CoreDB.rows("SELECT PURCHASEORDERITEMID, ITEMNAME FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? ORDER BY PURCHASEORDERITEMID", id));
		for (int i = 0; i < form.getItemName().length; i++)
		{
			Object[] item = null;
			for (Object[] stored : items)
			{
				// The first stored row with exactly the same name is taken; removing it below
				// makes two form items of one name claim two different stored rows.
				item = item == null && form.getItemName()[i].equals(stored[1]) ? stored : item;
			}
			if (item != null)
			{
				items.remove(item);
				// A kept row takes the new quantity, price and position; SERIALNO is the form
				// position plus 1.
				CoreDB.update("UPDATE PurchaseOrderItem SET QUANTITYORDERED = ?, PRICE = ?, SERIALNO = ? WHERE PURCHASEORDERITEMID = ?", quantity(form, i), price(form, i), i + 1L, item[0]);
			}
			else
			{
				// A name not among the requested items gets three nulls: no product, service or
				// category.
				Object[] raised = requested.getOrDefault(form.getItemName()[i], new Object[3]);
				CoreDB.update("INSERT INTO PurchaseOrderItem (PURCHASEORDERID, ITEMNAME, QUANTITYORDERED, PRICE, SERIALNO, COMPONENTID, SERVICEINFOID, CATEGORYID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					id, form.getItemName()[i], quantity(form, i), price(form, i), i + 1L, raised[0], raised[1], raised[2]);
			}
		}
		// Stored rows that no form item claimed are deleted.
		for (Object[] removed : items)
		{
			CoreDB.update("DELETE FROM PurchaseOrderItem WHERE PURCHASEORDERITEMID = ?", removed[0]);
		}
		addHistory(id, userID, operation, null);
		// The order is read back with its items, which also confirms it exists.
		return getPODataObject(id);
	}

	/**
	 * A missing quantities array, a shorter one or a null entry counts as 1.
	 */
	private static double quantity(PurchaseOrderForm form, int i)
	{
		return form.getQuantity() != null && i < form.getQuantity().length && form.getQuantity()[i] != null ? form.getQuantity()[i] : 1;
	}

	/**
	 * A missing price counts as 0, so such an item adds nothing to the total.
	 */
	private static double price(PurchaseOrderForm form, int i)
	{
		return form.getPrice() != null && i < form.getPrice().length && form.getPrice()[i] != null ? form.getPrice()[i] : 0;
	}

	public void setPODetails(HttpServletRequest request, String poID, Object unused, String mode) throws Exception
	{
		setPODetails(request, poID, unused, mode, null);
		// Adds the status name, null for an unknown order.
		request.setAttribute("PO_STATUS", getPurchaseOrderStatus(Long.valueOf(poID)));
	}

	public void deletePurchaseOrder(String[] poIDs)
	{
		// A null array deletes nothing; each id must be numeric text.
		for (String id : poIDs == null ? new String[0] : poIDs)
		{
			CoreDB.update("DELETE FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(id));
		}
	}

	public String getPOTotalPrice(String poID)
	{
		Object total = CoreDB.value("SELECT TOTALPRICE FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(poID));
		// An unknown order or a missing total gives "0".
		return total == null ? "0" : total.toString();
	}

	public String getPOCurrencySymbol(Long poID)
	{
		Long vendor = CoreDB.longValue("SELECT VENDORID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", poID);
		// An order without vendor, or an unknown order, uses the base currency symbol.
		return vendor == null ? new CurrencyUtil().getBaseCurrencySymbol() : new CurrencyUtil().getVendorCurrencySymbol(vendor);
	}

	// ---------------------------------------------------------------- invoices and payments

	/** Records an invoice of the order; the order becomes Invoice Received once its items are received. */
	public void addInvoiceDetails(HttpServletRequest request, String poID, String invoiceID, String invoiceDate, String comments, String notifyPayment, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception
	{
		Long id = Long.valueOf(poID);
		// The invoice number is required and the order must exist; nothing is stored otherwise.
		if (invoiceID == null || invoiceID.trim().isEmpty() || getPurchaseOrderStatus(id) == null)
		{
			throw new Exception("An invoice needs its number and an existing order");
		}
		// Dates go through toTime, notify recipients are joined with commas, and only the text
		// true turns payment notification on.
		CoreDB.update("INSERT INTO POInvoiceDetails (PURCHASEORDERID, INVOICEID, INVOICEDATE, COMMENTS, NOTIFYPAYMENT, NOTIFYLIST, NOTIFYDAYS, PAYMENTDUEDATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
			id, invoiceID.trim(), toTime(invoiceDate), comments, "true".equals(notifyPayment), notifyList == null ? null : String.join(",", notifyList), notifyDays, toTime(paymentDueDate));
		// Only an order in Items Received moves to Invoice Received; other statuses stay.
		if ("Items Received".equals(getPurchaseOrderStatus(id)))
		{
			CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", getPOStatusID("Invoice Received"), id);
		}
		// The history comment is the invoice number.
		addHistory(id, ServiceDeskUtil.getInstance().getUserId(), "po_invoice_add", invoiceID);
	}

	public void updateInvoiceDetails(String poID, String invoiceID, String invoiceDetailsID, String invoiceDate, String comments, String notifyPayment, String[] notifyList, String notifyDays, String paymentDueDate) throws Exception
	{
		if (invoiceID == null || invoiceID.trim().isEmpty())
		{
			throw new Exception("An invoice needs its number and an existing order");
		}
		// Both invoice id and order id must match, so an invoice of another order is not changed;
		// no match throws.
		if (CoreDB.update("UPDATE POInvoiceDetails SET INVOICEID = ?, INVOICEDATE = ?, COMMENTS = ?, NOTIFYPAYMENT = ?, NOTIFYLIST = ?, NOTIFYDAYS = ?, PAYMENTDUEDATE = ? WHERE INVOICEDETAILSID = ? AND PURCHASEORDERID = ?",
			invoiceID.trim(), toTime(invoiceDate), comments, "true".equals(notifyPayment), notifyList == null ? null : String.join(",", notifyList), notifyDays, toTime(paymentDueDate), Long.valueOf(invoiceDetailsID), Long.valueOf(poID)) == 0)
		{
			throw new Exception("There is no such invoice of order " + poID);
		}
		addHistory(Long.valueOf(poID), ServiceDeskUtil.getInstance().getUserId(), "po_invoice_edit", invoiceID);
	}

	public void deleteInvoice(String invoiceDetailsID)
	{
		CoreDB.update("DELETE FROM POInvoiceDetails WHERE INVOICEDETAILSID = ?", Long.valueOf(invoiceDetailsID));
	}

	/** Records a payment; the payments may not exceed the order's total, and the order is Payment Done when they reach it. */
	public void addPaymentDetails(HttpServletRequest request, String poID, String paymentDate, String comments, String amount, String exchangeRate, String totalPrice, String[] notifyList, String notifyDays, String paymentDueDate, String notifyPayment) throws Exception
	{
		Long id = Long.valueOf(poID);
		// The amount is checked before the insert, so a rejected payment stores nothing;
		// totalPrice is the caller's figure, not read from the order.
		checkPayment(id, null, Double.parseDouble(amount), totalPrice);
		// An empty exchange rate is stored as 1.0.
		CoreDB.update("INSERT INTO POPaymentDetails (PURCHASEORDERID, PAYMENTDATE, AMOUNT, EXCHANGERATE, COMMENTS, NOTIFYLIST, NOTIFYDAYS, PAYMENTDUEDATE, NOTIFYPAYMENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
			id, toTime(paymentDate), Double.parseDouble(amount), exchangeRate == null || exchangeRate.isEmpty() ? 1.0 : Double.parseDouble(exchangeRate), comments,
			notifyList == null ? null : String.join(",", notifyList), notifyDays, toTime(paymentDueDate), "true".equals(notifyPayment));
		// The status is re-evaluated after storing, so this payment counts toward the total.
		paymentDone(id, totalPrice);
		addHistory(id, ServiceDeskUtil.getInstance().getUserId(), "po_payment_add", amount);
	}

	public void updatePaymentDetails(String poID, String paymentDetailsID, String paymentDate, String comments, String amount, String totalPrice, String[] notifyList, String notifyDays, String paymentDueDate, String notifyPayment, String exchangeRate) throws Exception
	{
		Long id = Long.valueOf(poID);
		// The payment being edited is left out of the sum before its new amount is added.
		checkPayment(id, Long.valueOf(paymentDetailsID), Double.parseDouble(amount), totalPrice);
		if (CoreDB.update("UPDATE POPaymentDetails SET PAYMENTDATE = ?, AMOUNT = ?, EXCHANGERATE = ?, COMMENTS = ?, NOTIFYLIST = ?, NOTIFYDAYS = ?, PAYMENTDUEDATE = ?, NOTIFYPAYMENT = ? WHERE PAYMENTDETAILSID = ? AND PURCHASEORDERID = ?",
			toTime(paymentDate), Double.parseDouble(amount), exchangeRate == null || exchangeRate.isEmpty() ? 1.0 : Double.parseDouble(exchangeRate), comments,
			notifyList == null ? null : String.join(",", notifyList), notifyDays, toTime(paymentDueDate), "true".equals(notifyPayment), Long.valueOf(paymentDetailsID), id) == 0)
		{
			throw new Exception("There is no such payment of order " + poID);
		}
		paymentDone(id, totalPrice);
		addHistory(id, ServiceDeskUtil.getInstance().getUserId(), "po_payment_edit", amount);
	}

	private void checkPayment(Long poID, Long paymentID, double amount, String totalPrice) throws Exception
	{
		// On an edit the edited payment is excluded; on an add -1 matches no payment id, so all
		// payments count.
		Object paid = CoreDB.value("SELECT COALESCE(SUM(AMOUNT), 0) FROM POPaymentDetails WHERE PURCHASEORDERID = ? AND PAYMENTDETAILSID <> ?", poID, paymentID == null ? -1L : paymentID);
		// A missing order, an amount of 0 or less, or payments above the total by more than 0.005
		// fail. Example: total 100 with 60 paid: 40.004 passes, 41 fails.
		if (getPurchaseOrderStatus(poID) == null || amount <= 0 || ((Number) paid).doubleValue() + amount > Double.parseDouble(totalPrice) + 0.005)
		{
			throw new Exception("The payment exceeds the order's total or the order does not exist");
		}
	}

	/** Payment Done once the payments reach the order's total; below it again, the order takes back the status it had before. */
	private void paymentDone(Long poID, String totalPrice)
	{
		Object paid = CoreDB.value("SELECT COALESCE(SUM(AMOUNT), 0) FROM POPaymentDetails WHERE PURCHASEORDERID = ?", poID);
		// Payments within 0.005 below the total count as complete.
		boolean done = ((Number) paid).doubleValue() >= Double.parseDouble(totalPrice) - 0.005;
		String status = getPurchaseOrderStatus(poID);
		if (done && !"Payment Done".equals(status))
		{
			CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", getPOStatusID("Payment Done"), poID);
			// The status held before Payment Done is stored as the history comment so it can be
			// restored.
			addHistory(poID, ServiceDeskUtil.getInstance().getUserId(), "po_payment_done", status);
		}
		else if (!done && "Payment Done".equals(status))
		{
			// Falling below the total restores the status named by the latest po_payment_done
			// history row, or Open without one. Example: an order in Invoice Received is fully
			// paid, then a payment is deleted, and it returns to Invoice Received.
			Object before = CoreDB.value("SELECT COMMENTS FROM POHistory WHERE PURCHASEORDERID = ? AND OPERATION = 'po_payment_done' ORDER BY HISTORYID DESC LIMIT 1", poID);
			CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", getPOStatusID(before == null ? "Open" : (String) before), poID);
		}
	}

	public void deletePayment(String paymentDetailsID)
	{
		// The order is read before the delete, since the payment row is gone afterwards.
		Object poID = CoreDB.value("SELECT PURCHASEORDERID FROM POPaymentDetails WHERE PAYMENTDETAILSID = ?", Long.valueOf(paymentDetailsID));
		CoreDB.update("DELETE FROM POPaymentDetails WHERE PAYMENTDETAILSID = ?", Long.valueOf(paymentDetailsID));
		if (poID != null)
		{
			// Here the total is read from the order rather than passed in.
			paymentDone(((Number) poID).longValue(), getPOTotalPrice(poID.toString()));
		}
	}

	// ---------------------------------------------------------------- history

	private void addHistory(Long poID, Long userID, String operation, String comments)
	{
		// Each history row is stamped with the current epoch milliseconds.
		CoreDB.update("INSERT INTO POHistory (PURCHASEORDERID, OPERATIONOWNERID, OPERATIONTIME, OPERATION, COMMENTS) VALUES (?, ?, ?, ?, ?)", poID, userID, System.currentTimeMillis(), operation, comments);
	}

	/** The order's history rows with their users and the order. */
	public DataObject getPOHistory(Long poID) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("POHistory"));
		sq.addJoin(new Join("POHistory", "AaaUser", new String[] {"OPERATIONOWNERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("POHistory", "PurchaseOrder", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"POHistory", "AaaUser", "PurchaseOrder"})
		{
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		sq.setCriteria(new Criteria(Column.getColumn("POHistory", "PURCHASEORDERID"), poID, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(sq);
	}

	/** One line of the history page: what was done, by whom (and through which integration), when, with its comments. */
	public String getHistoryInfo(DataObject history, Long historyID, String doneBy, String integrationKeyName, String time, String comments, HttpServletRequest request) throws Exception
	{
		Row row = history.getRow("POHistory", new Criteria(Column.getColumn("POHistory", "HISTORYID"), historyID, QueryConstants.EQUAL));
		XSSEncoder enc = XSSEncoder.getInstance();
		// A present operation is followed by "by" and the doer, then the integration in brackets,
		// the time after "on" and the comments after a colon, all HTML-encoded: "po_add by X (Y)
		// on T: C". Without an operation the line starts with the doer.
		StringBuilder info = new StringBuilder(row.get("OPERATION") == null ? "" : enc.encodeHTML((String) row.get("OPERATION")) + " by ").append(enc.encodeHTML(doneBy));
		if (integrationKeyName != null)
		{
			info.append(" (").append(enc.encodeHTML(integrationKeyName)).append(')');
		}
		info.append(" on ").append(enc.encodeHTML(time));
		return comments == null ? info.toString() : info.append(": ").append(enc.encodeHTML(comments)).toString();
	}

	/** Who canceled the order, when, and why. */
	public HashMap<String, String> getPODetails(Long poID)
	{
		HashMap<String, String> details = new HashMap<>();
		// Only the latest po_cancel row is used; an order never canceled gives an empty map.
		for (Object[] row : CoreDB.rows("SELECT u.FIRST_NAME, h.OPERATIONTIME, h.COMMENTS FROM POHistory h LEFT JOIN AaaUser u ON u.USER_ID = h.OPERATIONOWNERID WHERE h.PURCHASEORDERID = ? AND h.OPERATION = 'po_cancel' ORDER BY h.HISTORYID DESC LIMIT 1", poID))
		{
			details.put("doneBy", (String) row[0]);
			// The time is formatted for the current user, with N/A as fallback.
			details.put("operationalTime", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row[1], "N/A"));
			details.put("reason", (String) row[2]);
		}
		return details;
	}

	/**
	 * The print view: the template's $NAME variables from the order (encoded), $ITEMS (its item
	 * rows) and the given values (markup, as given); variables left unfilled are dropped.
	 */
	public StringBuilder getPrintPreviewHTML(DataObject unused, Long poID, String templatePath, HashMap values, HttpServletRequest request) throws Exception
	{
		// The template is read whole as UTF-8; a missing file throws before the order is checked.
		String template = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(templatePath)), java.nio.charset.StandardCharsets.UTF_8);
		XSSEncoder enc = XSSEncoder.getInstance();
		Map<String, Object> details = getPurchaseOrderDetails(poID);
		if (details.isEmpty())
		{
			throw new ServiceDeskException("The purchase order " + poID + " does not exist");
		}
		Map<String, Object> all = new HashMap<>();
		// Order values are HTML-encoded; null values become empty text.
		details.forEach((key, value) -> all.put(key, value == null ? "" : enc.encodeHTML(value.toString())));
		StringBuilder items = new StringBuilder();
		for (Object[] item : CoreDB.rows("SELECT ITEMNAME, QUANTITYORDERED, PRICE FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? ORDER BY PURCHASEORDERITEMID", poID))
		{
			// Item names are encoded; quantities show up to two decimals and prices exactly two.
			items.append("<tr><td>").append(enc.encodeHTML(String.valueOf(item[0]))).append("</td><td>").append(item[1] == null ? "" : format(((Number) item[1]).doubleValue(), 0, 2)).append("</td><td>").append(item[2] == null ? "" : format(((Number) item[2]).doubleValue(), 2, 2)).append("</td></tr>");
		}
		all.put("ITEMS", items);
		// Given values are added last, so they override order values of the same name, and they go
		// in unencoded.
		all.putAll(values);
		// A variable is $ followed by capitals and underscores, taken as long as possible:
		// $PONAME_X is looked up whole and, being unknown, removed.
		java.util.regex.Matcher variable = java.util.regex.Pattern.compile("\\$([A-Z][A-Z_]*)").matcher(template);
		StringBuilder page = new StringBuilder();
		while (variable.find())
		{
			Object value = all.get(variable.group(1));
			// quoteReplacement keeps $ and backslash in values literal; a variable without value
			// becomes empty text.
			variable.appendReplacement(page, java.util.regex.Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		return variable.appendTail(page);
	}

	// ---------------------------------------------------------------- lists of the order pages

	/** Sites (SiteDefinition) by id: the one given, or all. */
	public LinkedHashMap<Long, String> getAllSiteDetails(Long siteID)
	{
		LinkedHashMap<Long, String> sites = new LinkedHashMap<>();
		// The siteID is bound twice: null lists every site, otherwise only that one, ordered by
		// name.
		for (Object[] row : CoreDB.rows("SELECT o.ORG_ID, o.NAME FROM SDOrganization o JOIN SiteDefinition s ON s.SITEID = o.ORG_ID WHERE CAST(? AS BIGINT) IS NULL OR o.ORG_ID = ? ORDER BY o.NAME", siteID, siteID))
		{
			sites.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return sites;
	}

	/** Cost centres by id, of the site given or of all sites. */
	public HashMap<Long, String> getCostCenter(Long siteID)
	{
		HashMap<Long, String> centres = new LinkedHashMap<>();
		// A null siteID lists all cost centres; otherwise the site's and those with no site.
		// Unlike getSiteBasedCostCenter, null means no filter here.
		for (Object[] row : CoreDB.rows("SELECT CCID, NAME FROM PurchaseCostCenter WHERE CAST(? AS BIGINT) IS NULL OR SITEID IS NULL OR SITEID = ? ORDER BY NAME", siteID, siteID))
		{
			centres.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return centres;
	}

	/** GL codes by id: the one given, or all. */
	public HashMap<Long, String> getGLCode(Long glCodeID)
	{
		HashMap<Long, String> codes = new LinkedHashMap<>();
		for (Object[] row : CoreDB.rows("SELECT GLCODEID, NAME FROM GLCode WHERE CAST(? AS BIGINT) IS NULL OR GLCODEID = ? ORDER BY NAME", glCodeID, glCodeID))
		{
			codes.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return codes;
	}

	/** Active vendors as a JSON object, id to name, for the page's script. */
	public String getVendorJS()
	{
		JSONObject vendors = new JSONObject();
		// Deleted vendors are left out; keys are the ids as text.
		for (Object[] row : CoreDB.rows("SELECT VENDORID, NAME FROM VendorDefinition WHERE ISDELETED IS NOT TRUE ORDER BY NAME"))
		{
			vendors.put(row[0].toString(), row[1]);
		}
		return vendors.toString();
	}

	/** Purchase approvers with their ceiling limit: the one given, or all. */
	public JSONArray getPOApproverDetails(Long approverID)
	{
		JSONArray approvers = new JSONArray();
		for (Object[] row : CoreDB.rows("SELECT a.APPROVERID, u.FIRST_NAME, a.CEILINGLIMIT, a.APPROVERSTATUS FROM POApproverDetails a LEFT JOIN AaaUser u ON u.USER_ID = a.APPROVERID WHERE CAST(? AS BIGINT) IS NULL OR a.APPROVERID = ? ORDER BY a.APPROVERID", approverID, approverID))
		{
			// JSONObject.NULL keeps the name, limit and status keys present when their columns are
			// null.
			approvers.put(new JSONObject().put("id", row[0]).put("name", row[1] == null ? JSONObject.NULL : row[1]).put("limit", row[2] == null ? JSONObject.NULL : row[2]).put("status", row[3] == null ? JSONObject.NULL : row[3]));
		}
		return approvers;
	}

	/** A product's name, id and the price this vendor last quoted for it. */
	public JSONObject getVendorComponentInfo(Long vendorID, String componentName, Long componentID)
	{
		JSONObject info = new JSONObject();
		// The id wins; the name is used only when no id is given. A vendor without a price gives
		// 0, and no match leaves the object empty.
		for (Object[] row : CoreDB.rows("SELECT c.COMPONENTID, c.COMPONENTNAME, v.PRICE FROM ComponentDefinition c LEFT JOIN VendorProduct v ON v.COMPONENTID = c.COMPONENTID AND v.VENDORID = ? WHERE c.COMPONENTID = ? OR (CAST(? AS BIGINT) IS NULL AND c.COMPONENTNAME = ?) LIMIT 1", vendorID, componentID, componentID, componentName))
		{
			info.put("componentId", row[0]).put("componentName", row[1]).put("price", row[2] == null ? 0 : row[2]);
		}
		return info;
	}

	/** A service's name, id, part number and this vendor's price for it. */
	public JSONObject getVendorServiceInfo(Long vendorID, String serviceName, Long serviceID)
	{
		JSONObject info = new JSONObject();
		for (Object[] row : CoreDB.rows("SELECT s.SERVICEINFOID, s.SERVICENAME, s.PARTNO, v.PRICE FROM ServiceInfo s LEFT JOIN VendorServicePrice v ON v.SERVICEINFOID = s.SERVICEINFOID AND v.VENDORID = ? WHERE s.SERVICEINFOID = ? OR (CAST(? AS BIGINT) IS NULL AND s.SERVICENAME = ?) LIMIT 1", vendorID, serviceID, serviceID, serviceName))
		{
			// A missing part number becomes empty text and a missing vendor price 0.
			info.put("serviceId", row[0]).put("serviceName", row[1]).put("partNo", row[2] == null ? "" : row[2]).put("price", row[3] == null ? 0 : row[3]);
		}
		return info;
	}

	/** Adds a service that the vendor offers at the price given; the result is the key of the outcome's message. */
	public String addNewServiceItem(Long vendorID, String serviceName, String partNo, Long serviceTypeID, Double price, Double taxRate)
	{
		// Input is checked before any lookup, and invalid input writes nothing.
		if (serviceName == null || serviceName.trim().isEmpty() || price < 0 || taxRate < 0)
		{
			return "sdp.api.errormessage.invalid.inputdata";
		}
		Long service = CoreDB.longValue("SELECT SERVICEINFOID FROM ServiceInfo WHERE SERVICENAME = ?", serviceName.trim());
		if (service != null)
		{
			// An existing service name writes nothing: duplicate_association when this vendor
			// already prices it, duplicate_service otherwise.
			return CoreDB.value("SELECT 1 FROM VendorServicePrice WHERE VENDORID = ? AND SERVICEINFOID = ?", vendorID, service) != null ? "duplicate_association" : "duplicate_service";
		}
		service = CoreDB.insert("INSERT INTO ServiceInfo (SERVICENAME, PARTNO, SERVICETYPEID) VALUES (?, ?, ?) RETURNING SERVICEINFOID", serviceName.trim(), partNo, serviceTypeID);
		// The new service is linked to the vendor at the given price.
		CoreDB.update("INSERT INTO VendorServicePrice (VENDORID, SERVICEINFOID, PRICE) VALUES (?, ?, ?)", vendorID, service, price);
		return "SuccessfullyAssociated";
	}

	/** Makes the vendor sell each product (component id to estimated price) that it does not sell yet. */
	public void associateProductAndVendor(Long vendorID, Map<Long, Double> products)
	{
		for (Map.Entry<Long, Double> e : products.entrySet())
		{
			// A conflicting existing row keeps its price; a null price is stored as 0.0.
			CoreDB.update("INSERT INTO VendorProduct (VENDORID, COMPONENTID, PRICE) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", vendorID, e.getKey(), e.getValue() == null ? 0.0 : e.getValue());
		}
	}

	public void associateServiceAndVendor(Long vendorID, Map<Long, Double> services)
	{
		for (Map.Entry<Long, Double> e : services.entrySet())
		{
			CoreDB.update("INSERT INTO VendorServicePrice (VENDORID, SERVICEINFOID, PRICE) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", vendorID, e.getKey(), e.getValue() == null ? 0.0 : e.getValue());
		}
	}

	/** The requested items of purchase requests (requested_items rows), item name to summed quantity, for the new order's rows. */
	public HashMap<String, Double> setPRRequestedItems(DataObject requests) throws Exception
	{
		HashMap<String, Double> items = new LinkedHashMap<>();
		Iterator it = requests.getRows("requested_items");
		while (it.hasNext())
		{
			Row row = (Row) it.next();
			Object quantity = row.get("QUANTITY");
			// Rows of one name are summed and a missing quantity counts 1: Mouse 2 and Mouse with
			// no quantity give 3.0. Names keep first-seen order.
			items.merge((String) row.get("ITEMNAME"), quantity == null ? 1.0 : ((Number) quantity).doubleValue(), Double::sum);
		}
		return items;
	}

	// ---------------------------------------------------------------- fields mandatory to close an order

	/** The additional fields (UDF_ columns of PurchaseOrder_Fields) that must be filled before an order closes. */
	public ArrayList<String> getPOCloseMandatoryFieldKeys()
	{
		return new ArrayList<>(CoreDB.<String>column("SELECT COLUMNNAME FROM POCloseMandatoryFields ORDER BY COLUMNNAME"));
	}

	public void setPOAdditionalFieldValue(HttpServletRequest request, String poID)
	{
		HashMap<String, Object> values = new HashMap<>();
		for (String column : getPOCloseMandatoryFieldKeys())
		{
			// Each configured column passes fieldColumn before entering the SQL text; an order
			// without a fields row gives null values.
			values.put(column, CoreDB.value("SELECT " + fieldColumn(column) + " FROM PurchaseOrder_Fields WHERE PURCHASEORDERID = ?", Long.valueOf(poID)));
		}
		request.setAttribute("POADDITIONALFIELDVALUES", values);
	}

	/** Saves the mandatory field values of the order (UDF_DATE values as yyyy-MM-dd). */
	public void updatePOMandatoryFields(String poID, Hashtable values) throws Exception
	{
		Long id = Long.valueOf(poID);
		Map<String, Object> typedValues = new LinkedHashMap<String, Object>();
		for (Object key : values.keySet())
		{
			// An unknown column throws IllegalArgumentException here, outside the conversion's
			// catch.
			String column = fieldColumn((String) key);
			String value = (String) values.get(key);
			try
			{
				// Every value is converted before any write, so one bad value saves nothing:
				// UDF_LONG as Long, UDF_DATE through toTime, other columns as text, empty as null.
				typedValues.put(column, value == null || value.isEmpty() ? null : column.startsWith("UDF_LONG") ? (Object) Long.valueOf(value.trim()) : column.startsWith("UDF_DATE") ? toTime(value) : value);
			}
			catch (Exception ex)
			{
				throw new Exception("The value " + value + " of " + column + " is not valid; nothing was saved");
			}
		}
		// The fields row is created when missing, then each column is set on its own.
		CoreDB.update("INSERT INTO PurchaseOrder_Fields (PURCHASEORDERID) VALUES (?) ON CONFLICT DO NOTHING", id);
		for (Map.Entry<String, Object> e : typedValues.entrySet())
		{
			CoreDB.update("UPDATE PurchaseOrder_Fields SET " + e.getKey() + " = ? WHERE PURCHASEORDERID = ?", e.getValue(), id);
		}
	}

	/** A configured field's column name, refused unless it is a UDF_ column name. */
	private static String fieldColumn(String column)
	{
		// Column names go into the SQL text, not bind marks, so only UDF_CHAR, UDF_LONG or
		// UDF_DATE followed by digits pass.
		if (!column.matches("UDF_(CHAR|LONG|DATE)\\d+"))
		{
			throw new IllegalArgumentException("Not an additional field: " + column);
		}
		return column;
	}

	// ---------------------------------------------------------------- approvers

	/**
	 * Makes the technician a purchase approver (POApproverDetails) with the ceiling limit
	 * (-1: no limit) and the status; the callers pass 0 or null and a placeholder note, unused.
	 */
	public static void addApproverDetails(Long userID, Double ceilingLimit, Long unusedID, boolean active, String unusedNote)
	{
		// APPROVERID and APPROVER both get the user; adding an existing approver updates its limit
		// and status instead of failing.
		CoreDB.update("INSERT INTO POApproverDetails (APPROVERID, APPROVER, CEILINGLIMIT, APPROVERSTATUS) VALUES (?, ?, ?, ?) ON CONFLICT (APPROVERID) DO UPDATE SET CEILINGLIMIT = EXCLUDED.CEILINGLIMIT, APPROVERSTATUS = EXCLUDED.APPROVERSTATUS",
			userID, userID, ceilingLimit, active);
	}

	/** Sets the ceiling limit and status of the technician's approver rows; none are added. */
	public static void updateApproverDetails(Long userID, Double ceilingLimit, Long unusedID, boolean active, String unusedNote)
	{
		// Matches on APPROVER; a user who is no approver changes nothing.
		CoreDB.update("UPDATE POApproverDetails SET CEILINGLIMIT = ?, APPROVERSTATUS = ? WHERE APPROVER = ?", ceilingLimit, active, userID);
	}

	// ---------------------------------------------------------------- products in use

	/** Whether an item of any purchase order is one of the products (ids as text). */
	public boolean isProductUsedInPO(String[] productIds)
	{
		return isProductUsed("PurchaseOrderItem", productIds);
	}

	/** Whether an item of any purchase request is one of the products (ids as text). */
	public boolean isProductUsedInPR(String[] productIds)
	{
		return isProductUsed("PRRequestedItems", productIds);
	}

	private boolean isProductUsed(String itemTable, String[] productIds)
	{
		// Ids must be numeric text; any item whose COMPONENTID is among them answers true.
		Object[] ids = java.util.Arrays.stream(productIds).map(Long::valueOf).toArray();
		return CoreDB.value("SELECT 1 FROM " + itemTable + " WHERE COMPONENTID IN (" + CoreDB.marks(ids.length) + ") LIMIT 1", ids) != null;
	}

	/**
	 * Sends the order for approval to one approver: his approval of the level becomes pending from
	 * now and, with mail on, he is mailed at emailId (with the comments, when given).
	 */
	public void sendTOApprove(Long poID, String status, Object unused1, Long userID, String comments, String emailId, Object unused2, String scheme, boolean enableMailNotify, Object unused3, String module, Long approverID, long levelId) throws Exception
	{
		// This approver's approvals at the level and the level itself both become pending, with
		// sent_time set to now.
		CoreDB.update("UPDATE ApprovalDetails SET STATUSID = ?, sent_time = ? WHERE approval_level_id = ? AND APPROVERID = ? AND ISDELETED IS NOT TRUE", MultiLevelApprovalUtil.pending, System.currentTimeMillis(), levelId, approverID);
		CoreDB.update("UPDATE ApprovalLevel SET status_id = ? WHERE id = ?", MultiLevelApprovalUtil.pending, levelId);
		// Mail only when notification is on and the address is non-blank; without outgoing mail
		// sendMailNotification returns null and nothing fails.
		if (enableMailNotify && emailId != null && !emailId.trim().isEmpty())
		{
			Map<String, Object> details = getPurchaseOrderDetails(poID);
			// The subject is "Purchase order", the order's display id and the status; a missing
			// name shows as empty.
			String content = "Purchase order " + details.get("POID") + " (" + checkEmptyValue(details.get("PONAME")) + ") awaits your approval."
				+ (comments == null || comments.isEmpty() ? "" : "<br>" + comments);
			NotificationFactory.getInstance().sendMailNotification(emailId, "Purchase order " + details.get("POID") + ": " + status, content, null, "text/html");
		}
	}
}
