/*
 * Narrows and renders the purchase request list view by overriding two FlexiPreprocess hooks.
 * getModifiedSQL reads servlet request parameters to choose one of three modes: a status filter
 * (filterBy), picking requests to link to a service request (serviceRequestId), or picking
 * requests to link to a purchase order (associatePRTo). It ANDs the matching criteria onto any the
 * query already has. It also adds the purchase order ID and custom ID columns, which
 * renderCellValue reads from each row to disable edit boxes and build purchase order links. Both
 * methods read the same request parameters, so the cell rendering follows the mode that shaped the
 * query.
 */
package com.calvodex.servicedesk.purchase.action;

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
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class RequestPreProcessor extends FlexiPreprocess{
	/**
	 * Markup returned in place of an edit control wherever renderCellValue decides the row may not
	 * be edited.
	 */
	private String disableLink = "<span class='cspr edit-modern1 icon-md opac5'></span>";
	/**
	 * Built in the constructor with a localized tooltip, and stays null if the bundle cannot be
	 * loaded.
	 */
	private String overdueIcon = null;
	private String modifyPR	= "ModifyPR";
	private String closedState = "Closed";
	private String openState = "Open";
	private String approvalPendingState = "Pending Approval";
	private String approvedState = "Approved";
	private String prstatus="prstatus";
	private String postatus="postatus";
	private String prsubject="SUBJECT";
	private String associateprfrompo = "associate_requests";
	private String task = "task";
	private String nameParameter  = "#1";
	private String valueParameter = "#2";
	private String prrequestid="purchaseRequestId";
	private String overDueColumn = "DATEREQUIRED";
	private String udfChar = "UDF_CHAR";
	private String showUnAssociatedPR ="showUnAssociatedPRs";
	private String editbox = "editbox";
	private SDResourceBundle bnd = null;
	public RequestPreProcessor()
	{
	   try {
		   // Loads the message bundle for the current user ID; an exception is printed and leaves
		   // both bnd and overdueIcon null.
		   bnd= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		   overdueIcon = "<img class='task-overdue-icon' src='/images/spacer.gif' title='"+bnd.getString("sdp.reports.ReportWOList.overDue")+"' align='absmiddle' hspace='2'>";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception
	{
		// filterBy takes precedence over serviceRequestId, which takes precedence over
		// associatePRTo; only the first parameter present in that order shapes the criteria.
		String filterBy=getServletRequest().getParameter("filterBy");
		Criteria existCriteria = query.getCriteria();
		if(filterBy!=null)
		{
			Long statusId = null;
			// Active means one of the three open status names plus a null PRPOAssociation
			// REQUESTID, so requests with an association row are left out.
			if("allActivePRs".equals(filterBy) || "allMyActivePRs".equals(filterBy))
			{
				if(existCriteria == null)
				{
					existCriteria = new Criteria(Column.getColumn("request_status", "STATUSNAME"),new String[] {"Open","Pending Approval","Approved"}, QueryConstants.IN); 
				}
				else
				{
					existCriteria=existCriteria.and(Column.getColumn("request_status", "STATUSNAME"),new String[] {"Open","Pending Approval","Approved"}, QueryConstants.IN);
				}
				existCriteria=existCriteria.and(Column.getColumn("PRPOAssociation", "REQUESTID"),null,QueryConstants.EQUAL);
				if("allMyActivePRs".equals(filterBy))
				{
					// The my-variant also keeps only requests whose TECHNICIANID is the logged-in
					// user's ID.
					existCriteria=existCriteria.and(Column.getColumn("PurchaseRequest", "TECHNICIANID"),ServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL);
				}
				query.setCriteria(existCriteria);	
			}
			else if("overduePRs".equals(filterBy))
			{	
				if(existCriteria==null)
				{
					existCriteria=new Criteria(Column.getColumn("request_status", "STATUSNAME"),new String[] {"Open","Pending Approval","Approved"}, QueryConstants.IN); 
				}
				else
				{
					existCriteria=existCriteria.and(Column.getColumn("request_status", "STATUSNAME"),new String[] {"Open","Pending Approval","Approved"}, QueryConstants.IN);
				}
				// Overdue uses the same status names plus a required date strictly between 0 and
				// now, so a DATEREQUIRED of 0 is excluded even though it lies in the past.
				existCriteria=existCriteria.and(Column.getColumn("PurchaseRequest", "DATEREQUIRED"),new Long(0),QueryConstants.GREATER_THAN);
				existCriteria=existCriteria.and(Column.getColumn("PurchaseRequest", "DATEREQUIRED"),new Long(System.currentTimeMillis()),QueryConstants.LESS_THAN);
				query.setCriteria(existCriteria);
			}
			else if(!"all".equals(filterBy))
			{
				// Any other value is taken as a status name. An unknown name maps to ID -1, so a
				// STATUSID filter is still added instead of the list going unfiltered. For
				// example, filterBy=Closed adds STATUSID equal to the ID of Closed.
				statusId=new PurchaseRepository().getStatusID(filterBy);
				if(statusId==null)
				{
					statusId = new Long(-1);
				}
			}			
			else if("all".equals(filterBy))
			{
				statusId=null;
			}
			else
			{
				statusId=new Long(-1);
			}
			// statusId stays null for the active, overdue and all branches, so this block only
			// runs for a named status.
			if(statusId!=null)
			{	
				if(existCriteria==null)
				{
					existCriteria=new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusId , QueryConstants.EQUAL);
				}
				else
				{
					existCriteria=existCriteria.and(Column.getColumn("PurchaseRequest", "STATUSID"), statusId , QueryConstants.EQUAL);
				}
				query.setCriteria(existCriteria);
			}
		}
		else if(getServletRequest().getParameter("serviceRequestId")!=null)
		{	
			// Long.valueOf throws NumberFormatException on a non-numeric ID. A missing
			// isArchivedRequest parses as false, which selects the live association table.
			Long  serviceRequestId  = Long.valueOf(getServletRequest().getParameter("serviceRequestId"));
			Boolean isArchivedRequest = Boolean.valueOf(getServletRequest().getParameter("isArchivedRequest"));
			String associationTable = "WOToPurchaseRequests";
			String taskName = getServletRequest().getParameter(task);
			if(isArchivedRequest){associationTable = "Arc_WOToPurchaseRequests";}
			String[] requestId = new String[]{"REQUESTID"};
			if(showUnAssociatedPR.equals(taskName))
			{
				// The left join keeps requests with no association row, and the null WORKORDERID
				// test then keeps only those, meaning requests not linked to any service request.
				Join serviceRequest = new Join("PurchaseRequest",associationTable,requestId,requestId,Join.LEFT_JOIN);
				query.addJoin(serviceRequest);
				if(existCriteria==null)
				{
					existCriteria = new Criteria(Column.getColumn(associationTable, "WORKORDERID"),null,QueryConstants.EQUAL);
				}
				else
				{
					existCriteria = existCriteria.and(Column.getColumn(associationTable, "WORKORDERID"),null,QueryConstants.EQUAL);
				}
				Long siteId = new PurchaseRequestRepository().getServiceRequestSiteId(serviceRequestId);
				// When the service request has a site, requests must share it, and users with the
				// SDAdmin or 'Resources not in any site' role also see site-less requests. With no
				// site, no site filter is added here.
				if(siteId != null){
					Criteria siteCriteria = new Criteria(Column.getColumn("PurchaseRequest", "SITEID"),siteId,QueryConstants.EQUAL);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
						siteCriteria = siteCriteria.or(Column.getColumn("PurchaseRequest", "SITEID"), null, QueryConstants.EQUAL);
					}
					existCriteria = existCriteria.and(siteCriteria);
				}
				PurchaseRepository repository = new PurchaseRepository();
				// Closed, Canceled and Rejected requests are never offered for linking.
				Long[] statusIds = new Long[]{repository.getStatusID("Closed"),repository.getStatusID("Canceled"),repository.getStatusID("Rejected")};
				existCriteria=existCriteria.and(Column.getColumn("PurchaseRequest", "STATUSID"),statusIds,QueryConstants.NOT_IN);
				
				// Subquery of purchase orders already tied to this service request. A request
				// passes if its purchase order is not among them or it has none; the extra null
				// test is needed because NOT IN on a null value does not evaluate to true in SQL.
				SelectQueryImpl prSubQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
				prSubQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
				prSubQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), serviceRequestId, QueryConstants.EQUAL));
				DerivedColumn prcondtlColumn = new DerivedColumn("REQUESTID",prSubQry);
				Criteria prCriteria = new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), prcondtlColumn, QueryConstants.NOT_IN);
				prCriteria = prCriteria.or(new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, QueryConstants.EQUAL));
			    existCriteria = existCriteria.and(prCriteria);
				query.setCriteria(existCriteria);
			}
			else
			{
				if(existCriteria==null)
				{
					// Any other task with a service request ID restricts the list to REQUESTID -1
					// instead of leaving it unfiltered.
					existCriteria=new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"),Long.valueOf(-1),QueryConstants.EQUAL);
				}
				else
				{
					existCriteria=existCriteria.and(Column.getColumn("PurchaseRequest", "REQUESTID"),Long.valueOf(-1),QueryConstants.EQUAL);
				}	
				query.setCriteria(existCriteria);	
			}
		}
		else if(getServletRequest().getParameter("associatePRTo") != null)
		{	
			Long purchaseOrderId = Long.valueOf(getServletRequest().getParameter("associatePRTo"));
			PurchaseRepository repository = new PurchaseRepository();
			Long vendorId = repository.getPOVendor(purchaseOrderId);
			Long openStateId = repository.getStatusID("Open");
			Long approvedStateId = repository.getStatusID("Approved");
			// Candidates must have no purchase order yet, be Open or Approved, and share the
			// purchase order's vendor.
			if(existCriteria == null)
			{
				existCriteria = new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, QueryConstants.EQUAL);
			}
			else
			{
				existCriteria = existCriteria.and(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, QueryConstants.EQUAL);
			}
			existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "STATUSID"), new Long[] {openStateId,approvedStateId}, QueryConstants.IN);
			Criteria vendorCri = new Criteria(Column.getColumn("PurchaseRequest", "VENDORID"), vendorId, QueryConstants.EQUAL);
			existCriteria = existCriteria.and(vendorCri);
			// In the ServiceDesk build, requests linked to a service request that is itself linked
			// to this purchase order are excluded. They are found by joining
			// WorkOrderToPurchaseOrder to WOToPurchaseRequests on WORKORDERID.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				String[] workOrderId = new String[]{"WORKORDERID"};
				String associationTable = "WOToPurchaseRequests";
				SelectQueryImpl prSubQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
		    	prSubQry.addSelectColumn(Column.getColumn(associationTable, "REQUESTID"));
		    	Join joinPRtoPO = new Join("WorkOrderToPurchaseOrder",associationTable,workOrderId,workOrderId,Join.INNER_JOIN);
		    	prSubQry.addJoin(joinPRtoPO);
		    	prSubQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
		    	DerivedColumn prcondtlColumn = new DerivedColumn("REQUESTID",prSubQry);
		    	existCriteria = existCriteria.and(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), prcondtlColumn, QueryConstants.NOT_IN));
			}
			query.setCriteria(existCriteria);
		}
		// Added in every mode because renderCellValue reads PURCHASEORDERID and POCUSTOMID from
		// each row.
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		// Non-admins get the technician site restriction merged onto whatever criteria the mode
		// built.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("PurchaseRequest", "SITEID")));
		}
		return query;		
	}
	
	@Override
	public String renderCellValue(FlexColumn columnObj,String viewName,Long userId,Object value,DataSet ds) throws Exception{		
		// Checks run in order and the first match wins. An edit box is disabled for users without
		// the ModifyPR role and in both linking screens, before any row data is consulted.
		if(columnObj.type.equals(editbox) && (!ServiceDeskUtil.getInstance().isUserContainsRole(modifyPR, userId) || getServletRequest().getParameter("serviceRequestId")!= null || associateprfrompo.equals(getServletRequest().getParameter(task))))
		{	
			return disableLink;
		}else if(associateprfrompo.equals(getServletRequest().getParameter(task)) && (prsubject.equals(columnObj.name)  || prrequestid.equals(columnObj.alias)))
		{
			// In the purchase order linking screen, the subject and request ID cells become links
			// carrying the row's REQUESTID, with the shown text HTML-encoded.
			Long prId =  ds.getLong("REQUESTID");
			return "<a href='/' id='viewFlexiPR' data-id="+prId+">"+IAMEncoder.encodeHTML(value.toString())+"</a>";
    	}else if(columnObj.type.equals(editbox) && (ds.getLong("PURCHASEORDERID") > 0 || closedState.equals(ds.getString(prstatus))))
    	{
    		// Rows already holding a purchase order (ID above 0) or in Closed status cannot be
    		// edited.
    		return disableLink;
    	}
		else if(prstatus.equals(columnObj.alias) && (openState.equals(ds.getString(prstatus)) || approvalPendingState.equals(ds.getString(prstatus)) || approvedState.equals(ds.getString(prstatus))))
		{
			// Active status cells get the overdue icon prefixed, using the same 0 < DATEREQUIRED <
			// now test as the overduePRs filter; otherwise they fall through to the default
			// rendering.
			if(ds.getLong(overDueColumn) > 0 && ds.getLong(overDueColumn) < System.currentTimeMillis())
			{
				return overdueIcon+value;
			}
		}
		else if(postatus.equals(columnObj.alias)){
			// A non-empty purchase order status becomes a link labelled with the localized prefix,
			// the encoded custom ID and the status in brackets, and it carries the row's
			// PURCHASEORDERID.
			if(value != null && !(value.toString().equals(""))){
				value = bnd.getString("sdp.purchase.listViewI.po")+IAMEncoder.encodeHTML(ds.getString("POCUSTOMID"))+" ("+value+")";
				Long poId = ds.getLong("PURCHASEORDERID");
				return "<a href='/' id='viewFlexiPO' data-id="+poId+">"+value+"</a>";
			}
		}
		// Every case not returned above, including edit boxes that stay enabled, uses the base
		// class rendering.
		return super.renderCellValue(columnObj,viewName,userId,value,ds);
    }
}
