package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.framework.sqlbuilder.APIUtil;
import com.calvodex.framework.sqlbuilder.ValidationException;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.purchase.PRConstants;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONObject;

public class PurchaseRequestFactory implements BusinessObject {

    private PurchaseRequestRepository repository = null;

    /**
     * Deletes purchase requests after role, feature and site checks. Failures come back as a
     * status code and message in the returned object rather than as exceptions.
     */
    public DataTransferObject deletePR(Long[] requestIds) throws Exception {

        DataTransferObject dto = new DataTransferObject();

        try {
            if (!(ServiceDeskUtil.getInstance().isUserContainsRole("DeletePR")) || !(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())) { //user don't have permission
                throw new ValidationException(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"), PRConstants.AUTHORIZATION_FAILURE.intValue());
            }


            // Every id is checked before any notification, log or delete, so one request in an
            // inaccessible site stops the whole batch.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                for (Long requestId : requestIds) {
                    Long siteId = this.repository.getPurchaseRequestSiteId(requestId);
                    if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
                        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                        dto.statusCode = PRConstants.NO_SITE_PERMISSION;

                        // A null site id means the request belongs to no site. If no name is found
                        // for the site, its id is shown instead.
                        if (siteId != null) {
                            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);

                            if (siteName == null) {
                                siteName = siteId.toString();
                            }

                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletepr") + " '" + siteName + "'", PRConstants.NO_SITE_PERMISSION.intValue());
                        } else {
                            throw new ValidationException(bnd.getString("sdp.purchase.request.nopermission.to.deletepr") + " '" + bnd.getString("sdp.iphone.site.notInAnySite") + "'", PRConstants.NO_SITE_PERMISSION.intValue());
                        }
                    }
                }
            }

            // Notifications and system log entries are written for every id before the delete
            // below, which only then reports its own status.
            for (Long requestId : requestIds) {
                String purchaseRequestName = null;

                JSONObject prDetail = this.repository.getPurchaseRequestDetails(requestId);

                // The details must hold a purchaserequests object with a subject; otherwise the
                // JSON lookup throws and the call ends as a general failure.
                purchaseRequestName = (String) prDetail.getJSONObject("purchaserequests").get("subject");

                deletePRNotification(requestId);

                ServiceDeskUtil.getInstance().populateSystemLog("Purchase", "Purchase Request", "Purchase Request " + purchaseRequestName + " with PR# " + requestId + " is deleted ", null, 2, 3);
            }

            // This result replaces dto, so the delete's status alone decides the clean-up below.
            dto = new APIUtil().delete("purchaserequests", requestIds);

            // Recent items and dynamic notifications for these requests are removed only when the
            // delete succeeds.
            if (dto.statusCode == PRConstants.SUCCESS) {
                ServiceDeskUtil.getInstance().deleteRecentItems("PurchaseRequest", requestIds);

                Criteria criteria = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "Purchase-Request", 0);

                criteria = criteria.and(Column.getColumn("DynamicNotifications", "MODULEID"), requestIds, 8);

                this.repository.delete(criteria);
            } else if (dto.statusCode == PRConstants.DATABASE_FAILURE) {
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.delete.error.message");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.po.already.created.warn");
        } catch (ValidationException ve) {
            ve.printStackTrace();
            dto.statusCode = ve.getErrorCode();
            dto.message = ve.getMessage();
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = exp.getMessage();
        }

        return dto;
    }

    /**
     * All maps are keyed by item name. productDetails and serviceDetails give type ids,
     * requestDetails gives request ids, categoryDetails gives category ids, and
     * modifiedProductDetails maps each new name to the item name it replaces.
     */
    public DataTransferObject addProducts(Map productDetails, Map manufacturerDetails, Map modifiedProductDetails, Map requestDetails, Map categoryDetails, Map serviceDetails)
            throws Exception {

        DataTransferObject dto = new DataTransferObject();
        Boolean isProductUpdate = Boolean.FALSE;
        Boolean isServiceUpdate = Boolean.FALSE;

        try {
            // Holds ids of existing and newly created products. It is passed to the rename step
            // even when no products were given.
            Map<String, Long> productIds = new LinkedHashMap<>();
            if (!productDetails.isEmpty()) {
                List<Long> productTypeIds = new ArrayList<>();
                List<String> productNames = new ArrayList<>();
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewProduct")) {
                    String productName = null;
                    Iterator it = productDetails.keySet().iterator();
                    while (it.hasNext()) {
                        productName = (String) it.next();
                        productTypeIds.add((Long) productDetails.get(productName));
                        productNames.add(productName);
                    }

                    productIds = this.repository.getProductIds(productNames);

                    List<Long> softwareTypeIds = this.repository.getSoftwareTypeIds(productTypeIds);

                    List<String> softwareProductNames = null;
                    // Names whose product type is a software type are handled through software
                    // records first.
                    if (softwareTypeIds != null && softwareTypeIds.size() > 0) {
                        Long productTypeId = null;
                        softwareProductNames = new ArrayList<>(softwareTypeIds.size());

                        Iterator it1 = productDetails.keySet().iterator();
                        while (it1.hasNext()) {
                            productName = (String) it1.next();
                            productTypeId = (Long) productDetails.get(productName);

                            if (softwareTypeIds.contains(productTypeId)) {
                                softwareProductNames.add(productName);
                            }
                        }

                        // These are software names with no software record yet; they are created
                        // and then linked to products.
                        List<String> softwareNames = this.repository.getSoftwareNotInRepository(softwareProductNames);
                        if (softwareNames.size() > 0) {
                            Map<String, Long> softwareDetails = createNewSoftware(softwareNames, manufacturerDetails);

                            addSoftwareProducts(productIds, softwareDetails, productDetails);
                        }

                        // Turn the list into the software names that already existed in the repository
                        for (String softwareName : softwareProductNames) {
                            if (softwareNames.contains(softwareName)) {
                                softwareNames.remove(softwareName);
                            } else {
                                softwareNames.add(softwareName);
                            }
                        }

                        if (softwareNames.size() > 0) {
                            Map<String, Long> softwareDetails = this.repository.getSoftwareIds(softwareNames);
                            addSoftwareProducts(productIds, softwareDetails, productDetails);
                        }
                    }
                    // Runs after the software step, so software products already in productIds are
                    // not created again here.
                    addOtherProducts(productDetails, productIds);
                    isProductUpdate = Boolean.TRUE;
                }
            }
            Map<String, Long> serviceIds = new LinkedHashMap<>();
            if (!serviceDetails.isEmpty() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AddingNewVendorService"))) {
                String serviceName = null;
                List<Long> serviceTypeIds = new ArrayList<>();
                List<String> serviceNames = new ArrayList<>();
                Iterator it = serviceDetails.keySet().iterator();
                while (it.hasNext()) {
                    serviceName = (String) it.next();
                    serviceTypeIds.add((Long) serviceDetails.get(serviceName));
                    serviceNames.add(serviceName);
                }

                serviceIds = VendorServicesUtil.getInstance().getServiceIds(serviceNames);

                addNewServices(serviceDetails, serviceIds);

                isServiceUpdate = Boolean.TRUE;
            }

            // Products and services are permitted separately. When a non-empty group is refused,
            // the rename step is skipped, but rows added for the other group stay.
            if (!productDetails.isEmpty() && !isProductUpdate && !serviceDetails.isEmpty() && !isServiceUpdate) {
                dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewproductsandservices");
            } else {
                if (!productDetails.isEmpty() && !isProductUpdate) {
                    dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                    dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewproducts");
                } else {
                    if (!serviceDetails.isEmpty() && !isServiceUpdate) {
                        dto.statusCode = PRConstants.AUTHORIZATION_FAILURE;
                        dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.request.nopermission.to.addnewservices");
                    } else {
                        // Reached only when every non-empty group was permitted.
                        updateRequestedItemNames(requestDetails, modifiedProductDetails, productIds, categoryDetails, serviceIds);

                        dto.statusCode = PRConstants.SUCCESS;
                        dto.message = "success";
                    }
                }
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
            dto.statusCode = PRConstants.DATABASE_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.request.unknownitemadd.commonerrormeesage");
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = PRConstants.GENERAL_FAILURE;
            dto.message = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("ae.purchase.request.unknownitemadd.commonerrormeesage");
        }

        return dto;
    }

    /**
     * For each key of modifiedProductDetails, renames matching PRRequestedItems rows to that key
     * and sets the category. Assets items also get the component and component type ids, and
     * Services items get the service id; other categories get only the name and category.
     */
    private void updateRequestedItemNames(Map requestDetails, Map modifiedProductDetails, Map productIds, Map categoryDetails, Map serviceIds)
            throws Exception {
        String modifiedProduct = null;
        Iterator it = modifiedProductDetails.keySet().iterator();
        while (it.hasNext()) {
            modifiedProduct = (String) it.next();
            UpdateQuery query = new UpdateQueryImpl("PRRequestedItems");

            query.setUpdateColumn("ITEMNAME", modifiedProduct);

            // categoryDetails needs an entry for every renamed item, since the category decides
            // which link columns are set.
            Long itemCategoryID = (Long) categoryDetails.get(modifiedProduct);

            if (("Assets").equals(new POUtil().getPurchaseCategory(itemCategoryID))) {
                query.setUpdateColumn("COMPONENTID", productIds.get(modifiedProduct));
                query.setUpdateColumn("COMPONENTTYPEID", AssetUtil.getInstance().getComponentTypeId((Long) productIds.get(modifiedProduct)));
            } else if (("Services").equals(new POUtil().getPurchaseCategory(itemCategoryID))) {
                query.setUpdateColumn("SERVICEINFOID", serviceIds.get(modifiedProduct));
            }
            query.setUpdateColumn("CATEGORYID", itemCategoryID);

            Object tempData = requestDetails.get(modifiedProduct);

            Criteria criteria = null;
            // The request value is either a list of request ids, matching items in any of them, or
            // a single request id.
            if (tempData instanceof List) {
                criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), ((List) tempData).toArray(), 8);
            } else {
                criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), (Long) requestDetails.get(modifiedProduct), 0);
            }
            // Rows are matched on their current item name, which is the map value; the key is the
            // name written back.
            criteria = criteria.and(Column.getColumn("PRRequestedItems", "ITEMNAME"), (String) modifiedProductDetails.get(modifiedProduct), 0);

            query.setCriteria(criteria);

            this.repository.update(query);
        }
    }

    private void addOtherProducts(Map<String, Long> productDetails, Map<String, Long> productIds)
            throws Exception {
        String productName = null;
        Long productTypeId = null;

        DataObject dObject = this.repository.createNewEmptyDataObject();

        // Product names are compared without regard to case here, so a requested "laptop" reuses
        // an existing "Laptop" rather than adding a second product. Newly created ids are still
        // stored in productIds under their own spelling.
        Map tempProductIds = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        for (String itemName : productIds.keySet()) {
            tempProductIds.put(itemName, (Long) productIds.get(itemName));
        }

        Iterator it = productDetails.keySet().iterator();
        while (it.hasNext()) {
            productName = (String) it.next();

            if (!tempProductIds.containsKey(productName)) {
                productTypeId = (Long) productDetails.get(productName);
                Row rowObj = new Row("ComponentDefinition");
                rowObj.set("COMPONENTNAME", productName);
                rowObj.set("COMPONENTTYPEID", productTypeId);
                dObject.addRow(rowObj);
            }
        }

        // The table is absent when every name already exists, and then nothing is added.
        if (dObject.containsTable("ComponentDefinition")) {

            // The returned data object carries the generated COMPONENTID values read below.
            dObject = this.repository.add(dObject);

            Row row = null;

            Iterator it1 = dObject.getRows("ComponentDefinition");

            while (it1.hasNext()) {
                row = (Row) it1.next();
                productIds.put((String) row.get("COMPONENTNAME"), (Long) row.get("COMPONENTID"));

                HashMap<String, Object> paramMap = new HashMap<>();
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

                paramMap.put("entityId", row.get("COMPONENTID"));
                paramMap.put("module", "product");
                paramMap.put("operation", "add");
                paramMap.put("currentValue", row.get("COMPONENTNAME"));

                // One audit entry per created product, with an empty diff list.
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }
        }
    }

    private void addNewServices(Map<String, Long> serviceDetails, Map<String, Long> serviceIds)
            throws Exception {
        String serviceName = null;
        Long serviceTypeId = null;

        DataObject dObject = this.repository.createNewEmptyDataObject();

        Iterator it = serviceDetails.keySet().iterator();
        while (it.hasNext()) {
            serviceName = (String) it.next();

            // containsKey compares names exactly here, with none of the case folding done in
            // addOtherProducts.
            if (!serviceIds.containsKey(serviceName)) {
                serviceTypeId = (Long) serviceDetails.get(serviceName);
                Row rowObj = new Row("ServiceInfo");
                rowObj.set("SERVICENAME", serviceName);
                rowObj.set("VENDORSERVICESTYPEID", serviceTypeId);
                dObject.addRow(rowObj);
            }
        }

        if (dObject.containsTable("ServiceInfo")) {

            // The returned data object carries the generated SERVICEINFOID values read below.
            dObject = this.repository.add(dObject);

            Row row = null;

            Iterator it1 = dObject.getRows("ServiceInfo");

            while (it1.hasNext()) {
                row = (Row) it1.next();
                serviceIds.put((String) row.get("SERVICENAME"), (Long) row.get("SERVICEINFOID"));

                HashMap<String, Object> paramMap = new HashMap<>();
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

                paramMap.put("entityId", row.get("SERVICEINFOID"));
                paramMap.put("module", "vendor_service");
                paramMap.put("operation", "add");
                paramMap.put("currentValue", row.get("SERVICENAME"));

                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }
        }
    }

    /**
     * For each software name and software id, makes sure a product and a
     * ComponentDefinitionSoftware link exist, records the component id in productIds and writes an
     * audit entry.
     */
    private void addSoftwareProducts(Map<String, Long> productIds, Map<String, Long> softwareDetails, Map<String, Long> productDetails)
            throws Exception {
        String softwareName = null;

        DataObject dObject = this.repository.createNewEmptyDataObject();
        Iterator it = softwareDetails.keySet().iterator();
        while (it.hasNext()) {
            softwareName = (String) it.next();

            // A name not yet known as a product gets its product row and link row in the same data
            // object, so both are added together.
            if (!productIds.containsKey(softwareName)) {
                Row rowObj = new Row("ComponentDefinition");
                rowObj.set("COMPONENTNAME", softwareName);
                rowObj.set("COMPONENTTYPEID", productDetails.get(softwareName));
                dObject.addRow(rowObj);

                Row swObj = new Row("ComponentDefinitionSoftware");
                swObj.set("COMPONENTID", rowObj.get("COMPONENTID"));
                swObj.set("SOFTWAREID", softwareDetails.get(softwareName));
                dObject.addRow(swObj);
            } else {
                // For an existing product, a link is added only when this software id has no link
                // to any component.
                DataObject dObj = DataAccessUtil.getInstance().get("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareDetails.get(softwareName), 0));

                if (!dObj.containsTable("ComponentDefinitionSoftware")) {
                    Row swObj = new Row("ComponentDefinitionSoftware");
                    swObj.set("COMPONENTID", productIds.get(softwareName));
                    swObj.set("SOFTWAREID", softwareDetails.get(softwareName));
                    dObject.addRow(swObj);
                }
            }
        }

        // A single add covers both tables; it is skipped when neither has rows.
        if ((dObject.size("ComponentDefinition") > 0) || (dObject.size("ComponentDefinitionSoftware") > 0)) {
            this.repository.add(dObject);
        }

        Long componentId = null;
        Row rowObj = null;

        Iterator it1 = softwareDetails.keySet().iterator();
        while (it1.hasNext()) {
            softwareName = (String) it1.next();

            // The link row is looked up in the local data object, so only links created in this
            // call are found. A name whose link already existed keeps whatever id productIds
            // already held for it.
            rowObj = dObject.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), (Long) softwareDetails.get(softwareName), 0));

            if (rowObj != null) {
                componentId = (Long) rowObj.get("COMPONENTID");

                productIds.put(softwareName, componentId);
            }

            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

            paramMap.put("entityId", componentId);
            paramMap.put("module", "product");
            paramMap.put("operation", "add");
            paramMap.put("currentValue", softwareName);

            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
        }
    }
}
