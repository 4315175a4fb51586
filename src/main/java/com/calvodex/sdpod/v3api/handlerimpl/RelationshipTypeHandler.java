/*
 * Serves relationship types by reading association types through the list API and expanding each
 * one into a forward entry and an inverse entry, so both directions of a relationship can be
 * chosen. The fields offered for allowed values are id, name and inverse_name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationshipTypeHandler extends CachedEntityHandler {
    public RelationshipTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id","name","inverse_name"};
    }

    protected JSONArray converToJSONArray(APIRequest apiRequest,SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray toReturn = new JSONArray();
        // Runs the association_type list call as the current user, passing the caller's list_info
        // through so its paging and filters carry over.
        APIRequest associationType = SDPAPIUtil.invokeListAPICall("association_type",new JSONObject().put("list_info",(listInfo.getListInfo())), null, null, null, ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null,false);
        if(SDPAPIUtil.isAPICallSuccessfull(associationType)) {
            JSONObject[] response = (JSONObject[]) associationType.er.getData();
            for(JSONObject associationTypeObj : response) {
                JSONObject relationshipType = new JSONObject();
                relationshipType.put("id", associationTypeObj.opt("id"));
                relationshipType.put("name", associationTypeObj.opt("name"));
                relationshipType.put("description", associationTypeObj.opt("description"));
                relationshipType.put("is_inverse",false);
                // Each association type yields two entries that point at each other. The inverse
                // uses the negated id as a string and swaps name with inverse_name. For example,
                // type 5 named Depends on with inverse Required by gives entry 5 whose inverse is
                // -5, then entry -5 named Required by whose inverse is 5.
                relationshipType.put("inverse_type",new JSONObject().put("id",String.valueOf(-associationTypeObj.optLong("id"))).put("name",associationTypeObj.opt("inverse_name")));
                toReturn.put(relationshipType);
                JSONObject inverseRelationshipType = new JSONObject();
                inverseRelationshipType.put("id", String.valueOf(-associationTypeObj.optLong("id")));
                inverseRelationshipType.put("name", associationTypeObj.opt("inverse_name"));
                inverseRelationshipType.put("description", associationTypeObj.opt("description"));
                inverseRelationshipType.put("is_inverse",true);
                inverseRelationshipType.put("inverse_type",new JSONObject().put("id", associationTypeObj.opt("id")).put("name",associationTypeObj.opt("name")));
                toReturn.put(inverseRelationshipType);
            }
        }
        else{
            // A failed call is logged with its result JSON, and an empty array is returned instead
            // of an error.
            Logger.getLogger(RelationshipTypeHandler.class.getName()).log(Level.INFO,"Error in fetching association type:"+associationType.er.getResultJSON(EntityOperation.GET));
        }
        return toReturn;
    }
}
