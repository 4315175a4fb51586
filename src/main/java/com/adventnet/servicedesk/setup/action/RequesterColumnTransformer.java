/*
 * Changes how user-list cells look after the default transformer has rendered them, and decides
 * whether some name columns are shown at all. renderCell first lets the parent class fill VALUE,
 * then changes VALUE, LINK and ACTION_LINK step by step, depending on the column, the build and
 * license type, the citype, and the fromModule that opened the list. Later steps can overwrite or
 * remove what earlier ones set. The last step removes the links from FullName cells in the
 * inactive-users view.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequesterColumnTransformer extends SDDefaultTransformer {
    private static Logger logger = Logger.getLogger(RequesterColumnTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		
        // The request parameter wins, and the view's state parameter is the fallback, so the value
        // survives paging where the parameter is absent. fromModule below is resolved the same
        // way, from the request attribute first.
        String popup = tableContext.getViewContext().getRequest().getParameter("pop");
        if (popup == null) {
            popup = (String)tableContext.getViewContext().getStateParameter("pop");
        }
        String fromModule = (String)tableContext.getRequest().getAttribute("fromModule");
        if (fromModule == null) {
            fromModule = (String)tableContext.getViewContext().getStateParameter("fromModule");
        }
        String userViewType = (String)tableContext.getViewContext().getStateParameter("userViewType");
        // True only when the state parameter is exactly "inactiveUsers". It stops the icons from
        // being added and, at the end, removes the links.
        boolean isInactiveUserView = (userViewType != null && "inactiveUsers".equals(userViewType));
        logger.log(Level.FINE, "Pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});
		String propName = tableContext.getPropertyName();
        if(propName == null){
            // When the context has no property name, the column alias from the column
            // configuration is used instead, and every comparison below uses it.
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
		// The parent call must run first, because the steps below read and replace the VALUE and
		// LINK it produces.
		super.renderCell(tableContext);
		if(propName.equals("LoginName"))
        {
            String subModule = tableContext.getRequest().getParameter("subModule");
            if(subModule!=null){
            // With a subModule parameter, the login name is HTML-encoded and wrapped in a span
            // whose id is "Div_" followed by the user id, for example Div_42.
            StringBuffer value = new StringBuffer("<span id='Div_");
            value.append(tableContext.getAssociatedPropertyValue("USER_ID"));
            value.append("'>");
            value.append(XSSEncoder.getInstance().encodeHTML(String.valueOf(tableContext.getRenderedAttributes().get("VALUE"))));
            value.append("</span>");
            tableContext.getRenderedAttributes().put("VALUE",value);
            }
        }

        // In non-asset builds, FullName cells of active users get an account-manager icon under an
        // MSP license and a VIP icon in every case. When citype is "requester", they also get a
        // link to the CI details.
        if(!(ServiceDeskUtil.getInstance().isAssetBuild()) && propName.equals("FullName")){
            if(!isInactiveUserView){
                if(ServiceDeskUtil.isMSPLicense()){
                    Long userId = (Long)tableContext.getAssociatedPropertyValue("USER_ID");
                    String reqName = (String)tableContext.getRenderedAttributes().get("VALUE");
                    reqName = UserAdminUtil.getInstance().getAccMgrNameWithIcon(reqName,userId);
                    tableContext.getRenderedAttributes().put("VALUE",reqName);
                }
                UserAdminUtil.getInstance().setVIPIconWithName(tableContext);
            }

			// citype is checked in both the request and the view state, so either source can turn
			// on the CI link.
			if("requester".equals(tableContext.getViewContext().getRequest().getParameter("citype"))
                || "requester".equals(tableContext.getViewContext().getStateParameter("citype")))
            {
				logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester1");
				String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";
				tableContext.getRenderedAttributes().put("LINK",link);
			}
		}
		
		if(propName.equals("FullName"))
        {
			 
			// Both branches set the same CI details link when citype is "requester", so for
			// FullName the result does not depend on isRemote.
			if(AssetUtil.isRemote)
            {
				 
				if("requester".equals(tableContext.getViewContext().getRequest().getParameter("citype"))
                    || "requester".equals(tableContext.getViewContext().getStateParameter("citype")))
                {
					logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester");
					String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";
					tableContext.getRenderedAttributes().put("LINK",link);
				}
			}
            else 
            {
			    if("requester".equals(tableContext.getViewContext().getRequest().getParameter("citype"))
                    || "requester".equals(tableContext.getViewContext().getStateParameter("citype")))
                {
					logger.log(Level.FINE, "THE VIEW CONTEXT TYPE IS requester1");
					String link = "ViewCIDetails.do?ciId="+tableContext.getAssociatedPropertyValue("CI_CIID")+"&deletedUser=true";
					tableContext.getRenderedAttributes().put("LINK",link);
				}
			}
		}
        
		// In the UserGroups picker, the clicked cell calls addSelectedUser with the field that
		// matches the search criteria. The criteria defaults to "Name", and the field is
		// JS-encoded and wrapped in entity-encoded double quotes.
		if("UserGroups".equalsIgnoreCase(fromModule))
        {
			String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
			if(cr == null) {
				cr    = "Name";
			}
			String email  = (String)tableContext.getAssociatedPropertyValue("Email");
			
			// A missing, blank or literal "null" email counts as no email.
			if(email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
				email = null;
			}
			// With the email criteria and no email, the cell keeps only the parent's rendering.
			// The early return also skips the inactive-view link removal at the end.
			if(cr.equals("Email-Id") && email == null) {
				return;
			}

			if(cr.equals("Name")) {
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("FullName"))+"&quot;)");
			}
			else if(cr.equals("Phone")) {
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("Phone"))+"&quot;)");
			}
			else if(cr.equals("Job Title")) {
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("JobTitle"))+"&quot;)");
			}
			else if(cr.equals("Email-Id")) {
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("Email"))+"&quot;)");
			}
			else if(cr.equals("Employee Id")) {
				// The Employee Id and Mobile criteria, and any value not listed, pass the full
				// name rather than the field searched.
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("FullName"))+"&quot;)");
			}
			else if(cr.equals("Mobile")) {
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("FullName"))+"&quot;)");
			}
			else {
				tableContext.getRenderedAttributes().put("LINK","javascript:addSelectedUser(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("FullName"))+"&quot;)");
			}
		}
		else if("Intermediate_Editing".equals(fromModule))
        {
			// In the editor picker, only the "Name" criteria gets a link. It calls addEditor with
			// both the full name and the user id; other criteria leave the parent's link in place.
			String cr = tableContext.getViewContext().getRequest().getParameter("criteria");
			if(cr == null) {
				cr    = "Name";
			}
			String email  = (String)tableContext.getAssociatedPropertyValue("Email");

			if(email == null || email.equalsIgnoreCase("null") || email.trim().equals("")) {
				email = null;
			}
			if(cr.equals("Email-Id") && email == null) {
				return;
			}

			if(cr.equals("Name")) {
				tableContext.getRenderedAttributes().put("LINK","javascript:addEditor(&quot;"+jsArg(tableContext.getAssociatedPropertyValue("FullName"))+"&quot;,&quot;"+jsArg(tableContext.getAssociatedPropertyValue("USER_ID"))+"&quot;)");
			}
		}
        // This runs after all the steps above, so inactive users' names are never clickable,
        // whatever link an earlier step set.
        if(isInactiveUserView && "FullName".equals(propName)){
            tableContext.getRenderedAttributes().remove("LINK");
            tableContext.getRenderedAttributes().remove("ACTION_LINK");
        }
	}

    /**
     * String.valueOf turns a null into the text "null" before it is JS-encoded, so a missing value
     * is passed to the script as that word.
     */
    private String jsArg(Object value) throws Exception {
        return XSSEncoder.getInstance().encodeJS(String.valueOf(value));
    }

    /**
     * In MSP or SCP mode, every column is shown except the first, middle and last name columns.
     * Those are hidden when unapproved requesters are enabled and the fromModule request parameter
     * is "requester". In other modes the parent class decides.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception{
        if(ServiceDeskUtil.isMSPOrSCP()){
            if(ServiceDeskUtil.isUnapprovedRequesterEnabled()){
                // The column's property name is read from index 3 of the column configuration row,
                // and fromModule is taken only from the request parameter, not from the view
                // state.
                String propName = (String) tableContext.getColumnConfigRow().get(3);
                String fromModule = tableContext.getViewContext().getRequest().getParameter("fromModule");
                if("requester".equals(fromModule) && ("FIRSTNAME".equals(propName) || "MIDDLENAME".equals(propName) || "LASTNAME".equals(propName))){
                    return false;
                }
            }
            return true;
        } else{
            return super.checkIfColumnRendererable(tableContext);
        }
    }
}
