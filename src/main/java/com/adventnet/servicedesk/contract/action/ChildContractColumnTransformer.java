/*
 * Renders cells of a list view: it resolves each column's property name, lets the parent
 * transformer fill the rendered attributes, and then, for the STATUSNAME column only, swaps the
 * stored status text in VALUE for a label from the resource bundle.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

public class ChildContractColumnTransformer extends SDDefaultTransformer{
	@Override
        public  void renderCell(TransformerContext tableContext) throws Exception
        {
                // A column can have no property name; the COLUMNALIAS of the first
                // ACColumnConfiguration row is then used instead.
                String propName=tableContext.getPropertyName();
                if(propName == null){
                        DataObject colDO = tableContext.getColumnConfiguration();
                        propName = (String) colDO.getFirstValue("ACColumnConfiguration","COLUMNALIAS");
                }
                // The parent runs first so that VALUE is already filled when it is read below;
                // status texts other than the three listed keep the parent's value.
                super.renderCell(tableContext);
                if (propName.equals("STATUSNAME")){
			// Replace the stored status text with its localized label
			String statusValue = (String)tableContext.getRenderedAttributes().get("VALUE");
			// The bundle uses the JVM's default locale, not the locale of the request being
			// rendered.
			SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
			if(statusValue.equals("Active"))
				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.active"));
			else if(statusValue.equals("Expired"))
				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.expired"));
			else if(statusValue.equals("Yet to be Active"))
				tableContext.getRenderedAttributes().put("VALUE", bnd.getString("sdp.contract.listViewI.yet.to.active"));
		}
	}
}
