/*
 * Supplies the list-view query that getServicePackNotInstalledSQL builds for a hotfix id. The id
 * is read from view state first and from the request attribute only when state lacks it, then kept
 * in state so later requests of the view reuse it.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class HfWsToInstallListViewController extends SDTableRetrieverAction{

    private static Logger logger=Logger.getLogger(HfWsToInstallListViewController.class.getName());
    
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
    
    {
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        if(forwardedFrom==null){
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        }
        
        Long hotfixId = null;
        String hotfixIdStr = (String)viewCtx.getStateParameter("hotfixId");
        // State takes precedence here, so an attribute on a later request does not replace a
        // stored id.
        if(hotfixIdStr == null && viewCtx.getRequest().getAttribute("hotfixId") !=null){
            hotfixIdStr = viewCtx.getRequest().getAttribute("hotfixId").toString();
        }
        if(hotfixIdStr!=null){
            viewCtx.setStateParameter("hotfixId",hotfixIdStr);
            hotfixId = Long.valueOf(hotfixIdStr);
        }
        
        // hotfixId is still null if neither source had it; the built query then passes through
        // RelationalAPI.getModifiedQuery before being returned.
        SelectQuery query = new SoftwareRepository().getServicePackNotInstalledSQL(hotfixId);
        query = RelationalAPI.getInstance().getModifiedQuery(query);
        return query;
    }
 
}
