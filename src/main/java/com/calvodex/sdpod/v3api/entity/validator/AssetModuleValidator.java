/*
 * Validates and prepares asset module (product type) beans for the v3 API, on top of the checks in
 * ModuleValidator. On ADD, checkAndFillRefEntityIDs fills in a missing asset category and asset
 * type. doIndividualUniqueCheck and validate reject names that clash with existing module API
 * names, and names equal to their own plural name. validateAndPreProcess checks the category, type
 * and visibility rules that depend on the hierarchy level. preProcess sets the level from the
 * parent, sets the child-allowed flag, inherits visibility flags and, on ADD, builds a default
 * layout.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetCategoryEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleDetailUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.HierarchyConstant;
import com.calvodex.sdpod.v3api.utils.TempHierarchyUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetModuleValidator extends ModuleValidator{

    public AssetModuleValidator(Entity entity) {
        super(entity);
    }


    @Override
    public void checkAndFillRefEntityIDs (EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {

        // Base processing runs first. This override changes the bean only on ADD; on UPDATE
        // category and type are left as they are.
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        EntityOperation op = apiRequest.operation;
        AssetModuleBean bean = (AssetModuleBean) newBean;

        Long parentAssetCategoryID = bean.fetchParentAssetCategoryID(null);
        Long currentAssetCategoryID = bean.fetchAssetCategoryID(null);
        Long parentAssetTypeID = bean.fetchParentAssetTypeID(null);
        Long currentAssetTypeID = bean.fetchAssetTypeID(null);

        if(EntityOperation.ADD.equals(op)) {
            // The category is chosen in this order: the value on the bean, then the parent's
            // category, then the IT or non-IT default depending on whether MDHSettings reports an
            // IT helpdesk.
            if(!CommonUtil.isValidLong(currentAssetCategoryID)) {
                if(CommonUtil.isValidLong(parentAssetCategoryID)) {
                    bean.setAssetCategory(parentAssetCategoryID);
                } else if(MDHSettings.getInstance().isITHelpdesk()) {
                    bean.setAssetCategory(AssetCategoryEntityUtil.getInstance().getIDForIT());
                } else {
                    bean.setAssetCategory(AssetCategoryEntityUtil.getInstance().getIDForNONIT());
                }
            }

            // The type follows the same order, but without an IT split: the bean's value, then the
            // parent's type, then the default asset type ID.
            if(!CommonUtil.isValidLong(currentAssetTypeID)) {
                if(CommonUtil.isValidLong(parentAssetTypeID)) {
                    bean.setAssetType(parentAssetTypeID);
                } else {
                    bean.setAssetType(AssetTypeEntityUtil.getInstance().getIDForAsset());
                }
            }
        }
    }

    @Override
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception{
		AssetModuleBean bean = (AssetModuleBean) currentBean;
		AssetModuleDetailUtil moduleUtil = AssetModuleDetailUtil.getInstance();
		// Only ADD is checked here, and only for the name and api_plural_name fields. Every other
		// field or operation goes straight to the base check.
		if(EntityOperation.ADD.equals(oper)) {
			if("name".equals(field.getName())) {
				String productTypeName = bean.getName();
				// A new name may not equal any existing module API name or plural name. Error 4008
				// carries the localized label of the field that clashed.
				if(moduleUtil.isModuleAPIName(productTypeName) || moduleUtil.isModuleAPIPluralName(productTypeName)) {
					throw new SDPAPIException(4008, ServiceDeskUtil.getInstance().getI18nMessageUserLocale("admin.common.apiname"));
				}
			}
			else if("api_plural_name".equals(field.getName())) {
				String productTypeApiPluralName = bean.getAPIPluralName();
				if(moduleUtil.isModuleAPIName(productTypeApiPluralName) || moduleUtil.isModuleAPIPluralName(productTypeApiPluralName)) {
					throw new SDPAPIException(4008, ServiceDeskUtil.getInstance().getI18nMessageUserLocale("custom.api_plural_name"));

				}
			}
		}
		return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		
		//check user defined field limit
		TempHierarchyUtil.getInstance().validateUdfFieldsLimit(currentBean,req);
		// The UDF limit check above runs before base validation, so exceeding the limit fails
		// before any field checks.
		boolean valid = super.validate(diff, currentBean, req);
		
		AssetModuleBean bean=(AssetModuleBean) currentBean;
		EntityOperation op=req.operation;
		
		// The layout check runs even when base validation returned false.
		CMDBApiUtil.getInstance().checkFieldsAndConstructLayout(diff,currentBean);
		
		// This method never turns a valid result into false. It adds only the exception below and
		// returns the base result unchanged.
		if(valid && EntityOperation.ADD.equals(op)) {
			
			String productTypeName=bean.getName();
			String productTypeApiPluralName=bean.getAPIPluralName();
			
			// For example, name "printer" with plural name "printer" is rejected with 4001 on ADD.
			if(CommonUtil.isEqual(productTypeName, productTypeApiPluralName)) {
				throw new SDPAPIException("product.type.name.duplicate.error", 4001, productTypeName);
			}
		
		}
		return valid;
	}
	
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
		super.validateAndPreProcess(oldBean, newBean);
		
		APIRequest apiRequest=APIContext.getAPIRequest();
		EntityOperation op=apiRequest.operation;

		
		AssetModuleBean bean=(AssetModuleBean) newBean;
		
		if(EntityOperation.ADD.equals(op) || EntityOperation.UPDATE.equals(op)) {
			// The level of a new type is set by preProcess, which runs after this: until then it is one below its parent.
			Integer hierarchy_level=bean.fetchHierarchyLevel(AssetModuleEntityUtil.getInstance().getHierarchyLevel(bean.getParentID()) + 1);
			String parentAssetCategoryName = bean.fetchParentAssetCategoryName(null);  
			String parentAssetTypeName = bean.fetchParentAssetTypeName(null);
			String currentAssetCategoryName = bean.fetchAssetCategoryName(null);
			String currentAssetTypeName = bean.fetchAssetTypeName(null);
			// Levels 1 and 2 may pick their own category and type. From level 3 down, both names
			// must exactly equal the parent's. A missing parent name fails the check.
			if (hierarchy_level!=2 && hierarchy_level!=1) {
				if (parentAssetCategoryName == null || !parentAssetCategoryName.equals(currentAssetCategoryName)) {
					throw new SDPAPIException("product.type.asset.category.child.parent.error", 4001, "asset_category");
				}
				if (parentAssetTypeName == null || !parentAssetTypeName.equals(currentAssetTypeName)) {
					throw new SDPAPIException("product.type.asset.type.child.parent.error", 4001, "asset_type");
				}
			}
			
			// Level-2 types, and the type named asset_asset, may not switch on sibling or parent
			// visibility. Each flag gets its own 4001 error.
			if(hierarchy_level==2 || "asset_asset".equals(bean.getName()) ) {
				Boolean siblingProductVisibility=bean.getSiblingProductVisibility(); 
				if(siblingProductVisibility) {
					throw new SDPAPIException("product.sibling.visibility.error", 4001, "sibling_product_visibiity");
				}
				Boolean parentProductVisibility=bean.getParentProductVisibility(); 
				if(parentProductVisibility) {
					throw new SDPAPIException("product.parent.visibility.error", 4001, "parent_product_visibility");
				}
			}
			

			
					
		}
	}
	
	
	public String getPrefixForCategory() {
		return "custom_asset";
	}
	
	protected boolean isDisplayNameUniqueInCategory(EntityBeanObject currentBean) {
		// Always reports the display name as unique within its category, without querying
		// anything.
		return true;
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		
		// The maximum depth comes from global config, with HierarchyConstant as the fallback when
		// the key is unset. A non-numeric value makes Integer.valueOf throw NumberFormatException.
		String maxProductTypeHierarchyLevel = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ASSET_MODULE_HIERARCHY_LEVEL", "asset");
		Integer maxHierarchyLevel=maxProductTypeHierarchyLevel!=null?Integer.valueOf(maxProductTypeHierarchyLevel):HierarchyConstant.MAX_ASSET_HIERARCHY_LEVEL;

	
		AssetModuleBean currentModuleBean = (AssetModuleBean) currentBean;
		APIRequest apiRequest=APIContext.getAPIRequest();
		EntityOperation operation=apiRequest.operation;
		
		if(EntityOperation.UPDATE.equals(operation)) {
			
			// On UPDATE the level is recomputed only when the parent appears in the diff.
			if(diff!=null && currentModuleBean!=null && diff.containsKey("parent")) {
				Long parentID=currentModuleBean.getParentID();
		        Integer hierarchyLevel=null;
		        Integer parentHierarchyLevel=AssetModuleEntityUtil.getInstance().getHierarchyLevel(parentID);
		        // If the parent's level is not valid per CommonUtil, the level and the
		        // child-allowed flag are left untouched.
		        if(CommonUtil.isValidInteger(parentHierarchyLevel)) {
		        	hierarchyLevel=parentHierarchyLevel+1;
		        	// Children are allowed only when the new level is strictly below the maximum.
		        	// With a maximum of 4, level 3 sets the flag and level 4 does not. The flag is
		        	// never set to false here.
		        	if(maxHierarchyLevel.compareTo(hierarchyLevel)>0) {
		        		currentModuleBean.setIsChildAllowed(true);
		        	}
		        	currentModuleBean.setHierarchyLevel(hierarchyLevel);
		        }
			}

		}
		else if(EntityOperation.ADD.equals(operation)) {
			
			if(currentModuleBean!=null) {
				Long parentID=currentModuleBean.getParentID();
		        Integer hierarchyLevel=null;
		        Integer parentHierarchyLevel=AssetModuleEntityUtil.getInstance().getHierarchyLevel(parentID);
		        
		        if(CommonUtil.isValidInteger(parentHierarchyLevel)) {
		        	hierarchyLevel=parentHierarchyLevel+1;
		        	if(maxHierarchyLevel.compareTo(hierarchyLevel)>0) {
		        		currentModuleBean.setIsChildAllowed(true);
		        	}
		        	currentModuleBean.setHierarchyLevel(hierarchyLevel);
		        }
		        
				// Visibility flags already present on the bean are kept. For children of
				// asset_computer the missing flags become true. For any other parent they are
				// copied from that parent.
				AssetModuleBean parent = currentModuleBean.getParent(); 
				String parentName=parent.getName(); 
				if("asset_computer".equals(parentName)) {
					if (!currentModuleBean.hasChildProductVisibility()) {
						currentModuleBean.setChildProductVisibility(Boolean.TRUE);
					}
					if (!currentModuleBean.hasParentProductVisibility()) {
						currentModuleBean.setParentProductVisibility(Boolean.TRUE);
					}
					if (!currentModuleBean.hasSiblingProductVisibility()) {
						currentModuleBean.setSiblingProductVisibility(Boolean.TRUE);
					}
				} else {
					if (!currentModuleBean.hasChildProductVisibility()) {
						currentModuleBean.setChildProductVisibility(parent.getChildProductVisibility());
					}
					if (!currentModuleBean.hasParentProductVisibility()) {
						currentModuleBean.setParentProductVisibility(parent.getParentProductVisibility());
					}
					if (!currentModuleBean.hasSiblingProductVisibility()) {
						currentModuleBean.setSiblingProductVisibility(parent.getSiblingProductVisibility());
					}
				}
				
				// A single layout named after the display name is created. Any existing "layouts"
				// value is replaced.
				EntityBeanObject thisLayout = EntityBeanObject.getNewBeanObject(Entity.getByName("layout"));
				thisLayout.put("name", currentModuleBean.fetchDisplayName(null));
				currentBean.put("layouts", new JSONArray().put(thisLayout));

				// fetchHierarchyLevel(0) defaults to 0, so a bean with no level never gets the IT
				// sections. Non-IT or other-level types keep a layout with no sections set here.
				if (AssetDOUtil.getInstance().isITAsset(currentModuleBean.getAssetCategoryID(), currentModuleBean.getAssetTypeID()) && currentModuleBean.fetchHierarchyLevel(0) == 2) {

					// The first section sits at row 1, column 1 and lays out five system fields
					// across two columns and three rows.
					EntityBeanObject itSection = EntityBeanObject.getNewBeanObject(Entity.getByName("layout_section"));
					itSection.put("editable", true);
					itSection.put("is_common", false);
					itSection.put("form_type", "none");
					itSection.put("column_count", 2);
					itSection.put("name", currentModuleBean.fetchDisplayName(null));
					itSection.put("collapsed_state", "expanded");
					itSection.put("is_subform", false);
					itSection.put("position", new JSONObject().put("col", 1).put("row", 1));

					itSection.put("fields", new JSONArray()
							// row 1
							.put(new JSONObject().put("name", "sys_uptime").put("position", new JSONObject().put("col", 1).put("row", 1)))
							.put(new JSONObject().put("name", "sys_location").put("position", new JSONObject().put("col", 2).put("row", 1)))
							// row 2
							.put(new JSONObject().put("name", "discovered_serial_number").put("position", new JSONObject().put("col", 1).put("row", 2)))
							.put(new JSONObject().put("name", "sys_name").put("position", new JSONObject().put("col", 2).put("row", 2)))
							// row 3
							.put(new JSONObject().put("name", "sys_description").put("position", new JSONObject().put("col", 1).put("row", 3)))
					);

					// The second section is the first section of the default layout of the
					// asset_sub_network_adapter module. It is moved to row 2, below the IT
					// section.
					org.json.JSONObject layoutObject = CustomModuleUtil.getDefaultLayout(Entity.getByName("module"), CustomModuleUtil.getEntityID("asset_sub_network_adapter"));
					EntityBeanObject networkAdapterSectionBean = (EntityBeanObject) layoutObject.optJSONArray("sections").optJSONObject(0);
					networkAdapterSectionBean.put("position", new JSONObject().put("col", 1).put("row", 2));

					JSONArray sectionArray = new JSONArray();
					sectionArray.put(itSection);
					sectionArray.put(networkAdapterSectionBean);
					thisLayout.put("sections", sectionArray);
				}
			}

		}
		
	}
	
}
