/*
 * Handles a software-list form submission, but only in help-desk mode; otherwise it returns the
 * AuthError forward. One branch is chosen by which form button value is non-null. Add forwards to
 * the add form. Delete checks the delete role, then handleDelete removes the checked software IDs
 * inside a user transaction and posts a message. List-workstations passes the checked IDs on as
 * the swcriteria request attribute. Each chosen button value is cleared on the form before its
 * branch acts, and every path that does not return early ends at the software list view.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.form.SWListViewForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

 /**
 * Class called when the list of software is seen
 * Methods defined here are called for adding a new software, deleting a software,
 * list software matching the prevailing criteria
 *
 */

public class SWListViewAction {

	private static Logger logger = Logger.getLogger(SWListViewAction.class.getName());
	
	/**
	 * Method executes the requested action - Delete/Add or show the list of software.
	 */
	public ActionForward execute ( ActionMapping mapping , ActionForm form , 
       HttpServletRequest request , HttpServletResponse response )throws IOException, ServletException, Exception {
		if(MDHSettings.getInstance().isITHelpdesk()){
			request.setAttribute("tabName" , (ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.header.software"));
			SWListViewForm userForm = ( SWListViewForm ) form;
			String attribute = "software";
			// The branches are tested in order, so if several button values are set, add wins over
			// delete and delete wins over list.
			if(userForm.getAdd() != null) {
				logger.log(Level.INFO,"Add of software is invoked.");
				userForm.setAdd(null);
				return mapping.findForward("show_sw_add_form");
			}
			else if(userForm.getDelete() != null) { 
				// Only the delete branch is role-checked here; add and list go ahead without a
				// role check.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")) {
					return mapping.findForward("AuthError");
				}
				logger.log(Level.INFO,"Delete of software is invoked.");
				userForm.setDelete(null);
				// After handleDelete returns, control falls through to the software list forward,
				// which then carries the success or failure message it posted.
				handleDelete( userForm, request); 
			}
			else if(userForm.getListws() != null/*List Workstation*/) {
				logger.log(Level.INFO,"To show WS matching the SW selected.");
				userForm.setListws(null);
				Long[] selectedList = userForm.getCheckbox();
				try
				{
					request.setAttribute( "swcriteria" , selectedList );
					return mapping.findForward("showListviewWS");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			// The forward name is built from attribute, giving "showListsoftware".
			return mapping.findForward("showList"+attribute);
		}
		return mapping.findForward("AuthError");
	}

	
	/**
	 * With a null or empty selection nothing is deleted and no message is posted. Each exception
	 * path rolls back, reports the failure and returns, so the success message is posted only
	 * after a commit.
	 */
	private void handleDelete(SWListViewForm userForm, HttpServletRequest request) throws Exception {

		Long[] selectedSoftwareIds = userForm.getCheckbox();
		if((selectedSoftwareIds != null) && (selectedSoftwareIds.length > 0) )
		{
			ArrayList list = new ArrayList(selectedSoftwareIds.length);
			for(Long swId : selectedSoftwareIds)
			{
				list.add(swId);
			}
			try {
				Criteria c = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREID"),list.toArray(),QueryConstants.IN);
				DataAccessUtil.getInstance().get("SoftwareInfo",c);
				// The transaction begins before deleteSoftwares and commits after it, so the
				// deletions of all selected software commit or roll back together.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				new SoftwareUtil().deleteSoftwares(list);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			catch(DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
				logger.log(Level.SEVERE, "Exception occurred.", dae);
				// Messages are keyed by error-code names, such as ER_ROW_IS_REFERENCED for
				// software still referenced by workstations, plus a Default_Message entry.
				// AssetUtil.handleException is given these with the exception's error code.
				Hashtable ht = new Hashtable();
				ht.put("ER_ROW_IS_REFERENCED", "Some of the software is been referred by workstations.  Hence cannot delete software further.");
				ht.put("Default_Message", "Database exception while deleting software.");
				AssetUtil.handleException(dae.getErrorCode(), request, ht);
				return;
			}
			catch(Exception e) {
				// Any non-database failure also rolls back, and it reports the localized
				// delete-error text.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, delete SW Action.");
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.deleteExceptionMsg");
				logger.log(Level.SEVERE,message,e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
				return;
			}
			String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.softwareAction.deletedMsg");
			ServiceDeskUtil.addSuccessMessage(request, msg);
		}
	}
}
