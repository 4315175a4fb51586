/*
 * Changes the category of one or more software entries in two steps: a request with the
 * changeSWCatg parameter loads the category list for the selection page, and a later form submit
 * applies the chosen category to every listed software id. Users lacking the ModifyInventoryWS
 * permission are sent to the auth error forward before any work.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.software.form.ChangeSWCategoryForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ChangeSWCategoryAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}

		request.setAttribute("tabName", new SDResourceBundle(request).getString("sdp.header.software"));

		ChangeSWCategoryForm formObj = (ChangeSWCategoryForm) form;

		try {
			String operation = request.getParameter("changeSWCatg");
			if (operation != null) {

				Hashtable categories = new SoftwareRepository().getSoftwareCategories();
				// Key 0 adds a select-category placeholder entry alongside the real categories.
				categories.put(0l, new SDResourceBundle(request).getString("sdp.inventory.addSWAction.selcat"));
				ServiceDeskUtil.getAsArrayList(categories, request, "swCategorys");
				return mapping.findForward("displaySWCategorys");
			} else {

				String changeSWCategory = formObj.getChangeSWCategory();
				if (changeSWCategory != null) {
					// Ids arrive as one string split on semicolons, so "12;15" becomes 12 and 15;
					// a non-numeric part makes Long.valueOf throw, which the catch below turns
					// into a failure message.
					Vector<String> tempSoftwareIds = new StringUtil().makeVector(formObj.getSoftwareIds(), ";");
					Long[] softwareIds = new Long[tempSoftwareIds.size()];
					int index = 0;
					for (String softwareId : tempSoftwareIds){
						softwareIds[index++] = Long.valueOf(softwareId);
					}
					SoftwareAPIUtil.getInstance().updateSoftwareCategory(Long.valueOf(formObj.getSwCategory()),
							softwareIds);
					request.setAttribute("operation_success", new SDResourceBundle(request)
							.getString("sdp.inventory.softwarecategory.update.success"));
					return mapping.findForward("dispMsgChangeSWCategory");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = "Exception occured while changing category for software(s)";
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		// Any failure, and a submit without changeSWCategory, ends at the asset list view.
		return mapping.findForward("assetListView");

	}

}
