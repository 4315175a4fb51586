/*
 * Lists service requests that can be linked to a purchase request, by overriding FlexiPreprocess
 * hooks for the query, cell rendering and export. getModifiedSQL only opens the list when the task
 * parameter is showUnAssociatedSRs and a requestId is given; otherwise it filters to WORKORDERID
 * -1. renderCellValue blanks non-positive due times and turns titles into links in that same task.
 * getExportSQLString post-processes the generated SQL to format the due time column.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;

public class ServiceRequestPreProcessor extends FlexiPreprocess{

	private String disableLink = "<span class='cspr edit-modern1 icon-md opac5'></span>";
	private String modifyPR	= "ModifyPR";
	private String closedState = "Closed";
	private String prstatus="prstatus";
	/**
	 * Column name shared by the due time rendering and the export date formatting.
	 */
	private String duebytime ="DUEBYTIME";
	@Override
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception
	{
		String task = getServletRequest().getParameter("task");
		String requestId = getServletRequest().getParameter("requestId"); 
		Criteria existCriteria = query.getCriteria();
		// The task match here ignores case, while renderCellValue compares it exactly.
		if(requestId!=null && task !=null && "showUnAssociatedSRs".equalsIgnoreCase(task))
		{	
			Long purchaseRequestId = Long.valueOf(requestId);
			String[] statusId = new String[]{"STATUSID"};	
			String[] appStatusId = new String[]{"APPR_STATUSID"};	
			String[] workOrderId = new String[]{"WORKORDERID"};	
			String[] purchaseOrderId = new String[]{"PURCHASEORDERID"};	
			// Left joins keep requests that have no delete history row or no approval status; the
			// null checks below rely on them.
			Join trash = new Join("WorkOrder","WORKORDERDELETEHISTORY",workOrderId,workOrderId,Join.LEFT_JOIN);
			query.addJoin(trash);
			Join appStatusDefinition = new Join("WorkOrderStates","ApprovalStatusDefinition",appStatusId, statusId, Join.LEFT_JOIN);
			query.addJoin(appStatusDefinition);
			if(existCriteria==null)
			{
				existCriteria=new Criteria(Column.getColumn("requestStatus","ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL); 
			}
			else
			{
				existCriteria=existCriteria.and(Column.getColumn("requestStatus","ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL); 
			}
			// A request passes if it is approved or has no approval status at all.
			Criteria approvalCri = new Criteria(Column.getColumn("ApprovalStatusDefinition","STATUSNAME"),"Approved",QueryConstants.EQUAL);
			approvalCri = approvalCri.or(Column.getColumn("ApprovalStatusDefinition","STATUSNAME"),null,QueryConstants.EQUAL);
			existCriteria=existCriteria.and(approvalCri);
			existCriteria=existCriteria.and(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"),Boolean.TRUE,QueryConstants.EQUAL);
			// A null WORKORDERID from the delete history join means the request is not in the
			// trash.
			existCriteria = existCriteria.and(Column.getColumn("WORKORDERDELETEHISTORY","WORKORDERID"),null,QueryConstants.EQUAL);
			// When the purchase request has a site, only service requests of that site are
			// offered.
			Long siteId = new PurchaseRequestRepository().getPurchaseRequestSiteId(purchaseRequestId);
			if(siteId != null)
			{
				existCriteria = existCriteria.and(Column.getColumn("WorkOrder", "SITEID"), siteId,QueryConstants.EQUAL);
			}
			// Excludes requests already linked through a purchase order that holds this purchase
			// request, via PRPOAssociation joined to WorkOrderToPurchaseOrder on PURCHASEORDERID.
			SelectQueryImpl srSubQry = new SelectQueryImpl(Table.getTable("PRPOAssociation"));
			srSubQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
			Join joinPRtoPO = new Join("PRPOAssociation","WorkOrderToPurchaseOrder",purchaseOrderId,purchaseOrderId,Join.INNER_JOIN);
	    	srSubQry.addJoin(joinPRtoPO);
	    	srSubQry.setCriteria(new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), purchaseRequestId, QueryConstants.EQUAL));
	    	DerivedColumn srcondtlColumn = new DerivedColumn("WORKORDERID",srSubQry);
	    	existCriteria = existCriteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), srcondtlColumn, QueryConstants.NOT_IN));
	    	//Exclude service requests already associated with the purchase request directly
	    	SelectQueryImpl SubQryForPR=new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
	    	SubQryForPR.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"));
	    	SubQryForPR.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"), purchaseRequestId, QueryConstants.EQUAL));
			DerivedColumn condtlColumnForPR=new DerivedColumn("WORKORDERID",SubQryForPR);
			existCriteria=existCriteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),condtlColumnForPR,QueryConstants.NOT_IN));
			query.setCriteria(existCriteria);
		}
		else 
		{
			if(existCriteria==null)
			{
				// Without the task and ID, the list is restricted to WORKORDERID -1 rather than
				// showing every request.
				existCriteria=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),Long.valueOf(-1),QueryConstants.EQUAL);
			}
			else
			{
				existCriteria=existCriteria.and(Column.getColumn("WorkOrder", "WORKORDERID"),Long.valueOf(-1),QueryConstants.EQUAL);
			}	
			query.setCriteria(existCriteria);
		}
		// Non-admins get the technician site restriction merged on top of the criteria built
		// above.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(),TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("WorkOrder", "SITEID")));
		}
		return query;		
	}
	@Override
	public String renderCellValue(FlexColumn columnObj,String viewName,Long userId,Object value,DataSet ds) throws Exception{
		

		// A due time of 0 or less is shown as blank; for example, 0 becomes an empty string. The
		// changed value still goes on to the checks below.
		if(duebytime.equals(columnObj.name)){
			if(value!=null){
			Long time=Long.valueOf(value.toString());
			if(time<=0)
			{	value="";
			}}
		}
		// In the linking screen the title becomes a link carrying the row's WORKORDERID, with the
		// text HTML-encoded.
		if("showUnAssociatedSRs".equals(getServletRequest().getParameter("task")) && "TITLE".equalsIgnoreCase(columnObj.name))
		{
			Long srId = ds.getLong("WORKORDERID");
			value = "<a href='/' id='viewFlexiSR' data-id="+srId+">"+IAMEncoder.encodeHTML(value.toString())+"</a>";
    		return value.toString();
		}
		return super.renderCellValue(columnObj,viewName,userId,value,ds);
	}
	
	@Override
	public String getExportSQLString(SelectQuery query,ArrayList<FlexColumn> columns) throws Exception{
		// The base call's return value is discarded, and the SQL is regenerated from the query.
		super.getExportSQLString(query, columns);
		String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
		try
		{
			new SDResourceBundle(getServletRequest());
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			
			 // Only the select part before WHERE gets the date column formatting
			 String[] queryPart = sqlQuery.split(" WHERE ");
     		 // The lower-case split is a fallback for SQL that has no upper-case WHERE keyword.
     		 if(queryPart.length==1) {
     			queryPart = sqlQuery.split(" where ");
     		 }
     		 // Only a query with exactly one WHERE is rewritten; none or several, as with
     		 // subqueries, leave the SQL as generated.
     		 if(queryPart.length==2) {
     			 queryPart[0] = updateSQLDateColumn(queryPart[0],"WorkOrder",duebytime,userId);
     			 sqlQuery = queryPart[0]+ " WHERE "+queryPart[1];
     		 }
			
		}
		catch(Exception exp)
		{
			// On failure the unformatted SQL is still returned.
			exp.printStackTrace();
		}
		return sqlQuery;
	}
}
