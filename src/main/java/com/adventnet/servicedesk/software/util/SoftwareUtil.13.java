package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SoftwareUtil extends Repository {

    /**
     * To get the current CAL details for the given software Id
     * 
     * @param : softwareId The software whose current CAL details is calculated
     * @param : selectedSiteId Details will be returned only in the selected site
     * @param : licenseId The particular license whose details has to be calculated
     * @return : the calculated CAL details in a properties object: purchased and installed CAL counts, the license
     *         option (ex : Per Processor), the component id and the manufacturer id
     */
    public Properties getCALInformation(Long softwareId, Long selectedSiteId, Long licenseId) throws Exception {
        Properties prop = new Properties();

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

        String[] base = { "COMPONENTID" };
        String[] refer = { "COMPONENTID" };
        Join j0 = new Join("ComponentDefinitionSoftware", "Resources", base, refer, Join.LEFT_JOIN);
        sqImpl.addJoin(j0);

        String[] resId = { "RESOURCEID" };
        Join j_swLicense = new Join("Resources", "SoftwareLicenses", resId, resId, Join.LEFT_JOIN);
        sqImpl.addJoin(j_swLicense);

        String[] licenseTypeId = { "LICENSETYPEID" };
        Join swLicenseType = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
        sqImpl.addJoin(swLicenseType);

        String[] trackId = { "TRACKBYID" };
        Join swLicenseTrack = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, Join.LEFT_JOIN);
        sqImpl.addJoin(swLicenseTrack);

        String[] licId = { "LICENSEID" };
        Join cal = new Join("SoftwareLicenses", "ClientAccessLicense", resId, licId, Join.LEFT_JOIN);
        sqImpl.addJoin(cal);

        String[] swLicOptions = { "LICENSEOPTIONID" };
        Join swlicop = new Join("SoftwareLicenses", "SoftwareLicenseOptions", swLicOptions, swLicOptions, Join.LEFT_JOIN);
        sqImpl.addJoin(swlicop);

        Join organ = new Join("SoftwareLicenses", "OrganizationLicenses", resId, resId, Join.LEFT_JOIN);
        sqImpl.addJoin(organ);

        String[] swIds = { "SOFTWAREID" };
        Join slist = new Join("ComponentDefinitionSoftware", "SoftwareList", swIds, swIds, Join.LEFT_JOIN);
        sqImpl.addJoin(slist);

        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
        QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.EQUAL);

        if (licenseId != null) {
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
        }

        // site based filter
        sqImpl.setCriteria(criteria);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            // With restricted access, rows are first limited to the current user's sites, and then
            // further to the selected site if one is given.
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            if (selectedSiteId != null && selectedSiteId > 0L) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = sqImpl.getCriteria();
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                sqImpl.setCriteria(criteria);
            }
        } else {
            if (selectedSiteId != null && selectedSiteId > 0L) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
            } else if (selectedSiteId != null && selectedSiteId == -2L) {
                criteria = sqImpl.getCriteria();
                criteria = criteria.and(Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL);
                sqImpl.setCriteria(criteria);
            }
        }
        criteria = sqImpl.getCriteria();
        Criteria swcri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId,
        QueryConstants.EQUAL);
        if (licenseId != null) {
            swcri = swcri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), licenseId, QueryConstants.EQUAL);
        } else {
            swcri = swcri.and(Column.getColumn("OrganizationLicenses", "RESOURCEID"), null, QueryConstants.NOT_EQUAL);
        }
        swcri = swcri.and(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.EQUAL);
        // The OR makes organization-wide licenses match even when they fall outside the site
        // filter built above. Without a license id, the second branch needs an
        // OrganizationLicenses row; with one, it matches that license regardless of site.
        criteria = criteria.or(swcri);
        sqImpl.setCriteria(criteria);
        List list = new ArrayList(3);

        list.add(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
        // Grouping by license option only when no license is given yields one row per option and
        // CAL license. With a license id, all rows of that license collapse per CAL license.
        if (licenseId == null) {
            list.add(Column.getColumn("SoftwareLicenses", "LICENSEOPTIONID"));
        }
        list.add(Column.getColumn("ClientAccessLicense", "LICENSEID"));

        GroupByClause gbc = new GroupByClause(list);
        sqImpl.setGroupByClause(gbc);

        Column cc = Column.getColumn("SoftwareLicenses", "RESOURCEID");
        cc = cc.maximum();
        // Each aggregate gets its original column name, alias and table alias so the DataObject
        // files the result under the real table and column. The reads below use
        // dObject.getRows("ClientAccessLicense") and row.get("NOOFCAL"), and rely on those names.
        cc.setColumnName("RESOURCEID");
        cc.setColumnAlias("RESOURCEID");
        cc.setTableAlias("SoftwareLicenses");
        sqImpl.addSelectColumn(cc);

        cc = Column.getColumn("SoftwareLicenseOptions", "LICENSEOPTIONID");
        cc = cc.maximum();
        cc.setColumnName("LICENSEOPTIONID");
        cc.setColumnAlias("LICENSEOPTIONID");
        cc.setTableAlias("SoftwareLicenseOptions");
        sqImpl.addSelectColumn(cc);

        Column c = Column.getColumn("ClientAccessLicense", "NOOFCAL");
        c = c.summation();
        c.setColumnName("NOOFCAL");
        c.setColumnAlias("NOOFCAL");
        c.setTableAlias("ClientAccessLicense");
        sqImpl.addSelectColumn(c);
        c = Column.getColumn("ClientAccessLicense", "LICENSEID");
        c = c.maximum();
        c.setColumnName("LICENSEID");
        c.setColumnAlias("LICENSEID");
        c.setTableAlias("ClientAccessLicense");
        sqImpl.addSelectColumn(c);
        c = new Column("SoftwareLicenseOptions", "OPTIONNAME").maximum();
        c.setColumnAlias("OPTIONNAME");
        c.setTableAlias("SoftwareLicenseOptions");
        c.setColumnName("OPTIONNAME");
        sqImpl.addSelectColumn(c);

        c = new Column("ComponentDefinitionSoftware", "COMPONENTID").maximum();
        c.setColumnAlias("COMPONENTID");
        c.setTableAlias("ComponentDefinitionSoftware");
        c.setColumnName("COMPONENTID");
        sqImpl.addSelectColumn(c);

        c = new Column("SoftwareList", "SOFTWAREID").maximum();
        c.setColumnName("SOFTWAREID");
        c.setColumnAlias("SOFTWAREID");
        c.setTableAlias("SoftwareList");
        sqImpl.addSelectColumn(c);
        c = new Column("SoftwareList", "SWMANUFACTURERID").maximum();
        c.setColumnName("SWMANUFACTURERID");
        c.setColumnAlias("SWMANUFACTURERID");
        c.setTableAlias("SoftwareList");
        sqImpl.addSelectColumn(c);

        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        Row row = null;
        ArrayList licIds = new ArrayList();
        if (dObject.containsTable("ClientAccessLicense")) {
            Long purchasedCAL = new Long(0);
            Iterator it = dObject.getRows("ClientAccessLicense");
            while (it.hasNext()) {
                row = (Row) it.next();
                licIds.add(row.get("LICENSEID"));
                // A CAL license with no NOOFCAL counts as one seat. For example, grouped rows with
                // 10, null and 5 give PURCHASEDCAL 16.
                if (row != null && row.get("NOOFCAL") != null) {
                    purchasedCAL = purchasedCAL + (Long) row.get("NOOFCAL");
                } else {
                    purchasedCAL++;
                }
            }
            // PURCHASEDCAL is set only when ClientAccessLicense rows came back, so callers must
            // allow for it being absent. INSTALLEDCAL, ISPERPROCESSOR and the other flags follow
            // different rules.
            prop.put("PURCHASEDCAL", purchasedCAL);
        }
        // Defaults to false, and stays false when no license option rows are returned.
        prop.put("ISPERPROCESSOR", Boolean.FALSE);

        if (dObject.containsTable("SoftwareLicenseOptions")) {
            row = dObject.getFirstRow("SoftwareLicenseOptions");
            if (row != null && row.get("OPTIONNAME") != null) {
                prop.put("LICENSEOPTIONID", row.get("LICENSEOPTIONID"));
                prop.put("LICENSEOPTION", row.get("OPTIONNAME"));
                // ISPERPROCESSOR becomes true if any returned license option is named "Per
                // Processor", not only the first row.
                Criteria tempCri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "OPTIONNAME"), "Per Processor",
                QueryConstants.EQUAL);
                if (dObject.getRow("SoftwareLicenseOptions", tempCri) != null) {
                    prop.put("ISPERPROCESSOR", Boolean.TRUE);
                }
            } else {
                // "-" marks licenses whose first option row has no name. LICENSEOPTIONID is then
                // left unset.
                prop.put("LICENSEOPTION", "-");
            }
        }
        if (dObject.containsTable("ComponentDefinitionSoftware")) {
            row = dObject.getFirstRow("ComponentDefinitionSoftware");
            if (row != null && row.get("COMPONENTID") != null) {
                prop.put("COMPONENTID", row.get("COMPONENTID"));
            } else {
                // A missing component id is reported as 0 rather than left out.
                prop.put("COMPONENTID", new Long(0));
            }
        }
        if (dObject.containsTable("SoftwareList")) {
            row = dObject.getFirstRow("SoftwareList");
            if (row != null) {
                prop.put("SWMANUFACTURERID", row.get("SWMANUFACTURERID"));
            }
        }

        Integer installedCount = new Integer(0);
        // The usage count runs only when at least one license id was collected, so an IN query
        // with an empty list is never issued. With none, INSTALLEDCAL stays 0.
        if (licIds.size() > 0) {
            // we shud find the no.of installations
            sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
            c = Column.getColumn("CALUsageInfo", "USAGEINFOID");
            // This counts usage rows across all collected licenses. Reading the count back under
            // the USAGEINFOID name depends on the alias set just below.
            c = c.count();
            c.setColumnName("USAGEINFOID");
            c.setColumnAlias("USAGEINFOID");
            c.setTableAlias("CALUsageInfo");
            sqImpl.addSelectColumn(c);

            criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licIds.toArray(), QueryConstants.IN);
            sqImpl.setCriteria(criteria);
            dObject = DataAccessUtil.getInstance().get(sqImpl);
            if (dObject.containsTable("CALUsageInfo")) {
                row = dObject.getFirstRow("CALUsageInfo");
                if (row != null && row.get("USAGEINFOID") != null) {
                    installedCount = (Integer) row.get("USAGEINFOID");
                }
            }

        }
        prop.put("INSTALLEDCAL", installedCount);
        return prop;

    }

    // get the SQ for Software
    public SelectQuery getSoftwareSelectQuery(Long swTypeId, String searchString, Long swComplianceType, Long site, Long swManufacturer) throws Exception {
        Table tb = Table.getTable("SoftwareList");
        SelectQuery sqImpl = new SelectQueryImpl(tb);

        // Returns rows 1 to 25 only. Callers needing other pages must reset the range.
        Range range = new Range(1, 25);
        sqImpl.setRange(range);

        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME", "Manufacturer"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE", "Type"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY", "Category"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE", "ComplianceType"));

        String[] baseTableColumns = null;
        // Per-site compliance figures (SWComplianceBySite) are used when a site other than -1 is
        // given or access is restricted. Otherwise the overall SWComplianceDetails figures are
        // used. Both branches expose the same column aliases, so callers read Purchased, Installed
        // and so on the same way.
        if ((site != null && (site != null && site != -1)) || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            String[] softwareId = { "SOFTWAREID" };
            Join j8 = new Join("SoftwareList", "SWComplianceBySite", softwareId, softwareId, Join.LEFT_JOIN);
            sqImpl.addJoin(j8);

            baseTableColumns = new String[] { "SWCOMPLIANCETYPEID" };
            Join j6 = new Join("SWComplianceBySite", "SWComplianceType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);

            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES", "Purchased"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "INSTALLED", "Installed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATED", "Allocated"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE", "Available"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED", "FrequentlyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED", "OccasionallyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "RARELYUSED", "RarelyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));
        } else {
            String[] softwareId = { "SOFTWAREID" };
            Join j8 = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, Join.LEFT_JOIN);
            sqImpl.addJoin(j8);

            baseTableColumns = new String[] { "SWCOMPLIANCETYPEID" };
            Join j6 = new Join("SWComplianceDetails", "SWComplianceType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);

            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED", "Purchased"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "INSTALLED", "Installed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATED", "Allocated"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE", "Available"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED", "FrequentlyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED", "OccasionallyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "RARELYUSED", "RarelyUsed"));
            sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW", "AllocatedToOtherSW"));
        }

        baseTableColumns = new String[] { "SOFTWARETYPEID" };
        // Sorted by software name, ascending.
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"), true));

        Join j2 = new Join("SoftwareList", "SoftwareType", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);

        baseTableColumns = new String[] { "SOFTWARECATEGORYID" };
        Join j4 = new Join("SoftwareList", "SoftwareCategory", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(j4);

        String[] mfgId = { "SWMANUFACTURERID" };
        Join j7 = new Join("SoftwareList", "SoftwareManufacturer", mfgId, mfgId, Join.LEFT_JOIN);
        sqImpl.addJoin(j7);

        Criteria criteria = null;

        if (swTypeId != null) {
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), swTypeId, QueryConstants.EQUAL);
        }
        if (searchString != null) {
            // The name is matched anywhere in SOFTWARENAME, using "*" wildcards on both sides.
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), "*" + searchString + "*", QueryConstants.LIKE, false);
        }

        if (swManufacturer != null && swManufacturer > 0L) {
            if (criteria != null) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, QueryConstants.EQUAL);
            }
        }
        // Restricted users see only rows for sites they are mapped to. This relies on
        // SWComplianceBySite having been joined, which the restricted-access check above
        // guarantees.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            Criteria siteRestrictedCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID");
            criteria = SDPAPIUtil.mergeCriteria(criteria, siteRestrictedCriteria);
        }
        // Only a positive site id filters by site. Other negative values still use the per-site
        // table from the join choice above but add no SITEID condition.
        if (site != null && site > 0L) {
            if (criteria != null) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), site, QueryConstants.EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, QueryConstants.EQUAL);
            }
            // The compliance type filter must target whichever compliance table was joined above.
            // Here that is SWComplianceBySite; in the last branch it is SWComplianceDetails.
            if (swComplianceType != null) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), swComplianceType, QueryConstants.EQUAL);
            }
        } else if ((ServiceDeskUtil.getInstance().isRestrictedAccess()) && (swComplianceType != null)) {
            criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID"), swComplianceType, QueryConstants.EQUAL);
        } else if (swComplianceType != null) {
            Criteria complianceCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"), swComplianceType, QueryConstants.EQUAL);
            criteria = criteria != null ? criteria.and(complianceCriteria) : complianceCriteria;
        }
        sqImpl.setCriteria(criteria);

        return sqImpl;
    }

    /**
     * Adds a manufacturer filter to the base agreement query. mfgId must be a decimal number
     * string, otherwise new Long throws NumberFormatException. A null mfgId returns the base query
     * unchanged.
     */
    public SelectQuery getAllAgreements(Long softwareId, Long expirein, String mfgId) throws Exception {
        SelectQuery agreementQuery = getAllAgreements(softwareId, expirein);
        if (mfgId != null) {
            Criteria agreementCriteria = agreementQuery.getCriteria();
            // The base query may carry no criteria, so the manufacturer condition either starts a
            // new criteria or is ANDed onto the existing one.
            if (agreementCriteria == null) {
                agreementCriteria = new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), QueryConstants.EQUAL);
            } else {
                agreementCriteria = agreementCriteria.and(new Criteria(new Column("LicenseAgreement", "SWMANUFACTURERID"), new Long(mfgId), QueryConstants.EQUAL));
            }
            agreementQuery.setCriteria(agreementCriteria);
        }
        return agreementQuery;
    }

    /**
     * Returns software categories as id/name pairs sorted by name, with the id as a string. The
     * list is cached under "SWCategoryList" against the SoftwareCategory table.
     */
    public ArrayList getAllSWCategory() throws Exception {
        ArrayList list = new ArrayList();
        List tableNames = new ArrayList();
        tableNames.add("SoftwareCategory");
        list = (ArrayList) CacheManager.getCacheRepository().getFromCache("SWCategoryList", tableNames, true);
        if (list != null) {
            return list;
        }
        list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareCategory"));
        sql.addSelectColumn(Column.getColumn("SoftwareCategory", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"), true));
        DataObject swCategoryDo = DataAccessUtil.getInstance().get(sql);
        if (swCategoryDo.containsTable("SoftwareCategory")) {
            Iterator it = swCategoryDo.getRows("SoftwareCategory");
            while (it.hasNext()) {
                CommonListForm clf = new CommonListForm();
                Row swCategoryRow = (Row) it.next();
                Long swCategoryId = (Long) swCategoryRow.get("SOFTWARECATEGORYID");
                String swCategory = (String) swCategoryRow.get("SOFTWARECATEGORY");
                clf = new CommonListForm();
                clf.setId(swCategoryId.toString());
                clf.setName(swCategory);
                list.add(clf);
            }
            // The list is cached only when the table returned rows. An empty result is therefore
            // queried again on every call.
            CacheManager.getCacheRepository().addToCache("SWCategoryList", list, tableNames);
        }
        return list;
    }

    /**
     * Returns software types as id/name pairs sorted by name, cached under "SWTypeList" against
     * the SoftwareType table. As with categories, an empty result is not cached.
     */
    public ArrayList getAllSWType() throws Exception {
        ArrayList list = new ArrayList();
        List tableNames = new ArrayList();
        tableNames.add("SoftwareType");
        list = (ArrayList) CacheManager.getCacheRepository().getFromCache("SWTypeList", tableNames, true);
        if (list != null) {
            return list;
        }
        list = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareType"));
        sql.addSelectColumn(Column.getColumn("SoftwareType", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"), true));
        DataObject swTypeDo = DataAccessUtil.getInstance().get(sql);
        if (swTypeDo.containsTable("SoftwareType")) {
            Iterator it = swTypeDo.getRows("SoftwareType");
            while (it.hasNext()) {
                CommonListForm clf = new CommonListForm();
                Row swTypeRow = (Row) it.next();
                Long swTypeId = (Long) swTypeRow.get("SOFTWARETYPEID");
                String swType = (String) swTypeRow.get("SOFTWARETYPE");
                clf = new CommonListForm();
                clf.setId(swTypeId.toString());
                clf.setName(swType);
                list.add(clf);
            }
            CacheManager.getCacheRepository().addToCache("SWTypeList", list, tableNames);
        }
        return list;
    }
}
