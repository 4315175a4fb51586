/*
 * Handles asset loan requests, choosing behaviour from the "mode" request parameter after a role
 * check. Viewing needs ViewInventoryWS, and the newLoan, editLoanDate and returnLoan modes also
 * need ModifyInventoryWS. The editLoanDate mode builds a loan JSON with formatted start and end
 * times for the edit page. The getDateTime mode writes a parsed timestamp straight to the
 * response. The viewLoan mode checks site access for restricted users. Every mode except
 * getDateTime ends by forwarding to the view whose name equals the mode.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetLoanAction
{

	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		String mode = request.getParameter("mode");
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") || (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") && ("newLoan".equals(mode) || "editLoanDate".equals(mode) || "returnLoan".equals(mode))))
		{
			return mapping.findForward("AuthError");
		}
		// The page's tab label comes from the request's resource bundle, so it follows the user's
		// locale.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		if("editLoanDate".equals(mode))
		{
			// The loan id is required here; a missing value makes the constructor throw out of
			// execute.
			Long assetLoanId = new Long(request.getParameter("loanId"));
			String resourceIdStr = request.getParameter("resourceIds");
			JSONObject loanJSON = new JSONObject();
			loanJSON.put("id", assetLoanId);
			JSONArray resJSONArr = new JSONArray();
			JSONObject assetJSON = null;
			// The resourceIds parameter is read as a JSON array string; a null or empty value
			// leaves the asset list empty and sends the method to the loan-entity branch.
			if(resourceIdStr != null && !"".equals(resourceIdStr))
			{
				JSONArray resourceIds = new JSONArray(resourceIdStr);
				for(int i = 0; i < resourceIds.length(); i++)
				{
					// Per-asset loan times are fetched only when exactly one resource is given.
					// For "[12,0]" the length is 2, so assetJSON stays null, and only 12 is added
					// to the list.
					if(resourceIds.length() == 1)
					{
						JSONObject loanedAssetJSON = AssetLoanUtil.getInstance().getLoanResourcesJSON(resourceIds.optLong(i));
						assetJSON = loanedAssetJSON;
					}
					// optLong yields 0 for a zero, missing or non-numeric entry, so such entries
					// are left out of the asset list.
					if(resourceIds.optLong(i) != 0)
					{
						resJSONArr.put(resourceIds.optLong(i));
					}
				}
			}
			loanJSON.put("asset", resJSONArr);
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if(assetJSON != null)
			{
				JSONObject startTime = assetJSON.optJSONObject("start_time");
				JSONObject endTime = assetJSON.optJSONObject("end_time");
				String start = CMDBUtil.getClientTime(userId, startTime.optLong("value"), "N/A", "dd MMM YYYY, HH:mm:ss");
				String end = CMDBUtil.getClientTime(userId, endTime.optLong("value"), "N/A", "dd MMM YYYY, HH:mm:ss");
				startTime.put("display_value", start);
				endTime.put("display_value", end);
				loanJSON.put("start_time", startTime);
				loanJSON.put("end_time", endTime);
			}
			else
			{
				// Without a single asset, the times come from the asset_loan entity itself, and
				// its "extended_to" value is used as the end time.
				JSONObject assetLoanJSON = SDPAPIUtil.getJSONObjectForEntity("asset_loan", assetLoanId, EntityOperation.GET, null, null, true, null);
				JSONObject startTime = assetLoanJSON.optJSONObject("start_time");
				JSONObject endTime = assetLoanJSON.optJSONObject("extended_to");
				String start = CMDBUtil.getClientTime(userId, startTime.optLong("value"), "N/A", "dd MMM YYYY, HH:mm:ss");
				String end = CMDBUtil.getClientTime(userId, endTime.optLong("value"), "N/A", "dd MMM YYYY, HH:mm:ss");
				startTime.put("display_value", start);
				endTime.put("display_value", end);
				loanJSON.put("start_time", startTime);
				loanJSON.put("end_time", endTime);
			}
			request.setAttribute("editLoanJSON", loanJSON);
		}
		else if("getDateTime".equals(mode))
		{
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=getDateTime.json");
			String dateFormat = request.getParameter("date_format");
			String display_value = request.getParameter("date_string");
			// Boolean.valueOf returns true only for "true" in any letter case, so a missing
			// is_endtime parameter means false.
			Boolean isEndOfTheDay = Boolean.valueOf(request.getParameter("is_endtime")) ;
			// If parsing fails, the exception is only printed and the client receives 0 as the
			// timestamp.
			Long datetime = 0l;
			try{
				datetime = AssetLoanUtil.getInstance().constructDateTime(display_value,dateFormat,isEndOfTheDay);
			}catch(Exception e){
				e.printStackTrace();
			}
			PrintWriter out = response.getWriter();
			out.print(datetime);
			out.close();
			// Returning null sends no forward, because the timestamp has already been written to
			// the response.
			return null;
		}
        else if  ("viewLoan".equals(mode))
		{
			Long loanId =  new Long(request.getParameter("loanId"));
			// Site checks apply only when the current user's access is restricted; other users may
			// view any loan.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
			   AssetLoanBean bean = (AssetLoanBean)SDPAPIUtil.getEntityBeanObject("asset_loan", loanId);
			   Long siteId = bean.getSiteID();
			   // A loan with no site needs the "Resources not in any site" role, and a loan with a
			   // site needs the technician to have access to that site; failing either sends the
			   // user to AuthError.
			   if((siteId == null && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (siteId != null && !(TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)))){
						return mapping.findForward("AuthError");
					}
			}
		}
		// The mode string doubles as the forward name, so each mode needs a forward of the same
		// name in the mapping.
		return mapping.findForward(mode);
	}
}
