/*
 * Manages asset loans as a lazily created singleton, turning loan operations into JSON payloads
 * for the asset_loan, loaned_asset and asset_asset entities and passing them to entity handlers or
 * bulk API helpers. Loan records are read back through list-API searches, while the LoanFrequency,
 * LoanHistory, LoanHistoryDiff, Loan and LoanResources tables are written directly.
 * handleLoanChange compares each asset's open loaned record with new owner, state and time values
 * and sorts assets into three groups, then runs extendAssetsLoan, returnLoanedAssets and addLoan
 * in that order. The only shared state is the static instance and a static logger that the
 * constructor assigns. Each request that changes data clears beginNewTxn when the caller already
 * holds an active transaction.
 */
package com.calvodex.servicedesk.asset.loan.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.AssetLoanEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.LoanResourceEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method works only from its arguments and the services it calls, and no per-call data is
 * kept in fields, so one instance can serve all callers.
 */
public class AssetLoanUtil {
    /**
     * Stays null until getInstance first runs, and after that holds the one instance that
     * getInstance returns.
     */
    public static AssetLoanUtil util = null;
    /**
     * Assigned only by the constructor, so it is null until the first instance exists.
     * invokeAssetUpdateAPI logs through it.
     */
    public static Logger logger;

    /**
     * Protected so that callers outside the package or a subclass go through getInstance. It sets
     * the shared static logger as a side effect.
     */
    protected AssetLoanUtil() throws Exception {
        logger = Logger.getLogger(AssetLoanUtil.class.getName());
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot each see null and
     * build separate instances.
     */
    public static synchronized AssetLoanUtil getInstance() throws Exception {
        if (util == null) {
            util = new AssetLoanUtil();
        }
        return util;
    }

    /**
     * Creates one asset_loan record covering all given assets and returns the request so the
     * caller can read its result and messages. Each element of assets is read with optLong, so the
     * array must hold bare ids. An element that is an {id} object reads as 0 here, unlike the
     * extend and return methods, which accept both forms. stateId is not part of the JSON and
     * travels as the loaned_on_state transient value.
     */
    public APIRequest addLoan(JSONArray assets, Long stateId, Long start_date, Long end_date, Long loaned_to, Long siteId, String comments) throws Exception {
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);
        JSONObject loanJSON = new JSONObject();
        JSONArray loanedAssets = new JSONArray();
        // Each asset is wrapped as {"asset":{"id":n}} inside loaned_assets. The loan-level start,
        // end, borrower and site values apply to every asset in it.
        for (int i = 0; i < assets.length(); i++) {
            loanedAssets.put(new JSONObject().put("asset", new JSONObject().put("id", assets.optLong(i))));
        }
        loanJSON.put("loaned_assets", loanedAssets);
        loanJSON.put("start_time", new JSONObject().put("value", start_date));
        loanJSON.put("end_time", new JSONObject().put("value", end_date));
        loanJSON.put("loaned_to", new JSONObject().put("id", loaned_to));
        // A missing site is sent as an explicit JSON null rather than being left out of the
        // payload.
        if (siteId == null) {
            loanJSON.put("site", JSONObject.NULL);
        } else {
            loanJSON.put("site", new JSONObject().put("id", siteId));
        }
        loanJSON.put("comments", comments);
        // A null record id marks this InputData as a new record, matching the ADD operation below.
        InputData data = new InputData(loanJSON, e, null);
        APIRequest apirequest = APIRequest.getInstance(data, null, false, EntityOperation.ADD);
        // These flags ride with the request and are not part of the entity body: both validation
        // skips, the state to put loaned assets into, and the calling module name.
        apirequest.setTransientValue("ignore_validation", true);
        apirequest.setTransientValue("ignore_site_validation", true);
        apirequest.setTransientValue("loaned_on_state", stateId);
        apirequest.setTransientValue("from_module", "asset_loan");
        Transaction txn = DataAccess.getTransactionManager().getTransaction();
        // Status 0 is Status.STATUS_ACTIVE in javax.transaction. When the caller is already inside
        // an active transaction, beginNewTxn is cleared, so the handler is not asked to start its
        // own.
        if (txn != null && txn.getStatus() == 0) {
            apirequest.beginNewTxn = false;
        }
        reqhandler.handleAPICall(apirequest);
        return apirequest;
    }

    /**
     * Moves the whole loan's extended_to to end_date and resets is_escalated to false. loanId
     * picks the asset_loan record to update, and the request is returned to the caller.
     */
    public APIRequest extendLoan(Long loanId, Long end_date, String comments) throws Exception {
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);
        JSONObject loanJSON = new JSONObject();
        loanJSON.put("extended_to", new JSONObject().put("value", end_date));
        loanJSON.put("is_escalated", false);
        loanJSON.put("comments", comments);
        InputData data = new InputData(loanJSON, e, loanId);
        APIRequest apirequest = APIRequest.getInstance(data, null, false, EntityOperation.UPDATE);
        Transaction txn = DataAccess.getTransactionManager().getTransaction();
        if (txn != null && txn.getStatus() == 0) {
            apirequest.beginNewTxn = false;
        }
        reqhandler.handleAPICall(apirequest);
        return apirequest;
    }

    /**
     * Extends the open loaned_asset record of each given asset to end_date in one bulk UPDATE.
     * Assets are given as bare ids or {id} objects. The result lists one failure message for each
     * asset that was rejected or had no single open record, followed by the messages from the bulk
     * request.
     */
    public List<EntityMessages> extendAssetsLoan(JSONArray assets, Long end_date, String comments) throws Exception {
        APIRequest apirequest = null;
        JSONArray resDetails = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        List<EntityMessages> resultMessages = new ArrayList();
        JSONArray loanRes = new JSONArray();

		// The permission lookup runs once for the whole input, and each asset is then checked
		// against the returned list.
		ArrayList<Long> allowedAssetsForUser = AssetApiUtil.getInstance().allowedAssets(assets);

        for (int i = 0; i < assets.length(); i++) {
            Long asset = null;
            // An element that is an object with an id key supplies that id. Any other element is
            // read as a bare number.
            if (assets.optJSONObject(i) != null && assets.optJSONObject(i).has("id")) {
                asset = assets.optJSONObject(i).optLong("id");
            } else {
                asset = assets.optLong(i);
            }

            // An asset the user may not access gets failure code 4002 and is left out of the
            // update, while the other assets still go ahead.
            if (!allowedAssetsForUser.contains(asset)) {
				Object[] messageArgs = {AssetUtil.getInstance().getAssetName(asset)};
				EntityMessages em = new EntityMessages();
				em.addFailure(new SDPAPIException(bnd.getString("api.validation.unauthorised"), 4002));
				resultMessages.add(em);
			} else {
				// Null here means the asset has no open loaned record, or more than one.
				JSONObject assetLoanJSON = getLoanResourcesJSON(asset);
				
				if(assetLoanJSON != null){
				                Long loanResId = assetLoanJSON.optLong("id");
				                if (loanResId != null) {
				                    // loanRes and resDetails grow together, so the i-th record id
				                    // and the i-th detail object always belong to the same asset.
				                    loanRes.put(loanResId);
				                    JSONObject extendLoanJSON = new JSONObject();
				                    JSONObject assetJSON = new JSONObject().put("id", asset);
				                    extendLoanJSON.put("asset", assetJSON);
				                    extendLoanJSON.put("end_time", new JSONObject().put("value", end_date));
				                    extendLoanJSON.put("is_escalated", false);
				                    extendLoanJSON.put("comments", comments);
				                    resDetails.put(extendLoanJSON);
				                }
				            }
				            else {
				                // An asset with no single open loaned record is reported by name
				                // through the extend failure message.
				                Object[] messageArgs = {AssetUtil.getInstance().getAssetName(asset)};
				                EntityMessages em = new EntityMessages();
				                em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.extend.failure", messageArgs);
				                resultMessages.add(em);
				            }
			}
        }
        // The id list is copied into a Long array because InputData takes the target record ids in
        // that form.
        Long[] loanResIds = new Long[loanRes.length()];
        for (int i = 0; i < loanRes.length(); i++) {
            loanResIds[i] = loanRes.optLong(i);
        }
        // When every asset was rejected, no request is made and only the per-asset failure
        // messages are returned.
        if (loanResIds.length > 0) {
            String entityPath = "loaned_asset";
            Entity e = Entity.getByName(entityPath);
            LoanResourceEntityHandler reqhandler = (LoanResourceEntityHandler) EntityLocator.getEntityHandler(e);
            InputData data = new InputData(resDetails, e, loanResIds, false);
            apirequest = APIRequest.getInstance(data, null, false, EntityOperation.UPDATE);
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null && txn.getStatus() == 0) {
                apirequest.beginNewTxn = false;
            }
            // With two or more records, per-record notifications are turned off for the update and
            // one combined notification is sent afterwards. For example, three extended records
            // give skipNotification true and a single notifyAssetLoanExtendInfo call with three
            // objects. A single record leaves notification to the handler.
            Boolean isBulkNotification = loanResIds.length > 1;
            if (isBulkNotification) {
                apirequest.setTransientValue("skipNotification", true);
            }
            apirequest.setTransientValue("from_module", "loaned_asset_edit");
            reqhandler.handleAPICall(apirequest);
            if (isBulkNotification) {
                JSONArray assetLoanArray = new JSONArray();
                for (int i = 0; i < loanResIds.length; i++) {
                    // Each record is fetched again after the update, so the combined notification
                    // carries the stored values after the extension.
                    assetLoanArray.put(getLoanedAssetJSON(loanResIds[i]));
                }
                AssetNotificationUtil.getInstance().notifyAssetLoanExtendInfo(assetLoanArray);
            }
            // The bulk request's messages come after the per-asset failures in the returned list.
            resultMessages.addAll(apirequest.er.getMessages());
        }

        return resultMessages;
    }

    /**
     * Same as the six-argument form, with handleAssetStateChanges set to false, so the
     * loaned_asset update is tagged as coming from asset_loan.
     */
    public List<EntityMessages> returnLoanedAssets(JSONArray assets, Long resourceStateId, Long end_date, Long returned_by, String comments) throws Exception {
        return returnLoanedAssets(assets, resourceStateId, end_date, returned_by, comments, false);
    }

    /**
     * Returns loaned assets and collects one message list for all of them. If returned_by, after
     * defaulting to the current user, is neither active nor blocked, only a single failure message
     * is returned and nothing is changed. Otherwise, an asset with one open loaned record has that
     * record marked returned in one bulk loaned_asset update. An asset with no such record, but
     * whose own fields still show a loan, has those fields cleared through an asset bulk update
     * run afterwards.
     */
    public List<EntityMessages> returnLoanedAssets(JSONArray assets, Long resourceStateId, Long end_date, Long returned_by, String comments, Boolean handleAssetStateChanges) throws Exception {
        List<EntityMessages> resultMessages = new ArrayList();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		ArrayList<Long> allowedAssetsForUser = AssetApiUtil.getInstance().allowedAssets(assets);
		
        // Both state ids are looked up by name once before the loop. In Store is the fallback
        // state, and In Repair decides whether owner fields are cleared.
        Long inStoreState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        Long inRepairState = CommonAssetUtil.getInstance().getAssetStateId("In Repair");
		
		if(returned_by == null){
			returned_by = ServiceDeskUtil.getInstance().getUserId();
		}	
		
		// A blocked user may still be recorded as the returner. Only a user who is neither active
		// nor blocked stops the whole call.
		if(!UserAdminUtil.getInstance().isActiveUser(returned_by) && !UserAdminUtil.getInstance().isBlockedUser(returned_by)){
			EntityMessages em = new EntityMessages();
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.return.user.failure");
            resultMessages.add(em);
		} else {
        
        JSONArray resDetails = new JSONArray();
        JSONArray assetIds = new JSONArray();
        JSONArray stateChangeIds = new JSONArray();
        // The caller's state is saved because resourceStateId is overwritten for each asset.
        // Resetting it at the top of every pass stops one asset's own state from carrying over to
        // the next.
        Long defaultStateId = resourceStateId;
        
        for (int i = 0; i < assets.length(); i++) {
            Long asset = null;
            
            if (assets.optJSONObject(i) != null && assets.optJSONObject(i).has("id")) {
                asset = assets.optJSONObject(i).optLong("id");
            } else {
                asset = assets.optLong(i);
            }

            resourceStateId = defaultStateId;
            if (resourceStateId == null) {
                resourceStateId = inStoreState;
            }	
			
			// A state on the asset object overrides the shared state. A missing id reads as 0,
			// which falls back to a lookup by state name, and to In Store if the name is unknown.
			// For example, {"id":5,"state":{"name":"In Repair"}} gives id 0, so the In Repair id
			// is looked up and used.
			if (assets.optJSONObject(i) != null &&  assets.optJSONObject(i).has("state")) {
				resourceStateId = assets.optJSONObject(i).optJSONObject("state").optLong("id");
				if(resourceStateId.longValue() == 0 || resourceStateId == null){
					resourceStateId = inStoreState;
					String resourceState = assets.optJSONObject(i).optJSONObject("state").optString("name");
					if(resourceState != null){
						Long stateId = CommonAssetUtil.getInstance().getAssetStateId(resourceState);
						if(stateId != null){
							resourceStateId = stateId;
						}
					}
				}
            }
			
			
			if (!allowedAssetsForUser.contains(asset)) {
				Object[] messageArgs = {AssetUtil.getInstance().getAssetName(asset)};
                EntityMessages em = new EntityMessages();
				em.addFailure(new SDPAPIException(bnd.getString("api.validation.unauthorised"), 4002));
                resultMessages.add(em);
			} else{
				// A null current user or the system user counts as a system call. Such a call
				// skips the check of whether the logged-in user may act on behalf of returned_by.
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				boolean isSystemUser = false;
				if(userId == null || userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
					isSystemUser = true;
				}
				
				if(!isSystemUser && !AssetApiUtil.getInstance().isLoggedUserAllowedForUser(returned_by)){
					Object[] messageArgs = {AssetUtil.getInstance().getAssetName(asset)};
					EntityMessages em = new EntityMessages();
					em.addFailure(new SDPAPIException(bnd.getString("api.validation.unauthorised"), 4002));
					resultMessages.add(em);
				} else {
					// A single open loaned record means a normal return, and anything else falls
					// through to the asset-field path below.
					JSONObject assetLoanJSON = getLoanResourcesJSON(asset);
					
					if(assetLoanJSON != null){
						Long loanResId = assetLoanJSON.optLong("id");
						if (loanResId != null) {
							assetIds.put(loanResId);
							JSONObject returnLoanJSON = new JSONObject();
							JSONObject assetJSON = new JSONObject().put("id", asset);
							
							// The return state is nested inside the asset object of the record
							// update, not placed at the top level.
							JSONObject resourceStateJSON = new JSONObject().put("id",resourceStateId);
							assetJSON.put("state",resourceStateJSON);
							
							returnLoanJSON.put("asset", assetJSON);
							returnLoanJSON.put("end_time", new JSONObject().put("value", end_date));
							returnLoanJSON.put("comments", comments);
							// is_returned true is what marks this record closed. returned_by is
							// sent as an {id} object.
							returnLoanJSON.put("is_returned", true);
							returnLoanJSON.put("returned_by", new JSONObject().put("id",returned_by));
							resDetails.put(returnLoanJSON);
						}
					}
					else {
					
					//This else is implemented to update the end time for assets that
					//are in loan which are not part of an Active Asset Loan.
					
						JSONObject assetJSON = SDPAPIUtil.getJSONObjectForEntity("asset_asset", asset, EntityOperation.GET, null, null, true, null);
						// Only an asset that still has both loan dates and a user, and is not used
						// by another asset, counts as on loan without an open record. Any other
						// asset gets the not-loaned failure message.
						if(assetJSON != null && assetJSON.optJSONObject("loan_start") != null 
						&& assetJSON.optJSONObject("loan_end") != null && assetJSON.optJSONObject("used_by_asset") == null
						&& assetJSON.optJSONObject("user") != null){
							 
							 JSONObject inputdata = new JSONObject();
							 inputdata.put("id",asset);
							 inputdata.put("state",resourceStateId);
							 // Both loan dates are cleared. User and department are cleared as
							 // well unless the new state is In Repair, so an asset sent for repair
							 // keeps its owner.
							 inputdata.put("loan_start",JSONObject.NULL);
							 inputdata.put("loan_end",JSONObject.NULL);
							 if(!inRepairState.equals(resourceStateId)){
								 inputdata.put("user",JSONObject.NULL);
								 inputdata.put("department",JSONObject.NULL);
							 }
							 stateChangeIds.put(inputdata);
						} else{
							// The name comes from the fetched asset JSON when it exists, and from
							// a separate name lookup when it does not.
							Object[] messageArgs = {assetJSON != null ? assetJSON.optString("name") : AssetUtil.getInstance().getAssetName(asset)};
							EntityMessages em = new EntityMessages();
							em.addLocalizedMesasge(MessageType.FAILED, "sdp.asset.loan.validate.assetId.notloaned", messageArgs);
							resultMessages.add(em);
						}
					}
				}
			}
			
        }
        // All collected open records are updated in one loaned_asset request, with resDetails
        // matched to loanResIds by position.
        if (assetIds.length() > 0) {
		
			Long[] loanResIds = new Long[assetIds.length()];
		
            for (int i = 0; i < assetIds.length(); i++) {
                loanResIds[i] = assetIds.optLong(i);
            }
            String entityPath = "loaned_asset";
            Entity e = Entity.getByName(entityPath);
            LoanResourceEntityHandler reqhandler = (LoanResourceEntityHandler) EntityLocator.getEntityHandler(e);
            InputData data = new InputData(resDetails, e, loanResIds, false);
            APIRequest apirequest = APIRequest.getInstance(data, null, true, EntityOperation.UPDATE);
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null && txn.getStatus() == 0) {
                apirequest.beginNewTxn = false;
            }
            // With more than one record, per-record notifications are suppressed and a single
            // notifyReturnAssets call is made after the update with each record fetched again.
            Boolean isBulkNotification = loanResIds.length > 1;
            if (isBulkNotification) {
                apirequest.setTransientValue("skipNotification", true);
            }
            // The from_module tag is asset when the caller asked for asset state handling, and
            // asset_loan otherwise.
            if (handleAssetStateChanges) {
                apirequest.setTransientValue("from_module", "asset");
            } else {
                apirequest.setTransientValue("from_module", "asset_loan");
            }
            reqhandler.handleAPICall(apirequest);
            if (isBulkNotification) {
                JSONArray assetLoanArray = new JSONArray();
                for (int i = 0; i < loanResIds.length; i++) {
                    assetLoanArray.put(getLoanedAssetJSON(loanResIds[i]));
                }
                AssetNotificationUtil.getInstance().notifyReturnAssets(assetLoanArray);
            }
            // Messages from the bulk return are appended after any per-asset failures.
            resultMessages.addAll(apirequest.er.getMessages());
        }
		
		// Asset-field clean-ups run after the loaned_asset update and only when some were
		// collected. The JSON that invokeAssetUpdateAPI returns is not added to the returned
		// messages.
		if(stateChangeIds.length() > 0){
			invokeAssetUpdateAPI(stateChangeIds,returned_by,comments);
		}
		
		}
        return resultMessages;
    }

    public EntityMessages returnLoanedAsset(Long asset, Long resourceStateId, Long end_date, Long returned_by, String comments) throws Exception {
        // The single id is put in as a bare number, which returnLoanedAssets reads through its
        // optLong branch.
        JSONArray assets = new JSONArray().put(asset);
        // Wraps one asset and returns the first message of the list, or an empty message when the
        // list is empty.
        List<EntityMessages> messages = returnLoanedAssets(assets, resourceStateId, end_date, returned_by, comments);
        return messages.isEmpty() ? new EntityMessages() : messages.get(0);
    }

    /**
     * Keeps one LoanFrequency row per resource, counting how many loans it has had and the total
     * days loaned. With an existing row of 4 loans and 10 days, a call with 3 days stores 5 and
     * 13. Without a row, it inserts 1 loan and loanedDays as given. A null resourceId does
     * nothing.
     */
    public void addLoanFrequency(Long resourceId, int loanedDays) throws Exception {
        if (resourceId != null) {
            Criteria cri = new Criteria(Column.getColumn("LoanFrequency", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            DataObject loanFreqDO = ResourcesUtil.getInstance().get("LoanFrequency", cri);
            long frequency = 1;
            if (!loanFreqDO.isEmpty()) {
                Row row = loanFreqDO.getRow("LoanFrequency");
                Long loanFrequency = (Long) row.get("LOANFREQUENCY");
                Long daysLoaned = (Long) row.get("DAYSLOANED");
                // A stored count of zero or less is not added, so the count starts again at 1.
                // Days are only added when loanedDays is positive.
                if (loanFrequency > 0) {
                    frequency += loanFrequency;
                }
                if (loanedDays > 0) {
                    daysLoaned += loanedDays;
                }
                row.set("LOANFREQUENCY", frequency);
                row.set("DAYSLOANED", daysLoaned);
                loanFreqDO.updateRow(row);
                ResourcesUtil.getInstance().update(loanFreqDO);
            } else {
                loanFreqDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("LoanFrequency");
                row.set("RESOURCEID", resourceId);
                row.set("LOANFREQUENCY", frequency);
                row.set("DAYSLOANED", Long.valueOf(loanedDays));
                loanFreqDO.addRow(row);
                ResourcesUtil.getInstance().add(loanFreqDO);
            }
        }
    }

    /**
     * Closes the loan once all of its loaned assets are returned. A non-null entry without
     * is_returned reads as false, so it keeps the loan open. An empty list closes the loan. The
     * close sets status Closed and returned_on to the current time in milliseconds.
     */
    public void checkAndCloseLoan(Long loanId) throws Exception {
        Boolean closeLoan = true;
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);
        AssetLoanBean bean = (AssetLoanBean) reqhandler.get(loanId);
        JSONArray loaned_assets = bean.getLoanedAssets();
        for (int i = 0; i < loaned_assets.length(); i++) {
            JSONObject loaned_asset = loaned_assets.optJSONObject(i);
            if (loaned_asset != null) {
                Boolean is_returned = loaned_asset.optBoolean("is_returned");
                if (!is_returned) {
                    closeLoan = false;
                    break;
                }
            }
        }
        if (closeLoan) {
            JSONObject closeLoanJSON = new JSONObject();
            closeLoanJSON.put("status", "Closed");
            closeLoanJSON.put("returned_on", System.currentTimeMillis());
            InputData data = new InputData(closeLoanJSON, e, loanId);
            APIRequest apirequest = APIRequest.getInstance(data, null, true, EntityOperation.UPDATE);
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null && txn.getStatus() == 0) {
                apirequest.beginNewTxn = false;
            }
            reqhandler.handleAPICall(apirequest);
        }
    }

    /**
     * Records one notification as a LoanHistory row plus LoanHistoryDiff rows for NOTIFICATIONID,
     * NOTIFICATIONTITLE, ISESCALATED and one LOANRESOURCEID for each resource id. For example, two
     * ids give six rows in a single add. Each diff row copies HISTORYID from the history row built
     * in the same DataObject, so all rows must be added together.
     */
    public void updateNotificationHistory(String notificationName, Long loanId, JSONArray resIds, Boolean isEscalated, Long notificationId) throws Exception {
        DataObject assetLoanDO = ResourcesUtil.getInstance().constructDataObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // With no current user, the history is attributed to the system user.
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getSystemUser();
        }
        Row loanHistoryRow = new Row("LoanHistory");
        loanHistoryRow.set("LOANID", loanId);
        loanHistoryRow.set("OPERATION", "Notification");
        loanHistoryRow.set("OPERATIONOWNERID", userId);
        loanHistoryRow.set("OPERATIONTIME", System.currentTimeMillis());
        assetLoanDO.addRow(loanHistoryRow);
        Row historyDetailRow = new Row("LoanHistoryDiff");
        historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
        historyDetailRow.set("COLUMNNAME", "NOTIFICATIONID");
        historyDetailRow.set("CURRENT_VALUE", notificationId);
        assetLoanDO.addRow(historyDetailRow);
        historyDetailRow = new Row("LoanHistoryDiff");
        historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
        historyDetailRow.set("COLUMNNAME", "NOTIFICATIONTITLE");
        historyDetailRow.set("CURRENT_VALUE", notificationName);
        assetLoanDO.addRow(historyDetailRow);
        historyDetailRow = new Row("LoanHistoryDiff");
        historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
        historyDetailRow.set("COLUMNNAME", "ISESCALATED");
        historyDetailRow.set("CURRENT_VALUE", isEscalated);
        assetLoanDO.addRow(historyDetailRow);
        if (resIds != null && resIds.length() > 0) {
            for (int i = 0; i < resIds.length(); i++) {
                // Each resource id is stored as its own one-element JSON array in CURRENT_VALUE.
                JSONArray currentValues = new JSONArray();
                currentValues.put(resIds.optLong(i));
                historyDetailRow = new Row("LoanHistoryDiff");
                historyDetailRow.set("HISTORYID", loanHistoryRow.get("HISTORYID"));
                historyDetailRow.set("COLUMNNAME", "LOANRESOURCEID");
                historyDetailRow.set("CURRENT_VALUE", currentValues);
                assetLoanDO.addRow(historyDetailRow);
            }
        }
        ResourcesUtil.getInstance().add(assetLoanDO);
        // Only an escalated notification changes loan data. It sets ISESCALATED on the Loan row
        // and, when ids are given, on the matching LoanResources rows through an IN criteria.
        if (isEscalated) {
            UpdateQuery uQuery = new UpdateQueryImpl("Loan");
            uQuery.setCriteria(new Criteria(Column.getColumn("Loan", "LOANID"), loanId, QueryConstants.EQUAL));
            uQuery.setUpdateColumn("ISESCALATED", true);
            ResourcesUtil.getInstance().update(uQuery);
            if (resIds != null && resIds.length() > 0) {
                Long[] assets = new Long[resIds.length()];
                for (int j = 0; j < resIds.length(); j++) {
                    assets[j] = resIds.optLong(j);
                }
                uQuery = new UpdateQueryImpl("LoanResources");
                uQuery.setCriteria(new Criteria(Column.getColumn("LoanResources", "LOANRESOURCEID"), assets, QueryConstants.IN));
                uQuery.setUpdateColumn("ISESCALATED", isEscalated);
                ResourcesUtil.getInstance().update(uQuery);
            }
        }
    }

    /**
     * Adds search_cri to the caller's list_info object, which changes it in place. It then lists
     * asset_loan records and returns the GET result JSON.
     */
    public JSONObject getAssetLoans(JSONObject search_cri, JSONObject list_info) throws Exception {
        list_info.put("search_criteria", search_cri);
        APIRequest assets = SDPAPIUtil.invokeListAPICall("asset_loan", list_info, null, null, false, false);
        return assets.result.getResultJSON(EntityOperation.GET);
    }
	
	/**
	 * Fetches one loaned_asset record by its id. The bulk extend and return paths use it to build
	 * their combined notifications.
	 */
	private JSONObject getLoanedAssetJSON(Long loaned_asset) throws Exception {
		JSONObject assetJSON = SDPAPIUtil.getJSONObjectForEntity("loaned_asset", loaned_asset, EntityOperation.GET, null, null, true, null);
		return assetJSON;
	}

    /**
     * Same as getAssetLoans but for loaned_asset records, and it also changes the caller's
     * list_info in place.
     */
    public JSONObject getLoanedAssets(JSONObject search_cri, JSONObject list_info) throws Exception {
        list_info.put("search_criteria", search_cri);
        APIRequest assets = SDPAPIUtil.invokeListAPICall("loaned_asset", list_info, null, null, true, false);
        return assets.result.getResultJSON(EntityOperation.GET);
    }
	
	// Returns the not yet returned loaned asset record of the resource, if exactly one exists.
	public JSONObject getLoanResourcesJSON(Long resourceId) throws Exception {
		JSONObject loanedAssetJSON = null;
	
	 	// The search is asset.id equal to resourceId AND is_returned false, which selects loaned
	 	// records not yet returned.
	 	JSONArray children = new JSONArray().put(new JSONObject().put("field", "is_returned").put("condition", "=").put("value", false)
        .put("logical_operator", "AND"));
        JSONObject search_criteria = new JSONObject().put("field", "asset.id").put("condition", "=").put("value", resourceId);
        search_criteria.put("children", children);
        JSONObject list_info = new JSONObject();
        list_info.put("search_criteria", search_criteria);
		JSONArray assets = SDPAPIUtil.getJSONArrayForEntity("loaned_asset", list_info,null, true, true);
		// Zero matches and several matches both give null, so callers treat either case as having
		// no open loan.
		if(assets.length() == 1){
			loanedAssetJSON = assets.optJSONObject(0);
		}
		return loanedAssetJSON;
	}

    /**
     * Puts the same state, loan start and end, user, site and department on every given asset,
     * then runs one asset bulk update. A null site or department is sent as an explicit JSON null,
     * while the user is always wrapped as an {id} object. Returns the update's result JSON.
     */
    public JSONObject handleOwnerChange(Long[] resourceIds, Long resourceStateId, String user, String department,String site, Long startTime, Long endTime, Long operationUserId, String comments) throws Exception {

        JSONArray assetArray = new JSONArray();

        for (Long assetId : resourceIds) {
            JSONObject assetJSON = new JSONObject();
            assetJSON.put("id", assetId);
            assetJSON.put("state", new JSONObject().put("id", resourceStateId));
            assetJSON.put("loan_start", new JSONObject().put("value", startTime));
            assetJSON.put("loan_end", new JSONObject().put("value", endTime));
            if (site != null) {
                assetJSON.put("site", new JSONObject().put("id", site));
            } else {
                assetJSON.put("site", JSONObject.NULL);
            }
            assetJSON.put("user", new JSONObject().put("id", user));
            if (department != null) {
                assetJSON.put("department", new JSONObject().put("id", department));
            } else {
                assetJSON.put("department", JSONObject.NULL);
            }
            assetArray.put(assetJSON);
        }
		JSONObject returnJSON = invokeAssetUpdateAPI(assetArray,operationUserId,comments);
        return returnJSON;
    }
	
	/**
	 * Runs a bulk asset_asset update as the MDH system user, with comments and from_module
	 * asset_loan as transient values. It never throws: an unsuccessful call is logged at INFO and
	 * its result JSON is still returned, and an exception is logged at SEVERE, giving an empty
	 * JSON object.
	 */
	public JSONObject invokeAssetUpdateAPI(JSONArray assets,Long userId,String comments){
		HashMap transient_values = new HashMap();
        transient_values.put("comments", comments);
        transient_values.put("from_module", "asset_loan");
		JSONObject returnJSON = new JSONObject();
		try {
            APIRequest req = SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", null, assets, MDHUsers.getInstance().getSystemUser(), false,
                    false, true, true, transient_values, false, true);
            if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
				logger.log(Level.INFO, "Exception while updating the end time of the loaned asset : " + assets.toString());
            }
			returnJSON = req.er.getResultJSON(EntityOperation.UPDATE);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the loan end time of the asset : " + assets.toString());
        }
		return returnJSON;
	}

    /**
     * Reads LoanResources directly for a not-yet-returned row of the resource and returns its
     * LOANID. A null resourceId or no matching row gives null. If several rows match, the first
     * one is used rather than none.
     */
    public Long getActiveLoanId(Long resourceId) throws Exception {
        Long assetLoanId = null;
        if (resourceId != null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LoanResources"));
            sql.addSelectColumn(Column.getColumn("LoanResources", "LOANID"));
            sql.addSelectColumn(Column.getColumn("LoanResources", "LOANRESOURCEID"));
            sql.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("LoanResources", "ISRETURNED"));
            Criteria cri = new Criteria(Column.getColumn("LoanResources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, QueryConstants.EQUAL));
            sql.setCriteria(cri);
            DataObject loanDO = DataAccessUtil.getInstance().get(sql);
            if (loanDO != null && !loanDO.isEmpty() && loanDO.containsTable("LoanResources")) {
                Row loanRow = loanDO.getFirstRow("LoanResources");
                assetLoanId = loanRow.getLong("LOANID");
            }
        }
        return assetLoanId;
    }

    /**
     * True only if the asset has no loan dates, is not used by another asset, has no user or
     * department, is not in the Expired or Disposed state, and has is_loanable set. A missing
     * is_loanable reads as false.
     */
    public Boolean isAssetLoanable(AssetBean assetJSON) throws Exception {
        Boolean isAssetLoanable = false;
        if (assetJSON != null && assetJSON != null && assetJSON.optJSONObject("loan_start") == null && assetJSON.optJSONObject("loan_end") == null && assetJSON.optJSONObject("used_by_asset") == null && assetJSON.optJSONObject("user") == null && assetJSON.optJSONObject("department") == null) {
            //Asset may be loanable
            ArrayList<String> states = new ArrayList();
            states.add("Expired");
            states.add("Disposed");
            String resourceState = assetJSON.optJSONObject("state").optString("name");
            if (!states.contains(resourceState) && assetJSON.optBoolean("is_loanable")) {
                //Asset is not in one of the states at Expired,Disposed.
                isAssetLoanable = true;
            }
        }
        return isAssetLoanable;
    }

    /**
     * Applies an owner, state or time change to loaned assets. Each asset's open loaned record
     * decides whether it is extended, returned, newly loaned, or returned and newly loaned. All
     * extends run first, then all returns, then one new loan for the assets that need it.
     */
    public void handleLoanChange(Long[] resourceIds, Long stateId, String user, String dept, String site, Boolean isLeased, Long startTime, Long endTime, Long taskUserId, String comments, Long time, Boolean isNotifyUser) throws Exception {
        Long ownerDeptId = null;
        Long ownerUserId = null;
        Long siteId = null;
        // Null, "-1" and the empty string all mean no value. Any other text is parsed as a number
        // and throws if it is not numeric.
        if (dept != null && !dept.equals("-1") && !dept.equals("")) {
            ownerDeptId = new Long(dept);
        }
        if (user != null && !user.equals("-1") && !user.equals("")) {
            ownerUserId = new Long(user);
        }
        if (site != null && !site.equals("-1") && !site.equals("")) {
            siteId = new Long(site);
        }
        JSONArray createLoanAssets = new JSONArray();
        JSONArray returnLoanAssets = new JSONArray();
        JSONArray extendAssets = new JSONArray();
        for (int i = 0; i < resourceIds.length; i++) {
            Long resourceId = resourceIds[i];
            Boolean isExtended = false;
            Boolean createNewLoan = false;
            Boolean isReturnAsset = false;
            Long loanId = null;
            //Loaned asset end time to be updated.
            // 1. Only when the loaned is extended.
            // 2. If the state, user, dept or start time are changed(current end time will be set as the loaned asset end time)
            JSONObject loanJSON = getLoanResourcesJSON(resourceId);
            // An asset without a single open loaned record always goes into the new-loan group.
            if (loanJSON != null) {
                Date startTime1 = new Date(loanJSON.optJSONObject("start_time").optLong("value"));
                Date startTime2 = new Date(startTime);
                Date endTime1 = new Date(loanJSON.optJSONObject("end_time").optLong("value"));
                Date endTime2 = new Date(endTime);
                Long prevState = loanJSON.optJSONObject("asset").optJSONObject("state").optLong("id");
                JSONObject assetLoanJSON = loanJSON.optJSONObject("asset_loan");
                Long oldUserId = assetLoanJSON.optJSONObject("loaned_to").optLong("id");
                Long oldDeptId = assetLoanJSON.has("department") && assetLoanJSON.optJSONObject("department") != null ? assetLoanJSON.optJSONObject("department").optLong("id") : null;
                loanId = assetLoanJSON.optLong("id");
                int startTimeDiff = AssetUtil.getInstance().printDiff(startTime1, startTime2, null, null);
                int endTimeDiff = AssetUtil.getInstance().printDiff(endTime1, endTime2, null, null);
                // A new owner counts only when it is given and differs from the loan's borrower or
                // department. A start time or state difference also counts. Any of these returns
                // the asset, and a new loan follows only if the new state has ownership enabled.
                // Only an end-time difference with none of the other changes is an extension. For
                // example, the same owner, start and state with a later end gives an extend.
                if (((ownerUserId != null && !ownerUserId.equals(oldUserId)) || (ownerDeptId != null && !ownerDeptId.equals(oldDeptId))) || startTimeDiff != 0 || !prevState.equals(stateId)) {
                    if (loanId != null) {
                        isReturnAsset = true;
                    }
                    if (ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)) {
                        createNewLoan = true;
                    }
                } else if (endTimeDiff != 0) {
                    isExtended = true;
                }
            } else {
                createNewLoan = true;
            }
            // An asset being returned is never extended as well, but it can also be in the
            // new-loan group.
            if (isReturnAsset) {
                returnLoanAssets.put(resourceId);
            } else if (isExtended && loanId != null) {
                extendAssets.put(resourceId);
            }
            if (createNewLoan) {
                createLoanAssets.put(resourceId);
            }
        }
        if (extendAssets.length() > 0) {
            extendAssetsLoan(extendAssets, endTime, comments);
        }
        if (returnLoanAssets.length() > 0) {
            Long resState = stateId;
            // A missing target state, or one with ownership enabled, gives In Store for the
            // returned records. An ownership-enabled state is applied through the new loan
            // instead.
            if (resState == null || ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resState)) {
                resState = CommonAssetUtil.getInstance().getAssetStateId("In Store");
            }
            returnLoanedAssets(returnLoanAssets, resState, endTime, taskUserId, comments, false);
        }
        if (createLoanAssets.length() > 0) {
            // The new loan takes the parsed owner as borrower and the parsed site. All assets in
            // the group share one loan with the same times and state.
            addLoan(createLoanAssets, stateId, startTime, endTime, ownerUserId, siteId, comments);
        }
    }

    /**
     * Lists assets for a picker, returning only id and name fields. The base search leaves out
     * Expired and Disposed assets and those used by another asset, with optional site,
     * excluded-id, name search and already-selected filters. isLoanable true keeps free loanable
     * assets with no user, department or loan end. False keeps assets that have both a user and a
     * loan end, that is, assets out on loan.
     */
    public JSONArray getLoanableAssetListToSelect(Object[] siteId, Long ignoreAssetId, Integer noOfAssetsToFetch, int pagesToSkip, String searchText, String selectedElementIds, Boolean isLoanable) throws Exception {
        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field", "state.name");
        search_criteria.put("condition", "!=");
        search_criteria.put("values", new JSONArray().put("Expired").put("Disposed"));
        JSONArray children_criteria = new JSONArray();
        children_criteria.put(new JSONObject().put("field", "used_by_asset").put("condition", "=").put("value", JSONObject.NULL).put("logical_operator", "AND"));
        if (siteId != null && siteId.length > 0) {
            children_criteria.put(new JSONObject().put("field", "site.id").put("condition", "contains").put("values", siteId).put("logical_operator", "AND"));
        }
        if (ignoreAssetId != null) {
            children_criteria.put(new JSONObject().put("field", "id").put("condition", "!=").put("value", ignoreAssetId).put("logical_operator", "AND"));
        }
        if (searchText != null && !"".equals(searchText.trim())) {
            children_criteria.put(new JSONObject().put("field", "name").put("condition", "like").put("value", searchText).put("logical_operator", "AND"));
        }
        if (selectedElementIds != null && !"".equals(selectedElementIds)) {
            // selectedElementIds is a comma-separated list and is sent as an array of id strings.
            children_criteria.put(new JSONObject().put("field", "id").put("condition", "is not").put("values", selectedElementIds.split(",")).put("logical_operator", "AND"));
        }
        if (isLoanable) {
            children_criteria.put(new JSONObject().put("field", "is_loanable").put("condition", "=").put("value", true).put("logical_operator", "AND"));
            children_criteria.put(new JSONObject().put("field", "user").put("condition", "=").put("value", JSONObject.NULL).put("logical_operator", "AND"));
            children_criteria.put(new JSONObject().put("field", "department").put("condition", "=").put("value", JSONObject.NULL).put("logical_operator", "AND"));
            children_criteria.put(new JSONObject().put("field", "loan_end").put("condition", "=").put("value", JSONObject.NULL).put("logical_operator", "AND"));
        } else {
            children_criteria.put(new JSONObject().put("field", "user").put("condition", "!=").put("value", JSONObject.NULL).put("logical_operator", "AND"));
            children_criteria.put(new JSONObject().put("field", "loan_end").put("condition", "!=").put("value", JSONObject.NULL).put("logical_operator", "AND"));
        }
        search_criteria.put("children", children_criteria);
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
        JSONObject list_info = new JSONObject().put("row_count", noOfAssetsToFetch);
        // Paging is by whole pages. For example, 10 rows per page with 2 pages skipped gives
        // start_index 21, while 0 pages skipped leaves start_index unset.
        if (pagesToSkip > 0) {
            list_info.put("start_index", (noOfAssetsToFetch * pagesToSkip)+1);
        }
        list_info.put("search_criteria", search_criteria);
		list_info.put("fields_required", fieldsReq);
		
		JSONArray assets = SDPAPIUtil.getJSONArrayForEntity("asset_asset", list_info,null, false, true);
		
        return assets;
    }

    /**
     * Sets the loan's extended_to to the earliest end time among its not-yet-returned assets when
     * that differs from the current value. For example, open assets ending at 1000 and 800 with
     * extended_to 1000 change it to 800. If all assets are returned, the minimum stays 0 and
     * nothing is updated.
     */
    public void checkAndExtendLoan(Long loanId) throws Exception {
        String entityPath = "asset_loan";
        Entity e = Entity.getByName(entityPath);
        AssetLoanEntityHandler reqhandler = (AssetLoanEntityHandler) EntityLocator.getEntityHandler(e);
        AssetLoanBean bean = (AssetLoanBean) reqhandler.get(loanId);
        JSONObject extendToJSON = bean.getExtendedTo();
        Long endTime = extendToJSON.optLong("value");
        Long minLoanEnd = 0L;
        JSONArray loaned_assets = bean.getLoanedAssets();
        for (int i = 0; i < loaned_assets.length(); i++) {
            JSONObject loaned_asset = loaned_assets.optJSONObject(i);
            if (loaned_asset != null) {
                Boolean is_returned = loaned_asset.optBoolean("is_returned");
                if (!is_returned) {
                    Long asset_loan_end = loaned_asset.optJSONObject("end_time").optLong("value");
                    // 0 means no candidate yet, so the first open asset's end time is always taken
                    // and later ones replace it only if smaller.
                    if (minLoanEnd == 0 || minLoanEnd > asset_loan_end) {
                        minLoanEnd = asset_loan_end;
                    }
                }
            }
        }
        if (minLoanEnd != 0 && !minLoanEnd.equals(endTime)) {
            JSONObject loanJSON = new JSONObject();
            loanJSON.put("extended_to", new JSONObject().put("value", minLoanEnd));
            loanJSON.put("is_escalated", false);
            InputData data = new InputData(loanJSON, e, loanId);
            APIRequest apirequest = APIRequest.getInstance(data, null, false, EntityOperation.UPDATE);
            // These transient values turn off notification and child-record updates, and tag the
            // request as an extend sub-request.
            apirequest.setTransientValue("skipNotification", true);
            apirequest.setTransientValue("skipChildUpdate", true);
            apirequest.setTransientValue("subRequest", "extend");
            Transaction txn = DataAccess.getTransactionManager().getTransaction();
            if (txn != null && txn.getStatus() == 0) {
                apirequest.beginNewTxn = false;
            }
            reqhandler.handleAPICall(apirequest);
        }
    }

    /**
     * Fills in value for each named date field whose value is 0 or missing, by parsing its
     * display_value as yyyy-MM-dd. start_time and created_on get the start of that day, and every
     * other field gets the end of it. The bean is changed in place, and fields that are absent are
     * skipped.
     */
    public void updateDateTime(JSONObject bean, JSONArray dateColumns) throws Exception {
        ArrayList<String> starttimes = new ArrayList<String>();
        starttimes.add("start_time");
        starttimes.add("created_on");
        String dateFormat = "yyyy-MM-dd";
        for (int i = 0; i < dateColumns.length(); i++) {
            String fieldName = dateColumns.optString(i);
            JSONObject dateTimeObj = bean.optJSONObject(fieldName);
            if (dateTimeObj != JSONObject.NULL && dateTimeObj != null) {
                Long time = dateTimeObj.optLong("value");
                if (time == 0) {
                    String display_value = dateTimeObj.optString("display_value");
                    if (display_value != null) {
                        Long value = constructDateTime(display_value, dateFormat, !starttimes.contains(fieldName));
                        dateTimeObj.put("value", value);
                    }
                }
            }
        }
    }

    /**
     * Parses dateStr with the given pattern, then sets the time to 00:00:00 or 23:59:59 in the
     * default time zone that Calendar.getInstance uses. For example, a day parsed with
     * isEndOfTheDay true comes back as the last second of that same day.
     */
    public Long constructDateTime(String dateStr, String dateformat, Boolean isEndOfTheDay) {
        Long datetime = new Long(DateTime.dateInLong(dateStr, dateformat));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);
        if (isEndOfTheDay) {
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
        } else {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }
        datetime = calendar.getTimeInMillis();
        return datetime;
    }

}
