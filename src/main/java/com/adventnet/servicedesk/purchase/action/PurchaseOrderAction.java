/*
 * Handles purchase order web requests by reading the "module" request parameter and running the
 * matching branch. Each branch either writes an XML, JSON or HTML reply straight to the response
 * and returns null, or fills request attributes and returns a forward named after the module. The
 * view, create, modify and delete permissions are read once per call and gate most branches, and
 * POUtil does the data work for most of them. The logged-in user ID is stored in an instance field
 * at the start of execute and read later by the add, update, view and new-order branches. The
 * private helper prefills a new order from selected purchase requests and reports any problem as a
 * failure message instead of throwing.
 */
package com.adventnet.servicedesk.purchase.action;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Keeps a ServiceDeskUtil reference from construction and the requesting user's ID from the latest
 * execute call. Everything else is created per call inside execute.
 */
public class PurchaseOrderAction {

	private static Logger logger = Logger.getLogger(PurchaseOrderAction.class.getName());
	/**
	 * Set once in the constructor. execute uses it first for the module-enabled checks, then for
	 * user lookup, currency and organization details, so construction must succeed before any
	 * request can be served.
	 */
	private ServiceDeskUtil sdUtil = null;
	/**
	 * Overwritten at the start of every execute call. It is then passed to updatePurchaseOrder and
	 * the recent-items list, and put into the new-order page attributes. It is null until execute
	 * first runs.
	 */
	private Long loggedUser = null;

	/**
	 * Any exception from ServiceDeskUtil.getInstance propagates, so no action object exists if the
	 * util cannot be obtained.
	 */
	public PurchaseOrderAction() throws Exception {
		sdUtil = ServiceDeskUtil.getInstance();
	}

	/**
	 * Dispatches the purchase order request to the handler for the given module.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// This one POUtil instance serves every branch of this call. setRequestDetails instead
		// uses POUtil.getInstance or creates its own instances.
		POUtil putil = new POUtil();
		// Kept as an unparsed string. Branches such as show_history, print_preview and view
		// convert it with Long.valueOf, so a missing or non-numeric poID throws there and ends in
		// the outer catch.
		String purchaseOrderId = req.getParameter("poID");
		// Supplies every user-facing error and label text used by the branches below.
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(req);

		// Both the Purchase module and the purchase order module must be enabled. Otherwise null
		// is returned with nothing written and no forward.
		if (!sdUtil.isModuleEnabled("Purchase") || !sdUtil.isPOModuleEnabled()) {
			return null;
		}

		logger.log(Level.INFO, " Inside PurchaseOrderAction ");
		loggedUser = sdUtil.getLoggedInUserID(req);
		req.setAttribute("searchModule", "Purchase");
		String module = req.getParameter("module");
		// Interning turns module into the canonical String for its value, which is why the
		// branches below can compare it to string literals with == and !=. A null module is not
		// interned and matches no literal, so it runs down to the final else that writes the
		// no-permission text.
		if (module != null) {module = module.intern();}
		try {
			// The four basic permissions are checked once here. Some branches check further
			// permissions, such as AddingNewProduct, AddingNewVendorService or ViewPR, at the
			// point of use.
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
			Boolean canCreate = sdAuthUtil.isUserPermitted(req, "CreatePurchaseOrder");
			Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
			Boolean canDelete = sdAuthUtil.isUserPermitted(req, "DeletePurchaseOrder");
			// Only the add_site_details branch reads this flag.
			Boolean OrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
			// The cast is unconditional, so a form of another type throws ClassCastException
			// inside the try and lands in the outer catch.
			PurchaseOrderForm f = (PurchaseOrderForm) form;
			// purchaseOrderListView skips every branch and goes straight to the tab name and the
			// forward at the end of the method.
			if (module != "purchaseOrderListView") {

				// Creates a site from the request's address fields and replies in XML with the new
				// organization ID. It needs both create permission and organization admin; without
				// either, the module falls through to the later branches and ends in the
				// no-permission text.
				if ((module == "add_site_details") && canCreate && OrgAdmin) {
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout = res.getWriter();
					// Stays -1 in the reply if the returned DataObject has no SDOrganization row.
					Long site_id = new Long(-1);
					try {
						SiteDefForm siteForm = new SiteDefForm();
						siteForm.setSiteName(req.getParameter("site"));
						siteForm.setRegion(req.getParameter("region"));
						siteForm.setDoorNumber(req.getParameter("door"));
						siteForm.setStreet(req.getParameter("street"));
						siteForm.setLandmark(req.getParameter("landmark"));
						siteForm.setCity(req.getParameter("city"));
						siteForm.setPostalCode(req.getParameter("pcode"));
						siteForm.setState(req.getParameter("state"));
						siteForm.setCountry(req.getParameter("country"));
						siteForm.setDescription("-");
						// In case of ServiceDesk, we have to add below parameters.
						if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
							siteForm.setRelatedSettings("refer");
							siteForm.setOperationalHoursSetting("refer");
							siteForm.setHolidaysSetting("refer");
							siteForm.setAssocTechSetting("refer");
							siteForm.setGroupsSetting("refer");
							siteForm.setDepartmentsSetting("custom");
							siteForm.setSlaSetting("refer");
						}
						DataObject siteObj = SiteUtil.getInstance().addSiteDetails(siteForm, ServiceDeskUtil.getInstance().getUserId());
						if (siteObj.containsTable("SDOrganization")) {
							Row org = siteObj.getFirstRow("SDOrganization");
							site_id = (Long) org.get("ORG_ID");
						}
					} catch (Exception e) {
						// The site insert runs in a transaction, which is rolled back before the
						// error reply is written.
						ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Site from po.");
						e.printStackTrace();
						String message = e.getMessage();
						// A failure whose message mentions inserting rows is reported with the
						// newpo sitename text. Any other failure, including one with a null
						// message, gets the generic new-site text.
						if (message != null && message.indexOf("Exception occured while inserting rows") >= 0) {
							message = bnd.getString("sdp.purchase.newpo.sitename.errmsg1");
						} else {
							message = bnd.getString("sdp.purchase.newsite.sitename.errmsg");
						}
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>" + message + "</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("<site_id>" + site_id + "</site_id>");
					pout.print("</result>");
					pout.close();
					return null;

				} else if (module == "get_component_details") {
					String componentName = null;
					if (req.getParameter("componentName") != null) {
						componentName = req.getParameter("componentName");
					}

					Long componentId = null;
					if (req.getParameter("componentId") != null) {
						componentId = Long.valueOf(req.getParameter("componentId"));
					}

					// componentId stays null when its parameter is absent. The name passed is the
					// raw parameter, which has the same value as componentName above.
					JSONObject jObj = putil.getVendorComponentInfo(Long.valueOf(req.getParameter("vendorID")), req.getParameter("componentName"), componentId);
					res.setContentType("application/json");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(jObj);
					out.close();
					return null;
				} else if (module == "get_service_details") {
					String serviceName = null;
					if (req.getParameter("serviceName") != null) {
						serviceName = req.getParameter("serviceName");
					}

					Long serviceId = null;
					if (req.getParameter("serviceId") != null) {
						serviceId = Long.valueOf(req.getParameter("serviceId"));
					}

					// serviceId is null when its parameter is missing, and the name is read
					// straight from the request.
					JSONObject jObj = putil.getVendorServiceInfo(Long.valueOf(req.getParameter("vendorID")), req.getParameter("serviceName"), serviceId);
					res.setContentType("application/json");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(jObj);
					out.close();
					return null;
				} else if (module == "show_add_new_product_page" && sdAuthUtil.isUserPermitted(req, "AddingNewProduct")) {
					req.setAttribute("index", req.getParameter("index"));
					req.setAttribute("vendorId", req.getParameter("vendorId"));
					req.setAttribute("componentTypeId", req.getParameter("componentTypeId"));
					req.setAttribute("componentType", req.getParameter("componentType"));
					// A missing or unparsable vendorId, or a failed lookup, falls back to the "$"
					// symbol rather than aborting the page.
					try {
						req.setAttribute("currency", new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId"))));
					} catch (Exception e) {
						e.printStackTrace();
						req.setAttribute("currency", "$");
					}
					// A failure loading component types only adds a failure message; the popup
					// still renders without the list.
					try {
						ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllComponentType(), req, "componentTypeArrayList");
					} catch (Exception ex) {
						ex.printStackTrace();
						ServiceDeskUtil.addFailureMessage(req, bnd.getString("sdp.purchase.producttype.errmsg"), true);
					}
					try {
						// The managed software list is only loaded on IT helpdesk installs, and a
						// failure there is logged and shown without stopping the page.
						if (MDHSettings.getInstance().isITHelpdesk()) {
							ServiceDeskUtil.getAsArrayList(new SoftwareUtil().getAllManagedSoftwares(), req, "softwareList");
						}
					} catch (Exception e) {
						String message = bnd.getString("sdp.purchase.softwarelist.errmsg");
						logger.log(Level.SEVERE, message, e);
						ServiceDeskUtil.addFailureMessage(req, message, true);
					}
					module = "productPopUpPage";
				} else if (module == "add_new_service_page" && sdAuthUtil.isUserPermitted(req, "AddingNewVendorService")) {
					req.setAttribute("vendorId", req.getParameter("vendorId"));
					req.setAttribute("index", req.getParameter("index"));
					req.setAttribute("currency", new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(req.getParameter("vendorId"))));
					req.setAttribute("serviceTypeItr", new VendorServicesUtil().getAllVendorServicesTypeItr());
					module = "servicePopUpPage";
				} else if (module == "addNewServiceItem" && sdAuthUtil.isUserPermitted(req, "AddingNewVendorService")) {
					String vendorId = req.getParameter("vendorId");
					String serviceName = req.getParameter("serviceName");
					String servicePartNo = req.getParameter("servicePartNo");
					String serviceTypeId = req.getParameter("serviceType");
					String servicePrice = req.getParameter("servicePrice");
					// A blank or missing price becomes "0.00" so the Double.valueOf call below
					// gets a number; for example, "" becomes 0.0.
					if ((servicePrice == null) || ("".equals(servicePrice))) {
						servicePrice = "0.00";
					}
					String serviceTaxRate = req.getParameter("serviceTaxRate");
					if ((serviceTaxRate == null) || ("".equals(serviceTaxRate))) {
						serviceTaxRate = "0.00";
					}
					res.setContentType("application/json");
					res.setCharacterEncoding("UTF-8");
					res.setHeader("Content-disposition", "attachment; filename=newServiceResponse.json");
					PrintWriter pout = res.getWriter();
					// vendorId and serviceType must parse as longs. If they don't, the exception
					// reaches the outer catch after the JSON headers have already been set.
					String message = putil.addNewServiceItem(Long.valueOf(vendorId), serviceName, servicePartNo, Long.valueOf(serviceTypeId), Double.valueOf(servicePrice), Double.valueOf(serviceTaxRate));
					JSONObject response = new JSONObject();
					// Maps the result codes from addNewServiceItem to replies. Duplicate
					// association, duplicate service, invalid input and any unknown code all give
					// status 500 with a localized message, and only SuccessfullyAssociated gives
					// 200.
					if ("duplicate_association".equals(message)) {
						response.put("status", "500").put("message", bnd.getString("ae.admin.vendorassociation.duplicatevendor.message"));
					} else if ("duplicate_service".equals(message)) {
						response.put("status", "500").put("message", bnd.getString("ae.admin.vendorservice.duplicatename.error"));
					} else if ("SuccessfullyAssociated".equals(message)) {
						// The index is XML-encoded before it is echoed back to the caller.
						response.put("status", "200").put("message", message).put("servicename", serviceName).put("index", XSSEncoder.getInstance().encodeXML(req.getParameter("index")));
					} else if ("sdp.api.errormessage.invalid.inputdata".equals(message)) {
						response.put("status", "500").put("message", bnd.getString(message));
					} else {
						response.put("status", "500").put("message", bnd.getString("ae.admin.vendorservice.add.commonerrormeesage"));
					}
					pout.print(response);
					pout.close();
					return null;
				} else if (module == "ReceiveItems") {
					Long poId = Long.valueOf(req.getParameter("poID"));
					String currentStatusName = putil.getPurchaseOrderStatus(poId);
					if (!"Canceled".equals(currentStatusName)) {
						return mapping.findForward(module);
					} else {
						req.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
						return mapping.findForward("AuthError");
					}
				} else if (module == "received_items" && (canCreate || canModify)) {
					String openReconcileWindow =null;
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout = res.getWriter();
					String status = null;
					Integer countOfConflictWS=null;
					try {
						PurchaseOrderAPIUtil poApiUtil = new PurchaseOrderAPIUtil();
						status = poApiUtil.receiveItems(req);
						openReconcileWindow =(String) req.getAttribute("openReconcileWindow");
						countOfConflictWS= (Integer) req.getAttribute("countOfConflictWS");

					} catch (Exception e) {
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>" + e.getMessage() + "</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					// Items Received and Partially Received give status 200. Any other returned
					// status gives 300, and the status text is echoed in mstatus either way.
					if ((status.equals("Items Received")) || (status.equals("Partially Received"))) {
						pout.print("<status>200</status>");
					} else {
						pout.print("<status>300</status>");
					}
					pout.print("<mstatus>" + status + "</mstatus>");
					// Reconcile details are only sent when a reconcile window flag exists and
					// items were at least partly received.
					if(openReconcileWindow!=null && (status.equals("Items Received") || status.equals("Partially Received")) ) {
						pout.print("<openReconcileWindow>"+XSSEncoder.getInstance().encodeXML(openReconcileWindow)+"</openReconcileWindow>");
						pout.print("<countOfConflictWS>"+countOfConflictWS+"</countOfConflictWS>");
					}
					pout.print("</result>");
					pout.close();
					return null;
				} else if("fetchPOsummaryList".equals(module) && canView){
					res.setCharacterEncoding("UTF-8");
					res.setContentType("application/json");
					JSONObject inputJson = new JSONObject(req.getParameter("input_data"));
					JSONObject jsonObj = null;
					if(inputJson.has("list_info")) {
						jsonObj = new PurchaseRequestRepository().getPurchaseOrderList(inputJson);
					}
					PrintWriter out = res.getWriter();
					if(jsonObj != null){
						JSONObject responseObj = new JSONObject();
						responseObj.put("status","success");
						responseObj.put("status_code", "200");
						jsonObj.put("response_status", responseObj);
						out.print(jsonObj);
					}else {
						// Without list_info the reply is a hand-built failure JSON with status
						// code 10001 and a localized message.
						out.print("{ \"response_status\" : { \"status\" : \"failure\", \"status_code\" : \"10001\", \"messages\" : [{\"message\" : \""+new SDResourceBundle(req).getString("sdp.requests.viewrequest.noconversations")+"\"}] } }");
					}
					out.close();
					return null;
				} else if (module == "show_history" && canView) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout = res.getWriter();
					DataObject dObj = putil.getPOHistory(Long.valueOf(purchaseOrderId));
					Criteria c;
					JDynamiTe dynamiTe = new JDynamiTe();

					dynamiTe.setInput(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "pohistory.html");
					if(dObj.containsTable("POHistory")){
						Iterator rows = dObj.getRows("POHistory");
						while (rows.hasNext()) {
							Row row = (Row) rows.next();
							// Starts as the operator's user ID and is replaced by FIRST_NAME when
							// an AaaUser row in the same DataObject matches. Otherwise the ID
							// itself is shown.
							String doneBy = row.get("OPERATIONOWNERID").toString();
							c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), doneBy, QueryConstants.EQUAL);
							Iterator it1 = dObj.getRows("AaaUser", c);
							if (it1.hasNext()) {
								Row userRow1 = (Row) it1.next();
								doneBy = (String) userRow1.get("FIRST_NAME");
							}
							String integrationKeyName = null;
							Long integrationKeyID = row.getLong("INTEGRATIONKEYID");
							// The key name is only looked up when the row carries an integration
							// key ID and the DataObject holds IntegrationKeyDefinition rows;
							// otherwise it stays null.
							if (integrationKeyID != null && dObj.containsTable("IntegrationKeyDefinition")) {
								Row integrationKeyDefinition = dObj.getRow("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), integrationKeyID, QueryConstants.EQUAL));
								integrationKeyName = integrationKeyDefinition.getString("NAME");
							}

							c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), row.get("PURCHASEORDERID"), QueryConstants.EQUAL);
							it1 = dObj.getRows("PurchaseOrder", c);
							if (it1.hasNext()) {
								Row userRow1 = (Row) it1.next();
								// Both values are HTML-encoded before they go into the template.
								dynamiTe.setVariable("PONAME", XSSEncoder.getInstance().encodeHTML((String)userRow1.get("PONAME")));
								dynamiTe.setVariable("POCUSTOMID", XSSEncoder.getInstance().encodeHTML((String)userRow1.get("POCUSTOMID")));
							}
							ArrayList<String> excludeOperations = new ArrayList<String>();
							excludeOperations.add("po_invoice_add");
							excludeOperations.add("po_invoice_edit");
							excludeOperations.add("po_invoice_delete");
							excludeOperations.add("po_payment_add");
							excludeOperations.add("po_payment_edit");
							excludeOperations.add("po_payment_delete");
							String operation = (String) row.get("OPERATION");
							dynamiTe.setVariable("sdp.purchase.listViewI.poName", bnd.getString("sdp.purchase.listViewI.poName"));
							dynamiTe.setVariable("sdp.purchase.listViewI.po", bnd.getString("sdp.purchase.listViewI.po"));
							String operationalTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("OPERATIONTIME"), "N/A");
							// Invoice and payment operations are kept out of HISTORYINFO. Their
							// rows still parse a POHISTORY_DETAILS block but do not set
							// HISTORYINFO for it.
							if (operation == null || (operation != null && !excludeOperations.contains(operation))) {
								dynamiTe.setVariable("HISTORYINFO", putil.getHistoryInfo(dObj, (Long) row.get("HISTORYID"), doneBy, integrationKeyName, operationalTime, (String) row.get("COMMENTS"), req));    /*** method getting a history Info ***/ 
							}
							dynamiTe.parseDynElem("POHISTORY_DETAILS");
						}
					}

					// Renders the whole template after all history blocks have been added.
					dynamiTe.parse();
					pout.print(dynamiTe.toString());
					pout.close();
					return null;

				} else if (module == "delete_po" && canDelete) {
					String[] purchaseOrderID = req.getParameterValues("checkbox");
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout = res.getWriter();
					try {
						ResourcesUtil.getInstance().getUserTransaction().begin();
						putil.deletePurchaseOrder(purchaseOrderID);
						ResourcesUtil.getInstance().getUserTransaction().commit();
						// With no checkbox values, the recent-items cleanup is skipped.
						if (purchaseOrderID != null) {
							Long[] purchaseOrderList = new Long[purchaseOrderID.length];
							int i = 0;
							for (String tempPOId : purchaseOrderID) {
								// Each checkbox value must be numeric; for example ["12","15"]
								// becomes [12, 15].
								purchaseOrderList[i] = Long.valueOf(tempPOId);
								i++;
							}
							ServiceDeskUtil.getInstance().deleteRecentItems("PurchaseOrder", purchaseOrderList);
						}
					} catch (Exception e) {
						ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete purchase Order.");
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				} else if (module == "delete_invoice" && canModify) {
					String inventoryDateID = req.getParameter("invDetID");
					String poId = req.getParameter("poID");
					// A missing poID makes new Long throw before the response is set up, which
					// ends in the outer catch.
					String currentStatusName = putil.getPurchaseOrderStatus(new Long(poId));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter pout = res.getWriter();

					try {
						if (!"Closed".equals(currentStatusName) && !"Canceled".equals(currentStatusName)) {
							putil.deleteInvoice(inventoryDateID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>" + e.getMessage() + "</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				}

				else if (module == "delete_payment" && canModify) {
					String paymentDateID = req.getParameter("paymentDetID");
					String poId = req.getParameter("poID");
					String currentStatusName = putil.getPurchaseOrderStatus(new Long(poId));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					String message = null;
					PrintWriter pout = res.getWriter();

					try {
						if (!"Closed".equals(currentStatusName) && !"Canceled".equals(currentStatusName)) {
							putil.deletePayment(paymentDateID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						pout.print("<result>");
						pout.print("<status>500</status>");
						pout.print("<error>" + e.getMessage() + "</error>");
						pout.print("</result>");
						pout.close();
						return null;
					}
					pout.print("<result>");
					pout.print("<status>200</status>");
					pout.print("</result>");
					pout.close();
					return null;
				} else if (module != "update_list_view") {
					// Replies with a site's name and address as JSON, with status 500 when the
					// lookup fails.
					if (module == "get_site_details") {
						String siteId = req.getParameter("siteid");
						res.setContentType("application/json");
						res.setCharacterEncoding("UTF-8");
						res.setHeader("Content-disposition", "attachment; filename=siteDetails.json");
						PrintWriter pout = res.getWriter();
						Hashtable site = null;
						JSONObject responseJSON = new JSONObject();
						try {
							site = sdUtil.getOrganizationDetails(Long.valueOf(siteId));
						} catch (Exception ex) {
							ex.printStackTrace();
							responseJSON.put("status", "500");
							pout.print(responseJSON);
							pout.close();
							return null;
						}
						// getOrgAddress is given "##" here and in the other JSON and page replies.
						// The billing, shipping and vendor contact addresses for the new-order
						// page are given a newline instead.
						String value = putil.checkEmptyValue(site.get("NAME"));
						responseJSON.put("status", "200").put("name", value).put("address", putil.checkEmptyValue(putil.getOrgAddress(site, "##")));
						pout.print(responseJSON);
						pout.close();
						return null;
					} else if (module == "get_vendor_details" && canView) {
						String vendorid = req.getParameter("vendorid");
						res.setContentType("application/json");
						res.setCharacterEncoding("UTF-8");
						res.setHeader("Content-disposition", "attachment; filename=vendorDetails.json");
						PrintWriter pout = res.getWriter();
						JSONObject responseJSON = new JSONObject();
						Hashtable vendor = new Hashtable();
						// Vendor "-1" gets a reply of placeholder dashes without any lookup. A
						// missing vendorid makes equals throw, which ends in the outer catch.
						if (vendorid.equals("-1")) {
							responseJSON.put("status", "200").put("name", "-").put("address", "-");
							responseJSON.put("phone", "-").put("fax", "-");
							responseJSON.put("CONTACT_PERSON", "-").put("Email", "-");
							pout.print(responseJSON);
							pout.close();
							return null;
						}
						try {
							HashMap vendorDetails = VendorUtil.getInstance().getActiveVendors(Long.valueOf(vendorid));
							// Hashtable's copy constructor throws NullPointerException on any null
							// key or value. That happens inside this try, so it becomes a 500
							// reply.
							vendor = new Hashtable(vendorDetails);
						} catch (Exception ex) {
							ex.printStackTrace();
							responseJSON.put("status", "500");
							pout.print(responseJSON);
							pout.close();
							return null;
						}
						String value = putil.checkEmptyValue(vendor.get("NAME"));
						responseJSON.put("status", "200").put("name", value).put("address", putil.checkEmptyValue(putil.getOrgAddress(vendor, "##")));
						responseJSON.put("phone", putil.checkEmptyValue(vendor.get("PHONE"))).put("fax", putil.checkEmptyValue(vendor.get("FAX")));
						responseJSON.put("CONTACT_PERSON", putil.checkEmptyValue(vendor.get("CONTACT_PERSON"))).put("Email", putil.checkEmptyValue(vendor.get("EMAIL_ID")));
						pout.print(responseJSON);
						pout.close();
						return null;
					} else if ((module == "print_preview") && canView) {
						res.setContentType("text/html");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						try {
							HashMap custom_param = new LinkedHashMap(1);
							// A null DISPLAYLOGOINPO value makes the unboxing in the if throw,
							// which the catch below reports as text.
							Boolean showImage = (Boolean) DBUtilities.getInstance().getResultObject("SDOrgDetail", null, "DISPLAYLOGOINPO");
							if (showImage) {
								String url = ServiceDeskUtil.getInstance().getCompanyLogo("getURL");
								custom_param.put("COMPANYLOGO", url);
							}
							// Each START value opens an HTML comment and each END value closes it.
							// Placed around template sections, they hide the header, attachments
							// and approval parts in the preview.
							custom_param.put("HIDE_POPREVIEW_HEADER_START","<!--");
							custom_param.put("HIDE_POPREVIEW_HEADER_END","-->");
							custom_param.put("HIDE_TAG_START_FOR_ATTACHEMENT_PRINTPREVIEW","<!--");
							custom_param.put("HIDE_TAG_END_FOR_ATTACHEMENT_PRINTPREVIEW","-->");
							custom_param.put("HIDE_APPROVE_TAG_START","<!--");
							custom_param.put("HIDE_APPROVE_TAG_END","-->");
							custom_param.put("SDPNONCE",SecurityUtil.getInstance().getCSPNonce(req));
							custom_param.put("PO_CURRENCY", putil.getPOCurrencySymbol(Long.valueOf(purchaseOrderId)));
							Boolean darkMode = (Boolean)PersonalizationUtil.getInstance().getPersonalizedValue("userTheme","nightMode");
							// A missing personalization value is sent as "false".
							custom_param.put("DARK_MODE",darkMode == null ? "false":Boolean.toString(darkMode));
							pout.println(putil.getPrintPreviewHTML(null, Long.valueOf(purchaseOrderId), SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "poprintpreview.html", custom_param, req).toString());
						} catch (Exception e) {
							e.printStackTrace();
							pout.println(e.getMessage());
						}
						pout.close();
						return null;
					} else if ((module == "add_new_po" && canCreate) || (module == "update_po" && canModify)) {
						String purchaseOrderID = req.getParameter("po_id");
						// Under restricted access, every linked purchase request's site must be
						// reachable by the technician. The first unreachable one forwards to
						// AuthError before anything is written.
						if(f.getRequestIds() != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
							PurchaseRequestRepository requestRepository = new PurchaseRequestRepository();
							List<Long> pr_List = new ArrayList<Long>(Arrays.asList(f.getRequestIds()));
							for(int i=0;i<pr_List.size();i++) {
								Long siteId = requestRepository.getPurchaseRequestSiteId(pr_List.get(i));
								if(!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
									return mapping.findForward("AuthError");
								}
							}
						}
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						DataObject poDO = null;
						// A requester name that resolves to no ID is refused with status 500
						// before any save is attempted.
						Long req_id = putil.getRequesterID(f.getReqName());
						if (req_id == null) {
							String error = bnd.getString("sdp.purchase.requester.exists");
							pout.print("<result>");
							pout.print("<status>500</status>");
							pout.print("<error>" + error + "</error>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						try {
							// The module string is passed through so that the same call serves
							// both add and update.
							poDO = putil.updatePurchaseOrder(module, req, purchaseOrderID, loggedUser, f);
						} catch (Exception ex) {
							ex.printStackTrace();
							String message = ex.getMessage();
							if (message != null) {
								// Messages about row inserts, duplicate entries or the
								// purchaseorder_uk key are matched case-insensitively and reported
								// as an existing order. On MSP licenses a PurchaseOrder insert
								// statement in the message is treated the same way. Other messages
								// are sent as they are, with status 501.
								if ((message.toLowerCase().indexOf("exception occured while inserting rows") >= 0) || 
										(message.toLowerCase().indexOf("duplicate entry") >= 0) ||
										(message.toLowerCase().indexOf("purchaseorder_uk") >= 0)) {
									message = bnd.getString("sdp.purchase.po.exists");
								} else if (ServiceDeskUtil.isMSPLicense() && (message.indexOf("INSERT INTO PurchaseOrder") >= 0)) {
									message = bnd.getString("sdp.purchase.po.exists");
								}
							} else {
								message = bnd.getString("sdp.purchase.addpo.errorunabletoadd");
							}
							pout.print("<result>");
							pout.print("<status>501</status>");
							pout.print("<error>" + message + "</error>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						// The saved DataObject's first PurchaseOrder row supplies the ID and
						// custom ID used below.
						Row poRow = poDO.getFirstRow("PurchaseOrder");
						try {
							// A failure updating recent items is only logged and does not affect
							// the reply.
							ServiceDeskUtil.getInstance().updateRecentItemsList(poRow.get("PURCHASEORDERID"), "PurchaseOrder", loggedUser);
						} catch (Exception srilExp) {
							logger.log(Level.SEVERE, "Exception while setting recent item list", srilExp);
						}
						String operation = "update";
						if (module == "add_new_po") {
							// Only new orders link the selected purchase requests, using the new
							// order's ID and custom ID.
							if(f.getRequestIds() != null) {
								new PurchaseRequestFactory().associatePurchaseRequest((Long) poRow.get("PURCHASEORDERID"), f.getRequestIds(), (String) poRow.get("POCUSTOMID"), true);
							}
							operation = "add";
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("<operation>" + operation + "</operation>");
						pout.print("<poid>" + poRow.get("PURCHASEORDERID") + "</poid>");
						pout.print("</result>");
						pout.close();
						return null;
					} else if ((module == "show_associated_requests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ViewPR")) {
						return mapping.findForward(module);
					} else if ((module == "editpo") && canModify) {
						req.setAttribute("purchaseCategoryItr", putil.getAllPurchaseCategoryItr());
						req.setAttribute("purchaseCategoryItrForEdit", putil.getAllPurchaseCategoryItr());
						// A missing or non-numeric poID throws here and ends in the outer catch.
						Long poId = new Long(req.getParameter("poID"));
						String currentStatusName = putil.getPurchaseOrderStatus(poId);
						if (!"Canceled".equals(currentStatusName)) {
							req.setAttribute("currency", sdUtil.getDefaultCurrency());
							req.setAttribute("sites", putil.getAllSiteDetails(null));
							HashMap vendorHash = VendorUtil.getInstance().getActiveVendors(null);
							if (vendorHash.size() > 0) {
								ServiceDeskUtil.getAsArrayList(vendorHash, req, "vendorArrayList");
							}
							putil.setPODetails(req, purchaseOrderId, null,"edit");
							putil.setAdditionalFields(req, module);
							Long orgID = sdUtil.getAvailableOrganization();
							Hashtable org = sdUtil.getOrganizationDetails(orgID);
							req.setAttribute("ORG_NAME", putil.checkEmptyValue(org.get("NAME")));
							req.setAttribute("ORG_ADDRESS", putil.checkEmptyValue(putil.getOrgAddress(org, "##")));
							req.setAttribute("LOCATION", putil.checkEmptyValue(org.get("CITY")));
							req.setAttribute("EMAILID", putil.checkEmptyValue(org.get("EMAILID")));
							req.setAttribute("LANDLINE", putil.checkEmptyValue(org.get("LANDLINE")));
							req.setAttribute("MOBILE", putil.checkEmptyValue(org.get("MOBILE")));
							req.setAttribute("FAX", putil.checkEmptyValue(org.get("FAX")));
							req.setAttribute("WEB_URL", putil.checkEmptyValue(org.get("WEB_URL")));
							req.setAttribute("APPROVER_DETAILS", putil.getPOApproverDetails(null));
							HashMap ccHash = putil.getCostCenter(null);

							if (ccHash.size() > 0) {
								ServiceDeskUtil.getInstance();
								ServiceDeskUtil.getAsArrayList(ccHash, req, "COSTCENTER");
							}
							HashMap glc = putil.getGLCode(null);
							if ((glc != null) && (glc.size() > 0)) {
								ServiceDeskUtil.getAsArrayList(glc, req, "GLCODE");
							}
							req.setAttribute("mode", "edit");
							// When exactly one request is linked, that request's products are
							// loaded. If its cost center is null, the page is told the order's
							// cost center may be changed.
							Map<Long, Long> prDetails = new PurchaseRepository().getRequestsRaisedForPO(poId);
							if(prDetails != null && prDetails.size() > 0) {
								if(prDetails.size() == 1) {
									// With a single entry, the first key of the map is the only
									// linked request ID.
									DataObject prDO = new PurchaseRepository().getProducts(new Long[] { (Long)prDetails.keySet().toArray()[0] });
									if(prDO.containsTable("PurchaseRequest")) {
										Long costCenterId = (Long)prDO.getFirstRow("PurchaseRequest").get("COSTCENTERID");
										if(costCenterId == null) {
											req.setAttribute("ChangePOcostcenter","true");
										}
									}
								}
								// Any linked requests, one or several, are listed on the page with
								// an info message.
								req.setAttribute("requestIds", prDetails.keySet());
								req.setAttribute("requestFromModule", "PurchaseRequest");
								ServiceDeskUtil.addInfoMessage(req, new SDResourceBundle(req).getString("sdp.purchase.order.pr.associated.edit.po"));
							}
							return mapping.findForward("editPO");
						} else {
							String operation = "Canceled";
							String message = bnd.getString("sdp.purchase.status.canceled.information");
							res.setContentType("text/xml");
							res.setCharacterEncoding("UTF-8");
							PrintWriter pout = res.getWriter();
							// The canceled reply uses status 200 and carries both the Canceled
							// operation and the notice text in error.
							pout.print("<result><status>200</status><operation>" + operation + "</operation><poid>" + poId + "</poid><error>" + message + "</error></result>");
							pout.close();
							return null;
						}
					} else if ((module == "view") && canView) {
						req.setAttribute("mode", "view");
						req.setAttribute("currency", sdUtil.getDefaultCurrency());
						// The order's name doubles as an existence check: no row means
						// nopurchaseorderfound.
						String poName = (String) DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL), "PONAME");

						if (poName == null) {
							return mapping.findForward("nopurchaseorderfound");
						}
						// A missing or "false" sectionLoad returns the outer viewPurchaseOrder
						// page without loading details. Only other values continue on to fill the
						// details and forward to POGeneral.
						if(("false".equals(req.getParameter("sectionLoad")))||(req.getParameter("sectionLoad") == null)){
							return mapping.findForward("viewPurchaseOrder");
							}

						putil.setPODetails(req, purchaseOrderId, null,"view");
						putil.setAdditionalFields(req, module);

						// The service request tab needs a ServiceDesk build, ServiceCatalog
						// enabled and ViewRequests. Associating service requests also needs
						// ModifyRequests and ModifyPurchaseOrder.
						boolean isEnableServiceReqTab = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && sdAuthUtil.isUserPermitted(req, "ViewRequests");
						boolean isEnableReqTab = (sdAuthUtil.isUserPermitted(req, "ViewPR") || isEnableServiceReqTab);
						boolean isAllowedToAssociateReq = false;
						isAllowedToAssociateReq = (isEnableServiceReqTab && sdAuthUtil.isUserPermitted(req, "ModifyRequests") && sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder"));
						boolean isAllowedToAssociatePR = false;
						isAllowedToAssociatePR = (isEnableReqTab && sdAuthUtil.isUserPermitted(req, "ModifyPR") && sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder"));
						String poStatus = null;
						// PO_ORG_STATUS, when present on the request, takes precedence over
						// PO_STATUS for the check below.
						if(req.getAttribute("PO_ORG_STATUS") == null) {
							poStatus = (String)req.getAttribute("PO_STATUS");
						}else {
							poStatus = (String)req.getAttribute("PO_ORG_STATUS");
						}
						// Purchase requests may only be associated while the order is Open or
						// Pending Approval. For example, a Closed order gets false even with every
						// permission.
						isAllowedToAssociatePR = (isAllowedToAssociatePR && ("Open".equals(poStatus) || "Pending Approval".equals(poStatus)));
						Long orgID = sdUtil.getAvailableOrganization();
						Hashtable org = sdUtil.getOrganizationDetails(orgID);
						req.setAttribute("ORG_NAME", putil.checkEmptyValue(org.get("NAME")));
						req.setAttribute("ORG_ADDRESS", putil.checkEmptyValue(putil.getOrgAddress(org, "##")));
						req.setAttribute("LOCATION", putil.checkEmptyValue(org.get("CITY")));
						req.setAttribute("EMAILID", putil.checkEmptyValue(org.get("EMAILID")));
						req.setAttribute("LANDLINE", putil.checkEmptyValue(org.get("LANDLINE")));
						req.setAttribute("MOBILE", putil.checkEmptyValue(org.get("MOBILE")));
						req.setAttribute("FAX", putil.checkEmptyValue(org.get("FAX")));
						req.setAttribute("WEB_URL", putil.checkEmptyValue(org.get("WEB_URL")));
						req.setAttribute("APPROVER_DETAILS", putil.getPOApproverDetails(null));
						req.setAttribute("ASSOCIATE_REQ", isAllowedToAssociateReq);
						req.setAttribute("ASSOCIATE_PR", isAllowedToAssociatePR);
						req.setAttribute("ENABLE_REQ_TAB", isEnableReqTab);
						req.setAttribute("ENABLE_SERVICE_REQ_TAB", isEnableServiceReqTab);
						req.setAttribute("ENABLE_PURCHASE_REQ", ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ViewPR"));
						//To check whether the current po is annailated. If yes capture the canceled info.
						String statusName = new PurchaseRepository().getPOStatus(Long.valueOf(purchaseOrderId));
						// Canceled orders also show who canceled them, when and why.
						if ("Canceled".equals(statusName)) {
							HashMap<String, String> poData = putil.getPODetails(Long.valueOf(purchaseOrderId));
							req.setAttribute("doneBy", poData.get("doneBy"));
							req.setAttribute("operationalTime", poData.get("operationalTime"));
							req.setAttribute("comments", poData.get("reason"));
						}
						try {
							ServiceDeskUtil.getInstance().updateRecentItemsList(Long.valueOf(purchaseOrderId), "PurchaseOrder", loggedUser);
						} catch (Exception srilExp) {
							logger.log(Level.SEVERE, "Exception while setting recent item list", srilExp);
						}
						// The detail section is rendered through the POGeneral forward at the end
						// of execute.
						module = "POGeneral";
					} else if ((module == "refresh_action_menu") && canView) {
						req.setAttribute("mode", "view");
						req.setAttribute("currency", sdUtil.getDefaultCurrency());
						putil.setPODetails(req, purchaseOrderId,null, "menuview");
						module = "update_top_menu";
					} else if ((module == "newPO") && canCreate) {
						req.setAttribute("purchaseCategoryItr", putil.getAllPurchaseCategoryItr());
						req.setAttribute("mode", "new");
						Long orgID = sdUtil.getAvailableOrganization();
						Hashtable org = sdUtil.getOrganizationDetails(orgID);
						req.setAttribute("ORG_NAME", putil.checkEmptyValue(org.get("NAME")));
						req.setAttribute("ORG_ADDRESS", putil.checkEmptyValue(putil.getOrgAddress(org, "##")));
						req.setAttribute("LOCATION", putil.checkEmptyValue(org.get("CITY")));
						HashMap vendorHash = VendorUtil.getInstance().getActiveVendors(null);
						if (vendorHash.size() > 0) {
							ServiceDeskUtil.getAsArrayList(vendorHash, req, "vendorArrayList");
						}
						req.setAttribute("sites", putil.getAllSiteDetails(null));
						req.setAttribute("currency", sdUtil.getDefaultCurrency());
						req.setAttribute("POREQUESTID", "-");
						req.setAttribute("reqName", sdUtil.getLoggedInUserName(req));
						req.setAttribute("reqID", loggedUser);
						req.setAttribute("CREATEDDATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
						//Default Currency set to PO
						Row row = new CurrencyUtil().getCurrencyDetails(new CurrencyUtil().getBaseCurrencyID());
						String[] poCurrencyList = new String[4];
						poCurrencyList[0] = ((Long)row.get("CURRENCYID")).toString();
						poCurrencyList[1] = (String)row.get("CURRENCYNAME");
						poCurrencyList[2] = (String)row.get("CURRENCYCODE");
						poCurrencyList[3] = (String)row.get("CURRENCYSYMBOL");
						req.setAttribute("poCurrencyList", poCurrencyList);
						HashMap ccHash = putil.getCostCenter(null);
						if (ccHash.size() > 0) {
							ServiceDeskUtil.getAsArrayList(ccHash, req, "COSTCENTER");
						}
						HashMap glc = putil.getGLCode(null);
						if ((glc != null) && (glc.size() > 0)) {
							ServiceDeskUtil.getAsArrayList(glc, req, "GLCODE");
						}
						req.setAttribute("OWNERID", loggedUser);
						req.setAttribute("OWNER", sdUtil.getLoggedInUserName(req));
						// The first PurchaseConfigValue row supplies the defaults below. Without
						// that table, none of them are set.
						DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
						if (pcvDO.containsTable("PurchaseConfigValue")) {
							Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
							Double taxRate = ((Double) pcvRow.get("TAXRATE"));
							if (taxRate != null) {
								req.setAttribute("taxrate", taxRate.toString());
							}
							Object shipAddress = pcvRow.get("SHIPADDRESS");
							Object billAddress = pcvRow.get("BILLADDRESS");
							// A null signing authority becomes an empty string. taxShipping is
							// passed on as is, even when null.
							String signAuth = pcvRow.get("SIGNAUTHORITY") == null ? "" : pcvRow.get("SIGNAUTHORITY").toString();
							Boolean taxShipping = (Boolean) pcvRow.get("TAXSHIPPING");
							req.setAttribute("taxShipping", taxShipping);
							if (billAddress != null) {
								// The billing and shipping defaults are organization IDs, which
								// are expanded here into newline-separated addresses.
								Hashtable billadd = sdUtil.getOrganizationDetails(Long.valueOf(billAddress.toString()));
								req.setAttribute("billingAddress", putil.checkEmptyValue(putil.getOrgAddress(billadd, "\n")));
								req.setAttribute("billAddressID", billAddress.toString());
							}
							if (shipAddress != null) {
								Hashtable shipadd = sdUtil.getOrganizationDetails(Long.valueOf(shipAddress.toString()));
								req.setAttribute("shippingAddress", putil.checkEmptyValue(putil.getOrgAddress(shipadd, "\n")));
								req.setAttribute("shipAddressID", shipAddress.toString());
							}
							req.setAttribute("signingAuthority", signAuth);
							Long pocustomid = (Long) pcvRow.get("CUSTOMPOID");
							// With no stored custom ID the page shows "1".
							req.setAttribute("CUSTOMPO", pocustomid == null ? "1" : pocustomid.toString());
							String terms = (String) pcvRow.get("TERMS");
							if (terms != null) {
								req.setAttribute("terms", terms);
							}
							String remarks = (String) pcvRow.get("REMARKS");
							if (remarks != null) {
								req.setAttribute("remarks", remarks);
							}
							Long costcenter = (Long) pcvRow.get("COSTCENTER");
							if (costcenter != null) {
								req.setAttribute("costcenter", costcenter);
							}

							String approvers = (String) pcvRow.get("APPROVERID");
							if (approvers != null) {
								// Approver IDs are stored comma-separated, so "4,7" becomes
								// ["4","7"]. No trimming is done, so "4, 7" yields " 7".
								String[] tmp = approvers.split(",");
								req.setAttribute("approverList", tmp);
							}
						}
						req.setAttribute("EMAILID", putil.checkEmptyValue(org.get("EMAILID")));
						req.setAttribute("LANDLINE", putil.checkEmptyValue(org.get("LANDLINE")));
						req.setAttribute("MOBILE", putil.checkEmptyValue(org.get("MOBILE")));
						req.setAttribute("FAX", putil.checkEmptyValue(org.get("FAX")));
						req.setAttribute("WEB_URL", putil.checkEmptyValue(org.get("WEB_URL")));
						req.setAttribute("VENDOR_LIST", putil.getVendorJS());
						putil.setAdditionalFields(req, "new");
						req.setAttribute("APPROVER_DETAILS", putil.getPOApproverDetails(null));
						putil.setApprovers(req);
						// setRequestDetails reports its own errors as failure messages, so the
						// page still renders when the selected requests are rejected. Its
						// shipping, cost center and currency values replace the defaults set
						// above.
						if(f.getRequestIds() != null) {
							setRequestDetails(req, f.getRequestIds());
							req.setAttribute("requestIds", f.getRequestIds());
						}
						req.setAttribute("ISAPPROVALENABLED", Boolean.TRUE);
						module = "POGeneral";
					} else if ((module == "refresh_menu") && canView) {
						req.setAttribute("mode", "view");
						req.setAttribute("currency", sdUtil.getDefaultCurrency());
						putil.setPODetails(req, purchaseOrderId,null,"view");
						putil.setAdditionalFields(req, module);
						Long orgID = sdUtil.getAvailableOrganization();
						Hashtable org = sdUtil.getOrganizationDetails(orgID);
						req.setAttribute("ORG_NAME", putil.checkEmptyValue(org.get("NAME")));
						req.setAttribute("ORG_ADDRESS", putil.checkEmptyValue(putil.getOrgAddress(org, "##")));
						req.setAttribute("LOCATION", putil.checkEmptyValue(org.get("CITY")));
						req.setAttribute("EMAILID", putil.checkEmptyValue(org.get("EMAILID")));
						req.setAttribute("LANDLINE", putil.checkEmptyValue(org.get("LANDLINE")));
						req.setAttribute("MOBILE", putil.checkEmptyValue(org.get("MOBILE")));
						req.setAttribute("FAX", putil.checkEmptyValue(org.get("FAX")));
						req.setAttribute("WEB_URL", putil.checkEmptyValue(org.get("WEB_URL")));
						req.setAttribute("APPROVER_DETAILS", putil.getPOApproverDetails(null));
						return mapping.findForward("viewPO");
					} else if (module == "reconcilews" && canCreate) {
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						String[] resourceid = req.getParameterValues("resourceid");
 
						if ((resourceid != null) && resourceid.length > 0) {
							for (int i = 0; i < resourceid.length; i++) {

								// A value without a comma makes tmp[1] throw
								// ArrayIndexOutOfBoundsException, which ends in the outer catch.
								String[] tmp = resourceid[i].split(",");
								String poResID=tmp[0];
								String scannedWsName=tmp[1];
								Long scannedWsId=AssetUtil.getInstance().getWorkstationId(scannedWsName);
								if (poResID != null && scannedWsId != null) {
									// The first failed reconcile stops the loop with status 500.
									// Items earlier in the loop have already been reconciled by
									// then.
									try {
										AssetUtil.getInstance().reconcile(scannedWsId, Long.parseLong(poResID), "Workstation");
									} catch (Exception e) {
										e.printStackTrace();
										String message = e.getMessage();
										try {
											// The exception message is tried as a bundle key. When
											// no such key exists, ResourceBundle throws and the
											// raw message is kept.
											message = bnd.getString(message);
										} catch (Exception e1) {
										}
										pout.print("<result>");
										pout.print("<status>500</status>");
										pout.print("<error>" + message + "</error>");
										pout.print("</result>");
										pout.close();
										return null;
									}
								}
							}
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("<message>" + bnd.getString("ae.po.reconcile.success") + "</message>");
						pout.print("</result>");
						pout.close();
						return null;
					} else if ((module == "add_invoice_details") && (canCreate || canModify)) {
						Long poId = new Long(req.getParameter("poID"));
						String currentStatusName = putil.getPurchaseOrderStatus(poId);
						if (!"Canceled".equals(currentStatusName)) {
							res.setContentType("text/xml");
							res.setCharacterEncoding("UTF-8");
							PrintWriter pout = res.getWriter();
							String[] notifyList = req.getParameterValues("notifyList");
							String notifyDays = req.getParameter("notifydays");
							// The value "00" is passed on as null. A missing notifydays parameter
							// makes equals throw outside the inner try, which ends in the outer
							// catch.
							if (notifyDays.equals("00")) {
								notifyDays = null;
							}
							try {
								if (notifyList != null) {
									for (String id : notifyList) {
										// Every user to notify must be active. The first inactive
										// one aborts with status 500, and the message itself is
										// not sent.
										if (!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))) {
											throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
										}
									}
								}
								putil.addInvoiceDetails(req, purchaseOrderId, req.getParameter("invoiceid"), req.getParameter("invoicedateid"), req.getParameter("invoicecomments"),req.getParameter("notifyPaymnt"), notifyList, notifyDays,req.getParameter("paymentDueDate"));
							} catch (Exception e) {
								e.printStackTrace();
								pout.print("<result>");
								pout.print("<status>500</status>");
								pout.print("</result>");
								pout.close();
								return null;
							}
							pout.print("<result>");
							pout.print("<status>200</status>");
							pout.print("</result>");
							pout.close();
							return null;
						} else {
							req.setAttribute("ErrorMsg", bnd.getString("sdp.purchase.status.canceled.information"));
							return mapping.findForward("AuthError");
						}
					} else if ((module == "update_invoice_details") && canModify) {
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						Iterator iterator = null;
						iterator = ServiceDeskUtil.getInstance().getAllTechnicianIterator();
						req.setAttribute("allTechnicians", iterator);
						String[] notifyList = req.getParameterValues("notifyList");
						String notifyDays = req.getParameter("notifydays");
						if (notifyDays.equals("00")) {
							notifyDays = null;
						}
						try {
							if (notifyList != null) {
								for (String id : notifyList) {
									if (!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))) {
										throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
									}
								}
							}
							putil.updateInvoiceDetails(purchaseOrderId, req.getParameter("invoiceid"), req.getParameter("invoiceDetailsID"), req.getParameter("invoicedateid"), req.getParameter("invoicecomments"),req.getParameter("notifyPaymnt"), notifyList, notifyDays,req.getParameter("paymentDueDate"));
						} catch (Exception e) {
							e.printStackTrace();
							pout.print("<result>");
							pout.print("<status>500</status>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("</result>");
						pout.close();
						return null;
					} else if ((module == "add_payment_details") && (canCreate || canModify)) {
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						String totalPrice = putil.getPOTotalPrice(purchaseOrderId);
						String payAmount = req.getParameter("payAmount");
						String paymentExchangeRate = req.getParameter("paymentExchangeRate");
						String[] notifyList = req.getParameterValues("notifyList");
						try {
							if (notifyList != null) {
								for (String id : notifyList) {
									if (!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))) {
										throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
									}
								}
							}
							if (Double.parseDouble(payAmount) <= 0) {
								throw new Exception(bnd.getString("sdp.paymentdetails.addpayamount.jsErr"));
							}
							putil.addPaymentDetails(req, purchaseOrderId, req.getParameter("paymentDate"), req.getParameter("paymentComments"), payAmount,paymentExchangeRate, totalPrice, notifyList, req.getParameter("notifydays"),req.getParameter("paymentDueDate"),req.getParameter("notifyPOPaymnt"));
						} catch (Exception e) {
							e.printStackTrace();
							pout.print("<result>");
							pout.print("<status>500</status>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("</result>");
						pout.close();
						return null;
					} else if ((module == "update_payment_details") && canModify) {
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						String totalPrice = putil.getPOTotalPrice(purchaseOrderId);
						String payAmount = req.getParameter("payAmount");
						String paymentExchangeRate = req.getParameter("paymentExchangeRate");
						String[] notifyList = req.getParameterValues("notifyList");
						try {
							if (notifyList != null) {
								for (String id : notifyList) {
									if (!UserAdminUtil.getInstance().isActiveUser(Long.valueOf(id))) {
										throw new Exception(bnd.getString("sdp.admin.workflow.statement.invaliduser"));
									}
								}
							}
							putil.updatePaymentDetails(purchaseOrderId, req.getParameter("paymentDetailsID"), req.getParameter("paymentDate"), req.getParameter("paymentComments"), payAmount,totalPrice, notifyList, req.getParameter("notifydays"),req.getParameter("paymentDueDate"),req.getParameter("notifyPOPaymnt"),paymentExchangeRate);
						} catch (Exception e) {
							e.printStackTrace();
							pout.print("<result>");
							pout.print("<status>500</status>");
							pout.print("</result>");
							pout.close();
							return null;
						}
						pout.print("<result>");
						pout.print("<status>200</status>");
						pout.print("</result>");
						pout.close();
						return null;
					} else if (module == "pomandatory") {
						putil.setAdditionalFields(req,"edit");
						putil.setPOAdditionalFieldValue(req, purchaseOrderId); 
						return mapping.findForward("pomandatory");			
					}	
					else if(module == "updateMandatory") {
						String pomansave = "false";
						ArrayList mfields = putil.getPOCloseMandatoryFieldKeys();
						Hashtable mfieldValue = new Hashtable() ;
						String key1 = "";
						String temp = "";
						for(int i=0,m = mfields.size();i<m;i++) {
							key1 = (String)mfields.get(i);
							String type = "";
							// Each request parameter name is the type prefix, an underscore and
							// the key. For example, "UDF_CHAR1" is read from "char_UDF_CHAR1", and
							// a key matching no type is read from "_" plus the key.
							if(key1.indexOf("UDF_CHAR")!=-1) {
								type = "char";
							}
							else if(key1.indexOf("UDF_LONG")!=-1){
								type = "long";
							}
							else if(key1.indexOf("UDF_DATE")!=-1) {
								type = "date";
							}
							temp=type+"_"+key1;
							// Hashtable rejects null values, so a missing parameter throws here
							// and ends in the outer catch.
							mfieldValue.put(key1, req.getParameter(temp));
						}
						putil.updatePOMandatoryFields(purchaseOrderId, mfieldValue);
						pomansave = "true";
						req.setAttribute("pomansave", pomansave);
						req.setAttribute("PURCHASEORDERID", purchaseOrderId);
						String fwdStr = "/PurchaseOrder.do?module=view&poID="+purchaseOrderId+"&sectionLoad=false";
						// The path targets the view module with sectionLoad=false, which the view
						// branch answers with the viewPurchaseOrder page.
						ActionForward afwd =  new ActionForward(fwdStr,true);
						return afwd;
					}			
					else {
						res.setContentType("text/html");
						res.setCharacterEncoding("UTF-8");
						PrintWriter pout = res.getWriter();
						pout.println(bnd.getString("sdp.purchase.po.nopermission"));
						pout.close();
					}

				}
			}
		} catch (Exception e) {
			String message = bnd.getString("sdp.puchase.POAct.OPFail");
			logger.log(Level.SEVERE, message, e);
			ServiceDeskUtil.addFailureMessage(req, message, true);
		}
		req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.purchase"));
		// The forward is named by module, which some branches reassign to productPopUpPage,
		// servicePopUpPage, POGeneral or update_top_menu.
		return mapping.findForward(module);
	}
	
	/**
	 * Validates the selected purchase requests and copies their vendor, items, dates, cost center
	 * and vendor currency into request attributes for the new-order page. The first failed check
	 * stops the work, and its message becomes a failure message on the request, while attributes
	 * set before that point remain. No exception leaves the method because all are caught.
	 */
	private void setRequestDetails(HttpServletRequest req, Long[] requestIds) throws Exception {
		try {
			// Queries the purchaseRequest view for the given IDs, grouped by item name with
			// quantities summed, so the same item across several requests appears once.
			QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
			queryObj.addFields(new String[] { "date_required", "shipping_details", "category", "product", "service", "quantity", "item_name", "item_request_id", "estimated_cost", "vendor_id", "requester_name", "vendor", "po_request_id", "status_name", "costcenter", "componenttype", "partno"});
			Compare criteria = new Compare("request_id", requestIds, QueryConstants.IN);
			queryObj.addCriteria(criteria);
			queryObj.addGroupFields(new String[] { "item_name" });
			List<AggregateColumn> aggregateColumns = new ArrayList<AggregateColumn>();
			aggregateColumns.add(new AggregateColumn("quantity", "SUMMATION"));
			queryObj.addAggregateFields(aggregateColumns);
			DataObject dObj = new DOManager().getDataObject(queryObj);
			// Rows in purchase_orders mean some requests already have an order; their REQUESTIDs
			// are listed in the error.
			if(dObj.containsTable("purchase_orders")) {
				List alreadyPOCreatedPRs = new ArrayList();
				Iterator it = dObj.getRows("purchase_orders");
				while(it.hasNext()) {
					alreadyPOCreatedPRs.add(((Row)it.next()).get("REQUESTID"));
				}
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.po.already.created.warn")+" - "+alreadyPOCreatedPRs);
			}

			if(dObj.containsTable("request_status")) {
				// Any request whose status is not Open or Approved stops the work, and its
				// HTML-encoded status name is shown in the error.
				Row requestRow = dObj.getRow("request_status", new Criteria(Column.getColumn("request_status", "STATUSNAME"), new String[]{ "Open", "Approved" }, QueryConstants.NOT_IN));
				if(requestRow != null) {
					throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.forinvalidstate.prs", new Object[] { IAMEncoder.encodeHTML((String)requestRow.get("STATUSNAME"))}));
				}
			}

			// Only a single request supplies the date required, shipping address and cost center,
			// replacing the newPO defaults. Several requests leave those defaults in place.
			if(dObj.containsTable("PurchaseRequest") && dObj.size("PurchaseRequest") == 1) {
				Row rowObj = dObj.getFirstRow("PurchaseRequest"); 
				Long requiredBy = (Long)rowObj.get("DATEREQUIRED");
				// DATEREQUIRED is a millisecond time and is shown as yyyy-MM-dd. Null or
				// non-positive values are skipped.
				if((requiredBy != null) && (requiredBy > 0)){
					req.setAttribute("DATEREQUIRED", new SimpleDateFormat("yyyy-MM-dd").format(new Date(requiredBy)));
				}
				String shippingAddress = (String)rowObj.get("SHIPPING_DETAILS");
				if(shippingAddress != null){
					req.setAttribute("shippingAddress", shippingAddress);
				}
				Long costCenter = (Long)rowObj.get("COSTCENTERID");
				if(costCenter != null) {
					req.setAttribute("costcenter",costCenter);
				}else {
					// Setting a servlet attribute to null removes it, so the configured default
					// cost center is cleared and the page is allowed to pick one.
					req.setAttribute("ChangePOcostcenter","true");
					req.setAttribute("costcenter",null);
				}
			}else if(!dObj.containsTable("PurchaseRequest")) {
				// With no PurchaseRequest rows at all, the requests are treated as invalid for an
				// order.
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.forinvalid.prs"));
			}
			Long vendorId = null;
			if(!dObj.containsTable("vendor")) {
				// Requests without a vendor are refused, and the error names the first request ID
				// passed in.
				throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.similar.pr.withoutvendor.warn") +"<br>PR# "+ requestIds[0]);
			}
			// The first vendor row decides the order's vendor.
			vendorId = (Long)dObj.getFirstRow("vendor").get("VENDORID");
			req.setAttribute("vendorId", vendorId);
			Hashtable vendor = new Hashtable(VendorUtil.getInstance().getActiveVendors(Long.valueOf(vendorId)));
			req.setAttribute("vendorName", POUtil.getInstance().checkEmptyValue(vendor.get("NAME")).toString());
			req.setAttribute("fax", POUtil.getInstance().checkEmptyValue(vendor.get("FAX")).toString());
			req.setAttribute("contactAddress", POUtil.getInstance().checkEmptyValue(POUtil.getInstance().getOrgAddress(vendor, "\n")).toString());
			req.setAttribute("phoneNumber", POUtil.getInstance().checkEmptyValue(vendor.get("PHONE")).toString());
			req.setAttribute("contactPerson", POUtil.getInstance().checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
			req.setAttribute("vendorEmailID", POUtil.getInstance().checkEmptyValue(vendor.get("EMAIL_ID")).toString());

			List<Long> vendors = new PurchaseRequestRepository().getVendorList(requestIds);
			if(vendors.size() > 0) {
				for(Long tempVendorId : vendors) {
					// Any other non-null vendor among the requests stops the work, while null
					// vendors are ignored. For example, vendors [5, null, 5] pass with vendor 5,
					// but [5, 8] fail.
					if(tempVendorId != null && vendorId != null && tempVendorId.longValue() != vendorId.longValue()) {
						throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.createpo.fordiffvendor"));
					}
				}
			}

			if(vendorId != null && dObj.containsTable("requested_items")) {
				Map<Long, Double> productIdMap = new HashMap();
				Map<Long, Double> serviceIdMap = new HashMap();
				Row rowObj = null;
				Long componentId = null;
				Long serviceId = null;
				Iterator it = dObj.getRows("requested_items");
				while(it.hasNext()) {
					rowObj = (Row)it.next();
					componentId = (Long)rowObj.get("COMPONENTID");
					serviceId = (Long)rowObj.get("SERVICEINFOID");
					// Keeps the first estimated cost seen for each component or service. A row
					// that adds neither a new component nor a new service reaches the CATEGORYID
					// check and stops the work when that is null.
					if(componentId != null && !productIdMap.containsKey(componentId)) {
						productIdMap.put((Long)rowObj.get("COMPONENTID"), (Double)rowObj.get("ESTIMATED_COST"));//Won't throw error if estimated cost is null
					}else if(serviceId != null && !serviceIdMap.containsKey(serviceId)) {
						serviceIdMap.put((Long)rowObj.get("SERVICEINFOID"), (Double)rowObj.get("ESTIMATED_COST"));//Won't throw error if estimated cost is null
					}else if(rowObj.get("CATEGORYID") == null) {
						throw new Exception(new SDResourceBundle(req).getString("sdp.purchase.request.cannot.create.po.items.notfound", new Object[] {XSSEncoder.getInstance().encodeHTML((String)rowObj.get("ITEMNAME"))}));
					}
				}

				// Products and services are linked to the vendor before the requested-item map is
				// built from the same DataObject.
				new POUtil().associateProductAndVendor(vendorId, productIdMap);
				new POUtil().associateServiceAndVendor(vendorId, serviceIdMap);

				HashMap requestedItems = new POUtil().setPRRequestedItems(dObj);

				req.setAttribute("purchaseCategoryItrForEdit",new POUtil().getAllPurchaseCategoryItr());
				req.setAttribute("selected_vendorItems",requestedItems);
				req.setAttribute("requestFromModule","PurchaseRequest");
				req.setAttribute("requestedItems",dObj);
				JSONObject object = new CurrencyUtil().getVendorCurrencyInfo(vendorId);
				// The vendor's exchange rate arrives as a string and is parsed to a Double. The
				// currency array uses the same four-slot layout as in newPO and replaces it.
				req.setAttribute("ExchangeRate", Double.valueOf((String)object.get("currencyExchangeRate")));
				String[] poCurrencyList = new String[4];
				poCurrencyList[0] = (String)object.get("currencyId");
				poCurrencyList[1] = (String)object.get("currencyName");
				poCurrencyList[2] = (String)object.get("frequentCurrencyCode");
				poCurrencyList[3] = (String)object.get("currencySymbol");
				req.setAttribute("poCurrencyList", poCurrencyList);
			}
		}catch(Exception exp) {
			exp.printStackTrace();
			// The false flag passed here differs from the true used elsewhere in this class. The
			// message is shown as thrown, including the request IDs or item names it contains.
			ServiceDeskUtil.addFailureMessage(req, exp.getMessage(), false);
		}
	}
}
