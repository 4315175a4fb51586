/*
 * Maps assets and users to configuration items with single-value CoreDB queries, and writes
 * CIHistory rows. Both history writers first find the user's CI through getCIIDForUser, then
 * insert a row whose operator is the signed-in user taken from ServiceDeskUtil, not the user whose
 * CI changed.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration items (CI): those of assets (Resources.CIID) and users (SDUser.CIID), their
 * names, types and sites, and their history (CIHistory).
 */
public class CMDBUtil
{
	private static final CMDBUtil INSTANCE = new CMDBUtil();

	public static CMDBUtil getInstance()
	{
		return INSTANCE;
	}

	public boolean isCMDBEnabled(HttpServletRequest request)
	{
		return ServiceDeskUtil.getInstance().isCMDBEnabled(request);
	}

	public Long getConfigurationItemID(Long resourceId)
	{
		return CoreDB.longValue("SELECT CIID FROM Resources WHERE RESOURCEID = ?", resourceId);
	}

	public Long getCIIDForUser(Long userId)
	{
		return CoreDB.longValue("SELECT CIID FROM SDUser WHERE USERID = ?", userId);
	}

	/** The user a CI stands for, or null. */
	public Object getUserId(Long ciId)
	{
		return CoreDB.longValue("SELECT USERID FROM SDUser WHERE CIID = ?", ciId);
	}

	public Long getCITypeId(Long ciId)
	{
		return CoreDB.longValue("SELECT ENTITY_ID FROM CI WHERE CIID = ?", ciId);
	}

	public String getCINameToDisplay(Long ciId)
	{
		return CoreDB.value("SELECT CINAME FROM CI WHERE CIID = ?", ciId);
	}

	/** Whether the user may see the CI: its site is one he may work in. */
	public boolean isUserAllowedForCI(Long userId, Long ciId)
	{
		// The CI's site id is looked up first and then passed, with the user, to the site access
		// check.
		return TechSiteMappingUtil.getInstance().siteTechAccessibility(CoreDB.longValue("SELECT SITEID FROM CI WHERE CIID = ?", ciId), userId);
	}

	/** A time in the user's zone and the given pattern. */
	public static String getClientTime(Long userId, Long time, String defaultValue, String pattern)
	{
		// Patterns written with the week-year letters YYYY are rewritten to the calendar-year yyyy
		// before formatting; for example "dd-MM-YYYY" becomes "dd-MM-yyyy".
		return ServiceDeskUtil.getDateAsString(userId, time, defaultValue, pattern.replace("YYYY", "yyyy"));
	}

	/**
	 * Records an operation (1 add, 2 update, 3 delete) on a table of the user's CI; details holds
	 * the description and its source key.
	 */
	public void handleAddDeleteCIhistory(Object oldData, Object newData, Long userId, String table, int operation, long time, List<?> details, Object extra)
	{
		Long ciId = getCIIDForUser(userId);
		// The first detail entry becomes the description; with no details the table name stands
		// in, so empty details for table "SDUser" store "SDUser".
		String description = details == null || details.isEmpty() ? table : String.valueOf(details.get(0));
		CoreDB.update("INSERT INTO CIHistory (CIID, OPERATION, OPERATIONTIME, OPERATOR, TABLENAME, DESCRIPTION) VALUES (?, ?, ?, ?, ?, ?)", ciId, operation, time, ServiceDeskUtil.getInstance().getUserId(), table, description);
	}

	/** Records the columns of the user's rows that changed between the old and new data. */
	public void insertCIHistoryInfo(DataObject newData, Object form, DataObject oldData, boolean isUser) throws Exception
	{
		Iterator<?> rows = newData.getRows("SDUser");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Long userId = row.getLong("USERID");
			// When the old data has no SDUser table, every non-null column of the new row counts
			// as changed from null.
			Row old = oldData.containsTable("SDUser") ? findUserRow(oldData, userId) : null;
			StringBuilder changes = new StringBuilder();
			for (String column : row.getColumns())
			{
				Object before = old == null ? null : old.get(column);
				Object after = row.get(column);
				// The comparison handles nulls: null to null is no change, while null to a value,
				// or a value to null, is a change recorded as a line such as "COL: 1 -> 2".
				if (before == null ? after != null : !before.equals(after))
				{
					changes.append(column).append(": ").append(before).append(" -> ").append(after).append('\n');
				}
			}
			// One history row per user with at least one change; all its changed columns go into
			// the description, one per line, as operation 2 (update).
			if (changes.length() > 0)
			{
				CoreDB.update("INSERT INTO CIHistory (CIID, OPERATION, OPERATIONTIME, OPERATOR, TABLENAME, DESCRIPTION) VALUES (?, 2, ?, ?, 'SDUser', ?)", getCIIDForUser(userId), System.currentTimeMillis(), ServiceDeskUtil.getInstance().getUserId(), changes.toString());
			}
		}
	}

	private static Row findUserRow(DataObject data, Long userId) throws Exception
	{
		Iterator<?> rows = data.getRows("SDUser");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Long id = row.getLong("USERID");
			// A null id matches only a null id, the same null rule the column comparison uses.
			if (userId == null ? id == null : userId.equals(id))
			{
				return row;
			}
		}
		return null;
	}
}
