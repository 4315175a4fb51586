package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.IntegrationDeviceType;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationDataSyncUtil
{
	private static final Logger LOGGER = Logger.getLogger("IntegrationDataSync");
	/**
	 * Stays null until it is filled elsewhere. It is keyed by integration service name and read by
	 * checkIfCILinkedWithOtherDevice.
	 */
	private HashMap<String, JSONObject> serviceColumnMap = null;

	/**
	 * Logs the message, the exception class and every stack frame as one SEVERE entry. A null
	 * message appears as "null".
	 */
	public void printStackTrace(Exception ex)
	{
		StackTraceElement[] ste = ex.getStackTrace();
		String exceptionReason = ex.getMessage();
		String exceptionName = ex.getClass().getName();

		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append(exceptionReason).append(" ").append(exceptionName).append("\n");
		for(final StackTraceElement stackElement : ste) 
		{
			errorMessage.append("\t").append(stackElement.toString()).append("\n");
		}
		LOGGER.log(Level.SEVERE, errorMessage.toString());
	}

	/**
	 * Deletes every relationship of the given association type that touches the instance on either
	 * side, in bulk-delete batches of 100. Returns RELATIONSHIP_NOT_AVAILABLE when none match, and
	 * RELATIONSHIP_BULK_DELETE_FAILURE at the first batch that fails. Batches sent before the
	 * failure stay deleted.
	 */
	private JSONObject deleteAllRelationship(Long sourceInstId,Long sourceEntityID,Long association_type_id,Long serviceID) throws Exception
	{
		JSONObject resultJSON = new JSONObject();
		ArrayList<Long> relationshipIds = new ArrayList<>();

		Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), sourceInstId, 0);
		criteria = criteria.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), sourceInstId, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("InstanceRelationship", "ASSOCIATION_TYPEID"), association_type_id, 0));

		SelectQuery relationQuery = new SelectQueryImpl(Table.getTable("InstanceRelationship"));
		relationQuery.addSelectColumn(Column.getColumn("InstanceRelationship", "INSTANCE_ID"));
		relationQuery.setCriteria(criteria);

		DataObject dobj = DataAccessUtil.getInstance().get(relationQuery);

		if(dobj.isEmpty()){
			resultJSON.put("status_code",IntegrationSyncRuleConstants.RELATIONSHIP_NOT_AVAILABLE);
			return resultJSON;
		}

		for(Iterator ite = dobj.getRows("InstanceRelationship"); ite.hasNext();)
		{
			Row row = (Row) ite.next();
			relationshipIds.add(row.getLong("INSTANCE_ID"));
		}

		int sizeOfList = relationshipIds.size();
		int chunkSize = 100;
		int pendingListLength = sizeOfList;
		String moduleName = CustomModuleUtil.getModuleDetails(sourceEntityID).getApiPluralName();
		String url = moduleName+"/"+sourceInstId+"/assoc_ci_relationships";

		HashMap integrationMap = new HashMap<>();
		String service_name = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		// The deletes are tagged with the integration's service name as their data source.
		integrationMap.put("data_from",service_name);

		for(int i=0;i < pendingListLength;i=i+chunkSize) 
		{
			// The last batch is clipped to the list size. For 250 ids the ranges are [0,100),
			// [100,200) and [200,250).
			int nextChunkSize = i + chunkSize;
			if(nextChunkSize>sizeOfList)
			{
				nextChunkSize=sizeOfList;
			}
			List<Long> tempList = relationshipIds.subList(i,nextChunkSize);
			APIRequest deleteRelationApiRequest = SDPAPIUtil.invokeBulkDelete("association_ci_relationship", tempList.toArray(new Long[0]), url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, (HashMap) integrationMap, false);

			if(!(SDPAPIUtil.isAPICallSuccessfull(deleteRelationApiRequest)))
			{
				resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_FAILURE);
				return resultJSON;
			}
		}
		resultJSON.put("status_code", IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS);
		return resultJSON;
	}

	/**
	 * Finds the first CI whose name equals the input "name", paging 100 rows at a time. Returns
	 * null when the list call fails or nothing matches. Throws SDPAPIException 4001, after
	 * recording the device as failed, when the first usable match has no sync rule.
	 */
	private HashMap getSyncRuleBasedOnNameSearch(Long deviceTypeID, JSONObject inputObj) throws Exception
	{
		HashMap toReturnMap = null;

		String nameValue = inputObj.getString("name");

		JSONObject searchCriteriaObj = new JSONObject();
		searchCriteriaObj.put("value", nameValue);
		searchCriteriaObj.put("field", "name");
		searchCriteriaObj.put("condition", "is");
		searchCriteriaObj.put("logical_operator", "or");

		String syncTo = getSyncToByDeviceTypeID(deviceTypeID);
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails("cmdb");
		if("asset".equals(syncTo))
		{
			moduleDetail = CustomModuleUtil.getModuleDetails("asset_asset");
		}
		Long serviceId = getServiceID(deviceTypeID);
		String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);

		String deviceTypeName = getDeviceAPIName(deviceTypeID);
		// For OpManager, a non-empty "sline_dns_name" is added as a child "or" criterion, so a CI
		// named after the DNS name also matches.
		if("OpManager".equals(serviceName) && !inputObj.optString("sline_dns_name","").isEmpty())
		{
			JSONObject additionalJSON = new JSONObject();
			additionalJSON.put("value", inputObj.optString("sline_dns_name"));
			additionalJSON.put("field", "name");
			additionalJSON.put("condition", "is");
			additionalJSON.put("logical_operator", "or");

			searchCriteriaObj.put("children", new JSONArray().put(additionalJSON));
		}

		HashSet<String> acceptedDevicesSet = new HashSet<>(Arrays.asList("Windows Cluster","SUN","Windows","Novell","Mac OS","HP-UX / Tru64","FreeBSD","AIX","Linux"));

		// Applications Manager only syncs the listed operating-system device types. Any other type
		// returns null without searching.
		if("Applications Manager".equals(serviceName) && !acceptedDevicesSet.contains(deviceTypeName))
		{
			return null;
		}

		boolean hasMoreRows = false;
		int startIndex = 1;
		JSONObject inputJSON = new JSONObject().put("row_count", 100).put("search_criteria", searchCriteriaObj);

		// start_index is 1-based and only advances while has_more_rows is true: 1, 101, 201 and so
		// on.
		do{
			inputJSON.put("start_index", startIndex);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(moduleDetail.getName(), inputJSON, null, ServiceDeskUtil.getInstance().getSystemUser(), true,false);

			if(!(SDPAPIUtil.isAPICallSuccessfull(apiRequest)))
			{
				return toReturnMap;
			}

			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray dataJSONArray = resultJSON.getJSONArray(moduleDetail.getApiPluralName());
			hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");

			if(hasMoreRows)
			{
				startIndex = startIndex+100;
			}

			if(!(dataJSONArray.isEmpty()))
			{
				for(int i = 0; i < dataJSONArray.length();i++)
				{
					JSONObject dataObj = dataJSONArray.getJSONObject(i);
					Long destinationInstanceId = dataObj.getLong("id");
					Long destinationEntityId = dataObj.optJSONObject("module").getLong("id");

					// For Applications Manager, a CI already mapped to another device is skipped
					// so that the search moves on to the next candidate.
					if("Applications Manager".equals(serviceName))
					{
						if(checkIfCILinkedWithOtherDevice(destinationInstanceId, destinationEntityId, serviceId))
						{
							continue;
						}
					}

					IntegrationSyncRule integrationSyncRule = getSyncRuleForSourceAndDestination(deviceTypeID, destinationEntityId);
					if(integrationSyncRule == null)
					{
						//Add matched CI in Device Table for sync failure
						String errorMsg = getErrorCodeMap().get(IntegrationSyncRuleConstants.RULE_CRITERIA_NOT_MATCHING);
						addSyncFailedDevice(inputObj, errorMsg, deviceTypeID);
						throw new SDPAPIException(errorMsg,4001);
					}      
					// Only the first acceptable CI is used. Later matches on this or later pages
					// are ignored.
					toReturnMap = new HashMap<>();
					toReturnMap.put("instance_id", destinationInstanceId);
					toReturnMap.put("integration_sync_rule", integrationSyncRule);
					return toReturnMap;
				}
			}
		}
		while(hasMoreRows);
		return toReturnMap;
	}

	/**
	 * Resolves the CMDB product field through the alias marked CMDB_PRODUCT_FIELD. Returns null
	 * unless the alias row, its ColumnAliases row and a matching field on cmdbEntity all exist.
	 */
	private String getCMDBProductFieldApiName(Entity cmdbEntity) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
		selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AliasChanges", "COMMENT"), "CMDB_PRODUCT_FIELD", 0));

		DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

		if(!dataObject.isEmpty())
		{
			Long columnAliasesId = dataObject.getRow("AliasChanges").getLong("COLUMNALIASESID");

			selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0));

			dataObject = ResourcesUtil.getInstance().get(selectQuery);

			if(!dataObject.isEmpty())
			{
				String fieldName = dataObject.getRow("ColumnAliases").getString("API_NAME");
				if(EntityFields.getFieldByName(cmdbEntity, fieldName)!=null)
				{
					return fieldName;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the VM to its host's "virtual_machines" list. Association types other than
	 * "Virtualizes" and "Virtualized by" do nothing. Exceptions are logged and never rethrown.
	 */
	private void handleVMRelationship(Long sourceCIID, Long destinationCIID, String association_type, Long serviceId) throws Exception
	{
		try
		{
			Set<String> VM_PROPERTIES_REQD = new HashSet<>(Arrays.asList("ip_address", "virtual_machine", "vm_name", "cpu_configured", "cpu_limit", "cpu_limit_percentage", "cpu_reservation", "cpu_reservation_percentage", "cpu_sharelevel", "cpu_shares", "memory_configured", "memory_limit", "memory_reservation", "memory_sharelevel", "memory_shares", "id"));
			String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
			HashMap transientMap = new HashMap();
			transientMap.put("fromIntegrationRule", "true");
			transientMap.put("data_from", serviceName);

			if("Virtualizes".equals(association_type) || "Virtualized by".equals(association_type))
			{
				// "Virtualized by" points from VM to host, so the ids are swapped to keep
				// sourceCIID as the host.
				if("Virtualized by".equals(association_type))
				{
					Long temp = sourceCIID;
					sourceCIID = destinationCIID;
					destinationCIID = temp;
				}
				Long hostId = CMDBApiUtil.getInstance().getAssetIDForCIID(sourceCIID); // VM Host
				Long vmid = CMDBApiUtil.getInstance().getAssetIDForCIID(destinationCIID); // VM

				if(hostId!=null && vmid!=null)
				{
					LOGGER.log(Level.INFO,"Handling VM relationship for hostId = "+hostId+" and vmid = "+vmid);
					Long productTypeID = AssetDOUtil.getInstance().getEntityID(hostId);
					SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(productTypeID);
					APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(moduleDetail.getName(), hostId, null, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, transientMap);
					if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
					{
						JSONObject assetObject = (JSONObject) apiRequest.result.er.getData();
						JSONObject updateData = new JSONObject();
						JSONArray virtual_machines = new JSONArray();

						// The host's existing entries are sent back together with the new one.
						// Each entry keeps only the keys in VM_PROPERTIES_REQD.
						if(assetObject.has("vm_platform") && !assetObject.isNull("vm_platform"))
						{
							if(assetObject.has("virtual_machines") && !assetObject.isNull("virtual_machines"))
							{
								JSONArray existingArray = assetObject.getJSONArray("virtual_machines");
								for(int i = 0; i < existingArray.length(); i++)
								{
									JSONObject existingObject = existingArray.getJSONObject(i);
									JSONObject filteredObject = new JSONObject();
									for(String key : existingObject.keySet())
									{
										if(VM_PROPERTIES_REQD.contains(key))
										{
											if("virtual_machine".equals(key))
											{
												// A nested VM is cut down to its id. If it is
												// already this VM, the method returns before any
												// update is made.
												JSONObject vmObject = existingObject.optJSONObject(key);
												if(vmObject!=null && !vmObject.isEmpty())
												{
													Long id = vmObject.getLong("id");
													existingObject.put(key, new JSONObject().put("id", id));
													if(id.equals(vmid))
													{
														LOGGER.log(Level.INFO,"VM already associated with VM Host");
														return;
													}
												}
											}			
											else if("memory_reservation".equals(key))
											{
												JSONObject memoryObject = existingObject.optJSONObject(key);
												if(memoryObject!=null && !memoryObject.isEmpty())
												{
													// memory_reservation is reduced to its value and
													// unit only.
													existingObject.put(key, new JSONObject().put("value", memoryObject.getLong("value")).put("unit", memoryObject.getString("unit")));
												}
											}
											// existingObject was rewritten above for the two
											// nested keys, so the reduced form is what gets
											// copied.
											filteredObject.put(key, existingObject.get(key));
										}
									}
									virtual_machines.put(filteredObject);
								}
							}
							virtual_machines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmid)));
							updateData.put("virtual_machines", virtual_machines);
						}
						else
						{
							// A host with no vm_platform is given platform "Others", and the new
							// VM becomes the only entry in its list.
							virtual_machines.put(new JSONObject().put("virtual_machine", new JSONObject().put("id", vmid)));
							updateData.put("virtual_machines", virtual_machines);
							updateData.put("vm_platform", new JSONObject().put("name", "Others"));
						}

						updateInputForAssetHistory(updateData, transientMap, serviceName);
						APIRequest updateVMHostApiRequest = SDPAPIUtil.invokeUpdateAPI(moduleDetail.getName(), hostId, null, updateData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, transientMap, false, true);
						if(!(SDPAPIUtil.isAPICallSuccessfull(updateVMHostApiRequest)))
						{
							LOGGER.log(Level.INFO,"Error occured while updating vm host details ->"+updateVMHostApiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
						}
						else{
							LOGGER.log(Level.INFO,"VM relationship handled successfully for hostId = "+hostId+" and vmid = "+vmid);
						}
					}
					else
					{
						LOGGER.log(Level.INFO,"Error occured while fetching vm host details ->"+apiRequest.er.getResultJSON(EntityOperation.GET).toString());
					}		
				}
				else{
					LOGGER.log(Level.INFO,"VM Host or VM not found for sourceCIID = "+sourceCIID + " and destinationCIID = "+destinationCIID);
				}
			}
		}
		catch(Exception exception)
		{
			getInstance().printStackTrace(exception);
			LOGGER.log(Level.SEVERE,"Exception while handling VM relationship",exception);
		}
	}    

	/**
	 * Precondition: serviceColumnMap must hold an entry for this service's name with
	 * "instance_column" and "type_column". Otherwise the lookup fails with a NullPointerException.
	 * Returns true when any mapping row matches the CI, its type and the two column criteria.
	 */
	private boolean checkIfCILinkedWithOtherDevice(Long CIID, Long CITypeID, Long serviceID) throws Exception 
	{
		String instanceColumnName = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("instance_column");    
		String typeColumnName = serviceColumnMap.get(IntegrationUtil.getInstance().getIntegrationServiceName(serviceID)).getString("type_column");

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IntegrationEntityInstanceAssociation"));
		selectQuery.addSelectColumn(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCEMAPPINGID"));

		Criteria criteria = new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","INSTANCE_ID"),CIID,0);
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation","ENTITY_ID"),CITypeID,0));
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation",instanceColumnName),null,1));
		criteria = criteria.and(new Criteria(Column.getColumn("IntegrationEntityInstanceAssociation",typeColumnName),null,1));
		selectQuery.setCriteria(criteria);

		DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);

		if(dobj.isEmpty())
		{
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Creates a sync rule that matches source "name" to destination "name" for a custom device
	 * type. Returns null when the add call fails.
	 */
	private IntegrationSyncRule getDefaultConfigurationForCustomTypes(IntegrationDeviceType deviceType) throws Exception
	{
		JSONObject inputData = new JSONObject();

		JSONObject defaultIdentifierRule = new JSONObject();
		defaultIdentifierRule.put("source_field", "name");
		defaultIdentifierRule.put("destination_field","name");
		defaultIdentifierRule.put("condition", "is");
		defaultIdentifierRule.put("logical_operator","and");

		inputData.put("destination_module",new JSONObject().put("name",deviceType.getName()));
		inputData.put("identifier_rule",new JSONArray().put(defaultIdentifierRule));

		// checkIfDestinationModuleExists may replace inputData. source_module is set on the
		// returned object so that it is kept.
		inputData = checkIfDestinationModuleExists(inputData,deviceType);

		inputData.put("source_module",new JSONObject().put("id",deviceType.getId()));

		LOGGER.log(Level.INFO, "Adding default sync rule for device type : "+deviceType.getName());

		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("integration_sync_rule", null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false,false,false,false,null,false,false);

		if((SDPAPIUtil.isAPICallSuccessfull(apiRequest)))
		{
			JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.ADD);
			// This cast only succeeds if the result object is itself an IntegrationSyncRule.
			IntegrationSyncRule integrationSyncRule =(IntegrationSyncRule) resultJSON.getJSONObject("integration_sync_rule");
			return integrationSyncRule;
		}
		else{
			LOGGER.log(Level.INFO,"Failed to add default sync rule for "+deviceType.getName());
			LOGGER.log(Level.INFO,"Error : "+apiRequest.result.getResultJSON(EntityOperation.ADD).toString());
			return null;
		}
	}

	private void updateInputForAssetHistory(JSONObject inputData, HashMap transientMap, String serviceName) throws Exception
	{
		// Every service other than Applications Manager is recorded as "opm_integration".
		String operationSource = (("Applications Manager".equals(serviceName)) ? "apm_integration" : "opm_integration");

		inputData.put("history_description", "Operation done via "+serviceName);
		inputData.put("operation_triggered_by", new JSONObject().put("name", operationSource));

		JSONObject transientObj = new JSONObject();
		transientObj.put("from", "INTEGRATION");
		transientObj.put("skip_validation", new JSONArray().put("mandatory")); // NO I18N			
		// This replaces any request_attributes already in transientMap. It marks the call as
		// coming from an integration and skips the mandatory-field check.
		transientMap.put("request_attributes", transientObj);
	}
}
