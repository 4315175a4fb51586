/*
 * Reads and writes software inventory, licence, hotfix and manufacturer data by building
 * SelectQuery objects with joins, selected columns and criteria. Most methods run their query
 * through getDataObject or DataAccessUtil, while the hotfix installed, not-installed and list
 * queries are returned unexecuted for the caller to run. The hotfix methods build on each other:
 * the installed-workstation list supplies the NOT_IN exclusion for the not-installed queries, and
 * getHotfixInfo supplies the row that saveHotfixDetails edits. When ServiceDeskUtil reports
 * restricted access, queries add a Resources join and pass themselves with the current user id to
 * addSiteCriteria. Writes use the inherited update, delete and add calls, and saveHotfixDetails
 * groups them into one transaction; getMatchedSuiteInstallations runs its SQL over a raw JDBC
 * connection.
 */
package com.adventnet.servicedesk.software.repository;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.annotation.Tables;
import com.calvodex.framework.repository.Repository;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SoftwareRepository extends Repository {

    /**
     * Returns the id and name of each Resources row whose RESOURCEID is in workstationIds; an id
     * with no matching row is simply absent from the result.
     */
    @Tables(read = "Resources", modify = {})
    public DataObject getWorkstationDetails(Long[] workstationIds) throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("Resources"));
        Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationIds, QueryConstants.IN);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        return this.getDataObject(sql);
    }

    /**
     * With null softwareIds no criteria is set, so every SoftwareList row is returned; otherwise
     * only the listed ids are. In both cases rows are sorted by SOFTWARENAME.
     */
    @Tables(read = "SoftwareList", modify = {})
    public DataObject getSoftwareDetails(Long[] softwareIds)
    throws Exception {
        SelectQuery sql = getBasicSoftwareSQL();
        sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"),true));
        if(softwareIds != null) {
            Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN);
            sql.setCriteria(criteria);
        }
        return this.getDataObject(sql);
    }
    
    /**
     * Holds the column list shared by both getSoftwareDetails overloads; each caller adds its own
     * criteria and sort, so the returned query has neither.
     */
    @Tables(read = "SoftwareList", modify = {})
    private SelectQuery getBasicSoftwareSQL() throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("SoftwareList"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARECATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARETYPEID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList","SWMANUFACTURERID"));
        return sql;
    }
    
    /**
     * Passes null to getSoftwareDetails(Long[]), which skips the id filter and returns the whole
     * sorted list.
     */
    @Tables(read = "SoftwareList", modify = {}, ignoreReadCheck = true)    
    public DataObject getSoftwareList() throws Exception {
        return this.getSoftwareDetails(null);
    }
    
    /**
     * Combines the two filters with OR, so the result is their union. For example, ids {5, 7} with
     * category 3 return software 5, software 7 and every row in category 3, not only those of 5
     * and 7 that are in category 3. A null, zero or negative category id is ignored.
     */
    @Tables(read = "SoftwareList", modify = {}, ignoreReadCheck = true)    
    public DataObject getSoftwareDetails(Long[] softwareIds, Long softwareCategoryId) throws Exception {
        SelectQuery sql = getBasicSoftwareSQL();
        Criteria criteria = null;
        if(softwareIds != null) {            
            criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN);
        }
        if(softwareCategoryId != null && softwareCategoryId > 0L) {
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARECATEGORYID"), softwareCategoryId, QueryConstants.EQUAL);
            }
            else {
                criteria = criteria.or(Column.getColumn("SoftwareList", "SOFTWARECATEGORYID"), softwareCategoryId, QueryConstants.EQUAL);
            }
        }
        // With null ids and no positive category id, criteria is still null at this point and is
        // passed on as null.
        sql.setCriteria(criteria);
        sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"),true));
        return getDataObject(sql);
    }
    
    /**
     * Answers from a cached list of software ids rather than querying on each call. The list is
     * stored under the key "unlimitedLicensedSW" together with the SoftwareLicenses table name; on
     * a cache miss it is rebuilt by getUnlimitedInstallationSoftwares and stored. Any exception,
     * whether from the cache or the query, is caught and the answer becomes false.
     */
    @Tables(read = "ComponentDefinitionSoftware", modify = {})
    public boolean isUnlimitedInstallationPurchased(Long softwareId) throws Exception {
        boolean isUnlimitedInstallationPurchased = false;
        try {

            List tables = new ArrayList();
            tables.add("SoftwareLicenses");
            List<Long> cachedSoftwareIds = (List) CacheManager.getCacheRepository().getFromCache(
                    "unlimitedLicensedSW", tables, false);
            // Only null counts as "not cached"; an empty list is a valid cached value and is not
            // rebuilt.
            if (cachedSoftwareIds == null) {
                cachedSoftwareIds = getUnlimitedInstallationSoftwares();
                CacheManager.getCacheRepository().addToCache("unlimitedLicensedSW", cachedSoftwareIds, tables);
            }

            // For example, with the cached list [4, 9], softwareId 9 gives true and softwareId 5
            // gives false.
            if (cachedSoftwareIds.size() > 0 && cachedSoftwareIds.contains(softwareId)) {
                isUnlimitedInstallationPurchased = true;
            }
        }
        catch (Exception e) {
            isUnlimitedInstallationPurchased = false;
        }
        return isUnlimitedInstallationPurchased;
    }

    /**
     * The joins lead from each software component definition through its Resources row and
     * licences to the licence's installation type. Every join is LEFT, but filtering on NAME
     * "Unlimited" drops any component whose chain ends in a missing row. Returns the SOFTWAREID of
     * each remaining row, or an empty list.
     */
    @Tables(read = "ComponentDefinitionSoftware", modify = {})
	private List<Long> getUnlimitedInstallationSoftwares() throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        String[] componentId = { "COMPONENTID" };
        Join resources = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId,
                Join.LEFT_JOIN);
        sql.addJoin(resources);
        String[] resourceId = { "RESOURCEID" };
        Join softwareLicense = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.LEFT_JOIN);
        sql.addJoin(softwareLicense);
        String[] licenseTypeId = { "LICENSETYPEID" };
        Join licenseTypes = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId,
                Join.LEFT_JOIN);
        sql.addJoin(licenseTypes);
        String[] installationTypeId = { "INSTALLATIONTYPEID" };
        Join installationTypes = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId,
                installationTypeId, Join.LEFT_JOIN);
        sql.addJoin(installationTypes);
        // Fetches all ComponentDefinitionSoftware columns because only that table's rows are read
        // back below.
        sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
        Criteria cri = new Criteria(Column.getColumn("SoftwareInstallationTypes", "NAME"), "Unlimited", QueryConstants.EQUAL);
        sql.setCriteria(cri);
        // The helper receives the query after its Unlimited criterion is set and may change the
        // query before it runs.
        CommonAssetUtil.getInstance().updateCriteriaToIgnoreDowngradedLicenses(sql);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        List<Long> list = new ArrayList<Long>();
        // containsTable is false when no row matched, so the list stays empty.
        if (dObject.containsTable("ComponentDefinitionSoftware")) {
            Row row = null;
            Iterator it = dObject.getRows("ComponentDefinitionSoftware");
            while (it.hasNext()) {
                row = (Row) it.next();
                list.add((Long) row.get("SOFTWAREID"));
            }
        }
        return list;
    }

    /**
     * Persists the given DataObject through the inherited update and returns its result; this
     * method makes no table check or change of its own.
     */
    public DataObject updateSoftwareType(DataObject dObject) throws Exception {
        return update(dObject);
    }
    
    /**
     * Builds a map from SOFTWARECATEGORYID to the SOFTWARECATEGORY name, which is empty when the
     * table has no rows. Hashtable rejects null keys and values, so put throws on a row with a
     * null id or name.
     */
    @Tables(read = "SoftwareCategory", modify = {})    
    public Hashtable getSoftwareCategories() throws Exception {
        Hashtable softwareCategories = new Hashtable();
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("SoftwareCategory"));
        sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"));
        DataObject softwareCategoryDO = this.getDataObject(sql);
        if(softwareCategoryDO.containsTable("SoftwareCategory")) {
            Iterator it = softwareCategoryDO.getRows("SoftwareCategory");
            while(it.hasNext()) {
                Row categoryRow = (Row)it.next();
                softwareCategories.put((Long)categoryRow.get("SOFTWARECATEGORYID"), (String)categoryRow.get("SOFTWARECATEGORY"));
            }
        }
        return softwareCategories;
    }
    
    /**
     * Delegates to CommonAssetUtil; the map is keyed by software type name.
     */
    @Tables(read = "SoftwareType", modify = {})    
    public Map<String, Long> getSoftwareTypes() throws Exception {
        return CommonAssetUtil.getInstance().getSoftwareTypes();
    }
    
    /**
     * Looks the name up in getSoftwareTypes. An unknown name yields null, and getManagedSoftware
     * passes that null on as its type criterion.
     */
    @Tables(read = {}, modify = {})    
    public Long getSoftwareTypeId(String softwareType) throws Exception {
        return getSoftwareTypes().get(softwareType);
    }

    /**
     * Starts at SoftwareList and left-joins SoftwareInfo on SOFTWAREID, SystemInfo on
     * WORKSTATIONID, Resources where SystemInfo.WORKSTATIONID equals RESOURCEID, and CI on CIID,
     * so a software with no installation still yields its SoftwareList row. The criteria keeps the
     * requested ids and drops rows whose type equals excludeSoftwareTypeId. Each result row gives
     * an installation's workstation resource name and its CI's site.
     */
    @Tables(read = {"Resources", "SoftwareList", "SoftwareInfo", "CI"}, modify = {})    
    public DataObject getSoftwareInstallationDetails(Long[] softwareIds, Long excludeSoftwareTypeId) throws Exception {
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("SoftwareList"));
        String[] softwareId = {"SOFTWAREID"};
        Join softwareInfo = new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, Join.LEFT_JOIN);
        query.addJoin(softwareInfo);
        String[] workstationId = {"WORKSTATIONID"};
        String[] resourceId = {"RESOURCEID"};
        Join systemInfo = new Join("SoftwareInfo", "SystemInfo", workstationId, workstationId, Join.LEFT_JOIN);
        query.addJoin(systemInfo);
        Join resources = new Join("SystemInfo","Resources", workstationId, resourceId, Join.LEFT_JOIN);
        query.addJoin(resources);
        String[] ciId = {"CIID"};
        query.addJoin(new Join("Resources", "CI", ciId, ciId, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARETYPEID"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        query.addSelectColumn(Column.getColumn("CI", "CIID"));
        query.addSelectColumn(Column.getColumn("CI", "SITEID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), excludeSoftwareTypeId, QueryConstants.NOT_EQUAL));
        query.setCriteria(criteria);
        return this.getDataObject(query);
    }    
    
    /**
     * Returns the SystemHotFixInfo rows, each with its record id and workstation, for one hotfix.
     * Under restricted access the query first joins Resources on WORKSTATIONID = RESOURCEID and
     * then passes itself and the current user id to addSiteCriteria. Later hotfix and installation
     * queries repeat this pattern.
     */
    @Tables(read = "SystemHotFixInfo", modify = {})
    public DataObject getServicePackInstalledWorkstations(Long hotfixId) throws Exception {
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("SystemHotFixInfo"));
        query.addSelectColumn(Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID"));
        query.addSelectColumn(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"));
        Criteria criteria = new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
           query.addJoin(new Join("SystemHotFixInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
        }
        return this.getDataObject(query);
    }
    
    /**
     * Flattens getServicePackInstalledWorkstations into a list of WORKSTATIONID values, empty when
     * the hotfix has no rows. The not-installed methods use this list as their exclusion list.
     */
    @Tables(read = "SystemHotFixInfo", modify = {}, ignoreReadCheck = true)
    public List getServicePackInstalledWorkstationList(Long hotfixId) throws Exception {
        List workstationList = new ArrayList();
        DataObject workstationDO = getServicePackInstalledWorkstations(hotfixId);
        if(workstationDO.containsTable("SystemHotFixInfo")) {
            Iterator iterator = workstationDO.get("SystemHotFixInfo", "WORKSTATIONID");
            while(iterator.hasNext()) {
                workstationList.add((Long)iterator.next());
            }
        }
        return workstationList;
    }
    
    /**
     * Lists workstations that have softwareId installed but are absent from the hotfix's installed
     * list. For example, software 10 on workstations 1, 2 and 3, with the hotfix recorded only on
     * 2, returns 1 and 3. The join to SoftwareInfo supplies the SOFTWAREID to filter on.
     */
    @Tables(read = {"SystemInfo", "SystemHotFixInfo"}, modify = {}, ignoreReadCheck = true)
    public DataObject getServicePackNotInstalledWorkstationList(Long softwareId, Long hotfixId) throws Exception {
        List workstationList = getServicePackInstalledWorkstationList(hotfixId);
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("SystemInfo"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        String[] workstationId = {"WORKSTATIONID"};
        Join softwareInfo = new Join("SystemInfo", "SoftwareInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sql.addJoin(softwareInfo);
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"),workstationList.toArray(),QueryConstants.NOT_IN);
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"),softwareId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
           sql.addJoin(new Join("SoftwareInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        return this.getDataObject(sql);
    }
    
    /**
     * Passes a null softwareId, so the software filter comes from the hotfix's own
     * HotFixSoftwareInfo mapping.
     */
    @Tables(read = {"SystemHotFixInfo", "SystemInfo", "SoftwareInfo", "SoftwareList", "SWUsageInfo", "SWUsageTypes", "AaaUser", "SWInstallationKeyInfo", "OsInfo", "HotFixSoftwareInfo"}, modify = {})
    public SelectQuery getServicePackNotInstalledSQL(Long hotfixId) throws Exception{
          return getServicePackNotInstalledSQL(hotfixId, null);
    }
    
    /**
     * Builds, without running, a query of software installations on workstations that lack the
     * hotfix, with owner name, usage type, product id and key, and OS on each row. The inner join
     * to SoftwareInfo keeps only workstations that have at least one installation. All other joins
     * are LEFT, so a missing owner, usage, key or OS row gives nulls instead of dropping the
     * installation.
     */
    @Tables(read = {"SystemHotFixInfo", "SystemInfo", "SoftwareInfo", "SoftwareList", "SWUsageInfo", "SWUsageTypes", "AaaUser", "SWInstallationKeyInfo", "OsInfo", "HotFixSoftwareInfo"}, modify = {})
    public SelectQuery getServicePackNotInstalledSQL(Long hotfixId, Long softwareId) throws Exception{
            List workstationIds = getServicePackInstalledWorkstationList(hotfixId);
            Criteria criteria = null;
            // The criteria is never left null. With no installed workstations it excludes only
            // WORKSTATIONID -1 instead of using an empty id array, so every workstation is listed,
            // and the else branch below calls and() on it without a null check.
            if (workstationIds.size() > 0) {
                criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationIds.toArray(), QueryConstants.NOT_IN);
            }
            else {
                criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), (long) -1, QueryConstants.NOT_EQUAL);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
            String[] baseColumns = new String[] { "WORKSTATIONID" };
            String[] derivedColumns = new String[] { "RESOURCEID" };

            // ResourceOwner matches on RESOURCEID = SystemInfo.WORKSTATIONID, then SDUser on
            // USERID, then AaaUser on SDUser.USERID = USER_ID, which reaches the owner's first
            // name.
            Join resourceOwner = new Join("SystemInfo", "ResourceOwner", baseColumns, derivedColumns,
                    Join.LEFT_JOIN);
            sql.addJoin(resourceOwner);

            derivedColumns = new String[] { "USERID" };

            Join sduser = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, Join.LEFT_JOIN);
            sql.addJoin(sduser);

            baseColumns = new String[] { "USERID" };
            derivedColumns = new String[] { "USER_ID" };

            Join aaauser = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, Join.LEFT_JOIN);
            sql.addJoin(aaauser);

            baseColumns = new String[] { "WORKSTATIONID" };

            Join softwareInfo = new Join("SystemInfo", "SoftwareInfo", baseColumns, baseColumns, Join.INNER_JOIN);
            sql.addJoin(softwareInfo);

            baseColumns = new String[] { "SOFTWAREID" };

            Join softwareList = new Join("SoftwareInfo", "SoftwareList", baseColumns, baseColumns, Join.LEFT_JOIN);
            sql.addJoin(softwareList);

            // baseColumns now holds SOFTWAREINFOID and serves both the usage join and the
            // installation-key join below, so it must not be reassigned between them.
            baseColumns = new String[] { "SOFTWAREINFOID" };

            Join swUsageInfo = new Join("SoftwareInfo", "SWUsageInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
            sql.addJoin(swUsageInfo);

            // Usage rows link to their type through SOFTWAREUSAGETYPEID = TYPEID, not through
            // columns with the same name.
            Join swUsageType = new Join("SWUsageInfo", "SWUsageTypes", new String[] { "SOFTWAREUSAGETYPEID" },
                    new String[] { "TYPEID" }, Join.LEFT_JOIN);
            sql.addJoin(swUsageType);

            Join installationKeyInfo = new Join("SoftwareInfo", "SWInstallationKeyInfo", baseColumns, baseColumns,
                    Join.LEFT_JOIN);
            sql.addJoin(installationKeyInfo);

            baseColumns = new String[] { "WORKSTATIONID" };

            Join osInfo = new Join("SystemInfo", "OsInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
            sql.addJoin(osInfo);

            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            // Aliases such as Workstation, FullName, Software, Software_Usage and OS give the
            // result columns these names.
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME", "Workstation"));

            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FullName"));

            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
            sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));

            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "Software"));

            sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID", "Usage_ID"));
            sql.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));

            sql.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPENAME", "Software_Usage"));

            sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID", "Product_ID"));
            sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID", "Software_ID"));
            sql.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY", "Software_Key"));

            sql.addSelectColumn(Column.getColumn("OsInfo", "OSNAME", "OS"));

            // An explicit softwareId takes precedence. Otherwise the first software mapped to the
            // hotfix is used, and if none is mapped no software filter is added, so every
            // installation on every workstation without the hotfix is listed.
            if (softwareId != null) {
                Criteria tempCriteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,
                        QueryConstants.EQUAL);
                if (criteria != null && tempCriteria != null) {
                    criteria = criteria.and(tempCriteria);
                }
            }
            else {
                Long hotfixSoftwareId = getHotfixSoftwareId(hotfixId);
                if (hotfixSoftwareId != null) {
                    Criteria tempCriteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"),
                            hotfixSoftwareId, QueryConstants.EQUAL);
                    criteria = criteria.and(tempCriteria);
                }
            }
            sql.setCriteria(criteria);

            // Adds the same restricted-access join and site criteria as the other hotfix queries,
            // after setCriteria.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                sql.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
            }
            return sql;
    }
    
    /**
     * Returns SOFTWAREID from the first HotFixSoftwareInfo row for the hotfix, or null when none
     * exists; if several software ids are mapped, only one is used and the rest are ignored.
     */
    @Tables(read = "HotFixSoftwareInfo", modify = {})
	private Long getHotfixSoftwareId(Long hotfixId) throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("HotFixSoftwareInfo"));
        Criteria criteria = new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hotfixId,
                QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "*"));
        DataObject dObject = getDataObject(sql);
        if (dObject.containsTable("HotFixSoftwareInfo")) {
            return (Long) dObject.getFirstRow("HotFixSoftwareInfo").get("SOFTWAREID");
        }
        return null;
    }
    
    /**
     * Builds, without running, the query of workstations that have the hotfix, with owner name,
     * OS, and when and by whom it was installed. The INNER join to SystemHotFixInfo, together with
     * the HOTFIXID criterion, keeps only workstations holding a record for this hotfix. The owner
     * and OS joins are LEFT, so missing data shows as null.
     */
    @Tables(read = {"SystemInfo", "SystemHotFixInfo", "OsInfo", "AaaUser"}, modify = {})
    public SelectQuery getServicePackInstalledSQL(Long hotfixId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
        String[] baseColumns = {"WORKSTATIONID"};
        String[] derivedColumns = {"RESOURCEID"};
        
        Join resourceOwner = new Join("SystemInfo", "ResourceOwner", baseColumns, derivedColumns, Join.LEFT_JOIN);
        sql.addJoin(resourceOwner);
        
        derivedColumns = new String[]{"USERID"};
        
        Join sduser = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, Join.LEFT_JOIN);
        sql.addJoin(sduser);
        
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        
        Join aaauser = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, Join.LEFT_JOIN);
        sql.addJoin(aaauser);
        
        baseColumns = new String[]{"USER_ID"};
        
        Join contactInfo = new Join("AaaUser", "AaaUserContactInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sql.addJoin(contactInfo);
        
        baseColumns = new String[]{"WORKSTATIONID"};
        
        Join osinfo = new Join("SystemInfo", "OsInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sql.addJoin(osinfo);
        
        baseColumns = new String[]{"WORKSTATIONID"};
        
        Join hotfixInfo = new Join("SystemInfo", "SystemHotFixInfo", baseColumns, baseColumns, Join.INNER_JOIN);
        sql.addJoin(hotfixInfo);
        
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME", "Workstation"));
        
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FullName"));
        
        sql.addSelectColumn(Column.getColumn("OsInfo", "OSNAME", "OS"));
        
        sql.addSelectColumn(Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID"));
        sql.addSelectColumn(Column.getColumn("SystemHotFixInfo", "HOTFIXID"));
        sql.addSelectColumn(Column.getColumn("SystemHotFixInfo", "INSTALLEDON", "InstalledOn"));
        sql.addSelectColumn(Column.getColumn("SystemHotFixInfo", "INSTALLEDBY", "InstalledBy"));
        
        Criteria criteria = new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
           sql.addJoin(new Join("SystemHotFixInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        
        return sql;
    } 
    
    /**
     * Returns the hotfix's name and description plus each mapped software id and name. Because of
     * the INNER join to SystemHotFixInfo, the hotfix appears only if it has at least one
     * installation record, and under restricted access the site criteria may narrow these records
     * further. The software joins are LEFT, so a hotfix with no mapping still returns its
     * HotFixList row.
     */
    @Tables(read = {"HotFixList", "HotFixSoftwareInfo", "SoftwareList"}, modify = {})
    public DataObject getHotfixInfo(Long hotfixId) throws Exception {
        SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("HotFixList"));
        sql.addSelectColumn(Column.getColumn("HotFixList", "HOTFIXID"));
        sql.addSelectColumn(Column.getColumn("HotFixList", "HOTFIXNAME", "Hotfix"));
        sql.addSelectColumn(Column.getColumn("HotFixList", "DESCRIPTION"));
        
        sql.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"));
        sql.addSelectColumn(Column.getColumn("HotFixSoftwareInfo", "SOFTWAREID"));
        
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        
        String[] baseColumns = new String[]{"HOTFIXID"};
        String[] derivedColumns = new String[]{"HOTFIXID"};
        
        Join hotfixSoftwareInfo = new Join("HotFixList", "HotFixSoftwareInfo", baseColumns, derivedColumns, Join.LEFT_JOIN);
        sql.addJoin(hotfixSoftwareInfo);
        
        baseColumns = new String[]{"HOTFIXID"};
        
        Join systemHotfixInfo = new Join("HotFixList", "SystemHotFixInfo", baseColumns, baseColumns, Join.INNER_JOIN);
        sql.addJoin(systemHotfixInfo);
        
        baseColumns = new String[]{"SOFTWAREID"};
        derivedColumns = new String[]{"SOFTWAREID"};
        
        Join softwareList = new Join("HotFixSoftwareInfo", "SoftwareList", baseColumns, derivedColumns, Join.LEFT_JOIN);
        sql.addJoin(softwareList);
        
        Criteria criteria = new Criteria(Column.getColumn("HotFixList", "HOTFIXID"), hotfixId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
           sql.addJoin(new Join("SystemHotFixInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        
        return this.getDataObject(sql);         
    }
    
    /**
     * Updates a hotfix's name, description and flag, and replaces its software mapping with
     * softwareIds. Nothing is written when getHotfixInfo returns an empty DataObject, which
     * includes the case of a hotfix with no installation record returned by that query.
     */
    @Tables(read = {}, modify = {"HotFixList","HotFixSoftwareInfo"})
    public void saveHotfixDetails(Long hotfixId, String hotfixName, String hotfixDesc, String hotfixType, Long[] softwareIds) throws Exception{
        try {            
            DataObject hotfixDO = getHotfixInfo(hotfixId);            
            DataObject hotfixSoftwareDO = this.createNewEmptyDataObject();
            
            if(!hotfixDO.isEmpty()) {          
                Row row = hotfixDO.getRow("HotFixList");
                row.set("HOTFIXNAME", hotfixName);
                row.set("DESCRIPTION", hotfixDesc);
                
                // Sets ISHOTFIX when the value is "true" in any letter case; any other value, or
                // null, leaves the stored flag unchanged.
                if(hotfixType != null && "true".equals(hotfixType.toLowerCase())){
                    row.set("ISHOTFIX",Boolean.TRUE);
                }
                
                // Collects the new mapping rows in a separate DataObject so they can be added
                // after the old ones are deleted.
                if(softwareIds != null){
                    for(Long softwareId:softwareIds){
                        Row rowObj = new Row("HotFixSoftwareInfo");
                        
                        rowObj.set("HOTFIXID", hotfixId);
                        rowObj.set("SOFTWAREID",softwareId);
                        
                        hotfixSoftwareDO.addRow(rowObj);
                    }
                }                
                hotfixDO.updateRow(row);
                
                // Runs the update, delete and add in one transaction. The delete removes every
                // existing mapping for the hotfix, so the add leaves exactly the given software
                // ids, and null or empty softwareIds clears the mapping.
                beginTransaction();
                update(hotfixDO); 
                delete(new Criteria(Column.getColumn("HotFixSoftwareInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL));  
               if(!hotfixSoftwareDO.isEmpty()){
                  this.add(hotfixSoftwareDO);        
                }
                commitTransaction();  
            }
        } catch (Exception e) {
            // On any failure, including one before beginTransaction, this calls
            // rollbackTransaction and rethrows the original exception.
            rollbackTransaction();
            throw e;
        }
    }
    
    /**
     * Deletes the hotfix's installation records for the given workstations. With null or empty
     * workstationIds the workstation condition is skipped and every record of the hotfix is
     * deleted.
     */
    @Tables(read = {}, modify = "SystemHotFixInfo")
    public void deleteHotfixes(final Long hotfixId, final Long[] workstationIds) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SystemHotFixInfo", "HOTFIXID"), hotfixId, QueryConstants.EQUAL);
        if(workstationIds != null && workstationIds.length > 0) {
            criteria = criteria.and(Column.getColumn("SystemHotFixInfo", "WORKSTATIONID"), workstationIds, QueryConstants.IN);
        }
        delete(criteria);
    }
    
    /**
     * Wraps the single id in a one-element array for the array overload.
     */
    @Tables(read = "SoftwareInfo", modify = {})    
    public DataObject getInstalledWorkstationDetails(Long softwareId) throws Exception {
        return getInstalledWorkstationDetails(new Long[] {softwareId});
    }
    
    /**
     * Returns each SoftwareInfo row, with its id and workstation, whose software is in
     * softwareIds; under restricted access the site criteria is applied.
     */
    @Tables(read = "SoftwareInfo", modify = {})
    public DataObject getInstalledWorkstationDetails(Long[] softwareIds) throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareIds, QueryConstants.IN);
        sql.setCriteria(criteria);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
           sql.addJoin(new Join("SoftwareInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }
        return this.getDataObject(sql);
    }
    
    /**
     * Builds, without running, a per-hotfix list with name, description and an Installed count.
     * The LEFT join keeps hotfixes that have no installation records, and COUNT over their null
     * SYSTEMHOTFIXINFOID gives 0.
     */
    @Tables(read = {"HotFixList", "SystemHotFixInfo"}, modify = {})
    public SelectQuery getHotfixListSelectQuery() throws Exception{
        SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("HotFixList"));
        String[] baseTableColumns = {"HOTFIXID"};
        Join hotfixInfo = new Join("HotFixList", "SystemHotFixInfo", baseTableColumns, baseTableColumns, Join.LEFT_JOIN);
        sql.addJoin(hotfixInfo);
        
        sql.addSelectColumn(Column.getColumn("HotFixList", "HOTFIXID"));
        Column hotfixName=Column.getColumn("HotFixList", "HOTFIXNAME","Hotfix");
	sql.addSelectColumn(hotfixName);
	Column description=Column.getColumn("HotFixList", "DESCRIPTION","DESCRIPTION");
	sql.addSelectColumn(description);
	// Counts distinct SYSTEMHOTFIXINFOID values in each group; the column's name and alias are
	// both set to Installed, so the result exposes the count under that name.
	Column installed=Column.getColumn("SystemHotFixInfo", "SYSTEMHOTFIXINFOID");
	installed = installed.distinct();
        installed = installed.count();
        installed.setColumnAlias("Installed");
        installed.setColumnName("Installed");
        sql.addSelectColumn(installed);

        // Lists every non-aggregated select column, so grouping on these three makes the count per
        // hotfix.
        List list = new ArrayList (4);
        list.add(Column.getColumn("HotFixList", "HOTFIXID")); 
        list.add(hotfixName); 
        list.add(Column.getColumn("HotFixList", "DESCRIPTION","DESCRIPTION")); 
        GroupByClause gbc = new GroupByClause (list);
        sql.setGroupByClause(gbc);

        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
           sql.addJoin(new Join("SystemHotFixInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
           ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }

        return sql;   
    }
    
    /**
     * Filters the DataObject from getSoftwareManufacturerList in memory instead of issuing a new
     * query, and returns the first matching row's SWMANUFACTURERID, or null when no name matches.
     */
    @Tables(read = "SoftwareManufacturer", modify = {})
    public Long getSoftwareManufacturerId(String manufacturerName) throws Exception{
        DataObject dObject = getSoftwareManufacturerList();
        Criteria criteria = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"), manufacturerName, QueryConstants.EQUAL, false);
        Row manufacturerRow = dObject.getRow("SoftwareManufacturer", criteria);
        if(manufacturerRow != null) {
            return (Long)manufacturerRow.get("SWMANUFACTURERID");
        }
        
        return null;
    }

    /**
     * Performs the same in-memory lookup keyed by id and returns the manufacturer NAME, or null.
     */
    @Tables(read = "SoftwareManufacturer", modify = {})
    public String getSoftwareManufacturerName(Long manufacturerId) throws Exception{
        DataObject dObject = getSoftwareManufacturerList();
        Criteria criteria = new Criteria(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL);
        Row manufacturerRow = dObject.getRow("SoftwareManufacturer", criteria);
        if(manufacturerRow != null) {
            return (String)manufacturerRow.get("NAME");
        }
        
        return null;
    }

    /**
     * Delegates to ServiceDeskUtil; both manufacturer lookups above search this DataObject.
     */
    @Tables(read = "SoftwareManufacturer", modify = {})
    public DataObject getSoftwareManufacturerList() throws Exception {
        return ServiceDeskUtil.getInstance().getSoftwareManufacturerList();
    }
    
    /**
     * Unlike getSoftwareTypeId(String), this reads ComponentType and returns the COMPONENTTYPEID
     * of the type named "Software", or null when no such row exists.
     */
    @Tables(read = "ComponentType", modify = {})
    public Long getSoftwareTypeId() throws Exception{
        Long softwareTypeId = null;
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), "Software", QueryConstants.EQUAL);
        DataObject componentTypeDO = DataAccessUtil.getInstance().get("ComponentType", criteria);
        if(componentTypeDO.containsTable("ComponentType")) {
            softwareTypeId = (Long)componentTypeDO.getFirstValue("ComponentType", "COMPONENTTYPEID");
        }
        return softwareTypeId;
    }
    
    /**
     * Returns the first SoftwareInfo row for this software on this workstation, carrying only
     * SOFTWAREINFOID, or null when the software is not recorded there.
     */
    @Tables(read = "SoftwareInfo", modify = {})
    public Row getInstallationObject(Long softwareId, Long workstationId) throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        DataObject dObject = getDataObject(sql);
        if(dObject.containsTable("SoftwareInfo")) {
            return dObject.getFirstRow("SoftwareInfo");
        }
        return null;
    }
    
    /**
     * Returns the compliance type id of the first SWComplianceDetails row for the software, or -1
     * when there is none, so callers test for -1 rather than null.
     */
    @Tables(read = "SWComplianceDetails", modify = {})    
    public Long getSoftwareComplianceTypeId(Long softwareId) throws Exception {
        SelectQuery sql = (SelectQuery) new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SWCOMPLIANCETYPEID"));
        sql.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"),softwareId,QueryConstants.EQUAL));
        DataObject dObject = this.getDataObject(sql);
        if(dObject.containsTable("SWComplianceDetails")) {
            return (Long)dObject.getFirstRow("SWComplianceDetails").get("SWCOMPLIANCETYPEID");
        }        
        return -1L;
    }
    
    /**
     * Returns true only when the workstation has a SoftwareInfo row for the suite with
     * ISSUITEINSTALLATION true; rows for the same software without that flag do not count.
     */
    @Tables(read = "SoftwareInfo", modify = {})    
    public boolean isSuiteAlreadyDiscovered(Long suiteSoftwareId, Long workstationId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), suiteSoftwareId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), true, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
        if(dObj.containsTable("SoftwareInfo")) {
            return true;            
        }
        return false;
    }
    
    /**
     * Collects the SOFTWAREID of each SuiteSoftwares row whose SUITESOFTWAREID is the given suite,
     * reading them from the DataObject returned by CommonAssetUtil.getSuiteDetails.
     */
    @Tables(read = "SuiteSoftwares", modify = {})    
    public List<Long> getSuiteComponentSoftwareIds(Long suiteSoftwareId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"), suiteSoftwareId, QueryConstants.EQUAL);
        DataObject suiteDetails = CommonAssetUtil.getInstance().getSuiteDetails(cri);
        List list = new ArrayList();
        Iterator it = suiteDetails.getRows("SuiteSoftwares");
        while(it.hasNext()) {
            list.add((Long)((Row)it.next()).get("SOFTWAREID"));
        }
        return list;
    }

    /**
     * Keeps those ids from softwareIds whose SOFTWARETYPEID equals the id of the "Managed" type.
     * softwareIds must not be null, because toArray is called on it. When no id matches, null is
     * returned instead of an empty list.
     */
    public List<Long> getManagedSoftware(List<Long> softwareIds) throws Exception {
        List<Long> managedSoftwareIds = null;
        SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds.toArray(), QueryConstants.IN);
        criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dObject = getDataObject(query);
        if(dObject.containsTable("SoftwareList")) {
            // Sizes the list to the number of matched rows.
            managedSoftwareIds = new ArrayList(dObject.size("SoftwareList"));
            Iterator it = dObject.getRows("SoftwareList");
            while(it.hasNext()) {
                managedSoftwareIds.add((Long)((Row)it.next()).get("SOFTWAREID"));
            }
        }        
        return managedSoftwareIds;
    }
    
    /**
     * Returns true when any SoftwareInfo row links the software and the workstation, whatever its
     * ISSUITEINSTALLATION value.
     */
    @Tables(read = "SoftwareInfo", modify = {})    
    public boolean isAlreadyDiscovered(Long softwareId, Long workstationId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("SoftwareInfo", cri);
        if(dObj.containsTable("SoftwareInfo")) {
            return true;            
        }
        return false;
    }
    
    /**
     * Returns the workstations holding at least ruleValue component installations of the suite
     * softwareId. Each SuiteSoftwares row of the suite is joined to its SoftwareInfo
     * installations, suite-level installations are excluded, and resources in the states returned
     * by getDisposedAndExpiredStates are dropped. Rows are grouped by workstation and kept when
     * the count reaches ruleValue: with ruleValue 3, a workstation holding 3 components matches
     * and one holding 2 does not.
     */
    public List<Long> getMatchedSuiteInstallations(Long softwareId, Long ruleValue) throws Exception {
        List<Long> matchedList = new ArrayList<Long>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
            String[] swId = {"SOFTWAREID"};
            Join softwareInfo = new Join("SuiteSoftwares", "SoftwareInfo", swId, swId, Join.LEFT_JOIN);
            query.addJoin(softwareInfo);
            String[] workstationId = {"WORKSTATIONID"};
            String[] resourceId = {"RESOURCEID"};
            Join resources = new Join("SoftwareInfo","Resources", workstationId, resourceId, Join.LEFT_JOIN);
            query.addJoin(resources);
            Criteria criteria = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"), softwareId, QueryConstants.EQUAL);//No I18N
            criteria = criteria.and(Column.getColumn("SoftwareInfo","ISSUITEINSTALLATION"), false, QueryConstants.EQUAL); //No I18N
            ArrayList stateIds = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
            criteria = criteria.and(Column.getColumn("Resources", "RESOURCESTATEID"), stateIds.toArray(), QueryConstants.NOT_IN); //NO I18N
            query.setCriteria(criteria);
            List groupByColumn = new ArrayList(1);
            groupByColumn.add(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
            // Gives the count column the SOFTWAREINFOID name, the InstallationCount alias and the
            // SoftwareInfo table alias; the same object is reused in the group-by clause's HAVING
            // criteria.
            Column countColumn = new Column("SoftwareInfo", "SOFTWAREINFOID").count();
            countColumn.setColumnName("SOFTWAREINFOID");  //No I18N
            countColumn.setColumnAlias("InstallationCount");  //No I18N
            countColumn.setTableAlias("SoftwareInfo");  //No I18N
            query.addSelectColumn(countColumn);
            GroupByClause groupBy = new GroupByClause(groupByColumn, new Criteria(countColumn, ruleValue, QueryConstants.GREATER_EQUAL));
            query.setGroupByClause(groupBy);
            // The count is added before WORKSTATIONID, so WORKSTATIONID is column 2 of the result
            // set, which rs.getLong(2) reads; reordering these calls would change that index.
            query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
            // MDHSettings may change the query, so this call must come before getSelectSQL turns
            // the query into SQL text.
            MDHSettings.getInstance().updateHelpdeskCriteria(query);
            // Runs the query over a plain JDBC connection and statement instead of getDataObject,
            // so results are read as raw columns.
            conn = DBUtilities.getInstance().getConnection("Get Charts For Report");// NO I18N
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(query));
            while (rs.next()) {
                matchedList.add(rs.getLong(2));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            throw exp;
        } finally {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return matchedList;
    }

}
