/*
 * Renders each cell of a site selection list as a link whose click handler passes the cell's value
 * and the row's SITEID to addSelectedSite. The parent transformer renders the cell first, and a
 * NOLINK attribute in its result leaves the cell untouched.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SiteQueryLinkTransformer extends SDDefaultTransformer {
    private static Logger logger=Logger.getLogger(SiteQueryLinkTransformer.class.getName());
    @Override
       public void initCellRendering(TransformerContext transformercontext)
               throws Exception {
           // Only delegates to the parent; no extra setup happens here.
           super.initCellRendering(transformercontext);
       }
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception{
       HttpServletRequest request   =    tableContext.getRequest();
       String sdpNonce   = SecurityUtil.getInstance().getCSPNonce(request);
       List list = ServiceDeskUtil.getInstance().getRole();
       boolean flag = false;
       if(list.contains("SDAdmin") ||list.contains("SDSiteAdmin")){
             flag = true;
       }
       super.renderCell(tableContext); 
       // Checked after super.renderCell, because NOLINK is read from the attributes that call
       // renders.
       if(tableContext.getRenderedAttributes().get("NOLINK")!=null){//No I18N
               return;		    
       }
       String propName=tableContext.getPropertyName();
       if (propName==null){
           propName =(String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
       }
       String formSiteValue = tableContext.getAssociatedPropertyValue(propName).toString();
       // The value is attribute-encoded inside the handler call and HTML-encoded for the visible
       // text; SITEID is appended as is.
       String linkStr ="<a href='/' data-event='click' rel='noopener' nonce='"+sdpNonce+"' data-handler=addSelectedSite('" + XSSEncoder.getInstance().encodeHTMLAttribute(formSiteValue) +"',"+tableContext.getAssociatedPropertyValue("SITEID")+")"+">"+XSSEncoder.getInstance().encodeHTML(formSiteValue)+"</a>";//No I18N			   
       tableContext.getRenderedAttributes().put("VALUE",linkStr);//No I18N
    }
}
