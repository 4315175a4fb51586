/*
 * Narrows a software history list query from request parameters and rewrites its export SQL.
 * getModifiedSQL adds software, operation and site conditions, then hands the date parameters to
 * updateDateFilter. updateDateFilter ANDs an inclusive audit-time range onto whatever criteria
 * exist by then. getExportSQLString renders the query to SQL and reworks only the text before the
 * WHERE clause, passing it through the inherited updateSQLDateColumn with the current user's id.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.listview.CommonListPreProcessor;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;

import java.util.ArrayList;

public class SoftwareHistoryPreProcessor extends FlexiPreprocess
{
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
        Long softwareId = null;
        Long selectedSiteId = null;
        
        // A non-numeric softwareId or selectedSiteId makes Long.valueOf throw
        // NumberFormatException, which propagates out of the method.
        if(getServletRequest().getParameter("softwareId")!=null){
            softwareId = Long.valueOf(getServletRequest().getParameter("softwareId"));
        }
        if(getServletRequest().getParameter("selectedSiteId")!=null) {
            selectedSiteId = Long.valueOf(getServletRequest().getParameter("selectedSiteId"));
        }
        // Without a softwareId the operation filter is skipped too, because filterBy is read only
        // inside this branch; a filterBy other than install or uninstall adds no operation
        // condition.
        if(softwareId != null){
            Criteria existCri = query.getCriteria();
            if(existCri==null)
                existCri = new Criteria(Column.getColumn("SwInfoHistory", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
            else
                existCri = existCri.and(Column.getColumn("SwInfoHistory", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
            
            // Operation 1 is install, 3 is uninstall
            String filterBy = getServletRequest().getParameter("filterBy");
            if ("install".equals(filterBy)) {
                existCri = existCri.and(Column.getColumn("SwInfoHistory", "OPERATION"), 1L, QueryConstants.EQUAL);
            } else if ("uninstall".equals(filterBy)) {
                existCri = existCri.and(Column.getColumn("SwInfoHistory", "OPERATION"), 3L, QueryConstants.EQUAL);
            }

            query.setCriteria(existCri);
            
            
        }
        // Site narrowing runs whether or not a software id was given; a missing selectedSiteId is
        // passed on as null.
        new CommonListPreProcessor().updateSiteCriteria(query, selectedSiteId, "Resources", "SITEID");
        String dateFilter = getServletRequest().getParameter("dateFilter");
        String fromDate = getServletRequest().getParameter("fromDate");
        String toDate = getServletRequest().getParameter("toDate");
        updateDateFilter(query,dateFilter,fromDate,toDate);
        
        return query;
    }
    
    private void updateDateFilter(SelectQuery query,String dateFilter, String fromDateString,String toDateString) throws Exception{
    	// Zero marks a bound as unset, so the later both-positive check skips the range unless
    	// both ends were resolved.
    	Long fromDate=0L,toDate=0L;
        // A named dateFilter wins over explicit dates; the explicit strings are used only when
        // both are present, converted with the DayStart and DayEnd modes respectively.
        if(dateFilter!=null){
        	ArrayList dateLong =ReportUtil.getInstance().getFromToDate(dateFilter);
            fromDate = (Long)dateLong.get(0);
            toDate = (Long)dateLong.get(1);
        }else if(fromDateString!=null && toDateString!=null) {
        	fromDate = Long.valueOf(ReportUtil.getInstance().getDateLongValue(fromDateString,"DayStart"));
		    toDate = Long.valueOf(ReportUtil.getInstance().getDateLongValue(toDateString,"DayEnd"));
        }
        // For example, fromDate 1000 and toDate 2000 yield AUDITTIME >= 1000 AND AUDITTIME <=
        // 2000; with only a fromDate string given, both stay 0 and no condition is added.
        if(fromDate>0 && toDate>0){
        	Criteria existCri = query.getCriteria();
        	// Both branches build the same range; it is either ANDed onto the existing criteria or
        	// becomes the sole criteria.
        	if(existCri !=null){
        		Criteria criter = new Criteria(Column.getColumn("SwInfoHistory", "AUDITTIME"), fromDate,QueryConstants.GREATER_EQUAL); 
                criter = criter.and(Column.getColumn("SwInfoHistory", "AUDITTIME"), toDate,QueryConstants.LESS_EQUAL);
                existCri = existCri.and(criter) ;
        	}else{
        		Criteria criter = new Criteria(Column.getColumn("SwInfoHistory", "AUDITTIME"), fromDate,QueryConstants.GREATER_EQUAL); 
                criter = criter.and(Column.getColumn("SwInfoHistory", "AUDITTIME"), toDate,QueryConstants.LESS_EQUAL);
                existCri = criter;
        	}
        	query.setCriteria(existCri);
        }
    }

    
    @Override
    public String getExportSQLString(SelectQuery query,
    		ArrayList<FlexColumn> columns) throws Exception {
    	super.getExportSQLString(query, columns);
        String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
        try{
        	new SDResourceBundle(getServletRequest());
        	Long userId = ServiceDeskUtil.getInstance().getUserId();
            
            // The split on the uppercase keyword is tried first, and the lowercase one only when
            // that finds nothing; if the SQL holds more than one WHERE, the split yields more than
            // two parts and the SQL is returned unrewritten.
            String[] queryPart = sqlQuery.split(" WHERE ");
            if(queryPart.length == 1){
                queryPart = sqlQuery.split(" where ");    
            }
            if(queryPart.length == 2){
                queryPart[0] = updateSQLDateColumn(queryPart[0], "SwInfoHistory", "AUDITTIME", userId);
                // The WHERE part is rejoined untouched, so only the text before it is altered.
                sqlQuery = queryPart[0]+" WHERE "+queryPart[1] ;
            }
        }
        catch(Exception exp){
            // Any failure is printed, and the SQL is returned without the date column rewrite.
            exp.printStackTrace();
        }
        return sqlQuery;
    }
    
    
}
