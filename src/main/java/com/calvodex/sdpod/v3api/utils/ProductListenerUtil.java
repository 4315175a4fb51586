/*
 * Reacts to changes on a product by updating the records that hang off it: it deletes the
 * product's replenishment rows, recomputes or clears depreciation for its assets, and moves its
 * assets to a new product type. The two asset methods page through the asset list API 100 rows at
 * a time, starting at index 1 and advancing while the response's list_info reports has_more_rows.
 * The methods share no state beyond the lazily created singleton, and each one can be called on
 * its own.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetDepreciationBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductListenerUtil
{
    private static final Logger LOGGER = Logger.getLogger(ProductListenerUtil.class.getName());

    /**
     * Singleton holder, filled on the first getInstance call.
     */
    private static ProductListenerUtil util = null;

    /**
     * Returns the shared instance, building it on the first call; if construction throws, the
     * error is logged and null is returned.
     */
    public static ProductListenerUtil getInstance()
    {
        if(util == null)
        {
            try
            {
                if(util == null)
                {
                    util = new ProductListenerUtil();
                }
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * Deletes, one at a time through the delete API, every AssetReplenishments row whose PRODUCTID
     * equals productId; if no row matches, nothing is called.
     */
    public void handleProductModificationForReplenishments(Long productId) throws Exception
    {
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AssetReplenishments", new Criteria(Column.getColumn("AssetReplenishments", "PRODUCTID"), productId, QueryConstants.EQUAL));
        if(dObj != null && dObj.containsTable("AssetReplenishments"))
        {
            Iterator it = dObj.getRows("AssetReplenishments");
            // The same transient map, marking each delete as internal, is passed to every delete
            // call.
            HashMap<String, String> transientMap = new HashMap<>();
            transientMap.put("is_internal", "true");
            while(it.hasNext())
            {
                Row repRow = (Row) it.next();
                Long repId = (Long) repRow.get("ASSETREPLENISHMENTID");
                SDPAPIUtil.invokeDeleteAPI("asset_replenishment", repId, null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, transientMap);
            }
        }
    }

    /**
     * Pages through the product's assets that are not yet depreciated. With a bean, it sends one
     * depreciation request per page; with null, it unsets the calculated flag and removes stored
     * depreciation values for those assets.
     */
    public void handleDepreciationChange(Long productID, AssetDepreciationBean depreciationBean) throws Exception{
        Integer rowCount = 100;
        Integer startIndex = 1;
        // Declared outside the paging loop, so it keeps the ids from every page read so far.
        Collection<Long> assetsArray = new ArrayList<>();
        JSONObject resultObject = null;
        try{
            do {
                // Reset on each pass so that a failed API call leaves it null and ends the loop.
                resultObject = null;
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "id");
                listInfo.put("row_count", rowCount).put("start_index", startIndex);
                // The filter is product.id equal to productID AND is_asset_depreciation false, so
                // assets with depreciation turned on are skipped.
                listInfo.put("search_criteria", new JSONObject().put("field", "product.id")
                        .put("value", productID).put("condition", "is").put("logical_operator", "AND")
                            .put("children", new JSONArray()
                                    .put(new JSONObject().put("field", "is_asset_depreciation").put("value", false)
                                            .put("condition", "is").put("logical_operator","AND"))));
                listInfo.put("fields_required", new JSONArray().put("id").put("product").put("purchase_cost").put("acquisition_date").put("is_asset_depreciation"));
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset", listInfo, null, ServiceDeskUtil.getInstance().getUserId(), true, false);
                if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                    resultObject = apiRequest.er.getResultJSON(EntityOperation.GET);
                    if(resultObject != null){
                        JSONArray resourcesData = resultObject.getJSONArray("asset_assets");
                        JSONArray depreciationValues = new JSONArray();
                        JSONArray assets = new JSONArray();
                        if(depreciationBean != null) {
                            for (int ind = 0; resourcesData != null && ind < resourcesData.length(); ind++) {
                                // Each list element is cast to AssetBean for its typed getters;
                                // the JSON keys read here match fields_required above.
                                AssetBean resource = (AssetBean) resourcesData.getJSONObject(ind);
                                Long resId = resource.getId();
                                Long acquisition_date = resource.getAcquisitionDate();
                                Double purchase_cost = resource.getPurchaseCost();
                                assets.put(resId);
                                // Each asset gets its own copy of the bean's settings plus its id,
                                // cost and acquisition date, so the entries in depreciationValues
                                // do not share the bean.
                                JSONObject depreciationValue = (JSONObject) depreciationBean.clone();
                                depreciationValue.put("asset_id", resId);
                                depreciationValue.put("purchase_cost", purchase_cost);
                                depreciationValue.put("acquisition_date",acquisition_date);
                                depreciationValues.put(depreciationValue);
                            }
                            // Called once per page even when the page holds no assets, in which
                            // case both arrays are empty.
                            new DepreciationApiUtil().depreciationCalculationForAssets(new JSONObject().put("assets", assets).put("depreciation_details",depreciationValues));
                        }
                        else{
                            for (int ind = 0; resourcesData != null && ind < resourcesData.length(); ind++) {
                                AssetBean resource = (AssetBean) resourcesData.getJSONObject(ind);
                                Long resId = resource.getId();
                                assetsArray.add(resId);
                            }
                            // Because assetsArray spans pages, on page two this call receives the
                            // ids from pages one and two together.
                            if(!assetsArray.isEmpty()){
                                AssetDOUtil.getInstance().setIsDepreciationCalculated(false,assetsArray);
                                DepreciationValueDO.getInstance().deleteRows(assetsArray);
                            }
                        }
                        // Example: with rowCount 100, startIndex goes 1, 101, 201 for as long as
                        // has_more_rows is true.
                        if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
                            startIndex+=rowCount;
                        }
                    }
                }
            } while (resultObject != null && resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
        }
        catch(Exception e){
            throw e;
        }
    }

    /**
     * Moves all assets of productID to newProductTypeID. Assets are listed sorted by module and
     * sent to the update operation in batches that share one module, so each request names a
     * single entity.
     */
    public void handleProductTypeChange(Long productID, Long newProductTypeID) throws Exception
    {
        Integer rowCount = 100;
        Integer startIndex = 1;
        ArrayList<String> assetDow = new ArrayList<>();
        JSONObject resultObject = null;
        // Failed ids are gathered across all batches and logged 150 at a time, with any remainder
        // logged at the end.
        ArrayList<Long> failedIDs = new ArrayList<>();
        // API name of the module for the batch being filled; null until the first asset is seen.
        String entityName = null;
        ArrayList<Long> resourceIDs = new ArrayList<>();
        try{
            do{
                resultObject = null;
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "module");
                listInfo.put("row_count", rowCount).put("start_index", startIndex);
                listInfo.put("search_criteria", new JSONObject().put("field", "product.id")
                        .put("value", productID).put("condition", "is").put("logical_operator", "AND"));

                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("asset_asset",listInfo,null,ServiceDeskUtil.getInstance().getUserId(),true,false);
                if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                    resultObject = apiRequest.er.getResultJSON(EntityOperation.GET);
                    if(resultObject != null){
                        JSONArray resourcesData = resultObject.getJSONArray("asset_assets");
                        // Assets are sorted by module; update them in batches of up to 100 per module
                        for ( int i = 0; i<resourcesData.length(); i++){
                            AssetBean resourceData = (AssetBean) resourcesData.getJSONObject(i);
                            // A batch grows only while the module matches and it holds fewer than
                            // 100 ids. Trace: the first asset never matches the null entityName,
                            // so it opens a batch; assets 2 to 100 of the same module join it;
                            // asset 101 or a new module sends the full batch and opens a new one.
                            if(resourceData.getModule().fetchAPIName("asset_asset").equals(entityName) && resourceIDs.size() < 100){
                                resourceIDs.add(resourceData.getId());
                            }
                            else{
                                // Skips sending on the very first asset, when no batch is open
                                // yet.
                                if(entityName != null) {
                                    JSONObject input_data = new JSONObject();
                                    input_data.put("product", new JSONObject().put("id", productID));
                                    input_data.put("module", new JSONObject().put("id", newProductTypeID));
                                    // Each call updates both product and module for every id in
                                    // the batch, using the "modify_type" operation.
                                    APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entityName, resourceIDs.toArray(new Long[0]), null, EntityOperation.UPDATE, input_data, ServiceDeskUtil.getInstance().getUserId(), false, false, "modify_type", null, true, false, null, true);
                                    JSONObject response = req.er.getResultJSON(EntityOperation.UPDATE);
                                    JSONArray result = response.getJSONArray("response_status");
                                    // Only entries whose status equals "Failed", compared without
                                    // regard to case, are recorded.
                                    for (int ind = 0; ind < result.length(); ind++) {
                                        JSONObject obj = result.getJSONObject(ind);
                                        if (obj.getString("status").equalsIgnoreCase("Failed")) {
                                            failedIDs.add(obj.getLong("id"));
                                            // When the list reaches exactly 150 ids it is logged
                                            // with a final argument of 1 and then replaced by an
                                            // empty list.
                                            if (failedIDs.size() == 150) {
                                                ErrorLogUtil.getInstance().populateSystemLog("asset", "modify_type", "Cannot modify product type for the following assets " + failedIDs, null, 1, 1);
                                                failedIDs = new ArrayList<>();
                                            }
                                        }
                                    }
                                }
                                resourceIDs = new ArrayList<>();
                                resourceIDs.add(resourceData.getId());
                                entityName=resourceData.getModule().getAPIName();
                            }
                        }
                        // Same paging rule as in handleDepreciationChange: the start index
                        // advances by 100 while more rows remain.
                        if(resultObject.getJSONObject("list_info").getBoolean("has_more_rows")){
                            startIndex += rowCount;
                        }
                    }
                }
            }while(resultObject != null && resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));
            // Sends the last open batch, which the loop never sends because it flushes a batch
            // only when the next asset fails to fit. It is skipped when no asset was listed.
            if(entityName != null && CommonUtil.isValidCollection(resourceIDs)) {
                JSONObject input_data = new JSONObject();
                input_data.put("product", new JSONObject().put("id", productID));
                input_data.put("module", new JSONObject().put("id", newProductTypeID));
                APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entityName, resourceIDs.toArray(new Long[0]), null, EntityOperation.UPDATE, input_data, ServiceDeskUtil.getInstance().getUserId(), false, false, "modify_type", null, true, false, null, true);
                JSONObject response = req.er.getResultJSON(EntityOperation.UPDATE);
                JSONArray result = response.getJSONArray("response_status");
                for (int ind = 0; ind < result.length(); ind++) {
                    JSONObject obj = result.getJSONObject(ind);
                    if (obj.getString("status").equalsIgnoreCase("Failed")) {
                        failedIDs.add(obj.getLong("id"));
                        if (failedIDs.size() == 150) {
                            ErrorLogUtil.getInstance().populateSystemLog("asset", "modify_type", "Cannot modify product type for the following assets " + failedIDs, null, 1, 1);
                            failedIDs = new ArrayList<>();
                        }
                    }
                }
            }
            // Logs any failed ids left under 150, with a final argument of 2 instead of 1.
            if(!failedIDs.isEmpty()){
                ErrorLogUtil.getInstance().populateSystemLog("asset", "modify_type", "Cannot modify product type for the following assets " + failedIDs.toString(), null, 1, 2);
            }
        }
        catch (Exception e){
            // Every failure, including API errors, reaches the caller wrapped as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
