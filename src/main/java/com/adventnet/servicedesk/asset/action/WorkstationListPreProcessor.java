/*
 * Lets the workstation flexi list keep its main query unchanged while replacing the lookup queries
 * for two filter tables. Site details come from SiteDefinition left-joined to SDOrganization, and
 * vendor details come from VendorDefinition.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.flexilistview.util.FlexiPreprocess;

public class WorkstationListPreProcessor extends FlexiPreprocess{

	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception
	{
		return query;
	}
	
	/**
	 * "siteDetails" and "vendorDetails" get a fresh query selecting name and id, and the query
	 * passed in is discarded. Any other table name returns the given query as is.
	 */
	public SelectQuery updateFetchDataSQL(Long viewId, String tableName, String columnName, SelectQuery sql) throws Exception
	{
		if("siteDetails".equals(tableName)) {
			sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        String[] siteId = {"SITEID"};
        String[] orgId = {"ORG_ID"};
        Join join = new Join("SiteDefinition","SDOrganization",siteId,orgId,Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		}else if("vendorDetails".equals(tableName)) {
			sql = new SelectQueryImpl(Table.getTable("VendorDefinition"));
			sql.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
	        	sql.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
		}
		return sql;
	}
	
}
