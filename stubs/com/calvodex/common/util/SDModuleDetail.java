/*
 * Stand-in for the maker's module description (com.calvodex.common.util.SDModuleDetail): one
 * module (entity) of the program as the module definitions describe it: ids, names, category,
 * parent, entity type, state, creator, permission, sub-entities and configuration values. Filled
 * through its setters by whoever reads the definitions.
 */
package com.calvodex.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDModuleDetail
{
	private Long id;
	private String name;
	private String entityType;
	private Long categoryId;
	private String categoryName;
	private Long parentId;
	private String displaySingularName;
	private String displayPluralName;
	private String apiSingularName;
	private String apiPluralName;
	private String icon;
	private String primaryField;
	private boolean active = true;
	private boolean draft;
	private boolean reportSupported;
	private Long createdBy;
	private Object modulePermission;
	private List<Object> subEntities = new ArrayList<>();
	private final Map<String, String> configuration = new HashMap<>();

	public SDModuleDetail(Long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public Long getId() { return id; }
	public String getName() { return name; }
	/** The entity-type name, e.g. "sub_form", "configuration" or "Association". */
	public String getEntityType() { return entityType; }
	public void setEntityType(String entityType) { this.entityType = entityType; }
	/** The kind named by the entity type, or null for a plain module. */
	public CustomModuleConstants.CustomEntityType getCustomEntityType() { return CustomModuleConstants.CustomEntityType.forTypeName(entityType); }
	public Long getCategoryId() { return categoryId; }
	public void setCategoryId(Long categoryId) { this.categoryId = categoryId; }
	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
	public Long getParentId() { return parentId; }
	public void setParentId(Long parentId) { this.parentId = parentId; }
	public String getDisplaySingularName() { return displaySingularName; }
	public void setDisplaySingularName(String displaySingularName) { this.displaySingularName = displaySingularName; }
	public String getDisplayPluralName() { return displayPluralName; }
	public void setDisplayPluralName(String displayPluralName) { this.displayPluralName = displayPluralName; }
	public String getApiSingularName() { return apiSingularName; }
	public void setApiSingularName(String apiSingularName) { this.apiSingularName = apiSingularName; }
	public String getApiPluralName() { return apiPluralName; }
	public void setApiPluralName(String apiPluralName) { this.apiPluralName = apiPluralName; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getPrimaryField() { return primaryField; }
	public void setPrimaryField(String primaryField) { this.primaryField = primaryField; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isDraft() { return draft; }
	public void setDraft(boolean draft) { this.draft = draft; }
	public boolean isReportSupported() { return reportSupported; }
	public void setReportSupported(boolean reportSupported) { this.reportSupported = reportSupported; }
	public Long getCreatedBy() { return createdBy; }
	public void setCreatedBy(Long createdBy) { this.createdBy = createdBy; }

	/** The module's permission object (the product's CustomPermission), or null when anyone may use it. */
	@SuppressWarnings("unchecked")
	public <T> T getModulePermission() { return (T) modulePermission; }
	public void setModulePermission(Object modulePermission) { this.modulePermission = modulePermission; }

	/** The module's sub-entities (the product's SubEntity objects). */
	@SuppressWarnings("unchecked")
	public <T> List<T> getSubEntities() { return (List<T>) subEntities; }
	public void setSubEntities(List<?> subEntities) { this.subEntities = new ArrayList<>(subEntities); }

	/** A configuration value of the module (e.g. "import_enabled"), as text; null when unset. */
	public String getModuleConfiguration(String key) { return configuration.get(key); }
	public void setModuleConfiguration(String key, String value) { configuration.put(key, value); }

	/** The module as the API shows it. */
	public JSONObject getModuleDetailAsJSON()
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("display_name", displaySingularName);
		json.put("display_plural_name", displayPluralName);
		json.put("api_name", apiSingularName);
		json.put("api_plural_name", apiPluralName);
		json.put("icon", icon);
		json.put("entity_type", entityType);
		json.put("is_active", active);
		json.put("is_draft", draft);
		if (categoryId != null || categoryName != null)
		{
			json.put("category", new JSONObject().put("id", categoryId).put("name", categoryName));
		}
		if (createdBy != null)
		{
			json.put("created_by", new JSONObject().put("id", createdBy));
		}
		return json;
	}
}
