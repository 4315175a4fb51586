/*
 * Prepares an Azure domain bean before it is saved. On add or update with a non-empty field
 * selection, it adds the default sync fields and every supported field named in the filter
 * criteria to the selection, and turns criteria values that parse as JSON objects into objects. On
 * update with sync details present, it sets the stored delta and next links to null when the
 * criteria text changed or new fields were selected. A non-blank client secret in a request from a
 * client is RSA-decrypted before storage. The parent validator's pre-processing runs before all of
 * this.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.azure.UserSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureDomainEntityValidator extends DefaultEntityValidator {
    public AzureDomainEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Declared outside the add/update branch because the sync-detail check below reads it; it
        // stays empty when that branch is skipped or the request sends no selection.
        ArrayList<Long> selectedFields = new ArrayList<>();
        if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
            UserSyncUtil.getInstance();
            JSONArray selectedFieldsArray = newBean.optJSONArray("azure_selected_field");
            // Defaults and criteria fields are merged only into a selection the request already
            // sends; a missing or empty selection gets nothing added.
            if (selectedFieldsArray != null && !selectedFieldsArray.isEmpty()) {
                int selectedFieldsArrayLength = selectedFieldsArray.length();
                for (int i = 0; i < selectedFieldsArrayLength; i++) {
                    JSONObject fieldJSON = selectedFieldsArray.getJSONObject(i);
                    // getLong throws a JSONException for an entry without azure_field_id, failing
                    // the whole request.
                    selectedFields.add(fieldJSON.getLong("azure_field_id"));
                }
                // Inverts SUPPORTEDFIELDLIST from ID-to-name into name-to-ID, so names from
                // DEFAULTFIELDS and criteria can be resolved; Collectors.toMap throws
                // IllegalStateException if two IDs share a name.
                Map<String, Long> supportedFieldNameVsID = UserSyncUtil.SUPPORTEDFIELDLIST.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, entry -> entry.getKey()));
                int defaultFieldsListSize = UserSyncUtil.DEFAULTFIELDS.size();
                for (int i = 0; i < defaultFieldsListSize; i++) {
                    Long fieldID = supportedFieldNameVsID.get(UserSyncUtil.DEFAULTFIELDS.get(i));
                    // Each new ID goes into both the tracking list and the request's array, so an
                    // ID is never appended twice: if the request selects [5] and the defaults
                    // resolve to 5 and 7, only 7 is appended.
                    if (!selectedFields.contains(fieldID)) {
                        selectedFields.add(fieldID);
                        JSONObject fieldObject = new JSONObject();
                        fieldObject.put("azure_field_id",fieldID);
                        EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(Entity.getByName("azure_domain"),fieldObject);
                        selectedFieldsArray.put(ebo);
                    }
                }
                JSONArray criteriaArray = newBean.optJSONArray("criteria_json");
                if (criteriaArray != null && !criteriaArray.isEmpty()) {
                    Iterator iterator = criteriaArray.iterator();
                    while(iterator.hasNext()) {
                        JSONObject criteriaJSON = (JSONObject) iterator.next();
                        String fieldName = criteriaJSON.getString("field");
                        Long fieldID = supportedFieldNameVsID.get(fieldName);
                        // Criteria on fields outside the supported list resolve to null and are
                        // skipped, as are fields already selected.
                        if (fieldID != null && !selectedFields.contains(fieldID)) {
                            selectedFields.add(fieldID);
                            JSONObject fieldObject = new JSONObject();
                            fieldObject.put("azure_field_id",fieldID);
                            EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(Entity.getByName("azure_domain"),fieldObject);
                            selectedFieldsArray.put(ebo);
                        }
                        //criteria values that parse as JSON objects are kept as objects, the rest as plain strings
                        if (criteriaJSON.has("values")) {
                            JSONArray valuesArray = criteriaJSON.getJSONArray("values");
                            JSONArray updatedValuesArray = new JSONArray();
                            int valuesArrayLength = valuesArray.length();
                            for (int i = 0; i < valuesArrayLength; i++) {
                                // String.valueOf makes every value text first, so a number 3
                                // becomes "3", fails to parse and is kept as the string "3", while
                                // an object value round-trips back into a JSONObject.
                                String value = String.valueOf(valuesArray.get(i));
                                try {
                                    //assumes the string is in JSON format; if parsing fails the catch block keeps the raw string
                                    JSONObject valueJSON = new JSONObject(value);
                                    updatedValuesArray.put(valueJSON);
                                }catch (Exception e) {
                                    updatedValuesArray.put(value);
                                }
                            }
                            // criteriaJSON is an element of the bean's own criteria array, so
                            // replacing its values here changes what is saved.
                            criteriaJSON.put("values",updatedValuesArray);
                        }
                    }
                }
            }
        }
        JSONObject syncDetails = newBean.optJSONObject("azure_sync_detail");
        if (syncDetails != null && apiRequest.operation == EntityOperation.UPDATE) {
            JSONArray selectedFieldsArray = oldBean.optJSONArray("azure_selected_field");
            ArrayList<Long> oldSelectedFields = new ArrayList<>();
            int selectedFieldsArrayLength = selectedFieldsArray.length();
            for (int i = 0; i < selectedFieldsArrayLength; i++) {
                JSONObject fieldJSON = selectedFieldsArray.getJSONObject(i);
                oldSelectedFields.add(fieldJSON.getLong("azure_field_id"));
            }
            // What remains is only the newly selected IDs: old [1,2] and new [1,2,7] leave [7],
            // which triggers the reset; new [1] leaves an empty list, which does not.
            selectedFields.removeAll(oldSelectedFields);
            // Criteria are compared as serialized text, so any difference in that text counts as a
            // change; optString gives an empty string when the key is absent.
            if(!oldBean.optString("criteria_json").equals(newBean.optString("criteria_json")) || !selectedFields.isEmpty()) {
                // JSONObject.NULL keeps both keys present with explicit null values rather than
                // removing them.
                syncDetails.put("delta_link",JSONObject.NULL);
                syncDetails.put("next_link",JSONObject.NULL);
            }
        }
        String client_secret = newBean.optString("client_secret");
        // Applies only to requests whose policy marks them as coming from a client; a missing or
        // blank secret is left untouched.
        if(apiRequest.requestPolicy.fromClient && client_secret != null && !client_secret.trim().isEmpty()) {
            newBean.put("client_secret", SecurityUtil.getInstance().decryptDataWithRSA(client_secret));
        }
    }
}
