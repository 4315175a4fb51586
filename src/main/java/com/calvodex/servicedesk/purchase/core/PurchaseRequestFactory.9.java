package com.calvodex.servicedesk.purchase.core;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.InvalidDataException;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

/**
 * Builds and validates purchase request UDF values from request JSON into DataObjects. Column
 * metadata is re-read from ColumnAliases on every call.
 */
public class PurchaseRequestFactory implements BusinessObject{

    /**
     * Adds a new UDF row for the purchase request in dObj, built from the "purchaserequests"
     * object of jsonObj. Each column's JSON key is its lowercased column name.
     */
    private void addPRUDFInformationInDO(JSONObject jsonObj, DataObject dObj, boolean isAddOperation) throws Exception
    {
        Map <String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");

        Map <String, ColumnDetails> columnDetails = new HashMap<String, ColumnDetails>();
        ColumnDetails columnObj = null;

        DataObject prAddnFieldsInfoDO = new PurchaseRequestRepository().getPRFieldsMetaDataDO();

        if (prAddnFieldsInfoDO != null && prAddnFieldsInfoDO.containsTable("ColumnAliases")) {
            Iterator iterator = prAddnFieldsInfoDO.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                columnObj=new ColumnDetails();
                columnObj.name = (String)row.get("COLUMNNAME");
                columnObj.alias = columnObj.name.toLowerCase();
                columnObj.displayname = (String)row.get("ALIASNAME");
                columnObj.inputField = columnObj.alias;

                // The match is case-sensitive, so a label containing "date" only in lower case
                // does not make the column a date column.
                if( row.get("ADMINLABEL") != null && (row.get("ADMINLABEL").toString().indexOf("Date")) >=0)
                {
                    columnObj.type = "date";
                }
                columnDetails.put(columnObj.alias,columnObj);
            }
        }
        Row rowObj=null;
        Object jsonData=null;
        if(columnDetails != null && columnDetails.size() > 0)
        {
            // HashMap order is not fixed. Each column sets only its own field, so the visiting
            // order does not change the row.
            Iterator itr=columnDetails.keySet().iterator();
            while(itr.hasNext())
            {
                columnObj=(ColumnDetails)columnDetails.get((String)itr.next());
                if(columnObj.inputField != null)
                {
                    jsonData=getJsonData(jsonObj.getJSONObject("purchaserequests"), columnObj, tableObj);

                    // On a non-dynamic table an absent value does not force a row. On a dynamic
                    // table the null is still written.
                    if(jsonData ==  null && tableObj.isDynamicTable != true)
                    {
                        continue;
                    }

                    // One row holds all UDF columns. It is created for the first column that needs
                    // it and then reused.
                    if(rowObj == null)
                    {
                        rowObj = new Row(tableObj.name);
                        Row parentRowObj = null;
                        TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
                        if(parentTableObj != null )
                        {
                            if(dObj.containsTable(parentTableObj.name))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.name);
                            }
                            else if(parentTableObj.alias != null && dObj.containsTable(parentTableObj.alias))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.alias);
                            }

                            if(parentRowObj != null)
                            {
                                String[] relationshipCols=null;
                                relationshipCols = AQBManager.getInstance().getRelationshipColumns(tableDetails, tableObj);
                                // The child row copies the parent's value of relationshipCols[0]
                                // into its own relationshipCols[1].
                                rowObj.set(relationshipCols[1],parentRowObj.get(relationshipCols[0]));
                            }
                        }
                    }
                    rowObj.set(columnObj.name, jsonData);
                }
            }
            if(rowObj != null)
            {
                // The row is added once after the loop, so no row is added when every value was
                // absent on a non-dynamic table.
                dObj.addRow(rowObj);
            }
        }
    }

    /**
     * Applies UDF values from jsonObj to the stored UDF row of the request in dObj, creating,
     * updating or deleting that row as needed.
     */
    private void updatePRUDFInformationInDO(DataObject dObj, JSONObject jsonObj) throws DataAccessException, Exception
    {
        Row rowObj = null;
        // dObj must already hold a PurchaseRequest row; its REQUESTID selects the stored UDF row.
        DataObject prfieldsDO = DataAccessUtil.getInstance().get("PurchaseRequest_Fields", new Criteria(Column.getColumn("PurchaseRequest_Fields", "REQUESTID"), dObj.getFirstRow("PurchaseRequest").get("REQUESTID"), 0));
        if(!prfieldsDO.isEmpty() && prfieldsDO.containsTable("PurchaseRequest_Fields")){
            rowObj = prfieldsDO.getFirstRow("PurchaseRequest_Fields");
        }

        ColumnDetails columnObj=null;

        DOManager doManager = new DOManager();

        Map <String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");

        Map <String, ColumnDetails> columnDetails = new HashMap<String, ColumnDetails>();
        DataObject prAddnFieldsInfoDO = new PurchaseRequestRepository().getPRFieldsMetaDataDO();
        if (prAddnFieldsInfoDO != null && prAddnFieldsInfoDO.containsTable("ColumnAliases")) {
            Iterator iterator = prAddnFieldsInfoDO.getRows("ColumnAliases");
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                columnObj=new ColumnDetails();
                columnObj.name = (String)row.get("COLUMNNAME");
                columnObj.alias = columnObj.name.toLowerCase();
                columnObj.displayname = (String)row.get("ALIASNAME");
                columnObj.inputField = columnObj.alias;

                if( row.get("ADMINLABEL") != null && (row.get("ADMINLABEL").toString().indexOf("Date")) >=0)
                {
                    columnObj.type = "date";
                }
                columnDetails.put(columnObj.alias, columnObj);
            }
        }

        Object jsonData=null;
        if(columnDetails != null && columnDetails.size() > 0)
        {
            Iterator itr=columnDetails.keySet().iterator();
            while(itr.hasNext())
            {
                columnObj=(ColumnDetails)columnDetails.get((String)itr.next());
                if(columnObj.inputField != null)
                {
                    jsonData=getJsonData(jsonObj.getJSONObject("purchaserequests"), columnObj, tableObj);
                    if(rowObj != null)
                    {
                        // A value is set only when it appears, disappears or differs, so unchanged
                        // columns are not set again.
                        if((rowObj.get(columnObj.name) != null && jsonData == null) || (rowObj.get(columnObj.name) == null && jsonData != null)){
                            rowObj.set(columnObj.name, jsonData);
                        }
                        else if(rowObj.get(columnObj.name) instanceof Double  && rowObj.get(columnObj.name) != null && jsonData != null)
                        {
                            Double dbValue = Double.valueOf(rowObj.get(columnObj.name).toString());
                            Double inputValue = Double.valueOf(jsonData.toString());
                            if(dbValue.doubleValue() != inputValue.doubleValue()){
                                rowObj.set(columnObj.name, jsonData);
                            }
                        }
                        else
                        {
                            if((rowObj.get(columnObj.name) != null && jsonData != null && !rowObj.get(columnObj.name).toString().equals(jsonData.toString())))
                            {
                                rowObj.set(columnObj.name, jsonData);
                            }
                        }
                    }
                    else if(rowObj == null && tableObj.isDynamicTable != true)
                    {
                        rowObj = new Row(tableObj.name);
                        Row parentRowObj = null;
                        TableDetails parentTableObj = tableDetails.get(tableObj.parenttable);
                        if(parentTableObj != null )
                        {
                            if(dObj.containsTable(parentTableObj.name))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.name);
                            }
                            else if(parentTableObj.alias != null && dObj.containsTable(parentTableObj.alias))
                            {
                                parentRowObj=dObj.getFirstRow(parentTableObj.alias);
                            }
                            if(parentRowObj != null)
                            {
                                String[] relationshipCols=null;
                                relationshipCols = AQBManager.getInstance().getRelationshipColumns(tableDetails, tableObj);
                                rowObj.set(relationshipCols[1],parentRowObj.get(relationshipCols[0]));
                            }
                        }
                        rowObj.set(columnObj.name, jsonData);
                        prfieldsDO.addRow(rowObj);
                    }
                }
            }
            if(rowObj != null)
            {
                boolean hasData = true;
                // A non-dynamic row left with no data is deleted rather than kept empty. Rows of a
                // dynamic table are always updated.
                if(tableObj.isDynamicTable != true)
                {
                    if(doManager.hasData(rowObj) != true)
                    {
                        hasData = false;
                    }
                }
                if(hasData != false)
                {
                    prfieldsDO.updateRow(rowObj);
                }
                else
                {
                    prfieldsDO.deleteRow(rowObj);
                }
            }
        }
        // Changes reach the caller's DataObject only through this merge.
        dObj.merge(prfieldsDO);
    }


    /**
     * Picks the raw value for one column from the JSON, unwraps object forms, and checks type,
     * mandatory state and regex. Returns null when the column has no input field or no value.
     */
    private Object validateData(JSONObject json, ColumnDetails columnObj, TableDefinition tableDefObj, String tableAlias) throws Exception
    {
        ColumnDefinition columnDefObj=tableDefObj.getColumnDefinitionByName(columnObj.name);
        if(columnObj.inputField == null)
        {
            return null;
        }

        Object jsonData=null;
        Map <String, TableDetails> tableDetails = AQBManager.getInstance().getModuleDetails("purchaseRequest").tableDetails;
        TableDetails tableObj = tableDetails.get("udf_fields");

        // With createsubset, values may be nested under the subset key. If that key holds no
        // object, the outer JSON is read instead.
        if(tableObj != null && tableObj.createsubset && tableObj.subsetname != null && json.has(tableObj.subsetname) && json.get(tableObj.subsetname) instanceof JSONObject)
        {
            json = json.getJSONObject(tableObj.subsetname);
        }
        if(json.has(columnObj.inputField) && !json.isNull(columnObj.inputField))
        {
            jsonData=json.get(columnObj.inputField);
        }
        // When both the input field key and the jsonname key are present, the jsonname value wins
        // because it is read last.
        if(json.has(columnObj.jsonname) && !json.isNull(columnObj.jsonname))
        {
            jsonData=json.get(columnObj.jsonname);
        }
        if(jsonData != null)
        {
            JSONObject tempJson=null;
            // Object forms: for non-date columns later keys override earlier ones, so "value"
            // (only with createsubset) wins over "id", which wins over "name". For date columns
            // "value" wins over "display_value". Each picked part is type-checked on its own.
            if((columnObj.hasSubset || "date".equals(columnObj.type) || tableObj.createsubset) && jsonData instanceof JSONObject && ("INTEGER".equals(columnDefObj.getDataType()) || "BIGINT".equals(columnDefObj.getDataType())))
            {
                tempJson=(JSONObject)jsonData;
                if(!"date".equals(columnObj.type))
                {
                    if(tempJson.has("name"))
                    {
                        jsonData=tempJson.get("name");
                        if(!(jsonData instanceof String))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":name]");
                        }
                    }
                    if(tempJson.has("id"))
                    {
                        jsonData=tempJson.get("id");
                        if(!(jsonData instanceof Integer) && !(jsonData instanceof Long))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":id]");
                        }
                    }
                    if(tableObj.createsubset  && tempJson.has("value"))
                    {
                        jsonData=tempJson.get("value");
                        if(!(jsonData instanceof Integer) && !(jsonData instanceof Long))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":id]");
                        }
                    }
                }
                else
                {
                    if(tempJson.has("display_value"))
                    {
                        jsonData=tempJson.get("display_value");
                        if(!(jsonData instanceof String))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":display_value]");
                        }
                    }
                    if(tempJson.has("value"))
                    {
                        jsonData=tempJson.get("value");
                        if(!(jsonData instanceof Integer) && !(jsonData instanceof Long))
                        {
                            throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+":value]");
                        }
                    }
                }
            }
            else if((tableObj.createsubset  && jsonData instanceof JSONObject && ("CHAR".equals(columnDefObj.getDataType()) || "BLOB".equals(columnDefObj.getDataType()))))
            {
                tempJson=(JSONObject)jsonData;
                jsonData = tempJson.get("value");
            }
            else if(("CHAR".equals(columnDefObj.getDataType()) || "BLOB".equals(columnDefObj.getDataType())) && !(jsonData instanceof String) ||
            "BIGINT".equals(columnDefObj.getDataType()) && !(jsonData instanceof Long) && !(jsonData instanceof Integer) || "INTEGER".equals(columnDefObj.getDataType()) && !(jsonData instanceof Integer) ||
            "date".equals(columnObj.type) && !(jsonData instanceof Long) || "DOUBLE".equals(columnDefObj.getDataType()) && !(jsonData instanceof Double) && !(jsonData instanceof Integer) && !(jsonData instanceof Long)  && !(jsonData instanceof BigDecimal))
            {
                throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+"]");
            }
        }
        // Mandatory columns reject both null and whitespace-only values.
        if(columnDefObj.isNullable() != true && (jsonData == null || jsonData.toString().trim().equals("")))
        {
            throw new InvalidDataException("No data available for the mandatory field ["+columnObj.inputField+"].");
        }

        if(columnObj.regex != null)
        {
            try
            {
                // String.matches requires the whole value to match the pattern, not just a part of
                // it.
                if(jsonData.toString().matches(columnObj.regex) != true)
                {
                    throw new InvalidDataException("Invalid data added for the field ["+columnObj.inputField+"]");
                }
            }
            catch(InvalidDataException vexp)
            {
                throw vexp;
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
                throw new InvalidDataException("Error when processing the regex pattern defind for the field ["+columnObj.inputField+"]");
            }
        }
        return jsonData;
    }

    /**
     * Returns the value to store for one column, validated and converted to the column's numeric
     * type, or null when absent or blank.
     */
    public Object getJsonData(JSONObject json, ColumnDetails columnObj, TableDetails tableObj) throws Exception
    {
        Object jsonData=null;
        DOManager doManager = new DOManager();
        // One-to-many tables are not handled here and always yield null.
        if(tableObj.one2many != true)
        {
            jsonData = validateData(json, columnObj, MetaDataUtil.getTableDefinitionByName(tableObj.name), tableObj.alias);

            // This branch handles a number column whose input is not numeric, such as a date
            // string or a value to look up, or any non-blank value when dbvalidation is set.
            if(jsonData != null && !"".equals(jsonData.toString().trim()) && doManager.isNumberColumn(tableObj, columnObj) && (doManager.isNumberValue(jsonData) != true || columnObj.dbvalidation))
            {
                if(columnObj.type != null && columnObj.type.equals("date"))
                {
                    try
                    {
                        if(columnObj.isenddate != null && columnObj.isenddate)
                        {
                            // Only the text before the first space is kept, and the time is forced
                            // to the end or start of the day, e.g. "D 14:20" becomes "D 23:59:59"
                            // for an end date.
                            jsonData = ServiceDeskUtil.getInstance().getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(), jsonData.toString().split(" ")[0]+" "+"23:59:59", "yyyy-MM-dd HH:mm:ss");
                        }
                        else
                        {
                            jsonData = ServiceDeskUtil.getInstance().getDateStringAsLong(ServiceDeskUtil.getInstance().getUserId(), jsonData.toString().split(" ")[0]+" "+"00:00:00", "yyyy-MM-dd HH:mm:ss");
                        }
                    }
                    catch(ParseException exp)
                    {
                        throw new InvalidDataException("Date format for the field ["+columnObj.inputField+"] should be 'yyyy-MM-dd'.");
                    }
                }
                else
                {
                    jsonData = doManager.fetchReferenceValue(tableObj, columnObj, jsonData);
                }
            }
            else if(jsonData != null && doManager.isNumberColumn(tableObj, columnObj))
            {
                String columnType = MetaDataUtil.getTableDefinitionByName(tableObj.name).getColumnDefinitionByName(columnObj.name).getDataType();
                if("BIGINT".equals(columnType.toString()))
                {
                    if(columnObj.type != null && columnObj.type.equals("date"))
                    {
                        // Move the timestamp to the start or the end of its day
                        Calendar calendar = Calendar.getInstance();
                        // This branch uses the JVM default time zone, not the user-based
                        // conversion in the string branch above. Milliseconds are not reset, so an
                        // input 250 ms past a second stays 250 ms past 23:59:59 or 00:00:00.
                        calendar.setTimeInMillis(Long.parseLong(jsonData.toString()));
                        if(columnObj.isenddate != null && columnObj.isenddate)
                        {
                            calendar.set(Calendar.SECOND, 59);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                        }
                        else
                        {
                            calendar.set(Calendar.SECOND, 00);
                            calendar.set(Calendar.MINUTE, 00);
                            calendar.set(Calendar.HOUR_OF_DAY, 00);
                        }
                        jsonData  = calendar.getTimeInMillis();
                    }
                    else
                    {
                        jsonData=Long.parseLong(jsonData.toString());
                    }
                }
                else if("DOUBLE".equals(columnType.toString()))
                {
                    jsonData=Double.parseDouble(jsonData.toString());
                }
                else if("INTEGER".equals(columnType.toString()))
                {
                    jsonData=Integer.parseInt(jsonData.toString());
                }
            }
            // Blank strings are stored as null.
            if(jsonData != null && "".equals(jsonData.toString().trim()))
            {
                jsonData=null;
            }
        }
        return jsonData;
    }

    private void deletePRNotification(Long poId) throws Exception
    {
        // Deletes every Notification linked to the request through Notify_PR. poId is matched
        // against PurchaseRequest.REQUESTID.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        Join j = new Join("PurchaseRequest", "Notify_PR", new String[] {"REQUESTID"},new String[] { "REQUESTID" }, 1);
        sql.addJoin(j);

        sql.addSelectColumn(Column.getColumn("Notify_PR", "NOTIFICATIONID"));
        sql.addSelectColumn(Column.getColumn("Notify_PR", "REQUESTID"));

        sql.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), poId, 0));
        DataObject prDO = null;
        prDO = DataAccessUtil.getInstance().get(sql);
        if(!prDO.isEmpty() && prDO.containsTable("Notify_PR"))
        {
            Iterator it = prDO.get("Notify_PR", "NOTIFICATIONID");

            while(it.hasNext())
            {
                Long notifyID = (Long)it.next();
                Criteria c = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"),notifyID, 0);
                // Each notification is deleted in its own call; nothing here groups these deletes
                // together.
                DataAccessUtil.getInstance().delete(c);
            }
        }

    }
}
