/*
 * Renders the checkbox column of a software list. The header becomes a select-all checkbox with id
 * selectAllBox, and each cell becomes a checkbox named swcheckbox whose value is the row's key.
 * initCellRendering must run before renderCell, because it stores in colIndex the property index
 * of the COLUMNALIAS taken from the ServiceDeskTableView configuration row, and getPKValue reads
 * that index for each row.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SWCheckBoxTransformer extends SDDefaultTransformer {

    /**
     * Set by initCellRendering and read by getPKValue for every cell; it stays null until
     * initCellRendering has run.
     */
    protected Object colIndex;
    private static Logger logger = Logger.getLogger(SWCheckBoxTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext context) {
        try {
            HttpServletRequest request = context.getViewContext().getRequest();
            String dispName = context.getDisplayName();
            // A missing bundle key is only logged, which leaves the raw display name in place.
            try {
                ((DefaultTransformerContext) context).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error !!!. Table header value not found for key - {0}", new Object[]{dispName});
            }
            // The display name is written to VALUE and then immediately replaced by the checkbox
            // markup, so the header shows only the checkbox.
            context.getRenderedAttributes().put("VALUE", context.getDisplayName());
            Map headerProperties = context.getRenderedAttributes();
            headerProperties.put("VALUE", "<input type='checkbox' name='checkbox25' id='selectAllBox'>");
        } catch (Exception ex) {
            logger.log(Level.INFO, " Exception occurs while rendering headers of listview : {0}", ex.getMessage());
        }

    }

    @Override
    public void renderCell(TransformerContext context) throws Exception {
        Map columnProperties = context.getRenderedAttributes();
        // The key is read through colIndex, so a row key of 42 yields a checkbox with value '42'.
        columnProperties.put("VALUE", "<input type='checkbox' name='swcheckbox' " + "value='" + (getPKValue(context)) + "'>");
    }

    @Override
    public void initCellRendering(TransformerContext context) throws Exception {
        Row r = context.getViewContext().getModel().getViewConfiguration().getRow("ServiceDeskTableView");
        String alias = (String) r.get("COLUMNALIAS");
        colIndex = context.getPropertyIndex(alias);
    }

    public Object getPKValue(TransformerContext context) {
        return context.getAssociatedIndexedValue(colIndex);
    }
}
