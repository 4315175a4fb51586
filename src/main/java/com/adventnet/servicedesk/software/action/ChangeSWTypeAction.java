/*
 * Changes the type of selected software and prepares the form that offers the change. A submit
 * with save set updates the type and forwards on success; if the update throws, the error is
 * recorded and the form is rebuilt as on a first visit. Rebuilding loads the software name, the
 * list of all types with the current one marked, and a purchased license count.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.software.form.ChangeSWTypeForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ChangeSWTypeAction  {
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                            HttpServletRequest req, HttpServletResponse res) throws IOException,
        ServletException, Exception {
    	if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}
    	final SDResourceBundle i18n = new SDResourceBundle(req);
    	req.setAttribute("tabName", i18n.getString("sdp.header.software"));
		final ChangeSWTypeForm formObject = (ChangeSWTypeForm) form;
	
	// Returning from inside the try means a failed save falls through to the rebuild below, so the
	// page shows the error together with fresh data.
	if(formObject.getSave() != null)
	{
		try {
			SoftwareAPIUtil.getInstance().updateSoftwareType(formObject.getSwType(), formObject.getSwId());
			ServiceDeskUtil.addSuccessMessage(req, i18n.getString("sdp.inventory.changeSWAction.swMovedMsg"));
			return mapping.findForward("sw_type_change");
			
		} catch (final Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.addFailureMessage(req, e.getMessage(), false);
		}
		
	}
	try {
		Long[] softwareIds = formObject.getSwId();
		// Without selected ids the page renders with no software data.
		if (softwareIds != null) {
			constructDataForView(softwareIds, formObject, req);
		}
	} catch (final Exception e) {
		e.printStackTrace();
		final String errorMessage = i18n.getString("sdp.inventory.changeSWAction.problemListing");
		ServiceDeskUtil.addFailureMessage(req, errorMessage, false);
	}

	return mapping.findForward("sw_type_change");
    }
    
    /**
     * Fills form fields and request attributes from the first SoftwareList row for the given ids;
     * softwareIds must hold at least one id, since the license count reads softwareIds[0].
     */
    private void constructDataForView(final Long[] softwareIds, final ChangeSWTypeForm formObject,
			final HttpServletRequest request) throws Exception {
		final DataObject dObject = new SoftwareRepository().getSoftwareDetails(softwareIds);
		String softwareName = null;
		Long softwareTypeId = null;
		// For an empty result the name stays null.
		if (!dObject.isEmpty()) {
			final Row row = dObject.getFirstRow("SoftwareList");
			softwareName = (String) row.get("SOFTWARENAME");
			softwareTypeId = (Long) row.get("SOFTWARETYPEID");
		}
		formObject.setSwId(softwareIds);
		formObject.setSwName(softwareName);
		request.setAttribute("softwareName", softwareName);

		final Map<String, Long> softwareTypes = new SoftwareRepository().getSoftwareTypes();
		final ArrayList list = new ArrayList();
		// Each type becomes a CommonListForm carrying its id as a string and its name, in the
		// map's iteration order.
		final Iterator iterator = softwareTypes.keySet().iterator();
		while (iterator.hasNext()) {
			final String typeName = (String) iterator.next();
			final Long typeID = softwareTypes.get(typeName);
			final CommonListForm listForm = new CommonListForm();
			listForm.setId(typeID.toString());
			listForm.setName(typeName);
			// Ids are compared by intValue rather than by equals on the Long objects, so type 4
			// matches a software of type 4 and becomes the preselected option.
			if (typeID.intValue() == softwareTypeId.intValue()) {
				formObject.setSwType(typeID);
				request.setAttribute("selectedSWTypeId", typeID);
			}
			list.add(listForm);
		}
		request.setAttribute("softwareTypeList", list);
		// The count is the size of the license collection for the first id only.
		request.setAttribute("purchasedLicenseCount", (new SoftwareLicenseRepository().getSoftwareLicenses(softwareIds[0])).size());
	}
}
