/*
 * Adds site and inventory details to asset replenishment records after the base transformer runs.
 * On a GET or ADD, or once the request marks this record's update complete, an absent or null site
 * is replaced with a placeholder whose id is "-1", and a real site's id is captured. GET responses
 * then carry an inventory count that AssetApiUtil computes from that site, the asset module and
 * the optional product.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.Map;

import org.json.JSONObject;

public class AssetReplenishmentTransformer extends EntityTransformer {

	public AssetReplenishmentTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiReq = APIContext.getAPIRequest();
        Long siteId = null;
		Long assetRepId = entityJSON.getId();

		// The update case needs a non-null record id and a transient flag keyed by that id, for
		// example "update_complete_42", that holds Boolean true.
		if (EntityOperation.GET.equals(apiReq.operation) || EntityOperation.ADD.equals(apiReq.operation) || (assetRepId != null && apiReq.getTransientValue("update_complete_"+assetRepId)!=null && (boolean) apiReq.getTransientValue("update_complete_"+assetRepId))) {
            
            // Only a site key that is present is touched, and a present but non-object value
            // counts as no site. On GET with no site object, siteId stays null and is passed on as
            // null.
            if (entityJSON.has("site") ) {
                if(entityJSON.optJSONObject("site")==null)
                    entityJSON.put("site", new JSONObject().put("id", "-1").put("name", SDResourceBundle.getI18nMsg("sdp.admin.technician.addtechnician.nosite")));
                else
                    siteId = entityJSON.getJSONObject("site").optLong("id");
            }
        }


        if (EntityOperation.GET.equals(apiReq.operation)){
	        // The asset_module object is required on GET, because getJSONObject throws when it is
	        // missing.
	        Long productTypeId = entityJSON.getJSONObject("asset_module").getLong("id");
            Long productId = null;
	        // The product id is read only when the product object exists and its id is neither
	        // absent nor JSON null, so a product-less record counts with a null productId.
	        if (entityJSON.optJSONObject("product")!=null && entityJSON.optJSONObject("product").opt("id")!=null && entityJSON.optJSONObject("product").opt("id")!=JSONObject.NULL){
                productId = entityJSON.getJSONObject("product").getLong("id");
            }	        
	        Long inventoryCount = AssetApiUtil.fetchCurrentInventoryCount(siteId, productTypeId, productId);

			DataObject dObj = DataAccessUtil.getInstance().get("AssetReplenishments",  new Criteria(Column.getColumn("AssetReplenishments", "ASSETREPLENISHMENTID"), assetRepId, QueryConstants.EQUAL));

			// The count is attached only when a replenishment row with this id exists in the
			// database.
			if(dObj.containsTable("AssetReplenishments")){
				entityJSON.put("inventory_count", inventoryCount);
			}
	    }
    
	}
}
