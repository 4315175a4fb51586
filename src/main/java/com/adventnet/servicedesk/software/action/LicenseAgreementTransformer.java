/*
 * Customizes list rendering for license agreements by replacing only the ExpireIn column's value
 * after the base cell rendering. The EXPIRYDATE millisecond timestamp becomes whole days from now,
 * shown as today, n days, or a red n-days-ago label, and a missing date shows a dash.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.logging.Logger;

public class LicenseAgreementTransformer extends SDDefaultTransformer
{
        private static Logger logger=Logger.getLogger(LicenseAgreementTransformer.class.getName());
	
	@Override
	public void renderHeader(TransformerContext tableContext)
	{
		super.renderHeader(tableContext);
	}
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
         SDResourceBundle bnd=new SDResourceBundle(tableContext.getRequest());
         super.renderCell(tableContext);
	 // The configured column alias is the fallback when the context gives no property name.
	 String propName = tableContext.getPropertyName();
	     if(propName == null)
	     {
	    	 propName = (String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
	     }	     
            if(bnd==null)
            {
                bnd=new SDResourceBundle(tableContext.getRequest());
            }
            if("ExpireIn".equals(propName))
	    {
                Long expiryDate = (Long)tableContext.getAssociatedPropertyValue("EXPIRYDATE"); //NO I18N
                if(expiryDate!=null){
                // Days are floored, so less than a full day ahead counts as 0 (today) and any past
                // time is at least -1; e.g. 36 hours ahead gives floor(1.5) = 1, and 12 hours ago
                // gives floor(-0.5) = -1.
                Long days=new Long(new Double(Math.floor((expiryDate-System.currentTimeMillis())/(24*60*60*1000.0))).longValue());
                if(days == 0L)
                {
                    tableContext.getRenderedAttributes().put("VALUE",bnd.getString("sdp.reports.today"));  //NO I18N
                }
                else if(days > 0L){
                    tableContext.getRenderedAttributes().put("VALUE",days+" "+bnd.getString("sdp.contract.printView.day"));  //NO I18N 
                }
                else{
                    // Past dates show the absolute day count in red.
                    tableContext.getRenderedAttributes().put("VALUE","<span style='color: rgb(255, 0, 0);' >"+(new Long(Math.abs(days))+" "+bnd.getString("sdp.software.licenseagreement.expires.ndaysago"))+"</span>");   
                }
                }else{
                    tableContext.getRenderedAttributes().put("VALUE","-");  //NO I18N
                }
	    }
	}
	
	@Override
	 protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
	     return super.checkIfColumnRendererable(tableContext);
	}

}
