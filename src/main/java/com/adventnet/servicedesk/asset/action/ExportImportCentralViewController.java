/*
 * Defines the list view of centrally received import data. Each CentralDataInfo row is shown with
 * its file, received and imported times, status, comments and site name, and the page title is the
 * product name.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class ExportImportCentralViewController extends SDTableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(ExportImportCentralViewController.class.getName());
	
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CentralDataInfo"));
        String[] siteId = {"SITEID"};
        String[] orgId = {"ORG_ID"};
        // The left join keeps data rows whose SITEID matches no organization; for those rows Site
        // Name comes back empty.
        Join siteJoin = new Join("CentralDataInfo","SDOrganization",siteId,orgId, Join.LEFT_JOIN);
        sqImpl.addJoin(siteJoin);
        // The id is selected without an alias, while the other columns take aliases that serve as
        // their display names.
        sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "CENTRALDATAID"));
        sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "DATA","File Name"));
        sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "RECEIVEDTIME","Received Time"));
        sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "IMPORTEDTIME","Imported Time"));
        sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "IMPORTSTATUS","Status"));
        sqImpl.addSelectColumn(Column.getColumn("CentralDataInfo", "COMMENTS","Comments"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME","Site Name"));
        // The query handed back is the one returned by the relational API, not the raw query built
        // above.
        SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(qry);
        return qry;
    }
    
    /**
     * Every instance of this view shows the product name as its title, whatever the view context.
     */
    public String getTitle(ViewContext vc)
	{
		return SDDataManager.getInstance().getProductName();
	}

}
