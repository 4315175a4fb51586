/*
 * Accepts GET and POST requests carrying device data from an external integration, passes it to
 * IntegrationDataSyncUtil.handleModuleCRUDListener and writes a JSON status plus any device data
 * returned. doOperation checks the build and portal, requires the Referer and Prob-Name headers,
 * stores them on the current sync object and resolves a service ID from datafrom. If no service
 * configuration exists yet, it creates one through a bridge loaded by reflection, under a lock on
 * the servlet. The configuration's sync_to value then decides whether the Assets module or CMDB
 * must be enabled, and whether IDs are reported as asset_id or ciid. The finally block resets the
 * sync object and renders the response on every path.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Servlet implementation class IntegrationRuleServlet
 */
public class IntegrationRuleServlet extends HttpServlet
{
	/**
	 * Shares the logger name used by IntegrationRelationshipServlet.
	 */
	private static Logger logger  = Logger.getLogger("IntegrationDataSync");
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doOperation(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doOperation(request, response);
	}

	private void doOperation(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Declared outside the try so the catch and finally blocks can use them; each stays null
		// when a failure comes before its assignment, and a null serviceConf makes the response
		// use ciid.
		List<HashMap<String, Object>> responseList = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> serviceConf = null;
		JSONObject inputData = null;
		Long serviceID = null;
		try
		{
			if(!ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			
			if(!MDHSettings.getInstance().isITHelpdesk())
			{
				throw new SDPAPIException("This operation is not applicable for portals other than IT helpdesk.", 4002);
			}
			
			String dataFrom = request.getParameter("datafrom");
			String inputDataStr = request.getParameter("input_data");
	
			String serviceURL = request.getHeader("Referer");
			String probName = request.getHeader("Prob-Name");
			
			logger.log(Level.INFO, "Data from : " + dataFrom);
			// Logged at FINE, so the payload is hidden at the default INFO level.
			logger.log(Level.FINE, "Input Data : " + inputDataStr);
			logger.log(Level.INFO, "Service URL : " + serviceURL);
			logger.log(Level.INFO, "Prob Name : " + probName);
			
			if(serviceURL == null)
			{
				throw new SDPAPIException("integration.no.url.header", dataFrom, 4001, "Referer");
			}
			if(probName == null)
			{
				throw new SDPAPIException("integration.no.probName.header", dataFrom, 4001, "Prob-Name");
			}
			
			IntegrationDataSyncUtil.getInstance().initCurrentSyncObject();
			IntegrationDataSyncUtil.getInstance().setProbName(probName);
			IntegrationDataSyncUtil.getInstance().setServiceURL(serviceURL);
			
			// Parsed into the outer variable so the generic catch can record the failed device
			// from it.
			inputData = new JSONObject(inputDataStr);
	
			serviceID = IntegrationUtil.getInstance().getServiceID("AppManager".equalsIgnoreCase(dataFrom) ? "Applications Manager" : "OpManager");
			
			serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);

			// Creating a missing configuration requires CMDB to be enabled for this request.
			if(serviceConf == null)
			{
				if(!ServiceDeskUtil.getInstance().isCMDBEnabled(request))
				{
					throw new SDPAPIException("apicodes.7001", 7001);
				}
				
				// Loaded by name at run time; if loading fails, the generic catch reports
				// UNKNOWN_ERROR.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				
				if("AppManager".equalsIgnoreCase(dataFrom))
				{
					// The configuration is read again inside the lock so two concurrent requests
					// on this servlet instance do not both add it; datafrom values other than
					// these two add nothing.
					synchronized (this) 
					{
						serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
						if(serviceConf == null)
						{
							sdpBridge.addAPMIntegrationConf(request);
						}
					}
		        }
		        else if("OpManager".equalsIgnoreCase(dataFrom))
		        {
		        	synchronized (this) 
		        	{
		        		serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
						if(serviceConf == null)
						{
							sdpBridge.addOPMIntegrationConf(request);
						}
					}
		        }
			}
			
			// Read again so a configuration added just above is picked up.
			serviceConf = IntegrationDataSyncUtil.getInstance().getServiceConf(serviceID);
			String syncTo = (String)serviceConf.get("sync_to");
			// A sync_to of "asset" requires the Assets module and "cmdb" requires CMDB; any other
			// value passes both checks.
			if("asset".equals(syncTo) && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
			{
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			if("cmdb".equals(syncTo) && !ServiceDeskUtil.getInstance().isCMDBEnabled(request))
			{
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			responseList = IntegrationDataSyncUtil.getInstance().handleModuleCRUDListener(inputData, serviceID);
		}
		catch(SDPAPIException e)
		{
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseMap.put("message", e.getMessage());
			responseList.add(responseMap);
		}
		catch(Exception e)
		{
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Object> responseMap = new HashMap<String, Object>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseList.add(responseMap);
			addUnknowFailureInfo(inputData, serviceID);
		}
		finally
		{
			IntegrationDataSyncUtil.getInstance().resetCurrentSyncObject();
			
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=integrationrule.json");
			PrintWriter out = response.getWriter();
			
			JSONObject apiResponse = constructResponse(responseList, serviceConf);
			out.print(apiResponse);
			out.close();
			
			logger.log(Level.INFO, "Response : " + apiResponse);
		}
	}

	/**
	 * Records the device from input_data as sync-failed, using meta_info.device_type to find the
	 * device type ID for the service; since inputData or serviceID may be null here, any error is
	 * logged and swallowed so the error response is still written.
	 */
	private void addUnknowFailureInfo(JSONObject inputData, Long serviceID)
	{
		try
		{
			String deviceTypeName = inputData.getJSONObject("meta_info").getString("device_type");
			Long deviceTypeID = IntegrationDataSyncUtil.getInstance().getDeviceTypeID(deviceTypeName, serviceID);
			IntegrationDataSyncUtil.getInstance().addSyncFailedDevice(inputData.getJSONObject("device_info"), IntegrationSyncRuleConstants.UNKNOWN_ERROR, deviceTypeID);
		}
		catch(Exception e)
		{
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			logger.log(Level.INFO, "Error while adding failure message."+e.getMessage());
		}
	}

	/**
	 * One entry gives objects under response_status and device_info (the latter only when
	 * "response" is non-null); otherwise both are arrays, and device_info skips null responses, so
	 * its positions need not match response_status.
	 */
	private JSONObject constructResponse(List<HashMap<String, Object>> responseList, HashMap<String, Object> serviceConf)
	{
		JSONObject toReturnRes = new JSONObject();
		if(responseList.size() == 1)
		{
			toReturnRes.put("response_status", getResponse(responseList.get(0), serviceConf));
			if(responseList.get(0).get("response") != null)
			{
				toReturnRes.put("device_info", responseList.get(0).get("response"));
			}
		}
		else
		{
			JSONArray statusArray = new JSONArray();
			JSONArray dataArray = new JSONArray();
			for(HashMap<String, Object> responseMap : responseList)
			{
				statusArray.put(getResponse(responseMap, serviceConf));
				if(responseMap.get("response") != null)
				{
					dataArray.put(responseMap.get("response"));
				}
			}
			toReturnRes.put("response_status", statusArray);
			toReturnRes.put("device_info", dataArray);
		}
		return toReturnRes;
	}

	/**
	 * The ID key is asset_id only when the configuration's sync_to is "asset", and ciid otherwise,
	 * including when serviceConf is null.
	 */
	private JSONObject getResponse(HashMap<String, Object> responseMap, HashMap<String, Object> serviceConf)
	{
		Long statusCode = (Long) responseMap.get("status_code");
		String idField = "ciid";
		if(serviceConf != null && serviceConf.containsKey("sync_to") && "asset".equals(serviceConf.get("sync_to")))
		{
			idField = "asset_id";
		}
		JSONObject jObj = new JSONObject();
		// On success any message is passed through as stored, not wrapped in an array as in the
		// failure branch.
		if(statusCode == 2000L)
		{
			jObj.put("status_code", statusCode);
			jObj.put("status", "success");
			jObj.put(idField, responseMap.get("sdp_device_id"));
			if(responseMap.containsKey("id"))
			{
				jObj.put("id", responseMap.get("id"));
			}
			if(responseMap.containsKey("message"))
			{
				jObj.put("message", responseMap.get("message"));
			}
		}
		else
		{
			JSONObject statusObj = new JSONObject();
			statusObj.put("status_code", statusCode);
			statusObj.put("type", "failed");
			// A stored message, such as an SDPAPIException text, takes precedence over the error
			// code map's text for this code.
			statusObj.put("message", responseMap.get("message") != null ? responseMap.get("message") : IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			
			// All failures report 4000 at the top level; the specific code is only inside the
			// message array.
			jObj.put("status_code", 4000L);
			jObj.put("status", "failed");
			jObj.put("message", new JSONArray().put(statusObj));
			
			if(responseMap.containsKey("sdp_device_id"))
			{
				jObj.put(idField, responseMap.get("sdp_device_id"));
			}
			if(responseMap.containsKey("id"))
			{
				jObj.put("id", responseMap.get("id"));
			}
		}
		return jObj;
	}
}
