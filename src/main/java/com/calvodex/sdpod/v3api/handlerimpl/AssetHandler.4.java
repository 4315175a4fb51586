package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.asset.util.ScanDataAPIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asset-specific handler: builds history with sub-history diffs, adds asset access and
 * inventory-role checks, restricts search and allowed values, and syncs related tables on edit.
 */
public class AssetHandler extends DynamicEntityHandler {

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		Iterator<Row> iter = dob.getRows(historyTable);
		JSONArray list = new JSONArray();
		Map<String, JSONObject> partialDataHolder = new HashMap<String, JSONObject>();
		String historyFKColumnName = getHistoryFKColumnName();
		while (iter.hasNext()) {
			Row r = iter.next();
			JSONObject row = new JSONObject();
			String operationName = null;
			Map<String, String> historyCols = getHistoryColumns();
			Iterator<String> hisIter = historyCols.keySet().iterator();
			while (hisIter.hasNext()) {
				String hisField = hisIter.next();
				String colName = historyCols.get(hisField);
				Object val = r.get(colName);
				if ("by".equals(hisField)) {
					// Each user's partial object is built once per call and reused for every
					// history row by the same user.
					if (historyCols.get("by").equals(colName)) {
						// The cast unboxes to long, so a null "by" value throws
						// NullPointerException here.
						long userId = (Long) r.get(historyCols.get("by"));
						if (partialDataHolder.get("user_partial_data" + userId) != null) {
							val = partialDataHolder.get("user_partial_data" + userId);
						} else {
							val = getPartialObjForHistory(dob, historyTable, colName, r,null);
							partialDataHolder.put("user_partial_data" + userId, (JSONObject) val);
						}
					} else {
						val = getPartialObjForHistory(dob, historyTable, colName, r,null);
					}
				} else if (hisField.contains("_entity")) {
					Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
					// The key is renamed before it is stored, so the output uses the derived field
					// name, not the raw "_entity" key.
					hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);
					val = getPartialObjForHistory(dob, historyTable, colName, r,refEntity);
				} else {
					val = transformHistoryValue(hisField, val);
				}
				if ("operation".equals(hisField)) {
					operationName = (String) val;
				}
				else if ("time".equals(hisField)) {
					val = com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getDateTimeObject(val);
				}
				// Null values are left out of the row rather than written as JSON null.
				if (val != null) {
					row.put(hisField, val);
				}
			}
			if (partialFields != null) {
				Long id = (Long) r.get(historyFKColumnName);
				// The entity's partial object is cached by entity name and id; an empty result is
				// not cached and is rebuilt for the next row with the same id.
				if (partialDataHolder.get(entity.getName() + "_" + id) != null) {
					row.put(entity.getName(), partialDataHolder.get(entity.getName() + "_" + id));
				} else {
					JSONObject tempObj = new JSONObject();
					for (Field pField : partialFields) {
						String pFieldTable = pField.getTableName();
						String pFieldCol = pField.getColumnName();
						// Matches the entity identifier column against this history row's foreign
						// key value.
						Criteria partialDataCriteria = new Criteria(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()), r.get(entity.getHistoryFKCol()), QueryConstants.EQUAL);
						Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
						if (pRow != null) {
							Object tempVal = pRow.get(pFieldCol);
							tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
						}
					}
					if (tempObj.length() > 0) {
						row.put(entity.getName(), tempObj);
						partialDataHolder.put(entity.getName() + "_" + id, tempObj);
					}
				}

			}
			// Extra keys come from ADDITIONAL_INFO parsed as JSON; a null or unparsable value
			// throws and the row simply gets no extras. Keys already in the row are overwritten.
			try {
				JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
				Iterator keys = additionalInfo.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					row.put(key, additionalInfo.get(key));
				}
			} catch (Exception e) {
				//additional info not available for this history
			}
			// The transform only sees the diff rows of this HISTORYID, or null when no diff data
			// was loaded.
			operationName = transformOperationName(operationName, (historyDiffDO == null || historyDiffDO.isEmpty()) ? null : historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), QueryConstants.EQUAL)));
			// Written after ADDITIONAL_INFO, so the transformed operation always wins over any
			// "operation" key from there.
			row.put("operation", operationName);
			if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
				Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r); // this gives you all the diff related to the current history row.
				JSONArray diff = null;
				diff = new JSONArray();
				while (diffiter.hasNext()) {
					Row diffrow = diffiter.next();
					String fieldName = (String) diffrow.get("COLUMNNAME");
					Field field = EntityFields.getFieldByName(entity, fieldName);
					String diffOperationName = diffrow.getString("OPERATION");
					String secPKValue = null;
					String fieldDisplayName = diffrow.getString("FIELD_DISPLAY_NAME");
					// A field known to the entity overrides the stored display name.
					if (field != null) {
						fieldDisplayName = field.getDisplayValue();
					}

					// Maps each sub-history id to its secondary key value; a null SEC_PK_VALUE is
					// stored as "".
					HashMap<Long, String> subHistoryIDtoSecPK = new HashMap<>();
					if (historyDiffDO.containsTable("AssetSubHistoryMapping")) {
						Criteria subHistoryMappingcriteria = new Criteria(new Column("AssetSubHistoryMapping", "ASSETHISTORYDIFFID"), diffrow.get("DIFFID"), QueryConstants.EQUAL);
						Iterator<Row> subHistoryMappingIterator = historyDiffDO.getRows("AssetSubHistoryMapping", subHistoryMappingcriteria);
						while (subHistoryMappingIterator.hasNext()) {
							Row subHistoryMappingRow = subHistoryMappingIterator.next();
							Long subHistoryID = subHistoryMappingRow.getLong("ASSETSUBHISTORYID");
							secPKValue = (subHistoryMappingRow.getString("SEC_PK_VALUE") != null) ? subHistoryMappingRow.getString("SEC_PK_VALUE") : "";
							subHistoryIDtoSecPK.put(subHistoryID, secPKValue);
							// Non-edit operations add one diff entry per mapping row, carrying
							// only the secondary key as the current value.
							if (!"edit".equals(diffOperationName)) {
								constructHistoryDiffJSON(fieldName, null, new JSONObject().put("sec_pk_value", secPKValue), diffOperationName, diff, diffrow);
							}
						}
						// Edit operations expand into the sub-history diff rows of every mapped
						// sub-history id.
						if (diffOperationName != null && "edit".equals(diffOperationName) && historyDiffDO.containsTable("AssetSubHistoryDiff") && !subHistoryIDtoSecPK.isEmpty()) { //edit diff 
							Criteria subHistoryDiffCriteria = new Criteria(new Column("AssetSubHistoryDiff", "HISTORYID"), subHistoryIDtoSecPK.keySet().toArray(), QueryConstants.IN);
							Iterator<Row> subHistoryDiffIterator = historyDiffDO.getRows("AssetSubHistoryDiff", subHistoryDiffCriteria);
							while (subHistoryDiffIterator.hasNext()) {
								Row subHistoryDiffRow = subHistoryDiffIterator.next();
								Long subHistoryIDFromRow = subHistoryDiffRow.getLong("HISTORYID"); //fetch individual diff row
								String subFieldName = (String) subHistoryDiffRow.get("COLUMNNAME");
								Object previousValue = subHistoryDiffRow.get("PREV_VALUE");
								Object currentValue = subHistoryDiffRow.get("CURRENT_VALUE");
								String secPKValueFromRow = subHistoryIDtoSecPK.get(subHistoryIDFromRow); // fetch subhistory diff id and compare with the diff row
								// When the column is not a field of this entity, the diff is
								// treated as an asset_sub_template one.
								String refEntityName = (field != null) ? field.getRefEntityName() : "asset_sub_template";
								Object handlerInstance = (field != null) ? field.getRefEntity().getHandlerInstance() : Entity.getByName("asset_sub_template").getHandlerInstance();
								// The handler cast must match the reference entity name, or a
								// ClassCastException is thrown.
								switch (refEntityName) {
									case "software_installation":
										((SoftwareInfoHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
									case "service_pack_installation":
										((ServicePackEntityHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
									case "mobile_application_installation":
										((MobileApplicationInstallationHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
									default: // asset_sub_template diff constructions goes here (new child entity can be added )
										((AssetSubHandler) handlerInstance).constructHistoryDiffJSON(fieldDisplayName, secPKValueFromRow, subFieldName, previousValue, currentValue, diffOperationName, diff, subHistoryDiffRow);
										break;
								}
							}
						}
						// Without mapping rows the diff row's own previous and current values are
						// used.
						if (subHistoryIDtoSecPK.isEmpty()) {
							constructHistoryDiffJSON(fieldName, diffrow.get("PREV_VALUE"), diffrow.get("CURRENT_VALUE"), diffOperationName, diff, diffrow);
						}
					} else {
						Object previousValue = diffrow.get("PREV_VALUE");
						Object currentValue = diffrow.get("CURRENT_VALUE");
						constructHistoryDiffJSON(fieldName, previousValue, currentValue, diffOperationName, diff, diffrow);
					}
				}
				row.put("diff", diff);
			}
			list.put(transformHistoryJson(row, r));
		}
		return list;
	}

	/**
	 * Returns the user object for the "by" column, otherwise the reference entity's partial fields
	 * from the row related to the history row; null when no related row is found.
	 */
	protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow,Entity refEntity) throws Exception {
		JSONObject obj = new JSONObject();
		Map<String, String> historyCols = getHistoryColumns();
		if (historyCols.containsKey("by") && historyCols.get("by").equals(historyCol)) {
			Long userId = (Long) historyRow.get(historyCols.get("by"));
			obj = getUserObject(dobj, userId);
		} else {
			Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
			Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow); // getting table with all the partial data.
			if(row == null){
				return null;
			}
			List<Field> partialFields = EntityFields.getPartialFields(refEntity);
			for (Field field : partialFields) {
				if (field.getTableName() != null) {
					Object val = row.get(field.getColumnName());
					// Values go through this handler entity's transformer, not the reference
					// entity's.
					EntityTransformer transformer = entity.getTransformer();

					Object value = transformer.getTransformedValue(field, val, null);
					obj.put(field.getName(), value);
				}

			}
		}
		return obj;
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		Boolean isEnabled=SDPAPIUtil.validateLicenseForEntity("asset");
		// An internal call carrying SAMPLE_ENTRIES is allowed even when the asset license check
		// fails.
		if(!isEnabled && apiRequest != null && apiRequest.isInternalCall() && MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null) {
			isEnabled=true;
		}
		return isEnabled;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Requests marked to skip authorization are allowed before any role or restriction check.
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (isAuthorized) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			boolean isAssetRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
			// Restricted users are denied only for an asset bean with a valid id that they are not
			// allowed on; beans without an id pass.
			if (isAssetRestricted && eob instanceof AssetBean) {
				Long resourceID = ((AssetBean)eob).fetchID(null);

				if (CommonUtil.isValidLong(resourceID)&& !AssetUtil.getInstance().isUserAllowed(userId, resourceID)) {
					return false;
				}
			}
		}
	// These checks run whatever the result above and can only deny; the final result is still the
	// earlier one.
	String operationName = info.operationName;
		String entityName = apiRequest.entity.getName();
		if (apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName) && !apiRequest.isUserInRole("ModifyInventoryWS")) { // checking permission for file upload
				return false;
		}
		if (apiRequest.operation == EntityOperation.GET && "attachment".equals(entityName) && !apiRequest.isUserInRole("ViewInventoryWS")) { // checking permission for file get
				return false;
		}
		// Deleting an attachment needs either the modify or the delete inventory role.
		if (apiRequest.operation == EntityOperation.DELETE && "attachment".equals(entityName) && !apiRequest.isUserInRole("ModifyInventoryWS") && !apiRequest.isUserInRole("DeleteInventoryWS")) { // checking permission for file delete
				return false;
		}

		return isAuthorized;
	}

	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		// Allowed values are limited to the sites the requesting user may see.
		Criteria siteRestrictionCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, "Resources", "SITEID");
		toReturn = SDPAPIUtil.mergeCriteria(toReturn, siteRestrictionCriteria);
		return toReturn;
	}

	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input,SelectQuery query) throws Exception{
		// A missing or empty search string means no search criteria.
		if (input== null || input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString())){
			return null;
		}
		if(!LuceneIndexUtil.getInstance().isLuceneSearchEnabled()){
			// Global search is rejected with code 4001 unless Lucene search is on.
			throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
		}
		else if(entity.getName().equals("asset_asset")){
			return super.getGlobalSearchCriteria(input, query);
		}
		else if(entity.getName().equals("asset_computer")){
			JSONObject input_data=new JSONObject();
			// Computers are found through the asset_asset search module, filtered to the computer
			// entity, and matched by resource id.
			String [] stringArray = {"computer"};
			input_data.put("entity",stringArray);
			LuceneIndexUtil luceneIndexUtil=LuceneIndexUtil.getInstance();
			List<Long> ids=luceneIndexUtil.search(luceneIndexUtil.getSearchModuleID("asset_asset"),input.getGlobalSearchString(),null,input_data);
        	return new Criteria(Column.getColumn("Resources", "RESOURCEID"),ids.toArray() , QueryConstants.IN);
		}
		// Other asset entities get no global search criteria.
		return null;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Base edits are applied first so the asset-specific changes below act on the updated data
		// object.
		super.updateDOForEdit(apiRequest, dobj);
		AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		AssetBean oldBean = (AssetBean) apiRequest.authInfo.oldBean;
		Map<String, FieldDiff> diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
		Long resID = null;
		Long resourceStateId = null;
		Long resourceOwner = null;
		Long resourceDept = null;
		Long productId = null;
		Long entityID = null;

		Long resourceID = getResourceID(dobj);

		Row resourceRow = dobj.getRow("Resources");
		Long newSiteId = newBean.fetchSiteID(null);
		Long oldSiteId = oldBean.fetchSiteID(null);

		productId = (Long) dobj.getRow("Resources").get("COMPONENTID");
		resourceStateId = (Long) dobj.getRow("Resources").get("RESOURCESTATEID");
		entityID = (Long) dobj.getRow("Resources").get("ENTITY_ID");
		resID = resourceID;

		Long taskUserId = ServiceDeskUtil.getInstance().getUserId();
		boolean isComputerHierarchy =  AssetModuleEntityUtil.getInstance().isComputerHierarchy(entityID);
		String convenienceOperationName = CommonAPIRequestUtil.getConvenienceOperationName(apiRequest);

		// A rename or type change copies the resource name to WORKSTATIONNAME for
		// computer-hierarchy assets.
		if (diffMap.containsKey("name") || "modify_type".equals(convenienceOperationName)) {
			String name = (String) resourceRow.get("RESOURCENAME");

			if (isComputerHierarchy) {
				Row computerRow = null;
				if(!dobj.containsTable("SystemInfo")){
					// SystemInfo is loaded and merged when absent, so the updated row is saved
					// with the rest of the data object.
					DataObject computerObject = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
					computerRow = computerObject.getFirstRow("SystemInfo");
					dobj.merge(computerObject);
				}
				else{
					computerRow = dobj.getRow("SystemInfo");
				}
				computerRow.set("WORKSTATIONNAME", name);
				dobj.updateRow(computerRow);
			}
			handleRecentItem(apiRequest, newBean);
		}
		// The resource id is kept on the request for later steps.
		apiRequest.setTransientValue("resId", resID);
		if (diffMap.containsKey("barcode") && dobj.containsTable("Barcodes")) {
			Row barcodeRow = dobj.getRow("Barcodes");
			String barcode = (String) barcodeRow.get("BARCODE");
			Object barcodeId = resourceRow.get("BARCODEID");
			// The barcode is linked only when the resource has none yet and the new barcode is
			// non-empty.
			if (barcodeId == null && CommonUtil.isValidString(barcode)) {
				resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
				dobj.updateRow(resourceRow);

			}

			// An empty barcode removes the Barcodes row.
			if(!CommonUtil.isValidStringValue(barcode))	{
				dobj.deleteRow(dobj.getFirstRow("Barcodes"));
			}
		}

		if (diffMap.get("product") != null) {

			Long newCompID = (Long) resourceRow.get("COMPONENTID");
			// Changing the product to a component drops the discovery details.
			if (dobj.containsTable("DiscoveryDetails") && com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isComponent(newCompID)) {
				dobj.deleteRow(dobj.getFirstRow("DiscoveryDetails"));
			}
		}

		// Clearing vm_platform on a VM host triggers the platform cleanup for this resource.
		if(diffMap.containsKey("vm_platform") && dobj.containsTable("VMHosts") && newBean.isNull("vm_platform")) {
			ScanDataAPIUtil.getInstance().handleVMPlatformUpdate(resourceID);
		}

		// Clearing the space removes the space mapping row.
		if (diffMap != null && diffMap.containsKey("space") && newBean.isNull("space")) {
			if(dobj.containsTable("SpaceToAssetMapping"))
			{
				dobj.deleteRow(dobj.getRow("SpaceToAssetMapping"));
			}
		}
		// Any site change, including setting or clearing it, is copied to the resource row.
		if ((oldSiteId != null && newSiteId != null && newSiteId.intValue() != oldSiteId.intValue()) || (oldSiteId != null && newSiteId == null) || (oldSiteId == null && newSiteId != null)){

			resourceRow.set("SITEID", newSiteId);
		}

		// Loan changes are skipped when the edit comes from the asset loan module.
		if(!"asset_loan".equals(apiRequest.getTransientValue("from_module"))) {
			handleAssetLoanChanges(newBean, diffMap, taskUserId);
		}
		
		this.populateStateAndOwnerChanges(dobj, apiRequest);



		handleAssociatedAssetChanges(newBean, oldBean, diffMap, taskUserId);

		// Linked instance and entity both null removes this asset's association rows; both present
		// updates the association row instead.
		if (newBean.has("linked_instance") && newBean.get("linked_instance") == null && newBean.get("linked_entity") == null) {
			Criteria cri = new Criteria(Column.getColumn("EntityInstanceAssociation","INSTANCE_ID"),newBean.getId(),QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("EntityInstanceAssociation","ENTITY_ID"),newBean.getModuleID(),QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
		} else if (newBean.has("linked_instance") && newBean.has("linked_entity") && newBean.get("linked_instance") != null && newBean.get("linked_entity") != null  && dobj.containsTable("EntityInstanceAssociation")) {
			Object associatedInstanceId = dobj.getFirstValue("Resources", "RESOURCEID");
			Object associatedEntityId = newBean.getJSONObject("module").getLong("id");
			Object instanceId = newBean.getJSONObject("linked_instance").getLong("id");
			Object entityId = newBean.getJSONObject("linked_entity").getLong("id");
			CMDBApiUtil.getInstance().updateEntityInstanceAssociationRow(dobj, instanceId, entityId, associatedInstanceId, associatedEntityId);
		}

		AssetApiUtil assetApiUtil = AssetApiUtil.getInstance();
		// Runs last so it sees the data object after every change above.
		assetApiUtil.update(newBean, oldBean, diffMap, dobj, apiRequest);
	}



}
