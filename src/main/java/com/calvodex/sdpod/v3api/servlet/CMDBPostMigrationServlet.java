/*
 * A servlet that handles CMDB post-migration setup through both GET and POST and branches on the
 * migrationType parameter. "getCITypes" pages through CI types from the list API and maps them to
 * asset product types, along with a per-type flag for existing field mappings.
 * "ignoreConfiguration" sets both global flags true, and "restartSchedule" queues the background
 * task. Any other value saves the configuration rows sent in input_data, sets the configured flag
 * and then schedules the task. scheduleMigrationTask only queues when the configured flag is true
 * and the completed flag is not, so flag writes must come before it.
 */
package com.calvodex.sdpod.v3api.servlet;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBPostMigrationServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(CMDBPostMigrationServlet.class.getName());
	
	/**
	 * GET and POST share one path, so the operation is chosen only by the migrationType parameter
	 * and never by the HTTP method.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doOperation(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doOperation(request, response);
	}

	private void doOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A missing or unknown migrationType falls through to the save branch, which then needs
		// input_data to parse as a JSON array; otherwise the request ends with the failure status.
		String postMigrationType = request.getParameter("migrationType");
		// Stays "success" unless some branch throws; every exception is caught below and only
		// flips this to "failure".
		String status = "success";
		try {
			if ("getCITypes".equals(postMigrationType))
				getCITypesAndAttributes(response);

			else if ("ignoreConfiguration".equals(postMigrationType)) {
				// With both flags true, the condition in scheduleMigrationTask is false from then
				// on, so no migration task is queued.
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_CONFIGURED", "CMDB", "true");
				GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB", "true");
			} else if ("restartSchedule".equals(postMigrationType)) {
				scheduleMigrationTask();
			} else {
				String saveConfigurationJsonString = request.getParameter("input_data");
				JSONArray saveConfigurationInfoArr = new JSONArray(saveConfigurationJsonString);
				doSaveTheConfiguration(saveConfigurationInfoArr);
			}
		}catch (Exception e) {
			status = "failure";
			e.printStackTrace();
		}
		finally {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=citypes.json");
			PrintWriter out = response.getWriter();
			// The 200 or 500 code is written only into the JSON body; the response status itself
			// is not set here.
			int statusCode = "success".equals(status) ? 200 : 500;
			out.println(new JSONObject().put("response_status", new JSONObject().put("status_code", statusCode).put("status", status)));
			out.close();
		}
	}

	/**
	 * Requests pages of 100 starting at index 1, so the pages are 1, 101, 201 and so on, until
	 * has_more_rows is false. A failed call stops the loop and returns whatever has been gathered
	 * so far.
	 */
	private void getCITypesAndAttributes(HttpServletResponse response) throws Exception {
		boolean hasMoreRows = true;
		int startIndex = 1, rowCount = 100;
		JSONObject data = new JSONObject();
		JSONArray citypesArr = new JSONArray();
		JSONObject ciTypeProductTypeMapping = new JSONObject(); // {<ci_type_id> : {id, name}}
		JSONObject ciTypeTOFieldExistenceMapping = new JSONObject(); // {<ci_type_id> : boolean}
		while (hasMoreRows) {
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject(); // excluding cmdb type from the list
			searchCriteria.put("field", "name");
			searchCriteria.put("condition", "is not");
			searchCriteria.put("value", "cmdb");
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("start_index", startIndex);
			listInfo.put("row_count", rowCount);
			JSONArray fieldRequired = new JSONArray();
			// Limits each CI type to these fields; "parent" is what the filter below reads to keep
			// only direct children of cmdb.
			fieldRequired.putAll(Arrays.asList("name", "api_plural_name", "display_name", "display_plural_name", "parent"));
			listInfo.put("fields_required",fieldRequired);
			APIRequest ciTypeRequest = SDPAPIUtil.invokeListAPICall("ci_type",listInfo,null,ServiceDeskUtil.getInstance().getUserId(),false,false);
			if(SDPAPIUtil.isAPICallSuccessfull(ciTypeRequest)) {
				JSONObject responseObj = ciTypeRequest.result.er.getResultJSON(EntityOperation.GET);
				JSONArray ciTypes = responseObj.getJSONArray("ci_types");
				// Exceptions are caught per CI type, so a bad entry only loses its mappings while
				// still appearing in ci_types, because the whole page array is appended after the
				// loop.
				ciTypes.forEach((ciType) -> {
					try{
						JSONObject ciTypeJson = (JSONObject) ciType;
						Long ciTypeId = ciTypeJson.getLong("id");
						String displayName = ciTypeJson.getString("display_name");
						String parentEntityName = ciTypeJson.getJSONObject("parent").getString("name");
						boolean isIPPhone = "IP Phone".equals(displayName);
						// Only a type displayed as "IP Phone" is checked further; every other name
						// passes this test.
						boolean canShowIPPhone = !isIPPhone || canIPPhoneBeAdded(ciTypeId);
						boolean isVirtualHost= "Virtual Host".equals(displayName);
						if("cmdb".equals(parentEntityName) && canShowIPPhone && !isVirtualHost) {//only direct children of cmdb, excluding Virtual Host
							// A module matches when its display singular name equals the CI type's
							// display name and its category is "asset"; when several match, only
							// the first is used.
							Predicate<SDModuleDetail> predicate =  m -> m.getDisplaySingularName().equals(displayName) && "asset".equals(m.getCategoryName());
							List <SDModuleDetail> productTypes = com.calvodex.servicedesk.utils.CustomModuleUtil.getAllModuleListByPredicate(predicate);
							if(!productTypes.isEmpty()) {
								JSONObject productTypeJson = new JSONObject();
								productTypeJson.put("id", productTypes.get(0).getId());
								productTypeJson.put("name", productTypes.get(0).getDisplaySingularName());
								ciTypeProductTypeMapping.put(ciTypeId.toString(),productTypeJson);
							}
						}
						// True when at least one EntityFieldMapping row exists for the type, then
						// forced to false for "Cisco IP Phone" whatever the count.
						boolean additionalFieldExists = checkIfAdditionalFieldExists(ciTypeId);
						additionalFieldExists &= !"Cisco IP Phone".equals(displayName);
						ciTypeTOFieldExistenceMapping.put(ciTypeId.toString(), additionalFieldExists);
					}catch (Exception e) {
						e.printStackTrace();
					}
				});
				JSONObject listInfoObj = responseObj.getJSONObject("list_info");
				// For example, if the first page returns has_more_rows true, the next request
				// starts at 101.
				hasMoreRows = listInfoObj.getBoolean("has_more_rows");
				if(hasMoreRows) {
					startIndex += rowCount;
				}
				citypesArr.putAll(ciTypes);	
			}
			else {
				break;
			}
		}
		data.put("ci_types", citypesArr);
		data.put("ci_type_product_type_mapping", ciTypeProductTypeMapping);
		data.put("ci_type_to_field_existence_mapping", ciTypeTOFieldExistenceMapping);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition", "attachment; filename=citypes.json");
		PrintWriter out = response.getWriter();
		out.println(data);
		out.close();
	}

	/**
	 * Returns false only when the type has exactly one child module and that child's display
	 * singular name is "Cisco IP Phone"; zero or several children give true.
	 */
	private boolean canIPPhoneBeAdded(Long ipPhoneId) throws Exception {
		CustomModuleUtil.getModuleDetails(ipPhoneId);
		List<Long> childModules = CustomModuleUtil.getChildModules(ipPhoneId);
		if(childModules.size()==1) {
			SDModuleDetail childModule = CustomModuleUtil.getModuleDetails(childModules.get(0));
			if(childModule.getDisplaySingularName().equals("Cisco IP Phone")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Counts EntityFieldMapping rows whose ENTITY_ID equals the given CI type id; any non-zero
	 * count yields true.
	 */
	private Boolean checkIfAdditionalFieldExists(Long ciTypeID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID").count());
        query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), ciTypeID, QueryConstants.EQUAL));
        return DButilities.getInstance().executeAndGetCountFromDB(query, 1) != 0;
    }
	
	/**
	 * Validation covers the whole array before any row is written, so a duplicate anywhere blocks
	 * every insert. Each entry is then stored by its own add call, so a failure midway leaves the
	 * earlier entries stored.
	 */
	private void doSaveTheConfiguration(JSONArray saveConfigurationInfoArr) throws Exception {
		validateSaveConfigurationInfo(saveConfigurationInfoArr);
		for (int configIdx = 0; configIdx < saveConfigurationInfoArr.length(); configIdx++) {
			JSONObject saveConfigurationInfo = saveConfigurationInfoArr.getJSONObject(configIdx);
			Long sourceCiTypeId = saveConfigurationInfo.getLong("sourceCITypeId");
			Long productTypeId = saveConfigurationInfo.getLong("productTypeId");
			boolean doCopyWholeHierarchy = saveConfigurationInfo.getBoolean("copy_whole_hierarchy");
			// Attributes are optional; without them only the config row is stored for this entry.
			JSONArray attributes = saveConfigurationInfo.optJSONArray("attributes", new JSONArray());
			DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
			Row cmdbMigrationConfig = new Row("CMDBMigrationConfig");
			cmdbMigrationConfig.set("SOURCE_CITYPE_ID", sourceCiTypeId);
			cmdbMigrationConfig.set("COPY_WHOLE_HIERARCHY", doCopyWholeHierarchy);
			cmdbMigrationConfig.set("TARGET_PRODUCT_TYPE", productTypeId);
			cmdbMigrationConfig.set("CONFIGED_BY", ServiceDeskUtil.getInstance().getUserId());
			cmdbMigrationConfig.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			dataObject.addRow(cmdbMigrationConfig);
			for (int attributeIdx = 0; attributeIdx < attributes.length(); attributeIdx++) {
				String fieldName = attributes.getString(attributeIdx);
				Row cmdbConfigAttributes = new Row("CMDBConfigAttributes");
				// Each attribute row takes CONFIG_ID from the config row placed in the same data
				// object, so both go through the single add call below.
				cmdbConfigAttributes.set("CONFIG_ID", cmdbMigrationConfig.get("CONFIG_ID"));
				cmdbConfigAttributes.set("FIELD_NAME", fieldName);
				dataObject.addRow(cmdbConfigAttributes);
			}
			ResourcesUtil.getInstance().add(dataObject);
		}
		// The configured flag has to be written first, because scheduleMigrationTask reads it and
		// queues nothing while it is not "true".
		updateGlobalConfigEntry();
		scheduleMigrationTask();

	}

	private void updateGlobalConfigEntry() throws Exception {
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_CONFIGURED", "CMDB", "true");
	}

	/**
	 * Boolean.valueOf gives false for a missing or non-"true" value, so an unset configured flag
	 * prevents queueing. Exceptions are logged and swallowed here, so a "restartSchedule" request
	 * still reports success when queueing fails.
	 */
	private void scheduleMigrationTask() {
		try {
			Boolean isScheduleCompleted = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB"));
			Boolean isCMDBPostMigrationConfigured = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CMDB_POST_MIGRATION_CONFIGURED", "CMDB"));
			// Queues the task only while the migration is configured and not yet marked completed;
			// "ignoreConfiguration" closes this by setting both flags.
			if(!isScheduleCompleted && isCMDBPostMigrationConfigured) {
				ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("CMDBPostMigrationSchedule"),
						1000l, null, null, -1, null, "CommonActivities");
				LOGGER.log(Level.INFO, "CMDBPostMigrationSchedule created.");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while trying to add schedule task for CMDB Post Migration Operation : {0}", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Rejects an entry whose source CI type and target product type pair already has a stored
	 * CMDBMigrationConfig row.
	 */
	private void validateSaveConfigurationInfo(JSONArray saveConfigurationInfoArr) throws Exception {
		for (int configIdx = 0; configIdx < saveConfigurationInfoArr.length(); configIdx++) {
			JSONObject saveConfigurationInfo = saveConfigurationInfoArr.getJSONObject(configIdx);
			Long sourceCiTypeId = saveConfigurationInfo.getLong("sourceCITypeId");
			Long productTypeId = saveConfigurationInfo.getLong("productTypeId");
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
			selectQuery.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"));
			Criteria criteria = new Criteria(Column.getColumn("CMDBMigrationConfig", "SOURCE_CITYPE_ID"), sourceCiTypeId, QueryConstants.EQUAL);
			criteria = SDPAPIUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"), productTypeId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			if (!dataObject.isEmpty()) {
				// Thrown for the first duplicate found, with code 4001; the caller turns it into
				// the failure status.
				throw new SDPAPIException("sdp.api.errormessage.duplicate.record.found", 4001);
			}
		}
	}

}
