/*
 * Manages relationships between two CI type modules, where both ends must belong to the "cmdb"
 * category. It narrows the source and destination module pickers and list queries to that
 * category. It writes history to each end of a relationship, with the relationship phrase worded
 * from that end's side. It relabels the synthetic "relationships" history field, replaces empty
 * "fields" diffs and blocks updates or deletes that do not come through one of the two modules.
 * Parent ModuleRelationshipHandler behaviour is kept by calling super after or around each
 * adjustment.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CITypeRelationshipHandler extends ModuleRelationshipHandler {
	public CITypeRelationshipHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Only the source and destination module fields are restricted to the cmdb category; every
		// other referring field keeps the parent's criteria unchanged.
		if(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName().equals(referringField.getName()) || ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName().equals(referringField.getName())){
			Long cmdbCatId = CustomModuleUtil.getCategoryId("cmdb");
			criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), cmdbCatId, QueryConstants.EQUAL));
		}
		return criteria;
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
			// EntityDefinition is joined twice under separate aliases so that each end of the
			// relationship can be filtered on its own CATEGORY_ID.
			Join srcModuleJoin = new Join("ModuleRelationship", "EntityDefinition", new String[]{"SOURCE_MODULEID"}, new String[]{"ENTITY_ID"}, "ModuleRelationship", "srcModuleTable", Join.LEFT_JOIN);
			Join destModuleJoin = new Join("ModuleRelationship", "EntityDefinition", new String[]{"DESTINATION_MODULEID"}, new String[]{"ENTITY_ID"}, "ModuleRelationship", "destModuleTable", Join.LEFT_JOIN);
			Long cmdbCatId = CustomModuleUtil.getCategoryId("cmdb");
			Criteria srcModuleCrit = new Criteria(Column.getColumn("srcModuleTable", "CATEGORY_ID"), cmdbCatId , QueryConstants.EQUAL);
			Criteria destModuleCrit = new Criteria(Column.getColumn("destModuleTable", "CATEGORY_ID"), cmdbCatId , QueryConstants.EQUAL);
			query.addJoin(srcModuleJoin);
			query.addJoin(destModuleJoin);
			// Both ends must be cmdb modules; with left joins an unmatched module row has a null
			// CATEGORY_ID, so the equality fails and that relationship is excluded.
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), srcModuleCrit.and(destModuleCrit), true));
		super.applyEntityScope(query);
	}
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// One diff list per end; for non-edit operations both stay empty and the relationship name
		// travels on partialObj instead.
		List<FieldDiff> sourceModuleDiff = new ArrayList<>();
		List<FieldDiff> destModuleDiff = new ArrayList<>();
		Row row = childDO.getRow("ModuleRelationship");
		Long sourceModuleId = row.getLong("SOURCE_MODULEID");
		Long destModuleId = row.getLong("DESTINATION_MODULEID");
		Long associationTypeId = row.getLong("ASSOCIATION_TYPEID");
		String sourceModule = CustomModuleUtil.getModuleDetails(sourceModuleId).getDisplaySingularName();
		String destModule = CustomModuleUtil.getModuleDetails(destModuleId).getDisplaySingularName();
		String typeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, false);
		String inverseTypeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, true);
		// Names are worded from the parent's side: with source A, destination B, false-flag type
		// name X and true-flag name Y, a request through A gives direct "A X B" and inverse "B Y
		// A", while a request through B gives direct "B Y A" and inverse "A X B".
		if (info.getParentId().equals(destModuleId)){
			sourceModule = CustomModuleUtil.getModuleDetails(destModuleId).getDisplaySingularName();
			destModule = CustomModuleUtil.getModuleDetails(sourceModuleId).getDisplaySingularName();
			typeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, true);
			inverseTypeName = AssociationUtil.getInstance().getAssociationTypeNameForId(associationTypeId, false);
		}
		String directRelationshipName = sourceModule+" "+ typeName +" "+ destModule;
		String inverseRelationshipName = destModule+" "+inverseTypeName+" "+sourceModule;
		// On edit, each end gets a "relationships" entry with a null old value and its phrase as
		// the new value, followed by the shared incoming diffs.
		if ("edit".equals(operation)){
			FieldDiff srcDiff = new FieldDiff("relationships", null, directRelationshipName);
			sourceModuleDiff.add(srcDiff);
			sourceModuleDiff.addAll(historyDiffValues);
			FieldDiff destDiff = new FieldDiff("relationships", null, inverseRelationshipName);
			destModuleDiff.add(destDiff);
			destModuleDiff.addAll(historyDiffValues);
		}else {
			partialObj.put("name", directRelationshipName);
		}
		// First history record goes to the module the request came through, carrying the direct
		// phrase.
		super.propagateHistoryToParent(id, operation, desc, childDO, info, sourceModuleDiff, partialObj, entityIDMap, additionalInfo);
		// A module related to itself would otherwise get the same history twice.
		if (destModuleId.equals(sourceModuleId)){
			return;
		}
		// The second record goes to whichever end is not the navigation parent.
		if (id != null && id instanceof Long){
			Long destinationModuleId = row.getLong("DESTINATION_MODULEID");
			if(info.getParentId().equals(destinationModuleId))
				destinationModuleId = row.getLong("SOURCE_MODULEID");
			// entityIDMap is shared with the first call, so its "ci_type" entry is overwritten
			// with the other end's id.
			entityIDMap.put("ci_type", destinationModuleId);
			NavigationInfo navigationInfo = new NavigationInfo(Entity.getByName("ci_type"), destinationModuleId, info.getRefField(), info);
			if (!"edit".equals(operation)) {
				// partialObj is the same object passed to the first call, so its name is replaced
				// with the inverse phrase before the second record.
				partialObj.put("name", inverseRelationshipName);
			}
			super.propagateHistoryToParent(id, operation, desc, childDO, navigationInfo, destModuleDiff, partialObj, entityIDMap, additionalInfo);
		}
	}
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject fieldObject = new JSONObject();
		String fieldName = histDiff.getString("field");
		// The "relationships" diffs built in propagateHistoryToParent are not a real field, so
		// their display label is supplied here instead of through the parent.
		if ("relationships".equals(fieldName)){
			fieldObject.put("name",fieldName);
			fieldObject.put("display_name", SDPAPIUtil.getI18NString("sdp.cmdb.relationship"));
			histDiff.put("field",fieldObject);
			return histDiff;
		}
		return super.transformHistoryDiffJson(histDiff);
	}
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		List<FieldDiff> historyDiff = super.getDiff(olddo, newdo);
		List<FieldDiff> modifiedDiff = new ArrayList<>();
		historyDiff.forEach((diff) -> {
			try {
				// A "fields" diff with both values null is replaced by the dissociate-all diff
				// built from the old and new data objects; all other diffs pass through in order.
				if("fields".equals(diff.getFieldOrColName()) && diff.getNewValue() == null && diff.getOldValue() == null){
					modifiedDiff.add(CMDBApiUtil.getInstance().getDissociateAllFieldsDiff(olddo, newdo, entity));
				}else modifiedDiff.add(diff);
			} catch (Exception e){
				// If building a replacement throws, that diff is left out of the returned list and
				// the rest continue.
				e.printStackTrace();
			}
		});
		return modifiedDiff;
	}

	/**
	 * This overridden method checks if the user has requested for child resource using parent resource.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// For updates and deletes, the relationship must have the navigation parent module as its
		// source or destination; otherwise the request is rejected before any role check.
		if(EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation)){
			Long parentId = info.parentInfo.getParentId(); // Request module Id set in navigationInfo
			ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(bean.getId());
			Long sourceModuleId = moduleRelationship.getSourceModuleID();
			Long destinationModuleId = moduleRelationship.getDestinationModuleID();
			if(!parentId.equals(destinationModuleId) && !parentId.equals(sourceModuleId)) return false; // Not Authorized
		}
		return super.isAuthorized(info, definedRoles, bean, apiRequest);
	}

	protected String getCategoryName() {
		return "ci_type_association";
	}

	protected boolean getCategorySpecificUDF() {
		return true;
	}
	@Override
	protected ArrayList<Long> getCategoryListToExcludeAssociation() throws Exception {
		ArrayList<Long> excludedCategories = super.getCategoryListToExcludeAssociation();
		// getCategoryId returns a Long, so this calls remove(Object) and drops the cmdb id by
		// value rather than by index; if it is absent the list is unchanged.
		excludedCategories.remove(CustomModuleUtil.getCategoryId("cmdb"));
		return excludedCategories;
	}
}
