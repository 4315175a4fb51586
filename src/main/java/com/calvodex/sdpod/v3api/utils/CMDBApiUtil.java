package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CMDB helpers of the API handlers: the configuration items linked to records of other entities
 * (EntityInstanceAssociation).
 */
public class CMDBApiUtil
{
	private static final CMDBApiUtil INSTANCE = new CMDBApiUtil();

	public static CMDBApiUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Whether the list asks for the linked CI fields (linked_entity, linked_instance).
	 */
	public boolean isLinkedEntityInInput(ListInfo input)
	{
		List<String> fields = input != null ? input.getRequiredFields() : null;
		return fields != null && (fields.contains("linked_entity") || fields.contains("linked_instance"));
	}

	/**
	 * Left-joins the CI association of the records: EntityInstanceAssociation.INSTANCE_ID is the
	 * record's id.
	 */
	public void addEntityIntsanceAssociationJoinToBaseQuery(SelectQuery query, String entityName, String tableName, String columnName)
	{
		query.addJoin(new Join(tableName, "EntityInstanceAssociation", new String[]{columnName}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
	}

	/**
	 * CI types are the modules (EntityDefinition rows) of the cmdb category.
	 */
	public void applyScopeRuleForCIType(SelectQuery query, APIRequest apiRequest)
	{
		Criteria cmdb = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"), QueryConstants.EQUAL);
		query.setCriteria(query.getCriteria() == null ? cmdb : query.getCriteria().and(cmdb));
	}

	/**
	 * The number of CI types.
	 */
	public Long getNumberOfCITypes()
	{
		return CoreDB.longValue("SELECT COUNT(*) FROM EntityDefinition WHERE CATEGORY_ID = ?", CustomModuleUtil.getCategoryId("cmdb"));
	}

	/**
	 * The level of each CI type below a root type (a type without a parent): 0 for a root, 1 for
	 * its children, and so on.
	 */
	public HashMap<Long, Long> getChildLevelForCITypes()
	{
		HashMap<Long, Long> parents = new HashMap<>();
		for (Object[] row : CoreDB.rows("SELECT ENTITY_ID, PARENT_ID FROM EntityDefinition WHERE CATEGORY_ID = ?", CustomModuleUtil.getCategoryId("cmdb")))
		{
			parents.put(((Number) row[0]).longValue(), row[1] != null ? ((Number) row[1]).longValue() : null);
		}
		HashMap<Long, Long> levels = new HashMap<>();
		for (Long type : parents.keySet())
		{
			long level = 0;
			Long parent = parents.get(type);
			while (parent != null && parents.containsKey(parent) && level <= parents.size())
			{
				level++;
				parent = parents.get(parent);
			}
			levels.put(type, level);
		}
		return levels;
	}

	/**
	 * The deepest level a CI type may have children at (GlobalConfig MAX_CHILD_LEVEL_OF_CITYPE of
	 * CMDB); without that setting there is no limit.
	 */
	public Long getMaxChildLevelForCIType()
	{
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CHILD_LEVEL_OF_CITYPE", "CMDB");
		return value != null ? Long.valueOf(value.trim()) : Long.MAX_VALUE;
	}

	/**
	 * The names of a list of fields (their display names where given), comma separated; any other
	 * value as it is.
	 */
	public Object convertArrayOfFieldAsCommaseparatedString(Object fields)
	{
		if (!(fields instanceof JSONArray))
		{
			return fields;
		}
		StringJoiner names = new StringJoiner(", ");
		for (Object field : (JSONArray) fields)
		{
			if (field instanceof JSONObject)
			{
				JSONObject f = (JSONObject) field;
				names.add(f.optString("display_name", f.optString("name")));
			}
			else
			{
				names.add(String.valueOf(field));
			}
		}
		return names.toString();
	}

	/**
	 * The id of the CMDB additional field (ColumnAliases of the cmdb category) of that API name, or
	 * null.
	 */
	public Long getFieldIdByName(String name)
	{
		return CoreDB.longValue("SELECT COLUMNALIASESID FROM ColumnAliases WHERE CATEGORY_ID = ? AND API_NAME = ?", CustomModuleUtil.getCategoryId("cmdb"), name);
	}

	/**
	 * The field type of the CMDB additional field of that id, or null.
	 */
	public String getFieldTypeById(Long fieldId)
	{
		return CoreDB.value("SELECT FIELD_TYPE FROM ColumnAliases WHERE COLUMNALIASESID = ?", fieldId);
	}

	/**
	 * When the change sets the layouts of a module, completes each field of their sections with
	 * its id (for a field given by API name) or its API name (for a field given by id), from the
	 * module fields (ColumnAliases). A field id that names no field is refused (4001).
	 */
	public void checkFieldsAndConstructLayout(Map<String, FieldDiff> diff, EntityBeanObject bean) throws SDPAPIException
	{
		JSONArray layouts = bean.optJSONArray("layouts");
		if (layouts == null || (diff != null && !diff.containsKey("layouts") && bean.getId() != null))
		{
			return;
		}
		for (int l = 0; l < layouts.length(); l++)
		{
			JSONArray sections = layouts.getJSONObject(l).optJSONArray("sections");
			for (int s = 0; sections != null && s < sections.length(); s++)
			{
				JSONArray fields = sections.getJSONObject(s).optJSONArray("fields");
				for (int f = 0; fields != null && f < fields.length(); f++)
				{
					JSONObject field = fields.getJSONObject(f);
					if (field.has("id") && !field.isNull("id"))
					{
						String name = CoreDB.value("SELECT API_NAME FROM ColumnAliases WHERE COLUMNALIASESID = ?", field.getLong("id"));
						if (name == null)
						{
							throw new SDPAPIException(4001, "layouts");
						}
						field.put("name", name);
					}
					else if (field.has("name"))
					{
						Long id = CoreDB.longValue("SELECT MIN(COLUMNALIASESID) FROM ColumnAliases WHERE API_NAME = ?", field.getString("name"));
						if (id != null)
						{
							field.put("id", id);
						}
					}
				}
			}
		}
	}

	/**
	 * The CI type of the configuration item, or null.
	 */
	public Long getEntityIDForCIID(Long ciId)
	{
		return CoreDB.longValue("SELECT ENTITY_ID FROM CI WHERE CIID = ?", ciId);
	}

	/**
	 * The asset that the configuration item stands for, or null.
	 */
	public Long getAssetIDForCIID(Long ciId)
	{
		return CoreDB.longValue("SELECT MIN(RESOURCEID) FROM Resources WHERE CIID = ?", ciId);
	}

	/**
	 * The computer a software installation is on, or null.
	 */
	public Long getWorkstationIdForInstallation(Long installationId)
	{
		return CoreDB.longValue("SELECT WORKSTATIONID FROM SoftwareInfo WHERE SOFTWAREINFOID = ?", installationId);
	}

	/**
	 * The history diff of a change that dissociates every field of a relationship: the fields the
	 * stored record had (EntityFieldMapping of the old data, by id and API name) against none.
	 */
	public FieldDiff getDissociateAllFieldsDiff(DataObject olddo, DataObject newdo, Entity entity) throws Exception
	{
		JSONArray fields = new JSONArray();
		if (olddo != null && olddo.containsTable("EntityFieldMapping"))
		{
			Iterator<?> rows = olddo.getRows("EntityFieldMapping");
			while (rows.hasNext())
			{
				Long fieldId = ((Row) rows.next()).getLong("FIELD_ID");
				String name = CoreDB.value("SELECT API_NAME FROM ColumnAliases WHERE COLUMNALIASESID = ?", fieldId);
				fields.put(new JSONObject().put("id", fieldId).put("name", name != null ? name : JSONObject.NULL));
			}
		}
		return new FieldDiff("fields", fields, null);
	}

	/** Whether the configuration item exists and is not marked inactive. */
	public boolean isActiveCI(Long ciId)
	{
		Boolean inactive = CoreDB.value("SELECT COALESCE(INACTIVE, FALSE) FROM CI WHERE CIID = ?", ciId);
		return Boolean.FALSE.equals(inactive);
	}

	/** Whether the user may see the configuration item (its site is one he may work in). */
	public boolean isUserAllowedForCI(Long userId, Long ciId)
	{
		return CMDBUtil.getInstance().isUserAllowedForCI(userId, ciId);
	}

	/**
	 * The additional fields of one relationship (ciRelationshipId) of a relationship type
	 * (relationshipId): each user-defined column of columnAliases (ColumnAliases rows: TABLENAME,
	 * COLUMNNAME, API_NAME) with its value in the relationship's row of that table, from
	 * relationshipDetails when it holds the table, else read.
	 */
	public JSONObject getRelationshipAttributesInfo(Long relationshipId, Long ciRelationshipId, DataObject relationshipDetails, DataObject columnAliases) throws Exception
	{
		JSONObject info = new JSONObject();
		Iterator<?> aliases = columnAliases.getRows("ColumnAliases");
		while (aliases.hasNext())
		{
			Row alias = (Row) aliases.next();
			String table = (String) alias.get("TABLENAME");
			String key = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0);
			Criteria ofRelationship = new Criteria(Column.getColumn(table, key), ciRelationshipId, QueryConstants.EQUAL);
			Row row = relationshipDetails.containsTable(table) ? relationshipDetails.getRow(table, ofRelationship) : null;
			if (row == null)
			{
				DataObject stored = DataAccessUtil.getInstance().get(table, ofRelationship);
				row = stored.containsTable(table) ? stored.getFirstRow(table) : null;
			}
			Object value = row == null ? null : row.get((String) alias.get("COLUMNNAME"));
			String name = alias.get("API_NAME") != null ? (String) alias.get("API_NAME") : (String) alias.get("ALIASNAME");
			info.put(name, value == null ? JSONObject.NULL : value);
		}
		return info;
	}
}
