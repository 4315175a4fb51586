/*
 * Formats cells of a site list view: site names become HTML-encoded links, the Edit column gets an
 * opening anchor, region names are HTML-encoded, and holiday dates use the default date format.
 * renderCell resolves the column name, lets the parent transformer render the cell, then rewrites
 * the VALUE entry of the rendered attributes for that column. The kind of link depends on the
 * user's roles and on the MDH setup. checkIfColumnRendererable hides the Edit column from users
 * without admin roles.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SiteEditTransformer extends SDDefaultTransformer {
    private static Logger logger=Logger.getLogger(SiteEditTransformer.class.getName());
    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
        HttpServletRequest request	=	tableContext.getRequest();
        // True only under an MDH setup for a user holding SDOrgAdmin; it makes both the NAME and
        // Edit links call the tab switch handler instead of using a plain href.
        boolean isESMDirectory = (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"));
        String propName = tableContext.getPropertyName();
        String sdpNonce	= SecurityUtil.getInstance().getCSPNonce(request);//No I18N
        // With no property name on the context, the column alias from the column configuration
        // becomes the key for every branch below.
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");  //No I18N
        }
        if("HOLIDAYDATE".equals(propName))//No I18N
        {
            String format;
            format = ServiceDeskUtil.getInstance().getDefaultDateFormat();
            // sdf is the date format inherited from the parent transformer
            sdf = new SimpleDateFormat(format);
        }
        // Called after the date format is swapped for HOLIDAYDATE; the branches below read and
        // overwrite the VALUE the parent leaves in the rendered attributes.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();

        Object id = tableContext.getAssociatedPropertyValue("SITEID");
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
        if ("NAME".equals(propName)) {
            String isDeletedClass = "";
            if((Boolean)tableContext.getAssociatedPropertyValue("ISDELETED")){
                isDeletedClass = "class='text-muted mr10'";
            }
            String siteName = (String) tableContext.getRenderedAttributes().get("VALUE");
            // A blank or missing name keeps whatever the parent rendered, with no link.
            if (siteName == null || siteName.trim().equals("")) {
                return;
            }
            siteName = XSSEncoder.getInstance().encodeHTML(siteName);
            // The msp flag comes from the request, or else from the view's saved state; storing it
            // back keeps it for later renders of the view whose request lacks the parameter.
            String param = tableContext.getViewContext().getRequest().getParameter("msp"); //No I18N
            if(param == null){
                param = (String) tableContext.getViewContext().getStateParameter("param");   //No I18N
            }
            if(param != null){     //No I18N
                tableContext.getViewContext().setStateParameter("param", param); ///No I18N
            }

            // Because && binds tighter than ||, plain encoded text is shown when an MSP license is
            // active and the msp flag contains "true", or when the user is neither organization
            // admin nor SDAdmin; everyone else gets a link.
            if ((ServiceDeskUtil.isMSPLicense()) && (param != null && param.contains("true")) || (!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {   //No I18N
                tableContext.getRenderedAttributes().put("VALUE", siteName);
            } else {
                if(isESMDirectory){
                    tableContext.getRenderedAttributes().put("VALUE", "<a "+isDeletedClass+" href='/' rel='noopener' nonce='"+sdpNonce+"' data-event='click' data-handler=\"mdh.mdhTabSwitch('sites',false,'/SiteDef.do?forwardfrom=ESM&mode=edit&id=" + id + "')\" >" + siteName + " </a>"); //No I18N
                }else{
                    // A non-null ASSOCIATED_SITEID, for an SDAdmin, adds a Modify Associations
                    // link after the edit link; otherwise only the edit link is written.
                    Object is_association_present = tableContext.getAssociatedPropertyValue("ASSOCIATED_SITEID");
                    String nonESMURL="<a "+isDeletedClass+" href='/SiteDef.do?mode=edit&id=" + id + "' >" + siteName + " </a>"; //No I18N
                    String modify_association_tag="";
                    if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&is_association_present!=null){
                        modify_association_tag = "<a href=\"/\" rel=\"noopener\" nonce='"+sdpNonce+"' data-event='click' data-handler=\"SiteAdmin.confirmSiteDelete(document.SiteListView, true," + id + ")\" class=\"mpaLink\" id=\"" + id + "\">Modify Associations</a>"; //No I18N
                    }
                    tableContext.getRenderedAttributes().put("VALUE",nonESMURL+modify_association_tag );
                }
            }
        }else if ("Edit".equals(propName)) { //No I18N
            // VALUE here is only the opening anchor, with the localized edit title and the row's
            // SITEID.
            String titleString = bnd.getString("sdp.change.list.edit");
            if(isESMDirectory){
                columnProperties.put("VALUE", "<a href='/' rel='noopener uitip' data-event='click' nonce='"+sdpNonce+"' data-handler=\"mdh.mdhTabSwitch('sites',false,'/SiteDef.do?forwardfrom=ESM&mode=edit&id=" + id + "')\" title="+titleString+">"); //No I18N
            }else {
                columnProperties.put("VALUE", "<a href='/SiteDef.do?mode=edit&id=" + id + "' rel='noopener noreferrer uitip' title='"+titleString+"'>"); //No I18N
            }
        }else if("REGIONNAME".equals(propName)){//No I18N
            String regionName = (String) tableContext.getRenderedAttributes().get("VALUE");
            // Empty, blank or "-" region names stay as the parent rendered them; any other value
            // is HTML-encoded before display.
            if (regionName == null || regionName.trim().equals("") || regionName.trim().equals("-")) {
                return;
            }
            tableContext.getRenderedAttributes().put("VALUE", XSSEncoder.getInstance().encodeHTML(regionName));//No I18N 
        }
    }
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        // Uses the same role test as the NAME branch: a user who is neither organization admin nor
        // SDAdmin gets false for the Edit column, and every other column stays renderable.
        String propName=(String)tableContext.getColumnConfigRow().get("COLUMNALIAS");  //No I18N
        if((!MDHSettings.getInstance().isOrganizationAdmin() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && "Edit".equals(propName)){ //No I18N
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
