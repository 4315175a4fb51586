package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());

    /**
     * Works out which booking fields to add and remove after an asset type's field layout changes.
     * It returns "add" (new entries, one per type in childs) and "delete" (existing booking column
     * ids that no longer appear). The result is empty unless a "fields" diff with a non-null new
     * value is present, so callers then do nothing.
     */
    private JSONObject getAddDeleteList(Long productTypeId, ArrayList childs, Map<String, FieldDiff> differingValues) {
        JSONObject returnJSON = new JSONObject();
        if (differingValues.containsKey("fields")) {
            FieldDiff fieldDiff = differingValues.get("fields");
            if (fieldDiff != null) {
                DataObject dob = null;
                try {
                    dob = ServiceDeskUtil.getInstance().getUDFDO("AssetAdditionalFields");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Starts as every existing booking column for this type. Each id still present in
                // the new layout is removed below, so whatever is left becomes the delete list.
                ArrayList allFields = getBookingFields(productTypeId);
                ArrayList currFields = new ArrayList();
                Object newValues = fieldDiff.getNewValue();
                Object oldValues = fieldDiff.getOldValue();
                if(newValues!=null) {
                   JSONArray newFields = (JSONArray) newValues;
                   JSONArray oldFields = (JSONArray) oldValues;
                   ArrayList diffFields = new ArrayList();
                   // Collects udf pick-list fields in the new layout that have no
                   // REFERENCE_ENTITY_ID alias. Only these qualify for new booking fields.
                   for (Object field : newFields) {
                       JSONObject newField = (JSONObject) field;
                       if (newField != null && "Pick List".equals(newField.optString("field_type"))) {
                           if (newField.has("name") && newField.optString("name").startsWith("udf_")) {
                               Long fieldId = newField.optLong("id");
                               try {
                                   if (fieldId > 0 && dob != null && dob.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, 0)) == null) {
                                       diffFields.add(fieldId);
                                   }
                               } catch (DataAccessException e) {
                                   // lookup failure: the field is not treated as new
                               }
                           }
                       }
                   }
                   // Any such field that was already in the old layout is dropped, so only newly
                   // added fields stay in diffFields.
                   for (Object field: oldFields) {
                       JSONObject oldField = (JSONObject)field;
                       if (oldField != null && "Pick List".equals(oldField.optString("field_type"))) {
                           if (oldField.has("name") && oldField.optString("name").startsWith("udf_")) {
                               Long fieldId = oldField.optLong("id");
                               try {
                                   if (fieldId > 0 && dob != null && dob.getValue("ColumnAliases", "REFERENCE_ENTITY_ID", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldId, 0)) == null) {
                                       diffFields.remove(fieldId);
                                   }
                               } catch (DataAccessException e) {
                                   // lookup failure: the field stays in the diff
                               }
                           }
                       }
                   }
                   JSONArray addArray = new JSONArray();
                   for(int i =0;i<newFields.length();i++) {
                         JSONObject newField = newFields.optJSONObject(i);
                         if (newField != null && "Pick List".equals(newField.optString("field_type"))) {
                             if (newField.has("name") && newField.optString("name").startsWith("udf_")) {
                                 Long fieldId = newField.optLong("id");
                                 // fieldId is a Long, so this is remove(Object) and removes by
                                 // value, not by index.
                                 allFields.remove(fieldId);
                                 if (fieldId > 0 && diffFields.contains(fieldId)) {
                                     currFields.add(fieldId);
                                     String field_name = newField.optString("name");
                                     if (!allFields.contains(fieldId)) {
                                         // One disabled booking field is built per type in childs.
                                         // For example, 2 new fields and 3 types give 6 entries.
                                         for (int productType = 0; productType < childs.size(); productType++) {
                                             JSONObject fieldJSON = new JSONObject();
                                             fieldJSON.put("udf_field", new JSONObject().put("id", fieldId));
                                             fieldJSON.put("field_name", field_name);
                                             fieldJSON.put("group_name", "udf_fields");
                                             fieldJSON.put("product_type", new JSONObject().put("id", childs.get(productType)));
                                             fieldJSON.put("is_enabled", false);
                                             addArray.put(fieldJSON);
                                         }
                                     }
                                 }
                             }
                         }
                   }
                   returnJSON.put("add", addArray);
                   returnJSON.put("delete",allFields);
                }
            }
        }
        return returnJSON;
    }

    /**
     * Returns the COLUMNID of each booking field of this type that has a column and whose
     * FIELD_NAME matches *pick*. Any lookup failure is rethrown unchecked.
     */
    private ArrayList getBookingFields(Long productTypeId) {
        ArrayList fields = new ArrayList();
        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("BookingField"));
        Criteria cri = new Criteria(Column.getColumn("BookingField", "PRODUCTTYPEID"), productTypeId, 0);
        cri = cri.and(Column.getColumn("BookingField", "COLUMNID"), null, 1);
        cri = cri.and(Column.getColumn("BookingField", "FIELD_NAME"), "*pick*", 2);
        ArrayList parentModules = CustomModuleUtil.getParentModules(productTypeId);
        if(!parentModules.isEmpty()){
            // exclude columns that already have booking fields in a parent module
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("BookingField"));
            Criteria parentCri = new Criteria(Column.getColumn("BookingField", "PRODUCTTYPEID"),parentModules.toArray(), 8);
            subQuery.addSelectColumn(Column.getColumn("BookingField", "COLUMNID"));
            subQuery.setCriteria(parentCri);
            DerivedColumn dc = new DerivedColumn("COLUMNID", subQuery);
            cri = cri.and(new Criteria(Column.getColumn("BookingField", "COLUMNID"), dc, 9));
        }
        sQuery.setCriteria(cri);
        sQuery.addSelectColumn(Column.getColumn("BookingField", "FIELDID"));
        sQuery.addSelectColumn(Column.getColumn("BookingField", "COLUMNID"));
        try {
            DataObject daOb = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
            if (!daOb.isEmpty()) {
                Iterator itr = daOb.getRows("BookingField");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        Long columnId = row.getLong("COLUMNID");
                        fields.add(columnId);
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return fields;
    }

    /**
     * Deletes run before adds. A delete failure throws, so the adds for that change are never
     * attempted.
     */
    public void addOrDeleteBookingFields(Long productTypeId, Map<String, FieldDiff> differingValues) {
        if (productTypeId != null && differingValues != null) {
            // The type itself is only included when it has a parent module. Otherwise only its
            // child modules receive the adds and deletes.
            ArrayList childs = CustomModuleUtil.getChildModules(productTypeId);
            if(CustomModuleUtil.getParentModule(productTypeId) != null){
                childs.add(productTypeId);
            }
            JSONObject addDeleteFields = getAddDeleteList(productTypeId,childs, differingValues);
            JSONArray addList = addDeleteFields.optJSONArray("add");
            JSONArray deleteList = addDeleteFields.optJSONArray("delete");
            if(deleteList != null && deleteList.length() > 0) {
                ArrayList deletedCols = new ArrayList();
                for (int i=0;i<deleteList.length();i++) {
                    // Ids come from the "delete" array built by getAddDeleteList, so each entry is
                    // a COLUMNID.
                    long columnId = deleteList.optLong(i);
                    deletedCols.add(columnId);
                }
                deleteBookingFields(childs,deletedCols);
            }
            if (addList != null && addList.length() > 0)
                addBookingFields(addList);
        }
    }

    /**
     * Sends fields to the bulk add API in chunks. A failed chunk is only logged, and later chunks
     * are still sent.
     */
    private void addBookingFields(JSONArray newFields) {
        if (!newFields.isEmpty()) {
            JSONArray addData = new JSONArray();
            // add in batches of 100
            for(int i =0;i<newFields.length();i++) {
                addData = addData.put(newFields.get(i));
                // A chunk is flushed at 100 entries or at the last element. For example, 250
                // fields go out as 100, 100 and 50.
                if(addData.length() == 100 || i == newFields.length()-1) {
                        try {
                            APIRequest req = SDPAPIUtil.invokeBulkAddAPI("booking_field", null, addData, null, true, true, true, true, null, false, true);

                            if (SDPAPIUtil.isAPICallSuccessfull(req)) {
                                JSONObject response = req.result.getResultJSON(EntityOperation.ADD);
                                LOGGER.log(Level.INFO, "New Booking Fields added : {0}", response);
                            }else {
                                LOGGER.log(Level.INFO, "Exception while adding booking field"+ newFields);
                            }
                        }catch (Exception e){
                            LOGGER.log(Level.INFO, "Unable to add new fields : {0}", newFields);
                            LOGGER.log(Level.SEVERE, "Exception while adding booking fields: ", e);
                        }
                        // Reset after every call, whether it succeeded or failed, so no entry is
                        // sent twice.
                        addData = new JSONArray();
                    }
            }
        }

    }

    /**
     * Removes every booking field whose product type is in childs and whose column is in
     * deleteList. Failures are logged and rethrown, unlike adds.
     */
    private void deleteBookingFields(ArrayList childs, ArrayList deleteList) {
        Criteria cri = new Criteria(Column.getColumn("BookingField", "PRODUCTTYPEID"), childs.toArray(), 8);
        cri = cri.and(Column.getColumn("BookingField", "COLUMNID"), deleteList.toArray(), 8);
        try {
            ResourcesUtil.getInstance().delete(cri);
            LOGGER.log(Level.INFO, "Old Fields Deleted : {0}", deleteList);
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Exception while deleting fields : {0}",deleteList);
            throw new RuntimeException(e);
        }

    }

    /**
     * Copies the parent type's fields onto this type by pointing each one's product_type at this
     * type's id. The JSON objects returned by getFields are changed in place before being added.
     */
    public void addBookingFieldsFromParent(EntityBeanObject newBeanobj) {
        Long productTypId = newBeanobj.getId();
        SDModuleDetail parentProductType = CustomModuleUtil.getParentModule(newBeanobj.getId());
        Long parentId = parentProductType.getId();
        JSONArray fields = getFields(parentId, Boolean.valueOf(true));
        for(int i=0;i<fields.length();i++) {
            JSONObject field = fields.optJSONObject(i);
            field.put("product_type", new JSONObject().put("id",productTypId));
        }
        addBookingFields(fields);
    }
}
