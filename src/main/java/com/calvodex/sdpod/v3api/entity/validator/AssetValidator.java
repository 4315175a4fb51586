/*
 * Checks and adjusts asset records as they pass through the v3 API by overriding the hooks of
 * DynamicEntityValidator: read-only field checks, layout field validation, per-field uniqueness,
 * the main validate pass and preProcess. Transient flags on the current APIRequest (FROM_SCAN,
 * FROM_PURCHASE_ORDER, FROM_BACKWARD_COMPATIBILITY, fromMobileClient) and the modify_type
 * operation name let some requests bypass the read-only and layout checks. validate enforces
 * license limits, virtual host field rules, the cost-to-salvage relation, loan and ownership
 * rules, and that the asset's site matches its space's site. preProcess rejects fields the asset's
 * module does not define and, on updates, clears or drops user, department and loan fields
 * depending on the asset's state. Failures are reported by throwing SDPAPIException with a numeric
 * code, usually naming the offending field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.sdpod.v3api.bean.AssetStateBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetProcessUtil;
import com.calvodex.sdpod.v3api.utils.AssetValidatorUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works on the entity passed to the constructor, which doLayoutFieldValidation reads through the
 * inherited entity field.
 */
public class AssetValidator extends DynamicEntityValidator {

	public AssetValidator(Entity entity) {
		super(entity);
	}

	@Override
	protected boolean doReadOnlyFieldCheck(Field f, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {
			// A request that comes from a scan treats every field as writable, whatever the
			// operation.
			Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
			if(CommonUtil.isValidBoolean(isScan)) {
				return true;
			}
		}
		// The module field can change on an update only through the modify_type operation; other
		// updates fall through to the generic checks.
		if(f != null && "module".equals(f.getName()) && EntityOperation.UPDATE.equals(oper) && apiRequest != null) {
			String operationName = apiRequest.convenienceOperationName;
			if("modify_type".equals(operationName)){
				return true;
			}
		}
		// On a non-import update, a field that EntityBeanUtil reports as not writable fails at
		// once with code 4014, and the parent check is never reached.
		if(EntityOperation.UPDATE.equals(oper) && !isImport && !EntityBeanUtil.doReadOnlyCheck(f, currentBean)) {
			throw new SDPAPIException(4014, f.getName());
		}
		return super.doReadOnlyFieldCheck(f, oper, isImport, currentBean);
	}

	@Override
	protected boolean doLayoutFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		if(apiRequest != null) {
			EntityOperation oper = apiRequest.operation;
			// Adds that come from a purchase order, a scan, the backward compatibility path or a
			// mobile client return true before any layout is loaded.
			if(EntityOperation.ADD.equals(oper)) {
				Boolean isPurchaseOrder = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_PURCHASE_ORDER")));
				Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
				Boolean isBackwardComp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_BACKWARD_COMPATIBILITY")));
				Boolean isMobileApp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("fromMobileClient")));
				if(CommonUtil.isValidBoolean(isPurchaseOrder) || CommonUtil.isValidBoolean(isScan) || CommonUtil.isValidBoolean(isBackwardComp) || CommonUtil.isValidBoolean(isMobileApp)) {
					return true;
				}
			}
			else if(EntityOperation.UPDATE.equals(oper)) {
				Boolean isScan = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("FROM_SCAN")));
				if(CommonUtil.isValidBoolean(isScan)) {
					return true;
				}
				// Updates through modify_type skip layout validation, matching the module
				// exemption in doReadOnlyFieldCheck.
				String operationName = apiRequest.convenienceOperationName;
				if("modify_type".equals(operationName)){
					return true;
				}
			}
		}

		// Only dynamic entities carry a module whose layouts can be checked; any other entity
		// passes with true.
		if(CommonUtil.isValid(entity) && entity.isDynamicEntity()) {
			DynamicEntity dEntity = (DynamicEntity) entity;
			// The sub-module id wins over the module id, so a sub-module's own layout is the one
			// loaded first.
			Long moduleId = (dEntity.getSubModuleId() != null) ? (dEntity.getSubModuleId()) : dEntity.getModuleId();
			
			EntityBeanObject moduleBean = SDPAPIUtil.getEntityBeanObject("asset_module", moduleId);
			
			if(moduleBean != null) {
				JSONArray layoutArr = moduleBean.getJSONArray("layouts");
				if(layoutArr != null && !layoutArr.isEmpty()) {
					// Only the first layout in a module's layouts array is parsed and checked.
					Layout layout = Layout.parse(layoutArr.getJSONObject(0));
					JSONArray uniqueFields = new JSONArray();
					AssetValidatorUtil assetValidatorUtil = AssetValidatorUtil.getInstance();
					// uniqueFields is passed in and returned at each call, so unique fields
					// gathered from this module and all its parents build up in one array.
					uniqueFields = assetValidatorUtil.validateLayoutFields(diff, currentBean, layout, uniqueFields, entity, apiRequest);
					// Layout fields of the parent modules apply to this module as well
					Collection<Long> parentIds = AssetModuleEntityUtil.getInstance().getParentIDs(moduleId);
					if(CommonUtil.isValidCollection(parentIds)) {
						for (Long parentId : parentIds) {
							EntityBeanObject parentModuleBean = SDPAPIUtil.getEntityBeanObject("asset_module", parentId);
							if(parentModuleBean != null) {
								JSONArray parentLayoutArr = parentModuleBean.getJSONArray("layouts");
								if(parentLayoutArr != null && !parentLayoutArr.isEmpty()) {
									Layout parentLayout = Layout.parse(parentLayoutArr.getJSONObject(0));
									uniqueFields = assetValidatorUtil.validateLayoutFields(diff, currentBean, parentLayout, uniqueFields, entity, apiRequest);
								}
							}
						}
					}
					// The unique check runs once, after every layout has added its fields, rather
					// than once per layout.
					assetValidatorUtil.doUniqueCheck(uniqueFields, entity);
				}
			}


		}
		// Failures surface only as exceptions from AssetValidatorUtil, so this method returns true
		// whenever it returns at all.
		return true;            
	}

	@Override
	protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
		// Dynamic fields always pass here without any lookup.
		if(field.isDynamicField()) {
			return Boolean.TRUE;
		}
		else {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// On mobile requests the uniqueness errors below carry a literal message; on others
			// they carry the localized key asset.field.not.unique with the value as its argument.
			Boolean isMobileApp = CommonUtil.isValidBoolean(CommonUtil.getBooleanValue(apiRequest.getTransientValue("fromMobileClient")));
				
			// The barcode is trimmed before lookup and checked on every add, but on an update only
			// when the diff contains barcode; an update that leaves the barcode alone returns true
			// with no lookup.
			if(field.isUnique() && "barcode".equals(field.getName())) {
				String barcode = ((AssetBean) currentBean).getBarCode();
				if(CommonUtil.isValidStringValue(barcode)) {
					barcode = barcode.trim();
					
					if(
							(EntityOperation.ADD.equals(oper)) ||
							(EntityOperation.UPDATE.equals(oper) && diff.containsKey("barcode")) 
						) {
						
						// A true result from isBarcodeAvail means the barcode is already in use,
						// so it raises error 4008 for the barcode field.
						if(BarcodeUtil.getInstance().isBarcodeAvail(barcode)) {
							if(CommonUtil.isValidBoolean(isMobileApp)) {
								throw new SDPAPIException("Given field is not unique : " +barcode, 4008, "barcode", true);
							}
							else{
								throw new SDPAPIException("asset.field.not.unique", new Object[]{barcode}, 4008, "barcode");
							}							
						}
						else {
							return true;
						}
					
					}
					
					else {
						return true;
					}
				}
			}

			else if(field.isUnique() && "name".equals(field.getName())) {
				String assetName = ((AssetBean) currentBean).getName();
				if(CommonUtil.isValidStringValue(assetName)) {
				
					// On update the name is checked only when it changed other than by case:
					// renaming Laptop-1 to LAPTOP-1 returns true without a lookup.
					if(
							(EntityOperation.ADD.equals(oper)) ||
							(EntityOperation.UPDATE.equals(oper) && diff.containsKey("name") &&  !(assetName.equalsIgnoreCase(diff.get("name").getOldValue().toString())))
						) {
						
						// A non-null resource id means another asset already has this name.
						if(AssetDOUtil.getInstance().getResourceID(assetName) != null) {
							if(CommonUtil.isValidBoolean(isMobileApp)) {
								throw new SDPAPIException("Given field is not unique : " +assetName, 4008, "name", true);
							}
							else {
								throw new SDPAPIException("asset.field.not.unique", new Object[]{assetName}, 4008, "name");
							}														
						}
						else {
							return true;
						}
					
					}
					
					else {
						return true;
					}
				}
			}
			
			// An empty barcode or name, or any other non-dynamic field, reaches here; mobile adds
			// skip the parent's uniqueness check for them.
			if(EntityOperation.ADD.equals(oper)) {
				if(CommonUtil.isValidBoolean(isMobileApp)) {
					return true;
				}
			}
			
			return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
		}
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		AssetProcessUtil assetProcessUtil = AssetProcessUtil.getInstance();
		assetProcessUtil.preProcess((AllAssetBean) oldBean, (AllAssetBean) newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}

	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest request) throws Exception {
		// Reference ids are filled by the parent first; state details are then filled in, followed
		// by the site details.
		super.checkAndFillRefEntityIDs(oldBean, newBean, request);
		AssetValidatorUtil assetValidatorUtil = AssetValidatorUtil.getInstance();
		assetValidatorUtil.autoFillStateDetails((AssetBean) oldBean, (AssetBean) newBean);
		assetValidatorUtil.preProcessingOfSiteDetails((AssetBean) oldBean, (AssetBean) newBean);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest request) throws Exception {
		EntityOperation operation = request.operation;
		AllAssetBean bean = (AllAssetBean) currentBean;
		
		// asset_asset is the generic asset entity, so adds must name a concrete module or fail
		// with 4007.
		if(EntityOperation.ADD.equals(operation) && "asset_asset".equals(request.entity.getName())) {
			throw new SDPAPIException("asset.invalid.add.operation.error", new Object[] { AssetModuleEntityUtil.getInstance().getDisplayName(request.entity.getName()) }, 4007, "module");
		}
		// An add uses up a license only when both the module and the initial state are licensed;
		// if none are left, 7001 reports the allowed count.
		if(EntityOperation.ADD.equals(operation)) {
			Long moduleId = AssetModuleEntityUtil.getInstance().getID(request.entity.getName());
			Long resourceStateId = ((AssetBean)bean).getAssetStateID();
			if(AssetEntityUtil.getInstance().isLicensedModule(moduleId) && AssetEntityUtil.getInstance().isLicensedState(resourceStateId) && !AssetEntityUtil.getInstance().isLicenseCountAvailable()) {
				Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
				throw new SDPAPIException("asset.it.add.license.error", new Object[] { allowedAssetCount }, 7001, (String) null);
			}
		}
		validateVirtualHostFields(operation, bean);
		// On update, an asset with a non-null vm_host cannot also carry vm_platform, allowed_vms,
		// installed_vms or a non-empty virtual_machines array.
		if(EntityOperation.UPDATE.equals(operation) && bean.has("vm_host") && !bean.isNull("vm_host") && ((bean.has("vm_platform") && !bean.isNull("vm_platform")) || (bean.has("allowed_vms") && !bean.isNull("allowed_vms")) || (bean.has("installed_vms") && !bean.isNull("installed_vms")) || (bean.has("virtual_machines") && bean.optJSONArray("virtual_machines") != null && !bean.optJSONArray("virtual_machines").isEmpty()))) {
			throw new SDPAPIException("sdp.asset.vm.machine.fields.error", 4001);
		}

		if(EntityOperation.UPDATE.equals(operation)) {
			// Moving an asset from an unlicensed module into a licensed one, while its state is
			// licensed, also needs a free license.
			if(diff.containsKey("module")) {
				Long oldModuleId = (Long) diff.get("module").getOldValue();
				Long newModuleId = (Long) diff.get("module").getNewValue();
				Long assetStateId = ((AssetBean) bean).getAssetStateID();
				if(AssetEntityUtil.getInstance().isLicensedModule(newModuleId) && !AssetEntityUtil.getInstance().isLicensedModule(oldModuleId) && AssetEntityUtil.getInstance().isLicensedState(assetStateId) && !AssetEntityUtil.getInstance().isLicenseCountAvailable()) {
					Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
					throw new SDPAPIException("asset.it.add.license.error", new Object[] { allowedAssetCount }, 7001, (String) null);
				}
			}
			if(diff.containsKey("state")) {
				Long prevAssetId = (Long) diff.get("state").getOldValue();
				Long newStateId = (Long) diff.get("state").getNewValue();
				// A licensed asset whose state moves from a non-licensed state to a licensed one
				// needs a free license too.
				if(AssetEntityUtil.getInstance().isNonLicensedState(prevAssetId) && AssetEntityUtil.getInstance().isLicensedState(newStateId) && AssetEntityUtil.getInstance().isLicensedAsset(((AssetBean) bean).getId()) && !AssetEntityUtil.getInstance().isLicenseCountAvailable()) {
					Long allowedAssetCount = AssetEntityUtil.getInstance().getAllowedLicenseCount();
					throw new SDPAPIException("asset.it.add.license.error", new Object[] { allowedAssetCount }, 7001, (String) null);
				}
			}	
		}
		AssetValidatorUtil assetValidatorUtil = AssetValidatorUtil.getInstance();
		// Site details are validated before the skipBasicValidation exit, so they are checked even
		// for requests that skip basic validation.
		assetValidatorUtil.validateSiteDetails(diff, bean, request);
		
		// With skipBasicValidation set, the parent validation and every check below are skipped.
		if(request.requestPolicy.skipBasicValidation) {
			return true;
		}
		boolean valid = super.validate(diff, currentBean, request);

		assetValidatorUtil.validateStateDetails(diff, bean, request);

		// After a module change, the product's component type must still be compatible with the
		// new module, otherwise 4001 is raised on product.
		if(EntityOperation.UPDATE.equals(operation) && diff.containsKey("module")) {
			Long moduleId = bean.getModuleID();
			Long productId = bean.getProductID();
			Long productTypeId = ComponentDOUtil.getInstance().getComponentTypeID(productId);
			if(!AssetModuleEntityUtil.getInstance().isCompatibleForInstance(productTypeId, moduleId)) {
				throw new SDPAPIException("asset.product.module.error", 4001, "product");
			}
		}

		// On add, collection fields that allow adding referenced entities must hold only new
		// objects; any element that carries an id fails with 4001 naming the field.
		if(EntityOperation.ADD.equals(operation)) {
			List<Field> entityFields = request.entity.getFields();
			if(entityFields != null && !entityFields.isEmpty()) {
				for (Field field : entityFields) {
					if(field != null && field.isAddRefEntityEnabled() && field.isCollection()) {
						if(bean.has(field)) {
							JSONArray refEntity = bean.optJSONArray(field);
							for (int index = 0; (refEntity != null) && (index < refEntity.length()); index++) {
								JSONObject refObject = refEntity.optJSONObject(index);
								if(refObject != null && refObject.has("id")) {
									throw new SDPAPIException(4001, field.getName());
								}
							}
						}
					}
				}
			}
		}
		
		// On add the cost check runs only when both purchase cost and depreciation detail are
		// present; on update it runs when either one changed.
		if((EntityOperation.ADD.equals(operation) && ((bean.hasPurchaseCost()) && (bean.hasAssetDepreciationDetail()))) ||
				(EntityOperation.UPDATE.equals(operation) && (diff.containsKey("purchase_cost") || diff.containsKey("depreciation_detail")))) {
			AssetDepreciationBean depreciationBean = bean.fetchDepreciationDetail(null);
			if(depreciationBean != null) {
				Double cost = bean.fetchPurchaseCost(null);
				Double salvageValue = depreciationBean.fetchSalvageValue(null);
				// Cost must be strictly above salvage value: cost 1000 with salvage 1000 fails,
				// salvage 200 passes; if either value is invalid the check is skipped.
				if(CommonUtil.isValidDouble(cost) && CommonUtil.isValidDouble(salvageValue) && (cost <= salvageValue)) {
					throw new SDPAPIException("sdp.assetAddForm.compare.salvageAndcost", 4001);
				}
			}
		}
		
		// The loan and network checks run only when the parent validation returned true.
		if(valid) {
			AssetStateBean resourceState = bean.fetchAssetState(null);
			if(resourceState != null) {
				Long resourceStateId = resourceState.fetchID(null);
				// States without ownership, apart from In Repair, drop the loan dates from the
				// bean instead of rejecting the request.
				if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && !resourceStateId.equals(CommonAssetUtil.getInstance().getAssetStateId("In Repair"))) {
					if(!bean.isNull("loan_start") || !bean.isNull("loan_end")) {
						bean.remove("loan_start");
						bean.remove("loan_end");
					}
				}
				// A loanable asset in a loanable state with ownership enabled needs both
				// loan_start and loan_end set.
				if(bean.isLoanable() && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && ResourceStateInfoUtil.getInstance().isLoanableState(resourceStateId) && (bean.getLoanStart() == null || bean.getLoanEnd() == null)) {
				    throw new SDPAPIException("loanable.asset.cannot.be.owned", 4001, "is_loanable");
				}
				// A non-loanable asset in a state with ownership enabled may not carry either loan
				// date.
				if(!bean.isLoanable() && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && (bean.getLoanStart() != null || bean.getLoanEnd() != null)) {
				    throw new SDPAPIException("loan.asset.nonLoanable", 4001, "is_loanable");
				}
				// Assets in a state where operations are restricted may not carry network adapter
				// information.
				if(CommonUtil.isValidBoolean(AssetEntityUtil.getInstance().isOperationRestrictedAssetStateID(resourceStateId)) 
						&& CommonUtil.isValidJSONArray(bean.fetchNetworkInfo(null))) {
					throw new SDPAPIException("asset.disposed.network.info.error", 4001, "network_adapters");
				}
			}
		}
		
		// The asset's site must match the site of the space it is placed in
		if(CommonUtil.isValid(bean.fetchSpace(null))) {
				// The bridge is loaded by class name at run time, so a missing class surfaces as a
				// reflection exception thrown from validate.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				JSONObject spaceLocation = sdpBridge.getLocationObject(bean.getSpace().getId().toString());
				// When the space has a site, the asset must carry that same site, with ids
				// compared as strings; when the space has none, the asset must have no site.
				if(!spaceLocation.isNull("site")) {
					if(bean.getSite()==null) {
						throw new SDPAPIException("space.errmsg.asset.to.space.site", 4001, "space");
					}
					if(!bean.getSite().getId().toString().equals(spaceLocation.getJSONObject("site").get("id").toString())) {
						throw new SDPAPIException("space.errmsg.asset.to.space.site", 4001, "space");
					}
				}
				else {
					if(bean.getSite()!=null) {
						throw new SDPAPIException("space.errmsg.asset.to.space.site", 4001, "space");
					}
				}		
		}
		return valid;
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		AllAssetBean bean = (AllAssetBean) currentBean;
		EntityOperation op = APIContext.getAPIRequest().operation;
		APIRequest apiReq = APIContext.getAPIRequest();
		String operationName = apiReq.convenienceOperationName;
		
		// Except for modify_type, every key in the bean must be a field of the module's entity;
		// the first unknown key fails with 4001 naming it.
		if(!"modify_type".equals(operationName) && apiReq.entity.isDynamicEntity()) {
			DynamicEntity dEntity = (DynamicEntity) apiReq.entity;
			Long moduleId = (dEntity.getSubModuleId() != null) ? (dEntity.getSubModuleId()) : dEntity.getModuleId();
			
			if(moduleId != null) {
				Entity entityObj = Entity.getByName(AssetModuleEntityUtil.getInstance().getApiName(moduleId));
				if(entityObj != null) {
					Map<String, Field> entityFieldMap = EntityFields.getFieldMap(entityObj);
					Iterator<String> fieldList= currentBean.keys();
					while(fieldList.hasNext()) {
						String fieldName = fieldList.next();
						if(!entityFieldMap.containsKey(fieldName)) {
							throw new SDPAPIException(4001, fieldName);
						}
					}
				} 
			}

		}
		// The history description is filled before the skipBasicValidation exit, so it runs on
		// every request that reaches this point.
		AssetHistoryUtil.getInstance().fillHistoryDescription(apiReq, bean);
		if(apiReq.requestPolicy.skipBasicValidation) {
			return;
		}

		Long resourceStateId = bean.getAssetStateID();
		// State-driven clearing applies only to updates whose bean carries a state id.
		if(resourceStateId != null && EntityOperation.UPDATE.equals(op)) {
			Long inRepairStateId =CommonAssetUtil.getInstance().getAssetStateId("In Repair");
			Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
			Long expireStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
			String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
			// An update coming from parent_asset that assigns a user, department or used_by_asset
			// while in a state without ownership is switched to In Use, so the assignment is kept.
			if("parent_asset".equals(fromModule) && !ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) && (bean.getUserID()!=null || bean.getDepartmentID() != null || bean.getUsedByAssetID() != null)) {
				resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
				bean.setState(resourceStateId);
			}
			// Fields cleared with updateNull stay in the bean as JSONObject.NULL, whereas
			// removeFields drops the keys altogether.
			if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId)) {
			    updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
			}
			if(resourceStateId.equals(inRepairStateId)) {
				// In Repair clears fields only when that state has no ownership or when the
				// request's from_module is asset_loan.
				if(!ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId) || (APIContext.getAPIRequest() != null && "asset_loan".equals(APIContext.getAPIRequest().getTransientValue("from_module")))) {
					// A user together with either loan date clears all assignment and loan fields.
					if(bean.getUser() != null && (bean.getLoanEnd()!=null || bean.getLoanStart()!= null)) {
						updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
					}
					else {
						updateNull(currentBean, "loan_start", "loan_end");
						// Otherwise the loan dates are cleared and the current owner is looked up:
						// an inactive owner clears the assignment, anything else removes those
						// keys from the bean.
						Long userId = AssetApiUtil.getInstance().getAssetOwnerId(bean.getId());
						if(userId != null && !AssetApiUtil.getInstance().isActiveUser(userId)) {
							updateNull(currentBean, "user", "department", "used_by_asset");
						}
						else {
							removeFields(currentBean, "user", "department", "used_by_asset");
						}
					}
				}
			}
			else if(resourceStateId.equals(expireStateId)) {
				// Expired always clears every assignment and loan field.
				updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
			}
			else if(resourceStateId.equals(disposedStateId)) {
				// Disposed also marks the asset as not loanable before clearing the same fields.
				bean.setLoanable(false);
				updateNull(currentBean, "user", "department", "used_by_asset", "loan_start", "loan_end");
			}
		}
		// A missing or invalid purchase cost is filled from the vendor on adds that name a vendor
		// and on updates that change the vendor.
		Boolean isPurchaseCostValid = CommonUtil.isValidDouble(bean.getPurchaseCost());
		if((EntityOperation.UPDATE.equals(op) &&  diff.containsKey("vendor") && !isPurchaseCostValid) 
				|| (EntityOperation.ADD.equals(op) && CommonUtil.isValid(bean.getVendor()) && !isPurchaseCostValid)) {
			AssetValidatorUtil.getInstance().preProcessPurchaseCost(bean);
		}
	}

	/**
	 * Each named key is removed from the bean; keys that are absent are passed to remove just the
	 * same.
	 */
	protected void removeFields(EntityBeanObject currentBean, String... fields) {
		for (String field : fields) {
			currentBean.remove(field);
		}
	}

	/**
	 * Stores the value under the field name in the bean, replacing any value already there.
	 */
	public void set(EntityBeanObject currentBean, String field, Object value) {
		currentBean.put(field, value);
	}

	/**
	 * Each named field is written as JSONObject.NULL through set, so the key stays in the bean
	 * with an explicit null.
	 */
	protected void updateNull(EntityBeanObject currentBean, String... fields) {
		for (String field : fields) {
			set(currentBean, field, JSONObject.NULL);
		}
	}
	
	// Virtual host fields are only allowed together with a VM platform
	private void validateVirtualHostFields(EntityOperation operation, EntityBeanObject bean) throws SDPAPIException {
		// With org.json's isNull, a missing key counts as null, so allowed_vms and installed_vms
		// count only when present and not null; virtual_machines counts only as a non-empty array.
		boolean hasVHFields = (!bean.isNull("allowed_vms") || !bean.isNull("installed_vms") || (bean.has("virtual_machines") && bean.optJSONArray("virtual_machines") != null && !bean.optJSONArray("virtual_machines").isEmpty()));
		boolean isInValidVMPlatform = (!bean.has("vm_platform") || bean.isNull("vm_platform"));
		// On add or update, any virtual host field without a non-null vm_platform fails with 4001
		// on vm_platform.
		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && (isInValidVMPlatform && hasVHFields)) {
			throw new SDPAPIException("sdp.asset.vm.host.fields.error", 4001, "vm_platform");
		}
	}
	
}
