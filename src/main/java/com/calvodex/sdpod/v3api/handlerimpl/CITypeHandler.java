/*
 * Adapts the generic ModuleHandler behaviour to CI type records in the CMDB category. Listings and
 * allowed-value lookups both leave out the ci_status definition. Parent-field choices are also
 * limited by child level on non-GET requests. History is narrowed to relationship and add
 * operations and then reshaped for display, with updated_time diffs dropped before rows are
 * written. Deleting a CI type is refused for the cmdb root or when any CI of that type or its
 * child types exists. Two convenience operations, new_form and max_child_level, are answered here,
 * and the license check can be bypassed through settings or a thread-local flag.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CIType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeHandler extends ModuleHandler {

    public CITypeHandler(Entity entity) {
        super(entity);
    }

    /**
     * Delegates scoping to the CMDB utility, so every select query built for this handler gets the
     * CI type scope rule added before it runs.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        CMDBApiUtil.getInstance().applyScopeRuleForCIType(query, apiRequest);
    }

	/**
	 * For ci type relationship records the name is taken from the "name" entry of the history diff,
	 * falling back to the common ModuleHandler logic. For ci sync rule records a fixed name is returned.
	 * All other records use the common ModuleHandler logic.
	 *  
	 * @throws Exception
	 */
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		if ("ci_type_relationship".equals(entityObj.getName())) {
			for (FieldDiff diff : historyDiffValues) {
				if("name".equals(diff.getFieldOrColName())) {
					// The first diff whose field is "name" wins, and its new value becomes the
					// history record's name; later "name" diffs are ignored.
					return diff.getNewValue().toString();
				}
			}
			return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
		} else if("ci_sync_rule".equals(entityObj.getName())){
			return "ci_sync_rule";
		}
		else {
			return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
		}
	}

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {

        // The parent's filter is kept and ANDed with an exclusion on API_NAME, so the ci_status
        // definition does not appear in list results whatever filter the client sends.
        Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
        // 9: NOT IN
        return SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), new String[]{"ci_status"}, QueryConstants.NOT_IN));

    }

    @Override
    protected String getCategoryName() {
        return "cmdb";
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);

        /*
        For non-GET operations, ci types whose child level is greater than or equal to the max child level
        are excluded from the allowed values of the parent field.
        */
        if ("parent".equals(referringField.getName()) && !apiRequest.operation.equals(EntityOperation.GET)) {
            // Maps each CI type id to its child level; the ids at or beyond the configured maximum
            // are collected below.
            HashMap<Long, Long> ciTypeLevelMap = CMDBApiUtil.getInstance().getChildLevelForCITypes();
            List<Long> ciTypeIds = new ArrayList<>();
            Long maxChildLevel = CMDBApiUtil.getInstance().getMaxChildLevelForCIType();

            // Example: with max level 3 and levels {10:1, 11:3, 12:4}, ids 11 and 12 are
            // collected, so only type 10 stays selectable as a parent.
            ciTypeLevelMap.forEach((key, value) -> {
                if (value >= maxChildLevel) {
                    ciTypeIds.add(key);
                }
            });
            // 9: NOT IN
            Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), ciTypeIds.toArray(), QueryConstants.NOT_IN);

            // The level exclusion is added on top of whatever criteria the parent produced, never
            // replacing them.
            criteria = SDPAPIUtil.mergeCriteria(criteria, cri);
        }
        return criteria;
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Mirrors the list filter in getFilterCriteria: ci_status is also removed from
        // allowed-value lookups, here with a single-value NOT_EQUAL instead of NOT_IN.
        Criteria cri = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        // 1: NOT EQUAL
        cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "ci_status", QueryConstants.NOT_EQUAL));
        return cri;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        // Only for the cmdb root entity are icon and description flagged non-editable in the
        // returned meta; other CI types keep the parent's field metadata.
        if (apiRequest.entityId != null && "cmdb".equals(CustomModuleUtil.getEntityName(apiRequest.entityId))) {
            JSONObject fields = toReturn.getJSONObject("fields");
            fields.getJSONObject("icon").put("editable", false);
            fields.getJSONObject("description").put("editable", false);
            toReturn.put("fields", fields);
        }
        return toReturn;
    }

	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo ) throws Exception {

		Criteria baseCri = super.getHistoryFilterCriteria(input,entityId, navigationInfo);

		// 8: IN
		Criteria fieldMappingCri = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), new String[]	{"ci_type_relationship_add","add","ci_type_relationship_delete","ci_type_relationship_edit"}, QueryConstants.IN);

		return SDPAPIUtil.mergeCriteria(baseCri, fieldMappingCri);
	}

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields)
			throws Exception {

		JSONArray toReturn = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		
		// Records are copied into a new array rather than edited in place, so any record failing
		// the operation test below is simply dropped from the response.
		JSONArray modifiedJSONArray = new JSONArray();
		
		for(int i = 0; i < toReturn.length(); i++){
			
			JSONObject obj = toReturn.getJSONObject(i);
			
			String operation = obj.getString("operation");
			
			if(operation.contains("ci_type_relationship_add") || operation.equals("add") || operation.contains("ci_type_relationship_delete") || operation.equals("ci_type_relationship_edit" )){

				if(operation.contains("delete")){//for deletions the value is held in previous_value; it is moved to current_value for rendering
					JSONArray diffArray = obj.getJSONArray("diff");
					JSONArray modifiedDiffArray = new JSONArray();
					for(Object diff : diffArray){
						JSONObject diffJSON = (JSONObject) diff;
						diffJSON.put("current_value", diffJSON.get("previous_value"));
						diffJSON.put("previous_value", JSONObject.NULL);
						modifiedDiffArray.put(diffJSON);
					}
					obj.put("diff", modifiedDiffArray);
				}else if(operation.contains("edit")){
					// For edits, each diff is reshaped by field name: filters, criteria and fields
					// get special handling, and every other diff passes through unchanged apart
					// from the ordering rule at the end of the loop.
					JSONArray diffArray = obj.getJSONArray("diff");
					JSONArray modifiedDiffArray = new JSONArray();
					for(Object diff : diffArray) {
						JSONObject diffJson = (JSONObject) diff;
						if(diffJson.has("field") && ( ModuleRelationship.ModuleRelationshipField.SOURCE_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name")) || ModuleRelationship.ModuleRelationshipField.DESTINATION_FILTER.getName().equals(diffJson.getJSONObject("field").getString("name")))){
							// A JSON null is parsed as "[]", so a missing side becomes an empty
							// list instead of a parse failure on the string "null".
							JSONArray previousValues = new JSONArray(diffJson.get("previous_value") == JSONObject.NULL?"[]":diffJson.getString("previous_value"));
							JSONArray currentValues = new JSONArray(diffJson.get("current_value") == JSONObject.NULL?"[]":diffJson.getString("current_value"));
							ArrayList<String> previousValue = new ArrayList<>();
							ArrayList<String> currentValue = new ArrayList<>();
							// Each filter entry is reduced to its display_name, falling back to
							// name, and entries with neither are skipped. Example: previous_value
							// "[{\"name\":\"a\",\"display_name\":\"A\"},{\"name\":\"b\"}]" becomes
							// ["A","b"].
							previousValues.forEach(previousValueObj -> {
								JSONObject previousValueJson = (JSONObject) previousValueObj;
								if(previousValueJson.has("display_name")){
									previousValue.add(previousValueJson.getString("display_name"));
								} else if(previousValueJson.has("name")){
									previousValue.add(previousValueJson.getString("name"));
								}
							});
							currentValues.forEach(currentValueObj -> {
								JSONObject currentValueJson = (JSONObject) currentValueObj;
								if(currentValueJson.has("display_name")){
									currentValue.add(currentValueJson.getString("display_name"));
								} else if(currentValueJson.has("name")){
									currentValue.add(currentValueJson.getString("name"));
								}
							});
							((JSONObject)diff).put("previous_value",previousValue.size() > 0 ? previousValue :JSONObject.NULL);
							((JSONObject)diff).put("current_value",currentValue.size() > 0 ? currentValue :JSONObject.NULL);
						}else if(diffJson.has("field") && (ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name")) || ModuleRelationship.ModuleRelationshipField.DESTINATION_CRITERIA.getName().equals(diffJson.getJSONObject("field").getString("name")))){
							((JSONObject)diff).put("previous_value", JSONObject.NULL);
							((JSONObject)diff).put("current_value", JSONObject.NULL);
						} else if(diffJson.has("field") && ModuleRelationship.ModuleRelationshipField.FIELDS.getName().equals(diffJson.getJSONObject("field").getString("name"))){
							// A fields diff with no previous value is read as an association: the
							// current fields are turned into a comma-separated string and the
							// record's operation becomes an object carrying the "associated"
							// label. Diffs with both sides set, or both null, are left untouched.
							if(((JSONObject)diff).get("previous_value") == JSONObject.NULL){
								((JSONObject)diff).put("current_value",CMDBApiUtil.getInstance().convertArrayOfFieldAsCommaseparatedString(((JSONObject)diff).get("current_value")));
								JSONObject operationObj = new JSONObject().put("name",operation);
								operationObj.put("display_name",SDPAPIUtil.getI18NString("sdp.cmdb.citype.relationship.field.associated"));
								obj.put("operation", operationObj);
							}else if(((JSONObject)diff).get("current_value") == JSONObject.NULL){
								Object deletedFields = ((JSONObject) diff ).get("previous_value");
								(((JSONObject)diff)).put("previous_value",JSONObject.NULL);
								((JSONObject)diff).put("current_value",CMDBApiUtil.getInstance().convertArrayOfFieldAsCommaseparatedString(deletedFields));
								JSONObject operationObj = new JSONObject().put("name",operation);
								operationObj.put("display_name",SDPAPIUtil.getI18NString("sdp.cmdb.citype.relationship.field.dissociated"));
								obj.put("operation", operationObj);
							}

						}
						// A relationships diff is moved to the front by building a new array that
						// starts with it and then appends what was collected so far. Example:
						// diffs [a, relationships, b] come out as [relationships, a, b].
						if(diffJson.has("field") && "relationships".equals(diffJson.getJSONObject("field").getString("name"))){
							modifiedDiffArray = new JSONArray().put(diff).putAll(modifiedDiffArray);
						}else{
							modifiedDiffArray.put(diff);
						}
					}
					// Only the edit branch rebuilds the diff array here; add records keep the
					// parent's diff array unchanged.
					obj.put("diff", modifiedDiffArray);
				}
				modifiedJSONArray.put(obj);
			}
			
		}
		
		return modifiedJSONArray;
	}
	
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		
		// A null diff list is turned into an empty list, so the parent always receives a non-null
		// list.
		List<FieldDiff> modifiedHisDiff = new ArrayList<FieldDiff>();
		
		if(historyDiffValues != null) {
			
			for(FieldDiff field : historyDiffValues) {
				
				// updated_time changes are dropped, so a save that only touches the timestamp
				// leaves no field diffs in the history row.
				if(!"updated_time".equals(field.getFieldOrColName())) {
					modifiedHisDiff.add(field);
				}
			}
		}
		
		super.fillHistoryDiffRow(entityObj, modifiedHisDiff, hisDiff, newDO, oldDO, historyRow);
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		// The value of the "fields" field is cast to Long and looked up as partial data of the
		// referenced entity. The label is taken from display_name, then display_value, then name;
		// if partial data is missing or has none of these, the raw id is returned.
		if(field.getName().equals("fields")){
			JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
			if(partialData != null && partialData.has("display_name")){
				value = partialData.get("display_name");
			}else if(partialData != null && partialData.has("display_value")){
				value = partialData.get("display_value");
			} else if(partialData != null && partialData.has("name")){
				value = partialData.get("name");
			}
			return value;
		}
		return super.getNameForReferEntity(value, field);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest ) throws Exception {

		boolean isAuth = super.isAuthorized(info, definedRoles, bean, apiRequest);

		// The delete checks run only for direct DELETE requests on this handler's own entity and
		// not for requests from links. The parent's result is computed first, but either exception
		// below overrides it.
		if(!info.isFromLinks() && apiRequest.operation.equals(EntityOperation.DELETE) && entity.getName().equals(apiRequest.entity.getName())) {

			CIType ciType = ((CIType) (Object) bean);
			// The cmdb root type can never be deleted, whatever role checks the parent passed.
			if(ciType.getName().equals("cmdb")){
				throw new SDPAPIException("ae.citype.delete.default",4002);
			}
			ArrayList<Long> childCiTypeIds = CustomModuleUtil.getChildModules(ciType.getId());
			// The type's own id is added to the child ids returned by CustomModuleUtil, so CIs of
			// the type itself are checked as well as CIs of its child types.
			childCiTypeIds.add(ciType.getId());

			SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("CI"));
			selectQuery.addSelectColumn(Column.getColumn("CI","CIID"));
			// 8: IN
			selectQuery.setCriteria(new Criteria(Column.getColumn("CI","ENTITY_ID"),childCiTypeIds.toArray(),QueryConstants.IN));
			// A range of one row is enough, since the query only needs to know whether any
			// matching CI exists.
			selectQuery.setRange(new Range(0,1));
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if(!dataObject.isEmpty())
			{
				throw new SDPAPIException("ae.citype.delete.msg",4002);
			}

		}
		return isAuth;
	}


    protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
        // Media values are copied in every case, without checking the row, field or entity.
        return true;
    }


	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

		// new_form first runs the normal operation and then adds layout limits read from the CMDB
		// global config. Long.valueOf throws NumberFormatException if a configured value is not
		// numeric. The data is returned in a new response named new_form, with a fresh, empty
		// message set.
		if("new_form".equals(apiRequest.convenienceOperationName)){

			APIResult result =  super.handleOperation(apiRequest);
			JSONObject newFormResponse = (JSONObject) result.er.getData();
			Long maxLimitOfFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT","CMDB"));
			Long maxLimitOfReferFields = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT","CMDB"));
			newFormResponse.put("field_limit",maxLimitOfFields);
			newFormResponse.put("refer_field_limit",maxLimitOfReferFields);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("new_form", false);
			er.setData(newFormResponse);
			er.addMessages(new EntityMessages());
			return new APIResult(er);

		} else if("max_child_level".equals(apiRequest.convenienceOperationName)){
			JSONObject response = new JSONObject();
			Long maxChildLevel = CMDBApiUtil.getInstance().getMaxChildLevelForCIType();
			response.put("max_child_level_of_ci_type",maxChildLevel);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName,false);
			er.setData(response);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// The license check is skipped while a help desk is being created or when the thread-local
		// SKIP_LICENSE_VALIDATION is true. The null test runs before the Boolean cast, so an unset
		// flag falls through to the normal check instead of failing on unboxing.
		if(!MDHSettings.getInstance().isHelpDeskCreationInProcess() && (MDHThreadLocal.getAdditionalInfo("SKIP_LICENSE_VALIDATION") == null || !(Boolean)MDHThreadLocal.getAdditionalInfo("SKIP_LICENSE_VALIDATION"))){
			return super.isApiAllowedForCurrentLicense(apiRequest);
		}else{
			return true;
		}
	}
}
