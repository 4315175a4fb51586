/*
 * Serves the option lists behind searchable dropdown widgets as JSON over HTTP GET. doGet reads
 * the request parameters and answers a few modules directly after role and permission checks:
 * users, technicians, support groups and associated groups. Every other module goes through
 * process, which gets the URL-encoded params JSON. process fills one ordered id-to-text map from
 * module-specific lookups and writes it through Select2Util, usually after a validated JSONP
 * callback name. The helper methods feed default options, sites, pseudo users and user lookups
 * into that map or array. The only shared state is the static bridge object, loaded once when the
 * class loads and used by the release, change and project permission checks.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.setup.util.SnmpConfigurationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet whose GET handler does all the work; POST requests are only logged and get no body.
 */
public class Select2Servlet extends HttpServlet {
	private Logger logger = Logger.getLogger(Select2Servlet.class.getName());
	/**
	 * A JSONP callback name must be an identifier, optionally followed by dotted parts, and
	 * getCallback requires the whole string to match. For example "jQuery123.cb" passes, while
	 * "a(b)" or "1x" fails.
	 */
	private static final Pattern CALLBACK_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");
	/**
	 * Bridge for the release, change and project permission calls; it stays null in asset-only
	 * builds because the instance is created only otherwise.
	 */
	private static AeSdpBridgeInterface sdpBridge = null;
	static{
		try{
			// The implementation is loaded by name through reflection, so this class has no
			// compile-time reference to it; any failure is only printed and leaves the field null.
			if(!ServiceDeskUtil.getInstance().isAssetBuild()){
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();								
		}
	}
	
	/**
	 * POST is accepted but only logged; nothing is written to the response.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		logger.log(Level.INFO, " Select2Servlet's doPost called ... ");
	}
	
	/**
	 * Dispatches on the "module" request parameter. User-like modules, technicians and support
	 * group lists are written here and return early. Every other module, and "group" once its
	 * change check passes, falls through to process with the decoded "params" JSON. Any exception
	 * becomes a 400 error carrying the exception message.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
	{
		logger.log(Level.INFO, " Select2Servlet's doGet called ... ");
		PrintWriter out = null;
		JSONArray returnJsonArr=null;
		try	{
			// Content type and encoding are set before getWriter, so the writer encodes its output
			// as UTF-8.
			res.setContentType("application/json");
			res.setCharacterEncoding("UTF-8");
			out = res.getWriter();
			SDResourceBundle bundle = new SDResourceBundle(req);;
			// This request needs no module parameter and skips every permission check below; it
			// returns the configured user search options as a JSON array.
			if("userSearchOptions".equals(req.getParameter("get"))){
				JSONArray ja=new JSONArray(ServiceDeskUtil.getInstance().getUserSearchOptions());
				out.println(ja);
				return;
			}
			// From here on module is required; if it is missing, startsWith throws and the catch
			// block turns that into a 400.
			String module = req.getParameter("module");
			// Custom filter modules first require that the user may add filters for the named
			// entity; otherwise the client is redirected to the error page and nothing else runs.
			if(module.startsWith("customfilter_")){
				String entity = req.getParameter("entity");
				if(!CustomFilterUtil.getInstance().isAllowedToAddFilter(ServiceDeskUtil.getInstance().getUserId(),entity)){
					res.sendRedirect("/jsp/AuthError.jsp");
					return;
				}
			}
			boolean isCustomFilter=false;
			if("user".equals(module) || "customfilter_user".equals(module) || "release_user".equals(module)){				
				String fromModule=req.getParameter("fromModule");
				String fromModuleId=req.getParameter("fromModuleId");
				// Release user pickers call the list API for the release's requester or technician
				// sublist instead of the user select lookup. For example, fromModuleId 42 with
				// user_type release_requester gives the path /releases/42/release_requester,
				// listed as user entities. With no id the path is /releases/<user_type>.
				if("release".equalsIgnoreCase(fromModule)){
					if(!sdpBridge.toAccessReleaseModule()) throw new ServiceDeskException("User does not have permission.");
					JSONArray userarray = new JSONArray();
					// input_data carries a URL-encoded JSON object whose list_info is passed to
					// the list API unchanged; the one-argument decode uses the platform default
					// charset.
					String decodedParams = URLDecoder.decode(req.getParameter("input_data"));
					JSONObject inputData = new JSONObject(decodedParams);
					String user_type =  req.getParameter("user_type");
					String urlPath = fromModuleId != null ? "/releases/"+fromModuleId : "/releases";
					urlPath += "/"+user_type;
					// Any user_type other than release_requester is listed as technicians.
					String referringEntity = user_type.equals("release_requester") ? "user" :  "technician";
					APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(referringEntity, inputData.getJSONObject("list_info"), urlPath, ServiceDeskUtil.getInstance().getUserId(),  true, false);
					JSONObject respObj = apiRequest.result.getResultJSON(EntityOperation.GET);
					
					// filter & process the data before sending
					boolean isEmailAllowed = UserAPIUtil.getInstance().isFieldAllowedBasedOnRestriction("email_id");
					boolean isEmpIdAllowed = UserAPIUtil.getInstance().isFieldAllowedBasedOnRestriction("employee_id");
					// A technician of the current portal always gets email_id whatever the email
					// restriction says; employee_id still depends only on its own restriction.
					boolean isLoggedInUserCurrentPortalTechnician = MDHUsers.getInstance().isPortalTechnician(MDHUsers.getInstance().getUserId());
					
					((JSONArray)respObj.get(user_type)).forEach(item -> {
						JSONObject userobj = (JSONObject)item;
						// Each user is rebuilt from a fresh object holding only name and id, so no
						// other field of the API result reaches the client.
						JSONObject newUserObj = new JSONObject()
								.put("name", userobj.get("name"))
								.put("id", userobj.get("id"));
						
						if(isLoggedInUserCurrentPortalTechnician) { // show on portal technician
							newUserObj.put("email_id", userobj.get("email_id"));
						} else if(isEmailAllowed) {
							newUserObj.put("email_id", userobj.get("email_id"));
						}
						
						if(isEmpIdAllowed) {
							newUserObj.put("employee_id", userobj.get("employee_id"));
						}
						
						userarray.put(newUserObj);
						
					});
					
					// The filtered array replaces the original list under the same key, so the
					// other keys of the API response are written unchanged.
					respObj.put(user_type, userarray);
					
					out.println(respObj);
					return;
				}
				
				// When ids is present the request resolves already-selected users instead of
				// searching. The Change branch below uses this to ask for view rather than edit
				// permission.
				String[] ids = req.getParameter("ids")==null?null:req.getParameter("ids").split(",");
				String searchTerm=req.getParameter("searchTerm");
				searchTerm=(searchTerm==null)?null:searchTerm;
				boolean restrictAccess=true;
				
				// Page size defaults to 100 and is clamped to 20..100, so per_page 5 becomes 20
				// and 500 becomes 100. A non-numeric value throws NumberFormatException and ends
				// in a 400.
				int perPage = req.getParameter("per_page") == null ? 100 : Integer.parseInt(req.getParameter("per_page"));
				if(perPage <= 20)
					perPage = 20;
				if(perPage > 100)
					perPage = 100;
				int page = req.getParameter("page")==null?1:Integer.parseInt(req.getParameter("page"));
				if(page <= 0) {
					page = 1;
				}
				// Pages are 1-based: page 3 skips 2 pages, and zero or negative becomes 1,
				// skipping none. A missing page also skips none.
				int pagesToSkip = req.getParameter("page")==null?0:page-1;
				if("user".equalsIgnoreCase(module)){					
					if("Change".equalsIgnoreCase(fromModule)){
						// Picking users for a new change, with no fromModuleId, requires the
						// CreateChanges role before anything else.
						if(req.getParameter("fromModuleId") == null){
							if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges")){
								throw new ServiceDeskException("User does not have permission.");
							}
						}						
						// Both flags stay false if any bridge lookup below throws, and the checks
						// after the try then refuse the request.
						boolean editRolesPermission = false,viewRolesPermission = false;
						try {
							Long submnStageId = sdpBridge.getChangeStageID("Submission");
							String changeId=req.getParameter("fromModuleId");
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							Hashtable<String, Boolean> subPermVals = new Hashtable<>();
							subPermVals.put("edit", false); subPermVals.put("view", false); 
							// changeId may arrive as the literal string "null". Only a real id
							// reads that change's submission-stage UI permissions; for a new
							// change, holding CreateChanges grants both edit and view.
							if(!"null".equals(changeId) && changeId!=null) {
								subPermVals = (Hashtable<String, Boolean>) sdpBridge.getUIPermissionsForChange(null,null,changeId,submnStageId,userId).get("MAIN");
							} else {
								if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges")) {
									subPermVals.put("edit",true);
									subPermVals.put("view",true);
								}
							}
							// Being a super user of the change grants edit and view whatever the
							// stage permissions say.
							boolean isSuperUser = sdpBridge.isSuperUserInChange(userId.toString(),changeId);
							editRolesPermission =  subPermVals.get("edit") || isSuperUser;
							viewRolesPermission = subPermVals.get("view") || isSuperUser;
							// restrictAccess is cleared only when every permission lookup
							// succeeded, and its value is passed on to the user lookup.
							restrictAccess = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Searching for users to pick, with no ids, needs edit rights; resolving
						// existing ids needs only view rights.
						if(ids==null || ids.length==0){
							if(!editRolesPermission){
								throw new ServiceDeskException("User does not have permission.");
							}
						}
						else{
							if(!viewRolesPermission){
								throw new ServiceDeskException("User does not have permission.");
							}
						}
					}
					else if("Project".equals(fromModule)){
						sdpBridge.isUserPermittedTo("ViewAllProjects");
					}
				}
				List<String> searchOptions=null;
				if(req.getParameter("searchOptions") != null){
					 // Optional comma-separated list, passed to the user lookup as a fixed-size
					 // list.
					 searchOptions = Arrays.asList(req.getParameter("searchOptions").split(","));
				}
				if("customfilter_user".equals(module) || "user".equals(module)){
					// When the global setting turns off the user API for requesters, a requester
					// is refused unless the lookup comes from a change, or the entity is project
					// and the user may view all projects.
					String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowUserAPIInRequesterLogin", "RequesterFeatures");
					String entity = req.getParameter("entity");
					if("false".equals(value)) {
						if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && (!"change".equalsIgnoreCase(fromModule) && !"change".equalsIgnoreCase(entity)) && (!"project".equals(req.getParameter("entity")) || !(sdpBridge.isUserPermittedTo("ViewAllProjects")))) {
							throw new ServiceDeskException("User does not have permission.");
						}
					}
					boolean excludeTech = Boolean.parseBoolean(req.getParameter("excludeTech"));
	                // Site filtering defaults to the "Asset" behaviour; siteId and deptId must be
	                // numeric when present, or parsing throws and the request gets a 400.
	                String siteFilterBehaviour = req.getParameter("siteFilterBehaviour") == null ? "Asset" : req.getParameter("siteFilterBehaviour");
	                Long siteId = req.getParameter("siteId") == null ? null : Long.parseLong(req.getParameter("siteId"));
	                Long deptId = req.getParameter("deptId") == null ? null : Long.parseLong(req.getParameter("deptId"));
	                Long parentEntityId = null;
	                String parentEntityName = null, entityName = null;
					boolean addLoggedInTech = Boolean.parseBoolean(req.getParameter("addLoggedInTech"));
					// The lookup goes through getUserJSON, which a subclass can override since it
					// is protected.
					returnJsonArr = getUserJSON(ids, searchTerm, perPage, pagesToSkip,
							siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions,
							excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, req);
	             	// Custom filter pickers add the logged-in-user and none pseudo entries after
	             	// the real users.
	             	if ("customfilter_user".equals(module)) {
	             		returnJsonArr = addLoggedInUser(returnJsonArr, searchTerm, bundle);
	            	} 
				}				
				else{
					if(!ServiceDeskUtil.getInstance().isTechnician()){
						throw new ServiceDeskException("User does not have permission.");
					}
				}
				out.println(returnJsonArr.toString());
				return;
			}
			else if("technician".equals(module)){
				// Only technicians get the full technician list. Each entry loses its employee id,
				// email and department when the allowed API keys do not include those fields.
				if(!ServiceDeskUtil.getInstance().isTechnician()){
					throw new ServiceDeskException("User does not have permission.");
				}
				returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getAllTechBasicDetails().values());
				Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
				// The allowed keys use API field names while the removed keys use the detail map's
				// names; for example, the allowed key employee_id controls the entry "employeeId".
				for(Object technician : returnJsonArr) {					
				    if(!allowedKeys.contains("employee_id")) {
				    	((JSONObject)technician).remove("employeeId");
				    }
				    if(!allowedKeys.contains("email_id")) {
				    	((JSONObject)technician).remove("email");
				    }
				    if(!allowedKeys.contains("department")) {
				    	((JSONObject)technician).remove("deptName");
				    }
				}
				out.println(returnJsonArr.toString());
				return;
			}else if("customfilter_technician".equals(module)){
				String searchTerm=req.getParameter("searchTerm");
				returnJsonArr = new JSONArray();
				// The pseudo entries come first, followed by technicians after the same field
				// stripping as the technician module.
				returnJsonArr = addLoggedInUser(returnJsonArr, searchTerm, bundle);
				Set<String> allowedKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
				for(Object technician : ServiceDeskUtil.getInstance().getAllTechBasicDetails().entrySet()) {
					Map.Entry m = (Map.Entry) technician;
					Map techMap=(Map) m.getValue();
					if(!allowedKeys.contains("employee_id")) {
						techMap.remove("employeeId");
				    }
					if(!allowedKeys.contains("email_id")) {
						techMap.remove("email");
				    }
					if(!allowedKeys.contains("department")) {
						techMap.remove("deptName");
				    }
					String techName=(String) techMap.get("name");
					// Technician names are matched case-insensitively by substring, so the term
					// "ann" keeps "Joanna"; a null term keeps everyone.
					if(searchTerm==null || techName.toLowerCase().contains(searchTerm.toLowerCase())){
						returnJsonArr.put(techMap);
					}
				}
				out.println(returnJsonArr.toString());
				return;
			}
			else if("unique_support_group".equals(module)){
				// When isMSPOrSCP holds, the TaskConfig role is required; otherwise any caller
				// gets the unique support groups.
				if(ServiceDeskUtil.isMSPOrSCP()){
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig")){
						throw new ServiceDeskException("User does not have permission.");
					}
				}
				returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getAllUniqueSupportGroupsToSelect().values());
				out.println(returnJsonArr.toString());
				return;
			}else if("user_associated_groups".equals(module) && ServiceDeskUtil.getInstance().isTechnician()){
				returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getUserAssociatedGroups(ServiceDeskUtil.getInstance().getUserId()).values());
				out.println(returnJsonArr.toString());
				return;
			}
			else if("group".equals(module)) {
				// For groups picked from a change, fromModule and fromModuleId are read from the
				// params JSON, not from request parameters. Access needs edit permission at the
				// submission stage, the CreateChanges role, or super user status in the change.
				// After the check the request continues below as an ordinary group list.
				String decodedParams = URLDecoder.decode(req.getParameter("params"));
				JSONObject paramsJSON = new JSONObject(decodedParams);
				String fromModule = paramsJSON.optString("fromModule",null);
				String fromModuleId = paramsJSON.optString("fromModuleId",null);
				if("change".equalsIgnoreCase(fromModule)){
					Long submnStageId = sdpBridge.getChangeStageID("Submission");
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					Hashtable<String, Boolean> subPermVals = new Hashtable<>();
					subPermVals.put("edit", false);
					// The literal string "null" counts as no change id here, and it is passed as
					// null to the super user check.
					if(fromModuleId != null && !"null".equals(fromModuleId)) {
						subPermVals = (Hashtable<String, Boolean>) sdpBridge.getUIPermissionsForChange(null,null,fromModuleId,submnStageId,userId).get("MAIN");
					}
					boolean createChangeRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges");
					boolean isSuperUser = sdpBridge.isSuperUserInChange(userId.toString(),"null".equals(fromModuleId) ? null : fromModuleId);
					if(!(subPermVals.get("edit") || createChangeRole || isSuperUser)){
						throw new ServiceDeskException("User does not have permission.");
					}
				}
			}

			

			// Every module not answered above needs a URL-encoded params JSON. Its "module" key,
			// not the request parameter, selects the list in process.
			String jsonParams = URLDecoder.decode(req.getParameter("params"));
			JSONObject params = new JSONObject(jsonParams);
			process(req, params, out, bundle);
		}
		catch (Exception e) {
			try {
				// On any failure the localized unknown-exception message is set as a request
				// attribute and a 400 is sent with the exception text. If the response is already
				// committed, sendError throws, and that exception is only printed.
				req.setAttribute("ErrorMsg",ServiceDeskUtil.getInstance().getResourceBundleObject(req).getString("sdp.vulnerability.error.unknownexception.msg"));
				res.sendError(HttpServletResponse.SC_BAD_REQUEST,e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return;
		}	
		finally{
			out.close();
		}
	}

	/**
	 * Builds the leading fixed options from defaultDropdownData, which may hold one JSON object or
	 * an array of them. They are added only on page "1" with no search text, so later pages and
	 * searches never repeat them. A numeric id becomes a Long key, so {id:"5",text:"Any"} yields
	 * 5L -> "Any". An empty id stays the empty-string key.
	 */
	protected Map getSelectListForDefaultDropDown(JSONObject params, String page, String searchText) {
		// Insertion order is kept, so these defaults stay ahead of the module results that process
		// adds later.
		Map selectList = new LinkedHashMap();
		JSONArray arr = params.optJSONArray("defaultDropdownData");

		// A value that is not an array is wrapped in a one-element array. When it is an object,
		// optString gives its JSON text, which is parsed again below.
		if(arr == null){
			arr = new JSONArray();
			arr.put(params.optString("defaultDropdownData"));
		}

		if(arr.length() > 0){ 
			// default options are only added on the first page of an unfiltered list
			for(int i = 0;i < arr.length();i++){
				JSONObject defaultDropdownData  = new JSONObject(arr.get(i).toString());
				if("1".equals(page) && (("").equals(searchText) || searchText == null)){
					if(!defaultDropdownData.get("id").toString().equals("")){
						selectList.put(defaultDropdownData.getLong("id"),defaultDropdownData.get("text").toString());
					}else{
						selectList.put(defaultDropdownData.get("id").toString(),defaultDropdownData.get("text").toString());
					}
				}
			}
		}
		return selectList;
	}

	
	/**
	 * Fills one ordered map from the module named in params and writes it in one of four formats.
	 * These are custom filter JSON, API results wrapped in the callback, plain options, or option
	 * groups with string or typed values. Paging comes from the page request parameter: page 3
	 * skips 2 pages of dropdownLength entries, and dropdownLength defaults to 100.
	 */
	protected void process(HttpServletRequest req, JSONObject params, PrintWriter out, SDResourceBundle bundle) throws Exception {
		JSONArray returnJsonArr=null;
		Boolean isAPIResponse = false;
		String module = params.get("module").toString();
		String selectedElementIds = "";
		Boolean isOptionGroup = false,isOptionValueString = false;
		String page = req.getParameter("page");
		if(page == null){
			page = "1";
		}
		// A non-numeric page throws here, and doGet turns that into a 400.
		int pagesToSkip = Integer.valueOf(page) - 1;
		Boolean isCustomFilter=false;
		if(params.has("selectedElementIds")) {
			selectedElementIds = params.get("selectedElementIds").toString();
		}
		Long dropdownLength = 100l;
		if(params.has("dropdownLength")) {
			dropdownLength=params.getLong("dropdownLength");
		}
		if(params.has("isOptionGroup")){
			isOptionGroup = params.getBoolean("isOptionGroup");
		}
		Map selectList = new LinkedHashMap();
		String searchText=null;

		if(req.getParameter("searchText")!=null)
			searchText=URLDecoder.decode(req.getParameter("searchText"));
		// Empty search text is treated the same as no search text.
		if(searchText!=null && searchText.equals("")) {
			searchText=null;
		}
		// Backslashes are doubled first, then each asterisk gets a backslash, so a\b* becomes
		// a\\b\*. If asterisks were escaped first, the backslashes added for them would be doubled
		// as well.
		if(searchText!=null && searchText.contains("\\")){
			searchText=searchText.replace("\\", "\\\\");
		}
		if(searchText != null && searchText.contains("*")){
			searchText = searchText.replace("*","\\" + "*");
		}
		// Defaults are placed first; a later putAll with an equal key replaces their text without
		// moving them.
		if(params.has("defaultDropdownData")){
			selectList = getSelectListForDefaultDropDown(params, page, searchText);
		}
		if("snmpManufacturer".equals(module)) {
			selectList.putAll(SnmpConfigurationUtil.getInstance().getSNMPDeviceManufacurerMap(searchText, dropdownLength.intValue()));
		}
		Long resourceId = null;
		if("site".equals(module)) {
			selectList.putAll(allSitesToSelect(searchText, params, dropdownLength));
		}
		else if("customfilter_site".equals(module)){
			Map sitelist = allSitesToSelect( searchText, params, dropdownLength);
			String allSites=bundle.getString("sdp.common.site.allmysite");
			String noSite=bundle.getString("sdp.admin.org.technician.organizationdefault");
			if(searchText==null || noSite.toLowerCase().contains(searchText.toLowerCase())) {
				selectList.put("$(none)",noSite);
			}
			if(searchText==null || allSites.toLowerCase().contains(searchText.toLowerCase())) {
				selectList.put("$(my_site)",allSites);
			}
			selectList.putAll(sitelist);
			isCustomFilter=true;
		} else if("group".equals(module)) {
			// Site ids from params pass through replaceReferredSiteIds before the lookup. Without
			// selectAllGroups the group values are written directly as a JSON array with no
			// callback and the method returns. With it they join selectList and use the normal
			// option output.
			Integer noOfGroupsCount = dropdownLength.intValue();
			String restrictSiteIds = "", selectedSiteIds = "";
			Boolean getAllGroups = false;
			if(params.has("selectAllGroups")) {
				getAllGroups = true;
			}
			if(params.has("selectedSiteIds")) {
				selectedSiteIds = params.getString("selectedSiteIds");
				selectedSiteIds = ServiceDeskUtil.getInstance().replaceReferredSiteIds(selectedSiteIds);
			}
			if(params.has("restrictSiteIds")) {
				restrictSiteIds = params.get("restrictSiteIds").toString();
				restrictSiteIds = ServiceDeskUtil.getInstance().replaceReferredSiteIds(restrictSiteIds);
			}
			String criteria = null;
			if(params.has("criteria")) {
				criteria = params.get("criteria").toString();
			}
			LinkedHashMap selectedGroupsMap = ServiceDeskUtil.getInstance().getAllGroupsToSelect(noOfGroupsCount,searchText, 
					selectedElementIds, restrictSiteIds, selectedSiteIds, false, criteria, getAllGroups);
			if(!getAllGroups) {
				returnJsonArr=new JSONArray(selectedGroupsMap.values());
				out.println(returnJsonArr.toString());
				return;
			} else {
				selectList.putAll(selectedGroupsMap);
			}
		} else if("vmHost".equals(module)){
			Long selectedServerTypeId = params.getLong("selectedServerTypeId");
			selectList.putAll(AssetSelectQueryUtil.getInstance().getVMHostsMap(searchText, selectedServerTypeId));
		}else if("allVmHost".equals(module)) {
			selectList.putAll(AssetSelectQueryUtil.getInstance().getVMHostsMap(searchText,0l));
		} else if("producttype".equals(module) || ("product".equals(module) && params.optBoolean("isAssetsAlone"))){
			isAPIResponse = true;
		}else if("product".equals(module)) {
			// vendorID and componentTypeId are required, because getLong throws when a key is
			// missing; vendor components are written as option groups with string values.
			selectList.putAll(AssetUtil.getInstance().getAllVendorComponentsToSelect(params.getLong("vendorID"),params.getLong("componentTypeId"),dropdownLength.intValue(),searchText , pagesToSkip));
			isOptionGroup = Boolean.TRUE;
			isOptionValueString = Boolean.TRUE;
		}
		else if("vendorservice".equals(module)) {
			selectList.putAll(AssetUtil.getInstance().getAllServicesAssociatedWithVendorToSelect(params.getLong("vendorID"),dropdownLength.intValue(),searchText, pagesToSkip));
			isOptionGroup = Boolean.TRUE;
			isOptionValueString = Boolean.TRUE;
		}
		else if("vendorservicetype".equals(module)) {
			selectList.putAll(VendorServicesUtil.getInstance().getAllServiceTypeToSelect(dropdownLength.intValue(),searchText, pagesToSkip));
		}else if("costcenter".equals(module)){
			Long siteId = null;
			if(params.has("siteId")){
				// The value is converted through its string form, so both numbers and numeric
				// strings work. Without a siteId, only default options are returned.
				siteId = Long.valueOf(String.valueOf(params.get("siteId")));
			}
			if(siteId != null){
				siteId = siteId.longValue();
				selectList.putAll(POUtil.getInstance().getSiteBasedCostCenter(siteId,dropdownLength.intValue(),searchText, pagesToSkip));
			}
		}else if("partno".equals(module)) {
			selectList.putAll(AssetUtil.getInstance().getAllPartNoToSelect(params.getLong("vendorID"),params.get("category").toString(),params.getLong("componentTypeId"),dropdownLength.intValue(),searchText, pagesToSkip));
		}
		else if("customfilter_supportGroup".equals(module)) {
			// Groups are limited to the sites associated with the current user. The my-group and
			// none pseudo entries come first when their labels match the search text.
			Map supportGroup = ServiceDeskUtil.getInstance().getAllSupportGroupsToSelect(TechSiteMappingUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray(),dropdownLength.intValue(),searchText, selectedElementIds, true);
			if(searchText == null || bundle.getString("sdp.requests.listview.allmyqueues").toLowerCase().contains(searchText.toLowerCase())) {
				selectList.put("$(my_group)",bundle.getString("sdp.requests.listview.allmyqueues"));
			}
			if(searchText == null || bundle.getString("common.none").toLowerCase().contains(searchText.toLowerCase())) {
				selectList.put("$(none)",bundle.getString("common.none"));
			}
			selectList.putAll(supportGroup);
			isCustomFilter=true;
		} else if("supportGroup".equals(module)){
			String siteIdString = null;
			Long siteId;
			if (params.has("siteId")) {
				siteIdString = params.get("siteId").toString();
			} else {
				// Without a siteId parameter, the user's DASHBOARD-SITE preference is used. If it
				// is unset or the string "null", admins and all-access technicians get site 0 and
				// everyone else gets -2.
				siteIdString= ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-SITE");// No I18N
				siteIdString = siteIdString == null || "null".equals(siteIdString) ?
						(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) ? "0" : "-2" : siteIdString;
			}
			siteId = null;
			if(siteIdString!=null) {
				try {
					// An empty id maps to site 0. A parse or lookup failure is only printed, which
					// leaves only the default options.
					siteId = siteIdString.isEmpty() ? 0 : Long.parseLong(siteIdString.trim());
					selectList.putAll(ServiceDeskUtil.getInstance().getAllSupportGroupsToSelect(siteId, dropdownLength.intValue(), searchText));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		
		}
		logger.log(Level.INFO, "DEBUG : module - " + module + " & searchText - " + searchText);
		// Exactly one output format is chosen; isCustomFilter takes priority over the API and
		// option group flags.
		if(isCustomFilter) {
			out.println(Select2Util.getInstance().constructJSONData(selectList,false,true));
		}
		else if(isAPIResponse) {
			JSONArray result = new JSONArray();
			Boolean isAssetsAlone = params.optBoolean("isAssetsAlone");
			if("producttype".equals(module)) {
				result =  AssetApiUtil.getProductTypesToSelect(params.optJSONObject("defaultDropdownData"),dropdownLength.intValue(),pagesToSkip,searchText,isAssetsAlone, params);
			} else if("product".equals(module)){
				Long typeId = params.optLong("productTypeId");
				result =  AssetApiUtil.getProductsToSelect(params.optJSONObject("defaultDropdownData"),typeId,dropdownLength.intValue(),pagesToSkip,searchText,isAssetsAlone);
			}
			else if("asset".equals(module)){
				Boolean isLoanable = params.optBoolean("isLoanable");
				result =  AssetLoanUtil.getInstance().getLoanableAssetListToSelect(null, resourceId, dropdownLength.intValue(), pagesToSkip, searchText,selectedElementIds,isLoanable);
			}
			// API results are written inside parentheses after the validated callback name.
			out.println(getCallback(req)+"("+result+")");
		}
		else if(!isOptionGroup) {
			out.println(getCallback(req)+Select2Util.getInstance().constructJSONData(selectList,false));
		}
		else if(isOptionValueString) {
			out.println(getCallback(req)+Select2Util.getInstance().constructJSONDataWithStringValue(selectList,false));
		}
		else {
			out.println(getCallback(req)+Select2Util.getInstance().constructJSONDataForOptionGroup(selectList));
		}
	}

	/**
	 * Returns the callback parameter unchanged, or null when it is absent. Anything that does not
	 * match the identifier pattern throws, and doGet's handler turns that into a 400.
	 */
	private String getCallback(HttpServletRequest req) {
		String callback = req.getParameter("callback");
		if(callback != null && !CALLBACK_PATTERN.matcher(callback).matches()) {
			throw new IllegalArgumentException("Invalid callback parameter");
		}
		return callback;
	}

	/**
	 * Under restricted access only the current user's own sites are returned; otherwise all sites
	 * up to dropdownLength. Inactive sites are left out unless includeInActiveSites is true.
	 */
	protected Map allSitesToSelect( String searchText, JSONObject params, Long dropdownLength) throws Exception {
		boolean isActiveSitesOnlyReq = true;
		String  selectedElementIds = null;
		if(params.has("selectedElementIds")) 
			selectedElementIds =params.getString("selectedElementIds");
		if(params.has("includeInActiveSites")) 
			isActiveSitesOnlyReq   =!(params.optBoolean("includeInActiveSites"));
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			return	ServiceDeskUtil.getInstance().getAllSitesToSelect(ServiceDeskUtil.getInstance().getUserId(),dropdownLength.intValue(),searchText,selectedElementIds,isActiveSitesOnlyReq);
		}else{
			Integer siteCountAllowed=dropdownLength.intValue();
			Map <Long,String>siteMap=ServiceDeskUtil.getInstance().getAllSitesToSelect(null,siteCountAllowed,searchText,selectedElementIds,isActiveSitesOnlyReq);
			// For chat settings a no-site entry with key -1 is added when there is no search text
			// or when its label contains the text.
			if(params.has("from") && "chat_settings".equals(params.getString("from"))){
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				String message=bnd.getString("sdp.admin.technician.addtechnician.nosite");
				
				if(searchText==null){
					siteMap.put(-1L, message);
				}
				else if(searchText!=null && message.toLowerCase().contains(searchText.toLowerCase()) ) {
					siteMap.put(-1L, message);
				}
			}
			return siteMap;
		}
	}
	
	/**
	 * Appends two pseudo users, logged-in user and none, each with null employee id, department
	 * and email. Each is kept only if its localized name contains the search term
	 * case-insensitively; a null term keeps both.
	 */
	private JSONArray addLoggedInUser(JSONArray returnJsonArr, String searchTerm, SDResourceBundle bundle) throws Exception {
		HashMap userJson=new HashMap();
		userJson.put("id","$(logged_in_user)");
		userJson.put("employeeId",null);
		userJson.put("deptName",null);
		userJson.put("email",null);
		userJson.put("name",bundle.getString("sdp.common.loggedinuser"));
		if(searchTerm==null || bundle.getString("sdp.common.loggedinuser").toLowerCase().contains(searchTerm.toLowerCase()))
		{
			returnJsonArr.put(userJson);
		}
		userJson=new HashMap();
		userJson.put("id","$(none)");
		userJson.put("employeeId",null);
		userJson.put("deptName",null);
		userJson.put("email",null);
		userJson.put("name",bundle.getString("sdp.admin.technician.addtechnician.departmentname.none"));
		if(searchTerm==null || bundle.getString("sdp.admin.technician.addtechnician.departmentname.none").toLowerCase().contains(searchTerm.toLowerCase()))
		{
			returnJsonArr.put(userJson);
		}
		return returnJsonArr;
	}

	/**
	 * Protected, so a subclass may replace the user lookup; this version ignores req and forwards
	 * everything else unchanged.
	 */
	protected JSONArray getUserJSON(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId,
			Long deptId, boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech, String entityName, 
			String parentEntityName, Long parentEntityId,boolean addLoggedInTech, HttpServletRequest req) throws Exception{
		
		return UserAPIUtil.getInstance().getAllUserToSelect(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions,
				excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech);
	}
	
}
