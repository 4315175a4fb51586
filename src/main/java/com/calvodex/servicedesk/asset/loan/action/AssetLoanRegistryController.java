/*
 * Builds the paged list query for a loan registry view, returning one row per loan with its
 * borrower, creator, department, site and aggregated asset details. fetchAndCacheSelectQuery takes
 * the loanStatus and site filters from the request, or from the view state when the request lacks
 * them. It writes the chosen values back into the state so later loads reuse them, then passes
 * them to getLoanRegistrySQ. That method joins the loan tables, groups by every non-aggregated
 * column and adds status and site criteria. The site rules depend on whether the current user has
 * restricted access.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

public class AssetLoanRegistryController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(AssetLoanRegistryController.class.getName());
	/**
	 * Method to fetch and Cache selectquery
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		
		// A request value takes priority over the stored one, and whatever value results is saved
		// back, so a filter once chosen stays in force until a new one is sent.
		String loanStatus = viewCtx.getRequest().getParameter("loanStatus");
		String site = viewCtx.getRequest().getParameter("site");
		
		if(loanStatus == null){
			loanStatus = (String)viewCtx.getStateParameter("loanStatus");
		}
		if(loanStatus != null){
			viewCtx.setStateParameter("loanStatus",loanStatus);			
		}
		if(site == null){
			site = (String)viewCtx.getStateParameter("site");
		}
		if(site != null){
			viewCtx.setStateParameter("site",site);
		}
		SelectQuery sQuery = getLoanRegistrySQ(loanStatus,site);
		return sQuery;
		
	}
	/**
	 * loanStatus "3" selects closed loans and "2" overdue ones. Any other value, including null,
	 * keeps the default of open loans with unreturned assets. Without restricted access, site null
	 * or "-1" adds no site filter and "0" matches loans that have no site.
	 */
	public SelectQuery getLoanRegistrySQ(String loanStatus,String site) throws Exception{
				
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Loan"));
		
		String[] loanId = {"LOANID"};
		String[] userId = {"USERID"};
		String[] user_Id = {"USER_ID"};
		String[] createdBy = {"CREATEDBY"};
		String[] orgId = {"ORG_ID"};
		String[] siteId = {"SITEID"};
		String[] deptId = {"DEPTID"};
		String[] resId = {"RESOURCEID"};
		
		// Every join is a left join, so a loan with no resources, borrower, site or department
		// still yields a row, with nulls in those columns.
		sQuery.addJoin(new Join("Loan","LoanResources",loanId,loanId,Join.LEFT_JOIN));
		sQuery.addJoin(new Join("LoanResources","Resources",resId,resId,Join.LEFT_JOIN));
		sQuery.addJoin(new Join("Loan","SDUser",userId,userId,Join.LEFT_JOIN));			
		sQuery.addJoin(new Join("SDUser","AaaUser",userId,user_Id,Join.LEFT_JOIN));
		sQuery.addJoin(new Join("Loan","SiteDefinition",siteId,siteId,Join.LEFT_JOIN));
		sQuery.addJoin(new Join("SiteDefinition","SDOrganization",siteId,orgId,Join.LEFT_JOIN));
		sQuery.addJoin(new Join("Loan","DepartmentDefinition",deptId,deptId,Join.LEFT_JOIN));
		// SDUser and AaaUser are joined a second time under the aliases createdBy and
		// createdByUser. This lets the creator's name be selected alongside the borrower's without
		// clashing with the first pair of joins.
		sQuery.addJoin(new Join("Loan","SDUser",createdBy,userId,"Loan","createdBy",Join.LEFT_JOIN));		
		sQuery.addJoin(new Join("SDUser","AaaUser",userId,user_Id,"createdBy","createdByUser",Join.LEFT_JOIN));
		
		sQuery.addSelectColumn(Column.getColumn("Loan","LOANID","LOANID"));
		sQuery.addSelectColumn(Column.getColumn("Loan","LOANCUSTOMID","LOANCUSTOMID"));
		sQuery.addSelectColumn(Column.getColumn("Loan","LOANID","LoanNumber"));
		
		// These aggregates collapse the one-row-per-LoanResources output of the joins into one row
		// per loan. They yield the greatest asset name, the asset count, and the earliest and
		// latest per-asset end times.
		Column resCol = Column.getColumn("Resources", "RESOURCENAME").maximum();
		resCol.setColumnName("RESOURCENAME");
		resCol.setColumnAlias("AssetNames");
		resCol.setTableAlias("Resources");
		sQuery.addSelectColumn(resCol);
		
		sQuery.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","User"));
		sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME","Department"));
		sQuery.addSelectColumn(Column.getColumn("Loan","STARTTIME","LoanStart"));
		sQuery.addSelectColumn(Column.getColumn("Loan","EXTENDEDTO","LoanEnd"));
		sQuery.addSelectColumn(Column.getColumn("Loan","RETURNEDON","ReturnedOn"));
		sQuery.addSelectColumn(Column.getColumn("createdByUser","FIRST_NAME","CreatedBy"));
		sQuery.addSelectColumn(Column.getColumn("Loan","CREATEDON","CreatedOn"));
		sQuery.addSelectColumn(Column.getColumn("Loan","COMMENTS","Comments"));
		sQuery.addSelectColumn(Column.getColumn("SDOrganization","NAME","Site"));
		sQuery.addSelectColumn(Column.getColumn("Loan","STATUS","Status"));
		
		resCol = Column.getColumn("Resources", "RESOURCENAME").count();
		resCol.setColumnName("RESOURCENAME");
		resCol.setColumnAlias("Count");
		resCol.setTableAlias("Resources");
		sQuery.addSelectColumn(resCol);
		
		
		resCol = Column.getColumn("LoanResources", "ENDTIME").minimum();
		resCol.setColumnName("ENDTIME");
		resCol.setColumnAlias("Min_EndTime");
		resCol.setTableAlias("LoanResources");
		sQuery.addSelectColumn(resCol);
		
		resCol = Column.getColumn("LoanResources", "ENDTIME").maximum();
		resCol.setColumnName("ENDTIME");
		resCol.setColumnAlias("Max_EndTime");
		resCol.setTableAlias("LoanResources");
		sQuery.addSelectColumn(resCol);
			
		
		// Every non-aggregated select column must also appear in this list for the grouped query
		// to be valid, so a new plain select column has to be added here too.
		List <Column> columns = new ArrayList<Column>(12);
		columns.add(Column.getColumn("Loan", "LOANID"));
		columns.add(Column.getColumn("Loan", "LOANCUSTOMID"));
		columns.add(Column.getColumn("Loan", "STATUS"));
		columns.add(Column.getColumn("Loan", "EXTENDEDTO"));
		columns.add(Column.getColumn("Loan", "RETURNEDON"));
		columns.add(Column.getColumn("Loan", "COMMENTS"));		
		columns.add(Column.getColumn("Loan", "CREATEDBY"));
		columns.add(Column.getColumn("Loan", "STARTTIME"));
		columns.add(Column.getColumn("Loan", "CREATEDON"));
		columns.add(Column.getColumn("AaaUser", "FIRST_NAME"));
		columns.add(Column.getColumn("createdByUser", "FIRST_NAME"));
		columns.add(Column.getColumn("SDOrganization", "NAME"));
		columns.add(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sQuery.addGroupByColumns(columns);
		
		sQuery.addSortColumn(new SortColumn(Column.getColumn("Loan", "LOANID"), true)); 		
		
		// By default the status must contain "On Loan", and only loan-resource rows not yet
		// returned are aggregated, so Count and the end times reflect outstanding assets.
		Criteria cri = new Criteria(Column.getColumn("Loan","STATUS"),"On Loan",QueryConstants.CONTAINS);
		cri = cri.and(new Criteria(Column.getColumn("LoanResources","ISRETURNED"),false,QueryConstants.EQUAL));
		// For "3" the criteria are replaced rather than extended, so the ISRETURNED condition is
		// dropped and every asset of a closed loan is aggregated.
		if("3".equals(loanStatus)){		
			cri = new Criteria(Column.getColumn("Loan","STATUS"),"Closed",QueryConstants.EQUAL);
		}	
		else if("2".equals(loanStatus)){
			// Pending return: loans whose end date is before the start of today
			Date now = new Date();
			// Zeroing hours, minutes and seconds in the default time zone moves the cutoff to the
			// start of today. A loan extended to yesterday evening therefore matches, while one
			// ending this afternoon does not.
			now.setHours(0);
			now.setMinutes(0);
			now.setSeconds(0);
			long todaysTime = now.getTime();
			cri = cri.and(new Criteria(Column.getColumn("Loan","EXTENDEDTO"),todaysTime,QueryConstants.LESS_THAN));
		}
		// Restricted users are limited to the sites returned for them. Example with sites [5, 7]:
		// site "7" is contained, so the filter is SITEID 7. Site "9" with the role for resources
		// not in any site filters to loans with no site. Site "9" without that role, or site null
		// or "-1", falls through to SITEID IN (5, 7), which is widened to null sites when the role
		// is held.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			Vector sites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
			if(!sites.isEmpty()){
				Long siteLong = 0L;
				if(site!=null && !"-1".equals(site)){
					// A non-numeric site value makes this constructor throw NumberFormatException.
					siteLong = new Long(site);
				}
				if(sites.contains(siteLong)){
					cri = cri.and(new Criteria(Column.getColumn("Loan","SITEID"),site,QueryConstants.EQUAL));
				}
				else if(site!=null && !"-1".equals(site) && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
					cri = cri.and(new Criteria(Column.getColumn("Loan", "SITEID"), null, QueryConstants.EQUAL));
				}
				else{
					Criteria siteCri = new Criteria(Column.getColumn("Loan","SITEID"), sites.toArray(), QueryConstants.IN);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
						siteCri = siteCri.or(new Criteria(Column.getColumn("Loan", "SITEID"), null, QueryConstants.EQUAL));
					}
					cri = cri.and(siteCri);
				}
			}else if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") && sites.isEmpty()){
				cri = cri.and(new Criteria(Column.getColumn("Loan", "SITEID"), null, QueryConstants.EQUAL));
			}
		}
		else if(site!=null && !"-1".equals(site)){
			// Mapping "0" to null makes the EQUAL criterion select loans that have no site.
			if("0".equals(site))
			{
				site=null;
			}
			cri=cri.and(new Criteria(Column.getColumn("Loan","SITEID"),site,QueryConstants.EQUAL));
		}	
		sQuery.setCriteria(cri);
		Range range = new Range(1, 25);
		sQuery.setRange(range);		
		sQuery = RelationalAPI.getInstance().getModifiedQuery(sQuery);
		
		return sQuery;
		
	}
	/**
	 * The title is the product name, whatever filters are in use.
	 */
	public String getTitle(ViewContext vc) {
	      return SDDataManager.getInstance().getProductName(); 
	    }

}
