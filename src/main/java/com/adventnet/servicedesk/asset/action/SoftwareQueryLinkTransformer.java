/*
 * Turns software-list cells into links to a configured menu action, or into localized or edit-icon
 * values, depending on the column being rendered. initLinkForActionName loads the menu item data
 * from the action name in the column configuration and keeps it in actionDataObj. renderCell later
 * reads the link and its parameter rows from that field, so the load must happen before any cell
 * is rendered. The base link is finished with parameters taken from the current row, and it is
 * then stored as LINK or ACTION_LINK only for the software name and Hotfix columns. In print
 * preview the link is removed so the cell prints as plain text.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SoftwareQueryLinkTransformer extends SoftwareColumnTransformer{
    /**
     * Shared between the two methods: initLinkForActionName writes it, and renderCell reads it
     * directly without loading it again.
     */
    private DataObject actionDataObj; //The action that will associated with this table
    private static Logger logger=Logger.getLogger(SoftwareQueryLinkTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
        // The superclass renders first, so the rendered attributes examined below already hold
        // whatever it set.
        super.renderCell(tableContext);
            String configuredLink=(String) actionDataObj.getFirstValue("WebMenuItem","ACTIONLINK");
            StringBuilder linkBuf=new StringBuilder(configuredLink);
            // These two checks make the link end in '?' or '&' so that parameters can be appended
            // directly; for example "list.do" becomes "list.do?", "list.do?x=1" becomes
            // "list.do?x=1&", and "list.do?" stays as it is.
            if(configuredLink.indexOf('?') == -1)
            {
                linkBuf.append('?');
            }
            int lastChar=linkBuf.charAt(linkBuf.length()-1);
            if(lastChar!='?'&&lastChar!='&')
            {
                linkBuf.append('&');
            }
            HttpServletRequest request=tableContext.getViewContext().getRequest();
            // A request attribute takes precedence over the request parameter of the same name,
            // and only the exact string "true" counts as print preview further down.
            String isPrintPreview   = (String)request.getAttribute("isPrintPreview");
            if (isPrintPreview == null) {
                isPrintPreview = request.getParameter("isPrintPreview");
            }
            Iterator paramRows=actionDataObj.getRows("ACParams");
            // Each ACParams row adds NAME=value&, where VALUE names a property whose value is read
            // from the current row; a row (swId, SOFTWAREID) with 42 in the row gives
            // "list.do?swId=42&", and the trailing '&' is kept.
            while (paramRows.hasNext()) {
                Row webMenuParamDetails=(Row)paramRows.next();
                linkBuf.append(webMenuParamDetails.get("NAME"));
                linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
            }
            // A NOLINK attribute skips all the column-specific handling, so the cell keeps what
            // the superclass rendered.
            if (tableContext.getRenderedAttributes().get("NOLINK") == null) {
                String propName=tableContext.getPropertyName();
                // When there is no property name, the column alias from the column configuration
                // is used for the name checks below.
                if(propName==null){
                    propName=(String)tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
                }
                if("Software".equals(propName) || "Software_Name".equals(propName) || "SoftwareName".equals(propName) || "SWName".equals(propName)) {
                    // if it is from aggregate report, should not set the link. If set, cannot print this rpeort.
                    if(tableContext.getRequest().getParameter("fromLALicenseSearch") == null) {
                        // With ACTUAL_VALUE present, the link goes into ACTION_LINK instead of
                        // LINK; in print preview ACTUAL_VALUE is moved into VALUE so the plain
                        // value is what gets printed.
                        if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
                            if (tableContext.getRenderedAttributes().containsKey("LINK")) {
                                tableContext.getRenderedAttributes().remove("LINK");
                            }
                            if(isPrintPreview != null && isPrintPreview.equals("true")) {
                                tableContext.getRenderedAttributes().remove("LINK");
                                tableContext.getRenderedAttributes().put("VALUE", tableContext.getRenderedAttributes().remove("ACTUAL_VALUE"));
                            } else {
                                tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
                            }
                        } else {
                            // Without ACTUAL_VALUE, the built link becomes the cell's LINK, or in
                            // print preview any LINK is removed.
                            if (isPrintPreview != null && isPrintPreview.equals("true")) {
                                tableContext.getRenderedAttributes().remove("LINK");
                            } else {
                                tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                            }
                        }
                    }
                }
                else if ("DISPLAYNAME".equals(propName)) {
                    if (bnd == null) {
                        bnd = new SDResourceBundle(tableContext.getRequest());
                    }
                    // The rendered VALUE is used as a resource key; if the lookup throws, the
                    // error is logged and the untranslated key stays as the value.
                    String licenseType = (String)tableContext.getRenderedAttributes().get("VALUE");
                    try {
                        licenseType = bnd.getString(licenseType);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, e.getMessage());
                    }
                    tableContext.getRenderedAttributes().remove("LINK");
                    tableContext.getRenderedAttributes().put("VALUE", licenseType);
                } else if("editswlicensetype".equals(propName)) {
                    // The edit anchor appears only when the user holds ModifyInventoryWS and the
                    // row has a FIRST_NAME value; the anchor carries the row's editswlicensetype
                    // value as data-licenseid.
                    String createdBy = (String)tableContext.getAssociatedPropertyValue("FIRST_NAME");
                    if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS") && createdBy != null) {
                        tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
                        tableContext.getRenderedAttributes().put("VALUE", "<a href='/' data-id='editlicensetype' data-licenseid="+tableContext.getAssociatedPropertyValue("editswlicensetype")+" class=\"editicon\"/>");
                    } else {
                        tableContext.getRenderedAttributes().put("VALUE", "&nbsp;");
                        tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
                    }
                } else if ("Hotfix".equals(propName)) {
                    // action=view follows the trailing '&' left by the parameter loop; after that
                    // the link is placed the same way as for software names, but without the
                    // fromLALicenseSearch check.
                    linkBuf.append("action=view");
                    
                    if (tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")) {
                        if (tableContext.getRenderedAttributes().containsKey("LINK")) {
                            tableContext.getRenderedAttributes().remove("LINK");
                        }

                        if (isPrintPreview != null && isPrintPreview.equals("true")) {
                            tableContext.getRenderedAttributes().remove("LINK");
                            tableContext.getRenderedAttributes().put("VALUE", tableContext.getRenderedAttributes().remove("ACTUAL_VALUE"));
                        } else {
                            tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
                        }
                    } else if (isPrintPreview != null && isPrintPreview.equals("true")) {
                        tableContext.getRenderedAttributes().remove("LINK");
                    } else {
                        tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
                    }
                }
            }
    }
    @Override
    protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception{
        // Index 8 of the column configuration row holds the action name; when it is null,
        // actionDataObj keeps whatever value it already had.
        if(columnConfigRow.get(8)!=null){
            String actionName=(String) columnConfigRow.get(8);
            actionDataObj=  MenuVariablesGenerator.getCompleteMenuItemData(actionName);
        }
    }

}
