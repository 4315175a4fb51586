/*
 * Prepares the input JSON for copying an asset. For each field name in a fixed list it reads that
 * field's metadata from the meta info fields object, then copies the source AssetBean's value,
 * substitutes a default, drops the field, or throws SDPAPIException with code 4001.
 * Mandatory-and-unique fields other than name abort the copy, while unique fields holding a value
 * are dropped or abort depending on canSkipFields. UDF groups go through checkFields, which also
 * trims lookup values to id and name, and the returned input then gets a copied name and a history
 * description.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCopyUtil {


    private static final Logger LOGGER = Logger.getLogger(AssetCopyUtil.class.getName());
    private static AssetCopyUtil util = null;

    /**
     * Creates the shared instance on first call; unlike the sibling utilities there is no
     * exception handling here.
     */
    public static AssetCopyUtil getInstance() {
            if (util == null) {
                util = new AssetCopyUtil();
            }
        return util;
    }

    /**
     * "name" is exempt from the unique and mandatory checks; getInputForCopy overwrites it
     * afterwards anyway.
     */
    public static final ArrayList<String> FIELDS_TO_IGNORE = new ArrayList<String>(Arrays.asList("name"));

    /**
     * When true, unique fields with a value and required keys missing from the metadata are
     * skipped silently; when false each throws SDPAPIException 4001 naming the key.
     */
    public boolean canSkipFields = true;

    /**
     * Without a fields object in the meta info, the input holds only name and history_description.
     */
    public JSONObject getInputForCopy(JSONObject metaInfoObject, AssetBean assetBean) throws Exception {
    	JSONObject inpObj = new JSONObject();
        ArrayList<String> fields_required = getFieldsRequired();
        JSONObject fields = CommonUtil.isValidJSONObject(metaInfoObject) ? metaInfoObject.optJSONObject("fields") : null;
        if (fields != null) {
            inpObj = constructAllowedValues(fields_required, fields, assetBean);
        }

        String assetName = assetBean.getName();
        // Example: asset "PC-01" gives name "Copy of PC-01"; a null name yields "Copy of null"
        // through string concatenation.
        inpObj.put("name", "Copy of " + assetName);
        inpObj.put("history_description", "This Asset is created through copy operation from the Asset " + assetName);
        return inpObj;
    }

    /**
     * The bean argument is ignored; the same single-entry map marking the copy operation is
     * returned every time.
     */
    public HashMap getTransKeys(EntityBeanObject obj) {
        HashMap transKeys = new HashMap();
        transKeys.put("from", "CopyOperation");
        return transKeys;
    }

    /**
     * A new list is built on each call, so callers may modify it without affecting later copies.
     */
    public ArrayList<String> getFieldsRequired() {
        ArrayList<String> fieldsRequired = new ArrayList<String>(Arrays.asList("name", "product", "purchase_cost", "vendor", "site", "retain_user_site", "is_loanable", "is_asset_depreciation", "depreciation_detail", "asset_tag", "acquisition_date", "expiry_date", "warranty_expiry", "udf_fields", "history_description"));
        return fieldsRequired;
    }

    /**
     * Filters one UDF group's values against that group's field metadata. Keys present only in
     * data are never copied, and fields whose data value fails CommonUtil.isValid are skipped.
     */
    public JSONObject checkFields(JSONObject fields, JSONObject data) throws SDPAPIException {
        JSONObject inpObj = new JSONObject();
        if (fields != null && data != null) {

            for (String key : fields.keySet()) {
                JSONObject field = fields.optJSONObject(key, null);
                if (CommonUtil.isValid(data.opt(key)) && field != null) {
                    // A unique value cannot be duplicated by a copy, so it is left out or, with
                    // canSkipFields false, aborts the copy.
                    if (isUnique(field) && !FIELDS_TO_IGNORE.contains(key)) {
                        if (!canSkipFields)
                            throw new SDPAPIException("asset.copy.unique.error", 4001, key);

                    } else {

                        if (canIncludeField(field)) {
                            // Lookup values are reduced to id and name. For example,
                            // {"id":5,"name":"X","color":"red"} becomes {"id":5,"name":"X"}, and
                            // arrays are reduced element by element. A lookup value that is
                            // neither an array nor an object is dropped.
                            if (isLookup(field)) {
                                if (data.get(key) instanceof JSONArray) {
                                    JSONArray lookupArray = data.getJSONArray(key);
                                    JSONArray newArr = new JSONArray();
                                    for (Object jsonObject : lookupArray) {
                                        JSONObject obj = getIDNameJson((JSONObject) jsonObject);
                                        newArr.put(obj);
                                    }
                                    inpObj.put(key, newArr);
                                } else {
                                    if (data.get(key) instanceof JSONObject) {
                                        JSONObject obj = getIDNameJson(data.getJSONObject(key));
                                        inpObj.put(key, obj);
                                    }
                                }
                            } else {
                                inpObj.put(key, data.get(key));
                            }

                        }
                    }
                }
            }
        }
        return inpObj;
    }

    /**
     * Walks only the required keys, in list order, so metadata fields outside that list are never
     * copied. The first rule that throws stops the whole copy.
     */
    public JSONObject constructAllowedValues(ArrayList<String> fields_required, JSONObject fields, AssetBean bean) throws SDPAPIException {
        JSONObject inpObj = new JSONObject();
        String key;
        Iterator<String> iterator = fields_required.iterator();
        while (iterator.hasNext()) {
            key = iterator.next();
            JSONObject field = fields.optJSONObject(key, null);

            // A required key without metadata is skipped, or throws the invalid-field error when
            // canSkipFields is false.
            if (field != null) {
                // A mandatory unique field can be neither copied nor left empty, so it aborts even
                // before the bean value is checked.
                if (isMandatoryAndUnique(field) && !FIELDS_TO_IGNORE.contains(key)) {
                    throw new SDPAPIException("asset.copy.mandatory.unique.error", 4001, key);
                }

                // A UDF group aborts if any of its sub-fields is mandatory and unique; the error
                // names the group key, not the sub-field.
                if ("udf".equals(field.opt("type"))) {
                    JSONObject subFields = field.optJSONObject("fields", new JSONObject());
                    for (String subKey : subFields.keySet()) {
                        JSONObject subField = subFields.optJSONObject(subKey);
                        if (isMandatoryAndUnique(subField) && !FIELDS_TO_IGNORE.contains(subKey)) {
                            throw new SDPAPIException("asset.copy.mandatory.unique.error", 4001, key);
                        }
                    }
                }

                // Values present on the bean go through the unique, group, include and
                // depreciation rules; absent values fall to the mandatory and default handling
                // below.
                if (CommonUtil.isValid(bean.opt(key))) {

                    if (isUnique(field) && !FIELDS_TO_IGNORE.contains(key)) {
                        if (!canSkipFields)
                            throw new SDPAPIException("asset.copy.unique.error", 4001, key);
                    } else {
                        if ("udf".equals(field.opt("type"))) {
                            inpObj.put(key, handleGroupFields(bean, field, key));
                        } else {
                            if (canIncludeField(field)) {
                                // depreciation_detail keeps only sub-keys that have metadata, hold
                                // a valid value and are neither read-only nor collections. If
                                // either the value or its metadata is missing, the key is omitted
                                // entirely.
                                if("depreciation_detail".equals(key)){
                                    JSONObject depreciation_detail = bean.optJSONObject(key);
                                    JSONObject depreciationFields = field.optJSONObject("fields");
                                    if(depreciationFields!= null && depreciation_detail!= null) {
                                        JSONObject depObj = new JSONObject();
                                        for (String depKey : depreciationFields.keySet()) {
                                            JSONObject depField = depreciationFields.optJSONObject(depKey, null);
                                            if (CommonUtil.isValid(depreciation_detail.opt(depKey)) && depField != null) {
                                                if (canIncludeField(depField)) {
                                                    depObj.put(depKey, depreciation_detail.opt(depKey));
                                                }
                                            }
                                        }
                                        inpObj.put(key, depObj);
                                    }
                                }else {
                                    inpObj.put(key, bean.opt(key));
                                }
                            }

                        }
                    }

                } else {

                    // A mandatory field with no bean value and no default aborts. A non-mandatory
                    // field takes its default if one exists, and otherwise is left out.
                    if (isMandatory(field) && !hasDefaultValue(field) && !FIELDS_TO_IGNORE.contains(key)) {
                        throw new SDPAPIException("asset.copy.mandatory.error", 4001, key);
                    } else {
                        if (hasDefaultValue(field)) {
                            inpObj.put(key, getDefaultValue(field));
                        }
                    }
                }

            } else if (!canSkipFields)
                throw new SDPAPIException("asset.copy.field.invalid.error", 4001, key);
        }
        return inpObj;
    }

    /**
     * Pairs the group's nested field metadata with the bean's nested object of the same key and
     * filters it through checkFields. A missing side yields an empty object.
     */
    public JSONObject handleGroupFields(AssetBean obj, JSONObject field, String key) throws SDPAPIException {

        JSONObject grpfields = field.optJSONObject("fields");
        JSONObject grp = obj.optJSONObject(key);
        JSONObject grpObj = checkFields(grpfields, grp);
        return grpObj;
    }

    /**
     * A field is copied only when its metadata is present and neither read_only nor collection is
     * true.
     */
    public boolean canIncludeField(JSONObject field) {
        if (field != null) {
            if (!isReadOnly(field) && !isCollection(field)) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * A missing id becomes 0 and a missing name becomes "", following optLong and optString
     * defaults; an invalid input gives null.
     */
    public JSONObject getIDNameJson(JSONObject obj) {
        if (CommonUtil.isValid(obj)) {
            JSONObject toRet = new JSONObject();
            toRet.put("id", obj.optLong("id"));
            toRet.put("name", obj.optString("name"));
            return toRet;
        }
        return null;
    }

    /**
     * Both flags must be true; missing flags count as false through optBoolean.
     */
    public boolean isMandatoryAndUnique(JSONObject field) {
        if (field != null) {
            return field.optBoolean("mandatory") && field.optBoolean("unique");
        }
        return Boolean.FALSE;
    }

    public boolean isMandatory(JSONObject field) {
        if (field != null) {
            return field.optBoolean("mandatory");
        }
        return Boolean.FALSE;
    }

    public boolean isUnique(JSONObject field) {
        if (field != null) {
            return field.optBoolean("unique");
        }
        return Boolean.FALSE;
    }

    public boolean isReadOnly(JSONObject field) {
        if (field != null) {
            return field.optBoolean("read_only");
        }
        return Boolean.FALSE;

    }

    public boolean isCollection(JSONObject field) {
        if (field != null) {
            return field.optBoolean("collection");
        }
        return Boolean.FALSE;
    }

    public boolean isLookup(JSONObject field) {
        if (field != null) {
            return "lookup".equals(field.optString("type"));
        }
        return Boolean.FALSE;
    }

    /**
     * Only the presence of the key counts, so an explicit JSON null default is still used and
     * getDefaultValue returns JSONObject.NULL for it.
     */
    public boolean hasDefaultValue(JSONObject field) {
        if (field != null) {
            return field.has("default_value");
        }
        return Boolean.FALSE;
    }

    public Object getDefaultValue(JSONObject field) {
        if (field != null) {
            return field.opt("default_value");
        }
        return null;
    }


}
