/*
 * Turns a table cell into a link for workstation, asset and license columns. The link comes from a
 * configured menu action whose parameters are filled in from the row. initLinkForActionName loads
 * that action into actionDataObj, and renderCell reads it after the parent class has rendered the
 * cell. Depending on the column, view and request, renderCell then sets LINK, ACTION_LINK or VALUE
 * in the rendered attributes. A column named ErrorMessage gets a troubleshooting pop-up link in
 * place of the configured one.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class WSQueryLinkTransformer extends WorkstationColumnTransformer
{
    
    private static Logger logger=Logger.getLogger(WSQueryLinkTransformer.class.getName());
   
    /**
     * Requires actionDataObj to have been loaded by initLinkForActionName, since the base link is
     * read from its WebMenuItem row. The cell is skipped entirely when NOLINK is set.
     */
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception 
    {
        super.renderCell(tableContext);
        String sdpNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
        String configuredLink = (String)actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        ServiceDeskUtil.getSDAuthorizationUtil();

        if(configuredLink.indexOf('?') == -1){
            linkBuf.append('?');
        }
        // Makes the link ready for more parameters. "ViewWS.do" has become "ViewWS.do?" and stays
        // as it is, while "ViewWS.do?id=1" gets an '&'.
        int lastChar = linkBuf.charAt(linkBuf.length()-1);
        if(lastChar != '?' && lastChar != '&'){
            linkBuf.append('&');
        }
        for(Iterator ite = actionDataObj.getRows("ACParams");ite.hasNext();){
            Row webMenuParamDetails = (Row)ite.next();
            // Each ACParams row adds NAME=value& with the value read from the row property it
            // names. A parameter named wsId with VALUE ASSETID gives "...wsId=42&", so the link
            // ends in '&' whenever parameters exist.
            linkBuf.append(webMenuParamDetails.get("NAME")).append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
        }
        if(tableContext.getRenderedAttributes().get("NOLINK") == null){
            String propName = tableContext.getPropertyName();
            // Other columns only change here if they are ErrorMessage. A column like AssetState
            // reaches only the LINK removal further down.
            if((!"Workstation".equals(propName)) && (!"AssetName".equals(propName)) && (!"LicenseName".equals(propName))){
                if("ErrorMessage".equals(propName))
                {
	                  String errStr="";
		               // With no ERRORCODE, VALUE keeps its rendered text and the troubleshooting
		               // page opens without an anchor.
		               if(tableContext.getAssociatedPropertyValue("ERRORCODE")!=null)
		               {
			                int errCode = ((Integer)tableContext.getAssociatedPropertyValue("ERRORCODE")).intValue();
			                String errMsg=ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errCode);
			                tableContext.getRenderedAttributes().put("VALUE",errMsg);
			                errStr=ServiceDeskUtil.getInstance().getAdventNetErrorString(errCode);
		               }
	                if(!errStr.equals(""))
	                {
		                errStr="#"+errStr;
	                }
	                String link="/asset/Inventory_TroubleShooting.jsp"+errStr;
	                // The text is HTML-escaped before it goes into the anchor, and a missing VALUE
	                // gives an empty link text.
	                String linkText = tableContext.getRenderedAttributes().get("VALUE") == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(tableContext.getRenderedAttributes().get("VALUE")));
		               // Both branches build the same anchor and differ only in the quote style
		               // inside the handler. They remove LINK so that only the anchor in VALUE is
		               // shown.
		               if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
			               {
			                String href="javascript:NewWindow(\""+link+"\",\"troubleshoot\",\"800\", \"500\", \"yes\", \"center\");";
				               if(tableContext.getRenderedAttributes().containsKey("LINK"))
				               {
					                tableContext.getRenderedAttributes().remove("LINK");
				               }
				               tableContext.getRenderedAttributes().put("VALUE","<a href='/' data-event=\"click\" data-handler=\""+ href +"\" nonce="+sdpNonce+" rel=\"noopener noreferrer\" >"+ linkText +"</a>");
			               }
		               else
			               {
			                String href ="javascript:NewWindow('"+link+"','troubleshoot','800', '500', 'yes', 'center');";
				               if(tableContext.getRenderedAttributes().containsKey("LINK"))
				               {
					                tableContext.getRenderedAttributes().remove("LINK");
				               }
				               tableContext.getRenderedAttributes().put("VALUE","<a href='/' data-event=\"click\" data-handler=\""+ href +"\" nonce="+sdpNonce+" rel=\"noopener noreferrer\" >"+ linkText +"</a>");
			               }
		           
                }//end errormessage
            }
            else  // AssetName , Workstation ,LicenseName check done
            {
                 Long entityId = (Long)tableContext.getAssociatedPropertyValue("ASSETID");
                 
                 // Uses the entity ID from the row if present and otherwise looks it up from the
                 // asset ID. The result picks the API plural name below.
                 Long assetEntityID = (Long)tableContext.getAssociatedPropertyValue("AssetEntityID");
                 if (assetEntityID == null) 
                	 assetEntityID=AssetDOUtil.getInstance().getEntityID(entityId);

                 final ProductTypeEntityUtil util = ProductTypeEntityUtil.getInstance();
                 final String module = util.getApiPluralName(assetEntityID);

                 String link = linkBuf.toString();
                 // Replaces the asset_assets placeholder in the configured link with the plural
                 // name for this asset's entity type. The link is left as it is when there is no
                 // name.
                 if(link.contains("asset_assets") && module != null) {
                    link = StringUtils.replace(link, "asset_assets", module);
                 }
                 linkBuf = new StringBuilder(link);
                 // Nothing is linked when the request comes from a license search.
                 if(tableContext.getRequest().getParameter("fromLALicenseSearch")== null)
                 {
                    // When ACTUAL_VALUE is present, the link goes into ACTION_LINK and not LINK.
                    if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
                    {
                       if(tableContext.getRenderedAttributes().containsKey("LINK")){
                           tableContext.getRenderedAttributes().remove("LINK");
                       }
                       tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
                    }
                    else {
                         // In print mode, no link is set.
                         if(tableContext.getRequest().getParameter("printMode") == null){
                             tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                             // The two hotfix views keep their own cell text, while every other
                             // view shows the asset name.
                             if(!"HotfixWorkstationListView".equals(tableContext.getViewContext().getUniqueId()) && !"HfWsToInstallListView".equals(tableContext.getViewContext().getUniqueId())){
                              tableContext.getRenderedAttributes().put("VALUE", tableContext.getAssociatedPropertyValue("AssetName"));
                             }
                         }
                         else{
                         logger.log(Level.FINE, "print mode ### no action link");
                         }
                   }
                }

                // In the contracts view, users with the ViewInventoryWS role get a direct details
                // link for software licenses or entity-less assets. Other users lose the link
                // entirely.
                if(tableContext.getViewContext().getUniqueId().equals("ContractsView")){
                  if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
                    if((tableContext.getAssociatedPropertyValue("Ctn").equals("Software License")) || (assetEntityID == null)){
                    tableContext.getRenderedAttributes().put("LINK", "ViewWSDetails.do?wsId=" + entityId);
                    }
                  }
                  else{
                    tableContext.getRenderedAttributes().remove("LINK");
                  }
                }


                // Assets with an upgraded or downgraded license get an expand icon and a details
                // link built into VALUE, which replaces LINK.
                if(("AssetName".equals(propName)) && (tableContext.getAssociatedPropertyValue("UPGRADEDLICENSEID") != null || tableContext.getAssociatedPropertyValue("DOWNGRADEDLICENSEID") != null)){
                    tableContext.getRenderedAttributes().remove("LINK");
                    tableContext.getRenderedAttributes().put("VALUE", "<a href='/' data-event=\"click\" data-handler='javascript:showUpgradeDowngradeLicenses(" + tableContext.getAssociatedPropertyValue("ASSETID") + ")' nonce="+sdpNonce+" rel=\"noopener noreferrer\" ><img src='/images/attrib-showicon-plus.gif' style='width:13px; height:13px;'></a> <a href='ViewWSDetails.do?wsId=" + tableContext.getAssociatedPropertyValue("ASSETID") + "' rel=\"noopener noreferrer\">" + StringEscapeUtils.escapeHtml(String.valueOf(tableContext.getRenderedAttributes().get("VALUE"))) + "</a>");
                }
            }//END ELSE
           // AssetState cells are never linked.
           if("AssetState".equals(propName))
            {
                 tableContext.getRenderedAttributes().remove("LINK");
            }
        }
    }
    
     /**
      * Instance state shared between initLinkForActionName and renderCell. It is not reset, so a
      * row whose column 8 is null leaves the previously loaded action in place.
      */
     DataObject actionDataObj;
    
    @Override
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception{
        // Column 8 of the column configuration holds the action name. The complete menu item data
        // for that name is loaded here.
        if(columnConfigRow.get(8) != null){
            String actionName = (String)columnConfigRow.get(8);
            actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }
}
