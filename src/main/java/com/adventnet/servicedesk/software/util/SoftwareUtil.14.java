package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoftwareUtil extends Repository
{
    
    public void updateSWLicenseType(Long softwareId, Long manufacturerId)throws Exception
    {
      // Collects every license of the software's installed components, with the license's current
      // type and option, so each one can be moved to a type owned by manufacturerId.
      SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] compIds = {"COMPONENTID"};
        Join join1 = new Join("ComponentDefinitionSoftware","Resources",compIds,compIds,1);
        sql.addJoin(join1);
        
        String[] resIds = {"RESOURCEID"};
        Join join2 = new Join("Resources","SoftwareLicenses",resIds,resIds,1);
        sql.addJoin(join2);
        
        String[] swLicType = {"LICENSETYPEID"};
        Join join3 = new Join("SoftwareLicenses","SoftwareLicenseTypes",swLicType,swLicType,1);
        sql.addJoin(join3);
        
        String[] swLicOption = {"LICENSEOPTIONID"};
        Join join4 = new Join("SoftwareLicenses","SoftwareLicenseOptions",swLicOption,swLicOption,1);
        sql.addJoin(join4);
        
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,0);
        sql.setCriteria(cri);
        
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","*"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"));
        
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // With no matching licenses the result has no SoftwareLicenses table and nothing is
        // changed.
        if(dObj.containsTable("SoftwareLicenses"))
        {
            // Loaded once and reused for every license row rather than queried per license.
            DataObject mfgLicenseTypes = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"),manufacturerId,0));
            Row row = null;
            Iterator it = dObj.getRows("SoftwareLicenses");
            while(it.hasNext())
            {
                row = (Row) it.next();
                // A null id means no usable target type was found, and that license keeps its
                // current type and option.
                Long licenseTypeId = getLicenseTypeId((Long)row.get("LICENSETYPEID"),manufacturerId,mfgLicenseTypes,dObj);
                if(licenseTypeId != null)
                {
                    // This must run before updateLicenseOption, whose update only matches rows
                    // whose LICENSETYPEID already equals the new type id.
                    updateLicenseType((Long)row.get("RESOURCEID"),licenseTypeId);
                    updateLicenseOption((Long)row.get("RESOURCEID"),(Long)row.get("LICENSEOPTIONID"),licenseTypeId,dObj);
                }
            }
        }
    }
    
    /**
     * Maps a license's current type to an equivalent type for the manufacturer. Returns null when
     * the old type is not in allLicenseDetails, or when it is a shared type with no
     * manufacturer-less match.
     */
    private Long getLicenseTypeId(Long licenseTypeId, Long manufacturerId,DataObject mfgLicenseTypes,DataObject allLicenseDetails)throws Exception
    {
        Long typeId = null;
        Row row = allLicenseDetails.getRow("SoftwareLicenseTypes",new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"),licenseTypeId,0));
        // If the manufacturer already owns any types, a type counts as equivalent only when all
        // nine compared attributes match; otherwise a copy is created under the manufacturer.
        if(mfgLicenseTypes != null && mfgLicenseTypes.containsTable("SoftwareLicenseTypes"))
        {
            // The name is compared on LICENSETYPE; DISPLAYNAME is copied on creation but never
            // compared.
            if(row != null)
            {
                Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),(String)row.get("LICENSETYPE"),0,false);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"),(Long)row.get("TRACKBYID"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),(Long)row.get("INSTALLATIONTYPEID"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"),(Long)row.get("USERACCESSTYPEID"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"),(Boolean)row.get("ISPERPETUAL"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),(Boolean)row.get("ISFREELICENSE"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"),(Boolean)row.get("ISFREESUPPORT"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"),(Boolean)row.get("ISCOMPANYWIDE"),0);
                cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"),(Boolean)row.get("ISNODELOCKED"),0);
                Row liceneTypeRow = mfgLicenseTypes.getRow("SoftwareLicenseTypes",cri);
                if(liceneTypeRow != null)
                {
                    typeId = (Long)liceneTypeRow.get("LICENSETYPEID");
                }
                else //Need to add new License type for this manufacturer with data taken from 'row'
                {
                    typeId = addLicenseType(row, manufacturerId);
                }
            }
        }
        else
        {
            // The manufacturer owns no types yet. Custom types, those with CREATEDBY set, are
            // copied to the manufacturer, while built-in ones are matched against types that have
            // no manufacturer.
            if(row != null)
            {
                if(row.get("CREATEDBY") != null)//Need to add new custom license type
                {
                   typeId = addLicenseType(row,manufacturerId); 
                }
                else //Need to check is it common to all manufacturer.
                {
                   Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),(String)row.get("LICENSETYPE"),0,false);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","TRACKBYID"),(Long)row.get("TRACKBYID"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),(Long)row.get("INSTALLATIONTYPEID"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","USERACCESSTYPEID"),(Long)row.get("USERACCESSTYPEID"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISPERPETUAL"),(Boolean)row.get("ISPERPETUAL"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),(Boolean)row.get("ISFREELICENSE"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISFREESUPPORT"),(Boolean)row.get("ISFREESUPPORT"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISCOMPANYWIDE"),(Boolean)row.get("ISCOMPANYWIDE"),0);
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","ISNODELOCKED"),(Boolean)row.get("ISNODELOCKED"),0);
                   // Only types with no manufacturer are eligible here. If several match, the
                   // first row returned is used.
                   cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"),null,0);
                   DataObject tmpObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes",cri);
                   if(tmpObj != null && tmpObj.containsTable("SoftwareLicenseTypes"))
                   {
                       typeId = (Long)tmpObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
                   }
                }
            }
        }
        return typeId;
    }
    
    /**
     * Copies the attributes of row into a new type owned by manufacturerId and returns the
     * generated LICENSETYPEID.
     */
    private Long addLicenseType(Row row, Long manufacturerId)throws Exception
    {
        try{
            DataObject ltypeObj = ResourcesUtil.getInstance().constructDataObject();
            Row newRow = new Row("SoftwareLicenseTypes");
            newRow.set("LICENSETYPE",row.get("LICENSETYPE"));
            newRow.set("DISPLAYNAME",row.get("DISPLAYNAME"));
            newRow.set("SWMANUFACTURERID",manufacturerId);
            newRow.set("TRACKBYID",row.get("TRACKBYID"));
            newRow.set("INSTALLATIONTYPEID",row.get("INSTALLATIONTYPEID"));
            newRow.set("USERACCESSTYPEID",row.get("USERACCESSTYPEID"));
            newRow.set("CREATEDBY",row.get("CREATEDBY"));
            newRow.set("ISPERPETUAL",row.get("ISPERPETUAL"));
            newRow.set("ISFREELICENSE",row.get("ISFREELICENSE"));
            newRow.set("ISFREESUPPORT",row.get("ISFREESUPPORT"));
            newRow.set("ISCOMPANYWIDE",row.get("ISCOMPANYWIDE"));
            newRow.set("ISNODELOCKED",row.get("ISNODELOCKED"));
            ltypeObj.addRow(newRow);
            ltypeObj = ResourcesUtil.getInstance().add(ltypeObj);
            return (Long)ltypeObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
        }catch(DataAccessException dae)
        {
          // Error code 1001 is turned into a message asking the user to remove the conflicting
          // custom types. Every other data access error is rethrown unchanged.
          if(dae.getErrorCode() == 1001)
          {
                throw new Exception("Same set of conflicted custom license type(s) is exists for the manufacturer '" + 
                        getSoftwareManufacturerName(manufacturerId) +"'.\nSo Kindly remove the newly created Custom License Type(s) for the manufacturer '" +
                        getSoftwareManufacturerName(manufacturerId) + "' and then try again.");    
          }
          else
          {
            throw dae;
          }
        }
    }
  
     
    /**
     * Moves every SoftwareLicenses row of this resource to the new type, whatever its old type
     * was.
     */
    private void updateLicenseType(Long resourceId,Long licenseTypeId)throws Exception
    {
        UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
        Criteria cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),resourceId,0);
        uquery.setCriteria(cri);
        uquery.setUpdateColumn("LICENSETYPEID",licenseTypeId);
        ResourcesUtil.getInstance().update(uquery);
    }
    
    /**
     * Carries the option over by name. If the new type has an option with the same OPTIONNAME it
     * is reused; otherwise one is created under the new type. A license whose option id is not in
     * allLicenseOptions is left as is.
     */
    private void updateLicenseOption(Long resourceId,Long licenseOptionId,Long licenseTypeId, DataObject allLicenseOptions)throws Exception
    {
        Row row = allLicenseOptions.getRow("SoftwareLicenseOptions",new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"),licenseOptionId,0));
        if(row != null)
        {
            String optionName = (String)row.get("OPTIONNAME");
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"),optionName,0,false);
            cri = cri.and(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"),licenseTypeId,0);
            DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions",cri);
            Long newOptionId = null;
            if(dObj != null && dObj.containsTable("SoftwareLicenseOptions")){
                newOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
            }
            else{
                Row myrow = new Row("SoftwareLicenseOptions");
                myrow.set("LICENSETYPEID",licenseTypeId);
                myrow.set("OPTIONNAME",optionName);
                DataObject swLicOption = ResourcesUtil.getInstance().constructDataObject();
                swLicOption.addRow(myrow);
                swLicOption = ResourcesUtil.getInstance().add(swLicOption);
                newOptionId = (Long)swLicOption.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
            }
            if(newOptionId != null){
                UpdateQuery uquery = new UpdateQueryImpl("SoftwareLicenses");
                cri = new Criteria(Column.getColumn("SoftwareLicenses","RESOURCEID"),resourceId,0);
                // Matching on the new type id limits this update to rows already moved by
                // updateLicenseType.
                cri = cri.and(Column.getColumn("SoftwareLicenses","LICENSETYPEID"),licenseTypeId,0);
                uquery.setCriteria(cri);
                uquery.setUpdateColumn("LICENSEOPTIONID",newOptionId);
                ResourcesUtil.getInstance().update(uquery);
            }
        }
    }
    
    /**
     * Single-suite form that passes no rule id, so softwareIds[0] is treated as the suite.
     */
    public SelectQuery getSuiteInstallations(Long suiteSoftwareId, Long siteId) throws Exception
    {
    	return getSuiteInstallations(new Long[]{suiteSoftwareId},siteId,null);
    }
    
    /**
     * Returns null, not an empty array, when no workstation qualifies.
     */
    public Long[] getSuiteInstallationIds(Long[] softwareIds, Long siteId, Long suiteRuleId) throws Exception
    {
    	SelectQuery sql = getSuiteInstallations(softwareIds,siteId,suiteRuleId);
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
    	Long[] workstationIds = null;
    	if(dObj.containsTable("SystemInfo"))
    	{
    		workstationIds = new Long[dObj.size("SystemInfo")];
    		int index = 0;
    		Iterator it = dObj.getRows("SystemInfo");
    		while(it.hasNext())
    		{
    			workstationIds[index++] = (Long)((Row)(it.next())).get("WORKSTATIONID");
    		}
    	}
    	return workstationIds;
    }
    
    /**
     * Builds a per-workstation query counting installations that are neither licensed nor already
     * marked as suite installations. With no rule id, or exactly one id, softwareIds[0] is the
     * suite and its members come from SuiteSoftwares. Otherwise softwareIds are member software
     * ids matched directly. In the suite form an empty array fails on softwareIds[0].
     */
    public SelectQuery getSuiteInstallations(Long[] softwareIds,Long siteId,Long suiteRuleId) throws Exception
    {
    	String tableName = "SoftwareList";
    	// The same mode test is repeated below for the joins and criteria, so all three must
    	// change together.
    	if(suiteRuleId == null || softwareIds.length == 1)
    	{
    		tableName = "SuiteSoftwares";
    	}
    	
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        String[] swId = {"SOFTWAREID"};
        
        if(suiteRuleId == null || softwareIds.length == 1)
        {
        	Join join = new Join("SuiteSoftwares","SoftwareList",swId,swId,1);
        	sql.addJoin(join);
        }
        
        Join join2 = new Join("SoftwareList","SoftwareInfo",swId,swId,1);
        sql.addJoin(join2);
        
        String[] wsId = {"WORKSTATIONID"};
        Join join3 = new Join("SoftwareInfo","SystemInfo",wsId,wsId,1);
        sql.addJoin(join3);
        
        String[] resId = {"RESOURCEID"};
        // SoftwareInfo.WORKSTATIONID is joined to ResourceOwner.RESOURCEID, which gives the owner
        // of each workstation.
        Join join4 = new Join("SoftwareInfo","ResourceOwner",wsId, resId,1);
        sql.addJoin(join4);
        
        String[] userId = {"USERID"};
        String[] user_Id = {"USER_ID"};
        Join join5 = new Join("ResourceOwner", "AaaUser", userId, user_Id, 1);
        sql.addJoin(join5);
        
        String[] deptId = {"DEPTID"};
        Join join6 = new Join("ResourceOwner", "DepartmentDefinition", deptId, deptId, 1);
        sql.addJoin(join6);
        
        Join resLoc = new Join("SystemInfo", "Resources", wsId, resId, 1);
        sql.addJoin(resLoc);
        
        String[] site = {"SITEID"};
        String[] org = {"ORG_ID"};
        Join siteJoin = new Join("Resources", "SDOrganization", site, org, 1);
        sql.addJoin(siteJoin);
        
        sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
        // Every column outside the WORKSTATIONID grouping is wrapped in maximum() so it can be
        // selected in a grouped query. The aliases keep the plain column names for readers of the
        // result.
        Column wsName = new Column("SystemInfo","WORKSTATIONNAME").maximum();
        wsName.setColumnName("WORKSTATIONNAME");
        wsName.setColumnAlias("WORKSTATIONNAME");
        wsName.setTableAlias("SystemInfo");
        sql.addSelectColumn(wsName);
        
        // Number of qualifying installations per workstation; it is also the sort key and the
        // having-clause operand.
        Column countColumn = new Column("SoftwareInfo","SOFTWAREINFOID").count();
        countColumn.setColumnAlias("InstalledCount");
        countColumn.setColumnName("SOFTWAREINFOID");
        countColumn.setTableAlias("SoftwareInfo");
        sql.addSelectColumn(countColumn); 
        
        Column userColumn = new Column("AaaUser","FIRST_NAME").maximum();
        userColumn.setColumnAlias("FIRST_NAME");
        userColumn.setColumnName("FIRST_NAME");
        userColumn.setTableAlias("AaaUser");
        sql.addSelectColumn(userColumn); 
        
        Column deptColumn = new Column("DepartmentDefinition","DEPTNAME").maximum();
        deptColumn.setColumnAlias("DEPTNAME");
        deptColumn.setColumnName("DEPTNAME");
        deptColumn.setTableAlias("DepartmentDefinition");
        sql.addSelectColumn(deptColumn);
        
        Column siteColumn = new Column("SDOrganization", "NAME").maximum();
        siteColumn.setColumnAlias("NAME");
        siteColumn.setColumnName("NAME");
        siteColumn.setTableAlias("SDOrganization");
        sql.addSelectColumn(siteColumn);
        
        Criteria cri= null;
        if(suiteRuleId != null && softwareIds.length != 1)
        {
        	cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),softwareIds,8);
        }
        else
        {
        	cri = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"),softwareIds[0],0);
        }
        
        cri = cri.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"),Boolean.FALSE,0);
        cri = cri.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,0);
        
        if(suiteRuleId == null || softwareIds.length == 1)
        {
        	// Leave out workstations that already have the suite itself installed
        	SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        	subquery.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
        	Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),softwareIds[0],0);
            subquery.setCriteria(tmpCri);
            
            Column queryObj = new DerivedColumn("WORKSTATIONID", subquery);
            cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),queryObj,9);
        }
        sql.setCriteria(cri);  
        
        updateSiteCriteriaForSoftware(sql, siteId, true);
        
        // Workstations with the most matching installations come first.
        sql.addSortColumn(new SortColumn(countColumn,false)); 
        
        List list = new ArrayList(1);
        list.add(Column.getColumn("SystemInfo","WORKSTATIONID"));
        
        GroupByClause gbc = null;
        // The having clause depends only on suiteRuleId, not on the mode chosen above. A single id
        // with a rule id still gets one.
        if(suiteRuleId == null)
        {
        	gbc = new GroupByClause(list);
        }
        else
        {
        	Criteria havingCriteria = null;
            
            //Setting the having clause
            
            if(suiteRuleId > 0l)
            {
            	havingCriteria = new Criteria(countColumn,suiteRuleId, 4);
            }
            gbc = new GroupByClause(list,havingCriteria);
        }
        
        sql.setGroupByClause(gbc);
        sql.setRange(new Range(1,0));
        
        return sql;
    }
    
	/**
	 * Rejects the whole batch if any workstation fails. The per-user access check runs only under
	 * restricted access; the disposed or expired check runs for every caller.
	 */
	private void authorizeWorkstations(Long[] workstationIds) throws Exception
	{
		Boolean isSiteRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
		if(workstationIds != null && isSiteRestricted)
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			for(Long wsId: workstationIds)
			{
				if(!AssetUtil.getInstance().isUserAllowed(userId,wsId) )
				{
					throw new Exception( SDPAPIUtil.getI18NString("api.validation.unauthorised") );
				 }
	        }
		}
		
		for(Long wsId: workstationIds)
		{
			if(ScanUtil.getInstance().isDisposedORExpired( wsId ) )
			{
				throw new Exception( SDPAPIUtil.getI18NString("api.validation.unauthorised") );
			}
		}
    }
    
    /**
     * For each software returned by getSuiteSoftwares(swId), flags its unlicensed, not-yet-suite
     * installations on wsIds as suite installations. It then records swId as installed once on
     * each affected workstation.
     */
    public void updateAsSuiteInstallation(Long swId,Long[] wsIds) throws Exception
    {
        // Runs before any write, so a rejected workstation leaves the data untouched.
        authorizeWorkstations(wsIds);
        
        DataObject suiteSWObj = getSuiteSoftwares(swId);
        if(suiteSWObj.containsTable("SoftwareList"))
        {
            Long suiteSwId = null;
            ArrayList<Long> ws = new ArrayList<Long>();
            Iterator its = suiteSWObj.getRows("SoftwareList");
            while(its.hasNext()){
                suiteSwId = (Long)((Row)its.next()).get("SOFTWAREID");
                Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),suiteSwId,0);
                cri = cri.and(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsIds,8);
                cri = cri.and(Column.getColumn("SoftwareInfo","LICENSEID"),null,0);
                cri = cri.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"),Boolean.FALSE,0);
            
                DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo",cri);
                if(dObj.containsTable("SoftwareInfo")){
                    Row row = null;
                    Long wsId = null;
                    Iterator it = dObj.getRows("SoftwareInfo");
                    while(it.hasNext()){
                        row = (Row)it.next();
                        wsId = (Long)row.get("WORKSTATIONID");
                        // A workstation can match several suite members, but it is collected only
                        // once.
                        if(!ws.contains(wsId))
                        {
                        	if(!isAlreadyInstalled(wsId,swId))//to avoid multiple records for a workstation.
                        	{
                        		ws.add(wsId);
                        	}
                        }
                        // The flag is set even when the workstation is not collected, so that
                        // member installation stops counting as standalone.
                        row.set("ISSUITEINSTALLATION",Boolean.TRUE);
                        dObj.updateRow(row);
                    }
                    ResourcesUtil.getInstance().update(dObj);
                }
            }
            // Nothing is added when every matched workstation was already collected or already had
            // swId installed.
            if(ws.size() > 0)
            {
                Long[] workstationIds = new Long[ws.size()];
                int index=0;
                Iterator<Long> it = ws.iterator();
                while(it.hasNext())
                {
                	workstationIds[index++] = it.next();
                }
                SoftwareAPIUtil.getInstance().addSoftwareInstallations(swId,workstationIds);
            }
        }
    }
    
}
