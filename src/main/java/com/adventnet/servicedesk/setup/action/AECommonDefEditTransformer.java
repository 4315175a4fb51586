/*
 * Adjusts the link and value of each rendered list-view cell according to the request's forwardTo
 * parameter, after the parent transformer has rendered the cell. renderCell takes the LINK
 * attribute the parent produced and appends a forwardTo piece, then keeps, replaces or removes the
 * link for the stage, service and impact cases. checkIfColumnRendererable hides the service view's
 * Edit column from users without SDAdmin and shows every other column.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AECommonDefEditTransformer extends SDDefaultTransformer{
	private static Logger logger = Logger.getLogger(AECommonDefEditTransformer.class.getName());

	public void renderCell(TransformerContext tableContext) throws Exception {
		// The parent call must run first, since the LINK and VALUE attributes edited below come
		// from its rendering.
		super.renderCell(tableContext);
       	HttpServletRequest req = tableContext.getViewContext().getRequest();
       	HashMap columnProperties =  tableContext.getRenderedAttributes();
       	String forwardTo = req.getParameter("forwardTo");
       	Object obj = columnProperties.get("LINK");
       	String link ="";
    	if(obj!=null){
    		link = obj.toString();
    	}
        // The request's forwardTo value is appended as is, so a LINK of "Edit.do?id=5&" with
        // forwardTo=stage becomes "Edit.do?id=5&forwardTo=stage".
        link = link+"forwardTo="+tableContext.getViewContext().getRequest().getParameter("forwardTo");
       	if("stage".equals(forwardTo)){
       		String name = (String)tableContext.getAssociatedPropertyValue("NAME");
       		// The Completed, Requested and Rejected stages get a blank cell with no link, so they
       		// can't be edited from this list; every other stage keeps the extended link.
       		if("Completed".equals(name)){
       			columnProperties.put("VALUE","");
       			columnProperties.remove("LINK");
       		}else if("Requested".equals(name)){
       			columnProperties.put("VALUE","");
       			columnProperties.remove("LINK");
       		}else if("Rejected".equals(name)){
       			columnProperties.put("VALUE","");
       			columnProperties.remove("LINK");
       		}else{
		    	columnProperties.put("LINK",link);
       		}
		 }else if("service".equals(forwardTo)){
		 	tableContext.getPropertyName();
		 	// A row tied to a configuration item links straight to that item's edit page in the
		 	// same window instead of the forwardTo link.
		 	if(tableContext.getAssociatedPropertyValue("CI_CIID")!= null){
		 		link ="AddCI.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&mode=edit";
		 		columnProperties.put("TARGET", "_self");
		 	}
		    columnProperties.put("LINK",link);
		 }else if("impact".equals(forwardTo)){
		 	link = obj.toString();
        	link = link+"forwardTo="+tableContext.getViewContext().getRequest().getParameter("forwardTo");
        	columnProperties.put("LINK",link);
		 }else{
		 	columnProperties.put("LINK",link);
		 }
	  }
	
	protected boolean checkIfColumnRendererable( TransformerContext tableContext ) throws Exception
    {
		HttpServletRequest req = tableContext.getViewContext().getRequest();
       	String forwardTo = req.getParameter("forwardTo");
       	//Hiding Edit column for service if the user does not have the SDAdmin permission.
       	String propName = (String)tableContext.getColumnConfigRow().get(3);//Name of the property
        if("service".equalsIgnoreCase(forwardTo) && "Edit".equalsIgnoreCase(propName))
        {
            return ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted( tableContext.getRequest(), "SDAdmin");
        }
        return true;
    }
}
