/*
 * Lets a user with the ModifyInventoryWS permission reassign the manufacturer of several software
 * entries. With the changeSWManu parameter it only puts the SoftwareManufacturer rows on the
 * request for the selection page; otherwise a form carrying changeSWManufacturer triggers the
 * update for the ids in the form and forwards to a success message.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.software.form.ChangeSWManufacturerForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ChangeSWManufacturerAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}

		request.setAttribute("tabName", new SDResourceBundle(request).getString("sdp.header.software"));

		ChangeSWManufacturerForm formObj = (ChangeSWManufacturerForm) form;

		try {
			String operation = request.getParameter("changeSWManu");
			if (operation != null) {

				DataObject softwareManufacturers = new SoftwareRepository().getSoftwareManufacturerList();
				// The page receives the table rows themselves rather than a converted list.
				request.setAttribute("softwareManufacturers", softwareManufacturers.getRows("SoftwareManufacturer"));
				return mapping.findForward("displaySWManufacturers");
			} else {
				String changeSWManufacturer = formObj.getChangeSWManufacturer();
				if (changeSWManufacturer != null) {
					// Semicolon-separated ids such as "3;8;21" become a Long array in the same
					// order; a non-numeric part throws and is reported through the catch block.
					Vector<String> tempSoftwareIds = new StringUtil().makeVector(formObj.getSoftwareIdss(), ";");
					Long[] softwareIds = new Long[tempSoftwareIds.size()];
					int index = 0;
					for (String softwareId : tempSoftwareIds){
						softwareIds[index++] = Long.valueOf(softwareId);
					}
					// The manufacturer value is passed exactly as the form returns it, without
					// conversion.
					SoftwareAPIUtil.getInstance().updateSoftwareManufacturer(formObj.getSwManufacturer(), softwareIds);
					request.setAttribute("operation_success", new SDResourceBundle(request).getString(
							"sdp.inventory.softwareManufacturer.update.success"));
					return mapping.findForward("dispMsgChangeSWManufacturer");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = "Exception occured while changing category for software(s)";
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		// Errors and submits without changeSWManufacturer fall back to the asset list view.
		return mapping.findForward("assetListView");
	}
}
