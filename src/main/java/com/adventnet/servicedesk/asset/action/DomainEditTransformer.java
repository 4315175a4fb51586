/*
 * Renders cells of a domain list and sets each cell's LINK to an edit page for that row's
 * DOMAINID. In MSP or SCP setups, a list opened from an account tab links back with the account
 * id. An SCP setup that meets the ESM directory conditions links to the ESM windows-domain-scan
 * editor. Every other case gets the plain EditDomain link.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.HashMap;
import java.util.logging.Logger;

public class DomainEditTransformer extends SDDefaultTransformer {

    private static final Logger LOGGER = Logger.getLogger(DomainEditTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        String propName = tableContext.getPropertyName();
        if (propName == null) {
            propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        // The default rendering runs first so the rendered-attribute map exists before LINK is
        // added to it.
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        Object id = tableContext.getAssociatedPropertyValue("DOMAINID");
        ServiceDeskUtil.getInstance();
        if (ServiceDeskUtil.isMSPOrSCP()) {
            String fromAccTab = tableContext.getViewContext().getRequest().getParameter("fromAccTab");
            // All four conditions must hold: SCP licence, the global windows-domain-scan flag, an
            // MDH setup, and the SDOrgAdmin role for the current user.
            boolean isESMDirectory = ServiceDeskUtil.isSCPLicense() && FeatureConfigurator.IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS && MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
            // fromAccTab is taken from the request, falling back to the view state, and then saved
            // to state, so later paging of the same view keeps the account-tab link form.
            if (fromAccTab == null) {
                fromAccTab = (String) tableContext.getViewContext().getStateParameter("fromAccTab");
            }
            if (fromAccTab != null) {
                tableContext.getViewContext().setStateParameter("fromAccTab", fromAccTab);
            }
            // The account-tab link takes precedence over the ESM link when both conditions hold.
            if (fromAccTab != null && fromAccTab.equals("true")) {
                String accId = tableContext.getViewContext().getRequest().getParameter("persistentAccountId");
                columnProperties.put("LINK", "/EditDomain.do?mode=edit&id=" + id + "&fromAccTab=true&divToShow=detView&persistentAccountId=" + accId);
            } else if(isESMDirectory){
                columnProperties.put("LINK", "/ESM.do?type=windowsdomainscan&mode=edit&id=" + id);
            } else {
                columnProperties.put("LINK", "/EditDomain.do?mode=edit&id=" + id);
            }
        } else {
                columnProperties.put("LINK", "/EditDomain.do?mode=edit&id=" + id);
        }
    }
}
