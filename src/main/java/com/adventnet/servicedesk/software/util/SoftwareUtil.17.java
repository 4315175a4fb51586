package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {

    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

    /**
     * Returns -1 when the software has unlimited licenses, either recorded in SWComplianceDetails
     * or as a license with a null or -1 installation count. Otherwise returns purchased minus
     * allocated summed over its non-CAL licenses that are not disposed, or 0 when there are none.
     */
    private Long getOrganizationLicenseCount(Long softwareId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
        // A PURCHASED of -1 marks unlimited licenses, so the per-license sum is skipped.
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, 0);
        sql.setCriteria(criteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SWComplianceDetails")) {
            return -1L;
        }
        sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] componentId = {"COMPONENTID"};
        Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, 1);
        sql.addJoin(resources);
        String[] resourceId = {"RESOURCEID"};
        Join softwareLicenses = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, 1);
        sql.addJoin(softwareLicenses);
        String[] licenseTypeId = {"LICENSETYPEID"};
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, 1);
        sql.addJoin(licenseType);
        String[] trackById = {"TRACKBYID"};
        Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
        sql.addJoin(trackBy);
        Join organizationLicense = new Join("SoftwareLicenses", "OrganizationLicenses", resourceId, resourceId, 2);
        sql.addJoin(organizationLicense);
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        cri = cri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", 1);
        cri = cri.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        sql.setCriteria(cri);
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("SoftwareLicenses")) {
            Row row = null;
            Long purchased = 0L;
            Long allocated = 0L;
            Long available = 0L;
            for (Iterator it = dObj.getRows("SoftwareLicenses"); it.hasNext();) {
                row = (Row) it.next();
                purchased = (Long) row.get("INSTALLATIONSCOUNT");
                allocated = (Long) row.get("ALLOCATED");
                // One unlimited license makes the whole total unlimited, so the loop stops here.
                if((purchased == null) || purchased == -1L) {
                    return -1L;
                } else {
                    // Licenses of 10 with 4 allocated and 5 with 5 allocated give 6.
                    available = available + (purchased - allocated);
                }
            }
            return available;
        }
        return 0L;
    }

    /**
     * Base query for non-disposed licenses of one software. It is narrowed to siteId by
     * updateSiteCriteriaForSoftware and then passed through
     * updateCriteriaToIgnoreDowngradedLicenses.
     */
    private SelectQuery getSelectQueryForLicenseSummary(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
        String[] licTypeId = {"LICENSETYPEID"};
        Join licenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licTypeId, licTypeId, 1);
        sql.addJoin(licenseType);
        String[] resId = {"RESOURCEID"};
        Join resJoin = new Join("SoftwareLicenses", "Resources", resId, resId, 1);
        sql.addJoin(resJoin);
        String[] compId = {"COMPONENTID"};
        Join component = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
        sql.addJoin(component);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
        criteria = criteria.and(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), 1);
        sql.setCriteria(criteria);
        updateSiteCriteriaForSoftware(sql, siteId);
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        return sql;
    }

    private SelectQuery getLicensesByTypeSQL(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = getSelectQueryForLicenseSummary(softwareId, siteId);
        // For software without a site (-2), only licenses tracked by Workstation or User are
        // counted.
        if (siteId != null && siteId == -2L){
            String[] trackById = {"TRACKBYID"};
            Join trackBy = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, 1);
            sql.addJoin(trackBy);
            Criteria criteria = sql.getCriteria();
            criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), new String[]{"Workstation","User"} , 8);
            sql.setCriteria(criteria);
        }
        // Grouping is by license type, so every other column is wrapped in MAX and the
        // installation counts are summed.
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "RESOURCEID")));
        Column column = Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT").summation();
        // The sum keeps the INSTALLATIONSCOUNT name and the SoftwareLicenses alias, so grouped
        // rows read like plain license rows.
        column.setColumnName("INSTALLATIONSCOUNT");
        column.setColumnAlias("INSTALLATIONSCOUNT");
        column.setTableAlias("SoftwareLicenses");
        sql.addSelectColumn(column);
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenses", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPE")));
        sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("SoftwareLicenseTypes", "TRACKBYID")));
        List list = new ArrayList(1);
        list.add(Column.getColumn("SoftwareLicenses", "LICENSETYPEID"));
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        return sql;
    }

    /**
     * Lists the per-site compliance rows of one software, each with its difference. filterBy
     * "violatedsites" selects type 2 rows.
     */
    public ArrayList getSiteBasedCompliance(Long softwareId, String filterBy) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SITEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        String[] siteId = {"SITEID"};
        Join siteDef = new Join("SWComplianceBySite", "SiteDefinition", siteId, siteId, 1);
        sql.addJoin(siteDef);
        String[] orgId = {"ORG_ID"};
        Join org = new Join("SiteDefinition", "SDOrganization", siteId, orgId, 1);
        sql.addJoin(org);
        
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        // Any other filterBy, including null, selects compliance type 3.
        if("violatedsites".equals(filterBy)) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 2L, 0);
        } else {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 3L, 0);
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = SDPAPIUtil.mergeCriteria(cri, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        }
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        ArrayList swComplianceDetails = new ArrayList();
        if (dObj.containsTable("SWComplianceBySite")) {
            Row row = null;
            long available = 0;
            for (Iterator it = dObj.getRows("SWComplianceBySite"); it.hasNext();) {
                row = (Row) it.next();
                SiteBasedCompliance obj = new SiteBasedCompliance();
                obj.siteId = (Long) row.get("SITEID");
                if (obj.siteId != null){
                    // The site name comes from the SDOrganization rows fetched by the join,
                    // matched on ORG_ID equal to this row's SITEID.
                    obj.siteName = (String) dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Long) row.get("SITEID"), 0)).get("NAME");
                } else {
                    // -2 marks compliance rows without a site. The two count helpers below turn it
                    // back into null for their SITEID match.
                    obj.siteId = -2L;
                    obj.siteName =  "Not associated to any site";
                }
                obj.purchased = (Long) row.get("TOTALSITELICENSES");
                obj.installed = (Long) row.get("INSTALLED");
                obj.allocated = (Long) row.get("ALLOCATED");
                //organization license allocated agent count is needed to calculate overallocated and under licensed software
                obj.orglicensesallocatedcount = getAllocatedOrganizationLicenseCount(obj.siteId, (Long) row.get("SOFTWAREID"));
                obj.allocatedDowngradeLicenseCount = getAllocatedDowngradeLicenseCount(obj.siteId, (Long) row.get("SOFTWAREID"));
                // difference stays unset when TOTALSITELICENSES is null.
                if (obj.purchased != null) {
                    if("violatedsites".equals(filterBy)) {
                        // For violated sites the difference is allocated minus installed, so 3
                        // allocated against 5 installed gives -2.
                        available = obj.allocated  - obj.installed;
                        obj.difference = available;
                    } else {
                        // Open license count for the site: purchased minus licenses in use, with
                        // installations allocated through organization licenses and through
                        // downgrade licenses taken back out. For example, purchased 10, allocated
                        // 8, allocated to downgrade software 2, organization 3 and downgrade 1
                        // gives 10 - (8 + 2 - 3 - 1) = 4.
                        available = obj.purchased - (obj.allocated + (Long) row.get("ALLOCATEDTODOWNGRADESW") - obj.orglicensesallocatedcount - obj.allocatedDowngradeLicenseCount);
                        obj.difference = available;
                    }
                }
                swComplianceDetails.add(obj);
            }
        }
        return swComplianceDetails;
    }
    
    private Integer getAllocatedDowngradeLicenseCount(Long siteId, Long softwareId) throws Exception{
        Integer allocatedCount = 0;
        // -2 stands for software not associated to any site
        siteId = siteId != null && siteId == -2L ? null : siteId;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            // COUNT of matching installations, aliased back to SOFTWAREINFOID so the single result
            // row is read under that name.
            Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            String[] resId = {"RESOURCEID"};
            Join swLicense = new Join("SoftwareInfo", "SoftwareLicenses", new String[]{"LICENSEID"}, resId, 2);
            query.addJoin(swLicense);
            
            Join resource = new Join("SoftwareInfo", "Resources", new String[]{"WORKSTATIONID"}, resId, 1);
            query.addJoin(resource);
            
            Criteria criteria =new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,0);
            // Only installations linked to a license, not part of a suite, on the given site, and
            // whose license is a downgrade license.
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null , 1);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false , 0);
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId , 0);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), true , 0);
            query.setCriteria(criteria);
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if(dObject.containsTable("SoftwareInfo")){
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }catch(Exception exp){
            logger.log(Level.INFO, "Error while fetching org license allocated workstation count : {0}", new Object [] {exp.getMessage()});
        }
        return allocatedCount;
    }
    
    private Integer getAllocatedOrganizationLicenseCount(Long siteId, Long softwareId) throws Exception{
        Integer allocatedCount = 0;
        // -2 stands for software not associated to any site
        siteId = siteId != null && siteId == -2L ? null : siteId;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
            Column columnObj = Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count();
            columnObj.setColumnName("SOFTWAREINFOID");
            columnObj.setColumnAlias("SOFTWAREINFOID");
            columnObj.setTableAlias("SoftwareInfo");
            query.addSelectColumn(columnObj);
            Criteria criteria =new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId,0);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null , 1);
            criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false , 0);
            criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId , 0);
            // Counts installations linked through an organization license whose software license
            // is not a downgrade license. Downgrade licenses are counted by
            // getAllocatedDowngradeLicenseCount instead.
            criteria = criteria.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null , 1);
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), true , 1);
            // Criteria and joins are both set before the query runs, so their order here does not
            // change the result.
            query.setCriteria(criteria);
            String[] resId = {"RESOURCEID"};
            Join orgLicense = new Join("SoftwareInfo", "OrganizationLicenses", new String[]{"LICENSEID"}, resId, 2);
            query.addJoin(orgLicense);
            Join swLicense = new Join("OrganizationLicenses", "SoftwareLicenses", resId, resId, 2);
            query.addJoin(swLicense);
            Join resourceJoin = new Join("SoftwareInfo", "Resources",new String[]{"WORKSTATIONID"}, new String [] {"RESOURCEID"}, 1);
            query.addJoin(resourceJoin);
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if(dObject.containsTable("SoftwareInfo")){
                allocatedCount = (Integer)dObject.getFirstRow("SoftwareInfo").get("SOFTWAREINFOID");
            }
        }catch(Exception exp){
            // Any failure is logged and the count falls back to 0.
            logger.log(Level.INFO, "Error while fetching org license allocated workstation count : {0}", new Object [] {exp.getMessage()});
        }
        return allocatedCount;
    }

    public HashMap getSiteBasedCompliance(Long softwareId) throws Exception{
        // -1 stands for all sites in the overload below.
        return getSiteBasedCompliance(softwareId, Long.valueOf(-1L));
    }
    
    /**
     * Counts the sites of one software that are under-licensed (type 2) and over-licensed (type
     * 3).
     */
    public HashMap getSiteBasedCompliance(Long softwareId, Long siteId) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        // A siteId above 0 selects one site and -2 selects rows with no site. Null, -1 or any
        // other value leaves the site unfiltered.
        if(siteId != null && siteId > 0) {
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
        } else if(siteId != null && siteId == -2){
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);//Criteria is constructed to display the software which has not associated to site
        }
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = SDPAPIUtil.mergeCriteria(cri, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        }
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        int underLicensed = 0;
        int overLicensed = 0;
        if (dObj.containsTable("SWComplianceBySite")) {
            Long purchased = 0L;
            // Organization wide unlimited licenses are checked for no site, and for all sites unless an MSP admin is viewing
            if(siteId == null || (siteId == -1L && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
                cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, 0);
                if(DataAccessUtil.getInstance().get("SWComplianceDetails", cri).containsTable("SWComplianceDetails")) {
                    purchased = -1L;
                }
            }
            // When an unlimited organization license exists, both counts stay 0 and the map below
            // gets the compliant entry 1 -> 1.
            if(purchased != -1L) {
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 2L, 0);
                // These criteria filter the rows already held in dObj. The SOFTWAREID condition
                // repeats the fetch filter, and the type id picks the rows counted as
                // under-licensed.
                for (Iterator it = dObj.getRows("SWComplianceBySite", cri); it.hasNext();) {
                    it.next();
                    underLicensed++;
                }
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), 3L, 0);
                for (Iterator it = dObj.getRows("SWComplianceBySite", cri); it.hasNext();) {
                    it.next();
                    overLicensed++;
                }
            }
           
        }
        // Keys are Long 2 and 3, plus 1 only when both counts are 0, so callers must look them up
        // with Long keys. Values for 2 and 3 are Integer, while the value for 1 is a Long.
        // Insertion order keeps 2 and 3 first.
        HashMap data = new LinkedHashMap(2);
        data.put(2L,underLicensed);
        data.put(3L, overLicensed);
        if(underLicensed == 0 && overLicensed == 0){
            data.put(1L, 1L);
        }
        return data;
    }
    

}
