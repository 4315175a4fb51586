/*
 * Reads module definitions from EntityDefinition, joined to their category, into SDModuleDetail
 * objects, and builds the database tables a module needs. Single lookups by id or API name go
 * through the MODULES cache, which invalidateEntityMetaCache must clear after a module changes;
 * list and plural-name lookups query every time. PARENT_ID links are walked for child and parent
 * lists and to inherit a default layout. The DDL helpers pass every identifier through name() and
 * run each statement through ddl, which also drops the table from MetaDataUtil's cache.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONObject;

/**
 * Modules (EntityDefinition: asset types, CI types, custom modules, sub-forms) with their
 * categories (EntityCategories), parents, layouts (EntityLayout) and report modules
 * (EntityReportModule); the tables made for them at run time.
 */
public class CustomModuleUtil
{
	private static final String MODULE_SQL = "SELECT e.ENTITY_ID, e.API_NAME, e.API_PLURAL_NAME, e.DISPLAY_NAME, e.DISPLAY_PLURAL_NAME, e.CATEGORY_ID, c.NAME, e.PARENT_ID, e.ENTITY_TYPE, e.ICON, e.IS_ACTIVE FROM EntityDefinition e LEFT JOIN EntityCategories c ON c.CATEGORY_ID = e.CATEGORY_ID";
	/**
	 * The cache is keyed by the argument as given, so a module's id and its API name, or two
	 * spellings of its name, are separate entries.
	 */
	private static final Map<Object, SDModuleDetail> MODULES = new ConcurrentHashMap<>();

	private static List<SDModuleDetail> modules(String where, Object... params)
	{
		List<SDModuleDetail> modules = new ArrayList<>();
		for (Object[] row : CoreDB.rows(MODULE_SQL + where + " ORDER BY e.ENTITY_ID", params))
		{
			SDModuleDetail module = new SDModuleDetail(((Number) row[0]).longValue(), (String) row[1]);
			module.setApiSingularName((String) row[1]);
			module.setApiPluralName((String) row[2]);
			module.setDisplaySingularName((String) row[3]);
			// When there is no plural display name, the singular one is used.
			module.setDisplayPluralName(row[4] != null ? (String) row[4] : (String) row[3]);
			module.setCategoryId(row[5] == null ? null : ((Number) row[5]).longValue());
			module.setCategoryName((String) row[6]);
			module.setParentId(row[7] == null ? null : ((Number) row[7]).longValue());
			module.setEntityType((String) row[8]);
			module.setIcon((String) row[9]);
			// Only an explicit FALSE makes a module inactive; NULL counts as active, matching the
			// IS NOT FALSE filter in getModuleListByPredicate.
			module.setActive(!Boolean.FALSE.equals(row[10]));
			// Each module costs one more query for its ModuleConfiguration pairs, which the
			// created_by and allowed_users lines just below read.
			for (Object[] config : CoreDB.rows("SELECT CONFIG_KEY, CONFIG_VALUE FROM ModuleConfiguration WHERE ENTITY_ID = ?", module.getId()))
			{
				module.setModuleConfiguration((String) config[0], (String) config[1]);
			}
			// The creator of a custom module and who may use its records ("All" or "Associated").
			String createdBy = module.getModuleConfiguration("created_by");
			module.setCreatedBy(createdBy == null ? null : Long.valueOf(createdBy));
			String allowedUsers = module.getModuleConfiguration("allowed_users");
			module.setModulePermission(allowedUsers == null ? null : new CustomPermission(allowedUsers));
			modules.add(module);
		}
		return modules;
	}

	/** A module by id or API name; null when there is none. */
	public static SDModuleDetail getModuleDetails(Object module)
	{
		if (module == null)
		{
			return null;
		}
		// computeIfAbsent stores nothing when the function returns null, so an unknown id or name
		// is queried again on every call. A Number key is looked up by ENTITY_ID; any other key is
		// looked up by its text, ignoring case.
		return MODULES.computeIfAbsent(module, key -> {
			List<SDModuleDetail> found = key instanceof Number ? modules(" WHERE e.ENTITY_ID = ?", ((Number) key).longValue()) : modules(" WHERE LOWER(e.API_NAME) = LOWER(?)", String.valueOf(key));
			return found.isEmpty() ? null : found.get(0);
		});
	}

	public static SDModuleDetail getModuleDetailByApiPluralName(String pluralName)
	{
		// This lookup is not cached and queries on every call.
		List<SDModuleDetail> found = modules(" WHERE LOWER(e.API_PLURAL_NAME) = LOWER(?)", pluralName);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Drops the cached module details (after a module changes). */
	public static void invalidateEntityMetaCache()
	{
		// Clears every entry, whether keyed by id or by name.
		MODULES.clear();
	}

	public static Long getEntityID(String name)
	{
		// A String always goes to the API-name lookup, so "12" is treated as a name, not an id.
		SDModuleDetail module = getModuleDetails(name);
		return module == null ? null : module.getId();
	}

	public static String getEntityName(Long entityId)
	{
		SDModuleDetail module = getModuleDetails(entityId);
		return module == null ? null : module.getName();
	}

	public static Long getCategoryId(String category)
	{
		return CoreDB.longValue("SELECT CATEGORY_ID FROM EntityCategories WHERE LOWER(NAME) = LOWER(?)", category);
	}

	public static String getCategoryName(Long categoryId)
	{
		return CoreDB.value("SELECT NAME FROM EntityCategories WHERE CATEGORY_ID = ?", categoryId);
	}

	/** Active modules that pass the test. */
	public static List<SDModuleDetail> getModuleListByPredicate(Predicate<SDModuleDetail> predicate)
	{
		// IS NOT FALSE keeps rows whose IS_ACTIVE is NULL, so the predicate sees every module that
		// is not switched off.
		return modules(" WHERE e.IS_ACTIVE IS NOT FALSE").stream().filter(predicate).collect(Collectors.toList());
	}

	public static List<SDModuleDetail> getAllModuleListByPredicate(Predicate<SDModuleDetail> predicate)
	{
		return modules("").stream().filter(predicate).collect(Collectors.toList());
	}

	/** Modules made by users (their type is a custom entity type). */
	public static List<SDModuleDetail> getCustomConfigurations()
	{
		return getAllModuleListByPredicate(module -> module.getCustomEntityType() != null);
	}

	/** Active custom modules that have a tab of their own. */
	public static List<SDModuleDetail> getWebTabCustomModules()
	{
		return getModuleListByPredicate(module -> "CUSTOM_MODULE".equalsIgnoreCase(module.getEntityType()));
	}

	public static boolean isCustomModuleEnabled()
	{
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "MODULE_ENABLED", "true"));
	}

	/** Whether rules of the workflow type (e.g. on create) are switched on for the module. */
	public static boolean isCustomModuleRuleConfigEnabled(String module, String workflowType)
	{
		SDModuleDetail detail = getModuleDetails(module);
		// The key is "rule_" plus the lower-cased type, so "ON_CREATE" reads rule_on_create. A
		// missing key gives parseBoolean(null), which is false, and an unknown module also gives
		// false.
		return detail != null && Boolean.parseBoolean(detail.getModuleConfiguration("rule_" + workflowType.toLowerCase()));
	}

	/** The modules below this one (children, their children, ...). */
	public static ArrayList<Long> getChildModules(Long moduleId)
	{
		ArrayList<Long> children = new ArrayList<>();
		// The walk is depth first: each child is followed by all its descendants before the next
		// sibling. If 1 has children 2 and 5, and 2 has child 3, the result is [2, 3, 5].
		for (Long child : CoreDB.<Number>column("SELECT ENTITY_ID FROM EntityDefinition WHERE PARENT_ID = ? ORDER BY ENTITY_ID", moduleId).stream().map(Number::longValue).collect(Collectors.toList()))
		{
			children.add(child);
			children.addAll(getChildModules(child));
		}
		return children;
	}

	/** The modules above this one, nearest first. */
	public static ArrayList<Long> getParentModules(Long moduleId)
	{
		ArrayList<Long> parents = new ArrayList<>();
		// The loop stops at the top or as soon as a module repeats, so a parent loop ends. For 3
		// under 2 under 1, the result for 3 is [2, 1].
		for (SDModuleDetail parent = getParentModule(moduleId); parent != null && !parents.contains(parent.getId()); parent = getParentModule(parent.getId()))
		{
			parents.add(parent.getId());
		}
		return parents;
	}

	public static SDModuleDetail getParentModule(Long moduleId)
	{
		SDModuleDetail module = getModuleDetails(moduleId);
		return module == null || module.getParentId() == null ? null : getModuleDetails(module.getParentId());
	}

	/** The module's default layout (EntityLayout), else its nearest parent's; null when none. */
	public static JSONObject getDefaultLayout(Entity entity, Long moduleId)
	{
		// Tries the module itself first, then each ancestor in turn, and returns the first default
		// layout found, parsed from its stored text.
		for (Long id = moduleId; id != null; id = getParentModule(id) == null ? null : getParentModule(id).getId())
		{
			String layout = CoreDB.value("SELECT LAYOUT FROM EntityLayout WHERE ENTITY_ID = ? AND IS_DEFAULT = TRUE", id);
			if (layout != null)
			{
				return new JSONObject(layout);
			}
		}
		return null;
	}

	/**
	 * The API entity of a module made at run time: the template of its category (the entity named
	 * after the category, else base_CATEGORY_template as the instance handlers name their base),
	 * named after the module.
	 */
	public static DynamicEntity getDynamicEntityByModule(SDModuleDetail module)
	{
		// A module without a category gets empty meta apart from its own names.
		Entity template = module.getCategoryName() == null ? null : Entity.getByName(module.getCategoryName());
		if (template == null && module.getCategoryName() != null)
		{
			template = Entity.getByName("base_" + module.getCategoryName() + "_template");
		}
		// The template's meta is copied through its text, so the names put next do not change the
		// template.
		JSONObject meta = template == null ? new JSONObject() : new JSONObject(template.getMeta().toString());
		meta.put("name", module.getName()).put("plural_name", module.getApiPluralName()).put("display_name", module.getDisplaySingularName());
		return new DynamicEntity(module.getName(), meta, module.getId(), null);
	}

	/** Field ids and API names of a module (ColumnAliases through EntityFieldMapping). */
	public static BidiMap<Long, String> getFieldIdNameMap(Long entityId)
	{
		BidiMap<Long, String> fields = new DualHashBidiMap<>();
		// A BidiMap keeps each value only once: if two fields share an API name, the later row
		// replaces the earlier mapping.
		for (Object[] row : CoreDB.rows("SELECT c.COLUMNALIASESID, c.API_NAME FROM ColumnAliases c JOIN EntityFieldMapping m ON m.FIELD_ID = c.COLUMNALIASESID WHERE m.ENTITY_ID = ?", entityId))
		{
			fields.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return fields;
	}

	/** The report module of a module by name. */
	public static Long getReportIdForModule(String module)
	{
		return CoreDB.longValue("SELECT r.REPORT_ID FROM EntityReportModule r JOIN EntityDefinition e ON e.ENTITY_ID = r.ENTITY_ID WHERE LOWER(e.API_NAME) = LOWER(?) ORDER BY r.REPORT_ID", module);
	}

	/** The report modules of a module by id, first made first. */
	public static List<Long> getReportIdForModule(Long moduleId)
	{
		List<Long> ids = new ArrayList<>();
		for (Object[] row : CoreDB.rows("SELECT REPORT_ID FROM EntityReportModule WHERE ENTITY_ID = ? ORDER BY REPORT_ID", moduleId))
		{
			ids.add(((Number) row[0]).longValue());
		}
		return ids;
	}

	/** The report column type of a field type. */
	public static String getReportDataType(Object fieldType)
	{
		// Matching ignores case, and a null type becomes "null" and falls to CHAR; "Lookup" gives
		// BIGINT and "Price" gives DOUBLE. Dates map to DATE here, while sqlType stores DATE
		// columns as BIGINT.
		switch (String.valueOf(fieldType).toLowerCase())
		{
			case "long":
			case "lookup":
			case "object":
				return "BIGINT";
			case "integer":
			case "int":
				return "INTEGER";
			case "double":
			case "decimal":
			case "price":
				return "DOUBLE";
			case "boolean":
				return "BOOLEAN";
			case "date":
			case "datetime":
				return "DATE";
			default:
				return "CHAR";
		}
	}

	/** Makes the category's fields table of a module and answers its configuration (current_table). */
	public static EntityBeanObject addAndGetEntityCategoryConfig(String moduleName, Long entityId, EntityBeanObject category) throws Exception
	{
		// A module "my-assets" gives the table "myassets_fields". The table is made before the
		// EntityCategoryConfig row is inserted, so the stored CURRENT_TABLE names a table that
		// already exists.
		String table = name(moduleName + "_fields");
		createDynamicTable(table, category.getString("base_table"), category.getString("pk_column"), Boolean.FALSE, null);
		CoreDB.update("INSERT INTO EntityCategoryConfig (CATEGORY_ID, ENTITY_ID, CURRENT_TABLE) VALUES (?, ?, ?)", category.getId(), entityId, table);
		EntityBeanObject config = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category_config"));
		config.put("current_table", table);
		config.put("entity", new JSONObject().put("id", entityId));
		return config;
	}

	// ---------------------------------------------------------------- tables made at run time

	private static String name(String identifier)
	{
		// Keeps only ASCII letters, digits and underscores, so "Asset Type-2" becomes
		// "AssetType2"; every identifier in the DDL below passes through here before it is joined
		// into the SQL text.
		return identifier.replaceAll("[^A-Za-z0-9_]", "");
	}

	private static void ddl(String table, String sql)
	{
		CoreDB.update(sql);
		// After each statement runs, the table's entry is dropped from MetaDataUtil's cache.
		MetaDataUtil.removeFromCache(name(table));
	}

	/**
	 * Dates and date-times are stored as BIGINT. Unknown types become text: VARCHAR(size), or
	 * VARCHAR(250) when size is 0 or less; ("CHAR", 100) gives VARCHAR(100).
	 */
	private static String sqlType(String type, int size)
	{
		switch (type.toUpperCase())
		{
			case "BOOLEAN":
				return "BOOLEAN";
			case "BIGINT":
			case "DATE":
			case "DATETIME":
				return "BIGINT";
			case "INTEGER":
				return "INTEGER";
			case "DOUBLE":
			case "DECIMAL":
				return "DOUBLE PRECISION";
			default:
				return size > 0 ? "VARCHAR(" + size + ")" : "VARCHAR(250)";
		}
	}

	/** A table whose key refers to the base table's key: one row of extra fields per base row. */
	public static void createDynamicTable(String table, String baseTable, String pkColumn, Boolean multiSelect, Object unused)
	{
		String pk = name(pkColumn);
		// Single-select makes the base key the primary key, one row per base row. Multi-select
		// keys rows by base key, FIELD_ID and VALUE, so one base row holds many values per field.
		// Both forms cascade deletes from the base table.
		String columns = Boolean.TRUE.equals(multiSelect) ? pk + " BIGINT NOT NULL REFERENCES " + name(baseTable) + " ON DELETE CASCADE, FIELD_ID BIGINT NOT NULL, VALUE VARCHAR(250), PRIMARY KEY (" + pk + ", FIELD_ID, VALUE)" : pk + " BIGINT PRIMARY KEY REFERENCES " + name(baseTable) + " ON DELETE CASCADE";
		// IF NOT EXISTS makes a repeated call do nothing, even when the existing table has other
		// columns.
		ddl(table, "CREATE TABLE IF NOT EXISTS " + name(table) + " (" + columns + ")");
	}

	/** A table of pairs linking rows of the parent and child tables. */
	public static void createMappingTable(String table, String parentTable, String childTable, String parentColumn, String childColumn)
	{
		// The pair is the primary key, so each link is stored once, and deleting a row on either
		// side removes its links.
		ddl(table, "CREATE TABLE IF NOT EXISTS " + name(table) + " (" + name(parentColumn) + " BIGINT NOT NULL REFERENCES " + name(parentTable) + " ON DELETE CASCADE, " + name(childColumn) + " BIGINT NOT NULL REFERENCES " + name(childTable) + " ON DELETE CASCADE, PRIMARY KEY (" + name(parentColumn) + ", " + name(childColumn) + "))");
	}

	/** A table of pairs linking records of two modules. */
	public static void createDynamicAssociationTable(String table, Long sourceModuleId, Long destinationModuleId)
	{
		// There are no foreign keys, so deleting a record does not remove its pairs from this
		// table; the key still stores each pair only once.
		ddl(table, "CREATE TABLE IF NOT EXISTS " + name(table) + " (SOURCE_ID BIGINT NOT NULL, DESTINATION_ID BIGINT NOT NULL, PRIMARY KEY (SOURCE_ID, DESTINATION_ID))");
	}

	public static void dropTable(String table)
	{
		ddl(table, "DROP TABLE IF EXISTS " + name(table));
	}

	public static void addDynamicColumn(String table, String column, String type, int size)
	{
		// IF NOT EXISTS leaves an existing column of that name as it is, whatever its type.
		ddl(table, "ALTER TABLE " + name(table) + " ADD COLUMN IF NOT EXISTS " + name(column) + " " + sqlType(type, size));
	}

	public static void removeColumn(String table, String column)
	{
		ddl(table, "ALTER TABLE " + name(table) + " DROP COLUMN IF EXISTS " + name(column));
	}

	public static void addIndexColumn(String table, String column)
	{
		// The index is named table_column, for example Asset_NAME.
		ddl(table, "CREATE INDEX IF NOT EXISTS " + name(table) + "_" + name(column) + " ON " + name(table) + " (" + name(column) + ")");
	}

	/** A foreign key; constraint 1 cascades deletes, 2 sets null, else restricts. */
	public static void addForeignKey(String table, String refTable, String column, String refColumn, int constraint)
	{
		String action = constraint == 1 ? "CASCADE" : constraint == 2 ? "SET NULL" : "RESTRICT";
		String fk = name(table) + "_" + name(column) + "_FK";
		// The constraint is named table_column_FK, for example Asset_OWNER_FK. It is dropped and
		// added in the same statement, so calling again replaces it with the new reference and
		// delete action.
		ddl(table, "ALTER TABLE " + name(table) + " DROP CONSTRAINT IF EXISTS " + fk + ", ADD CONSTRAINT " + fk + " FOREIGN KEY (" + name(column) + ") REFERENCES " + name(refTable) + " (" + name(refColumn) + ") ON DELETE " + action);
	}
}
