package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {

    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

	/**
	 * Returns the whole downgrade family of a license. If the license is itself a downgrade, its
	 * base is found first, and the base's downgrade ids are returned with the base added.
	 * Otherwise the license's own downgrade ids are returned with the license itself added.
	 */
	private List getAllRelatedLicenses(Long licenseId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
	    sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "ULID"));
	    sql.addSelectColumn(Column.getColumn("DowngradeLicenses", "BASELICENSEID"));
	    Criteria cri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseId, 0);
	    sql.setCriteria(cri);
	    DataObject dObj = DataAccessUtil.getInstance().get(sql);
	    List licenses = null;
	    if(dObj.containsTable("DowngradeLicenses")){
			// Only the first matching row is used, so a license listed under several bases
			// resolves to one of them.
			Long baseLicenseId = (Long) dObj.getFirstRow("DowngradeLicenses").get("BASELICENSEID");
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(baseLicenseId);
			// add is called on the returned list, so getDowngradeLicenseIds must return a mutable
			// list.
			licenses.add(baseLicenseId);
		}
		else{
			licenses = CommonAssetUtil.getInstance().getDowngradeLicenseIds(licenseId);
			licenses.add(licenseId);
		}
		return licenses;
	}
	
	/**
	 * Copies a license's stored values into the form. A Hashtable cannot hold null values, so an
	 * absent key reads as null and the unguarded setters below receive null.
	 */
	public void setSWLicenseDetails(Hashtable licenseInfo, SoftwareLicenseForm f) throws Exception {

		if(licenseInfo.get("componentId")!=null){
			f.setComponentID((Long)licenseInfo.get("SoftwareId"));
		}

		String resourceName = (String)licenseInfo.get("ResourceName");
		if (resourceName != null) {
			f.setLicenseName(resourceName);
		}
		
		String acqDate = (String) licenseInfo.get("AcquisitionDate");
		String expiryDate = (String) licenseInfo.get("ExpiryDate");

		if( acqDate != null && !acqDate.equals("-")) {
			if("renew".equals(f.getOperation()) && expiryDate != null && !expiryDate.equals("-")){
				// On renewal the new purchase date is the day after the old expiry. Dates arrive
				// as epoch milliseconds in strings and 86400000 ms is one day, so an expiry at day
				// 365 gives a purchase date of day 366. "-" stands for no date.
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(expiryDate)+86400000, "yyyy-MM-dd"));
			} else {
				f.setPurchaseDate(DateTime.longdateToString(Long.valueOf(acqDate), "yyyy-MM-dd"));
			}
		}		
		if( expiryDate != null && !expiryDate.equals("-")) {
			if("renew".equals(f.getOperation()) && acqDate != null && !acqDate.equals("-")){
				// A renewal keeps the old term length. Acquired at day 0 and expiring at day 365,
				// the new expiry is day 365 + 365 = day 730. A non-numeric string here throws
				// NumberFormatException.
				Long diffDate = Long.valueOf(expiryDate) - Long.valueOf(acqDate);
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate)+diffDate, "yyyy-MM-dd"));
			} else {
				f.setExpiryDate(DateTime.longdateToString(Long.valueOf(expiryDate), "yyyy-MM-dd"));
			}
		}
		String activeFromDate = (String) licenseInfo.get("activeFromDate");
		if( activeFromDate != null && !activeFromDate.equals("-")) {
			f.setActiveFromDate(DateTime.longdateToString(new Long(activeFromDate), "yyyy-MM-dd"));
		}
		String activeToDate = (String) licenseInfo.get("activeToDate");
		if( activeToDate != null && !activeToDate.equals("-")) {
			f.setActiveToDate(DateTime.longdateToString(new Long(activeToDate), "yyyy-MM-dd"));
		}

		String softwareName = (String)licenseInfo.get("SoftwareName");
		if(softwareName != null) {
			f.setSoftwareName(softwareName);
		}

		String licenseKey = (String)licenseInfo.get("LicenseKey");
		if(licenseKey != null) {
			f.setLicenseKey(licenseKey);
		}
		
		Long licenseTypeID = (Long)licenseInfo.get("LicenseTypeID");
		
		if(licenseTypeID != null) {							
			f.setLicenseType(licenseTypeID);			
		}

		String licenseCategory = (String) licenseInfo.get("licenseCategory");
		// A missing category defaults to "standard".
		licenseCategory = licenseCategory == null ? "standard" : licenseCategory;
		f.setLicenseCategory(licenseCategory);

		Long licensedSoftware = (Long) licenseInfo.get("upgradedFrom");
		// upgradedFrom wins over downgradedFrom when both are present.
		licensedSoftware = licensedSoftware == null ? (Long) licenseInfo.get("downgradedFrom") : licensedSoftware;
		if(licensedSoftware != null) {
			f.setLicensedSoftware(licensedSoftware);
		}
		
		f.setTrackby(getComplianceTrack((Long)licenseInfo.get("TRACKBYID")));
		String installationType = null;
		// Without an installation type id the local stays null. The form still shows "NA", but the
		// count below then comes from noOfInstallation.
		if(licenseInfo.get("INSTALLATIONTYPEID")!=null) {							
			installationType = getInstallationType((Long)licenseInfo.get("INSTALLATIONTYPEID"));
			f.setInstallationType(installationType);
		} else {
			f.setInstallationType("NA");
		}
		
		f.setIsperpetual((Boolean)licenseInfo.get("ISPERPETUAL"));
		f.setIsfreelicense((Boolean)licenseInfo.get("ISFREELICENSE"));
		f.setIsfreesupport((Boolean)licenseInfo.get("ISFREESUPPORT"));
		f.setIscompanylicense((Boolean)licenseInfo.get("ISCOMPANYWIDE"));
		f.setLicenseTypeName((String) licenseInfo.get("LICENSETYPE"));
		f.setIsnodelockedlicense((Boolean)licenseInfo.get("ISNODELOCKED"));
		f.setUserAccessType((Long)licenseInfo.get("USERACCESSTYPEID"));
		
		String poNumber = (String)licenseInfo.get("poNumber");
		f.setPoNumber(poNumber);
		String description = (String)licenseInfo.get("description");
		f.setDescription(description);
		Double cost = (Double)licenseInfo.get("Cost");
		if(cost != null ) {
			f.setPurchaseCost(cost);
		}
		
		Long vendorId = (Long)licenseInfo.get("VendorId");
		if( vendorId != null ) {
			f.setVendorID(vendorId);
		}

		f.setSite((Long)licenseInfo.get("site"));

		f.setDepartmentName((Long) licenseInfo.get("departmentId"));
				
		String licenseType = (String)licenseInfo.get("LicenseType");
		
		// Single and Unlimited installations always count as 1. Other types take both the
		// installation count and the CAL count from noOfInstallation, and leave them unset when it
		// is absent.
		if("Single".equals(installationType) || "Unlimited".equals(installationType)) {
			f.setInstallationCount(new Long(1));
		} else {
			if(licenseInfo.get("noOfInstallation") != null)	{		
				f.setInstallationCount((Long)licenseInfo.get("noOfInstallation"));
				f.setCalLicenseCount(new Long(licenseInfo.get("noOfInstallation").toString()));
			}
		}
		
		if( licenseInfo.get("licenseOptionId")!= null) {							
			f.setLicenseOption((Long)licenseInfo.get("licenseOptionId"));
		}

		if( licenseInfo.get("softwareManufacturerId")!= null) {
			f.setSoftwareManufacturer((Long)licenseInfo.get("softwareManufacturerId"));
		}

		if( licenseInfo.get("noOfUsersAllowed")!= null) {
			Long usersAllowed = (Long)licenseInfo.get("noOfUsersAllowed");
			// -1 is stored as 1 user allowed.
			if(usersAllowed.longValue() == -1){
				usersAllowed = 1L;
			}
			f.setNoOfUsersAllowed(usersAllowed);
		}

		if( licenseInfo.get("nodeLicenseAllocateTo")!= null) {			
			f.setAllocateToWorkstation((Long)licenseInfo.get("nodeLicenseAllocateTo"));
		}


		if( licenseInfo.get("namedLicenseUsedById")!= null) {
			f.setNamedLicenseUsedBy((Long)licenseInfo.get("namedLicenseUsedById"));
		}
		
		if( licenseInfo.get("nodeLicenseOSName")!= null) {
			f.setOSName((String)licenseInfo.get("nodeLicenseOSName"));
		}

		if( licenseInfo.get("nodeLicenseHostID")!= null) {			
			f.setHostID((String)licenseInfo.get("nodeLicenseHostID"));			
		}
		
		// The processor count is parsed from its string form, so it accepts either a number or a
		// numeric string. "-" means not set.
		if(licenseInfo.get("noofprocessor") != null && !licenseInfo.get("noofprocessor").toString().equals("-")){
			f.setProcessorCount(new Integer(licenseInfo.get("noofprocessor").toString()));
		}
		
		// Notification recipients are read only when a notify-before value exists. The user list
		// is set only if the escalation has at least one user.
		if( licenseInfo.get("notifybefore")!= null) {
			f.setNotifyBefore((Long)licenseInfo.get("notifybefore"));
			Long escalationId = (Long)licenseInfo.get("notifyto");
			if(escalationId != null){
				Vector users = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getNotifyUsers(escalationId);
				if( users != null && users.size() > 0 ) {
					int len = users.size();
					String[] userList = new String[len];
					for(int i=0; i<len; i++) {
						userList[i] = users.get(i).toString();
					}
					f.setUserList(userList);
				}
			}
		}
		
		// Using the softwareInfoId, the workstation of that software info is set as the associated server
		
		if(licenseInfo.get("softwareInfoId") != null){
			// Only the first SoftwareInfo row is used, and an unknown id leaves the associated
			// server unset.
			Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"), licenseInfo.get("softwareInfoId"), 0);
			DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
			if(dObj.containsTable("SoftwareInfo")){
				Row sinfo = dObj.getFirstRow("SoftwareInfo");
				f.setAssociatedServer((Long)sinfo.get("WORKSTATIONID"));
			}
		}
		
		// Runs after all fixed fields are set on the form.
		CommonAssetUtil.getInstance().setAdditionalFields(f,licenseInfo);


		
	}

	/**
	 * Sorts by workstation name, the same as any option other than 2.
	 */
	public HashMap getAllocatedUserAndAsset (Long licenseId) throws Exception{
		return getAllocatedUserAndAsset (licenseId,null);
	}
	
	/**
	 * Maps the id of each workstation or user holding a CAL of this license to its display name.
	 * An empty map means no usage rows.
	 */
	public HashMap getAllocatedUserAndAsset (Long licenseId,Long licenseOption) throws Exception{
		String tmp[]=null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));
	    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"));
	    sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
	    sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
	    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	    sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	    String[] sysId = {"WORKSTATIONID"};
	    Join wsList = new Join("CALUsageInfo", "SystemInfo", sysId, sysId, 1);
	    sql.addJoin(wsList);	    
	    
	    String[] userId1 = {"USER_ID"};
	    String[] userId2 = {"USERID"};
	    Join userList = new Join("CALUsageInfo", "AaaUser", userId2, userId1, 1);
	    sql.addJoin(userList);
	    Criteria cri = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId, 0);
	    sql.setCriteria(cri);
	    String licOptName = null;
	    // A failure while looking up the option name is only logged. licOptName then stays null
	    // and no workstation is filtered by access.
	    try{
	    	String licOptId=null;
	    	SelectQuery licSql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
	    	licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
	    	licSql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
	    	Criteria licCri = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, 0);
	    	licSql.setCriteria(licCri);
	    	DataObject licDob = DataAccessUtil.getInstance().get(licSql);
	    	if( licDob.containsTable("SoftwareLicenses")){
	    		Row licRow = licDob.getFirstRow("SoftwareLicenses");	    		   		
	    		licOptId = licRow.get("LICENSEOPTIONID").toString();
				if(licOptId != null){
	    			licOptName = new SoftwareUtil().getLicenseOptionName(Long.parseLong(licOptId));
	    		}
	    	
	    	}
	    }
	    catch(Exception e){
	    	logger.log(Level.INFO, "Error while fetching license option name: {0}", new Object[]{e});
	    }
	    // Option 2 orders the result by user first name. Every other option orders it by
	    // workstation name.
	    if(licenseOption != null && licenseOption.longValue() ==2l){
	    	sql.addSortColumn(new SortColumn(new Column("AaaUser", "FIRST_NAME"), true));
	    }
	    else{
    		sql.addSortColumn(new SortColumn(new Column("SystemInfo", "WORKSTATIONNAME"), true));
	    }
	    DataObject dObj = DataAccessUtil.getInstance().get(sql);
	    HashMap data = new LinkedHashMap();
	 	if(dObj.containsTable("CALUsageInfo")){
			Row row = null;
			Row urow = null;
			Row wsrow = null;
			Long wsId = null;
			Long swId = null;
			Long userId = null;
			Criteria crit = null;
		 	String allocatedId = null;
		 	String allocatedName = null;
	 		Iterator it = dObj.getRows("CALUsageInfo"); 
			while(it.hasNext()) {
				row = (Row) it.next();			
				wsId = (Long) row.get("WORKSTATIONID");
				swId = (Long) row.get("CLIENTSOFTWAREID");
				userId = (Long) row.get("USERID");
				if(wsId != null) {
					crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0);
					wsrow = dObj.getRow("SystemInfo", crit);			
					if(wsrow != null) {
						// For the device-, server- and mailbox-based options under restricted
						// access, a workstation the current user may not see is skipped by
						// continue. Nothing is put for that row, not even its user.
						if (null != licOptName && ("Per Seat - Device".equals(licOptName) || "Per Server".equals(licOptName) || "Per Mailbox".equals(licOptName))) {
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								if (AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong(wsrow.get("WORKSTATIONID").toString()))) {
									allocatedId = wsrow.get("WORKSTATIONID").toString();
									allocatedName = (String) wsrow.get("WORKSTATIONNAME");
								} else {
									continue;
								}
							} else {
								allocatedId = wsrow.get("WORKSTATIONID").toString();
								allocatedName = (String) wsrow.get("WORKSTATIONNAME");
							}
						} else {
							allocatedId = wsrow.get("WORKSTATIONID").toString();
							allocatedName = (String) wsrow.get("WORKSTATIONNAME");
						}
					}
				} 
				// When a row has both a workstation and a user, the user's id and name replace the
				// workstation values, so the entry shows the user.
				if(userId != null) {
					crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
					urow = dObj.getRow("AaaUser", crit);
					if (urow != null ) {
						allocatedId = urow.get("USER_ID").toString();
						allocatedName = (String) urow.get("FIRST_NAME");
					}
				}
				// Keys are id strings, so a repeated workstation or user overwrites its entry. The
				// LinkedHashMap keeps the sort order chosen above.
				data.put(allocatedId,allocatedName);
	 		}
	 	}
		return data;
	}
	
	/**
	 * Sets LICENSEID only on SoftwareInfo rows matching both software and workstation. With no
	 * match, nothing is updated.
	 */
	public void allocateSoftwareLicense(Long workstation, Long softwareId, Long licenseId) throws Exception
	{
	  UpdateQuery uquery = new UpdateQueryImpl("SoftwareInfo");
	  Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,0);
	  cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstation, 0);
	  uquery.setCriteria(cri);
	  uquery.setUpdateColumn("LICENSEID", licenseId);
	  ResourcesUtil.getInstance().update(uquery);
	}

	/**
	 * This method is used to deallocate all the workstations allotted to a node-locked 
	 * license.
	 * @param licenseId a Long value which is the licenseId.
	 * @throws Exception
	 */
	public void deAllocateNodeLockedLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("NodeLockedLicenses", "LICENSEID"), licenseId, 0));
	}
	
	/**
	 * Removes every UserLicenses row of this license.
	 */
	public void deAllocateUserLicenses(Long licenseId) throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(new Column("UserLicenses", "LICENSEID"), licenseId, 0));
	}

	/**
	 * Reuses the license query for a software and site, but swaps its columns for aggregated ones.
	 * Downgraded and disposed licenses are left out.
	 */
	public DataObject getPurchasedLicensesDetails (Long softwareId,Long siteId) throws Exception{
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(softwareId,siteId,null,Boolean.FALSE);
        List<Column> columnList = sq.getSelectColumns();
		// The base query's own columns are dropped so that only the max() columns below are
		// selected.
		for(Column col : columnList) {
			sq.removeSelectColumn(col);
		}
        // Each column is wrapped in maximum(). Names, aliases and table aliases are set again so
        // callers read the result under these aliases.
        Column col1 = Column.getColumn("Resources","RESOURCEID","RESID").maximum();
		col1.setColumnName("RESOURCEID");
		col1.setColumnAlias("RESID");
		col1.setTableAlias("Resources");
		sq.addSelectColumn(col1);
		Column col1a = Column.getColumn("Resources","RESOURCENAME").maximum();
		col1a.setColumnName("RESOURCENAME");
		col1a.setColumnAlias("RESOURCENAME");
		col1a.setTableAlias("Resources");
		sq.addSelectColumn(col1a);
		Column col2 = Column.getColumn("Resources","ACQUISITIONDATE","AcqDate").maximum();
		col2.setColumnName("ACQUISITIONDATE");
		col2.setColumnAlias("AcqDate");
		col2.setTableAlias("Resources");
		sq.addSelectColumn(col2);
		Column col3 = Column.getColumn("Resources","EXPIRYDATE","ExpDate").maximum();
		col3.setColumnName("EXPIRYDATE");
		col3.setColumnAlias("ExpDate");
		col3.setTableAlias("Resources");
		sq.addSelectColumn(col3);
		Column col4 = Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID","LicenseTypeID").maximum();
		col4.setColumnName("LICENSETYPEID");
		col4.setColumnAlias("LicenseTypeID");
		col4.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4);
		Column col4a = Column.getColumn("SoftwareLicenseTypes","DISPLAYNAME","License Type").maximum();
		col4a.setColumnName("DISPLAYNAME");
		col4a.setColumnAlias("License Type");
		col4a.setTableAlias("SoftwareLicenseTypes");
		sq.addSelectColumn(col4a);
		Column col5 = Column.getColumn("SoftwareLicenses","RESOURCEID","ASSETID").maximum();
		col5.setColumnName("RESOURCEID");
		col5.setColumnAlias("ASSETID");
		col5.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col5);
		Column col6 = Column.getColumn("SoftwareLicenses","LICENSEKEY","LicenseKey").maximum();
		col6.setColumnName("LICENSEKEY");
		col6.setColumnAlias("LicenseKey");
		col6.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6);
		Column col6a = Column.getColumn("SoftwareLicenses","LICENSETYPEID").maximum();
		col6a.setColumnName("LICENSETYPEID");
		col6a.setColumnAlias("LICENSETYPEID");
		col6a.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6a);
		Column col6d = Column.getColumn("SoftwareLicenses","ALLOCATED").maximum();
		col6d.setColumnName("ALLOCATED");
		col6d.setColumnAlias("ALLOCATED");
		col6d.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col6d);
		Column col6c = Column.getColumn("Resources","SITEID").maximum();
		col6c.setColumnName("SITEID");
		col6c.setColumnAlias("SITEID");
		col6c.setTableAlias("Resources");
		sq.addSelectColumn(col6c);
		Column col7 = new Column("SoftwareLicenses","INSTALLATIONSCOUNT","Installation(s) Allowed").maximum();
		col7.setColumnName("INSTALLATIONSCOUNT");
		// The alias set here, "License Purchased", is the one the result carries, not the alias
		// given at creation.
		col7.setColumnAlias("License Purchased");
		col7.setTableAlias("SoftwareLicenses");
		sq.addSelectColumn(col7);
		Column col8 = Column.getColumn("SDOrganization","ORG_ID").maximum();
		col8.setColumnName("ORG_ID");
		col8.setColumnAlias("ORG_ID");
		col8.setTableAlias("SDOrganization");
		sq.addSelectColumn(col8);
		
		Column col9 = Column.getColumn("SDOrganization","NAME","Site").maximum();
		col9.setColumnName("NAME");
		col9.setColumnAlias("Site");
		col9.setTableAlias("SDOrganization");
		sq.addSelectColumn(col9);
		// The downgrade filter is applied first, and the disposed filter is ANDed onto whatever
		// criteria result.
		CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sq);
		// exclude disposed licenses from the purchased licenses list
		Criteria existCriteria = sq.getCriteria();
		if(existCriteria != null) {
			// Operator 1 keeps rows whose status differs from the Disposed status id.
			existCriteria = existCriteria.and(Column.getColumn("SoftwareLicenses","STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),1);
		} else {
			existCriteria = (new Criteria(Column.getColumn("SoftwareLicenses","STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"),1));
		}
		sq.setCriteria(existCriteria);
		
		return DataAccessUtil.getInstance().get(sq);
      }
	
}
