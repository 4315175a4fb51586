/*
 * Fills in one asset-loan related JSON row, choosing a branch by the key the row carries and
 * stopping at the first match: asset, asset_loan, status with extended_to, or loaned_to. The first
 * two branches replace product, state, module or user references with partial data fetched by id.
 * The third marks an on-loan row Expired once its extension date has passed, and the fourth adds
 * an image token under key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class AssetLoanTransformer extends DefaultEntityTransformer{
    public AssetLoanTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        if(entityJSON.has("asset"))
        {
            JSONObject assetJSON = (JSONObject)entityJSON.get("asset");
            // Product and state are always expanded; module is expanded only when the asset
            // carries it.
            JSONObject json = getRefEntityPartialData(Entity.getByName("product"), assetJSON.optJSONObject("product").optLong("id"));
            assetJSON.put("product", json);
            json = getRefEntityPartialData(Entity.getByName("asset_state"),assetJSON.optJSONObject("state").optLong("id"));
            assetJSON.put("state",json);
            if(assetJSON.has("module")){
                json = getRefEntityPartialData(Entity.getByName("module"),assetJSON.optJSONObject("module").optLong("id"));
                assetJSON.put("module",json);
            }
        }
        else if(entityJSON.has("asset_loan"))
        {
            JSONObject loanJSON = (JSONObject)entityJSON.get("asset_loan");
            JSONObject json = getRefEntityPartialData(Entity.getByName("user"), loanJSON.optJSONObject("loaned_to").optLong("id"));
            loanJSON.put("loaned_to", json);
            json = getRefEntityPartialData(Entity.getByName("user"),loanJSON.optJSONObject("created_by").optLong("id"));
            loanJSON.put("created_by",json);
        }
        else if(entityJSON.has("status")&&entityJSON.has("extended_to"))
        {
            // extended_to.value is read as epoch milliseconds. If it is absent, the value is 0; a
            // loan never extended (extended_to null) is left as it is.
            JSONObject extendedTo = entityJSON.optJSONObject("extended_to");
            Long end_time = extendedTo != null ? extendedTo.optLong("value") : 0L;
            if(extendedTo != null && entityJSON.optString("status").equals("On Loan")) { //No i18N
                long currentTime = System.currentTimeMillis();
                Date currentDate = new Date(currentTime);
                Date endDate = new Date(end_time);
                // A negative day difference from now to the end date, as computed by
                // AssetUtil.printDiff, means the extension has passed, so the status becomes
                // Expired.
                int daysDiff= AssetUtil.getInstance().printDiff(currentDate,endDate,null,null);
                if(daysDiff<0)
                {
                    entityJSON.put("status","Expired"); //No i18N
                }
            }
        }
        else if(entityJSON.has("loaned_to")) {
            APIRequest apiRequest= APIContext.getAPIRequest();
            // The token is generated for this entity's name and this row's id within the current
            // API request.
            Object imageToken = ((DefaultEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJSON.getId(), apiRequest,false);
            entityJSON.put("key",imageToken); //No i18N
        }
    }
}
