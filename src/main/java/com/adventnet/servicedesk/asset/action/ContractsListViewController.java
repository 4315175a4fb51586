/*
 * Builds the select query for a list of the assets covered by one maintenance contract. The
 * contract id comes from the request attribute "cID", or failing that from the view's "CID" state
 * parameter, and is written back to state so later requests for the same view can find it again.
 * The query starts at ContractDetails and left-joins out to the contract, the resource and its
 * component type, owner user and department, site and organization, system info, barcode, and the
 * purchase lot to purchase order chain. It filters on the contract id and selects aliased columns.
 * A 25-row page is used unless print preview is requested, and the result passes through
 * RelationalAPI.getModifiedQuery before being returned.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractsListViewController extends SDTableRetrieverAction{
	private static Logger logger = Logger.getLogger(ContractsListViewController.class.getName());
	@Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "ContractsListViewController fetchAndCacheSelectQuery method called.");
                // The request attribute takes precedence; the state parameter is only read when
                // the attribute is absent.
                Long CID =(Long) viewCtx.getRequest().getAttribute("cID");
                if(CID==null){
                CID =new Long((String)viewCtx.getStateParameter("CID"));
                }
                if(CID!=null){
                viewCtx.setStateParameter("CID",CID.toString());
                }
                String[] columns1 =new String[]{"CONTRACTID"};
                String[] resourceID =new String[]{"RESOURCEID"};
                String[] usedID =new String[]{"USERID"};
                String[] user_id =new String[]{"USER_ID"};
                String[] deptID =new String[]{"DEPTID"};
                String[] siteID =new String[]{"SITEID"};
                String[] org_ID =new String[]{"ORG_ID"};
                String[] workstationID =new String[]{"WORKSTATIONID"};
                SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("ContractDetails"));
                Join join1 = new Join("ContractDetails", "MaintenanceContract", columns1, columns1, Join.LEFT_JOIN);
                Join join2 = new Join("ContractDetails", "Resources", resourceID , resourceID, Join.LEFT_JOIN);
                sqImpl1.addJoin(join1);
                sqImpl1.addJoin(join2);
				String[] columns3 =new String[]{"COMPONENTID"};
				String[] columns4 =new String[]{"COMPONENTTYPEID"};
				Join join3 = new Join("Resources", "ComponentDefinition", columns3, columns3, Join.LEFT_JOIN);
                Join join4 = new Join("ComponentDefinition", "ComponentType", columns4, columns4, Join.LEFT_JOIN);
				sqImpl1.addJoin(join3);
				sqImpl1.addJoin(join4);	
				// Owner details hang off Resources through ResourceOwner, and ResourceOwner.USERID
				// joins AaaUser.USER_ID despite the different column names.
				Join join_owner = new Join("Resources", "ResourceOwner", resourceID , resourceID, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_owner);
				Join join_user= new Join("ResourceOwner", "AaaUser", usedID , user_id, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_user);
				Join join_dept= new Join("ResourceOwner", "DepartmentDefinition", deptID , deptID, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_dept);
				//for purchasecode and barcode columns in the view
				Join join_siteDef= new Join("Resources", "SiteDefinition", siteID , siteID, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_siteDef);
				// Joins SiteDefinition.SITEID to SDOrganization.ORG_ID, a pairing of differently
				// named columns.
				Join join_sdOrg= new Join("SiteDefinition", "SDOrganization", siteID , org_ID, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_sdOrg);
				// Resources.RESOURCEID matches SystemInfo.WORKSTATIONID, so only resources that
				// are workstations find a SystemInfo row.
				Join join_sysInfo= new Join("Resources", "SystemInfo", resourceID , workstationID, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_sysInfo);
				String[] barcodeId =new String[]{"BARCODEID"};
				Join join_barcode= new Join("Resources", "Barcodes", barcodeId , barcodeId, Join.LEFT_JOIN);
				sqImpl1.addJoin(join_barcode);
				// The purchase chain runs Resources, PurchaseLot, PurchaseOrderItem,
				// PurchaseOrder; each step is a left join, so assets without purchase data still
				// appear with null PO columns.
				String []  purchaseLotID =new String[]{"PURCHASELOTID"};
				Join joinPurchaseLot=new Join("Resources","PurchaseLot",purchaseLotID,purchaseLotID,Join.LEFT_JOIN);
				sqImpl1.addJoin(joinPurchaseLot);
				String [] purchaseItemID =new String[]{"PURCHASEORDERITEMID"};
				Join joinPurchaseExt=new Join("PurchaseLot","PurchaseOrderItem",purchaseItemID,purchaseItemID,Join.LEFT_JOIN);
				sqImpl1.addJoin(joinPurchaseExt);
				String [] purchaseID =new String[]{"PURCHASEORDERID"};
				Join joinPurchase=new Join("PurchaseOrderItem","PurchaseOrder",purchaseID,purchaseID,Join.LEFT_JOIN);
				sqImpl1.addJoin(joinPurchase);
				// The alias strings are the names the view uses for these columns; IsInContract is
				// ContractDetails.CONTRACTID under another name.
				Column isInContract  = Column.getColumn("ContractDetails", "CONTRACTID", "IsInContract");
				Column poCustomID  = Column.getColumn("PurchaseOrder", "POCUSTOMID", "PO");
				Column barcode  = Column.getColumn("Barcodes", "BARCODE", "Barcode");
				Column poID  = Column.getColumn("PurchaseOrder", "PURCHASEORDERID", "PurchaseOrderID");
				// The filter is on MaintenanceContract.CONTRACTID rather than ContractDetails, so
				// detail rows whose contract row does not match drop out of the result.
				sqImpl1.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"), CID,QueryConstants.EQUAL ));                                                      
                sqImpl1.addSelectColumn(Column.getColumn("Resources","RESOURCEID", "ASSETID"));
				sqImpl1.addSelectColumn(Column.getColumn("Resources","ACQUISITIONDATE", "ACDATE"));
				sqImpl1.addSelectColumn(Column.getColumn("Resources","RESOURCENAME", "AssetName"));
				sqImpl1.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME", "Cn"));
				sqImpl1.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPENAME", "Ctn"));
				sqImpl1.addSelectColumn(Column.getColumn("Resources","ENTITY_ID", "AssetEntityID"));
				sqImpl1.addSelectColumn(isInContract);
				sqImpl1.addSelectColumn(poCustomID);
				sqImpl1.addSelectColumn(barcode);
				sqImpl1.addSelectColumn(poID);
				// The default page is the first 25 rows. When the request attribute PrintPrev is
				// "true", Range(0, -1) is used instead.
				sqImpl1.setRange(new Range(0, 25));
				String Printprev1 = (String) viewCtx.getRequest().getAttribute("PrintPrev");
                if("true".equals(Printprev1)){
                sqImpl1.setRange(new Range(0,-1));
                }           					
                SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl1);
        return qry;
    }
}
