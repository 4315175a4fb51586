/*
 * Renders the headers and cells of the contract list view. renderHeader localizes the header text
 * through the request's resource bundle and adds the default currency to the Cost header.
 * renderCell lets the parent fill the rendered attributes first, then reworks VALUE,
 * TRIMMED_VALUE, ACTUAL_VALUE and the link attributes column by column. Name and ID cells link to
 * the contract view, cost is formatted from its numeric value, and status text is localized. Both
 * methods resolve the property name the same way, falling back to the configured column alias.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ContractColumnTransformer extends SDDefaultTransformer 
{
    
        private static Logger logger = Logger.getLogger(ContractColumnTransformer.class.getName());
        @Override
        public void renderHeader(TransformerContext transCtx)
        {
                // The parent runs first, so its display name is the one that is looked up and
                // rewritten below.
                super.renderHeader(transCtx);
                try
                {
                        HashMap renAttr = transCtx.getRenderedAttributes();
                        String propName=transCtx.getPropertyName();
                        if(propName == null){
                                DataObject colDO = transCtx.getColumnConfiguration();
                                propName = (String) colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
                        }
                        HttpServletRequest req = transCtx.getViewContext().getRequest();
                        
						
	                        // The display name is used as a resource key. If the lookup throws,
	                        // the raw name stays. "&nbsp;" headers have no key and are not logged.
	                        String dispName = transCtx.getDisplayName();
	                        try{
	                                SDResourceBundle rb = new SDResourceBundle(req);
	                                ((DefaultTransformerContext)transCtx).setDisplayName(rb.getString(dispName));
	                        }catch(Exception ex){
	                                if(!"&nbsp;".equals(dispName)){
	                                        logger.log(Level.FINE, "Error !!!. Table header value not found for key - {0}", dispName);
	                                }
	                        }
							// For example, a localized header "Cost" with default currency "USD"
							// becomes "Cost(USD)". The currency is HTML-encoded before it is
							// joined into the header.
							if("Cost".equals(propName)) {
								String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency(); 
								((DefaultTransformerContext)transCtx).setDisplayName(transCtx.getDisplayName()+"(" + XSSEncoder.getInstance().encodeHTML(defcurr) +")");
							}
						
                        // This line is reached only if nothing above throws; otherwise the outer
                        // catch logs the message and VALUE keeps what the parent rendered.
                        renAttr.put("VALUE",transCtx.getDisplayName());
                }catch(Exception ex){
                        logger.log(Level.INFO, "Exception occurs while rendering headers of listview : {0}", ex.getMessage());
                }
                
        }
        
        @Override
        public  void renderCell(TransformerContext tableContext) throws Exception
        {
                String propName=tableContext.getPropertyName();
                if(propName == null){
                        DataObject colDO = tableContext.getColumnConfiguration();
                        propName = (String) colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
                }
                super.renderCell(tableContext);
                // The ID cell shows the row's raw CustContractId instead of the parent's
                // rendering; it is written again further down.
                if (propName.equals("CustContractId")){
					tableContext.getRenderedAttributes().put("VALUE", tableContext.getAssociatedPropertyValue("CustContractId"));
				}
				if (propName.equals("MaintenanceVendor")){
					String MaintenanceVendorActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				 	if (tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
						String maintenanceVendorTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
						tableContext.getRenderedAttributes().put("TRIMMED_VALUE", maintenanceVendorTrimValue);
				 	}else{
						String maintenanceVendor = (String)tableContext.getRenderedAttributes().get("VALUE");
						tableContext.getRenderedAttributes().put("VALUE", maintenanceVendor);
				 	}
					tableContext.getRenderedAttributes().put("ACTUAL_VALUE", MaintenanceVendorActualValue);						
				}
				// Name and ID cells both link to the row's ContractId. For ContractId 105 the link
				// is ContractDef.do?contractMode=viewContract&contractID=105.
				if(propName.equals("ContractName") || propName.equals("CustContractId")){
					Long ContractId = (Long) tableContext.getAssociatedPropertyValue("ContractId");
					 String fromAccTab = "";
			         // Under an MSP license, fromAccTab comes from the request, or else from the
			         // view state, and is saved back to the state. Later renders of the same view
			         // therefore keep the account-tab mode even when the request lacks the
			         // parameter.
			         if(ServiceDeskUtil.isMSPLicense()){
	        	           fromAccTab = tableContext.getViewContext().getRequest().getParameter("fromAccTab");
				           if(fromAccTab==null){
					           fromAccTab = (String) tableContext.getViewContext().getStateParameter("fromAccTab");
				           }
				           if(fromAccTab!=null){
					           tableContext.getViewContext().setStateParameter("fromAccTab",fromAccTab);
				           }
			        }
					// In the account tab, LINK is a no-op javascript URL and the onclick in
					// LINK_ATTR opens the contract through the page script instead of navigating.
					if(ServiceDeskUtil.isMSPLicense() && "true".equals(fromAccTab)){
     				    tableContext.getRenderedAttributes().put("LINK","javascript:void(0);");
					    tableContext.getRenderedAttributes().put("LINK_ATTR","onclick='$accDetails.$contracts.displayContractView("+ContractId+")'");	   
				   }else{
				         tableContext.getRenderedAttributes().put("LINK","ContractDef.do?contractMode=viewContract&contractID="+ContractId);	   	
					}
					// When the parent has set ACTUAL_VALUE, LINK is removed, whichever one was
					// chosen above, and ACTION_LINK carries the contract page URL instead.
					if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
	  				{
	        				if(tableContext.getRenderedAttributes().containsKey("LINK"))
						{
							tableContext.getRenderedAttributes().remove("LINK");
						}
					tableContext.getRenderedAttributes().put("ACTION_LINK","ContractDef.do?contractMode=viewContract&contractID="+ContractId);
	  				}
					// Without a TRIMMED_VALUE, VALUE is reset to the row's ContractName.
					// ACTUAL_VALUE is read before and written back after, so it ends as the parent
					// left it.
					if(propName.equals("ContractName")){
						String ContractNameActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				 		if (tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
							String contractNameTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
							tableContext.getRenderedAttributes().put("TRIMMED_VALUE", contractNameTrimValue);
				 		}else{
							String contractName = (String)tableContext.getAssociatedPropertyValue("ContractName");
							tableContext.getRenderedAttributes().put("VALUE", contractName);
				 		}
						tableContext.getRenderedAttributes().put("ACTUAL_VALUE",  ContractNameActualValue);
					}else if (propName.equals("CustContractId")){
						String ContractIdActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
						String contractIdTrimValue = (String)tableContext.getAssociatedPropertyValue("CustContractId");
						tableContext.getRenderedAttributes().put("VALUE", contractIdTrimValue);
						tableContext.getRenderedAttributes().put("ACTUAL_VALUE",  ContractIdActualValue);
					}
				}
				// Cost comes from the associated Double and is turned into a string by
				// getDouble2DecStr; a null cost gives an empty cell rather than a formatted zero.
				if(propName.equals("Cost")){
					Double cost = (Double) tableContext.getAssociatedPropertyValue("Cost");	
					String costStr = "";
					if(cost!= null){
						costStr =  ServiceDeskUtil.getInstance().getDouble2DecStr(cost);
					}
					tableContext.getRenderedAttributes().put("VALUE",costStr);
				}
				// Handled like ContractName: without a TRIMMED_VALUE, VALUE becomes the row's raw
				// ContractType.
				if (propName.equals("ContractType")){
					String ContractTypeActualValue = (String) tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
				 	if (tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
						String contractTypeTrimValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
						tableContext.getRenderedAttributes().put("TRIMMED_VALUE", contractTypeTrimValue);
				 	}else{
						String ContractType = (String)tableContext.getAssociatedPropertyValue("ContractType");
						tableContext.getRenderedAttributes().put("VALUE", ContractType);
				 	}
					tableContext.getRenderedAttributes().put("ACTUAL_VALUE", ContractTypeActualValue);						
				}
                // Custom text columns are changed only when the parent produced a non-null VALUE.
                if (propName.startsWith("UDF_CHAR")) {
                    String udf = (String)tableContext.getRenderedAttributes().get("VALUE");
                    if(udf != null) {
                        String udfField = (String)tableContext.getRenderedAttributes().get("ACTUAL_VALUE");
                        if (tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")){
                            String udfValue = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
                            tableContext.getRenderedAttributes().put("TRIMMED_VALUE", udfValue);
                        }else{
                            tableContext.getRenderedAttributes().put("VALUE", udf);
                        }
                        tableContext.getRenderedAttributes().put("ACTUAL_VALUE", udfField); 
                    }  
                }
                
    	// Any property whose name starts with "Status" is localized here. The bundle uses the JVM
    	// default locale, while renderHeader uses the request's bundle. Unmatched status texts
    	// stay as the parent rendered them.
    	if (propName.startsWith("Status")) {
    			// Replace the stored status text with its localized label
    			String statusValue = (String)tableContext.getRenderedAttributes().get("VALUE");
    			SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
    			if(statusValue.equals("Active"))
    				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.active"));
    			else if(statusValue.equals("Expired"))
    				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.expired"));
    			else if(statusValue.equals("Yet to be Active"))
    				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.yet.to.active"));
    	}

                
        }
        
        
        
}
