/*
 * Renders the header and cells of purchase-order list-view columns. renderHeader turns the display
 * name into a localized string, adds the default currency to the Total Price header, and swaps
 * hidden headers for a spacer image. renderCell picks its rendering by property name, falling back
 * to the column alias. Total Price and Status get their own values, and every other column gets
 * the default rendering, an optional action link and CSS renderer properties. The action link
 * relies on the actionDataObj field, which only initLinkForActionName fills; until it does,
 * renderCell builds no link.
 */
package com.adventnet.servicedesk.purchase.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POColumnTransformer extends SDDefaultTransformer 
{
	private DataObject actionDataObj = null;
	private DataObject columnAliasDataObj = null;
	private String udfTableName = "PurchaseOrder_Fields";
	private static Logger logger = Logger.getLogger(POColumnTransformer.class.getName());
	private HashMap<String, DataObject> poDOHash = null;
	public POColumnTransformer(){

	}

	public void renderHeader(TransformerContext transCtx) {
		super.renderHeader(transCtx);
		try{
			HashMap renAttr = transCtx.getRenderedAttributes();
			DataObject colDO = transCtx.getColumnConfiguration();
			String propName = transCtx.getPropertyName();
			// With no property name, the column alias from ACColumnConfiguration is used, so the
			// "Total Price" check below matches either.
			if(propName == null){
				propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}
			HttpServletRequest req = transCtx.getViewContext().getRequest();
			String dispName = transCtx.getDisplayName();
			try{
				// The display name is treated as a resource key. If the lookup throws, the raw
				// name is kept.
				dispName = new SDResourceBundle(req).getString(dispName);
				((DefaultTransformerContext)transCtx).setDisplayName(dispName);
			}catch(Exception e){
				// "&nbsp;" headers are blank columns that have no key, so they are not logged.
				if(!"&nbsp;".equals(dispName))
					logger.log(Level.FINE,"Error !!!. Table header value not found for key - {0}",dispName);
			}

			if("Total Price".equals(propName)){
				String defcurr = ServiceDeskUtil.getInstance().getDefaultCurrency();
				// The currency is HTML-encoded because the header VALUE is rendered as markup. For
				// example, a header "Total Price" with default currency USD becomes "Total
				// Price(USD)".
				dispName = transCtx.getDisplayName() + "("+XSSEncoder.getInstance().encodeHTML(defcurr)+")" ;
				((DefaultTransformerContext)transCtx).setDisplayName(dispName);
			}
			renAttr.put("VALUE", transCtx.getDisplayName());
			// VALUE is set first and then replaced for hidden headers with a 16-pixel spacer, so
			// the column keeps a header cell.
			boolean isHeaderVisible = ((Boolean) colDO.getFirstValue("ACColumnConfiguration","ISHEADERVISIBLE")).booleanValue();
			if(!isHeaderVisible){
				renAttr.put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			} 
		}catch(Exception e){
			// Any failure is only logged, and attributes set before it stay in place.
			logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", e.getMessage() );
		}   

	}

	public void renderCell(TransformerContext transCtx) throws Exception {
		transCtx.getViewContext().getRequest();
		HashMap columnProperties = transCtx.getRenderedAttributes();
		String propName = transCtx.getPropertyName();
		if(propName == null){
			propName= (String) transCtx.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		if("Total Price".equals(propName)){
			// When the price is null, neither super.renderCell nor VALUE runs, so the cell keeps
			// whatever attributes it already had.
			Double value = (Double) transCtx.getAssociatedPropertyValue("Total Price");
			if(value != null){
				super.renderCell(transCtx);
				String data = ""+new POUtil().format(new Double(value.doubleValue()),2,2);
				columnProperties.put("VALUE", data);
			}
		}else if ("Status".equals(propName)){
			String viewName = transCtx.getViewContext().getModel().getViewName();
			String value = (String)transCtx.getAssociatedPropertyValue("Status");
			// The status is rewritten only in the work-order-associated PO view. In that view,
			// "Invoice Received" and "Payment Done" both show as "Items Received". In other views
			// this branch sets nothing and skips super.renderCell.
			if (viewName != null && (viewName.equals("WOAssociatedPOListView") )){
				if ("Invoice Received".equals(value) || "Payment Done".equals(value)) {
					value = "Items Received";
				}
				columnProperties.put("VALUE", value);
			}
		}else {
			// Default rendering runs first, then the link, then CSS props, because the later steps
			// read and overwrite the rendered attributes.
			super.renderCell(transCtx);
			if(actionDataObj != null){
				constructActionLink(transCtx);
			}
			processRendererProps(transCtx);
		}
	}

	/**
	 * Acts only when the renderer config has TYPE "CSS", and in each CSS case it clears VALUE so
	 * the cell shows only its style class. Without COLNAME the success class always applies. With
	 * COLNAME, a value that is non-null, non-empty and not "false" gets the success class.
	 * Anything else gets the failure class plus NOLINK. For example, Boolean.FALSE prints as
	 * "false" and so fails.
	 */
	public void processRendererProps(TransformerContext transCtx) {

		HashMap map = transCtx.getRendererConfigProps();
		HashMap renAttr = transCtx.getRenderedAttributes();
		if(map != null)
		{
			String type = (String)map.get("TYPE");
			if(type != null && type.equals("CSS")){
				String colName = (String)map.get("COLNAME");
				String successClass = (String)map.get("SUCCESS_CLASS");
				String failureClass = (String)map.get("FAILURE_CLASS");
				if(colName == null)
				{
					renAttr.put("CSSCLASS" , successClass);
					renAttr.put("VALUE" , "");
				}
				else{
					Object obj = transCtx.getAssociatedPropertyValue(colName);
					if(obj != null && !obj.toString().equals("") && !obj.toString().equals("false")){
						renAttr.put("CSSCLASS" , successClass);
						renAttr.put("VALUE" , "");
					}
					else{
						renAttr.put("CSSCLASS" , failureClass);
						renAttr.put("NOLINK", "true");
						renAttr.put("VALUE" , "");
					}
				}

			}
		}
	}

	protected  void initLinkForActionName(TransformerContext transCtx,Row columnRow) throws Exception {

		// Index 8 of the column row holds the menu action name. When it is null, actionDataObj
		// keeps whatever it held before.
		if(columnRow.get(8) != null){
			String actionName = (String) columnRow.get(8);
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}

	/**
	 * Builds a URL from the menu item's ACTIONLINK and its ACParams rows, then stores it as LINK
	 * or ACTION_LINK. In the work-order-associated PO view it replaces that URL with a
	 * data-attribute link to the PO.
	 */
	public void constructActionLink(TransformerContext transCtx) throws Exception {
		String scriptNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
		SDResourceBundle sdRB = new SDResourceBundle(transCtx.getRequest());
		HashMap renAttr = transCtx.getRenderedAttributes();
		DataObject colDO = transCtx.getColumnConfiguration();
		String propName = transCtx.getPropertyName();
		String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
		String target = (String) actionDataObj.getFirstValue("WebMenuItem", "TARGET");
		StringBuilder linkBuf = new StringBuilder(configuredLink);
		if(propName == null){
			propName = (String) colDO.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		// This ensures the URL has a query part. For example, "/po.do" becomes "/po.do?" and
		// "/po.do?a=1" becomes "/po.do?a=1&".
		if(configuredLink.indexOf('?') == -1){
			linkBuf.append('?');
		}
		int lastChar = linkBuf.charAt(linkBuf.length() - 1);
		if(lastChar != '?' && lastChar != '&'){
			linkBuf.append('&');
		}
		Row paramDet = null;
		Iterator ite = actionDataObj.getRows("ACParams");
		while(ite.hasNext())
		{
			paramDet = (Row) ite.next();
			// Each parameter is NAME=the value of the property named by its VALUE column, followed
			// by '&'. For example, NAME poId with VALUE PurchaseOrderID set to 42 appends
			// "poId=42&".
			linkBuf.append(paramDet.get("NAME"));
			linkBuf.append('=');
			linkBuf.append(transCtx.getAssociatedPropertyValue((String)paramDet.get("VALUE")));
			linkBuf.append('&');
		}
		// With no configured target, the link opens in the same frame.
		if(target==null){
			renAttr.put("TARGET", "_self");
		}
		else
			renAttr.put("TARGET", target);

		if(renAttr.get("NOLINK") == null)
		{
			// When ACTUAL_VALUE is present, the link goes into ACTION_LINK and any LINK is
			// dropped. Otherwise it becomes LINK.
			if(renAttr.containsKey("ACTUAL_VALUE")){
				if(renAttr.containsKey("LINK")){
					renAttr.remove("LINK");
				}
				renAttr.put("ACTION_LINK", linkBuf.toString());
			}
			else
				renAttr.put("LINK", linkBuf.toString());
		}
		String viewName = transCtx.getViewContext().getModel().getViewName();
		if(viewName.contains("WOAssociatedPOListView")){
			Long value = (Long) transCtx.getAssociatedPropertyValue("PurchaseOrderID");
			// In the associated view the built links are discarded. Under operation
			// view_associated_pos a link appears only for users with ViewPurchaseOrder. Under any
			// other operation the link is always added.
			transCtx.getRenderedAttributes().remove("ACTION_LINK");
			transCtx.getRenderedAttributes().remove("LINK");
			HttpServletRequest request = transCtx.getViewContext().getRequest();
			String operation = (String) request.getAttribute("operation");
			if("view_associated_pos".equals(operation)){
				boolean canUserViewPO  = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewPurchaseOrder");
				if(canUserViewPO){
					transCtx.getRenderedAttributes().put("LINK", "/");
					transCtx.getRenderedAttributes().put("LINK_ATTR", "data-action-name='ShowPODetails' data-entity-id="+value);
				}
			}else{
				transCtx.getRenderedAttributes().put("LINK", "/");
				transCtx.getRenderedAttributes().put("LINK_ATTR", "data-action-name='ShowPODetails' data-entity-id="+value);
			}
		}
	}
}
