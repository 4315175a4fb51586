package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Software license compliance lookups built with the SelectQuery API and run over plain JDBC.
 * Query failures are printed and swallowed, so callers get empty or partial maps and zero counts
 * instead of an exception.
 */
public class SoftwareUtil extends Repository {

    /**
     * Maps software id (Long) to purchased license count (Long), in the order rows arrive. With
     * fetchCost, each id also gets a String key id + "_cost" holding the summed resource cost as a
     * Double, e.g. 42L -> 10L and "42_cost" -> 350.0, so keys are not all of one type. A null or
     * non-positive manufacturer adds no manufacturer filter; a null or empty pkValues adds no id
     * filter.
     */
    public HashMap getPurchasedLicensesCount(Long site, Long softwareManufacturer, ArrayList pkValues, boolean fetchCost) throws Exception {
        HashMap swCountHash = new LinkedHashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
            String[] swIds = {"SOFTWAREID"};
            Join join_swmfg = new Join("ComponentDefinitionSoftware", "SoftwareList", swIds, swIds, 1);
            sqImpl.addJoin(join_swmfg);
            Column cc = Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID");
            sqImpl.addSelectColumn(cc);
            Criteria criteria = null;
            if ((softwareManufacturer != null) && (softwareManufacturer > 0L)) {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturer, 0);
                sqImpl.setCriteria(criteria);
            }
            String[] softwareId = {"SOFTWAREID"};
            // Unrestricted users with no site read the all-sites totals; everyone else reads
            // per-site rows, and restricted users are limited to their own sites.
            if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((site == null) || (site <= 0L))) {
                //purchased licenses by all sites
                Join join = new Join("SoftwareList", "SWComplianceDetails", softwareId, softwareId, 1);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceDetails", "PURCHASED");
                // MAX rather than SUM, so rows repeated by the cost joins do not multiply the
                // count; with several sites in scope the largest site total is kept, not their
                // sum.
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", softwareId, softwareId, 1);
                sqImpl.addJoin(join);
                Column c = Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES");
                c = c.maximum();
                c.setColumnName("Purchased");
                sqImpl.addSelectColumn(c);

                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId(),
                            "SWComplianceBySite");
                } else {
                    if(criteria != null){
                        criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
                    } else {
                        criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), site, 0);
                    }
                    sqImpl.setCriteria(criteria);
                }
            }
            if (fetchCost) {
                Column c = Column.getColumn("ResourceCost", "COST");
                c = c.summation();
                c.setColumnName("PurchasedCost");
                sqImpl.addSelectColumn(c);
                String[] base = { "COMPONENTID" };
                String[] refer = { "COMPONENTID" };
                Join j0 = new Join("ComponentDefinitionSoftware", "Resources", base, refer, 1);
                sqImpl.addJoin(j0);
                base = new String[] { "RESOURCEID" };
                Join joinCost = new Join("Resources", "ResourceCost", base, base, 1);
                sqImpl.addJoin(joinCost);
            }
            // Reads back whatever criteria the branches above left on the query (manufacturer,
            // site or user sites), so the id filter is ANDed onto it rather than replacing it.
            Criteria cri = sqImpl.getCriteria();
            if ((pkValues != null) && (pkValues.size() > 0)) {
                if (cri != null) {
                    cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), 8);
                } else {
                    cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), pkValues.toArray(), 8);
                }
            }
            sqImpl.setCriteria(cri);
            List list = new ArrayList(1);
            list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
            GroupByClause gbc = new GroupByClause(list);
            sqImpl.setGroupByClause(gbc);
            sqImpl.setRange(new Range(1, 0));

            Long swId = null;
            Long swCount = null;
            String costtext = "_cost";
            MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
            conn = DBUtilities.getInstance().getConnection("Purchased License Count");
            stmt = conn.createStatement();
            // Columns are read by position: software id, Purchased, then PurchasedCost, in the
            // order they were added. Adding a select column earlier shifts them.
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sqImpl));
            while (rs.next()) {
                swId = rs.getLong(1);
                // getLong returns 0 for SQL NULL, so a software with no purchased value is stored
                // as 0.
                swCount = rs.getLong(2);
                if ((swId != null) && (swCount != null)) {
                    swCountHash.put(swId, swCount);
                }
                if (fetchCost) {
                    swCountHash.put(swId + costtext, rs.getDouble(3));
                }
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swCountHash;
    }

    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer) throws Exception {
        return getInstalledSoftwareCount(siteId, swManufacturer, false);
    }

    /**
     * Maps software id to installed count, or to "count,name" when fetchSoftwareName is set. The
     * name may itself contain commas, so split only on the first one. Only managed software is
     * included.
     */
    public HashMap getInstalledSoftwareCount(Long siteId, Long swManufacturer, boolean fetchSoftwareName) throws Exception {
        HashMap installed = new LinkedHashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Installed Software Count");
            stmt = conn.createStatement();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
            String[] swId = { "SOFTWAREID" };
            String tableName = "SWComplianceDetails";
            if ((!ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((siteId == null) || (siteId <= 0L))) {
                //installed licenses by all sites
                Join join = new Join("SoftwareList", "SWComplianceDetails", swId, swId, 1);
                sql.addJoin(join);
            } else {
                Join join = new Join("SoftwareList", "SWComplianceBySite", swId, swId, 1);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
                tableName = "SWComplianceBySite";

            }
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));

            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),
                    new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
            if ((swManufacturer != null) && (swManufacturer > 0L)) {
                criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            }
            sql.setCriteria(criteria);

            // Exactly the opposite of the branch above, so the site filter is added only when
            // SWComplianceBySite has been joined.
            if ((ServiceDeskUtil.getInstance().isRestrictedAccess() == true)
                    || ((siteId != null) && (siteId > 0L))) {
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                    ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId(),
                            "SWComplianceBySite");
                } else {
                    criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
                    sql.setCriteria(criteria);
                }
            }
            // tableName follows the join chosen above, so INSTALLED comes from the same table the
            // site filter applies to.
            sql.addSelectColumn(Column.getColumn(tableName, "INSTALLED"));
            if (fetchSoftwareName) {
                sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
            }

            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String sqlQuery = RelationalAPI.getInstance().getSelectSQL(sql);
            rs = stmt.executeQuery(sqlQuery);
            String sep = ",";
            // With per-site rows a software id can repeat; put keeps the last row read for it.
            while (rs.next()) {
                if (!fetchSoftwareName) {
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED"));
                } else {
                    installed.put(rs.getLong("SOFTWAREID"), rs.getLong("INSTALLED") + sep + rs.getString("SOFTWARENAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return installed;
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return installed;
    }

    /**
     * Both request parameters are required; a missing or non-numeric value throws
     * NumberFormatException before any query runs.
     */
    public HashMap<String, Long> getGraph(HttpServletRequest req) throws Exception {
        Long siteId = Long.valueOf(req.getParameter("siteId"));
        Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
        HashMap<String, Long> graphData = null;

        try {
            graphData = getPieDataset(siteId, swManufacturer);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return graphData;
    }

    /**
     * A null or non-positive siteId means all sites, except -2, which selects rows whose SITEID is
     * null. The per-site table is used for any single site, for restricted users, and for MSP
     * SDAdmin users even across all sites. The result always holds the three keys, each defaulting
     * to 0.
     */
    public HashMap<String, Long> getPieDataset(Long siteId, Long swManufacturer) throws Exception {
        String tableName = "SWComplianceDetails";
        String pkColumn = "SOFTWAREID";
        if (((siteId == null) || (siteId <= 0L && siteId != -2L)) && (!ServiceDeskUtil.getInstance().isRestrictedAccess())) {
            if (ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                tableName = "SWComplianceBySite";
            }

        } else {
            tableName = "SWComplianceBySite";
        }
        Long compliant = 0L;
        Long underLicensed = 0L;
        Long overLicensed = 0L;
        // Restricted users viewing all their sites get each figure from a separate distinct count
        // over SWComplianceBySite, because one software can have different statuses at different
        // sites.
        if ((ServiceDeskUtil.getInstance().isRestrictedAccess()) && ((siteId == null) || (siteId == -1L))) {

            Criteria cri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Compliant"), 0);
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite")); // No I18N
            subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
            Criteria tmpCri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), new Long[] { CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed") }, 8);
            subquery.setCriteria(tmpCri);
            Column dc = new DerivedColumn("SOFTWAREID", subquery); // No I18N
            // Compliant rows are further filtered against the subquery of software ids that are
            // over or under licensed at a site.
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, 9);
            compliant = getCount(cri, siteId, swManufacturer);
            cri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"), 0);
            underLicensed = getCount(cri, siteId, swManufacturer);
            cri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Over Licensed"), 0);
            subquery = new SelectQueryImpl(Table.getTable("SWComplianceBySite")); // No I18N
            subquery.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
            tmpCri = new Criteria(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"), CommonAssetUtil.getInstance().getSWComplianceTypeId("Under Licensed"), 0);
            subquery.setCriteria(tmpCri);
            dc = new DerivedColumn("SOFTWAREID", subquery); // No I18N
            // Over Licensed rows are likewise filtered against the ids that are under licensed.
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), dc, 9);
            overLicensed = getCount(cri, siteId, swManufacturer);
        } else {
            SelectQuery sql = getPieChartQuery(tableName, pkColumn, siteId, swManufacturer);
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            String query = RelationalAPI.getInstance().getSelectSQL(sql);
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
                stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
                Long swCompTypeId = null;
                while (rs.next()) {
                    // Column 1 is the distinct count and column 2 the type id, per
                    // getPieChartQuery. Here the type ids are taken as 1 Compliant, 2 Under
                    // Licensed and 3 Over Licensed, while the restricted branch looks them up by
                    // name, so both must stay in step.
                    swCompTypeId = rs.getLong(2);
                    if (swCompTypeId == 1) {
                        compliant = rs.getLong(1);
                    } else if (swCompTypeId == 2) {
                        underLicensed = rs.getLong(1);
                    } else if (swCompTypeId == 3) {
                        overLicensed = rs.getLong(1);
                    }
                }

            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
        }
        HashMap<String, Long> dcd = new HashMap();
        dcd.put("Compliant", compliant);
        dcd.put("Under Licensed", underLicensed);
        dcd.put("Over Licensed", overLicensed);
        return dcd;
    }

    /**
     * Counts distinct managed software ids in SWComplianceBySite that match cri, within the sites
     * the user may see.
     */
    private Long getCount(Criteria cri, Long siteId, Long swManufacturer) throws Exception{
        String tableName ="SWComplianceBySite";
        String pkColumn ="SOFTWAREID";
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        Column column = Column.getColumn(tableName, pkColumn).distinct().count();
        column.setColumnName(pkColumn);
        column.setColumnAlias(pkColumn);
        column.setTableAlias(tableName);
        sql.addSelectColumn(column);
        cri = SDPAPIUtil.mergeCriteria(cri,TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID"));
        String[] swId = { "SOFTWAREID" };
        Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
        sql.addJoin(swList);
        if ((swManufacturer != null) && (swManufacturer > 0L)) {
            cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
        }
        cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
        // This is the same INSTALLED / TOTALSITELICENSES filter that getPieChartQuery applies to
        // SWComplianceBySite, so both paths count the same rows.
        Criteria zeroCount = new Criteria(Column.getColumn(tableName, "INSTALLED"), 0L, 5);
        zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), 0L, 5);
        zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), -1L, 0);
        cri = cri.and(zeroCount);
        sql.setCriteria(cri);
        return getCount(sql);
    }

    private Long getCount(SelectQuery sql) throws Exception {
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        String query = RelationalAPI.getInstance().getSelectSQL(sql);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long count =0L;
        try {
            conn = DBUtilities.getInstance().getConnection("Software Compliance Graph");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // No row leaves the count at 0, and so does a failure.
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return count;
    }

    /**
     * Groups by compliance type and counts distinct software ids, so one software at several sites
     * counts once per type. The select order (count, then type id) is what getPieDataset reads by
     * position.
     */
    private SelectQuery getPieChartQuery(String tableName, String pkColumn, Long siteId, Long swManufacturer) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        Column column = Column.getColumn(tableName, pkColumn).distinct().count();
        column.setColumnName(pkColumn);
        column.setColumnAlias(pkColumn);
        column.setTableAlias(tableName);
        sql.addSelectColumn(column);
        sql.addSelectColumn(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
        List list = new ArrayList(1);
        list.add(Column.getColumn(tableName, "SWCOMPLIANCETYPEID"));
        GroupByClause gbc = new GroupByClause(list);
        sql.setGroupByClause(gbc);
        Criteria cri = null;
        // In this branch unrestricted users always have SWComplianceDetails as tableName, so its
        // columns are filtered directly. Restricted users have SWComplianceBySite and get only
        // their site restriction here; their INSTALLED filter comes from the block below.
        if (((siteId == null) || (siteId <= 0L && siteId != -2L))
                && !(ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                cri = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("SWComplianceBySite", "SITEID");
            } else {
                cri = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), 0L, 5);
                cri = cri.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), 0L, 5);
                cri = cri.or(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, 0);
            }
        } else {
            // -1 adds no site filter; -2 passes null so that only rows without a site match.
            if (siteId != -1L) {
                cri = new Criteria(Column.getColumn(tableName, "SITEID"), siteId == -2L ? null: siteId, 0);
            }
            Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "INSTALLED"), 0L, 5);
            criteria = criteria.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), 0L, 5);
            criteria = criteria.or(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), -1L, 0);
            if (cri == null) {
                cri = criteria;
            } else {
                cri = cri.and(criteria);
            }
        }
        String[] swId = { "SOFTWAREID" };
        Join swList = new Join(tableName, "SoftwareList", swId, swId, 1);
        sql.addJoin(swList);
        if ((swManufacturer != null) && (swManufacturer > 0L)) {
            if (cri != null) {
                cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            } else {
                cri = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturer, 0);
            }
        }
        if (cri != null) {
            cri = cri.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
        } else {
            cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
        }
        // Adds the per-site INSTALLED / TOTALSITELICENSES filter to every SWComplianceBySite
        // query, including the restricted all-sites case, which has no other such filter.
        if ("SWComplianceBySite".equals(tableName)) {
            Criteria zeroCount = new Criteria(Column.getColumn(tableName, "INSTALLED"), 0L, 5);
            zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), 0L, 5);
            zeroCount = zeroCount.or(Column.getColumn(tableName, "TOTALSITELICENSES"), -1L, 0);
            cri = cri.and(zeroCount);
        }
        sql.setCriteria(cri);
        return sql;
    }

    /**
     * Removes entries in file whose names contain "_" + userId or userId + "_". Directories are
     * emptied one level deep first because File.delete fails on a non-empty directory. Deeper
     * content keeps the directory in place, and delete results are not checked.
     */
    private void deleteTempFiles(File file, Long userId) {
        File[] tmp = file.listFiles();
        if (tmp != null) {
            int len = tmp.length;
            for (int i = 0; i < len; i++) {
                if ((tmp[i].getName().indexOf("_" + userId) >= 0) || (tmp[i].getName().indexOf(userId + "_") >= 0)) {
                    if (tmp[i].isFile()) {
                        tmp[i].delete();
                    } else {
                        File[] childs = tmp[i].listFiles();
                        if ((childs != null) && (childs.length > 0)) {
                            for (int j = 0; j < childs.length; j++) {
                                childs[j].delete();
                            }
                        }
                        tmp[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the user ids that hold licenseId, with array length equal to the row count. Returns
     * null, not an empty array, when the data object has no UserLicenseUsageInfo rows.
     */
    public Long[] getLicenseAllocatedUsers(Long licenseId) throws Exception {
        Long[] users = null;
        DataObject dObject = DataAccessUtil.getInstance().get("UserLicenseUsageInfo", new Criteria(Column.getColumn("UserLicenseUsageInfo", "LICENSEID"), licenseId, 0));
        if (dObject.containsTable("UserLicenseUsageInfo")) {
            int size = dObject.size("UserLicenseUsageInfo");
            int count = 0;
            users = new Long[size];
            Row row = null;
            Iterator it = dObject.getRows("UserLicenseUsageInfo");
            while (it.hasNext()) {
                row = (Row) it.next();
                users[count++] = (Long) row.get("USERID");
            }
        }
        return users;
    }
}
