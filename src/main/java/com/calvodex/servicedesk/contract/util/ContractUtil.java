/*
 * Manages maintenance contracts kept in MaintenanceContract and its linked tables, through CoreDB
 * SQL calls and DataAccessUtil queries. addContract and updateContract both go through
 * saveContract, which checks the form, derives the status, price and notification settings, and
 * writes the contract row. It then rewrites the contract's assets, notification days and parent
 * link, and setContractFormValues loads the saved contract back onto the request. The sub-contract
 * helpers read and write SubContract, picking candidates by main flag, status, vendor and existing
 * links, and renewal links live in ContractRenewal. The query builders return SelectQuery objects
 * for the caller to run, and the class keeps no mutable state.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contracts (MaintenanceContract): adding and updating them from the contract form, their assets
 * (ContractDetails), notification days (ContractNotificationSettings), sub contracts (SubContract),
 * renewals (ContractRenewal), statuses and categories, and the queries of the contract list views.
 * A contract stays "main" until it has been renewed and has expired.
 */
public class ContractUtil
{
	private static final Logger logger = Logger.getLogger(ContractUtil.class.getName());

	/**
	 * The one shared instance; the class holds only constants, so callers may share it.
	 */
	private static final ContractUtil INSTANCE = new ContractUtil();

	/**
	 * Milliseconds in one day, 86,400,000, used to stretch the end date to the day's last
	 * millisecond.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static ContractUtil getInstance()
	{
		return INSTANCE;
	}

	// ---------------------------------------------------------------- add and update

	/** Adds the contract of the form (also a renewal of oldContractID); the forward name. */
	public String addContract(ContractDefForm f, HttpServletRequest request, String from) throws Exception
	{
		// Null means saveContract has already queued a failure message, so no renewal link or
		// success message is written.
		Long contractID = saveContract(null, f, request);
		if (contractID == null)
		{
			return "success";
		}
		// A renewal is recorded only in "renewedCO" mode with a non-empty old id, linking the old
		// contract to the id just inserted.
		if ("renewedCO".equals(f.getContractMode()) && f.getOldContractID() != null && !f.getOldContractID().isEmpty())
		{
			CoreDB.update("INSERT INTO ContractRenewal (OLDCONTRACTID, NEWCONTRACTID) VALUES (?, ?)", Long.valueOf(f.getOldContractID()), contractID);
		}
		ServiceDeskUtil.addSuccessMessage(request, getBundle(request).getString("sdp.contract.conAct.addSuccess"));
		// The forward depends on whether the new contract can be read back; setContractFormValues
		// also fills the request for the view.
		return setContractFormValues(contractID, request, null) ? "viewContract" : "contractListView";
	}

	/** Updates the contract of the form (its contractID); the forward name. */
	public String updateContract(ContractDefForm f, HttpServletRequest request, String from) throws Exception
	{
		// Long.valueOf throws NumberFormatException for a non-numeric id, before any lookup.
		Long contractID = Long.valueOf(f.getContractID());
		// The existence check comes first so an unknown id gets a failure message that ends with
		// the id, instead of a blind UPDATE.
		if (getContractDetails(contractID) == null)
		{
			ServiceDeskUtil.addFailureMessage(request, getBundle(request).getString("sdp.contract.conAct.retriveFailure") + contractID, true);
			return "contractListView";
		}
		if (saveContract(contractID, f, request) == null)
		{
			return "success";
		}
		ServiceDeskUtil.addSuccessMessage(request, getBundle(request).getString("sdp.contract.conAct.updateSuccess"));
		setContractFormValues(contractID, request, null);
		return "viewContract";
	}

	/**
	 * Checks the form and writes the contract with its assets, notification days and parent; the
	 * contract's id, or null after a failure message when a mandatory value is missing or wrong.
	 */
	private Long saveContract(Long contractID, ContractDefForm f, HttpServletRequest request) throws Exception
	{
		ResourceBundle bundle = getBundle(request);
		// Both dates are parsed in yyyy-MM-dd form; the negative checks below treat a negative
		// result as invalid.
		long fromDate = DateTime.dateInLong(f.getFromDate(), "yyyy-MM-dd");
		long toDate = DateTime.dateInLong(f.getToDate(), "yyyy-MM-dd");
		String error = null;
		// The first failing rule wins, in the order name, vendor, category, dates, so only one
		// message is shown; "0" counts as no vendor or category.
		if (f.getContractName() == null || f.getContractName().trim().isEmpty())
		{
			error = "sdp.contract.conAct.nameRequired";
		}
		else if (f.getVendorID() == null || f.getVendorID().isEmpty() || "0".equals(f.getVendorID()))
		{
			error = "sdp.contract.conAct.vendorRequired";
		}
		else if (f.getCategoryID() == null || f.getCategoryID().isEmpty() || "0".equals(f.getCategoryID()))
		{
			error = "sdp.contract.conAct.categoryRequired";
		}
		else if (fromDate < 0 || toDate < 0 || toDate < fromDate)
		{
			error = "sdp.contract.conAct.invalidDates";
		}
		if (error != null)
		{
			ServiceDeskUtil.addFailureMessage(request, bundle.getString(error), true);
			return null;
		}
		// The end date counts as a whole day.
		toDate = toDate + DAY - 1;
		long now = System.currentTimeMillis();
		// For example, fromDate one day after now gives "Yet to be Active", an end of day already
		// past gives "Expired", and otherwise "Active".
		Long statusID = getStatusID(fromDate > now ? "Yet to be Active" : toDate <= now ? "Expired" : "Active");
		Long categoryID = Long.valueOf(f.getCategoryID());
		// Commas are stripped before parsing, so "1,250.50" is stored as 1250.5, and an empty
		// price is stored as 0.
		Double price = f.getTotalPrice() == null || f.getTotalPrice().isEmpty() ? 0D : Double.valueOf(f.getTotalPrice().replace(",", ""));
		String[] notifyTo = f.getNotifyTo();
		// Only the first notifyTo entry is used, and only when the notify checkbox is "on";
		// otherwise no user is escalated to.
		Long escalateTo = "on".equals(f.getCheckboxNotify()) && notifyTo != null && notifyTo.length > 0 && !notifyTo[0].isEmpty() ? Long.valueOf(notifyTo[0]) : null;
		List<Long> days = new ArrayList<>();
		// Notification days are collected only when there is a user to escalate to.
		if (escalateTo != null && f.getNotifyBefore() != null)
		{
			for (String day : f.getNotifyBefore())
			{
				// Blank entries are skipped and duplicates dropped, so "7", "7 ", "30" give [7,
				// 30]; a non-numeric day throws NumberFormatException.
				if (day != null && !day.trim().isEmpty() && !days.contains(Long.valueOf(day.trim())))
				{
					days.add(Long.valueOf(day.trim()));
				}
			}
		}
		// The longest lead time is notified first; ContractNotification moves on to the next one.
		days.sort((a, b) -> Long.compare(b, a));
		// ESCALATEBEFORE is in seconds from the largest day: days [30, 7] give 30 * 86,400 =
		// 2,592,000; no days give 0.
		long escalateBefore = days.isEmpty() ? 0 : days.get(0) * 24 * 60 * 60;
		// The value order must match the column order of both the INSERT and the UPDATE statements
		// below.
		Object[] values = {f.getContractName().trim(), f.getCustContractID(), Long.valueOf(f.getVendorID()), categoryID, statusID, fromDate, toDate, price, f.getSupportDetails(), f.getComments(), escalateTo, escalateBefore, f.getNotifyMailIds(), "on".equals(f.getRenewCheckbox())};
		if (contractID == null)
		{
			// The creator, creation time and helpdesk are appended in the order of the last three
			// INSERT columns.
			Object[] insert = Arrays.copyOf(values, values.length + 3);
			insert[values.length] = ServiceDeskUtil.getInstance().getUserId();
			insert[values.length + 1] = now;
			insert[values.length + 2] = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
			contractID = CoreDB.insert("INSERT INTO MaintenanceContract (CONTRACTNAME, CUSTOMCONTRACTID, MAINTENANCEVENDOR, CATEGORYID, STATUSID, FROMDATE, TODATE, TOTALPRICE, SUPPORT, COMMENTS, ESCALATETOID, ESCALATEBEFORE, NOTIFYMAILIDS, ISRENEWED, CREATEDBY, CREATEDDATE, HELPDESKID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING CONTRACTID", insert);
			// Each new contract gets its Contract_Fields row here, which is where its user-defined
			// field values are stored; the update path adds none.
			CoreDB.update("INSERT INTO Contract_Fields (CONTRACTID) VALUES (?)", contractID);
		}
		else
		{
			Object[] update = Arrays.copyOf(values, values.length + 1);
			update[values.length] = contractID;
			// Every update sets ISESCALATED back to FALSE and appends the contract id for the
			// WHERE placeholder.
			CoreDB.update("UPDATE MaintenanceContract SET CONTRACTNAME = ?, CUSTOMCONTRACTID = ?, MAINTENANCEVENDOR = ?, CATEGORYID = ?, STATUSID = ?, FROMDATE = ?, TODATE = ?, TOTALPRICE = ?, SUPPORT = ?, COMMENTS = ?, ESCALATETOID = ?, ESCALATEBEFORE = ?, NOTIFYMAILIDS = ?, ISRENEWED = ?, ISESCALATED = FALSE WHERE CONTRACTID = ?", update);
			// Assets, notification days and the link to a parent are deleted here and rebuilt from
			// the form below; links where this contract is the parent stay.
			CoreDB.update("DELETE FROM ContractDetails WHERE CONTRACTID = ?", contractID);
			CoreDB.update("DELETE FROM ContractNotificationSettings WHERE CONTRACTID = ?", contractID);
			CoreDB.update("DELETE FROM SubContract WHERE CHILDCONTRACTID = ?", contractID);
		}
		if (f.getSelectedAssets() != null)
		{
			for (String asset : f.getSelectedAssets())
			{
				if (asset != null && !asset.isEmpty())
				{
					// An unknown asset throws here, so later assets, notification days, the parent
					// link and field values are not written.
					validateAssetAssociation(Long.valueOf(asset));
					CoreDB.update("INSERT INTO ContractDetails (CONTRACTID, RESOURCEID) VALUES (?, ?)", contractID, Long.valueOf(asset));
				}
			}
		}
		for (Long day : days)
		{
			// Each day starts unsent, in descending order.
			CoreDB.update("INSERT INTO ContractNotificationSettings (CONTRACTID, DAYS, ISSENT) VALUES (?, ?, FALSE)", contractID, day);
		}
		if (f.getParentID() != null && !f.getParentID().isEmpty() && !"0".equals(f.getParentID()))
		{
			// The contract is linked as the only child in this call.
			addAsSubContract(Long.valueOf(f.getParentID()), new String[] {contractID.toString()});
		}
		Vector<Hashtable<String, Object>> udfs = ServiceDeskUtil.getInstance().getUserDefinedFields("Contract_Fields");
		if (!udfs.isEmpty())
		{
			// Each user-defined column's value is read from the request parameter of the same name
			// and put on the form before all are stored at once.
			for (Hashtable<String, Object> udf : udfs)
			{
				String column = String.valueOf(udf.get("COLUMNNAME"));
				f.setUdf(column, request.getParameter(column));
			}
			ServiceDeskUtil.getInstance().setUDFColumValues("Contract_Fields", udfs, contractID, f);
		}
		logger.log(Level.INFO, "Contract {0} saved", contractID);
		return contractID;
	}

	/** Puts the contract, its assets, notification days, parent and children on the request; false when it does not exist. */
	public boolean setContractFormValues(Long contractID, HttpServletRequest request, Vector udfVector) throws Exception
	{
		Row row = getContractDetails(contractID);
		if (row == null)
		{
			return false;
		}
		HashMap<String, Object> details = new HashMap<>();
		// Every column of the row is copied under its column name, so the view reads the same keys
		// as the table.
		for (Object column : row.getColumns())
		{
			details.put(String.valueOf(column), row.get(String.valueOf(column)));
		}
		details.put("STATUSNAME", CoreDB.value("SELECT STATUSNAME FROM ContractStatus WHERE STATUSID = ?", row.get("STATUSID")));
		details.put("VENDORNAME", CoreDB.value("SELECT NAME FROM VendorDefinition WHERE VENDORID = ?", row.get("MAINTENANCEVENDOR")));
		details.put("CATEGORYNAME", getContractCategoryName((Long) row.get("CATEGORYID")));
		request.setAttribute("contractDetails", details);
		request.setAttribute("contractID", contractID);
		LinkedHashMap<Long, String> assets = new LinkedHashMap<>();
		// Assets are sorted by name, and the LinkedHashMap keeps that order.
		for (Object[] asset : CoreDB.rows("SELECT r.RESOURCEID, r.RESOURCENAME FROM ContractDetails cd JOIN Resources r ON r.RESOURCEID = cd.RESOURCEID WHERE cd.CONTRACTID = ? ORDER BY r.RESOURCENAME", contractID))
		{
			assets.put(((Number) asset[0]).longValue(), (String) asset[1]);
		}
		request.setAttribute("assetList", assets);
		// Days are listed in descending order, the same order saveContract writes them in.
		request.setAttribute("notifyBeforeDays", CoreDB.column("SELECT DAYS FROM ContractNotificationSettings WHERE CONTRACTID = ? ORDER BY DAYS DESC", contractID));
		request.setAttribute("parentID", CoreDB.value("SELECT PARENTCONTRACTID FROM SubContract WHERE CHILDCONTRACTID = ?", contractID));
		request.setAttribute("childContracts", CoreDB.column("SELECT CHILDCONTRACTID FROM SubContract WHERE PARENTCONTRACTID = ? ORDER BY CHILDCONTRACTID", contractID));
		// User-defined values are loaded only when the caller passes a non-empty field list.
		if (udfVector != null && !udfVector.isEmpty())
		{
			request.setAttribute("UDFProp", ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields", contractID.toString()));
		}
		return true;
	}

	/** The MaintenanceContract row, or null. */
	public Row getContractDetails(Long contractID) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL));
		// The first matching row is returned, or null when no MaintenanceContract row matched.
		return dataObject.containsTable("MaintenanceContract") ? dataObject.getFirstRow("MaintenanceContract") : null;
	}

	/** Contracts with their assets (ContractDetails) matching the criteria. */
	public SelectQueryImpl getMCSelectQuery(Criteria criteria)
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		// The LEFT JOIN keeps contracts with no assets, and a contract with several assets yields
		// one row per asset.
		sq.addJoin(new Join("MaintenanceContract", "ContractDetails", new String[] {"CONTRACTID"}, new String[] {"CONTRACTID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		sq.addSelectColumn(Column.getColumn("ContractDetails", "*"));
		sq.setCriteria(criteria);
		return sq;
	}

	/** An asset may join a contract when it exists. */
	public void validateAssetAssociation(Long assetID) throws Exception
	{
		// Only existence in Resources is checked; the asset may already belong to other contracts.
		if (CoreDB.value("SELECT RESOURCEID FROM Resources WHERE RESOURCEID = ?", assetID) == null)
		{
			throw new Exception("The asset " + assetID + " does not exist.");
		}
	}

	/**
	 * Removes only the listed assets from the contract; a null or empty list does nothing.
	 */
	public void removeSelectedAssets(Long contractID, String[] assetIDs)
	{
		if (assetIDs != null && assetIDs.length > 0)
		{
			// The parameters are the contract id followed by the asset ids, matching the order of
			// the placeholders; ["5", "9"] gives [contractID, 5, 9].
			CoreDB.update("DELETE FROM ContractDetails WHERE CONTRACTID = ? AND RESOURCEID IN (" + CoreDB.marks(assetIDs.length) + ")", prepend(contractID, toLongs(assetIDs)));
		}
	}

	// ---------------------------------------------------------------- statuses, categories, users

	public Long getStatusID(String statusName)
	{
		return CoreDB.longValue("SELECT STATUSID FROM ContractStatus WHERE STATUSNAME = ?", statusName);
	}

	/**
	 * Every status keyed by id, ordered by id because of the TreeMap.
	 */
	public TreeMap<Long, String> getAllContractStatus()
	{
		TreeMap<Long, String> statuses = new TreeMap<>();
		for (Object[] row : CoreDB.rows("SELECT STATUSID, STATUSNAME FROM ContractStatus"))
		{
			statuses.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return statuses;
	}

	/**
	 * IS NOT TRUE keeps categories whose ISDELETED is FALSE or NULL.
	 */
	public HashMap<Long, String> getAllActiveCategory()
	{
		HashMap<Long, String> categories = new HashMap<>();
		for (Object[] row : CoreDB.rows("SELECT CATEGORYID, CATEGORYNAME FROM ContractCategory WHERE ISDELETED IS NOT TRUE"))
		{
			categories.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return categories;
	}

	/** Names of all categories. */
	public ArrayList<String> getAllCategory()
	{
		// Deleted categories are included here, unlike getAllActiveCategory.
		return new ArrayList<>(CoreDB.<String>column("SELECT CATEGORYNAME FROM ContractCategory ORDER BY CATEGORYNAME"));
	}

	public String getContractCategoryName(Long categoryID)
	{
		return CoreDB.value("SELECT CATEGORYNAME FROM ContractCategory WHERE CATEGORYID = ?", categoryID);
	}

	/** The user notified of the contract's expiry: id to name; empty when none. */
	public Hashtable<Long, String> getNotifyUsers(Long userID)
	{
		Hashtable<Long, String> users = new Hashtable<>();
		if (userID != null)
		{
			String name = CoreDB.value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userID);
			if (name != null)
			{
				users.put(userID, name);
			}
		}
		return users;
	}

	public String getNotificationMailIds(Long contractID)
	{
		return CoreDB.value("SELECT NOTIFYMAILIDS FROM MaintenanceContract WHERE CONTRACTID = ?", contractID);
	}

	// ---------------------------------------------------------------- parents, children, renewals

	/** Contracts that may be the parent of the contract (of the vendor, when given): id to name. */
	public HashMap<Long, String> getParentContracts(Long contractID, Long vendorID)
	{
		HashMap<Long, String> parents = new HashMap<>();
		// Each optional filter is passed twice: a null id makes its CAST test true and turns the
		// filter off. Candidates are main, not expired and not already a child.
		for (Object[] row : CoreDB.rows("SELECT mc.CONTRACTID, mc.CONTRACTNAME FROM MaintenanceContract mc JOIN ContractStatus cs ON cs.STATUSID = mc.STATUSID WHERE mc.ISMAINCONTRACT = TRUE AND cs.STATUSNAME <> 'Expired' AND mc.CONTRACTID NOT IN (SELECT CHILDCONTRACTID FROM SubContract) AND (CAST(? AS BIGINT) IS NULL OR mc.CONTRACTID <> ?) AND (CAST(? AS BIGINT) IS NULL OR mc.MAINTENANCEVENDOR = ?)", contractID, contractID, vendorID, vendorID))
		{
			parents.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return parents;
	}

	public HashMap<Long, String> getParentContracts()
	{
		// With no filters every eligible parent is returned, whatever its vendor.
		return getParentContracts(null, null);
	}

	/** The vendor of the contract. */
	public Long getParentVendor(Long contractID)
	{
		return CoreDB.longValue("SELECT MAINTENANCEVENDOR FROM MaintenanceContract WHERE CONTRACTID = ?", contractID);
	}

	public boolean isMainContract(Long contractID)
	{
		return Boolean.TRUE.equals(CoreDB.value("SELECT ISMAINCONTRACT FROM MaintenanceContract WHERE CONTRACTID = ?", contractID));
	}

	/** A main, unexpired contract that is no one's child may take children. */
	public boolean isEligibletoParent(Long parentID)
	{
		// The whole candidate list is fetched to test a single id.
		return getParentContracts(null, null).containsKey(parentID);
	}

	/** The contracts of the list that may become children of the parent: main, of its vendor, neither a child nor the parent. */
	public DataObject eligibleToBecomeChild(Long parentID, String[] childIDs) throws Exception
	{
		// The base filter is the given ids; each one must parse as a number.
		Criteria criteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), toLongs(childIDs), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), parentID, QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true, QueryConstants.EQUAL));
		// Children must share the parent's vendor.
		criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "MAINTENANCEVENDOR"), getParentVendor(parentID), QueryConstants.EQUAL));
		List<Long> children = CoreDB.column("SELECT CHILDCONTRACTID FROM SubContract");
		// The NOT_IN filter is added only when SubContract has rows, so no empty list is built.
		if (!children.isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), children.toArray(new Long[0]), QueryConstants.NOT_IN));
		}
		return DataAccessUtil.getInstance().get("MaintenanceContract", criteria);
	}

	/** Whether one of the contracts already has children. */
	public boolean isAlreadyParent(String[] contractIDs)
	{
		// True when at least one of the ids appears as a parent in SubContract.
		return CoreDB.value("SELECT PARENTCONTRACTID FROM SubContract WHERE PARENTCONTRACTID IN (" + CoreDB.marks(contractIDs.length) + ")", (Object[]) toLongs(contractIDs)) != null;
	}

	public void addAsSubContract(Long parentID, String[] childIDs)
	{
		// One SubContract row per child, in the given order, with no check for an existing link.
		for (Long child : toLongs(childIDs))
		{
			CoreDB.update("INSERT INTO SubContract (PARENTCONTRACTID, CHILDCONTRACTID) VALUES (?, ?)", parentID, child);
		}
	}

	/** Children of the contract, or null when it has none. */
	public Long[] getChildContractIDs(Long contractID)
	{
		List<Long> children = CoreDB.column("SELECT CHILDCONTRACTID FROM SubContract WHERE PARENTCONTRACTID = ?", contractID);
		// Callers get null, not an empty array, when there are no children, so they must check for
		// null before using the length.
		return children.isEmpty() ? null : children.toArray(new Long[0]);
	}

	/** A contract that has been renewed. */
	public boolean isOldContract(Long contractID)
	{
		// A contract is old when it appears as OLDCONTRACTID in any renewal.
		return CoreDB.value("SELECT NEWCONTRACTID FROM ContractRenewal WHERE OLDCONTRACTID = ?", contractID) != null;
	}

	/**
	 * Marks each given contract as no longer main, which keeps it out of the parent and child
	 * candidate lists.
	 */
	public void updateChildAsNonMain(Long[] childIDs)
	{
		CoreDB.update("UPDATE MaintenanceContract SET ISMAINCONTRACT = FALSE WHERE CONTRACTID IN (" + CoreDB.marks(childIDs.length) + ")", (Object[]) childIDs);
	}

	public void updateChildAsExpired(Long[] childIDs)
	{
		// The Expired status id comes first, matching the SET placeholder before the IN
		// placeholders.
		CoreDB.update("UPDATE MaintenanceContract SET STATUSID = ? WHERE CONTRACTID IN (" + CoreDB.marks(childIDs.length) + ")", prepend(getStatusID("Expired"), childIDs));
	}

	/** Sets the vendor of each given contract: objects of CONTRACTID and VENDORID. */
	public void updateChildContractVendor(JSONArray data)
	{
		// Each item is updated on its own; a missing key makes getLong throw, and earlier items
		// stay updated.
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject item = data.getJSONObject(i);
			CoreDB.update("UPDATE MaintenanceContract SET MAINTENANCEVENDOR = ? WHERE CONTRACTID = ?", item.getLong("VENDORID"), item.getLong("CONTRACTID"));
		}
	}

	// ---------------------------------------------------------------- list view queries

	/** The child contracts of the contract, with their status. */
	public SelectQuery getChildDetail(Long contractID)
	{
		SelectQuery sq = contractListQuery();
		// The INNER JOIN keeps only contracts listed as children of the given parent.
		sq.addJoin(new Join("MaintenanceContract", "SubContract", new String[] {"CONTRACTID"}, new String[] {"CHILDCONTRACTID"}, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), contractID, QueryConstants.EQUAL));
		return sq;
	}

	/** The contracts that renewed the contract or that it renewed. */
	public SelectQuery getRenewdDetail(Long contractID)
	{
		SelectQuery sq = contractListQuery();
		// Only direct renewals in either direction are found; a chain of renewals is not followed
		// past one step.
		List<Long> ids = CoreDB.column("SELECT NEWCONTRACTID FROM ContractRenewal WHERE OLDCONTRACTID = ? UNION SELECT OLDCONTRACTID FROM ContractRenewal WHERE NEWCONTRACTID = ?", contractID, contractID);
		// The extra -1 keeps the IN list non-empty when the contract has no renewals.
		ids.add(-1L);
		sq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), ids.toArray(new Long[0]), QueryConstants.IN));
		return sq;
	}

	/**
	 * The shared columns of the contract list views; the LEFT JOIN keeps a contract with no
	 * matching status, with a null STATUSNAME.
	 */
	private SelectQuery contractListQuery()
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		sq.addJoin(new Join("MaintenanceContract", "ContractStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "FROMDATE"));
		sq.addSelectColumn(Column.getColumn("MaintenanceContract", "TODATE"));
		sq.addSelectColumn(Column.getColumn("ContractStatus", "STATUSNAME"));
		return sq;
	}

	/**
	 * Assets to pick for a contract, of a product type or product and matching the search text.
	 * IsInContract is the contract id when the asset is already in the contract, and for a new
	 * contract the asset id when the asset is among its selected assets.
	 */
	public SelectQuery getContractAssets(Long productTypeID, Long productID, String searchString, Long contractID, Long[] selectedAssets)
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, Join.LEFT_JOIN));
		// The contract filter sits in the join condition, not in the WHERE, so assets outside the
		// contract still appear, with a null IsInContract.
		Criteria inContract = new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), Column.getColumn("Resources", "RESOURCEID"), QueryConstants.EQUAL);
		// A new contract has no id, so -1 is used and the join finds ContractDetails rows only for
		// a contract numbered -1.
		inContract = inContract.and(new Criteria(Column.getColumn("ContractDetails", "CONTRACTID"), contractID == null ? Long.valueOf(-1) : contractID, QueryConstants.EQUAL));
		sq.addJoin(new Join("Resources", "ContractDetails", inContract, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		// For a new contract with selected assets the flag comes from the SelectedAsset join
		// below; otherwise it comes from ContractDetails.
		Column isIn = contractID == null && selectedAssets != null ? Column.getColumn("SelectedAsset", "RESOURCEID") : Column.getColumn("ContractDetails", "CONTRACTID");
		isIn.setColumnAlias("IsInContract");
		sq.addSelectColumn(isIn);
		Criteria criteria = null;
		if (productTypeID != null)
		{
			criteria = and(criteria, new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), productTypeID, QueryConstants.EQUAL));
		}
		if (productID != null)
		{
			criteria = and(criteria, new Criteria(Column.getColumn("Resources", "COMPONENTID"), productID, QueryConstants.EQUAL));
		}
		if (searchString != null && !searchString.trim().isEmpty())
		{
			// The search text is trimmed and wrapped in * on both sides, so it matches anywhere in
			// the asset name.
			criteria = and(criteria, new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*" + searchString.trim() + "*", QueryConstants.LIKE, false));
		}
		if (contractID == null && selectedAssets != null)
		{
			Criteria selected = new Criteria(Column.getColumn("SelectedAsset", "RESOURCEID"), Column.getColumn("Resources", "RESOURCEID"), QueryConstants.EQUAL);
			// Resources is joined to itself under the alias SelectedAsset, restricted to the
			// selected ids, so SelectedAsset.RESOURCEID is non-null only for a selected asset.
			sq.addJoin(new Join("Resources", "Resources", "Resources", "SelectedAsset", selected.and(new Criteria(Column.getColumn("SelectedAsset", "RESOURCEID"), selectedAssets, QueryConstants.IN)), Join.LEFT_JOIN));
		}
		// The criteria stays null when no product type, product or search text is given.
		sq.setCriteria(criteria);
		return sq;
	}

	// ---------------------------------------------------------------- helpers

	private static Criteria and(Criteria criteria, Criteria next)
	{
		// The first non-null criterion starts the chain and each later one is ANDed to it.
		return criteria == null ? next : criteria.and(next);
	}

	private static Long[] toLongs(String[] ids)
	{
		// Each id is trimmed before parsing; a non-numeric id throws NumberFormatException.
		return Arrays.stream(ids).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
	}

	private static Object[] prepend(Object first, Object[] rest)
	{
		// For example, first 3 and rest [5, 9] give [3, 5, 9], with first in the slot of the
		// leading placeholder.
		Object[] all = new Object[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	private static ResourceBundle getBundle(HttpServletRequest request)
	{
		// Messages are looked up in the bundle chosen for this request.
		return ResourcesUtil.getInstance().getResourceBundle(request);
	}
}
