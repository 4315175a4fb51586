/*
 * Routes barcode screens and barcode AJAX calls for inventory assets to one handler per value of
 * the "method" request parameter. Page handlers set the "tabName" and "leftPanelView" request
 * attributes and return a named forward. Data handlers write JSON or plain text straight to the
 * response and return null, which means no forward. Every handler first checks the
 * CreateInventoryWS and/or ModifyInventoryWS permissions, and the handlers that change data also
 * require POST. Most data handlers branch again on a "mode" parameter and hand the real work to
 * the BarcodeUtil, AssetUtil and ServiceDeskUtil singletons.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.asset.util.BarcodeUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Keeps no per-request state; the logger is the only field, and every handler reads what it needs
 * from the request it is given.
 */
public class BarcodeScanAction {
	private Logger                              logger          =      Logger.getLogger(BarcodeScanAction.class.getName());
	
	/**
	 * The constant is on the left of each equals call, so a missing "method" parameter (null) does
	 * not throw. It falls through every branch to the AuthError forward, the same as an
	 * unrecognised value.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String method = request.getParameter("method");
		if ("loadBarcode".equals(method)){
			return loadBarcode(mapping, form, request, response);
		}
		else if ("createLoadBarcode".equals(method)){
			return createLoadBarcode(mapping, form, request, response);
		}
		else if ("vendorBarcode".equals(method)){
			return vendorBarcode(mapping, form, request, response);
		}
		else if ("createVendorBarcode".equals(method)){
			return createVendorBarcode(mapping, form, request, response);
		}
		else if ("ownBarcode".equals(method)){
			return ownBarcode(mapping, form, request, response);
		}
		else if ("createOwnBarcode".equals(method)){
			return createOwnBarcode(mapping, form, request, response);
		}
		else if ("existingAssets".equals(method)){
			return existingAssets(mapping, form, request, response);
		}
		else if ("createExistingAssets".equals(method)){
			return createExistingAssets(mapping, form, request, response);
		}
		else if ("print".equals(method)){
			return print(mapping, form, request, response);
		}
		else if ("loadHistoryPrint".equals(method)){
			return loadHistoryPrint(mapping, form, request, response);
		}
		else if ("updateHistoryPrint".equals(method)){
			return updateHistoryPrint(mapping, form, request, response);
		}
		else if ("history".equals(method)){
			return history(mapping, form, request, response);
		}
		else if ("labelProperty".equals(method)){
			return labelProperty(mapping, form, request, response);
		}
		else if ("createLabelProperty".equals(method)){
			return createLabelProperty(mapping, form, request, response);
		}
		else if ("showHome".equals(method)){
			return showHome(mapping, form, request, response);
		}
		else{
			return mapping.findForward("AuthError");
		}
	}

	public ActionForward showHome(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Either permission is enough here, while vendorBarcode, existingAssets and labelProperty
		// each ask for a different combination.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			request.setAttribute("leftPanelView", "Barcode Generation");
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			logger.log(Level.INFO, " Action is Scan New Asset(s)");
			return mapping.findForward("showHome");
		}
		else{
				return mapping.findForward("AuthError");
		}
	}
	
	/**
	 * Writes the JSON only when "mode" is absent. A request with any "mode" value passes the
	 * permission check and ends with an empty body and a null forward.
	 */
	public ActionForward loadBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			return mapping.findForward("AuthError");
		}
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
		// The character encoding must be set before getWriter is called, or the writer keeps the
		// container's default encoding.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		String mode = request.getParameter("mode");
		// Boolean.valueOf gives false for null or any text other than "true" in any case, so an
		// absent flag means false.
		Boolean isAssoBarcode = Boolean.valueOf(request.getParameter("isAssoBarcode"));
		Boolean isOnlySiteList = Boolean.valueOf(request.getParameter("isOnlySiteList"));
		if(mode == null){
			Map userSiteList = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
			// Adds the organisation-default entry under key "-1" for SDAdmin users, users without
			// the "Restrict site access" role, and users with the "Resources not in any site"
			// role.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
				userSiteList.put("-1", bnd.getString("sdp.admin.org.technician.organizationdefault"));
			}
			// The size includes the "-1" entry, so one real site plus the default gives size 2 and
			// the "All sites" entry with an empty-string key is added. A lone single site gets no
			// such entry.
			if(isOnlySiteList && userSiteList.size() > 1){
				userSiteList.put("" , bnd.getString("sdp.reports.globalview.allsites"));
			}
			JSONObject userSiteJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(userSiteList));
			JSONObject jsonObj = new JSONObject();
			// The reply always holds "sites" and "allowedBarcodesCount". Only when more than the
			// site list is wanted does it also carry "productTypes" plus either "products", for
			// new assets, or "mappingFields" when isAssoBarcode is true.
			if(!isOnlySiteList){
				Hashtable productTypes = AssetUtil.getInstance().getAllComponentTypesForBarcodes();
				JSONObject productTypesJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productTypes));
				if(!isAssoBarcode){
					Map productsMap = AssetUtil.getInstance().getAllComponentsForBarcodes();
					JSONObject productsJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productsMap));
					jsonObj.put("products", productsJson);
				}
				else{
					// Passes null, the same value createExistingAssets uses when the productType
					// parameter is "-1".
					jsonObj.put("mappingFields", BarcodeUtil.getInstance().getAllMappingFields(null));
				}
				jsonObj.put("productTypes", productTypesJson);
			}
			jsonObj.put("allowedBarcodesCount",BarcodeUtil.getInstance().getAllowedCountForBarcodes());
			jsonObj.put("sites", userSiteJson);
			pout.print(jsonObj.toString());
			pout.close();
		}
		return null;
	}
	
	/**
	 * Without "mode" it builds the same reply as loadBarcode, except that the site list comes from
	 * a different source under an MSP license. It also answers the productTypeChange,
	 * productChange and loadLabelProperty modes. Any other mode leaves the body empty.
	 */
	public ActionForward createLoadBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			return mapping.findForward("AuthError");
		}
		SDResourceBundle bnd = new SDResourceBundle(request);
		request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();
		String mode = request.getParameter("mode");
		Boolean isAssoBarcode = Boolean.valueOf(request.getParameter("isAssoBarcode"));
		Boolean isOnlySiteList = Boolean.valueOf(request.getParameter("isOnlySiteList"));
		if(mode == null){
			Map userSiteList = null;
			// Under an MSP license the sites come from the account utility, called with account id
			// 0 and the logged-in user. The "-1" organisation-default entry is added only in the
			// else branch.
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				long accountId = 0L;
				userSiteList = MSPFactory.getAccountUtil().getSitesForAccount(accountId, ServiceDeskUtil.getInstance().getLoggedInUserID(request), true);
			}
			else{
				userSiteList = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
					userSiteList.put("-1", bnd.getString("sdp.admin.org.technician.organizationdefault"));
				}
			}
			
			// Same rule as in loadBarcode: the "All sites" entry with an empty key is added only
			// for a site-only request that already has more than one entry.
			if(isOnlySiteList && userSiteList.size() > 1){
				userSiteList.put("" , bnd.getString("sdp.reports.globalview.allsites"));
			}
			JSONObject userSiteJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(userSiteList));
			JSONObject jsonObj = new JSONObject();
			if(!isOnlySiteList){
				Hashtable productTypes = AssetUtil.getInstance().getAllComponentTypesForBarcodes();
				JSONObject productTypesJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productTypes));
				if(!isAssoBarcode){
					Map productsMap = AssetUtil.getInstance().getAllComponentsForBarcodes();
					JSONObject productsJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productsMap));
					jsonObj.put("products", productsJson);
				}
				else{
					jsonObj.put("mappingFields", BarcodeUtil.getInstance().getAllMappingFields(null));
				}
				jsonObj.put("productTypes", productTypesJson);
			}
			jsonObj.put("allowedBarcodesCount",BarcodeUtil.getInstance().getAllowedCountForBarcodes());
			jsonObj.put("sites", userSiteJson);
			pout.print(jsonObj.toString());
			pout.close();
		}
		else if("productTypeChange".equals(mode)){
			Long productTypeId = null;
			String productTypeString=request.getParameter("productType");
			// A missing, empty or "-1" productType leaves productTypeId null before it is passed
			// to getAllComponentsWithoutSoftware. Any other non-numeric text makes Long.valueOf
			// throw NumberFormatException.
			if(productTypeString!=null && !("".equals(productTypeString)) && !"-1".equals(productTypeString)){
				productTypeId=(Long.valueOf(productTypeString));
			}
			Map productsMap=AssetUtil.getInstance().getAllComponentsWithoutSoftware(productTypeId);
			AssetUtil.getInstance().getComponentTypeByName(productTypeId);
			Boolean isWorkstation=false;
			// The && evaluates left to right, so isComputerHierarchy is consulted only when
			// isITHelpdesk is true. Otherwise isWorkstation stays false.
			if(MDHSettings.getInstance().isITHelpdesk() && AssetModuleEntityUtil.getInstance().isComputerHierarchy(productTypeId)){
				isWorkstation = true;
			}
			JSONObject productsJson=new JSONObject(ServiceDeskUtil.getInstance().getSortedMap(productsMap));
			// Reply shape: {"productsJson": sorted products of the chosen type, "isWorkstation":
			// boolean}.
			JSONObject productTypeChange=new JSONObject();
			productTypeChange.put("productsJson",productsJson);
			productTypeChange.put("isWorkstation",isWorkstation);
			pout.print(productTypeChange.toString());
			pout.close();
		}
		else if("productChange".equals(mode)){
			// The "product" parameter is required, because Long.valueOf(null) throws
			// NumberFormatException. The reply carries the product's type id and the same
			// workstation flag as productTypeChange.
			Long productTypeId=AssetUtil.getInstance().getComponentTypeId(Long.valueOf(request.getParameter("product")));
			AssetUtil.getInstance().getComponentTypeByName(productTypeId);
			Boolean isWorkstation=false;
			if(MDHSettings.getInstance().isITHelpdesk() && AssetModuleEntityUtil.getInstance().isComputerHierarchy(productTypeId)){
				isWorkstation = true;
			}
			JSONObject productChange=new JSONObject();
			productChange.put("productTypeId",productTypeId);
			productChange.put("isWorkstation",isWorkstation);
			pout.print(productChange.toString());
			pout.close();
		}
		else if("loadLabelProperty".equals(mode)){
			// Writes the label properties from BarcodeUtil as their string form.
			pout.print(BarcodeUtil.getInstance().loadLabelProperty().toString());
			pout.close();
		}
		
		return null;
	}
	
	public ActionForward vendorBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only CreateInventoryWS is accepted, so a user with ModifyInventoryWS alone gets
		// AuthError here, unlike showHome.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS"))){
			request.setAttribute("leftPanelView", "Barcode Generation");
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			response.getWriter();
			logger.log(Level.INFO, " Action is adding assets through vendor barcode");
			return mapping.findForward("vendorBarcode");
		}
		else{
				return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward createVendorBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both checks must pass, so a GET from a permitted user still gets AuthError. The method
		// comparison is case-sensitive against "POST".
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS")) && (request.getMethod().equals("POST"))){
			request.setAttribute("leftPanelView", "Barcode Generation");
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			logger.log(Level.INFO, " Action is adding assets through vendor barcode");
			// With a "data" parameter the text is parsed as JSON, and malformed input throws
			// JSONException out of the action. Without it the vendor barcode page is returned
			// instead.
			if(request.getParameter("data") != null){
				JSONObject data = new JSONObject(request.getParameter("data"));
				JSONObject addeddata = BarcodeUtil.getInstance().addAssetsByManulBarcodes(data);
				// PrintWriter.print(Object) writes the JSONObject's toString form.
				pout.print(addeddata);
				pout.close();
			}
			else{
				return mapping.findForward("vendorBarcode");
			}
		}
		else{
				return mapping.findForward("AuthError");
		}
		
		return null;	
	}
	
	public ActionForward ownBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The outer check lets Modify-only users in, but the inner check below sends them to
		// AuthError. In effect only CreateInventoryWS reaches the ownBarcode page.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			response.getWriter();
			request.getParameter("mode");
			if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS"))){
				request.setAttribute("leftPanelView", "Barcode Generation");
				return mapping.findForward("ownBarcode");
			}
			else{
				return mapping.findForward("AuthError");
			}
		}
		else{
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward createOwnBarcode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Requires POST plus either permission. Modes that create assets check CreateInventoryWS
		// again on their own, and the fallback mode does the same.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) && (request.getMethod().equals("POST"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			String mode = request.getParameter("mode");
			if("getSequence".equals(mode)){
				// The productType and site parameters must be numeric, since a missing one makes
				// Long.valueOf throw. isAssoBarcode defaults to false when absent.
				pout.print(BarcodeUtil.getInstance().getBarcodeSequence(Long.valueOf(request.getParameter("productType")),Boolean.valueOf(request.getParameter("isAssoBarcode")),Long.valueOf(request.getParameter("site"))));
				pout.close();
			}
			else if("setPrintLater".equals(mode)){
				// "success" is written only after setPrintLater returns. If it throws, the
				// exception leaves the action and no success text is written.
				BarcodeUtil.getInstance().setPrintLater(Long.valueOf(request.getParameter("historyId")));
				pout.print("success");
				pout.close();
			}
			else if("printBarcodes".equals(mode)){
				JSONObject data = new JSONObject(request.getParameter("data"));
				JSONObject barcodes = new JSONObject();
				// The "historyId" key must be present, since JSONObject.get throws on a missing
				// key. An empty value selects getBarcodesWithPropertyToPrint; any other value,
				// e.g. "42", selects getBarcodesWithProperty.
				if ("".equals(data.get("historyId").toString())) {
					barcodes =  BarcodeUtil.getInstance().getBarcodesWithPropertyToPrint(data);
				}
				else{
					barcodes = BarcodeUtil.getInstance().getBarcodesWithProperty(data);
				}
				// put replaces any existing "userId", so the printed result always carries the
				// logged-in user from the session, not one from the client data.
				barcodes.put("userId", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
				JSONObject addeddata = BarcodeUtil.getInstance().printBarcodes(barcodes);
				pout.print(addeddata);
				pout.close();
			}
			else if("generateBarcodes".equals(mode)){
				// Checked again because the outer condition admits users who only have
				// ModifyInventoryWS, and this mode creates assets.
				if ((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS"))) {
					JSONObject data = new JSONObject(request.getParameter("data"));
					// getBoolean throws JSONException if "isSequence" is missing or not
					// boolean-like; org.json accepts true/false or the strings "true"/"false".
					Boolean isSequence = data.getBoolean("isSequence");
					JSONObject addeddata = new JSONObject();
					if (!isSequence) {
						addeddata = BarcodeUtil.getInstance().addAssetsByManulBarcodes(data);
					}
					else{
						addeddata = BarcodeUtil.getInstance().addAssetsBySequentialBarcodes(data);
					}
					pout.print(addeddata);
					pout.close();
				}
				else{
					return mapping.findForward("AuthError");
				}
		
			}
			else{
				// Any other or missing mode falls back to the ownBarcode page, again only for
				// CreateInventoryWS holders.
				if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS"))){
					request.setAttribute("leftPanelView", "Barcode Generation");
					return mapping.findForward("ownBarcode");
				}
				else{
						return mapping.findForward("AuthError");
				}
			}
		}
		else{
				return mapping.findForward("AuthError");
		}
		return null;	
	}
	
	public ActionForward existingAssets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The existing-assets page needs ModifyInventoryWS; CreateInventoryWS alone is not enough.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			request.setAttribute("leftPanelView", "Barcode Generation");
			return mapping.findForward("existingAssets");
		}
		else{
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward createExistingAssets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Requires POST plus ModifyInventoryWS for all modes. An unknown mode returns the
		// existingAssets page rather than an empty body.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) && (request.getMethod().equals("POST"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			String mode = request.getParameter("mode");
			// Attaches barcodes to existing assets: matched by mapping fields when isSequence is
			// false, or assigned sequentially when it is true.
			if("generateBarcodes".equals(mode)){
				JSONObject data = new JSONObject(request.getParameter("data"));
				Boolean isSequence = data.getBoolean("isSequence");
				JSONObject addeddata = new JSONObject();
				if (!isSequence) {
					addeddata = BarcodeUtil.getInstance().assoBarcodesByMappingFields(data);
				}
				else{
					addeddata = BarcodeUtil.getInstance().associateBarcodesBySequential(data);
				}
				pout.print(addeddata);
				pout.close();
			}
			else if("loadMappingFields".equals(mode)){
				JSONObject mappingField = new JSONObject();
				Long productTypeId = null;
				// A productType of "-1" leaves the type null. A missing parameter does not equal
				// "-1", so it reaches Long.valueOf(null) and throws NumberFormatException; the
				// "site" parameter is required the same way.
				if(!"-1".equals(request.getParameter("productType"))){
					productTypeId = Long.valueOf(request.getParameter("productType"));
				}
				JSONObject mappingFields = BarcodeUtil.getInstance().getAllMappingFields(productTypeId);
				DataObject assetDO = BarcodeUtil.getInstance().getAssetsToAssoBarcodes(productTypeId, Long.valueOf(request.getParameter("site")), null);
				// "count" is the number of rows in the "Resources" table of the DataObject
				// returned for that type and site, with null as the third argument.
				mappingField.put("count", assetDO.size("Resources"));
				mappingField.put("mappingFields", mappingFields);
				pout.print(mappingField);
				pout.close();
			}
			else if("generateMappingDoc".equals(mode)){
				Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				// The reply body is the logged-in user's id; nothing from getMappingHTMLContent is
				// written to the response.
				BarcodeUtil.getInstance().getMappingHTMLContent(Long.valueOf(request.getParameter("historyId")), loggedUser);
				pout.print(loggedUser);
				pout.close();
			}
			else{
				request.setAttribute("leftPanelView", "Barcode Generation");
				return mapping.findForward("existingAssets");
			}
		}
		else{
				return mapping.findForward("AuthError");
		}
		return null;	
	}
	
	public ActionForward print(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Either permission opens the print page; no JSON is written, so the content-type lines
		// only set headers.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			request.setAttribute("leftPanelView", "Barcode Print");
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			logger.log(Level.INFO, " Action is Barcode label generation");
			return mapping.findForward("print");
		}
		else{
				return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward loadHistoryPrint(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) && (request.getMethod().equals("POST"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			request.setAttribute("leftPanelView", "Barcode Print");
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			String mode = request.getParameter("mode");
			logger.log(Level.INFO, " Action is Barcode label generation");
			// Only the "loadHistory" mode writes data; any other mode on a POST falls back to the
			// print page.
			if("loadHistory".equals(mode)){
				JSONObject data = new JSONObject(request.getParameter("data"));
				// The user id is taken from the session and overwrites any "loggedUser" key the
				// client sent, so the history query always uses the caller's own id.
				data.put("loggedUser", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
				pout.print(BarcodeUtil.getInstance().getBarcodeHistory(data));
				pout.close();
			}
			else{
				return mapping.findForward("print");
			}
		}
		else{
				return mapping.findForward("AuthError");
		}
		return null;	
	}
	
	public ActionForward updateHistoryPrint(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) && (request.getMethod().equals("POST"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			request.setAttribute("leftPanelView", "Barcode Print");
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			String mode = request.getParameter("mode");
			logger.log(Level.INFO, " Action is Barcode label generation");
			if("updateHistory".equals(mode)){
				// Passes the raw "data" string through unparsed; any JSON parsing happens in
				// updateBarcodeHistory.
				pout.print(BarcodeUtil.getInstance().updateBarcodeHistory(request.getParameter("data")));
				pout.close();
			}
			else{
				return mapping.findForward("print");
			}
		}
		else{
				return mapping.findForward("AuthError");
		}
		return null;	
	}
	
	public ActionForward history(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			request.setAttribute("leftPanelView", "Barcode History");
			logger.log(Level.INFO, " Action is History");
			return mapping.findForward("history");
		}
		else{
				return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward labelProperty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Uses && here, so both permissions are required, unlike the || checks elsewhere. On
		// success it returns null with no body and no forward.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			return null;
		}
		else{
			return mapping.findForward("AuthError");
		}
	}
	
	public ActionForward createLabelProperty(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Needs both permissions and POST. The add, edit, update and delete modes each write one
		// reply, and an unrecognised mode returns null with an empty body.
		if((ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreateInventoryWS") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) && (request.getMethod().equals("POST"))){
			SDResourceBundle bnd = new SDResourceBundle(request);
			request.setAttribute("tabName", bnd.getString("sdp.header.inventory"));
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter pout = response.getWriter();
			String mode = request.getParameter("mode");
			if("add".equals(mode)){
				JSONObject data = new JSONObject(request.getParameter("data"));
				JSONObject addeddata = BarcodeUtil.getInstance().addLabelProperty(data);
				pout.print(addeddata.toString());
				pout.close();
			}
			else if("edit".equals(mode)){
				// Despite the name, "edit" only reads the stored property for the given id; saving
				// changes goes through "update".
				Long propertyId = Long.valueOf(request.getParameter("propertyId"));
				JSONObject propertyDetails = BarcodeUtil.getInstance().getLabelProperty(propertyId);
				pout.print(propertyDetails.toString());
				pout.close();
			}
			else if("update".equals(mode)){
				JSONObject data = new JSONObject(request.getParameter("data"));
				JSONObject updateddata = BarcodeUtil.getInstance().updateLabelProperty(data);
				pout.print(updateddata.toString());
				pout.close();
			}
			else if("delete".equals(mode)){
				Long propertyId = Long.valueOf(request.getParameter("propertyId"));
				// The reply is the plain message string returned by deleteLabelProperty, not JSON
				// built here.
				String deleteMesage = BarcodeUtil.getInstance().deleteLabelProperty(propertyId);
				pout.print(deleteMesage);
				pout.close();
			}
			return null;
		}
		else{
			return mapping.findForward("AuthError");
		}
	}

	
}
