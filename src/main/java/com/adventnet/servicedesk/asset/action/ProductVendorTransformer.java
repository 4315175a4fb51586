/*
 * Adjusts the cells of a product vendor list after the default transformer has filled their
 * rendered attributes. The edit-icon and Products columns get a link to the vendor edit page,
 * built from the row's ProductCheckBox value, but only when the request is permitted
 * ModifyInventoryWS; otherwise the link is blanked. The warranty column merges years and months
 * into one localized text. The price column appends a currency symbol found through the vendor's
 * organization.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProductVendorTransformer extends SDDefaultTransformer {

    private static Logger logger = Logger.getLogger(ProductVendorTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
        String propName = tableContext.getPropertyName();
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // Calling the superclass first means the default VALUE is already present; the branches
        // below read or overwrite it.
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        // The edit column shows only an icon. VALUE is cleared, and the CSS class switches between
        // editicon and noediticon depending on the permission.
        if ("editProductVendor".equals(propName))
        {
            String href = "AddCompVendor.do?action=get&fromModule=vendor&mode=edit&id=" + tableContext.getAssociatedPropertyValue("ProductCheckBox");
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
                tableContext.getRenderedAttributes().put("LINK", href);
                tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
            } else {
                tableContext.getRenderedAttributes().put("LINK", "");
                tableContext.getRenderedAttributes().put("CSSCLASS", "noediticon");
            }
            tableContext.getRenderedAttributes().put("VALUE", "");
        } else if ("Products".equals(propName)) {
            String href = "AddCompVendor.do?action=get&fromModule=vendor&mode=edit&id=" + tableContext.getAssociatedPropertyValue("ProductCheckBox");
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
                tableContext.getRenderedAttributes().put("LINK", href);
            } else {
                tableContext.getRenderedAttributes().put("LINK", "");
            }
        } else if ("WARRANTYPERIODYRS".equals(propName)) {
            // Years come from the already rendered VALUE and months from the associated
            // WARRANTYPERIODMTHS property. A missing part shows as "-", so 2 years with no months
            // gives "2 <years>, - <months>", using the bundle's unit words.
            String warrantyPeriodYrs = "-";
            String warrantyPeriodMths = "-";
            if (tableContext.getRenderedAttributes().get("VALUE") != null) {
                warrantyPeriodYrs = tableContext.getRenderedAttributes().get("VALUE").toString();
            }
            if (tableContext.getAssociatedPropertyValue("WARRANTYPERIODMTHS") != null) {
                warrantyPeriodMths = tableContext.getAssociatedPropertyValue("WARRANTYPERIODMTHS").toString();
            }
            tableContext.getRenderedAttributes().put("VALUE", warrantyPeriodYrs + " " + bnd.getString("sdp.admin.productvendor.listview.warranty.years") + ", "
                    + warrantyPeriodMths + " " + bnd.getString("sdp.admin.productvendor.listview.warranty.months"));
        } else if ("COMPONENTPRICE".equals(propName)) {
            // When there is no price, the default rendering is left unchanged.
            if (tableContext.getAssociatedPropertyValue("COMPONENTPRICE") != null) {
                // The vendor NAME value is HTML-decoded before it is used to look up the
                // organization id whose currency is shown.
                Long vendorID = ServiceDeskUtil.getInstance().getOrganizationID(XSSEncoder.getInstance().decodeHTML((String) tableContext.getAssociatedPropertyValue("NAME")));
                Double compPrice = (Double) tableContext.getAssociatedPropertyValue("COMPONENTPRICE");
                String s = AssetUtil.getInstance().getNumberInDecimalFormat(compPrice).toString();
                // Under isSCPLicense the symbol is always "$". Otherwise the vendor's currency
                // symbol is HTML-encoded and placed in parentheses after the formatted number,
                // giving for example "<formatted price> ($)".
                String compPriceWithCurrencySymbol = s + " (" + (ServiceDeskUtil.isSCPLicense() ? "$" : XSSEncoder.getInstance().encodeHTML(new CurrencyUtil().getVendorCurrencySymbol(vendorID))) + ")";
                tableContext.getRenderedAttributes().put("VALUE", compPriceWithCurrencySymbol);
            }
        }

    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) {
        // Returns true for every column, so this transformer hides no column.
        String propName = (String) tableContext.getColumnConfigRow().get(3);
        String displayName = (String) tableContext.getColumnConfigRow().get(4);
        HttpServletRequest request = tableContext.getViewContext().getRequest();
        return true;
    }
}
