/*
 * Turns each domain row's cell into a scan-now icon link that carries the row's DOMAINID, and
 * hides the Scan column unless the Assets module is enabled and the setup is an IT help desk.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.logging.Logger;

public class DomainScanTransformer extends SDDefaultTransformer {
	
	private static final Logger LOGGER = Logger.getLogger(DomainScanTransformer.class.getName());
	
    public void renderCell(TransformerContext tableContext) throws Exception {
    	    	
        String propName = tableContext.getPropertyName();
        if(propName == null){
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // The default rendering runs first so the rendered-attributes map exists; its VALUE is
        // then replaced outright.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id = tableContext.getAssociatedPropertyValue("DOMAINID");
        // The domain id goes unquoted into data-domainid, so the markup depends on DOMAINID being
        // a plain token such as a number.
        String tag = "<a href='/' data-id='DomainScanNow' data-domainid="+id+"><img src=\"/images/spacer.gif\" class=\"admin_scannowicon\" border=\"0\" vspace=\"0\" hspace=\"4\"></a>";
            columnProperties.put("VALUE", tag);
    }
    
    protected boolean checkIfColumnRendererable(TransformerContext transCtx) throws Exception
    {
    	// Index 3 of the column configuration row is read as the column's property name.
    	String propName = (String)transCtx.getColumnConfigRow().get(3);
    	// The Scan column is dropped when either condition fails, meaning it shows only when
    	// Assets is enabled and the setup is an IT help desk; every other column goes to the
    	// default check.
    	if("Scan".equals(propName)&&(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")||!MDHSettings.getInstance().isITHelpdesk())){
    	 	return false;   
    	}
        return super.checkIfColumnRendererable(transCtx);
    }
    
    
}
