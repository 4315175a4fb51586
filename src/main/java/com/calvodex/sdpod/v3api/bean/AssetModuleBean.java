/*
 * Reads and writes a product type record held as JSON. Getters return null for a missing key, and
 * fetch variants return a given alternative. The references parent, asset_category and asset_type
 * are reduced to ids through getIDForRefEntity. Names missing from the record are read by id from
 * ResourceCategory and ResourceType through CoreDB, and a parent known only by id is loaded
 * through AssetModuleEntityUtil. The parent-based fetch methods each call getParent, so each may
 * read the database again.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;

import org.json.JSONObject;

/**
 * A product type record: the module an asset belongs to.
 */
public class AssetModuleBean extends EntityBeanObject
{
	public Long fetchID(Long alternative)
	{
		Long id = getId();
		return id != null ? id : alternative;
	}

	public String getName()
	{
		return optString("name", null);
	}

	public String fetchName(String alternative)
	{
		String name = getName();
		return name != null ? name : alternative;
	}

	public String fetchAPIPluralName(String alternative)
	{
		// optString returns the alternative when the key is missing or JSON null; getAPIPluralName
		// is the same read with a null default.
		return optString("api_plural_name", alternative);
	}

	public String fetchDisplayPluralName(String alternative)
	{
		return optString("display_plural_name", alternative);
	}

	public String fetchIconURL(String alternative)
	{
		return optString("icon", alternative);
	}

	/**
	 * A product type's API name is its name field.
	 */
	@Override
	public String getAPIName()
	{
		return getName();
	}

	public String getDisplayName()
	{
		return optString("display_name", null);
	}

	public String getAPIPluralName()
	{
		return optString("api_plural_name", null);
	}

	public String fetchDescription(String alternative)
	{
		return optString("description", alternative);
	}

	public Boolean fetchInactive(Boolean alternative)
	{
		// Presence is checked so that a missing or null flag gives the alternative rather than
		// false; fetchIsDefault and fetchHierarchyLevel follow the same rule.
		return has("inactive") && !isNull("inactive") ? Boolean.valueOf(optBoolean("inactive")) : alternative;
	}

	public Boolean fetchIsDefault(Boolean alternative)
	{
		return has("is_default") && !isNull("is_default") ? Boolean.valueOf(optBoolean("is_default")) : alternative;
	}

	/** The level of the product type in its hierarchy: 1 for the top one, 2 for its children, ... */
	public Integer fetchHierarchyLevel(Integer alternative)
	{
		return has("hierarchy_level") && !isNull("hierarchy_level") ? Integer.valueOf(optInt("hierarchy_level")) : alternative;
	}

	public void setHierarchyLevel(Integer level)
	{
		// Putting a null level removes the key, and fetchHierarchyLevel then returns its
		// alternative.
		put("hierarchy_level", level);
	}

	public void setIsChildAllowed(boolean allowed)
	{
		put("is_child_allowed", allowed);
	}

	/**
	 * The parent product type with its details (names, category, type, level, visibility); a parent
	 * given by id only is read.
	 */
	public AssetModuleBean getParent()
	{
		Long parentId = getParentID();
		Object parent = opt("parent");
		// A parent already held as a bean with a name is returned without a read; a parent without
		// a name falls through to the lookup by id.
		if (parent instanceof AssetModuleBean && ((AssetModuleBean) parent).getName() != null)
		{
			return (AssetModuleBean) parent;
		}
		// No parent id means no parent, whatever the parent key holds.
		if (parentId == null)
		{
			return null;
		}
		// The parent is read by id and then filled in by populateModuleBeanObject; the result is
		// not stored back, so every call reads again.
		AssetModuleBean bean = AssetModuleEntityUtil.getInstance().getBeanObject(parentId);
		AssetModuleEntityUtil.getInstance().populateModuleBeanObject(bean);
		return bean;
	}

	public Long getParentID()
	{
		return getIDForRefEntity(opt("parent"));
	}

	public Long fetchParentID(Long alternative)
	{
		Long id = getParentID();
		return id != null ? id : alternative;
	}

	public Long getAssetCategoryID()
	{
		return getIDForRefEntity(opt("asset_category"));
	}

	public Long fetchAssetCategoryID(Long alternative)
	{
		Long id = getAssetCategoryID();
		return id != null ? id : alternative;
	}

	public Long getAssetTypeID()
	{
		return getIDForRefEntity(opt("asset_type"));
	}

	public Long fetchAssetTypeID(Long alternative)
	{
		Long id = getAssetTypeID();
		return id != null ? id : alternative;
	}

	/** The name of the asset category; read by id when the record gives only its id. */
	public String fetchAssetCategoryName(String alternative)
	{
		// The name is taken from the reference object first; the database is read only when the
		// name is missing but an id is present, for example asset_category given as {"id": 12}.
		String name = getDomainNameForRefEntity(opt("asset_category"));
		Long id = getAssetCategoryID();
		if (name == null && id != null)
		{
			name = CoreDB.value("SELECT CATEGORY FROM ResourceCategory WHERE RESOURCECATEGORYID = ?", id);
		}
		return name != null ? name : alternative;
	}

	/** The name of the asset type; read by id when the record gives only its id. */
	public String fetchAssetTypeName(String alternative)
	{
		String name = getDomainNameForRefEntity(opt("asset_type"));
		Long id = getAssetTypeID();
		if (name == null && id != null)
		{
			name = CoreDB.value("SELECT TYPE FROM ResourceType WHERE RESOURCETYPEID = ?", id);
		}
		return name != null ? name : alternative;
	}

	public void setAssetCategory(Long id)
	{
		// Stored as a reference object {"id": id}, which getAssetCategoryID reads back; a null id
		// leaves an empty object, because org.json drops null values.
		put("asset_category", new JSONObject().put("id", id));
	}

	public void setAssetType(Long id)
	{
		put("asset_type", new JSONObject().put("id", id));
	}

	/** The asset category of the parent product type (the parent as given, with its details filled in). */
	public Long fetchParentAssetCategoryID(Long alternative)
	{
		// The parent's own lookup gets the same alternative, so a parent with no category also
		// yields the alternative.
		AssetModuleBean parent = getParent();
		return parent != null ? parent.fetchAssetCategoryID(alternative) : alternative;
	}

	public Long fetchParentAssetTypeID(Long alternative)
	{
		AssetModuleBean parent = getParent();
		return parent != null ? parent.fetchAssetTypeID(alternative) : alternative;
	}

	public String fetchParentAssetCategoryName(String alternative)
	{
		AssetModuleBean parent = getParent();
		return parent != null ? parent.fetchAssetCategoryName(alternative) : alternative;
	}

	public String fetchParentAssetTypeName(String alternative)
	{
		AssetModuleBean parent = getParent();
		return parent != null ? parent.fetchAssetTypeName(alternative) : alternative;
	}

	/** Whether products of the parent, child and sibling product types serve assets of this one (false when not set). */
	public Boolean getParentProductVisibility()
	{
		return optBoolean("parent_product_visibility", false);
	}

	public Boolean getChildProductVisibility()
	{
		return optBoolean("child_product_visibility", false);
	}

	public Boolean getSiblingProductVisibility()
	{
		return optBoolean("sibling_product_visibility", false);
	}

	/**
	 * These checks tell an unset visibility from an explicit false, which the getters cannot do.
	 */
	public boolean hasParentProductVisibility()
	{
		return has("parent_product_visibility") && !isNull("parent_product_visibility");
	}

	public boolean hasChildProductVisibility()
	{
		return has("child_product_visibility") && !isNull("child_product_visibility");
	}

	public boolean hasSiblingProductVisibility()
	{
		return has("sibling_product_visibility") && !isNull("sibling_product_visibility");
	}

	public void setParentProductVisibility(Boolean visible)
	{
		// A null value removes the key, so hasParentProductVisibility then returns false.
		put("parent_product_visibility", visible);
	}

	public void setChildProductVisibility(Boolean visible)
	{
		put("child_product_visibility", visible);
	}

	public void setSiblingProductVisibility(Boolean visible)
	{
		put("sibling_product_visibility", visible);
	}
}
