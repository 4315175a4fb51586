/*
 * Customizes the generic API handler for departments by overriding hooks of PartialDataHandler
 * that the base request pipeline calls. Adds, deletes and attachment deletions are gated by role,
 * the MDHThreadLocal flags and site restriction, and department lists and lookups are narrowed to
 * the user's sites. A delete either proceeds or is refused with code 4005 after flagging the
 * request as moved to an inactive state. The "pending_associations" operation reports assets and
 * user criteria tied to departments and bulk-moves owned assets to another department or asset
 * state. Metadata, history and queries are adjusted so fields, role-association entries and the
 * optional EntityInstanceAssociation join show only where the MDH setup, ESM directory and
 * CMDBModule settings allow.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentAPIUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are bound to the Entity given to the constructor, which the inherited methods use as
 * the field `entity` referenced in the query builders below.
 */
public class DepartmentEntityHandler extends PartialDataHandler{
    public DepartmentEntityHandler(Entity ent){
        super(ent);
    }

   @Override
   public void handleAPICall(APIRequest request) throws Exception {
        // In an MDH setup, adds and deletes are refused with 4002 before the parent handler runs,
        // unless the call is an "upload", the user holds SDOrgAdmin, or the thread is marked as a
        // scheduled run.
        if(MDHSettings.getInstance().isMDHSetup()){	
            // Only the presence of the "isSchedule" key matters; any non-null value counts as
            // scheduled.
            Boolean isScheduled = (MDHThreadLocal.getAdditionalInfo("isSchedule") != null) ? true : false;
            if ((request.operation == EntityOperation.ADD || request.operation == EntityOperation.DELETE) &&(!"upload".equalsIgnoreCase(request.convenienceOperationName)) && (!request.isUserInRole("SDOrgAdmin")) && !isScheduled) {
                throw new SDPAPIException("department.crud.inside.auth", 4002);
            }
        }
        super.handleAPICall(request);
    }

    @Override
    public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest)throws Exception{
        // The parent decides first; every check below runs only when the parent allowed the call.
        // Each one either throws or replaces the result, so it can narrow access but never grant
        // it.
        boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
        if(isAuthorized && DepartmentDOUtil.getInstance().isSiteRestrictedAccess() && eob != null) {
			// The site check reads the original operation from AuthInfo, while the later checks
			// read apiRequest.operation.
			EntityOperation oper=info.originalEntityOperation;
			if((oper == EntityOperation.GET || oper == EntityOperation.UPDATE || oper == EntityOperation.DELETE) && eob.getId()!=null){
				// Returns directly, so for GET, UPDATE and DELETE with an id under site-restricted
				// access, the attachment and user-association checks further down do not run.
				return DepartmentDOUtil.getInstance().isUserAllowedToViewDepartment(apiRequest.userId, eob.getId());
			}
        }
        // In an MDH setup, attachment deletes are tied to where the attachment lives. The row must
        // exist. A row without HELPDESKID can only be deleted from the ESM directory, and a row
        // with one only from outside it. So null with no ESM directory throws the "inside" error,
        // and non-null inside the ESM directory throws the "esm" error.
        if(isAuthorized && apiRequest.operation == EntityOperation.DELETE && apiRequest.entity != null && "attachment".equalsIgnoreCase(apiRequest.entity.getName()) && MDHSettings.getInstance().isMDHSetup()){
			Long attachmentId = apiRequest.entityId;
			DataObject attachmentDO = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));		
			if(attachmentDO==null || !attachmentDO.containsTable("SDeskAttachment")) {
				throw new SDPAPIException("department.attachment.delete.across",4002);
			}
			Row row = attachmentDO.getRow("SDeskAttachment");
			Long helpdeskId = row.getLong("HELPDESKID");
			if(helpdeskId == null && !MDHThreadLocal.isESMDirectory()) {
				throw new SDPAPIException("department.attachment.delete.inside",4002);
			}
			if(helpdeskId != null && MDHThreadLocal.isESMDirectory()) {
				throw new SDPAPIException("department.attachment.delete.esm",4002);
			}
		}
		// A department that still has users associated cannot be deleted; the 4001 is raised at
		// authorization time, before handleDelete is reached.
		if (isAuthorized && EntityOperation.DELETE==apiRequest.operation &&  apiRequest.entity != null && "department".equalsIgnoreCase(apiRequest.entity.getName())) {
			Long deptId = eob.getId();
			if (DepartmentDOUtil.getInstance().isDepartmentAssociatedForUsers(deptId)) {
				throw new SDPAPIException("department.delete.user.association",4001);
			}
		}
        return isAuthorized;
    }
    
    @Override
	protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// For role-association child records, the history name is the mapped user's id as text,
		// read from the DeptRoleToUserMapping row.
		if (entity.getName().equalsIgnoreCase("department_role_associations")) {
			Long userID = dataObject.getRow("DeptRoleToUserMapping").getLong("USERID");
			return userID.toString();
		}
		return super.getNameFieldValueForEntity(entity, dataObject, historyDiffValues);
  }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // A null site criteria leaves the query untouched. Otherwise it is ANDed onto any existing
        // criteria, so scoping only narrows filters already set.
        Criteria siteCriteria = DepartmentDOUtil.getInstance().getSiteCriteria("DepartmentDefinition", "SITEID");
        if (siteCriteria != null) {
            Criteria origCriteria = query.getCriteria();
            if(origCriteria != null){
                origCriteria = origCriteria.and(siteCriteria);
            } else {
                origCriteria = siteCriteria;
            }
            query.setCriteria(origCriteria);
        }
    }

    @Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Both branches either refuse the delete or run the same two steps. The owner-history
		// update is called before the parent delete, so it runs while the department record still
		// exists.
		Long deptid=entityJSON.getId();
		if(MDHSettings.getInstance().isMDHSetup()) {
			// In an MDH setup the blocker is portal usage: any id under "usedPortals" stops the
			// delete.
			HashMap<String,ArrayList> portalUsageStatusMap = DepartmentDOUtil.getInstance().getPortalUsageStatusMap(deptid);
			ArrayList<Long> usedPortalIdsList = portalUsageStatusMap.get("usedPortals");
			if(usedPortalIdsList.size()!=0){
				// The transient values are set before throwing, so whoever handles the 4005 can
				// read from the request that the department went inactive and which portals used
				// it.
				apiRequest.setTransientValue("MovedToInactiveState",true);
				apiRequest.setTransientValue("UsedPortalIdsList",usedPortalIdsList);
				throw new SDPAPIException("department.delete.esm.inactive",4005);
			}
			else {
				DepartmentApiUtil.getInstance().updateResourceOwnerHistoryDeptName(deptid);	
				super.handleDelete(entityDO,apiRequest,entityJSON);
			}
        }
        else{
			// Outside an MDH setup, associations with delete-restricted entities decide instead,
			// and no portal list is recorded.
			Boolean isAssociated = DepartmentDOUtil.getInstance().checkAssociationOnDelRestrictEntities(deptid);
			if(isAssociated){
				apiRequest.setTransientValue("MovedToInactiveState",true);
				throw new SDPAPIException("department.delete.esm.inactive",4005);
			}
			else {
				DepartmentApiUtil.getInstance().updateResourceOwnerHistoryDeptName(deptid);				
				super.handleDelete(entityDO,apiRequest,entityJSON);
			}
		}
	}
    
    /**
     * Builds the allowed-values criteria for department references. Site admins and users with
     * restricted access only see departments whose SITEID is among their associated and referenced
     * sites. Holders of the "Resources not in any site" role also see departments with no site.
     * For example, sites [3, null, 7] give SITEID IN (3,7), plus OR SITEID = null with that role.
     * Everyone else adds nothing.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId,JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
    	Criteria finalCriteria = null;
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
    		ArrayList<Long> siteIDs = TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSites(APIContext.getLoggedInUserId());
    		// ArrayList.remove(Object) drops only the first null, keeping it out of the IN list.
    		// Site-less departments are admitted only through the separate null criterion below.
    		siteIDs.remove(null);
    		Criteria cri1 = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteIDs.toArray(), QueryConstants.IN);
    		if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
    			cri1 = cri1.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), null, QueryConstants.EQUAL));
    		}
    		finalCriteria = cri1;
    	}
    	// When no criteria came in, the site criteria is returned as is, which may be null.
    	// Otherwise it is ANDed on only if one was built.
    	if(toReturn == null) {
    		toReturn = finalCriteria;
    	}else { 
    		if(finalCriteria!=null) {
			toReturn=toReturn.and(finalCriteria); 
    		}
    	}
    	return toReturn;
    }
    @Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try{
            // For GET, the response has two keys: "associated_assets" from ResourceOwner.DEPTID
            // and "user_criteria" from UserCriteriaDepartmentValues.VALUEID.
            if("pending_associations".equals(operationName)){
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);			     
                if(operation == EntityOperation.GET){
                    JSONObject response = new JSONObject();
                    response.put("associated_assets", DepartmentDOUtil.getInstance().checkForAssociatedEntriesInTable("ResourceOwner", "DEPTID", apiRequest));
                    response.put("user_criteria", DepartmentDOUtil.getInstance().checkForAssociatedEntriesInTable("UserCriteriaDepartmentValues", "VALUEID", apiRequest));
                    er.setData(response);
                }else if(operation == EntityOperation.UPDATE){
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    EntityMessages em = new EntityMessages();
                    // The request ids are the departments whose assets are moved. optLong yields 0
                    // for a missing key, so 0 means "not given".
                    Long[] inactiveDepts = apiRequest.inputData.getEntityIDs();
                    Long moveToState = inputJSON.optLong("state_id");
                    Long moveToDept = inputJSON.optLong("department_id");
                    Boolean changeAssetSite = inputJSON.optBoolean("change_asset_site");
                    try{
                        Long deptId = null;
                        Long stateId = null;
                        // state_id wins. department_id is looked at only when no positive state_id
                        // is sent, so {state_id:5, department_id:9} validates state 5 and ignores
                        // department 9.
                        if(moveToState>0){
                            JSONObject stateBean = SDPAPIUtil.getJSONObjectForEntity("asset_state", moveToState, EntityOperation.GET, null, null, true, null);
                            // The target state must exist and must not require an owner, since the
                            // moved assets lose their department ownership here.
                            if(stateBean==null){
                                em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.invalidstate");
                            }else if(stateBean.optBoolean("is_ownership_mandatory")){
                                em.addLocalizedMesasge(MessageType.FAILED, "sdp.inventory.listview.modifystate.ownermandatory");
                            }else{
                                stateId = moveToState;
                            }
                        }else if(moveToDept>0){
                            // Assets cannot be moved into a department that is itself inactive.
                            if(DepartmentAPIUtil.getInstance().isInActiveDepartment(moveToDept)){
                                em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.invaliddept");
                            }else{
                                deptId = moveToDept;
                            }
                        }
                        // If validation failed, no assets are touched and the response carries
                        // only the failure message.
                        if(deptId != null || stateId != null){
                            JSONObject inputData = DepartmentAPIUtil.getInstance().getInputDataForPendingAssociations(deptId, stateId, changeAssetSite);
                            // Each department is handled on its own. A failed bulk update adds a
                            // FAILED message naming that department and moves on to the next, so
                            // one bad department does not stop the rest.
                            for(int i=0; i<inactiveDepts.length; i++){
                                Long inactiveDept = inactiveDepts[i];
                                String[] params = new String[]{ServiceDeskUtil.getInstance().getDepartmentName(inactiveDept)};
                                SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceOwner"));
                                sq.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
                                sq.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
                                sq.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), inactiveDept, QueryConstants.EQUAL));
                                DataObject dobj = DataAccessUtil.getInstance().get(sq);
                                Iterator itr = dobj.getRows("ResourceOwner");
                                // The array is sized from the row count and filled in iteration
                                // order. A department with no owned assets yields an empty array,
                                // which is still passed to the bulk update.
                                Long[] resourceIds = new Long[dobj.size("ResourceOwner")];
                                int index = 0;
                                while(itr.hasNext()){
                                    Row row = (Row)itr.next();
                                    resourceIds[index] = row.getLong("RESOURCEID");
                                    index++;
                                }
                                try{
                                    HashMap transKeys = new HashMap();
                                    transKeys.put("from", "Department Pending Association");
                                    transKeys.put("comments", "This operation done during Department pending association ");
                                    SDPAPIUtil.invokeBulkUpdateAPI("asset_asset", resourceIds, null, inputData, apiRequest.userId, false, false, true, false, transKeys, false, false);
                                    em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.esm.dept.move.assets.success", params);
                                }catch(Exception e){
                                    e.printStackTrace();
                                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.error", params);
                                }
                            }
                        }
                    }catch(Exception e){
                        em.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.department.deletedepartment.failure.defaulterror");
                        e.printStackTrace();
                    }
                    er.addMessages(em);
                }
                return new APIResult(er); 
            }else if("upload".equalsIgnoreCase(operationName)){
                // The "user_add" thread-local marker is set only while the parent handles the
                // upload, and removed after it returns.
                MDHThreadLocal.setAdditionalInfo("user_add", "true");
                APIResult toReturn = super.handleOperation(apiRequest);
                MDHThreadLocal.removeAdditionalInfo("user_add");
                return toReturn;
            }
            else{
                return super.handleOperation(apiRequest);
            }
        }catch(Exception e){
            if(e instanceof SDPAPIException){
                throw e;
            }else{
                throw new SDPAPIException(4004);
            }
        }
    }
    
    @Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String oper) {
		// In an MDH setup, a user without SDOrgAdmin who edits may not change the core fields
		// listed here. The same applies to every additional field defined globally, meaning
		// ColumnAliases rows for DepartmentAdditionalFields whose HELPDESKID is null. Fields
		// defined for a specific helpdesk stay editable.
		JSONArray nonEditableList=super.getNonEditableFields(eid, entityJSON, oper);
		Boolean isSDOrgAdmin = false;
			// If the role lookup fails, isSDOrgAdmin stays false, so the restriction applies.
			try {
				isSDOrgAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
			} catch (Exception e) {
				e.printStackTrace();
			}
		if(oper.equals("edit") && MDHSettings.getInstance().isMDHSetup() && !isSDOrgAdmin) {
			nonEditableList.put("name");
			nonEditableList.put("department_head");
			nonEditableList.put("site");
			nonEditableList.put("description");	
			nonEditableList.put("deleted");
			nonEditableList.put("role_associations");	
			SelectQuery query=new SelectQueryImpl(Table.getTable("ColumnAliases"));
			Criteria c = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), null, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "DepartmentAdditionalFields", QueryConstants.EQUAL));
			query.setCriteria(c);
			query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			try {
				DataObject dob = DataAccessUtil.getInstance().get(query);
				if (dob != null && !dob.isEmpty() && dob.containsTable("ColumnAliases")) {
					Iterator itr = dob.getRows("ColumnAliases");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						nonEditableList.put(row.getString("API_NAME"));
					}
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		return nonEditableList;
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson,
			Row historyRowData) throws Exception {
		// The parent transforms the JSON in place first. Add and delete entries are returned
		// without further changes.
		super.transformHistoryJson(historyJson, historyRowData);

		String operationName = historyRowData.getString("OPERATION");
		if (operationName.equals("add") || operationName.equals("delete")) {
			return historyJson;
		}
		JSONArray diffJSONArray = historyJson.getJSONArray("diff");
		// Each branch below is chosen from the same operation name, so a whole history entry is
		// transformed the same way across all its diff items.
		for (int i = 0; i < diffJSONArray.length(); i++) {
			JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
			JSONObject field = unitJSONObject.getJSONObject("field");
			// Role association entries carry the role id as a suffix. For example,
			// "department_role_association_12" yields role id 12, for every entry of the diff.
			// The values are user ids, which are replaced by user names.
			if (operationName.startsWith("department_role_association_")) {
				String previous_value = unitJSONObject.optString("previous_value");
				String current_value = unitJSONObject.optString("current_value");
				if (!previous_value.equals("")) {
					unitJSONObject.put("previous_value", 
							SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value)).getString("name"));
				}
				if (!current_value.equals("")) {
					unitJSONObject.put("current_value", 
							SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value)).getString("name"));
				}
				String orgRoleIDString = operationName.substring(operationName.lastIndexOf("_") + 1);
				Long orgRoleID = Long.parseLong(orgRoleIDString);
				// The role name is looked up among live records first. If that returns nothing, it
				// is looked up among deleted records, and any error there is ignored. If still
				// nothing is found, the raw numeric role id is shown as the field name.
				JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
				if ((partialData == null || partialData.length() == 0)) {
					try {
						partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), orgRoleID);	// try whether it applies for delete operation
					}catch (Exception ex) {}
					
				}
				if (partialData != null && partialData.length() != 0) {
					Object orgRoleName = partialData.get("name");
					field.put("name", orgRoleName);
				} else {
					field.put("name", orgRoleID);
				}
				// Role-association, department-head and attachment entries are all presented as an
				// "edit" of the department.
				historyJson.put("operation", "edit");
			}
			else if (field.optString("name") != null && field.optString("name").equals("department_head")) {
				JSONObject previous_value = unitJSONObject.optJSONObject("previous_value");
				JSONObject current_value = unitJSONObject.optJSONObject("current_value");
				if (previous_value != null) {
					unitJSONObject.put("previous_value", previous_value.getString("name"));
				}
				if (current_value != null) {
					unitJSONObject.put("current_value", current_value.getString("name"));
				}
				historyJson.put("operation", "edit");
			}else if(operationName.equals("edit") && field.has("name")) {
				// The is_deleted field is shown under a localized label from the bundle for the
				// current user's locale.
				if(field.getString("name").equals("is_deleted")) {			
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));							
					field.put("name", bnd.getString("sdp.admin.listview.notfurtherusage"));
				}
			}
			else if (operationName.startsWith("attachment_")) { // e.g attachment_delete
				historyJson.put("operation", "edit");
			}
		}

		return historyJson;
	}

	@Override
	protected void addHistoryForChildOperation(Long parentId,Entity childEntity, String operation, String desc,EntityBeanObject childObj, DataObject childDO,Map<String, Long> entityIDMap) throws Exception {
		// Adding or removing a role association records no separate child history entry; every
		// other child operation goes to the parent.
		String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap);
		if(!childOprName.equals("department_role_association_add") && !childOprName.equals("department_role_association_delete")){
			super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
		}
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData indata, NavigationInfo navInfo) {
		// The checks run in order and the first decisive one wins. In the
		// "udf_refer_entity_fields" context, fields listed in DEPARTMENT_UDF_UNREQUIRED_FIELDS are
		// dropped. In the "reports" context, UDF holders are kept, while fields with no display
		// key, "deleted" and collections are dropped; anything else falls through to the checks
		// below.
		if (indata != null && indata.getContextParam() != null && indata.getContextParam().equals("udf_refer_entity_fields") && AssetConstants.DEPARTMENT_UDF_UNREQUIRED_FIELDS.contains(field.getName())) {
			return false;
		}
		if(indata != null && "reports".equals(indata.getContextParam())){	    	
			if(field.isUDFFieldHolder()){
				return true;
			}else{
				if(field.getDisplayKey() == null || "deleted".equals(field.getName())){
					return false;
				}else{
					if(field.isCollection()){
						return false;
					}
				}
			}
			
		}
	    // Outside the ESM directory, "deleted" is hidden in an MDH setup.
	    if(!MDHThreadLocal.isESMDirectory()) {
	    if("deleted".equals(field.getName()) && MDHSettings.getInstance().isMDHSetup()) {
			return false;
		}}
		// Collections are included here without consulting the CMDB check or the parent.
		if(field.isCollection()){
			return true;
		}
	    try {
			// Linked CMDB fields are hidden inside the ESM directory or when CMDBModule is off. If
			// that lookup fails, the error is printed and the parent decides.
			if ((MDHThreadLocal.isESMDirectory() || !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) && (field.getName().equals("linked_entity") || field.getName().equals("linked_instance"))) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.includeFieldInMetainfo(field,indata,navInfo);
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {  
		// For the site field, the string "-1" stands for "no site" and becomes null. For example,
		// EQUAL "-1" filters on SITEID null, and an IN array ["2","-1"] becomes ["2", null]. The
		// array is changed in place, so the caller's array changes too. A numeric -1 is not
		// matched.
		if (field.getName().equals("site")) {
			if(comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL) {
				if ("-1".equals(val)) {
					val = null;
				}
			} else if(val != null && val.getClass().isArray()) {
				for (int i = 0; i < ((Object[])val).length; i++) {
					if ("-1".equals(((Object[])val)[i])) {
						((Object[])val)[i] = null;
					}
				}
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}
	
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt, Long id, Field referringField, Object referEntData,Object currentValueInDB,  ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria finalCriteria = null;
		// Only for requests whose path starts with "/o365_users" and that refer to the site
		// entity: users with restricted access to Assets get the site-restricted criteria merged
		// in, while others get the base criteria as it is.
		if(apiRequest.reqPath != null && apiRequest.reqPath.startsWith("/o365_users") && referEnt.getName().equals("site")) {
			long userId = apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
			if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets",userId)) {
				finalCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "SiteDefinition", "SITEID");
			}
			return SDPAPIUtil.mergeCriteria(baseCrit, finalCriteria);
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	 
	@Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// In an MDH setup outside the ESM directory, only fields whose key matches an API_NAME of
		// this helpdesk's DepartmentAdditionalFields aliases stay editable. Every other top-level
		// field and every entry under department_udf_fields gets editable false. For example, with
		// aliases ["udf_a"], "name" becomes non-editable while "udf_a" is left as the parent set
		// it.
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		if(MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
				SelectQuery query=new SelectQueryImpl(Table.getTable("ColumnAliases"));
				Criteria c = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "DepartmentAdditionalFields", QueryConstants.EQUAL));
				query.setCriteria(c);
				query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				DataObject dObj = DataAccessUtil.getInstance().get(query);
				Iterator it = dObj.getRows("ColumnAliases");
				ArrayList<String> editableFields = new ArrayList<>();
				while(it.hasNext()) {
					Row row=(Row)it.next();
					editableFields.add(row.getString("API_NAME"));
				}
				JSONObject fieldsJSON = toReturn.optJSONObject("fields");
				for(Iterator<String> keys = fieldsJSON.keys(); keys.hasNext();) {
					String key = keys.next();
					JSONObject fieldJSON = fieldsJSON.optJSONObject(key);
					if(!editableFields.contains(key)) {
						fieldJSON.put("editable", false);
					}
					fieldsJSON.put(key, fieldJSON);
				}
				JSONObject ufFieldsJSON = fieldsJSON.optJSONObject("department_udf_fields").optJSONObject("fields");
				if(ufFieldsJSON!=null) {
					for(Iterator<String> ufKeys = ufFieldsJSON.keys(); ufKeys.hasNext();) {
						String key = ufKeys.next();
						JSONObject fieldJSON = ufFieldsJSON.optJSONObject(key);
						if(!editableFields.contains(key)) {
							fieldJSON.put("editable", false);
						}
						ufFieldsJSON.put(key, fieldJSON);
					}
					fieldsJSON.optJSONObject("department_udf_fields").put("fields",ufFieldsJSON);
				}
				toReturn.put("fields", fieldsJSON);
			}
		return toReturn;
	}
	
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// Fetches one department by its identifier field. Every table is left-joined, so a missing
		// optional row does not hide the department. EntityInstanceAssociation is taken out of the
		// generic table list and joined back, with its three columns, only when CMDBModule is on
		// outside the ESM directory.
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id,QueryConstants.EQUAL);
		SelectQuery query = null;
		List<String> allTables = new ArrayList<String>();
		allTables.addAll(entity.getAllTablesForGetOperation());
		allTables.removeIf(table->"EntityInstanceAssociation".equals(table));
		// One left-join flag is needed per table, and all of them are true.
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		query = QueryConstructor.get(allTables, isLeftJoins, crit);
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		
		for(Field udfField : fields) {
			// UDF holder tables are appended after the base query is built, since QueryConstructor
			// works only from the plain table list.
			UDFValueHandler.appendTableToQuery(query, udfField, true);
		}
		if(!MDHThreadLocal.isESMDirectory() && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "department", "DepartmentDefinition", "DEPTID");
			query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		}
		return query;
	}
	    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception{
    	List listViewTables = new ArrayList<>();
    	listViewTables.addAll(entity.getAllTablesForListView());
    	// The list view leaves out EntityInstanceAssociation here; applyEntityScope adds the join
    	// only when the request asks for the linked entity.
    	listViewTables.removeIf(table->"EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		
		return query;
	}
	 
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		try
		{
			// Outside the ESM directory with CMDBModule on, the association join and its columns
			// are added only when the list input asks for the linked entity. Any exception is
			// swallowed, leaving the query as the parent scoped it.
			if(!MDHThreadLocal.isESMDirectory()){
				if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
					Field idField = entity.getIdentifierField();
					APIRequest apiRequest = APIContext.getAPIRequest();
					// A request without input data passes a null ListInfo to the linked-entity
					// check.
					ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
					List<String> fieldsRequired = input != null && input.getRequiredFields() != null ? input.getRequiredFields() : new ArrayList<>();
					if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input)) {	
						CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(), idField.getTableName(),idField.getColumnName());
						query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
						query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
						query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		Criteria newCri = null;
		// The "pending_asset_associations" filter keeps deleted departments that still own at
		// least one resource. The left join yields one row per owned resource, so a department can
		// appear several times, which is why getTotalCount counts distinct keys for this filter.
		if (input != null && "pending_asset_associations".equals(input.getFilterName())) {
			sq.addJoin(new Join("DepartmentDefinition", "ResourceOwner", new String[] { "DEPTID" },new String[] { "DEPTID" }, Join.LEFT_JOIN));
			newCri = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), null, QueryConstants.NOT_EQUAL);
			newCri = newCri.and(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"), true, QueryConstants.EQUAL));
		}
		return SDPAPIUtil.mergeCriteria(cri, newCri);
	}
	
	@Override
	protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException {
		// For the "pending_asset_associations" filter, select and sort columns are stripped and
		// replaced by COUNT(DISTINCT pk), and the range is cleared so paging does not limit the
		// count. For example, a department owning 3 resources gives 3 joined rows but counts as 1.
		// A failure is logged and reported as 4004.
		if (!"pending_asset_associations".equalsIgnoreCase(DepartmentApiUtil.getInstance().getFilterNameFromAPIRequest())) {
			return super.getTotalCount(sq, pkcol);
		}
		List<Column> cols = sq.getSelectColumns();
		for (Column column : cols) {
			sq.removeSelectColumn(column);
		}
		List<SortColumn> sortCols = sq.getSortColumns();
		for (SortColumn sortCol : sortCols) {
			sq.removeSortColumn(sortCol);
		}
		sq.addSelectColumn(pkcol.distinct().count());
		sq.setRange(null);
		try {
			return DButilities.getInstance().executeAndGetCountFromDB(sq,1);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		throw new SDPAPIException(4004);
	}
	
	
	/**
	 * Always returns true, so departments take whichever UDF path the base handler selects when
	 * this flag is set.
	 */
	protected boolean isNewUDFFlow() {
		return true;
	} 
	
}
