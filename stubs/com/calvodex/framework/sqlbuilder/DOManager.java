/*
 * Stand-in for the maker's query-builder framework (com.calvodex.framework.sqlbuilder.DOManager):
 * runs a module query and returns its rows, keyed by the query aliases of the module's tables.
 */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class DOManager
{
	public DataObject getDataObject(QueryGenerator query) throws Exception
	{
		return DataAccess.get(query.getSelectQuery());
	}
}
