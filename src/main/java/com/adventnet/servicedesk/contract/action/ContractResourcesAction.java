/*
 * Serves the page that attaches assets (rows of the Resources table) to a maintenance contract.
 * execute first rejects contracts whose parent vendor is deleted or which are not main contracts.
 * It then either answers an XML lookup of resource names in "getResourceName" mode, or saves any
 * submitted resource IDs as ContractDetails rows and fills the product type and product drop-down
 * lists before forwarding to "viewSelectResources". Any exception along the way is reported on the
 * "AuthError" forward with HTTP 400.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.contract.form.ContractResourcesForm;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.ComponentDO;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.VendorUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContractResourcesAction
{

    private Logger logger = Logger.getLogger(ContractResourcesAction.class.getName());

    /**
     * The contract ID comes from the "contractID" request parameter, with the form value used only
     * when the parameter is missing or empty.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        ContractResourcesForm mrf = (ContractResourcesForm) form;

        CVTableModelImpl model = null;
        String searchString = mrf.getSearchString();
        String addResources = mrf.getAddResources();
        String itemsCount = mrf.getItemsCount();
        String productType = mrf.getProductType();
        String products = mrf.getProducts();
        
        String contractID=request.getParameter("contractID");
        if(contractID==null || contractID.equals(""))
        {
        	contractID=mrf.getContractID();
        }
        
        // Every step, including the XML mode and the asset save, sits inside this try, so any
        // failure becomes the failure message and error forward below.
        try{
        if(contractID!=null&&!"".equals(contractID)){
    	   // Checked before anything else, so no assets can be added to a contract whose parent
    	   // vendor is deleted.
    	   Long vendorID = ContractUtil.getInstance().getParentVendor(Long.valueOf(contractID));
   		   if(VendorUtil.getInstance().isDeletedVendor(vendorID)){
    		   throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.vendor.inactive.expired.contract.asset"));
    	   }
        }
        
        // A contract for which isMainContract returns false is rejected with an exception before
        // any list is built or any row is saved.
        if(contractID!=null&&!"".equals(contractID)&&!ContractUtil.getInstance().isMainContract(Long.valueOf(contractID))){
		    throw new Exception(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.contract.update.check.expiredandrenewed"));
        }
        String resourceIds = mrf.getResourceIDs();
        // An empty product type is turned into null so addProductTypes lists every component
        // instead of trying to parse an empty string.
        if(productType != null && !productType.equals("")){
        	request.setAttribute("SelectedProductType", productType);
        }else{
        	productType = null;
        	request.setAttribute("SelectedProductType", productType);
        }
        if(products != null && !products.equals("")){
        	request.setAttribute("SelectedProduct", products);
        }else{
        	products = null;
        	request.setAttribute("SelectedProduct", products);
        }
        request.setAttribute("SearchString", searchString);
        String mode = request.getParameter("mode");
        // Answers with <result><RESOURCES>id:name</RESOURCES>...</result>, with only the names
        // XML-encoded because the keys are numbers. If "resourceID" is absent, split throws
        // NullPointerException and the catch sends the error forward. Returning null ends the
        // request here, so resource IDs submitted in the same request are not saved.
        if(mode != null && mode.equals("getResourceName")){
        	String resourceIDs = request.getParameter("resourceID");
         	String[] resourceID = resourceIDs.split(",");
         	HashMap resourceNames = getResourceNames(resourceID);
         	response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=ResourceName.xml");
            PrintWriter pout = response.getWriter();
            pout.print("<result>");
            Iterator iterator = resourceNames.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry resource = (Map.Entry) iterator.next();
				pout.print("<RESOURCES>" + resource.getKey() + ":"
						+ XSSEncoder.getInstance().encodeXML((String) resource.getValue()) + "</RESOURCES>");
			}
            pout.print("</result>");
            pout.close();
            return null;

        }
        // Saving happens before the lists are built so the success message appears on the same
        // rendered page.
        if(contractID!=null&&!contractID.equals("")){
         if(resourceIds != null && !resourceIds.equals("")){
         	 Long contractIDLong = Long.valueOf(contractID);
        	 String resourceID[] = resourceIds.split(",");
             addAssetsToContract(contractIDLong, resourceID);
             String addSuc = ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.contract.assetList.addSuccess");
             ServiceDeskUtil.addSuccessMessage(request,addSuc);
         	}
        }
        addProductTypes(request, productType);
        if(addResources==null)
        {
            addResources = request.getParameter("addResources");
        }
        
        if(itemsCount==null)
        {
            itemsCount = request.getParameter("itemsCount");
        }
        
        if(searchString==null)
        {
            searchString = request.getParameter("searchString");
        }
        // Stored both on the request and in the form so the rendered page and the next submission
        // carry the contract ID.
        if(contractID!=null&&!contractID.equals(""))
        {
            request.setAttribute("contractID", contractID);
            mrf.setContractID(contractID);
        }
        }
        catch(Exception e)
        {
        	// The exception text is logged and shown as the failure message, while "ErrorMsg"
        	// always carries the same fixed bundle text.
        	logger.log(Level.SEVERE,e.getMessage());
        	ServiceDeskUtil.addFailureMessage(request,e.getMessage(),true);
        	request.setAttribute("ErrorMsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.purchase.request.api.subentity.not.found"));
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        	return mapping.findForward("AuthError");
        }

        return mapping.findForward("viewSelectResources");
    }
    
    /**
     * Publishes two lists of CommonListForm (id, name) as the request attributes "ProductType" and
     * "Products". With a product type, products are limited to components compatible with that
     * type; without one, every ComponentDefinition row is listed as COMPONENTID to COMPONENTNAME.
     * A non-numeric product type makes parseLong throw.
     */
    private void addProductTypes(HttpServletRequest request, String productType) throws Exception
    {
        ArrayList typeList = new ArrayList();
        CommonListForm typeClf = new CommonListForm();
        ArrayList productList = new ArrayList();
        CommonListForm productClf = new CommonListForm();
        Hashtable products = null;
        if(productType != null){
        	products = AssetApiUtil.getInstance().getAllComponent(ProductTypeEntityUtil.getInstance().getProductCompatibleProductTypeIDs(Long
                .parseLong(productType)));
        }else{
        	ComponentDO componentDO = ComponentDO.getInstance();
			DataObject dataObject = AssetUtil
                    .getInstance().getAllComponentsDO();
			Iterator iterator = componentDO
					.getIterator("ComponentDefinition", null, dataObject);
			Hashtable productHashtable = componentDO.getAsTable("COMPONENTID",
					"COMPONENTNAME", iterator);
			products = productHashtable;
        }
        Hashtable productTypes = AssetUtil.getInstance().getAllComponentType();
        // Both tables go through getSortedHash, and the lists are built in that map's key
        // iteration order.
        HashMap sortedProductTypes = ServiceDeskUtil.getInstance().getSortedHash(productTypes);
		HashMap sortedProducts = ServiceDeskUtil.getInstance().getSortedHash(products);
		if(sortedProductTypes!=null)
		{
			Iterator itr = sortedProductTypes.keySet().iterator();
			while(itr.hasNext())
			{
				// The keys are cast to Long, so the maps are expected to be keyed by numeric IDs.
				Long key = (Long)itr.next();
				String value = (String)sortedProductTypes.get(key);
				typeClf = new CommonListForm();
				typeClf.setName(value);
				typeClf.setId(key.toString());
				typeList.add(typeClf);
			}
		}
		request.setAttribute("ProductType", typeList);
		if(sortedProducts!=null)
		{
			Iterator itr = sortedProducts.keySet().iterator();
			while(itr.hasNext())
			{
				Long key = (Long)itr.next();
				String value = (String)sortedProducts.get(key);
				productClf = new CommonListForm();
				productClf.setName(value);
				productClf.setId(key.toString());
				productList.add(productClf);
			}
		}
		request.setAttribute("Products", productList);
    }
    /**
     * Parses every ID first, so a blank or non-numeric entry such as the middle one in "5,,6"
     * throws NumberFormatException before any query runs. It fetches all names with one IN query
     * on Resources. IDs that match no row are simply absent from the result. For example, "12,15"
     * yields a map with those two IDs, each mapped to its RESOURCENAME.
     */
    private HashMap getResourceNames(String[] resourceID) throws Exception {
        Long[] assetIDs = new Long[resourceID.length]; 
        DataObject dObject = null;
        // A LinkedHashMap keeps the rows in the order the query returned them, which is the order
        // written to the XML.
        HashMap resourceNames=new LinkedHashMap();
        for (int i = 0; i < resourceID.length; i++) {
        	assetIDs[i] = Long.parseLong(resourceID[i]);
        }
        if (assetIDs != null && !assetIDs.equals("")) 
        {               	
        	SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
    		sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
        	sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
            Criteria cr = new Criteria(Column.getColumn("Resources","RESOURCEID"), assetIDs, QueryConstants.IN);
            sq.setCriteria(cr);
          dObject =DataAccessUtil.getInstance().get(sq);
        }
        if(dObject!=null) {
			Iterator itr = dObject.getRows("Resources");
			int j = 0;
			while (itr.hasNext()) {
				Row resourceRow = (Row)itr.next();
				resourceNames.put((Long)resourceRow.get("RESOURCEID"), (String)resourceRow.get("RESOURCENAME"));
				j++;
			}
		}
        return resourceNames;
    }
    /**
     * Builds one ContractDetails row per asset in a single DataObject and saves them with one add
     * after the loop. Each asset is validated first, and if validateAssetAssociation throws for
     * any one of them, the save is never reached and none of the assets are added.
     */
    private void addAssetsToContract(Long contractID, String[] resourceIDs) throws Exception{
    	DataObject contractDO = DataAccessUtil.getInstance().constructDataObject();
    	
    	for (int j = 0; j < resourceIDs.length; j++) {
			Long assetId=Long.valueOf(resourceIDs[j]);
			ContractUtil.getInstance().validateAssetAssociation(assetId);
            Row contractDetailsRow = new Row("ContractDetails");
            contractDetailsRow.set("CONTRACTID", contractID);
            contractDetailsRow.set("RESOURCEID", assetId);  
            contractDO.addRow(contractDetailsRow); 	
        }
    	ResourcesUtil.getInstance().add(contractDO);
    }
}
