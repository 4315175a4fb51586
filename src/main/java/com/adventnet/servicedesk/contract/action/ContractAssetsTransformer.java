/*
 * Renders cells for the contract asset list. After the parent transformer fills the rendered
 * attributes, the IsInContract column's VALUE becomes "Yes" when the row's IsInContract value
 * holds a contract ID and "No" when it is null; other columns keep the parent's output.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractAssetsTransformer extends  SDDefaultTransformer 
{
    private static Logger logger = Logger.getLogger(ContractAssetsTransformer.class.getName());
	@Override
    public  void renderCell(TransformerContext tableContext) throws Exception
    {
        // Logged at INFO for every cell rendered, not once per table.
        logger.log(Level.INFO, "Rendering columns for assets in ContractAssetsTransformer.");
            String propName=tableContext.getPropertyName();
            if(propName == null){
                    DataObject colDO = tableContext.getColumnConfiguration();
                    propName = (String) colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
            }
            super.renderCell(tableContext);
    
            if(propName.equals("IsInContract"))
            {
            	// The value is cast to Long, so the query has to select a numeric ID under the
            	// IsInContract alias.
            	Long contractID = (Long)tableContext.getAssociatedPropertyValue("IsInContract");
                 if(contractID!= null) {
                	 tableContext.getRenderedAttributes().put("VALUE", "Yes");
                  }
                  else {
            		  tableContext.getRenderedAttributes().put("VALUE", "No");
            	  }
            }
    }

}
