/*
 * Builds an API response that copies the messages, data, allowed values, list info, permissions,
 * links, meta info and ETag from another EntityOrRelationshipResponse for the same request. It
 * then decorates the output: getResultJSON adds a "tabs" entry once setTabs has supplied one, and
 * getLinkAsObject adds a localized display name and an "actions" header to links that name known
 * asset actions. Which action set applies depends on whether the current request targets a single
 * entity.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetDetailApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabResponse extends EntityOrRelationshipResponse {

    /**
     * Null until setTabs is called; appendTabs adds it to results only when CommonUtil.isValid
     * accepts it.
     */
    private Object	tabs	= null;

    public TabResponse(APIRequest apiRequest, EntityOrRelationshipResponse er) {

        super(apiRequest.getEntityOrRelationshipName(), apiRequest.isBulkOperation());
        addMessages(er.getMessages());

        // er's data is cast to JSONObject, so data of any other type fails here with a
        // ClassCastException.
        setData((JSONObject) er.getData());
        if (er.getAllowedValues() != null) {
            for (String key : er.getAllowedValues().keySet()) {
                addAllowedValues(key, er.getAllowedValues().get(key));
            }
        }

        // Each call rebuilds er's result JSON for the request's operation, so it is built three
        // times for the list info alone.
        if (getListInfoForAllowedValues(apiRequest.operation, er) != null) {
            for (String key : getListInfoForAllowedValues(apiRequest.operation, er).keySet()) {
                addListInfoForAllowedValues(key, (ListInfo) getListInfoForAllowedValues(apiRequest.operation, er).get(key));
            }
        }

        // Permissions, links and meta info are read from er's result JSON; a key absent there
        // becomes null here.
        setPermissions(getPermissions(apiRequest.operation, er));
        setLinks(((JSONArray) getLinks(apiRequest.operation, er)));
        setMetaInfo(getMetaInfo(apiRequest.operation, er));
        setETag(er.getETag());
    }

    /**
     * Returns null when the result has no "list_info" key; the value is cast, so a non-object
     * value there throws.
     */
    public JSONObject getListInfoForAllowedValues(EntityOperation operation, EntityOrRelationshipResponse er) {
        if ((er.getResultJSON(operation)).has("list_info")) {
            return (JSONObject) ((er.getResultJSON(operation)).get("list_info"));
        }
        return null;
    }

    public Object getPermissions(EntityOperation operation, EntityOrRelationshipResponse er) {

        if ((er.getResultJSON(operation)).has("permissions")) {
            return er.getResultJSON(operation).get("permissions");
        }
        return null;
    }

    public Object getLinks(EntityOperation operation, EntityOrRelationshipResponse er) {
        if ((er.getResultJSON(operation)).has("_links")) {
            return (er.getResultJSON(operation)).get("_links");
        }
        return null;
    }

    public Object getMetaInfo(EntityOperation operation, EntityOrRelationshipResponse er) {
        if ((er.getResultJSON(operation)).has("meta_info")) {
            return (er.getResultJSON(operation)).get("meta_info");
        }
        return null;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        // The tabs are added after the parent has built the result, so every result from this
        // response carries them once set.
        JSONObject result = super.getResultJSON(operation);
        appendTabs(result);
        return result;
    }

    @Override
    public JSONObject getLinkAsObject(String rel, String href, String method) {
        JSONObject linkObj = super.getLinkAsObject(rel, href, method);
        appendDisplayKey(linkObj);
        return linkObj;
    }

    /**
     * Adds a localized display name and the "actions" header to asset action links.
     */
    public void appendDisplayKey(JSONObject linkObj) {

        // getString throws when the link has no "name" string.
        String name = linkObj.getString("name");
        APIRequest apiRequest = APIContext.getAPIRequest();

        // No entity id means a list view, so the list-view action set is checked; otherwise the
        // detail-view set is checked.
        if (apiRequest.entityId == null) {
            if (AssetDetailApiUtil.ASSET_LIST_VIEW_ACTIONS.contains(name)) {
                try {
                    linkObj.put("display_name", ServiceDeskUtil.getInstance().getI18nMessageUserLocale(AssetDetailApiUtil.ASSET_ACTIONS_DISPLAY_KEY.get(name)));
                    linkObj.put("header", "actions");
                }
                catch (Exception e) {
                    // Any failure of the localized lookup is rethrown unchecked, which aborts
                    // building the link.
                    throw new RuntimeException(e);
                }
            }
        }
        else {
            if (AssetDetailApiUtil.ASSET_DETAIL_VIEW_ACTIONS.contains(name)) {
                try {
                    linkObj.put("display_name", ServiceDeskUtil.getInstance().getI18nMessageUserLocale(AssetDetailApiUtil.ASSET_ACTIONS_DISPLAY_KEY.get(name)));
                    linkObj.put("header", "actions");
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    protected void appendTabs(JSONObject resultJSON) {
        if (CommonUtil.isValid(tabs)) {
            resultJSON.put("tabs", tabs);
        }
    }

    public void setTabs(JSONArray tabs) {
        this.tabs = tabs;
    }

}
