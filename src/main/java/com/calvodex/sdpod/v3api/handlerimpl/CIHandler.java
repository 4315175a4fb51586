/*
 * Serves API requests for the "ci" entity on top of DynamicEntityHandler, replacing or extending
 * the base steps for authorization, history, metadata, queries and deletion. handleOperation
 * dispatches named convenience operations to CMDBApiUtil, CiRelationshipHandler or the base class.
 * Links to another module's record are kept as EntityInstanceAssociation rows: convertToDO and
 * updateDOForEdit write or remove them, handleSoftDelete and markAsDeleted clean up, and the get
 * and list queries leave that table out of their base table list and join it separately. getDiff
 * drops linked_instance and linked_entity from ordinary history diffs, so addHistoryForOperation
 * records a change of link as its own history row. Site and role checks run through isAuthorized,
 * which checkAuthForConvenientOperation reuses for convenience operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rulevalidator.CIRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIHandler extends DynamicEntityHandler
{
	/**
	 * Maps each API history key to its column in the history table, so history entries expose the
	 * integration key and the EDITMODE value written by fillHistoryRow under "editMode".
	 */
	public CIHandler(Entity entity)
	{
		super(entity);
		// A new map is built after the super constructor and replaces whatever historyColumns held
		// before, so only these six keys apply to this handler.
		historyColumns = new HashMap<String, String>();
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
		historyColumns.put("integration_key_entity", "INTEGRATIONKEYID");
		historyColumns.put("editMode", "EDITMODE");

	}

	@Override
	public Entity getModuleEntity() {
		// Always returns the "ci_type" entity, whatever entity this handler was built with.
		return Entity.getByName("ci_type");
	}

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable,String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {

		// The base class builds the history entries; the loop then copies each entry into a new
		// array, rewriting its diff list and its operation label.
		JSONArray historyJSON = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId,partialFields);

		JSONArray toReturn = new JSONArray();
		for (int i = 0; i < historyJSON.length(); i++) {
			JSONObject historyObj = historyJSON.getJSONObject(i);

			JSONArray diffObj = new JSONArray();

			String operation = historyObj.getString("operation");
			// Each diff object is changed in place and added to a fresh array, so the output keeps
			// the same diffs in the same order, with only the linked_instance display name
			// replaced by a localized label.
			for (Object item : historyObj.getJSONArray("diff")) {
				JSONObject diff = (JSONObject) item;
				if (diff.has("field")) {
					if("linked_instance".equals(diff.optJSONObject("field").getString("name"))){
						diff.optJSONObject("field").put("display_name",SDPAPIUtil.getI18NString("sdp.cmdb.linked.instance"));
					}
				}
				diffObj.put(diff);

			}

			// Attachment operations are labelled by the suffix after the last underscore:
			// "attachment_add" gives "add" and the added-by label, and "attachment_delete" gives
			// the deleted-by label. Any other suffix gets a name but no display_name.
			if (operation.startsWith("attachment_")) {
				String operationName = operation.substring(operation.lastIndexOf("_")+1);
				JSONObject oper = new JSONObject();
				oper.put("name", historyObj.getString("operation"));
				if(operationName.equals("add")){
					oper.put("display_name",SDPAPIUtil.getI18NString("sdp.solutions.attachments.addedby"));
				} else if (operationName.equals("delete")) {
					oper.put("display_name",SDPAPIUtil.getI18NString("sdp.solutions.attachments.deletedby"));
				}
				historyObj.put("operation",oper);
			} else if (operation != null && operation.contains("_")) {
				String entityName = operation.substring(0, operation.lastIndexOf("_"));
				String operationName = operation.substring(operation.lastIndexOf("_")+1);
				SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityName);
				String displayName = moduleDetail != null ? moduleDetail.getDisplaySingularName() : entityName;
				displayName= SDPAPIUtil.getI18NString(displayName);
				// For association modules the label depends on which side of the relationship this
				// handler's entity is on: the source display name when it is the source module,
				// otherwise the destination display name.
				if(moduleDetail != null && "Association".equals(moduleDetail.getEntityType())) {
					ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleDetail.getId());
					if(entity.getName().equals(moduleRelationshipBean.getSourceModule().getString("name"))) {
						displayName=moduleRelationshipBean.getSourceDisplayName();
					} else {
						displayName=moduleRelationshipBean.getDestinationDisplayName();
					}
				}
				JSONObject oper = new JSONObject();
				oper.put("name", historyObj.getString("operation"));
				// Only "add" and "edit" get their own labels; every other suffix falls through to
				// the "deleted" label.
				if(operationName.equals("add")){
					oper.put("display_name",SDPAPIUtil.getI18NString("association.history.added",new String[]{displayName}));
				} else if (operationName.equals("edit")) {
					oper.put("display_name",SDPAPIUtil.getI18NString("association.history.updated",new String[]{displayName}));
				} else {
					oper.put("display_name",SDPAPIUtil.getI18NString("association.history.deleted",new String[]{displayName}));
				}

				historyObj.put("operation",oper);
			}
			// Operations without an underscore keep their original plain string, but the diff
			// array is always replaced by the rebuilt one.
			historyObj.put("diff", diffObj);
			toReturn.put(historyObj);
		}

		return toReturn;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Base scoping always runs first; the CMDB scoping is added only when a request is
		// present.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(apiRequest != null) {
			CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query,entity, apiRequest);
		}
	}

	/**
	 * Only a filter whose name is "inactive" produces a criteria, matching rows with CI.INACTIVE =
	 * true. Any other name, a filter without a name, or a JSON null filter returns null.
	 */
	protected Object getCriteriaForFilter(JSONObject filterBy,String module) throws SDPAPIException {
		Criteria criteria = null;
		if (JSONObject.NULL != filterBy && filterBy.has("name")) {
			if("inactive".equals(filterBy.getString("name"))) {
				criteria= new Criteria(Column.getColumn("CI", "INACTIVE"), Boolean.valueOf(true), QueryConstants.EQUAL);
			}

		}
		return criteria;
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB ,ArrayList<Join> joins,APIRequest apiRequest) throws Exception
	{
		// Delegates wholly to CMDBApiUtil, which receives the same joins list and may add to it.
		return CMDBApiUtil.getInstance().getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{

		// On a remote server every request is refused before any role check.
		if(ServiceDeskUtil.getInstance().isRemoteServer()){
			return false;
		}

		// An upload needs ModifyCI, plus CreateCI when the first "for" parameter is "import". The
		// caller's roles are appended after these: with defined roles ["X"] and for=import the
		// list becomes ["CreateCI","ModifyCI","X"].
		if("upload".equals(info.operationName)){
			JSONArray rolesNeeded =  new JSONArray();
			if(apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().get("for") != null){
				String operation= ((String[]) apiRequest.inputData.getParams().get("for"))[0];
				if(operation != null && operation.equals("import")){
					rolesNeeded.put("CreateCI");
				}
			}
			rolesNeeded.put("ModifyCI");
			definedRoles = definedRoles != null ? rolesNeeded.putAll(definedRoles) : rolesNeeded;
			// An upload against a record whose existing bean is marked inactive is refused
			// outright.
			if(info.oldBean != null && info.oldBean.optBoolean("inactive") ) return false;
		}
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!isAuthorized)
			return false;

		// The stored bean wins over the bean passed in, so checks use saved values rather than
		// unsaved input when both exist.
		Ci ciBean = info.oldBean != null ? ((Ci)info.oldBean) : ((Ci)eob);

		//For site Admin Restricted
		HashSet<String> opToCheckSiteScope = new HashSet<String>(Arrays.asList("get_all_relationships","ci_association_count", "modify_ci_type"));

		// The site check runs only when sites and restricted access are both on, and the operation
		// is one of the three above or is a single-record call that is not a plain add. A copy is
		// an ADD but is still checked, since it reads an existing record.
		if(ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess() && (opToCheckSiteScope.contains(info.operationName) || (!info.isGetList && (!apiRequest.operation.equals(EntityOperation.ADD) || "copy".equals(info.operationName)))))
		{
			// The record id comes from the bean, else from the navigation parent; when neither
			// gives an id, the site check is skipped.
			Long ciid = ciBean != null ? ciBean.getId() : apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : null;
			if(ciid != null && ! CMDBApiUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciid))
				return false;
		}

		//authorization for viewing associated ci
		if(EntityOperation.GET.equals(info.originalEntityOperation) && ciBean != null && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedCI"))
		{
			isAuthorized = CMDBApiUtil.getInstance().isAuthorizedToViewCI(ciBean, this);
			if(!isAuthorized)
				return false;
		}

		// The referenced-entity check decides the final result, so it runs only after every
		// earlier check has passed.
		isAuthorized = CMDBApiUtil.getInstance().isAuthorizedRefferEntity(info, ciBean);
		return isAuthorized;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// Each id, from the id list or else the single entity id, is checked in turn by setting
		// apiRequest.entityId, so one unauthorized id throws 4002 before any type change. The
		// field is cleared afterwards, so the bulk call does not run with the last checked id.
		if("modify_ci_type".equals(apiRequest.convenienceOperationName))
		{
			Long[] ciids = apiRequest.inputData.getEntityIDs() != null ? apiRequest.inputData.getEntityIDs() : new Long[] { apiRequest.inputData.getEntityId() };
			for(Long ciid : ciids)
			{	apiRequest.entityId = ciid;
				checkAuthForConvenientOperation(apiRequest);
			}
			apiRequest.entityId = null;
			APIResult apiResult = CMDBApiUtil.getInstance().modifyCIType(apiRequest);				
			// After an update, each input id's recent-item entry is removed through
			// deleteRecentItems.
			if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
				Long[] ids = getInputIds(apiRequest);
				for(Long id:ids) {
					deleteRecentItems(id, entity);
				}
			}
			return apiResult;
		}

		// Convenience operations are tested in this order and the first match returns; anything
		// unmatched goes to the base handler.
		if("association_filter".equals(apiRequest.convenienceOperationName)) {
			return CMDBApiUtil.getInstance().getCIInvokedEntitiesFilter(apiRequest);
		}

		// A copy loads the stored record as the input for the new one and drops has_attachments
		// before handing it to the CMDB copy routine.
		if(apiRequest.operation.equals(EntityOperation.ADD) && "copy".equals(apiRequest.convenienceOperationName))
		{
			checkAuthForConvenientOperation(apiRequest);
			EntityBeanObject inputData = get(apiRequest.entityId);
			inputData.remove("has_attachments");
			return CMDBApiUtil.getInstance().copyInstance(apiRequest, inputData, entity);
		}

		// The name with and without a leading underscore reaches the same routine.
		if("get_all_relationships".equals(apiRequest.convenienceOperationName) || "_get_all_relationships".equals(apiRequest.convenienceOperationName))
		{
			checkAuthForConvenientOperation(apiRequest);
			return CMDBApiUtil.getInstance().getAllCIRelationship(apiRequest);
		}
		
		if("ci_relationships".equals(apiRequest.convenienceOperationName)) {
			return CiRelationshipHandler.getInstance().handleOperation(apiRequest);
		}
		
		if("get_problem_templates_with_ci_field".equals(apiRequest.convenienceOperationName)) {
			return CMDBApiUtil.getInstance().getProblemTemplatesWithCIField(apiRequest);
		}
		
		if("ci_association_count".equals(apiRequest.convenienceOperationName)) {
			checkAuthForConvenientOperation(apiRequest);
			return CMDBApiUtil.getInstance().getCIAssociationsCount(apiRequest);
		}

		if ("get_request_templates_with_ci_field".equals(apiRequest.convenienceOperationName)) {
			return CMDBApiUtil.getInstance().getRequestTemplatesWithCIField(apiRequest);
		}
		if ("get_unknown_devices".equals(apiRequest.convenienceOperationName)) {
			return CMDBApiUtil.getInstance().getUnknownDevices(apiRequest);
		}
		return super.handleOperation(apiRequest);		
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// After the base conversion, an association row is written only when both linked entity
		// and linked instance are given. Its own ids are read from the first CI row of the
		// converted object, so the CI row must already be in it.
		DataObject dObj = super.convertToDO(apiRequest);
		Ci ciBean = (Ci) apiRequest.inputData.getCurrentBeanObject();
		if(ciBean.getLinkedEntity() != null && ciBean.getLinkedInstance() != null) {
			Object instanceId = dObj.getFirstValue("CI", "CIID");
			Object entityId = dObj.getFirstValue("CI", "ENTITY_ID");
			Object associatedInstanceId = ciBean.getLinkedInstance().getLong("id");
			Object associatedEntityId = ciBean.getLinkedEntity().getLong("id");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dObj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}
		return dObj;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		// The cast requires the current bean to be a Ci; any other bean type throws
		// ClassCastException.
		Ci ciBean = (Ci) apiRequest.inputData.getCurrentBeanObject();
		
		// A linked_instance key that is present but has an empty half means the link was cleared.
		// Every association row for this record's id and module id is deleted rather than updated.
		if(ciBean.has("linked_instance") && (ciBean.getLinkedEntity() == null || ciBean.getLinkedInstance() == null)) {
			// check if the linked instance field is deleted
			Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"), ciBean.getId(), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), ciBean.getModuleID(), QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
		} else if(ciBean.getLinkedEntity() != null && ciBean.getLinkedInstance() != null && dobj.containsTable("EntityInstanceAssociation")) {
			Object associatedInstanceId = ciBean.getLinkedInstance().getLong("id");
			Object associatedEntityId = ciBean.getLinkedEntity().getLong("id");
			Object instanceId = dobj.getFirstValue("CI", "CIID");
			Object entityId = dobj.getFirstValue("CI", "ENTITY_ID");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dobj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,Object referEntData , Object currentValueInDB ,ArrayList<Join> joins,APIRequest apiRequest) throws Exception
	{
		Criteria cri = null;
		// Each referring field gets at most one restriction, and fields not named here leave cri
		// null. The restriction is then ANDed onto the base criteria, or becomes the criteria when
		// there was none.
		if(Ci.CiField.LINKED_ENTITY.getName().equals(referringField.getName())) {
			// Linked-entity choices are limited to entity ids that CMDBApiUtil allows this user to
			// mark.
			cri = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), CMDBApiUtil.getInstance().getAllowedEntityForMarkAsCI(apiRequest.userId, apiRequest).toArray(), QueryConstants.IN);
		} else if("user".equals(referringField.getName())) {
			// For user, department, groups, service_category and software_installations, ids
			// returned by getLinkedEntityCriteria for the matching module key are excluded with
			// NOT_IN. Note that "groups" uses the key "support_group" and "software_installations"
			// uses "software_installation".
			cri = new Criteria(Column.getColumn("SDUser", "USERID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("user"), QueryConstants.NOT_IN);
		} else if("department".equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("department"), QueryConstants.NOT_IN);
		} else if("assets".equals(referringField.getName())) {
			// Builds a subquery of every entity id in the asset category, narrowed by the helpdesk
			// criteria. Resources are left-joined to association rows whose associated entity is
			// in that set and whose associated instance is the resource.
			SelectQuery entityDefQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
			entityDefQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
			entityDefQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), QueryConstants.EQUAL));
			MDHSettings.getInstance().updateHelpdeskCriteria(entityDefQuery);
			DerivedColumn subColumn = new DerivedColumn("SUBCOLUMN", entityDefQuery);
			Criteria joinCri = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), subColumn, QueryConstants.IN);
			joinCri = joinCri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID"), QueryConstants.EQUAL)	);
			Join join = new Join("Resources", "EntityInstanceAssociation", joinCri, Join.LEFT_JOIN);
			// The join is added to the caller's list, so the criteria below can refer to
			// EntityInstanceAssociation.
			joins.add(join);
			// Requiring a null INSTANCEMAPPINGID keeps only resources for which the left join
			// found no association row.
			cri = new Criteria(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"), null, QueryConstants.EQUAL);
		} else if("groups".equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("support_group"), QueryConstants.NOT_IN);
		} else if("service_category".equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("service_category"), QueryConstants.NOT_IN);
		} else if ("software_installations".equals(referringField.getName())) {
			cri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), CMDBApiUtil.getInstance().getLinkedEntityCriteria("software_installation"), QueryConstants.NOT_IN);
		} else if("site".equals(referringField.getName())) {
			// Site choices use the site restriction for the user on the current thread, not the
			// request's userId.
			cri= TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "SiteDefinition", "SITEID");
		} else if("module".equals(referringField.getName())){
			String entityName = entity.getName();
			// The entity name "ci" is looked up as "cmdb"; any other name is used as is.
			if("ci".equals(entityName)) {
				entityName = "cmdb";
			}
			Long ciTypeId = CustomModuleUtil.getEntityID(entityName);
			ArrayList <Long> childModules = CustomModuleUtil.getChildModules(ciTypeId);
			// The parent module id is added after its child modules, so the parent itself is also
			// allowed.
			childModules.add(ciTypeId);
			int size = childModules.size();
			int limit =100;
			int start =0;
			int end =limit;
			// split the module ids into chunks of 'limit' values per IN criteria
			while(start < size){
				// With limit 100 and 230 ids, the loop makes sublists 0–100, 100–200 and 200–230,
				// giving three IN criteria joined with OR.
				List<Long> subList = childModules.subList(start, (end > size ? size : end));
				cri= (cri == null) ? new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), subList.toArray(), QueryConstants.IN) : cri.or(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), subList.toArray(), QueryConstants.IN));
				start = end;
				end = end + limit;
			}
		}
		if(baseCrit == null) {
			baseCrit = cri;
		} else {
			baseCrit = baseCrit.and(cri);
		}
		return baseCrit;
	}

	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException{
		try {
			// The base deletion runs first. Then relationships with any of the ids on either side,
			// module history and document attachments are removed, along with additional fields
			// and business views based on these ids.
			super.markAsDeleted(entity, ids,reqList);
			Criteria cri = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ids, QueryConstants.IN);
			cri=cri.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ids, QueryConstants.IN));
			ResourcesUtil.getInstance().delete(cri);
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CMDBModuleHistory", "CIID"), ids, QueryConstants.IN));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DocumentAttachments", "CIID"), ids, QueryConstants.IN));
			CMDBApiUtil.getInstance().deleteAllAdditionalFields(ids);

			CMDBApiUtil.getInstance().deleteBusinessViewWithBaseCI(ids);

			// Stats are recomputed for every business view that still contains any of the deleted
			// ids.
			List<Long> businessViews = BusinessViewUtil.getInstance().getViewsContainingCIs(ids);
			BusinessViewUtil.getInstance().updateBusinessViewStats(businessViews.toArray(new Long[businessViews.size()]));

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
	{
		JSONObject metainfo = super.getMetaInfoFor(apiRequest);

		JSONObject fields = metainfo.optJSONObject("fields");
		JSONObject updatedFields = new JSONObject();
		String contextParam = apiRequest.inputData.getContextParam();

		// For sync rules, a field is kept unless its read_only flag is present and true;
		// linked_entity and linked_instance are always dropped.
		if(contextParam != null && "sync_rule".equals(contextParam))
		{
			for(String key : fields.keySet())
			{
				if(fields.optJSONObject(key) != null && (!(fields.optJSONObject(key).opt("read_only") != null && fields.optJSONObject(key).optBoolean("read_only")))&& !"linked_entity".equals(key) && !"linked_instance".equals(key))
				{
					updatedFields.put(key, fields.getJSONObject(key));
				}
			}
			metainfo.put("fields", updatedFields);
		}
		else if(contextParam != null && "relationship".equals(contextParam))
		{
			metainfo.put("fields", CMDBApiUtil.getInstance().getMetaInfoFieldsForRelationship(fields));
		}
		else if(contextParam != null && "reports".equals(contextParam))
		{
			// For reports, the five listed internal fields are kept, plus any field without a
			// form_field entry.
			List<String> internalFieldsForReport = new ArrayList<String>(Arrays.asList("created_by","created_time","last_updated_by","last_updated_time","module"));
			for(String key : fields.keySet())
			{
				if(internalFieldsForReport.contains(key) || (fields.optJSONObject(key) != null && !fields.optJSONObject(key).has("form_field")))
					updatedFields.put(key, fields.getJSONObject(key));
			}
			// In reports, linked_instance is reshaped into a lookup on the module entity's name
			// field.
			updatedFields.optJSONObject("linked_instance").put("lookup_entity","module");
			updatedFields.optJSONObject("linked_instance").put("lookup_field","name");
			updatedFields.optJSONObject("linked_instance").put("type","lookup");
			metainfo.put("fields", updatedFields);
		}

		// Requester users get restricted keys removed, except in data-sync requests and in the
		// reports context.
		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !DataSyncUtil.getInstance().isReqFromDataSync(apiRequest) && !"reports".equals(contextParam))
		{
			modifyMetaInfoForRequester(metainfo);
		}
		return metainfo;
	}

	private void modifyMetaInfoForRequester(JSONObject metaInfo) throws Exception
	{
		JSONObject fields = metaInfo.optJSONObject("fields");

		// CMDBApiUtil edits the fields object in place; putting it back keeps the result under
		// "fields".
		CMDBApiUtil.getInstance().removeRestrictedKeysForRequester(fields);

		metaInfo.put("fields", fields);
	}

	protected boolean isTrashable()
	{
		// Always false for this handler.
		return false;
	}

	public boolean fetchFieldsFromDB(SDModuleDetail module){
		// Returns true for every module passed in.
		return true;
	}

	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws  Exception {
		// EDITMODE is chosen in precedence order: a data_from transient value, then the import
		// flag, then an external client ("API"), else the manual key. A request that is both an
		// import and carries data_from records data_from.
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest.getTransientValue("data_from") != null) {
			r.set("EDITMODE", apiRequest.getTransientValue("data_from"));
		} else if (apiRequest.requestPolicy.isImport) {
			r.set("EDITMODE", "sdp.common.import");
		} else if(APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT.equals(apiRequest.requestPolicy.requestSource)) {
			r.set("EDITMODE", "API");
		} else {
			r.set("EDITMODE", "sdp.history.manual");
		}
	}
	@Override
	protected String transformHistoryValue(String hisField, Object val) {
		// EDITMODE values are read back as keys in the current user's resource bundle. A failed
		// lookup, including a null value, falls back to the base transformation.
		if("editMode".equals(hisField)){
			try {
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				return bnd.getString(val.toString());
			}catch (Exception e){
				super.transformHistoryValue(hisField,val);
			}
		}
		return super.transformHistoryValue(hisField, val);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// In each listed context, identifier, internal and assoc_-prefixed fields are hidden,
		// together with that context's own names; other contexts go straight to the base rule. A
		// field that passes here is still subject to the base class's decision.
		if ("advanced_filter".equals(inputData.getContextParam()) || "associations".equals(inputData.getContextParam())) {
			ArrayList<String> excludeFields = new ArrayList<String>();
			excludeFields.add("linked_instance");
			if (field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())) {
				return false;
			}
		} else if ("import".equals(inputData.getContextParam())) {
			ArrayList<String> excludeFields = new ArrayList<String>();
			excludeFields.add("linked_instance");
			excludeFields.add("linked_entity");
			if (field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())) {
				return false;
			}
		} else if ("sync_rule".equals(inputData.getContextParam())) {
			ArrayList<String> excludeFields = new ArrayList<String>();
			excludeFields.add("linked_instance");
			excludeFields.add("linked_entity");
			excludeFields.add("module");
			excludeFields.add("created_by");
			if (field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())) {
				return false;
			}
		}  else if("udf_refer_entity_fields".equals(inputData.getContextParam())){
			ArrayList<String> excludeFields = new ArrayList<String>(Arrays.asList("linked_instance","linked_entity","created_time","last_updated_time","last_updated_by","attachments",
					"user","department","assets","groups","service_category","software_installations"));
			if(field.isIdentifier() || field.isInternal() || field.getName().startsWith("assoc_") || excludeFields.contains(field.getName())){
				return false;
			}
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "CI";
		String image = null;
		// For module plural name "servers" and id 42, the URL is
		// "ui/cmdb_module?ci_type=servers&ciid=42&mode=details".
		String url = "ui/cmdb_module?ci_type="+ebo.getJSONObject("module").getString("api_plural_name")+"&ciid="+apiRequest.entityId.toString()+"&mode=details";
		// The logged-in user from the API context is preferred, with the session user as fallback.
		Long userId = (APIContext.getLoggedInUserId() == null)? ServiceDeskUtil.getInstance().getUserId() : APIContext.getLoggedInUserId();
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId,module, userId, url, title, image);
	}

	@Override
	public void deleteRecentItems(Long id, Entity entity) throws Exception
	{
		// Uses the same "CI" module key as handleRecentItem, so the entries written there are the
		// ones removed here.
		String module = "CI";
		ServiceDeskUtil.getInstance().deleteRecentItems(id,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),module);
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Because getDiff strips linked_instance and linked_entity from the normal diffs, a change
		// of link is recorded only by the extra history row built below.
		List<FieldDiff> historyDiffValues =  super.addHistoryForOperation(id,operation,desc,newdo,olddo,info,oldBean,newBean);

		List<FieldDiff> linkedEntityDiff = CMDBApiUtil.getInstance().getLinkedInstanceDiff( (Ci) oldBean, (Ci) newBean);
		Long userId = APIContext.getLoggedInUserId();
		String historyTable = entity.getHistoryTable();
		String hisdiff = entity.getHistoryDiffTable();
		if(entity.isHistoryNeeded() && newdo != null){
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			// The extra row is written only for edits with a non-empty link diff, and only when
			// the entity keeps history and a new data object exists.
			if(operation.equals("edit") && !linkedEntityDiff.isEmpty()) {
				row = new Row(historyTable);
				// The row gets the operation name, user and description and points at this record
				// through the history foreign key. It is added to newdo, so it is saved together
				// with the edit.
				fillHistoryRow(row, getOperationNameForHistory(entity,operation,entityIDMap), userId, desc, newdo, null, entityIDMap, null);
				row.set(entity.getHistoryFKCol(), id);
				newdo.addRow(row);
				if (hisdiff != null) {
					// Diff rows for the link change are written only when the entity has a history
					// diff table.
					fillHistoryDiffRow(entity,linkedEntityDiff, hisdiff, newdo, olddo, row);
				}
			}
		}
		return historyDiffValues;
	}

	public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean, Field field, String ruleContext) throws SDPAPIException {
		// A new CIRuleValidator is made on each call; the field argument is not passed on.
		return new CIRuleValidator(entityForRule, currentBean, ruleContext);
	}

	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
	{
		List listViewTables=new ArrayList();
		listViewTables.addAll(entity.getAllTablesForListView()); 
		// The association table is left out of the base list-view query; applyEntityScope joins it
		// only when the listing needs linked-entity data.
		listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		SelectQuery query=SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();

		// Matches the single record whose identifier column equals id.
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);

		SelectQuery query = null;

		List<String> allTables = new ArrayList<String>();
		allTables.addAll(entity.getAllTablesForGetOperation());
		allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));

		APIContext.getAPIRequest();

		boolean[] isLeftJoins = new boolean[allTables.size()];
		// All tables are left-joined, so a record missing rows in any child table is still
		// returned.
		Arrays.fill(isLeftJoins, true);
		query = QueryConstructor.get(allTables, isLeftJoins, crit);
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for (Field udfField : fields) {
			// UDF holder tables are added as joins so their dynamic values come back with the
			// record.
			UDFValueHandler.appendTableToQuery(query, udfField, true);
		}
		// The association table, left out of the table list above, is joined through the CMDB
		// helper on CI.CIID, and its mapping id and associated instance and entity ids are
		// selected for the linked fields.
		CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "cmdb", "CI", "CIID");
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCEMAPPINGID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","ASSOCIATED_ENTITY_ID"));
		return query;
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception
	{
		List<FieldDiff> historyDiffValues =  super.getDiff(olddo,newdo);

		List<String> defaultFields = Arrays.asList("status","description","site");

		// For an add, where there is no old object, the initial status, description and site, plus
		// dynamic UDF values, are added as diffs so the creation history shows them.
		if((newdo != null) && (olddo == null)){
			List<Field> fields = EntityFields.getFields(entity);
			for (Field field : fields) {
				if (defaultFields.contains(field.getName())) {
					addDiffForFieldInAddOperation(olddo, newdo, field, null, historyDiffValues);
				} else if (field.isUDFFieldHolder()) {
					Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
					for (Map.Entry<String, Field> fieldEntry : udfFields.entrySet()) {
						// The html and standalone test is made on the holder field, so it includes
						// or skips all of that holder's dynamic fields together.
						if (!(field.isHtml() || field.isStandaloneCRUD())) {
							addDiffForFieldInAddOperation(olddo, newdo, fieldEntry.getValue(), field, historyDiffValues);
						}
					}
				}
			}
		}

		List<FieldDiff> modifiedHistoryDiff = new ArrayList<FieldDiff>();
		for(FieldDiff diff:historyDiffValues){
			// Link fields are removed from every diff, whether it came from the base class or was
			// added above; addHistoryForOperation records them separately.
			if("linked_instance".equals(diff.getFieldOrColName()) || "linked_entity".equals(diff.getFieldOrColName())) continue;
			modifiedHistoryDiff.add(diff);
		}

		return modifiedHistoryDiff;
	}

	/**
	 * Builds add-time diffs where the old value is always null, for either a single value or a
	 * multi-row collection field.
	 */
	private void addDiffForFieldInAddOperation(DataObject olddo, DataObject newdo, Field field, Field udfHolder, List<FieldDiff> historyDiffValues) throws Exception {

		String udfHolderName = udfHolder != null ? udfHolder.getName() : null;

		if(!field.isCollection()){
			Object oldVal = null;
			Object newVal = null;

			// The new value is read from the first row of the field's table when the new object
			// holds that table; encrypted values are decrypted first.
			if(newdo.containsTable(field.getTableName())){
				newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
				if(field.isEncrypted()) {
					newVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(newVal));
				}
			}

			// for double data type
			if(FieldType.DOUBLE.equals(field.getFieldType()) && newVal instanceof Double) {
				// Double values are turned into their display form before comparison and storage.
				newVal = SDPAPIUtil.getDisplayValue(field, newVal);
			}

			if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field)){
				String fieldOrColName = getColumnNameForHistoryDiff(field);
				// Referenced ids are replaced with the referenced record's name, except when the
				// value is JSON null.
				if(!JSONObject.NULL.equals(newVal)) {
					if (field.getRefEntityName() != null) {
						newVal = getNameForReferEntity(newVal, field);
					}
				}
				historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, oldVal, newVal));
			}
		}else{

			String tableName = field.getTableName();
			String columnName = field.getColumnName();
			ArrayList<Object> oldList = new ArrayList<Object>();
			ArrayList<Object> newList = new ArrayList<Object>();

			Object val;
			Iterator<Row> newIter = newdo.getRows(tableName);
			// Every row of the field's table contributes its column value; null values are skipped
			// and referenced ids become names.
			while (newIter.hasNext()) {
				Row row = newIter.next();
				val = row.get(columnName);
				if (val == null)
					continue;

				if(field.getRefEntityName() != null) {
					val = getNameForReferEntity(val, field);
				}
				newList.add(val);
			}

			// Values in newList that are not in oldList form one added-values diff, and values
			// missing from newList form one removed-values diff.
			String fieldOrColName = getColumnNameForHistoryDiff(field);
			List<Object> deleteList = new ArrayList<Object>();
			List<Object> addedList = new ArrayList<Object>();

			for (Object temp : oldList) {
				if (!newList.contains(temp))
					deleteList.add(temp);
			}

			for (Object temp : newList) {
				if (!oldList.contains(temp))
					addedList.add(temp);
			}

			if(oldList.size()>0 && newList.size()==0) {
				historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, null));
			}else {
				if(deleteList.size()>0) {
					historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, deleteList, null));
				}
				if(addedList.size()>0) {
					historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, addedList));
				}
			}
		}
	}

	/**
	 * Builds auth info for the named custom operation and loads a temporary bean when the request
	 * has an entity id, then runs this class's isAuthorized with no extra roles. A refusal throws
	 * SDPAPIException 4002.
	 */
	public void checkAuthForConvenientOperation(APIRequest apiRequest) throws Exception {
		AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation,apiRequest.navigationInfo,apiRequest.convenienceOperationName, true);
		EntityBeanObject bean = null;
		if (apiRequest.entityId != null) {
			bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
		}
		if (!isAuthorized(authInfo, null, bean, apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		// The association join is added only when the entity lists that table for list views. The
		// linked entity must also be part of the list input, and the request's module must not be
		// an association module.
		if(entity.getAllTablesForListView().contains("EntityInstanceAssociation")) {
			Field idField = entity.getIdentifierField();
			try {
				// Any exception in this block leaves the query with only the base scope.
				APIRequest apiRequest = APIContext.getAPIRequest();
				ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo():null;
				boolean isAssociationEntity = CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.ASSOCIATION);
				if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input) && !isAssociationEntity) {
					CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(), idField.getTableName(), idField.getColumnName());
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation","ENTITY_ID"));
				}

			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest){
		boolean isCMDBModuleEnabled = false;
		try{
			isCMDBModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
			// An internal call made while SAMPLE_ENTRIES is set counts as enabled even when the
			// CMDB module is off. A failure while checking is logged and counts as disabled, and
			// the base license check must still pass.
			if(!isCMDBModuleEnabled && apiRequest != null && apiRequest.isInternalCall() && MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null){
				isCMDBModuleEnabled=true;
			}

		}catch (Exception e){
			LOGGER.log(Level.SEVERE,e.getMessage(),e);
		}
		return super.isApiAllowedForCurrentLicense(apiRequest) && isCMDBModuleEnabled;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception{
		Criteria criteria = null;
		if("linked_entity".equals(field.getName()) && val != null){
			try {
				Long entityId = Long.parseLong(val.toString());
				// A linked_entity filter on the asset_asset entity id is widened to any entity in
				// the asset category. Other ids, or values that fail to parse, which are logged,
				// fall through to the base criteria.
				if(CustomModuleUtil.getEntityID("asset_asset").equals(entityId)){
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
					subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
					subQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("asset"), QueryConstants.EQUAL));
					MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
					DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN", subQuery);
					criteria = new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"),derivedColumn , QueryConstants.IN);
					return criteria;
				}
			}catch (Exception e){
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}

	protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws  Exception{
		// Soft deletion only removes this record's association rows, keyed by the entity id looked
		// up from the handler's entity name.
		CMDBApiUtil.getInstance().deleteEntityInstanceAssociation(new Long[]{id},CustomModuleUtil.getEntityID(entity.getName()),true);
	}
}
