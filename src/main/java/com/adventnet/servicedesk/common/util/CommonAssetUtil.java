/*
 * Gathers asset and software lookups over two routes: CoreDB SQL with bound arguments for single
 * values and lists, and ResourcesUtil Criteria queries that return DataObjects. The site and
 * licence operations accept ids as arrays or collections and normalise them with id. The shared
 * instance also holds state in memory: the running scans, the software under compliance
 * computation and the remote-server flag, kept in concurrent collections or a volatile field so
 * threads can share them. Additional fields link table columns to form getters and setters by
 * reflection.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Lookups shared by the asset and software modules: states, statuses, types and categories by
 * name; licences and their downgrades, upgrades and suites; the running scans of this server;
 * the additional fields of forms.
 */
public class CommonAssetUtil
{
	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	/** Running scans: name to start time text. */
	private final Map<String, String> runningScans = new ConcurrentHashMap<>();
	/** Software whose compliance is being computed. */
	private final Set<Long> softwareInProgress = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile, so a value set by one thread is seen at once by the others.
	 */
	private volatile boolean remoteServer;

	public static CommonAssetUtil getInstance()
	{
		return INSTANCE;
	}

	private static Long id(Object value)
	{
		// Accepts a Long, null, or any object whose trimmed text is a whole number (Integer 5 or "
		// 42 "); other text throws NumberFormatException.
		return value == null || value instanceof Long ? (Long) value : Long.valueOf(String.valueOf(value).trim());
	}

	// ---------------------------------------------------------------- ids by name

	public Long getAssetStateId(String state)
	{
		return CoreDB.longValue("SELECT RESOURCESTATEID FROM ResourceState WHERE STATEDESC = ?", state);
	}

	public Long getLicenseStatusId(String status)
	{
		return CoreDB.longValue("SELECT STATUSID FROM LicenseStatus WHERE STATUSNAME = ?", status);
	}

	public Long getSWComplianceTypeId(String type)
	{
		return CoreDB.longValue("SELECT SWCOMPLIANCETYPEID FROM SWComplianceType WHERE COMPLIANCETYPE = ?", type);
	}

	public Long getSoftwareCategoryId(String category)
	{
		return CoreDB.longValue("SELECT SOFTWARECATEGORYID FROM SoftwareCategory WHERE SOFTWARECATEGORY = ?", category);
	}

	public Long getCostFactorId(String factor)
	{
		return CoreDB.longValue("SELECT RESOURCECOSTFACTORID FROM ResourceCostFactor WHERE COSTFACTORDESC = ?", factor);
	}

	public Long getInstallationTypeId(String type)
	{
		return CoreDB.longValue("SELECT INSTALLATIONTYPEID FROM SoftwareInstallationTypes WHERE NAME = ?", type);
	}

	/** The product type of software. */
	public Long getSoftwareTypeId()
	{
		return CoreDB.longValue("SELECT ct.COMPONENTTYPEID FROM ComponentType ct JOIN ResourceType rt ON rt.RESOURCETYPEID = ct.RESOURCETYPEID WHERE rt.TYPE = 'Software' ORDER BY ct.COMPONENTTYPEID");
	}

	public Long getComponentID(String productName)
	{
		// Names are compared ignoring case, so "Office" and "office" find the same product.
		return CoreDB.longValue("SELECT COMPONENTID FROM ComponentDefinition WHERE LOWER(COMPONENTNAME) = LOWER(?)", productName);
	}

	public String getOrganizationName()
	{
		return CoreDB.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", ServiceDeskUtil.getInstance().getAvailableOrganization());
	}

	// ---------------------------------------------------------------- lists

	public DataObject getAllComponentTypes() throws Exception
	{
		return ResourcesUtil.getInstance().get("ComponentType", (Criteria) null);
	}

	public DataObject getAllProducts() throws Exception
	{
		return ResourcesUtil.getInstance().get("ComponentDefinition", (Criteria) null);
	}

	public DataObject getAllSoftware(Criteria criteria) throws Exception
	{
		return ResourcesUtil.getInstance().get("SoftwareList", criteria);
	}

	public DataObject getSoftwareManufacturerList() throws Exception
	{
		return ResourcesUtil.getInstance().get("SoftwareManufacturer", (Criteria) null);
	}

	/** Software types: name to id. */
	public Map<String, Long> getSoftwareTypes()
	{
		Map<String, Long> types = new LinkedHashMap<>();
		for (Object[] row : CoreDB.rows("SELECT SOFTWARETYPE, SOFTWARETYPEID FROM SoftwareType ORDER BY SOFTWARETYPEID"))
		{
			types.put(String.valueOf(row[0]), id(row[1]));
		}
		return types;
	}

	public DataObject getTechnicianList() throws Exception
	{
		// Only users that getAllTechnician lists as keys are fetched.
		Long[] techs = ServiceDeskUtil.getInstance().getAllTechnician().keySet().toArray(new Long[0]);
		return ResourcesUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techs, QueryConstants.IN));
	}

	/** Additional fields of a table: column name to label. */
	public Map<String, String> getAdditionalFields(String table)
	{
		Map<String, String> fields = new LinkedHashMap<>();
		// Only user-defined columns (IS_UDF) count; the map keeps the column-name order of the
		// query.
		for (Object[] row : CoreDB.rows("SELECT COLUMNNAME, ALIASNAME FROM ColumnAliases WHERE TABLENAME = ? AND IS_UDF = TRUE ORDER BY COLUMNNAME", table))
		{
			fields.put(String.valueOf(row[0]), String.valueOf(row[1]));
		}
		return fields;
	}

	// ---------------------------------------------------------------- sites

	public Long getAssetSiteId(Object resourceId)
	{
		return CoreDB.longValue("SELECT SITEID FROM Resources WHERE RESOURCEID = ?", id(resourceId));
	}

	/** Sites of the workstations, workstation id to site id. */
	public HashMap<Long, Long> getAssetsSite(Object resourceIds)
	{
		HashMap<Long, Long> sites = new HashMap<>();
		// Takes an Object[] or a Collection, and any other type throws ClassCastException. Each id
		// costs one query, and keys are normalised, so "7" and 7L land on the same entry.
		for (Object resourceId : resourceIds instanceof Object[] ? Arrays.asList((Object[]) resourceIds) : (Collection<?>) resourceIds)
		{
			sites.put(id(resourceId), getAssetSiteId(resourceId));
		}
		return sites;
	}

	/**
	 * Moves licences to a site (-2: to no site); false when one of the ids is no licence, or one of
	 * them is allocated to a workstation of another site.
	 */
	public boolean allocateLicenseToSite(Object licenseIds, Long siteId, boolean force)
	{
		Long[] ids = Arrays.stream(licenseIds instanceof Object[] ? (Object[]) licenseIds : ((Collection<?>) licenseIds).toArray()).map(CommonAssetUtil::id).toArray(Long[]::new);
		// -2 stands for no site and is stored as a null SITEID.
		siteId = siteId != null && siteId == -2L ? null : siteId;
		// Every id must be a licence, because the count of matching rows has to equal the number
		// of ids. A repeated id also fails: [5, 5] matches one row, and 1 is not 2.
		if (CoreDB.longValue("SELECT COUNT(*) FROM SoftwareLicenses WHERE RESOURCEID IN (" + CoreDB.marks(ids.length) + ")", (Object[]) ids) != ids.length)
		{
			return false;
		}
		if (!force)
		{
			for (Long licenseId : ids)
			{
				// IS DISTINCT FROM compares nulls as values: when moving to no site, an
				// installation on a workstation without a site does not block, but one on any site
				// does.
				Long elsewhere = CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo si JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID WHERE si.LICENSEID = ? AND r.SITEID IS DISTINCT FROM ?", licenseId, siteId);
				if (elsewhere > 0)
				{
					return false;
				}
			}
		}
		// concat puts siteId first, so it binds the SET placeholder, followed by the ids for the
		// IN list.
		CoreDB.update("UPDATE Resources SET SITEID = ? WHERE RESOURCEID IN (" + CoreDB.marks(ids.length) + ")", concat(siteId, ids));
		return true;
	}

	/** Restricts a query of installations (joined to Resources) to one site; all sites for null or -1, no site for -2. */
	public void updateSiteCriteria(SelectQuery query, Long siteId)
	{
		if (siteId != null && siteId != -1L)
		{
			// For -2 the criteria compares SITEID with null; the new criteria is ANDed with any
			// existing one instead of replacing it.
			Criteria site = new Criteria(Column.getColumn("Resources", "SITEID"), siteId == -2L ? null : siteId, QueryConstants.EQUAL);
			query.setCriteria(query.getCriteria() == null ? site : query.getCriteria().and(site));
		}
	}

	// ---------------------------------------------------------------- licences

	/** Deletes licences that are not allocated; the message names the outcome (a bundle key). */
	public DataTransferObject deleteLicenses(Long[] licenseIds) throws Exception
	{
		DataTransferObject result = new DataTransferObject();
		List<Long> free = new ArrayList<>();
		for (Long licenseId : licenseIds)
		{
			// Only free licences are deleted; allocated ones are left alone.
			if (!isLicenseAllocated(licenseId))
			{
				free.add(licenseId);
			}
		}
		if (!free.isEmpty())
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resources", "RESOURCEID"), free.toArray(new Long[0]), QueryConstants.IN));
		}
		// A partial success still deletes the free licences but reports 400: three ids with one
		// allocated delete two and return the allocated message. An empty array gives 0 == 0 and
		// so 200, with nothing deleted.
		result.statusCode = free.size() == licenseIds.length ? 200 : 400;
		result.message = free.size() == licenseIds.length ? "sdp.software.license.delete.success" : "sdp.software.license.delete.allocated";
		return result;
	}

	/** Whether the licence is allocated to an installation, or its client access licences are in use. */
	public boolean isLicenseAllocated(Long licenseId)
	{
		return getAllocatedCount(licenseId) > 0 || getCALUsageCount(licenseId) > 0;
	}

	public boolean isUDLicenseAllocated(Long licenseId)
	{
		return isLicenseAllocated(licenseId);
	}

	/** Installations the licence is allocated to. */
	public Long getAllocatedCount(Long licenseId)
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM SoftwareInfo WHERE LICENSEID = ?", licenseId);
	}

	public Long getUsedLicenseCount(Long licenseId)
	{
		return getAllocatedCount(licenseId);
	}

	/** Client access licences in use (CALUsageInfo rows of the licence). */
	public Long getCALUsageCount(Long licenseId)
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM CALUsageInfo WHERE LICENSEID = ?", licenseId);
	}

	/** Licences bound to this one: its downgrades and its upgrade base. */
	public List<Long> getAssociatedLicenses(Long licenseId)
	{
		// Order: downgrades first, then the base, then the licence itself. For licence 10 with
		// downgrades 11 and 12 and base 9, the list is [11, 12, 9, 10].
		List<Long> licenses = new ArrayList<>(getDowngradeLicenseIds(licenseId));
		Long base = getDowngradeBaseLicenseId(licenseId);
		if (base != null)
		{
			licenses.add(base);
		}
		licenses.add(licenseId);
		return licenses;
	}

	public List<Long> getDowngradeLicenseIds(Long baseLicenseId)
	{
		return CoreDB.column("SELECT DOWNGRADEDLICENSEID FROM DowngradeLicenses WHERE BASELICENSEID = ?", baseLicenseId);
	}

	public DataObject getDowngradeLicenses(Long baseLicenseId) throws Exception
	{
		return ResourcesUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL));
	}

	public Long getDowngradeBaseLicenseId(Long licenseId)
	{
		return CoreDB.longValue("SELECT BASELICENSEID FROM DowngradeLicenses WHERE DOWNGRADEDLICENSEID = ?", licenseId);
	}

	public Long getDowngradedFromSoftware(Long licenseId)
	{
		return CoreDB.longValue("SELECT DOWNGRADEDFROM FROM DowngradeLicenses WHERE DOWNGRADEDLICENSEID = ?", licenseId);
	}

	/** Software queries leave out licences that are downgrades of another. */
	public void updateCriteriaToIgnoreDowngradedLicenses(SelectQuery query)
	{
		Criteria notDowngrade = new Criteria(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), true, QueryConstants.NOT_EQUAL);
		query.setCriteria(query.getCriteria() == null ? notDowngrade : query.getCriteria().and(notDowngrade));
	}

	public Row getUpgradedLicenseRow(Long licenseId) throws Exception
	{
		return firstRow("UpgradeLicenses", "UPGRADEDLICENSEID", licenseId);
	}

	public Row getUpgradedFromSoftwareRow(Long baseLicenseId) throws Exception
	{
		return firstRow("UpgradeLicenses", "BASELICENSEID", baseLicenseId);
	}

	public Long getUpgradedFromSoftware(Long licenseId)
	{
		return CoreDB.longValue("SELECT UPGRADEDFROM FROM UpgradeLicenses WHERE UPGRADEDLICENSEID = ?", licenseId);
	}

	public Long getUpgradedFromLicenseId(Long licenseId, Long softwareId)
	{
		return CoreDB.longValue("SELECT BASELICENSEID FROM UpgradeLicenses WHERE UPGRADEDLICENSEID = ? AND UPGRADEDFROM = ?", licenseId, softwareId);
	}

	private Row firstRow(String table, String column, Object value) throws Exception
	{
		DataObject data = ResourcesUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		// Null when the result holds no row of the table.
		return data.containsTable(table) ? data.getFirstRow(table) : null;
	}

	/** MAC address of the workstation a node-locked licence goes to. */
	public String getMACAddress(Object workstationId)
	{
		return CoreDB.value("SELECT MACADDRESSES FROM Resources WHERE RESOURCEID = ?", id(workstationId));
	}

	public String getOSName(Object workstationId)
	{
		return CoreDB.value("SELECT OSNAME FROM OsInfo WHERE WORKSTATIONID = ?", id(workstationId));
	}

	// ---------------------------------------------------------------- suites and compliance

	public DataObject getSuiteDetails(Criteria criteria) throws Exception
	{
		return ResourcesUtil.getInstance().get("SuiteSoftwares", criteria);
	}

	public boolean isSuiteSoftware(Long softwareId)
	{
		// SUITESOFTWAREID holds the suite and SOFTWAREID its component, so this asks whether the
		// software is a suite, and the next method whether it is part of one.
		return CoreDB.longValue("SELECT COUNT(*) FROM SuiteSoftwares WHERE SUITESOFTWAREID = ?", softwareId) > 0;
	}

	public boolean isSuiteComponentSoftware(Long softwareId)
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM SuiteSoftwares WHERE SOFTWAREID = ?", softwareId) > 0;
	}

	public boolean isSuiteFamily(Long softwareId)
	{
		return isSuiteSoftware(softwareId) || isSuiteComponentSoftware(softwareId);
	}

	/** How a suite is recognised from its components (SuiteScanRule.RULEVALUE); null when not set. */
	public Long getSuiteScanRuleValue(Long suiteSoftwareId)
	{
		return CoreDB.longValue("SELECT RULEVALUE FROM SuiteScanRule WHERE SOFTWAREID = ?", suiteSoftwareId);
	}

	public DataObject getSuiteScanRules() throws Exception
	{
		return ResourcesUtil.getInstance().get("SuiteScanRule", (Criteria) null);
	}

	/** Compliance is computed for software whose type has it switched on. */
	public boolean isComplianceCalculationEnabled(Long softwareId)
	{
		// Boolean.TRUE.equals makes a missing row or an unset flag count as disabled.
		return Boolean.TRUE.equals(CoreDB.value("SELECT t.ENABLESOFTWARECOMPLIANCE FROM SoftwareList s JOIN SoftwareType t ON t.SOFTWARETYPEID = s.SOFTWARETYPEID WHERE s.SOFTWAREID = ?", softwareId));
	}

	public boolean isComplianceCalculationEnabledForType(Long softwareTypeId)
	{
		return Boolean.TRUE.equals(CoreDB.value("SELECT ENABLESOFTWARECOMPLIANCE FROM SoftwareType WHERE SOFTWARETYPEID = ?", softwareTypeId));
	}

	public void updateComplianceCalculationForSWType(Object typeIds, boolean enabled)
	{
		Long[] ids = Arrays.stream(typeIds instanceof Object[] ? (Object[]) typeIds : ((Collection<?>) typeIds).toArray()).map(CommonAssetUtil::id).toArray(Long[]::new);
		// enabled is bound first for the SET placeholder, then the type ids for the IN list.
		CoreDB.update("UPDATE SoftwareType SET ENABLESOFTWARECOMPLIANCE = ? WHERE SOFTWARETYPEID IN (" + CoreDB.marks(ids.length) + ")", concat(enabled, ids));
	}

	public void addSoftwareIdToCache(Long softwareId)
	{
		softwareInProgress.add(softwareId);
	}

	public void removeSoftwareIdFromCache(Long softwareId)
	{
		softwareInProgress.remove(softwareId);
	}

	// ---------------------------------------------------------------- running scans

	public void addRunningScanDetail(String scan, String startTime)
	{
		// The same scan name replaces its earlier start time, so each scan counts only once.
		runningScans.put(scan, startTime);
	}

	public void removeRunningScanDetail(String scan)
	{
		runningScans.remove(scan);
	}

	public boolean isAssetScanRunning()
	{
		return !runningScans.isEmpty();
	}

	/** Whether a scan other than the caller's own (XML: ScannedXML, ScanWorkstation: ScheduleScan) is running. */
	public boolean isOtherChildThreadRunning(String caller)
	{
		// Example: caller "XML" with only "ScannedXML" running gives false; with "ScheduleScan"
		// running as well it gives true. Other callers are compared under their own name.
		String own = "XML".equals(caller) ? "ScannedXML" : "ScanWorkstation".equals(caller) ? "ScheduleScan" : caller;
		return runningScans.keySet().stream().anyMatch(scan -> !scan.equals(own));
	}

	public boolean isRemoteServer()
	{
		return remoteServer;
	}

	public void setRemoteServer(boolean remote)
	{
		this.remoteServer = remote;
	}

	// ---------------------------------------------------------------- requests and forms

	public String getCookieValue(HttpServletRequest request, String name)
	{
		if (request.getCookies() != null)
		{
			// Returns the value of the first cookie whose name matches exactly, case included;
			// null when no cookie matches or the request has none.
			for (Cookie cookie : request.getCookies())
			{
				if (cookie.getName().equals(name))
				{
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/** The request's parameters, each with its first value. */
	public Map<String, String> getParameterValues(javax.servlet.ServletRequest request)
	{
		Map<String, String> params = new LinkedHashMap<>();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			// For a parameter with several values, getParameter gives the first.
			params.put(name, request.getParameter(name));
		}
		return params;
	}

	/** Puts values (column name to value) into the form's additional-field properties. */
	public void setAdditionalFields(Object form, Map<?, ?> values)
	{
		// The setters are looked up on the form's runtime class.
		setAdditionalFields(form, values, form.getClass());
	}

	public void setAdditionalFields(Object form, Map<?, ?> values, Class<?> formClass)
	{
		for (Map.Entry<?, ?> value : values.entrySet())
		{
			Method setter = accessor(formClass, "set", String.valueOf(value.getKey()));
			// Additional fields take text: a value whose name matches a fixed property of another type is not one.
			if (setter != null && setter.getParameterTypes()[0] == String.class)
			{
				invoke(setter, form, value.getValue() == null ? null : String.valueOf(value.getValue()));
			}
		}
	}

	/** Adds (isNew) or else changes the record's row of additional fields from the form. */
	public void addAdditionalFields(String table, String idColumn, Object form, Object id, DataObject data, boolean isNew, Class<?> formClass) throws Exception
	{
		// When no existing row is found, even for a record that is not new, a new row is added. An
		// existing row is marked as updated in data before its values are set.
		Row row = isNew ? null : firstRow(table, idColumn, id);
		if (row == null)
		{
			row = new Row(table);
			row.set(idColumn, id);
			data.addRow(row);
		}
		else
		{
			data.updateRow(row);
		}
		// Columns without a matching getter keep their current value.
		for (String column : getAdditionalFields(table).keySet())
		{
			Method getter = accessor(formClass, "get", column);
			if (getter != null)
			{
				row.set(column, invoke(getter, form));
			}
		}
	}

	/** A form method set/get + the column name, matched without case and underscores. */
	private static Method accessor(Class<?> type, String prefix, String column)
	{
		// Example: column "UDF_CHAR1" with "set" looks for "setUDFCHAR1", which matches
		// setUdfChar1 or set_udf_char1. Setters need one parameter and getters none. A class's own
		// methods are searched before its superclasses', the first match wins, and private methods
		// are made accessible.
		String wanted = (prefix + column).replace("_", "");
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			for (Method method : c.getDeclaredMethods())
			{
				if (method.getName().replace("_", "").equalsIgnoreCase(wanted) && method.getParameterCount() == (prefix.equals("set") ? 1 : 0))
				{
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	private static Object invoke(Method method, Object target, Object... args)
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (ReflectiveOperationException ex)
		{
			// Reflection failures are wrapped unchecked; an exception thrown inside the form's own
			// method arrives wrapped as well, since InvocationTargetException is a
			// ReflectiveOperationException.
			throw new IllegalStateException(ex);
		}
	}

	private static Object[] concat(Object first, Object[] rest)
	{
		// Example: concat(null, [5, 6]) gives [null, 5, 6].
		Object[] all = new Object[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}
}
