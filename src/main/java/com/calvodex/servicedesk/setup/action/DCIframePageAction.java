/*
 * Serves the integration's embedded page and its menu dropdown. In execute, the loadDCdropdown
 * operation writes a JSON object with items and response_status straight to the response, after
 * checking the API key, server reachability and build compatibility, and then returns null. Every
 * other operation first checks the user's roles. It then builds the iframe URL through
 * getDCFeatureURL and getFinalURL, stores protocol, build and browser mismatch messages as request
 * attributes, and forwards to success or AuthError. Display attributes such as isDisableHeader are
 * set in several places, and later assignments overwrite earlier ones.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCIframePageAction {

	/**
	 * Holds the shared instance, which getInstance fills lazily.
	 */
	public static DCIframePageAction	dciframepageaction	= null;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static DCIframePageAction getInstance()
	{
		if (dciframepageaction == null)
		{
			dciframepageaction = new DCIframePageAction();
		}
		return dciframepageaction;
	}
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String operation = request.getParameter("operation");
		SDResourceBundle bnd = new SDResourceBundle(request);
		// This build number drives every version gate below, and all of them are plain integer
		// comparisons against fixed thresholds.
		int compatibleBuild = UEMMetaDataUtil.getBuildNumber();
		response.setCharacterEncoding("UTF-8");
    	response.setContentType("text/plain");
		// Operation matching ignores case, and a null operation takes the page path in the else
		// branch.
		if(operation != null && operation.equalsIgnoreCase("loadDCdropdown"))
		{
			Boolean isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
			JSONObject result = new JSONObject();
			PrintWriter out = response.getWriter();
			
			// Only the string false, in any case, counts as an invalid key; null or any other
			// value moves on to the next check.
			String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
			// The checks run in the order API key, server running, then compatibility, and the
			// first one that fails writes a single failure status and returns.
			response.setHeader("Content-disposition", "attachment; filename=" + "DCDropDown.txt");
			if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")) {
				JSONObject response_status = new JSONObject();
				response_status.put("status", "failure");
				response_status.put("messages",bnd.getString("sdp.admin.dcconfig.connection.apivalid", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()}));
				result.put("response_status", response_status);
				out.print(result);
				out.close();
				return null;
			}
			if (isServerRunning==false) 
			{
				JSONObject response_status = new JSONObject();
				response_status.put("status", "failure");
				response_status.put("messages",bnd.getString("sdp.admin.tech.enabledclogin.dcstopped", new Object[]{DCBundlingUtil.getInstance().getPluginProdName()}));
				result.put("response_status", response_status);
				out.print(result);
				out.close();
				return null;
			}
			boolean isDCCompatable = UEMMetaDataUtil.isUEMCompatible();
			
				// Example: with isUEMCompatible true on an asset build at compatibleBuild
				// 114250600, the condition holds and the compatibility error is returned.
				if(!isDCCompatable || (ServiceDeskUtil.getInstance().isAssetBuild() && compatibleBuild < 114250601))
				{
					JSONObject response_status = new JSONObject();
					response_status.put("status", "failure");
					response_status.put("messages",bnd.getString("sdp.admin.dcconfig.software.dccompatable.error"));
					result.put("response_status", response_status);
					out.print(result);
					out.close();
					return null;
				}
			
			// Asset builds always take the filtered-menu path whatever the build number. Other
			// builds need at least 100353, otherwise the menus come from getDCMenuJsonfromSDP
			// below.
			if (ServiceDeskUtil.getInstance().isAssetBuild() || compatibleBuild >= 100353) { //DC build version 10.0.353 and above
				DCAPIChannel.getDesktopCentralAPIVersion(compatibleBuild);
				JSONObject dcMenus=DCMenuLoader.getInstance().filterMenuJSONFromDC(request);
				// These three checks are independent, so a later match overwrites the
				// response_status set by an earlier one. If none matches, result carries no
				// response_status.
				if(dcMenus != null && dcMenus.has("items"))
				{
					result.put("items", dcMenus.getJSONArray("items"));
					JSONObject response_status = new JSONObject();
					response_status.put("status", "success");
					result.put("response_status",response_status);
				}
				if(dcMenus != null && dcMenus.has("dc_status")&&dcMenus.getString("dc_status").equalsIgnoreCase("usernot available"))
				{
					String errorMessage=bnd.getString("sdp.admin.dcconfig.usernotavailableMsg", new String[] {dcMenus.getString("userName"), dcMenus.getString("domainName"), DCBundlingUtil.getInstance().getIntegProdName()});
					JSONObject response_status = new JSONObject();
					response_status.put("status", "failure");
					response_status.put("messages",errorMessage);
					result.put("response_status",response_status);
				}
				if(dcMenus != null && dcMenus.has("error"))
				{
					if(dcMenus.getString("error").equalsIgnoreCase("commonerror"))
					{
						// For commonerror, the jump path from getDCJumpToURL is appended to the
						// app URL, and the result is placed unquoted in the href of the message.
						StringBuffer jumpUrl = new StringBuffer();
						jumpUrl = DCMenuLoader.getDCJumpToURL(request, response, jumpUrl);
						String servletUrl = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
						servletUrl=servletUrl+jumpUrl;
						String errorMessage=bnd.getString("sdp.admin.dcconfig.unablttoload", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()})+"<a href="+servletUrl +" target='_blank' rel='noopener noreferrer'>"+bnd.getString("sdp.common.clickhere")+"</a>";
										
						JSONObject response_status = new JSONObject();
						response_status.put("status", "failure");
						response_status.put("messages",errorMessage);
						result.put("response_status", response_status);
					}
					else if(dcMenus.getString("error").equalsIgnoreCase("notaccess"))
					{
						Long userIdforSDP=ServiceDeskUtil.getInstance().getUserId();
						String userNameforSDP=ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
						String domainNameforSDP=ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
						// A domain of "-" is shown as Local Authentication in the message.
						if(domainNameforSDP.equalsIgnoreCase("-"))
						{
							domainNameforSDP="Local Authentication";
						}
						String errorMessage=bnd.getString("sdp.admin.dcconfig.noaccess", new String[] {userNameforSDP, domainNameforSDP, DCBundlingUtil.getInstance().getIntegProdName()});
						JSONObject response_status = new JSONObject();
						response_status.put("status", "failure");
						response_status.put("messages",errorMessage);
						result.put("response_status",response_status);
					}
				}
			}else{
				// getJSONArray throws if the returned object has no items key, and the exception
				// leaves execute.
				JSONObject dcMenus=DCMenuLoader.getInstance().getDCMenuJsonfromSDP(request);
				result.put("items",dcMenus.getJSONArray("items"));
				JSONObject response_status = new JSONObject();
				response_status.put("status", "success");
				result.put("response_status",response_status);
			}
			out.print(result);
			out.close();
			return null;
		}
		else
		{
			// These are defaults, and getDCFeatureURL may override them before the forward.
			request.setAttribute("dcFrameSize", "1000");
			// Users holding neither DCAdmin nor DCGuest go straight to AuthError without any
			// integration call.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")){
				request.setAttribute("isDisableHeader", false);
				if(operation != null && operation.equalsIgnoreCase("showToolsAction"))
				{
					request.setAttribute("isDisableHeader", true);
					request.setAttribute("isDisableFooter", true);
					request.setAttribute("isToolsAction", true);
				}
				// validateAPIKey runs whatever the compatibility result is; only the URL building
				// depends on that result.
				boolean isIntegrationCompatble = DCCommonUtil.getInstance().getDCIntegrationParams(request, response);
				DCCommonUtil.getInstance().validateAPIKey(request, response);
				if(isIntegrationCompatble){			
						String servletUrl = getDCFeatureURL(request,response);
						// && binds before ||, so this means a build of at least 100697, or one in
						// [100653,100674), or one in [100679,100696). Example: 100660 qualifies,
						// while 100675 does not.
						if (compatibleBuild >= 100697 || compatibleBuild >= 100653 && compatibleBuild < 100674 || compatibleBuild >=100679 && compatibleBuild < 100696){
							String url=request.getRequestURL().toString();
							String baseUrl = url.substring(0, request.getRequestURL().indexOf("DCHomePage.do"));
							// The base URL parameter is inserted only after the first & in
							// servletUrl.
							servletUrl = servletUrl.replaceFirst("&","&baseSDPUrl="+ baseUrl +"&");
						}
						request.setAttribute("dcServerURL", servletUrl);
					    int firstIndex = servletUrl.indexOf("://")+3;
						String host = servletUrl.substring(firstIndex, servletUrl.indexOf(":",firstIndex));
						host = host.toLowerCase(); 
						request.setAttribute("dcOrigin", host);
					}
				JSONObject configObject = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
				String proto=configObject.getString("protocol");
				String sdpProto=request.getScheme();
				request.setAttribute("misMatch", false);
				// A protocol mismatch in either direction forwards early to success with a
				// message, which skips the build and browser checks.
				if(proto.equalsIgnoreCase("https") && sdpProto.equalsIgnoreCase("http") || proto.equalsIgnoreCase("http") && sdpProto.equalsIgnoreCase("https"))
				{
					request.setAttribute("misMatch",true);
					if(proto.equalsIgnoreCase("https") && sdpProto.equalsIgnoreCase("http"))
					{
						request.setAttribute("misMatchString","Insecure Connection - Unable to reach UEM Product Server.(Try running ServiceDesk Plus and UEM Product in same protocol or ServiceDesk Plus server in HTTPS with valid certificate).<a href=\"https://help.vendor.example/introduction/install-pfx.html\" target=\"_blank\" rel=\"noopener noreferrer\"> Know more.</a>");
					}
					else
					{
						request.setAttribute("misMatchString", "Insecure Connection - Unable to reach UEM Product Server.(Try running ServiceDesk Plus and UEM Product in same protocol or UEM Product server in HTTPS with valid certificate).<a href=\"https://www.vendor.example/products/desktop-central/general-how-to.html\"target=\"_blank\" rel=\"noopener noreferrer\"> Know more.</a>");
					}						
					return mapping.findForward("success");
				}
				boolean buildCheck=false;
				String resolvedBuild = "";
				// These ranges are exactly the builds left out of the URL-parameter condition
				// above. resolvedBuild is the version string passed into the message.
				if (compatibleBuild < 100653)
				{
					resolvedBuild = "10.0.653";
					buildCheck = true;
				}
				else if (compatibleBuild >= 100674 && compatibleBuild < 100679)
				{
					resolvedBuild = "10.0.679";
					buildCheck = true;
				}
				else if (compatibleBuild >= 100696 && compatibleBuild < 100697)
				{
					resolvedBuild = "10.0.697";
					buildCheck = true;
				}
				if (buildCheck)
				{
					// The browser check is skipped for the tools action.
					if(!"showToolsAction".equalsIgnoreCase(operation)){
					String browserDetails =request.getHeader("User-Agent");
					boolean check = false;
					// Edge and Opera user agents also contain Chrome, so they are tested before
					// the plain Chrome branch, and Safari counts only when Chrome is absent.
					if (browserDetails.contains("Chrome") && browserDetails.contains("Edg")) 
					{
						int fromIndex = browserDetails.indexOf("Edg/")+4;
						String version = browserDetails.substring(fromIndex,browserDetails.length());
						String[] versions = version.split("[.]", 0);
						check = browserCheck(versions[0], 86);
					}
					else if (browserDetails.contains("Chrome") && browserDetails.contains("OPR"))
					{
						int fromIndex = browserDetails.indexOf("OPR/")+4;
						String version =browserDetails.substring(fromIndex,browserDetails.length());
						String[] versions = version.split("[.]", 0);
						check = browserCheck(versions[0], 71);	
					}
					else if (browserDetails.contains("Safari") && !browserDetails.contains("Chrome"))
					{
						int fromIndex = browserDetails.indexOf("Version/")+8;
						// Safari's version ends at the next space; e.g. Version/14.1 Safari/605
						// gives 14, which meets 13.
						String version =browserDetails.substring(fromIndex,browserDetails.indexOf(" ",fromIndex));
						String[] versions = version.split("[.]", 0);
						check = browserCheck(versions[0], 13);	
					}
					else if (browserDetails.contains("Chrome") )
					{
						int fromIndex = browserDetails.indexOf("Chrome/")+7;
						String version =browserDetails.substring(fromIndex,browserDetails.indexOf(" ",fromIndex));
						String[] versions = version.split("[.]", 0);
						check = browserCheck(versions[0], 84);
					}
					// check is true when the major version is at or above the threshold for that
					// browser, and an unrecognised browser leaves it false.
					if(check)
					{
						request.setAttribute("misMatch", true);
						request.setAttribute("misMatchString", bnd.getString("sdp.admin.dcconfig.versionmessage",new String[]{DCBundlingUtil.getInstance().getIntegProdName(),resolvedBuild}));
					}
				}
				}
			}else{
				return mapping.findForward("AuthError");
			}
			return mapping.findForward("success");
		}
	}
		/**
		 * Encodes the value as UTF-8 URL form, and a null value stays null.
		 */
		private static String encodeParam(String value) throws Exception
	{
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}
		/**
		 * Returns true only when the string parses as an integer at or above standardversion. A
		 * non-numeric string prints its exception and yields false.
		 */
		private boolean browserCheck(String requestBrowserVersion, int standardversion)
	{
		boolean check = false; 
		try
		{
			int x = Integer.valueOf(requestBrowserVersion);
			if(x >= standardversion)
			{
				check =true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return check;
	}
		/**
		 * Starts from the default home path and rewrites it according to operation, feature and
		 * DCFeatures. It then hands that path with the session id to getFinalURL, setting display
		 * attributes on the request along the way.
		 */
		public String getDCFeatureURL(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			String dcServerURL = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
			String sessionID = request.getSession().getId();
			String finalURL = null;
			String operation = request.getParameter("operation");
			String url = "/webclient#/uems/home/";
					
			request.setAttribute("isDisableHeader", false);
			request.setAttribute("dcFrameSize", "1000");
			new SDResourceBundle(request);
			boolean isDCCompatable = UEMMetaDataUtil.isUEMCompatible();
		if(isDCCompatable)
		{
					String feature = request.getParameter("feature");
					String dcFeatures = request.getParameter("DCFeatures");
			
					if(operation != null){
					try{
						// If building the chat or tools path throws, for example on a non-numeric
						// requesterID or wsId, the exception is printed and url keeps its earlier
						// value.
						if(operation.equalsIgnoreCase("dcchat")){
							request.setAttribute("isDisableHeader", true);
							String requesterID = request.getParameter("requesterID");
							// Without requesterID, the default home path is kept.
							if(requesterID != null){
								String loginName=(String)ServiceDeskUtil.getInstance().getLoginNameFor(requesterID);
								String requesterDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(requesterID));
								String emailId = ServiceDeskUtil.getInstance().getUserEMailID(new Long(requesterID));
								if(request.getParameter("requestID")!=null){
								// requesterName and requestID are encoded, while loginName, the
								// domain and the email are inserted as they are.
								url = "sdpdcchat.do?actionToCall=showChatIntro&requesterName="+ encodeParam(request.getParameter("requesterName"))+"&requestID="+encodeParam(request.getParameter("requestID"))+"&loginName="+ loginName +"&requesterDomainName="+ requesterDomainName+"&emailId="+emailId;
								}
								else{
									url = "sdpdcchat.do?actionToCall=showChatIntro&requesterName="+ encodeParam(request.getParameter("requesterName"))+"&loginName="+ loginName +"&requesterDomainName="+ requesterDomainName+"&emailId="+emailId;
								}
							}
						}
						else if(operation.equalsIgnoreCase("showToolsAction"))
						{
							request.setAttribute("isDisableHeader", true);
							request.setAttribute("isDisableFooter", true);
							request.setAttribute("isToolsAction", true);
							request.setAttribute("dcFrameSize", "0");
							String wsIdStr = request.getParameter("wsId");
							String xpos = "";
							String ypos = "";
							Long wsId = new Long(wsIdStr);
							String domainName =  ScanUtil.getInstance().getDomainNameForWSid(wsId);
							String computerName = request.getParameter("wsName");
							if(request.getParameter("xpos") != null)
							{
								xpos = request.getParameter("xpos");
							}
							if(request.getParameter("ypos") != null)
							{
								ypos = request.getParameter("ypos");
							}
							url = "SDPRemoteControl.do?actionToCall=sdpToolsActionList&computerName="+encodeParam(computerName)+"&domainname="+domainName+"&xpos="+encodeParam(xpos)+"&ypos="+encodeParam(ypos);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					}
					// Any non-null feature replaces the url set by the operation branch above.
					if(feature != null){
						if (feature!=null && feature.equalsIgnoreCase("mdmHome")){
							url = "mdmTab.do?actionToCall=showHomePage";
						}
						else if (feature!=null) {
							url = DCMenuLoader.getInstance().getSelectedMenuURL(feature);
						}
						// Example: a.do#x becomes a.do?jumpto=false#x, a.do?p=1#x becomes
						// a.do?p=1&jumpto=false#x, and without # the parameter is appended with &.
						if(url.contains("#"))
						{
							String dcurl[] = url.split("#");
							if(dcurl[0] != null && dcurl[0].contains("?"))
							{
								url = dcurl[0]+"&jumpto=false#"+dcurl[1];
							} else
							{
								url = dcurl[0]+"?jumpto=false#"+dcurl[1];
							}
						}else
						{
							url += "&jumpto=false";
						}
					}else if(dcFeatures != null){
						request.setAttribute("showDCFeatures", true);
					}				
				
			}
		else
		{
			// When the product is not compatible, only display attributes are set and the default
			// path is used.
			if(operation != null && operation.equalsIgnoreCase("dcchat")) 
			{
				request.setAttribute("isDisableHeader", true);
			}
			if(operation != null && operation.equalsIgnoreCase("showToolsAction"))
			{
				request.setAttribute("isDisableHeader", true);
				request.setAttribute("isDisableFooter", true);
				request.setAttribute("isToolsAction", true);
			}
		}
			request.setAttribute("isDCCompatable", isDCCompatable);
		
			finalURL = getFinalURL(dcServerURL, url, sessionID);
			return finalURL;
		}
		private void handleRequestForDcDashboard(HttpServletRequest request) throws Exception{
	        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.dashboard"));
	        JSONObject custimizationJson = new JSONObject();
	        JSONObject propJson = new JSONObject();
	        propJson.put("bgColor", ManagerialDashBoardUtil.getInstance().getDashboardBGColor());
	        propJson.put("isWideLayout", ManagerialDashBoardUtil.getInstance().isWideDashboardLayout());
	        propJson.put("max_cols", 1);
	        custimizationJson.put("properties", propJson);
	        request.setAttribute("widgetconfig", custimizationJson.toString());
	    }
		private boolean isRequestFromDashboard(HttpServletRequest request) {
	        boolean isSDPMSP = ServiceDeskUtil.isMSPLicense();
	        if (isSDPMSP && "true".equals(request.getParameter("fromDashboard"))
	                && ("DC_HOME_DASHBOARD".equals(request.getParameter("feature"))
	                        || "DC_PATCH_DASHBOARD".equals(request.getParameter("feature")))) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	
	/**
	 * Adds integrationMode=true to the query before any fragment, prefixing the server URL and a
	 * slash when one is given. appendTicketToPluginURL then adds the ticket to the part before #.
	 * Example: server S with path a.do#x gives S/a.do?integrationMode=true plus the ticket,
	 * followed by #x.
	 */
	public String getFinalURL(String dcServerURL, String url, String sessionID){
		
			String finalURL;
			if(url.contains("#"))
			{
				String dcurl[] = url.split("#");

				// The separator is & when the part before # already has a query, otherwise ?.
				String ampOrQues = dcurl[0].contains("?")? "&":"?";
				dcurl[0] = dcServerURL != null ?  dcServerURL+"/"+dcurl[0]+ampOrQues+"integrationMode=true" :  dcurl[0]+ampOrQues+"integrationMode=true";
				dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0], sessionID);
				finalURL=dcurl[0]+"#"+dcurl[1];
			}else{
				
				String ampOrQues = url.contains("?")? "&":"?";
				finalURL = dcServerURL != null ? (dcServerURL+"/"+url+ampOrQues+"integrationMode=true") : (url+ampOrQues+"integrationMode=true");
				finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(finalURL, sessionID);
			}
		
		return finalURL;
	}
	
}
