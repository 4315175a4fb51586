package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SoftwareUtil extends Repository {

  public boolean isAlreadyInstalled(Long workstationId, Long softwareId) throws Exception {
    SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
    query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
    Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
    criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
    query.setCriteria(criteria);
    DataObject dObject = DataAccessUtil.getInstance().get(query);
    // Any matching row means installed. The number of matches does not matter.
    if (dObject.containsTable("SoftwareInfo")) {
      return true;
    }
    return false;
  }

  public DataObject getSuiteInstallationDetails(Long softwareId, Long workstationId) throws Exception {
    DataObject suiteSWObj = getSuiteSoftwares(softwareId);
    Long[] suiteSwIds = null;
    if (suiteSWObj.containsTable("SoftwareList")) {
      // The array is sized to the row count, so every slot gets filled. If the suite has no
      // SoftwareList rows, suiteSwIds stays null and is passed on as null.
      suiteSwIds = new Long[suiteSWObj.size("SoftwareList")];
      int i = 0;
      Iterator its = suiteSWObj.getRows("SoftwareList");
      while (its.hasNext()) {
        suiteSwIds[i++] = (Long)((Row)its.next()).get("SOFTWAREID");
      }
    }
    // When the workstation id is null or not positive, the overload returns null, so the caller
    // gets the suite's SoftwareList rows rather than SoftwareInfo rows. Callers must check which
    // table is present.
    DataObject dObject = getSuiteInstallationDetails(suiteSwIds, workstationId);
    if (dObject == null) {
      dObject = suiteSWObj;
    }
    return dObject;
  }
  public DataObject getSuiteInstallationDetails(Long[] softwareIds, Long workstationId) throws Exception {
    // Only a positive workstation id runs the query. Anything else returns null, which the
    // single-id overload relies on to fall back to the suite list.
    if (workstationId != null && workstationId > 0) {
      SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION"));
      sql.addSelectColumn(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"));
      sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
      sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
      sql.addSelectColumn(Column.getColumn("SoftwareList", "PRODUCTVERSION"));
      sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID"));
      sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY"));
      
      String[] softwareID = { "SOFTWAREID" };
      
      Join slist = new Join("SoftwareInfo","SoftwareList",softwareID,softwareID,1);
      sql.addJoin(slist);
      
      String[] swInfoID = { "SOFTWAREINFOID" };
      Join swKeyInfo = new Join("SoftwareInfo","SWInstallationKeyInfo",swInfoID,swInfoID,1);
      sql.addJoin(swKeyInfo);

      Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareIds, 8);
      cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
      // LICENSEID is matched against null, so installations already tied to a license are left out
      // of the suite details.
      cri = cri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, 0);
      sql.setCriteria(cri);
      return DataAccessUtil.getInstance().get(sql);
    }
    return null;
  }

  public Long getSWComplianceTypeId(String swComplianceType) throws Exception {
    return CommonAssetUtil.getInstance().getSWComplianceTypeId(swComplianceType);
  }

  
  /**
   * Collects the installation, its workstation, owner, user and manufacturer for one
   * SOFTWAREINFOID. This is the data handed to sendNotification.
   */
  private DataObject getSoftwareDetailsForNotification(Long softwareInfoId) throws Exception {
    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));

    String[] swId = { "SOFTWAREID" };
    Join sijoin = new Join("SoftwareList","SoftwareInfo",swId,swId,1);
    sql.addJoin(sijoin);
    
    String[] wsId = {"WORKSTATIONID"};
    Join wsjoin = new Join("SoftwareInfo","SystemInfo",wsId,wsId,1);
    sql.addJoin(wsjoin);
    
    String[] resId = {"RESOURCEID"};
    // The workstation id is joined to ResourceOwner.RESOURCEID, so ownership is keyed by
    // workstation.
    Join resJoin = new Join("SystemInfo","ResourceOwner",wsId,resId, 2);
    sql.addJoin(resJoin);
    
    String[] userID = {"USERID"};
    String[] user_ID = {"USER_ID"};
    Join resuJoin = new Join("ResourceOwner","AaaUser",userID,user_ID, 2);
    sql.addJoin(resuJoin);

    String[] mfgId = {"SWMANUFACTURERID"};
    Join resMfg = new Join("SoftwareList","SoftwareManufacturer",mfgId,mfgId, 2);
    sql.addJoin(resMfg);

    sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","LOCATION"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILEVERSION"));
    sql.addSelectColumn(Column.getColumn("SoftwareInfo","FILECREATEDTIME"));


    sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
    sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));
    sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
    sql.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEID"));
    sql.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));
    sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
    sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
    sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","SWMANUFACTURERID"));
    sql.addSelectColumn(Column.getColumn("SoftwareManufacturer","NAME"));

    
    Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoId, 0);
    sql.setCriteria(cri);
    return DataAccessUtil.getInstance().get(sql);
  }
  
  /**
   * Runs only when the notifyProhibitedSWToUsers asset notification is enabled. Any exception ends
   * the run and is logged, not rethrown. Rows written before the failure stay written.
   */
  public void notifyProhibitedSoftwares() {
    
    try {
      if (ServiceDeskUtil.getInstance().getAssetNotification("notifyProhibitedSWToUsers") ) {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] swId = { "SOFTWAREID" };
        Join sijoin = new Join("SoftwareList","SoftwareInfo",swId,swId,1);
        sql.addJoin(sijoin);
    
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
    
        Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Prohibited"), 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("SoftwareInfo")) {
          Long softwareInfoId  = null;
          Long workstationId   = null;
          Long softwareId      = null;
          
          Long userId          = null;
          
          Row row = null;
        
          // SoftwareNotification is read once per run. Installations under NOTIFIED have a
          // notification id and are skipped. Those under NONNOTIFIED already have a row with a
          // null id, so they are updated rather than inserted a second time.
          HashMap allProhibitedInstallations        = getNotifiedProhibitedInstallations();
          ArrayList<Long> alreadyNotifiedSoftwares  = (ArrayList)allProhibitedInstallations.get("NOTIFIED");
          ArrayList<Long> nonNotifiedSoftwares      = (ArrayList)allProhibitedInstallations.get("NONNOTIFIED");

          DataObject descObj = null;
        
          if (dObject.containsTable("SoftwareInfo")) {
            descObj = DataAccessUtil.getInstance().get("NotificationContent",new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "notifyProhibitedSWToUsers", 0));
          }
          // Without a NotificationContent row for this type, no installation is notified or
          // recorded.
          if (descObj != null && descObj.containsTable("NotificationContent")) {
          
            Iterator it = dObject.getRows("SoftwareInfo");
        
            while (it.hasNext()) {
              row = (Row)it.next();
              softwareInfoId = (Long)row.get("SOFTWAREINFOID");
              if ( alreadyNotifiedSoftwares.contains(softwareInfoId) ) {
                continue;
              }

              workstationId = (Long)row.get("WORKSTATIONID");
            
              DataObject prohibitedSwDetails = getSoftwareDetailsForNotification(softwareInfoId);

              // The owner is found by RESOURCEID equal to the workstation id, matching the
              // SystemInfo to ResourceOwner join in getSoftwareDetailsForNotification.
              Row userRow = prohibitedSwDetails.getRow("ResourceOwner",new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), workstationId,0));
              // When the workstation has no ResourceOwner row, nothing is sent and nothing is
              // recorded, so the installation is looked at again on every run.
              if (userRow != null) {       
                userId  = (Long)userRow.get("USERID");
                Vector notificationIDs = NotificationFactory.getInstance().sendNotification("notifyProhibitedSWToUsers",prohibitedSwDetails,userId);
                Long notificationId = null;
                // If no notification id comes back, the row is stored with a null NOTIFICATIONID.
                // It then lands in NONNOTIFIED and is retried and updated on the next run.
                if (notificationIDs.size() > 0) {
                  notificationId = new Long(notificationIDs.get(0).toString());
                }
                if (nonNotifiedSoftwares.contains(softwareInfoId) ) {
                  UpdateQuery uquery = new UpdateQueryImpl("SoftwareNotification");
                  uquery.setCriteria(new Criteria(new Column("SoftwareNotification","SOFTWAREINFOID"),softwareInfoId,0));
                  uquery.setUpdateColumn("NOTIFICATIONID", notificationId);
                  ResourcesUtil.getInstance().update(uquery);
                }
                else {
                  DataObject newNotificationObj = ResourcesUtil.getInstance().constructDataObject();
                  Row notiObj = new Row("SoftwareNotification");
                  notiObj.set("SOFTWAREINFOID", softwareInfoId);
                  notiObj.set("NOTIFICATIONID", notificationId);
                  newNotificationObj.addRow(notiObj);
  
                  ResourcesUtil.getInstance().add(newNotificationObj);

                }
              }
            }
          }
        }      
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      try {
        ServiceDeskUtil.getInstance().populateErrorLog("Software",e.getMessage(),"");
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }


  /**
   * A read failure is swallowed and leaves the lists empty or partly filled. Every prohibited
   * installation then counts as never notified, and new rows are added for it.
   */
  private HashMap getNotifiedProhibitedInstallations () {
    HashMap hash = new LinkedHashMap(2);
    ArrayList<Long> alreadyNotifiedSoftwares = new ArrayList();
    ArrayList<Long> nonNotifiedSoftwares     = new ArrayList();

    try {
      DataObject dObject = DataAccessUtil.getInstance().get("SoftwareNotification",(Criteria)null);
      Row row      = null;
      Iterator it = dObject.getRows("SoftwareNotification");

      while (it.hasNext()) {
        row = (Row)it.next();
        if (row.get("NOTIFICATIONID") != null) {
          alreadyNotifiedSoftwares.add((Long)row.get("SOFTWAREINFOID"));
        }
        else {
          nonNotifiedSoftwares.add((Long)row.get("SOFTWAREINFOID"));
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    hash.put("NOTIFIED",alreadyNotifiedSoftwares);
    hash.put("NONNOTIFIED",nonNotifiedSoftwares);

    return hash;
  }

  // Returns the suite software id recorded for the given software, or null if there is none
  private Long getSuiteSoftwareId(Long softwareId) throws Exception {
    Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares","SOFTWAREID"),softwareId,0);
    DataObject dObj = DataAccessUtil.getInstance().get("SuiteSoftwares",cri);
    if(dObj.containsTable("SuiteSoftwares")) {
      return (Long)dObj.getFirstRow("SuiteSoftwares").get("SUITESOFTWAREID");
    }
    return null;
  }

  /**
   * Returns "success" or a localized error message. An empty or null selection returns the
   * selection prompt without touching any data.
   */
  public String handleRemoveLicense(Long[] installationIds, HttpServletRequest request) throws Exception {
    String status = "success";
    SDResourceBundle bnd = new SDResourceBundle(request);
    if ( installationIds == null || installationIds.length == 0) {
      return bnd.getString("sdp.inventory.listviewWS&SW.jsSelect");
    }
    try {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
		Criteria criteria = new Criteria(Column
				.getColumn("SoftwareInfo", "SOFTWAREINFOID"), installationIds,
				8);
		sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn( "SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo","LICENSEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
        DataObject swInfoDO = DataAccessUtil.getInstance().get(sql);
        
        ArrayList deallocatedLicenses = new ArrayList();
        if (swInfoDO.containsTable("SoftwareInfo")) {
			Row deallrow = null;
			Iterator it = swInfoDO.getRows("SoftwareInfo");
			while (it.hasNext()) {
				deallrow = (Row) it.next();
				// LICENSEID may be null for installations that had no license, so the list can
				// hold nulls.
				deallocatedLicenses.add((Long) deallrow.get("LICENSEID"));
			}
			// LICENSEID is cleared on every fetched installation in one update, before node-locked
			// licenses are looked at.
			swInfoDO.set("SoftwareInfo", "LICENSEID", null);
			swInfoDO = ResourcesUtil.getInstance().update(swInfoDO);
        }
        
        if(deallocatedLicenses.size() > 0){
        	DataObject nodeLockedDO = DataAccessUtil
					.getInstance()
					.get(
							"NodeLockedLicenses",
							new Criteria(new Column("NodeLockedLicenses",
									"LICENSEID"), deallocatedLicenses
									.toArray(), 8));
			if (nodeLockedDO.containsTable("NodeLockedLicenses")) { 
				Row nodeLockedRow = null;
				SoftwareLicenseRepository slRepository = new SoftwareLicenseRepository();
				DataObject downgradeLicensesDO = null;
				
				Iterator it = nodeLockedDO.getRows("NodeLockedLicenses");
				// Each freed node-locked license has its downgrade licenses appended to
				// deallocatedLicenses. The delete below then covers them as well. Only
				// nodeLockedDO is iterated, so growing the list here is fine.
				while (it.hasNext()) {
					nodeLockedRow = (Row) it.next();
					downgradeLicensesDO = CommonAssetUtil.getInstance()
					.getDowngradeLicenses(
							(Long) nodeLockedRow.get("LICENSEID"));
					if (downgradeLicensesDO
							.containsTable("DowngradeLicenses")) {
						Iterator itr = downgradeLicensesDO
								.getRows("DowngradeLicenses");
						while (itr.hasNext()) {
							deallocatedLicenses.add((Long) ((Row) itr.next())
									.get("DOWNGRADEDLICENSEID"));
						}
					}					

				}
				// Removes every NodeLockedLicenses row whose LICENSEID is in the extended list.
				ResourcesUtil.getInstance()
						.delete(
								new Criteria(new Column("NodeLockedLicenses","LICENSEID"),
										deallocatedLicenses.toArray(),8));
				
			}
        }
        String msg = bnd.getString("sdp.swdetailspage.workstation.swlicense.deallocate.success");
        AssetUtil.addSuccessMessage(request, msg);
        
    }
    catch(Exception e) {
      String msg = bnd.getString("sdp.swdetailspage.workstation.swdelete.problem");
      status = msg;
      ServiceDeskUtil.getInstance().addFailureMessage(request, msg, true);
    }
        	
    return status;
  }
  
	/**
	 * gets number of installations allocated to the upgrade licenses of a base license
	 * 
	 * @param licenseId
	 * @return Long count
	 */
	public Long getUpgradeLicensesAllocatedCount(Long licenseId)
			throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
        col.setColumnAlias("SOFTWAREINFOID");
        col.setColumnName("SOFTWAREINFOID");
        col.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(col);
		SelectQuery subquery = new SelectQueryImpl(Table
				.getTable("UpgradeLicenses"));
		subquery.addSelectColumn(Column
				.getColumn("UpgradeLicenses", "UPGRADEDLICENSEID"));
		Criteria tmpCri = new Criteria(Column.getColumn("UpgradeLicenses",
				"BASELICENSEID"), licenseId, 0);
		subquery.setCriteria(tmpCri);
		// The subquery lists the upgraded license ids of the base license. Installations whose
		// LICENSEID is among them are counted.
		Column dc = new DerivedColumn("UPGRADEDLICENSEID", subquery);
		
		Criteria criteria = new Criteria(Column
				.getColumn("SoftwareInfo", "LICENSEID"), dc,
				8);
		sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            // Going through toString and parsing accepts whatever numeric type the count comes
            // back as.
            return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
        }
		// No result row yields 0 rather than null.
		return 0L;
	}
	
	/**
	 * gets details of downgrade licenses 
	 * @param licenseId
	 * @return DataObject
	 * @throws Exception
	 */
	public DataObject getDowngradeLicenseDetails(Long licenseId) throws Exception 
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("DowngradeLicenses"));
		Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses","BASELICENSEID"), licenseId, 0);
		sql.setCriteria(tmpCri);
		
		String[] baseLicenseId = { "DOWNGRADEDLICENSEID" };
		String[] resId = { "RESOURCEID" };
		// DOWNGRADEDLICENSEID is joined to SoftwareLicenses.RESOURCEID, so a downgraded license id
		// is a resource id.
		Join swlicense = new Join("DowngradeLicenses", "SoftwareLicenses", baseLicenseId,resId, 1);
		sql.addJoin(swlicense);
		
		Join res = new Join( "SoftwareLicenses", "Resources", resId, resId,1);
		sql.addJoin(res);
		
		String[] compId = {"COMPONENTID"};
		Join cds = new Join( "Resources", "ComponentDefinitionSoftware", compId, compId,1);
		sql.addJoin(cds);
		
		sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEKEY"));
		sql.addSelectColumn(Column.getColumn("SoftwareLicenses","ALLOCATED"));
		sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
		
		
		return DataAccessUtil.getInstance().get(sql);
	}

	

	/**
	 * gets number of installations allocated to the downgrade licenses of a base license
	 * 
	 * @param licenseId
	 * @return Long count
	 */
	public Long getDowngradeLicensesAllocatedCount(Long licenseId)
			throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        Column col = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
        col.setColumnAlias("SOFTWAREINFOID");
        col.setColumnName("SOFTWAREINFOID");
        col.setTableAlias("SoftwareInfo");
		sql.addSelectColumn(col);
		SelectQuery subquery = new SelectQueryImpl(Table
				.getTable("DowngradeLicenses"));
		subquery.addSelectColumn(Column
				.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"));
		Criteria tmpCri = new Criteria(Column.getColumn("DowngradeLicenses",
				"BASELICENSEID"), licenseId, 0);
		subquery.setCriteria(tmpCri);
		// Counts installations whose LICENSEID is among the downgraded license ids of the base
		// license.
		Column dc = new DerivedColumn("DOWNGRADEDLICENSEID", subquery);
		
		Criteria criteria = new Criteria(Column
				.getColumn("SoftwareInfo", "LICENSEID"), dc,
				8);
		sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareInfo")) {
            return Long.valueOf(dObj.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID").toString());
        }
		return 0L;
	}
}
