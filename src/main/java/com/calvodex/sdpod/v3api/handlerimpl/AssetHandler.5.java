package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetActivityDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetAssociationUtil;
import com.calvodex.sdpod.v3api.utils.AssetContractAssociationDO;
import com.calvodex.sdpod.v3api.utils.AssetDO;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetEntityDefinitionDO;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.AssetTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDOUtil;
import com.calvodex.sdpod.v3api.utils.ComponentTypeDOUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class AssetHandler extends DynamicEntityHandler {

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria criteria = super.getFilterCriteria(sq, input, navigationInfo);
		String filterByName = AssetAPIRequestUtil.getAssetFilterByName(input);
		AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
		AssetActivityDOUtil assetActivityDOUtil = AssetActivityDOUtil.getInstance();
		// State filtering is skipped for "all_states" and whenever a global search string is
		// present, so a search can find assets in any state.
		if (!"all_states".equals(filterByName) && (input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString()))) {
			// Disposed assets return here. A "disposed_assets" filter never reaches the switches
			// below.
			if ("disposed_assets".equals(filterByName)) {
				AssetStateDOUtil assetStateDOUtil = AssetStateDOUtil.getInstance();
				Long disposedResourceStateID = assetStateDOUtil.getResourceStateIDForDisposed();
				return SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getStateCriteria(disposedResourceStateID));
			}
			else {
				criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getExcludeStateCriteria());
			}
		}

		if (CommonUtil.isValid(filterByName)) {
			switch (filterByName) {
				// AutoAssign adds no criteria. It only marks the request and then falls through to
				// the computer-hierarchy checks.
				case "AutoAssign":
					APIRequest apiRequest =APIContext.getAPIRequest();
					apiRequest.setTransientValue("for", "auto_assign");
					break;
				case "depreciated_assets":
					return SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getDepreciationCalculatedCriteria(Boolean.TRUE));
				case "unaccounted_assets":
					return SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getDepreciationCalculatedCriteria(Boolean.FALSE));
				case "not_in_contract":
					AssetContractAssociationDO assetContractAssociationDO = AssetContractAssociationDO.getInstance();
					// The contract join is added only when the query already has a join list and
					// the helper reports it is needed. This keeps the join from being added twice.
					List<Join> joins = sq.getJoins();
					if (joins != null) {
						Boolean isJoinNeeded = assetContractAssociationDO.isJoinNeeded(joins);
						if (CommonUtil.isValidBoolean(isJoinNeeded)) {
							Join join = assetContractAssociationDO.getResourceContractAssociationJoin();
							sq.addJoin(join);
						}
					}
					return SDPAPIUtil.mergeCriteria(criteria, assetContractAssociationDO.getExcludeResourceCriteria());
			}
			// These filters apply only when the current entity is in the computer hierarchy. For
			// other entities they are ignored and the state criteria alone are returned.
			boolean isComputerHierarchy = AssetModuleEntityUtil.getInstance().isComputerHierarchy(entity);
			if (isComputerHierarchy) {
				// The failed-scan and unscanned filters are both limited to scan-enabled states.
				Criteria scanStateCriteria = assetDOUtil.getStateCriteria(AssetStateDOUtil.getInstance().getScanEnabledStates());
				switch (filterByName) {
					case "computer_failed_scan":
						Criteria failedScanCriteria = assetActivityDOUtil.getComputerFailedScanCriteria();
						return SDPAPIUtil.mergeCriteria(criteria, failedScanCriteria.and(scanStateCriteria));
					case "computer_unscanned":
						String filterByDays = AssetAPIRequestUtil.getAssetFilterByDays(input);
						Criteria unScannedCriteria = assetActivityDOUtil.getComputerUnscannedCriteria(filterByDays);
						return SDPAPIUtil.mergeCriteria(criteria, unScannedCriteria.and(scanStateCriteria));
					case "ws_for_unknown_processors":
						if (!sq.getTableList().contains("ProcessorInfo")) {
							// The filter below matches a null ProcessorInfo.WORKSTATIONID. That
							// only finds systems with no processor row when this join keeps
							// SystemInfo rows that have no match.
							sq.addJoin(new Join("SystemInfo", "ProcessorInfo", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, 1));
						}
						Criteria filterCriteria = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), null, 0);
						return SDPAPIUtil.mergeCriteria(criteria, filterCriteria);
					case "vm_server_type":
						Long filterId = AssetAPIRequestUtil.getAssetFilterByID(input);
						// Without a valid filter ID, this filter adds nothing and only the earlier
						// criteria apply.
						if (CommonUtil.isValidLong(filterId)) {
							if (!sq.getTableList().contains(Table.getTable("VMHosts", "VMHosts"))) {
								sq.addJoin(new Join("SystemInfo", "VMHosts", new String[] {"WORKSTATIONID"}, new String[] {"WORKSTATIONID"}, 1));
							}
							Criteria vmfilterCriteria = new Criteria(Column.getColumn("VMHosts", "SERVERTYPEID"), filterId, 0);
							return SDPAPIUtil.mergeCriteria(criteria, vmfilterCriteria);
						}
						break;
				}
			}
		}
		return criteria;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Only delete results carry these. Each value is stored only when its table is present and
		// has a first row.
		if (apiRequest.operation == EntityOperation.DELETE) {
			Row resourceAssociationRow;
			if (dobj.containsTable("ResourceAssociation_delete")) {
				resourceAssociationRow = dobj.getFirstRow("ResourceAssociation_delete");
				if (resourceAssociationRow != null) {
					// The parent asset ID of the removed association is kept on the request as
					// "parentId".
					apiRequest.setTransientValue("parentId", resourceAssociationRow.get("ASSTTORESOURCEID"));
				}
			}
			Row loanRow;
			if (dobj.containsTable("LoanResources")) {
				loanRow = dobj.getFirstRow("LoanResources");
				if (loanRow != null) {
					apiRequest.setTransientValue("loan_id", loanRow.get("LOANID"));
				}
			}
		}
		return super.convertToJSON(apiRequest, dobj);
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referringField != null) {
			Criteria criteria =null;
			String referringFieldName = referringField.getName();
			if (CommonUtil.isValidString(referringFieldName)) {
				ComponentTypeDOUtil componentTypeDOUtil = ComponentTypeDOUtil.getInstance();
				switch (referringFieldName) {
					case "product":
						// Module-specific component criteria take priority. The asset-category
						// criteria are used only when no valid module criteria are found.
						Long moduleID = AssetAPIRequestUtil.getModuleID(apiRequest);
						ComponentDOUtil componentDOUtil = ComponentDOUtil.getInstance();
						criteria = componentDOUtil.getCriteriaForAsset(moduleID);
						if (CommonUtil.isValid(criteria))
							return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
						criteria = componentTypeDOUtil.getCriteriaForAssetCategory();
						return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
					case "module":
					case "product_type":
						AssetEntityDefinitionDO assetEntityDefinitionDO = AssetEntityDefinitionDO.getInstance();
						criteria = componentTypeDOUtil.getCriteriaForAssetCategory();
						String contextParam = AssetAPIRequestUtil.getContextParam(apiRequest);
						// The scan contexts offer only types in the computer hierarchy.
						if ("computer_failed_scan".equals(contextParam) || "computer_unscanned".equals(contextParam)) {
							Collection<Long> computerModuleIDs = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
							criteria = SDPAPIUtil.mergeCriteria(criteria, assetEntityDefinitionDO.getCriteria(computerModuleIDs));
						} else if("snmp".equals(contextParam)) {
							criteria = SDPAPIUtil.mergeCriteria(criteria, componentTypeDOUtil.getCriteriaForITAsset());
							Collection<Long> ciscoIPPhoneModuleIDs = AssetModuleEntityUtil.getInstance().getCiscoIPPhoneHierarchyIDs();
							Collection<Long> computerModuleIDs = AssetModuleEntityUtil.getInstance().getComputerHierarchyIDs();
							Collection<Long> mobileDeviceModuleIDs = AssetModuleEntityUtil.getInstance().getMobileDeviceHierarchyIDs();
							ArrayList<Long> excludedModuleIDs = new ArrayList<>();
							excludedModuleIDs.addAll(ciscoIPPhoneModuleIDs);
							excludedModuleIDs.addAll(computerModuleIDs);
							excludedModuleIDs.addAll(mobileDeviceModuleIDs);
							criteria = SDPAPIUtil.mergeCriteria(criteria, assetEntityDefinitionDO.getExcludeCriteria(excludedModuleIDs));
						}
						return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
					case "used_by_asset":
						// criteria is still null here, so this merge starts the list from the
						// asset criteria.
						AssetDOUtil assetDOUtil = AssetDOUtil.getInstance();
						criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getCriteriaForAsset());
						// A valid id means an existing asset. The asset itself and its current
						// used-by value are excluded from the choices.
						if (CommonUtil.isValidLong(id)) {
							Long usedByAssetID = CommonUtil.getLong(currentValueInDB);
							if (CommonUtil.isValidLong(usedByAssetID)) {
								criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getExcludeCriteria(new Long[] { id, usedByAssetID }));
							} else {
								criteria = SDPAPIUtil.mergeCriteria(criteria, assetDOUtil.getExcludeCriteria(id));
							}
							if (CommonUtil.isValidBoolean(AssetAPIRequestUtil.isAsset(entity))) {
								AssetAssociationUtil assetAssociationUtil = AssetAssociationUtil.getInstance();
								Criteria excludeCriteria = assetAssociationUtil.getExcludeChildCriteria();
								if (CommonUtil.isValid(excludeCriteria)) {
									criteria = SDPAPIUtil.mergeCriteria(criteria, excludeCriteria);
									// The join is added to the caller's list in place, so the
									// caller's query picks it up.
									if (joins != null) {
										AssetAssociationDO assetAssociationDO = AssetAssociationDO.getInstance();
										Boolean isJoinNeeded = assetAssociationDO.isJoinNeeded(joins);
										if(CommonUtil.isValidBoolean(isJoinNeeded)) {
											Join join = assetAssociationDO.getResourceAssociationChildJoin();
											joins.add(join);
										}
									}
								}
							}
							// Subquery of the ASSTTORESOURCEID values associated with this asset,
							// compared against Resources.RESOURCEID.
							SelectQuery associatedQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
							associatedQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), id, 0));
							associatedQuery.addSelectColumn(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"));

							Column associatedColumn = new DerivedColumn("RESOURCEID", associatedQuery);
							Criteria assetAssociatedCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", associatedColumn, 8);
					
							// This is the only merge here that passes false as the third argument.
							criteria = SDPAPIUtil.mergeCriteria(criteria, assetAssociatedCriteria, false);
						}
						Criteria expiredAndDisposedCri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), AssetStateDOUtil.getInstance().getResourceStateIDsForDisposedAndExpired().toArray(), 9);
						criteria = SDPAPIUtil.mergeCriteria(criteria, expiredAndDisposedCri);
						// Subquery of resources owned by users whose status is RESIGNED.
						SelectQuery inActiveUserQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
						inActiveUserQuery.addJoin(new Join("ResourceOwner", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 2));
						inActiveUserQuery.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
						Criteria inActiveUserSubCriteria = QueryUtil.getCriteria("PortalUsers", "STATUS", "RESIGNED", 0);
						// Limits the owner lookup to PortalUsers rows of the current helpdesk.
						inActiveUserSubCriteria = inActiveUserSubCriteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
						inActiveUserQuery.setCriteria(inActiveUserSubCriteria);
						Column inActiveUserColumn = new DerivedColumn("RESOURCEID", inActiveUserQuery);
						Criteria inActiveUserCriteria = QueryUtil.getCriteria("Resources", "RESOURCEID", inActiveUserColumn, 9);
						criteria = SDPAPIUtil.mergeCriteria(criteria, inActiveUserCriteria);
	
						return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
					case "asset_type":
						AssetTypeDOUtil doUtil = AssetTypeDOUtil.getInstance();
						return SDPAPIUtil.mergeCriteria(baseCrit, doUtil.getCriteriaForAssetCategory());
					case "site":
						criteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(MDHThreadLocal.getUserId(), "SiteDefinition", "SITEID");
						// If the site restriction returns null, the base criteria are returned
						// unchanged.
						if (criteria != null) 
							return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
						break;
					case "vm_host":
						// The VM host choices depend on the asset ID. Without a valid id, only the
						// base criteria apply.
						if (CommonUtil.isValidLong(id)) {
							criteria = AssetDO.getInstance().getCriteria(1,id);
							return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
							
						}
						break;
				}
			}
		}
		return baseCrit;
	}

	/**
	 * Obtains entity details and updates the individual user recently accessed items.
	 *
	 * @param apiRequest APIRequest object
	 * @param ebo EntityBeanObject of the asset
	 * @throws Exception When the recent items update is not successful.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		Long entityId = ebo.getId();
		String title = ebo.getString("name");
		String module = "Asset";
		String image = null;
		// The bean must have an id and a module with api_plural_name, or building the URL fails.
		// For id 42 the URL reads "ui/asset?module=<plural>&entity_id=42&mode=get".
		String url = "ui/asset?module=" + ebo.getJSONObject("module").getString("api_plural_name") + "&entity_id=" + entityId.toString() + "&mode=get";
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, userId, url, title, image);
	}

	@Override
	public void deleteRecentItems(Long id, Entity entity) throws Exception {
		// This module name must match the one used in handleRecentItem, or stored items are not
		// found for deletion.
		String module = "Asset";
		ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), module);
	}

	// Keeps only the diffs of non-identifier fields configured for asset history.
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues=super.getDiff(olddo, newdo);
		List<FieldDiff> removeFields=new ArrayList<>();
			for(FieldDiff diff:historyDiffValues) {
				String fieldName = diff.getFieldOrColName();
				// Every diffed field must resolve to a Field, or the identifier check below fails.
				Field field=EntityFields.getFieldByName(entity, fieldName);
				String apiName=entity.getName();
				String templateApiName=AssetModuleEntityUtil.getInstance().getApiNameOfClosestTemplate(apiName,null);
				Set<String> fieldList=AssetHistoryDiffUtil.getInstance().getHistoryDiffFields(templateApiName);
				// A diff is kept only for a non-identifier field that the closest template lists
				// for history. All other diffs are dropped.
				if(!field.isIdentifier() && AssetField.isHistoryDiffNeeded(field, fieldList)) {
					continue;
				}
				removeFields.add(diff);
			}
			// Removal runs after the loop, because removing while iterating the same list would
			// throw.
			historyDiffValues.removeAll(removeFields);
		return historyDiffValues;
	}

	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		if (apiRequest.inputData.isKeyInInclude("tabs")) {
			try {
				JSONArray tabsArray = AssetDetailApiUtil.getInstance().getTabsForDetailsView(apiRequest); 
				TabResponse tabResponse = new TabResponse(apiRequest, apiRequest.er);
				tabResponse.setTabs(tabsArray);
				apiRequest.er=tabResponse;
			} catch (Exception e) {
				// getEntity declares no checked exceptions, so a failure in loading tabs is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		// When tabs are included, the response is already a TabResponse, so links only wrap it
		// when tabs are absent.
		if (apiRequest.inputData.isKeyInInclude("links") && !apiRequest.inputData.isKeyInInclude("tabs")) {
			TabResponse linkResponse = new TabResponse(apiRequest, apiRequest.er);
			apiRequest.er=linkResponse;
		}
		APIResult result = super.getEntity(id,apiRequest);
		AllAssetBean beanObject = AssetAPIRequestUtil.getResultData(result);
		if(CommonUtil.isValidEntityBeanObject(beanObject)) {
			// An asset counts as loaned when either a valid loan start or a valid loan end is
			// present.
			Boolean isLoaned=CommonUtil.isValid(beanObject.getLoanStart()) || CommonUtil.isValid(beanObject.getLoanEnd());
			beanObject.setIsLoaned(isLoaned);
		}
		// Only the response object of the parent result is carried into the returned result.
		return new APIResult(result.er);
	}

}
