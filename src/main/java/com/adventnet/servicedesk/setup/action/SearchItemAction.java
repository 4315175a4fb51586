/*
 * Fills a picker list for a search form. It chooses the data source from the form's criteria:
 * requesters, departments, user assets or technicians. For requesters, departments and
 * technicians, a site id narrows the list when one is given. A non-empty result is turned into the
 * "itemArrayList" request attribute, and the action always forwards to "success".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SearchItemAction {

    private static Logger logger = Logger.getLogger(SearchItemAction.class.getName());

    private ServiceDeskUtil sdUtil = null;
    private  AssetUtil assetUtil = null;

    /**
     * The two helpers are fetched once, when the action is created, and sdUtil is then used for
     * the lookups in execute.
     */
    public SearchItemAction() throws Exception {
        assetUtil = AssetUtil.getInstance();
        sdUtil = ServiceDeskUtil.getInstance();
    }

    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {

        logger.log(Level.INFO,"Inside SearchItemAction ......... ");

        SearchItemForm f =(SearchItemForm)form;
        String criteria = f.getCriteria();

        logger.log(Level.INFO," criteria : {0}",criteria);
        String strSiteID = request.getParameter("siteID");
        Long siteID = null;
        // A site id counts as absent when it is null, empty or the text "null" in any case; only
        // then do the lookups below use their unfiltered forms.
        if( (strSiteID != null) && !("null".equalsIgnoreCase(strSiteID)) && !("".equals(strSiteID)) ){
            siteID = new Long(strSiteID);
        }

        try {

            Hashtable hash = new Hashtable();
            // Each criteria must match exactly; an unlisted value leaves the table empty, so no
            // list attribute is set.
            if(criteria.equals("Requester Name")){
                if( (strSiteID != null) && !("null".equalsIgnoreCase(strSiteID)) && !("".equalsIgnoreCase(strSiteID)) ){
                   hash = sdUtil.getAllUser(siteID);
                }else{
                   hash = sdUtil.getAllUser();
                }

            }else if(criteria.equals("Department Name")){
                if( (strSiteID == null) || ("null".equalsIgnoreCase(strSiteID)) || ("".equals(strSiteID)) ){
                    hash =  sdUtil.getOrgDepartments();
                }else{
                    hash = sdUtil.getOrgDepartments(siteID);
                }

            }
            else if("Asset Name".equals(criteria))
            {
                if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                // Asset names are read only in a service desk build, through a bridge class loaded
                // by reflection; in other builds the table stays empty.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                hash = new Hashtable(sdpBridge.getAllUserAssets());
                }
            }

            else if(criteria.equals("Technician Name")) {
                if( (strSiteID == null) || ("null".equalsIgnoreCase(strSiteID)) || ("".equals(strSiteID)) ){
                    hash = sdUtil.getAllTechnician(); 
                }else{
                    hash = TechSiteMappingUtil.getInstance().getAssociatedTechNames(siteID);
                }
            }
            // An empty result sets no attribute, so the page has to handle itemArrayList being
            // absent.
            if(hash.size()>0){
                ServiceDeskUtil.getAsArrayList(hash,request,"itemArrayList");
            }
        }
        catch(Exception e) {
            // A lookup failure is only logged, and the page is still forwarded to "success"
            // without a list.
            String message = "Error occured while trying to get "+criteria+"list.";
            logger.log(Level.SEVERE,message,e);
        }
        
        return mapping.findForward("success");
    }

}
