/*
 * Fills domain list-view cells by column: a delete anchor, an edit link on the domain name, an
 * icon with localized text for discovery status, and localized public or private text. The last
 * two overwrite the VALUE produced by the default rendering, so that rendering must run first. In
 * MSP or SCP mode the edit link depends on whether the list was opened from an account tab, which
 * is kept in the view state across requests.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DomainTransformer extends SDDefaultTransformer {
	
	private static Logger logger = Logger.getLogger(DomainTransformer.class.getName());
	
    public void renderCell(TransformerContext tableContext) throws Exception {
        
        String propName = tableContext.getPropertyName();
        if(propName == null){
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // This must precede the branches below, because Discovery_Status and Is_Public read the
        // VALUE it produces.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id = tableContext.getAssociatedPropertyValue("DOMAINID");
        // The request supplies the locale-aware bundle and the fromAccTab and persistentAccountId
        // parameters.
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        SDResourceBundle bnd = new SDResourceBundle(request);
        if("Delete".equals(propName)){
            String value = "<a href='/' data-id='deletedomain' data-domainid="+id+"></a>"; 
            columnProperties.put("VALUE", value);
        }
        else if("DomainName".equals(propName)){
            if(ServiceDeskUtil.isMSPOrSCP()){
        	// The request parameter wins; the state parameter is a fallback for requests that do
        	// not carry it.
        	String fromAccTab = request.getParameter("fromAccTab");
        	boolean isESMDirectory = MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
		if(fromAccTab == null){
		    fromAccTab = (String)tableContext.getViewContext().getStateParameter("fromAccTab");
		}
            	if(fromAccTab != null){
            	    // Writing it back into the view state keeps the account-tab context for later
            	    // requests on the same view.
            	    tableContext.getViewContext().setStateParameter("fromAccTab", fromAccTab);
            	}
            	// Only the exact text "true" selects the account-tab link; "false" or any other
            	// value falls through to the ESM or plain edit link.
            	if(fromAccTab != null && fromAccTab.equals("true")){
		    String accId = request.getParameter("persistentAccountId");
		    if(accId != null){
		        // The account id is URL-encoded before it is appended as a query value.
		        accId = URLEncoder.encode(accId, "UTF-8");
		    }
		    columnProperties.put("LINK", "/EditDomain.do?mode=edit&id="+id+"&fromAccTab=true&divToShow=detView&persistentAccountId="+accId);
		}
		else if(isESMDirectory){
		    columnProperties.put("LINK", "/ESM.do?type=windowsdomainscan&mode=edit&id="+id);
		}
		else{
		    columnProperties.put("LINK", "/EditDomain.do?mode=edit&id="+id);
		}
	    }
	    else{
	    	columnProperties.put("LINK", "/EditDomain.do?mode=edit&id="+id);
	    }
        }
        else if("Discovery_Status".equals(propName)){
        		String discoveryStatus = (String) columnProperties.get("VALUE");
        		String image = null;
        		String text = null;
        		// Only the exact value UNDISCOVERED counts as not yet scanned; any other value,
        		// including null, is shown as scanned.
        		if("UNDISCOVERED".equals(discoveryStatus)){
        				image = "<img src=\"/images/spacer.gif\" class=\"cspr icon-sm dis-undiscover\">";
        			text = bnd.getString("sdp.admin.network.listview.discoverystatus.yettoscan");
        		}
        		else{
        				image = "<img src=\"/images/spacer.gif\" class=\"cspr icon-sm dis-discovered\"/>";
        				text = bnd.getString("sdp.admin.network.listview.discoverystatus.scanned");
        		}
        		String value = image+" "+text; 
        		columnProperties.put("VALUE", value);
        }
        else if("Is_Public".equals(propName)){
        		String isPublic = (String) columnProperties.get("VALUE");
        		String value = null;
        		// The comparison is case-sensitive, so "TRUE" or null renders as private.
        		if("true".equals(isPublic)){
        				value = bnd.getString("sdp.requests.viewrequest.notespublic");
        		}
        		else{
        				value = bnd.getString("sdp.requests.viewrequest.notesprivate");
        		}
        		columnProperties.put("VALUE", value);
        }
    }
    
    
    protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception
    {
    	 String propName = (String)transCtx.getColumnConfigRow().get(3);
    	 // This applies the same Assets and IT help desk gate as the scan column, here to
    	 // Discovery_Status.
    	 if("Discovery_Status".equals(propName)&&(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")||!MDHSettings.getInstance().isITHelpdesk())){
    	 	return false;   
    	 }
        return super.checkIfColumnRendererable(transCtx);
    }
    
    
}
