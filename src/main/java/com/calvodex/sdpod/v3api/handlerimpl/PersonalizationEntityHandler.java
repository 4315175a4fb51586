/*
 * Stores and reads per-user personalization entries in the UserPersonalize table. Only ADD and GET
 * are dispatched. A user-based key gets the logged-in user's id appended. Each entry belongs
 * either to the current helpdesk or to all portals, the latter with a null HELPDESKID. Adding
 * first deletes any entry with the same key and creator, then inserts the new row, updates a cache
 * and reads the row back, all in one transaction. Reads try the user-suffixed key first and then
 * the bare key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationEntityHandler implements EntityHandler {
  private Entity entity;

  private static Logger logger = Logger.getLogger(PersonalizationEntityHandler.class.getName());

  public PersonalizationEntityHandler(Entity entity) {
    this.entity = entity;
  }

  protected static final Logger LOGGER = Logger.getLogger(PersonalizationEntityHandler.class.getName());

  @Override
  public void handleAPICall(APIRequest request) throws Exception {
    // add, getEntity and getDO read the logged-in user from APIContext, so the request is set
    // before dispatch and removed in finally.
    APIContext.setAPIrequest(request);
    try {
      APIResult result = null;
      if (request.operation == EntityOperation.ADD) {
        add(request);
        result = new APIResult(request.er);
      } else if (request.operation == EntityOperation.GET) {
        // Any other operation leaves result null, and that null is what reaches setResult.
        result = getEntity(null, request);
      }
      request.setResult(result);
    } finally {
      APIContext.removeAPIRequest();
    }
  }

	public void add(APIRequest apiRequest) {
	    EntityMessages messages = null;
	    try {
	      messages = new EntityMessages();
	      EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
	      apiRequest.inputData.setCurrentBeanObject(entityJSON);
	      // Validation runs before the key is read, so the bean must pass it first.
	      EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);
	      String key = entityJSON.getString("key");
	      // Both flags default to true when absent. For example, key "grid" from user 5 is stored
	      // as "grid_5" for the current helpdesk.
	      boolean isPortalSpecific = entityJSON.optBoolean("is_portalspecific", true);
	      
	      if (entityJSON.optBoolean("is_userbased", true)) {
	    	  key = key+"_"+APIContext.getLoggedInUserId();
	    	  entityJSON.put("key", key);
	      }
	      
	      // The delete, insert, cache update and read-back share one transaction. endTxn in
	      // finally runs on every path, and commit is reached only if every step succeeds.
	      apiRequest.beginTxn();
	      // The delete matches key and creator only, not HELPDESKID, so each user keeps at most
	      // one row per key.
	      deletePersonalization(key, isPortalSpecific);
	      DataObject dobj = JSONDOConverter.convertToDO(apiRequest);
	      Row row = dobj.getFirstRow("UserPersonalize");
	      // HELPDESKID is set the same way getDO filters on it, so the read-back finds the new
	      // row.
	      if(isPortalSpecific) {
	    	  row.set("HELPDESKID", MDHThreadLocal.getHelpdesk()); // No I18N
	      }
	      else {
	    	  row.set("HELPDESKID", null); // No I18N
	      }
	      row.set("CREATEDBY", APIContext.getLoggedInUserId()); // No I18N
	      dobj.updateRow(row);
	      DataAccess.update(dobj);
	      
	      String userId = APIContext.getLoggedInUserId().toString();
	      if(isPortalSpecific) {
	    	  // The user id goes, with null values, into the per-portal cache or the common cache
	    	  // depending on scope.
	    	  CacheUtil.addToLRUCache("USER_PERSONALIZE", userId, null, null); // No I18N
	      }
	      else {
	    	  CacheUtil.addToLRUCommonCache("USER_PERSONALIZE_ALL_PORTALS", userId, null, null); // No I18N
	      }
	      
	      // The row is read back by the final key, so the response carries the stored row and its
	      // id.
	      DataObject dObj = getDO(key, isPortalSpecific);
	      EntityBeanObject resultJSON = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
	      apiRequest.commitTxn();
	      messages.setEntityID(resultJSON.getId());
	      apiRequest.er.setData(resultJSON);
	    } catch (Exception e) {
	      // Failures are recorded in messages and logged rather than thrown, so the caller still
	      // wraps er in a result.
	      messages.addFailure(e);
	      LOGGER.log(Level.SEVERE, e.getMessage(), e);
	      return;
	    } finally {
	      apiRequest.er.addMessages(messages);
	      apiRequest.endTxn();
	    }
	  }

	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = null;
	    try {
	      messages = new EntityMessages();
	      EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
	      boolean isPortalSpecific = entityJSON.optBoolean("is_portalspecific", true);
	      
	      // A missing key is reported as error 4012 through messages.
	      if(entityJSON.opt("key") == null) {// No I18N
	    	  throw new SDPAPIException(4012, "key"); // No I18N
	      }
	      
	      // The suffixed key is tried first, then the bare key: "grid_5", then "grid". Both
	      // lookups still require CREATEDBY to be the logged-in user.
	      DataObject dObj = getDO(entityJSON.getString("key")+"_"+APIContext.getLoggedInUserId(), isPortalSpecific); // No I18N
	      
	      if(dObj.isEmpty()) {
	    	  dObj = getDO(entityJSON.getString("key"), isPortalSpecific);// No I18N
	      }
	      
	      if (dObj.isEmpty()) {
		      logger.log(Level.INFO, "Personalization not found for {0}", entityJSON.getString("key"));// No I18N
		      // A missing entry yields an empty data object rather than an error.
		      apiRequest.er.setData(new JSONObject().put("data", new JSONObject()));// No I18N
		      return new APIResult(apiRequest.er);
	      }
	      EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
	      messages.setEntityID(beanObj.getId());
	      apiRequest.er.setData(beanObj);
	      return new APIResult(apiRequest.er);
	    } catch (Exception apiex) {
	      messages.addFailure(apiex);
	      return new APIResult(apiRequest.er);
	    } finally {
	      apiRequest.er.addMessages(messages);
	    }
 	}
	
	private DataObject getDO(String key, boolean isPortalSpecific) throws DataAccessException {
		// Selects every column, filtered by key, creator and either the current helpdesk or a null
		// HELPDESKID.
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));// No I18N
		query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));// No I18N
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL);// No I18N
		Criteria userIdCriteria = new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"),APIContext.getLoggedInUserId(), QueryConstants.EQUAL);// No I18N
		if(isPortalSpecific) {
			criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));// No I18N
		}
		else {
			criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), null, QueryConstants.EQUAL));// No I18N
		}
		query.setCriteria(criteria.and(userIdCriteria));
		return DataAccess.get(query);
	}
	
	private void deletePersonalization(String key, boolean isPortalSpecific) {
	    // Errors are printed and swallowed, so a failed delete does not stop add from inserting.
	    try {
	      Criteria crit = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, QueryConstants.EQUAL);// No I18N
	      crit = crit.and(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL));// No I18N
	      if(isPortalSpecific) {
		      DataAccessUtil.getInstance().delete(crit);
	      }
	      else {
	    	  DataAccess.delete(crit);
	      }
	      
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    } 
	}

  /**
   * handleAPICall calls only add and getEntity. The remaining interface methods do nothing or
   * return null.
   */
  public void edit(APIRequest apiRequest) {}

  public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
    return null;
  }

	@Override
	public EntityBeanObject get(Long id) throws Exception 
	{
		return null;
	}

  public APIResult delete(APIRequest apiRequest) {
    return null;
  }

  @Override
  public EntityBeanObject get(APIRequest apiRequest) throws Exception {
    return null;
  }

  public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
    return null;
  }

  public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {}

  public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
    return null;
  }

  public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
    return null;
  }
  
  public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
	    return null;
  }
}
