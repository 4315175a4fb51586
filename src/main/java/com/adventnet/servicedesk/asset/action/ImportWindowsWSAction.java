/*
 * Imports one uploaded XML scan of a workstation as an asset. After the edition and license
 * checks, it parses the first uploaded file into a DOM and passes it to DiscoverNode in a map
 * carried as the TaskContext user object. The outcome goes to the view through isSuccess,
 * operation_failed, wsId and assetModule. Every path except the edition check ends at
 * WMIScanScript.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.asset.discovery.ScanDataAPIHandler;
import com.adventnet.servicedesk.asset.form.ImportWindowsWSForm;
import com.adventnet.servicedesk.asset.task.DiscoverNode;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ImportWindowsWSAction {

	private Logger logger = Logger.getLogger(ImportWindowsWSAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		
		// Any edition other than IT helpdesk gets AuthError before anything is read.
		if(!MDHSettings.getInstance().isITHelpdesk())
		{
			return (mapping.findForward("AuthError"));
		}

		// An exception from the license check is only logged, so processing goes on to the upload
		// as if a license were available.
		try {
			request.setAttribute("tabName",com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
        		boolean isLicenseCountAvailable = AssetUtil.getInstance().isLicenseCountAvailable();
           	if(!isLicenseCountAvailable) {
                	request.setAttribute("license_failed","true");
					return (mapping.findForward("WMIScanScript"));
			}
		}
		catch (Exception e) {
			String message = "Exception while fetching user defined fields.";
			logger.log(Level.SEVERE, message, e);
		}

		ImportWindowsWSForm iwsf = (ImportWindowsWSForm) form;

		// Both the submit flag and the parsed multipart attribute must be present. Only the first
		// uploaded file is used.
		if((iwsf.getCheckSubmit() != null) && (request.getAttribute("MULTIPART_FORM_REQUEST") != null)) {			
			ArrayList<UploadedFileItem> fileList =(ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			UploadedFileItem uploadedFileItem = fileList.get(0);
			// An error from the upload layer is turned into a message from its error code, and no
			// parsing is tried.
			if(uploadedFileItem.getException() != null)
			{
				String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
				request.setAttribute("isSuccess","false");
				request.setAttribute("operation_failed",str);
			}else {
				InputStream stream = null;
				try
				{
					stream = new FileInputStream(uploadedFileItem.getUploadedFile());
					Document doc = XMLUtil.getInstance().parseAndCreateDocument(stream);
					if(doc!=null)
					{
						String workstation = XMLUtil.getInstance().getWorkstationName(doc);
						DiscoverNode dno = new DiscoverNode();
						HashMap os = new HashMap();
						TaskContext tx = new TaskContext();
						// DiscoverNode reads these keys: SCAN_TYPE, XML_DOC and WORKSTATIONNAME,
						// plus SITE under an MSP license.
						os.put("SCAN_TYPE", "Standalone audit");
						os.put("XML_DOC",doc);
						os.put("WORKSTATIONNAME",workstation);
						
						if(ServiceDeskUtil.getInstance().isMSPLicense()) {
								// Site_Id is passed through unchanged and is null when the
								// parameter is absent.
								String siteId = request.getParameter("Site_Id");
								os.put("SITE",siteId);
						}
							tx.setUserObject(os);
				
							// A null asset id counts as failure. Otherwise the id and its API
							// module name go to the view.
							Long wsId = dno.discover(tx);
							if(wsId != null)
							{
									request.setAttribute("isSuccess","true");
									request.setAttribute("wsId", wsId);
									request.setAttribute("assetModule", ScanDataAPIHandler.getInstance().getAssetModuleApiPluralName(wsId));
							}
							else {
									request.setAttribute("isSuccess","false");
									request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));							
							}
				}else{
					request.setAttribute("isSuccess","false");
					request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
				}
				}
			catch(Exception e)
			{
				// Any parse or discovery exception shows the same generic import error as a null
				// result.
				request.setAttribute("isSuccess","false");
				request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.importwsdetails.error"));
				e.printStackTrace();
			}
			finally
			{
				// The stream is always closed here. A failure to close is logged at FINE only and
				// does not change the outcome.
				if(stream != null)
				{
					try {
						stream.close();
					} catch(Exception closeEx) {
						logger.log(Level.FINE, "Unable to close uploaded file stream", closeEx);
					}
				}
			}
				 // The file access is logged for every processed upload, whether it succeeded or
				 // failed, with the size of the uploaded file.
				 SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request),uploadedFileItem.getFileName(), uploadedFileItem.getUploadedFile().length(), null,ServiceDeskUtil.getInstance().getUserId(), "Scan : XML import", SDPAPIUtil.getClientIP(request), true);
			}
		}
		return (mapping.findForward("WMIScanScript"));
	}
}
