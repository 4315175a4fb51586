/*
 * Renders cells and headers for the workstation auto-assign list. The User cell gets a clickable
 * name and a hidden inline editor. The editor holds a text field, a hidden user ID and an
 * autocomplete div, all keyed by the workstation ID. The SuggestedDept cell shows the allocated
 * department, or the suggested one. User and department names pass through escapeHtml before they
 * reach the markup, and the request's CSP nonce is put on elements that have client handlers.
 * renderHeader adds an info icon to the User header and tries to localise header names.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * This transformer handles the 
 * rendering of suggested users and departments
 * for auto assigning.
 *
 */

public class AutoAssignTransformer extends SDDefaultTransformer {
	
	private static Logger logger = Logger.getLogger(AutoAssignTransformer.class.getName());
	private DataObject wsDO;
	private DataObject assetDO;

	@Override
	public void renderCell(TransformerContext tableContext)
			throws Exception {
		
		// When the context gives no property name, the column alias from the column configuration
		// is used. Both render methods resolve the name this way.
		String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		
		// The default rendering runs first, so its VALUE stands for every other column. The User
		// and SuggestedDept branches overwrite VALUE.
		super.renderCell(tableContext);

		// The nonce is placed on the link and on the text field, which both carry data-handler
		// attributes.
		String sdpNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());

		if("User".equals(propName)){
			
			// Each element ID is a prefix plus the workstation ID, for example wrapperDiv_42 and
			// userName_42. This keeps IDs distinct per row and matches the wsId passed to the
			// handlers.
			String wsId = ""+tableContext.getAssociatedPropertyValue("WORKSTATIONID");
			String wrapperId = "wrapperDiv_"+wsId;
			String userStrId = "userText_"+wsId;
			String textWrapperId = "userTextWrapper_"+wsId;
			String userTextId = "userName_"+wsId;
			String hiddenId = "userId_"+wsId;
			String deptId = "deptId_"+wsId;
			String divId = "user_div_"+wsId;
						
			String value="";
			// The allocated user takes precedence over the suggested one. With neither, value
			// stays empty and the link shows &nbsp;.
			if(tableContext.getAssociatedPropertyValue("AllocatedTo")!=null){
				value = escapeHtml((String)tableContext.getAssociatedPropertyValue("User"));
			}
			else if(tableContext.getAssociatedPropertyValue("SuggestedTo")!=null){
				value = escapeHtml((String)tableContext.getAssociatedPropertyValue("SuggestedUser"));
			}
			String dispValue="";
			dispValue += " <div id=\""+wrapperId+"\" > ";
			dispValue += " <div id=\""+userStrId+"\" style=\"display: block;\" class=\"editAutoAssign\" > ";
			dispValue += " <a href=\"/\" nonce="+sdpNonce+" data-name=\"user-auto-assign\" data-event=\"click\" data-handler=\"javascript:showTextFieldHideString('"+wsId+"');\" rel=\"noopener\">";
			
			// A null or empty name still leaves a clickable link, because &nbsp; is written as its
			// text. escapeHtml returns null for null input, which this check handles.
			if(value!=null && !"".equals(value)){
				dispValue+=value;
			}
			else{
				dispValue+="&nbsp;";
			}
			dispValue += " <span class=\"cspr edit-modern1 icon-md\"> ";
			dispValue += " </a> ";
			dispValue += " </div> ";
			// The editor starts hidden. Its text field is pre-filled with the same escaped name
			// that the link shows.
			dispValue += " <div id=\""+textWrapperId+"\" style=\"display: none;\"> ";
			dispValue += " <input ";
			dispValue += " type=\"text\" ";
			dispValue += " id=\""+userTextId+"\" ";
			dispValue += " name=\""+userTextId+"\" ";
			dispValue += " value=\""+value+"\" ";
			dispValue += " class=\"form-control form-control-auto\" " ;
			dispValue += " style=\"width:90%\" ";
			dispValue += " nonce= " +sdpNonce+" data-name=\"user-auto-assign-blur\" data-event=\"blur\" data-handler=\"javascript:fillUserDetailsForAutoAssign('"+wsId+"')\" ";
			dispValue += " /> ";
			dispValue += " <input ";
			dispValue += " type=\"hidden\" ";
			dispValue += " id=\""+hiddenId+"\" ";
			dispValue += " name=\""+hiddenId+"\" ";
			String userId ="";
			// userId is the aggregated AaaLogin USER_ID. When it is absent, the hidden field stays
			// empty.
			if(tableContext.getAssociatedPropertyValue("userId")!=null){
				userId=""+tableContext.getAssociatedPropertyValue("userId");
			}
			dispValue += " value=\""+userId+"\" ";
			dispValue += " /> ";
			dispValue += " <div ";
			dispValue += " id=\""+divId+"\" ";
			dispValue += " class=\"autocomplete\" ";
			dispValue += " ></div> ";
			dispValue += " </div> ";
			dispValue += " </div> ";
			
			tableContext.getRenderedAttributes().put("VALUE",dispValue);
			return ;
		}
		
		else if("SuggestedDept".equals(propName)){
			String wsId = ""+tableContext.getAssociatedPropertyValue("WORKSTATIONID");
			String deptId = "deptId_"+wsId;
			// The &nbsp; default keeps the cell from being empty. Department takes precedence over
			// SuggestedDept, the same allocated-before-suggested order used for users.
			String value="&nbsp;";
			if(tableContext.getAssociatedPropertyValue("Department")!=null){
				value = escapeHtml((String)tableContext.getAssociatedPropertyValue("Department"));
			}
			else if(tableContext.getAssociatedPropertyValue("SuggestedDept")!=null){
				value = escapeHtml((String)tableContext.getAssociatedPropertyValue("SuggestedDept"));
			}
			String dispValue="<div id=\""+"userDept_"+wsId+"\">";
			dispValue+=value;
			dispValue+="</div>";
			tableContext.getRenderedAttributes().put("VALUE",dispValue);
		}
		return;		
	}
	
	@Override
	public void renderHeader(TransformerContext transCtx) {
		super.renderHeader(transCtx);
		try {
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = transCtx.getColumnConfiguration();
			String propName = transCtx.getPropertyName();
			if (propName == null) {
				propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();
			
			// The icon markup is added before the bundle lookup, so for User the lookup key
			// includes that markup.
			if("User".equals(propName)) {
				dispName = dispName + "<span class=\"cspr info icon-sm p1 ml8\" title=\""+ SDPAPIUtil.getI18NString("sdp.inventory.asset.autoassign.suggested.user.info") +"\" rel=\"uitip\"></span>";
			}
		
			// A successful lookup updates the context's display name. A missing key throws, the
			// exception is caught, and the context's display name is left as it was.
			try {
				 ((DefaultTransformerContext)transCtx).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(req).getString(dispName));
				
			} catch (Exception ex) {
				if (!"&nbsp;".equals(dispName)) {
				} 
			}
			// VALUE takes the local dispName as built above.
			renAttr.put("VALUE", dispName);
			// A null ISHEADERVISIBLE would throw on unboxing and be logged by the outer catch.
			// When the value is false, the header becomes a 16x1 spacer image.
			boolean isHeaderVisible = ((Boolean) colDO.getFirstValue("ACColumnConfiguration","ISHEADERVISIBLE")).booleanValue();
			if (isHeaderVisible == false) {
				renAttr.put("VALUE","<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			}
			
			
		} catch (Exception ex) {
			// Failures are only logged at INFO. Whatever VALUE was set before the failure remains.
			logger.log(Level.INFO," Exception occurs while rendering headers of listview : {0}", ex.getMessage());
		}
	}

	// Escapes HTML special characters of data values placed into the cell markup
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Five characters are replaced. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
		StringBuilder sb = new StringBuilder(text.length());
		// The builder starts at the input length and grows as the replacements lengthen the text.
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
