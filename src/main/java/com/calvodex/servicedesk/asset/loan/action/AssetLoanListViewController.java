/*
 * Builds the database query behind the asset-loan list views. fetchAndCacheSelectQuery reads the
 * asset type and four filter values (expiry period, product type, product, site) from the request.
 * Any value that is missing is taken from the view state, and each value found is written back to
 * the state, so the filters persist across requests. getFilterCriteria turns these values into one
 * Criteria. That Criteria goes to getLoanableListViewSQ when the type is "LoanableAssets" and to
 * getLoanListViewSQ otherwise. Both queries sort by resource name, set a row range of (1, 25) and
 * add a site restriction when access is restricted.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

public class AssetLoanListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(AssetLoanListViewController.class.getName());
	
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		// The request attribute is checked first; it holds the asset type that the list action
		// sets. The request parameter comes next, then the saved view state.
		String assetType = (String) viewCtx.getRequest().getAttribute("assetType");

		if(assetType == null) assetType = viewCtx.getRequest().getParameter("assetType");
		if(assetType == null) assetType = (String) viewCtx.getStateParameter("assetType");
		if(assetType != null) viewCtx.setStateParameter("assetType",assetType);
		
		String expireIn=viewCtx.getRequest().getParameter("expireIn");
		String productType=viewCtx.getRequest().getParameter("productType");
		String product=viewCtx.getRequest().getParameter("product");
		String site=viewCtx.getRequest().getParameter("site");
		// Filter values are stored in the state under keys prefixed with the asset type, such as
		// "LoanedAssets_site". Each list type therefore keeps its own filters.
		if(expireIn == null) expireIn = (String) viewCtx.getStateParameter(assetType+"_expireIn");
		if(expireIn != null) viewCtx.setStateParameter(assetType+"_expireIn",expireIn);
		
		if(productType == null) productType = (String) viewCtx.getStateParameter(assetType+"_productType");
		if(productType != null) viewCtx.setStateParameter(assetType+"_productType",productType);
	
		if(product == null) product = (String) viewCtx.getStateParameter(assetType+"_product");
		if(product != null) viewCtx.setStateParameter(assetType+"_product",product);
	
		if(site == null) site = (String) viewCtx.getStateParameter(assetType+"_site");
		if(site != null) viewCtx.setStateParameter(assetType+"_site",site);
		
		SelectQuery sQuery = null;
		// The criteria are built before the query is chosen. For "LoanableAssets" they refer only
		// to Resources, ComponentDefinition, SiteDefinition and ResourceLease, and all four are
		// joined in the loanable query.
		Criteria c = getFilterCriteria(assetType,expireIn,productType,product,site);
		if("LoanableAssets".equals(assetType)) { // No I18N
			 sQuery = getLoanableListViewSQ(c);
		}
		
		else
			sQuery = getLoanListViewSQ(c);
			
		return sQuery;
	}
	
	/**
	 * Each filter adds an AND clause. The method returns null when no asset type is given and
	 * every other filter is missing or set to its "all" value.
	 */
	protected Criteria getFilterCriteria(String assetType,String expireIn,String productType,String product,String site) throws Exception
	{
		Criteria c = null;
		// "0" means all product types, so no clause is added. A value that is not numeric makes
		// Long.parseLong throw NumberFormatException.
		if(productType != null && !"0".equals(productType)) {
	 		
	 		List<Long> productTypeIds = CustomModuleUtil.getChildModules(Long.parseLong(productType));
	 		// The selected type's own id is added to its child module ids, so resources of the
	 		// type itself match as well as those of its sub-types.
	 		productTypeIds.add(Long.parseLong(productType)); 
	 		c = new Criteria(Column.getColumn("Resources", "ENTITY_ID"),productTypeIds.toArray(),QueryConstants.IN);
	 		
		}
		if(product != null && !"0".equals(product)) {
			Criteria cri=new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),product,QueryConstants.EQUAL);
			if(c != null)
				c = c.and(cri);
			else
				c=cri;
		}
		// "-1" means all sites, so no site clause is added.
		if(site != null && !"-1".equals(site)) {
			
			// "0" selects resources that are not in any site
			if("0".equals(site))
			{
				site = null;
			}
			Criteria cri= new Criteria(Column.getColumn("SiteDefinition","SITEID"),site,QueryConstants.EQUAL);
			if(c != null)
				c = c.and(cri);
			else
				c=cri;
		}
		Long expireTo = null;
		Hashtable dateObj = null;
		// expireIn "1" limits end dates to this week and "2" to this month. Any other value adds
		// no date bound. Only the "date2" end of the period is used, as an upper limit.
		if("1".equals(expireIn)) { // This week data
			dateObj = DateTime.determine_From_To_Times("this_week"); // No I18N
			
		}
		else if("2".equals(expireIn)) {// This month data
			dateObj = DateTime.determine_From_To_Times("this_month"); // No I18N
		}
		if(dateObj != null) {
			expireTo = (Long) dateObj.get("date2");
		}
		
		// The date bound is applied only inside this block, so expireIn has no effect when no
		// asset type is known.
		if(assetType != null) {
			Criteria assetTypeCri = null;
			// An asset counts as on loan when its loan line is not returned and its loan is "On
			// Loan". It also counts when it has a lease end time but no loan line at all.
			if("LoanedAssets".equals(assetType)) { // No I18N
				assetTypeCri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false,QueryConstants.EQUAL);  // No I18N
				assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan",QueryConstants.EQUAL));  // No I18N
				
				Criteria resCri = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"),null,QueryConstants.NOT_EQUAL);  // No I18N
				resCri = resCri.and(new Criteria(Column.getColumn("LoanResources", "RESOURCEID"),null,QueryConstants.EQUAL));
				assetTypeCri = assetTypeCri.or(resCri);

			}
			if("LoanExpiredAssets".equals(assetType)) { // No I18N

				assetTypeCri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false,QueryConstants.EQUAL);  // No I18N
				assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan",QueryConstants.EQUAL));  // No I18N
				// The cutoff is midnight at the start of today, local time. An item ending today
				// is not yet expired; one that ended yesterday is.
				Date now = new Date();
				now.setHours(0);
				now.setMinutes(0);
				now.setSeconds(0);
				Long today = now.getTime();
				assetTypeCri = assetTypeCri.and(new Criteria(Column.getColumn("LoanResources", "ENDTIME"),today,QueryConstants.LESS_THAN));  // No I18N
				
				// The lease-only path uses the same cutoff for resources that have no loan line.
				Criteria resCri = new Criteria(Column.getColumn("ResourceLease", "ENDTIME"),today,QueryConstants.LESS_THAN); // No I18N
				resCri = resCri.and(new Criteria(Column.getColumn("LoanResources", "RESOURCEID"),null,QueryConstants.EQUAL));
				assetTypeCri = assetTypeCri.or(resCri);

			}
			if("LoanableAssets".equals(assetType)) { // No I18N
				assetTypeCri = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true,QueryConstants.EQUAL);  // No I18N
			}
			if(expireTo != null) {
				// Loanable assets are bounded by their lease end and loaned assets by their loan
				// line end. LESS_EQUAL includes the last instant of the period.
				Criteria expireCri = new Criteria(Column.getColumn("LoanableAssets".equals(assetType) ? "ResourceLease" : "LoanResources", "ENDTIME"),expireTo,QueryConstants.LESS_EQUAL);  // No I18N
				assetTypeCri = (assetTypeCri != null) ? assetTypeCri.and(expireCri) : expireCri;
			}
			if(c != null)
				c = c.and(assetTypeCri);
			else
				c = assetTypeCri;

		}
		
		return c;
	}
	
	/**
	 * Owner, user and department come from ResourceOwner. Every join is a LEFT join, so a resource
	 * with no owner, lease, barcode or loan frequency still appears, with those columns null.
	 */
	public SelectQuery getLoanableListViewSQ(Criteria criteria) throws Exception {
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Resources")); // No I18N
		String userId[] = {"USERID"};
		String user_Id[] = {"USER_ID"};
		String orgId[] = {"ORG_ID"};
		String siteId[] = {"SITEID"};
		String barcodeId[] = {"BARCODEID"};
		String resourceId[] = {"RESOURCEID"};
		String deptId[] = {"DEPTID"};
		String componentId[] = {"COMPONENTID"};
		String componentTypeId[] = {"COMPONENTTYPEID"};

		sQuery.addJoin(new Join("Resources", "ResourceOwner", resourceId, resourceId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "ResourceLease", resourceId, resourceId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("ResourceOwner", "SDUser", userId, userId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("SDUser", "AaaUser", userId, user_Id,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "ComponentDefinition", componentId, componentId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "SiteDefinition", siteId, siteId,Join.LEFT_JOIN)); // No I18N
		// The site name comes from the SDOrganization row whose ORG_ID equals the site's SITEID.
		sQuery.addJoin(new Join("SiteDefinition", "SDOrganization", siteId,  orgId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "Barcodes", barcodeId, barcodeId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "LoanFrequency", resourceId, resourceId, Join.LEFT_JOIN)); // No I18N

		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID","ASSETID"));	
		sQuery.addSelectColumn(Column.getColumn("Resources","RESOURCENAME","AssetName"));
		sQuery.addSelectColumn(Column.getColumn("Resources","ENTITY_ID","AssetEntityID"));
		sQuery.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","User"));
		// RESOURCEID is selected a second time under the alias WORKSTATIONID, alongside ASSETID.
		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID","WORKSTATIONID"));
		sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME","Department"));
		sQuery.addSelectColumn(Column.getColumn("Barcodes","BARCODE","Barcode"));
		sQuery.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPENAME","ProductTypeName"));
		sQuery.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME","ProductName"));
		sQuery.addSelectColumn(Column.getColumn("SDOrganization","NAME","Site"));
		sQuery.addSelectColumn(Column.getColumn("ResourceLease","STARTTIME","LoanStart"));
		sQuery.addSelectColumn(Column.getColumn("ResourceLease","ENDTIME","LoanEnd"));
		sQuery.addSelectColumn(Column.getColumn("LoanFrequency","LOANFREQUENCY","LoanFrequency"));
		sQuery.addSelectColumn(Column.getColumn("LoanFrequency","DAYSLOANED","DaysLoaned"));
		sQuery.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true)); // No I18N
		sQuery.setCriteria(criteria);
		Range range = new Range(1, 25);
		sQuery.setRange(range);
		// restrict the listing to the sites of the current user
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			// Limits rows to the sites of the current user, identified by the id from
			// ServiceDeskUtil.
			ServiceDeskUtil.getInstance().addSiteCriteria(sQuery,null,ServiceDeskUtil.getInstance().getUserId());
    	}
		return sQuery;
	}

	/**
	 * Unlike the loanable query, this one takes user, department and site from the Loan row.
	 * LoanResources is LEFT joined, so resources with only a lease still appear, matching the
	 * lease-only branch of the criteria. A resource that appears in several loan lines gives one
	 * row per line.
	 */
	public SelectQuery getLoanListViewSQ(Criteria criteria) throws Exception{
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Resources")); // No I18N
		String loanId[] = {"LOANID"};
		String userId[] = {"USERID"};
		String user_Id[] = {"USER_ID"};
		String orgId[] = {"ORG_ID"};
		String siteId[] = {"SITEID"};
		String barcodeId[] = {"BARCODEID"};
		String resourceId[] = {"RESOURCEID"};
		String deptId[] = {"DEPTID"};
		String componentId[] = {"COMPONENTID"};
		String componentTypeId[] = {"COMPONENTTYPEID"};
		sQuery.addJoin(new Join("Resources", "ResourceLease", resourceId, resourceId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "LoanResources", resourceId, resourceId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("LoanResources", "Loan", loanId, loanId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Loan", "SDUser", userId, userId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("SDUser", "AaaUser", userId, user_Id,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Loan", "DepartmentDefinition", deptId, deptId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "ComponentDefinition", componentId, componentId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Loan", "SiteDefinition", siteId, siteId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("SiteDefinition", "SDOrganization", siteId, orgId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "Barcodes", barcodeId, barcodeId,Join.LEFT_JOIN)); // No I18N
		sQuery.addJoin(new Join("Resources", "LoanFrequency", resourceId, resourceId, Join.LEFT_JOIN)); // No I18N


		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME","AssetName"));	
		sQuery.addSelectColumn(Column.getColumn("Resources", "ENTITY_ID","AssetEntityID"));
		sQuery.addSelectColumn(Column.getColumn("Loan","LOANID","LOANID"));
		sQuery.addSelectColumn(Column.getColumn("Loan","LOANCUSTOMID","LOANCUSTOMID"));
		sQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","User"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID","ASSETID"));
		sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME","Department"));
		sQuery.addSelectColumn(Column.getColumn("LoanResources", "COMMENTS","Comments"));
		sQuery.addSelectColumn(Column.getColumn("Barcodes", "BARCODE","Barcode"));
		sQuery.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME","ProductTypeName"));
		sQuery.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME","ProductName"));
		sQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME","Site"));
		sQuery.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME","LoanStart"));
		sQuery.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME","LoanEnd"));
		sQuery.addSelectColumn(Column.getColumn("LoanResources", "LOANID","LOANID"));
		sQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID","USERID"));
		sQuery.setCriteria(criteria);
		
		sQuery.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true)); // No I18N
		Range range = new Range(1, 25);
		sQuery.setRange(range);

		// restrict the listing to the sites of the current user
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			ServiceDeskUtil.getInstance().addSiteCriteria(sQuery,null,ServiceDeskUtil.getInstance().getUserId());
    	}
		return sQuery;
	}
	
	/**
	 * The view title is the product name from SDDataManager, whatever the asset type.
	 */
	public String getTitle(ViewContext vc) {
		return (SDDataManager.getInstance().getProductName());
	}
}
