/*
 * Builds list queries over assets, contracts and purchase orders, and runs them through the custom
 * view manager to get table models. getAssetSQ returns an unexecuted asset query that callers may
 * extend with joins and criteria, as getAssetForWSCVModel does before passing it to getTableModel.
 * The contract and purchase-order methods build and run their query in one step. The shared
 * instance holds no state, and every call builds a new query.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The list queries of the asset, contract and purchase-order pages and their table models.
 */
public class SelectQueryUtil
{
	private static final SelectQueryUtil INSTANCE = new SelectQueryUtil();

	public static SelectQueryUtil getInstance()
	{
		return INSTANCE;
	}

	/** The rows of the query as a table model. */
	public CVTableModel getTableModel(SelectQuery query) throws Exception
	{
		// Every list method ends here: the query is wrapped in a custom view request and executed,
		// and the resulting model is cast to CVTableModel. Any failure of the fetch propagates as
		// the thrown exception.
		return (CVTableModel) ResourcesUtil.getInstance().getCustomViewManager().getData(new CustomViewRequest(query)).getModel();
	}

	/**
	 * Assets with their product, type, state and site that match the criteria, in name order; the
	 * criteria may also name the resource type, barcode, and owning user and department.
	 */
	public SelectQuery getAssetSQ(Criteria criteria, Object unused)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		// These inner joins drop any resource that has no ComponentDefinition row, or whose
		// definition has no ComponentType, so such resources never appear in the list.
		query.addJoin(new Join("Resources", "ComponentDefinition", new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, Join.INNER_JOIN));
		// Left joins keep resources without a state or site; the selected DISPLAYSTATE and NAME
		// are then null.
		query.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Resources", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		// ResourceType, Barcodes, ResourceOwner, AaaUser and DepartmentDefinition add no selected
		// columns; they are joined only so the criteria can filter on their columns.
		query.addJoin(new Join("ComponentType", "ResourceType", new String[] {"RESOURCETYPEID"}, new String[] {"RESOURCETYPEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Resources", "Barcodes", new String[] {"BARCODEID"}, new String[] {"BARCODEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("Resources", "ResourceOwner", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ResourceOwner", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		query.addSelectColumn(Column.getColumn("Resources", "SITEID"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		query.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		query.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		// A null criteria leaves the query unfiltered, which getAssetForWSCVModel relies on before
		// setting its own.
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return query;
	}

	/** The assets and components attached to a workstation. */
	public CVTableModel getAssetForWSCVModel(Long workstationId) throws Exception
	{
		SelectQuery query = getAssetSQ(null, null);
		// This inner join keeps only resources named as ASSTTORESOURCEID in some
		// ResourceAssociation row.
		query.addJoin(new Join("Resources", "ResourceAssociation", new String[] {"RESOURCEID"}, new String[] {"ASSTTORESOURCEID"}, Join.INNER_JOIN));
		// Replaces the null criteria of the base query, so only associations whose RESOURCEID is
		// the workstation remain. An id with no associations yields an empty model.
		query.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
		return getTableModel(query);
	}

	/** Contracts with their vendor and status that match the criteria. */
	public CVTableModel getContractCVModel(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
		query.addJoin(new Join("MaintenanceContract", "VendorDefinition", new String[] {"VENDORID"}, new String[] {"VENDORID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("MaintenanceContract", "ContractStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
		// All contract columns are selected, plus the vendor and status names, which are null when
		// the left joins find no match.
		query.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
		query.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
		query.addSelectColumn(Column.getColumn("ContractStatus", "STATUSNAME"));
		query.setCriteria(criteria);
		// false sorts descending, so the highest CONTRACTID comes first.
		query.addSortColumn(new SortColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"), false));
		return getTableModel(query);
	}

	/** Purchase orders with their vendor and status that match the criteria. */
	public CVTableModel getPOListCVModel(Criteria criteria) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		query.addJoin(new Join("PurchaseOrder", "VendorDefinition", new String[] {"VENDORID"}, new String[] {"VENDORID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("PurchaseOrder", "POStatus", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		query.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
		query.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME"));
		query.setCriteria(criteria);
		// As with contracts, the highest PURCHASEORDERID comes first.
		query.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), false));
		return getTableModel(query);
	}
}
