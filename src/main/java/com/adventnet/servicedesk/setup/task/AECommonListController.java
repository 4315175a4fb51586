/*
 * Builds the list query for a configuration-model view named by the request's forwardTo parameter,
 * which defaults to "service". The name picks a string array from the service desk's configuration
 * model details. Element 0 is the table, 1 the id column, 2 the name column and 3 the description
 * column. The impact view selects straight from its own table. Any other view joins CI to the
 * detail table on CIID, sorts by name ascending and, under restricted access, adds site criteria
 * for the current user. Both paths hand back the query after RelationalAPI has modified it.
 */
package com.adventnet.servicedesk.setup.task;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;
import java.util.logging.Logger;

public class AECommonListController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(AECommonListController.class.getName());

	public AECommonListController() {

	}

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		String tableName;
		viewCtx.getRequest();
		String viewName = null;
		if(viewCtx.getRequest().getParameter("forwardTo") != null)
		{
			viewName = viewCtx.getRequest().getParameter("forwardTo");
		}
		if(viewName == null)
		{
			viewName = "service";
		}
		HashMap map = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getConfModelDetails();
		// A view name that is not in the map gives a null array, and the first index below then
		// throws a NullPointerException out of the method.
		String detailsArray[] = (String[])map.get(viewName);
		
		if("impact".equals(viewName))
		{
			tableName = detailsArray[0];
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable(tableName));
			// The id column is selected twice, under the aliases COMMONID and Edit, so both list
			// columns get the same value.
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[1],"COMMONID"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[1],"Edit"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[2],"NAME"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[3],"DESCRIPTION"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,"ISDELETED","ServiceISDELETED"));
			SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
			RelationalAPI.getInstance().getSelectSQL(qry);
			return qry; 
		}
		else
		{
			 tableName = detailsArray[0];
			 Long ciTypeId = null;
			if(viewCtx.getRequest().getParameter("ciTypeId")!=null){
				// A ciTypeId that is not numeric makes the Long constructor throw
				// NumberFormatException, which leaves the method.
				ciTypeId = new Long(viewCtx.getRequest().getParameter("ciTypeId"));
			}
			// CI is the base table the detail table is joined to
			 SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CI"));
			String[] base_join = {"CIID"};
			// An inner join on CIID on both sides, so only CI rows that have a matching
			// detail-table row appear in the list.
			Join join_CIBaseEl = new Join("CI", tableName, base_join, base_join, Join.INNER_JOIN);
			sqImpl.addJoin(join_CIBaseEl);
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[1],"COMMONID"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[1],"Edit"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[3],"DESCRIPTION"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,detailsArray[2],"ServiceNAME"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,"ISDELETED","ServiceISDELETED"));
			sqImpl.addSelectColumn(Column.getColumn(tableName,"CIID","CICIID"));
			SortColumn sortSQ=new SortColumn(Column.getColumn(tableName,detailsArray[2],"ServiceNAME"),true);
			sqImpl.addSortColumn(sortSQ);
			// Site criteria for the current user are applied to the CI table, and only when
			// restricted access is on.
			if(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isRestrictedAccess()){ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId(),"CI",false);
			} 
			SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
			return qry;
		}
	}

	public String getTitle(ViewContext vc)
    {
        // The title is the product name for every view.
        return SDDataManager.getInstance().getProductName();
    }
}
