/*
 * Supplies the query and metadata hooks for the switch sub-form, whose rows live in SwitchPort.
 * Get queries join all tables except EntityInstanceAssociation as left joins, then attach that
 * table through CMDBApiUtil and select its three ID columns. List queries drop the table as well
 * and add the same join in applyEntityScope, but only when the input references a linked entity.
 * Metainfo hides internal fields and, in the udf_refer_entity_fields context, the "switch" field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwitchSubFormHandler extends AssetSubFormHandler {
	public SwitchSubFormHandler(Entity entity) {
		super(entity);
	}

	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
		// A SwitchPort child links to either a Resources or a SwitchAsset parent by RESOURCEID;
		// every other table pair defers to the asset sub-form rule.
		if(("Resources".equals(parentTable) || "SwitchAsset".equals(parentTable)) && "SwitchPort".equals(childTable) ) {
			// Resource
			return "RESOURCEID";
		} else {
			return super.getParentColumnName(identifierField, parentTable, childTable);
		}
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// A field that fails isValid goes straight to the base rule; a valid internal field is
		// hidden in every context.
		if(CommonUtil.isValid(field)){
			if(field.isInternal()) {
				return false;
			}
			String contextParam = AssetAPIRequestUtil.getContextParam(inputData);
			if( "udf_refer_entity_fields".equalsIgnoreCase(contextParam) ){
				String fieldName = field.getName();
				// In this context every other non-internal field is listed without asking the base
				// class. The name match is case-sensitive, unlike the context match above.
				if( fieldName.equals("switch") ) {
					return false;
				}
				return true;
			}
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables=new ArrayList();
		listViewTables.addAll(entity.getAllTablesForListView());
		// The tables are copied first, so removing EntityInstanceAssociation here leaves the
		// entity's own list unchanged, and applyEntityScope still sees it there.
		listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		Field field= EntityFields.getIdentifierField(entity);
		String tableName=field.getTableName();
		String colName=field.getColumnName();
		Criteria crit=new Criteria(Column.getColumn(tableName,colName),id,QueryConstants.EQUAL);
		SelectQuery query=null;

		List<String> allTables = new ArrayList<>();
		allTables.addAll(this.entity.getAllTablesForGetOperation());
		allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
		// All joins are left joins, so a port with no row in an optional table is still returned.
		// The array is sized after the removal, so it has one flag per remaining table.
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		query=QueryConstructor.get(allTables,isLeftJoins,crit);

		List<Field> fields = EntityFields.getUDFHolderFields(this.entity);
		for (Field udfField: fields) {
			UDFValueHandler.appendTableToQuery(query, udfField, true);
		}

		// Uses the fixed name "asset_sub_switch_port" and SwitchPort.SWITCHPORTID, whereas the
		// list path uses the entity's name and identifier field.
		CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "asset_sub_switch_port", "SwitchPort", "SWITCHPORTID");

		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		return query;
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);

		// Checked against the entity's full list-view tables, which still include the association
		// table.
		if(this.entity.getAllTablesForListView().contains("EntityInstanceAssociation")){
			Field idField = this.entity.getIdentifierField();

			try {
				APIRequest apiRequest = APIContext.getAPIRequest();
				ListInfo input= apiRequest.inputData!=null ? apiRequest.inputData.getListInfo() : null;
				// The join and its columns are added only when the list input references a linked
				// entity. Any exception leaves the query with only the base scope applied.
				if (CMDBApiUtil.getInstance().isLinkedEntityInInput(input)){
					CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, this.entity.getName(), idField.getTableName(), idField.getColumnName());

					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				}
			}catch (Exception e){}
		}
	}
}
