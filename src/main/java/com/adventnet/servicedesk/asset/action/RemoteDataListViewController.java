/*
 * Supplies the remote data list view with a fixed query over the RemoteDataInfo table. Each call
 * builds a new query that selects the id (aliased remoteDataCheckBox), the push date, status and
 * comments. It keeps only ids above zero, sorts by push date and sets a Range of 1 and 25. The
 * query is passed through RelationalAPI.getModifiedQuery before it is returned, and the view title
 * is the product name.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class RemoteDataListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(RemoteDataListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // Nothing is cached at this level; a fresh query is built on every call.
        return getSelectQuery();
    }

    private SelectQuery getSelectQuery() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RemoteDataInfo"));
        sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "REMOTEDATAID", "remoteDataCheckBox"));
        sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "DATAPUSHEDDATE", "DATAPUSHEDDATE"));
        Column col = Column.getColumn("RemoteDataInfo", "DATAPUSHEDDATE", "DATAPUSHEDDATE");
        SortColumn sortCol = new SortColumn(col, true);
        sqImpl.addSortColumn(sortCol);
        sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "DATAPUSHSTATUS", "STATUS"));
        sqImpl.addSelectColumn(Column.getColumn("RemoteDataInfo", "DATAPUSHCOMMENTS", "COMMENTS"));
        // The REMOTEDATAID > 0 criteria leaves out rows whose id is zero or negative.
        sqImpl.setCriteria(new Criteria(new Column("RemoteDataInfo", "REMOTEDATAID"), new Long(0L), QueryConstants.GREATER_THAN));
        sqImpl.setRange(new Range(1, 25));
        // The query returned by RelationalAPI.getModifiedQuery, not sqImpl itself, is what the
        // list view receives.
        SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        return qry;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
