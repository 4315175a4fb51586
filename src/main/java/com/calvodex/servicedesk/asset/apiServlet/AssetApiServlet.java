/*
 * Serves JSON for asset screens over HTTP GET, choosing what to send from the "module" request
 * parameter. A license check on the asset entity runs first, and a failed check ends the request
 * with a GET-style failure result. Otherwise the module value selects one branch: the left
 * navigation tree, a search over it, a bundle of configuration flags for the current user, or the
 * details of one resource state. Each branch writes its JSON to the same response writer. An
 * unrecognised module writes nothing, and any exception is logged and turned into a 500 status if
 * the response is still open.
 */
package com.calvodex.servicedesk.asset.apiServlet;

import com.adventnet.servicedesk.asset.util.WebRemoteUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetLeftNavApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetTableUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AssetApiServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(AssetApiServlet.class.getName());
	private static String eol = System.getProperty("line.separator");
	private static Long maxSize = 10*1024*1024L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			// The attachment header makes browsers that open the URL directly save the body as
			// assetApiResponse.json rather than render it.
			response.setHeader("Content-disposition", "attachment; filename=assetApiResponse.json");
			PrintWriter pout = response.getWriter();

			String module = request.getParameter("module");
			Boolean isAssetModuleEnabled = SDPAPIUtil.validateLicenseForEntity("asset");
			// When the asset license check does not pass, the client still gets a normal result
			// body, holding one failure built from exception code 7001, and no module branch runs.
			if(! CommonUtil.isValidBoolean(isAssetModuleEnabled)){
				EntityMessages em = new EntityMessages();
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module, false);
				em.addFailure(new SDPAPIException(7001));
				er.addMessages(em);
				APIResult result = new APIResult(er);
				pout.print(result.getResultJSON(EntityOperation.GET));
				pout.close();
				return;
			}
			// The two left-nav checks are separate ifs, not part of the else-if chain below, so
			// after either one writes and closes the writer the chain is still tested but cannot
			// match.
			if("asset_left_nav".equals(module)){
				APIResult result = AssetLeftNavApiUtil.getInstance().getAssetLeftNav();
				JSONObject responseObject = result.getResultJSON(EntityOperation.GET);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
				// Only the object stored under the module name is sent, which unwraps it from the
				// result JSON.
				pout.print(responseObject.getJSONObject(module));
				pout.close();
			}
			if("asset_left_nav_search".equals(module)){
				APIResult result = AssetLeftNavApiUtil.getInstance().getAssetLeftNavSearch();
				JSONObject responseObject = result.getResultJSON(EntityOperation.GET);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				pout.print(responseObject.getJSONObject(module));
				pout.close();
			}
			if("get_configurations".equals(module)){
			  JSONObject result = new JSONObject();
			  JSONObject configurations = new JSONObject();
			  String remote_session_history_cleanup_days = WebRemoteUtil.getInstance().getWebRemoteCleanUpDays();
			  AssetTableUtil assetTableUtil = AssetTableUtil.getInstance();
			  Boolean render_subforms = assetTableUtil.reorderSubform();
			  configurations.put("web_remote_cleanup_days", remote_session_history_cleanup_days);
			  configurations.put("reorder_subforms", render_subforms);
			  ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
			  Long userID = AssetAPIRequestUtil.getUserID();
			  // A user counts as site-restricted only when Assets access is restricted for them
			  // and they also lack the "Resources not in any site" role; otherwise the flag is
			  // left out rather than set to false.
			  if(serviceDeskUtil.isRestrictedAccess("Assets",userID) && !serviceDeskUtil.isUserContainsRole("Resources not in any site")){
			    configurations.put("is_site_restricted_user", Boolean.TRUE);
			  }
			  // The AD import details, the import URL and the OS flag are added only for users
			  // holding the SDAdmin or SDSiteAdmin role.
			  if(serviceDeskUtil.isUserContainsRole("SDAdmin") || serviceDeskUtil.isUserContainsRole("SDSiteAdmin")){
			    if(! ServiceDeskUtil.isIT360){
				HashMap hm = ADUtil.getInstance().getADConfigDetails();
				// LAST_IMPORTED_AT arrives as a string, so it is parsed here; a missing or
				// non-numeric value throws and falls to the catch below.
				Long lastADImportTime = Long.valueOf((String) hm.get("LAST_IMPORTED_AT"));
				JSONObject lastADImport;
				// A zero timestamp means no import has run. Putting null into an org.json object
				// drops the key, so "is_ad_users_imported" is then absent rather than null.
				if(lastADImportTime == 0){
				  lastADImport = null;
				}
				else{
				  lastADImport = SDPAPIUtil.getClientDateTimeObj(lastADImportTime);
				}
				configurations.put("is_ad_users_imported", lastADImport);
			    }
			    if((!serviceDeskUtil.isRestrictedAccess()) || (ServiceDeskUtil.isMSPLicense() && (serviceDeskUtil.isUserContainsRole("SDAccountAdmin")))){
				String adUserImportUrl = "/ImportADUsers.do?operation=view";
				configurations.put("ad_user_import_url", adUserImportUrl);
			    }
			    boolean isWindows = true;
			    // Any os.name containing "Windows" gives true; for example "Linux" makes indexOf
			    // return -1 and the flag false.
			    if(System.getProperty("os.name").indexOf("Windows")==-1){
				isWindows = false;
			    }
			    configurations.put("is_windows_os", isWindows);
			  }
			  result.put("configurations", configurations);
			  pout.print(result);
			}else if("getResourceStateDetails".equals(module)){
				// A missing or non-numeric resourceStateId makes the Long constructor throw, which
				// ends in the catch block with a 500.
				Long resourceStateId = new Long(request.getParameter("resourceStateId"));
				JSONObject stateJSON = ResourceStateInfoUtil.getInstance().getResourceStateDetails(resourceStateId);
				pout.print(stateJSON);
				pout.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.severe("Exception while processing asset api request : " + e);
			// Once output has been flushed the status can no longer change, so it is set only
			// while the response is uncommitted.
			if(!response.isCommitted()){
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}  }
