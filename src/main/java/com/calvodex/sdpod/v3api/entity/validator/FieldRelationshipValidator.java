/*
 * Validates and fills in one field relationship of a data sync rule, reading that rule from the
 * parent of the sub-request being processed. preProcess resolves the relationship type, the module
 * at the far end and the inverse flag from the stored module relationship row. validate checks the
 * source field, the relationship inputs and the destination module. It then stores the sync rule,
 * the association type and, when none was given, the destination module on the bean before calling
 * the base validator. Both methods cast the request to a sub-request and the parent's bean to a
 * SyncRule, so any other request shape fails with a ClassCastException.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FieldRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.SyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class FieldRelationshipValidator extends DefaultEntityValidator {

	public FieldRelationshipValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		boolean isAdd = apiRequest.operation == EntityOperation.ADD;
		boolean isEdit = apiRequest.operation == EntityOperation.UPDATE;
		FieldRelationship fieldRelationship = (FieldRelationship) currentBean;
		APIRequest.SubApiRequest subApiRequest = (APIRequest.SubApiRequest) apiRequest;
		APIRequest parentRequest = subApiRequest.getParentRequest();
		// The relationship is checked in the context of its owning sync rule, which is also stored
		// on the bean under sync_rule for later use.
		SyncRule syncRule = (SyncRule)parentRequest.inputData.getCurrentBeanObject();
		currentBean.put("sync_rule", syncRule);
		Long sourceModuleID = syncRule.getSourceModuleID();
		// A sub module, when set, replaces the source module, so the source field is looked up on
		// the sub module's entity.
		if(syncRule.getSubModuleId() != null){
			sourceModuleID = syncRule.getSubModuleId();
		}
		Entity sourceEntity = Entity.getByName(CustomModuleUtil.getEntityName(sourceModuleID));
		Field sourceField = EntityFields.getFieldByName(sourceEntity, fieldRelationship.getSourceField());
		Long relationshipTypeID = fieldRelationship.getRelationshipTypeID();
		Long moduleRelationshipID = fieldRelationship.getRelationshipID();
		Long destinationRelModuleID = fieldRelationship.getFieldMappingDestinationModuleID();

		ModuleRelationship moduleRelationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelationshipID);

		validateFieldRelationship(sourceField, relationshipTypeID, moduleRelationshipID, destinationRelModuleID, moduleRelationshipBean);

		// The destination module is checked on add, and on edit only when destination_module is in
		// the diff; a module whose parent module is null is rejected with 4012.
		if(destinationRelModuleID != null && (isAdd || (isEdit && diff.containsKey("destination_module")))){
			boolean isMarkAsCI = CustomModuleUtil.getParentModule(destinationRelModuleID) == null;
			if(isMarkAsCI){
				throw new SDPAPIException("sdp.cmdb.datasync.destinationcitype.error", 4012, "destination_module");
			}
		}
		// Custom associations skip this block, and a non-custom relationship is looked up only on
		// add or when relationship changed on edit.
		if( moduleRelationshipID != null && !DataSyncUtil.getInstance().isCustomAssociation(moduleRelationshipBean) && ((isAdd)|| (isEdit && diff.containsKey("relationship")))){
			SDModuleDetail parentModule = CustomModuleUtil.getModuleDetails(syncRule.getDestinationModuleID());
			// The criteria limit rows to relationships valid for the rule's destination module,
			// and ENTITY_ID narrows them to this one relationship, so an empty result means the
			// relationship does not apply to that module.
			Criteria cri = DataSyncUtil.getInstance().getModuleRelationshipCriteria(parentModule);
			cri = cri.and(new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleRelationshipID, QueryConstants.EQUAL));
			DataObject dObj = DataAccessUtil.getInstance().get("ModuleRelationship", cri);
			if(!dObj.containsTable("ModuleRelationship")){
				throw new SDPAPIException("sdp.cmdb.datasync.modulerelationshiptype.error",4001, "relationship");
			}
			AssociationTypeBean associationType = moduleRelationshipBean.getAssociationType();
			// The rule's module and all its parents form one side of the relationship, and the
			// other end becomes the destination. For example, with module 10 whose parent is 5, a
			// relationship from 20 to 5 makes module 20 the destination.
			ArrayList<Long> parentModulesList = CustomModuleUtil.getParentModules(parentModule.getId());
			parentModulesList.add(parentModule.getId());
			JSONObject destinationModule = parentModulesList.contains(moduleRelationshipBean.getDestinationModuleID()) ? moduleRelationshipBean.getSourceModule() : moduleRelationshipBean.getDestinationModule();
			// A destination module given in the request is kept; only a missing one is filled in
			// from the relationship.
			if(destinationRelModuleID == null){
				currentBean.put("destination_module", destinationModule);
			}
			currentBean.put("association_type", associationType);
		}
		return super.validate(diff, currentBean, apiRequest);
	}

	/**
	 * Throws on the first failed check, in this order: missing source field, source field not
	 * referencing an allowed entity, neither type nor relationship given, custom association
	 * lacking type or destination, type given without destination.
	 */
	private void validateFieldRelationship(Field sourceField, Long relationshipTypeID, Long moduleRelationshipID, Long destinationModuleID, ModuleRelationship moduleRelationshipBean) throws Exception {
		if(sourceField == null) {
			throw new SDPAPIException("sdp.cmdb.datasync.sourcefield.error",4001, "source_field");
		}
		Entity refEntity = sourceField.getRefEntity();
		// The list returned by getAllowedEntites is extended with five more entity names before
		// the reference check.
		ArrayList<String> allowedEntity = DataSyncUtil.getInstance().getAllowedEntites();
		allowedEntity.add("asset_computer");
		allowedEntity.add("orguser");
		allowedEntity.add("technician");
		allowedEntity.add("asset_switch");
		allowedEntity.add("asset_sub_virtual_machine");
		if(refEntity == null  || !allowedEntity.contains(refEntity.getName())){
			throw new SDPAPIException("sdp.cmdb.datasync.sourcefield.error", 4001, "source_field");
		}
		if(relationshipTypeID == null && moduleRelationshipID == null){
			throw new SDPAPIException("sdp.cmdb.datasync.relationactionfield.error", 4012);
		}
		// Passes when both a relationship type and a destination module are given, or when the
		// relationship is not a custom association, so a custom association needs both.
		if( !((relationshipTypeID != null && destinationModuleID != null) || !DataSyncUtil.getInstance().isCustomAssociation(moduleRelationshipBean))) {
			throw new SDPAPIException("sdp.cmdb.datasync.relationactiontype.error", 4001);
		}
		// Still reachable for non-custom relationships: a given type always needs a destination
		// module, reported against destination_ci_type.
		if(destinationModuleID == null && relationshipTypeID != null){
			throw new SDPAPIException("sdp.cmdb.citypes.listview.markasci.destinationmodule", 4012, "destination_ci_type");
		}
	}
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// The request comes from the API context rather than a parameter.
		APIRequest apiRequest = APIContext.getAPIRequest();
		Boolean isAdd = apiRequest.operation == EntityOperation.ADD;
		Boolean isEdit = apiRequest.operation == EntityOperation.UPDATE;
		APIRequest.SubApiRequest subApiRequest = (APIRequest.SubApiRequest) apiRequest;
		APIRequest parentRequest = subApiRequest.getParentRequest();
		FieldRelationship fieldRelationship = (FieldRelationship) currentBean;
		Long modulerelationshipID = fieldRelationship.getRelationshipID();
		SyncRule syncRule = (SyncRule)parentRequest.inputData.getCurrentBeanObject();
		Long parentModuleID = syncRule.getDestinationModuleID();
		Long destinationModuleID = fieldRelationship.getDestinationModuleID();
		
		ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(modulerelationshipID);
		if(modulerelationshipID != null && !DataSyncUtil.getInstance().isCustomAssociation(moduleRelationship) && ((isAdd) || (isEdit && diff.containsKey("relationship")))){
			SDModuleDetail parentModule = CustomModuleUtil.getModuleDetails(parentModuleID);
			Criteria cri = DataSyncUtil.getInstance().getModuleRelationshipCriteria(parentModule);
			cri = cri.and(new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), modulerelationshipID, QueryConstants.EQUAL));
			DataObject dObj = DataAccessUtil.getInstance().get("ModuleRelationship", cri);
			if(!dObj.containsTable("ModuleRelationship")){
				throw new SDPAPIException("sdp.cmdb.datasync.modulerelationshiptype.error",4001, "relationship");
			}
			// The destination module of the single row matched by ENTITY_ID.
			Long existingModule = (Long) dObj.getFirstValue("ModuleRelationship", "DESTINATION_MODULEID");
			ArrayList<Long> parentModules = CustomModuleUtil.getParentModules(parentModuleID);
			parentModules.add(parentModuleID);
			// The relationship type always comes from the stored row here and overwrites any type
			// the request gave.
			fieldRelationship.setRelationshipType((Long)dObj.getFirstValue("ModuleRelationship", "ASSOCIATION_TYPEID"));
			// For a relationship between two different modules, the end outside the rule's parent
			// chain becomes the destination. isInverse is false when the stored source module is
			// in that chain. With chain [5, 10], row 10 to 20 gives destination 20 and not
			// inverse, while row 20 to 5 gives destination 20 and inverse.
			if(!AssociationUtil.getInstance().isSelfAssociation(moduleRelationship)){
				if(!parentModules.contains(existingModule)){
					destinationModuleID = existingModule;
				}
				else{
					destinationModuleID = (Long)dObj.getFirstValue("ModuleRelationship", "SOURCE_MODULEID");
				}
				fieldRelationship.setDestinationModule(destinationModuleID);
				Long temp = (Long)dObj.getFirstValue("ModuleRelationship", "SOURCE_MODULEID");
				if(parentModules.contains(temp.longValue())){
					fieldRelationship.setIsInverse(false);
				}
				else{
					fieldRelationship.setIsInverse(true);
				}
			}
			// Self associations skip the block above, so the inverse flag is set here with the
			// same source-module test, and only if it is still unset.
			if(fieldRelationship.getIsInverse() == null){
				Long temp = (Long)dObj.getFirstValue("ModuleRelationship", "SOURCE_MODULEID");
				if(parentModules.contains(temp)){
					fieldRelationship.setIsInverse(false);
				}
				else{
					fieldRelationship.setIsInverse(true);
				}
			}
		}
	}

}
