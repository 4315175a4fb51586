/*
 * Serves a user's personalization settings, stored as UserPersonalize rows keyed by the name
 * carried in the request's convenience operation name. handleOperation routes ADD, GET and DELETE
 * to add, getEntity and deletePersonalization. Each path first checks whether the name is one of
 * the across-portal keys. Rows for those keys are read, written and deleted through the all-portal
 * persistence with no helpdesk id; other keys go through the helpdesk-scoped data access. Every
 * lookup and delete shares getCriteria, which limits rows to those created by the logged-in user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserPersonalizeEntityHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(UserPersonalizeEntityHandler.class.getName());

	public UserPersonalizeEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Names are matched exactly, case included, against the request name; a match makes the
	 * setting shared across every portal instead of tied to the current helpdesk.
	 */
	static String[] ACROSS_PORTAL_PERSONALIZATION_KEYS = {"OD_AVAILABLE_BANNER", "dont_disturb_controller", "notificationTone", "is_esm_viewed"};

	@Override
	public APIResult handleOperation(final APIRequest request) throws Exception {
		final String personalizeName =  request.convenienceOperationName;
		APIResult result = null;
		// A null name, or an operation other than ADD, GET or DELETE, makes this method return
		// null.
		if(personalizeName != null) {
			if(request.operation == EntityOperation.ADD) {
				add(request);
				result = new APIResult(request.er);
			}
			else if(request.operation == EntityOperation.GET) {
				result = getEntity(null, request);
			}
			else if(request.operation == EntityOperation.DELETE) {
				// Exceptions inside deletePersonalization are caught there, so the client receives
				// success false rather than an error message.
				boolean success = deletePersonalization(personalizeName, Arrays.stream(ACROSS_PORTAL_PERSONALIZATION_KEYS).anyMatch(key -> key.equals(personalizeName)));
				request.er.setData(new JSONObject().put("success", success));
				result = new APIResult(request.er);
			}
		}
		return result;
	}

	@Override
	public void add(APIRequest request){
		EntityMessages messages = new EntityMessages();
		try {
			String personalizeName =  request.convenienceOperationName; 
			// Scope is decided from the operation name, while the row deleted and re-read below is
			// found by the key field of the input body.
			boolean isAcrossPortal = Arrays.stream(ACROSS_PORTAL_PERSONALIZATION_KEYS).anyMatch(key -> key.equals(personalizeName));

			EntityBeanObject entityJSON = request.inputData.getBeanObjectInInput();
			request.inputData.setCurrentBeanObject(entityJSON);
			EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);
			DataObject dobj = convertToDO(request);
			Row row = dobj.getFirstRow("UserPersonalize");
			Long helpdeskId = isAcrossPortal ? null : MDHThreadLocal.getHelpdesk();
			// Across-portal keys arrive here as null and clear the column; a positive helpdesk id
			// scopes the row to that helpdesk; zero or a negative id leaves whatever convertToDO
			// put there.
			if(helpdeskId == null || helpdeskId > 0)row.set("HELPDESKID", helpdeskId);
			row.set("CREATEDBY", APIContext.getLoggedInUserId());
			request.beginTxn();
			String personalizeKey = entityJSON.getString("key");	
			// Deleting the user's existing rows for this key first makes the update replace an
			// earlier value instead of adding a row beside it; a false result from the delete is
			// not checked.
			deletePersonalization(personalizeKey, isAcrossPortal);
			dobj.updateRow(row);
			SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(dobj);
			// Re-reading after the write builds the response from the stored row, and commit
			// happens only after that conversion succeeds.
			DataObject dObj = getDO(personalizeKey, isAcrossPortal);
			EntityBeanObject resultJSON = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
			request.commitTxn();
			messages.setEntityID(resultJSON.getId());
			request.er.setData(resultJSON);
		}catch(Exception e) {
			messages.addFailure(e);
		}finally {
			request.er.addMessages(messages);
			// Runs on both success and failure, so the transaction begun above is ended even when
			// commit was skipped.
			request.endTxn();
		}
	}



	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = new EntityMessages();
		try {
			String personalizeKey =  apiRequest.convenienceOperationName;
			boolean isAcrossPortal = Arrays.stream(ACROSS_PORTAL_PERSONALIZATION_KEYS).anyMatch(key -> key.equals(personalizeKey));
			DataObject dObj = getDO(personalizeKey, isAcrossPortal);
			// A missing setting is not treated as a failure: the response carries an empty data
			// object and no entity id is set.
			if(dObj.isEmpty()) {
				logger.log(Level.INFO,"Personalization not found for {0}", personalizeKey);
				apiRequest.er.setData(new JSONObject().put("data",new JSONObject()));
				return new APIResult(apiRequest.er);
			}
			EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity,APIContext.getAPIRequest());
			messages.setEntityID(beanObj.getId());
			apiRequest.er.setData(beanObj);
			return new APIResult(apiRequest.er);
		}catch(Exception apiex) {
			messages.addFailure(apiex);
			return new APIResult(apiRequest.er);
		}
		finally {
			// Runs after either return, so a failure added in the catch block still reaches the
			// response.
			apiRequest.er.addMessages(messages);
		}
	}

	/**
	 * Example: key notificationTone for user 42 matches rows created by user 42 whose key is
	 * notificationTone or notificationTone_42.
	 */
	private Criteria getCriteria(String personalizeKey) {
		Criteria keyCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), personalizeKey, QueryConstants.EQUAL);
		Criteria keyUserIdCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), (personalizeKey+"_"+APIContext.getLoggedInUserId()), QueryConstants.EQUAL);
		Criteria createdByCrit =  new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL);
		return  createdByCrit.and(keyCriteria.or(keyUserIdCriteria)) ;
	}
	
	private DataObject getDO(String personalizeKey, boolean isAcrossPortal) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
		query.setCriteria(getCriteria(personalizeKey));
		if(isAcrossPortal) {
			return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(query);

		}else {
			return DataAccessUtil.getInstance().get(query);
		}

	}

	private boolean deletePersonalization(String personalizeKey,boolean isAcrossPortal) {

		try {
			Criteria criteria = getCriteria(personalizeKey);
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			// Across-portal keys, or a helpdesk id of zero or less, delete through the all-portal
			// persistence and write the common cache; otherwise only the current helpdesk's rows
			// and cache entry are touched.
			if(isAcrossPortal || !(helpdeskId > 0)) {
				SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(criteria);
				// Writes null values under the user's id in the common cache once the rows are
				// removed.
				CacheUtil.addToLRUCommonCache("USER_PERSONALIZE_ALL_PORTALS",APIContext.getLoggedInUserId().toString(),null,null);

			}
			else {
				DataAccessUtil.getInstance().delete(criteria);
				CacheUtil.addToLRUCache("USER_PERSONALIZE",APIContext.getLoggedInUserId().toString(),null,null);
			}
			return true;
		} catch (Exception e) {
			// Any exception is printed and reported to the caller as false instead of being
			// thrown.
			e.printStackTrace();
		}
		return false;
	}

}
