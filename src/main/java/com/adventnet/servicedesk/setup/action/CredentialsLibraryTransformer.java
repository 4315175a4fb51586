/*
 * Customizes cell rendering for the credentials list. After the default rendering, it replaces the
 * displayed value of two columns with links that carry the credential id taken from the
 * "editCredential" property.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.security.XSSEncoder;

public class CredentialsLibraryTransformer extends SDDefaultTransformer {

	public CredentialsLibraryTransformer() {
		super();
	}

	public void renderCell(TransformerContext tableContext) throws Exception {
		// Default rendering runs first, so every other column, and every attribute not overwritten
		// below, keeps its standard output. A null property name stops after that step.
		super.renderCell(tableContext);
		String propName = tableContext.getPropertyName();
		if (propName != null) {
			if ("editCredential".equals(propName)) {
				tableContext.getRenderedAttributes()
						.put("VALUE",
								"<a href=\"/\" data-id=\"editcredential\" data-credentialid="
										+ tableContext.getAssociatedPropertyValue("editCredential") + ">");
				tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
			} else if ("Name".equals(propName)) {
				// The name is HTML-encoded before it is inserted, and String.valueOf turns a null
				// name into the text "null".
				String value = "<a href=\"/\" data-id=\"credentialname\" data-credentialid="
						+ tableContext.getAssociatedPropertyValue("editCredential") + ">"
						+ XSSEncoder.getInstance().encodeHTML(String.valueOf(tableContext.getAssociatedPropertyValue("Name"))) + "</a>";
				Long ctId = (Long) tableContext.getAssociatedPropertyValue("Credentialid");
				tableContext.getRenderedAttributes().put("VALUE", value);
			}
		}

	}
}
