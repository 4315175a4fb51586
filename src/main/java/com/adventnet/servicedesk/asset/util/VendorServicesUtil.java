/*
 * Looks up vendor services and service types over two read-only query routes: CoreDB SQL with
 * bound arguments for the name-to-id map and the paged select box, and the persistence layer's
 * SelectQuery for whole tables. The class keeps no state of its own, and callers reach it through
 * the shared instance from getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The services that vendors offer (ServiceInfo): their ids by name and the whole list; the types of
 * service (ServiceType) a new service is filed under.
 */
public class VendorServicesUtil
{
	private static final VendorServicesUtil INSTANCE = new VendorServicesUtil();

	public static VendorServicesUtil getInstance()
	{
		return INSTANCE;
	}

	/** Name to id of the named services that exist. */
	public Map<String, Long> getServiceIds(List<String> serviceNames)
	{
		Map<String, Long> ids = new LinkedHashMap<>();
		// An empty list returns an empty map without touching the database. Names with no
		// ServiceInfo row are simply absent from the map, and the map keeps the order in which the
		// rows were read.
		if (!serviceNames.isEmpty())
		{
			for (Object[] row : CoreDB.rows("SELECT SERVICENAME, SERVICEINFOID FROM ServiceInfo WHERE SERVICENAME IN (" + CoreDB.marks(serviceNames.size()) + ")", serviceNames.toArray()))
			{
				ids.put((String) row[0], ((Number) row[1]).longValue());
			}
		}
		return ids;
	}

	public DataObject getAllServicesInfo() throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceInfo"));
		sq.addSelectColumn(Column.getColumn("ServiceInfo", "*"));
		return DataAccessUtil.getInstance().get(sq);
	}

	/** The ServiceType rows, by name, for the new-service pop-up. */
	public Iterator getAllVendorServicesTypeItr() throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceType"));
		sq.addSelectColumn(Column.getColumn("ServiceType", "*"));
		// Sorted ascending by name, so the pop-up lists the types alphabetically; the iterator
		// walks the ServiceType rows of the fetched DataObject.
		sq.addSortColumn(new SortColumn(Column.getColumn("ServiceType", "SERVICETYPENAME"), true));
		return DataAccessUtil.getInstance().get(sq).getRows("ServiceType");
	}

	/** One page of service types (id to name) whose name holds the search text, for a select box. */
	public Map<Long, String> getAllServiceTypeToSelect(int count, String searchText, int pagesToSkip)
	{
		Map<Long, String> types = new LinkedHashMap<>();
		// The offset counts rows, not pages: count 10 and pagesToSkip 2 skip 20 rows and return
		// rows 21 to 30. A null search text becomes "%%", which matches every name, and ILIKE
		// makes the match ignore case.
		for (Object[] row : CoreDB.rows("SELECT SERVICETYPEID, SERVICETYPENAME FROM ServiceType WHERE SERVICETYPENAME ILIKE ? ORDER BY SERVICETYPENAME LIMIT ? OFFSET ?",
				"%" + (searchText == null ? "" : searchText) + "%", count, pagesToSkip * count))
		{
			types.put(((Number) row[0]).longValue(), (String) row[1]);
		}
		return types;
	}
}
