/*
 * Customizes the admin handler for the oauth_provider, oauth_feature and oauth_field_map_entry
 * entities: request handling, name fields, list filtering, field metadata and audit history.
 * getContextParam reads the context parameter of the outermost request. When that value is
 * AUTHENTICATION, list queries are narrowed to AUTHENTICATION features and history rows are tagged
 * with that module. Otherwise history is scoped by an OPERATION criterion. Audit history is
 * rewritten in three places: diff building, history row filling and the JSON transforms. Together
 * they rename fields, hide feature_info changes and record a deleted feature as a change on its
 * provider.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class OAuthEntityHandler extends AdminEntityHandler {
    public static final Logger LOGGER = Logger.getLogger(OAuthEntityHandler.class.getName());

    public OAuthEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        try {
            // The flag is set only for non-GET calls on oauth_provider. The finally block repeats
            // the same test, which depends only on the request, so the thread-local entry is
            // removed on every path, including when super throws.
            if (request.getEntityOrRelationshipName().equals("oauth_provider") && !request.operation.equals(EntityOperation.GET)) {
                MDHThreadLocal.setAdditionalInfo("user_profile_pic_add", "true");
            }
            super.handleAPICall(request);
        } catch (Exception e) {
            // Any exception is logged and rethrown as it is, so callers still see the original
            // type.
            LOGGER.log(Level.SEVERE, "Exception occurred while handling operation", e);
            throw e;
        } finally {
            if (request.getEntityOrRelationshipName().equals("oauth_provider") && !request.operation.equals(EntityOperation.GET)) {
                MDHThreadLocal.removeAdditionalInfo("user_profile_pic_add");
            }
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        // get_sso_status is answered here from authentication settings and never reaches the
        // parent handler.
        if ("get_sso_status".equals(operationName)) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
            JSONObject resultJson = new JSONObject();
            resultJson.put("oauth_sso_status", AuthenticationUtil.isOAuthSsoEnabled());
            resultJson.put("collapse_login_form", AuthenticationUtil.canCollapseLoginForm());
            // The dynamic user addition alert is true only when OAuth SSO is allowed and dynamic
            // user addition is enabled.
            resultJson.put("show_dynamic_user_addition_alert",(AuthenticationUtil.isOAuthSsoAllowed() && ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled()));
            resultJson.put("show_redirect_url_alert", OAuthSsoUtil.aliasUpdated);
            // The redirect URL alert is shown only once after an alias update
            if (OAuthSsoUtil.aliasUpdated) {
                // aliasUpdated is a static field shared by every request, so whichever
                // get_sso_status call reads it first clears it.
                OAuthSsoUtil.aliasUpdated = false;
            }
            er.setData(resultJson);
            return new APIResult(er);
        } else if ("get_records_for_history".equals(operationName)) {
            // The parent builds the history records first. Each record that has provider_name then
            // gets a copy under name, so {"provider_name":"P"} also gets "name":"P". The cast
            // requires the data to be a JSONObject array.
            APIResult result = super.handleOperation(apiRequest);
            JSONObject[] json = (JSONObject[]) result.er.getData();
            for (JSONObject innerJson : json) {
                if (innerJson.has("provider_name")) {
                    innerJson.put("name", innerJson.get("provider_name"));
                }
            }
            result.er.setData(json);
            return result;
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        try {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        } catch (DataAccessException e) {
            // The match is made on the message text. A failed foreign key check becomes error 4004
            // with the referenced-delete message. Any other DataAccessException is rethrown
            // unlogged.
            if (e.getMessage().contains("ForeignKey constraint fails")) {
                throw new SDPAPIException("sdp.admin.common.delete.failure.referenced", new Object[]{SDPAPIUtil.getI18NString("zia.entry")}, 4004, (String) null); // No I18N
            }
            throw e;
        } catch (Exception e) {
            // Non-data-access failures are logged before being rethrown.
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting entity", e);
            throw e;
        }
    }

    public boolean isSubReqErrorMsgNeeded() {
        // Returns true for every request.
        return true;
    }

    @Override
    protected Field getNameField(Entity entityObj) {
        // Each of the three OAuth entities has its own display-name field. Any other entity uses
        // the parent's choice.
        if (entityObj.getName().equals("oauth_feature")) {
            return EntityFields.getFieldByName(entityObj, "feature_name");
        } else if (entityObj.getName().equals("oauth_provider")) {
            return EntityFields.getFieldByName(entityObj, "provider_name");
        } else if (entityObj.getName().equals("oauth_field_map_entry")) {
            return EntityFields.getFieldByName(entityObj, "sd_field_name");
        }
        return super.getNameField(entityObj);
    }

    @Override
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field field = getNameField(entityObj);
        // Takes the first row of the name field's table and casts the column value to String, so
        // that column must hold text.
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        // Starts from the parent's criteria and narrows them only when the outermost request's
        // context is AUTHENTICATION.
        Criteria ret = super.getSearchCriteria(input, query);
        // Criteria for AUTHENTICATION Tab
        try {
            if ("AUTHENTICATION".equals(getContextParam())) {
                Criteria primaryCriteria = new Criteria(Column.getColumn("OAuthFeatures", "NAME"), "AUTHENTICATION", QueryConstants.EQUAL);                   //NO I18N
                if (entity.getName().equals("oauth_feature")) {
                    // Features are limited to the one whose NAME is AUTHENTICATION.
                    ret = APIFrameworkUtil.mergeCriteria(ret, primaryCriteria);
                } else if (entity.getName().equals("oauth_provider")) {
                    // For providers, the first join of the query is given a condition that matches
                    // this provider's AUTHENTICATION feature, and the feature ID is selected. A
                    // criterion comparing that ID with null is then merged in. get(0) needs the
                    // query to already have a join.
                    query.addSelectColumn(Column.getColumn("OAuthFeatures", "ID"));  //NO I18N
                    Join join = query.getJoins().get(0);
                    Criteria secondaryCriteria = new Criteria(Column.getColumn("OAuthFeatures", "PROVIDER_ID"), Column.getColumn("OAuthProviders", "ID"), QueryConstants.EQUAL);   //NO I18N
                    join.setCriteria(primaryCriteria.and(secondaryCriteria));
                    ret = APIFrameworkUtil.mergeCriteria(ret, new Criteria(Column.getColumn("OAuthFeatures", "ID"), null, QueryConstants.EQUAL));          //NO I18N
                }
            }
        } catch (Exception e) {
            // Errors are logged and not thrown, so the search runs with the criteria built so far.
            LOGGER.log(Level.SEVERE, "Exception occurred while getting search criteria", e);
        }
        return ret;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        // Field map entries receive the default and user-defined field lists from the user import
        // metadata alongside the normal meta.
        if (apiRequest.entity.getName().equals("oauth_field_map_entry")) {
            JSONObject udfMeta = UserImportUtil.getAdditionalFieldsMeta();
            meta.put("default_fields", udfMeta.get("default_fields"));
            meta.put("user_defined_fields", udfMeta.get("user_defined_fields"));
        } else if (apiRequest.entity.getName().equals("oauth_feature")) {
            JSONObject fields = meta.getJSONObject("fields");
            for (String fieldName : fields.keySet()) {
                // Only the feature_redirect_url field is changed. Its default becomes scheme,
                // "://", web host and the response servlet path joined together.
                if ("feature_redirect_url".equals(fieldName)) {
                    JSONObject field = fields.getJSONObject(fieldName);
                    String protocol = ServiceDeskUtil.getInstance().getScheme();
                    String host = ServiceDeskUtil.getInstance().getSDWebUrl();
                    String redirectUri = protocol + "://" + host + "/servlet/OAuthResponseServlet"; //No I18N
                    field.put("default_value", redirectUri);
                }
            }
        }
        return meta;
    }

    public static String getContextParam() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Sub-requests are followed up through their parents, so nested calls see the top-level
        // call's context. APIContext must hold a request for the current thread.
        while (apiRequest instanceof APIRequest.SubApiRequest) {
            apiRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        }
        return apiRequest.inputData.getContextParam();
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diff = super.getDiff(olddo, newdo);
        // feature_info changes are dropped from history. An import or oauth_field_name change is
        // re-labelled with the old row's SDFIELDNAME. For example, oauth_field_name changing from
        // a to b on a map whose SDFIELDNAME is email becomes email: a to b. For import the old
        // value is null, so only the new value shows. If the lookup fails, the diff is kept
        // unchanged.
        return diff.stream()
                .filter(fieldDiff -> {
                    if ("feature_info".equals(fieldDiff.getFieldOrColName())) return false;
                    return true;
                })
                .map(fieldDiff -> {
                    if ("import".equals(fieldDiff.getFieldOrColName()) || "oauth_field_name".equals(fieldDiff.getFieldOrColName())) {
                        try {
                            String fieldName = (String) olddo.getFirstValue("OAuthFieldMap", "SDFIELDNAME");
                            Object oldValue = "import".equals(fieldDiff.getFieldOrColName()) ? null : fieldDiff.getOldValue();
                            return new FieldDiff(fieldName, null, oldValue, fieldDiff.getNewValue());
                        } catch (DataAccessException e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while getting diff", e);
                            return fieldDiff;
                        }
                    }
                    return fieldDiff;
                }).collect(Collectors.toList());
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if ("AUTHENTICATION".equals(getContextParam())) {
            // History written in the AUTHENTICATION context is tagged with that module.
            historyRow.set("MODULE", "AUTHENTICATION");
        }
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // The parent fills the rows first, and the branch below overwrites some of their columns.
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        String operation = (String) historyRow.get("OPERATION");
        // Deleting an oauth_feature is recorded as a change on oauth_provider. The old bean must
        // hold provider.provider_name and provider.id, and newDO must have a row for hisDiff, or a JSON or
        // null error is thrown after the parent has already filled the rows.
        if ("delete".equals(operation) && "oauth_feature".equals(historyRow.get("ENTITY"))) {
            Row histDiffRow = newDO.getFirstRow(hisDiff);
            APIRequest apiRequest = APIContext.getAPIRequest();
            String providerName = apiRequest.authInfo.oldBean.getJSONObject("provider").getString("provider_name");
            long providerId = apiRequest.authInfo.oldBean.getJSONObject("provider").getLong("id");
            // ENTITYID comes from the provider id of the pre-change bean, while ENTITY is set to
            // oauth_provider.
            historyRow.set("ENTITYID", providerId);
            historyRow.set("ENTITY", "oauth_provider");
            historyRow.set("MODULE", "AUTHENTICATION");
            // The diff row's previous value becomes the provider name, filed under the column
            // oauth_provider.
            histDiffRow.set("PREV_VALUE", providerName);
            histDiffRow.set("COLUMNNAME", "oauth_provider");
        }
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria baseCriteria = super.getHistoryScopeCriteria(navigationInfo);
        if (!"AUTHENTICATION".equals(getContextParam())) {
            // Outside the AUTHENTICATION context, history is limited by an OPERATION criterion
            // with the value OAUTH. In that context the parent's scope is used unchanged.
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "OAUTH", 23, false));
        }
        return baseCriteria;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        JSONObject jsonObject = super.transformHistoryJson(historyJson, historyRowData);
        // Entries carrying an oauth_provider object get its provider_name as name. A missing
        // provider_name gives an empty string.
        JSONObject entityData = jsonObject.optJSONObject("oauth_provider");
        if (entityData != null) {
            entityData.put("name", entityData.optString("provider_name"));
        }
        return jsonObject;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject jsonObject = super.transformHistoryDiffJson(histDiff);
        // The field object and its name must be present, or the JSON getters throw.
        JSONObject inputField = jsonObject.getJSONObject("field");
        String fieldName = inputField.getString("name");
        ApiInterface apiBnd = ApiInterfaceUtil.getApiInterfaceImpl();

        if ("additional_fields".equals(fieldName)) {
            inputField.put("display_name", apiBnd.getI18nMsg("sdp.admin.leftpanel.customfields.home"));
            // Both values are mapped to custom field display names. A missing value is passed on
            // as an empty string.
            jsonObject.put("previous_value", UserImportUtil.getUdfDisplayName(jsonObject.optString("previous_value")));
            jsonObject.put("current_value", UserImportUtil.getUdfDisplayName(jsonObject.optString("current_value")));
        } else if (fieldName.startsWith("default_fields") || fieldName.startsWith("user_defined_fields")) {
            inputField.put("display_name", UserImportUtil.getUdfDisplayName(fieldName));
            String currentValue = jsonObject.optString("current_value");
            // Only the literal values "true" and "false" are swapped for enabled or disabled text.
            // Any other current value is left as it is.
            if ("true".equals(currentValue) || "false".equals(currentValue)) {
                jsonObject.put("current_value", apiBnd.getI18nMsg(currentValue.equals("true") ? "common.enabled" : "common.disabled"));
            }
        } else if ("oauth_sso_enabled".equals(fieldName) || "collapse_login_form".equals(fieldName)) {
            // SSO and login form toggles: only the new state is shown
            jsonObject.remove("previous_value");
            inputField.put("display_name", "oauth_sso_enabled".equals(fieldName) ? apiBnd.getI18nMsg("sso.mode.title", new String[]{apiBnd.getI18nMsg("auth.oauth.common.authtype.oauth")}) : apiBnd.getI18nMsg("loginform.collapse"));
            // current_value must exist. Any value other than "true" is shown as disabled.
            jsonObject.put("current_value", apiBnd.getI18nMsg(jsonObject.getString("current_value").equals("true") ? "common.enabled" : "common.disabled"));
        }

        return jsonObject;
    }
}
