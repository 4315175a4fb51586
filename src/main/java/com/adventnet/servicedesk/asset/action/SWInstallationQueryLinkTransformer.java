/*
 * Turns software-installation list cells into links built from a configured web menu action, on
 * top of the parent software column rendering. initLinkForActionName loads the menu item data (an
 * action link plus ACParams rows) named by the column configuration. renderCell then runs the
 * parent's rendering and builds a query-string URL from those parameters. It stores the URL as
 * LINK or ACTION_LINK for Workstation and Licence columns. For a FullName column with a user id,
 * when CMDB is enabled, it replaces the value with an escaped anchor tag.
 * checkIfColumnRendererable shows or hides the remove and allocate licence columns using view
 * state and the user's role.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public  class SWInstallationQueryLinkTransformer extends SoftwareColumnTransformer
{
	/**
	 * Menu item data for the column's configured action, set by initLinkForActionName and read by
	 * renderCell; it must be loaded before any cell renders, or the getFirstValue call in
	 * renderCell fails.
	 */
	private DataObject	actionDataObj ;

	private static final Logger LOGGER =
			Logger.getLogger (SWInstallationQueryLinkTransformer.class.getName ());

	protected Object colIndex = null;

    public void renderCell (TransformerContext tableContext) throws Exception
    {
		// The parent renders first, so rendered attributes such as ACTUAL_VALUE and LINK already
		// exist when the link decision below checks them.
		super.renderCell(tableContext);
		
		String configuredLink = (String) actionDataObj.getFirstValue ("WebMenuItem","ACTIONLINK");
		
		StringBuilder linkBuf = new StringBuilder (configuredLink);
		
		// These two steps ensure the base link ends with a separator: "/a.do" becomes "/a.do?",
		// "/a.do?x=1" becomes "/a.do?x=1&", and "/a.do?" is left as it is.
		if (configuredLink.indexOf('?') == -1) {
			linkBuf.append('?');
		}
		
		int lastChar = linkBuf.charAt(linkBuf.length()-1);
		if(lastChar != '?' && lastChar != '&'){
			linkBuf.append('&');
		}
		
		// Each ACParams row adds NAME=value&, with the value read from the row property named by
		// the parameter's VALUE column, so NAME wsId with VALUE RESOURCEID equal to 42 adds
		// "wsId=42&"; the URL keeps a trailing '&'.
		Iterator ite = actionDataObj.getRows("ACParams");
		Long workstationId = null;
		while(ite.hasNext()){	
			Row webMenuParamDetails = (Row)ite.next();
			String paramName = (String) webMenuParamDetails.get("NAME");
			// Under an MSP license the selectedSite parameter is left out of the URL.
			if(!(ServiceDeskUtil.getInstance().isMSPLicense() && "selectedSite".equals(paramName))) {
				linkBuf.append(paramName); 
				linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE")));
				linkBuf.append('&');
			}
			if(ServiceDeskUtil.getInstance().isMSPLicense() && "workstationId".equals(paramName)) {
				workstationId = (Long)tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"));
			}
		}
		
		// A NOLINK rendered attribute leaves the cell exactly as the parent rendered it.
		if(tableContext.getRenderedAttributes().get("NOLINK") == null){
			String propertyName = tableContext.getPropertyName();
			if (propertyName == null){
				propertyName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			LOGGER.log(Level.INFO,"Prop Name to render link : {0}", propertyName);
			if ("Workstation".equals (propertyName))
			{
				// When ACTUAL_VALUE is present, any existing LINK is removed and the URL goes
				// under ACTION_LINK instead; otherwise it becomes the plain LINK.
				if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
					if(tableContext.getRenderedAttributes().containsKey("LINK")){
						tableContext.getRenderedAttributes().remove("LINK");
					}
					tableContext.getRenderedAttributes().put ("ACTION_LINK", linkBuf.toString());
				}
				else {
					tableContext.getRenderedAttributes().put( "LINK", linkBuf.toString() );
				}
			}
			if ("Licence".equals (propertyName))
			{
				if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
					if(tableContext.getRenderedAttributes().containsKey("LINK")){
						tableContext.getRenderedAttributes().remove("LINK");
					}
					tableContext.getRenderedAttributes().put ("ACTION_LINK", linkBuf.toString());
				}
				else {
					tableContext.getRenderedAttributes().put( "LINK", linkBuf.toString() );
				}
			}else if("FullName".equals(propertyName) && tableContext.getAssociatedPropertyValue("USER_ID") != null && CMDBUtil.getInstance().isCMDBEnabled(tableContext.getRequest())) {
				// The anchor's href is "/", and its data-id and data-userid attributes carry the
				// target; both the user id and the name are escaped, and a null FullName renders
				// as the text "null".
				String dataId = "userdetails";
				String userId = String.valueOf(tableContext.getAssociatedPropertyValue("USER_ID"));
				String href = "/";
				String userName = String.valueOf(tableContext.getAssociatedPropertyValue("FullName"));
				String tag = "<a href=\"" + href + "\" data-id=\"" + dataId + "\" data-userid=\"" + escapeHtml(userId) +"\">"+escapeHtml(userName) +"</a>";
				tableContext.getRenderedAttributes().put("VALUE", tag);
                
			}
		}
    }
	
	/**
	 * Escapes the five HTML-significant characters. O'Neil & <Co> becomes O&#39;Neil &amp;
	 * &lt;Co&gt;. Null text throws.
	 */
	private static String escapeHtml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception{
		// Index 8 of the column configuration row holds the action name; when it is null,
		// actionDataObj keeps whatever it held before.
		if(columnConfigRow.get(8)!=null){
			String actionName = (String) columnConfigRow.get(8);
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}

	protected boolean checkIfColumnRendererable(TransformerContext tableContext){
		String propName = (String)tableContext.getColumnConfigRow().get(3);
		Boolean canAllocateLicense = Boolean.FALSE;
		// A failure during the role lookup is swallowed, so allocation stays disallowed.
		try{
			if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
				canAllocateLicense = Boolean.TRUE;
			}
		}
		catch (Exception e) {}
		if("RemoveLicence".equals (propName))
		{
			// RemoveLicence is hidden when the view is scoped to a single license through the
			// licenseId state parameter.
			if(tableContext.getViewContext().getStateParameter("licenseId") != null){
				return false;
			}
		}
		else if ("AllocateLicence".equals(propName)) {
			// AllocateLicence is shown only for Managed software, for users with the
			// ModifyInventoryWS role, and when the view is not opened from the license details
			// page.
			if(("Managed".equals(tableContext.getViewContext().getStateParameter("softwareType"))) && canAllocateLicense && tableContext.getViewContext().getStateParameter("isFromLicenseDetailsPage") == null){
				return true;
			}
			else{
				return false;
			}
		}
		// All other columns are shown; this override does not call the parent's version, so the
		// parent's print-preview and site rules do not apply here.
		return true;
	}
}
