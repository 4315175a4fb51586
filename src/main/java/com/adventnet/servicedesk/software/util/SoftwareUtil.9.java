package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Counts of licenses, software and license agreements, optionally narrowed by manufacturer and
 * site.
 */
public class SoftwareUtil extends Repository {

	/**
	 * Sums rarely used, non-free CAL-tracked license installs across software. A null or
	 * non-positive manufacturer means all manufacturers.
	 */
	public Long getRarelyUsedLicenseCount(Long swManufacturer, Long siteId) throws Exception{
		// A siteId of -2 returns 0 without querying the database.
		if(null != siteId && siteId == -2){
			return 0L;
		}
        Connection conn = null; 
        Statement stmt = null;
        ResultSet rs = null;
		Long rarelyUsedLicenses=0L;
        try
        {
            //SELECT COUNT(SoftwareInfo.SOFTWAREINFOID) AS SOFTWAREINFOID FROM ComponentDefinitionSoftware INNER JOIN Resources ON ComponentDefinitionSoftware.COMPONENTID=Resources.COMPONENTID 
            //INNER JOIN SoftwareLicenses ON Resources.RESOURCEID=SoftwareLicenses.RESOURCEID 
            //INNER JOIN SoftwareLicenseTypes ON SoftwareLicenses.LICENSETYPEID=SoftwareLicenseTypes.LICENSETYPEID 
            //INNER JOIN SoftwareComplianceTracking ON SoftwareLicenseTypes.TRACKBYID=SoftwareComplianceTracking.TRACKBYID
            //INNER JOIN SoftwareInfo ON SoftwareLicenses.RESOURCEID=SoftwareInfo.LICENSEID
            //INNER JOIN SWUsageInfo ON SoftwareInfo.SOFTWAREINFOID=SWUsageInfo.SOFTWAREINFOID
            //INNER JOIN SWUsageTypes ON SWUsageInfo.SOFTWAREUSAGETYPEID=SWUsageTypes.TYPEID
            SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] compId = {"COMPONENTID"};
            Join j1 = new Join("ComponentDefinitionSoftware","Resources",compId,compId,1);
            sqImpl.addJoin(j1);
            String[] resId = {"RESOURCEID"};
            Join join1 = new Join("Resources","SoftwareLicenses",resId,resId,1);
            sqImpl.addJoin(join1);
            String[] typeId = {"LICENSETYPEID"};
            Join join2 = new Join("SoftwareLicenses","SoftwareLicenseTypes",typeId,typeId,1);
            sqImpl.addJoin(join2);
            String[] trackId = {"TRACKBYID"};
            Join trackj = new Join("SoftwareLicenseTypes","SoftwareComplianceTracking",trackId,trackId,1);
            sqImpl.addJoin(trackj);
            String[] licId = {"LICENSEID"};
            // SoftwareLicenses.RESOURCEID is matched to SoftwareInfo.LICENSEID.
            Join join3 = new Join("SoftwareLicenses","SoftwareInfo",resId,licId,1);
            sqImpl.addJoin(join3);
            String[] swInfo = {"SOFTWAREINFOID"};
            Join j2 = new Join("SoftwareInfo","SWUsageInfo",swInfo,swInfo,1);
            sqImpl.addJoin(j2);
            Join j = new Join("SWUsageInfo","SWUsageTypes",new String[]{"SOFTWAREUSAGETYPEID"},new String[]{"TYPEID"},1);
            sqImpl.addJoin(j);
           
            Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","ISFREELICENSE"),Boolean.FALSE,0);
            cri = cri.and(Column.getColumn("SoftwareLicenseTypes","INSTALLATIONTYPEID"),CommonAssetUtil.getInstance().getInstallationTypeId("Unlimited"),1);
            cri = cri.and(Column.getColumn("SoftwareComplianceTracking","TRACKBY"),"CAL",0);
            cri = cri.and(Column.getColumn("SWUsageTypes","TYPENAME"),"Rarely",0);
            // SoftwareList is joined only when a manufacturer filter is applied.
            if(swManufacturer != null && swManufacturer > 0) {
            	String[] swIds = {"SOFTWAREID"};
            	Join j3 = new Join("ComponentDefinitionSoftware","SoftwareList",swIds,swIds,1);
            	sqImpl.addJoin(j3);
            	cri = cri.and(Column.getColumn("SoftwareList","SWMANUFACTURERID"),swManufacturer,0);
            }
            sqImpl.setCriteria(cri);
            // Without a positive siteId, the query stays unfiltered only when access is
            // unrestricted and the user is not an SDAdmin on an MSP license. An MSP SDAdmin with
            // unrestricted access and no site reaches the else branch but matches neither inner
            // branch, so no site filter is added.
            if( (siteId == null || siteId <= 0) && (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && !( ServiceDeskUtil.getInstance().isMSPLicense()  && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ))  )
            {
            	// no site restriction applies
            }
            else
            {
            	if(siteId != null && siteId > 0) {
            		cri = cri.and(new Criteria(Column.getColumn("Resources","SITEID"), siteId,0));
                    // and() returns a combined criteria, so it is set on the query again;
                    // otherwise the criteria set above would be used alone.
                    sqImpl.setCriteria(cri);   
            	}  else if( ServiceDeskUtil.getInstance().isRestrictedAccess() ){
                   	ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
                }
            }
            Column c = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID");
            c = c.count();
            c.setColumnName("SOFTWAREINFOID");
            c.setColumnAlias("SOFTWAREINFOID");
            c.setTableAlias("SoftwareInfo");
            sqImpl.addSelectColumn(c);
            ArrayList list = new ArrayList(1);
            list.add(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            // This must run before getSelectSQL, because the SQL string is fixed at that point and
            // later changes to sqImpl do not reach it.
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sqImpl);
        	try
        	{
        		conn = DBUtilities.getInstance().getConnection("Rarely Used License Count");
        		stmt = conn.createStatement();
        		rs = stmt.executeQuery(sqlQuery);
        		// Grouping by SOFTWAREID yields one count per software, and the loop adds them up.
        		// Groups of 3 and 2 give 5; with no matching rows the total stays 0.
        		while(rs.next()){
        			rarelyUsedLicenses = rarelyUsedLicenses + rs.getLong(1);
        		}
        	}
        	finally
        	{
        		DBUtilities.closeQuietly(rs);
        		DBUtilities.closeQuietly(stmt);
        		DBUtilities.closeQuietly(conn);
        	}
        }
        catch(Exception e)
        {
            // Any failure is only printed, and the method returns the total gathered so far, which
            // may be 0.
            e.printStackTrace();
        }
		return rarelyUsedLicenses;
	}

	/**
	 * Builds the unused-license query on either the overall or the per-site compliance table. Both
	 * manufacturer and site filters are optional.
	 */
	private SelectQuery getSQLQueryForUnusedLicenses(Long swManufacturer,Long siteId)
			throws Exception {
		String tableName = "SWComplianceDetails";
		// A positive siteId, -2, restricted access, or an SDAdmin on an MSP license switches the
		// query to the per-site table.
		if ((siteId != null && (siteId > 0 || siteId == -2))
				|| ServiceDeskUtil.getInstance().isRestrictedAccess()
				|| (ServiceDeskUtil.getInstance().isMSPLicense()
						&& ServiceDeskUtil.getInstance().isUserContainsRole(
								"SDAdmin"))) {
			tableName = "SWComplianceBySite";
		}

        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        String purchasedColumn = "PURCHASED";
        // Per-site rows are aggregated per software: the maximum SWCOMPID and the summed
        // AVAILABLE, grouped by SOFTWAREID, which is the only plain column. In this table the
        // purchased count is held in TOTALSITELICENSES instead of PURCHASED.
        if(tableName.equals("SWComplianceBySite")){
        	Column column = Column.getColumn(tableName,"SWCOMPID").maximum();
  			column.setColumnName("SWCOMPID");
  			column.setColumnAlias("SWCOMPID");
  			column.setTableAlias("SWComplianceBySite");
  			sql.addSelectColumn(column);
  			
  			sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
  			
  			column = Column.getColumn(tableName,"AVAILABLE").summation();
  			column.setColumnName("AVAILABLE");
  			column.setColumnAlias("AVAILABLE");
  			column.setTableAlias(tableName);
			sql.addSelectColumn(column);
        
	    	purchasedColumn = "TOTALSITELICENSES";
	    	ArrayList group = new ArrayList(1);
	        group.add(Column.getColumn("SWComplianceBySite","SOFTWAREID"));
	        GroupByClause gbc = new GroupByClause(group);
	        sql.setGroupByClause(gbc);
        } else {
        	sql.addSelectColumn(Column.getColumn(tableName, "SOFTWAREID"));
        	sql.addSelectColumn(Column.getColumn(tableName, "AVAILABLE"));
        }
        
        String[] swId = { "SOFTWAREID" };
        Join swList = new Join(tableName, "SoftwareList", swId, swId,
                1);
        sql.addJoin(swList);

		Criteria cri = null;
		if (swManufacturer != null && swManufacturer > 0) {
			cri = new Criteria(Column.getColumn("SoftwareList",	"SWMANUFACTURERID"), swManufacturer, 0);
		}
		if (siteId != null && siteId > 0) {
			if (cri != null) {
				cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId, 0);
			} else {
				cri = new Criteria(Column.getColumn(tableName, "SITEID"),siteId, 0);
			}
		}else if (siteId != null && siteId == -2)
		{
			if (cri != null) {
				cri = cri.and(Column.getColumn(tableName, "SITEID"), siteId,0);
			} 
			else {
				cri = new Criteria(Column.getColumn(tableName, "SITEID"),siteId, 0);
			}
		} else if ( (ServiceDeskUtil.getInstance().isRestrictedAccess()) ) {
			// The table name is fixed here. This branch runs only when tableName is
			// SWComplianceBySite, since restricted access always selects that table above.
			Criteria siteRestrictedCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID");
			cri = SDPAPIUtil.mergeCriteria(cri, siteRestrictedCriteria);
		}
		// These conditions go into the WHERE clause, so in the per-site case they filter each site
		// row before AVAILABLE is summed.
		Criteria tmpCri = new Criteria(Column.getColumn(tableName,purchasedColumn), Column.getColumn(tableName,"INSTALLED"), 5);
		tmpCri = tmpCri.and(Column.getColumn(tableName,"AVAILABLE"), 0L,5);
		if (cri != null) {
			cri = cri.and(tmpCri);
		} else {
			cri = tmpCri;
		}
        sql.setCriteria(cri);
		return sql;
	}

	public Long getUnusedLicenseInformationByMfg(Long swManufacturer,Long siteId) throws Exception {
		// A siteId of -2 returns 0 before any query is built.
		if(null != siteId && siteId == -2){
			return 0L;
		}
		String tableName = "SWComplianceDetails";
		String purchasedColumn = "PURCHASED";
		// This table choice must match the one made in getSQLQueryForUnusedLicenses. If the two
		// differ, containsTable finds no rows and the method returns 0.
		if ((siteId != null && siteId > 0) || ServiceDeskUtil.getInstance().isRestrictedAccess() || (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
			tableName = "SWComplianceBySite";
			purchasedColumn = "TOTALSITELICENSES";
		}
		SelectQuery sql = getSQLQueryForUnusedLicenses(swManufacturer,siteId);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Long unusedLicenses = 0L;
		if(dObj.containsTable(tableName))
		{
			Row row = null;
			Long purchased = null;
			Long allocated = null;
			Long allocatedtodw = null;
			Long available = null;
			Iterator it = dObj.getRows(tableName);
			while(it.hasNext())
			{
				row=(Row)it.next();
				available = (Long)row.get("AVAILABLE");
				// Only positive AVAILABLE values add to the total. A null AVAILABLE throws
				// NullPointerException when unboxed for the comparison.
				if(available > 0){
					unusedLicenses = unusedLicenses + available;
				}
			}
		}
		return unusedLicenses;
	}

	/**
	 * Returns one SoftwareTypeDetails per software type, holding its software count under the
	 * current manufacturer and site scope.
	 */
	public ArrayList getSoftwareCountByType(Long swManufacturer,Long siteId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareType"));
		
		Range range = new Range(1, 0);
		sqImpl.setRange(range);
		
        String[] swTypeId = { "SOFTWARETYPEID" };
        Join slist = new Join("SoftwareType", "SoftwareList", swTypeId,
        		swTypeId, 1);
        sqImpl.addJoin(slist);
        
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE").maximum());

        String[] softwareId = { "SOFTWAREID" };
        Criteria criteria = null;
        if (swManufacturer != null && swManufacturer > 0) {
        	criteria = new Criteria(Column.getColumn("SoftwareList","SWMANUFACTURERID"), swManufacturer, 0);
    		sqImpl.setCriteria(criteria);
		} 
		if((siteId != null && siteId > 0) || (siteId != null && siteId == -2)|| (ServiceDeskUtil.getInstance().isRestrictedAccess()) ||(!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))  ) 
        {
        	Join j2 = new Join("SoftwareList", "SWComplianceBySite", softwareId,softwareId, 1);
	        sqImpl.addJoin(j2);
	        // A software can have one SWComplianceBySite row per site, so the distinct count
	        // counts it once. For example, one software present in three sites adds 1, not 3.
	        sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID").distinct().count());
	        if(siteId != null && (siteId > 0 || siteId == -2))
	        {
	        	Long tempSiteId=siteId;
	        	// For -2 the SITEID criterion is built with a null value instead of a site id.
	        	if(siteId == -2){
	        		tempSiteId=null;
	        	}
	        	if(criteria != null){
	        		criteria = criteria.and(Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,0);
	        	}
	        	else {
	        		criteria = new Criteria(Column.getColumn("SWComplianceBySite","SITEID"), tempSiteId,0);
	        	}
	        	sqImpl.setCriteria(criteria);  
	        }else if( ServiceDeskUtil.getInstance().isRestrictedAccess() ){
	        	ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(),"SWComplianceBySite");
	        }
        } else {
        	Join j2 = new Join("SoftwareList", "SWComplianceDetails", softwareId,softwareId, 1);
	        sqImpl.addJoin(j2);
	        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID").count());
        }
		// This is the same condition that chose the join above, so these criteria always name the
		// table that was actually joined.
		if((siteId != null && siteId > 0) || (siteId != null && siteId == -2)|| (ServiceDeskUtil.getInstance().isRestrictedAccess()) ||(!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))  )
		{
			// The criteria are read back from the query rather than from the local variable, so
			// whatever earlier steps placed on the query is kept and ANDed with the conditions
			// below.
			Criteria tmpCri = sqImpl.getCriteria();
			Criteria customCri = new Criteria(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), 0L,5);
			customCri = customCri.or(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, 5);
			customCri = customCri.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), -1L, 0);
			if(tmpCri != null){
				tmpCri = tmpCri.and(customCri);
			} else {
				tmpCri = customCri;
			}
			sqImpl.setCriteria(tmpCri);
    	} else {
    		Criteria tmpCri = sqImpl.getCriteria();
			Criteria customCri = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L,5);
			customCri = customCri.or(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, 5);
			customCri = customCri.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, 0);
			if(tmpCri != null){
				tmpCri = tmpCri.and(customCri);
			} else {
				tmpCri = customCri;
			}
			sqImpl.setCriteria(tmpCri);
    	}
		
		ArrayList group = new ArrayList(1);
        group.add(Column.getColumn("SoftwareType","SOFTWARETYPEID"));
        GroupByClause gbc = new GroupByClause(group);
        sqImpl.setGroupByClause(gbc);

        Connection conn = null; 
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
		// This must come before getSelectSQL below, because changes made after the SQL string is
		// built are not reflected in it.
		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		try {
			conn = DBUtilities.getInstance().getConnection("Software Count By Type");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
			SoftwareTypeDetails std = null;
			while (rs.next()) {
				std = new SoftwareTypeDetails();
				// Columns are read by position (type id, maximum type name, count) in the order
				// the select columns were added. Reordering those additions breaks this mapping.
				std.softwareTypeId = rs.getLong(1);
				std.softwareType = rs.getString(2);
				std.count = rs.getLong(3);
				list.add(std);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return list;
	}
	
	/**
	 * Counts license agreements for one software into expired, expirein7 and expirein30, each
	 * starting at 0. A null or non-positive softwareId counts them across all software.
	 */
	public Hashtable getLicenseAgreementExpiryBySoftware(Long softwareId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		
		String[] agreementId = {"AGREEMENTID"};
		Join association = new Join("LicenseAgreement","LAAssociation",agreementId, agreementId, 1);
		sql.addJoin(association);
		
		String[] licenseId = {"LICENSEID"};
		String[] resourceId = {"RESOURCEID"};
		// LAAssociation.LICENSEID is matched to SoftwareLicenses.RESOURCEID, even though the
		// column names differ.
		Join license = new Join("LAAssociation","SoftwareLicenses",licenseId,resourceId,1);
		sql.addJoin(license);
		
		Join resource = new Join("SoftwareLicenses","Resources",resourceId,resourceId,1);
		sql.addJoin(resource);
		
		String[] componentId = {"COMPONENTID"};
		Join software = new Join("Resources","ComponentDefinitionSoftware",componentId,componentId,1);
		sql.addJoin(software);
		Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), null,1);
		if(softwareId != null && softwareId > 0){
			cri = cri.and(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,0);
		}
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		Long expired = 0L;
		Long expireInNext7 = 0L;
		Long expireInNext30 = 0L;
		if (dObject.containsTable("LicenseAgreement")){
			Row agree = null;
			Double days = null;
			Iterator it = dObject.getRows("LicenseAgreement");
			while(it.hasNext()) {
				agree = (Row)it.next();
				if(agree.get("EXPIRYDATE") != null){
					// EXPIRYDATE is in epoch milliseconds, and the difference from now becomes
					// fractional days. For example, 36 hours ahead gives 1.5.
					days = new Double((((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())/(1000d*60*60*24));
					if(days <= 0){
						expired++;
					}
					// The 7-day and 30-day buckets overlap: an agreement 5 days from expiry counts
					// in both. One already past counts only as expired.
					if(days > 0 && days <= 7){
						expireInNext7++;
					}
					if(days > 0 && days <= 30){
						expireInNext30++;
					}
				}
			}
		}
		Hashtable hash = new Hashtable();
		hash.put("expired",expired);
		hash.put("expirein7",expireInNext7);
		hash.put("expirein30",expireInNext30);
		return hash;
	}
	
    /**
     * Same counting as getLicenseAgreementExpiryBySoftware, filtered by the agreement's own
     * SWMANUFACTURERID with no joins.
     */
    public Hashtable getLicenseAgreementExpiryInformation(Long swManufacturer) throws Exception{
    	SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
    	sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID"));
    	sqImpl.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
    	Criteria cri = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), null,1);
    	if(swManufacturer != null && swManufacturer > 0){
    		cri = cri.and(Column.getColumn("LicenseAgreement", "SWMANUFACTURERID"),swManufacturer,0);
    	}
    	sqImpl.setCriteria(cri);
    	DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
    	Long expired = 0L;
    	Long expireInNext7 = 0L;
    	Long expireInNext30 = 0L;
    	if (dObject.containsTable("LicenseAgreement")){
    		Row agree = null;
    		Double days = null;
    		Iterator it = dObject.getRows("LicenseAgreement");
    		while(it.hasNext()) {
    			agree = (Row)it.next();
    			if(agree.get("EXPIRYDATE") != null){
    				days = new Double((((Long)agree.get("EXPIRYDATE")).longValue() - System.currentTimeMillis())/(1000d*60*60*24));
    				if(days <= 0){
    					expired++;
    				}
    				if(days > 0 && days <= 7){
    					expireInNext7++;
    				}
    				if(days > 0 && days <= 30){
    					expireInNext30++;
    				}
    			}
    		}
    	}
    	Hashtable hash = new Hashtable();
    	hash.put("expired",expired);
    	hash.put("expirein7",expireInNext7);
    	hash.put("expirein30",expireInNext30);
    	return hash;
    }	
    
    /**
     * These overloads delegate with pkValue set to null and fetchCost set to false when not given.
     */
    public HashMap getPurchasedLicensesCount(Long site,Long softwareManufacturer , boolean fetchCost) throws Exception{
    	return getPurchasedLicensesCount(site, softwareManufacturer,null,fetchCost);
    }
    
    public HashMap getPurchasedLicensesCount(Long site,Long softwareManufacturer) throws Exception{
    	return getPurchasedLicensesCount(site, softwareManufacturer,null,false);
    }
    
    public HashMap getPurchasedLicensesCount(Long site,Long softwareManufacturer, ArrayList pkValue) throws Exception{
    	return getPurchasedLicensesCount(site, softwareManufacturer,pkValue,false);
    }
    
}
