/*
 * Shows the localized "unlimited" text in VM CPU and memory reservation and limit cells whose
 * stored value is -1; all other cells and values keep the default rendering.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import javax.servlet.http.HttpServletRequest;

public class VMTransformer extends SDDefaultTransformer {

	@Override
	public void renderCell(TransformerContext transCtx) throws Exception {
		super.renderCell(transCtx);
		String propName=transCtx.getPropertyName();
		if("CPURESERVATION".equals(propName) || "CPULIMIT".equals(propName) || "MEMORYRESERVATION".equals(propName) || "MEMORYLIMIT".equals(propName)) {
			// The cast requires these properties to hold a Long; a null value leaves the cell
			// unchanged.
			Long value = (Long)transCtx.getAssociatedPropertyValue(propName);
			if(value != null && value.longValue() == -1) {
				HttpServletRequest request = transCtx.getRequest();
				transCtx.getRenderedAttributes().put("VALUE", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.register.umlimited"));
			}
		}
	}
}
