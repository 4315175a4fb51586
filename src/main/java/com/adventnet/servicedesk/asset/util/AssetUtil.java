/*
 * Singleton helpers that read and change asset data, mostly by running SQL through CoreDB or
 * criteria through ResourcesUtil. Site, user, department and message lookups are passed on to
 * ServiceDeskUtil. Ids arrive as Object and go through id() and ids(), so callers may hand over
 * Longs, other numbers, text, arrays or collections. Id-to-name maps come from idNames() in query
 * order, and pick lists are cut into pages by page(). rollback() is the shared way to undo a
 * failed asset transaction.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Questions about assets (Resources), their products (ComponentDefinition) and product types
 * (ComponentType), states, sites, owners, costs and workstations (SystemInfo).
 */
public class AssetUtil
{
	/** Whether this server is a remote scan server of a distributed setup. */
	public static boolean isRemote = false;

	/**
	 * The only instance, handed out by getInstance(); the class has no instance fields, so every
	 * caller shares it.
	 */
	private static final AssetUtil INSTANCE = new AssetUtil();

	/** Columns whose changes are not recorded in the asset history. */
	private static final List<String> NO_HISTORY_COLUMNS = Arrays.asList("LASTUPDATEDTIME", "LASTSCANNEDTIME", "RESOURCEID", "WORKSTATIONID", "PRODUCT_TYPE_LAST_MODIFIED_TIME", "BARCODEID");

	public static AssetUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Shorthand for the ServiceDeskUtil singleton that the site, user, department and message
	 * helpers delegate to.
	 */
	private static ServiceDeskUtil sd()
	{
		return ServiceDeskUtil.getInstance();
	}

	/**
	 * Turns an id given in any form into a Long. Null and Long pass through, and other numbers are
	 * cut to long (Integer 5 gives 5, Double 2.9 gives 2). Anything else is read as trimmed text,
	 * so " 42 " gives 42 and blank text gives null, while text that is not a number throws
	 * NumberFormatException.
	 */
	private static Long id(Object value)
	{
		if (value == null || value instanceof Long)
		{
			return (Long) value;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		String text = String.valueOf(value).trim();
		return text.isEmpty() ? null : Long.valueOf(text);
	}

	/**
	 * Accepts a collection, an Object array or one value, and maps each element through id(). A
	 * single value becomes a one-element array. Text such as "1,2" is not split here, unlike
	 * list(), so it fails in id().
	 */
	private static Long[] ids(Object values)
	{
		Collection<?> list = values instanceof Collection ? (Collection<?>) values : values instanceof Object[] ? Arrays.asList((Object[]) values) : Arrays.asList(values);
		return list.stream().map(AssetUtil::id).toArray(Long[]::new);
	}

	/**
	 * Reads the first column of each row as the id and the second as text into a LinkedHashMap, so
	 * the SQL's ORDER BY is kept. A repeated id keeps its last name, and a null name becomes the
	 * text "null".
	 */
	private static Map<Long, String> idNames(String sql, Object... params)
	{
		Map<Long, String> map = new LinkedHashMap<>();
		for (Object[] row : CoreDB.rows(sql, params))
		{
			map.put(id(row[0]), String.valueOf(row[1]));
		}
		return map;
	}

	// ---------------------------------------------------------------- messages

	public static void addFailureMessage(HttpServletRequest request, String message)
	{
		ServiceDeskUtil.addFailureMessage(request, message, true);
	}

	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
		ServiceDeskUtil.addSuccessMessage(request, message);
	}

	public static void handleException(int errorCode, HttpServletRequest request, Hashtable<?, ?> messages)
	{
		sd().handleException(errorCode, request, messages);
	}

	/**
	 * All asset code undoes a failed transaction through this one call, with a fixed message.
	 */
	public static void rollback()
	{
		ServiceDeskUtil.rollback("Rolling back the asset transaction failed.");
	}

	// ---------------------------------------------------------------- assets

	public String getAssetName(Object resourceId)
	{
		return CoreDB.value("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", id(resourceId));
	}

	public HashMap<Long, String> getAssetNames(Object resourceIds)
	{
		Long[] list = ids(resourceIds);
		// One bind parameter per id goes into the IN list; the result is copied into a HashMap, so
		// the query's order is not kept.
		return new HashMap<>(idNames("SELECT RESOURCEID, RESOURCENAME FROM Resources WHERE RESOURCEID IN (" + CoreDB.marks(list.length) + ")", (Object[]) list));
	}

	public Long getResourceSite(Object resourceId)
	{
		return CoreDB.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", id(resourceId));
	}

	/** Whether the user may see the asset: its site is one he may work in. */
	public boolean isUserAllowed(Long userId, Object resourceId)
	{
		// The asset's site, possibly null, goes to TechSiteMappingUtil unchanged; what a null site
		// allows is decided there.
		return TechSiteMappingUtil.getInstance().siteTechAccessibility(getResourceSite(resourceId), userId);
	}

	/** The asset this one is attached to (ResourceAssociation). */
	public Long getParentResourceID(Object resourceId)
	{
		// ResourceAssociation links a parent RESOURCEID to the attached ASSTTORESOURCEID, so this
		// lookup starts from the attached side; getResourceComponentCosts reads the link the other
		// way.
		return CoreDB.longValue("SELECT RESOURCEID FROM ResourceAssociation WHERE ASSTTORESOURCEID = ?", id(resourceId));
	}

	private String resourceType(Object resourceId)
	{
		// Follows the asset's product, product type and resource type with inner joins, so an
		// asset whose chain is broken gives null, which isAsset and isSoftware treat as false.
		return CoreDB.value("SELECT rt.TYPE FROM Resources r JOIN ComponentDefinition c ON c.COMPONENTID = r.COMPONENTID JOIN ComponentType ct ON ct.COMPONENTTYPEID = c.COMPONENTTYPEID JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE r.RESOURCEID = ?", id(resourceId));
	}

	public Boolean isAsset(Object resourceId)
	{
		// equalsIgnoreCase on a null type gives false, so this Boolean is never null.
		return "Asset".equalsIgnoreCase(resourceType(resourceId));
	}

	public boolean isSoftware(Object resourceId)
	{
		return "Software".equalsIgnoreCase(resourceType(resourceId));
	}

	public boolean isSWLicense(Object resourceId)
	{
		// COUNT(*) returns one row even when nothing matches, so no licence gives 0 and false.
		return CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE RESOURCEID = ?", id(resourceId)) > 0;
	}

	public boolean isWorkstation(Object resourceId)
	{
		// A resource counts as a workstation only when scans have stored a SystemInfo row under
		// its id.
		return CoreDB.longValue("SELECT COUNT(*) FROM SystemInfo WHERE WORKSTATIONID = ?", id(resourceId)) > 0;
	}

	/** Whether a product is of a component type (not an asset of its own). */
	public boolean isComponent(Object componentId)
	{
		return "Component".equalsIgnoreCase(productResourceType(componentId));
	}

	/** Whether a product's type is in the IT category. */
	public boolean isITResource(Object componentId)
	{
		// The joins are inner, so a type without a category gives null and false.
		return "IT".equalsIgnoreCase(CoreDB.value("SELECT rc.CATEGORY FROM ComponentDefinition c JOIN ComponentType ct ON ct.COMPONENTTYPEID = c.COMPONENTTYPEID JOIN ResourceCategory rc ON rc.RESOURCECATEGORYID = ct.RESOURCECATEGORYID WHERE c.COMPONENTID = ?", id(componentId)));
	}

	private String productResourceType(Object componentId)
	{
		return CoreDB.value("SELECT rt.TYPE FROM ComponentDefinition c JOIN ComponentType ct ON ct.COMPONENTTYPEID = c.COMPONENTTYPEID JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE c.COMPONENTID = ?", id(componentId));
	}

	/** Assets that are neither disposed nor expired. */
	public Criteria getRemovedAssetCriteria()
	{
		// The state ids are looked up by STATEDESC text on every call, and the criteria keeps rows
		// whose RESOURCESTATEID is NOT IN them.
		return new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), CoreDB.<Long>column("SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC IN ('Disposed', 'Expired')").toArray(new Long[0]), QueryConstants.NOT_IN);
	}

	public long getResourcesCountByState(String state)
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM Resources r JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE s.STATEDESC = ?", state);
	}

	/** Assets whose lease has ended. */
	public int getLeaseExpiredAssets()
	{
		// Each asset is counted once even with several leases, and it counts when any of its lease
		// rows has ended, even if a later lease is still running.
		return CoreDB.longValue("SELECT COUNT(DISTINCT RESOURCEID) FROM ResourceLease WHERE ENDTIME < ?", System.currentTimeMillis()).intValue();
	}

	/**
	 * Moves an asset to a state, recording the change in its state history and, as AssetApiUtil does,
	 * in its ownership history: the open ownership row ends, and a new one linked to the state
	 * change starts when the state keeps ownership and the asset has an owner.
	 */
	public void handleState(Long resourceId, Long stateId, Long userId, boolean releaseOwner, String comments) throws Exception
	{
		// One timestamp serves both the closing and the opening ownership rows, so they meet
		// without a gap.
		long now = System.currentTimeMillis();
		// The state is read before the update below, because the history row and the same-state
		// check both need the old value.
		Long previous = CoreDB.longValue("SELECT RESOURCESTATEID FROM Resources WHERE RESOURCEID = ?", resourceId);
		Object stateHistoryId = com.calvodex.sdpod.v3api.utils.AssetApiUtil.getInstance().populateAssetStateHistory(resourceId, stateId, previous, userId, comments);
		CoreDB.update("UPDATE Resources SET RESOURCESTATEID = ? WHERE RESOURCEID = ?", stateId, resourceId);
		// Dropping the owner comes before the history step; since the insert below copies from
		// ResourceOwner, a released asset gets no new ownership row.
		if (releaseOwner)
		{
			CoreDB.update("DELETE FROM ResourceOwner WHERE RESOURCEID = ?", resourceId);
		}
		// Moving to the same state still records a state history row but leaves the ownership
		// history as it is.
		if (stateId.equals(previous))
		{
			return;
		}
		// The lease flag of the open ownership row is carried over to the new one; with no open
		// row it is null and the new row is not leased.
		Boolean leased = (Boolean) CoreDB.value("SELECT ISLEASED FROM ResourceOwnerHistory WHERE RESOURCEID = ? AND ENDTIME IS NULL", resourceId);
		CoreDB.update("UPDATE ResourceOwnerHistory SET ENDTIME = ? WHERE RESOURCEID = ? AND ENDTIME IS NULL", now, resourceId);
		if (com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId))
		{
			// INSERT ... SELECT copies the current owner, so an asset with neither USERID nor
			// DEPTID gets no row. Example: an owned asset moved between two ownership states has
			// its open row ended at now and a new row started at now, tied to the new state
			// history id.
			CoreDB.update("INSERT INTO ResourceOwnerHistory (RESOURCEID, STATEHISTORYID, STARTTIME, ISLEASED, TASKUSERID, USERID, DEPTID, COMMENTS)"
					+ " SELECT RESOURCEID, ?, ?, ?, ?, USERID, DEPTID, ? FROM ResourceOwner WHERE RESOURCEID = ? AND (USERID IS NOT NULL OR DEPTID IS NOT NULL)",
					stateHistoryId, now, Boolean.TRUE.equals(leased), userId, comments, resourceId);
		}
	}

	/** Deletes assets with their attached rows. */
	public void deleteAssets(Object resourceIds) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids(resourceIds), QueryConstants.IN));
	}

	public void handleDeallocateSWLicense(Object resourceId)
	{
		// Frees the licence of every installation on the workstation by clearing LICENSEID; the
		// SoftwareInfo rows stay.
		CoreDB.update("UPDATE SoftwareInfo SET LICENSEID = NULL WHERE WORKSTATIONID = ?", id(resourceId));
	}

	/** Removes the software found installed on a workstation. */
	public void deleteInstalledSoftwares(Long workstationId)
	{
		CoreDB.update("DELETE FROM SoftwareInfo WHERE WORKSTATIONID = ?", workstationId);
	}

	/** Removes installations (SoftwareInfo rows) by id. */
	public void deleteInstalledCount(Collection<?> softwareInfoIds)
	{
		Long[] list = ids(softwareInfoIds);
		CoreDB.update("DELETE FROM SoftwareInfo WHERE SOFTWAREINFOID IN (" + CoreDB.marks(list.length) + ")", (Object[]) list);
	}

	/** Deletes rows whose column matches the values, in slices of 500 values. */
	public void splitDeleteQuery(String table, String column, Object[] values, int comparator, boolean caseSensitive) throws Exception
	{
		// Example: 1201 values give three deletes, of 500, 500 and 201 values, and an empty array
		// deletes nothing. Each slice is its own delete call, so if one fails, the earlier calls
		// have already run.
		for (int start = 0; start < values.length; start += 500)
		{
			Object[] slice = Arrays.copyOfRange(values, start, Math.min(values.length, start + 500));
			// comparator and caseSensitive go unchanged into the Criteria of every slice.
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, column), slice, comparator, caseSensitive));
		}
	}

	public DataObject getResourceCosts(Object resourceId) throws Exception
	{
		return ResourcesUtil.getInstance().get("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), id(resourceId), QueryConstants.EQUAL));
	}

	/** Costs of the components attached to the asset. */
	public DataObject getResourceComponentCosts(Object resourceId) throws Exception
	{
		// The ids of the attached assets come from ResourceAssociation, and their ResourceCost
		// rows are then fetched with one IN criteria; with no attached assets, the IN list is
		// empty.
		Long[] parts = CoreDB.<Long>column("SELECT ASSTTORESOURCEID FROM ResourceAssociation WHERE RESOURCEID = ?", id(resourceId)).toArray(new Long[0]);
		return ResourcesUtil.getInstance().get("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), parts, QueryConstants.IN));
	}

	public DataObject getResourceContracts(Object resourceId) throws Exception
	{
		return ResourcesUtil.getInstance().get("ContractDetails", new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), id(resourceId), QueryConstants.EQUAL));
	}

	public DataObject getResourceOwnerHistory(Object resourceId) throws Exception
	{
		return ResourcesUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), id(resourceId), QueryConstants.EQUAL));
	}

	public DataObject getSoftwareForWS(Object workstationId) throws Exception
	{
		return ResourcesUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), id(workstationId), QueryConstants.EQUAL));
	}

	/** Name, product, type, state and site of a workstation, put on the request. */
	public void setWSDetails(Long workstationId, HttpServletRequest request)
	{
		// The left joins keep the workstation row when its product, type or state is missing, and
		// those request attributes are then null.
		for (Object[] row : CoreDB.rows("SELECT r.RESOURCENAME, c.COMPONENTNAME, ct.COMPONENTTYPENAME, s.DISPLAYSTATE, r.SITEID FROM Resources r LEFT JOIN ComponentDefinition c ON c.COMPONENTID = r.COMPONENTID LEFT JOIN ComponentType ct ON ct.COMPONENTTYPEID = c.COMPONENTTYPEID LEFT JOIN ResourceState s ON s.RESOURCESTATEID = r.RESOURCESTATEID WHERE r.RESOURCEID = ?", workstationId))
		{
			request.setAttribute("wsName", row[0]);
			request.setAttribute("productName", row[1]);
			request.setAttribute("productType", row[2]);
			request.setAttribute("assetState", row[3]);
			// The site id is turned into a name through ServiceDeskUtil only when it is set.
			request.setAttribute("siteName", row[4] == null ? null : sd().getSiteName(row[4]));
		}
		// wsId is put on the request even when no Resources row was found.
		request.setAttribute("wsId", workstationId);
		// the inventory that the computer's scans stored
		for (Object[] row : CoreDB.rows("SELECT OSNAME, VERSION, SERVICEPACK FROM OsInfo WHERE WORKSTATIONID = ?", workstationId))
		{
			// OSNAME X, VERSION 10 and SERVICEPACK 2 give "X 10 SP 2"; parts that are null are
			// left out.
			request.setAttribute("operatingSystem", row[0] + (row[1] == null ? "" : " " + row[1]) + (row[2] == null ? "" : " SP " + row[2]));
		}
		for (Object[] row : CoreDB.rows("SELECT TOTALMEMORY, VIRTUALMEMORY FROM MemoryInfo WHERE WORKSTATIONID = ?", workstationId))
		{
			// The stored values are formatted as byte counts by convertByteIntoDisplayString.
			request.setAttribute("totalMemory", convertByteIntoDisplayString(row[0] == null ? null : ((Number) row[0]).longValue()));
			request.setAttribute("virtualMemory", convertByteIntoDisplayString(row[1] == null ? null : ((Number) row[1]).longValue()));
		}
		// CONCAT_WS skips null parts, so a card without an IP address still lists its name and MAC
		// address.
		request.setAttribute("networkAdapters", CoreDB.column("SELECT CONCAT_WS(' ', NICNAME, IPADDRESS, MACADDRESS) FROM NetworkInfo WHERE WORKSTATIONID = ? ORDER BY NICNAME", workstationId));
		request.setAttribute("processors", CoreDB.column("SELECT CPUNAME FROM ProcessorInfo WHERE WORKSTATIONID = ? ORDER BY CPUNAME", workstationId));
		request.setAttribute("monitors", CoreDB.column("SELECT CONCAT_WS(' ', MONITORTYPE, MAXRESOLUTION) FROM MonitorInfo WHERE WORKSTATIONID = ? ORDER BY MONITORTYPE", workstationId));
		request.setAttribute("installedSoftware", CoreDB.column("SELECT CONCAT_WS(' ', l.SOFTWARENAME, i.FILEVERSION) FROM SoftwareInfo i JOIN SoftwareList l ON l.SOFTWAREID = i.SOFTWAREID"
				+ " WHERE i.WORKSTATIONID = ? ORDER BY l.SOFTWARENAME", workstationId));
		// AUDITTIME is in milliseconds and is divided by 1000 for TO_TIMESTAMP. OPERATION 1 reads
		// as installed and any other value as uninstalled. Ordering by the history id as well
		// keeps entries with the same time in a fixed order.
		request.setAttribute("softwareHistory", CoreDB.column("SELECT CONCAT(l.SOFTWARENAME, CASE h.OPERATION WHEN 1 THEN ' installed ' ELSE ' uninstalled ' END,"
				+ " TO_CHAR(TO_TIMESTAMP(h.AUDITTIME / 1000), 'YYYY-MM-DD HH24:MI:SS')) FROM SwInfoHistory h JOIN SoftwareList l ON l.SOFTWAREID = h.SOFTWAREID"
				+ " WHERE h.WORKSTATIONID = ? ORDER BY h.AUDITTIME, h.SWINFOHISTORYID", workstationId));
	}

	/**
	 * The virtual machines of a host, from the rows of AssetSelectQueryUtil.getVMsData: the host is
	 * the workstation of its SystemInfo row, its machines the VMInfo rows naming it as HOSTID; each
	 * with its limits, its name (Resources under RESOURCES_VMS) and its OS (OsInfo).
	 */
	public List<Map<String, Object>> getVMDataForView(Object vmsData) throws Exception
	{
		List<Map<String, Object>> vms = new ArrayList<>();
		DataObject dobj = (DataObject) vmsData;
		// The first SystemInfo row is taken as the host; with no data or no such row, the list is
		// empty.
		Row host = dobj == null ? null : dobj.getRow("SystemInfo");
		if (host == null)
		{
			return vms;
		}
		java.util.Iterator<?> rows = dobj.getRows("VMInfo", new Criteria(Column.getColumn("VMInfo", "HOSTID"), host.get("WORKSTATIONID"), QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Map<String, Object> vm = new LinkedHashMap<>();
			// Every VMInfo column is copied under its own name. RESOURCENAME and OSNAME are then
			// added, looked up by the machine's WORKSTATIONID, and a missing row gives null for
			// them.
			for (Object column : row.getColumns())
			{
				vm.put(String.valueOf(column), row.get(String.valueOf(column)));
			}
			Row resource = dobj.getRow("RESOURCES_VMS", new Criteria(Column.getColumn("RESOURCES_VMS", "RESOURCEID"), row.get("WORKSTATIONID"), QueryConstants.EQUAL));
			vm.put("RESOURCENAME", resource == null ? null : resource.get("RESOURCENAME"));
			Row os = dobj.getRow("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), row.get("WORKSTATIONID"), QueryConstants.EQUAL));
			vm.put("OSNAME", os == null ? null : os.get("OSNAME"));
			vms.add(vm);
		}
		return vms;
	}

	/**
	 * Links a scanned workstation to the asset made from a purchase order and drops the duplicate:
	 * what the scans stored of the workstation (the rows of every table by its WORKSTATIONID) moves to the asset,
	 * which takes the workstation's name, so that the next scan of it finds the asset.
	 */
	public void reconcile(Long scannedId, Long purchasedId, String type) throws Exception
	{
		// The name is copied first because it is read from the scanned row, which the last step
		// deletes.
		CoreDB.update("UPDATE Resources SET RESOURCENAME = s.RESOURCENAME FROM Resources s WHERE Resources.RESOURCEID = ? AND s.RESOURCEID = ?", purchasedId, scannedId);
		// The tables are found in information_schema by their workstationid column, so every such
		// table of the current schema is repointed without a fixed list.
		for (String table : CoreDB.<String>column("SELECT table_name FROM information_schema.columns WHERE column_name = 'workstationid' AND table_schema = CURRENT_SCHEMA()"))
		{
			CoreDB.update("UPDATE " + table + " SET WORKSTATIONID = ? WHERE WORKSTATIONID = ?", purchasedId, scannedId);
		}
		// The scanned row is deleted only after every table has been repointed, so no scan data is
		// left under the removed id.
		CoreDB.update("DELETE FROM Resources WHERE RESOURCEID = ?", scannedId);
	}

	public Long getPONumber(Object resourceId)
	{
		// Follows the asset to its purchase lot, order item and order; an asset with no lot gives
		// null.
		return CoreDB.longValue("SELECT i.PURCHASEORDERID FROM Resources r JOIN PurchaseLot l ON l.PURCHASELOTID = r.PURCHASELOTID JOIN PurchaseOrderItem i ON i.PURCHASEORDERITEMID = l.PURCHASEORDERITEMID WHERE r.RESOURCEID = ?", id(resourceId));
	}

	public String getPOCustomNumber(Object purchaseOrderId)
	{
		// A null order id returns null without a query.
		return purchaseOrderId == null ? null : CoreDB.value("SELECT POCUSTOMID FROM PurchaseOrder WHERE PURCHASEORDERID = ?", id(purchaseOrderId));
	}

	// ---------------------------------------------------------------- products and types

	/** The product type of a name: by internal name, or by display name. */
	public Long getComponentTypeId(String name)
	{
		return getComponentTypeId(name, false);
	}

	public Long getComponentTypeId(String name, boolean internalName)
	{
		// Matching ignores case on the column the flag picks; if several types match, ORDER BY
		// puts the lowest id first.
		return CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentType WHERE LOWER(" + (internalName ? "INTERNALNAME" : "COMPONENTTYPENAME") + ") = LOWER(?) ORDER BY COMPONENTTYPEID", name);
	}

	/** The product type of a product. */
	public Long getComponentTypeId(Long componentId)
	{
		return CoreDB.longValue("SELECT COMPONENTTYPEID FROM ComponentDefinition WHERE COMPONENTID = ?", componentId);
	}

	/** The display name of a product type (by id). */
	public String getComponentTypeByName(Object typeId)
	{
		return CoreDB.value("SELECT COMPONENTTYPENAME FROM ComponentType WHERE COMPONENTTYPEID = ?", id(typeId));
	}

	/** The display name now carried by the type with that internal name. */
	public String getEditedProductType(String internalName)
	{
		return CoreDB.value("SELECT COMPONENTTYPENAME FROM ComponentType WHERE INTERNALNAME = ?", internalName);
	}

	public String getResourceTypeForComponentTypeId(Long typeId)
	{
		return CoreDB.value("SELECT rt.TYPE FROM ComponentType ct JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE ct.COMPONENTTYPEID = ?", typeId);
	}

	public Long getResourceTypeId(String type)
	{
		return CoreDB.longValue("SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = ?", type);
	}

	public Long getCategoryId(String category)
	{
		return CoreDB.longValue("SELECT RESOURCECATEGORYID FROM ResourceCategory WHERE CATEGORY = ?", category);
	}

	public String getComponentName(Object componentId)
	{
		return CoreDB.value("SELECT COMPONENTNAME FROM ComponentDefinition WHERE COMPONENTID = ?", id(componentId));
	}

	public Hashtable<Long, String> getAllComponentType()
	{
		return new Hashtable<>(idNames("SELECT COMPONENTTYPEID, COMPONENTTYPENAME FROM ComponentType WHERE INACTIVE IS NOT TRUE"));
	}

	/** Product types of assets (not components or software) that barcodes are printed for. */
	public Hashtable<Long, String> getAllComponentTypesForBarcodes()
	{
		return new Hashtable<>(idNames("SELECT ct.COMPONENTTYPEID, ct.COMPONENTTYPENAME FROM ComponentType ct JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE rt.TYPE = 'Asset' AND ct.INACTIVE IS NOT TRUE"));
	}

	public Map<Long, String> getAllComponentsForBarcodes()
	{
		return idNames("SELECT c.COMPONENTID, c.COMPONENTNAME FROM ComponentDefinition c JOIN ComponentType ct ON ct.COMPONENTTYPEID = c.COMPONENTTYPEID JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE rt.TYPE = 'Asset' ORDER BY c.COMPONENTNAME");
	}

	/** Products of a type (all types when null), software excluded. */
	public Map<Long, String> getAllComponentsWithoutSoftware(Long typeId)
	{
		// CAST(? AS BIGINT) IS NULL lets a null typeId match every type, which is why typeId is
		// bound twice; the cast gives the database a type for the null parameter.
		return idNames("SELECT c.COMPONENTID, c.COMPONENTNAME FROM ComponentDefinition c JOIN ComponentType ct ON ct.COMPONENTTYPEID = c.COMPONENTTYPEID JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE rt.TYPE <> 'Software' AND (CAST(? AS BIGINT) IS NULL OR ct.COMPONENTTYPEID = ?) ORDER BY c.COMPONENTNAME", typeId, typeId);
	}

	public DataObject getAllComponentsDO() throws Exception
	{
		return ResourcesUtil.getInstance().get("ComponentDefinition", (Criteria) null);
	}

	public DataObject getComponentTypes() throws Exception
	{
		return ResourcesUtil.getInstance().get("ComponentType", (Criteria) null);
	}

	/** Product types of a category (null: any) and resource type, name to list-view link. */
	public TreeMap<String, String> getProductTypes(String category, String resourceType)
	{
		TreeMap<String, String> types = new TreeMap<>();
		// A null category matches all types: the value is bound twice, and the left join keeps
		// types that have no category. The TreeMap sorts by type name, and a repeated name keeps
		// the last link. Example: type 5 named Printers maps to
		// /AssetListView.do?TypeID=5&Type=Printers.
		for (Object[] row : CoreDB.rows("SELECT ct.COMPONENTTYPEID, ct.COMPONENTTYPENAME FROM ComponentType ct JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID LEFT JOIN ResourceCategory rc ON rc.RESOURCECATEGORYID = ct.RESOURCECATEGORYID WHERE rt.TYPE = ? AND (CAST(? AS VARCHAR) IS NULL OR rc.CATEGORY = ?) AND ct.INACTIVE IS NOT TRUE", resourceType, category, category))
		{
			types.put(String.valueOf(row[1]), "/AssetListView.do?TypeID=" + row[0] + "&Type=" + row[1]);
		}
		return types;
	}

	/** Product names of an asset type (entity id), id to name. */
	public Map<String, String> getProductsMap(Object typeId)
	{
		Map<String, String> products = new LinkedHashMap<>();
		for (Map.Entry<Long, String> product : idNames("SELECT COMPONENTID, COMPONENTNAME FROM ComponentDefinition WHERE COMPONENTTYPEID = ? ORDER BY COMPONENTNAME", id(typeId)).entrySet())
		{
			products.put(String.valueOf(product.getKey()), product.getValue());
		}
		return products;
	}

	/**
	 * A product by name: the existing one (only that when onlyGet), else a new product of the type
	 * and manufacturer. Null when it does not exist and may not be made. The result has id, name and
	 * the product type (all_product_type id).
	 */
	public JSONObject getOrAddProduct(boolean onlyGet, String name, String manufacturer, Long typeId)
	{
		// The name is matched ignoring case, so "abc" finds a product stored as "ABC"; the result
		// still carries the name as given, not as stored.
		Long productId = CoreDB.longValue("SELECT COMPONENTID FROM ComponentDefinition WHERE LOWER(COMPONENTNAME) = LOWER(?)", name);
		if (productId == null)
		{
			// A missing product is made only when onlyGet is false and a type is given.
			if (onlyGet || typeId == null)
			{
				return null;
			}
			// RETURNING COMPONENTID hands back the new id from the same insert.
			productId = CoreDB.insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID, MANUFACTURER) VALUES (?, ?, ?) RETURNING COMPONENTID", name, typeId, manufacturer);
		}
		// The type is read back from ComponentDefinition, so for an existing product it is that
		// product's own type, which may differ from typeId.
		return new JSONObject().put("id", productId).put("name", name).put("all_product_type", new JSONObject().put("id", getComponentTypeId(productId)));
	}

	/** Part numbers of a vendor's products of a type and category, for a pick list page. */
	public Map<Long, String> getAllPartNoToSelect(Long vendorId, String category, Long typeId, int count, String searchText, int pagesToSkip)
	{
		return page(idNames("SELECT vc.COMPONENTVENDORID, vc.PARTNO FROM ComponentVendor vc JOIN ComponentDefinition c ON c.COMPONENTID = vc.COMPONENTID WHERE vc.VENDORID = ? AND c.COMPONENTTYPEID = ? ORDER BY vc.PARTNO", vendorId, typeId), count, searchText, pagesToSkip);
	}

	public Map<Long, String> getAllVendorComponentsToSelect(Long vendorId, Long typeId, int count, String searchText, int pagesToSkip)
	{
		return page(idNames("SELECT c.COMPONENTID, c.COMPONENTNAME FROM ComponentVendor vc JOIN ComponentDefinition c ON c.COMPONENTID = vc.COMPONENTID WHERE vc.VENDORID = ? AND (CAST(? AS BIGINT) IS NULL OR c.COMPONENTTYPEID = ?) ORDER BY c.COMPONENTNAME", vendorId, typeId, typeId), count, searchText, pagesToSkip);
	}

	public Map<Long, String> getAllServicesAssociatedWithVendorToSelect(Long vendorId, int count, String searchText, int pagesToSkip)
	{
		return page(idNames("SELECT s.SERVICEINFOID, s.SERVICENAME FROM ServiceInfo s JOIN VendorServicePrice v ON v.SERVICEINFOID = s.SERVICEINFOID WHERE v.VENDORID = ? ORDER BY s.SERVICENAME", vendorId), count, searchText, pagesToSkip);
	}

	/**
	 * Cuts an ordered map into one page. Entries whose name lacks searchText (ignoring case) are
	 * dropped, the first pagesToSkip times count of the rest are skipped, and then at most count
	 * are kept. Example: count 10 and pagesToSkip 2 return matches 21 to 30, and count 0 returns
	 * an empty map.
	 */
	private static Map<Long, String> page(Map<Long, String> all, int count, String searchText, int pagesToSkip)
	{
		Map<Long, String> page = new LinkedHashMap<>();
		int skip = pagesToSkip * count;
		for (Map.Entry<Long, String> entry : all.entrySet())
		{
			if (searchText != null && !entry.getValue().toLowerCase().contains(searchText.toLowerCase()))
			{
				continue;
			}
			// The skip counter only sees entries that passed the search filter, so pages are pages
			// of matches.
			if (skip-- > 0)
			{
				continue;
			}
			if (page.size() >= count)
			{
				break;
			}
			page.put(entry.getKey(), entry.getValue());
		}
		return page;
	}

	/** Sets the product of a new asset and, when given, its type (entity). */
	public void addAssetWithProductType(Long assetId, Long productId, Long moduleId, DataObject data) throws Exception
	{
		// The old values are null, so any non-null product or type is written.
		updateAssetWithProductType(assetId, productId, null, moduleId, null, data);
	}

	public void updateAssetWithProduct(Long assetId, Long productId, Long oldProductId, DataObject data) throws Exception
	{
		updateAssetWithProductType(assetId, productId, oldProductId, null, null, data);
	}

	/**
	 * Writes only what changed: the product when it differs from oldProductId, and the entity,
	 * with a new PRODUCT_TYPE_LAST_MODIFIED_TIME, when it differs from oldModuleId. A null new
	 * value leaves its column alone.
	 */
	public void updateAssetWithProductType(Long assetId, Long productId, Long oldProductId, Long moduleId, Long oldModuleId, DataObject data) throws Exception
	{
		if (productId != null && !productId.equals(oldProductId))
		{
			CoreDB.update("UPDATE Resources SET COMPONENTID = ? WHERE RESOURCEID = ?", productId, assetId);
		}
		if (moduleId != null && !moduleId.equals(oldModuleId))
		{
			CoreDB.update("UPDATE Resources SET ENTITY_ID = ?, PRODUCT_TYPE_LAST_MODIFIED_TIME = ? WHERE RESOURCEID = ?", moduleId, System.currentTimeMillis(), assetId);
		}
	}

	/** Puts back the product type that mismatched scans had before, by their ids. */
	public void moveToOldProductType(Object mismatchIds)
	{
		for (Long mismatchId : ids(mismatchIds))
		{
			// Each mismatch row gives its asset back OLDCOMPONENTID and is kept, so call this
			// before removeMismatchProductTypes, which deletes the rows it reads.
			CoreDB.update("UPDATE Resources SET COMPONENTID = m.OLDCOMPONENTID FROM ProductTypeMismatch m WHERE m.ID = ? AND Resources.RESOURCEID = m.RESOURCEID", mismatchId);
		}
	}

	public void removeMismatchProductTypes(Object mismatchIds)
	{
		Long[] list = ids(mismatchIds);
		CoreDB.update("DELETE FROM ProductTypeMismatch WHERE ID IN (" + CoreDB.marks(list.length) + ")", (Object[]) list);
	}

	/** Service tags that scans should treat as invalid (not unique to a machine). */
	public void addInvalidServiceTag(Object serviceTags)
	{
		for (Object tag : list(serviceTags))
		{
			// A tag is inserted only when it is not already listed, so repeating a tag adds
			// nothing. Tags may come as a list, an array, or comma-separated text such as "A1,
			// B2".
			CoreDB.update("INSERT INTO InvalidServiceTagList (SERVICETAG) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM InvalidServiceTagList WHERE SERVICETAG = ?)", String.valueOf(tag), String.valueOf(tag));
		}
	}

	/** Drops the records of duplicate service tags once they are handled. */
	public void removeDuplicateServiceTag(Object serviceTags)
	{
		for (Object tag : list(serviceTags))
		{
			// Every DuplicateServiceTag row with that text is removed; the same input forms as
			// addInvalidServiceTag are accepted.
			CoreDB.update("DELETE FROM DuplicateServiceTag WHERE SERVICETAG = ?", String.valueOf(tag));
		}
	}

	// ---------------------------------------------------------------- workstations

	public Long getWorkstationId(String name)
	{
		// Matching ignores case; with duplicate names, ORDER BY puts the lowest WORKSTATIONID
		// first.
		return CoreDB.longValue("SELECT WORKSTATIONID FROM SystemInfo WHERE LOWER(WORKSTATIONNAME) = LOWER(?) ORDER BY WORKSTATIONID", name);
	}

	public String getWorkstationName(Object workstationId)
	{
		return CoreDB.value("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ?", id(workstationId));
	}

	/** The workstation a scan belongs to: by service tag, else by name. */
	public Long getWorkstationIdToUpdate(Map<?, ?> scan)
	{
		Object tag = scan.get("SERVICETAG");
		// A tag listed in InvalidServiceTagList never matches, so machines sharing such a tag fall
		// back to the name match.
		Long id = tag == null ? null : CoreDB.longValue("SELECT WORKSTATIONID FROM SystemInfo WHERE SERVICETAG = ? AND SERVICETAG NOT IN (SELECT SERVICETAG FROM InvalidServiceTagList)", String.valueOf(tag));
		Object name = scan.get("WORKSTATIONNAME");
		// The name is tried only when the tag gave nothing; with neither tag nor name, the result
		// is null.
		return id != null || name == null ? id : getWorkstationId(String.valueOf(name));
	}

	// ---------------------------------------------------------------- sites, users, groups

	public Map<Long, String> getAllSites()
	{
		return sd().getAllActiveSites();
	}

	public Long getSiteId(String siteName)
	{
		return sd().getSiteId(siteName);
	}

	public Long getSiteIdForDepartment(Long deptId)
	{
		return sd().getSiteOfDepartment(deptId);
	}

	public Long getDepartmentIdForUser(Long userId)
	{
		return sd().getUserDeptID(userId);
	}

	public Hashtable<Long, String> getAllStates()
	{
		return new Hashtable<>(idNames("SELECT RESOURCESTATEID, DISPLAYSTATE FROM ResourceState"));
	}

	public Hashtable<Long, String> getAllRegions()
	{
		return new Hashtable<>(idNames("SELECT REGIONID, REGIONNAME FROM RegionDefinition"));
	}

	/** Regions of the sites the user may see. */
	public Hashtable<Long, String> getUserRegions(Long userId)
	{
		Long[] sites = sd().getUserSites(userId).keySet().toArray(new Long[0]);
		// DISTINCT because several of the user's sites may share a region.
		return new Hashtable<>(idNames("SELECT DISTINCT r.REGIONID, r.REGIONNAME FROM RegionDefinition r JOIN SiteDefinition s ON s.REGIONID = r.REGIONID WHERE s.SITEID IN (" + CoreDB.marks(sites.length) + ")", (Object[]) sites));
	}

	/** Users of the sites the user may see (all users for null). */
	public Hashtable<Long, String> getSiteUsersList(Long userId)
	{
		// With no user, all users come from ServiceDeskUtil without site filtering.
		if (userId == null)
		{
			return sd().getAllUser();
		}
		Hashtable<Long, String> users = new Hashtable<>();
		// The users of all the user's sites are merged by id, so a user seen in two sites appears
		// once.
		for (Long site : sd().getUserSites(userId).keySet())
		{
			users.putAll(sd().getAllUser(site));
		}
		return users;
	}

	public Hashtable<Long, String> getUserSiteDepartments(Long userId)
	{
		Hashtable<Long, String> depts = new Hashtable<>();
		// Departments of every site the user may see are merged by id into one table.
		for (Long site : sd().getUserSites(userId).keySet())
		{
			depts.putAll(sd().getOrgDepartments(site));
		}
		return depts;
	}

	/** Sites with their departments, for the user's pick lists. */
	public Map<String, Map<Long, String>> getSiteDeptList(Long userId)
	{
		Map<String, Map<Long, String>> list = new LinkedHashMap<>();
		for (Map.Entry<Long, String> site : sd().getUserSites(userId).entrySet())
		{
			// Keyed by site name, in the order ServiceDeskUtil lists the sites.
			list.put(site.getValue(), sd().getOrgDepartments(site.getKey()));
		}
		return list;
	}

	/** Groups the user made or may see: group name to its GroupId and IsStaticGroup. */
	public TreeMap<String, Properties> getGroups(Long userId)
	{
		TreeMap<String, Properties> groups = new TreeMap<>();
		for (Object[] row : CoreDB.rows("SELECT GROUPNAME, GROUPID, CREATEDBY, ISSTATICGROUP FROM ResourceGroup"))
		{
			// A group is listed when no user is given, when the user is not restricted, or when
			// the user made it (row[2] is CREATEDBY). Groups with the same name collapse into one
			// TreeMap entry.
			if (userId == null || !sd().isRestrictedAccess(null, userId) || userId.equals(id(row[2])))
			{
				Properties group = new Properties();
				group.put("GroupId", id(row[1]));
				group.put("IsStaticGroup", Boolean.TRUE.equals(row[3]));
				groups.put(String.valueOf(row[0]), group);
			}
		}
		return groups;
	}

	/**
	 * Query of the assets of dynamic groups: each asset once (grouped by RESOURCEID), with the columns
	 * that the group's list shows (as the static groups' list selects them) and joined to the tables
	 * that the group rules name (GroupResourcesAction.getRuleCriteria).
	 */
	public SelectQueryImpl createDynamicGroupSQL()
	{
		// Inner joins drop assets without a product, type or state. The left joins to owner, site,
		// vendor and inventory tables can give an asset many rows (two cards and two monitors give
		// four), which the GROUP BY on RESOURCEID folds back into one.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		String[] resourceId = {"RESOURCEID"};
		query.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN));
		query.addJoin(new Join("ResourceOwner", "SDUser", new String[] {"USERID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Resources", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SiteDefinition", "RegionDefinition", new String[] {"REGIONID"}, new String[] {"REGIONID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Resources", "VendorDefinition", new String[] {"VENDORID"}, new String[] {"VENDORID"}, Join.LEFT_JOIN));
		for (String inventory : new String[] {"SystemInfo", "MemoryInfo", "OsInfo", "ProcessorInfo", "MonitorInfo", "MouseInfo", "KeyboardInfo", "NetworkInfo"})
		{
			// Each inventory table is joined by its WORKSTATIONID to the asset's RESOURCEID, the
			// same id that reconcile moves scan rows onto.
			query.addJoin(new Join("Resources", inventory, resourceId, new String[] {"WORKSTATIONID"}, Join.LEFT_JOIN));
		}
		query.addJoin(new Join("SystemInfo", "DomainInfo", new String[] {"DOMAINID"}, new String[] {"DOMAINID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		// RESOURCEID and RESOURCENAME are selected again under the aliases ASSETID and AssetName.
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "ASSETID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "AssetName"));
		query.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID", "AssetEntityID"));
		// Columns from joined tables go through groupValue because grouped SQL needs them
		// aggregated; an asset with one owner, state and site gives the same value as a plain
		// select.
		query.addSelectColumn(groupValue("ComponentDefinition", "COMPONENTNAME", "ProductName"));
		query.addSelectColumn(groupValue("ComponentType", "COMPONENTTYPENAME", "ComponentType"));
		query.addSelectColumn(groupValue("ResourceState", "DISPLAYSTATE", "AssetState"));
		query.addSelectColumn(groupValue("AaaUser", "USER_ID", "AllocatedTo"));
		query.addSelectColumn(groupValue("AaaUser", "FIRST_NAME", "User"));
		query.addSelectColumn(groupValue("DepartmentDefinition", "DEPTID", "DEPTID"));
		query.addSelectColumn(groupValue("DepartmentDefinition", "DEPTNAME", "Department"));
		query.addSelectColumn(groupValue("SDOrganization", "ORG_ID", "ORG_ID"));
		query.addSelectColumn(groupValue("SDOrganization", "NAME", "Site"));
		// Grouping by the key alone is what forces the aggregated columns above.
		query.setGroupByClause(new GroupByClause(new ArrayList<Column>(Arrays.asList(Column.getColumn("Resources", "RESOURCEID")))));
		query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return query;
	}

	/** The greatest value of a column over an asset's joined rows, under the alias. */
	private static Column groupValue(String table, String column, String alias)
	{
		// maximum() wraps the column in MAX; the column name, alias and table alias are then set
		// on the wrapped column so the query names it as given.
		Column value = Column.getColumn(table, column, alias).maximum();
		value.setColumnName(column);
		value.setColumnAlias(alias);
		value.setTableAlias(table);
		return value;
	}

	public SelectQuery createDynamicGroupSQLByGroup()
	{
		SelectQuery query = createDynamicGroupSQL();
		// The StaticGroup left join adds membership to the rows without dropping assets that are
		// in no static group.
		query.addJoin(new Join("Resources", "StaticGroup", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
		return query;
	}

	/** The requester of a full name (in the department and site when given), as SDUser rows. */
	public DataObject getRequesterId(String fullName, String deptName, String siteName, String caller) throws Exception
	{
		// Users are matched by FIRST_NAME ignoring case. The department and site filters are added
		// only when given, and each parameter is appended in the same order as its mark.
		StringBuilder sql = new StringBuilder("SELECT u.USER_ID FROM AaaUser u LEFT JOIN UserDepartment ud ON ud.USERID = u.USER_ID LEFT JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID LEFT JOIN SDOrganization o ON o.ORG_ID = d.SITEID WHERE LOWER(u.FIRST_NAME) = LOWER(?)");
		List<Object> params = new ArrayList<>(Arrays.asList(fullName));
		if (deptName != null)
		{
			sql.append(" AND LOWER(d.DEPTNAME) = LOWER(?)");
			params.add(deptName);
		}
		if (siteName != null)
		{
			sql.append(" AND LOWER(o.NAME) = LOWER(?)");
			params.add(siteName);
		}
		// A user in several departments can come back more than once, which the IN criteria
		// absorbs; with no match, the IN list is empty.
		Long[] users = CoreDB.<Long>column(sql.toString(), params.toArray()).toArray(new Long[0]);
		return ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), users, QueryConstants.IN));
	}

	/** Domains users may sign in with: name to name ("-" is the local domain). */
	public TreeMap<String, String> getAllDomainForLogin(boolean withLocal)
	{
		TreeMap<String, String> domains = new TreeMap<>();
		// Only domains flagged ISPUBLIC are offered; "-" is added when withLocal is true, and the
		// TreeMap sorts it among the names.
		for (String name : CoreDB.<String>column("SELECT DOMAINNAME FROM DomainInfo WHERE ISPUBLIC = TRUE"))
		{
			domains.put(name, name);
		}
		if (withLocal)
		{
			domains.put("-", "-");
		}
		return domains;
	}

	/** The time of the last Active Directory user import, or null before the first ("0"). */
	public String isADUsersImported()
	{
		String time = com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("LAST_IMPORTED_AT", "ActiveDirectory");
		// A missing value, an empty value and "0" all mean never imported and give null; any other
		// text is returned as stored.
		return time == null || time.isEmpty() || "0".equals(time) ? null : time;
	}

	public DataObject getRDSMethodsDO() throws Exception
	{
		return ResourcesUtil.getInstance().get("RdsMethods", (Criteria) null);
	}

	// ---------------------------------------------------------------- licence

	/** Licensed device count: there is no licence, so none is available. */
	public boolean isLicenseCountAvailable()
	{
		return false;
	}

	// ---------------------------------------------------------------- small helpers of the callers

	/** An ErrorLog row about devices that failed. */
	public Row getErrorRow(Object devices, String type, String comments)
	{
		// The devices are turned into text with String.valueOf, so a list arrives as its printed
		// form.
		return sd().getErrorRow(String.valueOf(devices), type, comments);
	}

	public boolean isUpdateHistory(String column)
	{
		// Column names are compared in upper case, so "lastScannedTime" is also kept out of the
		// history; a null column gives false.
		return column != null && !NO_HISTORY_COLUMNS.contains(column.toUpperCase());
	}

	/** Whole days from the first date to the second. */
	public int printDiff(Date start, Date end, Object startFormat, Object endFormat)
	{
		// toDays truncates toward zero: 47 hours apart gives 1, and an end before the start gives
		// a negative count.
		return (int) TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
	}

	public String getNumberInDecimalFormat(Object number)
	{
		// null prints as "0.00"; other values are read through their text, so "3.456" gives "3.46"
		// and non-numeric text throws NumberFormatException.
		return new DecimalFormat("0.00").format(number == null ? 0.0 : Double.parseDouble(String.valueOf(number)));
	}

	/** Memory fields are stored in MB; disk fields in GB. */
	public String getBaseUnitForMemoryField(String field)
	{
		// The match ignores case, so any field name containing disk gets GB; null gets MB.
		return field != null && field.toLowerCase().contains("disk") ? "GB" : "MB";
	}

	/** Bytes as B, KB, MB, GB or TB with two decimals. */
	public static String convertByteIntoDisplayString(Long bytes)
	{
		// A null count shows as "-", which setWSDetails relies on for missing memory values.
		if (bytes == null)
		{
			return "-";
		}
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = 0;
		// Divides by 1024 while the value is at least 1024 and a larger unit remains. 1536 gives
		// "1.5 KB", and 2048 gives "2 KB" because the pattern drops zero decimals. Values past TB
		// stay in TB, and negative counts stay in B.
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.##").format(value) + " " + units[unit];
	}

	public String makeString(Collection<?> values)
	{
		return com.adventnet.servicedesk.common.StringUtil.getInstance().makeString(values);
	}

	/** The values given as a collection, an array, a comma-separated text or one value. */
	private static List<Object> list(Object values)
	{
		List<Object> list = new ArrayList<>();
		if (values instanceof Collection)
		{
			list.addAll((Collection<?>) values);
		}
		else if (values instanceof Object[])
		{
			list.addAll(Arrays.asList((Object[]) values));
		}
		else if (values instanceof String)
		{
			// Text is split on commas, with the spaces around them dropped, so "a , b" gives a and
			// b; null gives an empty list.
			list.addAll(Arrays.asList(((String) values).split("\\s*,\\s*")));
		}
		else if (values != null)
		{
			list.add(values);
		}
		return list;
	}
}
