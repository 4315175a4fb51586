package com.adventnet.servicedesk.asset.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Keeps the per-software totals in SWComplianceDetails and the per-site totals in
 * SWComplianceBySite in step when licenses or CALs change. A count of -1 is a sentinel that is
 * copied but never added to.
 */
public class NotificationServiceUtil {

    // Edit CAL License
    private void updateComplianceForEditCALLicense(Long softwareID, Long modifiedLicenseCount, Long licenseId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            Long totalPurchasedCount = (Long) dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            // modifiedLicenseCount is a delta and may be negative, e.g. CALCOUNT 10 and delta -3
            // give 7. A value of -1 is rewritten unchanged.
            if (totalPurchasedCount != -1) {
                totalPurchasedCount = totalPurchasedCount + modifiedLicenseCount;
            }
            UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
            update.setCriteria(cri);
            update.setUpdateColumn("CALCOUNT", totalPurchasedCount);
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
            // The site is found from the license. The site row is touched only when a site is
            // found.
            Long siteId = getSiteId(licenseId);
            if (siteId != null) {
                updateComplianceBySiteForCALChange(siteId, softwareID, modifiedLicenseCount);
            }
        }
    }
    
    // Edit Install License
    private void updateComplianceForEditLicense(Long softwareID, Long modifiedLicenseCount, Long licenseId) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, 0));
        if (dObj.containsTable("SWComplianceDetails")) {
            Long installed = (Long) dObj.getFirstValue("SWComplianceDetails", "INSTALLED");
            Long purchased = (Long) dObj.getFirstValue("SWComplianceDetails", "PURCHASED");
            Long allocated = (Long) dObj.getFirstValue("SWComplianceDetails", "ALLOCATED");
            Long availabe = (Long) dObj.getFirstValue("SWComplianceDetails", "AVAILABLE");
            Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW");

            // A total of -1 stays untouched. Otherwise purchased and available both move by the
            // delta.
            if (purchased != -1) {
                purchased = purchased + modifiedLicenseCount;
                availabe = availabe + modifiedLicenseCount;
            }
            // The product-level row is updated with -1 as its site id.
            updateSoftwareComplianceType(-1L, softwareID, purchased, installed, allocated, allocatedToOtherSW, null, null, null, availabe);
            // getSiteId may return null. The called method then does nothing.
            updateComplianceBySiteForLicenseChange(getSiteId(licenseId), softwareID, modifiedLicenseCount);
        }
    }
    
    // CAL Installation Insert Flow
    private void updateComplianceForAddCALLicense(Long softwareID, Row resourceRow, Row licenseRow, Row orgLicenseRow) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            Long caCount = (Long) dObj.getFirstValue("SWComplianceDetails", "CALCOUNT");
            // Unlike the edit flow, nothing is written when CALCOUNT is -1.
            if (caCount != -1l) {
                // INSTALLATIONSCOUNT must be non-null or unboxing throws.
                caCount = caCount + (Long) licenseRow.get("INSTALLATIONSCOUNT");
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                update.setCriteria(cri);
                update.setUpdateColumn("CALCOUNT", caCount);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
                // Site counts change only when there is no original license row. The site is found
                // from the resource's RESOURCEID.
                if (orgLicenseRow == null) {
                    Long workstationId = (Long) resourceRow.get("RESOURCEID");
                    Long siteId = getSiteId(workstationId);
                    updateComplianceBySiteForCALChange(siteId, softwareID, (Long) licenseRow.get("INSTALLATIONSCOUNT"));
                }
            }
        }
    }
    
    private void addSiteCompliance(Long siteId, Long softwareID, Long purchasedCount, Long available) throws Exception {
        // A null count becomes -1, so the null test below always passes.
        purchasedCount = (purchasedCount == null) ? -1 : purchasedCount;
        DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
        Row siteRow = new Row("SWComplianceBySite");
        siteRow.set("SOFTWAREID", softwareID);
        siteRow.set("SITEID", siteId);
        // A positive site with a nonzero count gets real totals. A null site with count -1 gets
        // the sentinel row below. Any other combination inserts a row carrying only SOFTWAREID and
        // SITEID.
        if (siteId != null && siteId > 0l && purchasedCount != null && purchasedCount != 0) {
            siteRow.set("TOTALSITELICENSES", purchasedCount);
            if (available != null) {
                siteRow.set("AVAILABLE", available);
            }
            if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareID)) {
                // A real count with availability that is null or nonzero is classed over-licensed.
                // Count -1 or zero availability is classed compliant.
                if (purchasedCount != -1 && (available == null || available != 0)) {
                    siteRow.set("SWCOMPLIANCETYPEID", getOverLicenseId());
                } else {
                    siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
                }
            }
            siteRow.set("AVAILABLE", purchasedCount);
        } else if (siteId == null && purchasedCount == -1) {
            siteRow.set("AVAILABLE", 0l);
            siteRow.set("TOTALSITELICENSES", -1l);
            if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareID)) {
                siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
            }
        }
        siteObj.addRow(siteRow);
        ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
    }

    private DataObject getComplianceRow(Long softwareId) throws Exception {
        // Only these four columns are fetched. The row is later updated through this DataObject,
        // so any column read from it must be listed here.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceDetails"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "PURCHASED"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "AVAILABLE"));
        sql.addSelectColumn(Column.getColumn("SWComplianceDetails", "ALLOCATEDTODOWNGRADESW"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
        criteria = criteria.and(Column.getColumn("SWComplianceDetails", "PURCHASED"), ((long) -1), 1);
        sql.setCriteria(criteria);
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }
    
    private DataObject getSiteComplianceRow(Long softwareId, Long siteId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWComplianceBySite"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SWCOMPID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "SOFTWAREID"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"));
        sql.addSelectColumn(Column.getColumn("SWComplianceBySite", "AVAILABLE"));
        Criteria criteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
        criteria = criteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
        sql.setCriteria(criteria);
        return ResourcesUtil.getInstance().getPersistenceLite().get(sql);
    }

    private void updateLicensePurchaseCount(Long siteId, Long softwareId, Long baseLicenseId, Long purchasedCount) throws Exception {

        try {
            Long available = purchasedCount;
            // PURCHASED takes the raw delta, but AVAILABLE never drops. With PURCHASED 10 and
            // AVAILABLE 4, a delta of 5 gives 15 and 9, and a delta of -2 gives 8 and 4. A null
            // purchasedCount throws here.
            available = (available < 0) ? 0 : available;
            DataObject dObject = getComplianceRow(softwareId);
            if (dObject.containsTable("SWComplianceDetails")) {
                Row complianceRow = dObject.getFirstRow("SWComplianceDetails");
                Long purchased = (Long) complianceRow.get("PURCHASED");
                Long existingAvailable = (Long) complianceRow.get("AVAILABLE");
                complianceRow.set("PURCHASED", purchased + purchasedCount);
                complianceRow.set("AVAILABLE", existingAvailable + available);
                dObject.updateRow(complianceRow);
                ResourcesUtil.getInstance().getPersistenceLite().update(dObject);

                // Second pass only reclassifies the compliance type. It runs after the counts are
                // written so that its conditions on PURCHASED and AVAILABLE see the new values.
                UpdateQuery update = new UpdateQueryImpl("SWComplianceDetails");
                if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                    update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                }
                Criteria firstCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareId, 0);
                Criteria secondCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "PURCHASED"), ((long) 0), 5);
                secondCriteria = secondCriteria.and(Column.getColumn("SWComplianceDetails", "INSTALLED"), ((long) 0), 0);
                Criteria thirdCriteria = new Criteria(Column.getColumn("SWComplianceDetails", "ALLOCATED"), Column.getColumn("SWComplianceDetails", "INSTALLED"), 0);
                thirdCriteria = thirdCriteria.and(Column.getColumn("SWComplianceDetails", "AVAILABLE"), ((long) 0), 5);
                secondCriteria = secondCriteria.or(thirdCriteria);
                firstCriteria = firstCriteria.and(secondCriteria);
                update.setCriteria(firstCriteria);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);

                /*
                *To update ComplianceStatus at SiteLevel
                */

                if (siteId != null && siteId == -1) {
                    siteId = null;
                }
                if (siteId != null) {
                    dObject = getSiteComplianceRow(softwareId, siteId);
                    if (dObject.containsTable("SWComplianceBySite")) {
                        Row siteComplianceRow = dObject.getFirstRow("SWComplianceBySite");
                        purchased = (Long) siteComplianceRow.get("TOTALSITELICENSES");
                        existingAvailable = (Long) siteComplianceRow.get("AVAILABLE");
                        // A site total that is null or -1 is left as it is, and no row is
                        // inserted.
                        if (purchased != null && purchased != -1l) {
                            siteComplianceRow.set("TOTALSITELICENSES", purchased + purchasedCount);
                            siteComplianceRow.set("AVAILABLE", existingAvailable + available);

                            dObject.updateRow(siteComplianceRow);
                            ResourcesUtil.getInstance().getPersistenceLite().update(dObject);

                            update = new UpdateQueryImpl("SWComplianceBySite");
                            if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareId)) {
                                update.setUpdateColumn("SWCOMPLIANCETYPEID", getOverLicenseId());
                            }
                            firstCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareId, 0);
                            firstCriteria = firstCriteria.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
                            secondCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "TOTALSITELICENSES"), ((long) 0), 5);
                            secondCriteria = secondCriteria.and(Column.getColumn("SWComplianceBySite", "INSTALLED"), ((long) 0), 0);
                            thirdCriteria = new Criteria(Column.getColumn("SWComplianceBySite", "ALLOCATED"), Column.getColumn("SWComplianceBySite", "INSTALLED"), 0);
                            thirdCriteria = thirdCriteria.and(Column.getColumn("SWComplianceBySite", "AVAILABLE"), ((long) 0), 5);
                            secondCriteria = secondCriteria.or(thirdCriteria);
                            firstCriteria = firstCriteria.and(secondCriteria);
                            update.setCriteria(firstCriteria);
                            ResourcesUtil.getInstance().getPersistenceLite().update(update);
                        }
                    } else {
                        //There is no row inserted for the site for the particular software. So make an entry for new site
                        addSiteCompliance(siteId, softwareId, purchasedCount, available);
                    }
                }

            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void updateComplianceBySiteForCALChange(Long siteID, Long softwareID, Long calCount) throws Exception {
        // Treats calCount as a delta.
        updateComplianceBySiteForCALChange(siteID, softwareID, calCount, false);
    }

    // CAL Purchase Flow
    public void updateComplianceBySiteForCALChange(Long siteId, Long softwareID, Long calCount, Boolean isPurchasedCalulated) throws Exception {

        // A site id of -1 means no site. It then falls to the branch that touches null-site rows.
        if (siteId != null && siteId == -1) {
            siteId = null;
        }

        // A null calCount becomes -1, so -1 is never added, only copied.
        calCount = (calCount == null) ? -1 : calCount;
        if (siteId != null && siteId > 0l) {
            Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, 0);
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
            if (dObj.containsTable("SWComplianceBySite")) {
                dObj.getRow("SWComplianceBySite");
                Long totalPurchasedCount = (Long) dObj.getFirstValue("SWComplianceBySite", "CALCOUNT");
                // By default calCount is a delta, e.g. CALCOUNT 5 plus calCount 3 gives 8. With
                // isPurchasedCalulated it replaces the value, giving 3. A null flag throws on
                // unboxing.
                if (!isPurchasedCalulated) {
                    if (totalPurchasedCount != -1) {
                        totalPurchasedCount = totalPurchasedCount + calCount;
                    }
                } else {
                    totalPurchasedCount = calCount;
                }
                // A calCount of 0 forces the site CALCOUNT to 0 in both modes, including when it
                // was -1.
                if (calCount == 0) {
                    totalPurchasedCount = 0l;
                }
                UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
                cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, 0);
                // siteId is always positive in this branch, so this only tests the result. When
                // the result is -1 the SITEID filter is dropped and every site row of this
                // software gets CALCOUNT -1.
                if ((siteId == null || siteId > 0l) && totalPurchasedCount != -1) {
                    cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
                }
                update.setCriteria(cri);
                update.setUpdateColumn("CALCOUNT", totalPurchasedCount);
                ResourcesUtil.getInstance().getPersistenceLite().update(update);
            } else {
                DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
                Row siteRow = new Row("SWComplianceBySite");
                siteRow.set("SOFTWAREID", softwareID);
                siteRow.set("SITEID", siteId);
                // A new site row inherits -1 when the product-level CALCOUNT is already -1.
                // Otherwise it starts at calCount.
                if (isPerProcessorCALPurchased(softwareID)) {
                    siteRow.set("CALCOUNT", -1L);
                } else {
                    siteRow.set("CALCOUNT", calCount);
                }
                // With unlimited installations the site total is stored as -1 and the row is
                // marked compliant.
                if(new SoftwareRepository().isUnlimitedInstallationPurchased(softwareID)){
                    siteRow.set("TOTALSITELICENSES", -1L);
                    siteRow.set("SWCOMPLIANCETYPEID", getCompliantId());
                }
                siteObj.addRow(siteRow);
                ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
            }
        } else {
            // With no positive site: a calCount of -1 (or null) writes -1 to every site row of the
            // software. Any other calCount writes 0, never calCount itself, and only to rows whose
            // SITEID is null.
            UpdateQuery update = new UpdateQueryImpl("SWComplianceBySite");
            Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, 0);
            if (calCount != -1) {
                cri = cri.and(Column.getColumn("SWComplianceBySite", "SITEID"), null, 0);
                if (!isPurchasedCalulated) {
                    // Without isPurchasedCalulated, an extra CALCOUNT condition against -1 narrows
                    // which null-site rows are reset.
                    cri = cri.and(Column.getColumn("SWComplianceBySite", "CALCOUNT"), -1L, 1);
                }
            }
            update.setCriteria(cri);
            if (calCount == -1) {
                update.setUpdateColumn("CALCOUNT", -1l);
            } else {
                update.setUpdateColumn("CALCOUNT", 0l);
            }
            ResourcesUtil.getInstance().getPersistenceLite().update(update);
        }

    }

    private boolean isPerProcessorCALPurchased(Long softwareID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("SWComplianceDetails", "SOFTWAREID"), softwareID, 0);
        // Returns true only if the product-level row for this software has CALCOUNT -1.
        cri = cri.and(Column.getColumn("SWComplianceDetails", "CALCOUNT"), -1l, 0);
        DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceDetails", cri);
        if (dObj.containsTable("SWComplianceDetails")) {
            return true;
        }
        return false;
    }

    private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareID, Long purchasedCount) throws Exception {
        updateComplianceBySiteForLicenseChange(siteId, softwareID, purchasedCount, null);
    }

    private void updateComplianceBySiteForLicenseChange(Long siteId, Long softwareID, Long purchasedCount, Long availableCount) throws Exception {
        // Only positive site ids are handled. A null or non-positive id does nothing.
        if (siteId != null && siteId > 0l) {

            purchasedCount = (purchasedCount == null) ? 0 : purchasedCount;
            Criteria cri = new Criteria(Column.getColumn("SWComplianceBySite", "SITEID"), siteId, 0);
            cri = cri.and(Column.getColumn("SWComplianceBySite", "SOFTWAREID"), softwareID, 0);
            DataObject dObj = ResourcesUtil.getInstance().getPersistenceLite().get("SWComplianceBySite", cri);
            if (dObj.containsTable("SWComplianceBySite")) {
                dObj.getRow("SWComplianceBySite");
                Long installed = (Long) dObj.getFirstValue("SWComplianceBySite", "INSTALLED");
                Long purchased = (Long) dObj.getFirstValue("SWComplianceBySite", "TOTALSITELICENSES");
                Long allocated = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATED");
                Long available = (Long) dObj.getFirstValue("SWComplianceBySite", "AVAILABLE");
                Long allocatedToOtherSW = (Long) dObj.getFirstValue("SWComplianceBySite", "ALLOCATEDTODOWNGRADESW");
                // -1 totals are never adjusted. Otherwise total and available both move by the
                // delta, e.g. 10/4 plus 2 gives 12/6.
                if (purchased != -1) {
                    purchased = purchased + purchasedCount;
                    available = available + purchasedCount;
                }
                // A delta of 0 forces the site total to 0 even if it was -1, while AVAILABLE is
                // left unchanged. A null purchasedCount becomes 0 above, so it also zeroes the
                // total.
                if (purchasedCount == 0) {
                    purchased = 0l;
                }
                if (siteId != null && siteId == -1) {
                    siteId = null;
                }
                updateSoftwareComplianceType(siteId, softwareID, purchased, installed, allocated, allocatedToOtherSW, null, null, null, available);
            } else if (purchasedCount != null && purchasedCount != 0) {
                Long complianceType = getOverLicenseId();
                if (purchasedCount == -1) {
                    complianceType = getCompliantId();
                }
                DataObject siteObj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
                Row siteRow = new Row("SWComplianceBySite");
                siteRow.set("SOFTWAREID", softwareID);
                siteRow.set("SITEID", siteId);
                siteRow.set("TOTALSITELICENSES", purchasedCount);
                // A new site row starts with everything available.
                siteRow.set("AVAILABLE", purchasedCount);
                if (CommonAssetUtil.getInstance().isComplianceCalculationEnabled(softwareID)) {
                    siteRow.set("SWCOMPLIANCETYPEID", complianceType);
                }
                siteObj.addRow(siteRow);
                ResourcesUtil.getInstance().getPersistenceLite().add(siteObj);
            }
        }

    }
}
