package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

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
		if (entity.getHistoryTable() == null || entity.getHistoryFKCol() == null)
		{
			return null;
		}
		return new Criteria(Column.getColumn(entity.getHistoryTable(), entity.getHistoryFKCol()), entityId, 0);
	}
}
