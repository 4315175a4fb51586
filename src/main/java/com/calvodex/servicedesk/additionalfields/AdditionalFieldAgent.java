/*
 * Answers the storage questions for one category's additional fields: a field's table and column
 * type, how many options may be picked, whether column names carry the portal id, and the delete
 * rule of a foreign key. It reads the category's settings through AdditionalFieldUtil and its
 * configuration records. It also keeps the category's field count current and drops the entity
 * meta cache after fields or options change. AdditionalFieldUtil.getCategoryInstance builds it, or
 * a subclass that the category names, from the category name, so a subclass needs a public
 * constructor that takes that name.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The additional-field (UDF) rules of one category of entities, from its configuration.
 */
public class AdditionalFieldAgent
{
	/**
	 * The category name that every settings lookup uses; fixed at construction.
	 */
	private final String category;

	public AdditionalFieldAgent(String category)
	{
		this.category = category;
	}

	/** How many options a multi-select or check-box field of the category may have selected. */
	public int getMaxOptionsAllowedToSelect(CustomFieldType fieldType)
	{
		// A check box reads the check-box limit; every other field type reads the multi-select
		// limit.
		String key = fieldType == CustomFieldType.CHECK_BOX ? AdditionalFieldConstants.MAX_CHECKBOX_OPTIONS_ALLOWED_TO_SELECT : AdditionalFieldConstants.MAX_MULTI_SELECT_OPTIONS_ALLOWED_TO_SELECT;
		// The setting must be a number; if neither the category nor the general entry has it, the
		// null makes intValue throw.
		return ((Number) AdditionalFieldUtil.getConfig(category, key)).intValue();
	}

	/**
	 * The category's configuration for the field's module (its "module"), else the category's
	 * own; null when the category has none.
	 */
	public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception
	{
		// The field must have a category, whose id selects the configuration.
		Long categoryId = udfBean.getEntityBeanObject("category").getId();
		EntityCategoryConfigHandler handler = (EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance();
		// A field without a module, or whose module reference yields no id, goes straight to the
		// category-wide configuration.
		Long moduleId = udfBean.getIDForRefEntity(udfBean.opt("module"));
		EntityBeanObject config = moduleId != null ? handler.getEntityCategoryConfigBean(categoryId, moduleId) : null;
		// The module-specific configuration wins; the lookup with a null module is the fallback.
		return config != null ? config : handler.getEntityCategoryConfigBean(categoryId, null);
	}

	/** The table that holds the category's additional fields (its configuration's current table). */
	public String getUDFTable(EntityBeanObject udfBean) throws Exception
	{
		EntityBeanObject config = getCategoryConfigBean(udfBean);
		if (config == null)
		{
			// Error 4001 names "category" as the faulty input when the field's category has no
			// configuration.
			throw new SDPAPIException(4001, "category");
		}
		return config.getString("current_table");
	}

	/** The table for a new text column: the category keeps all its text fields in its own table. */
	public String changeUDFTableForColumnCreation(String udfTable, EntityBeanObject udfBean)
	{
		return udfTable;
	}

	/** Whether column names carry the portal's id: only for categories whose fields every portal shares. */
	public boolean isHelpDeskIDAppendInColumnName(EntityBeanObject udfBean)
	{
		return Boolean.TRUE.equals(AdditionalFieldUtil.getConfig(category, "field_shareable"));
	}

	/** The other tables that get the same column (none for this category). */
	public List<String> getExtraTablesForColumnCreation(EntityBeanObject udfBean)
	{
		return new ArrayList<>();
	}

	/**
	 * The type of the field's column: ids (BIGINT) for a field that refers to an entity or to
	 * stored options, else the type of its kind.
	 */
	public String getColumnDataType(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText, String tableName)
	{
		// && binds tighter than ||, so saveAsText matters only for selectable fields. A reference
		// field or an attachment is always BIGINT; a selectable field is BIGINT unless saveAsText
		// is true, and a null saveAsText counts as false.
		if (!udfBean.isNull("reference_entity") || fieldType == CustomFieldType.ATTACHMENT || fieldType.isSelectable() && !Boolean.TRUE.equals(saveAsText))
		{
			return "BIGINT";
		}
		// Only a selectable field saved as text reaches CHAR; a text field, for example, takes the
		// report data type of its API type.
		return fieldType.isSelectable() ? "CHAR" : CustomModuleUtil.getReportDataType(fieldType.getApiType());
	}

	/** The delete rule of the field's foreign key (AdditionalFieldConstants.FK_CONSTRAINTS): the field's own, else restrict. */
	public int getFKConstraint(String tableName, EntityBeanObject udfBean)
	{
		// A field with no fk_constraint, or with a name that FK_CONSTRAINTS does not know, falls
		// back to 0.
		Integer code = udfBean.isNull("fk_constraint") ? null : AdditionalFieldConstants.FK_CONSTRAINTS.getKey(udfBean.getString("fk_constraint"));
		return code != null ? code : 0;
	}

	/** Records on the category's configurations how many additional fields the category has. */
	public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject categoryBean)
	{
		// The count is recomputed from ColumnAliases rather than incremented, so it stays correct
		// if run twice or after a delete. Every configuration row of the category gets the same
		// total.
		CoreDB.update("UPDATE EntityCategoryConfig SET TOTAL_FIELDS = (SELECT COUNT(*) FROM ColumnAliases WHERE CATEGORY_ID = ? AND IS_UDF = TRUE) WHERE CATEGORY_ID = ?", categoryBean.getId(), categoryBean.getId());
	}

	/** After a field changes, the entities are read afresh with their fields. */
	public void fieldsPostDBOperations(EntityEvent event)
	{
		CustomModuleUtil.invalidateEntityMetaCache();
	}

	/** After the options of a field change (once per record, or once for a bulk request). */
	public void optionsPostDBOperations(EntityEvent event, boolean isBulk)
	{
		CustomModuleUtil.invalidateEntityMetaCache();
	}
}
