/*
 * Utility methods for the asset API, grouped around four jobs: deciding whether an incoming entity
 * bean changes any stored field value, keeping assets' product and product type associations in
 * step when a product, product type or asset changes, deleting assets along with their dependent
 * rows, and checking whether a user may reach an asset. The change check descends from whole beans
 * to single fields and back into nested beans through the overloads of isValueDifferent. The
 * product type updates share one order: load the affected assets' DataObject first, then remove
 * detached associations, add attached ones, update the asset's product where needed, and finally
 * update the remaining associations, all against that same DataObject.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.MutablePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssetUtil {
	protected static final Logger LOGGER = Logger.getLogger(AssetUtil.class.getName());
	
	/**
	 * Shared instance; getInstance creates it on the first call and returns the same object on
	 * every later call.
	 */
	private static AssetUtil util = null;
	
	/**
	 * Return static instance
	 * 
	 * @return {@link AssetUtil}
	 */
	public static AssetUtil getInstance() {
			try {
				if(util==null) {
					util = new AssetUtil();
				}
			} catch (Exception e) {
			}

		return util;
	}

	
	/*
	 * Check whether EntityBeanObject are different  
	 */
	private static boolean isBeanDifferent(EntityBeanObject oldEbo, EntityBeanObject newEbo) throws Exception{
		// Exactly one side null counts as a change; when both are null,
		// isValueDifferent(EntityBeanObject, EntityBeanObject) returns false, so no change is
		// reported.
		if((oldEbo==null && newEbo != null) || (oldEbo != null && newEbo==null)) {
			return  true;
		}
		return isValueDifferent(oldEbo, newEbo);
	}

	/*
	 * Maps the id of each bean in the given array to the bean
	 */
	private static Map<Long, EntityBeanObject> getIdVsEboMap(Object arrayObject){
		Map<Long, EntityBeanObject> idVsEboMap = new HashMap<Long, EntityBeanObject>();
		
		// Both Java null and JSONObject.NULL mean an absent array and yield an empty map.
		if(arrayObject == null || arrayObject == JSONObject.NULL) {
			return idVsEboMap;
		}
		JSONArray array = (JSONArray)arrayObject;
		EntityBeanObject ebo;
		
		for (int i = 0; i < array.length(); i++) {
			// A null element is stored under a null key, so several null elements collapse into
			// one entry and the map can end up smaller than the array.
			if(array.get(i) == JSONObject.NULL) {
				idVsEboMap.put(null, null);
			}else {
				ebo = (EntityBeanObject) array.get(i);
				idVsEboMap.put(ebo.getId(), ebo);	
			}
		}
		return idVsEboMap;
	}

	/**
	 * Compares one field's old and new values. A relation-entity reference is never reported as
	 * changed; other references are compared by id and, when nested beans may be added, bean by
	 * bean; plain fields are normalized by their field type before comparison.
	 */
	private static boolean isValueDifferent(Object oldVal, Object newVal, Field field) throws Exception{
		Entity refEntity;
		if(field.getRefEntityName()!=null) {
			refEntity=field.getRefEntity();
			if(refEntity.isRelationEntity()) {
				return false;
			}
			if(field.isCollection()) {
				Map<Long, EntityBeanObject> newIdMap = getIdVsEboMap(newVal);
				Map<Long, EntityBeanObject> oldIdMap = getIdVsEboMap(oldVal);
				// Differing id sets, for example old ids {1, 2} against new ids {1, 3}, mean a
				// member was added or removed.
				if(!newIdMap.keySet().equals(oldIdMap.keySet())) {
					return true;
				}
				if(field.isAddRefEntityEnabled()) {
					JSONArray array=null;
					if(newVal!=null && newVal!=JSONObject.NULL) {
						array =(JSONArray)newVal;
						// A smaller map than array means ids repeated or several nulls collapsed;
						// for example new ids [4, 4] give a map of size 1 against length 2, which
						// counts as a change.
						if(newIdMap.size()!= array.length()) {
							return true;
						}
					}
					
					// Each new nested bean is compared with the old bean of the same id, which
					// recurses into isValueDifferent for every field of that bean.
					for(Long id: newIdMap.keySet()) {				
						if(isBeanDifferent(oldIdMap.get(id), newIdMap.get(id))) {
							return true;
						}
					}	
				}
			}
			else if(field.isAddRefEntityEnabled()) {
				// Empty pairs stand in when a side is null, so getLeft and getRight return null
				// instead of failing.
				MutablePair<Long, EntityBeanObject> pair = new MutablePair<Long, EntityBeanObject>();
				if(newVal!=null && newVal!=JSONObject.NULL) {
					EntityBeanObject newEbo = (EntityBeanObject)newVal;
					pair = new MutablePair<Long, EntityBeanObject>(newEbo.getId(), newEbo);
				}
				
				MutablePair<Long, EntityBeanObject> pair1 = new MutablePair<Long, EntityBeanObject>();
				if(oldVal!=null && oldVal!=JSONObject.NULL) {
					EntityBeanObject oldEbo = (EntityBeanObject)oldVal;
					pair1 = new MutablePair<Long, EntityBeanObject>(oldEbo.getId(), oldEbo);
				}
				// A new bean without an id skips this check; a new id of 5 against a stored id of
				// 7 is a change.
				if(pair.getLeft()!=null && !pair.getLeft().equals(pair1.getLeft())) { //user given id not equal to db
					return true;
				}
				
				if(isBeanDifferent(pair1.getRight(), pair.getRight())) { // compares the user given fields with db
					return true;
				}
			}else {
				if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
					return true;
				}
			}
		}else {
			// Only single values go through valueOf; collections are passed to valueDiffers as
			// they are.
			if(!field.isCollection()) {
				oldVal = field.getFieldType().valueOf(field, oldVal);
				newVal = field.getFieldType().valueOf(field, newVal);
			}
			if(APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
				return true;
			}
		}
		return false;
	}

  /**
   * Field-level entry point. Only fields present in the new bean are compared, so a partial update
   * never reports fields it did not send. Reference values that are stored directly are first
   * resolved through getCurrentValueInDB.
   */
  public static boolean isValueDifferent(Field field, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception { 
    // Standalone CRUD fields without nested add, and group holders, are never treated as changed
    // here.
    if(( field.isStandaloneCRUD() && !field.isAddRefEntityEnabled() )|| field.isGroupHolder()){
    	return false;
    }else if (!newBean.has(field)) {
        return false;
    } 
    
    Object oldVal = oldBean.opt(field);
    Object newVal = newBean.opt(field);
    if((field.getRefEntity()==null || field.isCollection() || field.isAddRefEntityEnabled()) ){ 
    	// For a UDF holder the new value is cast to JSONObject, so it must hold a JSON object of
    	// dynamic field names.
    	if(field.isUDFFieldHolder()) {// udf type. not a userdefined field[ standard field like arbitrary attachment etc. ] 
    		Map<String, Field> dfs = UDFValueHandler.getDynamicFields(field);
    		
    		Iterator keys = ((JSONObject) newVal).keys(); 
    		while (keys.hasNext()) {
                Object obj = keys.next();
                // Every supplied key must be a known dynamic field, otherwise SDPAPIException 4011
                // is thrown carrying that key.
                if (!dfs.containsKey(obj)) { // throws exception for invalid udfs
                    throw new SDPAPIException(4011, obj.toString());
                }
            }
    		for(Map.Entry<String, Field> fieldEntry:dfs.entrySet()) { 
    			DynamicField df = (DynamicField)fieldEntry.getValue();
    			// Single-valued references without nested add are read through
    			// getCurrentValueInDB, the same way the top-level branch below reads them.
    			if((df.getRefEntity()==null || df.isCollection() || df.isAddRefEntityEnabled()) ){ 
					oldVal = oldBean.opt(df);
					newVal = newBean.opt(df);
    			}else {
    				oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean, df.getEntity(), df);
    				newVal = EntityBeanUtil.getCurrentValueInDB(newBean, df.getEntity(), df);
    			}
    			// The first changed dynamic field ends the scan; the holder's own value is never
    			// compared as a whole.
    			if(isValueDifferent(oldVal, newVal, df)) {
    				return true;
    			}
    		}
    		
    		return false;
    	}else {
    		oldVal = oldBean.opt(field);
    		newVal = newBean.opt(field);
    	}
    }else {
    	// Non-DB references keep the raw values read from the beans.
    	if(!field.isNonDBReference()) {
    		oldVal = EntityBeanUtil.getCurrentValueInDB(oldBean, field.getEntity(), field);
    		newVal = EntityBeanUtil.getCurrentValueInDB(newBean, field.getEntity(), field);
    	}
    }
    return isValueDifferent(oldVal, newVal, field);
}

	/**
	 * Bean-level check. A null bean, or beans of different entities or relations, report no
	 * change. Otherwise every field of the old bean's entity is checked, stopping at the first
	 * difference.
	 */
	public static boolean isValueDifferent(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if(oldBean==null || newBean==null) {
			return false;
		}
		if(!(oldBean.getEntityOrRelationName().equals(newBean.getEntityOrRelationName()))) {
			//relation need not be compared
			return false;
		}
		Map<String, Object> oldFields=new HashMap<>();
		List<Field> fields =EntityFields.getFields(Entity.getByName(oldBean.getEntityOrRelationName()));
		for(Field field:fields) {
			if(isValueDifferent(field, oldBean, newBean)){
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Returns pre required tables for given entity. 
	 */
	
	public List<String> getPreRequisiteTables(Entity entity){
			String apiName = entity.getName();
			String templateApiName= null;
			try {
				// If the template lookup throws, templateApiName stays null and is still passed to
				// getPreRequisiteTables.
				templateApiName = AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName, null);
			} catch (Exception e) {
			}
		return AssetTableUtil.getInstance().getPreRequisiteTables(templateApiName);
	}
	
	/*
	 * Update product type associations of assets when a product type is changed.
	 */
	public void updateProductType( Collection<Long> attachedProductTypeIds, Collection<Long> detachedProductTypeIds, Collection<Long> sharedProductTypeIds) throws Exception {  

		/*
		 * Removing association from the existing product type
		 */
		Collection<Long> linkedProductTypeIds = new ArrayList<Long>();
		// Assets linked to detached or shared types are the ones whose associations may change.
		linkedProductTypeIds.addAll(detachedProductTypeIds);
		linkedProductTypeIds.addAll(sharedProductTypeIds);
		AssetDO assetDO = AssetDO.getInstance();
		// The assets' DataObject is read before any association is changed, and the same object is
		// passed to each later step.
		DataObject assetObject = assetDO.getDataObject(null, linkedProductTypeIds); // should get DO before updating product type
		Collection<Long> assetIds = assetDO.getResourceIDs(assetObject);

		AssetTableUtil util = AssetTableUtil.getInstance();

		util.removeAssociationWithProductType(assetIds, detachedProductTypeIds , assetObject);

		// Updating new product type to asset
		util.addAssociationWithProductType(assetIds, attachedProductTypeIds, assetObject);
		
		// Adding new association from the new product type
		util.updateAssociationWithProductType(assetIds, attachedProductTypeIds, detachedProductTypeIds, assetObject);
	}
	
	/*
	 * Update product type associations of assets when the product type of a product is changed.
	 */
	public void updateProduct(Long productId, Long newProductTypeId, Long oldProductTypeId, Long assetTypeId, Long assetCategoryId) throws Exception {  
		Collection<Long> attachedProductTypeIds = new ArrayList<Long>();
		Collection<Long> detachedProductTypeIds = new ArrayList<Long>();
		Collection<Long> sharedProductTypeIds = new ArrayList<Long>();
		
		ProductTypeEntityUtil productTypeEntityUtil = ProductTypeEntityUtil.getInstance();
		
		// Each product type is expanded to its compatible types;
		// populateHierarchicalModuleIdsForAsset then splits the old and new sets into the
		// attached, detached and shared collections.
		Collection<Long> newProductTypeIds = productTypeEntityUtil.getProductCompatibleProductTypeIDs(newProductTypeId);
		Collection<Long> oldProductTypeIds = productTypeEntityUtil.getProductCompatibleProductTypeIDs(oldProductTypeId);
		
		AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();

		assetModuleEntityUtil.populateHierarchicalModuleIdsForAsset(newProductTypeIds, oldProductTypeIds, attachedProductTypeIds, detachedProductTypeIds, sharedProductTypeIds);
		
		/*
		 * Removing association from the existing product type
		 */
		Collection<Long> linkedProductTypeIds = new ArrayList<Long>();
		linkedProductTypeIds.addAll(detachedProductTypeIds);
		linkedProductTypeIds.addAll(sharedProductTypeIds);
		AssetDO assetDO = AssetDO.getInstance();
		// Assets are found by product id here, not by product type ids.
		DataObject assetObject = assetDO.getDataObject(productId, null); // should get DO before updating product
		Collection<Long> assetIds = assetDO.getResourceIDs(assetObject);
		AssetTableUtil util = AssetTableUtil.getInstance();
		
		util.removeAssociationWithProductType(assetIds, detachedProductTypeIds , assetObject);

		// Updating new product type to asset
		util.addAssociationWithProductType(assetIds, attachedProductTypeIds, assetObject);

		// Updating new product to asset
		util.updateAssetWithProduct(assetIds, null, null, newProductTypeId, oldProductTypeId, assetTypeId, assetCategoryId, assetObject);

		// Adding new association from the new product type
		util.updateAssociationWithProductType(assetIds, attachedProductTypeIds, detachedProductTypeIds, assetObject);
	}

	/*
	 * Adds new product type to asset when asset created with product type
	 */
	public void addAssetWithProductType(Object assetId, Long productId, Long productTypeId, DataObject assetObject) throws Exception { 
		Collection<Long> attachedProductTypeIds = new ArrayList<Long>();
		
		AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();

		// Only the attached collection is filled, because a new asset has no earlier product type
		// to detach.
		assetModuleEntityUtil.populateHierarchicalModuleIdsForAsset(productTypeId, null, attachedProductTypeIds, null, null);

		//updating multi product type
		AssetTableUtil util = AssetTableUtil.getInstance();

		util.addAssociationWithProductType(assetId, attachedProductTypeIds, assetObject);
	}
	
	/*
	 * Update product type associations when product and producttype of an asset is changed.
	 */
	public void updateAssetWithProductType( Long assetId, Long newProductId, Long oldProductId, Long newProductTypeId, Long oldProductTypeId, DataObject assetObject) throws Exception {  

		Collection<Long> attachedProductTypeIds = new ArrayList<Long>();
		Collection<Long> detachedProductTypeIds = new ArrayList<Long>();
		Collection<Long> sharedProductTypeIds = new ArrayList<Long>();
		
		AssetModuleEntityUtil assetModuleEntityUtil = AssetModuleEntityUtil.getInstance();

		assetModuleEntityUtil.populateHierarchicalModuleIdsForAsset(newProductTypeId, oldProductTypeId, attachedProductTypeIds, detachedProductTypeIds, sharedProductTypeIds);
		
		// A caller may pass its own DataObject so it is reused; otherwise the asset's data is
		// loaded by id.
		if(assetObject == null){
			AssetDO assetDO = AssetDO.getInstance();
			assetObject = assetDO.getDataObject(assetId);
		}
		
		AssetTableUtil util = AssetTableUtil.getInstance();

		util.removeAssociationWithProductType(assetId, detachedProductTypeIds , assetObject);

		// Updating new product type to asset
		util.addAssociationWithProductType(assetId, attachedProductTypeIds, assetObject);
		
		// Updating new product to asset
		util.updateAssetWithProduct(assetId, newProductId, oldProductId, newProductTypeId, oldProductTypeId, assetObject);


		// Adding new association from the new product type
		util.updateAssociationWithProductType(assetId, attachedProductTypeIds, detachedProductTypeIds, assetObject);
	}

	/*
	 * Update product of an asset when it is changed.
	 */
	public void updateAssetWithProduct( Long assetId, Long newProductId, Long oldProductId, DataObject assetObject) throws Exception {  
		
		if(assetObject == null){
			AssetDO assetDO = AssetDO.getInstance();
			assetObject = assetDO.getDataObject(assetId);
		}
		
		AssetTableUtil util = AssetTableUtil.getInstance();
		
		// Updating new product to asset
		util.updateAssetWithProduct(assetId, newProductId, oldProductId, null, null, assetObject);
	}
	
	/*
	 * Check if entity belongs to asset category
	 */
	public boolean isAssetEntity(String entityName) {
		
		// True only when the module details for the name have the category "asset"; a null name
		// gives false.
		if (entityName != null){
			SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entityName);
			String categoryName = sdModuleDetail.getCategoryName();
			
	        return "asset".equals(categoryName);
		}
		return false;
	}
	
	/*
	 * Check if a dynamic entity belongs to asset category
	 */
	public boolean isAssetEntity(Entity entity) {
		// Only dynamic entities are looked up; any other entity, or null, gives false.
		if (entity != null && entity.isDynamicEntity()) {
			return isAssetEntity(entity.getName());
	    }
	    return false;
	}
	
	/**
	 * Deletes assets by id strings, which must parse as Long or the per-asset steps fail.
	 * Recent-item entries are removed first, and names are read before deletion so the system log
	 * can still show them.
	 */
	public void deleteAssets(String[] resourceIds)throws Exception{
		if(resourceIds!=null && resourceIds.length!=0){
			//Remove the corresponding entry from RecentItems Table
			DataObject assetRIDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetRI", new Criteria(Column.getColumn("AssetRI","ASSETID"),resourceIds,QueryConstants.IN));
			if(!assetRIDO.isEmpty()){
				// The array length comes from the AssetRI row count, so every ITEMID found fills
				// one slot.
				Long [] itemIds =new Long[assetRIDO.size("AssetRI")];
				Iterator itr=assetRIDO.getRows("AssetRI");
				int i=0;
				while(itr.hasNext()){
					Row assetRIRow=(Row)itr.next();
					itemIds[i]=(Long)assetRIRow.get("ITEMID");
					i++;
				}
				DeleteUtil.executeDelete("RecentItems", new Criteria(Column.getColumn("RecentItems","ITEMID"),itemIds,QueryConstants.IN));
			}
			//Get the names of assets to be deleted for putting into the system log
			AssetDOUtil assetDOUtil=AssetDOUtil.getInstance();
			ArrayList<String> assetNameList=new ArrayList<>(resourceIds.length);
			for(int i=0;i<resourceIds.length;i++){
				assetNameList.add(assetDOUtil.getResourceName(new Long(resourceIds[i])));
			}
			ArrayList<String> assetIDList=new ArrayList<>();
			Collections.addAll(assetIDList,resourceIds);
			// specific to SDP build
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				sdpBridge.updateWOTablesOnAssetDeletion(assetIDList);
			}
			//End - specific to SDP build

			ArrayList<Long> loans = new ArrayList<Long>();

			try {
				int wsListSize = assetIDList.size();
				int notDeletedSize = 0;
				for(int i=0; i<wsListSize; i++){
					Long resourceId = new Long(assetIDList.get(i));
					// Active loans are collected without repeats, so a loan covering several
					// deleted assets is closed only once.
					Long loanId = AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
					if(loanId != null){
						if(!loans.contains(loanId)){
							loans.add(loanId);
						}
					}
					// Installed software, CAL usage rows and finally the Resources row are deleted
					// in this order. A failure is counted and the loop continues with the next
					// asset.
					try{
						com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().deleteInstalledSoftwares(resourceId);
						Criteria c = new Criteria(Column.getColumn("CALUsageInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(c);
						c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().delete(c);
					}
					catch(Exception e){
						notDeletedSize++;
						e.printStackTrace();
					}
				}
				// Any failure, for example one of three assets, throws "1 machines not deleted";
				// loans are then left open and no system log entry is written.
				if(notDeletedSize > 0){
					throw new Exception(notDeletedSize + " machines not deleted");
				}else{
					if(!loans.isEmpty()){
						for(int i=0;i<loans.size();i++){
							Long loanId = loans.get(i);
							AssetLoanUtil.getInstance().checkAndCloseLoan(loanId);
						}
					}
				}
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while deleting workstations");
				// The logged exception is rethrown so callers still see the failure.
				throw e;
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Asset", "Workstation or server","Deleted the workstations or servers : "+assetNameList,"",2,3);

		}
	}
	public String getBaseUnitForMemoryField(String fieldName) {
		// Units are checked in the order of MEMORY_ALLOWED_UNITS, and the first unit whose field
		// list holds the name wins; a name in no list falls back to "GB".
		for(String baseUnit:SDPAPIConstants.MEMORY_ALLOWED_UNITS) {
			ArrayList<String> memoryFields = AssetConstants.ASSET_MODULE_MEMORY_FIELDS.get(baseUnit);
			if(memoryFields.contains(fieldName)) {
				return baseUnit;
			}
		}
		return "GB";
	}
	/**
	 * SDAdmin users may reach any asset. For others, an asset with a site is allowed when that
	 * site is among the user's sites. An asset with no site, or with no Resources row, is allowed
	 * when the user has the role for resources not in any site, or when an OrganizationLicenses
	 * row exists for the asset.
	 */
	public boolean isUserAllowed(Long userId,Long assetId) throws Exception {
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ){
			return true ;
		}else{
			Criteria criteria = new Criteria(Column.getColumn("Resources","RESOURCEID"), assetId, QueryConstants.EQUAL);
			DataObject resourceLocationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("Resources", criteria);
			if(resourceLocationDO.containsTable("Resources") ){
				Long siteId = (Long)resourceLocationDO.getFirstValue("Resources","SITEID");
				// When none of the no-site checks pass, control falls through to the site check
				// below, which fails because siteId is null, so the result is false.
				if(siteId == null){
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ){
						return true;
					}else{
						criteria = new Criteria(Column.getColumn("OrganizationLicenses","RESOURCEID"), assetId, QueryConstants.EQUAL);
						resourceLocationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("OrganizationLicenses", criteria);
						if(resourceLocationDO.containsTable("OrganizationLicenses")){
							return true ;
						}	
					}
				}
				Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
				// getUserSites is keyed by site id, so membership of the asset's site decides
				// access.
				if(siteId != null && siteDetails.containsKey(siteId)){
					return true ;
				}
			}else{
				if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ){
					return true ;
				}else{
					criteria = new Criteria(Column.getColumn("OrganizationLicenses","RESOURCEID"), assetId, QueryConstants.EQUAL);
					resourceLocationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("OrganizationLicenses", criteria);
					if(resourceLocationDO.containsTable("OrganizationLicenses")){
						return true ;
					}	
				}
			}
		}
		return false;
	}
}
