/*
 * Builds the query behind a list view of the assets in one resource group.
 * fetchAndCacheSelectQuery resolves the group id and keeps it in view state. It then hands the id
 * to getSelectQuery, which reads the ResourceGroup row to choose a static or a dynamic query. The
 * static query starts from the group's StaticGroup member rows, left-joins outward to ownership,
 * site, department, contract, state and lease tables, and groups by resource. The dynamic query
 * takes the criteria of the group's stored query, puts them on a query built by AssetUtil, and
 * widens any component type filter. Both paths limit the page to rows 1 to 25.
 */
package com.adventnet.servicedesk.asset.action;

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
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupDisplayListViewController extends SDTableRetrieverAction{

	private static Logger logger = Logger.getLogger(GroupDisplayListViewController.class.getName());


	/**
	 * This method is used to fetch the SelectQuery
	 * @param viewCtx
	 * @return {@link SelectQuery}
	 * @throws Exception
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.INFO, "Fetching select query called.");

		Criteria c = null;
		// The group id is looked up first as the GROUPID request parameter, then as a request
		// attribute, and last in the view's saved state.
		String groupId = viewCtx.getRequest().getParameter("GROUPID");

		if(groupId == null) {
			groupId = (String) viewCtx.getRequest().getAttribute("groupId");
		}

		if(groupId == null) {
			groupId = (String) viewCtx.getStateParameter("groupId");
		}

		// Saving the id in view state lets a later request on the same view, such as paging or
		// sorting, that carries no GROUPID parameter still find the group.
		if(groupId != null) {
			viewCtx.setStateParameter("groupId", groupId);
		}

		// The id must parse as a Long; a null or non-numeric value makes the Long constructor in
		// getSelectQuery throw NumberFormatException.
		return getSelectQuery(groupId);

	}

	/**
	 * The static query is used only when a ResourceGroup row exists and its ISSTATICGROUP flag is
	 * true. A missing row or a false flag falls through to the dynamic query.
	 */
	private SelectQuery getSelectQuery(String groupId) throws Exception{

		Criteria criteria = new Criteria(Column.getColumn("ResourceGroup", "GROUPID"), new Long(groupId), QueryConstants.EQUAL);
		DataObject resourceGroupDO = DataAccessUtil.getInstance().get("ResourceGroup", criteria);

		if(resourceGroupDO.containsTable("ResourceGroup")) {

			Row resourceGroupRow = resourceGroupDO.getFirstRow("ResourceGroup");
			Boolean isStaticGroup = (Boolean) resourceGroupRow.get("ISSTATICGROUP");

			if(isStaticGroup) {
				return getStaticGroupSelectQuery(groupId);
			}
		}

		return getDynamicGroupSelectQuery(groupId);
	}

	/**
	 * Every join is a left join, so a member resource with no owner, site, contract, lease or
	 * state still yields a row, with nulls in those columns.
	 */
	private SelectQuery getStaticGroupSelectQuery(String groupId) throws Exception{
		logger.log(Level.INFO, "Before getting SelectQuery");

		Table tb= Table.getTable("StaticGroup");
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);

		String[] rId={"RESOURCEID"};

		Join join_resources=new Join("StaticGroup","Resources",rId,rId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_resources);

		Range range = new Range(1, 25 );
		sqImpl.setRange(range);

		String[] resourceId={"RESOURCEID"};

		Join join_sla1_pri0=new Join("Resources","ResourceOwner",resourceId,resourceId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla1_pri0);

		String[] baseTableColumns1={"COMPONENTID"};
		String[] referencedTableColumns1={"COMPONENTID"};

		Join join_sla1_pri1=new Join("Resources","ComponentDefinition",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla1_pri1);

		String[] baseTableColumns12={"COMPONENTTYPEID"};
		String[] referencedTableColumns12={"COMPONENTTYPEID"};

		Join join_comp=new Join("ComponentDefinition","ComponentType",baseTableColumns12,referencedTableColumns12,Join.LEFT_JOIN);
		sqImpl.addJoin(join_comp);

		String[] resourceTypeId={"RESOURCETYPEID"};

		Join join_resourceType=new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_resourceType);

		String[] resourceOwnerId={"RESOURCEOWNERID"};

		Join join_sla2_cat2a=new Join("ResourceOwner","ResourceAssociation",resourceOwnerId,resourceOwnerId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla2_cat2a);

		String[] baseTableColumns2={"ASSTTORESOURCEID"};

		// Resources is joined a second time under the alias OwnerResource, through
		// ASSTTORESOURCEID. This lets the name of the resource an asset is associated to be
		// selected without clashing with the main Resources table.
		Join join_sla2_cat2=new Join("ResourceAssociation","Resources",baseTableColumns2,rId,"ResourceAssociation","OwnerResource",Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla2_cat2);

		String[] baseTableColumns3={"USERID"};
		String[] referencedTableColumns3={"USERID"};

		Join join_sla3_aaauser3=new Join("ResourceOwner","SDUser",baseTableColumns3,referencedTableColumns3,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla3_aaauser3);

		String[] baseTableColumns4={"USERID"};
		String[] referencedTableColumns4={"USER_ID"};

		Join join_sla4_aaauser4=new Join("SDUser","AaaUser",baseTableColumns4,referencedTableColumns4,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla4_aaauser4);

		String[] siteId={"SITEID"};

		Join join_site=new Join("Resources","SiteDefinition",siteId,siteId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_site);


		String[] baseTableColumns5={"DEPTID"};
		String[] referencedTableColumns5={"DEPTID"};

		Join join_sla2_cat5=new Join("ResourceOwner","DepartmentDefinition",baseTableColumns5,referencedTableColumns5,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla2_cat5);

		String[] regionId={"REGIONID"};

		Join join_region=new Join("SiteDefinition","RegionDefinition",regionId,regionId,Join.LEFT_JOIN);
		sqImpl.addJoin(join_region);
		
		String[] baseTableColumnsSite = {"SITEID"};
		String[] referencedTableColumnsSite = {"ORG_ID"};
		// The site name is read from SDOrganization by matching SiteDefinition.SITEID to ORG_ID,
		// not from SiteDefinition itself.
		Join joinSite = new Join("SiteDefinition", "SDOrganization", baseTableColumnsSite, referencedTableColumnsSite, Join.LEFT_JOIN);
		sqImpl.addJoin(joinSite);

		String[] baseTableColumns6={"RESOURCEID"};
		String[] referencedTableColumns6={"RESOURCEID"};

		Join join_sla2_cat6=new Join("Resources","ContractDetails",baseTableColumns6,referencedTableColumns6,Join.LEFT_JOIN);
		sqImpl.addJoin(join_sla2_cat6);

		String[] baseTableColumns8={"RESOURCESTATEID"};
		String[] referencedTableColumns8={"RESOURCESTATEID"};
		Join join_as_asState = new Join("Resources", "ResourceState", baseTableColumns8, referencedTableColumns8, Join.LEFT_JOIN);
		sqImpl.addJoin(join_as_asState);

		//**********Asset - Lease**********
		Join join_as_al=new Join("Resources","ResourceLease",baseTableColumns6,baseTableColumns6,Join.LEFT_JOIN);
		sqImpl.addJoin(join_as_al);

		//column list
		ArrayList groupby_col_list = new ArrayList();

		Column cc=Column.getColumn("Resources","RESOURCEID").distinct();
		cc.setColumnName("ASSETID");
		cc.setTableAlias("Resources");
		sqImpl.addSelectColumn(cc);


		// The same RESOURCEID is selected a second time as a maximum, under the alias CI_CIID.
		Column ciId = Column.getColumn("Resources", "RESOURCEID").maximum();
		ciId.setColumnName("CIID");
		ciId.setColumnAlias("CI_CIID");
		ciId.setTableAlias("Resources");
		sqImpl.addSelectColumn(ciId);

		Column col1=Column.getColumn("Resources","RESOURCENAME","AssetName");
		sqImpl.addSelectColumn(col1);
		groupby_col_list.add(col1);
		SortColumn sc=new SortColumn(col1,true);
		sqImpl.addSortColumn(sc);

		// IsLeased is the largest ResourceLease.RESOURCEID in the group. It is non-null exactly
		// when at least one lease row joined, so a non-null value marks a leased asset.
		Column col2=Column.getColumn("ResourceLease","RESOURCEID","IsLeased").maximum();
		col2.setColumnName("RESOURCEID");
		col2.setColumnAlias("IsLeased");
		col2.setTableAlias("ResourceLease");
		sqImpl.addSelectColumn(col2);

		Column col3=Column.getColumn("ResourceLease","ENDTIME","LeaseEnd").maximum();
		col3.setColumnName("ENDTIME");
		col3.setColumnAlias("LeaseEnd");
		col3.setTableAlias("ResourceLease");
		sqImpl.addSelectColumn(col3);

		Column col4=Column.getColumn("ComponentDefinition","COMPONENTNAME","ProductName");
		sqImpl.addSelectColumn(col4);
		groupby_col_list.add(col4);

		Column col5=Column.getColumn("OwnerResource","RESOURCEID","OwnerResourceId").maximum();
		col5.setColumnAlias("OwnerResourceId");
		col5.setColumnName("RESOURCEID");
		col5.setTableAlias("OwnerResource");
		sqImpl.addSelectColumn(col5);

		Column col6=Column.getColumn("OwnerResource","RESOURCENAME","AssociatedTo");
		sqImpl.addSelectColumn(col6);
		groupby_col_list.add(col6);

		Column col7=Column.getColumn("DepartmentDefinition","DEPTID").maximum();
		col7.setColumnName("DEPTID");
		col7.setTableAlias("DepartmentDefinition");
		sqImpl.addSelectColumn(col7);

		Column col8=Column.getColumn("DepartmentDefinition","DEPTNAME","Department");
		sqImpl.addSelectColumn(col8);
		groupby_col_list.add(col8);


		Column col20 = Column.getColumn("SDOrganization", "ORG_ID").maximum();
		col20.setColumnName("ORG_ID");
		col20.setTableAlias("SDOrganization");
		sqImpl.addSelectColumn(col20);

		Column col21 = Column.getColumn("SDOrganization", "NAME","Site").maximum();
		col21.setColumnName("NAME");
		col21.setColumnAlias("Site");
		col21.setTableAlias("SDOrganization");
		sqImpl.addSelectColumn(col21);

		Column col9=Column.getColumn("AaaUser","USER_ID","AllocatedTo").maximum();
		col9.setColumnName("USER_ID");
		col9.setColumnAlias("AllocatedTo");
		col9.setTableAlias("AaaUser");
		sqImpl.addSelectColumn(col9);

		Column col10=Column.getColumn("AaaUser","FIRST_NAME","User");
		sqImpl.addSelectColumn(col10);
		groupby_col_list.add(col10);

		Column col11 = Column.getColumn("ResourceState","DISPLAYSTATE","AssetState");
		sqImpl.addSelectColumn(col11);
		groupby_col_list.add(col11);

		Column col12 = Column.getColumn("ComponentType", "COMPONENTTYPENAME", "ComponentType").maximum();
		col12.setColumnName("COMPONENTTYPENAME");
		col12.setColumnAlias("ComponentType");
		col12.setTableAlias("ComponentType");
		sqImpl.addSelectColumn(col12);

		Column col13 = Column.getColumn("ContractDetails", "CONTRACTID").maximum();
		col13.setColumnName("CONTRACTID");
		col13.setTableAlias("ContractDetails");
		sqImpl.addSelectColumn(col13);

		Column col14 = Column.getColumn("SDUser", "USERID").maximum();
		col14.setColumnName("USERID");
		col14.setColumnAlias("USERID");
		sqImpl.addSelectColumn(col14);
		sqImpl.addSelectColumn(new Column("SDUser", "ISVIPUSER", "ISVIPUSER"));

		Column col15 = Column.getColumn("Resources", "ENTITY_ID").maximum();
		col15.setColumnName("ENTITY_ID");
		col15.setColumnAlias("AssetEntityID");
		col15.setTableAlias("Resources");
		sqImpl.addSelectColumn(col15);

		logger.log(Level.FINE, "Going to add Group by column for Asset id");
		// Grouping on Resources.RESOURCEID gives one row per resource. For example, an asset with
		// two contracts and one lease would otherwise appear twice because the joins fan out; here
		// the two rows collapse and CONTRACTID shows the larger id.
		groupby_col_list.add(Column.getColumn("Resources", "RESOURCEID"));
		groupby_col_list.add(Column.getColumn("SDUser", "ISVIPUSER"));
		GroupByClause gbc = new GroupByClause(groupby_col_list);
		sqImpl.setGroupByClause(gbc);

		// Only rows whose StaticGroup.GROUPID equals the requested group are kept, so the list
		// holds exactly that group's members.
		Criteria criteria = new Criteria(Column.getColumn("StaticGroup", "GROUPID"), new Long(groupId),QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);

		// For a user with restricted access, site criteria for the current user id are added on
		// top of the group filter.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
		}
		logger.log(Level.FINE, "SelectQuery framed for fetching workorder view : {0}",sqImpl);

		SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);

		return qry;

	}

	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Returns the QUERYID of the group's DynamicGroup row, or null when the DataObject holds no
	 * DynamicGroup table for that id.
	 */
	private Long getQueryId(String group) throws Exception {
		Long queryId = null;

		Criteria criteria = new Criteria(Column.getColumn("DynamicGroup", "GROUPID"), new Long(group),QueryConstants.EQUAL);
		DataObject dynamicGroupDO = DataAccessUtil.getInstance().get("DynamicGroup", criteria);

		if(dynamicGroupDO.containsTable("DynamicGroup")) {
			queryId = (Long) dynamicGroupDO.getFirstValue("DynamicGroup", "QUERYID");
		}

		return queryId;
	}


	/**
	 * Only the criteria of the stored query are kept. Its select columns and joins are dropped
	 * when sq is replaced by the query from AssetUtil, so that query's joins must cover every
	 * table the stored criteria name.
	 */
	private SelectQuery getDynamicGroupSelectQuery(String groupId) throws Exception {

		SelectQuery sq = null;

		Long queryId = getQueryId(groupId);
		if(queryId != null)
		{
			sq = QueryUtil.getSelectQuery(queryId);
			sq = RelationalAPI.getInstance().getModifiedQuery(sq);
			Criteria cri=sq.getCriteria();
			sq = AssetUtil.getInstance().createDynamicGroupSQLByGroup();
			if(cri!=null)
			{
				sq.setCriteria(cri);
			}
			// Site restriction is added only when the stored query supplied criteria.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess() && sq.getCriteria()!=null)
				{
				sq.getCriteria().toString();

				ServiceDeskUtil.getInstance().addSiteCriteria(sq, null, ServiceDeskUtil.getInstance().getUserId(),false);
				}
			Criteria finalCriteria = updateCriteriaForComponentType(sq.getCriteria());
			sq.setCriteria(finalCriteria);
			logger.log(Level.INFO,"Dynamic Query "+RelationalAPI.getInstance().getSelectSQL(sq));
			// The row range is set after the criteria are final, matching the 25-row page of the
			// static query.
			Range range = new Range(1, 25 );
			sq.setRange(range);
			return sq;

		}

		// With no stored query for the group, the static query for group id "0" is returned
		// instead.
		return this.getStaticGroupSelectQuery("0");
	}


	/**
	 * Walks the criteria tree and rebuilds " AND " and " OR " nodes from their rewritten children;
	 * other operators are kept unchanged. Only a leaf on ComponentType.COMPONENTTYPEID with a
	 * non-null value is changed. Comparator 0 becomes IN and comparator 1 becomes NOT_IN over the
	 * type and the ids getChildModules returns; any other comparator leaves the leaf as it is. For
	 * example, COMPONENTTYPEID with comparator 0 and value 5, with getChildModules returning [7,
	 * 9], becomes COMPONENTTYPEID IN (7, 9, 5).
	 */
	private Criteria updateCriteriaForComponentType(Criteria cri){

		if(cri.getOperator()!=null){
		if(" AND ".equals(cri.getOperator())){
			cri = updateCriteriaForComponentType(cri.getLeftCriteria()).and(updateCriteriaForComponentType(cri.getRightCriteria()));
		}
		else if(" OR ".equals(cri.getOperator())){
			cri = updateCriteriaForComponentType(cri.getLeftCriteria()).or(updateCriteriaForComponentType(cri.getRightCriteria()));
		}
		}
		else{
			if("COMPONENTTYPEID".equalsIgnoreCase(cri.getColumn().getColumnName()) && "ComponentType".equalsIgnoreCase(cri.getColumn().getTableAlias())){

			Long componentTypeId = (Long)cri.getValue();
			if(componentTypeId==null){
				return cri;
			}
			ArrayList componentTypeIds = CustomModuleUtil.getChildModules(componentTypeId);
			// The type's own id is appended to the returned list, so the type itself still matches
			// and not just the ids returned for it.
			componentTypeIds.add(componentTypeId);
			if(0==cri.getComparator()){
				cri  = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeIds.toArray(),QueryConstants.IN);
			}
			else if(1==cri.getComparator()){
				cri  = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),componentTypeIds.toArray(),QueryConstants.NOT_IN);
			}
		}
		}
		return cri;
	}

}
