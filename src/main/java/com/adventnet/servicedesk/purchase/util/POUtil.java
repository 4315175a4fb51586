package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
		return CoreDB.value("SELECT s.STATUSNAME FROM PurchaseOrder p JOIN POStatus s ON s.STATUSID = p.STATUSID WHERE p.PURCHASEORDERID = ?", poID);
	}

	/** Approval statuses (ApprovalStatus): id of a name. */
	public Long getNewPOApprovalStatusID(String statusName)
	{
		return CoreDB.longValue("SELECT STATUSID FROM ApprovalStatus WHERE STATUSNAME = ?", statusName);
	}

	public String getNewPOApprovalStatusName(Long statusID)
	{
		return CoreDB.value("SELECT STATUSNAME FROM ApprovalStatus WHERE STATUSID = ?", statusID);
	}

	/** Orders still to be received: neither closed, canceled, rejected nor received. */
	public Criteria getCriteria()
	{
		List<Long> done = CoreDB.column("SELECT STATUSID FROM POStatus WHERE STATUSNAME IN ('Closed', 'Canceled', 'Rejected', 'Items Received')");
		done.add(-1L);
		return new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), done.toArray(new Long[0]), 9);
	}

	// ---------------------------------------------------------------- order details

	/** The order with its items. */
	public DataObject getPODataObject(Long poID) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		sq.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, 1));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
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
		sq.addJoin(new Join("PurchaseOrder", "Purchase_ApprovalLevel", new String[] {"PURCHASEORDERID"}, new String[] {"EntityID"}, 1));
		sq.addJoin(new Join("Purchase_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"}, 1));
		sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[] {"id"}, new String[] {"approval_level_id"}, 1));
		sq.addJoin(new Join("PurchaseOrder", "PurchaseOrderItem", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, 1));
		sq.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", new String[] {"PURCHASEORDERITEMID"}, new String[] {"PURCHASEORDERITEMID"}, 1));
		for (String table : new String[] {"PurchaseOrder", "Purchase_ApprovalLevel", "ApprovalLevel", "ApprovalDetails", "PurchaseOrderItem", "PurchaseLot"})
		{
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
		return DataAccessUtil.getInstance().get(sq);
	}

	/** Values of the order for mail templates ($POID, $PONAME, $STATUS, $VENDOR, $TOTALPRICE). */
	public Map<String, Object> getPurchaseOrderDetails(Long poID)
	{
		Map<String, Object> details = new HashMap<>();
		for (Object[] row : CoreDB.rows("SELECT p.POCUSTOMID, p.PONAME, s.STATUSNAME, v.NAME, p.TOTALPRICE FROM PurchaseOrder p LEFT JOIN POStatus s ON s.STATUSID = p.STATUSID LEFT JOIN VendorDefinition v ON v.VENDORID = p.VENDORID WHERE p.PURCHASEORDERID = ?", poID))
		{
			details.put("POID", row[0] != null ? row[0] : poID);
			details.put("PONAME", row[1]);
			details.put("STATUS", row[2]);
			details.put("VENDOR", row[3]);
			details.put("TOTALPRICE", row[4] == null ? "" : format(((Number) row[4]).doubleValue(), 2, 2));
		}
		return details;
	}

	/** Puts the order, its items and its approvers on the request (approverId: the approver viewing it). */
	public void setPODetails(HttpServletRequest request, String poID, Object unused, String mode, Long approverId) throws Exception
	{
		Long id = Long.valueOf(poID);
		request.setAttribute("poDetails", getPurchaseOrderDetails(id));
		request.setAttribute("poItems", CoreDB.rows("SELECT ITEMNAME, QUANTITYORDERED, PRICE FROM PurchaseOrderItem WHERE PURCHASEORDERID = ? ORDER BY PURCHASEORDERITEMID", id));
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
		Object[] approval = approval(poID, level, approverID, oboApproverID);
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
			result.put("errorcode", 60007);
		}
		return result;
	}

	/** The approval (APPROVALID, STATUSID) of the approver at the order's level, or null. */
	private Object[] approval(Long poID, Long level, Long approverID, Long oboApproverID)
	{
		List<Object[]> rows = CoreDB.rows("SELECT d.APPROVALID, d.STATUSID FROM Purchase_ApprovalLevel p JOIN ApprovalLevel l ON l.id = p.LevelID JOIN ApprovalDetails d ON d.approval_level_id = l.id"
			+ " WHERE p.EntityID = ? AND (CAST(? AS INTEGER) IS NULL OR l.level = ?) AND d.APPROVERID = ? AND (CAST(? AS BIGINT) IS NULL OR d.OBO_APPROVERID = ?) AND d.ISDELETED IS NOT TRUE ORDER BY l.level",
			poID, level == null ? null : level.intValue(), level == null ? null : level.intValue(), approverID, oboApproverID, oboApproverID);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Long getApprovalId(Long poID, Long approverID, Long oboApproverID)
	{
		Object[] approval = approval(poID, null, approverID, oboApproverID);
		return approval == null ? null : ((Number) approval[0]).longValue();
	}

	/** The owner of an order approves it only when the purchase settings allow it (POOwnerAsApprover). */
	public boolean canApprovePO(String poID, Long approverID)
	{
		Long owner = CoreDB.longValue("SELECT OWNERID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", Long.valueOf(poID));
		return !approverID.equals(owner) || "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("POOwnerAsApprover", "Purchase", "false"));
	}

	public Boolean isPurchaseApprovalCommentMandatory()
	{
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
			Object[] approval = approvalID != null ? new Object[] {approvalID} : approval(poID, level, userID, null);
			if (approval == null)
			{
				throw new Exception("The user " + userID + " is no approver of the purchase order " + poID);
			}
			String comments = request == null ? null : request.getParameter("description");
			CoreDB.update("UPDATE ApprovalDetails SET STATUSID = ?, COMMENTS = ?, action_on = ? WHERE APPROVALID = ?", getNewPOApprovalStatusID("Rejected".equals(status) ? "Denied" : "Approved"), comments, System.currentTimeMillis(), ((Number) approval[0]).longValue());
			Long pending = CoreDB.longValue("SELECT COUNT(*) FROM Purchase_ApprovalLevel p JOIN ApprovalLevel l ON l.id = p.LevelID JOIN ApprovalDetails d ON d.approval_level_id = l.id"
				+ " WHERE p.EntityID = ? AND d.ISDELETED IS NOT TRUE AND d.STATUSID <> ?", poID, getNewPOApprovalStatusID("Approved"));
			if ("Approved".equals(status) && pending > 0)
			{
				newStatus = "Pending Approval";
			}
		}
		CoreDB.update("UPDATE PurchaseOrder SET STATUSID = ? WHERE PURCHASEORDERID = ?", getPOStatusID(newStatus), poID);
		logger.log(Level.INFO, "Purchase order {0} is now {1}", new Object[] {poID, newStatus});
	}

	// ---------------------------------------------------------------- users and texts

	public String getUserMailID(String userID)
	{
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
		List<Object[]> items = CoreDB.rows("SELECT i.QUANTITYORDERED, COALESCE(SUM(l.QUANTITYRECEIVED), 0) FROM PurchaseOrderItem i LEFT JOIN PurchaseLot l ON l.PURCHASEORDERITEMID = i.PURCHASEORDERITEMID WHERE i.PURCHASEORDERID = ? GROUP BY i.PURCHASEORDERITEMID, i.QUANTITYORDERED", poID);
		int full = 0;
		double received = 0;
		for (Object[] item : items)
		{
			received += ((Number) item[1]).doubleValue();
			full += ((Number) item[1]).doubleValue() >= ((Number) item[0]).doubleValue() ? 1 : 0;
		}
		return items.isEmpty() || received == 0 ? 0 : full == items.size() ? 2 : 1;
	}

	/** The price each named product was last ordered at from the vendor: {name: price}. */
	public JSONObject getProductEstimatedCost(String vendorID, JSONArray productNames)
	{
		JSONObject costs = new JSONObject();
		for (int i = 0; i < productNames.length(); i++)
		{
			Object price = CoreDB.value("SELECT i.PRICE FROM PurchaseOrderItem i JOIN PurchaseOrder p ON p.PURCHASEORDERID = i.PURCHASEORDERID WHERE i.ITEMNAME = ? AND p.VENDORID = ? ORDER BY i.PURCHASEORDERITEMID DESC LIMIT 1", productNames.getString(i), Long.valueOf(vendorID));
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
			approvers.put(((Number) approver).longValue(), ServiceDeskUtil.getInstance().getUserName(approver));
		}
		request.setAttribute("approvers", approvers);
	}

	/** The multi-site edition's account check of a request form; the single-site edition has no accounts, so it always passes. */
	public boolean validatePurchaseRequestFormObjForMSP(HttpServletRequest request, PurchaseRequestForm form)
	{
		return !ServiceDeskUtil.isMSPLicense();
	}

	/** Whether the user approves in place of an approver of the request's level (a backup approver, BackupApprover). */
	public boolean isConfiguredAsBackupApprover(Long entityID, Long approvalLevel, Long userID, boolean isPurchaseOrder)
	{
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
		for (Object[] row : CoreDB.rows("SELECT CCID, NAME FROM PurchaseCostCenter WHERE (SITEID IS NULL OR SITEID = ?) AND (CAST(? AS VARCHAR) IS NULL OR LOWER(NAME) LIKE LOWER(?)) ORDER BY NAME LIMIT ? OFFSET ?",
			siteID, searchText, "%" + searchText + "%", limit == null ? Integer.MAX_VALUE : limit, limit == null ? 0 : pagesToSkip * limit))
		{
			costCenters.put(String.valueOf(row[0]), (String) row[1]);
		}
		return costCenters;
	}

	// ---------------------------------------------------------------- mail

	/** The mail text as sent: the editor's line breaks as HTML breaks. */
	public String getModifiedContent(String content)
	{
		return content == null ? "" : content.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	/**
	 * Mails the order to the addresses with the content above its print preview (the template
	 * file, when present, with $POID, $PONAME, $STATUS, $VENDOR and $TOTALPRICE filled) and the
	 * attachments; the message id, or null when no mail server is configured.
	 */
	public String sendMail(String to, String subject, String content, String templatePath, String poID, Long userID, ArrayList<Long> attachmentIds, HttpServletRequest request, String cc) throws ServiceDeskException
	{
		try
		{
			String body = content;
			java.io.File template = new java.io.File(templatePath);
			if (template.isFile())
			{
				String preview = new String(java.nio.file.Files.readAllBytes(template.toPath()), java.nio.charset.StandardCharsets.UTF_8);
				for (Map.Entry<String, Object> detail : getPurchaseOrderDetails(Long.valueOf(poID)).entrySet())
				{
					preview = preview.replace("$" + detail.getKey(), detail.getValue() == null ? "" : String.valueOf(detail.getValue()));
				}
				body = body + "<br>" + preview;
			}
			List<String> names = new ArrayList<>();
			List<java.io.ByteArrayOutputStream> files = new ArrayList<>();
			for (Long attachment : attachmentIds)
			{
				for (Object[] row : CoreDB.rows("SELECT ATTACHMENTNAME, ATTACHMENTPATH FROM Attachments WHERE ATTACHMENTID = ?", attachment))
				{
					java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
					file.write(java.nio.file.Files.readAllBytes(new java.io.File(String.valueOf(row[1])).toPath()));
					names.add(String.valueOf(row[0]));
					files.add(file);
				}
			}
			return NotificationFactory.getInstance().sendMailNotification(null, to, subject, body, cc, null, "text/html", names, files, null, null, null, null, null, false);
		}
		catch (Exception ex)
		{
			ServiceDeskException error = new ServiceDeskException("The purchase order " + poID + " could not be mailed: " + ex.getMessage(), ex);
			error.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode(ex instanceof javax.mail.internet.AddressException ? "ER_WRONGLY_FORMATTED_ADDRESS" : "ER_OUTGOING_MAILSERVER_NAME"));
			throw error;
		}
	}
}
