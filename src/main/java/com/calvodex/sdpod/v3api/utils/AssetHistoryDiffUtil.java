/*
 * Builds asset history diff rows and helps render them. getAssetHistoryDiff turns one changed
 * Field and its old and new values into an AssetHistoryDiff row. It links that row to its parent
 * history row through the history ID and group ID, and adds it to the caller's DataObject. The
 * other methods support display: which field names are tracked for each asset template, whether a
 * sub-module gets diffs, how a secondary key value is read from a bean, how display names get a
 * parent prefix, and which i18n message names an operation. The class keeps no state beyond one
 * shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.AssetField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <h3>AssetHistoryDiffUtil</h3>
 * class handles all util methods for asset history diff logic.
 **/
public class AssetHistoryDiffUtil {

    protected static final Logger LOGGER = Logger.getLogger(AssetHistoryDiffUtil.class.getName());
    /**
     * Holds the one shared instance that getInstance creates on its first call and returns on
     * every later call.
     */
    private static AssetHistoryDiffUtil assetHistoryDiffUtil = null;

    public static AssetHistoryDiffUtil getInstance() {
        if (assetHistoryDiffUtil == null) {
            assetHistoryDiffUtil = new AssetHistoryDiffUtil();
        }
        return assetHistoryDiffUtil;
    }

    /**
     * Method to get asset history diff
     * @param historyRow history row
     * @param apiRequest APIRequest
     * @param newDO DataObject
     * @param field field
     * @param tableName tableName
     * @param oldValue oldValue
     * @param newValue newValue
     * @return historyDiffRow Row
     * @throws DataAccessException if error occurs
     */
    public Row getAssetHistoryDiff(Row historyRow, APIRequest apiRequest, DataObject newDO, Field field, String tableName, Object oldValue, Object newValue) throws DataAccessException {
        // Proceeds only when a field is given and tableName is exactly "AssetHistoryDiff".
        // Otherwise it returns null without touching newDO; for example, tableName "AssetHistory"
        // yields null.
        if (Objects.nonNull(field) && CommonUtil.isValidString(tableName) && "AssetHistoryDiff".equals(tableName)) {
            String fieldName = field.getName();
            // A field with a blank or null name also ends at the final return null, and no row is
            // built.
            if(CommonUtil.isValidString(fieldName)){
                Row historyDiffRow = new Row("AssetHistoryDiff");
                AssetHistoryDiffDO assetHistoryDiffDO = AssetHistoryDiffDO.getInstance();
                AssetHistoryDO assetHistoryDO = AssetHistoryDO.getInstance();
                // The history ID is read from the parent history row, so each diff row points back
                // to the history entry it belongs to.
                Long historyID = assetHistoryDO.getHistoryID(historyRow);
                assetHistoryDiffDO.setHistoryId(historyID, historyDiffRow);
                // This stores the API field name, while the next two setters store the database
                // table and column that back the field.
                assetHistoryDiffDO.setColumnName(fieldName,historyDiffRow);
                String fieldTableName = field.getTableName();
                assetHistoryDiffDO.setTableName(fieldTableName,historyDiffRow);
                String columnName = field.getColumnName();
                assetHistoryDiffDO.setTableColumnName(columnName,historyDiffRow);
                String displayKey = field.getDisplayKey();
                assetHistoryDiffDO.setDisplayName(displayKey,historyDiffRow);
                String displayValue = field.getDisplayValue();
                assetHistoryDiffDO.setFieldDisplayName(displayValue,historyDiffRow);
                Boolean displayKey1 = AssetField.isDisplayKey(field);
                assetHistoryDiffDO.setIsDisplayKey(displayKey1,historyDiffRow);
                // SCHAR fields keep the raw old and new objects in the encrypted-value columns.
                // Every other field is converted to strings for the plain value columns. Each row
                // gets only one of the two column pairs.
                if(AssetField.isSCHARField(field)){
                    assetHistoryDiffDO.setCurrentEncryptedValue(newValue,historyDiffRow);
                    assetHistoryDiffDO.setPreviousEncryptedValue(oldValue, historyDiffRow);
                }
                else {
                    String currentValue = CommonUtil.getString(newValue);
                    assetHistoryDiffDO.setCurrentValue(currentValue,historyDiffRow);
                    String previousValue = CommonUtil.getString(oldValue);
                    assetHistoryDiffDO.setPreviousValue(previousValue, historyDiffRow);
                }
                // The operation comes from the request rather than the field, so every diff built
                // for one request carries the same operation.
                String operation = AssetHistoryUtil.getInstance().getOperation(apiRequest);
                assetHistoryDiffDO.setOperation(operation,historyDiffRow);
                // The group ID is copied from the same history row, so this diff shares the parent
                // entry's group.
                Long groupID = assetHistoryDO.getGroupID(historyRow);
                assetHistoryDiffDO.setGroupId(groupID,historyDiffRow);
                // The row is both added to newDO and returned, so the caller's data object already
                // contains it when the caller uses the result.
                newDO.addRow(historyDiffRow);
                return historyDiffRow;
            }

        }
        return null;
    }


    /**
     * Method to get secondary key value from bean object
     * @param beanObject EntityBeanObject
     * @param field field
     * @return secPkValue Object
     * @throws Exception if error occurs
     */
    public Object  getSecPkValueFromBean(EntityBeanObject beanObject, Field field) throws Exception {
        // Stays null when beanObject is null, when the secondary property is absent, or when it
        // fails CommonUtil.isValid.
        Object result = null;
        if (Objects.nonNull(beanObject)) {
            String fieldName = field.getName();
            // The field name is mapped to a secondary key property name, and that property is read
            // from the bean. For example, if it holds {"name":"CPU1"}, the result is "CPU1".
            String secPK = AssetConstant.SECONDARY_PK.getProperty(fieldName);
            Object secondaryObject = beanObject.opt(secPK);
            if (secondaryObject instanceof JSONObject) {
                result = ((JSONObject) secondaryObject).opt("name");
            } else if (CommonUtil.isValid(secondaryObject)) {
                // A non-JSON value is converted through the field's own FieldType rather than
                // returned as read.
                FieldType fieldType = field.getFieldType();
                result = fieldType.valueOf(field, secondaryObject);
            }
        }
        return result;
    }

    /**
     * Method to check is a sub module history diff
     * @param moduleDetail SDModuleDetail
     * @param entity entity
     * @return boolean
     */
    public boolean isSubHistoryDiff(SDModuleDetail moduleDetail,Entity entity){
        // Returns false for a null moduleDetail; otherwise entity is read, so it must not be null.
        if(Objects.nonNull(moduleDetail)) {
            CustomModuleConstants.CustomEntityType customEntityType = moduleDetail.getCustomEntityType();
            // True for sub-form or sub-entity modules, or for entities listed in
            // HISTORY_NEEDED_SUBENTITIES. ASSET_SUB_SKIP_LIST overrides all three, so a listed
            // entity is always false.
            if ((CustomModuleConstants.CustomEntityType.SUB_FORM == customEntityType || CustomModuleConstants.CustomEntityType.SUB_ENTITY == customEntityType || SoftwareAPIConstants.HISTORY_NEEDED_SUBENTITIES.contains(entity.getName())) && !AssetHistoryConstant.ASSET_SUB_SKIP_LIST.contains(entity.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to get asset history diff fields
     * @param templateApiName templateApiName
     * @return Set
     */
    public Set<String> getHistoryDiffFields(String templateApiName) {
        // Starts from the general set, so a null or blank templateApiName and any name without a
        // case below both get ASSET_HISTORY_DIFF_FIELDS. The method returns the constant's own
        // reference.
        Set<String> list = AssetHistoryConstant.ASSET_HISTORY_DIFF_FIELDS;
        if (CommonUtil.isValidString(templateApiName)) {
            // Matching is exact and case-sensitive. For example, "asset_printer" gets
            // PRINTER_HISTORY_DIFF_FIELDS, but "Asset_Printer" falls to the default.
            switch (templateApiName) {
                case "asset_computer":
                    list = AssetHistoryConstant.COMPUTER_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_firewall":
                    list = AssetHistoryConstant.FIREWALL_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_cisco_ip_phone":
                    list = AssetHistoryConstant.CISCO_IP_PHONE_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_ips":
                    list = AssetHistoryConstant.IPS_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_mobile_device":
                    list = AssetHistoryConstant.MOBILE_DEVICE_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_ntp":
                    list = AssetHistoryConstant.NTP_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_printer":
                    list = AssetHistoryConstant.PRINTER_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_rack":
                    list = AssetHistoryConstant.RACK_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_router":
                    list = AssetHistoryConstant.ROUTER_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_storage_device":
                    list = AssetHistoryConstant.STORAGE_DEVICE_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_switch":
                    list = AssetHistoryConstant.SWITCH_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_ups":
                    list = AssetHistoryConstant.UPS_HISTORY_DIFF_FIELDS;
                    break;
                case "asset_video_encoder":
                    list = AssetHistoryConstant.VIDEO_ENCODER_HISTORY_DIFF_FIELDS;
                    break;
                default:
                    list = AssetHistoryConstant.ASSET_HISTORY_DIFF_FIELDS;
            }
        }
        return list;
    }

    /**
     * Method to append parent display name to field display name
     * @param diffRow Row
     * @param diffObject JSONObject
     * @param parentFieldDisplayName parentFieldDisplayName
     * @param secPKValue secPKValue
     * @return updated JSONObject
     */
    public JSONObject appendParentDisplayName(Row diffRow, JSONObject diffObject, String parentFieldDisplayName, String secPKValue) {
        // When "field" is missing or is not a JSON object, diffObject is returned unchanged.
        // Otherwise it is changed in place and the same object is returned.
        if (diffObject.has("field") && diffObject.get("field") instanceof JSONObject) {
            JSONObject fieldObject = diffObject.getJSONObject("field");
            if (Objects.nonNull(diffRow) && CommonUtil.isValidJSONObject(fieldObject)) {
                // An existing display_name is kept. Only a missing one is filled from the row's
                // FIELD_DISPLAY_NAME, passed through the i18n lookup.
                if (!fieldObject.has("display_name")) {
                    String fieldDisplayName = diffRow.getString("FIELD_DISPLAY_NAME");
                    ApiInterface apiInterfaceImpl = ApiInterfaceUtil.getApiInterfaceImpl();
                    String i18nFieldDisplayName = apiInterfaceImpl.getI18nMsg(fieldDisplayName);
                    fieldObject.put("display_name", i18nFieldDisplayName);
                }
            }
            // display_name must exist by this point. org.json getString throws JSONException when
            // the key is absent, which can happen if diffRow is null and the field object has no
            // display_name.
            String displayName = fieldObject.getString("display_name");
            // For parent "Processors", key "CPU1" and name "Speed", the result is
            // "(Processors-CPU1) Speed". With a blank key it becomes "(Processors) Speed".
            if(CommonUtil.isValidString(secPKValue)) {
                fieldObject.put("display_name", "(" + parentFieldDisplayName + "-" + secPKValue + ") " + displayName);
            }
            else{
                fieldObject.put("display_name", "(" + parentFieldDisplayName + ") " + displayName);
            }
        }
        return diffObject;
    }

    /**
     * Method to get the i18n operation name for the given operation and entity
     * @param operation operation
     * @param entityName entityName
     * @return String
     */
    public String getOperationName(String operation, String entityName){
        // The updated message is the fallback for any operation other than "add" or "delete",
        // including for software entities.
        String i18nOperationName = getAssetHistoryUpdatedMessage();
        // Any entityName containing "software" (case-sensitive substring) uses the installed and
        // uninstalled messages. For example, ("delete", "asset_software") gives the uninstalled
        // text, while ("delete", "asset") gives the deleted text.
        if(entityName.contains("software")){
            if("add".equals(operation)){
                i18nOperationName = getAssetHistorySoftwareAddedMessage();
            } else if("delete".equals(operation)){
                i18nOperationName = getAssetHistorySoftwareDeletedMessage();
            }
        } else if("add".equals(operation)){
            i18nOperationName = getAssetHistoryAddedMessage();
        } else if("delete".equals(operation)){
            i18nOperationName = getAssetHistoryDeletedMessage();
        }
        return i18nOperationName;
    }

    /**
     * Method to get asset history deleted message
     * @return String
     */
    private String getAssetHistoryDeletedMessage() {
        // Each private message helper fetches the ApiInterface on every call and returns the
        // translation of one fixed message key.
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("asset.history.deleted");
    }

    /**
     * Method to get asset history updated message
     * @return String
     */
    private String getAssetHistoryUpdatedMessage() {
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.requests.history.updated");
    }

    /**
     * Method to get asset history added message
     * @return String
     */
    private String getAssetHistoryAddedMessage() {
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.history.added");
    }

    /**
     * Method to get asset history software deleted message
     * @return String
     */
    private String getAssetHistorySoftwareDeletedMessage() {
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.inventory.software.listView.uninstalled");
    }

    /**
     * Method to get asset history software added message
     * @return String
     */
    private String getAssetHistorySoftwareAddedMessage() {
        ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
        return apiInterface.getI18nMsg("sdp.inventory.software.listView.installed");
    }
}
