package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the select queries that read one software record together with its manufacturer, type,
 * category, suite and licence compliance figures.
 */
public class SoftwareUtil extends Repository {

    /**
     * Name of the base table that every join below starts from.
     */
    private static final String SOFTWARE_LIST = "SoftwareList";

    /**
     * Returns a query that yields at most one row for softwareId, with compliance taken either
     * from the overall totals or from the per-site table, depending on access mode and
     * selectedSiteId.
     */
    private SelectQuery getSoftwareCompleteQuery(Long softwareId, Long selectedSiteId) throws Exception {
        SelectQuery sqImpl = null;
        Criteria criteria = null;
        List groupBy = null;
        GroupByClause gbc = null;
        Range range = null;
        Table tb = Table.getTable(SOFTWARE_LIST);
        sqImpl = new SelectQueryImpl(tb);
        range = new Range(1, 0);
        sqImpl.setRange(range);
        // Every column is wrapped in MAX because the query groups by SOFTWAREID alone. The left
        // joins to suites and per-site compliance can give several rows per software, and MAX
        // folds them into one. For example, with two suites only the higher SWSUITEID comes back.
        ServiceDeskUtil sutil = ServiceDeskUtil.getInstance();

        //Software List
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "SOFTWARENAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "DESCRIPTION")));

        // COST is selected only when ServiceCatalog is enabled, so readers of the result must not
        // expect that column otherwise.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn(SOFTWARE_LIST, "COST")));
        }

        //Software Manufacturer
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "NAME")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareManufacturer", "LOGO")));

        //Software Type
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPEID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareType", "SOFTWARETYPE")));

        //Compliance Type
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "COMPLIANCETYPE")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID")));

        //Software Category
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID")));
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY")));

        //Software Suite
        sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SuiteSoftwares", "SWSUITEID")));

        // Overall totals from SWComplianceDetails are used only when access is not restricted, no
        // particular site is chosen (null, -1 or 0), and the user is not an SDAdmin on an MSP
        // licence. The same condition is repeated for the joins below and must stay identical
        // there, or the selected columns will name a table that is not joined.
        if (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((selectedSiteId == null || selectedSiteId == -1 || selectedSiteId == 0) && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
            //compliance columns from SWComplianceDetails
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "PURCHASED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID")));
        } else {
            //compliance columns from SWComplianceBySite
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SITEID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SOFTWAREID")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "INSTALLED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "ALLOCATED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "AVAILABLE")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "FREQUENTLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "RARELYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "OCCASIONALLYUSED")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "CALCOUNT")));
            sqImpl.addSelectColumn(sutil.addMaxAggregateFunction(Column.getColumn("SWComplianceBySite", "SWCOMPLIANCETYPEID")));
        }
        // join the tables
        String baseTableName = "SoftwareList";

        String parentTableName = "SoftwareList";
        String childTableName = "SuiteSoftwares";
        String[] parentTableColumns = {"SOFTWAREID"};
        String[] childTableColumns = {"SUITESOFTWAREID"};
        int joinType = Join.LEFT_JOIN;
        Join j1_ext = new Join(parentTableName, childTableName, parentTableColumns, childTableColumns, joinType);


        sqImpl.addJoin(j1_ext);


        // These Resources join columns are assigned but never passed to any join.
        parentTableName = "SoftwareList";
        childTableName = "Resources";
        String[] parentTableColumn = {"COMPONENTID"};
        String[] childTableColumn = {"RESOURCEID"};

        baseTableName = "SoftwareList";
        childTableName = "SoftwareType";
        parentTableColumns = new String[]{"SOFTWARETYPEID"};
        childTableColumns = new String[]{"SOFTWARETYPEID"};
        joinType = Join.LEFT_JOIN;


        Join j2 = new Join(baseTableName, childTableName, parentTableColumns, childTableColumns, joinType);

        sqImpl.addJoin(j2);

        // join the tables
        baseTableName = "SoftwareList";
        childTableName = "SoftwareCategory";
        parentTableColumns = new String[]{"SOFTWARECATEGORYID"};
        childTableColumns = new String[]{"SOFTWARECATEGORYID"};
        joinType = Join.LEFT_JOIN;


        Join j20 = new Join(baseTableName, childTableName, parentTableColumns, childTableColumns, joinType);

        sqImpl.addJoin(j20);

        // Join for Compliance Details.
        if (!(ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((selectedSiteId == null || selectedSiteId == -1 || selectedSiteId == 0) && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))) {
            //join SWComplianceDetails
            Join j6 = new Join("SoftwareList", "SWComplianceDetails", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);
            // Compliance type hangs off the chosen compliance table rather than SoftwareList, so
            // it follows the same source as the figures. It is added after j6, which brings that
            // table in.
            Join join7 = new Join("SWComplianceDetails", "SWComplianceType", new String[]{"SWCOMPLIANCETYPEID"}, new String[]{"SWCOMPLIANCETYPEID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(join7);
        } else {
            //join SWComplianceBySite
            Join j6 = new Join("SoftwareList", "SWComplianceBySite", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(j6);
            // Same pattern as the branch above, but keyed through the per-site table.
            Join join7 = new Join("SWComplianceBySite", "SWComplianceType", new String[]{"SWCOMPLIANCETYPEID"}, new String[]{"SWCOMPLIANCETYPEID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(join7);
        }
        // join the tables
        baseTableName = "SoftwareList";
        childTableName = "SoftwareManufacturer";
        parentTableColumns = new String[]{"SWMANUFACTURERID"};
        childTableColumns = new String[]{"SWMANUFACTURERID"};
        joinType = Join.LEFT_JOIN;
        Join join8 = new Join(baseTableName, childTableName, parentTableColumns, childTableColumns, joinType);
        sqImpl.addJoin(join8);
        // The site filters below always use SWComplianceBySite. This holds because selectedSiteId
        // values above 0 or equal to -2 fail the SWComplianceDetails condition, and restricted
        // access always fails it, so that table is the one joined.
        criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (selectedSiteId != null && selectedSiteId > 0) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                // A value of -2 selects compliance rows whose SITEID is null rather than a
                // specific site.
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -1) {
                // Under restricted access, -1 narrows the result to the site restriction criteria
                // supplied by TechSiteMappingUtil. Without restricted access, -1 adds no filter
                // and the overall totals are read instead.
                criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
            }
        } else {
            // Outside restricted access, null, 0 and -1 leave the site unfiltered.
            if (selectedSiteId != null && selectedSiteId > 0) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), selectedSiteId, QueryConstants.EQUAL);
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, QueryConstants.EQUAL);
            }
        }
        sqImpl.setCriteria(criteria);

        // Grouping on SOFTWAREID alone is what makes the MAX wrappers above required for every
        // other selected column.
        groupBy = new ArrayList(1);
        groupBy.add(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID"));
        gbc = new GroupByClause(groupBy);
        sqImpl.setGroupByClause(gbc);

        return sqImpl;
    }


    /**
     * Returns the plain software row with overall compliance from SWComplianceDetails, with no
     * site handling, grouping or aggregation. A software in several suites therefore yields one
     * row per suite.
     */
    private SelectQuery getSoftwareBasicQuery(Long softwareId) throws Exception {
        SelectQuery sqImpl = null;
        Criteria criteria = null;

        sqImpl = new SelectQueryImpl(Table.getTable(SOFTWARE_LIST));

        //Software
        sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "SOFTWARENAME"));
        sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "DESCRIPTION"));

        // Same ServiceCatalog rule as in the complete query.
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            sqImpl.addSelectColumn(Column.getColumn(SOFTWARE_LIST, "COST"));
        }

        //Software Manufacturer
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareManufacturer", "LOGO"));

        //Software Type
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPE"));

        //Software Category
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));

        //Software Suite
        sqImpl.addSelectColumn(Column.getColumn("SuiteSoftwares", "SWSUITEID"));

        //Compliance Type
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "COMPLIANCETYPE"));
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceType", "SWCOMPLIANCETYPEID"));

        //Software Compliance Details
        sqImpl.addSelectColumn(Column.getColumn("SWComplianceDetails", "*"));

        // Join the tables
        Join j1_ext = new Join(SOFTWARE_LIST, "SuiteSoftwares", new String[]{"SOFTWAREID"}, new String[]{"SUITESOFTWAREID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j1_ext);

        Join j2 = new Join(SOFTWARE_LIST, "SoftwareType", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j2);

        Join j20 = new Join(SOFTWARE_LIST, "SoftwareCategory", new String[]{"SOFTWARECATEGORYID"}, new String[]{"SOFTWARECATEGORYID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(j20);

        Join join8 = new Join(SOFTWARE_LIST, "SoftwareManufacturer", new String[]{"SWMANUFACTURERID"}, new String[]{"SWMANUFACTURERID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join8);

        // Compliance always comes from SWComplianceDetails here, whatever the access mode. Every
        // join is a left join, so a software with no compliance, type, category, manufacturer or
        // suite still returns a row with nulls in those columns.
        Join swComp = new Join(SOFTWARE_LIST, "SWComplianceDetails", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(swComp);
        // This join must follow swComp because it uses SWComplianceDetails as its parent.
        Join swCompType = new Join("SWComplianceDetails", "SWComplianceType", new String[]{"SWCOMPLIANCETYPEID"}, new String[]{"SWCOMPLIANCETYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(swCompType);

        criteria = new Criteria(Column.getColumn(SOFTWARE_LIST, "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);

        return sqImpl;
    }

}
