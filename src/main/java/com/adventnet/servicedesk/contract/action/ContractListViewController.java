/*
 * Builds the database query behind the maintenance contract list view. fetchAndCacheSelectQuery
 * reads the request and the view's state parameters to pick either a named filter (such as open,
 * expired or soon-expiring contracts) or a keyword search taken from the "forwardedFrom" value,
 * plus an optional category ID. It then passes these to getSelectQuery, which turns them into
 * Criteria and hands them to AssetSelectQueryUtil. The chosen view name or search keyword is
 * written back into the view state so later requests on the same view keep it.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractListViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(ContractListViewController.class.getName());

    /**
     * Works in two modes: search mode when a "forwardedFrom" value survives, and view mode
     * otherwise. A non-empty category ID or a non-empty "viewName" request parameter switches to
     * view mode even if a search value exists. For example, a request with viewName=Open_Contract
     * and a stored forwardedFrom of "abc" ends with dataFor "Open_Contract" and no search.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        logger.log(Level.INFO, "ContractListViewController fetchAndCacheSelectQuery method called.");
        HashMap values = new HashMap();
        // The request attribute wins over the stored state value, and whichever is found is stored
        // back into state, so paging through search results keeps the keyword.
        String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
        if(forwardedFrom == null)
        {
            forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
        }
        if(forwardedFrom != null)
        {
            viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
        }
        String dataFor = null;
        Long categoryIDLong = null;
        // "contractCategoryID" is read first and "categoryID" only when it is absent.
        String categoryID = viewCtx.getRequest().getParameter("contractCategoryID");
        if(categoryID == null){
            categoryID = viewCtx.getRequest().getParameter("categoryID");
        }
        // The literal text "null" is treated like a missing value; any other non-numeric text
        // makes Long.valueOf throw NumberFormatException out of this method.
        if(categoryID != null && !categoryID.equals("null") && !categoryID.equals("")){
            categoryIDLong = Long.valueOf(categoryID);
            forwardedFrom = null;
        }
        
        dataFor = viewCtx.getRequest().getParameter("viewName");
        if(dataFor != null && !dataFor.equals("null") && !dataFor.equals("")){
        	forwardedFrom = null;
        }
        if(forwardedFrom == null){
        	// A "viewName" request attribute takes precedence over everything else, and when it is
        	// present the whole fallback chain below is skipped.
        	dataFor = (String)viewCtx.getRequest().getAttribute("viewName");
            if(dataFor == null)
            {
                dataFor = viewCtx.getRequest().getParameter("viewName");
                if(dataFor == null)
                {
                    dataFor = (String)viewCtx.getStateParameter("viewName");
                }
                // "SearchNWorkOrder" is dropped here so the chain falls through to the "status"
                // parameter and then to the default.
                if("SearchNWorkOrder".equals(dataFor))
                {
                    dataFor = null;
                }
                if(dataFor==null)
        		{
        			dataFor = viewCtx.getRequest().getParameter("status");
        		}
                if(dataFor==null){
        			dataFor = "All_Contracts"; 
        		}
            }
            // Storing the resolved name lets a later request that carries no view name reuse the
            // same filter.
            viewCtx.setStateParameter("viewName", dataFor);
        } else{
            // In search mode the resolved name is fixed to "SearchContract" and the value of
            // forwardedFrom becomes the search text.
            dataFor = "SearchContract";
            values.put("SearchStr",forwardedFrom);
        }
        return getSelectQuery(dataFor,forwardedFrom, categoryIDLong);
    }


    /**
     * The title is the product name from SDDataManager, whatever view or filter is active.
     */
    public String getTitle(ViewContext vc)
    {
    	return SDDataManager.getInstance().getProductName();
    }

    /**
     * Maps a filter name to Criteria on MaintenanceContract, then always ANDs in ISMAINCONTRACT =
     * true and, when given, the category. Names that match no branch, such as the default
     * "All_Contracts", leave only those two conditions. Each status-based branch first looks up
     * the status ID by its name in ContractStatus, which costs one extra database read per call. A
     * null status returns null without building a query.
     */
    public SelectQuery getSelectQuery(String status, String searchString, Long categoryID) throws Exception 
    {
        Criteria criteria = null;
        if(status == null)
        {
            return null;
        }
        if(status.equals("Open_Contract"))
        {
            Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL),"STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
        }
        
        if(status.equals("All_Expired_Contract"))
        {
            Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL),"STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
        }
        
        // Matches expired contracts whose TODATE falls after the current time minus seven days,
        // with TODATE compared as epoch milliseconds. The Calendar keeps the current time of day
        // and rolls across month ends: on the 3rd, setting DATE to -4 moves it back into the
        // previous month.
        if(status.equals("Recent_Expired_Contract")){
        	Calendar cal = Calendar.getInstance(Locale.US);
        	cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 7);
        	long time = cal.getTimeInMillis();
            Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL),"STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
            Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), QueryConstants.GREATER_THAN);
            criteria = criteria.and(criteria1);
        }
        
        // Matches active contracts whose TODATE is before now plus seven days. There is no lower
        // bound, so any active contract ending before that moment matches.
        if(status.equals("Contract_Expiring_In_7days")){
        	Calendar cal = Calendar.getInstance(Locale.US);
        	cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 7);
        	long time = cal.getTimeInMillis();
            Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL),"STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
            Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(time), QueryConstants.LESS_THAN);
            criteria = criteria.and(criteria1);
        }
        
        // Same as the seven-day case but with a cutoff thirty days ahead.
        if(status.equals("Contract_Expiring_In_30days")){
        	Calendar cal = Calendar.getInstance(Locale.US);
        	cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 30);
        	long day = cal.getTimeInMillis();
            Long statusID = (Long)DBUtilities.getInstance().getResultObject("ContractStatus", new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Active", QueryConstants.EQUAL),"STATUSID");
            criteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, QueryConstants.EQUAL);
            Criteria criteria1 = new Criteria(Column.getColumn("MaintenanceContract", "TODATE"), new Long(day), QueryConstants.LESS_THAN);
            criteria = criteria.and(criteria1);
        }
        
         // Wraps the search text in "*" wildcards and ORs a LIKE test across the contract ID,
         // contract name, category, status, vendor name, user first name and UDF_CHAR1 to
         // UDF_CHAR12. For example, "net" becomes "*net*" and a contract matches if any one of
         // those columns contains it.
         if(status.equals("SearchContract"))
            {
                  String keyword = "*"+searchString+"*";
                  criteria = new Criteria(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID"), keyword, QueryConstants.LIKE, false);
                  Criteria c1 = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
                  c1 = new Criteria(Column.getColumn("ContractCategory", "CATEGORYNAME"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
                  c1 = new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
                  c1 = new Criteria(Column.getColumn("VendorDefinition", "NAME"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
                  c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR1"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR2"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR3"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR4"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR5"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR6"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR7"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR8"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR9"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR10"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR11"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            	  c1 = new Criteria(Column.getColumn("Contract_Fields", "UDF_CHAR12"), keyword, QueryConstants.LIKE, false);
                  criteria = criteria.or(c1);
            }
        // The OR group from a search is a single Criteria, so it is ANDed as a whole: (search
        // terms) AND category AND main contract.
        if(criteria == null){
        	if(categoryID != null){
        		criteria = new Criteria(Column.getColumn("MaintenanceContract", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
        	}
        	if(criteria == null){
                criteria = new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true , QueryConstants.EQUAL);
        	}else{
        		criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true , QueryConstants.EQUAL));
        	}
        }else{
        	if(categoryID != null){
        		criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "CATEGORYID"), categoryID, QueryConstants.EQUAL));
        	}
        	criteria = criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true , QueryConstants.EQUAL));
        }
        SelectQuery query = AssetSelectQueryUtil.getInstance().getContractSelectQuery(criteria);
        // The query returned to the caller is the one produced by getModifiedQuery, not the one
        // built directly from the criteria.
        SelectQuery query1 = RelationalAPI.getInstance().getModifiedQuery(query);
        RelationalAPI.getInstance().getSelectSQL(query1);
        return query1;
    }
}
