/*
 * Adds to the generic handler a bulk lookup that finds the entity's records by the values of any
 * one field and returns their short forms. It runs one IN query over the entity's table and its
 * metadata joins, converts each row with rowToBean, and keeps only the identifier, the partial
 * fields and the searched field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler base of the fields shown in asset history.
 */
public class AssetHistoryFieldHandler extends DefaultEntityHandler
{
	public AssetHistoryFieldHandler(Entity entity)
	{
		super(entity);
	}

	/**
	 * The short forms (with the field) of the records whose field holds one of the values.
	 */
	public JSONArray getPartialData(Object[] values, String fieldName) throws Exception
	{
		JSONArray result = new JSONArray();
		Field field = entity.getFieldByName(fieldName);
		SelectQuery sq = getSelectQueryWithoutSelectColumns();
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		sq.setCriteria(new Criteria(getCriteriaColumnForField(field), values, QueryConstants.IN));
		DataObject dobj = DataAccess.get(sq);
		if (dobj.containsTable(entity.getTableName()))
		{
			Iterator it = dobj.getRows(entity.getTableName());
			while (it.hasNext())
			{
				// No list info is passed, so every readable field is converted, not only those
				// named by fields_required.
				EntityBeanObject bean = rowToBean((Row) it.next(), dobj, null);
				JSONObject partial = new JSONObject();
				for (Field f : entity.getFields())
				{
					// A field is copied only when the converted record holds it, so keys the
					// record lacks stay absent instead of becoming null.
					if ((f.isIdentifier() || f.isPartialField() || f.getName().equals(fieldName)) && bean.has(f.getName()))
					{
						partial.put(f.getName(), bean.get(f.getName()));
					}
				}
				result.put(partial);
			}
		}
		return result;
	}
}
