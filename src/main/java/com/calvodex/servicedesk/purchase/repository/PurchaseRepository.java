/*
 * Reads and records purchase request, purchase order, quote and approval data for the purchase
 * module. Queries come in three styles: raw SelectQuery objects run through the inherited
 * getDataObject or DataAccessUtil, field-name queries built with QueryGenerator and run by
 * DOManager, and list calls to the approval REST endpoints made through SDPAPIUtil as the current
 * MDH user. PO status names and ids are resolved from one cached POStatus DataObject. The history
 * methods save nothing themselves: addHistory and updateHistory turn a DataObject's new rows or
 * pending operations into PRHistory and PRHistoryDiff rows added to that same DataObject, and
 * updateHistory also reports whether approval levels must be reset. Permission checks combine
 * approver flags, roles, ownership and PO status, and return either a boolean or the string "yes"
 * versus a localized message.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on Repository, whose getDataObject, add, createNewEmptyDataObject and preGenerateDO are
 * used below; the class declares no instance fields, so every method works only from its
 * arguments, the database, the cache and the current user.
 */
public class PurchaseRepository extends Repository {

	 /**
	  * Only the two unapproved-approver mail lookups write to this logger; every other catch block
	  * in the class prints the stack trace instead.
	  */
	 private static Logger logger = Logger.getLogger(PurchaseRepository.class.getName());
	 
	 /**
	  * Looks up QuoteStatus rows by STATUSNAME through DataAccessUtil and returns the STATUSID of
	  * the first match, or null when the result carries no QuoteStatus table.
	  */
	 public Long getQuoteStatusID(String statusName) throws Exception {
	        DataObject dObject = DataAccessUtil.getInstance().get("QuoteStatus", new Criteria(Column.getColumn("QuoteStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false));
	        if (dObject.containsTable("QuoteStatus")) {
	            return (Long) dObject.getFirstRow("QuoteStatus").get("STATUSID");
	        }
	        return null;
	    }
	
	 /**
	  * Resolves a PO status name from the cached POStatus DataObject, filtering its rows in memory
	  * instead of querying again; returns null when no row has that name. updateHistory calls this
	  * for Open and Approved on each run.
	  */
	 public Long getStatusID(String statusName) throws Exception {
	        DataObject dObj = getPOStatusDO();
	        Row row = dObj.getRow("POStatus", new Criteria(Column.getColumn("POStatus","STATUSNAME"), statusName, QueryConstants.EQUAL,false));
	        if(row!=null) {
	        	 return (Long) row.get("STATUSID");		
	        }
	        return null;
	       
	    }
	 
	 /**
	  * Returns true when at least one request linked to this purchase order is Canceled, Rejected
	  * or Closed. Only status_name is fetched, and the answer rests on whether the result carries
	  * the request_status table; e.g. two linked requests, one of them Closed, give true.
	  */
	 public boolean isAssociatedPRCanceled(Long purchaseOrderId) throws Exception {
		 QueryGenerator query = new QueryGenerator("purchaseRequest");
		 Compare compare = new Compare("purchase_order_id", purchaseOrderId, QueryConstants.EQUAL);
		 // The status list is ANDed with the purchase order match, so requests of other orders
		 // never count.
		 compare = compare.and("status_name", new String[] { "Canceled", "Rejected", "Closed" }, QueryConstants.IN);
		 query.addCriteria(compare);
		 query.addFields(new String[] { "status_name" });
		 DataObject dObj = new DOManager().getDataObject(query);
		 if (dObj.containsTable("request_status")) {
			 return true;
		 } else {
			 return false;
		 }
	 }
	 
	 /**
	  * Maps a status id back to its name through the same cached DataObject; a null id
	  * short-circuits to the placeholder "-" without touching the cache. A non-null id is expected
	  * to exist in POStatus, because the matched row is read without a null check.
	  */
	 public String getPOStatusName(Long statusId) throws Exception {
	        if (statusId == null) {
	            return "-";
	        }
	        DataObject dObj =  getPOStatusDO();
	        Criteria cri = new Criteria(Column.getColumn("POStatus", "STATUSID"), statusId, QueryConstants.EQUAL);
	        Row row = dObj.getRow("POStatus", cri);
	        return (String) row.get("STATUSNAME");
	    }
	 	
	 /**
	  * Returns every POStatus row sorted by STATUSNAME ascending, served from the cache entry
	  * POSTATUSDO when present. On a miss the query runs once and its result is stored under that
	  * key together with the table list holding POStatus, so later calls read the cached copy.
	  */
	 public DataObject getPOStatusDO() throws Exception {
	        List tableName = new ArrayList(1);
	        tableName.add("POStatus");
	        DataObject poStatList = (DataObject) CacheManager.getCacheRepository().getFromCache("POSTATUSDO", tableName, true);
	        if (poStatList == null) {
	            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POStatus"));
	            sql.addSelectColumn(Column.getColumn("POStatus", "*"));
	            sql.addSortColumn(new SortColumn(new Column("POStatus", "STATUSNAME"), true));
	            poStatList = this.getDataObject(sql);
	            CacheManager.getCacheRepository().addToCache("POSTATUSDO", poStatList, tableName);
	        }
	        return poStatList;	        
	    }
	 
	 /**
	  * Fetches the id, status fields and overdue-notified flag of one request through the
	  * purchaseRequest field mapping; the names are QueryGenerator field names, not table columns.
	  */
	 public DataObject getPRDataObject(Long requestId) 
			   throws Exception{
			      QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			      queryObj.addFields(new String[]{"request_id", "status_id", "status_name", "is_overdue_notified" });
			      queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
			      return new DOManager().getDataObject(queryObj);
		  }
	 
	 /**
	  * Wider single-request fetch: status, dates, item, cost, vendor, people and every udf_char1
	  * to udf_char12, udf_date1 to udf_date4 and udf_long1 to udf_long4 field, filtered on
	  * request_id.
	  */
	 public DataObject getPurchaseRequestDetails(Long requestId) throws Exception {
	        QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
	        queryObj.addFields(new String[]{"status_name", "created_date", "date_required", "request_id", "item_name", "estimated_cost", "vendor_name", "requester_name", "quantity", 
	        		"received", "item_desc","technician","created_by","udf_char1","udf_char2","udf_char3","udf_char4","udf_char5","udf_char6","udf_char7","udf_char8","udf_char9","udf_char10","udf_char11","udf_char12","udf_date1","udf_date2","udf_date3","udf_date4","udf_long1","udf_long2","udf_long3","udf_long4" });
	        queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
	        return new DOManager().getDataObject(queryObj);
	    }
	 
	 /**
	  * Builds, without running it, a query over the purchaserequests module for one request id;
	  * this form passes no one-to-many relationship.
	  */
	 public QueryGenerator getQueryObject(final Long requestId, final String[] columnList) throws Exception {
		 return this.getQueryObject(requestId, columnList, null);
	 }
	 
	 /**
	  * When onetomanyRelationship is given the generator is built for that related section of the
	  * module, otherwise for the module itself. In both cases columnList is added unchanged and
	  * request_id equality is the base criterion, which callers may narrow with further criteria.
	  */
	 public QueryGenerator getQueryObject(final Long requestId, final String[] columnList, final String onetomanyRelationship) throws Exception {
		 QueryGenerator queryObj = null;
		 if (onetomanyRelationship != null) {
			 queryObj = new QueryGenerator("purchaserequests", onetomanyRelationship);
		 }
		 else {
			 queryObj = new QueryGenerator("purchaserequests");
		 }
		 queryObj.addFields(columnList);
		 queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
		 return queryObj;
	 }
	 
	 public DataObject getPurchaseRequestDetails(final Long requestId, final String[] columnList) throws Exception {
		 return this.getPurchaseRequestDetails(requestId, columnList, null);
	 }
	 
	 /**
	  * Runs getQueryObject for the request and, when compareObj is non-null, adds it as a further
	  * criterion; the two-argument form passes null so only request_id filters. canCancelPR and
	  * canClosePR read creator, technician and PO status through this.
	  */
	 public DataObject getPurchaseRequestDetails(final Long requestId, final String[] columnList, final Compare compareObj) throws Exception {
		 final QueryGenerator queryObj = this.getQueryObject(requestId, columnList);
		 if (compareObj != null) {
			 queryObj.addCriteria(compareObj);
		 }
		 return new DOManager().getDataObject(queryObj);
	 }
	 
	 /**
	  * Reads approval_details for one request as JSON, limited to one level when approvalLevel is
	  * given, and hands its first element to getSectionData. Any exception, including an empty
	  * approval_details array, is printed and yields null, so callers must handle a null map.
	  */
	 public Map getPRApproversMailIds(Long requestId, Long approvalLevel) throws Exception {
		 Map<Long, String> mailIds = null;
		 try {
			 QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "approval_details");
			 queryObj.addFields(new String[] { "approver", "approver_mail", "obo_approver_id", "obo_approver_name", "obo_approver_mail" });
			 Compare compareObj = new Compare("level_request_id", requestId, QueryConstants.EQUAL);
			 if (approvalLevel != null) {
				 compareObj = compareObj.and("approval_level", approvalLevel, QueryConstants.EQUAL);
			 }
			 queryObj.addCriteria(compareObj);
			 final JSONObject json = new DOManager(Boolean.valueOf(true)).getJSONObject(queryObj);
			 mailIds = this.getSectionData((JSONObject)((JSONArray)json.get("approval_details")).get(0));
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
		 return mailIds;
	 }
	 
	 /**
	  * Flattens the approvers of one approval_details object into an insertion-ordered map keyed
	  * by approver id. Each value is a list holding the approver mail, followed by the on-behalf
	  * approver id and mail when obo_approvers is present; e.g. approver 5 with an obo entry maps
	  * to [mail, oboId, oboMail], one without maps to [mail].
	  */
	 private Map getSectionData(final JSONObject jsonObj) throws Exception {
		 final Map mailIds = new LinkedHashMap();
		 final int levelLength = jsonObj.length();
		 final List approvers = new ArrayList();
		 // The outer loop runs once per key of jsonObj and each pass appends the same approvers
		 // array; because the map below is keyed by approver id, repeated entries collapse into
		 // one, holding the details put last.
		 for (int i = 0; i < levelLength; ++i) {
			 final JSONArray approverDetails = (JSONArray)jsonObj.get("approvers");
			 for (int j = 0; j < approverDetails.length(); ++j) {
				 approvers.add(approverDetails.get(j));
			 }
		 }
		 for (int i = 0; i < approvers.size(); ++i) {
			 final JSONObject approver = (JSONObject)approvers.get(i);
			 final List details = new ArrayList();
			 details.add(((JSONObject)approver.get("approver")).get("approver_mail"));
			 if (approver.has("obo_approvers")) {
				 details.add(((JSONObject)approver.get("obo_approvers")).get("obo_id"));
				 details.add(((JSONObject)approver.get("obo_approvers")).get("obo_approver_mail"));
			 }
			 mailIds.put(((JSONObject)approver.get("approver")).get("id"), details);
		 }
		 return mailIds;
	 }
	 
	 /**
	  * Records creation of a purchase request: one PRHistory header with the comment "request
	  * added." and a diff with operation C for REQUESTID, plus a SERVICEREQUESTID diff and a
	  * work-order history entry when the request is linked to a work order. All rows are only
	  * added to dObj.
	  */
	 public void addHistory(final DataObject dObj) throws Exception {
			this.preGenerateDO(dObj);
			final List<PRHistory> histories = new ArrayList<PRHistory>(1);
			final PRHistory history = new PRHistory();
			history.columnName = "REQUESTID";
			history.operation = "C";
			history.currentValue = dObj.getFirstRow("PurchaseRequest").get("REQUESTID");
			histories.add(history);
			// A work-order link is detected by the presence of WOToPurchaseRequests in dObj; only
			// its first row is read, so one linked work order is recorded.
			if (dObj.containsTable("WOToPurchaseRequests")) {
				final PRHistory srhistory = new PRHistory();
				srhistory.columnName = "SERVICEREQUESTID";
				srhistory.operation = "C";
				srhistory.currentValue = dObj.getFirstRow("WOToPurchaseRequests").get("WORKORDERID");
				histories.add(srhistory);
				this.updateServiceRequestHistory(dObj);
			}
			// The request id comes from the first PurchaseRequest row, so dObj must hold that row
			// or the read fails before any history is added.
			this.updateHistoryDetails(dObj, dObj.getFirstRow("PurchaseRequest").get("REQUESTID"), histories, "request added.");
		}
	 
	 /**
	  * Adds an ASSOCIATE_SR entry to the linked work order's own history, stamped with the current
	  * user and time. The diff row names the column WORKORDERID but stores the purchase request id
	  * from the link row as CURRENT_VALUE, or null when that row has none.
	  */
	 private void updateServiceRequestHistory(final DataObject dObj) throws Exception {
			DataObject dObj2 = dObj;
			dObj2 = this.preGenerateDO(dObj2);
			final Row rowObj = dObj2.getFirstRow("WOToPurchaseRequests");
			final Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", rowObj.get("WORKORDERID"));
			historyRow.set("OPERATIONOWNERID",	ServiceDeskUtil.getInstance().getUserId());
			historyRow.set("OPERATION", "ASSOCIATE_SR");
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			dObj2.addRow(historyRow);
			final Row hisDiffRow = new Row("WorkOrderHistoryDiff");
			// The diff row takes its HISTORYID from historyRow, which is what links the two rows.
			hisDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			hisDiffRow.set("COLUMNNAME", "WORKORDERID");
			hisDiffRow.set("CURRENT_VALUE", (rowObj.get("REQUESTID") != null) ? String.valueOf(rowObj.get("REQUESTID")) : null);
			dObj2.addRow(hisDiffRow);
		}
	 
	 /**
	  * Writes one PRHistory header for requestId, owned by the current user and stamped with the
	  * current time, then one PRHistoryDiff per entry in histories, each pointing at the header's
	  * HISTORYID. Values are stored as strings and null stays null; e.g. a current value of Long
	  * 42 is stored as "42".
	  */
	 public void updateHistoryDetails(final DataObject dObj, Object requestId, final List<PRHistory> histories, final String comments) throws Exception {
			// A null requestId falls back to the first entry's requestId, which in this class only
			// deleteHistory sets, for PRPOAssociation removals; histories must then be non-empty.
			// If both are null nothing is written.
			requestId = ((requestId == null) ? histories.get(0).requestId : requestId);
			if (requestId == null) {
				return;
			}
			final Row prhistory = new Row("PRHistory");
			prhistory.set("REQUESTID", requestId);
			prhistory.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
			prhistory.set("OPERATIONTIME", System.currentTimeMillis());
			prhistory.set("COMMENTS", comments);
			// The header is added before the loop so each diff can copy its HISTORYID.
			dObj.addRow(prhistory);
			for (final PRHistory history : histories) {
				final Row prhistorydiff = new Row("PRHistoryDiff");
				prhistorydiff.set("HISTORYID", prhistory.get("HISTORYID"));
				prhistorydiff.set("COLUMNNAME", history.columnName);
				prhistorydiff.set("CURRENT_VALUE", (history.currentValue != null) ? String.valueOf(history.currentValue) : null);
				prhistorydiff.set("PREV_VALUE", (history.previousValue != null) ? String.valueOf(history.previousValue) : null);
				prhistorydiff.set("OPERATION", (history.operation != null) ? String.valueOf(history.operation) : null);
				prhistorydiff.set("RELATIVECOLUMN", history.relativeColumn);
				prhistorydiff.set("RELATIVECOLUMN_VALUE", (history.relativeColumnValue != null) ? String.valueOf(history.relativeColumnValue) : null);
				dObj.addRow(prhistorydiff);
			}
		}
	 
	  /**
	   * Returns the COLUMNNAME of every ApprovalResetConfig row; changes to these columns make
	   * updateHistory report that approval levels need resetting. An absent table yields an empty
	   * list, and then no change triggers a reset, since the ITEMNAME rules also check this list.
	   */
	  private List<String> getApprovalResetConfigColumns() throws Exception {
			final List<String> columns = new ArrayList<String>();
			final SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalResetConfig"));
			query.addSelectColumn(Column.getColumn("ApprovalResetConfig", "*"));
			final DataObject dObj = this.getDataObject(query);
			if (dObj.containsTable("ApprovalResetConfig")) {
				final Iterator it = dObj.getRows("ApprovalResetConfig");
				while (it.hasNext()) {
					columns.add((String)((Row)it.next()).get("COLUMNNAME"));
				}
			}
			return columns;
		}
	  
	  /**
	   * Turns the pending operations of dObj into history rows and returns whether the request's
	   * approval levels should be reset. Each UPDATE, INSERT and DELETE is handed to its helper,
	   * which appends entries and reports whether it touched a reset column; a single true from
	   * any helper makes the flag true before the status rules at the end. The reset configuration
	   * is read once per call.
	   */
	  public boolean updateHistory(final DataObject dObj) throws Exception {
			final List<String> approvalResetColumns = this.getApprovalResetConfigColumns();
			boolean resetLevelDetails = false;
			boolean vendorChange = false;
			boolean levelChange = false;
			// getOperations lists the row actions recorded in dObj; with none, no history is
			// written and only the status rules apply.
			final List<ActionInfo> changes = dObj.getOperations();
			if (changes != null && changes.size() > 0) {
				final List<PRHistory> histories = new ArrayList<PRHistory>();
				Row rowObj = null;
				for (final ActionInfo action : changes) {
					boolean resetLevel = false;
					// Any other operation adds no history.
					if (action.getOperation() == Row.UPDATE) {
						resetLevel = this.updateHistory(dObj, histories, action, approvalResetColumns);
						rowObj = action.getValue();
						final String originalTableName = rowObj.getOriginalTableName();
						// vendorChange is set only when a PurchaseRequest update assigns a vendor
						// where none was set before; replacing one vendor with another leaves it
						// false.
						if ("PurchaseRequest".equals(originalTableName)) {
							final Object oldVendorId = rowObj.getOriginalValue("VENDORID");
							final Object newVendorId = rowObj.get("VENDORID");
							if (oldVendorId == null && newVendorId != null) {
								vendorChange = true;
							} 
								
						}
					}
					else if (action.getOperation() == Row.INSERT) {
						rowObj = action.getValue();
						resetLevel=addHistory(dObj, histories, action, approvalResetColumns);
						
					} 
					else if (action.getOperation() == Row.DELETE) {
						resetLevel = this.deleteHistory(dObj, histories, action, approvalResetColumns);
					}
					if (!resetLevelDetails && resetLevel) {
						resetLevelDetails = true;
					}
				}
				// The collected entries are attached to a request id found in this order: the
				// PurchaseRequest row, else each PRPOAssociation row, else the PurchaseQuotes
				// row's PURCHASEREQID. If none of these tables is present the entries are not
				// written.
				if (histories.size() > 0) {
					Object requestId = null;
					if (dObj.containsTable("PurchaseRequest")) {
						requestId = dObj.getFirstRow("PurchaseRequest").get("REQUESTID");
						this.updateHistoryDetails(dObj, requestId, histories, "request updated.");
					} else if (dObj.containsTable("PRPOAssociation")) {
						// Pairs association rows with entries by position: the first
						// PRPOAssociation row gets histories[0], the second histories[1], each
						// under its own header. This needs at least as many entries as association
						// rows, in the same order as the operations produced them.
						int i = 0;
						final Iterator it2 = dObj.getRows("PRPOAssociation");
						while (it2.hasNext()) {
							requestId = ((Row)it2.next()).get("REQUESTID");
							final List<PRHistory> tempHistories = new ArrayList<PRHistory>();
							tempHistories.add(histories.get(i));
							// Each association row gets its own header with the same "request
							// updated." comment, so every linked request carries a history of its
							// own.
							this.updateHistoryDetails(dObj, requestId, tempHistories, "request updated.");
							++i;
						}
					}else if(dObj.containsTable("PurchaseQuotes")) {
						requestId = dObj.getFirstRow("PurchaseQuotes").get("PURCHASEREQID");
						this.updateHistoryDetails(dObj, requestId, histories, "request updated.");
					}
				}
			}
			// Status rules override the collected flag: an Open request never resets, and an
			// Approved request does not reset when a vendor was newly assigned. Other statuses
			// keep the helpers' result; e.g. an Approved request whose vendor goes from none to a
			// value while a reset column also changed returns false.
			if (dObj.containsTable("PurchaseRequest")) {
				if (((Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID")).equals(this.getStatusID("Open"))) {
					resetLevelDetails = false;
				}
				else if (((Long)dObj.getFirstRow("PurchaseRequest").get("STATUSID")).equals(this.getStatusID("Approved"))) {
					if (vendorChange) {
						resetLevelDetails = false;
					}
					if (levelChange) {
						resetLevelDetails = true;
					}
				}
			}
			return resetLevelDetails;
		}
	  
	  /**
	   * Handles a DELETE. Removing a PRRequestedItems row records its ITEMNAME with operation R
	   * and asks for a reset, but only when ITEMNAME is a configured reset column; removing a
	   * PRPOAssociation row records the purchase order id with operation R and no reset. Every
	   * other case, including item removals when ITEMNAME is not configured, adds nothing.
	   */
	  private boolean deleteHistory(final DataObject dObj, final List<PRHistory> histories, final ActionInfo action, final List<String> approvalResetColumns) throws Exception {
			boolean resetLevelDetails = false;
			final Row updatedRow = action.getValue();
			final List<String> columnNames = updatedRow.getColumns();
			columnNames.size();
			final String relativeColumn = null;
			final Object relativeColumnValue = null;
			if (approvalResetColumns.contains("ITEMNAME") && updatedRow.getOriginalTableName().equals("PRRequestedItems")) {
				final PRHistory history = new PRHistory();
				history.columnName = "ITEMNAME";
				history.currentValue = updatedRow.get("ITEMNAME");
				history.operation = "R";
				histories.add(history);
				resetLevelDetails = true;
			}
			else if (updatedRow.getOriginalTableName().equals("PRPOAssociation")) {
				final PRHistory history = new PRHistory();
				// Stored on the entry so that updateHistoryDetails can use it when called with a
				// null request id.
				history.requestId = (Long) updatedRow.get("REQUESTID");
				history.columnName = "PURCHASEORDERID";
				history.currentValue = updatedRow.get("PURCHASEORDERID");
				history.operation = "R";
				histories.add(history);
			}
			return resetLevelDetails;
		}
	  /**
	   * Handles an INSERT like deleteHistory but with operation C: a new PRRequestedItems row,
	   * when ITEMNAME is a reset column, records its item name and asks for a reset; a new
	   * PRPOAssociation row records its purchase order id; a new PurchaseQuotes row records its
	   * QUOTENUMBER under the column name QUOTEID. Only the item case returns true.
	   */
	  private boolean addHistory(final DataObject dObj, final List<PRHistory> histories, final ActionInfo action, final List<String> approvalResetColumns)  throws Exception {
		 
		  boolean resetLevelDetails = false;
		  final Row updatedRow = action.getValue();
          final List<String> columnNames = updatedRow.getColumns();
          columnNames.size();
          final String relativeColumn = null;
          final Object relativeColumnValue = null;
          if (approvalResetColumns.contains("ITEMNAME") && updatedRow.getOriginalTableName().equals("PRRequestedItems")) {
              final PRHistory history = new PRHistory();
              history.columnName = "ITEMNAME";
              history.currentValue = updatedRow.get("ITEMNAME");
              history.operation = "C";
              histories.add(history);
              resetLevelDetails = true;
          }
          else if (updatedRow.getOriginalTableName().equals("PRPOAssociation")) {
              final PRHistory history = new PRHistory();
              history.columnName = "PURCHASEORDERID";
              history.currentValue = updatedRow.get("PURCHASEORDERID");
              history.operation = "C";
              histories.add(history);
          } else if(updatedRow.getOriginalTableName().equals("PurchaseQuotes")) {
      		final PRHistory srhistory = new PRHistory();
      		srhistory.columnName = "QUOTEID";
      		srhistory.operation = "C";
      		srhistory.currentValue = updatedRow.get("QUOTENUMBER");
      		histories.add(srhistory);
      	}
		  return resetLevelDetails;
	}


	/**
	 * Handles an UPDATE. For a PRRequestedItems row with ITEMNAME configured, a renamed item
	 * yields a single ITEMNAME entry and a reset, and the row's other columns are skipped; an
	 * unchanged name becomes the relative column attached to each other change in that row, so the
	 * history shows which item a quantity or cost change belongs to. Otherwise every changed
	 * column except COMMENTS gets a U entry.
	 */
	private boolean updateHistory(final DataObject dObj, final List<PRHistory> histories, final ActionInfo action, final List<String> approvalResetColumns) throws Exception {
			boolean resetLevelDetails = false;
			final Row updatedRow = action.getValue();
			final List<String> columnNames = updatedRow.getColumns();
			final int totalColumns = columnNames.size();
			String relativeColumn = null;
			Object relativeColumnValue = null;
			boolean isHistoryAdded = false;
			if (approvalResetColumns.contains("ITEMNAME") && updatedRow.getOriginalTableName().equals("PRRequestedItems")) {
				if (updatedRow.get("ITEMNAME").equals(updatedRow.getOriginalValue("ITEMNAME"))) {
					relativeColumn = "ITEMNAME";
					relativeColumnValue = updatedRow.get("ITEMNAME");
				}
				else {
					final PRHistory history = new PRHistory();
					history.columnName = "ITEMNAME";
					history.currentValue = updatedRow.get("ITEMNAME");
					history.previousValue = updatedRow.getOriginalValue("ITEMNAME");
					history.operation = "U";
					histories.add(history);
					isHistoryAdded = true;
					resetLevelDetails = true;
				}
			}
			if (!isHistoryAdded) {
				String currency = null;
				// Row values are indexed from 1 while the column-name list is indexed from 0,
				// hence get(i) beside columnNames.get(i - 1); e.g. i = 1 pairs the first value
				// with the first name.
				for (int i = 1; i <= totalColumns; ++i) {
					if (updatedRow.get(i) != updatedRow.getOriginalValue(i) && !"COMMENTS".equals(columnNames.get(i - 1))) {
						final PRHistory history = new PRHistory();
						history.columnName = columnNames.get(i - 1);
						// ESTIMATED_COST values get the default currency and a space as prefix on
						// both sides; e.g. with default currency "$" a change from 100.0 to 120.0
						// is stored as "$ 100.0" and "$ 120.0". currency is cleared after use so
						// later columns stay unprefixed.
						if ("ESTIMATED_COST".equals(history.columnName)) {
							currency = ServiceDeskUtil.getInstance().getDefaultCurrency().concat(" ");
						}
						history.relativeColumn = relativeColumn;
						history.relativeColumnValue = relativeColumnValue;
						if (currency != null) {
							history.currentValue = currency + updatedRow.get(i);
							history.previousValue = currency + updatedRow.getOriginalValue(i);
							currency = null;
						}
						else {
							history.currentValue = updatedRow.get(i);
							history.previousValue = updatedRow.getOriginalValue(i);
						}
						history.operation = "U";
						histories.add(history);
						// Every changed column gets an entry, but only columns listed in
						// ApprovalResetConfig set the reset flag.
						if (!approvalResetColumns.contains(history.columnName)) {
							continue;
						}
						resetLevelDetails = true;
					}
				}
			}
			return resetLevelDetails;
		}
	 
	 /**
	  * Selects the notification id and content id configured for one PR status; a status with no
	  * configuration gives a DataObject without rows.
	  */
	 public DataObject getPRNotificationDetails(Long statusId) throws Exception {
	        SelectQuery query = new SelectQueryImpl(Table.getTable("PRStatusNotification"));
	        query.addSelectColumn(Column.getColumn("PRStatusNotification", "PRNOTIFICATIONID"));
	        query.addSelectColumn(Column.getColumn("PRStatusNotification", "NOTIFICATIONCONTENTID"));
	        query.setCriteria(new Criteria(Column.getColumn("PRStatusNotification", "STATUSID"), statusId, QueryConstants.EQUAL));
	        return getDataObject(query);
	    }
	 /**
	  * Calls the approval_level list API on the request's approval_levels path as the current MDH
	  * user, filtering non-deleted levels whose level number equals approvalLevel. Returns the
	  * value of the first match's rule, or null when no level matches.
	  */
	 public String getPRApprovalCondition(Long purchaseId,Long approvalLevel) 
			   throws Exception{
		   String condition=null;
			      String url="/purchase_requests/"+purchaseId+"/approval_levels";
			     JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
				 JSONArray child_cri = new JSONArray();
				child_cri.put(new JSONObject().put("field", "level").put("condition", "eq").put("value", approvalLevel).put("logical_operator", "AND"));
	        	searchRule.put("children", child_cri);
				 JSONObject list_info = new JSONObject().put("search_criteria", searchRule);
			  
			  APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
			  JSONObject levelobj=apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
			  if(levelobj!=null) {
				  condition=levelobj.getJSONObject("rule").getString("value");
			  } 
			  return condition;
		  }
	 
	 public int getPRApprovedUsersCount(Long purchaseId,Long approvalLevel) 
			   throws Exception{
			      return this.getApprovedUsersCount(purchaseId, approvalLevel);
		  }
	 /**
	  * Counts ApprovalDetails rows in the approved state for one purchase request and level
	  * number, reaching the request through ApprovalLevel and PR_ApprovalLevel; e.g. three
	  * approvers on level 2 with two approved returns 2.
	  */
	 private int getApprovedUsersCount(Long purchaseId,Long approvalLevel) 
	   throws Exception{
		 SelectQueryImpl queryObj = new SelectQueryImpl(new Table("ApprovalDetails"));
			Join join = new Join("ApprovalDetails","ApprovalLevel",new String[] {"approval_level_id"},new String[] {"id"},Join.LEFT_JOIN);
			queryObj.addJoin(join);
			Join levelInfo = new Join("ApprovalLevel","PR_ApprovalLevel",new String[] {"id"},new String[] {"LevelID"},Join.LEFT_JOIN);
			queryObj.addJoin(levelInfo);

			Criteria c = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"),purchaseId,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,QueryConstants.EQUAL));

			c = c.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),MultiLevelApprovalUtil.approved,QueryConstants.EQUAL));
			queryObj.setCriteria(c);
			queryObj.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

			DataObject dob = this.getDataObject(queryObj);
			return dob.size("ApprovalDetails");
	  }

	  public int getPRApproversCount(Long purchaseId,Long approvalLevel) 
			   throws Exception{
		 // Counts every approver row on the level whatever its status, using the same query as
		 // getPRLevelApprovers.
		 return this.getLevelApprovers(purchaseId, approvalLevel,"PR_ApprovalLevel","EntityID").size("ApprovalDetails");
	  }
	  
	  public DataObject getPRLevelApprovers(Long purchaseId,Long approvalLevel) 
			   throws Exception{
		  return this.getLevelApprovers(purchaseId, approvalLevel, "PR_ApprovalLevel","EntityID");
	  }
	  
	  /**
	   * Shared level query: joins ApprovalDetails to the given link table and on to ApprovalLevel,
	   * filters on the link table's entity column and the level number, and returns LevelID,
	   * APPROVALID and APPROVERID. levelTable and primaryColumn are used as table and column
	   * names; here they are always PR_ApprovalLevel and EntityID. Failures are printed and
	   * rethrown.
	   */
	  private DataObject getLevelApprovers(Long purchaseId,Long approvalLevel,String levelTable,String primaryColumn) 
			   throws Exception{
		  		try {
					SelectQuery queryObj = new SelectQueryImpl(new Table("ApprovalDetails"));
					String[] levelInfoId= new String[] {"LevelID"};
					Join join = new Join("ApprovalDetails",levelTable,new String[] {"approval_level_id"},levelInfoId,Join.LEFT_JOIN);
					queryObj.addJoin(join);
					Join levelInfo = new Join(levelTable,"ApprovalLevel",levelInfoId,new String[] {"id"},Join.LEFT_JOIN);
					queryObj.addJoin(levelInfo);
					
					Criteria c = new Criteria(Column.getColumn(levelTable, primaryColumn),purchaseId,QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,QueryConstants.EQUAL));
					queryObj.setCriteria(c);
					queryObj.addSelectColumn(Column.getColumn(levelTable, "LevelID"));
					queryObj.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
					queryObj.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
					
					return this.getDataObject(queryObj);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
	  }
	  
	  /**
	   * Returns de-duplicated approver mail ids for the request and level from
	   * getPRApproverMailIDs; any failure is logged at SEVERE and an empty list is returned
	   * instead.
	   */
	  public List getUnApprovedApproverMailIds(Long requestId, Long approvalLevel) throws Exception {
			 List<String> mailIds= new ArrayList<String>();
			 try {
				 mailIds = this.getPRApproverMailIDs(requestId, approvalLevel);
			 }
			 catch (Exception e) {
				 PurchaseRepository.logger.log(Level.SEVERE, "Error while fecthing approver mail ids : {0}", e.getMessage());
			 }
			 return mailIds;
	  }
	  
	  /**
	   * Same lookup and failure handling as getUnApprovedApproverMailIds, offered as a separate
	   * entry point.
	   */
	  public List getUnApprovedApproverMailIdsForResend(Long requestId, Long approvalLevel) throws Exception {
			 List<String> mailIds= new ArrayList<String>();
			 try {
				 mailIds = this.getPRApproverMailIDs(requestId, approvalLevel);
			 }
			 catch (Exception e) {
				 PurchaseRepository.logger.log(Level.SEVERE, "Error while fecthing approver mail ids : {0}", e.getMessage());
			 }
			 return mailIds;
		}
	  
	  /**
	   * A user may approve only when flagged as a PO approver; if that user also created the
	   * request the CANOWNERAPPROVE setting decides, otherwise approval is allowed. Example: an
	   * approver who created the request while CANOWNERAPPROVE is false gets false.
	   */
	  public Boolean canApprovePR(Long purchaseId,Long userId) throws Exception{
	    	if(isPOApprover(userId)) {
	    		long poOwnerId=this.getPROwnerId(purchaseId);
	    		if(userId == poOwnerId) {
	    			return this.canOwnerApprove();
	    		} else {
	    			return true;
	    		}
	    	}
	    	return false;
	    }
	 
	 /**
	  * Ownership check alone, without the approver check: only the creator of the request is
	  * limited by CANOWNERAPPROVE, and every other user gets true.
	  */
	 public boolean canPROwnerApprove(Long prId,Long userId) throws Exception{
			long poOwnerId=this.getPROwnerId(prId);
			if(userId == poOwnerId) {
				return this.canOwnerApprove();
			} 
			return true;
	   }
	 
	 /**
	  * Reads the POApproverDetails rows for the user and returns APPROVERSTATUS; with several rows
	  * the last one iterated wins, and no row gives false.
	  */
	 public boolean isPOApprover(Long approver) throws Exception{
			boolean isApprover=false;
			SelectQuery sql = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			sql.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVERID"));
			sql.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVER"));
			sql.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVERSTATUS"));
			Criteria cri = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approver, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject dObj = this.getDataObject(sql);
			if(dObj.containsTable("POApproverDetails") && !dObj.isEmpty()) {
				Iterator it = dObj.getRows("POApproverDetails");
				while(it.hasNext()) {
					Row rowObj = (Row) it.next();
					isApprover = (Boolean)rowObj.get("APPROVERSTATUS");
				}
			}
			return isApprover;
		}
	 
	 /**
	  * Reads CANOWNERAPPROVE from the first PurchaseConfigValue row, selected without any filter;
	  * no row means owners may not approve their own requests.
	  */
	 private boolean canOwnerApprove() throws Exception{
		 SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseConfigValue"));
		 queryObj.addSelectColumn(Column.getColumn("PurchaseConfigValue", "PURCHASECONFIGID"));
		 queryObj.addSelectColumn(Column.getColumn("PurchaseConfigValue", "CANOWNERAPPROVE"));
		 DataObject dObj = this.getDataObject(queryObj);
		 if(dObj.containsTable("PurchaseConfigValue")) {
			 return (Boolean)dObj.getFirstRow("PurchaseConfigValue").get("CANOWNERAPPROVE");
			 }
		 return false;
	 }
	 
	 /**
	  * Resolves the request technician's mail through the technician_email field; the value comes
	  * back in a table named contact_technician, and null is returned when that table is absent.
	  */
	 public String getPRTechnicianMailId(Long requestId) throws Exception{
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[]{"technician_email"});
			queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("contact_technician")) {
				return (String) dObj.getFirstRow("contact_technician").get("EMAILID");
			}
			else {
				return null;
			}
	 }
	 
	 /**
	  * Same pattern for the requester's mail, which comes back in the requesterContactDetails
	  * table.
	  */
	 public String getPRRequesterMailID(Long requestId) throws Exception{
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[]{"requester_mail"});
			queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("requesterContactDetails")) {
				return (String) dObj.getFirstRow("requesterContactDetails").get("EMAILID");
			}
			else {
				return null;
			}
	 }
	 
	 /**
	  * Returns the USER_ID of the request's creator from the createdby table, or null when absent;
	  * canApprovePR and canPROwnerApprove compare it with the acting user.
	  */
	 private Long getPROwnerId(Long requestId) throws Exception{
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[]{"createdby_id"});
			queryObj.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("createdby")) {
				return (Long) dObj.getFirstRow("createdby").get("USER_ID");
			}
			else {
				return null;
			}
	 }
	 
	 /**
	  * Checks whether an approval id exists for purchaserequest (matched ignoring case) or
	  * purchaseorder (exact case). When both approvalLevelId and associatedEntityId are given, the
	  * approval must also sit on that level number of that entity, via inner joins through
	  * ApprovalLevel and the entity's link table; if either is null only the approval id is
	  * matched. Any other entity returns false.
	  */
	 public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception {
			if ("purchaserequest".equalsIgnoreCase(associatedEntity)) {
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
				sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
				Criteria cr = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
				if (approvalLevelId != null && associatedEntityId != null) {
					sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, Join.INNER_JOIN));
					cr = cr.and(new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevelId, QueryConstants.EQUAL));
					sql.addJoin(new Join("ApprovalLevel", "PR_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, Join.INNER_JOIN));
					cr = cr.and(new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), associatedEntityId, QueryConstants.EQUAL));
				}
				sql.setCriteria(cr);
				final DataObject poApprDetDO = this.getDataObject(sql);
				if (poApprDetDO.containsTable("ApprovalDetails")) {
					return true;
				}
			} else if ("purchaseorder".equals(associatedEntity)) {
				final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
				sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
				Criteria cr = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
				if (approvalLevelId != null && associatedEntityId != null) {
					sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, Join.INNER_JOIN));
					cr = cr.and(new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevelId, QueryConstants.EQUAL));
					sql.addJoin(new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, Join.INNER_JOIN));
					cr = cr.and(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), associatedEntityId, QueryConstants.EQUAL));
				}
				sql.setCriteria(cr);
				final DataObject poApprDetDO = this.getDataObject(sql);
				if (poApprDetDO.containsTable("ApprovalDetails")) {
					return true;
				}
			}
			return false;
		}
		
	 /**
	  * Runs pendingPurchaseApprovalSql with the full column set; a null userId covers all
	  * approvers. Errors are printed and null is returned, so callers must handle null.
	  */
	 public DataObject getPendingPurchaseApprovals(Long userId) {
			try {
				final DataAccessUtil or = DataAccessUtil.getInstance();
				return or.get(pendingPurchaseApprovalSql(userId, false));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	}
	 
	 /**
	  * Same as getPendingPurchaseApprovals for purchase orders, through pendingPOApprovalSql.
	  */
	 public DataObject getPendingPOApprovals(Long userId) {
			try {
				final DataAccessUtil or = DataAccessUtil.getInstance();
				return or.get(pendingPOApprovalSql(userId, false));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	 
	 /**
	  * Builds the pending-approval query for purchase requests: approval rows left joined to their
	  * PR level link, the level and the request. Rows need a pending, non-deleted level, a
	  * pending, non-deleted approval and a request in the Pending Approval PO status; a non-null
	  * userId restricts to that approver. With fromReminder only the ids, sent_time and approver
	  * are selected and the requester join is skipped.
	  */
	 public SelectQuery pendingPurchaseApprovalSql(Long userId, boolean fromReminder) throws Exception {

			Long inPendingApprovalStatusId = null;
			Long  pendingapprovalPRId = null;
	
			// Two different ids are used: the POStatus id named Pending Approval for the request
			// status, and the approval status id of the same name for level and approval rows.
			inPendingApprovalStatusId = POUtil.getPOStatusID("Pending Approval");
			pendingapprovalPRId =new POUtil().getNewPOApprovalStatusID("Pending Approval");

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
			Join purchaseApprovalTOPRLevelInfo = new Join("ApprovalDetails", "PR_ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "LevelID" }, Join.LEFT_JOIN);
			sq.addJoin(purchaseApprovalTOPRLevelInfo);
			sq.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "*"));
			Join PRLevelInfoToLevelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" },new String[] { "id" }, Join.LEFT_JOIN);
			sq.addJoin(PRLevelInfoToLevelInfo);
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", "action_on"));
			Join joinprtable = new Join("PR_ApprovalLevel", "PurchaseRequest", new String[] { "EntityID" },new String[] { "REQUESTID" }, Join.LEFT_JOIN);
			sq.addJoin(joinprtable);
			sq.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));
			sq.addSelectColumn(Column.getColumn("PurchaseRequest", "SUBJECT"));
			sq.addSelectColumn(Column.getColumn("PurchaseRequest", "HELPDESKID"));
			if (!fromReminder) {
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
				sq.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTEDBY"));
				Join joinAaaUserToPR = new Join("PurchaseRequest", "AaaUser", new String[] { "REQUESTEDBY" },
						new String[] { "USER_ID" }, Join.LEFT_JOIN);
				sq.addJoin(joinAaaUserToPR);
				sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			} else {
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
			}
			Criteria addPRStatusCriteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"),inPendingApprovalStatusId, QueryConstants.EQUAL);
			Criteria prLevelInfo = new Criteria(Column.getColumn("ApprovalLevel", "status_id"),pendingapprovalPRId, QueryConstants.EQUAL);
			prLevelInfo = prLevelInfo.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"),false, QueryConstants.EQUAL));
			Criteria approvalStatusCriteria = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"),pendingapprovalPRId, QueryConstants.EQUAL);
			approvalStatusCriteria = approvalStatusCriteria.and(Column.getColumn("ApprovalDetails", "ISDELETED"),false, QueryConstants.EQUAL);
			final Criteria poStatusCriteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"),inPendingApprovalStatusId, QueryConstants.EQUAL);
			Criteria c = prLevelInfo.and(approvalStatusCriteria);
			if (userId != null) {
				c = c.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),userId, QueryConstants.EQUAL));
			}
			// The request status condition is ANDed last onto the level, approval and optional
			// approver conditions.
			sq.setCriteria(c.and(addPRStatusCriteria));
			return sq;
			}
	 
	 /**
	  * Purchase order twin of pendingPurchaseApprovalSql: the same level, approval and approver
	  * conditions, reached through Purchase_ApprovalLevel, with PONAME and REQUESTERID in place of
	  * the request columns and the purchase order's status checked against Pending Approval.
	  */
	 public SelectQuery pendingPOApprovalSql(Long userId, boolean fromReminder) throws Exception {
			new POUtil();
			Long inPendingApprovalStatusId = null;
			Long  pendingapprovalPOId = null;

			inPendingApprovalStatusId = POUtil.getPOStatusID("Pending Approval");
			pendingapprovalPOId =new POUtil().getNewPOApprovalStatusID("Pending Approval");

			final SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
			Join j2 = new Join("ApprovalDetails", "Purchase_ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "LevelID" }, Join.LEFT_JOIN);
			sq.addJoin(j2);
			sq.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
			Join j3 = new Join("Purchase_ApprovalLevel", "ApprovalLevel", new String[] { "LevelID" },new String[] { "id" }, Join.LEFT_JOIN);
			sq.addJoin(j3);
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", "level"));
			sq.addSelectColumn(Column.getColumn("ApprovalLevel", "action_on"));
			final Join j = new Join("Purchase_ApprovalLevel", "PurchaseOrder", new String[] { "EntityID" }, new String[] { "PURCHASEORDERID" }, Join.LEFT_JOIN);
			sq.addJoin(j);
			sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PONAME"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrder", "HELPDESKID"));
			if (!fromReminder) {
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
				sq.addSelectColumn(Column.getColumn("PurchaseOrder", "REQUESTERID"));
				Join j1 = new Join("PurchaseOrder", "AaaUser", new String[] { "REQUESTERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
				sq.addJoin(j1);
				sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

			} else {
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "sent_time"));
				sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
			}
			Criteria poLevelInfo = new Criteria(Column.getColumn("ApprovalLevel", "status_id"),pendingapprovalPOId, QueryConstants.EQUAL);
			poLevelInfo = poLevelInfo.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"),false, QueryConstants.EQUAL));
			Criteria approvalStatusCriteria = new Criteria(
					Column.getColumn("ApprovalDetails", "STATUSID"), pendingapprovalPOId,
					QueryConstants.EQUAL);
			approvalStatusCriteria = approvalStatusCriteria.and(Column
							.getColumn("ApprovalDetails", "ISDELETED"), false,
					QueryConstants.EQUAL);
			final Criteria poStatusCriteria = new Criteria(Column
					.getColumn("PurchaseOrder", "STATUSID"), inPendingApprovalStatusId,
					QueryConstants.EQUAL);
			Criteria c = poLevelInfo.and(approvalStatusCriteria);
			if (userId != null) {
				c = c.and(new Criteria(Column.getColumn(
						"ApprovalDetails", "APPROVERID"), userId,
						QueryConstants.EQUAL));
			}
			// The order status condition is ANDed last, after the level, approval and optional
			// approver conditions.
			sq.setCriteria(c.and(poStatusCriteria));

			return sq;
		}
	 
	 /**
	  * Finds the level number of the first non-deleted level whose status id is the pending
	  * status, through the approval_level list API in the order the API returns; null when no
	  * level is pending.
	  */
	 public Long getInProcessLevel(Long requestId) throws Exception {
	    	Long inProcessLevel = null;
	    	String url="/purchase_requests/"+requestId+"/approval_levels";
	    	Long pendingstatusId = MultiLevelApprovalUtil.pending;
	    	JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "status.id").put("condition", "eq").put("value", pendingstatusId).put("logical_operator", "AND"));
        	searchRule.put("children", child_cri);
    		JSONObject list_info = new JSONObject();
    		list_info.put("search_criteria", searchRule);
    		APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		    JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		    if(levelobj!=null) {
		    	int Level = levelobj.optInt("level");
			    inProcessLevel = new Long(Level);
		    }
			return inProcessLevel;
	    }
	 
	 /**
	  * Resolves a purchase type id to its NAME through the purchase_type section; null when not
	  * found.
	  */
	 public String getPurchaseTypeName(final Long typeId) throws Exception {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_type");
			queryObj.addFields(new String[]{"purchase_type_name"});
			queryObj.addCriteria(new Compare("purchase_type_id", typeId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("purchase_type")) {
				return (String) dObj.getFirstRow("purchase_type").get("NAME");
			}
			return null;
		}
	 /**
	  * Resolves a cost center id to its NAME through the costcenter section; null when not found.
	  */
	 public String getCostCenterName(final Long costCenterId) throws Exception {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "costcenter");
			queryObj.addFields(new String[]{"costcenter_name"});
			queryObj.addCriteria(new Compare("costcenter_id", costCenterId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("costcenter")) {
				return (String) dObj.getFirstRow("costcenter").get("NAME");
			}
			return null;
		}
	 
	 /**
	  * Returns the VENDORID of the purchase order, or null when the order is not found.
	  */
	 public Long getPOVendor(Long purchaseOrderId) throws Exception {
	        SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
	        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
	        queryObj.addSelectColumn(Column.getColumn("PurchaseOrder", "VENDORID"));
	        queryObj.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
	        final DataObject dObject = this.getDataObject(queryObj);
	        if (dObject.containsTable("PurchaseOrder")) {
	            return (Long) dObject.getFirstRow("PurchaseOrder").get("VENDORID");
	        }
	        return null;
	    }
	 
	 /**
	  * Get-or-create: returns the COMPONENTVENDORID linking vendor and product, inserting a new
	  * ComponentVendor row when none exists yet.
	  */
	 public Long getComponentVendor(final Long vendorId, final Long productId) throws Exception {
	        SelectQuery queryObj = new SelectQueryImpl(Table.getTable("ComponentVendor"));
	        queryObj.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
	        queryObj.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
	        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
	        criteria = criteria.and(Column.getColumn("ComponentVendor", "COMPONENTID"), productId, QueryConstants.EQUAL);
	        queryObj.setCriteria(criteria);
	        final DataObject dObject = this.getDataObject(queryObj);
	        if (dObject.containsTable("ComponentVendor")) {
	            return (Long) dObject.getFirstRow("ComponentVendor").get("COMPONENTVENDORID");
	        }
	        DataObject newDO = this.createNewEmptyDataObject();
	        Row rowObj = new Row("ComponentVendor");
	        rowObj.set("VENDORID", vendorId);
	        rowObj.set("COMPONENTID", productId);
	        newDO.addRow(rowObj);
	        // The id is read from the DataObject returned by add, not from the one built above.
	        newDO = this.add(newDO);
	        return (Long) newDO.getFirstRow("ComponentVendor").get("COMPONENTVENDORID");
	    }
	 
	 /**
	  * Resolves a priority id to its NAME; null when not found.
	  */
	 public String getPriorityName(final Long priorityId) throws Exception {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "priority");
			queryObj.addFields(new String[]{"priority_name"});
			queryObj.addCriteria(new Compare("priority_id", priorityId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("priority")) {
				return (String) dObj.getFirstRow("priority").get("NAME");
			}
			return null;
		}
	 
	 /**
	  * Reverse of getPriorityName: resolves a priority name to its PRIORITYID, or null.
	  */
	 public Long getPriorityID(final String priorityName) throws Exception {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "priority");
			queryObj.addFields(new String[]{"priority_id"});
			queryObj.addCriteria(new Compare("priority_name", priorityName, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("priority")) {
				return (Long) dObj.getFirstRow("priority").get("PRIORITYID");
			}
			return null;
		}
	 
	 /**
	  * Reads the purchase order linked to the request; without a link the PurchaseOrder table is
	  * absent and null is returned.
	  */
	 public Long getPurchaseOrderId(final Long requestId) throws Exception {
			QueryGenerator query = new QueryGenerator("purchaseRequest");
			query.addFields(new String[]{"purchase_order_id"});
			query.addCriteria(new Compare("request_id", requestId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(query);
			if (dObj.containsTable("PurchaseOrder")) {
				return (Long) dObj.getFirstRow("PurchaseOrder").get("PURCHASEORDERID");
			}
			return null;
		}
	 
	 /**
	  * Loads creator, technician and PO status of the request and applies the cancel rule for the
	  * logged-in user. The creator row is read without a presence check, so the request must have
	  * a creator.
	  */
	 public String canCancelPR(Long purchaseRequestId) throws Exception {
			DataObject dObject = this.getPurchaseRequestDetails(purchaseRequestId, new String[] { "createdby_name", "po_status_name", "status_id", "technician_name" });
			String loggedUserName = ServiceDeskUtil.getInstance().getUserName();
			String createdByName = (String) dObject.getFirstRow("createdby").get("FIRST_NAME");
			String technicianName = null;
			String poStatusName = null;
			if (dObject.containsTable("technician")) {
				technicianName = (String) dObject.getFirstRow("technician").get("FIRST_NAME");
			}
			if (dObject.containsTable("purchase_status")) {
				poStatusName = (String) dObject.getFirstRow("purchase_status").get("STATUSNAME");
			}
			final String canCancelPRAllowed = canCancelPR(loggedUserName, createdByName, technicianName, poStatusName);
			return canCancelPRAllowed;
		}
	 
	 /**
	  * Returns "yes" or a localized refusal. The user needs ModifyPR and must be SDAdmin, the
	  * creator or the technician, matched by first name against the logged-in user name.
	  * Cancelling is also refused once the PO is Closed, Partially Received, Ordered, Items
	  * Received, Payment Done or Invoice Received; e.g. status Ordered gives the cannot-cancel
	  * message with Ordered filled in, while a null PO status is allowed.
	  */
	 public String canCancelPR(String loggedUserName,String createdByName,String technicianName,String poStatusName) throws Exception{
		 if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || createdByName.equals(loggedUserName) || (technicianName != null && technicianName.equals(loggedUserName))) ) {
			 if(!("Closed".equals(poStatusName)) && !("Partially Received".equals(poStatusName)) && !("Ordered".equals(poStatusName)) && !("Items Received".equals(poStatusName)) && !("Payment Done".equals(poStatusName)) && !("Invoice Received".equals(poStatusName)))
			 {
					return "yes";
			 }
			 else {
				 return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.cannot.cancel.pr",new String[] {poStatusName});		
			 }
		 }
		 return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege");	
	 }
	 
	 /**
	  * Same privilege rule as canCancelPR without any PO status check; poStatusName is accepted
	  * but not read.
	  */
	 public String canClosePR(String loggedUserName,String createdByName,String technicianName,String poStatusName) throws Exception{
	 if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || createdByName.equals(loggedUserName) || (technicianName != null && technicianName.equals(loggedUserName))) )
	 {
		 return "yes";
	 }
	 return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.common.noprivilege");	
	 }
	 /**
	  * Loads the same four fields as canCancelPR and applies the close rule; the request must have
	  * a creator row.
	  */
	 public String canClosePR(Long purchaseRequestId) throws Exception {
			DataObject dObject = this.getPurchaseRequestDetails(purchaseRequestId, new String[] { "createdby_name", "po_status_name", "status_id", "technician_name" });
			String loggedUserName = ServiceDeskUtil.getInstance().getUserName();
			String createdByName = (String) dObject.getFirstRow("createdby").get("FIRST_NAME");
			String technicianName = null;
			String poStatusName = null;
			if (dObject.containsTable("technician")) {
				technicianName = (String) dObject.getFirstRow("technician").get("FIRST_NAME");
			}
			if (dObject.containsTable("purchase_status")) {
				poStatusName = (String) dObject.getFirstRow("purchase_status").get("STATUSNAME");
			}
			final String canClosePRAllowed = canClosePR(loggedUserName, createdByName, technicianName, poStatusName);
			return canClosePRAllowed;
		}
	 /**
	  * Default form groups rows by item name.
	  */
	 public DataObject getProducts(final Long[] requestIds) throws Exception {
			return this.getProducts(requestIds, true);
		}
		
		/**
		 * Fetches requested items for any of the given request ids. With fetchDistinctItem the
		 * rows are grouped by item_name and quantity becomes a SUMMATION aggregate, so two lines
		 * of the same item with quantities 2 and 3 come back as one row with 5.
		 */
		public DataObject getProducts(final Long[] requestIds, final boolean fetchDistinctItem) throws Exception {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[] { "item_request_id", "item_name", "category", "product", "service", "quantity", "received", "estimated_cost", "vendor", "comments", "costcenter", "componenttype","partno" });
			if (fetchDistinctItem) {
				queryObj.addGroupFields(new String[] { "item_name" });
				final List aggregateFields = new ArrayList(1);
				aggregateFields.add(new AggregateColumn("quantity", "SUMMATION"));
				queryObj.addAggregateFields(aggregateFields);
			}
			Compare criteria = new Compare("request_id", requestIds, QueryConstants.IN);

			queryObj.addCriteria(criteria);
			return new DOManager().getDataObject(queryObj);
		}
	 
	 /**
	  * Maps each request raised against the purchase order to its site id, in the order rows come
	  * back; a request without a site maps to null.
	  */
	 public Map<Long, Long> getRequestsRaisedForPO(final Long purchaseOrderId) throws Exception {
			final Map requestIds = new LinkedHashMap();
			final DataObject dObject = this.getAssociatedRequestDetails(purchaseOrderId, new String[] { "request_id", "site" });
			if (dObject.containsTable("PurchaseRequest")) {
				Row row = null;
				final Iterator it = dObject.getRows("PurchaseRequest");
				while (it.hasNext()) {
					row = (Row) it.next();
					requestIds.put((Long) row.get("REQUESTID"), (Long) row.get("SITEID"));
				}
			}
			return requestIds;
		}

		/**
		 * Fetches the given fields for all requests whose purchase_order_id matches.
		 */
		public DataObject getAssociatedRequestDetails(final Long purchaseOrderId, final String[] fieldsRequired) throws Exception {
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(fieldsRequired);
			Compare compareObj = new Compare("purchase_order_id", purchaseOrderId, QueryConstants.EQUAL);
			queryObj.addCriteria(compareObj);
			return new DOManager().getDataObject(queryObj);
		}

		/**
		 * Returns every PurchaseOrderItem column for all items of the order.
		 */
		public DataObject getPOProducts(Long purchaseOrderId) throws Exception {
			SelectQuery queryObj = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
			queryObj.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
			queryObj.setCriteria(new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
			return this.getDataObject(queryObj);
		}
		
		/**
		 * Joins the order to POStatus on STATUSID and returns the status name, or null when the
		 * order or its status row is absent.
		 */
		public String getPOStatus(Long purchaseOrderId) throws Exception {
			SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			String[] statusId = { "STATUSID" };
			Join join = new Join("PurchaseOrder", "POStatus", statusId, statusId, Join.LEFT_JOIN);
			query.addJoin(join);
			query.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
			query.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME"));
			DataObject dObject = this.getDataObject(query);
			if (dObject.containsTable("POStatus")) {
				return (String) dObject.getFirstRow("POStatus").get("STATUSNAME");
			}
			return null;
		}
		/**
		 * Returns a JSON object from approver user id, as a string, to CEILINGLIMIT. Only
		 * requested approvers whose approver flag is on, whose SDUser status is ACTIVE and who
		 * pass the MDH user criteria appear; e.g. ids 7 and 9 where only 7 is active give {"7":
		 * limit}.
		 */
		public JSONObject getApproverCeilinglimit(final ArrayList approverIds) throws Exception {
			JSONObject jsonObj = new JSONObject();
			SelectQuery query = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			query.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVERID"));
			query.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVER"));
			query.addSelectColumn(Column.getColumn("POApproverDetails", "CEILINGLIMIT"));
			query.addSelectColumn(Column.getColumn("POApproverDetails", "APPROVERSTATUS"));
			query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
			query.addSelectColumn(Column.getColumn("SDUser", "STATUS"));
			Join userJoin = new Join("POApproverDetails", "SDUser", new String[] { "APPROVER" }, new String[] { "USERID" }, Join.LEFT_JOIN);
			query.addJoin(userJoin);
			Criteria cri = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverIds.toArray(), QueryConstants.IN);
			cri = cri.and(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), true, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
			cri = cri.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
			query.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if (dObject.containsTable("POApproverDetails")) {
				Row rowObj = null;
				Long userId = null;
				Iterator it = dObject.getRows("POApproverDetails");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					userId = (Long) rowObj.get("APPROVER");
					// The matching SDUser row supplies the key; the join on APPROVER makes its
					// USERID equal the approver id.
					Row userRow = dObject.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
					jsonObj.put(userRow.get("USERID").toString(), rowObj.get("CEILINGLIMIT"));
				}
			}
			return jsonObj;
		}
		
		// Returns 2 when all items are fully received, 1 when partially received, 0 when nothing is received and -1 on error.
		public int getPOReceivedState(Long poId) {
			// Starts at -1, so any exception, or a result without the PurchaseOrderItem table,
			// returns -1.
			int toReturn = -1;

			try {
				SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
				String[] poItemId = { "PURCHASEORDERITEMID" };
				// The left join keeps items that have no lot; such items count towards numOfItems
				// but toward neither received counter.
				Join join = new Join("PurchaseOrderItem", "PurchaseLot", poItemId, poItemId, Join.LEFT_JOIN);
				sqImpl.addJoin(join);
				Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
				sqImpl.setCriteria(criteria);
				sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
				sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));
				sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "QUANTITYORDERED"));
				sqImpl.addSelectColumn(Column.getColumn("PurchaseLot", "PURCHASELOTID"));
				sqImpl.addSelectColumn(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"));
				sqImpl.addSelectColumn(Column.getColumn("PurchaseLot", "QUANTITYRECEIVED"));
				int numOfItems = 0;
				int fullyReceived = 0;
				int partiallyReceived = 0;
				DataObject dObj = this.getDataObject(sqImpl);
				if (dObj.containsTable("PurchaseOrderItem")) {
					Iterator poIt = dObj.getRows("PurchaseOrderItem");
					while (poIt.hasNext()) {
						Row row = (Row) poIt.next();
						numOfItems++;
						Long poitemId = (Long) row.get("PURCHASEORDERITEMID");
						Double quantityOrdered = (Double) row.get("QUANTITYORDERED");
						Criteria cri = new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poitemId, QueryConstants.EQUAL);
						// Only the first lot row for the item is compared; an item counts as fully
						// received only when the lot quantity equals the ordered quantity, any
						// other lot value counts as partial.
						Row lotRow = dObj.getRow("PurchaseLot", cri);
						if (lotRow != null) {
							Double  received = (Double) lotRow.get("QUANTITYRECEIVED");

							if (quantityOrdered.equals(received)) {
								fullyReceived++;
							} else {
								partiallyReceived++;
							}
						}
					}
					// Trace: 3 items all full gives 2; 1 full, 1 partial and 1 without lot gives
					// 1; 3 items without lots gives 0; 2 full and 1 without lot reaches the last
					// branch and gives 1.
					if (numOfItems != 0) {
						if (fullyReceived == numOfItems) {
							toReturn = 2;
						} else if (partiallyReceived > 0) {
							toReturn = 1;
						} else if (fullyReceived == 0) {
							toReturn = 0;
						} else {
							toReturn = 1;
						}
					} else {
						toReturn = 0;
					}
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return toReturn;
		}

		/**
		 * Returns LEVELSTATUSID for an approval level info id through the approvers section; null
		 * when no level_details table comes back.
		 */
		public Long getLevelStatuseId(Long levelInfoId) throws Exception {
	    	QueryGenerator queryObj = new QueryGenerator("purchaseRequest","approvers");
			queryObj.addFields(new String[]{"level_status"});
			queryObj.addCriteria(new Compare("approval_level_info", levelInfoId, QueryConstants.EQUAL));
			final DataObject dObj = new DOManager().getDataObject(queryObj);
			if (dObj.containsTable("level_details")) {
				return (Long) dObj.getFirstRow("level_details").get("LEVELSTATUSID");
			}
			return null;
	    }

		/**
		 * Counts purchase requests with a COUNT aggregate and returns whether the count is above
		 * zero. Under restricted access only requests in the user's accessible Assets sites count,
		 * plus requests without a site when the user has the Resources not in any site role.
		 */
		public boolean hasPurchaseRequestCount() throws Exception{
	    	QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[]{"request_id"});
			List<AggregateColumn> aggregateColumns = new ArrayList<>();
			aggregateColumns.add(new AggregateColumn("request_id", "COUNT"));
			queryObj.addAggregateFields(aggregateColumns);
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				Compare compareObj = new Compare("site", TechSiteMappingUtil.getInstance().getAccessibleSites(ServiceDeskUtil.getInstance().getUserId(),"Assets").toArray(), QueryConstants.IN);
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
				compareObj = compareObj.or("site", null, QueryConstants.EQUAL);
			}
				queryObj.addCriteria(compareObj);
			}
			DataObject dObj = DataAccessUtil.getInstance().get(queryObj.getSelectQuery());
			if (dObj.containsTable("PurchaseRequest")) {
				// The aggregate is read from column index 1 of the first row as an Integer.
				Integer count = (Integer)dObj.getFirstRow("PurchaseRequest").get(1);
				if (count > 0) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
	    }
		/**
		 * Same count check for purchase orders, without any site restriction.
		 */
		public boolean hasPurchaseOrderCount() throws Exception{
	    	QueryGenerator queryObj = new QueryGenerator("purchaseOrder");
			queryObj.addFields(new String[]{"id"});
			List<AggregateColumn> aggregateColumns = new ArrayList<>();
			aggregateColumns.add(new AggregateColumn("id", "COUNT"));
			queryObj.addAggregateFields(aggregateColumns);
			DataObject dObj = DataAccessUtil.getInstance().get(queryObj.getSelectQuery());
			if (dObj.containsTable("PurchaseOrder")) {
				Integer count = (Integer)dObj.getFirstRow("PurchaseOrder").get(1);
				if (count > 0) {
					return true;
				}
				else {
					return false;
				}
			}
			return false;
	    }
		/**
		 * Reads the technician of the request behind a quote; the quotes module returns it in the
		 * purchase_request table, and null means none was found.
		 */
		public Long getPurchaseQuoteTechnician(Long quoteId) throws Exception {
			
			QueryGenerator query = new QueryGenerator("quotes");
			query.addFields(new String[]{"technician"});
			query.addCriteria(new Compare("quote_id", quoteId, QueryConstants.EQUAL));
			final DataObject dObject = new DOManager().getDataObject(query);
			
			Long technicianId = null;
			
			if (dObject.containsTable("purchase_request")) {
				technicianId = (Long)dObject.getFirstRow("purchase_request").get("TECHNICIANID");
			}
			
			return technicianId;
		}
		/**
		 * Fetches the purchase request id and quote number for each of the given quote ids.
		 */
		public DataObject getQuoteDetails(Long[] quoteIds) throws Exception {
			QueryGenerator query = new QueryGenerator("quotes");
			query.addFields(new String[]{"purchase_request_id", "quote_number"});
			query.addCriteria(new Compare("quote_id", quoteIds, QueryConstants.IN));
			return new DOManager().getDataObject(query);
		}
		/**
		 * Sums ESTIMATED_COST times QUANTITY over the request's items as grouped by getProducts;
		 * e.g. items at 10.0 x 3 and 5.0 x 2 total 40.0, and a request without items gives 0.0.
		 */
		public Double getTotalCost(Long requestId) throws Exception {
			Double totalPRCost =0.0;
			DataObject items = getProducts(new Long[] {requestId});
			if(items !=null && items.containsTable("requested_items")) {
				Iterator rows = items.getRows("requested_items");
				while(rows.hasNext()) {
					Row row = (Row) rows.next();
					Double cost = (Double)row.get("ESTIMATED_COST") * (Double)row.get("QUANTITY");
					totalPRCost+=cost;
				}
			}
			return totalPRCost;
		}

		/**
		 * Loads a request with its approval levels and approval rows via left joins, so a request
		 * without levels still yields its PurchaseRequest row.
		 */
		public DataObject getPRApprovalInfo(Long prId) throws Exception {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseRequest"));
			sql.addJoin(new Join("PurchaseRequest","PR_ApprovalLevel",new String[] { "REQUESTID" }, new String[] { "EntityID" }, Join.LEFT_JOIN));
			sql.addJoin(new Join("PR_ApprovalLevel","ApprovalLevel",new String[] { "LevelID" }, new String[] {"id" }, Join.LEFT_JOIN));
			sql.addJoin(new Join("ApprovalLevel","ApprovalDetails",new String[] { "id" }, new String[] {"approval_level_id" }, Join.LEFT_JOIN));
			sql.addSelectColumn(new Column("PurchaseRequest","REQUESTID"));
			sql.addSelectColumn(new Column("PR_ApprovalLevel","*"));
			sql.addSelectColumn(new Column("ApprovalLevel","*"));
			sql.addSelectColumn(new Column("ApprovalDetails","*"));
			Criteria cri=new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"),prId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			return this.getDataObject(sql);
		}
		/**
		 * Loads the request with status, vendor, items, udf fields and three user lookups. SDUser
		 * and AaaUser are joined three times, each pair under its own aliases (sdUserRequestedBy
		 * and requester, sdUserTechnician and technician, sdUserCreatedBy and created_by), and
		 * callers read rows back under those alias names.
		 */
		public DataObject getPRFullDetails(Long requestId) throws Exception {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseRequest"));
			sql.addJoin(new Join("PurchaseRequest", "POStatus", new String[] { "STATUSID" }, new String[] {"STATUSID" }, "PurchaseRequest", "request_status", Join.LEFT_JOIN));
			sql.addJoin(new Join("PurchaseRequest", "VendorDefinition", new String[] { "VENDORID" }, new String[] {"VENDORID" }, Join.LEFT_JOIN));
			sql.addJoin(new Join("PurchaseRequest", "SDUser", new String[] { "REQUESTEDBY" }, new String[] {"USERID" }, "PurchaseRequest", "sdUserRequestedBy", Join.LEFT_JOIN));
			sql.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] {"USER_ID" }, "sdUserRequestedBy", "requester", Join.LEFT_JOIN));
			sql.addJoin(new Join("PurchaseRequest", "SDUser", new String[] { "REQUESTEDBY" }, new String[] {"USERID" }, "PurchaseRequest", "sdUserTechnician", Join.LEFT_JOIN));
			sql.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] {"USER_ID" }, "sdUserTechnician", "technician", Join.LEFT_JOIN));
			sql.addJoin(new Join("PurchaseRequest", "SDUser", new String[] { "REQUESTEDBY" }, new String[] {"USERID" }, "PurchaseRequest", "sdUserCreatedBy", Join.LEFT_JOIN));
			sql.addJoin(new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] {"USER_ID" }, "sdUserCreatedBy", "created_by", Join.LEFT_JOIN));
			sql.addJoin(new Join("PurchaseRequest", "PRRequestedItems", new String[] {"REQUESTID"}, new String[] {"REQUESTID"}, "PurchaseRequest", "requested_items", Join.LEFT_JOIN));
			sql.addJoin(new Join("PurchaseRequest", "PurchaseRequest_Fields", new String[] {"REQUESTID"}, new String[] {"REQUESTID"}, "PurchaseRequest", "udf_fields", Join.LEFT_JOIN));
			sql.addSelectColumn(new Column("PurchaseRequest", "*"));
			sql.addSelectColumn(new Column("request_status", "*"));
			sql.addSelectColumn(new Column("requested_items", "*"));
			sql.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
			sql.addSelectColumn(new Column("VendorDefinition", "NAME"));
			sql.addSelectColumn(new Column("udf_fields", "*"));
			sql.addSelectColumn(new Column("sdUserRequestedBy", "USERID"));
			sql.addSelectColumn(new Column("requester", "USER_ID"));
			sql.addSelectColumn(new Column("requester", "FIRST_NAME"));
			sql.addSelectColumn(new Column("sdUserTechnician", "USERID"));
			sql.addSelectColumn(new Column("technician", "USER_ID"));
			sql.addSelectColumn(new Column("technician", "FIRST_NAME"));
			sql.addSelectColumn(new Column("sdUserCreatedBy", "USERID"));
		 	sql.addSelectColumn(new Column("created_by", "USER_ID"));  
			sql.addSelectColumn(new Column("created_by", "FIRST_NAME"));  
			Criteria cri=new Criteria(Column.getColumn("PurchaseRequest","REQUESTID"),requestId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			return this.getDataObject(sql);
		}
		/**
		 * Collects distinct, non-blank approver mail ids for the request and optional level;
		 * values empty after trimming or equal to "-" are skipped, and a repeated address keeps
		 * its first position.
		 */
		public ArrayList getPRApproverMailIDs(final Long poID, final Long approvalLevel) throws Exception {
			final ArrayList mailIds = new ArrayList();
			final DataObject dObj = this.getPRApproverInfo(poID, approvalLevel);
			if (dObj != null && dObj.containsTable("AaaContactInfo")) {
				final Iterator rows = dObj.getRows("AaaContactInfo");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					final String mailId = (String)row.get("EMAILID");
					if (mailId != null && !mailId.trim().equals("") && !mailId.trim().equals("-") && !mailIds.contains(row.get("EMAILID").toString())) {
						mailIds.add(row.get("EMAILID").toString());
					}
				}
			}
			return mailIds;
		}

		private DataObject getPRApproverInfo(final Long prID, final Long approvalLevel) throws Exception {
			return this.getPRApproverInfo(prID, approvalLevel, false);
		}
		
		/**
		 * Builds the approver contact query: level link, level, approval rows, approver details,
		 * user, contact link and contact info, all left joined. A non-null level number restricts
		 * to that non-deleted level; approvalStatus true also drops approvals already approved or
		 * denied, while the two-argument form passes false and keeps all. Errors are printed and
		 * rethrown.
		 */
		private DataObject getPRApproverInfo(final Long prID, final Long approvalLevel, final Boolean approvalStatus) throws Exception {
			DataObject dObj = null;
			try {
				final SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
				final String[] levelInfoId = { "LevelID" };
				final String[] levelID = { "id" };
				final Join levelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", levelInfoId, levelID, Join.LEFT_JOIN);
				slqId.addJoin(levelInfo);
				Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), prID, QueryConstants.EQUAL);
				if (approvalLevel != null) {
					cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevel, QueryConstants.EQUAL));
					cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL));
				}
				// approvalStatus is unboxed here, so it must not be null.
				if (approvalStatus) {
					cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.approved, QueryConstants.NOT_EQUAL));
					cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.denied, QueryConstants.NOT_EQUAL));
				}
				slqId.setCriteria(cri);
				final String[] column1 = { "approval_level_id" };
				final Join join1 = new Join("PR_ApprovalLevel", "ApprovalDetails", levelInfoId, column1, Join.LEFT_JOIN);
				slqId.addJoin(join1);
				final String[] column2 = { "APPROVERID" };
				final String[] column3 = { "USER_ID" };
				final String[] column4 = { "CONTACTINFO_ID" };
				final String[] column5 = { "APPROVER" };
				final Join join2 = new Join("ApprovalDetails", "POApproverDetails", column2, column5, Join.LEFT_JOIN);
				slqId.addJoin(join2);
				final Join join5 = new Join("POApproverDetails", "AaaUser", column5, column3, Join.LEFT_JOIN);
				slqId.addJoin(join5);
				final Join join3 = new Join("AaaUser", "AaaUserContactInfo", column3, column3, Join.LEFT_JOIN);
				slqId.addJoin(join3);
				final Join join4 = new Join("AaaUserContactInfo", "AaaContactInfo", column4, column4, Join.LEFT_JOIN);
				slqId.addJoin(join4);
				slqId.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "*"));
				slqId.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
				slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
				slqId.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
				slqId.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
				slqId.addSelectColumn(Column.getColumn("AaaUser", "*"));
				dObj = DataAccessUtil.getInstance().get(slqId);
				return dObj;
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		
		/**
		 * Lists the request's non-deleted approval levels through the API, sorted by level; null
		 * when the response holds no approval_levels array.
		 */
		public JSONArray getPRApprovalLevels(final Long requestId) throws Exception {
			String url = "/purchase_requests/"+requestId+"/approval_levels";
			final JSONObject list_info = new JSONObject();
	    	final JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
	    	list_info.put("search_criteria", searchRule);
	    	list_info.put("sort_field","level");

			APIRequest apireq = SDPAPIUtil.invokeListAPICall("approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		    JSONArray levelArray = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
	    	return levelArray;
		}

		/**
		 * Lists the non-deleted approvals of one level through the API, sorted by id.
		 */
		public JSONArray getPRApprovals(final Long requestId, final Long levelId) throws Exception {
			String url = "/purchase_requests/"+requestId+"/approval_levels/"+levelId+"/approvals";
			final JSONObject list_info = new JSONObject();
	    	final JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
	    	list_info.put("search_criteria", searchRule);
	    	list_info.put("sort_field","id");
	    	
			APIRequest apireq = SDPAPIUtil.invokeListAPICall("pr_approval", list_info, url, MDHThreadLocal.getUserId(), true, true);
		    JSONArray approvals = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
	    	return approvals;
		}
		/**
		 * Uses the current service desk user as the approver to look for.
		 */
		public Long getApprovalLevelOfApprover(final Long requestId) throws Exception {
			return getApprovalLevelOfApprover(requestId, ServiceDeskUtil.getInstance().getUserId());
		}
		/**
		 * Walks every level and its approvals, calling the API once per level, and returns the
		 * level number of the last level in which userId appears as approver; e.g. a user on
		 * levels 1 and 3 gets 3, a user on none gets null.
		 */
		public Long getApprovalLevelOfApprover(final Long requestId, final Long userId) throws Exception {
			Long appLevel = null;
			String condition=null;
			final JSONArray levelArray = getPRApprovalLevels(requestId);
			if (levelArray != null) {
				for (int i = 0; i < levelArray.length(); ++i) {
					JSONObject approvalLevelobj = levelArray.getJSONObject(i);
					Long approvalLevelId = approvalLevelobj.optLong("id");
					JSONArray approvals = getPRApprovals(requestId, approvalLevelId);
					for (int j = 0; j < approvals.length(); ++j) {
						JSONObject approvalObj = approvals.getJSONObject(j);
						Long approver = approvalObj.optJSONObject("approver").optLong("id");
						if (approver.equals(userId)) {
							int level = approvalLevelobj.optInt("level");
							appLevel = new Long(level);
						}
					}
				}
			}
			return appLevel;
		}
		
		/**
		 * Returns the level objects from getPRApprovalLevels, each given an approvals array
		 * fetched per level; the level JSON objects are changed in place and collected in their
		 * sorted order.
		 */
		public JSONArray getPRApprovalDetails(Long requestId) throws Exception {
			JSONArray levelArray = getPRApprovalLevels(requestId);
			JSONArray levelApprovals = new JSONArray();
			for(int i=0;i<levelArray.length();i++) {
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);
				Long approvalLevelId = approvalLevelobj.optLong("id");
				JSONArray approvals = getPRApprovals(requestId, approvalLevelId);
				approvalLevelobj.put("approvals", approvals);
				levelApprovals.put(approvalLevelobj);
			}
			return levelApprovals;
		}

}
