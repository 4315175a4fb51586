/*
 * Customizes cell rendering in software license list views. initLinkForActionName loads menu item
 * data for a column's configured action into the shared actionDataObj field, and renderCell reads
 * it afterwards to assemble a link with the menu's parameters, so the init call must come first
 * for that column. Unless the NOLINK attribute is set, renderCell wraps agreement numbers in a
 * link and localizes license type keys; for the Installed column it adds allocated upgrade or
 * downgrade license counts. checkIfColumnRendererable hides the agreement number column when the
 * request carries fromLALicenseSearch.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SoftwareLinkTransformer extends SDDefaultTransformer
{
    /**
     * Set per column by initLinkForActionName and kept across calls, so a column without a
     * configured action sees whatever the previous column left here.
     */
    DataObject actionDataObj;
    
    private static Logger logger = Logger.getLogger(SoftwareLinkTransformer.class.getName()); 
    
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
    	    // Created before the inherited rendering so the DISPLAYNAME branch can translate keys
    	    // through the request's bundle.
    	    SDResourceBundle bnd=new SDResourceBundle(tableContext.getRequest());
    	   
        // The inherited rendering runs first; every branch below edits the VALUE it placed in the
        // rendered attributes.
        super.renderCell(tableContext);
        StringBuilder linkBuf = null;
        if (actionDataObj != null && actionDataObj.containsTable("WebMenuItem")) {
            String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
            linkBuf = new StringBuilder(configuredLink);
            
            // Make sure the link ends with '?' or '&' before appending parameters
            if (configuredLink.indexOf('?') == -1) {
                linkBuf.append('?');
            }
            // For example, view.do becomes view.do? and a.do?x=1 becomes a.do?x=1& so parameters
            // can be appended directly.
            int lastChar = linkBuf.charAt(linkBuf.length() - 1);
            if (lastChar != '?' && lastChar != '&') {
                linkBuf.append('&');
            }
            Iterator ite = actionDataObj.getRows("ACParams");
            while (ite.hasNext()) {
                Row webMenuParamDetails = (Row) ite.next();
                // Each ACParams row appends NAME=value&, taking the value from the row property
                // whose name is stored in VALUE.
                linkBuf.append(webMenuParamDetails.get("NAME") ).append('=').append(
                        tableContext.getAssociatedPropertyValue((String) webMenuParamDetails.get("VALUE")) ).append('&');
            }
            
            
        } 
            String  propName=tableContext.getPropertyName();
            // With no property name, the column alias from the column configuration is used.
            if(propName==null){
            	propName= (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
            }
            
        
        
    	
    	if(tableContext.getRenderedAttributes().get("NOLINK") == null){
    		if("AGREEMENTNUMBER".equals(propName)){
                   String tag="<a href=\"/\" data-id=\"agreementname\" data-agreementid="+tableContext.getAssociatedPropertyValue("AGREEMENTID")+">";                  
                   String agreementNumber=(String)tableContext.getRenderedAttributes().get("VALUE");
                   // Blank and dash values are left unlinked; other values are HTML-encoded inside
                   // the anchor.
                   if(agreementNumber!=null && !agreementNumber.trim().equals("") && !agreementNumber.trim().equals("-"))
                	   tableContext.getRenderedAttributes().put("VALUE", tag+ XSSEncoder.getInstance().encodeHTML(agreementNumber)+"</a>");                   
                                    
            } else if("DISPLAYNAME".equals(propName)){
            	if(bnd==null) bnd=new SDResourceBundle(tableContext.getRequest());
            	// The rendered value in this branch is a resource bundle key, translated below.
            	String licenseType=(String)tableContext.getRenderedAttributes().get("VALUE");     
            	boolean isExpired =Boolean.FALSE;
            	// Only the expired key is shown in red.
            	if("sdp.contract.listViewI.expired".equals(licenseType)){
            		isExpired=Boolean.TRUE;
            	}
            	try{
            		licenseType=bnd.getString(licenseType);
            		if(isExpired){
            			 licenseType = "<span style='color: rgb(255, 0, 0);' >"+ licenseType + "</span>";  
            		}
            	}catch(Exception e){
            		// If translation fails, the error is logged and the untranslated key is
            		// rendered.
            		logger.log(Level.SEVERE,e.getMessage());
            	}
            	
            	 tableContext.getRenderedAttributes().put("VALUE", licenseType);
    		}
    	}
    	// The Installed branch runs even when NOLINK is set.
    	if("Installed".equals(propName)){
    			//Multiple Upgrade Licenses to a license
    			if(tableContext.getAssociatedPropertyValue("UPGRADEDLICENSEID") != null){
    				// An upgrade link takes precedence over a downgrade link; for example, a
    				// rendered count of 5 with 2 upgrade licenses allocated for the ASSETID shows
    				// 7.
    				Long upgradeCount = new SoftwareUtil().getUpgradeLicensesAllocatedCount(Long.valueOf(tableContext.getAssociatedPropertyValue("ASSETID").toString())); 
    				upgradeCount = upgradeCount + Long.valueOf(tableContext.getRenderedAttributes().get("VALUE").toString());
    				tableContext.getRenderedAttributes().put("VALUE", upgradeCount);
    			}
    			//Multiple Downgrade Licenses to a license
    			else if(tableContext.getAssociatedPropertyValue("DOWNGRADEDLICENSEID") != null){
    				Long downgradeCount = new SoftwareUtil().getDowngradeLicensesAllocatedCount(Long.valueOf(tableContext.getAssociatedPropertyValue("ASSETID").toString())); 
    				downgradeCount = downgradeCount + Long.valueOf(tableContext.getRenderedAttributes().get("VALUE").toString());
    				tableContext.getRenderedAttributes().put("VALUE", downgradeCount);
    			}
    	} 
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext){
        
	   // Index 3 of the column configuration row is read as the property name.
	   String propName = (String) tableContext.getColumnConfigRow().get(3);
	     HttpServletRequest request=tableContext.getRequest();
	   String fromLALicense=request.getParameter("fromLALicenseSearch");
	    // The presence of fromLALicenseSearch, with any value, hides only the agreementNumber
	    // column.
	    if(fromLALicense!=null && "agreementNumber".equals(propName)){
	    	return false;
	    }       
        return true;
       
    }




	@Override
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow)
			throws Exception {
		
		// Index 8 of the column configuration row holds the action name; when it is null, the
		// field is not reset.
		if (columnConfigRow.get(8) != null) {
            String actionName = (String) columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
		
	}

}
