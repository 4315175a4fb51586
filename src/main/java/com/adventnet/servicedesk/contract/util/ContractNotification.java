/*
 * Finds contracts close to their end and sends escalation notifications for them, then moves
 * contract statuses forward by date: yet-to-be-active contracts whose start has passed become
 * Active, and contracts whose end has passed become Expired along with their child contracts.
 * checkForContractExpiry drives this by running notifyContractExpiry and then markExpiredContract,
 * each of which catches its own errors, logs them and writes them to the service desk error log.
 * Contract rows come from the query that getSelectContractDetails builds. One instance is cached
 * by getInstance.
 */
package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.contract.util.ContractUtil;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks for nearing expiry of contracts and notifies the concerned person. Also, updates the contract status to expired.
 */
public class ContractNotification {
    private Logger logger = Logger.getLogger(ContractNotification.class.getName());
    private static ContractNotification contractNotification = null;
    /**
     * Overwritten by each notification send and then passed to populateNotifyMCForVector; it lives
     * on the shared instance, so it holds only the IDs of the latest send.
     */
    private Vector notificationIDs= new Vector<>();

    /**
     * Protected, so code outside this package gets an instance through getInstance unless it is a
     * subclass.
     */
    protected ContractNotification(){
    	logger.log(Level.INFO," ContractNotification instantiated ");
    }

    /**
     * Creates the ContractNotification <code>Object</code>
     * @return
     */
    public static ContractNotification getInstance(){
        // Builds the instance once and caches it in the static field: first the object
        // ServiceDeskUtil.getUtilClassInstance returns for ContractNotification_UTIL, and if that
        // is null or the lookup throws, a plain ContractNotification, so a non-null instance is
        // always returned.
        try{
            if(contractNotification == null){
                ServiceDeskUtil.getInstance();
                contractNotification= (ContractNotification) ServiceDeskUtil.getUtilClassInstance("ContractNotification_UTIL",null);
                if(contractNotification == null){
                    contractNotification =new ContractNotification();
                }
            }
        }catch(Exception ex){
            contractNotification =new ContractNotification();
        }
        return contractNotification;
    }

    /**
     * Escalates the corresponding contract and updates the status to expired.
     * Primarily, serves as an entry point to the functions notifyContractExpiry and markExpiredContract
     * which are responsible for their said tasks.
     * @throws Exception
     */
    public void checkForContractExpiry() throws Exception {
    	logger.log(Level.INFO, "Checking for contracts to expire.");
    	// With the Contracts module off, neither notifications nor status changes happen.
    	// Notification runs first, so it sees contract statuses as they were before this run's
    	// expiry marking.
    	if (ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
            notifyContractExpiry();
            markExpiredContract();
        } else {
        	logger.log(Level.INFO, "Contract module is not enabled, So contract related operations will not run." );
        }
    }

    /**
     * Checks for nearing expiry of contracts and notifies the concerned person(based on the notification configuration).
     */
    private void notifyContractExpiry(){
        try{
        	// When contract notification is switched off, no contract's ESCALATEBEFORE or
        	// ISESCALATED is changed either.
        	if(ServiceDeskUtil.getInstance().getAssetNotification("Contract_Notification")) {
	            // A null ID loads every non-pending contract not yet marked escalated, with
	            // MaintenanceContract columns only.
	            DataObject coDO = getContractDetails(null);
	            if(!coDO.isEmpty() && (coDO.containsTable("MaintenanceContract") ))
	            {
	                Iterator it = coDO.getRows("MaintenanceContract");
	                while( it.hasNext() )
	                {
	                    Row row = (Row)it.next();
	                    Long contractID = (Long)row.get("CONTRACTID");
	                    // dates in milliseconds and ESCALATEBEFORE in seconds are converted to days
	                    Long toDate = ((Long) row.get("TODATE")) / 86400000L;
	                    // Integer division drops partial days: an ESCALATEBEFORE of 604800 seconds
	                    // gives 7, while 100000 seconds gives 1.
	                    Long notifyBefore = ((Long)row.get("ESCALATEBEFORE")) / 86400L;
	                    //some lossy conversions , but I don't think dates will exceed integer in our lifetime
	                    Integer toDateInt = toDate.intValue();
	                    Integer notifyBeforeInt = notifyBefore.intValue();

	                    // Today as whole days since the epoch in UTC, the same unit as toDate.
	                    Long currentTime = System.currentTimeMillis() / 86400000L;
	                    Integer currentTimeInt = currentTime.intValue();

	                    // A lead time of zero turns escalation off. Otherwise escalation is due
	                    // once the end day falls within the lead time: with toDate 20000, today
	                    // 19995 and notifyBefore 7, 20000 <= 20002 holds. The test also holds for
	                    // contracts already past their end day.
	                    if(notifyBeforeInt != 0 && toDateInt <= currentTimeInt + notifyBeforeInt) {
	                        logger.log(Level.INFO," Contract to expire {0} ",contractID);
	                        Long escalateToID = (Long)row.get("ESCALATETOID");
	                        // Without an escalation target nothing is sent, but the row is still
	                        // saved below.
	                        if(escalateToID != null){
	                          try {
	                        	// The row's own helpdesk is bound to the thread for the detail
	                        	// load and the send, and the finally block clears it.
	                        	MDHThreadLocal.loadHelpdeskDetails((Long)row.get("HELPDESKID"));
	                            DataObject contractDO = getContractDetails(contractID);
	                            notificationIDs = NotificationFactory.getInstance().sendNotification("Contract_Notification", contractDO ,  escalateToID);
	                            UpdateQuery uq = new UpdateQueryImpl("ContractNotificationSettings");
	                            // Marks as sent the configured reminder whose DAYS equals the lead
	                            // time just used, for this contract only.
	                            Criteria cr = new Criteria(Column.getColumn("ContractNotificationSettings", "DAYS"), notifyBeforeInt, QueryConstants.EQUAL);
	                            Criteria cr1 = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL);
	                            Criteria cr2 = cr.and(cr1);
	                            uq.setCriteria(cr2);
	                            uq.setUpdateColumn("ISSENT", true);
	                            ResourcesUtil.getInstance().update(uq);
	                            SelectQuery sq1 = new SelectQueryImpl(new Table("ContractNotificationSettings"));
	                            sq1.addSelectColumn(new Column("ContractNotificationSettings", "*"));
	                            // Then looks up this contract's reminders that are still unsent,
	                            // to choose the next lead time.
	                            Criteria cr3 = cr1.and(Column.getColumn("ContractNotificationSettings", "ISSENT"), false, QueryConstants.EQUAL);
	                            sq1.setCriteria(cr3);
	                            DataObject notifyDaysDO1 = DataAccessUtil.getInstance().get(sq1);
	                            if(notifyDaysDO1.containsTable("ContractNotificationSettings")) {
		                            // The first unsent reminder returned becomes the next lead
		                            // time; the query sets no sort order.
		                            Row notifyDaysRow1 = notifyDaysDO1.getFirstRow("ContractNotificationSettings");
		                            Long day = (Long)notifyDaysRow1.get("DAYS");
		                            // DAYS is turned back into seconds for ESCALATEBEFORE: 3 days
		                            // become 259200, which the next run divides back to 3.
		                            row.set("ESCALATEBEFORE", (day * 24 * 60 * 60));
	                            } else {
	                            	// With no reminder left, the contract is flagged as escalated,
	                            	// and the ISESCALATED criterion in getSelectContractDetails
	                            	// then leaves it out of later runs.
	                            	row.set("ISESCALATED", Boolean.TRUE);
	                            }
                                ServiceDeskUtil.getInstance().populateNotifyMCForVector(notificationIDs,contractID);
	                          } catch(Exception e) {
	                        	  logger.log(Level.SEVERE, "Exception while trying to work on the contracts to expire.", e);
	                        	  // A failure for one contract is logged and recorded without
	                        	  // stopping the loop; a failure while recording it is only
	                        	  // logged.
	                        	  try {
		                          	  ServiceDeskUtil.getInstance().populateErrorLog("Contract",e.getMessage(),"");
	                        	  } catch(Exception se) {
	                        		  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the contracts to expire.", se);
	                        	  }
	                          } finally {
	                        	  MDHThreadLocal.remove();
	                          }
	                        }
                          // Reached for every due contract, whether the notification was sent,
                          // skipped or failed; the changes made to the row above are saved through
                          // the whole DataObject.
                          coDO.updateRow(row);
	                      ResourcesUtil.getInstance().update(coDO);
	                    }

	               }
	          }
              
            }
        
		}catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to get contracts to expire and work on them.", e);
            try {
            	ServiceDeskUtil.getInstance().populateErrorLog("Contract",e.getMessage(),"");
        	  } catch(Exception se) {
        		  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get contracts expire and work on them.", se);
        	  }
        }
    }

    /**
     * Marks all the expired contracts' status as "Expired", and activates contracts whose start date has been reached.
     */
    private void markExpiredContract(){
        DataObject coDO = null;
        try{
            ContractUtil contractUtil = ContractUtil.getInstance();
            // Reloads non-pending contracts without the ISESCALATED filter, so contracts that were
            // already escalated still get their status updated.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
            
            String[] col11 = {"STATUSID"};
            String[] col12 = {"STATUSID"};
            Join j1 = new Join("MaintenanceContract", "ContractStatus", col11, col12, Join.LEFT_JOIN);
            sq.addJoin(j1);
            
            sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
            sq.addSelectColumn(Column.getColumn("ContractStatus", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("ContractStatus", "ISPENDING"), "no", QueryConstants.EQUAL));
            coDO = DataAccessUtil.getInstance().get(sq);

	        if(!coDO.isEmpty() && (coDO.containsTable("MaintenanceContract") ))
	        {
	            Iterator it = coDO.getRows("MaintenanceContract");
	            while( it.hasNext() )
	            {
	                Row row = (Row)it.next();
	                Long contractID = (Long)row.get("CONTRACTID");
	                long toDate = (Long) row.get("TODATE");
	                long fromDate = (Long) row.get("FROMDATE");
	                // Unboxing throws on a null TODATE, FROMDATE or STATUSID, which ends the whole
	                // loop in the catch below.
	                long statusID = (Long) row.get("STATUSID");

	                long currentTime = System.currentTimeMillis();
	                // Activation and expiry are separate checks on the same row: a
	                // yet-to-be-active contract whose start and end have both passed is set to
	                // Active and then to Expired in one run.
	                if(statusID == (contractUtil.getStatusID("Yet to be Active")).longValue() && fromDate <= currentTime) {
	                    row.set("STATUSID", contractUtil.getStatusID("Active"));
		                coDO.updateRow(row);
		                ResourcesUtil.getInstance().update(coDO);
	                }
	                if(toDate <= currentTime) {
	                    logger.log(Level.INFO, " Contract Expired {0} ", contractID );
	                    row.set("STATUSID", contractUtil.getStatusID("Expired"));
	                  //Making parent contract as non-main contract if it is an old contract and all its child contracts as expired.
	                    Long[] childIDs = contractUtil.getChildContractIDs(contractID);
	          	      	// Only old contracts lose main-contract status and have their children
	          	      	// made non-main; children are expired for old and new contracts alike, and
	          	      	// a null child list skips both child updates.
	          	      	if(contractUtil.isOldContract(contractID)) {
	        	      		row.set("ISMAINCONTRACT", false);
	        	      		if(childIDs != null){
	                        	contractUtil.updateChildAsNonMain(childIDs);
	        	      		}
	        	      	}

	                    coDO.updateRow(row);
	                    if(childIDs != null){
        	      			contractUtil.updateChildAsExpired(childIDs);
        	      		}
	                    
		                // The whole DataObject is passed to update after each change, not just
		                // this row.
		                ResourcesUtil.getInstance().update(coDO);
	                }
	            }
			}
        }catch(Exception e){
        	// Any failure ends the pass for all remaining contracts; it is logged and written to
        	// the error log.
        	logger.log(Level.SEVERE, "Exception while trying to update the expired contracts.", e);
        	try {
            	ServiceDeskUtil.getInstance().populateErrorLog("Contract",e.getMessage(),"");
        	} catch(Exception se) {
      		  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception while trying to update the expired contracts.", se);
        	}
		}

    }

    /**
     * Returns the concerned contract details
     * @param contractId
     * @return
     * @throws Exception
     */
    private DataObject getContractDetails(Long contractId) throws Exception{
        SelectQueryImpl sq=getSelectContractDetails(contractId);
        return DataAccessUtil.getInstance().get(sq);
    }
    
    /**
     * Without an ID, only the ContractStatus join needed by the ISPENDING criterion is added and
     * only MaintenanceContract columns are selected. With an ID, resources, vendor and
     * Contract_Fields are also joined and selected, and the result is limited to that contract.
     * Both forms leave out pending and escalated contracts.
     */
    public SelectQueryImpl getSelectContractDetails(Long contractId)  {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        
        String[] col11 = {"STATUSID"};
        String[] col12 = {"STATUSID"};
        
        String[] col13 = {"CONTRACTID"};
        String[] col14 = {"RESOURCEID"};
        
        String[] col15 = {"MAINTENANCEVENDOR"};
        String[] col16 = {"VENDORID"};
        
        Join j1 = new Join("MaintenanceContract", "ContractStatus", col11, col12, Join.LEFT_JOIN);
        sq.addJoin(j1);
        
        if(contractId != null) {
            // Joins on CONTRACTID on both sides; the next join goes from ContractDetails to
            // Resources by RESOURCEID.
            Join j2 = new Join("MaintenanceContract", "ContractDetails", col13, col13, Join.LEFT_JOIN);
            sq.addJoin(j2);
            
            Join j3 = new Join("ContractDetails", "Resources", col14, col14, Join.LEFT_JOIN);
            sq.addJoin(j3);
            
            // Matches MaintenanceContract.MAINTENANCEVENDOR to VendorDefinition.VENDORID.
            Join j4 = new Join("MaintenanceContract", "VendorDefinition", col15, col16, Join.LEFT_JOIN);
            sq.addJoin(j4);
            
            Join j5 = new Join("MaintenanceContract", "Contract_Fields", col13, col13, Join.LEFT_JOIN);
            sq.addJoin(j5);
        }
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        if(contractId != null) {
            sq.addSelectColumn(Column.getColumn("ContractStatus", "*"));
            sq.addSelectColumn(Column.getColumn("Contract_Fields", "*"));
            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
	        sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
            sq.addSelectColumn(Column.getColumn("VendorDefinition", "VENDORID"));
	        sq.addSelectColumn(Column.getColumn("VendorDefinition", "NAME"));
        }
        Criteria c1 = new Criteria(Column.getColumn("ContractStatus", "ISPENDING"), "no", QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("MaintenanceContract", "ISESCALATED"), false, QueryConstants.EQUAL);
        Criteria finalCri=c1.and(c2);
        if(contractId != null) {
            finalCri =finalCri.and(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        }
        sq.setCriteria(finalCri);
        return sq;
    }
    
}
