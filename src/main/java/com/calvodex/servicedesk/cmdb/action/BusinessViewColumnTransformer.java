/*
 * Renders three business view list columns as HTML. renderCell first lets the default transformer
 * fill the rendered attributes, then overwrites them for the current column. The view name becomes
 * a link that opens the relationship map for the view and its base CI, with a tooltip. The Edit
 * column becomes an edit button that works only for the view's creator. The visibility column
 * becomes a localized label.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

public class BusinessViewColumnTransformer extends SDDefaultTransformer {
	private static Logger logger = Logger.getLogger(BusinessViewColumnTransformer.class.getName());
	/**
	 * Built from the request of the first cell this instance renders, then reused for every later
	 * cell.
	 */
	SDResourceBundle bnd = null;

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// Fetched for every cell but used only in the Edit button markup, where it is written as
		// the nonce attribute of the element that carries the click handler.
		String sdpNonce =
		    com.calvodex.servicedesk.security.SecurityUtil.getInstance()
		        .getCSPNonce(SecurityUtil.getCurrentRequest());

		if (bnd == null) {
			bnd = new SDResourceBundle(tableContext.getViewContext().getRequest());
		}

		String propName = tableContext.getPropertyName();
		// Falls back to the column alias from the column configuration when the context gives no
		// property name.
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue(
					"ACColumnConfiguration", "COLUMNALIAS");
		}

		// Runs first so the default rendered attributes exist; the TRIMMED_VALUE check below reads
		// them, and the branches replace VALUE or TRIMMED_VALUE afterwards.
		super.renderCell(tableContext);
		if (propName.equals("viewName")) {
			Long viewId = (Long) tableContext.getAssociatedPropertyValue("Edit");
			Long ciId = (Long) tableContext.getAssociatedPropertyValue("baseCIID");
			String viewName = (String) tableContext.getAssociatedPropertyValue("viewName");
			String description = (String) tableContext.getAssociatedPropertyValue("description");
			// A null or empty description is shown as "-" in the tooltip.
			if (description == null || "".equals(description)) {
				description = "-";
			}
			String tooltip = "";
			// When the default rendering trimmed the name, the link shows the trimmed text and the
			// tooltip carries the full name plus description; otherwise the full name is visible,
			// so the tooltip holds only the description.
			if (tableContext.getRenderedAttributes().containsKey("TRIMMED_VALUE")) {
				tooltip = "<b> " + bnd.getString("sdp.common.name") + "</b> : "
						+ IAMEncoder.encodeHTMLAttribute(IAMEncoder.encodeHTML(viewName)) + " <br/><b> "
						+ bnd.getString("common.description") + "</b> : "
						+ IAMEncoder.encodeHTMLAttribute(IAMEncoder.encodeHTML(description));
				viewName = (String) tableContext.getRenderedAttributes().get("TRIMMED_VALUE");
				if (viewName != null) {
					viewName = IAMEncoder.encodeHTMLAttribute(viewName);
				}
				// Only TRIMMED_VALUE is replaced here, so the untrimmed VALUE from the default
				// rendering stays as it was.
				tableContext.getRenderedAttributes().put(
						"TRIMMED_VALUE",
						"<a href='RelationshipMapD3.do?operation=showRelD3&viewId=" + viewId
								+ "&ciId="
								+ ciId
								+ "' target=_blank rel='uitip' rel='noopener noreferrer' mode_html='true'  title='"
								+ tooltip + "'>" + viewName + "</a>");

			}
			else {

				tooltip = "<b> " + bnd.getString("common.description") + "</b> : "
						+ IAMEncoder.encodeHTMLAttribute(IAMEncoder.encodeHTML(description));
				// the raw stored name is placed into HTML markup
				if (viewName != null) {
					viewName = IAMEncoder.encodeHTMLAttribute(viewName);
				}
				// In the untrimmed case the link replaces VALUE itself.
				tableContext.getRenderedAttributes()
						.put(
								"VALUE",
								"<a href='RelationshipMapD3.do?operation=showRelD3&viewId="
										+ viewId
										+ "&ciId="
										+ ciId
										+ "' target=_blank rel='uitip' rel='noopener noreferrer' mode_html='true'  title='"
										+ tooltip + "'>" + viewName + "</a>");
			}
		}
		else if (propName.equals("Edit")) {
			Long userId = (Long) tableContext.getAssociatedPropertyValue("createdUser");

			// equals is called on the current user's id, so a null createdUser gives the disabled
			// button.
			if (ServiceDeskUtil.getInstance().getUserId().equals(userId)) {
				Long viewId = (Long) tableContext.getAssociatedPropertyValue("Edit");

				// Clicking the button opens the edit page for this view id in a modal dialog
				// through showURLInDialog.
				tableContext
						.getRenderedAttributes()
						.put(
								"VALUE",
								"<span rel='uitip' class='btn btn-xs cspr edit-modern1 icon-md' title='"
										+ bnd.getString("sdp.requests.viewrequest.draftsByOtherPre")
										+ "' nonce="
										+ sdpNonce
										+ " data-event='click' data-handler=\"javascript:showURLInDialog('/BusinessView.do?operation=edit&viewId="
										+ viewId
										+ "', 'title="
										+ bnd.getString("sdp.requests.viewrequest.draftsByOtherPre")
										+ " "
										+ bnd.getString("sdp.common.view")
										+ ", modal=yes,closeOnEscKey=no,methdod=GET,width=560,position=absmiddle');\"></span>");

			}
			else {
				tableContext
						.getRenderedAttributes()
						.put(
								"VALUE",
								"<span rel='uitip' class='btn btn-xs cspr edit-modern1 icon-md' disabled='disabled' title='"
										+ bnd.getString("sdp.requests.viewrequest.draftsByOtherPre")
										+ "' disabled></span>");

			}

		}
		else if (propName.equals("visibility")) {
			String visibility = (String) tableContext.getAssociatedPropertyValue("visibility");
			// Public views get one of two labels depending on isEditable; any other value is shown
			// as private.
			if (visibility.equals("public")) {
				Boolean isEditable = (Boolean) tableContext
						.getAssociatedPropertyValue("isEditable");
				visibility = ((isEditable)) ? bnd.getString("sdp.dashboard.common.public")
						:

						bnd.getString("ae.cmdb.businessview.publicnoteditable");

				tableContext.getRenderedAttributes().put("VALUE", visibility);
			}
			else {
				tableContext.getRenderedAttributes().put("VALUE",
						bnd.getString("sdp.dashboard.common.private"));
			}
		}
	}
}
