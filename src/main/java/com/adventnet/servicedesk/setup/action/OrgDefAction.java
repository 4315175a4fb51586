/*
 * Handles the admin page for viewing and editing the organization's name, description, postal
 * address, contact details and logo. Only organization admins may use it. A POST with mode=update
 * first writes the submitted form values into the organization data object, optionally replaces
 * the logo image, persists everything in one update, and records audit history. Then, on every
 * request, the stored values are read back into the form and the organization page is forwarded.
 * The SDOrgDetail configuration row is loaded separately and merged into the organization data
 * before saving, so both tables are written together.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.OrgDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.devlib.schmidt.imageinfo.ImageInfo;

/**
 * Single-entry action: execute does all the work, and getOrgDetailConfigDO supplies the
 * SDOrgDetail configuration that execute both edits and reads back.
 */
public class OrgDefAction {
	
	private static Logger logger = Logger.getLogger(OrgDefAction.class.getName());

	/**
	 * Returns null after a redirect for non-admins, AuthError for a non-POST update, and otherwise
	 * the orgPage forward with the form filled from stored data.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Returning null after sendRedirect tells the caller that the response is already
		// committed, so no forward must be resolved.
		if (!MDHSettings.getInstance().isOrganizationAdmin()) {
			response.sendRedirect("/jsp/AuthError.jsp");
			return null;
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

		OrgDefForm f = (OrgDefForm) form;
		String organizationName = f.getOrganizationName();
		String organizationDesc = f.getOrganizationDesc();
		String doorNumber = f.getDoorNumber();
		String street = f.getStreet();
		String landmark = f.getLandmark();
		String city = f.getCity();
		String postalCode = f.getPostalCode();
		String state = f.getState();
		String country = f.getCountry();
		String organizationEmail = f.getOrganizationEmail();
		String organizationPhone = f.getOrganizationPhone();
		String organizationFax = f.getOrganizationFax();
		String organizationUrl = f.getOrganizationUrl();
		String olSubmit = f.getOrganizationLogoSubmit();
		boolean imageSelect = f.getImageSelect();
		
		// Builds a one-line summary of every submitted field. It is written to the common system
		// log only after a successful save.
		StringBuffer orgBuf = new StringBuffer();
		orgBuf.append("Organizational Details ::");
		orgBuf.append("OrganizationName:" + organizationName + ",");
		orgBuf.append("Desc:" + organizationDesc + ",");
		orgBuf.append("Door No:" + doorNumber + ",");
		orgBuf.append("Street:" + street + ",");
		orgBuf.append("Landmark:" + landmark + ",");
		orgBuf.append("City:" + city + ",");
		orgBuf.append("PostalCode:" + postalCode + ",");
		orgBuf.append("State:" + state + ",");
		orgBuf.append("Country:" + country + ",");
		orgBuf.append("OrgEmai:" + organizationEmail + ",");
		orgBuf.append("OrgPhone:" + organizationPhone + ",");
		orgBuf.append("OrgFax:" + organizationFax + ",");
		orgBuf.append("OrgUrl:" + organizationUrl + ",");
		orgBuf.append("Logo:" + olSubmit + ",");
		orgBuf.append("IsImageSelect:" + imageSelect);
		
		String updateButton = f.getUpdateButton();
                
                logger.log(Level.INFO,"updateButton : {0}",updateButton);
                
		String returnPage = "orgPage";
                boolean isMDHSetup=(MDHSettings.getInstance().isMDHSetup()||  MDHSettings.getInstance().getAccessiblePortals().size()>1);

		// Set before the update branch, so the page gets a logo URL even when saving fails.
		request.setAttribute("company_logo_path", ServiceDeskUtil.getInstance().getCompanyLogo("getURL"));

		// Only mode=update changes data. Any other request skips straight to loading and showing
		// the current values.
		if ("update".equals(request.getParameter("mode"))) {
			// Updates must arrive as POST. A GET carrying mode=update is sent to the AuthError
			// forward without touching data.
			if (!"post".equalsIgnoreCase(request.getMethod())) {
				return mapping.findForward("AuthError");
			}
			DataObject updateOrgDO = null;
			boolean imageImported=true;
			try {
				DataObject dobj = ServiceDeskUtil.getInstance().getOrganizationDO();
				// The clone is a snapshot taken before any row is changed. The SDOrgDetail clone
				// is merged in, so the later field diff covers both the organization and the logo
				// display setting. Without the clones, the snapshot would share the rows that are
				// changed in place below.
				DataObject dobjOld=(DataObject)dobj.clone();
				DataObject orgDetailConfig =  getOrgDetailConfigDO();
				dobjOld.merge((DataObject) orgDetailConfig.clone());
				Row orgDetailRow = orgDetailConfig.getFirstRow("SDOrgDetail");
				// Without an SDOrganization row nothing is saved, and the user gets the "no data"
				// failure message instead.
				if (!dobj.isEmpty() && dobj.containsTable("SDOrganization")) {
					Row r_org = dobj.getFirstRow("SDOrganization");
					r_org.set("NAME", organizationName);
					r_org.set("DESCRIPTION", organizationDesc);
					dobj.updateRow(r_org);

					// For each related table, the existing first row is reused if present, or a
					// new row is created. The same containsTable check then chooses updateRow or
					// addRow, so the pair must stay consistent.
					Row r_address = null;
					if(dobj.containsTable("AaaPostalAddress")){
						r_address = dobj.getFirstRow("AaaPostalAddress");
					}
					else{
						r_address = new Row("AaaPostalAddress");
					}

					r_address.set("DOOR_NO", doorNumber);
					r_address.set("STREET", street);
					r_address.set("CITY", city);
					r_address.set("LANDMARK", landmark);
					r_address.set("POSTALCODE", postalCode);
					r_address.set("STATE", state);
					r_address.set("COUNTRY", country);
					if(dobj.containsTable("AaaPostalAddress")){
						dobj.updateRow(r_address);
					}
					else{
						dobj.addRow(r_address);
					}

					Row r_org_address = null;
					if(dobj.containsTable("SDOrgPostalAddr")){
						r_org_address = dobj.getFirstRow("SDOrgPostalAddr");
					}
					else{
						r_org_address = new Row("SDOrgPostalAddr");	
					}
					// The link row ties the organization to the address row by ID, so it is set
					// after the address row has been prepared.
					r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
					r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
					if(dobj.containsTable("SDOrgPostalAddr")){
						dobj.updateRow(r_org_address);
					}
					else{
						dobj.addRow(r_org_address);
					}

					Row r_contact = null;
					if(dobj.containsTable("AaaContactInfo")){
						r_contact = dobj.getFirstRow("AaaContactInfo");
					}
					else{
						r_contact = new Row("AaaContactInfo");
					}

					r_contact.set("EMAILID", organizationEmail);
					r_contact.set("LANDLINE", organizationPhone);
					r_contact.set("FAX", organizationFax);
					r_contact.set("WEB_URL", organizationUrl);
					if(dobj.containsTable("AaaContactInfo")){
						dobj.updateRow(r_contact);
					}
					else{
						dobj.addRow(r_contact);
					}

					Row r_org_contact = null;
					if(dobj.containsTable("SDOrgContactInfo")){
						r_org_contact = dobj.getFirstRow("SDOrgContactInfo");
					}
					else{
						r_org_contact = new Row("SDOrgContactInfo");	
					}
					// Same linking pattern as the address: ORG_ID plus the ID taken from the
					// contact row prepared just above.
					r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
					r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
					if(dobj.containsTable("SDOrgContactInfo")){
						dobj.updateRow(r_org_contact);
					}
					else{
						dobj.addRow(r_org_contact);
					}
						
					
					// A non-null logo submit value means this request carries an image. In that
					// case DISPLAYLOGOINPO is left unchanged, and only the else branch copies
					// imageSelect into it.
					if (olSubmit != null) {
						if(request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
			             	// Only the first uploaded item is used; any further files in the list
			             	// are ignored.
			             	ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
			             	UploadedFileItem uploadedFileItem = fileList.get(0);
			             	// When the upload layer recorded an error, its error code is turned
			             	// into a user message and no file is written.
			             	if(uploadedFileItem.getException() != null){
			             		imageImported=false;
			             		String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
			             		ServiceDeskUtil.addFailureMessage(request, str, false);
			             	}
			             	else{
		             		 ImageInfo imgInfo = new ImageInfo();
				             logger.log(Level.FINE," Inside Logo Submit .......... ");
				             // The destination name is always CompanyLogo.gif, whatever the actual
				             // format of the uploaded image.
				             String fileName = SDDataManager.getInstance().getRootDir() + File.separator + "custom" +File.separator+"customimages" +File.separator+ "CompanyLogo.gif";
				             InputStream stream = new FileInputStream(uploadedFileItem.getUploadedFile());
				             imgInfo.setInput(stream);
				             // The format comes from the file content, not the file name. For
				             // example, a file named logo.gif whose bytes are a PNG reports "png"
				             // and is accepted. "bmp" is rejected, and content that is not an
				             // image at all fails check() and goes to the else branch.
				             boolean imgTest = imgInfo.check();
				             if(imgTest)
				             {
				            	 String format = imgInfo.getFormatName();	
				            	 stream.close();
				            	 if(!format.equalsIgnoreCase("png")&&!format.equalsIgnoreCase("jpeg")&& !format.equalsIgnoreCase("gif"))  
				            	 {
				            		 imageImported=false;
				            		 logger.log(Level.FINE,"not an accepted image format");
				            	     ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"), false);
				            	 }
				            	 else
				            	 {
				            		 // The old logo is deleted first, so the copy writes a fresh
				            		 // file. If the copy fails, the "not moved" message is shown
				            		 // and imageImported becomes false.
				            		 new File(fileName).delete();
									try {
										FileUtils.copyFile(uploadedFileItem.getUploadedFile(), new File(fileName));
										long sizeInBytes = uploadedFileItem.getFileSize();
										long sizeOfFile = new Long(sizeInBytes);
										// Records the file write with its byte size, the request
										// path, the user, and the client IP.
										SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), "CompanyLogo.gif", sizeOfFile, fileName, ServiceDeskUtil.getInstance().getUserId(), "Admin.OrganizationalDetail", SDPAPIUtil.getClientIP(request), true);
									} catch (Exception e) {
										e.printStackTrace();
										imageImported=false;
					            		ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved"), false);
									}
				            	 }
				             }
				             else
				             {
				            	 stream.close();
				            	 imageImported=false;
				            	 logger.log(Level.FINE,"Invalid image file format");
				            	 ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.invalidimageformat"), false);
				             }
				        
			             }
						}
						// A company_logo audit entry ("" to "updated") is added whenever a logo
						// submit value was present, separately from the field diff recorded after
						// saving.
						long orgId = dobjOld.getRow("SDOrganization").getLong("ORG_ID");
						ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
						HashMap<String, Object> paramMap = new HashMap<String, Object>();
						paramMap.put("entityId", orgId);
						paramMap.put("module", "organization_detail");
						paramMap.put("operation", "edit");
						paramMap.put("isCommonData", true);
						fieldDiffArrayList.add(new FieldDiff("company_logo","","updated"));
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
					}
					else {
			              orgDetailRow.set("DISPLAYLOGOINPO", imageSelect);
			        }
					// The config row is updated inside its own data object and then merged into
					// dobj, so the single update call below persists organization, address,
					// contact, link and SDOrgDetail rows together.
					orgDetailConfig.updateRow(orgDetailRow);
					dobj.merge(orgDetailConfig);
					// The returned object reflects the persisted state and is the "after" side of
					// the audit diff.
					updateOrgDO=ResourcesUtil.getInstance().update(dobj);
					long orgId = dobjOld.getRow("SDOrganization").getLong("ORG_ID");
					HashMap<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("entityId", orgId);
					paramMap.put("module", "organization_detail");
					paramMap.put("operation", "edit");
					paramMap.put("isCommonData", true);
					// The organization_detail entity handler compares the pre-edit snapshot with
					// the saved object. Audit history is written only when at least one field
					// differs.
					Entity entity=Entity.getByName((String) paramMap.get("module"));
					DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
					List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(dobjOld,updateOrgDO);
					if (historyDiffValues != null && historyDiffValues.size() > 0) {
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues,null,paramMap);
					}
					
					// The organization data is saved even when the logo was rejected. In that case
					// the failure message added earlier replaces the success message.
					if(imageImported)
						ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.success"));
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Settings", orgBuf.toString(), "", 2, 2);
				} else {
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"), false);
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while adding the Organization : ", e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"), true);
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Settings", "Exception while adding the Organization : ", e.toString(), 1, 2);
			}	
		}
		
		// Runs after an update and on plain views alike. The form is refilled from what is stored,
		// so the page shows persisted values rather than the submitted ones.
		try {
			DataObject dobj = ServiceDeskUtil.getInstance().getOrganizationDO();
			DataObject orgDetailConfig =  getOrgDetailConfigDO();
			Row orgDetailConfigRow = orgDetailConfig.getFirstRow("SDOrgDetail");
			if (!dobj.isEmpty() && dobj.containsTable("SDOrganization")) {
				Row r_org = dobj.getFirstRow("SDOrganization");
				f.setOrganizationName((String) r_org.get("NAME"));
				f.setOrganizationDesc((String) r_org.get("DESCRIPTION"));

				if(dobj.containsTable("AaaPostalAddress")){
					Row r_address = dobj.getFirstRow("AaaPostalAddress");
					f.setDoorNumber((String) r_address.get("DOOR_NO"));
					f.setStreet((String) r_address.get("STREET"));
					f.setCity((String) r_address.get("CITY"));
					f.setLandmark((String) r_address.get("LANDMARK"));
					f.setPostalCode((String) r_address.get("POSTALCODE"));
					f.setState((String) r_address.get("STATE"));
					f.setCountry((String) r_address.get("COUNTRY"));
				}

				if(dobj.containsTable("AaaContactInfo")){
					Row r_contact = dobj.getFirstRow("AaaContactInfo");
					f.setOrganizationEmail((String) r_contact.get("EMAILID"));
					f.setOrganizationPhone((String) r_contact.get("LANDLINE"));
					f.setOrganizationFax((String) r_contact.get("FAX"));
					f.setOrganizationUrl((String) r_contact.get("WEB_URL"));
					// The logo display flag is read from the SDOrgDetail row, but it is only set
					// when contact info exists.
					f.setImageSelect((Boolean)orgDetailConfigRow.get("DISPLAYLOGOINPO"));
				}

				// isImagePresent is set only when a logo file exists on disk at the configured
				// path. The page can use it to decide whether to show the current logo.
				String fileName = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
				File file = new File(fileName);
				if (file.exists()) {
					request.setAttribute("isImagePresent", "true");
				}
			} else {
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.nodata"), false);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding the Organization : ", e);
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.organization.save.failure.defaulterror"), true);
		}
		// Set on every path that reaches the forward, whether or not an update happened.
		request.setAttribute("showWizard", "true");
		return mapping.findForward(returnPage);
	}

	private static final int BUF_LEN = 1024;
			
	// to get the organization detail configuration data object
	private DataObject getOrgDetailConfigDO() throws Exception {
		// Passing a null Criteria fetches the SDOrgDetail table without a filter. Callers use only
		// its first row, both for editing the display flag and for reading it back.
		List list = new ArrayList();
		list.add("SDOrgDetail");
		DataObject orgDetailConfigDO = DataAccessUtil.getInstance().get(list, (Criteria)null);
		return orgDetailConfigDO;
	}
}
