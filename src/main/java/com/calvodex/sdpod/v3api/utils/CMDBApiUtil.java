/*
 * Helpers for the CMDB API handlers. CI types are the EntityDefinition rows of the cmdb category.
 * A CI's link to a record of another module is an EntityInstanceAssociation row: INSTANCE_ID is
 * the CI, and the ASSOCIATED_ columns hold the record. Links between CIs are InstanceRelationship
 * rows named through AssociationType, and business views live in RelationshipView and
 * RelationshipViewData. The query helpers add joins and criteria to a caller's SelectQuery, the
 * action methods wrap their JSON in an APIResult through result(), and the delete helpers take
 * arrays of CI ids.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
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
		// A null list, or one without required fields, is false.
		List<String> fields = input != null ? input.getRequiredFields() : null;
		return fields != null && (fields.contains("linked_entity") || fields.contains("linked_instance"));
	}

	/**
	 * Left-joins the CI association of the records: EntityInstanceAssociation.INSTANCE_ID is the
	 * record's id.
	 */
	public void addEntityIntsanceAssociationJoinToBaseQuery(SelectQuery query, String entityName, String tableName, String columnName)
	{
		// A left join keeps the records that have no CI link; for them the association columns are
		// null.
		query.addJoin(new Join(tableName, "EntityInstanceAssociation", new String[]{columnName}, new String[]{"INSTANCE_ID"}, Join.LEFT_JOIN));
	}

	/**
	 * CI types are the modules (EntityDefinition rows) of the cmdb category.
	 */
	public void applyScopeRuleForCIType(SelectQuery query, APIRequest apiRequest)
	{
		Criteria cmdb = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"), QueryConstants.EQUAL);
		// The cmdb criterion is ANDed onto any criteria already set, so the caller's filters stay.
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
			// A type without a parent is stored with a null parent and counts as a root.
			parents.put(((Number) row[0]).longValue(), row[1] != null ? ((Number) row[1]).longValue() : null);
		}
		HashMap<Long, Long> levels = new HashMap<>();
		for (Long type : parents.keySet())
		{
			long level = 0;
			Long parent = parents.get(type);
			// The walk stops at a null parent or at a parent outside the cmdb types, so a type
			// whose parent is not a CI type counts as a root. For example, A is a root, B's parent
			// is A and C's parent is B, which gives C level 2. The level <= size bound ends a loop
			// of parents: two types pointing at each other, with size 2, stop at level 3.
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
		// The value is trimmed before parsing, and a non-numeric value throws
		// NumberFormatException. Long.MAX_VALUE stands for no limit.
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
				// A field without a display name shows its name, and one without either shows an
				// empty string. For example, [{"name":"a","display_name":"A"},"b"] gives "A, b".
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
		// Layouts are processed for a new bean (no id), when no diff is given, or when the diff
		// holds "layouts". An update whose diff leaves the layouts alone is skipped.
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
					// An id wins over a name: the stored API name replaces whatever name was sent.
					// An unknown id throws 4001 at once, after the fields before it have already
					// been completed in place.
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
						// Asset-module beans look the name up in the asset category and all others
						// in the cmdb category. A name that is not found stays without an id and
						// raises no error.
						Long id = bean instanceof AssetModuleBean ? CoreDB.longValue("SELECT COLUMNALIASESID FROM ColumnAliases WHERE CATEGORY_ID = ? AND API_NAME = ?", CustomModuleUtil.getCategoryId("asset"), field.getString("name")) : getFieldIdByName(field.getString("name"));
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
		// When several assets share the CI, the lowest asset id is returned.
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
		// A null data object, or one without EntityFieldMapping rows, gives an empty list of old
		// fields.
		if (olddo != null && olddo.containsTable("EntityFieldMapping"))
		{
			Iterator<?> rows = olddo.getRows("EntityFieldMapping");
			while (rows.hasNext())
			{
				Long fieldId = ((Row) rows.next()).getLong("FIELD_ID");
				String name = CoreDB.value("SELECT API_NAME FROM ColumnAliases WHERE COLUMNALIASESID = ?", fieldId);
				// A field id with no ColumnAliases row is listed with a JSON null name.
				fields.put(new JSONObject().put("id", fieldId).put("name", name != null ? name : JSONObject.NULL));
			}
		}
		return new FieldDiff("fields", fields, null);
	}

	/** Whether the configuration item exists and is not marked inactive. */
	public boolean isActiveCI(Long ciId)
	{
		// COALESCE makes a null INACTIVE count as active. A missing CI gives null here, so the
		// result is false.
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
			// The relationship's row is found by the first primary-key column of each field's
			// table, compared with ciRelationshipId.
			String key = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0);
			Criteria ofRelationship = new Criteria(Column.getColumn(table, key), ciRelationshipId, QueryConstants.EQUAL);
			// Rows already held in relationshipDetails are used first. Only when a table or row is
			// missing is it read from the database, once per field.
			Row row = relationshipDetails.containsTable(table) ? relationshipDetails.getRow(table, ofRelationship) : null;
			if (row == null)
			{
				DataObject stored = DataAccessUtil.getInstance().get(table, ofRelationship);
				row = stored.containsTable(table) ? stored.getFirstRow(table) : null;
			}
			Object value = row == null ? null : row.get((String) alias.get("COLUMNNAME"));
			// The key is the API name, or the alias name when the field has none.
			String name = alias.get("API_NAME") != null ? (String) alias.get("API_NAME") : (String) alias.get("ALIASNAME");
			// A field whose row is not found is still listed, with a JSON null value.
			info.put(name, value == null ? JSONObject.NULL : value);
		}
		return info;
	}

	/**
	 * A technician whose access is restricted to his sites sees only the CIs of those sites.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, Entity entity, APIRequest apiRequest)
	{
		// The site criterion is added only when sites are enabled and access is restricted. A null
		// criterion leaves the query as it is.
		if (ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			Criteria site = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(apiRequest.userId, "CI", "SITEID");
			if (site != null)
			{
				query.setCriteria(query.getCriteria() == null ? site : query.getCriteria().and(site));
			}
		}
	}

	/**
	 * A CI field offers only active CIs.
	 */
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
	{
		// The null test is needed because in SQL a NOT_EQUAL comparison with null is never true,
		// so a CI with a null INACTIVE would otherwise be left out.
		Criteria active = new Criteria(Column.getColumn("CI", "INACTIVE"), Boolean.TRUE, QueryConstants.NOT_EQUAL)
				.or(new Criteria(Column.getColumn("CI", "INACTIVE"), null, QueryConstants.EQUAL));
		return crit == null ? active : crit.and(active);
	}

	/**
	 * A user allowed only his associated CIs may view a CI linked to himself.
	 */
	public boolean isAuthorizedToViewCI(Ci ci, Object handler)
	{
		// The CI counts as linked to the user when an association row joins the CI to the user
		// module and the current user's id.
		return CoreDB.longValue("SELECT COUNT(*) FROM EntityInstanceAssociation WHERE INSTANCE_ID = ? AND ASSOCIATED_ENTITY_ID = ? AND ASSOCIATED_INSTANCE_ID = ?",
				ci.getId(), CustomModuleUtil.getEntityID("user"), ServiceDeskUtil.getInstance().getUserId()) > 0;
	}

	/**
	 * A CI may be linked only to a record of a module that can be marked as CI.
	 */
	public boolean isAuthorizedRefferEntity(AuthInfo info, Ci ci) throws Exception
	{
		// A CI without a linked module passes.
		if (ci == null || ci.getLinkedEntity() == null)
		{
			return true;
		}
		return getAllowedEntityForMarkAsCI(ServiceDeskUtil.getInstance().getUserId(), null).contains(ci.getLinkedEntity().optLong("id"));
	}

	/**
	 * The modules whose records can be marked as CI: users, departments, support groups, service
	 * categories, software installations and every asset module.
	 */
	public List<Long> getAllowedEntityForMarkAsCI(Long userId, APIRequest apiRequest)
	{
		// The stream's toList() result is copied into an ArrayList so the named modules can be
		// added. The asset modules come first, and names without a module are skipped.
		List<Long> ids = new ArrayList<>(CoreDB.<Number>column("SELECT ENTITY_ID FROM EntityDefinition WHERE CATEGORY_ID = ?", CustomModuleUtil.getCategoryId("asset")).stream().map(Number::longValue).toList());
		for (String name : new String[]{"user", "department", "support_group", "service_category", "software_installation"})
		{
			Long id = CustomModuleUtil.getEntityID(name);
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * The records of a module already marked as CI (to be left out of the choices).
	 */
	public DerivedColumn getLinkedEntityCriteria(String entityName)
	{
		SelectQuery linked = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
		linked.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"));
		linked.setCriteria(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), CustomModuleUtil.getEntityID(entityName), QueryConstants.EQUAL));
		// The derived column, named LINKED, yields the ids of the records of that module that have
		// an association row.
		return new DerivedColumn("LINKED", linked);
	}

	/**
	 * Adds (or, when the CI has one, updates) the association row linking the CI to its record.
	 */
	public void updateEntityInstanceAssociationRow(DataObject dobj, Object instanceId, Object entityId, Object associatedInstanceId, Object associatedEntityId) throws Exception
	{
		// Only the first association row of the data object is considered.
		Row row = dobj.containsTable("EntityInstanceAssociation") ? dobj.getFirstRow("EntityInstanceAssociation") : null;
		if (row == null)
		{
			row = new Row("EntityInstanceAssociation");
			row.set("INSTANCE_ID", instanceId);
			row.set("ENTITY_ID", entityId);
			row.set("ASSOCIATED_INSTANCE_ID", associatedInstanceId);
			row.set("ASSOCIATED_ENTITY_ID", associatedEntityId);
			dobj.addRow(row);
			return;
		}
		// On update, only the associated record changes; INSTANCE_ID and ENTITY_ID of the row
		// stay.
		row.set("ASSOCIATED_INSTANCE_ID", associatedInstanceId);
		row.set("ASSOCIATED_ENTITY_ID", associatedEntityId);
		dobj.updateRow(row);
	}

	/**
	 * Deletes the association rows that point at the records of a module; withOwn also deletes
	 * the records' own links (rows of the module or its child modules, such as the CI types).
	 */
	public void deleteEntityInstanceAssociation(Long[] ids, Long entityId, boolean withOwn) throws Exception
	{
		// The first delete removes the rows where these ids are the linked record in that module.
		// The second removes the rows where these ids are the CI side, under the module or any of
		// its child modules.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), entityId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), ids, QueryConstants.IN)));
		if (withOwn)
		{
			List<Long> modules = CustomModuleUtil.getChildModules(entityId);
			modules.add(entityId);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), modules.toArray(), QueryConstants.IN)
					.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ids, QueryConstants.IN)));
		}
	}

	/**
	 * Deletes the additional field values of the CIs: their rows in the tables of the CMDB fields
	 * (ColumnAliases of the cmdb category) other than CI itself.
	 */
	public void deleteAllAdditionalFields(Long[] ids) throws Exception
	{
		// One delete runs per distinct field table, matched on CIID. The CI table is excluded, so
		// the CIs' own rows remain.
		for (String table : CoreDB.<String>column("SELECT DISTINCT TABLENAME FROM ColumnAliases WHERE CATEGORY_ID = ? AND TABLENAME <> 'CI'", CustomModuleUtil.getCategoryId("cmdb")))
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, "CIID"), ids, QueryConstants.IN));
		}
	}

	/**
	 * Deletes the business views built on the CIs.
	 */
	public void deleteBusinessViewWithBaseCI(Long[] ids) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("RelationshipView", "BASECIID"), ids, QueryConstants.IN));
	}

	/**
	 * The history diff of the record a CI is linked to: the old and new linked instances' ids,
	 * empty when unchanged.
	 */
	public List<FieldDiff> getLinkedInstanceDiff(Ci oldBean, Ci newBean)
	{
		List<FieldDiff> diffs = new ArrayList<>();
		Object oldId = oldBean != null && oldBean.getLinkedInstance() != null ? oldBean.getLinkedInstance().opt("id") : null;
		Object newId = newBean != null && newBean.getLinkedInstance() != null ? newBean.getLinkedInstance().opt("id") : null;
		// A diff is produced only when both beans exist and the new one carries linked_instance.
		// Ids are compared as strings, so 12 and "12" are equal and two nulls are equal. For
		// example, old id 12 and a new null value give the diff (12, null).
		if (oldBean != null && newBean != null && newBean.has("linked_instance") && !String.valueOf(oldId).equals(String.valueOf(newId)))
		{
			diffs.add(new FieldDiff("linked_instance", oldId, newId));
		}
		return diffs;
	}

	/**
	 * Whether the user may open the record a CI is linked to: a technician may; otherwise only a
	 * record linked to himself.
	 */
	public boolean canViewAssociatedInstance(JSONObject instance, Long entityId)
	{
		// Any user type other than Requester may view. A requester may view only a user record
		// whose id is his own, and optLong gives 0 when the instance has no id.
		return !"Requester".equals(ServiceDeskUtil.getInstance().getUserType())
				|| (entityId.equals(CustomModuleUtil.getEntityID("user")) && ServiceDeskUtil.getInstance().getUserId().equals(instance.optLong("id")));
	}

	/**
	 * For relationship forms only the fields that can be matched: no read-only, attachment or
	 * linked-record fields.
	 */
	public JSONObject getMetaInfoFieldsForRelationship(JSONObject fields)
	{
		JSONObject kept = new JSONObject();
		for (String key : fields.keySet())
		{
			JSONObject field = fields.optJSONObject(key);
			// optBoolean is false when read_only is absent, so such fields are kept.
			if (field != null && !field.optBoolean("read_only") && !"attachments".equals(key) && !"linked_instance".equals(key) && !"linked_entity".equals(key))
			{
				kept.put(key, field);
			}
		}
		return kept;
	}

	/**
	 * Moves the CIs (the request's id or ids) to the CI type given as module.
	 */
	public APIResult modifyCIType(APIRequest apiRequest)
	{
		JSONObject input = apiRequest.inputData.getInputJSON();
		// The input may wrap the CI under the entity's name or hold its fields directly.
		JSONObject ci = input.optJSONObject(apiRequest.entity.getName()) != null ? input.optJSONObject(apiRequest.entity.getName()) : input;
		long typeId = ci.getJSONObject("module").getLong("id");
		// A bulk request's ids are used when present; otherwise the single id of the path.
		Long[] ids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : new Long[]{apiRequest.inputData.getEntityId()};
		JSONArray moved = new JSONArray();
		for (Long id : ids)
		{
			// Each CI is updated by its own statement. The response lists every given id with the
			// new type.
			CoreDB.update("UPDATE CI SET ENTITY_ID = ? WHERE CIID = ?", typeId, id);
			moved.put(new JSONObject().put("id", id).put("module", new JSONObject().put("id", typeId)));
		}
		return result(apiRequest.entity.getName(), moved);
	}

	/**
	 * The modules that CIs are linked to, for filtering the CIs by linked module.
	 */
	public APIResult getCIInvokedEntitiesFilter(APIRequest apiRequest)
	{
		JSONArray modules = new JSONArray();
		// Each linked module appears once, ordered by module id.
		for (Object[] row : CoreDB.rows("SELECT DISTINCT d.ENTITY_ID, d.API_NAME FROM EntityInstanceAssociation a JOIN CI c ON c.CIID = a.INSTANCE_ID JOIN EntityDefinition d ON d.ENTITY_ID = a.ASSOCIATED_ENTITY_ID ORDER BY d.ENTITY_ID"))
		{
			modules.put(new JSONObject().put("id", row[0]).put("name", row[1]));
		}
		return result("association_filter", modules);
	}

	/**
	 * Adds a copy of the CI (its name may be given in the input), without its link to a record,
	 * which only one CI may have.
	 */
	public APIResult copyInstance(APIRequest apiRequest, EntityBeanObject bean, Entity entity)
	{
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject given = input != null ? input.optJSONObject(entity.getName()) : null;
		String name = given != null && given.has("name") ? given.getString("name") : bean.getString("name");
		// The copy takes its type, site and inactive flag from the source CI in the same
		// statement, and RETURNING gives the new id. No association rows are copied, so the copy
		// has no linked record.
		Long id = CoreDB.insert("INSERT INTO CI (CINAME, ENTITY_ID, SITEID, INACTIVE) SELECT ?, ENTITY_ID, SITEID, INACTIVE FROM CI WHERE CIID = ? RETURNING CIID", name, bean.getId());
		return result(entity.getName(), new JSONObject().put("id", id).put("name", name));
	}

	/**
	 * The relationships of the CI, either side, grouped as the legacy ci_relationships call reads
	 * them: "<type id>_<direction>" gives the type's name (the inverse name when the CI is the
	 * destination), the count, and per related CI type its display name and the CIs (ci_name).
	 */
	public APIResult getAllCIRelationship(APIRequest apiRequest)
	{
		Long ciId = ciOf(apiRequest);
		JSONObject groups = new JSONObject();
		// The related CI is chosen by CASE as the other end of each relationship. row[2] is true
		// when the CI is the source, and row[3] is the type name for that direction. A missing
		// type becomes 0 through COALESCE.
		for (Object[] row : CoreDB.rows("SELECT r.INSTANCE_ID, COALESCE(r.ASSOCIATION_TYPEID, 0), r.SOURCE_INSTANCE_ID = ?, CASE WHEN r.SOURCE_INSTANCE_ID = ? THEN t.TYPE_NAME ELSE t.INVERSE_TYPE_NAME END, c.CIID, c.CINAME, c.ENTITY_ID, e.DISPLAY_NAME FROM InstanceRelationship r LEFT JOIN AssociationType t ON t.ASSOCIATION_TYPEID = r.ASSOCIATION_TYPEID JOIN CI c ON c.CIID = CASE WHEN r.SOURCE_INSTANCE_ID = ? THEN r.DESTINATION_INSTANCE_ID ELSE r.SOURCE_INSTANCE_ID END LEFT JOIN EntityDefinition e ON e.ENTITY_ID = c.ENTITY_ID WHERE r.SOURCE_INSTANCE_ID = ? OR r.DESTINATION_INSTANCE_ID = ? ORDER BY r.INSTANCE_ID", ciId, ciId, ciId, ciId, ciId))
		{
			// For example, type 7 with the CI as source gives "7_forward", and an untyped
			// relationship with the CI as destination gives "0_inverse".
			String key = row[1] + (Boolean.TRUE.equals(row[2]) ? "_forward" : "_inverse");
			JSONObject group = groups.optJSONObject(key);
			if (group == null)
			{
				// A group without a type name gets an empty name.
				group = new JSONObject().put("name", row[3] == null ? "" : row[3]).put("count", 0);
				groups.put(key, group);
			}
			// Groups are keyed by the related CI type id as a string, next to the "name" and
			// "count" keys. For example, {"name":"Depends
			// on","count":2,"12":{"display_name":"Server","ci_name":[...]}}.
			String ciType = String.valueOf(row[6]);
			if (!group.has(ciType))
			{
				group.put(ciType, new JSONObject().put("display_name", row[7] == null ? "" : row[7]).put("ci_name", new JSONArray()));
			}
			group.getJSONObject(ciType).getJSONArray("ci_name").put(new JSONObject().put("id", row[4]).put("name", row[5]).put("instance_relationship_id", row[0]));
			group.put("count", group.getInt("count") + 1);
		}
		return result("get_all_relationships", groups);
	}

	/**
	 * How much refers to the CI: its relationships, its linked record and the business views
	 * that hold it.
	 */
	public APIResult getCIAssociationsCount(APIRequest apiRequest)
	{
		Long ciId = ciOf(apiRequest);
		JSONObject counts = new JSONObject();
		counts.put("relationships", CoreDB.longValue("SELECT COUNT(*) FROM InstanceRelationship WHERE SOURCE_INSTANCE_ID = ? OR DESTINATION_INSTANCE_ID = ?", ciId, ciId));
		// Only association rows whose ENTITY_ID is the CI's current type are counted.
		counts.put("linked_instance", CoreDB.longValue("SELECT COUNT(*) FROM EntityInstanceAssociation WHERE INSTANCE_ID = ? AND ENTITY_ID = (SELECT ENTITY_ID FROM CI WHERE CIID = ?)", ciId, ciId));
		// A view that holds the CI in several nodes is counted once.
		counts.put("business_views", CoreDB.longValue("SELECT COUNT(DISTINCT VIEWID) FROM RelationshipViewData WHERE CIID = ?", ciId));
		return result("ci_association_count", counts);
	}

	/**
	 * The discovered network devices whose type was not recognised, leaving out the excluded
	 * ones.
	 */
	public APIResult getUnknownDevices(APIRequest apiRequest)
	{
		JSONArray devices = new JSONArray();
		// Devices are excluded by matching device name, and the results are ordered by id.
		for (Object[] row : CoreDB.rows("SELECT UNKNOWNTYPEOIDID, DEVICENAME, OID, MODELOID, SYSDESCR FROM UnknownTypeOID u WHERE NOT EXISTS (SELECT 1 FROM ExcludeDevice e WHERE e.DEVICENAME = u.DEVICENAME) ORDER BY UNKNOWNTYPEOIDID"))
		{
			devices.put(new JSONObject().put("id", row[0]).put("name", value(row[1])).put("oid", value(row[2])).put("model_oid", value(row[3])).put("sys_descr", value(row[4])));
		}
		return result("unknown_devices", devices);
	}

	private static Object value(Object v)
	{
		// Null values become JSON null so that the key is still written.
		return v == null ? JSONObject.NULL : v;
	}

	private static Long ciOf(APIRequest apiRequest)
	{
		// Under a nested path the CI comes from the parent id of the navigation.
		return apiRequest.entityId != null ? apiRequest.entityId : apiRequest.navigationInfo.getParentId();
	}

	private static APIResult result(String name, Object data)
	{
		// Any data other than a JSONArray is cast to JSONObject.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		if (data instanceof JSONArray)
		{
			er.setData((JSONArray) data);
		}
		else
		{
			er.setData((JSONObject) data);
		}
		return new APIResult(er);
	}

	/** Keys of a CI (and fields of its metainfo) that a requester does not see: who made and changed it, and its linked module. */
	private static final String[] REQUESTER_RESTRICTED_KEYS = {"created_by", "created_time", "last_updated_by", "last_updated_time", "linked_entity"};

	/**
	 * Removes from the CI, or from the fields of a CI metainfo, the keys that a requester may not
	 * see.
	 */
	public void removeRestrictedKeysForRequester(JSONObject ciOrFields)
	{
		// A null argument is ignored, and keys that are absent are skipped by remove.
		if (ciOrFields == null)
		{
			return;
		}
		for (String key : REQUESTER_RESTRICTED_KEYS)
		{
			ciOrFields.remove(key);
		}
	}

	/**
	 * The problem templates whose layout holds a field referring to the request's CI type.
	 */
	public APIResult getProblemTemplatesWithCIField(APIRequest apiRequest)
	{
		return result("problem_templates", templatesWithCIField("ProblemTemplate", apiRequest.entity.getName()));
	}

	/**
	 * The request templates whose layout holds a field referring to the request's CI type.
	 */
	public APIResult getRequestTemplatesWithCIField(APIRequest apiRequest)
	{
		return result("request_templates", templatesWithCIField("RequestTemplate_List", apiRequest.entity.getName()));
	}

	private static JSONArray templatesWithCIField(String table, String ciType)
	{
		JSONArray templates = new JSONArray();
		// The table name comes only from the two fixed callers. A layout that is not valid JSON
		// makes the JSONObject constructor throw.
		for (Object[] row : CoreDB.rows("SELECT TEMPLATEID, TEMPLATENAME, LAYOUT FROM " + table + " WHERE LAYOUT IS NOT NULL ORDER BY TEMPLATEID"))
		{
			JSONArray ciFields = new JSONArray();
			JSONArray sections = new JSONObject((String) row[2]).optJSONArray("sections");
			for (int s = 0; sections != null && s < sections.length(); s++)
			{
				JSONArray fields = sections.getJSONObject(s).optJSONArray("fields");
				for (int f = 0; fields != null && f < fields.length(); f++)
				{
					JSONObject field = fields.getJSONObject(f);
					// A field counts when it refers to this CI type by name or to CIs in general
					// ("ci").
					if (ciType.equals(field.optString("ref_entity")) || "ci".equals(field.optString("ref_entity")))
					{
						ciFields.put(field.optString("name"));
					}
				}
			}
			// Templates without such fields are left out of the result.
			if (ciFields.length() > 0)
			{
				templates.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("ci_fields", ciFields));
			}
		}
		return templates;
	}

	/**
	 * After a relationship between two CIs was added, changed or deleted: the business-view nodes
	 * that hang on it and no longer join those two CIs (or whose relationship is gone) are
	 * removed, and the views that hold either CI are marked as changed.
	 */
	public void updateBusinessViews(Long sourceCIID, Long targetCIID, Long relationshipId)
	{
		boolean exists = CoreDB.longValue("SELECT COUNT(*) FROM InstanceRelationship WHERE INSTANCE_ID = ?", relationshipId) > 0;
		if (exists)
		{
			// While the relationship exists, only the nodes that no longer join the two CIs are
			// deleted, in either direction.
			CoreDB.update("DELETE FROM RelationshipViewData WHERE RELATIONSHIPID = ? AND NOT ((PARENTCIID = ? AND CIID = ?) OR (PARENTCIID = ? AND CIID = ?))",
				relationshipId, sourceCIID, targetCIID, targetCIID, sourceCIID);
		}
		else
		{
			CoreDB.update("DELETE FROM RelationshipViewData WHERE RELATIONSHIPID = ?", relationshipId);
		}
		// The deletes run first, so the subquery sees only the nodes that remain. Views based on
		// either CI are stamped in any case.
		CoreDB.update("UPDATE RelationshipView SET LASTEDITEDAT = ? WHERE ID IN (SELECT VIEWID FROM RelationshipViewData WHERE CIID IN (?, ?)) OR BASECIID IN (?, ?)",
			System.currentTimeMillis(), sourceCIID, targetCIID, sourceCIID, targetCIID);
	}
}
