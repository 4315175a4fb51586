/*
 * Shows the details of one software license for the Software tab. execute rejects users lacking
 * the ViewInventoryWS role, loads the license information for the resourceId parameter through
 * SoftwareUtil, and, when that information names a software installation, looks up the name of the
 * workstation that installation belongs to. Results go into request attributes, and any error is
 * logged and added as a failure message while the same details forward is still returned.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewSWLicenseAction {

	private static Logger logger = Logger.getLogger(ViewSWLicenseAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException , Exception {
        // The role check runs before any request data is read, so unauthorised users get AuthError
        // without a lookup.
        if (! ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                    return mapping.findForward("AuthError");
                }
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.software"));
		String resourceId = request.getParameter("resourceId");
		// The id is copied to the request as given, even when null.
		request.setAttribute("resourceId", resourceId);
		try {
				// A null or non-numeric resourceId makes Long.valueOf throw NumberFormatException,
				// which the catch below handles.
				Hashtable licenseInfo = SoftwareUtil.getInstance().getLicenseInformation(Long.valueOf(resourceId),false);
				request.setAttribute("licenseInfo",licenseInfo);
                                // The workstation lookup runs only when the license is tied to a
                                // software installation.
                                if(licenseInfo.get("softwareInfoId") != null){
                                    SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
                                    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
                                    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME"));
                                    String[] wsId = new String[]{"WORKSTATIONID"};
                                    Join join = new Join("SoftwareInfo","SystemInfo",wsId,wsId,Join.LEFT_JOIN);
                                    sql.addJoin(join);
                                    Criteria cri = new Criteria(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"),licenseInfo.get("softwareInfoId"),QueryConstants.EQUAL);
                                    sql.setCriteria(cri);
                                    DataObject dObj = DataAccessUtil.getInstance().get(sql);
                                    // Because the join is a left join the SystemInfo table can be
                                    // missing; wsName is then left unset.
                                    if(dObj.containsTable("SystemInfo")){
                                        request.setAttribute("wsName",dObj.getFirstRow("SystemInfo").get("WORKSTATIONNAME"));
                                    }
                                }
		}
		catch (Exception e) {
			// Any failure in the lookups is logged at SEVERE and shown as a failure message, and
			// the page still forwards to the details view.
			String message = "Problem while displaying Software License details";
			logger.log(Level.SEVERE, message ,e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}


		return mapping.findForward("displayLicenseDetails");

	}


	}
