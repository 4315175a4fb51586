/*
 * Builds the paged query for a picker listing assets that can be lent out.
 * fetchAndCacheSelectQuery takes productType, product and searchString from the request, or from
 * the view state when they are absent, stores the results back in the state and passes them to
 * getLoanableAssets. That method joins each resource to its owner, site, product, type, lease,
 * barcode and state records. It keeps loanable, undisposed assets and components that are unowned
 * or owned with a lease, and applies either a name search or product filters. It then groups by
 * resource id with the select columns aggregated, and adds a site restriction for
 * restricted-access users.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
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
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class LoanSelectResourcesController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(LoanSelectResourcesController.class.getName());
	
	/**
	 * Method to fetch and Cache the SelectQuery
	 */

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// Each filter follows the same pattern: the request value comes first, the view state is
		// the fallback, and the result is stored back so later requests without the parameter keep
		// it.
		String productType = viewCtx.getRequest().getParameter("productType");
		if (productType == null) {
			productType = (String) viewCtx.getStateParameter("productType");
		}
		if (productType != null) {
			viewCtx.setStateParameter("productType", productType);
		}
		String product = viewCtx.getRequest().getParameter("product");
		if (product == null) {
			product = (String) viewCtx.getStateParameter("product");
		}
		if (product != null) {
			viewCtx.setStateParameter("product", product);
		}
		String searchString = viewCtx.getRequest().getParameter("searchString");
		// A missing search string falls back to the search stored in the view state; an empty one
		// clears it.
		if (searchString == null) {
			searchString = (String) viewCtx.getStateParameter("searchString");
		}
		if (searchString != null) {
			viewCtx.setStateParameter("searchString", searchString);
		}
		SelectQuery sQuery = getLoanableAssets(productType, product, searchString);
		return sQuery;
	}

	/**
	 * Method to get all loanable assets
	 */

	private SelectQuery getLoanableAssets(String productType, String product, String searchString) throws Exception {

		// For productType and product, null or "0" means any. searchString is used only when both
		// are any.
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Resources"));
		String[] userId = { "USER_ID" };
		String[] deptId = { "DEPTID" };
		String[] usedId = { "USERID" };
		String[] org_Id = { "ORG_ID" };
		String[] barcodeId = { "BARCODEID" };
		String[] siteId = { "SITEID" };
		String[] resourceId = { "RESOURCEID" };
		String[] componentId = { "COMPONENTID" };
		String[] workstationId = { "WORKSTATIONID" };
		String[] componentTypeId = { "COMPONENTTYPEID" };
		String[] resTypeId = { "RESOURCETYPEID" };
		String[] resStateId = { "RESOURCESTATEID" };		
		
		// All joins are left joins, so an asset without an owner, site, lease, barcode or state
		// still appears. Several owner, lease or barcode rows can multiply an asset's rows before
		// grouping.
		Join ownerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
		sQuery.addJoin(ownerJoin);
		Join locationJoin = new Join("Resources", "SiteDefinition", siteId, siteId, Join.LEFT_JOIN);
		sQuery.addJoin(locationJoin);
		Join userJoin = new Join("ResourceOwner", "AaaUser", usedId, userId, Join.LEFT_JOIN);
		sQuery.addJoin(userJoin);
		Join deptJoin = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, Join.LEFT_JOIN);
		sQuery.addJoin(deptJoin);
		Join orgJoin = new Join("SiteDefinition", "SDOrganization", siteId, org_Id, Join.LEFT_JOIN);
		sQuery.addJoin(orgJoin);	
		// SystemInfo is matched by its WORKSTATIONID against the resource id and supplies the
		// service tag.
		Join sysInfoJoin = new Join("Resources", "SystemInfo", resourceId, workstationId, Join.LEFT_JOIN);
		sQuery.addJoin(sysInfoJoin);
		Join productJoin = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sQuery.addJoin(productJoin);
		Join productTypeJoin = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, Join.LEFT_JOIN);
		sQuery.addJoin(productTypeJoin);
		Join assetTypeJoin = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, Join.LEFT_JOIN);
		sQuery.addJoin(assetTypeJoin);
		Join leaseJoin = new Join("Resources", "ResourceLease", resourceId, resourceId, Join.LEFT_JOIN);
		sQuery.addJoin(leaseJoin);
		Join barcodeJoin = new Join("Resources", "Barcodes", barcodeId, barcodeId, Join.LEFT_JOIN);
		sQuery.addJoin(barcodeJoin);
		Join resStateJoin = new Join("Resources", "ResourceState", resStateId, resStateId, Join.LEFT_JOIN);
		sQuery.addJoin(resStateJoin);

		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "RESOURCENAME"));
		sQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
		sQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
		sQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		sQuery.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG", "ServiceTag"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "ASSETTAG", "AssetTag"));
		sQuery.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNumber"));
		sQuery.addSelectColumn(Column.getColumn("Barcodes", "BARCODE", "Barcode"));
		sQuery.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE", "AssetState"));
		
		// Grouping on RESOURCEID alone collapses the multiplied join rows to one row per asset.
		List list = new ArrayList(2);
        list.add(Column.getColumn("Resources", "RESOURCEID"));
        GroupByClause gbc = new GroupByClause(list);
        sQuery.setGroupByClause(gbc);         

		sQuery.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true));
		// The base filter requires the loanable flag, a type of Asset or Component, and a display
		// state other than Disposed.
		Criteria criteria = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), new String[] { "Asset", "Component" }, QueryConstants.IN));
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.NOT_EQUAL));
		// A non-empty search applies only when neither product filter is set. Example:
		// searchString "lap" with productType "0" and product null adds RESOURCENAME LIKE "*lap*".
		// If productType is "4", the search is ignored and only COMPONENTTYPEID 4 is matched.
		if((searchString != null && !"".equals(searchString)) && (productType==null || "0".equals(productType)) && (product==null || "0".equals(product))){
			criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*" + searchString + "*", QueryConstants.LIKE, false));
		}
		else
		{
			if(productType != null && !"0".equals(productType)){
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),productType,QueryConstants.EQUAL,false));
			}
			if(product != null && !"0".equals(product)){
				criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),product,QueryConstants.EQUAL,false));
			}			
		}
		// An asset with no owner row qualifies, and an owned asset qualifies only when a lease row
		// exists for it.
		Criteria noOwnerCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, QueryConstants.EQUAL);
		Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, QueryConstants.NOT_EQUAL);
		ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceLease","RESOURCEID"), null, QueryConstants.NOT_EQUAL));
		criteria = criteria.and(noOwnerCriteria.or(ownerCriteria));
		sQuery.setCriteria(criteria);
		sQuery.setRange(new Range(0, 25));

		// Wrap every select column in a MAX aggregate because of the group by
		List colsList = sQuery.getSelectColumns();
		Iterator<Column> itr = colsList.iterator();
		while(itr.hasNext()){
			Column c = itr.next();
			sQuery.removeSelectColumn(c);
			Column cc1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
			sQuery.addSelectColumn(cc1);
		}
		// Only restricted-access users get a site criterion, added by the shared utility for their
		// user id. Other users see matching assets from all sites.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sQuery, null, ServiceDeskUtil.getInstance().getUserId());
		}
		sQuery = RelationalAPI.getInstance().getModifiedQuery(sQuery);		
		return sQuery;
	}

	/**
	 * Get Client view title
	 * 
	 * @param vc
	 *            the view context
	 */
	public String getTitle(ViewContext vc) {
		// The title is the product name, whatever filters are in use.
		return SDDataManager.getInstance().getProductName();
	}
}
