/*
 * Answers questions about asset product types, each stored as a module: names, ids, parents and
 * children, templates, category and type, and membership in fixed hierarchies. Most answers come
 * from CustomModuleUtil's module details. Asset type, category, level and flags come from the
 * type's ComponentType row, which has the same id. Hierarchy checks resolve a fixed root api name
 * to an id, add its descendants and test membership, so each check builds the set anew. The split
 * of old and new lineages into attached, detached and shared sets serves changes of an asset's
 * type.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.common.util.SDModuleDetail;
import com.adventnet.servicedesk.utils.CoreDB;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Asset product types as modules (EntityDefinition rows of the asset category), each below its parent
 * (asset_computer above asset_workstation, ...).
 */
public class AssetModuleEntityUtil
{
	/**
	 * One shared instance. The class has no fields, so callers share nothing through it.
	 */
	private static final AssetModuleEntityUtil INSTANCE = new AssetModuleEntityUtil();

	public static AssetModuleEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The same helper: every member takes the module it works on. */
	public static AssetModuleEntityUtil getInstance(Object module)
	{
		return INSTANCE;
	}

	/**
	 * The display name of the product type given by id or api name, or null when there is none.
	 */
	public String getDisplayName(Object module)
	{
		// Returns the singular display name, not the plural one.
		SDModuleDetail detail = CustomModuleUtil.getModuleDetails(module);
		return detail != null ? detail.getDisplaySingularName() : null;
	}

	/** The id of the product type of that api name, or null. */
	public Long getID(String apiName)
	{
		return CustomModuleUtil.getEntityID(apiName);
	}

	/** The product types below this one, at any depth. */
	public Collection<Long> getAllChildrenIDs(Long moduleId)
	{
		return CustomModuleUtil.getChildModules(moduleId);
	}

	/** The product type of that api name and all below it. */
	public Collection<Long> getHierarchyIds(String apiName)
	{
		// An unknown api name gives an empty list, so membership tests against it are false. For a
		// known name the type itself comes first, followed by its descendants in the order
		// getAllChildrenIDs gives them.
		Collection<Long> ids = new ArrayList<>();
		Long id = getID(apiName);
		if (id != null)
		{
			ids.add(id);
			ids.addAll(getAllChildrenIDs(id));
		}
		return ids;
	}

	/** Whether the product type was moved to the trash (made inactive); scans refuse such types. */
	public boolean isTrashed(Long moduleId)
	{
		SDModuleDetail detail = CustomModuleUtil.getModuleDetails(moduleId);
		// A type with no details at all is not counted as trashed.
		return detail != null && !detail.isActive();
	}

	/** Whether the product type is asset_computer or lies below it. */
	public boolean isComputerHierarchy(Long moduleId)
	{
		// The root is resolved on every call, and if asset_computer is not defined nothing is in
		// this hierarchy. Example: for a workstation type whose parent list holds the
		// asset_computer id, the parent test finds it and the result is true.
		Long computer = getID("asset_computer");
		return computer != null && moduleId != null && (computer.equals(moduleId) || CustomModuleUtil.getParentModules(moduleId).contains(computer));
	}

	public boolean isComputerHierarchy(Entity entity)
	{
		// The entity's name is taken as the product type's api name.
		return isComputerHierarchy(getID(entity.getName()));
	}

	/**
	 * The api name of the nearest shipped product type (EntityDefinition.IS_DEFAULT), the given one
	 * itself or else its nearest parent that is; null when there is none.
	 */
	public String getApiNameOfClosestTemplate(String apiName, APIRequest request)
	{
		// Builds the line from the type itself up through its parents, nearest first, so the first
		// shipped type met is the closest one. An unknown api name leaves the line empty, and the
		// result is null.
		Long id = getID(apiName);
		ArrayList<Long> line = new ArrayList<>();
		if (id != null)
		{
			line.add(id);
			line.addAll(CustomModuleUtil.getParentModules(id));
		}
		for (Long module : line)
		{
			// Runs one query per step. A null or false IS_DEFAULT moves on to the next parent.
			if (Boolean.TRUE.equals(CoreDB.value("SELECT IS_DEFAULT FROM EntityDefinition WHERE ENTITY_ID = ?", module)))
			{
				return CustomModuleUtil.getEntityName(module);
			}
		}
		return null;
	}

	/**
	 * Splits the product types that an asset belongs to before (old) and after (new) a change of
	 * its type into those it joins (attached), leaves (detached) and keeps (shared); an output
	 * given as null is not filled.
	 */
	public void populateHierarchicalModuleIdsForAsset(Collection<Long> newIds, Collection<Long> oldIds, Collection<Long> attached, Collection<Long> detached, Collection<Long> shared)
	{
		// Null inputs are read as empty. With no old ids everything new is attached, and with no
		// new ids everything old is detached.
		Collection<Long> before = oldIds == null ? new ArrayList<>() : oldIds;
		Collection<Long> after = newIds == null ? new ArrayList<>() : newIds;
		for (Long id : after)
		{
			// An id in both sets is shared, otherwise attached. Example: new [12, 10] and old [11,
			// 10] give attached [12], shared [10] and, below, detached [11]. The contains checks
			// keep the outputs free of duplicates even when they already hold items.
			Collection<Long> target = before.contains(id) ? shared : attached;
			if (target != null && !target.contains(id))
			{
				target.add(id);
			}
		}
		// Second pass over the old ids: those missing from the new set are detached.
		for (Long id : before)
		{
			if (detached != null && !after.contains(id) && !detached.contains(id))
			{
				detached.add(id);
			}
		}
	}

	/** As above for the asset's old and new product type, each standing for itself and its parents. */
	public void populateHierarchicalModuleIdsForAsset(Long newId, Long oldId, Collection<Long> attached, Collection<Long> detached, Collection<Long> shared)
	{
		// Each id is expanded to its lineage first. So moving an asset between two types under the
		// same parent detaches the old type, attaches the new one, and leaves the common parents
		// shared.
		populateHierarchicalModuleIdsForAsset(lineage(newId), lineage(oldId), attached, detached, shared);
	}

	/** The product type and its parents, nearest first; empty for none. */
	Collection<Long> lineage(Long moduleId)
	{
		// LinkedHashSet keeps the nearest-first order and drops a repeated id.
		Collection<Long> ids = new LinkedHashSet<>();
		if (moduleId != null)
		{
			ids.add(moduleId);
			ids.addAll(CustomModuleUtil.getParentModules(moduleId));
		}
		return ids;
	}

	public String getApiName(Long moduleId)
	{
		// No null check here; AssetModuleAPIUtil screens out a null id before calling.
		return CustomModuleUtil.getEntityName(moduleId);
	}

	public String getApiPluralName(Long moduleId)
	{
		SDModuleDetail detail = CustomModuleUtil.getModuleDetails(moduleId);
		return detail != null ? detail.getApiPluralName() : null;
	}

	/** Whether the product type of that api name is in use (not trashed). */
	public Boolean isActive(String apiName)
	{
		SDModuleDetail detail = CustomModuleUtil.getModuleDetails(apiName);
		// An unknown api name gives false rather than null, though the return type is Boolean.
		return detail != null && detail.isActive();
	}

	/** The asset type (ResourceType) of the product type, from its ComponentType row. */
	public Long getAssetTypeID(Long moduleId)
	{
		// Null when the type has no ComponentType row, which makes the asset and component checks
		// below false.
		return CoreDB.longValue("SELECT RESOURCETYPEID FROM ComponentType WHERE COMPONENTTYPEID = ?", moduleId);
	}

	/** The asset category (ResourceCategory: IT, Non-IT) of the product type. */
	public Long getAssetCategoryID(Long moduleId)
	{
		return CoreDB.longValue("SELECT RESOURCECATEGORYID FROM ComponentType WHERE COMPONENTTYPEID = ?", moduleId);
	}

	/** Whether the product type's items are assets (not components, software, ...). */
	public Boolean isAsset(Long moduleId)
	{
		// The asset type id is looked up on every call. A missing asset type, or a product type
		// without a ComponentType row, gives false.
		Long assetType = AssetTypeEntityUtil.getInstance().getIDForAsset();
		return assetType != null && assetType.equals(getAssetTypeID(moduleId));
	}

	public Boolean isITAsset(Long moduleId)
	{
		Long it = AssetCategoryEntityUtil.getInstance().getIDForIT();
		// Both must hold: the items are assets and the category is IT. Because isAsset is tested
		// first, a non-asset skips the category query.
		return isAsset(moduleId) && it != null && it.equals(getAssetCategoryID(moduleId));
	}

	public Boolean isITAsset(String apiName)
	{
		return isITAsset(getID(apiName));
	}

	public Collection<Long> getComputerHierarchyIDs()
	{
		// Each fixed-hierarchy helper below resolves its root by api name and returns it with its
		// descendants. An undefined root gives an empty collection.
		return getHierarchyIds("asset_computer");
	}

	public Collection<Long> getCiscoIPPhoneHierarchyIDs()
	{
		return getHierarchyIds("asset_cisco_ip_phone");
	}

	public Collection<Long> getMobileDeviceHierarchyIDs()
	{
		return getHierarchyIds("asset_mobile_device");
	}

	public boolean isMobileDeviceHierarchy(Entity entity)
	{
		// The entity's own type must be the root or one of its descendants.
		return getHierarchyIds("asset_mobile_device").contains(getID(entity.getName()));
	}

	public boolean isPrinterHierarchy(Entity entity)
	{
		return getHierarchyIds("asset_printer").contains(getID(entity.getName()));
	}

	public boolean isRoomSensorHierarchy(Entity entity)
	{
		return getHierarchyIds("asset_room_sensor").contains(getID(entity.getName()));
	}

	public boolean isRouterHierarchy(Entity entity)
	{
		return getHierarchyIds("asset_router").contains(getID(entity.getName()));
	}

	public boolean isStorageDeviceHierarchy(Entity entity)
	{
		return getHierarchyIds("asset_storage_device").contains(getID(entity.getName()));
	}

	public boolean isSwitchHierarchy(Entity entity)
	{
		return getHierarchyIds("asset_switch").contains(getID(entity.getName()));
	}

	public boolean isVideoEncoderHierarchy(Entity entity)
	{
		return getHierarchyIds("asset_video_encoder").contains(getID(entity.getName()));
	}

	/** The product types right below this one. */
	public Collection<Long> getChildIDs(Long moduleId)
	{
		// Only direct children, ordered by id. Each value is read as a Number and turned into a
		// Long.
		return CoreDB.<Number>column("SELECT ENTITY_ID FROM EntityDefinition WHERE PARENT_ID = ? ORDER BY ENTITY_ID", moduleId).stream().map(Number::longValue).collect(Collectors.toList());
	}

	public Collection<Long> getChildIDs(String apiName)
	{
		return getChildIDs(getID(apiName));
	}

	/** The product type as a record: id, names and icon; null when there is none. */
	public AssetModuleBean getBeanObject(Long moduleId)
	{
		// Only the basic fields are set here. populateModuleBeanObject can add the ComponentType
		// fields later and leaves these keys as they are.
		SDModuleDetail detail = CustomModuleUtil.getModuleDetails(moduleId);
		if (detail == null)
		{
			return null;
		}
		AssetModuleBean bean = new AssetModuleBean();
		bean.put("id", detail.getId()).put("name", detail.getName()).put("api_plural_name", detail.getApiPluralName())
				.put("display_name", detail.getDisplaySingularName()).put("display_plural_name", detail.getDisplayPluralName()).put("icon", detail.getIcon());
		return bean;
	}

	/** Whether the product type's items are components (of assets) rather than assets. */
	public boolean isComponent(Long moduleId)
	{
		// Mirrors isAsset with the component type id, and gives false when there is no
		// ComponentType row.
		Long component = AssetTypeEntityUtil.getInstance().getIDForComponent();
		return component != null && component.equals(getAssetTypeID(moduleId));
	}

	/** Whether the product type is of the IT category. */
	public boolean isIT(Long moduleId)
	{
		Long it = AssetCategoryEntityUtil.getInstance().getIDForIT();
		return it != null && it.equals(getAssetCategoryID(moduleId));
	}

	public boolean isNONIT(Long moduleId)
	{
		Long category = getAssetCategoryID(moduleId);
		// A type with no category is neither IT nor non-IT; only a known category other than IT
		// counts here.
		return category != null && !isIT(moduleId);
	}

	/**
	 * The template a product type is made from: the nearest shipped product type above it, or null
	 * for a top-level one.
	 */
	public String getTemplateName(Long moduleId, String apiName, APIRequest request)
	{
		// The id wins when given, and the api name is used only when the id is null.
		Long id = moduleId != null ? moduleId : getID(apiName);
		SDModuleDetail parent = id != null ? CustomModuleUtil.getParentModule(id) : null;
		// The search starts at the parent, not at the type itself, so even a shipped type's
		// template is the nearest shipped type above it. A type with no parent gives null.
		return parent != null ? getApiNameOfClosestTemplate(parent.getName(), request) : null;
	}

	/** The product types above this one, nearest first. */
	public Collection<Long> getParentIDs(Long moduleId)
	{
		return CustomModuleUtil.getParentModules(moduleId);
	}

	/** The product type right above this one, or null. */
	public Long getParentID(Long moduleId)
	{
		SDModuleDetail parent = CustomModuleUtil.getParentModule(moduleId);
		return parent != null ? parent.getId() : null;
	}

	/** The id of the module category of that name (asset, consumable, ...). */
	public Long getCategoryID(String categoryName)
	{
		return CustomModuleUtil.getCategoryId(categoryName);
	}

	/** Whether a product of the first type may be used by an asset of the second type. */
	public boolean isCompatibleForInstance(Long productTypeId, Long moduleId)
	{
		return ProductTypeEntityUtil.getInstance().isCompatibleForInstance(productTypeId, moduleId);
	}

	/**
	 * The level of the product type in its hierarchy (1 for the top one): ComponentType.HIERARCHY_LEVEL,
	 * else counted from the types above it; 0 for none.
	 */
	public Integer getHierarchyLevel(Long moduleId)
	{
		// No id means level 0.
		if (moduleId == null)
		{
			return 0;
		}
		Number level = CoreDB.value("SELECT HIERARCHY_LEVEL FROM ComponentType WHERE COMPONENTTYPEID = ?", moduleId);
		// Example: with no stored level and two types above it, the level is 2 + 1 = 3.
		return level != null ? level.intValue() : getParentIDs(moduleId).size() + 1;
	}

	/**
	 * Fills the product type's record with what its ComponentType row says: asset category and type
	 * (id and name), level, whether it may have children, product visibility and whether it is
	 * shipped (default); keys the record already has are kept.
	 */
	public void populateModuleBeanObject(AssetModuleBean bean)
	{
		// A bean without an id has no row to read from, so it is left as it is.
		if (bean == null || bean.getId() == null)
		{
			return;
		}
		// LEFT JOINs keep the row when the category or type rows are missing, leaving their names
		// null. The inner JOIN needs a matching EntityDefinition row, or nothing is read.
		List<Object[]> rows = CoreDB.rows("SELECT c.RESOURCECATEGORYID, rc.CATEGORY, c.RESOURCETYPEID, rt.TYPE, c.HIERARCHY_LEVEL, c.IS_CHILD_ALLOWED, c.PARENT_PRODUCT_VISIBILITY, c.CHILD_PRODUCT_VISIBILITY, c.SIBLING_PRODUCT_VISIBILITY, c.INTERNALNAME, e.PARENT_ID FROM ComponentType c JOIN EntityDefinition e ON e.ENTITY_ID = c.COMPONENTTYPEID LEFT JOIN ResourceCategory rc ON rc.RESOURCECATEGORYID = c.RESOURCECATEGORYID LEFT JOIN ResourceType rt ON rt.RESOURCETYPEID = c.RESOURCETYPEID WHERE c.COMPONENTTYPEID = ?", bean.getId());
		if (rows.isEmpty())
		{
			return;
		}
		// Only the first row is read.
		Object[] r = rows.get(0);
		// Category and type become nested objects of id and name, and a null id skips the key
		// entirely. A null name is left out, since org.json's put drops null values.
		putIfAbsent(bean, "asset_category", r[0] == null ? null : new JSONObject().put("id", ((Number) r[0]).longValue()).put("name", r[1]));
		putIfAbsent(bean, "asset_type", r[2] == null ? null : new JSONObject().put("id", ((Number) r[2]).longValue()).put("name", r[3]));
		putIfAbsent(bean, "hierarchy_level", r[4] == null ? null : ((Number) r[4]).intValue());
		putIfAbsent(bean, "is_child_allowed", r[5]);
		putIfAbsent(bean, "parent_product_visibility", r[6]);
		putIfAbsent(bean, "child_product_visibility", r[7]);
		putIfAbsent(bean, "sibling_product_visibility", r[8]);
		// is_default is set from whether INTERNALNAME is present, so any internal name counts as
		// shipped. Being a boolean it is never null, so this key is always added unless the bean
		// already has it.
		putIfAbsent(bean, "is_default", r[9] != null);
		// Only the parent's id is given. A top-level type (null PARENT_ID) gets no parent key.
		putIfAbsent(bean, "parent", r[10] == null ? null : new JSONObject().put("id", ((Number) r[10]).longValue()));
	}

	/**
	 * A null value and an existing key both skip the put, so values already in the bean win over
	 * the row's.
	 */
	private static void putIfAbsent(AssetModuleBean bean, String key, Object value)
	{
		if (value != null && !bean.has(key))
		{
			bean.put(key, value);
		}
	}

	/** Gives the product type's ComponentType row (the CT entity of the same id) the product type's display name. */
	public void updateCTNameAsEntityName(Long productTypeId, String displayName)
	{
		// Renames the ComponentType row whose id equals the product type id. When no row matches,
		// nothing is updated.
		CoreDB.update("UPDATE ComponentType SET COMPONENTTYPENAME = ? WHERE COMPONENTTYPEID = ?", displayName, productTypeId);
	}
}
