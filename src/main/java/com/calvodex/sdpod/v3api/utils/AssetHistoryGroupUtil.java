/*
 * Finds, builds and stores asset history group records for asset operations. A group is located
 * from one of several places: a bean in the request input, the parent request's current bean, the
 * navigation parent bean, or a query on AssetHistoryGroup by resource ID and operation identifier.
 * The public addRow builds a new AssetHistoryGroup row through a chain of private setters, each
 * reading one value from the parent AllAssetBean or the request. It then adds the row to the
 * caller's DataObject, passes that to DataAccessUtil.add, and reloads the group by the HISTORYID
 * read back from the row. Callers reach the methods through the one shared instance returned by
 * getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationCodeBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationDataSourceInfoBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationStatusBean;
import com.calvodex.sdpod.v3api.bean.AssetOperationTriggerBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.Iterator;

import org.json.JSONObject;

public class AssetHistoryGroupUtil {

	/**
	 * Shared instance. It stays null until the first getInstance call creates it.
	 */
	private static AssetHistoryGroupUtil assetHistoryGroupUtil=null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AssetHistoryGroupUtil getInstance(){
		if(assetHistoryGroupUtil == null){
			assetHistoryGroupUtil =  new AssetHistoryGroupUtil();
		}
		return assetHistoryGroupUtil;
	}
	
	/**This method is used to get AssetHistoryGroupBean
	 * @param assetHistoryGroupID
	 * @throws Exception
	 */
	public AssetHistoryGroupBean getTempBean(Long assetHistoryGroupID) throws Exception {
	    AssetHistoryGroupBean assetHistoryGroupBean = null;
	    // Returns null without any lookup when the ID fails isValidLong. A fetched object that is
	    // invalid or not an AssetHistoryGroupBean also ends as null, so callers need only a null
	    // check.
	    if (CommonUtil.isValidLong(assetHistoryGroupID)) {
	        EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject("asset_history_group", assetHistoryGroupID);
	        if (CommonUtil.isValidEntityBeanObject(entityBeanObject)
	         && entityBeanObject instanceof AssetHistoryGroupBean) {
	        	assetHistoryGroupBean = (AssetHistoryGroupBean) entityBeanObject;
	        }
	    }
	    return assetHistoryGroupBean;
	}
	
	
	/**This method is used to get existing group details.
	 * @param resourceID
	 * @param operationIdentifier
	 * @return
	 * @throws Exception
	 */
	public DataObject existingGroupDO(Long resourceID,String operationIdentifier) throws Exception {
																				
		// Only HISTORYID and OPERATION_IDENTIFIER are selected, which is all that
		// getExistingGroupID reads. Nothing here limits the result to one row, so callers use the
		// first matching row.
		SelectQuery  sql = new SelectQueryImpl(Table.getTable("AssetHistoryGroup"));
		sql.addSelectColumn(Column.getColumn("AssetHistoryGroup", "HISTORYID"));
		sql.addSelectColumn(Column.getColumn("AssetHistoryGroup", "OPERATION_IDENTIFIER"));
		Criteria criteria = new Criteria(Column.getColumn("AssetHistoryGroup", "OPERATION_IDENTIFIER"),operationIdentifier,QueryConstants.EQUAL);
				// Both conditions must hold: a group matches only when its operation identifier
				// and its resource ID are both equal to the arguments.
				criteria = criteria.and(new Criteria(Column.getColumn("AssetHistoryGroup", "RESOURCEID"), resourceID, QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
	}  

	/**
	 * This method is used to get existing group by Resource ID and Operation Identifier
	 * @param resourceID
	 * @param operationIdentifier
	 * @return
	 */
	public Long getExistingGroupID(Long resourceID, String operationIdentifier) {
	    try {
	        DataObject dataObject = existingGroupDO(resourceID, operationIdentifier);
	        // A DataObject with no AssetHistoryGroup table means no group matched. Returning early
	        // keeps getFirstRow from running on an empty result.
	        if (!dataObject.containsTable("AssetHistoryGroup")) {
	            return null;
	        }
	        Row assetHistoryGroupRow = dataObject.getFirstRow("AssetHistoryGroup");
	        Long assetHistoryGroupID = assetHistoryGroupRow.getLong("HISTORYID");
	        // A stored HISTORYID that fails isValidLong is reported as no group, the same as a
	        // missing row.
	        if(!CommonUtil.isValidLong(assetHistoryGroupID)) {
	        	return null;
	        }
	        return assetHistoryGroupID;
	    } catch (Exception e) {
	        // Checked failures are rethrown unchecked so that callers such as
	        // getHistoryGroupFromParentBean need no throws clause. The original exception's text
	        // is kept in the message.
	        throw new RuntimeException("Exception during getting AssetHistoryGroup:GROUPID" + e);
	    }
	}
    
	/**This method is used to get history group row
	 * @param assetHistoryRow
	 * @param operationIdentifier
	 * @return
	 */
	public Row getExistingGroupRow(Row assetHistoryRow ,String operationIdentifier) {
	    try {
	    	// The resource ID comes from the given history row's RESOURCEID column. The whole
	    	// first group row is returned, not just its ID.
	    	Long resourceID = assetHistoryRow.getLong("RESOURCEID");
	    	DataObject dataObject=existingGroupDO(resourceID,operationIdentifier);
	        if (!dataObject.containsTable("AssetHistoryGroup")) {
	            return null;
	        }
	        return dataObject.getFirstRow("AssetHistoryGroup");
	    } catch (Exception e) {
	        throw new RuntimeException("Exception during getting AssetHistoryGroup Row" + e);
	    }
	}
	
	/**This method is used to get History Group DetailJSON
	 * @param apiRequest
	 * @param additionalinfo
	 * @return
	 */
	public JSONObject getAssetHistoryGroupDetail(APIRequest apiRequest, JSONObject additionalinfo){
    	APIRequest parentRequest = null;
    	JSONObject assetHistoryGroupDetails = new JSONObject();
    	// For a sub-request, every fill call reads from the parent request. The SOURCE lookup
    	// instead receives apiRequest itself, so it can see the sub-request.
    	parentRequest = apiRequest.isSubRequest() ? ((APIRequest.SubApiRequest)apiRequest).getParentRequest() : apiRequest;
    	AssetHistoryUtil assetHistoryUtil = AssetHistoryUtil.getInstance();
    	if(CommonUtil.isValid(parentRequest)){
        	assetHistoryGroupDetails.put("STATUS", assetHistoryUtil.fillOperationStatus(parentRequest));
        	assetHistoryGroupDetails.put("ASSET_IDENTIFIER", assetHistoryUtil.fillAssetIdentifier(parentRequest));
        	assetHistoryGroupDetails.put("OPERATION_IDENTIFIER", assetHistoryUtil.fillOperationIdentifier(parentRequest));
        	assetHistoryGroupDetails.put("TRIGGERED_BY", assetHistoryUtil.fillOperationTriggeredBy(parentRequest));
        	assetHistoryGroupDetails.put("SOURCE", AssetOperationSourceEntityUtil.getInstance().getId(apiRequest));
        	assetHistoryGroupDetails.put("DATASOURCE_INFO_ID", assetHistoryUtil.fillOperationDataSourceInfo(parentRequest));
        	assetHistoryGroupDetails.put("OPERATION_CODE", assetHistoryUtil.fillOperationCode(parentRequest));
        	// ENTITY_ID is the sub-module ID only when the parent entity is dynamic. Otherwise it
        	// is null, and org.json's put with a null value removes the key instead of storing it.
        	Long moduleID = parentRequest.entity.isDynamicEntity() ? ((DynamicEntity)(Object)parentRequest.entity).getSubModuleId() : null;
        	assetHistoryGroupDetails.put("ENTITY_ID", moduleID);
        }
    	// Entries from additionalinfo override computed keys of the same name, but only when the
    	// value passes isValidObject. For example, {"STATUS": 5} replaces STATUS, while a STATUS
    	// value that fails that check leaves the computed one in place.
    	if(CommonUtil.isValidJSONObject(additionalinfo)){
            Iterator<?> additionalValues = additionalinfo.keySet().iterator();
			while (additionalValues.hasNext()) {
				String key = (String) additionalValues.next();
				Object value = additionalinfo.opt(key);
				if (CommonUtil.isValidObject(value)) {
					assetHistoryGroupDetails.put(key, value);
				}
			}
		}
		return assetHistoryGroupDetails;
    }
  
    private void setBasicDetails(APIRequest apiRequest, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        // The group's resource is the request's parent ID, and the operation time is the current
        // epoch milliseconds. The owner is the logged-in user. ENTITY_ID is written only for a
        // dynamic parent entity with a valid sub-module ID.
        Long entityID = CommonAPIRequestUtil.getParentID(apiRequest);
        assetHistoryGroupDO.setResourceId(entityID, row);
        assetHistoryGroupDO.setOperationTime(System.currentTimeMillis(), row);
        Entity parentEntity = CommonAPIRequestUtil.getParentEntity(CommonAPIRequestUtil.getNavigationInfo(apiRequest));
        Long parentEntityID = parentEntity.isDynamicEntity()?  ((DynamicEntity)(Object)parentEntity).getSubModuleId() : null;
        if(CommonUtil.isValidLong(parentEntityID)){
        	assetHistoryGroupDO.setEntityID(parentEntityID,row);
        }
        Long userId = APIContext.getLoggedInUserId();
        assetHistoryGroupDO.setOperationOwner(userId, row);
    }
    
    private void setHistoryDescription(AllAssetBean allAssetBean, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        // This setter and the ones that follow share one pattern: fetch a value from the bean with
        // a null argument, and write the column only when the value is valid. A missing value
        // leaves its column unset on the new row.
        String historyDescription = allAssetBean.fetchHistoryDescription(null);
        if (CommonUtil.isValidString(historyDescription)) {
            assetHistoryGroupDO.setDescription(historyDescription, row);
        }
    }

    private void setOperationStatus(AllAssetBean allAssetBean, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        // The COMPLETE status bean is loaded first and passed to fetchOperationStatus, where the
        // other fetch calls pass null. A failed load is rethrown unchecked with the original as
        // its cause.
        Long completeID = AssetOperationStatusEntityUtil.getInstance().getID("COMPLETE");
        AssetOperationStatusBean successStatusBean;
        try {
            successStatusBean = (AssetOperationStatusBean) EntityBeanUtil.getTempObject("asset_operation_status", completeID);
        } catch (Exception e) {
            throw new RuntimeException("Exception during getting success Operation Status Bean", e);
        }
        AssetOperationStatusBean statusObject = allAssetBean.fetchOperationStatus(successStatusBean);
        // The status is written only when the bean returned by fetchOperationStatus is valid and
        // carries a valid ID.
        if (CommonUtil.isValidEntityBeanObject(statusObject)) {
            Long id = statusObject.getId();
            if (CommonUtil.isValidLong(id)) {
                assetHistoryGroupDO.setStatus(id, row);
            }
        }
    }

    private void setOperationTriggeredBy(AllAssetBean allAssetBean, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        AssetOperationTriggerBean triggeredByObject = allAssetBean.fetchOperationTriggeredBy(null);
        if (CommonUtil.isValidEntityBeanObject(triggeredByObject)) {
            Long id = triggeredByObject.getId();
            if (CommonUtil.isValidLong(id)) {
                assetHistoryGroupDO.setTriggeredBy(id, row);
            }
        }
    }

    private void setOperationCode(AllAssetBean allAssetBean, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        AssetOperationCodeBean operationCodeObject = allAssetBean.fetchOperationStatusCode(null);
        if (CommonUtil.isValidEntityBeanObject(operationCodeObject)) {
            Long id = operationCodeObject.getId();
            if (CommonUtil.isValidLong(id)) {
                assetHistoryGroupDO.setOperationCode(id, row);
            }
        }
    }

    private void setIdentifiers(AllAssetBean allAssetBean, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        // The asset identifier and the operation identifier are checked and written independently,
        // so either one can be set without the other.
        String assetIdentifier = allAssetBean.fetchAssetIdentifier(null);
        if (CommonUtil.isValidString(assetIdentifier)) {
            assetHistoryGroupDO.setAssetIdentifier(assetIdentifier, row);
        }

        String operationIdentifier = allAssetBean.fetchOperationIdentifier(null);
        if (CommonUtil.isValidString(operationIdentifier)) {
            assetHistoryGroupDO.setOperationIdentifier(operationIdentifier, row);
        }
    }

    private void setOperationSource(APIRequest apiRequest, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        // Unlike the bean-based setters, source and operation are written without a validity
        // check. The operation text comes from getOperationForSub, which returns "add" or "edit".
        Long operationSourceId = AssetOperationSourceEntityUtil.getInstance().getId(apiRequest);
        assetHistoryGroupDO.setSource(operationSourceId, row);
        assetHistoryGroupDO.setOperation(getOperationForSub(apiRequest), row);
    }

    private void setDataSourceInfo(AllAssetBean allAssetBean, Row row, AssetHistoryGroupDO assetHistoryGroupDO) {
        AssetOperationDataSourceInfoBean dataSourceInfoObject = allAssetBean.fetchDataSourceInfo(null);
        if (CommonUtil.isValidEntityBeanObject(dataSourceInfoObject)) {
            Long id = dataSourceInfoObject.getId();
            if (CommonUtil.isValidLong(id)) {
                assetHistoryGroupDO.setDataSourceInfo(id, row);
            }
        }
    }

    /**
     * A row is built only when the navigation parent bean is an AllAssetBean. For any other parent
     * bean, including null, this returns null and the public addRow stores nothing.
     */
    private Row addRow(APIRequest apiRequest) {
    	Row assetHistoryGroupRow = null;
    	EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
    	if (parentBean instanceof AllAssetBean) {
    		AllAssetBean allAssetBean = (AllAssetBean) parentBean;
    		// The new AssetHistoryGroup row is filled column by column by the setters below, all
    		// sharing the same AssetHistoryGroupDO helper and row.
    		assetHistoryGroupRow = new Row("AssetHistoryGroup");
        	AssetHistoryGroupDO assetHistoryGroupDO = AssetHistoryGroupDO.getInstance();
            setBasicDetails(apiRequest, assetHistoryGroupRow, assetHistoryGroupDO);
            setHistoryDescription(allAssetBean, assetHistoryGroupRow, assetHistoryGroupDO);
            setOperationStatus(allAssetBean, assetHistoryGroupRow, assetHistoryGroupDO);
            setIdentifiers(allAssetBean, assetHistoryGroupRow, assetHistoryGroupDO);
            setOperationTriggeredBy(allAssetBean, assetHistoryGroupRow, assetHistoryGroupDO);
            setOperationCode(allAssetBean, assetHistoryGroupRow, assetHistoryGroupDO);
            setOperationSource(apiRequest, assetHistoryGroupRow, assetHistoryGroupDO);
            setDataSourceInfo(allAssetBean, assetHistoryGroupRow, assetHistoryGroupDO);
		}
    	return assetHistoryGroupRow;
    }
    
	/**
	 * Returns "add" only for a sub-request whose parent request's operation is ADD. A top-level
	 * request, or a sub-request under any other parent operation, gives "edit".
	 */
	public String getOperationForSub(APIRequest apiRequest){
        if(apiRequest.isSubRequest()){
        	EntityOperation parentOperation = ((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation;
        	if(EntityOperation.ADD.equals(parentOperation)){
        		return "add";
        	}
        }
        return "edit";
    }
	
	private AssetHistoryGroupBean checkParentRequest(APIRequest apiRequest) {
	    // Looks at the parent request's current bean. When there is no parent request, or that
	    // bean is not an AssetBean, the result is null.
	    APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
	    if (parentRequest != null) {
	        EntityBeanObject currentBean = AssetAPIRequestUtil.getCurrentBeanObject(parentRequest);
	        if (currentBean instanceof AssetBean) {
	            return ((AllAssetBean) currentBean).fetchHistoryGroup(null);
	        }
	    }
	    return null;
	}
	
	/**
	 * Checks two places in order. The parent request's current bean is used only if it has a valid
	 * ID and hasHistoryGroup is true. Next, the navigation parent bean is used on a valid ID
	 * alone, without the hasHistoryGroup check.
	 */
	private AssetHistoryGroupBean checkParentBean(APIRequest apiRequest) {
		EntityBeanObject parentBean=null;
		APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
		parentBean = AssetAPIRequestUtil.getCurrentBeanObject(parentRequest);
		if(parentBean instanceof AssetBean) {
			AssetBean assetBean = (AssetBean) parentBean;
			// Boolean.TRUE.equals makes a null result from isValid count as false rather than
			// throwing on unboxing.
			if(Boolean.TRUE.equals(CommonUtil.isValid(assetBean.getId())) &&assetBean.hasHistoryGroup()) {
				return assetBean.fetchHistoryGroup(null);
			}
		}
		parentBean = CommonAPIRequestUtil.getParentBean(apiRequest);
		if(parentBean instanceof AssetBean) {
			AssetBean assetBean = (AssetBean) parentBean;
			if(Boolean.TRUE.equals(CommonUtil.isValid(assetBean.getId()))) {
				return assetBean.fetchHistoryGroup(null);
			}
		}
		return null;
	}
	
    private AssetHistoryGroupBean checkInputArray(InputData inputData) {
        // Returns the first bean in the input array whose history group is valid, and later beans
        // are not examined. An array that fails isValidArray gives null.
        EntityBeanObject[] beanArray = inputData.getBeanObjectArrayInInput();
        if (CommonUtil.isValidArray(beanArray)) {
            for (EntityBeanObject bean : beanArray) {
                AssetHistoryGroupBean assetHistoryGroupBean = checkEntityBeanObjectForGroup(bean);
                if (CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)) {
                    return assetHistoryGroupBean;
                }
            }
        }
        return null;
    }
    
    private AssetHistoryGroupBean checkEntityBeanObjectForGroup(EntityBeanObject entityBeanObject) {
        // AssetSubBean is tested before AssetBean. Any other type, or null, yields null, since
        // instanceof is false for null.
        if (entityBeanObject instanceof AssetSubBean) {
            return ((AssetSubBean) entityBeanObject).fetchHistoryGroup(null);
        } else if (entityBeanObject instanceof AssetBean) {
            return ((AssetBean) entityBeanObject).fetchHistoryGroup(null);
        }
        return null;
    }
    
    public Boolean isSubFormHistoryGroupAdded(APIRequest apiRequest) {
        // True exactly when getGroupID resolves a valid ID.
        if (CommonUtil.isValidLong(getGroupID(apiRequest))) {
        	return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
	
    public Long getGroupID(APIRequest apiRequest) {
        // The lookup order is: the sub-request's current bean, then the input bean or beans, then
        // checkParentBean as the fallback. The first valid group found supplies the ID, and null
        // is returned when none is found.
        Long groupID = null;
        InputData inputData = apiRequest.inputData;
        AssetHistoryGroupBean assetHistoryGroupBean = null;
        if (apiRequest.isSubRequest()) {
            EntityBeanObject entityBeanObject=inputData.getCurrentBeanObject();
            assetHistoryGroupBean = checkEntityBeanObjectForGroup(entityBeanObject);
        }
        if (!CommonUtil.isValid(assetHistoryGroupBean) && inputData != null) {
                Entity assetEntity = Entity.getByName("base_asset_template");
                Entity currentEntity = apiRequest.entity;
                // Input beans are skipped only when the current entity is both dynamic and a
                // descendant of base_asset_template. Such an entity goes straight to the
                // parent-bean fallback.
                if (!AssetAPIRequestUtil.isDynamicEntity(currentEntity) || !currentEntity.isDescendantOf(assetEntity)) {
                    // A bulk operation scans the whole input bean array and keeps the first group
                    // found. Otherwise only the single input bean is checked.
                    if (apiRequest.isBulkOperation()) {
                    	assetHistoryGroupBean = checkInputArray(inputData);
                    } else {
                        EntityBeanObject entityBeanObject = inputData.getBeanObjectInInput();
                        assetHistoryGroupBean = checkEntityBeanObjectForGroup(entityBeanObject);
                    }
                }
            
        }
        if (!CommonUtil.isValid(assetHistoryGroupBean)) {
        	assetHistoryGroupBean = checkParentBean(apiRequest);
        }
        if (CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)) {
            groupID = assetHistoryGroupBean.getId();
        }
        return groupID;
    }
    
    /**This method is used to get groupID from QEvent
     * @param event
     * @return
     */
    public Long getGroupID(QEvent event) {
        // Delegates to getGroupBean and returns null when no valid group bean is found.
        AssetHistoryGroupBean assetHistoryGroupBean =getGroupBean(event);
        Long groupID = null;
        if (CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)) {
            groupID = assetHistoryGroupBean.getId();
        }
        return groupID;
    }
	
    /**This method is used to get AssetHistoryGroupBean from QEvent
	 * @param event
	 * @return
	 */
	public AssetHistoryGroupBean getGroupBean(QEvent event){
	    AssetHistoryGroupBean assetHistoryGroupBean = null;
	    EntityBeanObject currentBean = event.getBean();
	    EntityBeanObject oldBean = event.getOldBean();
	    // The event's current bean is preferred. The old bean is consulted only when the current
	    // bean is not an AssetBean, for example when it is null.
	    if (currentBean instanceof AssetBean) {
	    	assetHistoryGroupBean = checkEntityBeanObjectForGroup(currentBean);
	    } else if (oldBean instanceof AssetBean) {
	    	assetHistoryGroupBean = checkEntityBeanObjectForGroup(oldBean);
	    }
	    return assetHistoryGroupBean;
	}
	
	/**This method is used to get AssetHistoryGroupBean from Parent Request
	 * @param apiRequest
	 * @return
	 */
	public AssetHistoryGroupBean getHistoryGroupFromParentRequest(APIRequest apiRequest) {
	    // Returns null when there is no parent request or its current bean is not an AssetBean.
	    // Otherwise it returns whatever fetchHistoryGroup yields, which may itself be null.
	    APIRequest parentRequest = CommonAPIRequestUtil.getParentAPIRequest(apiRequest);
	    if (parentRequest != null) {
	        EntityBeanObject parentBeanObject = CommonAPIRequestUtil.getCurrentBeanObject(parentRequest);
	        if (parentBeanObject instanceof AssetBean) {
	            return ((AssetBean) parentBeanObject).fetchHistoryGroup(null);
	        }
	    }
	    return null;
	}
	
	/**This method is used to get AssetHistoryGroupBean from Parent Bean
	 * @param apiRequest
	 * @return
	 */
	public AssetHistoryGroupBean getHistoryGroupFromParentBean(APIRequest apiRequest) {
	    EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
	    Long parentResourceID = apiRequest.navigationInfo.getParentId();
	    // A group already attached to the parent AssetBean is used directly. Without one, the
	    // group is looked up in the database by the navigation parent ID and the bean's operation
	    // identifier.
	    if (parentBean instanceof AssetBean && Boolean.TRUE.equals(((AssetBean) parentBean).hasHistoryGroup())) {
	        return ((AssetBean) parentBean).fetchHistoryGroup(null);
	    } else if (parentBean instanceof AssetBean) {
	        AssetBean assetBean = (AssetBean) parentBean;
	        String operationIdentifier = assetBean.fetchOperationIdentifier(null);

	        // No database query is made without a valid operation identifier. A missing stored
	        // group also leads to null rather than an error.
	        if (CommonUtil.isValidString(operationIdentifier)) {
	            Long historyGroupId = getExistingGroupID(parentResourceID, operationIdentifier);
	            if (CommonUtil.isValidLong(historyGroupId)) {
	                try {
	                    return getTempBean(historyGroupId);
	                } catch (Exception e) {
	                    throw new RuntimeException("Exception while getting AssetHistoryGroupBean" + e);
	                }
	            }
	        }
	    }
	    return null;
	}
	
	/**This method is used to set Historygroup in NavigationInfo
	 * @param apiRequest
	 * @param assetHistoryGroupBean
	 */
	public void setHistoryGroupInNavigationInfo(APIRequest apiRequest,AssetHistoryGroupBean assetHistoryGroupBean) {
		// Does nothing for a null or invalid group, or when the navigation parent bean is not an
		// AssetBean. Otherwise the group is attached to that parent bean through setHistoryGroup.
		if (assetHistoryGroupBean instanceof AssetHistoryGroupBean 
				&& CommonUtil.isValidEntityBeanObject(assetHistoryGroupBean)) {
			EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
			if (parentBean instanceof AssetBean) {
				((AssetBean) parentBean).setHistoryGroup(assetHistoryGroupBean);
			}
		}
	}
	
    /**This method is used to add Historygroup row in DataObject
     * @param dataObject
     * @param apiRequest
     * @return
     * @throws Exception
     */
    public AssetHistoryGroupBean addRow(DataObject dataObject, APIRequest apiRequest) throws Exception {
        // Builds the row through the private overload with the same name. A null row means the
        // parent was not an AllAssetBean, and then nothing is added and null is returned.
        Row assetHistoryGroupRow = getInstance().addRow(apiRequest);
        if (assetHistoryGroupRow != null) {
            dataObject.addRow(assetHistoryGroupRow);
            DataAccessUtil.getInstance().add(dataObject);
            // HISTORYID is read back from the row after DataAccessUtil.add and used to reload the
            // group as a temp bean. An invalid ID gives null, even though the row was already
            // added to the DataObject.
            Long historyGroupId = assetHistoryGroupRow.getLong("HISTORYID");
            if (CommonUtil.isValidLong(historyGroupId)) {
                return getTempBean(historyGroupId);
            }
        }
        return null;
    }
	
}
