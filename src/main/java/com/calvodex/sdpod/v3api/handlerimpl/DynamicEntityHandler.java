/*
 * Serves records of entities whose definitions are made at run time, on top of
 * DefaultEntityHandler. The record's module ties things together: hierarchyScopingCriteria limits
 * list queries to the entity's module and the modules getChildModules returns for it, and
 * convertToDO stamps a new record with that module when the input names none. Most other methods
 * are defaults that return empty or null results or do nothing, so subclasses override only what
 * they need. Deleting here sets the inactive field instead of removing rows. Changes reach the
 * system log only when getSysLogInfo supplies a message.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler base of entities defined at run time (EntityDefinition): asset and CI types, custom module instances.
 */
public class DynamicEntityHandler extends DefaultEntityHandler
{
	public DynamicEntityHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The entity this one is based on ("base" in its metadata), else its own name.
	 */
	public String getBaseEntityName()
	{
		// When the metadata has no "base" key, optString returns the entity's own name, so a root
		// entity reports itself as its base.
		return entity.getMeta().optString("base", entity.getName());
	}

	/**
	 * The name of the parent module of a module (null for a top-level one).
	 */
	public String getParentNameForGivenModule(SDModuleDetail moduleDetail)
	{
		// A missing detail or a module without a parent id counts as top level, so
		// getModuleDetails is never called with a null id.
		if (moduleDetail == null || moduleDetail.getParentId() == null)
		{
			return null;
		}
		SDModuleDetail parent = CustomModuleUtil.getModuleDetails(moduleDetail.getParentId());
		// A parent id that resolves to no module also gives null rather than failing.
		return parent != null ? parent.getName() : null;
	}

	/**
	 * The tables that must be joined before the table (none by default).
	 */
	public List<String> getPreRequisiteTables(String tableName)
	{
		return new ArrayList<>();
	}

	/**
	 * The scoping of a module hierarchy: the records of an entity defined at run time belong to its
	 * module or to a module below it (none for an entity of the metadata).
	 */
	protected Criteria hierarchyScopingCriteria()
	{
		Field moduleField = entity.getFieldByName("module");
		// Three cases give no scoping: an entity from static metadata, one without a module field,
		// or a dynamic entity tied to no module. The DynamicEntity casts below are reached only
		// once isDynamicEntity holds.
		if (!entity.isDynamicEntity() || moduleField == null || ((DynamicEntity) entity).getModuleId() == null)
		{
			return null;
		}
		Long moduleId = ((DynamicEntity) entity).getModuleId();
		ArrayList<Long> modules = CustomModuleUtil.getChildModules(moduleId);
		// The module itself is added to the list getChildModules returns, so for module 5 with
		// children 7 and 9 the criteria is module IN (7, 9, 5).
		modules.add(moduleId);
		return new Criteria(Column.getColumn(moduleField.getTableName(), moduleField.getColumnName()), modules.toArray(), QueryConstants.IN);
	}

	/**
	 * The record's rows; a new record that names no module is of the module of its entity.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		Field moduleField = entity.getFieldByName("module");
		// Only a module column on the entity's main table is defaulted, and only when the input
		// left it empty, so an explicit module in the request is kept.
		if (entity.isDynamicEntity() && moduleField != null && entity.getTableName().equalsIgnoreCase(moduleField.getTableName())
			&& dobj.getFirstValue(moduleField.getTableName(), moduleField.getColumnName()) == null)
		{
			dobj.set(moduleField.getTableName(), moduleField.getColumnName(), ((DynamicEntity) entity).getModuleId());
		}
		return dobj;
	}

	/**
	 * The list query, scoped to the module hierarchy.
	 */
	@Override
	public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, Criteria additionalCriteria) throws Exception
	{
		SelectQuery sq = super.getSelectQueryForList(input, apiRequest, additionalCriteria);
		// Scoping is merged into whatever criteria the base list query already holds; a null
		// result leaves the query unchanged.
		Criteria crit = hierarchyScopingCriteria();
		if (crit != null)
		{
			sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), crit));
		}
		return sq;
	}

	/**
	 * Whether a change of the child entity leaves a diff entry in this entity's history.
	 */
	protected boolean diffEntryNeeded(Entity childEntity)
	{
		return true;
	}

	/**
	 * The framework keeps no recent-items list of its own; the handlers that show one remove the
	 * record from it.
	 */
	public void deleteRecentItems(Long id, Entity entity) throws Exception
	{
	}

	/**
	 * The query of the history rows over the tables.
	 */
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception
	{
		// Every column of every listed table is selected whatever the navigation; navigationInfo
		// is not used here.
		SelectQuery sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
		for (String table : tableList)
		{
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		return sq;
	}

	/**
	 * The restriction on the records a reference may take (none by default).
	 */
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		return null;
	}

	/**
	 * Extra attributes of a field in metainfo (none by default).
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo)
	{
		return new JSONObject();
	}

	/**
	 * list_info search_string: the text contained in any searchable text field.
	 */
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception
	{
		String text = input.getGlobalSearchString();
		// Null, blank or whitespace-only search text gives null, meaning no search restriction.
		if (text == null || text.trim().isEmpty())
		{
			return null;
		}
		Criteria crit = null;
		for (Field f : entity.getFields())
		{
			// A field qualifies only if it is a string field with a column, is marked searchable
			// and is stored on the main table, so fields of joined tables never take part.
			if (f.getColumnName() != null && f.getFieldType() == FieldType.STRING && f.isSearchableColumn() && entity.getTableName().equalsIgnoreCase(f.getTableName()))
			{
				// The trimmed text is wrapped in wildcards, so "  vpn " matches any value
				// containing "vpn".
				Criteria c = new Criteria(getCriteriaColumnForField(f), "*" + text.trim() + "*", QueryConstants.LIKE, false);
				// Each qualifying field adds one LIKE term ORed with the rest, so a record matches
				// if any of those fields contains the text.
				crit = crit == null ? c : crit.or(c);
			}
		}
		// Stays null when no field qualified, even for non-blank text.
		return crit;
	}

	/**
	 * The short form of the record in the DataObject, for the parent's history.
	 */
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception
	{
		// The full bean is read from the new DataObject under the current request, then cut down
		// to the partial fields.
		EntityBeanObject full = readBean(APIContext.getAPIRequest(), newdo);
		EntityBeanObject partial = EntityBeanObject.getNewBeanObject(entity);
		for (Field f : EntityFields.getPartialFields(entity))
		{
			// A partial field missing from the full bean is left out rather than put as null.
			if (full.has(f.getName()))
			{
				partial.put(f.getName(), full.get(f.getName()));
			}
		}
		return partial;
	}

	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception
	{
		// Allowed values default to every column of the main table with no restriction; the
		// referring entity, field, id and params are not used.
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		return sq;
	}

	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception
	{
		// Partial data likewise selects all main-table columns, without using
		// partialFieldsRequired.
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		return sq;
	}

	/**
	 * The system log entry of a change (module, type and message); none by default.
	 */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
		return new HashMap<>();
	}

	/**
	 * Writes the system log entry getSysLogInfo gives, if any.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldOrColDiff)
	{
		HashMap<String, String> info = getSysLogInfo(resultJSON, operation, fieldOrColDiff);
		// Without a message nothing is logged, so the empty map of the default getSysLogInfo
		// writes no entry.
		if (info != null && info.get("message") != null)
		{
			// A missing module, type or comments value falls back to "Admin", the entity name and
			// "-". The last argument differs only for DELETE.
			ErrorLogUtil.getInstance().populateSystemLog(info.getOrDefault("module", "Admin"), info.getOrDefault("type", entity.getName()), info.get("message"), info.getOrDefault("comments", "-"), 2, operation == EntityOperation.DELETE ? 3 : 1);
		}
	}

	/** The system log entry of an operation that changed no fields (a delete). */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation)
	{
		// Delegates with a null diff map, so getSysLogInfo overrides must accept null.
		populateSystemLog(resultJSON, operation, null);
	}

	protected String transformHistoryValue(String hisField, Object val)
	{
		// Both Java null and JSONObject.NULL give null, so a value cleared through JSON is not
		// stored as the text "null".
		return val == null || val == JSONObject.NULL ? null : val.toString();
	}

	/**
	 * Moves the records to the trash: their inactive field is set.
	 */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
	{
		Field inactive = SDPAPIUtil.getInactiveField(entity);
		// An entity with no inactive field can't be moved to the trash, and the request fails with
		// 4007 before any update runs.
		if (inactive == null)
		{
			throw new SDPAPIException(4007);
		}
		try
		{
			UpdateQuery uq = new UpdateQueryImpl(inactive.getTableName());
			// The value written is chosen by the field's name through getInactiveValueForField.
			uq.setUpdateColumn(inactive.getColumnName(), SDPAPIUtil.getInactiveValueForField(inactive.getName()));
			Field id = entity.getIdentifierField();
			// All ids go into one IN criteria on the identifier column, so the records are updated
			// by a single query.
			uq.setCriteria(new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), ids, QueryConstants.IN));
			DataAccess.update(uq);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot move " + entity.getName() + " records to the trash", e);
			// Any failure of the update is logged with its cause and reported to the caller only
			// as 4004.
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * The module entity whose instances this handler serves: the entity itself.
	 */
	public Entity getModuleEntity()
	{
		// Callers that ask for the module entity get the handler's own entity unless a subclass
		// overrides this.
		return entity;
	}
}
