/*
 * Stand-in for the maker's helpdesk settings (com.calvodex.mdh.MDHSettings): the helpdesks of
 * the installation (HelpDeskDetails with their PortalStatus and HelpDeskOwners), the thread's
 * helpdesk and user (MDHThreadLocal), helpdesk scoping of queries (every table with a HELPDESKID
 * column is limited to the thread's helpdesk) and the organisation-admin role (SDOrgAdmin).
 * Edition: the plain single-site edition, so isMDHSetup answers false; no licence is held, so
 * every helpdesk counts as licence-expired.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MDHSettings
{
	private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
	private static final MDHSettings INSTANCE = new MDHSettings();

	static final String ORG_ADMIN_ROLE = "SDOrgAdmin";
	static final String DELETION_IN_PROCESS = "HELPDESK_DELETION_IN_PROCESS";
	static final String UPDATE_IN_PROCESS = "HELPDESK_UPDATE_IN_PROCESS";
	static final String CREATION_IN_PROCESS = "HELPDESK_CREATION_IN_PROCESS";
	private static final String HELPDESK_COLUMN = "HELPDESKID";
	private static final String HELPDESK_SQL = "SELECT h.ID, h.NAME, h.TYPE, h.SHORT_NAME, s.NAME AS STATUS FROM HelpDeskDetails h LEFT JOIN PortalStatus s ON s.ID = h.STATUSID";
	/** A table reference in SQL text: FROM or JOIN, the table, and an optional alias. */
	private static final Pattern TABLE_REF = Pattern.compile("(?i)\\b(from|join)\\s+([A-Za-z_][A-Za-z0-9_]*)(?:\\s+(?:as\\s+)?([A-Za-z_][A-Za-z0-9_]*))?");
	private static final Pattern CLAUSE_END = Pattern.compile("(?i)\\b(group\\s+by|order\\s+by|having|limit|offset|union)\\b");
	private static final List<String> NOT_ALIASES = List.of("on", "where", "left", "right", "inner", "outer", "full", "cross", "join", "group", "order", "having", "limit", "offset", "union");

	public static MDHSettings getInstance()
	{
		return INSTANCE;
	}

	// ------------------------------------------------------------------ edition

	/** Whether several helpdesks run on this installation: not in the plain single-site edition. */
	public Boolean isMDHSetup()
	{
		return Boolean.FALSE;
	}

	/** This program is the asset-management build. */
	public boolean isAssetBuild()
	{
		return true;
	}

	/** No licence is held, so every helpdesk's licence has expired. */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId)
	{
		return true;
	}

	// ------------------------------------------------------------------ helpdesks

	/** The first helpdesk of the installation. */
	public Long getDefaultHelpdeskId()
	{
		return toLong(MDHDB.value("SELECT MIN(ID) FROM HelpDeskDetails"));
	}

	public boolean isDefaultHelpdesk(Long helpdeskId)
	{
		return helpdeskId != null && helpdeskId.equals(getDefaultHelpdeskId());
	}

	/** The thread's helpdesk, else the default one. */
	Long currentHelpdesk()
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return helpdesk != null ? helpdesk : getDefaultHelpdeskId();
	}

	private Map<String, Object> helpdesk(Long helpdeskId)
	{
		List<Map<String, Object>> rows = MDHDB.query(HELPDESK_SQL + " WHERE h.ID = ?", helpdeskId);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private Object helpdeskValue(Long helpdeskId, String column)
	{
		Map<String, Object> row = helpdeskId == null ? null : helpdesk(helpdeskId);
		return row == null ? null : row.get(column);
	}

	public String getHelpdeskName(Long helpdeskId)
	{
		return (String) helpdeskValue(helpdeskId, "NAME");
	}

	/** The name of the helpdesk's PortalStatus (New, Pre-Production, Production, Retired, License expired). */
	public String getHelpdeskStatus(Long helpdeskId)
	{
		return (String) helpdeskValue(helpdeskId, "STATUS");
	}

	public boolean isRetiredHelpdesk(Long helpdeskId)
	{
		return "Retired".equals(getHelpdeskStatus(helpdeskId));
	}

	public boolean isITHelpdesk()
	{
		return isITHelpdesk(currentHelpdesk());
	}

	public boolean isITHelpdesk(Long helpdeskId)
	{
		return "IT".equals(helpdeskValue(helpdeskId, "TYPE"));
	}

	public boolean isCustomHelpdesk(Long helpdeskId)
	{
		return "Custom".equals(helpdeskValue(helpdeskId, "TYPE"));
	}

	public String getPortalShortNameForHelpdesk()
	{
		return (String) helpdeskValue(currentHelpdesk(), "SHORT_NAME");
	}

	/** Id to name of every helpdesk that is not retired. */
	public Map<Long, String> getHelpdeskDetails()
	{
		return helpdeskNames(" WHERE s.NAME IS NULL OR s.NAME <> 'Retired'");
	}

	public Map<Long, String> getAllHelpdeskNames()
	{
		return helpdeskNames("");
	}

	/** Id to name of the IT helpdesks that are not retired. */
	public Map<Long, String> getITPortals()
	{
		return helpdeskNames(" WHERE h.TYPE = 'IT' AND (s.NAME IS NULL OR s.NAME <> 'Retired')");
	}

	/** The helpdesks the thread's user belongs to (all of them for an organisation admin). */
	public Map<Long, String> getAccessiblePortals()
	{
		return getAccessiblePortals(currentUser());
	}

	public Map<Long, String> getAccessiblePortals(Long userId)
	{
		if (userId == null)
		{
			return new LinkedHashMap<>();
		}
		if (isOrganizationAdmin(userId))
		{
			return getAllHelpdeskNames();
		}
		Map<Long, String> portals = new LinkedHashMap<>();
		for (Map<String, Object> row : MDHDB.query("SELECT h.ID, h.NAME FROM HelpDeskDetails h JOIN PortalUsers pu ON pu.HELPDESKID = h.ID WHERE pu.USERID = ? AND pu.STATUS = 'ACTIVE' ORDER BY h.ID", userId))
		{
			portals.put(toLong(row.get("ID")), (String) row.get("NAME"));
		}
		return portals;
	}

	private Map<Long, String> helpdeskNames(String where)
	{
		Map<Long, String> names = new LinkedHashMap<>();
		for (Map<String, Object> row : MDHDB.query(HELPDESK_SQL + where + " ORDER BY h.ID"))
		{
			names.put(toLong(row.get("ID")), (String) row.get("NAME"));
		}
		return names;
	}

	/** Every HelpDeskDetails row. */
	public DataObject getHelpDeskDetailsDOCache()
	{
		WritableDataObject dob = new WritableDataObject();
		for (Row row : MDHDB.rows("HelpDeskDetails", "HelpDeskDetails", "SELECT * FROM HelpDeskDetails ORDER BY ID"))
		{
			dob.addStoredRow(row);
		}
		return dob;
	}

	/** Status id to status name. */
	public Map<Long, String> getPortalStatusDetails()
	{
		Map<Long, String> statuses = new LinkedHashMap<>();
		for (Map<String, Object> row : MDHDB.query("SELECT ID, NAME FROM PortalStatus ORDER BY ID"))
		{
			statuses.put(toLong(row.get("ID")), (String) row.get("NAME"));
		}
		return statuses;
	}

	public Long getPortalStatusId(String statusName)
	{
		return toLong(MDHDB.value("SELECT ID FROM PortalStatus WHERE NAME = ?", statusName));
	}

	/**
	 * The helpdesk an id was issued in: each helpdesk issues ids from its ID_RANGE_START on, so it
	 * is the helpdesk with the greatest range start not above the id.
	 */
	public Long getHelpdeskId(long id)
	{
		return toLong(MDHDB.value("SELECT ID FROM HelpDeskDetails WHERE COALESCE(ID_RANGE_START, 0) <= ? ORDER BY COALESCE(ID_RANGE_START, 0) DESC, ID LIMIT 1", id));
	}

	public Long getHelpdeskId(Long id)
	{
		return id == null ? null : getHelpdeskId(id.longValue());
	}

	public Long getHelpdeskId(String id)
	{
		return id == null ? null : getHelpdeskId(Long.parseLong(id.trim()));
	}

	/** Stores (or, for a DELETE, clears) the helpdesk's alias URL given as "alias_url" of the helpdesk "id". */
	public void saveInstanceAliasURL(Object operation, JSONObject helpdesk)
	{
		String alias = "DELETE".equals(String.valueOf(operation)) ? null : helpdesk.optString("alias_url", null);
		MDHDB.update("UPDATE HelpDeskDetails SET ALIAS_URL = ? WHERE ID = ?", alias, helpdesk.getLong("id"));
	}

	public Boolean isHelpDeskCreationInProcess()
	{
		return Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo(CREATION_IN_PROCESS));
	}

	public boolean isHelpDeskUpdateInProcess()
	{
		return Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo(UPDATE_IN_PROCESS));
	}

	public boolean isHelpDeskDeletionInProcess()
	{
		return Boolean.TRUE.equals(MDHThreadLocal.getAdditionalInfo(DELETION_IN_PROCESS));
	}

	// ------------------------------------------------------------------ owners, admins and users

	Long currentUser()
	{
		Long userId = MDHThreadLocal.getUserId();
		if (userId == null)
		{
			Credential credential = AuthUtil.getUserCredential();
			userId = credential == null ? null : credential.getUserId();
		}
		return userId;
	}

	public ArrayList<Long> getHelpdeskOwnerIds(Long helpdeskId)
	{
		ArrayList<Long> owners = new ArrayList<>();
		for (Object id : MDHDB.column("SELECT USERID FROM HelpDeskOwners WHERE HELPDESKID = ? ORDER BY USERID", helpdeskId))
		{
			owners.add(toLong(id));
		}
		return owners;
	}

	public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId)
	{
		return userId != null && getHelpdeskOwnerIds(helpdeskId).contains(userId);
	}

	public boolean isPortalOwner()
	{
		return isPortalOwnerForHelpdesk(currentHelpdesk(), currentUser());
	}

	/** Whether the thread's user holds the organisation-admin role. */
	public boolean isOrganizationAdmin()
	{
		return isOrganizationAdmin(currentUser());
	}

	public boolean isOrganizationAdmin(Long userId)
	{
		return userId != null && getAllOrganizationAdmins().contains(userId);
	}

	public List<Long> getAllOrganizationAdmins()
	{
		List<Long> admins = new ArrayList<>();
		for (Object id : MDHDB.column("SELECT DISTINCT l.USER_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN SDAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ? ORDER BY l.USER_ID", ORG_ADMIN_ROLE))
		{
			admins.add(toLong(id));
		}
		return admins;
	}

	public boolean isPortalTechnicianInAnyHelpdesk(Long userId)
	{
		return MDHDB.value("SELECT pu.ID FROM PortalUsers pu JOIN PortalTechnicians pt ON pt.ID = pu.ID WHERE pu.USERID = ? AND pu.STATUS = 'ACTIVE' LIMIT 1", userId) != null;
	}

	/** Limits rows of SDUser (USERID) or AaaUser (USER_ID) to the active users of the thread's helpdesk. */
	public Criteria getUserCriteria(String tableName)
	{
		String column = "AaaUser".equalsIgnoreCase(tableName) ? "USER_ID" : "USERID";
		List<Long> users = new ArrayList<>();
		for (Object id : MDHDB.column("SELECT USERID FROM PortalUsers WHERE HELPDESKID = ? AND STATUS = 'ACTIVE' ORDER BY USERID", currentHelpdesk()))
		{
			users.add(toLong(id));
		}
		return new Criteria(Column.getColumn(tableName, column), users.toArray(new Long[0]), QueryConstants.IN);
	}

	/** Forgets the cached roles of everybody in the helpdesk (after its owners changed). */
	public void removeAllOwnersRoleCache(Long helpdeskId)
	{
		MDHUsers.getInstance().forgetRolesOfHelpdesk(helpdeskId);
	}

	/** Ends the signed-in sessions of users who do not own the helpdesk. */
	public void removeNonOwnersActiveSessions(Long helpdeskId)
	{
		List<Long> owners = getHelpdeskOwnerIds(helpdeskId);
		AuthUtil.invalidateSessions(c -> !owners.contains(c.getUserId()));
	}

	/** Takes back the roles granted within the helpdesk. */
	public void removeHelpdeskAllowedRoles(Long helpdeskId)
	{
		MDHDB.update("DELETE FROM SDAuthorizedRole WHERE HELPDESKID = ?", helpdeskId);
		removeAllOwnersRoleCache(helpdeskId);
	}

	public void populateCommonMessageInSystemLog(String module, String category, String message, String title, String operation, Long userId)
	{
		LOGGER.log(Level.INFO, "[{0}/{1}] {2} ({3}, by user {4}): {5}", new Object[]{module, category, title, operation, userId, message});
	}

	// ------------------------------------------------------------------ helpdesk scoping

	/** The table that holds a helpdesk's rows of the given table: one set of tables serves every helpdesk. */
	public String getDynamicTableName(String tableName)
	{
		return tableName;
	}

	private static boolean isHelpdeskScoped(String tableName)
	{
		TableDefinition td = MetaDataUtil.getCachedDefinition(tableName, HELPDESK_COLUMN);
		return td != null && td.getColumnDefinitionByName(HELPDESK_COLUMN) != null;
	}

	/**
	 * Limits every table of the query that has a HELPDESKID column to the thread's helpdesk: the base
	 * table to its rows, joined tables to its rows or none (so outer joins stay outer). No helpdesk
	 * on the thread: no limit.
	 */
	public void updateHelpdeskCriteria(SelectQuery query)
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		if (helpdesk == null)
		{
			return;
		}
		Criteria criteria = query.getCriteria();
		boolean base = true;
		for (Object o : query.getTableList())
		{
			Table table = (Table) o;
			if (isHelpdeskScoped(table.getTableName()))
			{
				Column column = Column.getColumn(table.getTableAlias(), HELPDESK_COLUMN);
				Criteria limit = new Criteria(column, helpdesk, QueryConstants.EQUAL);
				if (!base)
				{
					limit = limit.or(new Criteria(column, null, QueryConstants.EQUAL));
				}
				criteria = criteria == null ? limit : criteria.and(limit);
			}
			base = false;
		}
		query.setCriteria(criteria);
	}

	/** updateHelpdeskCriteria for SQL text: the conditions go into the outermost WHERE clause. */
	public String updateHelpdeskCriteriaForReport(String sql)
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		if (helpdesk == null)
		{
			return sql;
		}
		String masked = maskNested(sql);
		List<String> conditions = new ArrayList<>();
		Matcher m = TABLE_REF.matcher(masked);
		while (m.find())
		{
			String table = m.group(2);
			String alias = m.group(3) != null && !NOT_ALIASES.contains(m.group(3).toLowerCase(Locale.ROOT)) ? m.group(3) : table;
			if (isHelpdeskScoped(table))
			{
				String column = alias + "." + HELPDESK_COLUMN;
				conditions.add("from".equalsIgnoreCase(m.group(1)) ? column + " = " + helpdesk : "(" + column + " = " + helpdesk + " OR " + column + " IS NULL)");
			}
		}
		if (conditions.isEmpty())
		{
			return sql;
		}
		String limit = String.join(" AND ", conditions);
		Matcher end = CLAUSE_END.matcher(masked);
		int clauseEnd = end.find() ? end.start() : sql.length();
		Matcher where = Pattern.compile("(?i)\\bwhere\\b").matcher(masked);
		if (where.find() && where.start() < clauseEnd)
		{
			return sql.substring(0, where.end()) + " " + limit + " AND (" + sql.substring(where.end(), clauseEnd).trim() + ") " + sql.substring(clauseEnd);
		}
		return sql.substring(0, clauseEnd).trim() + " WHERE " + limit + " " + sql.substring(clauseEnd);
	}

	/** The SQL with everything inside parentheses and quotes blanked, so that only the outer query is matched. */
	private static String maskNested(String sql)
	{
		StringBuilder sb = new StringBuilder(sql.length());
		int depth = 0;
		char quote = 0;
		for (char c : sql.toCharArray())
		{
			if (quote != 0)
			{
				sb.append(' ');
				if (c == quote)
				{
					quote = 0;
				}
				continue;
			}
			if (c == '\'' || c == '"')
			{
				quote = c;
				sb.append(' ');
			}
			else if (c == '(')
			{
				depth++;
				sb.append(' ');
			}
			else if (c == ')')
			{
				depth--;
				sb.append(' ');
			}
			else
			{
				sb.append(depth > 0 ? ' ' : c);
			}
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ data across helpdesks

	/** Runs the query over every helpdesk's rows (the query is not limited to the thread's helpdesk). */
	public DataObject getAllHelpdeskData(SelectQuery query) throws Exception
	{
		return DataAccess.get(query);
	}

	/** Writes the data object's changes, whichever helpdesk its rows belong to. */
	public void addAllHelpdeskData(DataObject dataObject) throws Exception
	{
		DataAccess.update(dataObject);
	}

	public void deleteAllHelpdeskData(Criteria criteria) throws Exception
	{
		DataAccess.delete(criteria);
	}

	static Long toLong(Object value)
	{
		return value == null ? null : ((Number) value).longValue();
	}
}
