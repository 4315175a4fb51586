/*
 * Accepts POST and DELETE requests that add or delete relationships sent by an external
 * integration, and always answers with a JSON status body. Both verbs go through doOperation,
 * which checks the build and portal, requires the Referer and Prob-Name headers, stores them on
 * the current sync object of IntegrationDataSyncUtil, resolves a service ID from the datafrom
 * parameter and passes the parsed input_data to handleRelationshipCRUDOperation. The finally block
 * resets the sync object and renders the returned list of status maps through constructResponse
 * and getResponse, so errors and successes share one output path.
 */
package com.calvodex.sdpod.v3api.utils;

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
 * Servlet implementation class IntegrationRelationshipServlet
 */
public class IntegrationRelationshipServlet extends HttpServlet
{
	/**
	 * Same logger name as IntegrationRuleServlet, so both servlets write to one log.
	 */
	private static Logger logger  = Logger.getLogger("IntegrationDataSync");
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The "add" string is handed unchanged to handleRelationshipCRUDOperation as the operation
		// to run.
		doOperation(request, response, "add");
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Same flow as doPost, with "delete" as the operation passed on.
		doOperation(request, response, "delete");
	}

	/**
	 * Exceptions thrown in the try block are not propagated; each becomes a single UNKNOWN_ERROR
	 * entry, and the finally block still writes a response.
	 */
	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation) throws ServletException, IOException
	{
		List<HashMap<String, Long>> responseList = new ArrayList<HashMap<String, Long>>();
		try
		{
			String dataFrom = request.getParameter("datafrom");
			String inputData = request.getParameter("input_data");

			// This check and the portal check run before any header is read, so a wrong build
			// fails even when headers are present.
			if(!ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				throw new SDPAPIException("apicodes.7001", 7001);
			}
			
			if(!MDHSettings.getInstance().isITHelpdesk())
			{
				throw new SDPAPIException("This operation is not applicable for portals other than IT helpdesk.", 4002);
			}
			
			String serviceURL = request.getHeader("Referer");
			String probName = request.getHeader("Prob-Name");
			
			logger.log(Level.INFO, "Data from : " + dataFrom);
			logger.log(Level.INFO, "Input Data : " + inputData);
			logger.log(Level.INFO, "Service URL : " + serviceURL);
			logger.log(Level.INFO, "Prob Name : " + probName);

			// The header name is passed to the exception, but the catch below keeps only
			// UNKNOWN_ERROR, so the client never sees which header was missing.
			if(serviceURL == null)
			{
				throw new SDPAPIException("integration.no.url.header", dataFrom, 4001, "Referer");
			}
			if(probName == null)
			{
				throw new SDPAPIException("integration.no.probName.header", dataFrom, 4001, "Prob-Name");
			}
			
			// The sync object is set up before the header values are stored on it, and it is
			// cleared in the finally block whatever the outcome.
			IntegrationDataSyncUtil.getInstance().initCurrentSyncObject();
			IntegrationDataSyncUtil.getInstance().setProbName(probName);
			IntegrationDataSyncUtil.getInstance().setServiceURL(serviceURL);
			
			// Only "AppManager", in any case, selects "Applications Manager"; any other datafrom
			// value, null included, falls back to "OpManager".
			Long serviceID = IntegrationUtil.getInstance().getServiceID("AppManager".equalsIgnoreCase(dataFrom) ? "Applications Manager" : "OpManager");
			
			// Input that is not valid JSON fails here and lands in the catch.
			responseList = IntegrationDataSyncUtil.getInstance().handleRelationshipCRUDOperation(new JSONObject(inputData), serviceID, operation);
		}
		catch(Exception e)
		{
			// This assignment is the try block's last statement, so on any exception responseList
			// is still the empty list from above and ends up with exactly one entry.
			IntegrationDataSyncUtil.getInstance().printStackTrace(e);
			HashMap<String, Long> responseMap = new HashMap<String, Long>();
			responseMap.put("status_code", IntegrationSyncRuleConstants.UNKNOWN_ERROR);
			responseList.add(responseMap);
		}
		finally
		{
			IntegrationDataSyncUtil.getInstance().resetCurrentSyncObject();
			
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");//To send multiple byte character without getting garbled.
			PrintWriter out = response.getWriter();
			response.setHeader("Content-disposition", "attachment; filename=integrationrelationship.json");
			
			JSONObject apiResponse = constructResponse(responseList);
			out.print(apiResponse);
			out.close();
			
			logger.log(Level.INFO, "Response : " + apiResponse);
		}
	}

	/**
	 * Exactly one entry gives an object under response_status; zero or several give an array, e.g.
	 * two maps yield a two-element array in list order.
	 */
	private JSONObject constructResponse(List<HashMap<String, Long>> responseList)
	{
		JSONObject toReturnRes = new JSONObject();
		if(responseList.size() == 1)
		{
			toReturnRes.put("response_status", getResponse(responseList.get(0)));
		}
		else
		{
			JSONArray statusArray = new JSONArray();
			for(HashMap<String, Long> responseMap : responseList)
			{
				statusArray.put(getResponse(responseMap));
			}
			toReturnRes.put("response_status", statusArray);
		}
		return toReturnRes;
	}

	/**
	 * Maps an internal status code to the public shape: 2000 and the two relationship codes below
	 * all report status_code 2000, and every other code reports 4000 with the original code inside
	 * the message array.
	 */
	private JSONObject getResponse(HashMap<String, Long> responseMap)
	{
		Long statusCode = responseMap.get("status_code");
		JSONObject jObj = new JSONObject();
		// The Long is unboxed for this comparison, so it tests the numeric value 2000.
		if(statusCode == 2000L)
		{
			jObj.put("status_code", statusCode);
			jObj.put("status", "success");
			jObj.put("destination_instance_id", responseMap.get("destination_instance_id"));
			jObj.put("source_instance_id", responseMap.get("source_instance_id"));
			jObj.put("source_device_id", responseMap.get("source_device_id"));
			jObj.put("destination_device_id", responseMap.get("destination_device_id"));
			if(responseMap.containsKey("id"))
			{
				jObj.put("id", responseMap.get("id"));
			}
		}
		else if(statusCode.equals(IntegrationSyncRuleConstants.RELATIONSHIP_AVAILABLE))
		{
			jObj.put("status_code", 2000L);
			jObj.put("status", "success");
			JSONObject statusObj = new JSONObject();
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("message", new JSONArray().put(statusObj));
			if(responseMap.containsKey("id"))
			{
				jObj.put("id", responseMap.get("id"));
			}
		}
		else if(statusCode.equals(IntegrationSyncRuleConstants.RELATIONSHIP_BULK_DELETE_SUCCESS))
		{
			jObj.put("status_code", 2000L);
			jObj.put("status", "success");
			JSONObject statusObj = new JSONObject();
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			jObj.put("message", new JSONArray().put(statusObj));
		}
		else
		{
			JSONObject statusObj = new JSONObject();
			statusObj.put("status_code", statusCode);
			statusObj.put("type", "failed");
			statusObj.put("message", IntegrationDataSyncUtil.getErrorCodeMap().get(statusCode));
			
			jObj.put("status_code", 4000L);
			jObj.put("status", "failed");
			jObj.put("message", new JSONArray().put(statusObj));
			
			// The device ID, when present, is exposed under the key ciid.
			if(responseMap.containsKey("sdp_device_id"))
			{
				jObj.put("ciid", responseMap.get("sdp_device_id"));
			}
			if(responseMap.containsKey("id"))
			{
				jObj.put("id", responseMap.get("id"));
			}
		}
		return jObj;
	}
}
