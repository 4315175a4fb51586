/*
 * Serves user audit logs over HTTP: POST records new audit entries, and GET lists them, fetches
 * one row, lists auditable modules or returns only a count. POST first resolves the audit table
 * name and creates the table when no definition exists for it. It then hands the input_data JSON
 * to the audit utility. GET builds one JSON object along one of several paths and always writes it
 * from the finally block. Any exception becomes a 400 response that carries the exception message.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAuditServlet extends HttpServlet {
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    		// Retired or license-expired helpdesks skip the whole write, and no response body is
    		// produced either way.
    		if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
	        String tableName = getTableName();
	        TableDefinition refTableDef = getTableDefinition(tableName);
	        // The table is created on the first POST that finds no definition, so it exists before
	        // processRequestData inserts rows.
	        if (refTableDef == null) {
	            createAuditTable(tableName);
	        }
	        processRequestData(req);
    		}
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JSONObject resJSON = new JSONObject();

		try {
			String actionStr = req.getParameter("action");
			if (actionStr != null && !actionStr.isEmpty()) {
				// Any other non-empty action leaves resJSON empty, so the response is {}.
				if ("modules".equals(actionStr) || "sub_modules".equals(actionStr)) {
					String searchStr = "";

					JSONObject inputJson = new JSONObject(req.getParameter("input_data"));
					if (!(inputJson == null || inputJson.isEmpty())) {
						// getJSONObject throws when list_info is absent, which sends the request
						// down the 400 path.
						JSONObject listInfo = inputJson.getJSONObject("list_info");
						if (listInfo != null && listInfo.has("search_criteria")) {
							JSONArray searchCrit = listInfo.getJSONArray("search_criteria");
							int len = searchCrit.length();
							if (len != 0) {
								for (int i = 0; i < len; i++) {
									JSONObject obj = searchCrit.optJSONObject(i);
									String field = obj.optString("field");
									// Only the first value of a criterion whose field is name is
									// used, and a later such criterion overwrites an earlier one.
									if ("name".equals(field)) {
										searchStr = obj.getJSONArray("values").getString(0);
									}
								}
							}
						}
					}
					UserAuditUtil userAuditUtil = UserAuditUtil.getInstance();
					Map<String, Object> customEntity = userAuditUtil.getAuditCustomEntityProps(actionStr);
					JSONArray modulesArray = new JSONArray();
					for (Map.Entry<String, Object> entry : customEntity.entrySet()) {
						// At most 100 built-in modules are kept, counting only those that pass the
						// search filter. The custom tabs added below are not capped.
						if (modulesArray.length() >= 100) {
							break;
						}
						JSONObject moduleObj = new JSONObject();
						String key = entry.getKey();
						String translatedVal = "";
						String displayVal = entry.getValue().toString();
						if (displayVal != null) {
							moduleObj.put("id", key);
							translatedVal = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayVal);
							moduleObj.put("name", translatedVal);
						}
						// Matching is a case-insensitive substring test. For example, search "inc"
						// keeps a module translated as "Incidents", and an empty search keeps
						// every module.
						if (translatedVal.toLowerCase().contains(searchStr.toLowerCase())
								|| ((searchStr.equals("")) || searchStr.isEmpty())) {
							modulesArray.put(moduleObj);
						}
					}
					List<SDModuleDetail> customModules = CustomModuleUtil.getWebTabCustomModules();
					for (SDModuleDetail module : customModules) {
						JSONObject tabDetails = new JSONObject();
						tabDetails.put("id", module.getApiSingularName());
						String moduleDisplayName = module.getDisplayPluralName();
						tabDetails.put("name", moduleDisplayName);
						if (moduleDisplayName.toLowerCase().contains(searchStr.toLowerCase())
								|| (searchStr.isEmpty())) {
							modulesArray.put(tabDetails);
						}
					}
					// Sorting happens after both lists are merged, so custom tabs and built-in
					// modules interleave by name.
					JSONArray sortedModulesArray = userAuditUtil.sortJsonArray(modulesArray, "name");

					JSONObject responseStatus = new JSONObject();
					responseStatus.put("status_code", 2000L);
					responseStatus.put("status", "success");
					resJSON.put("response_status", responseStatus);
					resJSON.put("modules", sortedModulesArray);
				}
			} else {
				// A non-numeric id makes parseLong throw, which yields the 400 failure response.
				Long id = req.getParameter("id") != null ? Long.parseLong(req.getParameter("id")) : null;
				String tableName = req.getParameter("table_name");

				if (id != null && tableName != null) {
					boolean isValidTable = UserAuditUtil.getInstance().isTableExists(tableName);
					// An unknown table name gets a 4000 failure status in the body rather than an
					// exception.
					if (!isValidTable) {
						resJSON.put("response_status", new JSONObject().put("status_code", 4000L).put("status", "failure"));
					} else {
						resJSON = UserAuditUtil.getInstance().getuserAuditRow(tableName, id);
					}
				} else {
					resJSON = UserAuditUtil.getInstance().getUserAuditLogData(req);
				}
			}

			// For count requests the full result is replaced by just the total. The result must
			// carry list_info.total_count, otherwise the lookup throws and the 400 path runs.
			if (req.getRequestURL().toString().contains("_total_count")) {
				long totalCount = resJSON.getJSONObject("list_info").getLong("total_count");
				resJSON.clear();
				resJSON.put("_total_count", new JSONObject().put("user_audit_logs", totalCount));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "failure");
			// The body status code here is 400, while the table check above uses 4000.
			innerJson.put("status_code", 400);
			innerJson.put("message", e.getMessage());
			resJSON.put("response_status", innerJson);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} finally {
			// Because this runs in finally, these lines write the body on success and on failure
			// alike.
			resp.setContentType("application/json;charset=UTF-8");
			resp.setHeader("Content-disposition", "attachment; filename=userAudit.json");

			PrintWriter out = resp.getWriter();
			out.print(resJSON);
			out.close();
		}
    }

    private String getTableName() {
        try {
            return UserAuditUtil.getInstance().getUserAuditTableName();
        } catch (Exception e) {
            // Checked failures are wrapped in RuntimeException, so they leave doPost toward the
            // servlet container instead of producing a JSON error.
            throw new RuntimeException(e);
        }
    }

    private TableDefinition getTableDefinition(String tableName) {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new RuntimeException(e);
        }
    }

    private void createAuditTable(String tableName) {
        try {
            UserAuditUtil.getInstance().createUserAuditDynamicTable(tableName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the table helpers, this method only prints exceptions, so malformed input_data still
     * ends the POST normally. A missing input_data records nothing.
     */
    private void processRequestData(HttpServletRequest req) {
        try {
            String inputData = req.getParameter("input_data");
            if (inputData != null) {
                JSONObject userObj = new JSONObject(inputData);
                UserAuditUtil.getInstance().addUserAuditLogs(userObj, req);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
