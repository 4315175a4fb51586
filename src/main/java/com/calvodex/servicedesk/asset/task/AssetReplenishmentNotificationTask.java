/*
 * Sends low-stock notifications for asset replenishment rules in every helpdesk, and all of it
 * runs from the constructor. For each helpdesk id in the MDH settings map, the constructor sets
 * the thread-local helpdesk, calls sendReplenishmentNotifications and clears the id afterwards.
 * That method checks that the notifyThresholdCountCrossover notification is enabled. It then pages
 * through rules not yet marked as notified, groups HTML table cells per site for rules whose
 * inventory count is below the threshold, and hands them to AssetNotificationUtil. A second pass
 * clears the sent flag on rules whose stock has recovered. executeTask and stopTask do nothing.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetReplenishmentNotificationTask implements Task {

    Logger logger = Logger.getLogger(AssetReplenishmentNotificationTask.class.getName());

    /**
     * Processing happens once per instance, at construction. Each helpdesk key has its own try, so
     * a failure in one helpdesk is logged and the loop moves on to the next.
     */
    public AssetReplenishmentNotificationTask() {
        logger.log(Level.INFO, "AssetReplenishmentNotificationTask instantiated. ");
        try {
            Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for (Object keyObj : helpdeskDetails.keySet()) {
                try {
                    // Keys are cast to Long and set as the thread-local helpdesk, so the data
                    // access calls below run with this helpdesk id set.
                    MDHThreadLocal.setHelpdeskId((Long) keyObj);
                    sendReplenishmentNotifications();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to send notification for Asset replenishment in the Thread : {0} ~ Error Message : {1}", new Object[]{Thread.currentThread().getName(), e.getMessage()});
                } finally {
                    // Clearing the id in finally keeps it from carrying over to the next iteration
                    // or to later work on this thread.
                    MDHThreadLocal.setHelpdeskId(null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to instantiate AssetReplenishmentNotificationTask", e.getMessage());
        }
    }

    /**
     * Empty; instantiating the class is what triggers the notification run.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    private void sendReplenishmentNotifications() {
        logger.log(Level.INFO, "Executing AssetReplenishmentNotificationTask in Thread : {0}", Thread.currentThread().getName());
        try {
            // Only the first matching NotificationContent row's ISENABLED flag is read. Nothing is
            // sent when that table is absent from the result or the flag is false.
            DataObject dObj = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "notifyThresholdCountCrossover", QueryConstants.EQUAL));
            if (dObj.containsTable("NotificationContent")) {
                Row notifRow = dObj.getFirstRow("NotificationContent");
                Boolean isEnabled = (Boolean) notifRow.get("ISENABLED");
                if (isEnabled) {
                    // replenishmentInfo maps a site id to a list of one-entry maps, each keyed by
                    // the rule's HELPDESKID with that rule's table cells. notifyRepIds gathers the
                    // ids of the reported rules.
                    HashMap<Long, ArrayList<HashMap<Long, String>>> replenishmentInfo = new HashMap();
                    ArrayList<Long> notifyRepIds = new ArrayList();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetReplenishments"));
                    sq.addSelectColumn(Column.getColumn("AssetReplenishments", "*"));
                    sq.setCriteria(new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), false, QueryConstants.EQUAL));
                    // Each fetch returns at most 100 rows, and the range stays on sq for every
                    // later re-query, including the second pass.
                    sq.setRange(new Range(0, 100));
                    DataObject notifPendingDO = DataAccessUtil.getInstance().get(sq);
                    // completedRepIds collects every id visited in both passes. The NOT_IN
                    // criteria built from it stop a row from being fetched twice, so each paging
                    // loop ends when a query returns no rows.
                    ArrayList<Long> completedRepIds = new ArrayList();
                    // Pages through pending rows, excluding the ones already processed
                    while (notifPendingDO.containsTable("AssetReplenishments")) {
                        Iterator it = notifPendingDO.getRows("AssetReplenishments");
                        while (it.hasNext()) {
                            Row assetRepRow = (Row) it.next();
                            Long repId = (Long) assetRepRow.get("ASSETREPLENISHMENTID");
                            Long thresholdCount = (Long) assetRepRow.get("THRESHOLDCOUNT");
                            Long siteId = (Long) assetRepRow.get("SITEID");
                            Long productId = (Long) assetRepRow.get("PRODUCTID");
                            Long prodTypeId = (Long) assetRepRow.get("PRODUCTTYPEID");
                            // The id is recorded before the count check, so rules still above
                            // threshold are also excluded from later pages.
                            completedRepIds.add(repId);
                            Long in_store_count = AssetApiUtil.fetchCurrentInventoryCount(siteId, prodTypeId, productId);
                            // Example: with threshold 5, a count of 3 is reported, while a count
                            // of 5 is not, because an equal count is not below the threshold.
                            if (in_store_count < thresholdCount) {
                                // A null PRODUCTID is shown as "All Products" in the model column.
                                String model = productId != null ? AssetUtil.getInstance().getComponentName(productId) : "All Products";
                                String productTypeName = AssetUtil.getInstance().getComponentTypeByName(prodTypeId);
                                ArrayList<HashMap<Long, String>> repData = new ArrayList();
                                // The site's existing list is reused, so all low-stock rules for
                                // one site end up in a single list.
                                if (replenishmentInfo.containsKey(siteId)) {
                                    repData = replenishmentInfo.get(siteId);
                                }
                                HashMap<Long, String> repMap = new HashMap();
                                // The four cells are, in order, product type, model, threshold and
                                // current inventory count.
                                repMap.put((Long) assetRepRow.get("HELPDESKID"), "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\">" + productTypeName + "</td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\">" + model + "</td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\">" + thresholdCount + "</td>"
                                        + "<td style=\"border-bottom:solid 1px #eee;vertical-align: top;\">" + in_store_count + "</td>");
                                repData.add(repMap);
                                replenishmentInfo.put(siteId, repData);
                                notifyRepIds.add(repId);
                            }
                        }
                        // The page's data object is written back before the next page is queried.
                        ResourcesUtil.getInstance().update(notifPendingDO);
                        Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), false, QueryConstants.EQUAL);
                        // Example: if the first page visited ids 1 to 100, the next query asks
                        // only for unsent rows whose id is not among those 100.
                        cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), completedRepIds.toArray(), QueryConstants.NOT_IN));
                        sq.setCriteria(cri);
                        notifPendingDO = DataAccessUtil.getInstance().get(sq);
                    }
                    if (!replenishmentInfo.isEmpty()) {
                        // Called only when at least one rule fell below its threshold. The
                        // reported rule ids are passed along with the per-site data.
                        AssetNotificationUtil.getInstance().sendReplenishmentNotifications(replenishmentInfo, notifyRepIds.toArray());
                    }
                    // Resets the sent flag where stock is back at or above the threshold
                    Criteria cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), true, QueryConstants.EQUAL);
                    // Reuses sq and its 100-row range, and excludes every id seen in the first
                    // pass, so only rows already flagged as sent are examined.
                    cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), completedRepIds.toArray(), QueryConstants.NOT_IN));
                    sq.setCriteria(cri);
                    DataObject notifSentDO = DataAccessUtil.getInstance().get(sq);
                    while (notifSentDO.containsTable("AssetReplenishments")) {
                        Iterator it = notifSentDO.getRows("AssetReplenishments");
                        while (it.hasNext()) {
                            Row assetRepRow = (Row) it.next();
                            Long repId = (Long) assetRepRow.get("ASSETREPLENISHMENTID");
                            Long thresholdCount = (Long) assetRepRow.get("THRESHOLDCOUNT");
                            Long siteId = (Long) assetRepRow.get("SITEID");
                            Long productId = (Long) assetRepRow.get("PRODUCTID");
                            Long prodTypeId = (Long) assetRepRow.get("PRODUCTTYPEID");
                            completedRepIds.add(repId);
                            Long in_store_count = AssetApiUtil.fetchCurrentInventoryCount(siteId, prodTypeId, productId);
                            // Example: with threshold 5, a count of 5 clears the flag, so the
                            // first pass will pick the rule up again once stock drops below 5. A
                            // count of 4 leaves the flag set.
                            if (thresholdCount <= in_store_count) {
                                assetRepRow.set("ISNOTIFICATIONSENT", false);
                            }
                            // Every visited row goes to updateRow whether or not its flag changed.
                            // ResourcesUtil then persists the page as a whole.
                            notifSentDO.updateRow(assetRepRow);
                        }
                        ResourcesUtil.getInstance().update(notifSentDO);
                        cri = new Criteria(Column.getColumn("AssetReplenishments", "ISNOTIFICATIONSENT"), true, QueryConstants.EQUAL);
                        cri = cri.and(new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), completedRepIds.toArray(), QueryConstants.NOT_IN));
                        sq.setCriteria(cri);
                        notifSentDO = DataAccessUtil.getInstance().get(sq);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in either pass stops processing for this helpdesk. Pages already written
            // by update stay as they are.
            logger.log(Level.SEVERE, " Exception while trying to send notification for Asset replenishment in the Thread : {0} ~ Error Message : {1}", new Object[]{Thread.currentThread().getName(), e.getMessage()});
        }
        logger.log(Level.INFO, "Finished executing AssetReplenishmentNotificationTask in Thread : {0}", Thread.currentThread().getName());
    }
}
