package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstant;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetFieldUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restricts the allowed values of reference fields by navigation context and shapes field
 * metadata, child-field expansion and parent-column lookup for asset entities.
 */
public class AssetHandler extends DynamicEntityHandler {

	/**
	 * Referred entities whose partial child fields are expanded in both the advanced filter and
	 * the default context.
	 */
	List<String> defaultAssetReferEntities = Arrays.asList("asset_category", "asset_type","asset_depreciation_detail","product","asset_module");
	/**
	 * Expanded only in the default context of includeChildFields, not for advanced_filter.
	 */
	List<String> assetReferEntitiesForChildFields = Arrays.asList("department");


	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB,apiRequest);
		NavigationInfo navInfo = AssetAPIRequestUtil.getNavigationInfo(apiRequest);
		if (navInfo != null) {
			String parentEntityName = AssetAPIRequestUtil.getParentEntityName(apiRequest);
			String referFieldName = referringField.getName();
			if ("child_asset".equals(referFieldName) && "asset_attachment".equals(parentEntityName)) {
				// Every branch using entityId assumes the grandparent navigation info is present;
				// the id is the record two levels up the navigation path.
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId = AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, 1));
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetCriteria);

				// Both subqueries here read the whole ResourceAssociation table with no criteria,
				// so ids on either side of any association are matched, not just links to
				// entityId.
				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, 9);
				SelectQuery associatedToQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedToQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"));
				Column associatedToColumn = new DerivedColumn("ASSTTORESOURCEID", associatedToQuery);
				Criteria assetAssociatedToCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedToColumn, 9);
				// Joined with and() rather than mergeCriteria, so criteria must already be
				// non-null at this point.
				criteria = criteria.and(assetAssociatedCriteria).and(assetAssociatedToCriteria);

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				// Only loans with ISRETURNED false contribute ids; returned loans leave the asset
				// selectable.
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, 0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), 9);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
			}
			else if ("child_asset".equals(referFieldName) && "component_attachment".equals(parentEntityName)) {
				Long entityId = navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId = AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, 1));
				criteria=SDPAPIUtil.mergeCriteria(criteria,componentCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				// Unlike the asset_attachment branch, this subquery is limited to rows where
				// ASSTTORESOURCEID is entityId.
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, 9);
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, 0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), 9);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
			}else if("parent_asset".equals(referFieldName)&&"asset_attachment".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId=AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, 1));
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
				// Passes comparator 8 where the child_asset branches pass 9, so the same subquery
				// shape restricts parent candidates differently.
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, 8);
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetAssociatedCriteria);
			}else if("parent_asset".equals(referFieldName)&&"component_attachment".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();
				Long componentTypeId=AssetTypeEntityUtil.getInstance().getIDForComponent();
				Criteria componentCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", componentTypeId);
				componentCriteria = componentCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, 1));
				criteria=SDPAPIUtil.mergeCriteria(criteria,componentCriteria);

				SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				associatedQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", entityId));
				Column associatedColumn = new DerivedColumn("RESOURCEID",associatedQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, 8);
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetAssociatedCriteria);
			}else if("child_asset".equals(referFieldName)&&"asset_connection".equals(parentEntityName)){
				Long entityId=navInfo.getGrandParentInfo().getParentId();
				Long assetTypeId=AssetTypeEntityUtil.getInstance().getIDForAsset();
				Criteria assetCriteria = QueryUtil.getCriteria("Resources", "RESOURCETYPEID", assetTypeId);
				assetCriteria = assetCriteria.and(QueryUtil.getCriteria("Resources", "RESOURCEID", entityId, 1));
				criteria=SDPAPIUtil.mergeCriteria(criteria,assetCriteria);

				SelectQuery connectedQuery=new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				Column connectedColumn = new DerivedColumn("RESOURCEID", connectedQuery);
				Criteria assetConnectedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", connectedColumn, 9);
				SelectQuery connectedToQuery=new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedToQuery.addSelectColumn(Column.getColumn("ResourceConnection", "CONNECTEDRESOURCEID"));
				Column connectedToColumn = new DerivedColumn("CONNECTEDRESOURCEID", connectedToQuery);
				Criteria assetConnectedToCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", connectedToColumn, 9);
				criteria = criteria.and(assetConnectedCriteria).and(assetConnectedToCriteria);

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, 0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), 9);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);
			} else if("parent_asset".equals(referFieldName)&&"asset_connection".equals(parentEntityName)){
				// No RESOURCETYPEID or self-id criterion is added here, unlike the other
				// attachment and connection branches.
				Long entityId=navInfo.getGrandParentInfo().getParentId();

				SelectQuery connectedQuery=new SelectQueryImpl(Table.getTable("ResourceConnection"));
				connectedQuery.addSelectColumn(Column.getColumn("ResourceConnection","RESOURCEID"));
				connectedQuery.setCriteria(QueryUtil.getCriteria("ResourceConnection","CONNECTEDRESOURCEID",entityId));
				Column connectedColumn=new DerivedColumn("RESOURCEID",connectedQuery);
				Criteria assetConnectedCriteria=QueryUtil.getCriteria("Resources","RESOURCEID",connectedColumn,8);

				criteria=SDPAPIUtil.mergeCriteria(criteria,assetConnectedCriteria);
			}
			else if ("used_by_asset".equals(referFieldName)) {

				SelectQuery usedByAssetQuery = new SelectQueryImpl(Table.getTable("LoanResources"));
				usedByAssetQuery.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID"));
				usedByAssetQuery.setCriteria(QueryUtil.getCriteria("LoanResources", "ISRETURNED", false, 0));
				Criteria usedByAssetCri = QueryUtil.getCriteria("Resources", "RESOURCEID", new DerivedColumn("RESOURCEID", usedByAssetQuery), 9);
				criteria = SDPAPIUtil.mergeCriteria(criteria, usedByAssetCri);

				SelectQuery associatedtoQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				associatedtoQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				Column associatedColumn = new DerivedColumn("RESOURCEID", associatedtoQuery);
				Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, 9);
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria);

			}
			else if ("virtual_machine".equals(referFieldName)) {
				SelectQuery vmQuery = new SelectQueryImpl(Table.getTable("Resources"));
				vmQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				// Both joins go from Resources.RESOURCEID to WORKSTATIONID with join type 1, and
				// the null checks below filter on those joined columns.
				vmQuery.addJoin(new Join("Resources", "VMInfo", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1));
				vmQuery.addJoin(new Join("Resources", "VMHosts", new String[] { "RESOURCEID" }, new String[] { "WORKSTATIONID" }, 1));
				Criteria vmCriteria = new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), null, 0);
				vmCriteria = vmCriteria.and(new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), null, 0));
				vmQuery.setCriteria(vmCriteria);
				Column vmColumn = new DerivedColumn("RESOURCEID", vmQuery);
				Criteria vmCrit = QueryUtil.getCriteria("Resources", "RESOURCEID", vmColumn, 8);
				criteria = SDPAPIUtil.mergeCriteria(criteria, vmCrit);
			}
		}
		return criteria;
	}

	@Override
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest,
			NavigationInfo parentInfo) {
		// The puts below assume super returns a non-null object.
		JSONObject customAttributeObject = super.getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
		if (CommonUtil.isValid(f)) {
			Entity entity = f.getEntity();
			if (CommonUtil.isValid(entity)) {
				String fieldName = f.getName();
				String entityName = entity.getName();
				// Checked before the memory rule, so if a field met both conditions the memory
				// base unit written last would win.
				if("asset_sub_processor".equals(entityName) && "speed".equals(fieldName)) {
					customAttributeObject.put("unit", "GHz");
				}
				// Applies only when the request carries input data whose context param is
				// "import"; otherwise memory fields get no unit here.
				if(apiRequest != null && apiRequest.inputData != null  && "import".equals(apiRequest.inputData.getContextParam()) && FieldType.MEMORY.equals(f.getFieldType())) {
					customAttributeObject.put("unit", AssetUtil.getInstance().getBaseUnitForMemoryField(f.getName()));
				}
				// Each view flag is computed per field against that view's field list; the filter
				// and list lists depend on the entity and the request.
				customAttributeObject.put("for_detail_view", AssetField.includedForView(f, "for_detail_view", AssetDetailApiUtil.DETAILS_VIEW_FIELDS));
				customAttributeObject.put("for_filter_view", AssetField.includedForView(f, "for_filter_view", AssetFieldUtil.getInstance().getFilterViewFieldList(entity, apiRequest)));
				customAttributeObject.put("for_list_view", AssetField.includedForView(f, "for_list_view", AssetFieldUtil.getInstance().getListViewFieldList(entity, apiRequest)));
				
				if("Percentage".equals(f.getDisplayType())) {
					customAttributeObject.put("show_progress_bar", true);
				}
			}
		}
		return customAttributeObject;
	}
	
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// An invalid field or child field skips every rule below and goes straight to super.
		if(CommonUtil.isValid(f) && CommonUtil.isValid(childfield)) {
			String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
			// In import context the answer comes only from CHILD_FIELDS_FOR_IMPORT: a parent field
			// missing from the map, or a child not in its list, returns false and never reaches
			// super.
			if("import".equals(contextParam)) {
				HashMap<String, ArrayList<String>> childEntityFieldsMap = AssetConstant.CHILD_FIELDS_FOR_IMPORT;
				List<String> fields = childEntityFieldsMap.get(f.getName());
				if(fields != null && fields.contains(childfield.getName())) {
					return true;
				}
				return false;
			} else if(f.isCollection() && f.isAddRefEntityEnabled() && !f.isInternal()) {
				if(!childfield.isInternal() && !childfield.isIdentifier()) {
					return true;
				}
			}
			else if ("advanced_filter".equals(contextParam)) {
				//for advanced filter, referring entities contribute their partial fields except media ones
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName)) {
						// A referred entity outside defaultAssetReferEntities falls through to
						// super.
						return childfield.isPartialField() && !childfield.isIdentifier() && !childfield.isInternal() && !"media".equals(childfield.getRefEntityName());
					}
				}
			} else {
				Entity referEntity = f.getRefEntity();
				if(CommonUtil.isValid(referEntity)) {
					String referEntityName = referEntity.getName();
					if(defaultAssetReferEntities.contains(referEntityName) || assetReferEntitiesForChildFields.contains(referEntityName)) {
						return childfield.isPartialField() && !childfield.isIdentifier() && !childfield.isInternal();
					}
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}
	
	@Override
	public String[] getFieldsForAllowedValues() {
		String[] fields = super.getFieldsForAllowedValues();
		// Assumes a request is bound to the current context; a null request throws here.
		APIRequest apiRequest = APIContext.getAPIRequest();
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (navInfo != null) {
			String name = apiRequest.navigationInfo.getParentEntity().getName();
			// For booked_asset parents ten more field names are appended. For example, 3 fields
			// from super give a 13-entry array with the extras at indexes 3 to 12. The copy's size
			// must match the number of names set, or trailing entries stay null.
			if ("booked_asset".equals(name)) {
				String[] extraFields = Arrays.copyOf(fields, fields.length + 10);
				extraFields[fields.length] = "product";
				extraFields[fields.length + 1] = "product_type";
				extraFields[fields.length + 2] = "user";
				extraFields[fields.length + 3] = "department";
				extraFields[fields.length + 4] = "site";
				extraFields[fields.length + 5] = "is_loanable";
				extraFields[fields.length + 6] = "barcode";
				extraFields[fields.length + 7] = "org_serial_number";
				extraFields[fields.length + 8] = "loan_start";
				extraFields[fields.length + 9] = "loan_end";
				return extraFields;
			}
		}
		return fields;
	}
	
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// Any non-empty child table name returns a column from the switch, since default also
		// returns one; super is reached only for an invalid table name.
		if(CommonUtil.isValidString(childTable)) {
			switch (childTable) {

				case "ResourceCost":
					return "RESOURCEID";
				// VMInfo links to its parent through HOSTID, not the WORKSTATIONID or RESOURCEID
				// used by the other tables.
				case "VMInfo":
					return "HOSTID";
				case "SoftwareInfo":
					return "WORKSTATIONID";
				case "SystemInfo":
					return "WORKSTATIONID";
				case "SystemHotFixInfo":
					return "WORKSTATIONID";
				case "MobileAppInfo":
					return "RESOURCEID";
				default:
					return "RESOURCEID";
			}
		}
		return super.getParentColumnName(identifierField, parentTable, childTable);
	}

}
