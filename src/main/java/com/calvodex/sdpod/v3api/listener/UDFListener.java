/*
 * Creates, names and removes the physical database columns behind user-defined fields, and keeps
 * field counts and ZRUDFHandler in step with those changes. Before the write, only ADD does work:
 * beforeDBEvent resolves the category's AdditionalFieldAgent, picks the backing table, and derives
 * a column name. It creates the column plus any foreign key, and stores table_name, column_name
 * and admin_label in the bean so the insert saves them. After the write, afterDBEvent updates
 * field counts, drops the columns on delete and notifies ZRUDFHandler. For bulk requests, the
 * count update is deferred to bulkCompletionEvent through the "category" transient value on the
 * request.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.MULTI_LINE;
import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.SINGLE_LINE;
import static com.calvodex.common.util.CustomModuleConstants.CustomFieldType.getFieldType;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES_COLUMNS;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants.FK_CONSTRAINTS;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil.getCategoryInstance;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil.getConfig;
import static com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil.saveSelectableValueAsText;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UDFListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(UDFListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		if (type == EventType.UPDATE) {
			return;
		}
		// For DELETE the field's data is read from the read-only old bean; every other event type
		// reads the new bean.
		EntityBeanObject udfBean = type == EventType.DELETE ? event.old_ro_beanobj : event.new_beanobj;
		String fieldTypeStr = udfBean.getString("field_type");
		CustomFieldType fieldType = getFieldType(fieldTypeStr);
		EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
        if(type == EventType.ADD) {
        	//Dynamic Table
    		boolean saveAsText=false;
    		// A partial category bean may carry little more than its id, so it is reloaded and put
    		// back into the field bean. Later lookups of "category" in the helper methods then see
    		// the full object.
    		if (categoryBean.isPartialObject()) {
                Long catId=categoryBean.getId();
                categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", catId);
                udfBean.put("category", categoryBean);
    		}
    		// Only selectable fields whose choices do not come from another entity's instances can
    		// be stored as text, and the category decides through saveSelectableValueAsText.
    		// saveAsText later switches the column prefix to UDF_CHAR and is passed on to
    		// getColumnDataType.
    		if(fieldType.isSelectable() && udfBean.isNull("reference_entity") && udfBean.isNull("refer_field")){ // Not a field with choices from entity instance
    			saveAsText = saveSelectableValueAsText(categoryName);
    		}
    		// Determine table
    		AdditionalFieldAgent udfAgent = getCategoryInstance(categoryName);
    		String udfTable = udfAgent.getUDFTable(udfBean);
    		if(fieldType == SINGLE_LINE || fieldType == MULTI_LINE){ // Text columns may need a different table
    			udfTable=udfAgent.changeUDFTableForColumnCreation(udfTable, udfBean);
    		}
    		// table_name has to be in the bean before getNextFreeColumnName runs, because that
    		// method reads it back to load the table definition.
    		udfBean.put("table_name", udfTable);
    		
    		// Determine column
    		String columnName;
    		// With prefix support, the column is the upper-cased api name: "cost_centre" becomes
    		// COST_CENTRE, or COST_CENTRE_ followed by the helpdesk id when the agent asks for it.
    		// A name already aliased in the category is rejected with INVALID_API_NAME.
    		if(Boolean.parseBoolean(String.valueOf(getConfig(categoryName, "is_udf_prefix_supported")))){
    			udfBean.put("admin_label", fieldType.getAdminLabel());
    			StringBuilder c = new StringBuilder(udfBean.getString("name").toUpperCase());
    			if(udfAgent.isHelpDeskIDAppendInColumnName(udfBean)){
    				c.append("_").append(MDHThreadLocal.getHelpdesk());
    			}
    			columnName = c.toString();
    			// Provided api name should not already exist for the given category
    			if(isColumnNameAlreadyExists(udfBean, columnName)) {
    				LOGGER.log(Level.SEVERE, "There is already a column named: {0} with same api name for the given category: {1}", new Object[]{columnName, categoryName});
    				throw new SDPAPIException(APICodes.CodeEnum.INVALID_API_NAME.getCode());
    			}
    		} else {
    			columnName = getNextFreeColumnName(udfBean, fieldType, saveAsText);
        	}
    		
    		// Add the column to udf table
    		addDynamicColumn(udfTable, columnName, udfBean, fieldType, saveAsText, false);
    		// column_name is written only after the column has been added, so a failure while
    		// adding the column leaves it unset.
    		udfBean.put("column_name", columnName);
    		
    		// Other table creation
    		List<String> extraTableList = udfAgent.getExtraTablesForColumnCreation(udfBean);
    		// Each extra table named by the agent gets the same column name, resolved through its
    		// dynamic table name. The forExtraTable flag keeps these calls from overwriting the
    		// bean's fk_constraint.
    		if(!extraTableList.isEmpty()){
    			for(String table : extraTableList){
    				addDynamicColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName, udfBean, fieldType, saveAsText, true);
    			}
    			
    		}
    		
    		// Attribute keys are paired with ADDITIONAL_ATTRIBUTES_COLUMNS in iteration order. The
    		// loop stops when either side runs out, so attributes beyond the available column
    		// names get no column_name.
    		if(!udfBean.isNull("options_additional_attribute_config")) {
    			JSONObject additionalAttributes = udfBean.getJSONObject("options_additional_attribute_config");
    			Iterator<String> iterator = additionalAttributes.keys();
    			Iterator<String> columnIterator = ADDITIONAL_ATTRIBUTES_COLUMNS.iterator();
    			while(iterator.hasNext() && columnIterator.hasNext()) {
    				String attribute = iterator.next();
    				String attrColumnName = columnIterator.next();
    				additionalAttributes.getJSONObject(attribute).put("column_name", attrColumnName);
    			}
    		}
        }
	}
	
	/**
	 * Returns true when the category already has at least one ColumnAliases row with exactly this
	 * column name. The query runs on the current data access when the category config has a
	 * portal, and across all helpdesks' data otherwise.
	 */
	private boolean isColumnNameAlreadyExists(EntityBeanObject udfBean, String columnName) throws Exception{
		EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
		AdditionalFieldAgent udfAgent = getCategoryInstance(categoryName);
		EntityBeanObject categoryConfigBean = udfAgent.getCategoryConfigBean(udfBean);
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
		query.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), QueryConstants.EQUAL );
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL ));
		query.setCriteria(crit);
		
		DataObject dob = null;
		if (!categoryConfigBean.isNull("portal")) {
			dob = DataAccessUtil.getInstance().get(query);
		} else {
			dob = MDHSettings.getInstance().getAllHelpdeskData(query);
		}
		return dob.containsTable("ColumnAliases") && dob.get("ColumnAliases", "COLUMNNAME").hasNext();
	}
	
	/**
	 * Returns the lowest numbered slot of the field type's prefix that is not in use, and sets
	 * admin_label to match. For example, with prefix P and P1, P2 and P4 taken, the loop tries P1,
	 * then P2, then stops at P3, and admin_label becomes the type's label plus " 3".
	 */
	private String getNextFreeColumnName(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText) throws Exception {	
		String partialColName = (fieldType.isSelectable() && saveAsText) ? "UDF_CHAR" : fieldType.getColumnName();
		
		EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
		AdditionalFieldAgent udfAgent = getCategoryInstance(categoryName);
		EntityBeanObject categoryConfigBean = udfAgent.getCategoryConfigBean(udfBean);
		
		String tableName = udfBean.getString("table_name");
		TableDefinition tableDefinition =  MetaDataUtil.getTableDefinitionByName(tableName);
		List<String> columnNames = tableDefinition.getColumnNames();
		Set<String> inUseColumns = new HashSet<String>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryBean.getId(), QueryConstants.EQUAL );
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), partialColName, QueryConstants.STARTS_WITH));
		query.setCriteria(crit);
		SortColumn sortCol = new SortColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"), false);
		query.addSortColumn(sortCol);
		
		DataObject dob = null;
		if (!categoryConfigBean.isNull("portal")) {
			dob = DataAccessUtil.getInstance().get(query);
		} else {
			dob = MDHSettings.getInstance().getAllHelpdeskData(query);
		}
		// Physical columns of the table count as in use too, so a column that exists without an
		// alias row in this category is not handed out again.
		for (String name : columnNames) {
			if (name.startsWith(partialColName)) {
				inUseColumns.add(name);
			}
		}
		if(dob.containsTable("ColumnAliases")) {
			Iterator<String> iter = dob.get("ColumnAliases", "COLUMNNAME");
    		while(iter.hasNext()) {
    			String obj = iter.next();
    			inUseColumns.add(obj);
    		}		
		}
		
		int iterate = 1;
		String columnName = partialColName + iterate;
		int colSize = inUseColumns.size();
		// With n names in use, at most n of P1..Pn can be taken, so the loop never needs to pass
		// P(n+1). If P1..Pn are all taken, iterate ends at n+1 and P(n+1) is returned.
		while (iterate <= colSize && inUseColumns.contains(columnName)) {
			iterate++;
			columnName = partialColName + iterate;
		}
		udfBean.put("admin_label", fieldType.getAdminLabel() + " " + iterate);
		return columnName;
	}

	/**
	 * Asks the agent for the column's data type and creates the column. A foreign key is added
	 * only for BIGINT columns of fields that reference an entity or are selectable.
	 */
	private void addDynamicColumn(String tableName, String columnName, EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText, boolean forExtraTable) throws Exception {
		
		String category = udfBean.getEntityBeanObject("category").getString("name");
		AdditionalFieldAgent udfAgent = getCategoryInstance(category);
		String dataType = udfAgent.getColumnDataType(udfBean, fieldType, saveAsText, tableName);
		
		// Add the column
		CustomModuleUtil.addDynamicColumn(tableName, columnName, dataType, -1);
		
		// Add constraint
		if("BIGINT".equals(dataType) && (!udfBean.isNull("reference_entity") || fieldType.isSelectable())){
			String refTable;
			String refColumn;
			// Without reference_entity, the options live in the category's option_entity, so the
			// key points at that entity's table and PickListID. For the main table, "restrict" is
			// then replaced by the agent's constraint below.
			if(udfBean.isNull("reference_entity")){
				String entityName = (String) getConfig(category, "option_entity");
				Entity refEnt = Entity.getByName(entityName);
				refTable = refEnt.getIdentifierField().getTableName();
				refColumn = "PickListID";
				udfBean.put("fk_constraint", "restrict");
			} else {
				Entity refEnt;
				// Attachment fields always reference the attachment entity's identifier column,
				// whatever reference_entity names.
				if (fieldType == CustomFieldType.ATTACHMENT){
					refEnt= Entity.getByName("attachment");
				} else {
					refEnt = Entity.getByName(udfBean.getEntityBeanObject("reference_entity").optString("name"));
				}
				Field idField = refEnt.getIdentifierField();
				refTable = idField.getTableName();
				refColumn = idField.getColumnName();
			}
			// The agent's constraint code goes to addForeignKey for every table. Its
			// FK_CONSTRAINTS mapping is written into the bean only for the main table.
			int fkConstraint = udfAgent.getFKConstraint(tableName, udfBean);
			if (!forExtraTable) {
				udfBean.put("fk_constraint", (Object) FK_CONSTRAINTS.get(fkConstraint));
			}
			CustomModuleUtil.addForeignKey(tableName, refTable, columnName, refColumn, fkConstraint);
		}
	}

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    	EventType type = event.getType();
    	// For DELETE and MARKED_AS_DELETED the field's data comes from the request's
    	// authInfo.oldBean.
    	EntityBeanObject udfBean = (type == EventType.DELETE || type == EventType.MARKED_AS_DELETED) ? event.request.authInfo.oldBean : event.new_beanobj;
    	EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
    	String category = categoryBean.getString("name");
    	String tableName = udfBean.getString("table_name");
    	String columnName = udfBean.getString("column_name");
    	String fieldTypeStr = udfBean.getString("field_type");
    	CustomFieldType customFieldType = getFieldType(fieldTypeStr);
    	
    	AdditionalFieldAgent udfAgent = getCategoryInstance(category);
    	if (type == EventType.ADD || type == EventType.DELETE) {
    		APIRequest apiRequest = event.request;
        	// A single request updates the count at once. A bulk request records only the first
        	// category id it sees, and bulkCompletionEvent recounts once at the end.
        	if (!apiRequest.isBulkOperation()) { // If not a bulk operation
        		udfAgent.updateFieldsCount(udfBean, categoryBean);
        	} else {
        		if (apiRequest.getTransientValue("category") == null) {
					apiRequest.setTransientValue("category", categoryBean.getId());
				}
        	}    		
    		// Referenced attachments are marked deleted before the column is dropped, because
    		// removeAssociatedAttachments reads their ids from that column.
    		if (type == EventType.DELETE) { // If delete
    			if(customFieldType.equals(CustomFieldType.ATTACHMENT))
    				removeAssociatedAttachments(udfBean);

    			CustomModuleUtil.removeColumn(tableName, columnName);
    			
    			List<String> extraTableList = udfAgent.getExtraTablesForColumnCreation(udfBean);
    			if(!extraTableList.isEmpty()){
    				for(String table : extraTableList){
    					CustomModuleUtil.removeColumn(MDHSettings.getInstance().getDynamicTableName(table), columnName);
    				}
    			}
    		} 
    		
    	}
    	
    	//forcalling ZR udf handler,
    	Map<String, FieldDiff> diff = event.differingValues;
    	// ZRUDFHandler is told only about non-encrypted fields that are neither attachments nor
    	// HTML. It hears of every add and delete, and of other events only when display_name
    	// changed; a change there is treated as a rename.
    	if (!udfBean.getBoolean("is_encrypted")&& !customFieldType.equals(CustomFieldType.ATTACHMENT) && !customFieldType.equals(CustomFieldType.HTML) && (type == EventType.ADD || type == EventType.DELETE || (((diff != null) && (diff.containsKey("display_name") ))))) {
    		String operation = "";
    		if(type == EventType.ADD) {
    			operation = "add";
    		}else if(type == EventType.DELETE) {
    			operation = "delete";
    		}else if(diff != null && diff.containsKey("display_name")) {
    			operation = "rename";
    		}
    		String referEntityName = null;
    		// For selectable fields, the referenced entity name is sent when one is set, otherwise
    		// the category's option_entity. Fields whose values are stored as text send null.
    		if (customFieldType.isSelectable()) {
				if (!udfBean.isNull("reference_entity")) {
					referEntityName = udfBean.getEntityBeanObject("reference_entity").getString("name");
				} else if (!saveSelectableValueAsText(category)) {
					// To get the option entity name
					referEntityName = (String) getConfig(category, "option_entity");
				}
			}
    		
    		// A failure here is logged and not rethrown, so the field operation itself still
    		// completes.
    		try {
    			ZRUDFHandler.getInstance().updateZRAdditionalFields(tableName, columnName, udfBean.getString("display_name"), true, fieldTypeStr, operation, referEntityName, udfBean.getId());
    		}catch(Exception exception) {
    			LOGGER.log(Level.SEVERE, "Error while calling updateZRAdditionalFields", exception);
    		}
    	}
    			
    	// The agent's post-processing runs for every event type that reaches this listener.
    	udfAgent.fieldsPostDBOperations(event);
		
	}
    
    /**
     * Sets ISDELETED on each SDeskAttachment row whose id appears as a non-null value in the
     * field's column, using the column as an IN sub-query. Rows are flagged, not removed.
     */
    void removeAssociatedAttachments(EntityBeanObject entityBeanObject) throws Exception {
		String tableName = entityBeanObject.getString("table_name");
		String columnName = entityBeanObject.getString("column_name");

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
		selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL));

		DerivedColumn derivedColumn = new DerivedColumn("ATTACHMENTID", selectQuery);
		UpdateQuery updateQuery = new UpdateQueryImpl("SDeskAttachment");
		updateQuery.setUpdateColumn("ISDELETED", true);
		updateQuery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), derivedColumn, QueryConstants.IN));

		DataAccessUtil.getInstance().update(updateQuery);
    }

	@Override
	@ListenerEvents({
			@ListenerEvent( eventType = EventType.ADD, policyType = PolicyType.ALL),
			@ListenerEvent( eventType = EventType.DELETE, policyType = PolicyType.ALL)
	})
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		// The recount runs only when the bulk call succeeded. It uses the category id stored by
		// afterDBEvent and a temporary category bean holding that id and the name looked up from
		// it.
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) { // If bulk operation is successfull
			Long categoryId = (Long) apiRequest.getTransientValue("category");
			String category = CustomModuleUtil.getCategoryName(categoryId);
			EntityBeanObject categoryBean = EntityBeanUtil.getTempObject(Entity.getByName("category"), categoryId);
			categoryBean.put("name", category);
			AdditionalFieldAgent udfAgent = getCategoryInstance(category);
			udfAgent.updateFieldsCount(null, categoryBean);
		}
	}
}
