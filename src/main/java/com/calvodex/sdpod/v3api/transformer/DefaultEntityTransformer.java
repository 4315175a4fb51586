/*
 * Supplies the two lookups the base EntityTransformer asks of each entity, for entities with no
 * transformer of their own. One reads the short form of a referred record through
 * DefaultEntityHandler. The other builds one select over a collection field's table that covers
 * every record of a report at once.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.List;

/**
 * The transformer of the entities that name none.
 */
public class DefaultEntityTransformer extends EntityTransformer
{
	public DefaultEntityTransformer(Entity entity)
	{
		super(entity);
	}

	/**
	 * The short form of a referred record.
	 */
	protected EntityBeanObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception
	{
		return DefaultEntityHandler.readPartialData(refEntity, id);
	}

	/**
	 * The rows of a collection field's table for the records of a report.
	 */
	protected SelectQuery getSelectQueryForCollectionFieldsForReports(String tableName, String columnName, List<Field> fields, List<Long> ids)
	{
		// The key column is selected first, and the column of every field stored in this table
		// follows it; a field with a null column name adds no column.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName, columnName));
		for (Field f : fields)
		{
			if (f.getColumnName() != null)
			{
				sq.addSelectColumn(Column.getColumn(tableName, f.getColumnName()));
			}
		}
		// One IN criterion on the key column covers all the report's ids, so a batch of records
		// costs a single query rather than one per record.
		sq.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ids.toArray(), QueryConstants.IN));
		return sq;
	}
}
