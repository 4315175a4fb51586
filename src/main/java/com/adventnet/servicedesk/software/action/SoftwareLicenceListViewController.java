/*
 * Builds the license list query for one software item. It resolves the software id and site id
 * from the view context and request, asks AssetSelectQueryUtil for all licenses, and returns the
 * query as modified by RelationalAPI.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class SoftwareLicenceListViewController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(SoftwareLicenceListViewController.class
            .getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)
            throws Exception {       
        
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        if(forwardedFrom == null){
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        }
       
        Long swId = null;
        
        // The state parameter is preferred over the request attribute; once found, the id is saved
        // back into the view state so a later state read finds it.
        String swIdStr = (String) viewCtx.getStateParameter("swId");
        if(swIdStr == null){
            swIdStr = (String) viewCtx.getRequest().getAttribute("swId");
        }
        if(swIdStr != null){
            // A non-numeric id throws NumberFormatException; with no id at all, null is passed on.
            swId = new Long(swIdStr);
            viewCtx.setStateParameter("swId", swIdStr);
        }
        // Defaults to -1 when the request carries no selectedSiteId.
        Long selectedSiteId = new Long(-1L);
        if(viewCtx.getRequest().getParameter("selectedSiteId")!=null){
            selectedSiteId = new Long(viewCtx.getRequest().getParameter("selectedSiteId"));
        }
        SelectQuery sqImpl = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(swId, selectedSiteId, "all");
        SelectQuery qry=RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        
        RelationalAPI.getInstance().getSelectSQL(qry);
        
        return qry;
    }
    
    
}
