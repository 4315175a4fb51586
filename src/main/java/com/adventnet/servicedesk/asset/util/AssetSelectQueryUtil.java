/*
 * Builds the SelectQuery objects behind the asset list views (contracts, software, workstations,
 * software metering, domains, licenses, network devices and virtual machines), and runs some of
 * them through the custom-view manager or the data-access layer. Each builder starts from one base
 * table and adds joins, aliased select columns, sort columns, a row range and criteria. The
 * workstation builders share getWSBaseQuery, whose join aliases OwnerResource, Vendorname and
 * VMHOSTDEVICES are what addSelectColumnList and addAggregateSelectColumn select from. The grouped
 * variants wrap every non-key column in MAX so one row per workstation or license remains. A
 * single instance is created lazily by getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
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
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.CommonListPreProcessor;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/** The <code>AssetSelectQueryUtil</code> is a singleton class 
 *	having the methods to get the SelectQuery for various tables
 */

public class AssetSelectQueryUtil {
   
    /**
     * Lazily created shared instance, assigned only inside the synchronized getInstance; it is
     * protected, so subclasses in other packages can also read or replace it.
     */
    protected static AssetSelectQueryUtil util=null;
    /**
     * Used only by getModuleTableModel to log method entry and exit.
     */
    private Logger logger=Logger.getLogger(AssetSelectQueryUtil.class.getName());
    
    /**
     * Protected, so code outside the package and its subclasses obtains instances only through
     * getInstance.
     */
    protected AssetSelectQueryUtil(){}

    /**
     * Synchronized on the class, so two threads calling it at the same moment cannot both see null
     * and create two instances; every call after the first returns the same object.
     */
    public static synchronized AssetSelectQueryUtil getInstance()throws Exception {
		
		if( util == null) {
			util= new AssetSelectQueryUtil();
         }
		return util;
        }

      /**
      * Method to return Custom View Model for task param
      *	@param task
      * 		identification for the type of view
      *	@return CVTableModel
      * @throws Exception
      */
    public CVTableModel getCVModel(String task) throws Exception {
	    // Dispatches on the task name. getSelectQuery returns null for any name other than
	    // software, listviewws, listviewswmeter and domain, and that null is passed on as it is to
	    // the model builder.
	    SelectQuery sqImpl = getSelectQuery(task);
	    // Executes the query through the custom-view manager; see getCVModel(SelectQuery) for how
	    // the model is obtained.
	    CVTableModel model = getCVModel(sqImpl);
	    return model;	
    }

    /**
	* Method to return Select Query for Contracts List View
	* @return SelectQuery
	* @throws Exception
	*/

    private SelectQuery getContractSelectQuery()throws Exception {

	// Contract list rooted at MaintenanceContract. Every related table is joined with LEFT, so a
	// contract with no vendor, status, creator, custom fields or category still appears, with
	// nulls in those columns.
	Table tb=Table.getTable("MaintenanceContract");

    	SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

	 // Same Range(1, 25) window that setRange(SelectQueryImpl) applies to the other list queries
	 // by default.
	 Range range=new Range(1,25);
    	sqImpl.setRange(range);
     	
	String[] baseTableColumns1={"MAINTENANCEVENDOR"};
	String[] referencedTableColumns1={"VENDORID"};
	// MAINTENANCEVENDOR holds the vendor key that is matched to VendorDefinition.VENDORID; the
	// vendor NAME is shown as MaintenanceVendor.
	Join join_sla1_pri1=new Join("MaintenanceContract","VendorDefinition",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
	sqImpl.addJoin(join_sla1_pri1);
	
	
	String[] baseTableColumns2={"STATUSID"};
	String[] referencedTableColumns2={"STATUSID"};
	// The status name comes from ContractStatus. STATUSID is also selected without an alias, so
	// each row keeps the key next to the display name.
	Join join_sla1_pri2=new Join("MaintenanceContract","ContractStatus",baseTableColumns2,referencedTableColumns2,Join.LEFT_JOIN);
	sqImpl.addJoin(join_sla1_pri2);

	
	String[] baseTableColumns3={"CONTRACTID"};
	String[] referencedTableColumns3={"CONTRACTID"};


	String[] baseTableColumns4={"RESOURCEID"};
	String[] referencedTableColumns4={"RESOURCEID"};


	String[] baseTableColumns5={"CREATEDBY"};
	String[] referencedTableColumns5={"USER_ID"};
	// CREATEDBY is matched to AaaUser.USER_ID; only the creator's USER_ID is selected from that
	// table.
	Join join_sla1_pri5=new Join("MaintenanceContract","AaaUser",baseTableColumns5,referencedTableColumns5,Join.LEFT_JOIN);
	sqImpl.addJoin(join_sla1_pri5);

	String[] baseTableColumns6={"CONTRACTID"};
	String[] referencedTableColumns6={"CONTRACTID"};
	// Contract_Fields is joined on CONTRACTID, and all of its columns are pulled in through the
	// wildcard select below, so fields added to that table appear without changes here.
	Join join_as_udf=new Join("MaintenanceContract","Contract_Fields",baseTableColumns6,referencedTableColumns6,Join.LEFT_JOIN);
	sqImpl.addJoin(join_as_udf);

	String[] categoryId = {"CATEGORYID"};
	// Both tables use the same column name, so one array serves as both the base and the
	// referenced columns.
	Join join_as_category = new Join("MaintenanceContract", "ContractCategory",categoryId, categoryId, Join.LEFT_JOIN);
	sqImpl.addJoin(join_as_category);

			
	// The aliases given here (CustContractId, ContractName, ContractType and so on) are the names
	// under which these values appear in the result; renaming one changes the key that readers of
	// the result must use.
	sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract", "CUSTOMCONTRACTID", "CustContractId"));
	sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract","CONTRACTNAME","ContractName"));
	sqImpl.addSelectColumn(Column.getColumn("ContractCategory","CATEGORYNAME","ContractType"));
	sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract","FROMDATE","FromDate"));
	sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract","TODATE","ToDate"));
	// STATUSID and the two ids below are selected without aliases, so they keep their column names
	// in the result.
	sqImpl.addSelectColumn(Column.getColumn("ContractStatus","STATUSID"));
	sqImpl.addSelectColumn(Column.getColumn("ContractStatus","STATUSNAME","Status"));
	sqImpl.addSelectColumn(Column.getColumn("VendorDefinition","VENDORID"));
	sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
	sqImpl.addSelectColumn(Column.getColumn("VendorDefinition","NAME","MaintenanceVendor"));
	sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract","TOTALPRICE","Cost"));
	// Wildcard selection from the joined custom-field table.
	sqImpl.addSelectColumn(Column.getColumn("Contract_Fields","*"));
	// CONTRACTID is added last, under the alias ContractId.
	sqImpl.addSelectColumn(Column.getColumn("MaintenanceContract","CONTRACTID","ContractId"));
	/**
	 * Adding  to Date as Sort Column.
	 */
	Column col = Column.getColumn("MaintenanceContract","TODATE","ToDate");
	// Passing true requests ascending order on TODATE, so contracts ending soonest come first.
	SortColumn sortCol = new SortColumn(col,true);
	sqImpl.addSortColumn(sortCol);
 	// The object returned is the one produced by RelationalAPI.getModifiedQuery, not sqImpl
 	// itself; the Criteria overload later sets its criteria on that object.
 	SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
 	RelationalAPI.getInstance().getSelectSQL(qry);
	return qry;
	}
      /**
      * Method to return SelectQuery for ContractsListView with Criteria applied
      *	@param c
      *	@return SelectQuery
      * @throws Exception
      */	
     public SelectQuery getContractSelectQuery(Criteria c)throws Exception{
    	 
    	 // The full contract query is rebuilt on every call, and then c is set as its criteria
    	 // exactly as given, including null.
    	 SelectQuery sq=getContractSelectQuery();
    	 sq.setCriteria(c);
    	 return sq;
     	
     }
     
     public SelectQuery getSelectQuery(Criteria c) throws Exception{
    	 // Defaults to the grouped, aggregated workstation form, because fromListView is false.
    	 return this.getSelectQuery(c, false);
     }
     
     public SelectQuery getSelectQuery(Criteria c, boolean fromListView) throws Exception{
		 // No CI type and no tab: both are passed as null.
		 return this.getSelectQuery(c, fromListView, null, null);
	 }
     
     public SelectQuery getSelectQuery(Criteria c, boolean fromListView, String fromTab) throws Exception{
		 // Note the argument order: fromTab moves to the fourth position and ciTypeID is passed as
		 // null.
		 return this.getSelectQuery(c, fromListView, null, fromTab);
	 }
     
     public SelectQuery getSelectQuery(Criteria c, boolean fromListView, Long ciTypeID, String fromTab) throws Exception{
    	 
    	 // Picks one of the two workstation shapes, then applies the caller's criteria to it.
    	 SelectQuery sqImpl=null;
    	 // The list view gets plain columns sorted by name. Otherwise the query is grouped by
    	 // WORKSTATIONID with MAX columns, and fromTab is replaced by an empty string.
    	 if(fromListView){
    		 sqImpl = getWSSelectQuery(true, ciTypeID, fromTab);
    	 }
    	 else{
    		 sqImpl = getWSSelectQuery(false, ciTypeID, "");
    	 }
    	// Null criteria leave the query unfiltered and also skip the extra hardware joins.
    	if (c != null) {
			sqImpl.setCriteria(c);
			// Only the grouped form gets the hardware joins, added after the criteria is set; the
			// list-view query receives none of them.
			if(!fromListView)
				addWorkstationJoin(sqImpl, c);
		}
	return sqImpl;
	}
     
     /**
      * Adds LEFT joins from SystemInfo to five hardware tables on WORKSTATIONID, so criteria that
      * name processor, keyboard, monitor, mouse or network columns refer to tables that are
      * present in the grouped query.
      */
     private void addWorkstationJoin(SelectQuery sqImpl,Criteria cri) throws Exception{
    	 
    	 String baseTable = "SystemInfo";
    	 
    	 ArrayList tablesList = new ArrayList();
    	 tablesList.add("ProcessorInfo");
    	 tablesList.add("KeyboardInfo");
    	 tablesList.add("MonitorInfo");
    	 tablesList.add("MouseInfo");
    	 tablesList.add("NetworkInfo");
    	 
    	 // One array gives both the base and the referenced column of every join, since each
    	 // hardware table names its key WORKSTATIONID.
    	 String[] baseTableColumns1={"WORKSTATIONID"};
    	 
    	 for (int i = 0; i < tablesList.size(); i++) {
    		 // The elements of the raw ArrayList are Strings, so toString yields the table name
    		 // for each join.
    		 sqImpl.addJoin(new Join(baseTable,tablesList.get(i).toString(),baseTableColumns1,baseTableColumns1,Join.LEFT_JOIN));
		}
    		     	 
     }
       /**
      * Method to return SelectQuery for task param
      *	@param task
      *	@return SelectQuery
      * @throws Exception
      */
public SelectQuery getSelectQuery(String task) throws Exception {
		// Stays null when task matches none of the four names. Matching uses case-sensitive
		// String.equals, and a null task throws NullPointerException at the first equals call.
		SelectQuery sq = null;
        if (task.equals ("software"))
            sq = getSWSelectQuery ();
        else if(task.equals("listviewws"))
            sq = getWSSelectQuery ();
        else if(task.equals("listviewswmeter"))
            sq = getSWMeterSelectQuery ();
        else if(task.equals("domain"))
            sq = getDomainSelectQuery ();
        
        return sq;
	}
    /**
    * To fetch Software List View
    *	@return SelectQuery
    * @throws Exception
    */
public SelectQuery getSWSelectQuery () throws Exception
{	
		// Software list: SoftwareList rows with their type, category, compliance counts and
		// manufacturer, all through LEFT joins, sorted by software name.
		String tableName="SoftwareList";
		Table tb=Table.getTable(tableName);
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);

        // Default 25-row window from setRange(SelectQueryImpl).
        setRange(sqImpl);
		
        // SOFTWAREID has no alias, so rows keep the key under its column name.
        sqImpl.addSelectColumn (Column.getColumn ("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn (Column.getColumn ("SoftwareList", "SOFTWARENAME", "Software"));
        sqImpl.addSelectColumn (Column.getColumn ("SoftwareManufacturer", "NAME", "Manufacturer"));
		sqImpl.addSelectColumn (Column.getColumn ("SoftwareType", "SOFTWARETYPE", "Type"));
		sqImpl.addSelectColumn (Column.getColumn ("SoftwareCategory", "SOFTWARECATEGORY", "Category"));
		sqImpl.addSelectColumn (Column.getColumn ("SWComplianceType", "COMPLIANCETYPE", "ComplianceType"));
        // The purchase, install and usage counts come from SWComplianceDetails, joined below on
        // SOFTWAREID; a software with no details row shows nulls in these columns.
        sqImpl.addSelectColumn (Column.getColumn ("SWComplianceDetails", "PURCHASED", "Purchased"));
        sqImpl.addSelectColumn (Column.getColumn ("SWComplianceDetails", "INSTALLED", "Installed"));
        sqImpl.addSelectColumn (Column.getColumn ("SWComplianceDetails", "AVAILABLE", "Available"));
        sqImpl.addSelectColumn (Column.getColumn ("SWComplianceDetails", "FREQUENTLYUSED", "FrequentlyUsed"));
        sqImpl.addSelectColumn (Column.getColumn ("SWComplianceDetails", "OCCASIONALLYUSED", "OccasionallyUsed"));
        sqImpl.addSelectColumn (Column.getColumn ("SWComplianceDetails", "RARELYUSED", "RarelyUsed"));
        // Passing true requests ascending order on software name.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn ("SoftwareList", "SOFTWARENAME", "Software"), true));

		String[] baseTableColumns={"SOFTWARETYPEID"};
		// The same array gives both sides, because SoftwareList and SoftwareType share the key
		// name SOFTWARETYPEID.
		Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(j2);

        String [] softwareId = {"SOFTWAREID"};
		baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
		Join j6 = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, Join.LEFT_JOIN);
		sqImpl.addJoin(j6);

        baseTableColumns = new String[]{"SWCOMPLIANCETYPEID"};
		// SWComplianceType is reached from SWComplianceDetails, not from SoftwareList, so this
		// join depends on the details join added just above.
		Join j7= new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(j7);

		
	    baseTableColumns = new String[]{"SOFTWARECATEGORYID"};
		// Category matched on SOFTWARECATEGORYID; the category shows as Category.
		Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(j4);
		

		String [] mfgId = {"SWMANUFACTURERID"};
		// The manufacturer NAME is selected as Manufacturer.
		Join j8 = new Join("SoftwareList", "SoftwareManufacturer", mfgId,mfgId , Join.LEFT_JOIN);
		sqImpl.addJoin(j8);
		
				return sqImpl;
	}
	/**
	 * Adds the shared workstation joins to a query. Given null, it first creates a query on
	 * SystemInfo with an INNER join to Resources on WORKSTATIONID = RESOURCEID, so only
	 * workstations that also have a Resources row are returned. A query passed in must already
	 * contain Resources under that name, because most of the joins below start from it.
	 */
	public SelectQuery getWSBaseQuery(SelectQuery sqImpl) throws Exception
{
        if(sqImpl==null){
		    sqImpl=new SelectQueryImpl( Table.getTable("SystemInfo"));
		    Join join_Resource=new Join("SystemInfo","Resources",new String[]{"WORKSTATIONID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
		    sqImpl.addJoin(join_Resource);
        }

		String tableName = "SystemInfo";
	       Table.getTable(tableName);
	       String [] baseColumns = { "WORKSTATIONID" };

	    // Read before any join below is added; the OsInfo check further down uses it, so an OsInfo
	    // table already in the caller's query is not joined a second time.
	    List tablesList = sqImpl.getTableList();

         String [] resourceId = {"RESOURCEID"};
         // ResourceOwner is reached from Resources on RESOURCEID; the association, user and
         // department joins below all start from it.
         Join join_resourceOwner=new Join("Resources","ResourceOwner",resourceId,resourceId,Join.LEFT_JOIN);
           sqImpl.addJoin(join_resourceOwner);
           //join for chassistypes table
         sqImpl.addJoin(new Join("Resources","ChassisTypes",new String[]{"CHASSISTYPEID"},new String[]{"ID"},Join.LEFT_JOIN));

            String [] resourceOwnerId = {"RESOURCEOWNERID"};
            // ResourceAssociation is matched on RESOURCEOWNERID and links an owner record to
            // another resource.
            Join join_resourceAssociation=new Join("ResourceOwner","ResourceAssociation",resourceOwnerId,resourceOwnerId,Join.LEFT_JOIN);
            sqImpl.addJoin(join_resourceAssociation);

            String [] referencedColumns2={"RESOURCEID"};
            String [] baseTableColumns2={"ASSTTORESOURCEID"};
            // This is a second use of Resources in the same query, so it is given the alias
            // OwnerResource. addSelectColumnList and addAggregateSelectColumn read
            // OwnerResource.RESOURCEID and RESOURCENAME as OwnerResourceId and AssociatedTo.
            Join join_ownerResource=new Join("ResourceAssociation","Resources",baseTableColumns2,referencedColumns2,"ResourceAssociation","OwnerResource",Join.LEFT_JOIN);
            sqImpl.addJoin(join_ownerResource);
            
            
            String[] referencedTableColumns3={"USERID"};
            String[] referencedTableColumns4={"USER_ID"};
            // ResourceOwner.USERID is matched to AaaUser.USER_ID to give the allocated user, whose
            // USER_ID and FIRST_NAME become AllocatedTo and User.
            Join join_aaauser3=new Join("ResourceOwner","AaaUser",referencedTableColumns3,referencedTableColumns4,Join.LEFT_JOIN);
            sqImpl.addJoin(join_aaauser3);

	        String [] userId={"USER_ID"};
	        String [] sdUserId={"USERID"};
	        // SDUser is reached from AaaUser and supplies USERID and ISVIPUSER to the list-view
	        // columns.
	        Join join_aaauser4=new Join("AaaUser","SDUser",userId,sdUserId,Join.LEFT_JOIN);
	        sqImpl.addJoin(join_aaauser4);

            String[] referencedTableColumns5={"DEPTID"};
            // The department comes from ResourceOwner.DEPTID and is shown as Department.
            Join join_department=new Join("ResourceOwner","DepartmentDefinition",referencedTableColumns5,referencedTableColumns5,Join.LEFT_JOIN);
            sqImpl.addJoin(join_department);

            /**
             * Retrieve site details in Resources
             */
            String[] siteId = {"SITEID"};
            // The site of the resource. The next join matches SiteDefinition.SITEID to
            // SDOrganization.ORG_ID; that organization's NAME is selected as Site.
            Join join_site=new Join("Resources","SiteDefinition",siteId,siteId,Join.LEFT_JOIN);
            sqImpl.addJoin(join_site);
                
            String[] baseTableColumnsSite={"SITEID"};
            String[] referencedTableColumnsSite={"ORG_ID"};
            // The key names differ on the two sides (SITEID and ORG_ID), so separate arrays are
            // used.
            Join joinSite=new Join("SiteDefinition","SDOrganization",baseTableColumnsSite,referencedTableColumnsSite,Join.LEFT_JOIN);
            sqImpl.addJoin(joinSite);

            String[] regionId = {"REGIONID"};
            // The region is reached through the site, so a resource with no site also has no
            // region.
            Join join_region=new Join("SiteDefinition","RegionDefinition",regionId,regionId,Join.LEFT_JOIN);
            sqImpl.addJoin(join_region);

        //To get the resource state instead of workstation state
            String[] baseTableColumns8={"RESOURCESTATEID"};            
            String[] referencedTableColumns8={"RESOURCESTATEID"};
            // The state is taken from Resources.RESOURCESTATEID and shown as AssetState.
            Join join_as_asState=new Join("Resources", "ResourceState", baseTableColumns8, referencedTableColumns8, Join.LEFT_JOIN);
            sqImpl.addJoin(join_as_asState);

        // Adding Vendor name
            String[] baseTableColumns9 = {"VENDORID"};
            String[] referencedTableColumns9 = {"VENDORID"};
            // VendorDefinition is joined under the alias Vendorname. The list view selects
            // Vendorname.NAME as "Vendor Name", so this alias and that column must change
            // together.
            Join join_Vendor_name = new Join("Resources","VendorDefinition",baseTableColumns9,referencedTableColumns9,"Resources","Vendorname",Join.LEFT_JOIN);
            sqImpl.addJoin(join_Vendor_name);

        baseColumns = new String[]{"WORKSTATIONID"};
        // SystemInfoDomain maps a workstation to a domain; DomainInfo is then joined on DOMAINID
        // to supply DOMAINNAME and DOMAINID.
        Join j2a = new Join(tableName, "SystemInfoDomain", baseColumns, baseColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(j2a);
		baseColumns = new String[]{"DOMAINID"};
		Join j3 = new Join("SystemInfoDomain", "DomainInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(j3);

        String[] barcodeId = {"BARCODEID"};
        Join join_barcodes = new Join("Resources", "Barcodes", barcodeId,
                barcodeId, Join.LEFT_JOIN);
        // A query passed in may already join Barcodes. The loop checks the referenced table name
        // of every existing join and stops at the first match; the Barcodes join is added only
        // when no match is found, so the table appears once.
        Boolean isBarcodesJoined = false;
        List<Join> joins = sqImpl.getJoins();
        for (Join join : joins) {
            if ("Barcodes".equals(join.getReferencedTableName())) {
                isBarcodesJoined = true;
                break;
            }
        }
        if (!isBarcodesJoined) {
            sqImpl.addJoin(join_barcodes);
        }
	
        // OsInfo is joined only when it was absent from the table list read at the start; the
        // comparison uses the Table object returned by Table.getTable.
        if(!tablesList.contains(Table.getTable("OsInfo"))){
            baseColumns = new String[]{"WORKSTATIONID"};
            Join j4=new Join(tableName,"OsInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
            sqImpl.addJoin(j4);
        }
        //To get VMs of Workstation
        baseColumns = new String[]{"WORKSTATIONID"};
        // VMHosts is joined under the alias VMHOSTDEVICES; the list view reads
        // VMHOSTDEVICES.WORKSTATIONID as HOSTID.
        Join j5=new Join(tableName, "VMHosts",baseColumns,baseColumns, tableName, "VMHOSTDEVICES",Join.LEFT_JOIN);
        sqImpl.addJoin(j5);
        baseColumns = new String[]{"WORKSTATIONID"};
        // AgentInfo is joined for each workstation on WORKSTATIONID.
        Join j10 = new Join("SystemInfo","AgentInfo",baseColumns,baseColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(j10);

		// Reuses the resourceId array. ResourceToCost supplies the columns assetTCO, purchaseCost,
		// currentCost and operationalCost.
		Join cost_join = new Join("Resources","ResourceToCost",resourceId,resourceId,Join.LEFT_JOIN);
	    sqImpl.addJoin(cost_join);

		return sqImpl;
	}

   /**
    * To fetch Workstation List View
    *	@return SelectQuery
    * @throws Exception
    */

	public SelectQuery getWSSelectQuery () throws Exception
	{
		// Default workstation query: the grouped form, with no CI type and no tab.
		return getWSSelectQuery(false, null, null);
	}
	
	/**
	 * Builds the workstation query: the shared base joins and the default range, then either plain
	 * list columns with a sort, or MAX columns plus contract and lease joins grouped by
	 * WORKSTATIONID.
	 */
	public SelectQuery getWSSelectQuery (boolean fromListView, Long ciTypeID, String fromTab) throws Exception {
		
		String tableName = "SystemInfo";
		List excludeTableList = new ArrayList(); 
		excludeTableList.add(Table.getTable("SiteDefinition"));
		
		// Passing null makes getWSBaseQuery create the SystemInfo query with its INNER join to
		// Resources.
		SelectQuery sqImpl = this.getWSBaseQuery(null);
		
        // The cast holds because getWSBaseQuery(null) builds a SelectQueryImpl.
        setRange((SelectQueryImpl)sqImpl);    
		
		if (fromListView) {
			// List view: every column unaggregated, so a workstation with several matching joined
			// rows can appear more than once.
			addSelectColumnList(sqImpl);
		} 
		else 
		{
			// Grouped form: every column except WORKSTATIONID is wrapped in MAX, because the GROUP
			// BY set at the end allows only grouped or aggregated columns.
			addAggregateSelectColumn(sqImpl);
		}		
	
		// Contract and lease rows can produce several rows per workstation. Only the grouped form
		// adds these joins, and there MAX and GROUP BY fold the rows back into one per
		// workstation.
		if(!fromListView) {
			String baseTableColumns[] ={"WORKSTATIONID"};
			String refTableColumns[] ={"RESOURCEID"};
			// ContractDetails.RESOURCEID is matched to the workstation id.
			Join join1 = new Join(tableName, "ContractDetails", baseTableColumns, refTableColumns,
					Join.LEFT_JOIN);
			sqImpl.addJoin(join1);
			//Join for contract and resource lease
			refTableColumns  = new String[]{"RESOURCEID"};
			// ResourceLease is matched the same way, with RESOURCEID taken as the workstation id.
			Join join2 = new Join(tableName, "ResourceLease", baseTableColumns, refTableColumns, Join.LEFT_JOIN);
			sqImpl.addJoin(join2);
		}
		
		// The Workstation column is added here in both modes.
		Column col1 = new Column(tableName, "WORKSTATIONNAME", "Workstation");
		if (!fromListView) {
			// maximum() returns a new wrapped column; the setters that follow give that result the
			// table alias SystemInfo, the column name WORKSTATIONNAME and the alias Workstation.
			col1 = col1.maximum();
		}
		col1.setTableAlias(tableName);
		col1.setColumnName("WORKSTATIONNAME");
		col1.setColumnAlias("Workstation");
		sqImpl.addSelectColumn(col1);	
		
		if (fromListView) {
			// Only the list view is sorted, ascending by workstation name.
			SortColumn sc = new SortColumn(col1, true);
			sqImpl.addSortColumn(sc);
		}
				
		if (!fromListView) {			
			// Capacity 2, but only one column is added: the grouped query yields one row per
			// WORKSTATIONID.
			List list = new ArrayList(2);
			list.add(Column.getColumn(tableName, "WORKSTATIONID"));
			GroupByClause gbc = new GroupByClause(list);
			sqImpl.setGroupByClause(gbc);	
		}
		return sqImpl;
	}
    /**
    * To fetch Software Metering List View
    *	@return SelectQuery
    * @throws Exception
    */

      private SelectQuery getSWMeterSelectQuery () throws Exception
	{
		// Software metering: each SWMeter record with its software name and workstation name, both
		// through LEFT joins, and the raw SWMETER value shown under the alias Usage_in_millis.
		String tableName="SWMeter";
		Table tb=Table.getTable(tableName);
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
                // Default 25-row window.
                setRange(sqImpl);
			sqImpl.addSelectColumn(Column.getColumn (tableName, "SWMETERID"));
                 sqImpl.addSelectColumn(Column.getColumn ("SoftwareList", "SOFTWARENAME", "Software"));
                  sqImpl.addSelectColumn(Column.getColumn ("SystemInfo", "WORKSTATIONNAME", "Workstation"));
                  // The SWMETER value is selected unchanged; only the alias mentions milliseconds.
                  sqImpl.addSelectColumn(Column.getColumn (tableName, "SWMETER", "Usage_in_millis"));

                 String[] baseTableColumns={"SOFTWAREID"};
		// SOFTWAREID links a meter record to SoftwareList for the Software column.
		Join join1 = new Join(tableName, "SoftwareList",baseTableColumns,baseTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);

		baseTableColumns  = new String[]{"WORKSTATIONID"};
		// WORKSTATIONID links it to SystemInfo for the Workstation column.
		Join join2 = new Join(tableName, "SystemInfo", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join2);

return sqImpl;
      		
      }
    /**
    * To fetch Domain List View
    *	@return SelectQuery
    * @throws Exception
    */

      private SelectQuery getDomainSelectQuery () throws Exception
	{
		// Domain list: DomainInfo with its domain controller and login name, both through LEFT
		// joins.
		String tableName="DomainInfo";
		Table tb=Table.getTable(tableName);
		SelectQueryImpl sqImpl=new SelectQueryImpl(tb);
        setRange(sqImpl);
                // sc1 (ISPUBLIC) is added before sc (DOMAINNAME), so rows sort by ISPUBLIC first
                // and by name within each ISPUBLIC value, both ascending; swapping the two add
                // calls would sort by name first.
                SortColumn sc = new SortColumn(Column.getColumn("DomainInfo","DOMAINNAME"), true);
                SortColumn sc1 = new SortColumn(Column.getColumn("DomainInfo","ISPUBLIC"), true);
                sqImpl.addSortColumn(sc1);
                sqImpl.addSortColumn(sc);
                sqImpl.addSelectColumn(Column.getColumn (tableName, "DOMAINID"));
                 sqImpl.addSelectColumn(Column.getColumn (tableName, "DOMAINNAME", "DomainName"));
                 // The domain controller name comes from SDActiveDirectoryInfo, joined below on
                 // DOMAINID = DOMAIN_ID.
                 sqImpl.addSelectColumn(Column.getColumn ("SDActiveDirectoryInfo", "SERVER_NAME", "DomainController"));                 
                  sqImpl.addSelectColumn(Column.getColumn (tableName, "COMMENTS", "Comments"));
                  sqImpl.addSelectColumn(Column.getColumn ("DomainInfo", "ISPUBLIC", "Is_Public"));
                  sqImpl.addSelectColumn(Column.getColumn (tableName, "DISCOVERYSTATUS", "Discovery_Status"));
                   // The login name comes from DomainLoginInfo and is shown as Login_Name.
                   sqImpl.addSelectColumn(Column.getColumn ("DomainLoginInfo", "DOMAINLOGINNAME", "Login_Name"));
                 String[] baseColumns= {"DOMAINID"};
                  String[] referencedColumns= {"DOMAIN_ID"};
                  // SDActiveDirectoryInfo names its key DOMAIN_ID, hence the separate base and
                  // referenced arrays.
                  Join join1 = new Join(tableName, "SDActiveDirectoryInfo", baseColumns, referencedColumns, Join.LEFT_JOIN);
		sqImpl.addJoin(join1);
                                  // DomainLoginInfo uses DOMAINID on both sides, so baseColumns
                                  // serves for both.
                                  Join join2 = new Join(tableName, "DomainLoginInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(join2);

		
	      return sqImpl;

      }
        /**
		 * Method to get the Select Query for searching the All Licenses list for software.
		 * @param softwareId
		 * @param selectedSiteId
		 * @return SelectQuery
		 * @throws Exception
		 * 
		 */
        public SelectQuery searchAllLicensesForSoftware(Long softwareId,Long selectedSiteId) throws Exception {
            	// License rows start from ComponentDefinitionSoftware. Resources is joined by
            	// COMPONENTID, and SoftwareLicenses by an INNER join on RESOURCEID, so only
            	// resources that have a license record remain.
            	SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            	
            	//To join with the Resources table to get the resource specific details of the license
            	String componentId[] = {"COMPONENTID"};
            	Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
            	sq.addJoin(j_resource);
            	
            	String resourceId[] = {"RESOURCEID"};
            	Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.INNER_JOIN);
            	sq.addJoin(j1);
            	
        	String purchaseLotId[] = {"PURCHASELOTID"};
        	// Purchase lot, then order item, then purchase order; each join is LEFT, so licenses
        	// with no purchase records still appear.
        	Join p1 = new Join("Resources", "PurchaseLot", purchaseLotId, purchaseLotId, Join.LEFT_JOIN);
        	sq.addJoin(p1);
        	String poItemId[] = {"PURCHASEORDERITEMID"};
        	Join p2 =new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, Join.LEFT_JOIN);
        	sq.addJoin(p2);
        	String poOrdId[] = {"PURCHASEORDERID"};
        	Join p3 =new Join("PurchaseOrderItem", "PurchaseOrder", poOrdId, poOrdId, Join.LEFT_JOIN);
        	sq.addJoin(p3);
                
                
            	String siteCol[] = {"SITEID"};
            	Join j2 = new Join("Resources", "SiteDefinition", siteCol, siteCol, Join.LEFT_JOIN);
            	sq.addJoin(j2);
                
            	String orgCol[] = {"ORG_ID"};
           	// SiteDefinition.SITEID is matched to SDOrganization.ORG_ID, the source of the Site
           	// column.
           	Join j3 = new Join("SiteDefinition", "SDOrganization", siteCol, orgCol, Join.LEFT_JOIN);
            	sq.addJoin(j3);
                
                
            	String regionId[] = {"REGIONID"};
            	// Region reached through the site, shown as Region.
            	Join j4 = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
            	sq.addJoin(j4);
            	
            	String licenseId[] = {"LICENSEID"};
                // Installations: SoftwareInfo rows whose LICENSEID equals the license's
                // RESOURCEID; these are counted distinct as Installed further down.
                Join j_swInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId,licenseId, Join.LEFT_JOIN);
                sq.addJoin(j_swInfo);
                
                // UserLicenses is keyed the same way; NOOFUSERS is selected as Users.
                Join j_ulic = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, Join.LEFT_JOIN);
                sq.addJoin(j_ulic);
                
                String licenOp[] = {"LICENSEOPTIONID"};
                // License option names come from SoftwareLicenseOptions via LICENSEOPTIONID.
                Join j22=new Join("SoftwareLicenses","SoftwareLicenseOptions",licenOp,licenOp,Join.LEFT_JOIN);
                sq.addJoin(j22);
                
                String resId[]= {"RESOURCEID"};
                String licId[] = {"LICENSEID"};
                // LAAssociation links a license to an agreement; the agreement id, number and
                // manufacturer id are selected below.
                Join join23 = new Join("SoftwareLicenses", "LAAssociation", resId, licId,Join.LEFT_JOIN);
                sq.addJoin(join23);
                String aggId[]={"AGREEMENTID"};
                Join join24=new Join("LAAssociation", "LicenseAgreement", aggId, aggId, Join.LEFT_JOIN);
                sq.addJoin(join24);
                
                // CALUsageInfo is joined only when no softwareId is given, matching the
                // InstalledCAL count that is added under the same condition further down.
                if(softwareId == null) {
                    	Join cal = new Join("SoftwareLicenses", "CALUsageInfo", resourceId, licenseId, Join.LEFT_JOIN);
                    	sq.addJoin(cal);
                }
                
                String sId[] = {"SOFTWAREID"};
               	// SoftwareList provides the software name and id shown with each license.
               	Join j_swList = new Join("ComponentDefinitionSoftware", "SoftwareList", sId,sId, Join.LEFT_JOIN);
                sq.addJoin(j_swList);
                
                String licenseTypeId[] = {"LICENSETYPEID"};
                // The license type, and through it the installation type and compliance tracking;
                // SoftwareInstallationTypes.NAME is what the Unlimited criteria test below.
                Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
                sq.addJoin(ltype);
                
                String installationTypeId[] = {"INSTALLATIONTYPEID"};
                Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, Join.LEFT_JOIN);
                sq.addJoin(swtype);
                
                String trackId[] = {"TRACKBYID"};
                Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId,trackId, Join.LEFT_JOIN);             
                sq.addJoin(join_swList);
                
            	//To get organization licenses directly
            	Join orglic = new Join("SoftwareLicenses", "OrganizationLicenses",resourceId,resourceId,Join.LEFT_JOIN);
            	// OrganizationLicenses is matched on RESOURCEID; the site criteria below test its
            	// RESOURCEID against null.
            	sq.addJoin(orglic);
		//Join for UDFs
		String[] udfbaseColumns = {"RESOURCEID"};
		String[] udfderivedColumns = {"LICENSEID"};
		// Custom license fields, keyed by LICENSEID = license RESOURCEID; the 24 UDF columns below
		// read from this table.
		Join j_udf = new Join("SoftwareLicenses","SoftwareLicense_Fields",udfbaseColumns,udfderivedColumns,Join.LEFT_JOIN);
	        sq.addJoin(j_udf);


            	//Criteria to get the license details apart from the disposed status
              Criteria c = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"),
                	  CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),QueryConstants.NOT_EQUAL);
            	// c starts as "status is not Disposed", using the status id that CommonAssetUtil
            	// looks up by name. With a softwareId, it becomes status not Disposed AND
            	// SOFTWAREID equal to that id.
            	if (softwareId != null) {
		             c = c.and(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
		}
            	// c was built just above, so setCriteria runs here, and the later getCriteria
            	// calls in this method start from this criteria.
            	if (c != null) {
		             sq.setCriteria(c);
		}


            	//Select Columns
                //Selecting resourceId as ASSETID
             		Column col1 = Column.getColumn("Resources", "RESOURCEID", "ASSETID").maximum();
	    			// Every column except the counts is wrapped in MAX because of the GROUP BY on
	    			// SoftwareLicenses.RESOURCEID below; the setters then give each wrapped column
	    			// its table alias, name and alias.
	    			col1.setColumnName("RESOURCEID");col1.setColumnAlias("ASSETID");col1.setTableAlias("Resources");
	    			sq.addSelectColumn(col1);
            
	    			Column col2 = Column.getColumn("Resources", "RESOURCENAME", "AssetName").maximum();
	    			col2.setColumnName("RESOURCENAME");col2.setColumnAlias("AssetName");col2.setTableAlias("Resources");
	    			sq.addSelectColumn(col2);
            
	    			Column col3 = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
	    			col3.setColumnName("DISPLAYNAME");col3.setColumnAlias("License Type");col3.setTableAlias("SoftwareLicenseTypes");
	    			sq.addSelectColumn(col3);

	    			Column col31 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
	    			col31.setColumnName("OPTIONNAME");col31.setColumnAlias("License Option");col31.setTableAlias("SoftwareLicenseOptions");
	    			sq.addSelectColumn(col31);

	    			Column col4 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
	    			col4.setColumnName("LICENSEKEY");col4.setColumnAlias("LicenseKey");col4.setTableAlias("SoftwareLicenses");
	    			sq.addSelectColumn(col4);

	    			Column col4a = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
	    			// The alias passed to the constructor is replaced here, so this column reaches
	    			// the result as "License Purchased", not "Installation(s) Allowed".
	    			col4a.setColumnName("INSTALLATIONSCOUNT");col4a.setColumnAlias("License Purchased");col4a.setTableAlias("SoftwareLicenses");
	    			sq.addSelectColumn(col4a);

	    			Column col5 = Column.getColumn("SoftwareLicenses", "PRODUCTID", "ProductID").maximum();
	    			col5.setColumnName("PRODUCTID");col5.setColumnAlias("ProductID");col5.setTableAlias("SoftwareLicenses");
	    			sq.addSelectColumn(col5);
                    
	    			Column col7 = Column.getColumn("SoftwareList","SOFTWARENAME","SoftwareName").maximum();
       				col7.setColumnName("SOFTWARENAME");col7.setColumnAlias("SoftwareName");col7.setTableAlias("SoftwareList");
       				sq.addSelectColumn(col7);
                    
	    			Column col8 = Column.getColumn("SoftwareList","SOFTWAREID","SOFTWAREID").maximum();
                    		col8.setColumnName("SOFTWAREID");col8.setColumnAlias("SOFTWAREID");col8.setTableAlias("SoftwareList");
                    		sq.addSelectColumn(col8);

	    			// MAX of SOFTWAREINFOID keeps one installation id per license, next to the
	    			// count below.
	    			Column col9 = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
	    			col9.setColumnName("SOFTWAREINFOID");col9.setTableAlias("SoftwareInfo");
	    			sq.addSelectColumn(col9);
                    
	    			// COUNT(DISTINCT SOFTWAREINFOID) as Installed. DISTINCT matters because other
	    			// one-to-many joins repeat rows: if a second join doubles each row, 3
	    			// installations appear as 6 joined rows, yet the distinct count still gives 3.
	    			Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
	    			col = col.distinct();
	    			col = col.count();
	    			col.setColumnAlias("Installed");col.setColumnName("SOFTWAREINFOID");
	    			sq.addSelectColumn(col);
                    
	    			// The organization name reached through the site, shown as Site.
	    			Column col10 = Column.getColumn("SDOrganization", "NAME","Site").maximum();
	    			col10.setColumnName("NAME");col10.setColumnAlias("Site");col10.setTableAlias("SDOrganization");
	    			sq.addSelectColumn(col10);
                    
	    			Column col11 = Column.getColumn("RegionDefinition", "REGIONNAME","Region").maximum();
	    			col11.setColumnName("REGIONNAME");col11.setColumnAlias("Region");col11.setTableAlias("RegionDefinition");
	    			sq.addSelectColumn(col11);
	    			
	    			// The agreement id keeps its column name, because no alias is set.
	    			Column col22 = Column.getColumn("LicenseAgreement","AGREEMENTID").maximum();
	    			col22.setColumnName("AGREEMENTID");col22.setTableAlias("LicenseAgreement");
	    			sq.addSelectColumn(col22);
	    			
	    			Column col23 = Column.getColumn("LicenseAgreement","AGREEMENTNUMBER").maximum();
	    			col23.setColumnName("AGREEMENTNUMBER");col23.setColumnAlias("agreementNumber");col23.setTableAlias("LicenseAgreement");
	    			sq.addSelectColumn(col23);
	    			
	    			Column col24= Column.getColumn("LicenseAgreement","SWMANUFACTURERID").maximum();
	    			col24.setColumnName("SWMANUFACTURERID");col24.setTableAlias("LicenseAgreement");
	    			sq.addSelectColumn(col24);
	    			
                    
                    // The user-license id is shown as UserLicenseId, and the user count as Users.
                    Column col25= Column.getColumn("UserLicenses","LICENSEID").maximum();
	    			col25.setColumnName("LICENSEID");col25.setColumnAlias("UserLicenseId");col25.setTableAlias("UserLicenses");
	    			sq.addSelectColumn(col25);

                    Column col26= Column.getColumn("UserLicenses","NOOFUSERS").maximum();
	    			col26.setColumnName("NOOFUSERS");col26.setColumnAlias("Users");col26.setTableAlias("UserLicenses");
	    			sq.addSelectColumn(col26);

	    			// PURCHASELOTID from Resources, shown as PurchaseLotId;
	    			// getAllLicensesForSoftware selects the purchase order's POCUSTOMID in this
	    			// position instead.
	    			Column col27 = Column.getColumn("Resources","PURCHASELOTID","PurchaseLotId").maximum();
                	    	col27.setColumnName("PURCHASELOTID");col27.setColumnAlias("PurchaseLotId");col27.setTableAlias("Resources");
                    	    	sq.addSelectColumn(col27);

	                //License UDF columns
					Column u1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR1"));
					// addMaxAggregateFunction wraps each custom field in MAX for the same grouping
					// reason: twelve character, four long, four date and four cost fields, 24 in
					// all.
					Column u2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR2"));
					Column u3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR3"));
					Column u4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR4"));
					Column u5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR5"));
					Column u6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR6"));
					Column u7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR7"));
					Column u8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR8"));
					Column u9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR9"));
					Column u10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR10"));
					Column u11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR11"));
					Column u12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR12"));
					Column u13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG1"));
					Column u14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG2"));
					Column u15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG3"));
					Column u16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG4"));
					Column u17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE1"));
					Column u18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE2"));
					Column u19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE3"));
					Column u20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE4"));
					Column u21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST1"));
					Column u22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST2"));
					Column u23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST3"));
					Column u24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST4"));
	    			

					// The 24 wrapped fields are added in u1 to u24 order, which fixes their order
					// in the result.
					sq.addSelectColumn(u1);sq.addSelectColumn(u2);sq.addSelectColumn(u3);
					sq.addSelectColumn(u4);sq.addSelectColumn(u5);sq.addSelectColumn(u6);
					sq.addSelectColumn(u7);sq.addSelectColumn(u8);sq.addSelectColumn(u9);
					sq.addSelectColumn(u10);sq.addSelectColumn(u11);sq.addSelectColumn(u12);
					sq.addSelectColumn(u13);sq.addSelectColumn(u14);sq.addSelectColumn(u15);
					sq.addSelectColumn(u16);sq.addSelectColumn(u17);sq.addSelectColumn(u18);
					sq.addSelectColumn(u19);sq.addSelectColumn(u20);sq.addSelectColumn(u21);
					sq.addSelectColumn(u22);sq.addSelectColumn(u23);sq.addSelectColumn(u24);
				    
	    			
                    // The CAL usage count is added only without a softwareId, because CALUsageInfo
                    // is joined only then; it is counted distinct and shown as InstalledCAL.
                    if(softwareId == null) {
	    			      
	    			      Column col13 = Column.getColumn("CALUsageInfo", "USAGEINFOID");
	    			      col13 = col13.distinct();
	    		              col13 = col13.count();
	    			      col13.setColumnAlias("InstalledCAL");col13.setTableAlias("CALUsageInfo");
	    			      sq.addSelectColumn(col13);
                    }
                    
             // Grouping by the license resource id gives one result row per license.
             List list = new ArrayList(2);
             	     list.add(Column.getColumn("SoftwareLicenses","RESOURCEID"));
             	     GroupByClause gbc = new GroupByClause(list);
             	     sq.setGroupByClause(gbc);
             
                    // Under restricted access, a site filter is added first, and then licenses
                    // that match the Unlimited or organization part below are ORed back in.
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
                        
                        // A positive site id: CommonListPreProcessor applies that site to
                        // Resources.SITEID.
                        if(selectedSiteId !=null && selectedSiteId > 0){
                            
				new CommonListPreProcessor().updateSiteCriteria(sq , selectedSiteId,"Resources","SITEID");
                        }
                        else if(selectedSiteId !=null && selectedSiteId == -2)
                        {
                            	// Site id -2: only resources whose SITEID is null. The criteria
                            	// read here is the Disposed/software criteria set earlier, so
                            	// and() is called on a criteria built in this method.
                            	Criteria criteria = sq.getCriteria();
                            	criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                            	sq.setCriteria(criteria);
			} else {
				// A null id, zero, or any negative id other than -2 is passed to
				// updateSiteCriteria unchanged.
				new CommonListPreProcessor().updateSiteCriteria(sq, selectedSiteId, "Resources","SITEID");
			}
                        /* Software licences with "Unlimited" installations and organization licenses
                         * are listed irrespective of the site criteria.
                         */
						Criteria cri = sq.getCriteria();
						// addCri starts as "installation type named Unlimited", as the comment
						// above says; with a softwareId it also gets a SOFTWAREID comparison,
						// using the comparison code as passed.
						Criteria addCri = new Criteria(
								Column
										.getColumn(
												"SoftwareInstallationTypes",
												"NAME"),
								"Unlimited",
								QueryConstants.EQUAL);
						if (softwareId != null) {
							addCri = addCri
									.and(
											Column
													.getColumn(
															"ComponentDefinitionSoftware",
															"SOFTWAREID"),
											softwareId, 0);
						}
						if (softwareId != null) {
							// With a softwareId, cds pairs SOFTWAREID equal to that id with an
							// OrganizationLicenses.RESOURCEID comparison against null, using the
							// comparison code as passed; addCri becomes the Unlimited part OR cds.
							Criteria cds = new Criteria(Column.getColumn(
									"ComponentDefinitionSoftware",
									"SOFTWAREID"), softwareId,
									QueryConstants.EQUAL);
							cds = cds
									.and(
											Column
													.getColumn(
															"OrganizationLicenses",
															"RESOURCEID"), null,
											1);
							addCri = addCri.or(cds);
						} else {
							// Without a softwareId, any row whose OrganizationLicenses.RESOURCEID
							// is not null qualifies as an organization license.
							addCri = addCri.or(new Column(
									"OrganizationLicenses",
									"RESOURCEID"), null, QueryConstants.NOT_EQUAL);
						}
						// Final shape: (existing criteria) OR (addCri). For example, with
						// softwareId 10 and site 4, a license outside site 4 can still be listed
						// when it satisfies the Unlimited or organization part.
						if (cri != null) {
							cri = cri.or(addCri);
						} else {
							cri = addCri;
						}
						sq.setCriteria(cri);
                    }
                    /**
                     * Handle organization related licenses because they will not be associated with any site.
                     */
                    else if(selectedSiteId !=null && selectedSiteId > 0){
                            // Without restricted access, a positive site id goes through
                            // ServiceDeskUtil.addSiteCriteria, followed by the same Unlimited and
                            // organization OR as above. A null id, zero, or a negative id other
                            // than -2 adds no site filter at all.
                            ServiceDeskUtil.getInstance().addSiteCriteria(sq,selectedSiteId);
                            Criteria cri = sq.getCriteria();
			    Criteria addCri = new Criteria( Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",QueryConstants.EQUAL);
			    // With a softwareId, the Unlimited part also requires SOFTWAREID equal to that id.
			    if(softwareId != null) {
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
			    }
                            if(softwareId != null){
								Criteria cds = new Criteria(Column.getColumn(
										"ComponentDefinitionSoftware",
										"SOFTWAREID"), softwareId,
										QueryConstants.EQUAL);
								cds = cds
										.and(
												Column
														.getColumn(
																"OrganizationLicenses",
																"RESOURCEID"),
												null,
												1);
								addCri = addCri.or(cds);
                            }
                            else{
                                addCri = addCri.or(new Column("OrganizationLicenses","RESOURCEID"),null, QueryConstants.NOT_EQUAL);
                            }
                            // The null branch covers a criteria missing from getCriteria; after
                            // the Disposed criteria set earlier, the OR branch is the one taken.
                            if(cri != null){
                                        cri = cri.or(addCri);
                                    }
                                    else{
                                        cri = addCri;
                                    }
                                    sq.setCriteria(cri);
                        }
                        else if(selectedSiteId !=null && selectedSiteId == -2){
                                    // Site id -2 without restricted access: SITEID is null, and
                                    // that is then ORed with addCri, giving (base AND SITEID null)
                                    // OR addCri.
                                    Criteria criteria = sq.getCriteria();
                                    if(criteria == null){
                                        criteria = new Criteria(Column.getColumn("Resources","SITEID"),null,QueryConstants.EQUAL);
                                    }
                                    else{
                                        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null,QueryConstants.EQUAL);
                                    }
                                    Criteria addCri = new Criteria( Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",QueryConstants.EQUAL);
                                    if(softwareId != null){
                                        addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
                                    }
                                    if(softwareId != null){
										Criteria cds = new Criteria(Column.getColumn(
												"ComponentDefinitionSoftware",
												"SOFTWAREID"), softwareId,
												QueryConstants.EQUAL);
										cds = cds
												.and(
														Column
																.getColumn(
																		"OrganizationLicenses",
																		"RESOURCEID"),
														null,
														1);
										addCri = addCri.or(cds);
                                	}
                                    else{
                                       addCri = addCri.or(new Column("OrganizationLicenses","RESOURCEID"),null, QueryConstants.NOT_EQUAL);
                                    }

                                    criteria = criteria.or(addCri);
                                    sq.setCriteria(criteria);
                        
                          
                        }

                    // Applied after all site handling and ANDed onto the whole criteria: keep
                    // (upgrade true, downgrade false) or (upgrade false, downgrade false). A
                    // downgrade license with flags (false, true) is dropped; the net effect is
                    // that ISDOWNGRADELICENSE must be false, whatever the upgrade flag is.
                    Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),true,QueryConstants.EQUAL);
                    upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),false,QueryConstants.EQUAL);
                    Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),false,QueryConstants.EQUAL);
                    standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),false,QueryConstants.EQUAL);
                    upgradeLicenses = upgradeLicenses.or(standardLicenses);
                    Criteria finalCriteria = sq.getCriteria();
                    // The else branch uses the upgrade filter alone when no criteria has been set.
                    if(finalCriteria != null){
                        finalCriteria = finalCriteria.and(upgradeLicenses);
                    }
                    else{
                        finalCriteria = upgradeLicenses;
                    }
                    sq.setCriteria(finalCriteria);

		return sq;
	}

	
	/**
	 * Method to get the Select Query for the All Licenses list of a software.
	 * @param softwareId
	 * @param selectedSiteId
	 * @param licenseCategory
	 * @return SelectQuery
	 * @throws Exception
	 */
    public SelectQuery getAllLicensesForSoftware(Long softwareId,Long selectedSiteId,String licenseCategory) throws Exception{
        // The three-argument form includes organization licenses, because showOrganizationLicense
        // is true.
        return getAllLicensesForSoftware(softwareId,selectedSiteId,licenseCategory,true);
    }
    /**
     * Same query shape as searchAllLicensesForSoftware, with these differences:
     * ClientAccessLicense joined without a softwareId; upgrade and downgrade links when
     * licenseCategory is null or "all"; CAL tracking excluded for a given software; the PO custom
     * id instead of the purchase lot; and showOrganizationLicense controlling the organization
     * part of the site criteria.
     */
    public SelectQuery getAllLicensesForSoftware(Long softwareId,Long selectedSiteId,String licenseCategory, Boolean showOrganizationLicense) throws Exception {
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

    	//To join with the Resources table to get the resource specific details of the license
    	String componentId[] = {"COMPONENTID"};
    	Join j_resource = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
    	sq.addJoin(j_resource);

    	String resourceId[] = {"RESOURCEID"};
    	// INNER join, so only resources that are licenses remain.
    	Join j1 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.INNER_JOIN);
    	sq.addJoin(j1);
        
    	String purchaseLotId[] = {"PURCHASELOTID"};
    	Join p1 = new Join("Resources", "PurchaseLot", purchaseLotId, purchaseLotId, Join.LEFT_JOIN);
    	sq.addJoin(p1);
    	String poItemId[] = {"PURCHASEORDERITEMID"};
    	Join p2 =new Join("PurchaseLot", "PurchaseOrderItem", poItemId, poItemId, Join.LEFT_JOIN);
    	sq.addJoin(p2);
    	/*
         * To fetch PO CUSTOMID related to the license
         */
    	String poOrdId[] = {"PURCHASEORDERID"};
    	// Completes the lot, item and order chain, giving the POCUSTOMID column.
    	Join p3 =new Join("PurchaseOrderItem", "PurchaseOrder", poOrdId, poOrdId, Join.LEFT_JOIN);
    	sq.addJoin(p3);
        	        
    	String siteCol[] = {"SITEID"};
    	Join j2 = new Join("Resources", "SiteDefinition", siteCol, siteCol, Join.LEFT_JOIN);
    	sq.addJoin(j2);

    	String orgCol[] = {"ORG_ID"};
    	Join j3 = new Join("SiteDefinition", "SDOrganization", siteCol, orgCol, Join.LEFT_JOIN);
    	sq.addJoin(j3);

    	String regionId[] = {"REGIONID"};
    	Join j4 = new Join("SiteDefinition", "RegionDefinition", regionId, regionId, Join.LEFT_JOIN);
    	sq.addJoin(j4);
    	
    	String licenseId[] = {"LICENSEID"};
        Join j_swInfo = new Join("SoftwareLicenses", "SoftwareInfo", resourceId,licenseId, Join.LEFT_JOIN);
        sq.addJoin(j_swInfo);
        
        Join j_ulic = new Join("SoftwareLicenses", "UserLicenses", resourceId, licenseId, Join.LEFT_JOIN);
        sq.addJoin(j_ulic);
        
        String licenOp[] = {"LICENSEOPTIONID"};
        Join j22=new Join("SoftwareLicenses","SoftwareLicenseOptions",licenOp,licenOp,Join.LEFT_JOIN);
        sq.addJoin(j22);
        
        String resId[]= {"RESOURCEID"};
        String licId[] = {"LICENSEID"};
        Join join23 = new Join("SoftwareLicenses", "LAAssociation", resId, licId,Join.LEFT_JOIN);
        sq.addJoin(join23);
        String aggId[]={"AGREEMENTID"};
        Join join24=new Join("LAAssociation", "LicenseAgreement", aggId, aggId, Join.LEFT_JOIN);
        sq.addJoin(join24);
        
        if(softwareId == null) {
            	// Both CAL tables are joined only without a softwareId; the InstalledCAL count
            	// below needs CALUsageInfo in the query.
            	Join j11 = new Join("SoftwareLicenses", "ClientAccessLicense", resourceId, licenseId, Join.LEFT_JOIN);
            	sq.addJoin(j11);
            	
            	Join cal = new Join("SoftwareLicenses", "CALUsageInfo", resourceId, licenseId, Join.LEFT_JOIN);
            	sq.addJoin(cal);
        }
        
        // "all".equals accepts only the exact lower-case value; any other category, such as
        // "upgrade", skips these joins. UpgradeLicenses and DowngradeLicenses are matched on
        // BASELICENSEID = license RESOURCEID.
        if(licenseCategory == null || "all".equals(licenseCategory)){
                String baseLicId[]={"BASELICENSEID"};
                Join upgradeJoin = new Join("SoftwareLicenses","UpgradeLicenses",resourceId,baseLicId,Join.LEFT_JOIN);
                sq.addJoin(upgradeJoin);
                Join downgradeJoin = new Join("SoftwareLicenses","DowngradeLicenses",resourceId,baseLicId,Join.LEFT_JOIN);
                sq.addJoin(downgradeJoin);
        }
        
        String sId[] = {"SOFTWAREID"};
       	Join j_swList = new Join("ComponentDefinitionSoftware", "SoftwareList", sId,sId, Join.LEFT_JOIN);
        sq.addJoin(j_swList);
        
        String licenseTypeId[] = {"LICENSETYPEID"};
        Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
        sq.addJoin(ltype);
        
        String installationTypeId[] = {"INSTALLATIONTYPEID"};
        Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, Join.LEFT_JOIN);
        sq.addJoin(swtype);
        
        String trackId[] = {"TRACKBYID"};
        Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId,trackId, Join.LEFT_JOIN);             
        sq.addJoin(join_swList);
        
    	//To get organization licenses directly
    	Join orglic = new Join("SoftwareLicenses", "OrganizationLicenses",resourceId,resourceId,Join.LEFT_JOIN);
    	sq.addJoin(orglic);
	//Join for UDFs
	String[] udfbaseColumns = {"RESOURCEID"};
	String[] udfderivedColumns = {"LICENSEID"};
	Join j_udf = new Join("SoftwareLicenses","SoftwareLicense_Fields",udfbaseColumns,udfderivedColumns,Join.LEFT_JOIN);
        sq.addJoin(j_udf);


    	//Criteria to get the license details apart from the disposed status
      Criteria c = new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"),
          	  CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),QueryConstants.NOT_EQUAL);

    	// With a softwareId: only that software, and only licenses whose tracking is not CAL.
    	if (softwareId != null) {
             c = c.and(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,QueryConstants.EQUAL);
             c = c.and(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL", QueryConstants.NOT_EQUAL);
    	}

    	// c was built just above, so the criteria is set here and the later site logic starts from
    	// it.
    	if (c != null) {
             sq.setCriteria(c);
    	}
    	

    	//Select Columns
        //Selecting resourceId as ASSETID
     		Column col1 = Column.getColumn("Resources", "RESOURCEID", "ASSETID").maximum();
			// The same MAX-wrapped columns as in searchAllLicensesForSoftware, required by the
			// GROUP BY on SoftwareLicenses.RESOURCEID.
			col1.setColumnName("RESOURCEID");col1.setColumnAlias("ASSETID");col1.setTableAlias("Resources");
			sq.addSelectColumn(col1);

			Column col2 = Column.getColumn("Resources", "RESOURCENAME", "AssetName").maximum();
			col2.setColumnName("RESOURCENAME");col2.setColumnAlias("AssetName");col2.setTableAlias("Resources");
			sq.addSelectColumn(col2);

			Column col3 = Column.getColumn("SoftwareLicenseTypes", "DISPLAYNAME", "License Type").maximum();
			col3.setColumnName("DISPLAYNAME");col3.setColumnAlias("License Type");col3.setTableAlias("SoftwareLicenseTypes");
			sq.addSelectColumn(col3);

			Column col31 = Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME", "License Option").maximum();
			col31.setColumnName("OPTIONNAME");col31.setColumnAlias("License Option");col31.setTableAlias("SoftwareLicenseOptions");
			sq.addSelectColumn(col31);

			Column col4 = Column.getColumn("SoftwareLicenses", "LICENSEKEY", "LicenseKey").maximum();
			col4.setColumnName("LICENSEKEY");col4.setColumnAlias("LicenseKey");col4.setTableAlias("SoftwareLicenses");
			sq.addSelectColumn(col4);

			Column col4a = new Column("SoftwareLicenses", "INSTALLATIONSCOUNT", "Installation(s) Allowed").maximum();
			// The alias is replaced, so the column is named "License Purchased" in the result.
			col4a.setColumnName("INSTALLATIONSCOUNT");col4a.setColumnAlias("License Purchased");col4a.setTableAlias("SoftwareLicenses");
			sq.addSelectColumn(col4a);

			Column col5 = Column.getColumn("SoftwareLicenses", "PRODUCTID", "ProductID").maximum();
			col5.setColumnName("PRODUCTID");col5.setColumnAlias("ProductID");col5.setTableAlias("SoftwareLicenses");
			sq.addSelectColumn(col5);

			Column col7 = Column.getColumn("SoftwareList","SOFTWARENAME","SoftwareName").maximum();
			col7.setColumnName("SOFTWARENAME");col7.setColumnAlias("SoftwareName");col7.setTableAlias("SoftwareList");
			sq.addSelectColumn(col7);

			Column col8 = Column.getColumn("SoftwareList","SOFTWAREID","SOFTWAREID").maximum();
	                col8.setColumnName("SOFTWAREID");col8.setColumnAlias("SOFTWAREID");col8.setTableAlias("SoftwareList");
	                sq.addSelectColumn(col8);

			Column col9 = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").maximum();
			col9.setColumnName("SOFTWAREINFOID");col9.setTableAlias("SoftwareInfo");
			sq.addSelectColumn(col9);
                    
			// A distinct count of installations per license, shown as Installed; repeated join
			// rows are counted once.
			Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
			col = col.distinct();
			col = col.count();
			col.setColumnAlias("Installed");col.setColumnName("SOFTWAREINFOID");
			sq.addSelectColumn(col);

			Column col10 = Column.getColumn("SDOrganization", "NAME","Site").maximum();
			col10.setColumnName("NAME");col10.setColumnAlias("Site");col10.setTableAlias("SDOrganization");
			sq.addSelectColumn(col10);

			Column col11 = Column.getColumn("RegionDefinition", "REGIONNAME","Region").maximum();
			col11.setColumnName("REGIONNAME");col11.setColumnAlias("Region");col11.setTableAlias("RegionDefinition");
			sq.addSelectColumn(col11);
			
			Column col22 = Column.getColumn("LicenseAgreement","AGREEMENTID").maximum();
			col22.setColumnName("AGREEMENTID");col22.setTableAlias("LicenseAgreement");
			sq.addSelectColumn(col22);

			Column col23 = Column.getColumn("LicenseAgreement","AGREEMENTNUMBER").maximum();
			col23.setColumnName("AGREEMENTNUMBER");col23.setColumnAlias("agreementNumber");col23.setTableAlias("LicenseAgreement");
			sq.addSelectColumn(col23);
			
			Column col24= Column.getColumn("LicenseAgreement","SWMANUFACTURERID").maximum();
			col24.setColumnName("SWMANUFACTURERID");col24.setTableAlias("LicenseAgreement");
			sq.addSelectColumn(col24);
			
                    
            Column col25= Column.getColumn("UserLicenses","LICENSEID").maximum();
			col25.setColumnName("LICENSEID");col25.setColumnAlias("UserLicenseId");col25.setTableAlias("UserLicenses");
			sq.addSelectColumn(col25);

            Column col26= Column.getColumn("UserLicenses","NOOFUSERS").maximum();
			col26.setColumnName("NOOFUSERS");col26.setColumnAlias("Users");col26.setTableAlias("UserLicenses");
			sq.addSelectColumn(col26);

                // POCUSTOMID comes through PurchaseLot, PurchaseOrderItem and PurchaseOrder.
                Column col27= Column.getColumn("PurchaseOrder","POCUSTOMID","POCUSTOMID").maximum();
                col27.setColumnName("POCUSTOMID");col27.setColumnAlias("POCUSTOMID");col27.setTableAlias("PurchaseOrder");
                sq.addSelectColumn(col27);

			//License UDF columns
			Column u1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR1"));
			Column u2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR2"));
			Column u3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR3"));
			Column u4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR4"));
			Column u5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR5"));
			Column u6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR6"));
			Column u7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR7"));
			Column u8 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR8"));
			Column u9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR9"));
			Column u10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR10"));
			Column u11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR11"));
			Column u12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_CHAR12"));
			Column u13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG1"));
			Column u14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG2"));
			Column u15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG3"));
			Column u16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_LONG4"));
			Column u17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE1"));
			Column u18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE2"));
			Column u19 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE3"));
			Column u20 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_DATE4"));
			Column u21 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST1"));
			Column u22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST2"));
			Column u23 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST3"));
			Column u24 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column("SoftwareLicense_Fields", "UDF_COST4"));
			
			sq.addSelectColumn(u1);sq.addSelectColumn(u2);sq.addSelectColumn(u3);
			sq.addSelectColumn(u4);sq.addSelectColumn(u5);sq.addSelectColumn(u6);
			sq.addSelectColumn(u7);sq.addSelectColumn(u8);sq.addSelectColumn(u9);
			sq.addSelectColumn(u10);sq.addSelectColumn(u11);sq.addSelectColumn(u12);
			sq.addSelectColumn(u13);sq.addSelectColumn(u14);sq.addSelectColumn(u15);
			sq.addSelectColumn(u16);sq.addSelectColumn(u17);sq.addSelectColumn(u18);
			sq.addSelectColumn(u19);sq.addSelectColumn(u20);sq.addSelectColumn(u21);
			sq.addSelectColumn(u22);sq.addSelectColumn(u23);sq.addSelectColumn(u24);
	    			
                    if(softwareId == null) {
                    		  //To fetch license options when no software is given
                          Column col12 = Column.getColumn("SoftwareLicenseOptions","OPTIONNAME","License Option").maximum();
                	  col12.setColumnName("OPTIONNAME");col12.setColumnAlias("License Option");col12.setTableAlias("SoftwareLicenseOptions");
                    	  sq.addSelectColumn(col12);
                    		 
    			      // InstalledCAL counts distinct CAL usage rows; it is added only without a
    			      // softwareId, when CALUsageInfo is joined.
    			      Column col13 = Column.getColumn("CALUsageInfo", "USAGEINFOID");
    			      col13 = col13.distinct();
    		              col13 = col13.count();
    			      col13.setColumnAlias("InstalledCAL");col13.setTableAlias("CALUsageInfo");
    			      sq.addSelectColumn(col13);
                    }
                    
                    // Selected under the same condition that added the UpgradeLicenses and
                    // DowngradeLicenses joins.
                    if(licenseCategory == null || "all".equals(licenseCategory)){
        
                         // The upgrade and downgrade ids keep their column names as aliases.
                         Column upgrade = Column.getColumn("UpgradeLicenses","UPGRADEDLICENSEID").maximum();
                	 upgrade.setColumnName("UPGRADEDLICENSEID");upgrade.setColumnAlias("UPGRADEDLICENSEID");upgrade.setTableAlias("UpgradeLicenses");
                	 sq.addSelectColumn(upgrade);
                   
                	Column downgrade = Column.getColumn("DowngradeLicenses","DOWNGRADEDLICENSEID").maximum();
                	downgrade.setColumnName("DOWNGRADEDLICENSEID");downgrade.setColumnAlias("DOWNGRADEDLICENSEID");downgrade.setTableAlias("DowngradeLicenses");
                	sq.addSelectColumn(downgrade);
                    }
                    
                    // Both flags are selected with MAX, as the GROUP BY requires, under their own
                    // column names.
                    Column isupgrade = Column.getColumn("SoftwareLicenses","ISUPGRADELICENSE").maximum();
                    isupgrade.setColumnName("ISUPGRADELICENSE");isupgrade.setColumnAlias("ISUPGRADELICENSE");isupgrade.setTableAlias("SoftwareLicenses");
                    sq.addSelectColumn(isupgrade);
                    
                    Column isdowngrade = Column.getColumn("SoftwareLicenses","ISDOWNGRADELICENSE").maximum();
                    isdowngrade.setColumnName("ISDOWNGRADELICENSE");isdowngrade.setColumnAlias("ISDOWNGRADELICENSE");isdowngrade.setTableAlias("SoftwareLicenses");
                    sq.addSelectColumn(isdowngrade);
                    
            // One result row per license resource id.
            List list = new ArrayList(2);
            list.add(Column.getColumn("SoftwareLicenses","RESOURCEID"));
            GroupByClause gbc = new GroupByClause(list);
	    sq.setGroupByClause(gbc);
                    // Restricted access: a positive site id uses addSiteCriteria with that id, -2
                    // uses SITEID null, and any other value, including null, uses addSiteCriteria
                    // with a null site and the current user's id.
                    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			    if(selectedSiteId !=null && selectedSiteId > 0){
                                ServiceDeskUtil.getInstance().addSiteCriteria(sq , selectedSiteId);
			    }
                            else if(selectedSiteId !=null && selectedSiteId == -2)
                            {
                                Criteria criteria = sq.getCriteria();
                                // and() is called on the criteria set earlier from c.
                                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                                sq.setCriteria(criteria);
                            }
                            else{
                              ServiceDeskUtil.getInstance().addSiteCriteria(sq , null,ServiceDeskUtil.getInstance().getUserId());
                            }
                            Criteria cri = sq.getCriteria();
			    Criteria addCri = new Criteria( Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",QueryConstants.EQUAL);
			    if(softwareId != null) {
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
                    }
			    // showOrganizationLicense is a Boolean unboxed here, so a null value throws
			    // NullPointerException whenever this branch runs; false leaves only the Unlimited
			    // part to be ORed back.
			    if(showOrganizationLicense){
				    if(softwareId != null){
								// With a softwareId, the organization part requires tracking that
								// is not CAL, plus SOFTWAREID and OrganizationLicenses.RESOURCEID
								// comparisons with the comparison codes as passed.
								Criteria cds = new Criteria(Column.getColumn(
										"SoftwareComplianceTracking",
										"TRACKBY"), "CAL",
										QueryConstants.NOT_EQUAL);
								cds = cds
										.and(
												Column
														.getColumn(
																"ComponentDefinitionSoftware",
																"SOFTWAREID"),
												softwareId, 0);
								cds = cds
										.and(
												Column
														.getColumn(
																"OrganizationLicenses",
																"RESOURCEID"),
												null,
												1);
								addCri = addCri.or(cds);
				    }
				    else{
					    // Without a softwareId, any license with an OrganizationLicenses row
					    // (RESOURCEID not null) is ORed back in.
					    addCri = addCri.or(new Column("OrganizationLicenses","RESOURCEID"),null, QueryConstants.NOT_EQUAL);
				    }
			    }
                            // Combined as (site-filtered criteria) OR addCri.
                            if(cri != null){
			                cri = cri.or(addCri);
                            }
                            else{
                                cri = addCri;
                            }
                            sq.setCriteria(cri);
                    }
            /**
             * Handle organization related licenses because they will not be associated with any site.
             */
            else if(selectedSiteId !=null && selectedSiteId > 0){
                // Without restricted access, a positive site id applies that site and then ORs
                // back the Unlimited and organization parts, built the same way as above.
                ServiceDeskUtil.getInstance().addSiteCriteria(sq,selectedSiteId);
                Criteria cri = sq.getCriteria();
			    Criteria addCri = new Criteria( Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",QueryConstants.EQUAL);
			    if(softwareId != null) {
					addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
                    }
			    // Also unboxed here, so the same non-null requirement on showOrganizationLicense
			    // holds.
			    if(showOrganizationLicense){
				    if(softwareId != null){
							Criteria cds = new Criteria(Column.getColumn(
									"SoftwareComplianceTracking",
									"TRACKBY"), "CAL",
									QueryConstants.NOT_EQUAL);
							cds = cds
									.and(
											Column
													.getColumn(
															"ComponentDefinitionSoftware",
															"SOFTWAREID"),
											softwareId, 0);
							cds = cds
									.and(
											Column
													.getColumn(
															"OrganizationLicenses",
															"RESOURCEID"),
											null,
											1);
							addCri = addCri.or(cds);
				    }
				    else{
					    addCri = addCri.or(new Column("OrganizationLicenses","RESOURCEID"),null, QueryConstants.NOT_EQUAL);
				    }
			    }
                            if(cri != null){
			                cri = cri.or(addCri);
                            }
                            else{
                                cri = addCri;
                            }
                            sq.setCriteria(cri);
            }
	    else if(selectedSiteId !=null && selectedSiteId == -2){
                                    // Site id -2 without restricted access: resources whose SITEID
                                    // is null, later ORed with addCri.
                                    Criteria criteria = sq.getCriteria();
                                    if(criteria == null){
                                        criteria = new Criteria(Column.getColumn("Resources","SITEID"),null,QueryConstants.EQUAL);
                                    }
                                    else{
                                        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null,QueryConstants.EQUAL);
                                    }
				    Criteria addCri = new Criteria( Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited",QueryConstants.EQUAL);
				    if(softwareId != null){
                                        addCri = addCri.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"),softwareId,QueryConstants.EQUAL);
				    }
										// The same organization-license handling, again depending
										// on a non-null showOrganizationLicense.
										if(showOrganizationLicense){
											    if(softwareId != null){
														Criteria cds = new Criteria(Column.getColumn(
																"SoftwareComplianceTracking",
																"TRACKBY"), "CAL",
																QueryConstants.NOT_EQUAL);
														cds = cds
																.and(
																		Column
																				.getColumn(
																						"ComponentDefinitionSoftware",
																						"SOFTWAREID"),
																		softwareId,
																		0);
														cds = cds
																.and(
																		Column
																				.getColumn(
																						"OrganizationLicenses",
																						"RESOURCEID"),
																		null,
																		1);
														addCri = addCri.or(cds);
                                	}
                                    else{
                                       addCri = addCri.or(new Column("OrganizationLicenses","RESOURCEID"),null, QueryConstants.NOT_EQUAL);
                                    }
					}

                                    // Gives (base AND SITEID null) OR addCri.
                                    criteria = criteria.or(addCri);
                                    sq.setCriteria(criteria);
	    }

            // The downgrade filter applies only with no softwareId and a category of null or
            // "all". Example: softwareId null, category "all": a license with flags (false, true)
            // is dropped, while (true, false) stays. With a softwareId, downgrade licenses are not
            // removed here.
            if(softwareId == null && (licenseCategory == null || "all".equals(licenseCategory))){
                    Criteria upgradeLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),true,QueryConstants.EQUAL);
                    upgradeLicenses = upgradeLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),false,QueryConstants.EQUAL);
                    Criteria standardLicenses = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"),false,QueryConstants.EQUAL);
                    standardLicenses = standardLicenses.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"),false,QueryConstants.EQUAL);
                    upgradeLicenses = upgradeLicenses.or(standardLicenses);
                    Criteria finalCriteria = sq.getCriteria();
                    if(finalCriteria != null){
                        finalCriteria = finalCriteria.and(upgradeLicenses);
                    }
                    else{
                        finalCriteria = upgradeLicenses;
                    }
                    // The upgrade/standard filter is ANDed onto whatever criteria the site
                    // handling produced.
                    sq.setCriteria(finalCriteria);
            }

            return sq;
    }

	

/**
 * Return the SelectQuery for the workstations on which a software is installed
 * @param swId
 * 		id of the software, or null for all
 * @return SelectQuery
 * @throws Exception
 */

public SelectQuery getSelectQueryForSW (Long swId) throws Exception
	{

	// Workstations with installed software, with the owner's name, email and portal-user ids; a
	// null swId leaves out the software filter.
	String tableName="SystemInfo" ;
	Table tb=Table.getTable(tableName);
	SelectQueryImpl sqImpl=new SelectQueryImpl(tb);

    String [] workStationId = {"WORKSTATIONID"};
    // The id columns are selected without aliases next to the aliased display columns.
    sqImpl.addSelectColumn (Column.getColumn (tableName, "WORKSTATIONID"));
    sqImpl.addSelectColumn (Column.getColumn (tableName, "WORKSTATIONNAME", "Workstation"));
    sqImpl.addSelectColumn (Column.getColumn ("AaaUser", "USER_ID"));
    sqImpl.addSelectColumn (Column.getColumn ("AaaUser", "FIRST_NAME", "Workstation_Owner"));
    sqImpl.addSelectColumn (Column.getColumn ("AaaContactInfo", "CONTACTINFO_ID"));

    
    sqImpl.addSelectColumn (Column.getColumn ("AaaContactInfo", "EMAILID", "Email"));
    

    sqImpl.addSelectColumn (Column.getColumn ("PortalUsers", "ID"));
    sqImpl.addSelectColumn (Column.getColumn ("PortalUsers", "USERID"));

    String[] baseColumns = {"WORKSTATIONID"};
        // SoftwareInfo gives the installations per workstation; SoftwareList is then reached by
        // SOFTWAREID for the filter below.
        Join j3=new Join(tableName, "SoftwareInfo", workStationId,baseColumns,Join.LEFT_JOIN );
        sqImpl.addJoin(j3);

        baseColumns = new String[]{"SOFTWAREID"};
        Join j4=new Join("SoftwareInfo","SoftwareList",baseColumns, baseColumns ,Join.LEFT_JOIN );
        sqImpl.addJoin(j4);

        //Resources join for workstation details.

        String [] resourceId = {"RESOURCEID"};
        // The owner chain: Resources (RESOURCEID = WORKSTATIONID), then ResourceOwner, SDUser,
        // AaaUser, AaaUserContactInfo and AaaContactInfo for the email.
        Join resourceJoin = new Join("SystemInfo","Resources",workStationId,resourceId,Join.LEFT_JOIN);
        sqImpl.addJoin(resourceJoin);

                    String [] assetOwnerId = {"RESOURCEOWNERID"};
                    // ResourceOwner is matched on RESOURCEID.
                    Join j6=new Join("Resources", "ResourceOwner", resourceId,resourceId,Join.LEFT_JOIN );
                    sqImpl.addJoin(j6);

                    String[] userId = {"USERID"};
                    Join jsduser=new Join("ResourceOwner", "SDUser", userId,userId,Join.LEFT_JOIN );
                    sqImpl.addJoin(jsduser);

                    String [] aaaUserId = {"USER_ID"};
                    // SDUser.USERID is matched to AaaUser.USER_ID; FIRST_NAME becomes
                    // Workstation_Owner.
                    Join j7=new Join("SDUser", "AaaUser", userId,aaaUserId,Join.LEFT_JOIN );
 			sqImpl.addJoin(j7);

                    baseColumns = new String[]{"USER_ID"};
		// Contact info is reached through the link table AaaUserContactInfo and then
		// AaaContactInfo by CONTACTINFO_ID; EMAILID is shown as Email.
		Join j7a = new Join("AaaUser", "AaaUserContactInfo", baseColumns,baseColumns, Join.LEFT_JOIN);
 		sqImpl.addJoin(j7a);

 		baseColumns = new String[]{"CONTACTINFO_ID"};
		Join j8 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns,baseColumns, Join.LEFT_JOIN);
 		sqImpl.addJoin(j8);

    // PortalUsers is matched to SDUser on USERID.
    Join j9 = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
    sqImpl.addJoin(j9);

    // The ACTIVE test sits in the WHERE criteria on a LEFT-joined table, so a workstation whose
    // owner has no PortalUsers row with STATUS ACTIVE does not appear.
    Criteria cri = new Criteria (Column.getColumn ("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL );
    if(swId != null){

        Criteria c = new Criteria (Column.getColumn ("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        // For example, swId 12 gives SOFTWAREID = 12 AND STATUS = 'ACTIVE'.
        cri = c.and ( cri );

        
    }
    sqImpl.setCriteria(cri);

    //Site Scope changes
    if(ServiceDeskUtil.getInstance().isRestrictedAccess())
    {   
        // Restricted access adds site criteria built from a null site id and the current user's
        // id.
        ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null,ServiceDeskUtil.getInstance().getUserId());    
    }   
		return sqImpl;
	}
	
	/**
	 * Method to return TableModel from Select Query
	 *	@param sqImpl Select Query
	 *	@return Table Model
	 * @throws Exception
	 */
 
	public CVTableModel getCVModel(SelectQuery sqImpl) throws Exception {
            CVTableModel model = null;
  
			// Runs the query through the CustomViewManager obtained from ResourcesUtil.
			CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
			ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
			// The model is cast to CVTableModel, so any other model type raises ClassCastException
			// here.
			model = (CVTableModel) viewData.getModel();
	
        return model;
  }

             public void setRange (SelectQueryImpl sqImpl)
             {
            	 // Default window of 25, the size used by the list queries in this class.
            	 setRange(sqImpl, 25);
             }
    

        /**
         * Utility Method to set range to a select query
         */
        public void setRange (SelectQuery sq, int ran)
        {
        	
                // Range from 1 with the given size. ran is passed on without any check, so 0 or a
                // negative value reaches Range as it is.
                Range range = new Range ( 1, ran);
                sq.setRange (range);
        }

    public SelectQuery getNetworkDevicesSelectQuery(String resourceName, Long resId, Long ciTypeId) throws Exception {
    	// Network device lookup rooted at Resources, with network, owner, component, component
    	// type and CI tables LEFT joined, and every column of each table selected.
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
    	String resourceId[] = {"RESOURCEID"};
    	if (ciTypeId != null) {
    		DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping",(Criteria) null);
        	Vector ciTypeIdsVec = null;
        	String ciTypeTableName = null;
        	Object o = null;
    	}
    	
    	String workstationId[] = {"WORKSTATIONID"};
    	// NetworkInfo and SystemInfoNetwork are keyed by WORKSTATIONID, which is matched to the
    	// resource's RESOURCEID.
    	Join networkInfoJoin=new Join("Resources", "NetworkInfo", resourceId, workstationId, Join.LEFT_JOIN);
        sql.addJoin(networkInfoJoin);

    	Join systemInfoNetworkJoin=new Join("Resources", "SystemInfoNetwork", resourceId, workstationId, Join.LEFT_JOIN);
        sql.addJoin(systemInfoNetworkJoin);

		Join resourceOwnerJoin=new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
        sql.addJoin(resourceOwnerJoin);
        
        String componentId[] = {"COMPONENTID"};
    	// ComponentDefinition by COMPONENTID, then ComponentType by COMPONENTTYPEID.
    	Join componentDefJoin=new Join("Resources", "ComponentDefinition", componentId, componentId,  Join.LEFT_JOIN);
        sql.addJoin(componentDefJoin);
        
        String compTypeId[] = {"COMPONENTTYPEID"};
    	Join componentTypeJoin=new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId,  Join.LEFT_JOIN);
        sql.addJoin(componentTypeJoin);

        String ciId[] = {"CIID"};
        // CI matched by CIID; CI.ENTITY_ID is the column the ciTypeId filter compares.
        sql.addJoin(new Join("Resources", "CI", ciId, ciId, Join.LEFT_JOIN));

        // Filters are combined with AND in the order id, name, CI type, and a null argument adds
        // nothing. Example: resId 5, resourceName null, ciTypeId 7 gives RESOURCEID = 5 AND
        // CI.ENTITY_ID = 7; with all three null the query is unfiltered.
        Criteria criteria = null;
		if (resId != null) {
			criteria = new Criteria(Column.getColumn(
					"Resources", "RESOURCEID"),
					resId, QueryConstants.EQUAL);
		}
		// An exact match with EQUAL, not a pattern.
		if (resourceName != null) {
			Criteria nameCriteria = new Criteria(Column.getColumn(
					"Resources", "RESOURCENAME"),
					resourceName, QueryConstants.EQUAL);
			criteria = criteria == null ? nameCriteria : criteria.and(nameCriteria);
		}
		if (ciTypeId != null) {
			if (criteria == null) {
				criteria = new Criteria(Column.getColumn("CI",
						"ENTITY_ID"), ciTypeId, QueryConstants.EQUAL);
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn(
						"CI", "ENTITY_ID"), ciTypeId, QueryConstants.EQUAL));
			}
		}
		if(criteria != null) {
			sql.setCriteria(criteria);
		}
		// Wildcard columns from each joined table, so callers get whole rows.
		sql.addSelectColumn(Column.getColumn("Resources","*"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
                sql.addSelectColumn(Column.getColumn("ComponentType","*"));
		sql.addSelectColumn(new Column("ResourceOwner","*"));
    	sql.addSelectColumn(Column.getColumn("NetworkInfo","*"));
    	sql.addSelectColumn(Column.getColumn("SystemInfoNetwork","*"));
    	sql.addSelectColumn(Column.getColumn("CI","*"));
		return sql;
    }		
    
	/**
	 * Plain, unaggregated list-view columns for the workstation query. Several come from join
	 * aliases created in getWSBaseQuery (OwnerResource, VMHOSTDEVICES, Vendorname), so the query
	 * passed in must have been built there.
	 */
	public void addSelectColumnList(SelectQuery sqImpl) throws Exception{
		
        String tableName="SystemInfo";

        // WORKSTATIONID with no alias, as the row key.
        Column column = new Column (tableName,"WORKSTATIONID");
		
		sqImpl.addSelectColumn (column);
		
        Column col1 = new Column (tableName,"WORKSTATIONNAME", "Workstation");
		sqImpl.addSelectColumn (col1);  		

       	Column col2 = new Column (tableName,"MODEL", "AssetModel");
		sqImpl.addSelectColumn (col2);
       	
       	Column col3 = new Column (tableName,"MANUFACTURER","Manufacturer");
		sqImpl.addSelectColumn (col3);
       	
		// Domain name and id come through the SystemInfoDomain and DomainInfo joins.
		Column col4 =new Column ("DomainInfo","DOMAINNAME","Domain");
		sqImpl.addSelectColumn (col4);
        
        Column col5 =new Column (tableName,"SERVICETAG", "AssetServiceTag");
		sqImpl.addSelectColumn (col5);
        
        Column col51 =new Column (tableName,"LOGGEDUSER", "LastLoggedInUser");
	sqImpl.addSelectColumn (col51);
        
        Column col6 =new Column ("DomainInfo","DOMAINID");
		sqImpl.addSelectColumn (col6);
        
        // The OS name requires the OsInfo join that getWSBaseQuery adds.
        Column col7 =new Column ("OsInfo","OSNAME", "OS");
		sqImpl.addSelectColumn(col7);
		
        //HOST ID
        Column col8 =new Column ("VMHOSTDEVICES","WORKSTATIONID", "HOSTID");
		// The host workstation id from the VMHosts join aliased VMHOSTDEVICES, shown as HOSTID.
		sqImpl.addSelectColumn (col8);
        
		//select column for owned resource.
		Column col9 =new Column ("OwnerResource","RESOURCEID", "OwnerResourceId");
		// The associated resource from the Resources join aliased OwnerResource.
		sqImpl.addSelectColumn (col9);
		
		Column col10 =new Column ("OwnerResource","RESOURCENAME", "AssociatedTo");
		sqImpl.addSelectColumn (col10);
		
		
		Column col11 =new Column ("DepartmentDefinition","DEPTID");
		sqImpl.addSelectColumn (col11);
		
		Column col12 =new Column ("DepartmentDefinition","DEPTNAME", "Department");
		sqImpl.addSelectColumn (col12);
		
		// AaaUser.USER_ID is shown as AllocatedTo and FIRST_NAME as User.
		Column col13 =new Column ("AaaUser","USER_ID", "AllocatedTo");
		sqImpl.addSelectColumn (col13);
		
		Column col14 =new Column ("AaaUser","FIRST_NAME", "User");
		sqImpl.addSelectColumn (col14);
		
		Column col15 =new Column ("ResourceState","DISPLAYSTATE", "AssetState");
		sqImpl.addSelectColumn (col15);
		
		
		// Barcodes is joined once by getWSBaseQuery, even when the caller's query already had it.
		Column col151 =new Column ("Barcodes","BARCODE", "Barcode");
		sqImpl.addSelectColumn (col151);
		
		
		//site
		Column col16 =new Column ("SDOrganization","ORG_ID");
		// ORG_ID and NAME come from SDOrganization, reached through SiteDefinition.
		sqImpl.addSelectColumn (col16);

		Column col17 =new Column ("SDOrganization","NAME", "Site");
		sqImpl.addSelectColumn (col17);
		
		Column col18 =new Column ("RegionDefinition","REGIONNAME", "Region");
		sqImpl.addSelectColumn (col18);	
		
		//Vendor Name
		Column col19 = new Column("Vendorname","NAME","Vendor Name");
		// The table alias is Vendorname, not VendorDefinition, and the column alias contains a
		// space.
		sqImpl.addSelectColumn(col19);

		// SERIALNO is added only under an MSP license.
		if(ServiceDeskUtil.getInstance().isMSPLicense()) {
			Column col22 = new Column("Resources", "SERIALNO","SERIALNO");
			sqImpl.addSelectColumn(col22);
		}
		
        Column col29= Column.getColumn("Resources", "ASSETTAG","AssetTag");
        sqImpl.addSelectColumn(col29);

        Column col30= Column.getColumn("Resources", "ACQUISITIONDATE", "AcquisitionDate");
        sqImpl.addSelectColumn(col30);

        Column col31 = Column.getColumn("Resources", "EXPIRYDATE", "ExpiryDate");
        sqImpl.addSelectColumn(col31);

        Column col32= Column.getColumn("Resources", "WARRANTYEXPIRY", "WarrantyExpiryDate");
        sqImpl.addSelectColumn(col32);

        Column col33= Column.getColumn("Resources", "LOCATION", "Location");
        sqImpl.addSelectColumn(col33);
        
        Column col34= Column.getColumn("SystemInfo", "BIOSDATE", "BiosDate");
        sqImpl.addSelectColumn(col34);

        Column col35= Column.getColumn("ChassisTypes", "NAME", "ChassisType");
        sqImpl.addSelectColumn(col35);
        
       // The SDUser USERID and ISVIPUSER columns keep their own names as aliases.
       Column sdUserId = new Column("SDUser", "USERID", "USERID");
       sqImpl.addSelectColumn(sdUserId);
       
       Column vipUserColumn = new Column("SDUser", "ISVIPUSER", "ISVIPUSER");
       sqImpl.addSelectColumn(vipUserColumn);
         
       // The cost columns come from the ResourceToCost join on RESOURCEID.
       Column col36 = Column.getColumn("ResourceToCost","RESOURCEID");
       sqImpl.addSelectColumn(col36);
       
       Column col37 = Column.getColumn("ResourceToCost","TOTALCOST","assetTCO");
       sqImpl.addSelectColumn(col37);
       
       Column col38 = Column.getColumn("ResourceToCost","PURCHASECOST","purchaseCost");
       sqImpl.addSelectColumn(col38);
       
       Column col39 = Column.getColumn("ResourceToCost","CURRENTCOST","currentCost");
       sqImpl.addSelectColumn(col39);
       
       Column col40 = Column.getColumn("ResourceToCost","OPERATIONALCOST","operationalCost");
       sqImpl.addSelectColumn(col40);
	}

	// Same columns as the list view, wrapped in MAX so that they can be grouped by workstation.
	private void addAggregateSelectColumn(SelectQuery sqImpl) throws Exception{		
		String tableName="SystemInfo";

        // WORKSTATIONID is the GROUP BY column, so it is the one column left unwrapped.
        Column column = new Column (tableName,"WORKSTATIONID");
		
		sqImpl.addSelectColumn (column);
		
        // Each remaining column is passed through addMaxAggregateFunction before being added; the
        // alias is set on the Column given to it.
        Column col1 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column (tableName,"WORKSTATIONNAME", "Workstation"));
		sqImpl.addSelectColumn (col1);  		

       	Column col2 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column (tableName,"MODEL", "AssetModel"));
		sqImpl.addSelectColumn (col2);
       	
       	Column col3 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column (tableName,"MANUFACTURER","Manufacturer"));
		sqImpl.addSelectColumn (col3);
       	
		Column col4 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("DomainInfo","DOMAINNAME","Domain"));
		sqImpl.addSelectColumn (col4);
        
        Column col5 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column (tableName,"SERVICETAG", "AssetServiceTag"));
		sqImpl.addSelectColumn (col5);
        
        Column col51 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column (tableName,"LOGGEDUSER", "LastLoggedInUser"));
		sqImpl.addSelectColumn (col51);
        
        Column col6 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("DomainInfo","DOMAINID"));
		sqImpl.addSelectColumn (col6);
        
        Column col7 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("OsInfo","OSNAME", "OS"));
		sqImpl.addSelectColumn(col7);
		
		//select column for owned resource.
		Column col9 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("OwnerResource","RESOURCEID", "OwnerResourceId"));
		sqImpl.addSelectColumn (col9);
		
		Column col10 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("OwnerResource","RESOURCENAME", "AssociatedTo"));
		sqImpl.addSelectColumn (col10);
		
		
		Column col11 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("DepartmentDefinition","DEPTID"));
		sqImpl.addSelectColumn (col11);
		
		Column col12 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("DepartmentDefinition","DEPTNAME", "Department"));
		sqImpl.addSelectColumn (col12);
		
		Column col13 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("AaaUser","USER_ID", "AllocatedTo"));
		sqImpl.addSelectColumn (col13);
		
		Column col14 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("AaaUser","FIRST_NAME", "User"));
		sqImpl.addSelectColumn (col14);
		
		Column col15 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("ResourceState","DISPLAYSTATE", "AssetState"));
		sqImpl.addSelectColumn (col15);
		
		
		Column col151 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("Barcodes","BARCODE", "Barcode"));
		sqImpl.addSelectColumn (col151);
		
		
		//site
		Column col16 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("SDOrganization","ORG_ID"));
		sqImpl.addSelectColumn (col16);

		Column col17 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("SDOrganization","NAME", "Site"));
		sqImpl.addSelectColumn (col17);
		
		Column col18 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("RegionDefinition","REGIONNAME", "Region"));
		sqImpl.addSelectColumn (col18);	
		
		// SERIALNO only under an MSP license, as in the list view.
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			Column col22 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(new Column ("Resources", "SERIALNO", "SERIALNO"));
			sqImpl.addSelectColumn(col22);
		}
		
        Column col29 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "ASSETTAG","AssetTag"));
        sqImpl.addSelectColumn(col29);

        Column col30= ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "ACQUISITIONDATE", "AcquisitionDate"));
        sqImpl.addSelectColumn(col30);

        Column col31 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "EXPIRYDATE", "ExpiryDate"));
        sqImpl.addSelectColumn(col31);

        Column col32= ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "WARRANTYEXPIRY", "WarrantyExpiryDate"));
        sqImpl.addSelectColumn(col32);

        Column col33= ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "LOCATION", "Location"));
        sqImpl.addSelectColumn(col33);
        
        Column col34= ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "SERIALNO", "SERIALNO"));
        sqImpl.addSelectColumn(col34);
        
        Column col35= ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SystemInfo", "BIOSDATE", "BiosDate"));
        sqImpl.addSelectColumn(col35);
        
        Column col36= ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChassisTypes", "NAME", "ChassisType"));
        sqImpl.addSelectColumn(col36);
        
        // The cost columns are wrapped in MAX like the rest; they come from the ResourceToCost
        // join.
        Column col37 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","RESOURCEID"));
        sqImpl.addSelectColumn(col37);
        
        Column col38 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","TOTALCOST","assetTCO"));
        sqImpl.addSelectColumn(col38);
        
        Column col39 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","PURCHASECOST","purchaseCost"));
        sqImpl.addSelectColumn(col39);
        
        Column col40 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","CURRENTCOST","currentCost"));
        sqImpl.addSelectColumn(col40);
        
        Column col41 = ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ResourceToCost","OPERATIONALCOST","operationalCost"));
        sqImpl.addSelectColumn(col41);
	}
        
    /**
     * Retrieve VMs data of Machine.
     * @param wsId
     * @throws Exception 
     */
    public DataObject getVMsData(Long wsId) throws Exception {
        // Fetches the virtual machines of one resource and returns the raw DataObject holding all
        // columns of RESOURCES_VMS, VMInfo, SystemInfo and OsInfo.
        String columns[] = {"CIID"};
        SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("Resources"));
        String columns1[] = {"CIID2"};
        String column_resource[] = {"RESOURCEID"};
        String column_workstation[] = {"WORKSTATIONID"};
        // The join uses the aliases RESOURCES_VMS and VMInfo and matches RESOURCEID to
        // VMInfo.WORKSTATIONID; the select list reads RESOURCES_VMS.* under that alias.
        Join join2 = new Join("Resources","VMInfo",column_resource,column_workstation,"RESOURCES_VMS","VMInfo",Join.LEFT_JOIN);
        sqImpl.addJoin(join2);

        // SystemInfo for the resource itself, matched on the same id.
        Join join3 = new Join("Resources","SystemInfo",column_resource,column_workstation,Join.LEFT_JOIN);
        sqImpl.addJoin(join3);

        // OS rows for each VM, matched on VMInfo.WORKSTATIONID.
        Join join4 = new Join("VMInfo", "OsInfo",column_workstation,  new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join4);

        // Only the resource whose RESOURCEID equals wsId; a null wsId is passed to Criteria as it
        // is.
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("RESOURCES_VMS", "*"));
        sqImpl.addSelectColumn(Column.getColumn("VMInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("OsInfo", "*"));

        // Executed at once through DataAccessUtil; no range is set on this query.
        DataObject vmsDO = DataAccessUtil.getInstance().get(sqImpl);
        return vmsDO;
    }
    /**
     * Gets the VMHosts available.
     * @param hostName
     * @param serverTypeId
     * @return
     * @throws Exception
     */
    public HashMap getVMHostsMap(String hostName, Long serverTypeId) throws Exception {
    	// Maps each VM host's WORKSTATIONID to its WORKSTATIONNAME.
    	HashMap<Long,String> resMap = new HashMap<Long, String>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("VMHosts"));

		String[] wsIdCol = new String[]{"WORKSTATIONID"};

		// INNER join, so hosts without a SystemInfo row are left out.
		Join viJoinSI = new Join("VMHosts", "SystemInfo", wsIdCol, wsIdCol,
				Join.INNER_JOIN);
		sq.addJoin(viJoinSI);

		sq.addSelectColumn(Column.getColumn("SystemInfo",
				"WORKSTATIONID"));
		sq.addSelectColumn(Column.getColumn("SystemInfo",
				"WORKSTATIONNAME"));

		// serverTypeId must be non-null, since longValue is called on it. 0 means no server-type
		// filter; any other value filters on VMHosts.SERVERTYPEID.
		if(serverTypeId.longValue() != 0L){
			sq.setCriteria(new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"),serverTypeId, QueryConstants.EQUAL));
		}
		if (hostName != null) {
			// hostName is wrapped in '*' on both sides, so "esx" is searched as "*esx*".
			// It is ANDed with any server-type criteria set just above.
			Criteria nameCri = new Criteria(Column.getColumn(
					"SystemInfo", "WORKSTATIONNAME"),
					"*" + hostName + "*", QueryConstants.LIKE, false);
			sq.setCriteria(sq.getCriteria() == null ? nameCri : sq.getCriteria().and(nameCri));
		}
		// Range(1, 25) limits the lookup, as in the list views.
		sq.setRange(new Range(1, 25));
        
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// When the result has no SystemInfo table, the map is returned empty.
		if(dObj.containsTable("SystemInfo")) {
			Iterator<Row> siRows = dObj.getRows("SystemInfo");
			while (siRows.hasNext()) {
				Row siRow = siRows.next();
				Long wsId = (Long) siRow.get("WORKSTATIONID");
				String wsName = (String) siRow
						.get("WORKSTATIONNAME");
				// put overwrites, so if a WORKSTATIONID appears more than once, the last name read
				// is kept.
				resMap.put(wsId, wsName);
			}
		}
		return resMap;
    }
	
	//This method is used when there is requirement of different tables in a select query. All the tables should have relation.
	public CVTableModel getModuleTableModel(SelectQuery sqImpl) throws Exception {
            // The same execution path as getCVModel(SelectQuery), wrapped in Logger entering and
            // exiting calls, which java.util.logging records at FINER level.
            logger.entering("AssetSelectQueryUtil","getTableModel",new Object[]{sqImpl});
            CVTableModel model = null;                                                          
            CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();       
            ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));                   
            model = (CVTableModel) viewData.getModel();                                         
            logger.exiting("AssetSelectQueryUtil","getTableModel",model);
            return model;                                                                       
  }  

}
