/*
 * Serves the inventory asset-loan list page. A user without the ViewInventoryWS role is forwarded
 * to "AuthError". For other users it works out the asset type to show and puts the tab label, view
 * name and left-panel name into request attributes. It also sets a JSON string that gives the
 * default entries for the site filter, then forwards to "listview".
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.loan.form.AssetLoanForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AssetLoanListViewAction  
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        AssetLoanForm assetLoanForm = (AssetLoanForm)form;
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) 
        {
        	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
            String assetType = request.getParameter("assetType");
            // The asset type is taken from the request parameter first, then from a request
            // attribute, and last from the form bean.
            if(assetType == null)  assetType = (String)request.getAttribute("assetType");
            if(assetType == null)  assetType = assetLoanForm.getAssetType();//form bean
            String viewName = "";
            
            // The view name is set only when an asset type was found. For example, "LoanedAssets"
            // becomes "LoanedAssetsListView"; with no asset type, viewName stays empty.
            if(assetType != null)
                viewName = assetType+"ListView";
            
            request.setAttribute("assetType", assetType);
            request.setAttribute("leftPanelView", assetType);
            request.setAttribute("viewName",viewName);
            SDResourceBundle bnd = new SDResourceBundle(request);
            String defaultSiteData="[{\"id\":-1,\"text\": \""+bnd.getString("ae.contract.resource.filter.allSites")+"\"},{\"id\":0,\"text\": \""+bnd.getString("sdp.admin.org.technician.organizationdefault")+"\"}]"; //No I18N
    	    int sitesCount = TechSiteMappingUtil.getInstance().getAssociatedSites().size();
    	    // A restricted user who lacks the "Resources not in any site" role gets only the -1
    	    // entry. Every other user also gets the id 0 entry, so it is counted as one more site.
    	    if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){//No I18N
    	    	defaultSiteData="{\"id\":-1,\"text\": \""+bnd.getString("ae.contract.resource.filter.allSites")+"\"}";//No I18N
    	    }
    	    else
    	    	sitesCount++;
            // For example, one associated site for a restricted user leaves the count at 1, so the
            // default list is empty. The same site for an unrestricted user gives a count of 2,
            // and both entries are kept.
            if(sitesCount==1 )
                defaultSiteData="";	//No I18N
    	    // Under an MSP license this line runs last, so it overrides the earlier choices,
    	    // including the empty string.
    	    if(ServiceDeskUtil.getInstance().isMSPLicense())
    	    	defaultSiteData="{\"id\":-1,\"text\": \""+bnd.getString("ae.contract.resource.filter.allSites")+"\"}"; //No I18N
            request.setAttribute("defaultSiteData", defaultSiteData);
            return (mapping.findForward("listview"));
        }
        return (mapping.findForward("AuthError"));
    }
}
