/*
 * Recomputes software license compliance and stores it in SWComplianceDetails (one row per
 * software) and SWComplianceBySite (one row per site and software pair). Each entry point cuts its
 * software IDs into batches of at most 100 and passes each batch to
 * calculateComplianceForSoftware. That method adds linked downgrade and upgrade software to the
 * batch, refreshes SoftwareLicenses.ALLOCATED, applies the suite scan rules, and then rebuilds the
 * overall rows and, when sites exist, the per-site rows. Each rebuild runs a fixed chain of
 * loaders that fill one shared map of detail objects, replaces the stored rows, and then sets the
 * compliance type through ordered update statements. The static complianceCalculatedCount records
 * progress and is set to -1 when a step fails; pending entries in ComplianceCalculationUtil are
 * cleared once a batch finishes.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.DiscoverDetails;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalculateCompliance
{
    private Properties p = new Properties();

    private static Logger logger = Logger.getLogger(CalculateCompliance.class.getName());

    /**
     * This method is used to calculate the compliance details for all software, in batches of 100 software IDs.
     */
    public void calculate() throws Exception
    {
        // Only SOFTWAREID is selected, because each page is used only to build the list of IDs for
        // one batch.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SoftwareList"));
        sq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        int startIndex = 0;
        int noOfRows = 100;
        // The range reads SoftwareList 100 rows at a time, starting at index 0; the same query
        // object is reused and only its range changes.
        sq.setRange(new Range(startIndex, noOfRows));
        DataObject softwareIdsDO = DataAccessUtil.getInstance().get(sq);
        // The loop ends when a fetched page has no SoftwareList rows, which happens once
        // startIndex moves past the last software.
        while (softwareIdsDO.containsTable("SoftwareList") && !softwareIdsDO.isEmpty())
        {
            ArrayList<Long> softwareIds = new ArrayList<>();
            Iterator it = softwareIdsDO.getRows("SoftwareList");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long softwareId = (Long) row.get("SOFTWAREID");
                softwareIds.add(softwareId);
            }
            // A failing batch is logged and skipped so the later pages are still processed.
            // calculateComplianceForSoftware has already reset the schedule compliance status
            // before it rethrows, so the next batch starts with that flag cleared.
            try {
                calculateComplianceForSoftware(softwareIds.toArray(new Long[softwareIds.size()]));
            }
            catch(Exception e) {
                logger.log(Level.SEVERE, "Exception while calculating compliance for batch with the following software IDs : {0}", new Object[]{softwareIds});
                e.printStackTrace();
                logger.log(Level.INFO, "Continuing compliance calculation for the next batch...");
            }
            // The offset moves by the page size whether or not the batch succeeded, so the pages
            // start at 0, 100, 200 and so on, and a failed batch is not retried in this run.
            startIndex = startIndex+noOfRows;
            sq.setRange(new Range(startIndex, noOfRows));
            softwareIdsDO = DataAccessUtil.getInstance().get(sq);
        }
    }
    /**
     * Recalculates only the software that ComplianceCalculationUtil lists as modified, in slices
     * of at most 100 IDs. When isScanRunning is true, software scanned less than 60 seconds ago is
     * held back. Unlike calculate(), an exception from one slice propagates and stops the slices
     * that follow.
     */
    public void calculate(boolean isScanRunning) throws Exception
    {
        Long[] softwareIds = getSoftwareIdsToCalculateCompliance(isScanRunning);
        int batchSize = 100;
        // A null array means nothing is pending or the ID lookup failed, and in both cases no
        // batch runs.
        if(softwareIds != null)
        {
            for(int i = 0; i < softwareIds.length; i=i+batchSize)
            {
                // Only the last slice can be shorter. With 250 IDs the slices are [0,100),
                // [100,200) and [200,250): at i = 200 batchSize becomes min(100, 50) = 50, and the
                // loop ends at i = 250.
                batchSize = Math.min(batchSize, softwareIds.length-i);
                Long[] softwares = Arrays.copyOfRange(softwareIds, i, batchSize+i);
                calculateComplianceForSoftware(softwares);
            }
        }
    }
    /**
     * Recalculates the given IDs in slices of at most 100, like calculate(boolean). Any exception
     * is printed and not rethrown, so the caller cannot tell whether every slice finished. A
     * failure also skips the slices after the one that failed.
     */
    public void calculate(Long[] softwareIds) throws Exception
    {
        try
        {
            int batchSize = 100;
            if(softwareIds != null)
            {
                for(int i = 0; i < softwareIds.length; i=i+batchSize)
                {
                    batchSize = Math.min(batchSize, softwareIds.length-i);
                    Long[] softwares = Arrays.copyOfRange(softwareIds, i, batchSize+i);
                    calculateComplianceForSoftware(softwares);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Runs the full pipeline for one batch. The schedule compliance flag in
     * ComplianceCalculationUtil is set for the whole run and cleared both on success and on
     * failure. A null array would mean all software at every step, because each step below treats
     * null that way.
     */
    private void calculateComplianceForSoftware(Long[] softwareIds) throws Exception
    {
        try
        {
            ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(true);
            logger.log(Level.INFO, "#######SOFTWARE compliance started######");
            // The time is taken before any work starts. Software rescanned while this batch runs
            // has a lastScanTime after this moment and stays pending for the next run.
            Long scheduleRunTime = System.currentTimeMillis();
            if(softwareIds != null)
            {
                // Adding the software on both sides of each downgrade relation keeps them in the
                // same calculation. The allocated-to-others counts of a base license depend on
                // installations assigned to its downgraded licenses, so both sides must be counted
                // together.
                List<Long> softwareIdsList = getSoftwareIdWithDowngradeUpgrade(softwareIds);
                softwareIds = softwareIdsList.toArray(new Long[softwareIdsList.size()]);
            }
            // ALLOCATED on SoftwareLicenses is refreshed for the licenses of this batch before
            // either compliance table is rebuilt. A failure here sets the counter to -1 and aborts
            // the batch.
            updateAllocatedDetails(softwareIds);
            logger.log(Level.INFO, "\nApplying suite scan rule");
            // The suite scan rules run before the rebuilds because the installed and usage queries
            // filter on ISSUITEINSTALLATION. Any installation change made through SoftwareUtil
            // here is therefore visible to the counts read afterwards.
            applySuiteScanRule(softwareIds);
            logger.log(Level.INFO, "\nSuite scan rule applied");
            logger.log(Level.INFO, "\nUpdating overall software compliance");
            // The overall rebuild runs before the site rebuild. Both read the same source tables
            // but write different target tables, and both use the shared progress counter.
            updateOverallSoftwareCompliance(softwareIds);
            logger.log(Level.INFO, "\nOverall software compliance - COMPLETED");
            // getSiteCount returns 0, never null, when no site matches. In that case the per-site
            // table is left untouched for this batch.
            Integer siteCount = getSiteCount();
            if(siteCount != null && siteCount > 0)
            {
                logger.log(Level.INFO, "\nUpdating site based software compliance");
                updateSoftwareComplianceForSite(softwareIds, siteCount);
                logger.log(Level.INFO, "\nSite based software compliance - COMPLETED");
            }
            // Pending entries are removed only for software in this batch whose last scan ended
            // before the batch started. An entry rescanned during the run is kept so the next run
            // picks it up.
            Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
            DiscoverDetails discoverDetails = null;
            if(modifiedSoftwareIds != null && modifiedSoftwareIds.size() > 0 && softwareIds != null)
            {
                ArrayList filterArray = new ArrayList();
                for(Long softwareId : softwareIds)
                {
                    discoverDetails = (DiscoverDetails) modifiedSoftwareIds.get(softwareId);
                    if(discoverDetails != null)
                    {
                        // Example: scheduleRunTime 10,000 and lastScanTime 9,500 removes the entry
                        // and queues its ID for deletion; lastScanTime 10,200 keeps it pending.
                        if(scheduleRunTime > discoverDetails.lastScanTime)
                        {
                            modifiedSoftwareIds.remove(softwareId);
                            filterArray.add(softwareId);
                        }
                    }
                }
                if(filterArray.size() > 0)
                {
                    // The delete-processed flag in ComplianceCalculationUtil is true only while
                    // the CompliancePendingList rows are deleted, and it is cleared right after
                    // the delete returns.
                    ComplianceCalculationUtil.getInstance().setDeleteProcessed(true);
                    // The IDs removed from the in-memory map are also deleted from
                    // CompliancePendingList, so the stored pending list matches the map.
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("CompliancePendingList", "SOFTWAREID"), filterArray.toArray(), QueryConstants.IN));
                    ComplianceCalculationUtil.getInstance().setDeleteProcessed(false);
                }
            }
            ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(false);
            logger.log(Level.INFO, "#######SOFTWARE compliance finished######");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The status reset is attempted even after a failure. If the reset itself throws, its
            // trace is printed and the original exception is still the one thrown.
            try
            {
                ComplianceCalculationUtil.getInstance().setScheduleComplianceStatus(false);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                throw e;
            }
            throw e;
        }
    }
    /**
     * Counts SiteDefinition rows that have a matching SDOrganization row through the inner join on
     * SITEID = ORG_ID. The sort on organization name has no effect on the count, and the method
     * returns 0 when no row matches.
     */
    private Integer getSiteCount() throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq.addJoin(new Join("SiteDefinition","SDOrganization",new String[] {"SITEID"},new String[] {"ORG_ID"},Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        if(doWO.containsTable("SiteDefinition"))
        {
            return doWO.size("SiteDefinition");
        }
        return 0;
    }
    /**
     * Collects CAL-tracked licenses whose INSTALLATIONSCOUNT is null, each as a
     * "softwareId-siteId" string, for the per-site CAL marking. On a query failure it sets
     * complianceCalculatedCount to -1 and returns the entries collected so far.
     */
    private List getUnlimitedCALPurchasedSite() throws Exception
    {
        List unlimitedCALSoftwares = new ArrayList<>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select SOFTWAREID, res.SITEID from SoftwareLicenses sl LEFT JOIN Resources res ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN ComponentDefinitionSoftware cds ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' AND INSTALLATIONSCOUNT IS NULL"));
            while(rs.next())
            {
                // ResultSet.getLong returns 0 for SQL NULL, so a license whose resource has no
                // site gives an entry such as "42-0".
                unlimitedCALSoftwares.add(rs.getLong(1)+"-"+rs.getLong(2));
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            return unlimitedCALSoftwares;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return unlimitedCALSoftwares;
    }
    /**
     * Progress counter shared by every instance and every run, because it is static. Rows built
     * for the overall and per-site tables increment it, a finished site pass sets it to the site
     * count, and any failed step sets it to -1.
     */
    public static int complianceCalculatedCount = 0;

    /**
     * This method is used to calculate the compliance details for the given software IDs for each site.
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param siteCount Number of sites
     */
    public void updateSoftwareComplianceForSite(Long[] softwareIds, Integer siteCount) throws Exception
    {
        logger.log(Level.INFO, "SITE BASED COMPLIANCE STARTED");
        // The chain must start with getInstalledDetailsBySite, which creates the map. Each later
        // loader fills one field on an existing entry or adds an entry for a key it has not seen.
        // Keys are "siteId-softwareId", with -1 meaning no site, for example "3-42" or "-1-42".
        Map<String, SiteSoftwareDetails> details = getInstalledDetailsBySite(softwareIds);
        details = getPurchasedDetailsBySite(softwareIds, details);
        details = getDirectlyAllocatedInstallationBySite(softwareIds, details);
        details = getAllocatedDetailsBySite(softwareIds, details);
        details = getAllocatedToOtherDetailsBySite(softwareIds, details);
        details = getUsageDetailsBySite(softwareIds, details);
        details = getCALDetailsBySite(softwareIds, details);
        Connection conn = null;
        Statement stmt = null;
        try
        {
            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            String siteSoftware = null;
            String separator = "-";
            Row row = null;
            SiteSoftwareDetails softwareObj = null;
            // progressTarget is the number of entries per site, rounded down. For example, 250
            // entries over 5 sites gives 50, so the counter moves on totalCount 50, 100, and so on
            // up to 250. With fewer entries than sites it is 0, and every entry moves the counter.
            // siteCount is above 0 because the only shown caller checks it.
            int progressTarget = (details.size()/siteCount);
            int totalCount = 1;
            Long available = 0L;
            getAlreadyCalculatedSoftwares();
            for(Iterator it = details.keySet().iterator(); it.hasNext();)
            {
                siteSoftware = (String) it.next();
                softwareObj = details.get(siteSoftware);
                if(softwareObj == null)
                {
                    totalCount = totalCount+1;
                    continue;
                }
                // Available is purchased minus the installations assigned directly to those
                // licenses and to their downgrade licenses, floored at 0. For example, purchased
                // 10, directly allocated 7 and allocated to others 2 gives 1. Without a positive
                // purchase it is 0.
                if(softwareObj.purchased > 0)
                {
                    available = softwareObj.purchased-(softwareObj.directlyallocated+softwareObj.allocatedtoothers);
                    available = available < 0 ? 0 :available;
                }
                else
                {
                    available = 0L;
                }
                row = new Row("SWComplianceBySite");
                row.set("SOFTWAREID", softwareObj.softwareId);
                // Entries with site -1 are stored with a null SITEID, so the table never holds -1
                // as a site.
                row.set("SITEID", softwareObj.siteId == -1 ? null : softwareObj.siteId);
                row.set("INSTALLED", softwareObj.installed);
                // License and CAL totals are written only for rows with a positive site ID.
                // Unsited rows always get 0 for both, whatever the loaders collected.
                if(softwareObj.siteId > 0){
                    row.set("TOTALSITELICENSES", softwareObj.purchased);
                    row.set("CALCOUNT", softwareObj.cal);
                }else{
                    row.set("TOTALSITELICENSES", 0L);
                    row.set("CALCOUNT", 0L);
                }
                row.set("ALLOCATED", softwareObj.allocated);
                row.set("AVAILABLE", available);
                row.set("ALLOCATEDTODOWNGRADESW", softwareObj.allocatedtoothers);
                row.set("FREQUENTLYUSED", softwareObj.frequentlyUsed);
                row.set("OCCASIONALLYUSED", softwareObj.occasionallyUsed);
                row.set("RARELYUSED", softwareObj.rarelyUsed);
                dObject.addRow(row);
                if(progressTarget == 0 || (totalCount%progressTarget) == 0)
                {
                    complianceCalculatedCount = complianceCalculatedCount+1;
                }
                totalCount = totalCount+1;
            }
            // The old rows are deleted only after the new ones are built in memory, so a loader
            // failure above leaves the previous rows in place. With null IDs, the NOT_EQUAL
            // criterion on a null value is used to remove the rows for all software.
            if(softwareIds != null)
            {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareIds, QueryConstants.IN));
            }
            else
            {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), null, QueryConstants.NOT_EQUAL));
            }
            DataAccessUtil.getInstance().add(dObject);
            logger.log(Level.INFO, "UPDATING SITE BASED COMPLIANCE IN DATABASE.\n");
            // getUnlimitedPurchasedSoftwares is called with null, so its list covers every
            // software with an unlimited non-CAL license, not only this batch. Setting
            // TOTALSITELICENSES to -1 marks those rows as unlimited for the status updates below.
            List<Long> unlimitedLicensesPurchasedSoftwares = getUnlimitedPurchasedSoftwares(null);
            if(unlimitedLicensesPurchasedSoftwares.size() > 0)
            {
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
                update.setUpdateColumn("TOTALSITELICENSES", -1L);
                Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), unlimitedLicensesPurchasedSoftwares.toArray(), QueryConstants.IN);
                update.setCriteria(criteria);
                DataAccessUtil.getInstance().update(update);
            }
            // Each "softwareId-siteId" entry sets CALCOUNT to -1 using the software ID alone, so
            // every site row of that software is updated. The part after the dash is not used.
            List<String> unlimitedCALSoftwares = getUnlimitedCALPurchasedSite();
            for(String tmp : unlimitedCALSoftwares)
            {
                // Splitting on "-" puts the software ID at index 0. Both IDs come from getLong and
                // are never negative here, so the split always has two parts.
                String[] softwareAndSiteIds = tmp.split("-");
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
                update.setUpdateColumn("CALCOUNT", -1L);
                Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), Long.parseLong(softwareAndSiteIds[0]), QueryConstants.EQUAL);
                update.setCriteria(criteria);
                DataAccessUtil.getInstance().update(update);
            }
            Long underLicensedId = null;
            Long overLicensedId = null;
            Long compliantId = null;
            // The three type IDs are found by their COMPLIANCETYPE text. If one of the texts is
            // missing, its ID stays null and is concatenated into the update statements as the
            // word null.
            dObject = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria) null);
            if(dObject.containsTable("SWComplianceType"))
            {
                Row tempRow = null;
                String complianceType = null;
                for(Iterator it = dObject.getRows("SWComplianceType"); it.hasNext();)
                {
                    tempRow = (Row) it.next();
                    complianceType = (String) tempRow.get("COMPLIANCETYPE");
                    if("Compliant".equals(complianceType))
                    {
                        compliantId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
                        continue;
                    }
                    if("Under Licensed".equals(complianceType))
                    {
                        underLicensedId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
                        continue;
                    }
                    if("Over Licensed".equals(complianceType))
                    {
                        overLicensedId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
                    }
                }

            }
            // This suffix limits the status updates to software whose type has
            // ENABLESOFTWARECOMPLIANCE set to 'true' and, for a batch, to the batch IDs.
            // Arrays.toString gives "[1, 2, 3]"; cutting the first and last character leaves "1,
            // 2, 3" for the IN list.
            StringBuilder query = new StringBuilder("AND SOFTWAREID IN (SELECT sl.SOFTWAREID FROM SOFTWARELIST sl LEFT JOIN SOFTWARETYPE st ON sl.SOFTWARETYPEID = st.SOFTWARETYPEID WHERE st.ENABLESOFTWARECOMPLIANCE='true' ");
            StringBuilder str = new StringBuilder(Arrays.toString(softwareIds));
            if(softwareIds != null) {
                query.append("AND sl.SOFTWAREID IN (").append(str.substring(1, str.length()-1)).append("))");
            }
            else {
                query.append(")");
            }
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Negative availability is cleared first for every row, without the suffix, so none of
            // the status conditions below sees a negative AVAILABLE.
            stmt.executeUpdate("update SWComplianceBySite SET AVAILABLE = 0 WHERE AVAILABLE < 0");
            // The five status updates run in order, and later ones overwrite earlier ones. First
            // unlimited rows are set compliant, then rows where licenses or installations equal
            // allocations with nothing available, then over licensed where anything is available.
            // Last, rows where installations exceed allocations, except unlimited ones, become
            // under licensed. For example, INSTALLED 5, ALLOCATED 3, AVAILABLE 2 is set over
            // licensed and then under licensed.
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+compliantId+" WHERE TOTALSITELICENSES = -1 "+query);
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+compliantId+" WHERE TOTALSITELICENSES = ALLOCATED AND AVAILABLE = 0 "+query);
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+compliantId+" WHERE INSTALLED = ALLOCATED AND AVAILABLE = 0 "+query);
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+overLicensedId+" WHERE AVAILABLE > 0 "+query);
            stmt.executeUpdate("update SWComplianceBySite SET SWCOMPLIANCETYPEID = "+underLicensedId+" WHERE INSTALLED > ALLOCATED AND TOTALSITELICENSES != -1 "+query);
            // On success the counter ends at the site count. An exception in this block sets it to
            // -1 and is not rethrown, so calculateComplianceForSoftware continues with the pending
            // cleanup.
            complianceCalculatedCount = siteCount;
        }
        catch(Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
        }
        finally
        {
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        logger.log(Level.INFO, "SITE BASED COMPLIANCE COMPLETED");
    }
    /**
     * Builds the per-software map of installation counts. It leaves out installations on computers
     * whose state is Expired or Disposed, and suite installations. Any failure sets the counter to
     * -1 and is rethrown before any target table is changed.
     */
    private Map<Long, SoftwareDetails> getInstalledDetails(Long[] softwareIds) throws Exception
    {
        Map swDetails = new LinkedHashMap();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            try
            {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                StringBuilder query = new StringBuilder("");
                if(softwareIds != null)
                {
                    // SoftwareList drives the query through LEFT JOINs, and the IS NULL checks
                    // keep software with no installation. Such software gets a row with count 0,
                    // because COUNT(SOFTWAREINFOID) skips the null joined rows.
                    query.append("select slist.SOFTWAREID , count(SOFTWAREINFOID) \"Installed\" from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid LEFT JOIN Resources res on res.resourceid = sys.workstationid LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
                    query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.SOFTWAREINFOID IS NULL) AND ");
                    query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) AND slist.SOFTWAREID IN (").append(getSoftwareCriteria(softwareIds)).append(") GROUP BY slist.SOFTWAREID");
                }
                else
                {
                    query.append("select slist.SOFTWAREID , count(SOFTWAREINFOID) \"Installed\" from SoftwareList slist LEFT JOIN SoftwareInfo ON slist.SOFTWAREID = SoftwareInfo.SOFTWAREID LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid LEFT JOIN Resources res on res.resourceid = sys.workstationid LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
                    query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.SOFTWAREINFOID IS NULL) AND ");
                    query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) GROUP BY slist.SOFTWAREID");
                }
                // Like every raw SQL string in this class, the query text is passed through
                // MDHSettings.updateHelpdeskCriteriaForReport before it runs.
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query+""));
                SoftwareDetails softwareObj = null;
                while(rs.next())
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                    softwareObj.installed = rs.getLong(2);
                    // A LinkedHashMap keeps the query's row order when the map is walked later.
                    swDetails.put(rs.getLong(1), softwareObj);
                }
            }
            finally
            {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
            // For a full run, the IDs of every software are loaded here. Any software the query
            // did not return can then still get an entry with installed 0.
            if(softwareIds == null)
            {
                DataObject allSoftwares = getAllSoftware();
                if(allSoftwares.containsTable("SoftwareList"))
                {
                    softwareIds = new Long[allSoftwares.size("SoftwareList")];
                    int index = 0;
                    for(Iterator it = allSoftwares.getRows("SoftwareList"); it.hasNext();)
                    {
                        softwareIds[index++] = (Long) ((Row) it.next()).get("SOFTWAREID");
                    }
                }
            }
            // The gap fill runs only when the map holds fewer or more entries than there are IDs.
            // Each ID with no entry gets one with installed 0, so the later loaders and the row
            // builder find an entry for every requested software.
            if(softwareIds != null && softwareIds.length != swDetails.size())
            {
                SoftwareDetails softwareObj = null;
                for(Long softwareId : softwareIds)
                {
                    if(!swDetails.containsKey(softwareId))
                    {
                        softwareObj = new SoftwareDetails();
                        softwareObj.softwareId = softwareId;
                        softwareObj.installed = 0L;
                        swDetails.put(softwareId, softwareObj);
                    }
                }
            }
            return swDetails;
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Adds, for each software, the SUM of INSTALLATIONSCOUNT over licenses that are not tracked by
     * CAL, are not downgrade licenses, and whose status is not Disposed. SUM ignores null counts,
     * and a group whose counts are all null returns SQL NULL, which getLong reads as 0. Software
     * not yet in the map gets a new entry.
     */
    private Map<Long, SoftwareDetails> getPurchasedDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            if(softwareIds != null)
            {
                query = "select  cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) \"Purchased\" from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + "ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN "
                        + "LicenseStatus ls ON sl.STATUSID = ls.STATUSID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed' ) ) "
                        + "AND cds.SOFTWAREID IN (" +getSoftwareCriteria(softwareIds) + ") GROUP by cds.SOFTWAREID";
            }
            else
            {
                query = "select  cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) \"Purchased\" from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + "ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN "
                        + "LicenseStatus ls ON sl.STATUSID = ls.STATUSID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) "
                        + "GROUP by cds.SOFTWAREID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SoftwareDetails softwareObj = null;
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1));
                if(softwareObj == null)
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                // The value replaces the field instead of adding to it, because the query already
                // returns one total per software.
                softwareObj.purchased = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * Adds, for each software, the number of installations assigned directly to its non-CAL
     * licenses that are upgrade or plain licenses, meaning not downgrade licenses.
     */
    private Map<Long, SoftwareDetails> getDirectlyAllocatedInstallations(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            if(softwareIds != null)
            {
                // SoftwareInfo is joined on LICENSEID equal to the license's RESOURCEID. The count
                // is therefore installations assigned to each license, grouped by the software of
                // the license's component and not by the software actually installed.
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + "ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN "
                        + "SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND "
                        + "sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) + ") "
                        + "GROUP by cds.SOFTWAREID";
            }
            else
            {
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + "ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN "
                        + "SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND "
                        + "sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) GROUP by cds.SOFTWAREID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SoftwareDetails softwareObj = null;
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1));
                if(softwareObj == null)
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                // This count is subtracted from purchased when the available value is computed in
                // updateOverallSoftwareCompliance.
                softwareObj.directlyallocated = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    /**
     * Adds, for each software, the number of its installations that have any license assigned,
     * whatever the license type. The grouping is by the installed software itself, not by the
     * software of the license.
     */
    private Map<Long, SoftwareDetails> getAllocatedDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            if(softwareIds != null)
            {
                query = "select SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo where LICENSEID IS NOT NULL AND SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) + ") GROUP BY SoftwareInfo.SOFTWAREID";
            }
            else
            {
                query = "select SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo where LICENSEID IS NOT NULL GROUP BY SoftwareInfo.SOFTWAREID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SoftwareDetails softwareObj = null;
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1));
                if(softwareObj == null)
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                // ALLOCATED is compared with INSTALLED and PURCHASED when the compliance type is
                // set, so this field decides the compliant and under licensed cases.
                softwareObj.allocated = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    /**
     * Adds, for each software, the installations assigned to licenses that are linked as
     * downgraded licenses of its base licenses. The link goes from BASELICENSEID to
     * DOWNGRADEDLICENSEID in DowngradeLicenses, and the installations join on DOWNGRADEDLICENSEID.
     */
    private Map<Long, SoftwareDetails> getAllocatedToOtherDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            if(softwareIds != null)
            {
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + "ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN "
                        + "DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID "
                        + "= SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE "
                        + "= '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) + ") GROUP by cds.SOFTWAREID";
            }
            else
            {
                query = "select  cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + "ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN "
                        + "DowngradeLicenses ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID "
                        + "= SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE "
                        + "= '0' AND sl.ISDOWNGRADELICENSE = '0') ) GROUP by cds.SOFTWAREID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SoftwareDetails softwareObj = null;
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1));
                if(softwareObj == null)
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                // These installations use up licenses of this software, so they are subtracted
                // from purchased together with the direct allocations.
                softwareObj.allocatedtoothers = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    /**
     * Adds, for each software, the number of usage records for each usage type. Suite
     * installations, the 'Not Known' type and computers whose RESOURCESTATEID is 4 or 5 are left
     * out.
     */
    private Map<Long, SoftwareDetails> getUsageDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String rarelyUsed = "Rarely";
            String occasionallyUsed = "Occasionally";
            String frequentlyUsed = "Frequently";
            String query = null;
            if(softwareIds != null)
            {
                query = "select SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo "
                        + "LEFT JOIN SWUSAGETYPES on SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID LEFT JOIN SoftwareInfo ON SWUsageInfo.SOFTWAREINFOID "
                        + "= SoftwareInfo.SOFTWAREINFOID LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN SoftwareList slist "
                        + "ON SoftwareInfo.SOFTWAREID = slist.SOFTWAREID where Resources.RESOURCESTATEID NOT IN (4,5) "
                        + " AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SWUSAGETYPES.TYPENAME != 'Not Known' AND SoftwareInfo.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds)+")"
                        + " GROUP BY SWUSAGETYPES.TYPENAME, SoftwareInfo.SOFTWAREID";
            }
            else
            {
                query = "select SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE, SoftwareInfo.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo "
                        + "LEFT JOIN SWUSAGETYPES on SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID LEFT JOIN SoftwareInfo ON SWUsageInfo.SOFTWAREINFOID "
                        + "= SoftwareInfo.SOFTWAREINFOID LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN SoftwareList slist "
                        + "ON SoftwareInfo.SOFTWAREID = slist.SOFTWAREID where Resources.RESOURCESTATEID NOT IN (4,5) "
                        + " AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SWUSAGETYPES.TYPENAME != 'Not Known' GROUP BY SWUSAGETYPES.TYPENAME, SoftwareInfo.SOFTWAREID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SoftwareDetails softwareObj = null;
            String usage = null;
            while(rs.next())
            {
                // Column 1 holds the usage type name and column 2 the software ID, unlike the
                // other loaders where the ID comes first.
                usage = rs.getString(1);
                softwareObj = swDetails.get(rs.getLong(2));
                if(softwareObj == null)
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(2);
                }
                // Each result row sets at most one of the three usage fields. A type name other
                // than the three handled here leaves the entry unchanged, but it is still stored
                // in the map.
                if(frequentlyUsed.equals(usage))
                {
                    softwareObj.frequentlyUsed = rs.getLong(3);
                }
                else if(occasionallyUsed.equals(usage))
                {
                    softwareObj.occasionallyUsed = rs.getLong(3);
                }
                else if(rarelyUsed.equals(usage))
                {
                    softwareObj.rarelyUsed = rs.getLong(3);
                }
                swDetails.put(rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }
    /**
     * Adds, for each software, the sum of its CAL-tracked license counts, where a null
     * INSTALLATIONSCOUNT counts as -1 through COALESCE. For example, counts 5 and null give 4.
     * Software with an unlimited CAL is later given CALCOUNT -1 by
     * updateOverallSoftwareCompliance.
     */
    private Map<Long, SoftwareDetails> getCALDetails(Long[] softwareIds, Map<Long, SoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            if(softwareIds != null)
            {
                query = "select  cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN "
                        + "SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct "
                        + "ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds)+") GROUP BY cds.SOFTWAREID";
            }
            else
            {
                query = "select  cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN "
                        + "SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct "
                        + "ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' GROUP BY cds.SOFTWAREID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SoftwareDetails softwareObj = null;
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1));
                if(softwareObj == null)
                {
                    softwareObj = new SoftwareDetails();
                    softwareObj.softwareId = rs.getLong(1);
                }
                softwareObj.cal = rs.getLong(2);
                swDetails.put(rs.getLong(1), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;

    }
    /**
     * Returns the SOFTWAREID of every row in SWComplianceDetails, or an empty list when the table
     * has no rows.
     */
    public List<Long> getComplianceCalculatedSoftwareIds() throws Exception
    {
        List<Long> calculatedIds = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails","SOFTWAREID"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("SWComplianceDetails"))
        {
            for(Iterator it = dObject.getRows("SWComplianceDetails"); it.hasNext();)
            {
                calculatedIds.add((Long) ((Row) it.next()).get("SOFTWAREID"));
            }
        }
        return calculatedIds;
    }
    /**
     * Loads every SoftwareList row with no criteria. getInstalledDetails uses it to give software
     * missing from its counts a zero entry.
     */
    private DataObject getAllSoftware() throws Exception
    {
        return DataAccessUtil.getInstance().get("SoftwareList", (Criteria) null);
    }
    /**
     * Per-software accumulator filled by the get*Details chain. Each count starts at 0, so a field
     * no query touched is still written as 0.
     */
    class SoftwareDetails
    {
        private Long softwareId = null;
        private Long purchased = 0L;
        private Long installed = 0L;
        private Long allocated = 0L;
        private Long directlyallocated = 0L;
        private Long allocatedtoothers = 0L;
        private Long frequentlyUsed = 0L;
        private Long occasionallyUsed = 0L;
        private Long rarelyUsed = 0L;
        private Long cal = 0L;
    }

    /**
     * Rebuilds SWComplianceDetails for the given IDs, or for all software when null. The seven
     * loaders run first, with getInstalledDetails first because it creates the map, and their
     * failures propagate before anything is deleted. The stored rows are then replaced, unlimited
     * purchases and CALs are marked with -1, and updateComplianceType sets the status.
     */
    public void updateOverallSoftwareCompliance(Long[] softwareIds) throws Exception
    {
        logger.log(Level.INFO, "STARTED SW OVERALL COMPLIANCE ");
        Map<Long, SoftwareDetails> details = getInstalledDetails(softwareIds);
        details = getPurchasedDetails(softwareIds, details);
        details = getDirectlyAllocatedInstallations(softwareIds, details);
        details = getAllocatedDetails(softwareIds, details);
        details = getAllocatedToOtherDetails(softwareIds, details);
        details = getUsageDetails(softwareIds, details);
        details = getCALDetails(softwareIds, details);
        DataObject dObject = null;
        try
        {
            dObject = DataAccessUtil.getInstance().constructDataObject();
            Row row = null;
            Long swId = null;
            Long available = 0L;
            SoftwareDetails softwareObj = null;
            Criteria softwareCriteria = null;
            // For a batch, only the SoftwareList rows of these IDs decide which rows are built;
            // with no criteria, SoftwareUtil returns all software.
            if(softwareIds != null)
            {
                softwareCriteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN);
            }
            DataObject allSoftwares = SoftwareUtil.getInstance().getAllSoftware(softwareCriteria);
            for(Iterator it = allSoftwares.getRows("SoftwareList"); it.hasNext();)
            {
                row = (Row) it.next();
                swId = (Long) row.get("SOFTWAREID");
                softwareObj = details.get(swId);
                // Software with no collected details gets no row but still counts toward progress.
                if(softwareObj == null)
                {
                    complianceCalculatedCount = complianceCalculatedCount+1;
                    continue;
                }
                if(softwareObj.purchased > 0)
                {
                    // Example: purchased 10, directly allocated 6 and allocated to others 5 gives
                    // -1, which is floored to 0. A software with no positive purchase always gets
                    // 0.
                    available = softwareObj.purchased-(softwareObj.directlyallocated+softwareObj.allocatedtoothers);
                    available = available < 0 ? 0 :available;
                }
                else
                {
                    available = 0L;
                }
                row = new Row("SWComplianceDetails");
                row.set("SOFTWAREID", swId);
                row.set("INSTALLED", softwareObj.installed);
                row.set("PURCHASED", softwareObj.purchased);
                row.set("ALLOCATED", softwareObj.allocated);
                row.set("AVAILABLE", available);
                row.set("ALLOCATEDTODOWNGRADESW", softwareObj.allocatedtoothers);
                row.set("FREQUENTLYUSED", softwareObj.frequentlyUsed);
                row.set("OCCASIONALLYUSED", softwareObj.occasionallyUsed);
                row.set("RARELYUSED", softwareObj.rarelyUsed);
                row.set("CALCOUNT", softwareObj.cal);
                dObject.addRow(row);
                complianceCalculatedCount = complianceCalculatedCount+1;
            }
            // The counter is lowered by one here and raised by one after updateComplianceType. The
            // last step of progress therefore shows only once the status updates have also
            // finished.
            complianceCalculatedCount = complianceCalculatedCount-1;
            if(softwareIds != null)
            {
                // The old rows for these IDs are deleted just before the new rows are added, and
                // only after every loader has succeeded.
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareIds, QueryConstants.IN));
            }
            else
            {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), null, QueryConstants.NOT_EQUAL));
            }
            DataAccessUtil.getInstance().add(dObject);
            // Unlimited non-CAL licenses have a null INSTALLATIONSCOUNT, which the purchased SUM
            // skipped. PURCHASED -1 marks that software as unlimited, and updateComplianceType
            // treats -1 as compliant and never as under licensed.
            List<Long> unlimitedLicensesPurchasedSoftwares = getUnlimitedPurchasedSoftwares(softwareIds);
            if(unlimitedLicensesPurchasedSoftwares.size() > 0)
            {
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setUpdateColumn("PURCHASED", -1L);
                update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), unlimitedLicensesPurchasedSoftwares.toArray(), QueryConstants.IN));
                DataAccessUtil.getInstance().update(update);
            }
            // CALCOUNT -1 likewise marks software that has an unlimited CAL license and replaces
            // the sum from getCALDetails.
            List<Long> unlimitedCALSoftwares = getUnlimitedCALPurchasedSoftwares(softwareIds);
            if(unlimitedCALSoftwares.size() > 0)
            {
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setUpdateColumn("CALCOUNT", -1L);
                update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), unlimitedCALSoftwares.toArray(), QueryConstants.IN));
                DataAccessUtil.getInstance().update(update);
            }
            updateComplianceType(softwareIds);
            complianceCalculatedCount = complianceCalculatedCount+1;
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            throw exp;
        }
        logger.log(Level.INFO, "COMPLETED SW OVERALL COMPLIANCE ");
    }

    /**
     * This method is used to execute the suite scan rules
     */
    public void applySuiteScanRule(Long[] softwareIds) throws Exception
    {
        // A null map, from a missing SuiteScanRule table or a failed fetch, skips the rule step
        // entirely. An empty map runs the loop zero times.
        Map<Long, Long> scanRules = fetchAutomaticSuiteScanEnabledSoftwares(softwareIds);
        if(scanRules != null)
        {
            Long softwareId = null;
            Long ruleValue = null;
            List<Long> workstationList = null;
            for(Iterator it = scanRules.keySet().iterator(); it.hasNext();)
            {
                softwareId = (Long) it.next();
                ruleValue = scanRules.get(softwareId);
                // For each software with a positive rule, SoftwareRepository returns the matching
                // workstations. A failure there sets the counter to -1 and is rethrown, which ends
                // the rule step and the whole batch.
                workstationList = getMatchedSuiteInstallations(softwareId, ruleValue);
                if(workstationList != null)
                {
                    // Matches are collected first and removed in a second loop, because removing
                    // from workstationList inside its own for-each loop would throw
                    // ConcurrentModificationException.
                    List<Long> alreadyDiscovered = new ArrayList<>();
                    for(Long workstationId : workstationList)
                    {
                        if(new SoftwareRepository().isSuiteAlreadyDiscovered(softwareId, workstationId))
                        {
                            alreadyDiscovered.add(workstationId);
                        }
                    }
                    for(Long workstationId : alreadyDiscovered)
                    {
                        // remove is called with a Long, so the List.remove(Object) overload runs
                        // and removes by value, not by index.
                        workstationList.remove(workstationId);
                    }
                    // Only workstations where the suite is not yet discovered reach
                    // SoftwareUtil.updateAsSuiteInstallation. If all were already discovered,
                    // nothing is written for this software.
                    if(workstationList.size() > 0)
                    {
                        Long[] workstationIds = new Long[workstationList.size()];
                        int index = 0;
                        for(Long workstationId : workstationList)
                        {
                            workstationIds[index++] = workstationId;
                        }
                        new SoftwareUtil().updateAsSuiteInstallation(softwareId, workstationIds);
                    }
                }
            }
        }
    }
    /**
     * Maps each software ID to its rule value, only for rules with RULEVALUE above 0, in the order
     * the rules are returned. It returns null when the SuiteScanRule table is absent or the fetch
     * fails, and an empty map when no rule is positive.
     */
    private Map<Long, Long> fetchAutomaticSuiteScanEnabledSoftwares(Long[] softwareIds) throws Exception
    {
        DataObject dObject = null;
        Map<Long, Long> softwareList = null;
        try
        {
            dObject = CommonAssetUtil.getInstance().getSuiteScanRules();
            if(dObject.containsTable("SuiteScanRule"))
            {
                softwareList = new LinkedHashMap<>(dObject.size("SuiteScanRule"));
                Row row = null;
                for(Iterator it = dObject.getRows("SuiteScanRule"); it.hasNext();)
                {
                    row = (Row) it.next();
                    // Rules with a value of 0 or less are left out, so they never reach
                    // getMatchedSuiteInstallations.
                    if(((Long) row.get("RULEVALUE")) > 0)
                    {
                        softwareList.put((Long) row.get("SOFTWAREID"), (Long) row.get("RULEVALUE"));
                    }
                }
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.INFO, "Exception while fetching automatic suite scan enabled software list ");
            exp.printStackTrace();
        }
        return softwareList;
    }
    /**
     * Accumulator for one site and software pair, stored in the site maps under
     * "siteId-softwareId". A siteId of -1 means the installation or license has no site.
     */
    class SiteSoftwareDetails
    {
        private Long siteId = null;
        private Long softwareId = null;
        private Long purchased = 0L;
        private Long installed = 0L;
        private Long allocated = 0L;
        private Long directlyallocated = 0L;
        private Long allocatedtoothers = 0L;
        private Long frequentlyUsed = 0L;
        private Long occasionallyUsed = 0L;
        private Long rarelyUsed = 0L;
        private Long cal = 0L;
        @Override
        public String toString()
        {
            // Only the site, software and purchased values appear in the text.
            return " siteId = "+siteId+", softwareId = "+softwareId+", purchased = "+purchased;
        }
    }
    /**
     * This method is used to create software installations map for each site
     * @param softwareIds Software IDs to calculate, or null for all software
     * @return Map keyed by site ID and software ID
     */
    private Map<String, SiteSoftwareDetails> getInstalledDetailsBySite(Long[] softwareIds) throws Exception
    {
        Map<String, SiteSoftwareDetails> swDetails = new LinkedHashMap<>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            StringBuilder query = new StringBuilder("");
            if(softwareIds != null)
            {
                // Unlike getInstalledDetails, SoftwareInfo drives this query. Only software with
                // at least one counted installation gets entries, one per site, and COALESCE
                // groups installations without a site under -1.
                query.append("select COALESCE(res.SITEID, -1), SoftwareInfo.SOFTWAREID \"SOFTWAREID\", count(SOFTWAREINFOID) \"Installed\" from SoftwareInfo LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid LEFT JOIN Resources res on res.resourceid = sys.workstationid LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
                query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.WORKSTATIONID IS NULL) AND ");
                query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL) AND SoftwareInfo.SOFTWAREID IN (").append(getSoftwareCriteria(softwareIds)).append(")  GROUP BY res.SITEID, SoftwareInfo.SOFTWAREID");
            }
            else
            {
                query.append("select COALESCE(res.SITEID, -1), SoftwareInfo.SOFTWAREID \"SOFTWAREID\", count(SOFTWAREINFOID) \"Installed\" from SoftwareInfo LEFT JOIN SystemInfo sys on SoftwareInfo.workstationid = sys.workstationid LEFT JOIN Resources res on res.resourceid = sys.workstationid LEFT JOIN ResourceState state on res.resourcestateid = state.resourcestateid where ");
                query.append("(state.statedesc NOT IN ('Expired','Disposed') OR SoftwareInfo.WORKSTATIONID IS NULL) AND ");
                query.append("(SoftwareInfo.ISSUITEINSTALLATION = '0' OR SoftwareInfo.ISSUITEINSTALLATION IS NULL)  GROUP BY res.SITEID, SoftwareInfo.SOFTWAREID");
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query+""));
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next())
            {
                softwareObj = new SiteSoftwareDetails();
                softwareObj.siteId = rs.getLong(1);
                softwareObj.softwareId = rs.getLong(2);
                softwareObj.installed = rs.getLong(3);
                // Later loaders build the key from the same two columns, so they find this entry
                // again. For example, site 3 and software 42 give "3-42".
                swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to create software purchased map for each site from the given software IDs and the software installations map provided
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param swDetails Map of software details
     * @return Updated map of software details
     */
    private Map<String, SiteSoftwareDetails> getPurchasedDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            if(softwareIds != null)
            {
                // INSTALLATIONSCOUNT IS NOT NULL keeps unlimited licenses out of the sum. Their
                // site rows are marked afterwards with TOTALSITELICENSES -1. The site here is that
                // of the license resource.
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select  COALESCE(res.SITEID, -1), cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) AND INSTALLATIONSCOUNT IS NOT NULL AND cds.SOFTWAREID IN (" + getSoftwareCriteria(softwareIds) + ") GROUP BY cds.SOFTWAREID, res.SITEID"));
            }
            else
            {
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select  COALESCE(res.SITEID, -1), cds.SOFTWAREID, SUM(INSTALLATIONSCOUNT) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN LicenseStatus ls ON sl.STATUSID = ls.STATUSID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISDOWNGRADELICENSE = '0' AND ls.STATUSNAME != 'Disposed') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID, res.SITEID"));
            }
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
                if(softwareObj == null)
                {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                // Purchases on licenses without a site are not stored. A new -1 entry is dropped,
                // and an existing -1 entry keeps purchased 0.
                if(softwareObj.siteId == -1){
                    continue;
                }
                softwareObj.purchased = rs.getLong(3);
                swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to create software directly allocated installations map for each site from the given software IDs and the software installations map provided
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param swDetails Map of software details
     * @return Updated map of software details
     */
    private Map<String, SiteSoftwareDetails> getDirectlyAllocatedInstallationBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            if(softwareIds != null)
            {
                // The site is that of the license resource, not of the computer holding the
                // installation, and only licenses with a set count are included.
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select  COALESCE(res.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) + ") GROUP BY cds.SOFTWAREID, res.SITEID"));
            }
            else
            {
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select  COALESCE(res.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN SoftwareInfo ON sl.RESOURCEID = SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND ((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID, res.SITEID"));
            }
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
                if(softwareObj == null)
                {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                // As with purchases, counts for licenses without a site are dropped, so unsited
                // rows always get 0 directly allocated.
                if(softwareObj.siteId == -1){
                    continue;
                }
                softwareObj.directlyallocated = rs.getLong(3);
                swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to create allocated installations map for each site from the given software IDs and the software installations map provided
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param swDetails Map of software details
     * @return Updated map of software details
     */
    private Map<String, SiteSoftwareDetails> getAllocatedDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            if(softwareIds != null)
            {
                // Here the site comes from the computer the installation is on. Entries with site
                // -1 are kept, unlike in the purchase and direct-allocation loaders.
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(Resources.SITEID, -1), SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID where LICENSEID IS NOT NULL AND SoftwareInfo.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) + ") GROUP BY Resources.SITEID, SoftwareInfo.SOFTWAREID"));
            }
            else
            {
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(Resources.SITEID, -1), SoftwareInfo.SOFTWAREID, count(SOFTWAREINFOID) from SoftwareInfo LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID where LICENSEID IS NOT NULL GROUP BY Resources.SITEID, SoftwareInfo.SOFTWAREID"));
            }
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
                if(softwareObj == null)
                {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                softwareObj.allocated = rs.getLong(3);
                swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to create allocated to downgrade software installations map for each site from the given software IDs and the software installations map provided
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param swDetails Map of software details
     * @return Updated map of software details
     */
    private Map<String, SiteSoftwareDetails> getAllocatedToOtherDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String query = null;
            if(softwareIds != null)
            {
                // The site is that of the base license resource. The installations counted are
                // those assigned to its downgraded licenses, and entries for site -1 are kept.
                query = "select  COALESCE(res.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN DowngradeLicenses "
                        + "ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND "
                        + "((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds) + ") GROUP BY cds.SOFTWAREID, res.SITEID";
            }
            else
            {
                query = "select  COALESCE(res.SITEID, -1), cds.SOFTWAREID, count(SoftwareInfo.SOFTWAREINFOID) from ComponentDefinitionSoftware cds LEFT JOIN Resources res "
                        + " ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt "
                        + "ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID LEFT JOIN DowngradeLicenses "
                        + "ON sl.RESOURCEID = DowngradeLicenses.BASELICENSEID LEFT JOIN SoftwareInfo ON DowngradeLicenses.DOWNGRADEDLICENSEID = SoftwareInfo.LICENSEID WHERE sct.TRACKBY != 'CAL' AND "
                        + "((sl.ISUPGRADELICENSE = '1' AND sl.ISDOWNGRADELICENSE = '0') OR (sl.ISUPGRADELICENSE = '0' AND sl.ISDOWNGRADELICENSE = '0') ) AND INSTALLATIONSCOUNT IS NOT NULL GROUP BY cds.SOFTWAREID, res.SITEID";
            }
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
                if(softwareObj == null)
                {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                softwareObj.allocatedtoothers = rs.getLong(3);
                swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to create software usage map for each site from the given software IDs and the software installations map provided
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param swDetails Map of software details
     * @return Updated map of software details
     */
    private Map<String, SiteSoftwareDetails> getUsageDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String rarelyUsed = "Rarely";
            String occasionallyUsed = "Occasionally";
            String frequentlyUsed = "Frequently";
            if(softwareIds != null)
            {
                // The columns are site, usage type, software ID and count, so the key is built
                // from columns 1 and 3. The site here is that of the computer.
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(Resources.SITEID,-1),SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE, sgm.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo LEFT JOIN SWUSAGETYPES on SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID LEFT JOIN SoftwareInfo ON SWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN SoftwareList sgm ON SoftwareInfo.SOFTWAREID = sgm.SOFTWAREID where Resources.RESOURCESTATEID NOT IN (4,5)  AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SWUSAGETYPES.TYPENAME != 'Not Known' AND sgm.SOFTWAREID IN("+getSoftwareCriteria(softwareIds)+") GROUP BY Resources.SITEID, SWUSAGETYPES.TYPENAME, sgm.SOFTWAREID"));
            }
            else
            {
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(Resources.SITEID,-1),SWUSAGETYPES.TYPENAME as SOFTWAREUSAGE, sgm.SOFTWAREID, count(SWUsageInfo.SOFTWAREINFOID) from SWUsageInfo LEFT JOIN SWUSAGETYPES on SWUsageInfo.SOFTWAREUSAGETYPEID = SWUSAGETYPES.TYPEID LEFT JOIN SoftwareInfo ON SWUsageInfo.SOFTWAREINFOID = SoftwareInfo.SOFTWAREINFOID LEFT JOIN Resources ON SoftwareInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN SoftwareList sgm ON SoftwareInfo.SOFTWAREID = sgm.SOFTWAREID where Resources.RESOURCESTATEID NOT IN (4,5)  AND SoftwareInfo.ISSUITEINSTALLATION = '0' AND SWUSAGETYPES.TYPENAME != 'Not Known' GROUP BY Resources.SITEID, SWUSAGETYPES.TYPENAME, sgm.SOFTWAREID"));
            }
            SiteSoftwareDetails softwareObj = null;
            String usage = null;
            String sep = "-";
            while(rs.next())
            {
                usage = rs.getString(2);
                softwareObj = swDetails.get(rs.getLong(1)+sep+rs.getLong(3));
                if(softwareObj == null)
                {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(3);
                }
                // As in getUsageDetails, only the three named types set a field; any other type
                // name leaves the counts unchanged.
                if(frequentlyUsed.equals(usage))
                {
                    softwareObj.frequentlyUsed = rs.getLong(4);
                }
                else if(occasionallyUsed.equals(usage))
                {
                    softwareObj.occasionallyUsed = rs.getLong(4);
                }
                else if(rarelyUsed.equals(usage))
                {
                    softwareObj.rarelyUsed = rs.getLong(4);
                }
                swDetails.put(rs.getLong(1)+sep+rs.getLong(3), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to create CAL available map for each site from the given software IDs and the software installations map provided
     * @param softwareIds Software IDs to calculate, or null for all software
     * @param swDetails Map of software details
     * @return Updated map of software details
     */
    private Map<String, SiteSoftwareDetails> getCALDetailsBySite(Long[] softwareIds, Map<String, SiteSoftwareDetails> swDetails) throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            if(softwareIds != null)
            {
                // The site is that of the license resource, and each null count adds -1 through
                // COALESCE. Unsited CAL entries are kept here, but the site loop writes 0 for any
                // row without a positive site.
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(res.SITEID, -1), cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' AND cds.SOFTWAREID IN ("+getSoftwareCriteria(softwareIds)+") GROUP BY res.SITEID, cds.SOFTWAREID"));
            }
            else
            {
                rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport("select COALESCE(res.SITEID, -1), cds.SOFTWAREID, SUM(COALESCE(INSTALLATIONSCOUNT, -1)) from ComponentDefinitionSoftware cds LEFT JOIN Resources res  ON res.COMPONENTID = cds.COMPONENTID LEFT JOIN SoftwareLicenses sl ON sl.RESOURCEID = res.RESOURCEID LEFT JOIN SoftwareLicenseTypes slt ON sl.LICENSETYPEID = slt.LICENSETYPEID LEFT JOIN SoftwareComplianceTracking sct ON slt.TRACKBYID=sct.TRACKBYID WHERE sct.TRACKBY = 'CAL' GROUP BY res.SITEID, cds.SOFTWAREID"));
            }
            SiteSoftwareDetails softwareObj = null;
            String sep = "-";
            while(rs.next())
            {
                softwareObj = swDetails.get(rs.getLong(1)+sep+rs.getLong(2));
                if(softwareObj == null)
                {
                    softwareObj = new SiteSoftwareDetails();
                    softwareObj.siteId = rs.getLong(1);
                    softwareObj.softwareId = rs.getLong(2);
                }
                softwareObj.cal = rs.getLong(3);
                swDetails.put(rs.getLong(1)+sep+rs.getLong(2), softwareObj);
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        return swDetails;
    }

    /**
     * This method is used to obtain the "siteId-softwareId" keys already present in the site based compliance table
     * @return List of site and software ID keys
     */
    private List getAlreadyCalculatedSoftwares() throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SITEID"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String separator = "-";
        Row row = null;
        List list = new ArrayList();
        if(dObject.containsTable("SWComplianceBySite"))
        {
            for(Iterator it = dObject.getRows("SWComplianceBySite"); it.hasNext();)
            {
                row = (Row) it.next();
                // A null SITEID becomes -1, so the keys have the same "siteId-softwareId" form as
                // the site maps, for example "-1-42".
                list.add((row.get("SITEID") == null ? Long.valueOf(-1L) :row.get("SITEID"))+separator+row.get("SOFTWAREID"));
            }
        }
        return list;
    }
    /**
     * Delegates to a new SoftwareRepository. A failure sets the counter to -1 and is rethrown,
     * which stops applySuiteScanRule for the software still left.
     */
    private List<Long> getMatchedSuiteInstallations(Long softwareId, Long ruleValue) throws Exception
    {
        try
        {
            return new SoftwareRepository().getMatchedSuiteInstallations(softwareId, ruleValue);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
    }
    /**
     * Unlimited CAL variant: returns software with a CAL-tracked license whose INSTALLATIONSCOUNT
     * is null.
     */
    private List getUnlimitedCALPurchasedSoftwares(Long[] softwareIds) throws Exception
    {
        return getUnlimitedPurchasedSoftwares(softwareIds, true);
    }
    /**
     * Unlimited non-CAL variant: returns software with a license tracked other than by CAL and
     * with a null INSTALLATIONSCOUNT.
     */
    private List getUnlimitedPurchasedSoftwares(Long[] softwareIds) throws Exception
    {
        return getUnlimitedPurchasedSoftwares(softwareIds, false);
    }
    /**
     * Returns the SOFTWAREID of each ComponentDefinitionSoftware row linked to a license with a
     * null INSTALLATIONSCOUNT. The tracking is limited to CAL when fetchCAL is true and excludes
     * CAL otherwise, and the IDs are limited to softwareIds when it is not null. A failure is
     * printed, and the IDs gathered so far are returned.
     */
    private List getUnlimitedPurchasedSoftwares(Long[] softwareIds, Boolean fetchCAL) throws Exception
    {
        List unlimitedIds = new ArrayList();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareLicenses"));
            String[] resourceId = {"RESOURCEID"};
            Join resources = new Join("SoftwareLicenses", "Resources", resourceId, resourceId, Join.LEFT_JOIN);
            query.addJoin(resources);
            String[] componentId = {"COMPONENTID"};
            Join cds = new Join("Resources", "ComponentDefinitionSoftware", componentId, componentId, Join.LEFT_JOIN);
            query.addJoin(cds);
            String[] licenseTypeId = {"LICENSETYPEID"};
            Join licenseTypes = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
            query.addJoin(licenseTypes);
            String[] trackById = {"TRACKBYID"};
            Join complianceTracking = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackById, trackById, Join.LEFT_JOIN);
            query.addJoin(complianceTracking);
            Criteria criteria = null;
            if(fetchCAL)
            {
                criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.EQUAL);
            }
            else
            {
                criteria = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL);
            }
            // A null INSTALLATIONSCOUNT is what this class treats as an unlimited license in both
            // the per-software and per-site paths.
            criteria = criteria.and(Column.getColumn("SoftwareLicenses", "INSTALLATIONSCOUNT"), null, QueryConstants.EQUAL);
            if(softwareIds != null)
            {
                criteria = criteria.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareIds, QueryConstants.IN);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(query);
            if(dObject.containsTable("ComponentDefinitionSoftware"))
            {
                for(Iterator it = dObject.getRows("ComponentDefinitionSoftware"); it.hasNext();)
                {
                    unlimitedIds.add((Long) ((Row) it.next()).get("SOFTWAREID"));
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        return unlimitedIds;
    }

    /**
     * Sets SWCOMPLIANCETYPEID in SWComplianceDetails through five updates whose order matters,
     * because each later update overwrites rows an earlier one set. The type IDs are found by
     * their COMPLIANCETYPE text, and a missing type leaves its ID null.
     */
    private void updateComplianceType(Long[] softwareIds) throws Exception
    {
        Long underLicensedId = null;
        Long overLicensedId = null;
        Long compliantId = null;
        DataObject dObject = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria) null);
        if(dObject.containsTable("SWComplianceType"))
        {
            Row tempRow = null;
            String complianceType = null;
            for(Iterator it = dObject.getRows("SWComplianceType"); it.hasNext();)
            {
                tempRow = (Row) it.next();
                complianceType = (String) tempRow.get("COMPLIANCETYPE");
                if("Compliant".equals(complianceType))
                {
                    compliantId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
                    continue;
                }
                if("Under Licensed".equals(complianceType))
                {
                    underLicensedId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
                    continue;
                }
                if("Over Licensed".equals(complianceType))
                {
                    overLicensedId = (Long) tempRow.get("SWCOMPLIANCETYPEID");
                }
            }

        }
        // The subquery limits batch updates to software whose type has compliance enabled. It is
        // applied only when IDs are given, so a full run updates the rows of every software.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
        subQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        Join join = new Join("SoftwareList", "SoftwareType", new String[]{"SOFTWARETYPEID"}, new String[]{"SOFTWARETYPEID"}, Join.LEFT_JOIN);
        subQuery.addJoin(join);
        Criteria enabledIds = new Criteria(Column.getColumn("SoftwareType", "ENABLESOFTWARECOMPLIANCE"), Boolean.valueOf(true), QueryConstants.EQUAL);
        if(softwareIds != null)
        {
            enabledIds = enabledIds.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareIds, QueryConstants.IN));
        }
        subQuery.setCriteria(enabledIds);

        DerivedColumn swCondtlColumn = new DerivedColumn("SOFTWAREID", subQuery);
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), swCondtlColumn, QueryConstants.IN);
        UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
        update.setUpdateColumn("SWCOMPLIANCETYPEID", compliantId);
        // Unlimited software, marked with PURCHASED -1, is compliant. Only the final
        // under-licensed update excludes -1, so a later update can still set it over licensed if
        // AVAILABLE is above 0.
        if(softwareIds != null){
            update.setCriteria(cri.and(new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL)));
        }else{
            update.setCriteria(new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.EQUAL));
        }
        DataAccessUtil.getInstance().update(update);
        update = new UpdateQueryImpl("SWComplianceDetails");
        update.setUpdateColumn("SWCOMPLIANCETYPEID", compliantId);
        // Compliant when every purchased license is allocated and none is left, for example
        // PURCHASED 5, ALLOCATED 5, AVAILABLE 0.
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), Column.getColumn("SWComplianceDetails", "ALLOCATED"), QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), 0L, QueryConstants.EQUAL);
        if(softwareIds != null)
        {
            criteria = criteria.and(cri);
        }
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
        update = new UpdateQueryImpl("SWComplianceDetails");
        update.setUpdateColumn("SWCOMPLIANCETYPEID", compliantId);
        // Also compliant when every installation is allocated and nothing is left, for example
        // INSTALLED 4, ALLOCATED 4, AVAILABLE 0.
        criteria = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), Column.getColumn("SWComplianceDetails", "ALLOCATED"), QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), 0L, QueryConstants.EQUAL);
        if(softwareIds != null)
        {
            criteria = criteria.and(cri);
        }
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
        update = new UpdateQueryImpl("SWComplianceDetails");
        update.setUpdateColumn("SWCOMPLIANCETYPEID", overLicensedId);
        // Over licensed whenever any license is left, which overrides both compliant updates
        // above.
        criteria = new Criteria(Column.getColumn("SWComplianceDetails", "AVAILABLE"), 0L, QueryConstants.GREATER_THAN);
        if(softwareIds != null)
        {
            criteria = criteria.and(cri);
        }
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
        update = new UpdateQueryImpl("SWComplianceDetails");
        update.setUpdateColumn("SWCOMPLIANCETYPEID", underLicensedId);
        // Under licensed when installations exceed allocations, except for unlimited software. For
        // example, INSTALLED 8, ALLOCATED 5, PURCHASED 10, AVAILABLE 5 is first set over licensed
        // and then under licensed.
        criteria = new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED"), Column.getColumn("SWComplianceDetails", "ALLOCATED"), QueryConstants.GREATER_THAN);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), -1L, QueryConstants.NOT_EQUAL);
        if(softwareIds != null){criteria = criteria.and(cri);}
        update.setCriteria(criteria);
        DataAccessUtil.getInstance().update(update);
    }

    /**
     * Joins the IDs with commas for an SQL IN list, for example {4, 7, 9} gives "4,7,9". The
     * for-each loop reads the array, so it must not be null; every caller checks for null first.
     */
    private String getSoftwareCriteria(Long[] softwareIds) throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        for(Long softwareId : softwareIds)
        {
            if(buffer.length() > 0)
            {
                buffer.append(","+softwareId);
            }
            else
            {
                buffer.append(softwareId);
            }
        }
        return buffer.toString();
    }

    /**
     * Builds a comma-separated list of the expired computer IDs from ComplianceCalculationUtil. It
     * returns null when the list is empty or cannot be loaded.
     */
    private String getExpiredWSCriteria()
    {
        try
        {
            List<Long> expiredComputerList = ComplianceCalculationUtil.getInstance().getExpiredComputersList();
            if(expiredComputerList.size() <= 0){
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            for(Long softwareId : expiredComputerList)
            {
                if(buffer.length() > 0)
                {
                    buffer.append(","+softwareId);
                }
                else
                {
                    buffer.append(softwareId);
                }
            }
            return buffer.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recomputes SoftwareLicenses.ALLOCATED in two passes. First every license gets its own count
     * of assigned installations. Then every base license that has downgrade licenses gets its own
     * count plus theirs. Licenses with no assigned installations are included with 0, so their
     * earlier value is reset.
     */
    public void updateAllocatedDetails(Long[] softwareIds) throws Exception
    {
        logger.log(Level.INFO, "UPDATING ALLOCATED LICENSE DETAILS\n");
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
        // Counts installations per LICENSEID, limited to the batch's software when IDs are given.
        query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID").count());
        Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
        if(softwareIds != null)
        {
            cri = cri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareIds, QueryConstants.IN);
        }
        query.setCriteria(cri);
        List groupColumns = new ArrayList(1);
        groupColumns.add(Column.getColumn("SoftwareInfo", "LICENSEID"));
        GroupByClause groupBy = new GroupByClause(groupColumns);
        query.setGroupByClause(groupBy);
        // The helpdesk criteria are applied to the query object before RelationalAPI turns it into
        // SQL text.
        MDHSettings.getInstance().updateHelpdeskCriteria(query);
        String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            Map licenseDetails = new LinkedHashMap();
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlQuery);
            while(rs.next())
            {
                licenseDetails.put(rs.getLong(1), rs.getInt(2));
            }
            // Base licenses of any downgrade license found above are added with 0 when they have
            // no installations of their own, so the second pass can still total them.
            DataObject downgradeDObj = DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDLICENSEID"), licenseDetails.keySet().toArray(), QueryConstants.IN));
            if(downgradeDObj.containsTable("DowngradeLicenses"))
            {
                for(Iterator itr = downgradeDObj.getRows("DowngradeLicenses"); itr.hasNext();)
                {
                    Long baseLicenseId = (Long) ((Row) itr.next()).get("BASELICENSEID");
                    if(licenseDetails.get(baseLicenseId) == null)
                    {
                        licenseDetails.put(baseLicenseId, 0);
                    }
                }
            }
            // All non-CAL licenses of the batch's software are added with 0, so a license whose
            // installations were all removed is written back as 0 instead of keeping its old
            // count.
            List<Long> swLicenseIds = getAllLicenseIds(softwareIds);
            if(swLicenseIds.size() > 0)
            {
                for(int index = 0; index<swLicenseIds.size(); index++)
                {
                    if(licenseDetails.get(swLicenseIds.get(index)) == null)
                    {
                        licenseDetails.put(swLicenseIds.get(index), 0);
                    }
                }
            }
            if(licenseDetails.size() > 0)
            {
                Long licenseId = null;
                for(Iterator it = licenseDetails.keySet().iterator(); it.hasNext();)
                {
                    licenseId = (Long) it.next();
                    // First pass: each collected license gets only its own direct count. The
                    // statement uses the same connection as the count query.
                    stmt.executeUpdate("UPDATE SoftwareLicenses SET ALLOCATED = "+licenseDetails.get(licenseId)+" WHERE RESOURCEID = "+licenseId);
                }
                // Downgrade links are read for every collected license that is a base license.
                // baseLicenseIds keeps each base license once, even when it has several downgrade
                // rows.
                DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), licenseDetails.keySet().toArray(), QueryConstants.IN));
                List<Long> baseLicenseIds = new ArrayList<>();
                if(dObject.containsTable("DowngradeLicenses"))
                {
                    for(Iterator itr = dObject.getRows("DowngradeLicenses"); itr.hasNext();)
                    {
                        Long baseLicenseId = (Long) ((Row) itr.next()).get("BASELICENSEID");
                        if(!baseLicenseIds.contains(baseLicenseId)) {
                            baseLicenseIds.add(baseLicenseId);
                        }
                    }
                }
                logger.log(Level.INFO, "\nBASE LICENSE IDS : {0}", new Object[]{baseLicenseIds});
                if(baseLicenseIds.size() > 0)
                {
                    Criteria criteria = null;
                    Row rowObj = null;
                    List<Long> downgradeLicenseIds = null;
                    for(Long baseLicenseId : baseLicenseIds)
                    {
                        criteria = new Criteria(Column.getColumn("DowngradeLicenses", "BASELICENSEID"), baseLicenseId, QueryConstants.EQUAL);
                        downgradeLicenseIds = new ArrayList<>();
                        // The rows of each base license are filtered from the DataObject already
                        // loaded, without a new query.
                        for(Iterator itr = dObject.getRows("DowngradeLicenses", criteria); itr.hasNext();)
                        {
                            downgradeLicenseIds.add((Long) ((Row) itr.next()).get("DOWNGRADEDLICENSEID"));
                        }
                        if(downgradeLicenseIds.size() > 0)
                        {
                            if(licenseDetails.get(baseLicenseId) != null)
                            {
                                // The base count is added to the count of each of its downgrade
                                // licenses found in licenseDetails. For example, base 3 with
                                // downgrades of 2 and 1 gives ALLOCATED 6, and a downgrade license
                                // missing from the map adds nothing.
                                Integer allocatedCount = (Integer) licenseDetails.get(baseLicenseId);
                                for(Long downgradeLicenseId : downgradeLicenseIds)
                                {
                                    if(licenseDetails.get(downgradeLicenseId) != null)
                                    {
                                        allocatedCount = allocatedCount + (Integer) licenseDetails.get(downgradeLicenseId);
                                    }
                                }
                                stmt.executeUpdate("UPDATE SoftwareLicenses SET ALLOCATED = "+allocatedCount+" WHERE RESOURCEID = "+baseLicenseId);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception exp)
        {
            complianceCalculatedCount = -1;
            exp.printStackTrace();
            throw exp;
        }
        finally
        {
            DBUtilities.closeQuietly(rs);
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
    }

    /**
     * This method provides the list of modified software IDs whose compliance needs to be calculated, together with the software they are downgraded to.
     * While a scan is running, only software idle for at least 60 seconds since its last scan is included.
     * @param isScanRunning Whether a scan is currently running
     * @return Software IDs to calculate, or null if there are none
     */
    private Long[] getSoftwareIdsToCalculateCompliance(boolean isScanRunning) throws Exception
    {
        try
        {
            // A null or empty modified list returns null at once, so no downgrade lookup runs.
            Map modifiedSoftwareIds = ComplianceCalculationUtil.getInstance().getModifiedSoftwareList();
            if(modifiedSoftwareIds == null || modifiedSoftwareIds.size() <= 0)
            {
                return null;
            }
            ArrayList frequentlyUsedSoftwareIds = new ArrayList();
            Long softwareId = null;
            DiscoverDetails dd = null;
            Long currentTime = System.currentTimeMillis();
            Long idleSeconds = null;
            for(Iterator it = modifiedSoftwareIds.keySet().iterator(); it.hasNext();)
            {
                softwareId = (Long) it.next();
                dd = (DiscoverDetails) modifiedSoftwareIds.get(softwareId);
                // Idle time is in whole seconds. A last scan 59,999 ms ago gives 59 and is held
                // back while a scan runs; 60,000 ms gives 60 and is included.
                idleSeconds = (currentTime-dd.lastScanTime)/1000L;
                if(isScanRunning == false)
                {
                    frequentlyUsedSoftwareIds.add(softwareId);
                }
                else if(isScanRunning == true && idleSeconds >= 60L)
                {
                    frequentlyUsedSoftwareIds.add(softwareId);
                }
            }
            if(frequentlyUsedSoftwareIds.size() <= 0)
            {
                return null;
            }
            // Software that the selected IDs are downgraded to is added, each only once, so both
            // sides of the relation are recalculated together.
            DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), frequentlyUsedSoftwareIds.toArray(), QueryConstants.IN));
            if(dObject.containsTable("DowngradeLicenses"))
            {
                for(Iterator it = dObject.getRows("DowngradeLicenses"); it.hasNext();)
                {
                    softwareId = (Long) ((Row) it.next()).get("DOWNGRADEDTO");
                    if(!frequentlyUsedSoftwareIds.contains(softwareId))
                    {
                        frequentlyUsedSoftwareIds.add(softwareId);
                    }
                }
            }
            Long[] softwareIds = new Long[frequentlyUsedSoftwareIds.size()];
            for(int i = 0; i < frequentlyUsedSoftwareIds.size(); i++)
            {
                softwareIds[i] = (Long) frequentlyUsedSoftwareIds.get(i);
            }
            return softwareIds;
        }
        catch (Exception e)
        {
            // Any failure is printed and null is returned, which calculate(boolean) treats as
            // nothing to do.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to obtain all the software Ids involved in a downgrade/upgrade scenario for the given software IDs
     * @param softwareIds Software IDs to calculate
     * @return The given software IDs along with their downgrade/upgrade software IDs
     */
    private List<Long> getSoftwareIdWithDowngradeUpgrade(Long[] softwareIds) throws Exception
    {
        // A copy is made because the list grows below and the list from Arrays.asList has a fixed
        // size.
        List<Long> softwareList = new ArrayList<>(Arrays.asList(softwareIds));
        try
        {
            Criteria downgradeCri = new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDFROM"), softwareIds, QueryConstants.IN);
            // Rows match on either side of the relation, and both sides of each row are added
            // once. For example, [5] with a row 5 -> 8 gives [5, 8]. Only direct links are
            // followed, so a row 8 -> 9 would not add 9.
            downgradeCri = downgradeCri.or(new Criteria(Column.getColumn("DowngradeLicenses", "DOWNGRADEDTO"), softwareIds, QueryConstants.IN));
            DataObject dObject = DataAccessUtil.getInstance().get("DowngradeLicenses", downgradeCri);
            if(dObject.containsTable("DowngradeLicenses"))
            {
                for(Iterator it = dObject.getRows("DowngradeLicenses"); it.hasNext();)
                {
                    Row downgradeLsRow = (Row) it.next();
                    Long downgradedToSoftwareId = (Long) downgradeLsRow.get("DOWNGRADEDTO");
                    if(!softwareList.contains(downgradedToSoftwareId))
                    {
                        softwareList.add(downgradedToSoftwareId);
                    }
                    Long downgradedFromSoftwareId = (Long) downgradeLsRow.get("DOWNGRADEDFROM");
                    if(!softwareList.contains(downgradedFromSoftwareId))
                    {
                        softwareList.add(downgradedFromSoftwareId);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On a failure the input IDs are still returned, possibly with some of the linked IDs
            // already added.
            e.printStackTrace();
        }
        return softwareList;
    }

    /**
     * Returns the RESOURCEID of every non-CAL license attached to the components of the given
     * software, or of all software when null. The inner join to SoftwareLicenses drops resources
     * that are not licenses, and an empty result gives an empty list.
     */
    private List<Long> getAllLicenseIds(Long[] softwareIds) throws Exception
    {
        List<Long> swLicenseIds = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
        // ComponentDefinitionSoftware to Resources Join
        String[] componentId = {"COMPONENTID"};
        Join j1 = new Join("ComponentDefinitionSoftware", "Resources", componentId, componentId, Join.LEFT_JOIN);
        selectQuery.addJoin(j1);
        // Resources to SoftwareLicenses Join
        String[] resourceId = {"RESOURCEID"};
        Join j2 = new Join("Resources", "SoftwareLicenses", resourceId, resourceId, Join.INNER_JOIN);
        selectQuery.addJoin(j2);
        // SoftwareLicenses to SoftwareLicenseTypes Join
        String[] licenseTypeId = {"LICENSETYPEID"};
        Join ltype = new Join("SoftwareLicenses", "SoftwareLicenseTypes", licenseTypeId, licenseTypeId, Join.LEFT_JOIN);
        selectQuery.addJoin(ltype);
        // SoftwareLicenseTypes to SoftwareInstallationTypes Join
        String[] installationTypeId = {"INSTALLATIONTYPEID"};
        Join swtype = new Join("SoftwareLicenseTypes", "SoftwareInstallationTypes", installationTypeId, installationTypeId, Join.LEFT_JOIN);
        selectQuery.addJoin(swtype);
        // SoftwareLicenseTypes to SoftwareComplianceTracking Join
        String[] trackId = {"TRACKBYID"};
        Join join_swList = new Join("SoftwareLicenseTypes", "SoftwareComplianceTracking", trackId, trackId, Join.LEFT_JOIN);
        selectQuery.addJoin(join_swList);
        Criteria c = new Criteria(Column.getColumn("SoftwareComplianceTracking", "TRACKBY"), "CAL", QueryConstants.NOT_EQUAL);
        if(softwareIds != null)
        {
            c = c.and(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareIds, QueryConstants.IN);
        }
        selectQuery.setCriteria(c);
        selectQuery.addSelectColumn(Column.getColumn("SoftwareLicenses", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(selectQuery);
        if(dObject == null || dObject.isEmpty() || !dObject.containsTable("SoftwareLicenses"))
        {
            return swLicenseIds;
        }
        Row swLicenseRow = null;
        for(Iterator it = dObject.getRows("SoftwareLicenses"); it.hasNext();)
        {
            swLicenseRow = (Row) it.next();
            swLicenseIds.add((Long) swLicenseRow.get("RESOURCEID"));
        }
        return swLicenseIds;
    }

    /**
     * Recalculates the software returned by deleteDuplicateSoftwareInstallations, plus software
     * whose stored installed count no longer matches the live count, in slices of at most 100.
     * Only after every slice succeeds does it clear the mismatch state in
     * ComplianceCalculationUtil, because failures are printed and rethrown first.
     */
    public void calculateMismatchCompliance() throws Exception {
        try
        {
            ArrayList<Long> softwareIds = ComplianceCalculationUtil.getInstance().deleteDuplicateSoftwareInstallations();
            logger.log(Level.INFO, "MISMATCH COMPLIANCE CALCULATION STARTED");
            SelectQuery query = new SelectQueryImpl(new Table("SoftwareList"));
            Join swin = new Join("SoftwareList", "SoftwareInfo", new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, Join.LEFT_JOIN);
            query.addJoin(swin);
            Join sys = new Join("SoftwareInfo", "SystemInfo", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN);
            query.addJoin(sys);
            Join res = new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN);
            query.addJoin(res);
            Join swComp = new Join("SoftwareList", "SWComplianceDetails", new String[] { "SOFTWAREID" }, new String[] { "SOFTWAREID" }, Join.LEFT_JOIN);
            query.addJoin(swComp);
            query.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));

            // Installations on computers whose state is Disposed or Expired are left out of the
            // live count, in line with the installed count used by getInstalledDetails.
            Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("Disposed"), QueryConstants.NOT_EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), CommonAssetUtil.getInstance().getAssetStateId("Expired"), QueryConstants.NOT_EQUAL));
            query.setCriteria(cri);

            Column colCount = new Column("SoftwareInfo", "SOFTWAREINFOID").count();
            List list = new ArrayList();
            list.add(Column.getColumn("SoftwareList", "SOFTWAREID"));
            // The group condition keeps software whose live installation count differs from the
            // stored INSTALLED value, or that has no SWComplianceDetails row yet, where the stored
            // maximum is null.
            Criteria joinCri = new Criteria(colCount,  Column.getColumn("SWComplianceDetails", "INSTALLED").maximum(), QueryConstants.NOT_EQUAL);
            joinCri = joinCri.or(new Criteria(Column.getColumn("SWComplianceDetails", "INSTALLED").maximum(), null, QueryConstants.EQUAL));
            GroupByClause gbc = new GroupByClause(list, joinCri);
            query.setGroupByClause(gbc);
            DataObject dObj = DataAccessUtil.getInstance().get(query);
            if (dObj.containsTable("SoftwareList")) {
                Iterator it = dObj.getRows("SoftwareList");
                Row row = null;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    // IDs already returned by the duplicate cleanup are not added a second time.
                    if (!softwareIds.contains(row.get("SOFTWAREID"))) {
                        softwareIds.add(row.getLong("SOFTWAREID"));
                    }
                }
            }
            int batchSize = 100;
            Long[] softwareList = softwareIds.toArray(new Long[softwareIds.size()]);
            if (softwareList != null) {
                for (int i = 0; i < softwareList.length; i = i + batchSize) {
                    // The slicing is the same as in calculate(boolean). An exception from one
                    // slice skips the rest and the final removeComplianceMismatch call.
                    batchSize = Math.min(batchSize, softwareList.length - i);
                    Long[] softwares = Arrays.copyOfRange(softwareList, i, batchSize + i);
                    calculateComplianceForSoftware(softwares);
                }
            }
            logger.log(Level.INFO, "MISMATCH COMPLIANCE CALCULATION COMPLETED");
            ComplianceCalculationUtil.getInstance().removeComplianceMismatch();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
