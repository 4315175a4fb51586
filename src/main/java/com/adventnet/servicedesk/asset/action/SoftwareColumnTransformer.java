/*
 * Customises list-view headers and cells for software and license views. renderHeader localises
 * the header text and replaces icon-only columns with a spacer image. renderCell rewrites a cell's
 * VALUE, and sometimes its LINK, based on the column's property name or alias. Its rewrites cover
 * compliance badges, yes/no flags, CAL counts derived from a request-scoped InstalledCAL map,
 * "unlimited" labels and workstation links. getLink builds a query-string URL from the menu item
 * data that initLinkForActionName loads. checkIfColumnRendererable decides per column whether it
 * appears, using print preview, view state, the software's type (looked up in the database), and
 * build and site settings.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SoftwareColumnTransformer extends SDDefaultTransformer{

	private static Logger logger=Logger.getLogger(SoftwareColumnTransformer.class.getName());
	/**
	 * Map from license id to installed CAL count, re-read from the InstalledCAL request attribute
	 * for every CAL cell.
	 */
	private HashMap installedCALs = null;
	/**
	 * Set by initLinkForActionName and read by getLink; it is null until an action name is
	 * configured.
	 */
	private DataObject	actionDataObj ;
	/**
	 * Resource bundle, recreated for the current request each time a cell needs it.
	 */
	private SDResourceBundle bnd = null;

	public void renderHeader (TransformerContext tableContext){
		super.renderHeader(tableContext);
		try{
			String propName = tableContext.getPropertyName();
			if(propName==null){
				propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
			}
			HttpServletRequest request = tableContext.getViewContext().getRequest();

			String isPrintPreview = (String) request.getAttribute("isPrintPreview");
			if(isPrintPreview == null){
				isPrintPreview = request.getParameter("isPrintPreview");
			}
			String dispName = tableContext.getDisplayName();

			// The display name is used as a resource key; when the key is missing, the error is
			// logged and the unlocalised name stays.
			try{
				((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
			}catch(Exception ex){
				logger.log(Level.SEVERE,"Error !!!. Table header value not found for key - {0}",dispName);
			}
			// The header shows the display name, except for edit, remove and allocate columns,
			// whose text is replaced by a 16-pixel spacer because their cells are icons.
			tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
			if ("EditSWInstallation".equals(propName) || "EditLicSWInstallation".equals(propName))
			{
				tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			}else if("RemoveLicence".equals(propName)){
				tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			}else if ("AllocateLicence".equals(propName) || "AllocateCAL".equals(propName)) {
				tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
			} 
		}catch(Exception ex){
			// Any failure here is logged, and the header keeps whatever VALUE was set before the
			// failure.
			logger.log(Level.INFO," Exception occurs while rendering headers of listview : {0}",ex.getMessage());
		}
	}

	public void renderCell(TransformerContext tableContext) throws Exception{
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		if(propName==null){
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		if ("ComplianceType".equals(propName)) {
			String complianceType = (String) tableContext.getRenderedAttributes().get("VALUE");
			String color=null;
	        // Compliant maps to a green box, Under Licensed to red and Over Licensed to blue, and
	        // the text is wrapped in bold; a null VALUE throws.
	        if(complianceType.equals("Compliant"))
			{
				color="roundedBoxGreen";
			}
			else if(complianceType.equals("Under Licensed"))
			{
				color="roundedBoxRed";
			}
			else if(complianceType.equals("Over Licensed"))
			{
				color="roundedBoxBlue";
			}
	        String value="<b class='"+color+"'>"+complianceType+"</b>";
	        tableContext.getRenderedAttributes().put("VALUE",value);
		}
		else if ("ISPERPETUAL".equals(propName) || "ISFREELICENSE".equals(propName) || "ISNODELOCKED".equals(propName)) {
			// Only the exact string "true" shows as "yes"; anything else, including null, shows as
			// "no".
			String isPerpetual = (String) tableContext.getRenderedAttributes().get("VALUE");
			if("true".equals(isPerpetual)) {
				tableContext.getRenderedAttributes().put("VALUE", "yes");
			}else {
				tableContext.getRenderedAttributes().put("VALUE", "no");
			}
		}else if("FIRST_NAME".equals(propName)){
			// A "-" placeholder for the first name is shown as "System".
			if("-".equals((tableContext.getRenderedAttributes().get("VALUE").toString()))){
				tableContext.getRenderedAttributes().put("VALUE","System");
			}
		}else if ("License Type".equals(propName)) {
			String licenseType = (String) tableContext.getRenderedAttributes().get("VALUE");
			// The stored license type is used as a resource key; if the lookup fails, the raw
			// value is kept.
			try{
				bnd = new SDResourceBundle(tableContext.getRequest());
				licenseType = bnd.getString(licenseType);
			}catch(Exception e){
				logger.log(Level.INFO,"Key not found for {0}",licenseType);
			}
			tableContext.getRenderedAttributes().put("VALUE", licenseType);
		}else if ("Available CAL".equals(propName))
		{
			// Available CAL is purchased minus installed, floored at "0": 10 purchased with 4
			// installed shows 6, while 12 installed shows "0". With no map, license id or map
			// entry, the purchased count is shown; a null purchased count throws when a map entry
			// exists.
			Long purchsedCAL = (Long) tableContext.getAssociatedPropertyValue("Purchased CAL");
			Long licenseId = (Long) tableContext.getAssociatedPropertyValue("LICENSEID");
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			installedCALs = (HashMap) request.getAttribute("InstalledCAL");
			if (installedCALs != null && licenseId != null) {
				Integer insCALCount = (Integer) installedCALs.get(licenseId);
				if (insCALCount!=null) {
					if((purchsedCAL-insCALCount.intValue()) >= 0){
						tableContext.getRenderedAttributes().put("VALUE",purchsedCAL-insCALCount.intValue());
					}
					else{
						tableContext.getRenderedAttributes().put("VALUE","0");
					}
					
				}else{
				tableContext.getRenderedAttributes().put("VALUE",purchsedCAL);
				}
			}else{
				tableContext.getRenderedAttributes().put("VALUE",purchsedCAL);
			}
			String licenseOption = (String) tableContext.getAssociatedPropertyValue("Option");
			// Per Processor licenses show "-". Otherwise getLink is called (its URL is discarded,
			// and it needs actionDataObj loaded), and LINK is set to empty.
			if("Per Processor".equals(licenseOption))
			{
				tableContext.getRenderedAttributes().put("VALUE","-");
			}else{
				bnd = new SDResourceBundle(tableContext.getRequest());
				getLink(tableContext);
				tableContext.getRenderedAttributes().put("LINK","");
			}
		}else if ("License Name".equals(propName)) {
			// The license name becomes a link only when menu item data has been loaded.
			if(actionDataObj != null){
				String linkBuff = getLink(tableContext);
				tableContext.getRenderedAttributes().put("LINK",linkBuff);
				 }
		}else if ("RESOURCENAME".equals(propName)) {
			// A workstation name links to its details page through the row's RESOURCEID.
			tableContext.getRenderedAttributes().put("LINK","/ViewWSDetails.do?wsId="+tableContext.getAssociatedPropertyValue("RESOURCEID"));
		}else if ("Purchased CAL".equals(propName)) {
			String licenseOption = (String) tableContext.getAssociatedPropertyValue("Option");
			if("Per Processor".equals(licenseOption))
			{
				// Per Processor licenses have no CAL limit, so the localised "unlimited" label is
				// shown.
				tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(tableContext.getViewContext().getRequest()).getString("sdp.asset.software.listview.unlimited"));
			}else{
				bnd = new SDResourceBundle(tableContext.getRequest());
				getLink(tableContext);
				tableContext.getRenderedAttributes().put("LINK","");
			}
		}else if ("Installed CAL".equals(propName)) {
			// The installed count comes from the request map, with "0" when the license has no
			// entry; if the map or the license id is missing, the parent's value stays.
			Long licenseId = (Long) tableContext.getAssociatedPropertyValue("LICENSEID");
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			installedCALs = (HashMap) request.getAttribute("InstalledCAL");
			if (installedCALs != null && licenseId != null) {
				Integer insCALCount = (Integer) installedCALs.get(licenseId);
				if (insCALCount!=null) {
					tableContext.getRenderedAttributes().put("VALUE",insCALCount);
				}else{
					tableContext.getRenderedAttributes().put("VALUE","0");
				}
			}
			String licenseOption = (String) tableContext.getAssociatedPropertyValue("Option");
			if("Per Processor".equals(licenseOption))
			{
				tableContext.getRenderedAttributes().put("VALUE","-");
			}else{
				bnd = new SDResourceBundle(tableContext.getRequest());
			getLink(tableContext);
				tableContext.getRenderedAttributes().put("LINK","");
			}
		}else if ("Installed".equals(propName)
)  
		{ 
		// A positive InstalledCAL wins. Otherwise, upgrade or downgrade links or flags switch to
		// the used license count for ASSETID, which throws if ASSETID is null. In every other case
		// the value is put back unchanged.
		Integer installedCAL = (Integer) tableContext.getAssociatedPropertyValue("InstalledCAL");
			 if(installedCAL!=null && installedCAL.longValue()>0)
			 {
				 tableContext.getRenderedAttributes().put("VALUE",installedCAL);
			 }			 
			 else if(tableContext.getAssociatedPropertyValue("UPGRADEDLICENSEID")!=null || tableContext.getAssociatedPropertyValue("DOWNGRADEDLICENSEID")!=null)
			 {
				tableContext.getRenderedAttributes().put("VALUE",CommonAssetUtil.getInstance().getUsedLicenseCount(Long.valueOf(tableContext.getAssociatedPropertyValue("ASSETID").toString())));
			 }
			 else if (tableContext.getAssociatedPropertyValue("ISUPGRADELICENSE")!=null || tableContext.getAssociatedPropertyValue("ISDOWNGRADELICENSE")!=null) {
				tableContext.getRenderedAttributes().put("VALUE",CommonAssetUtil.getInstance().getUsedLicenseCount(Long.valueOf(tableContext.getAssociatedPropertyValue("ASSETID").toString())));
				
			}
			else 
			{  
				tableContext.getRenderedAttributes().put("VALUE",tableContext.getRenderedAttributes().get("VALUE"));  
			}
		}else if ("Site".equals(propName))
		{
			// The "NA" site placeholder (ignoring whitespace) is replaced by the localised
			// organisation label.
			if(tableContext.getRenderedAttributes().get("VALUE").toString().trim().equals("NA")){
				tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(tableContext.getViewContext().getRequest()).getString("sdp.admin.leftpanel.helpdesk.organization.home1"));
			}
		}else if ("Purchased".equals(propName)){
				// "-1" stands for an unlimited purchase.
				if (tableContext.getRenderedAttributes().get("VALUE").toString().equals("-1")){
					tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(tableContext.getViewContext().getRequest()).getString("sdp.asset.software.listview.unlimited"));
					}
		}else if ("License Purchased".equals(propName)){
			// An empty value means unlimited. Otherwise the user count is appended: VALUE 5 with
			// Users 3 gives "5 (3 <user license label>)", and Users -1 appends the unlimited-user
			// label instead. A Per Processor license option then overrides the whole value with
			// "unlimited".
			if(tableContext.getRenderedAttributes().get("VALUE").toString().trim().equals("")){
				tableContext.getRenderedAttributes().put("VALUE",ResourcesUtil.getInstance().getResourceBundle(tableContext.getViewContext().getRequest()).getString("sdp.asset.software.listview.unlimited"));
			}
			else{
					bnd = new SDResourceBundle(tableContext.getRequest());
					if(tableContext.getAssociatedPropertyValue("Users")!=null){
						if(tableContext.getAssociatedPropertyValue("Users").toString().equals("-1")){
							tableContext.getRenderedAttributes().put("VALUE",tableContext.getRenderedAttributes().get("VALUE")+" ("+bnd.getString("sdp.license.software.licenselistview.uluserlicense")+")");
						}else{
						tableContext.getRenderedAttributes().put("VALUE",tableContext.getRenderedAttributes().get("VALUE")+" ("+tableContext.getAssociatedPropertyValue("Users")+" "+bnd.getString("sdp.license.software.licenselistview.userlicense")+")");  
						}
					}
					if("Per Processor".equals(tableContext.getAssociatedPropertyValue("License Option")))
					{
						tableContext.getRenderedAttributes().put("VALUE",bnd.getString("sdp.asset.software.listview.unlimited"));
					}
			}
		}
	}
	/**
	 * Builds the same URL as the subclass but includes every ACParams row: link "/a.do" with NAME
	 * licenseId and a value of 7 gives "/a.do?licenseId=7&"; it needs actionDataObj loaded.
	 */
	private String getLink(TransformerContext tableContext) throws Exception{
		String configuredLink = (String) actionDataObj.getFirstValue ("WebMenuItem","ACTIONLINK");
		StringBuilder linkBuf = new StringBuilder (configuredLink);
		if (configuredLink.indexOf('?') == -1) {
			linkBuf.append('?');
		}

		int lastChar = linkBuf.charAt(linkBuf.length()-1);
		if(lastChar != '?' && lastChar != '&'){
			linkBuf.append('&');
		}

		Iterator ite = actionDataObj.getRows("ACParams");
		while(ite.hasNext()){
			Row webMenuParamDetails = (Row)ite.next();
			linkBuf.append(webMenuParamDetails.get("NAME")); 
			linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE")));
			linkBuf.append('&');
		}
		return linkBuf.toString();
	}

	protected boolean checkIfColumnRendererable(TransformerContext tableContext){
		boolean isRenderable = false;
		// Index 3 of the column configuration row holds the property name; a null name throws
		// inside the try and the column is hidden.
		String propName = (String) tableContext.getColumnConfigRow().get(3);
		HttpServletRequest request = tableContext.getViewContext().getRequest();

		String isPrintPreview = (String) request.getAttribute("isPrintPreview");
		if(isPrintPreview == null){
			isPrintPreview = request.getParameter("isPrintPreview");
		}

		try {
			// This branch catches CheckBox and AllocateLicence first, so the later branch with the
			// software type query runs only for EditLicSWInstallation, and the later CheckBox test
			// is never reached.
			if (propName.equals("RemoveLicence") || (propName.equals("CheckBox")) || (propName.equals("AllocateLicence"))) {
				// Action columns are hidden in print preview, whether it is flagged by a request
				// attribute or a request parameter.
				if(isPrintPreview == null || !isPrintPreview.equals("true")){
					isRenderable = true;
				}
				return isRenderable;
			}else if(propName.equals("File Version"))
			{
				// File Version is hidden when the view is scoped to a single license.
				if(tableContext.getViewContext().getStateParameter("licenseId") != null){
					return false;
				}
				return true;
			}else if(propName.equals("SWInUnLicensedInstallations")){
					// The request attribute takes precedence over the view state parameter; the
					// column shows only when the value is "true".
					String parentOfManySW = (String) request.getAttribute("parentOfManySW");
					if(parentOfManySW == null){
						parentOfManySW = (String) tableContext.getViewContext().getStateParameter("parentOfManySW");
					}
						if(parentOfManySW != null && parentOfManySW.equals("true")){
							return true;
						}
						else{
							return false;
						}
						}
						else if (propName.equals("AllocateLicence") || propName.equals("EditLicSWInstallation")) {
					// hide manage installations for softwares whose type is not managed.
					Long swId = (Long) tableContext.getAssociatedPropertyValue("SOFTWAREID");
					// Queries the software's type by joining SoftwareList to SoftwareType with a
					// left join on SOFTWARETYPEID; the column is hidden only when a type row
					// exists and is not Managed, so software with no type still shows it.
					SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
					String[] swTypeId = {"SOFTWARETYPEID"};
					Join swType_Join = new Join("SoftwareList", "SoftwareType", swTypeId, swTypeId, Join.LEFT_JOIN);
					sqImpl.addJoin(swType_Join);
					Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
					sqImpl.setCriteria(criteria);
					sqImpl.addSelectColumn(Column.getColumn("SoftwareType", "*"));
					DataObject swDO = DataAccessUtil.getInstance().get(sqImpl);
					if(swDO.containsTable("SoftwareType")){
						Row swTypeRow = swDO.getFirstRow("SoftwareType");
						String swType = (String) swTypeRow.get("SOFTWARETYPE");
						if(!swType.equals("Managed")){
							return false;
						}
					}
					return true;
				}
				else if("EditSWInstallation".equals (propName))
				{
					if(isPrintPreview == null || !isPrintPreview.equals("true")){
						isRenderable = true;
					}
					return isRenderable;
				}
				else if ((propName.equals("CheckBox")) || (propName.equals("Installation Date"))) {
					if(isPrintPreview == null || !isPrintPreview.equals("true")){
						isRenderable = true;
					}
					return isRenderable;
				}else if("Site".equals(propName) || "Region".equals(propName)){
					// A non-numeric selectedSiteId throws, which the catch turns into a hidden
					// column.
					Long selectedSite = (request.getParameter("selectedSiteId")==null?null:new Long(request.getParameter("selectedSiteId")));
					if(ServiceDeskUtil.getInstance().isAssetBuild()){
						// In an asset build, the site column is shown for a restricted user with
						// several sites, when all sites are selected (-1), for an admin when more
						// than one site is active, or for a restricted single-site user with the
						// "Resources not in any site" role.
						if((ServiceDeskUtil.getInstance().isRestrictedAccess()) && ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)).size() > 1){
							isRenderable = true;
						}
						else if(selectedSite != null && (selectedSite == -1)){
							isRenderable = true;
						}
						else if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (ServiceDeskUtil.getInstance().getAllActiveSites().size() > 1)){
							isRenderable = true;
						}
						else if((ServiceDeskUtil.getInstance().isRestrictedAccess()) && (ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request)).size() == 1) && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
							isRenderable = true;
						}
					}
					else if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isSiteEnabled()) {
						// Outside an asset build with sites enabled, the column is always shown,
						// and a missing Site value renders as "-".
						isRenderable = true;
						HashMap columnProperties = tableContext.getRenderedAttributes();
						if(tableContext.getAssociatedPropertyValue("Site") == null) 
						{
							columnProperties.put("VALUE", (Object)"-");
						}
					}
					return isRenderable;
			}else if(propName.indexOf("UDF")<0){		
				isRenderable = true;
				return isRenderable;
			}else{
			return super.checkIfColumnRendererable(tableContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the result is isRenderable as set so far, which is false unless a
			// branch set it before the failure.
			return isRenderable;
		}
	}
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception{
		// Index 8 of the column configuration row names the menu action; this override sets only
		// this class's own actionDataObj.
		if(columnConfigRow.get(8)!=null){
			String actionName = (String) columnConfigRow.get(8);
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}
}
