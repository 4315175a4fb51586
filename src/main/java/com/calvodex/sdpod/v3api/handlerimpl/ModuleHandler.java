/*
 * Builds and reads module entity definitions. buildDataObject extends the base rows of a new
 * module: it sets the module's category from getCategoryName, adds a row for each one-to-one join
 * in the entity's metadata with its key copied from the main row, and adds ModuleConfiguration
 * rows for the input's configurations. The layout helpers build a single-section default layout
 * from a dynamic entity's fields. History rows are filtered by the record id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler base of module entities: the entity definitions of product types, CI types and custom modules.
 */
public class ModuleHandler extends DefaultEntityHandler
{
	public ModuleHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The additional-fields category of the module entity: its name.
	 */
	protected String getCategoryName()
	{
		// buildDataObject resolves this name to an id through CustomModuleUtil.getCategoryId.
		return entity.getName();
	}

	/**
	 * Joins the tables (aliases of the entity's tables) to the query along their foreign keys; none
	 * by default.
	 */
	protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception
	{
	}

	/**
	 * The layout of a new module: one section with the module's fields.
	 */
	protected JSONObject getDefaultLayout(DynamicEntity dynamicEntity) throws Exception
	{
		JSONArray fields = new JSONArray();
		for (Field f : dynamicEntity.getFields())
		{
			// Internal and identifier fields are left out; the rest keep the order getFields
			// gives.
			if (!f.isInternal() && !f.isIdentifier())
			{
				fields.put(new JSONObject().put("name", f.getName()));
			}
		}
		return new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("fields", fields)));
	}

	/**
	 * The layouts of the module's parent (the entity its metadata names as "base"), nearest first.
	 */
	protected JSONArray getParentLayouts(DynamicEntity dynamicEntity) throws Exception
	{
		JSONArray layouts = new JSONArray();
		// At most one layout results: the base entity's default layout, built from its fields. An
		// absent base, or a base that is not a DynamicEntity, gives an empty array.
		String base = dynamicEntity.getMeta().optString("base", null);
		Entity parent = base != null ? Entity.getByName(base) : null;
		if (parent instanceof DynamicEntity)
		{
			layouts.put(getDefaultLayout((DynamicEntity) parent));
		}
		return layouts;
	}

	/**
	 * The history rows of the record (the history table's record column holds its id).
	 */
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception
	{
		// Without a history table or foreign-key column there is nothing to filter on, and null is
		// returned.
		if (entity.getHistoryTable() == null || entity.getHistoryFKCol() == null)
		{
			return null;
		}
		return new Criteria(Column.getColumn(entity.getHistoryTable(), entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
	}

	/**
	 * The rows of a new module: its own row (of the handler's category) and a row of each table the
	 * metadata joins to it one to one (a product type's ComponentType row), keyed from its own row as
	 * the join says, with the fields the input gives on that table; and its configurations
	 * (ModuleConfiguration).
	 */
	@Override
	public DataObject buildDataObject(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.buildDataObject(apiRequest);
		JSONArray joins = entity.getMeta().optJSONArray("joins");
		// The main table's row must be in the base result; its values supply the category default,
		// the keys of the joined rows and the configurations' ENTITY_ID.
		Row row = dobj.getFirstRow(entity.getTableName());
		// Only an EntityDefinition row gets a category, and only when the input set none.
		if ("EntityDefinition".equalsIgnoreCase(entity.getTableName()) && row.get("CATEGORY_ID") == null)
		{
			// A new module is of the handler's category.
			row.set("CATEGORY_ID", CustomModuleUtil.getCategoryId(getCategoryName()));
		}
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		for (int i = 0; joins != null && i < joins.length(); i++)
		{
			JSONObject join = joins.getJSONObject(i);
			Row joined = new Row(join.getString("table"));
			// columns and ref_columns are read in pairs: with columns [A, B] and ref_columns [X,
			// Y], the joined row gets X = row.A and Y = row.B, so ref_columns must be at least as
			// long as columns.
			for (int c = 0; c < join.getJSONArray("columns").length(); c++)
			{
				joined.set(join.getJSONArray("ref_columns").getString(c), row.get(join.getJSONArray("columns").getString(c)));
			}
			for (String key : input.keySet())
			{
				Field f = entity.getFieldByName(key);
				// An input field goes to the joined row only when it has a column on that table
				// and is neither the identifier nor a collection; its value passes through the
				// transformer before it is stored.
				if (f != null && !f.isIdentifier() && !f.isCollection() && f.getColumnName() != null && joined.getTableName().equalsIgnoreCase(f.getTableName()))
				{
					joined.set(f.getColumnName(), getTransformer().getValueToStore(f, input.opt(key)));
				}
			}
			dobj.addRow(joined);
		}
		JSONArray configurations = input.optJSONArray("configurations");
		// Configuration rows are built only for an EntityDefinition entity; an input without a
		// configurations array adds none.
		for (int i = 0; configurations != null && "EntityDefinition".equalsIgnoreCase(entity.getTableName()) && i < configurations.length(); i++)
		{
			// the module's configurations (e.g. report_enabled) as the module's code reads them
			JSONObject configuration = configurations.getJSONObject(i);
			Row config = new Row("ModuleConfiguration");
			// Each row is keyed by the module's ENTITY_ID taken from the main row.
			config.set("ENTITY_ID", row.get("ENTITY_ID"));
			// name is required, since getString throws when it is missing; a missing value is
			// stored as null.
			config.set("CONFIG_KEY", configuration.getString("name"));
			config.set("CONFIG_VALUE", configuration.optString("value", null));
			dobj.addRow(config);
		}
		return dobj;
	}
}
