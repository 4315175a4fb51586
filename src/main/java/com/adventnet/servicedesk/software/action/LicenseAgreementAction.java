/*
 * Handles the license agreement screens and their asynchronous requests: execute reads the form's
 * operation and checks the matching permission. It then either fills request attributes and
 * returns a named forward, or writes a plain-text or XML body straight to the response and returns
 * null. Helper methods turn comma-separated or repeated id parameters into Long arrays, check
 * site-restricted access for each license, and pass the form to the agreement or license factory.
 * The dispatch runs only when the help-desk setting is on; otherwise every request forwards to
 * AuthError. Any exception inside the dispatch is logged and shown as a failure message, and the
 * current forward value is still used.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.LicenseAgreementFactory;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.LicenseAgreementForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseAgreementAction {
	private Logger logger = Logger.getLogger(LicenseAgreementAction.class.getName());
	
	/**
	 * Separator for the licenseIds and addedlicenses parameters, e.g. "12,15" splits into the two
	 * ids 12 and 15.
	 */
	private String commaString = ",";
		
	/**
	 * Returns null whenever the response has already been written (addtoagreement success,
	 * deleteLA, createlicenses and the sendError paths), so no view should be rendered then.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		if (MDHSettings.getInstance().isITHelpdesk()){
                // Default forward, and also the one used if an exception is thrown before a branch
                // assigns another value.
                String forward = "newagreement";
		try{
			req.setAttribute("tabName", new SDResourceBundle(req).getString("sdp.header.software"));
		LicenseAgreementForm formObj = (LicenseAgreementForm) form;
		SDAuthorizationUtil sdautil = ServiceDeskUtil.getSDAuthorizationUtil();
		String operation = formObj.getOperation();
		
		req.setAttribute("operation",operation);		//No i18n
		
		// Create and edit share one page builder, but each needs its own permission; a request
		// failing that check matches no later branch and ends at AuthError.
		if(("newagreement".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS")) || (("editagreement".equals(operation)) && sdautil.isUserPermitted(req, "ModifyInventoryWS")))	//No i18n
		{
			req.setAttribute("leftPanelView", "New Agreement");
			formObj = constructViewForAgreementPage(req, formObj);
			forward = operation;
		}
		else if("refreshlicenselist".equals(operation))   //No i18n
                {
		    // The two attributes are set only when at least one license without an agreement
		    // exists for the manufacturer, so the view must treat their absence as an empty list.
		    List licenses = new LicenseAgreementRepository().getLicensesWithoutAgreement(formObj.getSoftwareManufacturer());
		    if(licenses != null && licenses.size() > 0) 
		    {
		      req.setAttribute("existinglicenses",licenses);     //No i18n
		      req.setAttribute("licensesWOAgreement",Boolean.TRUE);     //No i18n
		    }
                    forward = operation;
                }
		else if("addtoagreement".equals(operation)) {       //No i18n
		  Long agreementId = formObj.getAgreementId();
		  Long[] licenseIds = formObj.getLicenseIds();
		  // Any disposed license among the ids bound on the form rejects the whole request;
		  // addLicenseToAgreements later replaces these ids with ones parsed from the raw
		  // licenseIds parameter.
		  if((licenseIds != null)&&(licenseIds.length!=0)&&(SoftwareUtil.getInstance().isLicenseDisposed(licenseIds)))
		  {
			return mapping.findForward("AuthError");
		  }
		  ActionForward licenseadditionResult= addLicenseToAgreements(mapping, req, formObj);
                  // A null result means every id passed the site check, and the agreement id is
                  // echoed as plain text for the calling script.
                  if(licenseadditionResult == null )
                  {
		  res.setContentType("text/plain");                     //No i18n
		  res.setCharacterEncoding("UTF-8");                    //No i18n
		  PrintWriter out = res.getWriter();
		  out.print(agreementId);
		  out.close();
                  return null;
                  }else{
		  return licenseadditionResult;
		  }
		} else if("deleteLA".equals(operation)) {      //No i18n
			// The factory's status message is written as the XML body; with no agreementId
			// parameter the message is null and print writes the text "null".
			String statusMessage = deleteLicenseAgreements(req, formObj);
			res.setContentType("text/xml");                     //No i18n
			res.setCharacterEncoding("UTF-8");                  //No i18n
			
			PrintWriter out = res.getWriter();
			out.print(statusMessage);
			out.close();
			return null;
		}
		else if("createlicenses".equals(operation))     //No i18n
				{
					// createBulkLicenses returns null when no grid row produced a license;
					// otherwise the created rows are serialized under a "data" root element.
					DataObject dObject = createBulkLicenses(formObj, req);					
					
					res.setContentType("text/xml");                     //No i18n
					res.setCharacterEncoding("UTF-8");                  //No i18n
					
					Do2XmlConverter.transform(dObject, res.getOutputStream(), "data", true);      //No i18n
					return null;
				}
		else if("showLicenseSearchWindow".equals(operation))      //No i18n
		{
                        req.setAttribute("swManufacturer",req.getParameter("swManufacturer"));    //No i18n
                        forward = operation;
		}
		else if("fetchsoftwarelicenses".equals(operation))    //No i18n
		{
				fetchSoftwareLicenses(req);
				// fetchSoftwareLicenses reports a denied license only through this string
				// attribute, not by throwing.
				if("false".equals(req.getAttribute("technicianAllowed")))
				{
					return mapping.findForward("AuthError");
				}
                                forward=operation;
		}
		else if("showlist".equals(operation))   //No i18n
		{
			// expirydays defaults to 0 when absent; a non-numeric value throws inside the try, so
			// the forward stays at its newagreement default.
			if(req.getParameter("expirydays")!=null){
				formObj.setExpirydays(Long.valueOf(req.getParameter("expirydays")));
				req.setAttribute("expirein", req.getParameter("expirydays"));
			}
			else{
				formObj.setExpirydays(0l);
				req.setAttribute("expirein", "0");
			}
			if(req.getParameter("mfgId") != null)
			{	
				req.setAttribute("mfgId", req.getParameter("mfgId"));
			}
                    req.setAttribute("leftPanelView", "License Agreements");
                    forward = operation;
                }
                else if("updateagreement".equals(operation) && sdautil.isUserPermitted(req, "ModifyInventoryWS")){		//No i18n
			Long[] licenseIdsAgreement = formObj.getSearchedLicenseId();
			if((licenseIdsAgreement!=null)&&(licenseIdsAgreement.length!=0)&&(SoftwareUtil.getInstance().isLicenseDisposed(licenseIdsAgreement)))
			{
				return mapping.findForward("AuthError");
			}
			// For site-restricted users every chosen license must be allowed; one denial marks
			// technicianAllowed false and rejects the whole update before the factory runs.
			if(formObj.getSearchedLicenseId()!=null && ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				for (Long licenseId : licenseIdsAgreement)
				{
						if (AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId) == false)
						{
							req.setAttribute("technicianAllowed", "false");
							return mapping.findForward("AuthError");
						}
				}
			}
			DataTransferObject dtObject = new LicenseAgreementFactory().updateLicenseAgreement(formObj);
                        // Failures are sent as HTTP 202 with a message for the page's script; a
                        // duplicate agreement gets the localized already-exists text instead of
                        // the factory message.
                        if(dtObject.statusCode != SoftwareConstants.SUCCESS){
                            if(dtObject.statusCode == SoftwareConstants.AGREEMENT_ALREADY_EXISTS){
                                res.sendError(202, new SDResourceBundle(req).getString("sdp.license.agreement.alreadyexists"));
                                return null;
                            }
                            res.sendError(202, dtObject.message);
                            return null;
            }
			DataObject dObject = dtObject.getDataObject();
			if(dObject.containsTable("LAAssociation"))
                        {
                            List licenseIds = new ArrayList(dObject.size("LAAssociation"));
                            Iterator it = dObject.getRows("LAAssociation");
                            while(it.hasNext())
                            {
                                Row temp = (Row)it.next();
                                licenseIds.add(temp.get("LICENSEID"));
                            }

			}
			
			// The view is reloaded from the repository by the form's agreement id, not built from
			// the returned DataObject.
			req.setAttribute("agreementDetails", new LicenseAgreementRepository().getLicenseAgreementDetails(formObj.getAgreementId()));
			forward = "viewagreement";
		}
		else if("addagreement".equals(operation) && sdautil.isUserPermitted(req, "CreateInventoryWS"))	//No i18n
		{
			Long[] licenseIdsAgreement = formObj.getSearchedLicenseId();
			if((licenseIdsAgreement!=null)&&(licenseIdsAgreement.length!=0)&&(SoftwareUtil.getInstance().isLicenseDisposed(licenseIdsAgreement)))
			{
				return mapping.findForward("AuthError");
			}
			// Same per-license site check as the update branch, applied before anything is saved.
			if(formObj.getSearchedLicenseId()!=null && ServiceDeskUtil.getInstance().isRestrictedAccess())
			{
				for (Long licenseId : licenseIdsAgreement)
				{
						if (AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId) == false)
						{
							req.setAttribute("technicianAllowed", "false");
							return mapping.findForward("AuthError");
						}
				}
			}
                        DataTransferObject dtObject = new LicenseAgreementFactory().addLicenseAgreement(formObj);
                        if(dtObject.statusCode != SoftwareConstants.SUCCESS){
                            if(dtObject.statusCode == SoftwareConstants.AGREEMENT_ALREADY_EXISTS){
                                res.sendError(202, new SDResourceBundle(req).getString("sdp.license.agreement.alreadyexists"));
                                return null;
                            }
                            res.sendError(202, dtObject.message);
                            return null;
            }
			DataObject dObject = dtObject.getDataObject();
			if(dObject.containsTable("LAAssociation"))
                        {
                            List licenseIds = new ArrayList(dObject.size("LAAssociation"));
                            Iterator it = dObject.getRows("LAAssociation");
                            while(it.hasNext())
                            {
                                Row temp = (Row)it.next();
                                licenseIds.add(temp.get("LICENSEID"));
                            }
                            // Newly associated licenses have their expiry state re-evaluated,
                            // using the LICENSEID of each LAAssociation row.
                            LicenseExpiryNotification.getInstance().markExpiredLicenses(licenseIds);

			}
			// The new agreement id is read from the inserted LicenseAgreement row, because the
			// form carried none.
			Long agreementId = (Long)dObject.getFirstRow("LicenseAgreement").get("AGREEMENTID");
			req.setAttribute("agreementDetails", new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId));
			forward = "viewagreement";
		}
		else if("viewagreement".equals(operation))      //No i18n
		{
			// Without an agreementId parameter the forward stays at the newagreement default.
			if(req.getParameter("agreementId") != null)      //No i18n
			{	
				Long agreementId = new Long(req.getParameter("agreementId"));      //No i18n
				req.setAttribute("agreementDetails", new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId));
				forward = operation;
			}
		}
                else if("printpreview".equalsIgnoreCase(operation)) {      //No i18n
                    if(req.getParameter("agreementId") != null) {     //No i18n
				Long agreementId = new Long(req.getParameter("agreementId")); //NO I18N
				req.setAttribute("agreementDetails", new LicenseAgreementRepository().getLicenseAgreementDetails(agreementId));
				forward = "viewagreement";
			}
		}
		else
		{
                    // Unknown operations end here, as do create, edit, update and add requests
                    // whose permission check failed.
                    forward = "AuthError";
		}
		}
		catch (Exception e) {
			String message = new SDResourceBundle(req).getString("sdp.asset.software.license.adderror");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(req, message, true);
		}
                return mapping.findForward(forward);
            }
            return mapping.findForward("AuthError");
	}

	/**
	 * Collects every agreementId parameter value, e.g. agreementId=3&agreementId=7 gives {3, 7},
	 * sets them on the form and returns the factory's message, or null when none was sent. A
	 * non-numeric id throws before the factory is called.
	 */
	private String deleteLicenseAgreements(HttpServletRequest req, LicenseAgreementForm formObj) throws Exception {
		String message = null;
		String[] tempAgreementIds = req.getParameterValues("agreementId"); //No I18N
		if(tempAgreementIds != null && tempAgreementIds.length > 0){
			Long[] agreementIds = new Long[tempAgreementIds.length];
			
			int index = 0;
			
			for(String tempId : tempAgreementIds){
				agreementIds[index++] = Long.valueOf(tempId);
			}//end of for loop
			
			formObj.setAgreementIds(agreementIds);
			DataTransferObject dtObject = new LicenseAgreementFactory().deleteLicenseAgreements(formObj);
			message = dtObject.message;
		}
		return message;
	}

	/**
	 * Splits licenseIds on commas, e.g. "4,9" gives {4, 9}, and returns the AuthError forward at
	 * the first id a site-restricted user may not use, before the factory is called, so nothing is
	 * attached. Returns null on success and also when the factory throws, since that exception is
	 * printed and not rethrown.
	 */
	private ActionForward addLicenseToAgreements(ActionMapping mapping, HttpServletRequest req, LicenseAgreementForm formObj) throws Exception {
		String[] tempLicenseIds = req.getParameter("licenseIds").split(commaString); //No I18N
		if(tempLicenseIds != null){
						Long[] licenseIds = new Long[tempLicenseIds.length];
			
						int index = 0;
						// Read once, so access is queried for each id only when site restriction
						// applies.
						Boolean isSiteRestrictedUser = ServiceDeskUtil.getInstance().isRestrictedAccess();
			
						for(String tempId : tempLicenseIds){
							if (isSiteRestrictedUser && AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(tempId)) == false) 
							{
									return mapping.findForward("AuthError");
							}
							licenseIds[index++] = Long.valueOf(tempId);
						}//end of for loop
			
						formObj.setLicenseIds(licenseIds);
		   				try
		   				{
				   			new LicenseAgreementFactory().addLicenseToAgreements(formObj);
			   			}
			   			catch(Exception exp)
			   			{
				   			exp.printStackTrace();
			   			}
		}
		return null;
	}
	
	/**
	 * Loads the lists the create and edit page needs (vendors, manufacturers, technicians to
	 * notify, licenses without an agreement) into request attributes. On edit it fills the form
	 * from the stored agreement; on create it fills it from field defaults. Returns the same form
	 * instance.
	 */
	private LicenseAgreementForm constructViewForAgreementPage(HttpServletRequest req, LicenseAgreementForm formObj) throws Exception
	{
		String operation = formObj.getOperation();
		HashMap<Long, String> vendorMap = VendorUtil.getInstance().getActiveVendors(null);
        req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
		DataObject manufacturerDO = new SoftwareRepository().getSoftwareManufacturerList();
		req.setAttribute("swmanufacturers", manufacturerDO.getRows("SoftwareManufacturer"));
		DataObject technicianDO;
		technicianDO = CommonAssetUtil.getInstance().getTechnicianList();
		if(technicianDO.containsTable("AaaUser"))
		{
                   req.setAttribute("notifytousers", technicianDO.getRows("AaaUser"));
        }
		if("editagreement".equals(operation))	//No i18n
		{
			DataTransferObject dtObject = new LicenseAgreementFactory().updateLicenseAgreementForm(formObj);
			Long vendorID = formObj.getVendorID();
			// A saved vendor may no longer be active, so it is added to the map to keep the stored
			// choice in the vendor list.
			if (vendorID!=null &&!vendorMap.containsKey(vendorID)) {
				vendorMap.put(vendorID, VendorUtil.getInstance().getVendorName(vendorID));
			}
			req.setAttribute("agreementId", formObj.getAgreementId());	//No i18n
			req.setAttribute("agreementDetails", dtObject.getDataObject());	//No i18n
		}
		else{
			// Default values of the LicenseAgreement_Fields additional fields are applied with the
			// form's grandparent class as the target type.
			CommonAssetUtil.getInstance().setAdditionalFields(formObj,SoftwareUtil.getInstance().getAdditionalFieldDefaultVaues("LicenseAgreement_Fields"),formObj.getClass().getSuperclass().getSuperclass());	//No i18n
		}
		req.setAttribute("vendorList",vendorMap);	//No i18n
                     // A manufacturer of -1 is replaced by the id of the first manufacturer row,
                     // so the license lookup below is given a real manufacturer id.
                     if(formObj.getSoftwareManufacturer()!=null && formObj.getSoftwareManufacturer()==(-1L)){
						formObj.setSoftwareManufacturer((Long)manufacturerDO.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID"));
					 }
		 List licenses = new LicenseAgreementRepository().getLicensesWithoutAgreement(formObj.getSoftwareManufacturer());
		    if(licenses != null && licenses.size() > 0) 
		    {
		      req.setAttribute("existinglicenses",licenses);	//No i18n
		      req.setAttribute("licensesWOAgreement",Boolean.TRUE);	//No i18n
		    }
		
		return formObj;
	}
	/**
	 * Adds one license record per grid row, reading parameters suffixed with the row id, e.g. row
	 * 3 reads software_3, licenseType_3, licenseOption_3, licenseCount_3, licenseCost_3 and
	 * licenseKey_3. Rows whose software id is -1 are skipped, rows whose add does not return
	 * SUCCESS are left out, and the rest are merged into one DataObject. Returns null when nothing
	 * was added.
	 */
	private DataObject createBulkLicenses(LicenseAgreementForm agreementFormObj, HttpServletRequest req) throws Exception {
		
		String[] rowIds = agreementFormObj.getRowIds();
		DataObject addedLicenses = null;
		if(rowIds != null && rowIds.length > 0)
		{
		    for(String rowId : rowIds)
		    {
		              Long softwareId = Long.valueOf(req.getParameter("software_"+rowId)); //NO I18N
			      if(softwareId != (-1L)){
				     SoftwareLicenseForm formObj = new SoftwareLicenseForm();
					  formObj.setComponentID(softwareId);
					  formObj.setLicenseType(Long.valueOf(req.getParameter("licenseType_"+rowId))); //NO I18N
					  formObj.setLicenseOption(Long.valueOf(req.getParameter("licenseOption_"+rowId))); //NO I18N
					  // An Unlimited count is stored as an installation count of 1; users allowed
					  // and CAL count are then copied from that installation count.
					  if("Unlimited".equals(req.getParameter("licenseCount_"+rowId))){ //NO I18N
						  formObj.setInstallationCount(1L); 
					  }else{
						  formObj.setInstallationCount(Long.valueOf(req.getParameter("licenseCount_"+rowId))); //NO I18N
					  }
					  formObj.setLicenseCount(1); 
					  formObj.setPurchaseCost(Double.valueOf(req.getParameter("licenseCost_"+rowId))); //NO I18N
					  formObj.setLicenseKey(req.getParameter("licenseKey_"+rowId)); //NO I18N
					  formObj.setNoOfUsersAllowed(formObj.getInstallationCount()); 
					  formObj.setCalLicenseCount((long)formObj.getInstallationCount().intValue());
					  DataTransferObject dtObject = new SoftwareLicenseFactory().addSoftwareLicense(formObj);
					  if(dtObject.statusCode == SoftwareConstants.SUCCESS){
						  // The first successful result becomes the container, and later ones are
						  // merged into it.
						  if(addedLicenses != null){
							  addedLicenses.merge(dtObject.getDataObject());
						  }else{
							  addedLicenses = dtObject.getDataObject();
						  }//end of if else
					  }//end of if satement
			      }//end of if statement
		    }//end of for loop
		}//end of if statement
		return addedLicenses;
    }//end of function createBulkLicenses
    
	/**
	 * Parses the comma-separated addedlicenses parameter and loads those licenses' details into
	 * licenseDetails. For a site-restricted user, the first id that is not allowed sets
	 * technicianAllowed to false and returns without loading details, so execute forwards to
	 * AuthError.
	 */
	private void fetchSoftwareLicenses(HttpServletRequest req) throws Exception{
		String[] addedLicenses = req.getParameter("addedlicenses").split(commaString);
		
		ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
		
		Long[] licenseIds = new Long[addedLicenses.length];
		Boolean isSiteRestricted= sdutil.isRestrictedAccess();
		int index = 0;
		if(addedLicenses != null){
			for(String tempLicenseId : addedLicenses){
				// Each id is stored before the access check, so licenseIds[index-1] is always the
				// id just parsed.
				licenseIds[index++] = Long.valueOf(tempLicenseId) ;
				if(isSiteRestricted && AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(), licenseIds[index-1])== false ){
					req.setAttribute("technicianAllowed", "false");	//No i18n
					return;
				}
			}
		}
		
		req.setAttribute("licenseDetails", new SoftwareLicenseRepository().getLicenseDetails(licenseIds));

	}

}
