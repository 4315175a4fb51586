/*
 * Handles the contract screens and their AJAX calls, choosing a path from the contractMode request
 * parameter and the user's contract permissions. Submits for add, renew and update go to
 * ContractUtil, and the forward name it returns is used. Edit and renew load one
 * MaintenanceContract row, with its details, notification settings and sub-contract link, into the
 * ContractDefForm and request attributes for the form page. View, print, sub-contract linking and
 * asset removal need a contractID parameter; the two get_ modes write straight to the response and
 * return null. Any unmatched request or uncaught exception ends at contractListView, and two file
 * helpers stand apart from this flow.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ContractDefAction {

	private static Logger logger = Logger.getLogger(ContractDefAction.class.getName());

	/**
	 * Shared singletons are fetched once in the constructor and reused on every execute call for
	 * queries and lookups.
	 */
	private DBUtilities dbUtil = null;

	private AssetUtil assetUtil = null;

	private ServiceDeskUtil sdUtil = null;

	private ContractUtil contractUtil = null;
	
	private StringUtil strUtil = new StringUtil();
	
	/**
	 * Set from the logged-in user's organisation on every execute call, so it always holds the
	 * value from the latest request handled by this instance.
	 */
	private Long orgID = null;

	/**
	 * Any getInstance failure propagates, because the constructor declares Exception.
	 */
	public ContractDefAction() throws Exception {
		dbUtil = DBUtilities.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		assetUtil = AssetUtil.getInstance();
		contractUtil = ContractUtil.getInstance();
	}

	/**
	 * Returns the forward name for the framework, or null when the response body has already been
	 * written (get_parent_contract, get_parent_vendor).
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The module check comes before any parameter handling, so with Contracts disabled no mode
		// runs.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
			return mapping.findForward("AuthError");
		}
		String contractMode = request.getParameter("contractMode");
		logger.log(Level.INFO, "ContractDefAction:execute() contractMode : {0}", contractMode);
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contracts"));
		// Both permissions are read once here and then combined with the mode in each branch
		// below.
		boolean canCreate = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateContract");
		boolean canModify = ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyContract");
		// Renewing makes a new contract, so both renew modes need create permission; this test
		// sits outside the try so it cannot be turned into a generic failure message.
		if(("renewCO".equals(contractMode) || "renewedCO".equals(contractMode)) && !canCreate)
		{
			return mapping.findForward("AuthError");
		}
		request.setAttribute("searchModule", "Contract");
		try {
			Vector udfVector = null;
			// A non-empty cID means an existing contract, so field definitions come back with that
			// contract's stored values; otherwise only the definitions are loaded.
			if (request.getParameter("cID") != null && !request.getParameter("cID").equals("")) { // existing contract: load UDFs with their values
				udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("Contract_Fields", request.getParameter("cID"));
			} else {
				udfVector = sdUtil.getUserDefinedFields("Contract_Fields");
			}
			// UDFProp is set only when at least one field exists, and later branches test the same
			// size before filling values.
			if (udfVector.size() > 0) {
				request.setAttribute("UDFProp", udfVector);
			}
			request.setAttribute("currency", sdUtil.getDefaultCurrency());

			ContractDefForm f = (ContractDefForm) form;
			Long userID = sdUtil.getLoggedInUserID(request);
			// Every mode stamps the current date on the form before branching.
			String curTimeStr = DateTime.dateString();
			f.setCurrentDate(curTimeStr);
			orgID = sdUtil.getUserOrgID(userID);
			// Runs only on a submit, shown by a non-null updateContract on the form; without it or
			// without modify permission the request falls through to the later tests.
			if ("updateContract".equals(contractMode) && (f.getUpdateContract() != null) && canModify) {
				return mapping.findForward(contractUtil.updateContract(f, request, "Form"));
			}
			else if (("addContract".equals(contractMode) || ("renewedCO".equals(contractMode))) && (f.getAddContract() != null) && canCreate) {
				return mapping.findForward(contractUtil.addContract(f, request, "Form"));
			} else if ((contractMode != null) && ( (contractMode.equals("editCO") && canModify) || (contractMode.equals("renewCO") && canCreate)  ) ) { ///edit or renew contract creating the edit contract form
				logger.log(Level.INFO, " Edit Contract ");
				Long contractID = null;
				// cID (edit) is checked before oldContractID (renew); the same contractID then
				// drives every lookup in this branch.
				if (request.getParameter("cID") != null) {
					contractID = new Long(request.getParameter("cID")); //edit
				} else if (request.getParameter("oldContractID") != null) {
					contractID = new Long(request.getParameter("oldContractID")); //renew
				}
				DataObject users = CommonAssetUtil.getInstance().getTechnicianList();
				if (users.containsTable("AaaUser")) {
					request.setAttribute("columnNames1", users.getRows("AaaUser"));
				}
				try {
					Criteria c = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, QueryConstants.EQUAL);
					SelectQueryImpl sqi = contractUtil.getMCSelectQuery(c);
					DataObject editContractDO = DataAccessUtil.getInstance().get(sqi);
					Row editContractRow = editContractDO.getFirstRow("MaintenanceContract");
					Long conID = null;
					String contractName = null;
					String supportDetails = null;
					String comments = null;
					Long status = null;
					Long escalateBefore = null;
					Hashtable dummyHash;
					Long vendorID = null;
					Long creID = null;
					Long createdTime = null;
					Long fromLong = null;
					Long toLong = null;
					Long categoryID = null;
					Double totalPrice = 0D;
					Boolean isRenewed =false;
					String custContractID=null;
					Hashtable assetList;
					// ESCALATETOID is the key for the notify-user lookup; an empty result clears
					// the notify checkbox, otherwise it is ticked and the users are listed as
					// columnNames2.
					conID = (Long) editContractRow.get("ESCALATETOID");
					dummyHash = contractUtil.getNotifyUsers(conID);
					if (dummyHash.size() <= 0) {
						f.setCheckboxNotify(null);
					} else {
						request.setAttribute("checkbox", "checkbox");
						f.setCheckboxNotify("on");
					}
					ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");

					// Only active categories are listed, so the contract's own category is added
					// by ID to keep an inactive one selectable.
					HashMap<Long, String> categoryMap = contractUtil.getAllActiveCategory();
					categoryID = (Long) editContractRow.get("CATEGORYID");
					if (!categoryMap.containsKey(categoryID)) {
						categoryMap.put(categoryID, contractUtil.getContractCategoryName(categoryID));
					}
					ServiceDeskUtil.getAsArrayList(categoryMap, request, "categoryList");

					contractName = (String) editContractRow.get("CONTRACTNAME");
					supportDetails = (String) editContractRow.get("SUPPORT");
					comments = (String) editContractRow.get("COMMENTS");
					status = (Long) editContractRow.get("STATUSID");
					escalateBefore = (Long) editContractRow.get("ESCALATEBEFORE");
					vendorID = (Long) editContractRow.get("MAINTENANCEVENDOR");
					creID = (Long) editContractRow.get("CREATEDBY");
					createdTime = (Long) editContractRow.get("CREATEDDATE");
					fromLong = (Long) editContractRow.get("FROMDATE");
					toLong = (Long) editContractRow.get("TODATE");
					totalPrice = (Double) editContractRow.get("TOTALPRICE");
					isRenewed=(Boolean) editContractRow.get("ISRENEWED");
					custContractID = (String) editContractRow.get("CUSTOMCONTRACTID");
					
					// Same rule as categories: a vendor that is no longer active is added back so
					// the stored vendor still appears.
					HashMap<Long, String> vendorMap = VendorUtil.getInstance().getActiveVendors(null);
					if (!vendorMap.containsKey(vendorID)) {
						vendorMap.put(vendorID, VendorUtil.getInstance().getVendorName(vendorID));
					}
					ServiceDeskUtil.getAsArrayList(vendorMap, request, "vendorList");
					// Candidate parents depend on both this contract and its vendor.
					ServiceDeskUtil.getAsArrayList(contractUtil.getParentContracts(contractID, vendorID), request, "parentList");
					ServiceDeskUtil.getAsArrayListTM(contractUtil.getAllContractStatus(), request, "statusArrayList");
					
					// Maps each ContractDetails RESOURCEID to its asset name for the
					// selected-assets list.
					assetList = new Hashtable();
					if (editContractDO.containsTable("ContractDetails")) {
						Iterator it = editContractDO.getRows("ContractDetails");
						while (it.hasNext()) {
							Row cdRow = (Row)it.next();
							Long assetID = (Long)cdRow.get("RESOURCEID");
							assetList.put(assetID, assetUtil.getAssetName(assetID));
						}
					}
					ServiceDeskUtil.getAsArrayList(assetList, request, "selAssetArrayList");
					f.setNotifyMailIds(contractUtil.getNotificationMailIds(contractID));

					// Divides by 86400 (seconds in a day), e.g. 259200 becomes 3.
					escalateBefore = new Long(escalateBefore.longValue() / (24 * 60 * 60));
					f.setContractID(contractID.toString());
					f.setContractName(contractName);
					f.setCustContractID(custContractID);
					f.setSupportDetails(supportDetails);
					f.setStatus(status.toString());
					f.setComments(comments);
					// Reads only the notification rows not yet sent for this contract; their DAYS
					// values are passed as notifyBeforeDays.
					SelectQuery sq = new SelectQueryImpl(new Table("ContractNotificationSettings"));
					sq.addSelectColumn(new Column("ContractNotificationSettings", "*"));
					Criteria cr = new Criteria(Column.getColumn("ContractNotificationSettings", "CONTRACTID"), contractID, QueryConstants.EQUAL);
					cr = cr.and(new Criteria(Column.getColumn("ContractNotificationSettings", "ISSENT"), false, QueryConstants.EQUAL));
					sq.setCriteria(cr);
					DataObject notifyDaysDO = DataAccessUtil.getInstance().get(sq);
					if (!notifyDaysDO.isEmpty() && notifyDaysDO.containsTable("ContractNotificationSettings")) {
						// Sized by the row count so every DAYS value fills one slot in iteration
						// order.
						Long beforeDays[] = new Long[notifyDaysDO.size("ContractNotificationSettings")];
						int i = 0;
						Iterator it = notifyDaysDO.getRows("ContractNotificationSettings");
						while (it.hasNext()) {
							Row row = (Row) it.next();
							beforeDays[i] = (Long) row.get("DAYS");
							i++;
						}
						request.setAttribute("notifyBeforeDays", beforeDays);
					}
					// A SubContract row with this contract as child means it has a parent; the
					// first row's PARENTCONTRACTID preselects it, and with no row parentID is left
					// unset.
					SelectQuery subSq = new SelectQueryImpl(new Table("SubContract"));
					subSq.addSelectColumn(new Column("SubContract", "*"));
					Criteria subCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), contractID, QueryConstants.EQUAL);
					subSq.setCriteria(subCriteria);
					DataObject subContractDO = DataAccessUtil.getInstance().get(subSq);
					if(!subContractDO.isEmpty() && subContractDO.containsTable("SubContract"))
					{
						Row subContractRow = subContractDO.getFirstRow("SubContract");
						Long parentID = (Long)subContractRow.get("PARENTCONTRACTID");
						f.setParentID(parentID.toString());
					}
					f.setVendorID(vendorID.toString());
					f.setCategoryID(categoryID.toString());
					f.setTotalPrice(AssetUtil.getInstance().getNumberInDecimalFormat(totalPrice));
					f.setCreatedTime(DateTime.longdateToString(createdTime, "yyyy-MM-dd"));
					if(isRenewed)
					f.setRenewCheckbox("on");
					// Renew clears the dates and custom ID so a new term must be entered, and sets
					// renewedCO so the submit reaches the add branch; edit keeps the dates and
					// sets updateContract so the submit reaches the update branch.
					if (contractMode.equals("renewCO")) { //for renew the contracts
						f.setFromDate(null);
						f.setToDate(null);
						f.setCustContractID(null);
						f.setContractMode("renewedCO");
						f.setRenewCheckbox("on");
						request.setAttribute("renewCO", "renewCO");
					} else {
						request.setAttribute("cID", contractID); //for edit the contracts
						f.setContractMode("updateContract");
						f.setFromDate(DateTime.longdateToString(fromLong, "yyyy-MM-dd"));
						f.setToDate(DateTime.longdateToString(toLong, "yyyy-MM-dd"));
					}
					// Filled last, after the form holds the contract fields.
					if (udfVector.size() > 0) {
						sdUtil.setUDFColumValues("Contract_Fields", udfVector, contractID, f);
					}
				} catch (Exception e) {
					String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.retriveFailure");
					message = message + contractID;
					logger.log(Level.SEVERE, message, e);
					ServiceDeskUtil.addFailureMessage(request, message, true);
				}
				return mapping.findForward("success");
			} else if ((contractMode != null) && contractMode.equals("get_parent_contract")) {
				Long vendorId = null;
				Long contractID = null;
				if (request.getParameter("contractID") != null) {
					contractID = new Long(request.getParameter("contractID"));
				}
				if (request.getParameter("vendorID") != null) {
					vendorId = new Long(request.getParameter("vendorID"));
				}

				// Content type and encoding are set before getWriter, because the writer takes the
				// encoding in force when it is obtained.
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=get_parent_contract.json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter pout = response.getWriter();
				pout.print(new JSONObject(contractUtil.getParentContracts(contractID, vendorId)));
				pout.close();
				return null;
			}
			else if ((request.getParameter("contractID") != null && !request.getParameter("contractID").equals("")) && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ViewContract"))
			{ ///view contract
				Long contractID = new Long(request.getParameter("contractID"));
				logger.log(Level.INFO, " View Contract ");
				if (contractUtil.setContractFormValues(contractID, request, udfVector)) {
					sdUtil.updateRecentItemsList(contractID, "Contract", userID);
					request.setAttribute("viewMode", "viewMode");
				} else {
					return mapping.findForward("contractListView");
				}
				// Parent must be eligible; every child ID must be non-empty, each must come back
				// from eligibleToBecomeChild (row count equal to the number of IDs), and none may
				// already be a parent.
				if ((contractMode != null) && contractMode.equals("addSubContract") && (canCreate || canModify)) {

					Long parentID = Long.valueOf(request.getParameter("contractID"));
					String childIDs[] = request.getParameterValues("singleCheckbox");
					try
					{
						if(!contractUtil.isEligibletoParent(parentID))
						{
							throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.parenteligibility.failed"));
						}
						if(Arrays.stream(childIDs).anyMatch(childID -> "".equals(childID)) || ((contractUtil.eligibleToBecomeChild(parentID,childIDs).size("MaintenanceContract") != childIDs.length) || contractUtil.isAlreadyParent(childIDs)))
						{
							throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.childeligibility.failed"));
						}
						contractUtil.addAsSubContract(parentID, childIDs);
					}
					catch (Exception e) 
					{
						logger.log(Level.SEVERE, e.getMessage());  
						ServiceDeskUtil.addFailureMessage(request, e.getMessage(), true);
					}

					

				}
				if ((contractMode != null) && contractMode.equals("printCO")) {
					request.setAttribute("PrintPrev", "true");
					return mapping.findForward("contractPrintView");
				}
				// Asset removal is refused when the contract's vendor is deleted or when
				// isMainContract is false; success returns to viewContract with a success message.
				if ((contractMode != null) && contractMode.equals("deleteAsset") && canModify) {
					try {
						if (VendorUtil.getInstance().isDeletedVendor(ContractUtil.getInstance().getParentVendor(contractID)))
						{
							throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.vendor.inactive.expired.contract"));
						}
						if(!contractUtil.isMainContract(contractID)){
							throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.update.check.expiredandrenewed"));
						  }
						// Under an MSP licence, a call from the account tab sends asset IDs as
						// conId, and these replace the form's checkbox values.
						if(ServiceDeskUtil.isMSPLicense()){
                                                    String fromAccTab = request.getParameter("fromAccTab");
                                                    if(null != fromAccTab && fromAccTab.equals("true")){
                                                        String[] delcheckbox = request.getParameterValues("conId");
                                                        if(null != delcheckbox ){
                                                            f.setCheckbox(delcheckbox);
                                                        }
                                                    }
                                                }
						String[] assetIDs = f.getCheckbox();
						contractUtil.removeSelectedAssets(contractID,assetIDs);
						String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.assetList.removeSuccess");
						ServiceDeskUtil.addSuccessMessage(request, addSuc);
						return mapping.findForward("viewContract");
					} 
					catch (Exception e) 
					{
						logger.log(Level.SEVERE, e.getMessage());  
						ServiceDeskUtil.addFailureMessage(request, e.getMessage(), true);
						// On failure the status is set to 400 and the list view forward is still
						// returned.
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return mapping.findForward("contractListView");
					}

				}
				return mapping.findForward("viewContract");
			} else if(contractMode != null && (contractMode.equals("get_parent_vendor")))
			{
				Long parentID = Long.valueOf(request.getParameter("parentID"));
				PrintWriter pout = response.getWriter();
				pout.print(contractUtil.getParentVendor(parentID));
				pout.close();
				return null;
			}
			else if (canCreate && (contractMode != null && "newContract".equals(contractMode))) {
				/////create the contract for add contract form
				logger.log(Level.INFO, " New Contract ");
				Hashtable dummyHash = new Hashtable();
				DataObject users = CommonAssetUtil.getInstance().getTechnicianList();
				if (users.containsTable("AaaUser")) {
					request.setAttribute("columnNames1", users.getRows("AaaUser"));
				}
				HashMap allVendor;
				Hashtable assetList;
				ServiceDeskUtil.getAsArrayList(dummyHash, request, "columnNames2");
				allVendor = VendorUtil.getInstance().getActiveVendors(null);
				ServiceDeskUtil.getAsArrayList(allVendor, request, "vendorList");
				ServiceDeskUtil.getAsArrayList(contractUtil.getParentContracts(), request, "parentList");
				ServiceDeskUtil.getAsArrayList(contractUtil.getAllActiveCategory(), request, "categoryList");
				f.setVendorID("0");
				ServiceDeskUtil.getAsArrayListTM(contractUtil.getAllContractStatus(), request, "statusArrayList");
				assetList = new Hashtable();
				ServiceDeskUtil.getAsArrayList(assetList, request, "selAssetArrayList");
				f.setContractMode("addContract");
				return mapping.findForward("success");
			}
		} catch (Exception e) {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contract.conAct.opFailure");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(request, message, true);
		}
		// Also reached when no branch matches, for example an unknown mode or a missing
		// permission.
		return mapping.findForward("contractListView");

	}

	/**
	 * Maps the whole source read-only and writes the mapping to dest in one write call;
	 * FileOutputStream creates or truncates dest, and the finally block closes each channel that
	 * was opened.
	 */
	public void copy(File source, File dest)
	throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(source).getChannel();
			out = new FileOutputStream(dest).getChannel();
			long size = in.size();
			MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
			out.write(buf);
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Deletes only the direct entries of dirPath; listFiles returns null for a missing path or a
	 * non-directory, so nothing happens, and File.delete removes a subdirectory only when it is
	 * empty.
	 */
	public void deleteFiles(String dirPath) 
	{
		File file;
		try {
			file = new File(dirPath);
			File[] files = file.listFiles();
			if(files != null)
			{
				for (int i = 0; i < files.length; i++) {
					File completefile = files[i];
					completefile.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
